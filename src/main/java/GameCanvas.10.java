import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
  private static Player musicPlayer;
  public static int frameCount;
  public static byte mode;
  public static int menuIndex;
  public static int cursorX2;
  public static Graphics screenGraphics;
  public static int cursorX3;
  public static int cursorY;
  public static int aimAngle;
  public static int cacheBottom;
  public static int cameraX;
  public static int cameraY;
  public static int pageIndex;
  public static int[][] boardCells = buildBoardCells(((GameCanvas) null).boardCellSource);
  /** Counts the ticks spent in the current state. */
  public static int stateTimer;
  public static int savedStateTimer;
  /** The current state of the game. */
  public static int state;
  /** The preceding state of the game. */
  public static int previousState;
  public static int[] cursorPos = new int[2];
  public static Actor playerActor;
  public static Actor partner;
  public static Actor player;
  public static Sprite[] sprites = new Sprite[36];
  public static int gameMode;
  public static int score;
  public static boolean matchStarted;
  /** Whether a redraw is necessary. */
  public static boolean needsRedraw;
  public static boolean exitRequested;
  /** The kind of screen transition (0 = diagonal, 1 = columns). */
  public static int transitionType = -1;
  public static boolean enabled;
  public static short[][] playerStats;
  public static short[][] staffStats;
  public static String[] names;
  public static byte[][] lineups;
  public static byte[] defaultSelections;
  public static int opponentTeam;
  public static int userTeam;
  public static boolean firstRun = true;
  public static byte[] featuredSlots;
  public static boolean introActive = false;
  public static Sprite portraitSprite;
  public static boolean hudEnabled = true;
  public static boolean clearOnFocus = false;
  public static boolean continueFlag = false;
  public static boolean bonusActive;
  public static int[] leftFigureAnimation;
  public static int[] rightFigureAnimation;
  public static int firstVisibleRow = 0;
  public static int introType;
  /** Recorded sprites: x, y and (animation << 8 | frame) for up to 10 sprites in each of 200 frames. */
  public static short[] replaySpriteData = new short[6000];
  /** Rows 0 to 9 hold the recorded sprite ids, row 10 the number of sprites of each frame. */
  public static byte[][] replaySpriteIds = new byte[11][200];
  /** The ball position (x, y) of each recorded frame, -1 if there is none. */
  public static short[] replayBallPositions = new short[400];
  public static short[] replayCameraX = new short[200];
  public static short[] replayCameraY = new short[200];
  public static boolean replayAutoPlay;
  public static int replayType;
  public static int replayExitState;
  public static int replayReturnState;
  public static int replayStart = 0;
  public static int replayEnd = 0;
  public static int replayPosition = 0;
  public static int replayDrawnPosition = 0;
  public static int replayFrameCount = 0;
  public static int replayLeftSoftkey;
  public static int replayRightSoftkey;
  public static Sprite replayPanel;
  public static boolean replayPanelSliding;
  public static int replayPanelOffset;
  public static boolean replayForward;
  public static boolean replayRewind;
  public static short[][] staffRecords;
  public static Sprite headerSprite;
  public static boolean replayRecordingOff;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysHeld;
  public static int frameDelay = 8;
  public static int ballPower = 0;
  public static int frameSkips = 0;
  public static int horizontalAngle = 0;
  public static int cursorX;
  public static int currentPage;
  public static int pageMode;
  public static int bonusTimer2;
  public static int animFrame2;
  public static int lastPlayerId;
  public static int lastItemType2;
  public static int currentRow;
  public static int currentIndex;
  public static int rowWidth;
  public static int lastItemType;
  public static byte[] homeStaffChoices;
  public static byte[] awayStaffChoices;
  public static byte[] activeSelections;
  public static byte scoreA;
  public static byte scoreB;
  public static Graphics bufferGraphics;
  public static Actor[] actors;
  public static Random random;
  public static boolean replayForceRedraw;

  private static void drawTeamInfo(Graphics graphics, int team, boolean home, int x, int y)
    {
        drawPanel(graphics, x, y, 110, team);
        int staffIndex = findStaffIndex(team, 1);
        byte[] choices;
        if (home && homeStaffChoices[team] != -1)
          {
            choices = homeStaffChoices;
            staffIndex = choices[team];
          }
        else if (awayStaffChoices[team] != -1)
          {
            choices = awayStaffChoices;
            staffIndex = choices[team];
          }
        String title = getText(home ? 14090296 : 14090298);
        String range = "";
        if (gameMode >= 2)
          {
            // The shown range is adjusted differently by side: home adds 1 to the low value, away
            // adds 1 to the high value.
            int low = staffRecords[team * 9 + staffIndex][0] + (home ? 1 : 0);
            short high = staffRecords[team * 9 + staffIndex][1];
            range = new StringBuffer().append(" (").append(low).append("-").append(high + (home ? 0 : 1)).append(")").toString();
          }
        int lineY = y + 12;
        drawText(new StringBuffer().append(title).append(":").toString(), x + 24, lineY, 2, 2, bufferGraphics);
        drawText(new StringBuffer().append(names[team * 20 + 11 + staffIndex]).append(range).toString(), x + 26, lineY, 2, 0, bufferGraphics);
        int slot = 1;
        short mainSlot = staffStats[team * 9 + staffIndex][26];
        int otherIndex;
        // The loop checks slots 1 and 2 and stops at the first slot that has no staff member.
        while (slot <= 2 && (otherIndex = findStaffIndex(team, slot)) != -1)
          {
            // The main slot of the staff member is skipped, as is any staff member whose stat 24
            // is not positive.
            if (slot != mainSlot && staffStats[team * 9 + otherIndex][24] > 0)
              {
                String level = "";
                if (gameMode >= 2)
                  {
                    int value = staffRecords[team * 9 + otherIndex][7] + 1;
                    level = new StringBuffer().append(" (").append(value).append(")").toString();
                  }
                lineY += 9;
                drawText(new StringBuffer().append(getText(14090299)).append(":").toString(), x + 24, lineY, 2, 2, bufferGraphics);
                drawText(new StringBuffer().append(names[team * 20 + 11 + otherIndex]).append(level).toString(), x + 26, lineY, 2, 0, bufferGraphics);
                slot++;
                continue;
              }
            slot++;
          }
        int leftY = y + 38;
        int rightY = y + 20;
        int leftCount = 0;
        int rightCount = 0;
        for (int i = 0; i < 9; i++)
          {
            // Each team has 20 names. Players index through the lineup, and staff start at offset
            // 11 of the team's names.
            int playerIndex = team * 20 + lineups[team][i];
            short leftStat = playerStats[playerIndex][24];
            short rightStat = playerStats[playerIndex][28];
            // At most four entries are listed in the left column and two in the right. The headers
            // are drawn only if an entry was listed.
            if (leftStat > 0 && leftCount < 4)
              {
                leftCount++;
                drawText(new StringBuffer().append(names[playerIndex]).append(" (").append(leftStat).append(" ").append(getText(14024732))
                        .append(")").toString(), x + 45, leftY, 2, 0, bufferGraphics);
                leftY += 9;
              }
            if (rightStat > 0 && rightCount < 2)
              {
                rightCount++;
                drawText(new StringBuffer().append(names[playerIndex]).append(" (").append(rightStat).append(" ").append(getText(14024734))
                        .append(")").toString(), x + 60, rightY, 2, 0, bufferGraphics);
                rightY += 9;
              }
          }
        if (leftCount > 0)
          {
            drawText(new StringBuffer().append(getText(14090255)).append(":").toString(), x + 43, y + 38, 2, 2, bufferGraphics);
          }
        if (rightCount > 0)
          {
            drawText(new StringBuffer().append(getText(14090256)).append(":").toString(), x + 60, y + 20, 2, 2, bufferGraphics);
          }
        drawText(getText(14090303), x + 55, y + 80, 2, 1, bufferGraphics);
    }

  private static void drawStaffStats(Graphics graphics, int team, int x, int y)
    {
        drawPanel(graphics, x, y, 110, team);
        headerSprite.drawFrame(graphics, 4, x + 27, y + 0, 0, 0, 0);
        drawText(getText(14090304), x + 45, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090305), x + 69, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090306), x + 81, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090307), x + 93, y + 0, 2, 1, bufferGraphics);
        y += 16;
        for (int i = 0; i < 9; i++)
          {
            int nameIndex = team * 20 + 11 + i;
            int staffIndex = team * 9 + i;
            short firstValue;
            // Only staff with a positive value in stat 20 get a row, so rows close up without
            // gaps.
            if ((firstValue = staffStats[staffIndex][20]) > 0)
              {
                drawText(names[nameIndex], x - 1, y, 2, 0, bufferGraphics);
                drawText(Integer.toString(firstValue), x + 45, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(staffStats[staffIndex][21]), x + 69, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(staffStats[staffIndex][22]), x + 81, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(staffStats[staffIndex][23]), x + 93, y, 2, 1, bufferGraphics);
                y += 11;
              }
          }
    }

  private static void drawPlayerStats(Graphics graphics, int team, int x, int y)
    {
        drawPanel(graphics, x, y, 110, team);
        headerSprite.drawFrame(graphics, 5, x + 27, y + 0, 0, 0, 0);
        drawText(getText(14090308), x + 51, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090305), x + 63, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090309), x + 72, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090310), x + 83, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090306), x + 97, y + 0, 2, 1, bufferGraphics);
        drawText(getText(14090307), x + 107, y + 0, 2, 1, bufferGraphics);
        y += 13;
        int total19 = 0;
        int total20 = 0;
        int totalCombined = 0;
        int total25 = 0;
        int total26 = 0;
        int total27 = 0;
        for (int i = 0; i < 9; i++)
          {
            int playerIndex = team * 20 + lineups[team][i];
            // The totals add up all nine lineup players, including those scrolled out of view.
            total19 += playerStats[playerIndex][19];
            total20 += playerStats[playerIndex][20];
            int combined = playerStats[playerIndex][21] + playerStats[playerIndex][22] + playerStats[playerIndex][23] + playerStats[playerIndex][24];
            totalCombined += combined;
            total25 += playerStats[playerIndex][25];
            total26 += playerStats[playerIndex][26];
            total27 += playerStats[playerIndex][27];
            // --- Only seven rows fit, starting at the scroll position.
            if (i >= firstVisibleRow && i < firstVisibleRow + 7)
              {
                drawText(names[playerIndex], x - 1, y, 2, 0, bufferGraphics);
                drawText(Integer.toString(playerStats[playerIndex][19]), x + 51, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(playerStats[playerIndex][20]), x + 63, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(combined), x + 72, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(playerStats[playerIndex][25]), x + 83, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(playerStats[playerIndex][26]), x + 97, y, 2, 1, bufferGraphics);
                drawText(Integer.toString(playerStats[playerIndex][27]), x + 107, y, 2, 1, bufferGraphics);
                y += 8;
              }
          }
        // Places the divider 5 pixels above the totals line, which sits 13 pixels below the last
        // drawn row.
        int totalY = y - 8 + 13 - 5;
        drawDivider(graphics, x, totalY, 110);
        totalY += 5;
        drawText(getText(14090311), x + 2, totalY, 2, 0, bufferGraphics);
        drawText(Integer.toString(total19), x + 51, totalY, 2, 1, bufferGraphics);
        drawText(Integer.toString(total20), x + 63, totalY, 2, 1, bufferGraphics);
        drawText(Integer.toString(totalCombined), x + 72, totalY, 2, 1, bufferGraphics);
        drawText(Integer.toString(total25), x + 83, totalY, 2, 1, bufferGraphics);
        drawText(Integer.toString(total26), x + 97, totalY, 2, 1, bufferGraphics);
        drawText(Integer.toString(total27), x + 107, totalY, 2, 1, bufferGraphics);
    }

  private static void startIntro(int type)
    {
        clearOnFocus = false;
        introType = type;
        resetScene(true);
        setOverlayHidden(true);
        setInputLocked(true);
        resetControls();
        hudEnabled = true;
        introActive = true;
        int startX = 0;
        int startY = 0;
        int actorId = 1;
        int value;
        switch (type)
          {
            case 0:
            case 4:
                // Positions are fixed point with 7 fractional bits, as the >> 7 in updateIntro
                // shows. For example, 53760 >> 7 = 420.
                startX = 53760;
                value = 38400;
                startY = value;
                break;
            case 1:
                startX = 72192;
                startY = 32128;
                actorId = 1;
                break;
            case 2:
                startX = 53760;
                startY = 26112;
                actorId = 2;
                break;
            case 3:
                startX = 35328;
                startY = 32128;
                actorId = 3;
                break;
            case 5:
                actors[1].active = false;
                startX = 53760;
                value = 32000;
                startY = value;
                break;
            default:
                break;
          }
        actors[7].setPosition(startX, startY, userTeam);
        actors[8].setMirroredPosition(startX, startY, userTeam);
        // For type 5 the two figures are left active and not drawn by updateIntro. For the other
        // types the two figure animations are shown instead.
        if (type != 5)
          {
            actors[7].active = false;
            actors[8].active = false;
            if (userTeam == 0)
              {
                setAnimation(leftFigureAnimation, 3, true);
                setAnimation(rightFigureAnimation, 0, true);
              }
            else
              {
                setAnimation(leftFigureAnimation, 1, true);
                setAnimation(rightFigureAnimation, 2, true);
              }
          }
        else
          {
            actors[7].active = true;
            actors[8].active = true;
          }
        actors[7].visible = true;
        actors[8].visible = true;
        moveCameraTo(0, 0, actors[7], false);
        Actor found;
        // The actor named by actorId is paused while the intro runs.
        if ((found = findActor(actorId, null)) != null)
          {
            found.active = false;
          }
        stateTimer = 0;
        setState(34);
    }

  private static void updateIntro()
    {
        clearOnFocus = false;
        stateTimer++;
        bufferGraphics.setClip(0, 0, 128, 116);
        drawSceneAt(64, 58);
        if (introType != 5)
          {
            setAnimationPosition(leftFigureAnimation, (actors[7].x >> 7) - cameraX, (actors[7].y >> 7) - cameraY);
            drawAnimation(leftFigureAnimation, bufferGraphics);
            setAnimationPosition(rightFigureAnimation, (actors[8].x >> 7) - cameraX, (actors[8].y >> 7) - cameraY);
            drawAnimation(rightFigureAnimation, bufferGraphics);
          }
        updateKeys();
        int finished = 0;
        if (actors[7].action == 16)
          {
            setAnimation(leftFigureAnimation, 22, false);
            finished = 1;
          }
        // Any key press ends the intro early. Otherwise it ends when actor 7 reaches action 16.
        if (keysPressed != 0 || finished != 0)
          {
            updateKeys();
            // Only selections that are already set, meaning not -1, are reset to their defaults.
            if (activeSelections[0] != -1)
              {
                activeSelections[0] = defaultSelections[0];
              }
            if (activeSelections[1] != -1)
              {
                activeSelections[1] = defaultSelections[1];
              }
            stateTimer = 0;
            if (introType == 4 || introType == 5)
              {
                firstRun = true;
              }
            introActive = false;
            startTransition();
          }
    }

  private static void drawIntroCaption()
    {
        clearBuffer();
        drawBox(bufferGraphics, 2, 10, 123, 66, 0, false);
        StringBuffer buffer;
        String[] nameList;
        int teamOffset;
        byte[] lineup;
        int slot;
        if (introType == 5)
          {
            buffer = new StringBuffer().append(getText(14090257));
            nameList = names;
            teamOffset = opponentTeam * 20;
            lineup = lineups[opponentTeam];
            slot = getSelectedSlot(1);
          }
        else
          {
            int textId = introType == 0 ? 14090259 : 14090258;
            buffer = new StringBuffer().append(getText(textId));
            nameList = names;
            teamOffset = userTeam * 20;
            lineup = lineups[userTeam];
            slot = featuredSlots[userTeam];
          }
        String caption = buffer.append(nameList[teamOffset + lineup[slot]]).toString();
        // The palette matches the team whose player is named in the caption.
        portraitSprite.paletteIndex = introType == 5 ? opponentTeam : userTeam;
        portraitSprite.drawFrame(bufferGraphics, 1, 8, 18, 0, 0, 0);
        drawMessage(caption, 40, 18, 2, 0, false);
        drawText(getText(14090290), 64, 57, 2, 1, bufferGraphics);
    }

  private static void startTransition()
    {
        // Math.abs is needed because % keeps the sign of a negative random value, so the result is
        // 0 or 1.
        transitionType = Math.abs(random.nextInt() % 2);
        stateTimer = 1;
        needsRedraw = true;
        setInputLocked(false);
        setOverlayHidden(false);
        actors[1].active = false;
        actors[2].active = false;
        player.visible = false;
        player.active = false;
        hudEnabled = false;
        continueFlag = true;
        bonusActive = false;
        setState(62);
    }

  private static void updateTransitionOut()
    {
        clearOnFocus = false;
        drawTransitionOut();
        // Eight ticks of 17 pixels cover 136 pixels, which is more than the 128-pixel width, so
        // the screen is fully black when the state changes.
        if (stateTimer++ >= 8 || !needsRedraw)
          {
            stateTimer = 0;
            setState(63);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 116);
          }
    }

  private static void updateTransitionIn()
    {
        clearOnFocus = false;
        // The scene is built once, on the first tick only. Later ticks just reveal it.
        if (++stateTimer == 1)
          {
            needsRedraw = false;
            resetActors();
            setScoreboardVisible(true);
            setHudVisible(true);
            prepareScene(5);
            bufferGraphics.setClip(0, 0, 128, 116);
            setAnimationFrame(partner.animation, 1, 0, 0, false);
            setAnimationFrame(playerActor.animation, 1, 0, 0, false);
            partner.draw(bufferGraphics);
            playerActor.draw(bufferGraphics);
            drawActors(bufferGraphics);
            drawHud();
            partner.active = false;
            playerActor.active = false;
            actors[1].active = true;
            actors[2].active = true;
            needsRedraw = true;
          }
        drawTransitionIn();
        if (stateTimer >= 8)
          {
            stateTimer = 0;
            int nextState;
            if (gameMode == 5)
              {
                if (gameMode != 5)
                  {
                    return;
                  }
                if (scoreA >= scoreB)
                  {
                    playerActor.setWinner();
                    nextState = 46;
                  }
                else
                  {
                    setOutcome(-1);
                    nextState = 61;
                  }
              }
            else
              {
                // Returns to state 5 if the match has begun, otherwise to state 0.
                nextState = matchStarted ? 5 : 0;
              }
            setState(nextState);
          }
    }

  private static void drawTransitionIn()
    {
        bufferGraphics.setClip(0, 0, 128, 116);
        bufferGraphics.setColor(0);
        if (transitionType == 0)
          {
            drawSavedScreen(bufferGraphics, 0, 0, 128, 116, 0, 0);
            // The black triangles shrink by 17 pixels a tick. At tick 8 their edge is at 128 - 136
            // = -8, so the saved screen is fully exposed.
            bufferGraphics.fillTriangle(0, 0, 128 - stateTimer * 17, 0, 0, 116 - stateTimer * 17);
            bufferGraphics.fillTriangle(128, 116, stateTimer * 17, 116, 128, stateTimer * 17);
            return;
          }
        if (transitionType == 1)
          {
            // Each tick reveals one more 17-pixel column, starting at (stateTimer - 1) * 17.
            drawSavedScreen(bufferGraphics, (stateTimer - 1) * 17, 0, 17, 116, 0, 0);
          }
    }

  private static void drawTransitionOut()
    {
        bufferGraphics.setClip(0, 0, 128, 116);
        bufferGraphics.setColor(0);
        if (transitionType == 0)
          {
            // The corner triangles grow by 17 pixels horizontally and 15 pixels vertically each
            // tick, matching the 128 by 116 area.
            bufferGraphics.fillTriangle(128, 0, 128 - stateTimer * 17, 0, 128, stateTimer * 15);
            bufferGraphics.fillTriangle(0, 116, 0, 116 - stateTimer * 15, stateTimer * 17, 116);
          }
        else if (transitionType == 1)
          {
            // The rectangle starts at (stateTimer - 8) * 17. Tick 0 puts it entirely off-screen at
            // -136, and tick 8 puts it at 0, covering everything.
            bufferGraphics.fillRect((stateTimer - 8) * 17, 0, 128, 116);
          }
        needsRedraw = true;
    }

  private static void startReplay()
    {
        clearOnFocus = false;
        loadResource(219);
        loadResource(43);
        replayPanel = createSprite(43, 0, false);
        replayPanel.prepare(0, 0, -1, -1);
        unloadResource(43);
        int nextState;
        if (replayType >= 2)
          {
            replayAutoPlay = true;
            replayLeftSoftkey = 33554432;
            replayRightSoftkey = 67108864;
            replayPanelOffset = -21;
            nextState = 52;
          }
        else
          {
            replayLeftSoftkey = 16777216;
            replayRightSoftkey = 134217728;
            replayPanelOffset = 0;
            nextState = 25;
          }
        replayExitState = nextState;
        replayDrawnPosition = -1;
        // Playback starts on the oldest kept frame. While replayStart is 0 the buffer has not
        // wrapped, so only frames 0 to replayEnd - 1 are valid and the index wraps at replayEnd
        // instead of 200.
        replayPosition = (replayStart + 1) % (replayStart == 0 ? replayEnd : 200);
        hudEnabled = false;
        replayForward = false;
        replayRewind = false;
        setState(50);
    }

  private static void updateReplay()
    {
        clearOnFocus = false;
        if (replayForceRedraw)
          {
            replayDrawnPosition = -1;
          }
        // Redraws only when the shown frame changes or the panel is moving. replayForceRedraw
        // forces a redraw by clearing replayDrawnPosition.
        if (replayPosition != replayDrawnPosition || replayPanelSliding)
          {
            hudEnabled = false;
            bufferGraphics.setClip(0, 0, 128, 116);
            setCamera(replayCameraX[replayPosition], replayCameraY[replayPosition]);
            drawScene(bufferGraphics, 128, 116);
            // An x of -1 marks a frame in which no ball was recorded, as set by clearReplayFrame.
            if (replayBallPositions[replayPosition << 1] != -1)
              {
                bufferGraphics.setColor(0);
                bufferGraphics.fillArc(replayBallPositions[replayPosition << 1], replayBallPositions[(replayPosition << 1) + 1], 4, 4, 0, 360);
              }
            byte spriteCount = replaySpriteIds[10][replayPosition];
            // This is the first of the ten sprite slots of the frame, three shorts each.
            int offset = replayPosition * 10 * 3;
            for (int i = 0; i < spriteCount; i++)
              {
                byte spriteId = replaySpriteIds[i][replayPosition];
                short spriteX = replaySpriteData[offset];
                short spriteY = replaySpriteData[offset + 1];
                // The mask with 0xff undoes sign extension, so a stored animation of 255 reads
                // back as 255 and not -1.
                int animation = replaySpriteData[offset + 2] >> 8 & 0xff;
                int frame = replaySpriteData[offset + 2] & 0xff;
                // An animation of 255 means the sprite was recorded as a single frame, not as part
                // of an animation.
                if (animation == 255)
                  {
                    sprites[spriteId].drawFrame(bufferGraphics, frame, spriteX, spriteY, 0, 0, 0);
                  }
                else
                  {
                    sprites[spriteId].drawAnimationFrame(bufferGraphics, animation, frame, spriteX, spriteY, 0, 0, 0);
                  }
                offset += 3;
              }
            bufferGraphics.setClip(0, 0, 128, 116);
            bufferGraphics.setColor(0);
            // Black bars over the top and bottom 30 rows leave a 56-pixel strip showing the scene.
            bufferGraphics.fillRect(0, 0, 128, 30);
            bufferGraphics.fillRect(0, 86, 128, 30);
            drawSoftkeys(replayLeftSoftkey | replayRightSoftkey, false);
          }
        if (replayPanelSliding || replayPanelOffset == 0)
          {
            bufferGraphics.setClip(0, 0, 128, 21);
            replayPanel.drawPart(bufferGraphics, 0, 0, replayPanelOffset, 0);
            // --- Progress bar: the part of the recording already played.
            int played = replayStart < replayPosition ? replayPosition - replayStart : 200 - replayStart + replayPosition;
            // Scales the played count to a bar about 129 pixels wide, plus 2. For example, start
            // 0, end 100 and position 50 give 50 * 129 / 100 + 2 = 66 pixels.
            bufferGraphics.setClip(38, 0, played * 129 / (replayStart == 0 ? replayEnd - replayStart : 200) + 2, 21);
            replayPanel.drawPart(bufferGraphics, 1, 38, replayPanelOffset + 17, 0);
            if (replayAutoPlay)
              {
                bufferGraphics.setClip(0, 0, 128, 21);
                replayPanel.drawPart(bufferGraphics, 2, 78, replayPanelOffset + 11, 0);
              }
          }
        handleReplayInput();
        advanceReplay();
        bufferGraphics.setClip(0, 0, 128, 116);
        // The marker blinks, shown during the first 500 ms of every second.
        drawText(System.currentTimeMillis() % 1000L < 500L ? new StringBuffer().append("^").append(getText(14090291)).toString()
                : getText(14090291), 2, 11, 2, 0, bufferGraphics);
    }

  private static void handleReplayInput()
    {
        // The current position is marked as drawn before input can move it, so any change made
        // below triggers a redraw on the next tick.
        replayDrawnPosition = replayPosition;
        // Each mask tests two key bits, so either of two keys performs the action.
        if ((keysPressed & 0x400040) != 0)
          {
            replayAutoPlay = !replayAutoPlay;
          }
        else if ((keysPressed & 0x80020) != 0)
          {
            replayRewind = true;
          }
        else if ((keysPressed & 0x100080) != 0)
          {
            replayForward = true;
          }
        else
          {
            int position;
            if ((keysPressed & 4) != 0)
              {
                replayAutoPlay = false;
                position = replayStart + 1;
                replayPosition = position;
              }
            else if ((keysPressed & 0x10) != 0)
              {
                replayAutoPlay = false;
                position = replayEnd - 1;
                replayPosition = position;
              }
          }
        // Forward and rewind continue each tick while held, and both stop at the ends of the
        // recording.
        if (replayForward && replayPosition != replayEnd - 1)
          {
            replayAutoPlay = false;
            replayPosition = ++replayPosition % (replayStart == 0 ? replayEnd : 200);
          }
        if (replayRewind && replayPosition != replayStart + 1)
          {
            replayAutoPlay = false;
            // Stepping back from index 0 wraps to the last valid index: replayEnd - 1 before the
            // buffer has wrapped, 199 after.
            replayPosition = replayPosition == 0 ? (replayStart == 0 ? replayEnd : 200) - 1 : --replayPosition;
          }
        if ((keysReleased & 0x80020) != 0)
          {
            replayRewind = false;
          }
        else if ((keysReleased & 0x100080) != 0)
          {
            replayForward = false;
          }
        if ((keysPressed & 0x8000) != 0)
          {
            replayPanelSliding = true;
            // Pressing this key flips the left softkey, and the flip sets the direction in which
            // advanceReplay slides the panel.
            replayLeftSoftkey = replayLeftSoftkey == 33554432 ? 16777216 : 33554432;
          }
        // Replays of type 2 or above leave by themselves once auto-play reaches the last frame.
        if ((keysPressed & 0x10000) != 0 || replayType >= 2 && replayAutoPlay && replayPosition == replayEnd - 1)
          {
            // Keeps the tick count of the replay state so it can be restored on leaving state 51.
            savedStateTimer = stateTimer;
            setState(51);
          }
    }

  private static void advanceReplay()
    {
        if (replayAutoPlay && replayPosition != replayEnd - 1)
          {
            replayPosition = ++replayPosition % (replayStart == 0 ? replayEnd : 200);
          }
        if (replayPanelSliding)
          {
            int offset;
            // The panel moves 3 pixels a tick until it is fully hidden at -21 or fully shown at 0,
            // and is then snapped to that exact value.
            if (replayLeftSoftkey == 33554432)
              {
                replayPanelOffset -= 3;
                if (replayPanelOffset >= -21)
                  {
                    return;
                  }
                replayPanelSliding = false;
                offset = -21;
              }
            else
              {
                replayPanelOffset += 3;
                if (replayPanelOffset <= 0)
                  {
                    return;
                  }
                replayPanelSliding = false;
                offset = 0;
              }
            replayPanelOffset = offset;
          }
    }

  private static void endReplay()
    {
        clearOnFocus = false;
        unloadResource(219);
        freeMemory();
        replayPosition = 0;
        replayType = 0;
        replayAutoPlay = false;
        replayPanelSliding = false;
        hudEnabled = false;
        // The panel sprite is released and dropped here, so startReplay must run again before
        // updateReplay can draw.
        replayPanel.release(0, 0, -1, false);
        replayPanel = null;
        setState(replayExitState);
        setCamera(0, 0);
        // When the replay returns to state 25, previousState is overwritten with the state the
        // replay was entered from. Otherwise the replay leaves through a screen transition.
        if (replayExitState == 25)
          {
            previousState = replayReturnState;
            return;
          }
        startTransition();
    }

  private static void resetReplay()
    {
        replayStart = 0;
        replayEnd = 0;
        replayPosition = 0;
        replayFrameCount = 0;
    }

  private static void clearReplayFrame()
    {
        // The end frame is cleared only while recording is on in state 3, matching the condition
        // in recordSprite and nextReplayFrame.
        if (state == 3 && !replayRecordingOff)
          {
            replaySpriteIds[10][replayEnd] = 0;
            replayBallPositions[replayEnd << 1] = -1;
            replayBallPositions[(replayEnd << 1) + 1] = -1;
          }
    }

  private static void recordActor(int index)
    {
        if (actors[index].shouldRecord())
          {
            recordAnimation(actors[index].animation);
          }
    }

  private static void recordAnimation(int[] data)
    {
        recordSprite(data[1], data[2], data[3], data[5], data[7]);
    }

  private static void recordSprite(int spriteId, int x, int y, int animation, int frame)
    {
        // Each frame holds at most 10 sprites, which matches rows 0 to 9 of replaySpriteIds and
        // the 10 slots per frame in replaySpriteData. Further sprites in that frame are dropped.
        if (replaySpriteIds[10][replayEnd] >= 10)
          {
            return;
          }
        if (state == 3 && !replayRecordingOff)
          {
            byte count = replaySpriteIds[10][replayEnd];
            // Uses three shorts per sprite and ten sprites per frame. For example, frame 5 and
            // sprite count 2 give (50 + 2) * 3 = 156.
            int offset = (replayEnd * 10 + count) * 3;
            replaySpriteIds[count][replayEnd] = (byte) spriteId;
            replaySpriteData[offset] = (short) x;
            replaySpriteData[offset + 1] = (short) y;
            // Packs the animation into the high byte and the frame into the low byte, so each
            // should stay within 0 to 255. An animation of 255 is read back as a plain frame and
            // not an animation.
            replaySpriteData[offset + 2] = (short) (animation << 8 | frame);
            // The count is raised only after the data is written, so the slot used above is always
            // the next free one.
            replaySpriteIds[10][replayEnd]++;
          }
    }

  private static void nextReplayFrame()
    {
        if (state == 3 && !replayRecordingOff)
          {
            // --- Ring buffer of 200 frames: drop the oldest frame when full.
            replayEnd = ++replayEnd % 200;
            if (replayStart == replayEnd)
              {
                replayStart = ++replayStart % 200;
              }
            replayFrameCount++;
          }
    }

  /**
   * The old state is always kept in previousState, so a second call loses the earlier one.
   */
  public static void setState(int newState)
    {
        previousState = state;
        state = newState;
    }
}
