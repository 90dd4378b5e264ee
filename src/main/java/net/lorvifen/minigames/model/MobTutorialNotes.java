/*
 * Rebuilds note pages from successive game views. sync adds pages only when the step or completion
 * changes, and clears everything when the lesson changes. Each page snapshots the two battle
 * totals and hand size. The browsing index follows new pages only in free play, on the first page,
 * or when the reader already sat on the last page.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobTutorialView;

/** Note pages collected during a tutorial lesson, with a browsing position. */
public final class MobTutorialNotes {
	public record Page(String key, int step, int playerScore, int enemyScore, int handSize) {}
	private final List<Page> pages = new ArrayList<>();
	private int lesson = -1, index;
	private String marker = "";
	public void sync(GameView view) {
		MobTutorialView t = view.tutorial;
		if (t == null) return;
		if (lesson != t.lesson) { lesson = t.lesson; index = 0; marker = ""; pages.clear(); }
		String next = t.step + ":" + t.complete;
		if (next.equals(marker)) return;
		// Computed before adding, so a reader paging back through earlier notes is not moved.
		boolean following = t.free || pages.isEmpty() || index == pages.size() - 1;
		marker = next;
		// A finished free match gives match_won when the message is "win", else match_lost; other
		// completions give complete.
		String key = t.complete ? (view.done && t.free ? (view.message.equals("win") ? "match_won" : "match_lost") : "complete") : t.instruction;
		add(view, "learn_step_" + key, t.step);
		if (t.free && !t.complete) for (String reference : List.of("redraw", "card", "end", "pass", "round")) add(view, "learn_free_" + reference, t.step);
		// In free play the index goes to the lesson's first page, not the newest.
		if (following) index = t.free && !t.complete ? 0 : pages.size() - 1;
	}
	private void add(GameView view, String key, int step) {
		pages.add(new Page(key, step, view.battle.total(false), view.battle.total(true), view.battle.hand.size()));
	}
	/**
	 * page() throws until sync has added at least one page.
	 */
	public Page page() { return pages.get(index); } public int index() { return index; } public int size() { return pages.size(); }
	public boolean canPrevious() { return index > 0; } public boolean canNext() { return index + 1 < pages.size(); }
	public boolean reviewing(GameView view) { return !view.tutorial.free && index + 1 < pages.size(); }
	public void previous() { if (canPrevious()) index--; } public void next() { if (canNext()) index++; }
}
