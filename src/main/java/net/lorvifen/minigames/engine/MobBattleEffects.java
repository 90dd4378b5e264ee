/*
 * Resolves battlefield effects for mob battles. canPlay and targets decide where a card may go and
 * which units a pending effect may hit. The view-level apply then handles compound and special
 * effects, partly by calling itself, and passes plain status changes to the unit-level apply
 * before sending cues and synergy hooks. All state is shared through MobBattleView; the enemy flag
 * picks which board and graveyard count as "own", and each row holds at most 9 units. Damage
 * leaves units at zero or less power on the board until collectDead removes them, which endTurn
 * does itself.
 */
package net.lorvifen.minigames.engine;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.MobCards;

/** Battlefield effect mechanics for mob battles. */
public final class MobBattleEffects {
    private MobBattleEffects() {}

    /**
     * Rows are 0 and 1; this count is checked against the cap of 9 units per row.
     */
    public static int rowSize(List<MobBattleView.Unit> board, int row) { return (int) board.stream().filter(u -> u.row == row).count(); }

    /**
     * "ally" searches the acting side's board, "enemy" the opposing board and "grave" the acting
     * side's graveyard; any unlisted effect gives "none", which canPlay treats as needing no
     * target.
     */
    public static String target(String effect) { return switch (effect) {
        case "shield", "heal", "vitality", "fortify", "bulwark", "armor", "blessing", "rally", "purify", "seed", "rearm", "redeploy", "boost", "consume", "blood_rite", "self_wound", "renew" -> "ally";
        case "resurrect" -> "grave"; case "reset", "splash", "pierce", "bounty_strike", "copy", "poison", "bleeding", "barrage", "lock", "mark", "bounty", "seal", "seize", "infiltrate", "dispel", "rift", "move", "armor_burst", "banish", "column_damage", "chain", "drain", "damage" -> "enemy"; default -> "none"; }; }

    public static List<MobBattleView.Unit> targets(MobBattleView v, MobBattleView.Pending p) {
        // Authored rules resolve their own targets; the null check comes second, so a null pending
        // effect yields an empty list.
        if (p != null && p.authoredRule >= 0) return MobAuthoredEffects.targets(v, p);
        if (p == null) return List.of();
        // own and other are relative to the side that queued the effect, not to the player.
        List<MobBattleView.Unit> own = p.enemy ? v.enemies : v.allies, other = p.enemy ? v.allies : v.enemies;
        List<MobBattleView.Unit> pool = p.target.equals("grave") ? (p.enemy ? v.enemyGraveyard : v.graveyard) : p.target.equals("enemy") ? other : own;
        // Only defenders still holding power guard their row.
        List<MobBattleView.Unit> defenders = other.stream().filter(u -> u.power > 0 && u.defender).toList();
        // The source unit never targets itself. Banish asks the advanced rules for "any" rather
        // than "unit". An enemy unit in a row guarded by a living defender can only be chosen if
        // it is a defender too.
        return pool.stream().filter(u -> u.uid != p.source).filter(u -> MobAdvancedRules.target(v, u, p.effect.equals("banish") ? "any" : "unit", p.target.equals("enemy")))
                .filter(u -> !p.target.equals("enemy") || u.defender || defenders.stream().noneMatch(d -> d.row == u.row)).filter(u -> switch (p.effect) {
                    case "seed" -> MobBattleRemains.canSeed(v, u, p.enemy);
                    // Heal needs the unit below its card's base power, and reset needs it above.
                    case "heal" -> u.power < v.card(u).power();
                    case "reset" -> u.power > v.card(u).power();
                    // The unit moves to the other row of the acting side's board, which needs room
                    // there.
                    case "rally", "redeploy" -> rowSize(own, 1 - u.row) < 9;
                    // Seize and banish only reach units whose current power is at most the effect
                    // amount; seize also needs a free row on the taker's side.
                    case "seize" -> u.power <= p.amount && (rowSize(own, 0) < 9 || rowSize(own, 1) < 9);
                    case "banish" -> u.power <= p.amount;
                    // Move and rift shift an enemy within its own board, so the opposite enemy row
                    // needs room.
                    case "move", "rift" -> rowSize(other, 1 - u.row) < 9;
                    case "armor_burst" -> own.stream().anyMatch(a -> a.uid == p.source && a.armor > 0 && !a.locked);
                    case "rearm" -> !u.locked && !u.token && MobAuthoredEffects.hasOrder(v.card(u)) && (u.cooldown > 0 || u.orders < 3);
                    // Resurrect lands in the pending row, which must have room; tokens and doomed
                    // units cannot return.
                    case "resurrect" -> v.card(u).unit() && !u.token && !u.doomed && v.card(u).power() <= p.amount && rowSize(own, p.row) < 9;
                    case "infiltrate" -> !u.spying;
                    case "copy" -> !u.token && !v.card(u).gold() && v.card(u).power() <= p.amount && (rowSize(own, 0) < 9 || rowSize(own, 1) < 9);
                    case "consume" -> p.source >= 0 && u.power > 0;
                    default -> true;
                }).toList();
    }

