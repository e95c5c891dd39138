// Stand-in for Paper's org.bukkit.event.server.ServerCommandEvent.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private final String command;
    private boolean cancelled;

    /**
     * Drops the sender; Bukkit keeps it for getSender and allows setCommand.
     */
    public ServerCommandEvent(CommandSender sender, String command) { this.command = command; }
    public String getCommand() { return command; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
