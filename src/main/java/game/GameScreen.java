/*
 * Runs a mobile rhythm game on a fixed 132x176 canvas. The thread started in the constructor loops
 * in run, and each repaint reaches paint, which dispatches on _mainState through intro, loading,
 * menu and game states. Key events record presses and releases in _keyMap, and keyUpdate ages
 * those entries once per frame, so menus and play see an edge-triggered view of the keys. During
 * play a pool of nine Pastille tokens falls, and a matching digit key scores a token inside the
 * hit zone. Images are loaded into and released from _img slots as states change, and high scores,
 * names and the music flag live in one 36-byte record.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own Runnable; all game logic runs inside paint on the thread started by
 * the constructor, while the key callbacks only write into _keyMap.
 */
class GameScreen extends GameCanvas implements Runnable {
    /**
     * INTRO and MENU, like FONT through MEGA_COMBO_BIG below, are slot indexes into _img; some
     * slot values repeat unrelated constants, e.g. CURSOR and XPLODE1 are both 2, so only the name
     * tells which table a value belongs to.
     */
    final static byte INTRO = 0;
    final static byte MENU = 1;
    /**
     * Set when the score of the game just ended is above at least one stored high score;
     * S_LOAD_MENU reads it to open the name entry menu instead of the main menu.
     */
    boolean _enterScore;
    
    
    /**
     * Fixed canvas size used for every clip, centering and bottom-anchored draw, rather than a
     * size queried at run time.
     */
    static final int SCR_W = 132;
    static final int SCR_H = 176;
    
    /**
     * Pastille _state values; XPLODE1 (2) and XPLODE2 (3) complete the set, and only DEAD slots
     * can be reused by New_Pastille.
     */
    static final byte INIT = 0;
    static final byte MOVE = 1;
    static final byte DEAD = 4;
    
    /**
     * Two intro splash images, created on the first intro paint and dropped at the start of
     * S_LOAD_BEGIN.
     */
    Image2 _media, _efusion;
    
    /**
     * Image slots: FONT holds a 13x5 letter sheet whose frame n is the letter 'a'+n, and BG is the
     * four-frame animated background that changes every four levels.
     */
    static final byte FONT			= 3;
	static final byte CURSOR		= 2;
	static final byte BG			= 4;
    /**
     * Dance ids index rows of _kozoMoves and _kozoLength; 1..4 are picked at random on a hit, 5 is
     * driven by G_MEGA_COMBO and 6 is the miss pose.
     */
    static final byte DANCE_BASE	        = 0;
	static final byte DANCE_1		= 1;
	static final byte DANCE_2		= 2;
	static final byte DANCE_3		= 3;
    static final byte DANCE_4		= 4;
    static final byte DANCE_COMBO	= 5;
    static final byte DANCE_MISS	= 6;
    static final byte XPLODE1		= 2;
	static final byte XPLODE2		= 3;
	static final byte JAUGE			= 8;
	static final byte PUSH			=9;
    static final byte SCORE			=10;
	static final byte SHADOW		=11;
	static final byte MESSAGE		=12;
	static final byte INTERFACE		=13;
    static final byte INTERFACE2	=14;
    /**
     * Token and explosion sheets: PASTILLE has nine frames, one per token value, while EXPLOSION1
     * and EXPLOSION2 have five and seven frames indexed by the token's _cptXplode.
     */
    static final byte PASTILLE		= 5;
    static final byte EXPLOSION1	= 6;
	static final byte EXPLOSION2	= 7;
	/**
	 * These three are the highest image slots, so NB_IMG (30) must stay above 29 for _img to hold
	 * them.
	 */
	static final byte CACHE			= 28;
	static final byte CATCHER		= 29;
	static final byte FLAGS		= 27;
	static final byte KOZO_0		= 15;
    static final byte KOZO_1 		= 16;
    static final byte KOZO_2 		= 17;
    static final byte KOZO_3 		= 18;
    static final byte KOZO_4 		= 19;
	static final byte KOZO_5 		= 20;
	static final byte KOZO_6 		= 21;
	static final byte MEGA_COMBO	= 22;
	
    /**
     * Current dance row; when it is DANCE_COMBO the playing loop stops advancing it and
     * G_MEGA_COMBO animates instead.
     */
    byte _anim;
    /**
     * 0 or 1, chosen at random when the meter is spent; it picks which sprite sheet the mega combo
     * screen loads.
     */
    int _animCombo;
    /**
     * Position inside the current _kozoMoves row, advanced every third main frame and reset to 0
     * when it reaches the row length.
     */
    int _cptAnim;
    int _cptAnimCombo;
    /**
     * The _cptMain value when the mega combo began, so G_MEGA_COMBO can measure its duration in
     * frames.
     */
    int _cptAnimComboTime;
    /**
     * Frame number of the current dance sprite sheet, read from _kozoMoves before the position
     * advances.
     */
    byte _frameDancer;
	
	//nombre de game sprite par image
	final static byte NB_IMG = 30;
	

	//Nombre de cles
	static final byte NB_KEY		= 19;
	
	//Key map pour le deplacement
	static final byte KEY_STAR		= 16;
	static final byte KEY_POUND		= 17;
	static final byte KEY_OK		= 18;
	
	//Les clefs
	static final byte KEY_NUM0		= 6;
	/**
	 * NUM0..NUM9 occupy consecutive slots 6..15, which keyUpdate relies on to turn a slot into a
	 * digit by subtracting KEY_NUM0.
	 */
	static final byte KEY_NUM1		= 7;
    static final byte KEY_NUM2		= 8;
    static final byte KEY_NUM3		= 9;
	static final byte KEY_NUM4		= 10;
	static final byte KEY_NUM5		= 11;
	static final byte KEY_NUM6		= 12;
	static final byte KEY_NUM7		= 13;
	static final byte KEY_NUM8		= 14;
	static final byte KEY_NUM9		= 15;
	static final byte KEY_LEFT		= 4;
	static final byte KEY_RIGHT		= 5;
	static final byte KEY_UP		= 2;
	static final byte KEY_DOWN		= 3;
	static final byte KEY_SOFT1		= 0;
    static final byte KEY_SOFT2		= 1;
	
	//Les états du jeu
	static final byte S_INTRO		= 0;
	/**
	 * The S_LOAD_* states take two paints each: with _cptLoad at 0 they release images and set the
	 * counter, and on the next paint they load or switch state, so the freed memory is collected
	 * before the new images are created.
	 */
	static final byte S_LOAD_BEGIN	= 1;
	static final byte S_LOAD_GAME	= 2;
    static final byte S_LOAD_MENU	= 3;
	static final byte S_MENU		= 4;
	static final byte S_GAME		= 5;
	static final byte S_EXIT		= 6;
	
	//Les menus
	static final byte M_MAIN			= 0;
	static final byte M_HELP			= 1;
    static final byte M_SCORES			= 2;
    static final byte M_OPTIONS			= 3;
	static final byte M_CREDITS			= 4;
	static final byte M_ENTER_SCORE		= 5;
	static final byte M_LANGUAGE		= 6;
	
	/**
	 * Image slot for the full-screen combo banner, loaded only while G_MEGA_COMBO runs.
	 */
	static final byte MEGA_COMBO_BIG = 26;
	
	//Menu
    byte _curs;
    /**
     * _cptCurs cycles 0..3 to animate the cursor sheet; _cptPastille counts playing frames and
     * times token spawns against _levelFreq.
     */
    int _cptCurs, _cptPastille;
	
	//Etats du jeu
	static final byte G_INIT		= 0;
    static final byte G_PLAYING		= 1;
    static final byte G_CHANGE_LEVEL= 2;
	static final byte G_PAUSE		= 3;
	static final byte G_LOOSE		= 4;
	static final byte G_MEGA_COMBO	= 5;
	
	/**
	 * Image slots for the lose, level-won and game-over screens, created lazily in their states
	 * and released when those states end.
	 */
	static final byte LOSE=23;
    static final byte LEVEL_WON=24;
    static final byte GAME_OVER=25;
	
	int _menuState, _mainState, _gameState;
    /**
     * 0 during normal play; after the level target is reached it counts 1..25 before
     * G_CHANGE_LEVEL, which then reuses it as a step counter 1..4.
     */
    int _cptLevel;
	int _scrollX;
	/**
	 * Incremented by run after each repaint; animation paces on _cptMain%3 and background frames
	 * on _cptMain%4.
	 */
	int _cptMain;
	int _cptLoop;
    int _cptBg;
    /**
     * _cptCombo counts from 1 to 11 after a mega combo, blocking spawns meanwhile; _cptStumble
     * counts frames of the miss pose.
     */
    int _cptCombo, _cptStumble;
    int _cptLoad;
    /**
     * -1 hides the message; 0..4 are random praise frames of the six-frame MESSAGE sheet and 5 is
     * the miss frame.
     */
    byte _message;
    int _cptMessage;
	/**
	 * Once this reaches 15 the next playing frame switches to G_LOOSE.
	 */
	byte _nbMissed;
	boolean _stumble;
	/**
	 * _help pages run 0..3 and _credit pages 0..1.
	 */
	byte _help, _credit;
	
