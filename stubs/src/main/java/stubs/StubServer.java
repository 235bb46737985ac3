// Stand-in of a Paper server: loads one plugin jar or folder and plays the console, one action a line.
package stubs;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, StubPlayer> players = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(Component message) {
            print("console", plain(message));
        }
    };

    // Loads the plugin from a jar or class folder as plugin.yml says, with its data under root/plugins/, and enables it.
    @SuppressWarnings("unchecked")
    public StubServer(Path pluginPath, File root, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        ((Map<String, ?>) yml.get("commands")).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        ((Map<String, Map<String, ?>>) yml.get("permissions")).forEach((name, p) -> permissionDefaults.put(name, p.get("default")));
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + yml.get("name")), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Path.of(args[0]), new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    public void stop() {
        plugin.onDisable();
    }

    // Carries out one console line; one it can't carry out prints an error line.
    public void run(String line) {
        String[] w = line.trim().split(" ");
        try {
            switch (w[0]) {
                case "join" -> {
                    StubPlayer player = players.computeIfAbsent(w[1], StubPlayer::new);
                    player.online = true;
                    player.op = w.length > 2 && w[2].equals("op");
                    player.location = new Location(world("world"), 0, 64, 0);
                }
                case "leave" -> online(w[1]).online = false;
                case "move" -> online(w[1]).location = new Location(world(w[2]),
                    Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                case "die" -> callEvent(new PlayerDeathEvent(online(w[1])));
                case "perm" -> online(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
                case "tab" -> {
                    String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
                    List<String> suggestions = command(words[0]).tabComplete(online(w[1]), words[0], rest(words));
                    print(w[1], "tab: " + String.join(", ", suggestions));
                }
                default -> {
                    String[] words = line.substring(line.indexOf('/') + 1).split(" ");
                    command(words[0]).execute(w[0].equals("console") ? console : online(w[0]), words[0], rest(words));
                }
            }
        } catch (Exception e) {
            out.println("error: " + line + ": " + e);
        }
    }

    private PluginCommand command(String name) {
        return Objects.requireNonNull(commands.get(name), "unknown command " + name);
    }

    private static String[] rest(String[] words) {
        return Arrays.copyOfRange(words, 1, words.length);
    }

    private StubPlayer online(String name) {
        return (StubPlayer) Objects.requireNonNull(getPlayerExact(name), "no player " + name + " online");
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, n -> () -> n);
    }

    private void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in listener and method order, with priority and ignoreCancelled
                // ignored, unlike Bukkit, which orders handlers by priority.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void print(String name, String text) {
        out.println("[" + name + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayerExact(String name) {
        StubPlayer player = players.get(name);
        // Names match case-sensitively here, unlike Bukkit's getPlayerExact, which ignores case.
        return player != null && player.online ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return players.getOrDefault(name, new StubPlayer(name));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    private class StubPlayer implements Player {
        final String name;
        final Map<String, Boolean> permissions = new HashMap<>();
        boolean online, op;
        Location location;

        StubPlayer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        // Derived from the name, as offline-mode servers do, so it is the same at every start.
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        public boolean hasPlayedBefore() {
            return players.containsKey(name);
        }

        public boolean hasPermission(String permission) {
            // Unlike Bukkit, an op here holds every permission not set explicitly, even one whose
            // plugin.yml default is false. A non-op gets only defaults written as true, so a not
            // op default counts as denied.
            return permissions.getOrDefault(permission, op || "true".equals("" + permissionDefaults.get(permission)));
        }

        public Location getLocation() {
            return location;
        }

        public World getWorld() {
            return location.getWorld();
        }

        public boolean teleport(Location target) {
            location = target;
            print(name, "teleport: " + where(target));
            // Always returns true, while Bukkit returns false when the teleport does not happen.
            return true;
        }

        public void setCompassTarget(Location target) {
            print(name, "compass: " + where(target));
        }

        public void playSound(Location at, Sound sound, float volume, float pitch) {
            // Only the sound's name is printed; location, volume and pitch are ignored.
            print(name, "sound: " + sound);
        }

        public void sendMessage(Component message) {
            print(name, plain(message));
        }

        public void sendActionBar(Component message) {
            print(name, "actionbar: " + plain(message));
        }

        private static String where(Location l) {
            return l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
        }
    }
}
