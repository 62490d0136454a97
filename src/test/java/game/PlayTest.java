/*
 * Plays real games through the Phone helpers, checking how pastilles fall, how hits and misses are
 * handled, the mega combo, level changes, pause, game over, high-score entry and the music player.
 * To reach a state quickly, tests write GameScreen fields directly (_nbMissed, _jauge, _score,
 * _level) and then wait for the game loop to react. Results are read back from the fields, from
 * sampled screen pixels and from the state of the javax.microedition.media Player.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Play, misses, mega combo, levels, pause, game over, high-score entry and music. */
public class PlayTest {
	/**
	 * Expected colours of the message sprite, of the game-over title and of the background around
	 * that title.
	 */
	static final int MESSAGE = 0xa020a0, GAME_OVER = 0x800000, LOSE = 0xe0c0c0;

	/**
	 * Returns the first falling pastille that is still more than 10 px above the hit zone, so
	 * pressing its key cannot score; returns null when there is none.
	 */
	static Pastille moving(GameScreen s) {
		for (Pastille p : s._past)
			if (p._state == GameScreen.MOVE && p._posY < GameScreen.ZONE_TOP - 10) return p;
		return null;
	}

	@Test
	public void pastillesFallInTheirLaneAndAHitInTheZoneScores() {
		GameScreen s = toMenu(true);
		play(s);
		assertTrue(s._musicLoaded);
		waitFor(() -> { // four spawns, each in the lane of its digit on the keypad
			for (Pastille p : s._past)
				if (p._state == GameScreen.MOVE) {
					// The lane comes from the keypad column: digits 1, 4 and 7 fall at x 75, 2, 5
					// and 8 at x 92, and 3, 6 and 9 at x 109.
					assertEquals(75 + (p._value - 1) % 3 * 17, p._posX);
					assertEquals(2, p._speed);
				}
			return s._cptPastille > 100;
		}, 8000);
		waitFor(() -> moving(s) != null, 3000);
		Pastille p = moving(s);
		// Its own digit, pressed while it is still above the zone, leaves it falling.
		press(s, '0' + p._value); // above the zone: no hit
		assertEquals(GameScreen.MOVE, p._state);

		int score = s._score;
		Pastille hit = hit(s);
		// A hit is worth 10 points, adds 3 to the gauge, starts a dance frame and one of messages
		// 0 to 4, and puts the pastille into XPLODE1.
		waitFor(() -> s._score == score + 10, 1000);
		assertEquals(3, s._jauge);
		assertTrue(s._anim >= GameScreen.DANCE_1 && s._anim <= GameScreen.DANCE_4);
		assertTrue(s._message >= 0 && s._message < 5);
		assertEquals(GameScreen.XPLODE1, hit._state);
	}

	@Test
	public void aPastilleLetThroughFadesAndCountsOneMiss() {
		GameScreen s = toMenu(true);
		play(s);
		waitFor(() -> moving(s) != null, 3000);
		Pastille p = moving(s);
		waitFor(() -> p._state != GameScreen.MOVE, 3000);
		// A missed pastille goes to XPLODE2 rather than XPLODE1, and then to DEAD.
		assertEquals(GameScreen.XPLODE2, p._state);
		assertEquals(1, s._nbMissed);
		assertTrue(s._stumble || s._anim == GameScreen.DANCE_MISS || s._cptStumble > 3);
		// message frame 5 of the 60 x 14 sheet, 20 px left of the centre: x 16..75, y 30..43
		waitFor(() -> pixel(16, 30) == MESSAGE && pixel(75, 43) == MESSAGE, 1000);
		assertEquals(5, s._message);
		waitFor(() -> p._state == GameScreen.DEAD, 1000);
		// The count is still 1 once the pastille is DEAD, so each miss is counted only once.
		assertEquals(1, s._nbMissed);
	}

	@Test
	public void fifteenMissesEndTheGame() {
		GameScreen s = toMenu(true);
		play(s);
		Player track = s.music._player;
		// With 14 misses already counted, the next one that falls through ends the game.
		s._nbMissed = 14;
		waitFor(() -> s._gameState == GameScreen.G_LOOSE, 5000);
		// the 100 x 30 title is centred at y 12: x 16..115
		waitFor(() -> pixel(16, 12) == GAME_OVER && pixel(115, 41) == GAME_OVER, 1000);
		// One pixel outside each side of the title has the background colour, so the title is
		// exactly 100 px wide.
		assertEquals(LOSE, pixel(15, 12));
		assertEquals(LOSE, pixel(116, 41));
		press(s, OK);
		waitFor(() -> s._mainState == GameScreen.S_MENU, 2000);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		// Leaving a lost game stops the music.
		assertNotEquals(Player.STARTED, track.getState());
	}

