/*
 * Supplies the game document for the PvP table: the stored profile under the fixed id, or a
 * built-in mob_battle preset with no rewards when none is saved.
 */
package net.lorvifen.minigames.table;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.runtime.GameStore;

public final class MwentTableProfile {
	public static final String ID = "mwent_table";

	public static GameDocument defaults() {
		var d = GameDocument.preset("mob_battle"); d.id = ID; d.title = "MWENT PvP";
		d.rewards.clear(); return d;
	}

	public static GameDocument load() {
		try { var d = GameStore.load(ID);
			// A stored profile must remain a free mob_battle game; anything else is rejected as
			// table_profile.
			if (!d.type.equals("mob_battle") || d.payment.amount != 0) throw new IllegalArgumentException("table_profile");
			return d;
		} catch (NoSuchFileException ex) { return defaults(); }
		catch (IOException ex) { throw new IllegalArgumentException("table_profile", ex); }
	}

	private MwentTableProfile() {}
}
