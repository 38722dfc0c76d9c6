import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] tmpTileIndices;

	private static Player musicPlayer;

	private static int pauseDelay;

	private static Player musicPlayer2;

	public static int dirty;

	public static int[] counters = new int[4];

	public static int[][] mapTiles = new int[15][];

	public static int frameCount;

	public static byte[] saveData;

	public static byte lineHeight;

	public static int menuIndex;

	public static Graphics screenGraphics;

	public static Image background;

	public static int cursorX3;

	public static int cursorY;

	public static int columnCount;

	public static int cacheX;

	public static int aimAngle;

	public static int cacheRight;

	public static int cacheBottom;

	public static int cameraX;

	public static int cameraY;

	public static int pageIndex;

	public static int[][] boardCells = copyTable(leftBounds);

	public static int[][] altPalette = copyTable(lookupGrid);

	public static int animFrame3;

	public static int phase2;

	public static int subPhase;

	public static int[] cursorPos = new int[2];

	public static int[] actorTable = new int[390];

	public static Actor playerActor;

	public static Actor partner;

	public static Actor player;

	public static Sprite[] sprites = new Sprite[36];

	public static byte dirX;

	public static int difficulty2;

	public static boolean facingLeft;

	public static boolean eventActive;

	public static boolean needsRedraw;

	public static boolean exitRequested;

	public static int lastKey = -1;

	public static int exitCode;

	public static short[][] batterStats;

	public static String[] labels;

	public static String[] cardDescriptions;

	public static byte[][] backupData;

	public static byte[][] extraBytes;

	public static int activeSide;

	public static int activeSide2;

	public static Sprite helpImage;

	public static byte[] defaultSelection = {25, 25};

	public static int idleCounter;

	public static int flags2;

	public static int difficulty = 1;

	public static int phase;

	public static int bestScore;

	public static int bonus;

	public static int fieldLevel;

	public static int countdown;

	public static boolean dialogOpen = false;

	public static int[][] levelData;

	public static boolean hasScore;

	public static boolean hudEnabled = true;

	public static boolean clearOnFocus = false;

	public static boolean bonusActive;

	public static int ballState;

	public static int[] bufferB;

	public static int stageIndex;

	public static int livesLeft;

	public static boolean canContinue = true;

	public static boolean dragging;

	public static int[] hand;

	public static int[] discard;

	public static int coinCount;

	public static int randomOffsetY;

	public static int availableMask;

	public static int bonusCounter;

	public static int deathCount;

	public static int lastTile;

	public static int hintShown = 0;

	public static int hintTimer = 0;

	public static int mapCursor = 0;

	public static int lastCursor = 0;

	public static int itemCount = 0;

	public static int scrollTarget;

	public static int scrollOffset;

	public static int scrollMin;

	public static int scrollMax;

	public static int scrollStep;

	public static int[] bufferD;

	public static int attemptCount;

	public static int balls;

	public static int attackCount;

	public static int finishTurn;

	public static short[] scores;

	public static byte[] priceDigits;

	public static byte[] keysHeld;

	public static int[] levelStats;

	public static boolean gameOver;

	public static int keyState;

	private static int blinkPhase;

	public static int pendingBonus = 0;

	public static boolean cheatsEnabled;

	public static int selectedCard;

	public static String[] menuItems;

	public static String statusText;

	public static int turnCount;

	public static int pitchCount;

	public static int strikeCount;

	public static boolean alternate;

	public static short[] counters3;

	public static int bonusCount;

	public static int currentRow;

	public static byte[] flags;

	public static byte playerScore;

	public static byte cupCount;

	public static byte currentCard;

	public static short lastEvent;

	public static byte handSize;

	public static byte powerMeter;

	public static boolean canPlay;

	public static short[][] homeRunTable;

	public static boolean confirmed;

	public static int bonusTimer;

	public static Graphics screenGraphics2;

	public static int delta;

	public static boolean noSave;

	public static Actor[] actors2;

	public static Random random2;

	public static int frameDelay;

	// Loads one resource step per call while the progress screen is shown
	private static void runStateSwitch() {
		clearOnFocus = false;
		dialogOpen = false;
		screenGraphics2.setClip(0, 0, 128, 116);
		screenGraphics2.drawImage(background, 0, 0, 20);
		drawProgressBar(109, 29, 14024704, true);
		System.gc();
		showLoadProgress();
		// animFrame3 advances once per call, so each numbered case runs on its own frame; the gaps
		// between case numbers are frames that only redraw the progress screen.
		switch (++animFrame3) {
		case 2:
			Sprite.resetCache(0, 0);
			// Case 2 drops the actors and sprites that later cases reload, with a gc first, so the
			// old and new layers are not held in memory together.
			for (int slot = 10; slot < 14; slot++)
				actors2[slot] = null;

			sprites[1] = null;
			sprites[4] = null;
			sprites[16] = null;
			sprites[3] = null;
			sprites[0] = null;
			break;
		case 4:
			sprites[1] = loadLayer(5, activeSide2, true);
			break;
		case 5:
			// Each layer is loaded in one frame and set up in the next, which keeps the per-frame
			// work small.
			sprites[1].setup(activeSide2 + 0, 0, -1, -1);
			sprites[1].finishSetup();
			break;
		case 6:
			updateActive();
			break;
		case 7:
			sprites[3] = loadLayer(15, activeSide, true);
			break;
		case 8:
			sprites[3].setup(activeSide, 0, -1, -1);
			sprites[3].finishSetup();
			break;
		case 12:
			sprites[0] = loadLayer(40, activeSide, true);
			break;
		case 13:
			redrawTile(activeSide, batterStats[currentRow][16], 0);
			break;
		case 16:
			sprites[4] = loadLayer(82, activeSide2, true);
			break;
		case 17:
			sprites[4].setup(activeSide2, 0, -1, -1);
			sprites[4].finishSetup();
			break;
		case 20:
			sprites[16] = loadLayer(21, activeSide2, true);
			break;
		case 21:
			sprites[16].setup(activeSide2, 0, -1, -1);
			sprites[16].finishSetup();
			break;
		case 22:
			Actor.mode = 0;
			nextRound();
			resetMapCursor();
			// animFrame3 is set back to 22 after nextRound, so the following call continues at
			// case 23 no matter what the called code did to it.
			animFrame3 = 22;
			facingLeft = !facingLeft;
			needsRedraw = true;
			for (int slot = 1; slot <= 9; slot++)
				actors2[slot].reset(slot);

			flags[activeSide] = 0;
			saveGame();
			break;
		case 23:
			// When difficulty2 is 0, the jump to 27 skips the text frames, and the next increments
			// reach 29.
			if (difficulty2 == 0) {
				animFrame3 = 27;
			}
			break;
		case 24:
			drawBarCell(1);
			restoreGraphics();
			screenGraphics2.drawImage(background, 0, 0, 20);
			break;
		case 25:
			drawTextLine(getString(14090289), 64, 106, 2, 1, screenGraphics2);
			break;
		case 29:
			// Case 29 sets the counter back to 0 so the next loading sequence starts from the
			// beginning.
			animFrame3 = 0;
			needsRedraw = false;
			setRound(0);
			clearKeyState();
			setState(!facingLeft ? 0 : 5);
			updateCursor();
			updateActive();
			sprites[8].state = 0;
			sprites[8].refresh();
			sprites[9].state = 0;
			sprites[9].refresh();
			sprites[11].state = 0;
			sprites[11].refresh();
			sprites[10].state = 0;
			sprites[10].refresh();
			sprites[6].state = 0;
			sprites[6].refresh();
			helpImage.state = 0;
			helpImage.refresh();
			Sprite.commitCache();
			// The cache is committed before it is reset, so the sprites refreshed above are kept.
			Sprite.resetCache(0, 315);
			break;
		default:
			break;
		}

		hudEnabled = false;
	}

	private static void prepareMenu() {
		clearOnFocus = false;
		bonusTimer = 14;
		stopPlayback();

		computeIndex(219);
		computeIndex(220);
		loadAllResources();
		// Four rows are always present: the first item, the two fixed rows and the final row whose
		// text depends on the save condition.
		int count = 4;
		if (facingLeft) {
			if (canAct(false))
				count++;
			if (canAct(true))
				count++;
		} else if (isInRange16To21())
			count++;
		if (itemCount >= 15 && difficulty2 != 5)
			count++;
		if (difficulty2 == 5)
			count++;
		if (cheatsEnabled)
			count++;
		menuItems = new String[count];
		int index = 0;
		menuItems[index++] = getString(14417925);
		if (itemCount >= 15 && difficulty2 != 5)
			menuItems[index++] = getString(14417926);
		if (difficulty2 == 5)
			menuItems[index++] = getString(13828096);
		if (facingLeft) {
			if (canAct(false))
				menuItems[index++] = getString(14417927);
			if (canAct(true))
				menuItems[index++] = getString(14417928);
		} else if (isInRange16To21())
			menuItems[index++] = getString(14417932);
		menuItems[index++] = getString(14352384);
		menuItems[index++] = getString(14417929);
		// The last fixed row is chosen by the same save condition that updateMenuInput checks
		// before adding the save wording to the confirm dialog, so both conditions must stay in
		// step.
		if (!noSave && difficulty2 >= 1 && ((subPhase >= 16 && subPhase <= 22) || subPhase == 7 || subPhase == 1) && !canPlay)
			menuItems[index] = getString(14417931);
		else
			menuItems[index] = getString(14417930);
		// CHEATS is written one slot past the last fixed row, which the extra count added for
		// cheatsEnabled above reserves.
		if (cheatsEnabled)
			menuItems[++index] = "CHEATS";

		clearKeyState();
		cursorPos[0] = 0;
		alternate = false;
		needsRedraw = false;
		phase2 = 26;
	}

	private static void updateMenuInput() {
		clearOnFocus = false;
		if (!needsRedraw) {
			screenGraphics2.setClip(0, 0, 128, 116);
			if (columnCount == 6) {
				setRound(0);
				paintFrameOverlay(false, false);
			} else {
				setRound(0);
				paintFrameOverlay(false, false);
			}
		}
		if (!alternate) {
			drawItemList(2, 58, 124, 10, false, null);
			screenGraphics2.setClip(0, 0, 128, 116);
			drawSoftKeys(131073, true);
			needsRedraw = true;
		}

		// Turn the cursor row into a fixed item id by skipping the entries that are not shown
		int item = cursorPos[0];
		// Row 1 is the extra item shown only when itemCount is at least 15 outside difficulty2 5;
		// when it is absent, every later row shifts up by one id.
		if (item >= 1 && (itemCount < 15 || difficulty2 == 5))
			item++;

		// Id 2 exists only when difficulty2 is 5, so in any other mode ids from 2 upward are
		// bumped past it.
		if (item >= 2 && difficulty2 != 5)
			item++;
		// With facingLeft, ids 3 and 4 are the two canAct entries, each skipped independently when
		// its check fails.
		if (facingLeft) {
			if (item >= 3 && !canAct(false))
				item++;
			if (item >= 4 && !canAct(true))
				item++;
		} else {
			// Otherwise id 3 is the single isInRange16To21 entry, and id 4 never appears, so it is
			// always skipped.
			if (item >= 3 && !isInRange16To21())
				item++;
			if (item >= 4)
				item++;
		}

		if (alternate) {
			String title = "^";
			String message = getString(14417920);
			if (item == 6) {
				title = title + getString(14417921);
				message = message + getString(14417921);
			} else if (item == 2) {
				title = title + getString(13828096);
				message = message + getString(13828097);
			} else {
				title = title + getString(14352404);
				message = message + getString(14352404);
			}
			message = message + "? ";
			if (!noSave && difficulty2 >= 1 && item != 2 && !canPlay) {
				message = message + getString(14417922);
				if ((subPhase >= 16) && (subPhase <= 22) || subPhase == 7 || subPhase == 1)
					message = message + getString(14417924);
				else
					message = message + getString(14417923);
			}
			int answer;
			if ((answer = showDialog(title, message, 53, 2)) != 0) {
				// An answer of 0 leaves the dialog open, so the cursor and flags below are reset
				// only after a real choice.
				if (answer == 1)
					if (item == 2) {
						closeMenu();
						stopPlayback();
						playerScore = 0;
						cupCount = 1;
						lastEvent = 0;
						handSize = 6;
						powerMeter = 0;
						canPlay = false;
						bonusActive = false;
						playerActor.anim[5] = 1;
						levelStats[7] = sprites[levelStats[1]].getFrameCount(levelStats[5]) - 1;
						levelStats[4] = levelStats[9] - 1;
						for (int row = 0; row < homeRunTable.length; row++)
							homeRunTable[row][currentCard] = 0;

						dealCards();
						setRounds(-1);
						setState(45);
					} else {
						// A save is made only for the same subPhase values that the dialog wording
						// above describes.
						if (((subPhase >= 16) && (subPhase <= 22) || subPhase == 7 || subPhase == 1) && !canPlay) {
							if (difficulty2 == 5)
								newGame2();
							else {
								// At subPhase 7 or 1 with attackCount 3, the turn is handed over
								// before saving, so the saved state is the swapped one: counters
								// cleared, facingLeft flipped and the two sides exchanged.
								if ((subPhase == 7 || subPhase == 1) && attackCount == 3) {
									attackCount = 0;
									balls = 0;
									attemptCount = 0;
									facingLeft = !facingLeft;
									int side = activeSide;
									activeSide = activeSide2;
									activeSide2 = side;
								}
								saveGame();
							}
						}

						availableMask = 0;
						closeMenu();
						stopPlayback();
						if (item == 6) {
							releaseSlot(215);
							setHighlight(true);
							unloadTransient();
							setFlag(12, true);
							setPhaseValues(2, 1);
						} else
							confirmed = false;
					}

				cursorPos[0] = 0;
				alternate = false;
				needsRedraw = false;
			}
		} else {
			moveCursor(786472, 3146368);
			// Selection keys pick the mapped item id rather than the raw row; ids 2, 6 and 7 only
			// open the confirm dialog.
			if ((keyState & 0x410040) != 0) {
				switch (item) {
				case 0:
					closeMenu();
					break;
				case 1:
					lastTile = subPhase;
					closeMenu();
					enterMapView();
					setState(50);
					break;
				case 2:
				case 6:
				case 7:
					blinkPhase = 0;
					alternate = true;
					needsRedraw = false;
					break;
				case 3:
					if (subPhase != 8 && subPhase != 15) {
						prepareStatus();
						if (facingLeft) {
							statusText = getString(14024707);
							if (backupData[0] != null)
								counters3[1] = (short) (byte) backupData[0].length;
							phase2 = 27;
						} else {
							statusText = getString(14024706);
							if (extraBytes[0] != null)
								counters3[1] = (short) (byte) extraBytes[0].length;
							phase2 = 28;
						}
					}
					break;
				case 4:
					prepareStatus();
					statusText = getString(14090260);
					if (backupData[0] != null) {
						counters3[1] = (short) (byte) backupData[0].length;
					}
					phase2 = 29;
					break;
				case 5:
					phase2 = 30;
					break;
				case 8:
					phase2 = 59;
					break;
				}
			} else {
				if ((keyState & 0x8000) != 0) {
					closeMenu();
				}
			}

			if (cheatsEnabled) {
				if ((keyState & 4) != 0) {
					if (gameOver)
						gameOver = false;
					scores[0] = (short) (scores[1] + 1);
					startLevel(37);
				} else if ((keyState & 0x10) != 0) {
					scores[1] = (short) (scores[0] + 1);
					startLevel(38);
				} else if ((keyState & 0x100) != 0) {
					setState((!(facingLeft) ? 0 : 5));
					attemptCount = 0;
					balls = 0;
					byte swap = defaultSelection[0];
					defaultSelection[0] = defaultSelection[1];
					defaultSelection[1] = swap;
					animFrame3 = 0;
					facingLeft = !facingLeft;
					resetRound();
				} else if ((keyState & 0x400) != 0) {
					balls = 0;
					attemptCount = 0;
				} else if ((keyState & 0x1000) != 0) {
					// The score is capped at 99. syncScores runs only when this side was not
					// already ahead before the increment.
					if (scores[activeSide2] < 99) {
						boolean wasAhead = scores[activeSide2] > scores[activeSide];
						++scores[activeSide2];
						if (!wasAhead)
							syncScores(activeSide, activeSide2);
						priceDigits[getSlotIndex()]++;
					}
				}
			}
		}
		hudEnabled = false;
	}

	private static void openShop() {
		clearOnFocus = false;
		initOptionMenu();
		phase2 = 31;
	}

	private static void enterShopItems() {
		clearOnFocus = false;
		updateOptionMenu();
		hudEnabled = false;
	}

	private static void enterOptions() {
		clearOnFocus = false;
		buildCheatMenu();
		phase2 = 60;
	}

	private static void enterHelp() {
		clearOnFocus = false;
		updateCheatMenu();
		hudEnabled = false;
	}

	private static void restartLevel2() {
		clearOnFocus = false;
		finishTurn++;
		setActive(true);
		player.hit = false;

		clearSelection2();
		resetQueuedFlags();
		// The camera target is in units of 1/128 of a pixel: 69504 >> 7 is 543, so the view starts
		// at 479; 38016 >> 7 is 297, so it starts at 233.
		int cameraTarget = phase2 == 37 ? 69504 : 38016;
		scrollCamera((cameraTarget >> 7) - 64, 239);
		resetActors(false);
		animFrame3 = 0;
		// Both layers and actors are dropped before the gc, so the new side's resources load into
		// freed memory.
		sprites[1] = null;
		sprites[0] = null;
		playerActor = null;
		partner = null;
		Sprite.resetCache(0, 0);
		sprites[7].state = -1;
		System.gc();
		computeIndex(216);
		if (phase2 == 37) {
			selectSide(0);
			computeIndex(73);
			initStars();
			setFlag(24, true);
			phase2 = 13;
		} else {
			selectSide(1);
			computeIndex(72);
			setFlag(23, true);
			phase2 = 14;
		}
		loadAllResources();
		bestScore = 0;
	}

	private static void renderAndAdvance() {
		clearOnFocus = false;
		paintView(screenGraphics2, 128, 116);
		++animFrame3;
		if (phase2 == 25 && levelData == null) {
			hudEnabled = false;
		} else {
			redrawBoard();
			refreshDisplay();
			hudEnabled = false;
		}
	}

	private static void resetCounters() {
		resetMapCursor();
		setActive(true);
		idleCounter = 0;
		if (playerActor.anim[5] == 2)
			idleCounter = 0;
		if (facingLeft && attackCount == 2)
			advanceQueued();
		setState(3);
	}

	private static void updateGameplay() {
		clearOnFocus = !gameOver;
		if (partner.hit || playerActor.hit) {
			partner.hit = false;
			partner.hitHandled = false;
			playerActor.hit = false;
			playerActor.hitHandled = false;
		}

		// The countdown restarts while keys are held during play
		countdown = difficulty2 != 5 && Actor.mode > 0 && (keysHeld[0] != 0 || keysHeld[1] != 0 || keysHeld[2] != 0) ? 2000 : countdown - delta;
		if ((difficulty2 == 5 && ((player.stateFlags & 1) == 0 || (player.stateFlags & 0x400) != 0) && !bonusActive && !gameOver)
				|| (difficulty2 != 5 && countdown <= 0)) {
			// After more than two attacks outside difficulty2 5, the game ends and the winner is
			// chosen from the scores, unless hasScore is false, which goes to state 10.
			if (difficulty2 == 5 || attackCount <= 2) {
				if (bonusCounter >= 2 && canContinue) {
					enterMapView();
					setState(50);
					return;
				} else {
					bonusCounter = 0;
					startRound();
				}
			} else {
				if (hasScore) {
					updateBoardCells(64, 58);
					if (!bonusActive)
						setState((scores[0] > scores[1] ? 37 : 38));
					hudEnabled = true;
					return;
				}
				setState(10);
			}
			hudEnabled = false;
		} else {
			// idleCounter set to -1 stops the wave timer once the second wave has spawned, so each
			// wave starts only once per round.
			if (difficulty2 != 5 && idleCounter >= 0) {
				++idleCounter;
				if (idleCounter == Actor.firstWaveTime())
					initActorRange(1, 6);
				if (idleCounter == Actor.secondWaveTime()) {
					initActorRange(7, 9);
					idleCounter = -1;
				}
			}

			animFrame3++;
			updateBoardCells(64, 58);
			// The aim line converts Actor target coordinates from 1/128 units to pixels before
			// subtracting the camera.
			if (dragging && !facingLeft && (player.stateFlags & 0x101) != 0) {
				screenGraphics2.setClip(0, 0, 128, 116);
				screenGraphics2.setColor(16777215);
				screenGraphics2.drawLine(stageIndex - cameraX, livesLeft - cameraY, (Actor.targetX >> 7) - cameraX, (Actor.targetY >> 7) - cameraY);
			}

			if (facingLeft) {
				if ((keyState & 0x100) != 0) {
					applyToQueued(1, false);
					return;
				}
				if ((keyState & 0x400) != 0) {
					applyToQueued(2, false);
					return;
				}
			} else {
				int marked;
				if ((marked = findMarkedActor()) == 0 && (player.stateFlags & 0x100) != 0 && keyState != 0 && (difficulty != 1 || (difficulty == 1 && (player.stateFlags & 0x100) == 0))) {
					resetFocus();
				}
				processIdle(0);
			}
		}
	}

	private static void setupLevelSelect() {
		clearOnFocus = false;
		if (phase2 == 40) {
			if (difficulty2 == 5) {
				phase = 4;
				computeIndex(70);
			} else {
				if (((bonusCount & 1) != 0) && scores[0] > scores[1]) {
					computeIndex(73);
					animFrame3 = 0;
					phase = 4;
				} else {
					computeIndex(72);
					animFrame3 = 30;
					phase = 0;
				}
				computeIndex(69);
			}
			computeIndex(216);
		}
		hand = createSpriteAt(16, 17);
		setAnimOffset(hand, 64, phase2 == 40 ? 63 : 58);
		hand[7] = 8;
		hand[10] = 0;
		hand[6] = -1;
		discard = createSpriteAt(16, 17);
		setAnimOffset(discard, 32, 66);
		queueAnim(discard, 0, false);
		// Math.abs is applied to the remainder, which lies between -2 and 2, so both values fall
		// between 0 and 2.
		coinCount = Math.abs(random2.nextInt() % 3);
		randomOffsetY = Math.abs(random2.nextInt() % 3);
		// Phase 32 sets up the ball sequence and moves on to 33; every other entry shows the hand
		// and discard and moves on to 41.
		if (phase2 == 32) {
			resetActors(false);
			queueAnim(partner.anim, 4, false);
			phase = 1;
			ballState = 3;
			if (Actor.mode == 4) {
				computeIndex(32);
				bufferB = createSpriteAt(32, 27);
				sprites[27].setup(0, 0, -1, -1);
				sprites[27].finishSetup();
			} else {
				computeIndex(35);
				bufferB = createSpriteAt(35, 27);
				sprites[27].setup(0, 0, -1, -1);
				sprites[27].finishSetup();
				bufferB[13] = 2;
			}
			playAnim(bufferB, 0);
			playAnim(bufferD, 3);
			computeIndex(219);
			phase2 = 33;
		} else {
			hand[10] = 1;
			discard[10] = 1;
			phase2 = 41;
		}
		cameraX = 0;
		cameraY = 0;
		bestScore = 0;
		needsRedraw = false;
		initStars();
		loadAllResources();
	}
}
