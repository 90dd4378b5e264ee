// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: something the NPC editor can apply to an NPC.
package net.lorvifen.gameeditor.api.client;

/**
 * A document of jsonDomain, authored in editorId, applied to an NPC with the applyKey/removeKey
 * buttons; the server stores it through its apply target serverTarget.
 */
public record ApplyTargetDescriptor(String id, String titleKey, String descriptionKey, String jsonDomain, String editorId,
        String applyKey, String removeKey, String serverTarget, int sortOrder) {}
