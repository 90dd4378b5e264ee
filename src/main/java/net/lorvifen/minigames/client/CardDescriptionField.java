/*
 * Edits a card's description stored in a JsonObject. When the lorvifen_rpg_maker mod is loaded it
 * uses a styled multiline field; otherwise it uses a plain MultiLineEditBox. sync() copies the
 * widget text back into the object's description and reports whether it is within 2048 characters.
 * The style popup methods reach the styled field by method name through DrmClientAccess; both
 * open() overloads return false when the plain box is in use.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.client.EditorStyledMultilineField;
import net.lorvifen.minigames.Minigames;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/** Description multiline editor; uses the styled field when the RPG maker mod is loaded. */
final class CardDescriptionField {
  /**
   * core records which widget was built; every cast and branch later in the class depends on it.
   */
  final AbstractWidget widget; private final JsonObject owner; private final boolean core;
  CardDescriptionField(Font font, int x, int y, int w, int h, Component label, JsonObject owner) {
    this.owner = owner;
    this.core = Minigames.loaded.test("lorvifen_rpg_maker");
    // Ensures a descriptionStyles array exists before the styled field's getter reads it.
    if (!owner.has("descriptionStyles")) owner.add("descriptionStyles", new JsonArray());
    widget = core ? Core.create(font,x,y,w,h,label,owner) : MultiLineEditBox.builder().setX(x).setY(y).setShowBackground(false).build(font,w,h,label);
    // The plain box needs its initial text set here, while the styled field receives it in its
    // constructor. A missing description key makes getAsString fail.
    if (!core) ((MultiLineEditBox)widget).setValue(owner.get("description").getAsString());
  }
  boolean sync() {
    if (core) Core.sync(widget, owner);
    else owner.addProperty("description",((MultiLineEditBox)widget).getValue());
    // Returns false above 2048 characters, but the text has already been written into owner.
    return owner.get("description").getAsString().length()<=2048;
  }
  boolean open() { return core && Boolean.TRUE.equals(DrmClientAccess.callOn(widget,"styleOpen")); }
  boolean open(double x,double y,int w,int h) { return core && Boolean.TRUE.equals(DrmClientAccess.callOn(widget,"openStyle",x,y,w,h)); }
  void close() { DrmClientAccess.callOn(widget,"closeStyle"); }
  void click(double x,double y,int b) { DrmClientAccess.callOn(widget,"clickStyle",x,y,b); }
  boolean drag(double x,double y,int b) { return Boolean.TRUE.equals(DrmClientAccess.callOn(widget,"dragStyle",x,y,b)); }
  void drawStyle(GuiGraphicsExtractor g,int mx,int my) { if (open()) DrmClientAccess.callOn(widget,"renderStyle",g,mx,my); }

  /**
   * Holds every direct reference to EditorStyledMultilineField and is reached only when core is
   * true.
   */
  private static final class Core {
    static AbstractWidget create(Font f,int x,int y,int w,int h,Component label,JsonObject o) {
      // The styled field is given the 2048 limit, and its styles are read from and written to
      // descriptionStyles on the owner through the two lambdas.
      return new EditorStyledMultilineField(f,x,y,w,h,label,2048,o.get("description").getAsString(),
          () -> o.getAsJsonArray("descriptionStyles"),v -> o.add("descriptionStyles",v));
    }
    static void sync(AbstractWidget widget, JsonObject owner) {
      // Styles are flushed before the text is copied into description.
      EditorStyledMultilineField f = (EditorStyledMultilineField)widget; f.flushStyles(); owner.addProperty("description",f.value());
    }
  }
}
