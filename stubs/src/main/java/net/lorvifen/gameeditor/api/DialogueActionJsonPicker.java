// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a field of a dialogue action filled by picking a file of a JSON domain.
package net.lorvifen.gameeditor.api;

public record DialogueActionJsonPicker(String actionId, String field, String labelKey, String domain, String defaultValue) {}
