/*
 * Turns a battle unit's status flags and counters into an ordered list of badges, then draws them
 * as small chips centered under a given point. of builds the full list. visible cuts it to at most
 * three entries, replacing the tail with a "+N" badge, and width and draw both work from that cut
 * list. width(Badge) is used both to measure and to lay out, so the measured total matches what is
 * drawn. description joins the localized labels of every badge with "|".
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.MobBattleView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobUnitStatuses {
    /**
     * This color is shared by the lock badge's stripe and by the rectangles of the fallback lock
     * icon.
     */
    static final int LOCK_COLOR = 0xfff1c571;

    /**
     * icon is an item path without its namespace, and is empty for the lock and overflow badges. A
     * count of 0 draws no number, and lock switches to the lock icon drawing.
     */
    record Badge(String icon, String label, int count, int color, boolean lock) {
    }

    static List<Badge> of(MobBattleView.Unit unit) {
        List<Badge> result = new ArrayList<>();
        // A hidden unit returns only the trap badge, and none of its other flags are examined.
        if (unit.hidden) {
            result.add(new Badge("tripwire_hook", "battle_hidden_trap", 0,
                    0xff8d9eb2, false));
            return result;
        }
        // The order of these checks is the display order, and visible keeps the first two when
        // there are more than three.
        if (unit.veil) result.add(new Badge("feather", "status_veil", 0, 0xff9ed8d1, false));
        if (unit.immunity) result.add(new Badge("totem_of_undying", "status_immunity", 0, 0xffffd480, false));
        if (unit.resilience) result.add(new Badge("oak_sapling", "status_resilience", 0, 0xff9bdd99, false));
        if (unit.rupture > 0) result.add(new Badge("flint", "status_rupture", unit.rupture, 0xffe79c9c, false));
        if (unit.chapter > 0) result.add(new Badge("book", "status_chapter", unit.chapter, 0xffffd480, false));
        if (unit.counter > 0) result.add(new Badge("comparator", "status_counter", unit.counter, 0xff92caeb, false));
        if (unit.timer > 0) result.add(new Badge("clock", "status_timer", unit.timer, 0xff92caeb, false));
        // The lock badge has an empty icon and lock=true, so draw uses lock() instead of an item
        // icon.
        if (unit.locked) result.add(new Badge("", "battle_detail_locked", 0, LOCK_COLOR, true));
        if (unit.defender) result.add(new Badge("shield", "battle_detail_defender", 0, 0xff9cc9ef, false));
        if (unit.spying) result.add(new Badge("ender_eye", "status_spying", 0, 0xffdfc375, false));
        if (unit.marked) result.add(new Badge("echo_shard", "battle_detail_marked", 0, 0xffc6a2ed, false));
        if (unit.bounty) result.add(new Badge("emerald", "battle_detail_bounty", 0, 0xfff1d480, false));
        if (unit.poison > 0) result.add(new Badge("spider_eye", "battle_detail_poison", unit.poison, 0xffb7de77, false));
        if (unit.bleeding > 0) result.add(new Badge("redstone", "battle_detail_bleeding", unit.bleeding, 0xffff8882, false));
        if (unit.vitality > 0) result.add(new Badge("honey_bottle", "battle_detail_vitality", unit.vitality, 0xff86e3b1, false));
        if (unit.shield) result.add(new Badge("shield", "battle_detail_shield", 0, 0xff9ad8fa, false));
        if (unit.armor > 0) result.add(new Badge("iron_ingot", "battle_detail_armor", unit.armor, 0xffdee4ed, false));
        if (unit.doomed) result.add(new Badge("ender_eye", "battle_detail_doomed", 0, 0xffd7abef, false));
        if (unit.cooldown > 0) result.add(new Badge("clock", "battle_detail_cooldown", unit.cooldown, 0xff8ccbea, false));
        if (unit.patience > 0) result.add(new Badge("redstone_torch", "battle_detail_patience", unit.patience, 0xfff1d480, false));
        return result;
    }

    static String description(MobBattleView.Unit unit) {
        // Each label is localized with the badge's count, then all are joined with "|". A unit
        // with no badges gives an empty string.
        return String.join("|", of(unit).stream()
                .map(badge -> MobBattleRenderer.text(badge.label, badge.count).getString())
                .toList());
    }

    static int height(MobBattleView.Unit unit) {
        // One 14-pixel row whenever there is any badge, because visible never returns more than
        // three.
        return of(unit).isEmpty() ? 0 : 14;
    }

    static int width(MobBattleView.Unit unit) {
        return visible(unit).stream().mapToInt(MobUnitStatuses::width).sum();
    }

    // More than three badges collapse into the first two plus a "+N" overflow badge
    private static java.util.List<Badge> visible(MobBattleView.Unit unit) {
        var all = of(unit);
        // For example, five badges become the first two plus an overflow badge with count 3, drawn
        // as "+3".
        if (all.size() <= 3) return all;
        var result = new ArrayList<>(all.subList(0, 2));
        result.add(new Badge("", "", all.size() - 2, 0xffdee4ed, false));
        return result;
    }

    static void draw(GuiGraphicsExtractor g, MobBattleView.Unit unit, int center, int y) {
        var badges = visible(unit);
        Font font = Minecraft.getInstance().font;
        // Lays badges out in rows of three. Since visible returns at most three, this loop runs at
        // most once.
        for (int row = 0; row * 3 < badges.size(); row++) {
            int rowEnd = Math.min(badges.size(), row * 3 + 3);
            int total = 0;
            for (int index = row * 3; index < rowEnd; index++) total += width(badges.get(index));
            // Centers the row on center using the summed widths, including the 1-pixel gaps.
            int x = center - total / 2;
            for (int index = row * 3; index < rowEnd; index++) {
                var badge = badges.get(index);
                // Draws one pixel narrower than the measured width, which leaves a 1-pixel gap
                // before the next badge.
                int width = width(badge) - 1;
                int top = y + row * 14;
                // A 13-pixel dark chip, with its bottom pixel row painted in the badge color as a
                // stripe.
                g.fill(x, top, x + width, top + 13, 0xed11161d);
                g.fill(x, top + 12, x + width, top + 13, badge.color);
                if (badge.lock) {
                    lock(g, x + 1, top, 12);
                } else if (!badge.icon.isEmpty()) {
                    GameRenderer.item(g, "minecraft:" + badge.icon, x + 1, top + 1, 10);
                }
                if (badge.count > 0) {
                    g.pose().pushMatrix();
                    // The number starts at x+11, clearing the 10-pixel icon drawn at x+1. Overflow
                    // badges have no icon, so their number starts at x+2.
                    PortGui.translate(g, x + (badge.icon.isEmpty() ? 2 : 11), top + 3, 200.0);
                    PortGui.scale(g, 0.75, 0.75);
                    // Overflow badges show their count with a leading "+".
                    g.text(font, (badge.icon.isEmpty() ? "+" : "") + badge.count, 0, 0,
                            badge.color, false);
                    g.pose().popMatrix();
                }
                x += width + 1;
            }
        }
    }

    private static int width(Badge badge) {
        // A badge without a count is 14 wide. With a count, the width is 14 (or 5 for overflow)
        // plus the text width scaled by 0.75 and rounded up. For example, a 6-pixel "3" adds
        // ceil(4.5) = 5, giving 19.
        return badge.count > 0
                ? (badge.icon.isEmpty() ? 5 : 14) + (int) Math.ceil(
                Minecraft.getInstance().font.width((badge.icon.isEmpty() ? "+" : "")
                        + badge.count) * 0.75)
                : 14;
    }

    /**
     * Draws on a 20×20 grid scaled to size. If GameUiSkin.drawClientLockIcon returns false, it
     * draws a rectangle lock instead: a shackle, a body and a dark keyhole.
     */
    static void lock(GuiGraphicsExtractor g, int x, int y, int size) {
        g.pose().pushMatrix();
        PortGui.translate(g, x, y);
        PortGui.scale(g, size / 20.0f, size / 20.0f);
        if (!GameUiSkin.drawClientLockIcon(g, 0, 0, 20, 20, true)) {
            g.fill(5, 2, 15, 4, LOCK_COLOR);
            g.fill(3, 4, 6, 10, LOCK_COLOR);
            g.fill(14, 4, 17, 10, LOCK_COLOR);
            g.fill(2, 9, 18, 19, LOCK_COLOR);
            g.fill(9, 12, 11, 16, 0xff252b33);
        }
        g.pose().popMatrix();
    }

    private MobUnitStatuses() {
    }
}
