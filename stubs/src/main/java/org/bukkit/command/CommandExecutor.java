// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
