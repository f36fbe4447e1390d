/*
 * Collects the player's name and email to record a finished result locally and, after game over,
 * on the online score server. setResult must be called first to set the score and clear the saved
 * flag. OK saves straight to the local record store when the game is not over, or uploads on a
 * background thread and then saves locally; Cancel and each success path put the canvas back in
 * its menu with the total reset and music restarted. Local scores are kept as one UTF string,
 * scoreData, in record 1 of a record store, which loadScores seeds when the store is empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements CommandListener {
	GameMIDlet midlet;
	boolean gameOver;
	/**
	 * Result to save or send, set by setResult.
	 */
	int score;
	/**
	 * Cleared by setResult for each new result; submitScore sets it just before its local save.
	 */
	boolean saved;
	HttpConnection connection;
	/**
	 * Open only during a load or save; closeStore closes it and sets it back to null.
	 */
	static RecordStore store;
	/**
	 * Serialized local table shared by every instance: five name and score pairs, then name, email
	 * and country, each field followed by a separator character.
	 */
	static String scoreData;
	TextField nameField;
	TextField emailField;
	Command cancelCommand;
	Command okCommand;

	public ScoreSubmitForm(GameMIDlet midlet) {
		super("Submit Your Score");
		this.midlet = midlet;
		this.okCommand = new Command("OK", Command.SCREEN, 1);
		this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		this.nameField = new TextField("Your name:", "", 15, 0);
		this.emailField = new TextField("Email:", "", 30, 0);
		this.nameField.setString(midlet.playerName);
		this.emailField.setString(midlet.playerEmail);
		this.addCommand(this.okCommand);
		this.addCommand(this.cancelCommand);
		this.append(this.nameField);
		this.append(this.emailField);
		this.setCommandListener(this);
	}

	final void setResult(boolean gameOver, int score) {
		this.gameOver = gameOver;
		this.score = score;
		this.saved = false;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			// Both fields must be non-empty; otherwise an alert is shown and the form stays open.
			if (this.nameField.getString().length() == 0 || this.emailField.getString().length() == 0) {
				Alert alert;
				(alert = new Alert("ERROR")).setString("Name and email can not be null");
				alert.setType(AlertType.ERROR);
				alert.setTimeout(3000);
				this.midlet.display.setCurrent(alert);
				return;
			}

			this.midlet.playerName = this.nameField.getString();
			this.midlet.playerEmail = this.emailField.getString();
			if (!this.gameOver) {
				this.saveScores();
				this.midlet.canvas.menu.setState(0);
				this.midlet.canvas.state = 1;
				this.midlet.canvas.totalScore = 0;
				this.midlet.canvas.startMusic();
				// Case 1 falls through into default, so the canvas is shown in every sound mode
				// after the player is started.
				switch (this.midlet.canvas.soundMode) {
					case 1:
						try {
							this.midlet.canvas.player.start();
						} catch (MediaException ignored) {
						}
					default:
						this.midlet.display.setCurrent(this.midlet.canvas);
						return;
				}
			} else {
				this.midlet.playerName = this.nameField.getString();
				this.midlet.playerEmail = this.emailField.getString();
				// Only the game-over path shows this summary and uploads.
				this.append("Name:" + this.midlet.playerName + "\nEmail: " + this.midlet.playerEmail + "\nContrystr: " + this.midlet.country + "\nScore: " + this.score + "\n");
				// The network call runs on its own thread, not on the one that delivers commands.
				new Thread() {
					public void run() {
						ScoreSubmitForm.this.submitScore();
					}
				}.start();
			}
		} else if (command == this.cancelCommand) {
			this.midlet.canvas.menu.setState(0);
			this.midlet.canvas.state = 1;
			this.midlet.canvas.totalScore = 0;
			this.midlet.canvas.startMusic();
			switch (this.midlet.canvas.soundMode) {
				case 1:
					try {
						this.midlet.canvas.player.start();
					} catch (MediaException ignored) {
					}
				default:
					this.midlet.display.setCurrent(this.midlet.canvas);
			}
		}

	}

	/**
	 * Pushes the score down the five-slot descending table: the first lower slot takes it and that
	 * slot's old entry is carried down. With [900, 700, 500, 300, 100] and 600, slot 2 gets 600,
	 * 500 and 300 move down, and 100 drops out. An equal score lands below the existing one
	 * because the test is strict. Returns whether any slot changed, after rebuilding scoreData.
	 */
	private boolean updateHighScores() {
		boolean record = false;
		int score = this.score;
		String str = this.midlet.playerName;

		for (int i = 0; i < 5; ++i) {
			if (this.midlet.highScores[i] < score) {
				record = true;
				int scoreTmp = this.midlet.highScores[i];
				this.midlet.highScores[i] = score;
				score = scoreTmp;
				String name = this.midlet.highScoreNames[i];
				this.midlet.highScoreNames[i] = str;
				str = name;
			}
		}

		scoreData = this.midlet.highScoreNames[0] + "@" + this.midlet.highScores[0] + "/" + this.midlet.highScoreNames[1] + "*" + this.midlet.highScores[1] + "~" + this.midlet.highScoreNames[2] + "^" + this.midlet.highScores[2] + "(" + this.midlet.highScoreNames[3] + ")" + this.midlet.highScores[3] + "!" + this.midlet.highScoreNames[4] + "#" + this.midlet.highScores[4] + "%" + this.midlet.playerName + "&" + this.midlet.playerEmail + "$" + this.midlet.country + "+";
		return record;
	}

	private void saveScores() {
		this.updateHighScores();

		try {
			byte[] recData;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos;
				(dos = new DataOutputStream(baos)).writeUTF(scoreData);
				recData = baos.toByteArray();
				dos.close();
			} catch (IOException e) {
				throw new RecordStoreException();
			}

			store = RecordStore.openRecordStore("_CK_N60", true);
			// Overwrites record 1, the one that addInitialRecord creates in an empty store.
			store.setRecord(1, recData, 0, recData.length);
		} catch (RecordStoreException e) {
			System.out.println("xxxxxxxxx");
		}

		closeStore();

	}

	private void submitScore() {
		this.append("Please wait while retrieving online scores...");

		try {
			// getResponseCode sends the request; the response body is not read.
			// A status other than OK fails like a lost connection.
			this.connection = (HttpConnection) Connector.open("http://scores.example/backend/scoresubmission.asp?game=CasanovaKisser&name=" + encodeParam(this.midlet.playerName.replace(' ', '_')) + "&score=" + this.score + "&series=N40_128_160" + "&email=" + encodeParam(this.midlet.playerEmail) + "&country=" + encodeParam(this.midlet.country));
			if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException();
			}

			while (this.size() > 0) {
				this.delete(this.size() - 1);
			}

			// Only success removes OK; after a failure the form keeps it, so the player can press
			// it to try again.
			this.removeCommand(this.okCommand);
			this.midlet.canvas.menu.setState(0);
			this.midlet.canvas.state = 1;
			this.midlet.canvas.totalScore = 0;
			this.midlet.canvas.startMusic();
			if (this.midlet.canvas.soundMode == 1) {
				try {
					this.midlet.canvas.player.start();
				} catch (MediaException ignored) {
				}
			}
			this.midlet.display.setCurrent(this.midlet.canvas);
		} catch (Exception e) {
			e.printStackTrace();

			while (this.size() >= 1) {
				this.delete(this.size() - 1);
			}

			// The form stays on screen with this message instead of returning to the canvas.
			this.append("Connection Failed\n");
		} finally {
			try {
				// Null when Connector.open failed on the first send; that exception is ignored.
				this.connection.close();
			} catch (Exception ignored) {
			}
		}

		// Runs whether or not the upload succeeded, so the local table is always updated.
		// A result that is sent again is saved once.
		if (!this.saved) {
			this.saved = true;
			this.saveScores();
		}
	}

	// Percent-encodes ASCII characters that would alter the query string
	private static String encodeParam(String value) {
		// A null value is sent as the text null.
		if (value == null) {
			return "null";
		}
		// For a character below 128 the high nibble picks 0 to 7 and the low nibble 0 to F, so '&'
		// (0x26) becomes %26 and a space becomes %20.
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '~' || ch >= 128) {
				sb.append(ch);
			} else {
				sb.append('%').append(hex.charAt(ch >> 4)).append(hex.charAt(ch & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * Needs the store already open, as loadScores leaves it; in a new store the first added record
	 * gets ID 1, which saveScores and loadScores use. It seeds default names and zero scores in
	 * the same layout that updateHighScores writes.
	 */
	private static void addInitialRecord() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			byte[] recData;
			try {
				scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
				dos.writeUTF(scoreData);
				recData = baos.toByteArray();
				dos.close();
			} catch (IOException e) {
				System.out.println(e);
				throw new RecordStoreException();
			}

			store.addRecord(recData, 0, recData.length);
		} catch (RecordStoreException e) {
			// On failure the store is closed here; loadScores closes it again, and that second
			// call does nothing.
			closeStore();
			System.out.println(e);
		}

	}

	/**
	 * Opens or creates the store, seeds it when it has no records, and otherwise reads record 1
	 * into scoreData; an empty string there is replaced by the default table. On a read error
	 * scoreData keeps its earlier value. The store is closed afterwards.
	 */
	static void loadScores() {
		try {
			store = RecordStore.openRecordStore("_CK_N60", true);
			if (store.getNumRecords() == 0) {
				addInitialRecord();
			} else {
				byte[] recData;
				if ((recData = store.getRecord(1)) != null) {
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(recData);
						DataInputStream dis;
						scoreData = (dis = new DataInputStream(bais)).readUTF();
						dis.close();
						if (scoreData.equals("")) {
							scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
						}
					} catch (IOException ignored) {
					}
				}
			}
		} catch (RecordStoreException e) {
			System.out.println(e);
		}

		closeStore();
	}

	/**
	 * Closing errors are ignored, and store is set to null so a second call does nothing.
	 */
	private static void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ignored) {
			}

			store = null;
		}

	}
}
