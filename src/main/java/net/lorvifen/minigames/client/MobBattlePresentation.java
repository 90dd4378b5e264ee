/*
 * Turns the stream of numbered battle cues from each new view into timed, short-lived on-screen
 * presentation: card flights, impact records, item projectiles, particle bursts and queued sounds.
 * `update` compares the last played cue sequence with the new view and passes each unseen cue to
 * `consume`, which handles card movement itself and sends ability cues through `effect` and
 * `screenEffect`. The `arrivals` and `lastImpact` maps and the per-side `origins` carry timing
 * between cues, so later effects and deaths wait for earlier cards to land. `tick` plays sounds
 * once their nanosecond time is due, while `draw` prunes expired entries and renders what remains
 * under a field-wide shake. A `layout` must be set first, because `update` and `draw` do nothing
 * without one.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.engine.MobBattleCue;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.lorvifen.minigames.model.MobCardAudio;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobEffectStyle;
import net.lorvifen.minigames.model.MobEntrance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Util;

/** Applies authoritative Mob Battle cues to motion, sound, particles, and item projectiles. */
final class MobBattlePresentation {
	/**
	 * Optional 3D scene; when it is active, unit anchors and hit times come from it, and unit
	 * flights are not drawn here.
	 */
	private MobBattleScene scene;
	private final GameDocument document;
	private final GuiParticles particles = new GuiParticles();
	private final List<Flight> flights = new ArrayList<>();
	private final List<Impact> impacts = new ArrayList<>();
	private final List<Projectile> projectiles = new ArrayList<>();
	/**
	 * Sounds waiting for their nanosecond start time; tick drains them and moves played instances
	 * into playing.
	 */
	private final List<Sound> queued = new ArrayList<>();
	private final List<SoundInstance> playing = new ArrayList<>();
	private final MobCardAudio.Gate cardAudioGate = new MobCardAudio.Gate();
	private final Set<String> entranceVoices = new java.util.LinkedHashSet<>();
	/**
	 * Unit uid to the nanosecond time its entrance flight lands, used to delay summons, deaths and
	 * effects from that unit.
	 */
	private final Map<Integer, Long> arrivals = new HashMap<>();
	/**
	 * Unit uid to the nanosecond time of its latest scheduled hit, so a death waits for the blow
	 * that caused it.
	 */
	private final Map<Integer, Long> lastImpact = new HashMap<>();
	/**
	 * Per-side fallback effect source, index 0 for the player and 1 for the enemy, set by special,
	 * leader and stratagem cues together with originReady.
	 */
	private final Point[] origins = new Point[2];
	private final long[] originReady = new long[2];
	private MobBattleRenderer.Layout layout;
	/**
	 * Highest cue sequence already consumed; cues at or below it are skipped.
	 */
	private int sequence;
	private int cuesPlayed;
	private int soundsPlayed;
	private int peakParticles;
	private int entrancesPlayed;
	private final Map<String, Integer> rarityEntrances = new java.util.LinkedHashMap<>();
	/**
	 * Set only for the span of screenEffect when the 3D scene is active; while true, burst draws
	 * nothing so the scene supplies the visuals.
	 */
	private boolean worldAbility;

	void scene(MobBattleScene value) { scene = value; }
	private long now() { return System.nanoTime(); }
	/**
	 * Converts milliseconds to the nanosecond scale of now(), widening first so large values do
	 * not overflow int.
	 */
	private static long millis(int n) { return (long) n * 1_000_000L; }

	MobBattlePresentation(GameDocument doc, MobBattleView initial) {
		document = doc;
		// Starting at the view's current sequence keeps cues already present in the first view
		// from replaying.
		sequence = initial.cueSequence;
	}

	void layout(MobBattleRenderer.Layout value) {
		// A layout that differs from the previous one invalidates every stored screen position, so
		// all visuals and sounds are dropped rather than left at stale coordinates.
		if (layout != null && !layout.equals(value)) close();
		layout = value;
	}

	void update(MobBattleView old, MobBattleView next, String oldPhase, String phase) {
		if (layout == null) return;
		long time = now();
		// Drops player draw and redraw flights whose hand slot no longer holds the same card, so a
		// flight never animates a card that has moved or left the hand.
		flights.removeIf(f -> (f.kind.equals("draw") || f.kind.equals("redraw")) && !f.enemy
				&& f.hand >= 0 && (f.hand >= next.hand.size() || next.hand.get(f.hand) != f.card));
		// A sequence lower than the one already played means the cue stream restarted, so old
		// visuals are cleared and nothing is replayed.
		if (next.cueSequence < sequence) {
			clearVisuals();
			sequence = next.cueSequence;
			return;
		}
		for (MobBattleCue cue : next.cues) {
			// Cues can repeat across views, so only those above the stored sequence are played, in
			// list order.
			if (cue.sequence() <= sequence) continue;
			consume(cue, old, next, time);
			sequence = cue.sequence();
			cuesPlayed++;
		}
		// Advances past sequence numbers that the view counts but does not list, so they are never
		// waited on.
		sequence = Math.max(sequence, next.cueSequence);
		// Entering the mulligan deals the opening hand; only this transition animates draws, not
		// later updates that stay in the phase.
		if (phase.equals("mulligan") && !oldPhase.equals(phase)) {
			// Only hand slots beyond the shorter of the old and new hands are new, except after
			// deck building, where every card is dealt. Each card starts 45 ms after the previous
			// one, so a card with index 3 and first 0 starts 135 ms in.
			int first = Math.min(old.hand.size(), next.hand.size());
			if (oldPhase.equals("deck_build")) first = 0;
			for (int i = first; i < next.hand.size(); i++) {
				flight("draw", -1, next.hand.get(i), false, false, i, next.card(next.hand.get(i)).power(),
					pile(false), hand(next.hand.size(), i), time + millis((i - first) * 45), 240);
			}
			// Enemy card backs are dealt the same way with 35 ms steps; each back sits 18 px
			// apart, centred on the field, with x = centre − count·9 + i·18 + 6.
			int start = oldPhase.equals("deck_build") ? 0 : Math.min(old.enemyHand, next.enemyHand);
			for (int i = start; i < next.enemyHand; i++) {
				flight("draw_back", -1, -1, false, true, i, 0, pile(true), new Point(
					layout.fieldX() + layout.fieldW() / 2.0 - next.enemyHand * 9 + i * 18 + 6, layout.y() + 11),
					time + millis((i - start) * 35), 220);
			}
			sound("item.book.page_turn", 0.24F, 1.05F, time);
		}
		trim();
	}

