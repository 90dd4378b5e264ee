/*
 * Holds the registry suppliers for the table blocks, the roulette top block and the one block
 * entity type they share. register must run before any supplier is read. It gets the supplier for
 * each id from caller-supplied functions. block maps a TableGame to its block, with EMPTY mapped
 * to the creative MINIGAME_BLOCK.
 */
package net.lorvifen.minigames.table;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class MwentTables {
    public static Supplier<Block> BLOCK;
    public static Supplier<Block> MINIGAME_BLOCK;
    public static Supplier<Block> ROULETTE_TOP;
    public static Supplier<BlockEntityType<MwentTableEntity>> TYPE;
    private static final EnumMap<TableGame, Supplier<Block>> GAME_BLOCKS = new EnumMap<>(TableGame.class);

    public static void register(
            BiFunction<String, Supplier<Block>, Supplier<Block>> blocks,
            BiFunction<String, Supplier<BlockEntityType<MwentTableEntity>>, Supplier<BlockEntityType<MwentTableEntity>>> entities
    ) {
        // Clearing first keeps a second register call from mixing in entries from the first.
        GAME_BLOCKS.clear();
        ROULETTE_TOP = blocks.apply("roulette_machine_top", RouletteTopBlock::new);
        // EMPTY goes to MINIGAME_BLOCK and is kept out of GAME_BLOCKS.
        MINIGAME_BLOCK = blocks.apply(TableGame.EMPTY.blockId(), () -> new MwentTableBlock(TableGame.EMPTY));
        for (TableGame game : TableGame.values()) {
            if (game == TableGame.EMPTY) continue;
            Supplier<Block> value = blocks.apply(game.blockId(), () -> new MwentTableBlock(game));
            GAME_BLOCKS.put(game, value);
        }
        // BLOCK is the same supplier as the MWENT entry.
        BLOCK = GAME_BLOCKS.get(TableGame.MWENT);
        TYPE = entities.apply(
                "mwent_table",
                () -> {
                    // The list is built inside the supplier, so block suppliers are resolved only
                    // when the type is created. It contains the creative block and every game
                    // block.
                    ArrayList<Block> values = new ArrayList<>();
                    values.add(MINIGAME_BLOCK.get());
                    GAME_BLOCKS.values().forEach(block -> values.add(block.get()));
                    return new BlockEntityType<>(MwentTableEntity::new, java.util.Set.copyOf(values));
                }
        );
    }

    public static Supplier<Block> block(TableGame game) {
        // Before register runs this returns null, as do the fields above.
        return game == TableGame.EMPTY ? MINIGAME_BLOCK : GAME_BLOCKS.get(game);
    }

    public static List<Supplier<Block>> gameBlocks() {
        return List.copyOf(GAME_BLOCKS.values());
    }

    private MwentTables() {
    }
}
