// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: what a dialogue action does to the open dialogue.
package net.lorvifen.gameeditor.api;

public enum DialogueActionOutcome { CLOSE_DIALOGUE, KEEP_DIALOGUE }
