/*
 * Shows a confirmation dialog over a game screen: the stay button reopens the owner screen, and
 * the forfeit button runs the supplied leave action. The owner keeps drawing underneath the dialog
 * and, when it is a GameRuntimeScreen, keeps ticking.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class GameExitScreen extends ScaledGameScreen {
    final Screen owner; private final Runnable leave; private int x, y, w, h; private boolean returning;
    GameExitScreen(Screen owner, Runnable leave) { super(Component.translatable("ui.lorvifen_minigames.exit_title")); this.owner=owner; this.leave=leave; }
    @Override protected void build(){
        // Each button is its label width plus 24, but at least 128; labels 80 and 150 wide give
        // 128 and 174, so the buttons total 310.
        int stayW=Math.max(128,font.width(text("exit_stay"))+24), leaveW=Math.max(128,font.width(text("exit_forfeit"))+24), gap=8, total=stayW+gap+leaveW;
        w=Math.max(350,total+32); h=118; x=(logicalWidth-w)/2; y=(logicalHeight-h)/2; int buttonsX=x+(w-total)/2;
        var stay=button(buttonsX,y+h-34,stayW,"exit_stay",this::onClose); button(buttonsX+stayW+gap,y+h-34,leaveW,"exit_forfeit",leave); setInitialFocus(stay);
    }
    /**
     * Undoes this screen's scaling so the owner draws at its own size; the mouse at -1000 keeps
     * its hover effects off.
     */
    @Override protected void drawFrame(GuiGraphicsExtractor g){g.pose().pushMatrix(); PortGui.scale(g,(float)(1.0/scale),(float)(1.0/scale)); owner.extractRenderState(g,-1000,-1000,0); g.pose().popMatrix();
        // Raising depth to 900 keeps the dim overlay and panel above the owner's drawing.
        MobBattleLayers.finishDepth(g); PortGui.translate(g,0,0,900); g.fill(0,0,logicalWidth,logicalHeight,0xB5090C12); GameFlyoutUi.drawPanel(g,x,y,w,h);}
    @Override protected void drawBody(GuiGraphicsExtractor g,int mx,int my,float delta){GameText.centered(g,font,text("exit_title"),logicalWidth/2,y+13,0xFFF1D38E);int py=y+36;
        for(var line:font.split(text("exit_warning"),w-32)){g.text(font,line,x+16,py,0xFFE5EAF0,false);py+=11;}}
    /**
     * The returning flag stops removed from tearing down the owner when it is about to be shown
     * again.
     */
    @Override public void onClose(){returning=true;minecraft.gui.setScreen(owner);} @Override public void removed(){if(!returning&&owner instanceof GameRuntimeScreen runtime)runtime.removed();super.removed();} @Override public void tick(){if(owner instanceof GameRuntimeScreen runtime)runtime.tick();}
}
