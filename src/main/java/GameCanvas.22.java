import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  private static Player player;
  public static int tickCount;
  public static byte[] resourceBytes;
  public static int frameDelay;
  public static int viewX;
  public static int viewY;
  public static int scrollOffset;
  public static int scrollLimit;
  public static int stateTimer;
  public static int progress;
  public static int lastKey;
  public static int keyHoldCount;
  public static int[] cursorPos = new int[2];
  public static int pauseTimer;
  public static int selectedIndex = -1;
  public static int difficulty;
  public static boolean playerIsFirst;
  public static boolean needsRedraw;
  public static int lastState = -1;
  public static int loadedCount;
  public static short[][] cards;
  public static short[][] cardLayouts;
  public static String[] stringTable;
  public static short[] valueTable;
  public static byte[] selectors = new byte[2];
  public static byte[] teamLevelTable;
  public static byte[][] backupData;
  public static byte[][] extraBytes;
  public static int activeSide;
  public static int waitingSide;
  public static int playerSide;
  public static int opponentSide;
  public static byte[] defaultSelection = {25, 25};
  public static int cardSlots;
  public static int settingChoice;
  public static int teamSeed1 = 1;
  public static Sprite titleSprite;
  public static Sprite menuSprite;
  public static short[] cellIds;
  public static short[][] dealtCards;
  public static short[] cursorCells;
  public static int matchType;
  public static byte[] loadBuf;
  public static int keyState;
  public static String[] menuItems;
  public static String[][] itemValues;
  public static String statusText;
  public static byte[] optionIndex;
  public static int chosenLevel;
  public static int currentRow;
  public static int matchIndex;
  public static byte[] optionSeq;
  public static byte phase;
  public static byte teamChoice;
  public static byte[] byteList;
  public static int levelCount;
  public static byte[][][] frames;
  public static byte[][][][] animations;
  public static int boardIndex;
  public static int currentTeam;
  public static int brTimer;
  private static byte[] columnGroups;
  public static byte[] cachedData;
  public static byte[] classSprites;
  public static int bestItemIndex;
  public static int attackBonus;
  public static short[] counters3;
  public static int bonusCount;
  public static int tileCount;
  public static byte[] cardOrder;
  public static Graphics screenGraphics2;
  public static Random random2;
  public static byte nextState;

  private static void setupMenuScreen() {
    compute(213);
    compute(222);
    loadAllResources();

    int items = 4;
    int titleId;
    if (difficulty == 4) {
      items = 3;
      titleId = 14549049;
    } else {
      titleId = 14548993;
    }
    statusText = getString(titleId);

    menuItems = new String[items];
    itemValues = new String[items][];
    optionIndex = new byte[items];

    drawBars(0, 14286893, 14286894, 14286897);
    optionIndex[0] = (byte) settingChoice;

    drawBars(1, 14286890, 14286891, 14286892);
    optionIndex[1] = (byte) teamSeed1;

    drawBars(2, 13959176, 13959177, 13959180);
    storeSelection(2);

    if (difficulty != 4) {
      drawBars(3, 14548997, 14548998, 14548999);

      if (levelCount == 58) {
        optionIndex[3] = 1;
      }
    }

    cursorPos[0] = 0;
    progress = 0;
    needsRedraw = false;
    nextState = 19;
  }

  private static void updateMenuInput2() {
    drawHeader(65537);

    drawItemList(2, 58, 124, 12, true, null);
    handleOptionInput();
    if ((keyState & 0x410040)
      != 0) {
      setFlag(9, false);
      if (difficulty != 4) {
        levelCount = Integer.parseInt(itemValues[3][optionIndex[3]]);
      }
      settingChoice = optionIndex[0];
      teamSeed1 = optionIndex[1];
      matchType = Integer.parseInt(itemValues[2][optionIndex[2]].substring(0, 1));

      needsRedraw = false;
      nextState = 20;
    } else if ((keyState & 0x8000) != 0) {
      setFlag(10, false);
      setAnimating(true);
      setScreenState(2, 1);
    }
  }

  private static void startIntroScreen() {
    loadOptionsAndStart();
    nextState = 21;

  }
  private static void runIdleTick() {

    updateOptionMenu2();

  }

  private static void resetToStart() {
    progress = -2;
    nextState = 23;

  }

  /**
   * Shuffles the first max entries of series in place; max must not exceed series.length.
   */
  private static void shuffleBytes(byte series[], int max) {
    // number of values to shuffle
    int x = 0;
    for (x = 0;
           x < max; x++) {
      // Fisher-Yates style swap with a partner from 0..x; Math.abs keeps the remainder
      // non-negative since nextInt() % n can be negative.
      int index = Math.abs(random2.nextInt() % (x + 1));
      byte temp = series[x];
      series[x] = series[index];
      series[index] = temp;
    }
  }

  private static void shuffleShorts(short series[], int max) {
    // number of values to shuffle
    int x = 0;
    for (x = 0;
           x < max; x++) {
      int index = Math.abs(random2.nextInt() % (x + 1));
      short temp = series[x];
      series[x] = series[index];
      series[index] = temp;
    }
  }

  /**
   * Loader driven one step per call: progress -1 requests the 30 slot resources, 0..29 build one
   * block each, 30..35 save, release, pair, reset and finish, so the progress bar can redraw
   * between steps.
   */
  private static void loadStageData() {

    screenGraphics2.setClip(0, 0, 128, 116);
    drawHeader(0);
    needsRedraw = true;
    drawProgressBar(58, 35, 13959194, false);
    System.gc();

    int slot = 0;
    if (progress == -1) {
      optionSeq = new byte[] { 0, 1, 2, 3, 4 };

      classSprites = new byte[30];
      // 18600 bytes is 30 blocks of 620, matching the row * 620 stride used by drawLevelBlock.
      loadBuf = new byte[18600];
      for (slot = 0;
             slot < 30; slot++) {
        compute(117 + slot);
      }

      loadAllResources();
    } else if (progress >= 0) {
      if (progress < 30) {
        // Row and resource slot are the same here; loadPartAssets passes a different slot for the
        // same row.
        drawLevelBlock(loadBuf, progress, progress);
      } else if (progress == 30) {
        writeSaveRecord(9, loadBuf, loadBuf.length);
      } else {
        switch (progress) {
          case 31: {
            for (slot = 0;
                   slot < 30; ++slot) {
              releaseResource(117 + slot);
            }
            loadAllResources();
            break;
          }
          case 32:
            writeScoreSlot();
            break;
          case 33: {
            frames = new byte[levelCount][15][5];

            byte p1[] = new byte[30];
            byte p2[] = new byte[15];
            slot = 0;
            for (slot = 0;
                   slot < 30; slot++) {
              p1[slot] = (byte) slot;
            }
            slot = 0;
            for (slot = 0;
                   slot < 15; slot++) {
              p2[slot] = (byte) slot;
            }
            int loops = 1;
            if (levelCount == 58) {
              loops = 2;
            }
            // A second pass is only made when levelCount is 58, filling rows 29 to 57 with a
            // freshly shuffled copy; frames is sized by levelCount, so any other count above 29
            // leaves later rows all zero.
            for (int b = 0; b < loops; b++) {
              shuffleBytes(p1, 30);
              // Shuffling p2 scatters the 15 pairings across match rows so the fixed team is not
              // always in row 0.
              shuffleBytes(p2, 15);
              // round-robin pairings, the first team stays fixed
              for (int r = 0; r < 29; r++) {
                for (int p = 0; p < 15; p++) {
                  // For p == 0 the fixed team faces (28 + r) % 29 + 1; for p >= 1 the indices (r +
                  // p - 1) % 29 + 1 and (28 - p + r) % 29 + 1 never coincide, e.g. r = 0, p = 1
                  // gives 1 and 28.
                  frames[b * 29 + r][p2[p]][0] =
                    p1[p == 0 ? 0 :
                      (r + p - 1) % 29 + 1];
                  frames[b * 29 + r][p2[p]][1] =
                    p1[(28 - p + r) % 29 + 1];
                }
              }
            }
            break;
          }
          case 34:
            resetBoardState();
            phase = 0;
            bestItemIndex = -1;
            attackBonus = -1;
            writeHeader();
            break;
          case 35:
            writeLevelData();
            // The buffer is dropped before leaving for state 24 so the collector can reclaim it.
            loadBuf = null;
            System.gc();
            nextState = 24;
            break;
          default:
            break;
        }
      }
    }
    ++progress;
  }

  /**
   * Writes 9 groups into row's 620-byte block, starting at row * 620 + 242 and stepping 38 before
   * and 4 after each group, e.g. row 1 starts its first group at 900.
   */
  private static void drawLevelBlock(byte buf[], int row, int slot) {
    loadBlock(false, slot, 0, false);

    int f = 0;
    int index = row * 620 + 242;
    for (int i = 0; i < 9; i++) {
      index += 38;

      fillCells(buf, index, cardLayouts[f++][6] * 5);
      index += 4;
    }
  }

  /**
   * Builds an 18-byte table: entries 0..8 are indices, entries 9..17 take column 10 of the first
   * nine cards, then slots 8 and 17 are overridden.
   */
  private static void buildLookupTable() {
    cachedData = new byte[18];
    byte i = 0;
    for (i = 0;
           i < 9; i++) {
      cachedData[i] = i;
      cachedData[i + 9] = (byte) cards[i][10];
    }
    cachedData[8] = 11;
    cachedData[17] = 1;
    if (difficulty >= 2) {
      // At difficulty 2 and above slot 8 is shifted by the shuffled option for the chosen level's
      // class, so optionSeq and classSprites must already be loaded.
      cachedData[8] += optionSeq[classSprites[chosenLevel]];
    }
  }

  /**
   * Splits the first 30 cells into two halves of four teams, using groups 0..2 for the first half
   * and 3..5 for the second.
   */
  private static void setupBoard() {

    writeWorldSlot();
    if (difficulty == 4) {
      cellIds = buildDeck(30);
      shuffleShorts(cellIds, 30);
    } else {
      setCooldown(2);
    }

    byte teamNames[][] = {
      { -1, -1, -1, -1 }, { -1, -1, -1, -1 }};

    byte groups[] = { -1, -1, -1, -1, -1, -1 };
    int p1 = 0;
    int p2 = 0;
    for (int i = 0; i < 30; i++) {
      // groups has six entries, so columnGroups values must be within 0..5.
      if (groups[columnGroups[cellIds[i]]] == -1) {
        // first card seen of each group
        groups[columnGroups[cellIds[i]]] = (byte) cellIds[i];
        if (columnGroups[cellIds[i]] < 3) {
          if (teamNames[0][p1] == -1) {
            teamNames[0][p1] = (byte) cellIds[i];
            p1++;
            // Capping at 2 means later first-of-group cards only fill index 2 if it is still -1;
            // index 3 is left for a repeated group.
            if (p1 > 2) {
              p1 = 2;
            }
          }
        } else {
          if (teamNames[1][p2] == -1) {
            teamNames[1][p2] = (byte) cellIds[i];
            p2++;
            if (p2 > 2) {
              p2 = 2;
            }
          }
        }
      } else {
        if (columnGroups[cellIds[i]] < 3) {
          if (teamNames[0][3] == -1) {
            teamNames[0][3] = (byte) cellIds[i];
          }
        } else {
          if (teamNames[1][3] == -1) {
            teamNames[1][3] = (byte) cellIds[i];
          }
        }
      }
    }
    // Only at difficulty 4 is the deck reshuffled here, so the chosen level may be missing and is
    // forced into a random slot of its half.
    if (difficulty == 4) {
      // make sure the chosen team is in its half
      if (columnGroups[chosenLevel] < 3) {
        ensureTargetPresent(teamNames[0]);
      } else {
        ensureTargetPresent(teamNames[1]);
      }
    }
    allocateBoardArrays();
    // Each of the four brackets i takes a pair from half i / 2; pair i & 1 pairs index 0 with 3 or
    // 1 with 2.
    for (int i = 0; i < animations[0].length; i++) {
      byte v1 = teamNames[i >> 1][i & 1];
      byte v2 = teamNames[i >> 1][3 - (i & 1)];

      if (v1 == chosenLevel || v2 == chosenLevel) {
        phase = 1;
      }
      for (int j = 0; j < animations[0][i].length; j++) {
        // Home and away are swapped for entries 2, 3 and everything but 4, so each pair alternates
        // sides over the five rounds.
        if (j >= 2 && j != 4) {
          animations[0][i][j][0] = v1;
          animations[0][i][j][1] = v2;
        } else {
          animations[0][i][j][0] = v2;
          animations[0][i][j][1] = v1;
        }
      }
    }
    packWorldBlock();
    loadSpriteData();
    // State 75 keeps the bracket data; otherwise it is dropped together with the deal arrays to
    // free memory.
    if (nextState != 75) {
      animations = (byte[][][][]) null;
    }
    dealtCards = (short[][]) null;
    cellIds = null;
    cursorCells = null;
    System.gc();

  }

  private static void ensureTargetPresent(byte teamNames[]) {
    boolean present = false;
    for (int row = 0; row < teamNames.length; row++) {
      if (teamNames[row] == chosenLevel) {
        present = true;
        break;
      }
    }
    if (!present) {
      // random & 3 is already 0..3, so any of the four slots may be replaced, including a team
      // already placed.
      teamNames[Math.abs(random2.nextInt() & 3)] = (byte) chosenLevel;
    }
  }

  /**
   * Three stages: four groups of five rounds, two semis of seven and one final of seven, each
   * entry holding five bytes.
   */
  private static void allocateBoardArrays() {
    animations = new byte[3][][][];

    animations[0] = new byte[4][5][5];

    animations[1] = new byte[2][7][5];

    animations[2] = new byte[1][7][5];
  }

  private static void startGameRound() {
    compute(222);
    compute(213);

    if (menuSprite == null) {
      menuSprite = loadLayer(38, 0, false);
    }

    compute(218);
    compute(219);
    compute(116);
    loadAllResources();

    readHeader();

    defaultSelection[1] = 0;

    if (difficulty != 4) {
      statusText = getString(14549004);
      loadTileMap();
    } else {
      statusText = getString(14549048);
    }

    int tbx = 0;

    // Once all rows are played, the menu is built from the cup stage; otherwise the regular-season
    // list is used.
    if (currentRow >= levelCount) {
      int gc = 0;
      int menuLen = difficulty == 4 ? 6 : 9;

      teamChoice = 0;
      if (difficulty >= 3) {
        phase = 0;
        loadSpriteData();
        if (boardIndex <= 2) {
          buildTeamOrder();
          for (int i = 0; i < cardSlots; i++) {
            if (animations[boardIndex][cardOrder[i]][0][0] == chosenLevel
              || animations[boardIndex][cardOrder[i]][0][1] == chosenLevel) {
              if ((animations[boardIndex][cardOrder[i]][brTimer][2] == 1)) {
                teamChoice = 1;
              }
              phase = 1;
              break;
            }
          }
        }
      }
      if (boardIndex > 2) {
        menuItems = new String[menuLen - 3];
      }
      else if (phase == 0) {
        menuItems = new String[menuLen - 2];
        menuItems[gc++] = getString(14549007);
      }
      else {
        int pk = 0;
        int mk = 3;
        if (difficulty >= 3 &&
          teamChoice == 1) {
          menuItems = new String[menuLen - 1];
          pk = 1;
          mk = 2;
        } else {
          if (boardIndex == 2) {
            bonusCount = countMatchingSides(animations[2][0]);
            if (bonusCount > 0) {
              menuLen--;
            }
          }
          menuItems = new String[menuLen];
          int unlockIndex = 8;
          if (difficulty == 4) {
            unlockIndex = 14;
          }
          if (isUnlocked(unlockIndex)) {
            menuItems[gc++] = getString(14549005);
            tbx = 1;
          }
        }
        // With a bonus result in the final, the second entry is skipped so option ids stay aligned
        // with the index remapping in updateSelectionState.
        for (; tbx < mk; tbx++) {
          if (boardIndex == 2) {
            bonusCount = countMatchingSides(animations[2][0]);
            if (mk == 3 && bonusCount > 0 && tbx == 1) {
              continue;
            }
          }
          menuItems[gc++] = getString(14549006 + tbx + pk);
        }
      }

      menuItems[gc++] = getString(14549034) + " " + getString(14549035);
      menuItems[gc++] = getString(14549038);

      menuItems[gc++] = getString(14549011);

      if (difficulty != 4) {
        menuItems[gc++] = getString(14549036);
        menuItems[gc++] = getString(14549033) + " " + getString(14549010);
        menuItems[gc] = getString(14549037);
        if (difficulty != 3) {
          // Difficulty 2 builds the bracket now and jumps straight to state 61 with progress -2,
          // skipping the normal menu tail.
          setupBoard();
          animations = (byte[][][][]) null;
          System.gc();
          needsRedraw = false;
          progress = -2;
          nextState = 61;
          return;
        }
        loadSpriteData();
      }
    } else {
      int offset = 0;
      if (hasMatchingPair()) {
        menuItems = new String[5];
        offset = 1;
      } else {
        menuItems = new String[6];
        if (isUnlocked(8)) {
          menuItems[0] = getString(14549005);
          tbx = 1;
        }
      }
      for (; tbx < menuItems.length; tbx++) {
        menuItems[tbx] = getString(14549006 + tbx + offset);
      }
    }
    if (difficulty >= 3 && animations == null) {
      loadSpriteData();
    }
    cursorPos[0] = 0;
    needsRedraw = false;
    setRound(0);

    nextState = 25;
  }

  /**
   * Same stepped loading as loadStageData but for the 8 resources listed in byteList, using save
   * record 10.
   */
  private static void loadPartAssets() {

    screenGraphics2.setClip(0, 0, 128, 116);
    drawHeader(0);
    needsRedraw = true;
    drawProgressBar(58, 8, 13959194, false);
    System.gc();

    if (progress >= 0) {
      if (progress == 0) {
        loadBuf = readSaveRecord(10);
      } else if (progress == 8) {
        writeSaveRecord(10, loadBuf, loadBuf.length);

        // Returns early so the record write and the release step happen on separate calls.
        ++progress;
        return;
      } else if (progress == 9) {
        loadBuf = null;
        int tx = 0;
        for (tx = 0; tx < 8; tx++) {
          releaseResource(117 + byteList[tx]);
        }
        loadAllResources();

        nextState = 45;
        return;
      }

      // byteList maps row progress to the resource slot; only rows 1..7 reach here besides row 0
      // after loading.
      int st = byteList[progress];

      drawLevelBlock(loadBuf, progress, st);
    } else if (progress == -1) {
      for (int ty = 0; ty < 8; ty++) {
        compute(117 + byteList[ty]);
      }

      loadAllResources();
    }
    ++progress;
  }

  /**
   * True when the chosen level appears in a match of the current row whose flag byte is 1.
   */
  private static boolean hasMatchingPair() {
    for (int row = 0; row < 15; row++) {
      if (frames[currentRow][row][2] == 1) {
        if (frames[currentRow][row][0] == chosenLevel || frames[currentRow][row][1] == chosenLevel) {
          return true;
        }
      }
    }
    return false;
  }

  private static void updateSelectionState() {
    drawHeader(65537);
    drawItemList(2, 58, 124, 9, false, null);
    moveCursor(786472, 3146368);
    if ((keyState & 0x410040)
      != 0) {
      setFlag(9, false);
      if (difficulty == 2) {
        int actionIndex = cursorPos[0];
        if (hasMatchingPair()) {
          actionIndex++;
        }
        if (boardIndex == 2) {
          bonusCount = countMatchingSides(animations[2][0]);
          if (bonusCount > 0 && actionIndex >= 1 &&
            phase == 1) {
            actionIndex++;
          }
        }
        // actionIndex is cursorPos shifted by the entries hidden for this state, so cases must
        // match the menu built in startGameRound.
        switch (actionIndex) {
          case 0:
            nextState = 35;
            break;
          case 1:
            nextState = 43;
            break;
          case 2:
            nextState = 65;
            break;
          case 3:
            nextState = 37;
            break;
          case 4:
            nextState = 39;
            break;
          case 5:
            nextState = 41;
            break;
        }
      } else {
        int actionIndex = cursorPos[0];
        // Difficulty 3 and above hide different leading entries, adding 3, 1 or 2, or 1 to reach
        // the same action numbering.
        if (difficulty >= 3) {
          if (boardIndex > 2) {
            actionIndex += 3;
          }
          else if (phase == 0) {
            actionIndex++;
            if (actionIndex >= 2) {
              actionIndex++;
            }
          }
          else if (teamChoice == 1) {
            actionIndex++;
          }
        }
        if (boardIndex == 2) {
          bonusCount = countMatchingSides(animations[2][0]);
          if (bonusCount > 0 && actionIndex >= 1 &&
            phase == 1) {
            actionIndex++;
          }
        }
        switch (actionIndex) {
          case 0:
            nextState = 35;
            break;
          case 1:
            nextState = 43;
            break;
          case 2:
            nextState = 65;
            break;
          case 3:
            nextState = 51;
            break;
          case 4:
            nextState = 53;
            break;
          case 5:
            nextState = 41;
            break;
          case 6:
            nextState = 47;
            break;
          case 7:
            nextState = 39;
            break;
          case 8:
            nextState = 37;
            break;
        }
      }
    } else if ((keyState & 0x8000) != 0) {
      setFlag(10, false);
      setAnimating(true);
      setScreenState(2, 1);
    }
  }

  private static void chooseMove() {
    statusText = getString(14549032);
    defaultSelection[0] = (byte) chosenLevel;
    int e = 0;
    if (difficulty == 2) {
      for (; e < 15; e++) {
        if (frames[currentRow][e][0] == chosenLevel) {
          defaultSelection[1] =
            frames[currentRow][e][1];
          playerIsFirst = true;
          playerSide = 1;
          break;
        } else if (frames[currentRow][e][1] == chosenLevel) {
          defaultSelection[1] =
            frames[currentRow][e][0];
          playerIsFirst = false;
          playerSide = 0;
          break;
        }
      }
    } else {
      buildTeamOrder();
      bonusCount = 0;
      if (boardIndex == 2) {
        bonusCount = countMatchingSides(animations[2][0]);
      }
      // If chosenLevel is not in any slot, e ends at cardSlots and cardOrder[e] may run past the
      // filled order.
      for (; e < cardSlots; e++) {
        if (animations[boardIndex][cardOrder[e]][brTimer][0] == chosenLevel) {
          defaultSelection[1] =
            animations[boardIndex][cardOrder[e]][brTimer][1];
          playerIsFirst = true;
          playerSide = 1;
          break;
        } else if (animations[boardIndex][cardOrder[e]][brTimer][1] ==
          chosenLevel) {
          defaultSelection[1] =
            animations[boardIndex][cardOrder[e]][brTimer][0];
          playerIsFirst = false;
          playerSide = 0;
          break;
        }
      }
      currentTeam = cardOrder[e];
    }

    selectors[0] = teamLevelTable[chosenLevel];
    selectors[1] = teamLevelTable[defaultSelection[1]];
    // The side that plays second is given one extra level point.
    selectors[playerSide == 0 ? 0 : 1]++;

    matchIndex = e;
    opponentSide = playerSide == 1 ? 0 : 1;

    activeSide = playerSide;
    waitingSide = opponentSide;
    needsRedraw = false;
    setAnimating(false);
    progress = 0;
    setTheme(-1);
    if (((difficulty == 2 || difficulty == 3) &&
      isUnlocked(8)) ||
      (difficulty == 4 &&
        isUnlocked(14))) {
      nextState = 14;
    } else {
      nextState = 13;
    }
  }

  // bit 0: the opponent's side scored 3, bit 1: the player's side scored 3
  private static int countMatchingSides(byte sides[][]) {
    int result = 0;
    if (sides[0][1] == chosenLevel) {
      if (countResults(sides, 1) == 3) {
        result = 1;
      }
      if (countResults(sides, 0) != 3) {
        return result;
      }
    } else {
      if (countResults(sides, 0) == 3) {
        result = 1;
      }
      if (countResults(sides, 1) != 3) {
        return result;
      }
    }
    result |= 2;
    return result;
  }

  private static void showHelpMenu() {
    compute(222);
    compute(213);
    loadAllResources();
    menuItems = new String[2];
    statusText = getString(14549016);
    int _r = 0;
    for (_r = 0;
           _r < menuItems.length; _r++) {
      menuItems[_r] = getString(
        14549017 + _r);
    }
    cursorPos[0] = 0;
    needsRedraw = false;
    nextState = 66;
  }

  private static void handleResultInput() {
    drawHeader(65537);
    drawItemList(2, 58, 124, 12, false, null);

    moveCursor(786472,
      3146368);
    if ((keyState & 0x410040) != 0) {
      setFlag(9, false);
      defaultSelection[0] = (byte) chosenLevel;
      if (cursorPos[0] == 0) {

        nextState = 67;

      } else {

        nextState = 69;

      }
    } else if ((keyState & 0x8000) != 0) {
      System.gc();
      setFlag(10, false);
      needsRedraw = false;
      cursorPos[0] = 0;
      nextState = 24;

    }
  }

  private static void setupResultScreen(boolean showLeveledUp) {
    compute(222);
    compute(213);
    compute(116);
    loadAllResources();

    // Assets are loaded fresh only when neither backup nor extra data is present.
    loadAssets(backupData == null && extraBytes == null);
    if (cachedData == null) {
      buildLookupTable();
    }

    statusText = getString(14549016);

    resetPlayers();
    if (showLeveledUp) {
      counters3[0] = 5;
      counters3[1] = 4;
      nextState = 70;
    } else {
      counters3[0] = 9;
      counters3[1] = 3;
      nextState = 68;
    }
  }
}
