/*
 * Gson factory that wraps the normal reflective adapter for RewardDefinition and its subtypes.
 * Writing goes through a JSON tree so that empty components and conditions lists can be removed
 * before output, while reading is passed straight to the delegate.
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

/**
 * Rewards and their subclasses (GameDocument.Reward, RouletteConfig.Prize). Empty components and
 * conditions are left out; read uses the plain delegate, so missing keys keep the fresh defaults.
 */
final class RewardDefinitionJson implements TypeAdapterFactory{
 public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type){
 if(!RewardDefinition.class.isAssignableFrom(type.getRawType()))return null;
 // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use without
 // it, and calling it cannot loop back here.
 TypeAdapter<T> delegate=gson.getDelegateAdapter(this,type);
 TypeAdapter<JsonElement> trees=gson.getAdapter(JsonElement.class);
 return new TypeAdapter<>(){
 public void write(JsonWriter out,T value)throws IOException{
 if(value==null){out.nullValue();return;}
 RewardDefinition reward=(RewardDefinition)value;
 JsonObject json=delegate.toJsonTree(value).getAsJsonObject();
 if(reward.components!=null&&reward.components.isEmpty())json.remove("components");
 if(reward.conditions!=null&&reward.conditions.isEmpty())json.remove("conditions");
 trees.write(out,json);
 }
 public T read(JsonReader in)throws IOException{return delegate.read(in);}
 };
 }
}
