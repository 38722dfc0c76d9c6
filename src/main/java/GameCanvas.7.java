import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[] tileIndexBuffer;
   private static Player bgmPlayer;
   private static Player musicPlayer2;
   private static Object loadLock;
   public static int dirty;
   private static boolean soundDirty = false;
   public static int[] counters = new int[4];
   public static int frameCount;
   public static byte[] saveData;
   public static byte mode;

   public static byte lineHeight;

   public static int menuIndex;
   public static int cursorX2;

   public static int cursorX3;

   public static int cursorY;

   public static int columnCount;

   public static Graphics drawGraphics;

   public static int cacheX;


   public static int aimAngle;
   public static int cacheRight;

   public static int cacheBottom;

   public static int cameraX;

   public static int cameraY;
   public static int pageIndex;

   public static int[][] boardCells = buildSlopes(((GameCanvas)null).leftBounds);
   public static int[][] lookupGrid = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};

   public static int progress;

   public static int phase2;

   public static int subPhase;


   public static int[] cursorPos = new int[2];
   public static Actor playerActor;
   public static Actor partner;
   public static Actor player;
   public static Sprite[] sprites = new Sprite[36];
   public static int accuracy;
   public static byte dirX;
   public static byte dirY;
   public static byte jumpFlag;
   public static byte fireFlag;
   public static int pendingAction2 = -1;
   public static boolean busy;
   public static int difficulty2;
   public static int score;
   public static boolean facingLeft;
   public static boolean eventActive;
   public static boolean needsRedraw;
   public static boolean exitRequested;
   public static int lastKey = -1;
   public static Actor activeActor;
   public static int exitCode;
   public static short[][] levelLayout;
   public static byte[][] enemyCodes;
   public static byte[] outcomes;
   public static int activeSide;
   public static int activeSide2;
   public static int[] tileOffsets;
   public static int[] tileFlags;
   public static int idleCounter;
   public static int phase;
   public static int bestScore;
   public static int goldAmount;
   public static int selectedIndex = -1;
   public static int pointerX;
   public static int pointerY;
   public static int fieldLevel;

   public static int bgColor;


   public static int fgColor;
   public static int countdown;
   public static int clipY = 0;
   public static int clipWidth = 0;
   public static int clipHeight = 0;
   public static boolean gameOver2;
   public static boolean bossActive;
   public static boolean dialogOpen = false;
   public static int[] bonusTable;
   public static int activeIndex;

   public static int[][] levelData;
   public static boolean hasScore;
   public static boolean introDone;
   public static int offsetX;
   public static int offsetY;
   public static int ballSpeedX;

   public static int ballSpeedY;
   public static int ballSpeedZ;
   public static boolean hudEnabled = true;
   public static boolean clearOnFocus = false;
   public static boolean continueFlag = false;
   public static boolean bonusActive;
   public static int ballState;


   public static Sprite effect;
   public static int stageIndex;

   public static int livesLeft;
   public static int coinCount;

   public static int randomOffsetY;
   public static int animSeed;

   public static final int[][] holeTable = {null, {576, 256, 0}, {440, 200, 2}, {264, 256, 1}, {428, 307, 0}};
   public static int availableMask;
   public static int actorId;

   public static int firstVisibleRow = 0;

   public static int flag;
   public static int bonusCounter;
   public static int introStep;
   public static int attemptCount;
   public static int balls;
   public static int attackCount;
   public static int finishTurn;
   public static short[] scores;
   public static byte[] priceDigits;
   public static Actor activeDialog;
   public static int[] drawSteps2;
   public static int cancelInput;
   public static int gridActive;
   public static boolean gridBlocked;

   public static int keyState;

   public static int skipIntro;
   private static int blinkPhase;
   public static Image[] iconImages;
   public static String statusText;
   public static byte[] optionIndices;
   public static short[] scrollOffset;
   public static short[] limits;
   public static int drawSteps;
   public static int activeIndex2;
   public static byte[] teamShares;
   public static int bxTimer;
   public static byte playerScore;

   public static byte enemyScore;
   public static byte cupCount;
   public static byte currentCard;
   public static boolean canPlay;
   public static int bonusTimer;
   public static Graphics screenGraphics2;
   public static int delta;

   public static Actor[] actors2;

   public static Random random2;

   public static int animFrame;


   // Picks the hole nearest the player and queues the matching grid animation frame.
   public static void openDialog(int gridMode) {
      resetGridSelection();
      cancelInput = getCurrentScore();
      gridActive = gridMode;
      int frame = 0;
      // When the hole is not on screen there is no per-hole frame, and gridBlocked is cleared.
      // cancelInput keeps the hole number either way.
      if(!isNearScreen(cancelInput)) {
         if(gridMode == 1) {
            frame = 6;
         } else if(gridMode == 2) {
            frame = 14;
         }

         gridBlocked = false;
      } else {
         boolean leftSide = false;
         if(cancelInput == 1 && gridMode == 1) {
            frame = 2;
         } else if(cancelInput == 1 && gridMode == 2) {
            frame = 10;
         } else if(cancelInput == 2 && gridMode == 1) {
            frame = 6;
         } else if(cancelInput == 2 && gridMode == 2) {
            frame = 14;
         } else if(cancelInput == 3 && gridMode == 1) {
            frame = 8;
            leftSide = true;
         } else if(cancelInput == 3 && gridMode == 2) {
            frame = 16;
            leftSide = true;
         } else if(cancelInput == 4 && gridMode == 1) {
            frame = 2;
         } else if(cancelInput == 4 && gridMode == 2) {
            frame = 10;
         }

         // Hole x-coordinate minus cameraX gives its horizontal position on the screen. The limits
         // 13 and 103 sit near the edges of the 128-pixel view, so the extra frame is used when
         // the hole is near the side it faces.
         int screenOffset = holeTable[cancelInput][0] - cameraX;
         // The frame is incremented only when a left-facing hole is near the left edge or a
         // right-facing hole is near the right edge. For example, hole 3 at x 264 with cameraX 255
         // gives an offset of 9, which is at most 13, so the frame becomes 9 or 17.
         if(leftSide && screenOffset <= 13 || !leftSide && screenOffset >= 103) {
            ++frame;
         }
      }

      // Flag 3 belongs to grid mode 1, and flag 4 is used for every other mode.
      setFlag(gridMode == 1?3:4, true);
      queueAnim(drawSteps2, frame, false);
   }

   private static int getCurrentScore() {
      int hole;
      // posX and posY are fixed point with 7 fractional bits, so a shift by 7 gives world pixels.
      // For example, a posX of 45056 is pixel 352. The x bands are checked first, so hole 2 or 4
      // is chosen by y only when x is between 352 and 508.
      if(player.posX >> 7 < 352) {
         hole = 3;
      } else if(player.posX >> 7 > 508) {
         hole = 1;
      } else if(player.posY >> 7 < 253) {
         hole = 2;
      } else {
         hole = 4;
      }

      return hole;
   }

   private static boolean isNearScreen(int hole) {
      int holeX = holeTable[hole][0];
      int holeY = holeTable[hole][1];
      boolean visible;
      // The box tests the hole against the 128x116 view with a margin. It allows 16 px on each
      // side horizontally, 3 px below the hole and 31 px above it, so a hole that is partly
      // visible still counts.
      if(holeX + 16 >= cameraX && holeX - 16 <= cameraX + 128 && holeY + 3 >= cameraY && holeY - 31 <= cameraY + 116) {
         visible = true;
      } else {
         visible = false;
      }

      return visible;
   }

   private static void drawTileGrid(int x, int y) {
      // The clip is reset to the full 128x116 play area before and after drawing. Any earlier or
      // later partial clip therefore cannot cut off the 4x4 block of 8-pixel tiles.
      screenGraphics2.setClip(0, 0, 128, 116);
      int tileY = y;
      drawShadowRect(screenGraphics2, x, y, 32, 32);

      for(int row = 0; row < 4; ++row) {
         int tileX = x;

         for(int column = 0; column < 4; ++column) {
            // The source tiles are the 4x4 block starting at column 54, row 22. The grid covers a
            // 32x32 area, which matches the shadow rect.
            drawTile(54 + column, 22 + row, screenGraphics2, tileX, tileY);
            tileX += 8;
         }

         tileY += 8;
      }

      screenGraphics2.setClip(0, 0, 128, 116);
   }

   private static void restartLevel() {
      clearOnFocus = false;
      advanceStage();
      paintFrame2();
      phase2 = 42;
   }

   private static void resetPlayers2() {
      clearOnFocus = false;
      partner.dirty = true;
      partner.active = false;
      queueAnim(partner.anim, 1, false);
      playerActor.dirty = true;
      playerActor.active = false;
      playerActor.resetPose();
      // When canPlay is false the hand is prepared from the previous cup index, cupCount - 1.
      prepareHand(canPlay?(int)cupCount:cupCount - 1);
      needsRedraw = false;
      setState(43);
   }

   private static void updateResult() {
      clearOnFocus = false;
      if(!needsRedraw) {
         drawBuffered2(true, 116);
         drawTextLine(getString(14286860), 64, 109, 2, 1, screenGraphics2);
         drawTitledFrame(screenGraphics2, 3, 2, 122, 111, 0, getString(13828120), 1, !needsRedraw);
         drawScoreTable(8, 21, 111, 81);
         clearActorFlags();
         playerActor.dirty = false;
         partner.dirty = false;
      }

      if(keyState != 0) {
         // The match ends with state 45 instead of starting another round. This happens when play
         // is not allowed and the current card's tier has reached the last cup.
         if(!canPlay && getCardTier(currentCard) >= cupCount - 1) {
            setRounds(-1);
            setState(45);
            hudEnabled = false;
            return;
         }

         setRound(0);
         int nextState;
         if(isLeadingEntry()) {
            setStage(0);
            nextState = 40;
         } else {
            computeIndex(72);
            setStage(1);
            progress = 90;
            nextState = 44;
         }

         setState(nextState);
      }

   }

   private static void pauseGame() {
      clearOnFocus = false;
      resetMenu();
   }

   private static void refreshScreen() {
      clearOnFocus = false;
      paintFrame(false);
   }

   private static void handleSelect() {
      boolean selected = false;
      int slot;
      // Each key mask joins a direction bit with its keypad twin, so both ways of pressing up,
      // left, right or down choose the same slot. findSlotIndex returning 8 means there is no slot
      // for that direction. A slot with a teamShares value of zero cannot be chosen.
      if((keyState & 262152) != 0) {
         if((slot = findSlotIndex(1, bxTimer)) != 8 && teamShares[slot] != 0) {
            player.state = slot;
            // Only slot states 0 through 8 count as a selection, and only a selection moves on to
            // state 19.
            if(player.state >= 0 && player.state <= 8) {
               selected = true;
            }
         }
      } else if((keyState & 524320) != 0) {
         if((slot = findSlotIndex(2, bxTimer)) != 8 && teamShares[slot] != 0) {
            player.state = slot;
            if(player.state >= 0 && player.state <= 8) {
               selected = true;
            }
         }
      } else if((keyState & 1048704) != 0) {
         if((slot = findSlotIndex(3, bxTimer)) != 8 && teamShares[slot] != 0) {
            player.state = slot;
            if(player.state >= 0 && player.state <= 8) {
               selected = true;
            }
         }
      } else if((keyState & 2097664) != 0 && (slot = findSlotIndex(4, bxTimer)) != 8 && teamShares[slot] != 0) {
         player.state = slot;
         if(player.state >= 0 && player.state <= 8) {
            selected = true;
         }
      }

      paintFrame(false);
      if(!needsRedraw) {
         busy = false;
      }

      needsRedraw = true;
      if(selected) {
         progress = 0;
         setState(19);
      }

   }

   private static void drawCursor() {
      // The cursor is drawn for the first 6 ticks of progress only, which makes it blink as
      // progress counts up. When no slot matches player.state, the clip is left unchanged.
      if(progress <= 5) {
         Graphics g;
         int clipLeft;
         int clipTop;
         if(player.state == findSlotIndex(1, bxTimer)) {
            g = screenGraphics2;
            // The base x is 90 or 6, depending on the side the player actor is on. The four clips
            // are small boxes above, left of, right of and below a 32-wide area starting at that
            // x.
            clipLeft = (playerActor.side == 0?90:6) + 16 - 4;
            clipTop = 67;
            g.setClip(clipLeft, clipTop, 9, 7);
         } else if(player.state == findSlotIndex(2, bxTimer)) {
            g = screenGraphics2;
            clipLeft = (playerActor.side == 0?90:6) - 2 - 4 - 2;
            clipTop = 87;
            g.setClip(clipLeft, clipTop, 7, 9);
         } else if(player.state == findSlotIndex(3, bxTimer)) {
            g = screenGraphics2;
            clipLeft = (playerActor.side == 0?90:6) + 32 + 1;
            clipTop = 87;
            g.setClip(clipLeft, clipTop, 7, 9);
         } else if(player.state == findSlotIndex(4, bxTimer)) {
            g = screenGraphics2;
            clipLeft = (playerActor.side == 0?90:6) + 16 - 4;
            clipTop = 108;
            g.setClip(clipLeft, clipTop, 9, 7);
         }

         drawBuffered2(false, 116);
      }

      paintFrame(false);
      if(!needsRedraw) {
         busy = false;
      }

      needsRedraw = true;
   }

   private static void scrollView() {
      // The limits are fixed point with 7 fractional bits, so 5760 is pixel 45 and 10624 is pixel
      // 83. The allowed x range is widened by 10 pixels toward the player actor's side: it starts
      // at pixel 35 on side 0 and ends at pixel 93 otherwise.
      int minX = 5760;
      int maxX = 10624;
      if(playerActor.side == 0) {
         minX = 4480;
      } else {
         maxX = 11904;
      }

      // The 8x8 cells under the old pointer position and its row-105 marker are redrawn before the
      // pointer moves. This erases the previous marker.
      drawBuffered(screenGraphics2, pointerX - 512 >> 7, pointerY - 512 >> 7, 8, 8, 0, 0);
      drawBuffered(screenGraphics2, pointerX - 512 >> 7, 105, 8, 8, 0, 0);
      paintFrame(false);
      if(!needsRedraw) {
         busy = false;
      }

      needsRedraw = true;
      ++progress;
      // skipIntro is ORed into the key state, so it can drive the pointer the same way a held key
      // does.
      if(((keyState | skipIntro) & 262152) != 0) {
         pointerY -= 320;
      } else if(((keyState | skipIntro) & 524320) != 0) {
         pointerX -= 320;
      } else if(((keyState | skipIntro) & 1048704) != 0) {
         pointerX += 320;
      } else if(((keyState | skipIntro) & 2097664) != 0) {
         pointerY += 320;
      } else if(((keyState | skipIntro) & 4) != 0) {
         // Diagonal steps use 226, which is close to 320 divided by the square root of 2. This
         // makes a diagonal move about as long as a straight one of 320, which is 2.5 pixels.
         pointerY -= 226;
         pointerX -= 226;
      } else if(((keyState | skipIntro) & 16) != 0) {
         pointerY -= 226;
         pointerX += 226;
      } else if(((keyState | skipIntro) & 256) != 0) {
         pointerY += 226;
         pointerX -= 226;
      } else if(((keyState | skipIntro) & 1024) != 0) {
         pointerY += 226;
         pointerX += 226;
      }

      if(pointerX < minX) {
         pointerX = minX;
      } else if(pointerX > maxX) {
         pointerX = maxX;
      }

      // The y range is pixels 59 to 97, in fixed point with 7 fractional bits.
      if(pointerY < 7552) {
         pointerY = 7552;
      } else if(pointerY > 12416) {
         pointerY = 12416;
      }

      // On confirm, the player is sent toward the pointer and the aim state is reset. The
      // follow-up action is queued through pendingAction2 instead of calling setState directly.
      if((keyState & 4194368) != 0) {
         player.setMode(2);
         player.targetX = pointerX;
         player.targetY = pointerY;
         playerActor.active = true;
         progress = 0;
         needsRedraw = false;
         eventActive = false;
         selectedIndex = -1;
         accuracy = 0;
         dirX = 0;
         dirY = 0;
         sprites[22].frame = 0;
         computeIndex2(tileOffsets);
         computeIndex2(tileFlags);
         layoutMeters();
         bonusTimer += 5;
         pendingAction2 = 48;
      }

   }

   private static void drawIntro() {
      drawBuffered(screenGraphics2, 31, 29, 36, 41, 0, 0);
      drawBuffered(screenGraphics2, 0, 0, 0, 0, 0, 0);
      paintFrame(false);
      needsRedraw = true;
   }

   private static void updateCountdown() {
      ++progress;
      if(progress <= 14) {
         drawBuffered(screenGraphics2, 31, 29, 36, 41, 0, 0);
      }

      paintFrame(false);
      // After three attacks the side result is settled, but only once any bonus has ended. With a
      // score present, the outcome branches on scores[0] against scores[1]; without one, play goes
      // to state 10.
      if(attackCount == 3) {
         if(!bonusActive) {
            if(hasScore) {
               attackCount = 0;
               if(scores[0] > scores[1]) {
                  setState(37);
               } else {
                  setState(38);
               }
            } else {
               setState(10);
            }
         }
      } else if(progress == 9) {
         partner.state = 1;
      }

      needsRedraw = true;
   }

   private static void updateBattle() {
      paintFrame(false);
      needsRedraw = true;
      if(difficulty2 != 5) {
         // Ranks are redrawn on a 10-tick cycle. Rank 0 is drawn at tick 5 and a phase-dependent
         // rank at tick 0, so the display alternates every 5 ticks.
         int tick = progress++ % 10;
         if(tick == 5) {
            drawRank(0);
         } else if(tick == 0) {
            int rank;
            if(phase > 5) {
               rank = 1;
            } else if(phase > 3) {
               rank = 4;
            } else {
               rank = 2;
            }

            drawRank(rank);
         }
      }

      if(partner.finished) {
         restartAnim(partner.anim, 1);
         eventActive = false;
         bossActive = false;
         selectedIndex = -1;
         if(exitRequested) {
            countdown = 3000;
            progress = 0;
            exitRequested = false;
            playerActor.resetPose();
            resetTurnState();
            updateActive();
            startStage(0);
         } else if(playerActor.anim[5] != 6 || playerActor.anim[5] == 6 && isAnimFinished(playerActor.anim)) {
            if(facingLeft) {
               pendingAction2 = 6;
            } else {
               setState(18);
            }

            needsRedraw = false;
         }

         Actor.pendingTarget = null;
      }

   }

   private static void startGame() {
      setLargeSpacing2();
      setActorsVisible(true);
      partner.dirty = true;
      playerActor.dirty = true;
      refreshActors();
      bonusActive = false;
      setActorsIdle(false);
      player.resetState();
      actors2[15].finished = true;
      countdown = 3000;
      progress = 0;
      sprites[22].frame = 0;
      setState(16);
      if(!introDone) {
         updateCursor();
         updateActive();
      }

      restartAnim(partner.anim, 1);
      paintFrame(!introDone);
   }

   private static void updateMenu() {
      continueFlag = true;
      paintFrame(false);
      // availableMask is built only once per selection, from slots 1 to 3. Bit n is set when
      // findOtherActor finds an actor in slot n. With no actors the menu is skipped.
      if(availableMask == 0) {
         for(int slot = 1; slot <= 3; ++slot) {
            if(findOtherActor(slot, null) != null) {
               availableMask |= 1 << slot;
            }
         }

         actorId = 0;
         if(availableMask == 0) {
            setState(61);
            return;
         }
      }

      drawItem(3, 41, 45, 65, 2, false);
      if((keyState & 2048) != 0) {
         // Each key toggles one slot's bit, ANDed with availableMask, so slots without an actor
         // can never be toggled.
         actorId ^= 2 & availableMask;
      }

      if((keyState & 1) != 0) {
         actorId ^= 4 & availableMask;
      }

      if((keyState & 4096) != 0) {
         actorId ^= 8 & availableMask;
      }

      ++progress;
      // The menu closes on its own after 40 ticks, or earlier on confirm.
      if(progress == 40 || (keyState & 4194368) != 0) {
         progress = 0;
         setState(61);
      }

      needsRedraw = true;
   }

   private static void clearSelection() {
      for(int slot = 1; slot <= 3; ++slot) {
         if((actorId & 1 << slot) != 0) {
            findOtherActor(slot, null).deselect();
         }
      }

      actorId = 0;
      availableMask = 0;
   }

   private static void updateWait() {
      continueFlag = true;
      paintFrame(false);
      ++progress;
      if(progress == 40 || (keyState & 4194368) != 0) {
         progress = 0;
         setState(7);
      }

      needsRedraw = true;
   }

   private static void updateTurn() {
      ++progress;
      paintFrame(false);
      if(difficulty2 != 5 && attackCount == 3) {
         if(!bonusActive) {
            if(hasScore) {
               attackCount = 0;
               if(scores[0] > scores[1]) {
                  setState(37);
               } else {
                  setState(38);
               }
            } else {
               setState(10);
            }
         }
      } else if(difficulty2 == 5 && !bonusActive && playerScore >= enemyScore) {
         setState(46);
      } else {
         if(progress == 1) {
            playerActor.active = true;
            // On the first tick a time limit is rolled. It is 2 in mode 5; otherwise it is 15 plus
            // a value from 0 to 15, because of Math.abs of a remainder by 16.
            bestScore = difficulty2 == 5?2:15 + Math.abs(random2.nextInt() % 16);
         }

         if(partner.state != 2) {
            // The turn ends when the player actor is not in animation 0 or 6 and a time limit has
            // run out. In mode 5 that means 40 ticks with no bonus active. In other modes it means
            // passing bestScore, with 150 as a hard cap.
            if(playerActor.anim[5] != 0 && playerActor.anim[5] != 6 && (difficulty2 == 5 && !bonusActive && progress >= 40 || difficulty2 != 5 && (progress > bestScore || progress > 150))) {
               partner.state = 1;
               selectedIndex = -1;
               eventActive = false;
               needsRedraw = false;
               bossActive = false;
               Actor.velX = 0;
               Actor.velY = 0;
               Actor.velZ = 0;
               clearSelection();
            } else {
               if(partner.anim[5] != 3 || isAnimFinished(partner.anim)) {
                  // While the partner waits, about 5 percent of idle restarts choose animation 3
                  // instead of 1.
                  if(Math.abs(random2.nextInt() % 100) < 5) {
                     queueAnim(partner.anim, 3, false);
                  } else {
                     queueAnim(partner.anim, 1, false);
                  }
               }

               needsRedraw = true;
            }
         } else {
            needsRedraw = true;
         }
      }

      needsRedraw = true;
   }

   private static void updateLoading() {
      if(columnCount == 0) {
         setSoundVolume(true);
      }

      ++progress;
      if(progress == 1) {
         setFlag(5, true);
         drawPanelFrame(0, 0, 128, 40);
      }

      // The first 4 ticks hold the loading view. Zoom is saved when state 11 is first entered and
      // restored here, before the stage is reloaded.
      if(progress > 4) {
         player.homeX = Actor.defaultHomeX;
         player.homeY = Actor.defaultHomeY;
         Actor.zoom = Actor.savedZoom;
         setActorsVisible(false);
         paintFrame2();
         reloadAll();
         if(difficulty2 != 5) {
            activeDialog = new Actor(10, 53760, 38400, 0, 0, true, true);
         }

         player.setMode(4);
         player.state = 9;
         // Both the player and the dialog actor start at the same fixed-point spot, 53760 and
         // 38400, which is pixel 420, 300.
         player.posX = 53760;
         player.posY = 38400;
         Actor.groundLevel = 1920;
         player.active = true;
         player.refresh();
         player.anim[12] = 1;
         playerActor.anim[12] = 1;
         updateQueued(false, false);
         setOpponentsIdle(true);
         drawActor(0, 0, player, false);
         setState(2);
         hudEnabled = false;
      } else {
         needsRedraw = false;
         paintFrame(true);
         if(player.state != 11) {
            setLoop(false);
            setOpponentsIdle(false);
            Actor.savedZoom = Actor.zoom;
            player.state = 11;
            player.active = true;
            player.anim[12] = 1;
            playerActor.anim[12] = 1;
         }
      }

   }

   private static void updateSetup() {
      gameOver2 = false;
      continueFlag = true;
      if(!introDone) {
         paintFrame(true);
         ++progress;
         // The intro waits for the camera to scroll down from -26 to 0 and for the player actor to
         // reach animation 1. cameraY is then snapped to 0.
         if(cameraY == -26) {
            queueAnim(playerActor.anim, 0, false);
         }

         if(cameraY >= 0 && playerActor.anim[5] == 1) {
            introDone = true;
            needsRedraw = false;
            progress = 0;
            cameraY = 0;
            setRound(0);
         }

      } else {
         restartAnim(partner.anim, 1);
         if(activeSide == 1) {
            if(outcomes[1] == -1) {
               advanceHalf();
               hudEnabled = false;
               return;
            }
         } else if(outcomes[0] == -1) {
            drawSteps = -1;
            cursorPos[0] = -1;
            cursorPos[1] = 0;
            optionIndices[0] = -1;
            optionIndices[1] = 0;
            scrollOffset[1] = 0;
            limits[0] = 1;
            activeIndex2 = 1;
            if(enemyCodes[0] != null) {
               // limits[1] holds the number of enemy codes. The count is narrowed through byte, so
               // more than 127 entries would wrap.
               limits[1] = (short)(byte)enemyCodes[0].length;
            }

            statusText = getString(14024706);
            computeIndex(219);
            loadAllResources();
            setState(28);
            hudEnabled = true;
            return;
         }

         paintFrame(false);
         if(!needsRedraw && phase2 == 16) {
            drawHeader2(3);
            drawDetailPanel(1, 50);
            restoreGraphics();
            int panelX = playerActor.side == 0?63:1;
            drawBuffered(screenGraphics2, panelX, 50, 64, 66, 0, 0);
            ballState = 5;
            effect.frame = levelLayout[playerActor.teamIndex][16];
         }

         needsRedraw = true;
         playerActor.active = true;
      }
   }

   private static void updateStart() {
      continueFlag = true;
      // The first tick of this state does the one-time setup. If advanceHalf returns true, the
      // state hands over control and progress is reset.
      if(progress++ == 0) {
         if(advanceHalf()) {
            progress = 0;
            hudEnabled = false;
            return;
         }

         // There is about a 19 percent chance, remainders 81 to 99, that flags 16 to 21 are
         // cleared.
         if(Math.abs(random2.nextInt() % 100) > 80) {
            setFlags(16, 21, false);
         }

         countdown = 3000;
         needsRedraw = false;
         playerActor.dirty = true;
         playerActor.active = true;
      }

      paintFrame(false);
      if(!needsRedraw) {
         drawHeader2(4);
         drawStatsPanel(1, 50, playerActor.side);
         restoreGraphics();
         int panelX = playerActor.side == 0?49:1;
         drawBuffered(screenGraphics2, panelX, 50, 78, 50, 0, 0);
      }

      needsRedraw = true;
   }

   private static void toScreen27() {
      clearOnFocus = false;
      switchScreen(27);
      hudEnabled = false;
   }

   private static void toScreen29() {
      clearOnFocus = false;
      switchScreen(29);
      hudEnabled = false;
   }

   private static void toScreen28() {
      clearOnFocus = false;
      switchScreen(28);
      hudEnabled = false;
   }

   // Resets the round counters, swaps the active sides and moves on to state 8.
   private static void swapSides() {
      clearOnFocus = false;
      // Garbage collection is asked for both before and after the reset. This frees per-round
      // objects while the sides are rebuilt.
      System.gc();
      introStep = 0;
      attemptCount = 0;
      balls = 0;
      attackCount = 0;
      ++finishTurn;
      exitRequested = false;
      setFlags(13, 14, true);
      if(subPhase != 3) {
         resetCamera(true);
         player.active = false;
      }

      prepareMatch();
      resetRound();

      for(int slot = 1; slot <= 9; ++slot) {
         actors2[slot].counter = 0;
         actors2[slot].restore();
      }

      // The two active sides are swapped, so the other team leads the next half.
      int previousSide = activeSide;
      activeSide = activeSide2;
      activeSide2 = previousSide;
      activeActor = actors2[1];
      needsRedraw = false;
      System.gc();
      player.active = false;
      dialogOpen = true;
      setState(8);
   }

   private static void updateHalfTime() {
      clearOnFocus = false;
      screenGraphics2.setClip(0, 0, 64, 116);
      drawScoreBox(64, 87);
      if(!needsRedraw) {
         screenGraphics2.setColor(6723392);
         screenGraphics2.fillRect(0, 0, 128, 31);
         drawHeaderBar(1);
      }

      // The half-time screen leaves after 200 ticks, or after 30 ticks if confirm is pressed. The
      // increment happens inside the condition, so it runs only while introStep is 0.
      if(introStep == 0 && (progress++ > 200 || progress > 30 && (keyState & 65600) != 0)) {
         needsRedraw = false;
         progress = 0;
         priceDigits[currentSlot()] = 0;
         setRound(0);
         drawBuffered2(true, 116);
         computeIndex(217);
         loadAllResources();
         // progress was just set to 0, so this always clears animSeed. A new message, 14221313
         // plus a value from 0 to 6, is then chosen each time.
         if(progress == 0) {
            animSeed = -1;
         }

         if(animSeed == -1) {
            animSeed = 14221313 + Math.abs(random2.nextInt() % 7);
         }

         needsRedraw = false;
         showMessage(14221312, animSeed, 67, false, 0);
         releaseIndex(217);
         loadAllResources();
         setState(15);
         hudEnabled = false;
         return;
      }
   }
}
