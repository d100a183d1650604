/*
 * Loads lang.yml from the data folder and turns its keys into chat lines. getLang falls back to
 * the key itself when the key is missing. Every send prepends the prefix entry, then translates &
 * colour codes before messaging the player.
 */
package com.miretra.wexauth.utils;

import com.miretra.wexauth.WexAuth;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageUtil {

    private final WexAuth plugin;
    private YamlConfiguration lang;

    public MessageUtil(WexAuth plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Dil dosyasını ilk açılışta veri klasörüne yazar ve oradan okur. */
    public void reload() {
        // With replace set to false, an edited lang.yml is kept; only a missing file is written
        // out from the jar.
        plugin.saveResource("lang.yml", false);
        lang = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "lang.yml"));
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String getLang(String key) {
        return lang.getString(key, key);
    }

    public String prefix() {
        return getLang("prefix");
    }

    public void send(Player player, String key) {
        sendRaw(player, getLang(key));
    }

    public void send(Player player, String key, String placeholder, String value) {
        sendRaw(player, getLang(key).replace(placeholder, value));
    }

    public void sendRaw(Player player, String text) {
        player.sendMessage(color(prefix() + text));
    }
}
