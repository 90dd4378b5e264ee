/*
 * Draws the battle as a 3D scene inside a GUI rectangle. It keeps an orbit camera that pointer
 * drags, scrolls and presets move, and a showcase camera can override it. update diffs two battle
 * views into slide, drop-in and sink animations plus attack timestamps. extractRenderState
 * rebuilds the camera matrices and the screen-space hit boxes every frame. project, inspect,
 * unitAt, rowAt, socketAt and the other query methods read that last frame's matrices and boxes,
 * so their answers only match what was last drawn. Badges, status icons and row-effect labels are
 * then painted in 2D over the submitted scene.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleCue;
import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleRemains;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobRowEffects;
import net.lorvifen.minigames.engine.MobStratagems;
import net.lorvifen.minigames.field.MobFieldLayout;
import net.lorvifen.minigames.field.MobFieldMaps;
import net.lorvifen.minigames.field.MobFieldSettings;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobEntrance;
import net.lorvifen.minigames.model.MobMachineAppearance;
import net.lorvifen.minigames.model.MobMachineGeometry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class MobBattleScene implements AutoCloseable {
    private MobBattleView renderedState;
    private final MobRowEffectRenderer rowEffects = new MobRowEffectRenderer();
    private static final Identifier SHADOW = Identifier.withDefaultNamespace("textures/misc/shadow.png"), WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    private static int nextTexture;
    private final Identifier texture = Identifier.parse("lorvifen_minigames:battle_scene_" + nextTexture++);
    private final MobSceneModels models = new MobSceneModels();
    private final List<Hit> hits = new ArrayList<>();
    private final List<StatusHit> statusHits = new ArrayList<>();
    private final MobFieldTerrain terrain = new MobFieldTerrain();
    private final MobShowcaseCamera showcaseCamera = new MobShowcaseCamera();
    private final MobFieldEffects effects = new MobFieldEffects();
    /**
     * Unit uid to the millis of its latest attack-like cue; the mesh and model renderers receive
     * it to time attack animations, and 0 when absent.
     */
    private final Map<Integer, Long> attacks = new HashMap<>();
    /**
     * In-flight slot changes keyed by uid; animated removes an entry once it completes.
     */
    private final Map<Integer, Motion> motions = new HashMap<>();
    /**
     * Units that left the field, kept drawn for 450 ms while they sink and shrink.
     */
    private final List<Departed> departing = new ArrayList<>();
    /**
     * Rebuilt each frame in extractRenderState: combined (projection times view) drives ndc and
     * project, and inverse drives ray unprojection.
     */
    private final Matrix4f projection = new Matrix4f(), view = new Matrix4f(), combined = new Matrix4f(), inverse = new Matrix4f();
    private final SceneCamera camera = new SceneCamera();
    /**
     * x, y, w, h is the field's screen rectangle from the last render. pointer holds the pressed
     * button or -1. mode 0 is free orbit, and only there do drags rotate the camera.
     */
    private int x, y, w, h; private float yaw = 10, pitch = 48, distance = 26; private double downX, downY; private int pointer = -1, mode; private boolean moved;
    MobFieldEffects effects() { return effects; }
    boolean active() { return MinigamesClientConfig.entityModels(); }
    MobFieldMaps.Field field() { return terrain.field(); }
    void configureField(MobFieldSettings settings, long seed) { terrain.configure(settings, seed); showcaseCamera.configure(settings); }
    /**
     * Half-open bounds, so a point at exactly x + w or y + h is outside.
     */
    boolean contains(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    void reset() { showcaseCamera.cancel(); mode = 0; yaw = 10; pitch = 48; distance = 26; }
    /**
     * Mode 1 looks almost straight down; 89.5 rather than 90 keeps the view direction off the
     * (0,1,0) up vector that lookAt uses. Any other value gives the angled 35/50/28 view.
     */
    void preset(int value) { showcaseCamera.cancel(); mode = value; yaw = value == 1 ? 0 : 35; pitch = value == 1 ? 89.5f : 50; distance = value == 1 ? 26 : 28; }
    int cameraMode() { return mode; } float yaw() { return yaw; } float distance() { return distance; }
    void press(double px, double py, int button) { showcaseCamera.cancel(); pointer = button; downX = px; downY = py; moved = false; }
    boolean pointer() { return pointer >= 0; } boolean dragging() { return pointer >= 0 && moved; }
    /**
     * moved latches true once the pointer strays more than 3 pixels from the press point and stays
     * true until the next press. Each pixel turns yaw by .55 degrees, and pitch changes by .4 per
     * pixel within 22 to 80; dy = 10 from pitch 48 gives 44.
     */
    void drag(double px, double py, double dx, double dy) { moved |= Math.hypot(px - downX, py - downY) > 3; if (moved && mode == 0) { yaw -= (float) dx * .55f; pitch = Math.max(22, Math.min(80, pitch - (float) dy * .4f)); } }
    /**
     * Only the button that started the press ends it; any other button returns false and leaves
     * the press active.
     */
    boolean release(int button) { if (pointer != button) return false; pointer = -1; return true; } boolean moved() { return moved; }
    /**
     * Each scroll step scales distance by .86, so one step from 26 gives about 22.36. Negative
     * scroll zooms out, and the result is clamped to 9.5 to 48.
     */
    void zoom(double scroll) { showcaseCamera.cancel(); distance = Math.max(9.5f, Math.min(48, distance * (float) Math.pow(.86, scroll))); }
    /**
     * World position of a unit's pad centre: x comes from its placement slot within its side's
     * list, y sits at the ground height .24, and z comes from its row and side.
     */
    private static Vector3f position(MobBattleView state, MobBattleView.Unit unit, boolean enemy) { return new Vector3f(MobFieldLayout.slotX(MobBattlePlacement.slot(enemy ? state.enemies : state.allies, unit)), .24f, MobFieldLayout.rowZ(unit.row, enemy)); }
    void update(MobBattleView old, MobBattleView next, MobBattlePresentationSettings settings) {
        effects.update(old, next, settings);
        // Only cues newer than the old view's sequence and carrying a source unit stamp an attack
        // time, and only for the listed attack-like kinds.
        for (MobBattleCue cue : next.cues) if (cue.sequence() > old.cueSequence && cue.source() >= 0 && Set.of("damage", "row_blast", "row_damage", "drain", "poison", "bleeding", "lock", "order", "siege_load").contains(cue.kind())) attacks.put(cue.source(), Util.getMillis());
        // Attack stamps for uids present on neither side of the new view are dropped.
        attacks.keySet().removeIf(uid -> next.allies.stream().noneMatch(u -> u.uid == uid) && next.enemies.stream().noneMatch(u -> u.uid == uid));
        // A newer round_clear cue marks a full reset: departures are not queued, and pending
        // animations are wiped below.
        long now = Util.getMillis(); boolean cleanup = next.cues.stream().anyMatch(c -> c.sequence() > old.cueSequence && c.kind().equals("round_clear"));
        for (boolean enemy : new boolean[]{false, true}) {
            List<MobBattleView.Unit> before = enemy ? old.enemies : old.allies, after = enemy ? next.enemies : next.allies;
            for (MobBattleView.Unit unit : after) {
                if (unit.openingTactic) continue;
                Optional<MobBattleView.Unit> previous = before.stream().filter(u -> u.uid == unit.uid).findFirst();
                // A unit new to the view starts 4 units above its pad, so its entry plays as a
                // drop.
                Vector3f to = position(next, unit, enemy), from = previous.map(u -> position(old, u, enemy)).orElseGet(() -> new Vector3f(to).add(0, 4, 0));
                // Moves within the field last 300 ms. A new arrival uses the card's configured
                // duration when it is positive, otherwise the entrance's own duration. No motion
                // is stored when the position is unchanged.
                if (!from.equals(to)) motions.put(unit.uid, new Motion(from, to, now, previous.isEmpty() ? settings.card(unit.card).duration > 0 ? settings.card(unit.card).duration : MobEntrance.of(next.card(unit.card), unit.token).duration() : 300));
            }
            // The sink animation's start is the later of now and effects.targetTime for that uid.
            // Until then p stays 0 and the unit is drawn at full size.
            for (MobBattleView.Unit unit : before) if (!unit.openingTactic && after.stream().noneMatch(u -> u.uid == unit.uid) && !cleanup) departing.add(new Departed(unit, enemy, position(old, unit, enemy), Math.max(now, effects.targetTime(unit.uid))));
        }
        // The model cache keeps entities only for uids still on the field or still departing.
        if (cleanup) { departing.clear(); motions.clear(); } HashSet<Integer> active = new HashSet<>(); next.allies.forEach(u -> active.add(u.uid)); next.enemies.forEach(u -> active.add(u.uid)); departing.forEach(u -> active.add(u.unit.uid)); models.retain(active);
    }
    private Vector3f animated(MobBattleView state, MobBattleView.Unit unit, boolean enemy) {
        Motion motion = motions.get(unit.uid); if (motion == null) return position(state, unit, enemy);
        // Fraction of the motion elapsed, clamped to 1; with duration 300 and 75 ms gone, p = .25
        // eases to .25*.25*2.5 = .15625.
        float p = Math.min(1, (float) (Util.getMillis() - motion.birth) / motion.duration);
        // Smoothstep easing between the old and new slot positions.
        if (p >= 1) { motions.remove(unit.uid); return motion.to; } return new Vector3f(motion.from).lerp(motion.to, p * p * (3 - 2 * p));
    }
    /**
     * Per frame it builds the camera and submits terrain, row effects, stratagems, remains,
     * placement pads, units, departing units and field effects, flushing the buffers between
     * layers. It then sorts the hit boxes and paints 2D badges over the result. mx and my are the
     * mouse position and selected is the hand index, or -1.
     */
    void extractRenderState(GuiGraphicsExtractor g, GameDocument document, GameView game, MobBattleRenderer.Layout layout, int mx, int my, int selected) {
        // The field rectangle spans from the top of row 0 to the bottom of row 3.
        Minecraft mc = Minecraft.getInstance(); MobBattleView state = game.battle; renderedState = state; x = layout.fieldX(); y = layout.rowY(0); w = layout.fieldW(); h = layout.rowY(3) + layout.rowHeight() - y;
        var filmCamera = showcaseCamera.sample(Util.getMillis(), game.spectator);
        if (filmCamera != null) { yaw = filmCamera.yaw(); pitch = filmCamera.pitch(); distance = filmCamera.distance(); }
        float yawRadians = (float) Math.toRadians(yaw), pitchRadians = (float) Math.toRadians(pitch);
        // The eye sits on a sphere of radius distance, lifted by 1; at yaw 10, pitch 48, distance
        // 26 the horizontal radius is about 17.4 and y is about 20.3. It looks at (0,.8,0).
        Vector3f eye = new Vector3f((float) Math.sin(yawRadians) * (float) Math.cos(pitchRadians) * distance, 1 + (float) Math.sin(pitchRadians) * distance, (float) Math.cos(yawRadians) * (float) Math.cos(pitchRadians) * distance);
        // The perspective uses a 38 degree vertical field of view and the rectangle's aspect
        // ratio. The Camera gets the same yaw and pitch, derived from the eye-to-target direction,
        // so the entity renderers agree with the view matrix.
        projection.identity().perspective((float) Math.toRadians(38), (float) w / h, .1f, 120); view.identity().lookAt(eye, new Vector3f(0, .8f, 0), new Vector3f(0, 1, 0)); combined.set(projection).mul(view); inverse.set(combined).invert(); Vector3f direction = new Vector3f(0, .8f, 0).sub(eye); camera.place(eye, (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)), (float) -Math.toDegrees(Math.atan2(direction.y, Math.hypot(direction.x, direction.z))));
        // hits is emptied here and refilled by hit() for each unit drawn this frame.
        g.nextStratum(); hits.clear(); SubmitNodeStorage nodes = new SubmitNodeStorage(); PortBuffers buffers = new PortBuffers(nodes, camera); PoseStack pose = new PoseStack();
        // The view matrix is baked into the pose, so every renderer below submits plain world
        // coordinates.
        pose.last().pose().mul(view);
        pose.last().normal().set(new Matrix3f(view));
        terrain.extractRenderState(pose, buffers); buffers.endBatch(); rowEffects.extractRenderState(state, pose, buffers, camera); buffers.endBatch(); MobStratagemDisplay.scene(pose, buffers, game); buffers.endBatch();
        // A remains index packs row * 9 + slot; index 12 lands on row 1, slot 3.
        for (boolean enemy : new boolean[]{false, true}) for (Integer remain : MobBattleRemains.slots(state, enemy)) { int index = remain; quad(pose, buffers, Identifier.parse("minecraft:textures/block/mycelium_top.png"), MobFieldLayout.slotX(index % 9) - .72f, MobFieldLayout.rowZ(index / 9, enemy) - .55f, 1.44f, 1.1f, 0xFFB4BE83); }
        // The side chosen for the selected card also picks which side's sockets are hovered and
        // which rows get pads.
        boolean destination = selected >= 0 && selected < state.hand.size() && MobBattlePlacement.side(state, state.hand.get(selected), false);
        int hovered = socketAt(mx, my, destination);
        // Placement pads appear only on the player's own turn with no pass, no pending choice and
        // no card yet played. The hovered socket is matched through the same row * 9 + slot index.
        if (game.phase.equals("battle") && state.turn == 0 && !state.passed && state.pending == null && selected >= 0 && selected < state.hand.size() && !state.cardPlayed) for(int row=0; row<2; row++) for(int slot=0; slot<9; slot++) if(MobBattlePlacement.canPlace(state, state.hand.get(selected), row, slot, false)) quad(pose, buffers, WHITE, MobFieldLayout.slotX(slot)-.85f, MobFieldLayout.rowZ(row, destination)-1.325f, 1.7f, 2.65f, row*9+slot==hovered?0xAA8BD6B5:0x224C8D73);
        // Target highlights apply only while a pending effect belongs to the player's side.
        List<MobBattleView.Unit> legal = state.pending != null && !state.pending.enemy ? MobBattleEffects.targets(state, state.pending) : List.of();
        // Enemies go first, so hit boxes and draws come before the allies'.
        for (boolean enemy : new boolean[]{true, false}) for (MobBattleView.Unit unit : enemy ? state.enemies : state.allies) {
            if (unit.openingTactic) continue; Vector3f at = animated(state, unit, enemy); quad(pose, buffers, SHADOW, at.x - .72f, at.z - .55f, 1.44f, 1.1f, 0x70000000);
            // A locked unit gets a frame of four .07-wide strips around its 1.7 by 2.65 pad.
            if (unit.locked) { float left=at.x-.85f, back=at.z-1.325f, padW=1.7f, pd=2.65f; for(float dx: new float[]{0,padW-.07f}) quad(pose, buffers, WHITE, left+dx, back, .07f, pd, 0xE6F1C571); for(float dz: new float[]{0,pd-.07f}) quad(pose, buffers, WHITE, left, back+dz, padW, .07f, 0xE6F1C571); }
            // Highlight alpha is fixed at 0x55, with the RGB taken from the target colour or the
            // default gold.
            boolean targetable = legal.stream().anyMatch(u->u.uid==unit.uid); if(targetable || !enemy && game.phase.equals("battle") && state.turn==0 && state.pending==null && MobBattleGuidance.ready(state, unit)) quad(pose, buffers, WHITE, at.x-1, at.z-.8f, 2, 1.6f, 0x55000000+((targetable?MobBattleGuidance.targetColor(state):0xFFF0D49A)&0xFFFFFF));
            // The entrance scale applies only while a motion is a drop, that is one starting more
            // than 1 above its end, as new arrivals do.
            Motion motion = motions.get(unit.uid); float entranceScale = motion != null && motion.from.y > motion.to.y + 1 ? (float) MobEntrance.of(state.card(unit.card), unit.token).scale(Math.min(1, (double) (Util.getMillis()-motion.birth)/motion.duration)) : 1f;
            LivingEntity entity = drawUnit(pose, buffers, document, unit, enemy, at, entranceScale, 0f);
            // The pick box uses machine geometry when present, else the entity's scaled size, else
            // 1 by 1.5 when no entity came back. Width is at least .7, and non-machine depth is
            // .9.
            var card=state.card(unit.card); float height=MobMachineAppearance.has(card)?MobMachineGeometry.get(card.authored().appearance.machine).height()*MobMachineMesh.scale(card)*entranceScale:entity==null?1.5f:MobSceneModels.height(entity,card)*MobSceneModels.scale(entity,card)*entranceScale; float width=MobMachineAppearance.has(card)?MobMachineGeometry.get(card.authored().appearance.machine).width()*MobMachineMesh.scale(card)*entranceScale:entity==null?1f:MobSceneModels.width(entity,card)*MobSceneModels.scale(entity,card)*entranceScale; hit(unit, enemy, at, Math.max(.7f, width), height, MobMachineAppearance.has(card)?MobMachineGeometry.get(card.authored().appearance.machine).depth()*MobMachineMesh.scale(card)*entranceScale:.9f);
        }
        // Departed entries expire after 450 ms. Meanwhile p grows from 0 to 1, sinking the unit by
        // up to .6, shrinking it to zero and feeding p as the death amount.
        long now = Util.getMillis(); departing.removeIf(entry -> now - entry.birth > 450); for(Departed dead: departing) { float p=Math.max(0, (now-dead.birth)/450f); drawUnit(pose, buffers, document, dead.unit, dead.enemy, new Vector3f(dead.position).add(0,-p*.6f,0), 1-p, p); }
        // Hits are sorted nearest first by NDC depth. inspect runs before statusHits is cleared,
        // so status icons are matched against the rectangles recorded on the previous frame.
        buffers.endBatch(); effects.extractRenderState(pose, buffers, camera); buffers.endBatch(); PortSceneState.submit(g, nodes, x, y, w, h, 38.0f, true); hits.sort(Comparator.comparingDouble(Hit::depth)); MobBattleRenderer.Inspection inspected = inspect(mx, my); statusHits.clear(); GameRenderer.scissor(g, x, y, x + w, y + h); g.pose().pushMatrix(); PortGui.translate(g, 0, 0, 240);
        // The badge shows power for units, a hidden label for hidden traps, chapter/total for
        // scenarios, and a kind label otherwise; power above the card's base turns green. Status
        // icons go under the badge and the lock icon sits above the box, never above y + 2. The
        // inspected unit gets an outline.
        for (Hit hit : hits) { MobBattleView.Unit unit = hit.unit; Point at = hit.badge; if(at==null) continue; int px=(int)at.x,py=(int)at.y; String number = state.card(unit.card).unit() ? "" + unit.power : unit.hidden ? MobBattleRenderer.text("battle_hidden_trap").getString() : state.card(unit.card).authored().advanced.kind.equals("scenario") ? unit.chapter+"/"+state.card(unit.card).authored().advanced.chapters.size() : MobBattleRenderer.text("card_value_"+state.card(unit.card).authored().advanced.kind).getString(); int bw=mc.font.width(number)+6; g.pose().pushMatrix(); PortGui.translate(g, px, py); PortGui.scale(g, .75, .75); g.fill(-bw/2, -2, (bw+1)/2, 9+1, 0xCF10151D); GameText.centered(g, mc.font, Component.literal(number), 0, 0, unit.power > state.card(unit.card).power() ? 0xFF93E3AC : 0xFFF0D49A); g.pose().popMatrix(); int states=MobUnitStatuses.height(unit); if(states>0){int sw=MobUnitStatuses.width(unit); MobUnitStatuses.draw(g, unit, px, py+9); statusHits.add(new StatusHit(unit,px-sw/2,py+9,sw,states));} if(unit.locked){int lx=px-8, ly=Math.max(y+2,(int)hit.y-19); g.fill(lx,ly,lx+16,ly+16,0xF211161D); MobUnitStatuses.lock(g,lx,ly,16); statusHits.add(new StatusHit(unit,lx,ly,16,16));} if(inspected!=null&&inspected.unit()!=null&&inspected.unit().uid==unit.uid) g.outline((int)hit.x,(int)hit.y,(int)hit.w,(int)hit.h,0xFFCCD7DF);
        }
        // Each active row effect gets a duration label projected near slot 0 of its row; it is
        // skipped when that point is behind the camera.
        for(MobRowEffects.Field f: state.rowEffects) { Point at=project(new Vector3f(MobFieldLayout.slotX(0), .34f, MobFieldLayout.rowZ(f.row, f.enemy)+.9f)); if(at!=null){Component label=MobBattleRenderer.text("battle_field_duration", MobBattleRenderer.text("battle_field_"+f.kind), f.turns); int lx=(int)at.x,ly=(int)at.y,lw=mc.font.width(label)+10; g.fill(lx-3,ly-2,lx+lw,ly+9+3,0xEE111920); g.text(mc.font,label,lx+2,ly,0xFFE5EAF1,false);} }
        g.nextStratum(); g.pose().popMatrix(); GameRenderer.endScissor(g); MobBattleLayers.finishDepth(g);
    }
    /**
     * Three paths: machine meshes, non-unit cards through persistent models, and living entities.
     * Only the entity path returns the entity, which the caller uses for sizing; it returns null
     * when no entity is available.
     */
    private LivingEntity drawUnit(PoseStack pose, PortBuffers buffers, GameDocument document, MobBattleView.Unit unit, boolean enemy, Vector3f at, float size, float death) {
        Minecraft.getInstance(); MobCards.Card card = MobBattleRenderer.definition(document, unit.card);
        // Allies are turned 180 degrees to face the enemy side. Size is floored at .02 so a fully
        // shrunk unit never gets a zero scale.
        if(MobMachineAppearance.has(card)) { pose.pushPose(); try { pose.translate(at.x, at.y, at.z); pose.rotate(Axis.YP.rotationDegrees(enemy ? 0 : 180)); float scale=Math.max(.02f,size)*MobMachineMesh.scale(card); pose.scale(scale,scale,scale); MobMachineMesh.draw(pose, buffers, card, Util.getMillis(), attacks.getOrDefault(unit.uid,0L), unit.cooldown, !unit.locked); } finally { pose.popPose(); } return null; }
        if (!card.unit()) { MobPersistentModels.draw(pose, buffers, card, unit.hidden, at, size); return null; }
        LivingEntity entity = models.get(unit.uid, card); if (entity == null) return null;
        // The death fraction maps onto deathTime 0 to 18.
        float yaw = enemy ? 0 : 180; entity.deathTime = (int) (death * 18);
        if (entity instanceof Shulker) entity.setPosRaw(at.x, at.y, at.z); else entity.setPos(at.x, at.y, at.z);
        // Old and current positions are set equal, so interpolation at any partial tick lands on
        // the same spot.
        entity.xo = entity.xOld = at.x; entity.yo = entity.yOld = at.y; entity.zo = entity.zOld = at.z;
        entity.yBodyRotO = entity.yBodyRot = yaw; entity.yHeadRotO = entity.yHeadRot = yaw; entity.setYRot(yaw); entity.yRotO = yaw; entity.setXRot(0);
        float partial = MobModelAnimation.prepare(entity);
        // The pose is remembered so the finally block can unwind any pushes left open by a
        // renderer that threw. On failure the uid is reported to models.fail and logged, and the
        // entity is still returned for sizing.
        PoseStack.Pose previousPose = pose.last(); pose.pushPose(); pose.translate(at.x, at.y, at.z);
        float scale = MobSceneModels.scale(entity, card) * Math.max(.02f, size); pose.scale(scale, scale, scale);
        try {
            if (card.model() != null) {
                DrmGeckoModels.scene(entity, card.model(), yaw, pose, buffers, true, attacks.getOrDefault(unit.uid, 0L));
            } else {
                buffers.entity(entity, 0, 0, 0, yaw, partial, pose, 0xF000F0);
            }
        } catch (RuntimeException | LinkageError ex) { models.fail(unit.uid); Minigames.LOG.warn("Battlefield renderer failed: {}", card.entity(), ex); return entity; }
        finally { while (pose.last() != previousPose && !pose.isEmpty()) pose.popPose(); }
        return entity;
    }
    /**
     * Flat quad lying just above the unit ground height at y .275, with UVs covering the whole
     * texture, full brightness and an upward normal.
     */
    private static void quad(PoseStack pose, PortBuffers buffers, Identifier texture, float x, float z, float width, float depth, int color) {
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityTranslucent(texture)); Matrix4f m = pose.last().pose(); float y=.275f;
        vertex(out,m,x,y,z,0,0,color); vertex(out,m,x,y,z+depth,0,1,color); vertex(out,m,x+width,y,z+depth,1,1,color); vertex(out,m,x+width,y,z,1,0,color);
    }
    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z, float u, float v, int color) { out.addVertex(m,x,y,z).setColor(color).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0,1,0); }
    /**
     * Returns null for points at or behind the camera plane (w <= 0) instead of dividing by a
     * non-positive w.
     */
    private Vector3f ndc(Vector3f world) { Vector4f p=new Vector4f(world,1).mul(combined); if(p.w<=0) return null; return new Vector3f(p.x/p.w,p.y/p.w,p.z/p.w); }
    Point stratagemPoint(boolean enemy) { return renderedState != null && MobStratagems.installation(renderedState, enemy) != null ? project(new Vector3f(MobStratagemDisplay.position(renderedState, enemy)).add(0, 1.6f, 0)) : null; }
    /**
     * Tests the click ray against a box 2.1 wide, 3.3 tall and 2.9 deep around the installation.
     */
    boolean stratagemAt(double px, double py, boolean enemy) { if(!contains(px,py) || renderedState==null || MobStratagems.installation(renderedState, enemy)==null) return false; Vector3f at=MobStratagemDisplay.position(renderedState, enemy); Vector3f[]r=ray(px,py); Hit b=new Hit(null,enemy,0,0,0,0,0,null,null,new Vector3f(at).add(-1.05f,0,-1.45f),new Vector3f(at).add(1.05f,3.3f,1.45f)); return Float.isFinite(intersect(r[0],r[1],b)); }
    /**
     * NDC maps to pixels with y flipped; NDC (0,0) lands at the rectangle's centre, x + w/2, y +
     * h/2.
     */
    Point project(Vector3f world) { Vector3f p=ndc(world); return p == null ? null : new Point(x + (p.x + 1) * w / 2, y + (1 - p.y) * h / 2); }
    /**
     * Projects the eight corners of the unit's box, skipping those behind the camera, and keeps
     * the nearest NDC z as its depth. The screen box is at least 12 by 14 pixels. The badge goes 3
     * pixels below the box and the centre point sits at 60% of the height. No hit is recorded when
     * that centre fails to project.
     */
    private void hit(MobBattleView.Unit unit, boolean enemy, Vector3f at, float width, float height, float bodyDepth) {
        float minX=Float.POSITIVE_INFINITY, minY=minX, maxX=Float.NEGATIVE_INFINITY, maxY=maxX, depth=1;
        for(float dx:new float[]{-width/2,width/2}) for(float dy:new float[]{0,height}) for(float dz:new float[]{-bodyDepth/2,bodyDepth/2}) { Vector3f p=ndc(new Vector3f(at).add(dx,dy,dz)); if(p==null) continue; float px=x+(p.x+1)*w/2,py=y+(1-p.y)*h/2; minX=Math.min(minX,px); minY=Math.min(minY,py); maxX=Math.max(maxX,px); maxY=Math.max(maxY,py); depth=Math.min(depth,p.z); }
        Point center=project(new Vector3f(at).add(0,height*.6f,0));
        if(center!=null) hits.add(new Hit(unit,enemy,minX,minY,Math.max(12,maxX-minX),Math.max(14,maxY-minY),depth,center,new Point((minX+maxX)/2,maxY+3),new Vector3f(at).add(-width/2,0,-bodyDepth/2),new Vector3f(at).add(width/2,height,bodyDepth/2)));
    }
    /**
     * Unprojects the pixel at the near (-1) and far (+1) NDC depths; the ray starts at the near
     * point and runs along their normalized difference.
     */
    private Vector3f[] ray(double px, double py) { float sx=(float)((px-x)/w*2-1), sy=(float)(1-(py-y)/h*2); Vector3f near=new Vector3f(sx,sy,-1).mulProject(inverse); return new Vector3f[]{near,new Vector3f(sx,sy,1).mulProject(inverse).sub(near).normalize()}; }
    // Ray/box slab test: entry distance along the ray, or infinity on a miss.
    private static float intersect(Vector3f origin, Vector3f direction, Hit hit) { float near=0,far=Float.POSITIVE_INFINITY; for(int axis=0; axis<3; axis++){ float o=origin.get(axis),d=direction.get(axis),lo=hit.minimum.get(axis),hi=hit.maximum.get(axis); if(Math.abs(d)<.00001f){ if(o<lo||o>hi) return Float.POSITIVE_INFINITY; } else { float a=(lo-o)/d,b=(hi-o)/d; near=Math.max(near,Math.min(a,b)); far=Math.min(far,Math.max(a,b)); if(far<near) return Float.POSITIVE_INFINITY; } } return near; }
    /**
     * Status icons win first, checked last-added first; otherwise the unit box the ray enters
     * soonest wins. A ray starting inside a box gives distance 0.
     */
    MobBattleRenderer.Inspection inspect(double px, double py) { if(!contains(px,py)) return null; for(int i=statusHits.size()-1;i>=0;i--){ StatusHit h=statusHits.get(i); if(px>=h.x&&px<h.x+h.w&&py>=h.y&&py<h.y+h.h) { var u=h.unit; return new MobBattleRenderer.Inspection(u.card,u.power,u.token,u); } } Vector3f[] ray=ray(px,py); Hit nearest=null; float distance=Float.POSITIVE_INFINITY; for(Hit hit:hits){ float at=intersect(ray[0],ray[1],hit); if(at<distance){nearest=hit;distance=at;} } return nearest==null?null:new MobBattleRenderer.Inspection(nearest.unit.card,nearest.unit.power,nearest.unit.token,nearest.unit); }
    /**
     * Returns -1 unless the picked unit has a hit on the requested side.
     */
    int unitAt(double px, double py, boolean enemy) { var hit=inspect(px,py); return hit==null||hit.unit()==null||hits.stream().noneMatch(h->h.unit.uid==hit.unit().uid&&h.enemy==enemy)?-1:hit.unit().uid; }
    /**
     * The first match in the depth-sorted list; null until the unit has been drawn.
     */
    Point unitPoint(int uid) { return hits.stream().filter(h->h.unit.uid==uid).map(Hit::center).findFirst().orElse(null); }
    MobBattleControls.Box unitBounds(int uid) { Hit hit=hits.stream().filter(h->h.unit.uid==uid).findFirst().orElse(null); return hit==null?null:new MobBattleControls.Box((int)hit.x,(int)hit.y,(int)Math.ceil(hit.w),(int)Math.ceil(hit.h)); }
    /**
     * Screen corners of a 1.7 by 2.65 pad at y .32; the list is empty if any corner falls behind
     * the camera.
     */
    java.util.List<Point> slotCorners(int row, int slot, boolean enemy) {
        java.util.ArrayList<Point> points=new java.util.ArrayList<>(); float cx=MobFieldLayout.slotX(slot), cz=MobFieldLayout.rowZ(row, enemy);
        for(int[] corner:new int[][]{{-1,-1},{1,-1},{1,1},{-1,1}}) { Point point=project(new Vector3f(cx+corner[0]*1.7f/2,.32f,cz+corner[1]*2.65f/2)); if(point==null) return java.util.List.of(); points.add(point); }
        return points;
    }
    /**
     * Uses the effect system's target position when it has one, else the unit's badge centre.
     */
    Point effectPoint(int uid) { Vector3f at=effects.target(uid); return at == null ? unitPoint(uid) : project(at); }
    /**
     * w is 0 until the first render, so there is no projection to use yet.
     */
    Point anchor(MobBattleView state, int uid) { if(w==0) return null; for(boolean enemy:new boolean[]{false,true}) for(MobBattleView.Unit unit:enemy?state.enemies:state.allies) if(unit.uid==uid) return project(new Vector3f(animated(state,unit,enemy)).add(0,1,0)); return null; }
    /**
     * Intersects the ray with the ground plane y = .24; a ray parallel to it or one meeting it
     * behind the start gives -1.
     */
    int rowAt(double px, double py) { if(!contains(px,py)) return -1; Vector3f[] r=ray(px,py); if(Math.abs(r[1].y)<.00001f) return -1; float t=(.24f-r[0].y)/r[1].y; if(t<0) return -1; Vector3f p=new Vector3f(r[0]).fma(t,r[1]); return MobFieldLayout.rowAt(p.x,p.z); }
    int socketAt(double px, double py) { return socketAt(px,py,false); }
    int socketAt(double px, double py, boolean enemy) { if(!contains(px,py)) return -1; Vector3f[] r=ray(px,py); if(Math.abs(r[1].y)<.00001f) return -1; float t=(.24f-r[0].y)/r[1].y; if(t<0) return -1; Vector3f p=new Vector3f(r[0]).fma(t,r[1]); return MobFieldLayout.socketAt(p.x,p.z,enemy); }
    Point slotPoint(int row, int slot) { return slotPoint(row,slot,false); }
    Point slotPoint(int row, int slot, boolean enemy) { return project(new Vector3f(MobFieldLayout.slotX(slot),.24f,MobFieldLayout.rowZ(row, enemy))); }
    Point rowPoint(int row) { return project(new Vector3f(0,.24f,MobFieldLayout.rowZ(row,false))); }
    @Override public void close() { effects.clear(); rowEffects.clear(); models.clear(); attacks.clear(); hits.clear(); }
    /**
     * x, y, w, h and depth are the screen box and NDC depth; minimum and maximum are the world box
     * used for the ray test.
     */
    private record Hit(MobBattleView.Unit unit, boolean enemy, float x, float y, float w, float h, float depth, Point center, Point badge, Vector3f minimum, Vector3f maximum) {}
    record Point(double x, double y) {} private record StatusHit(MobBattleView.Unit unit, int x, int y, int w, int h) {}
    private record Motion(Vector3f from, Vector3f to, long birth, int duration) {}
    private record Departed(MobBattleView.Unit unit, boolean enemy, Vector3f position, long birth) {}
    /**
     * Exposes Camera's position and rotation setters so the scene can place its own camera.
     */
    private static final class SceneCamera extends Camera { void place(Vector3f eye, float yaw, float pitch) { setPosition(eye.x, eye.y, eye.z); setRotation(yaw, pitch); } }
}
