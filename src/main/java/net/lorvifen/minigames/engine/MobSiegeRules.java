/*
 * Handles three authored operations on a target unit: cooldown reduction, order charging and unit
 * summoning. apply returns true when the operation took effect, false when it was refused, and
 * null for any other effect.
 */
package net.lorvifen.minigames.engine;

import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobMachineAppearance;

/** Authored cooldown, order-charge and summon operations; null when the effect is not handled here. */
public final class MobSiegeRules {
    static Boolean apply(MobBattleView v, MobBattleView.Pending p, MobAuthoredCard.Operation op, MobBattleView.Unit target) {
        return switch (op.effect) {
            case "cooldown_reduce" -> {
                // Refused for tokens, locked units, units with no cooldown left, non-positive
                // amounts and cards without an order.
                if (target.token || target.locked || target.cooldown <= 0 || op.amount <= 0
                        || !MobAuthoredEffects.hasOrder(v.card(target))) yield false;
                int before = target.cooldown;
                MobBattleSynergies.reload(v, target, v.enemies.contains(target), op.amount);
                var actor = Stream.concat(v.allies.stream(), v.enemies.stream())
                        .filter(u -> u.uid == p.source).findFirst().orElse(null);
                // The cue goes only to a different board unit whose uid matches the source and
                // whose card has a machine appearance; its amount is the cooldown actually
                // removed.
                if (actor != null && actor != target && MobMachineAppearance.has(v.card(actor)))
                    v.cue("siege_load", actor, before - target.cooldown, p.source, p.sourceCard, p.enemy);
                yield true;
            }
            case "order_charge" -> {
                if (target.token || target.locked || !MobAuthoredEffects.hasOrder(v.card(target))) yield false;
                int before = target.orders;
                // Charges cap at 3. Example: 2 charges plus 2 gives 3, cued as 1; a unit already
                // at 3 is not changed and false is returned.
                target.orders = Math.min(3, target.orders + op.amount);
                if (before != target.orders)
                    v.cue("rearm", target, target.orders - before, p.source, p.sourceCard, p.enemy);
                yield before != target.orders;
            }
            case "summon_unit" -> {
                if (!v.catalog().contains(op.card) || !v.card(op.card).unit()
                        || v.unavailableCards.contains(op.card)) yield false;
                List<MobBattleView.Unit> own = MobBattlePlacement.board(v, op.card, p.enemy);
                // Uses the target's row and the free slot nearest the target's slot, starting from
                // slot 4 when the target has none.
                int row = target.row, slot = MobBattlePlacement.nearest(own, row, target.slot < 0 ? 4 : target.slot);
                if (slot < 0) yield false;
                var made = MobBattleActions.create(v, op.card, row, false, v.card(op.card).power());
                made.slot = slot;
                made.generated = true;
                // A summoned unit is marked generated and doomed, and spies when its card has the
                // "disloyal" mechanic.
                made.doomed = true;
                made.spying = v.card(made).mechanics().has("disloyal");
                MobBattleSynergies.created(v, made, MobBattlePlacement.side(v, op.card, p.enemy));
                MobAdvancedRules.enter(v, made);
                own.add(made);
                v.cue("summon", made, made.power, p.source, p.sourceCard, p.enemy);
                yield true;
            }
            default -> null;
        };
    }
    private MobSiegeRules() {}
}
