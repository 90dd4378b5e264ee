// Stand-in for Brigadier (com.mojang.brigadier): collects completions for the text from start to the end of input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) { return suggest(text, null); }
    /**
     * Unlike Brigadier, which skips a text equal to the remaining input, this stub adds it as a
     * suggestion anyway.
     */
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        result.add(new Suggestion(StringRange.between(start, input.length()), text, tooltip));
        return this;
    }
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    public Suggestions build() { return new Suggestions(StringRange.between(start, input.length()), result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
