/*
 * Customises how GameDocument is written to JSON, while reading is left to Gson's reflective
 * handling. The writer serializes through the delegate into a tree, prunes keys that hold stock or
 * unused values, then writes the tree out.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class GameDocumentJson implements TypeAdapterFactory{
 public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type){
 if(type.getRawType()!=GameDocument.class)return null;
 TypeAdapter<T> delegate=gson.getDelegateAdapter(this,type);
 TypeAdapter<JsonElement> trees=gson.getAdapter(JsonElement.class);
 return new TypeAdapter<>(){
 public void write(JsonWriter out,T value)throws IOException{
 if(value==null){out.nullValue();return;}
 JsonObject json=delegate.toJsonTree(value).getAsJsonObject();
 // Only the sub-config matching type is kept: a snake document keeps snake but loses
 // russianRoulette and roulette.
 if(!((GameDocument)value).type.equals("russian_roulette"))json.remove("russianRoulette");
 if(!((GameDocument)value).type.equals("snake"))json.remove("snake");
 if(!((GameDocument)value).type.equals("roulette"))json.remove("roulette");
 if(((GameDocument)value).entryConditions!=null&&((GameDocument)value).entryConditions.isEmpty())json.remove("entryConditions");
 if(((GameDocument)value).rewardConditions!=null&&((GameDocument)value).rewardConditions.isEmpty())json.remove("rewardConditions");
 MobBattleConfig config=((GameDocument)value).mobBattle;
 JsonObject battle=json.getAsJsonObject("mobBattle");
 // mobBattle keys equal to their usual values are dropped. battle is null when mobBattle itself
 // was null, because Gson then writes no such key.
 if(config!=null&&battle!=null){
 if(!config.bettingEnabled)battle.remove("bettingEnabled");
 if("minecraft:emerald".equals(config.bettingItem))battle.remove("bettingItem");
 if(config.bettingMin==1)battle.remove("bettingMin");
 if(config.bettingMax==64)battle.remove("bettingMax");
 if(config.tableMode!=null&&config.tableMode.isBlank())battle.remove("tableMode");
 if(!config.spectatorHandsVisible)battle.remove("spectatorHandsVisible");
 if("ai_nevra_ciri".equals(config.aiFirstProfile))battle.remove("aiFirstProfile");
 if("minecraft:skeleton".equals(config.aiFirstEntity))battle.remove("aiFirstEntity");
 if(config.aiActionTicks==16)battle.remove("aiActionTicks");
 }
 trees.write(out,json);
 }
 // Nothing restores the pruned keys. A missing key leaves its field at the value the object gets
 // on construction.
 public T read(JsonReader in)throws IOException{return delegate.read(in);}
 };
 }
}
