/*
 * Starts the MIDlet through the Phone helpers, times the two logos and the intro by sampled pixel
 * colours against _begin, and checks the main-menu cursor and the rows it opens. Other tests cover
 * the default high scores of a fresh store and how the MIDlet ends, either from the exit row or
 * when the platform destroys it. Those tests restart with toMenu(false) to check that the music
 * setting and the scores were saved.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, high scores and exit. */
public class StartTest {
	/**
	 * Expected colours of the white background, the first logo, the second logo, the intro and the
	 * main menu.
	 */
	static final int WHITE = 0xffffff, MEDIAPLAZZA = 0xd03030, EFUSION = 0x3030d0, INTRO = 0xf0e0a0, MENU = 0xc0e0f0;

	@Test
	public void logosCentredOnWhiteThenIntroThenMainMenu() {
		GameScreen s = start(true);
		// 100 x 40 logos, centred: x 16..115, y 68..107
		waitFor(() -> pixel(16, 68) == MEDIAPLAZZA && pixel(115, 107) == MEDIAPLAZZA, 3000);
		assertEquals(WHITE, pixel(15, 68));
		assertEquals(WHITE, pixel(116, 107));
		waitFor(() -> pixel(16, 68) == EFUSION, 5000);
		// The second logo shows no earlier than 4 s after _begin, and the intro no earlier than 6
		// s.
		assertTrue(System.currentTimeMillis() - s._begin >= 4000);
		waitFor(() -> pixel(5, 5) == INTRO, 3000);
		assertTrue(System.currentTimeMillis() - s._begin >= 6000);
		waitFor(() -> s._mainState == GameScreen.S_MENU && pixel(5, 5) == MENU, 3000);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		assertEquals(0, s._curs);
	}

	@Test
	public void mainMenuCursorWrapsAndOkOpensEachRow() {
		GameScreen s = toMenu(true);
		// The six rows wrap both ways, and '8' and '2' move the cursor like DOWN and UP.
		press(s, UP);
		assertEquals(5, s._curs);
		press(s, DOWN);
		assertEquals(0, s._curs);
		press(s, '8', '8');
		assertEquals(2, s._curs);
		press(s, '2', '2');
		assertEquals(0, s._curs);
		// Row n opens menu state n; SOFT2 returns to the main menu with the cursor reset to row 0.
		for (int row = 1; row <= 4; row++) {
			for (int i = 0; i < row; i++) press(s, DOWN);
			press(s, OK);
			assertEquals(row, s._menuState);
			press(s, SOFT2);
			assertEquals(GameScreen.M_MAIN, s._menuState);
			assertEquals(0, s._curs);
		}
		play(s);
		assertEquals(0, s._level);
	}

	@Test
	public void scoresOfAnEmptyStoreAreTheDefaults() {
		GameScreen s = toMenu(true);
		press(s, DOWN, DOWN, OK);
		assertEquals(GameScreen.M_SCORES, s._menuState);
		assertArrayEquals(new int[] { 50, 100, 150, 200, 250 }, s._highScores);
		assertEquals("zzzzzzzzzzzzzzz", new String(s._names));
		press(s, OK);
		assertEquals(GameScreen.M_MAIN, s._menuState);
	}

	@Test
	public void exitRowAndHideSaveTheRecordsAndEndTheMidlet() {
		GameScreen s = toMenu(true);
		press(s, DOWN, DOWN, DOWN, OK, OK, SOFT2); // music off
		assertEquals(1, s._isMusic);
		game_2 game = (game_2) midlet();
		// UP wraps to row 5, the exit row.
		press(s, UP, OK);
		waitFor(() -> MIDletBridge.getMIDletContext(game) == null, 5000); // ended cleanly
		assertEquals(GameScreen.S_EXIT, s._mainState);

		// The music-off setting survives exiting, and the scores are still the defaults.
		GameScreen again = toMenu(false);
		assertEquals(1, again._isMusic);
		assertArrayEquals(new int[] { 50, 100, 150, 200, 250 }, again._highScores);
		press(again, DOWN, DOWN, DOWN, OK, OK, SOFT2); // music on
		// the phone ends the MIDlet, hiding its screen
		game_2 hidden = (game_2) midlet();
		try {
			// destroyApp(true) ends the MIDlet the way the phone does when it hides the screen.
			MIDletBridge.getMIDletAccess(hidden).destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertNull("ended cleanly", MIDletBridge.getMIDletContext(hidden));
		// The music-on setting was saved when the MIDlet was destroyed.
		assertEquals(0, toMenu(false)._isMusic);
	}
}
