/*
 * Shows the online top-ten table on a form. fetchScores shows a wait message, downloads the whole
 * reply over HTTP into rawData and hands it to parseScores, which splits it into name and score
 * pairs and replaces the form's items with a ranked list and a Back command. On any failure the
 * canvas is shown with an error alert and the form is emptied. Back returns to the canvas in state
 * 1 and empties the form again, so each fetch starts from a form with no items.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class GlobalScorecardForm extends Form implements CommandListener {
	/**
	 * Parsed rows of name and score; there are 11 rows, so parsing can step one row past the ten
	 * that are shown.
	 */
	private String[][] scores;
	private String rawData;
	private Command backCommand;
	private Alert errorAlert;
	HttpConnection connection;
	GameMIDlet midlet;

	GlobalScorecardForm(GameMIDlet midlet) {
		super("Global Scorecard");
		this.midlet = midlet;
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.errorAlert = new Alert("Connection Error");
		this.errorAlert.setString("Couldn't retrieve data from the server.");
		this.errorAlert.setType(AlertType.ERROR);
		this.errorAlert.setTimeout(3000);
		this.setCommandListener(this);
	}

	public final void fetchScores() {
		this.append("Please wait while retrieving online scores...");
		InputStream ins = null;

		try {
			// Fresh buffers on each call so data from an earlier fetch is not mixed in.
			this.scores = new String[11][2];
			this.rawData = "";
			this.connection = (HttpConnection) Connector.open("http://scores.example/backend/globalhighscore.asp?game=CasanovaKisser" + "&series=N40_128_160" + "&top=10");
			ins = this.connection.openInputStream();
			// The body is read first; a failure in either call goes to the catch block.
			// A status other than OK goes there too.
			if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException();
			}
			byte[] raw = new byte[256];
			int len;
			while ((len = ins.read(raw)) != -1) {
				for (int k = 0; k < len; ++k) {
					// Each byte becomes one char from 0 to 255, so multi-byte characters are not
					// combined.
					this.rawData += (char) (raw[k] & 0xFF);
				}
			}

			this.parseScores();
		} catch (Exception e) {
			this.midlet.canvas.state = 1;
			this.midlet.display.setCurrent(this.midlet.canvas);
			// The alert is set after the canvas so it is shown on top of it.
			this.midlet.display.setCurrent(this.errorAlert);

			while (this.size() > 0) {
				this.delete(this.size() - 1);
			}

			e.printStackTrace();
			return;
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
				this.connection.close();
				this.connection = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void parseScores() {
		try {
			int r = 0;
			int c = 0;
			// Removes the wait message, which fetchScores appended as item 0.
			this.delete(0);
			this.scores[0][0] = "";

			for (int k = 0; k < this.rawData.length(); ++k) {
				// A pair of tildes ends a field: after a name it moves to the score, after a score
				// to the next row's name, so "Ann~~500~~Bob~~300" gives rows Ann/500 and Bob/300.
				// Parsing stops when a twelfth row would be needed.
				if (this.rawData.charAt(k) == '~'
						&& k + 1 < this.rawData.length()
						&& this.rawData.charAt(k + 1) == '~') {
					if (c == 1) {
						if (r + 1 >= this.scores.length) {
							break;
						}
						++r;
						c = 0;
					} else {
						++c;
					}

					// Each new cell starts empty, since only the first cell is set before the
					// loop.
					this.scores[r][c] = "";
					++k;
				} else {
					this.scores[r][c] = this.scores[r][c] + this.rawData.charAt(k);
				}
			}

			while (this.size() > 0) {
				this.delete(this.size() - 1);
			}

			this.append("Top 10 scores\n");

			for (int i = 0; i < 10; ++i) {
				// Rows not received, with an empty name or the text "null" show a placeholder
				// instead of a rank.
				if (this.scores[i][0] == null || this.scores[i][0].length() == 0
						|| this.scores[i][0].equals("null")) {
					this.append("No player played");
				} else {
					this.append("" + (i + 1) + ". " + this.scores[i][0] + " - " + this.scores[i][1] + "\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Added outside the try, so Back appears even if parsing threw.
		this.addCommand(this.backCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			try {
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.midlet.canvas.state = 1;
			this.midlet.display.setCurrent(this.midlet.canvas);

			while (this.size() > 0) {
				this.delete(this.size() - 1);
			}

			// Removed here because parseScores adds it again on the next fetch.
			this.removeCommand(this.backCommand);
		}

	}
}
