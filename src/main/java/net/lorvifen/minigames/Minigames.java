/*
 * Connects the minigame add-on to its host. Static hooks hold the mod-presence check and the
 * packet senders, and each does nothing until it is assigned. init registers GUIs, NPC bindings,
 * two editors, three JSON file domains, an NPC interaction provider and dialogue, but only when
 * loaded reports lorvifen_rpg_maker. commands builds the minigame command tree on top of
 * MwentCommands: it reads games through GameStore, opens them through GameServer and lists scores
 * through ScoreStore. Server replies should go through sendPacket so oversized JSON is chunked;
 * the editor commands call send directly with short fixed payloads.
 */
package net.lorvifen.minigames;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionProvider;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.lorvifen.minigames.model.BoundedJsonChunks;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.GameStore;
import net.lorvifen.minigames.runtime.MinigameDialogue;
import net.lorvifen.minigames.runtime.MinigameGui;
import net.lorvifen.minigames.runtime.MwentCommands;
import net.lorvifen.minigames.runtime.NpcGameBindings;
import net.lorvifen.minigames.runtime.ScoreStore;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Minigames {
    /**
     * EDITOR and PACK_EDITOR are the editor descriptor ids, and PACK_EDITOR also names the card
     * pack JSON domain. TAG is the namespace prefix with its colon.
     */
    public static final String ID = "lorvifen_minigames", EDITOR = ID + ":editor", PACK_EDITOR = ID + ":card_packs", TAG = ID + ":";
    public static final Logger LOG = LoggerFactory.getLogger(ID);
    /**
     * Answers false for every id until replaced, which keeps init and boundProfile from reaching
     * lorvifen_rpg_maker classes.
     */
    public static Predicate<String> loaded = id -> false;
    /**
     * Drops every packet until assigned; sendPacket and the editor commands both deliver through
     * it.
     */
    public static BiConsumer<ServerPlayer, GamePacket> send = (p, packet) -> {};
    public static Consumer<GamePacket> clientReceive = packet -> {};
    /** Hands a server reply to send; JSON longer than GamePacket.LIMIT goes out as mwent_fragment chunks. */
    public static void sendPacket(ServerPlayer player, GamePacket packet) { if (packet.json().length() <= GamePacket.LIMIT) send.accept(player, packet); else for (String part : BoundedJsonChunks.split(packet.json())) send.accept(player, new GamePacket(part)); }
    /**
     * Everything in initDrm depends on lorvifen_rpg_maker, so nothing is registered unless loaded
     * reports it. With the default predicate this does nothing.
     */
    public static void init() { if (loaded.test("lorvifen_rpg_maker")) initDrm(); }
    private static void initDrm() {
        // The three JSON domains are rooted one directory up: all games, the mob_battle game
        // folder and the card pack folder. The NPC provider consumes an interaction whenever
        // NpcGameBindings.interact reports that it handled it, and passes otherwise.
        MinigameGui.register(); NpcGameBindings.register(); LorvifenEditorRegistry.register(new EditorDescriptor(EDITOR, "editor.lorvifen_minigames.title", 560, false, "addon")); LorvifenEditorRegistry.register(new EditorDescriptor(PACK_EDITOR, "editor.lorvifen_minigames.card_packs", 561, false, "addon")); ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(ID, "../" + ID + "/games", 2, true)); ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(ID + ":mwent", "../" + ID + "/games/mob_battle", 1, false)); ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(PACK_EDITOR, "../" + ID + "/card_packs", 1, false)); NpcRuntimeInteractionRegistry.register(ID, 100, (p, npc) -> NpcGameBindings.interact(p, npc) ? NpcRuntimeInteractionProvider.Result.consume() : NpcRuntimeInteractionProvider.Result.pass()); MinigameDialogue.register();
    }
    /**
     * Returns an empty string when lorvifen_rpg_maker is absent, so NpcGameBindings is never reached
     * without it.
     */
    public static String boundProfile(LivingEntity entity) { return loaded.test("lorvifen_rpg_maker") ? NpcGameBindings.profile(entity) : ""; }
    /**
     * play suggests stored ids that start with the typed text and swallows store errors, so
     * suggestions just come back empty; it returns 1 only when GameServer.open succeeds. list
     * replies with comma-joined ids and returns 0 silently on failure. editor and packs require
     * gamemaster permission. scores sends scores_empty or scores_header, then one line per entry
     * with 1-based ranks. Each rank is copied into rank so each lambda captures its own value; a
     * board of two entries prints "1. name — score" and "2. name — score".
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) { MwentCommands.register(d); d.register(Commands.literal("minigame")
        .then(Commands.literal("play").then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, b) -> { try { for (String id : GameStore.list()) if (id.startsWith(b.getRemaining())) b.suggest(id); } catch (Exception ignored) {} return b.buildFuture(); }).executes(ctx -> GameServer.open(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")) ? 1 : 0)))
        .then(Commands.literal("list").executes(ctx -> { try { String ids = String.join(", ", GameStore.list()); ctx.getSource().sendSuccess(() -> Component.literal(ids), false); return 1; } catch (Exception ex) { return 0; } }))
        .then(Commands.literal("editor").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).executes(ctx -> { send.accept(ctx.getSource().getPlayerOrException(), new GamePacket("{\"op\":\"editor\"}")); return 1; }))
        .then(Commands.literal("packs").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).executes(ctx -> { send.accept(ctx.getSource().getPlayerOrException(), new GamePacket("{\"op\":\"packs_editor\"}")); return 1; }))
        .then(Commands.literal("scores").then(Commands.argument("id", StringArgumentType.word()).executes(ctx -> { String id = StringArgumentType.getString(ctx, "id"); List<ScoreStore.Entry> board = ScoreStore.top(ctx.getSource().getServer(), id); ctx.getSource().sendSuccess(() -> Component.translatable("message.lorvifen_minigames." + (board.isEmpty() ? "scores_empty" : "scores_header"), id), false); for (int i = 0; i < board.size(); i++) { ScoreStore.Entry entry = board.get(i); int rank = i + 1; ctx.getSource().sendSuccess(() -> Component.literal(rank + ". " + entry.name() + " — " + entry.score()), false); } return 1; })))); }
}
