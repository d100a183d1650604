// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS }
