import java.util.Random;

import javax.microedition.lcdui.Graphics;

/*
 * Actor: one figure of the ball game. Kind 0 is the ball, kinds 1-9 the nine fielders (1 pitcher,
 * 2 catcher, 3 first, 4 second, 5 third, 6 short stop, 7 left, 8 centre, 9 right field), kind 10 a
 * base runner, kind 14 the batter and kind 15 the pitcher of the pitching view, kind 17 an
 * invisible point the camera can aim at. Positions are in 1/128 pixel. Every actor but kind 17
 * enters the registry GameCanvas.actorSlots at its own slot: the kind for 0-9, 14 and 15, the
 * first free slot of 10-13 for a runner.
 *
 * Resource 39, the actor definitions (read by loadDefinitions):
 *   A flat list of signed 16-bit big-endian values (two's complement), no header, no padding,
 *   147 values = 294 bytes, in this order:
 *   - 12 globals: first wave time, second wave time (frames), default home x, home y (pixels),
 *     ball sprite resource (loaded into sprite slot 5), gravity (1/128 pixel per frame per frame),
 *     fence distance (distanceTo units: half pixels), catch reach (pixels), catch height
 *     (pixels), throw speed (1/128 pixel per frame), swing window (frames either side of the
 *     plate), settle time (frames after the last movement before a play is over);
 *   - 18 kind records, kinds 0 to 17 in order, 6 values each: sprite slot, idle animation, run
 *     animation, action animation, speed (1/128 pixel per frame), depth bias;
 *   - 9 pitch records, pitches 0 to 8 in order, 3 values each: frames from release to the
 *     plate, sideways curve (pixels), drop (pixels).
 *   Text source: src/main/data/actors.txt. Every character from '#' to the end of its line is a
 *   comment; what is left of each line is whitespace-separated decimal integers. Each integer,
 *   in file order, packs as 2 bytes: (v >> 8) & 0xff, then v & 0xff. Line breaks only help the
 *   reader.
 */
public class Actor {
   /**
    * Bases 0 to 4 in 1/128 pixel: home, first, second, third, and home again as base 4. A runner
    * from third targets base 4, and the per-base tables for bases 1-3 are indexed by base - 1. In
    * pixels home is (420, 300) and second is (420, 204).
    */
   private static final int[] BASE_X = {53760, 72192, 53760, 35328, 53760};
   private static final int[] BASE_Y = {38400, 32128, 26112, 32128, 38400};
   // sin of 0..90 degrees in steps of 5, scaled by 1024
   private static final short[] SIN = {0, 89, 178, 265, 350, 433, 512, 587, 658, 724, 784, 839,
         887, 928, 962, 989, 1008, 1020, 1024};

   private static final int BALL_IDLE = 0;
   private static final int BALL_PITCH = 1;
   private static final int BALL_FLIGHT = 2;
   private static final int BALL_ROLL = 3;
   private static final int BALL_HELD = 4;
   private static final int BALL_THROWN = 5;
   private static final int BALL_WAIT = 6;

   private static short[] globals = new short[12];
   private static short[][] kindDefs = new short[18][6];
   private static short[][] pitchDefs = new short[9][3];

   // The ball's height, velocity and landing spot (the ball is the only actor that flies).
   public static int posZ;
   /**
    * Velocities are in 1/128 pixel per frame.
    */
   public static int velX;
   public static int velY;
   public static int velZ;
   // The round reset clears it; nothing reads it (not the flying ball's velY).
   public static int ballSpeedY;
   /**
    * The point the camera aims at during a hit: the landing spot, or for a fly ball its full
    * length.
    */
   public static int camX;
   public static int camY;
   // The aimed point of a pitch, in 1/128 pixel of the pitching view.
   public static int targetX;
   public static int targetY;
   // Ring of (size, x, y) triples in pixels: the last marks of a pitch.
   public static int[] trail = new int[21];
   public static int trailCount;
   // Swing window of the current pitch in drawn frames; GameCanvas counts swingWindowTick.
   public static int swingWindowTick;
   public static int swingWindowStart;
   public static int swingWindowEnd;
   // Number of runners in the registry (slots 10-13).
   public static int runnerCount;
   public static Actor current;
   public static Actor marker;
   public static Actor pendingTarget;
   // 0 = no play, 2 = pitch aimed, 3 = throw play, 4 = batted ball in play.
   public static int playMode;
   public static int zoom;
   public static int savedZoom;
   public static int defaultHomeX;
   public static int defaultHomeY;
   // Kind of the last hit: 1 grounder, 2 line drive, 3 fly ball.
   public static int battedBallType;
   public static int shotHeight;
   public static boolean cameraLocked;
   // 1 when the last pitch was a called strike.
   public static int calledStrike;
   public static int playCounter;
   public static boolean scoringAllowed;
   // Runs still to be credited to the batter on this play.
   public static int pendingRbi;
   public static int pitchSpeedMph;
   public static String statusText;
   public static boolean confirmed;

   private static Random random = new Random();
   private static int ballMode;
   private static Actor holder;
   private static int pitchTick;
   private static int pitchFrames;
   private static int pitchX0;
   private static int pitchSY0;
   private static int pitchCurve;
   private static int pitchDrop;
   private static boolean swung;
   private static boolean zoneAtPlate;
   private static int cpuSwingTick;
   private static boolean hitPending;
   // The bat met the ball since the last pitch left the hand: a runner who gets to the next base
   // then runs on the hit, else he steals it.
   private static boolean batted;
   private static int hitAngle;
   private static int hitDistance;
   private static boolean homeRun;
   private static boolean foul;
   private static int throwX;
   private static int throwY;
   private static int throwBase;
   private static int throwTick;
   private static int throwFrames;
   private static int throwFromX;
   private static int throwFromY;
   private static int settleTimer;
   private static boolean playLive;
   private static boolean batterSafe;
   private static Actor batterRunner;
   private static Actor thrower;
   private static int flightTick;
   private static int safeAt;
   private static int lastUpdated = 99;

   public int kind;
   public int index = -1;
   public int posX;
   public int posY;
   public int[] animState;
   public boolean active;
   public boolean visible;
   public int state;
   /**
    * Runners use these bits: 4 on a base, 8 leading off, 0x800 thrown over to, 0x1000 walked on,
    * 0x2000 out. The ball uses 1 for in the air since the bat, 0x100 for a batted ball in play,
    * and gets 0x400 as a play ends. Fielders start at 0x10.
    */
   public int stateFlags;
   public int playerId;
   public int handedness;
   public int currentBase;
   public int targetBase;
   public int baseProgress;
   public int battedDistance;
   public boolean selected;
   public boolean holdsBall;
   public int priority;
   public boolean hit;
   public boolean hitHandled;
   public boolean dirty;
   public boolean finished;
   public boolean locked;
   public int timer;
   public int range;
   public int action;
   public int actionKind;
   public int moveMode;
   public int flags2;
   public int health = 100;
   public int energy = 1;
   public boolean mirrored;
   public int teamId;
   public int lifeSpan;
   public int armTime;
   public int height;
   public int lineupSlot;
   public int battingOrder;
   public int layerOffset;
   public int pitchCount;
   public int balls;
   public int homeX;
   public int homeY;
   public boolean running;

   private int spotX;
   private int spotY;
   private int speed;
   private int reach;
   private int destX;
   private int destY;
   private boolean hasDest;
   private boolean destFresh;
   private int throwDelay;
   private int pendingThrow;
   private boolean forced;

