/*
 * Registers the minigame GUI type and its board and stats components with the editor, writes
 * default layout files and reads layouts back. Both load and list resolve names through
 * MinigamesPaths.gui, upgrade legacy defaults and validate each layout before using it. The list
 * method also sorts the layouts in the gui folder into battle and non-battle sets to match a game
 * type.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.GuiInspectorField;
import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;

public final class MinigameGui {
    public static final String DEFAULT_PATH = "minigames/minigames_gui.json";

    public static void register() {
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("lorvifen_minigames:game",
                        "gui.lorvifen_minigames.title")
                .description("gui.lorvifen_minigames.description").sortOrder(560).stage(960, 540)
                .defaults("minigames_gui", DEFAULT_PATH).storage("gui", "gui")
                .defaultLayout(GameLayout.defaults()).build());
        // Both components are singletons attached to the lorvifen_minigames:game type, and only
        // the board adds inspector fields, one of which picks a preview game from
        // GameDocument.TYPES.
        GuiComponentRegistry.register(GuiComponentType.builder("lorvifen_minigames:board",
                        "lorvifen_minigames:game", "gui.lorvifen_minigames.board")
                .description("gui.lorvifen_minigames.board_description").section("MINIGAMES").sortOrder(10)
                .singleton(true).defaultElement(GameLayout.element(
                        "lorvifen_minigames:board", 48, 78, 864, 430))
                .inspectorField(GuiInspectorField.select("previewGame",
                        "ui.lorvifen_minigames.preview_game", "monty", GameDocument.TYPES, 10))
                .inspectorField(GuiInspectorField.integer("memoryCardSize",
                        "ui.lorvifen_minigames.card_size", 64, 16, 96, 20))
                .build());
        GuiComponentRegistry.register(GuiComponentType.builder("lorvifen_minigames:stats",
                        "lorvifen_minigames:game", "gui.lorvifen_minigames.stats")
                .description("gui.lorvifen_minigames.stats_description").section("MINIGAMES").sortOrder(20)
                .singleton(true).defaultElement(GameLayout.element(
                        "lorvifen_minigames:stats", 690, 16, 254, 28))
                .build());
    }

    public static void install() throws IOException {
        install("minigames/mob_battle_gui.json", GameLayout.battleDefaults());
        install(DEFAULT_PATH, GameLayout.defaults());
    }

    /**
     * A default layout is written only when its file is missing, so layouts already edited survive
     * later installs.
     */
    private static void install(String id, JsonObject layout) throws IOException {
        Path path = MinigamesPaths.gui(id);
        Files.createDirectories(path.getParent());
        if (!Files.exists(path)) {
            try {
                // CREATE_NEW fails if another writer created the file after the exists check; that
                // exception is swallowed, so the other file is kept and install still succeeds.
                Files.writeString(path, GameDocument.JSON.toJson(layout),
                        StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException concurrent) {
            }
        }
    }

    /**
     * Resolving doc.guiLayout through MinigamesPaths.gui rejects bad names and symbolic links
     * before anything is read; parse errors and anything validate throws reach the caller.
     */
    public static JsonObject load(GameDocument doc) throws IOException {
        JsonObject layout = GameLayout.upgradeLegacyDefault(
                JsonParser.parseString(Files.readString(MinigamesPaths.gui(doc.guiLayout)))
                        .getAsJsonObject());
        GameLayout.validate(layout);
        return layout;
    }

    public static java.util.List<String> list(String gameType)
            throws IOException {
        // Unknown game types are rejected before the disk is touched.
        if (!GameDocument.TYPES.contains(gameType)) throw new IllegalArgumentException("game.type");
        Path root = MinigamesPaths.editorRoot().resolve("gui").toAbsolutePath()
                .normalize();
        // A missing gui folder, or one that is a symbolic link, yields an empty list instead of an
        // error.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) return java.util.List.of();
        var result = new java.util.ArrayList<String>();
        try (var paths = Files.walk(root, 16)) {
            for (Path file : paths.filter(p -> Files.isRegularFile(p,
                            LinkOption.NOFOLLOW_LINKS)
                    && p.getFileName().toString().endsWith(".json"))
                    .sorted().toList()) {
                // At most 1000 ids are returned from a walk capped at depth 16, and because the
                // files are sorted first, the cap keeps the earliest ids in path order.
                if (result.size() >= 1000) break;
                try {
                    String id = root.relativize(file.toAbsolutePath().normalize()).toString()
                            .replace('\\', '/');
                    // Re-resolving the relative id applies the name rules of MinigamesPaths.gui,
                    // so paths with dots or other characters throw and are skipped by the catch
                    // below, as are oversized, unparsable or invalid files.
                    Path safe = MinigamesPaths.gui(id);
                    if (Files.size(safe) > 96000L) continue;
                    JsonObject layout = GameLayout.upgradeLegacyDefault(
                            JsonParser.parseString(Files.readString(safe)).getAsJsonObject());
                    GameLayout.validate(layout);
                    // Battle layouts match only mob_battle; for type monty, for example, only
                    // layouts whose battleProfile is false are kept.
                    if (GameLayout.battleProfile(layout) == gameType.equals("mob_battle"))
                        result.add(id);
                } catch (RuntimeException | IOException corrupt) {
                }
            }
        }
        return java.util.List.copyOf(result);
    }
}
