// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
