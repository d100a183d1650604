// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.command;

import org.bukkit.Bukkit;

/** The console as it stands; Player extends it. The console holds every permission. */
public class CommandSender {
    private final String name;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public void sendMessage(String text) { Bukkit.show(name, text); }

    public boolean hasPermission(String permission) { return true; }
}
