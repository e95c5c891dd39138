// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;

/**
 * Paper's Plugin also declares getServer, getLogger and more.
 */
public interface Plugin {
    String getName();
    File getDataFolder();
    PluginMeta getPluginMeta();
    boolean isEnabled();
}
