/*
 * Checks single rules by calling the game's classes directly on a MIDlet that Phone has started.
 * RoundUpdater and GameCanvas cover round ends and the cursor, ScoreSubmitForm the local table and
 * encoding, readScores the saved string, GlobalScorecardForm a local HTTP answer, and TextBox
 * wrapping. Each test sets the fields it needs, makes one call and asserts what changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on, run on the game's own classes inside the running emulator.
 */
public class GameRulesTest {
	@Test
	public void roundEndPassesAtEachLevelsMarkAndNotBelowIt() {
		GameCanvas canvas = new GameCanvas(Phone.mainMenu());
		int[] marks = {1500, 2000, 3000, 4000};
		for (int level = 1; level <= 4; level++)
			for (int score = marks[level - 1] - 1; score <= marks[level - 1]; score++) {
				canvas.levelIndex = level;
				canvas.score = score;
				canvas.timeLeft = 0;
				new RoundUpdater(canvas).update();
				assertEquals(score == marks[level - 1] ? 100 : 101, canvas.state);
				assertEquals(-1, canvas.timeLeft);
			}
	}

	@Test
	public void roundEndTalliesAccuracyBonusAndTotalsByItsBranches() {
		GameCanvas canvas = new GameCanvas(Phone.mainMenu());
		canvas.levelIndex = 1;
		// {score, hits, misses} to {accuracy, bonus, total so far}
		int[][][] cases = {
				{{1500, 3, 4}, {75, 250, 1750}},
				{{2000, 5, 5}, {100, 1300, 5050}},
				{{600, 0, 0}, {0, 0, 5650}},
				{{-75, 0, 1}, {0, 0, 5650}}};
		// The expected values give accuracy as hits * 100 / misses, so 3 and 4 give 75. The total
		// adds score and bonus: 1500 + 250 = 1750, then 1750 + 2000 + 1300 = 5050, then 5650 after
		// 600. The -75 round adds to neither the total nor scoreSum.
		for (int[][] round : cases) {
			canvas.score = round[0][0];
			canvas.hits = round[0][1];
			canvas.misses = round[0][2];
			canvas.timeLeft = 0;
			new RoundUpdater(canvas).update();
			assertArrayEquals(round[1], new int[] {canvas.accuracy, canvas.bonus, canvas.totalScore});
		}
		assertEquals(1500 + 2000 + 600, canvas.scoreSum);
		// A round already over does nothing; a running one moves the cursor.
		canvas.state = 3;
		new RoundUpdater(canvas).update();
		assertEquals(3, canvas.state);
		// With time left and keyMask 16 held, one update moves the cursor right by 8, from 64 to
		// 72.
		canvas.timeLeft = 5;
		canvas.playerX = 64;
		canvas.keyMask = 16;
		new RoundUpdater(canvas).update();
		assertEquals(72, canvas.playerX);
	}

	@Test
	public void cursorIsClampedToTheSceneAndBoxesThatTouchCollide() {
		GameCanvas canvas = new GameCanvas(Phone.mainMenu());
		// Each row is {keyMask, start x and y, result}: masks under 64 move x, the others y. Every
		// row ends on a clamp, as when 108 + 8 = 116 becomes 110.
		int[][] moves = {{16, 108, 110}, {8, -1, -5}, {64, 100, 105}, {128, 4, 0}};
		for (int[] move : moves) {
			canvas.keyMask = move[0];
			canvas.playerX = canvas.playerY = move[1];
			canvas.moveCursor();
			assertEquals(move[2], move[0] < 64 ? canvas.playerX : canvas.playerY);
		}
		// Boxes that both reach 15 collide; a box starting at 16, or one ending at -1 above 0,
		// does not.
		assertTrue(GameCanvas.collides(0, 0, 15, 15, 15, 15, 20, 20));
		assertFalse(GameCanvas.collides(0, 0, 15, 15, 16, 0, 20, 20));
		assertFalse(GameCanvas.collides(0, 0, 15, 15, 0, -21, 20, 20));
	}

