/*
 * Runs a pack opening as a five-stage state machine: sealed pack, burst animation, card reveal, an
 * optional pick-one choice, and result. Server packets reach it through the constructor, next and
 * receive, and supply the offer and the count of packs remaining. setStage resets all per-stage
 * state and rebuilds the visible cards, flip timers and widgets. tick drives the timed
 * transitions, while clicks drive flips, unlocking the choice and selection. The primary button
 * sends packs_choose or packs_next and sets waiting until receive or notice clears it. The layout
 * is measured lazily and cached until a stage change or rebuild clears it.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.cards.CardPackFlips;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.lorvifen.minigames.cards.CardPackReveal;
import net.lorvifen.minigames.cards.CardPackSlots;
import net.lorvifen.minigames.item.CardPackNames;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import org.lwjgl.sdl.SDLScancode;

/** Full-screen player-controlled pack flow with timeline-driven staging. */
final class CardPackOpeningScreen extends ScaledGameScreen {
	/**
	 * Stage ids are compared only by equality. The flow is SEALED, then BURST, then REVEAL, then
	 * CHOICE when the offer has options, and RESULT last.
	 */
	private static final int SEALED = 0;
	private static final int REVEAL = 1;
	private static final int CHOICE = 2;
	private static final int RESULT = 3;
	private static final int BURST = 4;

	private final Screen parent;
	/**
	 * Shared art document whose mobBattle.cards is overwritten with one card's definitions right
	 * before each card is rendered.
	 */
	private final GameDocument art = GameDocument.preset("mob_battle");
	private final GuiParticles particles = new GuiParticles();
	private final CardPackChoiceFx choiceFx = new CardPackChoiceFx();
	private final CardPackRevealFx fx = new CardPackRevealFx();
	private final CardPackBurstFx openingFx = new CardPackBurstFx();
	private final MobScrollArea scroll = new MobScrollArea();
	/**
	 * Indices of visible cards whose reveal burst has already played; Set.add returning true makes
	 * each one fire once per stage.
	 */
	private final Set<Integer> sounded = new HashSet<>();
	private final CardPackAudio audio = new CardPackAudio();
	private CardPackOffer offer;
	private CardPackFlips flips;
	private Button primary;
	private Button revealAll;
	/**
	 * Cards drawn in the current stage: spotlighted automatic cards, the choice options, or the
	 * summed rewards.
	 */
	private List<CardPackOffer.Card> visible = List.of();
	/**
	 * Packs left after this one; above zero, the result button asks the server for the next pack
	 * instead of closing.
	 */
	private int remaining;
	private int stage;
	private int selected = -1;
	private long stageBirth = now();
	/**
	 * Time at which every reveal was first seen finished, or 0 while not yet settled.
	 */
	private long settled;
	/**
	 * True between sending a request and the server's answer; it blocks clicks and disables both
	 * buttons.
	 */
	private boolean waiting;
	private boolean impacted;
	private String status = "";
	/**
	 * Null means the slot layout must be measured again on next use.
	 */
	private CardPackLayout layout;

	CardPackOpeningScreen(JsonObject packet, Screen parent) {
		super(Component.empty());
		this.parent = parent;
		read(packet);
		// A completed offer with options opens on RESULT; otherwise a resumed packet opens on
		// REVEAL and a fresh one on SEALED.
		boolean resume = packet.has("resumed") && packet.get("resumed").getAsBoolean();
		setStage(offer.completed && !offer.options.isEmpty() ? RESULT : resume ? REVEAL : SEALED);
		if (resume) {
			// Starting every flip 2000 ms in the past makes the resumed cards appear already
			// turned.
			flips.revealAll(now() - 2000L);
			// Marking all cards as sounded stops tick from replaying their reveal bursts.
			for (int i = 0; i < visible.size(); i++) sounded.add(i);
		}
	}

	/**
	 * Builds the screen for the following pack with the same parent. A packet without a resumed
	 * flag skips the sealed pack and starts straight at the burst.
	 */
	CardPackOpeningScreen next(JsonObject packet) {
		CardPackOpeningScreen screen = new CardPackOpeningScreen(packet, parent);
		if (!packet.has("resumed")) screen.setStage(BURST);
		return screen;
	}

	String token() {
		return offer.token;
	}

	private static long now() {
		return Util.getMillis();
	}

	private void read(JsonObject packet) {
		offer = CardPack.JSON.fromJson(packet.get("offer"), CardPackOffer.class);
		offer.validate();
		remaining = packet.get("remaining").getAsInt();
	}

