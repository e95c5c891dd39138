// Stand-in for Paper's org.bukkit.event.server.RemoteServerCommandEvent: a command from rcon.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;

public class RemoteServerCommandEvent extends ServerCommandEvent {
    public RemoteServerCommandEvent(CommandSender sender, String command) { super(sender, command); }
}
