/*
 * Keeps one client-side living entity per battlefield uid for drawing card models, and remembers
 * which uids failed so they are not tried again every frame. get builds an entity the first time a
 * uid is asked for, using the card's entity id, and stores it. retain drops the entries whose uids
 * have left the field, and clear drops all of them; both pass each removed model to
 * DrmGeckoModels.release. The static helpers give scale and box size, using card.model() when it
 * is present.
 */
package net.lorvifen.minigames.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

final class MobSceneModels {
	/**
	 * Cached entities by uid; a uid is never in both this map and failed at once, because fail
	 * removes the entry and get stores only after the failed check.
	 */
	private final Map<Integer, LivingEntity> models = new HashMap<>();
	private final Set<Integer> failed = new HashSet<>();

	/**
	 * A missing level or an id that cannot be parsed or is not registered returns null without
	 * marking a failure, so it is tried again later; a non-living entity or a caught exception
	 * marks the uid as failed.
	 */
	LivingEntity get(int uid, MobCards.Card card) {
		if (failed.contains(uid))
			return null;
		LivingEntity result = models.get(uid);
		if (result != null)
			return result;
		try {
			ClientLevel level = Minecraft.getInstance().level;
			Identifier key = Identifier.tryParse(card.entity());
			if (level == null || key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key))
				return null;
			// cobblemon:pokemon entities are built through ModCardModels from the card properties,
			// and every other type is created with the LOAD spawn reason.
			Entity entity = card.entity().equals("cobblemon:pokemon")
					? ModCardModels.pokemon(level, card.properties())
					: ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(key)).create(level,
							new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
			if (entity instanceof LivingEntity living) {
				MobNativeAppearance.apply(living, card.properties());
				models.put(uid, living);
				return living;
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
			Minigames.LOG.warn("Cannot create battlefield model {}", card.entity(), ex);
		}
		failed.add(uid);
		return null;
	}

	/**
	 * Lets the caller mark a uid as failed after a model was created, releasing and removing the
	 * cached entity.
	 */
	void fail(int uid) {
		DrmGeckoModels.release(models.remove(uid));
		failed.add(uid);
	}

	void retain(Set<Integer> active) {
		models.entrySet().removeIf(entry -> {
			if (active.contains(entry.getKey()))
				return false;
			DrmGeckoModels.release(entry.getValue());
			return true;
		});
		// Failure marks are pruned too, so a uid that comes back to the field gets a new attempt.
		failed.retainAll(active);
	}

	void clear() {
		models.values().forEach(DrmGeckoModels::release);
		models.clear();
		failed.clear();
	}

	static float scale(LivingEntity entity, MobCards.Card card) {
		return card.model() == null ? scale(entity) : DrmGeckoModels.scale(card.model());
	}

	static float height(LivingEntity entity, MobCards.Card card) {
		return card.model() == null ? entity.getBbHeight() : card.model().height();
	}

	static float width(LivingEntity entity, MobCards.Card card) {
		return card.model() == null ? entity.getBbWidth() : card.model().width();
	}

	// Fits the entity's collision box into the slot, never enlarging past 1.4x.
	static float scale(LivingEntity entity) {
		// Sizes below 0.4 count as 0.4; for example a box 2.0 tall and 0.6 wide gives min(1.3,
		// 2.75), which is 1.3.
		return (float) Math.min(1.4, Math.min(2.6 / Math.max(.4, entity.getBbHeight()),
				1.65 / Math.max(.4, entity.getBbWidth())));
	}
}
