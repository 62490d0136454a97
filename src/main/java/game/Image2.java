package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PNG resource cut into columns x rows frames of one size, numbered row by row.
 */
class Image2 {
	Image _image;
	int _columns;
	/** Width and height of one frame. */
	int dx, dy;

	/** The last argument is true at every call and not used. */
	Image2(String path, int columns, int rows, boolean unused) {
		try {
			_image = Image.createImage(path);
		} catch (java.io.IOException e) {
			throw new RuntimeException("cannot load " + path);
		}
		_columns = columns;
		dx = _image.getWidth() / columns;
		dy = _image.getHeight() / rows;
	}

	/**
	 * Where a box of the given size starts along one axis of the screen. The game's anchors:
	 * VCENTER centres across the screen's width and HCENTER down its height, at an offset of
	 * pos; RIGHT and BOTTOM count pos back from the far edge; otherwise pos is the near edge.
	 */
	static int place(int pos, int size, int screen, int anchor, boolean across) {
		if ((anchor & (across ? Graphics.VCENTER : Graphics.HCENTER)) != 0) return (screen - size >> 1) + pos;
		if ((anchor & (across ? Graphics.RIGHT : Graphics.BOTTOM)) != 0) return screen - size + pos;
		return pos;
	}

	void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/** The whole image, inside the caller's clip. */
	void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(_image, place(x, _image.getWidth(), GameScreen.SCR_W, anchor, true),
				place(y, _image.getHeight(), GameScreen.SCR_H, anchor, false), Graphics.LEFT | Graphics.TOP);
	}

	void drawFrame(Graphics g, int x, int y, int frame) {
		drawFrame(g, x, y, frame, Graphics.LEFT | Graphics.TOP);
	}

	/** One frame; the clip is left on that frame. */
	void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		x = place(x, dx, GameScreen.SCR_W, anchor, true);
		y = place(y, dy, GameScreen.SCR_H, anchor, false);
		g.setClip(x, y, dx, dy);
		g.drawImage(_image, x - frame % _columns * dx, y - frame / _columns * dy, Graphics.LEFT | Graphics.TOP);
	}
}
