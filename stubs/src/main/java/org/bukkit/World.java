// Stand-in of the Paper API.
package org.bukkit;

public interface World {
    String getName();
}
