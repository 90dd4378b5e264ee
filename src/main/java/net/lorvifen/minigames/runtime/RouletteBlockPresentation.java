/*
 * Shows a roulette win at a table with firework, happy-villager and prize-item particles and three
 * sounds. The effects are centred just in front of the table's facing side, and they play only
 * while the anchor's chunk is loaded and its block entity is still the same table instance.
 */
package net.lorvifen.minigames.runtime;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.TablePlayback;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStackTemplate;

/** Plays the roulette win particles and sounds at a table anchor. */
final class RouletteBlockPresentation {
  /** Does nothing if the chunk is not loaded or the table has been replaced. */
  static void play(TablePlayback.Anchor anchor, GameDocument document, int winner) {
    var level = anchor.level();
    var pos = anchor.pos();
    // The identity comparison skips the effects when the block entity at the position is a
    // different table, not just when it is missing.
    if (!level.hasChunkAt(pos) || level.getBlockEntity(pos) != anchor.table()) return;
    var facing = anchor.table().getBlockState().getValue(MwentTableBlock.FACING);
    // The effect point sits 0.35 blocks from the block centre toward the facing direction; facing
    // north (step Z of -1) gives z = pos.z + 0.15.
    var x = pos.getX() + 0.5 + facing.getStepX() * 0.35;
    var y = pos.getY() + 0.90625;
    var z = pos.getZ() + 0.5 + facing.getStepZ() * 0.35;
    level.sendParticles(ParticleTypes.FIREWORK, x, y, z, 36, 0.4, 0.35, 0.18, 0.07);
    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y + 0.15, z, 14, 0.45, 0.35, 0.25, 0.02);
    // `winner` must be a valid index into the document's prize list. A prize that does not resolve
    // to an item just skips the item particles.
    var prize = RouletteItems.stack(document.roulette.prizes.get(winner), level.registryAccess());
    if (!prize.isEmpty()) {
      level.sendParticles(new ItemParticleOption(
          ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(prize)),
          x, y, z, 12, 0.25, 0.2, 0.15, 0.08);
    }
    // A null player makes the sounds audible to everyone nearby, including the winner.
    level.playSound(null, x, y, z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.35f, 1.2f);
    level.playSound(null, x, y, z, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.4f, 1.25f);
    level.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.22f, 1.2f);
  }

  private RouletteBlockPresentation() {}
}