	private void consume(MobBattleCue cue, MobBattleView old, MobBattleView next, long time) {
		// The unit's live position is preferred; cues for units not on the board fall back to the
		// row and slot carried by the cue.
		Point target = anchor(next, cue.uid());
		if (target == null) target = point(cue);
		int side = cue.enemy() ? 1 : 0;
		switch (cue.kind()) {
			case "deploy", "summon", "resurrect", "recruit" -> {
				MobBattleView.Unit u = unit(next, cue.uid());
				boolean token = cue.kind().equals("summon") || u != null && u.token;
				// Start point by kind: graveyard for resurrect, own pile for recruit, the source
				// unit for summon (or the target itself if the source is gone), the top of the
				// field for enemy plays, and otherwise the card's slot in the player's previous
				// hand.
				Point from = cue.kind().equals("resurrect") ? grave(cue.enemy())
					: cue.kind().equals("recruit") ? pile(cue.enemy())
					: cue.kind().equals("summon") ? anchor(next, cue.source()) == null ? target : anchor(next, cue.source())
					: cue.enemy() ? new Point(layout.fieldX() + layout.fieldW() / 2.0, layout.y() + 11)
					: playedHand(old, cue.card());
				MobBattlePresentationSettings.Entrance settings =
					document.mobBattle.presentation.card(cue.card());
				MobEntrance entrance = MobEntrance.of(next.card(cue.card()), token);
				// Card settings override the entrance duration when non-zero, and turn the field
				// shake off when impact is disabled.
				if (entrance.active()) entrance = new MobEntrance(entrance.tier(),
					settings.duration == 0 ? entrance.duration() : settings.duration,
					entrance.peakScale(), settings.impact ? entrance.shake() : 0);
				// Without an active entrance the duration is the card setting if positive, else
				// 360 ms for resurrect and 230 ms for the rest.
				int duration = entrance.active() ? entrance.duration()
					: settings.duration > 0 ? settings.duration
					: cue.kind().equals("resurrect") ? 360 : 230;
				// A summoned unit leaves only once its summoner has landed, so it never appears to
				// come out of a card still in flight.
				if (cue.kind().equals("summon"))
					time = Math.max(time, arrivals.getOrDefault(cue.source(), time));
				flight(cue.kind(), cue.uid(), cue.card(), token, cue.enemy(), -1, cue.amount(), from,
					target, time, duration, entrance);
				// Records the landing time so deaths, summons and effects from this unit can wait
				// for it.
				arrivals.put(cue.uid(), time + millis(duration));
				// Milliseconds from this moment until landing, including any summon wait pushed
				// onto time; particle delays use this instead of the bare duration.
				int landingDelay = Math.max(0, (int) ((time - now()) / 1_000_000)) + duration;
				MobCardAudio.Cue cardCue = MobCardAudio.card(cue.kind(), next.card(cue.card()), token,
					u != null && u.spying);
				// True when the card has its own sound cue; that cue then replaces the generic
				// totem sound and may suppress the extra voice.
				boolean officialEntrance = cardSound(cardCue, cue.card(), time + millis(duration));
				// The landing dust uses a block texture chosen by faction number, with stone for
				// any faction not listed.
				String block = switch (next.card(cue.card()).faction()) {
					case 1 -> "mossy_stone_bricks";
					case 2 -> "nether_bricks";
					case 3 -> "purpur_block";
					default -> "stone";
				};
				if (settings.particles) burst("block/" + block, target.x, target.y + layout.cardHeight() / 2.0 - 2, 7, 1.1F, .14F, 3, 0xffffff, landingDelay);
				if (cue.kind().equals("resurrect")) {
					if (settings.particles) burst("particle/glitter_3", target.x, target.y, 14, 1.35F, -.04F, 4, 0xb4d77d, landingDelay);
					if (!officialEntrance) sound("item.totem.use", 0.28F, 1.3F, time + millis(duration));
				} else sound(cue.kind().equals("summon") ? "block.grass.place" : "block.wood.place", 0.22F, 1.1F, time + millis(duration));
				if (entrance.active()) {
					entrancesPlayed++;
					if (settings.impact && entrance.shake() > 0)
						impact("entrance", cue.uid(), entrance.shake(), target, time + millis(duration));
				}
				rarityEffect(next.card(cue.card()), target, settings, token, time + millis(duration));
				// No extra voice when an official voice clip already played; custom uses the configured sound.
				String voice = settings.voice.equals("none") || officialEntrance
					&& cardCue.voice() ? ""
					: settings.voice.equals("custom") ? settings.sound
					: MobCardVoice.resolve(next.card(cue.card()));
				if (!voice.isEmpty()) sound(voice, settings.volume, settings.pitch, time + millis(150), true);
			}
			case "special" -> {
				Point from = cue.enemy() ? new Point(layout.fieldX() + layout.fieldW() / 2.0, layout.y() + 11)
					: playedHand(old, cue.card());
				// Specials fly to the middle of their row; enemy rows map to 1 − row and player
				// rows to row + 2 in the layout's row order.
				target = new Point(layout.fieldX() + layout.fieldW() / 2.0,
					layout.rowY(cue.enemy() ? 1 - cue.row() : cue.row() + 2) + layout.rowHeight() / 2.0);
				MobCards.Card card = next.card(cue.card());
				MobEntrance entrance = MobEntrance.of(card, false);
				MobBattlePresentationSettings.Entrance settings =
					document.mobBattle.presentation.card(cue.card());
				int duration = settings.duration > 0 ? settings.duration : entrance.duration();
				flight("special", -1, cue.card(), false, cue.enemy(), -1, 0, from, target, time, duration,
					entrance);
				// Later effects without a source unit on this side start from this point once the
				// card is 20 ms from landing.
				origins[side] = target;
				originReady[side] = time + millis(duration - 20);
				sound("item.book.page_turn", 0.3F, 1.05F, time);
				rarityEffect(card, target, settings, false, time + millis(duration));
				cardSound(MobCardAudio.card("special", card, false, false), card.id(),
					time + millis(duration));
			}
			case "redraw" -> {
				flight("redraw", -1, cue.card(), false, false, cue.slot(), next.card(cue.card()).power(),
					hand(cue.count(), cue.slot()), hand(cue.count(), cue.slot()), time, 300);
				sound("item.book.page_turn", 0.3F, 1.2F, time);
			}
			case "discard" -> {
				Point from = cue.enemy() ? new Point(layout.fieldX() + layout.fieldW() / 2.0, layout.y() + 11)
					: hand(cue.count(), cue.slot());
				flight("discard", -1, cue.card(), false, cue.enemy(), -1, next.card(cue.card()).power(), from,
					grave(cue.enemy()), time, 260);
				sound("block.wool.hit", 0.22F, 0.8F, time);
			}
			case "death" -> {
				// Deaths wait for the unit's last hit or arrival.
				long at = Math.max(Math.max(time, lastImpact.getOrDefault(cue.uid(), time)),
					arrivals.getOrDefault(cue.uid(), time)) + millis(65);
				MobBattleView.Unit previous = unit(old, cue.uid());
				// Power is read from the old view because the dying unit is already gone from the
				// new one.
				int power = previous == null ? 0 : previous.power;
				flight(cue.vanishes() ? "vanish" : "death", cue.uid(), cue.card(),
					previous != null && previous.token, cue.enemy(), -1, power, target,
					cue.vanishes() ? new Point(target.x, target.y - 14) : grave(cue.enemy()),
					at, cue.vanishes() ? 200 : 280);
				// The smoke delay is the same wait in milliseconds, so it starts with the death
				// flight.
				burst("particle/big_smoke_3", target.x, target.y, 9, 1.1F, -.02F, 5, 0xc2bbb0, (int) ((at - time) / 1_000_000));
				sound("block.grass.break", 0.25F, 0.75F, at);
			}
			case "move" -> {
				Point from = point(cue);
				Point to = anchor(next, cue.uid());
				// A unit no longer on the board teleports in place.
				if (to == null) to = from;
				MobBattleView.Unit u = unit(next, cue.uid());
				flight("move", cue.uid(), cue.card(), u != null && u.token, cue.enemy(), -1,
					u == null ? next.card(cue.card()).power() : u.power, from, to, time, 300);
				burst("particle/spell_0", from.x, from.y, 8, 1.1F, -.01F, 4, 0xa58cd0, 0);
				burst("particle/spell_0", to.x, to.y, 8, 1.1F, -.01F, 4, 0xa58cd0, 280);
				sound("entity.enderman.teleport", 0.25F, 1.2F, time);
			}
			case "order" -> { impact("order", cue.uid(), 0, target, time); burst("particle/enchanted_hit", target.x, target.y, 6, .8F, -.03F, 4, 0xaed3e1, 0); sound("block.lever.click", 0.26F, 1.3F, time); }
			// Leader and stratagem cues make the portrait the side's effect source at once. A
			// leader uses its faction's sound when cardSound accepts the cue, and every other case
			// plays the enchanting table.
			case "leader", "stratagem" -> { Point p = portrait(cue.enemy()); origins[side] = p; originReady[side] = time; impact(cue.kind(), -1, 0, p, time); burst("particle/glitter_3", p.x, p.y, 12, 1.4F, -.03F, 4, 0xe3cc87, 0); if (!cue.kind().equals("leader") || !cardSound(MobCardAudio.leader(cue.enemy() ? next.opponentFaction : next.faction), -1, time)) sound("block.enchantment_table.use", 0.32F, 1.15F, time); }
			case "turn" -> { if (!cue.enemy()) sound("block.note_block.harp", 0.12F, 1.6F, time); }
			case "pass" -> sound("block.wooden_button.click_on", 0.24F, 0.75F, time);
			// Board motion and hit records are cleared first; particles, round markers and sounds
			// are kept. Units are read from the old view, because the
			// cleared board no longer lists them.
			case "round_clear" -> { flights.clear(); projectiles.clear(); impacts.removeIf(i -> !i.kind.startsWith("round_")); arrivals.clear(); lastImpact.clear(); Arrays.fill(origins, null); Arrays.fill(originReady, 0L); for (MobBattleView.Unit u : java.util.stream.Stream.concat(old.allies.stream(), old.enemies.stream()).toList()) { boolean enemy = old.enemies.contains(u); Point from = anchor(old, u.uid); if (from != null) { flight("puff", u.uid, u.card, u.token, enemy, -1, u.power, from, from, time, 160); burst("particle/generic_0", from.x, from.y, 5, .65F, -.01F, 6, 0xf1f2f0, 0); } } sound("entity.chicken.egg", 0.15F, 1.5F, time); }
			case "round_start" -> sound("block.chest.open", 0.22F, 1.25F, time);
			case "victory", "defeat", "match_tie" -> {}
			case "round_win", "round_tie" -> {
				// Once the match is decided, the round marker is skipped.
				if (phaseFinished(next)) break;
				// The marker sits 110 px below the portrait row of the winning side.
				Point p = new Point(layout.x() + 52, layout.rowY(cue.enemy() ? 0 : 2) + 110);
				String kind = cue.kind();
				impact(kind, -1, cue.amount(), p, time);
				burst("particle/glitter_3", p.x, p.y, 12, 1.7F, -.025F, 5, 0xe6c86a, 0);
				sound("block.note_block.chime", 0.32F, kind.contains("tie") ? 0.9F : 1.3F, time);
			}
			// All other kinds are ability effects.
			default -> effect(cue, old, next, target, time);
		}
	}

