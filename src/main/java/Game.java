import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The race: the track, events and car tables read from the race data resource, the rules each
 * frame, the camera tables Actor.project reads, and the drawing helpers Actor.draw calls.
 */
final class Game {
   // Race data, read once: entry names and their integer values, in file order.
   private static String[] entryNames;
   private static int[][] entryValues;
   private static int entryCount;

   // Track.
   static int segmentCount;
   static int[] curve;
   static int[] slope;
   private static int[] halfWidths;
   static byte[] laneFlags;
   static int laneWidth;
   static int laneCount;
   static int roadWidth;
   static int roadMargin;
   static byte[] segmentSurface;
   static int[] surfaceInfo;
   static byte[] segmentRoad;
   static int[] roadSurface;
   static short[][] rampHeight;
   static short[][] rampLeft;
   static short[][] rampRight;
   static int[] rumbleDelays;
   static int slotsPerSegment;
   static short[] segmentItems;
   static short[] itemX;
   static byte[] itemType;
   static byte[] itemLap;
   static byte[] itemTaken;
   static int[] itemWidth;
   static int[][] itemAnim;
   static int[] itemSlowdown;
   static int[] itemPoints;
   static byte[] obstacleShape;
   static byte[] obstacleOffset;
   private static int[] obstacleSegment;
   static short[][] shapes;

   // Events, indexed [world][track].
   static int world;
   static int track;
   static short[][][] trackSettings;
   static int[][][] trackOpponents;
   static int[][] trackOpponentCount;
   static byte[] startSlots;
   static int[][][] startPoints;
   static int[][] startChoiceCount;
   static int[][][] targetSpots;
   static int[] shotOrder;
   static int[][] shotStarts;
   static int[][] goalBounds;

   // Race state.
   static int mode;
   static int laps;
   static int weather;
   static Actor[] actors;
   static Actor player;
   static boolean raceOver;
   static int raceTime;
   static int timeLimit;
   static int playerTime;
   static int[] finishTimes;
   static int frameTime;
   static int frameCount;
   static int viewAngle;
   static int lastViewAngle;
   static boolean autoPilot;
   static int cameraMode = -1;
   static int manualGears;
   static boolean soundOn = true;
   static int nitroFuel;
   static int driftTime;
   static int driftGain;
   static int topSpeedTime;
   static int curveSum;
   static int slopeSum;
   static int comboState;
   static int comboCount;
   static int comboLength;
   static int comboSlope;
   static int points;
   static int distanceScore;
   static int stylePoints;
   static int offsetScore;
   static int mapOffset;
   static int[] segmentCenter;
   static int shotNumber;
   static int shotsLeft;
   static int[] shotResults;
   static boolean shotDone;
   static boolean shotScored;
   static int shotTimer;
   static boolean shotBonus;
   static boolean targetHit;
   static int state;
   static int startChoice;
   static int zoom;
   static boolean lightsOn;
   static boolean lightsSound;
   static int dirtyFlags;
   static int message = -1;
   static int messageTime;
   static int bonusKind;
   static int bonusPoints;
   static int bonusTime;
   private static int shakeTime;
   private static int shakeX;
   private static int shakeY;

   // Camera tables for the visible rows, nearest first.
   static final int rows = 10;
   static int[] visibleSegments = new int[rows];
   static int[] rowDepth = new int[rows];
   static int[] rowDepthSlope = new int[rows];
   static int[] rowX = new int[rows];
   static int[] rowXSlope = new int[rows];
   static int[] rowY = new int[rows];
   static int[] rowYSlope = new int[rows];
   static int[] rowCenter = new int[rows];
   static int cameraX;
   static int horizonY;
   static int focal = 150;
   static int scaleBase = 1500;
   static int viewTop;
   static int viewBottom;
   static int viewLeft;
   static int viewRight;
   private static final int cameraBack = 1500;
   private static final int cameraHeight = 1500;
   private static final int nearDepth = 64;
   private static final int solidColour = 0xe08020;
   private static final int obstacleColour = 0xff2020;
   private static int pointX;
   private static int pointY;

