/*
 * Drives a GameScreen through the help, credits and language menus with simulated key presses,
 * then checks its menu fields, its text table and what is drawn on screen. Every test reaches the
 * main menu through the shared Phone helpers. The language test changes the static game_2.sLang,
 * so the @After method resets it before the next test loads its texts.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Help, credits and language. */
public class MenusTest {
	@After
	public void backToEnglish() {
		// sLang is static and stays set to "fr" after the language test, so later tests would load
		// French texts without this reset.
		game_2.sLang = "en";
	}

	@Test
	public void helpTurnsFourPagesThenReturns() {
		GameScreen s = toMenu(true);
		press(s, DOWN, OK);
		assertEquals(GameScreen.M_HELP, s._menuState);
		assertEquals("Numbered pastilles", s.mu._texts[24]);
		// Each OK turns one page, so pages 1 to 3 follow page 0; a fourth OK returns to the main
		// menu.
		for (int page = 1; page <= 3; page++) {
			press(s, OK);
			assertEquals(page, s._help);
		}
		press(s, OK);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		// After one OK in the reopened help, SOFT2 leaves from the middle of the help as well.
		press(s, DOWN, OK, OK, SOFT2);
		assertEquals(GameScreen.M_MAIN, s._menuState);
	}

	@Test
	public void backLabelIsPrintedAtTheBottomRight() {
		GameScreen s = toMenu(true);
		press(s, DOWN, OK);
		int w = s.mu._font.stringWidth(s.mu._texts[9]), h = s.mu._font.getHeight();
		// "Back" ends 2 px from the right edge and 4 px above the bottom of the 132 x 176 screen
		waitFor(() -> darkIn(130 - w, 172 - h, w, h), 2000);
		// The same band at the top right stays light, so the label is only at the bottom.
		assertFalse(darkIn(130 - w, 0, w, h));
	}

	/**
	 * Returns true as soon as one pixel in the rectangle reads below 0x404040, and false for an
	 * empty rectangle.
	 */
	static boolean darkIn(int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (pixel(i, j) < 0x404040) return true;
		return false;
	}

	@Test
	public void creditsSwitchPagesThenReturn() {
		GameScreen s = toMenu(true);
		// Two UPs wrap the cursor from row 0 to row 5 and then to row 4, the credits row.
		press(s, UP, UP, OK);
		assertEquals(GameScreen.M_CREDITS, s._menuState);
		press(s, DOWN);
		assertEquals(1, s._credit);
		press(s, UP);
		assertEquals(0, s._credit);
		// OK moves forward a page like DOWN, and on the last page it returns to the main menu.
		press(s, OK);
		assertEquals(1, s._credit);
		press(s, OK);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		press(s, UP, UP, OK, SOFT2);
		assertEquals(GameScreen.M_MAIN, s._menuState);
	}

	@Test
	public void flagCursorMovesAndOkReloadsTheTexts() {
		GameScreen s = toMenu(true);
		// Three DOWNs and OK open the options; DOWN and OK there open the language grid.
		press(s, DOWN, DOWN, DOWN, OK, DOWN, OK);
		assertEquals(GameScreen.M_LANGUAGE, s._menuState);
		assertEquals(0, s._language);
		// Pairs of key and expected flag: DOWN and UP step by one and wrap between 5 and 0, RIGHT
		// and LEFT step by three; '6' at 4 and '4' at 2 leave the flag unchanged.
		int[][] moves = { { DOWN, 1 }, { RIGHT, 4 }, { '6', 4 }, { '8', 5 }, { DOWN, 0 }, { UP, 5 }, { LEFT, 2 },
				{ '4', 2 }, { '2', 1 }, { '6', 4 } };
		for (int[] m : moves) {
			press(s, m[0]);
			assertEquals(m[1], s._language);
		}
		// Confirming flag 4 switches to Italian and reloads all 59 texts in place.
		press(s, OK);
		assertEquals("it", game_2.sLang);
		assertEquals("Gioca", s.mu._texts[0]);
		assertEquals(59, s.mu._texts.length);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		// Reopening the grid does not keep flag 4, so confirming at once selects French.
		press(s, DOWN, DOWN, DOWN, OK, DOWN, OK, OK);
		assertEquals("fr", game_2.sLang);
		assertEquals("Jouer", s.mu._texts[0]);
	}
}