    /**
     * Only rows 0 and 1 are legal, and field effects and clear_field defer to the row-effect
     * rules.
     */
    public static boolean canPlay(MobBattleView v, int id, int row, boolean enemy) { if (row < 0 || row > 1) return false; MobCards.Card c = v.card(id); List<MobBattleView.Unit> own = MobBattlePlacement.board(v, id, enemy); if (MobRowEffects.field(c.effect()) || c.effect().equals("clear_field")) return MobRowEffects.canPlay(v, c.effect(), row, enemy);
        // Row-wide spells need at least one opposing unit with positive power in the chosen row.
        if (MobAreaEffects.row(c.effect()) && !c.unit()) return (enemy ? v.allies : v.enemies).stream().anyMatch(u -> u.row == row && u.power > 0);
        // Units and persistent authored cards only need room in the row.
        if (c.unit() || c.authored().advanced.persistent()) return rowSize(own, row) < 9;
        // Remains slots are numbered row by row, nine to a row: slot 12 gives 12 / 9 = 1, so row
        // 1. Harvest needs a remains slot in that row and at least one own unit in the row.
        if (c.effect().equals("harvest")) return MobBattleRemains.slots(v, enemy).stream().anyMatch(s -> s / 9 == row) && own.stream().anyMatch(u -> u.row == row);
        // Any other card is playable when it needs no target or when a trial pending effect built
        // from it finds at least one target.
        String target = target(c.effect()); return target.equals("none") || !targets(v, new MobBattleView.Pending(c.effect(), target, c.amount(), -1, row, enemy)).isEmpty(); }

    /**
     * Cards without a built-in order use the authored order rules instead.
     */
    public static boolean orderReady(MobBattleView v, MobBattleView.Unit u) { if (v.card(u).order().equals("none")) return MobAuthoredEffects.orderReady(v, u);
        // A unit deployed this turn may act only with zeal from its card or its own flag. The
        // side's supplies must cover the card's "fee" amount, and armor_burst also needs armor to
        // spend.
        boolean enemy = v.enemies.contains(u); return !u.locked && !u.token && u.orders > 0 && u.cooldown == 0 && (v.card(u).zeal() || u.zeal || u.deployedTurn < v.turnSerial) && MobBattleSynergies.supplies(v, enemy) >= v.card(u).mechanics().amount("fee") && (!v.card(u).order().equals("armor_burst") || u.armor > 0); }

    /**
     * A shield absorbs one whole hit and breaks; otherwise armor soaks first. Armor 2 hit for 5
     * leaves armor 0 and power down by 3, possibly below zero.
     */
    public static void damage(MobBattleView.Unit u, int amount) { if (u.openingTactic || amount <= 0) return; if (u.shield) u.shield = false;
        else { int hit = Math.min(u.armor, amount); u.armor -= hit; u.power -= amount - hit; } }

