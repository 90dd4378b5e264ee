// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: what a config tab builds its content with.
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The content area of the config screen; widgets go through the screen's add function. */
public class LorvifenConfigTabContext {
    public record HelpRegion(int x, int y, int width, int height, String title, String text) {}

    private final Font font;
    private final int contentX, contentY, contentWidth;
    private final Function<Button, Button> add;
    private final Runnable rebuild;
    private final List<HelpRegion> help = new ArrayList<>();
    private int contentHeight;
    private String status = "";

    public LorvifenConfigTabContext(Font font, int contentX, int contentY, int contentWidth, Function<Button, Button> add, Runnable rebuild) {
        this.font = font; this.contentX = contentX; this.contentY = contentY; this.contentWidth = contentWidth; this.add = add; this.rebuild = rebuild;
    }
    public Font font() { return font; }
    public int contentX() { return contentX; }
    public int contentY() { return contentY; }
    public int contentWidth() { return contentWidth; }
    public Button addButton(int x, int y, int width, String label, Button.OnPress press) { return add.apply(Button.builder(Component.literal(label), press).bounds(x, y, width, 20).build()); }
    /** A switch is a button whose caller shows its state in the label. */
    public Button addSwitch(int x, int y, int width, String label, boolean value, Button.OnPress press) { return addButton(x, y, width, label, press); }
    public void addHelpRegion(int x, int y, int width, int height, String title, String text) { help.add(new HelpRegion(x, y, width, height, title, text)); }
    public List<HelpRegion> helpRegions() { return help; }
    /** Rebuilds the screen, so the tab's init runs again. */
    public void rebuild() { rebuild.run(); }
    public void setContentHeight(int height) { contentHeight = height; }
    public int contentHeight() { return contentHeight; }
    public void setStatus(String status) { this.status = status; }
    public String status() { return status; }
}
