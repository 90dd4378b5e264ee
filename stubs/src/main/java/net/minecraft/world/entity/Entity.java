// Stand-in for Minecraft (net.minecraft): an entity with UUID, level, position, yaw, tags and save hooks.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Custom name, silent flag and motion are plain fields here, with no synched data or physics
 * behind them.
 */
public class Entity {
    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed, shiftKeyDown;
    private final Set<String> tags = new HashSet<>();
    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }
    public EntityType<?> getType() { return type; }
    /** Network id, unique within the running game. */
    public int getId() { return id; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public double distanceToSqr(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /**
     * Marks the entity removed and asks the level to drop it, with none of the removal reasons
     * Minecraft records.
     */
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    /** Saves position, rotation, UUID, tags and the additional data. */
    public void saveWithoutId(ValueOutput output) {
        // Writes position and rotation as separate flat keys, the UUID as a string and the tags as
        // one newline-joined string, unlike Minecraft, which saves Pos, Rotation and Tags as lists
        // and the UUID as an int array.
        output.putDouble("X", x); output.putDouble("Y", y); output.putDouble("Z", z); output.putFloat("Yaw", yRot); output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString()); output.putString("Tags", String.join("\n", tags));
        addAdditionalSaveData(output);
    }
    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", x), input.getDoubleOr("Y", y), input.getDoubleOr("Z", z)); yRot = input.getFloatOr("Yaw", yRot); xRot = input.getFloatOr("Pitch", xRot);
        input.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        tags.clear(); for (String t : input.getStringOr("Tags", "").split("\n")) if (!t.isEmpty()) tags.add(t);
        readAdditionalSaveData(input);
    }
    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + BuiltInRegistries.ENTITY_TYPE.getKey(type) + ", " + uuid + "]"; }
    // Client-side members: previous-tick position and rotation for interpolation, motion, size, custom name.
    public int tickCount;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Component customName;
    private boolean customNameVisible, silent;
    public void setId(int id) { this.id = id; }
    public void setPosRaw(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    /**
     * Every entity reports the same 0.6 by 1.8 box, whatever its type, unlike Minecraft, where the
     * size comes from the type's dimensions.
     */
    public float getBbWidth() { return 0.6F; }
    public float getBbHeight() { return 1.8F; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setSilent(boolean silent) { this.silent = silent; }
}
