// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a currency the editor defines.
package net.lorvifen.gameeditor.currency;

public record CurrencyDefinition(String id, String name, boolean enabled) {}
