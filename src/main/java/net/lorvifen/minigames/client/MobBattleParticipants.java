/*
 * Resolves and draws the two sides of a battle portrait, the local side and the enemy side. The
 * enemy comes from JSON in one of two forms. One is an authored portrait entity type, created on
 * demand with a villager as backup. The other is a real opponent, looked up in the client level by
 * numeric id and UUID. The local side is the client player unless self() received a player
 * description while inactive, in which case a nested instance resolves it as its own enemy.
 * Drawing turns the entity to face the camera inside a scissor box and then restores its pose and
 * name tag; entities that throw while drawing are remembered and skipped.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

final class MobBattleParticipants {
	/**
	 * -1 marks an opponent with no known level entity id.
	 */
	private int id = -1;
	private UUID uuid;
	private String name = "";
	private LivingEntity cached;
	private Level level;
	private LivingEntity fallback;
	private boolean explicitOpponent;
	private String portraitType = "minecraft:villager";
	private boolean authoredPortrait;
	private boolean portraitUnavailable;
	/**
	 * UUIDs of entities whose drawing threw; draw() skips them until the level or the authored
	 * type changes.
	 */
	private final Set<UUID> failed = new HashSet<>();
	private MobBattleParticipants local;
	private boolean ownPlayer;
	/**
	 * Index 0 is the local side and index 1 the enemy, as in every per-side array here.
	 */
	private final float[] emotionScale = {1, 1};
	private final int[] emoteSequence = {-1, -1};
	private final boolean[] animatedEmote = {false, false};

	/**
	 * When active is true, entity(false) and name(false) use the client player and ignore local; a
	 * null player keeps any previous local.
	 */
	void self(JsonObject player, boolean active) {
		ownPlayer = active;
		if (player != null) {
			local = new MobBattleParticipants();
			local.receive(player);
		}
	}

	/**
	 * An object with an "entity" key switches to authored-portrait mode; any other object is read
	 * as an opponent with id, uuid and name.
	 */
	void receive(JsonObject npc) {
		if (npc == null) return;
		if (npc.has("entity")) {
			String received = npc.get("entity").getAsString();
			// Switching from opponent mode, or to a different type, discards the built fallback
			// and failure state so the new type gets a fresh try; resending the same type keeps
			// them.
			if (!authoredPortrait || !portraitType.equals(received)) {
				fallback = null;
				portraitUnavailable = false;
				failed.clear();
			}
			portraitType = received;
			authoredPortrait = true;
			explicitOpponent = false;
			id = -1;
			uuid = null;
			name = npc.has("name") ? npc.get("name").getAsString() : "";
			cached = null;
			return;
		}
		authoredPortrait = false;
		explicitOpponent = true;
		UUID previous = uuid;
		// If any of the three fields is missing or malformed, all three are reset and
		// explicitOpponent stays true, so entity(true) returns null instead of a villager.
		try {
			id = npc.get("id").getAsInt();
			uuid = UUID.fromString(npc.get("uuid").getAsString());
			name = npc.get("name").getAsString();
		} catch (RuntimeException ignored) {
			id = -1;
			uuid = null;
			name = "";
		}
		// The cached entity survives only when the same UUID arrives again.
		if (!Objects.equals(previous, uuid)) cached = null;
	}

	LivingEntity entity(boolean enemy) {
		var mc = Minecraft.getInstance();
		if (!enemy) return !ownPlayer && local != null ? local.entity(true) : mc.player;
		// A level change invalidates every entity built or found in the old level.
		if (level != mc.level) {
			level = mc.level;
			cached = null;
			fallback = null;
			failed.clear();
		}
		if (level == null) return null;
		if (uuid == null) {
			// An opponent without a valid UUID has no portrait at all.
			if (explicitOpponent) return null;
			if (fallback == null) {
				try {
					fallback = MobAiPortraits.create(portraitType);
				} catch (RuntimeException | LinkageError e) {
					Minigames.LOG.warn("AI portrait unavailable: {}", portraitType, e);
				}
				// Only a failed authored type raises the warning; the default non-authored
				// villager portrait never does.
				portraitUnavailable = authoredPortrait && fallback == null;
				if (fallback == null) fallback = EntityTypes.VILLAGER.create(level,
					new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
			}
			return fallback;
		}
		if (mc.player != null && uuid.equals(mc.player.getUUID())) return mc.player;
		// The numeric id is tried first but is accepted only if the UUID matches; otherwise the
		// UUID player lookup is used, and if both miss, the previously cached entity is kept.
		var current = level.getEntity(id);
		if (current instanceof LivingEntity living && uuid.equals(current.getUUID()))
			cached = living;
		else {
			var player = level.getPlayerByUUID(uuid);
			if (player != null) cached = player;
		}
		if (cached != null && cached.isRemoved()) cached = null;
		return cached;
	}

	net.minecraft.network.chat.Component warning() {
		if (!authoredPortrait) return Component.empty();
		// Runs the creation attempt first so portraitUnavailable is current before it is read.
		entity(true);
		return portraitUnavailable
			? Component.translatable("ui.lorvifen_minigames.battle_ai_entity_unavailable", portraitType)
			: Component.empty();
	}

	/**
	 * Precedence for the enemy: generic NPC label, then the unavailable warning, then the authored
	 * name, then the entity's own name, then the received name.
	 */
	net.minecraft.network.chat.Component name(boolean enemy) {
		if (!enemy && !ownPlayer && local != null) return local.name(true);
		if (enemy && !explicitOpponent && !authoredPortrait) return net.lorvifen.minigames.client.MobBattleRenderer.text("battle_npc");
		if (enemy && authoredPortrait) {
			var warning = warning();
			if (!warning.getString().isBlank()) return warning;
		}
		if (enemy && authoredPortrait && !name.isBlank()) return Component.literal(name);
		var entity = entity(enemy);
		return entity != null ? entity.getName() : !name.isBlank() && enemy ? Component.literal(name)
			: net.lorvifen.minigames.client.MobBattleRenderer.text(enemy ? "battle_npc" : "battle_player");
	}

	void emotionScale(boolean enemy, float scale) {
		emotionScale[enemy ? 1 : 0] = Math.max(1, scale);
	}

	/**
	 * The sequence number deduplicates repeated emote messages; it is not stored while the entity
	 * is missing, so the same emote is retried on the next call.
	 */
	void emote(boolean enemy, String emote, int sequence) {
		var side = enemy ? 1 : 0;
		if (sequence == emoteSequence[side]) return;
		var entity = entity(enemy);
		if (entity == null) return;
		emoteSequence[side] = sequence;
		animatedEmote[side] = PlayerAnimatorEmotes.play(entity, emote);
	}

	boolean animatedEmote(boolean enemy) {
		return animatedEmote[enemy ? 1 : 0];
	}

	void clearEmote(boolean enemy) {
		var side = enemy ? 1 : 0;
		PlayerAnimatorEmotes.stop(entity(enemy));
		emoteSequence[side] = -1;
		animatedEmote[side] = false;
	}

	void close() {
		clearEmote(false);
		clearEmote(true);
	}

	void draw(GuiGraphicsExtractor graphics, boolean enemy, int x, int y, int width, int height) {
		draw(graphics, enemy, x, y, width, height, false);
	}

	void draw(GuiGraphicsExtractor graphics, boolean enemy, int x, int y, int width, int height,
		boolean suppressNameTag) {
		var entity = entity(enemy);
		if (entity == null || failed.contains(entity.getUUID())) return;
		var mc = Minecraft.getInstance();
		var storedBody = entity.yBodyRot;
		var storedPreviousBody = entity.yBodyRotO;
		var storedHead = entity.yHeadRot;
		var storedPreviousHead = entity.yHeadRotO;
		var storedYaw = entity.getYRot();
		var storedPreviousYaw = entity.yRotO;
		var storedPitch = entity.getXRot();
		var storedPreviousPitch = entity.xRotO;
		var nameTagVisible = entity.isCustomNameVisible();
		var customName = entity.getCustomName();
		var emphasis = emotionScale[enemy ? 1 : 0];
		// With width 40 and emphasis 1.5, extraX is ceil(40 * 0.5 / 2) + 2 = 12 pixels per side;
		// with height 60, extraTop is ceil(54 * 0.5) + 3 = 30 pixels above.
		var extraX = Math.max(0, (int) Math.ceil(width * (emphasis - 1) / 2)) + 2;
		var extraTop = Math.max(0, (int) Math.ceil((height - 6) * (emphasis - 1))) + 3;
		graphics.nextStratum();
		GameRenderer.scissor(graphics, x - extraX, y - extraTop, x + width + extraX,
			y + height + 3);
		try {
			if (suppressNameTag) {
				entity.setCustomNameVisible(false);
				entity.setCustomName(Component.empty());
			}
			// Face the camera while the portrait is drawn; the original pose is restored below
			entity.yHeadRotO = 180;
			entity.yHeadRot = 180;
			entity.yBodyRotO = 180;
			entity.yBodyRot = 180;
			entity.setYRot(180);
			entity.yRotO = 180;
			entity.setXRot(0);
			entity.xRotO = 0;
			// The scale fits the bounding box in the slot, with 0.7 as a floor for tiny entities:
			// width 40 and height 60 with a 0.6 by 1.95 box give min(32 / 0.96, 54 / 1.95) ≈ 27.7.
			var size = (float) java.lang.Math.min((width - 8) / java.lang.Math.max(0.7, entity.getBbWidth() * 1.6),
				(height - 6) / java.lang.Math.max(0.7, entity.getBbHeight()));
			var scaledSize = java.lang.Math.round(size * emphasis);
			if (emphasis > 1) graphics.outline(x - extraX, y - extraTop, width + extraX * 2,
				height + extraTop + 3, enemy ? 0xFFE79C8D : 0xFF91D8C7);
			PortEntity.submit(graphics, entity, x - extraX, y - extraTop, width + (2 * extraX), height + extraTop + 3,
				java.lang.Math.max(1, scaledSize), x + width / 2f, y + height - 3,
				new Quaternionf().rotationZ((float) java.lang.Math.PI), new Quaternionf(), 0f);
		} catch (RuntimeException | LinkageError e) {
			// A villager fallback has a new UUID, so the next draw tries it instead of being
			// skipped.
			failed.add(entity.getUUID());
			if (enemy && authoredPortrait && entity.getType() != EntityTypes.VILLAGER) {
				portraitUnavailable = true;
				fallback = EntityTypes.VILLAGER.create(level,
					new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
			}
			Minigames.LOG.warn("Participant portrait failed: {}", entity.getUUID(), e);
		} finally {
			// Runs even after a failure, so the live entity never keeps the forced pose, the
			// hidden name or the scissor.
			if (suppressNameTag) {
				entity.setCustomName(customName);
				entity.setCustomNameVisible(nameTagVisible);
			}
			entity.yBodyRot = storedBody;
			entity.yBodyRotO = storedPreviousBody;
			entity.yHeadRot = storedHead;
			entity.yHeadRotO = storedPreviousHead;
			entity.setYRot(storedYaw);
			entity.yRotO = storedPreviousYaw;
			entity.setXRot(storedPitch);
			entity.xRotO = storedPreviousPitch;
			GameRenderer.endScissor(graphics);
		}
	}

	/**
	 * True once any entity has failed to draw in the current level and portrait type.
	 */
	boolean failed() {
		return !failed.isEmpty();
	}
}