   // Art: sprite banks and the scaled images' {w, h, anchor x, anchor y, colour}.
   static Sprite[] sprites;
   static int[][] spriteSize;
   static Sprite[] itemSprites;

   static int kmh(int kilometresPerHour) {
      return kilometresPerHour << 8;
   }

   static int timeUnits(int milliseconds) {
      return milliseconds;
   }

   static int clampAbs(int value, int max) {
      return value > max ? max : value < -max ? -max : value;
   }

   static int approach(int from, int to, int step) {
      if(from < to) {
         return from + step < to ? from + step : to;
      }
      return from - step > to ? from - step : to;
   }

   static int wrap(int segment) {
      segment %= segmentCount;
      return segment < 0 ? segment + segmentCount : segment;
   }

   static int halfWidth(int segment) {
      return halfWidths[wrap(segment)];
   }

   /**
    * The next segment after segment whose curve value differs from segment's.
    */
   static int nextCurve(int segment) {
      int start = wrap(segment);
      for(int step = 1; step < segmentCount; ++step) {
         int next = wrap(start + step);
         if(curve[next] != curve[start]) {
            return next;
         }
      }
      return start;
   }

   // ---- race data ----

   /**
    * Reads the race data resource: one entry a line, a name and its integers, '#' starts a
    * comment. Builds the track, events, car tables and art.
    */
   static void init() {
      byte[] text = Engine.load("/2");
      entryNames = new String[64];
      entryValues = new int[64][];
      entryCount = 0;
      int[] numbers = new int[256];
      int start = 0;
      while(start < text.length) {
         int end = start;
         while(end < text.length && text[end] != '\n') {
            ++end;
         }
         String line = new String(text, start, end - start).trim();
         start = end + 1;
         int comment = line.indexOf('#');
         if(comment >= 0) {
            line = line.substring(0, comment).trim();
         }
         if(line.length() == 0) {
            continue;
         }
         String name = null;
         int count = 0;
         int position = 0;
         while(position < line.length()) {
            int next = line.indexOf(' ', position);
            if(next < 0) {
               next = line.length();
            }
            String word = line.substring(position, next).trim();
            position = next + 1;
            if(word.length() == 0) {
               continue;
            }
            if(name == null) {
               name = word;
            } else {
               if(count == numbers.length) {
                  int[] larger = new int[count << 1];
                  System.arraycopy(numbers, 0, larger, 0, count);
                  numbers = larger;
               }
               numbers[count++] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
            }
         }
         if(entryCount == entryNames.length) {
            String[] names = new String[entryCount << 1];
            int[][] values = new int[entryCount << 1][];
            System.arraycopy(entryNames, 0, names, 0, entryCount);
            System.arraycopy(entryValues, 0, values, 0, entryCount);
            entryNames = names;
            entryValues = values;
         }
         entryNames[entryCount] = name;
         entryValues[entryCount] = new int[count];
         System.arraycopy(numbers, 0, entryValues[entryCount], 0, count);
         ++entryCount;
      }
      loadTrack();
      loadEvents();
      loadArt();
   }

   /**
    * The values of the index-th entry called name, or null when there are fewer.
    */
   static int[] entry(String name, int index) {
      for(int i = 0; i < entryCount; ++i) {
         if(entryNames[i].equals(name) && index-- == 0) {
            return entryValues[i];
         }
      }
      return null;
   }

   static int entries(String name) {
      int count = 0;
      for(int i = 0; i < entryCount; ++i) {
         if(entryNames[i].equals(name)) {
            ++count;
         }
      }
      return count;
   }

   private static byte[] bytes(int[] values) {
      byte[] result = new byte[values.length];
      for(int i = 0; i < values.length; ++i) {
         result[i] = (byte) values[i];
      }
      return result;
   }

   private static short[] shorts(int[] values) {
      short[] result = new short[values.length];
      for(int i = 0; i < values.length; ++i) {
         result[i] = (short) values[i];
      }
      return result;
   }

