import javax.microedition.lcdui.Graphics;

/**
 * The canvas's menu: a list or text screen chosen by its state, drawn on the canvas and driven by
 * its keys. GameCanvas.createMenu builds the only one.
 */
abstract class MenuPanel {
	/**
	 * 0 is the main list; the tests also drive states 1, 2, 4, 5, 6, 30 and 99.
	 */
	abstract void setState(int state);

	abstract void drawMenu(Graphics g);

	abstract void handleKey(int keyCode);
}
