/*
 * onEnable must run before any other method: it sets historyFile and fills the map from
 * history.yml, one list per UUID key, with each entry rebuilt by DeathLocation's map constructor.
 * addDeath and clearHistory are the only writers, and each rewrites the whole file from a fresh
 * YAML tree, so a cleared player drops out of it. One DeathPointCommand object serves as both
 * executor and tab completer of /dp.
 */
package dev.elvavik.deathpoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: keeps each player's death history, most recent first, saved to history.yml in the
 * data folder whenever it changes, and wires up the listener and /dp.
 */
public class DeathPoint extends JavaPlugin {
    private final Map<UUID, List<DeathLocation>> histories = new HashMap<>();
    private File historyFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        historyFile = new File(getDataFolder(), "history.yml");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(historyFile);
        for (String key : saved.getKeys(false)) {
            List<DeathLocation> history = new ArrayList<>();
            for (Map<?, ?> entry : saved.getMapList(key)) {
                history.add(new DeathLocation(entry));
            }
            histories.put(UUID.fromString(key), history);
        }

        getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        DeathPointCommand command = new DeathPointCommand(this);
        getCommand("dp").setExecutor(command);
        getCommand("dp").setTabCompleter(command);
    }

    public void addDeath(UUID player, DeathLocation death) {
        // add(0, …) puts the newest death at index 0, which the tests list as #1.
        histories.computeIfAbsent(player, k -> new ArrayList<>()).add(0, death);
        saveHistory();
    }

    public List<DeathLocation> getHistory(UUID player) {
        // Known players get the live list and others an immutable empty one, so callers must not
        // modify the result.
        return histories.getOrDefault(player, List.of());
    }

    public void clearHistory(UUID player) {
        histories.remove(player);
        saveHistory();
    }

    public Component getMessage(String key, TagResolver... placeholders) {
        // With no messages entry, the key itself is parsed as the template, so a key x that lacks
        // messages.x renders as x.
        return MiniMessage.miniMessage().deserialize(getConfig().getString("messages." + key, key), placeholders);
    }

    private void saveHistory() {
        YamlConfiguration saved = new YamlConfiguration();
        histories.forEach((player, history) ->
            saved.set(player.toString(), history.stream().map(DeathLocation::toMap).toList()));
        try {
            saved.save(historyFile);
        } catch (IOException e) {
            // A failed write is only logged; memory keeps the change, and the next save writes the
            // whole history again.
            getLogger().warning("Could not save " + historyFile + ": " + e.getMessage());
        }
    }
}
