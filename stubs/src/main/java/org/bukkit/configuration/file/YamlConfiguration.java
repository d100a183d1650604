// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read with snakeyaml; a path such as "a.b" names key b under key a. */
public class YamlConfiguration {
    /**
     * A file that cannot be read gives a null root here, so every getter returns its default;
     * Bukkit also logs the error, and this stub does not catch snakeyaml's exception on malformed
     * YAML.
     */
    private final Object root;

    private YamlConfiguration(Object root) { this.root = root; }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            return new YamlConfiguration(null);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number value ? value.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number value ? value.doubleValue() : def; }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
