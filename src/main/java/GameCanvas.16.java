import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static Object[] resources;

	private static Player musicPlayer;

	private static Player musicPlayer2;

	public static int[] counters = new int[4];

	public static int[][] frameTables = new int[15][];

	public static int score;

	public static byte[] levelData;

	public static byte mode;

	public static int frameCount;

	public static int lastKey;

	public static Image background;

	public static int horizonY;

	public static int comboCount;

	public static int columnCount;

	public static Image splashImage;

	public static int cursorX;

	public static int cursorY;

	public static int cameraX;

	public static int cameraY;

	public static int[][] layoutTable = buildTable(((GameCanvas) null).tableSource);

	public static int[][] basePositions = { { 1024, 20736 }, { 53760, 38400 }, { 106496, 20864 } };

	public static int animFrame3;

	public static int aimAngle;

	public static int aimAngle2;

	public static int aimAngle3;

	public static int[] cursorPos = new int[2];

	public static Actor playerActor;

	public static Actor partner;

	public static Actor player;

	public static int phase2;

	public static Sprite[] sprites = new Sprite[36];

	public static int lastLoadedIndex = -1;

	public static int difficulty2;

	public static int subPhase;

	public static boolean facingLeft;

	public static boolean needsRedraw;

	public static int activeHeader = -1;

	public static String[] labels;

	public static String[] labelsA;

	public static byte[] colorMap;

	public static byte[][] backupData;

	public static byte[][] extraBytes;

	public static int rightIndex;

	public static Sprite ballSprite;

	public static int[] ballCounts;

	public static int[] menuOrder;

	public static byte[] defaultSelection = { 25, 25 };

	public static int cardSlots;

	public static int flags2;

	public static int pointerX;

	public static int pointerY;

	public static int countdown;

	public static int[] bonusTable;

	public static Sprite menuBackground;

	public static Sprite audioPlayer;

	public static Sprite menuSprite;

	public static Sprite cellSprite;

	public static int clearPiles;

	public static int applyItem;

	public static short[] scores;

	public static Image offscreenImage;

	public static int iconId;

	public static int keyState;

	public static int drawSummary;

	public static int drawUnits;

	public static int drawBackdrop;

	public static int endLevel;

	public static int releasedMask;

	public static byte[] savedCursor = new byte[4];

	private static int blinkPhase;

	public static boolean initDone;

	public static boolean canSwing;

	public static String[] menuItems;

	public static String statusText;

	public static int levelCount;

	public static byte[] cachedData;

	public static byte[] optionIndices;

	public static short[] scrollOffset;

	public static short[] counters3;

	public static int bankIndex;

	public static boolean confirmed;

	public static Graphics screenGraphics2;

	public static boolean noSave;

	public static boolean flagX;

	public static byte nextState;

	private static void drawBottomBar(boolean paramBoolean) {
		resetSession();
		int i = 0;
		int k = 116;
		screenGraphics2.setClip(0, i, 128, k);
		i = 0;
		k = 106;
		int m = 128;
		int n = 106;
		int i3 = 16777215;
		screenGraphics2.setColor(i3);
		screenGraphics2.drawLine(i, k, m, n);
		i = 0;
		k = 107;
		m = 128;
		n = 107;
		i3 = 7143424;
		screenGraphics2.setColor(i3);
		screenGraphics2.drawLine(i, k, m, n);
		if (paramBoolean) {
			i = 0;
			k = 108;
			m = 128;
			n = 8;
			i3 = 6312000;
			screenGraphics2.setColor(i3);
			screenGraphics2.fillRect(i, k, m, n);
		} else {
			if (offscreenImage == null) {
				iconId = 0;
			}
			// The status strip is rebuilt only when iconId is 0 or less; any stored id is reused
			// and only the cached image is blitted.
			if (iconId <= 0) {
				i = 0;
				k = 0;
				m = 128;
				n = 8;
				Graphics localGraphics = offscreenImage.getGraphics();
				i3 = 6312000;
				localGraphics.setColor(i3);
				localGraphics.fillRect(i, k, m, n);
				Actor localActor = findSelectedActor();
				// While facingLeft is set, iconId is left unchanged here.
				if (!facingLeft)
					if (localActor != null)
						iconId = localActor.kind == 2 ? 14483457 : 14483456;
					else
						iconId = 14483458;
				if (iconId != 0) {
					drawTextLine(getString(iconId), 59, 1, 0, 1, localGraphics);
				}
			}
			screenGraphics2.drawImage(offscreenImage, 0, 108, 20);
		}
	}

	private static void drawItemDetail(int paramInt1, int paramInt2) {
		Object localObject = new StringBuffer().append("^").append(scores[paramInt1]).toString();
		int i = 122;
		int j = paramInt2;
		int k = 2;
		int m = 1;
		drawTextLine((String) localObject, i, j, k, m, screenGraphics2);
		localObject = new StringBuffer().append("^").append(labelsA[paramInt1]).toString();
		i = 64;
		j = paramInt2;
		k = 2;
		m = 1;
		drawTextLine((String) localObject, i, j, k, m, screenGraphics2);
		i = 0;
		j = 0;
		k = 128;
		m = 116;
		screenGraphics2.setClip(i, j, k, m);
		cellSprite.mode = paramInt1;
		i = 1;
		j = 4;
		k = paramInt2 - 7;
		m = 0;
		int i1 = 0;
		int i2 = 0;
		cellSprite.draw(screenGraphics2, i, j, k, m, i1, i2);
	}

	private static void drawTurnMarker() {
		if (difficulty2 == 5)
			return;
		int i = 1;
		int j = 0;
		int k = 0;
		int frame = 0;
		if (facingLeft) {
			j = playerActor.keyState == 1 ? 88 : 28;
			k = 33;
		} else {
			j = bankIndex == 0 ? 58 : 55;
			k = 53;
			frame = 4;
			i = partner.active ? 1 : 0;
		}
		if (i != 0)
			sprites[6].draw(screenGraphics2, frame, j, k - cameraY, 0);
	}

	private static void drawBoardPointer() {
		if (player.scoreBuffer[5] != 3)
			playAnim(player.scoreBuffer, 3);
		int k = 0;
		screenGraphics2.setColor(k);
		k = 0;
		int m = 0;
		int n = 128;
		int i1 = 116;
		screenGraphics2.setClip(k, m, n, i1);
		k = (pointerX >> 7) - 4;
		m = 105;
		n = 8;
		i1 = 4;
		int i2 = 0;
		int i3 = 360;
		screenGraphics2.fillArc(k, m, n, i1, i2, i3);
		Actor localActor = player;
		k = pointerX >> 7;
		m = pointerY >> 7;
		setAnimOffset(localActor.scoreBuffer, k, m);
		updateAndDraw(player.scoreBuffer, screenGraphics2);
	}

	private static void drawBoardIcon() {
		int k = 0;
		int m = 0;
		int n = 128;
		int i1 = 116;
		screenGraphics2.setClip(k, m, n, i1);
		k = sprites[7].getWidth(7);
		m = 127 - k;
		n = sprites[7].getHeight(7);
		i1 = 115 - n;
		sprites[7].draw(screenGraphics2, 7, m, i1, 0);
	}

	private static void clearKeyState() {
		keyState = 0;
		drawSummary = 0;
		drawUnits = 0;
		drawBackdrop = 0;
		endLevel = 0;
		releasedMask = 0;
	}

	// paramInt2: 1 = key pressed, 0 = key released
	private static void updateKeyMask(int paramInt1, int paramInt2) {
		if (paramInt2 == 1) {
			endLevel |= paramInt1;
			drawBackdrop |= paramInt1;
		} else if (paramInt2 == 0) {
			releasedMask |= paramInt1;
			drawBackdrop &= (paramInt1 ^ 0xFFFFFFFF);
		}
	}

	private static void latchKeyState() {
		// Snapshots the edge masks for this frame and clears them, so each press or release is
		// seen for exactly one frame, while the held mask carries over until release.
		keyState = endLevel;
		drawSummary = releasedMask;
		drawUnits = drawBackdrop;
		endLevel = 0;
		releasedMask = 0;
	}

	/**
	 * Maps a raw key code to one bit; unmapped codes give 0 and so never set any bit. Two codes
	 * share the 0x400000 bit, so either one counts as that key.
	 */
	private static int keyCodeToMask(int paramInt) {
		switch (paramInt) {
		case -1:
			return 262144;
		case -2:
			return 524288;
		case -5:
			return 1048576;
		case -6:
			return 2097152;
		case -20:
		case 8:
			return 4194304;
		case -21:
			return 32768;
		case -22:
			return 65536;
		case 48:
			return 1;
		case 49:
			return 4;
		case 50:
			return 8;
		case 51:
			return 16;
		case 52:
			return 32;
		case 53:
			return 64;
		case 54:
			return 128;
		case 55:
			return 256;
		case 56:
			return 512;
		case 57:
			return 1024;
		case 35:
			return 2048;
		case 42:
			return 4096;
		}
		return 0;
	}

	// paramInt1 = bar y, paramInt2 = number of steps, paramInt3 = caption string id
	private static void drawProgressBar(int paramInt1, int paramInt2, int paramInt3,
			boolean paramBoolean) {
		// Does nothing once animFrame3 passes the step count, and a negative frame is drawn as an
		// empty bar.
		if (animFrame3 <= paramInt2) {
			int i = animFrame3;
			if (i < 0)
				i = 0;
			int j = 0;
			int k = 0;
			int m = 128;
			int n = 116;
			screenGraphics2.setClip(j, k, m, n);
			if (paramBoolean) {
				j = 0;
				screenGraphics2.setColor(j);
				j = 14;
				k = paramInt1;
				m = 100;
				n = 5;
				screenGraphics2.fillRect(j, k, m, n);
			}
			j = 8690844;
			screenGraphics2.setColor(j);
			j = 14;
			k = paramInt1;
			m = 100;
			n = 5;
			screenGraphics2.drawRect(j, k, m, n);
			j = -1;
			k = 3;
			m = 9;
			setTextSpacing(j, k, m);
			drawTextLine(getString(paramInt3), 64, paramInt1 - 8, 2, 1, screenGraphics2);
			// Half-width of the filled part, at most 49 pixels each side of the centre x = 64. For
			// example, step 5 of 10 gives 49*5/10 = 24, a fill from x 40 to 88. paramInt2 must not
			// be 0.
			int width = 49 * i / paramInt2;
			paramInt1 += 2;
			j = 16760179;
			screenGraphics2.setColor(j);
			j = 64;
			k = paramInt1;
			m = 64 - width;
			n = paramInt1;
			screenGraphics2.drawLine(j, k, m, n);
			j = 64;
			k = paramInt1;
			m = 64 + width;
			n = paramInt1;
			screenGraphics2.drawLine(j, k, m, n);
			paramInt1 += 1;
			j = 16739121;
			screenGraphics2.setColor(j);
			j = 64;
			k = paramInt1;
			m = 64 - width;
			n = paramInt1;
			screenGraphics2.drawLine(j, k, m, n);
			j = 64;
			k = paramInt1;
			m = 64 + width;
			n = paramInt1;
			screenGraphics2.drawLine(j, k, m, n);
		}
	}

	private static void updateIntroScreen() {
		if (!needsRedraw) {
			int i = 15;
			drawBarCell(i);
			i = 0;
			int j = 0;
			int k = 128;
			int m = 116;
			screenGraphics2.setClip(i, j, k, m);
			menuBackground.draw(screenGraphics2, 1, 0, 0, 0, 0, 0);
			audioPlayer.draw(screenGraphics2, 0, 64, 28, 0, 0, 0);
			restoreGraphics();
			screenGraphics2.drawImage(background, 0, 0, 20);
			needsRedraw = true;
		}
		if (animFrame3 < 10) {
			drawProgressBar(109, 10, 14024704, false);
			System.gc();
		}
		// Post-increment: each call runs one loading step and advances, which spreads the work
		// over frames behind the progress bar. From 10 on the default branch waits for a key.
		switch (animFrame3++) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 1:
			loadTerrain();
			computeIndex(208);
			loadAllResources();
			colorMap = (byte[]) resources[208];
			break;
		case 3:
			menuSprite = loadLayer(38, 0, false);
			break;
		case 8:
			unloadTransient();
			break;
		case 9:
			countdown = 3000;
			needsRedraw = false;
			clearPiles = 0;
			break;
		default:
			setTextSpacing(0, 3, 10);
			drawBlinkingText(getString(14286861), 64, 106, false);
			resetSession();
			// Mask 0x400040 covers the 0x400000 key bit and the '5' key bit (64), so either one
			// starts the game.
			if ((keyState & 0x400040) != 0) {
				setRound(0);
				animFrame3 = 0;
				clearPiles = 0;
				countdown = 0;
				nextState = 1;
				menuBackground.setSequence(1, 0, -1, -1);
				menuBackground.mode = 1;
				menuBackground.setSequence(0, 0, -1, true);
				menuBackground.update();
			}
		}
	}

	private static void unloadMenu() {
		menuItems = null;
		releaseSlot(57);
		releaseSlot(59);
		menuSprite = null;
		releaseSlot(218);
		releaseSlot(219);
		sprites[19] = null;
		releaseSlot(4);
		menuBackground = null;
		releaseSlot(3);
		audioPlayer = null;
		loadAllResources();
	}

	private static void unloadTransient() {
		computeIndex(57);
		computeIndex(59);
		loadAllResources();
	}

	private static void loadMenuAssets() {
		computeIndex(218);
		computeIndex(219);
		computeIndex(213);
		loadAllResources();
		if (sprites[19] == null)
			sprites[19] = loadLayer(18, 0, true);
		int i = 14286849;
		menuItems = new String[9];
		for (int n = i; n <= 14286857; n++)
			menuItems[(n - i)] = getString(n);
		backupData = (byte[][]) null;
		extraBytes = (byte[][]) null;
		cachedData = null;
		defaultSelection[0] = -1;
		defaultSelection[1] = -1;
		flags2 = 0;
		applyItem = 3;
		rightIndex = 1;
		cardSlots = -1;
		levelCount = 29;
		cursorPos[0] = savedCursor[0];
		counters3[0] = (short) menuItems.length;
		scrollOffset[0] = savedCursor[1];
		optionIndices[0] = savedCursor[2];
		// Hides one entry when canSwing is off; the index mapping in updateMenuList and
		// drawMenuItems depends on this.
		if (!canSwing)
			counters3[0] -= 1;
		needsRedraw = false;
		nextState = 2;
		needsRedraw = false;
	}

	private static void showMenuWithItems(int paramInt, Sprite paramSprite, int paramInt2) {
		if ((columnCount == 7) && (!flagX))
			return;
		if (flagX)
			flagX = false;
		int i = 7;
		drawBarCell(i);
		i = 0;
		int j = 0;
		int k = 128;
		int m = 116;
		screenGraphics2.setClip(i, j, k, m);
		i = 0;
		j = 0;
		Sprite.setPalette(i, j);
		sprites[7].altPalette = -1;
		i = 4;
		j = 0;
		menuBackground = loadLayer(i, j, true);
		menuBackground.mode = 1;
		i = 3;
		j = 0;
		audioPlayer = loadLayer(i, j, true);
		menuBackground.altPalette = 0;
		menuBackground.activate();
		audioPlayer.altPalette = 0;
		audioPlayer.activate();
		i = 0;
		j = 4;
		Sprite.setPalette(i, j);
		menuBackground.draw(screenGraphics2, 1, 0, 0, 0, 0, 0);
		audioPlayer.draw(screenGraphics2, 0, 64, 10, 0, 0, 0);
		int i4;
		if (nextState == 2)
			i4 = 131072;
		else
			i4 = 131073;
		drawSoftKeys(i4, true);
		if (paramSprite != null) {
			drawFrameClipped(screenGraphics2, 64, 78, 100,
					10 * paramInt + 16 + (menuItems.length > paramInt ? 17 : 0), 3);
		} else {
			drawFrame(screenGraphics2, 64, 78, 100,
					10 * paramInt + 16 + (menuItems.length > paramInt ? 17 : 0), 3, false);
		}
		restoreGraphics();
		screenGraphics2.drawImage(background, 0, 0, 20);
	}

	private void updateMenuList(int paramInt) {
		animFrame3 += 1;
		int i;
		Sprite j;
		if (2 != nextState) {
			i = 2;
			j = null;
		} else {
			i = 2;
			j = ballSprite;
		}
		showMenuWithItems(i, j, 0);
		if (menuItems.length > paramInt) {
			// the selection frame pulses in and out by up to 3 pixels
			int offset = animFrame3 % 6 >> 1;
			if ((animFrame3 / 6 & 1) != 0)
				offset = 3 - offset;
			int height = 10 * paramInt + 16;
			height += 4;
			int top = 78 - (height >> 1) - 1 + offset;
			int bottom = 78 + (height >> 1) - 1 - offset;
			bottom--;
			drawListRow(64, top, bottom, 0, paramInt, true, true);
		}
		short l1 = scrollOffset[0];
		screenGraphics2.setClip(109, 67, 30, 10 * paramInt + 2);
		screenGraphics2.drawImage(background, 0, 0, 20);
		screenGraphics2.setClip(0, 0, 128, 116);
		if (drawUnits != 0 || !needsRedraw) {
			redrawMenu();
			updateBatterRow();
			if (needsRedraw) {
				// 0xC0028 covers the up direction key, '2' and '4'; 0x300280 below covers down,
				// the soft key at 0x200000, '6' and '8'.
				if ((keyState & 0xC0028) != 0) {
					// On moving up past the top visible row, the list scrolls one line if there is
					// an entry above; wrapping past the first entry goes to the last one and
					// scrolls so it is the bottom visible row.
					if (--optionIndices[0] < 0) {
						if (cursorPos[0] > 0)
							scrollOffset[0]--;
						optionIndices[0] = 0;
					}
					if (--cursorPos[0] < 0) {
						cursorPos[0] = counters3[0] - 1;
						optionIndices[0] = (byte) (paramInt - 1);
						scrollOffset[0] = (short) Math.max(0, counters3[0] - paramInt);
					}
					needsRedraw = false;
				} else if ((keyState & 0x300280) != 0) {
					// On moving down past the last visible row, the list scrolls while entries
					// remain below; wrapping past the last entry returns to the top with no
					// scroll.
					if (++optionIndices[0] >= paramInt) {
						if (scrollOffset[0] < counters3[0] - paramInt)
							scrollOffset[0]++;
						optionIndices[0]--;
					}
					if (++cursorPos[0] >= counters3[0]) {
						cursorPos[0] = 0;
						scrollOffset[0] = 0;
						optionIndices[0] = 0;
					}
					needsRedraw = false;
				} else if ((keyState & 0x410040) != 0) {
					setFlag(9, false);
					setRound(0);
					// These four states are the two-entry continue or restart prompts; every other
					// state is the main menu, whose cursor is saved so it can be restored on
					// return.
					if (nextState != 8 && nextState != 56 && nextState != 63 && nextState != 10) {
						savedCursor[0] = (byte) cursorPos[0];
						savedCursor[1] = (byte) scrollOffset[0];
						savedCursor[2] = optionIndices[0];
						int i1 = cursorPos[0] + 0;
						// entry 3 is hidden when canSwing is off, so later entries shift by one
						if (!canSwing && i1 >= 3)
							i1++;
						statusText = menuItems[i1];
						// While noSave is set, the first three entries go to the notice state 64
						// rather than start a mode.
						if (noSave && i1 >= 0 && i1 <= 2) {
							needsRedraw = false;
							nextState = 64;
							return;
						}
						cursorPos[0] = 0;
						scrollOffset[0] = 0;
						optionIndices[0] = 0;
						savedCursor[0] = (byte) cursorPos[0];
						savedCursor[1] = (byte) scrollOffset[0];
						savedCursor[2] = optionIndices[0];
						byte b1;
						// When the save flag for a mode is set, the code moves to that mode's
						// continue prompt; otherwise it starts the mode straight away.
						switch (i1) {
						case 0:
							difficulty2 = 1;
							if (hasSaveFlag(3)) {
								b1 = 9;
								nextState = b1;
								break;
							}
							goToState(3, 8);
							break;
						case 1:
							difficulty2 = 2;
							if (hasSaveFlag(5)) {
								b1 = 7;
								nextState = b1;
								break;
							}
							goToState(3, 18);
							break;
						case 2:
							difficulty2 = 4;
							if (hasSaveFlag(11)) {
								b1 = 55;
								nextState = b1;
								break;
							}
							goToState(3, 18);
							break;
						case 3:
							animFrame3 = 0;
							b1 = 5;
							nextState = b1;
							break;
						case 4:
							difficulty2 = 5;
							if (hasSaveFlag(15)) {
								b1 = 62;
								nextState = b1;
								break;
							}
							animFrame3 = 0;
							setRound(0);
							goToState(3, 82);
							break;
						case 5:
							difficulty2 = 6;
							b1 = 3;
							nextState = b1;
							break;
						case 6:
							difficulty2 = 7;
							animFrame3 = 0;
							goToState(2, 20);
							break;
						case 7:
							difficulty2 = 8;
							goToState(2, 18);
							break;
						case 8:
							difficulty2 = 9;
							blinkPhase = 0;
							needsRedraw = false;
							b1 = 71;
							nextState = b1;
							break;
						default:
							break;
						}
					} else {
						blinkPhase = 0;
						switch (cursorPos[0]) {
						case 0:
							if (nextState == 10) {
								animFrame3 = 0;
								goToState(3, 14);
								break;
							}
							if (nextState == 63) {
								animFrame3 = 0;
								setRound(0);
								goToState(3, 83);
								break;
							}
							goToState(3, 24);
							break;
						case 1: {
							needsRedraw = false;
							blinkPhase = 0;
							byte i5;
							if (nextState == 10)
								i5 = 17;
							else if (nextState == 63)
								i5 = 14;
							else if (nextState == 8)
								i5 = 15;
							else {
								if (nextState != 56)
									break;
								i5 = 57;
							}
							nextState = i5;
							break;
						}
						default:
							break;
						}
					}
				} else if ((keyState & 0x8000) != 0
						&& (nextState == 8 || nextState == 56 || nextState == 63 || nextState == 10)) {
					setFlag(10, false);
					needsRedraw = false;
					nextState = 1;
					setRound(0);
				}
			}
		}
		// Blinks the marker on the entry found by drawMenuItems, drawing it on 4 of every 8 frames
		// and only while that entry is on screen.
		if ((cardSlots >= 0) && (cardSlots - l1 < paramInt) && ((animFrame3 & 0x7) < 4)) {
			int y = (cardSlots - l1) * 10 + 67 + 2;
			screenGraphics2.setClip(0, 0, 128, 116);
			if (menuSprite == null)
				menuSprite = loadLayer(38, 0, false);
			menuSprite.draw(screenGraphics2, 3, 109, y, 0);
		}
	}

	private static void showConfirmDialog() {
		int i = 0;
		Object localObject1 = getString(14352404);
		Object localObject2 = new StringBuffer().append(getString(14352398)).append(
				getString(14352404)).append("?").toString();
		int k = 53;
		int m = 2;
		if ((i = showDialog((String) localObject1, (String) localObject2, k, m)) == -1) {
			nextState = 1;
		} else if (i == 1) {
			confirmed = false;
		}
	}

	private static void updateNameEntry() {
		if (nextState == 64) {
			showDialog(getString(14286883), getString(14286889), 53, 0);
			if (keyState != 0)
				nextState = 1;
			// State 64 stays until any key is latched, then returns to the main menu.
			return;
		}
		int i = -1;
		int i1 = -1;
		switch (nextState) {
		case 15:
			i = 14286884;
			i1 = 14286850;
			break;
		case 57:
			i = 14286885;
			i1 = 14286851;
			break;
		case 14:
			i = 14286884;
			i1 = 14286853;
			break;
		case 17:
			i = 14286884;
			i1 = 14286849;
			break;
		}
		int i5;
		// A result of 0 means no choice has been made yet, so the dialog is shown again next
		// frame.
		if ((i5 = showDialog(getString(14286883),
				new StringBuffer().append(getString(i)).append(i1 == 14286853 ? "|" : "").append(getString(i1))
						.append(getString(14286886)).toString(), 53, 2)) == 0) {
			return;
		}
		// Confirming clears the save flags for that mode and starts it fresh; any other answer
		// returns to the mode's continue prompt.
		if (i5 == 1) {
			if (nextState == 15) {
				clearSaveFlags(4, 8);
				goToState(3, 18);
			} else if (nextState == 57) {
				clearSaveFlags(11, 14);
				goToState(3, 18);
			} else if (nextState == 14) {
				clearSaveFlags(15, 15);
				animFrame3 = 0;
				setRound(0);
				goToState(3, 82);
			} else {
				clearSaveFlags(3, 3);
				goToState(3, 8);
			}
		} else {
			// Maps each confirm state back to the prompt it came from: 15 goes to 7, 57 to 55, 14
			// to 62, and any other state to 9.
			nextState = nextState == 15 ? (byte) 7 : nextState == 57 ? (byte) 55 : nextState == 14 ? (byte) 62 : (byte) 9;
		}
	}

	private static void drawMenuItems() {
		setLargeSpacing();
		// Shows at most two rows of 10 pixels, centred vertically on y = 78.
		int i = 78 - (10 * Math.min(2, menuItems.length) + 1 >> 1) - 1;
		drawBuffered(screenGraphics2, 19, i, 90, 10 * Math.min(2, menuItems.length), 0, 0);
		cardSlots = -1;
		int i5 = i;
		int i2 = scrollOffset[0];
		int i1 = scrollOffset[0];
		while (i1 < scrollOffset[0] + Math.min(2, menuItems.length)) {
			if (i1 == cursorPos[0])
				drawCardRow(screenGraphics2, 19, i5 + 1, 90);
			// entry 3 is skipped when canSwing is off
			if (!canSwing && i1 == 3 || !canSwing && scrollOffset[0] > 3 && i1 == scrollOffset[0])
				i2++;
			Sprite j;
			int k;
			if (canSwing && i2 == 3) {
				if (!initDone)
					cardSlots = i1;
				j = sprites[19];
				k = 1;
			} else {
				j = sprites[19];
				k = 0;
			}
			j.mode = k;
			drawTextLine(menuItems[i2], 64, i5 + 1, 19, 1, screenGraphics2);
			sprites[19].mode = 0;
			i1++;
			i2++;
			i5 += 10;
		}
		resetSession();
	}

	private void redrawMenu() {
		drawMenuItems();
		needsRedraw = true;
	}

	private static void enterHelpScreen() {
		int i = 210;
		computeIndex(i);
		loadAllResources();
		resetSession();
		blinkPhase = 13762560;
		needsRedraw = false;
		animFrame3 = 0;
		statusText = null;
		nextState = 19;
	}

	private static void exitHelpScreen() {
		releaseSlot(210);
		loadAllResources();
		animFrame3 = 2;
		goToState(2, 1);
	}

	private void updateVersionScreen() {
		animFrame3 += 1;
		// A timeout of 150 frames or a forward key goes to the next page, clamped to the last
		// page; back keys step back, clamped to the first page. The page number doubles as the
		// string id.
		if ((animFrame3 > 150) || ((keyState & 0x5000C0) != 0)) {
			blinkPhase += 1;
			if (blinkPhase > 13762577)
				blinkPhase = 13762577;
			animFrame3 = 0;
			needsRedraw = false;
		} else if ((keyState & 0x80020) != 0) {
			blinkPhase -= 1;
			if (blinkPhase < 13762560)
				blinkPhase = 13762560;
			animFrame3 = 0;
			needsRedraw = false;
		} else if ((keyState & 0x10000) != 0) {
			exitHelpScreen();
			return;
		}
		if (!needsRedraw) {
			drawHeader(524288);
			drawInningCounter(blinkPhase - 13762560 + 1, 1, 18);
			String localObject1 = getString(blinkPhase);
			// the first page also shows the application version
			if (blinkPhase == 13762560) {
				localObject1 = new StringBuffer().append(localObject1)
						.append(((MIDlet) GloftBB07.app).getAppProperty("MIDlet-Version")).toString();
			}
			// The frame height grows by 10 pixels per token in the page text, plus 16 for the
			// border.
			int i1 = 16 + 10 * countTokens(getString(blinkPhase));
			drawFrame(screenGraphics2, 64, 53, 128, i1, 3, true);
			drawTextBlock(localObject1, 64, 51, 2, 1, true);
			needsRedraw = true;
		}
	}

	private static void loadGameAssets() {
		int i = 0;
		int j = 0;
		statusText = null;
		drawHeader(0);
		needsRedraw = true;
		// One loading step per call, so the progress bar below (6 steps) advances as assets
		// arrive; step 6 hands off to state 21.
		switch (animFrame3++) {
		case 0:
			releaseSlot(4);
			menuBackground = null;
			releaseSlot(3);
			audioPlayer = null;
			loadAllResources();
			i = 0;
			j = 0;
			Sprite.setPalette(i, j);
			break;
		case 1:
			for (int k = 0; k < 12; k++)
				computeIndex(224 + k);
			computeIndex(65);
			loadAllResources();
			break;
		case 2:
			initAnimState(ballCounts);
			initAnimState(menuOrder);
			playAnim(ballCounts, 3);
			break;
		case 3:
			bonusTable = createSpriteAt(37, 9);
			sprites[6] = loadLayer(1, 0, true);
			break;
		case 4:
			loadPalette();
			break;
		case 5:
			playerActor = new Actor(14, 4224, 9984, 0, 0, false, false);
			sprites[1] = loadLayer(5, 0, false);
			playAnim(playerActor.scoreBuffer, 7);
			break;
		case 6:
			resetSession();
			blinkPhase = 0;
			needsRedraw = false;
			nextState = 21;
			Sprite.reset();
			i = 0;
			j = 315;
			Sprite.setPalette(i, j);
			break;
		default:
			break;
		}
		drawProgressBar(58, 6, 14024704, false);
	}

	private static void unloadGameAssets() {
		sprites[6] = null;
		// Taken out of the render list before the reference is dropped, so it is not drawn after
		// its slots are released.
		removeFromRenderList(bonusTable);
		bonusTable = null;
		// Releases the same twelve slots starting at 224 that loadGameAssets requested in step 1.
		for (int i = 0; i < 12; i++)
			releaseSlot(224 + i);
		releaseSlot(65);
		sprites[1] = null;
		playerActor = null;
		loadAllResources();
		// Returns to the menu with animFrame3 = 2, the same as exitHelpScreen.
		animFrame3 = 2;
		goToState(2, 1);
	}
}
