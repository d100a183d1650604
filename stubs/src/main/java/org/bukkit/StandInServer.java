// Stand-in server (stubs/): a console host that loads Bukkit plugins as a server does. Not a Minecraft server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plugin jars or class folders it is given, then reads typed lines and runs the scheduler at
 * 20 ticks a second on its one main thread. Lines: join NAME [IP], quit NAME, as NAME TEXT,
 * perm NAME PERMISSION, stop; any other line is a console command.
 */
public final class StandInServer {
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final File folder;
    private final List<File> pluginFiles;
    private boolean running = true;

    public StandInServer(File folder, PrintStream out, List<File> pluginFiles) {
        this.folder = folder;
        this.pluginFiles = pluginFiles;
        Bukkit.out = out;
        Bukkit.players.clear();
        Bukkit.commands.clear();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.pluginManager = new PluginManager();
    }

    public static void main(String[] args) {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out, Arrays.stream(args).map(File::new).toList());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.type(line);
            } catch (IOException ignored) {
                // the end of input stops the server, as below
            }
            server.type("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Queues a typed line for the main thread. */
    public void type(String line) { input.add(line); }

    public void run() {
        try {
            for (File file : pluginFiles) load(file);
            while (running) {
                long nextTick = System.currentTimeMillis() + 50;
                for (String line; running && (line = input.poll()) != null; ) handle(line);
                Bukkit.scheduler.tick();
                Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        plugins.forEach(JavaPlugin::onDisable);
    }

    @SuppressWarnings("unchecked")
    private void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).forEach((name, properties) -> {
            Command command = new Command();
            Bukkit.commands.put(name, command);
            if (properties instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases)
                aliases.forEach(alias -> Bukkit.commands.put(alias.toString(), command));
        });
        ((Map<String, Object>) description.getOrDefault("permissions", Map.of())).forEach((name, properties) -> {
            // Only default: true grants a permission to every player; Bukkit also honours op and
            // not op defaults, which are ignored here.
            if (properties instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) defaultPermissions.add(name);
        });
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
        // onEnable runs straight away; Bukkit calls onLoad before it, which never happens here.
        plugin.onEnable();
    }

    private void handle(String line) {
        String[] words = line.trim().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> running = false;
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                // Plain text from a player is only printed to the console; Bukkit would first fire
                // a chat event that plugins can cancel.
                case "quit", "as", "perm" -> {
                    Player player = Bukkit.getPlayer(words[1]);
                    if (player == null) console.sendMessage(words[1] + " is not online");
                    else if (words[0].equals("quit")) player.quit();
                    else if (words[0].equals("perm")) player.grant(words[2]);
                    else if (!words[2].startsWith("/")) console.sendMessage("<" + player.getName() + "> " + words[2]);
                    else {
                        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words[2]);
                        Bukkit.pluginManager.callEvent(event);
                        if (!event.isCancelled()) dispatch(player, words[2].substring(1));
                    }
                }
                default -> dispatch(console, line.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void join(String name, String ip) throws IOException {
        Player player = new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 0));
        defaultPermissions.forEach(player::grant);
        PlayerLoginEvent login = new PlayerLoginEvent(player, player.getAddress().getAddress());
        Bukkit.pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            player.sendMessage("kicked: " + login.getKickMessage());
            return;
        }
        Bukkit.players.put(name.toLowerCase(Locale.ROOT), player);
        Bukkit.pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split(" +");
        Command command = Bukkit.commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