	@Test
	public void localTableTakesTheTotalBelowItsTiesDropsTheLowestAndSavesTheString() {
		GameMIDlet midlet = Phone.mainMenu();
		midlet.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
		midlet.highScores = new int[] {500, 400, 300, 200, 100};
		midlet.country = "Peru";
		ScoreSubmitForm form = new ScoreSubmitForm(midlet);
		form.nameField.setString("New");
		form.emailField.setString("new@mail.example");
		// 400 ties B and goes in below it, pushing E's 100 off. The saved string then holds the
		// five pairs, then name, email and country, each closed by its own separator.
		form.setResult(false, 400);
		form.commandAction(form.okCommand, form);
		assertArrayEquals(new String[] {"A", "B", "New", "C", "D"}, midlet.highScoreNames);
		assertArrayEquals(new int[] {500, 400, 400, 300, 200}, midlet.highScores);
		ScoreSubmitForm.loadScores();
		assertEquals("A@500/B*400~New^400(C)300!D#200%New&new@mail.example$Peru+", ScoreSubmitForm.scoreData);
		// 200 ties the last entry and would go below it, so the table stays as it was.
		form.setResult(false, 200);
		form.commandAction(form.okCommand, form);
		assertArrayEquals(new int[] {500, 400, 400, 300, 200}, midlet.highScores);
	}

	@Test
	public void startReadsTheSavedStringAtItsSeparatorsInOrder() {
		GameMIDlet midlet = Phone.mainMenu();
		midlet.readScores("Ann@900/Bob*800~C^0(D)0!E#0%Ann Lee&ann@mail.example$Sri Lanka+");
		assertArrayEquals(new String[] {"Ann", "Bob", "C", "D", "E"}, midlet.highScoreNames);
		assertArrayEquals(new int[] {900, 800, 0, 0, 0}, midlet.highScores);
		assertArrayEquals(new String[] {"Ann Lee", "ann@mail.example", "Sri Lanka"},
				new String[] {midlet.playerName, midlet.playerEmail, midlet.country});
	}

	@Test
	public void submissionValuesArePercentEncodedAndNullIsSentAsText() throws Exception {
		Method encode = ScoreSubmitForm.class.getDeclaredMethod("encodeParam", String.class);
		encode.setAccessible(true);
		// Reserved characters become %XX with capital hex, while - _ . ~ and é pass through as
		// they are.
		assertEquals("a%20b%26c%3Dd%2F%40%2B-_.~\u00e9", encode.invoke(null, "a b&c=d/@+-_.~\u00e9"));
		assertEquals("null", encode.invoke(null, (Object) null));
	}

	@Test
	public void scorecardShowsTheRowsItGotUpToTen() throws Exception {
		GlobalScorecardForm form = new GlobalScorecardForm(Phone.mainMenu());
		fetch(form, "Ann~~900~~Bob~~800");
		assertEquals(11, form.size());
		assertEquals("2. Bob - 800\n", ((StringItem) form.get(2)).getText());
		assertEquals("No player played", ((StringItem) form.get(10)).getText());
		StringBuilder twelve = new StringBuilder("P1~~1");
		for (int i = 2; i <= 12; i++)
			twelve.append("~~P" + i + "~~" + i);
		fetch(form, twelve.toString());
		assertEquals(11, form.size());
		assertEquals("10. P10 - 10\n", ((StringItem) form.get(10)).getText());
	}

	/** Answers the form's request with the given body, from a server the game reaches as its proxy. */
	private static void fetch(GlobalScorecardForm form, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes("UTF-8"));
			}
		});
		server.start();
		// The game's HTTP goes through the proxy these properties name, so this server answers
		// whatever URL the form asks for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		form.fetchScores();
		server.stop(0);
	}

	@Test
	public void textBoxWrapsAtSpacesWithinTheLineLengthAndCutsLongerWords() {
		TextBox box = new TextBox(128, 160);
		// Lines break at the last space within 20 characters. The address has no space, so it is
		// cut at exactly 20 characters, and leading or doubled spaces are skipped.
		box.setText(" prepared menu of games  @www.brightbyte.example. What r u waiting for? Get Hooked!", 20);
		assertArrayEquals(new String[] {"prepared menu of", "games", "@www.brightbyte.exam", "ple. What r u",
				"waiting for? Get", "Hooked!"}, box.lines);
	}
}
