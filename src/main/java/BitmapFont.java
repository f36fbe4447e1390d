/*
 * Draws text from one font image by clipping to a single glyph cell and shifting the image so the
 * wanted glyph lands under the clip. Digits, capitals and punctuation sit in fixed 6-pixel cells
 * on separate rows of the image, while lowercase letters take their positions and widths from the
 * two tables. drawText can center a line using measureWidth, and both read the shared spacing
 * value, which is 0 until resetSpacing sets it to 1. After drawing, the clip is left at a full 128
 * by 160 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Extra pixels added after each lowercase glyph and between characters when measuring; it is
	 * static, so it applies to every caller at once.
	 */
	static int spacing;
	/**
	 * Left x position of each lowercase glyph, a to z, in the image; for example c (index 2)
	 * starts at x 10.
	 */
	static final int[] glyphOffsets;
	/**
	 * Pixel width of each lowercase glyph in the same order, also used as the clip width, so c
	 * shows image columns 10 to 14.
	 */
	static final int[] glyphWidths;

	static {

		glyphOffsets = new int[]{0, 5, 10, 15, 20, 25, 29, 34, 38, 39, 42, 46, 48, 53, 57, 62, 67, 72, 77, 82, 86, 90, 95, 100, 104, 108};
		glyphWidths = new int[]{5, 5, 5, 5, 5, 4, 5, 4, 1, 3, 4, 2, 5, 4, 5, 5, 5, 5, 5, 4, 4, 5, 5, 4, 4, 4};

	}

	static void resetSpacing() {
		spacing = 1;
	}

	/**
	 * Adds the table width for lowercase letters, 3 for a space and 5 for anything else, then one
	 * spacing gap between each pair of characters. With spacing 1, "ab" gives 5 + 5 + 1 = 11. An
	 * empty string gives minus spacing.
	 */
	private static int measureWidth(String txt) {
		int width = 0;

		for (int i = 0; i < txt.length(); i++) {

			char j;
			if ((j = txt.charAt(i)) >= 'a' && j <= 'z') {
				int charIndex = txt.charAt(i) - 'a';
				width += glyphWidths[charIndex];
			} else if (j == ' ') {
				width += 3;
			} else {
				width += 5;
			}
		}

		width += (txt.length() - 1) * spacing;

		return width;
	}

	static void drawText(Graphics graphics, String txt, int txtX, int txtY, int flags, Image img) {

		// Only the exact value 20 centers the text: the start moves left by half the measured
		// width, so a width of 11 moves it 5.
		if (flags == 20) {
			txtX -= (measureWidth(txt)) / 2;
		}

		int i;

		for (i = 0; i < txt.length(); i++) {
			char j;
			// Digits use the image row at y 8: for '3' the image shifts left 18 and up 8, so the
			// cell at x 18 to 22, y 8 to 15 appears inside the 5 by 8 clip.
			if ((j = txt.charAt(i)) < 58 && j > 47) {
				graphics.setClip(txtX, txtY, 5, 8);
				graphics.drawImage(img, txtX - ((j - 48) * 6), txtY - 8, 0);
				txtX += 6;
				continue;
			}

			// Capitals use row 0 with the same 6-pixel cells, so 'C' shows image columns 12 to 16.
			if (j > 64 && j < 91) {
				graphics.setClip(txtX, txtY, 5, 8);
				graphics.drawImage(img, txtX - ((j - 65) * 6), txtY, 0);
				txtX += 6;
				continue;
			}

			// Lowercase letters use row 24 and the tables; the pen advances by the glyph width
			// plus spacing instead of a fixed 6.
			if (j > 96 && j < 123) {
				int charIndex = j - 97;
				graphics.setClip(txtX, txtY, glyphWidths[charIndex], 8);
				graphics.drawImage(img, txtX - glyphOffsets[charIndex], txtY - 24, flags);
				txtX += glyphWidths[charIndex] + spacing;
				continue;
			}

			// Punctuation and two accented letters sit at fixed x positions on row 16; most
			// advance 6, while the apostrophe and period advance only 2.
			switch (j) {
				case 33: // !
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 18, txtY - 16, 0);
					txtX += 6;
					break;
				case 35: // #
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 96, txtY - 16, 0);
					txtX += 6;
					break;
				case 36: // $
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 132, txtY - 16, 0);
					txtX += 6;
					break;
				case 37: // %
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 84, txtY - 16, 0);
					txtX += 6;
					break;
				case 38: // &
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 138, txtY - 16, 0);
					txtX += 6;
					break;
				case 39: // '
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 36, txtY - 16, 0);
					txtX += 2;
					break;
				case 40: // (
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 53, txtY - 16, 0);
					txtX += 6;
					break;
				case 41: // )
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 58, txtY - 16, 0);
					txtX += 6;
					break;
				case 42: // *
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 90, txtY - 16, 0);
					txtX += 6;
					break;
				case 43: // +
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 102, txtY - 16, 0);
					txtX += 6;
					break;
				case 44: // ,
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 6, txtY - 16, 0);
					txtX += 6;
					break;
				case 45: // -
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 42, txtY - 16, 0);
					txtX += 6;
					break;
				case 46: // .
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX, txtY - 16, 0);
					txtX += 2;
					break;
				case 47: // /
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 78, txtY - 16, 0);
					txtX += 6;
					break;
				case 58: // :
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 66, txtY - 16, 0);
					txtX += 6;
					break;
				case 59: // ;
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 72, txtY - 16, 0);
					txtX += 6;
					break;
				case 61: // =
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 114, txtY - 16, 0);
					txtX += 6;
					break;
				case 62: // >
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 120, txtY - 16, 0);
					txtX += 6;
					break;
				case 63: // ?
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 12, txtY - 16, 0);
					txtX += 6;
					break;
				case 64: // @
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 24, txtY - 16, 0);
					txtX += 6;
					break;
				case 95: // _
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 42, txtY - 16, 0);
					txtX += 6;
					break;
				case 123: // {
					// Braces use an 8 by 4 clip and rows 19 and 14 instead of a 5 by 8 cell.
					graphics.setClip(txtX, txtY, 8, 4);
					graphics.drawImage(img, txtX - 149, txtY - 19, 0);
					txtX += 6;
					break;
				case 124: // |
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 144, txtY - 16, 0);
					txtX += 6;
					break;
				case 125: // }
					graphics.setClip(txtX, txtY, 8, 4);
					graphics.drawImage(img, txtX - 149, txtY - 14, 0);
					txtX += 6;
					break;
				case 232: // è
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 108, txtY - 16, 0);
					txtX += 6;
					break;
				case 249: // ù
					graphics.setClip(txtX, txtY, 5, 8);
					graphics.drawImage(img, txtX - 126, txtY - 16, 0);
					txtX += 6;
					break;
				// A space and any unlisted character draw nothing and advance 3.
				default:
					txtX += 3;
			}
		}

		// Widens the per-glyph clip again so later drawing is not confined to the last cell.
		graphics.setClip(0, 0, 128, 160);
	}
}
