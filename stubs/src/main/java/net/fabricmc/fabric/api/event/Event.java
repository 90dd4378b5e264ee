// Stand-in for Fabric (net.fabricmc): an event, a plain list of callbacks whose invoker the host calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The combiner turns the live listener list into one callback that calls them in order. */
    public Event(Function<List<T>, T> combiner) { invoker = combiner.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker; }
}
