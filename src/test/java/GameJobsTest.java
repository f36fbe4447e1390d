/*
 * Drives the whole game through Phone, which runs GameMIDlet in the emulator, feeds it key codes
 * and commands, and then reads the canvas state, the menu panel's private fields, the saved table
 * and the records the test score server gets. Every test shares one static MIDlet: Phone.mainMenu
 * starts a new one only when the current one has left the main menu list. A test that ends
 * elsewhere therefore costs the next one a fresh start. Key codes are the MIDP ones: 50, 53, 54
 * and 56 for keys 2, 5, 6 and 8, 48 for 0, 35 for # and 42 for *.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * One test a job (JOBS.md), each through the real MIDlet in the emulator: keys in, then what the
 * game shows, keeps or sends.
 */
public class GameJobsTest {
	@Test
	public void startRunsTheLoadingBarAndIntroThenOpensTheMainMenuWithTheTune() {
		// Phone.start returns while the loading bar still runs, so state 9 can be read before the
		// intro's 0 and the main menu's 1.
		GameCanvas canvas = Phone.start().canvas;
		assertEquals(9, canvas.state);
		Phone.waitFor("the intro", () -> canvas.state == 0);
		Phone.waitFor("the main menu", () -> canvas.state == 1);
		assertEquals(0, Phone.menu("state"));
		assertEquals(Player.STARTED, canvas.player.getState());
	}

	@Test
	public void mainMenuSelectionWrapsAtBothEndsAndFiveOpensTheItem() {
		Phone.mainMenu();
		// Key 2 on item 0 wraps to the last item, 6, and -2 wraps back down to 0. Then 8, -1, 8
		// nets one step down.
		Phone.press(50);
		assertEquals(6, Phone.menu("selected"));
		Phone.press(-2);
		assertEquals(0, Phone.menu("selected"));
		Phone.press(56, -1, 56);
		assertEquals(1, Phone.menu("selected"));
		// -5 opens the selected item as key 5 does; item 1 shows its text as menu state 1.
		Phone.press(-5);
		assertEquals(1, Phone.menu("state"));
	}

	@Test
	public void instructionsShowTheirTextAndFiveReturnsToTheList() {
		GameCanvas canvas = Phone.mainMenu().canvas;
		Phone.press(56, 53);
		assertEquals(1, Phone.menu("state"));
		assertEquals("Use Key 2 / 4 / 6 /", canvas.textBox.lines[0]);
		Phone.press(53);
		assertEquals(0, Phone.menu("state"));
	}

	@Test
	public void soundItemStopsAndRestartsTheTune() {
		GameCanvas canvas = Phone.mainMenu().canvas;
		Phone.press(56, 56, 53);
		// The label names what the next press will do, so it reads Sound on while the tune is
		// stopped.
		assertEquals("Sound on", ((String[]) Phone.menu("items"))[2]);
		assertNotEquals(Player.STARTED, canvas.player.getState());
		Phone.press(53);
		assertEquals("Sound off", ((String[]) Phone.menu("items"))[2]);
		assertEquals(Player.STARTED, canvas.player.getState());
	}

	@Test
	public void topScoreShowsTheSavedTableAndFiveReturns() {
		GameMIDlet midlet = Phone.mainMenu();
		Phone.press(56, 56, 56, 53);
		assertEquals(2, Phone.menu("state"));
		// Painting into an off-screen 128 by 160 image fails the test only if drawing the saved
		// table throws.
		midlet.canvas.paint(Image.createImage(128, 160).getGraphics());
		Phone.press(53);
		assertEquals(0, Phone.menu("state"));
	}