	// True once the match has reached its final round or result.
	private static boolean phaseFinished(MobBattleView v) {
		// Two round wins on either side or reaching round 3 counts as finished; every comparison
		// uses at least, so values past those bounds also count.
		return v.wins >= 2 || v.enemyWins >= 2 || v.round >= 3;
	}

	Map<String, Integer> rarityCounts() { return Map.copyOf(rarityEntrances); }

	// Rarity particles and tones land with the card; tokens and the lowest rarity get none.
	private void rarityEffect(MobCards.Card card, Point target,
			MobBattlePresentationSettings.Entrance settings, boolean token, long land) {
		if (token) return;
		MobCardRarity rarity = MobCardRarity.of(card.rarity());
		// Every non-token entrance is counted, including the lowest rarity, before that tier
		// returns.
		rarityEntrances.merge(rarity.key(), 1, Integer::sum);
		int tier = rarity.ordinal();
		if (tier == 0) return;
		// Milliseconds until landing, clamped so a past landing time starts the effect at once.
		int delay = (int) Math.max(0, (land - now()) / 1_000_000);
		if (settings.particles) {
			String sprite = switch (rarity) {
				case RARE -> "particle/spark_2";
				case EPIC -> "particle/enchanted_hit";
				case LEGENDARY -> "particle/glitter_3";
				default -> "particle/critical_hit";
			};
			// Higher tiers give more, faster and larger particles: tier 1 bursts 8 at speed 1.05
			// and size 2.85, tier 3 bursts 16 at 1.75 and 3.75.
			burst(sprite, target.x, target.y, 4 + tier * 4,
				0.7F + tier * 0.35F, -0.025F, 2.4F + tier * 0.45F, rarity.color(), delay);
			// Legendary cards add a second glitter burst 10 px lower and 120 ms later.
			if (rarity == MobCardRarity.LEGENDARY)
				burst("particle/glitter_3", target.x, target.y + 10, 8, 1.4F, -0.045F,
					3.5F, 0xfff0bd, delay + 120);
		}
		if (settings.impact) {
			String tone = switch (rarity) {
				case RARE -> "block.amethyst_block.chime";
				case EPIC -> "block.enchantment_table.use";
				case LEGENDARY -> "entity.player.levelup";
				default -> "block.wood.place";
			};
			// Volume rises 0.04 per tier from 0.14; only rare uses the higher pitch.
			sound(tone, 0.14F + tier * 0.04F, rarity == MobCardRarity.RARE ? 1.5F : 1.15F, land);
			if (rarity == MobCardRarity.LEGENDARY)
				sound("entity.firework_rocket.twinkle", .15F, 1.3F, land + millis(160));
		}
	}

