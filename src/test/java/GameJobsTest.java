import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * One test a job (JOBS.md), each through the real MIDlet in the emulator: keys in, then what the
 * game shows, keeps or sends.
 */
public class GameJobsTest {
	@Test
	public void startRunsTheLoadingBarAndIntroThenOpensTheMainMenuWithTheTune() {
		GameCanvas canvas = Phone.start().canvas;
		assertEquals(9, canvas.state);
		Phone.waitFor("the intro", () -> canvas.state == 0);
		Phone.waitFor("the main menu", () -> canvas.state == 1);
		assertEquals(0, Phone.field(canvas.menu, "state"));
		assertEquals(Player.STARTED, canvas.player.getState());
	}
}
