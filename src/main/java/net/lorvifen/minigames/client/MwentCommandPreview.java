/*
 * Draws a card preview panel at the chat screen's right edge while the input holds a /drm mwent or
 * /mwent command. The typed text, extended by any pending suggestion read reflectively from the
 * EditBox, is parsed for a card name and an optional animated flag. Only a name with exactly one
 * match in MwentCardNames is drawn, through MobBattleRenderer.card with a shared preset document.
 * Syntax and runtime errors just skip that frame.
 */
package net.lorvifen.minigames.client;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.runtime.MwentCardNames;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Card preview drawn beside vanilla chat while a /drm mwent or /mwent command is being typed. */
public final class MwentCommandPreview {
    /**
     * Every non-static String field of EditBox, made accessible once at class load; completed
     * tries them in the order returned.
     */
    private static final List<Field> STRINGS = fields(EditBox.class, String.class);
    private static final GameDocument DOCUMENT = GameDocument.preset("mob_battle");
    /**
     * Panel 132 by 206, inset 8 from the top and right; on a 427-wide screen it starts at x 287.
     */
    static Rect2i bounds(int width, int height) { return new Rect2i(width-140, 8, 132, 206); }
    private MwentCommandPreview() {}

    private static List<Field> fields(Class<?> owner, Class<?> type) {
        return Arrays.stream(owner.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers()) && f.getType()==type).peek(f -> f.setAccessible(true)).toList();
    }

    /** Appends the chat box's pending suggestion text, if any, to its current value. */
    private static String completed(EditBox input) {
        String value=input.getValue();
        // Only a non-null, non-blank field that differs from the value counts, which skips the
        // field holding the value itself; value "/mwent zom" with suggestion "bie" gives "/mwent
        // zombie".
        try { for(Field f:STRINGS) { String suggestion=(String)f.get(input); if(suggestion!=null && !suggestion.equals(value) && !suggestion.isBlank()) return value+suggestion; } }
        catch(IllegalAccessException ignored) {}
        return value;
    }

    public static void extractRenderState(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float frameTime) {
        if(!(screen instanceof ChatScreen)) return;
        EditBox input=screen.children().stream().filter(child -> child instanceof EditBox).map(child -> (EditBox)child).findFirst().orElse(null);
        if(input==null) return;
        // 11 and 7 are the lengths of "/drm mwent " and "/mwent "; any other text draws nothing.
        String value=completed(input); int prefix=value.startsWith("/drm mwent ")?11:value.startsWith("/mwent ")?7:0;
        if(prefix==0) return;
        try {
            StringReader reader=new StringReader(value.substring(prefix)); reader.skipWhitespace(); String name=reader.readString();
            // An optional preview subcommand is skipped, so "/mwent preview zombie true" shows the
            // same card as "/mwent zombie true".
            if(name.equals("preview")) { reader.skipWhitespace(); name=reader.readString(); }
            reader.skipWhitespace(); boolean animated=reader.canRead() && reader.getRemaining().startsWith("true");
            List<MinigameItems.Entry> matches=MwentCardNames.matches(name);
            // Zero or several matches, as with a partly typed name, show nothing.
            if(matches.size()!=1) return;
            MinigameItems.Entry entry=matches.get(0); Minecraft mc=Minecraft.getInstance();
            Rect2i box=bounds(screen.width, screen.height); int width=box.getWidth(), height=box.getHeight(), x=box.getX(), y=box.getY();
            // Card is 130 tall and 130*2/3 = 86 wide, 42 below the panel top, centred with
            // (132-86)/2 = 23 on each side.
            Component label=MobCardText.printName(entry.card(), animated); int top=42, cardHeight=130, cardWidth=cardHeight*2/3;
            g.pose().pushMatrix(); PortGui.translate(g, 0, 0, 500); g.fill(x,y,x+width,y+height,0xFF11171F); g.nextStratum();
            int ty=y+6; for(FormattedCharSequence part:mc.font.split(label,width-12)) { g.text(mc.font,part,x+6,ty,0xFFE6EDF0,false); ty+=10; }
            // The shared document's card list is replaced by this one card before rendering.
            DOCUMENT.mobBattle.cards=List.of(entry.card()); MobBattleRenderer.card(g,DOCUMENT,entry.card().id(),entry.card().power(),false,x+(width-cardWidth)/2,y+top,cardWidth,cardHeight,animated);
            // OR-ing in the alpha byte makes the rarity colour opaque; the label is centred 13
            // above the panel bottom.
            Component rarity=MobBattleRenderer.text("rarity_"+entry.card().rarity()); g.text(mc.font,rarity,x+(width-mc.font.width(rarity))/2,y+height-13,0xFF000000|MobCardRarity.of(entry.card().rarity()).color(),false); g.nextStratum(); g.pose().popMatrix();
        } catch(CommandSyntaxException | RuntimeException ignored) {}
    }
}
