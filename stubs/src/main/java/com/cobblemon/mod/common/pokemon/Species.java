// Stand-in for Cobblemon (com.cobblemon), not served: a species with its forms.
package com.cobblemon.mod.common.pokemon;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class Species {
    private final String name;
    private final List<FormData> forms;

    public Species(String name, List<FormData> forms) { this.name = name; this.forms = forms; }

    public String getName() { return name; }
    public Identifier getResourceIdentifier() { return Identifier.fromNamespaceAndPath("cobblemon", name); }
    public List<FormData> getForms() { return forms; }
    /** The first form is the standard one. */
    public FormData getStandardForm() { return forms.get(0); }
}
