/*
 * Builds the battle field's terrain layout and draws it. configure rebuilds the MobFieldMaps field
 * only when theme, randomized flag or effective seed differ, and field() creates a default on
 * first use. Rendering makes two passes over the pieces: solid pieces as translated and scaled
 * block models, then fluid pieces as flat horizontal quads with still lava or water textures.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.minigames.field.MobFieldMaps;
import net.lorvifen.minigames.field.MobFieldSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

final class MobFieldTerrain {
  /**
   * Block id to default state, parsed once per id.
   */
  private final Map<String, BlockState> blocks = new HashMap<>();
  private MobFieldMaps.Field field;

  void configure(MobFieldMaps.Field field) {
    this.field = field;
  }

  void configure(MobFieldSettings settings, long seed) {
    settings.validate();
    // The seed counts only for randomized maps, so non-random settings always compare against seed
    // 0 and never rebuild for a new seed.
    long effective = settings.randomized ? seed : 0;

    if (field == null
        || !field.theme().equals(settings.theme)
        || field.randomized() != settings.randomized
        || field.seed() != effective) {
      field = MobFieldMaps.create(settings.theme, settings.randomized, effective);
    }
  }

  MobFieldMaps.Field field() {
    // Builds the default field on first use without a configure call.
    if (field == null) configure(new MobFieldSettings(), 0);

    return field;
  }

  void extractRenderState(PoseStack pose, PortBuffers buffers) {
    // 15728880 is full block and sky light.
    extractRenderState(pose, buffers, 15728880);
  }

  void extractRenderState(PoseStack pose, PortBuffers buffers, int light) {
    Minecraft.getInstance();

    for (MobFieldMaps.Piece block : field().pieces()) {
      if (block.fluid()) continue;

      // Each id is parsed and looked up in the block registry once, then reused from the cache.
      BlockState state =
          blocks.computeIfAbsent(
              block.block(), id -> BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState());
      pose.pushPose();
      pose.translate(block.x(), block.y(), block.z());
      pose.scale(block.sx(), block.sy(), block.sz());
      buffers.block(state, pose, light, OverlayTexture.NO_OVERLAY);
      pose.popPose();
    }

    // Fluid quads are emitted in a second pass, after every solid block.
    for (MobFieldMaps.Piece fluid : field().pieces()) {
      if (!fluid.fluid()) continue;

      boolean lava = fluid.block().equals("minecraft:lava");
      TextureAtlasSprite sprite =
          PortBlockSprites.atlas(TextureAtlas.LOCATION_BLOCKS)
              .apply(
                  Identifier.withDefaultNamespace("block/" + (lava ? "lava_still" : "water_still")));
      VertexConsumer out =
          buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
      Matrix4f m = pose.last().pose();
      // Lava is fully opaque; water has alpha 0xCD, about 80%.
      int color = lava ? 0xFFFFA54C : 0xCD4B9CC8;
      // Corners go from (x, z) to (x, z+sz), (x+sx, z+sz) and (x+sx, z), all at the piece's y,
      // mapping sprite U0/V0 to U1/V1.
      vertex(out, m, fluid.x(), fluid.y(), fluid.z(), sprite.getU0(), sprite.getV0(), color, light);
      vertex(
          out,
          m,
          fluid.x(),
          fluid.y(),
          fluid.z() + fluid.sz(),
          sprite.getU0(),
          sprite.getV1(),
          color,
          light);
      vertex(
          out,
          m,
          fluid.x() + fluid.sx(),
          fluid.y(),
          fluid.z() + fluid.sz(),
          sprite.getU1(),
          sprite.getV1(),
          color,
          light);
      vertex(
          out, m, fluid.x() + fluid.sx(), fluid.y(), fluid.z(), sprite.getU1(), sprite.getV0(), color,
          light);
    }
  }

  private static void vertex(
      VertexConsumer out,
      Matrix4f m,
      float x,
      float y,
      float z,
      float u,
      float v,
      int color,
      int light) {
    out.addVertex(m, x, y, z)
        .setColor(color)
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(light)
        .setNormal(0, 1, 0);
  }
}