   private static void loadTrack() {
      curve = entry("curve", 0);
      segmentCount = curve.length;
      slope = entry("slope", 0);
      halfWidths = entry("width", 0);
      laneFlags = bytes(entry("lanes", 0));
      segmentSurface = bytes(entry("surface", 0));
      surfaceInfo = entry("surfaceInfo", 0);
      segmentRoad = bytes(entry("road", 0));
      roadSurface = entry("roadSurface", 0);
      int[] road = entry("roadSize", 0);
      laneCount = road[0];
      laneWidth = road[1];
      roadWidth = road[2];
      roadMargin = road[3];
      slotsPerSegment = road[4];
      rumbleDelays = entry("rumble", 0);
      rampHeight = new short[2][segmentCount];
      rampLeft = new short[2][segmentCount];
      rampRight = new short[2][segmentCount];
      for(int i = entries("ramp") - 1; i >= 0; --i) {
         int[] ramp = entry("ramp", i);
         rampHeight[ramp[0]][ramp[1]] = (short) ramp[2];
         rampLeft[ramp[0]][ramp[1]] = (short) ramp[3];
         rampRight[ramp[0]][ramp[1]] = (short) ramp[4];
      }
      segmentItems = new short[segmentCount * slotsPerSegment];
      int types = entries("itemType");
      itemWidth = new int[types];
      itemAnim = new int[types][];
      itemSlowdown = new int[types];
      itemPoints = new int[types];
      itemSprites = new Sprite[types];
      for(int type = 0; type < types; ++type) {
         int[] values = entry("itemType", type);
         itemWidth[type] = values[0];
         if(values[1] >= 0) {
            itemAnim[type] = new int[] {values[1], values[2]};
         }
         itemSlowdown[type] = values[3];
         itemPoints[type] = values[4];
      }
      int items = entries("item");
      itemX = new short[items];
      itemType = new byte[items];
      itemLap = new byte[items];
      itemTaken = new byte[segmentCount * slotsPerSegment];
      for(int item = 0; item < items; ++item) {
         int[] values = entry("item", item);
         segmentItems[values[0] * slotsPerSegment + values[1]] = (short) (0xA000 | item);
         itemX[item] = (short) values[2];
         itemType[item] = (byte) values[3];
         itemLap[item] = (byte) values[4];
      }
      shapes = new short[entries("shape")][];
      for(int shape = 0; shape < shapes.length; ++shape) {
         shapes[shape] = shorts(entry("shape", shape));
      }
      int obstacles = entries("obstacle");
      obstacleShape = new byte[obstacles];
      obstacleOffset = new byte[obstacles];
      obstacleSegment = new int[obstacles];
      for(int obstacle = 0; obstacle < obstacles; ++obstacle) {
         int[] values = entry("obstacle", obstacle);
         segmentItems[values[0] * slotsPerSegment + values[1]] = (short) (0x4000 | (values[4] != 0 ? 0x800 : 0) | obstacle);
         obstacleShape[obstacle] = (byte) values[2];
         obstacleOffset[obstacle] = (byte) values[3];
         obstacleSegment[obstacle] = values[0];
      }
   }

   private static void loadEvents() {
      int events = entries("event");
      trackSettings = new short[1][events][];
      trackOpponents = new int[1][events][];
      trackOpponentCount = new int[1][events];
      startPoints = new int[1][events][];
      startChoiceCount = new int[1][events];
      targetSpots = new int[1][events][];
      for(int event = 0; event < events; ++event) {
         trackSettings[0][event] = shorts(entry("event", event));
         trackOpponents[0][event] = entry("opponents", event);
         trackOpponentCount[0][event] = trackOpponents[0][event].length >> 1;
         startPoints[0][event] = entry("starts", event);
         startChoiceCount[0][event] = startPoints[0][event].length / 3;
         targetSpots[0][event] = entry("spots", event);
      }
      startSlots = bytes(entry("startSlots", 0));
      shotOrder = entry("shotOrder", 0);
      shotStarts = new int[entries("shotStart")][];
      goalBounds = new int[shotStarts.length][];
      for(int shot = 0; shot < shotStarts.length; ++shot) {
         shotStarts[shot] = entry("shotStart", shot);
         goalBounds[shot] = entry("goal", shot);
      }
   }

