/*
 * Serves preset game documents stored as JSON on the classpath. The index file is parsed once,
 * when the class loads, into a fixed list of entries. load accepts only ids listed in that index,
 * so a preset file that is not in the index is still rejected. Missing or unreadable resources
 * raise IllegalStateException.
 */
package net.lorvifen.minigames.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class GamePresets {
    public record Entry(String id,String type,String variant){}
    private static final String ROOT="/lorvifen_minigames/presets/";
    private static final List<Entry> ENTRIES=List.of(GameDocument.JSON.fromJson(resource("index"),Entry[].class));
    public static List<Entry> entries(){return ENTRIES;}
    public static Entry entry(String id){return ENTRIES.stream().filter(e->e.id.equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("preset"));}
    public static GameDocument load(String id){entry(id); return GameDocument.read(resource(id));}
    private static String resource(String id){try(InputStream stream=GamePresets.class.getResourceAsStream(ROOT+id+".json")){if(stream==null)throw new IllegalStateException("Missing bundled preset "+id); return new String(stream.readAllBytes(),StandardCharsets.UTF_8);}catch(IOException e){throw new IllegalStateException("Cannot read bundled preset "+id,e);}}
}
