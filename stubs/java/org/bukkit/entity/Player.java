// Stand-in for Paper's org.bukkit.entity.Player: an online player whose state is held in fields.
// Titles, action bars and sounds are printed as what this player would see or hear.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

public class Player implements OfflinePlayer {
    private final String name;
    private final UUID id;
    private final boolean op;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private final Inventory inventory = new Inventory(41), enderChest = new Inventory(27);
    public volatile boolean online = true;
    private final Location location;
    public Location compassTarget;
    public double health = 20;
    public int foodLevel = 20, level, fireTicks, freezeTicks, remainingAir = 300;
    public float fallDistance;
    public GameMode gameMode = GameMode.SURVIVAL;
    /** Personal time, or -1 when it follows the world. */
    public long playerTime = -1;
    public boolean playerTimeRelative = true;
    /** Personal weather, or null when it follows the world. */
    public WeatherType playerWeather;
    /** What the player has on screen: the title line, or null once cleared. */
    public String title;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    /**
     * Any permission is granted exactly when the player is op; Bukkit checks permissions and their
     * defaults.
     */
    public boolean hasPermission(String permission) { return op; }
    public EntityScheduler getScheduler() { return scheduler; }
    public World getWorld() { return location.getWorld(); }
    /**
     * Returns the one stored location, fixed at spawn; Bukkit hands out a fresh copy each call.
     */
    public Location getLocation() { return location; }
    public double getHealth() { return health; }
    public int getFoodLevel() { return foodLevel; }
    public int getLevel() { return level; }
    public GameMode getGameMode() { return gameMode; }
    public Inventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public void setPlayerTime(long time, boolean relative) { playerTime = time; playerTimeRelative = relative; }
    public void resetPlayerTime() { playerTime = -1; playerTimeRelative = true; }
    public void setPlayerWeather(WeatherType type) { playerWeather = type; }
    public void resetPlayerWeather() { playerWeather = null; }
    public void setCompassTarget(Location target) { compassTarget = target; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public void setRemainingAir(int ticks) { remainingAir = ticks; }
    public int getMaximumAir() { return 300; }

    public void showTitle(Title shown) {
        title = plain(shown.title());
        System.out.println("[" + name + " sees title] " + title + " / " + plain(shown.subtitle()));
    }

    public void clearTitle() {
        title = null;
        System.out.println("[" + name + " sees title cleared]");
    }

    public void sendActionBar(Component message) { System.out.println("[" + name + " sees action bar] " + plain(message)); }

    /**
     * Volume and pitch are ignored here; Paper plays the sound at them.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) { System.out.println("[" + name + " hears] " + sound + " at " + at); }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
