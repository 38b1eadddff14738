/*
 * End-to-end tests of the BetterChat plug-in. Each test writes a config.yml into a temporary
 * plugins folder and starts the Server class, which loads and enables the plug-in. It then feeds
 * the server a console script and compares everything printed. In the expected text, [name] marks
 * a private message and <name> marks chat that went through. A "wait n" line passes 20n ticks, so
 * timings are in seconds.
 */
package me.galileo.betterchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The plug-in on the stand-in server's console, with short Strings: alice chats, bob is an operator.
class InternTest {
	@TempDir
	Path plugins;

	String run(String config, String... lines) throws Exception {
		// The Server puts the plug-in's folder under the name from plugin.yml, so this path only
		// works while that name is BetterChat.
		Path file = plugins.resolve("BetterChat/config.yml");
		Files.createDirectories(file.getParent());
		// The test's own keys come first and sit at the top level beside these fixed maps, so
		// every test shares the same blocked word and message texts.
		Files.writeString(file, config + "BlockedStrings: {Final: [noobie]}\nStrings: {onChatBlock: refused,"
				+ " onChatBlockAnnounce: '%user% tried %message%', onsameMessage: same, onsameMessageAnnounce:"
				+ " '%user% repeats', waitafterchatting: wait, muted: 'muted %time%', onChatBanAnnounce:"
				+ " '%user% muted', mutetimechangedAnnounce: '%user% now %time%'}\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The constructor enables the plug-in before the script runs, so the config is read and
		// saved before alice and bob join.
		new Server(plugins.toFile(), new PrintStream(out, true)).run(new BufferedReader(
				new StringReader("join alice\njoin bob\nop bob\n" + String.join("\n", lines))));
		return out.toString();
	}

	@Test
	void enablingWritesDefaultsBesideTheSettingsRead() throws Exception {
		run("");
		String written = Files.readString(plugins.resolve("BetterChat/config.yml"));
		assertTrue(written.contains("Filter:\n  replacespace: true") && written.contains("Final:\n  - noobie")
				&& written.contains("onChatBlock: refused"));
	}

	@Test
	void blockedStringIsRefusedAndAnnouncedToOperators() throws Exception {
		// carol joins but is no operator, so only bob and the console get the announcement.
		assertEquals("[alice] refused\n[bob] alice tried N 0 0B 1 3\n[console] alice tried N 0 0B 1 3\n<alice> nice\n",
				run("onBlockAdminMessage: true\n", "join carol", "alice: N 0 0B 1 3", "alice: nice"));
	}

	@Test
	void strikesMuteForTheSetTime() throws Exception {
		// Once the tried lines are stripped, the mute shows in the numbers: at once alice sees 3,
		// after 2 seconds 1, and after the third second her chat passes.
		assertEquals("[alice] refused\n[alice] refused\n[bob] alice muted\n[console] alice muted\n[alice] muted 3\n"
				+ "[alice] muted 1\n<alice> hi\n", run("onBlockAdminMessage: true\nPunishment: {enabled: true,"
						+ " automuteduration: 3}\n", "alice: noobie", "alice: noobie", "alice: hi", "wait 2", "alice: hi",
						"wait 1", "alice: hi").replaceAll(".*tried.*\n", ""));
	}

	@Test
	void muteCommandMutesAndChangesTheTimeLeft() throws Exception {
		String usage = " /mute <player> <seconds>\n";
		// x is no number, carol is offline and bob gives no seconds, so each gets the usage line.
		// The test expects Ali to reach alice.
		assertEquals("[console]" + usage + "[console]" + usage + "[bob]" + usage + "[bob] alice muted\n"
				+ "[console] alice muted\n[bob] alice now 2\n[console] alice now 2\n[alice] muted 2\n<alice> hi\n",
				run("", "mute alice x", "mute carol 5", "bob: /mute alice", "mute Ali 30", "mute ALICE 2",
						"alice: hi", "wait 3", "alice: hi"));
	}

	@Test
	void waitAfterChatting() throws Exception {
		// hello starts a 2-second wait and again is refused after 1 second. good morning passes at
		// 2 seconds, so the refusal does not restart the wait.
		assertEquals("<alice> hello\n[alice] wait\n<alice> good morning\n", run("AntiSpam: {waitafterchatting: 2}\n",
				"alice: hello", "wait 1", "alice: again", "wait 1", "alice: good morning"));
	}

	@Test
	void sameMessageTwiceIsRefused() throws Exception {
		// Even with similar-message blocking off, "hel lo" is refused as the same message as
		// "Hello".
		assertEquals("<alice> Hello\n[alice] same\n[bob] alice repeats\n[console] alice repeats\n", run(
				"onBlockAdminMessage: true\nAntiSpam: {blocksimilarmessage: false}\n", "alice: Hello", "alice: hel lo"));
	}

	@Test
	void similarMessageIsRefused() throws Exception {
		assertEquals("<alice> hey\n[alice] same\n<alice> good morning\n",
				run("", "alice: hey", "alice: heya", "alice: good morning"));
		assertEquals("<alice> hey\n<alice> heya\n", run("AntiSpam: {blocksimilarmessage: false}\n", "alice: hey", "alice: heya"));
	}

	@Test
	void chatBlockDisabledStillChecksSpam() throws Exception {
		// With the block off, the word passes, but the repeat is still refused as the same
		// message.
		assertEquals("<alice> noobie\n[alice] same\n", run("chatblockenabled: false\n", "alice: noobie", "alice: noobie"));
	}

	@Test
	void automuteDisabledCountsStrikesWithoutMuting() throws Exception {
		// One strike reaches the limit but brings no mute, so hi goes through.
		assertEquals("[alice] refused\n[bob] alice tried noobie\n[console] alice tried noobie\n<alice> hi\n", run(
				"onBlockAdminMessage: true\nPunishment: {enabled: true, automute: false, automuteafterstrikes: 1}\n",
				"alice: noobie", "alice: hi"));
	}
}
