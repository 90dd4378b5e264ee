package net.lorvifen.minigames.client;

import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;

final class MinigamesCoreConfig {
    static void register() {
        // The id "lorvifen_minigames:main" must equal the tab id that MinigamesConfigScreen.shared
        // selects.
        LorvifenRpgMakerClientApi.registerConfigTab(
                "lorvifen_minigames:main", "ui.lorvifen_minigames.config_tab", 560, MinigamesConfigTab::new);
    }

    private MinigamesCoreConfig() {}
}
