// Stand-in for the start of a Paper 1.21.11 server (the host's part): given a server folder, it
// loads each jar in plugins/ from its plugin.yml, enables the plugins, runs the tick loop and takes
// console lines from standard input: "join NAME", "join NAME op", "quit NAME", "stop", or a command.
// Start it with -Dfolia=true to stand in for a Folia server.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Path folder = Path.of(args.length > 0 ? args[0] : ".");
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        start(Boolean.getBoolean("folia"));
        List<Path> jars;
        try (Stream<Path> files = Files.list(plugins)) { jars = files.filter(path -> path.toString().endsWith(".jar")).sorted().toList(); }
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, PaperHost.class.getClassLoader());
            try { load(plugins, loader.findResource("plugin.yml"), loader); }
            catch (Exception | LinkageError error) { Bukkit.getLogger().severe("Could not load " + jar.getFileName() + ": " + error); }
        }
        enableAll();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) if (!line.isBlank()) console(line.strip());
        stop();
    }

    /** Creates the stand-in server that Bukkit's static calls reach. */
    public static Server start(boolean folia) {
        Server server = new Server(folia);
        Bukkit.setServer(server);
        return server;
    }

    /** Reads a plugin's plugin.yml and creates its main class through the plugin's class loader, as the server does. */
    public static JavaPlugin load(Path pluginsFolder, URL pluginYml, ClassLoader loader) throws Exception {
        if (pluginYml == null) throw new IllegalArgumentException("no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream yaml = pluginYml.openStream()) { description = new PluginDescriptionFile(yaml); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, pluginsFolder.toFile());
        Bukkit.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    public static void enableAll() {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            Bukkit.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            onServerThread(() -> Bukkit.getPluginManager().enablePlugin(plugin));
        }
    }

    /** One console line, handled on the server thread. */
    public static void console(String line) {
        String[] words = line.split("\\s+");
        onServerThread(() -> {
            Server server = Bukkit.getServer();
            if (words[0].equals("join") && words.length >= 2 && Bukkit.getPlayerExact(words[1]) == null) {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"));
                server.getPluginManager().callEvent(new PlayerLoginEvent(player, PlayerLoginEvent.Result.ALLOWED));
                server.addPlayer(player, player.isOp());
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
                System.out.println(player.getName() + " joined the game");
            } else if (words[0].equals("quit") && words.length >= 2 && Bukkit.getPlayerExact(words[1]) != null) {
                Player player = Bukkit.getPlayerExact(words[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.online = false;
                server.removePlayer(player);
                System.out.println(player.getName() + " left the game");
            } else {
                ServerCommandEvent event = new ServerCommandEvent(server.getConsoleSender(), line);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) server.dispatchCommand(server.getConsoleSender(), line);
            }
        });
    }

    /** Disables every plugin, last loaded first, and ends the server. */
    public static void stop() {
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            Plugin plugin = plugins[i];
            onServerThread(() -> Bukkit.getPluginManager().disablePlugin(plugin));
        }
        Bukkit.getServer().shutdown();
    }

    /** Runs work on the server thread and waits for it, as the server's own start and console do. */
    private static void onServerThread(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Bukkit.getServer().schedule(null, task -> { try { work.run(); done.complete(null); } catch (Throwable error) { done.completeExceptionally(error); } }, 1, 0);
        done.join();
    }
}