	private void effect(MobBattleCue cue, MobBattleView old, MobBattleView next, Point target, long time) {
		// Row-wide effects are handled here and return early; all other kinds go through
		// screenEffect.
		if (cue.kind().startsWith("row_")) {
			MobCards.Card card = next.card(cue.sourceCard());
			String style = MobEffectStyle.resolve(card, document.mobBattle.presentation.effect(card.id()).style,
				cue.kind());
			// TNT primes when the card lands and explodes 850 ms later.
			if (card.item().equals("minecraft:tnt")) {
				// The fuse starts when the card lands, using the same duration rule as its
				// entrance.
				long start = time + millis(document.mobBattle.presentation.card(card.id()).duration > 0
					? document.mobBattle.presentation.card(card.id()).duration
					: MobEntrance.of(card, false).duration());
				sound("entity.tnt.primed", 0.35F, 1, start);
				// The card's own blast cue replaces the generic explosion when cardSound accepts
				// it.
				if (!cardSound(MobCardAudio.BLAST, card.id(), start + millis(850)))
					sound("entity.generic.explode", .45F, 1, start + millis(850));
			}
			// Without an active 3D scene, 18 bursts sweep across the row left to right, 30 ms
			// apart.
			if (scene == null || !scene.active()) {
				for (int n = 0; n < 18; n++) burst(style.equals("fire") ? "particle/flame" : "particle/spark_2",
					layout.fieldX() + n * layout.fieldW() / 18.0, target.y, 3, .3F, -.02F, 9,
					MobEffectStyle.color(style), n * 30);
			}
			sound(style.equals("fire") ? "item.firecharge.use" : style.equals("frost") ? "block.glass.break" : "entity.player.attack.sweep", .38F, .9F, time + millis(220));
			return;
		}
		// The flag is reset in finally so an exception in screenEffect cannot leave bursts
		// suppressed.
		worldAbility = scene != null && scene.active();
		try {
			screenEffect(cue, old, next, target, time);
		} finally { worldAbility = false; }
	}