   /**
    * Fills actor from car table id: its collision box, drag, steering, AI percentages and limits,
    * top speed and gear tables (speeds in the data are km/h).
    */
   static void configureActor(int id, Actor actor) {
      int[] car = null;
      for(int i = entries("car") - 1; i >= 0; --i) {
         if(entry("car", i)[0] == id) {
            car = entry("car", i);
            actor.bounds = new int[12];
            System.arraycopy(entry("bounds", i), 0, actor.bounds, 0, 12);
            int[] gears = entry("gears", i);
            int[] gearTimes = entry("gearTimes", i);
            actor.speedTable = new int[gears.length];
            actor.gearTable = new int[gears.length];
            for(int gear = 0; gear < gears.length; ++gear) {
               actor.speedTable[gear] = kmh(gears[gear]);
               actor.gearTable[gear] = gearTimes[gear];
            }
         }
      }
      actor.baseDrag = car[1];
      actor.power = car[2];
      actor.minSpeed = kmh(car[3]);
      actor.waitGap = car[4];
      actor.speedPercentHigh = car[5];
      actor.trailGap = car[6];
      actor.trailPercent = car[7];
      actor.trailTime = car[8];
      actor.pursuePercent = car[9];
      actor.pursueMinPlayerSpeed = kmh(car[10]);
      actor.pursueTime = car[11];
      actor.chasePercent = car[12];
      actor.chaseTime = car[13];
      actor.chaseGap = car[14];
      actor.closePercent = car[15];
      actor.closeTime = car[16];
      actor.closeGap = car[17];
      actor.closeSideSpeed = kmh(car[18]);
      actor.minCruise = kmh(car[19]);
      actor.topSpeed = kmh(car[20]);
      actor.shade = car[21];
      actor.boostTopSpeed = kmh(car[22]);
      actor.slideStart = car[23];
      actor.gear = 1;
   }

   private static void loadArt() {
      sprites = new Sprite[entries("sprites") > 0 ? entry("sprites", 0)[0] : 0];
      int[][] frames = null;
      int[][] anims = null;
      int frameCount = 0;
      int animCount = 0;
      int bank = -1;
      int colour = 0;
      for(int i = 0; i <= entryCount; ++i) {
         String name = i < entryCount ? entryNames[i] : "bank";
         if(name.equals("bank")) {
            if(bank >= 0) {
               int[][] usedFrames = new int[frameCount][];
               int[][] usedAnims = new int[animCount][];
               System.arraycopy(frames, 0, usedFrames, 0, frameCount);
               System.arraycopy(anims, 0, usedAnims, 0, animCount);
               sprites[bank] = new Sprite(new int[][][] {usedFrames, usedAnims, {{colour}}}, 0, 0);
            }
            if(i < entryCount) {
               bank = entryValues[i][0];
               colour = entryValues[i][1];
               frames = new int[64][];
               anims = new int[64][];
               frameCount = 0;
               animCount = 0;
            }
         } else if(name.equals("frame")) {
            frames[frameCount++] = entryValues[i];
         } else if(name.equals("anim")) {
            anims[animCount++] = entryValues[i];
         }
      }
      int[] playerBanks = entry("playerBanks", 0);
      Actor.spriteBank0 = sprites[playerBanks[0]];
      Actor.spriteBank1 = sprites[playerBanks[1]];
      Actor.spriteBank2 = sprites[playerBanks[2]];
      spriteSize = new int[entry("images", 0)[0]][];
      for(int i = entries("image") - 1; i >= 0; --i) {
         int[] image = entry("image", i);
         spriteSize[image[0]] = new int[] {image[1], image[2], image[3], image[4], image[5]};
      }
   }

   // ---- the race ----

