/*
 * Handles the player command for viewing and using recorded death positions and supplies its tab
 * completions. onCommand turns away non-players and players without the base permission. It then
 * sends the first word, matched case-insensitively and with short aliases, to a handler, and
 * unknown words show help. Each handler reads the plugin's per-player history list and turns the
 * optional second word into a list position through parseIndex. Teleport cooldowns live only in
 * memory, keyed by player UUID.
 */
package dev.elvavik.deathpoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DeathPointCommand implements CommandExecutor, TabCompleter {
    private final DeathPoint plugin;
    /**
     * Epoch milliseconds of each player's last teleport through this command. It is written only
     * after a teleport, and no shown code removes entries.
     */
    private final Map<UUID, Long> tpCooldowns = new HashMap<>();

    public DeathPointCommand(DeathPoint plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            // Returning true even on rejection stops Bukkit from printing the command's usage
            // text.
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("deathpoint.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            showLastDeath(player);
            return true;
        }

        // Sub command handlers
        String sub = args[0].toLowerCase();
        // Both the help aliases and any unknown word reach showHelp, so a typo never produces an
        // error.
        switch (sub) {
            case "list", "l" -> showList(player);
            case "compass", "c" -> handleCompass(player, args);
            case "tp", "teleport" -> handleTp(player, args);
            case "clear" -> handleClear(player, args);
            case "help", "?" -> showHelp(player);
            default -> showHelp(player);
        }

        return true;
    }

    private void showLastDeath(Player player) {
        List<DeathLocation> history = plugin.getHistory(player.getUniqueId());
        if (history.isEmpty()) {
            player.sendMessage(plugin.getMessage("no-deaths"));
            return;
        }
        // The first entry is shown as number 1, which is also what parseIndex picks when no number
        // is given, so a bare command, list entry 1 and compass or tp without a number all refer
        // to the same death.
        DeathLocation loc = history.get(0);
        player.sendMessage(plugin.getMessage("history-header"));
        player.sendMessage(plugin.getMessage("history-entry",
            Placeholder.unparsed("index", "1"),
            Placeholder.unparsed("x", String.valueOf(loc.getX())),
            Placeholder.unparsed("y", String.valueOf(loc.getY())),
            Placeholder.unparsed("z", String.valueOf(loc.getZ())),
            Placeholder.unparsed("world", loc.getWorldName()),
            Placeholder.unparsed("time", loc.getFormattedTime())
        ));
        player.sendMessage(plugin.getMessage("history-footer"));
    }

    private void showList(Player player) {
        List<DeathLocation> history = plugin.getHistory(player.getUniqueId());
        if (history.isEmpty()) {
            player.sendMessage(plugin.getMessage("no-deaths"));
            return;
        }
        player.sendMessage(plugin.getMessage("history-header"));
        for (int i = 0; i < history.size(); i++) {
            DeathLocation loc = history.get(i);
            // Numbers are shown 1-based so players can type them straight back into compass or tp.
            player.sendMessage(plugin.getMessage("history-entry",
                Placeholder.unparsed("index", String.valueOf(i + 1)),
                Placeholder.unparsed("x", String.valueOf(loc.getX())),
                Placeholder.unparsed("y", String.valueOf(loc.getY())),
                Placeholder.unparsed("z", String.valueOf(loc.getZ())),
                Placeholder.unparsed("world", loc.getWorldName()),
                Placeholder.unparsed("time", loc.getFormattedTime())
            ));
        }
        player.sendMessage(plugin.getMessage("history-footer"));
    }

    private void handleCompass(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("deathpoint.compass")) {
            player.sendMessage(plugin.getMessage("compass-no-permission"));
            return;
        }

        List<DeathLocation> history = plugin.getHistory(player.getUniqueId());
        if (history.isEmpty()) {
            player.sendMessage(plugin.getMessage("no-deaths"));
            return;
        }

        // Position 1 is the word after the subcommand; for example "/dp c 3" with five entries
        // yields list index 2.
        int index = parseIndex(args, 1, history.size());
        if (index < 0) {
            player.sendMessage(plugin.getMessage("invalid-index",
                Placeholder.unparsed("max", String.valueOf(history.size()))
            ));
            return;
        }

        DeathLocation loc = history.get(index);
        // The compass target is only set when the death is in the player's current world, and only
        // if the stored world resolves to a Location.
        if (player.getWorld().getName().equals(loc.getWorldName())) {
            Location bukkitLoc = loc.toBukkitLocation();
            if (bukkitLoc != null) {
                player.setCompassTarget(bukkitLoc);
            }
        } else {
            player.sendMessage(plugin.getMessage("different-world",
                Placeholder.unparsed("world", loc.getWorldName())
            ));
        }

        // This confirmation is sent after both branches above, including the one that leaves the
        // compass unchanged.
        player.sendMessage(plugin.getMessage("compass-set",
            Placeholder.unparsed("index", String.valueOf(index + 1)),
            Placeholder.unparsed("x", String.valueOf(loc.getX())),
            Placeholder.unparsed("y", String.valueOf(loc.getY())),
            Placeholder.unparsed("z", String.valueOf(loc.getZ()))
        ));
    }

    private void handleTp(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("deathpoint.tp")) {
            player.sendMessage(plugin.getMessage("tp-no-permission"));
            return;
        }

        List<DeathLocation> history = plugin.getHistory(player.getUniqueId());
        if (history.isEmpty()) {
            player.sendMessage(plugin.getMessage("no-deaths"));
            return;
        }

        // Check cooldown (admins bypass)
        int cooldown = plugin.getConfig().getInt("tp-cooldown", 30);
        if (cooldown > 0 && !player.hasPermission("deathpoint.admin")) {
            // A missing entry defaults to 0, so the elapsed time counts from the epoch and the
            // player passes the check at once.
            long lastUse = tpCooldowns.getOrDefault(player.getUniqueId(), 0L);
            // Seconds elapsed since the last teleport, truncated down;
            // e.g. 12.9 s elapsed with a 30 s cooldown gives 12 and reports 18 seconds left.
            long elapsedSeconds = (System.currentTimeMillis() - lastUse) / 1000;
            if (elapsedSeconds < cooldown) {
                player.sendMessage(plugin.getMessage("tp-cooldown",
                    Placeholder.unparsed("seconds", String.valueOf(cooldown - elapsedSeconds))
                ));
                return;
            }
        }

        // The cooldown check comes first, so a player still cooling down is told the wait even if
        // their number is invalid.
        int index = parseIndex(args, 1, history.size());
        if (index < 0) {
            player.sendMessage(plugin.getMessage("invalid-index",
                Placeholder.unparsed("max", String.valueOf(history.size()))
            ));
            return;
        }

        DeathLocation loc = history.get(index);
        Location bukkitLoc = loc.toBukkitLocation();

        // A null Location means the stored world could not be resolved, so there is nothing to
        // teleport to.
        if (bukkitLoc == null) {
            player.sendMessage(plugin.getMessage("different-world",
                Placeholder.unparsed("world", loc.getWorldName())
            ));
            return;
        }

        // Teleporting across worlds is allowed; this message only warns the player before they are
        // moved.
        if (!player.getWorld().getName().equals(loc.getWorldName())) {
            player.sendMessage(plugin.getMessage("tp-different-world",
                Placeholder.unparsed("world", loc.getWorldName())
            ));
        }

        player.teleport(bukkitLoc);
        // The timestamp is recorded only on this path, so failed permission, index or world checks
        // never start a cooldown.
        tpCooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        player.sendMessage(plugin.getMessage("tp-success",
            Placeholder.unparsed("index", String.valueOf(index + 1))
        ));
    }

    private void handleClear(Player player, String[] args) {
        if (!player.hasPermission("deathpoint.clear")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return;
        }

        // Admin: /dp clear <player>
        if (args.length > 1 && player.hasPermission("deathpoint.admin")) {
            String targetName = args[1];
            // The online player with exactly this name is tried first. Otherwise the offline
            // lookup is accepted only if that player has joined before, so an unknown name reports
            // not found.
            Player target = plugin.getServer().getPlayerExact(targetName);
            UUID targetUUID = null;

            if (target != null) {
                targetUUID = target.getUniqueId();
            } else {
                // Try offline player
                org.bukkit.OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(targetName);
                if (offlinePlayer.hasPlayedBefore()) {
                    targetUUID = offlinePlayer.getUniqueId();
                }
            }

            if (targetUUID == null) {
                player.sendMessage(plugin.getMessage("player-not-found",
                    Placeholder.unparsed("player", targetName)
                ));
                return;
            }

            plugin.clearHistory(targetUUID);
            player.sendMessage(plugin.getMessage("clear-other-success",
                Placeholder.unparsed("player", targetName)
            ));
        } else {
            // Clear own
            plugin.clearHistory(player.getUniqueId());
            player.sendMessage(plugin.getMessage("clear-success"));
        }
    }

    private void showHelp(Player player) {
        player.sendMessage(plugin.getMessage("help-header"));
        player.sendMessage(plugin.getMessage("help-dp"));
        player.sendMessage(plugin.getMessage("help-list"));
        if (player.hasPermission("deathpoint.compass")) {
            player.sendMessage(plugin.getMessage("help-compass"));
        }
        if (player.hasPermission("deathpoint.tp")) {
            player.sendMessage(plugin.getMessage("help-tp"));
        }
        if (player.hasPermission("deathpoint.clear")) {
            player.sendMessage(plugin.getMessage("help-clear"));
        }
    }

    /**
     * Gives a 0-based list index, or -1 for bad input. With no word at argPos it gives 0, and a
     * non-number gives -1. Values below 1 or above maxSize also give -1; for example "0" gives -1,
     * and "4" with three entries gives index 3, which fails the range check.
     */
    private int parseIndex(String[] args, int argPos, int maxSize) {
        int index = 0; // Default to most recent (index 0)
        if (args.length > argPos) {
            try {
                // User gives 1-based index, we work with 0-based internally
                index = Integer.parseInt(args[argPos]) - 1;
            } catch (NumberFormatException e) {
                return -1; // Invalid number format
            }
        }
        // Validate index is within range
        if (index >= 0 && index < maxSize) {
            return index;
        }
        return -1; // Invalid index
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions, which matches onCommand turning them away.
        if (!(sender instanceof Player)) return List.of();
        Player player = (Player) sender;

        if (args.length == 1) {
            // Only tp is hidden without its permission. Compass and clear are always offered, and
            // their own permission checks run when the command executes.
            List<String> subs = new java.util.ArrayList<>(List.of("list", "compass", "clear", "help"));
            if (player.hasPermission("deathpoint.tp")) {
                subs.add("tp");
            }
            return subs.stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        }

        // Offers every valid number from 1 to the history size, without filtering by what has
        // already been typed.
        if (args.length == 2 && List.of("compass", "tp").contains(args[0].toLowerCase())) {
            List<DeathLocation> history = plugin.getHistory(player.getUniqueId());
            List<String> indices = new java.util.ArrayList<>();
            for (int i = 1; i <= history.size(); i++) {
                indices.add(String.valueOf(i));
            }
            return indices;
        }

        // Only online player names are suggested, filtered case-insensitively by prefix, even
        // though clear also accepts offline players.
        if (args.length == 2 && args[0].equalsIgnoreCase("clear") && player.hasPermission("deathpoint.admin")) {
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                .toList();
        }

        return List.of();
    }
}
