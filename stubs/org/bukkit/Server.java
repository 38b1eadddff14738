// Stand-in for a Bukkit server: loads the plug-in named in plugin.yml and runs a console in which
// players join, chat and run commands, and time passes. Not the real server: just enough to run the plug-in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	public Server(File pluginsFolder, PrintStream out) throws ReflectiveOperationException {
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

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public void run(BufferedReader in) throws IOException, ReflectiveOperationException {
		Pattern chat = Pattern.compile("(\\S+): (.*)");
		for (String line; (line = in.readLine()) != null;) {
			Matcher m = chat.matcher(line);
			if (line.startsWith("join ")) {
				join(line.substring(5));
			} else if (line.startsWith("op ")) {
				ops.add(line.substring(3));
			} else if (line.matches("wait \\d+")) {
				for (int ticks = 20 * Integer.parseInt(line.substring(5)); ticks > 0; ticks--) {
					scheduler.tick();
				}
			} else if (m.matches() && players.containsKey(m.group(1))) {
				chat(players.get(m.group(1)), m.group(2));
			} else {
				dispatch(console, line);
			}
		}
	}

	private void join(String name) {
		players.put(name, new Player() {
			public String getName() {
				return name;
			}

			public boolean hasPermission(String permission) {
				return ops.contains(name);
			}

			public void sendMessage(String message) {
				out.println("[" + name + "] " + message);
			}
		});
	}

	private void chat(Player player, String text) throws ReflectiveOperationException {
		if (text.startsWith("/")) {
			dispatch(player, text.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			out.println("<" + player.getName() + "> " + event.getMessage());
		}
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