   public Actor(int kind, int x, int y, int p4, int p5, boolean active, boolean visible) {
      this.kind = kind;
      posX = x;
      posY = y;
      spotX = x;
      spotY = y;
      reach = p5;
      this.active = active;
      this.visible = visible;
      short[] def = kindDefs[kind];
      speed = def[4];
      if (kind == 0) {
         animState = GameCanvas.createSpriteAt(globals[4], def[0]);
         posZ = p4;
         current = this;
         marker = this;
      } else {
         animState = GameCanvas.newAnimState();
         GameCanvas.setAnimSprite(animState, def[0]);
      }
      GameCanvas.queueAnim(animState, def[1], true);
      // animState already exists here, which startRun below needs to play the run animation.
      if (kind < 10 || kind == 14 || kind == 15) {
         index = kind;
      } else if (kind == 10) {
         // With all four runner slots taken, slot 13 is used.
         for (int i = 10; i < 14 && index < 0; i++) {
            if (GameCanvas.actorSlots[i] == null) {
               index = i;
            }
         }
         if (index < 0) {
            index = 13;
         }
         currentBase = p4;
         targetBase = p4;
         if (p4 > 0) {
            posX = BASE_X[p4];
            posY = BASE_Y[p4];
            stateFlags = 4;
         } else {
            // The batter-runner: the batter who was up (his player row, his slot in the order
            // and his speed) leaves home for first at once.
            Actor batter = GameCanvas.batterActor;
            if (batter != null && GameCanvas.gameMode != 5) {
               playerId = batter.playerId;
               lineupSlot = batter.battingOrder;
               setRunSpeed(GameCanvas.batterStats[playerId][13]);
            }
            batterRunner = this;
            batterSafe = false;
            startRun(1);
         }
         // baseProgress counts 128 per base: 0 at home, 384 on third.
         baseProgress = currentBase << 7;
      }
      if (kind >= 1 && kind <= 9) {
         stateFlags = 0x10;
      }
      // Registered before countRunners, so the new runner is counted.
      if (index >= 0) {
         GameCanvas.addActor(this);
      }
      if (kind == 10) {
         countRunners();
      }
      placeAnim();
   }

   // ---------------------------------------------------------------------------------------
   // Definitions and static helpers

   public static void loadDefinitions(byte[] data) {
      int p = 0;
      for (int i = 0; i < globals.length; i++, p += 2) {
         // Sign-extending the high byte and masking the low one reads a signed big-endian 16-bit
         // value: 0xFF, 0x38 gives -200. data must hold at least 294 bytes.
         globals[i] = (short) ((data[p] << 8) | (data[p + 1] & 0xff));
      }
      for (int k = 0; k < kindDefs.length; k++) {
         for (int i = 0; i < 6; i++, p += 2) {
            kindDefs[k][i] = (short) ((data[p] << 8) | (data[p + 1] & 0xff));
         }
      }
      for (int k = 0; k < pitchDefs.length; k++) {
         for (int i = 0; i < 3; i++, p += 2) {
            pitchDefs[k][i] = (short) ((data[p] << 8) | (data[p + 1] & 0xff));
         }
      }
      // Pixels to 1/128 pixel: 100 becomes 12800.
      defaultHomeX = globals[2] << 7;
      defaultHomeY = globals[3] << 7;
   }

   public static int firstWaveTime() {
      return globals[0];
   }

   public static int secondWaveTime() {
      return globals[1];
   }

   // Clears the play state kept between pitches.
   public static void reset() {
      ballMode = BALL_IDLE;
      holder = null;
      posZ = 0;
      velX = 0;
      velY = 0;
      velZ = 0;
      trailCount = 0;
      swingWindowTick = 0;
      calledStrike = 0;
      hitPending = false;
      playLive = false;
   }

   private static int rand(int n) {
      // The remainder lies in -(n-1)..n-1, so its absolute value is 0..n-1. n must be positive.
      return Math.abs(random.nextInt() % n);
   }

   /**
    * Integer square root by Newton's method, rounded down: isqrt(10) steps 10, 5, 3 and returns 3.
    * Zero and negative values give 0.
    */
   private static int isqrt(int v) {
      if (v <= 0) {
         return 0;
      }
      int r = v;
      int s = (r + 1) >> 1;
      while (s < r) {
         r = s;
         s = (r + v / r) >> 1;
      }
      return r;
   }

   // sin and cos of an angle in degrees (-90..90), scaled by 1024
   private static int sin(int deg) {
      int a = deg < 0 ? -deg : deg;
      if (a > 90) {
         a = 90;
      }
      // Linear interpolation between 5-degree entries: sin(7) = 89 + (178 - 89) * 2 / 5 = 124. On
      // a multiple of 5 both indices are equal and the added term is 0. The clamp to 90 keeps the
      // index at most 18.
      int v = SIN[a / 5] + (SIN[(a + 4) / 5] - SIN[a / 5]) * (a % 5) / 5;
      return deg < 0 ? -v : v;
   }

   private static int cos(int deg) {
      // This holds for -90..90 only. Beyond 90 the argument given to sin turns negative.
      return sin(90 - (deg < 0 ? -deg : deg));
   }

   private static boolean userBats() {
      return GameCanvas.userBatting;
   }

   private static Actor slot(int i) {
      return GameCanvas.actorSlots[i];
   }

   private static void countRunners() {
      int n = 0;
      for (int i = 10; i < 14; i++) {
         if (slot(i) != null) {
            n++;
         }
      }
      runnerCount = n;
   }

   /**
    * Differences are cut to whole pixels before squaring, which keeps the square inside int for
    * any field distance. The result is in whole pixels, rounded down.
    */
   private static int pixelDistance(int x1, int y1, int x2, int y2) {
      int dx = (x1 - x2) >> 7;
      int dy = (y1 - y2) >> 7;
      return isqrt(dx * dx + dy * dy);
   }

   // ---------------------------------------------------------------------------------------
   // Per frame

   public void update() {
      // The registry is updated in slot order, so a slot not above the last one starts a frame.
      if (index >= 0) {
         // lastUpdated starts at 99, above every slot, so the very first update also starts a
         // frame. Kind 17 has no slot and never starts one.
         if (index <= lastUpdated) {
            frameStep();
         }
         lastUpdated = index;
      }
      switch (kind) {
         case 0:
            break;
         case 10:
            updateRunner();
            break;
         case 14:
            updateBatter();
            break;
         case 15:
            updatePitcher();
            break;
         case 17:
            break;
         default:
            updateFielder();
            break;
      }
      placeAnim();
   }

   public void draw(Graphics g) {
      if (animState == null) {
         return;
      }
      // The walk-in of a substitution figure goes on while it is drawn: its intro state draws the
      // scene without updating the actors, and ends when the figure has arrived (action 16).
      if (action == 15 && hasDest && stepTo(destX, destY, speed)) {
         hasDest = false;
         action = 16;
      }
      placeAnim();
      GameCanvas.addToDrawList(animState, (posY >> 7) + kindDefs[kind][5]);
   }

   private void placeAnim() {
      if (animState == null) {
         return;
      }
      int y = posY;
      if (kind == 0) {
         y -= posZ;
      }
      GameCanvas.setAnimPosition(animState, (posX >> 7) - GameCanvas.scrollX, (y >> 7) - GameCanvas.scrollY);
   }

   private void play(int animation, boolean loop) {
      // Queues only when animState[5] is another animation, or animState[6] holds one other than
      // this and -1. A call every frame with the same animation therefore queues it once.
      if (animState[5] != animation || animState[6] != -1 && animState[6] != animation) {
         GameCanvas.queueAnim(animState, animation, loop);
      }
   }

   // Steps toward (x, y); true when there.
   private boolean stepTo(int x, int y, int step) {
      int dx = x - posX;
      int dy = y - posY;
      // Each difference is cut to 1/16 pixel before squaring so the squares stay inside int: 72192
      // squared overflows, 4512 squared does not. d comes back in 1/128 pixel as a multiple of 16.
      int d = isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
      // Within one step the actor is set exactly on the point. This also covers d == 0 before the
      // divisions below.
      if (d <= step) {
         posX = x;
         posY = y;
         return true;
      }
      posX += dx * step / d;
      posY += dy * step / d;
      // Bit 0 of animState[8] is set while moving left and cleared while moving right. A purely
      // vertical step leaves it as it is.
      if (dx < 0) {
         animState[8] |= 1;
      } else if (dx > 0) {
         animState[8] &= ~1;
      }
      return false;
   }

