// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title) { this.title = title; }

    public void addPlayer(Player player) {
        players.add(player);
        // Sent as chat here; Bukkit shows the bar instead.
        player.sendMessage("bossbar: " + title);
    }

    public void removeAll() {
        players.forEach(player -> player.sendMessage("bossbar removed"));
        players.clear();
    }
}
