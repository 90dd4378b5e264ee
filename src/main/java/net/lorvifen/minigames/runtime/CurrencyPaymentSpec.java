/*
 * Pairs a payment provider name, such as item or drm, with the id it refers to.
 */
package net.lorvifen.minigames.runtime;

record CurrencyPaymentSpec(String provider, String id) {
    static CurrencyPaymentSpec fromProvider(String provider, String id, String nbt) { return new CurrencyPaymentSpec(provider, id); }
}
