/*
 * Lets rows of JsonArray-backed lists be dragged to new positions. Each layout pass calls
 * beginLayout() and then zone() for every list. start() on mouse down picks the row under the
 * cursor, and drag() tracks a target index while auto-scrolling. release() moves the element and
 * runs the zone's moved callback, and draw() shows where it will land.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Drag-to-reorder state for editor lists. */
final class CardEditorListDrag {
  private record Zone(JsonArray array, MobScrollArea scroll, MobBattleControls.Box box, int rowsY, int step, Consumer<JsonElement> select, Runnable moved) {}
  private final List<Zone> zones=new ArrayList<>(); private Zone active; private JsonElement entry; private double downX, downY; private int target; private boolean moved;
  void beginLayout(){zones.clear();}
  /**
   * If a drag is running on the same array, active is repointed to the new zone record so it uses
   * the fresh scroll and box.
   */
  void zone(JsonArray array,MobScrollArea scroll,MobBattleControls.Box box,int rowsY,int step,Consumer<JsonElement> select,Runnable moved){var zone=new Zone(array,scroll,box,rowsY,step,select,moved);zones.add(zone);if(active!=null&&active.array==array)active=zone;}
  /**
   * Compares by identity, so duplicate entries with equal values are still told apart.
   */
  static int index(JsonArray array,JsonElement entry){for(int i=0;i<array.size();i++)if(array.get(i)==entry)return i;return -1;}
  /**
   * The row index comes from y plus the scroll offset. The leftmost 24 px of the box and rows past
   * the end are ignored. If sync returns false the click is consumed but no drag starts.
   */
  boolean start(double x,double y,BooleanSupplier sync){for(var zone:List.copyOf(zones)){var b=zone.box;int i=(int)Math.floor((y+zone.scroll.offset()-zone.rowsY)/zone.step);if(x<b.x()+24||x>=b.x()+b.w()||y<b.y()||y>=b.y()+b.h()||i<0||i>=zone.array.size())continue;if(!sync.getAsBoolean())return true;active=zone;entry=zone.array.get(i);downX=x;downY=y;target=i;moved=false;zone.select.accept(entry);return true;}return false;}
  /**
   * Movement under 4 px (x plus y distance) counts as a click until a drag begins. Within 12 px of
   * the top or bottom edge the list scrolls 8 px per call. The target is clamped to the array; for
   * example, rowsY 100, step 20, offset 0 and y 165 give row 3.
   */
  boolean drag(double x,double y){if(active==null)return false;if(Math.abs(x-downX)+Math.abs(y-downY)<4&&!moved)return true;moved=true;var b=active.box;if(y<b.y()+12)active.scroll.scrollTo(active.scroll.offset()-8);else if(y>b.y()+b.h()-12)active.scroll.scrollTo(active.scroll.offset()+8);target=Math.max(0,Math.min(active.array.size()-1,(int)Math.floor((y+active.scroll.offset()-active.rowsY)/active.step)));return true;}
  /**
   * State is cleared first. The entry's index is looked up again because the array may have
   * changed during the drag, and the move happens only on a real drag released inside the box to a
   * different index.
   */
  boolean release(double x,double y){if(active==null)return false;var zone=active;var value=entry;var reorder=moved;var to=target;cancel();var b=zone.box;int from=index(zone.array,value);if(reorder&&from>=0&&to!=from&&x>=b.x()+24&&x<b.x()+b.w()&&y>=b.y()&&y<b.y()+b.h()){zone.array.remove(from);zone.array.asList().add(to,value);zone.moved.run();}return true;}
  boolean active(){return active!=null;}
  void cancel(){active=null;entry=null;moved=false;}
  /**
   * When moving down, the line is drawn below the target row because removing the entry shifts
   * later rows up. The line is clamped inside the box.
   */
  void draw(GuiGraphicsExtractor g){if(active==null||!moved)return;var b=active.box;int from=index(active.array,entry);int top=active.rowsY+target*active.step-active.scroll.offset()+(target>from?active.step:0);top=Math.max(b.y(),Math.min(b.y()+b.h()-2,top));g.fill(b.x()+24,top,b.x()+b.w(),top+2,0xFF9DCAC3);}
}