   /**
    * Starts event number track of world: the player and one actor per opponent pair, every item
    * back on the road, then the mode's start placement.
    */
   static void startRace(int world, int track) {
      Game.world = world;
      Game.track = track;
      short[] settings = trackSettings[world][track];
      mode = settings[1];
      laps = settings[2];
      weather = settings[3];
      int opponents = trackOpponentCount[world][track];
      player = new Actor(0);
      configureActor(0, player);
      actors = new Actor[opponents + 1];
      for(int slot = 0; slot < opponents; ++slot) {
         actors[slot] = new Actor(trackOpponents[world][track][slot << 1] + 4);
         actors[slot].drawSlot = slot;
         // setupSlot gives the listed types their tables; any other type takes the plain one.
         configureActor(1, actors[slot]);
         actors[slot].setupSlot(slot);
      }
      player.drawSlot = opponents;
      actors[opponents] = player;
      finishTimes = new int[opponents + 22];
      segmentCenter = new int[segmentCount * (laps > 0 && laps < 10 ? laps : 1)];
      for(int i = 0; i < itemTaken.length; ++i) {
         itemTaken[i] = 0;
      }
      for(int type = 0; type < itemSprites.length; ++type) {
         itemSprites[type] = null;
      }
      raceOver = false;
      raceTime = 0;
      playerTime = 0;
      frameCount = 0;
      viewAngle = 0;
      lastViewAngle = 0;
      autoPilot = false;
      nitroFuel = 0;
      driftTime = 0;
      driftGain = 0;
      topSpeedTime = 0;
      curveSum = 0;
      slopeSum = 0;
      comboState = 0;
      comboCount = 0;
      comboLength = 0;
      comboSlope = 0;
      points = 0;
      distanceScore = 0;
      stylePoints = 0;
      offsetScore = 0;
      mapOffset = 0;
      shotNumber = 0;
      shotsLeft = shotOrder.length;
      shotResults = new int[shotsLeft];
      shotDone = false;
      shotScored = false;
      shotTimer = 0;
      shotBonus = true;
      targetHit = false;
      state = 0;
      zoom = 0;
      lightsOn = false;
      lightsSound = false;
      dirtyFlags = -1;
      message = -1;
      bonusTime = 0;
      shakeTime = 0;
      Actor.resetEffect();
      Actor.clearTrail();
      // A plain grid behind the line, which the mode's own placement then replaces.
      for(int slot = 0; slot < actors.length; ++slot) {
         actors[slot].reset(0, segmentCount - 1, 512, 0, 0, -512 * slot);
      }
      Actor.placeActors();
      updateCamera();
   }

   /**
    * One frame of the race: race time, every actor's tick, the end of the race, mode 6's shots,
    * and the timers of messages, shake and zoom.
    */
   static void update(int dt) {
      frameTime = dt;
      ++frameCount;
      // Mode 6: a target hit is judged once, on the frame after it registered.
      if(targetHit && shotDone) {
         targetHit = false;
      }
      if(!raceOver) {
         raceTime += dt;
      }
      for(int slot = 0; slot < actors.length; ++slot) {
         if(actors[slot] != null && actors[slot].bounds != null) {
            actors[slot].tick(dt);
         }
      }
      if(!raceOver && (player.lapIndex > laps || timeLimit > 0 && raceTime >= timeLimit)) {
         endRace();
      }
      if(mode == 6 && shotDone) {
         shotTimer += dt;
         if(shotTimer > GameConstants.bannerDurationTicks * GameScreen.frameTime && !raceOver) {
            if(shotsLeft > 0 && shotNumber < shotOrder.length) {
               shotDone = false;
               shotScored = false;
               targetHit = false;
               setState(0, true);
               Actor.placeActors();
            } else {
               endRace();
            }
         }
      }
      if(lightsSound) {
         playSound(2, -1, 1, 60);
         lightsSound = false;
      }
      if(messageTime > 0) {
         --messageTime;
      }
      if(bonusTime > 0) {
         --bonusTime;
      }
      if(shakeTime > 0) {
         shakeTime -= dt;
      }
      zoom = approach(zoom, 0, 1);
      updateCamera();
   }

