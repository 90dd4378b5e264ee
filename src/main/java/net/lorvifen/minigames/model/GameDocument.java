/*
 * Holds one minigame's whole configuration as public mutable fields and converts it to and from
 * JSON through the shared Gson instance. preset builds a starting document for a type name, read
 * parses text into a document, and copy round-trips an existing one through the same serializer.
 * read, and therefore copy, ends in validate, which throws IllegalArgumentException carrying a
 * short key for the first failed check. setType keeps title and GUI layout in step with the type
 * while they still hold a stock value.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GameDocument {
/**
 * Shared by read, copy and the final size check in validate. Pretty printing counts toward the
 * 32,000-character cap, because validate measures this output.
 */
public static final Gson JSON=new GsonBuilder().registerTypeAdapterFactory(new MobCardJson()).registerTypeAdapterFactory(new GameDocumentJson()).registerTypeAdapterFactory(new RewardDefinitionJson()).setPrettyPrinting().create();
/**
 * The eleven accepted type names. validate rejects any other, and setType maps each through
 * defaultTitle to recognise titles that were never customised.
 */
public static final List<String> TYPES=List.of("monty","slots","memory","whack","timing","highlow","shooting","mob_battle","roulette","snake","russian_roulette");
public RussianRouletteConfig russianRoulette = new RussianRouletteConfig();
/**
 * Defaults describe a 3-door Monty Hall document that meets the board and tick rules in validate.
 * A 4 by 4 board has 16 cells, an even count, and the first 8 VANILLA_SYMBOLS give the 8 distinct
 * pair symbols. stopTicks 20, 40, 60 rise strictly and stay under 120 times 20, that is 2400.
 */
public SnakeConfig snake = new SnakeConfig(); public RouletteConfig roulette=new RouletteConfig(); public MobBattleConfig mobBattle=new MobBattleConfig(); public ArcadeConfig arcade=new ArcadeConfig(); public GameAssets assets=new GameAssets(); public String schema="lorvifen.minigames.v1",id="monty_hall",title="Monty Hall",type="monty",theme="arcade",guiLayout="minigames/minigames_gui.json"; public boolean enabled=true; public int seconds=120; public Payment payment=new Payment(); public JsonObject startConditions=new JsonObject(); public RewardConditions entryConditions=new RewardConditions(), rewardConditions=new RewardConditions(); public String rewardPolicy="highest"; public List<Reward> rewards=new ArrayList<>(); public List<String> symbols=new ArrayList<>(VANILLA_SYMBOLS.subList(0,8)); public int doors=3,rows=4,columns=4,revealTicks=20,mismatchTicks=16; public boolean automatic=true; public int spinTicks=2; public int[] stopTicks={20,40,60};
/**
 * amount starts at 0 and validate caps it at one billion. For roulette, a provider other than item
 * is allowed only while amount stays 0.
 */
public static final class Payment{public String provider="item",id="minecraft:emerald";public long amount;}
public static final class Reward extends RewardDefinition{public Reward(){}public Reward(int threshold,String type,String id,int count){this.threshold=threshold;this.type=type;this.id=id;this.count=count;}}
/**
 * Deep copy made by serializing and reading back, so the copy goes through read. It is validated,
 * and any highlow.coin asset override is dropped. The writer omits sub-configs for other types, so
 * those come back at their constructed defaults.
 */
public GameDocument copy(){return read(JSON.toJson(this));}
/**
 * Input over 32,000 characters is rejected before parsing, the same cap validate applies to the
 * re-serialized result. Gson yields null for empty input, hence the second check. Layouts under
 * the 19-character prefix "lorvifen_minigames/" move to "minigames/", e.g. "lorvifen_minigames/a.json"
 * becomes "minigames/a.json". setType then re-derives title and layout before validation.
 */
public static GameDocument read(String json){if(json==null||json.length()>32_000)throw new IllegalArgumentException("document_size");GameDocument value=JSON.fromJson(json,GameDocument.class);if(value==null)throw new IllegalArgumentException("document");if(value.assets!=null&&value.assets.overrides!=null)value.assets.overrides.remove("highlow.coin");if(value.guiLayout!=null&&value.guiLayout.startsWith("lorvifen_minigames/"))value.guiLayout="minigames/"+value.guiLayout.substring(19);value.setType(value.type);value.validate();return value;}
/**
 * A title is replaced only while it equals a default title or "Mob Tactics". Switching "Slots" to
 * snake yields "Snake", but "Friday Slots" stays. The layout only toggles between the two stock
 * files. title, guiLayout and next must be non-null.
 */