	@Test
	public void globalScorecardFetchesTheTopTenOrAlertsWhenTheServerIsDown() throws Exception {
		ScoreServer scores = Phone.scoreServer();
		// Both records match the game and series the game asks for, so the server ranks them by
		// score, Bob's 950 above Ann's 900.
		scores.records.add(new String[] {"CasanovaKisser", "N40_128_160", "Ann", "900", "a@mail.example", "Peru"});
		scores.records.add(new String[] {"CasanovaKisser", "N40_128_160", "Bob", "950", "b@mail.example", "Chile"});
		GameCanvas canvas = Phone.mainMenu().canvas;
		Phone.press(56, 56, 56, 56, 53);
		assertEquals(4, Phone.menu("state"));
		// On the prompt (menu state 4), # goes back to the list without fetching, and * starts the
		// fetch.
		Phone.press(35);
		assertEquals(0, Phone.menu("state"));
		Phone.press(56, 56, 56, 56, 53);
		// While the server holds its answer, the thread that delivers keys goes on: the fetch is off
		// it.
		AtomicBoolean served = new AtomicBoolean();
		// ScoreServer's handlers are synchronized on it, so holding its monitor holds back the
		// answer. The callSerially runnable can run only if the event thread is not stuck in the
		// fetch.
		synchronized (scores) {
			Phone.press(42);
			canvas.midlet.display.callSerially(() -> served.set(true));
			Phone.waitFor("the event thread", served::get);
		}
		GlobalScorecardForm form = Phone.shown(GlobalScorecardForm.class);
		// Eleven items: the rows take items 1 to 10, and the places past the two records come back
		// as null~~null and read No player played.
		Phone.waitFor("the scores", () -> form.size() == 11);
		assertEquals("1. Bob - 950\n", ((StringItem) form.get(1)).getText());
		assertEquals("2. Ann - 900\n", ((StringItem) form.get(2)).getText());
		assertEquals("No player played", ((StringItem) form.get(3)).getText());
		Phone.command(form, "backCommand");
		assertSame(canvas, Phone.shown(GameCanvas.class));
		assertEquals(1, canvas.state);

		// With the server stopped the fetch fails, and the alert shows before the canvas returns
		// on state 1.
		scores.server.stop(0);
		Phone.press(42);
		assertEquals("Couldn't retrieve data from the server.", Phone.shown(Alert.class).getString());
		assertSame(canvas, Phone.shown(GameCanvas.class));
		assertEquals(1, canvas.state);
	}

	@Test
	public void aboutHasTwoPagesAndFiveReturns() {
		GameCanvas canvas = Phone.mainMenu().canvas;
		// Key 2 twice from item 0 reaches item 5. Here canvas.score holds the page, 1 or 2, turned
		// by keys 8 and 2.
		Phone.press(50, 50, 53);
		assertEquals(5, Phone.menu("state"));
		assertEquals(1, canvas.score);
		Phone.press(56);
		assertEquals(2, canvas.score);
		Phone.press(50);
		assertEquals(1, canvas.score);
		Phone.press(53);
		assertEquals(0, Phone.menu("state"));
	}

	@Test
	public void exitEndsTheMidletFromTheMainMenuAndFromTheGame() {
		Phone.mainMenu();
		// Key 2 wraps to Exit. In play, -6 opens the in-game menu, and key 2 wraps it to its last
		// item the same way.
		Phone.press(50, 53);
		assertTrue(Phone.ended());
		Phone.play();
		Phone.press(-6, 50, 53);
		assertTrue(Phone.ended());
	}

	@Test
	public void startGameTellsTheStoryThenBriefsLevelOneAndPlaysIt() {
		GameCanvas canvas = Phone.mainMenu().canvas;
		// Key 5 on Start Game opens the story (menu state 30), whose second page key 8 shows.
		Phone.press(53);
		assertEquals(30, Phone.menu("state"));
		Phone.press(56);
		assertEquals(2, canvas.score);
		Phone.press(50, 53);
		// The briefing (state 4) starts level 1 with score 0 and then reuses score as its page
		// number.
		assertEquals(4, canvas.state);
		assertEquals(1, canvas.levelIndex);
		assertEquals(0, canvas.score);
		Phone.press(56);
		assertEquals(1, canvas.score);
		Phone.press(50, 53);
		Phone.waitFor("play", () -> canvas.state == 3);
		assertTrue(canvas.timeLeft >= 79);
	}