   // ---------------------------------------------------------------------------------------
   // Pitcher (kind 15) and batter (kind 14) of the pitching view

   private void updatePitcher() {
      if (state == 1) {
         // A throw was ordered: wind up, release after a few frames.
         finished = false;
         swung = false;
         GameCanvas.queueAnim(animState, kindDefs[15][3], false);
         timer = 8;
         state = 2;
      } else if (state == 2 && timer > 0) {
         // The pitch is released on the 8th update after the order.
         if (--timer == 0) {
            releasePitch();
         }
      } else if (state == 0 && !finished) {
         // The pitch is over once the settle time has passed since the catcher took it: until
         // then GameCanvas.updateAfterPitch keeps the count blinking and the pitch's dot.
         finished = ++timer > globals[11];
      } else if (state != 2 && (GameCanvas.matchState == 7 || GameCanvas.matchState == 18)) {
         // The pitcher waits to pitch (state 0 after a pitch, 4 at an at-bat's start): a pick-off
         // throw when one applies.
         GameCanvas.tryPickoffThrow();
         if (GameCanvas.matchState == 3) {
            // A throw over: the runners it marked head back at once, so that GameCanvas's play
            // countdown sees them running (runnersInPlay) and lets the throw play out.
            for (int i = 10; i < 14; i++) {
               if (slot(i) != null) {
                  slot(i).updateRunner();
               }
            }
            playLive = true;
            playMode = 3;
            updatePlay();
         }
      }
   }

   private static void releasePitch() {
      Actor ball = current;
      batted = false;
      // When the user bats, or no pitch 0..8 is set, the pitch is one of 0-3 at random. It is
      // aimed at 45..82 pixels across and 59..96 down.
      if (userBats() || ball.state < 0 || ball.state > 8) {
         ball.state = rand(4);
         targetX = 5760 + rand(4864);
         targetY = 7552 + rand(4864);
         // The cheat menu's Next Pitch (a pitch kind, 8 = random) and Pitch Center.
         if (GameCanvas.cheatForcePitch) {
            ball.state = GameCanvas.cheatPitchKind;
         }
         if (GameCanvas.cheatPitchCenter) {
            targetX = 8128;
            targetY = 10560;
         }
      }
      short[] p = pitchDefs[ball.state];
      pitchFrames = p[0];
      // The speed shown after the pitch (GameCanvas.drawVideoBoard), in miles per hour: 2 less for each
      // frame to the plate, up to 7 more with the pitcher's rating (0..31) for that pitch, so a
      // fastball (14 frames) reads 90..97 and a changeup (22 frames) 74..81.
      pitchSpeedMph = 118 - 2 * pitchFrames;
      // The home-run contest has no pitcher card (GameCanvas.currentPitcher is set by placePitcher,
      // which its start skips), so neither a rating nor stamina there.
      if (GameCanvas.gameMode != 5) {
         if (ball.state < 8) {
            pitchSpeedMph += GameCanvas.pitcherStats[GameCanvas.currentPitcher][7 + ball.state] >> 2;
         }
         // The pitcher's stamina for this pitch (the gauge on his card, the CPU's relief); the
         // ratio it returns is not used.
         GameCanvas.drainPitcherStamina(ball.state);
      }
      pitchCurve = p[1] << 7;
      pitchDrop = p[2] << 7;
      pitchTick = 0;
      // The release point is (64, 50) pixels on screen. The ball starts 90 pixels down with posZ =
      // 40 pixels, so it is drawn at the release height.
      pitchX0 = 8192;
      pitchSY0 = 6400;
      ball.posX = pitchX0;
      ball.posY = 11520;
      posZ = ball.posY - pitchSY0;
      velX = 0;
      velY = 0;
      velZ = 0;
      ball.stateFlags = 0;
      ball.active = true;
      ball.visible = true;
      GameCanvas.setAnimSprite(ball.animState, kindDefs[0][0]);
      GameCanvas.queueAnim(ball.animState, kindDefs[0][1], true);
      ballMode = BALL_PITCH;
      swung = false;
      zoneAtPlate = false;
      trailCount = 0;
      swingWindowTick = 0;
      // With 14 frames to the plate and a window of 2, swingWindowStart is 13 and swingWindowEnd
      // 17.
      swingWindowStart = pitchFrames - globals[10] + 1;
      swingWindowEnd = pitchFrames + globals[10] + 1;
      cpuSwingTick = -1;
      if (!userBats()) {
         // The same box as isInZone, 51..76 by 67..98 pixels. The CPU swings at 70% of aimed
         // strikes and 25% of balls, at a frame within 3 of the plate: 11..17 for a 14-frame
         // pitch. A narrower window leaves some of these frames outside it.
         boolean strike = targetX >= 6528 && targetX <= 9728 && targetY >= 8576 && targetY <= 12544;
         if (rand(100) < (strike ? 70 : 25)) {
            cpuSwingTick = pitchFrames - 3 + rand(7);
         }
      }
   }

   private void updateBatter() {
      // Once animation 0 has run out, the batter goes back to the idle loop.
      if (animState[5] == 0 && GameCanvas.isAnimFinished(animState)) {
         GameCanvas.queueAnim(animState, kindDefs[14][1], true);
      }
      if (ballMode != BALL_PITCH || swung || !active) {
         return;
      }
      if (userBats()) {
         if ((GameCanvas.keysPressed & 0x400040) != 0) {
            swing();
         }
      } else if (pitchTick == cpuSwingTick) {
         swing();
      }
   }

   private void swing() {
      swung = true;
      Actor ball = current;
      int late = pitchTick - pitchFrames;
      int sx = ball.posX >> 7;
      // Contact needs the swing within the window around the plate frame and the ball 40 to 88
      // pixels across. Otherwise the miss animation plays, the one after the swing animation.
      if (late >= -globals[10] && late <= globals[10] && sx >= 40 && sx <= 88) {
         GameCanvas.queueAnim(animState, kindDefs[14][3], false);
         contact(late);
      } else {
         GameCanvas.queueAnim(animState, kindDefs[14][3] + 1, false);
         GameCanvas.swingMissed = true;
      }
   }

   // The bat meets the ball: remember the hit and leave the pitching view.
   private void contact(int late) {
      int w = globals[10] + 1;
      int miss = late < 0 ? -late : late;
      // Early swings (late < 0) send the ball to positive angles and late ones the other way, with
      // ±10 degrees of chance. handedness mirrors the result. With w = 3, a swing 2 frames early
      // aims at 26 ± 10.
      int angle = (-late * 40 / w) + rand(21) - 10;
      if (handedness != 0) {
         angle = -angle;
      }
      hitAngle = angle;
      // In half pixels: a perfect swing gives 450..629, and with w = 3 a swing 2 frames off gives
      // 230..409. A grounder keeps two thirds of it.
      hitDistance = 120 + (w - miss) * 330 / w + rand(180);
      int roll = rand(100);
      // 40% grounders, 30% line drives, 30% fly balls.
      battedBallType = roll < 40 ? 1 : roll < 70 ? 2 : 3;
      if (battedBallType == 1) {
         hitDistance = hitDistance * 2 / 3;
      }
      hitPending = true;
      batted = true;
      // An at-bat, on the condition on which GameCanvas.registerFoul takes it back for a foul.
      if (GameCanvas.gameMode != 5 && !GameCanvas.effectPlaying) {
         GameCanvas.batterStats[playerId][19]++;
      }
      ballMode = BALL_WAIT;
      calledStrike = 0;
      GameCanvas.swingMissed = false;
      // The batter plus every runner neither out nor home.
      int runners = 1;
      for (int i = 10; i < 14; i++) {
         if (slot(i) != null && (slot(i).stateFlags & 0x2000) == 0 && slot(i).currentBase < 4) {
            runners++;
         }
      }
      pendingRbi = runners;
      scoringAllowed = true;
      if (slot(15) != null) {
         slot(15).state = 0;
      }
      GameCanvas.startFieldViewTransition();
   }