	void receive(JsonObject packet) {
		// Packets for another offer token are ignored, so a late answer for an earlier pack cannot
		// overwrite this one.
		if (!packet.getAsJsonObject("offer").get("token").getAsString().equals(offer.token)) return;
		read(packet);
		waiting = false;
		if (offer.completed && stage != RESULT) change(RESULT);
	}

	/**
	 * Shows a server message under the buttons and clears waiting so the player can act again.
	 */
	void notice(String key) {
		waiting = false;
		status = text(key).getString();
		refresh();
	}

	private MobCardItem item(String id) {
		return (MobCardItem) BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
	}

	private boolean choice() {
		return !offer.options.isEmpty();
	}

	/**
	 * Resets every piece of per-stage state, so each stage starts with no selection, particles,
	 * scroll offset or cached layout.
	 */
	private void setStage(int next) {
		stage = next;
		stageBirth = now();
		audio.resetRarity();
		if (stage == BURST) audio.play("handle", 0.85F, 1F);
		if (stage == RESULT) audio.play("claim", 0.65F, 1F);
		settled = 0L;
		selected = -1;
		impacted = false;
		layout = null;
		sounded.clear();
		particles.clear();
		choiceFx.clear();
		scroll.reset();
		// Choice options are shown one copy each, and the result shows each rewarded item once
		// with its total count.
		if (stage == CHOICE) {
			visible = offer.options.stream().map(id -> new CardPackOffer.Card(id, 1)).toList();
		} else if (stage == RESULT) {
			ArrayList<CardPackOffer.Card> cards = new ArrayList<>();
			offer.rewards().forEach((item, count) -> cards.add(new CardPackOffer.Card(item, count)));
			visible = cards;
		} else if (offer.automatic.size() <= 10) {
			visible = List.copyOf(offer.automatic);
		} else {
			List<CardPackReveal.Card> cards = offer.automaticCounts().entrySet().stream().map(e -> {
				MobCardItem c = item(e.getKey());
				return new CardPackReveal.Card(e.getKey(), e.getValue(), MobCardRarity.of(c.card.rarity()), c.animated);
			}).toList();
			visible = new CardPackReveal(cards).spotlights().stream()
					.map(c -> new CardPackOffer.Card(c.item(), c.count()))
					.toList();
		}
		flips = new CardPackFlips(visible.size());
		// Options and rewards appear already face up, using the same 2000 ms backdating as a
		// resume.
		if (stage == RESULT || stage == CHOICE) flips.revealAll(now() - 2000L);
		clearWidgets();
		hover.clearRegions();
		// Skipped while the font is still null, as happens during the constructor.
		if (font != null) build();
	}

	private void change(int next) {
		setStage(next);
	}

	@Override
	protected void build() {
		layout = null;
		// The button is sized for the wider of its two labels, plus 22 px, so switching between
		// skip and reveal-all never resizes it.
		int rw = Math.max(font.width(text("pack_reveal_all")), font.width(text("pack_skip_opening"))) + 22;
		revealAll = button(logicalWidth - rw - 24, 26, rw, "pack_reveal_all", this::revealAll);
		// The x of 0 is provisional; refresh recentres the button after setting its label and
		// width.
		primary = button(0, logicalHeight - 58, 100, "pack_open", this::primary);
		refresh();
	}

	private void refresh() {
		if (primary == null) return;
		String key = stage == SEALED ? "pack_open" : stage == CHOICE ? "pack_choose_confirm"
				: remaining > 0 ? "pack_open_next" : "pack_done";
		primary.setMessage(text(key));
		primary.setWidth(Math.max(80, font.width(primary.getMessage()) + 24));
		primary.setX((logicalWidth - primary.getWidth()) / 2);
		primary.visible = stage == SEALED || stage == CHOICE || stage == RESULT;
		// In CHOICE the confirm button also needs a selected card and a finished spread animation.
		primary.active = !waiting && (stage != CHOICE || selected >= 0 && !choiceFx.active(visible.size(), now()));
		revealAll.setMessage(text(stage == BURST ? "pack_skip_opening" : "pack_reveal_all"));
		revealAll.visible = stage == REVEAL || stage == BURST;
		// Reveal-all stays enabled through the burst, where it skips, and while any flip is still
		// running.
		revealAll.active = !waiting && (stage == BURST || !flips.done(now()));
	}

	private void revealAll() {
		if (stage == BURST) {
			setStage(REVEAL);
		} else {
			flips.revealAll(now());
			audio.play("fan", 0.7F, 1F);
		}
	}

