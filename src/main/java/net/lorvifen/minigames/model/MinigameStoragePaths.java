package net.lorvifen.minigames.model;

import java.nio.file.Path;
import java.util.Set;

/** Folders of the add-on's data root: games live in games/<type>/<id>.json. */
public final class MinigameStoragePaths {
    /** Profiles the server keeps for its own tables; a table may not be given one of them. */
    private static final Set<String> INTERNAL_TABLES = Set.of("mwent_table");

    public static Path games(Path dataRoot) { return dataRoot.resolve("games"); }

    /** Rejects unknown types and ids that are not valid game ids, so the path stays inside games/. */
    public static Path typedGame(Path dataRoot, String type, String id) {
        if (!GameDocument.TYPES.contains(type)) throw new IllegalArgumentException("type");
        return games(dataRoot).resolve(type).resolve(GameRuleStorage.checkedId(id) + ".json");
    }

    public static boolean internalTable(String id) { return INTERNAL_TABLES.contains(id); }

    private MinigameStoragePaths() {}
}
