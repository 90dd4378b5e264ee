/*
 * Builds the text lines for an authored card. These are its styled description, machine
 * appearance, advanced kind and statuses, scenario progress, and then one block of lines per
 * enabled rule or chapter. Nearly every model value is shown through a translation key of the form
 * ui.lorvifen_minigames.card_value_ followed by the value. A model value with no matching language
 * entry therefore shows as its raw key.
 */
package net.lorvifen.minigames.item;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.model.MobAdvancedCard;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobMachineAppearance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AuthoredCardText {
	private static MutableComponent text(String key, Object... args) {
		// Every key gets the mod's UI prefix, so "card_cost" becomes
		// "ui.lorvifen_minigames.card_cost".
		return Component.translatable("ui.lorvifen_minigames." + key, args);
	}

	public static List<Component> lines(MobCards.Card card) {
		ArrayList<Component> lines = new ArrayList<>();
		// A blank description adds no line at all, not an empty line.
		if (!card.authored().description.isBlank()) lines.add(AuthoredDescription.component(card.authored()));
		if (MobMachineAppearance.has(card))
			lines.add(text("card_machine").append(": ").append(text("card_value_" + card.authored().appearance.machine)));
		MobAdvancedCard advanced = card.authored().advanced;
		// Persistent kinds print their own kind name, followed by one line for each status.
		if (advanced.persistent()) lines.add(text("card_value_" + advanced.kind));
		for (String status : advanced.statuses) lines.add(text("card_value_" + status));
		if (advanced.kind.equals("scenario")) {
			lines.add(text("card_progressEvent").append(": ").append(text("card_value_" + advanced.progressEvent)));
			if (!advanced.progressTag.isBlank()) lines.add(text("card_progressTag").append(": ").append(text("tag_" + advanced.progressTag)));
		}
		// Chapters are appended to a copy of the rules list, so the card's own rules list is left
		// unchanged.
		List<MobAuthoredCard.Rule> rules = new ArrayList<>(card.authored().rules);
		rules.addAll(advanced.chapters);
		for (MobAuthoredCard.Rule rule : rules) {
			if (!rule.enabled) continue;
			// A chapter gets a numbered header first, counted from one, so chapter index 0 shows
			// as 1. indexOf returns the first equal match, so equal duplicate chapters share a
			// number.
			if (advanced.chapters.contains(rule)) lines.add(text("status_chapter", advanced.chapters.indexOf(rule) + 1));
			// The line reads event, side, area and selection, and is prefixed with the rule's name
			// when the name is not blank.
			MutableComponent line = text("card_value_" + rule.event).append(" · ").append(text("card_value_" + rule.target.side))
				.append(" · ").append(text("card_value_" + rule.target.area)).append(" · ").append(text("card_value_" + rule.target.selection));
			if (!rule.name.isBlank()) line = Component.literal(rule.name).append(": ").append(line);
			lines.add(line);
			for (MobAuthoredCard.Condition condition : rule.conditions)
				lines.add(text("card_value_" + condition.subject).append(" · ").append(text("card_value_" + condition.kind))
					.append(" ").append(text("card_value_" + condition.compare)).append(" " + condition.amount));
			for (MobAuthoredCard.Operation op : rule.operations)
				lines.add(text("card_value_" + op.when).append(" → ").append(text("card_value_" + op.subject)).append(": ")
					.append(text("card_value_" + op.effect)).append(" " + op.amount + (op.card >= 0 ? " #" + op.card : "")));
			lines.add(text("card_turnLimit").append(": " + rule.turnLimit).append(" · ").append(text("card_matchLimit")).append(": " + rule.matchLimit)
				.append(" · ").append(text("card_cooldown")).append(": " + rule.cooldown));
			// A cost of none produces no cost line.
			if (!rule.cost.equals("none")) lines.add(text("card_cost").append(": ").append(text("card_value_" + rule.cost))
				.append(" " + rule.costAmount));
		}
		return lines;
	}

	private AuthoredCardText() {
	}
}
