// Stand-in for Paper's org.bukkit.event.Event: what the plugin manager delivers to listeners.
package org.bukkit.event;

public abstract class Event {}
