// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a dialogue action kind offered in the dialogue editor.
package net.lorvifen.gameeditor.api;

/** flow actions decide themselves whether the dialogue stays open (a flow executor). */
public record DialogueActionType(String id, String labelKey, String descriptionKey, int sortOrder, boolean flow) {}
