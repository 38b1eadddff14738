/*
 * A chat moderation plugin for Bukkit that filters messages, throttles senders and mutes players,
 * all driven by the plugin config. onChat handles each chat message: a muted player is refused,
 * then a cooldown may apply, then the text is normalized and checked for blocked strings, and
 * finally repeats or near-repeats are checked with similar. onCommand mutes a player or changes
 * the length of an existing mute. State lives in concurrent maps keyed by player name, because the
 * chat event may run off the main thread while the mute countdowns run on it. A player counts as
 * muted or waiting while the task id stored for them is still running or queued.
 */
package me.galileo.betterchat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Intern extends JavaPlugin implements Listener {
	/**
	 * The last message each player sent, stored after normalization, so repeat checks compare
	 * normalized text.
	 */
	Map<String, String> lastMessage = new ConcurrentHashMap<>();
	/**
	 * Scheduler task ids for the chat cooldowns.
	 */
	Map<String, Integer> waitTask = new ConcurrentHashMap<>();
	Map<String, Integer> muteTask = new ConcurrentHashMap<>();
	/**
	 * The seconds of mute left, counted down by the mute task and overwritten by onCommand.
	 */
	Map<String, Integer> mutedtime = new ConcurrentHashMap<>();
	/**
	 * Blocked messages per player, reset to 0 when a mute ends.
	 */
	Map<String, Integer> strikes = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		System.out
				.println("... Loading 'Better Chat' v1.0.0 ...");
		getServer().getPluginManager().registerEvents(this, this);
		loadConfig();
		String credits = "This plugin was developed by ExampleDev and SampleAuthor";

	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Expects a player name and a number of seconds. Any other argument count returns false,
		// which makes Bukkit show the usage text.
		if (args.length == 2) {
			// Keyed by the player's own name, as in onChat
			Player target = getServer().getPlayer(args[0]);
			if (target != null) {
				// Fixes the case of the name to match the keys, so "steve" becomes "Steve".
				args[0] = target.getName();
			}
			// If a mute task is still alive, only the remaining time is replaced, and the running
			// countdown adopts the new value on its next tick.
			if (muteTask.get(args[0]) != null && (
					(Bukkit.getScheduler().isCurrentlyRunning(muteTask.get(args[0])))
							|| (Bukkit.getScheduler().isQueued(muteTask.get(args[0]))))) {
				Player p = getServer().getPlayer(args[0]);
				if (p == null) {
					return false;
				}
				int n;
				try {
					n = Integer.parseInt(args[1]);
				} catch (Exception e) {
					return false;
				}
				// Example: with 120 seconds left, setting 30 makes the task see 30 instead of its
				// own value and take it; it counts down from the tick after. Setting 0 ends the
				// mute on the next tick.
				mutedtime.put(args[0], n);
				String text = getConfig().getString("Strings.mutetimechangedAnnounce");
				text = text.replace("%user%", args[0]);
				text = text.replace("%time%", args[1]);
				for (Player pp : Bukkit.getOnlinePlayers()) {
					if (pp.hasPermission("BetterChat.getAnnounce")) {
						pp.sendMessage(text);
					}
				}
				Bukkit.getConsoleSender().sendMessage(text);
				return true;
			} else {
				Player p = getServer().getPlayer(args[0]);
				if (p == null) {
					return false;
				}
				int n;
				try {
					n = Integer.parseInt(args[1]);
				} catch (Exception e) {
					return false;
				}
				mutedtime.put(p.getName(), n);
				// Counts the remaining mute time down once per second, picking up external changes
				muteTask.put(args[0], Bukkit.getScheduler()
						.scheduleSyncRepeatingTask(this, new Runnable() {
							int i = n;

							@Override
							public void run() {
								// i holds the value this task last wrote, so a mismatch means
								// another writer changed the time. In that case the time is
								// adopted without counting down this tick.
								if (i == mutedtime.get(p.getName())) {
									i--;
									mutedtime.put(p.getName(), i);
								} else {
									i = mutedtime.get(p.getName());
								}
								// Once the time reaches zero, strikes are cleared and the task
								// cancels itself through its stored id, which also ends the muted
								// state.
								if (i <= 0) {
									strikes.put(args[0], 0);
									Bukkit.getScheduler().cancelTask(muteTask.get(args[0]));
								}
							}
						}, 20L, 20L));
				String text = getConfig().getString("Strings.onChatBanAnnounce");
				text = text.replace("%user%", args[0]);
				for (Player pp : Bukkit.getOnlinePlayers()) {
					if (pp.hasPermission("BetterChat.getAnnounce")) {
						pp.sendMessage(text);
					}
				}
				Bukkit.getConsoleSender().sendMessage(text);
				return true;
			}
		} else {
			return false;
		}
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		String msg = e.getMessage();
		boolean cont = true;
		if (muteTask.get(p.getName()) != null && ((Bukkit.getScheduler()
				.isCurrentlyRunning(muteTask.get(p.getName()))) || (Bukkit.getScheduler()
				.isQueued(muteTask.get(p.getName()))))) {
			e.setCancelled(true);
			cont = false;
			String tosend = getConfig().getString("Strings.muted");
			// %time% shows the seconds still left on the mute.
			tosend = tosend.replace("%time%", String.valueOf(mutedtime.get(p.getName())));
			p.sendMessage(tosend); 
		} else if (getConfig().getInt("AntiSpam.waitafterchatting") > 0 && getConfig().getBoolean("AntiSpam.enabled")) {
			if (waitTask.get(p.getName()) != null && ((Bukkit.getScheduler()
					.isCurrentlyRunning(waitTask.get(p.getName()))) || (Bukkit.getScheduler()
					.isQueued(waitTask.get(p.getName()))))) {
				e.setCancelled(true);
				p.sendMessage(getConfig().getString("Strings.waitafterchatting"));
				cont = false;
			} else {
				// A delayed task runs after 20 * n ticks, so n = 3 gives 60 ticks. The player is
				// held back while it is queued.
				int n = getConfig().getInt("AntiSpam.waitafterchatting");
				waitTask.put(p.getName(), Bukkit.getScheduler()
						.scheduleSyncDelayedTask(this, new Runnable() {

							@Override
							public void run() {
								Bukkit.getScheduler().cancelTask(waitTask.get(p.getName()));

							}
						}, 20 * n));
			}
		}
		// Muted or waiting players skip every check below, and their lastMessage stays unchanged.
		if (cont) {
			// Normalization runs in this order: strip spaces, map digits to letters, uppercase,
			// then remove the configured characters. With the default filters, "H 3ll0" becomes
			// "H3ll0", then "Hello", then "HELLO".
			List<String> strings = getConfig().getStringList("BlockedStrings.Final");
			if (getConfig().getBoolean("Filter.replacespace")) {
				msg = msg.replace(" ", "");
			}
			if (getConfig().getBoolean("Filter.numberspelling")) {
				msg = msg.replace("0", "o");
				msg = msg.replace("3", "e");
				msg = msg.replace("1", "i");
			}
			if (getConfig().getBoolean("Filter.ignorecase")) {
				msg = msg.toUpperCase();
				for (int i = 0; i < strings.size(); i++) {
					// The blocked strings are uppercased as well, so the match ignores case on
					// both sides.
					strings.set(i, strings.get(i).toUpperCase());
				}
			}
			if (getConfig().getBoolean("Filter.replacechars")) {
				List<String> chars = getConfig().getStringList("Filter.replacedchars");
				for (int i = 0; i < chars.size(); i++) {
					msg = msg.replace(chars.get(i), "");
				}
			}
			boolean blocked = false;
			for (String s : strings) {
				// A plain substring match is used, and the first hit is enough.
				if (msg.contains(s)) {
					blocked = true;
					break;
				}
			}
			// If chat blocking is off, a blocked message falls through to the spam checks.
			if (blocked && getConfig().getBoolean("chatblockenabled")) {
				e.setCancelled(true);
				p.sendMessage(getConfig().getString("Strings.onChatBlock"));
				boolean muted = false;
				if (getConfig().getBoolean("Punishment.enabled")) {
					if (strikes.get(p.getName()) == null) {
						strikes.put(p.getName(), 1);
					} else {
						strikes.put(p.getName(), strikes.get(p.getName()) + 1);
					}
					// With the defaults, a second strike starts a 300 second mute.
					if (getConfig().getBoolean("Punishment.automute") && strikes.get(p.getName()) >= getConfig()
							.getInt("Punishment.automuteafterstrikes")) {
						muted = true;
						mutedtime.put(p.getName(),
								getConfig().getInt("Punishment.automuteduration"));
						muteTask.put(p.getName(), Bukkit.getScheduler()
								.scheduleSyncRepeatingTask(this, new Runnable() {
									// Counts down the same way as the mute started by a command.
									int i = getConfig().getInt("Punishment.automuteduration");

									@Override
									public void run() {
										if (i == mutedtime.get(p.getName())) {
											i--;
											mutedtime.put(p.getName(), i);
										} else {
											i = mutedtime.get(p.getName());
										}
										if (i <= 0) {
											strikes.put(p.getName(), 0);
											Bukkit.getScheduler()
													.cancelTask(muteTask.get(p.getName()));
										}
									}
								}, 20L, 20L));
					}
				}
				if (getConfig().getBoolean("onBlockAdminMessage")) {
					String text;
					// The ban text is used when this message has just triggered a mute.
					if (muted) {
						text = getConfig().getString("Strings.onChatBanAnnounce");
					} else {
						text = getConfig().getString("Strings.onChatBlockAnnounce");
					}
					text = text.replace("%user%", p.getName());
					// %message% holds the original text, not the normalized one.
					text = text.replace("%message%", e.getMessage());
					for (Player pp : Bukkit.getOnlinePlayers()) {
						if (pp.hasPermission("BetterChat.getAnnounce")) {
							pp.sendMessage(text);
						}
					}
					Bukkit.getConsoleSender().sendMessage(text);
				}
			} else {
				String lastmsg = lastMessage.get(p.getName());
				if (getConfig().getBoolean("AntiSpam.enabled")) {
					// && binds tighter than ||, so the test reads: there is a last message and
					// either (same ignoring case and blocksamemessage) or (blocksimilarmessage and
					// similar).
					if (lastmsg != null && (lastmsg.equalsIgnoreCase(msg) && getConfig()
							.getBoolean("AntiSpam.blocksamemessage") || getConfig()
							.getBoolean("AntiSpam.blocksimilarmessage") && similar(lastmsg, msg))) {
						e.setCancelled(true);
						p.sendMessage(getConfig().getString("Strings.onsameMessage"));
						if (getConfig().getBoolean("onBlockAdminMessage")) {
							String text = getConfig().getString("Strings.onsameMessageAnnounce");
							text = text.replace("%user%", p.getName());
							text = text.replace("%message%", e.getMessage());
							for (Player pp : Bukkit.getOnlinePlayers()) {
								if (pp.hasPermission("BetterChat.getAnnounce")) {
									pp.sendMessage(text);
								}
							}
							Bukkit.getConsoleSender().sendMessage(text);
						}
					}
				}
			}
			// The normalized text is stored even when the message was blocked or rejected as spam.
			lastMessage.put(p.getName(), msg);

		}
	}

	// Similar: the edit distance, ignoring case, is at most a quarter of the longer one's length
	boolean similar(String a, String b) {
		a = a.toUpperCase();
		b = b.toUpperCase();
		// Levenshtein distance using a single row: d[j] is the distance between the prefix of a
		// handled so far and the first j characters of b.
		int[] d = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			d[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			// diagonal keeps the previous row's d[j-1] before it is overwritten.
			int diagonal = d[0];
			d[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int above = d[j];
				d[j] = Math.min(Math.min(above, d[j - 1]) + 1,
						diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diagonal = above;
			}
		}
		// "HELLO" and "HELO" are distance 1 apart, and 4 <= 5, so they count as similar. "HI" and
		// "HO" are also distance 1 apart, but 4 > 2, so they do not. Two empty strings are
		// similar.
		return 4 * d[b.length()] <= Math.max(a.length(), b.length());
	}

	void loadConfig() {
		// With copyDefaults on, every later save also writes any defaults the file lacks, while
		// values already in the file are kept.
		getConfig().options().copyDefaults(true);
		List<String> strings = getConfig().getStringList("BlockedStrings.Final");
		getConfig().set("BlockedStrings.Final", strings);
		saveConfig();
		// These defaults reach the file through the saveConfig at the end of this method.
		getConfig().addDefault("chatblockenabled", true);
		getConfig().addDefault("onBlockAdminMessage", false);
		getConfig().addDefault("Punishment.enabled", false);
		getConfig().addDefault("Punishment.automute", true);
		getConfig().addDefault("Punishment.automuteafterstrikes", 2);
		getConfig().addDefault("Punishment.automuteduration", 5 * 60);
		getConfig().addDefault("Filter.replacespace", true);
		getConfig().addDefault("Filter.numberspelling", true);
		getConfig().addDefault("Filter.ignorecase", true);
		getConfig().addDefault("Filter.replacechars", true);
		// The default for the removed characters is whatever the config already holds, so the
		// filter removes nothing unless the file lists characters.
		List<String> chars = getConfig().getStringList("Filter.replacedchars");
		getConfig().addDefault("Filter.replacedchars", chars);
		getConfig().addDefault("AntiSpam.enabled", true);
		getConfig().addDefault("AntiSpam.waitafterchatting", 0);
		getConfig().addDefault("AntiSpam.blocksamemessage", true);
		getConfig().addDefault("AntiSpam.blocksimilarmessage", true);
		getConfig().addDefault("Strings.onChatBlock", "§cI'm sorry, but you aren't allowed to say that!");
		getConfig().addDefault("Strings.onChatBlockAnnounce", "§c-----------------\n§cThe user %user% is attemping to send the message\n§e%message%");
		getConfig().addDefault("Strings.onsameMessage", "§bYou even said that!");
		getConfig().addDefault("Strings.onsameMessageAnnounce", "§c-----------------\n§cThe user %user% is attemping to send twice the same message");
		getConfig().addDefault("Strings.waitafterchatting", "§bYou have to wait 3 seconds to write again a message");
		getConfig().addDefault("Strings.muted", "§4I'm sorry, but you are still banned from the chat for §b%time% §4seconds");
		getConfig().addDefault("Strings.onChatBanAnnounce", "§4The User §b%user%§4 was banned from the chat");
		getConfig().addDefault("Strings.mutetimechangedAnnounce", "§4The User §b%user% §4is now §b%time% §4seconds banned from the chat");
		saveConfig();

	}

}
