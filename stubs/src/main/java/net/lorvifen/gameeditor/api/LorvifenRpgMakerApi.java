// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the API's start.
package net.lorvifen.gameeditor.api;

public final class LorvifenRpgMakerApi {
    private static boolean booted;

    /** Registers the built-in dialogue actions once; add-ons call it before looking actions up. */
    public static synchronized void bootstrap() {
        if (booted) return;
        booted = true;
        String[] builtIn = {"close", "goto", "command", "item", "tag", "currency"};
        for (int i = 0; i < builtIn.length; i++)
            DialogueActionRegistry.register(new DialogueActionType(builtIn[i], "action.lorvifen_rpg_maker." + builtIn[i], "action.lorvifen_rpg_maker." + builtIn[i] + ".description", i * 10, false));
    }

    private LorvifenRpgMakerApi() {}
}
