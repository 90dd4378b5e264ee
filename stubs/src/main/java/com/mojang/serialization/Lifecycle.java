// Stand-in for DataFixerUpper (com.mojang.serialization): how settled a registered entry's format is.
package com.mojang.serialization;

public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable"), EXPERIMENTAL = new Lifecycle("Experimental");
    private final String name;

    private Lifecycle(String name) { this.name = name; }

    public static Lifecycle stable() { return STABLE; }
    public static Lifecycle experimental() { return EXPERIMENTAL; }
    @Override public String toString() { return name; }
}
