// Stand-in for Brigadier (com.mojang.brigadier): one completion for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText, Message getTooltip) {
    /** The input with the span replaced by this text. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(Math.min(input.length(), getRange.getEnd()));
    }
}