public void setType(String next){if(title.equals("Mob Tactics")||TYPES.stream().map(GameDocument::defaultTitle).anyMatch(t->t.equals(title)))title=defaultTitle(next);if(next.equals("mob_battle")&&guiLayout.equals("minigames/minigames_gui.json"))guiLayout="minigames/mob_battle_gui.json";else if(!next.equals("mob_battle")&&guiLayout.equals("minigames/mob_battle_gui.json"))guiLayout="minigames/minigames_gui.json";type=next;}
/**
 * Unknown type strings fall back to themselves, so the result is non-null for any non-null input.
 */
public static String defaultTitle(String type){return switch(type){case"monty"->"Monty Hall";case"slots"->"Slots";case"memory"->"Memory";case"whack"->"Whack-a-Mole";case"timing"->"Timing Challenge";case"highlow"->"High Low";case"shooting"->"Shooting Gallery";case"mob_battle"->"MWENT";case"roulette"->"Item Roulette";case"snake"->"Snake";case"russian_roulette"->"Toy Russian Roulette";default->type;};}
/**
 * Built on the slots preset, with automatic turned off and a payment of 5 of the default item. The
 * rewards become threshold 0 for index 4, one iron ingot, and threshold 100 for index 1, two
 * diamonds.
 */
public static GameDocument paidSlotsExample(){GameDocument d=preset("slots");d.id="slots_paid_test";d.automatic=false;d.payment.amount=5;d.rewards=new ArrayList<>(List.of(new Reward(0,"item",VANILLA_SYMBOLS.get(4),1),new Reward(100,"item",VANILLA_SYMBOLS.get(1),2)));return d;}
/**
 * Checks run in a fixed order, and each sub-config is null-checked before its own validate runs.
 * Memory needs the first rows*columns/2 symbols to be distinct, which is 8 for 4 by 4. An odd cell
 * count such as 3 by 3 fails. The last stop tick may not exceed seconds*20, and the size check
 * comes last.
 */
public void validate(){require("lorvifen.minigames.v1".equals(schema),"schema");require(id!=null&&id.matches("[a-z0-9][a-z0-9_-]{0,63}"),"id");require(title!=null&&!title.isBlank()&&title.length()<=80,"title");require(TYPES.contains(type),"type");require(russianRoulette!=null,"russianRoulette");russianRoulette.validate();require(snake!=null,"snake");snake.validate();require(roulette!=null,"roulette");roulette.validate();if(type.equals("roulette"))require(payment!=null&&(payment.amount==0||"item".equals(payment.provider)),"roulette.payment");require(mobBattle!=null,"mobBattle");mobBattle.validate();require(arcade!=null,"arcade");arcade.validate();require(assets!=null,"assets");assets.validate();require(Set.of("arcade","cobblemon").contains(theme),"theme");require(guiLayout!=null&&guiLayout.matches("[a-z0-9_/-]+\\.json")&&!guiLayout.startsWith("/")&&guiLayout.length()<=128,"guiLayout");require(seconds>=5&&seconds<=3600,"seconds");require(payment!=null&&Set.of("item","drm","cobbledollars").contains(payment.provider),"payment.provider");require(payment.id!=null&&payment.id.length()<=128&&payment.amount>=0&&payment.amount<=1_000_000_000L,"payment");require(startConditions!=null&&startConditions.toString().length()<=8192,"startConditions");require(Set.of("highest","cumulative","random").contains(rewardPolicy),"rewardPolicy");require(rewards!=null&&rewards.size()<=32,"rewards");require(entryConditions!=null&&rewardConditions!=null,"conditions");entryConditions.validate();rewardConditions.validate();require(entryConditions.minScore==0&&entryConditions.outcome.equals("any"),"entryConditions.result");for(Reward r:rewards){require(r!=null,"reward");r.validate();}require(symbols!=null&&!symbols.isEmpty()&&symbols.size()<=100,"symbols");for(String s:symbols)require(s!=null&&s.length()<=128&&s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),"symbol");require(doors>=3&&doors<=8,"doors");require(rows>=2&&rows<=10&&columns>=2&&columns<=10&&(rows*columns)%2==0,"board");if(type.equals("memory")){require(symbols.size()>=rows*columns/2,"symbols_for_pairs");require(new HashSet<>(symbols.subList(0,rows*columns/2)).size()==rows*columns/2,"distinct_symbols_for_pairs");}require(revealTicks>=0&&revealTicks<=200&&mismatchTicks>=1&&mismatchTicks<=100,"revealTicks");require(spinTicks>=1&&spinTicks<=20&&stopTicks!=null&&stopTicks.length==3,"stopTicks");require(stopTicks[0]>=2&&stopTicks[0]<stopTicks[1]&&stopTicks[1]<stopTicks[2]&&stopTicks[2]<=seconds*20,"stopTicks");require(JSON.toJson(this).length()<=32_000,"document_size");}private static void require(boolean condition,String field){if(!condition)throw new IllegalArgumentException(field);}
/**
 * Every type starts with a score-100 diamond reward and is then adjusted. Later branches can undo
 * earlier ones: shooting replaces the list that the whack-or-shooting branch just extended.
 * russian_roulette gets twelve tiers whose scores double from 10 to 20480. roulette gets none, and
 * slots turns the diamond into a symbol reward. Nothing is validated here.
 */
