// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends CommandSender {
    private final InetSocketAddress address;
    private final Set<String> permissions = new HashSet<>();
    private final Set<PotionEffectType> effects = new HashSet<>();
    private boolean online = true;

    public Player(String name, InetSocketAddress address) {
        super(name);
        this.address = address;
    }

    /** The offline-mode UUID, as a server without online mode gives it. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() { return address; }

    public boolean isOnline() { return online; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    public void grant(String permission) { permissions.add(permission); }

    /**
     * Titles, effects and teleports only send a chat line here; nothing is shown, applied or
     * moved.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " | " + subtitle);
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.add(effect.getType());
        sendMessage("effect: " + effect.getType());
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) sendMessage("effect removed: " + type);
    }

    public void teleport(Location to) {
        sendMessage("teleport: " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
    }

    public void kickPlayer(String reason) {
        sendMessage("kicked: " + reason);
        quit();
    }

    public void quit() {
        online = false;
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this));
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Player.this.sendMessage((type == ChatMessageType.ACTION_BAR ? "actionbar: " : "") + BaseComponent.toPlainText(components));
        }
    }
}