   // In a match the batter takes his stance as the side's current batter: his slot in the
   // order, his player row (side * 20 + roster id, as the name and stat tables count them) and
   // his side. The home-run contest (mode 5) has no batting order.
   public void standIdle() {
      if (GameCanvas.gameMode != 5) {
         int side = GameCanvas.battingSide;
         battingOrder = GameCanvas.fixtures[side];
         playerId = side * 20 + GameCanvas.lineups[side][battingOrder];
         handedness = GameCanvas.batterStats[playerId][15];
      }
      GameCanvas.queueAnim(animState, kindDefs[kind][1], true);
      swung = false;
   }

   public void setWinner() {
      GameCanvas.queueAnim(animState, 7, true);
   }

   // ---------------------------------------------------------------------------------------
   // Ball

   public void setPlayMode(int m) {
      playMode = m;
      // A ball already in play (the round reset as live play starts) keeps its flight.
      if (m == 4 && !playLive) {
         stateFlags = 0;
         holder = null;
         if (!hitPending) {
            ballMode = BALL_IDLE;
         }
      }
   }

   public void launchPendingHit() {
      if (state == 9 && hitPending) {
         launchHit();
      }
      placeAnim();
   }

   public void resetState() {
      // A round reset once GameCanvas has ended the play (its countdown runs out 2 s after the
      // runners stop, the ball may still be rolling or thrown) ends a play still live here, so the
      // hit and the next batter are counted before the next at-bat. A batted ball already in play
      // (the round reset as live play starts, state 2) keeps its flight.
      if (kind == 0 && playLive && GameCanvas.matchState != 2) {
         endPlay();
      }
      if (kind == 0 && !playLive) {
         ballMode = BALL_IDLE;
         holder = null;
         stateFlags = 0;
         velX = 0;
         velY = 0;
         velZ = 0;
         trailCount = 0;
         locked = false;
         hitPending = false;
         playLive = false;
      } else if (kind == 10) {
         state = 0;
         running = false;
         moveMode = 0;
         forced = false;
         stateFlags &= ~0x1818;
         baseProgress = currentBase << 7;
         play(kindDefs[10][1], true);
      }
      placeAnim();
   }

   public void stop() {
      velX = 0;
      velY = 0;
      velZ = 0;
      stateFlags &= ~1;
      ballMode = BALL_IDLE;
   }

   public boolean isInZone() {
      int sx = posX >> 7;
      // Subtraction binds before the shift, so (posY - posZ) >> 7 is the drawn height.
      int sy = posY - posZ >> 7;
      return sx >= 51 && sx <= 76 && sy >= 67 && sy <= 98;
   }

   public int distanceTo(int x, int y) {
      // Twice the pixel distance: a point 150 pixels away reads 300, the unit of hitDistance and
      // the fence distance.
      return pixelDistance(posX, posY, x, y) << 1;
   }

   // Once a frame: a pending throw, the ball's movement and the play bookkeeping.
   private static void frameStep() {
      Actor ball = current;
      if (ball == null) {
         return;
      }
      // A throw ordered by throwToBase leaves once its delay has counted down here, once per
      // frame. It goes to the point given to moveTo when one was kept, else to the base.
      if (thrower != null && --thrower.throwDelay <= 0) {
         Actor t = thrower;
         thrower = null;
         int base = t.pendingThrow;
         t.pendingThrow = 0;
         if (t.hasDest) {
            t.hasDest = false;
            startThrow(t, t.destX, t.destY, base);
         } else {
            startThrow(t, BASE_X[base], BASE_Y[base], base);
         }
      }
      // The ball moves after any throw has started, so a new throw already takes its first step
      // this frame. updatePlay then sees this frame's ball mode.
      ball.stepBall();
      updatePlay();
   }

   private void stepBall() {
      // An inactive ball only moves while thrown.
      if (!active && ballMode != BALL_THROWN) {
         return;
      }
      switch (ballMode) {
         case BALL_PITCH:
            flyPitch();
            break;
         case BALL_FLIGHT:
         case BALL_ROLL:
            flyHit();
            break;
         case BALL_THROWN:
            flyThrow();
            break;
         case BALL_HELD:
            if (holder != null) {
               posX = holder.posX;
               posY = holder.posY;
               // A held ball rides 12 pixels up with its holder.
               posZ = 1536;
            }
            break;
         default:
            break;
      }
   }

   private void flyPitch() {
      int n = pitchFrames;
      int t = ++pitchTick;
      int oldX = posX;
      int oldY = posY;
      int oldZ = posZ;
      // The curve term 4t(n - t)/n² is 0 at release and at the plate and 1 at mid-flight. So the
      // pitch bulges sideways by the full curve halfway and still crosses the plate at targetX:
      // with n = 14 and t = 7, 4*7*7/196 = 1.
      int sx = pitchX0 + (targetX - pitchX0) * t / n + pitchCurve * 4 * t * (n - t) / (n * n);
      // The drop grows as (t/n)². The pitch drops fastest late and crosses the plate the full drop
      // below targetY.
      int sy = pitchSY0 + (targetY - pitchSY0) * t / n + pitchDrop * t * t / (n * n);
      posX = sx;
      // On its way in the ball also moves 18 pixels down the screen (2304/128). posZ is set so
      // that posY - posZ, the drawn height, follows sy.
      posY = 11520 + 2304 * t / n;
      posZ = posY - sy;
      velX = posX - oldX;
      velY = posY - oldY;
      velZ = posZ - oldZ;
      if (t == n) {
         zoneAtPlate = isInZone();
         // Where the pitch crossed the plate: the dot redrawn after a menu closes.
         GameCanvas.pitchMarkX = posX;
         GameCanvas.pitchMarkY = posY - posZ;
      }
      int size = 4 + 6 * t / n;
      // trailCount steps by 3 and 21 is a multiple of 3, so k is always one of 0, 3, ..., 18 and k
      // + 2 stays inside the ring of 7 marks.
      int k = trailCount % trail.length;
      trail[k] = size;
      trail[k + 1] = posX >> 7;
      trail[k + 2] = posY - posZ >> 7;
      trailCount += 3;
      // The ball flies on for 5 frames past the plate to the catcher before the pitch is called.
      if (t >= n + 5) {
         // The catcher has it: the pitch is a ball or a strike.
         ballMode = BALL_IDLE;
         visible = false;
         // A called strike needs no swing and the ball inside the zone at the plate frame.
         calledStrike = !swung && zoneAtPlate ? 1 : 0;
         Actor pitcher = slot(15);
         GameCanvas.resolvePitch();
         if (pitcher != null) {
            pitcher.state = 0;
         }
      }
   }