    // Dealt damage is the power actually lost, capped at the power the unit had before the hit.
    public static int damage(MobBattleView v, MobBattleView.Unit u, int amount, int source, int card, boolean enemy) {
        // Non-unit cards take no damage and report 0.
        if (!v.card(u).unit()) return 0;
        amount = MobBattleSynergies.damageAmount(v, u, amount, source, card, enemy);
        // Power, armor and shield are read before the hit so each kind of loss gets its own cue.
        int before = u.power, armor = u.armor; boolean shield = u.shield; damage(u, amount);
        if (shield && !u.shield) v.cue("shield_hit", u, 0, source, card, enemy);
        if (armor > u.armor) v.cue("armor_hit", u, armor - u.armor, source, card, enemy);
        // Power 3 hit for 5 falls to -2; the loss is 5 but dealt is capped at 3.
        if (before > u.power) v.cue("damage", u, before - u.power, source, card, enemy); int dealt = Math.min(Math.max(0, before), Math.max(0, before - u.power));
        // Wound hooks and the "damaged" event fire only on power loss, never on a hit that only
        // breaks a shield or strips armor.
        if (before > u.power) { MobSpellSynergies.wounded(v, u); MobBattleSynergies.wounded(v, u); MobAuthoredEffects.event(v, "damaged", u, v.enemies.contains(u)); }
        // Deathblow fires only on the hit that takes a unit from positive power to zero or below,
        // and only when the source uid matches a unit on either board.
        if (before > 0 && u.power <= 0) { MobBattleView.Unit killer = Stream.concat(v.allies.stream(), v.enemies.stream()).filter(a -> a.uid == source).findFirst().orElse(null); if (killer != null) MobAuthoredEffects.event(v, "deathblow", killer, enemy); }
        return dealt;
    }

