// Stand-in for the Bukkit API: the plug-in's base class, with its server and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private FileConfiguration config;

	public void init(Server server, File dataFolder) throws Exception {
		this.server = server;
		// Unlike Bukkit, no defaults come from a bundled config.yml.
		config = new FileConfiguration(new File(dataFolder, "config.yml"));
	}

	public Server getServer() {
		return server;
	}

	public FileConfiguration getConfig() {
		return config;
	}

	public void saveConfig() {
		// IO errors propagate; Bukkit's saveConfig logs them.
		config.save();
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}
}
