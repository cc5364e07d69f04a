/*
 * Drives the login form end to end against the local game server started at "/", with a second
 * player registered as BOB through the same server. The test walks through a missing name, a name
 * in non-Latin letters and a taken name before registering alice. It then checks that a single
 * game ends the session and that a message sent meanwhile is offered at the next login.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Battle.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer("/");
		startToMenu(RIGHT_SOFT);
	}

	@AfterClass
	public static void stop() {
		Peer.stopServer();
	}

	@Test
	public void loginFormChecksTheNameAndRegistersThroughTheServer() throws Exception {
		// BOB is registered first, so asking for "bob" later meets the server's taken-name answer.
		new Peer("BOB").login(true);
		choose(ResourceStrings.get("mult_game"));
		Form login = form(ResourceStrings.get("login"));
		assertEquals("http://localhost", field(login, ResourceStrings.get("serverA")).getString());
		assertEquals("8686", field(login, ResourceStrings.get("port")).getString());
		command("OK");
		error(ResourceStrings.get("badlogin"));
		form(ResourceStrings.get("login"));
		field(login, ResourceStrings.get("u_name")).setString("ДЕД");
		field(login, ResourceStrings.get("pswd")).setString("secret");
		command("OK");
		error(ResourceStrings.get("badname"));
		field(login, ResourceStrings.get("u_name")).setString("bob");
		((ChoiceGroup) login.get(2)).setSelectedIndex(0, true);
		command("OK");
		error("1: NAME TAKEN");
		form(ResourceStrings.get("login"));
		field(login, ResourceStrings.get("u_name")).setString("alice");
		command("OK");
		waitFor("the network menu", () -> MainMenu.menuState == 3);
		MainMenu menu = menu(MainMenu.class);
		assertEquals(ResourceStrings.get("create_game"), menu.getItemText(0));
		// The stored player name is the typed alice in upper case, and a non-zero session id shows
		// the login went through.
		assertEquals("ALICE", NetworkClient.playerName);
		assertNotEquals(0L, NetworkClient.sessionId);

		// a single game logs out; messages that came meanwhile are offered at the next login
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> MainMenu.menuState == 1);
		menu(MainMenu.class);
		newGame();
		finish();
		// BOB logs in again without registering and sends command 300 addressed to alice, with
		// time 0 and text HI, while alice is logged out.
		new Peer("BOB").login(false).command(300, Peer.chunk(302, 6, "alice"), Peer.chunk(303, 5, new Long(0)), Peer.chunk(304, 6, "HI"));
		choose(ResourceStrings.get("mult_game"));
		form(ResourceStrings.get("login"));
		assertEquals("alice", field(login, ResourceStrings.get("u_name")).getString());
		Field jad = Common.class.getDeclaredField("jad"); // a descriptor without the local path: the server's root
		jad.setAccessible(true);
		((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().remove(new Attributes.Name("local"));
		assertNull(GameMIDlet.getInstance().getAppProperty("local"));
		command("OK");
		Form waiting = form(ResourceStrings.get("msg"));
		assertEquals(ResourceStrings.get("have_msgs"), text(waiting));
		command(ResourceStrings.get("read"));
		MenuScreen messages = menu(MenuScreen.class);
		// The waiting message's sender heads the list read from the server.
		assertEquals("BOB", messages.getItemText(0));
	}
}
