// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/**
 * Paper's PluginMeta also declares getName and more.
 */
public interface PluginMeta {
    String getVersion();
    List<String> getPluginDependencies();
    List<String> getPluginSoftDependencies();
    List<String> getProvidedPlugins();
}
