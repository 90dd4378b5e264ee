/*
 * Runs one server-driven minigame session on the client. The constructor validates and copies the
 * layout. build() places the board and creates the type-specific buttons, and each packet passed
 * to update() replaces the current view, refreshes the buttons and feeds the presentation and
 * snake motion. Clicks and keys become "input" packets with a rising sequence number, and roulette
 * gives its own renderer first claim on pointer events. A "close" packet goes out at most once,
 * when the screen is removed without being suspended; suspension is set before switching to the
 * exit prompt or the deck screen so removed() skips closing. A factory picks the subclass for
 * Russian roulette and mob battle.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.ShootingGeometry;
import net.lorvifen.minigames.model.SnakeMotion;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import org.lwjgl.sdl.SDLScancode;

class GameRuntimeScreen extends ScaledGameScreen {
	protected final GameDocument d;
	private final String session;
	protected GameView v;
	private final Screen parent;
	protected final boolean preview;
	protected final JsonObject layout;
	/**
	 * Incremented before each input is sent, so the first input carries 1.
	 */
	private int sequence;
	/**
	 * Set by closePacket so the close packet is sent at most once.
	 */
	private boolean closed;
	/**
	 * Marks a temporary departure from this screen; removed() clears it instead of closing the
	 * session.
	 */
	private boolean suspended;
	private Component transientNotice;
	private long noticeUntil;
	protected boolean tableSession;
	protected boolean tableHost;
	protected final GamePresentation presentation;
	protected final SnakeMotion snakeMotion = new SnakeMotion();
	protected DrmEditorUi.SkinButton again;
	private final List<DrmEditorUi.SkinButton> actions = new ArrayList<>();
	private long lastShotNanos;
	private boolean cursorHidden;
	/**
	 * Bitmask with one bit per direction index from SnakeRenderer.direction, used to ignore key
	 * repeats.
	 */
	private int snakeHeldKeys;
	/**
	 * The board rectangle in logical coordinates, set by build() and used for drawing and hit
	 * tests.
	 */
	private int bx;
	private int by;
	private int bw;
	private int bh;
	private int statsX;
	private int statsY;

	GameRuntimeScreen(GameDocument d, String session, GameView view, Screen parent,
			boolean preview, JsonObject layout) {
		super(GameText.title(d));
		this.d = d;
		this.session = session;
		this.v = view;
		this.parent = parent;
		this.preview = preview;
		// When the view carries battle data, the document's card list is replaced by an immutable
		// copy of the view's cards.
		if (view.battle != null)
			d.mobBattle.cards = List.copyOf(view.battle.cards);
		GameLayout.validate(layout);
		// The deep copy keeps later changes to the caller's JsonObject from moving this screen's
		// layout.
		this.layout = layout.deepCopy();
		presentation = new GamePresentation(d);
		if (d.type.equals("snake"))
			snakeMotion.observe(view, System.nanoTime());
	}

	@Override
	protected void build() {
		PlayerScreenTopbar.add(this);
		if (d.type.equals("roulette"))
			RouletteRenderer.controls(this);
		var board = GameLayout.rect(layout, "lorvifen_minigames:board");
		var stats = GameLayout.rect(layout, "lorvifen_minigames:stats");
		// Centre the fixed 960-wide logical frame horizontally.
		int logicalLeft = (logicalWidth - 960) / 2;
		bx = board.x() + logicalLeft;
		by = board.y();
		bw = board.w();
		bh = board.h();
		statsX = stats.x() + logicalLeft;
		statsY = stats.y();
		if (d.type.equals("roulette")) {
			// Roulette places its own board.
			var rouletteBoard = RouletteRenderer.board(layout, logicalWidth);
			bx = rouletteBoard.x();
			by = rouletteBoard.y();
			bw = rouletteBoard.w();
			bh = rouletteBoard.h();
		}
		// For roulette the width fits the wider of the two labels the button switches between,
		// plus 24; other games use a fixed 124.
		int againWidth = d.type.equals("roulette")
				? Math.max(this.font.width(text("roulette_claim")),
						this.font.width(text(preview ? "retry_preview" : "again")))
						+ 24
				: 124;
		// The button is right-aligned to the board and sits 9 below it.
		again = button(bx + bw - againWidth, by + bh + 9, againWidth,
				v.roulettePending ? "roulette_claim" : preview ? "retry_preview" : "again",
				() -> {
					if (d.type.equals("roulette") && v.roulettePending)
						input("roulette_claim", 0);
					else
						replay();
				});
		// Replay is shown and usable only once the round is done; update() keeps this in step.
		again.active = again.visible = v.done;
		presentation.layout(bw, bh, GameLayout.cardSize(GameLayout.board(layout)));
		presentation.start(v);
		actions.clear();
		if (d.type.equals("timing"))
			actionButton(bx + (bw - 100) / 2, by + bh - 28, 100, "stop", () -> input("stop", 0));
		if (d.type.equals("highlow")) {
			// The three 86-wide buttons sit 95 apart, spanning 2·95+86 = 276, which is why 276
			// centres them.
			actionButton(bx + (bw - 276) / 2, by + bh - 28, 86, "lower", () -> input("lower", 0));
			actionButton(bx + (bw - 276) / 2 + 95, by + bh - 28, 86, "higher",
					() -> input("higher", 0));
			actionButton(bx + (bw - 276) / 2 + 190, by + bh - 28, 86, "bank", () -> input("bank", 0));
		}
		if (d.type.equals("shooting"))
			actionButton(bx + bw - 102, by + bh - 28, 86, "reload", () -> input("reload", 0));
		// Manual slots get one stop button per reel, aligned to the reel columns and 8 narrower
		// than a reel; the copied reel index is captured by each lambda.
		if (d.type.equals("slots") && !d.automatic)
			for (int i = 0; i < 3; i++) {
				int reel = i;
				var reels = BoardGeometry.slots(bx, by, bw, bh);
				actions.add(addRenderableWidget(new DrmEditorUi.SkinButton(reels.x() + reels.size() * i,
						by + bh - 28, reels.size() - 8, text("stop"), b -> input("stop", reel))));
			}
		refreshActions();
	}

	private void actionButton(int x, int y, int width, String key, Runnable action) {
		actions.add(addRenderableWidget(new DrmEditorUi.SkinButton(x, y, width, text(key),
				b -> action.run())));
	}

	/**
	 * Relies on the order of actions: for slots, index i is reel i, and for highlow, index 2 is
	 * bank, which is enabled only with a positive score. Reload is enabled while no reload is
	 * running and the magazine is not full. All actions are hidden once the round is done.
	 */
	private void refreshActions() {
		for (int i = 0; i < actions.size(); i++) {
			var action = actions.get(i);
			action.visible = !v.done;
			action.active = !v.done && (d.type.equals("shooting") ? v.reloadTicks == 0
					&& v.ammo < d.arcade.magazine
					: d.type.equals("timing") ? v.phase.equals("aim")
							: d.type.equals("slots") ? v.phase.equals("spin") && !v.stopped[i]
									: v.phase.equals("guess") && (i != 2 || v.score > 0));
		}
	}

	void update(JsonObject j) {
		// A missing "session" field would throw here rather than being ignored.
		if (!session.equals(j.get("session").getAsString()))
			return; // Updates for another session are ignored.
		var next = GameDocument.JSON.fromJson(j.get("view"), GameView.class);
		// An incoming battle without a "cards" field keeps the card definitions from the previous
		// view.
		if (next.battle != null && v.battle != null
				&& !j.getAsJsonObject("view").getAsJsonObject("battle").has("cards"))
			next.battle.retainDefinitions(v.battle);
		if (d.type.equals("snake"))
			snakeMotion.observe(next, System.nanoTime());
		// The presentation sees the old and new views before v is replaced, so this must stay
		// ahead of the assignment.
		if (defaultPresentation())
			presentation.update(v, next);
		v = next;
		again.active = again.visible = v.done;
		if (d.type.equals("roulette"))
			again.setMessage(text(
					v.roulettePending ? "roulette_claim" : preview ? "retry_preview" : "again"));
		refreshActions();
	}

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
		ArcadeHud.title(g, d, logicalWidth);
		if (!v.done && !d.type.equals("roulette"))
			ArcadeHud.guide(g, d, bx, by, bw, bh);
		// Aiming means a live shooting game with the pointer over the aim area; only then is the
		// cursor hidden.
		boolean aiming = d.type.equals("shooting") && !v.done
				&& ShootingRenderer.aimRect(bx, by, bw, bh).contains(mx, my);
		if (d.type.equals("shooting"))
			hideCursor(aiming);
		// Recoil decays linearly from 1 to 0 over 180 ms after the last local shot; 90 ms later it
		// is 0.5.
		float recoil = Math.max(0.0F,
				1.0F - (System.nanoTime() - lastShotNanos) / 180_000_000F);
		if (d.type.equals("snake"))
			SnakeRenderer.extractRenderState(g, d, v, bx, by, bw, bh, snakeMotion,
					System.nanoTime());
		else
			GameRenderer.extractRenderState(g, d, v, bx, by, bw, bh,
					GameLayout.cardSize(GameLayout.board(layout)), mx, my, recoil, aiming);
		presentation.draw(g, bx, by);
		var stats = GameLayout.rect(layout, "lorvifen_minigames:stats");
		ArcadeHud.stats(g, d, v, statsX, statsY, stats.w(), stats.h());
		// The status bar is hidden once the outcome panel shows.
		if (!v.done && !d.type.equals("snake"))
			ArcadeHud.status(g, d, Component.translatable("game.lorvifen_minigames." + v.message), bx, 52,
					bw);
		ArcadeHud.outcome(g, d, v, bx, by, bw, bh, again.getX());
		if (preview && !v.done)
			g.text(this.font, text("preview_free"), 16, logicalHeight - 18, 0xFFFFDB80, false);
	}

	@Override
	protected boolean clickLogical(double x, double y, int button) {
		if (d.type.equals("roulette") && button == 0
				&& RouletteRenderer.click(d, x, y, bx, by, bw, bh))
			return true;
		if (super.clickLogical(x, y, button))
			return true;
		if (button != 0 || v.done || x < bx || x >= bx + bw || y < by || y >= by + bh)
			return false;
		if (d.type.equals("shooting")) {
			var area = ShootingRenderer.aimRect(bx, by, bw, bh);
			if (area.contains((int) x, (int) y)) {
				// The aim point is scaled to 0–1000 across the aim area; a click 150 px into a
				// 300-wide area gives 500.
				int aimX = (int) ((x - area.x()) * 1_000.0 / area.w());
				int aimY = (int) ((y - area.y()) * 1_000.0 / area.h());
				// A shot is sent only with no reload, no cooldown and at least 80 ms since the
				// last local shot. Recoil and the shot effect run only with ammo left, but "shoot"
				// is still sent on an empty magazine.
				if (v.reloadTicks == 0 && v.shotCooldown == 0
						&& System.nanoTime() - lastShotNanos > 80_000_000L) {
					if (v.ammo > 0) {
						lastShotNanos = System.nanoTime();
						presentation.shot(x - bx, y - by);
					}
					input("shoot", ShootingGeometry.encode(aimX, aimY));
				}
			}
		} else if (d.type.equals("monty")) {
			var geometry = BoardGeometry.monty(d, bx, by, bw, bh);
			int cell = geometry.size();
			int start = geometry.x();
			int top = geometry.y();
			// The door index comes from the column, and the last 8 px of each cell are a gap. With
			// cell 100, x-start=250 gives door 2 with remainder 50, which is accepted, while a
			// remainder of 95 is rejected.
			if (y >= top && y < top + BoardGeometry.montyDoorHeight(cell)) {
				int i = (int) ((x - start) / cell);
				if (x >= start && i < d.doors && (x - start) % cell < cell - 8)
					input("choose", i);
			}
		} else if (d.type.equals("whack")) {
			int index = BoardGeometry.whack(d, bx, by, bw, bh).hit(x, y);
			if (index >= 0 && index < d.arcade.holes) {
				presentation.whackClick(index, v.round, x - bx, y - by);
				input("hit", index);
			}
		} else if (d.type.equals("memory")) {
			int index = BoardGeometry
					.memory(d, bx, by, bw, bh, GameLayout.cardSize(GameLayout.board(layout)))
					.hit(x, y);
			if (index >= 0)
				input("flip", index);
		}
		return true;
	}

	/**
	 * The sequence is pre-incremented so each input carries a fresh, strictly rising number.
	 */
	protected final void input(String action, int index) {
		var j = new JsonObject();
		j.addProperty("op", "input");
		j.addProperty("session", session);
		j.addProperty("sequence", ++sequence);
		j.addProperty("action", action);
		j.addProperty("index", index);
		MinigamesClient.send(j);
	}

	/**
	 * Roulette always requests a replay, even in a table session; other table sessions ask to
	 * return to the table instead.
	 */
	protected final void replay() {
		if (d.type.equals("roulette")) {
			var j = new JsonObject();
			j.addProperty("op", "replay");
			j.addProperty("session", session);
			MinigamesClient.send(j);
			return;
		}
		if (tableSession) {
			var j = new JsonObject();
			j.addProperty("op", "table_return");
			j.addProperty("session", session);
			MinigamesClient.send(j);
			return;
		}
		var j = new JsonObject();
		j.addProperty("op", "replay");
		j.addProperty("session", session);
		MinigamesClient.send(j);
	}

	void opponent(JsonObject packet) {
		// No-op by default.
	}

	/**
	 * Russian roulette and mob battle get their own subclasses; every other type uses this class.
	 */
	static GameRuntimeScreen create(GameDocument d, String session, GameView v, Screen parent,
			boolean preview, JsonObject layout) {
		if (d.type.equals("russian_roulette"))
			return new RussianRouletteScreen(d, session, v, parent, preview, layout);
		return d.type.equals("mob_battle") ? new MobBattleScreen(d, session, v, parent, preview, layout)
				: new GameRuntimeScreen(d, session, v, parent, preview, layout);
	}

	private void closePacket() {
		if (closed)
			return;
		closed = true;
		var j = new JsonObject();
		j.addProperty("op", "close");
		j.addProperty("session", session);
		MinigamesClient.send(j);
	}

	/**
	 * Asks for confirmation only for a live, non-preview game the player is in, outside the deck
	 * selection and building phases; roulette never asks.
	 */
	protected boolean exitWarning() {
		return !d.type.equals("roulette") && !preview && !v.done && !v.spectator
				&& !Set.of("deck_select", "deck_build").contains(v.phase);
	}

	private void closeDirect() {
		closePacket();
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void onClose() {
		if (exitWarning()) {
			suspended = true;
			// Suspending first keeps removed() from closing the session while the confirmation
			// screen is open.
			minecraft.gui.setScreen(new GameExitScreen(this, this::closeDirect));
		} else
			closeDirect();
	}

	protected final void openPlayerDecks() {
		// Suspend before the server responds so leaving this screen does not close the session.
		suspended = true;
		MinigamesClient.request("decks_open");
	}

	protected boolean suspended() {
		return suspended;
	}

	/**
	 * The cursor is always restored. A pending suspension is consumed once; otherwise the
	 * presentation is closed and the session is ended.
	 */
	@Override
	public void removed() {
		hideCursor(false);
		if (suspended)
			suspended = false;
		else {
			presentation.close();
			closePacket();
		}
	}

	void table(boolean value, boolean host) {
		tableSession = value;
		tableHost = host;
	}

	protected final void tableManage() {
		var j = new JsonObject();
		j.addProperty("op", "table_manage");
		j.addProperty("session", session);
		MinigamesClient.send(j);
	}

	void notice(String key) {
		transientNotice = Component.translatable("message.lorvifen_minigames." + key);
		// The notice is drawn by drawOverlay for 5 seconds from now.
		noticeUntil = Util.getMillis() + 5_000L;
	}

	@Override
	protected void drawOverlay(GuiGraphicsExtractor g, int mx, int my, float delta) {
		if (transientNotice != null && Util.getMillis() < noticeUntil) {
			g.pose().pushMatrix();
			PortGui.translate(g, 0.0, 0.0, 600.0);
			GameText.centered(g, this.font, transientNotice, logicalWidth / 2, logicalHeight - 15, 0xFFFFBA94);
			g.pose().popMatrix();
		}
	}

	protected boolean defaultPresentation() {
		return true;
	}

	@Override
	protected void drawFrame(GuiGraphicsExtractor g) {
		// Mob Battle keeps the default frame; other games draw a flat backdrop.
		if (d.type.equals("mob_battle"))
			super.drawFrame(g);
		else
			g.fill(0, 0, logicalWidth, logicalHeight, d.type.equals("roulette") ? 0xFF171B18 : 0xE6080B0E);
	}

	@Override
	protected double computeScale() {
		return d.type.equals("roulette") ? RouletteRenderer.scale(this) : super.computeScale();
	}

	@Override
	protected boolean scrollLogical(double x, double y, double h, double amount) {
		// Each roulette handler gets the event first; when it declines, || falls back to the
		// default handling.
		return d.type.equals("roulette") && RouletteRenderer.scroll(d, x, y, amount, bx, by, bw, bh)
				|| super.scrollLogical(x, y, h, amount);
	}

	@Override
	protected boolean releaseLogical(double x, double y, int button) {
		return d.type.equals("roulette") && RouletteRenderer.release(d)
				|| super.releaseLogical(x, y, button);
	}

	@Override
	protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
		return d.type.equals("roulette") && RouletteRenderer.drag(d, y, by, bh)
				|| super.dragLogical(x, y, button, dx, dy);
	}

	@Override
	public void tick() {
		super.tick();
		if (defaultPresentation())
			presentation.tick(v);
	}

	private void hideCursor(boolean hide) {
		// PortInputs is called only when the hidden state actually changes.
		if (cursorHidden != hide) {
			cursorHidden = hide;
			PortInputs.hideCursor(hide);
		}
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// Held keys repeat; only a fresh press of a direction queues a turn.
		if (d.type.equals("snake") && !v.done && !hoverBlocked()) {
			int direction = SnakeRenderer.direction(key);
			if (direction >= 0) {
				// A turn is queued only on the first press of that direction, and it is sent only
				// if snakeMotion accepts it. The key is consumed either way.
				int bit = 1 << direction;
				if ((snakeHeldKeys & bit) == 0) {
					snakeHeldKeys |= bit;
					if (snakeMotion.queueTurn(direction))
						input("snake_turn", direction);
				}
				return true;
			}
		}
		// R triggers a reload in a live shooting game, the same as the reload button.
		if (d.type.equals("shooting") && !v.done && key == SDLScancode.SDL_SCANCODE_R) {
			input("reload", 0);
			return true;
		}
		return super.keyPressed(key, scan, modifiers);
	}

	@Override
	public boolean keyReleased(int key, int scan, int modifiers) {
		if (d.type.equals("snake")) {
			int direction = SnakeRenderer.direction(key);
			if (direction >= 0) {
				// Clearing the bit lets the next press of that direction count as fresh.
				snakeHeldKeys &= ~(1 << direction);
				return true;
			}
		}
		return super.keyReleased(key, scan, modifiers);
	}

	@Override
	protected void beforeReinit() {
		// Clearing the mask on rebuild makes a key held across the rebuild count as a fresh press
		// afterwards.
		snakeHeldKeys = 0;
	}

	Screen returnEditor() {
		return parent;
	}

	GameDocument document() {
		return d;
	}

	GameView view() {
		return v;
	}

}
