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
 * Card JSON. Reading goes through the record's canonical constructor, so absent fields come back
 * normalised. An empty authored block is left out, so a stored card still equals its legacy entry.
 */
final class MobCardJson implements TypeAdapterFactory{
 public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type){
 if(type.getRawType()!=MobCards.Card.class)return null;
 TypeAdapter<T> delegate=gson.getDelegateAdapter(this,type);
 TypeAdapter<JsonElement> trees=gson.getAdapter(JsonElement.class);
 return new TypeAdapter<>(){
 public void write(JsonWriter out,T value)throws IOException{
 if(value==null){out.nullValue();return;}
 JsonObject json=delegate.toJsonTree(value).getAsJsonObject();
 if(((MobCards.Card)value).authored().empty())json.remove("authored");
 trees.write(out,json);
 }
 public T read(JsonReader in)throws IOException{return delegate.read(in);}
 };
 }
}
