// Stand-in of the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    boolean hasPermission(String name);

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setCompassTarget(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