	/**
	 * Sealed opens the pack; a choice sends the selected index; a result with packs left asks for
	 * the next pack. Any other case closes the screen.
	 */
	private void primary() {
		if (stage == SEALED) {
			change(BURST);
		} else if (stage == CHOICE && selected >= 0) {
			waiting = true;
			JsonObject j = new JsonObject();
			j.addProperty("op", "packs_choose");
			j.addProperty("token", offer.token);
			j.addProperty("index", selected);
			MinigamesClient.send(j);
			refresh();
		} else if (stage == RESULT && remaining > 0) {
			waiting = true;
			JsonObject j = new JsonObject();
			j.addProperty("op", "packs_next");
			j.addProperty("token", offer.token);
			MinigamesClient.send(j);
			refresh();
		} else {
			onClose();
		}
	}

	/**
	 * The locked choice slot can be opened only once every card in REVEAL has finished flipping.
	 */
	private boolean lockReady() {
		return stage == REVEAL && flips.done(now());
	}

	@Override
	public void tick() {
		super.tick();
		long time = now();
		if (stage == BURST) {
			long age = time - stageBirth;
			// At 360 ms the pack bursts once: a sound plus 52 particles at the pack centre, 12 px
			// above the middle.
			if (!impacted && age >= 360L) {
				impacted = true;
				audio.play("burst", 0.72F, 1F);
				particles.burst(CardPackBurstFx.sprite(offer.skin), logicalWidth / 2.0, logicalHeight / 2.0 - 12.0, 52,
						3.5F, 0.035F, 5F, CardPackBurstFx.color(offer.skin));
			}
			// After 1580 ms the burst hands over to the reveal on its own.
			if (age >= 1580L) setStage(REVEAL);
		}
		if (stage == REVEAL) {
			boolean done = true;
			for (int i = 0; i < visible.size(); i++) {
				long age = flips.age(i, time);
				MobCardItem card = item(visible.get(i).item());
				MobCardRarity tier = MobCardRarity.of(card.card.rarity());
				// Each card's burst fires once its flip is 170 ms old. A card stays unfinished
				// until its age passes its tier's reveal duration plus 200 ms.
				if (age >= 170L && sounded.add(i)) burst(i, card);
				if (age < CardPackRevealFx.duration(tier) + 200) done = false;
			}
			// Only offers without a choice move on automatically; with a choice the player must
			// click the lock.
			if (done && !choice()) {
				// A 350 ms pause after everything settles comes before RESULT, for example settled
				// at 1000 and switched at the first tick after 1350.
				if (settled == 0L) settled = time;
				if (time - settled > 350L) change(RESULT);
			}
		}
		refresh();
	}

	private void burst(int index, MobCardItem card) {
		MobBattleControls.Box box = box(index);
		MobCardRarity tier = MobCardRarity.of(card.card.rarity());
		// Particle count, speed and size grow with the tier ordinal. Ordinal 2 gives 32 particles,
		// speed 1 + 2 × 0.65 = 2.3 and size 5, and ordinal 0 gives none.
		int n = tier.ordinal();
		audio.reveal(tier);
		if (n > 0) {
			particles.burst(switch (tier) {
				case EPIC -> "particle/enchanted_hit";
				case RARE -> "particle/critical_hit";
				default -> "particle/spark_0";
			}, box.cx(), box.cy(), new int[]{0, 14, 32, 64}[n], 1F + n * 0.65F, -0.03F, 3 + n, tier.color());
		}
	}

	/**
	 * Builds a card's caption: rarity, printed name, ability summary and count. The summary is
	 * left empty on the result screen.
	 */
	private CardPackLayout.Caption captionData(int index) {
		CardPackOffer.Card value = visible.get(index);
		MobCards.Card c = item(value.item()).card;
		return new CardPackLayout.Caption(text("rarity_" + c.rarity()),
				MobCardText.printName(c, item(value.item()).animated),
				stage == RESULT ? Component.empty() : summary(c), value.count());
	}

	/**
	 * Repeats title's size calculation so content can start below the panel. For example, two
	 * wrapped lines give 2 × 12 × 1.6 = 38, plus 18 = 56, above the 52 minimum.
	 */
	private int titleHeight() {
		Component name = CardPackNames.text(offer.name);
		int max = Math.min(600, logicalWidth - 2 * (revealAll.getWidth() + 48));
		int width = Math.min(max, Math.max(260, (int) (font.width(name) * 1.6F) + 76));
		return Math.max(52, (int) (font.split(name, (int) ((width - 76) / 1.6F)).size() * 12 * 1.6F) + 18);
	}

	private int contentTop() {
		return Math.max(104, 12 + titleHeight() + 20);
	}

