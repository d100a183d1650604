// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
