// Stand-in of the Paper API: YAML settings read by dotted path.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @SuppressWarnings("unchecked")
    public List<Map<?, ?>> getMapList(String path) {
        // Non-map entries are kept here, unlike Bukkit, which drops them.
        return get(path) instanceof List<?> list ? (List<Map<?, ?>>) list : List.of();
    }

    /**
     * deep is ignored; Bukkit also lists nested paths when it is true.
     */
    public Set<String> getKeys(boolean deep) {
        return root.keySet();
    }

    // Only top-level keys are set here.
    public void set(String path, Object value) {
        root.put(path, value);
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            new Yaml().dump(root, out);
        }
    }
}
