package net.lorvifen.minigames.client;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Sprites of the block atlas and of block model faces. */
final class PortBlockSprites {
    /** Sprite lookup by texture id in the atlas loaded under the given location. */
    static Function<Identifier, TextureAtlasSprite> atlas(Identifier location) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(location);
        return atlas::getSprite;
    }

    /**
     * The sprite of the first quad on that face of the block's model. A face without quads, or no
     * face (an unknown name), gives the model's particle sprite.
     */
    static TextureAtlasSprite face(BlockState state, Direction face) {
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        // A fixed seed picks the same variant each time, so a preview does not flicker.
        if (face != null) for (BlockModelPart part : model.collectParts(RandomSource.create(42L))) {
            List<BakedQuad> quads = part.getQuads(face);
            if (!quads.isEmpty()) return quads.get(0).sprite();
        }
        return model.particleIcon();
    }

    private PortBlockSprites() {}
}
