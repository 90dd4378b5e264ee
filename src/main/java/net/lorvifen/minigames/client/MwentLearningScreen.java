/*
 * Tutorial lesson picker built from a server packet holding a token and a completion mask in which
 * bit i marks lesson i done. build lays out start and resume buttons plus eight LessonRow buttons,
 * each sending tutorial_start with the token and a lesson index through MinigamesClient. drawBody
 * paints the panel, title, description and headings at positions computed in build, so build must
 * run first. Closing sends tutorial_leave and clears the screen.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import net.lorvifen.minigames.runtime.MwentTutorialProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Lesson picker for the MWenT tutorial; completed lessons arrive as a bit mask. */
final class MwentLearningScreen extends ScaledGameScreen {
    private final String token;
    private final int completed; private int left, top, descriptionY, actionsY, lessonsY;
    private int contentWidth, contentHeight;
    /**
     * JsonObject.get returns null for a missing key, so a packet without token or completed fails
     * here.
     */
    MwentLearningScreen(JsonObject packet) { super(MobBattleRenderer.text("battle_tutorial")); token=packet.get("token").getAsString(); completed=packet.get("completed").getAsInt(); }
    private void start(int lesson) { JsonObject j=new JsonObject(); j.addProperty("op","tutorial_start"); j.addProperty("token",token); j.addProperty("lesson",lesson); MinigamesClient.send(j); }
    @Override protected void build() {
        PlayerScreenTopbar.add(this);
        int widestLesson=0; for(int i=0;i<8;i++) widestLesson=Math.max(widestLesson,font.width(text("learn_lesson_"+i)));
        int w=font.width(text("learn_start"))+24, cw=font.width(text("learn_resume"))+24;
        // Width is at least 480, growing to fit both action buttons with a 12 gap, or the widest
        // lesson title plus 48 and the wider status label; it is then centred in logicalWidth.
        contentWidth=Math.max(480,Math.max(w+cw+12,widestLesson+48+Math.max(font.width(text("learn_done")),font.width(text("learn_available"))))); left=(logicalWidth-contentWidth)/2; top=58;
        descriptionY=top+24; actionsY=descriptionY+FullLabelRows.textHeight(font,text("learn_description"),contentWidth)+16; lessonsY=actionsY+56;
        // Spans from top to eight 30-high rows below lessonsY plus 12; top 58 and lessonsY 200
        // give 200+240-58+12 = 394.
        contentHeight=lessonsY+8*30-top+12;
        button(left,actionsY,w,"learn_start",()->start(0)); int next=MwentTutorialProgress.next(completed);
        // Resume is off with no lesson done (0) and with all eight bits set (255); otherwise it
        // opens the lesson MwentTutorialProgress.next picks from the mask.
        DrmEditorUi.SkinButton resume=button(left+w+12,actionsY,cw,"learn_resume",()->start(next)); resume.active=completed!=0 && completed!=255;
        // Copying i into lesson gives each lambda its own index; mask 5 marks lessons 0 and 2
        // done.
        for(int i=0;i<8;i++) { int lesson=i; addRenderableWidget(new LessonRow(left,lessonsY+i*30,contentWidth,text("learn_lesson_"+i),text((completed&(1<<i))!=0?"learn_done":"learn_available"),(completed&(1<<i))!=0,()->start(lesson))); }
    }
    @Override protected void drawBody(GuiGraphicsExtractor g,int mouseX,int mouseY,float a) {
        GameUiSkin.drawClientInnerPanel(g,left-16,top-12,contentWidth+32,contentHeight+16,0xF019232B,0xFF50616A);
        g.text(font,title,left,top,0xFFE5D3AA,false); FullLabelRows.text(g,font,text("learn_description"),left,descriptionY,contentWidth,0xFFBBC9D3,false); g.fill(left,actionsY-9,left+contentWidth,actionsY-8,0xFF3D4C56); g.text(font,text("learn_lessons"),left,lessonsY-16,0xFFE0E7E8,false); Component progress=text("learn_progress_column"); g.text(font,progress,left+contentWidth-12-font.width(progress),lessonsY-16,0xFF9FADB5,false);
    }

    static final class LessonRow extends PortButton {
        private final Component status; private final boolean completed;
        private long hoveredAt;
        LessonRow(int x,int y,int width,Component title,Component status,boolean completed,Runnable action) { super(x,y,width,28,title,b->action.run(),DEFAULT_NARRATION); this.status=status; this.completed=completed; }
        @Override protected void extractContents(GuiGraphicsExtractor g,int mouseX,int mouseY,float a) {
            // The status column is sized to the wider of both labels plus 24 on every row, so
            // titles get the same width whatever their status.
            var font=Minecraft.getInstance().font; GameUiSkin.drawClientListCard(g,getX(),getY(),width,height,isFocused(),isHoveredOrFocused()); int statusWidth=Math.max(font.width(MobBattleRenderer.text("learn_done")),font.width(MobBattleRenderer.text("learn_available")))+24; hoveredAt=ControlText.hoverStart(hoveredAt,isHoveredOrFocused()); ControlText.draw(g,font,getMessage(),getX()+12,getY(),width-statusWidth-24,height,0xFFE1E9EC,false,hoveredAt); g.text(font,status,getX()+width-12-font.width(status),getY()+(height-font.lineHeight)/2,completed?0xFFA5C9B4:0xFF93A5AF,false);
        }
        @Override protected MutableComponent createNarrationMessage() { return Component.translatable("gui.narrate.button",getMessage().copy().append(", ").append(status)); }
    }
    /**
     * Notifies the server before clearing the screen, rather than returning to any earlier screen.
     */
    @Override public void onClose() { MinigamesClient.request("tutorial_leave"); minecraft.gui.setScreen(null); }
}