	private void screenEffect(MobBattleCue cue, MobBattleView old, MobBattleView next, Point target, long time) {
		String kind = cue.kind();
		// The source falls back from its board position in the new view, to the old view, to the
		// side's stored origin, and finally to that side's portrait.
		Point source = anchor(next, cue.source());
		if (source == null) source = anchor(old, cue.source());
		if (source == null) source = origins[cue.sourceEnemy() ? 1 : 0];
		if (source == null) source = portrait(cue.sourceEnemy());
		// Effects start once the source card has arrived.
		long start = Math.max(time, cue.source() >= 0
			? arrivals.getOrDefault(cue.source(), time) : originReady[cue.sourceEnemy() ? 1 : 0]);
		boolean blast = cue.sourceCard() >= 0 && next.card(cue.sourceCard()).effect().equals("blast");
		// Only targets farther than 32 px from their source get a projectile.
		boolean travels = !blast && Set.of("damage", "armor_hit", "shield_hit", "poison", "bleeding",
			"vitality", "lock", "purify", "armor", "shield", "heal", "reset", "consume", "banish")
			.contains(kind) && cue.source() != cue.uid()
			&& Math.hypot(source.x - target.x, source.y - target.y) > 32;
		int flight = travels ? 170 : 0;
		long at = start + millis(flight);
		// In the 3D scene the hit time comes from the scene's effect timeline.
		if (worldAbility) at = time + millis((int) Math.max(0,
			scene.effects().hitTime(cue.sequence()) - Util.getMillis()));
		int delay = (int) Math.max(0, (at - time) / 1_000_000);
		// Recorded so a death cue for this unit waits for this hit.
		lastImpact.put(cue.uid(), at);
		impact(blast && kind.equals("damage") ? "blast_hit" : kind, cue.uid(), cue.amount(), target, at);
		// Sound comes from the source card when known, then from the cue's card, else none.
		MobCards.Card audioCard = cue.sourceCard() >= 0 ? next.card(cue.sourceCard())
			: cue.card() >= 0 ? next.card(cue.card()) : null;
		boolean official = cardSound(MobCardAudio.effect(kind, audioCard),
			audioCard == null ? -1 : audioCard.id(), at);
		MobBattleView.Unit prior = unit(old, cue.uid()), current = unit(next, cue.uid());
		// A faction 5 unit whose berserk flag turned on in this update also plays its own cue.
		if (kind.equals("boost") && current != null && current.berserkUsed && (prior == null || !prior.berserkUsed) && next.card(current.card).faction() == 5)
			cardSound(MobCardAudio.MISTWAKE, current.card, at);
		// Projectiles are screen visuals, so they are skipped when the 3D scene plays the effect.
		if (travels && !worldAbility) {
			String item = Set.of("damage", "armor_hit", "shield_hit").contains(kind)
				? "minecraft:arrow" : effectItem(kind);
			// A spell card throws its own item. A unit's damage shot depends on its entity id:
			// snowball for snow golems, fire charge for the listed fiery mobs, arrow otherwise.
			if (cue.sourceCard() >= 0) {
				MobCards.Card c = next.card(cue.sourceCard());
				if (!c.unit()) item = c.item();
				else if (Set.of("damage", "armor_hit", "shield_hit").contains(kind))
					item = c.entity().contains("snow_golem") ? "minecraft:snowball"
						: c.entity().matches(".*(blaze|ghast|ignis|wither|harbinger).*")
						? "minecraft:fire_charge" : "minecraft:arrow";
			}
			// The projectile leaves at start and lands at the hit time, since both use the same
			// 170 ms flight.
			projectiles.add(new Projectile(item, source, target, start, flight, color(kind)));
			sound(item.endsWith("snowball") ? "entity.snowball.throw" : "entity.evoker.cast_spell", .18F, 1.35F, start);
		}
		// Each kind's particles start after delay and its sound plays at the hit time; where
		// official is checked, the card's cue replaces the generic sound.
		switch (kind) {
			case "damage", "bleed_tick" -> { if (blast) { burst("particle/flame", target.x, target.y, 5, 1.3F, -.03F, 4, 0xffffff, delay); burst("particle/big_smoke_3", target.x, target.y, 4, .8F, -.04F, 6, 0xb3aaa0, delay); if (!cardSound(MobCardAudio.BLAST, cue.sourceCard(), at)) sound("entity.generic.explode", .24F, 1.3F, at); } burst("particle/critical_hit", target.x, target.y, 9, 1.6F, .1F, 4, 0xf3d5ad, delay); burst("particle/damage", target.x, target.y + 6, 4, .8F, .06F, 3, 0xc78c79, delay); sound("entity.player.attack.strong", 0.28F, 1.15F, at); }
			case "shield_hit" -> { burst("particle/spark_2", target.x, target.y, 10, 1.5F, .08F, 4, 0xdde8ec, delay); if (!official) sound("item.shield.block", .3F, 1.2F, at); }
			case "armor_hit" -> { burst("block/iron_block", target.x, target.y, 7, 1.1F, .16F, 3, 0xffffff, delay); if (!official) sound("block.anvil.hit", .18F, 1.5F, at); }
			case "boost", "engine" -> { burst("particle/glitter_3", target.x, target.y + 12, kind.equals("engine") ? 4 : 9, 1, -.045F, 4, 0xa1d789, delay); sound("entity.experience_orb.pickup", .18F, 1.45F, at); }
			case "vitality", "vitality_tick" -> { burst("particle/heart", target.x, target.y, 3, .6F, -.025F, 5, 0xffffff, delay); if (!official) sound("entity.allay.ambient_without_item", .16F, 1.5F, at); }
			case "poison" -> { burst("particle/effect_0", target.x, target.y, 12, 1.8F, -.03F, 7, 0x91b94c, delay); sound("entity.witch.throw", .22F, .85F, at); }
			case "bleeding" -> { burst("particle/effect_0", target.x, target.y, 9, 1, .08F, 3, 0xb95b4c, delay); sound("entity.player.attack.sweep", .2F, .9F, at); }
			case "lock" -> { burst("particle/enchanted_hit", target.x, target.y, 7, .7F, -.02F, 4, 0xadb7c4, delay); sound("block.chain.place", .25F, .8F, at); }
			case "purify" -> { burst("particle/spell_0", target.x, target.y, 10, 1.3F, -.04F, 5, 0xf0ebce, delay); sound("item.bottle.empty", .25F, 1.3F, at); }
			case "armor" -> { burst("block/iron_block", target.x, target.y, 6, .9F, .12F, 3, 0xffffff, delay); if (!official) sound("item.armor.equip_iron", .28F, 1.2F, at); }
			case "shield" -> { burst("particle/enchanted_hit", target.x, target.y, 8, 1.1F, -.02F, 4, 0xd9dfb4, delay); if (!official) sound("item.armor.equip_iron", .2F, 1.5F, at); }
			case "heal" -> { burst("particle/heart", target.x, target.y, 5, .8F, -.035F, 5, 0xffffff, delay); if (!official) sound("entity.player.burp", .2F, 1.3F, at); }
			case "reset" -> { burst("particle/enchanted_hit", target.x, target.y, 14, 1.5F, -.03F, 4, 0xbda1dd, delay); sound("block.amethyst_block.break", .3F, 1.2F, at); }
			case "consume" -> { burst("particle/big_smoke_3", target.x, target.y, 10, 1.2F, -.03F, 5, 0xa59479, delay); if (!official) sound("entity.generic.eat", .3F, .7F, at); }
			case "banish" -> { burst("particle/spell_0", target.x, target.y, 20, 2, -.05F, 5, 0xba8be0, delay); if (!official) sound("entity.enderman.teleport", .3F, .7F, at); }
			default -> {}
		}
	}

	private void burst(String sprite, double x, double y, int count, float speed, float gravity, float size, int rgb, int delay) {
		if (worldAbility) return;
		// The millisecond delay becomes 50 ms steps rounded to the nearest, so 280 ms becomes 6.
		// Peak count is tracked for the diagnostic getter.
		particles.burst(sprite, x, y, count, speed, gravity, size, rgb, Math.max(0, (delay + 25) / 50));
		peakParticles = Math.max(peakParticles, particles.count());
	}