	/**
	 * During REVEAL or BURST with a choice, an extra locked slot is inserted at the middle index
	 * m. Caption i < m is reward i, i == m is the placeholder, and i > m is reward i − 1.
	 */
	private void prepareLayout() {
		if (layout == null) {
			ArrayList<CardPackLayout.Caption> captions = new ArrayList<>();
			boolean fifth = (stage == REVEAL || stage == BURST) && choice();
			int count = visible.size() + (fifth ? 1 : 0);
			for (int i = 0; i < count; i++) {
				int reward = fifth && i >= CardPackSlots.middle(visible.size()) ? i - 1 : i;
				captions.add(fifth && i == CardPackSlots.middle(visible.size())
						? new CardPackLayout.Caption(Component.empty(), text("pack_choice_ready"), Component.empty(), 1)
						: captionData(reward));
			}
			// Cells are measured for the width minus 32 px of margins and for the band between the
			// content top and 108 px above the bottom.
			layout = CardPackLayout.measure(font, logicalWidth - 32, logicalHeight - 108 - contentTop(),
					stage == CHOICE, captions);
		}
		scroll.layout(new MobBattleControls.Box(0, contentTop(), logicalWidth, logicalHeight - 108 - contentTop()),
				layout.height);
	}

	/**
	 * Turns a layout-space box into screen space: it adds the 16 px left margin and the content
	 * top, and subtracts the scroll offset.
	 */
	private MobBattleControls.Box position(MobBattleControls.Box b) {
		return new MobBattleControls.Box(b.x() + 16, b.y() + contentTop() - scroll.offset(), b.w(), b.h());
	}

	private MobBattleControls.Box slot(int index, int count) {
		prepareLayout();
		return position(layout.cells.get(index).card());
	}

	/**
	 * Maps a reward index to its layout slot, skipping the middle slot when the locked choice card
	 * occupies it.
	 */
	private MobBattleControls.Box box(int index) {
		boolean fifth = (stage == REVEAL || stage == BURST) && choice();
		return slot(CardPackSlots.reward(index, visible.size(), fifth), visible.size() + (fifth ? 1 : 0));
	}

	private MobBattleControls.Box lockBox() {
		return slot(CardPackSlots.middle(visible.size()), visible.size() + 1);
	}

	@Override
	protected void drawFrame(GuiGraphicsExtractor g) {
		g.fillGradient(0, 0, logicalWidth, logicalHeight, 0xFF15171B, 0xFF212429);
		int edge = Math.min(170, logicalHeight / 3);
		g.fillGradient(0, 0, logicalWidth, edge, 0xC90A0B0E, 0x000A0B0E);
		g.fillGradient(0, logicalHeight - edge, logicalWidth, logicalHeight, 0x000A0B0E, 0xC90A0B0E);
	}

	/**
	 * Title panel: the pack name at 1.6× scale is wrapped to the panel width less 76 px, beside a
	 * 30 px pack icon. The height follows the line count, with a 52 px minimum.
	 */
	private void title(GuiGraphicsExtractor g) {
		Component name = CardPackNames.text(offer.name);
		float scale = 1.6F;
		int max = Math.min(600, logicalWidth - 2 * (revealAll.getWidth() + 48));
		int width = Math.min(max, Math.max(260, (int) (font.width(name) * scale) + 76));
		List<FormattedCharSequence> lines = font.split(name, (int) ((width - 76) / scale));
		int h = Math.max(52, (int) (lines.size() * 12 * scale) + 18);
		int x = (logicalWidth - width) / 2;
		GameUiSkin.drawClientMainPanel(g, x, 12, width, h, 0xF023252A, 0xFF8D7B58);
		GameRenderer.item(g, "lorvifen_minigames:pack_" + offer.skin, x + 12, 12 + (h - 30) / 2, 30);
		g.pose().pushMatrix();
		PortGui.translate(g, x + 48, 12F + (h - lines.size() * 12 * scale) / 2F, 20.0);
		PortGui.scale(g, scale, scale);
		int y = 0;
		for (FormattedCharSequence line : lines) {
			// Each line is centred within the panel width less 60 px, converted into scaled units.
			g.text(font, line, ((int) ((width - 60) / scale) - font.width(line)) / 2, y, 0xFFE9DDC0, false);
			y += 12;
		}
		g.nextStratum();
		g.pose().popMatrix();
	}

