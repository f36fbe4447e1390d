import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. On start it reads the saved top 5 and player details from the record store,
 * then shows the canvas and starts its game loop.
 */
public final class GameMIDlet extends MIDlet {
	Display display;
	GameCanvas canvas;
	String playerName;
	String playerEmail;
	String country;
	int[] highScores = new int[5];
	String[] highScoreNames = new String[5];

	protected void startApp() {
		// A resumed MIDlet keeps its canvas and game loop.
		if (canvas != null)
			return;
		// Fills ScoreSubmitForm.scoreData, which readScores reads next.
		ScoreSubmitForm.loadScores();
		readScores(ScoreSubmitForm.scoreData);
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		canvas.startThread();
	}

	/**
	 * Reads the string that ScoreSubmitForm.updateHighScores builds: each field ends at the next
	 * of its separators, in their fixed order; five name and score pairs, then name, email and
	 * country.
	 */
	void readScores(String data) {
		// One separator ends each of the thirteen fields, searched from just past the previous
		// one. A field holding its own separator ends there; a missing separator gives indexOf -1,
		// and substring throws.
		String separators = "@/*~^()!#%&$+";
		String[] fields = new String[separators.length()];
		int from = 0;
		for (int i = 0; i < fields.length; i++) {
			int end = data.indexOf(separators.charAt(i), from);
			fields[i] = data.substring(from, end);
			from = end + 1;
		}
		for (int i = 0; i < 5; i++) {
			highScoreNames[i] = fields[2 * i];
			// A score that is not a number throws NumberFormatException.
			highScores[i] = Integer.parseInt(fields[2 * i + 1]);
		}
		playerName = fields[10];
		playerEmail = fields[11];
		country = fields[12];
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
