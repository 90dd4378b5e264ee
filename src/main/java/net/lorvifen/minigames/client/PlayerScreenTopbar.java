/*
 * Adds a back and a forward toolbar button at fixed screen positions, and gives each a hover
 * tooltip region covering its 20-pixel square.
 */
package net.lorvifen.minigames.client;

final class PlayerScreenTopbar {
    static void add(ScaledGameScreen owner) {
        DrmEditorUi.SkinButton back = owner.addControl(new DrmEditorUi.SkinButton(16, 16, 20, owner.text("back"), b -> owner.onClose(), GameUiSkin.ToolbarIcon.BACK));
        DrmEditorUi.SkinButton forward = owner.addControl(new DrmEditorUi.SkinButton(42, 16, 20, owner.text("forward"), b -> {}, GameUiSkin.ToolbarIcon.FORWARD));
        // Forward has an empty handler and stays disabled, so it only shows its icon and tooltip.
        forward.active = false;
        owner.hover.addRegion(16, 16, 20, 20, () -> owner.text("back").getString(), () -> "");
        owner.hover.addRegion(42, 16, 20, 20, () -> owner.text("forward").getString(), () -> "");
    }

    private PlayerScreenTopbar() {}
}