   // The batted ball starts from the plate of the field view.
   private void launchHit() {
      hitPending = false;
      // GameCanvas.highlightPoints counts the outs (putOut, flyOut, one each) and runs (scoreRun,
      // two each) of this play: two or more earn the automatic replay after it, when the options
      // allow it.
      GameCanvas.highlightPoints = 0;
      // In the home-run contest the hitter's power meter (GameCanvas.powerMeter: three times his
      // lower contest rating, 5 more with each home run) adds its value in percent to the length.
      if (GameCanvas.gameMode == 5) {
         hitDistance = hitDistance * (100 + GameCanvas.powerMeter) / 100;
      }
      // hitDistance is in half pixels, as distanceTo and the fence distance count, so d is in
      // pixels. Angle 0 points up the screen to centre field, positive angles to the right, and
      // beyond ±45 the ball is foul.
      int d = hitDistance >> 1;
      int angle = hitAngle;
      foul = angle < -45 || angle > 45;
      int dx = d * sin(angle) >> 10;
      int dy = -(d * cos(angle) >> 10);
      camX = posX + (dx << 7);
      camY = posY + (dy << 7);
      // A home run needs a fair fly ball longer than the fence distance, both in half pixels.
      homeRun = !foul && battedBallType == 3 && hitDistance > globals[6];
      int landing = battedBallType == 1 ? d / 4 : battedBallType == 2 ? d * 3 / 4 : d;
      int pxPerFrame = battedBallType == 3 ? 5 : battedBallType == 2 ? 8 : 7;
      // Flight frames are counted at 5 (fly), 8 (line drive) or 7 (grounder) pixels a frame, and
      // are at least 6. A 200-pixel fly takes 40 frames, so one straight to centre (angle 0) gets
      // velY = -200*128/40 = -640.
      int frames = landing / pxPerFrame;
      if (frames < 6) {
         frames = 6;
      }
      // The shift applies after the division: (dx * landing / d) << 7. The d == 0 guard keeps a
      // zero-length hit from dividing by zero.
      int lx = posX + (dx * landing / (d == 0 ? 1 : d) << 7);
      int ly = posY + (dy * landing / (d == 0 ? 1 : d) << 7);
      velX = (lx - posX) / frames;
      velY = (ly - posY) / frames;
      // Vertical speed for a landing after about frames frames. flyHit steps z += vz, then vz -=
      // gravity, so after N frames z = posZ + N*vz - gravity*N(N-1)/2. With this vz that leaves
      // gravity*N/2, so the ball comes down a frame or so later.
      velZ = globals[5] * frames / 2 - posZ / frames;
      if (battedBallType != 3) {
         camX = lx;
         camY = ly;
      }
      if (GameCanvas.hardcodeHit) {
         forceHit();
      }
      battedDistance = hitDistance;
      stateFlags = 0x101;
      ballMode = BALL_FLIGHT;
      holder = null;
      active = true;
      visible = true;
      playLive = true;
      settleTimer = 0;
      flightTick = 0;
      GameCanvas.queueAnim(animState, kindDefs[0][2], true);
      if (playMode == 0) {
         playMode = 4;
      }
      // baseRunners is filled from the bases before startRunners sends anyone off.
      seatRunners();
      startRunners();
   }

   // The cheat menu's Hardcode Hit: the ball leaves with the set Ball Power
   // (GameCanvas.cheatBallPower, 0..20000), Vertical Angle (cheatVerticalAngle, degrees of
   // elevation) and Horizontal Angle (cheatHorizontalAngle, 0 to centre field, -255 and 255 along
   // the foul lines). Power 20000 is 960/128 pixel a frame,
   // the speed that at 45 degrees carries the ball 300 pixels, from home plate to the far edge of
   // the field: the longest hit the field allows.
   private void forceHit() {
      int v = GameCanvas.cheatBallPower * 6 / 125;
      int up = GameCanvas.cheatVerticalAngle;
      // Above 90 degrees (or below -90) the ball leaves backwards, behind the plate: a foul.
      foul = up > 90 || up < -90;
      if (foul) {
         // Mirrors the elevation into -90..90, where cos holds. 120 becomes 60, and the speed is
         // reversed so the ball goes back.
         up = (up > 0 ? 180 : -180) - up;
      }
      int ahead = (foul ? -v : v) * cos(up) >> 10;
      // ±255 maps to ±45 degrees, the foul lines.
      hitAngle = GameCanvas.cheatHorizontalAngle * 45 / 255;
      velX = ahead * sin(hitAngle) >> 10;
      velY = -(ahead * cos(hitAngle) >> 10);
      velZ = v * sin(up) >> 10;
      // The frames until it lands, stepped as flyHit steps it.
      int z = posZ;
      int vz = velZ;
      int n = 0;
      // The loop steps at least once. It ends only with positive gravity, since vz must fall below
      // 0 for z to come down.
      do {
         z += vz;
         vz -= globals[5];
         n++;
      } while (z > 0);
      camX = posX + velX * n;
      camY = posY + velY * n;
      hitDistance = pixelDistance(camX, camY, posX, posY) << 1;
      // Elevation sets the hit kind: under 10 degrees a grounder, under 25 a line drive, otherwise
      // a fly ball.
      battedBallType = up < 10 ? 1 : up < 25 ? 2 : 3;
      homeRun = !foul && battedBallType == 3 && hitDistance > globals[6];
   }

   private void flyHit() {
      posX += velX;
      posY += velY;
      if (ballMode == BALL_FLIGHT) {
         posZ += velZ;
         velZ -= globals[5];
         // In a match a home run is gone as it passes the fence; in the home-run contest it flies
         // on to its landing, where its length is measured.
         if (homeRun && GameCanvas.gameMode != 5 && distanceTo(BASE_X[0], BASE_Y[0]) > globals[6]) {
            endHomeRun();
            return;
         }
         if (posZ <= 0) {
            posZ = 0;
            // Foul and home run are settled at the first landing only, because bit 1 is cleared
            // there.
            if ((stateFlags & 1) != 0) {
               stateFlags &= ~1;
               // In the home-run contest every ball that is not a home run is an out.
               if (foul || GameCanvas.gameMode == 5 && !homeRun) {
                  endFoul();
                  return;
               }
               if (homeRun) {
                  endHomeRun();
                  return;
               }
            }
            // Each bounce keeps a third of the upward speed and two thirds of the ground speed.
            // Once the rebound is below twice the gravity, the ball rolls.
            velZ = -velZ / 3;
            velX = velX * 2 / 3;
            velY = velY * 2 / 3;
            if (velZ < globals[5] * 2) {
               velZ = 0;
               ballMode = BALL_ROLL;
            }
         }
      } else {
         // Rolling loses 1/16 of its speed a frame. Integer truncation brings it to 0: 15 * 15 /
         // 16 = 14 and 1 * 15 / 16 = 0.
         velX = velX * 15 / 16;
         velY = velY * 15 / 16;
      }
      tryCatch();
   }

   private void tryCatch() {
      int best = -1;
      // Catch reach is in pixels. Ties go to the higher slot, as the test is <=.
      int bestD = globals[7];
      // Nobody catches the ball in its first frames off the bat, nor above catch height, nor in
      // the home-run contest (where the ball's landing ends the swing).
      if (++flightTick < 6 || posZ > globals[8] << 7 || GameCanvas.gameMode == 5) {
         return;
      }
      for (int i = 1; i <= 9; i++) {
         Actor f = slot(i);
         if (f == null || !f.visible) {
            continue;
         }
         int d = pixelDistance(posX, posY, f.posX, f.posY);
         if (d <= bestD) {
            bestD = d;
            best = i;
         }
      }
      if (best < 0) {
         return;
      }
      Actor f = slot(best);
      // Only a ball still in the air since the bat (bit 1, cleared at its first landing) makes a
      // fly out.
      boolean inAir = (stateFlags & 1) != 0;
      stateFlags &= ~1;
      velX = 0;
      velY = 0;
      velZ = 0;
      holder = f;
      ballMode = BALL_HELD;
      // The fielder who took it waits 6 frames before decideThrow acts.
      f.throwDelay = 6;
      f.play(kindDefs[f.kind][3], false);
      if (inAir) {
         flyOut();
      }
   }

