package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Text helpers shared by the game screens. */
final class GameText {
    /** Draws the text without shadow, centred on cx. */
    static void centered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, false);
    }

    static void centered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, false);
    }

    /** A title still equal to its type's default is shown under the translated type name. */
    static Component title(GameDocument document) {
        return document.title.equals(GameDocument.defaultTitle(document.type))
                ? Component.translatable("ui.lorvifen_minigames." + document.type) : Component.literal(document.title);
    }

    /**
     * Item payments are named in the client's language; other providers use the name the server
     * sent, or the payment id when that is blank.
     */
    static Component paymentName(GameDocument document, String serverName) {
        Identifier id = Identifier.tryParse(document.payment.id);
        if (document.payment.provider.equals("item") && id != null && BuiltInRegistries.ITEM.containsKey(id))
            return new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName();
        return Component.literal(serverName == null || serverName.isBlank() ? document.payment.id : serverName);
    }

    private GameText() {}
}
