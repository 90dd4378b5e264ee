/*
 * Picks one sound id to use as a card entity's voice, and caches each answer per entity and
 * properties pair. The search tries, in order, a Cobblemon species cry, a fixed table for a few
 * minecraft entities, and the entity's namespace:entity.path.ambient sound. Last comes a scored
 * search over every sound known to the registry or the client sound manager. An empty string means
 * nothing suitable was found. clear empties the cache so the next resolve searches again.
 */
package net.lorvifen.minigames.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Resolves the most voice-like sound available for a card's entity. */
final class MobCardVoice {
    /**
     * Empty results are cached too, so a failed search runs only once per key until clear.
     */
    private static final Map<String,String> cache=new HashMap<>();
    private MobCardVoice(){}

    static String resolve(MobCards.Card c) { return cache.computeIfAbsent(c.entity()+"|"+c.properties(), key->find(c)); }
    static void clear() { cache.clear(); }

    /**
     * Checks both the built-in registry and the client sound manager, so a sound registered in
     * only one of them still counts.
     */
    private static boolean exists(String id){ Identifier key=Identifier.tryParse(id); return key!=null&&(BuiltInRegistries.SOUND_EVENT.containsKey(key)||Minecraft.getInstance().getSoundManager().getSoundEvent(key)!=null); }
    private static String find(MobCards.Card c){
        Identifier id=Identifier.tryParse(c.entity()); if(id==null) return "";
        // The species comes from a species= token, else the first token, else pikachu when
        // properties are blank. For example, "species=cobblemon:eevee level=5" gives
        // cobblemon:pokemon.eevee.cry.
        if(c.entity().equals("cobblemon:pokemon")){String species=Arrays.stream(c.properties().split("\\s+")).filter(p->p.startsWith("species=")).map(p->p.substring(8)).findFirst().orElse(c.properties().isBlank()?"pikachu":c.properties().split("\\s+")[0]).replace("cobblemon:",""); String pokemon="cobblemon:pokemon."+species+".cry"; if(exists(pokemon)) return pokemon;}
        String vanilla=switch(id.getPath()){case "iron_golem"->"minecraft:entity.iron_golem.attack"; case "ravager"->"minecraft:entity.ravager.roar"; case "warden"->"minecraft:entity.warden.roar"; case "ender_dragon"->"minecraft:entity.ender_dragon.growl"; case "wither"->"minecraft:entity.wither.ambient"; case "elder_guardian"->"minecraft:entity.elder_guardian.ambient"; default->"";};
        // The table is consulted only for the minecraft namespace.
        if(id.getNamespace().equals("minecraft")&&exists(vanilla))return vanilla;
        String ambient=id.getNamespace()+":"+"entity."+id.getPath()+".ambient"; if(exists(ambient))return ambient;
        // Only path parts longer than three characters count, so "elder_guardian" yields elder and
        // guardian.
        List<String> tokens=Arrays.stream(id.getPath().split("[_/]")).filter(s->s.length()>3).toList();
        HashSet<Identifier> sounds=new HashSet<Identifier>(BuiltInRegistries.SOUND_EVENT.keySet()); sounds.addAll(Minecraft.getInstance().getSoundManager().getAvailableSounds());
        // Candidates must share the namespace, score above zero and contain a token once
        // underscores are removed. They are ranked by score descending, with ties broken by id
        // text so the pick is stable.
        return sounds.stream().filter(key->key.getNamespace().equals(id.getNamespace())).filter(key->voiceScore(key.getPath())>0&&tokens.stream().anyMatch(t->key.getPath().replace("_","").contains(t))).sorted(Comparator.comparingInt((Identifier key)->voiceScore(key.getPath())+match(key.getPath(),id.getPath())).reversed().thenComparing((Function<Identifier,String>)Identifier::toString)).map(Identifier::toString).findFirst().orElse("");
    }
    /**
     * 1000 outweighs the largest voiceScore of 400, so a sound naming the whole entity always
     * wins. For example, entity.frost_giant.roar for frost_giant scores 400+1000.
     */
    private static int match(String path,String entity){return path.replaceAll("[^a-z0-9]","").contains(entity.replaceAll("[^a-z0-9]",""))?1000:0;}
    /**
     * Excluded words are tested first, so "roar_attack" scores 0. The ladder then prefers roar
     * over growl, cry, shout, ambient, idle, living and grunt.
     */
    private static int voiceScore(String path){if(path.matches(".*(music|hurt|death|die|attack|stun|charge).*"))return 0; if(path.contains("roar"))return 400; if(path.contains("growl"))return 350; if(path.contains("cry"))return 320; if(path.contains("shout")||path.contains("scream"))return 280; if(path.contains("ambient"))return 200; if(path.contains("idle"))return 180; if(path.contains("living"))return 160; if(path.contains("grunt"))return 120; return 0;}
}
