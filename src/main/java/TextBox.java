import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with BitmapFont: single lines centred on x, and a word-wrapped block centred on the
 * screen.
 */
final class TextBox {
	private final int width;
	String[] lines = new String[0];

	/**
	 * Only the width is kept: the block starts at the y each drawBox call gives.
	 */
	TextBox(int width, int height) {
		this.width = width;
		BitmapFont.resetSpacing();
	}

	/**
	 * Breaks the text at spaces into lines of at most maxChars characters; a longer word is cut.
	 */
	final void setText(String text, int maxChars) {
		// maxChars must be at least 1: at 0, to equals from and the loop never moves on.
		Vector found = new Vector();
		int from = 0;
		while (true) {
			while (from < text.length() && text.charAt(from) == ' ')
				from++;
			if (from >= text.length())
				break;
			int to = Math.min(from + maxChars, text.length());
			// lastIndexOf also looks at index to, so a space just after maxChars characters still
			// lets a full line through.
			int space = text.lastIndexOf(' ', to);
			if (to < text.length() && space > from)
				to = space;
			found.addElement(text.substring(from, to).trim());
			from = to;
		}
		lines = new String[found.size()];
		found.copyInto(lines);
	}

	final void drawBox(Graphics g, int y, int lineHeight, Image font) {
		for (int i = 0; i < lines.length; i++)
			drawText(g, lines[i], width / 2, y + i * lineHeight, font);
	}

	static void drawText(Graphics g, String text, int x, int y, Image font) {
		BitmapFont.drawText(g, text, x, y, 20, font);
	}
}
