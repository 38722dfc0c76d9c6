import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] SIZE_TABLE = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
   // resource loader state: 0 = not set up, 1 = idle, 2 = changes pending, 3 = releasing, 4 = loading
   public static int frameTick;
   public static Object[] resources;
   // per resource flags: 1 = requested, 2 = loaded
   private static byte[] rawData;
   // [0..54] resources per file, [55..109] pending loads per file, [110..164] pending releases per file
   private static int[] actorTable;
   private static Player soundPlayer;
   private static int soundPlayerId;
   private static Player musicPlayer;
   private static int musicPlayerId;
   private static Object pendingPlayer;
   private static int pendingSoundId = -1;
   public static int soundVolume;
   public static int musicVolume;
   private static boolean pendingStarted = false;
   public static int[] keyStates = new int[4];
   public static int[][] frameTables = new int[15][];
   public static int gameState;
   public static byte[] levelData;
   public static byte levelIndex;
   public static byte stageIndex;
   public static byte roundIndex;
   public static int screenWidth;
   public static int screenHeight;
   private static int lastKey;
   public static Graphics backGraphics;
   public static Image backBuffer;
   public static int viewX;
   public static int viewY;
   public static int viewDepth;
   public static Graphics bufferGraphics;
   public static byte[] mapBytes = new byte[2491];
   public static Image bufferImage;
   public static int cameraX;
   public static int cameraY;
   public static int cameraSpeed;
   public static int scrollOffset;
   public static int horizonY;
   public static int trackLength;
   public static int trackPosition;
   public static int[][] trackPoints = {{1024, 19840}, {35840, 8192}, {71680, 8192}, {106496, 19840}};
   public static int[][] trackPointsMirrored = buildSlopes(trackPoints);
   public static int[][] trackPointsReversed = buildSlopes2(trackPoints);
   public static int[][] innerPoints = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};
   public static int[][] innerPointsMirrored = buildSlopes(innerPoints);
   public static int[][] rampPoints = {{1024, 28672}, {53248, 46080}, {54272, 46080}, {106496, 28672}};
   public static int[][] rampPointsMirrored = buildSlopes(rampPoints);
   public static int[][] rampPointsReversed = buildSlopes2(rampPoints);
   public static int[][] bridgePoints = {{1024, 20736}, {53760, 38400}, {106496, 20864}};
   public static int[][] bridgePointsMirrored = buildSlopes(bridgePoints);
   public static int pathIndex;
   public static int pathStep;
   public static int pathCount;
   public static int pathLength;
   public static int[] scores = new int[2];
   public static int[] drawOrder = new int[390];
   public static Actor playerSprite;
   public static Actor opponentSprite;
   public static Actor ballSprite;
   public static Actor[] sprites;
   public static int spriteCount;
   public static int activeSprite;
   public static Sprite[] actors = new Sprite[36];
   public static int actorCount;
   public static byte homeTeam;
   public static byte awayTeam;
   public static byte homeFormation;
   public static byte awayFormation;
   public static int selectedActor = -1;
   public static boolean paused;
   public static int matchTime;
   public static int matchPeriod;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static boolean replayMode;
   public static boolean gameOver;
   public static boolean showHud;
   public static boolean showRadar;
   public static int lastScorer = -1;
   public static Actor cursorSprite;
   public static Actor shadowSprite;
   public static int cursorX;
   public static int cursorY;
   public static int targetX;
   public static int targetY;
   public static boolean aiming;
   public static boolean charging;
   public static boolean released;
   public static short[][] textLines;
   public static short[][] textWidths;
   public static String[] menuItems;
   public static short[] menuIds;
   public static String[] teamNames;
   public static String[] playerNames;
   public static byte[] goals = new byte[2];
   public static byte[] options;
   public static byte[][] lineups;
   public static byte[][] playerStats;
   public static byte[][] playerSkills;
   public static byte[] tactics;
   public static int menuIndex;
   public static int menuScroll;
   public static int menuCount;
   public static int menuTimer;
   public static boolean firstRun = true;
   public static Sprite ballActor;
   public static Sprite keeperActor;
   public static Sprite refereeActor;
   public static Sprite passTarget;
   public static Sprite shooter;
   public static Sprite defender;
   public static Sprite receiver;
   public static int[] tableGoals;
   public static int[] tablePoints;
   public static int[] tableOrder;
   public static byte[] fixtures;
   public static byte[] staminaLevels = {25, 25};
   public static int leagueRound;
   public static int leagueSize;
   public static int seasonYear;
   public static int difficulty = 1;
   public static int ballX;
   public static int ballY;
   public static int ballZ;
   public static int ballSpeed;
   public static int ballOwner = -1;
   public static int ballDirX;
   public static int ballDirY;
   public static int ballDirZ;
   public static int ballSpin;
   public static int kickPower;
   public static int kickAngle;
   public static int shakeX = 0;
   public static int shakeY = 0;
   public static int shakeTime = 0;
   public static int flashTime = 0;
   public static boolean kickPending;
   public static boolean goalScored;
   public static boolean offside = false;
   public static int[] replayBuffer;
   public static int replayPosition;
   public static int[][] replayFrames;
   public static boolean replayPlaying;
   public static boolean replayRecording;
   public static Sprite markedActor;
   public static Sprite nearestActor;
   public static Sprite controlledActor;
   public static int[] formationX;
   public static Sprite lastTouch;
   public static int windX;
   public static int windY;
   public static int weather;
   public static int pitchType;
   public static int crowdLevel;
   public static boolean autoSwitch = true;
   public static boolean twoPlayer = false;
   public static boolean demoMode = false;
   public static boolean cheatMode;
   public static int[] shotStats;
   public static int[] foulStats;
   public static int statPage;
   public static int[] possession;
   public static int[] cornerCounts;
   public static int[] cardCounts;
   public static Sprite cardedActor;
   public static int cardTimer;
   public static int cardType;
   public static boolean showNames = true;
   public static boolean showArrows = true;
   public static byte cameraMode = 0;
   public static boolean zoomed;
   public static int[] zoomLevels;
   public static int[] pitchLinesX;
   public static int[] pitchLinesY;
   public static int pitchWidth;
   public static int pitchHeight;
   public static int pitchTop;
   public static short[] lineStartX;
   public static short[] lineEndX;
   public static byte[] lineTypes;
   public static byte[] lineColors;
   public static int[] palette;
   public static Random random;
   public static final int[][] GOAL_AREAS = {null, {576, 256, 0}, {440, 200, 2}, {264, 256, 1}, {428, 307, 0}};
   public static int animFrame;
   public static int animTimer;
   public static int animSpeed = 0;
   public static int animCount;
   public static short[] vertexBuffer = new short[6000];
   public static byte[][] meshData = new byte[11][200];
   public static short[] edgeBuffer = new short[400];
   public static short[] polygonX = new short[200];
   public static short[] polygonY = new short[200];
   public static boolean meshDirty;
   public static int meshCount;
   public static int meshIndex;
   public static int meshSize;
   public static int crowdX = 0;
   public static int crowdY = 0;
   public static int crowdWave = 0;
   public static int crowdNoise = 0;
   public static int crowdMood = 0;
   public static int bannerX;
   public static int bannerY;
   public static Sprite bannerActor;
   public static boolean bannerVisible;
   public static int bannerTimer;
   public static boolean celebrating;
   public static boolean celebrationDone;
   public static short[] celebrationPath;
   public static short[][] animFramesX;
   public static short[][] animFramesY;
   public static short[][] animFlags;
   public static short[] animLengths;
   public static String messageText;
   public static int messageX;
   public static int messageY;
   public static int messageTimer;
   public static boolean messageVisible;
   public static int[] messageColors;
   public static int touchX;
   public static int touchY;
   public static int dragX;
   public static int dragY;
   public static int dragStartX;
   public static int dragStartY;
   public static short[] fontOffsets;
   public static byte[] fontWidths;
   public static byte[] fontHeights;
   public static byte[] fontMap;
   public static Actor fontSprite;
   public static int fontHeight;
   public static Image logoImage;
   public static int logoY;
   public static int[] logoColors;
   public static int introTimer;
   public static int introStep;
   public static boolean introDone;
   public static int[] trophyColors;
   public static Sprite captainHome;
   public static Sprite captainAway;
   public static Sprite manOfMatch;
   public static int[] homeRatings;
   public static int[] awayRatings;
   public static boolean ratingsReady;
   public static int[] bestScores = new int[5];
   public static int bestScoreIndex;
   public static boolean newRecord;
   public static int penaltyRound;
   public static int penaltyHome;
   public static int penaltyAway;
   public static int penaltyTaker;
   public static int penaltyKeeper;
   public static int penaltyAimX;
   public static int penaltyAimY;
   public static byte[] penaltyResults = new byte[4];
   private static int keyRepeat;
   public static boolean keyUp = false;
   public static boolean keyDown = false;
   public static boolean keyLeft = false;
   public static boolean keyRight = false;
   public static int repeatDelay = 8;
   public static int pressedKey = 0;
   public static int releasedKey = 0;
   public static int heldKeys = 0;
   public static int softKey;
   public static boolean keyLocked;
   public static final String[] PROMO_GAME_CODES = {"RF07", "GANG", "MHMP"};
   public static final short[] PROMO_GAME_ICONS = {66, 63, 64};
   public static final int[] PROMO_GAME_NUMBERS = {14286870, 14286871, 14286872};
   public static final String[] FEATURED_GAME_CODES = {"DOFE", "TO07", "ASP3"};
   public static final String[] OTHER_GAME_CODES;
   public static final String[] CATALOG_NAMES;
   public static Sprite promoActor;
   public static Image[] promoImages;
   public static Sprite promoCursor;
   public static int promoIndex;
   public static int promoCount;
   public static int promoScroll;
   public static int promoTimer;
   public static String[] promoTitles;
   public static String promoText;
   public static boolean promoVisible;
   public static boolean promoLoaded;
   public static boolean promoSelected;
   public static String[] helpPages;
   public static String[][] helpLines;
   public static String versionText;
   public static byte[] saveData;
   public static byte[][] saveSlots;
   public static byte[][] saveBackups;
   public static int saveIndex;
   public static int saveSize;
   public static int[] cupRounds;
   public static int[] cupResults;
   public static int cupStage;
   public static int cupTeam;
   public static int cupOpponent;
   public static byte[] cupDraw;
   public static byte[] halfScores;
   public static byte[] shotsOnGoal;
   public static byte[] fouls;
   public static int substitutions;
   public static int injuryTime;
   public static byte homeKit;
   public static byte awayKit;
   public static byte[] kitColors;
   public static int kitIndex;
   public static byte[][][] formations;
   public static byte[][][][] formationPositions;
   public static int formationIndex;
   public static int formationRows;
   public static int formationCols;
   private static final byte[] SHUFFLE_TABLE;
   public static byte[] squadHome;
   public static byte[] squadAway;
   public static byte[] benchHome;
   public static byte[] benchAway;
   public static byte[] subsLeft;
   public static boolean extraTime;
   public static byte[] transferList;
   public static byte[] transferPrices;
   public static int budget;
   public static int transferIndex;
   public static byte[] redCards;
   public static short[] possessionTime;
   public static short[] passCount;
   public static int passTimer;
   public static int passFrom;
   public static int passTo;
   public static byte[] cornerFlags;
   public static boolean halfTime;
   private static long[] timestamps;
   public static byte[] trainingLevels;
   public static byte[] trainingPlan;
   public static byte[] trainingProgress;
   public static int trainingDay;
   public static int trainingWeek;
   public static byte[] achievements;
   public static byte achievementIndex;
   public static byte rankHome;
   public static byte rankAway;
   public static byte moraleHome;
   public static byte moraleAway;
   public static short attendance;
   public static byte stadiumLevel;
   public static byte ticketPrice;
   public static boolean seasonOver;
   public static boolean promoted;
   public static short[] historyPoints;
   public static short[][] historyTables;
   public static byte[][] historyTeams;
   public static short[] historyYears;
   public static int[] fadeColors;
   public static int fadeStep;
   public static final int[] FLASH_COLORS;
   public static byte fadeMode;
   public static boolean fadeIn;
   public static boolean fadeOut;
   public static boolean fadeDone;
   public static int fadeLength;
   public static Graphics screenGraphics;
   public volatile boolean running;
   public long frameStart;
   public long frameTime;
   public static int frameDelay;
   public static boolean repaintNeeded;
   public static Actor[] overlaySprites;
   public static Random aiRandom;
   public static boolean showFps;
   public static boolean lowMemory;
   public static byte language;
   public static byte region;
   public static int pendingCommand;

   static {
      int[] featuredGameNumbers = {14286874, 14286875, 14286876};
      OTHER_GAME_CODES = new String[]{"MDPL", "MMN", "RG07"};
      int[] otherGameNumbers = {14286879, 14286880, 14286881};
      CATALOG_NAMES = new String[]{"SPORTS", "OPERATOR"};
      halfScores = new byte[2];
      shotsOnGoal = new byte[2];
      fouls = new byte[2];
      SHUFFLE_TABLE = new byte[]{5, 2, 0, 3, 3, 0, 1, 4, 1, 4, 2, 4, 0, 1, 4, 2, 1, 4, 3, 5, 0, 1, 2, 2, 5, 1, 3, 5, 3, 0};
      subsLeft = new byte[2];
      redCards = new byte[2];
      possessionTime = new short[2];
      passCount = new short[2];
      cornerFlags = new byte[4];
      int[][] themeColors = {{4197632, 10971462, 8472101, 5446912, 9721653, 7156756},
            {7421473, 14195319, 11695958, 8670767, 12945510, 10380613}};
      byte[] colorSteps = {9, 18, 21, 27, 30, 36};
      trainingLevels = new byte[8];
      trainingPlan = new byte[3];
      trainingProgress = new byte[8];
      fadeStep = 0;
      FLASH_COLORS = new int[]{-8388544, -57344, -49152, -32768, -256};
      fadeIn = true;
      fadeLength = 14;
      pendingCommand = -1;
   }

   // the id holds the string table in its high 16 bits and the entry in its low 16 bits
   public static String getString(int id) {
      int table = id >>> 16;
      int entry = id & 0xffff;
      if (frameTick != 0 && table >= 0 && table < resources.length && resources[table] != null && entry >= 0 && entry < ((String[]) resources[table]).length) {
         return ((String[]) resources[table])[entry];
      }
      return new String();
   }

   // finds the file that holds the resource with the given index
   private static int groupOf(int index) {
      if (frameTick == 0) {
         return -7;
      } else if (index >= rawData.length) {
         return -9;
      } else {
         int group = -1;

         // Subtracts each file's count until the index goes negative. With 44 single-resource
         // files first, index 44 lands in file 44, and so do indexes 45 to 81, because file 44
         // holds 38 resources.
         do {
            ++group;
         } while((index -= actorTable[group]) >= 0);

         return group;
      }
   }

   /**
    * Reads a big-endian number in 7-bit groups, where a set top bit means another byte follows.
    * For example, the bytes 0x81 0x05 give (1 << 7) | 5 = 133. A null stream gives -9. A read
    * error ends the loop and returns whatever has been built so far.
    */
   private static int readVarInt(DataInputStream stream) {
      int value = 0;
      if (stream == null) {
         return -9;
      } else {
         int read;
         try {
            do {
               read = stream.readByte();
               value <<= 7;
               value |= read & 127;
            } while(read < 0);
         } catch (Exception e) {
         }

         return value;
      }
   }

   /**
    * Runs only once: a second call returns -5 and leaves the tables as they are. The 55 per-file
    * counts must add up to the 239 resource slots: 44 files of 1 plus 38, four more 1s, 62, 61, 1,
    * 27, 1 and 1 make 239.
    */
   private static int initTables() {
      if (frameTick != 0) {
         return -5;
      } else {
         frameTick = 1;
         resources = new Object[239];
         rawData = new byte[239];
         actorTable = new int[165];
         actorTable[0] = 1;
         actorTable[1] = 1;
         actorTable[2] = 1;
         actorTable[3] = 1;
         actorTable[4] = 1;
         actorTable[5] = 1;
         actorTable[6] = 1;
         actorTable[7] = 1;
         actorTable[8] = 1;
         actorTable[9] = 1;
         actorTable[10] = 1;
         actorTable[11] = 1;
         actorTable[12] = 1;
         actorTable[13] = 1;
         actorTable[14] = 1;
         actorTable[15] = 1;
         actorTable[16] = 1;
         actorTable[17] = 1;
         actorTable[18] = 1;
         actorTable[19] = 1;
         actorTable[20] = 1;
         actorTable[21] = 1;
         actorTable[22] = 1;
         actorTable[23] = 1;
         actorTable[24] = 1;
         actorTable[25] = 1;
         actorTable[26] = 1;
         actorTable[27] = 1;
         actorTable[28] = 1;
         actorTable[29] = 1;
         actorTable[30] = 1;
         actorTable[31] = 1;
         actorTable[32] = 1;
         actorTable[33] = 1;
         actorTable[34] = 1;
         actorTable[35] = 1;
         actorTable[36] = 1;
         actorTable[37] = 1;
         actorTable[38] = 1;
         actorTable[39] = 1;
         actorTable[40] = 1;
         actorTable[41] = 1;
         actorTable[42] = 1;
         actorTable[43] = 1;
         actorTable[44] = 38;
         actorTable[45] = 1;
         actorTable[46] = 1;
         actorTable[47] = 1;
         actorTable[48] = 1;
         actorTable[49] = 62;
         actorTable[50] = 61;
         actorTable[51] = 1;
         actorTable[52] = 27;
         actorTable[53] = 1;
         actorTable[54] = 1;
         return 0;
      }
   }

   /**
    * If the resource is already loaded, it must have been waiting for release, so that pending
    * release is cancelled. Otherwise a load is queued. Nothing is read until updateResources runs.
    * Returns -2 if the resource is already requested.
    */
   private static int requestResource(int index) {
      if (frameTick == 0) {
         return -7;
      } else if (index >= rawData.length) {
         return -9;
      } else if ((rawData[index] & 1) == 0) {
         rawData[index] |= 1;
         int group = groupOf(index);
         int slot;
         if ((rawData[index] & 2) == 0) {
            slot = group + 55;
            ++actorTable[slot];
         } else {
            slot = group + 110;
            --actorTable[slot];
         }

         if (frameTick == 1) {
            frameTick = 2;
         }

         return 0;
      } else {
         return -2;
      }
   }

   /**
    * The mirror of requestResource: it cancels a queued load or queues a release. Returns -3 if
    * the resource was not requested.
    */
   private static int releaseResource(int index) {
      if (frameTick == 0) {
         return -7;
      } else if (index >= rawData.length) {
         return -9;
      } else if ((rawData[index] & 1) != 0) {
         // Clears only the requested bit. The loaded bit stays set until the release pass frees
         // the data.
         rawData[index] &= -2;
         int group = groupOf(index);
         if ((rawData[index] & 2) != 0) {
            ++actorTable[group + 110];
         } else {
            --actorTable[group + 55];
         }

         if (frameTick == 1) {
            frameTick = 2;
         }

         return 0;
      } else {
         return -3;
      }
   }

   /**
    * Type 3 is a counted list of strings, each prefixed by its length. Type 4 is an encoded image.
    * Any other type is kept as raw bytes. On a read error the slot keeps its old value.
    */
   private static void readResource(DataInputStream stream, int index, int type, int length) {
      try {
         byte[] data;
         switch(type) {
         case 3:
            String[] strings = new String[readVarInt(stream)];

            for(int i = 0; i < strings.length; ++i) {
               byte[] bytes = new byte[readVarInt(stream)];
               stream.readFully(bytes);
               strings[i] = new String(bytes);
            }

            resources[index] = strings;
            break;
         case 4:
            data = new byte[length];
            stream.readFully(data);
            resources[index] = Image.createImage(data, 0, length);
            break;
         default:
            data = new byte[length];
            stream.readFully(data);
            resources[index] = data;
         }
      } catch (IOException e) {
      }

   }

   /**
    * Applies pending changes in two passes, releases first so their memory can be collected before
    * the loads. Returns -7 before setup, -1 when nothing is pending and -4 while a pass is already
    * running. The state always goes back to 1 at the end, even if a file failed to load.
    */
   private static int updateResources() {
      if (frameTick == 0) {
         return -7;
      } else if (frameTick == 1) {
         return -1;
      } else if (frameTick != 2) {
         return -4;
      } else {
         int index = 0;
         int group = 0;

         // drop the resources that are waiting to be released
         for(frameTick = 3; group < 55; ++group) {
            int remaining = actorTable[group];

            // Walks this file's slots only while releases are still pending. Whatever is left of
            // the file's count is skipped afterwards, so the index stays lined up with the next
            // file's first resource.
            while(actorTable[group + 110] > 0) {
               // Frees only slots that are loaded but no longer requested.
               if ((rawData[index] & 3) == 2) {
                  resources[index] = null;
                  rawData[index] &= -3;
                  --actorTable[group + 110];
               }

               ++index;
               --remaining;
            }

            index += remaining;
         }

         System.gc();
         int loadIndex = 0;
         frameTick = 4;

         // read the requested resources from the packed files "/0" to "/54"
         for(int file = 0; file < 55; ++file) {
            int remaining = actorTable[file];

            // A file is opened only if at least one of its resources is waiting to load. The
            // stream has to be read in order, so resources that are not wanted are skipped using
            // their size.
            if (actorTable[file + 55] > 0) {
               try {
                  DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/").append(String.valueOf(file)).toString()));

                  while(actorTable[file + 55] > 0) {
                     // The size includes the one type byte that follows, so the payload is one
                     // byte shorter.
                     int size = readVarInt(stream);
                     if ((rawData[loadIndex] & 3) == 1) {
                        int length = size;
                        int type = stream.readUnsignedByte();
                        length--;
                        readResource(stream, loadIndex, type, length);
                        // Marks the slot loaded and also sets the bit with value 4. Bit 1
                        // (requested) is kept.
                        rawData[loadIndex] |= 6;
                        --actorTable[file + 55];
                        System.gc();
                        Thread.yield();
                     } else {
                        stream.skip((long)size);
                     }

                     ++loadIndex;
                     --remaining;
                  }

                  stream.close();
                  System.gc();
               } catch (Exception e) {
               }
            }

            loadIndex += remaining;
         }

         frameTick = 1;
         return 0;
      }
   }

   // maps a sound number to the index of its resource
   private static int soundResourceId(int soundId) {
      int resourceId = -1;
      int id;
      switch(soundId) {
      case 0:
         id = 74;
         break;
      case 1:
         id = 80;
         break;
      case 2:
         id = 81;
         break;
      case 3:
         id = 78;
         break;
      case 4:
         id = 79;
         break;
      case 5:
         id = 75;
         break;
      case 6:
         id = 76;
         break;
      case 7:
         id = 77;
         break;
      case 8:
         id = 58;
         break;
      case 9:
         id = 59;
         break;
      case 10:
         id = 57;
         break;
      case 11:
         id = 60;
         break;
      case 12:
         id = 55;
         break;
      case 13:
         id = 52;
         break;
      case 14:
         id = 53;
         break;
      case 15:
         id = 44;
         break;
      case 16:
         id = 45;
         break;
      case 17:
         id = 46;
         break;
      case 18:
         id = 47;
         break;
      case 19:
         id = 48;
         break;
      case 20:
         id = 49;
         break;
      case 21:
         id = 50;
         break;
      case 22:
         id = 51;
         break;
      case 23:
         id = 54;
         break;
      case 24:
         id = 56;
         break;
      default:
         return resourceId;
      }

      resourceId = id;
      return resourceId;
   }

   /**
    * Releases sounds 12 to 24 and applies the change at once, so their data is dropped before this
    * returns.
    */
   private static void releaseSounds() {
      for(int soundId = 12; soundId <= 24; ++soundId) {
         int resourceId;
         if ((resourceId = soundResourceId(soundId)) != -1) {
            releaseResource(resourceId);
         }
      }

      updateResources();
   }

   // sounds from 8 on are MIDI music, the lower ones are WAV effects
   private static Object createPlayer(byte[] data, int soundId) throws IOException, MediaException {
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      Player player = Manager.createPlayer(stream, soundId >= 8 ? "audio/midi" : "audio/x-wav");
      stream.close();
      return player;
   }

   // -1 asks whether anything is playing at all
   private static boolean isPlaying(int soundId) {
      boolean musicActive = false;
      if ((soundId >= 8 || soundId == -1) && (musicActive = musicPlayer != null && musicPlayer.getState() == 400) && soundId != -1) {
         musicActive = musicPlayerId == soundId;
      }

      boolean soundActive = false;
      if ((soundId < 8 || soundId == -1) && (soundActive = soundPlayer != null && soundPlayer.getState() == 400) && soundId != -1) {
         soundActive = soundPlayerId == soundId;
      }

      return soundActive || musicActive;
   }

   /**
    * Closes every player except the one passed in, so at most one player exists at a time, even
    * though there are separate music and effect slots.
    */
   private static void preparePlayer(Object playerObject, int soundId) throws MediaException {
      Player player = (Player)playerObject;

      if (musicPlayer != null && musicPlayer != player) {
         musicPlayer.close();
         musicPlayer = null;
         musicPlayerId = -1;
      }

      if (soundPlayer != null && soundPlayer != player) {
         soundPlayer.close();
         soundPlayer = null;
         soundPlayerId = -1;
      }

      if (soundId >= 8) {
         musicPlayer = player;
         musicPlayerId = soundId;
      } else {
         soundPlayer = player;
         soundPlayerId = soundId;
      }

      // Realizing and prefetching here moves the setup delay away from the moment playback starts.
      player.realize();
      player.prefetch();
   }

   /**
    * The volume split is at 12, while the MIDI/WAV split in createPlayer is at 8. Sounds 8 to 11
    * therefore use soundVolume. Stopping before starting makes a paused player start again.
    */
   private static void startPlayer(Object playerObject, int soundId) throws MediaException {
      Player player = (Player)playerObject;
      VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
      control.setLevel(soundId >= 12 ? musicVolume : soundVolume);
      player.stop();
      player.start();
   }

   private static void stopPlayers() throws MediaException {
      if (soundPlayer != null) {
         soundPlayer.stop();
      }

      if (musicPlayer != null) {
         musicPlayer.stop();
      }

   }

   /**
    * Loads the data right away if it is missing, blocking while the file is read. The new player
    * is only kept as pending and is not started. An unknown number gives index -1, which throws
    * here. The exception is swallowed, so the method returns false.
    */
   private static boolean loadSound(int soundId) {
      boolean loaded = false;

      try {
         int resourceId = soundResourceId(soundId);
         // A slot that is already loaded is reused without another request.
         if (resources[resourceId] == null) {
            requestResource(resourceId);
            updateResources();
         }

         byte[] data;
         if ((data = (byte[])resources[resourceId]) != null) {
            pendingPlayer = createPlayer(data, soundId);
            pendingSoundId = soundId;
            pendingStarted = false;
            loaded = true;
         }
      } catch (Exception e) {
      }

      return loaded;
   }

   private static void setSoundVolume(int volume) {
      soundVolume = volume;
   }

   private static void setMusicVolume(int volume) {
      musicVolume = volume;
   }
}
