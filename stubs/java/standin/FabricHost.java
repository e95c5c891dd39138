// Stand-in for the start of a Fabric dedicated server (the loader's part): given a game folder, it
// reads the fabric.mod.json of each jar in mods/, registers minecraft 1.21.11 and those mods, creates
// each "server" entrypoint, calls onInitializeServer and waits for "stop" on standard input.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        start(Path.of(args.length > 0 ? args[0] : "."), FabricHost.class.getClassLoader());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) System.out.println("Unknown command: " + line);
        System.exit(0);
    }

    /** Registers the mods of mods/ and of the parent class loader, then runs their "server" entrypoints. */
    public static void start(Path game, ClassLoader parent) throws Exception {
        List<URL> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(Files.createDirectories(game.resolve("mods")))) {
            for (Path jar : files.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) jars.add(jar.toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), parent);
        FabricLoader fabric = new FabricLoader(game);
        FabricLoader.setInstance(fabric);
        fabric.addMod("minecraft", "1.21.11");
        List<String> entrypoints = new ArrayList<>();
        for (URL url : java.util.Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream stream = url.openStream()) { mod = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(); }
            fabric.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("server")) mod.getAsJsonObject("entrypoints").getAsJsonArray("server").forEach(name -> entrypoints.add(name.getAsString()));
        }
        for (String name : entrypoints) ((DedicatedServerModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitializeServer();
    }
}
