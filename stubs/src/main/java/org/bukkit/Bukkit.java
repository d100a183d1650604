// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static PrintStream out = System.out;
    static final World WORLD = new World("world");
    static final Map<String, Player> players = new HashMap<>();
    static final Map<String, Command> commands = new HashMap<>();
    static BukkitScheduler scheduler;
    static PluginManager pluginManager;

    private Bukkit() { }

    public static World getWorld(String name) { return WORLD.getName().equals(name) ? WORLD : null; }

    public static Player getPlayer(String name) {
        // Exact name only; Bukkit's getPlayer(String) also matches a name prefix.
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Color and style are ignored, unlike Bukkit.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return new BossBar(title); }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static PluginManager getPluginManager() { return pluginManager; }

    public static Command getPluginCommand(String name) { return commands.get(name); }

    /** Prints one line of what NAME was shown, colour codes removed. */
    public static void show(String name, String text) { out.println("[" + name + "] " + ChatColor.stripColor(text)); }
}