	@Test
	public void playMovesTheCursorKissesForPointsAndReloadsLives() {
		GameCanvas canvas = Phone.play();
		int x = canvas.playerX;
		// Key 6 moves the cursor right only while held; once released, it stays put for 200 ms.
		Phone.press(54);
		assertTrue(canvas.playerX > x);
		x = canvas.playerX;
		Phone.sleep(200);
		assertEquals(x, canvas.playerX);
		// A girl (frame 0) in slot 0 under the cursor, the other target far off in slot 1.
		canvas.targets[1] = new int[] {1000, 0, 0, 1, 0};
		canvas.targets[0] = new int[] {1000, 0, 0, 0, 0};
		canvas.playerX = 40;
		canvas.playerY = 88;
		// Fire on the girl under the cursor at (40, 88) gives 100 points and one hit, and uses a
		// life: the reload later brings lives back to 6.
		Phone.press(53);
		assertEquals(100, canvas.score);
		assertEquals(1, canvas.hits);
		assertEquals(5, canvas.lives);
		// A penalty target (frame 5): the kiss costs 75 and its mark draws.
		Phone.waitFor("the kiss mark's end", () -> canvas.soundType == 0);
		canvas.targets[0] = new int[] {1000, 5, 0, 0, 0};
		// The key is pressed by hand, not by Phone.press, so the penalty mark can be drawn while
		// it is held; 100 - 75 leaves 25.
		Phone.display().keyPressed(53);
		Phone.waitFor("the penalty mark", () -> canvas.soundType == -1);
		canvas.drawSoundEffect(Image.createImage(128, 160).getGraphics());
		Phone.display().keyReleased(53);
		assertEquals(25, canvas.score);
		assertEquals(2, canvas.misses);
		// Fire held over the top row while its target is hidden scores nothing.
		canvas.targets[0] = new int[] {-1, 0, 0, 4, 0};
		// The cursor goes to the top row's target x, read from the level's private targetX, at y
		// 8.
		canvas.playerX = (Integer) Phone.field(canvas.level, "targetX");
		canvas.playerY = 8;
		Phone.display().keyPressed(53);
		Phone.sleep(400);
		Phone.display().keyReleased(53);
		assertEquals(25, canvas.score);
		Phone.press(48);
		Phone.waitFor("the reload", () -> canvas.lives == 6);
		Phone.waitFor("the clock", () -> canvas.timeLeft < 79);
	}

	@Test
	public void rightSoftKeyPausesTheClockAndResumes() {
		GameCanvas canvas = Phone.play();
		// -7 toggles the pause: timeLeft holds for 1.5 s, and a second press lets it fall again.
		Phone.press(-7);
		assertTrue(canvas.paused);
		int time = canvas.timeLeft;
		Phone.sleep(1500);
		assertEquals(time, canvas.timeLeft);
		Phone.press(-7);
		Phone.waitFor("the clock", () -> canvas.timeLeft < time);
	}

	@Test
	public void inGameMenuContinuesStartsANewGameAndReturnsToTheMainMenu() {
		GameCanvas canvas = Phone.play();
		// -6 puts the in-game menu (menu state 99) over canvas state 1; its first item returns to
		// play unpaused.
		Phone.press(-6);
		assertEquals(1, canvas.state);
		assertEquals(99, Phone.menu("state"));
		Phone.press(53);
		assertEquals(3, canvas.state);
		assertTrue(!canvas.paused);
		// The second item starts a new game at level 1's briefing. The third returns to the main
		// menu list and restarts the tune.
		Phone.press(-6, 56, 53);
		assertEquals(4, canvas.state);
		assertEquals(1, canvas.levelIndex);
		Phone.press(53);
		Phone.waitFor("play", () -> canvas.state == 3);
		Phone.press(-6, 56, 56, 53);
		assertEquals(1, canvas.state);
		assertEquals(0, Phone.menu("state"));
		assertEquals(Player.STARTED, canvas.player.getState());
	}

