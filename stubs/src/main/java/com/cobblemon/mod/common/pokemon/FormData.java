// Stand-in for Cobblemon (com.cobblemon), not served: a species form and the aspects that select it.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

public final class FormData {
    private final String name;
    private final Set<String> aspects;

    public FormData(String name, Set<String> aspects) { this.name = name; this.aspects = aspects; }

    public String getName() { return name; }
    public Set<String> getAspects() { return aspects; }
}
