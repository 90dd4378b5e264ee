/*
 * Builds a music on/off button and a volume slider just left of a given x coordinate, and keeps
 * both in step with MobBattleMusic and the values stored in MinigamesClientConfig. The owning
 * screen calls build to place the controls, then refresh whenever visibility or availability
 * changes, and forwards mouse releases and wheel scrolls through release and wheel. While the
 * slider is dragged, the volume is applied live but only saved when the drag ends through finish.
 * Wheel and key changes are saved at once.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

final class MobBattleMusicControls {
    private final MobBattleMusic music;
    private DrmEditorUi.SkinButton toggle;
    private VolumeSlider volume;

    MobBattleMusicControls(MobBattleMusic music) {
        this.music = music;
    }

    private static Component text(String key) {
        return Component.translatable("ui.lorvifen_minigames." + key);
    }

    void build(ScaledGameScreen owner, int rulebookX, int y) {
        // Ending any drag first means an old slider saves its volume before it is replaced by a
        // new one.
        finish();
        Font font = owner.uiFont();
        // The button is as wide as the wider of its two captions plus 20 px of padding, so
        // toggling never changes its size.
        int buttonWidth = Math.max(font.width(text("music_play")), font.width(text("music_stop"))) + 20;
        // The slider is at least 112 px wide, or wider if the label at 100% needs more room.
        int sliderWidth = Math.max(112, font.width(volumeLabel(1.0)) + 20);
        int gap = 8;
        // The row is laid out right to left so that the button, a gap, the slider and a gap end
        // exactly at rulebookX. For example, with rulebookX 400, a 112 px slider and a 60 px
        // button, x is 212 and the slider spans 280 to 392.
        int x = rulebookX - gap - sliderWidth - gap - buttonWidth;

        toggle = owner.addControl(new DrmEditorUi.SkinButton(x, y, buttonWidth, caption(), button -> {
            // The new state is flipped from the stored config value rather than from a local flag,
            // then saved, and then the caption is rebuilt from that same config.
            music.setEnabled(!MinigamesClientConfig.battleMusicEnabled());
            music.savePreferences();
            toggle.setMessage(caption());
        }));
        volume = owner.addControl(new VolumeSlider(x + buttonWidth + gap, y, sliderWidth, music));
    }

    private Component caption() {
        return text(MinigamesClientConfig.battleMusicEnabled() ? "music_stop" : "music_play");
    }

    static Component volumeLabel(double value) {
        return Component.translatable("ui.lorvifen_minigames.music_volume",
                Math.round(value * 100.0));
    }

    void refresh(boolean visible, boolean enabled) {
        // Before build has run there are no controls to update.
        if (toggle == null) {
            return;
        }
        // Hiding or disabling the controls ends any drag in progress, so its volume is still
        // saved.
        if (!visible || !enabled) {
            finish();
        }
        DrmEditorUi.SkinButton toggle = this.toggle;
        volume.visible = visible;
        toggle.visible = visible;
        toggle.active = volume.active = visible && enabled;
        toggle.setMessage(caption());
        // The slider re-reads the stored volume, so changes made elsewhere show up here.
        volume.sync();
    }

    void finish() {
        if (volume != null) {
            volume.finish();
        }
    }

    boolean release(int button) {
        // Only a left-button release that ends a drag is consumed. Every other release is left for
        // the screen.
        if (button == 0 && volume != null && volume.dragging) {
            volume.finish();
            return true;
        }
        return false;
    }

    boolean wheel(double x, double y, double amount) {
        return volume != null && volume.wheel(x, y, amount);
    }

    /**
     * A slider whose gain is clamped to 0..1 and mirrors the stored volume. Each change goes to
     * music.setVolume straight away. Preferences are saved at the end of a drag, or after each
     * wheel step or key press.
     */
    private static final class VolumeSlider extends PortButton {
        private final MobBattleMusic music;
        private boolean dragging;
        private float gain;

        VolumeSlider(int x, int y, int width, MobBattleMusic music) {
            super(x, y, width, 20, volumeLabel(MinigamesClientConfig.battleMusicVolume()),
                    button -> { }, DEFAULT_NARRATION);
            this.music = music;
            sync();
        }

        void sync() {
            gain = MinigamesClientConfig.battleMusicVolume();
            setMessage(volumeLabel(gain));
        }

        private void change(double value) {
            float next = (float) Math.max(0.0, Math.min(1.0, value));
            // Changes smaller than 0.0001 are ignored, so repeated drag events at the same spot
            // don't set the volume again.
            if (Math.abs(next - gain) < 0.0001f) {
                return;
            }
            gain = next;
            music.setVolume(gain);
            setMessage(volumeLabel(gain));
        }

        private void at(double x) {
            // Maps the pointer onto a track inset 5 px on each side. For a 112 px slider, a
            // pointer 56 px from the left edge gives 51 / 102 = 0.5. The Math.max guard stops a
            // division by zero when the width is 10 px or less.
            change((x - getX() - 5.0) / Math.max(1, width - 10));
        }

        void finish() {
            if (dragging) {
                dragging = false;
                music.savePreferences();
            }
        }

        boolean wheel(double x, double y, double amount) {
            if (active && visible && isMouseOver(x, y) && amount != 0.0) {
                // Each wheel event moves the volume one 0.05 step in the scroll direction, however
                // large the amount is.
                change(gain + Math.signum(amount) * 0.05);
                music.savePreferences();
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            if (button != 0 || !active || !visible || !isMouseOver(x, y)) {
                return false;
            }
            // A click both starts a drag and jumps the volume to the clicked point.
            dragging = true;
            at(x);
            return true;
        }

        @Override
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
            if (!dragging || button != 0) {
                return false;
            }
            at(x);
            return true;
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
            if (button != 0 || !dragging) {
                return false;
            }
            finish();
            return true;
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            if (!active || !visible) {
                return false;
            }
            // Home and End jump to the ends, Right and Left step the volume up or down
            if (key == SDLScancode.SDL_SCANCODE_LEFT || key == SDLScancode.SDL_SCANCODE_RIGHT || key == SDLScancode.SDL_SCANCODE_HOME || key == SDLScancode.SDL_SCANCODE_END) {
                double next = key == SDLScancode.SDL_SCANCODE_HOME ? 0.0
                        : key == SDLScancode.SDL_SCANCODE_END ? 1.0
                        : gain + (key == SDLScancode.SDL_SCANCODE_RIGHT ? 0.05 : -0.05);
                change(next);
                music.savePreferences();
                return true;
            }
            // Other keys fall through to the normal button handling.
            return super.keyPressed(key, scan, modifiers);
        }

        protected void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
            GameUiSkin.drawClientControl(graphics, getX(), getY(), width, height, active, isHoveredOrFocused());
            Minecraft client = Minecraft.getInstance();
            ControlText.draw(graphics, client.font, getMessage(), getX() + 5, getY(), width - 10, height - 3,
                    active ? 0xffe4eaf4 : 0xff7d8492, true, 0L);
            int start = getX() + 5;
            int end = getX() + width - 5;
            int y = getY() + height - 5;
            // The thumb sits along the inset track in proportion to gain, so it is at start at 0
            // and at end at 1.
            int thumb = start + Math.round((end - start) * gain);
            graphics.fill(start, y, end, y + 1, 0xff485865);
            graphics.fill(start, y, thumb, y + 1, active ? 0xffc9ab66 : 0xff697480);
            graphics.fill(thumb - 2, y - 2, thumb + 2, y + 3, active ? 0xffe4d5b5 : 0xff7d8492);
        }
    }
}
