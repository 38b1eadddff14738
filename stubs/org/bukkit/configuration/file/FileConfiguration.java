// Stand-in for the Bukkit API: config.yml, values over defaults, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values = new LinkedHashMap<>(), defaults = new LinkedHashMap<>();
	private boolean copyDefaults;

	/**
	 * Invalid YAML throws here, where Bukkit's getConfig logs the error and starts empty.
	 */
	public FileConfiguration(File file) throws Exception {
		this.file = file;
		Map<String, Object> read = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
		if (read != null) {
			values.putAll(read);
		}
	}

	public FileConfiguration options() {
		return this;
	}

	public void copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
	}

	public void addDefault(String path, Object value) {
		put(defaults, path, value);
	}

	public void set(String path, Object value) {
		put(values, path, value);
	}

	public String getString(String path) {
		return Objects.toString(get(path), null);
	}

	public int getInt(String path) {
		// A set value that is not a number gives 0 here, where Bukkit falls back to the default's
		// number.
		return get(path) instanceof Number n ? n.intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean b && b;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> items) {
			items.forEach(item -> list.add(String.valueOf(item)));
		}
		return list;
	}

	public void save() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), new Yaml(options).dump(copyDefaults ? merge(defaults, values) : values));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object node, String path) {
		for (String key : path.split("\\.")) {
			node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
		}
		return node;
	}

	private static void put(Map<String, Object> node, String path, Object value) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
		}
		node.put(keys[keys.length - 1], value);
	}

	private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
		Map<String, Object> merged = new LinkedHashMap<>(under);
		over.forEach((key, value) -> merged.put(key, merged.get(key) instanceof Map && value instanceof Map
				? merge((Map<String, Object>) merged.get(key), (Map<String, Object>) value) : value));
		return merged;
	}
}
