import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable {
	public static Object[] resources;
	private static byte[] rawBytes;
	private static int[] intTable;
	private static Player player;
	private static Player secondPlayer;
	private static Object mediaSource;
	public static int[] rectangle = new int[4];
	public static int frameCounter;
	public static int selection;
	public static int offset;
	public static Image backBuffer;
	public static int counter;
	public static int timer;
	public static int index;
	public static int level;
	public static int mode;
	public static int step;
	public static int position;
	public static int[][] basePositions = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};
	public static int[][] convertedPositions = convertPoints(basePositions);
	public static int[][] targetPositions = {{1024, 20736}, {53760, 38400}, {106496, 20864}};
	public static int loadStep;
	public static int savedStep;
	public static int currentMenu;
	public static int menuOption;
	public static int[] cursor = new int[2];
	public static Actor mainActor;
	public static int scrollOffset;
	public static int scrollLimit;
	public static Sprite[] sprites = new Sprite[36];
	public static int itemCount;
	public static byte stateFlag;
	public static int selectedIndex = -1;
	public static int targetIndex;
	public static int targetValue;
	public static boolean screenDrawn;
	public static int points;
	public static int elapsed;
	public static short[][] teamStats;
	public static String[] teamNames;
	public static String[] teamLabels;
	public static String[] teamDescriptions;
	public static byte[][] teamGroups;
	public static byte[][] groupData;
	public static Sprite courtSprite;
	public static Sprite playerSprite;
	public static Sprite ballSprite;
	public static Sprite hudSprite;
	public static int[] layoutData;
	public static int[] layoutExtra;
	public static int difficulty = 1;
	public static boolean busy;
	public static int[][] grid;
	public static Sprite fontSprite;
	public static Sprite smallFontSprite;
	public static int[] frameTable;
	public static boolean inGame = false;
	public static boolean hintsEnabled = true;
	public static boolean tutorialEnabled = true;
	public static byte gameSpeed = 0;
	public static int menuTimer;
	public static Image lineBuffer;
	public static int actionTimer;
	public static int[] introAnim;
	public static int[] menuAnim;
	public static Sprite iconSprite;
	public static Sprite arrowSprite;
	public static Sprite cursorSprite;
	public static boolean vibrationEnabled;
	public static int keysPressed;
	private static int pauseCounter;
	public static boolean autoSwitch;
	public static int roundCount;
	public static boolean confirmed;
	public static byte matchIndex;
	public static byte tournamentType;
	public static byte round;
	public static byte playerTeam;
	public static byte opponentTeam;
	public static byte tournamentResult;
	public static byte tournamentLevel;
	public static boolean tournamentOver;
	public static short[] teamPoints;
	public static short[][] roundScores;
	public static byte[][] bracket;
	public static short[] matchTeams;
	public static int[] matchScores;
	public static byte controlMode;
	public static boolean running;
	public static boolean started;
	public static boolean soundOn;
	public static int frameRate;
	public static Graphics graphics;
	public volatile boolean painting;
	public long frameStart;
	public long lastFrameStart;
	public static int frameTime;
	public static boolean storageFull;
	public static Actor[] actors;
	public static Random random;
	public static boolean resumed;
	public static boolean visibilityChanged;
	public static byte state;
	public static byte subState;
	public static int resumeSound;

	private static void advanceRound() {
		if(round == 1) {
			setupRound(4);
			// The player's round-0 score carries into round 1 after setupRound has rebuilt the
			// bracket.
			roundScores[1][playerTeam] = roundScores[0][playerTeam];
		} else if(round == 2) {
			setupRound(2);
		} else {
			tournamentOver = true;
			endTournament(round);
			bracket[0][0] = (byte)matchTeams[0];
			bracket[0][1] = (byte)matchTeams[1];
			tournamentResult = 1;
			return;
		}
		resetMatch();
		matchIndex = (byte)0;
		++round;
		// Recurses to skip any round in which the player's team holds no bracket slot, so the
		// player is only stopped at rounds they still play in.
		if((round == 2 || round == 3) && findTeamRound(playerTeam) < round - 1) {
			advanceRound();
		}

	}

	/**
	 * Searches from the last finished round down to round 1; if the team is in none of them, the
	 * loop ends with roundIndex 0, which is the result.
	 */
	private static int findTeamRound(int team) {
		int roundIndex;
		for(roundIndex = round - 1; roundIndex > 0; --roundIndex) {
			for(int slot = 0; slot < bracket[roundIndex].length; ++slot) {
				if(team == bracket[roundIndex][slot]) {
					return roundIndex;
				}
			}
		}

		return roundIndex;
	}

	/**
	 * On a tie the team in bracket[0][1] is taken as the winner.
	 */
	private static boolean isPlayerWinner() {
		if(matchScores[0] > matchScores[1]) {
			return bracket[0][0] == playerTeam ? true : false;
		} else {
			return bracket[0][1] == playerTeam ? true : false;
		}
	}

	private static String getWinnerName() {
		return matchScores[0] > matchScores[1]?teamNames[bracket[0][0]]:teamNames[bracket[0][1]];
	}

	private static String getLoserName() {
		return matchScores[0] < matchScores[1]?teamNames[bracket[0][0]]:teamNames[bracket[0][1]];
	}

	private static void loadTournament() {
		byte[] data = readRecord(15);
		int pos = 0;
		matchIndex = data[pos++];
		tournamentType = data[pos++];
		round = data[pos++];
		playerTeam = data[pos++];
		opponentTeam = data[pos++];
		tournamentResult = data[pos++];
		tournamentLevel = data[pos++];
		tournamentOver = data[pos++] != 0;
		System.arraycopy(data, pos, bracket[0], 0, 6);
		pos += 6;
		System.arraycopy(data, pos, bracket[1], 0, 4);
		pos += 4;
		System.arraycopy(data, pos, bracket[2], 0, 2);
		pos += 2;

		// shorts are stored little-endian
		for(int team = 0; team < 30; ++team) {
			// Each short is two bytes, low byte first, masked with 255 so a negative byte does not
			// sign-extend; bytes 0x2C then 0x01 give 44 + (1 << 8) = 300.
			teamPoints[team] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
		}

		for(int roundIndex = 0; roundIndex < 3; ++roundIndex) {
			for(int slot = 0; slot < 6; ++slot) {
				// Scores are stored by bracket slot but kept by team id, so bracket[0] must be
				// restored above before this loop can place them.
				roundScores[roundIndex][bracket[0][slot]] =
					 (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
				pos += 2;
			}
		}

	}

	private static void saveTournament() {
		// The fields written below fill 8 + 12 + 60 + 36 = 116 bytes; the rest of the 144-byte
		// buffer stays zero.
		byte[] data = new byte[144];
		int pos = 0;
		data[pos++] = matchIndex;
		data[pos++] = tournamentType;
		data[pos++] = round;
		data[pos++] = playerTeam;
		data[pos++] = opponentTeam;
		data[pos++] = tournamentResult;
		data[pos++] = tournamentLevel;
		data[pos++] = (byte)(tournamentOver?1:0);
		System.arraycopy(bracket[0], 0, data, pos, 6);
		pos += 6;
		System.arraycopy(bracket[1], 0, data, pos, 4);
		pos += 4;
		System.arraycopy(bracket[2], 0, data, pos, 2);
		pos += 2;

		for(int team = 0; team < 30; ++team) {
			pos = writeShort(data, pos, teamPoints[team]);
		}

		for(int roundIndex = 0; roundIndex < 3; ++roundIndex) {
			for(int slot = 0; slot < 6; ++slot) {
				// Must keep the same order and slot-to-team mapping that loadTournament reads
				// back.
				pos = writeShort(data, pos, roundScores[roundIndex][bracket[0][slot]]);
			}
		}

		writeRecord(15, data, data.length);
	}

	private static void processTeamResources() {
		int team;
		switch(loadStep) {
		case 1:
			for(team = 0; team < 30; ++team) {
				requestResource(117 + team);
			}
			break;
		case 2:
			for(team = 0; team < 30; ++team) {
				requestResource(86 + team);
			}
			break;
		case 3:
			requestResource(116);
			break;
		case 4:
			teamStats = new short[30][29];
			teamNames = new String[30];
			teamLabels = new String[30];
			teamDescriptions = new String[30];
			teamGroups = new byte[1][6];

			for(team = 0; team < 30; ++team) {
				teamLabels[team] = getText(7602176 + team);
				teamDescriptions[team] = getText(7602206 + team);
				byte[] teamData = (byte[])resources[117 + team];
				// Team 18 uses a 12-byte block, every other team 36; the text index is length / 12
				// % 20, so 3 for most teams and 1 for team 18.
				int length = team == 18?12:36;
				// Addition binds tighter than the shift, so this is (team + 86) << 16; team 0
				// gives 86 << 16 plus the index.
				teamNames[team] = getText(length / 12 % 20 + (team + 86 << 16));
				parseTeamData(teamData, length, team);
			}
			break;
		// Frees the raw team and name resources, so it must run after step 4 has parsed them.
		case 5:
			for(team = 0; team < 30; ++team) {
				releaseResource(86 + team);
				releaseResource(117 + team);
			}

			releaseResource(116);
			break;
		default:
			break;
		}

		loadRequested();
	}

	/**
	 * Order matters: the canvas must be initialised and set to loading state 1, substate 0, before
	 * it is shown and loading starts.
	 */
	public GameCanvas() {
		random = new Random(System.currentTimeMillis());
		setFullScreenMode(true);
		initialize();
		setState(1, 0);
		Display.getDisplay(GloftBB07.instance).setCurrent(this);
		startLoading();
	}

	public final void update() {
		if(GloftBB07.paused) {
			Display.getDisplay(GloftBB07.instance).setCurrent(this);
		}

		GloftBB07.paused = false;
		started = true;
		(new Thread(this)).start();
	}

	public final void run() {
		while(running && GloftBB07.instance != null) {
			// No repaint is queued while a frame is in progress; the loop just yields.
			if(!this.painting) {
				if(!GloftBB07.paused) {
					this.repaint();
					this.serviceRepaints();
				}
				Thread.yield();
			}
		}

		// Leaving the loop with the MIDlet still present shuts the application down.
		if(GloftBB07.instance != null) {
			GloftBB07.instance.destroyApp(true);
		}

	}

	public final void paint(Graphics g) {
		graphics = g;
		// The painting flag stops a second paint from starting while a frame is still updating or
		// waiting.
		if(!this.painting && !GloftBB07.paused) {
			// Read before updating so the flag is only cleared after one whole frame has seen it.
			boolean changed = visibilityChanged;
			this.painting = true;
			this.lastFrameStart = this.frameStart;
			this.frameStart = System.currentTimeMillis();
			frameTime = (int)(this.frameStart - this.lastFrameStart);
			this.updateFrame();
			// If the clock went backwards during the update, restart the frame so the wait below
			// cannot stretch.
			if(System.currentTimeMillis() < this.frameStart) {
				this.frameStart = System.currentTimeMillis();
			}

			// Busy-waits until at least 1000 / frameRate ms have passed since the frame began,
			// e.g. 66 ms at 15 fps; frameRate must not be zero.
			while(System.currentTimeMillis() - this.frameStart < (long)(1000 / frameRate)) {
				Thread.yield();
			}

			this.painting = false;
			if(changed) {
				visibilityChanged = false;
			}

		}
	}

	private void updateFrame() {
		// Reset at the start of every frame.
		frameCounter = 0;
		updateKeys();
		switch(state) {
		case 1:
			this.updateLoading();
			break;
		case 2:
			this.updateMenu();
			break;
		case 3:
			this.updateGame();
			break;
		default:
			break;
		}

		if(resumed) {
			resumed = false;
			screenDrawn = false;
		}

	}

	private static void setState(int newState, int newSubState) {
		state = (byte)newState;
		subState = (byte)newSubState;
	}

	private void updateLoading() {
		System.gc();
		switch(subState) {
		case 0:
			requestResource(214);
			loadRequested();
			break;
		case 1:
			break;
		case 3:
			System.gc();
			switch(loadStep) {
			case 0:
				initResources();
				requestResource(214);
				loadRequested();
				break;
			case 1:
				fontSprite = loadSprite(4, 0, true);
				break;
			case 2:
				smallFontSprite = loadSprite(3, 0, true);
				break;
			case 3:
				courtSprite = loadSprite(8, 0, false);
				playerSprite = loadSprite(42, 0, false);
				ballSprite = loadSprite(84, 0, false);
				break;
			case 4:
				hudSprite = loadSprite(237, 0, false);
				iconSprite = loadSprite(26, 0, false);
				arrowSprite = loadSprite(25, 0, false);
				cursorSprite = loadSprite(27, 0, false);
				break;
			case 5:
				loadSounds();
				break;
			case 7:
				menuAnim = loadInts(24, 7);
				break;
			case 9:
				lineBuffer = Image.createImage(128, 8);
				break;
			case 10:
				requestResource(39);
				loadRequested();
				Actor.loadDefinitions((byte[])resources[39]);
				releaseResource(39);
				loadRequested();
				break;
			case 18:
				frameTable = loadIntTable(6, 26, true);
				sprites[18] = loadSprite(7, 0, true);
				break;
			case 19:
				sprites[26].buildCache(0, 0, -1, -1);
				sprites[26].freeCacheData();
				break;
			case 21:
				requestResource(218);
				requestResource(219);
				loadRequested();
				break;
			case 23:
				// With an existing save store the record allocation phase is skipped and control
				// goes straight to the sound prompt.
				if(checkSaveStore()) {
					screenDrawn = false;
					subState = 5;
					cursor[0] = 1;
					// Skips the step counter ahead by 15 before the shared increment below.
					loadStep += 15;
					break;
				}
				screenDrawn = true;
				loadStep = 0;
				// Without a save store, step 77 creates the records before the sound prompt.
				subState = 77;
				return;
			default:
				break;
			}

			if(!screenDrawn) {
				graphics.drawImage(backBuffer, 0, 0, 20);
			}

			drawLoadingScreen(109, 38, 14024704, false);
			++loadStep;
			return;
		case 4:
			tickAnimation(13);
			clearScreen(0);
			drawAnimation(introAnim, graphics);
			finishFrame();
			graphics.drawImage(backBuffer, 0, 0, 20);
			// When the intro finishes, the animation is freed and loading resumes at step 0 of
			// substate 3.
			if(isAnimationDone(introAnim)) {
				releaseAnimation(introAnim);
				introAnim = null;
				screenDrawn = true;
				loadStep = 0;
				subState = 3;
				return;
			}
			return;
		case 5:
			if(sprites[19] == null) {
				sprites[19] = loadSprite(18, 0, true);
			}

			if(!screenDrawn) {
				clearScreen(0);
				drawHighlight(graphics, 38, 38 + (cursor[0] + 1) * 22, 52);
				setTextLayout(0, 2, 22);
				drawText(new StringBuffer().append("{").append(getText(14286887)).append("|").append(getText(14352405)).append("|")
						.append(getText(14352406)).toString(), 64, 38, 19, 1, false);
				drawSoftKeys();
				setFlag(131072, false);
				screenDrawn = true;
			}

			if((keysPressed & 0x3c02a8) != 0) {
				// Moving up wraps from the first option to the second; the cursor only takes the
				// values 0 and 1.
				if(--cursor[0] < 0) {
					cursor[0] = 1;
				}
				screenDrawn = false;
				return;
			}

			if((keysPressed & 0x410040) != 0) {
				// Only the first option turns sound on; picking the second leaves soundOn false
				// and both volumes are set to 0 below.
				if(cursor[0] == 0) {
					soundOn = true;
				}
				subState = 6;
				return;
			}
			return;
		case 6:
			if(recordExists(2)) {
				byte[] settings;
				if((settings = readRecord(2)) != null) {
					if(soundOn) {
						// A stored volume of 0 is treated as unset and becomes 100.
						setMusicVolume(settings[0] == 0 ? 100 : (int)settings[0]);
						setSoundVolume(settings[1] == 0 ? 100 : (int)settings[1]);
					}
					vibrationEnabled = settings[2] == 1;
					difficulty = settings[3];
					hintsEnabled = settings[4] == 1;
					autoSwitch = settings[5] == 1;
					controlMode = settings[6];
					tutorialEnabled = settings[7] == 1;
					gameSpeed = settings[8];
				}
			} else {
				if(soundOn) {
					setMusicVolume(100);
					setSoundVolume(100);
				}
				controlMode = 0;
				// Defaults for first run when no settings record exists.
				vibrationEnabled = true;
			}

			if(!soundOn) {
				setMusicVolume(0);
				setSoundVolume(0);
			}

			playSound(12, true);
			releaseResource(55);
			loadRequested();
			subState = 7;
			return;
		case 7:
			initMenus();
			enterMenu(0);
			screenDrawn = false;
			loadStep = 0;
			menuTimer = 0;
			setState(2, 0);
			return;
		case 77: {
			if(!screenDrawn) {
				clearScreen(0);
			} else {
				graphics.setColor(0);
				graphics.setClip(0, 96, 128, 116);
				graphics.fillRect(0, 0, 128, 116);
			}

			int previousStep = loadStep;
			// Progress is drawn 23 steps further on for this phase, then loadStep is put back so
			// the allocation count is not disturbed.
			loadStep += 23;
			drawLoadingScreen(109, 38, 14024704, false);
			loadStep = previousStep;
			// pre-allocate one save record per step
			if(!storageFull && ++loadStep <= 15) {
				int size = 0;
				RecordStore store = null;
				try {
					store = RecordStore.openRecordStore("GLBBSave", true);
					switch(loadStep) {
					case 1:
						size = 15;
						break;
					case 2:
						size = 9;
						break;
					case 3:
						size = 1360;
						break;
					case 4:
						size = 4350;
						break;
					case 5:
						size = 60;
						break;
					case 6:
					case 11:
						size = 50;
						break;
					case 7:
					case 12:
						size = 205;
						break;
					case 8:
					case 14:
						size = 1360;
						break;
					case 9:
						size = 18600;
						break;
					case 10:
					case 13:
						size = 4960;
						break;
					case 15:
						size = 143;
						break;
					default:
						break;
					}

					store.addRecord(new byte[size], 0, size);
					store.closeRecordStore();
					store = null;
					return;
				} catch (RecordStoreFullException e) {
					try {
						store.closeRecordStore();
						// When storage runs out the whole store is deleted, so no partial set of
						// records is left, and storageFull stops any further attempts.
						RecordStore.deleteRecordStore("GLBBSave");
					} catch (Exception ignored) {
						;
					}
					storageFull = true;
					return;
				} catch (Exception e) {
					// Any other failure only drops this record; loadStep has already advanced, so
					// the next frame moves on to the next record.
					return;
				}
			}

			if(storageFull) {
				clearScreen(0);
				drawText(getText(14286889), 64, 58, 2, 1, true);
				if(keysPressed != 0) {
					screenDrawn = false;
					subState = 5;
					cursor[0] = 1;
					return;
				}
				return;
			}

			screenDrawn = false;
			subState = 5;
			cursor[0] = 1;
			return;
		}
		default:
			return;
		}

		// Reached only after the switch falls through via break; builds the main actor, caches and
		// intro animation, then shows the intro in substate 4.
		requestResource(39);
		loadRequested();
		Actor.loadDefinitions((byte[])resources[39]);
		releaseResource(39);
		loadRequested();
		actors = new Actor[16];
		mainActor = Actor.current = new Actor(0, 8192, 11520, 512, 512, true, true);
		sprites[22] = loadSprite(11, 0, true);
		sprites[22].buildCache(0, 0, -1, -1);
		sprites[22].buildCache(1, 0, -1, -1);
		sprites[22].freeCacheData();
		layoutData = loadInts(41, 21);
		layoutExtra = loadIntTable(41, 21, false);
		setViewSize(128, 116);
		introAnim = loadInts(19, 12);
		startAnimation(introAnim, 64, 58);
		subState = 4;
	}

	private void updateMenu() {
		switch(subState) {
		case 0:
			updateSplash();
			return;
		case 1:
			updateTitle();
			return;
		case 2:
			showMenuPage(2);
			return;
		case 3:
			updateMainMenu();
			return;
		case 4:
			updateOptionsMenu();
			return;
		case 5:
			updateHelpMenu();
			return;
		case 6:
			updateAboutMenu();
			return;
		case 7:
		case 9:
		case 55:
		case 62:
			updateListMenu();
			return;
		case 8:
		case 10:
		case 12:
		case 56:
		case 63:
			showMenuPage(2);
			return;
		case 14:
		case 15:
		case 17:
		case 57:
		case 64:
			updateConfirmMenu();
			return;
		case 18:
			updateTeamSelect();
			return;
		case 19:
			updateTeamInfo();
			return;
		case 20:
			updateTournamentMenu();
			return;
		// This case ends with break, which like return does nothing more.
		case 21:
			updateBracketView();
			break;
		case 71:
			updateLanguageMenu();
			return;
		default:
			break;
		}
	}

	private void updateGame() {
		boolean tipOffFlag;
		switch(subState) {
		case 8:
			updateGameIntro();
			return;
		case 9:
		case 79:
			updateGamePlay();
			return;
		case 10:
			updateGameTimeout();
			return;
		case 11:
			updateGamePause();
			return;
		case 13:
		case 14:
			updateQuarterBreak();
			return;
		case 17:
			updateHalfTime();
			return;
		case 18:
			updateFreeThrow();
			return;
		case 19:
			updateFoulScreen();
			return;
		case 20:
			updateReplay();
			return;
		case 21:
			updateInGameMenu();
			return;
		case 22:
			updateSubstitution();
			return;
		case 23:
			updateStatsScreen();
			return;
		case 24:
			updateScoreBoard();
			return;
		case 25:
			updateGameOver();
			return;
		case 26:
			updateResultScreen(false, false);
			return;
		// Substates 27 and 28 both go to the tip-off, differing only in its flag.
		case 27:
			tipOffFlag = false;
			break;
		case 28:
			tipOffFlag = true;
			break;
		case 29:
			updateResultScreen(true, false);
			return;
		case 31:
			updateResultScreen(true, true);
			return;
		case 33:
			updateResultScreen(false, true);
			return;
		case 35:
			updateMatchEnd();
			return;
		case 37:
			updateTrophyScreen();
			return;
		case 38:
			updateRecordScreen();
			return;
		case 39:
			updateSaveScreen();
			return;
		case 40:
			updateLoadScreen();
			return;
		case 41:
			updateCoachScreen();
			return;
		case 42:
			updateTacticsScreen();
			return;
		case 43:
			updateLineupScreen();
			return;
		case 44:
			updatePlayerInfo();
			return;
		case 45:
			updateShootout();
			return;
		case 46:
			updateShootoutResult();
			return;
		case 47:
			updateChallenge(false);
			return;
		case 48:
			updateChallengeResult(false);
			return;
		case 49:
			updateChallenge(true);
			return;
		case 50:
			updateChallengeResult(true);
			return;
		case 51:
			updateAllStarScreen();
			return;
		case 52:
			updateDunkContest();
			return;
		case 53:
			updateThreePointContest();
			return;
		case 54:
			updateContestResult();
			return;
		case 58:
			updateTrainingScreen();
			return;
		case 59:
			updateTraining(false);
			return;
		case 60:
			updateTraining(true);
			return;
		case 61:
			updateSeasonScreen();
			return;
		case 65:
			updatePlayoffScreen();
			return;
		case 66:
			updateFinalsScreen();
			return;
		case 67:
			updateDraft(false);
			return;
		case 68:
			updateTrade(false);
			return;
		case 69:
			updateDraft(true);
			return;
		case 70:
			updateTrade(true);
			return;
		case 72:
			updateExitConfirm();
			return;
		case 73:
			updateRestartConfirm();
			return;
		case 74:
			showQuitMenu(-1);
			return;
		case 75:
			updateTutorial();
			return;
		case 76:
			updateInstructions();
			return;
		case 80:
			updateCredits();
			return;
		case 81:
			updateHalfTime();
			return;
		case 82:
			updateHighlights(false);
			return;
		case 83:
			updateHighlights(true);
			return;
		case 84:
			updateAchievements();
			return;
		case 85:
			updateBonusScreen();
			return;
		default:
			return;
		}

		updateTipOff(tipOffFlag);
	}

	public final void hideNotify() {
		// Remembers the first track found playing, checked in this fixed order, so showNotify can
		// restart it.
		if(isSoundPlaying(12)) {
			resumeSound = 12;
		} else if(isSoundPlaying(15)) {
			resumeSound = 15;
		} else if(isSoundPlaying(13)) {
			resumeSound = 13;
		} else if(isSoundPlaying(14)) {
			resumeSound = 14;
		}

		stopAllSounds();
		// The pause counter is kept only when hidden in substates 19 or 21.
		if(subState != 19 && subState != 21) {
			pauseCounter = 0;
		}

		if(inGame) {
			// The step is saved before the pause menu is opened.
			savedStep = loadStep;
			openMenu(25);
		}

		GloftBB07.paused = true;
		visibilityChanged = true;
	}

	public final void showNotify() {
		if(started) {
			System.gc();
			Thread.yield();

			try {
				// A short settling delay before input and timing are resumed after the app becomes
				// visible again.
				Thread.sleep(200L);
			} catch (Exception e) {
				;
			}

			resetKeys();
			GloftBB07.paused = false;
			// Restarting the frame clock stops the hidden time from being counted as one long
			// frame.
			this.frameStart = System.currentTimeMillis();
		}

		if(state == 3 && (subState == 11 || subState == 21)) {
			actionTimer = -1;
		}

		visibilityChanged = true;
		if(state == 1 && subState == 5) {
			cursor[0] = 1;
		}

		if(currentMenu == 26 && !confirmed) {
			cursor[0] = 0;
		}

		// A value of -1 means no track is waiting to resume.
		if(resumeSound != -1) {
			playSound(resumeSound, true);
			resumeSound = -1;
		}

		screenDrawn = false;
		resumed = true;
	}

	public final void keyPressed(int keyCode) {
		setKeyState(mapKey(keyCode), 1);
	}

	public final void keyReleased(int keyCode) {
		setKeyState(mapKey(keyCode), 0);
	}

}