	//Kozo
    byte _key, _jauge;
    /**
     * JAUGE_MAX-1 (42) is the full level: starting from 0 the meter reaches exactly 42 after 14
     * hits, and Draw_Game then reveals 43 pixels of the gauge.
     */
    static final byte JAUGE_DIFF = 1;
    static final byte JAUGE_MAX = 43;
	
	
	/**
	 * GameInit runs before the thread starts because run's first paint and the key callbacks
	 * already use _img, _keyMap and the token pool.
	 */
	public GameScreen(game_2 midlet) {
    super(false);
    
    setFullScreenMode (true);
    
    //début appli
    this.midlet=midlet;
    //init
    GameInit();
    (new Thread(this)).start();
	}
	
	//Les mouvements, un tableau de frames par animation
	byte _kozoMoves[][]= new byte[][]{
	{0,1,2,0},
	{0,1,2,3,4,5,4,3,2,1,2,3,4,5,0},
	{0,1,2,3,4,0,1,2,2,4,0},
	{0,1,2,3,4,5,0,1,2,3,4,5,0},
	{0,1,2,3,4,0,1,2,3,4,0},
	{0,1,2,3,4,5,0,1,2,3,4,5,0,1,2,3,4,5,0,1,2,3,4,5,0},
	{0}};
	
	/**
	 * Each entry is the length of the matching _kozoMoves row (4, 15, 11, 13, 11, 25, 1); changing
	 * a row without its length breaks the end-of-row test.
	 */
	byte _kozoLength[]	= new byte[]{4,15,11,13,11,25,1};
	
	/**
	 * Size of the reusable token pool; at most nine tokens can be on screen or exploding at once.
	 */
	final static byte NB_PASTILLE=9;
	/**
	 * Points per level step: a level ends when the score reaches SCORE_MAX times the number of
	 * levels played.
	 */
	final static short SCORE_MAX=400;
	/**
	 * A pressed digit only hits a token whose _posY lies in this inclusive band, 70..85.
	 */
	final static short ZONE_TOP=70;
	final static short ZONE_BOTTOM=85;
	/**
	 * Indexes the twelve-entry tables _levelSpeed, _levelFreq and _scorePlus, where hit points
	 * fall from 10 on levels 0 and 1 to 1 on levels 10 and 11.
	 */
	byte _level;
	// Times _level has wrapped from 11 back to 0 in this game.
	int _levelCycle;
	/**
	 * Speed given to a token when it spawns, so a level change only affects tokens spawned after
	 * it.
	 */
	byte _levelSpeed[]	= new byte[]
	{
		2,3,
		4,4,
		5,6,
		6,7,
		8,8,
		9,10
	};
	
	/**
	 * Spawn period in playing frames: level 0 spawns on every 30th frame, level 11 on every 15th.
	 */
	byte _levelFreq[] = new byte[]
	{
		30,30,
		30,25,
		25,25,
		20,20,
		20,15,
		15,15
	};
	
	//Niveaux
	byte _scorePlus[] = new byte[]
	{
		10,10,
		8,8,
		6,6,
		4,4,
		2,2,
		1,1
	};
	
	/**
	 * Used on Random.nextInt()%n, whose remainder keeps the sign of the dividend; e.g. -7%5 is -2
	 * and Abs gives 2, so results fall in 0..n-1.
	 */
	int Abs(int i) {
		if (i >= 0) return i;
		return 0 - i;
	}
	
