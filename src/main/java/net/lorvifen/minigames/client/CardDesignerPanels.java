/*
 * Splits the designer screen into three columns with two 8 px draggable rails between them. Only
 * the left and middle widths are stored; the right column takes the remainder. layout() must run
 * with the screen size before the boxes are read. After that, click() starts dragging a rail,
 * drag() moves it and release() ends the drag.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class CardDesignerPanels {
  /**
   * drag holds the index of the rail being dragged, or -1; grab is where the cursor sits inside
   * that rail.
   */
  private int left=172, middle=244, width=960, height=540, drag=-1, minimumRight=380; private double grab;
  /**
   * Clamps widths so the right column keeps at least minimumRight. With w=960 and minimum=380,
   * left stays in 148..340, and with left=172 middle may reach 368, so 244 is kept. If a maximum
   * falls below its minimum, clamp returns the minimum.
   */
  void layout(int w,int h,int minimum) { this.width=w;this.height=h;this.minimumRight=minimum; left=clamp(left,148,w-40-200-minimumRight); middle=clamp(middle,200,w-40-left-minimumRight); }
  /**
   * Columns start at a 12 px margin with 8 px gaps, so the right column begins at 28+left+middle
   * and is width-40-left-middle wide. All three share y 84 and height-116.
   */
  MobBattleControls.Box left(){return new MobBattleControls.Box(12,84,left,height-116);} MobBattleControls.Box middle(){return new MobBattleControls.Box(20+left,84,middle,height-116);} MobBattleControls.Box right(){return new MobBattleControls.Box(28+left+middle,84,width-40-left-middle,height-116);}
  private MobBattleControls.Box rail(int i){int x=i==0?12+left:20+left+middle;return new MobBattleControls.Box(x,84,8,height-116);}
  boolean click(double x,double y){for(int i=0;i<2;i++){var b=rail(i);if(MobBattleRenderer.hit(x,y,b.x(),b.y(),b.w(),b.h())){drag=i;grab=x-b.x();return true;}}return false;}
  /**
   * Subtracting grab keeps the rail under the same point of the cursor as when the drag started.
   */
  boolean drag(double x){if(drag<0)return false;if(drag==0)left=clamp((int)(x-grab)-12,148,width-40-middle-minimumRight);else middle=clamp((int)(x-grab)-20-left,200,width-40-left-minimumRight);return true;}
  boolean release(){boolean had=drag>=0;drag=-1;return had;}
  /**
   * Uses the editor's resize bar renderer when it is available. Otherwise it draws a divider
   * coloured green while dragged, blue when hovered and grey otherwise, with three short grip
   * lines at mid-height.
   */
  void draw(GuiGraphicsExtractor g,int mx,int my){for(int i=0;i<2;i++){var b=rail(i);boolean over=MobBattleRenderer.hit(mx,my,b.x(),b.y(),8,b.h()); if(DrmClientAccess.call("net.lorvifen.gameeditor.api.client.EditorResizeBarUi","draw",g,b.x(),b.y(),8,b.h(),false,over,drag==i)==DrmClientAccess.MISSING){int color=drag==i?0xFFA7FF70:over?0xFF8DB7FF:0xFF6A788A;GameUiSkin.drawClientVerticalDivider(g,b.x()+4,b.y(),b.h(),color);for(int d:new int[]{-2,0,2})g.fill(b.x()+4+d,b.y()+b.h()/2-8,b.x()+5+d,b.y()+b.h()/2+8,color);}}}
  private static int clamp(int v,int min,int max){return Math.max(min,Math.min(max,v));}
}
