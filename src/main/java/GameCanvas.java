import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] SIZE_TABLE = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
   private static final int VIEW_WIDTH = 128;
   private static final int VIEW_HEIGHT = 116;
   private static final int TILE = 8;
   private static final int TILE_MAP_W = 53;
   // resource loader state: 0 = not set up, 1 = idle, 2 = changes pending, 3 = releasing, 4 = loading
   public static int frameTick;
   public static Object[] resources;
   // per resource flags: 1 = requested, 2 = loaded
   private static byte[] rawData;
   // [0..54] resources per file, [55..109] pending loads per file, [110..164] pending releases per file
   private static int[] resourceFileCounts;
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
   public static int[][] drawList = new int[15][];
   public static int drawListCount;
   public static byte[] glyphMap;
   public static byte letterSpacing;
   public static byte spaceAdvance;
   public static byte roundIndex;
   public static int screenWidth;
   public static int screenHeight;
   private static int currentFont;
   public static Graphics backGraphics;
   public static Image backBuffer;
   public static int viewX;
   public static int viewY;
   public static int backBufferLayout;
   public static Graphics bufferGraphics;
   public static byte[] mapBytes = new byte[2491];
   public static Image bufferImage;
   public static int cameraX;
   public static int cameraY;
   public static int cachedRight;
   public static int cachedBottom;
   public static int scrollX;
   public static int scrollY;
   public static int tileSheetColumns;
   public static int[][] fencePoints = {{1024, 19840}, {35840, 8192}, {71680, 8192}, {106496, 19840}};
   public static int[][] fenceLines = buildSegmentLines(fencePoints);
   public static int[][] fenceNormals = buildSegmentNormals(fencePoints);
   public static int[][] innerPoints = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};
   public static int[][] innerLines = buildSegmentLines(innerPoints);
   public static int[][] backstopPoints = {{1024, 28672}, {53248, 46080}, {54272, 46080}, {106496, 28672}};
   public static int[][] backstopLines = buildSegmentLines(backstopPoints);
   public static int[][] backstopNormals = buildSegmentNormals(backstopPoints);
   public static int[][] foulLinePoints = {{1024, 20736}, {53760, 38400}, {106496, 20864}};
   public static int[][] foulLines = buildSegmentLines(foulLinePoints);
   public static int stateTick;
   public static int pathStep;
   public static int matchState;
   public static int previousMatchState;
   public static int[] menuCursor = new int[2];
   public static int[] teamPalettes = new int[390];
   public static Actor batterActor;
   public static Actor pitcherActor;
   public static Actor ballSprite;
   public static Actor[] sprites;
   public static int spriteCount;
   public static int activeSprite;
   public static Sprite[] actors = new Sprite[36];
   public static int actorCount;
   public static byte pitchBonusFlags;
   public static byte pitchTotalScore;
   public static byte pitchAccuracyScore;
   public static byte pitchPowerScore;
   public static int pendingState = -1;
   public static boolean panelDrawn;
   public static int gameMode;
   public static int matchPeriod;
   public static boolean soundEnabled;
   public static boolean userBatting;
   public static boolean replayMode;
   public static boolean screenDrawn;
   public static boolean edgeArrowDrawn;
   public static boolean strikeoutPending;
   public static int lastScorer = -1;
   public static Actor cameraFocusActor;
   public static Actor panTargetActor;
   public static int panTargetOffsetX;
   public static int panTargetOffsetY;
   public static int targetX;
   public static int targetY;
   public static boolean panFollowsActor;
   public static boolean charging;
   public static boolean cameraBounded;
   public static short[][] batterStats;
   public static short[][] pitcherStats;
   public static String[] rosterNames;
   public static short[] menuIds;
   public static String[] teamNames;
   public static String[] playerNames;
   public static byte[] uniformPalettes = new byte[2];
   public static byte[] teamUniforms;
   public static byte[][] lineups;
   public static byte[][] benchPlayers;
   public static byte[][] bullpenIds;
   public static byte[] pitcherSlots;
   public static int fieldingSide;
   public static int battingSide;
   public static int homeSide;
   public static int awaySide;
   public static boolean atBatIntroPending = true;
   public static Sprite ballActor;
   public static Sprite keeperActor;
   public static Sprite nightBackdropSprite;
   public static Sprite themedBackdropSprite;
   public static Sprite shooter;
   public static Sprite defender;
   public static Sprite receiver;
   public static int[] pitchPowerMeter;
   public static int[] pitchAccuracyMeter;
   public static int[] resultScreenAnim;
   public static byte[] fixtures;
   public static byte[] matchTeams = {25, 25};
   public static int leagueRound;
   public static int fielderWaveTimer;
   public static int seasonYear;
   public static int controlMode = 1;
   public static int ballX;
   public static int ballY;
   public static int pitchMarkX;
   public static int pitchMarkY;
   public static int pitchMarkColor = -1;
   public static int pitchAimX;
   public static int pitchAimY;
   public static int skyTheme;
   public static int skyColor;
   public static int horizonColor;
   public static int countdownMs;
   public static int savedClipX = 0;
   public static int savedClipY = 0;
   public static int savedClipWidth = 0;
   public static int savedClipHeight = 0;
   public static boolean pinchRunnerUsed;
   public static boolean swingMissed;
   public static boolean offside = false;
   public static int[] replayBuffer;
   public static int replayPosition;
   public static int[][] replayFrames;
   public static boolean gameDecided;
   public static boolean introScrollDone;
   public static Sprite titleBackground;
   public static Sprite nearestActor;
   public static Sprite menuMarkerSprite;
   public static int[] batterOverlayAnim;
   public static Sprite lastTouch;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int panStepsLeft;
   public static int panStepX;
   public static int panStepY;
   public static boolean redrawScene = true;
   public static boolean pauseAllowed = false;
   public static boolean demoMode = false;
   public static boolean effectPlaying;
   public static int[] shotStats;
   public static int[] foulStats;
   public static int panelContent;
   public static int[] panelEventAnim;
   public static int[] panelHomeRunAnim;
   public static int[] panelStrikeoutAnim;
   public static Sprite panelBatterSprite;
   public static int aimLineStartX;
   public static int aimLineStartY;
   public static boolean fastPlay = true;
   public static boolean autoReplay = true;
   public static byte cameraMode = 0;
   public static boolean showAimLine;
   public static int[] zoomLevels;
   public static int[] celebrationAnimA;
   public static int[] celebrationAnimB;
   public static int celebrationPaletteA;
   public static int celebrationPaletteB;
   public static int inningBreakTipId;
   public static short[] starX;
   public static short[] starY;
   public static byte[] starSpeedX;
   public static byte[] starSpeedY;
   public static int[] palette;
   public static Random random;
   public static final int[][] BASE_MARKERS = {null, {576, 256, 0}, {440, 200, 2}, {264, 256, 1}, {428, 307, 0}};
   public static int occupiedBasesMask;
   public static int stealRunnersMask;
   public static int statsScrollRow = 0;
   public static int substitutionKind;
   public static short[] replaySpriteData = new short[6000];
   public static byte[][] replaySpriteIds = new byte[11][200];
   public static short[] replayShadowPos = new short[400];
   public static short[] replayCameraX = new short[200];
   public static short[] replayCameraY = new short[200];
   public static boolean replayAutoPlay;
   public static int highlightPoints;
   public static int replayReturnState;
   public static int stateBeforeReplay;
   public static int replayStart = 0;
   public static int replayEnd = 0;
   public static int replayCursor = 0;
   public static int replayDrawnFrame = 0;
   public static int replayFramesRecorded = 0;
   public static int replayLeftSoftKey;
   public static int replayRightSoftKey;
   public static Sprite replayPanelSprite;
   public static boolean replayPanelSliding;
   public static int replayPanelY;
   public static boolean replayForwardHeld;
   public static boolean replayRewindHeld;
   public static short[] sortOrder;
   public static short[][] seasonBatterStats;
   public static short[][] seasonPitcherStats;
   public static short[][] teamStandings;
   public static short[] sortKeys;
   public static String messageText;
   public static int messageTicks;
   public static int messageX;
   public static int messageY;
   public static boolean messageBlinks;
   public static int[] panelBannerAnim;
   public static int panelBlinkTimer;
   public static int strikeCount;
   public static int ballCount;
   public static int outCount;
   public static int halfInning;
   public static int inningsPerGame;
   public static short[] teamRuns;
   public static byte[] fontWidths;
   public static byte[] baseRunners;
   public static byte[] runnersInPlay;
   public static Actor batterRunnerActor;
   public static int fontHeight;
   public static Image statusBarImage;
   public static int statusBarTextId;
   public static int[] logoColors;
   public static int highlightedBase;
   public static int umpireCall;
   public static boolean calledBaseOnScreen;
   public static int[] trophyColors;
   public static Sprite teamBadgeSprite;
   public static Sprite labelBoxSprite;
   public static Sprite hudBoxSprite;
   public static int[] callEffectAnim;
   public static int[] homeRunAnim;
   public static boolean homeRunShowing;
   public static int[] bestScores = new int[5];
   public static int shownTipsMask;
   public static boolean tipsEnabled;
   public static int dialogChoiceY;
   public static int keysPressed;
   public static int keysReleased;
   public static int keysHeld;
   public static int keysDown;
   public static int pendingPresses;
   public static int pendingReleases;
   public static byte[] savedMenuPosition = new byte[4];
   private static int keyRepeat;
   public static boolean hardcodeHit = false;
   public static boolean cheatUnlimitedOuts = false;
   public static boolean cheatPitchCenter = false;
   public static boolean cheatForcePitch = false;
   public static int cheatPitchKind = 8;
   public static int cheatBallPower = 0;
   public static int cheatVerticalAngle = 0;
   public static int cheatHorizontalAngle = 0;
   public static int cheatCodeStep;
   public static boolean cheatsEnabled;
   public static final String[] PROMO_GAME_CODES = {"RF07", "GANG", "MHMP"};
   public static final short[] PROMO_GAME_ICONS = {66, 63, 64};
   public static final int[] PROMO_GAME_NUMBERS = {14286870, 14286871, 14286872};
   public static final String[] FEATURED_GAME_CODES = {"DOFE", "TO07", "ASP3"};
   public static final String[] OTHER_GAME_CODES;
   public static final String[] CATALOG_NAMES;
   public static Sprite promoActor;
   public static Image[] promoImages;
   public static Sprite promoCursor;
   public static int promoPage;
   public static int promoCount;
   public static int promoSubLink;
   public static int promoTimer;
   public static String[] promoTitles;
   public static String promoText;
   public static boolean promoVisited;
   public static boolean moreGamesAvailable;
   public static boolean promoSelected;
   public static String[] menuLabels;
   public static String[][] menuChoices;
   public static String screenTitle;
   public static byte[] menuValues;
   public static byte[][] cheatMenuActions;
   public static byte[][] saveBackups;
   public static int lastDrawnMenuRow;
   public static int saveSize;
   public static int[] simRunners;
   public static int[] simPitcherEra;
   public static int userTeam;
   public static int seasonDay;
   public static int dayGameIndex;
   public static byte[] pitchingRotation;
   public static byte[] columnOffsets;
   public static byte[] leaderColumnMin;
   public static byte[] leaderColumnMax;
   public static int leaderRowCount;
   public static int leaderColumnBase;
   public static byte teamInPlayoffs;
   public static byte userPlayoffGamePlayed;
   public static byte[] playoffTeams;
   public static int seasonLength;
   public static byte[][][] seasonSchedule;
   public static byte[][][][] playoffSeries;
   public static int playoffRound;
   public static int playoffSeriesIndex;
   public static int playoffDay;
   private static final byte[] TEAM_DIVISIONS;
   public static byte[] winningPitchers;
   public static byte[] losingPitchers;
   public static byte[] prevWinningPitchers;
   public static byte[] prevLosingPitchers;
   public static byte[] subsLeft;
   public static boolean extraTime;
   public static byte[] userLineup;
   public static byte[] rotationPositions;
   public static int bestPitcher;
   public static int bestBatter;
   public static byte[] cursorRows;
   public static short[] listTops;
   public static short[] listSizes;
   public static int clinchMask;
   public static int pickedRow;
   public static int focusedColumn;
   public static byte[] openSeries;
   public static boolean sortAscending;
   private static long[] timestamps;
   public static byte[] pitchWeights;
   public static byte[] topPitchKinds;
   public static byte[] pitchShares;
   public static int currentPitcher;
   public static int pitcherHand;
   public static byte[] pitcherLoaded;
   public static byte contestOuts;
   public static byte contestOutLimit;
   public static byte contestRound;
   public static byte contestHitter;
   public static byte contestFieldingTeam;
   public static short lastHitDistance;
   public static byte contestSurvivorCount;
   public static byte powerMeter;
   public static boolean contestOver;
   public static boolean promoted;
   public static short[] bestDistances;
   public static short[][] roundHomers;
   public static byte[][] roundEntrants;
   public static short[] rankedEntrants;
   public static int[] entrantSortKeys;
   public static int fadeStep;
   public static final int[] STAT_BAR_COLORS;
   public static byte vibrationMode;
   public static boolean appRunning;
   public static boolean appStarted;
   public static boolean startWithSound;
   public static int targetFps;
   public static Graphics screenGraphics;
   public volatile boolean running;
   public long frameStart;
   public long frameTime;
   public static int frameElapsedMs;
   public static boolean storageFull;
   public static Actor[] actorSlots;
   public static Random gameRandom;
   public static boolean resumedFromHide;
   public static boolean lowMemory;
   public static byte appState;
   public static byte appSubState;
   public static int resumeSoundId;

   static {
      int[] featuredGameNumbers = {14286874, 14286875, 14286876};
      OTHER_GAME_CODES = new String[]{"MDPL", "MMN", "RG07"};
      int[] otherGameNumbers = {14286879, 14286880, 14286881};
      CATALOG_NAMES = new String[]{"SPORTS", "OPERATOR"};
      columnOffsets = new byte[2];
      leaderColumnMin = new byte[2];
      leaderColumnMax = new byte[2];
      TEAM_DIVISIONS = new byte[]{5, 2, 0, 3, 3, 0, 1, 4, 1, 4, 2, 4, 0, 1, 4, 2, 1, 4, 3, 5, 0, 1, 2, 2, 5, 1, 3, 5, 3, 0};
      subsLeft = new byte[2];
      cursorRows = new byte[2];
      listTops = new short[2];
      listSizes = new short[2];
      openSeries = new byte[4];
      int[][] themeColors = {{4197632, 10971462, 8472101, 5446912, 9721653, 7156756},
            {7421473, 14195319, 11695958, 8670767, 12945510, 10380613}};
      byte[] colorSteps = {9, 18, 21, 27, 30, 36};
      pitchWeights = new byte[8];
      topPitchKinds = new byte[3];
      pitchShares = new byte[8];
      fadeStep = 0;
      STAT_BAR_COLORS = new int[]{-8388544, -57344, -49152, -32768, -256};
      appRunning = true;
      targetFps = 14;
      resumeSoundId = -1;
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
         } while((index -= resourceFileCounts[group]) >= 0);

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
         resourceFileCounts = new int[165];
         resourceFileCounts[0] = 1;
         resourceFileCounts[1] = 1;
         resourceFileCounts[2] = 1;
         resourceFileCounts[3] = 1;
         resourceFileCounts[4] = 1;
         resourceFileCounts[5] = 1;
         resourceFileCounts[6] = 1;
         resourceFileCounts[7] = 1;
         resourceFileCounts[8] = 1;
         resourceFileCounts[9] = 1;
         resourceFileCounts[10] = 1;
         resourceFileCounts[11] = 1;
         resourceFileCounts[12] = 1;
         resourceFileCounts[13] = 1;
         resourceFileCounts[14] = 1;
         resourceFileCounts[15] = 1;
         resourceFileCounts[16] = 1;
         resourceFileCounts[17] = 1;
         resourceFileCounts[18] = 1;
         resourceFileCounts[19] = 1;
         resourceFileCounts[20] = 1;
         resourceFileCounts[21] = 1;
         resourceFileCounts[22] = 1;
         resourceFileCounts[23] = 1;
         resourceFileCounts[24] = 1;
         resourceFileCounts[25] = 1;
         resourceFileCounts[26] = 1;
         resourceFileCounts[27] = 1;
         resourceFileCounts[28] = 1;
         resourceFileCounts[29] = 1;
         resourceFileCounts[30] = 1;
         resourceFileCounts[31] = 1;
         resourceFileCounts[32] = 1;
         resourceFileCounts[33] = 1;
         resourceFileCounts[34] = 1;
         resourceFileCounts[35] = 1;
         resourceFileCounts[36] = 1;
         resourceFileCounts[37] = 1;
         resourceFileCounts[38] = 1;
         resourceFileCounts[39] = 1;
         resourceFileCounts[40] = 1;
         resourceFileCounts[41] = 1;
         resourceFileCounts[42] = 1;
         resourceFileCounts[43] = 1;
         resourceFileCounts[44] = 38;
         resourceFileCounts[45] = 1;
         resourceFileCounts[46] = 1;
         resourceFileCounts[47] = 1;
         resourceFileCounts[48] = 1;
         resourceFileCounts[49] = 62;
         resourceFileCounts[50] = 61;
         resourceFileCounts[51] = 1;
         resourceFileCounts[52] = 27;
         resourceFileCounts[53] = 1;
         resourceFileCounts[54] = 1;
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
            ++resourceFileCounts[slot];
         } else {
            slot = group + 110;
            --resourceFileCounts[slot];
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
            ++resourceFileCounts[group + 110];
         } else {
            --resourceFileCounts[group + 55];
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
            int remaining = resourceFileCounts[group];

            // Walks this file's slots only while releases are still pending. Whatever is left of
            // the file's count is skipped afterwards, so the index stays lined up with the next
            // file's first resource.
            while(resourceFileCounts[group + 110] > 0) {
               // Frees only slots that are loaded but no longer requested.
               if ((rawData[index] & 3) == 2) {
                  resources[index] = null;
                  rawData[index] &= -3;
                  --resourceFileCounts[group + 110];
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
            int remaining = resourceFileCounts[file];

            // A file is opened only if at least one of its resources is waiting to load. The
            // stream has to be read in order, so resources that are not wanted are skipped using
            // their size (skipBytes goes on while the stream skips fewer bytes than asked).
            if (resourceFileCounts[file + 55] > 0) {
               try {
                  DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/").append(String.valueOf(file)).toString()));

                  while(resourceFileCounts[file + 55] > 0) {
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
                        --resourceFileCounts[file + 55];
                        System.gc();
                        Thread.yield();
                     } else {
                        stream.skipBytes(size);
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

    public static boolean playTrack(int assetId) {
        boolean ok = false;
        // The same id that is already prepared is not loaded again.
        if (pendingSoundId == assetId && pendingStarted) {
            ok = true;
        } else {
            try {
                if (pendingSoundId != assetId) {
                    loadSound(assetId);
                }
                preparePlayer(pendingPlayer, assetId);
                pendingStarted = true;
                ok = true;
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    private static void playSound(int soundId, boolean forceRestart) {
        // Ids from 12 upwards follow the second volume setting.
        boolean enabled = soundId >= 12 ? musicVolume > 0 : soundVolume > 0;
        if (!GloftBB07.soundOff && enabled) {
            // Sound 11 is never restarted while it is playing.
            if (soundId == 11 && isPlaying(11)) {
                return;
            }
            // A playing sound is kept unless forceRestart is set, and even then the same id is not
            // restarted.
            if (isPlaying(-1)) {
                if (!forceRestart || isPlaying(soundId)) {
                    return;
                }
                stopPlayback();
            }
            try {
                playTrack(soundId);
                startPlayer(pendingPlayer, soundId);
            } catch (Exception ex) {
            }
        }
    }

    private static void playRandomSound(int minId, int maxId, boolean forceRestart) {
        // Picks an id from minId to maxId inclusive; the abs is needed because the remainder of a
        // negative nextInt is negative.
        playSound(minId + Math.abs(gameRandom.nextInt() % (maxId - minId + 1)), forceRestart);
    }

    private static boolean isSoundPlaying(int soundId) {
        return GameCanvas.isPlaying(soundId);
    }

    private static void stopPlayback() {
        try {
            stopPlayers();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads four bytes as a big-endian signed 32-bit int; offset + 3 must be inside the array.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
                + ((data[offset + 3] & 0xff) << 0);
    }

    private static int[] createSpriteState(int resourceId, int slot, boolean load) {
        int[] state = newAnimState();
        if (load) {
            actors[slot] = loadLayer(resourceId, 0, true);
        }
        state[1] = slot;
        return state;
    }

    public static int[] createSpriteAt(int res, int slot) {
        return createSpriteState(res, slot, true);
    }

    public static int[] newAnimState() {
        int[] s = new int[14];
        initAnimState(s);
        return s;
    }

    // Animation state slots: 0 depth, 1 sprite slot, 2 x, 3 y, 4 tick, 5 animation,
    // 6 queued animation, 7 frame, 8 flags, 9 frame duration, 10 loop, 11 no clip,
    // 12 active, 13 duration multiplier.
    private static void initAnimState(int[] state) {
        for (int k = 0; k < state.length; k++) {
            if (k != 1) {
                state[k] = 0;
            }
        }
        state[9] = 1;
        state[13] = 1;
        state[10] = 1;
        state[11] = 1;
        state[12] = 1;
    }

    public static void setAnimSprite(int[] state, int slot) {
        state[1] = slot;
    }

    public static void updateAnim(int[] state) {
        if (state[12] == 1) {
            state[4]++;
            Sprite sprite = actors[state[1]];
            // A queued animation (-1 means none) replaces the current one on the next tick and
            // starts from frame 0. A fresh state has slot 6 = 0, so its first update switches to
            // animation 0.
            if (state[6] != -1) {
                state[5] = state[6];
                state[7] = 0;
                state[4] = 0;
                state[6] = -1;
            } else if (state[4] >= state[9]) {
                state[7]++;
                if (state[7] >= sprite.frameCount(state[5])) {
                    if (state[10] == 0) {
                        // Not looping: hold the last frame.
                        state[4] = (byte) (state[9] - 1);
                        state[7] = state[7] - 1;
                    } else {
                        state[4] = 0;
                        state[7] = 0;
                    }
                } else {
                    state[4] = 0;
                }
            }
            // The duration is re-read every tick, so a frame's own length times the multiplier in
            // slot 13 always applies.
            state[9] = sprite.frameDuration(state[5], state[7]) * state[13];
        }
    }

    public static void queueAnim(int[] state, int animation, boolean loop) {
        state[6] = animation;
        state[10] = loop ? 1 : 0;
    }

    public static void setAnimFrame(int[] state, int animation, int frame, int tick, boolean loop) {
        state[5] = animation;
        state[7] = frame;
        state[4] = tick;
        state[10] = loop ? 1 : 0;
    }

    public static void playAnim(int[] a, int i) { queueAnim(a, i, true); }

    private static void setAnimLoop(int[] state, boolean loop) {
        state[10] = loop ? 1 : 0;
    }

    public static void setAnimPosition(int[] state, int x, int y) {
        state[2] = x;
        state[3] = y;
    }

    public static boolean isAnimFinished(int[] state) {
        // True only while a non-looping animation holds its last frame; a looping one is at this
        // point for just one tick.
        if (state[7] == actors[state[1]].frameCount(state[5]) - 1 && state[4] == state[9] - 1) {
            return true;
        }
        return false;
    }

    public static void resetAnim(int[] state) {
        state[7] = 0;
        // The tick is set equal to the duration so that the next update advances the frame at
        // once.
        state[4] = state[9];
    }

    private static void drawAnim(int[] a, int i, boolean f, Graphics g) {
        Sprite s = actors[a[1]];
        // Slot 11 = 0 means the drawing is clipped to the rectangle set by setClipRect.
        if (a[11] == 0) {
            g.setClip(keyStates[0], keyStates[1], keyStates[2], keyStates[3]);
        }
        if (f)
            s.drawAnimationFrame(g, a[5], i, a[2], a[3], a[8], 0, 0);
        else
            s.paintFrame(g, i, a[2], a[3], a[8], 0, 0);

        // Sprite slot 1 is always drawn a second time with sprite 18 on top, using the same frame
        // and position.
        if (a[1] == 1) {
            s = actors[18];
            if (f) 
                s.drawAnimationFrame(g, a[5], i, a[2], a[3], a[8], 0, 0);
            else 
                s.paintFrame(g, i, a[2], a[3], a[8], 0, 0);
        }
    }

    // Inserts the state into the draw list, kept sorted by depth.
    public static void addToDrawList(int[] state, int depth) {
        if (state == null) {
            return;
        }
        state[0] = depth;
        int pos;
        // This is an insertion sort with a strict <, so equal depths keep their insertion order.
        // The list holds at most 15 entries.
        for (pos = drawListCount; pos > 0 && depth < drawList[pos - 1][0]; pos--) {
            drawList[pos] = drawList[pos - 1];
        }
        drawList[pos] = state;
        drawListCount++;
    }

    // With a null graphics only advances the animations, otherwise draws them.
    private static void processDrawList(Graphics graphics) {
        for (int k = 0; k < drawListCount; k++) {
            int[] state = drawList[k];
            if (graphics == null) {
                // Sprite slot 1 has a companion animation whose timing fields are copied from this
                // state each tick, so both play in step. It is drawn just before this state.
                if (state[1] == 1) {
                    batterOverlayAnim[5] = state[5];
                    batterOverlayAnim[6] = state[6];
                    batterOverlayAnim[4] = state[4];
                    batterOverlayAnim[7] = state[7];
                    updateAnim(batterOverlayAnim);
                }
                updateAnim(state);
            } else {
                if (state[1] == 5 && redrawScene) {
                    if (matchState != 3 && ballSprite.state >= 0 && ballSprite.state <= 7) {
                        int savedX = state[2];
                        int savedY = state[3];
                        int savedAnim = state[5];
                        int savedFrame = state[7];
                        int trailIndex;
                        int trailSteps;
                        // The trail is a ring of (size, x, y) triples. Until it has filled, it is
                        // read from index 0; after that, reading starts at the write position and
                        // the index wraps at the array end.
                        if (Actor.trailCount < Actor.trail.length) {
                            trailIndex = 0;
                            trailSteps = Actor.trailCount >> 2;
                        } else {
                            trailIndex = Actor.trailCount % Actor.trail.length;
                            trailSteps = 7;
                        }
                        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        for (int step = trailSteps; step > 0; step--) {
                            if (trailIndex == Actor.trail.length) {
                                trailIndex = 0;
                            }
                            int size = Actor.trail[trailIndex++];
                            // Each mark is centred by shifting it half its size up and to the
                            // left.
                            state[2] = (short) (Actor.trail[trailIndex++] - scrollX - (size >> 1));
                            state[3] = (short) (Actor.trail[trailIndex++] - scrollY - (size >> 1));
                            state[7] = 0;
                            if (state[5] == 0) {
                                drawAnim(state, state[7], true, graphics);
                            } else {
                                int frame = 2;
                                if (size > 8) {
                                    frame = 0;
                                } else if (size > 6) {
                                    frame = 1;
                                }
                                if ((ballSprite.stateFlags & 1) == 0) {
                                    actors[22].paintModule(graphics, frame, state[2], state[3], 0);
                                }
                            }
                        }
                        // The trail loop reuses this state's position, animation and frame, so
                        // they are restored before the normal draw below.
                        state[2] = savedX;
                        state[3] = savedY;
                        state[5] = savedAnim;
                        state[7] = savedFrame;
                    } else if ((ballSprite.stateFlags & 0x101) == 257 && soundEnabled && ballSprite.battedDistance > 1800) {
                        int x = ballSprite.posX;
                        int y = ballSprite.posY;
                        int z = Actor.posZ;
                        int stepX = ballSprite.velX >> 2;
                        int stepY = ballSprite.velY >> 2;
                        int stepZ = Actor.velZ >> 2;
                        // Five ghosts are drawn, each a quarter of the velocity further back.
                        // Positions are in 1/128 pixel, hence the >> 7, and the height z is
                        // subtracted from y before converting.
                        for (int ghost = 0; ghost < 5; ghost++) {
                            x -= stepX;
                            y -= stepY;
                            z -= stepZ;
                            if (matchState != 63) {
                                actors[22].paintFrame(graphics, ghost, (x >> 7) - scrollX, (y - z >> 7) - scrollY, 0, 0, 0);
                            }
                        }
                    }
                }
                if (state[1] == 1) {
                    setAnimPosition(batterOverlayAnim, state[2], state[3]);
                    drawAnim(batterOverlayAnim, batterOverlayAnim[7], true, graphics);
                }
                if ((state[1] == 0 || state[1] == 1) && matchState != 48 && matchState != 1) {
                    drawControlledPlayerArrow();
                }
                drawAnim(state, state[7], true, graphics);
                if (state[1] == 0 && matchState != 16 && matchState != 17 && matchState != 62 && matchState != 63
                        && (matchState != 1 || matchState == 1 && (stateTick >= 14 || stateTick == 0 && previousMatchState == 48))) {
                    graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    if (matchState != 1 && matchState != 48
                            || matchState == 1 && (stateTick >= 6 || stateTick == 0 && previousMatchState == 48)) {
                        int color;
                        if (matchState != 22 && ballSprite.posY >= 12544 && ballSprite.posY <= 15360 && ballSprite.isInZone()) {
                            color = 16711680;
                        } else if (soundEnabled && matchState != 22 && pitcherActor.state == 2
                                && Actor.swingWindowTick >= Actor.swingWindowStart - 1
                                && Actor.swingWindowTick <= Actor.swingWindowEnd - 1
                                && (seasonYear == 0 || seasonYear == 1)) {
                            color = 65280;
                        } else {
                            color = 16777215;
                        }
                        graphics.setColor(color);
                        // This counter advances once per drawn frame and only here, so the green
                        // window is measured in frames in which the outline was drawn.
                        Actor.swingWindowTick++;
                        graphics.drawRoundRect(51, 67 - scrollY, 25, 31, 5, 5);
                    }
                }
            }
        }
    }

    private static void updateAndDrawAnim(int[] state, Graphics graphics) {
        updateAnim(state);
        drawAnim(state, state[7], true, graphics);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        keyStates[0] = x;
        keyStates[1] = y;
        keyStates[2] = w;
        keyStates[3] = h;
    }

    public static void releaseAnimSprite(int[] state) {
        if (state != null) {
            actors[state[1]] = null;
        }
    }

    private static void loadFont() {
        requestResource(236);
        updateResources();
        Sprite.resetCache(1, 0);
        shotStats = createSpriteState(17, 2, true);
        actors[2].altPalette = 1;
        actors[2].prepare();
        Sprite.resetCache(1, 25);
        actors[2].buildCache(0, 0, 55, -1);
        actors[2].buildCache(2, 57, -1, -1);
        // The glyph table is kept as a reference after its resource slot is freed.
        glyphMap = (byte[]) resources[236];
        releaseResource(236);
        updateResources();
        setSmallFont();
    }

    // Returns the next '|'-separated line of the text, or null when none is left.
    private static String nextToken(String text) {
        if (screenWidth == 0) {
            screenHeight = 0;
        }
        if (screenHeight == -1) {
            return null;
        }
        boolean found = false;
        byte[] bytes = text.getBytes();
        for (screenWidth = screenHeight; screenWidth < bytes.length; screenWidth++) {
            if (bytes[screenWidth] == '|') {
                found = true;
                break;
            }
        }
        String token;
        if (found) {
            if (screenWidth - screenHeight == 0) {
                token = "";
                screenHeight = screenWidth + 1;
                screenWidth++;
                return token;
            }
            token = text.substring(screenHeight, screenWidth);
            screenHeight = screenWidth + 1;
        } else {
            token = text.substring(screenHeight, bytes.length);
            screenHeight = -1;
        }
        return token;
    }

    /**
     * This counts separators plus one, so it matches how many lines nextToken returns; an empty
     * string counts as one line.
     */
    private static int countTokens(String s) {
        int n = 1;
        int i = s.length() - 1;
        while (i >= 0) {
            if (s.charAt(i) == '|') n++;
            i--;
        }
        return n;
    }

    private static int drawTextBlock(String text, int x, int y, int font, int align, boolean centerVert) {
        if (text == "") {
            return y;
        }
        screenWidth = 0;
        String line;

        // Moves the start up by half the total height of all lines.
        if (centerVert)
            y -= countTokens(text) * roundIndex >> 1;

        int baseY = y;
        // After the first line, the font is whatever the previous line switched to, so font codes
        // carry over between lines.
        for (; (line = nextToken(text)) != null; font = currentFont) {
            drawTextLine(line, x, y, font, align, screenGraphics);
            y += roundIndex;
        }
        return baseY;
    }

    /**
     * The control bytes are: '>', '\\', '^' and '~' select sprite 2 with modes 1, 3, 2 and 0; '{'
     * and '}' select sprite 19 with modes 0 and 1; and '|' starts a new line. Align 1 centres the
     * text and align 2 right-aligns it.
     */
    private static void drawTextLine(String text, int x, int y, int font, int align, Graphics g) {
        if (text == "") {
            return;
        }
        int px = 0;
        int py = 0;
        byte[] bytes = text.getBytes();
        currentFont = font;
        if (align == 1) {
            x = x - (indexOfName(text) + 1 >> 1);
        } else if (align == 2) {
            x = x - indexOfName(text);
        }

        for (int i = 0; i < bytes.length; ++i) {
            switch (bytes[i]) {
                case 62:
                    currentFont = 2;
                    actors[currentFont].paletteIndex = 1;
                    break;

                case 92:
                    currentFont = 2;
                    actors[currentFont].paletteIndex = 3;
                    break;

                case 94:
                    currentFont = 2;
                    actors[currentFont].paletteIndex = 2;
                    break;

                case 123:
                    currentFont = 19;
                    actors[currentFont].paletteIndex = 0;
                    break;

                case 124:
                    px = 0;
                    py += roundIndex;
                    break;

                case 125:
                    currentFont = 19;
                    actors[currentFont].paletteIndex = 1;
                    break;

                case 126:
                    currentFont = 2;
                    actors[currentFont].paletteIndex = 0;
                    break;

                default: {
                    // Glyph indices are looked up from the table loaded from resource 236,
                    // starting at character 32. Bytes below 32 would give a negative index.
                    byte glyphIndex = glyphMap[bytes[i] - 32];

                    // Glyph index 99 marks a character without a glyph.
                    if (glyphIndex != 99) {
                        actors[currentFont].paintModule(g, glyphIndex, x + px, y + py + 0, 0);
                        px += (actors[currentFont].charWidths[glyphIndex << 1] & 0xFF);
                        px += letterSpacing;
                    } else {
                        px += spaceAdvance;
                    }
                }
                    break;
            }
        }

        // The mode is reset so that colour codes never leak into the next call.
        actors[2].paletteIndex = 0;
    }

    // Width of the widest line of the text.
    private static int indexOfName(String s) {
        int totalWidth = 0;
        int maxWidth = 0;
        int curFont = currentFont;
        byte[] codes = s.getBytes();
        int i = 0;
        while (i < codes.length) {
            switch (codes[i]) {
                case 62:
                case 92:
                case 94:
                case 126:
                    curFont = 2;
                    break;
                case 123:
                case 125:
                    curFont = 19;
                    break;
                case 124:
                    if (totalWidth > maxWidth) {
                        maxWidth = totalWidth;
                    }
                    totalWidth = 0;
                    break;
                default:
                    byte idx = glyphMap[codes[i] - 32];
                    if (idx != 99) {
                        totalWidth += actors[curFont].charWidths[idx << 1] & 0xFF;
                        if (i < codes.length - 1) {
                            totalWidth += letterSpacing;
                        }
                    } else {
                        totalWidth += spaceAdvance;
                    }
                    break;
            }
            i++;
        }
        if (totalWidth > maxWidth)
            maxWidth = totalWidth;
        return maxWidth;
    }

    private static void setFontMetrics(int spacing, int spaceWidth, int height) {
        letterSpacing = (byte) spacing;
        spaceAdvance = (byte) spaceWidth;
        roundIndex = (byte) height;
    }

    private static void setSmallFont() {
        letterSpacing = -1;
        spaceAdvance = 3;
        roundIndex = 9;
    }

    private static void setLargeFont() {
        letterSpacing = 1;
        spaceAdvance = 4;
        roundIndex = 12;
    }

    public static void setBackBufferLayout(int layout) {
        backBufferLayout = layout;
        // Changing the layout clears the redraw request.
        screenDrawn = false;
    }

    private static void popGraphics() {
        screenGraphics = bufferGraphics;
        bufferGraphics = null;
    }

    private static void fillScreen(int i) {
        backGraphics.setClip(0, 0, viewX, viewY);
        backGraphics.setColor(i);
        backGraphics.fillRect(0, 0, viewX, viewY);
    }

    private static void beginBackBufferDraw(int cell) {
        setBackBufferLayout(cell);
        // This swaps the target to the screen buffer; popGraphics restores the saved target and
        // must follow.
        bufferGraphics = screenGraphics;
        screenGraphics = backGraphics;
    }

    private static void restoreBackdropArea(int x, int y, int w, int h) {
        backGraphics.setClip(x, y, w, h);
        drawStadiumBackdrop(false);
    }

    private static void drawBuffered(Graphics g, int x, int y, int w, int h, int x2, int y2) {
        g.setClip(x, y, w, h);
        screenGraphics.drawImage(backBuffer, x2, y2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawStadiumBackdrop(boolean forceBack) {
        // Only layouts 1 to 4 are valid here; any other value resets the layout to 1 before
        // drawing.
        if (backBufferLayout != 1 && backBufferLayout != 2 && backBufferLayout != 3 && backBufferLayout != 4) {
            setBackBufferLayout(1);
        }
        if (forceBack) {
            backGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        drawBackground(backGraphics, 0, -60);
        themedBackdropSprite.paletteIndex = skyTheme;
        themedBackdropSprite.paintFrame(backGraphics, 0, 0, 0, 0, 0, 0);
        themedBackdropSprite.paintFrame(backGraphics, 1, 128, 0, 0, 0, 0);
        ballActor.paintFrame(backGraphics, 1, 0, 16, 0, 0, 0);
        keeperActor.paintFrame(backGraphics, 0, 0, -8, 0, 0, 0);
        if (gameMode != 5) {
            drawBackdrop(backGraphics);
        }
        if (skyTheme == 2) {
            if (nightBackdropSprite == null) {
                nightBackdropSprite = loadLayer(85, 0, false);
            }
            nightBackdropSprite.paintFrame(backGraphics, 0, 38, -32, 0, 0, 0);
            nightBackdropSprite.paintFrame(backGraphics, 1, 90, -32, 0, 0, 0);
            nightBackdropSprite.paintFrame(backGraphics, 2, 0, 13, 0, 0, 0);
            nightBackdropSprite.paintFrame(backGraphics, 3, 128, 13, 0, 0, 0);
        }
    }

    private static void blitStadiumBackdrop(int x, int y, boolean forceBack) {
        if (backBufferLayout != 1 && backBufferLayout != 2 && backBufferLayout != 4 && backBufferLayout != 3) {
            drawStadiumBackdrop(forceBack);
        }
        screenGraphics.drawImage(backBuffer, x, y - 116, 20);
    }

    private static void drawGradientScreen() {
        // The gradient is redrawn only when the layout changes; otherwise the buffered background
        // image is reused.
        int layout = screenTitle == null ? 8 : 9;
        if (backBufferLayout != layout) {
            fillScreen(0);
            setBackBufferLayout(layout);
            fillGradient(backGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 14935525, 9343894, 116);
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    // Fixed-point square root by Newton's method.
    private static int sqrtFixed(int value) {
        if (value >= 0 && value != 0) {
            int root = value + 128 >> 1;
            for (int step = 0; step < 8; step++) {
                // This is the Newton step root = (root + value / root) / 2, where value * 128 /
                // root keeps the 7-bit scale. A fixed 8 steps are taken from the initial guess
                // (value + 1.0) / 2.
                root = root + (int) (((long) value << 14) / root >> 7) >> 1;
            }
            return root;
        }
        return 0;
    }

    private static int vectorLength(int[] vector) {
        if (vector[0] == 0) {
            return Math.abs(vector[1]);
        }
        if (vector[1] == 0) {
            return Math.abs(vector[0]);
        }
        // Each square is shifted down by 7 to stay in the same fixed-point scale. The long
        // products avoid int overflow before the shift.
        return sqrtFixed((int) ((long) vector[0] * vector[0] >> 7) + (int) ((long) vector[1] * vector[1] >> 7));
    }

    /**
     * Afterwards the vector has length 128 (1.0). A zero vector stays zero instead of dividing by
     * zero.
     */
    private static void normalize(int[] vector) {
        int length = vectorLength(vector);
        if (length != 0) {
            vector[0] = (int) (((long) vector[0] << 14) / length >> 7);
            vector[1] = (int) (((long) vector[1] << 14) / length >> 7);
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }
    }

    private static void loadStadiumTileMap() {
        InputStream resourceAsStream = GloftBB07.instance.getClass().getResourceAsStream("/terrain.mda");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            stream.readFully(mapBytes);
            stream.close();
        } catch (IOException ex) {
        }
    }

    private static void setCamera(int x, int y) {
        scrollX = x;
        scrollY = y;
        // The camera point plus (64, 87) pixels is the focus point, converted to 1/128 units to
        // compare with terrain coordinates.
        int worldX = scrollX + 64 << 7;
        int worldY = scrollY + 87 << 7;
        // When the focus point lies below the horizon but outside the roof, the camera is pulled
        // back onto the floor line of the segment containing x.
        if (worldY > getFoulPoleY() && distanceInsideBackstop(worldX, worldY) < 0) {
            for (int k = 0; k < backstopLines.length; k++) {
                if (worldX < backstopPoints[k + 1][0]) {
                    scrollY = (backstopLines[k][0] * worldX >> 7) + backstopLines[k][1] >> 7;
                    scrollY -= 87;
                    break;
                }
            }
        }
        // The clamping comes last, so it also bounds the y taken from the floor line: x stays in
        // 0..712 and y in 0..260.
        scrollX = Math.max(scrollX, 0);
        scrollY = Math.max(scrollY, 0);
        scrollX = Math.min(scrollX, 712);
        scrollY = Math.min(scrollY, 260);
    }

    // Slope and offset of each segment between consecutive points.
    private static int[][] buildSegmentLines(int[][] terrain) {
        int[][] slopeTable = new int[terrain.length - 1][2];
        int i = 0;
        while (i < slopeTable.length) {
            // The differences are taken in long so that the shifts cannot overflow.
            long dx = (long) (terrain[i][0] - terrain[i + 1][0]) << 7;
            long dy = (long) (terrain[i][1] - terrain[i + 1][1]) << 7;
            long slope = (dy << 12) / dx;
            long offset = (terrain[i][1] << 12) - terrain[i][0] * slope;
            slopeTable[i][0] = (int) (roundShift(slope, 5) >> 5);
            slopeTable[i][1] = (int) (roundShift(offset, 17) >> 12);
            i++;
        }
        return slopeTable;
    }

    // Builds a unit normal for each segment between consecutive boundary points.
    private static int[][] buildSegmentNormals(int[][] points) {
        // One normal per segment, so a table of n points yields n - 1 rows.
        int[][] normals = new int[points.length - 1][2];
        for (int i = 0; i < normals.length; i++) {
            long slope, deltaX, deltaY;
            // Differences are scaled by 128 (<<7), the fixed-point unit used for these boundaries.
            deltaX = ((long) (points[i][0] - points[i + 1][0])) << 7;
            deltaY = ((long) (points[i][1] - points[i + 1][1])) << 7;
            // A flat segment gets a vertical normal whose sign depends on which side of y 0x5e00
            // the segment lies. A vertical segment gets a horizontal normal whose sign depends on
            // x 0xd200.
            if (deltaY == 0) {
                normals[i][0] = 0;
                normals[i][1] = (points[i][1] < 0x5e00) ? 128 : -128;
            } else if (deltaX == 0) {
                normals[i][0] = (points[i][0] < 0xd200) ? 128 : -128;
                normals[i][1] = 0;
            } else {
                // The slope is computed at scale 4096, rounded to a multiple of 32, then shifted
                // down by 5 to scale 128. With deltaX equal to deltaY: -4096, rounded -4096, then
                // -128.
                slope = -(deltaX << 12) / deltaY;
                slope = roundShift(slope, 5) >> 5;
                normals[i][0] = (points[i][0] < 0xd200) ? 128 : -128;
                normals[i][1] = normals[i][0] * (int) slope;
                normals[i][1] >>= 7;
                normalize(normals[i]);
            }
        }
        return normals;
    }

    /**
     * Rounds to the nearest multiple of 2^bits by adding half first. With bits 5: 47 gives 32, and
     * 48 gives 64.
     */
    private static long roundShift(long value, int bits) {
        long mask = 1 << (bits - 1);
        return (value + mask) >> bits << bits;
    }

    private static int distanceToBoundary(int x, int y, int[][] points, int[][] normals, boolean reverse) {
        int dir = reverse ? -1 : 1;
        int segment = findSegment(x, y, points);
        int n = points.length;
        // Segments 0 and n lie beyond the end points, so the result is a plain horizontal distance
        // whose sign is flipped when reverse is set.
        if (segment == 0) {
            return -(points[0][0] - x) * dir;
        } else if (segment == n) {
            return (points[n - 1][0] - x) * dir;
        } else {
            // Inside the boundary this is the vertical offset from the segment's line, using row
            // segment - 1 of the table.
            return y - (x * normals[segment - 1][0] >> 7) - normals[segment - 1][1];
        }
    }

    public static int distanceInsideFence(int x, int y) {
        return distanceToBoundary(x, y, fencePoints, fenceLines, false);
    }

    public static int distanceToRightEdge(int x, int y) {
        return distanceToBoundary(x, y, innerPoints, innerLines, false);
    }

    public static int distanceInsideBackstop(int x, int y) {
        return -distanceToBoundary(x, y, backstopPoints, backstopLines, true);
    }

    private static int distanceAboveFoulLines(int x, int y) {
        if (x < foulLinePoints[1][0]) {
            return -(y - (x * foulLines[0][0] >> 7) - foulLines[0][1]);
        } else {
            return -(y - (x * foulLines[1][0] >> 7) - foulLines[1][1]);
        }
    }

    public static int findSegment(int x, int y, int[][] points) {
        int horizon = getFoulPoleY();
        // End segments 0 and n are reported only when y lies between the horizon and the first
        // point's height. Otherwise the loop yields 0 to n - 1, clamped to the last point.
        boolean isBetween = (y >= Math.min(horizon, points[0][1]) && y <= Math.max(horizon, points[0][1]));
        int n = points.length;
        if (isBetween) {
            if (x < points[0][0]) {
                return 0;
            } else if (x > points[n - 1][0]) {
                return n;
            }
        }
        int i = 0;
        while (i < n - 1) {
            if (x < points[i][0]) {
                break;
            }
            i++;
        }
        return i;
    }

    public static int[] boundaryNormalAt(int x, int y) {
        int[] result = new int[2];
        int[][] normals = (y <= getFoulPoleY()) ? fenceNormals : backstopNormals;
        int[][] points = (y <= getFoulPoleY()) ? fencePoints : backstopPoints;
        int segment = findSegment(x, y, points);
        int n = points.length;
        // Beyond the ends the normal is horizontal, +128 on the left and -128 on the right.
        if (segment == 0 || segment == n) {
            result[0] = (segment == 0) ? 128 : -128;
            result[1] = 0;
        } else {
            result[0] = normals[segment - 1][0];
            result[1] = normals[segment - 1][1];
        }
        return result;
    }

    public static int getFoulPoleY() {
        return foulLinePoints[0][1];
    }

    /**
     * Classifies a point into region codes 127, 0, 3, 2, 1 and 4. The -512 threshold is four whole
     * units of 128.
     */
    public static int classifyFieldZone(int x, int y) {
        int dc = distanceAboveFoulLines(x, y);
        if (dc >= 0) {
            int dl = distanceInsideFence(x, y);
            if (dl >= 0) {
                return 127;
            } else {
                int dr = distanceToRightEdge(x, y);
                if (dr <= 0) {
                    return 0;
                } else {
                    return 3;
                }
            }
        } else {
            int dt = distanceInsideBackstop(x, y);
            if (dt >= 0) {
                return 2;
            } else if (dt < -512) {
                return 1;
            } else {
                return 4;
            }
        }
    }

    private static void initBuffer(int cols, int rows) {
        // Rounds each size up to a multiple of TILE and adds one more tile, so a view scrolled by
        // part of a tile still fits. With 128 x 116 the buffer is 136 x 128.
        viewX = (cols % TILE != 0) ? (cols / TILE + 1) * TILE : cols;
        viewY = (rows % TILE != 0) ? (rows / TILE + 1) * TILE : rows;
        viewX += TILE;
        viewY += TILE;
        backBuffer = Image.createImage(viewX, viewY);
        backGraphics = backBuffer.getGraphics();
        // Negative cache coordinates force a full refill on the next paintView.
        cameraX = -1;
        cameraY = -1;
    }

    // Refreshes the wrap-around tile cache for the camera position and blits it in up to four pieces.
    private static void paintView(Graphics g, int cols, int rows) {
        if (backBufferLayout != 6) {
            setBackBufferLayout(6);
            fillScreen(0xff0000ff);
            cameraX = -1;
            cameraY = -1;
        }
        // Snap the camera to the tile grid so the cache edges always fall on whole tiles.
        int left = scrollX / TILE * TILE;
        int top = scrollY / TILE * TILE;
        int right = left + viewX - TILE;
        int bottom = top + viewY - TILE;
        // Keep the cached tile span below 840 pixels wide by shifting one tile left, so the right
        // edge stays inside the map.
        if (right >= 840) {
            left -= TILE;
            right -= TILE;
        }
        // Same limit vertically: the cached span must stay below 376 pixels.
        if (bottom >= 376) {
            top -= TILE;
            bottom -= TILE;
        }
        // A jump larger than the buffer in either axis leaves no reusable tiles, so the whole span
        // is refilled. A negative cameraX marks the cache as empty.
        if (cameraX < 0 || Math.abs(left - cameraX) > viewX || Math.abs(top - cameraY) > viewY) {
            fillTiles(left, top, right, bottom);
            cameraX = left;
            cameraY = top;
            cachedRight = right;
            cachedBottom = bottom;
        } else {
            // Only the columns newly exposed by a horizontal scroll are drawn. Columns are updated
            // before rows, so the row fill below already uses the new left and right.
            if (cameraX != left) {
                int fillLeft;
                int fillRight;
                if (cameraX < left) {
                    fillLeft = cachedRight + TILE;
                    fillRight = right;
                } else {
                    fillLeft = left;
                    fillRight = cameraX - TILE;
                }
                fillTiles(fillLeft, top, fillRight, bottom);
                cameraX = left;
                cachedRight = right;
            }
            if (cameraY != top) {
                int fillTop;
                int fillBottom;
                if (cameraY < top) {
                    fillTop = cachedBottom + TILE;
                    fillBottom = bottom;
                } else {
                    fillTop = top;
                    fillBottom = cameraY - TILE;
                }
                fillTiles(left, fillTop, right, fillBottom);
                cameraY = top;
                cachedBottom = bottom;
            }
        }
        // Camera positions map into the buffer modulo its size. When the right or bottom edge
        // wraps past the left or top, the view is blitted in two or four pieces.
        int sleft = scrollX % viewX;
        int stop = scrollY % viewY;
        int newright = (scrollX + cols) % viewX;
        int newbottom = (scrollY + rows) % viewY;
        int fleft;
        int ftop;
        int fwidth;
        int fheight;
        int fdstLeft;
        int fdstTop;
        if (newright > sleft) {
            if (newbottom > stop) {
                fleft = sleft;
                ftop = stop;
                fwidth = cols;
                fheight = rows;
                fdstLeft = 0;
                fdstTop = 0;
            } else {
                drawClippedImage(g, sleft, stop, cols, rows - newbottom, 0, 0);
                fleft = sleft;
                ftop = 0;
                fwidth = cols;
                fheight = newbottom;
                fdstLeft = 0;
                fdstTop = rows - newbottom;
            }
        } else if (newbottom > stop) {
            drawClippedImage(g, sleft, stop, cols - newright, rows, 0, 0);
            fleft = 0;
            ftop = stop;
            fwidth = newright;
            fheight = rows;
            fdstLeft = cols - newright;
            fdstTop = 0;
        } else {
            // Both axes wrap, so three corner pieces are drawn here and the fourth after the
            // branch.
            drawClippedImage(g, sleft, stop, cols - newright, rows - newbottom, 0, 0);
            drawClippedImage(g, sleft, 0, cols - newright, newbottom, 0, rows - newbottom);
            drawClippedImage(g, 0, stop, newright, rows - newbottom, cols - newright, 0);
            fleft = 0;
            ftop = 0;
            fwidth = newright;
            fheight = newbottom;
            fdstLeft = cols - newright;
            fdstTop = rows - newbottom;
        }
        drawClippedImage(g, fleft, ftop, fwidth, fheight, fdstLeft, fdstTop);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void drawClippedImage(Graphics g, int srcX, int srcY, int width, int sheight, int dx, int dy) {
        g.setClip(dx, dy, width, sheight);
        // In phase 8 only the lower half of the view, rows 58 to 115, is painted.
        if (matchState == 8) {
            g.clipRect(0, 58, VIEW_WIDTH, 58);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The whole buffer is offset so that the
        // clipped source rectangle lands at (dx, dy).
        g.drawImage(backBuffer, dx - srcX, dy - srcY, 20);
    }

    /**
     * Source coordinates are map pixels. Destination coordinates wrap at the buffer size, so the
     * buffer acts as a ring in both axes.
     */
    private static void fillTiles(int fromX, int fromY, int toX, int toY) {
        int r = fromY % viewY;
        int c = fromX % viewX;
        int trow = fromY / TILE;
        for (int tileY = fromY; tileY <= toY; tileY += TILE) {
            int tx = c;
            int tcol = fromX / TILE;
            for (int tileX = fromX; tileX <= toX; tileX += TILE) {
                drawTile(tcol, trow, backGraphics, tx, r);
                tcol++;
                if ((tx = tx + TILE) >= viewX) {
                    tx = 0;
                }
            }
            trow++;
            if ((r = r + TILE) >= viewY) {
                r = 0;
            }
        }
    }

    /**
     * Callers pass the tile column first, so here "row" is the map column and "col" is the map
     * row.
     */
    private static void drawTile(int row, int col, Graphics g, int dx, int dy) {
        int value = 0;
        value = mapBytes[tileMapIndex(col, row)] & 0xff;
        g.setClip(dx, dy, TILE, TILE);
        // Columns inside the stored map width and mirrored columns are drawn by different calls.
        // The tile's position in the sheet is value % tileSheetColumns, value / tileSheetColumns.
        if (row < TILE_MAP_W) {
            g.drawRegion(bufferImage, value % tileSheetColumns * TILE, value / tileSheetColumns * TILE, TILE, TILE, 2, dx, dy, 20);
            return;
        }
        g.drawImage(bufferImage, dx - value % tileSheetColumns * TILE, dy - value / tileSheetColumns * TILE, 20);
    }

    private static void loadTileImage() {
        try {
            requestResource(62);
            updateResources();
            bufferImage = (Image) resources[62];
            // Number of 8-pixel tiles in one row of the tile sheet. Any load failure is swallowed,
            // leaving bufferImage unchanged.
            tileSheetColumns = bufferImage.getWidth() / TILE;
        } catch (Exception e) {
        }
    }

    // Tile columns past the map width are mirrored back onto the stored half.
    private static int tileMapIndex(int value1, int value2) {
        if (value2 >= TILE_MAP_W) {
            value2 = TILE_MAP_W - (value2 - (TILE_MAP_W - 2));
        }
        return value1 * TILE_MAP_W + value2;
    }

    /**
     * Reads two 65-entry tables, one 4-byte int each, into slots 0 and 1. Each slot starts at a
     * multiple of 65.
     */
    private static void loadPalette() {
        int[] ids = new int[2];
        ids[0] = 148 + uniformPalettes[0];
        ids[1] = 148 + uniformPalettes[1];
        requestResource(ids[0]);
        requestResource(ids[1]);
        updateResources();
        int offset = 0;
        for (int j = 0; j < 2; j++, offset += 65) {
            byte[] data = (byte[]) resources[ids[j]];
            for (int i = 0; i < data.length; i += 4) {
                teamPalettes[offset + (i >> 2)] = readInt(data, i);
            }
            releaseResource(ids[j]);
        }
        // Slots 2 and 4 copy slot 0, and slots 3 and 5 copy slot 1. Entries 34 to 38 of slots 2
        // and 3, and of slots 4 and 5, are then overwritten with two different five-colour sets.
        System.arraycopy(teamPalettes, 0, teamPalettes, 130, 65);
        System.arraycopy(teamPalettes, 0, teamPalettes, 260, 65);
        System.arraycopy(teamPalettes, 65, teamPalettes, 195, 65);
        System.arraycopy(teamPalettes, 65, teamPalettes, 325, 65);
        teamPalettes[164] = -10932204;
        teamPalettes[165] = -7187416;
        teamPalettes[166] = -7376821;
        teamPalettes[167] = -10141923;
        teamPalettes[168] = -11982575;
        teamPalettes[294] = -732488;
        teamPalettes[295] = -2449530;
        teamPalettes[296] = -7378338;
        teamPalettes[297] = -9811385;
        teamPalettes[298] = -11784406;
        teamPalettes[229] = -10932204;
        teamPalettes[230] = -7187416;
        teamPalettes[231] = -7376821;
        teamPalettes[232] = -10141923;
        teamPalettes[233] = -11982575;
        teamPalettes[359] = -732488;
        teamPalettes[360] = -2449530;
        teamPalettes[361] = -7378338;
        teamPalettes[362] = -9811385;
        teamPalettes[363] = -11784406;
    }

    private static void redrawTile(int type, int unitType, int spriteType) {
        if (!shouldRedraw(type, unitType, spriteType)) {
            return;
        }
        short paletteIndex = batterStats[unitType][16];
        int offset = type * 65;
        int[] replace = null;
        // For units with a positive stat 16, entries 34 to 38 of this slot are swapped for the set
        // picked by type. Type must be 0 or 1, because replaceWith holds only two sets of five.
        if (paletteIndex > 0) {
            replace = new int[65];
            int[] replaceWith = new int[]{
                    -10932204, -7187416, -7376821, -10141923, -11982575,
                    -732488, -2449530, -7378338, -9811385, -11784406
            };
            int replaceIndex = type * 5;
            System.arraycopy(teamPalettes, offset, replace, 0, replace.length);
            System.arraycopy(replaceWith, replaceIndex, teamPalettes, offset + 34, 5);
        }
        actors[spriteType].buildCache(type, 0, -1, -1);
        // Puts the saved entries back, so the override lasts only for this buildCache call.
        if (paletteIndex > 0) {
            System.arraycopy(replace, 0, teamPalettes, offset, replace.length);
        }
        actors[spriteType].freeCacheData();
    }

    private static void refreshSprite(int type, int unitType, int spriteType) {
        if (!shouldRedraw(type, unitType, spriteType)) {
            return;
        }
        redrawTile(type, unitType, spriteType);
        System.gc();
    }

    private static boolean shouldRedraw(int type, int unitType, int spriteType) {
        // Sprites 1 and 18 are skipped while replayPosition already equals type plus the unit's stat
        // 16. All other sprites always redraw.
        return (spriteType != 1 && spriteType != 18) || replayPosition != type + batterStats[unitType][16];
    }

    private static int paintFrame(boolean maybeDrawAll) {
        return paintFrameOverlay(maybeDrawAll, !maybeDrawAll);
    }

    private static int paintFrameOverlay(boolean maybeDrawAll, boolean drawTopDownOverlays) {
        int dy = 0;
        if (maybeDrawAll) {
            if (Actor.posZ > 7424) {
                // 7424 >> 7 is 58, so dy starts near (58 - 29) / 5 = 5 and grows with Actor.posZ.
                dy = ((Actor.posZ >> 7) - 58 + 29) / 5;
                scrollY = -dy;
            } else {
                if (!introScrollDone) {
                    // During the intro the view slides down 2 pixels per frame, starting 60 pixels
                    // up.
                    dy = 60 - stateTick * 2;
                    scrollY = -dy;
                } else {
                    // Shakes the view by 4 pixels on even frames below 6.
                    if (stateTick < 6 && (stateTick & 1) == 0) {
                        dy = 4;
                        scrollY = -dy;
                    } else {
                        scrollY = 0;
                    }
                }
            }
            // The camera is never allowed below 0 here, and dy follows it.
            if (scrollY > 0) {
                scrollY = 0;
                dy = 0;
            }
            if (dy > 0) {
                screenGraphics.setClip(0, 0, VIEW_WIDTH, dy);
                drawBackground(screenGraphics, 0, -60 + dy);
            }
        }
        if (backBufferLayout != 1 && backBufferLayout != 2 && backBufferLayout != 3 && backBufferLayout != 4) {
            drawStadiumBackdrop(true);
            if (drawTopDownOverlays) {
                drawBaseInsets();
            }
        }
        if (!maybeDrawAll && !screenDrawn) {
            beginBackBufferDraw(backBufferLayout);
            clipHeader(screenGraphics);
            if (gameMode == 5) {
                drawContestScoreBar(screenGraphics);
            } else {
                drawMatchScoreBar(screenGraphics);
            }
            popGraphics();
        }
        if (!screenDrawn) {
            repaintStadiumBackdrop(true, VIEW_HEIGHT + dy);
        } else {
            if (matchState == 1 || matchState == 7 || matchState == 22) {
                drawBuffered(screenGraphics, 0, 6, VIEW_WIDTH, 110, 0, dy);
            } else {
                if (batterActor.visible) {
                    int matrix = batterActor.handedness == 0 ? 0 : 48;
                    drawBuffered(screenGraphics, matrix, 6, 80, 110, 0, dy);
                }
                if (pitcherActor.visible) {
                    int matrix = pitcherHand == 0 ? 46 : 57;
                    drawBuffered(screenGraphics, matrix, 53, 25, 39, 0, dy);
                }
            }
        }
        if (pitcherActor != null && redrawScene && pitcherActor.state != 2 && matchState != 48 && matchState != 1 || matchState == 22) {
            drawVideoBoard(dy);
            if (backBufferLayout == 2) {
                drawSidePanel(0, 36, 50, 70, 0, false);
            }
        }
        if (!maybeDrawAll && matchState != 9 && previousMatchState != 9 && matchState != 33 && previousMatchState != 33) {
            drawInsetRunners();
        }
        // The returned dy is the vertical offset the panels above were drawn with.
        return dy;
    }

    private static void resetBattingView() {
        System.gc();
        screenDrawn = false;
        setBackBufferLayout(0);
        panelContent = 0;
        setAnimPosition(pitcherActor.animState, pitcherActor.posX >> 7, pitcherActor.posY >> 7);
        scrollX = 0;
        scrollY = 0;
        playAnim(batterActor.animState, 1);
    }

    private static void setBatterPitcherVisible(boolean visible) {
        pitcherActor.visible = visible;
        pitcherActor.active = visible;
        pitcherActor.state = 4;
        batterActor.visible = visible;
        batterActor.active = visible;
    }

    private static void resetAfterPlay() {
        nextRound();
        // Frees only slots 10 to 13 whose stateFlags has bit 0x2000 set.
        for (int j = 10; j < 14; j++) {
            if (actorSlots[j] != null && (actorSlots[j].stateFlags & 0x2000) != 0) {
                actorSlots[j] = null;
            }
        }
        resetActors(false);
        setRunnersVisible(false);
        resetBattingView();
        placeBatter();
        playAnim(pitcherActor.animState, 1);
        sortAscending = false;
        batterRunnerActor = null;
        homeRunShowing = false;
        panelBlinkTimer = 0;
    }

    private static void resetDualListMenu() {
        screenDrawn = false;
        pickedRow = -1;
        menuCursor[0] = menuCursor[1] = 0;
        cursorRows[0] = cursorRows[1] = 0;
        listTops[0] = listTops[1] = 0;
        listSizes[0] = 1;
        focusedColumn = 0;
    }

    // Lineup swap menu: 27 swaps a batter, 28 and -1 change the relief slot, other modes swap a fielded actor.
    private static void updateSubstitutionMenu(int mode) {
        if (!screenDrawn) {
            if (mode != -1) {
                paintFrame(false);
                if (!extraTime) {
                    // Modes 28 and -1 lift the title three pixels, matching the list rows at y 13
                    // instead of 16 in that branch.
                    int titleY = mode != 28 && mode != -1 ? 0 : -3;
                    // Modes 27 and 29 use a frame nine pixels shorter than the other modes.
                    drawTitledFrame(screenGraphics, 2, titleY, 124, 62 - (mode != 27 && mode != 29 ? 0 : 9), 0, screenTitle, 1, true);
                }
                drawSoftKeys(131073, true);
            } else {
                // Mode -1 draws no frame and hides the soft keys instead of showing them.
                drawScreenFrame(131073);
            }
            if (!extraTime) {
                int rows;
                int top;
                int listHeight;
                boolean compact;
                if (mode == 27) {
                    listHeight = Math.max(drawSwapOutColumn(3, 16, 60, new byte[]{lineups[0][fixtures[0]]}, getString(14352420), false),
                            drawReservesColumn(65, 16, 60, benchPlayers[0], 0));
                    rows = 2;
                    top = 51;
                    compact = false;
                } else if (mode == 28 || mode == -1) {
                    byte[] current = {pitcherSlots[0]};
                    String caption = mode == -1 ? "" : getString(14352419);
                    listHeight = Math.max(drawSwapOutColumn(3, 13, 60, current, caption, true), drawReservesColumn(65, 13, 60, bullpenIds[0], 0));
                    rows = 2;
                    top = 48;
                    compact = true;
                } else {
                    // Stays null when no actor is fielded, so the roster list is drawn with no
                    // entries.
                    byte[] fielded = null;
                    if (Actor.runnerCount > 0) {
                        short count = 0;
                        fielded = new byte[Actor.runnerCount];
                        // Slots 10 to 13 hold the fielded actors; the array is sized by
                        // Actor.runnerCount, so more non-null slots than that count would overrun
                        // it.
                        for (byte slot = 10; slot < 14; slot++) {
                            if (actorSlots[slot] != null) {
                                fielded[count++] = (byte) actorSlots[slot].playerId;
                            }
                        }
                        listSizes[0] = count;
                    }
                    listHeight = Math.max(drawSwapOutColumn(3, 16, 60, fielded, getString(14352421), false), drawReservesColumn(65, 16, 60, benchPlayers[0], 0));
                    rows = 4;
                    top = 51;
                    compact = false;
                }
                drawRatingsPanel(rows, top, 124, listHeight, compact);
                // Set only after the list is laid out, so the layout is rebuilt on the next call
                // whenever another step clears it.
                screenDrawn = true;
            }
        }
        if (extraTime) {
            // Mode -1 passes 2 as the last argument, the other modes pass 1.
            int choice = showDialog(getString(14352397), getString(14352398) + getString(14352399), 53, mode == -1 ? 2 : 1);
            // A choice of 0 leaves the dialog open and the state untouched until the next call.
            if (choice != 0) {
                if (choice == 1) {
                    int result;
                    if (mode == 27) {
                        // The byte nine places past the cursor records whether this lineup entry
                        // was in the relief slot; it is written back after placeBatter so the
                        // refresh cannot lose it.
                        short wasRelief = (short) userLineup[fixtures[0] + 9];
                        if (wasRelief == 1) {
                            // A relief player leaving the lineup also gives up the relief slot,
                            // which -1 marks as empty.
                            updatePitchersOfRecord(fieldingSide, battingSide);
                            pitcherSlots[0] = -1;
                        }
                        lineups[0][fixtures[0]] = benchPlayers[0][menuCursor[1]];
                        userLineup[fixtures[0]] = benchPlayers[0][menuCursor[1]];
                        placeBatter();
                        userLineup[fixtures[0] + 9] = (byte) wasRelief;
                        // Column 18 of a player's row counts how often the player was brought in.
                        batterStats[lineups[0][fixtures[0]]][18]++;
                        // removeByteAt may return null once the bench is empty, so the list count
                        // is only updated when entries remain.
                        benchPlayers[0] = removeByteAt(benchPlayers, 0, menuCursor[1]);
                        if (benchPlayers[0] != null) {
                            listSizes[1] = (short) benchPlayers[0].length;
                        }
                        previousMatchState = 35;
                        result = 4;
                    } else if (mode != 28 && mode != -1) {
                        int seen = 0;
                        int slot;
                        // Walks the fielded slots to find the one at list position selection[0];
                        // if fewer are present the loop ends at 14 and the index goes past the
                        // fielded range.
                        for (slot = 10; slot < 14; slot++) {
                            if (actorSlots[slot] != null) {
                                if (seen == menuCursor[0]) {
                                    break;
                                }
                                seen++;
                            }
                        }
                        // Slots 10 to 13 map to result codes 1 to 4.
                        int position = slot - 10 + 1;
                        boolean replace = true;
                        // Player ids from 11 up belong to relievers, so replacing one needs a free
                        // reliever to take over the relief slot first, and without one the swap is
                        // skipped.
                        if (actorSlots[slot].playerId >= 11) {
                            if (bullpenIds != null && bullpenIds[0] != null) {
                                updatePitchersOfRecord(fieldingSide, battingSide);
                                pitcherSlots[0] = -1;
                            } else {
                                replace = false;
                            }
                        }
                        if (replace) {
                            lineups[0][actorSlots[slot].lineupSlot] = benchPlayers[0][menuCursor[1]];
                            userLineup[fixtures[0]] = benchPlayers[0][menuCursor[1]];
                            actorSlots[slot].playerId = benchPlayers[0][menuCursor[1]];
                            // Column 13 of the incoming player's row sets the actor's ability.
                            actorSlots[slot].setRunSpeed(batterStats[actorSlots[slot].playerId][13]);
                            batterStats[actorSlots[slot].playerId][18]++;
                            benchPlayers[0] = removeByteAt(benchPlayers, 0, menuCursor[1]);
                            if (benchPlayers[0] != null) {
                                listSizes[1] = (short) benchPlayers[0].length;
                            }
                        }
                        // Set even when the swap was skipped, so the lineup is marked changed in
                        // both cases.
                        pinchRunnerUsed = true;
                        previousMatchState = 35;
                        result = position;
                    } else {
                        int slot;
                        // A negative result from findLineupSlotForPosition means no slot was free and the
                        // lineup is left as it was.
                        if ((slot = findLineupSlotForPosition(1)) >= 0) {
                            lineups[0][slot] = bullpenIds[0][menuCursor[1]];
                            userLineup[slot] = bullpenIds[0][menuCursor[1]];
                        }
                        if (mode != -1) {
                            updatePitchersOfRecord(fieldingSide, battingSide);
                            batterStats[bullpenIds[0][menuCursor[1]]][18]++;
                        }
                        int previous;
                        // With no current relief slot, the pitcher with the highest value in column
                        // 26 stands in as the previous one; the strict comparison keeps the first
                        // of equal values.
                        if ((previous = pitcherSlots[0]) == -1) {
                            // No relief slot yet: take the one with the highest order value
                            short best = -1;
                            for (int k = 0; k < 9; k++) {
                                if (best < pitcherStats[k][26]) {
                                    best = pitcherStats[k][26];
                                    previous = k;
                                }
                            }
                        }
                        // Relief ids start at 11, so id 14 becomes relief slot 3.
                        byte chosen = (byte) (bullpenIds[0][menuCursor[1]] - 11);
                        pitcherSlots[0] = chosen;
                        if (mode != -1) {
                            // Everything below applies only outside mode -1: fatigue resets, the
                            // pitcher is reassigned and the reliever leaves the list.
                            pitcherLoaded[0] = 0;
                            placePitcher();
                            redrawTile(fieldingSide, pitcherStats[currentPitcher][16], 0);
                            bullpenIds[0] = removeByteAt(bullpenIds, 0, menuCursor[1]);
                            if (bullpenIds[0] != null) {
                                listSizes[1] = (short) bullpenIds[0].length;
                            }
                            actorSlots[1].setAction(1);
                            // The new relief entry's order value is one above the previous
                            // entry's; for example 5 becomes 6, so the most recent change ranks
                            // highest in the search above.
                            pitcherStats[chosen][26] = (short) (pitcherStats[previous][26] + 1);
                        } else {
                            // In mode -1 the picked entry is exchanged for the previous relief
                            // slot, turning slot 3 back into id 14, so the list keeps its length.
                            bullpenIds[0][menuCursor[1]] = (byte) (11 + previous);
                        }
                        previousMatchState = 35;
                        result = 5;
                    }
                    substitutionKind = result;
                    // Mode -1 sets the result code but does not commit the changes.
                    if (mode != -1) {
                        closePauseMenu();
                    }
                } else if (mode == 28 && pitcherSlots[0] == -1) {
                    extraTime = false;
                    screenDrawn = false;
                    return;
                }
                // After any other outcome both lists return to the top with nothing picked;
                // selection[1] at -1 means no candidate is chosen.
                focusedColumn = 0;
                menuCursor[0] = 0;
                menuCursor[1] = -1;
                cursorRows[0] = 0;
                cursorRows[1] = -1;
                listTops[1] = 0;
                pickedRow = -1;
                extraTime = false;
                screenDrawn = false;
                return;
            }
        } else {
            handleSwapListKeys(false);
            // These bits mark the select keys.
            if ((keysPressed & 0x410040) != 0) {
                byte[][] source;
                // Modes 28 and -1 pick from the relievers, all other modes from the bench; an
                // empty source list ignores the key.
                if ((source = mode != 28 && mode != -1 ? benchPlayers : bullpenIds)[0] != null) {
                    // A second select on the candidate list asks for confirmation, the first one
                    // picks the roster row and moves focus to the candidates.
                    if (focusedColumn == 1) {
                        keyRepeat = 0;
                        extraTime = true;
                    } else {
                        int picked;
                        if (pickedRow == -1) {
                            focusedColumn = 1;
                            menuCursor[1] = 0;
                            cursorRows[1] = 0;
                            picked = menuCursor[0];
                        } else {
                            // Selecting again while a row is already picked clears the pick.
                            picked = -1;
                        }
                        pickedRow = picked;
                    }
                    screenDrawn = false;
                    return;
                }
            } else if ((keysPressed & 0x8000) != 0) {
                if (mode == -1) {
                    setState(appState, 72);
                    return;
                }
                menuCursor[0] = 0;
                screenDrawn = false;
                matchState = 25;
            }
        }
    }

    private static void recordMatchAndExit() {
        // gameMode selects the flow: 5 and 0 or 1 return to a set pair of screens, while 2 and
        // up settle the round.
        if (gameMode == 5) {
            clearScreen();
            clearSaveFlags(15, 15);
            playSound(12, true);
            setState(2, 1);
        } else if (gameMode >= 2) {
            // In state 41 the leader on score is declared winner before the results are committed;
            // a tie counts as a win for side 1.
            if (matchState == 41) {
                int winner;
                int loser;
                if (teamRuns[0] > teamRuns[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }
                recordPitcherDecisions(winner, loser);
            }
            restoreStamina();
            advanceRotation();
            saveSeasonHeader();
            recordGameScore();
            userLineup = null;
            boolean cleared;
            // Modes 3 and 4 (playoffs) clear save flags 8 or 14 and try to finish the playoff day;
            // mode 2 clears flag 8 and tries to finish the season day.
            if (gameMode >= 3) {
                int size;
                if (gameMode == 4) {
                    size = 14;
                } else {
                    size = 8;
                }
                clearSaveFlags(size, size);
                savePlayoffSeries();
                addToPlayoffStats();
                cleared = advanceWorld();
            } else {
                clearSaveFlags(8, 8);
                addToSeasonStats();
                updateTally();
                saveSeasonSchedule();
                cleared = tryFinishSeasonDay();
            }
            clearScreen();
            // When every game of the day is done the flow goes to state 24; otherwise the season
            // hub is set up again and the flow goes to state 43.
            if (cleared) {
                saveSeasonHeader();
                appSubState = 24;
            } else {
                initSeasonHub();
                appSubState = 43;
            }
        } else {
            if (gameMode == 1) {
                clearSaveFlags(3, 3);
            }
            clearScreen();
            setState(2, 1);
            playSound(12, true);
        }
        // Runs in every branch, after the chosen screen has been set up.
        releaseResource(215);
        updateResources();
    }

    /**
     * Releases the screen image, the backdrop data, playback and the image slots 72, 73 and 216
     * that the result screens use.
     */
    private static void clearScreen() {
        resultScreenAnim = null;
        actors[13] = null;
        releaseStars();
        replayFrames = null;
        stopPlayback();
        releaseResource(73);
        releaseResource(72);
        releaseResource(216);
        unloadMatch(true);
        unloadTransient();
    }

    private static void loadScreenImage(int n) {
        resultScreenAnim = createSpriteAt(238, 13);
        // Arguments of -1 for width and height are passed to cover the sprite's whole region.
        actors[13].buildCache(0, 0, -1, -1);
        actors[13].freeCacheData();
        // The animation is placed at 64, 19.
        setAnimPosition(resultScreenAnim, 64, 19);
        queueAnim(resultScreenAnim, n, false);
    }

    private static void drawFinalScore() {
        // Up to 90 ticks the screen builds the final score; from 90 on the result panel is shown.
        ++stateTick;
        if (stateTick >= 90) {
            // clinchMask bit 0 stands for side 0 and bit 1 for side 1; a strict win by the marked
            // side leads to state 40 with stateTick set back to 0.
            if (gameMode >= 3 && ((clinchMask & 1) != 0 && teamRuns[0] > teamRuns[1] || (clinchMask & 2) != 0 && teamRuns[1] > teamRuns[0])) {
                enterState(40);
                return;
            }
            // The result panel opens from the middle over the first ten frames
            if (++ballX > 10) {
                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            } else {
                // Clip grows six pixels above and below the centre line at 58, for example 46 to
                // 70 when ballX is 2, until it reaches full height.
                screenGraphics.setClip(0, 58 - 6 * ballX, 128, 12 * ballX);
            }
            drawGameResultPanel(matchState == 13);
            if (ballX > 10) {
                updateAndDrawAnim(resultScreenAnim, screenGraphics);
                if (matchState == 13 && gameMode != 5) {
                    drawResultOverlay();
                }
            }
            // The panel ends at tick 231 or on a key once the animation has finished; the first
            // time through stateTick jumps to 232 and the leave happens on the next call, so the
            // prompt shows for one frame.
            if (stateTick > 230 || isAnimFinished(resultScreenAnim) && keysPressed != 0) {
                setFontMetrics(-1, 3, 9);
                drawTextLine(getString(14024704), 64, 106, 2, 1, screenGraphics);
                if (stateTick <= 231) {
                    stateTick = 232;
                    return;
                }
                if (gameMode != 5) {
                    int winner;
                    int loser;
                    if (teamRuns[0] > teamRuns[1]) {
                        winner = 0;
                        loser = 1;
                    } else {
                        winner = 1;
                        loser = 0;
                    }
                    recordPitcherDecisions(winner, loser);
                }
                setState(57);
                return;
            }
            // The prompt blinks, shown during four of every eight ticks.
            if (isAnimFinished(resultScreenAnim) && (stateTick & 7) < 4) {
                drawTextLine(getString(14090290), 64, 106, 2, 1, screenGraphics);
            }
        } else if (gameMode != 5) {
            drawTextLine("FINAL SCORE", 64, 34, 2, 1, screenGraphics);
            if (stateTick >= 30) {
                // Ranks appear in turn: the first at tick 30, the second at tick 60.
                drawFinalScoreLine(awaySide, 43);
            }
            if (stateTick >= 60) {
                drawFinalScoreLine(homeSide, 74);
            }
        }
    }

    private static void drawGameResultPanel(boolean bl) {
        // State 25 skips the panel entirely.
        if (matchState == 25) {
            return;
        }
        // Image 73 is used when paused, 72 otherwise; both fill a 128 by 116 area centred at 64,
        // 58.
        Image image = (Image) resources[!bl ? 72 : 73];
        screenGraphics.setColor(333660);
        screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.drawImage(image, 64, 58, 3);
        if (gameMode == 5) {
            return;
        }
        image.getHeight();
        setFontMetrics(-1, 3, 10);
        // Pick the best performer among the 40 players and the 18 batters
        int best = 0;
        int bestIndex = 0;
        // A player's rating doubles the sum of columns 20 to 25; a batter's is column 20 plus
        // twice column 23 minus twice column 21. Only a rating above zero can win, and otherwise
        // entry 0 is used.
        for (int player = 0; player < 40; player++) {
            int rating;
            if ((rating = (batterStats[player][21] + batterStats[player][22] + batterStats[player][23] + batterStats[player][24]
                    + batterStats[player][20] + batterStats[player][25]) << 1) > best) {
                best = rating;
                bestIndex = player;
            }
        }
        for (int batter = 0; batter < 18; batter++) {
            int rating;
            if ((rating = pitcherStats[batter][20] + (pitcherStats[batter][23] << 1) - (pitcherStats[batter][21] << 1)) > best) {
                best = rating;
                // Batters are numbered after the 40 players, so index 40 to 57 means batter 0 to
                // 17.
                bestIndex = 40 + batter;
            }
        }
        String prefix = getString(14155777);
        StringBuffer buffer;
        int suffixKey;
        if (bestIndex < 40) {
            // Players 0 to 19 belong to team 0 and 20 to 39 to team 1.
            int team = bestIndex / 20;
            int hits = batterStats[bestIndex][21] + batterStats[bestIndex][22] + batterStats[bestIndex][23] + batterStats[bestIndex][24];
            // The vertical bar splits the text into lines for drawTextBlock.
            buffer = new StringBuffer().append(prefix).append(rosterNames[bestIndex]).append(", ").append(teamNames[team]).append("|").append(hits)
                    .append("/").append(batterStats[bestIndex][19]).append(" ").append(batterStats[bestIndex][20]).append(getString(14155780)).append(" ")
                    .append(batterStats[bestIndex][24]).append(getString(14155778)).append(" ").append(batterStats[bestIndex][25]).append(getString(14155779))
                    .append(" ").append(batterStats[bestIndex][28]);
            suffixKey = 14155781;
        } else {
            bestIndex -= 40;
            int team = bestIndex / 9;
            // Label rows hold 20 per team with pitchers from offset 11; pitcher 12 maps to 20
            // + 11 + 3 = 34.
            int labelIndex = bestIndex / 9 * 20 + 11 + bestIndex % 9;
            buffer = new StringBuffer().append(prefix).append(rosterNames[labelIndex]).append(", ").append(teamNames[team]).append("|")
                    .append(pitcherStats[bestIndex][20]).append(" ").append(getString(14155782)).append(" ").append(pitcherStats[bestIndex][21]).append(" ")
                    .append(getString(14155780)).append(" ").append(pitcherStats[bestIndex][23]).append(" ");
            suffixKey = 14155783;
        }
        String summary = buffer.append(getString(suffixKey)).toString();
        drawTextBlock(summary, 64, 82, 2, 1, true);
        screenDrawn = true;
    }

    private static void enterState(int n) {
        setState(n);
        stateTick = 0;
        screenDrawn = false;
    }

    // Moves the camera towards the followed actor and draws the backdrop.
    private static void updateCamera(int slopeFlag, int n) {
        // Tile coordinates times 128 give the fixed-point units used by posX and posY.
        int baseX = slopeFlag << 7;
        int baseY = n << 7;
        int focusX;
        int focusY;
        if (panTargetActor != null) {
            // When the pan has finished, the pending target becomes the active actor and its
            // stored offsets take effect.
            if (panStepsLeft == 0) {
                cameraFocusActor = panTargetActor;
                cameraOffsetX = panTargetOffsetX;
                cameraOffsetY = panTargetOffsetY;
                panTargetActor = null;
                focusX = cameraFocusActor.posX;
                focusY = cameraFocusActor.posY;
            } else if (!panFollowsActor) {
                focusX = targetX;
                focusY = targetY;
            } else {
                focusX = cameraFocusActor.posX;
                focusY = cameraFocusActor.posY;
            }
        } else if (soundEnabled && cameraFocusActor == ballSprite) {
            focusX = cameraFocusActor.posX;
            // While dragging the player, the focus stays at height 30720 unless the actor is more
            // than 39 units above it.
            focusY = 30720;
            if (30720 - cameraFocusActor.posY > 39) {
                focusY = cameraFocusActor.posY;
            }
        } else {
            focusX = cameraFocusActor.posX;
            focusY = cameraFocusActor.posY;
        }
        int newX;
        int newY;
        if (!soundEnabled && matchState == 3) {
            // Each pan frame moves the offset one step, so the view eases towards the focus over
            // panStepsLeft calls.
            if (panStepsLeft-- > 0) {
                cameraOffsetX -= panStepX;
                cameraOffsetY -= panStepY;
            }
            newX = focusX - cameraOffsetX;
            newY = focusY - cameraOffsetY;
            if ((ballSprite.stateFlags & 0x100) == 0) {
                if (!cameraBounded) {
                    focusX = scrollX << 7;
                    focusY = scrollY << 7;
                }
                // The bounded area runs from 32512 to 75008 across and 24192 to 39552 down.
                if (focusX >= 32512 && focusX + 128 <= 75008 && focusY >= 24192 && focusY + 116 <= 39552) {
                    // Inside the bounded area: keep the view within its edges
                    cameraBounded = true;
                    if (newX < 32512) {
                        newX = 32512;
                    } else if (newX + 16384 > 75008) {
                        newX = 58624;
                    }
                    if (newY < 24192) {
                        newY = 24192;
                    } else if (newY + 14848 > 39552) {
                        newY = 24704;
                    }
                } else if (cameraBounded) {
                    cameraBounded = false;
                    if (panTargetActor != null) {
                        cameraFocusActor = panTargetActor;
                        cameraOffsetX = panTargetOffsetX;
                        cameraOffsetY = panTargetOffsetY;
                        panTargetActor = null;
                        panStepsLeft = 0;
                        newX = cameraFocusActor.posX - cameraOffsetX;
                        newY = cameraFocusActor.posY - cameraOffsetY;
                    }
                }
            }
        } else {
            if (soundEnabled && homeRunShowing && panStepsLeft-- > 0) {
                newX = (scrollX << 7) + panStepX;
                newY = (scrollY << 7) + panStepY;
            } else {
                if ((ballSprite.stateFlags & 0x100) == 0 || homeRunShowing) {
                    if (panStepsLeft-- > 0) {
                        cameraOffsetX -= panStepX;
                        cameraOffsetY -= panStepY;
                        baseX = cameraOffsetX;
                        baseY = cameraOffsetY;
                    }
                } else {
                    baseX = cameraOffsetX;
                    baseY = cameraOffsetY;
                }
                newX = focusX - baseX;
                newY = focusY - baseY;
            }
        }
        boolean bl = false;
        if (!homeRunShowing && cameraFocusActor == ballSprite) {
            // Looks four velocity steps ahead; when the roof check gives 0 or 1 the camera is held
            // in place.
            int tile = classifyFieldZone(ballSprite.posX + (ballSprite.velX << 2), ballSprite.posY + (ballSprite.velY << 2));
            bl = tile == 1 || tile == 0;
        }
        // A finished drag still moves the camera, except when gameMode is 5.
        if (!bl || homeRunShowing && soundEnabled && gameMode != 5) {
            setCamera(newX >> 7, newY >> 7);
        }
        if (matchState == 3 && !homeRunShowing) {
            // The replay records the camera position at replayEnd, which has room for 200 entries.
            replayCameraX[replayEnd] = (short) scrollX;
            replayCameraY[replayEnd] = (short) scrollY;
        }
        paintView(screenGraphics, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void nextRound() {
        resetActors(true);
        effectPlaying = false;
        charging = false;
        playAnim(pitcherActor.animState, 1);
        // The home-run contest loads no field markers; the field-marker animation it needs
        // (res 14, slot 8, loaded with a match) is queued here.
        if (logoColors == null) logoColors = createSpriteAt(14, 8);
        resetBaseMarkers();
        System.gc();
    }

    private static void resetRoundState(boolean bl) {
        System.gc();
        pitcherActor.hit = false;
        pitcherActor.hitHandled = false;
        batterActor.hit = false;
        batterActor.hitHandled = false;
        ballSprite.setPlayMode(4);
        pitchMarkColor = -1;
        replayMode = false;
        stateTick = 0;
        screenDrawn = false;
        fontHeight = 0;
        cameraBounded = false;
        // The largest int value keeps the countdown from running out until a real value is set.
        countdownMs = Integer.MAX_VALUE;
        // A minimap x of 97 survives a round reset; any other value returns to 10.
        if (leagueRound != 97) {
            leagueRound = 10;
        }
        Actor.ballSpeedY = 0;
        if (bl) {
            resetDualListMenu();
        }
        // Actors are reset unless gameMode is 5 outside states 3 and 11.
        if (gameMode != 5 || matchState == 3 || matchState == 11) {
            resetPitchActors();
        }
        matchPeriod = 0;
        fadeStep = 14;
    }

    // Draws an arrow at the screen edge pointing towards the actor.
    private static void drawOffscreenArrow(int n) {
        edgeArrowDrawn = false;
        if (actorSlots[n] != null && !actorSlots[n].isOutOrScored()) {
            boolean top = false;
            boolean left = false;
            boolean bottom = false;
            boolean right = false;
            int direction = 4;
            int x;
            int y;
            // Actor 0 with stateFlags bit 0 set is tracked through Actor.camX and Actor.camY instead
            // of its own position.
            if (n == 0 && (actorSlots[n].stateFlags & 1) != 0) {
                x = Actor.camX >> 7;
                y = Actor.camY >> 7;
            } else {
                x = actorSlots[n].posX >> 7;
                y = actorSlots[n].posY >> 7;
            }
            // An actor within 5 pixels of an edge counts as off screen; the bottom limit of 95
            // leaves room for the 11-pixel band along the foot.
            if (x - scrollX > 123) {
                right = true;
            } else if (x - scrollX < 5) {
                left = true;
            }
            if (y - scrollY > 95) {
                bottom = true;
            } else if (y - scrollY < 5) {
                top = true;
            }
            if (top) {
                y = 5;
                if (right) {
                    x = 128 - actors[6].frameWidth(3) - 5;
                    direction = 3;
                } else if (left) {
                    x = 5;
                    direction = 7;
                } else {
                    x = x - scrollX - (actors[6].frameWidth(0) >> 1);
                    direction = 4;
                }
            } else if (bottom) {
                if (right) {
                    x = 128 - actors[6].frameWidth(2) - 5;
                    y = 116 - actors[6].frameHeight(2) - 5 - 11;
                    direction = 6;
                } else if (left) {
                    x = 5;
                    y = 116 - actors[6].frameHeight(2) - 5 - 11;
                    direction = 2;
                } else {
                    x = x - scrollX - (actors[6].frameWidth(0) >> 1);
                    y = 116 - actors[6].frameHeight(0) - 5 - 11;
                    direction = 0;
                }
            } else if (right) {
                x = 128 - actors[6].frameWidth(1) - 5;
                y = y - scrollY - (actors[6].frameHeight(1) >> 1);
                direction = 5;
            } else if (left) {
                x = 5;
                y = y - scrollY - (actors[6].frameHeight(1) >> 1);
                direction = 1;
            }
            // Directions 0 to 7 go round the screen; the low two bits pick the arrow frame and the
            // last argument flips it, 4 meaning straight up, which is also the default when the
            // actor is on screen.
            actors[6].paintModule(screenGraphics, direction & 3, x, y, direction > 3 ? direction == 4 ? 2 : 1 : 0);
            edgeArrowDrawn = true;
        }
    }

    private static void drawRunnerMinimap()
    {
            if (matchState == 3 || matchState == 11 || matchState == 4) {
                // Once the tracked actor is far enough into the panel, the minimap switches
                // between left (10) and right (97). The 53 and 87 limits leave a gap so it does
                // not flip back and forth.
                if (cameraFocusActor.animState[3] > 59) {
                    if (leagueRound == 10) {
                        if (cameraFocusActor.animState[2] < 53) {
                            leagueRound = 97;
                        }
                    } else {
                        if (cameraFocusActor.animState[2] > 87) {
                            leagueRound = 10;
                        }
                    }
                }
               
                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.drawImage((Image) resources[65], leagueRound - 4, 70, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawRegion((Image) resources[65], 0, 0, 16, 32, 2, leagueRound - 4 + 16 - 1, 70, Graphics.TOP | Graphics.LEFT);

                for (int i = 10; i < 14; i++) {
                    if (actorSlots[i] != null && actorSlots[i].active && (actorSlots[i].stateFlags & 0x2000) == 0) {
                        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        // Maps a world position to a minimap pixel. x is offset by 35328 and
                        // scaled by 21/32768; for example x = 68096 gives leagueRound + 21.
                        int XX = leagueRound + ((actorSlots[i].posX - 35328) * 21 >> 15);
                        int YY = 74 + ((actorSlots[i].posY - 26112) * 65 >> 15);
                        int frm = 0;
                        switch (actorSlots[i].currentBase) {
                            case 1:
                                if (actorSlots[i].targetBase == 1)
                                {
                                    frm = 3;
                                }
                                else
                                {
                                    frm = 1;
                                }
                                break;
                            case 2:
                                if (actorSlots[i].targetBase != 2)
                                {
                                    frm = 2;
                                }
                                break;
                            case 3:
                                if (actorSlots[i].targetBase == 3)
                                {
                                    frm = 1;
                                }
                                else
                                {
                                    frm = 3;
                                }
                                break;
                            default:
                                break;                               
                        }
                        setAnimPosition(trophyColors, XX, YY);
                        drawAnim(trophyColors, frm, false, screenGraphics);

                        int efID = -1;
                        // Curse 2 uses effect frame 0 and curse 4 uses frame 1; any other non-zero
                        // curse uses frame 2.
                        if (actorSlots[i].range != 0) {
                            efID = 2;
                            if (actorSlots[i].range == 2) {
                                efID = 0;
                            } else {
                                if (actorSlots[i].range == 4) {
                                    efID = 1;
                                }
                            }
                        }
                        if (efID != -1) {
                            actors[7].paintModule(screenGraphics, efID, XX - 2, YY - 2, 0);
                        }

                    }
                }
               
                if (userBatting == false) {
                    boolean flick = true;
                    // Blinks the selected side's label: for half of each 10-frame cycle it is
                    // hidden while an actor is selected.
                    if (stateTick % 10 >= 5) {
                        if (findBallHolder() != null) {
                            flick = false;
                        }
                    }
                    if (matchPeriod != 3 || (matchPeriod == 3 && flick)) {
                        drawTextLine("4", leagueRound - 4, 83, 2, 0, screenGraphics);
                    }
                    if (matchPeriod != 2 || (matchPeriod == 2 && flick)) {
                        drawTextLine("2", leagueRound + 9, 70, 2, 0, screenGraphics);
                    }
                    if (matchPeriod != 1 || (matchPeriod == 1 && flick)) {
                        drawTextLine("6", leagueRound + 21, 83, 2, 0, screenGraphics);
                    }
                    if (matchPeriod != 4 || (matchPeriod == 4 && flick)) {
                        drawTextLine("8", leagueRound + 9, 95, 2, 0, screenGraphics);
                    }
                }
            }
        }

    private static void activateFielderRange(int s, int e) {
        for (int i = s; i <= e; i++) {
            // Only idle actors, with state 0, in the inclusive range s..e are started; category 2
            // uses a larger anim value and a shorter timer.
            if (actorSlots[i].state == 0) {
                actorSlots[i].stateFlags = 16;
                actorSlots[i].state = 3;
                actorSlots[i].flags2 = 1;
                setAnimPosition(actorSlots[i].animState, (actorSlots[i].posX >> 7) - scrollX, (actorSlots[i].posY >> 7) - scrollY);
                resetAnim(actorSlots[i].animState);
                actorSlots[i].animState[5] = 8;
                actorSlots[i].timer = 5;
                if (actorSlots[i].kind == 2) {
                    actorSlots[i].animState[5] = 12;
                    actorSlots[i].timer = 2;
                }
            }
        }
    }

    private static void resetActors(boolean flag) {
        // The home-run contest (game mode 5) leaves actors 1 to 9 where they are.
        if (gameMode == 5) {
            return;
        }
        actorSlots[1].posX = 53760;
        actorSlots[1].posY = 32000;

        actorSlots[2].posX = 53760;
        actorSlots[2].posY = 41472;

        // In phase 2, when the player's ball count is negative, actor 2 moves up by 1536 units,
        // which is 12 pixels at the >> 7 scale.
        if (matchState == 2 && ballSprite.balls < 0) {
            actorSlots[2].posY -= 1536;
        }

        actorSlots[3].posX = 69632;
        actorSlots[3].posY = 29696;
        actorSlots[4].posX = 62464;
        actorSlots[4].posY = 26624;

        actorSlots[6].posX = 49152;
        actorSlots[6].posY = 26624;

        actorSlots[5].posX = 36864;
        actorSlots[5].posY = 30592;
        actorSlots[7].posX = 32768;
        actorSlots[7].posY = 18432;

        actorSlots[8].posX = 53760;
        actorSlots[8].posY = 15616;

        actorSlots[9].posX = 74752;
        actorSlots[9].posY = 18432;

        for (int i = 1; i <= 9; i++) {
            actorSlots[i].visible = flag;
            actorSlots[i].active = flag;
            actorSlots[i].state = 0;
            actorSlots[i].stateFlags = 16;
        }
        clearBallHolder();
    }

    private static void drawBackdrop(Graphics g) {
        setClipRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (actors[3] != null) {
            actors[3].drawAnimationFrame(g, 78, 0, 75, 79, 0, 0, 0);
            actors[3].drawAnimationFrame(g, 79, 0, 6, 84, 0, 0, 0);
        }
    }

    // Performs the loading step selected by stateTick - 20.
    private void loadMatchStep() {
        // State 14 restores a saved game: loadGame(false) runs once at frame 0, and the matching
        // loadGame(true) follows in step 1.
        if (stateTick == 0 && appSubState == 14) {
            loadGame(false);
        }
        if (playIntro() == false) {
            return;
        }
        // The progress bar is drawn with the frame shifted back by 20, then the frame is restored,
        // so steps 0 to 30 match frames 20 to 50.
        int step = stateTick;
        stateTick -= 20;
        drawProgressBar(109, 29, 14024704, false);
        stateTick = step;
        step -= 20;
        System.gc();

        switch (step) {
            case 0: {
                Sprite.resetCache(0, 0);
                unloadMatch(false);
                unloadMenu();
                resetMatch();
                requestResource(215);
                updateResources();
                return;
            }
            case 1:
                if (appSubState == 14) {
                    loadGame(true);
                } else {
                    loadMatchTeams(benchPlayers == null && bullpenIds == null);
                }
                if (userLineup == null) {
                    buildDefaultLineup();
                }
                // The first 9 bytes of userLineup replace side 0's selection row, which is why
                // buildDefaultLineup must run first when that data is absent.
                System.arraycopy(userLineup, 0, lineups[0], 0, 9);

                if (appSubState != 14) {
                    countGamesPlayed();
                }
                lastTouch = loadLayer(28, 0, false);
                return;
            case 2:
                batterActor = new Actor(14, 4224, 9984, 0, 0, false, false);
                actors[1] = loadLayer(5, battingSide, true);
                return;
            case 3:
                actors[1].buildCache(battingSide, 0, -1, -1);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                actors[1].freeCacheData();
                System.gc();
                return;
            case 7:
                placeBatter();
                return;
            case 8:
                actors[3] = loadLayer(15, fieldingSide, true);
                return;
            case 9:
                actors[3].buildCache(fieldingSide, 0, -1, -1);
                actors[3].freeCacheData();
                return;
            case 10:
                actors[0] = loadLayer(40, fieldingSide, true);
                return;
            case 11:
                redrawTile(fieldingSide, pitcherStats[currentPitcher][16], 0);
                return;
            case 12:
                actors[4] = loadLayer(82, battingSide, true);
                return;
            case 13:
                actors[4].buildCache(battingSide, 0, -1, -1);
                actors[4].freeCacheData();
                return;
            case 14:
                zoomLevels = createSpriteState(-1, 16, false);
                actors[16] = loadLayer(21, battingSide, true);
                return;
            case 15:
                actors[16].buildCache(battingSide, 0, -1, -1);
                actors[16].freeCacheData();
                return;
            case 16:
                callEffectAnim = createSpriteAt(9, 10);
                actors[10].buildCache(0, 0, -1, -1);
                actors[10].freeCacheData();
                return;
            case 17:
                logoColors = createSpriteAt(14, 8);
                actors[8].buildCache(0, 0, -1, -1);
                actors[8].freeCacheData();
                return;
            case 18:
                replayBuffer = createSpriteAt(37, 9);
                actors[9].buildCache(0, 0, -1, -1);
                actors[9].freeCacheData();
                return;
            case 19:
                actors[6] = loadLayer(1, 0, true);
                actors[6].buildCache(0, 0, -1, -1);
                actors[6].freeCacheData();
                return;
            case 20:
                homeRunAnim = createSpriteAt(20, 11);
                actors[11].buildCache(0, 0, -1, -1);
                actors[11].freeCacheData();
                return;
            case 21: {
                requestResource(67);
                updateResources();
                ballActor = loadLayer(13, 0, true);
                ballActor.buildCache(0, 0, -1, -1);
                ballActor.freeCacheData();
                return;
            }
            case 22: {
                requestResource(65);
                updateResources();
                return;
            }
            case 23: {
                requestResource(221);
                updateResources();
                return;
            }
            case 24:
                new Actor(1, 53760, 32000, 0, 2176, false, false);
                new Actor(2, 53760, 41472, 0, 2176, false, false);
                new Actor(3, 69632, 29696, 0, 2176, false, false);
                new Actor(4, 62464, 26624, 0, 2176, false, false);
                new Actor(5, 36864, 30592, 0, 2176, false, false);
                new Actor(6, 49152, 26624, 0, 2176, false, false);
                new Actor(7, 32768, 18432, 0, 2176, false, false);
                new Actor(8, 53760, 15616, 0, 2176, false, false);
                new Actor(9, 74752, 18432, 0, 2176, false, false);
                pitcherActor = new Actor(15, 8960, 11776, 0, 0, false, false);
                return;
            case 25:
                shotStats = newAnimState();
                setAnimSprite(shotStats, 4);
                foulStats = newAnimState();
                setAnimSprite(foulStats, 4);
                // The banner under the home-run strip (statPages 1 and 3) is drawn with the font
                // sprite in slot 2; nothing else creates its animation.
                panelBannerAnim = newAnimState();
                setAnimSprite(panelBannerAnim, 2);
                return;
            case 26:
                panelStrikeoutAnim = createSpriteAt(36, 28);
                actors[28].buildCache(0, 0, -1, -1);
                actors[28].freeCacheData();
                return;
            case 27:
                panelBatterSprite = loadLayer(34, 0, false);
                return;
            case 28:
                releaseMenuData();
                return;
            case 29:
                return;
            case 30: {
                requestResource(74);
                requestResource(75);
                requestResource(78);
                requestResource(77);
                requestResource(79);
                requestResource(80);
                requestResource(81);
                requestResource(60);
                requestResource(58);
                requestResource(76);
                requestResource(49);
                if (appSubState == 14) {
                    for (int i = 0; i < 3; i++) {
                        if (baseRunners[i] != -1) {
                            // Rebuilds up to three saved runners; a slot of -1 becomes 0, and a
                            // valid slot is replaced by the new actor's index.
                            Actor runner = new Actor(10, 0, 0, i + 1, 0, true, true);
                            runner.playerId = baseRunners[i];
                            runner.setRunSpeed(batterStats[baseRunners[i]][13]);
                            runner.stateFlags = 4;
                            runner.state = 3;
                            baseRunners[i] = (byte) runner.index;
                        } else {
                            baseRunners[i] = 0;
                        }
                    }
                } else {
                    // Marks each side's starting pitcher as first to pitch (column 26 = 1):
                    // pitcherSlots is an offset into that side's block of 9 rows.
                    pitcherStats[0 + pitcherSlots[0]][26] = 1;
                    pitcherStats[9 + pitcherSlots[1]][26] = 1;
                }
                setState(53);
                clearKeyState();
                gameDecided = false;
                atBatIntroPending = true;
                screenDrawn = false;
                stateTick = 0;
                // The final step changes state and resets the frame counter, so this step runs
                // only once.
                appSubState = 17;
                Sprite.commitCache();
                Sprite.resetCache(0, 315);
                break;
            }
            default:
                break;
        }
    }

    private static void resetContestAtBat(int rounds) {
        saveTournament();
        pitcherActor.active = true;
        pitcherActor.visible = true;
        pitcherActor.state = 4;
        queueAnim(pitcherActor.animState, 1, false);
        batterActor.active = true;
        batterActor.visible = true;
        batterActor.standIdle();
        resetBattingView();
        rankContestEntrants(contestRound);
        ballSprite.stop();
        pitcherActor.locked = true;
        countdownMs = 2000;
        stateTick = 0;
        stopPlayback();
        pendingState = rounds;
    }

    private static void loadTeamRoster(boolean includeEnemies, int setIndex, int slot, boolean paletteOnly) {
        if (batterStats == null) {
            batterStats = new short[40][29];
        }
        if (menuIds == null) {
            menuIds = new short[40];
        }
        if (rosterNames == null) {
            rosterNames = new String[40];
        }
        if (pitcherStats == null) {
            pitcherStats = new short[18][27];
        }
        if (teamNames == null) {
            teamNames = new String[2];
        }
        if (playerNames == null) {
            playerNames = new String[2];
        }
        if (lineups == null) {
            lineups = new byte[2][9];
        }
        if (pitcherSlots == null) {
            pitcherSlots = new byte[2];
        }

        if (paletteOnly) {
            // Text ids put the group in the upper 16 bits and the item in the lower bits; for
            // example (setIndex + 86) << 16 selects a group, and idx % 20 selects the unit within
            // it.
            teamNames[slot] = getString(7602176 + setIndex);
            playerNames[slot] = getString(7602206 + setIndex);
        }

        byte[] data = (byte[]) resources[117 + setIndex];

        int slotBase = slot * 20;
        int extraCount = 0;
        int offset = 0;

        // Each side reads 20 player records back to back from the same data array, and the offset
        // carries from one record to the next, so the loop order must stay as it is.
        for (int j = 0; j < 20; j++) {
            int idx = slotBase + j;
            if (paletteOnly) {
                rosterNames[idx] = getString(idx % 20 + (setIndex + 86 << 16));
            }

            offset = decodeBatterRecord(data, offset, idx);

            // Integer ratio of column 6 to column 2, scaled by 1000; for example 150 and 600 give
            // 250. A zero in column 2 throws ArithmeticException, so every record must carry a
            // non-zero value there.
            menuIds[idx] = (short) (batterStats[idx][6] * 1000 / batterStats[idx][2]);

            if (j >= 11) {
                if (gameMode <= 1) {
                    if (j == 11) {
                        lineups[slot][8] = (byte) j;
                    } else if (includeEnemies) {
                        // bullpenIds rows hold 8 entries, which matches players 12 to 19 exactly
                        // when player 11 is the starter.
                        bullpenIds[slot][extraCount++] = (byte) j;
                    }
                } else if (j == 11 + pitchingRotation[rotationPositions[setIndex]]) {
                    pitcherSlots[slot] = (byte) (j - 11);
                    lineups[slot][8] = (byte) j;
                } else if (includeEnemies) {
                    bullpenIds[slot][extraCount++] = (byte) j;
                }

                // Players 11 to 19 of a side (the pitchers) map to rows slot * 9 + 0..8, so side 0
                // fills rows 0-8 and side 1 fills rows 9-17 of the 18-row table.
                int pitcherRow = (slot * 9) + (j - 11);
                int n = readInt(data, offset);
                offset += 4;
                // First word of a pitcher's record: bits 31-25, 24-17, 16-12, 11-7 and 6-0 go to
                // columns 0 to 4, so each column holds at most 127, 255, 31, 31 and 127.
                pitcherStats[pitcherRow][0] = (short) ((n & 0xfe000000) >>> 25);
                pitcherStats[pitcherRow][1] = (short) ((n & 0x1fe0000) >>> 17);
                pitcherStats[pitcherRow][2] = (short) ((n & 0x1f000) >>> 12);
                pitcherStats[pitcherRow][3] = (short) ((n & 0xf80) >>> 7);
                pitcherStats[pitcherRow][4] = (short) (n & 0x7f);

                n = readInt(data, offset);
                offset += 4;
                pitcherStats[pitcherRow][6] = (short) ((n & 0x3e00000) >>> 21);
                // Column 25 starts at five times column 6; a 5-bit column 6 of 31 gives 155.
                pitcherStats[pitcherRow][25] = (short) (pitcherStats[pitcherRow][6] * 5);
                pitcherStats[pitcherRow][7] = (short) ((n & 0x1f0000) >>> 16);
                pitcherStats[pitcherRow][8] = (short) ((n & 0xf800) >>> 11);
                pitcherStats[pitcherRow][9] = (short) ((n & 0x7c0) >>> 6);
                pitcherStats[pitcherRow][10] = (short) ((n & 62) >>> 1);
                pitcherStats[pitcherRow][15] = (short) (n & 1);

                n = readInt(data, offset);
                offset += 4;
                pitcherStats[pitcherRow][11] = (short) ((n & 0xf8000) >>> 15);
                pitcherStats[pitcherRow][12] = (short) ((n & 31744) >>> 10);
                pitcherStats[pitcherRow][13] = (short) ((n & 992) >>> 5);
                pitcherStats[pitcherRow][14] = (short) ((n & 31) >>> 0);
                // The record ends with one unsigned byte after the three words, so each pitcher
                // record is 13 bytes and the offset must advance in this exact order.
                pitcherStats[pitcherRow][5] = (short) (data[offset++] & 255);
                // Keeps the player's position within its side, 11 to 19, so later steps such as
                // redrawTile can find the player again.
                pitcherStats[pitcherRow][16] = (short) j;
            }

            if (j < 8) {
                lineups[slot][j] = (byte) j;
            } else if (j < 11 && includeEnemies) {
                benchPlayers[slot][j - 8] = (byte) j;
            }
        }
    }

    private static void loadMatchTeams(boolean firstLoad) {
        boolean extraLoaded = false;

        // Both sides' data and text resources are requested first and loaded together by
        // updateResources before they are decoded.
        requestResource(117 + matchTeams[0]);
        requestResource(117 + matchTeams[1]);
        requestResource(86 + matchTeams[0]);
        requestResource(86 + matchTeams[1]);

        // Notes whether resource 116 was already loaded, so only a copy loaded here is released
        // afterward.
        if (resources[116] != null) {
            extraLoaded = true;
        }
        requestResource(116);
        updateResources();

        if (firstLoad) {
            // A first load starts new bench and bullpen lists; otherwise the lists are kept and
            // loadTeamRoster does not write to them.
            benchPlayers = new byte[2][3];
            bullpenIds = new byte[2][8];
        }

        loadTeamRoster(firstLoad, matchTeams[0], 0, true);
        loadTeamRoster(firstLoad, matchTeams[1], 1, true);

        if (!extraLoaded) {
            releaseResource(116);
        }

        releaseResource(117 + matchTeams[0]);
        releaseResource(117 + matchTeams[1]);
        releaseResource(86 + matchTeams[0]);
        releaseResource(86 + matchTeams[1]);
        updateResources();
        loadMatchSeasonStats();
    }

    private static void loadMatchSeasonStats() {
        if (gameMode >= 2) {
            seasonBatterStats = new short[40][11];
            seasonPitcherStats = new short[18][10];

            short[] savedCodes = null;
            // In states 44 and 58, the ratios in menuIds are saved here and put back at the end,
            // because loadStatRecords may overwrite them.
            if (appSubState == 44 || appSubState == 58) {
                savedCodes = new short[40];
                System.arraycopy(menuIds, 0, savedCodes, 0, 40);
            }

            if (gameMode == 4) {
                if (appSubState != 75) {
                    for (int g = 0; g < 8; g++) {
                        if (playoffTeams[g] == matchTeams[0]) {
                            loadStatRecords(13, playoffTeams[g], playoffTeams[g] + 1, 0, g, 0);
                        } else if (playoffTeams[g] == matchTeams[1]) {
                            loadStatRecords(13, playoffTeams[g], playoffTeams[g] + 1, 20, g, 1);
                        }
                    }
                }
            } else {
                int tileCount = 0;
                int rowCount = 10;
                int actorIndex = 0;
                if (gameMode == 2) {
                    rowCount = 9;
                }
                for (int side = 0; side < 2; side++) {
                    if (gameMode != 2) {
                        for (int m = 0; m < 8; m++) {
                            if (playoffTeams[m] == matchTeams[side]) {
                                actorIndex = m;
                                break;
                            }
                        }
                    } else {
                        actorIndex = matchTeams[side];
                    }
                    // tileCount returned by the first side is the start position for the second
                    // side, so the sides fill their rows one after the other.
                    tileCount = loadStatRecords(rowCount, matchTeams[side], matchTeams[side] + 1, tileCount, actorIndex, side);
                }
            }

            if (appSubState == 44 || appSubState == 58) {
                menuIds = savedCodes;
            }
        }
    }

    // Unpacks the bit fields of one batter record and returns the offset after it.
    private static int decodeBatterRecord(byte[] data, int offset, int slot) {
        int n = readInt(data, offset);
        offset += 4;
        // The first word holds seven packed fields, and the second holds four: bits 31-25, 24-19,
        // 18-9 and 8-0. Four single bytes follow, so a batter record is 12 bytes before any pitcher
        // data.
        batterStats[slot][15] = (short) ((n & 0x80000000) >>> 31);
        batterStats[slot][11] = (short) ((n & 0x7c000000) >>> 26);
        batterStats[slot][12] = (short) ((n & 0x3e00000) >>> 21);
        batterStats[slot][14] = (short) ((n & 0x1f0000) >>> 16);
        batterStats[slot][13] = (short) ((n & 0xf800) >>> 11);
        batterStats[slot][10] = (short) ((n & 0x780) >>> 7);
        batterStats[slot][0] = (short) (n & 0x7f);

        n = readInt(data, offset);
        offset += 4;
        batterStats[slot][4] = (short) ((n & 0xfe000000) >>> 25);
        batterStats[slot][5] = (short) ((n & 0x1f80000) >>> 19);
        batterStats[slot][2] = (short) ((n & 0x7fe00) >>> 9);
        batterStats[slot][6] = (short) (n & 0x1ff);

        int flags = data[offset++] & 255;
        batterStats[slot][8] = (short) ((flags & 0xfc) >>> 2);
        batterStats[slot][16] = (short) (flags & 0x3);
        batterStats[slot][9] = (short) (data[offset++] & 255);
        batterStats[slot][1] = (short) (data[offset++] & 255);
        batterStats[slot][3] = (short) (data[offset++] & 255);

        // Column 7 is what remains of column 6 after taking away columns 8, 9 and 0, and it can be
        // negative when those add up to more.
        batterStats[slot][7] = (short) (batterStats[slot][6] - batterStats[slot][8] - batterStats[slot][9] - batterStats[slot][0]);

        return offset;
    }

    public static void removeActor(Actor actor)// アクター登録解除
    {
        // The slot is picked by the actor's own index; registering another actor with the same
        // index replaces the earlier one.
        actorSlots[actor.index] = null;
    }

    public static void addActor(Actor actor)// アクター登録
    {
        actorSlots[actor.index] = actor;
    }

    private static void updateActors() {
        if (Actor.runnerCount > 0 && homeRunShowing == false) {
            for (int i = 1; i < 4; i++) {
                // Any base from 1 to 3 holding more than one runner resets the countdown to 2000.
                if (countRunnersAtBase(i, true) > 1) {
                    countdownMs = 2000;
                    break;
                }
            }
        }
        // Only the first 16 slots are updated; empty and hidden slots are skipped.
        for (int i = 0; i < 16; i++) {
            if (actorSlots[i] == null || actorSlots[i].visible == false) {
                continue;
            }
            actorSlots[i].update();
        }
    }

    private static void paintScene() {
        // Mask 0x101 equal to 257 means both bits 0x100 and 0x1 must be set; either one alone is
        // not enough.
        if (matchState == 3 && !userBatting
                && (ballSprite.stateFlags & 0x101) == 257) {
            // Actor.camX and camY are shifted right by 7 to reach the pixel units that scrollX and
            // scrollY use, so 128 camera units make one pixel.
            setAnimPosition(replayBuffer, (Actor.camX >> 7) - scrollX,
                    (Actor.camY >> 7) - scrollY);
            addToDrawList(replayBuffer, 1);
        }
        // Slots 0..15 of actorSlots are drawn in slot order, so a higher slot paints over a lower
        // one; null or invisible slots are skipped.
        for (int slot = 0; slot < 16; slot++) {
            if (actorSlots[slot] != null && actorSlots[slot].visible) {
                // When bit 0x1 of ballSprite.stateFlags is set, slot 0 is held back here and drawn after
                // the loop, so it ends up above every other slot.
                if (slot != 0 || (ballSprite.stateFlags & 0x1) == 0) {
                    actorSlots[slot].draw(screenGraphics);
                }
                // recordActor runs for each visible slot even when slot 0's draw was deferred.
                recordActor(slot);
            }
        }
        // This is the deferred draw of slot 0, but it is skipped when pitcherActor.animState[7] is 5
        // or the player is hidden.
        if (ballSprite != null && (ballSprite.stateFlags & 0x1) != 0
                && pitcherActor.animState[7] != 5 && ballSprite.visible) {
            actorSlots[0].draw(screenGraphics);
        }
        // processDrawList is called twice, first with a null Graphics and then with the screen, so the
        // first pass must accept null and do no drawing.
        processDrawList(null);
        processDrawList(screenGraphics);
        if (gameMode != 5
                && (matchState == 3 || matchState == 11)) {
            drawBaseMarkers();
        }
        if (gameMode != 5 && !homeRunShowing
                && (ballSprite.stateFlags & 0x400) == 0) {
            drawRunnerMinimap();
        }
        if (matchState == 3) {
            // The loop leaves slot at 10 when no actor matches, and that value is then passed to
            // drawOffscreenArrow.
            int slot = 1;
            if (userBatting) {
                if (batterRunnerActor != null) {
                    actors[6].paintModule(screenGraphics, 0,
                            batterRunnerActor.animState[2] - 7,
                            batterRunnerActor.animState[3] - 25, 0);
                }
            } else {
                // Marker above the first highlighted actor in slots 1..9
                for (; slot <= 9; slot++) {
                    Actor actor = actorSlots[slot];
                    // Only the first match in slots 1..9 gets the marker because of the break;
                    // every slot from 1 to 9 must be non-null, since the field reads here have no
                    // null check.
                    if (actor.selected || actor == cameraFocusActor
                            || actor.actionKind == 5
                            || ((ballSprite.stateFlags & 0x100) != 0
                                && saveSize == actor.teamId
                                && findControlledFielder() == 0)) {
                        int frame = 0;
                        if (actor.mirrored) {
                            // Frame 4 is the mirrored version of the marker.
                            frame = 4;
                        }
                        // The marker sits 7 pixels to the left of and 25 pixels above
                        // animState[2] and [3], which appear to be the actor's screen
                        // coordinates.
                        actors[6].paintModule(screenGraphics, frame,
                                actor.animState[2] - 7,
                                actor.animState[3] - 25, 0);
                        break;
                    }
                }
                if (!edgeArrowDrawn) {
                    drawOffscreenArrow(slot);
                }
            }
        }
        if (homeRunShowing) {
            // countdownMs (the countdown) is reset to 2000 on every frame while homeRunShowing holds, so it only starts
            // running down once homeRunShowing has cleared.
            countdownMs = 2000;
            if (!isAnimFinished(trophyColors)) {
                if (gameMode != 5) {
                    if (userBatting) {
                        if (panStepsLeft > 0) {
                            // These lines split the remaining distance to the camera target into
                            // panStepsLeft steps. The offsets 8192 and 7424 are 64 and 58 pixels in
                            // the scaled units; the same 64 and 58 are passed to updateCamera in
                            // tryPickoffThrow. The panStepsLeft > 0 guard prevents a division by zero.
                            panStepX = (panTargetActor.posX - 8192 - (
                                    scrollX << 7)) / panStepsLeft;
                            panStepY = (panTargetActor.posY - 7424 - (
                                    scrollY << 7)) / panStepsLeft;
                        }
                        orderRunners(1, true);
                    }
                    if (trophyColors[7] <= 5
                            && trophyColors[4] <= 12) {
                        // The shifted distance is scaled by 128/204, so a distance of 204 comes
                        // out as 128. The point (53760, 38400) is the same one that moveTo and
                        // posX/posY use elsewhere.
                        int distance = (ballSprite.distanceTo(53760, 38400) << 7) / 204;
                        int type = batterRunnerActor.playerId;
                        // Column 24 of batterStats is always added. The second term comes from
                        // batterStats column 0 when gameMode is 1 or lower, and from seasonBatterStats
                        // column 6 otherwise.
                        int rating = batterStats[type][24]
                                + (gameMode <= 1 ? batterStats[type][0] :
                                        seasonBatterStats[type][6]);
                        String string = "^";
                        // Each of the battedBallType values 1 to 3 picks its own heading string, and
                        // any other value falls through to the default.
                        switch (Actor.battedBallType) {
                            case 1: string = string + getString(14090282);
                                    break;
                            case 2: string = string + getString(14090283);
                                    break;
                            case 3: string = string + getString(14090284);
                                    break;
                            default: string = string + getString(14090285);
                                     break;
                        }
                        // The "^" and "~" prefixes and the "|" separators are markup read by
                        // drawTextBlock.
                        String text = string + "|~"
                                + rosterNames[type] + "|" + rating
                                    + ordinalSuffix(rating)
                                    + " " + getString(14090281) + "|"
                                    + distance + " " + getString(14090287);
                        setSmallFont();
                        drawFrame(screenGraphics, 6, 58, 115, 59, 0, true);
                        lastTouch.paletteIndex = battingSide;
                        lastTouch.paintFrame(screenGraphics, 1, 13, 70, 0, 0, 0);
                        drawTextBlock(text, 85, 69, 2, 1, false);
                    }
                }
                // The clip is limited to the top 58 rows so the trophyColors animation cannot draw over
                // the info box, which starts at y 58.
                screenGraphics.setClip(0, 0, 128, 58);
                setAnimPosition(trophyColors, 64, 48);
                updateAndDrawAnim(trophyColors, screenGraphics);
            } else {
                // When the trophyColors animation finishes, the game moves to state 32 if userBatting is
                // set and to state 23 otherwise; gameMode 5 keeps the current state.
                homeRunShowing = false;
                panelBlinkTimer = 0;
                stateTick = 0;
                if (gameMode != 5) {
                    if (userBatting) {
                        setState(32);
                    } else {
                        setState(23);
                    }
                }
            }
        }
    }

    private static void resetPitchActors() {
        ballSprite.resetState();
        if (matchState != 3) {
            if (pitcherActor != null) {
                playAnim(pitcherActor.animState, 1);
            }
            if (batterActor != null) {
                batterActor.standIdle();
            }
        }
    }

    public static int resolvePitch() {
        // When soundEnabled is set, flag 6 is raised on every update.
        if (soundEnabled) {
            playSound(6, true);
        }
        batterActor.active = true;
        // gameMode 5 (the home-run contest) skips the count logic and always returns 1 with
        // pendingState set to 22.
        if (gameMode == 5) {
            if (swingMissed) {
                recordContestOut();
            }
            pendingState = 22;
            return 1;
        }
        Actor actor = findLeadStealer();
        // While calledStrike is 1 the highlight is 0xFF0000 (red); otherwise it is 0x0000FF (blue).
        pitchMarkColor = Actor.calledStrike == 1
                ? 16711680 : 255;
        if (swingMissed || Actor.calledStrike == 1) {
            registerStrike();
            // After the third out the half inning ends with every actor inactive, and the method
            // returns 0.
            if (outCount == 3) {
                replayMode = true;
                nextBatter();
                deactivateAtBatActors();
                return 0;
            }
        } else {
            registerBall(actor);
            if (matchState == 36) {
                deactivateAtBatActors();
                return 0;
            }
        }
        if (userBatting) {
            stateTick = 0;
            if (batterActor.animState[5] == 4
                    || batterActor.animState[5] == 5) {
                batterActor.standIdle();
            }
        }
        if (strikeoutPending) {
            playAnim(panelStrikeoutAnim, 0);
            setAnimLoop(panelStrikeoutAnim, false);
            panelContent = 4;
            queueAnim(pitcherActor.animState, 5, false);
        }
        // A pending actor starts the next play. The method returns 0 and sets pendingState to
        // 3; without a pending actor it returns 1 and sets pendingState to 22.
        if (actor != null) {
            if (strikeoutPending) {
                strikeoutPending = false;
                nextBatter();
            }
            standDownFielders(false);
            actorSlots[2].mirrored = true;
            moveInfieldersToBases(false);
            if (actor.targetBase != 4) {
                if (actor.targetBase == 2) {
                    actorSlots[4].stateFlags = 32;
                    if (!userBatting) {
                        actorSlots[4].actionKind = 0;
                    }
                } else if (actor.targetBase == 3) {
                    actorSlots[5].stateFlags = 32;
                    if (!userBatting) {
                        actorSlots[5].actionKind = 0;
                    }
                }
            }
            if (userBatting) {
                if (actor.targetBase != 4) {
                    // Health loses 10% when seasonYear is 0 and 5% when seasonYear is 1. Integer division
                    // rounds the loss down, so health 95 with seasonYear 0 drops to 86. The value is
                    // read before throwToBase and written back after it, so throwToBase cannot
                    // overwrite it.
                    int health = actorSlots[2].health;
                    if (seasonYear == 0) {
                        health -= health * 10 / 100;
                    } else if (seasonYear == 1) {
                        health -= health * 5 / 100;
                    }
                    actorSlots[2].throwToBase(actor.targetBase);
                    actorSlots[2].health = health;
                    actorSlots[2].animState[5] = 0;
                    resetAnim(actorSlots[2].animState);
                } else {
                    actorSlots[2].setAction(4, false);
                }
                aimCamera(0, 0, ballSprite, false);
                setRunnersSelected(true, false);
            } else {
                clearFielderControl();
                Actor.shotHeight = 64;
                actorSlots[2].selected = true;
                actorSlots[2].priority = 2;
                actorSlots[2].posX = 53760;
                actorSlots[2].posY = 38400;
                aimCamera(0, 0, actorSlots[2], false);
            }
            // The ball is moved onto fielder slot 2, then hidden and made inactive, while pitcher
            // and batterActor are shown.
            ballSprite.posX = actorSlots[2].posX;
            ballSprite.posY = actorSlots[2].posY;
            Actor.cameraLocked = true;
            pitcherActor.active = true;
            pitcherActor.visible = true;
            batterActor.active = true;
            batterActor.visible = true;
            ballSprite.active = false;
            ballSprite.visible = false;
            Actor.posZ = 1920;
            fielderWaveTimer = -1;
            pendingState = 3;
            return 0;
        }
        // replayMode is only set when panelContent is not 4. panelContent 4 is the strikeout animation
        // started above.
        if (panelContent != 4) {
            replayMode = true;
        }
        pendingState = 22;
        return 1;
    }

    public static void deactivateAtBatActors() {
        batterActor.active = false;
        pitcherActor.active = false;
        ballSprite.active = false;
        ballSprite.visible = false;
    }

    /**
     * Each positive cell in columns 7..14 of the row uses up one of count, and the result is the
     * zero-based column of the last one consumed. If fewer than count cells are positive, the
     * result is 8, which is one past the last index. For example, with count 2 and positive cells
     * in columns 8 and 10, the result is 3.
     */
    private static int findNthPitch(int count, int row) {
        int remaining = count;
        int index = 0;
        for (int column = 7; column <= 14; column++) {
            if (remaining > 0 && pitcherStats[row][column] > 0) {
                remaining--;
                index = column - 7;
            }
        }
        if (remaining != 0) {
            index = 8;
        }
        return index;
    }

    private static void drawPitchMeters() {
        updateAndDrawAnim(pitchPowerMeter, screenGraphics);
        updateAndDrawAnim(pitchAccuracyMeter, screenGraphics);
    }

    private static void paintAccuracyText() {
        // When both bits 0x1 and 0x3 are set, the blinking PERFECT PITCH text below is shown
        // instead of these single results.
        if ((pitchBonusFlags & 0x3) != 3) {
            if ((pitchBonusFlags & 0x1) != 0) {
                drawTextLine("^PERFECT ACCURACY", 64,
                        pitchPowerMeter[3] + 14 + 15, 2, 1, screenGraphics);
            } else if ((pitchBonusFlags & 0x4) != 0) {
                drawTextLine("^GOOD ACCURACY", 64,
                        pitchPowerMeter[3] + 14 + 15, 2, 1, screenGraphics);
            } else if ((pitchBonusFlags & 0x2) != 0) {
                drawTextLine("^PERFECT POWER", 64,
                        pitchPowerMeter[3] + 14 + 15, 2, 1, screenGraphics);
            }
        }
        if (actorCount == 0) {
            drawTextLine("POWER", pitchPowerMeter[2] + 18,
                    pitchPowerMeter[3] + 14, 2, 0, screenGraphics);
        } else {
            drawTextLine("ACCURACY", pitchPowerMeter[2] + 18,
                    pitchPowerMeter[3] + 14, 2, 0, screenGraphics);
            actors[21].paintFrame(screenGraphics, 0, 43,
                    39, 0, 0, 0);
        }
        // (stateTick & 0x3) < 2 shows the text on two frames out of every four, which makes it
        // blink.
        if ((pitchBonusFlags & 0x3) == 3 && (stateTick & 0x3) < 2) {
            drawTextLine("^PERFECT PITCH", 64,
                    pitchPowerMeter[3] + 14 + 15, 2, 1, screenGraphics);
            actors[21].paintFrame(screenGraphics, 1,
                    43, 39, 0, 0, 0);
        }
    }

    private static void resetPitchMeters() {
        playAnim(pitchPowerMeter, 0);
        queueAnim(pitchAccuracyMeter, 1, false);
        setAnimPosition(pitchPowerMeter, 43, 39);
        setAnimPosition(pitchAccuracyMeter, 43, 39);
    }

    private static void setRunnersActive(boolean active) {
        for (int slot = 10; slot < 14; slot++) {
            if (actorSlots[slot] != null) {
                actorSlots[slot].active = active;
            }
        }
    }

    private static void setRunnersVisible(boolean visible) {
        for (int slot = 10; slot < 14; slot++) {
            if (actorSlots[slot] != null) {
                actorSlots[slot].visible = visible;
            }
        }
    }

    /**
     * This does the same as setRunnersActive; slots 10..13 hold the opponents.
     */
    private static void setOpponentsIdle(boolean active) {
        for (int slot = 10; slot < 14; slot++) {
            if (actorSlots[slot] != null) {
                actorSlots[slot].active = active;
            }
        }
    }

    private static void clearRunners() {
        for (int slot = 10; slot < 14; slot++) {
            actorSlots[slot] = null;
        }
        batterRunnerActor = null;
        Actor.battedBallType = 0;
    }

    public static void tryPickoffThrow() {
        int level;
        if (userBatting) {
            // On the userBatting path a pickoff throw is made only once ballY is over 10 frames
            // ahead of stateTick and leadStealerBase returns a non-zero base; otherwise the
            // method returns without changing state.
            if (ballY - stateTick > 10
                    && (level = leadStealerBase()) != 0) {
                standDownFielders(false);
                actorSlots[1].mirrored = true;
                ballSprite.posX = actorSlots[1].posX;
                ballSprite.posY = actorSlots[1].posY;
                activateFielderRange(1, 9);
                fielderWaveTimer = -1;
                moveInfieldersToBases(true);
                actorSlots[1].throwToBase(level);
                cameraFocusActor = ballSprite;
            } else {
                return;
            }
        } else if ((keysPressed & 0x1801) != 0) {
            standDownFielders(false);
            moveInfieldersToBases(true);
            activateFielderRange(1, 9);
            fielderWaveTimer = -1;
            clearBallHolder();
            actorSlots[1].mirrored = true;
            ballSprite.posX = actorSlots[1].posX;
            ballSprite.posY = actorSlots[1].posY;
            ballSprite.active = true;
            Actor.shotHeight = 115;
            if ((keysPressed & 0x800) != 0) {
                actorSlots[1].moveTo(72192, 32128);
                actorSlots[1].throwToBase(1);
                actorSlots[1].animState[7] = 4;
            } else {
                if ((keysPressed & 0x1) != 0) {
                    actorSlots[1].moveTo(53760, 26112);
                    level = 2;
                } else {
                    actorSlots[1].moveTo(35328, 32128);
                    level = 3;
                }
                actorSlots[1].throwToBase(level);
            }
            for (int slot = 10; slot < 14; slot++) {
                Actor actor = actorSlots[slot];
                if (actor != null
                        && (actor.stateFlags & 0x18) != 0) {
                    // Runners with stateFlags bits 0x18 set are also marked with 0x800 when the
                    // throw starts.
                    actor.stateFlags |= 2048;
                }
            }
            setAnimFrame(actorSlots[1].animState, actorSlots[1]
                    .animState[6], 2, 0, false);
            queueAnim(actorSlots[1].animState, -1, false);
            panelBlinkTimer = 0;
            aimCamera(0, 0, ballSprite, false);
            panStepsLeft = 0;
            updateCamera(64, 58);
        } else {
            return;
        }
        setState(3);
    }

    private static void settleRunnersOnBases() {
        Actor actor = findRunnerOnBase(1, null);
        if (actor != null) {
            actor.placeOnBase(1);
        }
        actor = findRunnerOnBase(2, null);
        if (actor != null) {
            actor.placeOnBase(2);
        }
        actor = findRunnerOnBase(3, null);
        if (actor != null) {
            actor.placeOnBase(3);
        }
        actor = findRunnerOnBase(4, null);
        if (actor != null) {
            removeActor(4);
        }
    }

    /**
     * Only slots 1 to 3 spawn, and a slot spawns only if it is not already filled. The point in
     * each slot matches the one tryPickoffThrow uses for bases 1 to 3.
     */
    private static void spawnActor(int slot) {
        Actor actor = null;
        if (slot == 1) {
            if (findRunnerOnBase(1, null) == null) {
                actor = new Actor(10, 72192, 32128, 0,
                        0, true, true);
                actor.currentBase = 1;
                actor.targetBase = 2;
                actor.actionKind = 3;
                actor.stateFlags = 4;
                actor.lifeSpan = 372;
                actor.armTime = 0;
                actor.playerId = 11;
                actor.range = 2;
                actor.baseProgress = 128;
            } else {
                return;
            }
        } else if (slot == 2) {
            if (findRunnerOnBase(2, null) == null) {
                actor = new Actor(10, 53760, 26112, 0,
                        0, true, true);
                actor.currentBase = 2;
                actor.targetBase = 3;
                actor.actionKind = 3;
                actor.stateFlags = 4;
                actor.lifeSpan = 376;
                actor.armTime = 0;
                actor.playerId = 2;
                actor.range = 4;
                actor.baseProgress = 256;
            } else {
                return;
            }
        } else if (slot == 3) {
            if (findRunnerOnBase(3, null) == null) {
                actor = new Actor(10, 35328, 32128, 0,
                        0, true, true);
                actor.currentBase = 3;
                actor.targetBase = 4;
                actor.actionKind = 3;
                actor.stateFlags = 4;
                actor.lifeSpan = 376;
                actor.armTime = 0;
                actor.playerId = 1;
                actor.baseProgress = 384;
                actor.range = 8;
            } else {
                return;
            }
        } else {
            return;
        }
        actor.spawn();
    }

    private static void removeActor(int slot) {
        Actor actor = findRunnerOnBase(slot, null);
        if (actor != null) {
            // The batter-runner reference is cleared before the actor is discarded, so batterRunnerActor never
            // points at a removed actor.
            if (actor == batterRunnerActor) {
                batterRunnerActor = null;
            }
            removeActor(actor);
        }
    }

    public static void startFieldViewTransition() {
        batterActor.animState[12] = 2;
        ballSprite.animState[12] = 2;
        ballSprite.active = false;
        clearScreen(16777215);
        stateTick = 0;
        setState(9);
    }

    private static void initStars() {
        starX = new short[60];
        starY = new short[60];
        starSpeedX = new byte[60];
        starSpeedY = new byte[60];
        palette = new int[60];
        // The fixed seed gives the same star layout on every run.
        random = new Random(184594741L);
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 can be negative, so Math.abs folds x into 0..127 and y into 0..115,
            // where 134 - 18 is the play height.
            starX[i] = (short) Math.abs(random.nextInt()
                    % 100 * 128 / 100);
            starY[i] = (short) Math.abs(random.nextInt()
                    % 100 * (134 - 18) / 100);
            // No abs is taken here, so the starting X speed can range from -1 to 7.
            starSpeedX[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            starSpeedY[i] = (byte) Math.abs(6
                    + random.nextInt() % 100 * 6 / 100);
            palette[i] = random.nextInt() % 16777215;
        }
    }

    private static void updateStars() {
        for (int i = 0; i < 60; i++) {
            int roll = 0;
            if (i % 9 == 0) {
                // Only every ninth star draws a new roll; the others keep roll 0, which gives
                // choice 0 and so slows them by one, down to a floor of 0.
                roll = random.nextInt();
            }
            starY[i] += starSpeedY[i];
            if (starY[i] > 134 - 18) {
                starY[i] = 0;
            }
            starX[i] += starSpeedX[i];
            // The inner check after setting x to 0 can never pass. X speed is capped at 4, but a
            // negative starting speed can still make x go below 0.
            if (starX[i] > 128) {
                starX[i] = 0;
                if (starX[i] < 0) {
                    starX[i] += 128;
                }
            }
            int choice = roll % 10;
            if (choice > 8) {
                starSpeedX[i] = (byte) Math.min(starSpeedX[i] + 1, 4);
            } else if (choice < 2) {
                starSpeedX[i] = (byte) Math.max(starSpeedX[i] - 1, 0);
            }
            screenGraphics.setColor(palette[i]);
            int width = Math.abs(random.nextInt() % 4) + 1;
            int height = Math.abs(random.nextInt() % 4) + 1;
            screenGraphics.fillRect(starX[i], starY[i], width, height);
        }
    }

    private static void releaseStars() {
        starX = null;
        starY = null;
        starSpeedX = null;
        starSpeedY = null;
        palette = null;
        random = null;
    }

    private static boolean playIntro() {
        // With resumedFromHide set, the method only redraws the backdrop and keeps counting frames, and it
        // always returns true.
        if (resumedFromHide) {
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            stateTick++;
            return true;
        }
        // Once frame 19 is reached the intro is over, and the method returns true without drawing.
        if (stateTick >= 19 && !resumedFromHide) {
            stateTick++;
            return true;
        }
        // Frame 0 draws the whole backdrop once into backBuffer, with playSound(15) presumably
        // marking it for use; later frames only blit that image and draw overlays on top.
        if (stateTick == 0) {
            // Build the intro backdrop once into the background image
            releaseResource(44);
            loadPalette();
            requestResource(61);
            updateResources();
            actors[23] = loadLayer(0, 0, false);
            actors[25] = loadLayer(209, 0, false);
            lastTouch = loadLayer(28, 0, false);
            beginBackBufferDraw(13);
            screenGraphics.setClip(0, 0, 128, 134 - 18);
            setSmallFont();
            fillGradient(screenGraphics, 0, 0, 128, 24,
                    10855076, 12697280, 24);
            fillGradient(screenGraphics, 0, 150, 128, 7,
                    11118248, 14342105, 24);
            fillGradient(screenGraphics, 0, 145, 128, 38,
                    14276312, 11578799, 24);
            fillGradient(screenGraphics, 0, 99, 128, 116 - 99, 11578799,
                    7499633, 24);
            actors[23].paintFrame(screenGraphics, 1, 64, 37, 0, 0, 0);
            actors[23].paintFrame(screenGraphics, 1, 64, 145, 0, 0, 0);
            screenGraphics.drawImage((Image) resources[61], 0,
                    23, 20);
            actors[23].paintFrame(screenGraphics, 0, -10, 100, 0, 0, 0);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(45, 61, 85, 39);
            screenGraphics.setColor(13152384);
            screenGraphics.fillRect(46, 62, 83, 37);
            drawInset(screenGraphics, 47, 63, 81, 35);
            drawTextBlock(getString(14352423), 48, 64, 2, 0, false);
            actors[25].paintFrame(screenGraphics, 0, 64, 1, 0, 0, 0);
            popGraphics();
            playSound(15, true);
        }
        if (stateTick < 19) {
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        }
        if (stateTick == 18) {
            beginBackBufferDraw(12);
        }
        int fadeStep = 0;
        if (stateTick >= 5) {
            fadeStep = Math.min(stateTick - 5, 5);
        }
        if (stateTick >= 11) {
            // The slide-in moves 25 pixels per frame from frame 11 and stops at 75 from frame 13
            // onward.
            int offset = Math.min(stateTick - 10, 3) * 25;
            actors[25].flipped = true;
            actors[25].paintModule(screenGraphics, 1, offset - 76,
                    23, 2);
            actors[25].paintModule(screenGraphics, 1, 128 - offset, 48, 1);
            actors[25].flipped = false;
        }
        if (stateTick >= 14) {
            // The two side labels are loaded once from resource 116, which is then released.
            if (teamNames == null) {
                requestResource(116);
                updateResources();
                teamNames = new String[2];
                teamNames[awaySide]
                        = getString(7602176 + matchTeams[awaySide]);
                teamNames[homeSide] = getString(7602176
                        + matchTeams[homeSide]);
                releaseResource(116);
            }
            drawTextLine("^" + teamNames[awaySide], 30, 25, 2, 1, screenGraphics);
            drawTextLine("^" + teamNames[homeSide], 98, 50, 2, 1, screenGraphics);
            actors[25].paintFrame(screenGraphics, 1, 69, 43, 0, 0, 0);
        }
        stateTick++;
        // At frame 19 the last image is drawn and the intro resources and sprites 23 and 25 are
        // freed.
        if (stateTick == 19) {
            popGraphics();
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            releaseResource(61);
            actors[23] = null;
            actors[25] = null;
        }
        return false;
    }

    private static void drawBaseMarkers() {
        if (!calledBaseOnScreen && umpireCall != 0) {
            drawTileGrid(15, 15);
            setAnimPosition(logoColors, 3 + 33, 42);
            updateAndDrawAnim(logoColors, screenGraphics);
        }
        // BASE_MARKERS row 0 is null, so bases are read from 1 to 4. Each row holds x, y and a sprite
        // frame, and the base matching highlightedBase shows the logoColors animation instead of its
        // sprite.
        for (int base = 1; base <= 4; base++) {
            int x = BASE_MARKERS[base][0] - scrollX;
            int y = BASE_MARKERS[base][1] - scrollY;
            int frame = BASE_MARKERS[base][2];
            if (isNearScreen(base)) {
                if (highlightedBase != base) {
                    actors[8].paintFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    recordSprite(8, x, y, 255, frame);
                } else {
                    setAnimPosition(logoColors, x, y);
                    updateAndDrawAnim(logoColors, screenGraphics);
                    recordAnimation(logoColors);
                }
            }
        }
    }

    private static void resetBaseMarkers() {
        highlightedBase = 1;
        umpireCall = 0;
        calledBaseOnScreen = true;
        queueAnim(logoColors, 0, true);
    }

   // Picks the base nearest the ball and queues the call's animation frame there.
   public static void showUmpireCall(int call) {
      resetBaseMarkers();
      highlightedBase = nearestBaseToBall();
      umpireCall = call;
      int frame = 0;
      // When the base is not on screen there is no per-base frame, and calledBaseOnScreen is cleared.
      // highlightedBase keeps the base number either way.
      if(!isNearScreen(highlightedBase)) {
         if(call == 1) {
            frame = 6;
         } else if(call == 2) {
            frame = 14;
         }

         calledBaseOnScreen = false;
      } else {
         boolean leftSide = false;
         if(highlightedBase == 1 && call == 1) {
            frame = 2;
         } else if(highlightedBase == 1 && call == 2) {
            frame = 10;
         } else if(highlightedBase == 2 && call == 1) {
            frame = 6;
         } else if(highlightedBase == 2 && call == 2) {
            frame = 14;
         } else if(highlightedBase == 3 && call == 1) {
            frame = 8;
            leftSide = true;
         } else if(highlightedBase == 3 && call == 2) {
            frame = 16;
            leftSide = true;
         } else if(highlightedBase == 4 && call == 1) {
            frame = 2;
         } else if(highlightedBase == 4 && call == 2) {
            frame = 10;
         }

         // Base x-coordinate minus scrollX gives its horizontal position on the screen. The limits
         // 13 and 103 sit near the edges of the 128-pixel view, so the extra frame is used when
         // the base is near the side it faces.
         int screenOffset = BASE_MARKERS[highlightedBase][0] - scrollX;
         // The frame is incremented only when a left-facing base is near the left edge or a
         // right-facing base is near the right edge. For example, base 3 at x 264 with scrollX 255
         // gives an offset of 9, which is at most 13, so the frame becomes 9 or 17.
         if(leftSide && screenOffset <= 13 || !leftSide && screenOffset >= 103) {
            ++frame;
         }
      }

      // Flag 3 belongs to grid mode 1, and flag 4 is used for every other mode.
      playSound(call == 1?3:4, true);
      queueAnim(logoColors, frame, false);
   }

   private static int nearestBaseToBall() {
      int base;
      // posX and posY are fixed point with 7 fractional bits, so a shift by 7 gives world pixels.
      // For example, a posX of 45056 is pixel 352. The x bands are checked first, so base 2 or 4
      // is chosen by y only when x is between 352 and 508.
      if(ballSprite.posX >> 7 < 352) {
         base = 3;
      } else if(ballSprite.posX >> 7 > 508) {
         base = 1;
      } else if(ballSprite.posY >> 7 < 253) {
         base = 2;
      } else {
         base = 4;
      }

      return base;
   }

   private static boolean isNearScreen(int base) {
      int baseX = BASE_MARKERS[base][0];
      int baseY = BASE_MARKERS[base][1];
      boolean visible;
      // The box tests the base against the 128x116 view with a margin. It allows 16 px on each
      // side horizontally, 3 px below the base and 31 px above it, so a base that is partly
      // visible still counts.
      if(baseX + 16 >= scrollX && baseX - 16 <= scrollX + 128 && baseY + 3 >= scrollY && baseY - 31 <= scrollY + 116) {
         visible = true;
      } else {
         visible = false;
      }

      return visible;
   }

   private static void drawTileGrid(int x, int y) {
      // The clip is reset to the full 128x116 play area before and after drawing. Any earlier or
      // later partial clip therefore cannot cut off the 4x4 block of 8-pixel tiles.
      screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
      int tileY = y;
      drawShadowRect(screenGraphics, x, y, 32, 32);

      for(int row = 0; row < 4; ++row) {
         int tileX = x;

         for(int column = 0; column < 4; ++column) {
            // The source tiles are the 4x4 block starting at column 54, row 22. The grid covers a
            // 32x32 area, which matches the shadow rect.
            drawTile(54 + column, 22 + row, screenGraphics, tileX, tileY);
            tileX += 8;
         }

         tileY += 8;
      }

      screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
   }

   private static void endDerbyRound() {
      pauseAllowed = false;
      advanceRound();
      resetBattingView();
      matchState = 42;
   }

   private static void rankDerbyResults() {
      pauseAllowed = false;
      pitcherActor.dirty = true;
      pitcherActor.active = false;
      queueAnim(pitcherActor.animState, 1, false);
      batterActor.dirty = true;
      batterActor.active = false;
      batterActor.standIdle();
      // When contestOver is false the ranking uses the previous round, contestRound - 1.
      rankContestEntrants(contestOver?(int)contestRound:contestRound - 1);
      screenDrawn = false;
      setState(43);
   }

   private static void updateContestResults() {
      pauseAllowed = false;
      if(!screenDrawn) {
         repaintStadiumBackdrop(true, 116);
         drawTextLine(getString(14286860), 64, 109, 2, 1, screenGraphics);
         drawTitledFrame(screenGraphics, 3, 2, 122, 111, 0, getString(13828120), 1, !screenDrawn);
         drawContestTable(8, 21, 111, 81);
         deactivateAtBatActors();
         batterActor.dirty = false;
         pitcherActor.dirty = false;
      }

      if(keysPressed != 0) {
         // The contest goes to state 45, the next round's intro, instead of the results. This
         // happens when the contest is not over and the user's hitter reached the latest round.
         if(!contestOver && contestRoundReached(contestHitter) >= contestRound - 1) {
            resetContestAtBat(-1);
            setState(45);
            redrawScene = false;
            return;
         }

         setBackBufferLayout(0);
         int nextState;
         if(hitterWonContest()) {
            loadScreenImage(0);
            nextState = 40;
         } else {
            requestResource(72);
            loadScreenImage(1);
            stateTick = 90;
            nextState = 44;
         }

         setState(nextState);
      }

   }

   private static void updateContestLossScreen() {
      pauseAllowed = false;
      drawFinalScore();
   }

   private static void refreshScreen() {
      pauseAllowed = false;
      paintFrame(false);
   }

   private static void updatePitchSelect() {
      boolean selected = false;
      int slot;
      // Each key mask joins a direction bit with its keypad twin, so both ways of pressing up,
      // left, right or down choose the same slot. findNthPitch returning 8 means there is no slot
      // for that direction. A slot with a pitchShares value of zero cannot be chosen.
      if((keysPressed & 262152) != 0) {
         if((slot = findNthPitch(1, currentPitcher)) != 8 && pitchShares[slot] != 0) {
            ballSprite.state = slot;
            // Only slot states 0 through 8 count as a selection, and only a selection moves on to
            // state 19.
            if(ballSprite.state >= 0 && ballSprite.state <= 8) {
               selected = true;
            }
         }
      } else if((keysPressed & 524320) != 0) {
         if((slot = findNthPitch(2, currentPitcher)) != 8 && pitchShares[slot] != 0) {
            ballSprite.state = slot;
            if(ballSprite.state >= 0 && ballSprite.state <= 8) {
               selected = true;
            }
         }
      } else if((keysPressed & 1048704) != 0) {
         if((slot = findNthPitch(3, currentPitcher)) != 8 && pitchShares[slot] != 0) {
            ballSprite.state = slot;
            if(ballSprite.state >= 0 && ballSprite.state <= 8) {
               selected = true;
            }
         }
      } else if((keysPressed & 2097664) != 0 && (slot = findNthPitch(4, currentPitcher)) != 8 && pitchShares[slot] != 0) {
         ballSprite.state = slot;
         if(ballSprite.state >= 0 && ballSprite.state <= 8) {
            selected = true;
         }
      }

      paintFrame(false);
      if(!screenDrawn) {
         panelDrawn = false;
      }

      screenDrawn = true;
      if(selected) {
         stateTick = 0;
         setState(19);
      }

   }

   private static void flashChosenPitch() {
      // The cursor is drawn for the first 6 ticks of stateTick only, which makes it blink as
      // stateTick counts up. When no slot matches ballSprite.state, the clip is left unchanged.
      if(stateTick <= 5) {
         Graphics g;
         int clipLeft;
         int clipTop;
         if(ballSprite.state == findNthPitch(1, currentPitcher)) {
            g = screenGraphics;
            // The base x is 90 or 6, depending on the side the player actor is on. The four clips
            // are small boxes above, left of, right of and below a 32-wide area starting at that
            // x.
            clipLeft = (batterActor.handedness == 0?90:6) + 16 - 4;
            clipTop = 67;
            g.setClip(clipLeft, clipTop, 9, 7);
         } else if(ballSprite.state == findNthPitch(2, currentPitcher)) {
            g = screenGraphics;
            clipLeft = (batterActor.handedness == 0?90:6) - 2 - 4 - 2;
            clipTop = 87;
            g.setClip(clipLeft, clipTop, 7, 9);
         } else if(ballSprite.state == findNthPitch(3, currentPitcher)) {
            g = screenGraphics;
            clipLeft = (batterActor.handedness == 0?90:6) + 32 + 1;
            clipTop = 87;
            g.setClip(clipLeft, clipTop, 7, 9);
         } else if(ballSprite.state == findNthPitch(4, currentPitcher)) {
            g = screenGraphics;
            clipLeft = (batterActor.handedness == 0?90:6) + 16 - 4;
            clipTop = 108;
            g.setClip(clipLeft, clipTop, 9, 7);
         }

         repaintStadiumBackdrop(false, 116);
      }

      paintFrame(false);
      if(!screenDrawn) {
         panelDrawn = false;
      }

      screenDrawn = true;
   }

   private static void updatePitchAim() {
      // The limits are fixed point with 7 fractional bits, so 5760 is pixel 45 and 10624 is pixel
      // 83. The allowed x range is widened by 10 pixels toward the player actor's side: it starts
      // at pixel 35 on side 0 and ends at pixel 93 otherwise.
      int minX = 5760;
      int maxX = 10624;
      if(batterActor.handedness == 0) {
         minX = 4480;
      } else {
         maxX = 11904;
      }

      // The 8x8 cells under the old pointer position and its row-105 marker are redrawn before the
      // pointer moves. This erases the previous marker.
      drawBuffered(screenGraphics, pitchAimX - 512 >> 7, pitchAimY - 512 >> 7, 8, 8, 0, 0);
      drawBuffered(screenGraphics, pitchAimX - 512 >> 7, 105, 8, 8, 0, 0);
      paintFrame(false);
      if(!screenDrawn) {
         panelDrawn = false;
      }

      screenDrawn = true;
      ++stateTick;
      // keysHeld is ORed into the key state, so it can drive the pointer the same way a held key
      // does.
      if(((keysPressed | keysHeld) & 262152) != 0) {
         pitchAimY -= 320;
      } else if(((keysPressed | keysHeld) & 524320) != 0) {
         pitchAimX -= 320;
      } else if(((keysPressed | keysHeld) & 1048704) != 0) {
         pitchAimX += 320;
      } else if(((keysPressed | keysHeld) & 2097664) != 0) {
         pitchAimY += 320;
      } else if(((keysPressed | keysHeld) & 4) != 0) {
         // Diagonal steps use 226, which is close to 320 divided by the square root of 2. This
         // makes a diagonal move about as long as a straight one of 320, which is 2.5 pixels.
         pitchAimY -= 226;
         pitchAimX -= 226;
      } else if(((keysPressed | keysHeld) & 16) != 0) {
         pitchAimY -= 226;
         pitchAimX += 226;
      } else if(((keysPressed | keysHeld) & 256) != 0) {
         pitchAimY += 226;
         pitchAimX -= 226;
      } else if(((keysPressed | keysHeld) & 1024) != 0) {
         pitchAimY += 226;
         pitchAimX += 226;
      }

      if(pitchAimX < minX) {
         pitchAimX = minX;
      } else if(pitchAimX > maxX) {
         pitchAimX = maxX;
      }

      // The y range is pixels 59 to 97, in fixed point with 7 fractional bits.
      if(pitchAimY < 7552) {
         pitchAimY = 7552;
      } else if(pitchAimY > 12416) {
         pitchAimY = 12416;
      }

      // On confirm, the player is sent toward the pointer and the aim state is reset. The
      // follow-up action is queued through pendingState instead of calling setState directly.
      if((keysPressed & 4194368) != 0) {
         ballSprite.setPlayMode(2);
         ballSprite.targetX = pitchAimX;
         ballSprite.targetY = pitchAimY;
         batterActor.active = true;
         stateTick = 0;
         screenDrawn = false;
         replayMode = false;
         pitchMarkColor = -1;
         actorCount = 0;
         pitchBonusFlags = 0;
         pitchTotalScore = 0;
         actors[22].paletteIndex = 0;
         initAnimState(pitchPowerMeter);
         initAnimState(pitchAccuracyMeter);
         resetPitchMeters();
         fadeStep += 5;
         pendingState = 48;
      }

   }

   private static void updatePitchMeterScreen() {
      drawBuffered(screenGraphics, 31, 29, 36, 41, 0, 0);
      drawBuffered(screenGraphics, 0, 0, 0, 0, 0, 0);
      paintFrame(false);
      screenDrawn = true;
   }

   private static void updatePitchDelivery() {
      ++stateTick;
      if(stateTick <= 14) {
         drawBuffered(screenGraphics, 31, 29, 36, 41, 0, 0);
      }

      paintFrame(false);
      // After three outs the half inning is settled, but only once any effect has ended. When the
      // game is decided, the outcome branches on teamRuns[0] against teamRuns[1]; otherwise play
      // goes to state 10.
      if(outCount == 3) {
         if(!effectPlaying) {
            if(gameDecided) {
               outCount = 0;
               if(teamRuns[0] > teamRuns[1]) {
                  setState(37);
               } else {
                  setState(38);
               }
            } else {
               setState(10);
            }
         }
      } else if(stateTick == 9) {
         pitcherActor.state = 1;
      }

      screenDrawn = true;
   }

   private static void updateAfterPitch() {
      paintFrame(false);
      screenDrawn = true;
      if(gameMode != 5) {
         // The count box is redrawn on a 10-tick cycle: cleared at tick 5 and, at tick 0, filled
         // with the outs, strikes or balls picked by ballX, so it blinks every 5 ticks.
         int tick = stateTick++ % 10;
         if(tick == 5) {
            redrawCountCell(0);
         } else if(tick == 0) {
            int rank;
            if(ballX > 5) {
               rank = 1;
            } else if(ballX > 3) {
               rank = 4;
            } else {
               rank = 2;
            }

            redrawCountCell(rank);
         }
      }

      if(pitcherActor.finished) {
         playAnim(pitcherActor.animState, 1);
         replayMode = false;
         swingMissed = false;
         pitchMarkColor = -1;
         if(strikeoutPending) {
            countdownMs = 3000;
            stateTick = 0;
            strikeoutPending = false;
            batterActor.standIdle();
            nextBatter();
            placeBatter();
            startIntro(0);
         } else if(batterActor.animState[5] != 6 || batterActor.animState[5] == 6 && isAnimFinished(batterActor.animState)) {
            if(userBatting) {
               pendingState = 6;
            } else {
               setState(18);
            }

            screenDrawn = false;
         }

         Actor.pendingTarget = null;
      }

   }

   private static void startGame() {
      setLargeFont();
      setBatterPitcherVisible(true);
      pitcherActor.dirty = true;
      batterActor.dirty = true;
      settleRunnersOnBases();
      effectPlaying = false;
      setRunnersActive(false);
      ballSprite.resetState();
      actorSlots[15].finished = true;
      countdownMs = 3000;
      stateTick = 0;
      actors[22].paletteIndex = 0;
      // The contest places no pitcher and has no at-bat intro: its next pitch comes as after a
      // pitch (state 6, then the panel of state 61).
      setState(gameMode == 5 ? 6 : 16);
      if(!introScrollDone) {
         if(gameMode != 5) placePitcher();
         placeBatter();
      }

      playAnim(pitcherActor.animState, 1);
      paintFrame(!introScrollDone);
   }

   private static void updateRunnerMenu() {
      demoMode = true;
      paintFrame(false);
      // occupiedBasesMask is built only once per selection, from slots 1 to 3. Bit n is set when
      // findRunnerOnBase finds an actor in slot n. With no actors the menu is skipped.
      if(occupiedBasesMask == 0) {
         for(int slot = 1; slot <= 3; ++slot) {
            if(findRunnerOnBase(slot, null) != null) {
               occupiedBasesMask |= 1 << slot;
            }
         }

         stealRunnersMask = 0;
         if(occupiedBasesMask == 0) {
            setState(61);
            return;
         }
      }

      drawSidePanel(3, 41, 45, 65, 2, false);
      if((keysPressed & 2048) != 0) {
         // Each key toggles one slot's bit, ANDed with occupiedBasesMask, so slots without an actor
         // can never be toggled.
         stealRunnersMask ^= 2 & occupiedBasesMask;
      }

      if((keysPressed & 1) != 0) {
         stealRunnersMask ^= 4 & occupiedBasesMask;
      }

      if((keysPressed & 4096) != 0) {
         stealRunnersMask ^= 8 & occupiedBasesMask;
      }

      ++stateTick;
      // The menu closes on its own after 40 ticks, or earlier on confirm.
      if(stateTick == 40 || (keysPressed & 4194368) != 0) {
         stateTick = 0;
         setState(61);
      }

      screenDrawn = true;
   }

   private static void startRunnerSteals() {
      for(int slot = 1; slot <= 3; ++slot) {
         if((stealRunnersMask & 1 << slot) != 0) {
            findRunnerOnBase(slot, null).startSteal();
         }
      }

      stealRunnersMask = 0;
      occupiedBasesMask = 0;
   }

   private static void updatePrePitchPanel() {
      demoMode = true;
      paintFrame(false);
      ++stateTick;
      if(stateTick == 40 || (keysPressed & 4194368) != 0) {
         stateTick = 0;
         setState(7);
      }

      screenDrawn = true;
   }

   private static void updateBeforePitch() {
      ++stateTick;
      paintFrame(false);
      if(gameMode != 5 && outCount == 3) {
         if(!effectPlaying) {
            if(gameDecided) {
               outCount = 0;
               if(teamRuns[0] > teamRuns[1]) {
                  setState(37);
               } else {
                  setState(38);
               }
            } else {
               setState(10);
            }
         }
      } else if(gameMode == 5 && !effectPlaying && contestOuts >= contestOutLimit) {
         setState(46);
      } else {
         if(stateTick == 1) {
            batterActor.active = true;
            // On the first tick a time limit is rolled. It is 2 in mode 5; otherwise it is 15 plus
            // a value from 0 to 15, because of Math.abs of a remainder by 16.
            ballY = gameMode == 5?2:15 + Math.abs(gameRandom.nextInt() % 16);
         }

         if(pitcherActor.state != 2) {
            // The pitcher's wait ends when the batter is not in animation 0 or 6 and a time limit
            // has run out. In mode 5 that means 40 ticks with no effect playing. In other modes it
            // means passing ballY, with 150 as a hard cap.
            if(batterActor.animState[5] != 0 && batterActor.animState[5] != 6 && (gameMode == 5 && !effectPlaying && stateTick >= 40 || gameMode != 5 && (stateTick > ballY || stateTick > 150))) {
               pitcherActor.state = 1;
               pitchMarkColor = -1;
               replayMode = false;
               screenDrawn = false;
               swingMissed = false;
               Actor.velX = 0;
               Actor.velY = 0;
               Actor.velZ = 0;
               startRunnerSteals();
            } else {
               if(pitcherActor.animState[5] != 3 || isAnimFinished(pitcherActor.animState)) {
                  // While the partner waits, about 5 percent of idle restarts choose animation 3
                  // instead of 1.
                  if(Math.abs(gameRandom.nextInt() % 100) < 5) {
                     queueAnim(pitcherActor.animState, 3, false);
                  } else {
                     queueAnim(pitcherActor.animState, 1, false);
                  }
               }

               screenDrawn = true;
            }
         } else {
            screenDrawn = true;
         }
      }

      screenDrawn = true;
   }

   private static void updateFieldViewTransition() {
      if(backBufferLayout == 0) {
         drawStadiumBackdrop(true);
      }

      ++stateTick;
      if(stateTick == 1) {
         playSound(5, true);
         restoreBackdropArea(0, 0, 128, 40);
      }

      // The first 4 ticks hold the loading view. Zoom is saved when state 11 is first entered and
      // restored here, before the stage is reloaded.
      if(stateTick > 4) {
         ballSprite.homeX = Actor.defaultHomeX;
         ballSprite.homeY = Actor.defaultHomeY;
         Actor.zoom = Actor.savedZoom;
         setBatterPitcherVisible(false);
         resetBattingView();
         nextRound();
         if(gameMode != 5) {
            batterRunnerActor = new Actor(10, 53760, 38400, 0, 0, true, true);
         }

         ballSprite.setPlayMode(4);
         ballSprite.state = 9;
         // Both the batter-runner and the ball start at the same fixed-point spot, 53760 and
         // 38400, which is pixel 420, 300.
         ballSprite.posX = 53760;
         ballSprite.posY = 38400;
         Actor.posZ = 1920;
         ballSprite.active = true;
         ballSprite.launchPendingHit();
         ballSprite.animState[12] = 1;
         batterActor.animState[12] = 1;
         setRunnersSelected(false, false);
         setOpponentsIdle(true);
         aimCamera(0, 0, ballSprite, false);
         setState(2);
         redrawScene = false;
      } else {
         screenDrawn = false;
         paintFrame(true);
         if(ballSprite.state != 11) {
            setRunnersVisible(false);
            setOpponentsIdle(false);
            Actor.savedZoom = Actor.zoom;
            ballSprite.state = 11;
            ballSprite.active = true;
            ballSprite.animState[12] = 1;
            batterActor.animState[12] = 1;
         }
      }

   }

   private static void updatePitcherIntro() {
      pinchRunnerUsed = false;
      demoMode = true;
      if(!introScrollDone) {
         paintFrame(true);
         ++stateTick;
         // The intro waits for the camera to scroll down from -26 to 0 and for the player actor to
         // reach animation 1. scrollY is then snapped to 0.
         if(scrollY == -26) {
            queueAnim(batterActor.animState, 0, false);
         }

         if(scrollY >= 0 && batterActor.animState[5] == 1) {
            introScrollDone = true;
            screenDrawn = false;
            stateTick = 0;
            scrollY = 0;
            setBackBufferLayout(0);
         }

      } else {
         playAnim(pitcherActor.animState, 1);
         if(fieldingSide == 1) {
            if(pitcherSlots[1] == -1) {
               tryCpuSubstitution();
               redrawScene = false;
               return;
            }
         } else if(pitcherSlots[0] == -1) {
            pickedRow = -1;
            menuCursor[0] = -1;
            menuCursor[1] = 0;
            cursorRows[0] = -1;
            cursorRows[1] = 0;
            listTops[1] = 0;
            listSizes[0] = 1;
            focusedColumn = 1;
            if(bullpenIds[0] != null) {
               // listSizes[1] holds the bullpen size. The count is narrowed through byte, so
               // more than 127 entries would wrap.
               listSizes[1] = (short) bullpenIds[0].length;
            }

            screenTitle = getString(14024706);
            requestResource(219);
            updateResources();
            setState(28);
            redrawScene = true;
            return;
         }

         paintFrame(false);
         if(!screenDrawn && matchState == 16) {
            beginBackBufferDraw(3);
            drawPitcherIntroPanel(1, 50);
            popGraphics();
            int panelX = batterActor.handedness == 0?63:1;
            drawBuffered(screenGraphics, panelX, 50, 64, 66, 0, 0);
            panelContent = 5;
            panelBatterSprite.paletteIndex = batterStats[batterActor.playerId][16];
         }

         screenDrawn = true;
         batterActor.active = true;
      }
   }

   private static void updateBatterIntro() {
      demoMode = true;
      // The first tick of this state does the one-time setup. If tryCpuSubstitution returns true, the
      // state hands over control and stateTick is reset.
      if(stateTick++ == 0) {
         if(tryCpuSubstitution()) {
            stateTick = 0;
            redrawScene = false;
            return;
         }

         // There is about a 19 percent chance, remainders 81 to 99, that flags 16 to 21 are
         // cleared.
         if(Math.abs(gameRandom.nextInt() % 100) > 80) {
            playRandomSound(16, 21, false);
         }

         countdownMs = 3000;
         screenDrawn = false;
         batterActor.dirty = true;
         batterActor.active = true;
      }

      paintFrame(false);
      if(!screenDrawn) {
         beginBackBufferDraw(4);
         drawBatterPanel(1, 50, batterActor.handedness);
         popGraphics();
         int panelX = batterActor.handedness == 0?49:1;
         drawBuffered(screenGraphics, panelX, 50, 78, 50, 0, 0);
      }

      screenDrawn = true;
   }

   private static void updatePinchHitterMenu() {
      pauseAllowed = false;
      updateSubstitutionMenu(27);
      redrawScene = false;
   }

   private static void updatePinchRunnerMenu() {
      pauseAllowed = false;
      updateSubstitutionMenu(29);
      redrawScene = false;
   }

   private static void updatePitchingChangeMenu() {
      pauseAllowed = false;
      updateSubstitutionMenu(28);
      redrawScene = false;
   }

   // Clears the count and outs, moves to the next half inning, swaps the sides and goes to state 8.
   private static void swapSides() {
      pauseAllowed = false;
      // Garbage collection is asked for both before and after the reset. This frees per-round
      // objects while the sides are rebuilt.
      System.gc();
      panelBlinkTimer = 0;
      strikeCount = 0;
      ballCount = 0;
      outCount = 0;
      ++halfInning;
      strikeoutPending = false;
      playRandomSound(13, 14, true);
      if(previousMatchState != 3) {
         resetRoundState(true);
         ballSprite.active = false;
      }

      resetAfterPlay();
      resetPitchActors();

      for(int slot = 1; slot <= 9; ++slot) {
         actorSlots[slot].timer = 0;
         actorSlots[slot].restore();
      }

      // The two active sides are swapped, so the other team bats the next half.
      int previousSide = fieldingSide;
      fieldingSide = battingSide;
      battingSide = previousSide;
      cameraFocusActor = actorSlots[1];
      screenDrawn = false;
      System.gc();
      ballSprite.active = false;
      offside = true;
      setState(8);
   }

   private static void updateHalfTime() {
      pauseAllowed = false;
      screenGraphics.setClip(0, 0, 64, 116);
      drawScoreboard(64, 87);
      if(!screenDrawn) {
         screenGraphics.setColor(6723392);
         screenGraphics.fillRect(0, 0, 128, 31);
         drawInningBanner(1);
      }

      // The half-time screen leaves after 200 ticks, or after 30 ticks if confirm is pressed. The
      // increment happens inside the condition, so it counts only while panelBlinkTimer is 0.
      if(panelBlinkTimer == 0 && (stateTick++ > 200 || stateTick > 30 && (keysPressed & 65600) != 0)) {
         screenDrawn = false;
         stateTick = 0;
         fontWidths[inningIndex()] = 0;
         setBackBufferLayout(0);
         repaintStadiumBackdrop(true, 116);
         requestResource(217);
         updateResources();
         // stateTick was just set to 0, so this always clears inningBreakTipId. A new message, 14221313
         // plus a value from 0 to 6, is then chosen each time.
         if(stateTick == 0) {
            inningBreakTipId = -1;
         }

         if(inningBreakTipId == -1) {
            inningBreakTipId = 14221313 + Math.abs(gameRandom.nextInt() % 7);
         }

         screenDrawn = false;
         showDialog(14221312, inningBreakTipId, 67, false, 0);
         releaseResource(217);
         updateResources();
         setState(15);
         redrawScene = false;
         return;
      }
   }

	// Loads one resource step per call while the progress screen is shown
	private static void loadNextHalfInning() {
		pauseAllowed = false;
		offside = false;
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		screenGraphics.drawImage(backBuffer, 0, 0, 20);
		drawProgressBar(109, 29, 14024704, true);
		System.gc();
		// stateTick advances once per call, so each numbered case runs on its own frame; the gaps
		// between case numbers are frames that only redraw the progress screen.
		switch (++stateTick) {
		case 2:
			Sprite.resetCache(0, 0);
			// Case 2 drops the actors and sprites that later cases reload, with a gc first, so the
			// old and new layers are not held in memory together.
			for (int slot = 10; slot < 14; slot++)
				actorSlots[slot] = null;

			actors[1] = null;
			actors[4] = null;
			actors[16] = null;
			actors[3] = null;
			actors[0] = null;
			break;
		case 4:
			actors[1] = loadLayer(5, battingSide, true);
			break;
		case 5:
			// Each layer is loaded in one frame and set up in the next, which keeps the per-frame
			// work small.
			actors[1].buildCache(battingSide + 0, 0, -1, -1);
			actors[1].freeCacheData();
			break;
		case 6:
			placeBatter();
			break;
		case 7:
			actors[3] = loadLayer(15, fieldingSide, true);
			break;
		case 8:
			actors[3].buildCache(fieldingSide, 0, -1, -1);
			actors[3].freeCacheData();
			break;
		case 12:
			actors[0] = loadLayer(40, fieldingSide, true);
			break;
		case 13:
			redrawTile(fieldingSide, pitcherStats[currentPitcher][16], 0);
			break;
		case 16:
			actors[4] = loadLayer(82, battingSide, true);
			break;
		case 17:
			actors[4].buildCache(battingSide, 0, -1, -1);
			actors[4].freeCacheData();
			break;
		case 20:
			actors[16] = loadLayer(21, battingSide, true);
			break;
		case 21:
			actors[16].buildCache(battingSide, 0, -1, -1);
			actors[16].freeCacheData();
			break;
		case 22:
			Actor.playMode = 0;
			nextRound();
			resetReplay();
			// stateTick is set back to 22 after nextRound, so the following call continues at
			// case 23 no matter what the called code did to it.
			stateTick = 22;
			userBatting = !userBatting;
			screenDrawn = true;
			for (int slot = 1; slot <= 9; slot++)
				actorSlots[slot].reset(slot);

			pitcherLoaded[fieldingSide] = 0;
			saveGame();
			break;
		case 23:
			// When gameMode is 0, the jump to 27 skips the text frames, and the next increments
			// reach 29.
			if (gameMode == 0) {
				stateTick = 27;
			}
			break;
		case 24:
			beginBackBufferDraw(1);
			popGraphics();
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			break;
		case 25:
			drawTextLine(getString(14090289), 64, 106, 2, 1, screenGraphics);
			break;
		case 29:
			// Case 29 sets the counter back to 0 so the next loading sequence starts from the
			// beginning.
			stateTick = 0;
			screenDrawn = false;
			setBackBufferLayout(0);
			clearKeyState();
			setState(!userBatting ? 0 : 5);
			placePitcher();
			placeBatter();
			actors[8].altPalette = 0;
			actors[8].prepare();
			actors[9].altPalette = 0;
			actors[9].prepare();
			actors[11].altPalette = 0;
			actors[11].prepare();
			actors[10].altPalette = 0;
			actors[10].prepare();
			actors[6].altPalette = 0;
			actors[6].prepare();
			ballActor.altPalette = 0;
			ballActor.prepare();
			Sprite.commitCache();
			// The cache is committed before it is reset, so the sprites refreshed above are kept.
			Sprite.resetCache(0, 315);
			break;
		default:
			break;
		}

		redrawScene = false;
	}

	private static void openPauseMenu() {
		pauseAllowed = false;
		targetFps = 14;
		stopPlayback();

		requestResource(219);
		requestResource(220);
		updateResources();
		// Four rows are always present: the first item, the two fixed rows and the final row whose
		// text depends on the save condition.
		int count = 4;
		if (userBatting) {
			if (canAct(false))
				count++;
			if (canAct(true))
				count++;
		} else if (pausedBeforePitch())
			count++;
		if (replayFramesRecorded >= 15 && gameMode != 5)
			count++;
		if (gameMode == 5)
			count++;
		if (cheatsEnabled)
			count++;
		menuLabels = new String[count];
		int index = 0;
		menuLabels[index++] = getString(14417925);
		if (replayFramesRecorded >= 15 && gameMode != 5)
			menuLabels[index++] = getString(14417926);
		if (gameMode == 5)
			menuLabels[index++] = getString(13828096);
		if (userBatting) {
			if (canAct(false))
				menuLabels[index++] = getString(14417927);
			if (canAct(true))
				menuLabels[index++] = getString(14417928);
		} else if (pausedBeforePitch())
			menuLabels[index++] = getString(14417932);
		menuLabels[index++] = getString(14352384);
		menuLabels[index++] = getString(14417929);
		// The last fixed row is chosen by the same save condition that updatePauseMenu checks
		// before adding the save wording to the confirm dialog, so both conditions must stay in
		// step.
		if (!storageFull && gameMode >= 1 && ((previousMatchState >= 16 && previousMatchState <= 22) || previousMatchState == 7 || previousMatchState == 1) && !contestOver)
			menuLabels[index] = getString(14417931);
		else
			menuLabels[index] = getString(14417930);
		// CHEATS is written one slot past the last fixed row, which the extra count added for
		// cheatsEnabled above reserves.
		if (cheatsEnabled)
			menuLabels[++index] = "CHEATS";

		clearKeyState();
		menuCursor[0] = 0;
		extraTime = false;
		screenDrawn = false;
		matchState = 26;
	}

	private static void updatePauseMenu() {
		pauseAllowed = false;
		if (!screenDrawn) {
			screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			if (backBufferLayout == 6) {
				setBackBufferLayout(0);
				paintFrameOverlay(false, false);
			} else {
				setBackBufferLayout(0);
				paintFrameOverlay(false, false);
			}
		}
		if (!extraTime) {
			drawMenuList(2, 58, 124, 10, false, null);
			screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			drawSoftKeys(131073, true);
			screenDrawn = true;
		}

		// Turn the cursor row into a fixed item id by skipping the entries that are not shown
		int item = menuCursor[0];
		// Row 1 is the extra item shown only when replayFramesRecorded is at least 15 outside gameMode 5;
		// when it is absent, every later row shifts up by one id.
		if (item >= 1 && (replayFramesRecorded < 15 || gameMode == 5))
			item++;

		// Id 2 exists only when gameMode is 5, so in any other mode ids from 2 upward are
		// bumped past it.
		if (item >= 2 && gameMode != 5)
			item++;
		// With userBatting, ids 3 and 4 are the two canAct entries, each skipped independently when
		// its check fails.
		if (userBatting) {
			if (item >= 3 && !canAct(false))
				item++;
			if (item >= 4 && !canAct(true))
				item++;
		} else {
			// Otherwise id 3 is the single pausedBeforePitch entry, and id 4 never appears, so it is
			// always skipped.
			if (item >= 3 && !pausedBeforePitch())
				item++;
			if (item >= 4)
				item++;
		}

		if (extraTime) {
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
			if (!storageFull && gameMode >= 1 && item != 2 && !contestOver) {
				message = message + getString(14417922);
				if ((previousMatchState >= 16) && (previousMatchState <= 22) || previousMatchState == 7 || previousMatchState == 1)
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
						closePauseMenu();
						stopPlayback();
						contestOuts = 0;
						contestRound = 1;
						lastHitDistance = 0;
						contestSurvivorCount = 6;
						powerMeter = 0;
						contestOver = false;
						effectPlaying = false;
						batterActor.animState[5] = 1;
						homeRunAnim[7] = actors[homeRunAnim[1]].frameCount(homeRunAnim[5]) - 1;
						homeRunAnim[4] = homeRunAnim[9] - 1;
						for (int row = 0; row < roundHomers.length; row++)
							roundHomers[row][contestHitter] = 0;

						dealCards();
						resetContestAtBat(-1);
						setState(45);
					} else {
						// A save is made only for the same previousMatchState values that the dialog wording
						// above describes.
						if (((previousMatchState >= 16) && (previousMatchState <= 22) || previousMatchState == 7 || previousMatchState == 1) && !contestOver) {
							if (gameMode == 5)
								saveTournament();
							else {
								// At previousMatchState 7 or 1 with outCount 3, the half inning switches
								// before saving, so the saved state is the next half: counters
								// cleared, userBatting flipped and the two sides exchanged.
								if ((previousMatchState == 7 || previousMatchState == 1) && outCount == 3) {
									outCount = 0;
									ballCount = 0;
									strikeCount = 0;
									userBatting = !userBatting;
									int side = fieldingSide;
									fieldingSide = battingSide;
									battingSide = side;
								}
								saveGame();
							}
						}

						occupiedBasesMask = 0;
						closePauseMenu();
						stopPlayback();
						if (item == 6) {
							releaseResource(215);
							unloadMatch(true);
							unloadTransient();
							playSound(12, true);
							setState(2, 1);
						} else
							appRunning = false;
					}

				menuCursor[0] = 0;
				extraTime = false;
				screenDrawn = false;
			}
		} else {
			moveCursor(786472, 3146368);
			// Selection keys pick the mapped item id rather than the raw row; ids 2, 6 and 7 only
			// open the confirm dialog.
			if ((keysPressed & 0x410040) != 0) {
				switch (item) {
				case 0:
					closePauseMenu();
					break;
				case 1:
					stateBeforeReplay = previousMatchState;
					closePauseMenu();
					startReplay();
					setState(50);
					break;
				case 2:
				case 6:
				case 7:
					keyRepeat = 0;
					extraTime = true;
					screenDrawn = false;
					break;
				case 3:
					if (previousMatchState != 8 && previousMatchState != 15) {
						resetDualListMenu();
						if (userBatting) {
							screenTitle = getString(14024707);
							if (benchPlayers[0] != null)
								listSizes[1] = (short) benchPlayers[0].length;
							matchState = 27;
						} else {
							screenTitle = getString(14024706);
							if (bullpenIds[0] != null)
								listSizes[1] = (short) bullpenIds[0].length;
							matchState = 28;
						}
					}
					break;
				case 4:
					resetDualListMenu();
					screenTitle = getString(14090260);
					if (benchPlayers[0] != null) {
						listSizes[1] = (short) benchPlayers[0].length;
					}
					matchState = 29;
					break;
				case 5:
					matchState = 30;
					break;
				case 8:
					matchState = 59;
					break;
				}
			} else {
				if ((keysPressed & 0x8000) != 0) {
					closePauseMenu();
				}
			}

			if (cheatsEnabled) {
				if ((keysPressed & 4) != 0) {
					if (homeRunShowing)
						homeRunShowing = false;
					teamRuns[0] = (short) (teamRuns[1] + 1);
					enterState(37);
				} else if ((keysPressed & 0x10) != 0) {
					teamRuns[1] = (short) (teamRuns[0] + 1);
					enterState(38);
				} else if ((keysPressed & 0x100) != 0) {
					setState((!(userBatting) ? 0 : 5));
					strikeCount = 0;
					ballCount = 0;
					byte swap = matchTeams[0];
					matchTeams[0] = matchTeams[1];
					matchTeams[1] = swap;
					stateTick = 0;
					userBatting = !userBatting;
					resetPitchActors();
				} else if ((keysPressed & 0x400) != 0) {
					ballCount = 0;
					strikeCount = 0;
				} else if ((keysPressed & 0x1000) != 0) {
					// The score is capped at 99. updatePitchersOfRecord runs only when this side was not
					// already ahead before the increment.
					if (teamRuns[battingSide] < 99) {
						boolean wasAhead = teamRuns[battingSide] > teamRuns[fieldingSide];
						++teamRuns[battingSide];
						if (!wasAhead)
							updatePitchersOfRecord(fieldingSide, battingSide);
						fontWidths[inningIndex()]++;
					}
				}
			}
		}
		redrawScene = false;
	}

	private static void openPauseOptions() {
		pauseAllowed = false;
		initOptionsMenu();
		matchState = 31;
	}

	private static void updatePauseOptions() {
		pauseAllowed = false;
		updateOptionsMenu();
		redrawScene = false;
	}

	private static void openPauseCheats() {
		pauseAllowed = false;
		initCheatMenu();
		matchState = 60;
	}

	private static void updatePauseCheats() {
		pauseAllowed = false;
		updateCheatMenu();
		redrawScene = false;
	}

	private static void startFinalScore() {
		pauseAllowed = false;
		halfInning++;
		resetRoundState(true);
		ballSprite.hit = false;

		clearBallHolder();
		clearFielderControl();
		// The camera target is in units of 1/128 of a pixel: 69504 >> 7 is 543, so the view starts
		// at 479; 38016 >> 7 is 297, so it starts at 233.
		int cameraTarget = matchState == 37 ? 69504 : 38016;
		setCamera((cameraTarget >> 7) - 64, 239);
		resetActors(false);
		stateTick = 0;
		// Both layers and actors are dropped before the gc, so the new side's resources load into
		// freed memory.
		actors[1] = null;
		actors[0] = null;
		// Batter and pitcher stay in the actor registry; hidden, they are not drawn without sprites.
		setBatterPitcherVisible(false);
		batterActor = null;
		pitcherActor = null;
		Sprite.resetCache(0, 0);
		actors[7].altPalette = -1;
		System.gc();
		requestResource(216);
		if (matchState == 37) {
			loadScreenImage(0);
			requestResource(73);
			initStars();
			playSound(24, true);
			matchState = 13;
		} else {
			loadScreenImage(1);
			requestResource(72);
			playSound(23, true);
			matchState = 14;
		}
		updateResources();
		ballY = 0;
	}

	private static void renderAndAdvance() {
		pauseAllowed = false;
		paintView(screenGraphics, VIEW_WIDTH, VIEW_HEIGHT);
		++stateTick;
		if (matchState == 25 && replayFrames == null) {
			redrawScene = false;
		} else {
			paintScene();
			drawBallShadow();
			redrawScene = false;
		}
	}

	private static void resetCounters() {
		resetReplay();
		resetRoundState(true);
		fielderWaveTimer = 0;
		if (batterActor.animState[5] == 2)
			fielderWaveTimer = 0;
		if (userBatting && outCount == 2)
			sendAllRunners();
		setState(3);
	}

	private static void updateLivePlay() {
		pauseAllowed = !homeRunShowing;
		if (pitcherActor.hit || batterActor.hit) {
			pitcherActor.hit = false;
			pitcherActor.hitHandled = false;
			batterActor.hit = false;
			batterActor.hitHandled = false;
		}

		// The countdown is held at 2000 while runners are in play; otherwise it counts down
		countdownMs = gameMode != 5 && Actor.playMode > 0 && (runnersInPlay[0] != 0 || runnersInPlay[1] != 0 || runnersInPlay[2] != 0) ? 2000 : countdownMs - frameElapsedMs;
		if ((gameMode == 5 && ((ballSprite.stateFlags & 1) == 0 || (ballSprite.stateFlags & 0x400) != 0) && !effectPlaying && !homeRunShowing)
				|| (gameMode != 5 && countdownMs <= 0)) {
			// With three outs outside gameMode 5, the game ends if gameDecided is set and the
			// winner is chosen from the scores; if gameDecided is false play goes to state 10.
			if (gameMode == 5 || outCount <= 2) {
				if (highlightPoints >= 2 && autoReplay) {
					startReplay();
					setState(50);
					return;
				} else {
					highlightPoints = 0;
					startGame();
				}
			} else {
				if (gameDecided) {
					updateCamera(64, 58);
					if (!effectPlaying)
						setState((teamRuns[0] > teamRuns[1] ? 37 : 38));
					redrawScene = true;
					return;
				}
				setState(10);
			}
			redrawScene = false;
		} else {
			// fielderWaveTimer set to -1 stops the timer once fielders 7 to 9 are released, so
			// each group of fielders starts only once per play.
			if (gameMode != 5 && fielderWaveTimer >= 0) {
				++fielderWaveTimer;
				if (fielderWaveTimer == Actor.firstWaveTime())
					activateFielderRange(1, 6);
				if (fielderWaveTimer == Actor.secondWaveTime()) {
					activateFielderRange(7, 9);
					fielderWaveTimer = -1;
				}
			}

			stateTick++;
			updateCamera(64, 58);
			// The aim line converts Actor target coordinates from 1/128 units to pixels before
			// subtracting the camera.
			if (showAimLine && !userBatting && (ballSprite.stateFlags & 0x101) != 0) {
				screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
				screenGraphics.setColor(16777215);
				screenGraphics.drawLine(aimLineStartX - scrollX, aimLineStartY - scrollY, (Actor.targetX >> 7) - scrollX, (Actor.targetY >> 7) - scrollY);
			}

			if (userBatting) {
				if ((keysPressed & 0x100) != 0) {
					orderRunners(1, false);
					return;
				}
				if ((keysPressed & 0x400) != 0) {
					orderRunners(2, false);
					return;
				}
			} else {
				int marked;
				if ((marked = findControlledFielder()) == 0 && (ballSprite.stateFlags & 0x100) != 0 && keysPressed != 0 && (controlMode != 1 || (controlMode == 1 && (ballSprite.stateFlags & 0x100) == 0))) {
					selectFielderNearestBall();
				}
				drawOffscreenArrow(0);
			}
		}
	}

	private static void setupCelebration() {
		pauseAllowed = false;
		if (matchState == 40) {
			if (gameMode == 5) {
				ballX = 4;
				requestResource(70);
			} else {
				if (((clinchMask & 1) != 0) && teamRuns[0] > teamRuns[1]) {
					requestResource(73);
					stateTick = 0;
					ballX = 4;
				} else {
					requestResource(72);
					stateTick = 30;
					ballX = 0;
				}
				requestResource(69);
			}
			requestResource(216);
		}
		celebrationAnimA = createSpriteAt(16, 17);
		setAnimPosition(celebrationAnimA, 64, matchState == 40 ? 63 : 58);
		celebrationAnimA[7] = 8;
		celebrationAnimA[10] = 0;
		celebrationAnimA[6] = -1;
		celebrationAnimB = createSpriteAt(16, 17);
		setAnimPosition(celebrationAnimB, 32, 66);
		queueAnim(celebrationAnimB, 0, false);
		// Math.abs is applied to the remainder, which lies between -2 and 2, so both values fall
		// between 0 and 2.
		celebrationPaletteA = Math.abs(gameRandom.nextInt() % 3);
		celebrationPaletteB = Math.abs(gameRandom.nextInt() % 3);
		// State 32 (a home run) sets up the home-run panel and moves on to 33; every other entry
		// (state 40) restarts both celebration animations and moves on to 41.
		if (matchState == 32) {
			resetActors(false);
			queueAnim(pitcherActor.animState, 4, false);
			ballX = 1;
			panelContent = 3;
			if (Actor.playMode == 4) {
				requestResource(32);
				panelHomeRunAnim = createSpriteAt(32, 27);
				actors[27].buildCache(0, 0, -1, -1);
				actors[27].freeCacheData();
			} else {
				requestResource(35);
				panelHomeRunAnim = createSpriteAt(35, 27);
				actors[27].buildCache(0, 0, -1, -1);
				actors[27].freeCacheData();
				panelHomeRunAnim[13] = 2;
			}
			playAnim(panelHomeRunAnim, 0);
			playAnim(panelBannerAnim, 3);
			requestResource(219);
			matchState = 33;
		} else {
			celebrationAnimA[10] = 1;
			celebrationAnimB[10] = 1;
			matchState = 41;
		}
		scrollX = 0;
		scrollY = 0;
		ballY = 0;
		screenDrawn = false;
		initStars();
		updateResources();
	}

    private static void updateCelebration() {
        pauseAllowed = false;
        ++stateTick;
        // stateTick counts the frames here, so the clip height grows one row per frame and stops
        // at 60; the background is drawn 60 minus that height higher so it slides down into view.
        int visibleHeight = Math.min(stateTick, 60);
        screenGraphics.setClip(0, 0, 128, visibleHeight);
        drawBackground(screenGraphics, 0, visibleHeight - 60);
        repaintStadiumBackdrop(true, 116 + visibleHeight);
        if (matchState == 33) {
            playSound(11, true);
            updateStars();
            drawVideoBoard(visibleHeight);
            // The strip slides in from the right by 3 pixels per frame.
            setAnimPosition(zoomLevels, 128 - 3 * stateTick, 84 + visibleHeight);
            updateAndDrawAnim(zoomLevels, screenGraphics);
            pitcherActor.animState[3] = (short) (92 + visibleHeight);
            updateAndDrawAnim(pitcherActor.animState, screenGraphics);
        }
        if (ballX > 0) {
            actors[17].paletteIndex = celebrationPaletteA;
            updateAndDrawAnim(celebrationAnimA, screenGraphics);
            actors[17].paletteIndex = celebrationPaletteB;
            updateAndDrawAnim(celebrationAnimB, screenGraphics);
            if (isAnimFinished(celebrationAnimB)) {
                // When a celebration animation ends its palette is replaced by a random value from 0 to 2;
                // Math.abs is needed because nextInt can be negative, and the remainder then lies
                // in -2..2.
                celebrationPaletteB = Math.abs(gameRandom.nextInt() % 3);
                ballX--;
            }
            if (isAnimFinished(celebrationAnimA)) {
                celebrationPaletteA = Math.abs(gameRandom.nextInt() % 3);
            }
        }
        if (matchState == 33) {
            // The phase ends after 60 frames or on a confirm key. A decided game goes straight to
            // the result state, 37 if the first score leads and 38 otherwise.
            if (stateTick > 60 || (keysPressed & 0x10040) != 0) {
                releaseCelebrationAnims();
                if (panelContent == 3) {
                    releaseAnimSprite(panelHomeRunAnim);
                    releaseResource(35);
                    releaseResource(32);
                    panelContent = 1;
                }
                if (gameDecided) {
                    if (teamRuns[0] > teamRuns[1]) {
                        setState(37);
                    } else {
                        setState(38);
                    }
                } else {
                    if ((keysPressed & 0x10040) != 0) {
                        clearRunnersAfterPlay();
                        // The replay (state 50) starts only with at least two highlight points
                        // and autoReplay set; otherwise the highlight count resets and the next pitch
                        // starts.
                        if (highlightPoints < 2 || !autoReplay) {
                            highlightPoints = 0;
                            startGame();
                        } else {
                            startReplay();
                            setState(50);
                            return;
                        }
                    } else {
                        matchState = 23;
                    }
                }
            } else {
                drawSoftKeys(0x4000000, false);
            }
        } else if (matchState == 41) {
            if (stateTick > 30) {
                int winner = 0;
                // Side 1 is shown as winner only when bit 1 of clinchMask is set and it leads;
                // ties go to side 0.
                if ((clinchMask & 2) != 0 && teamRuns[1] > teamRuns[0]) {
                    winner = 1;
                }
                Image resultImage = null;
                if (gameMode == 5) {
                    resultImage = (Image) resources[70];
                } else {
                    resultImage = (Image) resources[69];
                }
                drawFrame(screenGraphics, 4, 1, 120, 108, 0, true);
                if (gameMode == 5) {
                    resultImage = (Image) resources[70];
                }
                screenGraphics.drawImage(resultImage, 64, 44, 17);
                setSmallFont();
                if ((winner == 1) && (ballX == 0) && (stateTick > 120)) {
                    drawTextBlock(getString(14155785), 64, 9, 2, 1, false);
                } else if (gameMode == 5) {
                    drawTextBlock(
                            getString(14155786) + getDerbyWinnerName() + "!", 64, 9,
                            2, 1, false);
                } else {
                    drawTextBlock(getString(14155784) + teamNames[winner], 64, 9, 2, 1, false);
                }
                // The panel animates only after frame 120 and once every celebration burst ends;
                // ballY counts its frames, and past 10 the panel is fully open and waits for a
                // key.
                if ((ballX == 0) && (stateTick > 120)) {
                    ballY++;
                    if (gameMode == 5) {
                        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    } else {
                        // The result panel opens from the middle outwards.
                        if (ballY > 10) {
                            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        } else {
                            // The clip opens by 12 pixels per frame, centred on row 58, e.g. frame
                            // 3 shows rows 40 to 75.
                            screenGraphics.setClip(0, 58 - 6 * ballY, 128, 12 * ballY);
                        }
                        drawGameResultPanel(winner == 0);
                    }
                    if (ballY > 10) {
                        if (gameMode != 5) {
                            drawTextLine(getString(14090290), 64, 100, 2, 1, screenGraphics);
                        } else {
                            drawTextLine(getString(14090290), 64, 106, 2, 1, screenGraphics);
                        }
                        if (gameMode != 5) {
                            updateStars();
                        }
                        if (keysPressed != 0) {
                            releaseResource(70);
                            releaseResource(69);
                            releaseResource(216);
                            releaseCelebrationAnims();
                            recordMatchAndExit();
                        }

                    }
                }
            }
            // Before frame 120, or while celebration bursts remain, confirm skips ahead by forcing
            // frame 120 and clearing the burst count.
            if ((stateTick < 120) || ballX > 0) {

                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawSoftKeys(0x04000000, false);
                if ((keysPressed & 0x10040) != 0) {
                    stateTick = 120;
                    ballX = 0;
                }
            }
        }
        redrawScene = false;
    }

    private static void releaseCelebrationAnims() {
        releaseAnimSprite(celebrationAnimA);
        celebrationAnimA = null;
        releaseAnimSprite(celebrationAnimB);
        celebrationAnimB = null;
        updateResources();
        initStars();
    }

    private static void prepareFinish() {
        pauseAllowed = false;
        if (!userBatting && gameDecided) {
            int firstLeads = 0;
            if (teamRuns[0] > teamRuns[1]) {
                firstLeads = 1;
            }
            setState((firstLeads == 1) ? 37 : 38);

            redrawScene = false;
            return;
        }
        batterRunnerActor.posX = 44544;
        batterRunnerActor.posY = 35264;
        batterRunnerActor.currentBase = 3;
        batterRunnerActor.action = 4;
        batterRunnerActor.runToNextBase();
        batterRunnerActor.targetBase = 4;
        aimCamera(0, 0, batterRunnerActor, false);
        countdownMs = 2000;
        resetActors(true);
        actorSlots[2].dirty = false;
        matchState = 24;
    }

    private static void updateInningCountdown() {
        pauseAllowed = false;
        countdownMs -= frameElapsedMs;
        if ((countdownMs <= 0) || (keysPressed & 0x10040) != 0) {
            clearRunnersAfterPlay();
            if (highlightPoints < 2 || !autoReplay) {
                highlightPoints = 0;
                startGame();
            } else {
                startReplay();
                setState(50);
                return;
            }
            releaseResource(219);
            updateResources();
        } else {
            updateCamera(64, 58);
            drawSoftKeys(0x4000000, false);
        }
    }

    private static void clearRunnersAfterPlay() {
        resetAfterPlay();
        clearRunners();
    }

    private static boolean tryShowTip(int unit, int mask, int extraA, int extraB) {
        // The first 0x400 request only records bit 0x1000 and shows nothing; a later request
        // can then show the tip.
        if ((mask == 0x400) && ((shownTipsMask & 0x1000) <= 0)) {
            shownTipsMask |= 0x1000;
            return false;
        }
        // A tip is shown only while tips are enabled and its bit is not yet in
        // shownTipsMask. The call arguments and the current state are stored so updateTipScreen can
        // apply them and return to that state.
        if (tipsEnabled && ((shownTipsMask & mask) <= 0)) {
            if ((matchState == 18) || (matchState == 21)) {
                drawBar(0);
            }
            bestScores[0] = unit;
            bestScores[1] = mask;
            bestScores[2] = extraA;
            bestScores[3] = extraB;
            bestScores[4] = matchState;
            if (mask == 0x400) {
                playAnim(batterActor.animState, 7);
                batterActor.animState[8] &= ~1;
            } else if (mask == 0x200) {
                playAnim(pitchPowerMeter, 3);
            }
            setState(39);
            return true;
        }
        return false;
    }

    private static void openTipScreen() {
        pauseAllowed = false;
        requestResource(bestScores[0]);
        updateResources();
        if (previousMatchState != 3) {
            setBackBufferLayout(0);
        }
        screenDrawn = false;
        matchState = 12;
    }

    private static void updateTipScreen() {
        if (!screenDrawn || (bestScores[1] == 0x400) || (bestScores[1] == 0x200)) {
            drawTipPanel(true);
            screenDrawn = true;
        }
        if ((keysPressed & 0x400040) != 0) {
            if (bestScores[1] == 0x200) {
                resetPitchMeters();
            } else if (bestScores[1] == 0x400) {
                playAnim(batterActor.animState, 1);
                batterActor.animState[8] |= (batterActor.handedness == 1) ? 1 : 0;
            }
            // Marking the bit in shownTipsMask makes each tip show only once, until
            // shownTipsMask is cleared elsewhere.
            shownTipsMask |= bestScores[1];
            releaseResource(bestScores[0]);
            updateResources();
            screenDrawn = false;
            setState(bestScores[4]);
        }
        redrawScene = false;
    }

    private static void startWalkAdvance() {
        Actor candidate = null;
        // On a bases-loaded walk (lead runner on third, more than two runners behind it) the
        // batter's column 25 is counted and the runner from third becomes the followed runner.
        if (((candidate = findLeadRunner()) != null) && (candidate.currentBase == 3) && (countRunnersBehind(candidate) > 2)) {
            batterStats[batterRunnerActor.playerId][25]++;
            batterRunnerActor = candidate;
        }
        resetRoundState(true);
        resetActors(true);
        aimCamera(0, 0, batterRunnerActor, false);
        Actor.cameraLocked = true;
        stateTick = 0;
        batterRunnerActor.dirty = true;
        setState(11);
    }

    private static void updateWalkAdvance() {
        updateCamera(64, 58);
        // While no frames have passed, waiting continues until the followed runner has flag 0x4.
        // Then each call adds a frame, and the next at-bat starts after 10 frames once no
        // message (a run's score) is showing; a decided game goes to its result state at once.
        if ((stateTick == 0) && ((batterRunnerActor == null) || ((batterRunnerActor.stateFlags & 0x4) == 0))) {
            return;
        }
        if (((++stateTick >= 10) && (messageTicks <= 0)) || gameDecided) {
            checkGameDecided(false);
            if (gameDecided) {
                int scoreIndex = 0;
                if (teamRuns[0] > teamRuns[1]) {
                    scoreIndex = 1;
                }
                redrawScene = false;
                setState((scoreIndex == 1) ? 37 : 38);
                return;
            }
            startGame();
        }
    }

    private static void cancelInput() {
        pauseAllowed = false;
        redrawScene = false;
    }

    private static void setupFieldersEntrance() {
        pauseAllowed = false;
        resetRoundState(true);
        ballSprite.selected = false;
        ballSprite.dirty = false;
        ballSprite.posX = 53760;
        ballSprite.posY = 38400;
        ballSprite.stateFlags = 0;
        clearBallHolder();
        clearFielderControl();
        for (int index = 1; index <= 9; ++index) {
            actorSlots[index].timer = 0;
            actorSlots[index].posX = 0;
            actorSlots[index].posY = 0;
        }

        createCameraPoints(2, (fieldingSide == 0) ? 99840 : 7680, 9344);
        screenDrawn = false;
        redrawScene = true;
        offside = true;
        stateTick = 0;
        userBatting = true;
        initStars();
        pendingState = 54;
    }

    private static void updateFieldersEntrance() {
        pauseAllowed = false;
        redrawScene = true;
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        updateCamera(64, 58);
        // Scripted intro sequence keyed on the frame counter.
        switch (stateTick) {
            case 5:
                queueSprite((fieldingSide == 0) ? 99840 : 7680, 34560);
                break;
            case 17:
                queueSprite((fieldingSide == 0) ? 65152 : 42368, 45824);
                break;
            case 35:
                actorSlots[7].posX = 32768;
                actorSlots[7].posY = 18432;
                actorSlots[8].posX = 53760;
                actorSlots[8].posY = 15616;
                actorSlots[9].posX = 74752;
                actorSlots[9].posY = 18432;
                actorSlots[3].enterAt(72192, 32128);
                break;
            case 40:
                actorSlots[4].enterAt(53760, 26112);
                break;
            case 45:
                actorSlots[6].enterAt(49152, 26624);
                break;
            case 50:
                actorSlots[5].enterAt(35328, 32128);
                break;
            case 85:
                actorSlots[2].enterAt(53760, 41472);
                break;
            case 90:
                actorSlots[1].enterAt(53760, 32000);
                aimCamera(0, 0, actorSlots[1], true);
                break;
            case 200:
                giveBallToFielder(2, 3);
                queueSprite(actorSlots[7].posX + 4992, actorSlots[7].posY + 2944);
                break;
            case 220:
                giveBallToFielder(5, 2);
                queueSprite(actorSlots[8].posX, actorSlots[8].posY + 2944);
                break;
            case 221:
                actorSlots[5].moveTo(36864, 30592);
                break;
            case 240:
                giveBallToFielder(4, 1);
                queueSprite(actorSlots[9].posX - 4992, actorSlots[9].posY + 2944);
                break;
            case 241:
                actorSlots[4].moveTo(62464, 26624);
                break;
            case 260:
                giveBallToFielder(3, 4);
                aimCamera(0, 0, actorSlots[1], true);
                break;
            case 261:
                actorSlots[3].moveTo(69632, 29696);
                break;
            case 280:
                giveBallToFielder(2, 5);
                aimCamera(0, 0, actorSlots[1], true);
                break;
            case 310:
                setState(55);
                stateTick = 0;
                break;
        }
        ++stateTick;
        if ((keysPressed & 0x410040) != 0) {
            setState(55);
            stateTick = 0;
        }
    }

    private static void updateLineupIntro() {
        pauseAllowed = false;
        redrawScene = false;
        if (!screenDrawn) {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            updateCamera(64, 58);
        }
        drawTitledFrame(screenGraphics, 15, -5, 90, 126, 0, "^" + teamNames[battingSide] + " " + getString(14090293), 1, true);
        for (int row = 0; row < 9; ++row) {
            int slot;
            // The lineup rotates from the stored start slot, wrapping past 8 back to 0.
            if ((slot = (fixtures[battingSide] + row)) > 8) {
                slot -= 9;
            } else if (slot < 0) {
                slot = 0;
            }
            int nameIndex = (battingSide * 20 + lineups[battingSide][slot]);
            drawTextLine(((row + 1) + "- " + rosterNames[nameIndex]), 34, 17 + 10 * row, 2, 0, screenGraphics);
        }

        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawSoftKeys(0x4000000, false);
        // The lineup screen closes on a key or automatically at frame 40.
        if ((keysPressed & 0x410040) != 0 || stateTick == 40) {
            setState(56);
        }

        stateTick++;
    }

    private static void startNewGame() {
        pauseAllowed = false;
        offside = false;
        releaseSprites();
        releaseStars();

        // The user bats when side 0 is not fielding: batting starts at state 5 and fielding at
        // state 0.
        userBatting = (fieldingSide != 0);
        for (int i = 1; i <= 9; i++) {
            actorSlots[i].timer = 0;
            actorSlots[i].posX = 0;
            actorSlots[i].posY = 0;
        }
        setState(userBatting ? 5 : 0);
    }

    private static void drawTakesFieldCaption() {
        if (stateTick >= 120) {
            drawFielderNames();
        }
        drawBackdrop();
        updateStars();
        String teamLine = "^" + teamNames[fieldingSide];
        String promptLine = "^" + getString(14090292);
        // The frame is sized to the wider of the two lines plus 12 pixels, and centred across the
        // 128-pixel screen.
        int boxWidth = Math.max(indexOfName(teamLine), indexOfName(promptLine)) + 12;
        drawFrame(screenGraphics, (128 - boxWidth) >> 1, 87, boxWidth, 37, 0, true);
        drawTextLine(teamLine, 64, 96, 2, 1, screenGraphics);
        drawTextLine(promptLine, 64, 106, 2, 1, screenGraphics);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawSoftKeys(67108864, false);
    }

    private static void drawFielderNames() {
        // Names are drawn in world coordinates; the translate is undone afterwards so later
        // drawing stays in screen space.
        screenGraphics.translate(-scrollX, -scrollY);
        setSmallFont();
        for (int i = 1; i <= 9; i++) {
            drawTextLine(rosterNames[actorSlots[i].playerId], actorSlots[i].posX >> 7, (actorSlots[i].posY >> 7) - 26, 2, 1, screenGraphics);
        }

        screenGraphics.translate(scrollX, scrollY);
    }

    private static void giveBallToFielder(int unit, int anim) {
        clearBallHolder();
        actorSlots[unit].holdsBall = true;
        ballSprite.posX = actorSlots[unit].posX;
        ballSprite.posY = actorSlots[unit].posY;
        ballSprite.selected = true;
        ballSprite.dirty = true;
        Actor.marker.dirty = true;
        actorSlots[unit].startAnim(anim);
    }

    private static void drawBackdrop() {
        ballActor.paintFrame(screenGraphics, 0, 352 - scrollX, 339 - scrollY, 0, 0, 0);
        ballActor.paintFrame(screenGraphics, 1, 488 - scrollX, 339 - scrollY, 0, 0, 0);
    }

    private static void openBoxScore() {
        pauseAllowed = false;
        if (gameMode == 5) {
            recordMatchAndExit();
        }
        redrawScene = false;
        screenDrawn = false;
        requestResource(219);
        updateResources();
        screenTitle = getString(14090294);
        setState(58);
        stateTick = 0;
        if (gameMode == 5) {
            recordMatchAndExit();
        }
    }

    private static void updateBoxScore() {
        pauseAllowed = false;
        redrawScene = false;
        if (!screenDrawn) {
            boolean homeLeads = teamRuns[homeSide] > teamRuns[awaySide];
            // Bit 0 of the flag mask is set on every page except the first, e.g. page 0 gives
            // 0x10000 and page 1 gives 0x10001.
            int msk = 0x10000 | (stateTick > 0 ? 1 : 0);
            drawScreenFrame(msk);
            switch (stateTick) {
                case 0:
                    drawScoreboard(17, 28);
                    break;

                case 1:
                    drawPitcherDecisionCard(screenGraphics, 17, 18, 100, awaySide, homeSide, !homeLeads);
                    drawPitcherDecisionCard(screenGraphics, 17, 56, 100, homeSide, awaySide, homeLeads);
                    break;

                case 20:
                    drawPitchingBoxScore(screenGraphics, homeSide, 8, 26);
                    break;

                case 2:
                    drawTeamInfo(screenGraphics, homeSide, homeLeads, 8, 26);
                    break;

                case 3:
                    drawTeamInfo(screenGraphics, awaySide, !homeLeads, 8, 26);
                    break;

                case 30:
                    drawPitchingBoxScore(screenGraphics, awaySide, 8, 26);
                    break;

                case 21:
                    drawBattingBoxScore(screenGraphics, homeSide, 8, 21);
                    break;

                case 31:
                    drawBattingBoxScore(screenGraphics, awaySide, 8, 21);
                    break;

            }
        }
        int previousPage = stateTick;
        if ((keysPressed & 0x8000) != 0) {
            // Pages form a small tree encoded in stateTick: 0..3 is the main chain, 2 and 3 open
            // sub-pages 20/21 and 30/31 by multiplying by 10. Back from 20 or 30 divides by 10,
            // e.g. 30 returns to 3; back from 21 or 31 falls to the default and steps to 20 or 30.
            switch (stateTick) {
                case 0:
                    break;

                case 20:

                case 30:
                    stateTick /= 10;
                    break;

                default:
                    --stateTick;
            }
        } else if ((keysPressed & 0x10040) != 0) {
            // Confirm on 3 or 31 leaves the screen; confirm on 21 jumps back to page 3, skipping
            // the away sub-pages, and any other page steps forward by one.
            switch (stateTick) {
                case 3:

                case 31:
                    recordMatchAndExit();
                    break;

                case 21:
                    stateTick = 3;
                    break;

                default:
                    ++stateTick;
            }
        } else if ((keysPressed & 0x1000) != 0) {
            // Only pages 2 and 3 have sub-pages; pressing this key elsewhere changes nothing.
            switch (stateTick) {
                case 2:

                case 3:
                    stateTick *= 10;
                    break;

                default:
            }

        }

        screenDrawn = (previousPage == stateTick);
        statsScrollRow = ((previousPage == stateTick) ? statsScrollRow : 0);
        // On sub-pages statsScrollRow scrolls within the table and is clamped to 0..2; reaching either
        // end returns early so screenDrawn stays as set above.
        if (stateTick >= 20) {
            if ((keysPressed & 0x40008) != 0) {
                if (statsScrollRow <= 0) {
                    return;
                }
                --statsScrollRow;
            } else {
                if (((keysPressed & 0x200200) == 0) || (statsScrollRow >= 2)) {
                    return;
                }
                ++statsScrollRow;
            }
            screenDrawn = false;
        }
    }

    private static void drawPitcherDecisionCard(Graphics graphics, int x, int y, int w, int team, int opp, boolean home) {
        String teamLabel = getString(home ? 14090295 : 14090297);
        int rowIndex = findPitcherByAppearance(team, 1);
        // A home team's winningPitchers entry, or otherwise its losingPitchers entry, overrides the roster slot
        // found by findPitcherByAppearance; -1 in either table means no override. The else-if means losingPitchers is
        // also used for a home team whose winningPitchers is -1.
        if (home && (winningPitchers[team] != -1)) {
            rowIndex = winningPitchers[team];
        } else if (losingPitchers[team] != -1) {
            rowIndex = losingPitchers[team];
        }

        // Names are stored 20 per team with roster names starting at offset 11, while roster stats
        // use 9 rows per team, so the same slot gives different indexes, e.g. team 1 slot 2 is
        // name 33 and stat 11.
        int nameIndex = (team * 20 + 11 + rowIndex);
        int statIndex = (team * 9 + rowIndex);
        drawTeamRow(graphics, x, y, w, team, rosterNames[nameIndex], teamLabel, 4);
        short stat2 = pitcherStats[statIndex][23];
        short stat1 = pitcherStats[statIndex][20];
        int totalSum = 0;
        // The opposing total adds stat columns 21 to 24 over all nine lineup entries of the
        // opponent.
        for (int slot = 0; slot < 9; ++slot) {
            int cardIndex = (opp * 20 + lineups[opp][slot]);
            totalSum += (batterStats[cardIndex][21] + batterStats[cardIndex][22]) + batterStats[cardIndex][23] + batterStats[cardIndex][24];
        }

        drawBadge(graphics, x - 1, y + 11, 1, 14090300, Integer.toString(stat1));
        drawBadge(graphics, x + 35, y + 11, 1, 14090301, Integer.toString(stat2));
        drawBadge(graphics, x + 71, y + 11, 0, 14090302, Integer.toString(totalSum));
    }

    private static void drawTiledStrip(Graphics graphics, int x, int y, int width) {
        int end = (x + width);
        // Tiles are 60 pixels wide. The loop draws whole tiles, and any remainder is covered by
        // one extra tile aligned to the right edge, overlapping the last one. For example a width
        // of 150 from x=0 draws tiles at 0 and 60, then one at 90.
        for (; x + 60 <= end; x += 60) {
            teamBadgeSprite.paintFrame(graphics, 1, x, y, 0, 0, 0);
        }
        if (x < end) {
            teamBadgeSprite.paintFrame(graphics, 1, end - 60, y, 0, 0, 0);
        }
    }

    private static void drawTeamBanner(Graphics graphics, int x, int y, int w, int cardIndex) {
        teamBadgeSprite.paletteIndex = cardIndex;
        teamBadgeSprite.paintFrame(graphics, 0, x, y, 0, 0, 0);
        drawTextLine(playerNames[cardIndex], x + 12 + 1, y + 2, 2, 1, screenGraphics);
        drawTiledStrip(graphics, x + 26, y + 11, w - 26);
    }

    private static void drawTeamRow(Graphics graphics, int x, int y, int w, int cardIndex, String leftText, String rightText, int badgeKind) {
        drawTeamBanner(graphics, x, y, w, cardIndex);
        drawTextLine(leftText, x + 26, y + 1, 2, 0, screenGraphics);
        drawTextLine(rightText, x + 130, y + 1, 2, 2, screenGraphics);
        if ((badgeKind == 5) || (badgeKind == 4)) {
            labelBoxSprite.paintFrame(graphics, badgeKind, x + 131, y + 0, 0, 0, 0);
        }
    }

    // Returns the roster slot of the team whose entry 26 equals value, or -1.
    private static int findPitcherByAppearance(int team, int value) {
        int slot = -1;
        int base = team * 9;
        for (int k = 0; k < 9;
                ++k) {
            if (pitcherStats[(base + k)][26] == value) {
                slot = k;
                break;
            }
        }

        return slot;
    }

  private static void drawTeamInfo(Graphics graphics, int team, boolean home, int x, int y)
    {
        drawTeamBanner(graphics, x, y, 110, team);
        int staffIndex = findPitcherByAppearance(team, 1);
        byte[] choices;
        if (home && winningPitchers[team] != -1)
          {
            choices = winningPitchers;
            staffIndex = choices[team];
          }
        else if (losingPitchers[team] != -1)
          {
            choices = losingPitchers;
            staffIndex = choices[team];
          }
        String title = getString(home ? 14090296 : 14090298);
        String range = "";
        if (gameMode >= 2)
          {
            // The shown range is adjusted differently by side: home adds 1 to the low value, away
            // adds 1 to the high value.
            int low = seasonPitcherStats[team * 9 + staffIndex][0] + (home ? 1 : 0);
            short high = seasonPitcherStats[team * 9 + staffIndex][1];
            range = new StringBuffer().append(" (").append(low).append("-").append(high + (home ? 0 : 1)).append(")").toString();
          }
        int lineY = y + 12;
        drawTextLine(new StringBuffer().append(title).append(":").toString(), x + 24, lineY, 2, 2, screenGraphics);
        drawTextLine(new StringBuffer().append(rosterNames[team * 20 + 11 + staffIndex]).append(range).toString(), x + 26, lineY, 2, 0, screenGraphics);
        int slot = 1;
        short mainSlot = pitcherStats[team * 9 + staffIndex][26];
        int otherIndex;
        // The loop checks slots 1 and 2 and stops at the first slot that has no staff member.
        while (slot <= 2 && (otherIndex = findPitcherByAppearance(team, slot)) != -1)
          {
            // The main slot of the staff member is skipped, as is any staff member whose stat 24
            // is not positive.
            if (slot != mainSlot && pitcherStats[team * 9 + otherIndex][24] > 0)
              {
                String level = "";
                if (gameMode >= 2)
                  {
                    int value = seasonPitcherStats[team * 9 + otherIndex][7] + 1;
                    level = new StringBuffer().append(" (").append(value).append(")").toString();
                  }
                lineY += 9;
                drawTextLine(new StringBuffer().append(getString(14090299)).append(":").toString(), x + 24, lineY, 2, 2, screenGraphics);
                drawTextLine(new StringBuffer().append(rosterNames[team * 20 + 11 + otherIndex]).append(level).toString(), x + 26, lineY, 2, 0, screenGraphics);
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
            short leftStat = batterStats[playerIndex][24];
            short rightStat = batterStats[playerIndex][28];
            // At most four entries are listed in the left column and two in the right. The headers
            // are drawn only if an entry was listed.
            if (leftStat > 0 && leftCount < 4)
              {
                leftCount++;
                drawTextLine(new StringBuffer().append(rosterNames[playerIndex]).append(" (").append(leftStat).append(" ").append(getString(14024732))
                        .append(")").toString(), x + 45, leftY, 2, 0, screenGraphics);
                leftY += 9;
              }
            if (rightStat > 0 && rightCount < 2)
              {
                rightCount++;
                drawTextLine(new StringBuffer().append(rosterNames[playerIndex]).append(" (").append(rightStat).append(" ").append(getString(14024734))
                        .append(")").toString(), x + 60, rightY, 2, 0, screenGraphics);
                rightY += 9;
              }
          }
        if (leftCount > 0)
          {
            drawTextLine(new StringBuffer().append(getString(14090255)).append(":").toString(), x + 43, y + 38, 2, 2, screenGraphics);
          }
        if (rightCount > 0)
          {
            drawTextLine(new StringBuffer().append(getString(14090256)).append(":").toString(), x + 60, y + 20, 2, 2, screenGraphics);
          }
        drawTextLine(getString(14090303), x + 55, y + 80, 2, 1, screenGraphics);
    }

  private static void drawPitchingBoxScore(Graphics graphics, int team, int x, int y)
    {
        drawTeamBanner(graphics, x, y, 110, team);
        labelBoxSprite.paintFrame(graphics, 4, x + 27, y + 0, 0, 0, 0);
        drawTextLine(getString(14090304), x + 45, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090305), x + 69, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090306), x + 81, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090307), x + 93, y + 0, 2, 1, screenGraphics);
        y += 16;
        for (int i = 0; i < 9; i++)
          {
            int nameIndex = team * 20 + 11 + i;
            int staffIndex = team * 9 + i;
            short firstValue;
            // Only staff with a positive value in stat 20 get a row, so rows close up without
            // gaps.
            if ((firstValue = pitcherStats[staffIndex][20]) > 0)
              {
                drawTextLine(rosterNames[nameIndex], x - 1, y, 2, 0, screenGraphics);
                drawTextLine(Integer.toString(firstValue), x + 45, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(pitcherStats[staffIndex][21]), x + 69, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(pitcherStats[staffIndex][22]), x + 81, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(pitcherStats[staffIndex][23]), x + 93, y, 2, 1, screenGraphics);
                y += 11;
              }
          }
    }

  private static void drawBattingBoxScore(Graphics graphics, int team, int x, int y)
    {
        drawTeamBanner(graphics, x, y, 110, team);
        labelBoxSprite.paintFrame(graphics, 5, x + 27, y + 0, 0, 0, 0);
        drawTextLine(getString(14090308), x + 51, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090305), x + 63, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090309), x + 72, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090310), x + 83, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090306), x + 97, y + 0, 2, 1, screenGraphics);
        drawTextLine(getString(14090307), x + 107, y + 0, 2, 1, screenGraphics);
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
            total19 += batterStats[playerIndex][19];
            total20 += batterStats[playerIndex][20];
            int combined = batterStats[playerIndex][21] + batterStats[playerIndex][22] + batterStats[playerIndex][23] + batterStats[playerIndex][24];
            totalCombined += combined;
            total25 += batterStats[playerIndex][25];
            total26 += batterStats[playerIndex][26];
            total27 += batterStats[playerIndex][27];
            // --- Only seven rows fit, starting at the scroll position.
            if (i >= statsScrollRow && i < statsScrollRow + 7)
              {
                drawTextLine(rosterNames[playerIndex], x - 1, y, 2, 0, screenGraphics);
                drawTextLine(Integer.toString(batterStats[playerIndex][19]), x + 51, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(batterStats[playerIndex][20]), x + 63, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(combined), x + 72, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(batterStats[playerIndex][25]), x + 83, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(batterStats[playerIndex][26]), x + 97, y, 2, 1, screenGraphics);
                drawTextLine(Integer.toString(batterStats[playerIndex][27]), x + 107, y, 2, 1, screenGraphics);
                y += 8;
              }
          }
        // Places the divider 5 pixels above the totals line, which sits 13 pixels below the last
        // drawn row.
        int totalY = y - 8 + 13 - 5;
        drawTiledStrip(graphics, x, totalY, 110);
        totalY += 5;
        drawTextLine(getString(14090311), x + 2, totalY, 2, 0, screenGraphics);
        drawTextLine(Integer.toString(total19), x + 51, totalY, 2, 1, screenGraphics);
        drawTextLine(Integer.toString(total20), x + 63, totalY, 2, 1, screenGraphics);
        drawTextLine(Integer.toString(totalCombined), x + 72, totalY, 2, 1, screenGraphics);
        drawTextLine(Integer.toString(total25), x + 83, totalY, 2, 1, screenGraphics);
        drawTextLine(Integer.toString(total26), x + 97, totalY, 2, 1, screenGraphics);
        drawTextLine(Integer.toString(total27), x + 107, totalY, 2, 1, screenGraphics);
    }

  private static void startIntro(int type)
    {
        pauseAllowed = false;
        substitutionKind = type;
        resetActors(true);
        setRunnersVisible(true);
        setRunnersActive(true);
        clearKeyState();
        redrawScene = true;
        offside = true;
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
                actorSlots[1].active = false;
                startX = 53760;
                value = 32000;
                startY = value;
                break;
            default:
                break;
          }
        actorSlots[7].setPosition(startX, startY, battingSide);
        actorSlots[8].setMirroredPosition(startX, startY, battingSide);
        // For type 5 the two figures are left active and not drawn by updateIntro. For the other
        // types the two figure animations are shown instead.
        if (type != 5)
          {
            actorSlots[7].active = false;
            actorSlots[8].active = false;
            if (battingSide == 0)
              {
                queueAnim(shotStats, 3, true);
                queueAnim(foulStats, 0, true);
              }
            else
              {
                queueAnim(shotStats, 1, true);
                queueAnim(foulStats, 2, true);
              }
          }
        else
          {
            actorSlots[7].active = true;
            actorSlots[8].active = true;
          }
        actorSlots[7].visible = true;
        actorSlots[8].visible = true;
        aimCamera(0, 0, actorSlots[7], false);
        Actor found;
        // The actor named by actorId is paused while the intro runs.
        if ((found = findRunnerOnBase(actorId, null)) != null)
          {
            found.active = false;
          }
        stateTick = 0;
        setState(34);
    }

  private static void updateIntro()
    {
        pauseAllowed = false;
        stateTick++;
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        updateCamera(64, 58);
        if (substitutionKind != 5)
          {
            setAnimPosition(shotStats, (actorSlots[7].posX >> 7) - scrollX, (actorSlots[7].posY >> 7) - scrollY);
            updateAndDrawAnim(shotStats, screenGraphics);
            setAnimPosition(foulStats, (actorSlots[8].posX >> 7) - scrollX, (actorSlots[8].posY >> 7) - scrollY);
            updateAndDrawAnim(foulStats, screenGraphics);
          }
        latchKeyState();
        int finished = 0;
        if (actorSlots[7].action == 16)
          {
            queueAnim(shotStats, 22, false);
            finished = 1;
          }
        // Any key press ends the intro early. Otherwise it ends when actor 7 reaches action 16.
        if (keysPressed != 0 || finished != 0)
          {
            latchKeyState();
            // Only selections that are already set, meaning not -1, are reset to their defaults.
            if (prevWinningPitchers[0] != -1)
              {
                prevWinningPitchers[0] = pitcherSlots[0];
              }
            if (prevWinningPitchers[1] != -1)
              {
                prevWinningPitchers[1] = pitcherSlots[1];
              }
            stateTick = 0;
            if (substitutionKind == 4 || substitutionKind == 5)
              {
                atBatIntroPending = true;
              }
            offside = false;
            startTransition();
          }
    }

  private static void drawIntroCaption()
    {
        setSmallFont();
        drawFrame(screenGraphics, 2, 10, 123, 66, 0, false);
        StringBuffer buffer;
        String[] nameList;
        int teamOffset;
        byte[] lineup;
        int slot;
        if (substitutionKind == 5)
          {
            buffer = new StringBuffer().append(getString(14090257));
            nameList = rosterNames;
            teamOffset = fieldingSide * 20;
            lineup = lineups[fieldingSide];
            slot = findLineupSlotForPosition(1);
          }
        else
          {
            int textId = substitutionKind == 0 ? 14090259 : 14090258;
            buffer = new StringBuffer().append(getString(textId));
            nameList = rosterNames;
            teamOffset = battingSide * 20;
            lineup = lineups[battingSide];
            slot = fixtures[battingSide];
          }
        String caption = buffer.append(nameList[teamOffset + lineup[slot]]).toString();
        // The palette matches the team whose player is named in the caption.
        lastTouch.paletteIndex = substitutionKind == 5 ? fieldingSide : battingSide;
        lastTouch.paintFrame(screenGraphics, 1, 8, 18, 0, 0, 0);
        drawTextBlock(caption, 40, 18, 2, 0, false);
        drawTextLine(getString(14090290), 64, 57, 2, 1, screenGraphics);
    }

  private static void startTransition()
    {
        // Math.abs is needed because % keeps the sign of a negative random value, so the result is
        // 0 or 1.
        lastScorer = Math.abs(gameRandom.nextInt() % 2);
        stateTick = 1;
        screenDrawn = true;
        setRunnersActive(false);
        setRunnersVisible(false);
        actorSlots[1].active = false;
        actorSlots[2].active = false;
        ballSprite.visible = false;
        ballSprite.active = false;
        redrawScene = false;
        demoMode = true;
        effectPlaying = false;
        setState(62);
    }

  private static void updateTransitionOut()
    {
        pauseAllowed = false;
        drawTransitionOut();
        // Eight ticks of 17 pixels cover 136 pixels, which is more than the 128-pixel width, so
        // the screen is fully black when the state changes.
        if (stateTick++ >= 8 || !screenDrawn)
          {
            stateTick = 0;
            setState(63);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
          }
    }

  private static void updateTransitionIn()
    {
        pauseAllowed = false;
        // The scene is built once, on the first tick only. Later ticks just reveal it.
        if (++stateTick == 1)
          {
            screenDrawn = false;
            resetPitchActors();
            setBatterPitcherVisible(true);
            setRunnersVisible(true);
            setBackBufferLayout(5);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            setAnimFrame(pitcherActor.animState, 1, 0, 0, false);
            setAnimFrame(batterActor.animState, 1, 0, 0, false);
            pitcherActor.draw(screenGraphics);
            batterActor.draw(screenGraphics);
            processDrawList(screenGraphics);
            drawRunnerMinimap();
            pitcherActor.active = false;
            batterActor.active = false;
            actorSlots[1].active = true;
            actorSlots[2].active = true;
            screenDrawn = true;
          }
        drawTransitionIn();
        if (stateTick >= 8)
          {
            stateTick = 0;
            int nextState;
            if (gameMode == 5)
              {
                if (gameMode != 5)
                  {
                    return;
                  }
                if (contestOuts >= contestOutLimit)
                  {
                    batterActor.setWinner();
                    nextState = 46;
                  }
                else
                  {
                    resetContestAtBat(-1);
                    nextState = 61;
                  }
              }
            else
              {
                // Returns to state 5 if the match has begun, otherwise to state 0.
                nextState = userBatting ? 5 : 0;
              }
            setState(nextState);
          }
    }

  private static void drawTransitionIn()
    {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        if (lastScorer == 0)
          {
            drawBuffered(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0);
            // The black triangles shrink by 17 pixels a tick. At tick 8 their edge is at 128 - 136
            // = -8, so the saved screen is fully exposed.
            screenGraphics.fillTriangle(0, 0, 128 - stateTick * 17, 0, 0, 116 - stateTick * 17);
            screenGraphics.fillTriangle(128, 116, stateTick * 17, 116, 128, stateTick * 17);
            return;
          }
        if (lastScorer == 1)
          {
            // Each tick reveals one more 17-pixel column, starting at (stateTick - 1) * 17.
            drawBuffered(screenGraphics, (stateTick - 1) * 17, 0, 17, 116, 0, 0);
          }
    }

  private static void drawTransitionOut()
    {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        if (lastScorer == 0)
          {
            // The corner triangles grow by 17 pixels horizontally and 15 pixels vertically each
            // tick, matching the 128 by 116 area.
            screenGraphics.fillTriangle(128, 0, 128 - stateTick * 17, 0, 128, stateTick * 15);
            screenGraphics.fillTriangle(0, 116, 0, 116 - stateTick * 15, stateTick * 17, 116);
          }
        else if (lastScorer == 1)
          {
            // The rectangle starts at (stateTick - 8) * 17. Tick 0 puts it entirely off-screen at
            // -136, and tick 8 puts it at 0, covering everything.
            screenGraphics.fillRect((stateTick - 8) * 17, 0, 128, 116);
          }
        screenDrawn = true;
    }

  private static void startReplay()
    {
        pauseAllowed = false;
        requestResource(219);
        requestResource(43);
        replayPanelSprite = loadLayer(43, 0, false);
        replayPanelSprite.buildCache(0, 0, -1, -1);
        releaseResource(43);
        int nextState;
        if (highlightPoints >= 2)
          {
            replayAutoPlay = true;
            replayLeftSoftKey = 33554432;
            replayRightSoftKey = 67108864;
            replayPanelY = -21;
            nextState = 52;
          }
        else
          {
            replayLeftSoftKey = 16777216;
            replayRightSoftKey = 134217728;
            replayPanelY = 0;
            nextState = 25;
          }
        replayReturnState = nextState;
        replayDrawnFrame = -1;
        // Playback starts on the oldest kept frame. While replayStart is 0 the buffer has not
        // wrapped, so only frames 0 to replayEnd - 1 are valid and the index wraps at replayEnd
        // instead of 200.
        replayCursor = (replayStart + 1) % (replayStart == 0 ? replayEnd : 200);
        redrawScene = false;
        replayForwardHeld = false;
        replayRewindHeld = false;
        setState(50);
    }

  private static void updateReplay()
    {
        pauseAllowed = false;
        if (resumedFromHide)
          {
            replayDrawnFrame = -1;
          }
        // Redraws only when the shown frame changes or the panel is moving. resumedFromHide
        // forces a redraw by clearing replayDrawnFrame.
        if (replayCursor != replayDrawnFrame || replayPanelSliding)
          {
            redrawScene = false;
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            setCamera(replayCameraX[replayCursor], replayCameraY[replayCursor]);
            paintView(screenGraphics, VIEW_WIDTH, VIEW_HEIGHT);
            // An x of -1 marks a frame in which no ball was recorded, as set by clearReplayFrame.
            if (replayShadowPos[replayCursor << 1] != -1)
              {
                screenGraphics.setColor(0);
                screenGraphics.fillArc(replayShadowPos[replayCursor << 1], replayShadowPos[(replayCursor << 1) + 1], 4, 4, 0, 360);
              }
            byte spriteCount = replaySpriteIds[10][replayCursor];
            // This is the first of the ten sprite slots of the frame, three shorts each.
            int offset = replayCursor * 10 * 3;
            for (int i = 0; i < spriteCount; i++)
              {
                byte spriteId = replaySpriteIds[i][replayCursor];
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
                    actors[spriteId].paintFrame(screenGraphics, frame, spriteX, spriteY, 0, 0, 0);
                  }
                else
                  {
                    actors[spriteId].drawAnimationFrame(screenGraphics, animation, frame, spriteX, spriteY, 0, 0, 0);
                  }
                offset += 3;
              }
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            // Black bars over the top and bottom 30 rows leave a 56-pixel strip showing the scene.
            screenGraphics.fillRect(0, 0, 128, 30);
            screenGraphics.fillRect(0, 86, 128, 30);
            drawSoftKeys(replayLeftSoftKey | replayRightSoftKey, false);
          }
        if (replayPanelSliding || replayPanelY == 0)
          {
            screenGraphics.setClip(0, 0, 128, 21);
            replayPanelSprite.paintModule(screenGraphics, 0, 0, replayPanelY, 0);
            // --- Progress bar: the part of the recording already played.
            int played = replayStart < replayCursor ? replayCursor - replayStart : 200 - replayStart + replayCursor;
            // Scales the played count to a bar about 129 pixels wide, plus 2. For example, start
            // 0, end 100 and position 50 give 50 * 129 / 100 + 2 = 66 pixels.
            screenGraphics.setClip(38, 0, played * 129 / (replayStart == 0 ? replayEnd - replayStart : 200) + 2, 21);
            replayPanelSprite.paintModule(screenGraphics, 1, 38, replayPanelY + 17, 0);
            if (replayAutoPlay)
              {
                screenGraphics.setClip(0, 0, 128, 21);
                replayPanelSprite.paintModule(screenGraphics, 2, 78, replayPanelY + 11, 0);
              }
          }
        handleReplayInput();
        advanceReplay();
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // The marker blinks, shown during the first 500 ms of every second.
        drawTextLine(System.currentTimeMillis() % 1000L < 500L ? new StringBuffer().append("^").append(getString(14090291)).toString()
                : getString(14090291), 2, 11, 2, 0, screenGraphics);
    }

  private static void handleReplayInput()
    {
        // The current position is marked as drawn before input can move it, so any change made
        // below triggers a redraw on the next tick.
        replayDrawnFrame = replayCursor;
        // Each mask tests two key bits, so either of two keys performs the action.
        if ((keysPressed & 0x400040) != 0)
          {
            replayAutoPlay = !replayAutoPlay;
          }
        else if ((keysPressed & 0x80020) != 0)
          {
            replayRewindHeld = true;
          }
        else if ((keysPressed & 0x100080) != 0)
          {
            replayForwardHeld = true;
          }
        else
          {
            int position;
            if ((keysPressed & 4) != 0)
              {
                replayAutoPlay = false;
                position = replayStart + 1;
                replayCursor = position;
              }
            else if ((keysPressed & 0x10) != 0)
              {
                replayAutoPlay = false;
                position = replayEnd - 1;
                replayCursor = position;
              }
          }
        // Forward and rewind continue each tick while held, and both stop at the ends of the
        // recording.
        if (replayForwardHeld && replayCursor != replayEnd - 1)
          {
            replayAutoPlay = false;
            replayCursor = ++replayCursor % (replayStart == 0 ? replayEnd : 200);
          }
        if (replayRewindHeld && replayCursor != replayStart + 1)
          {
            replayAutoPlay = false;
            // Stepping back from index 0 wraps to the last valid index: replayEnd - 1 before the
            // buffer has wrapped, 199 after.
            replayCursor = replayCursor == 0 ? (replayStart == 0 ? replayEnd : 200) - 1 : --replayCursor;
          }
        if ((keysReleased & 0x80020) != 0)
          {
            replayRewindHeld = false;
          }
        else if ((keysReleased & 0x100080) != 0)
          {
            replayForwardHeld = false;
          }
        if ((keysPressed & 0x8000) != 0)
          {
            replayPanelSliding = true;
            // Pressing this key flips the left softkey, and the flip sets the direction in which
            // advanceReplay slides the panel.
            replayLeftSoftKey = replayLeftSoftKey == 33554432 ? 16777216 : 33554432;
          }
        // Replays of type 2 or above leave by themselves once auto-play reaches the last frame.
        if ((keysPressed & 0x10000) != 0 || highlightPoints >= 2 && replayAutoPlay && replayCursor == replayEnd - 1)
          {
            // Keeps the tick count of the replay state so it can be restored on leaving state 51.
            pathStep = stateTick;
            setState(51);
          }
    }

  private static void advanceReplay()
    {
        if (replayAutoPlay && replayCursor != replayEnd - 1)
          {
            replayCursor = ++replayCursor % (replayStart == 0 ? replayEnd : 200);
          }
        if (replayPanelSliding)
          {
            int offset;
            // The panel moves 3 pixels a tick until it is fully hidden at -21 or fully shown at 0,
            // and is then snapped to that exact value.
            if (replayLeftSoftKey == 33554432)
              {
                replayPanelY -= 3;
                if (replayPanelY >= -21)
                  {
                    return;
                  }
                replayPanelSliding = false;
                offset = -21;
              }
            else
              {
                replayPanelY += 3;
                if (replayPanelY <= 0)
                  {
                    return;
                  }
                replayPanelSliding = false;
                offset = 0;
              }
            replayPanelY = offset;
          }
    }

  private static void endReplay()
    {
        pauseAllowed = false;
        releaseResource(219);
        updateResources();
        replayCursor = 0;
        highlightPoints = 0;
        replayAutoPlay = false;
        replayPanelSliding = false;
        redrawScene = false;
        // The panel sprite is released and dropped here, so startReplay must run again before
        // updateReplay can draw.
        replayPanelSprite.release(0, 0, -1, false);
        replayPanelSprite = null;
        setState(replayReturnState);
        setCamera(0, 0);
        // When the replay returns to state 25, previousMatchState is overwritten with the state the
        // replay was entered from. Otherwise the replay leaves through a screen transition.
        if (replayReturnState == 25)
          {
            previousMatchState = stateBeforeReplay;
            return;
          }
        startTransition();
    }

  private static void resetReplay()
    {
        replayStart = 0;
        replayEnd = 0;
        replayCursor = 0;
        replayFramesRecorded = 0;
    }

  private static void clearReplayFrame()
    {
        // The end frame is cleared only while recording is on in state 3, matching the condition
        // in recordSprite and nextReplayFrame.
        if (matchState == 3 && !homeRunShowing)
          {
            replaySpriteIds[10][replayEnd] = 0;
            replayShadowPos[replayEnd << 1] = -1;
            replayShadowPos[(replayEnd << 1) + 1] = -1;
          }
    }

  private static void recordActor(int index)
    {
        if (actorSlots[index].shouldRecord())
          {
            recordAnimation(actorSlots[index].animState);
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
        if (matchState == 3 && !homeRunShowing)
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
        if (matchState == 3 && !homeRunShowing)
          {
            // --- Ring buffer of 200 frames: drop the oldest frame when full.
            replayEnd = ++replayEnd % 200;
            if (replayStart == replayEnd)
              {
                replayStart = ++replayStart % 200;
              }
            replayFramesRecorded++;
          }
    }

  /**
   * The old state is always kept in previousMatchState, so a second call loses the earlier one.
   */
  public static void setState(int newState)
    {
        previousMatchState = matchState;
        matchState = newState;
    }

    private void updatePlayState() {
        if (cheatsEnabled && (keysPressed & 0x2000) != 0 && matchState != 8 && matchState != 15) {
            setState(10);
            return;
        }
        // Drawing is limited to the 128x116 play area. Each state handler may clear redrawScene or
        // pauseAllowed to skip this frame's drawing or key handling.
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        redrawScene = true;
        pauseAllowed = true;
        // some states run an entry step and then fall through to their regular handler
        switch (matchState) {
            case 0:
                startGame();
                break;
            case 1:
                updatePitchDelivery();
                break;
            case 2:
                resetCounters();
            case 3:
                updateLivePlay();
                break;
            case 5:
                startGame();
                break;
            case 6:
                updateRunnerMenu();
                break;
            case 7:
                updateBeforePitch();
                break;
            case 10:
                swapSides();
            case 8:
                updateHalfTime();
                break;
            case 9:
                updateFieldViewTransition();
                break;
            case 36:
                startWalkAdvance();
            case 11:
                updateWalkAdvance();
                break;
            case 39:
                openTipScreen();
            case 12:
                updateTipScreen();
                break;
            case 37:
            case 38:
                startFinalScore();
            case 13:
            case 14:
                drawFinalScore();
                break;
            case 15:
                loadNextHalfInning();
                break;
            case 16:
                updatePitcherIntro();
                break;
            case 17:
                updateBatterIntro();
                break;
            case 18:
                updatePitchSelect();
                break;
            case 19:
                flashChosenPitch();
                break;
            case 21:
                updatePitchAim();
                break;
            case 22:
                updateAfterPitch();
                break;
            case 23:
                prepareFinish();
            case 24:
                updateInningCountdown();
                break;
            case 25:
                openPauseMenu();
            case 26:
                updatePauseMenu();
                break;
            case 27:
                updatePinchHitterMenu();
                break;
            case 28:
                updatePitchingChangeMenu();
                break;
            case 29:
                updatePinchRunnerMenu();
                break;
            case 30:
                openPauseOptions();
            case 31:
                updatePauseOptions();
                break;
            case 32:
            case 40:
                setupCelebration();
            case 33:
            case 41:
                updateCelebration();
                break;
            case 34:
                updateIntro();
                break;
            case 35:
                startIntro(substitutionKind);
                break;
            case 46:
                endDerbyRound();
            case 42:
                rankDerbyResults();
            case 43:
                updateContestResults();
                break;
            case 44:
                updateContestLossScreen();
                break;
            case 45:
                refreshScreen();
                break;
            case 48:
                updatePitchMeterScreen();
                break;
            case 50:
                updateReplay();
                return;
            case 51:
                endReplay();
                break;
            case 52:
                cancelInput();
                break;
            case 53:
                setupFieldersEntrance();
                break;
            case 54:
                updateFieldersEntrance();
                break;
            case 55:
                updateLineupIntro();
                break;
            case 56:
                startNewGame();
                break;
            case 57:
                openBoxScore();
                break;
            case 58:
                updateBoxScore();
                break;
            case 59:
                openPauseCheats();
            case 60:
                updatePauseCheats();
                break;
            case 61:
                updatePrePitchPanel();
                break;
            default:
                break;
        }
        if (redrawScene) {
            redrawScene = false;
            clearReplayFrame();
            paintScene();
            drawBallShadow();
            if (pitchMarkColor != -1) {
                screenGraphics.setColor(pitchMarkColor);
                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                // Marker coordinates are in 1/128-pixel units. The operator order is (pitchMarkX -
                // 512) >> 7, so pitchMarkX = 1536 draws the 8x8 dot at x = 8. That is a shift of 512
                // units, or 4 pixels, so the dot is centred on the marker.
                screenGraphics.fillArc(pitchMarkX - 512 >> 7, pitchMarkY - 512 >> 7, 8, 8, 0, 360);
            }
            drawStateOverlay();
            drawMessage();
            // A deferred state is entered only after the frame is drawn and any message delay has
            // run out. This lets the last frame of the current state reach the screen first.
            if (fontHeight > 0 && messageTicks == 0) {
                setState(fontHeight);
            }
            if (effectPlaying) {
                // the first frame of each effect variant starts its sound
                if (callEffectAnim[7] == 2 && callEffectAnim[4] == 0) {
                    if (callEffectAnim[5] == 2) {
                        playSound(0, true);
                    } else if (callEffectAnim[5] == 1) {
                        playSound(1, true);
                    } else if (callEffectAnim[5] == 0) {
                        playSound(gameMode == 5 ? 3 : 2, true);
                    }
                }
                updateAndDrawAnim(callEffectAnim, screenGraphics);
                if (isAnimFinished(callEffectAnim)) {
                    effectPlaying = false;
                }
            }
            // The aim guide is drawn after the effect animation, so it stays on top of it.
            // It is drawn only in state 3 while the user is fielding and no home run is showing.
            if (matchState == 3 && !userBatting && !homeRunShowing) {
                drawBottomBar(false);
            }
            // Each hint is shown through tryShowTip with a separate bit value per hint (1, 2, 4 up
            // to 2048). Within a state, the first branch that applies wins.
            switch (matchState) {
                case 3:
                    if (userBatting) {
                        if (batterRunnerActor != null && batterRunnerActor.state == 1 && !homeRunShowing) {
                            tryShowTip(226, 128, 14811136, 14811144);
                        }
                        break;
                    }
                    if (leadStealerBase() > 0) {
                        if (findLeadStealer() != null) {
                            // If the first hint is not shown, the second one in this branch is
                            // tried in its place.
                            if (!tryShowTip(231, 2048, 15138816, 15138824)) {
                                tryShowTip(229, 16, 15007744, 15007753);
                            }
                            break;
                        }
                        tryShowTip(230, 4, 15073280, 15073289);
                        break;
                    }
                    if (edgeArrowDrawn) {
                        tryShowTip(228, 8, 14942208, 14942216);
                    }
                    break;
                case 6:
                    if (Actor.runnerCount > 0) {
                        tryShowTip(227, 64, 14876672, 14876679);
                    }
                    break;
                case 7:
                    if (gameMode != 5) {
                        if (stateTick == 1) {
                            tryShowTip(224, 32, 14680064, 14680072);
                            break;
                        }
                        if (stateTick == 2) {
                            tryShowTip(225, 1024, 14745600, 14745608);
                        }
                    }
                    break;
                case 18:
                    if (Actor.runnerCount > 0) {
                        tryShowTip(235, 2, 15400960, 15400967);
                        break;
                    }
                    tryShowTip(232, 1, 15204352, 15204355);
                    break;
                case 21:
                    if (stateTick > 1) {
                        drawPitchAimMarker();
                    }
                    tryShowTip(233, 256, 15269888, 15269891);
                    break;
                case 48:
                    tryShowTip(234, 512, 15335424, 15335432);
                    break;
                default:
                    break;
            }
            if (gameMode == 5 && matchState == 3) {
                if ((ballSprite.stateFlags & 1) != 0) {
                    // The speed readout is only recomputed while flag bit 1 of the ball is set.
                    // Otherwise the last value stays on screen. The distance is scaled by 128/204:
                    // a distance of 204 units reads as 128.
                    lastHitDistance = (short) ((ballSprite.distanceTo(53760, 38400) << 7) / 204);
                }
                drawCenteredLabel("" + lastHitDistance + getString(13828119), 64, 86, 2);
            }
            nextReplayFrame();
        }
        // A queued state is applied after drawing and before key handling. The keys handled this
        // frame then go to the new state.
        if (pendingState != -1) {
            setState(pendingState);
            pendingState = -1;
        }
        if (pauseAllowed) {
            updateActors();
            if ((keysPressed & 0x10000) != 0) {
                // The current sub-state is saved before entering state 25. closePauseMenu
                // restores it when it returns to previousMatchState.
                pathStep = stateTick;
                setState(25);
            }
        }
        // While cheats are on and Unlimited Outs is set, the outs are cleared on every frame, not
        // just once.
        if (cheatsEnabled && cheatUnlimitedOuts) {
            outCount = 0;
            contestOuts = 0;
        }
    }

    private void drawStateOverlay() {
        switch (matchState) {
            case 1:
                // Before tick 14, once the pitcher's animation has finished, this state draws
                // only the pitch meters and the accuracy text.
                if (stateTick < 14 && pitcherActor.finished) {
                    drawPitchMeters();
                    paintAccuracyText();
                    return;
                }
                break;
            case 3:
                if (umpireCall == 1) {
                    drawCenteredLabel("^" + getString(14090242), 64, 86, 1);
                    return;
                }
                if (umpireCall == 2) {
                    drawCenteredLabel("^" + getString(14090243), 64, 86, 1);
                    return;
                }
                break;
            case 7:
                if (backBufferLayout == 2) {
                    if (gameMode == 5) {
                        drawDerbyResultsPanel(3, 20, 75, false);
                    }
                    drawSidePanel(0, 36, 50, 70, 0, true);
                    screenDrawn = false;
                    return;
                }
                break;
            case 8:
            case 55:
                drawBoardIcon();
                drawSoftKeys(67108864, false);
                return;
            case 11:
                if (batterRunnerActor != null && (batterRunnerActor.stateFlags & 0x2004) == 0 && batterRunnerActor.height < 64) {
                    // The prompt is built with a "^" prefix and then prefixed again when drawn, so
                    // the drawn text starts with "^^".
                    String prompt = "^" + getString(extraTime ? 14090245 : 14090244);
                    drawCenteredLabel("^" + prompt, 64, 58, 1);
                    return;
                }
                break;
            case 16:
                if (introScrollDone) {
                    if (screenDrawn && atBatIntroPending) {
                        drawBuffered(screenGraphics, batterActor.handedness == 0 ? 52 : 1, 50, 64, 66, 0, 0);
                    }
                    // The prompt time counts down by the frame time. The intro goes on while time
                    // is left and either no key is pressed or only the 0x10000 key is. Any other
                    // key or a timeout skips ahead to state 17.
                    countdownMs -= frameElapsedMs;
                    if (atBatIntroPending && countdownMs > 0 && (keysPressed == 0 || (keysPressed & 0x10000) != 0)) {
                        break;
                    }
                    // The timer is reset to 3000 so the next prompt screen starts with a full
                    // countdown.
                    countdownMs = 3000;
                    stateTick = 0;
                    screenDrawn = false;
                    setBackBufferLayout(0);
                    setState(17);
                    return;
                }
                break;
            case 17:
                if (screenDrawn && atBatIntroPending) {
                    drawBuffered(screenGraphics, batterActor.handedness == 0 ? 49 : 1, 50, 78, 50, 0, 0);
                }
                countdownMs -= frameElapsedMs;
                // Only after tick 2 can this screen be left. A batting user goes straight to state
                // 6; otherwise the pitch-select screen, state 18, follows.
                if (stateTick > 2) {
                    pitcherActor.running = true;
                    pitcherActor.action = 4;
                    if (atBatIntroPending && countdownMs > 0 && (keysPressed == 0 || (keysPressed & 0x10000) != 0)) {
                        break;
                    }
                    stateTick = 0;
                    screenDrawn = false;
                    placePitcher();
                    setBackBufferLayout(0);
                    atBatIntroPending = false;
                    if (userBatting) {
                        setState(6);
                        return;
                    }
                    setState(18);
                    return;
                }
                break;
            case 18:
                // panelDrawn makes the first ready panel happen only once. It
                // must be cleared before this state is entered again.
                if (!panelDrawn) {
                    // (No round start here: startGame would send the state back to 16 on every
                    // frame, and the at-bat is already set up by then.)
                    drawPitchSelector(batterActor.handedness == 0 ? 90 : 6, 75, false);
                    panelDrawn = true;
                    return;
                }
                break;
            case 19:
                if (!panelDrawn) {
                    drawPitchSelector(batterActor.handedness == 0 ? 90 : 6, 75, false);
                    panelDrawn = true;
                } else {
                    drawPitchSelector(batterActor.handedness == 0 ? 90 : 6, 75, true);
                }
                // The post-increment means the switch to state 21 happens on the sixth frame in
                // this state when stateTick starts at 0. Both actors are frozen first.
                if (stateTick++ > 4) {
                    pitcherActor.action = 4;
                    pitcherActor.locked = true;
                    batterActor.locked = true;
                    stateTick = 0;
                    screenDrawn = false;
                    panelDrawn = false;
                    setState(21);
                    return;
                }
                break;
            case 21:
                if (!panelDrawn) {
                    drawSidePanel(0, 60, 41, 63, 1, false);
                    drawMessage();
                    panelDrawn = true;
                    return;
                }
                break;
            case 22:
                if (Actor.statusText != null) {
                    drawTextLine(Actor.statusText, 64, 109, 2, 1, screenGraphics);
                    return;
                }
                break;
            case 24:
                // The score line is shown only when the batter-runner has currentBase 4 (home) and lies
                // past x = 53760. Both totals are looked up by away and home side, not batting side.
                if (batterRunnerActor != null && batterRunnerActor.currentBase == 4 && batterRunnerActor.posX > 53760) {
                    drawCenteredLabel(playerNames[awaySide] + "  ^" + teamRuns[awaySide] + " ~- "
                            + playerNames[homeSide] + "  ^" + teamRuns[homeSide], 64, 77, 1);
                    return;
                }
                break;
            case 34:
                drawIntroCaption();
                drawBoardIcon();
                return;
            case 45: {
                drawGradientScreen();
                String title;
                String body;
                // Rounds 1 and 2 give a numbered title, with 4 or 2 (how many advance) in the body.
                // Round 3 and later use the final-round strings.
                if (contestRound < 3) {
                    title = getString(13828116) + " " + contestRound;
                    body = getString(13828121) + (contestRound == 1 ? 4 : 2) + getString(13828122);
                } else {
                    title = getString(13828115);
                    body = getString(13828123);
                }
                String text = body + "||" + getString(14090290);
                // The window height fits the text. For example, countTokens = 3 gives 4 lines, so
                // height = 70 and top = (116 - 70) >> 1 = 23. This centres it vertically, since >>
                // binds looser than the subtraction.
                int lines = countTokens(text) + 1;
                int height = lines * 10 + 30;
                int top = 116 - height >> 1;
                drawTitledFrame(screenGraphics, 4, top, 120, height, 0, title, 1, true);
                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawTextBlock(text, 64, top + 21 + 10, 2, 1, false);
                // Any key press leaves the message, going to state 61.
                if (keysPressed != 0) {
                    setState(61);
                    return;
                }
                break;
            }
            case 48:
                // The active meter (power, then accuracy) moves one step before the panel is drawn
                // and scored, so the score reads the value after the press.
                if ((keysPressed & 0x400040) != 0) {
                    (actorCount == 0 ? pitchPowerMeter : pitchAccuracyMeter)[7]--;
                    screenDrawn = false;
                }
                drawPitchMeters();
                if ((keysPressed & 0x400040) != 0) {
                    // The landing target on the second meter is 6 or 10, depending on that meter's
                    // variant in slot 5.
                    int targetMark = pitchAccuracyMeter[5] == 1 ? 6 : 10;
                    if (actorCount == 0) {
                        if (pitchPowerMeter[7] == 17) {
                            pitchBonusFlags |= 2;
                        }
                        // Timing is scored from the distance to 17. At 17 it scores 5 and sets
                        // bonus flag 2. At 20 or 21 it scores 4. Far enough away the score goes
                        // negative: at 29 it is -1.
                        pitchPowerScore = (byte) (5 - (Math.abs(pitchPowerMeter[7] - 17) >> 1));
                        pitchTotalScore += pitchPowerScore;
                        pitchPowerMeter[12] = 2;
                        // If the second meter has not yet fallen below targetMark - 6, the second
                        // press is still possible (turn phase 1). Otherwise turn phase 2 records
                        // that the chance has passed.
                        actorCount = pitchAccuracyMeter[7] >= targetMark - 6 ? 1 : 2;
                    } else {
                        int miss = Math.abs(pitchAccuracyMeter[7] - targetMark);
                        // An exact landing scores 5, plus 5 more if the timing was also exact. A
                        // miss costs 2, 4 or 8 for a distance of 1, 2 or 3 and more. A distance of
                        // exactly 1 also sets bonus flag 4.
                        if (miss == 0) {
                            if ((pitchBonusFlags & 2) != 0) {
                                actors[22].paletteIndex = 1;
                                pitchTotalScore += 5;
                            }
                            pitchAccuracyScore = 5;
                            pitchBonusFlags |= 1;
                        } else {
                            if (miss == 1) {
                                pitchBonusFlags |= 4;
                            }
                            pitchAccuracyScore = (byte) -(1 << Math.min(miss, 3));
                        }
                        pitchAccuracyMeter[12] = 2;
                        targetFps = 14;
                        stateTick = 0;
                        setState(1);
                    }
                }
                // The state != 1 check skips this once the press above has already ended the turn.
                // When the second meter's animation ends without a landing, it restarts once.
                // After that it counts as a failed landing, with a fixed penalty of -8 landing,
                // -10 total and targetFps lowered by 5.
                if (matchState != 1 && isAnimFinished(pitchAccuracyMeter)) {
                    if (actorCount != 2) {
                        int animation = pitchAccuracyMeter[5] == 1 ? 2 : 1;
                        queueAnim(pitchAccuracyMeter, animation, false);
                        if (actorCount == 1) {
                            actorCount = 2;
                        }
                    } else {
                        pitchAccuracyScore = -8;
                        pitchTotalScore -= 10;
                        targetFps -= 5;
                        stateTick = 0;
                        setState(1);
                    }
                }
                paintAccuracyText();
                return;
            case 54:
                drawTakesFieldCaption();
                return;
            case 61:
                if (gameMode == 5) {
                    drawDerbyResultsPanel(3, 20, 75, false);
                }
                if (backBufferLayout != 2) {
                    setBackBufferLayout(2);
                    // In mode 5 the menu gets a shorter last argument, 39 instead of 70, and the
                    // banner is drawn above it.
                    drawSidePanel(0, 36, 50, gameMode == 5 ? 39 : 70, 0, false);
                    drawControlledPlayerArrow();
                    return;
                }
                break;
            case 62:
                updateTransitionOut();
                return;
            case 63:
                updateTransitionIn();
                break;
            default:
                break;
        }
    }

    private static void drawLetterbox() {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 24);
        screenGraphics.fillRect(0, 92, 128, 24);
        // The clip is left on the band between the two 24-pixel bars, y 24 to 91, so later drawing
        // cannot cover them.
        screenGraphics.setClip(0, 24, 128, 68);
    }

    private static void closePauseMenu() {
        menuLabels = null;
        screenTitle = null;
        menuChoices = null;
        menuCursor[0] = 0;
        screenDrawn = false;
        setBackBufferLayout(0);
        releaseResource(219);
        releaseResource(220);
        actors[24] = null;
        updateResources();
        // Returning to state 48 raises targetFps by 5 again. Restoring the saved sub-state must come
        // before setState, which may read it.
        if (previousMatchState == 48) {
            targetFps += 5;
        }
        stateTick = pathStep;
        setState(previousMatchState);
    }

    private static void resetMatch() {
        replayPosition = -1;
        fieldingSide = homeSide;
        battingSide = awaySide;
        // The user bats first when the away side is side 0, the user's team.
        userBatting = battingSide == 0;
        gameDecided = false;
        introScrollDone = false;
        // Each pick pair starts at -1 for both sides, marking it as not yet chosen.
        winningPitchers = new byte[]{-1, -1};
        losingPitchers = new byte[]{-1, -1};
        prevWinningPitchers = new byte[]{-1, -1};
        prevLosingPitchers = new byte[]{-1, -1};
        fixtures = new byte[2];
        teamRuns = new short[2];
        fontWidths = new byte[20];
        batterRunnerActor = null;
        outCount = 0;
        ballCount = 0;
        strikeCount = 0;
        // The match starts in half inning 1, the top of the first.
        halfInning = 1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        panStepsLeft = 0;
        panStepX = 0;
        panStepY = 0;
        charging = false;
        replayMode = false;
        extraTime = false;
        homeRunShowing = false;
        pinchRunnerUsed = false;
        pitcherLoaded = new byte[2];
        fontHeight = 0;
        Actor.runnerCount = 0;
        baseRunners = new byte[3];
        runnersInPlay = new byte[3];
        messageTicks = 0;
    }

    private static void unloadMatch(boolean releaseLevelData) {
        stopPlayback();
        // Actor slot 0 is never released here. Only slots 1 to 15 are recycled and cleared.
        for (int index = 1; index < 16; index++) {
            if (actorSlots[index] != null) {
                releaseAnimSprite(actorSlots[index].animState);
                actorSlots[index] = null;
            }
        }
        pitcherActor = null;
        batterActor = null;
        actors[4] = null;
        // Arrays are passed to releaseAnimSprite before their references are dropped. Each reference is
        // then set to null so it cannot be recycled twice.
        if (replayFrames != null) {
            for (int index = 0; index < replayFrames.length; index++) {
                releaseAnimSprite(replayFrames[index]);
            }
            replayFrames = null;
        }
        releaseAnimSprite(zoomLevels);
        releaseAnimSprite(celebrationAnimA);
        releaseAnimSprite(celebrationAnimB);
        zoomLevels = null;
        celebrationAnimA = null;
        celebrationAnimB = null;
        releaseAnimSprite(callEffectAnim);
        callEffectAnim = null;
        effectPlaying = false;
        releaseAnimSprite(logoColors);
        logoColors = null;
        releaseAnimSprite(replayBuffer);
        replayBuffer = null;
        releaseAnimSprite(homeRunAnim);
        homeRunAnim = null;
        cameraFocusActor = null;
        batterStats = null;
        pitcherStats = null;
        rosterNames = null;
        menuIds = null;
        teamNames = null;
        playerNames = null;
        // Lineups, pitcher slots, bench and bullpen are kept unless the caller asks for their
        // release. This lets the same lineups be used again without reading them again.
        if (releaseLevelData) {
            lineups = null;
            pitcherSlots = null;
            benchPlayers = null;
            bullpenIds = null;
        }
        lastTouch = null;
        shooter = null;
        matchState = 0;
        pitchMarkColor = -1;
        releaseResource(74);
        releaseResource(75);
        releaseResource(78);
        releaseResource(79);
        releaseResource(80);
        releaseResource(81);
        releaseResource(60);
        releaseResource(58);
        releaseResource(76);
        releaseResource(49);
        releaseResource(65);
        releaseResource(67);
        defender = null;
        releaseResource(211);
        actors[6] = null;
        releaseResource(221);
        // Animations 1 and 2 of sprite 2 are reset here, since that sprite outlives the level.
        actors[2].release(1, 0, -1, false);
        actors[2].release(2, 0, 55, false);
        updateResources();
        // The camera goes back to 0,0 (resetBattingView would read the actors released above).
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * The camera frames the actor with an offset chosen from the direction (dx, dy). Offsets are
     * in 1/128-pixel units. If both are zero, the camera centres the actor and following is turned
     * off.
     */
    public static void aimCamera(int dx, int dy, Actor actor, boolean follow) {
        panFollowsActor = follow;
        int offsetX;
        int offsetY;
        if (dx == 0 && dy == 0) {
            panFollowsActor = false;
            offsetX = 8192;
            offsetY = 7424;
        } else if (dx == 0) {
            if (dy > 0) {
                offsetX = 8192;
                offsetY = 2944;
            } else {
                offsetX = 8192;
                offsetY = 11904;
            }
        } else if (dy == 0) {
            offsetX = dx > 0 ? 3200 : 13184;
            offsetY = 7424;
        } else {
            // The slope is |dy/dx| scaled by 128. Above 256, meaning |dy| is more than twice |dx|,
            // the view is treated as vertical. Between 64 and 256 it is diagonal, and below that
            // horizontal. For example, dx = 10, dy = 30 gives 384, which counts as vertical.
            int slope = Math.abs((dy << 7) / dx);
            if (dy > 0) {
                if (dx > 0) {
                    if (slope > 256) {
                        offsetX = 8192;
                        offsetY = 2944;
                    } else if (slope > 64) {
                        offsetX = 3200;
                        offsetY = 2944;
                    } else {
                        offsetX = 3200;
                        offsetY = 7424;
                    }
                } else if (slope > 256) {
                    offsetX = 8192;
                    offsetY = 2944;
                } else if (slope > 64) {
                    offsetX = 13184;
                    offsetY = 2944;
                } else {
                    offsetX = 13184;
                    offsetY = 7424;
                }
            } else if (dx > 0) {
                if (slope > 256) {
                    offsetX = 8192;
                    offsetY = 11904;
                } else if (slope > 64) {
                    offsetX = 3200;
                    offsetY = 11904;
                } else {
                    offsetX = 3200;
                    offsetY = 7424;
                }
            } else if (slope > 256) {
                offsetX = 8192;
                offsetY = 11904;
            } else if (slope > 64) {
                offsetX = 13184;
                offsetY = 11904;
            } else {
                offsetX = 13184;
                offsetY = 7424;
            }
        }
        panTargetActor = null;
        if (follow) {
            int destX = actor.posX - offsetX;
            int destY = actor.posY - offsetY;
            panStepsLeft = 16;
            // The step is computed over 16 frames. Integer division drops the remainder, so a pan
            // can stop up to 15 units short of its goal.
            panStepX = (destX - (scrollX << 7)) / panStepsLeft;
            panStepY = (destY - (scrollY << 7)) / panStepsLeft;
            // large jumps are panned over several steps instead of snapping
            if (Math.abs(panStepsLeft * panStepX) >= 341 || Math.abs(panStepsLeft * panStepY) >= 341) {
                // Following pans relative to the actor's current position. A fixed pan starts from
                // the camera and clears the offset, so the camera moves from where it is now.
                if (panFollowsActor) {
                    cameraFocusActor = actor;
                    targetX = cameraFocusActor.posX;
                    targetY = cameraFocusActor.posY;
                } else {
                    targetX = scrollX << 7;
                    targetY = scrollY << 7;
                    cameraOffsetX = 0;
                    cameraOffsetY = 0;
                }
                panTargetActor = actor;
                panTargetOffsetX = offsetX;
                panTargetOffsetY = offsetY;
                return;
            }
            panStepsLeft = 0;
        }
        // These lines are reached only by a snap, not a pan. The offset is applied and the actor
        // becomes the camera focus.
        cameraOffsetX = offsetX;
        cameraOffsetY = offsetY;
        cameraFocusActor = actor;
    }

    private static void createCameraPoints(int num, int remX, int firstX) {
        sprites = new Actor[num];
        for (int i = 0; i < num; i++) {
            sprites[i] = new Actor(17, remX, firstX, 0, 0, false, false);
        }
        spriteCount = 0;

        activeSprite = 1;

        // A single slot has no next slot, so the cursor stays on 0.
        if (num == 1) activeSprite = 0;

        cameraFocusActor = sprites[spriteCount];

        aimCamera(0, 0, sprites[spriteCount], false);
    }

    private static void queueSprite(int mw, int left2) {
        spriteCount = activeSprite;
        sprites[spriteCount].posX = mw;
        sprites[spriteCount].posY = left2;
        aimCamera(0, 0, sprites[spriteCount], true);

        activeSprite = spriteCount + 1;
        // The next free slot wraps around, so the oldest sprite gets reused.
        if (activeSprite >= sprites.length) activeSprite = 0;
    }

    private static void releaseSprites() {
        if (sprites == null) return;
        for (int i = 0; i < sprites.length; i++) sprites[i].release();
        sprites = null;
    }

    private static boolean tryCpuSubstitution() {
        boolean ret = false;

        if (userBatting) {

            int row = 9 + pitcherSlots[1];

            // A swap is considered when no pitcher is set, column 21 exceeds 5, or remaining
            // stamina (column 25) scaled by 128 over the maximum (column 6 times 5) is below 38,
            // roughly 30 percent.
            if ((pitcherSlots[1] == -1 || pitcherStats[row][21] > 5 || (pitcherStats[row][25] << 7) / (pitcherStats[row][6] * 5) < 38)
                    && bullpenIds != null && bullpenIds[1] != null) {

                byte mejor = -1;
                byte el = -1;
                for (byte i = 0; i < bullpenIds[1].length; i++) {
                    // Reads bullpenIds[fieldingSide] while the bound and the removal use
                    // bullpenIds[1], so both rows must be at least as long as bullpenIds[1].
                    if (bullpenIds[fieldingSide][i] > el) {
                        mejor = i;
                        el = bullpenIds[fieldingSide][i];
                    }
                }

                if (pitcherSlots[1] != -1) updatePitchersOfRecord(fieldingSide, battingSide);

                lineups[1][findLineupSlotForPosition(1)] = (byte) el;

                // Entry values are offset by 11 from the row used in column and pitcherStats.
                byte aux2 = (byte) (el - 11);
                byte k = pitcherSlots[1];
                pitcherSlots[1] = aux2;

                // The incoming row's column 26 is set one higher than the outgoing row's.
                pitcherStats[9 + aux2][26] = (short) (pitcherStats[9 + k][26] + 1);

                batterStats[20 + el][18]++;

                pitcherLoaded[1] = 0;
                placePitcher();
                refreshSprite(fieldingSide, pitcherStats[currentPitcher][16], 0);
                bullpenIds[1] = removeByteAt(bullpenIds, 1, mejor);

                actorSlots[1].setAction(1);

                startIntro(5);

                ret = true;
            }

        } else if (batterStats[lineups[1][fixtures[1]]][10] == 1 && pitcherSlots[1] != -1) {

            // Evaluates to twice column 6, which is 40 percent of the maximum stamina of column 6
            // times 5.
            int pow = (pitcherStats[pitcherSlots[1]][6] * 5 << 1) / 5;

            // Shift binds looser than subtraction, so this compares against (inningsPerGame - 1) * 2.
            if ((halfInning >= inningsPerGame - 1 << 1
                    || halfInning >= 14 && (Math.abs(teamRuns[0] - teamRuns[1]) <= 4 || pitcherStats[pitcherSlots[1]][25] < pow))
                    && benchPlayers != null && benchPlayers[1] != null && bullpenIds[1] != null) {
                int reas = 0;
                int item = 0;
                for (int i = 0; i < benchPlayers[1].length; i++) {
                    int res;

                    // Picks the reserve with the highest mean of columns 11 and 12; a reserve
                    // scoring 0 is never chosen, so item stays 0.
                    if ((res = batterStats[benchPlayers[1][i]][12] + batterStats[benchPlayers[1][i]][11] >> 1) > reas) {
                        reas = res;
                        item = i;
                    }
                }

                lineups[1][fixtures[1]] = benchPlayers[1][item];
                batterStats[lineups[1][fixtures[1]]][10] = 1;
                batterStats[lineups[1][fixtures[1]]][18]++;

                placeBatter();

                benchPlayers[1] = removeByteAt(benchPlayers, 1, item);

                updatePitchersOfRecord(fieldingSide, battingSide);
                pitcherSlots[1] = -1;

                startIntro(4);
                ret = true;
            }
        }

        if (ret) {
            stateTick = 0;
            // Both swap branches restart the animation and set the same countdown.
            countdownMs = 3000;
        }

        return ret;
    }

    private static Sprite loadLayer(int i, int w, boolean j) {
        Sprite sp = new Sprite();
        requestResource(i);
        updateResources();
        sp.load((byte[]) resources[i], 0);
        sp.visible = j;
        releaseResource(i);

        // These resource ids share a six-frame strip 65 pixels wide and take teamPalettes as their
        // color table.
        if (i == 5 || i == 7 || i == 82 || i == 28 || i == 26 || i == 83 || i == 21 || i == 40 || i == 15) {
            sp.frameTotal = 6;
            sp.frameWidth = 65;

            sp.colorTable = teamPalettes;
        }

        sp.paletteIndex = w;
        if (i == 5 || i == 82 || i == 21 || i == 40 || i == 15 || i == 9 || i == 20 || i == 21 || i == 1 || i == 13 || i == 37 || i == 14) {
            sp.altPalette = 0;
            sp.prepare();
        }

        // Called both before and after the slot is released.
        updateResources();

        return sp;
    }

    private static void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void updatePlayerStats() {
        short[] r = batterStats[batterRunnerActor.playerId];
        r[25] = (short) (r[25] + Actor.pendingRbi);
        r[24]++;
        for (int i = 10; i < 14; i++)
            if (actorSlots[i] != null) scoreRun(actorSlots[i], true);
    }

    private static void loadPlayoffSeries() {
        byte[] record = readSaveRecord(gameMode == 4 ? 12 : 7);
        allocatePlayoffSeries();
        packPlayoffSeries(record, false);
        System.gc();
    }

    private static void loadSeasonSchedule() {
        if (hasSaveFlag(4)) {
            byte[] v = readSaveRecord(4);
            int ei = 0;

            seasonSchedule = new byte[seasonLength][15][5];
            for (int i = 0; i < seasonLength; i++)
                for (int j = 0; j < 15; j++)
                    for (int k = 0; k < 5; k++) {
                        seasonSchedule[i][j][k] = v[ei++];
                    }

            System.gc();
        }
    }

    private static void loadStandings() {
        if (hasSaveFlag(5)) {

            byte[] a = readSaveRecord(5);
            teamStandings = new short[30][4];
            int n = 0;
            for (int j = 0; j < 30; j++) {
                for (int k = 0; k < 2; k++) teamStandings[j][k] = (short) a[n++];

                int all;

                // Column 2 is the per-mille share of column 0 in columns 0 plus 1, both read as
                // unsigned bytes; for example 30 and 10 give 750. A zero total yields 0 instead of
                // dividing by zero.
                teamStandings[j][2] = (short) ((all = (teamStandings[j][0] & 0xff) + (teamStandings[j][1] & 0xff)) == 0 ? 0 : ((teamStandings[j][0] & 0xff) * 1000) / all);
            }

            System.gc();

            // Holds the indices of one group; six slots means each group value in TEAM_DIVISIONS may
            // occur at most six times.
            byte[] f = new byte[6];

            for (int x = 0; x < 6; x++) {
                short bv = 0;
                short bs = 0;
                short bd = 0;
                int dc = 0;
                boolean sv = false;
                for (byte i = 0; i < 30; i++) {
                    if (TEAM_DIVISIONS[i] == x) {
                        f[dc++] = i;
                        if (teamStandings[i][0] > 0) sv = true;
                        // Best entry in the group: highest share, with ties broken by the larger
                        // column 0 value.
                        if (teamStandings[i][2] > bd || teamStandings[i][2] == bd && teamStandings[i][0] > bv) {
                            bv = teamStandings[i][0];
                            bs = teamStandings[i][1];

                            bd = teamStandings[i][2];
                        }
                    }
                }

                // When no entry in the group has a positive column 0, the reference switches to
                // the entry with the smallest column 1.
                if (!sv) {
                    short min = 9999;
                    for (int i = 0; i < dc; i++) {
                        if (teamStandings[f[i]][1] < min) {
                            min = teamStandings[f[i]][1];
                            bv = teamStandings[f[i]][0];
                            bs = teamStandings[f[i]][1];
                        }
                    }
                }

                // Column 3 is the distance from the group's reference entry, scaled by 64 (shift
                // of 6); the reference entry itself always gets 0.
                for (int i = 0; i < dc; i++) teamStandings[f[i]][3] = (short) ((bv - teamStandings[f[i]][0]) + (teamStandings[f[i]][1] - bs) << 6);
            }
        }
    }

    private static void initStatTables(boolean cells) {
        System.gc();
        menuIds = new short[600];
        seasonBatterStats = new short[600][11];
        seasonPitcherStats = new short[270][10];
        if (cells) {
            if (gameMode == 4) {
                loadStatRecords(13, 0, 8, 0, 0, -1);
            } else {
                loadStatRecords(10, 0, 8, 0, 0, -1);
            }
        } else {
            loadStatRecords(9, 0, 30, 0, 0, -1);
        }
    }

    private static int loadStatRecords(int record, int from, int to, int dest, int page, int team) {
        if (hasSaveFlag(record)) {
            byte[] data;
            if ((data = readSaveRecord(record)) == null) return -1;

            for (int block = from; block < to; block++) {
                int pos = page * 620;
                for (int j = 0; j < 20; j++) {
                    int row = dest + j;
                    // values are stored as little-endian 16-bit pairs
                    for (int k = 0; k < 11; k++) {
                        // Each stat is read as a little-endian 16-bit pair; every block starts at
                        // page * 620 bytes, which is 20 rows of 11 pairs (440) plus 9 rows of 10
                        // pairs (180).
                        seasonBatterStats[row][k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                    }
                    // Per-mille value: the sum of columns 3 to 6 times 1000 over column 1, kept at
                    // 0 when column 1 is zero so the division never runs.
                    menuIds[dest + j] = seasonBatterStats[row][1] == 0 ? 0
                            : (short) ((seasonBatterStats[row][3] + seasonBatterStats[row][4] + seasonBatterStats[row][5] + seasonBatterStats[row][6]) * 1000 / seasonBatterStats[row][1]);
                    // the last nine rows of each block of twenty also carry a second table
                    if (j >= 11) {
                        // Maps row 11..19 of each block of twenty onto nine consecutive pitcher
                        // rows; for example row 35 (block 1, j = 15) gives 1 * 9 + 15 - 11 = 13.
                        int p = row / 20 * 9 + row % 20 - 11;
                        for (int k = 0; k < 10; k++) {
                            seasonPitcherStats[p][k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            if (team >= 0 && k == 8) pitcherStats[team * 9 + j - 11][25] = seasonPitcherStats[p][k];
                            pos += 2;
                        }
                    }
                }
                page++;
                dest += 20;
            }

            System.gc();
        }
        // Returns the next free destination row, so consecutive calls can append blocks; when the
        // record flag is absent, dest comes back unchanged, and -1 means the record could not be
        // read.
        return dest;
    }

    private static short[] identityOrder(int n) {
        short[] order = new short[n];
        for (short i = 0; i < n; i++) order[i] = i;
        return order;
    }

    private static void rankTeams(int col) {
        loadStandings();
        sortOrder = identityOrder(30);
        fillTeamKeys(col);
        sortShortsByKey(sortKeys);
    }

    private static void fillTeamKeys(int col) {
        sortKeys = new short[30];
        for (int i = 0; i < 30; i++) sortKeys[i] = teamStandings[sortOrder[i]][col];
    }

    private static void fillPitcherKeys(int stat, int count, boolean fromBatterTable) {
        sortKeys = new short[count];
        if (fromBatterTable) {
            for (int i = 0; i < count; i++) {
                // Maps a pitcher index back into the batter table: index 13 gives base 20 and
                // offset 15, so row 35, the inverse of the mapping used when loading.
                int base = sortOrder[i] / 9 * 20;
                int offset = 11 + sortOrder[i] % 9;
                sortKeys[i] = seasonBatterStats[base + offset][0];
            }
        } else {
            // Stat ids for this table start at 17, so subtracting turns them into column numbers;
            // fillBatterKeys does the same from 18.
            stat -= 17;
            for (int i = 0; i < count; i++) sortKeys[i] = seasonPitcherStats[sortOrder[i]][stat];
        }
    }

    private static void fillBatterKeys(int stat, int count, boolean average) {
        sortKeys = new short[count];
        if (average) {
            for (int i = 0; i < count; i++) sortKeys[i] = menuIds[sortOrder[i]];
        } else {
            stat -= 18;
            for (int i = 0; i < count; i++) sortKeys[i] = seasonBatterStats[sortOrder[i]][stat];
        }
    }

    private static void countGamesPlayed() {
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 9; j++) batterStats[i * 20 + lineups[i][j]][18]++;
    }

    private static void restoreStamina() {
        for (int i = 0; i < pitcherStats.length; i++) {
            pitcherStats[i][25] += 25;
            // Stamina gains 25 per rest but is capped at column 6 times 5.
            if (pitcherStats[i][25] > pitcherStats[i][6] * 5) pitcherStats[i][25] = (short) (pitcherStats[i][6] * 5);
        }
    }

    // formats a per-mille value as ".xxx"
    private static String formatAverage(int i) {
        // A perfect average would otherwise print as ".1000".
        if (menuIds[i] == 1000) return "1.00";
        String s = "" + menuIds[i];
        if (s.length() == 2) return ".0" + s;
        if (s.length() == 1) return ".00" + s;
        return "." + s;
    }

    private static String formatDecimal(int value, boolean hundredths) {
        int div = hundredths ? 100 : 10;
        String whole = "" + (value / div) + ".";
        String part = "" + (value % div);
        if (div == 10) {
            // In tenths mode the single digit gets a trailing zero so both modes show two
            // decimals; for example 57 gives "5.70".
            part = part + "0";
        } else if (part.length() == 1) {
            part = "0" + part;
        }
        // On screens 27 and 28 a two-digit whole part drops the second decimal so the text keeps
        // its width.
        if ((appSubState == 27 || appSubState == 28) && whole.length() == 3) part = part.substring(0, 1);
        return whole + part;
    }

    private static void showMessage(String text, int x, int y, int duration, boolean blink) {
        messageText = text;
        messageX = x;
        messageY = y;
        messageTicks = duration;
        messageBlinks = blink;
    }

    private static void drawMessage() {
        setSmallFont();
        if (messageTicks != 0) {
            // In blink mode the text shows for five ticks out of every ten.
            if (!messageBlinks || messageBlinks && messageTicks % 10 < 5) drawCenteredLabel(messageText, messageX, messageY, 1);
            messageTicks--;
        }
    }

    private static void registerBall(Actor runner) {
        // The fourth ball walks the batter; earlier balls only announce the count.
        if (++ballCount > 3) {
            batterStats[batterActor.playerId][26]++;
            pitcherStats[currentPitcher][22]++;
            awardWalk();
            if (runner == null || runner.getStatus() > 0) setState(36);
        } else {
            playCallAnimation(2);
            leagueRound = ballCount;
        }
        replayMode = false;
        stateTick = 0;
    }

    private static void registerStrike() {
        stateTick = 0;
        if (++strikeCount > 2) {
            strikeCount = 0;
            ballCount = 0;
            playCallAnimation(0);
            replayMode = false;
            strikeoutPending = true;
            registerOut(true);
            // Announcements 5 and 6 stand for one and two outs; a third out triggers a new
            // half-inning.
            if (outCount < 3) leagueRound = 5 + outCount;
        } else {
            replayMode = false;
            leagueRound = 3 + strikeCount;
            playCallAnimation(1);
        }
    }

    public static void registerOut(boolean strikeout) {
        outCount++;
        if (strikeout) {
            batterStats[batterActor.playerId][19]++;
            batterStats[batterActor.playerId][27]++;
            pitcherStats[currentPitcher][23]++;
        }
        // Three outs clear the bases and count before checkGameDecided runs.
        if (outCount == 3) {
            runnersInPlay[0] = 0;
            runnersInPlay[1] = 0;
            runnersInPlay[2] = 0;
            strikeCount = 0;
            ballCount = 0;
            strikeoutPending = false;
            checkGameDecided(true);
        }
        stateTick = 0;
    }

    /**
     * Every runner still on the field is forced to move on before the next batter comes up.
     */
    public static void awardWalk() {
        batterRunnerActor = new Actor(10, 53760, 38400, 0, 0, true, true);
        for (int i = 10; i < 14; i++) {
            Actor runner;
            if ((runner = actorSlots[i]) != null && runner.getStatus() > 0) {
                runner.moveMode = 1;
                runner.stateFlags = 4097;
            }
        }
        nextBatter();
    }

    private static void placePitcher() {
        currentPitcher = fieldingSide * 9 + pitcherSlots[fieldingSide];
        if (pitcherLoaded[fieldingSide] == 0 && pitcherSlots[fieldingSide] != -1) loadPitchMix();
        if (pitcherHand == 0) {
            pitcherActor.animState[8] &= ~1;
            pitcherActor.posX = 8960;
        } else {
            pitcherActor.animState[8] |= 1;
            pitcherActor.posX = 7424;
        }
        setAnimPosition(pitcherActor.animState, (pitcherActor.posX >> 7) - scrollX, (pitcherActor.posY >> 7) - scrollY);
    }

    public static void nextBatter() {
        ballCount = 0;
        strikeCount = 0;
        atBatIntroPending = true;
        // The batting order wraps after nine entries.
        if (++fixtures[battingSide] > 8) fixtures[battingSide] = 0;
        Actor.playCounter = 0;
        // The next batter is up: the counts of his at-bat (Actor.contact, registerOut,
        // registerBall) go to his player row.
        if (gameMode != 5) batterActor.standIdle();
    }

    private static void placeBatter() {
        batterActor.standIdle();
        if (batterActor.handedness == 1) {
            batterActor.animState[8] |= 1;
            batterActor.posX = 12544;
        } else {
            batterActor.animState[8] &= ~1;
            batterActor.posX = 4224;
        }
        setAnimPosition(batterActor.animState, batterActor.posX >> 7, 78);
        batterOverlayAnim[8] = batterActor.animState[8];
        setAnimPosition(batterOverlayAnim, batterActor.posX >> 7, 78);
        batterActor.update();
        if (batterActor.layerOffset > 0) batterActor.layerOffset = 0;
        actors[1].paletteIndex = battingSide + batterActor.layerOffset;
        replayPosition = battingSide + batterActor.layerOffset;
    }

    public static void scoreRun(Actor runner, boolean forced) {
        // A forced or state-11 run skips the check below and always scores.
        if (!forced && matchState != 11) {
            if (!Actor.scoringAllowed) return;
            for (int i = 2; i >= 0; i--) {
                if (runnersInPlay[i] == runner.index) return;
            }
            int active = 0;
            for (int i = 10; i < 14; i++) {
                Actor other;
                if ((other = actorSlots[i]) != null && other != runner && (other.stateFlags & 0x2000) == 0 && other.getStatus() != 0) {
                    active++;
                }
            }
            // No run scores when the other active runners plus this one would bring the out count
            // to three.
            if (active >= 1 && outCount == 2 || active >= 2 && outCount == 1 || active == 3 && outCount == 0) return;
            batterStats[batterActor.playerId][25]++;
        }
        if (matchState != 11) highlightPoints += 2;
        if (homeSide == battingSide) playSound(8, true);
        batterStats[runner.playerId][20]++;
        pitcherStats[currentPitcher][21]++;
        // Scores stop at 99 so they fit two digits; the inning total only grows with them.
        if (teamRuns[battingSide] < 99) {
            boolean ahead = teamRuns[battingSide] > teamRuns[fieldingSide];
            teamRuns[battingSide]++;
            if (!ahead) updatePitchersOfRecord(fieldingSide, battingSide);
            fontWidths[inningIndex()]++;
        }
        if (!forced) {
            if (Actor.pendingRbi > 0) Actor.pendingRbi--;
            runner.markScored();
        }
        if (!forced) {
            showMessage(teamNames[awaySide] + "  ^" + teamRuns[awaySide] + " ~- " + teamNames[homeSide] + "  ^" + teamRuns[homeSide], 64, 48, 30, false);
        }
        checkGameDecided(false);
    }

    public static int inningIndex() {
        // Past the last inning slot, extra innings use the final two slots by half-inning parity;
        // for example length 20 and halfInning 23 give 18 + 0 = 18.
        return halfInning <= fontWidths.length ? halfInning - 1 : fontWidths.length - 2 + (halfInning - 1 & 1);
    }

    public static void finishOutPlay() {
        Actor.scoringAllowed = true;
        nextBatter();
        registerOut(false);
        batterRunnerActor.dispose();
        batterRunnerActor = null;
        Actor.pendingRbi--;
        if (outCount < 3) {
            for (int i = 0; i < 3; i++) {
                // A runner is kept only when it is not already heading to the next base (targets
                // 128, 256 and 384).
                if (baseRunners[i] != 0 && (i == 0 && actorSlots[baseRunners[i]].baseProgress != 128
                        || i == 1 && actorSlots[baseRunners[i]].baseProgress != 256
                        || i == 2 && actorSlots[baseRunners[i]].baseProgress != 384)) {
                    runnersInPlay[i] = baseRunners[i];
                }
            }
        }
    }

    public static Actor nearestRunner(int x, int y) {
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 10; i < 14; i++) {
            Actor other;
            int dist;
            // Distances use whole pixels (fixed point shifted by 7), squared, so no square root is
            // needed; runners with flag 0x2000 are skipped, and null comes back when nothing
            // qualifies.
            if ((other = actorSlots[i]) != null && (other.stateFlags & 0x2000) == 0
                    && (dist = ((x >> 7) - (other.posX >> 7)) * ((x >> 7) - (other.posX >> 7))
                    + ((y >> 7) - (other.posY >> 7)) * ((y >> 7) - (other.posY >> 7))) < best) {
                nearest = other;
                best = dist;
            }
        }
        return nearest;
    }

    public static Actor nearestActorInRange(int x, int y, int from, int to) {
        int best = Integer.MAX_VALUE;
        int index = from;
        // Bounds are inclusive and every slot in the range must be non-null; if the range is
        // empty, actors[from] is returned.
        for (int i = from; i <= to; i++) {
            Actor other = actorSlots[i];
            int dist;
            if ((dist = ((x >> 7) - (other.posX >> 7)) * ((x >> 7) - (other.posX >> 7))
                    + ((y >> 7) - (other.posY >> 7)) * ((y >> 7) - (other.posY >> 7))) < best) {
                best = dist;
                index = i;
            }
        }
        return actorSlots[index];
    }

    public static void clearFielderControl() {
        if (gameMode == 5) return;
        for (int i = 1; i <= 9; i++) {
            actorSlots[i].selected = false;
        }
    }

    private static void setRunnersSelected(boolean flag, boolean flag2) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) == null || (actor.stateFlags & 0x2000) != 0) continue;
            if (flag) {
                if (flag2) {
                    actor.state = 3;
                }
                actor.selected = true;
            } else if (actor.state == 3) {
                actor.selected = false;
            }
        }
    }

    public static int findControlledFielder() {
        for (int i = 1; i <= 9; i++) {
            if (actorSlots[i].selected) return i;
        }
        return 0;
    }

    private static void orderRunners(int i, boolean flag) {
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actorSlots[i1]) == null || actor.energy <= 0 || (actor.stateFlags & 0x2000) != 0) continue;
            if (flag) {
                if (actor.headingBase() > 0) {
                    actor.apply(i);
                }
            } else {
                actor.apply(i);
                actor.selected = true;
            }
        }
    }

    private static void selectFielderNearestBall() {
        fontHeight = 0;
        int i, i1;
        if ((ballSprite.stateFlags & 0x01) != 0) {
            i = Actor.camX;
            i1 = Actor.camY;
        } else {
            i = ballSprite.posX;
            i1 = ballSprite.posY;
        }

        // The search starts from the shared Actor.cx/cy when flag bit 0x01 is set, and from the
        // player's own position otherwise. The result is dereferenced below, so it must not be
        // null.
        Actor actor = nearestActorInRange(i, i1, 1, 9);
        if ((ballSprite.stateFlags & 0x100) == 0) {
            cameraFocusActor = actor;
        }
        // The selection is cleared first, so the nearest actor ends up as the only selected one
        // among slots 1..9.
        clearFielderControl();
        actor.selected = true;
        actor.priority = 1;
    }

    public static int countRunnersAtBase(int i, boolean flag) {
        int tally = 0;
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actorSlots[i1]) != null && (actor.stateFlags & 0x2000) == 0 && (flag && actor.headingBase() == i || !flag && actor.currentBase == i)) {
                tally++;
            }
        }
        return tally;
    }

    public static Actor findLargestQueued() {
        Actor maxActor = null;
        int maxValue = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            // The test compares targetBase but stores currentBase as the running maximum, so the two fields
            // mix in the comparison. Flag bits 0x2000 and 0x04 both exclude an actor.
            if ((actor = actorSlots[i]) != null && (actor.stateFlags & 0x2004) == 0 && actor.targetBase > maxValue) {
                maxValue = actor.currentBase;
                maxActor = actor;
            }
        }
        return maxActor;
    }

    public static Actor findBallHolder() {
        for (int i = 1; i <= 9; i++) {
            if (actorSlots[i].holdsBall) return actorSlots[i];
        }
        return null;
    }

    public static int computeLevel() {
        int curVal = 1;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            int thisVal;
            // Values run from 1 to 4, taken from the low two bits of currentBase. 1 is returned when no
            // queued actor qualifies.
            if ((actor = actorSlots[i]) != null && (actor.stateFlags & 0x2000) == 0 && (thisVal = (actor.currentBase & 0x03) + 1) > curVal && (findLargestQueued() == null || (actor.stateFlags & 0x04) == 0)) {
                curVal = thisVal;
            }
        }
        return curVal;
    }

    public static int findFielderSlotByPlayer(int key) {
        if (key > 0) {
            for (int rank = 1; rank <= 9; rank++) {
                if (actorSlots[rank].getPlayerId() == key) return rank;
            }
        }
        return 0;
    }

    public static boolean hasEntryWithN(int N) {
        for (int i = 1; i <= 9; i++) {
            Actor actor;
            if (((actor = actorSlots[i]).stateFlags & 0x100) == 0 || actor.targetBase != N) continue;
            return true;
        }
        return false;
    }

    public static Actor findLeadRunner() {
        int maxVal = 0;
        Actor maxActor = null;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && actor.baseProgress > maxVal && (actor.stateFlags & 0x2000) == 0) {
                maxVal = actor.baseProgress;
                maxActor = actor;
            }
        }
        return maxActor;
    }

    private static void refreshBaseRunners() {
        // baseRunners and runnersInPlay are both cleared at indices 2..0, so they must hold at least three
        // entries.
        for (int idx = 2; idx >= 0; idx--) {
            baseRunners[idx] = 0;
            runnersInPlay[idx] = 0;
        }
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actorSlots[i1]) == null || actor.currentBase >= 4) continue;
            // baseRunners is indexed by currentBase - 1, so only bases 1..3 land here; a base of 0 or below
            // would give a negative index and throw.
            baseRunners[actor.currentBase - 1] = (byte) actor.index;
        }
    }

    private static void returnRunnersToBases() {
        for (int i = 0; i < 3; i++) {
            byte pid = baseRunners[i];
            // The array read comes before the pid == 0 check, so actorSlots[0] is read even for an
            // empty slot; a negative pid would throw before the skip.
            Actor member = actorSlots[pid];
            // Skip if slot is empty
            if (pid == 0) continue;
            if (member == null) continue;

            member.placeOnBase(i + 1);
            member.stateFlags = 0x04;
            // Only pids 1..3 from baseRunners are committed; each gets slot i + 1 and its flags are
            // overwritten with 0x04, dropping every other bit it held.
            member.resetState();
        }
        // Runs after the commit loop, so the front actor is only removed once the queued members
        // have been placed.
        removeBatterRunner();
    }

    public static int countRunnersBehind(Actor source) {
        int tally = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            // Ties count only for other actors, so the source never counts itself. The result is
            // the number of queued actors scoring lower than the source, plus those tied with it.
            if ((actor = actorSlots[i]) != null && (actor.stateFlags & 0x2000) == 0 && (actor.baseProgress < source.baseProgress || actor != source && actor.baseProgress == source.baseProgress)) {
                tally++;
            }
        }
        return tally;
    }

    public static void registerFoul(boolean flag) {
        // When gameMode is 5, a foul counts as a contest out instead of a strike, and the
        // stat change and foul call below are skipped.
        if (gameMode == 5) {
            recordContestOut();
        } else if (strikeCount < 2 || batterActor.animState[5] == 2) {
            strikeCount++;
        }

        standDownFielders(flag);
        returnRunnersToBases();

        // A third strike ends the at-bat here as an out, before the stat decrement and the flag-7
        // step below.
        if (strikeCount > 2) {
            nextBatter();
            registerOut(false);
            return;
        }

        if (gameMode != 5) {
            if (!effectPlaying) {
                // Only applies outside bonus play. This decrements the player's stat entry 19
                // without a lower bound.
                batterStats[batterActor.playerId][19]--;
            }
            playSound(7, true);
            playCallAnimation(3);
        }
    }

    // The fielders stand down and the ball leaves play: the foul's step (registerFoul) without its
    // strike and without returnRunnersToBases, which a throw from the catcher or the pitcher starts with.
    // Only a foul puts the runners back where the last batted ball found them and takes its
    // batter-runner away; on these throws the runners stand where that play left them.
    private static void standDownFielders(boolean flag) {
        setOpponentsIdle(false);
        ballSprite.stateFlags |= 0x0400;

        if (flag) {
            ballSprite.active = false;
            ballSprite.locked = false;
        }

        if (gameMode != 5) {
            for (int i = 1; i <= 9; i++) {
                actorSlots[i].state = 0;
            }
        }
    }

    public static void registerHomeRun() {
        System.gc();

        stateTick = 0;
        ballSprite.active = false;
        ballSprite.locked = false;
        ballSprite.stateFlags &= 0xFFFFFFFE;
        homeRunShowing = true;

        playAnim(soundEnabled ? homeRunAnim : homeRunAnim, soundEnabled ? 0 : 1);
        resetAnim(homeRunAnim);

        if (gameMode == 5) {
            recordScore();
            saveTournament();
            return;
        }

        // Scales the batted distance by 128/204. A result above 540 is replaced by about 540 plus two rolls of
        // -9..9, then converted back with *204 >> 7. For example, a sum of 545 gives 545*204 >> 7
        // = 868.
        int power = (ballSprite.battedDistance << 7) / 204;

        if (power > 540) {
            // Java's % keeps the sign of nextInt(), so each roll can be negative.
            int randLo = 540 + gameRandom.nextInt() % 10;
            int randHi = gameRandom.nextInt() % 10;
            int combined = randLo + randHi;
            combined *= 204;
            ballSprite.battedDistance = combined >> 7;
        }

        if (battingSide == homeSide) {
            playSound(8, true);
        }

        updatePlayerStats();
        activateFieldersExcept(true, findControlledFielder());
        nextBatter();

        if (soundEnabled) {
            panStepsLeft = 16;
            panTargetActor = batterRunnerActor;
            targetX = cameraFocusActor.posX;
            targetY = cameraFocusActor.posY;
            cameraOffsetX = 0x2000;
            cameraOffsetY = 0x1D00;
        }
    }

    private static void removeBatterRunner() {
        if (batterRunnerActor != null) {
            for (int i = 10; i < 14; i++) {
                if (actorSlots[i] == batterRunnerActor) {
                    // The counter is guarded so it never drops below zero. The slot is nulled, so
                    // later loops over 10..13 must tolerate null.
                    if (Actor.runnerCount > 0) {
                        Actor.runnerCount--;
                    }
                    batterRunnerActor = null;
                    actorSlots[i] = null;
                    return;
                }
            }
        }
    }

    private static void clearBallHolder() {
        for (int i = 1; i <= 9; i++) {
            actorSlots[i].holdsBall = false;
        }
    }

    public static void activateFieldersExcept(boolean queueFlag, int skip) {
        for (int i = 1; i <= 9; i++) {
            Actor actor;
            // Any flag bit in 0x48E qualifies an actor. Its flags are then replaced with 0x10 and
            // not merged, and the skip index keeps one slot unchanged.
            if (skip != i && ((actor = actorSlots[i]).stateFlags & 0x48E) != 0) {
                actor.state = 3;
                actor.stateFlags = 0x10;
                if (queueFlag) {
                    actor.stateFlags |= 0x8000;
                }
            }
        }
    }

    public static void clearBlockedFlags() {
        for (int i = 1; i <= 9; i++) {
            actorSlots[i].stateFlags &= 0xFFFF7FFF;
        }
    }

    private static Actor findLeadStealer() {
        int maxRank = 0;
        int bestIndex = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && actor.active && (actor.stateFlags & 0x2000) == 0 && actor.state == 2 && actor.currentBase > maxRank) {
                maxRank = actor.currentBase;
                bestIndex = i;
            }
        }
        // bestIndex stays 0 only when nothing qualified, because valid queued slots start at 10.
        return bestIndex == 0 ? null : actorSlots[bestIndex];
    }

    public static Actor findRunnerOnBase(int k, Actor exclude) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && actor != exclude && actor.currentBase == k && (actor.stateFlags & 0x2000) == 0) {
                return actor;
            }
        }
        return null;
    }

    public static boolean isRunnerHoldingBase(int k, Actor exclude) {
        Actor other;
        return (other = findRunnerOnBase(k, exclude)) != null && (other.stateFlags & 0x04) != 0;
    }

    private static int leadStealerBase() {
        int maxRank = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && actor.active && actor.state == 2 && actor.currentBase > maxRank && (actor.stateFlags & 0x2000) == 0) {
                maxRank = actor.currentBase;
            }
        }
        return maxRank;
    }

    public static void moveInfieldersToBases(boolean flag) {
        actorSlots[3].posX = 0x11A00;
        actorSlots[3].posY = 0x7D80;
        actorSlots[4].posX = 0xD200;
        actorSlots[4].posY = 0x6600;
        actorSlots[5].posX = 0x8A00;
        actorSlots[5].posY = 0x7D80;
        actorSlots[6].posX = 0xC000;
        actorSlots[6].posY = 0x6800;
        if (flag) {
            actorSlots[2].posX = 0xD200;
            actorSlots[2].posY = 0x9600;
        }
    }

    private static int findLineupSlotForPosition(int v) {
        int idx = -1;
        for (int i = 0; i < 9; i++) {
            if (userLineup[i + 9] == v) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private static void sendAllRunners() {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && actor.currentBase != 4 && (actor.stateFlags & 0x2000) == 0) {
                actor.targetBase = actor.currentBase + 1;
                actor.state = 1;
            }
        }
    }

    // Moves the last byte into position idx2 and returns a copy one byte shorter
    private static byte[] removeByteAt(byte[][] arr, int idx, int idx2) {
        byte[] src;
        int len;
        // A one-element array gives null instead of an empty array. The last byte overwrites
        // src[idx2] in place, so the source row is changed too. For example, {4,7,9} with idx2 = 0
        // becomes {9,7,9}, and the returned copy is {9,7}.
        if ((len = (src = arr[idx]).length - 1) == 0) return null;
        byte[] out = new byte[len];
        src[idx2] = src[len];
        System.arraycopy(src, 0, out, 0, out.length);
        return out;
    }

    private static Actor findRunnerByPlayerId(int key) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actorSlots[i]) != null && (actor.stateFlags & 0x2000) == 0 && actor.playerId == key) {
                return actor;
            }
        }
        return null;
    }

    private static boolean canAct(boolean flag) {
        if (gameMode == 5) return false;
        // This returns false when a non-continue state is not ready, when an unforced action is
        // blocked by a strike or ball in the count or by a lineup condition, or when a forced
        // action finds no actor fielded.
        if (!demoMode && (pinchRunnerUsed || previousMatchState != 34 || !flag) && (previousMatchState != 7 || pitcherActor.state == 2)
                || (strikeCount != 0 || ballCount != 0 || batterStats[lineups[0][fixtures[0]]][10] == 1 && bullpenIds[0] == null) && !flag
                || Actor.runnerCount <= 0 && flag) {
            return false;
        }
        return true;
    }

    private static boolean pausedBeforePitch() {
        if (previousMatchState >= 16 && previousMatchState <= 21) return true;
        return false;
    }

    private static void checkGameDecided(boolean afterThirdOut) {
        if (afterThirdOut) {
            // Checks only apply once halfInning reaches 2 * inningsPerGame; after a third out they
            // start one half earlier. The parity of halfInning selects which side must lead.
            if (halfInning + 1 < inningsPerGame << 1) return;
            if ((halfInning & 1) != 0) {
                if (teamRuns[homeSide] <= teamRuns[awaySide]) return;
            } else if (teamRuns[awaySide] <= teamRuns[homeSide]) return;
        } else {
            if (gameDecided) return;
            if (halfInning < inningsPerGame << 1) return;
            if ((halfInning & 1) != 0) return;
            if (teamRuns[homeSide] <= teamRuns[awaySide]) return;

            setRunnersActive(false);
            outCount = 3;
            ballSprite.active = false;
            ballSprite.locked = false;
        }
        // Reached only when every guard above passes. After that, gameDecided stops the false branch
        // from running again.
        gameDecided = true;
    }

    private static String ordinalSuffix(int j) {
        switch (suffixCode(j)) {
            case 3:
                return "ST";
            case 4:
                return "ND";
            case 5:
                return "RD";
            default:
                return "TH";
        }
    }

    /**
     * Codes 3, 4 and 5 map to ST, ND and RD. 11 to 13 always give TH, so 12 becomes "12TH" and 22
     * becomes "22ND".
     */
    private static int suffixCode(int n) {
        if (n >= 11 && n <= 13) return 6;
        if (n % 10 > 0 && n % 10 < 4) {
            switch (n % 10) {
                case 1:
                    return 3;
                case 2:
                    return 4;
                default:
                    return 5;
            }
        }
        return 6;
    }

    private static void drawVideoBoard(int relX) {
        if (gameMode == 5) return;
        if (findRunnerOnBase(2, null) == null) {
            // The caller's clip is saved here and restored after drawing, so the 48x17 panel clip
            // does not leak out.
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipW = screenGraphics.getClipWidth();
            int clipH = screenGraphics.getClipHeight();
            screenGraphics.setClip(39, 38 + relX, 48, 17);

            if (replayMode || panelContent == 1 || panelContent == 2) {
                drawBar(relX);
            }

            setFontMetrics(-1, 1, 9);

            if (replayMode) {
                drawTextLine("^" + Actor.pitchSpeedMph + " " + getString(14090286), 64, relX + 42, 2, 1, screenGraphics);
            } else {
                switch (panelContent) {
                    case 1:
                        setAnimPosition(panelBannerAnim, 64, 55 + relX);
                        actors[2].paletteIndex = 2;
                        updateAndDrawAnim(panelBannerAnim, screenGraphics);
                        actors[2].paletteIndex = 0;
                        break;
                    case 2:
                        // panelBlinkTimer cycles from 50 down to 0 and then wraps back to 50. Values
                        // 30..39 show the name, 21..29 and 40..50 show "GO", and 20 and below show
                        // nothing.
                        if (--panelBlinkTimer <= 20) {
                            if (panelBlinkTimer < 0) {
                                panelBlinkTimer = 50;
                            }
                        } else if (panelBlinkTimer >= 30 && panelBlinkTimer < 40) {
                            // Names longer than 14 characters are swapped for the playerNames
                            // entry at the same index.
                            drawTextLine("^" + (teamNames[homeSide].length() > 14 ? playerNames : teamNames)[homeSide], 64, 42 + relX, 2, 1, screenGraphics);
                        } else {
                            drawTextLine("^GO", 64, 42 + relX, 2, 1, screenGraphics);
                        }
                        break;
                    case 3:
                        if (!isAnimFinished(panelHomeRunAnim)) {
                            setAnimPosition(panelHomeRunAnim, 39, 38 + relX);
                            updateAndDrawAnim(panelHomeRunAnim, screenGraphics);
                            break;
                        }
                        if (!isAnimFinished(panelBannerAnim)) {
                            setAnimPosition(panelBannerAnim, 64, 55 + relX);
                            updateAndDrawAnim(panelBannerAnim, screenGraphics);
                            break;
                        }
                        resetAnim(panelHomeRunAnim);
                        resetAnim(panelBannerAnim);
                        break;
                    case 4:
                        setAnimPosition(panelStrikeoutAnim, 39, 38 + relX);
                        updateAndDrawAnim(panelStrikeoutAnim, screenGraphics);
                        break;
                    case 5:
                        panelBatterSprite.paintFrame(screenGraphics, 0, 39, 38, 0, 0, 0);
                        break;
                    case 6:
                        setAnimPosition(panelEventAnim, 39, 38 + relX);
                        updateAndDrawAnim(panelEventAnim, screenGraphics);
                        break;
                    case 7:
                        setAnimPosition(panelEventAnim, 39, 38 + relX);
                        updateAndDrawAnim(panelEventAnim, screenGraphics);
                        break;
                    case 8:
                        setAnimPosition(panelEventAnim, 39, 38 + relX);
                        updateAndDrawAnim(panelEventAnim, screenGraphics);
                        break;
                    case 9:
                        setAnimPosition(panelEventAnim, 39, 38 + relX);
                        updateAndDrawAnim(panelEventAnim, screenGraphics);
                        break;
                    default:
                        break;
                }
            }
            screenGraphics.setClip(clipX, clipY, clipW, clipH);
        }
        // Runs on every call, including when the panel itself was skipped because a rank-2 actor
        // exists.
        setSmallFont();
    }

    public static void drawBar(int relX) {
        if (findRunnerOnBase(2, null) == null) {
            drawBuffered(screenGraphics, 39, 38 + relX, 48, 17, 0, relX);
        }
    }

    // Picks a random panel event (roll 0..99; rolls of 85 and above show nothing)
    private static void rollPanelEvent() {
        // Math.abs is needed because the % result can be negative. Events 0..14, 15..29, 30..44,
        // 45..59 and 60..84 give states 7, 8, 2, 6 and 9, each with 15% or 25% odds.
        int event = Math.abs(gameRandom.nextInt() % 100);
        replayMode = false;
        panelContent = 0;
        // The previous animation is removed from the render list before the new roll. This stops a
        // stale panelEventAnim from being drawn next to the new one.
        releasePanelEventAnim();
        int from = -1, layer = -1, to = -1;

        if (event < 15) {
            from = 31;
            layer = 0;
            to = 30;
            panelContent = 7;
            playSound(8, false);
        } else if (event < 30) {
            from = 33;
            layer = 0;
            to = 31;
            panelContent = 8;
            playSound(22, false);
        } else if (event < 45) {
            panelBlinkTimer = 50;
            panelContent = 2;
            playSound(20, false);
        } else if (event < 60) {
            from = 30;
            layer = 0;
            to = 29;
            panelContent = 6;
            playSound(20, false);
        } else if (event < 85) {
            from = 29;
            layer = 0;
            to = 32;
            panelContent = 9;
            playSound(17, false);
        }

        // Only states that need an animation create one. States 0 and 2 have no sprite indices
        // set.
        if (panelContent != 0 && panelContent != 1 && panelContent != 2) {
            panelEventAnim = createSpriteAt(from, to);
            actors[to].buildCache(0, 0, -1, -1);
            actors[to].freeCacheData();
            playAnim(panelEventAnim, layer);
        }
    }

    private static void releasePanelEventAnim() {
        releaseAnimSprite(panelEventAnim);
        panelEventAnim = null;
    }

    private static void drawSplitBar(int x, int y, int w, int h) {
        screenGraphics.setColor(4553766);
        // The bars are offset by one pixel. An odd h puts the extra row in the lower band: h = 7
        // gives 3 rows on top and 4 below.
        screenGraphics.fillRect(x + 1, y + 1, w, h >> 1);
        screenGraphics.setColor(6659142);
        screenGraphics.fillRect(x + 1, y + 1 + (h >> 1), w, (h >> 1) + (h & 1));
    }

    // Draws a two-colour triangular arrow pointing in direction dir (0..3)
    private static void drawArrow(int cx, int cy, int size, int dir, int c1, int c2, boolean clipped) {
        // The clip is reset to the full 128x116 area, so any caller clip is discarded and not
        // restored afterwards.
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int x1, y1, x2, y2, x3, y3;
        switch (dir) {
            case 0:
                x1 = cx - size;
                y1 = cy;
                x2 = cx;
                y2 = cy - size;
                x3 = cx + size;
                y3 = cy;
                break;
            case 1:
                x1 = cx;
                y1 = cy - size;
                x2 = cx + size;
                y2 = cy;
                x3 = cx;
                y3 = cy + size;
                break;
            case 2:
                x1 = cx + size;
                y1 = cy;
                x2 = cx;
                y2 = cy + size;
                x3 = cx - size;
                y3 = cy;
                break;
            default:
                x1 = cx;
                y1 = cy + size;
                x2 = cx - size;
                y2 = cy;
                x3 = cx;
                y3 = cy - size;
                break;
        }

        if (clipped) {
            switch (dir) {
                case 0:
                    // With clipping on, the arrow is trimmed to a band size*2 - 1 wide around the
                    // centre.
                    screenGraphics.setClip(cx - size + 1, 0, size * 2 - 1, 116);
                    break;
                case 1:
                    screenGraphics.setClip(0, cy - size + 1, 128, size * 2 - 1);
                    break;
                case 2:
                    screenGraphics.setClip(cx - size + 1, 0, size * 2 - 1, 116);
                    break;
                default:
                    screenGraphics.setClip(0, cy - size + 1, 128, size * 2 - 1);
                    break;
            }
        } else {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }

        screenGraphics.setColor(c1);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);

        // The inner triangle is pulled inward by one or two pixels per vertex, so colour c1 stays
        // visible as an outline.
        switch (dir) {
            case 0:
                x1 += 2;
                y1 -= 1;
                y2 += 1;
                x3 -= 2;
                y3 -= 1;
                break;
            case 1:
                x1 += 1;
                y1 += 2;
                x2 -= 1;
                x3 += 1;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1 += 1;
                y2 -= 1;
                x3 += 2;
                y3 += 1;
                break;
            default:
                x1 -= 1;
                y1 -= 2;
                x2 += 1;
                x3 -= 1;
                y3 += 2;
                break;
        }

        screenGraphics.setColor(c2);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawFrameBox(int x, int y, int width, int height) {
        // The black outline is offset one pixel down and right so it shows as a shadow under the
        // white frame.
        screenGraphics.setColor(0);
        screenGraphics.drawRoundRect(x + 1, y + 1, width - 1, height - 1, 2, 2);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
    }

    private static void playCallAnimation(int animation) {
        setAnimPosition(callEffectAnim, 64, 58);
        queueAnim(callEffectAnim, animation, false);
        resetAnim(callEffectAnim);
        effectPlaying = true;
    }

    private static int showDialog(int titleId, int messageId, int centerY, boolean flag, int mode) {
        return showDialog(getString(titleId), getString(messageId), centerY, mode);
    }

    /* mode 0 only shows the message, 1 and 2 also ask for a choice; returns 1 or -1 once one is made, else 0 */
    private static int showDialog(String title, String message, int centerY, int mode) {
        int result = 0;
        if (mode != 0) {
            if ((keysPressed & 0x3c02a8) != 0) {
                if (++keyRepeat > 1) {
                    keyRepeat = 0;
                }
            } else {
                int answer;
                if ((keysPressed & 0x410040) != 0) {
                    if (keyRepeat != 0) {
                        answer = 1;
                    } else {
                        answer = -1;
                    }
                    result = answer;
                } else if ((keysPressed & 0x8000) != 0) {
                    answer = -1;
                    result = answer;
                }
            }
        }
        setSmallFont();
        int boxWidth = Math.max(110, indexOfName(title) + 6);
        // Subtraction binds tighter than the shift, so this is (128 - boxWidth) / 2. A 110 wide
        // box gives boxX 9, which centres it on the 128 pixel screen.
        int boxX = 128 - boxWidth >> 1;
        // The box, text and background are drawn only on the first call after userBatting is
        // cleared. Later frames repaint just the choice line, and only when a key is down.
        if (!screenDrawn) {
            String text;
            // The height is 10 pixels per line plus two lines of margin and 5 pixels. A two line
            // message gives 10*(2+2)+5 = 45, then 82 with the 37 pixel choice area. The "~" is
            // prepended before counting, so it is counted together with the message.
            int boxHeight = 10 * (countTokens(text = new StringBuffer().append("~").append(message).toString()) + 2) + 5;
            if (mode != 0) {
                boxHeight += 37;
            } else {
                boxHeight += 10;
            }
            int boxY;
            // The menu line sits 31 pixels above the bottom edge of the box, and the highlight and
            // the choice text both use this Y.
            dialogChoiceY = (boxY = centerY - (boxHeight >> 1)) + boxHeight - 31;
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            if (mode == 1) {
                repaintStadiumBackdrop(false, 116);
            } else if (mode == 2) {
                screenTitle = null;
                drawScreenFrame(0);
            }
            beginBackBufferDraw(16);
            drawTitledFrame(screenGraphics, boxX, boxY, boxWidth, boxHeight, 0, title, 1, !screenDrawn);
            boxY += 6;
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawTextBlock(text, 64, boxY + 20 + 0, 2, 1, false);
            popGraphics();
            drawBuffered(screenGraphics, 0, boxY - 10, 128, 116 - boxY, 0, 0);
        }
        if (mode != 0 && (!screenDrawn || keysPressed != 0)) {
            if (!screenDrawn) {
                drawSoftKeys(131073, true);
            }
            drawBuffered(screenGraphics, boxX + 5, dialogChoiceY - 1, boxWidth - 10, 20, 0, 0);
            // The highlight moves 10 pixels per choice, matching the 10 pixel line height of the
            // two joined choice labels below.
            drawSelectionBar(screenGraphics, boxX + 5, dialogChoiceY - 1 + keyRepeat * 10, boxWidth - 10);
            drawTextBlock(new StringBuffer().append(getString(14352406)).append("|").append(getString(14352405)).toString(), 64, dialogChoiceY, 2, 1, false);
        }
        // This is set after drawing so the next frame skips the full redraw. Whoever opens a new
        // dialog has to clear it first.
        screenDrawn = true;
        return result;
    }

    private static void clearScreen(int color) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void repaintStadiumBackdrop(boolean resetClip, int height) {
        if (resetClip) {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        blitStadiumBackdrop(0, height, resetClip);
    }

    /* vertical gradient in the given number of bands, colour channels kept with 7 fraction bits */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        int red = (fromColor & 0xff0000) >> 16 << 7;
        int green = (fromColor & 0xff00) >> 8 << 7;
        int blue = (fromColor & 0xff) << 7;
        int redStep = (((toColor & 0xff0000) >> 16 << 7) - red) / steps;
        int greenStep = (((toColor & 0xff00) >> 8 << 7) - green) / steps;
        int blueStep = (((toColor & 0xff) << 7) - blue) / steps;
        for (int step = 0; step < steps; step++) {
            int offset = step * height / steps;
            graphics.setColor((red + 64 >> 7 << 16) + (green + 64 >> 7 << 8) + (blue + 64 >> 7));
            // The band height is rounded up, so consecutive bands overlap instead of leaving gaps.
            // With height 20 and steps 3 the offsets are 0, 6 and 13 with bands 7 high, which
            // covers rows 0 to 19.
            graphics.fillRect(x, y + offset, width, (height + steps) / steps);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private static void drawPitcherName(int team, int x, int y, int anchor) {
        // Each team owns a block of 20 name slots, and pitchers start at slot 11 of that block,
        // indexed by the team's current pitcher.
        drawTextLine(rosterNames[team * 20 + 11 + pitcherSlots[team]], x, y, 2, anchor, screenGraphics);
    }

    private static void drawPitcherLine(int pitcherIndex, int x, int y, boolean breakLine, boolean rightAligned) {
        String average;
        short wins;
        short[] stats;
        int lossesColumn;
        // Game modes above 1 (gameMode) read season stats, where wins, losses and average sit in columns 0, 1 and
        // 2. Game stats keep them in columns 2, 3 and 4, and the average is formatted with a
        // different flag.
        if (gameMode > 1) {
            average = formatDecimal(seasonPitcherStats[pitcherIndex][2], true);
            wins = seasonPitcherStats[pitcherIndex][0];
            stats = seasonPitcherStats[pitcherIndex];
            lossesColumn = 1;
        } else {
            average = formatDecimal(pitcherStats[pitcherIndex][4], false);
            wins = pitcherStats[pitcherIndex][2];
            stats = pitcherStats[pitcherIndex];
            lossesColumn = 3;
        }
        short losses = stats[lossesColumn];
        String record = new StringBuffer().append("").append(wins).append(" - ").append(losses).toString();
        if (breakLine) {
            record = new StringBuffer().append(record).append("|").toString();
        }
        String withAverage = new StringBuffer().append(record).append(" ").append(average).append(" ").append(getString(14024745)).toString();
        StringBuffer buffer;
        String hand;
        if (pitcherStats[pitcherIndex][15] != 0) {
            buffer = new StringBuffer().append(withAverage);
            hand = " LH";
        } else {
            buffer = new StringBuffer().append(withAverage);
            hand = " RH";
        }
        String text = buffer.append(hand).toString();
        if (rightAligned) {
            drawTextBlock(text, x, y, 2, 2, false);
            return;
        }
        drawTextBlock(text, x, y, 2, 1, false);
    }

    private static void drawPitcherIntroPanel(int x, int y) {
        if (!atBatIntroPending) {
            return;
        }
        // The panel is mirrored to the opposite side from the batter.
        int panelX = batterActor.handedness == 0 ? 64 - x - 11 : x;
        int panelY = y;
        drawFrame(screenGraphics, panelX, panelY, 64, 66, 0, true);
        drawNamedRow(screenGraphics, panelX + 3, panelY + 5, fieldingSide, rosterNames[fieldingSide * 20 + 11 + pitcherSlots[fieldingSide]], 4);
        drawStaminaHeader(screenGraphics, panelX + 3, panelY + 18);
        int pitcherIndex = fieldingSide * 9 + pitcherSlots[fieldingSide];
        String average;
        short wins;
        short[] stats;
        int lossesColumn;
        if (gameMode > 1) {
            average = formatDecimal(seasonPitcherStats[pitcherIndex][2], true);
            wins = seasonPitcherStats[pitcherIndex][0];
            stats = seasonPitcherStats[pitcherIndex];
            lossesColumn = 1;
        } else {
            average = formatDecimal(pitcherStats[pitcherIndex][4], false);
            wins = pitcherStats[pitcherIndex][2];
            stats = pitcherStats[pitcherIndex];
            lossesColumn = 3;
        }
        short losses = stats[lossesColumn];
        drawBadge(screenGraphics, panelX + 3, panelY + 37, 1, 14024713, new StringBuffer().append(wins).append("-").append(losses).toString());
        drawBadge(screenGraphics, panelX + 38, panelY + 37, 0, 14024745, average);
    }

    private static void drawStaminaBar() {
        int x = batterActor.handedness == 0 ? 76 : 13;
        drawTextLine(getString(14024714), x + 19, 136, 2, 1, screenGraphics);
        drawStaminaGauge(x, 131, 39, 4);
    }

    /* pitch choices around the selector image; 8 marks a direction without a pitch */
    private static void drawPitchSelector(int x, int y, boolean highlight) {
        setSmallFont();
        int selected = -1;
        int bounce = 0;
        screenGraphics.drawImage((Image) resources[67], x, y, 20);
        if (highlight) {
            selected = ballSprite.state;
            // The bounce runs 0,1,2,1,0 as stateTick goes 0 to 4, so the selected arrow pulses by
            // up to 2 pixels.
            bounce = stateTick > 2 ? 2 - (stateTick - 2) : stateTick;
        }
        int upPitch;
        // Slots 1 to 4 are the up, left, right and down positions. The selector is anchored at x
        // 90 or x 6 depending on batterActor.handedness.
        if ((upPitch = findNthPitch(1, currentPitcher)) != 8) {
            drawArrow((batterActor.handedness == 0 ? 90 : 6) + 16, 73 - (selected == upPitch ? bounce : 0), 4, 0, 0, selected == upPitch ? 16755268 : 16777215, true);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            String label;
            drawTextLine(label = new StringBuffer().append(selected == upPitch ? "^" : "").append(getString(14090262 + upPitch)).toString(),
                    (batterActor.handedness == 0 ? 90 : 6) + 16 + 1, 77, 2, 1, screenGraphics);
        }
        int leftPitch;
        if ((leftPitch = findNthPitch(2, currentPitcher)) != 8) {
            int arrowX;
            drawArrow(arrowX = (batterActor.handedness == 0 ? 90 : 6) - 2 - (selected == leftPitch ? bounce : 0), 91, 4, 3, 0, selected == leftPitch ? 16755268 : 16777215, true);
            String label;
            drawTextBlock(label = new StringBuffer().append(selected == leftPitch ? "^" : "").append(getString(14090262 + leftPitch)).toString(),
                    (batterActor.handedness == 0 ? 90 : 6) + 2, 92, 2, 0, true);
        }
        int rightPitch;
        if ((rightPitch = findNthPitch(3, currentPitcher)) != 8) {
            int arrowX;
            drawArrow(arrowX = (batterActor.handedness == 0 ? 90 : 6) + 32 + 1 + (selected == rightPitch ? bounce : 0), 91, 4, 1, 0, selected == rightPitch ? 16755268 : 16777215,
                    true);
            String label;
            drawTextBlock(label = new StringBuffer().append(selected == rightPitch ? "^" : "").append(getString(14090262 + rightPitch)).toString(),
                    (batterActor.handedness == 0 ? 90 : 6) + 32 - 2, 92, 2, 2, true);
        }
        int downPitch;
        if ((downPitch = findNthPitch(4, currentPitcher)) != 8) {
            drawArrow((batterActor.handedness == 0 ? 90 : 6) + 16, 108 + (selected == downPitch ? bounce : 0), 4, 2, 0, selected == downPitch ? 16755268 : 16777215, true);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            String label;
            drawTextLine(label = new StringBuffer().append(selected == downPitch ? "^" : "").append(getString(14090262 + downPitch)).toString(),
                    (batterActor.handedness == 0 ? 90 : 6) + 16 + 1, 97, 2, 1, screenGraphics);
        }
    }

    private static void drawStaminaGauge(int x, int y, int width, int height) {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, width, height);
        // The fill length is stat 25 scaled to the inner width (width - 2) against five times stat
        // 6. With width 39, a full stat 25 fills 37 pixels.
        int remaining = pitcherStats[currentPitcher][25] * (width - 2) / (pitcherStats[currentPitcher][6] * 5);
        int[] colors = {15537237, 16624217, 15000898, 1560409, 16711680, 65280, 255};
        // The gauge is split into three segments. Width 39 gives segments of 12 pixels, each
        // blending from one colour in the table to the next.
        int segmentLength = (width - 1) / 3;
        int colorIndex = 0;
        // Each pass draws at most one segment, moves x past the columns it drew and moves on to
        // the next colour pair.
        while (remaining > 0) {
            int fromColor = colors[colorIndex];
            colorIndex++;
            int drawn = drawGradientSegment(x + 1, y + 1, height - 2, remaining, segmentLength, fromColor, colors[colorIndex]);
            remaining -= drawn;
            x += drawn;
        }
    }

    /* draws up to fullLength one-pixel columns blending between the colours, returns the columns drawn */
    private static int drawGradientSegment(int x, int y, int height, int length, int fullLength, int fromColor, int toColor) {
        int count = Math.min(length, fullLength);
        int red = (fromColor & 0xff0000) >> 16;
        int green = (fromColor & 0xff00) >> 8;
        int blue = fromColor & 0xff;
        int targetRed = (toColor & 0xff0000) >> 16;
        int targetGreen = (toColor & 0xff00) >> 8;
        int targetBlue = toColor & 0xff;
        // The per-column step is an integer and truncates toward zero over the full segment
        // length. A partial segment therefore stops short of toColor.
        int redStep = (targetRed - red) / fullLength;
        int greenStep = (targetGreen - green) / fullLength;
        int blueStep = (targetBlue - blue) / fullLength;
        for (int column = 0; column < count; column++) {
            screenGraphics.setColor(red << 16 | green << 8 | blue);
            screenGraphics.fillRect(x + column, y, 1, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            // Clamping keeps each channel inside 0..255, so one channel cannot spill into its
            // neighbour when they are packed together.
            if (red < 0) {
                red = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            if (blue > 255) {
                blue = 255;
            }
        }
        // The caller subtracts this count from the remaining length and moves x forward by the
        // same amount.
        return count;
    }

    private static void drawBatterPanel(int x, int y, int side) {
        if (!atBatIntroPending) {
            return;
        }
        // These expressions are constant: slide is 0 and visibleHeight is 25, so the panel is
        // always 50 high.
        int slide = Math.max(-722, 0);
        int visibleHeight = Math.min(5 * Math.max(90, 0), 25);
        int panelX = side == 0 ? 50 - x + slide : x - slide;
        int panelY = y;
        int panelHeight = 25;
        if (slide == 0) {
            panelHeight = 25 + visibleHeight;
        }
        drawFrame(screenGraphics, panelX, panelY, 78, panelHeight, 0, true);
        int playerId = batterActor.playerId;
        drawNamedRow(screenGraphics, panelX + 2, panelY + 5, battingSide,
                new StringBuffer().append("").append(batterActor.battingOrder + 1).append("- ").append(rosterNames[batterActor.playerId]).toString(), 5);
        String position;
        short firstStat;
        int secondStat;
        if (gameMode >= 2) {
            position = formatAverage(playerId);
            firstStat = seasonBatterStats[playerId][6];
            secondStat = seasonBatterStats[playerId][7];
        } else {
            position = formatAverage(playerId);
            firstStat = batterStats[playerId][0];
            // Only the low 8 bits of this game stat are shown.
            secondStat = batterStats[playerId][1] & 0xff;
        }
        int secondValue = secondStat;
        // The clip limits the stat row to visibleHeight pixels below the name line.
        screenGraphics.setClip(panelX, panelY + 19 - 1, 78, visibleHeight);
        drawBadge(screenGraphics, panelX + 5, panelY + 19, 0, 14024731, position);
        drawBadge(screenGraphics, panelX + 28, panelY + 19, 0, 14024732, Integer.toString(firstStat));
        drawBadge(screenGraphics, panelX + 51, panelY + 19, 0, 14024733, Integer.toString(secondValue));
        panelContent = 5;
        Sprite figure;
        int facing;
        if (batterStats[batterActor.playerId][16] == 0) {
            figure = panelBatterSprite;
            facing = 0;
        } else {
            figure = panelBatterSprite;
            facing = 1;
        }
        figure.paletteIndex = facing;
    }

    private static void setPreviewClip() {
        screenGraphics.setClip(39, 38, 48, 17);
    }

    /* line score: as many innings as fit in 90 pixels, then the run totals */
    private static void drawScoreboard(int x, int y) {
        // The line score keeps two runs per inning: index column*2 for the first row and
        // column*2+1 for the second.
        screenGraphics.setColor(16777215);
        currentFont = 2;
        int currentInning;
        int lastColumn;
        // currentInning is (halfInning - 2) / 2, so halfInning 5 gives 1. Column 9 is the last one
        // shown, and later innings reuse it.
        int firstColumn = (lastColumn = Math.min(currentInning = halfInning - 1 - 1 >> 1, 9)) + 1;
        int usedWidth = 0;
        int width;
        // This walks back from the last column and adds cells, each at least 9 pixels wide, until
        // the next one would go past 90 pixels. The earliest innings are the ones dropped.
        while (true) {
            width = usedWidth;
            if (firstColumn <= 0) {
                break;
            }
            int cellWidth = Math.max(2 + Math.max(indexOfName(new StringBuffer().append("").append(fontWidths[firstColumn - 1 << 1]).toString()),
                    indexOfName(new StringBuffer().append("").append(fontWidths[(firstColumn - 1 << 1) + 1]).toString())) + 1, 9);
            if (width + cellWidth > 90) {
                break;
            }
            firstColumn--;
            usedWidth = width + cellWidth;
        }
        // When every played inning fits, empty 9 pixel columns fill the remaining width. Outside 9
        // inning games this is capped to the innings still to come.
        if (firstColumn == 0) {
            int extraColumns = (90 - width) / 9;
            if (inningsPerGame != 9) {
                extraColumns = Math.min(extraColumns, Math.max(0, inningsPerGame - currentInning - 1));
            }
            lastColumn += extraColumns;
            width += extraColumns * 9;
            // In a 9 inning game before inning 10, one padding column is taken back.
            if (inningsPerGame == 9 && currentInning < 9) {
                lastColumn--;
                width -= 9;
            }
        }
        int left = x + ((90 - width >> 1) - 0);
        int column = firstColumn;
        int runIndex = firstColumn << 1;
        int cellX = left;
        while (true) {
            int cellLeft = cellX;
            if (column > lastColumn) {
                break;
            }
            int cellWidth = Math.max(2 + Math.max(indexOfName(new StringBuffer().append("").append(fontWidths[column << 1]).toString()),
                    indexOfName(new StringBuffer().append("").append(fontWidths[(column << 1) + 1]).toString())) + 1, 9);
            int centerX = cellLeft + 1 + (cellWidth - 1 >> 1);
            String header;
            drawTextLine(header = column == Math.min(currentInning, 9) ? new StringBuffer().append("^").append(currentInning + 1).toString()
                    : column < 9 ? new StringBuffer().append("~").append(column + 1).toString() : "", centerX, y - 9 - 1, 2, 1,
                    screenGraphics);
            // Only half innings that have already finished show a run count. The second row of the
            // last column appears only when halfInning is odd.
            if (runIndex < halfInning - 1 && runIndex < fontWidths.length) {
                drawTextLine(new StringBuffer().append("").append(fontWidths[runIndex]).toString(), centerX, y + 3, 2, 1, screenGraphics);
                if (column < lastColumn && runIndex + 1 < halfInning - 1 || column == lastColumn && halfInning % 2 == 1) {
                    drawTextLine(new StringBuffer().append("").append(fontWidths[runIndex + 1]).toString(), centerX, y + 12 + 3, 2, 1, screenGraphics);
                }
            }
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.drawRect(cellLeft, y + 0, cellWidth, 24);
            column++;
            runIndex += 2;
            cellX = cellLeft + cellWidth;
        }
        screenGraphics.drawLine(left, y + 12 + 0, left + width, y + 12 + 0);
        String firstName = teamNames[awaySide];
        String secondName = teamNames[homeSide];
        StringBuffer buffer;
        // The "^" prefix marks the user's team. Sub-states 59 and 60 (appSubState, CPU simulation) use userTeam to choose
        // the team, and all other sub-states mark team 0.
        if (appSubState != 59 && appSubState != 60) {
            if (awaySide == 0) {
                firstName = new StringBuffer().append("^").append(firstName).toString();
            } else {
                buffer = new StringBuffer();
                secondName = buffer.append("^").append(secondName).toString();
            }
        } else if (matchTeams[awaySide] == userTeam) {
            firstName = new StringBuffer().append("^").append(firstName).toString();
        } else if (matchTeams[homeSide] == userTeam) {
            buffer = new StringBuffer();
            secondName = buffer.append("^").append(secondName).toString();
        }
        drawTextLine(firstName, left - 2, y + 3, 2, 2, screenGraphics);
        drawTextLine(secondName, left - 2, y + 12 + 3, 2, 2, screenGraphics);
        drawTextLine("T", left + width + 6, y - 9 - 1, 2, 1, screenGraphics);
        drawTextLine(new StringBuffer().append("").append(teamRuns[awaySide]).toString(), left + width + 6, y + 3, 2, 1, screenGraphics);
        drawTextLine(new StringBuffer().append("").append(teamRuns[homeSide]).toString(), left + width + 6, y + 12 + 3, 2, 1, screenGraphics);
    }

    private static void drawInningBanner(int mode) {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (mode == 0) {
            // Two half innings make one inning, so halfInning 3 is inning 2. Bit 0 chooses which
            // half label is shown.
            int inning = halfInning + 1 >> 1;
            String prefix = "^";
            StringBuffer buffer;
            int halfTextId;
            if ((halfInning & 1) == 0) {
                buffer = new StringBuffer().append(prefix);
                halfTextId = 14090246;
            } else {
                buffer = new StringBuffer().append(prefix);
                halfTextId = 14090247;
            }
            String half = buffer.append(getString(halfTextId)).toString();
            String text = new StringBuffer().append(half).append(" ").append(getString(14090248)).append(" ").append(inning)
                    .append(ordinalSuffix(inning)).append(" ").append(getString(14024711)).toString();
            drawTitledFrame(screenGraphics, 0, 0, 128, 62, 0, text, 1, true);
        } else {
            drawTitledFrame(screenGraphics, 0, 0, 128, 62, 0, getString(14090250), 1, true);
            drawScoreboard(17, 29);
        }
        screenDrawn = true;
    }

    private static void drawBaseInset(Graphics graphics, int x, int y, int tileX, int tileY, int base) {
        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // Nothing is drawn for an empty base.
        if (findRunnerOnBase(base, null) == null) {
            return;
        }
        int rowY = y;
        // The 3 by 2 grid of 8 pixel tiles fills the 24 by 16 frame.
        drawShadowRect(graphics, x, y, 24, 16);
        int row = 0;
        while (row < 2) {
            int columnX = x;
            int column = 0;
            while (column < 3) {
                drawTile(tileX + column, tileY + row, graphics, columnX, rowY);
                column++;
                columnX += 8;
            }
            row++;
            rowY += 8;
        }
        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        setSmallFont();
        if (!userBatting) {
            String label = getString(14090271);
            StringBuffer buffer;
            String key;
            // Bases 1, 2 and 3 show the key hints "#", "0" and "*".
            if (base == 1) {
                buffer = new StringBuffer().append(label);
                key = " ^#";
            } else if (base == 2) {
                buffer = new StringBuffer().append(label);
                key = " ^0";
            } else {
                buffer = new StringBuffer().append(label);
                key = " ^*";
            }
            String text;
            drawTextLine(text = buffer.append(key).toString(), x + 12, y + 16 + 2, 2, 1, graphics);
        }
    }

    /* positions are fixed point with 7 fraction bits */
    private static void drawInsetRunner(int base, int originX, int originY, int offsetX, int offsetY, int screenX, int screenY) {
        Actor runner;
        if ((runner = findRunnerOnBase(base, null)) == null) {
            return;
        }
        drawBuffered(screenGraphics, screenX - 2, screenY - 2, 28, 20, 0, 0);
        int spriteX = runner.posX - (originX - offsetX);
        int spriteY = runner.posY - (originY - offsetY);
        // Slot 11 of the runner sprite is reset to 0 before each draw.
        runner.animState[11] = 0;
        setClipRect(screenX - scrollX + 1, screenY - scrollY, 24, 15);
        // Only runners in state 3 have their pose advanced while the inset is drawn.
        if (runner.state == 3) {
            runner.updatePose();
        }
        setAnimPosition(runner.animState, spriteX >> 7, spriteY >> 7);
        updateAndDrawAnim(runner.animState, screenGraphics);
    }

    private static void drawBaseInsets() {
        drawBaseInset(backGraphics, 95, 15, 68, 30, 1);
        drawBaseInset(backGraphics, 54, 15, 51, 24, 2);
        drawBaseInset(backGraphics, 13, 15, 34, 30, 3);
    }

    private static void drawInsetRunners() {
        // The screen coordinates here match the base view frames drawn by drawBaseInsets.
        drawInsetRunner(1, 72192, 32128, 14080, 4224, 95, 15);
        drawInsetRunner(2, 53760, 26112, 8064, 3328, 54, 15);
        drawInsetRunner(3, 35328, 32128, 2176, 3328, 13, 15);
    }

        private static void drawTipPanel(boolean note) {
                int i = 0;
                int text;
                int ck;

                if (note) {
                        if (previousMatchState == 3) {
                                paintView(screenGraphics, VIEW_WIDTH, VIEW_HEIGHT);
                        } else {
                                paintFrame(false);
                        }
                        i = 18;
                        text = bestScores[0];
                        ck = 58;
                } else {
                        // Without a note the text block comes from images[224 + keyRepeat], and
                        // that index also selects the extra content drawn by drawTipIllustration.
                        text = keyRepeat + 224;
                        ck = 53;
                }

                int y = ck;
                int height = 0;
                String[] textBlock = (String[]) resources[text];
                for (int i1 = 1; i1 < textBlock.length; i1++) {
                        // An empty line advances 8 pixels and any other line 10; the same rule is
                        // used when drawing below, so the measured height and the drawn text stay
                        // in step.
                        height += textBlock[i1].length() == 0 ? 8 : 10;
                }
                // The panel gets 24 pixels of margin over the text, plus 18 more for a note so the
                // prompt line fits at the bottom.
                int panelHeight = height + (24 + i);

                // The frame is centred on y (anchor 3), so the text starts half of (height - 16)
                // above it. For example, a title and three full lines give height 30 and
                // panelHeight 54, so top is 58 - 19 = 39.
                int top = y - (panelHeight - 16 >> 1);
                int adjustedY = top - 2;

                drawFrame(screenGraphics, 64, y, 110, panelHeight, 3, true);

                setSmallFont();
                drawTextLine(textBlock[0], 64, adjustedY, 2, 1, screenGraphics);
                adjustedY += 8;

                for (int i1 = 1; i1 < textBlock.length; i1++) {
                        drawTextLine(textBlock[i1], 64, adjustedY, 2, 1, screenGraphics);
                        adjustedY += textBlock[i1].length() == 0 ? 8 : 10;
                }

                if (note) {
                        // The prompt sits 19 pixels above the bottom of the panel, measured from
                        // the fixed centre at 58.
                        drawTextLine(getString(14090288), 66, 58 + (panelHeight >> 1) - 10 - 9, 2, 1, screenGraphics);
                }

                drawTipIllustration(top, text);
        }

        private static void drawTipIllustration(int upperY, int note) {
                // Each case here matches one text-block index passed in from drawTipPanel and
                // draws the picture that goes with it.
                if (note == 230) {
                        setAnimPosition(replayBuffer, 64, upperY + 43);
                        // The counter rises on every draw, so the frame alternates between 0 and 1
                        // every two calls.
                        drawAnim(replayBuffer, (pathStep++ & 3) < 2 ? 0 : 1, false, screenGraphics);
                } else if (note == 228) {
                        actors[6].paintModule(screenGraphics, 0, 56, upperY + 15, 0);
                } else if (note == 234) {
                        setAnimPosition(pitchPowerMeter, 47, upperY + 39);
                        updateAndDrawAnim(pitchPowerMeter, screenGraphics);

                        // Element 7 of the animation state chooses the caption: 0, 1..9 and 10..14
                        // each show a different text, and values above 14 show none.
                        if (pitchPowerMeter[7] == 0) {
                                drawTextLine(getString(14024749), 64, upperY + 19, 2, 1, screenGraphics);
                        } else if (pitchPowerMeter[7] <= 9) {
                                drawTextLine(getString(14024750), 64, upperY + 19, 2, 1, screenGraphics);
                                drawTextLine(getString(14024746), 64, upperY + 69, 2, 1, screenGraphics);
                                drawTextLine(getString(14024747), 64, upperY + 69 + 10, 2, 1, screenGraphics);
                        } else if (pitchPowerMeter[7] <= 14) {
                                drawTextLine(getString(14024751), 64, upperY + 19, 2, 1, screenGraphics);
                                drawTextLine(getString(14024746), 64, upperY + 69, 2, 1, screenGraphics);
                                drawTextLine(getString(14024748), 64, upperY + 69 + 10, 2, 1, screenGraphics);
                        }
                } else if (note == 225) {
                        int[] anim = batterActor.animState;
                        // Bit 0 of element 8 is cleared before drawing this preview; this changes
                        // the shared actor state, not a copy.
                        anim[8] &= ~1;
                        setAnimPosition(anim, 34, upperY + 59);
                        // The clip keeps the actor's animation inside the 100 by 87 panel area; it
                        // stays in force after this method returns.
                        screenGraphics.setClip(14, upperY, 100, 87);
                        updateAndDrawAnim(anim, screenGraphics);

                        if (anim[7] == 0) {
                                drawTextBlock(getString(14024752), 80, upperY + 59 - 20, 2, 1, false);
                        } else if (anim[7] < 22) {
                                drawTextBlock(getString(14024753), 80, upperY + 59 - 20, 2, 1, false);
                        } else {
                                drawTextBlock(getString(14024754), 80, upperY + 59 - 20, 2, 1, false);
                        }
                } else if (note == 229) {
                        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        Image img = (Image) resources[65];
                        screenGraphics.drawImage(img, 16, upperY + 10, Graphics.TOP | Graphics.LEFT);
                        // left half of the image again, mirrored
                        screenGraphics.drawRegion(img, 0, 0, 16, 32, 2, 32, upperY + 10, Graphics.TOP | Graphics.LEFT);
                        drawTextLine("^2", 41, upperY + 10 + 0, 2, 1, screenGraphics);
                        drawTextLine("^8", 41, upperY + 10 + 28, 2, 1, screenGraphics);
                        drawTextLine("^4", 20, upperY + 10 + 12 - 6, 2, 2, screenGraphics);
                        drawTextLine("^6", 48, upperY + 10 + 12, 2, 0, screenGraphics);

                        drawTextBlock(getString(14024756), 80, upperY + 10, 2, 1, false);
                        drawTextBlock(getString(14024757), 80, upperY + 20, 2, 1, false);
                }
        }

        private static void setTheme(int fl) {
                int level;
                if (fl == 3 && cameraMode == 1) {
                        // With the random level set, nextInt() % 4 lies in -3..3, so the absolute
                        // value minus one gives -1..2; -1 falls to the default case and picks the
                        // theme from the clock again, so on average one draw in four uses the time
                        // of day.
                        level = Math.abs(gameRandom.nextInt() % 4) - 1;
                } else if (fl == 3) {
                        cameraMode = 1;
                        level = 0;
                } else {
                        level = fl;
                }
                skyTheme = level;

                switch (skyTheme) {
                        case 0:
                                skyColor = 3368703;
                                horizonColor = 12316415;
                                return;

                        case 1:
                                skyColor = 4681101;
                                horizonColor = 16762977;
                                return;

                        case 2:
                                skyColor = 2236996;
                                horizonColor = 2250137;
                                return;

                        default:
                                // pick the theme from the local time of day
                                Calendar calendar = Calendar.getInstance();
                                // Calendar.HOUR is the 12-hour hour (0..11) and AM_PM is 0 before
                                // noon, 1 after, so both halves must be checked to tell a morning
                                // hour from an evening one.
                                int hour = calendar.get(Calendar.HOUR);
                                int am_pm = calendar.get(Calendar.AM_PM);

                                // Hours 6..9 of either half give theme 1, 10..11 am and 0..5 pm
                                // give theme 0, and the rest (0..5 am, 10..11 pm) give theme 2.
                                // The call always passes 0, 1 or 2, so the recursion ends after
                                // one level and skyTheme holds that value.
                                setTheme((am_pm == 0 && hour >= 6 && hour <= 9) || (am_pm == 1 && hour >= 6 && hour <= 9) ? 1
                                        : (am_pm == 0 && hour > 9) || (am_pm == 1 && hour < 6) ? 0 : 2);
                                return;
                }
        }

        private static void drawBackground(Graphics g, int x, int y) {
                g.setColor(skyColor);
                // The top 60 rows are flat background colour and the next 58 blend from skyColor to
                // horizonColor, 118 rows in total.
                g.fillRect(x, y, 128, 60);
                fillGradient(g, x, y + 60, 128, 58, skyColor, horizonColor, 58);
                if (skyTheme == 2) {
                        // A fixed seed makes the stars land in the same places on every frame, so
                        // the night sky does not flicker; a fresh seed each call would scatter
                        // them anew.
                        Random rand = new Random(-559038737L);
                        // Nineteen passes of three dots give 57 one-pixel stars in white, light
                        // grey and grey spread over the 128 by 118 sky.
                        for (int i = 18; i >= 0; i--) {
                                g.setColor(16777215);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                                g.setColor(12632256);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                                g.setColor(8421504);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                        }
                }
        }

        private static void drawFrame(Graphics g, int x, int y, int w, int h, int anchor, boolean note) {
                drawFrameBox(g, x, y, w, h, anchor, null, 0, note);
        }

        private static void drawTitledFrame(Graphics g, int x, int y, int w, int h, int anchor, String title, int sprite,
                                            boolean note) {
                drawFrameBox(g, x, y, w, h, anchor, title, sprite, note);
        }

        private static void drawAlignedFrame(Graphics g, int x, int y, int w, int h, int anchor) {
                // The anchor is worked out here and 0 is passed on, so drawFrameBox does not align
                // a second time.
                int temX = alignX(x, w, anchor);
                int temY = alignY(y, h, anchor);
                // The full-screen clip is set before and after so any clip left by earlier drawing
                // does not cut the frame and none leaks to later drawing.
                g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawFrameBox(g, temX, temY, w, h, 0, null, 0, false);
                g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }

        private static void drawFrameBox(Graphics g, int x, int y, int w, int h, int anchor, String title, int sprite,
                                         boolean note) {
                int xx = alignX(x, w, anchor);
                int yy = alignY(y, h, anchor);
                if (note) {
                        // With note set, the frame's own bounds stay as the clip after return, so
                        // later content is cut to the frame.
                        g.setClip(xx, yy, w, h);
                }
                // The dark fill starts 2 pixels down and stops 6 short of the bottom, between the
                // 4-pixel top bar and the 6-pixel bottom bar.
                fillDarkRect(g, xx, yy + 2, w, h - 8);
                drawProgressBar(g, xx, yy, w);
                drawThinBar(g, xx, yy + h - 6, w);
                if (title == null) {
                        drawBevel(g, xx + 1, yy + 4, w - 2, h - 11);
                } else {
                        drawTextBox(g, xx + 1, yy + 4, w - 2, title, sprite);
                        // The title strip is 13 pixels tall, so the bevel starts below it and
                        // loses 23 pixels of height instead of 11.
                        drawBevel(g, xx + 1, yy + 13 + 3, w - 2, h - 13 - 10);
                }
        }

        private static void fillDarkRect(Graphics g, int x, int y, int w, int h) {
                g.setColor(6312000);
                g.fillRect(x, y, w, h);
        }

        private static void drawBevel(Graphics g, int x, int y, int w, int h) {
                g.setColor(13152384);
                g.drawRect(x, y, w - 1, h);

                g.setColor(66577);
                g.drawRect(x + 1, y, w - 3, h);

                g.setColor(6842480);
                g.drawRect(x + 2, y + 1, w - 5, h - 2);

                g.setColor(13152384);
                g.drawRect(x + 3, y + 2, w - 7, h - 4);

                drawInset(g, x + 4, y + 3, w - 8, h - 5);
        }

        private static void drawInset(Graphics g, int x, int y, int w, int h) {
                // saveClip and restoreClip bracket each clipped draw, so the caller's clip is
                // restored between the pieces.
                saveClip(g);
                g.setClip(x, y, w, h);
                fillGradient(g, x, y, w, h, 16314576, 12099696, 16);
                restoreClip(g);
        }

        private static void drawTextBox(Graphics g, int x, int y, int w, String title, int sprite) {
                g.setColor(13152384);
                g.fillRect(x, y, w, 13);

                g.setColor(66577);
                g.fillRect(x + 1, y, w - 2, 13);

                g.setColor(6842480);
                g.fillRect(x + 2, y + 1, w - 4, 11);

                g.setColor(13152384);
                g.fillRect(x + 3, y + 2, w - 6, 9);
                if (title != null) {
                        switch (sprite) {
                                case 1:
                                        drawTextLine(title, x + (w >> 1) + 1, y + 3, 2, 1, screenGraphics);
                                        break;

                                case 2:
                                        drawTextLine(title, x + w - 4, y + 3, 2, 2, screenGraphics);
                                        break;

                                default:
                                        drawTextLine(title, x + 4, y + 3, 2, 0, screenGraphics);
                                        break;
                        }
                }
        }

        private static void drawProgressBar(Graphics g, int x, int y, int w) {
                saveClip(g);
                // Each bar is drawn in two halves, clipped so the left end frame covers (w >> 1) +
                // 1 pixels and the right end frame, placed at x + w, covers the rest; this lets
                // fixed-size end pieces fit any width.
                g.clipRect(x, y, (w >> 1) + 1, 4);
                ballActor.paintFrame(g, 5, x, y, 0, 0, 0);
                restoreClip(g);

                g.clipRect(x + (w >> 1) + 1, y, w >> 1, 4);
                ballActor.paintFrame(g, 6, x + w, y, 0, 0, 0);
                restoreClip(g);
        }

        private static void drawThinBar(Graphics g, int x, int y, int w) {
                saveClip(g);
                g.clipRect(x, y, (w >> 1) + 1, 6);
                ballActor.paintFrame(g, 2, x, y, 0, 0, 0);
                restoreClip(g);

                g.clipRect(x + (w >> 1) + 1, y, w >> 1, 6);
                ballActor.paintFrame(g, 3, x + w, y, 0, 0, 0);
                restoreClip(g);
        }

        private static void drawShadowRect(Graphics g, int x, int y, int w, int h) {
                g.setColor(66577);
                g.fillRect(x - 2, y - 2, w + 4, h + 4);

                g.setColor(6312000);
                g.fillRect(x - 1, y - 1, w + 2, h + 2);
        }

        private static void drawSelectionBar(Graphics g, int x, int y, int w) {
                drawVerticalBar(g, x, y - 1, w, 9);
        }

        private static void drawVerticalBar(Graphics g, int x, int y, int w, int h) {
                saveClip(g);
                // The 9-pixel piece is centred vertically in h; with h = 9 the offset is 0.
                int hh = h - 9 >> 1;
                g.clipRect(x, y + hh, (w >> 1) + 1, h);
                ballActor.paintFrame(g, 0, x, y + hh, 0, 0, 0);
                restoreClip(g);

                g.clipRect(x + (w >> 1), y + hh, w >> 1, h);
                ballActor.paintFrame(g, 1, x + w, y + hh, 0, 0, 0);
                restoreClip(g);
        }

        private static void drawPanelFill(Graphics g, int x, int y, int w, int h, boolean flag, int color) {
                saveClip(g);
                if (color != -1) {
                        g.setColor(color);
                        g.fillRect(x, y, w, h);
                } else {
                        drawBuffered(g, x, y, w, h, 0, 0);
                        restoreClip(g);
                }
                if (flag) {
                        g.clipRect(x, y, w, h);
                        ballActor.paintFrame(g, 4, x, y + (h - 9 >> 1), 0, 0, 0);
                }
                restoreClip(g);
        }

        // anchor bit 1 centres horizontally, bit 8 aligns right
        private static int alignX(int x, int w, int anchor) {
                if ((anchor & 0x01) != 0) {
                        // Rounds up, so an odd width places the extra pixel left of x: w = 5 gives
                        // x - 3.
                        return x - (w + 1 >> 1);
                }
                if ((anchor & 0x08) != 0) {
                        return x - w;
                }
                return x;
        }

        // anchor bit 2 centres vertically, bit 0x20 aligns bottom
        private static int alignY(int y, int h, int anchor) {
                if ((anchor & 0x02) != 0) {
                        return y - (h + 1 >> 1);
                }
                if ((anchor & 0x20) != 0) {
                        return y - h;
                }
                return y;
        }

        private static void drawNamedRow(Graphics g, int x, int y, int level, String name, int numLevel) {
                teamBadgeSprite.paletteIndex = level;
                teamBadgeSprite.paintFrame(g, 0, x, y, 0, 0, 0);
                drawTextLine(playerNames[level], x + 10 + 1, y + 2, 2, 1, screenGraphics);
                teamBadgeSprite.paintFrame(g, 1, x + 20 + 1, y + 11, 0, 0, 0);
                drawTextLine(name, x + 20 + 1, y + 2, 2, 0, screenGraphics);

                if (numLevel == 5 || numLevel == 4) {
                        labelBoxSprite.paintFrame(g, numLevel, x + 74, y, 0, 0, 0);
                }
        }

        private static void drawBadge(Graphics g, int x, int y, int anchor, int tit, String lab) {
                int wdt;

                if (anchor == 1) {
                        labelBoxSprite.paintFrame(g, 1, x, y, 0, 0, 0);
                        wdt = 41;
                } else if (anchor == 2) {
                        labelBoxSprite.paintFrame(g, 2, x, y, 0, 0, 0);
                        wdt = 62;
                } else {
                        labelBoxSprite.paintFrame(g, 0, x, y, 0, 0, 0);
                        wdt = 22;
                }

                if (tit != -1) {
                        drawTextLine(getString(tit), x + (wdt >> 1), y + 2 + 1, 2, 1, screenGraphics);
                }

                if (lab != null) {
                        drawTextLine(lab, x + (wdt >> 1), y + 12, 2, 1, screenGraphics);
                }
        }

        private static void drawStaminaHeader(Graphics g, int x, int y) {
                drawBadge(g, x, y, 2, 14024714, null);
                drawStaminaGauge(x + 3, y + 12, 51, 6);
        }

        private static void drawMatchScoreBar(Graphics g) {
                drawStatCell(g, 1, 1, fieldingSide);
                drawStatCell(g, 32, 1, battingSide);
                drawCountBox(g, 62, 1);
        }

        private static void drawStatCell(Graphics g, int x, int y, int idx) {
                drawLabelValue(g, x, y, idx, playerNames[idx], "" + teamRuns[idx]);
        }

        private static void drawLabelValue(Graphics g, int x, int y, int level, String label, String value) {
                teamBadgeSprite.paletteIndex = level;
                teamBadgeSprite.paintFrame(g, 0, x, y, 0, 0, 0);
                drawTextLine(label, x + 10, y + 2, 2, 1, screenGraphics);
                drawTextLine(value, x + 24, y + 2, 2, 1, screenGraphics);
        }

        private static void redrawCountCell(int i) {
                drawBuffered(screenGraphics, 67, 1, 60, 12, 0, 0);
                String text;
                int x;
                int align;
                if (i == 4) {
                        text = "^" + strikeCount;
                        x = 122;
                        align = 1;
                } else if (i == 2) {
                        text = "^" + ballCount;
                        x = 116;
                        align = 1;
                } else {
                        if (i != 1) {
                                return;
                        }
                        String outs = "^" + outCount + " " + getString(14090254);
                        // The letter "S" is added for two or more outs; the word for zero outs
                        // stays singular.
                        if (outCount >= 2) {
                                outs = outs + "S";
                        }
                        text = outs;
                        x = 107;
                        align = 2;
                }
                drawTextLine(text, x, 3, 2, align, screenGraphics);
        }

        private static void drawCountBox(Graphics g, int x, int y) {
                hudBoxSprite.paintFrame(g, 0, x, y, 0, 0, 0);

                drawTextLine("" + ballCount, x + 54, y + 2, 2, 1, screenGraphics);
                drawTextLine("" + strikeCount, x + 60, y + 2, 2, 1, screenGraphics);

                String outs = outCount + " " + getString(14090254);
                if (outCount >= 2) {
                        outs = outs + "S";
                }
                drawTextLine(outs, x + 45, y + 2, 2, 2, screenGraphics);

                // two half-innings per numbered inning; odd and even halves show the arrow up or down
                int round = halfInning + 1 >> 1;
                drawTextLine(round + "", x + 12, y + 2, 2, 0, screenGraphics);

                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                // Even half-innings draw the arrow 4 pixels down with direction 2 and odd ones 8 pixels
                // down with direction 0.
                drawArrow(x + 6, y + ((halfInning & 1) == 0 ? 4 : 8), 3, (halfInning & 1) == 0 ? 2 : 0,
                        0, 16777215, true);
        }

        private static void drawContestScoreBar(Graphics g) {
                drawLabelValue(g, 4, 1, 0, getString(13828117), "" + getRoundHomers());
                drawLabelValue(g, 41, 1, 0, getString(13828118), "" + contestOuts);
                drawLabelBox(g, 78, 1);
        }

        private static void drawLabelBox(Graphics g, int x, int y) {
                hudBoxSprite.paintFrame(g, 1, x, y, 0, 0, 0);
                drawTextLine(getString(13828116), x + 3, y + 2, 2, 0, screenGraphics);
                drawTextLine("" + contestRound, x + 45 - 4, y + 2, 2, 2, screenGraphics);
        }

        private static void clipHeader(Graphics g) {
                g.setClip(0, 0, 128, 12);
        }

        private static void drawCenteredLabel(String label, int x, int y, int level) {
                // The box is at least as wide as the sample "999 FEET", so short labels give it a
                // steady size.
                int max = indexOfName("999 FEET");
                if (max < indexOfName(label)) {
                        max = indexOfName(label);
                }
                int width = 15 + max;
                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                drawSplitBar(x - (width + 1 >> 1), y, width - 1, 13);
                drawFrameBox(x - (width + 1 >> 1), y, width, 14);
                // For right (2) or left (0) alignment the anchor moves half the text width so the
                // text still sits inside the centred box.
                if (level == 2) {
                        x = x + (max >> 1);
                } else if (level == 0) {
                        x = x - (max >> 1);
                }
                drawTextLine(label, x, y + 4, 2, level, screenGraphics);
        }

        private static void drawSidePanel(int x, int y, int width, int height, int index, boolean isFull) {
                if (batterActor.handedness == 0) {
                        // When the main actor faces direction 0 the item is mirrored to the other
                        // side of the 128-pixel screen.
                        x = 128 - x - width;
                }

                if (isFull) {
                        // In full mode only the backdrop is restored and the buffer layout set;
                        // none of the content below is drawn.
                        restoreBackdropArea(x - 3, y, width + 6, height + 8);
                        setBackBufferLayout(1);
                        return;
                }

                screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(16777215);

                if (gameMode == 5) {
                        // Game mode 5 (the home-run contest) uses a shorter panel and different title texts below.
                        height -= 10;
                }

                setSmallFont();
                switch (index) {
                        case 0: {
                                drawFrame(screenGraphics, x, y, width, height, 0, true);
                                x += 13;
                                int title;
                                int lin;
                                if (gameMode == 5) {
                                        title = 14090274;
                                        lin = 14090275;
                                } else {
                                        title = 14090272;
                                        lin = 14090273;
                                }
                                x--;
                                drawTextBlock(getString(title), x + 2, y + 6 + 2, 2, 2, false);
                                drawTextLine(getString(lin), x + 1 + 2, y + 6 + 2, 2, 0, screenGraphics);
                                return;
                        }
                        case 1: {
                                // The title string id is offset by the player actor's kind, so
                                // each kind needs its own consecutive string.
                                String title = getString(14024723 + ballSprite.kind);
                                drawTitledFrame(screenGraphics, x, y, width, height, 0, title, 1, true);
                                drawTextBlock(getString(14090276), x + (width + 1 >> 1), y + 20 + 2, 2, 1, false);
                                return;
                        }
                        case 2: {
                                String title = getString(14090277);
                                drawTitledFrame(screenGraphics, x, y, width, height, 0, title, 1, true);
                                y += 24;
                                for (int i = 1; i <= 3; i++) {
                                        // Only options 1 to 3 whose bit is set in occupiedBasesMask
                                        // are listed, each 12 pixels below the last; selected ones
                                        // are marked '^' and the others '~'.
                                        if ((occupiedBasesMask & 1 << i) != 0) {
                                                String format = getString(14090277 + i);
                                                int dc = (stealRunnersMask & 1 << i) == 0 ? '~' : '^';
                                                drawTextLine("" + ((char) dc) + format, x + (width + 1 >> 1),
                                                        y, 2, 1, screenGraphics);
                                                y += 12;
                                        }
                                }
                                break;
                        }
                        default:
                                break;
                }
        }

        /**
         * Stages 1 to 9 have their own names; any other value, including 0 or a negative one, gets
         * the default name.
         */
        private static String getPositionName(int stage) {
                switch (stage) {
                        case 1:
                                return getString(14024735);

                        case 2:
                                return getString(14024736);

                        case 3:
                                return getString(14024737);

                        case 4:
                                return getString(14024738);

                        case 5:
                                return getString(14024739);

                        case 6:
                                return getString(14024740);

                        case 7:
                                return getString(14024741);

                        case 8:
                                return getString(14024742);

                        case 9:
                                return getString(14024743);

                        default:
                                return getString(14024744);
                }
        }

	private static void drawBottomBar(boolean blank) {
		setSmallFont();
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		screenGraphics.setColor(16777215);
		screenGraphics.drawLine(0, 106, 128, 106);
		screenGraphics.setColor(7143424);
		screenGraphics.drawLine(0, 107, 128, 107);
		if (blank) {
			screenGraphics.setColor(6312000);
			screenGraphics.fillRect(0, 108, 128, 8);
		} else {
			if (statusBarImage == null) {
				statusBarTextId = 0;
			}
			// The status strip is rebuilt only when statusBarTextId is 0 or less; any stored id is reused
			// and only the cached image is blitted.
			if (statusBarTextId <= 0) {
				Graphics barGraphics = statusBarImage.getGraphics();
				barGraphics.setColor(6312000);
				barGraphics.fillRect(0, 0, 128, 8);
				Actor holder = findBallHolder();
				// While the user bats, statusBarTextId is left unchanged here.
				if (!userBatting)
					if (holder != null)
						statusBarTextId = holder.kind == 2 ? 14483457 : 14483456;
					else
						statusBarTextId = 14483458;
				if (statusBarTextId != 0) {
					drawTextLine(getString(statusBarTextId), 59, 1, 0, 1, barGraphics);
				}
			}
			screenGraphics.drawImage(statusBarImage, 0, 108, 20);
		}
	}

	private static void drawFinalScoreLine(int side, int y) {
		drawTextLine("^" + teamRuns[side], 122, y, 2, 1, screenGraphics);
		drawTextLine("^" + teamNames[side], 64, y, 2, 1, screenGraphics);
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		lastTouch.paletteIndex = side;
		lastTouch.paintFrame(screenGraphics, 1, 4, y - 7, 0, 0, 0);
	}

	private static void drawControlledPlayerArrow() {
		if (gameMode == 5)
			return;
		boolean show = true;
		int x;
		int y;
		int frame = 0;
		if (userBatting) {
			x = batterActor.handedness == 1 ? 88 : 28;
			y = 33;
		} else {
			x = pitcherHand == 0 ? 58 : 55;
			y = 53;
			frame = 4;
			show = pitcherActor.active;
		}
		if (show)
			actors[6].paintModule(screenGraphics, frame, x, y - scrollY, 0);
	}

	private static void drawPitchAimMarker() {
		if (ballSprite.animState[5] != 3)
			playAnim(ballSprite.animState, 3);
		screenGraphics.setColor(0);
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		screenGraphics.fillArc((pitchAimX >> 7) - 4, 105, 8, 4, 0, 360);
		setAnimPosition(ballSprite.animState, pitchAimX >> 7, pitchAimY >> 7);
		updateAndDrawAnim(ballSprite.animState, screenGraphics);
	}

	private static void drawBoardIcon() {
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		actors[7].paintModule(screenGraphics, 7, 127 - actors[7].frameWidth(7), 115 - actors[7].frameHeight(7), 0);
	}

	private static void clearKeyState() {
		keysPressed = 0;
		keysReleased = 0;
		keysHeld = 0;
		keysDown = 0;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	// action: 1 = key pressed, 0 = key released
	private static void updateKeyMask(int mask, int action) {
		if (action == 1) {
			pendingPresses |= mask;
			keysDown |= mask;
		} else if (action == 0) {
			pendingReleases |= mask;
			keysDown &= (mask ^ 0xFFFFFFFF);
		}
	}

	private static void latchKeyState() {
		// Snapshots the edge masks for this frame and clears them, so each press or release is
		// seen for exactly one frame, while the held mask carries over until release.
		keysPressed = pendingPresses;
		keysReleased = pendingReleases;
		keysHeld = keysDown;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	/**
	 * Maps a raw key code to one bit; unmapped codes give 0 and so never set any bit. Two codes
	 * share the 0x400000 bit, so either one counts as that key.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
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

	// steps is the number of steps, captionId the caption's string id.
	private static void drawProgressBar(int barY, int steps, int captionId,
			boolean redrawAll) {
		// Does nothing once stateTick passes the step count, and a negative frame is drawn as an
		// empty bar.
		if (stateTick <= steps) {
			int step = stateTick;
			if (step < 0)
				step = 0;
			screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			if (redrawAll) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(14, barY, 100, 5);
			}
			screenGraphics.setColor(8690844);
			screenGraphics.drawRect(14, barY, 100, 5);
			setFontMetrics(-1, 3, 9);
			drawTextLine(getString(captionId), 64, barY - 8, 2, 1, screenGraphics);
			// Half-width of the filled part, at most 49 pixels each side of the centre x = 64. For
			// example, step 5 of 10 gives 49*5/10 = 24, a fill from x 40 to 88. steps must not
			// be 0.
			int width = 49 * step / steps;
			barY += 2;
			screenGraphics.setColor(16760179);
			screenGraphics.drawLine(64, barY, 64 - width, barY);
			screenGraphics.drawLine(64, barY, 64 + width, barY);
			barY += 1;
			screenGraphics.setColor(16739121);
			screenGraphics.drawLine(64, barY, 64 - width, barY);
			screenGraphics.drawLine(64, barY, 64 + width, barY);
		}
	}

	private static void updateSplash() {
		if (!screenDrawn) {
			beginBackBufferDraw(15);
			screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			titleBackground.paintFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
			nearestActor.paintFrame(screenGraphics, 0, 64, 28, 0, 0, 0);
			popGraphics();
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			screenDrawn = true;
		}
		if (stateTick < 10) {
			drawProgressBar(109, 10, 14024704, false);
			System.gc();
		}
		// Post-increment: each call runs one loading step and advances, which spreads the work
		// over frames behind the progress bar. From 10 on the default branch waits for a key.
		switch (stateTick++) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 1:
			loadStadiumTileMap();
			requestResource(208);
			updateResources();
			teamUniforms = (byte[]) resources[208];
			break;
		case 3:
			menuMarkerSprite = loadLayer(38, 0, false);
			break;
		case 8:
			unloadTransient();
			break;
		case 9:
			countdownMs = 3000;
			screenDrawn = false;
			cameraOffsetX = 0;
			break;
		default:
			setFontMetrics(0, 3, 10);
			drawBlinkingText(getString(14286861), 64, 106, false);
			setSmallFont();
			// Mask 0x400040 covers the 0x400000 key bit and the '5' key bit (64), so either one
			// starts the game.
			if ((keysPressed & 0x400040) != 0) {
				setBackBufferLayout(0);
				stateTick = 0;
				cameraOffsetX = 0;
				countdownMs = 0;
				appSubState = 1;
				titleBackground.buildCache(1, 0, -1, -1);
				titleBackground.paletteIndex = 1;
				titleBackground.release(0, 0, -1, true);
				titleBackground.freeCacheData();
			}
		}
	}

	private static void unloadMenu() {
		menuLabels = null;
		releaseResource(57);
		releaseResource(59);
		menuMarkerSprite = null;
		releaseResource(218);
		releaseResource(219);
		actors[19] = null;
		releaseResource(4);
		titleBackground = null;
		releaseResource(3);
		nearestActor = null;
		updateResources();
	}

	private static void unloadTransient() {
		requestResource(57);
		requestResource(59);
		updateResources();
	}

	private static void loadMenuAssets() {
		requestResource(218);
		requestResource(219);
		requestResource(213);
		updateResources();
		if (actors[19] == null)
			actors[19] = loadLayer(18, 0, true);
		int first = 14286849;
		menuLabels = new String[9];
		for (int n = first; n <= 14286857; n++)
			menuLabels[n - first] = getString(n);
		benchPlayers = null;
		bullpenIds = null;
		userLineup = null;
		matchTeams[0] = -1;
		matchTeams[1] = -1;
		seasonYear = 0;
		inningsPerGame = 3;
		homeSide = 1;
		leagueRound = -1;
		seasonLength = 29;
		menuCursor[0] = savedMenuPosition[0];
		listSizes[0] = (short) menuLabels.length;
		listTops[0] = savedMenuPosition[1];
		cursorRows[0] = savedMenuPosition[2];
		// Hides one entry when moreGamesAvailable is off; the index mapping in updateMenuList and
		// drawMenuItems depends on this.
		if (!moreGamesAvailable)
			listSizes[0] -= 1;
		screenDrawn = false;
		appSubState = 2;
		screenDrawn = false;
	}

	private static void showMenuWithItems(int rows, Sprite alignedFrame, int unused) {
		if ((backBufferLayout == 7) && (!resumedFromHide))
			return;
		if (resumedFromHide)
			resumedFromHide = false;
		beginBackBufferDraw(7);
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		Sprite.resetCache(0, 0);
		actors[7].altPalette = -1;
		titleBackground = loadLayer(4, 0, true);
		titleBackground.paletteIndex = 1;
		nearestActor = loadLayer(3, 0, true);
		titleBackground.altPalette = 0;
		titleBackground.prepare();
		nearestActor.altPalette = 0;
		nearestActor.prepare();
		Sprite.resetCache(0, 4);
		titleBackground.paintFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
		nearestActor.paintFrame(screenGraphics, 0, 64, 10, 0, 0, 0);
		drawSoftKeys(appSubState == 2 ? 131072 : 131073, true);
		if (alignedFrame != null) {
			drawAlignedFrame(screenGraphics, 64, 78, 100,
					10 * rows + 16 + (menuLabels.length > rows ? 17 : 0), 3);
		} else {
			drawFrame(screenGraphics, 64, 78, 100,
					10 * rows + 16 + (menuLabels.length > rows ? 17 : 0), 3, false);
		}
		popGraphics();
		screenGraphics.drawImage(backBuffer, 0, 0, 20);
	}

	private void updateMenuList(int rows) {
		stateTick += 1;
		showMenuWithItems(2, appSubState != 2 ? null : ballActor, 0);
		if (menuLabels.length > rows) {
			// the selection frame pulses in and out by up to 3 pixels
			int offset = stateTick % 6 >> 1;
			if ((stateTick / 6 & 1) != 0)
				offset = 3 - offset;
			int height = 10 * rows + 16;
			height += 4;
			int top = 78 - (height >> 1) - 1 + offset;
			int bottom = 78 + (height >> 1) - 1 - offset;
			bottom--;
			drawScrollbar(64, top, bottom, 0, rows, true, true);
		}
		short l1 = listTops[0];
		screenGraphics.setClip(109, 67, 30, 10 * rows + 2);
		screenGraphics.drawImage(backBuffer, 0, 0, 20);
		screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		if (keysHeld != 0 || !screenDrawn) {
			redrawMenu();
			updateCheatCode();
			if (screenDrawn) {
				// 0xC0028 covers the up direction key, '2' and '4'; 0x300280 below covers down,
				// the soft key at 0x200000, '6' and '8'.
				if ((keysPressed & 0xC0028) != 0) {
					// On moving up past the top visible row, the list scrolls one line if there is
					// an entry above; wrapping past the first entry goes to the last one and
					// scrolls so it is the bottom visible row.
					if (--cursorRows[0] < 0) {
						if (menuCursor[0] > 0)
							listTops[0]--;
						cursorRows[0] = 0;
					}
					if (--menuCursor[0] < 0) {
						menuCursor[0] = listSizes[0] - 1;
						cursorRows[0] = (byte) (rows - 1);
						listTops[0] = (short) Math.max(0, listSizes[0] - rows);
					}
					screenDrawn = false;
				} else if ((keysPressed & 0x300280) != 0) {
					// On moving down past the last visible row, the list scrolls while entries
					// remain below; wrapping past the last entry returns to the top with no
					// scroll.
					if (++cursorRows[0] >= rows) {
						if (listTops[0] < listSizes[0] - rows)
							listTops[0]++;
						cursorRows[0]--;
					}
					if (++menuCursor[0] >= listSizes[0]) {
						menuCursor[0] = 0;
						listTops[0] = 0;
						cursorRows[0] = 0;
					}
					screenDrawn = false;
				} else if ((keysPressed & 0x410040) != 0) {
					playSound(9, false);
					setBackBufferLayout(0);
					// These four states are the two-entry continue or restart prompts; every other
					// state is the main menu, whose cursor is saved so it can be restored on
					// return.
					if (appSubState != 8 && appSubState != 56 && appSubState != 63 && appSubState != 10) {
						savedMenuPosition[0] = (byte) menuCursor[0];
						savedMenuPosition[1] = (byte) listTops[0];
						savedMenuPosition[2] = cursorRows[0];
						int i1 = menuCursor[0] + 0;
						// entry 3 is hidden when moreGamesAvailable is off, so later entries shift by one
						if (!moreGamesAvailable && i1 >= 3)
							i1++;
						screenTitle = menuLabels[i1];
						// While storageFull is set, the first three entries go to the notice state 64
						// rather than start a mode.
						if (storageFull && i1 >= 0 && i1 <= 2) {
							screenDrawn = false;
							appSubState = 64;
							return;
						}
						menuCursor[0] = 0;
						listTops[0] = 0;
						cursorRows[0] = 0;
						savedMenuPosition[0] = (byte) menuCursor[0];
						savedMenuPosition[1] = (byte) listTops[0];
						savedMenuPosition[2] = cursorRows[0];
						byte b1;
						// When the save flag for a mode is set, the code moves to that mode's
						// continue prompt; otherwise it starts the mode straight away.
						switch (i1) {
						case 0:
							gameMode = 1;
							if (hasSaveFlag(3)) {
								b1 = 9;
								appSubState = b1;
								break;
							}
							setState(3, 8);
							break;
						case 1:
							gameMode = 2;
							if (hasSaveFlag(5)) {
								b1 = 7;
								appSubState = b1;
								break;
							}
							setState(3, 18);
							break;
						case 2:
							gameMode = 4;
							if (hasSaveFlag(11)) {
								b1 = 55;
								appSubState = b1;
								break;
							}
							setState(3, 18);
							break;
						case 3:
							stateTick = 0;
							b1 = 5;
							appSubState = b1;
							break;
						case 4:
							gameMode = 5;
							if (hasSaveFlag(15)) {
								b1 = 62;
								appSubState = b1;
								break;
							}
							stateTick = 0;
							setBackBufferLayout(0);
							setState(3, 82);
							break;
						case 5:
							gameMode = 6;
							b1 = 3;
							appSubState = b1;
							break;
						case 6:
							gameMode = 7;
							stateTick = 0;
							setState(2, 20);
							break;
						case 7:
							gameMode = 8;
							setState(2, 18);
							break;
						case 8:
							gameMode = 9;
							keyRepeat = 0;
							screenDrawn = false;
							b1 = 71;
							appSubState = b1;
							break;
						default:
							break;
						}
					} else {
						keyRepeat = 0;
						switch (menuCursor[0]) {
						case 0:
							if (appSubState == 10) {
								stateTick = 0;
								setState(3, 14);
								break;
							}
							if (appSubState == 63) {
								stateTick = 0;
								setBackBufferLayout(0);
								setState(3, 83);
								break;
							}
							setState(3, 24);
							break;
						case 1: {
							screenDrawn = false;
							keyRepeat = 0;
							byte confirmState;
							if (appSubState == 10)
								confirmState = 17;
							else if (appSubState == 63)
								confirmState = 14;
							else if (appSubState == 8)
								confirmState = 15;
							else {
								if (appSubState != 56)
									break;
								confirmState = 57;
							}
							appSubState = confirmState;
							break;
						}
						default:
							break;
						}
					}
				} else if ((keysPressed & 0x8000) != 0
						&& (appSubState == 8 || appSubState == 56 || appSubState == 63 || appSubState == 10)) {
					playSound(10, false);
					screenDrawn = false;
					appSubState = 1;
					setBackBufferLayout(0);
				}
			}
		}
		// Blinks the marker on the entry found by drawMenuItems, drawing it on 4 of every 8 frames
		// and only while that entry is on screen.
		if ((leagueRound >= 0) && (leagueRound - l1 < rows) && ((stateTick & 0x7) < 4)) {
			int y = (leagueRound - l1) * 10 + 67 + 2;
			screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			if (menuMarkerSprite == null)
				menuMarkerSprite = loadLayer(38, 0, false);
			menuMarkerSprite.paintModule(screenGraphics, 3, 109, y, 0);
		}
	}

	private static void showConfirmDialog() {
		String title = getString(14352404);
		String question = new StringBuffer().append(getString(14352398)).append(
				getString(14352404)).append("?").toString();
		int choice = showDialog(title, question, 53, 2);
		if (choice == -1) {
			appSubState = 1;
		} else if (choice == 1) {
			appRunning = false;
		}
	}

	private static void updateEraseSaveConfirm() {
		if (appSubState == 64) {
			showDialog(getString(14286883), getString(14286889), 53, 0);
			if (keysPressed != 0)
				appSubState = 1;
			// State 64 stays until any key is latched, then returns to the main menu.
			return;
		}
		int eraseTextId = -1;
		int modeTextId = -1;
		switch (appSubState) {
		case 15:
			eraseTextId = 14286884;
			modeTextId = 14286850;
			break;
		case 57:
			eraseTextId = 14286885;
			modeTextId = 14286851;
			break;
		case 14:
			eraseTextId = 14286884;
			modeTextId = 14286853;
			break;
		case 17:
			eraseTextId = 14286884;
			modeTextId = 14286849;
			break;
		}
		int choice;
		// A result of 0 means no choice has been made yet, so the dialog is shown again next
		// frame.
		if ((choice = showDialog(getString(14286883),
				new StringBuffer().append(getString(eraseTextId)).append(modeTextId == 14286853 ? "|" : "").append(getString(modeTextId))
						.append(getString(14286886)).toString(), 53, 2)) == 0) {
			return;
		}
		// Confirming clears the save flags for that mode and starts it fresh; any other answer
		// returns to the mode's continue prompt.
		if (choice == 1) {
			if (appSubState == 15) {
				clearSaveFlags(4, 8);
				setState(3, 18);
			} else if (appSubState == 57) {
				clearSaveFlags(11, 14);
				setState(3, 18);
			} else if (appSubState == 14) {
				clearSaveFlags(15, 15);
				stateTick = 0;
				setBackBufferLayout(0);
				setState(3, 82);
			} else {
				clearSaveFlags(3, 3);
				setState(3, 8);
			}
		} else {
			// Maps each confirm state back to the prompt it came from: 15 goes to 7, 57 to 55, 14
			// to 62, and any other state to 9.
			appSubState = appSubState == 15 ? (byte) 7 : appSubState == 57 ? (byte) 55 : appSubState == 14 ? (byte) 62 : (byte) 9;
		}
	}

	private static void drawMenuItems() {
		setLargeFont();
		// Shows at most two rows of 10 pixels, centred vertically on y = 78.
		int i = 78 - (10 * Math.min(2, menuLabels.length) + 1 >> 1) - 1;
		drawBuffered(screenGraphics, 19, i, 90, 10 * Math.min(2, menuLabels.length), 0, 0);
		leagueRound = -1;
		int i5 = i;
		int i2 = listTops[0];
		int i1 = listTops[0];
		while (i1 < listTops[0] + Math.min(2, menuLabels.length)) {
			if (i1 == menuCursor[0])
				drawSelectionBar(screenGraphics, 19, i5 + 1, 90);
			// entry 3 is skipped when moreGamesAvailable is off
			if (!moreGamesAvailable && i1 == 3 || !moreGamesAvailable && listTops[0] > 3 && i1 == listTops[0])
				i2++;
			if (moreGamesAvailable && i2 == 3) {
				if (!promoVisited)
					leagueRound = i1;
				actors[19].paletteIndex = 1;
			} else {
				actors[19].paletteIndex = 0;
			}
			drawTextLine(menuLabels[i2], 64, i5 + 1, 19, 1, screenGraphics);
			actors[19].paletteIndex = 0;
			i1++;
			i2++;
			i5 += 10;
		}
		setSmallFont();
	}

	private void redrawMenu() {
		drawMenuItems();
		screenDrawn = true;
	}

	private static void enterHelpScreen() {
		requestResource(210);
		updateResources();
		setSmallFont();
		keyRepeat = 13762560;
		screenDrawn = false;
		stateTick = 0;
		screenTitle = null;
		appSubState = 19;
	}

	private static void exitHelpScreen() {
		releaseResource(210);
		updateResources();
		stateTick = 2;
		setState(2, 1);
	}

	private void updateVersionScreen() {
		stateTick += 1;
		// A timeout of 150 frames or a forward key goes to the next page, clamped to the last
		// page; back keys step back, clamped to the first page. The page number doubles as the
		// string id.
		if ((stateTick > 150) || ((keysPressed & 0x5000C0) != 0)) {
			keyRepeat += 1;
			if (keyRepeat > 13762577)
				keyRepeat = 13762577;
			stateTick = 0;
			screenDrawn = false;
		} else if ((keysPressed & 0x80020) != 0) {
			keyRepeat -= 1;
			if (keyRepeat < 13762560)
				keyRepeat = 13762560;
			stateTick = 0;
			screenDrawn = false;
		} else if ((keysPressed & 0x10000) != 0) {
			exitHelpScreen();
			return;
		}
		if (!screenDrawn) {
			drawScreenFrame(524288);
			drawPageIndicator(keyRepeat - 13762560 + 1, 1, 18);
			String pageText = getString(keyRepeat);
			// the first page also shows the application version
			if (keyRepeat == 13762560) {
				pageText = new StringBuffer().append(pageText)
						.append(GloftBB07.instance.getAppProperty("MIDlet-Version")).toString();
			}
			// The frame height grows by 10 pixels per token in the page text, plus 16 for the
			// border.
			int i1 = 16 + 10 * countTokens(getString(keyRepeat));
			drawFrame(screenGraphics, 64, 53, 128, i1, 3, true);
			drawTextBlock(pageText, 64, 51, 2, 1, true);
			screenDrawn = true;
		}
	}

	private static void loadGameAssets() {
		screenTitle = null;
		drawScreenFrame(0);
		screenDrawn = true;
		// One loading step per call, so the progress bar below (6 steps) advances as assets
		// arrive; step 6 hands off to state 21.
		switch (stateTick++) {
		case 0:
			releaseResource(4);
			titleBackground = null;
			releaseResource(3);
			nearestActor = null;
			updateResources();
			Sprite.resetCache(0, 0);
			break;
		case 1:
			for (int k = 0; k < 12; k++)
				requestResource(224 + k);
			requestResource(65);
			updateResources();
			break;
		case 2:
			initAnimState(pitchPowerMeter);
			initAnimState(pitchAccuracyMeter);
			playAnim(pitchPowerMeter, 3);
			break;
		case 3:
			replayBuffer = createSpriteAt(37, 9);
			actors[6] = loadLayer(1, 0, true);
			break;
		case 4:
			loadPalette();
			break;
		case 5:
			batterActor = new Actor(14, 4224, 9984, 0, 0, false, false);
			actors[1] = loadLayer(5, 0, false);
			playAnim(batterActor.animState, 7);
			break;
		case 6:
			setSmallFont();
			keyRepeat = 0;
			screenDrawn = false;
			appSubState = 21;
			Sprite.commitCache();
			Sprite.resetCache(0, 315);
			break;
		default:
			break;
		}
		drawProgressBar(58, 6, 14024704, false);
	}

	private static void unloadGameAssets() {
		actors[6] = null;
		// Taken out of the render list before the reference is dropped, so it is not drawn after
		// its slots are released.
		releaseAnimSprite(replayBuffer);
		replayBuffer = null;
		// Releases the same twelve slots starting at 224 that loadGameAssets requested in step 1.
		for (int i = 0; i < 12; i++)
			releaseResource(224 + i);
		releaseResource(65);
		actors[1] = null;
		batterActor = null;
		updateResources();
		// Returns to the menu with stateTick = 2, the same as exitHelpScreen.
		stateTick = 2;
		setState(2, 1);
	}

    /**
     * Steps through a fixed run of 12 help or info pages, clamped to 0..11 with no wraparound; the
     * back key leaves through unloadGameAssets before any redraw.
     */
    private void updatePages() {
        int previousPage = keyRepeat;
        // Several key bits map to "next" here. Holding next on the last page keeps page at 11, so
        // the animation reset below does not fire.
        if ((keysPressed & 0x5000c0) != 0) {
            keyRepeat++;
            if (keyRepeat >= 12) {
                keyRepeat = 11;
            }
            screenDrawn = false;
        } else if ((keysPressed & 0x80020) != 0) {
            if (--keyRepeat < 0) {
                keyRepeat = 0;
            }
            screenDrawn = false;
        } else if ((keysPressed & 0x10000) != 0) {
            unloadGameAssets();
            return;
        }
        // Cursor and actor animations restart only when the page really changed, not on every key
        // press at either end.
        if (keyRepeat != previousPage) {
            playAnim(batterActor.animState, 7);
            playAnim(pitchPowerMeter, 3);
        }
        if (!screenDrawn) {
            drawScreenFrame(524288);
            // The indicator is 1-based: page 0 shows as "1/12" and page 11 as "12/12".
            drawPageIndicator(keyRepeat + 1, 1, 12);
        }
        // Pages 1, 6 and 10 repaint every frame even when nothing changed, while the other pages
        // repaint only after a change.
        if (!screenDrawn || keyRepeat == 1 || keyRepeat == 6 || keyRepeat == 10) {
            drawTipPanel(false);
        }
        screenDrawn = true;
    }

    // Draws the scroll arrows and the "current/last" page counter.
    private static void drawPageIndicator(int current, int first, int last) {
        // The up arrow is hidden on the first page and the down arrow on the last, so a
        // single-page range (first == last) shows neither, only "1/1".
        if (current != first) {
            actors[7].paintModule(screenGraphics, 10, 5, 106, 1);
        }
        if (current != last) {
            actors[7].paintModule(screenGraphics, 10, 41, 106, 0);
        }
        drawTextLine(current + "/" + last, 26, 106, 2, 1, screenGraphics);
    }

    /**
     * Builds the six option rows. The menu edits menuValues, and the stored flags and volumes
     * change only when updateOptionsMenu applies them.
     */
    private static void initOptionsMenu() {
        screenTitle = null;
        menuLabels = new String[6];
        menuChoices = new String[6][];
        menuValues = new byte[6];
        menuLabels[0] = getString(14352394);
        menuChoices[0] = new String[]{getString(14352406), getString(14352405)};
        menuValues[0] = (byte) (tipsEnabled ? 1 : 0);
        menuLabels[1] = getString(14352403);
        // Rows 0 to 2 share one two-entry value array, and rows 3 to 5 share another. Editing a
        // shared array changes every row that uses it.
        menuChoices[1] = menuChoices[0];
        menuValues[1] = (byte) (fastPlay ? 1 : 0);
        menuLabels[2] = getString(14352422);
        menuChoices[2] = menuChoices[1];
        menuValues[2] = (byte) (autoReplay ? 1 : 0);
        menuLabels[3] = getString(14352395);
        menuChoices[3] = new String[]{getString(14352409), getString(14352410)};
        // Any nonzero volume shows as choice 1. Applying choice 1 sets the volume to 100, so a
        // partial volume is not kept once it is changed here.
        menuValues[3] = (byte) (soundVolume == 0 ? 0 : 1);
        menuLabels[4] = getString(14352396);
        menuChoices[4] = menuChoices[3];
        menuValues[4] = (byte) (musicVolume == 0 ? 0 : 1);
        menuLabels[5] = getString(14352418);
        menuChoices[5] = menuChoices[4];
        menuValues[5] = vibrationMode;
        screenDrawn = false;
        menuCursor[0] = 0;
        stateTick = 0;
        // progress moves from 3 to 4 only the first time this menu opens at that stage, and other
        // values are left alone.
        if (appSubState == 3) {
            appSubState = 4;
        }
    }

    private static void updateOptionsMenu() {
        if (!screenDrawn) {
            if (appState == 2) {
                drawScreenFrame(1);
            } else {
                paintFrame(false);
                drawSoftKeys(1, true);
            }
        }
        drawMenuList(7, 58, 113, 10, true, appState == 2 ? null : screenTitle);
        screenDrawn = true;
        handleChoiceMenuKeys();
        // Volume and the sixth option take effect at once while the row is changed, so the sound
        // can be heard. Rows 0 to 2 are stored only on leaving the menu.
        if ((keysPressed & 0x1800a0) != 0) {
            if (menuCursor[0] == 3) {
                setSoundVolume(menuValues[3] == 0 ? 0 : 100);
                playSound(3, true);
            }
            if (menuCursor[0] == 4) {
                setMusicVolume(menuValues[4] == 0 ? 0 : 100);
                if (musicVolume == 0) {
                    stopPlayback();
                } else {
                    playSound(17, true);
                }
            }
            if (menuCursor[0] == 5) {
                vibrationMode = menuValues[5];
                // A nonzero sixth option calls Actor.reset and returns right away, so this frame
                // ends before the leave-menu branch can run.
                if (vibrationMode != 0) {
                    Actor.reset();
                    return;
                }
            }
        } else if ((keysPressed & 0x8000) != 0) {
            boolean enabled;
            if (menuValues[0] == 0) {
                enabled = false;
            } else {
                // The list of tips already shown (shownTipsMask) is cleared only when tips turn
                // from off to on, not when they are already on.
                if (!tipsEnabled) {
                    shownTipsMask = 0;
                }
                enabled = true;
            }
            tipsEnabled = enabled;
            fastPlay = menuValues[1] == 1;
            autoReplay = menuValues[2] == 1;
            saveSettings();
            // The menu arrays are dropped after saving. The next menu to open must rebuild them
            // through its init method before drawMenuList runs.
            menuLabels = null;
            menuChoices = null;
            menuValues = null;
            cheatMenuActions = null;
            // appState 2 returns by switching screens, while any other source goes back to
            // state 25.
            if (appState == 2) {
                playSound(10, false);
                setState(2, 1);
                return;
            }
            menuCursor[0] = 0;
            matchState = 25;
        }
    }

    // Each entry of cheatMenuActions holds the cheat action id and the index of its value list.
    private static void initCheatMenu() {
        // Mode 5 gets 3 own rows plus the 4 shared ones (7 in all). Other modes get 11 plus 4
        // (15). itemCount must match the rows filled below, or the last writes go out of bounds.
        int itemCount = gameMode == 5 ? 7 : 15;
        screenTitle = "CHEAT MENU";
        menuLabels = new String[itemCount];
        menuChoices = new String[itemCount][];
        menuValues = new byte[itemCount];
        cheatMenuActions = new byte[itemCount][2];
        int item;
        if (gameMode == 5) {
            menuLabels[0] = "Unlimited Outs";
            menuChoices[0] = new String[]{getString(14352406), getString(14352405)};
            menuValues[0] = (byte) (cheatUnlimitedOuts ? 1 : 0);
            cheatMenuActions[0][0] = 12;
            cheatMenuActions[0][1] = 0;
            menuLabels[1] = "Outs";
            menuChoices[1] = new String[]{"" + contestOuts};
            menuValues[1] = 0;
            cheatMenuActions[1][0] = 30;
            cheatMenuActions[1][1] = 1;
            menuLabels[2] = "HomeRuns";
            // contestRound is 1-based here, so it must be at least 1 before this menu opens.
            menuChoices[2] = new String[]{"" + roundHomers[contestRound - 1][contestHitter]};
            menuValues[2] = 0;
            cheatMenuActions[2][0] = 31;
            cheatMenuActions[2][1] = 2;
            item = 3;
        } else {
            menuLabels[0] = "Runner on first";
            menuChoices[0] = new String[]{getString(14352406), getString(14352405)};
            menuValues[0] = (byte) (findRunnerOnBase(1, null) != null ? 1 : 0);
            cheatMenuActions[0][0] = 0;
            cheatMenuActions[0][1] = 0;
            menuLabels[1] = "Runner on second";
            menuChoices[1] = new String[]{getString(14352406), getString(14352405)};
            menuValues[1] = (byte) (findRunnerOnBase(2, null) != null ? 1 : 0);
            cheatMenuActions[1][0] = 1;
            cheatMenuActions[1][1] = 1;
            menuLabels[2] = "Runner on third";
            menuChoices[2] = new String[]{getString(14352406), getString(14352405)};
            menuValues[2] = (byte) (findRunnerOnBase(3, null) != null ? 1 : 0);
            cheatMenuActions[2][0] = 2;
            cheatMenuActions[2][1] = 2;
            menuLabels[3] = "Unlimited Outs";
            menuChoices[3] = new String[]{getString(14352406), getString(14352405)};
            menuValues[3] = (byte) (cheatUnlimitedOuts ? 1 : 0);
            cheatMenuActions[3][0] = 12;
            cheatMenuActions[3][1] = 3;
            menuLabels[4] = "Outs";
            menuChoices[4] = new String[]{"0", "1", "2"};
            // Stored counts above the menu range are clamped for display, for example outs 3 shows
            // as "2".
            menuValues[4] = (byte) Math.min(outCount, 2);
            cheatMenuActions[4][0] = 3;
            cheatMenuActions[4][1] = 4;
            menuLabels[5] = "Strikes";
            menuChoices[5] = new String[]{"0", "1", "2"};
            menuValues[5] = (byte) Math.min(strikeCount, 2);
            cheatMenuActions[5][0] = 4;
            cheatMenuActions[5][1] = 5;
            menuLabels[6] = "Balls";
            menuChoices[6] = new String[]{"0", "1", "2", "3"};
            menuValues[6] = (byte) Math.min(ballCount, 3);
            cheatMenuActions[6][0] = 5;
            cheatMenuActions[6][1] = 6;
            menuLabels[7] = "Player Score";
            menuChoices[7] = new String[]{"" + teamRuns[0]};
            menuValues[7] = 0;
            cheatMenuActions[7][0] = 6;
            cheatMenuActions[7][1] = 7;
            menuLabels[8] = "CPU Score";
            menuChoices[8] = new String[]{"" + teamRuns[1]};
            menuValues[8] = 0;
            cheatMenuActions[8][0] = 7;
            cheatMenuActions[8][1] = 8;
            menuLabels[9] = "Next Pitch";
            menuChoices[9] = new String[]{"FastBall", "Slider", "CurveBall", "ChangeUp", "SuperFB", "ScrewBall",
                    "Knuckle", "Splitter", "Random"};
            // cheatPitchKind indexes the nine names, and 8 ("Random") means no forced pitch.
            menuValues[9] = (byte) cheatPitchKind;
            cheatMenuActions[9][0] = 13;
            cheatMenuActions[9][1] = 9;
            menuLabels[10] = "Pitch Center";
            menuChoices[10] = new String[]{getString(14352406), getString(14352405)};
            menuValues[10] = (byte) (cheatPitchCenter ? 1 : 0);
            cheatMenuActions[10][0] = 14;
            cheatMenuActions[10][1] = 10;
            item = 11;
        }
        menuLabels[item] = "Hardcode Hit";
        menuChoices[item] = new String[]{getString(14352406), getString(14352405)};
        menuValues[item] = (byte) (hardcodeHit ? 1 : 0);
        cheatMenuActions[item][0] = 8;
        // The value-list index equals the row index, which updateCheatMenu relies on to write the
        // shown value back.
        cheatMenuActions[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Ball Power";
        menuChoices[item] = new String[]{"" + cheatBallPower};
        menuValues[item] = 0;
        cheatMenuActions[item][0] = 9;
        cheatMenuActions[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Vertical Angle";
        menuChoices[item] = new String[]{"" + cheatVerticalAngle};
        menuValues[item] = 0;
        cheatMenuActions[item][0] = 10;
        cheatMenuActions[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Horizontal Angle";
        menuChoices[item] = new String[]{"" + cheatHorizontalAngle};
        menuValues[item] = 0;
        cheatMenuActions[item][0] = 11;
        cheatMenuActions[item][1] = (byte) item;
        screenDrawn = false;
        menuCursor[0] = 0;
        stateTick = 0;
    }

    private static void updateCheatMenu() {
        if (!screenDrawn) {
            paintFrame(false);
            drawSoftKeys(1, true);
        }
        drawMenuList(2, 58, 124, 10, true, screenTitle);
        screenDrawn = true;
        handleChoiceMenuKeys();
        if ((keysPressed & 0x8000) != 0) {
            menuLabels = null;
            menuChoices = null;
            menuValues = null;
            cheatMenuActions = null;
            menuCursor[0] = 0;
            matchState = 25;
            return;
        }
        // Reading the selected row's action is safe only because the leave branch above returned
        // before the arrays were nulled.
        int action = cheatMenuActions[menuCursor[0]][0];
        int valueIndex = cheatMenuActions[menuCursor[0]][1];
        int delta = 0;
        // Toggle and list rows return straight after copying menuValues, which handleChoiceMenuKeys
        // has already changed. Only numeric rows use delta and refresh their label.
        if ((keysPressed & 0x100080) != 0) {
            delta = 1;
        } else if ((keysPressed & 0x80020) != 0) {
            delta = -1;
        } else if (action == 9 || action == 10 || action == 11) {
            // Numeric cheats also accept larger steps.
            if ((keysPressed & 0x10) != 0) {
                delta = 10;
            } else if ((keysPressed & 4) != 0) {
                delta = -10;
            } else if ((keysPressed & 0x400) != 0) {
                delta = 100;
            } else if ((keysPressed & 0x100) != 0) {
                delta = -100;
            }
        }
        int value;
        switch (action) {
            case 0:
                if (menuValues[valueIndex] == 1) {
                    spawnActor(1);
                    return;
                }
                removeActor(1);
                return;
            case 1:
                if (menuValues[valueIndex] == 1) {
                    spawnActor(2);
                    return;
                }
                removeActor(2);
                return;
            case 2:
                if (menuValues[valueIndex] == 1) {
                    spawnActor(3);
                    return;
                }
                removeActor(3);
                return;
            case 3:
                outCount = menuValues[valueIndex];
                return;
            case 4:
                strikeCount = menuValues[valueIndex];
                return;
            case 5:
                ballCount = menuValues[valueIndex];
                return;
            case 6:
                // The score changes only while it is below 99, so one step can reach 99 and then
                // it sticks. Decrements are not clamped at 0, so the score can go negative.
                if (teamRuns[0] < 99) {
                    teamRuns[0] += delta;
                }
                value = teamRuns[0];
                break;
            case 7:
                if (teamRuns[1] < 99) {
                    teamRuns[1] += delta;
                }
                value = teamRuns[1];
                break;
            case 8:
                hardcodeHit = menuValues[valueIndex] == 1;
                return;
            case 9:
                cheatBallPower += delta;
                // Clamped to 0..20000. For example 19950 + 100 gives 20000.
                if (cheatBallPower < 0) {
                    cheatBallPower = 0;
                } else if (cheatBallPower > 20000) {
                    cheatBallPower = 20000;
                }
                value = cheatBallPower;
                break;
            case 10:
                cheatVerticalAngle += delta;
                if (cheatVerticalAngle < -180) {
                    cheatVerticalAngle = -180;
                } else if (cheatVerticalAngle > 180) {
                    cheatVerticalAngle = 180;
                }
                value = cheatVerticalAngle;
                break;
            case 11:
                cheatHorizontalAngle += delta;
                if (cheatHorizontalAngle < -255) {
                    cheatHorizontalAngle = -255;
                } else if (cheatHorizontalAngle > 255) {
                    cheatHorizontalAngle = 255;
                }
                value = cheatHorizontalAngle;
                break;
            case 12:
                cheatUnlimitedOuts = menuValues[valueIndex] == 1;
                return;
            case 13:
                cheatPitchKind = menuValues[valueIndex];
                cheatForcePitch = cheatPitchKind != 8;
                return;
            case 14:
                cheatPitchCenter = menuValues[valueIndex] == 1;
                return;
            case 30:
                // contestOuts is a byte, and the adding step narrows it back. It is clamped to
                // 0..9.
                contestOuts += delta;
                if (contestOuts < 0) {
                    contestOuts = 0;
                } else if (contestOuts > 9) {
                    contestOuts = 9;
                }
                value = contestOuts;
                break;
            case 31:
                // The home-run record is clamped to 0..100 after the step, for example 95 + 10
                // gives 100.
                roundHomers[contestRound - 1][contestHitter] += delta;
                if (roundHomers[contestRound - 1][contestHitter] < 0) {
                    roundHomers[contestRound - 1][contestHitter] = 0;
                } else if (roundHomers[contestRound - 1][contestHitter] > 100) {
                    roundHomers[contestRound - 1][contestHitter] = 100;
                }
                value = roundHomers[contestRound - 1][contestHitter];
                break;
            default:
                return;
        }
        // Numeric rows hold a single value, which is shown as text in entry 0.
        menuChoices[valueIndex][0] = "" + value;
    }

    private static void initConfirmMenu() {
        menuLabels = new String[2];
        menuLabels[0] = getString(14286859);
        menuLabels[1] = getString(14286858);
        menuCursor[0] = 0;
        // Confirm dialogs reuse list slot 0 for a two-entry list that starts at the top.
        listTops[0] = 0;
        cursorRows[0] = 0;
        listSizes[0] = 2;
        showMenuWithItems(2, null, 0);
        screenDrawn = false;
        // Each confirm dialog step moves progress one stage forward (9 to 10, 62 to 63, 55 to 56,
        // 7 to 8). Any other value is left as is.
        if (appSubState == 9) {
            appSubState = 10;
        } else if (appSubState == 62) {
            appSubState = 63;
        } else if (appSubState == 55) {
            appSubState = 56;
        } else if (appSubState == 7) {
            appSubState = 8;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * The text blinks with a 16-frame cycle, shown while the low four bits of counter are 0..7.
     * The backing box is always cleared first, so the hidden half shows blank.
     */
    private static void drawBlinkingText(String text, int x, int y, boolean advance) {
        if (advance) {
            stateTick++;
        }
        int width = indexOfName(text);
        // The box is centred on x: for width 20 at x 64 it spans 53 to 73.
        drawBuffered(screenGraphics, x - (width >> 1) - 1, y, width + 1, 9, 0, 0);
        if ((stateTick & 0xf) < 8) {
            drawTextLine(text, x, y, 2, 1, screenGraphics);
        }
    }

    // Tracks a key sequence that is entered twice; completing it toggles the cheats.
    private static void updateCheatCode() {
        // The code is down, right, left, up, in keypad terms 4, 0x400, 0x100, 0x10, entered twice
        // (steps 0 to 7). Any other key resets it to 0. A frame with no key leaves the step
        // unchanged.
        if (keysPressed != 0) {
            int nextStep;
            if ((cheatCodeStep == 0 || cheatCodeStep == 4) && (keysPressed & 4) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 1 || cheatCodeStep == 5) && (keysPressed & 0x400) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 2 || cheatCodeStep == 6) && (keysPressed & 0x100) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 3 || cheatCodeStep == 7) && (keysPressed & 0x10) != 0) {
                // On the eighth key the step becomes 8, which matches no branch. The next key
                // press then resets it to 0, so a new entry can start.
                if (cheatCodeStep++ == 7) {
                    cheatsEnabled = !cheatsEnabled;
                    if (cheatsEnabled) {
                        playSound(9, true);
                        return;
                    }
                    playSound(10, true);
                }
                return;
            } else {
                nextStep = 0;
            }
            cheatCodeStep = nextStep;
        }
    }

    private static void initPromoPages() {
        promoPage = 6;
        promoSelected = advanceToValidPage();
        moreGamesAvailable = moveToPage(1);
    }

    // Loads the splash resources one step per call.
    private static void updatePromoLoading() {
        // counter must be 0 on entry. Each call runs one stage, and stage 8 resets the counter and
        // sets progress to 6.
        switch (++stateTick) {
            case 1:
                promoPage = -1;
                releaseSounds();
                freeCaches();
                break;
            case 2:
                for (int i = 0; i < PROMO_GAME_ICONS.length; i++) {
                    requestResource(PROMO_GAME_ICONS[i]);
                }
                requestResource(22);
                requestResource(23);
                // The splash images and the two sprite resources are requested together and loaded
                // in one batch.
                updateResources();
                break;
            case 3:
                promoActor = loadLayer(23, 0, false);
                promoActor.buildCache(0, 0, -1, -1);
                promoActor.freeCacheData();
                break;
            case 4:
                promoCursor = loadLayer(22, 0, false);
                promoImages = new Image[3];
                break;
            case 5:
            case 6:
            case 7: {
                // Stages 5 to 7 map to splash images 0 to 2. If an image is still pending, its
                // slot stays null and is not retried, because the counter moves on.
                int imageIndex = stateTick - 5;
                if (!isLinkDisabled(imageIndex, 0)) {
                    promoImages[imageIndex] = (Image) resources[PROMO_GAME_ICONS[imageIndex]];
                }
                break;
            }
            case 8:
                promoSubLink = 0;
                promoTimer = 0;
                promoPage = 6;
                promoCount = 1;
                // Settings are saved on the first load only, because promoVisited guards the
                // save.
                if (!promoVisited) {
                    promoVisited = true;
                    saveSettings();
                }
                // Resources 22 and 23 are released once their sprites are built, and updateResources
                // runs again to process the release.
                releaseResource(22);
                releaseResource(23);
                updateResources();
                stateTick = 0;
                appSubState = 6;
                break;
            default:
                break;
        }
        if (!screenDrawn) {
            // The clip is limited to the area above the loading bar, so the background covers only
            // that region.
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            screenDrawn = true;
        }
        drawProgressBar(109, 7, 14024704, false);
    }

    private static void updatePromoScreen() {
        promoTimer++;
        promoTimer %= 32;

        if (promoCount != 0) {
            moveToPage(promoCount);
            promoCount = 0;
            drawPageContent();
            screenDrawn = false;
        }

        // Confirm opens the current page's link through the platform; any failure of the request
        // is swallowed so the screen keeps running.
        if ((keysPressed & 0x410040) != 0 && promoText != null) {
            try {
                GloftBB07.instance.platformRequest(promoText);
            } catch (Exception ignored) {
            }
        } else if ((keysPressed & 0x1800a0) != 0) {
            promoCount = (keysPressed & 0x80020) != 0 ? -1 : 1;
        }

        if (promoPage == 3 || promoPage == 4) {
            if ((keysPressed & 0x240208) != 0) {
                moveToSubPage((keysPressed & 0x40008) != 0 ? -1 : 1);
                screenDrawn = false;
            }
        } else if (promoTimer % 16 == 0 && promoText != null) {
            screenDrawn = false;
        }

        if (!screenDrawn) {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            int rowY;
            int i;
            if (promoPage <= 2) {
                if (promoTimer >= 16 && promoText != null) {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(39, 46, 50, 25);
                    drawTextBlock(getString(14286862), 64, 59, 2, 1, true);
                }
            } else if (promoPage == 3 || promoPage == 4) {
                rowY = 39;
                // Stacks an 18-pixel row per enabled sub-link above the selected one, matching the
                // row spacing in drawPageContent, so the highlight box sits on the selected entry.
                for (i = 0; i < promoSubLink; i++) {
                    if (!isLinkDisabled(promoPage, i)) {
                        rowY += 18;
                    }
                }
                screenGraphics.setColor(16646144);
                screenGraphics.drawRect(19, rowY, 90, 20);
                screenGraphics.drawRect(20, rowY + 1, 88, 18);
            } else if (promoTimer >= 16 && promoText != null) {
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(24, 97, 80, 13);
                setSmallFont();
                drawTextBlock(getString(14286863), 64, 99, 2, 1, false);
            }
            screenDrawn = true;
        } else {
            screenGraphics.setClip(-1, 45, 17, 27);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            screenGraphics.setClip(112, 45, 17, 27);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }

        if (promoSelected) {
            // stateTick / 2 % 4 runs 0,1,2,3 and 3 folds back to 1, giving the arrow offset
            // sequence 0,1,2,1.
            int offset = ++stateTick / 2 % 4;
            if (offset > 2) {
                offset = 4 - offset;
            }
            promoActor.paintFrame(screenGraphics, (keysPressed & 0x80020) != 0 ? 10 : 1, 10 + offset * 2, 58, 0, 0, 0);
            promoActor.paintFrame(screenGraphics, (keysPressed & 0x100080) != 0 ? 11 : 2, 118 - offset * 2, 58, 0, 0, 0);
        }

        if (promoText != null) {
            promoActor.paintFrame(screenGraphics, 6, 120, 108, 0, 0, 0);
        }

        // Back frees the slots and drops every page image and link so the next entry reloads them,
        // then returns to the menu state.
        if ((keysPressed & 32768) != 0) {
            int i;
            for (i = 0; i < PROMO_GAME_ICONS.length; i++) {
                releaseResource(PROMO_GAME_ICONS[i]);
            }
            updateResources();
            promoActor = null;
            promoImages = null;
            promoCursor = null;
            promoTitles = null;
            promoText = null;
            setState(2, 1);
        }
    }

    /**
     * Walks forward through all seven pages and stops at the second usable one it meets; returns
     * false if a full lap finds fewer than two.
     */
    private static boolean advanceToValidPage() {
        int startPage = promoPage;
        boolean found = false;
        int count = 0;
        do {
            // Adding 7 before the modulo keeps the index non-negative; the step here is always
            // forward by one, so 6 wraps to 0.
            promoPage = (promoPage + 7 + 1) % 7;
            promoSubLink = 0;
            if (!isLinkDisabled(promoPage, promoSubLink) && promoPage != 3 && promoPage != 4) {
                if (++count >= 2) {
                    found = true;
                    break;
                }
            } else if (promoPage == 3 || promoPage == 4) {
                if (moveToSubPage(1) && ++count >= 2) {
                    found = true;
                    break;
                }
            }
        } while (promoPage != startPage);
        promoTimer = 0;
        return found;
    }

    /**
     * Step is -1 or 1; adding 7 first keeps (promoPage + step) % 7 non-negative, so page 0
     * stepping back lands on 6. Returns false after a full lap with no usable page, leaving
     * promoPage back where it started.
     */
    private static boolean moveToPage(int step) {
        int startPage = promoPage;
        step += 7;
        boolean found;
        while (true) {
            promoPage = (promoPage + step) % 7;
            promoSubLink = 0;
            if (!isLinkDisabled(promoPage, promoSubLink)) {
                promoText = getLink(promoPage, promoSubLink);
                found = true;
                break;
            }
            if ((promoPage == 3 || promoPage == 4) && moveToSubPage(1)) {
                found = true;
                break;
            }
            if (promoPage == startPage) {
                found = false;
                break;
            }
        }
        boolean result = found;
        promoTimer = 0;
        return result;
    }

    /**
     * Pages 3 and 4 hold four sub-links; this cycles promoSubLink through them by step, adding 4 so
     * that -1 from 0 gives 3. Returns false once it comes back to the starting slot without an
     * enabled link.
     */
    private static boolean moveToSubPage(int step) {
        int startSub = promoSubLink;
        step += 4;
        boolean found;
        while (true) {
            promoSubLink += step;
            promoSubLink %= 4;
            if (!isLinkDisabled(promoPage, promoSubLink)) {
                promoText = getLink(promoPage, promoSubLink);
                found = true;
                break;
            }
            if (promoSubLink == startSub) {
                found = false;
                break;
            }
        }
        boolean result = found;
        return found;
    }

    private static void drawGradientBackground() {
        int startRgb, endRgb;
        if (promoPage == 5) {
            startRgb = 5405;
            endRgb = 31625;
        } else {
            startRgb = 0;
            endRgb = 250;
        }
        int endColor = endRgb;
        // Only the green and blue bytes of each RGB value are used, held in 8.8 fixed point so
        // small per-line steps add up; for example 0 to 250 blue over 58 lines steps by (250 << 8)
        // / 58 = 1103 per line.
        int red = (startRgb >> 8 & 255) << 8;
        int blue = (startRgb >> 0 & 255) << 8;
        int redStep = (((endColor >> 8 & 255) << 8) - red) / 58;
        int blueStep = (((endColor >> 0 & 255) << 8) - blue) / 58;
        int line = 0;
        // Each pass draws one line from the top and its mirror from the bottom of the 116-pixel
        // area, so both edges start at startRgb and meet at the middle near endRgb.
        while (line <= 58) {
            // The mask 65280 keeps the whole green byte from the fixed-point value; blue is
            // shifted back down from 8.8.
            screenGraphics.setColor(0 | red & 65280 | blue >> 8 & 255);
            screenGraphics.drawLine(0, line, 128, line);
            screenGraphics.drawLine(0, 116 - line, 128, 116 - line);
            red += redStep;
            blue += blueStep;
            line++;
        }
    }

    private static void drawPageContent() {
        int i;
        beginBackBufferDraw(14);
        drawGradientBackground();
        if (promoPage <= 2) {
            int index = promoPage - 0;
            screenGraphics.drawImage(promoImages[index], 64, 43, 3);
            String text = getString(PROMO_GAME_NUMBERS[index]);
            setSmallFont();
            drawTextBlock(text, 64, 96, 2, 1, true);
        } else if (promoPage == 3 || promoPage == 4) {
            boolean isThree = promoPage == 3;
            promoActor.paintFrame(screenGraphics, 9, 64, 0, 0, 0, 0);
            int titleKey = isThree ? 14286873 : 14286878;
            setLargeFont();
            drawTextBlock(getString(titleKey), 64, 28, 19, 1, false);
            int spriteIndex = isThree ? 0 : 4;
            int spriteX = 42;
            int spriteY = 49;
            // spriteIndex advances even for hidden entries so each sub-link keeps its own module,
            // while positions move only for shown ones.
            for (i = 0; i < 4; i++) {
                if (!isLinkDisabled(promoPage, i)) {
                    promoCursor.paintModule(screenGraphics, spriteIndex, 24, spriteX, 0);
                    int textKey = (isThree ? 14286874 : 14286879) + i;
                    setSmallFont();
                    if (i != 3) {
                        drawTextBlock(getString(textKey), 41, spriteY + 1, 2, 0, true);
                    } else {
                        drawTextBlock(getString(textKey), 41, spriteY + 1, 19, 0, true);
                    }
                    spriteX += 18;
                    spriteY += 18;
                }
                spriteIndex++;
            }
        } else {
            boolean isFive = promoPage == 5;
            promoActor.paintFrame(screenGraphics, isFive ? 8 : 0, 64, 0, 0, 0, 0);
            String text;
            if (isFive) {
                text = getString(14286869);
            } else {
                text = getString(14286867);
                setLargeFont();
                drawTextBlock(getString(14286868), 64, 32, 19, 1, true);
            }
            setLargeFont();
            drawTextBlock(text, 64, 46, 19, 1, false);
        }
        promoActor.paintFrame(screenGraphics, 7, 8, 108, 0, 0, 0);
        popGraphics();
    }

    /**
     * Cache order is pages 0 to 2, four slots for page 3, four for page 4, then pages 5 and 6: 3 +
     * 4 + 4 + 2 = 13 entries.
     */
    private static void buildLinkCache() {
        promoTitles = new String[13];
        int outIndex = 0;
        for (int page = 0; page < 7; page++) {
            if (page == 3 || page == 4) {
                for (int sub = 0; sub < 4; sub++) {
                    promoTitles[outIndex] = readLink(page, sub);
                    outIndex++;
                }
            } else {
                promoTitles[outIndex] = readLink(page, 0);
                outIndex++;
            }
        }
    }

    // pages 3 and 4 take four cache slots each, the other pages one
    private static String getCachedLink(int page, int sub) {
        int index = page;
        if (page > 3) {
            index += 3;
        }
        if (page > 4) {
            index += 3;
        }
        if (page == 3 || page == 4) {
            index += sub;
        }
        return promoTitles[index];
    }

    private static String readLink(int page, int sub) {
        String key;
        String value = null;
        if (page <= 2) {
            key = "URL-" + PROMO_GAME_CODES[page];
        } else if (page == 3) {
            key = "URL-WH";
            // Sub 3 uses the bare key with no suffix, so the suffix tables only need three
            // entries.
            if (sub < 3) {
                key = key + '-' + FEATURED_GAME_CODES[sub];
            }
        } else if (page == 4) {
            key = "URL-BS";
            if (sub < 3) {
                key = key + '-' + OTHER_GAME_CODES[sub];
            }
        } else {
            key = "URL-" + CATALOG_NAMES[page - 5];
        }
        value = GloftBB07.instance.getAppProperty(key);
        // An empty property or "no" (any case) counts as no link at all.
        if (value != null && (value.length() == 0 || value.toLowerCase().equals("no"))) {
            value = null;
        }
        return value;
    }

    private static String getLink(int page, int sub) {
        String value;
        if (promoTitles == null) {
            value = readLink(page, sub);
        } else {
            value = getCachedLink(page, sub);
        }
        return value;
    }

    /**
     * Pages 0 to 2 and 6 stay shown when their property is absent and are hidden only by "del";
     * pages 3 to 5 are hidden unless a link is set and is not "del".
     */
    private static boolean isLinkDisabled(int page, int sub) {
        String link = getLink(page, sub);
        boolean disabled;
        if (page <= 2 || page == 6) {
            disabled = link != null && link.toLowerCase().equals("del");
        } else {
            disabled = link == null || link.toLowerCase().equals("del");
        }
        return disabled;
    }

    private static void fillMenuRow(int i, int n, int a, int b) {
        menuLabels[i] = getString(n);
        menuChoices[i] = new String[b - a + 1];
        int valueIndex = 0;
        int keyId = a;
        while (keyId <= b) {
            menuChoices[i][valueIndex] = getString(keyId);
            // For this one menu every value gets a suffix string; key 13959178 takes a different
            // suffix from the rest.
            if (n == 13959176) {
                menuChoices[i][valueIndex] = keyId == 13959178 ? menuChoices[i][valueIndex] + " " + getString(14024711) : menuChoices[i][valueIndex] + " " + getString(13959169);
            }
            valueIndex++;
            keyId++;
        }
    }

    /**
     * Moves the menu cursor down on keys in b and up on keys in a, wrapping at both ends, and
     * records the previous row in lastDrawnMenuRow.
     */
    private static void moveCursor(int a, int b) {
        if ((keysPressed & b) != 0) {
            lastDrawnMenuRow = menuCursor[0];
            if (++menuCursor[0] < menuLabels.length) {
                return;
            }
            menuCursor[0] = 0;
        } else if ((keysPressed & a) != 0) {
            lastDrawnMenuRow = menuCursor[0];
            if (--menuCursor[0] >= 0) {
                return;
            }
            menuCursor[0] = menuLabels.length - 1;
        }
    }

    private static void handleChoiceMenuKeys() {
        byte flag;
        if ((keysPressed & 0x80020) != 0) {
            lastDrawnMenuRow = -1;
            if (--menuValues[menuCursor[0]] < 0) {
                menuValues[menuCursor[0]] = (byte) (menuChoices[menuCursor[0]].length - 1);
            }
        } else if ((keysPressed & 0x100080) != 0) {
            lastDrawnMenuRow = -1;
            if (++menuValues[menuCursor[0]] >= menuChoices[menuCursor[0]].length) {
                menuValues[menuCursor[0]] = 0;
            }
        } else if ((keysPressed & 1300) != 0 && matchState == 60) {
            lastDrawnMenuRow = -1;
        }
        // After a change on the first row, the second row is forced to 1 when the first is 0 or 1
        // and to 0 otherwise, except in mode 60.
        if (lastDrawnMenuRow == -1 && menuCursor[0] == 0 && matchState != 60) {
            flag = (byte) (menuValues[0] <= 1 ? 1 : 0);
            if (menuValues[1] != flag) {
                menuValues[1] = flag;
                screenDrawn = false;
            }
        }
        moveCursor(262152, 2097664);
    }

    private static void initExhibitionSetupMenu() {
        menuLabels = new String[5];
        menuChoices = new String[5][];
        menuValues = new byte[5];
        screenTitle = getString(13959170);
        fillMenuRow(0, 14286893, 14286894, 14286897);
        menuValues[0] = (byte) seasonYear;
        fillMenuRow(1, 14286890, 14286891, 14286892);
        menuValues[1] = (byte) controlMode;
        fillMenuRow(2, 13959176, 13959177, 13959180);
        selectGameLengthOption(2);
        fillMenuRow(3, 13959171, 13959172, 13959173);
        menuValues[3] = (byte) homeSide;
        fillMenuRow(4, 13959181, 13959182, 13959185);
        menuValues[4] = 0;
        screenDrawn = false;
        menuCursor[0] = 0;
        appSubState = 9;
    }

    private static void updateExhibitionSetupMenu() {
        if (!screenDrawn) {
            drawScreenFrame(65537);
        }
        drawMenuList(2, 63, 124, 12, true, null);
        handleChoiceMenuKeys();
        if ((keysPressed & 0x410040) != 0) {
            playSound(9, false);
            seasonYear = menuValues[0];
            int selectedIndex = menuValues[1];
            controlMode = selectedIndex;
            // The match type is read from the first character of the chosen label, so each label
            // of that row must start with a digit.
            inningsPerGame = Integer.parseInt(menuChoices[2][menuValues[2]].substring(0, 1));
            homeSide = menuValues[3];
            awaySide = homeSide == 1 ? 0 : 1;
            // Choices past the fourth map to -1.
            setTheme(menuValues[4] <= 3 ? (int) menuValues[4] : -1);
            appSubState = 10;
        } else if ((keysPressed & 32768) != 0) {
            playSound(10, false);
            releaseMenuData();
            setState(2, 1);
        }
    }

    private static void initTeamSelect() {
        requestResource(116);
        requestResource(147);
        updateResources();
        int dataPos = 0;
        saveBackups = new byte[30][5];
        byte[] levelBytes = (byte[]) resources[147];
        screenTitle = getString(13959186);
        // State 20 edits a single selection; any other state edits two.
        menuValues = new byte[appSubState == 20 ? 1 : 2];
        menuLabels = new String[]{"^" + getString(13959172), "^" + getString(13959173)};
        menuChoices = new String[1][30];
        byte rowIndex = 0;
        // Each of the 30 rows takes five bytes from resource 147, so the resource must hold at
        // least 150 bytes.
        while (rowIndex < 30) {
            byte row = rowIndex;
            menuChoices[0][row] = getString(7602176 + row);
            for (int col = 0; col < 5; col++) {
                saveBackups[row][col] = levelBytes[dataPos++];
            }
            rowIndex = (byte) (row + 1);
        }
        // A stored selection of -1 falls back to entry 25.
        menuValues[0] = matchTeams[0] == -1 ? (byte) 25 : matchTeams[0];
        uniformPalettes[0] = teamUniforms[menuValues[0]];
        if (gameMode <= 1) {
            menuValues[1] = matchTeams[1] == -1 ? (byte) 25 : matchTeams[1];
            uniformPalettes[1] = teamUniforms[menuValues[1]];
            // The side marked by homeSide gets its colour value one above the table entry.
            if (homeSide == 0) {
                uniformPalettes[0]++;
            } else {
                uniformPalettes[1]++;
            }
        }
        replayFrames = new int[2][];
        replayFrames[0] = createSpriteState(83, 14, true);
        replayFrames[1] = createSpriteState(83, 14, false);
        setAnimPosition(replayFrames[0], 35, 71);
        setAnimPosition(replayFrames[1], 94, 71);
        queueAnim(replayFrames[0], 0, true);
        queueAnim(replayFrames[1], 1, true);
        saveSize = 0;
        menuCursor[0] = 0;
        screenDrawn = false;
        loadPalette();
        appSubState = 11;
        drawScreenFrame(0);
    }

    private static void updateTeamSelect() {
        if (!screenDrawn) {
            int menuId;
            if (menuValues.length == 1) {
                menuId = 10;
            } else {
                menuId = 11;
            }
            if (backBufferLayout != menuId) {
                beginBackBufferDraw(menuId);
                drawScreenFrame(65537);
                for (int i = 0; i < menuValues.length; i++) {
                    setFontMetrics(-1, 3, 10);
                    if (i > 0) {
                        drawTextLine(getString(14024712), 64, 17, 2, 1, screenGraphics);
                    }
                }
                popGraphics();
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            int i2 = 124;
            if (menuValues.length == 1) {
                i2 = 105;
            }
            drawFrame(screenGraphics, 2, 38, i2, 66, 20, true);
            for (int i = 0; i < menuValues.length; i++) {
                int leftX = -5;
                if (i > 0) {
                    leftX = 79;
                }
                drawTeamRatingBars(leftX, 45, i, i == 0);
            }
            setFontMetrics(-1, 3, 10);
            drawTextBlock(getString(13959190) + "|" + getString(14352411) + "|" + getString(13959193) + "|" + getString(14352412) + "|" + getString(14024705) + "|", 64, 46, 2, 1, false);
            screenDrawn = true;
        }
        drawSelectionArrows(menuChoices[0][menuValues[menuCursor[0]]], 35 + menuCursor[0] * 59, 27, 4, 13882323, true, true, true, false);
        stateTick--;
        for (int i = 0; i < menuValues.length; i++) {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawTextLine(menuChoices[0][menuValues[i]], 35 + i * 59, 27, 2, 1, screenGraphics);
        }
        if (menuValues.length != 1) {
            drawTextLine(menuLabels[1], 95, 16, 2, 1, screenGraphics);
        }
        drawTextLine(menuLabels[0], 28, 16, 2, 1, screenGraphics);
        drawSelectionArrows(menuChoices[0][menuValues[menuCursor[0]]], 35 + menuCursor[0] * 59, 27, 4, 13882323, false, true, true, false);
        boolean leftPressed = (keysPressed & 0x300280) != 0;
        boolean rightPressed = (keysPressed & 0xc0028) != 0;
        if (!leftPressed && !rightPressed) {
            if ((keysPressed & 0x410040) != 0) {
                playSound(9, false);
                saveSelection();
                if (appSubState == 21) {
                    setBackBufferLayout(0);
                    userTeam = matchTeams[0];
                    if (gameMode == 4) {
                        appSubState = 75;
                        stateTick = -2;
                    } else {
                        appSubState = 22;
                    }
                } else if (menuCursor[0] == 0) {
                    menuCursor[0] = 1;
                } else {
                    gameMode = 1;
                    appSubState = 76;
                }
                screenDrawn = false;
            } else if ((keysPressed & 32768) != 0) {
                playSound(10, false);
                if (menuCursor[0] == 0) {
                    saveSelection();
                    appSubState = appSubState == 21 ? (byte) 18 : (byte) 8;
                    setBackBufferLayout(0);
                } else {
                    menuCursor[0] = 0;
                }
                screenDrawn = false;
            }
        } else {
            byte oldColor;
            if (leftPressed) {
                if (++menuValues[menuCursor[0]] >= menuChoices[0].length) {
                    menuValues[menuCursor[0]] = 0;
                }
            } else if (--menuValues[menuCursor[0]] < 0) {
                menuValues[menuCursor[0]] = (byte) (menuChoices[0].length - 1);
            }
            oldColor = uniformPalettes[menuCursor[0]];
            uniformPalettes[menuCursor[0]] = teamUniforms[menuValues[menuCursor[0]]];
            if (homeSide == menuCursor[0]) {
                uniformPalettes[menuCursor[0]]++;
            }
            // The animation restarts only when the colour actually changed and does not match the
            // other side's colour.
            if (oldColor != uniformPalettes[menuCursor[0]] && oldColor != uniformPalettes[menuCursor[0] == 0 ? 1 : 0]) {
                actors[14].release(menuCursor[0], 0, -1, true);
            }
            loadPalette();
            screenDrawn = false;
        }
    }

    /**
     * Changing the first selection drops userLineup so it is rebuilt for the new choice; the
     * second selection is stored only outside state 21.
     */
    private static void saveSelection() {
        if (matchTeams[0] != menuValues[0]) {
            userLineup = null;
            matchTeams[0] = menuValues[0];
        }
        if (appSubState != 21) {
            matchTeams[1] = menuValues[1];
        }
    }

    private static void updateControllerSelect() {
        // The static frame and both labels are only repainted when userBatting is false, which the
        // key handlers reset after every change.
        if (!screenDrawn) {
            drawScreenFrame(65537);
            for (int x = 0; x < 2; x++) {
                drawTextLine(menuLabels[x], 32 + (x * 64), 17, 2, 1, screenGraphics);
                drawTextLine(getString((uniformPalettes[x] & 1) == 0 ? 13959175 : 13959174), 32 + (x * 64), 83, 2, 1, screenGraphics);
            }
            screenDrawn = true;
        }
        int xLeft = 0;
        // Each side is a 64-pixel column. The 7x7 grid of 8-pixel tiles starts at x=4 and y=26, so
        // it covers 56x56 pixels inside the 60x60 clip set below.
        for (int i = 0; i < 2; i++) {
            int yTop = 26;
            for (int y = 0; y < 7; y++) {
                int removeFromRenderList = 4 + xLeft;
                for (int x2 = 0; x2 < 7; x2++) {
                    drawTile(43 + x2, 14 + y, screenGraphics, removeFromRenderList, yTop);
                    removeFromRenderList += 8;
                }
                yTop += 8;
            }
            // The clip keeps the preview animation inside its tile window. It is widened back to
            // the full 128x116 area before the next side.
            screenGraphics.setClip(xLeft + 4, 25, 60, 60);
            actors[14].paletteIndex = i;
            updateAndDrawAnim(replayFrames[i], screenGraphics);
            drawTextLine(menuChoices[0][menuValues[i]], xLeft + 32, 75, 2, 1, screenGraphics);
            screenGraphics.setColor(13158600);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            xLeft += 64;
        }
        drawTextLine(getString(14024712), 64, 17, 2, 1, screenGraphics);
        drawSelectionArrows(getString(13959187), 64, 93, 4, -1, true, true, true, false);
        drawTextLine(getString(13959187), 64, 93, 2, 1, screenGraphics);
        boolean z = false;
        // the parity of both entries encodes which side is picked; left/right step through the combinations
        if ((keysPressed & 524320) != 0) {
            z = true;
            if ((uniformPalettes[0] & 1) == (uniformPalettes[1] & 1)) {
                if ((uniformPalettes[0] & 1) == 0) {
                    uniformPalettes[1] = (byte) (uniformPalettes[1] + 1);
                } else {
                    uniformPalettes[0] = (byte) (uniformPalettes[0] - 1);
                    uniformPalettes[1] = (byte) (uniformPalettes[1] - 1);
                }
            } else if ((uniformPalettes[0] & 1) == 0) {
                uniformPalettes[0] = (byte) (uniformPalettes[0] + 1);
                uniformPalettes[1] = (byte) (uniformPalettes[1] - 1);
            } else {
                uniformPalettes[1] = (byte) (uniformPalettes[1] + 1);
            }
            screenDrawn = false;
        } else if ((keysPressed & 1048704) != 0) {
            z = true;
            if ((uniformPalettes[0] & 1) == (uniformPalettes[1] & 1)) {
                if ((uniformPalettes[0] & 1) == 0) {
                    uniformPalettes[0] = (byte) (uniformPalettes[0] + 1);
                    uniformPalettes[1] = (byte) (uniformPalettes[1] + 1);
                } else {
                    uniformPalettes[1] = (byte) (uniformPalettes[1] - 1);
                }
            } else if ((uniformPalettes[0] & 1) == 0) {
                uniformPalettes[1] = (byte) (uniformPalettes[1] - 1);
            } else {
                uniformPalettes[0] = (byte) (uniformPalettes[0] - 1);
                uniformPalettes[1] = (byte) (uniformPalettes[1] + 1);
            }
            screenDrawn = false;
        } else if ((keysPressed & 4259904) != 0) {
            playSound(9, false);
            gameMode = 1;
            stateTick = 0;
            menuCursor[0] = 0;
            screenDrawn = false;
            setBackBufferLayout(0);
            appSubState = 72;
        } else if ((keysPressed & 32768) != 0) {
            screenDrawn = false;
            appSubState = 11;
        }
        // Both preview animations restart from frame 0 after any change so the two sides stay in
        // step.
        if (z) {
            actors[14].release(0, 0, -1, true);
            actors[14].release(1, 0, -1, true);
            loadPalette();
        }
    }

    private static void drawTeamRatingBars(int x, int y, int i, boolean z) {
        // The row count comes from the entry at menuCursor[0], while the values come from
        // menuValues[i]. Both entries are expected to have the same number of rows.
        for (int row = 0; row < saveBackups[menuCursor[0]].length; row++) {
            // Each bar length is the stat divided by 5 and doubled. A stat of 50 gives 20 pixels,
            // and the integer division drops any remainder under 5.
            drawRatingBar(z ? x + 12 : x, y, 41, 7, saveBackups[menuValues[i]][row] / 5 << 1);
            y += 10;
        }
    }

    private static void drawRatingBar(int x, int y, int width, int height, int value) {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, width, height);
        screenGraphics.setColor(11053224);
        screenGraphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        drawSplitBar(x, y, value, height - 1);
    }

    private static void drawMenuList(int x, int y, int width, int itemHeight, boolean drawValues, String title) {
        int listHeight = (itemHeight * menuLabels.length) + 16;
        // z is true when the cursor has not moved since the last full draw. In that case only the
        // value arrows are redrawn.
        boolean z = lastDrawnMenuRow == menuCursor[0] && lastDrawnMenuRow != -1;
        int i = y - (listHeight >> 1);
        if (screenDrawn && z) {
            if (drawValues && title != null) {
                i += 11;
            } else {
                i += 4;
            }
        } else {
            String str = "";
            String str2 = "";
            for (int i2 = 0; i2 < menuLabels.length; i2++) {
                // After the first draw, only the old and new highlighted rows get text. Separators
                // are still added for every row so that later rows keep their vertical position.
                if (!screenDrawn || lastDrawnMenuRow == i2 || menuCursor[0] == i2) {
                    if (drawValues) {
                        str2 = new StringBuffer().append(str2).append(menuChoices[i2][menuValues[i2]]).toString();
                    }
                    str = new StringBuffer().append(str).append(menuLabels[i2]).toString();
                }
                str2 = new StringBuffer().append(str2).append("|").toString();
                str = new StringBuffer().append(str).append("|").toString();
            }
            if (title != null) {
                // A title adds 14 pixels to the frame and moves it up by 7, so the list stays
                // centred on y.
                listHeight += 14;
                i -= 7;
            }
            setFontMetrics(-1, 3, itemHeight);
            int i3 = i;
            if (title != null) {
                i += itemHeight + 3;
            }
            i += 4;
            if (screenDrawn && !z) {
                // only the previously highlighted row is restored
                int rowY = i + (lastDrawnMenuRow == -1 ? menuCursor[0] : lastDrawnMenuRow) * itemHeight + 2;
                screenGraphics.setClip(0, rowY, 128, itemHeight + 2);
                drawBuffered(screenGraphics, x, rowY, width, itemHeight + 2, 0, 0);
            } else {
                beginBackBufferDraw(16);
                screenGraphics.setClip(0, i3, 128, listHeight);
                if (matchState == 26) {
                    drawAlignedFrame(screenGraphics, x, i3, width, listHeight, 0);
                } else {
                    drawTitledFrame(screenGraphics, x, i3, width, listHeight, 0, title, 1, !screenDrawn);
                }
                popGraphics();
                // In phase 26 the whole 128x116 screen is copied back, not just the list
                // rectangle.
                if (matchState == 26) {
                    drawBuffered(screenGraphics, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0);
                } else {
                    drawBuffered(screenGraphics, x, i3, width, listHeight, 0, 0);
                }
            }
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawSelectionBar(screenGraphics, x + 5, i + (menuCursor[0] * itemHeight) + 4, width - 10);
            if (drawValues) {
                String str3 = str2;
                int i5 = x + 7;
                if (appSubState == 4) {
                }
                drawTextLine(str, x + 7, i + 4, 2, 0, screenGraphics);
                drawTextLine(str3, i5 + 70, i + 4, 2, 0, screenGraphics);
            } else {
                drawTextBlock(str, 64, i + 4, 2, 1, false);
            }
            // lastDrawnMenuRow is recorded only after a redraw. The next call uses it to restore just
            // that row.
            lastDrawnMenuRow = menuCursor[0];
            screenDrawn = true;
        }
        if (drawValues) {
            screenGraphics.setClip(x + 5, 0, width - 10, 116);
            String str4 = menuChoices[menuCursor[0]][menuValues[menuCursor[0]]];
            int i6 = x + 7;
            if (appSubState == 4) {
            }
            drawSelectionArrows(str4, i6 + 70, i + 4 + (menuCursor[0] * itemHeight), 4, -1, true, true, false, true);
        }
    }

    private static void drawStripedRows(int x, int y, int width, int itemHeight, int count) {
        setFontMetrics(-1, 3, itemHeight);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRoundRect(x, y, width - 1, ((count * itemHeight) + 1) - 1, 2, 2);
        for (int i = 0; i < count; i++) {
            int i2 = 6312000;
            if ((i & 1) != 0) {
                i2 = 10362624;
            }
            screenGraphics.setColor(i2);
            screenGraphics.fillRect(x + 1, y + 1 + (i * itemHeight), width - 1, itemHeight);
        }
    }

    private static void drawSelectionArrows(String str, int x, int y, int numParts, int i, boolean padding, boolean z, boolean centered, boolean isSelected) {
        int paintEngine = indexOfName(str);
        // i2 runs 0,0,1,1,2,2 and then 3,3,2,2,1,1 over 12 ticks, so the arrows move out and back
        // in. Each call advances tick by one.
        int i2 = stateTick % 6 >> 1;
        if ((stateTick / 6 & 1) != 0) {
            i2 = 3 - i2;
        }
        int i3 = numParts >> 2;
        if (centered) {
            // With centering, the text width from indexOfName is halved and taken from x, so the
            // arrows sit around a centred label.
            x -= paintEngine >> 1;
        }
        int i4 = x - i3;
        int i5 = y - 1;
        // Arrow background panels are drawn only when padding is set and either z is true or a
        // colour index other than -1 is given.
        if (padding && (z || i != -1)) {
            drawPanelFill(screenGraphics, (i4 - 6) - 6, i5, 13, 9, isSelected, i);
            drawPanelFill(screenGraphics, ((i4 + paintEngine) + (i3 << 1)) - 1, i5, 12, 9, isSelected, i);
        }
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int i6 = i4 - (i2 - 1);
        actors[7].paintModule(screenGraphics, 10, (i6 - 6) - 1, i5, 1);
        actors[7].paintModule(screenGraphics, 10, (((i6 + paintEngine) + (i3 << 1)) + (i2 << 1)) - 1, i5, 0);
        stateTick++;
    }

    private static void drawScreenFrame(int softKeys) {
        int iconFrame;
        // Everything here runs only when the screen is not drawn yet. Callers can call it every
        // frame at no extra cost.
        if (!screenDrawn) {
            ensureMenuTextsLoaded();
            drawGradientScreen();
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            if (ballActor != null) {
                switch (gameMode) {
                    case 1:
                        iconFrame = 2;
                        break;
                    case 2:
                        iconFrame = 5;
                        break;
                    case 3:
                    case 4:
                        iconFrame = 3;
                        break;
                    case 5:
                        iconFrame = 6;
                        break;
                    case 6:
                        iconFrame = 4;
                        break;
                    case 7:
                        iconFrame = 7;
                        break;
                    case 8:
                        iconFrame = 8;
                        break;
                    default:
                        iconFrame = -1;
                        break;
                }
                // Icon frame -1 means the current gameMode has no icon, and nothing is drawn.
                if (iconFrame != -1) {
                    ballActor.paintFrame(screenGraphics, iconFrame, 62, 15, 0, 0, 0);
                }
            }
            if (screenTitle != null) {
                drawTextLine(screenTitle, 37, 5, 2, 0, screenGraphics);
            }
            // A softKeys value of -1 leaves out the soft-key bar.
            if (softKeys != -1) {
                drawSoftKeys(softKeys, true);
            }
        }
    }

    private static void drawSoftKeys(int flags, boolean drawBackground) {
        String str = "";
        requestResource(219);
        // Only the lowest matching bit picks each label. If several left-key bits are set, the
        // earlier test wins, and the same holds for the right key.
        if ((flags & 1) != 0) {
            str = getString(14352388);
        } else if ((flags & 2) != 0) {
            str = getString(14352406);
        } else if ((flags & 4) != 0) {
            str = getString(14352386);
        } else if ((flags & 8) != 0) {
            str = getString(14352407);
        } else if ((flags & 33554432) != 0) {
            str = getString(14352390);
        } else if ((flags & 16777216) != 0) {
            str = getString(14352391);
        }
        String str2 = "";
        if ((flags & 65536) != 0) {
            str2 = getString(14352387);
        } else if ((flags & 131072) != 0) {
            str2 = getString(14352389);
        } else if ((flags & 262144) != 0) {
            str2 = getString(14352405);
        } else if ((flags & 524288) != 0) {
            str2 = getString(14352407);
        } else if ((flags & 67108864) != 0) {
            requestResource(219);
            str2 = getString(14024755);
        } else if ((flags & 134217728) != 0) {
            str2 = getString(14352393);
        }
        if (drawBackground) {
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(6312000);
            screenGraphics.fillRect(0, 105, 128, 11);
            screenGraphics.setColor(66577);
            screenGraphics.fillRect(0, 103, 128, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 102, 128, 102);
        }
        drawTextLine(str, 2, 106, 2, 0, screenGraphics);
        drawTextLine(str2, 126, 106, 2, 2, screenGraphics);
        // This is a reference comparison. Only an untouched empty literal counts as "no right
        // label", and any string from getString clears pauseAllowed.
        if (str2 != "") {
            pauseAllowed = false;
        }
    }

    private static void releaseMenuData() {
        // Releasing every menu array and preview animation lets the next screen rebuild them. The
        // preview animations must also leave the render list before the reference is dropped.
        menuLabels = null;
        menuChoices = null;
        menuValues = null;
        screenTitle = null;
        cheatMenuActions = null;
        if (replayFrames != null) {
            releaseAnimSprite(replayFrames[0]);
            releaseAnimSprite(replayFrames[1]);
            replayFrames = null;
        }
        saveBackups = null;
        releaseResource(147);
        titleBackground = null;
        releaseResource(116);
        releaseResource(213);
        updateResources();
    }

    private static void selectGameLengthOption(int i) {
        byte compute = 0;
        // Only match types 1, 3 and 6 map to an option value, 1 to 3 in that order. Any other type
        // leaves menuValues[i] unchanged.
        if (inningsPerGame == 1) {
            compute = 1;
        } else if (inningsPerGame == 3) {
            compute = 2;
        } else if (inningsPerGame == 6) {
            compute = 3;
        } else {
            return;
        }
        menuValues[i] = compute;
    }

    private static void initPreMatchMenu() {
        ensureMenuTextsLoaded();
        // If a lineup was saved earlier, its first 9 bytes are copied back into lineups[0] in
        // place of reloading. loadMatchTeams gets true only when neither roster nor team data is loaded.
        if (userLineup == null) {
            loadMatchTeams(benchPlayers == null && bullpenIds == null);
            buildDefaultLineup();
        } else {
            System.arraycopy(userLineup, 0, lineups[0], 0, 9);
        }
        screenTitle = getString(13959192);
        menuLabels = new String[]{screenTitle, getString(13959189), getString(14024706)};
        screenDrawn = false;
        menuCursor[0] = 0;
        appSubState = 73;
    }

    private static void updatePreMatchMenu() {
        if (!screenDrawn) {
            drawScreenFrame(131073);
            drawFrame(screenGraphics, 1, 13, 126, 52, 0, true);
            drawTextLine(getString(13959191), 64, 22, 2, 1, screenGraphics);
            drawTextLine(getString(14024712), 64, 37, 2, 1, screenGraphics);
            drawPitcherName(awaySide, 29, 29, 1);
            // Each team's entries are 9 wide, and the per-team offset in pitcherSlots picks one of
            // them.
            drawPitcherLine((awaySide * 9) + pitcherSlots[awaySide], 29, 39, true, false);
            drawPitcherName(homeSide, 96, 29, 1);
            drawPitcherLine((homeSide * 9) + pitcherSlots[homeSide], 96, 39, true, false);
            screenGraphics.setClip(0, 62, 128, 40);
        }
        drawMenuList(1, 82, 126, 10, false, null);
        drawSoftKeys(131073, true);
        moveCursor(786472, 3146368);
        if ((keysPressed & 32768) != 0) {
            appSubState = 10;
        } else if ((keysPressed & 4259904) != 0) {
            byte b;
            int i;
            switch (menuCursor[0]) {
                case 0:
                    // Choosing the first item frees the menu resources before moving to state 13,
                    // then returns without setting a menu state.
                    releaseMenuData();
                    stateTick = 0;
                    appSubState = 13;
                    return;
                case 1:
                    b = appState;
                    i = 67;
                    break;
                case 2:
                    resetDualListMenu();
                    screenTitle = getString(14024706);
                    // The narrowing casts keep only the low 8 bits of the length, so a length over
                    // 127 would be stored as a negative value.
                    listSizes[1] = (short) bullpenIds[0].length;
                    b = appState;
                    i = 74;
                    break;
                default:
                    return;
            }
            setState(b, i);
        }
    }

   // Plays one half-inning until three outs are made; returns true when the match is decided.
   private static boolean simulateHalfInning() {
      int batterBase = battingSide * 20;
      int pitcherBase = fieldingSide * 9;
      int pitcherRow = pitcherBase + pitcherSlots[fieldingSide];
      if(simPitcherEra[fieldingSide] == 0) {
         simPitcherEra[fieldingSide] = pitcherStats[pitcherRow][4];
      }

      short runsAtStart = pitcherStats[pitcherRow][21];
      int slot = inningIndex();
      fontWidths[slot] = (byte)teamRuns[battingSide];
      boolean decided = false;

      // Each pass resolves one plate appearance; only an out advances outCount, so walks and
      // hits keep the loop going until the third out or a walk-off.
      while(outCount != 3) {
         int trend = getTrendModifier(fieldingSide);
         int batter = batterBase + lineups[battingSide][fixtures[battingSide]];
         // trend is a percentage, so a trend of +20 on a base of 300 gives 300 + 60 = 360.
         int hitChance = menuIds[batter] + trend * menuIds[batter] / 100;
         // Rates are scaled to a 0..1023 range to match the 10-bit rolls below: a batter with 30
         // of column 4 and 270 of column 2 gets (30<<10)/300 = 102, about a 10% walk chance.
         // Columns 2 and 6 must be nonzero or these divisions throw.
         int walkChance = (batterStats[batter][4] << 10) / (batterStats[batter][2] + batterStats[batter][4]);
         int strikeoutChance = (batterStats[batter][3] << 10) / batterStats[batter][2];
         int doubleChance = (batterStats[batter][8] << 10) / batterStats[batter][6];
         int tripleChance = (batterStats[batter][9] << 10) / batterStats[batter][6];
         int homeRunChance = (batterStats[batter][0] << 10) / batterStats[batter][6];
         // Masking with 0x3ff already yields 0..1023, so Math.abs never changes the value.
         int roll = Math.abs(gameRandom.nextInt() & 0x3ff);
         // Steal attempt from slot 0 into an empty slot 1; the chance is the square of column 13
         // divided by 8, so 16 gives 32 of 1024.
         if(simRunners[0] != -1 && simRunners[1] == -1 && roll < batterStats[simRunners[0]][13] * batterStats[simRunners[0]][13] >> 3) {
            batterStats[simRunners[0]][28]++;
            simRunners[1] = simRunners[0];
            simRunners[0] = -1;
         }

         if(roll < walkChance) {
            pitcherStats[pitcherRow][22]++;
            batterStats[batter][26]++;
            // With all three slots filled, a walk forces the slot 2 occupant home before everyone
            // shifts up.
            if(simRunners[0] != -1 && simRunners[1] != -1 && simRunners[2] != -1) {
               releaseSlot(2, batter, pitcherRow, battingSide);
            }

            if(simRunners[0] != -1) {
               if(simRunners[1] != -1) {
                  simRunners[2] = simRunners[1];
               }

               simRunners[1] = simRunners[0];
            }

            simRunners[0] = batter;
         } else {
            batterStats[batter][19]++;
            if(Math.abs(gameRandom.nextInt() & 0x3ff) >= hitChance) {
               // With fewer than two outs and slot 2 occupied, about 25 in 128 outs still let that
               // runner score.
               if(outCount < 2 && simRunners[2] != -1 && Math.abs(gameRandom.nextInt() & 0x7f) < 25) {
                  releaseSlot(2, batter, pitcherRow, battingSide);
               } else if(Math.abs(gameRandom.nextInt() & 0x3ff) < strikeoutChance) {
                  pitcherStats[pitcherRow][23]++;
                  batterStats[batter][27]++;
               }

               outCount++;
            } else {
               int hitRoll = Math.abs(gameRandom.nextInt() & 0x3ff);
               if(hitRoll < doubleChance) {
                  batterStats[batter][22]++;
                  if(simRunners[2] != -1) {
                     releaseSlot(2, batter, pitcherRow, battingSide);
                  }

                  if(simRunners[1] != -1) {
                     releaseSlot(1, batter, pitcherRow, battingSide);
                  }

                  if(simRunners[0] != -1) {
                     // On a double the slot 0 runner scores only with column 13 at 17 or more;
                     // otherwise it stops in slot 2.
                     if(batterStats[simRunners[0]][13] >= 17) {
                        releaseSlot(0, batter, pitcherRow, battingSide);
                     } else {
                        simRunners[2] = simRunners[0];
                        simRunners[0] = -1;
                     }
                  }

                  simRunners[1] = batter;
               } else if(hitRoll < doubleChance + homeRunChance) {
                  batterStats[batter][24]++;
                  batterStats[batter][25]++;
                  batterStats[batter][20]++;
                  // Scores are capped at 99, so one save byte per inning and the two-digit display
                  // stay valid.
                  if(teamRuns[battingSide] < 99) {
                     boolean wasAhead = teamRuns[battingSide] > teamRuns[fieldingSide];
                     teamRuns[battingSide]++;
                     if(!wasAhead) {
                        updatePitchersOfRecord(fieldingSide, battingSide);
                     }
                  }

                  pitcherStats[pitcherRow][21]++;
                  // The batter is counted as scoring above; releaseAllSlots then clears the
                  // runners already in slots 0 to 2.
                  releaseAllSlots(batter, pitcherRow, battingSide);
               } else if(hitRoll < doubleChance + homeRunChance + tripleChance) {
                  batterStats[batter][23]++;
                  releaseAllSlots(batter, pitcherRow, battingSide);
                  // The batter is placed after the clear so it is not scored along with the
                  // runners.
                  simRunners[2] = batter;
               } else {
                  batterStats[batter][21]++;
                  if(simRunners[2] != -1) {
                     releaseSlot(2, batter, pitcherRow, battingSide);
                  }

                  if(simRunners[1] != -1) {
                     if(batterStats[simRunners[1]][13] >= 15) {
                        releaseSlot(1, batter, pitcherRow, battingSide);
                     } else {
                        simRunners[2] = simRunners[1];
                        simRunners[1] = -1;
                     }
                  }

                  // On a single the slot 0 runner takes one or two slots depending on column 13,
                  // and then the batter takes slot 0.
                  if(simRunners[0] != -1) {
                     if(batterStats[simRunners[0]][13] >= 15) {
                        simRunners[2] = simRunners[0];
                     } else {
                        simRunners[1] = simRunners[0];
                     }
                  }

                  simRunners[0] = batter;
               }
            }
         }

         // The batting order wraps after nine entries, indices 0 to 8.
         if(++fixtures[battingSide] > 8) {
            fixtures[battingSide] = 0;
         }

         // Runs charged to this pitcher since it took over, used below to decide on a change.
         int runsAllowed = pitcherStats[pitcherRow][21] - runsAtStart;
         // Stamina in column 25 drops by 1 to 6 every plate appearance and is clamped at zero.
         pitcherStats[pitcherRow][25] -= 1 + Math.abs(gameRandom.nextInt() % 6);
         if(pitcherStats[pitcherRow][25] < 0) {
            pitcherStats[pitcherRow][25] = 0;
         }

         // Below this threshold the pitcher rating rises as stamina falls: with column 6 of 40 the
         // limit is 100, and at stamina 50 a base of 45 becomes 45 + ((45<<7)/100*50 >> 7) = 67.
         int staminaLimit = pitcherStats[pitcherRow][6] * 5 >> 1;
         if(pitcherStats[pitcherRow][25] < staminaLimit) {
            // This branch is unreachable after the clamp above, since column 25 is never negative
            // here.
            if(pitcherStats[pitcherRow][25] < 0) {
               simPitcherEra[fieldingSide] = pitcherStats[pitcherRow][4] << 1;
            } else {
               simPitcherEra[fieldingSide] = pitcherStats[pitcherRow][4] + ((pitcherStats[pitcherRow][4] << 7) / staminaLimit * (staminaLimit - pitcherStats[pitcherRow][25]) >> 7);
            }
         }

         // Tired or beaten: bring in the best remaining reserve.
         if(pitcherStats[pitcherRow][25] <= staminaLimit / 5 || runsAllowed > 1 + Math.abs(gameRandom.nextInt() % 3) && pitcherStats[pitcherRow][25] <= staminaLimit * 3 / 5
                 || runsAllowed > 4) {
            // Replacements come from the reserve list for this side; with no reserve left the
            // tired pitcher stays in, and only the run count resets.
            if(bullpenIds != null && bullpenIds[fieldingSide] != null) {
               updatePitchersOfRecord(fieldingSide, battingSide);
               int bestIndex = -1;
               byte best = -1;

               for(int index = 0; index < bullpenIds[fieldingSide].length; ++index) {
                  if(bullpenIds[fieldingSide][index] > best) {
                     bestIndex = index;
                     best = bullpenIds[fieldingSide][index];
                  }
               }

               // Reserve entries are indices into the 20-per-side unit block; pitchers sit from 11
               // upward, so subtracting 11 gives the row within the 9-row pitcher block.
               pitcherSlots[fieldingSide] = (byte)(best - 11);
               batterStats[fieldingSide * 20 + best][18]++;
               // Removing the chosen entry means a reserve can enter only once per match.
               bullpenIds[fieldingSide] = removeByteAt(bullpenIds, fieldingSide, bestIndex);
               pitcherRow = pitcherBase + pitcherSlots[fieldingSide];
               simPitcherEra[fieldingSide] = pitcherStats[pitcherRow][4];
            }

            // Runs are counted afresh for the new pitcher, so the check does not trigger again
            // right away.
            runsAtStart = 0;
         }

         // A walk-off: in the final regulation inning or later, on an even half-inning (the home
         // side batting), taking the lead ends the match at once.
         if(halfInning >= inningsPerGame << 1 && (halfInning & 1) == 0 && teamRuns[battingSide] > teamRuns[fieldingSide]) {
            decided = true;
            break;
         }
      }

      outCount = 0;
      clearSlots();
      // The inning's run total replaces the score snapshot taken on entry; a value of 99 or less
      // fits one byte.
      fontWidths[slot] = (byte)(teamRuns[battingSide] - fontWidths[slot]);
      pitcherStats[pitcherRow][20]++;
      ++halfInning;
      if(decided) {
         recordPitcherDecisions(battingSide, fieldingSide);
         return true;
      }

      if(battingSide == 0) {
         battingSide = 1;
         fieldingSide = 0;
      } else {
         battingSide = 0;
         fieldingSide = 1;
      }

      // After the half-inning is swapped, an even count means the home side would bat next and is
      // already ahead, while an odd count at or past regulation ends the match on any unequal
      // score.
      if(halfInning >= inningsPerGame << 1) {
         if((halfInning & 1) == 0) {
            if(teamRuns[battingSide] > teamRuns[fieldingSide]) {
               recordPitcherDecisions(battingSide, fieldingSide);
               return true;
            }
         } else if(teamRuns[battingSide] != teamRuns[fieldingSide]) {
            int winner;
            int loser;
            if(teamRuns[battingSide] > teamRuns[fieldingSide]) {
               winner = battingSide;
               loser = fieldingSide;
            } else {
               winner = fieldingSide;
               loser = battingSide;
            }

            recordPitcherDecisions(winner, loser);
            return true;
         }
      }

      return false;
   }

   private static int getTrendModifier(int side) {
      // A pitcher rating of 45 gives a neutral 0, 90 gives +100, and the result is floored at -40,
      // so the batter's hit chance never drops below 60% of its base.
      int modifier = simPitcherEra[side] * 100 / 45 - 100;
      if(modifier < -40) {
         modifier = -40;
      }

      return modifier;
   }

   private static void finishSimulatedGame() {
      int row = 9 + pitcherSlots[1];
      // inningsPerGame * 100 is divided by column 20 first, so integer truncation happens before the
      // multiply; a zero column 20 would throw.
      pitcherStats[row][19] = (short)(inningsPerGame * 100 / pitcherStats[row][20] * pitcherStats[row][21]);
      row = 0 + pitcherSlots[0];
      pitcherStats[row][19] = (short)(inningsPerGame * 100 / pitcherStats[row][20] * pitcherStats[row][21]);
      restoreStamina();
      advanceRotation();
      recordGameScore();
      if(gameMode >= 3) {
         savePlayoffSeries();
         addToPlayoffStats();
      } else {
         saveSeasonSchedule();
         addToSeasonStats();
         updateTally();
      }

      simRunners = null;
      simPitcherEra = null;
   }

   /**
    * The runner in the given slot scores; side is the batting side, and fieldingSide is taken as the
    * fielding side for the lead check and morale.
    */
   private static void releaseSlot(int slot, int batter, int pitcherRow, int side) {
      batterStats[batter][25]++;
      batterStats[simRunners[slot]][20]++;
      simRunners[slot] = -1;
      if(teamRuns[side] < 99) {
         // Pitchers of record are updated only when the run ties the game or gives the lead, not when
         // the side was already ahead.
         boolean wasAhead = teamRuns[side] > teamRuns[fieldingSide];
         teamRuns[side]++;
         if(!wasAhead) {
            updatePitchersOfRecord(fieldingSide, side);
         }
      }

      pitcherStats[pitcherRow][21]++;
   }

   private static void releaseAllSlots(int batter, int pitcherRow, int side) {
      if(simRunners[0] != -1) {
         releaseSlot(0, batter, pitcherRow, side);
      }

      if(simRunners[1] != -1) {
         releaseSlot(1, batter, pitcherRow, side);
      }

      if(simRunners[2] != -1) {
         releaseSlot(2, batter, pitcherRow, side);
      }

   }

   private static void newGame() {
      System.gc();
      simRunners = new int[3];
      simPitcherEra = new int[2];
      loadMatchTeams(true);
      resetMatchForNewGame();

      for(int side = 0; side < 2; ++side) {
         if(matchTeams[side] != userTeam) {
            // Index 8 of a lineup is the starting pitcher slot, offset by 11 into the side's unit
            // block.
            lineups[side][8] = (byte)(11 + rotationPositions[matchTeams[side]]);
         }

         // A 5% chance per side swaps one random lineup position for unit 8, 9 or 10.
         if(Math.abs(gameRandom.nextInt() % 100) < 5) {
            lineups[side][Math.abs(gameRandom.nextInt() & 7)] = (byte)(8 + Math.abs(gameRandom.nextInt() % 3));
         }
      }

      countGamesPlayed();
   }

   private static void resetMatchForNewGame() {
      clearSlots();
      resetStats();
      resetMatch();
      awaySide = 0;
      homeSide = 1;
      // The side given by awaySide bats first; homeSide fields.
      battingSide = awaySide;
      fieldingSide = homeSide;
      stateTick = 0;
   }

   private static void resetStats() {
      for(int row = batterStats.length - 1; row >= 0; --row) {
         for(int column = 18; column < 29; ++column) {
            batterStats[row][column] = 0;
         }
      }

      for(int row = pitcherStats.length - 1; row >= 0; --row) {
         for(int column = 17; column < 27; ++column) {
            // Column 25 is pitcher stamina, refilled from column 8 of seasonPitcherStats; all other match
            // columns start at zero.
            pitcherStats[row][column] = column == 25?seasonPitcherStats[row][8]:0;
         }
      }

   }

   private static void clearSlots() {
      for(int slot = 0; slot < simRunners.length; ++slot) {
         simRunners[slot] = -1;
      }

   }

   private static boolean hasSaveFlag(int recordId) {
      if(storageFull) {
         return false;
      }

      byte[] flags = readSaveRecord(1);
      // Record 1 holds one presence byte per record id, so record id n maps to index n - 1; a
      // missing store reads as absent.
      return flags != null && flags[recordId - 1] != 0;
   }

   private static boolean saveExists() {
      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("GLBBSave", false)).closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void clearSaveFlags(int first, int last) {
      byte[] flags = readSaveRecord(1);

      for(int recordId = first; recordId <= last; ++recordId) {
         // This assumes record 1 exists; readSaveRecord returns null when it cannot be read.
         flags[recordId - 1] = 0;
      }

      writeSaveRecord(1, flags, flags.length);
   }

   private static boolean writeSaveRecord(int recordId, byte[] data, int length) {
      if(storageFull) {
         return false;
      }

      byte[] flags;
      (flags = readSaveRecord(1))[recordId - 1] = 1;

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("GLBBSave", false)).setRecord(1, flags, 0, flags.length);
         store.setRecord(recordId, data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static byte[] readSaveRecord(int recordId) {
      byte[] data = null;

      try {
         RecordStore store;
         data = (store = RecordStore.openRecordStore("GLBBSave", false)).getRecord(recordId);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   private static void saveGame() {
      if(gameMode == 0) {
         return;
      }

      saveSettings();
      // The fixed layout is: fields at 0..44, inning runs at 45..64, scores at 65..68, then 11
      // shorts per batter row and 10 per pitcher row, followed by the variable-length lists. Record ids
      // 3, 14 and 8 hold the three save slots and must match loadGame.
      byte[] data = new byte[1360];
      byte[] lengths = new byte[4];
      if(benchPlayers != null) {
         if(benchPlayers[0] != null) {
            lengths[0] = (byte)benchPlayers[0].length;
         }

         if(benchPlayers[1] != null) {
            lengths[1] = (byte)benchPlayers[1].length;
         }
      }

      if(bullpenIds != null) {
         if(bullpenIds[0] != null) {
            lengths[2] = (byte)bullpenIds[0].length;
         }

         if(bullpenIds[1] != null) {
            lengths[3] = (byte)bullpenIds[1].length;
         }
      }

      data[0] = matchTeams[0];
      data[1] = matchTeams[1];
      data[2] = (byte)halfInning;
      data[3] = (byte)inningsPerGame;
      data[4] = (byte)seasonYear;
      data[5] = (byte)ballCount;
      data[6] = (byte)strikeCount;
      data[7] = (byte)outCount;
      data[8] = fixtures[0];
      data[9] = fixtures[1];
      data[10] = (byte)(userBatting?1:0);
      data[11] = (byte)battingSide;
      data[12] = (byte)fieldingSide;
      data[13] = (byte)homeSide;
      data[14] = (byte)awaySide;
      data[15] = uniformPalettes[0];
      data[16] = uniformPalettes[1];
      System.arraycopy(lineups[0], 0, data, 17, 9);
      System.arraycopy(lineups[1], 0, data, 26, 9);
      data[35] = pitcherSlots[0];
      data[36] = pitcherSlots[1];
      data[37] = winningPitchers[0];
      data[38] = winningPitchers[1];
      data[39] = losingPitchers[0];
      data[40] = losingPitchers[1];
      data[41] = prevWinningPitchers[0];
      data[42] = prevWinningPitchers[1];
      data[43] = prevLosingPitchers[0];
      data[44] = prevLosingPitchers[1];
      System.arraycopy(fontWidths, 0, data, 45, 20);
      // Shorts are written two bytes each, in the order loadGame reads them back low byte first.
      int offset = writeShortLE(data, writeShortLE(data, 65, teamRuns[0]), teamRuns[1]);

      for(int row = 0; row < batterStats.length; ++row) {
         for(int column = 18; column < 29; ++column) {
            offset = writeShortLE(data, offset, batterStats[row][column]);
         }
      }

      for(int row = 0; row < pitcherStats.length; ++row) {
         for(int column = 17; column < 27; ++column) {
            offset = writeShortLE(data, offset, pitcherStats[row][column]);
         }
      }

      refreshBaseRunners();

      for(int index = 0; index < 3; ++index) {
         // An empty base is stored as -1 and otherwise holds that runner actor's playerId.
         data[offset++] = baseRunners[index] == 0?-1:(byte)actorSlots[baseRunners[index]].playerId;
      }

      for(int index = 0; index < 4; ++index) {
         // Lengths are one signed byte each, so every list must hold at most 127 entries to read
         // back as positive.
         byte[][] source = index < 2?benchPlayers:bullpenIds;
         data[offset++] = lengths[index];
         if(lengths[index] > 0) {
            System.arraycopy(source[index & 1], 0, data, offset, lengths[index]);
            offset += lengths[index];
         }
      }

      // When userLineup is null nothing is written and offset stays, yet loadGame reads 18 bytes.
      if(userLineup != null) {
         System.arraycopy(userLineup, 0, data, offset, 18);
         offset += 18;
      }

      data[offset++] = (byte)skyTheme;
      data[offset++] = (byte)controlMode;
      data[offset] = (byte)(fastPlay?1:0);
      if(gameMode == 1) {
         writeSaveRecord(3, data, data.length);
      } else if(gameMode == 4) {
         writeSaveRecord(14, data, data.length);
      } else {
         writeSaveRecord(8, data, data.length);
      }

      System.gc();
   }

   private static void loadGame(boolean full) {
      byte[] data;
      if((data = readSaveRecord(gameMode == 1?3:(gameMode == 4?14:8))) != null) {
         int offset = 0;
         if(full) {
            matchTeams[0] = data[offset++];
            matchTeams[1] = data[offset++];
            loadMatchTeams(true);
            halfInning = data[offset++];
            inningsPerGame = data[offset++];
            seasonYear = data[offset++];
            ballCount = data[offset++];
            strikeCount = data[offset++];
            outCount = data[offset++];
            fixtures[0] = data[offset++];
            fixtures[1] = data[offset++];
            userBatting = data[offset++] == 1;
            battingSide = data[offset++];
            fieldingSide = data[offset++];
            homeSide = data[offset++];
            awaySide = data[offset++];
            uniformPalettes[0] = data[offset++];
            uniformPalettes[1] = data[offset++];
            // Fixed offsets are used here, and offset is advanced in step so the reads after it
            // line up with the saved layout.
            System.arraycopy(data, 17, lineups[0], 0, 9);
            offset += 9;
            System.arraycopy(data, 26, lineups[1], 0, 9);
            offset += 9;
            pitcherSlots[0] = data[offset++];
            pitcherSlots[1] = data[offset++];
            winningPitchers[0] = data[offset++];
            winningPitchers[1] = data[offset++];
            losingPitchers[0] = data[offset++];
            losingPitchers[1] = data[offset++];
            prevWinningPitchers[0] = data[offset++];
            prevWinningPitchers[1] = data[offset++];
            prevLosingPitchers[0] = data[offset++];
            prevLosingPitchers[1] = data[offset++];
            System.arraycopy(data, 45, fontWidths, 0, 20);
            offset += 20;
            teamRuns[0] = (short)((data[65] & 255) + ((data[66] & 255) << 8));
            offset += 2;
            teamRuns[1] = (short)((data[67] & 255) + ((data[68] & 255) << 8));
            offset += 2;

            for(int row = 0; row < batterStats.length; ++row) {
               for(int column = 18; column < 29; ++column) {
                  batterStats[row][column] = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                  offset += 2;
               }
            }

            for(int row = 0; row < pitcherStats.length; ++row) {
               for(int column = 17; column < 27; ++column) {
                  pitcherStats[row][column] = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                  offset += 2;
               }
            }

            for(int index = 0; index < 3; ++index) {
               // These are the stored ap values or -1 placed back into baseRunners, not the original
               // indices.
               baseRunners[index] = data[offset++];
            }

            for(int index = 0; index < 4; ++index) {
               byte length = data[offset++];
               byte[][] target = index < 2?benchPlayers:bullpenIds;
               if(length > 0) {
                  target[index & 1] = new byte[length];
                  System.arraycopy(data, offset, target[index & 1], 0, length);
                  offset += length;
               } else {
                  target[index & 1] = null;
               }
            }

            userLineup = new byte[18];
            System.arraycopy(data, offset, userLineup, 0, 18);
            offset += 18;
            skyTheme = data[offset++];
            setTheme(skyTheme);
            controlMode = data[offset++];
            fastPlay = data[offset] != 0;
            // These flags come from bytes 7 and 8 of the game record, which hold outCount and
            // fixtures[0] there.
            autoReplay = data[7] != 0;
            cameraMode = data[8];
         } else {
            // A partial load restores only the team choices and side order.
            matchTeams[0] = data[0];
            matchTeams[1] = data[1];
            homeSide = data[13];
            awaySide = data[14];
            uniformPalettes[0] = data[15];
            uniformPalettes[1] = data[16];
         }

         System.gc();
      }
   }

   private static void saveSettings() {
      byte[] settings = new byte[9];
      settings[0] = (byte)soundVolume;
      settings[1] = (byte)musicVolume;
      // This reduces to tipsEnabled with shownTipsMask at zero or below.
      settings[2] = (byte)(tipsEnabled && (!tipsEnabled || shownTipsMask <= 0)?1:0);
      settings[3] = (byte)controlMode;
      settings[4] = (byte)(fastPlay?1:0);
      settings[7] = (byte)(autoReplay?1:0);
      settings[5] = (byte)(promoVisited?1:0);
      settings[6] = vibrationMode;
      settings[8] = cameraMode;
      writeSaveRecord(2, settings, settings.length);
   }

	private static void createPlayoffStatsRecord() {
		byte[] r = new byte[4960];
		if (gameMode == 4) {
			if (!hasSaveFlag(13))
				writeSaveRecord(13, r, r.length);
		} else {
			if (!hasSaveFlag(10))
				writeSaveRecord(10, r, r.length);
		}

		System.gc();
	}

	private static void createStandingsRecord() {
		if (hasSaveFlag(5))
			return;

		byte[] r = new byte[4 * 5 * 3];
		writeSaveRecord(5, r, r.length);

		System.gc();
	}

	private static void savePlayoffSeries() {
		byte[] r = new byte[123 + 82];
		packPlayoffSeries(r, true);
		if (gameMode == 4) {
			writeSaveRecord(12, r, r.length);
			readSaveRecord(12);
		} else
			writeSaveRecord(7, r, r.length);
		System.gc();
	}

	// mode true copies playoffSeries into the buffer, false restores it from the buffer
	private static void packPlayoffSeries(byte a[], boolean mode) {
		int length = 0;

		// The byte order, round, then series, then game, then five fields, must match in both
		// directions, or the restore reads fields into the wrong games.
		for (int i = 0; i < 3; ++i) {
			for (int x = 0; x < playoffSeries[i].length; ++x)
				for (int y = 0; y < playoffSeries[i][x].length; ++y)
					for (int k = 0; k < 5; ++k) {
						if (mode)
							a[length++] = playoffSeries[i][x][y][k];
						else
							playoffSeries[i][x][y][k] = a[length++];
					}
		}

		if (!mode) {
			playoffTeams = new byte[8];
			sortOrder = new short[8];
			short[] s = new short[8];
			for (int i = 0; i < 8; ++i) {
				// The loop steps i twice per pass, so slot i>>1 gives two entries: i=0,1 come from
				// playoffSeries[0][0], i=2,3 from playoffSeries[0][1], and so on up to 8.
				s[i++] = (short) playoffSeries[0][i >> 1][0][0];
				s[i] = (short) playoffSeries[0][i >> 1][0][1];
			}
			// sortAscending is raised only around this sort, so sortShortsByKey can tell this call apart
			// from the plain cursor sort.
			sortAscending = true;
			sortShortsByKey(s);
			sortAscending = false;

			for (int i = 0; i < 8; ++i)
				playoffTeams[i] = (byte) s[i];
			// sortOrder was allocated above only for this pass and is released before the gc.
			sortOrder = null;
			System.gc();
		}
	}

	private static void saveSeasonHeader() {
		byte[] r = new byte[50];
		r[0] = (byte) seasonLength;
		r[1] = (byte) seasonYear;
		r[2] = (byte) inningsPerGame;
		r[3] = (byte) seasonDay;
		r[4] = (byte) dayGameIndex;
		r[5] = (byte) userTeam;
		r[6] = (byte) gameMode;
		r[7] = (byte) playoffRound;
		r[8] = (byte) playoffSeriesIndex;
		r[9] = (byte) playoffDay;
		r[10] = teamInPlayoffs;

		writeShortLE(r, 11, bestPitcher);
		writeShortLE(r, 13, bestBatter);

		System.arraycopy(pitchingRotation, 0, r, 15, 5);

		System.arraycopy(rotationPositions, 0, r, 20, 30);

		if (gameMode == 4)
			writeSaveRecord(11, r, r.length);
		else
			writeSaveRecord(6, r, r.length);
		System.gc();
	}

	private static void loadSeasonHeader() {
		int id = 6;

		if (gameMode == 4)
			id = 11;

		if (hasSaveFlag(id)) {
			byte[] r = readSaveRecord(id);
			seasonLength = r[0];
			seasonYear = r[1];
			inningsPerGame = r[2];
			seasonDay = r[3];
			dayGameIndex = r[4];
			userTeam = r[5];
			gameMode = r[6];
			playoffRound = r[7];
			playoffSeriesIndex = r[8];
			playoffDay = r[9];
			teamInPlayoffs = r[10];

			// The high byte is taken signed, so a stored value whose top bit is set reads back
			// negative; writeShortLE stores the low byte at the lower offset.
			bestPitcher = (r[11] & 0xFF) + (r[12] << 8);
			bestBatter = (r[13] & 0xFF) + (r[14] << 8);

			pitchingRotation = new byte[5];
			System.arraycopy(r, 15, pitchingRotation, 0, 5);
			rotationPositions = new byte[30];
			System.arraycopy(r, 20, rotationPositions, 0, 30);
			System.gc();
		}
	}

	private static void saveSeasonSchedule() {
		byte[] r = new byte[10 * 15 * 29];

		int length = 0;
		for (int i = 0; i < seasonLength; ++i)
			for (int x = 0; x < 15; ++x)
				for (int y = 0; y < 5; ++y)
					r[length++] = seasonSchedule[i][x][y];

		writeSaveRecord(4, r, r.length);

		System.gc();
	}

	private static void addToSeasonStats() {
		for (int i = 0; i < 2; ++i) {
			byte[] r = readSaveRecord(9);

			// Side 0 uses batterStats rows 0..19 and pitcherStats rows from 0; side 1 uses rows 20..39
			// and pitcherStats rows from 9.
			int row = i * 20;
			int col = i * 9;

			// each selection owns a 620-byte block in the record
			patchCells(row, col, matchTeams[i] * 620, r);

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
				writeShortLE(r, offset, ((r[offset] & 0xFF) + ((r[offset + 1] & 0xFF) << 8)) + (int) batterStats[rowStart + row][col]);
				offset += 2;
			}
			// Only rows 11..19 carry pitcher columns; row 11 maps to pitcherStats[colStart], so each
			// side reads nine pitcherStats rows.
			if (row >= 11) {
				for (int col = 17; col < 17 + 10; ++col) {
					// Column 19 is never written but still advances the offset, so its two bytes
					// keep whatever the record held.
					if (col != 19)
						writeShortLE(r, offset,
							col == 25 ? pitcherStats[colStart + (row - 11)][col] :
							((r[offset] & 0xFF) + ((r[offset + 1] & 0xFF) << 8)) + pitcherStats[colStart + (row - 11)][col]);
					offset += 2;
				}
				// After the ten pitcher columns, offset-14 is column 20 and offset-12 is column 21;
				// the result goes to offset-16, column 19. For example, inningsPerGame 2, a column-21
				// total of 30 and column 20 at 40 store 2*30*100/40 = 150.
				int total = ((r[offset - 12] & 0xFF) + ((r[offset - 12 + 1] & 0xFF) << 8));
				// A zero divisor stores 0 rather than dividing.
				writeShortLE(r, offset - (2 * 8), ((r[offset - 14] & 0xFF) + ((r[offset - 14 + 1] & 0xFF) << 8)) == 0 ?
					0 :
					((inningsPerGame * total) * 100) / (((r[offset - 14] & 0xFF) + ((r[offset - 14 + 1] & 0xFF) << 8))));
			}
		}
	}

	private static void addToPlayoffStats() {
		int id = 10;
		if (gameMode == 4)
			id = 13;

		if (hasSaveFlag(id)) {
			byte[] r = readSaveRecord(id);

			for (int i = 0; i < 2; ++i) {
				int row = i * 20;
				int col = i * 9;

				for (int j = 0; j < 8; ++j) {
					// The block is located by matching the side's selection in lookup, so its
					// index comes from the sorted order restored by packPlayoffSeries. If the selection is
					// not among the eight entries, that side is skipped.
					if (playoffTeams[j] == matchTeams[i]) {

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
			if (teamRuns[0] > teamRuns[1])
				r[2 * matchTeams[0] + 1 - 1] += 1;
			else
				r[2 * matchTeams[1] + 1 - 1] += 1;
			p = (byte) (2 * matchTeams[0] + 1);
			if (teamRuns[0] > teamRuns[1])
				p = (byte) (2 * matchTeams[1] + 1);
			r[p] += 1;

			writeSaveRecord(5, r, r.length);
			System.gc();
		}
	}

	private static void runLeadersLoadStep(boolean mode, boolean cpuFirst) {
		if (!screenDrawn) {
			drawScreenFrame(0);
			screenDrawn = true;
		}
		drawProgressBar(12 * 8, 5, 0xD60000, false);

		// Loading is spread over successive calls, one case per frame, with the progress bar
		// redrawn each time. Frame 0 and values past 5 only redraw.
		switch ((stateTick++)) {
		case 1:
			for (int i = 86; i < 116; ++i)
				requestResource(i);
			requestResource(223);
			break;

		case 2:
			updateResources();
			break;

		case 3:
			extraTime = mode;

			if (extraTime) {
				leaderColumnMax[0] = 7;
				columnOffsets[0] = -1;
				leaderRowCount = cpuFirst ? 72 : 270;
				leaderColumnBase = 17;
			} else {
				leaderColumnMax[0] = 9;
				columnOffsets[0] = -1;
				leaderRowCount = cpuFirst ? 160 : 600;
				leaderColumnBase = 18;
			}

			// The scroll limit leaves six visible rows: the list shows rows 0..rowWidth-1, six at
			// a time.
			listSizes[0] = (short) (leaderRowCount - 6);
			// Both modes set the cursor to -1 and make that the lower bound, so the first column
			// is the one used for index -1.
			leaderColumnMin[0] = columnOffsets[0];

			break;

		case 4:
			sortOrder = identityOrder(leaderRowCount);

			initStatTables(cpuFirst);
			break;

		case 5:
			cursorRows[0] = (byte) (listTops[0] = 0);
			screenDrawn = false;
			appSubState = cpuFirst ? (byte) 28 : (byte) 27;
			break;
		}
	}

	private static void updateLeadersTable(boolean advanceBoard) {
		if (!screenDrawn) {
			drawScreenFrame(1);
			drawLeadersTable(advanceBoard);

			screenDrawn = true;
		}

		if ((keysPressed & 0x80020) != 0) {
			if (cursorRows[0] == 0) {
				// The cursor clamps at cursorMin; it moves left only once the window offset is
				// back to 0.
				columnOffsets[0] = --columnOffsets[0] < leaderColumnMin[0] ? leaderColumnMin[0] : columnOffsets[0];
			} else
				--cursorRows[0];
			screenDrawn = false;
		} else if ((keysPressed & 0x100080) != 0) {
			// Past cursorMax the cursor stays put and the two-column window shifts instead, at
			// most by one.
			if (++columnOffsets[0] > leaderColumnMax[0]) {

				++cursorRows[0];
				if (cursorRows[0] >= 2)
					cursorRows[0] = 1;
				columnOffsets[0] = leaderColumnMax[0];
			}

			screenDrawn = false;
		} else if ((keysPressed & 0x40008) != 0) {
			listTops[0] -= 3;
			listTops[0] = listTops[0] < 0 ? 0 : listTops[0];

			screenDrawn = false;
		} else if ((keysPressed & 0x200200) != 0) {
			listTops[0] += 3;
			listTops[0] = listTops[0] > listSizes[0] ? listSizes[0] : listTops[0];

			screenDrawn = false;
		} else if ((keysPressed & 0x410040) != 0) {
			// An index of -1 selects the leading column, which is handled separately from the
			// numbered columns.
			if (((columnOffsets[0] + cursorRows[0]) == -1)) {
				if (extraTime)
					fillPitcherKeys(-1, leaderRowCount, true);
				else
					fillBatterKeys(-1, leaderRowCount, true);
			} else {
				// Only column 19 in alternate mode raises sortAscending for the sort that follows.
				sortAscending = extraTime && (leaderColumnBase + columnOffsets[0] + cursorRows[0]) == 19;
				if (extraTime)
					fillPitcherKeys(leaderColumnBase + columnOffsets[0] + cursorRows[0], leaderRowCount, false);
				else
					fillBatterKeys(leaderColumnBase + columnOffsets[0] + cursorRows[0], leaderRowCount, false);
			}

			sortShortsByKey(sortKeys);
			sortAscending = false;

			listTops[0] = 0;

			screenDrawn = false;
		} else if ((keysPressed & 0x8000) != 0) {

			// The same fields are nulled twice. This is harmless because the second pass only
			// repeats the first.
			seasonBatterStats = null;
			seasonPitcherStats = null;

			// Free the leader table data
			sortKeys = null;
			sortOrder = null;
			menuIds = null;

			seasonBatterStats = null;

			seasonPitcherStats = null;

			for (int i = 86; i < 116; ++i)
				releaseResource(i);
			releaseResource(223);

			// Reload resources
			updateResources();

			menuCursor[0] = 0;
			screenDrawn = false;
			setState(3, 42);
		}
	}

	private static void drawLeadersTable(boolean animateTransition) {
		drawStripedRows(3, 29, 121, 10, 6);
		drawScrollbar(64, 13, 99, 0, 0, false, false);

		for (int i = 0; i <= 2; ++i)
			screenGraphics.drawLine(58 + (22 * i), 29, 58 + (22 * i), 29 + 60);

		if (cursorRows[0] != 1)
			actors[7].paintModule(screenGraphics, 10, 120, 10, 0);
		if (columnOffsets[0] != leaderColumnMin[0])
			actors[7].paintModule(screenGraphics, 10, 76, 10, 1);

		drawTextLine(getString(14614546), 29, 21, 2, 1, screenGraphics);
		drawTextLine(getString(14614547), 69, 21, 2, 1, screenGraphics);
		drawTextLine(getString(14549054), 102, 11, 2, 1, screenGraphics);

		String ind = "", prgrs = "", outcome = "";
		int height = 20, count = 0;

		if (extraTime) {
			height = 9;
			count = 11;
		}

		for (int i = 0; i < 6; ++i) {
			ind += (i + listTops[0] + 1) + ".|";
			// Rows hold player row ids; dividing by height (20, or 9 with extraTime) gives the team.
			// With animateTransition set, the team index is first mapped through playoffTeams.
			int group = animateTransition ? playoffTeams[sortOrder[i + listTops[0]] / height]
				: (sortOrder[i + listTops[0]] / height);
			int result = 7602206 + group;
			prgrs += getString(count + (sortOrder[i + listTops[0]] % height) % 20 + ((group + 86) << 16)) + "|";
			outcome += getString(result) + "|";
		}

		drawTextLine(ind, 4, 31, 2, 0, screenGraphics);

		drawTextLine(prgrs, 19, 31, 2, 0, screenGraphics);

		drawTextLine(outcome, 61, 31, 2, 0, screenGraphics);

		drawLeaderColumns(72 + 11, 21);
	}

	private static void drawLeaderColumns(int x, int y) {
		int index = columnOffsets[0];

		for (int i = 0; i < 2; ++i) {
			int ind = leaderColumnBase + index;

			String prefix = "";
			if (index == (columnOffsets[0] + cursorRows[0]))
				prefix = "^";

			if (extraTime)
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

			drawTextLine(prefix, x - 2 + ((i * 22) + 11), y, 2, 1, screenGraphics);

			String s = "";

			for (int j = 0; j < 6; ++j) {

				if (index == -1)
					if (!extraTime)
						s += formatAverage(sortOrder[j + listTops[0]]);
					else
						s += seasonBatterStats[(20 * (sortOrder[j + listTops[0]] / 9)) + (11 + sortOrder[j + listTops[0]] % 9)][0];
				else if (extraTime) {
					if (ind == 19)
						s += formatDecimal(seasonPitcherStats[sortOrder[j + listTops[0]]][index], true);
					else
						s += seasonPitcherStats[sortOrder[j + listTops[0]]][index];
				} else
					s += seasonBatterStats[sortOrder[j + listTops[0]]][index];

				s += "|";
			}

			drawTextLine(s, x + ((i * 22)), y + 10, 2, 0, screenGraphics);

			index++;
		}
	}

	private static boolean tryFinishSeasonDay() {
		for (int i = 0; i < 15; ++i)
			if (seasonSchedule[seasonDay][i][2] != 1)
				return false;

		seasonDay++;

		return true;
	}

	private static boolean advanceWorld() {
		for (int i = 0; i < playoffSeries[playoffRound].length; ++i)
			if (playoffSeries[playoffRound][i][playoffDay][2] != 1)
				return false;

		seasonDay++;
		playoffDay++;

		if (isPlayoffRoundComplete()) {
			playoffDay = 0;
			// A series is won when one side reaches the win count: 3 in the first round and
			// 4 in later rounds.
			byte left1 = 3;
			if (playoffRound > 0)
				left1 = 4;

			byte[] temp = new byte[2];

			for (int i = 0; i < playoffSeries[playoffRound].length; i += 2) {
				for (int j = 0; j < 2; ++j) {
					if (countPlayerWins(playoffSeries[playoffRound][i + j], 0) >= left1)
						temp[j] = playoffSeries[playoffRound][i + j][0][0];
					else
						temp[j] = playoffSeries[playoffRound][i + j][0][1];
				}

				// Each pair of series i and i+1 feeds one series in the next round. Games 2..4 get
				// the two winners swapped, so in those games home and away are reversed.
				for (int j = 0; j < playoffSeries[playoffRound + 1][i >> 1].length; ++j) {
					if (j >= 2 && j <= 4) {
						playoffSeries[playoffRound + 1][i >> 1][j][0] = temp[1];
						playoffSeries[playoffRound + 1][i >> 1][j][1] = temp[0];
					} else {
						playoffSeries[playoffRound + 1][i >> 1][j][0] = temp[0];
						playoffSeries[playoffRound + 1][i >> 1][j][1] = temp[1];
					}
				}
			}

			playoffRound++;
			savePlayoffSeries();
		}

		return true;
	}

	private static boolean isSeriesDecided(byte[][] grid) {
		byte p1 = 3;
		if (playoffRound > 0)
			p1 = 4;
		if (countPlayerWins(grid, 0) != p1 && countPlayerWins(grid, 1) != p1)
			return false;

		return true;
	}

	private static boolean isPlayoffRoundComplete() {
		for (int i = 0; i < playoffSeries[playoffRound].length; ++i)
			if (!isSeriesDecided(playoffSeries[playoffRound][i]))
				return false;

		// Completing round 2 (the final) bumps playoffRound to 3 and returns false, so no winners
		// are promoted past the final.
		if (playoffRound == 2) {
			playoffRound++;
			return false;
		}

		return true;
	}

	private static void recordGameScore() {
		// Game modes 3 and above (the playoffs) record into playoffSeries; lower modes record into
		// the season schedule.
		if (gameMode >= 3) {
			if (playoffSeries == null)
				loadPlayoffSeries();

			// The scores go into fields 3 and 4 and field 2 is set to 1 to mark the cell done.
			// tryFinishSeasonDay and advanceWorld test that flag.
			playoffSeries[playoffRound][playoffSeriesIndex][playoffDay][3] = (byte) teamRuns[awaySide];
			playoffSeries[playoffRound][playoffSeriesIndex][playoffDay][4] = (byte) teamRuns[homeSide];

			playoffSeries[playoffRound][playoffSeriesIndex][playoffDay][2] = 1;
		} else {
			if (seasonSchedule == null)
				loadSeasonSchedule();

			seasonSchedule[seasonDay][dayGameIndex][3] = (byte) teamRuns[awaySide];
			seasonSchedule[seasonDay][dayGameIndex][4] = (byte) teamRuns[homeSide];

			seasonSchedule[seasonDay][dayGameIndex][2] = 1;
		}
	}

  private static void initSeasonSetupMenu() {
    requestResource(213);
    requestResource(222);
    updateResources();

    int items = 4;
    int titleId;
    if (gameMode == 4) {
      items = 3;
      titleId = 14549049;
    } else {
      titleId = 14548993;
    }
    screenTitle = getString(titleId);

    menuLabels = new String[items];
    menuChoices = new String[items][];
    menuValues = new byte[items];

    fillMenuRow(0, 14286893, 14286894, 14286897);
    menuValues[0] = (byte) seasonYear;

    fillMenuRow(1, 14286890, 14286891, 14286892);
    menuValues[1] = (byte) controlMode;

    fillMenuRow(2, 13959176, 13959177, 13959180);
    selectGameLengthOption(2);

    if (gameMode != 4) {
      fillMenuRow(3, 14548997, 14548998, 14548999);

      if (seasonLength == 58) {
        menuValues[3] = 1;
      }
    }

    menuCursor[0] = 0;
    stateTick = 0;
    screenDrawn = false;
    appSubState = 19;
  }

  private static void updateSeasonSetupMenu() {
    drawScreenFrame(65537);

    drawMenuList(2, 58, 124, 12, true, null);
    handleChoiceMenuKeys();
    if ((keysPressed & 0x410040)
      != 0) {
      playSound(9, false);
      if (gameMode != 4) {
        seasonLength = Integer.parseInt(menuChoices[3][menuValues[3]]);
      }
      seasonYear = menuValues[0];
      controlMode = menuValues[1];
      inningsPerGame = Integer.parseInt(menuChoices[2][menuValues[2]].substring(0, 1));

      screenDrawn = false;
      appSubState = 20;
    } else if ((keysPressed & 0x8000) != 0) {
      playSound(10, false);
      releaseSeasonData(true);
      setState(2, 1);
    }
  }

  private static void openSeasonTeamSelect() {
    initTeamSelect();
    appSubState = 21;

  }
  private static void updateSeasonTeamSelect() {

    updateTeamSelect();

  }

  private static void startSeasonCreation() {
    stateTick = -2;
    appSubState = 23;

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
      int index = Math.abs(gameRandom.nextInt() % (x + 1));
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
      int index = Math.abs(gameRandom.nextInt() % (x + 1));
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

    screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    drawScreenFrame(0);
    screenDrawn = true;
    drawProgressBar(58, 35, 13959194, false);
    System.gc();

    int slot = 0;
    if (stateTick == -1) {
      pitchingRotation = new byte[] { 0, 1, 2, 3, 4 };

      rotationPositions = new byte[30];
      // 18600 bytes is 30 blocks of 620, matching the row * 620 stride used by writeTeamStaminaBlock.
      fontWidths = new byte[18600];
      for (slot = 0;
             slot < 30; slot++) {
        requestResource(117 + slot);
      }

      updateResources();
    } else if (stateTick >= 0) {
      if (stateTick < 30) {
        // Row and resource slot are the same here; loadPartAssets passes a different slot for the
        // same row.
        writeTeamStaminaBlock(fontWidths, stateTick, stateTick);
      } else if (stateTick == 30) {
        writeSaveRecord(9, fontWidths, fontWidths.length);
      } else {
        switch (stateTick) {
          case 31: {
            for (slot = 0;
                   slot < 30; ++slot) {
              releaseResource(117 + slot);
            }
            updateResources();
            break;
          }
          case 32:
            createStandingsRecord();
            break;
          case 33: {
            seasonSchedule = new byte[seasonLength][15][5];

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
            if (seasonLength == 58) {
              loops = 2;
            }
            // A second pass is only made when seasonLength is 58, filling rows 29 to 57 with a
            // freshly shuffled copy; frames is sized by seasonLength, so any other count above 29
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
                  seasonSchedule[b * 29 + r][p2[p]][0] =
                    p1[p == 0 ? 0 :
                      (r + p - 1) % 29 + 1];
                  seasonSchedule[b * 29 + r][p2[p]][1] =
                    p1[(28 - p + r) % 29 + 1];
                }
              }
            }
            break;
          }
          case 34:
            resetSeasonProgress();
            teamInPlayoffs = 0;
            bestPitcher = -1;
            bestBatter = -1;
            saveSeasonHeader();
            break;
          case 35:
            saveSeasonSchedule();
            // The buffer is dropped before leaving for state 24 so the collector can reclaim it.
            fontWidths = null;
            System.gc();
            appSubState = 24;
            break;
          default:
            break;
        }
      }
    }
    ++stateTick;
  }

  /**
   * Writes 9 groups into row's 620-byte block, starting at row * 620 + 242 and stepping 38 before
   * and 4 after each group, e.g. row 1 starts its first group at 900.
   */
  private static void writeTeamStaminaBlock(byte buf[], int row, int slot) {
    loadTeamRoster(false, slot, 0, false);

    int f = 0;
    int index = row * 620 + 242;
    for (int i = 0; i < 9; i++) {
      index += 38;

      writeShortLE(buf, index, pitcherStats[f++][6] * 5);
      index += 4;
    }
  }

  /**
   * Builds an 18-byte table: entries 0..8 are indices, entries 9..17 take column 10 of the first
   * nine cards, then slots 8 and 17 are overridden.
   */
  private static void buildDefaultLineup() {
    userLineup = new byte[18];
    byte i = 0;
    for (i = 0;
           i < 9; i++) {
      userLineup[i] = i;
      userLineup[i + 9] = (byte) batterStats[i][10];
    }
    userLineup[8] = 11;
    userLineup[17] = 1;
    if (gameMode >= 2) {
      // In game mode 2 and above entry 8 is shifted by the user team's current rotation
      // pitcher, so pitchingRotation and rotationPositions must already be loaded.
      userLineup[8] += pitchingRotation[rotationPositions[userTeam]];
    }
  }

  /**
   * Picks two halves of four playoff teams from 30 ranked teams, using divisions 0..2 for the first
   * half and 3..5 for the second.
   */
  private static void setupBoard() {

    createPlayoffStatsRecord();
    if (gameMode == 4) {
      sortOrder = identityOrder(30);
      shuffleShorts(sortOrder, 30);
    } else {
      rankTeams(2);
    }

    byte teamNames[][] = {
      { -1, -1, -1, -1 }, { -1, -1, -1, -1 }};

    byte groups[] = { -1, -1, -1, -1, -1, -1 };
    int p1 = 0;
    int p2 = 0;
    for (int i = 0; i < 30; i++) {
      // groups has six entries, so TEAM_DIVISIONS values must be within 0..5.
      if (groups[TEAM_DIVISIONS[sortOrder[i]]] == -1) {
        // first card seen of each group
        groups[TEAM_DIVISIONS[sortOrder[i]]] = (byte) sortOrder[i];
        if (TEAM_DIVISIONS[sortOrder[i]] < 3) {
          if (teamNames[0][p1] == -1) {
            teamNames[0][p1] = (byte) sortOrder[i];
            p1++;
            // Capping at 2 means later first-of-group cards only fill index 2 if it is still -1;
            // index 3 is left for a repeated group.
            if (p1 > 2) {
              p1 = 2;
            }
          }
        } else {
          if (teamNames[1][p2] == -1) {
            teamNames[1][p2] = (byte) sortOrder[i];
            p2++;
            if (p2 > 2) {
              p2 = 2;
            }
          }
        }
      } else {
        if (TEAM_DIVISIONS[sortOrder[i]] < 3) {
          if (teamNames[0][3] == -1) {
            teamNames[0][3] = (byte) sortOrder[i];
          }
        } else {
          if (teamNames[1][3] == -1) {
            teamNames[1][3] = (byte) sortOrder[i];
          }
        }
      }
    }
    // Only in game mode 4 are the teams shuffled, not ranked, so the user's team may be missing and is
    // forced into a random place in its half.
    if (gameMode == 4) {
      // make sure the chosen team is in its half
      if (TEAM_DIVISIONS[userTeam] < 3) {
        ensureUserInBracket(teamNames[0]);
      } else {
        ensureUserInBracket(teamNames[1]);
      }
    }
    allocatePlayoffSeries();
    // Each of the four brackets i takes a pair from half i / 2; pair i & 1 pairs index 0 with 3 or
    // 1 with 2.
    for (int i = 0; i < playoffSeries[0].length; i++) {
      byte v1 = teamNames[i >> 1][i & 1];
      byte v2 = teamNames[i >> 1][3 - (i & 1)];

      if (v1 == userTeam || v2 == userTeam) {
        teamInPlayoffs = 1;
      }
      for (int j = 0; j < playoffSeries[0][i].length; j++) {
        // Games 2 and 3 list v1 first and games 0, 1 and 4 list v2 first, so home and away
        // switch over the five games of the series.
        if (j >= 2 && j != 4) {
          playoffSeries[0][i][j][0] = v1;
          playoffSeries[0][i][j][1] = v2;
        } else {
          playoffSeries[0][i][j][0] = v2;
          playoffSeries[0][i][j][1] = v1;
        }
      }
    }
    savePlayoffSeries();
    loadPlayoffSeries();
    // State 75 keeps the bracket data; otherwise it is dropped together with the deal arrays to
    // free memory.
    if (appSubState != 75) {
      playoffSeries = null;
    }
    seasonBatterStats = null;
    sortOrder = null;
    sortKeys = null;
    System.gc();

  }

  private static void ensureUserInBracket(byte teamNames[]) {
    boolean present = false;
    for (int row = 0; row < teamNames.length; row++) {
      if (teamNames[row] == userTeam) {
        present = true;
        break;
      }
    }
    if (!present) {
      // random & 3 is already 0..3, so any of the four slots may be replaced, including a team
      // already placed.
      teamNames[Math.abs(gameRandom.nextInt() & 3)] = (byte) userTeam;
    }
  }

  /**
   * Three rounds: four series of five games, two semifinals of seven and one final of seven, each
   * game holding five bytes.
   */
  private static void allocatePlayoffSeries() {
    playoffSeries = new byte[3][][][];

    playoffSeries[0] = new byte[4][5][5];

    playoffSeries[1] = new byte[2][7][5];

    playoffSeries[2] = new byte[1][7][5];
  }

  private static void initSeasonHub() {
    requestResource(222);
    requestResource(213);

    if (nearestActor == null) {
      nearestActor = loadLayer(38, 0, false);
    }

    requestResource(218);
    requestResource(219);
    requestResource(116);
    updateResources();

    loadSeasonHeader();

    matchTeams[1] = 0;

    if (gameMode != 4) {
      screenTitle = getString(14549004);
      loadSeasonSchedule();
    } else {
      screenTitle = getString(14549048);
    }

    int tbx = 0;

    // Once all season days are played, the menu is built for the playoffs; otherwise the season
    // list is used.
    if (seasonDay >= seasonLength) {
      int gc = 0;
      int menuLen = gameMode == 4 ? 6 : 9;

      userPlayoffGamePlayed = 0;
      if (gameMode >= 3) {
        teamInPlayoffs = 0;
        loadPlayoffSeries();
        if (playoffRound <= 2) {
          collectOpenSeries();
          for (int i = 0; i < leagueRound; i++) {
            if (playoffSeries[playoffRound][openSeries[i]][0][0] == userTeam
              || playoffSeries[playoffRound][openSeries[i]][0][1] == userTeam) {
              if ((playoffSeries[playoffRound][openSeries[i]][playoffDay][2] == 1)) {
                userPlayoffGamePlayed = 1;
              }
              teamInPlayoffs = 1;
              break;
            }
          }
        }
      }
      if (playoffRound > 2) {
        menuLabels = new String[menuLen - 3];
      }
      else if (teamInPlayoffs == 0) {
        menuLabels = new String[menuLen - 2];
        menuLabels[gc++] = getString(14549007);
      }
      else {
        int pk = 0;
        int mk = 3;
        if (gameMode >= 3 &&
          userPlayoffGamePlayed == 1) {
          menuLabels = new String[menuLen - 1];
          pk = 1;
          mk = 2;
        } else {
          if (playoffRound == 2) {
            clinchMask = computeClinchMask(playoffSeries[2][0]);
            if (clinchMask > 0) {
              menuLen--;
            }
          }
          menuLabels = new String[menuLen];
          int unlockIndex = 8;
          if (gameMode == 4) {
            unlockIndex = 14;
          }
          if (hasSaveFlag(unlockIndex)) {
            menuLabels[gc++] = getString(14549005);
            tbx = 1;
          }
        }
        // With a bonus result in the final, the second entry is skipped so option ids stay aligned
        // with the index remapping in updateSeasonHub.
        for (; tbx < mk; tbx++) {
          if (playoffRound == 2) {
            clinchMask = computeClinchMask(playoffSeries[2][0]);
            if (mk == 3 && clinchMask > 0 && tbx == 1) {
              continue;
            }
          }
          menuLabels[gc++] = getString(14549006 + tbx + pk);
        }
      }

      menuLabels[gc++] = getString(14549034) + " " + getString(14549035);
      menuLabels[gc++] = getString(14549038);

      menuLabels[gc++] = getString(14549011);

      if (gameMode != 4) {
        menuLabels[gc++] = getString(14549036);
        menuLabels[gc++] = getString(14549033) + " " + getString(14549010);
        menuLabels[gc] = getString(14549037);
        if (gameMode != 3) {
          // Game mode 2 builds the bracket now and jumps straight to state 61 with progress -2,
          // skipping the normal menu tail.
          setupBoard();
          playoffSeries = null;
          System.gc();
          screenDrawn = false;
          stateTick = -2;
          appSubState = 61;
          return;
        }
        loadPlayoffSeries();
      }
    } else {
      int offset = 0;
      if (hasUserPlayedToday()) {
        menuLabels = new String[5];
        offset = 1;
      } else {
        menuLabels = new String[6];
        if (hasSaveFlag(8)) {
          menuLabels[0] = getString(14549005);
          tbx = 1;
        }
      }
      for (; tbx < menuLabels.length; tbx++) {
        menuLabels[tbx] = getString(14549006 + tbx + offset);
      }
    }
    if (gameMode >= 3 && playoffSeries == null) {
      loadPlayoffSeries();
    }
    menuCursor[0] = 0;
    screenDrawn = false;
    setBackBufferLayout(0);

    appSubState = 25;
  }

  /**
   * Same stepped loading as loadStageData but for the 8 resources listed in playoffTeams, using save
   * record 10.
   */
  private static void loadPartAssets() {

    screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    drawScreenFrame(0);
    screenDrawn = true;
    drawProgressBar(58, 8, 13959194, false);
    System.gc();

    if (stateTick >= 0) {
      if (stateTick == 0) {
        fontWidths = readSaveRecord(10);
      } else if (stateTick == 8) {
        writeSaveRecord(10, fontWidths, fontWidths.length);

        // Returns early so the record write and the release step happen on separate calls.
        ++stateTick;
        return;
      } else if (stateTick == 9) {
        fontWidths = null;
        int tx = 0;
        for (tx = 0; tx < 8; tx++) {
          releaseResource(117 + playoffTeams[tx]);
        }
        updateResources();

        appSubState = 45;
        return;
      }

      // playoffTeams maps row progress to the resource slot; only rows 1..7 reach here besides row 0
      // after loading.
      int st = playoffTeams[stateTick];

      writeTeamStaminaBlock(fontWidths, stateTick, st);
    } else if (stateTick == -1) {
      for (int ty = 0; ty < 8; ty++) {
        requestResource(117 + playoffTeams[ty]);
      }

      updateResources();
    }
    ++stateTick;
  }

  /**
   * True when the user's team is in a game of the current season day whose field 2 (played) is 1.
   */
  private static boolean hasUserPlayedToday() {
    for (int row = 0; row < 15; row++) {
      if (seasonSchedule[seasonDay][row][2] == 1) {
        if (seasonSchedule[seasonDay][row][0] == userTeam || seasonSchedule[seasonDay][row][1] == userTeam) {
          return true;
        }
      }
    }
    return false;
  }

  private static void updateSeasonHub() {
    drawScreenFrame(65537);
    drawMenuList(2, 58, 124, 9, false, null);
    moveCursor(786472, 3146368);
    if ((keysPressed & 0x410040)
      != 0) {
      playSound(9, false);
      if (gameMode == 2) {
        int actionIndex = menuCursor[0];
        if (hasUserPlayedToday()) {
          actionIndex++;
        }
        if (playoffRound == 2) {
          clinchMask = computeClinchMask(playoffSeries[2][0]);
          if (clinchMask > 0 && actionIndex >= 1 &&
            teamInPlayoffs == 1) {
            actionIndex++;
          }
        }
        // actionIndex is menuCursor shifted by the entries hidden for this state, so cases must
        // match the menu built in initSeasonHub.
        switch (actionIndex) {
          case 0:
            appSubState = 35;
            break;
          case 1:
            appSubState = 43;
            break;
          case 2:
            appSubState = 65;
            break;
          case 3:
            appSubState = 37;
            break;
          case 4:
            appSubState = 39;
            break;
          case 5:
            appSubState = 41;
            break;
        }
      } else {
        int actionIndex = menuCursor[0];
        // Game modes 3 and above hide different leading entries, adding 3, 1 or 2, or 1 to reach
        // the same action numbering.
        if (gameMode >= 3) {
          if (playoffRound > 2) {
            actionIndex += 3;
          }
          else if (teamInPlayoffs == 0) {
            actionIndex++;
            if (actionIndex >= 2) {
              actionIndex++;
            }
          }
          else if (userPlayoffGamePlayed == 1) {
            actionIndex++;
          }
        }
        if (playoffRound == 2) {
          clinchMask = computeClinchMask(playoffSeries[2][0]);
          if (clinchMask > 0 && actionIndex >= 1 &&
            teamInPlayoffs == 1) {
            actionIndex++;
          }
        }
        switch (actionIndex) {
          case 0:
            appSubState = 35;
            break;
          case 1:
            appSubState = 43;
            break;
          case 2:
            appSubState = 65;
            break;
          case 3:
            appSubState = 51;
            break;
          case 4:
            appSubState = 53;
            break;
          case 5:
            appSubState = 41;
            break;
          case 6:
            appSubState = 47;
            break;
          case 7:
            appSubState = 39;
            break;
          case 8:
            appSubState = 37;
            break;
        }
      }
    } else if ((keysPressed & 0x8000) != 0) {
      playSound(10, false);
      releaseSeasonData(true);
      setState(2, 1);
    }
  }

  private static void setupUserGame() {
    screenTitle = getString(14549032);
    matchTeams[0] = (byte) userTeam;
    int e = 0;
    if (gameMode == 2) {
      for (; e < 15; e++) {
        if (seasonSchedule[seasonDay][e][0] == userTeam) {
          matchTeams[1] =
            seasonSchedule[seasonDay][e][1];
          soundEnabled = true;
          homeSide = 1;
          break;
        } else if (seasonSchedule[seasonDay][e][1] == userTeam) {
          matchTeams[1] =
            seasonSchedule[seasonDay][e][0];
          soundEnabled = false;
          homeSide = 0;
          break;
        }
      }
    } else {
      collectOpenSeries();
      clinchMask = 0;
      if (playoffRound == 2) {
        clinchMask = computeClinchMask(playoffSeries[2][0]);
      }
      // If userTeam is not in any slot, e ends at leagueRound and openSeries[e] may run past the
      // filled order.
      for (; e < leagueRound; e++) {
        if (playoffSeries[playoffRound][openSeries[e]][playoffDay][0] == userTeam) {
          matchTeams[1] =
            playoffSeries[playoffRound][openSeries[e]][playoffDay][1];
          soundEnabled = true;
          homeSide = 1;
          break;
        } else if (playoffSeries[playoffRound][openSeries[e]][playoffDay][1] ==
          userTeam) {
          matchTeams[1] =
            playoffSeries[playoffRound][openSeries[e]][playoffDay][0];
          soundEnabled = false;
          homeSide = 0;
          break;
        }
      }
      playoffSeriesIndex = openSeries[e];
    }

    uniformPalettes[0] = teamUniforms[userTeam];
    uniformPalettes[1] = teamUniforms[matchTeams[1]];
    // The home side's uniform palette index is raised by one.
    uniformPalettes[homeSide == 0 ? 0 : 1]++;

    dayGameIndex = e;
    awaySide = homeSide == 1 ? 0 : 1;

    fieldingSide = homeSide;
    battingSide = awaySide;
    screenDrawn = false;
    releaseSeasonData(false);
    stateTick = 0;
    setTheme(-1);
    if (((gameMode == 2 || gameMode == 3) &&
      hasSaveFlag(8)) ||
      (gameMode == 4 &&
        hasSaveFlag(14))) {
      appSubState = 14;
    } else {
      appSubState = 13;
    }
  }

  // bit 0: the user's side has 3 wins, bit 1: the opponent's side has 3 wins
  private static int computeClinchMask(byte sides[][]) {
    int result = 0;
    if (sides[0][1] == userTeam) {
      if (countPlayerWins(sides, 1) == 3) {
        result = 1;
      }
      if (countPlayerWins(sides, 0) != 3) {
        return result;
      }
    } else {
      if (countPlayerWins(sides, 0) == 3) {
        result = 1;
      }
      if (countPlayerWins(sides, 1) != 3) {
        return result;
      }
    }
    result |= 2;
    return result;
  }

  private static void initManageTeamMenu() {
    requestResource(222);
    requestResource(213);
    updateResources();
    menuLabels = new String[2];
    screenTitle = getString(14549016);
    int _r = 0;
    for (_r = 0;
           _r < menuLabels.length; _r++) {
      menuLabels[_r] = getString(
        14549017 + _r);
    }
    menuCursor[0] = 0;
    screenDrawn = false;
    appSubState = 66;
  }

  private static void updateManageTeamMenu() {
    drawScreenFrame(65537);
    drawMenuList(2, 58, 124, 12, false, null);

    moveCursor(786472,
      3146368);
    if ((keysPressed & 0x410040) != 0) {
      playSound(9, false);
      matchTeams[0] = (byte) userTeam;
      if (menuCursor[0] == 0) {

        appSubState = 67;

      } else {

        appSubState = 69;

      }
    } else if ((keysPressed & 0x8000) != 0) {
      System.gc();
      playSound(10, false);
      screenDrawn = false;
      menuCursor[0] = 0;
      appSubState = 24;

    }
  }

  private static void initRosterEditor(boolean rotation) {
    requestResource(222);
    requestResource(213);
    requestResource(116);
    updateResources();

    // Assets are loaded fresh only when neither backup nor extra data is present.
    loadMatchTeams(benchPlayers == null && bullpenIds == null);
    if (userLineup == null) {
      buildDefaultLineup();
    }

    screenTitle = getString(14549016);

    resetDualListMenu();
    if (rotation) {
      listSizes[0] = 5;
      listSizes[1] = 4;
      appSubState = 70;
    } else {
      listSizes[0] = 9;
      listSizes[1] = 3;
      appSubState = 68;
    }
  }

    /**
     * Draws and runs the two-column lineup/rotation swap screen. The frame is redrawn only while
     * screenDrawn is false; any handled key clears it so the next call repaints. pickedRow holds
     * the left-column index picked as the swap source, or -1 when nothing is picked.
     */
    private static void updateRosterEditor(boolean rotating) {
        int panelX, panelY, panelW, panelH;
        byte[] freeSlots = null;
        boolean hasSlots;

        if (!screenDrawn) {
            drawScreenFrame(131073);
            int headerH = rotating ? 13 : 16;
            int rightW = 60;
            if (rotating) {
                panelW = 124;
                panelY = headerH + 35;
                panelX = 2;
                freeSlots = findSparePitchers();
                int leftH   = drawSwapOutColumn (3,                headerH, rightW, pitchingRotation, "ROTATION", true);
                int rightH  = drawReservesColumn (3 + rightW +   2, headerH, rightW, freeSlots, 11);
                panelH = Math.max(leftH, rightH);
                hasSlots = true;
            } else {
                panelW = 120;
                panelY = headerH + 35;
                panelX = 4;
                int leftH   = drawSwapOutColumn (3,                headerH, rightW, userLineup, "LINEUP", false);
                int rightH  = drawReservesColumn (3 + rightW +   2, headerH, rightW, benchPlayers[0], 0);
                panelH = Math.max(leftH, rightH);
                hasSlots = false;
            }
            drawRatingsPanel(panelX, panelY, panelW, panelH, hasSlots);
            screenDrawn = true;
        }
        handleSwapListKeys(rotating);
        // Confirm keys. On the left column the first press picks the source and the second swaps
        // it with the cursor row; on the right column one press swaps the picked row with the
        // chosen bench entry.
        if ((keysPressed & (0x410000 | 0x000040)) != 0) {
            if (rotating)
                freeSlots = findSparePitchers();

            if (focusedColumn == 1) {
                byte b;

                // right column active
                if (rotating) {
                    b = freeSlots[menuCursor[1]];
                    freeSlots[menuCursor[1]] = pitchingRotation[pickedRow];
                    pitchingRotation[pickedRow] = b;
                    int index;
                    // When findLineupSlotForPosition(1) finds a row, its name byte and userLineup entry follow the
                    // new rotation value, offset by 11 as in the label lookup of drawSwapOutColumn.
                    if ((index = findLineupSlotForPosition(1)) >= 0) {
                        lineups[0][index] = (byte)(11 + b);
                        userLineup[index] = lineups[0][index];
                    }
                } else {
                    b = benchPlayers[0][menuCursor[1]];
                    // userLineup holds unit ids at [i] and a per-row flag at [i + 9]. A unit whose
                    // stat [10] is 1 forces the flag: it becomes 1 if the outgoing unit had stat 0
                    // and 0 otherwise, so the flag tracks who is entering the row.
                    int n = userLineup[pickedRow];
                    int ok = 0;
                    int starter = 0;
                    if (batterStats[n][10] == 1)
                        ok = 1;
                    else if (batterStats[n][10] == 0)
                        starter = 1;
                    n = b;
                    if (batterStats[n][10] == 1)
                        ok = 1;
                    benchPlayers[0][menuCursor[1]] = userLineup[pickedRow];
                    userLineup[pickedRow] = (byte)n;
                    if (starter != 0) {
                        if (ok != 0) {
                            userLineup[pickedRow + 9] = 1;
                        }
                    }
                    else if (ok != 0) {
                        userLineup[pickedRow + 9] = 0;
                    }
                }
                // After a bench swap the right column rewinds to its top and focus returns to the
                // left column, with the cursor on the row just filled.
                listTops[1] = 0;
                cursorRows[1] = 0;
                menuCursor[1] = 0;

                menuCursor[0] = pickedRow;
                // The visible window is min(listSizes[0], 1) rows high, so it scrolls to the
                // swapped row whenever that row is outside it, clamped to the last valid offset.
                if (menuCursor[0] < listTops[0] || menuCursor[0] >= listTops[0] + Math.min((int) listSizes[0], 1)) {
                    listTops[0] = (short)Math.min(pickedRow, listSizes[0] - 1);
                }
                cursorRows[0] = (byte)(menuCursor[0] - listTops[0]);

                pickedRow = -1;
                focusedColumn = 0;
            } else {
                byte b;
                if (pickedRow == -1) {
                    pickedRow = menuCursor[0];
                } else if (rotating) {
                    b = pitchingRotation[pickedRow];
                    pitchingRotation[pickedRow] = pitchingRotation[menuCursor[0]];
                    pitchingRotation[menuCursor[0]] = b;
                    pickedRow = -1;
                } else {
                    b = userLineup[pickedRow];
                    userLineup[pickedRow] = userLineup[menuCursor[0]];
                    userLineup[menuCursor[0]] = b;
                    // A left-column swap moves the per-row flag in step with the unit, so each id
                    // keeps the flag stored nine entries after it.
                    b = userLineup[pickedRow + 9];
                    userLineup[pickedRow + 9] = userLineup[menuCursor[0] + 9];
                    userLineup[menuCursor[0] + 9] = b;
                    pickedRow = -1;
                }
            }
            screenDrawn = false;
        } else if (gameMode >= 2 && (keysPressed & 32768) != 0) {
            System.gc();
            playSound(10, false);
            // The season header keeps the rotation; the hub reads it back on every entry.
            saveSeasonHeader();
            screenDrawn = false;
            menuCursor[0] = 0;
            appSubState = 65;
        } else {
            if ((keysPressed & 32768) != 0) {
                playSound(10, false);
                releaseResource(222);
                setState(appState, 48+8+16);
            }
        }
    }

    /**
     * Collects the values 0..8 that appear in none of pitchingRotation[0..4], in ascending order. At
     * most four fit, so five distinct entries in that range must be held in pitchingRotation; a
     * duplicate or out-of-range entry leaves room for a fifth free value and overflows the array.
     * Unfilled tail entries stay 0.
     */
    private static byte[] findSparePitchers() {
        byte[] unused = new byte[4];
        int k = 0;
        for (int i = 0; i < 9; i++) {
            int n;
            for (n = 0; n < 5; n++) {
                if (pitchingRotation[n] == i)
                    break;
            }
            if (n >= 5)
                unused[k++] = (byte)i;
        }
        return unused;
    }

    private static void scrollUp() {
        // The highlight row moves first; past the top of the window the window scrolls, but only
        // while the list cursor is above index 0. The list cursor is clamped at 0.
        if (--cursorRows[focusedColumn] < 0) {
            if (menuCursor[focusedColumn] > 0)
                listTops[focusedColumn]--;
            cursorRows[focusedColumn] = 0;
        }
        if (--menuCursor[focusedColumn] < 0) {
            menuCursor[focusedColumn] = 0;
        }
        screenDrawn = false;
    }

    private static void scrollDown(int steps) {
        // Moves down within a window of min(count, steps) rows. At the window's bottom the offset
        // grows while it stays below count - n, so with count 5 and n 1 the offset stops at 4. The
        // cursor is clamped to count - 1.
        int n = Math.min(listSizes[focusedColumn], steps);
        if (++cursorRows[focusedColumn] >= n) {
            if (listTops[focusedColumn] < listSizes[focusedColumn] - n)
                listTops[focusedColumn]++;
            cursorRows[focusedColumn]--;
        }
        if (++menuCursor[focusedColumn] >= listSizes[focusedColumn]) {
            menuCursor[focusedColumn]--;
        }
        screenDrawn = false;
    }

    private static void handleSwapListKeys(boolean rotating) {
        if ((keysPressed & (0x40000 | 0x0008)) != 0) {
            scrollUp();
            return;
        }
        if ((keysPressed & (0x200000 | 0x00200)) != 0) {
            scrollDown(1);
            return;
        }
        // Switching columns needs a picked source row. On the lineup screen a source unit whose
        // stat [10] is 1 cannot go to the bench.
        if ((keysPressed & (0x180000 | 0x0000a0)) != 0 && pickedRow != -1) {
            int ok = 1;
            if (!rotating) {
                int n = userLineup[pickedRow];
                if (batterStats[n][10] == 1)
                    ok = 0;
            }

            if (ok != 0) {
                focusedColumn = (focusedColumn == 0 ? 1 : 0);
                screenDrawn = false;
            }
        }
    }

    /**
     * Returns the value under the left cursor, or -1 when the right column has focus. Only one row
     * is built per call, since n is capped at 1, starting from listTops[0]; rows are joined
     * with '|' so drawTextLine puts them on separate lines.
     */
    private static int drawSwapOutColumn(int x, int y, int w, byte[] items, String title, boolean isRotation) {
        int currentVal = -1;
        String str = "";
        String str2 = "";
        String str3 = "";
        int n = 1;
        if (items != null) {
            // A null list draws the placeholder text and still reserves one row for the highlight
            // checks below.
            if ((n = items.length) > 1)
                n = 1;

            for (int i = listTops[0]; i < listTops[0] + n; i++) {
                str3 += (i + 1) + ".|";
                if (isRotation) {
                    // On screen 28 the rotation entries are left blank until pitcherSlots[0] is
                    // set.
                    if (matchState != 28 || pitcherSlots[0] != -1) {
                        str += rosterNames[11 + items[i]];
                        str2 += "P|";
                        if (menuCursor[0] == i)
                            currentVal = 11 + items[i];
                    }
                } else {
                    str2 += (
                            matchState == 27 ?
                                    getPositionName(userLineup[fixtures[0] + 9]) :
                            matchState == 29 ?
                                    "(" + findRunnerByPlayerId(items[i]).currentBase + "B)" :
                                    getPositionName(items[i + 9]));

                    str2 += "|";
                    str += rosterNames[items[i]];
                    if (menuCursor[0] == i)
                        currentVal = items[i];
                }
                str += "|";
            }
        } else {
            str = getString(14024708);
        }

        drawTitledFrame(screenGraphics, x, y, w, 39, 0, title, 1, true);

        if (focusedColumn == 0) {
            drawVerticalBar(screenGraphics, x + 5, y + 9 * cursorRows[0] + 20 - 1, w - 10, 9);
        }

        int n2;
        // The picked source row gets a filled highlight only when it falls inside the visible
        // window.
        if (pickedRow >= 0 && (n2 = pickedRow - listTops[0]) >= 0 && n2 < n) {
            screenGraphics.setColor(15777792);
            screenGraphics.fillRect(x + 5, y + 9 * n2 + 20 - 1, w - 10, 9);
        }

        setFontMetrics(-1, 3, 9);

        if (matchState == 29)
            drawTextLine(str, x + 5, y + 20, 2, 0, screenGraphics);
        else {
            drawTextLine(str3, 9, y + 20, 2, 0, screenGraphics);
            drawTextLine(str, 18, y + 20, 2, 0, screenGraphics);
        }

        drawTextLine(str2, x + w - 5 - 2, y + 20, 2, 2, screenGraphics);
        drawScrollbar(x + (w >> 1) - 1, y, y + 39 - 4, 0, 1, false, false);

        if (focusedColumn == 0)
            return currentVal;
        return -1;
    }

    private static int drawReservesColumn(int x, int y, int w, byte[] lineup, int labelBase) {
        int currentVal = -1;
        String str = getString(14024709);
        int n2 = 0;
        if (lineup != null) {
            str = "";
            int n3;
            if ((n3 = lineup.length) > 1)
                n3 = 1;
            for (int i = listTops[1]; i < listTops[1] + n3; i++) {
                str += rosterNames[labelBase + lineup[i]] + "|";
            }
        }

        drawTitledFrame(screenGraphics, x, y, w, 39, 0, getString(14024710), 1, true);
        if (lineup != null && focusedColumn == 1) {
            currentVal = labelBase + lineup[menuCursor[1]];
            drawVerticalBar(screenGraphics, x + 5, y + 9 * cursorRows[1] + 19, w - 10, 9);
        } else {
            // With no bench list, focus is forced back to the left column so the swap code never
            // indexes a missing right list.
            focusedColumn = 0;
        }
        drawTextLine(str, x + 5 + 1, y + 19 + 1, 2, 0, screenGraphics);
        drawScrollbar(x + (w >> 1) - 1, y, y + 39 - 4, 1, 1, false, false);

        return currentVal;
    }

    private static void drawRatingsPanel(int x, int y, int w, int h, boolean isBatter) {
        if (isBatter) {
            int n5 = 0;
            screenGraphics.setClip(x, y, w, 51 + 18 + 8);
            drawFrame(screenGraphics, x, y, w, 58, 0, false);

            int n6 = 5;
            int value;
            int n8;
            // h comes in as a rotation value offset by 11; removing it turns it back into a row of
            // pitcherStats and seasonPitcherStats.
            h -= 11;

            if (matchState == 28 && pitcherSlots[0] == h)
                value = pitcherStats[pathStep][25];
            else if (gameMode <= 1)
                value = pitcherStats[h][6] * n6;
            else
                value = seasonPitcherStats[h][8];

            // value spans 0..stat*5, where n6 is 5; doubled over 5 gives a bar length, so value 50
            // gives 20 pixels out of the 41-pixel gauge.
            n8 = (value << 1) / n6;         // bar length
            y += 6;

            for (int i = 0; i < n6; i++) {
                if (i == 0) {           // total
                    String s;
                    drawTextLine(getString(14024714), x + 6, y, 2, 0, screenGraphics);
                    drawRatingBar(x + 48, y, 41, 7, n8);
                    s = "" + value;
                    s = s + "/" + pitcherStats[h][6]  * n6;
                    drawTextLine(s, x + 92, y, 2, 0, screenGraphics);
                } else {
                    String s;
                    int n10;
                    // Slot index 8 means no entry for this line, and the line is left blank while
                    // still taking its row space.
                    if ((n10 = findNthPitch(i, h)) != 8) {
                        drawTextLine(getString(14024715 + n10), x + 6, y, 2, 0, screenGraphics);
                        drawRatingBar(x + 48, y, 41, 7, pitcherStats[h][7 + n10]  << 1);
                        s = "" + pitcherStats[h][7 + n10] * n6;
                        drawTextLine(s, x + 92, y, 2, 0, screenGraphics);
                    }
                }
                y += 9;
            }
        } else {
            int n11;
            String s;
            s = rosterNames[h] + "  -  ";
            s += getString(((n11 = batterStats[h][15]) == 0 ? 14352416 : 14352415));

            screenGraphics.setClip(x, y, w, 71);
            drawFrame(screenGraphics, x, y + 2, w, 51, 0, false);
            y += 10;
            for (int i = 0; i < 4; i++) {
                drawTextLine(getString(14352411 + i), x + 8, y, 2, 0, screenGraphics);
                drawRatingBar(x + 48, y - 1, 41, 7, batterStats[h][11 + i] << 1);
                drawTextLine(batterStats[h][11 + i] * 5 + "", x + 92, y, 2, 0, screenGraphics);

                y += 9;
            }
        }
    }

    private static void drawScrollbar(int x, int y, int bottom, int which, int total, boolean up, boolean down) {
        // Clip is reset to the full 128x116 play area before and after, so the arrow clips do not
        // leak into later drawing.
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(16777215);
        x -= 4;

        // The up arrow shows when the list is scrolled; the down arrow shows while more than total
        // entries remain below. When down is set, the background is repainted under each arrow
        // first.
        if (up || listTops[which] > 0) {
            if (down) {
                screenGraphics.setClip(x, y - 1, 10, 8);
                screenGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            actors[7].paintModule(screenGraphics, 10, x, y, 8);
        }

        if (up || listTops[which] < listSizes[which] - total) {
            if (down) {
                screenGraphics.setClip(x, bottom - 7, 10, 8);
                screenGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            actors[7].paintModule(screenGraphics, 10, x, bottom - 6, 4);
        }

        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void initScheduleScreen() {
        screenTitle = null;

        listTops[0] = 0;

        // The cursor falls back to 0 when the saved row is beyond seasonLength.
        menuCursor[0] =
                seasonDay >= seasonLength
                        ? 0
                        : seasonDay;
        listSizes[0] = (short)15;

        screenDrawn = false;

        appSubState = 38;
    }

    private static void updateScheduleScreen() {
        if (!screenDrawn) {
            drawScreenFrame(1);
            drawScheduleDay();
            screenDrawn = true;
        }

        drawDateLabel(64, 2, menuCursor[0] + 1, true);

        if ((keysPressed & (0x80000 | 0x020)) != 0) {
            // Left and right wrap the list cursor around seasonLength entries and reset the page
            // only when no wrap happens. Up and down page listTops within 0..9.
            if (--menuCursor[0] < 0) {
                menuCursor[0] = seasonLength - 1;
            } else {
                listTops[0] = 0;
            }

            screenDrawn = false;
            return;
        }

        if ((keysPressed & (0x100000 | 0x0080)) != 0) {
            if (++menuCursor[0] >= seasonLength)
                menuCursor[0] = 0;
            else
                listTops[0] = 0;
            screenDrawn = false;
            return;
        }

        if ((keysPressed & (0x200000 | 0x0200)) != 0) {
            if (++listTops[0] > 9) {
                listTops[0]--;
            }
            screenDrawn = false;
            return;
        }

        if ((keysPressed & (0x40000 | 0x0008)) != 0) {
            if (--listTops[0] < 0) {
                listTops[0] = 0;
            }
            screenDrawn = false;
            return;
        }

        if ((keysPressed & 0x8000) != 0) {
            playSound(10, false);
            System.gc();
            screenDrawn = false;
            menuCursor[0] = 0;
            appSubState = 24;
        }
    }

    private static void drawDateLabel(int x, int y, int index, boolean withShadow) {
        String str = formatDateLabel(index);

        if (withShadow)
            drawSelectionArrows(str, x, y, 4, -1, true, true, true, false);

        drawTextLine(str, x, y, 2, 1, screenGraphics);
    }

    private static void drawScheduleDay() {
        String[] stats = {"", "", ""};
        for (int i = listTops[0]; i < listTops[0] + 6; i++) {
            stats = appendGameResultLine(seasonSchedule[menuCursor[0]][i], stats);
        }

        drawFrame(screenGraphics, 2, 10, 124, 76, 0, true);

        setSmallFont();

        // The side columns sit half the centre text's width plus 4 pixels away from the x = 64
        // centre line. Centre, right and left alignments 1, 2 and 0 match drawTextBlock's anchor
        // argument.
        int offset = (indexOfName(stats[1]) >> 1) + 4;

        drawTextBlock(stats[1], 64, 22, 2, 1, false);
        drawTextBlock(stats[0], 64 - offset, 22, 2, 2, false);
        drawTextBlock(stats[2], 64 + offset, 22, 2, 0, false);

        drawScrollbar(64, 10, 86, 0, 6, false, false);
    }

    private static void initSeriesScreen() {
        requestResource(212);
        updateResources();
        screenTitle = getString(14549038);
        menuLabels = new String[3];
        menuLabels[0] = getString(14549000);
        menuLabels[1] = getString(14549001);
        menuLabels[2] = getString(14549002);

        menuCursor[0] = 0;
        menuValues = new byte[1];
        menuChoices = new String[1][];
        menuChoices[0] = new String[2];
        menuChoices[0][0] = getString(13893636) + " " + getString(13893638);
        menuChoices[0][1] = getString(13893637) + " " + getString(13893638);
        menuValues[0] = 0;
        menuCursor[1] = 0;
        screenDrawn = false;
        appSubState = 54;
    }

    private static void drawSeriesScoreGrid(int x, int y, int w, int h, int columns) {
        screenGraphics.setColor(10040064);

        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        screenGraphics.drawRect(x, y, w, h);

        // Integer division means the last cell also takes the remainder, for example 100 pixels
        // over 3 columns gives cells of 33, 33 and 34.
        int cellW = w / columns;
        int midY = h >> 1;

        int offset2 = 0;
        for (int col = 1; col < columns; col++) {
            offset2 += cellW;
            screenGraphics.drawLine(x + offset2, y, x + offset2, y + h);
        }

        screenGraphics.drawLine(x, y + midY, x + w, y + midY);
    }

    private static void updatePlayoffSeriesScreen() {
        if (!screenDrawn) {
            drawScreenFrame(1);
            drawTextLine(menuLabels[menuCursor[0]], 64,
                    14, 2, 1, screenGraphics);
            if (menuCursor[1] == 0)
                drawSelectionArrows(menuLabels[menuCursor[0]], 64,
                        14, 4, -1, true, false, true, false);
            setFontMetrics(-1, 3, 12);
            byte xPos = 25;
            int rowHeight = 39;
            byte cols = 7;
            if (menuCursor[0] != 0)
                xPos = 10;
            if (menuCursor[0] != 2) {
                if (menuCursor[0] == 0)
                    cols = 5;
                rowHeight = 39;
            } else {
                rowHeight = 0;
            }
            int startY = 25;
            if (menuCursor[0] == 0) {
                int y = startY - 1;
                drawTextLine(menuChoices[0][menuValues[0]], 64,
                        y, 2, 1, screenGraphics);
                if (menuCursor[1] == 1)
                    drawSelectionArrows(menuChoices[0][menuValues[0]],
                                  64, startY, 4, -1, true, false, true, false);
            }
            if (menuCursor[0] == 1) {
                drawTextLine(
                             (new StringBuffer())
                                     .append(getString(13893636))
                                     .append(" ")
                                     .append(
                                             getString(13893638))
                                     .toString(), 64, 24, 2, 1,
                             screenGraphics);
                drawTextLine(
                        (new StringBuffer())
                                .append(getString(13893637))
                                .append(" ")
                                .append(
                                        getString(13893638))
                                .toString(), 64, 24 + rowHeight, 2,
                        1, screenGraphics);
            }
            if (menuCursor[0] == 2) {
                drawTextLine(getString(14549002),
                        64, 24, 2, 1, screenGraphics);
            }
            int i, k;
            if (menuCursor[0] != 0) {
                i = 0;
                k = playoffSeries[menuCursor[0]].length;
            } else {
                // two rows per selected option
                i = menuValues[0] << 1;
                k = (menuValues[0] + 1) << 1;
            }
            // For option 0 the range covers only the two rows of the selected option: menuValues
            // 1 gives rows 2 and 3; other pages draw every row of the page.
            for (int l = i; l < k; l++) {
                int i1 = -10;
                // Odd rows are shifted down by rowHeight, so rows pair up as top and bottom; on
                // page 2 rowHeight is 0 and both rows of a pair share one line.
                int j1 = (l & 1) * rowHeight;
                drawSeriesScoreGrid(xPos + 20 - 10, 36 + j1, cols * 12, 24, cols);
                byte byte0 = playoffSeries[menuCursor[0]][l][0][0];
                byte byte1 = playoffSeries[menuCursor[0]][l][0][1];
                for (int k2 = 0; k2 < playoffSeries[menuCursor[0]][l].length;
                     k2++) {
                    // Entries are skipped unless field 2 is 1 and at least one of fields 3 and 4
                    // is non-zero.
                    if (playoffSeries[menuCursor[0]][l][k2][2] != 1 ||
                        playoffSeries[menuCursor[0]][l][k2][3] == 0 &&
                        playoffSeries[menuCursor[0]][l][k2][4] == 0)
                        continue;
                    // Scores are printed in the order of the row's first entry, so fields 3 and 4
                    // are swapped when this entry lists its teams the other way round.
                    if (byte0 == playoffSeries[menuCursor[0]][l][k2][0])
                        drawTextBlock((new StringBuffer())
                                .append(playoffSeries[menuCursor[0]][l][k2][3])
                                .append("|")
                                .append(playoffSeries[menuCursor[0]][l][k2][4])
                                .toString(), xPos + 26 + i1, 38 + j1, 2, 1,
                                false);
                    else
                        drawTextBlock((new StringBuffer())
                                .append(playoffSeries[menuCursor[0]][l][k2][4])
                                .append("|")
                                .append(playoffSeries[menuCursor[0]][l][k2][3])
                                .toString(), xPos + 26 + i1, 38 + j1, 2, 1,
                                false);
                    // Each score column advances 12 pixels, matching the cols * 12 panel width.
                    i1 += 12;
                }
                String s1 = "";
                String s2;
                // A row whose first entry has both team bytes zero is shown as "?|?".
                if (playoffSeries[menuCursor[0]][l][0][0] == 0
                        && playoffSeries[menuCursor[0]][l][0][1] == 0) {
                    s2 = "?|?";
                } else {
                    // "^" before a name marks the player's team.
                    if (byte0 == userTeam)
                        s1 = "^";
                    s2 = (new StringBuffer()).append(s1)
                            .append(getString(7602206 + byte0))
                            .append("|").toString();
                    s1 = "";
                    if (byte1 == userTeam)
                        s1 = "^";
                    s2 = (new StringBuffer()).append(s2).append(s1).append(
                            getString(7602206 + byte1))
                            .toString();
                }
                String s = s2;
                drawTextBlock(s2, xPos + 18 - 10, 38 + j1, 2, 2, false);
            }
            // screenDrawn is set only after a full draw; every input branch below clears it to
            // force the next full redraw.
            setSmallFont();
            screenDrawn = true;
        }
        if (menuCursor[0] == 0) {
            if (menuCursor[1] == 1) {
                // Left and right cycle the option with wraparound: below 0 goes to the last entry,
                // past the end goes back to 0.
                if ((keysPressed & 0x80020) != 0) {
                    menuValues[0]--;
                    if (menuValues[0] < 0)
                        menuValues[0] = (byte) (menuChoices[0].length - 1);
                    screenDrawn = false;
                } else if ((keysPressed & 0x100080) != 0) {
                    menuValues[0]++;
                    if (menuValues[0] >= menuChoices[0].length)
                        menuValues[0] = 0;
                    screenDrawn = false;
                }
            } else {
                moveCursor(524320, 1048704);
                screenDrawn = false;
            }
            // Up and down toggle menuCursor[1] between 0 and 1 only; both directions wrap within
            // those two values.
            if ((keysPressed & 0x40008) != 0) {
                menuCursor[1]--;
                if (menuCursor[1] < 0)
                    menuCursor[1] = 1;
                screenDrawn = false;
            } else if ((keysPressed & 0x200200) != 0) {
                menuCursor[1]++;
                if (menuCursor[1] > 1)
                    menuCursor[1] = 0;
                screenDrawn = false;
            }
        } else {
            moveCursor(786472, 3146368);
            screenDrawn = false;
        }
        // Back releases slot 212, clears flag 10 and returns to state 24 with the cursor reset to
        // the first page.
        if ((keysPressed & 0x8000) != 0) {
            releaseResource(212);
            playSound(10, false);
            menuCursor[0] = 0;
            screenDrawn = false;
            appSubState = 24;
        }
    }

    /**
     * Appends one result to three parallel column strings and returns the same array; the caller
     * must pass strings that already exist, as drawDayResults does with three empty strings.
     */
    private static String[] appendGameResultLine(byte[] abyte0, String as[]) {
        byte byte0 = abyte0[0];
        byte byte1 = abyte0[1];
        // "^" marks a match of the player's own team, "~" any other
        if (byte0 == userTeam || byte1 == userTeam) {
            as[0] = (new StringBuffer()).append(as[0]).append("^").toString();
            as[1] = (new StringBuffer()).append(as[1]).append("^").toString();
            as[2] = (new StringBuffer()).append(as[2]).append("^").toString();
        } else {
            as[0] = (new StringBuffer()).append(as[0]).append("~").toString();
            as[1] = (new StringBuffer()).append(as[1]).append("~").toString();
            as[2] = (new StringBuffer()).append(as[2]).append("~").toString();
        }
        as[0] = (new StringBuffer()).append(as[0]).append(
                getString(7602206 + byte0)).toString();
        // The score in parentheses is added only when field 2 is 1.
        if (abyte0[2] == 1)
            as[0] = (new StringBuffer()).append(as[0]).append(" (").append(
                    abyte0[3]).append(")").toString();
        as[1] = (new StringBuffer()).append(as[1]).append(
                getString(14024712)).toString();
        as[2] = (new StringBuffer()).append(as[2]).append(
                getString(7602206 + byte1)).toString();
        if (abyte0[2] == 1)
            as[2] = (new StringBuffer()).append(as[2]).append(" (").append(
                    abyte0[4]).append(")").toString();
        // Each column ends with "|", so every result adds exactly one line to all three columns.
        as[0] = (new StringBuffer()).append(as[0]).append("|").toString();
        as[1] = (new StringBuffer()).append(as[1]).append("|").toString();
        as[2] = (new StringBuffer()).append(as[2]).append("|").toString();
        return as;
    }

    /**
     * Builds two option lists: list 0 has 2 entries and list 1 has 3, matching the menuValues
     * bounds used by updateStandingsScreen.
     */
    private static void initStandingsScreen() {
        requestResource(212);
        updateResources();
        screenTitle = getString(14549010);
        // In mode 3 an extra prefix string is put in front of the status text.
        if (gameMode == 3)
            screenTitle = (new StringBuffer()).append(
                    getString(14549033)).append(" ").append(
                    screenTitle).toString();
        menuValues = new byte[2];
        menuChoices = new String[2][];
        menuChoices[0] = new String[2];
        menuChoices[1] = new String[3];
        menuChoices[0][0] = (new StringBuffer()).append(
        		getString(13893636)).append(" ").append(
        				getString(13893638)).toString();
        menuChoices[0][1] = (new StringBuffer()).append(
        		getString(13893637)).append(" ").append(
        				getString(13893638)).toString();
        // Ids 13893633 to 13893635 fill menuChoices[1] slots 0 to 2.
        for (int i = 13893633; i < 13893636; i++)
            menuChoices[1][i - 13893633] = (new StringBuffer()).append(getString(i)).append(" ").append(getString(13893632)).toString();
        // sortAscending is true only while rankTeams(3) runs and is cleared again straight after.
        sortAscending = true;
        rankTeams(3);
        sortAscending = false;
        menuCursor[0] = 0;
        screenDrawn = false;
        appSubState = 40;
    }

    private static void updateStandingsScreen() {
        if (!screenDrawn) {
            drawScreenFrame(1);
            drawDivisionStandings();
            screenDrawn = true;
        }
        // Only the selected line gets arrows; its y is 2 + cursor * 10, so it follows the row
        // spacing used by drawDivisionStandings.
        drawSelectionArrows(menuChoices[menuCursor[0]][menuValues[menuCursor[0]]],
                64, 2 + menuCursor[0] * 10, 4, -1, true, true, true,
                false);
        if ((keysPressed & 0x80020) != 0) {
            menuValues[menuCursor[0]]--;
            if (menuValues[menuCursor[0]] < 0)
                menuValues[menuCursor[0]] = (byte) (menuChoices[menuCursor[0]].length - 1);
            screenDrawn = false;
        } else if ((keysPressed & 0x100080) != 0) {
            menuValues[menuCursor[0]]++;
            if (menuValues[menuCursor[0]] >= menuChoices[menuCursor[0]].length)
                menuValues[menuCursor[0]] = 0;
            screenDrawn = false;
        } else if ((keysPressed & 0x40008) != 0) {
            menuCursor[0]--;
            if (menuCursor[0] < 0)
                menuCursor[0] = menuChoices.length - 1;
            screenDrawn = false;
        } else if ((keysPressed & 0x200200) != 0) {
            menuCursor[0]++;
            if (menuCursor[0] >= menuChoices.length)
                menuCursor[0] = 0;
            screenDrawn = false;
        } else if ((keysPressed & 0x8000) != 0) {
            menuValues = null;
            menuChoices = null;
            cheatMenuActions = null;
            teamStandings = null;
            sortOrder = null;
            sortKeys = null;
            releaseResource(212);
            updateResources();
            playSound(10, false);
            menuCursor[0] = 0;
            screenDrawn = false;
            appSubState = 24;
        }
    }

    private static void drawDivisionStandings() {
        if (!screenDrawn) {
            beginBackBufferDraw(16);
            popGraphics();
            drawBuffered(screenGraphics, 2, -6, 124, 36, 0, 0);
        }
        for (int i = 0; i < menuChoices.length; i++)
            drawTextLine(menuChoices[i][menuValues[i]], 64,
                    -6 + i * 10 + 7 + 1, 2, 1, screenGraphics);

        String s = "";
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        int i = 0;
        for (int j = 0; j < 30; j++)
            if (menuValues[0] * 3 + menuValues[1] == TEAM_DIVISIONS[sortOrder[j]]) {
                // Field 3 holds halves in units of 128: the high bits give the whole part, and any
                // low bits show as ".5". For example 384 prints "3.0" and 400 prints "3.5"; 0
                // prints "-".
                if (teamStandings[sortOrder[j]][3] == 0)
                    s3 = (new StringBuffer()).append(s3).append("-").toString();
                else
                    s3 = (new StringBuffer())
                            .append(s3)
                            .append(teamStandings[sortOrder[j]][3] >> 7)
                            .append(".")
                            .append(
                                    (teamStandings[sortOrder[j]][3] & 0x7f) != 0 ? 5
                                            : 0).toString();
                s3 = (new StringBuffer()).append(s3).append("|").toString();
                if (sortOrder[j] == userTeam)
                    s1 = (new StringBuffer()).append(s1).append("^").toString();
                else
                    s1 = (new StringBuffer()).append(s1).append("~")
                            .toString();
                i++;
                s = (new StringBuffer()).append(s).append(i).append(".|").toString();
                s1 = (new StringBuffer()).append(s1).append(
                        getString(7602206 + sortOrder[j])).append(
                        "|").toString();
                s2 = (new StringBuffer()).append(s2).append(
                        teamStandings[sortOrder[j]][0]).append("|").toString();
                s4 = (new StringBuffer()).append(s4).append(
                        teamStandings[sortOrder[j]][1]).append("|").toString();
                s5 = (new StringBuffer()).append(s5).append(".").append(
                        teamStandings[sortOrder[j]][2]).append("|").toString();
            }

        // Panel height grows by 10 per listed row, so i must count only the matching teams.
        drawTitledFrame(screenGraphics, 2, 22, 124, 10 * i + 30 - 7, 0, " ", 0, true);
        // The clip is reset because drawTitledFrame may leave a narrower clip on the shared
        // Graphics.
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawTextLine(getString(14549050), 45, 29, 2, 1,
                screenGraphics);
        drawTextLine(getString(14549051), 61, 29, 2, 1,
                screenGraphics);
        drawTextLine(getString(14549052), 75, 29, 2, 0,
                screenGraphics);
        drawTextLine(getString(14549053), 106, 29, 2, 1,
                screenGraphics);
        drawTextLine(s, 8, 43, 2, 0, screenGraphics);
        drawTextLine(s1, 22, 43, 2, 0, screenGraphics);
        drawTextBlock(s2, 45, 43, 2, 1, false);
        drawTextBlock(s4, 61, 43, 2, 1, false);
        drawTextLine(s5, 75, 43, 2, 0, screenGraphics);
        drawTextBlock(s3, 106, 43, 2, 1, false);
    }

    private static void initStatsMenu() {
        requestResource(222);
        requestResource(213);
        updateResources();
        // Mode 3 shows four labels starting at 14549012; mode 4 shows two starting at 14549014;
        // any other mode shows the first two.
        int id = 14549012;
        if (gameMode == 3)
            menuLabels = new String[4];
        else {
            menuLabels = new String[2];
            if (gameMode == 4)
                id = 14549014;
        }
        screenTitle = getString(14549011);
        for (int i = 0; i < menuLabels.length; i++)
            menuLabels[i] = getString(id + i);

        menuCursor[0] = 0;
        screenDrawn = false;
        appSubState = 42;
    }

    private static void updateStatsMenu() {
        drawScreenFrame(65537);
        drawMenuList(2, 58, 124, 12, false, null);
        moveCursor(786472, 3146368);
        if ((keysPressed & 0x410040) != 0) {
            playSound(9, false);
            int i = menuCursor[0];
            // In mode 4 only two items are listed, but they map to cases 2 and 3, so the cursor is
            // shifted by 2.
            if (gameMode == 4)
                i += 2;
            switch (i) {
                case 0:
                    appSubState = 26;
                    break;

                case 1:
                    appSubState = 29;
                    break;

                case 2:
                    appSubState = 33;
                    break;

                case 3:
                    appSubState = 31;
                    break;
            }
            screenDrawn = false;
            stateTick = 1;
        } else if ((keysPressed & 0x8000) != 0) {
            System.gc();
            playSound(10, false);
            screenDrawn = false;
            menuCursor[0] = 0;
            appSubState = 24;
        }
    }

    private static void initDaySimulation() {
        // In mode 3 and above, a playoffRound past 2 (playoffs over) ends the day, going back to state
        // 24.
        if (gameMode >= 3) {
            if (playoffRound > 2) {
                screenDrawn = false;
                appSubState = 24;
                return;
            }
            collectOpenSeries();
        } else {
            // Outside mode 3, a fixed 15 results are played; collectOpenSeries sets the count
            // otherwise.
            leagueRound = 15;
        }
        dayGameIndex = 0;
        playoffSeriesIndex = 0;
        screenDrawn = false;
        Actor.confirmed = false;
        screenTitle = getString(14286898);
        appSubState = 44;
    }

    private static void drawDayResults() {
        screenTitle = getString(14286898);
        drawScreenFrame(0);
        drawDateLabel(64, 16, seasonDay + 1, false);
        String as[] = {
                "", "", ""
        };
        int i = 0;
        // show at most the last four results
        if (dayGameIndex > 4)
            i = dayGameIndex - 4;
        for (; i < dayGameIndex; i++)
            if (gameMode >= 3)
                as = appendGameResultLine(playoffSeries[playoffRound][openSeries[i]][playoffDay], as);
            else
                as = appendGameResultLine(seasonSchedule[seasonDay][i], as);

        // The list has one header row plus up to four result rows.
        int j = leagueRound >= 4 ? 4 + 1 : leagueRound + 1;
        drawStripedRows(2, 31, 124, 10, j);
        // The side columns are placed half the middle column's width plus 4 pixels away from the
        // centre.
        int k = (indexOfName(as[1]) >> 1) + 4;
        drawTextBlock(as[1], 64, 33, 2, 1, false);
        drawTextBlock(as[0], 64 - k, 33, 2, 2, false);
        drawTextBlock(as[2], 64 + k, 33, 2, 0, false);
        int l = 14549031;
        // The caption sits below the last shown row; at most four rows are counted.
        int i1 = 33 + Math.min(4, i) * 10;
        // Once every slot is done, the finishing caption and extra line replace the soft keys.
        if (i == leagueRound) {
            l = 14549029;
            drawTextLine(getString(14549030), 64,
                    i1 + 10 + 2, 2, 1, screenGraphics);
        } else {
            drawSoftKeys(1, true);
        }
        drawTextLine(getString(l), 64, i1, 2, 1, screenGraphics);
        screenDrawn = true;
    }

    private static void updateDaySimulation() {
        if ((keysPressed & 0x8000) != 0) {
            simRunners = null;
            simPitcherEra = null;
        } else {
            if (!screenDrawn) {
                drawDayResults();
                return;
            }
            if (dayGameIndex < leagueRound) {
                if (gameMode >= 3) {
                    playoffSeriesIndex = openSeries[dayGameIndex];
                    fixtures = playoffSeries[playoffRound][openSeries[dayGameIndex]][playoffDay];
                } else {
                    fixtures = seasonSchedule[seasonDay][dayGameIndex];
                }
                matchTeams[0] = fixtures[0];
                matchTeams[1] = fixtures[1];
                // A match of the player's team that is not yet confirmed and not yet played goes
                // to the confirm screen in state 58; otherwise a played match is skipped.
                if (!Actor.confirmed
                        && (matchTeams[0] == userTeam || matchTeams[1] == userTeam)) {
                    if (fixtures[2] != 1) {
                        keyRepeat = 0;
                        appSubState = 58;
                    } else {
                        dayGameIndex++;
                    }
                } else {
                    Actor.confirmed = false;
                    // Only unplayed matches, where field 2 is 0, start a game; played ones simply
                    // advance.
                    if (fixtures[2] == 0) {
                        newGame();
                        appSubState = 59;
                    } else {
                        dayGameIndex++;
                    }
                }
                screenDrawn = false;
                return;
            } else if (dayGameIndex < leagueRound || keysPressed == 0) {
                return;
            }
        }
        finishDaySimulation();
    }

    private static void finishDaySimulation() {
        unloadMatch(true);
        playSound(9, false);
        // In mode 3 and above, advanceWorld decides whether the header is written; in other
        // modes tryFinishSeasonDay decides.
        if (gameMode >= 3 ? advanceWorld() : tryFinishSeasonDay()) {
            saveSeasonHeader();
        }
        screenDrawn = false;
        appSubState = 24;
    }

    private static void confirmSimulateDay() {
        drawScreenFrame(0);
        extraTime = true;
        String s = fixtures[2] != 0 ? (new StringBuffer()).append(
                getString(14549020)).append(
                getString(14549021)).toString() : getString(14549020);
        s = (new StringBuffer()).append(s).append("?").toString();
        int i;
        if ((i = showDialog(getString(14549007), s, 53, 2)) > 0) {
            byte byte0;
            byte byte1;
            // Mode 4 passes 14 for both arguments; all other modes pass 8.
            if (gameMode == 4) {
                byte0 = 14;
                byte1 = 14;
            } else {
                byte0 = 8;
                byte1 = 8;
            }
            clearSaveFlags(byte0, byte1);
            Actor.confirmed = true;
        } else {
            // A result of 0 means no answer yet, so the dialog stays; a negative result skips this
            // match.
            if (i >= 0) {
                return;
            }
            dayGameIndex++;
        }
        screenDrawn = false;
        appSubState = 44;
    }

    private static void updateSimulatedGame(boolean flag) {
        drawScreenFrame(1);
        drawScoreboard(17, 30);
        if ((keysPressed & 0x8000) != 0) {
            simRunners = null;
            simPitcherEra = null;
            finishDaySimulation();
        } else if (flag)
            if (stateTick++ == 0)
                drawTextLine(getString(14024704),
                        64, 87, 2, 1, screenGraphics);
            else {
                finishSimulatedGame();
                dayGameIndex++;
                appSubState = 44;
            }
        else if (simulateHalfInning()) {
            stateTick = 0;
            appSubState = 60;
        }
        screenDrawn = false;
    }

    /**
     * Fills openSeries with series still undecided and counts them in leagueRound; decided series
     * get today's game marked played in field 2 instead. openSeries must hold at least as
     * many entries as the round has series.
     */
    private static void collectOpenSeries() {
        leagueRound = 0;
        for (byte i = 0; i < playoffSeries[playoffRound].length; i++)
            if (isSeriesDecided(playoffSeries[playoffRound][i])) {
                playoffSeries[playoffRound][i][playoffDay][2] = 1;
            } else {
                openSeries[leagueRound++] = i;
            }

    }

    private static void openSeasonEnd() {
        screenDrawn = false;
        screenTitle = getString(14549039);
        appSubState = 46;
    }

    // rank of the player's team among the teams of its group
    private static int countMatchingItems() {
        int count = 0;
        rankTeams(2);
        // Walks the 30 ranked ids in order and counts teams of the same group, stopping at the
        // player's team, so the count is its rank within the group.
        for (int i = 0; i < 30; i++) {
            if (TEAM_DIVISIONS[sortOrder[i]] == TEAM_DIVISIONS[userTeam]) {
                count++;
                if (sortOrder[i] == userTeam) {
                    return count;
                }
            }
        }
        return count;
    }

    private static void updateSeasonEndScreen() {
        if (!screenDrawn) {
            drawScreenFrame(65536);
            if (teamInPlayoffs == 1) {
                drawTextLine(getString(14549040),
                        64, 16, 2, 1, screenGraphics);
                drawTextBlock(getString(14549045),
                        64, 95, 2, 1, false);
            } else {
                drawTextBlock(getString(14549041),
                        64, 16, 2, 1, false);
                drawTextLine(getString(14549044),
                        64, 85, 2, 1, screenGraphics);
            }
            int i = countMatchingItems();
            drawTextBlock((new StringBuffer()).append(
                    getString(14549042)).append(" ").append(i).append(
                    ordinalSuffix(i)).append("|").append(
                    getString(14549043))
                    .toString(), 64, 51, 2, 1, false);
            screenDrawn = true;
        } else {
            // bestPitcher is -1 until the picks are computed; they are computed once, on the
            // first call after the screen is drawn.
            if (bestPitcher == -1)
                computeBestPicks();
            if ((keysPressed & 0x410040) != 0)
                appSubState = 47;
        }
    }

    private static void computeBestPicks() {
        initStatTables(false);
        int i = -9999;
        bestBatter = 0;
        for (int j = 0; j < 600; j++) {
            // Only entries with at least half of seasonLength in field 0 are considered.
            if (seasonBatterStats[j][0] < (seasonLength >> 1))
                continue;
            // Field 1 is scaled by 128 and divided by field 0; below 45, which is about 35
            // percent, the entry is dropped.
            int k = (seasonBatterStats[j][1] << 7) / seasonBatterStats[j][0];
            if (k < 45)
                continue;
            int l = (menuIds[j] / 10) + (seasonBatterStats[j][6] << 2)
                    + seasonBatterStats[j][7];
            if (l > i) {
                i = l;
                bestBatter = j;
            }
        }
        i = -9999;
        bestPitcher = 0;
        // The thresholds grow with seasonLength / 29; for example seasonLength 290 gives a unit of 10,
        // so inningsPerGame 3 needs at least 140 in field 3.
        int l = seasonLength / 29;
        for (int k1 = 0; k1 < 270; k1++) {
            short val = seasonPitcherStats[k1][3];
            // Only inningsPerGame values 1, 3, 6 and 9 can pass; any other value skips every row,
            // leaving bestPitcher at 0.
            if (!(inningsPerGame == 1 && val >= 9 * l || inningsPerGame == 3
                    && val >= 14 * l || inningsPerGame == 6 && val >= 18 * l || inningsPerGame == 9
                    && val >= 26 * l))
                continue;
            int i1 = seasonPitcherStats[k1][3] + seasonPitcherStats[k1][6]
                    + (seasonPitcherStats[k1][0] - seasonPitcherStats[k1][1]) * 15
                    - (seasonPitcherStats[k1][4] << 1);
            if (i1 > i) {
                i = i1;
                bestPitcher = k1;
            }
        }
        // The stat tables are released after use, so initStatTables must run again before they are
        // read.
        menuIds = null;
        seasonBatterStats = null;
        seasonPitcherStats = null;
        System.gc();
    }

    private static void initAwardScreen(boolean reset) {
        if (reset) {
            requestResource(70);
            appSubState = 50;
        } else {
            requestResource(71);
            appSubState = 48;
        }
        // Indices 86 to 115 are computed in order, followed by 116.
        for (int i = 86; i < 116; i++)
            requestResource(i);

        requestResource(116);
        updateResources();
        initStatTables(false);
        screenTitle = getString(14549036);
        screenDrawn = false;
    }

    private static void updateAwardScreen(boolean showBatter) {
        if (!screenDrawn) {
            drawScreenFrame((gameMode == 3) ? 65537 : 65536);
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            if (showBatter) {
                screenGraphics.drawImage((Image) resources[70], 64, 49, 3);
                drawTextLine("^" + getString(14549047), 64, 16, 2, 1, screenGraphics);
                if (bestBatter != -1) {
                    int rankIdx = bestBatter / 20;
                    drawTextBlock(getString(bestBatter % 20 + ((rankIdx + 86) << 16)) + ", " + getString(7602176 + rankIdx) + "|" + formatAverage(bestBatter) + " " + seasonBatterStats[bestBatter][6] + " HR " + seasonBatterStats[bestBatter][7] + " RBI", 64, 75, 2, 1, false);
                }
            } else {
                screenGraphics.drawImage((Image) resources[71], 64, 49, 3);
                drawTextLine("^" + getString(14549046), 64, 16, 2, 1, screenGraphics);
                if (bestPitcher != -1) {
                    // This maps a pitcher index (9 per team) to a roster index (20 per team),
                    // starting at slot 11. For example, pitcher 10 gives 20 * 1 + 11 + 1 = 32,
                    // which is team 1, entry 12.
                    int ip = (20 * (bestPitcher / 9) + 11) + (bestPitcher % 9);
                    int rankIdx = ip / 20;
                    drawTextBlock(getString(ip % 20 + ((rankIdx + 86) << 16)) + ", " + getString(7602176 + rankIdx) + "|" + seasonPitcherStats[bestPitcher][0] + "-" + seasonPitcherStats[bestPitcher][1] + " " + formatDecimal(seasonPitcherStats[bestPitcher][2], true) + " ERA|" + seasonPitcherStats[bestPitcher][3] + " IP " + seasonPitcherStats[bestPitcher][6] + " K", 64, 75, 2, 1, false);
                }
            }
            screenDrawn = true;
        }
        if (gameMode == 3) {
            // In mode 3, the same key that opens the other panel returns to state 0x18 and releases
            // the awards data instead.
            if ((!showBatter && ((keysPressed & 0x8000) != 0)) || (showBatter && (keysPressed & 0x410040) != 0)) {
                releaseAwardsData();
                appSubState = 0x18;
            } else if (showBatter && (keysPressed & 0x8000) != 0) {
                playSound(10, false);
                appSubState = 0x2f;
            } else if (!showBatter && (keysPressed & 0x410040) != 0) {
                playSound(9, false);
                appSubState = 0x31;
            }
            return;
        }
        if ((keysPressed & 0x410040) != 0) {
            releaseAwardsData();
            if (showBatter) {
                // Mode 3 is set and the header is saved before leaving, so later entries take the
                // mode-3 branch above.
                gameMode = 3;
                saveSeasonHeader();
                appSubState = 0x18;
            } else {
                appSubState = 0x31;
            }
        }
    }

    private static void releaseAwardsData() {
        playSound(9, false);
        // Slots 86..115 hold thirty per-team entries, which matches the 86 + rankIdx string groups
        // above.
        for (int i1 = 86; i1 < 116; i1++) {
            releaseResource(i1);
        }
        releaseResource(116);
        menuIds = null;
        seasonBatterStats = null;
        seasonPitcherStats = null;
        releaseResource(70);
        releaseResource(71);
        updateResources();
    }

    private static void openPlayoffTree() {
        // Resource 69 is needed only once playoffRound passes 2, when the champion is drawn.
        if (playoffRound > 2) {
            requestResource(69);
            updateResources();
        }
        screenDrawn = false;
        appSubState = 0x34;
    }

    private static void updatePlayoffTree() {
        if (!screenDrawn) {
            drawScreenFrame(1);
            drawBracketLines(5, 23, 22, 11, 8);
            drawPlayoffBracketTeams();
            screenDrawn = true;
        }
        if ((keysPressed & 0x8000) != 0) {
            releaseResource(69);
            updateResources();
            playSound(10, false);
            appSubState = 0x18;
        }
    }

    private static void drawPlayoffBracketTeams() {
        int ly = 16;
        int rowStep = 11;
        for (int r = 0; r <= 3; r++) {
            // The vertical offset grows by 0, 5, 10 and 15 over the rounds, so each bracket column
            // starts lower than the one before.
            ly += r * 5;
            int tx = 5 + r * 22 + ((r > 0) ? 2 : 0);
            if (r == 3) {
                if (r == playoffRound) {
                    int finalW = 0;
                    // With exactly 4 wins the first team of the final series is shown as the
                    // champion, otherwise the second team is. This assumes the final is decided at
                    // 4 wins.
                    if (countPlayerWins(playoffSeries[2][0], 0) == 4) {
                        finalW = playoffSeries[2][0][0][0];
                    } else {
                        finalW = playoffSeries[2][0][0][1];
                    }
                    String dot = "";
                    if (finalW == userTeam) {
                        dot = "^";
                    }
                    drawTextLine(dot + getString(7602206 + finalW), tx, ly + 9, 2, 0, screenGraphics);
                    screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    screenGraphics.drawImage((Image) resources[69], 124, ly + 9 + 10, 10);
                }
            } else {
                setFontMetrics(-1, 3, rowStep);
                // Row spacing doubles for every round: 22, 44, 88, matching the halving number of
                // matches per round.
                rowStep += rowStep;
                for (int i = 0; i < playoffSeries[r].length; i++) {
                    if (r <= playoffRound) {
                        String name1 = "";
                        String dot1 = "";
                        if (playoffSeries[r][i][0][0] == userTeam) {
                            dot1 = "^";
                        }
                        name1 = name1 + getString(7602206 + playoffSeries[r][i][0][0]) + "|";
                        String score1 = dot1 + countPlayerWins(playoffSeries[r][i], 0) + "|";
                        String dot2 = "";
                        if (playoffSeries[r][i][0][1] == userTeam) {
                            dot2 = "^";
                        } else {
                            dot2 = "~";
                        }
                        score1 += dot2;
                        name1 += getString(7602206 + playoffSeries[r][i][0][1]);
                        score1 += countPlayerWins(playoffSeries[r][i], 1);
                        drawTextLine(name1, tx, ly + rowStep * i, 2, 0, screenGraphics);
                        drawTextBlock(score1, tx + 22 - 2, ly + rowStep * i, 2, 2, false);
                    }
                }
            }
        }
        setSmallFont();
    }

    private static void drawBracketLines(int startX, int startY, int width, int height, int rows) {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(10040064);
        if (rows == 0) {
            return;
        }
        for (int y = 0; y < rows; y++) {
            screenGraphics.drawLine(startX, startY + y * height, startX + width, startY + y * height);
        }
        // The vertical joins pair rows 0-1, 2-3 and so on, so an odd last row gets no join.
        rows >>= 1;
        for (int x = 0; x < rows; x++) {
            screenGraphics.drawLine(startX + width, startY + (x << 1) * height, startX + width, startY + ((x << 1) + 1) * height);
        }
        // Each recursive level draws half as many rows at double spacing, shifted right by one
        // column and down half a row. This forms the joins of a knockout bracket. For example, 8
        // rows give 4 joins, then 2, then 1, and the recursion ends when rows reaches 0.
        drawBracketLines(startX + width, startY + (height >> 1), width, height + height, rows);
    }

    private static int countPlayerWins(byte[][] matches, int off) {
        int tt = 0;
        // The team is taken from the first match, column off. A win counts whichever side of a
        // later match that team appears on.
        byte thisIdForTeam = matches[0][off];
        for (int i = 0; i < matches.length; i++) {
            // Only leading entries with column 2 equal to 1 count. Counting stops at the first
            // entry where that column is not 1, so later entries are ignored even if they are set.
            if (matches[i][2] != 1) {
                break;
            }
            if (matches[i][0] == thisIdForTeam) {
                if (matches[i][3] > matches[i][4]) {
                    tt++;
                }
            } else if (matches[i][1] == thisIdForTeam && matches[i][4] > matches[i][3]) {
                tt++;
            }
        }
        return tt;
    }

    private static String formatDateLabel(int day) {
        String name = "";
        // Day numbers run cumulatively through six periods: 1-31, 32-61, 62-92, 93-123, 124-153,
        // then 154 and above. Subtracting the previous total gives the day within the period; for
        // example, day 75 becomes 75 - 61 = 14 of the third period.
        if (day < 32) {
            name += getString(14549022);
        } else if (day < 62) {
            name += getString(14549023);
            day -= 31;
        } else if (day < 93) {
            name += getString(14549024);
            day -= 61;
        } else if (day < 124) {
            name += getString(14549025);
            day -= 92;
        } else if (day < 154) {
            name += getString(14549026);
            day -= 123;
        } else {
            name += getString(14549027);
            day -= 153;
        }
        name += day;
        name += getString(14549028);
        return name;
    }

    private static void releaseSeasonData(boolean all) {
        if (all) {
            rotationPositions = null;
            userLineup = null;
            pitchingRotation = null;
            playoffTeams = null;
        }
        seasonSchedule = null;
        playoffSeries = null;
        releaseResource(222);
        for (int d = 0; d < 30; ++d) {
            releaseResource(86 + d);
        }
        releaseMenuData();
        unloadMatch(true);
    }

    private static void advanceRotation() {
        // step both selected teams to their next rotation slot
        for (int i2 = 0; i2 < 2; i2++) {
            // Each team's rotation slot wraps from 4 back to 0, so only five starters (0..4) are
            // ever used in turn.
            if (++rotationPositions[matchTeams[i2]] > 4) {
                rotationPositions[matchTeams[i2]] = 0;
            }
        }
    }

    private static void updatePitchersOfRecord(int side, int otherSide) {
        if (teamRuns[side] > teamRuns[otherSide]) {
            // A new decision is only assigned while the lead is new. Once the recorded winner
            // matches the previous one, it stays put even if the pitcher changes.
            if (winningPitchers[side] == -1 || winningPitchers[side] != prevWinningPitchers[side]) {
                winningPitchers[side] = pitcherSlots[side];
                losingPitchers[side] = -1;
                winningPitchers[otherSide] = -1;
                losingPitchers[otherSide] = pitcherSlots[otherSide];
            }
        } else if (teamRuns[side] < teamRuns[otherSide]) {
            if (losingPitchers[side] == -1 || losingPitchers[side] != prevLosingPitchers[side]) {
                winningPitchers[side] = -1;
                losingPitchers[side] = pitcherSlots[side];
                winningPitchers[otherSide] = pitcherSlots[otherSide];
                losingPitchers[otherSide] = -1;
            }
        } else {
            // A tie clears every pending decision. The next lead change then assigns them afresh.
            winningPitchers[side] = -1;
            winningPitchers[otherSide] = -1;
            losingPitchers[side] = -1;
            losingPitchers[otherSide] = -1;
        }
        // The previous values are copied after every call so that the next call can tell whether a
        // decision changed.
        for (int i = 0; i < 2; i++) {
            prevLosingPitchers[i] = losingPitchers[i];
            prevWinningPitchers[i] = winningPitchers[i];
        }
    }

    private static void recordPitcherDecisions(int winSide, int loseSide) {
        // If no winner of record was set, the pitcher still in the game is credited (column 17). A
        // credited winner who was relieved gives column 24 to the last pitcher.
        if (winningPitchers[winSide] == -1) {
            if (pitcherSlots[winSide] != -1) {
                // Rows of pitcherStats are laid out 9 per side, so side * 9 + pitcher gives the row
                // index.
                pitcherStats[winSide * 9 + pitcherSlots[winSide]][17]++;
            }
        } else {
            pitcherStats[winSide * 9 + winningPitchers[winSide]][17]++;
            if (subsLeft[winSide] != winningPitchers[winSide]) {
                pitcherStats[winSide * 9 + subsLeft[winSide]][24]++;
            }
        }
        if (losingPitchers[loseSide] == -1) {
            if (pitcherSlots[loseSide] == -1) {
                return;
            }
            pitcherStats[loseSide * 9 + pitcherSlots[loseSide]][18]++;
        } else {
            pitcherStats[loseSide * 9 + losingPitchers[loseSide]][18]++;
        }
    }

    private static void runPlayoffLoadStep() {
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawScreenFrame(0);
        screenDrawn = true;

        drawProgressBar(58, 14, 13959194, false);
        System.gc();

        int i;
        switch (stateTick) {
            case 0:
                pitchingRotation = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4};
                rotationPositions = new byte[30];
                break;

            case 1:
                resetSeasonProgress();
                seasonLength = 0;
                teamInPlayoffs = 1;
                saveSeasonHeader();
                break;

            case 2:
                setupBoard();
                loadPlayoffSeries();
                fontWidths = new byte[4960];
                break;

            case 3:
                for (i = 0; i < 8; i++) {
                    requestResource(117 + playoffTeams[i]);
                }
                updateResources();
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // Cases 4..11 each write one of the eight team blocks, one per frame, using
                // stateTick - 4 as the block index 0..7.
                int li = stateTick - 4;
                writeTeamStaminaBlock(fontWidths, li, playoffTeams[li]);
                break;
            }

            case 12:
                // This comes after all eight blocks are drawn, so the complete buffer is saved.
                writeSaveRecord(13, fontWidths, fontWidths.length);
                break;

            case 13:
                saveSeasonHeader();
                break;

            case 14:
                // The buffer is dropped before the slots are released, so that updateResources
                // can reclaim the memory.
                fontWidths = null;
                for (i = 0; i < 8; i++) {
                    releaseResource(117 + playoffTeams[i]);
                }
                updateResources();
                appSubState = 0x18;
                break;
        }
        // stateTick advances once per call, so each case runs on its own frame while the progress
        // bar is redrawn in between.
        stateTick++;
    }

    private static void resetSeasonProgress() {
        seasonDay = 0;
        dayGameIndex = 0;
        playoffRound = 0;
        playoffDay = 0;
        playoffSeriesIndex = 0;
    }

    private static void sortShortsByKey(short vals[]) {
        // This exits early when the array is already ordered, skipping the insertion pass.
        if (isShortsSorted(vals)) {
            return;
        }
        for (int i = 1; i < vals.length; i++) {
            short val = vals[i];
            short key = sortOrder[i];
            int j = i;
            while (j > 0) {
                if (sortAscending) {
                    // Equal values break out of the loop, so the sort is stable and ties keep
                    // their previous order.
                    if (val - vals[j - 1] >= 0) {
                        break;
                    }
                } else if (vals[j - 1] - val >= 0) {
                    break;
                }
                // The value and its sortOrder entry move together, so the two arrays stay paired.
                // sortOrder must be at least as long as vals.
                vals[j] = vals[j - 1];
                sortOrder[j] = sortOrder[j - 1];
                j--;
            }
            vals[j] = val;
            sortOrder[j] = key;
        }
    }

    /**
     * This is the same stable insertion sort, but keys is passed in instead of using sortOrder.
     */
    private static void sortByKeys(int vals[], short keys[]) {
        if (isIntsSorted(vals)) {
            return;
        }
        for (int i = 1; i < vals.length; i++) {
            int val = vals[i];
            short key = keys[i];
            int j = i;
            while (j > 0) {
                if (sortAscending) {
                    // The comparison is done by subtraction, which can overflow for int values far
                    // apart. The sort is only correct while the differences fit in an int.
                    if (val - vals[j - 1] >= 0) {
                        break;
                    }
                } else if (vals[j - 1] - val >= 0) {
                    break;
                }
                vals[j] = vals[j - 1];
                keys[j] = keys[j - 1];
                j--;
            }
            vals[j] = val;
            keys[j] = key;
        }
    }

    private static boolean isShortsSorted(short vals[]) {
        for (int i = 1; i < vals.length; i++) {
            if (sortAscending) {
                if (vals[i] - vals[i - 1] < 0) {
                    return false;
                }
            } else if ((vals[i - 1] - vals[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIntsSorted(int vals[]) {
        for (int i = 1; i < vals.length; i++) {
            if (sortAscending) {
                if (vals[i] - vals[i - 1] < 0) {
                    return false;
                }
            } else if ((vals[i - 1] - vals[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int writeShortLE(byte[] arr, int off, int value) {
        // Writes the low byte first (little-endian) and returns the offset just past the two
        // bytes.
        arr[off] = (byte) (value & 0xFF);
        arr[off + 1] = (byte) ((value >> 8) & 0xFF);
        return off + 2;
    }

    // CRC-32 lookup table
    private static void initCrcTable() {
        // The table is built once and kept; later calls return at once.
        if (timestamps != null) {
            return;
        }
        // Values are held in longs so that the 32-bit polynomial stays non-negative and c >> 1
        // cannot sign-extend.
        timestamps = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;

            for (int j = 0; j < 8; j++) {
                if ((c & 1L) != 0L) {
                    // Standard reflected CRC-32 step: when the low bit is set, shift right and XOR
                    // with the reversed polynomial 0xEDB88320, otherwise just shift. Eight rounds
                    // process one byte.
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }

            }
            timestamps[i] = c;
        }
    }

    private static void loadPitchMix() {
        pitcherActor.pitchCount = 0;
        pitcherHand = pitcherStats[currentPitcher][15];

        pitcherStats[currentPitcher][20]++;
        pitchWeights[0] = (byte) pitcherStats[currentPitcher][7];
        pitchWeights[1] = (byte) pitcherStats[currentPitcher][8];
        pitchWeights[2] = (byte) pitcherStats[currentPitcher][9];
        pitchWeights[3] = (byte) pitcherStats[currentPitcher][10];
        pitchWeights[4] = (byte) pitcherStats[currentPitcher][11];
        pitchWeights[5] = (byte) pitcherStats[currentPitcher][12];
        pitchWeights[6] = (byte) pitcherStats[currentPitcher][13];
        pitchWeights[7] = (byte) pitcherStats[currentPitcher][14];
        // If all eight counts are zero, total is zero and the divisions below throw
        // ArithmeticException. Each count is also cut to a byte first, so values above 127 wrap.
        int total = pitchWeights[0] + pitchWeights[1] + pitchWeights[2] + pitchWeights[3] + pitchWeights[4] + pitchWeights[5] + pitchWeights[6] + pitchWeights[7];
        // This is a truncated percentage. For example, 3 of 7 gives 42, so the eight shares may
        // sum to less than 100.
        pitchShares[0] = (byte) (pitchWeights[0] * 100 / total);
        pitchShares[1] = (byte) (pitchWeights[1] * 100 / total);
        pitchShares[2] = (byte) (pitchWeights[2] * 100 / total);
        pitchShares[3] = (byte) (pitchWeights[3] * 100 / total);
        pitchShares[4] = (byte) (pitchWeights[4] * 100 / total);
        pitchShares[5] = (byte) (pitchWeights[5] * 100 / total);
        pitchShares[6] = (byte) (pitchWeights[6] * 100 / total);
        pitchShares[7] = (byte) (pitchWeights[7] * 100 / total);
        rankTopPitchKinds();
        pitcherLoaded[fieldingSide] = 1;
    }

    // ranks entries 1..3 of pitchWeights into topPitchKinds
    private static void rankTopPitchKinds() {
        int b, c;

        // When counts are tied, the lower index wins the top rank.
        if (pitchWeights[1] >= pitchWeights[2] && pitchWeights[1] >= pitchWeights[3]) {
            b = 2;
            c = 3;
            topPitchKinds[0] = 1;
        } else if (pitchWeights[2] >= pitchWeights[1] && pitchWeights[2] >= pitchWeights[3]) {
            b = 1;
            c = 3;
            topPitchKinds[0] = 2;
        } else {
            b = 1;
            c = 2;
            topPitchKinds[0] = 3;
        }

        rankPitchPair(b, c);
    }

    private static void rankPitchPair(int b, int c) {
        // When the two counts are equal, b keeps the higher rank, and b is always the lower index.
        if (pitchWeights[b] >= pitchWeights[c]) {
            topPitchKinds[1] = (byte) b;
            topPitchKinds[2] = (byte) c;
        } else {
            topPitchKinds[1] = (byte) c;
            topPitchKinds[2] = (byte) b;
        }
    }

    public static int drainPitcherStamina(int curValue) {
        if (inningsPerGame == 6 || inningsPerGame == 9) {
            if (fieldingSide == 0 || (fieldingSide == 1 && (seasonYear == 3 || seasonYear == 2))) {
                pitcherActor.pitchCount++;
                // In these innings settings the value drops only on every second call, when pitchCount
                // is even.
                if ((pitcherActor.pitchCount & 1) == 0) {
                    pitcherStats[currentPitcher][25]--;
                }
            }
        } else {
            pitcherStats[currentPitcher][25]--;
            // A curValue of 4 costs a second point.
            if (curValue == 4) {
                pitcherStats[currentPitcher][25]--;
            }
        }
        // The value is clamped at zero so that the ratio below is never negative.
        if (pitcherStats[currentPitcher][25] < 0) {
            pitcherStats[currentPitcher][25] = 0;
        }

        // This scales column 25 against column 6 * 5 into a 0..128 range. For example, 25 of 50
        // gives 25 * 128 / 50 = 64. A zero in column 6 throws.
        int ratio = pitcherStats[currentPitcher][25] << 7;
        ratio /= (pitcherStats[currentPitcher][6] * 5);

        return ratio;
    }

    private static void runContestFieldLoadStep() {
        System.gc();
        // Steps are counted from seasonYear, so this sequence can start partway through a
        // larger progress run. Step 4 has no case and only redraws the bar.
        int step = stateTick - seasonYear;

        switch (step) {
            case 0:
                releaseResource(4);
                titleBackground = null;
                releaseResource(3);
                nearestActor = null;

                updateResources();
                Sprite.resetCache(0, 0);

                screenTitle = null;
                screenDrawn = false;
                drawScreenFrame(0);
                break;

            case 1:
                resetMatch();

                callEffectAnim = createSpriteAt(9, 10);
                homeRunAnim = createSpriteAt(20, 11);
                awaySide = 0;
                battingSide = 0;
                homeSide = 1;
                fieldingSide = 1;
                userBatting = true;
                contestOver = false;
                break;

            case 2:
                uniformPalettes[0] = teamUniforms[contestHitter];
                uniformPalettes[1] = teamUniforms[contestFieldingTeam];
                loadPalette();
                break;

            case 3:
                batterActor = new Actor(14, 4224, 9984, 0, 0, false, false);
                actors[1] = loadLayer(5, 0, true);
                actors[1].paletteIndex = 0;
                break;

            case 5:
                actorSlots[1] = new Actor(1, 53760, 32000, 0, 2176, false, true);
                actors[3] = loadLayer(15, 1, true);
                break;

            case 6:
                pitcherActor = new Actor(15, 8960, 11776, 0, 0, false, false);
                actors[0] = loadLayer(40, 1, true);
                break;

            case 7:
                // The bounds are set only after step 6 has created actors[0], one frame later.
                actors[0].buildCache(1, 0, -1, -1);
                actors[0].freeCacheData();
                break;

            case 8:
                placeBatter();
                break;
            case 9:
                actorSlots[2] = new Actor(2, 53760, 38400, 0, 2176, false, true);
                break;
            case 10: {
                requestResource(215);
                requestResource(211);
                updateResources();

                resetContestAtBat(-1);
                setState(45);

                // Sprites are cleared after appSubState is set. The switch itself happens on a later
                // frame.
                appSubState = 0x51;
                Sprite.commitCache();
                Sprite.resetCache(0, 315);
                break;
            }
        }
        int barW = 58;
        int barFill = seasonYear + 10;
        drawProgressBar(barW, barFill, 14024704, false);
        stateTick++;
    }

    private static void drawContestTable(int x, int y, int width, int height) {
        String names = "";
        String descriptions = "";
        String bests = "";
        String totals = "";
        String[] tiers = new String[3];
        for (int tier = 0; tier < 3; tier++) {
            tiers[tier] = "";
        }
        setSmallFont();
        int[] bestTotal = new int[2];
        int[] bestTier3 = new int[2];
        int[] bestScore = new int[2];
        bestTotal[0] = 0; bestTotal[1] = 0; bestTier3[0] = 0; bestTier3[1] = 0; bestScore[0] = 0; bestScore[1] = 0;
        int top = y + 10;
        for (int row = 0; row < 6; row++) {
            short entrant = rankedEntrants[row];
            String prefix = "~";
            if (entrant == contestHitter) {
                drawSelectionBar(screenGraphics, x, top + row * 9 + 1, width + 1);
            }
            if (row >= contestSurvivorCount) prefix = ">";
            names += prefix + rosterNames[entrant] + "|";
            descriptions += prefix + teamNames[entrant] + "|";
            int total = 0;
            boolean played = false;
            for (int tier = 0; tier < 3; tier++) {
                tiers[tier] += prefix;
                // Rounds past the entrant's reached round show "-". Any reached round marks the entrant
                // as played and adds its homers to its total.
                if (tier > contestRoundReached(entrant)) tiers[tier] += "-|";
                else {
                    played = true;
                    tiers[tier] += roundHomers[tier][entrant];
                    tiers[tier] += "|";
                    total += roundHomers[tier][entrant];
                }
            }
            if (played) bests += prefix + bestDistances[entrant] + "|";
            else bests += prefix + "-|";
            if (contestOver) {
                if (bestDistances[entrant] > bestScore[1]) { bestScore[0] = row; bestScore[1] = bestDistances[entrant]; }
                if (total > bestTotal[1]) { bestTotal[0] = row; bestTotal[1] = total; }
                // Only the first two rows compete for the round 3 highlight. The stored value is
                // read through roundEntrants[0][row] while the comparison uses the row's entrant, so the
                // two can differ if the roundEntrants and rankedEntrants orders disagree.
                if (row < 2 && roundHomers[2][entrant] > bestTier3[1]) { bestTier3[0] = row; bestTier3[1] = roundHomers[2][roundEntrants[0][row]]; }
            }
            totals += prefix + total + "|";
        }
        String message;
        if (contestRound == 1) {
            message = getString(13828098) + rosterNames[contestHitter] + getString(13828099);
        } else if (contestRoundReached(contestHitter) >= contestRound - 1) {
            message = rosterNames[contestHitter] + getString(13828100);
            if (contestOver) {
                message = getDerbyWinnerName() + getString(13828101) + getDerbyRunnerUpName();
            } else {
                if (contestRound == 2) message += "|" + getString(13828102);
                else if (contestRound == 3) message += getString(13828103);
            }
        } else message = rosterNames[contestHitter] + getString(13828104);
        // Alternates between the two table layouts every 10 frames
        int phase = fadeStep++ % 20 >= 10 ? 1 : 0;
        screenGraphics.setColor(0xFFFFFF);
        if (contestOver) {
            if (phase == 0) {
                screenGraphics.setColor(0xFFFF00);
                // Negative width: the highlight extends leftward from the column line at x + 99.
                screenGraphics.fillRect(x + 98 + 1, top + bestTier3[0] * 9 + 1, -31, 8);
            } else {
                screenGraphics.setColor(0xFFD773);
                screenGraphics.fillRect(x + 68 + 1, top + bestTotal[0] * 9 + 1, 18, 8);
                screenGraphics.fillRect(x + 87 + 1, top + bestScore[0] * 9 + 1, x + width - 87 - 8, 8);
            }
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(x, top + 9, x + width, top + 9);
        } else if (contestRound == 2) screenGraphics.drawLine(x, top + 36, x + width, top + 36);
        else if (contestRound == 3) screenGraphics.drawLine(x, top + 18, x + width, top + 18);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(x, top, x + width, top);
        if (phase == 0) {
            // Six rows of 9 pixels each give a table body 54 pixels tall.
            int bottom = top + 54;
            drawTextLine(message, 64, bottom + 4 - 1, 2, 1, screenGraphics);
            screenGraphics.drawLine(x, bottom, x + width, bottom);
            screenGraphics.drawLine(x + 46, top, x + 46, bottom);
            screenGraphics.drawLine(x + 68, top, x + 68, bottom);
            screenGraphics.drawLine(x + 83, top, x + 83, bottom);
            screenGraphics.drawLine(x + 98, top, x + 98, bottom);
            // Text is inset 5 pixels from the grid lines. The header row is drawn one row (9
            // pixels) above the table top.
            x += 5;
            top -= 9;
            drawTextLine(getString(13828105), x + 21, top, 2, 1, screenGraphics);
            drawTextLine(getString(13828106), x + 52, top, 2, 1, screenGraphics);
            drawTextLine(getString(13828107), x + 71 + 1, top, 2, 1, screenGraphics);
            drawTextLine(getString(13828108), x + 86, top, 2, 1, screenGraphics);
            drawTextLine(getString(13828109), x + 100 + 1, top, 2, 1, screenGraphics);
            top += 10;
            drawTextLine(names, x, top, 2, 0, screenGraphics);
            drawTextBlock(descriptions, x + 52, top, 2, 1, false);
            drawTextBlock(tiers[0], x + 71, top, 2, 1, false);
            drawTextBlock(tiers[1], x + 86, top, 2, 1, false);
            drawTextBlock(tiers[2], x + 100, top, 2, 1, false);
            return;
        }
        int bottom = top + 54;
        drawTextLine(message, 64, bottom + 4 - 1, 2, 1, screenGraphics);
        screenGraphics.drawLine(x, bottom, x + width, bottom);
        screenGraphics.drawLine(x + 46, top, x + 46, bottom);
        screenGraphics.drawLine(x + 68, top, x + 68, bottom);
        screenGraphics.drawLine(x + 87, top, x + 87, bottom);
        x += 5;
        top -= 9;
        drawTextLine(getString(13828105), x + 21, top, 2, 1, screenGraphics);
        drawTextLine(getString(13828106), x + 52, top, 2, 1, screenGraphics);
        drawTextLine(getString(13828110), x + 74, top, 2, 1, screenGraphics);
        drawTextLine(getString(13828111), x + 96, top, 2, 1, screenGraphics);
        top += 10;
        drawTextLine(names, x, top, 2, 0, screenGraphics);
        drawTextBlock(descriptions, x + 52, top, 2, 1, false);
        drawTextBlock(totals, x + 74, top, 2, 1, false);
        drawTextBlock(bests, x + 96, top, 2, 1, false);
    }

    private static void initHitterSelect() {
        resetDualListMenu();
        requestResource(211);
        updateResources();
        listSizes[0] = 30;
        screenTitle = getString(13828112);
        appSubState = 85;
    }

    private static void updateHitterSelect() {
        if ((keysPressed & 0xc0028) != 0) {
            scrollUp();
        } else if ((keysPressed & 0x300280) != 0) {
            scrollDown(4);
        } else if ((keysPressed & 0x410040) != 0) {
            playSound(9, false);
            // List position 0 holds card 18; the others follow in order, skipping it
            byte b0;
            if (menuCursor[0] == 0) b0 = 18;
            else {
                int i = menuCursor[0] - 1;
                // Skips card 18 because list position 0 already shows it. Position 18 therefore
                // maps to card 19, and the largest position maps to the largest card id.
                if (i >= 18) i++;
                b0 = (byte) i;
            }
            contestHitter = b0;
            // Math.abs of the remainder keeps the result in 0..29. The remainder of nextInt() % 30
            // is always within -29..29, so abs cannot overflow.
            contestFieldingTeam = (byte) Math.abs(gameRandom.nextInt() % 30);
            dealCards();
            stateTick = 0;
            setBackBufferLayout(0);
            appSubState = 80;
            screenDrawn = false;
        } else if ((keysPressed & 0x8000) != 0) {
            playSound(10, false);
            releaseResource(211);
            releaseMenuData();
            unloadMatch(true);
            setState(2, 1);
            screenDrawn = false;
            return;
        }
        if (!screenDrawn) {
            drawScreenFrame(65537);
            drawTitledFrame(screenGraphics, 10, 16, 108, 84, 0, "", 0, true);
            // The highlight bar's y position follows cursorRows[0] in 9-pixel rows.
            drawVerticalBar(screenGraphics, 15, 15 + 9 * cursorRows[0] + 21 + 8, 98, 9);
            drawTextLine("^" + getString(13828105), 35, 24, 2, 1, screenGraphics);
            drawTextLine("^" + getString(13828106), 66, 24, 2, 1, screenGraphics);
            drawTextLine("^" + getString(13828113), 100, 24, 2, 1, screenGraphics);
            if (menuCursor[focusedColumn] > 0) {
                actors[7].paintModule(screenGraphics, 10, 60, 37, 8);
            }
            if (menuCursor[focusedColumn] < listSizes[focusedColumn] - 1) {
                actors[7].paintModule(screenGraphics, 10, 60, 82, 4);
            }
            String s0 = "";
            String s1 = "";
            // Shows four list rows from listTops[0], using the same position-to-card mapping as
            // the selection above.
            for (int i = listTops[0]; i < listTops[0] + 4; i++) {
                int i0;
                if (i == 0) i0 = 18;
                else {
                    i0 = i - 1;
                    if (i0 >= 18) ++i0;
                }
                s0 += rosterNames[i0];
                s1 += teamNames[i0];
                s0 += "|";
                s1 += "|";
                drawPowerBars(98, (45 + 9 * (i - listTops[0])) - 1, i0);
            }
            setFontMetrics(-1, 3, 9);
            drawTextBlock(s0, 15, 45, 2, 0, false);
            drawTextBlock(s1, 66, 45, 2, 1, false);
            screenDrawn = true;
        }
    }

    private static void drawDerbyResultsPanel(int x, int y, int w, boolean swapColors) {
        int rows = 5;
        if (contestRound == 3) rows = 2;
        else if (contestRound == 2) rows = 3;
        // Mirrors the panel horizontally on the 128-pixel-wide screen when the primary actor is on
        // side 1.
        if (batterActor.handedness == 1) x = 128 - x - w;
        int panelHeight = rows * 10 + 30;
        if (swapColors) {
            restoreBackdropArea(x, y, w + 5, panelHeight + 12);
            return;
        }
        setSmallFont();
        drawTitledFrame(screenGraphics, x, y, w, panelHeight, 0, getString(13828114), 1, true);
        String s0 = "";
        String s1 = "";
        String s2 = "";
        boolean sel = false;
        for (int i0 = 0; i0 < rankedEntrants.length; i0++) {
            // Shows the first `rows` cards and always includes contestHitter. When contestHitter lies beyond
            // the visible rows, the last visible row is dropped to make room for it.
            if (i0 < rows || rankedEntrants[i0] == contestHitter) {
                if (rankedEntrants[i0] == contestHitter) {
                    sel = true;
                    s0 += "^";
                    s1 += "^";
                    s2 += "^";
                } else if (i0 == rows - 1 && !sel) continue;
                else {
                    s0 += "~";
                    s1 += "~";
                    s2 += "~";
                }
                s0 += (i0 + 1) + ".|";
                s1 += rosterNames[rankedEntrants[i0]] + "|";
                s2 += roundHomers[contestRound - 1][rankedEntrants[i0]] + "|";
            }
        }
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        y += 22;
        drawTextBlock(s0, x + 5, y, 2, 0, false);
        drawTextBlock(s1, x + 18, y, 2, 0, false);
        drawTextBlock(s2, x + w - 8 + 0, y, 2, 1, false);
    }

    private static void drawPowerBars(int x, int y, int player) {
        // The number of bars is the distance of stat 12 from 15. Each bar uses STAT_BAR_COLORS[i2], so
        // the count must not exceed that array's length.
        int count = Math.abs(15 - batterStats[player][12]);
        x -= 11;
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        for (int i2 = 0; i2 < count; i2++) {
            screenGraphics.setColor(0x000000);
            screenGraphics.drawRect(x, y, 3, 8);
            screenGraphics.setColor(STAT_BAR_COLORS[i2]);
            screenGraphics.fillRect(x + 1, y + 1, 2, 7);
            x += 5;
        }
    }

    public static void recordContestOut() {
        playCallAnimation(0);
        contestOuts++;
        if (checkContestOver()) {
            clearSaveFlags(15, 15);
        } else {
            saveTournament();
        }
        promoted = true;
    }

    private static void runContestStartStep(boolean bypass) {
        screenTitle = null;
        drawScreenFrame(0);
        screenDrawn = true;
        // Step 0 resets all contest state and allocates the tables. Steps 1 to 5 load the roster one
        // per call; later steps either resume saved state or go to phase 84. stateTick advances
        // once per call.
        if (stateTick == 0) {
            contestOuts = 0;
            contestRound = 1;
            contestHitter = 0;
            contestOutLimit = 10;
            lastHitDistance = 0;
            contestSurvivorCount = 6;
            powerMeter = 0;
            contestOver = false;
            unloadMatch(true);
            // Sized for hitter ids 0..29, matching the 30 hitters dealCards draws the entrants from.
            roundHomers = new short[3][30];
            bestDistances = new short[30];
            roundEntrants = new byte[3][];
            roundEntrants[0] = new byte[6];
            roundEntrants[1] = new byte[4];
            roundEntrants[2] = new byte[2];
            setTheme(0);
        } else if (stateTick < 6) {
            loadContestRosterStep();
        } else {
            if (bypass) {
                loadTournament();
                seasonYear = stateTick;
                setBackBufferLayout(0);
                setState(3, 80);
            } else {
                seasonYear = 0;
                setState(3, 84);
            }
        }
        drawProgressBar(58, 6 + (bypass ? 10 : 0), 0xD60000, false);
        stateTick++;
    }

    private static void releaseArrays() {
        roundHomers = null;
        roundEntrants = null;
        bestDistances = null;
    }

    private static void dealCards() {
        rankedEntrants = identityOrder(30);
        shuffleShorts(rankedEntrants, 30);
        short[] t = new short[30];
        System.arraycopy(rankedEntrants, 0, t, 0, 30);
        rankedEntrants = new short[6];
        System.arraycopy(t, 0, rankedEntrants, 0, 6);
        int curTileInCards = 0;
        for (int i = 0; i < 6; i++) {
            if (rankedEntrants[i] == contestHitter) {
                curTileInCards = 1;
                break;
            }
        }
        // Forces contestHitter into the six entrants, overwriting a random one when the draw missed it.
        // Sorting comes after this, so its final position depends on its stat.
        if (curTileInCards == 0) rankedEntrants[Math.abs(gameRandom.nextInt() % 6)] = (short) contestHitter;
        entrantSortKeys = new int[6];
        for (int i = 0; i < 6; i++) {
            entrantSortKeys[i] = batterStats[rankedEntrants[i]][12];
        }
        sortAscending = true;
        sortByKeys(entrantSortKeys, rankedEntrants);
        for (int i = 0; i < 6; i++) {
            lineups[0][i] = (byte) rankedEntrants[i];
            // Offset of this entrant's stat 12 from the first entrant after sorting by stat 12. If the
            // sort is ascending, this offset is never negative, so higher-stat entrants get larger
            // homer counts.
            int i0 = batterStats[rankedEntrants[i]][12] - batterStats[rankedEntrants[0]][12];
            if (rankedEntrants[i] != contestHitter) {
                // Round 1 homers are the offset plus -2 to 7. Round 2 builds on the round-1 value
                // computed here, before the clamp below can change it.
                roundHomers[0][rankedEntrants[i]] = (short) (i0 - 2 + Math.abs(gameRandom.nextInt() % 10));
                roundHomers[1][rankedEntrants[i]] = (short) (i0 + 1 + Math.abs(gameRandom.nextInt() % 10) + roundHomers[0][rankedEntrants[i]]);
                roundHomers[2][rankedEntrants[i]] = (short) (i0 + 3 + Math.abs(gameRandom.nextInt() % 10));
                // A zero or negative round-1 count is replaced by 0, 1 or 2. A resulting 0 marks
                // the entrant as unplayed, so its best distance is cleared instead of given a random
                // one.
                if (roundHomers[0][rankedEntrants[i]] <= 0) roundHomers[0][rankedEntrants[i]] = (short) Math.abs(gameRandom.nextInt() % 3);
                if (roundHomers[0][rankedEntrants[i]] == 0) bestDistances[lineups[0][i]] = 0;
                else {
                    // Entrants with round-1 homers get at least 6 in round 3, picked from 6 to 8 when the
                    // roll falls short.
                    if (roundHomers[2][rankedEntrants[i]] < 6) roundHomers[2][rankedEntrants[i]] = (short) (6 + Math.abs(gameRandom.nextInt() % 3));
                    bestDistances[lineups[0][i]] = randomHitDistance();
                }
            }
        }
        // roundEntrants[0] is the full six-entrant order. Later rounds rebuild it from this copy.
        System.arraycopy(lineups[0], 0, roundEntrants[0], 0, 6);
        entrantSortKeys = null;
        initPowerMeter();
        saveTournament();
    }

    public static void initPowerMeter() {
        // Three times the smaller of stats 11 and 12. A minimum above 42 overflows the byte cast.
        powerMeter = (byte) (Math.min(batterStats[contestHitter][12], batterStats[contestHitter][11]) * 3);
    }

    public static void increasePower() {
        powerMeter += 5;
        // Caps the meter at 80. Adding 5 starting from at most 80 stays well within byte range.
        if (powerMeter > 80) powerMeter = 80;
    }

    private static boolean checkContestOver() {
        contestOver = false;
        // The round ends once contestOuts reaches contestOutLimit. The check uses ==, so an overshoot
        // never ends it.
        if (contestOuts == contestOutLimit) {
            if (contestRound == 3) contestOver = true;
            else {
                rankContestEntrants(contestRound);
                // Round 1 keeps the top 4 and round 2 the top 2. If contestHitter is among them the
                // contest is not over; contestOver stays true only when contestHitter is eliminated or
                // round 3 ends.
                int i = (contestRound == 1) ? 4 : 2;
                contestOver = true;
                for (int i0 = 0; i0 < i; i0++) {
                    if (rankedEntrants[i0] == contestHitter) contestOver = false;
                }
            }
        }
        return contestOver;
    }

    private static void recordScore() {
        // Counts this homer in the current round. contestRound must be 1 to 3, because
        // roundHomers has three rows.
        roundHomers[contestRound - 1][contestHitter]++;
        // Scales the measured value by 128/204. For example, a measure of 408 gives 408 << 7 =
        // 52224, and 52224 / 204 = 256.
        lastHitDistance = (short) ((ballSprite.distanceTo(53760, 38400) << 7) / 204);
        if (lastHitDistance > bestDistances[contestHitter]) bestDistances[contestHitter] = lastHitDistance;
    }

    private static int getRoundHomers() {
        return roundHomers[contestRound - 1][contestHitter];
    }

    private static short randomHitDistance() {
        // Bonus scores fall in 375..503.
        return (short) (375 + Math.abs(gameRandom.nextInt() % 129));
    }

    private static void advanceContestEntrants(int mode) {
        int i0 = mode - 1;
        byte tier = contestRound;
        rankContestEntrants(contestRound);
        int i = 0;
        while (i < mode) {
            // Walks the top `mode` entrants of the freshly ranked list and writes them from the back,
            // so the last one lands at index 0; lineups[0] and roundEntrants[tier] fill from the back.
            lineups[0][i0] = (byte) rankedEntrants[i];
            // roundEntrants has three rows. Indexing with contestRound (not contestRound - 1) means this
            // is only valid for round 1 or 2.
            roundEntrants[tier][i0] = (byte) rankedEntrants[i];
            if (roundEntrants[tier][i0] != contestHitter && roundHomers[tier][rankedEntrants[i]] != 0) {
                short v = randomHitDistance();
                if (v > bestDistances[rankedEntrants[i]]) {
                    bestDistances[rankedEntrants[i]] = v;
                }
            }
            i++;
            i0--;
        }
        byte[] t = new byte[6];
        // Builds the new roundEntrants[0]: the `mode` advancing entrants come first, then every other
        // in its previous order. Later lookups rely on the advancing entrants sitting in front.
        System.arraycopy(roundEntrants[tier], 0, t, 0, mode);
        i0 = mode;
        for (int qq = 0; qq < 6; qq++) {
            int i1 = 0;
            for (int j = 0; j < mode; j++) {
                if (roundEntrants[0][qq] == roundEntrants[tier][j]) {
                    i1 = 1;
                    break;
                }
            }
            if (i1 == 0) t[i0++] = roundEntrants[0][qq];
        }
        System.arraycopy(t, 0, roundEntrants[0], 0, 6);
        // hold marks where advancing cards end. In the score table, rows at or past it get the ">"
        // prefix.
        contestSurvivorCount = (byte) mode;
    }

    private static void rankContestEntrants(int mode) {
        // Turns the 1-based round into the number of earlier rounds whose homers are added into each
        // sort key.
        mode--;
        rankedEntrants = identityOrder(6);
        for (int i = 0; i < 6; i++) {
            rankedEntrants[i] = (short) roundEntrants[0][i];
        }
        entrantSortKeys = new int[6];
        for (int i = 0; i < 6; i++) {
            int i0 = contestRoundReached(rankedEntrants[i]);
            // Sort key: round reached, homers in that round, earlier-round homers, then best distance
            entrantSortKeys[i] = (i0 << 29) + (roundHomers[i0][rankedEntrants[i]] << 20) + bestDistances[rankedEntrants[i]];
            for (int i1 = 0; i1 < mode; i1++) {
                entrantSortKeys[i] += roundHomers[i1][rankedEntrants[i]] << 10;
            }
        }
        sortAscending = false;
        sortByKeys(entrantSortKeys, rankedEntrants);
    }

	private static void advanceRound() {
		if(contestRound == 1) {
			advanceContestEntrants(4);
			// The player's round-0 score carries into round 1 after advanceContestEntrants has rebuilt the
			// bracket.
			roundHomers[1][contestHitter] = roundHomers[0][contestHitter];
		} else if(contestRound == 2) {
			advanceContestEntrants(2);
		} else {
			contestOver = true;
			rankContestEntrants(contestRound);
			roundEntrants[0][0] = (byte)rankedEntrants[0];
			roundEntrants[0][1] = (byte)rankedEntrants[1];
			contestSurvivorCount = 1;
			return;
		}
		resetMatch();
		contestOuts = (byte)0;
		++contestRound;
		// Recurses to skip any round in which the player's team holds no bracket slot, so the
		// player is only stopped at rounds they still play in.
		if((contestRound == 2 || contestRound == 3) && contestRoundReached(contestHitter) < contestRound - 1) {
			advanceRound();
		}

	}

	/**
	 * Searches from the last finished round down to round 1; if the team is in none of them, the
	 * loop ends with roundIndex 0, which is the result.
	 */
	private static int contestRoundReached(int team) {
		int roundIndex;
		for(roundIndex = contestRound - 1; roundIndex > 0; --roundIndex) {
			for(int slot = 0; slot < roundEntrants[roundIndex].length; ++slot) {
				if(team == roundEntrants[roundIndex][slot]) {
					return roundIndex;
				}
			}
		}

		return roundIndex;
	}

	/**
	 * On a tie the team in roundEntrants[0][1] is taken as the winner.
	 */
	private static boolean hitterWonContest() {
		if(entrantSortKeys[0] > entrantSortKeys[1]) {
			return roundEntrants[0][0] == contestHitter ? true : false;
		} else {
			return roundEntrants[0][1] == contestHitter ? true : false;
		}
	}

	private static String getDerbyWinnerName() {
		return entrantSortKeys[0] > entrantSortKeys[1]?rosterNames[roundEntrants[0][0]]:rosterNames[roundEntrants[0][1]];
	}

	private static String getDerbyRunnerUpName() {
		return entrantSortKeys[0] < entrantSortKeys[1]?rosterNames[roundEntrants[0][0]]:rosterNames[roundEntrants[0][1]];
	}

	private static void loadTournament() {
		byte[] data = readSaveRecord(15);
		int pos = 0;
		contestOuts = data[pos++];
		contestOutLimit = data[pos++];
		contestRound = data[pos++];
		contestHitter = data[pos++];
		contestFieldingTeam = data[pos++];
		contestSurvivorCount = data[pos++];
		powerMeter = data[pos++];
		contestOver = data[pos++] != 0;
		System.arraycopy(data, pos, roundEntrants[0], 0, 6);
		pos += 6;
		System.arraycopy(data, pos, roundEntrants[1], 0, 4);
		pos += 4;
		System.arraycopy(data, pos, roundEntrants[2], 0, 2);
		pos += 2;

		// shorts are stored little-endian
		for(int team = 0; team < 30; ++team) {
			// Each short is two bytes, low byte first, masked with 255 so a negative byte does not
			// sign-extend; bytes 0x2C then 0x01 give 44 + (1 << 8) = 300.
			bestDistances[team] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
		}

		for(int roundIndex = 0; roundIndex < 3; ++roundIndex) {
			for(int slot = 0; slot < 6; ++slot) {
				// Scores are stored by bracket slot but kept by team id, so roundEntrants[0] must be
				// restored above before this loop can place them.
				roundHomers[roundIndex][roundEntrants[0][slot]] =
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
		data[pos++] = contestOuts;
		data[pos++] = contestOutLimit;
		data[pos++] = contestRound;
		data[pos++] = contestHitter;
		data[pos++] = contestFieldingTeam;
		data[pos++] = contestSurvivorCount;
		data[pos++] = powerMeter;
		data[pos++] = (byte)(contestOver?1:0);
		System.arraycopy(roundEntrants[0], 0, data, pos, 6);
		pos += 6;
		System.arraycopy(roundEntrants[1], 0, data, pos, 4);
		pos += 4;
		System.arraycopy(roundEntrants[2], 0, data, pos, 2);
		pos += 2;

		for(int team = 0; team < 30; ++team) {
			pos = writeShortLE(data, pos, bestDistances[team]);
		}

		for(int roundIndex = 0; roundIndex < 3; ++roundIndex) {
			for(int slot = 0; slot < 6; ++slot) {
				// Must keep the same order and slot-to-team mapping that loadTournament reads
				// back.
				pos = writeShortLE(data, pos, roundHomers[roundIndex][roundEntrants[0][slot]]);
			}
		}

		writeSaveRecord(15, data, data.length);
	}

	private static void loadContestRosterStep() {
		int team;
		switch(stateTick) {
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
			batterStats = new short[30][29];
			rosterNames = new String[30];
			teamNames = new String[30];
			playerNames = new String[30];
			lineups = new byte[1][6];

			for(team = 0; team < 30; ++team) {
				teamNames[team] = getString(7602176 + team);
				playerNames[team] = getString(7602206 + team);
				byte[] teamData = (byte[])resources[117 + team];
				// Team 18 uses a 12-byte block, every other team 36; the text index is length / 12
				// % 20, so 3 for most teams and 1 for team 18.
				int length = team == 18?12:36;
				// Addition binds tighter than the shift, so this is (team + 86) << 16; team 0
				// gives 86 << 16 plus the index.
				rosterNames[team] = getString(length / 12 % 20 + (team + 86 << 16));
				decodeBatterRecord(teamData, length, team);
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

		updateResources();
	}

	/**
	 * Order matters: the canvas must be initialised and set to loading state 1, substate 0, before
	 * it is shown and loading starts.
	 */
	public GameCanvas() {
		gameRandom = new Random(System.currentTimeMillis());
		setFullScreenMode(true);
		initTables();
		setState(1, 0);
		Display.getDisplay(GloftBB07.instance).setCurrent(this);
		initCrcTable();
	}

	public final void update() {
		if(GloftBB07.paused) {
			Display.getDisplay(GloftBB07.instance).setCurrent(this);
		}

		GloftBB07.paused = false;
		appStarted = true;
		(new Thread(this)).start();
	}

	public final void run() {
		while(appRunning && GloftBB07.instance != null) {
			// No repaint is queued while a frame is in progress; the loop just yields.
			if(!this.running) {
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
		screenGraphics = g;
		// The running flag stops a second paint from starting while a frame is still updating or
		// waiting.
		if(!this.running && !GloftBB07.paused) {
			// Read before updating so the flag is only cleared after one whole frame has seen it.
			boolean changed = lowMemory;
			this.running = true;
			this.frameTime = this.frameStart;
			this.frameStart = System.currentTimeMillis();
			frameElapsedMs = (int)(this.frameStart - this.frameTime);
			this.updateFrame();
			// If the clock went backwards during the update, restart the frame so the wait below
			// cannot stretch.
			if(System.currentTimeMillis() < this.frameStart) {
				this.frameStart = System.currentTimeMillis();
			}

			// Busy-waits until at least 1000 / targetFps ms have passed since the frame began,
			// e.g. 71 ms at 14 fps; targetFps must not be zero.
			while(System.currentTimeMillis() - this.frameStart < (long)(1000 / targetFps)) {
				Thread.yield();
			}

			this.running = false;
			if(changed) {
				lowMemory = false;
			}

		}
	}

	private void updateFrame() {
		// Reset at the start of every frame.
		drawListCount = 0;
		latchKeyState();
		switch(appState) {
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

		if(resumedFromHide) {
			resumedFromHide = false;
			screenDrawn = false;
		}

	}

	private static void setState(int newState, int newSubState) {
		appState = (byte)newState;
		appSubState = (byte)newSubState;
	}

	private void updateLoading() {
		System.gc();
		switch(appSubState) {
		case 0:
			requestResource(214);
			updateResources();
			break;
		case 1:
			break;
		case 3:
			System.gc();
			switch(stateTick) {
			case 0:
				loadFont();
				requestResource(214);
				updateResources();
				break;
			case 1:
				titleBackground = loadLayer(4, 0, true);
				break;
			case 2:
				nearestActor = loadLayer(3, 0, true);
				break;
			case 3:
				ballActor = loadLayer(8, 0, false);
				keeperActor = loadLayer(42, 0, false);
				nightBackdropSprite = loadLayer(84, 0, false);
				break;
			case 4:
				themedBackdropSprite = loadLayer(237, 0, false);
				teamBadgeSprite = loadLayer(26, 0, false);
				labelBoxSprite = loadLayer(25, 0, false);
				hudBoxSprite = loadLayer(27, 0, false);
				break;
			case 5:
				loadTileImage();
				break;
			case 7:
				trophyColors = createSpriteAt(24, 7);
				break;
			case 9:
				statusBarImage = Image.createImage(128, 8);
				break;
			case 10:
				requestResource(39);
				updateResources();
				Actor.loadDefinitions((byte[])resources[39]);
				releaseResource(39);
				updateResources();
				break;
			case 18:
				batterOverlayAnim = createSpriteState(6, 26, true);
				actors[18] = loadLayer(7, 0, true);
				break;
			case 19:
				actors[26].buildCache(0, 0, -1, -1);
				actors[26].freeCacheData();
				break;
			case 21:
				requestResource(218);
				requestResource(219);
				updateResources();
				break;
			case 23:
				// With an existing save store the record allocation phase is skipped and control
				// goes straight to the sound prompt.
				if(saveExists()) {
					screenDrawn = false;
					appSubState = 5;
					menuCursor[0] = 1;
					// Skips the step counter ahead by 15 before the shared increment below.
					stateTick += 15;
					break;
				}
				screenDrawn = true;
				stateTick = 0;
				// Without a save store, step 77 creates the records before the sound prompt.
				appSubState = 77;
				return;
			default:
				break;
			}

			if(!screenDrawn) {
				screenGraphics.drawImage(backBuffer, 0, 0, 20);
			}

			drawProgressBar(109, 38, 14024704, false);
			++stateTick;
			return;
		case 4:
			beginBackBufferDraw(13);
			clearScreen(0);
			updateAndDrawAnim(logoColors, screenGraphics);
			popGraphics();
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			// When the intro finishes, the animation is freed and loading resumes at step 0 of
			// substate 3.
			if(isAnimFinished(logoColors)) {
				releaseAnimSprite(logoColors);
				logoColors = null;
				screenDrawn = true;
				stateTick = 0;
				appSubState = 3;
				return;
			}
			return;
		case 5:
			if(actors[19] == null) {
				actors[19] = loadLayer(18, 0, true);
			}

			if(!screenDrawn) {
				clearScreen(0);
				drawSelectionBar(screenGraphics, 38, 38 + (menuCursor[0] + 1) * 22, 52);
				setFontMetrics(0, 2, 22);
				drawTextBlock(new StringBuffer().append("{").append(getString(14286887)).append("|").append(getString(14352405)).append("|")
						.append(getString(14352406)).toString(), 64, 38, 19, 1, false);
				setSmallFont();
				drawSoftKeys(131072, false);
				screenDrawn = true;
			}

			if((keysPressed & 0x3c02a8) != 0) {
				// Moving up wraps from the first option to the second; the cursor only takes the
				// values 0 and 1.
				if(--menuCursor[0] < 0) {
					menuCursor[0] = 1;
				}
				screenDrawn = false;
				return;
			}

			if((keysPressed & 0x410040) != 0) {
				// Only the first option turns sound on; picking the second leaves startWithSound false
				// and both volumes are set to 0 below.
				if(menuCursor[0] == 0) {
					startWithSound = true;
				}
				appSubState = 6;
				return;
			}
			return;
		case 6:
			if(hasSaveFlag(2)) {
				byte[] settings;
				if((settings = readSaveRecord(2)) != null) {
					if(startWithSound) {
						// A stored volume of 0 is treated as unset and becomes 100.
						setSoundVolume(settings[0] == 0 ? 100 : (int)settings[0]);
						setMusicVolume(settings[1] == 0 ? 100 : (int)settings[1]);
					}
					tipsEnabled = settings[2] == 1;
					controlMode = settings[3];
					fastPlay = settings[4] == 1;
					promoVisited = settings[5] == 1;
					vibrationMode = settings[6];
					autoReplay = settings[7] == 1;
					cameraMode = settings[8];
				}
			} else {
				if(startWithSound) {
					setSoundVolume(100);
					setMusicVolume(100);
				}
				vibrationMode = 0;
				// Defaults for first run when no settings record exists.
				tipsEnabled = true;
			}

			if(!startWithSound) {
				setSoundVolume(0);
				setMusicVolume(0);
			}

			playSound(12, true);
			releaseResource(55);
			updateResources();
			appSubState = 7;
			return;
		case 7:
			initPromoPages();
			setBackBufferLayout(0);
			screenDrawn = false;
			stateTick = 0;
			celebrationPaletteA = 0;
			setState(2, 0);
			return;
		case 77: {
			if(!screenDrawn) {
				clearScreen(0);
			} else {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 96, 128, 116);
				screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			}

			int previousStep = stateTick;
			// Progress is drawn 23 steps further on for this phase, then stateTick is put back so
			// the allocation count is not disturbed.
			stateTick += 23;
			drawProgressBar(109, 38, 14024704, false);
			stateTick = previousStep;
			// pre-allocate one save record per step
			if(!storageFull && ++stateTick <= 15) {
				int size = 0;
				RecordStore store = null;
				try {
					store = RecordStore.openRecordStore("GLBBSave", true);
					switch(stateTick) {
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
					// Any other failure only drops this record; stateTick has already advanced, so
					// the next frame moves on to the next record.
					return;
				}
			}

			if(storageFull) {
				clearScreen(0);
				drawTextBlock(getString(14286889), 64, 58, 2, 1, true);
				if(keysPressed != 0) {
					screenDrawn = false;
					appSubState = 5;
					menuCursor[0] = 1;
					return;
				}
				return;
			}

			screenDrawn = false;
			appSubState = 5;
			menuCursor[0] = 1;
			return;
		}
		default:
			return;
		}

		// Reached only after the switch falls through via break; builds the main actor, caches and
		// intro animation, then shows the intro in substate 4.
		requestResource(39);
		updateResources();
		Actor.loadDefinitions((byte[])resources[39]);
		releaseResource(39);
		updateResources();
		actorSlots = new Actor[16];
		ballSprite = Actor.current = new Actor(0, 8192, 11520, 512, 512, true, true);
		actors[22] = loadLayer(11, 0, true);
		actors[22].buildCache(0, 0, -1, -1);
		actors[22].buildCache(1, 0, -1, -1);
		actors[22].freeCacheData();
		pitchPowerMeter = createSpriteAt(41, 21);
		pitchAccuracyMeter = createSpriteState(41, 21, false);
		initBuffer(VIEW_WIDTH, VIEW_HEIGHT);
		logoColors = createSpriteAt(19, 12);
		setAnimPosition(logoColors, 64, 58);
		appSubState = 4;
	}

	private void updateMenu() {
		switch(appSubState) {
		case 0:
			updateSplash();
			return;
		case 1:
			loadMenuAssets();
			return;
		case 2:
			updateMenuList(2);
			return;
		case 3:
			initOptionsMenu();
			return;
		case 4:
			updateOptionsMenu();
			return;
		case 5:
			updatePromoLoading();
			return;
		case 6:
			updatePromoScreen();
			return;
		case 7:
		case 9:
		case 55:
		case 62:
			initConfirmMenu();
			return;
		case 8:
		case 10:
		case 12:
		case 56:
		case 63:
			updateMenuList(2);
			return;
		case 14:
		case 15:
		case 17:
		case 57:
		case 64:
			updateEraseSaveConfirm();
			return;
		case 18:
			enterHelpScreen();
			return;
		case 19:
			updateVersionScreen();
			return;
		case 20:
			loadGameAssets();
			return;
		// This case ends with break, which like return does nothing more.
		case 21:
			updatePages();
			break;
		case 71:
			showConfirmDialog();
			return;
		default:
			break;
		}
	}

	private void updateGame() {
		boolean tipOffFlag;
		switch(appSubState) {
		case 8:
			initExhibitionSetupMenu();
			return;
		case 9:
		case 79:
			updateExhibitionSetupMenu();
			return;
		case 10:
			initTeamSelect();
			return;
		case 11:
			updateTeamSelect();
			return;
		case 13:
		case 14:
			loadMatchStep();
			return;
		case 17:
			updatePlayState();
			return;
		case 18:
			initSeasonSetupMenu();
			return;
		case 19:
			updateSeasonSetupMenu();
			return;
		case 20:
			openSeasonTeamSelect();
			return;
		case 21:
			updateSeasonTeamSelect();
			return;
		case 22:
			startSeasonCreation();
			return;
		case 23:
			loadStageData();
			return;
		case 24:
			initSeasonHub();
			return;
		case 25:
			updateSeasonHub();
			return;
		case 26:
			runLeadersLoadStep(false, false);
			return;
		// Substates 27 and 28 both go to the stats table (updateLeadersTable), differing only in its flag.
		case 27:
			tipOffFlag = false;
			break;
		case 28:
			tipOffFlag = true;
			break;
		case 29:
			runLeadersLoadStep(true, false);
			return;
		case 31:
			runLeadersLoadStep(true, true);
			return;
		case 33:
			runLeadersLoadStep(false, true);
			return;
		case 35:
			setupUserGame();
			return;
		case 37:
			initScheduleScreen();
			return;
		case 38:
			updateScheduleScreen();
			return;
		case 39:
			initStandingsScreen();
			return;
		case 40:
			updateStandingsScreen();
			return;
		case 41:
			initStatsMenu();
			return;
		case 42:
			updateStatsMenu();
			return;
		case 43:
			initDaySimulation();
			return;
		case 44:
			updateDaySimulation();
			return;
		case 45:
			openSeasonEnd();
			return;
		case 46:
			updateSeasonEndScreen();
			return;
		case 47:
			initAwardScreen(false);
			return;
		case 48:
			updateAwardScreen(false);
			return;
		case 49:
			initAwardScreen(true);
			return;
		case 50:
			updateAwardScreen(true);
			return;
		case 51:
			openPlayoffTree();
			return;
		case 52:
			updatePlayoffTree();
			return;
		case 53:
			initSeriesScreen();
			return;
		case 54:
			updatePlayoffSeriesScreen();
			return;
		case 58:
			confirmSimulateDay();
			return;
		case 59:
			updateSimulatedGame(false);
			return;
		case 60:
			updateSimulatedGame(true);
			return;
		case 61:
			loadPartAssets();
			return;
		case 65:
			initManageTeamMenu();
			return;
		case 66:
			updateManageTeamMenu();
			return;
		case 67:
			initRosterEditor(false);
			return;
		case 68:
			updateRosterEditor(false);
			return;
		case 69:
			initRosterEditor(true);
			return;
		case 70:
			updateRosterEditor(true);
			return;
		case 72:
			initPreMatchMenu();
			return;
		case 73:
			updatePreMatchMenu();
			return;
		case 74:
			updateSubstitutionMenu(-1);
			return;
		case 75:
			runPlayoffLoadStep();
			return;
		case 76:
			updateControllerSelect();
			return;
		case 80:
			runContestFieldLoadStep();
			return;
		case 81:
			updatePlayState();
			return;
		case 82:
			runContestStartStep(false);
			return;
		case 83:
			runContestStartStep(true);
			return;
		case 84:
			initHitterSelect();
			return;
		case 85:
			updateHitterSelect();
			return;
		default:
			return;
		}

		updateLeadersTable(tipOffFlag);
	}

	public final void hideNotify() {
		// Remembers the first track found playing, checked in this fixed order, so showNotify can
		// restart it.
		if(isSoundPlaying(12)) {
			resumeSoundId = 12;
		} else if(isSoundPlaying(15)) {
			resumeSoundId = 15;
		} else if(isSoundPlaying(13)) {
			resumeSoundId = 13;
		} else if(isSoundPlaying(14)) {
			resumeSoundId = 14;
		}

		stopPlayback();
		// The pause counter is kept only when hidden in substates 19 or 21.
		if(appSubState != 19 && appSubState != 21) {
			keyRepeat = 0;
		}

		if(pauseAllowed) {
			// The step is saved before the pause menu is opened.
			pathStep = stateTick;
			setState(25);
		}

		GloftBB07.paused = true;
		lowMemory = true;
	}

	public final void showNotify() {
		if(appStarted) {
			System.gc();
			Thread.yield();

			try {
				// A short settling delay before input and timing are resumed after the app becomes
				// visible again.
				Thread.sleep(200L);
			} catch (Exception e) {
				;
			}

			clearKeyState();
			GloftBB07.paused = false;
			// Restarting the frame clock stops the hidden time from being counted as one long
			// frame.
			this.frameStart = System.currentTimeMillis();
		}

		if(appState == 3 && (appSubState == 11 || appSubState == 21)) {
			statusBarTextId = -1;
		}

		lowMemory = true;
		if(appState == 1 && appSubState == 5) {
			menuCursor[0] = 1;
		}

		if(matchState == 26 && !extraTime) {
			menuCursor[0] = 0;
		}

		// A value of -1 means no track is waiting to resume.
		if(resumeSoundId != -1) {
			playSound(resumeSoundId, true);
			resumeSoundId = -1;
		}

		screenDrawn = false;
		resumedFromHide = true;
	}

	public final void keyPressed(int keyCode) {
		updateKeyMask(keyCodeToMask(keyCode), 1);
	}

	public final void keyReleased(int keyCode) {
		updateKeyMask(keyCodeToMask(keyCode), 0);
	}

    // Draws the header strip over a result panel: team scores, balls, strikes, outs and inning,
    // or the contest line in mode 5, as the play view does (paintFrameOverlay). The clip
    // is opened again afterwards because the callers draw the rest of the panel below it.
    private static void drawResultOverlay() {
        clipHeader(screenGraphics);
        if (gameMode == 5) {
            drawContestScoreBar(screenGraphics);
        } else {
            drawMatchScoreBar(screenGraphics);
        }
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    // Frees cached data before the splash screen loads its images and sprites (17 updatePromoLoading,
    // stage 1). Nothing is cached outside the resource table, so this only asks for a collection.
    private static void freeCaches() {
        System.gc();
    }

    // Makes sure the menu text table 213 is loaded before a menu screen is built or its frame is
    // drawn: initPreMatchMenu reads its labels (13959192, 13959189) right after this call, and a
    // sub-menu left through releaseMenuData has released it. Repeating it costs nothing, since an
    // already requested resource is not queued again and updateResources returns at once when
    // nothing is pending.
    private static void ensureMenuTextsLoaded() {
        requestResource(213);
        updateResources();
    }

    // Layer drawn after the actors in the per-frame redraw (updatePlayState): the ground shadow of
    // the ball while it is in the air (bit 0x1, the same bit that makes paintScene draw the ball
    // last). In live play (state 3, not a finished match) the spot is also kept for the replay:
    // clearReplayFrame has just marked this frame's ball as missing (-1), and updateReplay draws
    // the same 4x4 black dot from replayShadowPos at the recorded screen position.
    private static void drawBallShadow() {
        if (ballSprite != null && ballSprite.visible && (ballSprite.stateFlags & 0x1) != 0) {
            // Positions are in 1/128 pixel; the shadow sits on the ground, so the height is not
            // subtracted, and the dot is centred on the ball's ground point.
            int x = (ballSprite.posX >> 7) - scrollX - 2;
            int y = (ballSprite.posY >> 7) - scrollY - 2;
            screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            screenGraphics.setColor(0);
            screenGraphics.fillArc(x, y, 4, 4, 0, 360);
            if (matchState == 3 && !homeRunShowing) {
                replayShadowPos[replayEnd << 1] = (short) x;
                replayShadowPos[(replayEnd << 1) + 1] = (short) y;
            }
        }
    }
}