public static GameDocument preset(String type){GameDocument d=new GameDocument();d.type=type;d.id=type;d.title=defaultTitle(type);d.rewards.add(new Reward(100,"item","minecraft:diamond",1));if(type.equals("russian_roulette")){d.seconds=300;d.rewards.clear();int[] scores={10,20,40,80,160,320,640,1280,2560,5120,10240,20480};String[] items={"iron_ingot","iron_ingot","emerald","diamond","diamond","diamond","diamond","diamond","diamond","diamond","netherite_ingot","netherite_ingot"};int[] counts={1,2,2,1,2,4,8,16,32,64,8,16};for(int index=0;index<scores.length;index++)d.rewards.add(new Reward(scores[index],"item","minecraft:"+items[index],counts[index]));}if(type.equals("roulette"))d.rewards.clear();if(type.equals("snake")){d.seconds=180;d.rewards.add(0,new Reward(50,"item","minecraft:iron_ingot",2));}if(type.equals("slots")){d.symbols=new ArrayList<>(VANILLA_SYMBOLS.subList(0,3));d.rewards.get(0).type="symbol";}if(type.equals("memory"))d.rewards.add(0,new Reward(50,"item","minecraft:iron_ingot",1));if(type.equals("whack")||type.equals("shooting")){d.seconds=60;d.rewards.add(0,new Reward(50,"item","minecraft:iron_ingot",2));}if(type.equals("shooting")){d.arcade.interval=40;d.arcade.exposure=32;d.rewards=new ArrayList<>(List.of(new Reward(100,"item","minecraft:iron_ingot",2),new Reward(300,"item","minecraft:diamond",1)));}if(type.equals("timing"))d.rewards.add(0,new Reward(40,"item","minecraft:iron_ingot",2));if(type.equals("highlow"))d.rewards.add(0,new Reward(20,"item","minecraft:iron_ingot",1));if(type.equals("mob_battle")){d.seconds=600;d.guiLayout="minigames/mob_battle_gui.json";d.rewardPolicy="cumulative";}return d;}
/**
 * Fifty item ids, all matching the symbol pattern in validate. Defaults take the first 8 and the
 * slots preset takes the first 3.
 */
public static final List<String> VANILLA_SYMBOLS=List.of("minecraft:apple","minecraft:diamond","minecraft:emerald","minecraft:gold_ingot","minecraft:iron_ingot","minecraft:coal","minecraft:ender_pearl","minecraft:redstone","minecraft:quartz","minecraft:lapis_lazuli","minecraft:slime_ball","minecraft:carrot","minecraft:potato","minecraft:bread","minecraft:cookie","minecraft:melon_slice","minecraft:pumpkin_pie","minecraft:golden_apple","minecraft:beetroot","minecraft:wheat","minecraft:egg","minecraft:feather","minecraft:leather","minecraft:string","minecraft:bone","minecraft:spider_eye","minecraft:blaze_rod","minecraft:ghast_tear","minecraft:nether_star","minecraft:amethyst_shard","minecraft:copper_ingot","minecraft:netherite_scrap","minecraft:prismarine_shard","minecraft:prismarine_crystals","minecraft:flint","minecraft:clay_ball","minecraft:snowball","minecraft:fire_charge","minecraft:glowstone_dust","minecraft:gunpowder","minecraft:glass_bottle","minecraft:experience_bottle","minecraft:clock","minecraft:compass","minecraft:book","minecraft:paper","minecraft:map","minecraft:shears","minecraft:fishing_rod","minecraft:trident");
}