	/**
	 * Results with more than five cards use the scrolling grid. Hints are drawn above the cards at
	 * depth 600 and particles at 900.
	 */
	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
		if (stage == SEALED) {
			GameRenderer.item(g, "lorvifen_minigames:pack_" + offer.skin, logicalWidth / 2 - 84, logicalHeight / 2 - 96,
					168);
		} else if (stage == BURST) {
			long age = now() - stageBirth;
			openingFx.draw(g, offer.skin, logicalWidth / 2, logicalHeight / 2 - 12, age);
			spill(g, age);
		} else if (stage == RESULT && visible.size() > 5) {
			grid(g);
		} else {
			drawCards(g, mx, my);
		}
		g.nextStratum();
		g.pose().pushMatrix();
		PortGui.translate(g, 0.0, 0.0, 600.0);
		title(g);
		// During the reveal, choice offers show a locked or unlock hint depending on lockReady;
		// other offers show the flip hint.
		if (stage == REVEAL) GameText.centered(g, font, text(choice() ? lockReady() ? "pack_unlock_hint"
				: "pack_locked_hint" : "pack_flip_hint"), logicalWidth / 2, logicalHeight - 88, 0xFFB9C2CB);
		if (stage == CHOICE) GameText.centered(g, font, text("pack_choose_one_hint"), logicalWidth / 2, logicalHeight - 88, 0xFFDFCB9B);
		// The result line totals the counts of all rewards, so three copies of one card plus one
		// other show 4.
		if (stage == RESULT) GameText.centered(g, font, Component.translatable("ui.lorvifen_minigames.pack_result_count",
				offer.rewards().values().stream().mapToInt(Integer::intValue).sum()), logicalWidth / 2, logicalHeight - 88, 0xFFA8CDB8);
		if (stage == RESULT && remaining > 0) GameText.centered(g, font, Component.translatable("ui.lorvifen_minigames.pack_remaining",
				remaining), logicalWidth / 2, logicalHeight - 26, 0xFFB2BAC4);
		if (!status.isBlank()) GameText.centered(g, font, Component.literal(status), logicalWidth / 2, logicalHeight - 14, 0xFFE3BD86);
		g.nextStratum();
		g.pose().popMatrix();
		g.pose().pushMatrix();
		PortGui.translate(g, 0.0, 0.0, 900.0);
		particles.draw(g);
		g.nextStratum();
		g.pose().popMatrix();
	}

	private void drawCards(GuiGraphicsExtractor g, int mx, int my) {
		prepareLayout();
		// In CHOICE the automatic cards are drawn first, behind a dimming overlay.
		if (stage == CHOICE) rear(g);
		GameRenderer.scissor(g, 0, contentTop() - 8, logicalWidth, logicalHeight - 104);
		// While the options are still spreading out, cards follow the animation and hover
		// highlights are skipped.
		if (stage == CHOICE && choiceFx.active(visible.size(), now())) {
			drawChoiceSpread(g);
		} else {
			for (int i = 0; i < visible.size(); i++) drawCard(g, i, box(i), true);
		}
		if (stage == REVEAL && choice()) locked(g, mx, my);
		if (stage != CHOICE || !choiceFx.active(visible.size(), now())) for (int i = 0; i < visible.size(); i++) {
			MobBattleControls.Box b = box(i);
			// The chosen card keeps its highlight in CHOICE even when the pointer is not over it.
			if (stage == CHOICE && selected == i || MobBattleRenderer.hit(mx, my, b.x(), b.y(), b.w(), b.h()))
				CardPackSelection.draw(g, b, stage == CHOICE && selected == i);
		}
		GameRenderer.endScissor(g);
		scroll.draw(g);
	}

	private void unlockChoice() {
		audio.play("unlock", 0.85F, 1F);
		audio.play("fan", 0.7F, 1F);
		// The lock's box is read before the stage changes, because changing clears the layout and
		// switches visible to the options.
		MobBattleControls.Box origin = lockBox();
		change(CHOICE);
		choiceFx.begin(origin, logicalWidth, logicalHeight, stageBirth);
	}

	/**
	 * Each option is moved to its animated centre, rotated and scaled, then shifted back by its
	 * target centre so drawCard's target coordinates land at the pose. Depth 40 + i × 400 stacks
	 * later cards above earlier ones, and captions appear once a card's progress reaches 1.
	 */
	private void drawChoiceSpread(GuiGraphicsExtractor g) {
		long time = now();
		for (int i = 0; i < visible.size(); i++) {
			MobBattleControls.Box target = box(i);
			CardPackChoiceFx.Pose pose = choiceFx.pose(target, i, visible.size(), logicalWidth, logicalHeight, time);
			g.nextStratum();
			g.pose().pushMatrix();
			PortGui.translate(g, pose.cx(), pose.cy(), 40 + i * 400);
			PortGui.mulPose(g, Axis.ZP.rotationDegrees(pose.angle()));
			PortGui.scale(g, pose.scale(), pose.scale());
			PortGui.translate(g, -target.cx(), -target.cy());
			drawCard(g, i, target, choiceFx.progress(i, time) >= 1.0);
			g.nextStratum();
			g.pose().popMatrix();
		}
	}

	/**
	 * During the burst, card backs fly from the pack centre to their slots, including the lock
	 * slot when there is a choice. Each slot starts by its own progress schedule and is skipped
	 * until that is above zero.
	 */
	private void spill(GuiGraphicsExtractor g, long age) {
		int count = visible.size() + (choice() ? 1 : 0);
		for (int s = 0; s < count; s++) {
			double p = CardPackBurstFx.progress(age, s);
			if (p <= 0.0) continue;
			MobBattleControls.Box end = slot(s, count);
			double e = CardPackBurstFx.ease(p);
			// With eased progress e, position blends from the centre (e = 0) to the slot centre (e
			// = 1), minus a per-skin lift. Size goes from 0.22 to 1.
			double cx = logicalWidth / 2.0 + (end.cx() - logicalWidth / 2.0) * e;
			double cy = logicalHeight / 2.0 - 12.0 + (end.cy() - logicalHeight / 2.0 + 12.0) * e
					- CardPackBurstFx.lift(offer.skin, s, p);
			float size = (float) (0.22 + 0.78 * e);
			g.pose().pushMatrix();
			PortGui.translate(g, cx, cy, 40 + s);
			// Cards fan out by their distance from the middle and straighten as e reaches 1. With
			// five cards, slot 0 starts at (0 − 2) × 12 = −24 degrees, and one skin value uses 22
			// instead of 12.
			PortGui.mulPose(g, Axis.ZP.rotationDegrees((float) ((s - (count - 1) / 2.0)
					* (offer.skin == 7 ? 22 : 12) * (1.0 - e))));
			PortGui.scale(g, size, size);
			PortGui.translate(g, -end.w() / 2F, -end.h() / 2F);
			back(g, end.w(), end.h(), choice() && s == CardPackSlots.middle(visible.size()));
			g.nextStratum();
			g.pose().popMatrix();
		}
	}

	/**
	 * Draws the locked choice card with a ready or locked caption in the middle text cell. It
	 * highlights on hover only once lockReady holds.
	 */
	private void locked(GuiGraphicsExtractor g, int mx, int my) {
		MobBattleControls.Box b = lockBox();
		boolean ready = lockReady();
		if (ready && MobBattleRenderer.hit(mx, my, b.x(), b.y(), b.w(), b.h())) CardPackSelection.draw(g, b, false);
		g.pose().pushMatrix();
		PortGui.translate(g, b.x(), b.y());
		back(g, b.w(), b.h(), true);
		g.pose().popMatrix();
		MobBattleControls.Box cell = position(layout.cells.get(CardPackSlots.middle(visible.size())).text());
		caption(g, text(ready ? "pack_choice_ready" : "pack_choice_locked"), cell.x(), cell.y(), cell.w(),
				ready ? 0xFFE7C987 : 0xFFA5ABB2);
	}

	private void rear(GuiGraphicsExtractor g) {
		int count = offer.automatic.size();
		for (int i = 0; i < count; i++) {
			// The first half of the automatic cards stacks from the left, 46 px apart, and the
			// rest are right-aligned. With four cards, x is 24, 70, width − 146 and width − 100.
			int x = i < count / 2 ? 24 + i * 46 : logicalWidth - 100 - (count - 1 - i) * 46;
			MobCardItem c = item(offer.automatic.get(i).item());
			art.mobBattle.cards = MobCollectionArt.definitions(c.card);
			MobBattleRenderer.card(g, art, c.card.id(), c.card.power(), false, x, 164, 76, 114, false);
		}
		g.fill(0, 96, logicalWidth, logicalHeight - 100, 0xBB111318);
	}

	private void drawCard(GuiGraphicsExtractor g, int index, MobBattleControls.Box b, boolean captions) {
		var value = visible.get(index);
		MobCardItem card = item(value.item());
		// Flip runs from 0 to 1. The card's horizontal scale is |cos(flip·π)|, kept at 0.025 or
		// more so it never collapses, and the back shows until flip reaches 0.5. At 0.25 the width
		// is about 0.71.
		double flip = stage == RESULT || stage == CHOICE ? 1.0 : flips.flip(index, now());
		long age = flips.age(index, now());
		float width = (float) Math.max(0.025, Math.abs(Math.cos(flip * Math.PI)));
		if (stage == REVEAL) fx.light(g, b, MobCardRarity.of(card.card.rarity()), age);
		// Between 180 and 330 ms after its flip starts, a card briefly pops larger, falling from
		// 1.035 back to 1. At 255 ms the scale is 1.0175.
		float impact = stage == REVEAL && age >= 180L && age < 330L
				? 1F + 0.035F * (1F - (age - 180L) / 150F) : 1F;
		g.pose().pushMatrix();
		PortGui.translate(g, b.x() + b.w() / 2F, b.y() + b.h() / 2F);
		PortGui.scale(g, width * impact, impact);
		PortGui.translate(g, -b.w() / 2F, -b.h() / 2F);
		if (flip < 0.5) back(g, b.w(), b.h(), false);
		else {
			art.mobBattle.cards = MobCollectionArt.definitions(card.card);
			MobBattleRenderer.card(g, art, card.card.id(), card.card.power(), false, 0, 0, b.w(), b.h(), card.animated);
		}
		g.nextStratum();
		g.pose().popMatrix();
		if (flip >= 1.0 && captions) {
			CardPackLayout.Caption data = captionData(index);
			// Grid cells use a fixed 128 px caption width, matching what grid measured; other
			// stages use the caption cell of the card's layout slot.
			int tw = stage == RESULT && visible.size() > 5 ? 128 : layout.cells.get(CardPackSlots.reward(index, visible.size(),
					stage == REVEAL && choice())).text().w();
			int tx = b.cx() - tw / 2;
			int ty = b.y() + b.h() + 12;
			ty = caption(g, data.rarity(), tx, ty, tw, 0xFF000000 | MobCardRarity.of(card.card.rarity()).color());
			ty = caption(g, data.name(), tx, ty + 3, tw, 0xFFDFE8EF);
			if (value.count() > 1) ty = caption(g, Component.literal("×" + value.count()), tx, ty, tw, 0xFFF0D49A);
			if (stage != RESULT) caption(g, data.description(), tx, ty + 3, tw, 0xFFADB9C4);
		}
	}

	/**
	 * Picks one summary line in order: the card's effect, then its order action, then its first
	 * mechanic keyword, then a no-ability text.
	 */
	private Component summary(MobCards.Card c) {
		if (!c.effect().equals("none")) return MobBattleRenderer.text("battle_action_" + c.effect(), c.amount());
		if (!c.order().equals("none")) return text("battle_detail_order").copy().append(": ")
				.append(MobBattleRenderer.text("battle_action_" + c.order(), c.orderAmount()));
		if (!c.mechanics().keywords().isEmpty()) return text("mechanic_" + c.mechanics().keywords().get(0).id());
		return text("battle_detail_no_ability");
	}

	private void back(GuiGraphicsExtractor g, int w, int h, boolean locked) {
		MobFactionStyle.frame(g, art, 4, 0, 0, w, h);
		g.fill(4, 4, w - 4, h - 4, 0xEC171C24);
		if (locked) MobUnitStatuses.lock(g, (w - w * 2 / 5) / 2, (h - w * 2 / 5) / 2, w * 2 / 5);
		else GameRenderer.item(g, "minecraft:enchanted_book", w / 2 - w / 5, h / 2 - w / 5, w * 2 / 5);
		GameText.centered(g, font, Component.literal("MWENT"), w / 2, h * 3 / 4, 0xFFD7C697);
	}

	/**
	 * Draws wrapped, centred text at depth 300, spacing lines by the font height plus 2. It
	 * returns the y below the last line so captions can be stacked.
	 */
	private int caption(GuiGraphicsExtractor g, Component value, int x, int y, int width, int color) {
		g.nextStratum();
		g.pose().pushMatrix();
		PortGui.translate(g, 0.0, 0.0, 300.0);
		for (FormattedCharSequence line : font.split(value, width)) {
			g.text(font, line, x + (width - font.width(line)) / 2, y, color, false);
			y += font.lineHeight + 2;
		}
		g.nextStratum();
		g.pose().popMatrix();
		return y;
	}

	@Override
	protected void renderWidgets(GuiGraphicsExtractor g, int x, int y, float delta) {
		g.nextStratum();
		g.pose().pushMatrix();
		// Widgets are drawn at depth 1000, above the particles at 900.
		PortGui.translate(g, 0.0, 0.0, 1000.0);
		super.renderWidgets(g, x, y, delta);
		g.nextStratum();
		g.pose().popMatrix();
	}

	private void grid(GuiGraphicsExtractor g) {
		// Columns are 140 px wide, at least one. Each row's height is 154 px plus the tallest
		// caption. A 516 px wide screen gives (516 − 96) / 140 = 3 columns, so seven cards make
		// three rows.
		int cols = Math.max(1, (logicalWidth - 96) / 140);
		int step = 0;
		for (int i = 0; i < visible.size(); i++) step = Math.max(step, 154 + captionData(i).height(font, 128));
		scroll.layout(new MobBattleControls.Box(36, contentTop(), logicalWidth - 72, logicalHeight - 108 - contentTop()),
				(visible.size() + cols - 1) / cols * step);
		MobBattleControls.Box b = scroll.box();
		GameRenderer.scissor(g, b.x(), b.y(), b.x() + b.w() - 32, b.y() + b.h());
		// Only cards in rows that overlap the visible scroll window are drawn.
		for (int i = Math.max(0, scroll.offset() / step * cols); i < Math.min(visible.size(),
				((scroll.offset() + b.h()) / step + 1) * cols); i++) {
			int x = b.x() + i % cols * 140;
			int y = b.y() + i / cols * step - scroll.offset();
			drawCard(g, i, new MobBattleControls.Box(x + 22, y, 84, 126), true);
		}
		GameRenderer.endScissor(g);
		scroll.draw(g);
	}

	@Override
	protected boolean clickLogical(double x, double y, int button) {
		// Clicks are swallowed while a request is pending or the options are still spreading out.
		if (waiting || stage == CHOICE && choiceFx.active(visible.size(), now())) return true;
		if (stage != SEALED && stage != BURST && scroll.click(x, y)) return true;
		// Clicks outside the card band go to the base screen, which is where the buttons sit.
		if (y < contentTop() || y >= logicalHeight - 104) return super.clickLogical(x, y, button);
		if (stage == REVEAL && choice()) {
			MobBattleControls.Box b = lockBox();
			if (MobBattleRenderer.hit(x, y, b.x(), b.y(), b.w(), b.h())) {
				if (button == 0 && lockReady()) unlockChoice();
				return true;
			}
		}
		// Grid results with more than five cards are not hit-tested, so they cannot be inspected
		// with a right click.
		if (stage == REVEAL || stage == CHOICE || stage == RESULT && visible.size() <= 5) for (int i = 0; i < visible.size(); i++) {
			MobBattleControls.Box b = box(i);
			if (MobBattleRenderer.hit(x, y, b.x(), b.y(), b.w(), b.h())) {
				if (button == 0 && stage == REVEAL) {
					// The flip sound plays only when reveal reports that the card actually started
					// turning.
					if (flips.reveal(i, now())) audio.play("card_flip", 0.45F, 0.9F);
					refresh();
					return true;
				}
				if (button == 0 && stage == CHOICE) {
					selected = i;
					audio.play("select", 0.8F, 1F);
					refresh();
					return true;
				}
				// A right click opens a card's detail screen only once that card is fully face up.
				if (button == 1 && flips.flip(i, now()) >= 1.0) {
					MobCardItem c = item(visible.get(i).item());
					minecraft.gui.setScreen(new MobCardItemScreen(this, c.card, c.animated));
					return true;
				}
			}
		}
		return super.clickLogical(x, y, button);
	}

	@Override
	protected boolean scrollLogical(double x, double y, double h, double v) {
		return stage != SEALED && stage != BURST && !choiceFx.active(visible.size(), now()) && scroll.wheel(x, y, v)
				|| super.scrollLogical(x, y, h, v);
	}

	@Override
	protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
		// Dragging and releasing are offered to the scroll area before the base screen.
		return scroll.drag(y) || super.dragLogical(x, y, button, dx, dy);
	}

	@Override
	protected boolean releaseLogical(double x, double y, int button) {
		return scroll.release() || super.releaseLogical(x, y, button);
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		if (key == SDLScancode.SDL_SCANCODE_ESCAPE) {
			onClose();
			return true;
		}
		// Space and Return act only while the reveal-all button is both shown and enabled.
		if ((key == SDLScancode.SDL_SCANCODE_SPACE || key == SDLScancode.SDL_SCANCODE_RETURN) && revealAll.visible && revealAll.active) {
			revealAll();
			return true;
		}
		return super.keyPressed(key, scan, mods);
	}

	@Override
	public void onClose() {
		// Returning to the card vault also asks the server to open the cards again, presumably so
		// it shows the new cards.
		minecraft.gui.setScreen(parent);
		if (parent instanceof CardVaultScreen) MinigamesClient.request("cards_open");
	}

	@Override
	public void removed() {
		// Audio is closed whenever the screen is removed, including when it is replaced by the
		// detail screen.
		audio.close();
		particles.clear();
		super.removed();
	}
}
