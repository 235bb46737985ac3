package dev.elvavik.deathpoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One death: the block where it happened, in a world kept by name, and when.
 */
public class DeathLocation {
    private final String worldName;
    private final int x, y, z;
    private final long time;

    public DeathLocation(Location location, long time) {
        // Kept by name so the entry outlives a restart; a location without a world throws here.
        this.worldName = location.getWorld().getName();
        // Floored to the block: x 10.7 gives 10, x -0.5 gives -1.
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
        this.time = time;
    }

    /** Reads back an entry written by {@link #toMap()}. */
    public DeathLocation(Map<?, ?> map) {
        this.worldName = (String) map.get("world");
        // Number, not Integer, since YAML may load a value as Integer or Long; a missing key
        // throws.
        this.x = ((Number) map.get("x")).intValue();
        this.y = ((Number) map.get("y")).intValue();
        this.z = ((Number) map.get("z")).intValue();
        this.time = ((Number) map.get("time")).longValue();
    }

    public Map<String, Object> toMap() {
        return Map.of("world", worldName, "x", x, "y", y, "z", z, "time", time);
    }

    public String getWorldName() {
        return worldName;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getFormattedTime() {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    /** The death's place in the stored world, or null when that world isn't loaded. */
    public Location toBukkitLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z);
    }
}