	private void impact(String kind, int uid, int amount, Point at, long birth) { impacts.add(new Impact(kind, uid, amount, at, birth)); }
	/**
	 * Plain flights use an inactive entrance with the same duration, no growth and no shake.
	 */
	private void flight(String kind, int uid, int card, boolean token, boolean enemy, int hand, int power, Point from, Point to, long birth, int duration) { flight(kind, uid, card, token, enemy, hand, power, from, to, birth, duration, new MobEntrance(0, duration, 1, 0)); }
	private void flight(String kind, int uid, int card, boolean token, boolean enemy, int hand, int power, Point from, Point to, long birth, int duration, MobEntrance entrance) { flights.add(new Flight(kind, uid, card, token, enemy, hand, power, from, to, birth, duration, entrance)); }
	private Point point(MobBattleCue cue) {
		// A negative row means the cue targets a side as a whole, shown at its portrait.
		if (cue.row() < 0) return portrait(cue.enemy());
		// Cues with a uid use the 9-slot layout width; others use the cue's count, at least 1.
		return new Point(layout.unitX(cue.uid() >= 0 ? 9 : Math.max(1, cue.count()), Math.max(0, cue.slot())) + layout.cardWidth() / 2.0,
			layout.rowY(cue.enemy() ? 1 - cue.row() : cue.row() + 2) + 1 + layout.cardHeight() / 2.0);
	}
	private Point anchor(MobBattleView v, int uid) {
		// The 3D scene's projected position wins when it has one for this unit.
		if (scene != null && scene.active()) {
			MobBattleScene.Point p = scene.anchor(v, uid);
			if (p != null) return new Point(p.x(), p.y());
		}
		MobBattleView.Unit u = unit(v, uid);
		if (u == null) return null;
		boolean enemy = v.enemies.contains(u);
		List<MobBattleView.Unit> sameRow = (enemy ? v.enemies : v.allies).stream().filter(t -> t.row == u.row).toList();
		// The slot comes from MobBattlePlacement for the unit's side, and the point is the card
		// centre, 1 px below the row top.
		return new Point(layout.unitX(9, MobBattlePlacement.slot(enemy ? v.enemies : v.allies, u)) + layout.cardWidth() / 2.0,
			layout.rowY(enemy ? 1 - u.row : u.row + 2) + 1 + layout.cardHeight() / 2.0);
	}
	private static MobBattleView.Unit unit(MobBattleView v, int uid) {
		// Negative uids mark cues without a unit and never match.
		if (uid < 0) return null;
		return java.util.stream.Stream.concat(v.allies.stream(), v.enemies.stream()).filter(u -> u.uid == uid).findFirst().orElse(null);
	}
	private Point hand(int count, int index) { return new Point(layout.handCardX(count, index) + 24, layout.handY() + 35); }
	/**
	 * A card not found in the old hand starts from the middle of the hand row.
	 */
	private Point playedHand(MobBattleView old, int card) { int at = old.hand.indexOf(card); return at < 0 ? new Point(layout.fieldX() + layout.fieldW() / 2.0, layout.handY() + 35) : hand(old.hand.size(), at); }
	private Point pile(boolean enemy) { return new Point(layout.x() + layout.w() - 40, layout.rowY(enemy ? 0 : 3) + 31); }
	private Point grave(boolean enemy) { return new Point(layout.x() + layout.w() - 42, MobBattleRenderer.graveY(layout, enemy) + 15); }
	private Point portrait(boolean enemy) { return new Point(layout.x() + 52, layout.rowY(enemy ? 0 : 2) + 45); }
	private static String effectItem(String kind) { return "minecraft:" + switch (kind) { case "heal" -> "bread"; case "reset" -> "amethyst_shard"; case "consume" -> "rotten_flesh"; case "banish" -> "ender_eye"; case "poison" -> "spider_eye"; case "bleeding", "bleed_tick" -> "redstone"; case "vitality", "vitality_tick" -> "honey_bottle"; case "boost", "engine" -> "golden_apple"; case "lock" -> "iron_bars"; case "purify" -> "milk_bucket"; case "armor", "armor_hit" -> "iron_ingot"; case "shield", "shield_hit" -> "shield"; default -> "arrow"; }; }
	private static int color(String kind) { return switch (kind) { case "boost", "engine", "vitality", "vitality_tick" -> 0xa1d789; case "poison" -> 0x91b94c; case "damage", "blast_hit", "bleeding", "bleed_tick" -> 0xd48c73; case "armor", "armor_hit", "shield_hit", "lock" -> 0xcfd8de; default -> 0xe2d3a3; }; }
	/**
	 * Reports a unit as hidden while any flight for it is unfinished, including a death flight
	 * still waiting to start, so the board does not also draw it.
	 */
	boolean hidden(int uid) { long time = now(); return flights.stream().anyMatch(f -> f.uid == uid && uid >= 0 && time < f.birth + millis(f.duration)); }
	boolean hiddenHand(int index) { long time = now(); return flights.stream().anyMatch(f -> !f.enemy && f.hand == index && index >= 0 && time < f.birth + millis(f.duration)); }
	boolean hiddenEnemyHand(int index) { long time = now(); return flights.stream().anyMatch(f -> f.enemy && f.hand == index && index >= 0 && time < f.birth + millis(f.duration)); }
	/**
	 * Only the first hit of a listed kind within its 180 ms counts. Example: age 10 ms gives
	 * sin(1.1)·2·0.944 ≈ 1.68, truncated to 1 px, fading to 0 by 180 ms.
	 */
	int shake(int uid) { long time = now(); for (Impact hit : impacts) if (hit.uid == uid && Set.of("damage", "blast_hit", "bleed_tick", "armor_hit", "shield_hit").contains(hit.kind)) { double age = (time - hit.birth) / 1_000_000.0; if (age >= 0 && age < 180) return (int) (Math.sin(age * 0.11) * 2 * (1 - age / 180)); } return 0; }
	/**
	 * Every recent hit on the unit adds an outline in its kind colour, with alpha falling from 190
	 * to 0 over 260 ms.
	 */
	void unitOverlay(GuiGraphicsExtractor g, int uid, int x, int y, int w, int h) { long time = now(); for (Impact hit : impacts) if (hit.uid == uid) { double age = (time - hit.birth) / 1_000_000.0; if (age >= 0 && age < 260) g.outline(x - 1, y - 1, w + 2, h + 2, ((int) (190 * (1 - age / 260)) << 24) | color(hit.kind)); } }
	int shakeX() { return fieldShake(false); }
	int shakeY() { return fieldShake(true); }
	private int fieldShake(boolean vertical) {
		long time = now();
		double offset = 0;
		// Entrance shakes overlap and add together; vertical motion uses a cosine at .15 per ms
		// scaled by .65, horizontal a sine at .11 per ms, each decaying over 280 ms.
		for (Impact hit : impacts)
			if (hit.kind.equals("entrance")) {
				double age = (time - hit.birth) / 1_000_000.0;
				if (age >= 0 && age < 280)
					offset += (vertical ? Math.cos(age * .15) * .65 : Math.sin(age * .11)) *
						hit.amount * (1 - age / 280);
			}
		// The combined offset is limited to 5 px either way.
		return (int) Math.max(-5, Math.min(5, offset));
	}

