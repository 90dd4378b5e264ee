// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: whether an NPC model can be drawn yet.
package net.lorvifen.gameeditor.npcmodel;

public enum NpcModelRenderReadiness { READY, LOADING, MISSING }
