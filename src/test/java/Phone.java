import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

	/** Starts the MIDlet as the emulator does and returns it while the loading bar runs. */
	static GameMIDlet start() {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** The running game at its main menu list, started anew unless it is already there. */
	static GameMIDlet mainMenu() {
		if (midlet == null || ended() || shown() != midlet.canvas || midlet.canvas.state != 1
				|| !Integer.valueOf(0).equals(field(midlet.canvas.menu, "state"))) {
			start();
			waitFor("the main menu", () -> midlet.canvas.state == 1);
		}
		return midlet;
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

	/** Presses and holds a key for a few frames, as a finger does, then lets it go. */
	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			display().keyPressed(keyCode);
			sleep(150);
			display().keyReleased(keyCode);
		}
	}

	static void command(Displayable screen, String name) {
		Command command = (Command) field(screen, name);
		display().commandAction(command, screen);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) {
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
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(owner instanceof Class ? null : owner, args);
			}
		throw new NoSuchMethodException(name);
	}
}
