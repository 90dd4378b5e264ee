/*
 * Precomputes outline and collision shapes for every table game in four facings, built from model
 * boxes loaded once at class initialization. build converts the model boxes into the north-facing
 * shape and derives each further facing by turning the previous one a quarter turn. base then
 * makes copies in which only the roulette shapes are clipped to a single block space. get serves
 * the clipped arrays and full serves the unclipped ones, both indexed by game ordinal and by the
 * same facing-to-rotation mapping.
 */
package net.lorvifen.minigames.table;

import java.util.ArrayList;

import net.lorvifen.minigames.model.WorkstationAssets;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class WorkstationShapes {
  private static final VoxelShape[][] FULL_OUTLINES = build(false);
  private static final VoxelShape[][] FULL_COLLISIONS = build(true);
  private static final VoxelShape[][] OUTLINES = base(FULL_OUTLINES);
  private static final VoxelShape[][] COLLISIONS = base(FULL_COLLISIONS);

  static VoxelShape get(TableGame game, Direction facing, boolean collision) {
    // NORTH and any other direction, such as UP or DOWN, map to 0; EAST is 1, SOUTH 2 and WEST 3.
    var rotation =
        switch (facing) {
          case EAST -> 1;
          case SOUTH -> 2;
          case WEST -> 3;
          default -> 0;
        };
    return (collision ? COLLISIONS : OUTLINES)[game.ordinal()][rotation];
  }

  static VoxelShape full(TableGame game, Direction facing, boolean collision) {
    var rotation =
        switch (facing) {
          case EAST -> 1;
          case SOUTH -> 2;
          case WEST -> 3;
          default -> 0;
        };
    return (collision ? FULL_COLLISIONS : FULL_OUTLINES)[game.ordinal()][rotation];
  }

  // Clips the roulette shapes to a single block space; other games keep their full shapes.
  private static VoxelShape[][] base(VoxelShape[][] source) {
    // The clone is shallow and shares inner arrays, so the roulette row is cloned again before
    // being overwritten, leaving the full arrays intact.
    var result = source.clone();
    result[TableGame.ROULETTE.ordinal()] = source[TableGame.ROULETTE.ordinal()].clone();
    for (var i = 0; i < 4; i++)
      result[TableGame.ROULETTE.ordinal()][i] =
          Shapes.join(source[TableGame.ROULETTE.ordinal()][i], Shapes.block(), BooleanOp.AND)
              .optimize();
    return result;
  }

  private static VoxelShape[][] build(boolean collision) {
    var result = new VoxelShape[TableGame.values().length][4];
    for (var game : TableGame.values()) {
      var model = WorkstationAssets.model(game.getSerializedName());
      var boxes = new ArrayList<VoxelShape>();
      for (var b : collision ? model.collision() : model.outline())
        boxes.add(Block.box(b.x(), b.y(), b.z(), b.maxX(), b.maxY(), b.maxZ()));
      result[game.ordinal()][0] = Shapes.or(Shapes.empty(), boxes.toArray(VoxelShape[]::new)).optimize();
      // Each further rotation turns the previous one by a quarter turn.
      for (var i = 1; i < 4; i++) {
        boxes.clear();
        result[game.ordinal()][i - 1].forAllBoxes(
            (x, y, z, X, Y, Z) -> boxes.add(Shapes.box(1 - Z, y, x, 1 - z, Y, X)));
        result[game.ordinal()][i] = Shapes.or(Shapes.empty(), boxes.toArray(VoxelShape[]::new)).optimize();
      }
    }
    return result;
  }

  private WorkstationShapes() {}
}
