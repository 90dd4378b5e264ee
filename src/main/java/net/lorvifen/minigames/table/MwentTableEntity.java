/*
 * Block entity holding one table's state: owner, assigned game and AI profile ids, field display
 * theme and randomized flag, the idle roulette wheel view, a mole index from 0 to 8, and current
 * and previous playback views. saveAdditional writes the persistent fields, and loadAdditional
 * reads them back, validating each and falling back to defaults. The client gets the display
 * fields, plus playback when it is not idle, through getUpdateTag, and reads them with the same
 * loadAdditional. Setters mark the entity changed and send block updates so clients redraw.
 */
package net.lorvifen.minigames.table;

import java.util.UUID;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.RouletteConfig;
import net.lorvifen.minigames.model.WorkstationView;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MwentTableEntity extends BlockEntity {
    private WorkstationView playback = new WorkstationView();
    /**
     * At first both fields point to the same view object.
     */
    private WorkstationView previousPlayback = playback;

    public WorkstationView playback() {
        return playback;
    }

    public WorkstationView previousPlayback() {
        return previousPlayback;
    }

    /**
     * validate runs first, so an invalid view throws before any field changes. follow gets the old
     * view before it is replaced. Playback is not marked changed or saved; it reaches clients only
     * through getUpdateTag.
     */
    public void playback(final WorkstationView value) {
        value.validate();
        value.follow(playback);
        previousPlayback = playback;
        playback = value;
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    private UUID owner;
    /**
     * Stays within 0 to 8: loading clamps it, and gameProfile draws nextInt(9).
     */
    private int idleMole = 4;
    private String displayTheme = "nature";
    private boolean displayRandomized;
    private WorkstationView rouletteIcons = WorkstationView.rouletteIdle(new RouletteConfig());
    private String aiProfile = "";
    private String gameProfile = "";

    public int idleMole() {
        return idleMole;
    }

    public WorkstationView rouletteDisplay() {
        return rouletteIcons;
    }

    private void loadRouletteIcons(final String text) {
        // Null, blank or longer than 4096 characters leaves the current wheel as is.
        if (text == null || text.isBlank() || text.length() > 4096) return;
        try {
            final WorkstationView view = GameDocument.JSON.fromJson(text, WorkstationView.class);
            view.validate();
            // Only roulette views are kept, and they are reset to a resting wheel: angle 0, winner
            // -1 (none) and not done.
            if (view.game.equals("roulette")) {
                view.phase = "idle";
                view.rouletteAngle = 0.0;
                view.rouletteWinner = -1;
                view.done = false;
                rouletteIcons = view;
            }
        } catch (final RuntimeException ignored) {
            // Keep the current wheel if the stored data is malformed.
        }
    }

    public String displayTheme() {
        return displayTheme;
    }

    public boolean displayRandomized() {
        return displayRandomized;
    }

    public void visuals(final GameDocument document) {
        // Only a roulette document replaces the wheel; the theme and randomized flag come from
        // every document's mobBattle field.
        if (document.type.equals("roulette")) {
            rouletteIcons = WorkstationView.rouletteIdle(document.roulette);
        }
        displayTheme = document.mobBattle.field.theme;
        displayRandomized = document.mobBattle.field.randomized;
        setChanged();
        // Unlike playback(value), this also updates on the client when a level is set.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet's payload comes from getUpdateTag below.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(final net.minecraft.core.HolderLookup.Provider provider) {
        // The client reads this tag through loadAdditional. Without a Playback key, that method
        // falls back to a new WorkstationView, so idle playback needs no data.
        final CompoundTag tag = new CompoundTag();
        tag.putString("DisplayTheme", displayTheme);
        tag.putBoolean("DisplayRandomized", displayRandomized);
        tag.putInt("IdleMole", idleMole);
        tag.putString("RouletteIcons", GameDocument.JSON.toJson(rouletteIcons));
        // Only non-idle playback is synchronized to clients.
        if (!playback.phase.equals("idle")) {
            tag.putString("Playback", GameDocument.JSON.toJson(playback));
        }
        return tag;
    }

    public String gameProfile() {
        return gameProfile;
    }

    public boolean creativeTable() {
        return getBlockState().is(MwentTables.MINIGAME_BLOCK.get());
    }

    /**
     * A dedicated table compares against its block's default GAME, not the current state, so it
     * accepts only its one game. The creative blank table accepts any game except EMPTY.
     */
    public boolean acceptsGame(final String type) {
        return TableGame.of(type) != TableGame.EMPTY
                && (creativeTable()
                || getBlockState().getBlock().defaultBlockState().getValue(MwentTableBlock.GAME)
                .getSerializedName().equals(type));
    }

    public boolean unassigned() {
        // Only the creative blank table can be unassigned; dedicated tables never are, whatever
        // their profile.
        return gameProfile.isBlank() && getBlockState().is(MwentTables.MINIGAME_BLOCK.get());
    }

    public void gameProfile(final String id, final String type) {
        // The id must be 1 to 64 characters: a lowercase letter or digit, then lowercase letters,
        // digits, _ or -. For example, "snake-2" passes and "_snake" fails.
        if (id == null
                || !id.matches("[a-z0-9][a-z0-9_-]{0,63}")
                || TableGame.of(type) == TableGame.EMPTY) {
            throw new IllegalArgumentException("profile");
        }
        if (!acceptsGame(type)) throw new IllegalArgumentException("dedicated table game");
        gameProfile = id;
        // A new game profile clears the AI profile.
        aiProfile = "";
        if (level != null && !level.isClientSide() && type.equals("whack")) idleMole = level.getRandom().nextInt(9);
        setChanged();
        if (level != null) {
            // The block stays the same, so MwentTableBlock's removal cleanup does not run.
            // RoulettePlacement then adds or drops the top block to match the new game.
            final net.minecraft.world.level.block.state.BlockState state =
                    getBlockState().setValue(MwentTableBlock.GAME, TableGame.of(type));
            level.setBlock(worldPosition, state, 3);
            net.lorvifen.minigames.table.RoulettePlacement.update(level, worldPosition, type);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public String aiProfile() {
        return aiProfile;
    }

    public void aiProfile(final String id) {
        // An empty id is allowed and clears the AI profile; any other id must match the profile
        // pattern.
        if (id == null || !(id.isEmpty() || id.matches("[a-z0-9][a-z0-9_-]{0,63}"))) {
            throw new IllegalArgumentException("id");
        }
        aiProfile = id;
        setChanged();
    }

    public MwentTableEntity(final BlockPos position, final BlockState state) {
        super(MwentTables.TYPE.get(), position, state);
    }

    public UUID owner() {
        return owner;
    }

    /**
     * claim sets an owner only when there is none, while installedBy always overwrites.
     */
    public void claim(final UUID id) {
        if (owner == null) {
            owner = id;
            setChanged();
        }
    }

    public void installedBy(final UUID id) {
        owner = id;
        setChanged();
    }

    @Override
    protected void saveAdditional(final ValueOutput tag) {
        super.saveAdditional(tag);
        // The idle roulette display is stored as one JSON field.
        tag.putString("RouletteIcons", GameDocument.JSON.toJson(rouletteIcons));
        tag.putInt("IdleMole", idleMole);
        tag.putString("DisplayTheme", displayTheme);
        tag.putBoolean("DisplayRandomized", displayRandomized);
        // Owner and the profile ids are written only when set, so missing keys load back as null
        // or empty.
        if (owner != null) tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, owner);
        if (!aiProfile.isEmpty()) tag.putString("AiProfile", aiProfile);
        if (!gameProfile.isBlank()) tag.putString("GameProfile", gameProfile);
    }

    @Override
    protected void loadAdditional(final ValueInput tag) {
        super.loadAdditional(tag);
        loadRouletteIcons(tag.getStringOr("RouletteIcons", ""));
        // Out-of-range values are clamped: 12 becomes 8, -3 becomes 0, and a missing key gives 4.
        idleMole = Math.max(0, Math.min(8, tag.getIntOr("IdleMole", 4)));
        // Each load moves the current view to previous and starts from a fresh view, so stale
        // playback clears unless the tag carries a new one.
        previousPlayback = playback;
        playback = new WorkstationView();
        if (!tag.getStringOr("Playback", "").isBlank()) {
            try {
                final String text = tag.getStringOr("Playback", "");
                // Longer text is ignored and the fresh view stays.
                if (text.length() <= 32768) {
                    playback = GameDocument.JSON.fromJson(text, WorkstationView.class);
                    playback.validate();
                }
            } catch (final RuntimeException ignored) {
                // Corrupt block-entity playback must not prevent the dimension from loading.
                playback = new WorkstationView();
            }
        }
        final String theme = tag.getStringOr("DisplayTheme", "");
        // An unknown theme falls back to "nature".
        displayTheme = net.lorvifen.minigames.field.MobFieldMaps.valid(theme) ? theme : "nature";
        displayRandomized = tag.getBooleanOr("DisplayRandomized", false);
        final String profile = tag.getStringOr("GameProfile", "");
        // Stored ids are checked against the same pattern the setters enforce; invalid ones load
        // as empty.
        gameProfile = profile.matches("[a-z0-9][a-z0-9_-]{0,63}") ? profile : "";
        owner = tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        final String id = tag.getStringOr("AiProfile", "");
        aiProfile = id.matches("[a-z0-9][a-z0-9_-]{0,63}") ? id : "";
    }
}
