import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static int animFrame3, rightIndex, lastSide, difficulty2, brTimer, rowWidth, rowBase, chosenLevel, keyState,
			applyItem, currentRow, currentIndex, currentTeam, levelCount, flags2, cursorX3, attackBonus, boardIndex, bestItemIndex,
			drawSteps, subPhase, pendingAction = -1, phase2, bonusCount;
	public static int[] countTable, cursorPos = new int[2], counters2;
	public static byte[] groupSizes, classSprites, defaultSelection = {25, 25}, cursorPos2, cursorMin, cursorMax, lookup, optionIndices;
	public static byte[][] byteRows;
	public static byte[][][][] animations;
	public static short[] cellIds, cursorCells, scores, scrollOffset, counters3, cellCodes;
	public static short[][] cardTable, cellRows, actorTiles;
	public static byte flagByte = 0x00, encodedTag;
	public static byte[][][] frames;
	public static Sprite audioPlayer;
	private static Player musicPlayer2;
	public static boolean alternate, deckDirty, needsRedraw;
	public static byte[] dataBuffer = new byte[2491];
	public static short[][] unitStats;
	public static int cameraX, cameraY;
	public static int frameCount;
	public static int menuIndex;
	public static Sprite[] sprites = new Sprite[36];
	public static Graphics screenGraphics2;
	public static byte nextState;

	private static void writeWorldSlot() {
		byte[] r = new byte[4960];
		if (difficulty2 == 4) {
			if (!hasSaveFlag(13))
				writeSaveRecord(13, r, r.length);
		} else {
			if (!hasSaveFlag(10))
				writeSaveRecord(10, r, r.length);
		}

		System.gc();
	}

	private static void writeScoreSlot() {
		if (hasSaveFlag(5))
			return;

		byte[] r = new byte[4 * 5 * 3];
		writeSaveRecord(5, r, r.length);

		System.gc();
	}

	private static void packWorldBlock() {
		byte[] r = new byte[123 + 82];
		packWorld(r, true);
		if (difficulty2 == 4) {
			writeSaveRecord(12, r, r.length);
			readSaveRecord(12);
		} else
			writeSaveRecord(7, r, r.length);
		System.gc();
	}

	// mode true copies the world into the buffer, false restores it from the buffer
	private static void packWorld(byte a[], boolean mode) {
		int length = 0;

		// The byte order, board, then slot, then entry, then five fields, must match in both
		// directions, or the restore reads fields into the wrong cells.
		for (int i = 0; i < 3; ++i) {
			for (int x = 0; x < animations[i].length; ++x)
				for (int y = 0; y < animations[i][x].length; ++y)
					for (int k = 0; k < 5; ++k) {
						if (mode)
							a[length++] = animations[i][x][y][k];
						else
							animations[i][x][y][k] = a[length++];
					}
		}

		if (!mode) {
			lookup = new byte[8];
			cellIds = new short[8];
			short[] s = new short[8];
			for (int i = 0; i < 8; ++i) {
				// The loop steps i twice per pass, so slot i>>1 gives two entries: i=0,1 come from
				// animations[0][0], i=2,3 from animations[0][1], and so on up to 8.
				s[i++] = (short) animations[0][i >> 1][0][0];
				s[i] = (short) animations[0][i >> 1][0][1];
			}
			// deckDirty is raised only around this sort, so sortShorts can tell this call apart
			// from the plain cursor sort.
			deckDirty = true;
			sortShorts(s);
			deckDirty = false;

			for (int i = 0; i < 8; ++i)
				lookup[i] = (byte) s[i];
			// cellIds was allocated above only for this pass and is released before the gc.
			cellIds = null;
			System.gc();
		}
	}

	private static void writeHeader() {
		byte[] r = new byte[50];
		r[0] = (byte) levelCount;
		r[1] = (byte) flags2;
		r[2] = (byte) applyItem;
		r[3] = (byte) currentRow;
		r[4] = (byte) currentIndex;
		r[5] = (byte) chosenLevel;
		r[6] = (byte) difficulty2;
		r[7] = (byte) boardIndex;
		r[8] = (byte) currentTeam;
		r[9] = (byte) brTimer;
		r[10] = encodedTag;

		writeShort(r, 11, bestItemIndex);
		writeShort(r, 13, attackBonus);

		System.arraycopy(groupSizes, 0, r, 15, 5);

		System.arraycopy(classSprites, 0, r, 20, 30);

		if (difficulty2 == 4)
			writeSaveRecord(11, r, r.length);
		else
			writeSaveRecord(6, r, r.length);
		System.gc();
	}

	private static void readHeader() {
		int id = 6;

		if (difficulty2 == 4)
			id = 11;

		if (hasSaveFlag(id)) {
			byte[] r = readSaveRecord(id);
			levelCount = r[0];
			flags2 = r[1];
			applyItem = r[2];
			currentRow = r[3];
			currentIndex = r[4];
			chosenLevel = r[5];
			difficulty2 = r[6];
			boardIndex = r[7];
			currentTeam = r[8];
			brTimer = r[9];
			encodedTag = r[10];

			// The high byte is taken signed, so a stored value whose top bit is set reads back
			// negative; writeShort stores the low byte at the lower offset.
			bestItemIndex = (r[11] & 0xFF) + (r[12] << 8);
			attackBonus = (r[13] & 0xFF) + (r[14] << 8);

			groupSizes = new byte[5];
			System.arraycopy(r, 15, groupSizes, 0, 5);
			classSprites = new byte[30];
			System.arraycopy(r, 20, classSprites, 0, 30);
			System.gc();
		}
	}

	private static void writeLevelData() {
		byte[] r = new byte[10 * 15 * 29];

		int length = 0;
		for (int i = 0; i < levelCount; ++i)
			for (int x = 0; x < 15; ++x)
				for (int y = 0; y < 5; ++y)
					r[length++] = frames[i][x][y];

		writeSaveRecord(4, r, r.length);

		System.gc();
	}

	private static void writeCellStates() {
		for (int i = 0; i < 2; ++i) {
			byte[] r = readSaveRecord(9);

			// Side 0 uses unitStats rows 0..19 and cardTable rows from 0; side 1 uses rows 20..39
			// and cardTable rows from 9.
			int row = i * 20;
			int col = i * 9;

			// each selection owns a 620-byte block in the record
			patchCells(row, col, defaultSelection[i] * 620, r);

			writeSaveRecord(9, r, r.length);

		}

		System.gc();
	}

	private static void patchCells(int rowStart, int colStart, int offset, byte[] r) {
		for (int row = 0; row < 20; ++row) {
			for (int col = 18; col < 29; ++col) {
				// Each pass adds the unit's current columns 18..28 onto the 16-bit totals already
				// stored, so the record accumulates across matches rather than holding the last
				// one.
				writeShort(r, offset, ((r[offset] & 0xFF) + ((r[offset + 1] & 0xFF) << 8)) + (int) unitStats[rowStart + row][col]);
				offset += 2;
			}
			// Only rows 11..19 carry card columns; row 11 maps to cardTable[colStart], so each
			// side reads nine cardTable rows.
			if (row >= 11) {
				for (int col = 17; col < 17 + 10; ++col) {
					// Column 19 is never written but still advances the offset, so its two bytes
					// keep whatever the record held.
					if (col != 19)
						writeShort(r, offset,
							col == 25 ? cardTable[colStart + (row - 11)][col] :
							((r[offset] & 0xFF) + ((r[offset + 1] & 0xFF) << 8)) + cardTable[colStart + (row - 11)][col]);
					offset += 2;
				}
				// After the ten card columns, offset-14 is column 20 and offset-12 is column 21;
				// the result goes to offset-16, column 19. For example, applyItem 2, a column-21
				// total of 30 and column 20 at 40 store 2*30*100/40 = 150.
				int total = ((r[offset - 12] & 0xFF) + ((r[offset - 12 + 1] & 0xFF) << 8));
				// A zero divisor stores 0 rather than dividing.
				writeShort(r, offset - (2 * 8), ((r[offset - 14] & 0xFF) + ((r[offset - 14 + 1] & 0xFF) << 8)) == 0 ?
					0 :
					((applyItem * total) * 100) / (((r[offset - 14] & 0xFF) + ((r[offset - 14 + 1] & 0xFF) << 8))));
			}
		}
	}

	private static void updateCellStates() {
		int id = 10;
		if (difficulty2 == 4)
			id = 13;

		if (hasSaveFlag(id)) {
			byte[] r = readSaveRecord(id);

			for (int i = 0; i < 2; ++i) {
				int row = i * 20;
				int col = i * 9;

				for (int j = 0; j < 8; ++j) {
					// The block is located by matching the side's selection in lookup, so its
					// index comes from the sorted order restored by packWorld. If the selection is
					// not among the eight entries, that side is skipped.
					if (lookup[j] == defaultSelection[i]) {

						patchCells(row, col, j * 620, r);
						break;
					}
				}
			}

			writeSaveRecord(id, r, r.length);

			System.gc();
		}

	}

	private static void updateTally() {
		if (hasSaveFlag(5)) {
			byte[] r = readSaveRecord(5);
			byte p;
			// The winner gets the even byte of its pair and the loser the odd byte. A tie counts
			// as a side-1 win and a side-0 loss.
			if (scores[0] > scores[1])
				r[2 * defaultSelection[0] + 1 - 1] += 1;
			else
				r[2 * defaultSelection[1] + 1 - 1] += 1;
			p = (byte) (2 * defaultSelection[0] + 1);
			if (scores[0] > scores[1])
				p = (byte) (2 * defaultSelection[1] + 1);
			r[p] += 1;

			writeSaveRecord(5, r, r.length);
			System.gc();
		}
	}

	private static void runStep(boolean mode, boolean cpuFirst) {
		if (!needsRedraw) {
			drawHeader(0);
			needsRedraw = true;
		}
		drawProgressBar(12 * 8, 5, 0xD60000, false);

		// Loading is spread over successive calls, one case per frame, with the progress bar
		// redrawn each time. Frame 0 and values past 5 only redraw.
		switch ((animFrame3++)) {
		case 1:
			for (int i = 86; i < 116; ++i)
				computeIndex(i);
			computeIndex(223);
			break;

		case 2:
			loadAllResources();
			break;

		case 3:
			alternate = mode;

			if (alternate) {
				cursorMax[0] = 7;
				cursorPos2[0] = -1;
				rowWidth = cpuFirst ? 72 : 270;
				rowBase = 17;
			} else {
				cursorMax[0] = 9;
				cursorPos2[0] = -1;
				rowWidth = cpuFirst ? 160 : 600;
				rowBase = 18;
			}

			// The scroll limit leaves six visible rows: the list shows rows 0..rowWidth-1, six at
			// a time.
			counters3[0] = (short) (rowWidth - 6);
			// Both modes set the cursor to -1 and make that the lower bound, so the first column
			// is the one used for index -1.
			cursorMin[0] = cursorPos2[0];

			break;

		case 4:
			cellIds = buildDeck(rowWidth);

			initLevelData(cpuFirst);
			break;

		case 5:
			optionIndices[0] = (byte) (scrollOffset[0] = 0);
			needsRedraw = false;
			nextState = cpuFirst ? (byte) 28 : (byte) 27;
			break;
		}
	}

	private static void updateInput(boolean advanceBoard) {
		if (!needsRedraw) {
			drawHeader(1);
			drawHud2(advanceBoard);

			needsRedraw = true;
		}

		if ((keyState & 0x80020) != 0) {
			if (optionIndices[0] == 0) {
				// The cursor clamps at cursorMin; it moves left only once the window offset is
				// back to 0.
				cursorPos2[0] = --cursorPos2[0] < cursorMin[0] ? cursorMin[0] : cursorPos2[0];
			} else
				--optionIndices[0];
			needsRedraw = false;
		} else if ((keyState & 0x100080) != 0) {
			// Past cursorMax the cursor stays put and the two-column window shifts instead, at
			// most by one.
			if (++cursorPos2[0] > cursorMax[0]) {

				++optionIndices[0];
				if (optionIndices[0] >= 2)
					optionIndices[0] = 1;
				cursorPos2[0] = cursorMax[0];
			}

			needsRedraw = false;
		} else if ((keyState & 0x40008) != 0) {
			scrollOffset[0] -= 3;
			scrollOffset[0] = scrollOffset[0] < 0 ? 0 : scrollOffset[0];

			needsRedraw = false;
		} else if ((keyState & 0x200200) != 0) {
			scrollOffset[0] += 3;
			scrollOffset[0] = scrollOffset[0] > counters3[0] ? counters3[0] : scrollOffset[0];

			needsRedraw = false;
		} else if ((keyState & 0x410040) != 0) {
			// An index of -1 selects the leading column, which is handled separately from the
			// numbered columns.
			if (((cursorPos2[0] + optionIndices[0]) == -1)) {
				if (alternate)
					fillCellValues(-1, rowWidth, true);
				else
					drawTable(-1, rowWidth, true);
			} else {
				// Only column 19 in alternate mode raises deckDirty for the sort that follows.
				deckDirty = alternate && (rowBase + cursorPos2[0] + optionIndices[0]) == 19;
				if (alternate)
					fillCellValues(rowBase + cursorPos2[0] + optionIndices[0], rowWidth, false);
				else
					drawTable(rowBase + cursorPos2[0] + optionIndices[0], rowWidth, false);
			}

			sortShorts(cursorCells);
			deckDirty = false;

			scrollOffset[0] = 0;

			needsRedraw = false;
		} else if ((keyState & 0x8000) != 0) {

			// The same fields are nulled twice. This is harmless because the second pass only
			// repeats the first.
			actorTiles = null;
			cellRows = null;

			// Free level data contents
			cursorCells = null;
			cellIds = null;
			cellCodes = null;

			actorTiles = null;

			cellRows = null;

			for (int i = 86; i < 116; ++i)
				releaseSlot(i);
			releaseSlot(223);

			// Reload resources
			loadAllResources();

			cursorPos[0] = 0;
			needsRedraw = false;
			setPhase(3, 42);
		}
	}

	private static void drawHud2(boolean animateTransition) {
		drawStripedList(3, 29, 121, 10, 6);
		drawBoxFrame(64, 13, 99, 0, 0, false, false);

		for (int i = 0; i <= 2; ++i)
			screenGraphics2.drawLine(58 + (22 * i), 29, 58 + (22 * i), 29 + 60);

		if (optionIndices[0] != 1)
			sprites[7].draw(screenGraphics2, 10, 120, 10, 0);
		if (cursorPos2[0] != cursorMin[0])
			sprites[7].draw(screenGraphics2, 10, 76, 10, 1);

		drawTextLine(getString(14614546), 29, 21, 2, 1, screenGraphics2);
		drawTextLine(getString(14614547), 69, 21, 2, 1, screenGraphics2);
		drawTextLine(getString(14549054), 102, 11, 2, 1, screenGraphics2);

		String ind = "", prgrs = "", outcome = "";
		int height = 20, count = 0;

		if (alternate) {
			height = 9;
			count = 11;
		}

		for (int i = 0; i < 6; ++i) {
			ind += (i + scrollOffset[0] + 1) + ".|";
			// Rows hold cell ids; dividing by height (20, or 9 in alternate mode) gives the group.
			// In alternate mode the group is first mapped through lookup.
			int group = animateTransition ? lookup[cellIds[i + scrollOffset[0]] / height]
				: (cellIds[i + scrollOffset[0]] / height);
			int result = 7602206 + group;
			prgrs += getString(count + (cellIds[i + scrollOffset[0]] % height) % 20 + ((group + 86) << 16)) + "|";
			outcome += getString(result) + "|";
		}

		drawTextLine(ind, 4, 31, 2, 0, screenGraphics2);

		drawTextLine(prgrs, 19, 31, 2, 0, screenGraphics2);

		drawTextLine(outcome, 61, 31, 2, 0, screenGraphics2);

		drawMoveList(72 + 11, 21);
	}

	private static void drawMoveList(int x, int y) {
		int index = cursorPos2[0];

		for (int i = 0; i < 2; ++i) {
			int ind = rowBase + index;

			String prefix = "";
			if (index == (cursorPos2[0] + optionIndices[0]))
				prefix = "^";

			if (alternate)
				switch (ind) {
				case 17:
					prefix += getString(14614528);
					break;

				case 18:
					prefix += getString(14614529);
					break;

				case 19:
					prefix += getString(14614530);
					break;

				case 20:
					prefix += getString(14614531);
					break;

				case 21:
					prefix += getString(14614532);
					break;

				case 22:
					prefix += getString(14614533);
					break;

				case 23:
					prefix += getString(14614534);
					break;

				case 24:
					prefix += getString(14614544);
					break;

				case 25:
					prefix += getString(14614545);
					break;

				default:
					prefix += getString(14614535);
					break;
				} else
				switch (ind) {
				case 18:
					prefix += getString(14614535);
					break;

				case 19:
					prefix += getString(14614536);
					break;

				case 20:
					prefix += getString(14614532);
					break;

				case 21:
					prefix += getString(14614537);
					break;

				case 22:
					prefix += getString(14614538);
					break;

				case 23:
					prefix += getString(14614539);
					break;

				case 24:
					prefix += getString(14614540);
					break;

				case 25:
					prefix += getString(14614541);
					break;

				case 26:
					prefix += getString(14614533);
					break;

				case 27:
					prefix += getString(14614534);
					break;

				case 28:
					prefix += getString(14614542);
					break;

				default:
					prefix += getString(14614543);
					break;
				}

			drawTextLine(prefix, x - 2 + ((i * 22) + 11), y, 2, 1, screenGraphics2);

			String s = "";

			for (int j = 0; j < 6; ++j) {

				if (index == -1)
					if (!alternate)
						s += formatRatio(cellIds[j + scrollOffset[0]]);
					else
						s += actorTiles[(20 * (cellIds[j + scrollOffset[0]] / 9)) + (11 + cellIds[j + scrollOffset[0]] % 9)][0];
				else if (alternate) {
					if (ind == 19)
						s += formatNumber(cellRows[cellIds[j + scrollOffset[0]]][index], true);
					else
						s += cellRows[cellIds[j + scrollOffset[0]]][index];
				} else
					s += actorTiles[cellIds[j + scrollOffset[0]]][index];

				s += "|";
			}

			drawTextLine(s, x + ((i * 22)), y + 10, 2, 0, screenGraphics2);

			index++;
		}
	}

	private static boolean checkLevelClear() {
		for (int i = 0; i < 15; ++i)
			if (frames[currentRow][i][2] != 1)
				return false;

		currentRow++;

		return true;
	}

	private static boolean advanceWorld() {
		for (int i = 0; i < animations[boardIndex].length; ++i)
			if (animations[boardIndex][i][brTimer][2] != 1)
				return false;

		currentRow++;
		brTimer++;

		if (isWorldComplete()) {
			brTimer = 0;
			// A row counts as solved when one side's value reaches the threshold: 3 on board 0 and
			// 4 on later boards.
			byte left1 = 3;
			if (boardIndex > 0)
				left1 = 4;

			byte[] temp = new byte[2];

			for (int i = 0; i < animations[boardIndex].length; i += 2) {
				for (int j = 0; j < 2; ++j) {
					if (getCellValue(animations[boardIndex][i + j], 0) >= left1)
						temp[j] = animations[boardIndex][i + j][0][0];
					else
						temp[j] = animations[boardIndex][i + j][0][1];
				}

				// Each pair of slots i and i+1 feeds one slot on the next board. Entries 2..4 get
				// the pair swapped, so in those entries the sides are reversed.
				for (int j = 0; j < animations[boardIndex + 1][i >> 1].length; ++j) {
					if (j >= 2 && j <= 4) {
						animations[boardIndex + 1][i >> 1][j][0] = temp[1];
						animations[boardIndex + 1][i >> 1][j][1] = temp[0];
					} else {
						animations[boardIndex + 1][i >> 1][j][0] = temp[0];
						animations[boardIndex + 1][i >> 1][j][1] = temp[1];
					}
				}
			}

			boardIndex++;
			packWorldBlock();
		}

		return true;
	}

	private static boolean isRowSolved(byte[][] grid) {
		byte p1 = 3;
		if (boardIndex > 0)
			p1 = 4;
		if (getCellValue(grid, 0) != p1 && getCellValue(grid, 1) != p1)
			return false;

		return true;
	}

	private static boolean isWorldComplete() {
		for (int i = 0; i < animations[boardIndex].length; ++i)
			if (!isRowSolved(animations[boardIndex][i]))
				return false;

		// Reaching board 2 as complete bumps boardIndex to 3 and returns false, so no promotion
		// runs past the last board.
		if (boardIndex == 2) {
			boardIndex++;
			return false;
		}

		return true;
	}

	private static void markCellDone() {
		// Difficulty 3 and above uses the board tree in animations; lower difficulties use the
		// flat level grid in frames.
		if (difficulty2 >= 3) {
			if (animations == null)
				loadSpriteData();

			// The scores go into fields 3 and 4 and field 2 is set to 1 to mark the cell done.
			// checkLevelClear and advanceWorld test that flag.
			animations[boardIndex][currentTeam][brTimer][3] = (byte) scores[lastSide];
			animations[boardIndex][currentTeam][brTimer][4] = (byte) scores[rightIndex];

			animations[boardIndex][currentTeam][brTimer][2] = 1;
		} else {
			if (frames == null)
				loadTileMap();

			frames[currentRow][currentIndex][3] = (byte) scores[lastSide];
			frames[currentRow][currentIndex][4] = (byte) scores[rightIndex];

			frames[currentRow][currentIndex][2] = 1;
		}
	}
}