	@Test
	public void roundEndPassesToTheNextLevelOrFailsToTheSubmitPrompt() {
		GameCanvas canvas = Phone.play();
		// 1500 is level 1's mark, so the round passes and totalScore holds 1500.
		Phone.endRound(1500);
		assertEquals(1, canvas.levelResult);
		assertEquals(1500, canvas.totalScore);
		Phone.press(53);
		assertEquals(4, canvas.state);
		assertEquals(2, canvas.levelIndex);
		Phone.press(53);
		Phone.waitFor("level 2", () -> canvas.state == 3);
		// 1999 is one under level 2's mark of 2000, so the round fails. The failure screen (state
		// 7) clears scoreSum.
		Phone.endRound(1999);
		assertEquals(-1, canvas.levelResult);
		Phone.press(53);
		assertEquals(7, canvas.state);
		assertEquals(0, canvas.scoreSum);
		// The failure screen takes key 5 only once frameCounter reaches 5, and then opens the
		// submit prompt, state 6.
		Phone.waitFor("the failure screen's hold", () -> canvas.frameCounter == 5);
		Phone.press(53);
		assertEquals(6, canvas.state);
	}

	@Test
	public void passingLevelFourShowsTheStatisticsThenTheClosingTextThenTheSubmitPrompt() {
		GameCanvas canvas = Phone.mainMenu().canvas;
		// Two presses reach level 1's briefing, and levelIndex is set before the third so that
		// play starts on level 4.
		Phone.press(53, 53);
		// As if levels 1 to 3 had been passed.
		canvas.levelIndex = 4;
		Phone.press(53);
		Phone.waitFor("level 4", () -> canvas.state == 3);
		assertTrue(canvas.timeLeft > 170);
		Phone.endRound(4000);
		Phone.press(53);
		// After level 4 comes the statistics screen (state 11), then the closing text as menu
		// state 6, then the prompt with levelIndex back at 1.
		assertEquals(11, canvas.state);
		Phone.press(53);
		assertEquals(1, canvas.state);
		assertEquals(6, Phone.menu("state"));
		Phone.press(53);
		assertEquals(6, canvas.state);
		assertEquals(1, canvas.levelIndex);
		Phone.press(35);
		Phone.command(Phone.shown(ScoreSubmitForm.class), "cancelCommand");
		assertSame(canvas, Phone.shown(GameCanvas.class));
		assertEquals(0, Phone.menu("state"));
	}

	@Test
	public void scoreFormSavesTheTotalLocallyRefusesEmptyFieldsAndCancels() throws Exception {
		GameMIDlet midlet = Phone.submitPrompt(600).midlet;
		Phone.press(35);
		ScoreSubmitForm form = Phone.shown(ScoreSubmitForm.class);
		// An empty name brings an alert, and the form stays with its score for another try.
		form.nameField.setString("");
		Phone.command(form, "okCommand");
		assertEquals("Name and email can not be null", Phone.shown(Alert.class).getString());
		assertSame(form, Phone.shown(ScoreSubmitForm.class));
		Phone.command(form, "cancelCommand");
		assertSame(midlet.canvas, Phone.shown(GameCanvas.class));
		assertEquals(0, Phone.menu("state"));

		Phone.submitPrompt(900);
		Phone.press(35);
		form = Phone.shown(ScoreSubmitForm.class);
		form.nameField.setString("Ann");
		form.emailField.setString("ann@mail.example");
		Phone.command(form, "okCommand");
		assertSame(midlet.canvas, Phone.shown(GameCanvas.class));
		assertEquals(0, Phone.menu("state"));
		assertEquals(Player.STARTED, midlet.canvas.player.getState());
		assertEquals("Ann", midlet.highScoreNames[0]);
		assertEquals(900, midlet.highScores[0]);
		ScoreSubmitForm.loadScores();
		// The table comes first in the saved string; the player's name and email follow the %
		// separator.
		assertTrue(ScoreSubmitForm.scoreData.startsWith("Ann@900/"));
		assertTrue(ScoreSubmitForm.scoreData.contains("%Ann&ann@mail.example$"));
	}

