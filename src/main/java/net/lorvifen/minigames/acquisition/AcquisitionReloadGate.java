package net.lorvifen.minigames.acquisition;

/** Allows one reload at a time; a ticket stays current until it is finished or reset. */
public final class AcquisitionReloadGate {
    public static final class Ticket {
        private Ticket() {
        }
    }

    private Ticket active;

    public synchronized Ticket begin() {
        // Null means another reload holds the gate; the caller must not proceed.
        if (active != null) return null;
        return active = new Ticket();
    }

    public synchronized boolean current(Ticket ticket) {
        return ticket != null && active == ticket;
    }

    public synchronized void finish(Ticket ticket) {
        // A finished stale ticket does not release a newer one.
        if (active == ticket) active = null;
    }

    /**
     * After this, current() is false for every outstanding ticket.
     */
    public synchronized void reset() {
        active = null;
    }
}
