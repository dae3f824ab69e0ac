/*
 * Stand-in for the javaEventing library, which no package registry serves: an event that carries
 * an optional payload.
 */
package javaEventing;

import javaEventing.interfaces.Event;

public class EventObject implements Event {
	private final Object payload;

	public EventObject() {
		this(null);
	}

	public EventObject(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}
}
