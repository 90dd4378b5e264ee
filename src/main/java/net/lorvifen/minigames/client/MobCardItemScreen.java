/*
 * Full-screen detail view for one mob-battle card, opened over a parent screen and returning to it
 * on close. It builds a private mob_battle preset document whose card list supplies context for
 * the drawing. It then paints a dark overlay and hands all layout to MobCardDetail, sharing one
 * scroll area with the input handlers. Left clicks go to the scroll area first, then to the close
 * hit test.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

final class MobCardItemScreen extends ScaledGameScreen {
    /**
     * artwork stays null and owned stays true unless the entry constructor set them.
     */
    private final Screen parent; private final GameDocument document = GameDocument.preset("mob_battle"); private final MobBattleRenderer.Inspection detail; private final MobScrollArea scroll=new MobScrollArea(); private MinigameItems.Entry artwork; private boolean owned=true;
    /**
     * Chains to the card constructor first, then records the entry and ownership so drawBody can
     * pass them on.
     */
    MobCardItemScreen(Screen parent, MinigameItems.Entry entry, boolean owned) { this(parent, entry.card(), entry.animated()); artwork=entry; this.owned=owned; }
    MobCardItemScreen(Screen parent, MobCards.Card card) { this(parent, card, false); }
    /**
     * The document's cards become a mutable copy of the first optional deck that contains this
     * card, or a one-card list when no deck does.
     */
    MobCardItemScreen(Screen parent, MobCards.Card card, boolean animated) { super(MobCardText.printName(card, animated)); this.parent=parent; document.mobBattle.cards=new ArrayList<>(MobOptionalDecks.ALL.stream().filter(p->p.cards().contains(card)).findFirst().map(MobOptionalDecks.Preset::cards).orElse(List.of(card))); detail=new MobBattleRenderer.Inspection(card.id(), card.power(), false, null, animated); }
    @Override protected void build() {}
    @Override protected void drawFrame(GuiGraphicsExtractor graphics) { graphics.fill(0, 0, logicalWidth, logicalHeight, 0xE8080A10); }
    @Override protected void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { MobCardDetail.draw(graphics, document, detail, logicalWidth, logicalHeight, mouseX, mouseY, scroll, artwork, owned); }
    /**
     * The scroll area gets the click first, so pressing its bar never counts as a close.
     */
    @Override protected boolean clickLogical(double x, double y, int button){ if(button==0 && scroll.click(x,y)) return true; if(button==0 && MobCardDetail.closeHit(document, detail, logicalWidth, logicalHeight, x, y)){onClose(); return true;} return false; }
    /**
     * Always reports the wheel as consumed, even outside the scroll area.
     */
    @Override protected boolean scrollLogical(double x, double y, double dx, double dy){ scroll.wheel(x,y,dy); return true; }
    @Override protected boolean dragLogical(double x,double y,int button,double dx,double dy){ return scroll.drag(y); }
    @Override protected boolean releaseLogical(double x,double y,int button){ return scroll.release(); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
