/*
 * Builds the /mwent command tree for game masters. With only a card name it previews the card;
 * adding animated, count and targets gives copies, and the preview and table start/cancel/watch
 * subcommands sit alongside. The same tree is registered at the root and, when lorvifen_rpg_maker
 * is loaded, grafted under /drm. give and preview both go through resolve, which turns a typed
 * name into exactly one card entry whose required mod is loaded.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MwentTableServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers /mwent, and also /drm mwent when lorvifen_rpg_maker is loaded.
 */
public final class MwentCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Suggestions strip quotes and lowercase the input, so typing "Iron gives the query iron.
        // Entries whose required mod is missing are skipped. An entry shows if any alias contains
        // the query, and its key is always suggested first.
        RequiredArgumentBuilder<CommandSourceStack, String> card = Commands.argument("card",
                StringArgumentType.string()).suggests((ctx, builder) -> {
                    String query = builder.getRemaining().replace("\"", "").toLowerCase(Locale.ROOT);
                    for (MinigameItems.Entry e : MinigameItems.CARDS) {
                        if (!e.mod().isEmpty() && !Minigames.loaded.test(e.mod())) continue;
                        List<String> aliases = MwentCardNames.aliases(e);
                        if (aliases.stream().noneMatch(text -> text.toLowerCase(Locale.ROOT).contains(query))) {
                            continue;
                        }
                        MutableComponent tip = MobCardText.name(e.card()).copy()
                                .append(" \u00b7 ")
                                .append(Component.translatable("ui.lorvifen_minigames.rarity_" + e.card().rarity()));
                        builder.suggest(e.key(), tip);
                        // With an empty query only keys are listed. Once text is typed, matching
                        // plain aliases are offered too, excluding namespaced ones and those
                        // starting with card_.
                        if (!query.isBlank()) {
                            for (String alias : aliases) {
                                if (!alias.contains(":") && !alias.startsWith("card_")
                                        && alias.toLowerCase(Locale.ROOT).contains(query)) {
                                    // Quoted when needed so aliases with spaces parse back as one
                                    // string argument.
                                    builder.suggest(StringArgumentType.escapeIfRequired(alias), tip);
                                }
                            }
                        }
                    }
                    return builder.buildFuture();
                }).executes(ctx -> preview(ctx.getSource(), StringArgumentType.getString(ctx, "card"), false));
        // Without targets the executor must be a player, because getPlayerOrException throws
        // otherwise; count is limited to 1..64 by the argument type.
        card.then(Commands.argument("animated", BoolArgumentType.bool())
                .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "card"),
                        BoolArgumentType.getBool(ctx, "animated"), 1,
                        List.of(ctx.getSource().getPlayerOrException())))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "card"),
                                BoolArgumentType.getBool(ctx, "animated"),
                                IntegerArgumentType.getInteger(ctx, "count"),
                                List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "card"),
                                        BoolArgumentType.getBool(ctx, "animated"),
                                        IntegerArgumentType.getInteger(ctx, "count"),
                                        EntityArgument.getPlayers(ctx, "targets"))))));
        // The preview subcommand uses simpler suggestions: a case-sensitive substring test on
        // keys, with no mod filter.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("mwent")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(card)
                .then(Commands.literal("preview")
                        .then(Commands.argument("card", StringArgumentType.string())
                                .suggests((ctx, b) -> {
                                    for (MinigameItems.Entry e : MinigameItems.CARDS) {
                                        if (e.key().contains(b.getRemaining()))
                                            b.suggest(e.key(), MobCardText.name(e.card()));
                                    }
                                    return b.buildFuture();
                                }).executes(ctx -> preview(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "card"), false))
                                .then(Commands.argument("animated", BoolArgumentType.bool())
                                        .executes(ctx -> preview(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "card"),
                                                BoolArgumentType.getBool(ctx, "animated"))))));
        // Each table branch is added with its own table literal; Brigadier merges same-named
        // literal children, so start, cancel and watch end up under one table node.
        node.then(Commands.literal("table")
                .then(Commands.literal("start")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> {
                                    // getLoadedBlockPos fails when the position is unloaded; a
                                    // false result from the table server becomes a command error.
                                    boolean started = MwentTableServer.startAutomatic(
                                            ctx.getSource().getLevel(),
                                            BlockPosArgument.getLoadedBlockPos(ctx, "pos"));
                                    if (!started) {
                                        throw new SimpleCommandExceptionType(
                                                Component.translatable(
                                                        "message.lorvifen_minigames.table_auto_invalid"))
                                                .create();
                                    }
                                    return 1;
                                }))));
        node.then(Commands.literal("table")
                .then(Commands.literal("cancel")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> {
                                    boolean cancelled = MwentTableServer.cancelAutomatic(
                                            ctx.getSource().getLevel(),
                                            BlockPosArgument.getLoadedBlockPos(ctx, "pos"));
                                    if (!cancelled) {
                                        throw new SimpleCommandExceptionType(
                                                Component.translatable(
                                                        "message.lorvifen_minigames.table_auto_invalid"))
                                                .create();
                                    }
                                    return 1;
                                }))));
        node.then(Commands.literal("table")
                .then(Commands.literal("watch")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> {
                                            // Succeeds if at least one target could watch, and
                                            // returns how many did.
                                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                            int opened = 0;
                                            for (ServerPlayer player
                                                    : EntityArgument.getPlayers(ctx, "targets")) {
                                                if (MwentTableServer.watchAutomatic(player,
                                                        ctx.getSource().getLevel(), pos)) opened++;
                                            }
                                            if (opened == 0) {
                                                throw new SimpleCommandExceptionType(
                                                        Component.translatable(
                                                                "message.lorvifen_minigames.table_auto_invalid"))
                                                        .create();
                                            }
                                            return opened;
                                        })))));
        dispatcher.register(node);
        // Grafts a built copy of the tree onto an existing drm root. If none exists yet, a new drm
        // literal with the same permission is registered, so the outcome depends on whether drm
        // was registered first.
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            CommandNode<CommandSourceStack> drm = dispatcher.getRoot().getChild("drm");
            if (drm != null) drm.addChild(node.build());
            else dispatcher.register(Commands.literal("drm")
                    .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                    .then(node));
        }
    }

    /**
     * Zero matches gives mwent_unknown and more than one gives mwent_ambiguous. A unique match
     * still fails when its required mod is not loaded.
     */
    public static MinigameItems.Entry resolve(String name)
            throws CommandSyntaxException {
        List<MinigameItems.Entry> matches = MwentCardNames.matches(name);
        if (matches.size() != 1) {
            throw new SimpleCommandExceptionType(Component.translatable("message.lorvifen_minigames."
                    + (matches.isEmpty() ? "mwent_unknown" : "mwent_ambiguous"), name)).create();
        }
        MinigameItems.Entry e = matches.get(0);
        if (!e.mod().isEmpty() && !Minigames.loaded.test(e.mod())) {
            throw new SimpleCommandExceptionType(Component.translatable(
                    "ui.lorvifen_minigames.card_item_requires", MobOptionalDecks.modName(e.mod()))).create();
        }
        return e;
    }

    /**
     * Checks permission and the 1..64 range on its own, apart from the command tree, and reports
     * either failure with the permission message. The animated print is the item registered under
     * the key plus _animated. Returns the number of targets.
     */
    public static int give(CommandSourceStack source, String name, boolean animated, int amount,
                           Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || amount < 1 || amount > 64) {
            throw new SimpleCommandExceptionType(Component.translatable("message.lorvifen_minigames.permission")).create();
        }
        MinigameItems.Entry e = resolve(name);
        Item item = MinigameItems.item(e.key() + (animated ? "_animated" : ""));
        for (ServerPlayer player : players) {
            // Each player gets a fresh stack because the vault insert consumes from it.
            ItemStack stack = new ItemStack(item, amount);
            CardVaultServer.insert(player, stack);
            // Whatever the vault did not take is dropped at the player's feet.
            if (!stack.isEmpty()) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
            // Marks the inventory dirty and pushes the open menu so the client sees the new items.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
        source.sendSuccess(() -> Component.translatable("message.lorvifen_minigames.mwent_given",
                amount, MobCardText.printName(e.card(), animated), players.size()), true);
        return players.size();
    }

    /**
     * Sends the resolved item key, with the _animated suffix when requested, to the executing
     * player; it fails for a non-player source.
     */
    private static int preview(CommandSourceStack source, String name, boolean animated)
            throws CommandSyntaxException {
        MinigameItems.Entry e = resolve(name);
        JsonObject j = new JsonObject();
        j.addProperty("op", "mwent_preview");
        j.addProperty("item", e.key() + (animated ? "_animated" : ""));
        Minigames.sendPacket(source.getPlayerOrException(), new GamePacket(j.toString()));
        return 1;
    }

    private MwentCommands() {
    }
}