   // A fly ball caught: the batter is out, the runners go back.
   private static void flyOut() {
      scoringAllowed = false;
      // The batter-runner is out. He is removed from the registry only while he still holds his
      // slot.
      if (batterRunner != null && (batterRunner.stateFlags & 0x2000) == 0) {
         batterRunner.stateFlags |= 0x2000;
         batterRunner.running = false;
         batterRunner.visible = false;
         Actor br = batterRunner;
         batterRunner = null;
         GameCanvas.highlightPoints++;
         GameCanvas.finishOutPlay();
         if (br.index >= 0 && slot(br.index) == br) {
            br.dispose();
         }
      }
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r != null && r.running && (r.stateFlags & 0x2000) == 0) {
            // Runners on their way turn back to the base they left and are no longer forced, so
            // apply can keep them going back.
            r.targetBase = r.currentBase;
            r.forced = false;
         }
      }
   }

   private static void endHomeRun() {
      Actor ball = current;
      ball.stateFlags &= ~1;
      ball.stateFlags |= 0x400;
      ballMode = BALL_IDLE;
      // The contest hitter's power meter grows with each home run (registerHomeRun saves it).
      if (GameCanvas.gameMode == 5) {
         GameCanvas.increasePower();
      }
      GameCanvas.registerHomeRun();
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r != null && (r.stateFlags & 0x2000) == 0) {
            r.markScored();
         }
      }
      batterRunner = null;
      // In a match registerHomeRun has moved the batting order on (after updatePlayerStats).
      if (GameCanvas.gameMode == 5) {
         GameCanvas.nextBatter();
      }
      endPlay();
   }

   private static void endFoul() {
      ballMode = BALL_IDLE;
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r != null) {
            r.running = false;
            r.state = 0;
            r.moveMode = 0;
         }
      }
      batterRunner = null;
      GameCanvas.registerFoul(true);
      endPlay();
   }

   private void flyThrow() {
      int t = ++throwTick;
      int n = throwFrames;
      int oldX = posX;
      int oldY = posY;
      posX = throwFromX + (throwX - throwFromX) * t / n;
      posY = throwFromY + (throwY - throwFromY) * t / n;
      // The throw starts and ends at the holding height of 1536 (12 pixels). The arc term 3072*t(n
      // - t)/n² reaches 768 at mid-flight, so the top is 2304 (18 pixels).
      posZ = 1536 + 3072 * t * (n - t) / (n * n);
      velX = posX - oldX;
      velY = posY - oldY;
      if (t >= n) {
         arriveThrow();
      }
   }

   private static void startThrow(Actor from, int x, int y, int base) {
      Actor ball = current;
      holder = null;
      throwFromX = from.posX;
      throwFromY = from.posY;
      throwX = x;
      throwY = y;
      throwBase = base;
      throwTick = 0;
      int d = pixelDistance(throwFromX, throwFromY, x, y) << 7;
      // One frame more than distance over throw speed, so at least 1 and flyThrow never divides by
      // 0. 144 pixels at 1280 a frame gives 18432/1280 + 1 = 15 frames. The throw speed must not
      // be 0.
      throwFrames = d / globals[9] + 1;
      ball.posX = throwFromX;
      ball.posY = throwFromY;
      ball.active = true;
      ball.visible = true;
      ballMode = BALL_THROWN;
      playLive = true;
      settleTimer = 0;
      if (playMode == 0) {
         playMode = 3;
      }
      from.play(kindDefs[from.kind][3], false);
   }

   private static void arriveThrow() {
      Actor ball = current;
      Actor receiver = null;
      // The nearest fielder takes the throw wherever he stands, visible or not, and is set on the
      // throw point.
      int best = Integer.MAX_VALUE;
      for (int i = 1; i <= 9; i++) {
         Actor f = slot(i);
         if (f == null) {
            continue;
         }
         int d = pixelDistance(throwX, throwY, f.posX, f.posY);
         if (d < best) {
            best = d;
            receiver = f;
         }
      }
      ballMode = BALL_HELD;
      holder = receiver;
      if (receiver != null) {
         receiver.posX = throwX;
         receiver.posY = throwY;
         receiver.hasDest = false;
         receiver.throwDelay = 8;
      }
      ball.posX = throwX;
      ball.posY = throwY;
      if (throwBase > 0) {
         // Every runner still on his way to this base is out: forced or tagged (none after the
         // third out).
         boolean out = false;
         for (int i = 10; i < 14; i++) {
            Actor r = slot(i);
            if (r != null && r.running && r.targetBase == throwBase && (r.stateFlags & 0x2000) == 0 && GameCanvas.outCount < 3) {
               r.putOut();
               out = true;
            }
         }
         // The umpire at the base calls it as the ball arrives: mode 1 out (sound 3), mode 2 safe
         // (sound 4) when a runner reached the base while this throw was on its way.
         if (out) {
            GameCanvas.showUmpireCall(1);
         } else if (safeAt == throwBase && GameCanvas.outCount < 3) {
            GameCanvas.showUmpireCall(2);
         }
      }
      // safeAt only counts for the throw that was in flight when the runner arrived.
      safeAt = 0;
   }

   private void putOut() {
      GameCanvas.highlightPoints++;
      stateFlags |= 0x2000;
      running = false;
      visible = false;
      state = 0;
      // The batter-runner's out goes through finishOutPlay, any other runner's through
      // registerOut.
      if (this == batterRunner) {
         batterRunner = null;
         GameCanvas.finishOutPlay();
         if (index >= 0 && slot(index) == this) {
            dispose();
         }
      } else {
         GameCanvas.registerOut(false);
         dispose();
      }
   }

   // Play bookkeeping, once a frame from the ball: GameCanvas.runnersInPlay holds, per base, the
   // runner still running to it; GameCanvas keeps the play going while one does.
   private static void updatePlay() {
      if (!playLive) {
         return;
      }
      byte[] inPlay = GameCanvas.runnersInPlay;
      boolean moving = ballMode == BALL_FLIGHT || ballMode == BALL_ROLL || ballMode == BALL_THROWN;
      if (inPlay != null) {
         // This is rebuilt each frame. Entry b - 1 holds the slot (10-13) of the runner heading
         // for base b, 0 when none. Runners heading home are not listed.
         inPlay[0] = 0;
         inPlay[1] = 0;
         inPlay[2] = 0;
      }
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r == null || (r.stateFlags & 0x2000) != 0 || r.currentBase >= 4) {
            continue;
         }
         if (r.running) {
            moving = true;
            if (inPlay != null && r.targetBase >= 1 && r.targetBase <= 3) {
               inPlay[r.targetBase - 1] = (byte) i;
            }
         }
      }
      // A held ball with every runner standing counts as still. The play ends once nothing has
      // moved for more than the settle time.
      if (moving) {
         settleTimer = 0;
      } else if (++settleTimer > globals[11]) {
         endPlay();
      }
   }

   // As a batted ball starts a play in the field view, the runners the pitching view hid come
   // back, and GameCanvas.baseRunners gets the runner standing on each base.
   private static void seatRunners() {
      byte[] onBase = GameCanvas.baseRunners;
      for (int i = 0; onBase != null && i < 3; i++) {
         onBase[i] = 0;
      }
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r != null && (r.stateFlags & 0x2000) == 0 && r.currentBase <= 3) {
            r.visible = true;
            if (onBase != null && r.currentBase >= 1) {
               // Entries hold slot numbers 10-13, so 0 can stand for an empty base.
               onBase[r.currentBase - 1] = (byte) i;
            }
         }
      }
   }

   private static void endPlay() {
      playLive = false;
      playMode = 0;
      byte[] inPlay = GameCanvas.runnersInPlay;
      if (inPlay != null) {
         inPlay[0] = 0;
         inPlay[1] = 0;
         inPlay[2] = 0;
      }
      // arrive clears batterRunner as he reaches home, so his currentBase is 1..3 here.
      if (batterRunner != null && batterSafe) {
         // Safe on his hit: a single, double or triple (columns 21-23) by the base he stands on.
         if (batted && GameCanvas.gameMode != 5) {
            GameCanvas.batterStats[batterRunner.playerId][20 + batterRunner.currentBase]++;
         }
         batterRunner = null;
         GameCanvas.nextBatter();
      }
      // The in-air and in-play bits set by launchHit are cleared.
      current.stateFlags &= ~0x101;
      current.stateFlags |= 0x400;
   }

   // ---------------------------------------------------------------------------------------
   // Fielders (kinds 1-9)

   private void updateFielder() {
      // A fielder with a throw pending stands still until frameStep lets the throw go.
      if (thrower == this) {
         return;
      }
      if (holder == this && ballMode == BALL_HELD) {
         decideThrow();
         return;
      }
      destFresh = false;
      int step = speed;
      boolean moved = false;
      if (!userBats() && selected && playLive) {
         int keys = GameCanvas.keysHeld;
         int dx = 0;
         int dy = 0;
         // Up or down and left or right combine, so a diagonal moves a full step on each axis. The
         // return skips the chase and cover moves below.
         if ((keys & 0x40008) != 0) {
            dy = -step;
         } else if ((keys & 0x200200) != 0) {
            dy = step;
         }
         if ((keys & 0x80020) != 0) {
            dx = -step;
         } else if ((keys & 0x100080) != 0) {
            dx = step;
         }
         if (dx != 0 || dy != 0) {
            posX += dx;
            posY += dy;
            play(kindDefs[kind][2], true);
            return;
         }
      }
      if (state == 3 && playLive && (ballMode == BALL_FLIGHT || ballMode == BALL_ROLL) && isChaser()) {
         // While the ball is in the air, the chaser runs to where it will land (camX, camY),
         // otherwise to the ball itself.
         int tx = (current.stateFlags & 1) != 0 ? camX : current.posX;
         int ty = (current.stateFlags & 1) != 0 ? camY : current.posY;
         moved = !stepTo(tx, ty, step);
      } else if (state == 3 && playLive) {
         int base = coverBase();
         if (base >= 0) {
            moved = !stepTo(BASE_X[base], BASE_Y[base], step);
         }
      } else if (hasDest && action != 15) {
         if (stepTo(destX, destY, step)) {
            hasDest = false;
         } else {
            moved = true;
         }
      }
      play(kindDefs[kind][moved ? 2 : 1], true);
   }

   private boolean isChaser() {
      int tx = (current.stateFlags & 1) != 0 ? camX : current.posX;
      int ty = (current.stateFlags & 1) != 0 ? camY : current.posY;
      int mine = pixelDistance(posX, posY, tx, ty);
      for (int i = 1; i <= 9; i++) {
         Actor f = slot(i);
         // Only fielders in the play (state 3) compete. The strict < lets two at the same distance
         // both chase.
         if (f != null && f != this && f.state == 3 && pixelDistance(f.posX, f.posY, tx, ty) < mine) {
            return false;
         }
      }
      return true;
   }

   // The base this fielder covers during a play, or -1.
   private int coverBase() {
      // The catcher covers home (base 0) and the first, second and third basemen their bases. The
      // rest stand.
      switch (kind) {
         case 2:
            return 0;
         case 3:
            return 1;
         case 4:
            return 2;
         case 5:
            return 3;
         default:
            return -1;
      }
   }

   private void decideThrow() {
      if (throwDelay > 0) {
         throwDelay--;
         return;
      }
      int base = -1;
      if (!userBats()) {
         int keys = GameCanvas.keysPressed;
         // With the user fielding, the direction keys pick the base as it lies on the diamond:
         // right first, up second, left third, down home (base 4). The batter's swing key hands
         // the choice to chooseBase. With no key the fielder waits up to 20 frames more,
         // throwDelay running from 0 to -20.
         if ((keys & 0x100080) != 0) {
            base = 1;
         } else if ((keys & 0x40008) != 0) {
            base = 2;
         } else if ((keys & 0x80020) != 0) {
            base = 3;
         } else if ((keys & 0x200200) != 0) {
            base = 4;
         } else if ((keys & 0x400040) == 0 && throwDelay > -20) {
            throwDelay--;
            return;
         }
      }
      // The CPU fielder chooses at once. With no runner running no throw is made, and chooseBase
      // is asked again next frame.
      if (base < 0) {
         base = chooseBase();
      }
      if (base < 0) {
         return;
      }
      // Within 4 pixels of the base the fielder makes the play himself, with no throw flight.
      if (pixelDistance(posX, posY, BASE_X[base], BASE_Y[base]) < 4) {
         // Already standing on it: a force or tag right here.
         throwX = BASE_X[base];
         throwY = BASE_Y[base];
         throwBase = base;
         arriveThrow();
         return;
      }
      startThrow(this, BASE_X[base], BASE_Y[base], base);
   }

   // The base of the most advanced runner still running, or -1.
   private static int chooseBase() {
      int best = -1;
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         // Runners going back (targetBase not above currentBase) are left out.
         if (r != null && r.running && (r.stateFlags & 0x2000) == 0 && r.targetBase > r.currentBase && r.targetBase > best) {
            best = r.targetBase;
         }
      }
      return best;
   }

   public void moveTo(int x, int y) {
      destX = x;
      destY = y;
      hasDest = true;
      // destFresh lets a throwToBase in the same frame throw to this point. updateFielder clears
      // it.
      destFresh = true;
   }

   public void enterAt(int x, int y) {
      posX = x;
      posY = y;
      hasDest = false;
      visible = true;
      active = true;
      play(kindDefs[kind][1], true);
      placeAnim();
   }

   // The fielder holds the ball and throws it: to the point just given to moveTo, else to base r.
   public void throwToBase(int r) {
      health = 100;
      // The throw is queued: the pick-off (GameCanvas.tryPickoffThrow) starts it at its third frame.
      GameCanvas.queueAnim(animState, kindDefs[kind][3], false);
      if (r > 4) {
         r = 4;
      }
      // The base is clamped to 1..4.
      pendingThrow = r < 1 ? 1 : r;
      throwDelay = 4;
      thrower = this;
      // A point given to moveTo in this same frame is kept as the throw's target; an older one is
      // dropped.
      if (!destFresh) {
         hasDest = false;
      }
      destFresh = false;
      holder = this;
      // A throw already in flight keeps flying. Otherwise the ball is marked held.
      if (ballMode != BALL_THROWN) {
         ballMode = BALL_HELD;
      }
   }

   public void setAction(int a) {
      action = a;
      hasDest = false;
      // Back to the spot he was made at, in the idle loop.
      posX = spotX;
      posY = spotY;
      play(kindDefs[kind][1], true);
   }

   public void setAction(int a, boolean loop) {
      action = a;
      hasDest = false;
      // Hands this fielder the ball at once, with no wait before decideThrow.
      holder = this;
      ballMode = BALL_HELD;
      throwDelay = 0;
      GameCanvas.queueAnim(animState, kindDefs[kind][3], loop);
   }

   public void startAnim(int a) {
      GameCanvas.queueAnim(animState, a, false);
   }

   public void reset(int slot) {
      restore();
   }

   public void restore() {
      posX = spotX;
      posY = spotY;
      state = 0;
      stateFlags = 0x10;
      selected = false;
      holdsBall = false;
      hasDest = false;
      pendingThrow = 0;
      timer = 0;
      action = 0;
      actionKind = 0;
      GameCanvas.queueAnim(animState, kindDefs[kind][1], true);
      placeAnim();
   }

   public void setPosition(int x, int y, int team) {
      // Team 0 walks in from the left, the other team from the right. setMirroredPosition swaps
      // the sides.
      walkIn(x, y, team == 0 ? -1 : 1);
   }

   public void setMirroredPosition(int x, int y, int team) {
      walkIn(x, y, team == 0 ? 1 : -1);
   }

   private void walkIn(int x, int y, int side) {
      // Starts 50 pixels to the given side and 10 pixels lower. draw then walks him, as action 15,
      // to 10 pixels on that side of (x, y).
      posX = x + side * 6400;
      posY = y + 1280;
      destX = x + side * 1280;
      destY = y;
      hasDest = true;
      action = 15;
      visible = true;
      active = true;
      state = 0;
   }

   public int getPlayerId() {
      return playerId;
   }

   public boolean isOutOrScored() {
      return (stateFlags & 0x2000) != 0 || kind == 10 && currentBase >= 4;
   }

   public boolean shouldRecord() {
      return visible;
   }

   // ---------------------------------------------------------------------------------------
   // Runners (kind 10)

   private void startRun(int to) {
      targetBase = to;
      running = true;
      state = 2;
      stateFlags &= ~4;
      if (animState != null) {
         play(kindDefs[10][2], true);
      }
   }

   // At the start of a batted-ball play: forced runners go, the others as the side decides.
   private static void startRunners() {
      for (int i = 10; i < 14; i++) {
         Actor r = slot(i);
         if (r == null || (r.stateFlags & 0x2000) != 0 || r.currentBase >= 4) {
            continue;
         }
         r.forced = r.isForced();
         if (r.running) {
            continue;
         }
         // Forced runners always go. The CPU's runners also go on grounders and line drives but
         // hold on a fly ball. The user's runners go only when forced or ordered through apply,
         // and a runner already running keeps on.
         if (r.forced || !userBats() && battedBallType != 3) {
            r.startRun(r.currentBase + 1);
         }
      }
   }

   /**
    * A runner is forced only when every base below his, home included, holds another runner not
    * out. The batter-runner at base 0 is always forced.
    */
   private boolean isForced() {
      if (currentBase == 0) {
         return true;
      }
      for (int b = 0; b < currentBase; b++) {
         boolean occupied = false;
         for (int i = 10; i < 14; i++) {
            Actor r = slot(i);
            if (r != null && r != this && (r.stateFlags & 0x2000) == 0 && r.currentBase == b) {
               occupied = true;
            }
         }
         if (!occupied) {
            return false;
         }
      }
      return true;
   }

   private void updateRunner() {
      if ((stateFlags & 0x2000) != 0 || currentBase >= 4) {
         return;
      }
      // A walk (0x1000) or state 1 sends a standing runner to the next base.
      if (!running && ((stateFlags & 0x1000) != 0 || state == 1)) {
         startRun(currentBase + 1);
      } else if (!running && (stateFlags & 0x800) != 0) {
         // Thrown over to (GameCanvas.tryPickoffThrow marks a leading runner): back to his base, out
         // if the ball is there first.
         startRun(currentBase);
      } else if (!running && currentBase >= 1 && !userBats()
            && (GameCanvas.matchState == 7 || GameCanvas.matchState == 18)) {
         lead();
      }
      if (!running) {
         return;
      }
      int step = speed;
      if (stepTo(BASE_X[targetBase], BASE_Y[targetBase], step)) {
         arrive();
      } else {
         // While running, either way, the runner reads half a base past the last one reached. At
         // 128 per base, a runner between first and second reads 192.
         baseProgress = (currentBase << 7) + 64;
      }
   }

   // The CPU's runner leads off while the pitcher waits to pitch (flag 8, which the pick-off
   // reads): he creeps toward the next base, one pixel a frame up to 64 pixels off, and back.
   private void lead() {
      stateFlags |= 8;
      // timer & 127 makes a 128-frame cycle in which off rises from 0 to 64 pixels and falls back.
      // len is the pixel distance to the next base, 151 from first to second. From third, the next
      // base is base 4, home.
      int off = timer++ & 127;
      if (off > 64) {
         off = 128 - off;
      }
      int len = pixelDistance(BASE_X[currentBase], BASE_Y[currentBase], BASE_X[currentBase + 1], BASE_Y[currentBase + 1]);
      posX = BASE_X[currentBase] + (BASE_X[currentBase + 1] - BASE_X[currentBase]) * off / len;
      posY = BASE_Y[currentBase] + (BASE_Y[currentBase + 1] - BASE_Y[currentBase]) * off / len;
   }

   private void arrive() {
      // A runner who gets to the next base with no ball batted and no walk forcing him steals it.
      if (!batted && targetBase == currentBase + 1 && (stateFlags & 0x1000) == 0 && this != batterRunner
            && GameCanvas.gameMode != 5) {
         GameCanvas.batterStats[playerId][28]++;
      }
      running = false;
      currentBase = targetBase;
      timer = 0;
      // Reaching the base a throw is still flying to lets arriveThrow call him safe.
      if (ballMode == BALL_THROWN && throwBase == currentBase) {
         safeAt = currentBase;
      }
      baseProgress = currentBase << 7;
      state = 0;
      moveMode = 0;
      // Clears the lead, thrown-over and walk marks (8, 0x800, 0x1000) and 0x10, and sets the
      // on-base bit 4.
      stateFlags = stateFlags & ~0x1818 | 4;
      play(kindDefs[10][1], true);
      if (this == batterRunner && currentBase >= 1) {
         batterSafe = true;
      }
      if (currentBase >= 4) {
         if (this == batterRunner) {
            batterRunner = null;
            GameCanvas.nextBatter();
         }
         GameCanvas.scoreRun(this, false);
         markScored();
      } else if (playLive && !userBats() && !forced && current.stateFlags != 0 && (current.stateFlags & 1) == 0
            && ballMode == BALL_ROLL && currentBase < 3) {
         // The CPU runner takes an extra base while the ball is still loose.
         startRun(currentBase + 1);
      }
   }

   public void spawn() {
      // Standing on his base: not the run state 2 the constructor gave him, which the waiting
      // CPU pitcher (GameCanvas.tryPickoffThrow) takes for a lead.
      running = false;
      state = 0;
      if (batterRunner == this) {
         // The constructor took him, made at home, for the batter-runner.
         batterRunner = null;
      }
      posX = BASE_X[currentBase];
      posY = BASE_Y[currentBase];
      targetBase = currentBase;
      play(kindDefs[10][1], true);
      countRunners();
      placeAnim();
   }

   public void placeOnBase(int base) {
      currentBase = base;
      timer = 0;
      targetBase = base;
      posX = BASE_X[base];
      posY = BASE_Y[base];
      running = false;
      state = 0;
      baseProgress = base << 7;
      stateFlags |= 4;
      placeAnim();
   }

   public void runToNextBase() {
      targetBase = currentBase + 1;
      running = true;
      play(kindDefs[10][2], true);
      placeAnim();
   }

   // A stolen base: the runner chosen in the runner menu leaves with the pitch.
   public void startSteal() {
      selected = false;
      if (currentBase < 4 && !running) {
         startRun(currentBase + 1);
      }
   }

   // 1 = run on to the next base, 2 = go back.
   public void apply(int order) {
      // A runner heading back is turned forward again, never past home.
      if (order == 1) {
         if (!running) {
            startRun(currentBase + 1);
         } else if (targetBase <= currentBase && currentBase < 4) {
            targetBase = currentBase + 1;
         }
      } else if (order == 2 && running && !forced) {
         targetBase = currentBase;
      }
   }

   // 0 = nothing at stake, 1 = standing but forced on, 2 = between bases.
   public int getStatus() {
      if ((stateFlags & 0x2000) != 0 || currentBase >= 4) {
         return 0;
      }
      if (running) {
         return 2;
      }
      return isForced() ? 1 : 0;
   }

   // The base a running runner is heading for, 0 when standing.
   public int headingBase() {
      return running ? targetBase : 0;
   }

   public void markScored() {
      currentBase = 4;
      targetBase = 4;
      running = false;
      state = 0;
      visible = false;
      active = false;
   }

   public void updatePose() {
      GameCanvas.updateAnim(animState);
   }

   public void setRunSpeed(int value) {
      // Base speed of kind 10 plus twice the rating: a base of 256 with rating 10 gives 276 (1/128
      // pixel per frame).
      speed = kindDefs[10][4] + (value << 1);
   }

   public void dispose() {
      // Removed from the registry only while the slot still holds this actor.
      if (index >= 0 && slot(index) == this) {
         GameCanvas.removeActor(this);
      }
      if (kind == 10) {
         byte[] onBase = GameCanvas.baseRunners;
         for (int i = 0; onBase != null && i < 3; i++) {
            // Frees any base entry that held this runner's slot.
            if (onBase[i] == index) {
               onBase[i] = 0;
            }
         }
         countRunners();
      }
   }

   public void release() {
      if (index >= 0 && slot(index) == this) {
         GameCanvas.removeActor(this);
      }
      // With animState null, draw and placeAnim skip the actor.
      animState = null;
   }
}