   private static void endRace() {
      raceOver = true;
      playerTime = raceTime;
   }

   /**
    * Points from every source the modes score by.
    */
   static int score() {
      return points + stylePoints + (distanceScore >> 10) + offsetScore;
   }

   static void addPoints(int amount) {
      points += amount;
   }

   static void awardBonus(int kind, int amount) {
      addPoints(amount);
      bonusKind = kind;
      bonusPoints = amount;
      bonusTime = GameConstants.bannerDurationTicks;
   }

   static void showMessage(int id) {
      message = id;
      messageTime = GameConstants.messageDurationTicks;
   }

   static void setState(int newState, boolean restart) {
      state = newState;
      if(restart) {
         shotTimer = 0;
      }
   }

   /**
    * Mode 5: a computer car's line, one entry per segment of each lap.
    */
   static void recordPosition(int lap, int segment, int x) {
      if(lap > 0 && lap <= laps && (lap - 1) * segmentCount + segment < segmentCenter.length) {
         segmentCenter[(lap - 1) * segmentCount + segment] = x;
      }
   }

   /**
    * Mode 5: ten points on the recorded line, none at the bar's end.
    */
   static int offsetPoints(int offset) {
      int half = Hud.mapWidth >> 1;
      return (half - Engine.abs(offset)) * 10 / half;
   }

   /**
    * Mode 6 and the look-ahead of mode 5: obstacles that block the way; shapes flagged 1 or 4
    * are zones a car passes through.
    */
   static boolean isSolid(int obstacle) {
      short[] shape = shapes[obstacleShape[obstacle] & 0xff];
      return shape != null && (shape[0] & 5) == 0;
   }

   /**
    * Lateral middle of the obstacle's first edge, anchored as checkTrackItems anchors it.
    */
   static int obstacleX(int obstacle) {
      short[] shape = shapes[obstacleShape[obstacle] & 0xff];
      return halfWidth(obstacleSegment[obstacle]) + (obstacleOffset[obstacle] << 5) + (shape[2] + shape[4] >> 1);
   }

   /**
    * Distance into its segment of the obstacle's near end.
    */
   static int obstacleY(int obstacle) {
      short[] shape = shapes[obstacleShape[obstacle] & 0xff];
      return shape[3] < shape[5] ? shape[3] : shape[5];
   }

   /**
    * Length along the track of the obstacle's first edge.
    */
   static int obstacleAngle(int obstacle) {
      short[] shape = shapes[obstacleShape[obstacle] & 0xff];
      return Engine.abs(shape[5] - shape[3]);
   }

   static void playSound(int id, int channel, int loops, int volume) {
      if(!soundOn) {
         return;
      }
      try {
         Manager.playTone(60 + id * 4, 80 * loops, volume);
      } catch(Exception e) {
         // No tone generator on this phone.
      }
   }

   static void shake(int time, int dx, int dy, int amount) {
      shakeTime = time;
      shakeX = dx * amount;
      shakeY = dy * amount;
   }

   // ---- camera and drawing ----

