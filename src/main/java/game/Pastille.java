package game;

/**
 * One falling pastille. GameScreen spawns it (INIT), hits it (XPLODE1) and draws it; Update
 * moves it down the column and counts a miss when it leaves the hit zone unhit.
 */
class Pastille {
	/** Left edge of the falling column, and the width of each of its three lanes. */
	static final int COLUMN_X = 75;
	static final int LANE_W = 17;
	static final int NB_XPLODE1 = 5;
	static final int NB_XPLODE2 = 7;

	GameScreen _screen;
	byte _state;
	byte _value;
	int _speed;
	int _posX, _posY;
	int _cptXplode;

	Pastille(GameScreen screen) {
		_screen = screen;
	}

	void Update() {
		switch (_state) {
		case GameScreen.INIT:
			// Lanes follow the keypad: 1, 4, 7 on the left, 3, 6, 9 on the right.
			_posX = COLUMN_X + (_value - 1) % 3 * LANE_W;
			_posY = 0;
			_state = GameScreen.MOVE;
			break;
		case GameScreen.MOVE:
			_posY += _speed;
			if (_posY > GameScreen.ZONE_BOTTOM) {
				_state = GameScreen.XPLODE2;
				_cptXplode = 0;
				_screen._nbMissed++;
				_screen._stumble = true;
				_screen._cptStumble = 0;
			}
			break;
		case GameScreen.XPLODE1:
			if (++_cptXplode >= NB_XPLODE1) _state = GameScreen.DEAD;
			break;
		case GameScreen.XPLODE2:
			if (++_cptXplode >= NB_XPLODE2) _state = GameScreen.DEAD;
			break;
		}
	}
}