	/**
	 * Per-frame game logic, called from paint only in S_GAME; it reads keys, updates state and
	 * draws in one pass, dispatching on _gameState.
	 */
	void Update_Game(Graphics g) {
		
		// Ages the key map first so every test below sees this frame's presses exactly once.
		keyUpdate();
	switch (_gameState) {
			// Pause menu with three items: 0 resumes, 1 quits to the menu, 2 toggles music.
			case G_PAUSE:
				_img[MENU].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
				mu.print(g,0,65,10,Graphics.VCENTER);
				mu.print(g,0,85,11,Graphics.VCENTER);
				mu.print(g,0,100,12,Graphics.VCENTER);
				mu.print(g,0,115,18,Graphics.VCENTER);

				if(_curs==2) mu.print(g,2,-4,21,Graphics.BOTTOM|Graphics.LEFT);
				else mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
				// _isMusic 0 means music on, which is why every start below tests for 0.
				if(_isMusic==0) mu.print(g,20,127,19,Graphics.VCENTER);
				else mu.print(g,20,127,20,Graphics.VCENTER);
				if(_keyMap[KEY_UP]>0||_keyMap[KEY_NUM2]>0)
				   {
					// Writing -1 consumes the press: keyUpdate then turns it into -2 and 0, so a
					// held key moves the cursor once.
					_keyMap[KEY_UP]=-1;
					_keyMap[KEY_NUM2]=-1;
					_curs--;
					if(_curs<0) _curs=2;
				   }
				else
				 {
					if(_keyMap[KEY_DOWN]>0||_keyMap[KEY_NUM8]>0)
					{
					 _keyMap[KEY_DOWN]=-1;
					 _keyMap[KEY_NUM8]=-1;
					 _curs++;
					 if(_curs>2) _curs=0;
					}
				 }
				// The cursor sits 14 pixels left of the centered label on the row 85+15*_curs;
				// item 2 uses label 16+2=18 and items 0 and 1 use 11 and 12, the same labels
				// printed at rows 85, 100 and 115.
				if(_curs==2) _img[CURSOR].drawFrame(g,SCR_W/2-mu.getStrTradLength(16+_curs)*mu.iCharSizeX/2-14,85+15*_curs,_cptCurs);
				else { _img[CURSOR].drawFrame(g,SCR_W/2-mu.getStrTradLength(11+_curs)*mu.iCharSizeX/2-14,85+15*_curs,_cptCurs); }
				_cptCurs++;
				if(_cptCurs>3) _cptCurs=0;

				if(_keyMap[KEY_NUM5]>0||_keyMap[KEY_OK]>0 ||_keyMap[KEY_SOFT1 ]>0)
				  {
					 _keyMap[KEY_NUM5]=-1;
					 _keyMap[KEY_OK]=-1;
					 _keyMap[KEY_SOFT1 ]=-1;
					 // Resuming restarts music only if it is enabled, because entering pause
					 // stopped it.
					 if(_curs==0) { _gameState=G_PLAYING;
					 if (_isMusic==0)
                                            music.startMusic(0);
                                 }
					 else
					 { if(_curs==1)
					   {
                         // Quitting goes through S_LOAD_MENU to free game images; the loop flags a
                         // high score when the score is above any of the five entries.
                         _mainState=S_LOAD_MENU;
				         _cptLoad=0;
						 for(byte i=0;i<5;i++)
						  {
                            // The list is kept in ascending order, so beating any entry also means
                            // beating entry 0, the one the name entry step replaces.
                            if(_score>_highScores[i])
							{
                             _enterScore=true;
						     break;
					        }}
					   }
					   else { _isMusic=(byte)(1-_isMusic); }
					 }
				  }
                        
				break;
			// Game over screen; confirming stops music, frees both screens and checks for a high
			// score like quitting from pause does.
			case G_LOOSE:
				if(_img[LOSE]==null)_img[LOSE]=new Image2("/gfx/screen_01.png",1,1,true);
				if(_img[GAME_OVER]==null)_img[GAME_OVER]=new Image2("/gfx/gameover_big.png",1,1,true);
                                _img[LOSE].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
				_img[GAME_OVER].draw(g,0,12,Graphics.TOP|Graphics.VCENTER);
								
				mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
                                
				if(_keyMap[KEY_NUM5]>0 ||_keyMap[KEY_OK]>0||_keyMap[KEY_SOFT1 ]>0)
				  {
					_keyMap[KEY_NUM5]=-1;
					_keyMap[KEY_OK]=-1;
					_keyMap[KEY_SOFT1 ]=-1;
					 
					 _mainState=S_LOAD_MENU;
				     _cptLoad=0;
						 music.stopMusic(0);
						if(_img[LOSE]!=null) _img[LOSE]=null;
						if(_img[GAME_OVER]!=null) _img[GAME_OVER]=null;
						System.gc();

						for(byte i=0;i<5;i++)
						{
                          if(_score>_highScores[i])
						  {
                            _enterScore=true;
						    break;
					      }}
					   
				  }
				break;
			// Four consecutive frames counted by _cptLevel, which was set to 0 on entry: draw the
			// level screen, free it and advance the level, load the new background, then reset and
			// resume.
			case G_CHANGE_LEVEL: 
				_cptLevel++;
				switch(_cptLevel)
				{
				case 1:
					if(_img[LEVEL_WON]==null)_img[LEVEL_WON]=new Image2("/gfx/screen_02.png",1,1,true);
					_img[LEVEL_WON].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
					//Afficher le message du niveau suivant
					mu.print(g,-20,40,6,Graphics.RIGHT);
					mu.print(g,-20,60,7,Graphics.RIGHT);
					mu.print(g,-20,80,8,Graphics.RIGHT);
				break;
				case 2:
					if(_img[LEVEL_WON]!=null) _img[LEVEL_WON]=null;
					System.gc();
				//Mettre a jour les variables
					_level++;
					// _level indexes the 12-entry tables _levelSpeed, _levelFreq and _scorePlus,
					// so it wraps from 11 back to 0; _levelCycle keeps the count of levels played.
					if(_level>11) { _level=0; _levelCycle++; }
				//Liberer l'ancien fond
					if(_img[BG]!=null) _img[BG]=null;
					System.gc();
				break;
				case 3:
				//Charger le nouveau fond
					switch(_level)
					{
					// The background repeats every four levels: levels 0, 4 and 8 use the first
					// sheet, 1, 5 and 9 the second, and so on.
					case 0:
					case 4:
					case 8:
					  _img[BG]=new Image2("/gfx/bg_a.png",4,1,true);
					break;
					case 1:
					case 5: 
					case 9:
					  _img[BG]=new Image2("/gfx/bg_b.png",4,1,true);
					break;
					case 2:
					case 6:
					case 10:
					  _img[BG]=new Image2("/gfx/bg_c.png",4,1,true);
					break;
					case 3: 
					case 7:
					case 11:
					  _img[BG]=new Image2("/gfx/bg_d.png",4,1,true);
					break;
					}
					System.gc();
					break;
				// Reset_Data clears the meter, miss count and counters, but score and level carry
				// over into the next level.
				case 4:	_cptLevel=0;
					Reset_Data();
				    _gameState=G_PLAYING;
					 if(_isMusic==0)
						music.startMusic(0);
				break;
				}
			break;
			// The combo lasts _kozoLength[_anim]*3-2 frames after it starts; with _anim at
			// DANCE_COMBO that is 25*3-2 = 73 frames, in which _cptAnimCombo advances 24 times, so
			// its row index stays within 0..24.
			case G_MEGA_COMBO:
				if(_cptMain<(_cptAnimComboTime+(_kozoLength[_anim]*3-2))){
				 g.setClip(0,0,SCR_W,SCR_H);
				 g.setColor(0xffffff);
				 g.fillRect(0,0, SCR_W, SCR_H);
				
				 // The interface images are dropped for the whole combo to make room for the large
				 // banner and dancer sheet, and reloaded when it ends.
				 if(_img[INTERFACE]!=null) _img[INTERFACE]=null;
                                 if(_img[INTERFACE2]!=null) _img[INTERFACE2]=null;
                                 if(_img[MEGA_COMBO]!=null) _img[MEGA_COMBO]=null;
				 System.gc();
				
				if(_img[MEGA_COMBO_BIG]==null) _img[MEGA_COMBO_BIG]=new Image2("/gfx/megacombo_big.png",1,1,true);
				// The six-frame sheet follows row 5 directly; the three-frame sheet takes the row
				// value at _cptAnimCombo%3, which is 0, 1 or 2.
				if(_animCombo==0)
				{ _img[MEGA_COMBO_BIG].draw(g,14,14,Graphics.LEFT|Graphics.TOP);
					if(_img[KOZO_5]==null) _img[KOZO_5]=new Image2("/gfx/player_E_05.png",3,2,true);
					_img[KOZO_5].drawFrame(g,0,-20,_kozoMoves[_anim][_cptAnimCombo],Graphics.BOTTOM|Graphics.VCENTER);
				}
				else
				{ _img[MEGA_COMBO_BIG].draw(g,14,14,Graphics.LEFT|Graphics.TOP);
					// KOZO_5 is created only when empty, so whichever sheet is loaded first is
					// kept until the combo ends and the slot is cleared.
					if(_img[KOZO_5]==null) _img[KOZO_5]=new Image2("/gfx/player_E_06.png",3,1,true);
					_img[KOZO_5].drawFrame(g,0,-20,_kozoMoves[_anim][_cptAnimCombo%3],Graphics.BOTTOM|Graphics.VCENTER);
				}
				if(_cptMain%3==0)_cptAnimCombo++;
				}
				else
				{
				// End of the combo: back to the base dance, with the combo images swapped back for
				// the interface ones.
				_anim=DANCE_BASE;
				_gameState=G_PLAYING;
				_cptAnim=0;
				if(_img[KOZO_5]!=null) _img[KOZO_5]=null;
                                if(_img[MEGA_COMBO_BIG]!=null)_img[MEGA_COMBO_BIG]=null;
                             
				if(_img[INTERFACE]==null) _img[INTERFACE]=new Image2("/gfx/interface.png",1,1,true);
                                if(_img[INTERFACE2] == null) _img[INTERFACE2]=new Image2("/gfx/interface_2.png",1,1,true);
                                if(_img[MEGA_COMBO]==null) _img[MEGA_COMBO]=new Image2("/gfx/interface_4.png",1,2,true);
				System.gc();
				}
				break;
			// New game: the only place where level, level cycles and score go back to 0, and all
			// nine tokens are marked DEAD.
			case G_INIT:
				//Lancer la musique
				_gameState=G_PLAYING;
				_level=0;
				_levelCycle=0;
				_score=0;
				_enterScore=false;
				//Remise a zero des couleurs
				for ( byte i=0; i< NB_PASTILLE; i++ ) {
					_past[i]._state=DEAD;
				}
				
				//Remise a zero du kozo
				Reset_Data();
                                // No break follows, so this frame continues into G_PLAYING and the
                                // first playing frame is drawn in the same call.
                                if (_isMusic==0)
                                    music.startMusic(0);
				//puis jouer la premiere frame
		case G_PLAYING:
			
			//Pause
			if(_keyMap[KEY_SOFT1]>0)
			{
				 // The soft key pauses play and stops music; returning skips drawing for this
				 // frame.
				 _keyMap[KEY_SOFT1]=-1;
				 _gameState=G_PAUSE;
				 _curs=0;
                                music.stopMusic(0);
				return;
			}
			
			// Checked before spawning or drawing, so the frame that reaches 15 misses already
			// switches to the game over screen.
			if(_nbMissed>=15)
			{  _gameState=G_LOOSE;
			    _curs=0;
			    return;
			}
			
			
			//Attaque
			if(_jauge >= (JAUGE_MAX-1) && _keyMap[KEY_NUM0 ]>0)
			{
				// Spending a full meter with 0: every moving token explodes and scores, spawns
				// pause through _cptCombo, and the next frames run G_MEGA_COMBO.
				_keyMap[KEY_NUM0 ]=-1;
				_jauge=0;
				_anim=DANCE_COMBO;
				_cptAnim=0;
				_cptLoop=0;
				_cptCombo=1;
				_stumble=false;
				_message=(byte) (Abs(_rand.nextInt()%5));
				_cptMessage=0;
                _animCombo=Abs(_rand.nextInt()%2);
                _cptAnimComboTime=_cptMain;
                _cptAnimCombo=0;
				
				//Explosion
				for(byte i=0;i<NB_PASTILLE;i++)
				{
					// Tokens in any state other than MOVE are left alone, so tokens still in INIT
					// or exploding give no points.
					if(_past[i]!=null)
					{
						if(_past[i]._state==MOVE)
						{
							_score+=_scorePlus[_level];
							_past[i]._state=XPLODE1;
							_past[i]._cptXplode=0;
						}
					}
				}
				
				//Changement d'etat
				_gameState= G_MEGA_COMBO;
			}
			
			// A level ends once the score reaches 400 times the number of levels played, which is
			// 400 on level 0, 1200 on level 2 and 5200 on level 0 after a wrap; the score is never
			// reset between levels. Setting _cptLevel to 1 starts the countdown that stops spawning.
			if(_score>=(SCORE_MAX*(_levelCycle*12+_level+1))&&_cptLevel==0)
			{
                                _cptLevel=1;
                                for(byte i=0;i<NB_PASTILLE;i++)
                                {
                                    if(_past[i]!=null)
                                    {
                                        if(_past[i]._state==MOVE)
                                        {
                                             _past[i]._state=XPLODE1;
                                             _past[i]._cptXplode=0;
                                                             }
                                    }
                                }
			}
			//Update des pastilles
			if(_cptPastille %_levelFreq[_level]==0 && _cptCombo==0&&_cptLevel==0)
			{
			  // Spawns only on the spawn period, outside the post-combo pause and the level
			  // countdown; New_Pastille does nothing when all nine slots are busy.
			  New_Pastille();
			}
			
			// Every slot is updated every frame whatever its state, so Pastille.Update must handle
			// DEAD and exploding tokens itself.
			for(byte j=0;j<NB_PASTILLE;j++)
			{ 
			_past[j].Update();
			}
			
			//Si jamais on a tapé sur une touche 			
			if( _key>0 )
			{
				//REGARDER SI ON A PAS RATE
				for(byte j=0;j<NB_PASTILLE;j++)
				{
						// One key press hits every moving token with that value inside the zone,
						// so two matching tokens in the zone both score; a press with no match is
						// simply cleared below.
						if(_past[j]._state==MOVE &&_past[j]._value==_key)
						{
							if( (_past[j]._posY>=ZONE_TOP)&&(_past[j]._posY<=ZONE_BOTTOM))
							{	 
								_past[j]._state=XPLODE1;
								_past[j]._cptXplode=0;
								_score+=_scorePlus[_level];
							  //Afficher un message
								_message=(byte) (Abs(_rand.nextInt()%5));
								_cptMessage=0;
				
								//Augmenter la jauge
								if(_jauge<JAUGE_MAX-1)	_jauge+=3;
								
								//Faire bouger le kozo
								if(_anim==DANCE_BASE)
								{
									// A hit only starts a random dance 1..4 when the dancer is
									// idle, so a dance in progress is not restarted.
									_anim=(byte)(1+Abs(_rand.nextInt()%4));
									_cptAnim=0;
								}
							}
						}
				}
				
				_key=0;
			}

			
			//FAire avancer l'animation
			if(_anim!=DANCE_COMBO)
			{
				// The frame is read before the position moves, and the position moves every third
				// main frame, so each frame of a row is shown about three times.
				_frameDancer=_kozoMoves[_anim][_cptAnim];
				if(_cptMain%3==0)_cptAnim++;
				if(_cptAnim>=_kozoLength[_anim])
				{
					_anim=DANCE_BASE;
					_cptAnim=0;
				}
			}
			
			//Gérer le Kozo lors d'un MISS
			if(_stumble)
			{
				//changer sa position et son frame
				_frameDancer=_kozoMoves[DANCE_MISS][0];
				// The miss pose holds for four frames, while _cptStumble goes from 1 to 4, then
				// returns to the base dance.
				_cptStumble++;
				_message=5;
				_anim=DANCE_MISS;
				_cptAnim=0;
				if(_cptStumble>3)
				{
					
					_stumble=false;
					_cptAnim=0;
					_anim=DANCE_BASE;
				}
			}
			Draw_Game(g);
			//COmpter le nomrbe de frame
			_cptPastille++;
			// Counts 1 to 11 and then drops to 0, so spawning stays blocked for about ten frames
			// after a mega combo.
			if(_cptCombo>0)
			{
				_cptCombo++;
				if(_cptCombo>10)
				{
					_cptCombo=0;
				}
			}
						
			// About 25 frames after the level target the game stops music and switches to
			// G_CHANGE_LEVEL; clearing _cptLevel lets that state count its own steps from 1.
			if(_cptLevel>0)
			{ _cptLevel++;
			 if(_cptLevel>25)
			{ _cptLevel=0;
			 
			//Changement d'etat
				_gameState= G_CHANGE_LEVEL;
                music.stopMusic(0);
			}
			}
			
			if(_message>=0)
			{
				_cptMessage++;
				// A message disappears after about ten frames, except during the combo dance,
				// where it stays on screen.
				if(_cptMessage>10&&_anim!=DANCE_COMBO)
					_message=-1;
			}
		break;
		}
	}
	
