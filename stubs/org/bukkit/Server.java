// Stand-in for a Bukkit server: loads the plug-in that plugin.yml names and runs a console
// in which players join, chat and run commands, and time passes.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	final Map<String, Player> players = new LinkedHashMap<>();
	final BukkitScheduler scheduler = new BukkitScheduler();
	final CommandSender console;
	private final Set<String> ops = new HashSet<>();
	private final PluginManager pluginManager = new PluginManager();
	private final PrintStream out;
	private final JavaPlugin plugin;
	private final Map<String, Map<String, String>> commands;

	@SuppressWarnings("unchecked")
	public Server(File pluginsFolder, PrintStream out) throws Exception {
		Bukkit.server = this;
		this.out = out;
		console = message -> out.println("[console] " + message);
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, String>>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		new Server(new File("plugins"), System.out).run(new BufferedReader(new InputStreamReader(System.in)));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	// As on a real server: by prefix, in any case
	public Player getPlayer(String name) {
		// Takes the first player in join order whose name starts with the text, where Bukkit first
		// tries an exact name and then the closest-length match.
		return players.values().stream().filter(p -> p.getName().regionMatches(true, 0, name, 0, name.length()))
				.findFirst().orElse(null);
	}

	public void run(BufferedReader in) throws Exception {
		for (String line; (line = in.readLine()) != null;) {
			String[] chat = line.split(": ", 2);
			if (line.startsWith("join ")) {
				join(line.substring(5));
			} else if (line.startsWith("op ")) {
				ops.add(line.substring(3));
			} else if (line.matches("wait \\d+")) {
				for (int ticks = 20 * Integer.parseInt(line.substring(5)); ticks > 0; ticks--) {
					scheduler.tick();
				}
			} else if (chat.length < 2 || !players.containsKey(chat[0])) {
				dispatch(console, line);
			} else if (chat[1].startsWith("/")) {
				dispatch(players.get(chat[0]), chat[1].substring(1));
			} else {
				AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(players.get(chat[0]), chat[1]);
				pluginManager.callEvent(event);
				if (!event.isCancelled()) {
					out.println("<" + chat[0] + "> " + event.getMessage());
				}
			}
		}
	}

	private void join(String name) {
		players.put(name, new Player() {
			public String getName() {
				return name;
			}

			public boolean hasPermission(String permission) {
				// Ignores which permission is asked, so operators pass every check and others
				// none; Bukkit decides each permission by its own defaults.
				return ops.contains(name);
			}

			public void sendMessage(String message) {
				out.println("[" + name + "] " + message);
			}
		});
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.split(" ");
		Map<String, String> command = commands.get(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.get("usage").replace("<command>", words[0]));
		}
	}
}