    public static void apply(MobBattleView v, MobBattleView.Unit u, String effect, int amount, int source, int card, boolean enemy) {
        // Opening tactics ignore every effect.
        if (u.openingTactic) return;
        // Veil blocks these statuses, including shield, heal-over-time and spying.
        if (u.veil && Set.of("poison", "bleeding", "vitality", "lock", "shield", "mark", "bounty", "infiltrate", "veil", "immunity", "resilience", "rupture").contains(effect)) return;
        if (MobAreaEffects.targeted(effect)) { MobAreaEffects.apply(v, u, effect, amount, source, card, enemy); return; }
        if (effect.equals("bounty_strike")) { apply(v, u, "bounty", 1, source, card, enemy); damage(v, u, amount, source, card, enemy); return; }
        // Armor is set aside so the hit goes straight to power, then put back unchanged; a shield
        // still absorbs it.
        if (effect.equals("pierce")) { int armor = u.armor; u.armor = 0; damage(v, u, amount, source, card, enemy); u.armor = armor; return; }
        // Compound effects: pairs of (effect, first applied effect); the second effect follows if the unit survives.
        String[] combo = { "seal", "damage", "blessing", "purify", "renew", "heal", "rally", "boost", "fortify", "boost", "bulwark", "boost", "barrage", "damage", "rift", "damage" };
        // The first effect runs, and the second runs only if the unit still has power. For example
        // fortify boosts and then adds 3 armor, blessing purifies and then boosts by the amount,
        // barrage damages and then adds 1 bleeding, and seal damages and then locks.
        for (int i = 0; i < combo.length; i += 2) if (effect.equals(combo[i])) { apply(v, u, combo[i + 1], amount, source, card, enemy); if (u.power <= 0) return; apply(v, u, combo[i].equals("fortify") ? "armor" : combo[i].equals("bulwark") ? "shield" : combo[i].equals("barrage") ? "bleeding" : combo[i].equals("rift") ? "move" : combo[i].equals("rally") ? "move" : combo[i].equals("blessing") ? "boost" : combo[i].equals("renew") ? "vitality" : "lock", combo[i].equals("fortify") ? 3 : combo[i].equals("blessing") ? amount : 1, source, card, enemy); return; }
        if (effect.equals("damage")) { damage(v, u, amount, source, card, enemy); return; }
        if (effect.equals("seed")) { MobBattleRemains.seed(v, u, enemy); return; }
        // Intelligence triggers only when the unit was not already spying.
        if (effect.equals("infiltrate")) { boolean fresh = !u.spying; u.spying = true; v.cue("infiltrate", u, 1, source, card, enemy); if (fresh) MobBattleSynergies.intelligence(v, u, enemy); return; }
        // Blood rite always costs 2 power, dealt with card -1, and boosts by the amount only if
        // the unit survives; self_wound costs the amount.
        if (effect.equals("self_wound") || effect.equals("blood_rite")) { damage(v, u, effect.equals("blood_rite") ? 2 : amount, source, -1, enemy); if (effect.equals("blood_rite") && u.power > 0) apply(v, u, "boost", amount, source, card, enemy); return; }
        // The unit stays in its row when the taker's row has room and otherwise takes the other
        // row, near its old slot or slot 4 if it had none. Nothing happens when no slot is free or
        // the unit is not on the opposing board.
        if (effect.equals("seize")) { List<MobBattleView.Unit> own = enemy ? v.enemies : v.allies, other = enemy ? v.allies : v.enemies; int row = rowSize(own, u.row) < 9 ? u.row : 1 - u.row; int slot = MobBattlePlacement.nearest(own, row, u.slot < 0 ? 4 : u.slot); if (slot < 0 || !other.remove(u)) return; u.row = row; u.slot = slot; u.spying = true; own.add(u); v.cue("seize", u, 0, source, card, enemy); return; }
        // Healing stops at base power: base 5, power 2 and amount 4 heal 3.
        if (effect.equals("heal")) { int before = u.power, healed = Math.max(0, Math.min(amount, v.card(u).power() - before)); u.power += healed; v.cue("heal", u, healed, source, card, enemy); if (before < u.power) MobBattleSynergies.nourished(v, u); return; }
        if (effect.equals("reset")) { int before = u.power, reset = Math.max(0, before - v.card(u).power()); u.power = v.card(u).power(); v.cue("reset", u, reset, source, card, enemy); return; }
        // Doomed keeps the unit out of the graveyard, and it leaves the board at once instead of
        // waiting for collectDead.
        if (effect.equals("banish")) { boolean owner = v.enemies.contains(u); u.doomed = true; u.power = 0; v.cue("banish", u, 0, source, card, enemy); v.cue("death", u, 0, source, card, enemy); MobAdvancedOperations.remove(v, u); MobBattleSynergies.destroyed(v, u, owner, true); return; }
        // The donor is the source unit on the acting side. It spends up to 3 armor, and that armor
        // is added to the hit: armor 5 with amount 2 spends 3 and deals 5.
        if (effect.equals("armor_burst")) { MobBattleView.Unit donor = (enemy ? v.enemies : v.allies).stream().filter(candidate -> candidate.uid == source && candidate.armor > 0 && !candidate.locked).findFirst().orElse(null); if (donor == null) return; int burst = Math.min(3, donor.armor); donor.armor -= burst; v.cue("armor_hit", donor, burst, source, card, enemy); damage(v, u, amount + burst, source, card, enemy); return; }
        if (effect.equals("rearm")) { MobBattleSynergies.reload(v, u, v.enemies.contains(u), amount); return; }
        if (effect.equals("dispel")) { apply(v, u, "purify", amount, source, card, enemy); return; }
        // The source must be alive on the acting side. Consume takes all of the target's power;
        // drain deals damage. The donor gains the power lost, capped at the target's prior
        // positive power: a power-4 target drained for 6 with no armor or shield falls to -2 and
        // gives 4.
        if (effect.equals("consume") || effect.equals("drain")) { MobBattleView.Unit donor = (enemy ? v.enemies : v.allies).stream().filter(candidate -> candidate.uid == source && candidate.power > 0).findFirst().orElse(null); if (donor == null) return; int power = Math.max(0, u.power); if (effect.equals("consume")) { u.power = 0; v.cue("consume", u, power, source, card, enemy); } else damage(v, u, amount, source, card, enemy); int gained = Math.min(power, Math.max(0, power - u.power)); if (gained > 0) apply(v, donor, "boost", gained, source, card, enemy); return; }
        if (effect.equals("redeploy")) { apply(v, u, "move", amount, source, card, enemy); return; }
        // Move takes the nearest slot in the other row and falls through, so the unit-level apply
        // below flips the row without a second cue.
        if (effect.equals("move")) { List<MobBattleView.Unit> board = v.allies.contains(u) ? v.allies : v.enemies; MobBattlePlacement.normalize(board); int slot = MobBattlePlacement.nearest(board, 1 - u.row, u.slot); if (slot < 0) return; v.cue("move", u, 0, source, card, enemy); u.slot = slot; }
        // For boost the cue carries the actual change.
        int before = u.power; apply(u, effect, amount); if (!effect.equals("move")) v.cue(effect, u, effect.equals("boost") ? u.power - before : amount, source, card, enemy);
        if (Set.of("poison", "bleeding", "vitality", "lock", "shield", "mark", "bounty", "infiltrate").contains(effect)) MobAuthoredEffects.event(v, "status", u, v.enemies.contains(u));
        if (effect.equals("move")) MobBattleSynergies.moved(v, u); else if (effect.equals("boost")) MobBattleSynergies.grace(v, u, v.enemies.contains(u)); }