	/**
	 * Draws one playing frame in back-to-front order: backdrop, animated background, interface,
	 * message, dancer, tokens clipped to their lane, meter, score, then CACHE over the bottom
	 * band.
	 */
	void Draw_Game(Graphics g) {


		
    g.setClip(0, 0, SCR_W, SCR_H);
		
    _img[CATCHER].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
    
    // Fond anime
		
    _img[BG].drawFrame(g,65,72,_cptMain%4,Graphics.LEFT|Graphics.TOP);
    // Four copies of the background sheet share the frame _cptMain%4, so they animate together.
    _img[BG].drawFrame(g,10,6,_cptMain%4,Graphics.LEFT|Graphics.TOP);
    _img[BG].drawFrame(g,45,31,_cptMain%4,Graphics.LEFT|Graphics.TOP);
    _img[BG].drawFrame(g,0,43,_cptMain%4,Graphics.LEFT|Graphics.TOP);
		
    g.setClip(0,0, SCR_W, SCR_H);
		_img[INTERFACE].draw(g,84,0,Graphics.LEFT|Graphics.TOP);
		_img[MEGA_COMBO].draw(g,79,101,Graphics.LEFT|Graphics.TOP);
		
    // Clip to the meter box at (80,112), 51x16 pixels, before drawing its frame.
    g.setClip(80,112,51,16);
_img[INTERFACE2].draw(g,80,112,Graphics.LEFT|Graphics.TOP);
		// affichage du message
        if ((_message >= 0) && (_cptLevel == 0)) {
            _img[MESSAGE].drawFrame(g, -20, 30, _message, Graphics.TOP | Graphics.VCENTER);
        }
		
		
		g.setClip(0,0, SCR_W, SCR_H);
		
		//Le Kozo
		switch(_anim)
		{
		// Each dance has its own sheet and offset; the shadow is drawn first at the same place so
		// the dancer appears on top of it.
		case DANCE_BASE:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_0].drawFrame(g,25,68,_frameDancer);
		break;
		case DANCE_1:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_1].drawFrame(g,22,69,_frameDancer);
		break;
		case DANCE_2:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_2].drawFrame(g,21,60,_frameDancer);
		break;
		case DANCE_3:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_3].drawFrame(g,22,65,_frameDancer);
		break;
		case DANCE_4:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_4].drawFrame(g,23,69,_frameDancer);
		break;
		case DANCE_MISS:
			//Ombre
			_img[SHADOW].draw(g,20,98,Graphics.LEFT|Graphics.TOP);
			_img[KOZO_6].drawFrame(g,20,68,_frameDancer);
		break;
		}
				
		// The token lane: 53x101 pixels from x 75, so tokens are cut off outside it.
		g.setClip(75, 0, 53, 101);
		//Afficher les pastilles
		for(byte j=0;j<NB_PASTILLE;j++)
		{
			if((_past[j]._state==INIT)||(_past[j]._state==MOVE))
			{
				// Token values 1..9 map to frames 0..8 of the 3x3 token sheet.
				_img[PASTILLE].drawFrame(g,(_past[j]._posX+4),_past[j]._posY,_past[j]._value-1,Graphics.LEFT|Graphics.TOP);
			}
			else
			{
				if(_past[j]._state==XPLODE1)
				{ 
                                    // The burst sheet is drawn 6 pixels left and 11 up of the
                                    // token; the fade sheet is drawn at the token position, and
                                    // DEAD tokens are not drawn.
                                    _img[EXPLOSION1].drawFrame(g,_past[j]._posX+4-6,_past[j]._posY-11,_past[j]._cptXplode,Graphics.LEFT|Graphics.TOP);
                                }
                                else
                                {
                                    if(_past[j]._state==XPLODE2)
                                _img[EXPLOSION2].drawFrame(g,_past[j]._posX+4,_past[j]._posY,_past[j]._cptXplode,Graphics.LEFT|Graphics.TOP);
                                }
			}
		}
		g.setClip(0,0, SCR_W, SCR_H);
		
		// affichage de la jauge
		
		if(_jauge >0)
		{
			// The clip width 1+_jauge reveals the meter proportionally, e.g. 22 pixels at _jauge
			// 21.
			g.setClip(80,112,(1+_jauge),16);
			// A full meter shows the two-frame PUSH sheet instead, switching frame on every main
			// frame.
			if(_jauge < (JAUGE_MAX-1))_img[JAUGE].draw(g,80,112,Graphics.LEFT|Graphics.TOP);
			else
			_img[PUSH].drawFrame(g,80,112,(_cptMain)%2,Graphics.LEFT|Graphics.TOP);
		}
		g.setClip(0,0, SCR_W, SCR_H);

		//HUD
		
		_img[SCORE].drawFrame(g,2,2,0,Graphics.LEFT|Graphics.TOP);
		//Afficher le score
		mu.print(g,35,4,Integer.toString(_score));
		
		//Mettre le message
		mu.print(g,2,-34,10,Graphics.BOTTOM|Graphics.LEFT);

		if(_cptLevel>0)
		{
			//Mettre le message
			mu.print(g,0,60,40,Graphics.VCENTER);
		}
		g.setClip(0,0, SCR_W, SCR_H);
		// Drawn last at y SCR_H-33 = 143, covering the bottom 33 rows.
		_img[CACHE].draw(g,0,(SCR_H-33));
	}
	
	/**
	 * Drops every image, token and the text and sound helpers; it runs before destroyApp from both
	 * hideNotify and the end of run.
	 */
	void GameExit() {
		for(byte i=0;i<NB_IMG;i++)
			if(_img[i]!=null) _img[i]=null;
		for(byte i=0;i<NB_PASTILLE;i++)
			if(_past[i]!=null) _past[i]=null;
		if(music!=null) music.freeMusic();
		music=null;
		mu=null;
	}
	
	/**
	 * Allocates all shared arrays and helpers, then loads saved records, which need _highScores
	 * and _names to exist.
	 */
	void GameInit() {
		//Initialiser le random
		_rand=new Random();
		//La key map
		_keyMap=new byte[NB_KEY];
		
		//Les gfx
		_img=new Image2[NB_IMG];
		mu=new MultiOutPut(SCR_W,SCR_H, 1, 1);
		music=new Sound();
		//Les pastilles
		_past=new Pastille[NB_PASTILLE];
		// The nine tokens are created once here and reused for the whole run; play only changes
		// their state.
		for(byte i=0; i<NB_PASTILLE; i++)
			_past[i]=new Pastille(this);
		
        _highScores=new int[5];
		_names=new byte[15];
		_tmpLetter=new byte[3];
		
		// Start time for the intro screen timing in paint.
		_begin=System.currentTimeMillis();
		
		Load_Records();
	}
	
	/**
	 * Record 1 holds 36 bytes: five scores as four decimal digits each in bytes 0..19, five
	 * three-letter names in 20..34 and the music flag in 35. Any exception leaves the defaults in
	 * place.
	 */
	void Load_Records() {
		try {
			byte data[]=new byte[36];
			
			// Defaults, kept when the store is new or fails: scores 50, 100, 150, 200, 250,
			// ascending, and every name letter 'a'+25.
			for(byte i=0;i<5;i++)
				_highScores[i]=(i+1)*50;
			for(byte i=0;i<15;i++)
				_names[i]='a'+25;
			RecordStore rs=RecordStore.openRecordStore("KawaiRecord", true);
			// A new store gets a record of 36 zero bytes, since data was never filled; the
			// defaults stay in memory until Save_Records writes them.
			if(rs.getNumRecords()>0)
			{
				rs.getRecord(1, data, 0);
				
				for(byte i=0;i<5;i++)
					_highScores[i]=data[i*4]*1000+data[i*4+1]*100+data[i*4+2]*10+data[i*4+3];
				for(byte i=0;i<15;i++)
					_names[i]=data[20+i];
                                _isMusic=data[35];
			}
			else
				rs.addRecord(data, 0, 36);
			rs.closeRecordStore();
		}
		catch(Exception e) {}
		
		System.gc();
	}
	
	/**
	 * Revives the first DEAD slot with a random value 1..9, matching the digit keys, and the
	 * current level speed; when none is DEAD nothing spawns.
	 */
	void New_Pastille() {
		byte i;
		int p=-1;
		
		//Faire apparaitre la couleur
		for(i=0;i<NB_PASTILLE;i++)
		{
			if(_past[i]._state==DEAD)
			{
			 p=i;
			 break;
		    }
		}
		
		if(p!=-1&&p<=NB_PASTILLE)
		{
		  _past[p]._state=INIT;
		  _past[p]._value=(byte)(Abs(_rand.nextInt()%9)+1);
		  // Speed is fixed per token at spawn time from _levelSpeed.
		  _past[p]._speed=_levelSpeed[_level];
		}
	}
	
	/**
	 * Clears per-level state only; score, level and high-score data are untouched.
	 */
	void Reset_Data() {
		//variables du chat
		_key=0;
		_jauge=0;
		
		_cptCombo=0;
		_cptLevel=0;
		
		_anim=DANCE_BASE;
		_cptAnim=0;
                _cptAnimCombo=0;
		
		_frameDancer=0;
		
		_stumble=false;
		
		_message=-1;
		
		_scrollX=0;
		
		_nbMissed=0;
	}
	
	/**
	 * Marks the direction keys and their digit twins as released, so they pass through -2 to 0 and
	 * cannot fire again until pressed anew.
	 */
	void Reset_Direction_Keys() {
		_keyMap[KEY_UP]=-1;
		_keyMap[KEY_DOWN]=-1;
		_keyMap[KEY_LEFT]=-1;
		_keyMap[KEY_RIGHT]=-1;
		_keyMap[KEY_NUM2]=-1;
		_keyMap[KEY_NUM8]=-1;
		_keyMap[KEY_NUM4]=-1;
		_keyMap[KEY_NUM6]=-1;
	}
	
	//Sauver les records
	void Save_Records() {
		// The store is opened without creating it, so nothing is written unless record 1 already
		// exists.
		byte data[]=new byte[36];
		
		try {
			RecordStore rs=RecordStore.openRecordStore("KawaiRecord", false);
			if(rs.getNumRecords()>0)
			{
				byte thousands,hundreds,tens,units;
				for(byte j=0;j<5;j++)
				{
					// Splits the score into thousands, hundreds, tens and units for the layout
					// read by Load_Records. For example, 1250 gives 1, 2, 5, 0.
					thousands=(byte)(_highScores[j]/1000);
					hundreds=(byte)((_highScores[j]-1000*thousands)/100);
					tens=(byte)((_highScores[j]-1000*thousands-100*hundreds)/10);
					// The thousands field keeps the whole quotient, so 12345 is stored as 12, 3,
					// 4, 5 and reads back intact while that quotient fits in a byte.
					units=(byte)(_highScores[j]%10);
					data[j*4]=thousands;
					data[j*4+1]=hundreds;
					data[j*4+2]=tens;
					data[j*4+3]=units;
				}
					
				for(byte j=0;j<15;j++)
					data[20+j]=_names[j];
                                // Byte 35 keeps the music flag, read back by Load_Records.
                                data[35]=_isMusic;
				rs.setRecord(1, data, 0, 36);
			}
			rs.closeRecordStore();
		}
		catch(Exception e) {}
		System.gc();
	}
	

	
	/**
	 * Any hide of the canvas saves records, frees resources and ends the application.
	 */
	protected void hideNotify () {
		Save_Records();
    GameExit();
		System.gc();			//On libère au maximum la mémoire
		midlet.destroyApp(false);
	}
	
	/**
	 * Canvas names the standard codes of '*', '#' and '0'..'9'. The negative values are the device
	 * key codes this canvas handles.
	 */
	protected void keyPressed (int key) {
        // Sets the slot to 1; keyUpdate counts it up on later frames while the key is held, and a
        // consumer writes -1 to mark it handled.
        switch(key)
        {
                case Canvas.KEY_STAR: _keyMap[KEY_STAR]=1; break;
                case Canvas.KEY_POUND:_keyMap[KEY_POUND]=1; break;
                case Canvas.KEY_NUM0: _keyMap[KEY_NUM0]=1; break;
                case Canvas.KEY_NUM1: _keyMap[KEY_NUM1]=1; break;
                case Canvas.KEY_NUM2: _keyMap[KEY_NUM2]=1; break;
                case Canvas.KEY_NUM3: _keyMap[KEY_NUM3]=1; break;
                case Canvas.KEY_NUM4: _keyMap[KEY_NUM4]=1; break;
                case Canvas.KEY_NUM5: _keyMap[KEY_NUM5]=1; break;
                case Canvas.KEY_NUM6: _keyMap[KEY_NUM6]=1; break;
                case Canvas.KEY_NUM7: _keyMap[KEY_NUM7]=1; break;
                case Canvas.KEY_NUM8: _keyMap[KEY_NUM8]=1; break;
                case Canvas.KEY_NUM9: _keyMap[KEY_NUM9]=1; break;
                case -59:
                        _keyMap[KEY_UP]=1;
                    break;
                case -60:
                        _keyMap[KEY_DOWN]=1;
                    break;
                case -61:
                        _keyMap[KEY_LEFT]=1;
                    break;
                case -62:
                        _keyMap[KEY_RIGHT]=1;
                    break;
                case -26:
                        _keyMap[KEY_OK]=1;
                    break;
                case -1:
                                  _keyMap[KEY_SOFT1]=1;
                    break;
                case -4: _keyMap[KEY_SOFT2]=1;
                break;
        }
	}
	
	/**
	 * Writes -1, which keyUpdate turns into -2 and then 0 over the next two frames.
	 */
	protected void keyReleased (int key) {
        switch(key)
        {
                case Canvas.KEY_STAR: _keyMap[KEY_STAR]=-1; break;
                case Canvas.KEY_POUND: _keyMap[KEY_POUND]=-1; break;
                case Canvas.KEY_NUM0: _keyMap[KEY_NUM0]=-1; break;
                case Canvas.KEY_NUM1: _keyMap[KEY_NUM1]=-1; break;
                case Canvas.KEY_NUM2: _keyMap[KEY_NUM2]=-1; break;
                case Canvas.KEY_NUM3: _keyMap[KEY_NUM3]=-1; break;
                case Canvas.KEY_NUM4: _keyMap[KEY_NUM4]=-1; break;
                case Canvas.KEY_NUM5: _keyMap[KEY_NUM5]=-1; break;
                case Canvas.KEY_NUM6: _keyMap[KEY_NUM6]=-1; break;
                case Canvas.KEY_NUM7: _keyMap[KEY_NUM7]=-1; break;
                case Canvas.KEY_NUM8: _keyMap[KEY_NUM8]=-1; break;
                case Canvas.KEY_NUM9: _keyMap[KEY_NUM9]=-1; break;
                case -59:_keyMap[KEY_UP] = -1;
                    break;
                case -60:_keyMap[KEY_DOWN] = -1;
                    break;
                case -61:_keyMap[KEY_LEFT] = -1;
                    break;
                case -62:_keyMap[KEY_RIGHT] = -1;
                    break;
                case -26:_keyMap[KEY_OK] = -1;
                    break;
                case -1:_keyMap[KEY_SOFT1] = -1;
                    break;
                case -4: _keyMap[KEY_SOFT2]=-1;
                break;
        }
	}
	/**
	 * Runs once per frame: a held key counts up from 1 and stops at 20, a released key goes -1,
	 * -2, 0, and consumers test for values above 0.
	 */
	void keyUpdate() {
	byte i=0;
		for ( i=0; i< NB_KEY ; i++ ) {
			if ( _keyMap[i] > 0 && _keyMap[i]<20) _keyMap[i]++;
			else {
					if ( _keyMap[i] == -1 ) _keyMap[i] = -2;
					else if ( _keyMap[i] == -2 ) _keyMap[i] = 0;
			}
		}
		
		for( i=KEY_NUM1; i<=KEY_NUM9; i++){
			// keyPressed stores 1 and the first update makes it 2, so only that one frame passes
			// the "<3" test. _key is i-KEY_NUM0, so NUM1..NUM9 (slots 7..15) give 1..9, the same
			// range as a pastille's _value.
			if ( _keyMap[i] > 0 && _keyMap[i]<3 ) _key=(byte)(i-KEY_NUM0);
		}
	}
	
	/**
	 * Paints are not re-entered: _paint makes a nested call return at once, and after drawing, the
	 * call sleeps until 40 ms have passed since run set last_paint, capping play at about 25
	 * frames per second.
	 */
	public void paint (Graphics g) {
		if (_paint)	
			return;
		_paint=true;
		switch(_mainState) {
			case S_INTRO:
				g.setClip(0, 0, SCR_W, SCR_H);
	    	g.setColor(0xffffff);
            g.fillRect(0,0, SCR_W, SCR_H);
				
				if(_media==null) _media= new Image2("/gfx/mediaplazza.png",1,1,true);
				if(_efusion==null) _efusion= new Image2("/gfx/efusion.png",1,1,true);


				// The first splash shows for 4 seconds after GameInit and the second until 6
				// seconds; the shift centers, e.g. a 100-pixel-wide image gives (132-100)>>1 = 16.
				if(System.currentTimeMillis()-_begin<4000) //4s
					_media.draw(g,SCR_W-_media.dx>>1,SCR_H-_media.dy>>1);
				else if (System.currentTimeMillis()-_begin<6000) //6s
					_efusion.draw(g,SCR_W-_efusion.dx>>1,SCR_H-_efusion.dy>>1);
				else {
					_mainState = S_LOAD_BEGIN;		
					_cptLoad=0;
				}
				
			break;

			// First paint frees the splash images and loads the intro screen; the second loads the
			// shared menu and game sheets and enters the main menu, and the intro screen is drawn
			// on both.
			case S_LOAD_BEGIN:
				if(_cptLoad==0) {
					_cptLoad=1;

					if(_media!=null) _media=null;
					if(_efusion!=null) _efusion=null;
					System.gc();
					_img[INTRO] = new Image2("/gfx/introscreen.png",1,1,true);
				} else {
					//Les font/menu
					_img[FONT] = new Image2("/gfx/RegularFont1.png",13,5,true);
					_img[MENU] = new Image2("/gfx/menuscreen.png",1,1,true);
					_img[CURSOR] = new Image2("/gfx/curseur.png",1,4,true);
					//Les pastilles
					_img[PASTILLE] = new Image2("/gfx/pastilles.png",3,3,true);
					_img[EXPLOSION1] = new Image2("/gfx/pastilles_explode.png",5,1,true);
					_img[EXPLOSION2] = new Image2("/gfx/pastilles_fade.png",7,1,true);
					
					//Les interfaces
					_img[JAUGE] = new Image2("/gfx/interface_3.png",1,1,true);
					_img[PUSH] = new Image2("/gfx/push.png",2,1,true);
					_img[SCORE] = new Image2("/gfx/interface_score.png",1,2,true);
					_img[SHADOW] = new Image2("/gfx/shadow.png",1,1,true);
					
					//Les messages
					_img[MESSAGE] = new Image2("/gfx/messages.png",1,6,true);			
				
					//Passer au menu principal
					_mainState = S_MENU;
					_menuState=M_MAIN;

					System.gc();
				}

				//Dessiner l'interface
				_img[INTRO].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
			break;
			
			case S_MENU:
				Update_Menu(g);
			break;
			
			// First paint drops every game-only image; the second opens name entry when
			// _enterScore is set, otherwise the main menu. Nothing is drawn in this state.
			case S_LOAD_MENU:
				//Si on vient du jeu
				if(_cptLoad==0)
				{
					//suppr les gfx
					_cptLoad++;
					if(_img[BG]!=null) _img[BG]=null;
					if(_img[CACHE]!=null) _img[CACHE]=null;
					if(_img[INTERFACE]!=null) _img[INTERFACE]=null;
                                        if(_img[INTERFACE2]!=null) _img[INTERFACE2]=null;
                                        if(_img[MEGA_COMBO]!=null) _img[MEGA_COMBO]=null;
					if(_img[CATCHER]!=null) _img[CATCHER]=null;
					if(_img[KOZO_0]!=null) _img[KOZO_0]=null;
					if(_img[KOZO_1]!=null) _img[KOZO_1]=null;
					if(_img[KOZO_2]!=null) _img[KOZO_2]=null;
					if(_img[KOZO_3]!=null) _img[KOZO_3]=null;
					if(_img[KOZO_4]!=null) _img[KOZO_4]=null;	
					if(_img[KOZO_5]!=null) _img[KOZO_5]=null;
					if(_img[KOZO_6]!=null) _img[KOZO_6]=null;	
					if(_img[MEGA_COMBO_BIG]!=null) _img[MEGA_COMBO_BIG]=null;
				
					System.gc();
				} else {
					//passer au menu principal
					_mainState = S_MENU; 
                                        
					// Name entry starts at the first of three letters, each set to 'a'.
					if (_enterScore)
					{
						_menuState=M_ENTER_SCORE;
						_nbLetter=0;
						_cptLetter=0;
						for(byte i=0;i<3;i++) _tmpLetter[i]=0;
					}else
						_menuState=M_MAIN;
					_curs=0;
				}
				
			break;
			
			case S_GAME:
				Update_Game(g);
			break;
			
			// First paint frees the intro screen; the second loads the first background, dancer
			// sheets and interface, then starts G_INIT. The loading screen is drawn on both
			// paints.
			case S_LOAD_GAME:
				//Si on vient du menu
				if(_cptLoad==0)
				{
					//suppr les gfx
					if(_img[INTRO]!=null) _img[INTRO]=null;
					System.gc();
					_cptLoad=1;
				} else {
                                        _img[BG]=new Image2("/gfx/bg_a.png",4,1,true);
					//Charger le Kozo
					_img[KOZO_0]=new Image2("/gfx/player_E_00.png",3,1,true);
                    		_img[KOZO_1]=new Image2("/gfx/player_E_01.png",3,2,true);
                    		_img[KOZO_2]=new Image2("/gfx/player_E_02.png",5,1,true);
					_img[KOZO_3]=new Image2("/gfx/player_E_03.png",6,1,true); 
	    				_img[KOZO_4]=new Image2("/gfx/player_E_04.png",5,1,true);
					_img[KOZO_6]=new Image2("/gfx/player_E_07.png",1,1,true);
				
					//Interface	
					_img[INTERFACE]=new Image2("/gfx/interface.png",1,1,true);
                                        _img[INTERFACE2]= new Image2("/gfx/interface_2.png",1,1,true);
                                        _img[MEGA_COMBO]=new Image2("/gfx/interface_4.png",1,2,true);
					_img[CACHE]= new Image2("/gfx/cache.png",1,1,true);
				    _img[CATCHER]= new Image2("/gfx/eye_catcher_bigbg_01.png",1,1,true);
					
					// A track is chosen at random once per application run; later games keep that
					// same track.
					if(!_musicLoaded)
					{
						//Charger un son au hasard
					 	switch( Abs (_rand.nextInt() ) %4 )
				        {
						 case 0:
                                                     music.loadMidiWaveFile("/level/1_bis.mid" , true, true,0);
								break;
						 case 1:
                                                     music.loadMidiWaveFile("/level/2.mid" , true, true,0);
								break;
                                                case 2:
                                                     music.loadMidiWaveFile("/level/3.mid" , true, true,0);
								break;
						 case 3:
                                                     music.loadMidiWaveFile("/level/4.mid" , true, true,0);
								break;
				        }
						_musicLoaded=true;
					}
					
					//Mettre l'etat general du jeu
					_mainState = S_GAME;
					_gameState = G_INIT;			

					System.gc();
				} 
					//Dessiner l'interface
				_img[MENU].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
				mu.print(g,0,0,6,Graphics.HCENTER|Graphics.VCENTER);
			break;
			default:
			break;
		}
		
		
		
		// last_paint is set by run just before repaint, so this measures the time spent in this
		// paint.
		if(System.currentTimeMillis()-last_paint < 40){
			try{
				Thread.sleep(40-(System.currentTimeMillis()-last_paint));
			}
			catch(Exception e){}
		}		
		_paint=false;
	}
	
	/**
	 * Menu logic for S_MENU, called from paint: confirm and back are read once per frame into _ok
	 * and _back, then the current sub-menu reacts to them.
	 */
	void Update_Menu(Graphics g) {
		keyUpdate();
		//Dessiner l'interface
		_img[MENU].draw(g,0,0,Graphics.LEFT|Graphics.TOP);
		_ok=false;
		_back=false;
		// Confirm can come from the left soft key, 5 or the select key; each is consumed so one
		// press acts once.
		if(_keyMap[KEY_SOFT1]>0||_keyMap[KEY_NUM5]>0||_keyMap[KEY_OK]>0)
		{
			_keyMap[KEY_SOFT1]=-1;
			_keyMap[KEY_NUM5]=-1;
			_keyMap[KEY_OK]=-1;
			_ok=true;
		} else  if(_keyMap[KEY_SOFT2]>0)
		 {
			_keyMap[KEY_SOFT2]=-1;
			_back=true;
		 } 
		switch(_menuState){
			case M_MAIN:
				
				//Mettre le message
				mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
				// Six items with wrap-around, so up from 0 goes to 5.
				if((_keyMap[KEY_UP]>0)||(_keyMap[KEY_NUM2]>0))
				{
					_keyMap[KEY_UP]=-1;
					_keyMap[KEY_NUM2]=-1;
					_curs--;
					if(_curs<0) _curs=5;
				} else { if((_keyMap[KEY_DOWN]>0)||(_keyMap[KEY_NUM8]>0))
				 {
					_keyMap[KEY_DOWN]=-1;
					_keyMap[KEY_NUM8]=-1;
					_curs++;
					if(_curs>5) _curs=0;
				 }
				}
				//Les 6 options
				for(byte i=0;i<6;i++) mu.print(g,0,60+15*i,i,Graphics.VCENTER);
				/*-------------------------------------------
				      MAIN
				---------------------------------------------*/
				switch(_curs)
				{
				  // The M_ constants double as cursor positions here, as item 0 starts a game
				  // through S_LOAD_GAME.
				  case M_MAIN: if(_ok) 
								{
									_mainState=S_LOAD_GAME;
									_cptLoad=0;
								} 						  
				  break;
				  case M_HELP:  if(_ok) {
						_menuState=M_HELP;
						_help=0;
						}
					break;
				  case M_SCORES: if(_ok)
							{
							_menuState=M_SCORES;
							}
					break;
				  case M_OPTIONS: if(_ok)
							 {
							_menuState=M_OPTIONS;
							_curs=0;
							}
					break;
				  case M_CREDITS: if(_ok) 
								{
								_menuState=M_CREDITS;
								_credit=0;
								}
					break;
				  // S_EXIT makes run leave its loop, save and destroy the application.
				  case 5: if(_ok) {_mainState=S_EXIT;}
					break;
				}
				
				// Item i is printed on row 60+15*i with label i, so the cursor uses the same row
				// and label to sit beside the selected item.
				_img[CURSOR].drawFrame(g,SCR_W/2-mu.getStrTradLength(_curs)*mu.iCharSizeX/2-14,60+15*_curs,_cptCurs);
			break;
			/*-------------------------------------------
				   HELPS
			---------------------------------------------*/
			case M_HELP:
				// Four help pages: confirm moves to the next page, and on the last page confirm or
				// back on any page returns to the main menu.
				mu.print(g,-2,-4,9,Graphics.BOTTOM|Graphics.RIGHT);
				  if(_help==0)
				  {
					for(byte i=0;i<5;i++)
								mu.print(g,0,60+15*i,24+i,Graphics.VCENTER);
					mu.print(g,2,-4,41,Graphics.BOTTOM|Graphics.LEFT);
				  }
				  else if(_help==1)
						{
						for(byte i=0;i<5;i++)
							mu.print(g,0,60+15*i,29+i,Graphics.VCENTER);
						mu.print(g,2,-4,41,Graphics.BOTTOM|Graphics.LEFT);
						} else if(_help==2)
							  {	
								for(byte i=0;i<5;i++)
								mu.print(g,0,60+15*i,49+i,Graphics.VCENTER);
								mu.print(g,2,-4,41,Graphics.BOTTOM|Graphics.LEFT);
							  }
							else
							{
								for(byte i=0;i<5;i++)
									mu.print(g,0,60+15*i,54+i,Graphics.VCENTER);
							}
				//Les deux options
				if(_ok && _help<3) _help++;
				else { if(_back||(_ok&&_help==3)) { _menuState=M_MAIN; _curs=0; }
				}
			break;
			/*-------------------------------------------
				   SCORES FENETRE
			---------------------------------------------*/
			case M_SCORES:
				// Entries are drawn bottom-up at y 130-14*i, so the highest score, last in the
				// ascending list, appears at the top at y 74.
				mu.print(g,-2,-4,9,Graphics.BOTTOM|Graphics.RIGHT);
				//Mettre les scores
				for(byte i=0;i<5;i++)
				{ mu.printValue(g,40,130-14*i,_highScores[i]); 
				}
				// Each name letter is stored as an ASCII lowercase byte, and subtracting 'a' gives
				// its font frame.
				for(byte i=0;i<5;i++)
				{ _img[FONT].drawFrame(g,70,130-14*i,_names[i*3]-'a');
					_img[FONT].drawFrame(g,77,130-14*i,_names[i*3+1]-'a');
					_img[FONT].drawFrame(g,84,130-14*i,_names[i*3+2]-'a');
				}
				//Pression sur une touche
				if(_ok ||_back) { _menuState=M_MAIN; _curs=0; }
		
			break;
			/*-------------------------------------------
				   OPTIONS FENETRE
			---------------------------------------------*/
			case M_OPTIONS:
				// Two items, music at row 70 and language at row 105; any direction key toggles
				// between them.
				mu.print(g,-2,-4,9,Graphics.BOTTOM|Graphics.RIGHT);
				mu.print(g,0,70,18,Graphics.VCENTER);
				if(_curs==0) mu.print(g,2,-4,21,Graphics.BOTTOM|Graphics.LEFT);
				else mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
				if(_isMusic==0) mu.print(g,0,85,19,Graphics.VCENTER);
				else mu.print(g,0,85,20,Graphics.VCENTER);
				mu.print(g,0,105,42,Graphics.VCENTER);
				
				if( _keyMap[KEY_UP]>0 || _keyMap[KEY_NUM2]>0 || _keyMap[KEY_DOWN]>0 || _keyMap[KEY_NUM8]>0 ) {
					Reset_Direction_Keys();
					_curs = (byte)(1 - _curs);
				}
				
				// Labels 18 and 42 (18+_curs*24) and rows 70 and 105 (70+35*_curs) match the two
				// printed items.
				_img[CURSOR].drawFrame(g,SCR_W/2-mu.getStrTradLength(18+_curs*24)*mu.iCharSizeX/2-14,70+35*_curs,_cptCurs);
			
				if(_ok)
				{ //Si on est dans le sound
					// Toggling only flips the flag; the change takes effect when music is next
					// started.
					if(_curs==0) { _isMusic=(byte)(1-_isMusic); }
					else {  _language=0; _menuState=M_LANGUAGE; }
				}
				else { if(_back) { _menuState=M_MAIN; _curs=0; } }
			
					
			break;
			/*-------------------------------------------
				   CREDITS FENETRE
			---------------------------------------------*/
			case M_CREDITS:
				//Mettre le message
				mu.print(g,-2,-4,9,Graphics.BOTTOM|Graphics.RIGHT);
				// Two credit pages; any direction key flips between them and confirm on page 1
				// returns.
				if(_credit==0)
				{
					for(byte i=0;i<5;i++) mu.print(g,0,60+16*i,13+i,Graphics.VCENTER);
					mu.print(g,2,-4,41,Graphics.BOTTOM|Graphics.LEFT);
				}
				else { if(_credit==1) { for(byte i=0;i<4;i++) mu.print(g,0,65+15*i,35+i,Graphics.VCENTER);
										}
				}
				if(_keyMap[KEY_NUM2]>0||_keyMap[KEY_NUM8]>0||_keyMap[KEY_UP]>0||_keyMap[KEY_DOWN]>0) 
				{ Reset_Direction_Keys();
				 _credit = (byte)(1 - _credit);
				}
				if(_ok && _credit==0) _credit=1;
				else { if(_back||(_ok&&_credit==1)) { _menuState=M_MAIN; _curs=0; }
					}
			break;
		
			/*-------------------------------------------
				   ENTER TEXT FOR BEST SCORE
			---------------------------------------------*/
			case M_ENTER_SCORE:
				// Three letters are chosen in turn: up and down cycle the current one through
				// 0..25 with wrap-around, and confirm moves to the next or, on the third, stores
				// the score.
				_cptLetter++;
				//Mettre le message
				mu.print(g,0,60,22,Graphics.VCENTER);
				mu.print(g,0,75,23,Graphics.VCENTER);
				mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
				//Changer de lettre
				if(_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)
				{
					_keyMap[KEY_NUM8]=-1;
					_keyMap[KEY_DOWN]=-1;
					_tmpLetter[_nbLetter]++;
					if(_tmpLetter[_nbLetter]>25) _tmpLetter[_nbLetter]=0;
				} else { 
				if(_keyMap[KEY_NUM2]>0  || _keyMap[KEY_UP]>0  )
				 {
					_keyMap[KEY_NUM2]=-1;
					_keyMap[KEY_UP]=-1;
					_tmpLetter[_nbLetter]--;
					if(_tmpLetter[_nbLetter]<0) _tmpLetter[_nbLetter]=25;
				 } else { if(_ok) {_ok=false;
							//pour choisir une lettre
						if(_nbLetter>=2)//on fait un check du score
						{ //si on a le meilleur score dans la liste, on l'ajoute
							// last ends as the highest index whose score is at most _score;
							// entries below it shift down one place, dropping entry 0. E.g. scores
							// 50, 100, 150, 200, 250 and a score of 160 give last 2 and the list
							// 100, 150, 160, 200, 250.
							byte last=0;
							for(byte i=0;i<5;i++)
							{
								if(_score>=_highScores[i]) last=i;
							}
							//On swap
							if(last>0)
							{ //on shift le reste
								
								for(byte i=0;i<last;i++)
								{
									//Sauver le score et le name
									_highScores[i]=_highScores[i+1];
									_names[i*3]=_names[(i+1)*3];
									_names[i*3+1]=_names[(i+1)*3+1];
									_names[i*3+2]=_names[(i+1)*3+2];
								}
								
							}
							//Le bon score
							_highScores[last]=_score;
							
							//Les bonnes lettres
							_names[last*3]=(byte)(_tmpLetter[0]+'a');
							// Letter indexes 0..25 are stored as ASCII lowercase, the form the
							// scores screen and Load_Records expect.
							_names[last*3+1]=(byte)(_tmpLetter[1]+'a');
							_names[last*3+2]=(byte)(_tmpLetter[2]+'a');
							
							//Sauver
							_menuState=M_SCORES;
							// The new table is written at once and then shown.
							Save_Records();
							
						} else { _nbLetter++; }
						}
				 }
				}
				//Afficher les lettres
				if(_nbLetter==0)
				{
					// The letter being chosen blinks using _cptLetter%10; earlier letters are
					// drawn steadily.
					if(_cptLetter %10<5) _img[FONT].drawFrame(g,100-45,100,_tmpLetter[0]);
				} else { if(_nbLetter==1)
				        {
						_img[FONT].drawFrame(g,100-45,100,_tmpLetter[0]);
						if(_cptLetter%10<5) _img[FONT].drawFrame(g,107-45,100,_tmpLetter[1]);
					}else { _img[FONT].drawFrame(g,100-45,100,_tmpLetter[0]);
						_img[FONT].drawFrame(g,107-45,100,_tmpLetter[1]);
						if(_cptLetter%10<5) _img[FONT].drawFrame(g,114-45,100,_tmpLetter[2]);
					}
				}
				// _cptLetter is also incremented at the top of this case, so it rises by 2 per
				// frame.
				_cptLetter++;
				
			break;
			case M_LANGUAGE:
				
				// Six flags in two columns of three, at x 34 and 88 and rows 65+30*row; the
				// selected flag uses frame 2*i and the others frame 2*i+1.
				if(_img[FLAGS]==null) _img[FLAGS]=new Image2("/gfx/flags.png",2,6,true);
				// _languageInit starts true, so the back hint and the back key stay disabled until
				// a language has been chosen once.
				if(!_languageInit)
					mu.print(g,-2,-4,9,Graphics.BOTTOM|Graphics.RIGHT);
				  
				mu.print(g,2,-4,39,Graphics.BOTTOM|Graphics.LEFT);
				
                for(_cptFlags=0;_cptFlags<6;_cptFlags++)
                   { if(_cptFlags<3) { if(_cptFlags!=_language) _img[FLAGS].drawFrame(g,34,65+30*_cptFlags,_cptFlags*2+1);
									   else _img[FLAGS].drawFrame(g,34,65+30*_cptFlags,_cptFlags*2);
					   }
					 else
                           { if(_cptFlags!=_language) _img[FLAGS].drawFrame(g,88,65+30*(_cptFlags-3),_cptFlags*2+1);
							else _img[FLAGS].drawFrame(g,88,65+30*(_cptFlags-3),_cptFlags*2);
					   }
				   }
				   
				if(_keyMap[KEY_UP]>0||_keyMap[KEY_NUM2]>0)
				{ _keyMap[KEY_UP]=-1;
					_keyMap[KEY_NUM2]=-1;
					_language--;
					if(_language<0) _language=5;
				} else { if((_keyMap[KEY_DOWN]>0||_keyMap[KEY_NUM8]>0)) 
					{
				_keyMap[KEY_DOWN]=-1;
					_keyMap[KEY_NUM8]=-1;
					_language++;
				if(_language>5) _language=0;
					
					}
				else { if( (_keyMap[KEY_RIGHT]>0||_keyMap[KEY_NUM6]>0) )
				{
				_keyMap[KEY_RIGHT]=-1;
					_keyMap[KEY_NUM6]=-1;
				// Right moves to the other column by adding 3; when that goes past 5 the
				// subtraction puts the choice back, so right in column 1 does nothing.
				_language+=3;
					
					if(_language>5) _language=(byte)(_language-3);
					
				} else  { if((_keyMap[KEY_LEFT]>0||_keyMap[KEY_NUM4]>0))
						{ _keyMap[KEY_LEFT]=-1;
							_keyMap[KEY_NUM4]=-1;
							// Left does the same toward column 0, and in column 0 it leaves the
							// choice unchanged.
							_language-=3;
							if(_language<0) _language+=3;
						}
					}
				}
				}
				if(_language<3) _img[CURSOR].drawFrame(g,20,69+30*_language,_cptCurs);
				else _img[CURSOR].drawFrame(g,74,69+30*(_language-3),_cptCurs);
						
				// Confirm stores the language code and rebuilds MultiOutPut so its texts are
				// loaded again in the new language.
				if(_ok)
				{ switch(_language)
					{
					 case 0: game_2.sLang="fr"; break;
					 case 1: game_2.sLang="de"; break;
					 case 2: game_2.sLang="en"; break;
					 case 3: game_2.sLang="es"; break;
					 case 4: game_2.sLang="it"; break;
					 case 5: game_2.sLang="pt"; break;
					}
							mu=null;
							if(_img[FLAGS]!=null) _img[FLAGS]=null;
							System.gc();
							//recharger les textes dans la nouvelle langue
						mu=new MultiOutPut(SCR_W,SCR_H,1,1);
						_menuState=M_MAIN;
						_curs=0;
						_languageInit=false;
				}
				
				if( !_languageInit && _back )
				     {
					    _menuState=M_MAIN;
						_curs=0;
						_languageInit=false;
					 }
			break;
			default:
			break;
		}
		// Cursor animation advances once per menu frame, cycling 0..3.
		_cptCurs++;
		if(_cptCurs>3) _cptCurs=0;
	}
	
	/**
	 * Game loop: each pass forces a synchronous paint, which does the frame's logic and pacing,
	 * then counts the frame; leaving the loop saves records and ends the application.
	 */
	public void run() {
		//Boucle principale jusqu'a la sortie
		while(_mainState!=S_EXIT)
		{
			// Read by paint to pace each frame to 40 ms.
			last_paint=System.currentTimeMillis();
			repaint();
			// serviceRepaints blocks until paint finishes, so _cptMain advances only after each
			// frame has run.
			serviceRepaints();
			_cptMain++;
		}
		Save_Records();
		GameExit();
		System.gc();
		midlet.destroyApp(false);
	}
	
	//Les variables
	
	boolean _ok;
	boolean _back;
	/**
	 * Text output for translated strings; the language menu replaces it and GameExit drops it.
	 */
	MultiOutPut mu=null;
	long last_paint=0;
	
	Random _rand=null;
	
	
	//Le highscore
	int _score;
	/**
	 * Five high scores kept in ascending order, lowest first.
	 */
	int _highScores[];
    /**
     * Three letters per score, stored as ASCII lowercase bytes; entry i uses bytes 3i..3i+2.
     */
    byte _names[];
	/**
	 * Letter indexes 0..25 being chosen in name entry.
	 */
	byte _tmpLetter[];
	byte _nbLetter;
	int _cptLetter;
        
	/**
	 * Selected flag 0..5: 0..2 in the left column and 3..5 in the right.
	 */
	byte _language;
	boolean _languageInit=true;
	
	
	//Date de lancement du jeu
	long _begin;
	
	
	//Les touches
	byte _keyMap[];
	
	//Son
	byte _isMusic;
	/**
	 * Music helper, created in GameInit and freed in GameExit.
	 */
	Sound music;
	/**
	 * Set after the first track loads, so later games reuse it.
	 */
	boolean _musicLoaded=false;
	//les midlets
	game_2 midlet;
	
	//Les différentes images
	Image2 _img[];
	
	//Les pastilles
	Pastille _past[];
    /**
     * Set while paint runs, so a nested paint returns at once.
     */
    boolean _paint;
    /**
     * Loop index of the flag drawing, kept as a field.
     */
    int _cptFlags;
}