	void tick() {
		long time = now();
		SoundManager manager = Minecraft.getInstance().getSoundManager();
		// Instances the manager no longer reports active are dropped, so the cap below counts only
		// live sounds.
		playing.removeIf(s -> !manager.isActive(s));
		for (var it = queued.iterator(); it.hasNext();) {
			Sound sound = it.next();
			if (sound.at <= time) {
				Identifier key = Identifier.tryParse(sound.id);
				// Ids that do not parse, or that neither the registry nor the sound manager knows,
				// are dropped without playing. Registered events are reused, and others are
				// created as variable-range events.
				if (key != null && (BuiltInRegistries.SOUND_EVENT.containsKey(key) || manager.getSoundEvent(key) != null)) {
					SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(key)
						? BuiltInRegistries.SOUND_EVENT.getValue(key) : SoundEvent.createVariableRangeEvent(key);
					SimpleSoundInstance instance = SimpleSoundInstance.forUI(event, sound.pitch, sound.volume);
					// At most 20 tracked sounds play at once; the oldest is stopped to make room.
					if (playing.size() >= 20) manager.stop(playing.remove(0));
					manager.play(instance);
					playing.add(instance);
					soundsPlayed++;
					if (sound.voice) entranceVoices.add(sound.id);
				}
				// Due entries leave the queue whether or not they played.
				it.remove();
			}
		}
	}
	private void sound(String id, float volume, float pitch, long at) { sound(id, volume, pitch, at, false); }
	private boolean cardSound(MobCardAudio.Cue cue, int card, long at) {
		// Returns true whenever the cue resolves to a known sound, even if the gate rejects it, so
		// callers still skip their fallback sound. Cards use their own settings and negative ids
		// use the shared entrance settings.
		if (cue == null) return false;
		MobBattlePresentationSettings.Entrance settings = card < 0 ? document.mobBattle.presentation.entrance
			: document.mobBattle.presentation.card(card);
		// Voice cues need the auto voice setting and a positive volume.
		if (cue.voice() && (!settings.voice.equals("auto") || settings.volume <= 0)) return false;
		Identifier id = Identifier.tryParse(cue.id());
		if (id == null || Minecraft.getInstance().getSoundManager().getSoundEvent(id) == null) return false;
		if (cardAudioGate.accept(cue, at / 1_000_000))
			sound(cue.id(), Math.min(1, cue.volume() * (cue.voice() ? settings.volume / .5F : 1)), 1, at);
		return true;
	}
	private void sound(String id, float volume, float pitch, long at, boolean voice) {
		// The same sound id scheduled within 70 ms of an existing entry is dropped, which stops
		// stacked cues from doubling it.
		if (queued.stream().noneMatch(s -> s.id.equals(id) && Math.abs(s.at - at) < millis(70))) queued.add(new Sound(id, volume, pitch, at, voice));
	}

	void draw(GuiGraphicsExtractor g) {
		if (layout == null) return;
		long time = now();
		// Pruning happens here so anything whose time has passed disappears even without updates;
		// arrival and hit times are kept for a second for later cues.
		flights.removeIf(f -> time - f.birth > millis(f.duration));
		impacts.removeIf(i -> time - i.birth > millis(650));
		projectiles.removeIf(p -> time - p.birth > millis(p.duration));
		arrivals.values().removeIf(t -> time - t > millis(1000));
		lastImpact.values().removeIf(t -> time - t > millis(1000));
		// Clipping stops 28 px above the bottom of the layout, and everything is shifted by the
		// field shake at depth 900.
		g.nextStratum(); GameRenderer.scissor(g, layout.x(), layout.y(), layout.x() + layout.w(), layout.y() + layout.h() - 28);
		g.pose().pushMatrix(); PortGui.translate(g, shakeX(), shakeY(), 900);
		try {
			for (Flight f : flights) {
				// Flights not yet started are skipped, except deaths, which sit at their start
				// point until their delayed time.
				if (time < f.birth && !f.kind.equals("death")) continue;
				double progress = Math.max(0, Math.min(1, (time - f.birth) / (double) millis(f.duration)));
				// Ease-out cubic: progress 0.5 gives t = 1 − 0.125 = 0.875.
				double t = 1 - Math.pow(1 - progress, 3);
				double x = f.from.x + (f.to.x - f.from.x) * t;
				double y = f.from.y + (f.to.y - f.from.y) * t;
				boolean back = f.kind.equals("draw_back");
				// Card backs are 13×16 and hand-sized cards 48×70; board flights use the layout
				// card size.
				float w = back ? 13 : f.kind.equals("draw") || f.kind.equals("redraw") || f.kind.equals("discard") || f.kind.equals("special") ? 48 : layout.cardWidth();
				float h = back ? 16 : w == 48 ? 70 : layout.cardHeight();
				// Active entrances rise to an apex and then settle instead of moving in a straight
				// line, scaling by the entrance curve as they go.
				if (f.entrance.active()) {
					double peakW = w * f.entrance.peakScale(), peakH = h * f.entrance.peakScale();
					// The apex x is the landing x, clamped so the grown card stays 4 px inside the
					// field.
					double fx = Math.max(layout.fieldX() + peakW / 2 + 4,
						Math.min(layout.fieldX() + layout.fieldW() - peakW / 2 - 4, f.to.x));
					// The apex sits above the landing slot, clamped to the field and clear of the hand.
					double fy = Math.max(layout.y() + peakH / 2 + 4,
						Math.min(layout.handY() - peakH / 2 - 12, f.to.y - layout.cardHeight() * .25));
					// Up to progress .53 the card approaches the apex, using ease of progress/.28;
					// after that, .53 to 1 maps onto 0 to 1 for the settle, so progress .765 gives
					// ease(.5).
					if (progress < .53) {
						double approach = MobEntrance.ease(progress / .28);
						x = f.from.x + (fx - f.from.x) * approach;
						y = f.from.y + (fy - f.from.y) * approach;
					} else {
						double settle = MobEntrance.ease((progress - .53) / .47);
						x = fx + (f.to.x - fx) * settle;
						y = fy + (f.to.y - fy) * settle;
					}
					double zoom = f.entrance.scale(progress);
					w = (float) (w * zoom); h = (float) (h * zoom);
				}
				// Leaving kinds shrink to a quarter of their size, and puffs shrink to nothing.
				if (f.kind.equals("death") || f.kind.equals("discard") || f.kind.equals("special") || f.kind.equals("vanish") || f.kind.equals("cleanup") || f.kind.equals("puff")) { float shrink = (float) (1 - progress * (f.kind.equals("puff") ? 1 : .75)); w *= shrink; h *= shrink; }
				if (f.kind.equals("redraw")) {
					// Width follows |cos(progress·π)|, at least 4%, so the card turns edge-on at
					// the halfway point and shows its back before then.
					float flip = (float) Math.max(0.04, Math.abs(Math.cos(progress * Math.PI)));
					w *= flip;
					back = progress < 0.5;
				}
				if (back) { GameAssetArt.surface(g, document, "card_back", (int) (x - w / 2), (int) (y - h / 2), (int) Math.max(1, w), (int) Math.max(1, h)); continue; }
				// Unit flights are left to the 3D scene when it is active; hand cards and card
				// backs are still drawn here.
				if (scene != null && scene.active() && f.uid >= 0) continue;
				// Cards are drawn at 48×70 and scaled to the current size.
				g.pose().pushMatrix(); PortGui.translate(g, x - w / 2, y - h / 2, 2); PortGui.scale(g, w / 48, h / 70);
				if (f.uid >= 0) MobBattleRenderer.boardUnit(g, document, f.card, f.power, f.token, 0, 0, 48, 70, f.enemy, f.uid);
				else MobBattleRenderer.card(g, document, f.card, f.power, f.token, 0, 0, 48, 70);
				g.nextStratum(); g.pose().popMatrix();
			}
			for (Projectile p : projectiles) {
				// Projectiles are drawn only within their flight time.
				double t = (double) (time - p.birth) / millis(p.duration); if (t < 0 || t > 1) continue;
				// The path arcs up to 22 px at its midpoint.
				double x = p.from.x + (p.to.x - p.from.x) * t, y = p.from.y + (p.to.y - p.from.y) * t - Math.sin(t * Math.PI) * 22;
				// Four trail sparks follow at steps of .055 in progress, each smaller and fainter.
				for (int i = 1; i <= 4; i++) { double trail = Math.max(0, t - i * .055); GuiParticles.sprite(g, "particle/spark_2",
					p.from.x + (p.to.x - p.from.x) * trail, p.from.y + (p.to.y - p.from.y) * trail - Math.sin(trail * Math.PI) * 22,
					2.8F - i * .35F, (150 - i * 27) << 24 | p.color, 0); }
				g.pose().pushMatrix(); PortGui.translate(g, x, y, 8);
				// Arrows are turned along the line from source to target, plus a quarter π.
				if (p.item.endsWith("arrow")) PortGui.mulPose(g, new org.joml.Quaternionf().rotationZ((float) (Math.atan2(p.to.y - p.from.y, p.to.x - p.from.x) + Math.PI / 4)));
				GameRenderer.item(g, p.item, -7, -7, 14); g.nextStratum(); g.pose().popMatrix();
			}
			particles.draw(g);
			for (Impact hit : impacts) {
				double age = (time - hit.birth) / 1_000_000.0; if (age < 0) continue;
				Point p = hit.point;
				// With the 3D scene active, unit hits follow the scene's effect point and skip the
				// screen-only sprites below, apart from the entrance ring and numbers.
				boolean world = scene != null && scene.active() && hit.uid >= 0;
				if (world) { MobBattleScene.Point at = scene.effectPoint(hit.uid); if (at != null) p = new Point(at.x(), at.y()); }
				// The entrance ring steps through 16 frames at 20 ms each, and is larger for
				// shakes of 4 or more.
				if (hit.kind.equals("entrance") && age < 320)
					GuiParticles.sprite(g, "particle/sonic_boom_" + Math.min(15, (int) (age / 20)),
						p.x, p.y, layout.cardWidth() * (hit.amount >= 4 ? 2.4F : 1.8F),
						((int) (175 * (1 - age / 320)) << 24) | 0xece4d0, 0);
				if (!world && hit.kind.equals("blast_hit") && age < 320) GuiParticles.sprite(g, "particle/explosion_" + Math.min(15, (int) (age / 20)), p.x, p.y, 32, 0xdfffffff, 0);
				if (!world && (hit.kind.equals("damage") || hit.kind.equals("bleed_tick")) && age < 200) GuiParticles.sprite(g, "particle/sweep_" + Math.min(7, (int) (age / 25)), p.x, p.y, 25, 0xddead6bb, 0);
				if (!world && Set.of("poison", "lock", "shield", "shield_hit", "armor", "purify", "leader", "stratagem", "round_win", "round_tie", "victory", "match_tie").contains(hit.kind) && age < 420) {
					String item = hit.kind.contains("round") || hit.kind.equals("victory") || hit.kind.equals("match_tie") ? "minecraft:diamond" : hit.kind.equals("leader") || hit.kind.equals("stratagem") ? "minecraft:totem_of_undying" : effectItem(hit.kind);
					GameRenderer.item(g, item, (int) p.x - 7, (int) (p.y - 18 - age * .025), 14);
				}
				// Positive amounts float upward as numbers, red-toned kinds with a minus sign,
				// fading over their last 170 ms before 580 ms.
				if (hit.amount > 0 && Set.of("damage", "blast_hit", "bleed_tick", "boost", "engine", "vitality_tick", "armor", "armor_hit").contains(hit.kind) && age < 580) {
					boolean negative = Set.of("damage", "blast_hit", "bleed_tick", "armor_hit").contains(hit.kind); int alpha = (int) (255 * Math.min(1, (580 - age) / 170));
					GameText.centered(g, Minecraft.getInstance().font, (negative ? "-" : "+") + hit.amount, (int) p.x, (int) (p.y - 18 - age * .035), (alpha << 24) | color(hit.kind));
				}
			}
			g.nextStratum();
		} finally { g.pose().popMatrix(); GameRenderer.endScissor(g); }
	}