    /**
     * Works on the unit alone, with no cues or hooks; armor is capped at 30.
     */
    public static void apply(MobBattleView.Unit u, String effect, int amount) { if (u.openingTactic) return; switch (effect) { case "damage" -> damage(u, amount); case "boost" -> u.power += amount; case "armor" -> u.armor = Math.min(30, u.armor + amount); case "shield" -> u.shield = true;
            // A second poison stack sets power to 0.
            case "poison" -> { if (++u.poison >= 2) u.power = 0; }
            // Bleeding first cancels vitality: vitality 2 plus 3 bleeding leaves vitality 0 and 1
            // more bleeding. Vitality mirrors this below.
            case "bleeding" -> { int heal = Math.min(u.vitality, amount); u.vitality -= heal; u.bleeding += amount - heal; }
            case "vitality" -> { int cure = Math.min(u.bleeding, amount); u.bleeding -= cure; u.vitality += amount - cure; }
            case "lock" -> u.locked = true; case "move" -> u.row = 1 - u.row; case "mark" -> u.marked = true; case "bounty" -> u.bounty = true; case "infiltrate" -> u.spying = true;
            // Purify also clears defender, doomed and the infusion lists.
            case "purify" -> { u.resilience = u.immunity = u.veil = u.spying = u.bounty = u.marked = u.defender = u.doomed = u.shield = u.locked = false; u.rupture = u.vitality = u.bleeding = u.poison = 0; u.infusions.clear(); u.infusedTags.clear(); u.infusedKeywords.clear(); }
        } }

    public static void collectDead(MobBattleView v) { collect(v, v.allies, v.graveyard); collect(v, v.enemies, v.enemyGraveyard); }

    private static void collect(MobBattleView v, List<MobBattleView.Unit> board, List<MobBattleView.Unit> grave) {
        // The side is told apart by list identity, so the board passed in must be the view's own
        // list.
        boolean enemy = board == v.enemies; List<MobBattleView.Unit> dead = board.stream().filter(u -> !u.openingTactic && u.power <= 0).toList();
        // All death cues go out before any unit is removed. Tokens and doomed units are dropped
        // instead of going to the graveyard.
        dead.forEach(u -> v.cue("death", u, 0, -1, -1, false)); dead.forEach(u -> { board.remove(u); if (!u.token && !u.doomed) grave.add(u); });
        // Destroy hooks run only after every dead unit is off the board.
        dead.forEach(u -> { MobBattleSynergies.destroyed(v, u, enemy, false); MobAuthoredEffects.event(v, "destroyed", u, enemy); });
        // A deathwish leaves a token with the card's amount as power if the row has room; tokens
        // and locked units never trigger it.
        dead.forEach(u -> { if (u.token || u.locked || !v.card(u).effect().equals("deathwish") || v.card(u).amount() <= 0 || rowSize(board, u.row) >= 9) return;
            // The token is doomed, so it cannot reach the graveyard, and takes the slot nearest
            // its parent's slot, or slot 4.
            MobBattleView.Unit token = new MobBattleView.Unit(u.card, v.card(u).amount(), u.row, true); token.uid = v.allocateUid(); token.deployedTurn = v.turnSerial; token.doomed = true; token.slot = MobBattlePlacement.nearest(board, u.row, u.slot < 0 ? 4 : u.slot); board.add(token); v.cue("summon", token, token.power, u.uid, u.card, enemy); });
    }

