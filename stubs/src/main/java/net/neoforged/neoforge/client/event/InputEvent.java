// Stand-in for NeoForge (net.neoforged), not served: input events; the host posts an attack with no screen open.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** The attack, use or pick key was pressed; cancelling it stops the interaction. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private boolean swingHand = true;
        public InteractionKeyMappingTriggered(boolean attack) { this.attack = attack; }
        public boolean isAttack() { return attack; }
        public void setSwingHand(boolean value) { swingHand = value; }
        public boolean shouldSwingHand() { return swingHand; }
    }
}