	@Test
	public void onlineSubmissionSendsTheScoreWithTheChosenCountryOrSaysConnectionFailed() throws Exception {
		ScoreServer scores = Phone.scoreServer();
		// In play, -6 and 5 open and continue the in-game menu before the round ends. Then * opens
		// the country selector (state 10), where keys 6, 8 and 5 choose Bangladesh.
		GameCanvas canvas = Phone.submitPrompt(500, -6, 53);
		Phone.press(42);
		assertEquals(10, canvas.state);
		Phone.press(54, 56, 53);
		assertEquals("Bangladesh", canvas.midlet.country);
		ScoreSubmitForm form = Phone.shown(ScoreSubmitForm.class);
		form.nameField.setString("Bo Ray");
		form.emailField.setString("bo+ray@mail.example");
		// While the server holds its answer, OK returns: the send is off the thread that delivers
		// commands.
		ScoreSubmitForm sending = form;
		// OK is sent from its own thread while the test holds the server's monitor. The thread has
		// to end within 3 s, so the request runs elsewhere and the form is left at once.
		Thread ok = new Thread(() -> Phone.command(sending, "okCommand"));
		synchronized (scores) {
			ok.start();
			ok.join(3000);
			assertFalse(ok.isAlive());
		}
		assertSame(canvas, Phone.shown(GameCanvas.class));
		Phone.waitFor("the connection's close", () -> closed(sending.connection));
		// The space in the name arrives as an underscore; the + in the email survives because it
		// is sent as %2B.
		assertArrayEquals(new String[] {"CasanovaKisser", "N40_128_160", "Bo_Ray", "500", "bo+ray@mail.example",
				"Bangladesh"}, scores.records.get(0));
		assertEquals(0, Phone.menu("state"));
		assertEquals(0, canvas.totalScore);
		assertEquals(Player.STARTED, canvas.player.getState());
		Phone.press(56, 56, 53);
		assertNotEquals(Player.STARTED, canvas.player.getState());
		Phone.press(53);
		assertEquals(Player.STARTED, canvas.player.getState());
		// Back to Start Game, so the next run goes on in this MIDlet and canvas.
		Phone.press(50, 50);

		// With the server stopped, * and 5 keep the chosen country. The email field keeps its
		// value, and only the name is set.
		scores.server.stop(0);
		Phone.submitPrompt(400);
		Phone.press(42, 53);
		form = Phone.shown(ScoreSubmitForm.class);
		form.nameField.setString("Cy");
		GameMIDlet midlet = canvas.midlet;
		ScoreSubmitForm failing = form;
		// Each OK shows Connection Failed as the form's only item and saves the score locally; the
		// 300 ms pause lets the failed send finish first.
		for (int attempt = 0; attempt < 2; attempt++) {
			Phone.command(failing, "okCommand");
			Phone.waitFor("the failure", () -> failing.size() == 1
					&& "Connection Failed\n".equals(((StringItem) failing.get(0)).getText()));
			Phone.waitFor("the local table", () -> Arrays.asList(midlet.highScoreNames).contains("Cy"));
			Phone.sleep(300);
		}
		// Sent again after the failure, the score is in the local table once.
		assertEquals(1, Collections.frequency(Arrays.asList(midlet.highScoreNames), "Cy"));
		assertEquals(canvas.totalScore, midlet.highScores[Arrays.asList(midlet.highScoreNames).indexOf("Cy")]);
	}

	/** A closed connection answers nothing. */
	private static boolean closed(HttpConnection connection) {
		try {
			// A closed HttpConnection throws IOException here, so a normal return means it is
			// still open.
			connection.getResponseCode();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	@Test
	public void savedScoresAndPlayerAreReadBackAtTheNextStart() {
		Phone.submitPrompt(800);
		Phone.press(35);
		ScoreSubmitForm form = Phone.shown(ScoreSubmitForm.class);
		form.nameField.setString("Zed");
		form.emailField.setString("zed@mail.example");
		Phone.command(form, "okCommand");
		Phone.shown(GameCanvas.class);
		Phone.press(50, 53);
		// Exit ends the MIDlet, and mainMenu then starts a new one that reads the record store
		// from its files.
		assertTrue(Phone.ended());

		GameMIDlet midlet = Phone.mainMenu();
		assertEquals(800, midlet.highScores[Arrays.asList(midlet.highScoreNames).indexOf("Zed")]);
		Phone.submitPrompt(0);
		Phone.press(35);
		form = Phone.shown(ScoreSubmitForm.class);
		// The next form comes filled with the name and email read back at start.
		assertArrayEquals(new String[] {"Zed", "zed@mail.example"},
				new String[] {form.nameField.getString(), form.emailField.getString()});
	}
}
