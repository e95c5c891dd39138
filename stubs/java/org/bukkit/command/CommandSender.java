// Stand-in for Paper's org.bukkit.command.CommandSender.
package org.bukkit.command;

public interface CommandSender {
    String getName();
}
