// Stand-in of the Paper API: the static gate to the running server.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    /**
     * Bukkit refuses a second server; this stub lets each new one replace it.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
