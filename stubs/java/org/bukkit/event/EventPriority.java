// Stand-in for Paper's org.bukkit.event.EventPriority, in delivery order.
package org.bukkit.event;

public enum EventPriority { NORMAL, MONITOR }