    public static void onPlayed(MobBattleView v, MobBattleView.Unit played, boolean enemy) {
        List<MobBattleView.Unit> board = enemy ? v.enemies : v.allies; MobCards.Card playedCard = v.card(played); String kind = playedCard.mechanics().primary(playedCard.kind());
        // novel is true when no other non-token unit on the board shares the played card's primary
        // kind; faction 4 cards are never novel.
        boolean novel = playedCard.faction() != 4 && board.stream().noneMatch(u -> u.uid != played.uid && !u.token && v.card(u).mechanics().primary(v.card(u).kind()).equals(kind));
        // The board is copied because boost hooks may change it during the loop.
        for (MobBattleView.Unit u : List.copyOf(board)) { if (u.uid == played.uid || u.power <= 0 || u.token || u.locked) continue; MobCards.Card c = v.card(u);
            // Thrive boosts only units weaker than the played unit; harmony boosts any eligible
            // unit when the play is novel.
            if (c.effect().equals("thrive") && played.power > u.power || c.effect().equals("harmony") && novel) apply(v, u, "boost", c.amount(), u.uid, u.card, enemy); } }

    public static void roundCleanup(MobBattleView v) {
        // Pending effects, choices and per-round spending are reset before the round-end hooks for
        // both sides.
        v.pending = null; v.authoredQueue.clear(); v.choice = null; v.choiceQueue.clear(); v.enemyRoundSpent = v.roundSpent = 0;
        MobAdvancedRules.boundary(v, "round_end", false); MobAdvancedRules.boundary(v, "round_end", true);
        for (boolean enemy : new boolean[] { false, true }) { List<MobBattleView.Unit> board = enemy ? v.enemies : v.allies, grave = enemy ? v.enemyGraveyard : v.graveyard;
            // Resilience keeps a living unit for one more round, is used up, and counts the round
            // in retained. Every other unit leaves the board, even if alive, and goes to the
            // graveyard unless it is a token or doomed.
            for (MobBattleView.Unit u : List.copyOf(board)) { if (u.resilience && u.power > 0) { u.resilience = false; u.retained++; } else { board.remove(u); if (!u.token && !u.doomed) grave.add(u); } } }
        // Remains and row effects are cleared between rounds.
        v.husks.clear(); v.enemyHusks.clear(); v.rowEffects.clear(); MobSpellSynergies.roundCleanup(v);
    }

    public static void endTurn(MobBattleView v, boolean enemy) {
        MobAdvancedRules.boundary(v, "turn_end", enemy);
        // Row 0 units act before row 1.
        List<MobBattleView.Unit> ordered = (enemy ? v.enemies : v.allies).stream().sorted(Comparator.comparingInt(u -> u.row)).toList();
        for (MobBattleView.Unit u : ordered) {
            if (u.power <= 0 || u.locked || u.token) continue; MobCards.Card c = v.card(u);
            // && binds tighter than ||, so engine always grows while barricade grows only while it
            // has armor.
            if (c.effect().equals("engine") || c.effect().equals("barricade") && u.armor > 0) { int bonus = c.amount(); u.power += bonus; v.cue("engine", u, bonus, u.uid, u.card, enemy); }
        }
        // One vitality and one bleeding cancel each other. A shield absorbs one bleed tick but
        // still uses up a bleeding stack.
        for (MobBattleView.Unit u : ordered) if (u.vitality > 0 && u.bleeding > 0) { u.vitality--; u.bleeding--; } else if (u.bleeding > 0) { boolean shield = u.shield; if (shield) u.shield = false; else u.power--; u.bleeding--; v.cue(shield ? "shield_hit" : "bleed_tick", u, shield ? 0 : 1, u.uid, u.card, enemy); if (!shield) { MobSpellSynergies.wounded(v, u); MobBattleSynergies.wounded(v, u); } }
            else if (u.vitality > 0) { u.power++; u.vitality--; v.cue("vitality_tick", u, 1, u.uid, u.card, enemy); MobBattleSynergies.nourished(v, u); }
        // Row effects tick only after dead units have been collected.
        MobBattleSynergies.endTurn(v, enemy); collectDead(v); MobRowEffects.endTurn(v, enemy);
    }
}
