/*
 * Stand-in for the javaEventing library, which no package registry serves: the members the app
 * calls, nothing more.
 */
package javaEventing.interfaces;

public interface GenericEventListener {
	void eventTriggered(Object sender, Event event);
}
