import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator, headless, in the test's JVM, with a record store in files
 * under the build's home folder so that it lasts from one start to the next; presses keys and
 * commands the way the device delivers them.
 */
final class Phone {
	static GameMIDlet midlet;

	static {
		// Each run of the tests starts with no saved record store.
		try {
			Path saved = Paths.get(System.getProperty("user.home"), ".microemulator");
			// Files.walk lists a folder before its contents; reverse order deletes the contents
			// first, since a folder that is not empty cannot be deleted.
			if (Files.exists(saved))
				Files.walk(saved).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends a running MIDlet, then starts it as the emulator does; returns while the bar runs. */
	static GameMIDlet start() {
		// Only one MIDlet runs at a time: a running one is ended first.
		if (midlet != null && !ended())
			midlet.exit();
		// --rms file keeps the record store on disk between starts. The system class loader gives
		// the game the test's classes, so the cast below works and static fields are shared.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** The running game at its main menu list, started anew unless it is already there. */
	static GameMIDlet mainMenu() {
		// Reused only at the main list with the first item selected, since the tests count key
		// presses from there; anything else restarts.
		if (midlet == null || ended() || shown() != midlet.canvas || midlet.canvas.state != 1
				|| !Integer.valueOf(0).equals(menu("state")) || !Integer.valueOf(0).equals(menu("selected"))) {
			start();
			waitFor("the main menu", () -> midlet.canvas.state == 1);
		}
		return midlet;
	}

	/** A new stand-in score server on a free port, which the game's HTTP reaches as its proxy. */
	static ScoreServer scoreServer() throws IOException {
		// Port 0 takes a free port; the proxy properties apply to every later HTTP request in this
		// JVM.
		ScoreServer scores = new ScoreServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + scores.server.getAddress().getPort());
		return scores;
	}

	/** A field of the canvas's menu panel: state, selected or items. */
	static Object menu(String name) {
		// These fields are read by reflection from the menu object's own class.
		return field(midlet.canvas.menu, name);
	}

	/** From the main menu through the story and level 1's briefing into play. */
	static GameCanvas play() {
		mainMenu();
		// 53 three times: Start Game, past the story, past the briefing.
		press(53, 53, 53);
		waitFor("play", () -> midlet.canvas.state == 3);
		return midlet.canvas;
	}

	/** Lets the clock run out on the given level score and waits for the result screen's hold. */
	static void endRound(int score) {
		midlet.canvas.score = score;
		midlet.canvas.timeLeft = 0;
		// Waits for the result screen's counter to reach 24 before any key is pressed there.
		waitFor("the result screen", () -> midlet.canvas.state == 5 && midlet.canvas.frameCounter == 24);
	}

	/** Fails a round on the given score, after any keys pressed in play, and goes on to the submit prompt. */
	static GameCanvas submitPrompt(int score, int... keysInPlay) {
		play();
		press(keysInPlay);
		endRound(score);
		press(53);
		// Likewise, the failure screen's counter must reach 5.
		waitFor("the failure screen", () -> midlet.canvas.state == 7 && midlet.canvas.frameCounter == 5);
		press(53);
		return midlet.canvas;
	}

	static boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable shown() {
		return display().getCurrent();
	}

	/** Waits until the display shows a screen of the given type, and returns it. */
	static <T> T shown(Class<T> type) {
		waitFor(type.getName(), () -> type.isInstance(shown()));
		return type.cast(shown());
	}

	/** Presses and holds a key for a few frames, as a finger does, then lets it go. */
	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			DisplayAccess display = display();
			display.keyPressed(keyCode);
			// Each key stays down 150 ms, then is released.
			sleep(150);
			display.keyReleased(keyCode);
		}
	}

	static void command(Displayable screen, String name) {
		// The command is the screen's own object, read from its field, and goes through the
		// display as one from the device does.
		Command command = (Command) field(screen, name);
		display().commandAction(command, screen);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) {
		// Polls every 20 ms for up to 20 s, then fails naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field the game keeps private, or one of an anonymous class. */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
