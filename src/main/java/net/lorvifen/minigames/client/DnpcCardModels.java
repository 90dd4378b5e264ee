package net.lorvifen.minigames.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.LivingEntity;

/**
 * Living models for authored cards. A card with a DNPC template is drawn as that template's NPC
 * from the optional lorvifen_npc mod, reached by reflection; without the mod, or once the template
 * failed, the card's own entity stands in as the fallback.
 */
final class DnpcCardModels {
    private static final Identifier NPC = Identifier.fromNamespaceAndPath("lorvifen_npc", "npc");
    /** When each card's template last failed to build or render; the card uses its fallback meanwhile. */
    private static final Map<String, Long> failed = new HashMap<>();
    private static final long RETRY_MILLIS = 30_000L;
    /** Fallback models made for template cards. Weak keys: the callers' caches own the entities. */
    private static final Map<LivingEntity, MobCards.Card> fallbacks = new WeakHashMap<>();
    /** Whether lorvifen_npc and its entry points resolve; looked up once until clear. */
    private static Boolean npcMod;

    private static String key(MobCards.Card card) { var a = card.authored().appearance; return card.id() + "|" + a.dnpcTemplate + "|" + a.dnpcSettings.hashCode(); }
    private static boolean template(MobCards.Card card) { return !card.authored().appearance.dnpcTemplate.isBlank(); }
    private static boolean npcMod() {
        if (npcMod == null) try {
            Class.forName("net.lorvifen.npc.NpcSettings").getMethod("fromJson", String.class);
            npcMod = Minigames.loaded.test("lorvifen_npc") && BuiltInRegistries.ENTITY_TYPE.containsKey(NPC);
        } catch (ReflectiveOperationException | LinkageError missing) { npcMod = false; }
        return npcMod;
    }

    /** True when the card has a template that lorvifen_npc can build and that has not failed. */
    static boolean available(MobCards.Card card) { return template(card) && !failed.containsKey(key(card)) && npcMod(); }

    /**
     * A new model for the card in the current level, or null without a level or when nothing can be
     * built. fallback skips the template. Template gear goes on before the card's own slots, so
     * those override it.
     */
    static LivingEntity create(MobCards.Card card, boolean fallback) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        MobAuthoredCard.Appearance a = card.authored().appearance;
        LivingEntity entity = null;
        if (!fallback && available(card)) try { entity = npc(level, a.dnpcSettings); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ex) { Minigames.LOG.warn("Cannot build DNPC card model {}", a.dnpcTemplate, ex); fail(card); }
        if (entity == null) {
            try { entity = entity(level, card); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ex) { Minigames.LOG.warn("Cannot create card model {}", card.entity(), ex); }
            if (entity == null) return null;
            if (template(card)) fallbacks.put(entity, card);
        }
        if (template(card) && a.templateEquipment) CardEquipment.apply(entity, CardEquipment.template(a.dnpcEquipment));
        CardEquipment.apply(entity, a.equipment);
        return entity;
    }

    /** The template's NPC: its settings are parsed by lorvifen_npc and handed to a new NPC entity. */
    private static LivingEntity npc(ClientLevel level, String settings) throws ReflectiveOperationException {
        Class<?> type = Class.forName("net.lorvifen.npc.NpcSettings");
        Object parsed = type.getMethod("fromJson", String.class).invoke(null, settings);
        Entity created = BuiltInRegistries.ENTITY_TYPE.getValue(NPC).create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        if (!(created instanceof LivingEntity living)) throw new IllegalStateException("lorvifen_npc:npc is not living");
        living.getClass().getMethod("setSettings", type).invoke(living, parsed);
        PortEntities.prepare(living);
        return living;
    }

    /** The card's own entity, as the battlefield builds it; null for an unknown or non-living type. */
    private static LivingEntity entity(ClientLevel level, MobCards.Card card) throws ReflectiveOperationException {
        Identifier key = Identifier.tryParse(card.entity());
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return null;
        Entity created = card.entity().equals("cobblemon:pokemon") ? ModCardModels.pokemon(level, card.properties())
                : BuiltInRegistries.ENTITY_TYPE.getValue(key).create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        if (!(created instanceof LivingEntity living)) return null;
        MobNativeAppearance.apply(living, card.properties());
        return living;
    }

    /** Marks the card's template as failed; later models use the fallback entity. */
    static void fail(MobCards.Card card) { if (template(card)) failed.put(key(card), Util.getMillis()); }

    /**
     * True for a fallback model whose template failed at least 30 seconds ago: the failure is
     * forgotten and the caller drops the model, so the next one tries the template again.
     */
    static boolean retry(LivingEntity entity) {
        MobCards.Card card = fallbacks.get(entity); Long at = card == null ? null : failed.get(key(card));
        if (at == null || Util.getMillis() - at < RETRY_MILLIS) return false;
        failed.remove(key(card)); fallbacks.remove(entity); return true;
    }

    /** Forgets failures and fallbacks and looks the mod up again, as after new card definitions. */
    static void clear() { failed.clear(); fallbacks.clear(); npcMod = null; }

    private DnpcCardModels() {}
}
