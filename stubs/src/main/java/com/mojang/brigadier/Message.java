// Stand-in for Brigadier (com.mojang.brigadier): text of an error or a suggestion tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
