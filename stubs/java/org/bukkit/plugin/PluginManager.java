// Stand-in for Paper's org.bukkit.plugin.PluginManager: the loaded plugins, event delivery to
// @EventHandler methods in priority order (honouring ignoreCancelled), and disabling a plugin.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin[] getPlugins() { return plugins.toArray(Plugin[]::new); }
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also finds declared private ones, and it refuses
        // to register for a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    /**
     * Bukkit throws IllegalStateException when an asynchronous event is fired from the main thread
     * or the reverse; this stub never checks.
     */
    public void callEvent(Event event) {
        handlers.stream().filter(handler -> handler.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings.priority())).forEach(handler -> {
                    if (handler.settings.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) return;
                    try { handler.method.invoke(handler.listener, event); }
                    catch (ReflectiveOperationException error) { Bukkit.getLogger().warning("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName() + ": " + (error.getCause() == null ? error : error.getCause())); }
                });
    }

    public void enablePlugin(Plugin plugin) { if (plugin instanceof JavaPlugin java) java.setEnabled(true); }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin == plugin);
        Bukkit.getServer().cancelTasks(plugin);
    }
}
