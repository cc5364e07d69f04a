package unnamed;

import static org.junit.Assert.*;
import static unnamed.Battle.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class NetworkTest {

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer();
		startToMenu(RIGHT_SOFT);
	}

	@AfterClass
	public static void stop() {
		Peer.stopServer();
	}

	/** Shows an error box with the given text and closes it. */
	static void error(String text) {
		Form box = form(ResourceStrings.get("error"));
		assertEquals(text, text(box));
		command("OK");
		waitFor("the error box to close", () -> current() != box);
	}

	@Test
	public void loginFormChecksTheNameAndRegistersThroughTheServer() throws Exception {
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
		form(ResourceStrings.get("connect"));
		error("1: NAME TAKEN");
		form(ResourceStrings.get("login"));
		field(login, ResourceStrings.get("u_name")).setString("alice");
		command("OK");
		waitFor("the network menu", () -> MainMenu.menuState == 3);
		MainMenu menu = menu(MainMenu.class);
		assertEquals(ResourceStrings.get("create_game"), menu.getItemText(0));
		assertEquals("ALICE", NetworkClient.playerName);
		assertNotEquals(0L, NetworkClient.sessionId);
	}
}
