// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: an entry of the editor list.
package net.lorvifen.gameeditor.api;

/** An editor offered in the editor list; entityBound editors open for a chosen entity. */
public record EditorDescriptor(String id, String titleKey, int sortOrder, boolean entityBound, String category) {}
