/*
 * Saves each player's death position and time through the plugin, then tells the player where they
 * died. There is an optional action-bar line, an always-sent chat message with coordinates and
 * world, and an optional sound. Each optional part is switched by a config key that defaults to
 * on.
 */
package dev.elvavik.deathpoint;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {
    private final DeathPoint plugin;

    public DeathListener(DeathPoint plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs this after other handlers, and ignoreCancelled skips deaths another
     * plugin cancelled, so only deaths that happen are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The position is read here, while the player is still at the death spot, and stamped with
        // the current epoch milliseconds.
        DeathLocation loc = new DeathLocation(player.getLocation(), System.currentTimeMillis());
        plugin.addDeath(player.getUniqueId(), loc);

        // Send actionbar (optional)
        if (plugin.getConfig().getBoolean("death-actionbar", true)) {
            // Unparsed placeholders insert the numbers as plain text, so they are never read as
            // MiniMessage tags.
            player.sendActionBar(plugin.getMessage("death-actionbar",
                Placeholder.unparsed("x", String.valueOf(loc.getX())),
                Placeholder.unparsed("y", String.valueOf(loc.getY())),
                Placeholder.unparsed("z", String.valueOf(loc.getZ()))
            ));
        }

        // Send chat message
        player.sendMessage(plugin.getMessage("death-saved",
            Placeholder.unparsed("x", String.valueOf(loc.getX())),
            Placeholder.unparsed("y", String.valueOf(loc.getY())),
            Placeholder.unparsed("z", String.valueOf(loc.getZ())),
            Placeholder.unparsed("world", loc.getWorldName())
        ));

        // Play sound (optional)
        if (plugin.getConfig().getBoolean("death-sound", true)) {
            try {
                // A misspelled name in the config throws on valueOf and is caught below, so a bad
                // setting only silences the sound.
                String soundName = plugin.getConfig().getString("death-sound-type", "ENTITY_EXPERIENCE_ORB_PICKUP");
                Sound sound = Sound.valueOf(soundName);
                player.playSound(player.getLocation(), sound, 1.0f, 1.2f);
            } catch (IllegalArgumentException ignored) {
                // Invalid sound name, skip sound
            }
        }
    }
}
