/*
 * Checks the settings menu, the instructions and about screens, and that both language tables
 * cover the strings the code asks for. One emulator runs for the class and each test starts and
 * ends on the main menu. Settings are read back through SettingsStore and screens through their
 * fields, a private one reached by reflection; the language test reads the main sources and the
 * packaged .res resources instead of the running app.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Battle.*;
import static unnamed.Emulator.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

public class SettingsAndInfoTest {
	/**
	 * Kept for the about screen's wap property and to build a WapAlert outside the screen flow.
	 */
	private static GameMIDlet midlet;

	@BeforeClass
	public static void startMidlet() {
		midlet = startToMenu(RIGHT_SOFT);
	}

	static SettingsMenu openSettings() {
		choose(ResourceStrings.get("settings"));
		return menu(SettingsMenu.class);
	}

	/** Selects the settings item at the given index. */
	static void select(SettingsMenu settings, int index) {
		// Moves down one item at a time, waiting for each move before the next key so none is
		// lost.
		while (settings.selectedIndex != index) {
			int before = settings.selectedIndex;
			press(DOWN);
			waitFor("the settings to move", () -> settings.selectedIndex != before);
		}
		press(SELECT);
	}

	static SettingsMenu switchLanguage(SettingsMenu settings, String to) {
		select(settings, 2);
		// A switch replaces the shown SettingsMenu with a new instance, so the wait is for a
		// different object whose labels come from the new table.
		waitFor("the settings in the new language", () -> current() instanceof SettingsMenu && current() != settings);
		assertEquals(to, SettingsStore.getLanguage());
		return menu(SettingsMenu.class);
	}

	@Test
	public void settingsCycleSoundToggleVibraSwitchLanguageAndKeepThem() {
		SettingsMenu settings = openSettings();
		// Sound starts at 0; each select steps it as (i + 1) % 4 to 1, 2, 3, 0, labelled min, mid,
		// max, off, so level 0 is off.
		assertEquals(0, SettingsStore.getSoundLevel());
		String[] levels = { "min", "mid", "max", "off" };
		for (int i = 0; i < 4; i++) {
			int level = (i + 1) % 4;
			select(settings, 0);
			waitFor("the sound level", () -> SettingsStore.getSoundLevel() == level);
			assertEquals(ResourceStrings.get("sound") + ": " + ResourceStrings.get(levels[i]), settings.getItemText(0));
		}
		boolean vibra = SettingsStore.isVibraOn();
		select(settings, 1);
		waitFor("vibra", () -> SettingsStore.isVibraOn() != vibra);
		assertEquals(ResourceStrings.get("vibra") + ": " + ResourceStrings.get(vibra ? "off" : "on"), settings.getItemText(1));
		// Unlike a language switch, toggling vibra keeps the same menu instance shown.
		assertSame(settings, menu(SettingsMenu.class));

		SettingsMenu russian = switchLanguage(settings, "ru");
		assertEquals("ЯЗЫК: РУССКИЙ", russian.getItemText(2));
		assertEquals("НАСТРОЙКИ", ResourceStrings.get("settings"));
		SettingsMenu english = switchLanguage(russian, "en");
		assertEquals("LANGUAGE: ENGLISH", english.getItemText(2));
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> current() instanceof MainMenu && MainMenu.menuState == 1);
		assertEquals(ResourceStrings.get("settings"), menu(MainMenu.class).getItemText(2));
	}

	@Test
	public void languageSwitchedInAGameRenewsTheBoardNames() {
		GameScreen game = newGame();
		openGameMenu();
		SettingsMenu settings = openSettings();
		switchLanguage(settings, "ru");
		// Switching language mid-game renames the boards and player label of the running game.
		assertEquals("ВЫ", game.scene.userBoard.name);
		assertEquals("ВРАГ", game.scene.enemyBoard.name);
		assertTrue(game.scene.playerLabel().startsWith("ИГРОК"));
		press(RIGHT_SOFT);
		// From settings opened in the game, RIGHT_SOFT returns to the in-game menu, now in
		// Russian.
		waitFor("the in-game menu", () -> current() instanceof MainMenu && MainMenu.inGame && MainMenu.menuState == 2);
		assertEquals("ПРОДОЛЖИТЬ", menu(MainMenu.class).getItemText(0));
		switchLanguage(openSettings(), "en");
		press(RIGHT_SOFT);
		waitFor("the in-game menu", () -> current() instanceof MainMenu && MainMenu.inGame && MainMenu.menuState == 2);
		choose(ResourceStrings.get("continue"));
		waitFor("the game", () -> current() == game);
		assertEquals("YOU", game.scene.userBoard.name);
		finish();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void instructionsAreWrappedToTheScreenAndScroll() throws Exception {
		choose(ResourceStrings.get("instructions"));
		waitFor("the instructions", () -> current() instanceof WapAlert);
		WapAlert instructions = (WapAlert) current();
		assertEquals(ResourceStrings.get("instructions"), instructions.getTitle());
		// PagedListScreen keeps its wrapped lines in a private field, read here by reflection.
		Field wrapped = PagedListScreen.class.getDeclaredField("lines");
		wrapped.setAccessible(true);
		Vector<ListItem> lines = (Vector<ListItem>) wrapped.get(instructions);
		assertTrue("longer than a screen", lines.size() > instructions.pageRows);
		StringBuilder text = new StringBuilder();
		for (ListItem line : lines) {
			// Each trimmed line must fit within screenWidth minus 11 pixels.
			assertTrue(line.text, BaseCanvas.textFont.textWidth(line.text.trim()) <= BaseCanvas.screenWidth - 5 - 6);
			text.append(line.text.trim()).append(' ');
		}
		assertTrue(text.toString().contains(ResourceStrings.get("instr_t7")));
		String link = "HTTP://WWW.EXAMPLE.COM/ATLANTIC-BATTLE/INSTRUCTIONS.HTML HAS MORE"; // a word wider than the screen
		lines = (Vector<ListItem>) wrapped.get(new WapAlert(midlet, "", link, ResourceStrings.get("back")));
		text.setLength(0);
		for (ListItem line : lines) {
			assertTrue(line.text, BaseCanvas.textFont.textWidth(line.text.trim()) <= BaseCanvas.screenWidth - 5 - 6);
			// Pieces are appended untrimmed, so the long word must be split without adding or
			// losing a character.
			text.append(line.text);
		}
		assertEquals(link, text.toString());
		press(DOWN);
		// One DOWN scrolls by one line.
		waitFor("scrolled down", () -> instructions.firstVisible == 1);
		press(UP);
		waitFor("scrolled up", () -> instructions.firstVisible == 0);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> current() instanceof MainMenu && MainMenu.menuState == 1);
		menu(MainMenu.class);
	}

	@Test
	public void aboutOpensTheWapLinkThroughThePlatform() {
		List<String> messages = new CopyOnWriteArrayList<>();
		// MicroEmulator reports the platform request as a message; the listener collects their
		// texts.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		choose(ResourceStrings.get("about"));
		waitFor("about", () -> current() instanceof WapAlert);
		press(LEFT_SOFT);
		waitFor("the platform request", () -> messages.stream().anyMatch(m -> m.endsWith(midlet.getAppProperty("wap"))));
		// The MIDlet stays current after the request.
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> current() instanceof MainMenu && MainMenu.menuState == 1);
		menu(MainMenu.class);
	}

	@Test
	public void bothLanguagesHoldEveryKeyTheCodeAsksFor() throws IOException {
		Pattern get = Pattern.compile("ResourceStrings\\.get\\(\"(\\w+)\"\\)");
		StringBuilder source = new StringBuilder();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// Gathers all main sources so every literal ResourceStrings.get("key") call can be
			// matched; keys built at run time are not.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
				source.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		}
		source.append(" ResourceStrings.get(\"en\") ResourceStrings.get(\"ru\")"); // the language names
		for (String language : new String[] { "en", "ru" }) {
			Map<String, String> table = new HashMap<>();
			try (DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream("/lang/" + language + ".res"))) {
				// A .res file is a run of key and value pairs in modified UTF-8, read until the
				// stream has nothing left.
				while (in.available() > 0)
					table.put(in.readUTF(), in.readUTF());
			}
			Matcher key = get.matcher(source);
			while (key.find())
				assertTrue(language + " " + key.group(1), table.containsKey(key.group(1)));
		}
	}
}