   /**
    * The ten visible rows from a camera cameraBack behind the player (further while zoomed) and
    * cameraHeight above the road, turned by viewAngle: each row's segment start and its change
    * per unit of posY, bending with the curves and rising with the slopes.
    */
   static void updateCamera() {
      int back = cameraBack + zoom * 10;
      int segment = player.trackIndex;
      int y = player.posY - back;
      while(y < 0) {
         y += 1024;
         segment = wrap(segment - 1);
      }
      cameraX = player.posX;
      int heading = -viewAngle;
      int bend = 0;
      int bendX = 0;
      int x = -cameraX;
      int depth = -y;
      int height = -cameraHeight - Engine.fromFixed(Engine.sin(slope[segment]) * y);
      for(int row = 0; row < rows; ++row) {
         visibleSegments[row] = segment;
         int direction = heading - curve[segment] / 2;
         rowX[row] = x;
         rowDepth[row] = depth;
         rowY[row] = height;
         rowXSlope[row] = Engine.sin(direction);
         rowDepthSlope[row] = Engine.cos(direction);
         rowYSlope[row] = Engine.sin(slope[segment]);
         rowCenter[row] = cameraX + bendX;
         x += rowXSlope[row];
         depth += rowDepthSlope[row];
         height += rowYSlope[row];
         bendX += Engine.sin(bend - curve[segment] / 2);
         heading -= curve[segment];
         bend -= curve[segment];
         segment = wrap(segment + 1);
      }
      // The camera looks at the player: the rows move sideways so that the player's point lies
      // on the line of sight.
      for(int row = 0; row < rows; ++row) {
         if(visibleSegments[row] == player.trackIndex) {
            int offset = rowX[row] + player.posX + Engine.fromFixed(rowXSlope[row] * player.posY);
            for(int other = 0; other < rows; ++other) {
               rowX[other] -= offset;
            }
            cameraX += offset;
            break;
         }
      }
      horizonY = GameScreen.baseHeight * 3 / 8;
      // The art is sized for a 320 pixel high screen.
      focal = GameScreen.baseHeight * 15 / 32;
      scaleBase = cameraBack * GameScreen.baseHeight / 320;
      viewTop = 0;
      viewBottom = GameScreen.baseHeight;
      viewLeft = 0;
      viewRight = GameScreen.baseWidth;
   }

   /**
    * The race frame: sky and ground, the road with its items and obstacles and every actor on a
    * visible row from the far rows in, the pickup flash, and the HUD.
    */
   static void draw(Graphics g) {
      int dx = 0;
      int dy = 0;
      if(shakeTime > 0) {
         dx = (frameCount & 1) == 0 ? shakeX : -shakeX;
         dy = (frameCount & 1) == 0 ? shakeY : -shakeY;
      }
      g.setColor(0x6080c0);
      g.fillRect(0, 0, GameScreen.baseWidth, GameScreen.baseHeight);
      g.translate(dx, dy);
      g.setColor(0x407030);
      g.fillRect(-8, horizonY, GameScreen.baseWidth + 16, GameScreen.baseHeight);
      for(int row = rows - 1; row >= 0; --row) {
         drawRow(g, row);
      }
      for(int row = rows - 1; row >= 0; --row) {
         for(int slot = 0; slot < actors.length; ++slot) {
            Actor actor = actors[slot];
            if(actor != null && actor.bounds != null && actor.trackIndex == visibleSegments[row] && actor.project(row)) {
               actor.draw();
            }
         }
      }
      for(int type = 0; type < itemSprites.length; ++type) {
         Sprite flash = itemSprites[type];
         if(flash != null) {
            if(Actor.itemFlashTimer > 0) {
               flash.update(frameTime);
               flash.flip = Actor.pickupSide;
               flash.draw(g, flash.currentFrame(), flash.x + Actor.pickupOffset, player.screenY - 40 - (Config.itemFlashTime - Actor.itemFlashTimer) / 20, flash.flip);
            } else {
               itemSprites[type] = null;
            }
         }
      }
      g.translate(-dx, -dy);
      Hud.draw(g);
   }

