// Stand-in of the Paper API.
package org.bukkit.plugin;

public interface Plugin {
}
