/*
 * Gives Mod Menu a config screen factory, so its configure button opens the screen built by
 * MinigamesConfigScreen.create.
 */
package net.lorvifen.minigames.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.lorvifen.minigames.client.MinigamesConfigScreen;

public final class MinigamesModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return MinigamesConfigScreen::create;
	}
}
