/*
 * Stand-in for the javaEventing library, which no package registry serves. Listeners are kept per
 * event class, optionally with a context; triggerEvent runs the listeners of the event's class on
 * the triggering thread before it returns.
 */
package javaEventing;

import java.util.concurrent.CopyOnWriteArrayList;

import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

public class EventManager {

	private static class Subscription {
		final Object context;
		final GenericEventListener listener;
		final Class<?> eventClass;

		Subscription(Object context, GenericEventListener listener, Class<?> eventClass) {
			this.context = context;
			this.listener = listener;
			this.eventClass = eventClass;
		}
	}

	private static final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	public static void registerEventListener(GenericEventListener listener, Class<?> eventClass) {
		registerEventListener(null, listener, eventClass);
	}

	public static void registerEventListener(Object context, GenericEventListener listener, Class<?> eventClass) {
		subscriptions.add(new Subscription(context, listener, eventClass));
	}

	public static void triggerEvent(Object sender, Event event) {
		for (Subscription s : subscriptions) {
			if (s.eventClass.isInstance(event)) {
				s.listener.eventTriggered(sender, event);
			}
		}
	}

	public static void unregisterAllEventListenersForContext(Object context) {
		for (Subscription s : subscriptions) {
			if (s.context != null && s.context == context) {
				subscriptions.remove(s);
			}
		}
	}

	public static void unregisterAllEventSubscriptions() {
		subscriptions.clear();
	}
}
