/*
 * Chooses which rewards a finished game result earns. Abandoned or unfinished results, and results
 * that fail the document-wide conditions, get nothing. Roulette games return only the prize at the
 * index they landed on. Other games filter their rewards by eligibility, threshold, per-reward
 * conditions and the caller's predicate, then apply the document's reward policy.
 */
package net.lorvifen.minigames.model;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.lorvifen.minigames.engine.GameView;

public final class RewardPolicy {
    public static List<RewardDefinition> select(GameDocument document, GameView result, Random random,
            Predicate<RewardDefinition> permitted) {
        if (!result.done || result.phase.equals("abandoned") || !document.rewardConditions.resultPasses(result))
            return List.of();
        if (document.type.equals("roulette")) {
            // An index outside the prize list, for example -1, yields no reward.
            if (result.roulettePrize < 0 || result.roulettePrize >= document.roulette.prizes.size()) return List.of();
            var reward = document.roulette.prizes.get(result.roulettePrize);
            return reward.conditions.resultPasses(result) && permitted.test(reward) ? List.of(reward) : List.of();
        }
        // The eligible rewards are sorted ascending by threshold, so the last element holds the
        // highest threshold reached.
        var eligible = document.rewards.stream().map(r -> (RewardDefinition) r)
                .filter(r -> RewardEligibility.mayGrant(document, result, r) && result.score >= r.threshold
                        && r.conditions.resultPasses(result) && permitted.test(r))
                .sorted(Comparator.comparingInt(r -> r.threshold)).toList();
        if (eligible.isEmpty()) return List.of();
        // "cumulative" returns all of them and "random" returns one picked uniformly. Any other
        // policy returns every reward tied at the top threshold, for example both 100s out of 50,
        // 100 and 100.
        return switch (document.rewardPolicy) {
            case "cumulative" -> eligible;
            case "random" -> List.of(eligible.get(random.nextInt(eligible.size())));
            default -> { int top = eligible.get(eligible.size() - 1).threshold; yield eligible.stream().filter(r -> r.threshold == top).toList(); }
        };
    }

    private RewardPolicy() {}
}
