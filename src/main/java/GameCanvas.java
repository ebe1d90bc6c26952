import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas subclass that hosts the entire game: loading, input, state machine,
 * physics timers, rendering, menu handling, and persistence.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/** Treats every finished level as passed. */
	boolean skipAllowed = false;
	/** Shows the retry screen even after a passing score. */
	boolean levelLocked = false;
	/** Current level index. */
	public int levelIndex;
	public boolean ready = false;
	public boolean painting = false;
	/** Global data loading state: 0 = not loaded yet, 2 = loaded. */
	public byte introState = 2;
	/** Boolean marker for loaded. */
	public boolean loaded = false;
	/** Started. */
	public boolean started = false;
		/** Digits and marks of the score board. */
		public Image digitImage = null;
		/** Reference to the ball. */
		private BallMotion ball;					// reference to ball
	/** Pin Array. */
	private Pin pins[];						// references to pin
	/** Player bowler. */
	private Aimer bowler;					// reference to player bowler
	/** Slider. */
	private Slider arrow;						// reference to slider
		/** Reference to score board. */
		private ScoreBoard scoreboard;			// reference to scoreboard
	/** Obstacles. */
	private Bowler obstacles[];				// references to obstacles
	/** Stored State. */
	private byte savedState;					// stored state
	/** Current game state. */
	private byte state;
	/** Frame Counter. */
	private int frameCounter;
	/** Pending tick count before the next state transition. */
	private int tickDelay = 0;

	// Level state
	/** Background Image. */
	private Image backgroundImage = null;
	/** Overlay Image. */
	private Image overlayImage = null;
	/** Menu Image. */
	private Image menuImage;
	/** Best score stored for the current level. */
	private int bestScore;
	/** Second throw of the frame still available. */
	private boolean firstBall;
	/** Throw Number. */
	private int throwCount;                      // Throw number
	/** Count of pins that are currently down. */
	private int pinsDownCount;                   // Pins knocked down counter
	/** Show Scoreboard. */
	private boolean showScoreboard = false; // Scoreboard is shown
	/** Horizontal extent of the current view. */
	private int viewWidth;
	/** Vertical extent of the current view. */
	private int viewHeight;
	/** Needs Repaint. */
	public boolean needsRepaint;		// Repaint is needed
	/** Set while playing the tutorial. */
	private boolean playingTutorial = false;

	// Pop Up
	/** Hint Timer. */
	private int hintTimer = 20;
	/** Player state from the previous frame. */
	private byte lastPlayerState = 1;

	/** Colour of the lane arrows for each map. */
	public static final int arrowColors[] = { 0x0000, 0x9100, 0xFFFFAA, 0xFFFF00, 0x984A2C, 0x1157DE };
	// Position of lane arrows
	/** Arrow Positions. */
	public static final byte arrowPositions[][] = {
		{  15, 98 },  {  29, 94 },  {  44, 92 },  {  61, 90 },
		{  78, 92 },  {  93, 94 },  { 107, 98 }
	};

	/** Stored timestamp value. */
	private long timestamp = 0;
	/** High Score Page. */
	private int highScorePage = 0;
		/** Alternate animation tick value. */
		private int animTick = 0;				// timer for loop animation
		/** Blink toggle for the title screen. */
		private boolean blinkOn = true;
		/** Menu Moved. */
		private boolean menuMoved = false;

	// Title Screen - Menu / etc.
	/** Title Images. */
	public static Image titleImages[];
	// Name of level
	/** Level Names. */
	private String levelNames[] = {  "Tutorial", "Classique", "Pont", "Pieges", "Tapis", "Roches", "Lave",
		"Panique", "Bombes", "Feu", "Eclairs" };
	/** Per-level values, not used by the canvas. */
	private int levelPar[] = {  21, 18, 17, 15, 18, 12, 12, 13, 15, 8, 10 };
	// Title image index of each level
	/** Level Image Index. */
	public static int levelImageIndex[];
	/** Menu Image Index. */
	private int menuImageIndex;
	/** Title image shown blinking on the title screen. */
	private int logoFrame;
	/** Level Count. */
	private final int levelCount = 11;
	/** Selected level index. */
	public static int selectedLevel = 0;
	/** Game started. */
	public static boolean gameStarted = false;
	/** Last level. */
	public static int lastLevel;
	/** Advance level. */
	public static boolean advanceLevel = false;
	/** Level changed. */
	private boolean levelChanged;
	/** Menu Items. */
	private byte menuItems[];						// Array of menu options
	/** Menu Selection. */
	private int menuSelection[];
	/** Menu Cursor. */
	private int menuCursor;						// Cursor position in menu
	/** Menu Count. */
	private int menuCount;						// Number of menu options

	// Name of menu item
	/** Menu Labels. */
	static String menuLabels[] = { "Options", "Start", "Select", "Back",
		"New Game", "Continue", "High Scores", "Sound is Off",
		"Sound is On", "About", "Exit" };
	// Position of menu item
	/** Menu Label Pos. */
	static int menuLabelPos[][] = { { 0, 119 }, { 103, 119 }, { 0, 119 }, { 104, 119 },
		{ 5, 26 },{ 5, 26 },{ 5, 26 },{ 5, 26 },{ 5, 26 },{ 5, 26 } };

	/** Record Stores. */
	private static RecordStore recordStore = null;
		/** Record enumeration. */
		private static RecordEnumeration recordEnum = null;
	/** Global random number generator. */
	public static Random random = new Random();
	/** Score Data. */
	private static byte scoreData[];		// High score data
	/** Unlock Flags. */
	private static byte unlockData[];
		/** Settings Data. */
		public static byte settingsData[];	// Settings data
		/** Visited Data. */
	public static byte visitedData[];

	// Required score of each level
	/** Level Goals. */
	public static int levelGoals[] = {  120,120,120,150,130,130,140,150,140,0 };
	/** Render Enabled. */
	public boolean renderEnabled;

	// Pause menu
	/** Current map id. */
	private byte currentMap;						// Map of current level
		/** Pause requested. */
		boolean paused;
	/** Pause Options. */
	private byte pauseOptions[];			// Pop up menu Array
	/** Pause Cursor. */
	byte pauseCursor;								// Cursor position
	/** Pause Labels. */
	static String pauseLabels[] = { "Resume", "Main Menu", "Sound is Off", "Sound is On", "Exit" };

	/** Resume after show. */
	public static boolean resumeAfterShow = false;
	/** Help Shown. */
	public static boolean helpShown = false;

	// Victory sequence animation
	/** Splash. */
	AnimatedSprite splash;

	// Key input flags
	/** Key Action. */
	public static int keyAction;
	/** Key Held. */
	public static boolean keyHeld;

	// Stored scene when pausing
	/** Saved Scene. */
	byte savedScene;

	// Sounds
	/** Sound data. */
	private static byte soundData[][];
		/** Sound Count. */
		private static int soundCount;
	/** Audio player instance. */
	private static Sound sndCurrent = null;

	// Sprite data read from global.bin
	/** Number of sprite sets in the loaded graphics data. */
	public byte spriteCount;
	/** Sequence Counts. */
	public byte sequenceCounts[];								// Array of numbers of sequences
	/** Frame Widths. */
	public byte frameWidths[];
	/** Frame Heights. */
	public byte frameHeights[];
	/** Sprite Types. */
	public byte spriteTypes[];							// Array of sprite types
	/** Sequence Lengths. */
	public byte sequenceLengths[][];							// Array of frame counts of each sequence
	/** Frame of each step of a sequence. */
	public byte frameIds[][][];
	/** Ticks of each step of a sequence. */
	public byte frameDurations[][][];
	/** Sprite Images. */
	public Image sprites[];								// Array of sprites read from file

	/** Next level was unlocked by the last game. */
	public boolean bonusAwarded;

	// Quadratic solutions
	static int solX1;
	static int solY1;

	// Screen projection input and output
	static int lateral;
	static int depth;
	static int projectedX;
	static int projectedY;

	/** Credits page. */
	byte creditsPage;

	public GameCanvas() {
		levelChanged = false;
		renderEnabled = true;
		paused = false;
		pauseOptions = new byte[] { 0, 1, 3, 4 };
		pauseCursor = 0;
		splash = null;
		savedScene = -1;
		creditsPage = 0;
		scoreData = new byte[ 20 ];
		unlockData = new byte[ 10 ];
		settingsData = new byte[ 2 ];
		visitedData = new byte[ 10 ];
		Display.getDisplay(Bowling.instance).setCurrent(this);
		Bowling.game = this;
		new Thread(this).start();
	}

	public void initGame() {
		random.setSeed(System.currentTimeMillis());
		System.gc();

		// Load saved records
		loadRecords();

		Bowling.game.introState = 0;

		// ------------------------------------------------------------------------------------
		// Home / menu / title screen state
		try {
				menuImageIndex = 0;
				logoFrame = 7;

			// Tile Image for Level Selection
				levelImageIndex = new int[ levelCount ];
				levelImageIndex[0]  = 1;// Tutorial
				levelImageIndex[1] = 1;// Classique
				levelImageIndex[2] = 2;// Pont
				levelImageIndex[3] = 2;	// Pieges
				levelImageIndex[4] = 6;	// Tapis
				levelImageIndex[5] = 3;	// Roches
				levelImageIndex[6] = 4;	// Lave
				levelImageIndex[7] = 3;// Panique
				levelImageIndex[8] = 1;// Bombes
				levelImageIndex[9] = 5;	// Feu
				levelImageIndex[10] = 5;// Eclairs

			// Menu
				menuItems = new byte[ 8 ];
				menuSelection = new int[ 2 ];
				menuCursor = 0;

			state = 0;

			timestamp = System.currentTimeMillis();

			// Load title screen images to memory
			loadTitleImages( -1 );	// -1 = load first and last images
		} catch ( Exception ex ) {
		}
		// ------------------------------------------------------------------------------------
			selectPrimary();
		buildMenu();

		// ------------------------------------------------------------------------------------
		// Game objects
			ball = new BallMotion();
		bowler = new Aimer();
		arrow = new Slider();

		pins = new Pin[ 10 ];
		for ( int z = 0; z < 10; ++z )
			pins[ z ] = new Pin();

			scoreboard = new ScoreBoard();

		if ( introState == 0 ) {
			loadGlobalData();
			introState = 2;
		}

		ready = true;

			needsRepaint = false;
	}

	/**
	 * Load sprite and sound data from file: global.bin.
	 */
	public void loadGlobalData() {
		try {
			// [SOUND DATA] [SPRITE DATA] - All game sprites and sounds.

			System.gc();
			DataInputStream is = new DataInputStream( this.getClass().getResourceAsStream( "/global.bin" ) );

			// Load sound and sprite data
			loadSoundData( is );
			loadSpriteData( is );

			is.close();

			SpriteSheet.loadFirstImages();

			viewWidth = 128;
			viewHeight = 128;

			// Initialize game objects
			for ( int z = 10; z > 0; --z )
				pins[ z - 1 ].init( (byte)z );
			bowler.setupBall();
			ball.initSprites();
			arrow.setupSprite();

			is.close();
		} catch ( Exception ex ) {
		}
		scoreboard.init();

		for ( int a = 0; a < 10; ++a )
			scoreboard.frameSprites[ a ].active = false;

		loaded = true;
	}

	/**
	 * Load Level.
	 */
	public void loadLevel() {
		try {
			// Load data according Level map
					loadLevelMap();

		// Create obstacles
			switch ( levelIndex ) {
				// Classique
				case 0:
					obstacles = new Bowler[ 0 ];
					break;

				// Pont
				case 1:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)0 );
					break;

				// Pieges
				case 2:
					obstacles = new Bowler[ 2 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)1 );
					obstacles[ 1 ] = new Bowler();
					obstacles[ 1 ].setPhase( (byte)1 );
					break;

				// Tapis
				case 3:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)3 );
					break;

				// Roches
				case 4:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)2 );
					break;

				// Lave
				case 5:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)4 );
					break;

				// Panique
				case 6:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)8 );
					break;

				// Bombes
				case 7:
					obstacles = new Bowler[ 1 ];
					obstacles[ 0 ] = new Bowler();
					obstacles[ 0 ].setPhase( (byte)7 );
					break;

				// Feu
				case 8:
					obstacles = new Bowler[ 3 ];
					for ( int q = 0; q < 3; ++q ) {
						obstacles[ q ] = new Bowler();
						obstacles[ q ].setPhase( (byte)5 );
					}
					break;

				// Eclairs
				case 9:
					obstacles = new Bowler[ 1 ];
					for ( int q = 0; q < 1; ++q ) {
						obstacles[ q ] = new Bowler();
						obstacles[ q ].setPhase( (byte)6 );
					}
					break;

				default:
					break;
			}

			started = true;
			state = 123;
		} catch ( Exception ex ) {
		}
	}

	/**
	 * Activates the obstacles of the current level for a new throw.
	 */
	private void setupLevelObjects() {
		switch ( levelIndex ) {
			case 1:  // Pont
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)6 );
				break;

			case 2:  // Pieges
				obstacles[ 0 ].stage = 0;
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)4 );
				obstacles[ 1 ].stage = 1;
				obstacles[ 1 ].sprite.active = true;
				obstacles[ 1 ].scheduleState( (byte)4 );
				break;

			case 3:  // Tapis
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)8 );
				break;

			case 4:  // Roches
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)10 );
				break;

			case 5:  // Lave
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)12 );
				break;

			case 6:  // Panique
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)25 );
				break;

			case 7:  // Bombes
				obstacles[ 0 ].scheduleState( (byte)23 );
				break;

			case 8:  // Feu
				obstacles[ 0 ].stage = 0;
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)18 );
				obstacles[ 1 ].stage = 1;
				obstacles[ 1 ].sprite.active = false;
				obstacles[ 1 ].scheduleState( (byte)20 );
				obstacles[ 2 ].stage = 2;
				obstacles[ 2 ].sprite.active = true;
				obstacles[ 2 ].scheduleState( (byte)19 );
				break;

			case 9:  // Eclairs
				obstacles[ 0 ].sprite.active = true;
				obstacles[ 0 ].scheduleState( (byte)21 );
				break;

			default:
				break;
		}
	}

	/**
	 * Turns the obstacles of the current level off after a throw.
	 */
	private void clearLevelObjects() {
		switch ( levelIndex ) {
			case 1:  // Pont
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)7 );
				break;

			case 2:  // Pieges
				obstacles[ 0 ].stage = 0;
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)5 );
				obstacles[ 1 ].stage = 1;
				obstacles[ 1 ].sprite.active = false;
				obstacles[ 1 ].scheduleState( (byte)5 );
				break;

			case 3:  // Tapis
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)9 );
				break;

			case 4:  // Roches
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)11 );
				break;

			case 5:  // Lave
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)13 );
				break;

			case 6:  // Panique
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)0 );
				break;

			case 7:  // Bombes
				obstacles[ 0 ].scheduleState( (byte)24 );
				break;

			case 8:  // Feu
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)0 );
				obstacles[ 1 ].sprite.active = false;
				obstacles[ 1 ].scheduleState( (byte)0 );
				obstacles[ 2 ].sprite.active = false;
				obstacles[ 2 ].scheduleState( (byte)0 );
				break;

			case 9:  // Eclairs
				obstacles[ 0 ].sprite.active = false;
				obstacles[ 0 ].scheduleState( (byte)0 );
				break;

			default:
				break;
		}
	}

	public void loadLevelMap() {
		try {

			backgroundImage = null;
			overlayImage = null;
			System.gc();
		}
		catch( Exception ex ) {
		}

		try {
			byte mapIdx[] = new byte[ 30 ];
			DataInputStream is = new DataInputStream( this.getClass().getResourceAsStream( "/maps2.bin" ) );

			int len = is.read();

			is.readFully( mapIdx, 0, len * 2 );

			currentMap = mapIdx[ levelIndex * 2 ];
			byte mapTileImage = mapIdx[ levelIndex * 2 + 1 ];

			// Read map data
			byte t[] = new byte[2];
			byte b[] = null;
			short length;

				System.gc();

		int mapCount = is.read();

		// Load the background of this level, skip the others
		for ( byte i = 0; i < mapCount; ++i ) {
			is.readFully( t );
			length = this.readShort( t[1], t[0] );

			if ( i == currentMap ) {
				b = new byte[ length ];
				is.readFully( b, 0, length );
				backgroundImage = Image.createImage( b, 0, length );
			} else {
				is.skipBytes( length );
			}
		}

		// Level 1 has an extra overlay image
			if ( levelIndex == 1 ) {
				is.readFully( t );
				length = this.readShort( t[1], t[0] );
				b = new byte[ length ];
				is.readFully( b, 0, length );
				overlayImage = Image.createImage( b, 0, length );
			}

			is.close();

			b = null;
			is = null;
			System.gc();
		} catch ( Exception ex ) {
		}
	}

	/**
	 * Start the tutorial.
	 */
	public void startLevel() {
		// Load data & objects based on level
		int tempLevel = levelIndex;

		levelIndex = 0;
		this.loadLevel();

		levelIndex = tempLevel;

		// Initialize ScoreBoard
		scoreboard.reset();

		// Initialize number of shots
		throwCount = 0;

		// First throw of the frame
		firstBall = true;

		// Reset key flags
		keyHeld = false;

		// Pins that have been knocked down
		pinsDownCount = 0;

		// ScoreBoard information not shown yet
		showScoreboard = false;

			// Clear and init objects, Ball
			ball.scheduleState( (byte)1 );
			ball.tick();

			// Pins
			for ( int d = 0; d < 10; ++d )
				pins[ d ].tick();

		// Slider
		arrow.scheduleState( (byte)1 );
		arrow.tick();

		// bowler
		bowler.scheduleState( (byte)1 );
		bowler.tick();

			// Pins
			for ( int d = 0; d < 10; ++d ) {
				pins[ d ].scheduleState( (byte)4 );
				pins[ d ].sprite.active = true;
			}

			// Bowler
			bowler.body.visible = false;

				// Arrow
				arrow.body.visible = true;

				// Ball
				ball.sprite.active = false;
			obstacles = new Bowler[ 0 ];

			++throwCount;

			state = 101;
		needsRepaint = true;
		playingTutorial = true;
	}

	private void updateGame() {
		// While the delay is above zero the game logic waits
		--tickDelay;
		if ( tickDelay > 0 ) return;
		tickDelay = 0;

		switch ( state ) {
			// IN GAME playing
			case 100:
				state = 101;
				break;

			case 101: {
				byte s = bowler.state;

				if ( s == 3 || s == 2 )
					arrow.scheduleState( (byte)2 );

				if ( s == 1 )
					bowler.lineX = arrow.offset + 64;

				if ( ( s == 4 ) && bowler.body.visible ) {
									bowler.body.visible = false;
					arrow.scheduleState( (byte)3 );
				}

				// Arrow at end of bowl
				if ( arrow.state == 4 ) {
					ball.scheduleState( (byte)2 );
					ball.launch( arrow.offset, bowler.aim, bowler.spin,
						bowler.power );
					ball.sprite.active = true;

					for ( int d = 0; d < 10; ++d )
						if ( pins[ d ].state == 1 )
							pins[ d ].scheduleState( (byte)4 );

					bowler.scheduleState( (byte)0 );
					state = 116;
				}

				if ( lastPlayerState != s ) {
					hintTimer = 20;
				}
				lastPlayerState = s;
			}
			break;

			case 103:
				// Hide the pop up after a while
				if ( ++frameCounter > 60 ) {
					state = 107;
					frameCounter = 0;
				}
				break;

			case 106:	// Level Complete! Show result.
				++frameCounter;
				break;

			case 107:	// Reset score
				throwCount = 0;
				scoreboard.reset();

				ball.scheduleState( (byte)1 );
				state = 108;
				break;

			case 108:
				for ( int d = 0; d < 10; ++d )
					pins[ d ].scheduleState( (byte)4 );

				// Next frame
				++throwCount;

				firstBall = true;
				state = 111;
				break;

			case 109:
				ball.scheduleState( (byte)0 );
				break;

			case 111:
				setupLevelObjects();

				// Reset all keys have been touched
				keyHeld = false;

				// Number of knocked down
				pinsDownCount = 0;

				// ScoreBoard is not shown
				showScoreboard = false;

							// Reset ball
				ball.scheduleState( (byte)1 );

				// Reset slider
				arrow.scheduleState( (byte)1 );

				// Reset bowler
				bowler.scheduleState( (byte)1 );

				// Reset pins
				for ( int d = 0; d < 10; ++d ) {
					if ( pins[ d ].state == 4 )		// Not knocked down
						pins[ d ].sprite.active = true;
				}

				// Hide Bowler
				bowler.body.visible = false;

						// Show the launch arrow
						arrow.body.visible = true;

						// Reset shooting ball
						ball.sprite.active = false;

				state = 114;
				break;

			// Count the fallen pins and update the score board
			case 112:
				++frameCounter;
				if ( frameCounter >= 5 ) {
					if ( frameCounter == 5 ) {
						for ( int d = 0; d < 10; ++d )
							if ( pins[ d ].state != 4 ) {
								pins[ d ].scheduleState( (byte)6 );
								pins[ d ].sprite.active = true;
								++pinsDownCount;
							}

						// Put result on score board
						scoreboard.setFrame( throwCount, firstBall );
						scoreboard.recordThrow( throwCount, firstBall,
							pinsDownCount );
						scoreboard.scheduleState( (byte)1 );

									showScoreboard = true;

						clearLevelObjects();
					}

					if ( scoreboard.state != 3 )
					if ( scoreboard.state == 2 ) {
						frameCounter = 0;

						if ( playingTutorial )
							scoreboard.scoreReady = true;

						if ( scoreboard.scoreReady ) {
							bonusAwarded = this.isLevelLocked( levelIndex + 1 );
							// Check if level is unlocked
							this.checkLevelUnlock( levelIndex,
								scoreboard.frameScores[ 9 ] );

							// Locked before, unlocked now
							if ( bonusAwarded && !this.isLevelLocked( levelIndex + 1 ) )
								bonusAwarded = true;
							else
								bonusAwarded = false;


							if ( scoreboard.frameScores[ 9 ] > bestScore )
								this.setLevelScore( levelIndex,
									scoreboard.frameScores[ 9 ] );

							// Move to result screen
							state = 106;
							frameCounter = 0;
						}
						else if ( ( !firstBall ) || ( pinsDownCount >= 10 ) )
							state = 108;
						else {	// Second throw
							state = 111;
							firstBall = false;
						}

						for ( int d = 0; d < 10; ++d ) {
							if ( pins[ d ].state != 6 ) {
								pins[ d ].scheduleState( (byte)4 );
							}
							pins[ d ].sprite.active = false;
						}

						showScoreboard = false;
					}
				}
				break;

			case 114: {
				byte s = bowler.state;

				if ( s == 3 || s == 2 )
					arrow.scheduleState( (byte)2 );

				if ( s == 1 )
					bowler.lineX = arrow.offset + 64;

				if ( ( s == 4 ) && bowler.body.visible ) {
					bowler.body.visible = false;
					arrow.scheduleState( (byte)3 );
				}

				// Arrow at end of bowl
				if ( arrow.state == 4 ) {
					ball.scheduleState( (byte)2 );
					ball.launch( arrow.offset, bowler.aim, bowler.spin,
						bowler.power );
					ball.sprite.active = true;

					for ( int d = 0; d < 10; ++d )
						if ( pins[ d ].state == 1 )
							pins[ d ].scheduleState( (byte)4 );

					bowler.scheduleState( (byte)0 );

					playSound( 3, 20 );
					state = 116;
				}

				if ( levelIndex == 7 ) {
					// Test the obstacle against the ball position at the arrow
					ball.ballX = arrow.x + 8;
					ball.ballY = 101;

					if ( obstacles[ 0 ].collide( ball ) ) {
						arrow.scheduleState( (byte)5 );
										bowler.body.visible = false;
						bowler.scheduleState( (byte)4 );
						state = 116;
					}
				}
			}
			break;

			case 116:
				if ( ball.state == 3 )
					this.checkBallCollisions();

				if ( ball.state == 2 )
					this.updateObstacles();

				if ( ball.state == 5 ) {
					ball.scheduleState( (byte)1 );
					ball.sprite.active = false;

					frameCounter = 0;
					state = 112;

					playSound( -1, 1 );	// Stop sound
				}
				break;

			case 121:
				bestScore = this.getLevelScore( levelIndex );

				if ( levelIndex != 9 )
					state = 103;
				else
					state = 107;

				// This level has been visited
				this.markLevelVisited( levelIndex );
				break;

			case 123:
				// Reset object state & animation
				arrow.scheduleState( (byte)0 );
				ball.scheduleState( (byte)0 );
				bowler.scheduleState( (byte)0 );
				scoreboard.scheduleState( (byte)0 );

				for ( int d = 0; d < 10; ++d ) {
					pins[ d ].scheduleState( (byte)0 );
					pins[ d ].sprite.active = false;
				}

				// First time this level.
				if ( !this.isLevelVisited( levelIndex ) ) {
					state = 121;
					frameCounter = 0;
				}
				else {
					bestScore = this.getLevelScore( levelIndex );

					if ( this.isLevelLocked( this.levelIndex + 1 ) ) {
						// Show the goal pop up while the next level is locked
						state = 103;
						frameCounter = 0;
					} else
						state = 107;
				}

				needsRepaint = true;
				playingTutorial = false;
				break;

			// Switch back to level selection
			case 124:
				gameStarted = false;
				arrow.scheduleState( (byte)0 );
				ball.scheduleState( (byte)0 );
				bowler.scheduleState( (byte)0 );
				scoreboard.scheduleState( (byte)0 );

				for ( int d = 0; d < 10; ++d )
					pins[ d ].scheduleState( (byte)0 );

				for ( int d = 0; d < obstacles.length; ++d )
					obstacles[ d ].scheduleState( (byte)0 );

				state = 122;
				returnToLevelSelect();
				break;

			default:
				break;
		}	// switch

		// Update ball
		ball.tick();

		// Update bowler
		bowler.tick();

		// Update arrow
		arrow.tick();

		// Update pins
		for ( int d = 0; d < 10; ++d )
			pins[ d ].tick();

		// Update animation objects in level
		for ( int d = 0; d < obstacles.length; ++d )
			obstacles[ d ].tick();

		// Update ScoreBoard
		scoreboard.tick();

		return;
	}

	/**
	 * Lets the level obstacles react to the moving ball.
	 */
	private void updateObstacles() {
		for ( int d = 0; d < obstacles.length; ++d )
			obstacles[ d ].collide( ball );
	}

	/**
	 * Scan all pins after ball interaction.
	 */
	private void checkBallCollisions() {
		int id;

		for ( int d = 0; d < 10; ++d ) {
			id = pins[ d ].state;
		if ( id == 4 ) {	// Standing pin
			// Check collision ball & pin
			if ( this.hitPin( ball, pins[ d ],
				bowler.power, bowler.spin ) ) {

				// Begin shining star
				ball.rightSprite.setSequence( (byte)1 );
				ball.rightSprite.x = (short)( ball.ballX -12
					- 5 );
				ball.rightSprite.y = (short)( ball.ballY
					- 12 );
				ball.rightSprite.active = true;
			}
		}

		// A falling pin may knock down the two pins behind it
		if ( id == 2 ) {
			switch ( d ) {
				case 0:
				this.knockPin( pins[ 0 ], pins[ 1 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 0 ], pins[ 2 ], false,
					bowler.power, bowler.spin );
				break;

				case 1:
				this.knockPin( pins[ 1 ], pins[ 3 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 1 ], pins[ 4 ], false,
					bowler.power, bowler.spin );
				break;

				case 2:
				this.knockPin( pins[ 2 ], pins[ 4 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 2 ], pins[ 5 ], false,
					bowler.power, bowler.spin );
				break;

				case 3:
				this.knockPin( pins[ 3 ], pins[ 6 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 3 ], pins[ 7 ], false,
					bowler.power, bowler.spin );
				break;

				case 4:
				this.knockPin( pins[ 4 ], pins[ 7 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 4 ], pins[ 8 ], false,
					bowler.power, bowler.spin );
				break;

				case 5:
				this.knockPin( pins[ 5 ], pins[ 8 ], true,
					bowler.power, bowler.spin );
				this.knockPin( pins[ 5 ], pins[ 9 ], false,
					bowler.power, bowler.spin );
				break;

				default:
				break;
			}

			pins[ d ].speed = 0;
		}
	}	// for
	}

	void onDialogAction( byte action ) {
		switch ( action ) {
			case 0:
				this.paused = false;
				needsRepaint = true;
				break;

				case 1:
					this.savedState = this.state;
					state = 8;

				renderEnabled = true;
				this.paused = true;
							needsRepaint = false;
				break;

			case 2:	// Turn on
				settingsData[ 0 ] = 1;
				this.updateSoundSetting();
				playSound( 18, 1 );
				break;

			case 3:	// Turn off
				settingsData[ 0 ] = 0;	// Position 0 = sound
				this.updateSoundSetting();
				break;

			case 4:		// Exit
				this.savedState = state;

				state = 7;
				renderEnabled = true;
				break;

			default:
				break;
		}
	}

	/**
	 * In response to sound setting, update the popup sound menu.
	 */
	public void updateSoundSetting() {
		if ( settingsData[ 0 ] == 0 )
			pauseOptions[ 2 ] = 2; // "Sound is Off"
		else
			pauseOptions[ 2 ] = 3;
	}

	public void run() {
		this.initGame();

			try {
				for ( long ticks = 0; state != 125; ) {
					ticks = System.currentTimeMillis();

					// Draw
					this.repaint();
					this.serviceRepaints();

					// Open the pause menu after the canvas was shown again
					if ( resumeAfterShow && !paused )
						if ( backgroundImage != null ) {

							needsRepaint = false;
							paused = true;
							savedScene = state;
							resumeAfterShow = false;
						}

					ticks = System.currentTimeMillis() - ticks;

					// One frame every 80ms
					if ( ticks < 80 )
						Thread.sleep( 80 - ticks );
				}
			}
			catch ( Exception ex ) { }

			Bowling.instance.destroyApp( true );
	}

	/**
	 * Repaint the screen. In game, the game logic is updated first.
	 */
	public void paint( Graphics g ) {
		painting = true;

		if ( state == 0 ||  state == 1 || state == 2
			|| state == 5 || state == 3
			|| state == 4 || state == 6
			|| state == 7 || state == 8 ) {

					if ( !renderEnabled ) {
					painting = false;
					return;
				}

			if ( state == 0 ) {
				try {
					// Draw logo
					Image logo = Image.createImage( "/gft.png" );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 128 );
					g.drawImage( logo, 64, 64, (int)(Graphics.HCENTER |Graphics.VCENTER) );
				} catch ( Exception ex ) {
				}
					if ( ( System.currentTimeMillis() - timestamp ) > 2000 ) {
						state = 6;
						frameCounter = 0;
					}
			} else
			if ( state == 6 ) {
				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.drawString( "Do you want to", 64, 50,
					(int)(Graphics.HCENTER | Graphics.TOP) );
				g.drawString( "enable sound in game?", 64, 78,
					(int)( Graphics.HCENTER | Graphics.BOTTOM) );
				g.drawString( "Yes", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				g.drawString( "No", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
			} else
			if ( state == 7 ) {
				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.drawString( "Do you want to", 64, 50,
					(int)(Graphics.HCENTER | Graphics.TOP) );
				g.drawString( "quit game?", 64, 78,
					(int)( Graphics.HCENTER | Graphics.BOTTOM) );
				g.drawString( "Yes", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				g.drawString( "No", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
			} else
			if ( state == 8 ) {
				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.drawString( "To Main menu?", 64, 64,
					(int)(Graphics.HCENTER | Graphics.TOP) );
				g.drawString( "Yes", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				g.drawString( "No", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
			} else
			if ( state == 1 ) {// Title screen
				if ( titleImages[ 0 ] != null )
					g.drawImage( titleImages[ 0 ], 0, 0, (int)( Graphics.LEFT | Graphics.TOP) );

				if ( (animTick++ % 4) == 0 )
					blinkOn = !blinkOn;
				if ( blinkOn )
					g.drawImage( titleImages[ logoFrame ], 107, 120,(int)( Graphics.LEFT | Graphics.TOP) );

				if ( frameCounter++ == 0 )
					playSound( 17, 1 );
			} else
			if ( state == 2 ) {	// Menu Selection

				if ( menuMoved ) {
					playSound( 12, 1 );
					menuMoved = false;
				}

				if ( titleImages[ menuImageIndex ] != null )
					g.drawImage( titleImages[ menuImageIndex ], 0, 0, (int)( Graphics.LEFT | Graphics.TOP) );

				g.setColor( 0xFFFFFF );

				// Blinking arrow
				++frameCounter;
				if ( ( frameCounter % 6 ) == 0 ) {
					drawDownArrow( g, 114, 121, 2 );
				}

				//Show name of menu
				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.drawString( "< " + menuLabels[ menuItems[ menuCursor ] ]
					+ " >", 64, 107, (int)( Graphics.HCENTER | Graphics.TOP)  );
				} else
			if ( state == 5 ) {	// Select Level
				if ( titleImages[ menuImageIndex ] != null )
					g.drawImage( titleImages[ menuImageIndex ], 0, 0, (int)( Graphics.LEFT | Graphics.TOP) );

				if ( titleImages[ levelImageIndex[ selectedLevel ] ] == null )
					loadTitleImages( 1 );

				if ( advanceLevel ) {
					++selectedLevel;
					if ( selectedLevel >= levelCount )
						selectedLevel = levelCount - 1;
					advanceLevel = false;
					levelChanged = true;
				}
				// Frame with blue title bar
				g.setColor( 0xFFFFFF );
				g.drawRect( 24, 26, 80, 76 );
				g.drawLine( 24, 44, 103, 44 );

				g.setColor( 0x0000FF );
				g.fillRect( 25, 27, 79, 17 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.drawString( "Select Level", 35, 31, (int)( 0 ) );

				blendRegion( g, ( byte )5, (short)0x7fff, 25, 45, 79, 8 );
				blendRegion( g, ( byte )5, (short)0x7fff, 25, 53, 15, 26 );
				blendRegion( g, ( byte )5, (short)0x7fff, 88, 53, 16, 26 );
				blendRegion( g, ( byte )5, (short)0x7fff, 25, 79, 79, 23 );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM ) );

				g.setColor( 0x000000 );
				if ( selectedLevel != 0 )
					this.drawUpArrow( g, 59, 48, 2 );

				if ( selectedLevel != ( levelCount - 1) )
					this.drawDownArrow( g, 59, 98, 2 );

				if ( selectedLevel == 0 || !this.isLevelLocked( selectedLevel - 1 ) ) {
					try {
						g.drawImage( titleImages[ levelImageIndex[ selectedLevel ] ], 40, 53, Graphics.TOP | Graphics.LEFT );
					}
					catch ( Exception ex ) {
					}

					g.setColor( 0x000080 );
					g.drawString( levelNames[ selectedLevel ], 64, 81, (int)(
						Graphics.TOP | Graphics.HCENTER ) );
				} else {
					// Level locked
					try {
						g.drawImage( titleImages[ levelImageIndex[ selectedLevel ] ], 40, 53, Graphics.TOP | Graphics.LEFT );

						// Darken the level picture
						blendRegion( g, ( byte )4, (short)0x000, 40, 53, 48, 26 );

						// Mark cross
						int c = g.getColor();
						g.setColor( 0xFF0000 );
						g.drawLine( 41, 54, 86, 77 );
						g.drawLine( 42, 54, 86, 76 );
						g.drawLine( 41, 55, 85, 77 );

						g.drawLine( 41, 77, 86, 54 );
						g.drawLine( 41, 76, 85, 54 );
						g.drawLine( 42, 77, 86, 55 );
						g.setColor( c );

					} catch ( Exception ex ) {
					}

					g.setColor( 0x000080 );
					g.drawString( levelNames[ selectedLevel ], 64, 81, (int)( Graphics.TOP | Graphics.HCENTER) );
				}

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.setColor( 0xFFFFFF );

				g.drawString( "Ok", 113, 118, (int)( 0 ) );
				g.drawString( "Back", 1, 118, (int)( 0 ) );
			} else
			if ( state == 3 ) {	// Credits
				this.drawCredits( g, creditsPage );

					if ( ( System.currentTimeMillis() - timestamp ) > 5000 ) {
					timestamp = System.currentTimeMillis();
					++creditsPage;
					if ( creditsPage == 4 )
						onMenuAction( menuSelection[ 1 ] );
				}
			} else
			if ( state == 4 ) {	// High Scores
				// Draw highscore with blue background
				g.setColor( 7, 61, 141 );
				g.fillRect( 0, 0, 128, 128 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM ) );
				g.drawString( "High Scores", 28, 14,(int)(  Graphics.LEFT | Graphics.TOP ) );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL ) );

				int l, delta;

				for ( int d = 0; d < 5; ++d ) {
					// Best result of the level
					l = ( d + 5 * highScorePage ) > 9 ? 9 : d + 5 * highScorePage;
					l = this.getLevelScore( l );

					g.drawString( levelNames[ d + highScorePage*5 + 1 ],
						30, 39 + d * 14, (int)( 0 ) );

					if ( l >= 100 )
						delta = 7;
					else if ( l >= 10 )
						delta = 0;
					else
						delta = -7;

					g.drawString( String.valueOf( l ), 88 - delta, 39 + d * 14,
						(int)( Graphics.LEFT | Graphics.TOP ) );
				}

				// Arrow area
				if ( highScorePage == 1 )
					this.drawUpArrow( g, 60, 109, 2 );
				else
					this.drawDownArrow( g, 60, 109, 2 );
			}

			// Soft key labels
			if ( state == 4 ) {
				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );

				if ( menuSelection[ 0 ] != -1 )
					g.drawString( menuLabels[ menuSelection[ 0 ] ], menuLabelPos[ menuSelection[ 0 ] ][ 0 ],
						menuLabelPos[ menuSelection[ 0 ] ][ 1 ], (int)( Graphics.LEFT | Graphics.TOP ) );

				if ( menuSelection[ 1 ] != -1 )
					g.drawString( menuLabels[ menuSelection[ 1 ] ], menuLabelPos[ menuSelection[ 1 ] ][ 0 ],
						menuLabelPos[ menuSelection[ 1 ] ][ 1 ], (int)( Graphics.LEFT | Graphics.TOP ) );
			}
		} else {	// In game
			try {
				if ( this.paused ) {
					pauseOptions[ 2 ] = settingsData[ 0 ] == 1 ? (byte)3 : (byte)2;
					drawOptionDialog( g, "Paused", pauseCursor, 3, pauseLabels, pauseOptions );
					return;
				}

				this.updateGame();

				if ( !this.needsRepaint )
					return;

				if ( this.state == 124 )
					return;

				if ( this.state == 106 ) {
					if ( !this.playingTutorial )
						try {
							if ( this.scoreboard.frameScores[ 9 ] >= this.levelGoals[ this.levelIndex ] && this.bonusAwarded == true
								|| levelIndex == 9 || skipAllowed ) {
								backgroundImage = null;

								System.gc();

								if ( frameCounter == 0 ) {
									playSound( 20, 1 );	// Victory song
								}

								// Display sequence animation
								if ( frameCounter == 0 && splash == null ) {
									SpriteSheet.loadSecondImages();

									splash = new AnimatedSprite( (char)2, (char)1 );
								}

								if ( frameCounter == 0 && levelIndex == 9 )
									splash.setAnim( (char)2, (char)0 );

								g.fillRect( 0, 0, 128, 128 );
								splash.draw( levelIndex != 9 ? 0 : -27, 0, 0, g );
								splash.advance( false );

									// At end of the animation, switch back to level selection
									if ( ( levelIndex < 9 && this.frameCounter >= 48 )
										|| ( levelIndex == 9 && frameCounter >= 56 )
										) {

										this.state = 124;
										gameStarted = false;

										splash = null;
										SpriteSheet.unloadImages();

										this.returnToLevelSelect();
									}
								} else
							if ( ( this.scoreboard.frameScores[ 9 ] >= this.levelGoals[ this.levelIndex ] )
								&& this.levelLocked == false ) {
								if ( this.scoreboard.frameScores[ 9 ] >= this.levelGoals[ this.levelIndex ]
									|| levelIndex == 9 ) {
									if ( bonusAwarded == false ) {
										// Return to level selection
										this.state = 124;
									}
								}
							} else {
								if ( frameCounter == 0 )
									this.playSound( 19, 1 );

								// Re-try
								g.setColor( 0x000000 );
								g.drawRect( 10, 38, 107, 51 );
								g.setColor( 0xFFFFFF );
								g.fillRect( 11, 39, 106, 50 );
								g.setColor( 0x000000 );
								g.drawRect( 12, 40, 103, 47 );
								g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,
									Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
								g.drawString(
									"Points: " + this.scoreboard.frameScores[ 9 ]
									+ "/" + this.levelGoals[ this.levelIndex ],
									64, 42,
									(int)( Graphics.HCENTER | Graphics.TOP) );
								g.drawString( "Too Bad !", 64, 56,
									(int) ( Graphics.HCENTER | Graphics.TOP) );
								g.drawString( "Start again !", 64, 70,
									(int)( Graphics.HCENTER | Graphics.TOP) );
							}
						} catch ( Exception ex ) {
						}
					else {
						// Lane background
						if ( backgroundImage != null  ) {
							g.drawImage( backgroundImage, 0, 0, 0 );
							DirectUtils.getDirectGraphics( g ).drawImage( backgroundImage, 64, 0, 0, DirectGraphics.FLIP_HORIZONTAL );	// mirrored right half
						}

						scoreboard.cheerLine.draw( g, 0, 0, 128, 128  );
						scoreboard.cheerSprite.draw( g, 0, 0, 128, 128  );
						scoreboard.cheerSprite.advance();

						g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_LARGE ) );
						g.setClip( 0, 0, 128, 128  );
						g.drawString( "Good luck!", 64, 75, (int)( Graphics.HCENTER | Graphics.TOP) );
					}
				} else {
					// Lane background
					if ( this.state != 121 ) {
						g.drawImage( backgroundImage, 0, 0, 0 );
						DirectUtils.getDirectGraphics( g ).drawImage( backgroundImage, 64, 0, 0, DirectGraphics.FLIP_HORIZONTAL );	// mirrored right half

						// Lane arrows
						g.setColor( arrowColors[ currentMap ] );
						for ( int d = 0; d < 7; ++d )
							this.drawUpArrow( g, arrowPositions[ d ][ 0 ], arrowPositions[ d ][ 1 ], 1 );

						if ( levelIndex == 1 && overlayImage != null )
							g.drawImage( overlayImage, 0, 66, Graphics.TOP | Graphics.LEFT );
					}

					if ( ( levelIndex == 1 ) || ( levelIndex == 2 )
						|| ( levelIndex == 3 ) ) {
						for ( int d = 0; d < obstacles.length; ++d )
							if ( obstacles[ d ].sprite.active
								|| levelIndex == 1 )
								obstacles[ d ].sprite.draw( g, 0, 0, 128, 128  );
					}

					// List of pins
					for ( int d = 9; d >= 0; --d ) {
						if ( pins[ d ].sprite.active )
							pins[ d ].sprite.draw( g, 0, 0, 128, 128  );

						if ( pins[ d ].sprite.currentSeq != 0 )
							this.drawCursor( g, 0, 0,
							Pin.landPositions[ d ][ 0 ],
							Pin.landPositions[ d ][ 1 ] );
					}

					g.setColor( 0x000000 );
					if ( ( levelIndex == 4 ) || ( levelIndex == 5 ) || ( levelIndex == 6 ) ||
						( levelIndex == 8 ) || ( levelIndex == 9 ) ) {
						for ( int d = 0; d < obstacles.length; ++d )
							if ( obstacles[ d ].sprite.active )
								obstacles[ d ].sprite.draw( g, 0, 0, 128, 128  );
					}

					if ( bowler.state != 6 ) {
						if ( bowler.body.visible )
							bowler.body.draw( bowler.body.posX,
								bowler.body.posY, 0, g );
					} else {
						this.bowler.drawAim( g, 0, 0, 128, 128 );
					}

					// Hide the ball past the lane end
					if ( ball.sprite.y > 107 )
						ball.sprite.active = false;

					// Ball held at the arrow
					if ( ( arrow.body.cell >= 14 && arrow.body.cell <= 16 ) ) {
						ball.sprite.x = (short)( arrow.body.posX + 16 );
						ball.sprite.y = 107;
						ball.sprite.draw( g, 0, 0, 128, 128  );
					}

					if ( ball.sprite.active )
						ball.sprite.draw( g, 0, 0, 128, 128  );

					ball.paint( g, 0, 0, 128, 128  );

					if ( arrow.body.visible )
						arrow.body.draw( arrow.body.posX,
							arrow.body.posY, 0, g );

					// Level 7 counter
					if ( levelIndex == 7 && !playingTutorial ) {
						g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_LARGE ) );
						g.setClip( 113, 105, 15, 23 );
						g.drawChar( (char)( obstacles[ 0 ].stage + '0' ), 113,
							105, Graphics.TOP | Graphics.LEFT );
					}

					if ( this.showScoreboard )
						this.scoreboard.paint( g, 0, 0, 128, 128  );

					if ( this.state == 101 ) {
						byte s = this.bowler.state;

						g.setClip( 0, 0, 128, 128  );
						g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,
							Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );

						if ( helpShown )
						switch ( s ) {
							case 1:
								g.drawRect( 2, 9, 123, 61 );
								g.setColor( 0xFF, 0xFF, 0xFF );
								g.fillRect( 3, 10, 122, 60 );
								g.setColor( 0, 0, 0 );
								g.drawString( "Welcome! Try to", 64, 11,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "move Rayman with", 64, 25,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "the 4 and 6 key,", 64, 39,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "press 5 to confirm.", 64, 53,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								break;

							case 2:
								g.drawRect( 2, 9, 123, 47 );
								g.setColor( 0xFF, 0xFF, 0xFF );
								g.fillRect( 3, 10, 122, 46 );
								g.setColor( 0, 0, 0 );
								g.drawString( "Then, choose", 64, 11,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "spin effect,", 64, 25,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "press 5 to confirm.", 64, 39,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								break;

							case 3:
								g.drawRect( 2, 9, 123, 47 );
								g.setColor( 0xFF, 0xFF, 0xFF );
								g.fillRect( 3, 10, 122, 46 );
								g.setColor( 0, 0, 0 );
								g.drawString( "Finally, choose", 64, 11,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "the power, press 5",
									64, 25,	(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "to launch the ball.",
									64, 39, (int)( Graphics.TOP | Graphics.HCENTER) );
								break;

							case 6:
								g.drawRect( 2, 9, 123, 47 );
								g.setColor( 0xFF, 0xFF, 0xFF );
								g.fillRect( 3, 10, 122, 46 );
								g.setColor( 0, 0, 0 );
								g.drawString( "Launch in", 64, 11,
									(int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( " your direction,",
									64, 25, (int)( Graphics.TOP | Graphics.HCENTER) );
								g.drawString( "press 5 to confirm.",
									64, 39, (int)( Graphics.TOP | Graphics.HCENTER) );
								break;

							default:
								break;
						}
					} else
					if ( ( this.state == 103 || this.state == 121 ) &&
						this.state != 121 ) {
						g.setClip( 0, 0, 128, 128  );
						g.setFont( Font.getFont( Font.FACE_PROPORTIONAL,
							Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );

						g.drawRect( 7, 43, 114, 42 );
						g.setColor( 0xFF, 0xFF, 0xFF );
						g.fillRect( 8, 44, 113, 41 );
						g.setColor( 0 );
						g.drawString( "Welcome! Try to",
							15, 45, (int)( Graphics.TOP | Graphics.LEFT) );
						g.drawString( "get " + levelGoals[ levelIndex ] + " pts to",
							19, 58, (int)( Graphics.TOP | Graphics.LEFT) );
						g.drawString( "unlock next level!",
							9, 71, (int)( Graphics.TOP | Graphics.LEFT) );
					}
				}
			} catch ( Exception ex ) {
			}
		}

		 painting = false;

		return;
	}

	void drawCursor( Graphics g, int x, int y, int posX, int posY ) {
		g.setClip( 0, 0, 128, 128  );
		g.setColor( 0xFFFFFF );
		g.fillRect( posX - x, posY - y, 2, 2 );
	}

	/**
	 * Draws a small arrow pointing up.
	 */
	void drawUpArrow( Graphics g, int xPos, int yPos, int h ) {
		g.drawLine( xPos + 2*h, yPos, xPos + 2*h, yPos );
		g.drawLine( xPos +1*h, yPos + 1, xPos + 3*h, yPos + 1 );
		g.drawLine( xPos, yPos + 2, xPos + 4*h, yPos + 2 );
	}

	/**
	 * Draws a small arrow pointing down.
	 */
	void drawDownArrow( Graphics g, int xPos, int yPos, int h ) {
		g.drawLine( xPos + 2*h, yPos + 2, xPos + 2*h, yPos + 2 );
		g.drawLine( xPos +1*h, yPos + 1, xPos + 3*h, yPos + 1 );
		g.drawLine( xPos, yPos, xPos + 4*h, yPos );
	}

	/**
	 * Controls key events.
	 *
	 * @param key Key code.
	 */
	protected void keyPressed( int key ) {

		if ( state == 0 || state == 2 || state == 5 || state == 3
			|| state == 4 || state == 1 || state == 6
			|| state == 7 || state == 8 ) {
			if ( state == 0 ) {
				state = 6;
				return;
			}

			if ( state == 6 ) {	// Sound question
				if ( key == -6 ) {	// turn off sound
					state = 1;
					frameCounter = 0;
					settingsData[ 0 ]  = 0;
					this.buildMenu();

					return;
				} else if ( key == -7 ) {	// turn on sound
					state = 1;
					frameCounter = 0;
					settingsData[ 0 ] = 1;	// true
					this.buildMenu();

					return;
				}
			}

			if ( state == 7 ) {	// Quit game
				if ( key == -6 ) {
					state = savedState;
					resumeAfterShow = savedState != 2;
					paused = false;
					needsRepaint = true;
					return;
				} else if ( key == -7 ) {
					saveRecords();
					Bowling.sound = false;
					state = 125;
					return;
				}
			}

			if ( state == 8 ) {	// To main menu
				if ( key == -6 ) {	// No
					state = savedState;
					resumeAfterShow = true;
					paused = false;
					needsRepaint = true;

					return;

				} else if ( key == -7 ) {	//  Yes to menu
					paused = false;
					gameStarted = true;
					lastLevel = this.levelIndex;

					this.returnToLevelSelect();
					pauseCursor = 0;
					return;
				}
			}

			// Main Menu navigation
			if ( state == 2 || state == 5 ) {
				if ( ( key == -7 ) || ( key == 53 ) ) {	// 53 = OK
					if ( state == 5 )
						menuCursor = 0;

					this.onMenuAction( menuItems[ menuCursor ] );

					return;
				}

				if ( ( key == -6 ) && ( state == 5 ) ) {
					state = 2;
					return;
				}
			}

			// Leave title screen
			if ( state == 1 ) {
				if ( ( key == -7 ) || ( key == -6 ) || ( key == -5 ) ) {
					state = 2;
					return;
				}
			}

			switch ( this.getGameAction( key ) ) {
				case UP:
				case LEFT:
				if ( state == 2 ) {
					--menuCursor;
					if ( menuCursor < 0 )
						menuCursor = menuCount - 1;
				} else if ( state == 5 ) {
					--selectedLevel;
					if ( selectedLevel < 0 )
						selectedLevel = 0;

					loadTitleImages( 1 );
				} else if ( state == 4 ) {
					// High Scores
					--highScorePage;
					if ( highScorePage < 0 )
						highScorePage = 0;
				}

				menuMoved = true;	// Cursor moved
				break;

				case RIGHT:
				case DOWN:
				if ( state == 2 ) {	// Menu
					++menuCursor;
					if ( menuCursor >= menuCount )
						menuCursor = 0;
				} else if ( state == 5 ) {
					++selectedLevel;
					if ( selectedLevel >= levelCount )
						selectedLevel = levelCount - 1;

					loadTitleImages( 1 );
				} else if ( state == 4 ) {
					// High Scores
					++highScorePage;
					if ( highScorePage > 1 )
						highScorePage = 1;
				}

				menuMoved = true;
				break;

				default:
				break;
			}

			// Credits
			if ( state == 3 ) {
				switch ( key ) {
					case -7:	// Next
					if ( creditsPage == 3 )
						onMenuAction( menuSelection[ 1 ] );

					++creditsPage;
					timestamp = System.currentTimeMillis();
					break;

					case -6:	// Prev.
					if ( creditsPage > 0 )
						--creditsPage;

					timestamp = System.currentTimeMillis();
					break;

					default:
					break;
				}
				return;
			}

			if ( state == 4 ) {	// High Scores
				if ((key == -6) || (key == -4)) {
					this.onMenuAction(menuSelection[0]);
				} else if ((key == -7) || (key == -5) || (key == 53)) {
					this.onMenuAction(menuSelection[1]);
				}
			}
		} else {	// In-game play controls
			int gameAction = this.getGameAction( key );

			if ( paused ) {	// Pause menu
				switch ( gameAction ) {
					case UP:
						--pauseCursor;
						if ( pauseCursor < 0 )
							pauseCursor = 3;
						playSound( 12, 1 );
						break;

					case DOWN:
						++pauseCursor;
						if ( pauseCursor > 3 )
							pauseCursor = 0;
						playSound( 12, 1 );
						break;

					default:
						if ( key == -7 || key == -6 ) {
							playSound( 18, 1 );
							onDialogAction( pauseOptions[ pauseCursor ] );
						}
						break;
				}
				return;
			}

			if (state == 103) {
				// Close the goal pop up
				state = 107;
				frameCounter = 0;
				return;
			}

			if ( state == 106 ) {// Leave the result screen once the animation is done
				if ( levelIndex < 9 && this.frameCounter >= 48 || levelIndex == 9 && this.frameCounter >= 56 ) {
					this.state = 124;
					gameStarted = false;

					splash = null;
				}

				return;
			}

			keyAction = 0;
			switch ( key ) {
			case -7:
			case -6:				// Soft keys: pause menu
				if ( !paused )
					if ( this.backgroundImage != null ) {
						this.needsRepaint = false;
						this.paused = true;
						savedScene = state;
					}
				break;

			case -4:
			case 51:
			case 54:	// Right
				keyAction = 8;
				break;

			case -3:
			case 49:
			case 52:	// Left
				keyAction = 4;
				break;

			case -1:
			case 50:
			case 53:	// Up or 5
				keyAction = 1;
				break;

			default:
				break;
			}

			if ( keyAction == 4 || (keyAction == 8 && helpShown))
			helpShown = false;

			keyHeld = true;
		}
	}

	protected void keyReleased ( int key )
	{
		DeviceControl.stopVibra ();

		keyAction = 0;

		switch ( key )
		{
		case -2:
		case -1:
		case 50:
		case 53:
			if ( state != 101 )
				keyAction = 4;
			break;

		case 49:
		case 52:
			if ( state != 101 )
				keyAction = 4;
			break;

		case 51:
		case 54:
			keyAction = 8;
			break;

		default:
			break;
		}

		keyHeld =  false;
	}

	/**
	 * Frees the level images and goes back to level selection.
	 */
	public void returnToLevelSelect() {

		// Delete all unused images
		menuImage = null;
		backgroundImage = null;
		overlayImage = null;
		System.gc();

		loadTitleImages( 1 );

		renderEnabled = true;
		needsRepaint = false;

				this.selectPrimary();
		this.buildMenu();
		state = 5;
	}

	static void loadSoundData( DataInputStream data ) {
		byte t[] = new byte[ 2 ];
		int len;

		try {
			len = data.read();

			soundCount = len;
			soundData = new byte[ soundCount ][];

			for ( int index = 0; index < soundCount; ++index ) {
				data.readFully( t );

				len = t[0];

				if ( len < 0 ) len += 0x100;

					len = len + t[1]*0x100;
				soundData[ index ] = new byte[ len ];
				data.readFully( soundData[ index ] );
			}
		}
		catch ( Exception ex ) {
		}

		return;
	}

	static void playSound( int id, int loopCount ) {
		// Sound turned off
		if ( settingsData[ 0 ] == 0 ) return;

		if ( id > soundCount )
			return;

		if ( id == -1 ) {	// Stop
			if ( sndCurrent != null )
				if ( sndCurrent.getState() == Sound.SOUND_PLAYING )
					sndCurrent.stop();

			return;
		} else {
			if ( soundData == null )
				return;

			if ( soundData[ id ] == null )
				return;

			try {
				if ( sndCurrent == null ) {
					sndCurrent = new Sound( soundData[ id ],
						Sound.FORMAT_TONE );
					sndCurrent.play( loopCount );
				} else {	// Reuse the player
					if ( sndCurrent.getState() == Sound.SOUND_PLAYING )
						sndCurrent.stop();

					sndCurrent.init( soundData[ id ],
						Sound.FORMAT_TONE );
					sndCurrent.play( loopCount );
				}
			} catch ( Exception ex ) {
			}

			return;
		}
	}

	public void loadSpriteData( DataInputStream data ) {
		int len;

		byte[] imageByteData;
		int lowImageSizePart, highImageSizePart;

		try {
			spriteCount = (byte)data.read();
			--spriteCount;

			sequenceCounts = new byte[ spriteCount ];
			frameWidths = new byte[ spriteCount ];
			frameHeights = new byte[ spriteCount ];
			spriteTypes = new byte[ spriteCount ];
			sequenceLengths =  new byte[ spriteCount ] [];
			frameIds =  new byte[ spriteCount ] [][];
			frameDurations =  new byte[ spriteCount ] [][];
			sprites = new Image[ spriteCount ];

			for ( byte s = 0; s < spriteCount; ++s ) {
				frameWidths[ s ] = (byte)data.read();
				frameHeights[ s ] = (byte)data.read();
				spriteTypes[ s ] = (byte)data.read();
				sequenceCounts[ s ] = (byte)data.read();

				// Frame count of each sequence of sprite "[s]"
				sequenceLengths[ s ] = new byte[ sequenceCounts[ s ] ];
				data.readFully ( sequenceLengths[ s ], 0, sequenceCounts[ s ] );

				// First frame data block
				frameIds[ s ] = new byte[ sequenceCounts[ s ] ][];
				for ( byte k = 0; k < sequenceCounts[ s ]; ++k
				) {
					frameIds[ s ][ k ] = new byte[ sequenceLengths[ s ][ k ] ];
					data.readFully ( frameIds[ s ][ k ], 0, sequenceLengths[ s ][ k ] );
				}

				// Second frame data block
				frameDurations[ s ] = new byte[ sequenceCounts[ s ] ][];
				for (byte k = 0; k < sequenceCounts[s]; k++) {
					frameDurations[s][k] = new byte[sequenceLengths[s][k]];
					data.readFully(frameDurations[s][k], 0, sequenceLengths[s][k]);
				}

				// Load image
				data.read();
				lowImageSizePart = (byte)data.read();  // Get image length
				if ( lowImageSizePart < 0 ) { // byte -> int
					lowImageSizePart = 0x100 + lowImageSizePart;
				}
				highImageSizePart = (byte)data.read();

				if ( highImageSizePart < 0 ) {
					highImageSizePart = 0x100 + highImageSizePart;
					len = lowImageSizePart + ( highImageSizePart << 8 );
				} else {
					len = lowImageSizePart + ( highImageSizePart << 8 );
				}

				imageByteData = new byte[ len ];
				data.readFully( imageByteData, 0, len );

				try {
					if ( s != 2 )   // Image 2 is not created
						sprites[ s ] = Image.createImage( imageByteData,
							0, len );
				} catch ( Exception ex ) {
				}
			}

			// Digits and marks of the score board
			byte[] sz = new byte[ 2 ];
			data.readFully( sz );
			int l = this.readShort( sz[ 1 ], sz[ 0 ] );
			byte b[] = new byte[ l ];
			data.readFully( b );
			digitImage = Image.createImage( b, 0, l );
		} catch ( Exception ex ) {
		}
		return;
	}

	/**
	 * Load the saved records, creating them on first start.
	 */
 	public static void loadRecords() {
 		// Unlock state (10 bytes) - one flag per level (1 = unlocked)
 		// Score data (20 bytes) - 2 bytes per level (high / low)
 		// Settings (2 bytes) - first byte is the sound flag (1 = on)
 		// Visited state (10 bytes) - one flag per level

 		// Default values
		unlockData[ 0 ] = 1;									// Level 1 open
		for ( int d = 1; d < 10; ++d )						// Rest of levels closed
			unlockData[ d ] = 0;

		for ( int d = 0; d < 20; ++d )						// Scores reset
			scoreData[ d ] = 0;

		settingsData[ 0 ] = 1;									// Sound enabled
		for ( int d = 1; d < 2; ++d )						// Rest of settings default
			settingsData[ d ] = 0;

		for ( int d = 0; d < 10; ++d )						// Levels not yet visited by player
			visitedData[ d ] = 0;

		try
		{
			recordStore = RecordStore.openRecordStore( "rec", true );

			// Read the records if present, else create them with the defaults
			if ( recordStore.getNumRecords() > 0 ) {
				recordStore.getRecord( 1, unlockData, 0 );
				recordStore.getRecord( 2, scoreData, 0 );
				recordStore.getRecord( 3, settingsData, 0 );
				recordStore.getRecord( 4, visitedData, 0 );
			} else {
				recordStore.addRecord( unlockData, 0, 10 );
				recordStore.addRecord( scoreData, 0, 20 );
				recordStore.addRecord( settingsData, 0, 2 );
				recordStore.addRecord( visitedData, 0, 10 );
			}

			recordStore.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}	//loadRecords - end


 	/**
 	 * Save records to the RecordStore
 	 */
	public static void saveRecords()
	{
		try
		{
			recordStore = RecordStore.openRecordStore( "rec", true );

			// level unlock flags
			recordStore.setRecord( 1, unlockData, 0, 10 );
			// byte for score
			recordStore.setRecord( 2, scoreData, 0, 20 );
			// byte for setting
			recordStore.setRecord( 3, settingsData, 0, 2 );
			// byte for visited data
			recordStore.setRecord( 4, visitedData, 0, 10 );

			recordStore.closeRecordStore();
		} catch ( Exception e ) {
		}
	}

		// ------------------------------------------------------------------------------------
		/**
		 * Check if a level has been visited.
		 *
		 * @param id Level ID/index (0-9).
		 * @return True if the level has been visited.
		 */
		public static boolean isLevelVisited( int id )
		{
			if ( id > 9 ) return false;

			return visitedData[ id ] == 1;
		}

		/**
		 * Mark a level as visited.
		 *
		 * @param id Level ID/index (0-9).
		 */
		public static void markLevelVisited( int id )
		{
			if ( id > 9 ) return;

			visitedData[ id ] = 1; // Visited state
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Check if level is locked.
		 *
		 * @param id Level ID/index (0-9).
		 * @return True if the level is locked.
		 */
		public static boolean isLevelLocked( int id )
		{
			if ( id > 9 ) return false;

			return unlockData[ id ] == 0;
		}

		/**
		 * Unlock a level (saves to Record Store).
		 *
		 * @param id Level ID/index (0-9).
		 */
		public static void unlockLevel( int id )
		{
			if ( unlockData[ id ] == 1 ) return; // Level has been unlocked before

			unlockData[ id ] = 1; // Unlocked state

			saveRecords();
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Level score.
		 *
		 * @param id Level ID/index (0-9).
		 * @return Score for the specified level.
		 */
		public static int getLevelScore( int id )
		{
			return readShort( scoreData[ 2 * id ], scoreData[ 2*id + 1 ] );
		}

		/**
		 * Set score on level (saves to Record Store)
		 *
		 * @param id Level ID/index (0-9).
		 * @param score Score value to store.
		 */
		public static void setLevelScore( int id, int score )
		{
			// Store high/low bytes
			scoreData[ 2*id+1 ] = (byte)( score & 0xFF);
			scoreData[ 2*id ] = (byte)( (score >> 8 ) & 0xFF);

			saveRecords();
			return;
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Unlock the next level if the score reached the goal.
		 *
		 * @param id Level ID/index (0-9).
		 * @param score Score achieved on the level.
		 */
		public static void checkLevelUnlock( int id, int score )
		{
			if ( id == 9 ) return; // final level

			if ( score >= levelGoals[ id ] || Bowling.game.skipAllowed )
				unlockLevel( id + 1 );
		}

		// ------------------------------------------------------------------------------------
		// Math functions (fixed point, 12 fractional bits)
		/**
		 * Fixed multiply value.
		 *
		 * @param x First operand.
		 * @param y Second operand.
		 * @return Product value.
		 */
		public static int fixedMul( int x, int y )
		{
			return (int)( (((long)x) * ((long)y)) >> 12 );
		}

		/**
		 * Fixed divider value.
		 *
		 * @param x Numerator.
		 * @param y Denominator.
		 * @return Division result.
		 */
		public static int fixedDiv( int x, int y )
		{
			return (int)( (((long)x) << 12 ) / ((long)y) );
		}

		/**
		 * Fixed square root.
		 *
		 * @param x Input value.
		 * @return Square root value.
		 */
		public static int fixedSqrt( int x )
		{
			if ( x == 0 ) return 0;

			int sqrt = x / 2;
			int oldSqrt, power;

			do
			{
				oldSqrt = sqrt;

				power = x / sqrt;

				sqrt = ( power - sqrt ) / 2;
				sqrt += oldSqrt;
			} while ( ( sqrt > oldSqrt + 1 ) || ( sqrt < oldSqrt - 1 ) );

			return sqrt << 6;
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Solves a quadratic equation; the roots go to solX1 and solY1.
		 *
		 * @param a Leading coefficient.
		 * @param b Linear coefficient.
		 * @param c Constant term.
		 * @return True when real roots exist.
		 */
		public static boolean solveQuadratic( int a, int b, int c )
		{
			// Quadratic eq.: ax^2 + bx + c = 0

			int delta = fixedMul( fixedMul( a, c ), 16384 );
			delta = fixedMul( b, b ) - delta;

			if ( delta < 0 ) return false; // No real root

			delta = fixedSqrt( delta );
			int d2a = fixedMul( 8192, a );

			// x = ( -b +/- delta ) / 2a
			solX1 = -b; // x1
			solY1 = -b; // x2

			solX1 -= delta; // x1 =  -b - d
			solY1 += delta;     // x2 =  -b + d

			solX1 = fixedDiv( solX1, d2a );
			solY1 = fixedDiv( solY1, d2a );

			return true;
		}

		/**
		 * Finds where a moving circle meets another one; the offset goes to solX1 and solY1.
		 *
		 * @param moveX Movement X.
		 * @param moveY Movement Y.
		 * @param distX Distance X between the centres.
		 * @param distY Distance Y between the centres.
		 * @param dist Contact distance.
		 * @return True when the contact happens within range.
		 */
		public static boolean findContact( int moveX, int moveY, int distX, int distY, int dist )
		{
			// ax^2 + bx + c = 0

			int a = fixedMul( moveX, moveX ) + fixedMul( moveY, moveY );
			int b = fixedMul( moveX, distX ) + fixedMul( moveY, distY );
				b = fixedMul( -8192, b );
			int c = fixedMul( distX, distX ) + fixedMul( distY, distY ) -
				fixedMul( dist, dist );

			if ( !GameCanvas.solveQuadratic( a, b, c ) ) return false;

			if ( ( solX1 > 40960 ) || ( solX1 < -8192 ) )
				return false;

			// Offset at the contact point
			solY1 = fixedMul( moveY, solX1 );
			solX1 = fixedMul( moveX, solX1 );

			solX1 = distX - solX1;
			solY1 = distY - solY1;

			return true;
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Tests the ball against a standing pin and knocks it down on contact.
		 *
		 * @param ball - Ball reference.
		 * @param pin - Pin reference.
		 * @param power Power factor.
		 * @param spin Spin factor.
		 * @return True when the ball hits the pin.
		 */
		public static boolean hitPin( BallMotion ball, Pin pin, short power, short spin )
		{
			// Distance between the ball and pin
			int distX = pin.lateral - ball.lateral;
			int distY = pin.depth - ball.depth;
			int moveX = ball.drift;
			int moveY = ball.step;

			// Check distance
			if ( ( distX > 245760 )
				|| ( distX < -245760 )
				|| ( distY > 245760 )
				|| ( distY < -245760 ) )
				return false;

			if ( !findContact( moveX, moveY, distX, distY,
				87518 ) )
				return false;

			GameCanvas.playSound( 4, 1 );
			DeviceControl.stopVibra ();

			// Direction of the hit
			int swing = fixedDiv( solX1, solY1 );

			pin.scheduleState( (byte)2 ); // Knocked down

				// Fall direction and speed
				if ( swing < -8192 ) {
					pin.pending = (byte)4;
					pin.flag = (byte)4;
					pin.speed = 30;

					if ( spin < 0 )
						pin.speed -= 3 * spin;
					else
						pin.speed += 3 * spin;
					pin.lateral -= 120422;
				} else if ( swing < -2048 ) {
					pin.pending = (byte)4;
					pin.flag = (byte)2;
					pin.speed = 89 + power;
					pin.lateral -= 120422;
					pin.depth += 120422;
				} else if ( swing < 2048 ) {
					if ( GameCanvas.randomBelow( 2 ) == 1 )
						pin.pending = (byte)4;
					else
						pin.pending = (byte)3;

					pin.flag = (byte)0;
					pin.speed = 50 + 2*power;
					pin.depth += 120422;
				} else if ( swing < 8192 ) {
					pin.pending = (byte)3;
					pin.flag = (byte)1;
					pin.speed = 89 + power;
					pin.lateral += 120422;
					pin.depth += 120422;
				} else {
					pin.pending = (byte)4;
					pin.flag = (byte)3;
					pin.speed = 30;

					if ( spin > 0 )
						pin.speed += 3 * spin;
					else
						pin.speed -= 3 * spin;
					pin.lateral += 120422;
				}

				ball.spin = 0;

			return true;
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Lets a falling pin knock down a neighbouring standing pin.
		 *
		 * @param knockPin Falling pin.
		 * @param neighbourPin Neighbouring pin.
		 * @param bBefore Which of the two neighbours is tested.
		 * @param power Power factor.
		 * @param spin Spin factor.
		 */
		public static void knockPin( Pin knockPin, Pin neighbourPin, boolean bBefore,
			short power, short spin )
		{
			if ( neighbourPin.state != 4 )
				return;

			if ( GameCanvas.randomBelow( 100 ) > knockPin.speed )
				return;

			switch ( knockPin.flag )
			{
			case 0:
				if ( bBefore )
				{
					neighbourPin.flag = 2;
					neighbourPin.speed = knockPin.speed - 40;
					if ( spin < 0 )
						neighbourPin.speed -= 2 * spin;
					else
						neighbourPin.speed += 2 * spin;
					neighbourPin.pending = 3;

					neighbourPin.lateral -= 60211;
					neighbourPin.depth += 60211;
				}
				else
				{
					neighbourPin.flag = 1;
					neighbourPin.speed = knockPin.speed - 40;
					if ( spin > 0 )
						neighbourPin.speed += 2 * spin;
					else
						neighbourPin.speed -= 2 * spin;
					neighbourPin.pending = 4;

					neighbourPin.lateral += 60211;
					neighbourPin.depth += 60211;
				}
				break;

			case 1:
				if ( !bBefore )
				{
					neighbourPin.flag = 1;
					neighbourPin.speed = knockPin.speed - 45;
					if ( spin > 0 )
						neighbourPin.speed += 3 * spin;
					else
						neighbourPin.speed -= 3 * spin;
					neighbourPin.pending = 3;

					neighbourPin.lateral += 60211;
					neighbourPin.depth -= 60211;
				}
				else
				{
					return;
				}
				break;

			case 2:
				if ( bBefore )
				{
					neighbourPin.flag = 2;
					neighbourPin.speed = knockPin.speed - 45;
					if ( spin < 0 )
						neighbourPin.speed -= 3 * spin;
					else
						neighbourPin.speed += 3 * spin;
					neighbourPin.pending = 4;

					neighbourPin.lateral -= 60211;
					neighbourPin.depth += 60211;
				}
				else
				{
					return;
				}
				break;

			case 3:
				if ( !bBefore )
				{
					neighbourPin.flag = 1;
					neighbourPin.speed = knockPin.speed - 50;
					neighbourPin.pending = 3;

					neighbourPin.lateral += 60211;
					neighbourPin.depth += 60211;
				}
				else
				{
					return;
				}
				break;

			case 4:
				if ( bBefore )
				{
					neighbourPin.flag = 1;
					neighbourPin.speed = knockPin.speed - 50;
					neighbourPin.pending = 3;

					neighbourPin.lateral -= 60211;
					neighbourPin.depth += 60211;
				}
				else
				{
					return;
				}
				break;

			default:
				break;
			}

			neighbourPin.speed += 3 * power; // Add power factor
			neighbourPin.scheduleState( (byte)2 ); // Knocked down
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Projects depth and lateral to the screen position projectedX, projectedY.
		 */
		public static void computeScreenPos()
		{
			int c3d = depth + 4096000;
			int sy = fixedDiv( depth, c3d );
				sy = fixedMul( sy, 630784 );

			int sx = fixedMul( fixedDiv( fixedMul( 405504 - sy, lateral ),
				fixedMul( 405504, 487424 ) ), 548864 );
				sx = ( sx + 2048 ) & ~0xfff;

				projectedY = (short)( ( 315392 - ( ( sy + 2048 ) & ~0xfff ) ) >> 12 );
			projectedY += 42;
				projectedX = (short)( sx >> 12 );
			projectedX += 64;

			return;
		}

		// ------------------------------------------------------------------------------------
		/**
		 * Generate random value.
		 *
		 * @param max Maximum random range.
		 * @return Random integer value.
		 */
		public static int randomBelow( int max )
		{
			int n = random.nextInt();
				if ( n < 0 ) n = -n;
			return n % max;
		}

		/**
		 * Combine two bytes into a short.
		 *
		 * @param first Upper byte.
		 * @param second Lower byte.
		 * @return Short value.
		 */
		public static short readShort(byte first, byte second) {
			short x = (short)( ( first << 8 ) + second );

			if ( second < 0 )
				x += 0x100;

			return x;
		}

	// Build main menu items
	public void buildMenu() {
		int counter = 0;

		if ( gameStarted ) {
			menuCount = 6;
			menuItems[ counter++ ] = 4;
			menuItems[ counter++ ] = 5;
		} else {
			menuCount = 5;
			menuItems[ counter++ ] = 4;
		}

		menuItems[ counter++ ] = 6;

		if ( settingsData[ 0 ] == 0 ) {	// Sound state
			menuItems[ counter++ ] = 7;
		} else
			menuItems[ counter++ ] = 8;

		menuItems[ counter++ ] = 9;
		menuItems[ counter++ ] = 10;
	}

	public void selectPrimary() {
		menuSelection[ 0 ] = 0;
		menuSelection[ 1 ] = 1;
	}

	public void selectSecondary() {
		menuSelection[ 0 ] = 2;
		menuSelection[ 1 ] = 3;
	}

	public void selectNone() {
		menuSelection[ 0 ] = -1;
		menuSelection[ 1 ] = 3;
	}

	/**
	 * Perform action for chosen item in menu.
	 *
	 * @param action Action ID.
	 */
	public void onMenuAction( int action ) {
		switch ( action ) {
			case 4:		// New Game
			case 1:		// Start
				if ( state == 2 ) {
					state = 5;
					return;
				}

			// Check level locked or not //
				if ( selectedLevel == 0 || !this.isLevelLocked( selectedLevel - 1 ) ) {
					// Free titleImages all
					for ( int j = 0; j <= 7; ++j )
						titleImages[ j ] = null;

					System.gc();

					if ( selectedLevel == 0 ) {	// Tutorial
						Bowling.game.loadLevelMap();
						Bowling.game.startLevel();

						Bowling.paused = true;
						renderEnabled = false;
					} else {
						// Load level
						Bowling.game.levelIndex = selectedLevel - 1;
						Bowling.game.loadLevel();
						renderEnabled = false;
						state = 123;
					}
				}

				this.selectPrimary();
				playSound( 18, 1 );
				break;

			case 0:	// Options
				this.selectSecondary();
				playSound( 12, 1 );
				break;

			case 2:	// Select
				this.onMenuAction( menuItems[ menuCursor ] );
				break;

			case 3:	// Back: To main menu
				state = 2;
				highScorePage = 0;

				this.selectPrimary();
				playSound( 12, 1 );
				break;

			case 5:	// Continue the paused game
				// Free all unused image
				for ( int j = 0; j <= 7; ++j )
					titleImages[ j ] = null;

				Bowling.game.loadLevelMap();

				selectedLevel = Bowling.game.levelIndex + 1;
				Bowling.game.needsRepaint = true;
				Bowling.paused = true;
				renderEnabled = false;

				state = 2;

				// Back to saved state
				state = savedScene;
				this.selectPrimary();
				playSound( 18, 1 );
				break;

			case 6:	// Highscores
				state = 4;
				this.selectNone();
				playSound( 18, 1 );
				break;

			case 7:	// "Sound is Off": turn on
				settingsData[ 0 ] = 1;
				this.buildMenu();
				playSound( 18, 1 );
				break;

			case 8:	// "Sound is On": turn off
				this.playSound( 18, 1 );
				settingsData[ 0 ] = 0;
				this.buildMenu();
				break;

			case 9:	// About
				this.selectNone();

				state = 3;
				playSound( 18, 1 );
				creditsPage = 0;
				timestamp = System.currentTimeMillis();
				break;

			case 10:	// Exit
				this.playSound( 18, 1 );
				savedState = state;
				state = 7;
				break;

			default:
				break;
		}
	}

	/**
	 * Blends a screen rectangle with a colour.
	 *
	 * @param g Graphics context.
	 * @param alpha Weight of the colour in eighths; 4 is an even mix.
	 * @param pixelColor Blend color (4444 format).
	 * @param x Rectangle X-coordinate.
	 * @param y Rectangle Y-coordinate.
	 * @param width Rectangle width.
	 * @param height Rectangle height.
	 */
	public static void blendRegion( Graphics g, byte alpha, short pixelColor, int x, int y, int width, int height ) {
		int num_pixel = width * height;
		short[] arr_pixel = new short[ num_pixel ];
		int pixel1, pixel2, newPixel;

		// Read the screen pixels (4444 format)
		DirectUtils.getDirectGraphics( g ).getPixels( arr_pixel, 0, width,
			x, y, width, height, 4444 );

		for ( int r = 0; r < num_pixel; ++r ) {
			if ( alpha == 4 ) {
				pixel1 = ( pixelColor >> 8 ) & 0x0F; // red
				pixel2 = ( arr_pixel[ r ] >> 8 ) & 0x0F;// red
				pixel1 = ( pixel1 >> 1 ) + ( pixel1 & 0x01 ) + ( pixel2 >> 1 );
				newPixel = pixel1;
				newPixel <<= 8;

				pixel1 = ( pixelColor >> 4 ) & 0x0F; // green
				pixel2 = ( arr_pixel[ r ] >> 4 ) & 0x0F;// green
				pixel1 = ( pixel1 >> 1 ) + ( pixel1 & 0x01 ) + ( pixel2 >> 1 );
				pixel1 <<= 4;

				newPixel |= pixel1;

				pixel1 = pixelColor & 0x0F; // blue
				pixel2 = arr_pixel[ r ] & 0x0F; // blue
				pixel1 = ( pixel1 >> 1 ) + ( pixel1 & 0x01 ) + ( pixel2 >> 1 );

				newPixel |= pixel1;
				arr_pixel[ r ] = (short)( newPixel & 0x00000fff );
			} else {
				pixel1 = ( pixelColor >> 8 ) & 0x0F; // red
				pixel2 = ( arr_pixel[ r ] >> 8 ) & 0x0F;// red
				pixel1 = ( pixel1 * alpha >> 3 ) + ( pixel1 & 0x01 )
				+ ( pixel2 * ( 8 - alpha ) >> 3 );
				newPixel = pixel1;
				newPixel <<= 8;

				pixel1 = ( pixelColor >> 4 ) & 0x0F; // green
				pixel2 = ( arr_pixel[ r ] >> 4 ) & 0x0F;// green
				pixel1 = ( pixel1 * alpha >> 3 ) + ( pixel1 & 0x01 )
				+ ( pixel2 * ( 8 - alpha ) >> 3 );
				pixel1 <<= 4;

				newPixel |= pixel1;

				pixel1 = pixelColor & 0x0F; // blue
				pixel2 = arr_pixel[ r ] & 0x0F; // blue
				pixel1 = ( pixel1 * alpha >> 3 ) + ( pixel1 & 0x01 )
					+ ( pixel2 * ( 8 - alpha ) >> 3 );

				newPixel |= pixel1;
				arr_pixel[ r ] = (short)( newPixel & 0x00000fff );
			}
		}

		// Draw the blended pixels back
		DirectUtils.getDirectGraphics( g ).drawPixels( arr_pixel, false,
			0, width, x, y, width, height,
			0, 4444 );
	}

	/**
	 * Draws an option dialog.
	 *
	 * @param g Graphics context.
	 * @param bHeading Dialog heading.
	 * @param currentSel Current cursor position.
	 * @param optionCount Index of the last option.
	 * @param sMenu Item labels.
	 * @param menu Label index of each option.
	 */
	public static void drawOptionDialog( Graphics g, String bHeading,
		int currentSel, int optionCount, String[] sMenu, byte[] menu ) {
		g.setColor( 0x000000 ); // Border
		g.drawRect( 20, 32, 87, 61 );
		g.drawRect( 21, 33, 87, 61 );

		g.setColor( 0xFFFFFF ); // Set white color for background
		g.fillRect( 21, 33, 86, 60 );

		g.setColor( 0x000000 );
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM ) );
		g.drawString( bHeading, 65, 34, (int)( Graphics.HCENTER | Graphics.TOP) );
		g.drawLine( 20, 48, 107, 48 ); // Draw separator

		int prevSel = currentSel - 1;
		int nextSel = currentSel + 1;

		if ( prevSel < 0 )
			prevSel = optionCount;

		if ( nextSel > optionCount )
			nextSel = 0;

		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM ) );

		if ( !( ( prevSel == currentSel ) && ( currentSel == nextSel ) ) ) {
			// Draw previous item
			g.drawString( sMenu[ menu[ prevSel ] ], 24, 50,
				(int)( Graphics.TOP | Graphics.LEFT) );

			// Draw next item
			g.drawString( sMenu[ menu[ nextSel ] ], 24, 79,
				(int)( Graphics.TOP | Graphics.LEFT) );
		}

		// Highlight current option
		g.fillRect( 22, 64, 84, 15 );

		g.setColor( 0xFFFFFF );

		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM ) );
		g.drawString( sMenu[ menu[ currentSel ] ], 24, 64,
			(int)( Graphics.TOP | Graphics.LEFT) );
	}


	/**
	 * Load title images from title.bin.
	 *
	 * @param startingIndex -1 loads the first and last images only; otherwise the first
	 *                      image and the image of the selected level are kept.
	 */
	void loadTitleImages( int startingIndex ) {
		if ( startingIndex >= 0 ) {
			// Count number of images not loaded
			int nNotLoadedImages = 0;
			for ( int r = 0; r < 8; r++ ) {

				if ( titleImages[ r ] == null ) {
					++nNotLoadedImages;
				}
			}

			// Nothing to do when all images are loaded
			if ( nNotLoadedImages == 0 ) {
				return;
			}
		}

		try {
			byte[] b = new byte[ 2 ];

			DataInputStream is = new DataInputStream( this.getClass().getResourceAsStream( "/title.bin" ) );

			int n = is.read();

			if ( titleImages == null ) {
				titleImages = new Image[ n ];
			}

			for ( byte i = 0; i < n; ++i ) {				// n images
				is.readFully( b );
				short sz = readShort( b[ 1 ], b[ 0 ] );
				byte[] data = new byte[ sz ];
				is.readFully( data );

				if ( startingIndex == -1 ) {
					if ( i == 0 || i == 7 ) {
						titleImages[ i ] = Image.createImage( data, 0, sz );
					}
					else {
						titleImages[ i ] = null;
					}
				} else {
					// Keep only the first image
					if ( i != 0 ) {
						titleImages[ i ] = null;
					}

					// Load selected level image
					if ( ( i == 0 || i == levelImageIndex[ selectedLevel ] )
						&& titleImages[ i ] == null ) {
						titleImages[ i ] = Image.createImage( data, 0, sz );
					}
				}
			}

			is.close();
		} catch ( Exception ex ) {
		}

		return;
	}

	void drawCredits( Graphics g, byte bPage ) {
		int sY = 0, sH = 16;

		g.setColor( 0 );
		g.fillRect( 0, 0, 128, 128 );

		switch ( bPage ) {
			case 0:
				sY = ( byte )( ( 128 - sH*7 ) / 2 );

				g.setColor( 0xFFFFFF );
				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );

				g.drawString( "RaymanBowling", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;
				g.drawString( "Version 1.0.0", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += 2*sH;

				g.setColor( 0xFFFF00 );
				g.drawString( "INFO AND SUPPORT:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "www.studio.example", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "support@studio.example", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "\u00a9 2003 Studio", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );

				g.drawString( "Next", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				break;

			case 1:
				sY = ( byte )( ( 128 - sH*7 ) / 2 );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.setColor( 0xFF0000 );
				g.drawString( "Porting Team", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFF00 );
				g.drawString( "Producers:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Marc Dupuis", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "Binh Vo", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += 2*sH;

				g.setColor( 0xFFFF00 );
				g.drawString( "Programmer:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Quang Minh Ho", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );

				g.drawString( "Next", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				g.drawString( "Prev.", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
				break;

			case 2:
				sY = ( byte )( ( 128 - sH*6 ) / 2 );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.setColor( 0xFFFF00 );
				g.drawString( "Graphic Designer:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Trung Kien Le", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += 2*sH;

				g.setColor( 0xFFFF00 );
				g.drawString( "Quality Assurance", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "Manager", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Radu Ionescu", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );

				g.drawString( "Next", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				g.drawString( "Prev.", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
				break;

			case 3:
				sY = ( byte )( ( 128 - sH*7 ) / 2 );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL ) );
				g.setColor( 0xFFFF00 );
				g.drawString( "Quality Assurance Lead:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Vu Dinh Bao", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += 2*sH;

				g.setColor( 0xFFFF00 );
				g.drawString( "Quality Assurance:", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.setColor( 0xFFFFFF );
				g.drawString( "Dang Van Tai", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "Tran Quoc Vinh", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );
				sY += sH;

				g.drawString( "Pham Duc Loc", 64, sY,
					(int)( Graphics.HCENTER | Graphics.TOP) );

				g.drawString( "Prev.", 1, 127,
					(int)( Graphics.LEFT | Graphics.BOTTOM) );
				g.drawString( "Back", 127, 127,
					(int)( Graphics.RIGHT | Graphics.BOTTOM) );
				break;

			default:
				break;
			}

		return;
	}

	/**
	 * Called when the canvas is shown again; a running throw opens the pause menu.
	 */
	protected void showNotify() {
		// Only while aiming
		if ( state != 101 && state != 114 )
			return;

		this.pauseCursor = 0;
		this.resumeAfterShow = true;
		this.paused = false;
		this.needsRepaint = true;
	}

	/**
	 * Called when the canvas is hidden.
	 */
	protected void hideNotify() {}
}
