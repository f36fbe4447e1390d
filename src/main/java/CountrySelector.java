import javax.microedition.lcdui.Graphics;

/**
 * The country picker shown before an online score submission; GameCanvas builds the only one.
 */
abstract class CountrySelector {
	abstract void paint(Graphics g);

	abstract void handleKey(int keyCode);
}