	/**
	 * Caps each list by dropping its oldest entries first, so a long burst of cues cannot grow
	 * memory without bound.
	 */
	private void trim() { while (flights.size() > 40) flights.remove(0); while (projectiles.size() > 32) projectiles.remove(0); while (impacts.size() > 64) impacts.remove(0); while (queued.size() > 48) queued.remove(0); }
	/**
	 * Resets visuals and timing state, but leaves queued and playing sounds alone.
	 */
	private void clearVisuals() { particles.clear(); flights.clear(); impacts.clear(); projectiles.clear(); arrivals.clear(); lastImpact.clear(); cardAudioGate.clear(); Arrays.fill(origins, null); Arrays.fill(originReady, 0L); }
	/**
	 * Also stops live sounds and drops queued ones, for layout changes and shutdown.
	 */
	void close() { clearVisuals(); queued.clear(); playing.forEach(s -> Minecraft.getInstance().getSoundManager().stop(s)); playing.clear(); }
	int cueCount() { return cuesPlayed; }
	int soundCount() { return soundsPlayed; }
	int activeParticles() { return particles.count(); }
	int peakParticles() { return peakParticles; }
	int entranceCount() { return entrancesPlayed; }
	/**
	 * Ids of voice sounds that actually played, in first-play order.
	 */
	java.util.List<String> entranceVoices() { return java.util.List.copyOf(entranceVoices); }

	private record Point(double x, double y) {}
	/**
	 * One animated card between two points; hand is the hand slot for draw-type flights and −1
	 * otherwise, and birth is in nanoseconds.
	 */
	private record Flight(String kind, int uid, int card, boolean token, boolean enemy, int hand, int power, Point from, Point to, long birth, int duration, MobEntrance entrance) {}
	/**
	 * One hit or marker at a point, shown by age; amount is a shown number or a shake strength.
	 */
	private record Impact(String kind, int uid, int amount, Point point, long birth) {}
	private record Projectile(String item, Point from, Point to, long birth, int duration, int color) {}
	/**
	 * A scheduled sound; voice entries are recorded in entranceVoices when they play.
	 */
	private record Sound(String id, float volume, float pitch, long at, boolean voice) {}
}
