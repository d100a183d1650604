// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
