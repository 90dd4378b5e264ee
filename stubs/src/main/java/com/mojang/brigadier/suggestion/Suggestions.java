// Stand-in for Brigadier (com.mojang.brigadier): the completions offered for one span, sorted, no duplicates.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> list;

    /**
     * Unlike Brigadier, whose constructor keeps the list exactly as given, this one drops any
     * suggestion whose text repeats an earlier one and sorts the rest case-insensitively, which
     * Brigadier only does in Suggestions.create.
     */
    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestion s : suggestions) unique.putIfAbsent(s.getText(), s);
        List<Suggestion> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        this.range = range; this.list = List.copyOf(sorted);
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** All suggestions of several lists over the span they cover together. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        // The input string is ignored, and each suggestion keeps its own range, whereas Brigadier
        // widens every suggestion to the merged span.
        List<Suggestion> merged = new ArrayList<>();
        int start = Integer.MAX_VALUE, end = 0;
        for (Suggestions s : all) {
            if (s.isEmpty()) continue;
            merged.addAll(s.list); start = Math.min(start, s.range.getStart()); end = Math.max(end, s.range.getEnd());
        }
        return merged.isEmpty() ? EMPTY : new Suggestions(StringRange.between(start, end), merged);
    }

    @Override public String toString() { return list.stream().map(Suggestion::getText).toList().toString(); }
}
