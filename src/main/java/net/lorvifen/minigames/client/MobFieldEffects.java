/*
 * Turns battle cue updates into timed visual events and draws them as camera-facing particle
 * quads, plus a TNT block model. update compares the previous and next battle views, picks cues
 * newer than the last seen sequence and works out each effect's start time. That start can be held
 * back by a unit's entrance, a TNT charge or a row sweep. It also records hit and target times
 * that other client code reads through hitTime, target and targetTime. extractRenderState drops
 * expired events and draws the rest by kind, handing native spell flights to MobIronSpellVisuals.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.minigames.engine.MobBattleCue;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.field.MobFieldLayout;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobEffectStyle;
import net.lorvifen.minigames.model.MobEntrance;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class MobFieldEffects {
  /**
   * Kept in insertion order and capped at 96 by add, so the oldest event is dropped first.
   */
  private final List<Event> events = new ArrayList<>();
  /**
   * Unit uid to the time its entrance animation ends; effects from that unit start no earlier.
   * Entries more than 2000 ms old are pruned at the end of each update.
   */
  private final Map<Integer, Long> arrivals = new HashMap<>();
  /**
   * A LinkedHashMap so that, once more than 96 cue sequences are stored, the oldest inserted one
   * is evicted first.
   */
  private final Map<Integer, Long> hitTimes = new LinkedHashMap<>();
  /**
   * Last impact point per cue uid, pruned only when more than 72 are held.
   */
  private final Map<Integer, Vector3f> targets = new HashMap<>();
  private final Map<Integer, Long> targetTimes = new HashMap<>();
  /**
   * Highest cueSequence already processed; cues at or below it are never replayed.
   */
  private int sequence;
  /**
   * played counts every event ever added; peak is the largest simultaneous event count seen.
   */
  private int played;
  private int peak;
  private final MobIronSpellVisuals spells = new MobIronSpellVisuals();

  int nativeSpellRenders() {
    return spells.rendered();
  }

  /**
   * Slot is clamped to 0..8 and row to at least 0, so out-of-range cues still land on the field.
   */
  private static Vector3f point(MobBattleCue cue) {
    return new Vector3f(
        MobFieldLayout.slotX(Math.max(0, Math.min(8, cue.slot()))),
        1.04F,
        MobFieldLayout.rowZ(Math.max(0, cue.row()), cue.enemy()));
  }

  /**
   * Searches allies, then enemies; the x position comes from the unit's placement within its own
   * side's list. Returns null when the uid is on neither side.
   */
  private static Vector3f unit(MobBattleView view, int uid) {
    for (boolean enemy : new boolean[] {false, true}) {
      for (MobBattleView.Unit unit : enemy ? view.enemies : view.allies) {
        if (unit.uid == uid) {
          return new Vector3f(
              MobFieldLayout.slotX(MobBattlePlacement.slot(enemy ? view.enemies : view.allies, unit)),
              1.24F,
              MobFieldLayout.rowZ(unit.row, enemy));
        }
      }
    }

    return null;
  }

  void update(MobBattleView old, MobBattleView next, MobBattlePresentationSettings settings) {
    long now = Util.getMillis();

    // A sequence that went backwards means the battle was reset, so all state is dropped and
    // nothing is played for this view.
    if (next.cueSequence < sequence) {
      clear();
      sequence = next.cueSequence;
      return;
    }

    // A cue must be newer than both this object's sequence and the old view's, so cues already
    // present in the old view are not replayed.
    List<MobBattleCue> fresh =
        next.cues.stream()
            .filter(candidate -> candidate.sequence() > Math.max(sequence, old.cueSequence))
            .toList();
    // Source cards that have already spawned a TNT charge during this update.
    Set<Integer> charges = new HashSet<>();

    for (MobBattleCue cue : fresh) {
      // Cues whose kind starts with row_ and ends with _field get neither an entrance delay nor an
      // effect.
      if (cue.kind().startsWith("row_") && cue.kind().endsWith("_field")) continue;

      // Wipes every effect, then puts a cloud puff on each unit of the old view; unit(old, uid)
      // finds each one because the loop runs over old's own lists.
      if (cue.kind().equals("round_clear")) {
        clear();

        for (boolean enemy : new boolean[] {false, true}) {
          for (MobBattleView.Unit unit : enemy ? old.enemies : old.allies) {
            Vector3f p = unit(old, unit.uid);
            add(new Event("cloud", "physical", p, p, now, 380, 1F, 0, enemy, 0, unit.uid, ""));
          }
        }

        continue;
      }

      // Records when the arriving unit's entrance ends: the configured duration if positive, else
      // the MobEntrance default for that card.
      if (Set.of("deploy", "summon", "recruit", "resurrect").contains(cue.kind())) {
        MobBattlePresentationSettings.Entrance entrance = settings.card(cue.card());
        arrivals.put(
            cue.uid(),
            now
                + (entrance.duration > 0
                    ? entrance.duration
                    : MobEntrance.of(next.card(cue.card()), cue.kind().equals("summon")).duration()));
      }

      boolean row = cue.kind().startsWith("row_");

      // Row cues always pass; any other kind is drawn only if listed in KINDS.
      if (!row && !KINDS.contains(cue.kind())) continue;

      MobCards.Card source = cue.sourceCard() >= 0 ? next.card(cue.sourceCard()) : null;
      MobBattlePresentationSettings.Effect authored = settings.effect(cue.sourceCard());
      String style = MobEffectStyle.resolve(source, authored.style, cue.kind());
      Vector3f target = point(cue);
      Vector3f from = unit(next, cue.source());
      // A row cast by a native spell aims at the field's centre line instead of the cue's slot.
      if (row && source != null && !source.spell().isEmpty()) target.x = 0F;

      // Fallback chain: the source as placed in the next view, then in the old view, then an
      // off-field point at z -7 or 7 on the source's side.
      if (from == null) from = unit(old, cue.source());

      if (from == null) {
        from = new Vector3f(0F, 1.74F, cue.sourceEnemy() ? -7F : 7F);
      }

      // An effect never starts before its source unit has finished arriving.
      long birth = Math.max(now, arrivals.getOrDefault(cue.source(), now));

      // A cue with a negative source from a non-unit card waits for that card's entrance, at least
      // 180 ms; a card configured with 0 and a default of 120 still waits 180.
      if (cue.source() < 0 && source != null && !source.unit()) {
        birth +=
            Math.max(
                180,
                settings.card(source.id()).duration > 0
                    ? settings.card(source.id()).duration
                    : MobEntrance.of(source, false).duration());
      }

      // Only the first TNT cue per card in this update spawns the thrown charge, aimed midway
      // between the target side's rows 0 and 1. Every TNT cue is then delayed by the charge's 850
      // ms.
      if (source != null && source.item().equals("minecraft:tnt")) {
        if (charges.add(cue.sourceCard())) {
          Vector3f landing =
              new Vector3f(
                  0F,
                  0.34F,
                  (MobFieldLayout.rowZ(0, cue.enemy()) + MobFieldLayout.rowZ(1, cue.enemy())) / 2F);
          add(
              new Event(
                  "tnt_charge",
                  "fire",
                  new Vector3f(from),
                  landing,
                  birth,
                  850,
                  authored.scale,
                  0,
                  cue.enemy(),
                  0,
                  -1,
                  ""));
        }

        birth += 850L;
      }

      // Default lifetime is 1000 ms for native spells, 960 for rows and 700 otherwise; any
      // non-zero authored duration overrides it.
      int dur =
          authored.duration == 0
              ? source != null && !source.spell().isEmpty() ? 1000 : row ? 960 : 700
              : authored.duration;
      // Finds the latest earlier row cue in this batch from the same source card, source, side and
      // row; reduce keeps the last match.
      Optional<MobBattleCue> sweep =
          fresh.stream()
              .filter(
                  record ->
                      record.kind().startsWith("row_")
                          && record.sourceCard() == cue.sourceCard()
                          && record.source() == cue.source()
                          && record.enemy() == cue.enemy()
                          && record.row() == cue.row()
                          && record.sequence() < cue.sequence())
              .reduce((first, replacement) -> replacement);

      // A unit hit that follows a sweep waits until the sweep reaches its slot. With a native
      // spell that is 48% of flight plus rowDelay over the remaining 52%: for 1000 ms, 480 +
      // rowDelay(slot, enemy, 520).
      if (!row && sweep.isPresent()) {
        boolean nativeSpell = source != null && !source.spell().isEmpty();
        int unitDur = authored.duration == 0 ? nativeSpell ? 1000 : 960 : authored.duration;
        birth +=
            (nativeSpell ? Math.round(unitDur * 0.48F) : 0)
                + MobEffectStyle.rowDelay(cue.slot(), cue.enemy(), nativeSpell ? Math.round(unitDur * 0.52F) : unitDur);
      }

      if (!row) {
        targets.put(cue.uid(), new Vector3f(target));
        // Matches the flight fraction in extractRenderState so the recorded hit time falls when
        // the projectile lands. It is 0 when swept or for a support kind without a spell;
        // otherwise 48% for spells, 34% else, e.g. 700 ms gives 238 ms.
        long moveTime =
            (!sweep.isPresent() && (!support(cue.kind()) || source != null && !source.spell().isEmpty()))
                ? Math.round(dur * (source != null && !source.spell().isEmpty() ? 0.48F : 0.34F))
                : 0;
        long delivery = birth + moveTime;
        hitTimes.put(cue.sequence(), delivery);
        targetTimes.put(cue.uid(), delivery);

        while (hitTimes.size() > 96) {
          hitTimes.remove(hitTimes.keySet().iterator().next());
        }

        // Beyond 72 targets, drops those whose unit is absent from the next view and has no live
        // event; target times are trimmed to the same keys.
        if (targets.size() > 72) {
          targets
              .keySet()
              .removeIf(
                  uid -> unit(next, uid) == null && events.stream().noneMatch(event -> event.uid == uid));
          targetTimes.keySet().retainAll(targets.keySet());
        }
      }

      // A swept unit cue becomes impact_<kind>, which skips flight when drawn and lasts dur/3 with
      // a 250 ms floor: 960 gives 320.
      add(
          new Event(
              row
                  ? cue.kind()
                  : sweep.isPresent() ? "impact_" + cue.kind() : cue.kind(),
              style,
              new Vector3f(from),
              target,
              birth,
              row || sweep.isEmpty() ? dur : Math.max(250, dur / 3),
              authored.scale,
              cue.slot(),
              cue.enemy(),
              cue.amount(),
              cue.uid(),
              source == null ? "" : source.spell()));
    }

    sequence = next.cueSequence;
    // Arrivals are only needed while effects could still wait on them.
    arrivals.values().removeIf(value -> now - value > 2000);
  }

  private void add(Event event) {
    if (events.size() >= 96) events.remove(0);
    events.add(event);
    played++;
    peak = Math.max(peak, events.size());
  }

  void extractRenderState(PoseStack pose, PortBuffers buffers, Camera camera) {
    long now = Util.getMillis();
    // Expired events are removed before the survivors are passed to spells.retain.
    events.removeIf(item -> now - item.birth > item.duration);
    spells.retain(events);

    for (Event e : events) {
      // Normalized age; negative while a delayed birth is still ahead, so such events are skipped.
      float t = (float) (now - e.birth) / e.duration;

      if (t < 0F || t > 1F) continue;

      int c = MobEffectStyle.color(e.style);

      if (e.kind.equals("tnt_charge")) {
        // The charge flies during the first 35% of its life on an arc peaking 2 blocks up. After
        // 55%, the overlay u value toggles every 1/24 of the duration.
        float p = Math.min(1F, t / 0.35F);
        Vector3f at =
            new Vector3f(e.from).lerp(e.to, p).add(0, (float) Math.sin(p * Math.PI) * 2F, 0);
        pose.pushPose();
        pose.translate(at.x - 0.4F, at.y, at.z - 0.4F);
        pose.scale(0.8F, 0.8F, 0.8F);
        buffers.block(
            Blocks.TNT.defaultBlockState(),
            pose,
            15728880,
            OverlayTexture.pack(
                OverlayTexture.u(t > 0.55F && (int) (t * 24F) % 2 == 0 ? 1F : 0F),
                OverlayTexture.v(false)));
        pose.popPose();
        billboard(
            pose,
            buffers,
            camera,
            "flame",
            new Vector3f(at).add(0, 0.88F + (1F - t) * 0.25F, 0),
            0.25F,
            0xFFF2C6,
            1F);

        // Five smoke puffs offset 0.2 in phase; each one's rise from 0 to 1 selects frames
        // big_smoke_0 to big_smoke_7 as it fades.
        for (int i = 0; i < 5; i++) {
          float rise = (t + i * 0.2F) % 1F;
          billboard(
              pose,
              buffers,
              camera,
              "big_smoke_" + Math.min(7, (int) (rise * 8F)),
              new Vector3f(at).add((float) Math.sin(i + now * 0.003) * rise * 0.25F, 1F + rise, 0),
              0.1F + rise * 0.23F,
              0xAAA39B,
              (1F - rise) * 0.6F);
        }

        continue;
      }

      if (e.kind.equals("cloud")) {
        for (int i = 0; i < 9; i++) {
          // Steps of about 2.39996 rad (the golden angle) spread the nine puffs evenly while the
          // ring expands.
          float angle = i * 2.39996F;
          float radius = 0.15F + t * 0.9F;
          billboard(
              pose,
              buffers,
              camera,
              "generic_0",
              new Vector3f(e.to)
                  .add((float) Math.cos(angle) * radius, t * 0.8F, (float) Math.sin(angle) * radius),
              0.3F + t * 0.35F,
              0xF2F4F3,
              (1F - t) * 0.75F);
        }

        continue;
      }

      if (e.kind.startsWith("row_")) {
        // For a native spell, the first 48% is the spell's own flight; the rest is rescaled to
        // 0..1 for the sweep.
        if (!e.spell.isEmpty()) {
          if (t < 0.48F) {
            spells.extractRenderState(
                e, e.spell, e.from, e.to, t / 0.48F, Math.round(e.duration * 0.48F), pose, buffers, camera);
            continue;
          }

          t = (t - 0.48F) / 0.52F;
        }

        // The sweep front crosses from the slot 0 or slot 8 edge to its mirror over the first 60%
        // of t. Each of 32 columns lights when the front passes and fades over 0.4; column 31
        // starts at 0.6 and is gone at 1.0.
        float first = MobFieldLayout.slotX(e.enemy ? 0 : 8), last = -first;
        float sweep = first + (last - first) * Math.min(1F, t / 0.6F);

        for (int i = 0; i < 32; i++) {
          float x = first + (last - first) * i / 31F,
              age = (t - (float) i / 31F * 0.6F) / 0.4F;

          if (age < 0F || age > 1F) continue;

          for (int front = 0; front < 3; front++) {
            float z = e.to.z + (front - 1) * 0.48F, y =
                0.39999998F + (e.style.equals("fire") ? 0.5F : 0.15F);
            billboard(
                pose,
                buffers,
                camera,
                sprite(e.style),
                new Vector3f(x, y + (float) Math.sin(i * 2 + now * 0.014) * 0.12F, z),
                e.size * (e.style.equals("fire") ? 0.85F : 0.48F),
                c,
                (1F - age) * 0.95F);
          }
        }

        // A seven-sprite column rides the front and fades out by t = 0.65.
        if (t < 0.65F) {
          for (int i = 0; i < 7; i++) {
            billboard(
                pose,
                buffers,
                camera,
                sprite(e.style),
                new Vector3f(sweep, 0.64F + i * 0.19F, e.to.z + (i % 3 - 1) * 0.35F),
                e.size * 0.65F,
                c,
                Math.min(1F, (0.65F - t) * 5F));
          }
        }

        continue;
      }

      boolean impact = e.kind.startsWith("impact_");
      String vanilla = impact ? e.kind.substring(7) : e.kind;
      boolean niche = support(vanilla);
      // Flight fraction: 0 for impacts and for support kinds without a spell, 0.48 with a spell,
      // 0.34 otherwise.
      float flight = impact ? 0F : !e.spell.isEmpty() ? 0.48F : niche ? 0F : 0.34F;

      // When spells declines to draw, the generic trail below is used instead.
      if (!e.spell.isEmpty()
          && t < flight
          && spells.extractRenderState(e, e.spell, e.from, e.to, t / flight, Math.round(e.duration * flight), pose, buffers, camera))
        continue;

      // Storm draws a 24-point jagged bolt with fixed ends; the jitter changes every 65 ms.
      if (e.style.equals("storm") && t < 0.48F) {
        for (int i = 0; i < 24; i++) {
          float p = i / 23F;
          Vector3f s = new Vector3f(e.from).lerp(e.to, p);

          if (i > 0 && i < 23)
            s.add((float) Math.sin(i * 13.7 + Math.floor(now / 65.0)) * 0.22F, (float) Math.cos(i * 8.1) * 0.22F, 0);

          billboard(
              pose,
              buffers,
              camera,
              "spark_2",
              s,
              e.size * 0.18F,
              c,
              Math.min(1F, (0.48F - t) * 4F));
        }
      }

      if (t < flight) {
        float p = t / flight;
        // Nine trailing sprites, each 0.035 further behind along the arc, smaller and fainter.
        for (int i = 0; i < 9; i++) {
          float trail = Math.max(0F, p - i * 0.035F);
          Vector3f a =
              new Vector3f(e.from)
                  .lerp(e.to, trail)
                  .add(0, (float) Math.sin(trail * Math.PI) * 0.65F, 0);
          billboard(
              pose,
              buffers,
              camera,
              sprite(e.style),
              a,
              e.size * (0.36F - i * 0.025F),
              c,
              1F - i * 0.085F);
        }

        continue;
      }

      // p is progress through the impact phase after flight.
      float p = (t - flight) / (1F - flight), fade = 1F - p;
      Vector3f center = e.to;

      // Protective and marking kinds show a ring of 16 sprites around the target.
      if (Set.of("armor", "shield", "shield_hit", "lock", "mark", "bounty", "rearm").contains(vanilla)) {
        for (int i = 0; i < 16; i++) {
          double a = i * Math.PI / 8;
          billboard(
              pose,
              buffers,
              camera,
              "enchanted_hit",
              new Vector3f(center)
                  .add((float) Math.cos(a) * 0.62F, (float) Math.sin(a) * 0.75F, 0),
              e.size * 0.22F,
              c,
              fade);
        }
      } else if (Set.of("damage", "armor_hit", "bleed_tick").contains(vanilla) && Set.of("steel", "physical").contains(e.style)) {
        billboard(
            pose,
            buffers,
            camera,
            "sweep_" + Math.min(7, (int) (p * 8F)),
            center,
            e.size * 1.5F,
            c,
            fade);
      }

      // Support kinds rise in a tight column; others burst outward. Void spirals inward, and water
      // arcs higher.
      int particles = niche ? 14 : 18;

      for (int i = 0; i < particles; i++) {
        float angle = i * 2.39996F + (e.style.equals("void") ? p * 5F : 0F);
        float radius =
            e.style.equals("void") ? 1.05F - p * 0.85F : (niche ? 0.55F : 0.14F) + p * (niche ? 0.15F : 1F);
        float y =
            e.style.equals("water")
                ? (float) Math.sin(p * Math.PI) * 1.2F
                : niche ? p * 1.4F : (float) Math.sin(p * Math.PI) * 0.7F;
        Vector3f a =
            new Vector3f(center)
                .add(
                    (float) Math.cos(angle) * radius,
                    y + (i % 3 - 1) * 0.15F,
                    (float) Math.sin(angle) * radius);
        billboard(
            pose,
            buffers,
            camera,
            sprite(e.style),
            a,
            e.size * (e.style.equals("fire") ? 0.5F : 0.22F) * (1F - p * 0.4F),
            c,
            fade);
      }

      if (e.style.equals("fire")) {
        for (int i = 0; i < 5; i++) {
          billboard(
              pose,
              buffers,
              camera,
              "big_smoke_" + (i % 4),
              new Vector3f(center).add((i - 2) * 0.23F, p * 1.8F, 0),
              e.size * (0.3F + p * 0.25F),
              0x847C75,
              fade * 0.4F);
        }
      }
    }
  }

  /**
   * Support kinds have no projectile flight unless cast as a native spell.
   */
  private static boolean support(String kind) {
    return Set.of(
            "boost",
            "engine",
            "heal",
            "vitality",
            "vitality_tick",
            "armor",
            "shield",
            "lock",
            "reset",
            "purify",
            "poison",
            "bleeding",
            "banish",
            "consume",
            "resurrect")
        .contains(kind);
  }

  private static String sprite(String style) {
    return switch (style) {
      case "fire" -> "flame";
      case "water" -> "bubble";
      case "frost" -> "generic_7";
      case "nature" -> "glitter_3";
      case "venom", "void" -> "spell_0";
      default -> "spark_2";
    };
  }

  /**
   * Draws one square particle texture of half-width size at a point, rotated by the camera so it
   * faces the viewer, at full brightness 15728880. Near-invisible sprites are skipped.
   */
  private static void billboard(
      PoseStack pose,
      PortBuffers buffers,
      Camera camera,
      String sprite,
      Vector3f at,
      float size,
      int color,
      float alpha) {
    if (alpha <= 0.01F) return;

    // Identifiers are cached in the static TEXTURES map per sprite name.
    Identifier texture =
        TEXTURES.computeIfAbsent(
            sprite,
            value -> Identifier.withDefaultNamespace("textures/particle/" + value + ".png"));
    VertexConsumer out = buffers.getBuffer(RenderTypes.entityTranslucent(texture));
    pose.pushPose();
    pose.translate(at.x, at.y, at.z);
    pose.rotate(camera.rotation());
    Matrix4f m = pose.last().pose();
    // Alpha is clamped to 0..255 and ORed as the top byte over the 24-bit color.
    int argb = (Math.min(255, Math.max(0, (int) (alpha * 255F))) << 24) | color;
    vertex(out, m, -size, -size, 0, 0, 1, argb);
    vertex(out, m, size, -size, 0, 1, 1, argb);
    vertex(out, m, size, size, 0, 1, 0, argb);
    vertex(out, m, -size, size, 0, 0, 0, argb);
    pose.popPose();
  }

  private static void vertex(
      VertexConsumer out,
      Matrix4f m,
      float x,
      float y,
      float z,
      float u,
      float v,
      int color) {
    out.addVertex(m, x, y, z)
        .setColor(color)
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(15728880)
        .setNormal(0, 1, 0);
  }

  /**
   * An unknown sequence reports the current time, as if its hit were immediate.
   */
  long hitTime(int sequence) {
    return hitTimes.getOrDefault(sequence, Util.getMillis());
  }

  /**
   * Null when no target was recorded for the uid or it was pruned.
   */
  Vector3f target(int uid) {
    return targets.get(uid);
  }

  long targetTime(int uid) {
    return targetTimes.getOrDefault(uid, Util.getMillis());
  }

  /**
   * Resets all effect state; played and peak keep counting.
   */
  void clear() {
    events.clear();
    arrivals.clear();
    targets.clear();
    targetTimes.clear();
    hitTimes.clear();
    spells.clear();
  }

  int active() {
    return events.size();
  }

  int played() {
    return played;
  }

  int peak() {
    return peak;
  }

  private record Event(
      String kind,
      String style,
      Vector3f from,
      Vector3f to,
      long birth,
      int duration,
      float size,
      int slot,
      boolean enemy,
      int amount,
      int uid,
      String spell) {}

  /**
   * Non-row cue kinds that produce an effect; any other kind is ignored in update.
   */
  private static final Set<String> KINDS =
      Set.of(
          "damage",
          "bleed_tick",
          "shield_hit",
          "armor_hit",
          "boost",
          "engine",
          "vitality",
          "vitality_tick",
          "poison",
          "bleeding",
          "lock",
          "purify",
          "armor",
          "shield",
          "heal",
          "reset",
          "consume",
          "banish",
          "move",
          "resurrect",
          "mark",
          "bounty",
          "rearm");
  /**
   * Static cache shared by every instance.
   */
  private static final Map<String, Identifier> TEXTURES = new HashMap<>();
}
