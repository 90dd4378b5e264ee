/*
 * Optional requirements that a game result must meet before a reward is given. validate() bounds
 * every field. resultPasses() compares only the minimum score and the required outcome against a
 * GameView. tag, item, dimension and drm are checked for format and size, and counted by isEmpty.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonObject;

import java.util.Set;

import net.lorvifen.minigames.engine.GameView;

public final class RewardConditions {
    public int minLevel, minScore;
    public String tag = "", forbiddenTag = "", item = "", dimension = "";
    public String outcome = "any";
    public int itemCount = 1;
    public JsonObject drm = new JsonObject();

    /**
     * itemCount is not part of this test, so a count other than 1 with nothing else set still
     * counts as empty.
     */
    public boolean isEmpty() {
        return minLevel == 0 && minScore == 0 && tag.isEmpty() && forbiddenTag.isEmpty()
                && item.isEmpty() && dimension.isEmpty() && outcome.equals("any") && drm.size() == 0;
    }

    public void validate() {
        if (minLevel < 0 || minLevel > 1_000_000 || minScore < 0 || minScore > 1_000_000
                || itemCount < 1 || itemCount > 4096 || !Set.of("any", "win", "lose").contains(outcome))
            throw new IllegalArgumentException("conditions.range");
        for (var value : new String[]{tag, forbiddenTag})
            if (value == null || value.length() > 128 || !value.matches("[a-zA-Z0-9_:./-]*"))
                throw new IllegalArgumentException("conditions.tag");
        // item and dimension are either empty or a namespaced id such as "minecraft:overworld".
        for (var value : new String[]{item, dimension})
            if (value == null || value.length() > 128 || (!value.isEmpty() && !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")))
                throw new IllegalArgumentException("conditions.id");
        if (drm == null || drm.toString().length() > 8192) throw new IllegalArgumentException("conditions.drm");
    }

    /**
     * A null view passes only when no minimum score and no outcome are required. A win is the
     * message "win" or "roulette_won". Any outcome other than "any" also needs view.done. For
     * example, outcome "lose" with message "lose" gives win=false, and false == false passes.
     */
    public boolean resultPasses(GameView view) {
        if (view == null) return minScore == 0 && outcome.equals("any");
        var win = Set.of("win", "roulette_won").contains(view.message);
        return view.score >= minScore && (outcome.equals("any") || (view.done && outcome.equals("win") == win));
    }
}
