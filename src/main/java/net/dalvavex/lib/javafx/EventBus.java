/*
 * Dispatches events to Consumer subscribers registered per event class, and runs each call later
 * on the JavaFX application thread. Subscribers live in a concurrent map from class to a
 * copy-on-write set, so registering, unregistering and posting can overlap across threads. post
 * matches an event against every registered class it is assignable to, so a subscriber to a
 * supertype or interface also gets subtype events, and one Runner is queued per matching
 * subscriber. A shared default instance exists beside any named ones.
 */
package net.dalvavex.lib.javafx;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger Log = LoggerFactory.getLogger(EventBus.class);

    @NotNull
    @SuppressWarnings("rawtypes")
    private static final EventBus SINGLETON = new EventBus("default");

    @NotNull
    public static EventBus getDefault() { return SINGLETON; }

    @NotNull
    private final String name;

    @NotNull
    @SuppressWarnings("rawtypes")
    private final Map<Class<?>, Set<Consumer>> subscribers;

    @SuppressWarnings("rawtypes")
    public EventBus(@NotNull String name) {
        this.name = name;
        this.subscribers = new ConcurrentHashMap<>();
    }

    public <T> void register(@NotNull Consumer<T> subscriber, @NotNull Class<? extends T> eventClass) {
        Set<Consumer> subscribers;
        // Locking makes the lookup and insert atomic, so two threads registering the same class
        // cannot each install a set and lose one subscriber.
        synchronized (this) {
            subscribers = this.subscribers.get(eventClass);
            if (subscribers == null) {
                subscribers = new CopyOnWriteArraySet<>();
                this.subscribers.put(eventClass, subscribers);
            }
        }
        //noinspection unchecked
        subscribers.add(subscriber);
        if (Log.isTraceEnabled())
            Log.trace("Event bus {}: registered subscriber {} to events of {}",
                    name, subscriber.toString(), eventClass.toString());
    }

    public <T> void unregister(@NotNull Consumer<T> subscriber, @NotNull Class<? extends T> eventClass) {
        // Removes the subscriber from the set of every registered class that eventClass is
        // assignable to, so unregistering with a subtype also removes it from supertype sets.
        for (Class<?> candidateClass : subscribers.keySet()) {
            if (candidateClass.isAssignableFrom(eventClass)) {
                Set<Consumer> subscribers = this.subscribers.get(candidateClass); // Thread safe concurrent map
                if (subscribers != null) {
                    subscribers.remove(subscriber);
                    if (Log.isTraceEnabled())
                        Log.trace("Event bus {}: unregistered subscriber {} to events of {}",
                            name, subscriber.toString(), eventClass.toString());
                }
            }
        }
    }

    public void unregister(@NotNull Consumer<?> subscriber) {
        // Sets left empty stay in the map, so their keys are still visited by post.
        for (Set<Consumer> subscribers : this.subscribers.values())
            subscribers.remove(subscriber);
        if (Log.isTraceEnabled())
            Log.trace("Event bus {}: unregistered subscriber {} to all events",
                    name, subscriber.toString());
    }

    public void post(@NotNull Object event) {
        Class<?> eventClass = event.getClass();
        assert (eventClass != Object.class);
        if (Log.isTraceEnabled())
            Log.trace("Event bus {}: posted event {} of {}",
                    name, event.toString(), eventClass.toString());
        boolean handled = false;
        // A consumer registered under two matching classes, such as Number and Integer for an
        // Integer event, is queued twice and called twice.
        for (Class<?> candidateClass : subscribers.keySet()) {
            if (candidateClass.isAssignableFrom(eventClass)) {
                // No code here removes map keys, so the lookup for a key just iterated finds its
                // set.
                Set<Consumer> subscribers = this.subscribers.get(candidateClass); // Thread safe concurrent map
                for (@NotNull Consumer subscriber : subscribers) {
                    // Delivery is asynchronous: post returns before any subscriber runs, and
                    // handled only means at least one call was queued.
                    Platform.runLater(new Runner(subscriber, event));
                    handled = true;
                }
            }
        }
        if (Log.isTraceEnabled() && !handled)
            Log.trace("Event bus {}: event {} unhandled", name, event.toString());
    }

    /**
     * Carries one subscriber and event to the FX thread and logs any Throwable the subscriber
     * throws instead of letting it propagate.
     */
    public static final class Runner implements Runnable {
        @NotNull
        @SuppressWarnings({"rawtypes", "unchecked"})
        private final Consumer subscriber;

        @NotNull
        private final Object event;

        @SuppressWarnings("rawtypes")
        private Runner(@NotNull Consumer subscriber, @NotNull Object event) {
            this.subscriber = subscriber;
            this.event = event;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public void run() {
            try {
                if (Log.isTraceEnabled())
                    Log.trace("Calling subscriber {}", subscriber.toString());
                subscriber.accept(event);
            } catch (Throwable ex) {
                Log.error("Unexpected/uncaught exception while calling a subscriber", ex);
            }
        }
    }
}