	@Test
	public void fullGaugeAndZeroFireTheMegaCombo() {
		GameScreen s = toMenu(true);
		play(s);
		waitFor(() -> moving(s) != null, 3000);
		// A gauge of 39 does not fire on '0', while a gauge of 42 does; the combo empties the
		// gauge and explodes the falling pastille for 10 points.
		s._jauge = 39;
		press(s, '0');
		assertEquals(GameScreen.G_PLAYING, s._gameState);
		Pastille p = moving(s);
		s._jauge = 42;
		press(s, '0');
		assertEquals(GameScreen.G_MEGA_COMBO, s._gameState);
		assertEquals(0, s._jauge);
		assertEquals(GameScreen.XPLODE1, p._state);
		assertEquals(10, s._score);
		int start = s._cptAnimComboTime;
		waitFor(() -> s._gameState == GameScreen.G_PLAYING, 5000);
		// The combo lasts 73 to 75 frames of _cptMain, measured from _cptAnimComboTime.
		assertTrue(s._cptMain - start >= 73 && s._cptMain - start <= 75);
	}

	@Test
	public void fourHundredPointsEndTheLevel() {
		GameScreen s = toMenu(true);
		play(s);
		// 390 plus one hit of 10 reaches 400, which ends level 0 and clears every falling
		// pastille.
		s._score = 390;
		hit(s);
		waitFor(() -> s._cptLevel > 1, 1000);
		for (Pastille p : s._past) assertNotEquals(GameScreen.MOVE, p._state);
		waitFor(() -> s._gameState == GameScreen.G_CHANGE_LEVEL, 2000);
		waitFor(() -> s._gameState == GameScreen.G_PLAYING, 2000);
		assertEquals(1, s._level);
		assertEquals(Player.STARTED, s.music._player.getState());
		waitFor(() -> moving(s) != null, 3000);
		// Level 1 drops pastilles at speed 3, against 2 on level 0.
		assertEquals(3, moving(s)._speed);

		s._level = 11; // the twelfth level wraps to level 0 and the score is kept
		s._score = 4799;
		hit(s);
		waitFor(() -> s._gameState == GameScreen.G_CHANGE_LEVEL, 2000);
		waitFor(() -> s._gameState == GameScreen.G_PLAYING, 2000);
		assertEquals(0, s._level);
		// Forty frames later no new level change has started, even though the kept score is 4809.
		frames(s, 40);
		assertEquals(0, s._cptLevel);
		assertEquals(GameScreen.G_PLAYING, s._gameState);
	}

	@Test
	public void pauseStopsTheMusicResumeRestartsItAndQuitReturns() {
		GameScreen s = toMenu(true);
		play(s);
		Player track = s.music._player;
		assertEquals(Player.STARTED, track.getState());
		// SOFT1 pauses and stops the track, and OK resumes it.
		press(s, SOFT1);
		assertEquals(GameScreen.G_PAUSE, s._gameState);
		assertNotEquals(Player.STARTED, track.getState());
		press(s, OK);
		assertEquals(GameScreen.G_PLAYING, s._gameState);
		assertEquals(Player.STARTED, track.getState());
		press(s, SOFT1, DOWN, DOWN, OK); // music off
		assertEquals(1, s._isMusic);
		// Resuming with the music off leaves the track stopped.
		press(s, UP, UP, OK);
		assertEquals(GameScreen.G_PLAYING, s._gameState);
		assertNotEquals(Player.STARTED, track.getState());
		// SOFT1, DOWN and OK quit to the main menu.
		press(s, SOFT1, DOWN, OK);
		waitFor(() -> s._mainState == GameScreen.S_MENU, 2000);
		assertEquals(GameScreen.M_MAIN, s._menuState);
		play(s);
		// A second game reuses the same Player instance.
		assertSame(track, s.music._player);
		press(s, SOFT1, DOWN, OK);
		waitFor(() -> s._mainState == GameScreen.S_MENU, 2000);
		// UP wraps to the exit row, and exiting closes the Player.
		press(s, UP, OK);
		waitFor(() -> track.getState() == Player.CLOSED, 2000);
	}

	@Test
	public void musicOffInTheOptionsIsHonouredWhenAGameStarts() {
		GameScreen s = toMenu(true);
		// In the options, OK toggles the music and SOFT2 goes back.
		press(s, DOWN, DOWN, DOWN, OK, OK, SOFT2);
		assertEquals(1, s._isMusic);
		play(s);
		assertNotEquals(Player.STARTED, s.music._player.getState());
	}

	@Test
	public void aBeatenScoreIsEnteredSavedAndKept() {
		GameScreen s = toMenu(true);
		play(s);
		// 160 beats the lowest default of 50, which drops out and shifts the scores below 160 down
		// a slot.
		s._score = 160;
		press(s, SOFT1, DOWN, OK);
		waitFor(() -> s._menuState == GameScreen.M_ENTER_SCORE, 2000);
		press(s, DOWN, '8', OK, UP, OK, OK); // c, z (wrapping), a
		assertEquals(GameScreen.M_SCORES, s._menuState);
		assertArrayEquals(new int[] { 100, 150, 160, 200, 250 }, s._highScores);
		// Names take three letters per score, so the entry "cza" lands in the third slot.
		assertEquals("zzzzzzczazzzzzz", new String(s._names));
		// Unlike the true passed at the start of each test, false keeps the saved store, as these
		// matching arrays show.
		GameScreen again = toMenu(false);
		assertArrayEquals(new int[] { 100, 150, 160, 200, 250 }, again._highScores);
		assertEquals("zzzzzzczazzzzzz", new String(again._names));
	}
}
