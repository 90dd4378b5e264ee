/*
 * Builds, upgrades and checks JSON screen layouts for a minigame GUI on a fixed 960 by 540 stage.
 * defaults and battleDefaults assemble layouts from element objects, and board, rect and cardSize
 * read those elements back by their type. upgradeLegacyDefault moves one exact older placement
 * onto a copy. validate rejects bad layouts with IllegalArgumentException carrying a short key. A
 * "layoutProfile" of "mob_battle" switches everywhere between a board-only layout and a
 * board-plus-stats layout.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class GameLayout {
    public static final String TYPE = "lorvifen_minigames:game";
    public static final String BOARD = "lorvifen_minigames:board";
    public static final String STATS = "lorvifen_minigames:stats";
    public record Rect(int x,int y,int w,int h) {}
    public static JsonObject defaults(){var root=new JsonObject(); root.addProperty("guiType",TYPE); root.addProperty("id","minigames_gui"); root.addProperty("layoutVersion",3); root.addProperty("renderStyle","sprite"); root.addProperty("spriteSheet","lorvifen_rpg_maker:textures/gui/drm_ui.png"); root.addProperty("spriteLayout","drm_v1"); var stage=new JsonObject(); stage.addProperty("width",960); stage.addProperty("height",540); root.add("stage",stage); var elements=new JsonArray(); elements.add(element(BOARD,48,78,864,430)); elements.add(element(STATS,690,16,254,28)); root.add("elements",elements); return root;}
    /**
     * Replaces the whole elements array with a single board, which is why validate expects exactly
     * one element for this profile; the board's previewGame is overridden from "monty".
     */
    public static JsonObject battleDefaults(){var root=defaults(); root.addProperty("id","mob_battle_gui"); root.addProperty("layoutProfile","mob_battle"); var elements=new JsonArray(); var board=element(BOARD,12,44,936,484); board.addProperty("previewGame","mob_battle"); elements.add(board); root.add("elements",elements); return root;}
    public static boolean battleProfile(JsonObject root){return root.has("layoutProfile")&&root.get("layoutProfile").getAsString().equals("mob_battle");}
    /**
     * The id is the text after the first colon, so BOARD gives "board"; a type without a colon
     * gives indexOf -1 and keeps the whole string. Only board elements get memoryCardSize.
     */
    public static JsonObject element(String type,int x,int y,int w,int h){var e=new JsonObject(); e.addProperty("id",type.substring(type.indexOf(':')+1)); e.addProperty("type",type); e.addProperty("x",x); e.addProperty("y",y); e.addProperty("w",w); e.addProperty("h",h); e.addProperty("z",1); if(type.equals(BOARD))e.addProperty("memoryCardSize",64); e.addProperty("anchor","TOP_LEFT"); e.addProperty("previewGame","monty"); return e;}
    /**
     * Returns the first board-type element, so a duplicate board is ignored here.
     */
    public static JsonObject board(JsonObject root){for(var value:root.getAsJsonArray("elements"))if(BOARD.equals(value.getAsJsonObject().get("type").getAsString()))return value.getAsJsonObject(); throw new IllegalArgumentException("layout.component");}
    /**
     * Falls back to 40 when the element has no memoryCardSize.
     */
    public static int cardSize(JsonObject element){return element.has("memoryCardSize")?element.get("memoryCardSize").getAsInt():40;}
    /**
     * Upgrades only a layout whose board is exactly 240,78,480,430 and stats exactly
     * 738,70,198,100, writing to a deep copy so the caller's object is left unchanged. Battle
     * layouts and any layout whose elements fail to parse are returned as passed.
     */
    public static JsonObject upgradeLegacyDefault(JsonObject root){if(root==null||battleProfile(root))return root; try{var board=rect(root,BOARD); var stats=rect(root,STATS); if(!board.equals(new Rect(240,78,480,430))||!stats.equals(new Rect(738,70,198,100)))return root; var upgraded=root.deepCopy(); setRect(upgraded,BOARD,new Rect(48,78,864,430)); setRect(upgraded,STATS,new Rect(690,16,254,28)); upgraded.addProperty("layoutVersion",3); return upgraded;}catch(RuntimeException ignored){return root;}}
    /**
     * Changes only the first matching element and silently does nothing when none matches.
     */
    private static void setRect(JsonObject root,String type,Rect rect){for(var value:root.getAsJsonArray("elements")){var e=value.getAsJsonObject(); if(type.equals(e.get("type").getAsString())){e.addProperty("x",rect.x()); e.addProperty("y",rect.y()); e.addProperty("w",rect.w()); e.addProperty("h",rect.h()); return;}}}
    public static Rect rect(JsonObject root,String type){for(var value:root.getAsJsonArray("elements")){var e=value.getAsJsonObject(); if(type.equals(e.get("type").getAsString()))return new Rect(e.get("x").getAsInt(),e.get("y").getAsInt(),e.get("w").getAsInt(),e.get("h").getAsInt());} throw new IllegalArgumentException("layout.component");}
    /**
     * The serialized JSON must be at most 24,000 characters. The overlap test pads each box by a
     * 12-unit gap. For example, the default board spans y 78 to 508 and the stats box spans y 16
     * to 44; since 78 is not below 44+12=56, they pass. Battle layouts stop after the board bounds
     * and anchor checks, because they have no stats element.
     */
    public static void validate(JsonObject root){if(root==null||!TYPE.equals(root.get("guiType").getAsString())||root.toString().length()>24_000)throw new IllegalArgumentException("layout.type"); var stage=root.getAsJsonObject("stage"); if(stage.get("width").getAsInt()!=960||stage.get("height").getAsInt()!=540)throw new IllegalArgumentException("layout.stage"); var elements=root.getAsJsonArray("elements"); if(elements.size()!=(battleProfile(root)?1:2))throw new IllegalArgumentException("layout.components"); int cardSize=cardSize(board(root)); if(cardSize<16||cardSize>96)throw new IllegalArgumentException("layout.memoryCardSize"); var board=rect(root,BOARD); if(battleProfile(root)){if(board.x()<12||board.y()<44||board.w()<820||board.h()<400||board.x()+board.w()>948||board.y()+board.h()>528)throw new IllegalArgumentException("layout.bounds"); if(board(root).has("anchor")&&!board(root).get("anchor").getAsString().equalsIgnoreCase("TOP_LEFT"))throw new IllegalArgumentException("layout.anchor"); return;} var stats=rect(root,STATS); if(board.x()<12||board.y()<70||board.w()<300||board.h()<240||board.x()+board.w()>948||board.y()+board.h()>508)throw new IllegalArgumentException("layout.bounds"); if(stats.x()<12||stats.y()<12||stats.w()<140||stats.h()<20||stats.x()+stats.w()>948||stats.y()+stats.h()>508)throw new IllegalArgumentException("layout.bounds"); if(board.x()<stats.x()+stats.w()+12&&board.x()+board.w()+12>stats.x()&&board.y()<stats.y()+stats.h()+12&&board.y()+board.h()+12>stats.y()) throw new IllegalArgumentException("layout.overlap"); for(var value:elements){var e=value.getAsJsonObject(); if(e.has("anchor")&&!"TOP_LEFT".equalsIgnoreCase(e.get("anchor").getAsString()))throw new IllegalArgumentException("layout.anchor");}}
}