   /**
    * Visible row row: the road band to the next row's start in its road type's colour with the
    * ground beside it in the segment's surface colour, then the items on the road now as blank
    * boxes at the segment's start and each obstacle edge as a line on the ground, placed as
    * Actor.checkTrackItems places them. A band starting behind the camera starts nearDepth in
    * front of it.
    */
   private static void drawRow(Graphics g, int row) {
      int segment = visibleSegments[row];
      int half = halfWidth(segment);
      int along = 0;
      if(rowDepth[row] < nearDepth && rowDepthSlope[row] > 0) {
         along = Engine.toFixed(nearDepth - rowDepth[row]) / rowDepthSlope[row];
      }
      int near = groundPoint(row, 0, along);
      int nearX = pointX;
      int nearY = pointY;
      int far = groundPoint(row, 0, 1024);
      if(along < 1024 && near > 0 && far > 0 && nearY > pointY) {
         int nearHalf = half * focal / near;
         int farHalf = half * focal / far;
         g.setColor(surfaceInfo[segmentSurface[segment] << 2]);
         g.fillRect(-8, pointY, GameScreen.baseWidth + 16, nearY - pointY);
         g.setColor(roadSurface[segmentRoad[segment] * 3]);
         g.fillTriangle(nearX - nearHalf, nearY, nearX + nearHalf, nearY, pointX + farHalf, pointY);
         g.fillTriangle(nearX - nearHalf, nearY, pointX + farHalf, pointY, pointX - farHalf, pointY);
      }
      for(int slot = 0; slot < slotsPerSegment; ++slot) {
         int item = segmentItems[segment * slotsPerSegment + slot];
         if((item & 0xf000) == 0xA000) {
            int index = item & 0xff;
            int type = itemType[index] & 0xff;
            int depth = groundPoint(row, itemX[index], 0);
            if(itemLap[index] <= player.lapIndex && itemTaken[segment * slotsPerSegment + slot] == 0 && depth > 0) {
               int width = itemWidth[type] * focal / depth;
               int colour = itemAnim[type] == null ? solidColour : sprites[itemAnim[type][0]].frames[2][0][0];
               Sprite.box(g, colour, pointX - (width >> 1), pointY - width, width, width);
            }
         } else if((item & 0xf000) == 0x4000) {
            int obstacle = item & 0x1ff;
            short[] shape = shapes[obstacleShape[obstacle] & 0xff];
            int baseX = half + (obstacleOffset[obstacle] << 5);
            int side = (item & 0x800) != 0 ? -1 : 1;
            g.setColor(obstacleColour);
            for(int edge = 2; shape != null && edge + 3 < shape.length; edge += 4) {
               if(groundPoint(row, side * (shape[edge] + baseX), shape[edge + 1]) > 0) {
                  int startX = pointX;
                  int startY = pointY;
                  if(groundPoint(row, side * (shape[edge + 2] + baseX), shape[edge + 3]) > 0) {
                     g.drawLine(startX, startY, pointX, pointY);
                  }
               }
            }
         }
      }
   }

   /**
    * The ground point x across and along units into visible row row, projected as Actor.project
    * projects an actor into pointX and pointY; returns its depth, and leaves the point unchanged
    * when that is at or behind the camera.
    */
   private static int groundPoint(int row, int x, int along) {
      int depth = rowDepth[row] + Engine.fromFixed(rowDepthSlope[row] * along);
      if(depth > 0) {
         pointX = Tuning.centerX + (rowX[row] + x + Engine.fromFixed(rowXSlope[row] * along)) * focal / depth;
         pointY = horizonY - (rowY[row] + Engine.fromFixed(rowYSlope[row] * along)) * focal / depth;
      }
      return depth;
   }

   /**
    * Draws scaled image id as a blank rectangle: size is on the toFixed scale, the image's own
    * anchor lands on (x, y), mirrored when flip is 1.
    */
   static void drawScaled(int image, int size, int x, int y, int flip) {
      drawScaledShaded(image, size, x, y, flip, 0);
   }

   /**
    * As drawScaled with the colour darkened by shade percent.
    */
   static void drawScaledShaded(int image, int size, int x, int y, int flip, int shade) {
      int[] info = spriteSize[image];
      int width = Engine.fromFixed(info[0] * size);
      int height = Engine.fromFixed(info[1] * size);
      int anchorX = Engine.fromFixed((flip == 1 ? info[0] - info[2] : info[2]) * size);
      int anchorY = Engine.fromFixed(info[3] * size);
      int colour = info[4];
      int red = (colour >> 16 & 0xff) * (100 - shade) / 100;
      int green = (colour >> 8 & 0xff) * (100 - shade) / 100;
      int blue = (colour & 0xff) * (100 - shade) / 100;
      Sprite.box(Engine.graphics, red << 16 | green << 8 | blue, x - anchorX, y - anchorY, width, height);
   }
}
