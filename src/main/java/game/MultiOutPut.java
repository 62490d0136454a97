package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts in the language of game_2.sLang, one per id, printed in a monospace font
 * with the anchors of Image2.
 */
class MultiOutPut {
	Font _font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Width of one character. */
	int iCharSizeX = _font.charWidth('M');
	int _screenW, _screenH;
	String _texts[];

	/** The last two arguments are 1 at every call and not used. */
	MultiOutPut(int screenWidth, int screenHeight, int unusedX, int unusedY) {
		_screenW = screenWidth;
		_screenH = screenHeight;
		Vector lines = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream("/lang/" + game_2.sLang + ".txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) bytes.write(b);
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			for (int start = 0; start < all.length();) {
				int end = all.indexOf('\n', start);
				if (end < 0) end = all.length();
				lines.addElement(all.substring(start, end));
				start = end + 1;
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException("cannot load the texts of " + game_2.sLang);
		}
		_texts = new String[lines.size()];
		lines.copyInto(_texts);
	}

	/** Length of text id, in characters. */
	int getStrTradLength(int id) {
		return _texts[id].length();
	}

	/** Text id, placed by the anchor; the clip is left on the text. */
	void print(Graphics g, int x, int y, int id, int anchor) {
		String s = _texts[id];
		x = Image2.place(x, _font.stringWidth(s), _screenW, anchor, true);
		y = Image2.place(y, _font.getHeight(), _screenH, anchor, false);
		print(g, x, y, s);
	}

	/** A string whose top-left corner is x, y. */
	void print(Graphics g, int x, int y, String s) {
		g.setClip(x, y, _font.stringWidth(s), _font.getHeight());
		g.setFont(_font);
		g.setColor(0x000000);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	void printValue(Graphics g, int x, int y, int value) {
		print(g, x, y, Integer.toString(value));
	}
}
