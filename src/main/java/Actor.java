/**
 * Simulates and draws one car or other moving object on a looping track made of 1024-unit
 * segments, both the player's vehicle (entityType 0) and computer-driven ones. Each frame, tick
 * either reads input or runs updateCpu. It then calls move, which integrates speed, steering,
 * height and off-road state, and advance carries posY across segments and laps while adding curve
 * turning. Afterwards checkTrackItems and collideWith push the body out of items, obstacle shapes
 * and other actors, using the prev* fields that move saved at its start. project turns track
 * position into a screen point and scale, and draw paints the sprite for each type from those
 * values. Many statics (tiltLevel, the smoke ring buffer, the flash effect and the aim state) are
 * shared by all instances, so the player's tilt sizes every actor's collision box and reset clears
 * some of this shared state for everyone.
 */
final class Actor {
   /**
    * Particle system drawn for entityType 12 once Game.targetHit is set; draw creates it lazily
    * and every reset drops it.
    */
   private static ParticleSystem hitParticles;
   /**
    * Grid order key: placeActors reorders Game.actors so that index i holds the actor whose
    * drawSlot is i, and finish times are stored under this index.
    */
   int drawSlot;
   int entityType;
   boolean active;
   private boolean paused;
   private boolean finishMarked;
   /**
    * Collision box: entries 5 + tiltLevel and 5 - tiltLevel are the half widths left and right of
    * posX at the current tilt, and entry 11 is the body's length along the track; release sets it
    * to null.
    */
   int[] bounds;
   /**
    * Drag basis used in move, scaled there by off-road surface, weather and slope.
    */
   int baseDrag;
   /**
    * Steering power per unit of time, read in tick.
    */
   int power;
   /**
    * Speed floor while in aiState 1.
    */
   int minSpeed;
   /**
    * Read in aiState 1 as a gap limit in segments (compared after shifting left by 10).
    */
   int waitGap;
   /**
    * aiState 2 speed cap, as a percentage of the player's topSpeed.
    */
   int speedPercentHigh;
   /**
    * aiState 2 gap in segments beyond which the actor moves to state 3.
    */
   int trailGap;
   /**
    * aiState 3 speed as a percentage of the player's current speed.
    */
   int trailPercent;
   /**
    * aiState 3 time limit on aiStateTime; 0 disables it.
    */
   int trailTime;
   /**
    * aiState 8 speed as a percentage of the player's speed.
    */
   int pursuePercent;
   /**
    * Player speed below which aiState 8 switches to state 4.
    */
   int pursueMinPlayerSpeed;
   /**
    * aiState 8 time limit on aiStateTime.
    */
   int pursueTime;
   /**
    * aiState 4 speed as a percentage of the player's speed.
    */
   int chasePercent;
   /**
    * aiState 4 time limit on aiStateTime.
    */
   int chaseTime;
   /**
    * aiState 4 gap in segments beyond which the actor moves to state 5.
    */
   int chaseGap;
   /**
    * aiState 5 speed as a percentage of the player's speed.
    */
   int closePercent;
   /**
    * aiState 5 time limit on aiStateTime.
    */
   int closeTime;
   /**
    * aiState 5 gap in segments below which the actor moves to state 8.
    */
   int closeGap;
   /**
    * aiState 5 sideways speed toward the player's x.
    */
   int closeSideSpeed;
   /**
    * Lowest speed that aiStates 3, 4, 5 and 8 allow.
    */
   int minCruise;
   /**
    * Reference top speed: steering starts weakening at 3/5 of it, rumble and bonuses compare
    * against it, and reset makes it the target speed.
    */
   int topSpeed;
   /**
    * Gear speed bounds indexed by gear: entry gear is the upper bound of that gear, entry gear - 1
    * its lower bound, and the last entry is the top of the highest gear.
    */
   int[] speedTable;
   /**
    * Per-gear divisor in move: the gear's speed span divided by this entry gives the acceleration
    * rate.
    */
   int[] gearTable;
   /**
    * Current gear, held between 1 and speedTable.length - 1 by the shifting loops; reset sets it
    * to 1.
    */
   int gear;
   /**
    * Shade parameter passed to Game.drawScaledShaded for entityType 8.
    */
   int shade;
   /**
    * Drive phase: 0 while braking, 2 normal driving, 3 boosting; tick gives phases 0 and 1 a zero
    * target speed and skips the boost check in phase 1.
    */
   int phase;
   /**
    * Current speed in the units Game.kmh returns.
    */
   int speed;
   /**
    * Added to the gear target during boost phase 3, after subtracting the last speedTable entry.
    */
   int boostTopSpeed;
   int cruiseSpeed;
   private int lastSpeed;
   /**
    * Speed that move drives speed toward each frame; zero means coast down to a stop.
    */
   int targetSpeed;
   /**
    * Speed change from drag in the last move, stored negative when coasting.
    */
   private int dragLoss;
   /**
    * Forward distance covered in the last move; the player's value also feeds scores and nitro.
    */
   private int stepDistance;
   int nitro;
   /**
    * Steering angle move uses for motion: its sine gives the sideways share and its cosine the
    * forward share of each step.
    */
   int moveAngle;
   /**
    * The player's body heading angle; tilt and view angle follow it, and outside a drift moveAngle
    * is copied from it.
    */
   int bodyAngle;
   /**
    * -1 for left keys, 1 for right keys, 0 for neither or while not grounded.
    */
   private int turnDir;
   /**
    * Time a plain steering key must be held before a drift starts; slideTimer counts toward it.
    */
   long slideStart;
   long slideTime;
   private long slideTimer;
   boolean drifting;
   /**
    * Segment index, kept in 0..Game.segmentCount - 1 by advance; lapIndex counts the wraps.
    */
   int trackIndex;
   private int prevTrackIndex;
   /**
    * Lateral position, 0 at the road centre, negative on the side leftEdge measures.
    */
   int posX;
   private int prevPosX;
   /**
    * Distance into the current segment, kept in 0..1023 by advance.
    */
   int posY;
   private int prevPosY;
   /**
    * Height above the road: project raises the sprite by it, obstacle shapes lower than it are
    * passed over, and move integrates it with pitchVel.
    */
   int height;
   private int peakHeight;
   /**
    * Laps completed since the start; a value above Game.laps means the actor has finished.
    */
   int lapIndex;
   int prevLapIndex;
   private int screenX;
   int screenY;
   /**
    * Screen y of the shadow: the raised y on a ramp, otherwise the ground y.
    */
   private int drawY;
   /**
    * Sprite scale from the last project call, inversely proportional to depth.
    */
   private int scale;
   /**
    * Slope of the current segment after the last move.
    */
   private int roadSlope;
   /**
    * Slope of the ramp under the body after the last move, 0 when not on a ramp.
    */
   private int rampSlope;
   /**
    * Vertical speed while above the road; gravity in move lowers it each frame.
    */
   int pitchVel;
   private boolean skidFlag;
   /**
    * Frames spent falling, which makes gravity grow each frame.
    */
   private int fallFrames;
   /**
    * Off-road measure set by move: 0 with the body within the road edges, 1 partly past an edge, 2
    * wholly past it.
    */
   int offRoad;
   /**
    * 1 when the last edge crossed was the left one, 2 the right one.
    */
   private int wallSide;
   /**
    * Hit recovery countdown; the computer AI makes no decisions while it is positive.
    */
   private int stateTimer;
   /**
    * Crash state: move returns at once and onHit ignores further hits until tick clears it.
    */
   private boolean exploded;
   /**
    * Edge hits found by checkTrackItems: bit 0 front, bits 1 and 2 side walls for side 1 and side
    * 2.
    */
   private int hitFlags;
   /**
    * For the player, the remaining boost time set from Config.boostTime; for computer cars, a
    * countdown that restores phase 2.
    */
   int respawnTimer;
   /**
    * The player's body tilt step, shared by every actor: it selects the player's frames in draw
    * and the half widths read from bounds in every collision check.
    */
   static int tiltLevel;
   private static int prevTilt;
   static byte[][] yBuffer;
   /**
    * Vertical jitter in pixels added to the player's drawn y while rumbling.
    */
   private static int rumbleJitter;
   /**
    * Countdown to the next jitter change.
    */
   private static int rumbleTimer;
   /**
    * Brake smoke timer: set to Config.brakeLightTime on braking or when moving off from a stop,
    * then counted down by dt.
    */
   static int brakeSmokeTimer;
   /**
    * Countdown started with Config.itemFlashTime when an item is collected.
    */
   static int itemFlashTimer;
   private static int spriteIndex;
   private static int variantIndex;
   /**
    * Set on pickup: 1 when the item lay to the right of the car, otherwise 0.
    */
   static int pickupSide;
   /**
    * Set on pickup: the lateral offset to the item scaled for the screen.
    */
   static int pickupOffset;
   /**
    * Current player flash effect in spriteBank1, or -1 for none.
    */
   private static int effectIndex;
   static int effectTick;
   private static int effectLength;
   private static boolean effectLoop;
   /**
    * Gate for startEffect; only startEffect and resetEffect write it.
    */
   private static int effectTimer;
   int aiStateTime;
   int racerSlot;
   private int crashSprite;
   private int spinSprite;
   /**
    * Player sprite banks as draw uses them: bank 0 body, wheels, lights and smoke bubble, bank 1
    * flash effects, bank 2 the shadow.
    */
   static Sprite spriteBank0 = null;
   static Sprite spriteBank1 = null;
   static Sprite spriteBank2 = null;
   /**
    * Frames entityType 6 has spent out of view; a sound plays when it comes back into view.
    */
   private static int hiddenFrames;
   private static int[] speedSteps = {Game.kmh(180), Game.kmh(165), Game.kmh(140), Game.kmh(110), Game.kmh(90), Game.kmh(85), Game.kmh(82), Game.kmh(78), Game.kmh(75),
         Game.kmh(73), Game.kmh(70), Game.kmh(68), Game.kmh(65), Game.kmh(62), Game.kmh(60)};
   /**
    * -1 until placeActors sets every computer actor to state 1.
    */
   private int aiState = -1;
   /**
    * State to resume after a sidestep (states 6 and 7).
    */
   private int lastAiState = -1;
   /**
    * Remaining frames of the current height wander in mode 7.
    */
   private int aiTimer;
   private boolean aiDirection;
   /**
    * Countdown until aiming starts in mode 7.
    */
   private static int aimDelay;
   /**
    * Aim lock progress, held in -Tuning.lockTime..Tuning.lockTime; full magnitude means locked.
    */
   private static int lockProgress;
   /**
    * Time spent fully locked, capped at Tuning.lockMax.
    */
   static int lockedTime;
   static boolean chasing;
   private static int targetScreenX;
   private static int targetScreenY;
   /**
    * Aim x in track units.
    */
   private static int aimPosX;
   /**
    * Aim offset along the track from the player's posY, never below -512.
    */
   private static int aimAhead;
   /**
    * Mode 7 speed-matching state: 0 neutral, 1 slowing, 2 catching up.
    */
   private static int chaseMode;
   private static int chaseCounter;
   /**
    * Segment of the next curve the path planner aims for.
    */
   private int wpTarget;
   /**
    * Intermediate segment where the path is re-aimed.
    */
   private int wpNext;
   /**
    * Curve value at wpTarget; its sign chooses the side.
    */
   private int wpLane;
   /**
    * Lateral goal for the current leg of the path.
    */
   private int wpOffset;
   /**
    * Path planner step: 0 first aim, 1 driving a leg, 2 plan the next leg, 3 correction at wpNext,
    * 4 straight ahead.
    */
   private int pathState;
   /**
    * Distance in segments at which mode 5 switches between matching and cruising.
    */
   private int paceGap;
   /**
    * Set by a manual upshift inside the shift window; the next tick starts a boost without
    * spending nitro.
    */
   static boolean freeBoostPending;
   /**
    * Boost particle effect, dropped when finished.
    */
   ParticleSystem effect;
   /**
    * Smoke ring buffer of five puffs shared by all actors: remaining life per puff (0 means free),
    * its starting life, and the screen point where it was emitted.
    */
   private static int[] puffLife = new int[5];
   private static int[] puffStartLife = new int[5];
   private static int[] puffX = new int[5];
   private static int[] puffY = new int[5];
   private static int puffTimer = 0;
   private static int puffIndex = 0;
   private ParticleSystem trailEffect;
   /**
    * Smoke bubble shown while the player is crashed; cleared when stateTimer runs out.
    */
   private Bubble smokeEffect;

   // True when the points (x4,y4) and (x6,y6) lie on opposite sides of the line through (x0,y0)-(x2,y2).
   private static boolean sidesOppose(int x0, int y0, int x2, int y2, int x4, int y4, int x6, int y6) {
      // Each side of the XOR is a cross product whose sign says which side of the line a point
      // lies on, and only the sign bit of the XOR is tested, so a zero product counts as
      // non-negative and a point exactly on the line is never opposite. Example: the line
      // (0,0)-(10,0) with points (5,5) and (5,-5) gives -50 and 50, whose XOR is negative, so the
      // result is true.
      if((((y0 - y4) * (x2 - x4) - (x0 - x4) * (y2 - y4) ^ (y0 - y6) * (x2 - x6) - (x0 - x6) * (y2 - y6)) & 0x80000000)
            != 0) {
         return true;
      }
      return false;
   }

   /**
    * Resolves the actor's body against track items and obstacle shapes in the previous, current
    * and next segment. An item hit either pushes the body out sideways, sends it back to the
    * segment start with a crash, or collects the item. Obstacle edges are swept from
    * prevPosX/prevPosY to the new position, and the displacement is shrunk so the body stops just
    * short of the edge or slides along it. Must run after move, because it relies on the prev*
    * fields that move saved.
    */
   private void checkTrackItems() {
      // Half widths come from bounds at the shared tiltLevel, so a tilted body is wider on one
      // side; left and right are the body's lateral extent after this frame's move.
      int halfLeft = this.bounds[5 + tiltLevel];
      int halfRight = this.bounds[5 - tiltLevel];
      int left = this.posX - halfLeft;
      int right = this.posX + halfRight;

      // Rows -1, 0 and 1 cover the segment behind, the current one and the one ahead, so a body
      // straddling a segment boundary still meets items on both sides of it.
      for(int rowOffset = -1; rowOffset < 2; ++rowOffset) {
         int segment;
         int halfWidth = Game.halfWidth(segment = Game.wrap(this.trackIndex + rowOffset));

         for(int slot = 0; slot < Game.slotsPerSegment; ++slot) {
            short item;
            // Entries whose top four bits equal 0xA000 refer to an item record through their low
            // byte; exploded actors pass through them.
            if(((item = Game.segmentItems[segment * Game.slotsPerSegment + slot]) & 0xf000) == 40960) {
               if(!this.exploded) {
                  int itemIndex = item & 0xff;
                  short itemX = Game.itemX[itemIndex];
                  int type = Game.itemType[itemIndex] & 0xff;
                  int width;
                  // An item only exists from its lap onward, compared with the player's lap even
                  // when a computer car runs this check; a zero itemWidth disables the type.
                  if(Game.itemLap[itemIndex] <= Game.player.lapIndex && (width = Game.itemWidth[type]) != 0) {
                     int itemLeft = itemX - (width >> 1);
                     int itemRight = itemX + (width >> 1);
                     // Both overlaps positive means the body and item ranges intersect. Example:
                     // body 100..300 and item 250..350 give overlapLeft 250 and overlapRight 50;
                     // the slot's itemTaken must still be 0.
                     int overlapLeft = itemRight - left;
                     int overlapRight = right - itemLeft;
                     if(overlapLeft > 0 && overlapRight > 0 && Game.itemTaken[Game.wrap(this.trackIndex + rowOffset) * Game.slotsPerSegment + slot] == 0) {
                        // Types without an animation act as solid. An overlap of under 100 units
                        // on one side pushes the body clear to that side, otherwise the hit counts
                        // as head-on. With the numbers above, overlapRight 50 is under 100, so
                        // posX becomes itemLeft - halfRight and onHit(2) runs.
                        if(Game.itemAnim[type] == null) {
                           if(overlapLeft < 100) {
                              this.posX = itemRight + halfLeft;
                              // prevPosX moves too, so the obstacle sweep below sees no sideways
                              // step through the item.
                              this.prevPosX = this.posX;
                              this.onHit(1);
                           } else if(overlapRight < 100) {
                              this.posX = itemLeft - halfRight;
                              this.prevPosX = this.posX;
                              this.onHit(2);
                           } else {
                              // Head-on: advancing by -posY puts the body back at the start of its
                              // segment (posY 0) before the crash.
                              this.advance(-this.posY);
                              this.onHit(4);
                           }

                           // The message depends on Game.mode, and mode 4 picks a different one
                           // for a hit taken while drifting; obstacle hits repeat the same choice.
                           if(Game.mode == 8) {
                              Game.showMessage(6);
                           } else if(Game.mode == 14) {
                              Game.showMessage(16);
                           } else if(Game.mode == 4 && this.drifting) {
                              Game.showMessage(8);
                           } else {
                              Game.showMessage(2);
                           }
                        } else {
                           // Animated types are pickups. Their sprite and variant, the lateral
                           // screen offset and side relative to the car go into statics,
                           // itemFlashTimer starts the flash countdown, and the slot is marked taken
                           // so later frames skip it.
                           spriteIndex = Game.itemAnim[type][0];
                           variantIndex = Game.itemAnim[type][1];
                           // Lateral distance to the item scaled by Game.focal / 450 for the
                           // pickup display.
                           pickupOffset = (itemX - this.posX) * Game.focal / 450;
                           itemFlashTimer = Config.itemFlashTime;
                           Game.itemTaken[Game.wrap(this.trackIndex + rowOffset) * Game.slotsPerSegment + slot] = 1;
                           if(itemX - this.posX > 0) {
                              pickupSide = 1;
                           } else {
                              pickupSide = 0;
                           }

                           Game.itemSprites[type] = new Sprite(Game.sprites[spriteIndex].frames, this.screenX, 0);
                           Game.itemSprites[type].setAnimation(variantIndex, 1);
                           Game.itemSprites[type].setPlaying(true);
                           Game.addPoints(Game.itemPoints[type]);
                           if(spriteIndex == 24) {
                              if(variantIndex == 1) {
                                 if(Game.soundOn) {
                                    Game.playSound(1, -1, 1, 100);
                                 }
                              } else if(Game.soundOn) {
                                 Game.playSound(1, -1, 1, 100);
                              }
                           }
                        }

                        // Every item hit, solid or collected, costs its itemSlowdown percentage: a
                        // value of 20 turns speed 1000 into 800.
                        this.speed = this.speed * (100 - Game.itemSlowdown[type]) / 100;
                     }
                  }
               }
            } else if((item & 0xf000) == 16384) {
               boolean mirrored = (item & 0x800) != 0;
               int obstacle = item & 0x1ff;
               int shapeIndex = Game.obstacleShape[obstacle] & 0xff;
               // Obstacle x anchor: the segment's half width plus the stored offset times 32.
               int baseX = halfWidth + (Game.obstacleOffset[obstacle] << 5);
               if(Game.shapes[shapeIndex] != null) {
                  short shapeFlags = Game.shapes[shapeIndex][0];
                  // Shape y values are relative to their own segment; shifting by rowOffset * 1024
                  // puts them in the current segment's frame.
                  int baseY = rowOffset << 10;
                  // move is this frame's displacement from prevPosX/prevPosY. The code below only
                  // ever shrinks or redirects it, and the body is finally placed at the previous
                  // position plus move.
                  int[] move = new int[2];
                  move[0] = this.posX - this.prevPosX;
                  move[1] = this.posY - this.prevPosY;
                  // If the move crossed into a later segment, each crossing adds 1024 to both the
                  // displacement and the shape rows, so everything is measured in the previous
                  // segment's frame. Example: prevPosY 1000 in segment 5 to posY 30 in segment 6
                  // gives move[1] = 30 - 1000 + 1024 = 54. The loop index wraps to 0 after the
                  // last segment.
                  if(this.trackIndex != this.prevTrackIndex) {
                     for(int seg = this.prevTrackIndex; seg != this.trackIndex; ++seg) {
                        move[1] += 1024;
                        baseY += 1024;
                        if(seg >= Game.segmentCount - 1) {
                           seg -= Game.segmentCount;
                        }
                     }
                  }

                  // Kept so the code can tell later whether any edge changed the displacement.
                  int startX = move[0];
                  int startY = move[1];
                  short[] shape = Game.shapes[shapeIndex];
                  short maxHeight = shape[1];
                  // shape[1] is the obstacle's height: a body whose height above the
                  // road exceeds it passes over without a test.
                  if(this.height <= maxHeight) {
                     // After the flag and height words, each edge takes four shorts: x1, y1, x2,
                     // y2.
                     int edges = (shape.length - 2) / 4;
                     // Top and bottom of the body's old box along the track, from half of
                     // bounds[11].
                     int top = this.prevPosY + (this.bounds[11] >> 1);
                     int bottom = this.prevPosY - (this.bounds[11] >> 1);

                     for(int edge = 0; edge < edges; ++edge) {
                        int y1 = shape[2 + (edge << 2) + 1] + baseY;
                        int y2 = shape[2 + (edge << 2) + 3] + baseY;
                        // Quick rejection: the edge's y range must meet the span from the old
                        // bottom to the old top plus the forward move.
                        if((y1 >= y2 ? y1 : y2) > bottom && (y1 <= y2 ? y1 : y2) < top + move[1]) {
                           int x1;
                           int x2;
                           // Mirrored obstacles negate x, placing the same shape on the other side
                           // of the road centre.
                           if(mirrored) {
                              x1 = -shape[2 + (edge << 2)] - baseX;
                              x2 = -shape[2 + (edge << 2) + 2] - baseX;
                           } else {
                              x1 = shape[2 + (edge << 2)] + baseX;
                              x2 = shape[2 + (edge << 2) + 2] + baseX;
                           }

                           // side is 1 for an edge left of the centre line and 2 otherwise; it
                           // selects hitFlags bit 1 or 2 and the direction the body is pushed.
                           int side = 2;
                           if(x1 < 0) {
                              side = 1;
                           }

                           int oldX = this.prevPosX;
                           int oldY = this.prevPosY;
                           int halfDepth = this.bounds[11] >> 1;
                           // slide selects the sliding responses below, which nudge the body along
                           // an edge by a fixed small step.
                           boolean slide = true;
                           int newX = oldX + move[0];
                           int newY = oldY + move[1];
                           // Old and new boxes of the body; every case below compares the edge
                           // against these eight values.
                           int oldLeft = oldX - halfLeft;
                           int oldRight = oldX + halfRight;
                           int oldTop = oldY + halfDepth;
                           int oldBottom = oldY - halfDepth;
                           int newLeft = newX - halfLeft;
                           int newRight = newX + halfRight;
                           int newTop = newY + halfDepth;
                           int newBottom = newY - halfDepth;
                           int minX;
                           int maxX;
                           if(x1 <= x2) {
                              minX = x1;
                              maxX = x2;
                           } else {
                              minX = x2;
                              maxX = x1;
                           }

                           int minY;
                           int maxY;
                           if(y1 <= y2) {
                              minY = y1;
                              maxY = y2;
                           } else {
                              minY = y2;
                              maxY = y1;
                           }

                           // horizontal extent swept by the body during this step
                           int sweepRight;
                           int sweepLeft;
                           if(move[0] <= 0) {
                              sweepRight = oldRight;
                              sweepLeft = newLeft;
                           } else {
                              sweepRight = newRight;
                              sweepLeft = oldLeft;
                           }

                           // Any break resolve leaves move as it is, meaning the edge does not
                           // block this step.
                           resolve: {
                              // Broad test against the box swept from the old position to the new
                              // one.
                              if(minX <= sweepRight && maxX >= sweepLeft && maxY >= oldBottom && minY <= newTop) {
                                 // Vertical edge, parallel to the track.
                                 if(x1 == x2) {
                                    // No sideways movement: place the body's near side one unit
                                    // outside the wall on the wall's side and keep the forward
                                    // move.
                                    if(move[0] == 0) {
                                       this.hitFlags |= 1 << side;
                                       if(slide) {
                                          if(side == 2) {
                                             move[0] = minX - oldRight - 1;
                                          } else {
                                             move[0] = minX - oldLeft + 1;
                                          }
                                       } else {
                                          move[1] = minY - newTop - 1;
                                       }
                                    } else {
                                       // Forward distance per unit of sideways movement, scaled by
                                       // Engine.toFixed so the divisions below keep precision.
                                       int slope = Engine.toFixed(move[1]) / move[0];
                                       // The new box contains the wall's x: pull move[0] back to
                                       // one unit short of the wall, and shorten the forward move
                                       // in proportion when the slope calls for a shorter one.
                                       if(x1 <= newRight && x1 >= newLeft && minY <= newTop && maxY >= newBottom) {
                                          this.hitFlags |= 1 << side;
                                          if(side == 1) {
                                             move[0] = minX - oldLeft + 1;
                                          } else {
                                             move[0] = minX - oldRight - 1;
                                          }

                                          int clampedY;
                                          if((clampedY = Engine.fromFixed(move[0] * slope)) < move[1]) {
                                             move[1] = clampedY;
                                          }
                                       } else if(x1 <= oldRight && x1 >= oldLeft && minY < oldTop && maxY > oldBottom) {
                                          this.hitFlags |= 1 << side;
                                       } else {
                                          // The wall lies between the two boxes: project a box
                                          // corner along the move slope to the wall's x, and flag
                                          // a hit only if that point falls within the wall's y
                                          // range.
                                          int edgeX = minX;
                                          // Steps no wider than the body are checked at the
                                          // trailing corners; wider steps use the leading and
                                          // trailing corners separately below.
                                          if(Math.abs(move[0]) <= halfLeft + halfRight) {
                                             if(move[0] > 0) {
                                                if(minX < newLeft) {
                                                   if(oldTop + Engine.fromFixed((edgeX - oldLeft) * slope) < minY) {
                                                      break resolve;
                                                   }

                                                   this.hitFlags |= 4;
                                                } else if(minX > oldRight) {
                                                   if(oldBottom + Engine.fromFixed((edgeX - oldRight) * slope) > maxY) {
                                                      break resolve;
                                                   }

                                                   if(side == 2) {
                                                      move[0] = minX - oldRight - 1;
                                                      this.hitFlags |= 4;
                                                   }
                                                }
                                             } else if(minX > newRight) {
                                                if(oldTop + Engine.fromFixed((edgeX - oldRight) * slope) < minY) {
                                                   break resolve;
                                                }

                                                this.hitFlags |= 2;
                                             } else if(minX < oldLeft) {
                                                if(oldBottom + Engine.fromFixed((edgeX - oldLeft) * slope) > maxY) {
                                                   break resolve;
                                                }

                                                if(side == 1) {
                                                   move[0] = minX - oldLeft + 1;
                                                   this.hitFlags |= 2;
                                                }
                                             }
                                          } else {
                                             // For a step wider than the body, the leading corner
                                             // tests the lower end of the wall and the trailing
                                             // corner the upper end.
                                             int leadX;
                                             int trailX;
                                             if(move[0] > 0) {
                                                leadX = oldRight;
                                                trailX = oldLeft;
                                             } else {
                                                leadX = oldLeft;
                                                trailX = oldRight;
                                             }

                                             if(maxY < oldBottom + Engine.fromFixed((edgeX - leadX) * slope)
                                                   || minY > oldTop + Engine.fromFixed((edgeX - trailX) * slope)) {
                                                break resolve;
                                             }

                                             if(move[0] > 0) {
                                                if(x1 > oldRight) {
                                                   this.hitFlags |= 4;
                                                   if(side == 2) {
                                                      move[0] = minX - oldRight - 1;
                                                   }
                                                } else {
                                                   this.hitFlags |= 4;
                                                }
                                             } else if(x1 < oldLeft) {
                                                this.hitFlags |= 2;
                                                if(side == 1) {
                                                   move[0] = minX - oldLeft + 1;
                                                }
                                             } else {
                                                this.hitFlags |= 2;
                                             }
                                          }

                                          if(!slide) {
                                             move[1] = Engine.fromFixed(move[0] * slope);
                                          }
                                       }
                                    }
                                 } else if(y1 == y2) {
                                    // Midpoint of the edge; with no sideways motion the body is
                                    // nudged away from it, toward the side it already lies on.
                                    int midX = x1 + x2 >> 1;
                                    // Edge already inside the old box: stop forward progress and
                                    // sidestep by 20 units, in the move's direction or away from
                                    // midX.
                                    if(y1 <= oldTop && y1 >= oldBottom && minX < oldRight && maxX > oldLeft) {
                                       this.hitFlags |= 1;
                                       if(slide) {
                                          if(move[0] > 0) {
                                             move[0] = 20;
                                          } else if(move[0] < 0) {
                                             move[0] = -20;
                                          } else if(oldX > midX) {
                                             move[0] = 20;
                                          } else {
                                             move[0] = -20;
                                          }
                                       } else {
                                          move[0] = 0;
                                       }

                                       move[1] = 0;
                                    } else if(move[1] != 0) {
                                       // Edge inside the new box: cut the forward move to one unit
                                       // before the edge. A step shorter than the body's length
                                       // also sidesteps 20 units; a longer one scales the sideways
                                       // move by the fraction of forward distance kept.
                                       if(y1 <= newTop && y1 >= newBottom && minX < newRight && maxX > newLeft) {
                                          this.hitFlags |= 1;
                                          if(slide) {
                                             if(move[1] < halfDepth + halfDepth) {
                                                if(move[0] > 0) {
                                                   move[0] = 20;
                                                } else if(move[0] < 0) {
                                                   move[0] = -20;
                                                } else if(oldX > midX) {
                                                   move[0] = 20;
                                                } else {
                                                   move[0] = -20;
                                                }
                                             } else if(move[0] != 0) {
                                                // Example: move (40, 300) with y1 - oldTop - 1 = 150
                                                // gives move[0] = 150 * 40 / 300 = 20.
                                                move[0] = (y1 - oldTop - 1) * move[0] / move[1];
                                             }
                                          }

                                          move[1] = y1 - oldTop - 1;
                                       } else {
                                          // Edge between the two boxes: invSlope is the sideways
                                          // distance per unit forward, used to find where the box
                                          // corners are when they reach the edge's row.
                                          int edgeY = y1;
                                          int invSlope = Engine.toFixed(move[0]) / move[1];
                                          // Short steps: a straight forward move always hits;
                                          // otherwise the leading corner's x at the edge row
                                          // decides between a side flag and a front stop.
                                          if(Math.abs(move[1]) <= halfDepth + halfDepth) {
                                             if(move[0] == 0) {
                                                this.hitFlags |= 1;
                                                if(slide) {
                                                   if(oldX > midX) {
                                                      move[0] = 20;
                                                   } else {
                                                      move[0] = -20;
                                                   }
                                                }

                                                move[1] = -(oldTop - y1 + 1);
                                             } else if(move[0] > 0) {
                                                if(y1 < newBottom) {
                                                   if(oldRight + Engine.fromFixed((edgeY - oldBottom) * invSlope) >= minX) {
                                                      this.hitFlags |= 4;
                                                   }
                                                } else if(y1 > oldTop && oldLeft + Engine.fromFixed((edgeY - oldTop) * invSlope) <= maxX) {
                                                   this.hitFlags |= 1;
                                                   move[1] = y1 - oldTop - 1;
                                                   if(slide) {
                                                      move[0] = 20;
                                                   } else {
                                                      move[0] = Engine.fromFixed(move[1] * invSlope);
                                                   }
                                                }
                                             } else if(y1 < newBottom) {
                                                if(oldLeft + Engine.fromFixed((edgeY - oldBottom) * invSlope) <= maxX) {
                                                   this.hitFlags |= 2;
                                                }
                                             } else if(y1 > oldTop && oldRight + Engine.fromFixed((edgeY - oldTop) * invSlope) >= minX) {
                                                this.hitFlags |= 1;
                                                move[1] = y1 - oldTop - 1;
                                                if(slide) {
                                                   move[0] = -20;
                                                } else {
                                                   move[0] = Engine.fromFixed(move[1] * invSlope);
                                                }
                                             }
                                          } else if(move[0] == 0) {
                                             this.hitFlags |= 1;
                                             move[1] = y1 - oldTop - 1;
                                          } else {
                                             // Long steps: the leading corner at the box bottom
                                             // and the trailing corner at the top must both
                                             // bracket the edge before the move is cut to one unit
                                             // before it, keeping the move's direction.
                                             int leadX;
                                             int trailX;
                                             if(move[0] > 0) {
                                                leadX = oldRight;
                                                trailX = oldLeft;
                                             } else {
                                                leadX = oldLeft;
                                                trailX = oldRight;
                                             }

                                             int bottomX = leadX + Engine.fromFixed((edgeY - oldBottom) * invSlope);
                                             if((move[0] <= 0 || minX <= bottomX) && (move[0] >= 0 || maxX >= bottomX)) {
                                                int topX = trailX + Engine.fromFixed((edgeY - oldTop) * invSlope);
                                                if((move[0] <= 0 || maxX >= topX) && (move[0] >= 0 || minX <= topX)) {
                                                   this.hitFlags |= 1;
                                                   move[1] = minY - oldTop - 1;
                                                   move[0] = Engine.fromFixed(move[1] * invSlope);
                                                }
                                             }
                                          }
                                       }
                                    }
                                 } else if(move[1] != 0) {
                                    int lowX;
                                    int highX;
                                    if(minY == y1) {
                                       lowX = x1;
                                       highX = x2;
                                    } else {
                                       lowX = x2;
                                       highX = x1;
                                    }

                                    boolean crossed = false;
                                    boolean lowInOld = minY >= oldBottom && minY <= oldTop && lowX >= oldLeft && lowX <= oldRight;
                                    boolean lowInNew = minY >= newBottom && minY <= newTop && lowX >= newLeft && lowX <= newRight;
                                    boolean highInOld = maxY >= oldBottom && maxY <= oldTop && highX >= oldLeft && highX <= oldRight;
                                    boolean highInNew = maxY >= newBottom && maxY <= newTop && highX >= newLeft && highX <= newRight;
                                    int edgeSlope = Engine.toFixed(x1 - x2) / (y1 - y2);
                                    // No sideways motion. An edge leaning toward the body's side
                                    // (positive edgeSlope with side 2, negative with side 1) is
                                    // met at its low end, so the body is placed one unit beside
                                    // that end; otherwise the edge's x at the body's row decides.
                                    // The forward move becomes 10 when sliding, or the distance up
                                    // to the low end.
                                    if(move[0] == 0) {
                                       // lowInPath: the low end lies inside the old lateral range
                                       // and between the old bottom and the new top, so the body
                                       // would run into it.
                                       boolean lowInPath = !lowInOld && !lowInNew
                                             ? minY >= oldBottom && minY <= newTop && lowX >= oldLeft && lowX <= oldRight
                                             : true;
                                       if(edgeSlope > 0 && side == 2) {
                                          if(lowInOld) {
                                             move[0] = lowX - oldRight - 1;
                                             if(slide) {
                                                move[1] = 10;
                                             } else {
                                                move[1] = 0;
                                             }
                                          } else if(lowInPath) {
                                             move[0] = lowX - oldRight - 1;
                                             move[1] = minY - oldTop - 1;
                                          }
                                       } else if(edgeSlope < 0 && side == 1) {
                                          if(lowInOld) {
                                             move[0] = lowX - oldLeft + 1;
                                             if(slide) {
                                                move[1] = 10;
                                             } else {
                                                move[1] = 0;
                                             }
                                          } else if(lowInPath) {
                                             move[0] = lowX - oldLeft + 1;
                                             move[1] = minY - oldTop - 1;
                                          }
                                       } else if(highInOld) {
                                          if(edgeSlope > 0) {
                                             move[0] = maxX - oldLeft + 1;
                                          } else {
                                             move[0] = minX - oldRight - 1;
                                          }

                                          if(slide) {
                                             move[1] = 10;
                                          } else {
                                             move[1] = 0;
                                          }
                                       } else if(lowInPath) {
                                          if(slide) {
                                             // With less than 10 units of forward room left, step
                                             // 10 forward and place the body beside the edge's x
                                             // at oldTop + 10, clamped to the edge's extent.
                                             if(minY - oldTop - 1 < 10) {
                                                move[1] = 10;
                                                int hitX = x2 + Engine.fromFixed(edgeSlope * (oldTop + 10 - y2));
                                                if(edgeSlope > 0) {
                                                   if(hitX > maxX) {
                                                      hitX = maxX;
                                                   }

                                                   if(hitX >= oldLeft) {
                                                      move[0] = hitX - oldLeft + 1;
                                                   }
                                                } else {
                                                   if(hitX < minX) {
                                                      hitX = minX;
                                                   }

                                                   if(hitX <= oldRight) {
                                                      move[0] = hitX - oldRight - 1;
                                                   }
                                                }
                                             } else {
                                                move[1] = minY - oldTop - 1;
                                                if(edgeSlope > 0) {
                                                   move[0] = lowX - oldLeft + 1;
                                                } else {
                                                   move[0] = lowX - oldRight - 1;
                                                }
                                             }
                                          } else {
                                             move[1] = minY - oldTop - 1;
                                          }
                                       } else {
                                          // crossY is where the edge meets the old left x. If that
                                          // point lies within both the edge and the swept y range,
                                          // stop just before it, or slide 10 forward when it is at
                                          // most 10 units ahead.
                                          int crossY;
                                          if((crossY = y2 + Engine.toFixed(oldLeft - x2) / edgeSlope) > minY && crossY < maxY
                                                && crossY > oldBottom && crossY < newTop) {
                                             if(slide && crossY - oldTop - 1 <= 10) {
                                                move[1] = 10;
                                                int hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope);
                                                if(edgeSlope > 0) {
                                                   if(hitX > maxX) {
                                                      hitX = maxX;
                                                   }

                                                   if(hitX >= oldLeft) {
                                                      move[0] = hitX - oldLeft + 1;
                                                   }
                                                } else {
                                                   if(hitX < minX) {
                                                      hitX = minX;
                                                   }

                                                   if(hitX <= oldRight) {
                                                      move[0] = hitX - oldRight - 1;
                                                   }
                                                }
                                             } else {
                                                move[1] = crossY - oldTop - 1;
                                             }
                                          } else {
                                             // Otherwise test whether the edge line separates the
                                             // leading new corner from the trailing old corner; if
                                             // it does, the body slides 10 units along the edge.
                                             boolean hit;
                                             if(edgeSlope > 0) {
                                                hit = sidesOppose(x1, y1, x2, y2, newLeft, newTop, oldRight, oldBottom);
                                             } else {
                                                hit = sidesOppose(x1, y1, x2, y2, newRight, newTop, oldLeft, oldBottom);
                                             }

                                             if(hit) {
                                                if(slide) {
                                                   move[1] = 10;
                                                   int hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope);
                                                   if(edgeSlope > 0) {
                                                      if(hitX > maxX) {
                                                         hitX = maxX;
                                                      }

                                                      if(hitX >= oldLeft) {
                                                         move[0] = hitX - oldLeft + 1;
                                                      }
                                                   } else {
                                                      if(hitX < minX) {
                                                         hitX = minX;
                                                      }

                                                      if(hitX <= oldRight) {
                                                         move[0] = hitX - oldRight - 1;
                                                      }
                                                   }
                                                } else {
                                                   move[1] = 0;
                                                }
                                             }
                                          }
                                       }
                                    } else if(highInOld) {
                                       if(edgeSlope > 0) {
                                          if(side == 2) {
                                             break resolve;
                                          }

                                          move[0] = maxX - oldLeft + 1;
                                       } else {
                                          if(side == 1) {
                                             break resolve;
                                          }

                                          move[0] = minX - oldRight - 1;
                                       }

                                       if(slide) {
                                          move[1] = 10;
                                       } else {
                                          move[1] = 0;
                                       }
                                    } else if(lowInNew) {
                                       move[1] = minY - oldTop - 1;
                                       if(side == 1) {
                                          move[0] = lowX - oldLeft + 1;
                                       } else {
                                          move[0] = lowX - oldRight - 1;
                                       }
                                    } else {
                                       // moveSlope is this step's x change per unit y on the same
                                       // scale as edgeSlope, so comparing the two shows whether
                                       // the body is moving into the edge or away from it.
                                       int moveSlope = Engine.toFixed(move[0]) / move[1];
                                       // Low end inside the old box: when the edge leans toward
                                       // the body, the body slides 10 forward at the edge's x for
                                       // oldTop + 10; when it leans away, only a move steeper than
                                       // the edge meets it.
                                       if(lowInOld) {
                                          if(edgeSlope > 0) {
                                             if(side == 1) {
                                                int hitX;
                                                if((hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope)) > maxX) {
                                                   hitX = maxX;
                                                }

                                                if(hitX >= oldLeft) {
                                                   move[0] = hitX - oldLeft + 1;
                                                }

                                                move[1] = 10;
                                             } else if(moveSlope >= edgeSlope) {
                                                move[0] = lowX - oldRight - 1;
                                                move[1] = 10;
                                             }
                                          } else if(side == 2) {
                                             int hitX;
                                             if((hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope)) < minX) {
                                                hitX = minX;
                                             }

                                             if(hitX <= oldRight) {
                                                move[0] = hitX - oldRight - 1;
                                             }

                                             move[1] = 10;
                                          } else if(moveSlope <= edgeSlope) {
                                             move[0] = lowX - oldLeft + 1;
                                             move[1] = 10;
                                          }
                                       } else {
                                          // General case: cornerX/cornerY hold the old and new
                                          // positions of two corners, and the sign test asks
                                          // whether the low end lies between the two corner paths,
                                          // meaning it was passed during the step.
                                          int[] cornerX = new int[6];
                                          int[] cornerY = {oldBottom, newBottom, oldTop, newTop, 0, 0};
                                          if(moveSlope > 0) {
                                             cornerX[0] = oldRight;
                                             cornerX[1] = newRight;
                                             cornerX[2] = oldLeft;
                                             cornerX[3] = newLeft;
                                          } else {
                                             cornerX[0] = oldLeft;
                                             cornerX[1] = newLeft;
                                             cornerX[2] = oldRight;
                                             cornerX[3] = newRight;
                                          }

                                          if((((cornerY[0] - minY) * (cornerX[1] - lowX)
                                                - (cornerX[0] - lowX) * (cornerY[1] - minY)
                                                ^ (cornerY[2] - minY) * (cornerX[3] - lowX) - (cornerX[2] - lowX) * (cornerY[3] - minY))
                                                & 0x80000000) != 0) {
                                             crossed = true;
                                          }

                                          // Low end passed between the corner paths: when the move
                                          // is steeper than the edge toward this side, the body is
                                          // set beside the low end if more than 10 units of room
                                          // remain, otherwise it slides 10 forward at the edge's x
                                          // there.
                                          if(crossed) {
                                             if(side == 1) {
                                                if(moveSlope < edgeSlope) {
                                                   int hitX;
                                                   if(edgeSlope < 0) {
                                                      if(minY - oldBottom - 1 > 10) {
                                                         move[0] = lowX - oldLeft + 1;
                                                         move[1] = minX - oldBottom - 1;
                                                      } else {
                                                         if((hitX = x2 + Engine.fromFixed((oldBottom + 10 - y2) * edgeSlope)) < minX) {
                                                            hitX = minX;
                                                         }

                                                         move[0] = hitX - oldLeft + 1;
                                                         move[1] = 10;
                                                      }
                                                   } else if(minY - oldTop - 1 > 10) {
                                                      move[0] = lowX - oldLeft + 1;
                                                      move[1] = minX - oldTop - 1;
                                                   } else {
                                                      if((hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope)) > maxX) {
                                                         hitX = maxX;
                                                      }

                                                      move[0] = hitX - oldLeft + 1;
                                                      move[1] = 10;
                                                   }
                                                }
                                             } else if(side == 2 && moveSlope > edgeSlope) {
                                                int hitX;
                                                if(edgeSlope > 0) {
                                                   if(minY - oldBottom - 1 > 10) {
                                                      move[0] = lowX - oldRight - 1;
                                                      move[1] = minX - oldBottom - 1;
                                                   } else {
                                                      if((hitX = x2 + Engine.fromFixed((oldBottom + 10 - y2) * edgeSlope)) < minX) {
                                                         hitX = minX;
                                                      }

                                                      move[0] = hitX - oldRight - 1;
                                                      move[1] = 10;
                                                   }
                                                } else if(minY - oldTop - 1 > 10) {
                                                   move[0] = lowX - oldRight - 1;
                                                   move[1] = minX - oldTop - 1;
                                                } else {
                                                   if((hitX = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope)) > maxX) {
                                                      hitX = maxX;
                                                   }

                                                   move[0] = hitX - oldRight - 1;
                                                   move[1] = 10;
                                                }
                                             }
                                          } else if((side != 2 || moveSlope >= edgeSlope) && (side != 1 || moveSlope <= edgeSlope)) {
                                             if(!highInNew) {
                                                boolean hit;
                                                if(edgeSlope < 0) {
                                                   hit = sidesOppose(x1, y1, x2, y2, sweepRight, newTop, sweepLeft, oldBottom);
                                                } else {
                                                   hit = sidesOppose(x1, y1, x2, y2, sweepLeft, newTop, sweepRight, oldBottom);
                                                }

                                                if(!hit) {
                                                   break resolve;
                                                }
                                             }

                                             // cornerMode and pairs choose the corner paths to
                                             // test: two on the side the edge leans toward, three
                                             // otherwise, with the old box's diagonal always in
                                             // the second pair.
                                             int cornerMode;
                                             int pairs;
                                             if(edgeSlope > 0) {
                                                cornerX[2] = oldLeft;
                                                cornerY[2] = oldTop;
                                                cornerX[3] = oldRight;
                                                cornerY[3] = oldBottom;
                                                if(side == 2) {
                                                   cornerMode = 0;
                                                   pairs = 2;
                                                   cornerX[0] = oldRight;
                                                   cornerY[0] = oldBottom;
                                                   cornerX[1] = newRight;
                                                   cornerY[1] = newBottom;
                                                } else {
                                                   cornerMode = 2;
                                                   pairs = 3;
                                                   cornerX[0] = oldLeft;
                                                   cornerY[0] = oldTop;
                                                   cornerX[1] = newLeft;
                                                   cornerY[1] = newTop;
                                                   cornerX[4] = oldLeft;
                                                   cornerY[4] = oldBottom;
                                                   cornerX[5] = newLeft;
                                                   cornerY[5] = newBottom;
                                                }
                                             } else {
                                                cornerX[2] = oldLeft;
                                                cornerY[2] = oldBottom;
                                                cornerX[3] = oldRight;
                                                cornerY[3] = oldTop;
                                                if(side == 2) {
                                                   cornerMode = 5;
                                                   pairs = 3;
                                                   cornerX[0] = oldRight;
                                                   cornerY[0] = oldTop;
                                                   cornerX[1] = newRight;
                                                   cornerY[1] = newTop;
                                                   cornerX[4] = oldRight;
                                                   cornerY[4] = oldBottom;
                                                   cornerX[5] = newRight;
                                                   cornerY[5] = newBottom;
                                                } else {
                                                   cornerMode = 3;
                                                   pairs = 2;
                                                   cornerX[0] = oldLeft;
                                                   cornerY[0] = oldBottom;
                                                   cornerX[1] = newLeft;
                                                   cornerY[1] = newBottom;
                                                }
                                             }

                                             // Pair n runs from cornerX/cornerY[2n] to [2n+1];
                                             // Engine.intersect results -1 and 1 handle that pair,
                                             // and any other result moves to the next one.
                                             int pair = 0;
                                             while(pair < pairs) {
                                                switch(Engine.intersect(x1, y1, x2, y2, cornerX[pair << 1],
                                                      cornerY[pair << 1], cornerX[(pair << 1) + 1],
                                                      cornerY[(pair << 1) + 1])) {
                                                case -1:
                                                case 1: {
                                                   // First pair is a corner's own path: move stops at
                                                   // the crossing that Engine.hitX/hitY report. When
                                                   // sliding, forward progress is raised to at least 10
                                                   // with x following the edge, then reduced by one.
                                                   if(pair == 0) {
                                                      move[0] = Engine.hitX - cornerX[pair << 1];
                                                      move[1] = Engine.hitY - cornerY[pair << 1];
                                                      if(slide) {
                                                         if(move[1] < 10) {
                                                            move[0] += Engine.fromFixed((10 - move[1]) * edgeSlope);
                                                            move[1] = 10;
                                                         }

                                                         move[1]--;
                                                      }
                                                      break;
                                                   }

                                                   // Second pair is the old box's diagonal, so the edge
                                                   // already cuts the old box. The edge's x is taken on
                                                   // the bottom row when edge and move lean the same
                                                   // way and on the top row otherwise; the body is
                                                   // pushed clear to its side, then slides 10 forward
                                                   // with x advanced by 11 rows of edgeSlope.
                                                   if(pair == 1) {
                                                      int edgeRowY;
                                                      if(((edgeSlope ^ moveSlope) & 0x80000000) == 0) {
                                                         edgeRowY = oldBottom;
                                                      } else {
                                                         edgeRowY = oldTop;
                                                      }

                                                      int crossX = x2 + Engine.fromFixed((edgeRowY - y2) * edgeSlope);
                                                      move[0] = 0;
                                                      if(side == 2) {
                                                         int push;
                                                         if((push = crossX - oldRight - 1) < 0) {
                                                            move[0] = push;
                                                         }
                                                      } else {
                                                         int push;
                                                         if((push = oldLeft - crossX + 1) > 0) {
                                                            move[0] = push;
                                                         }
                                                      }

                                                      if(slide) {
                                                         move[1] = 10;
                                                         move[0] += Engine.fromFixed(edgeSlope * 11);
                                                         break;
                                                      }

                                                      move[1] = 0;
                                                      break;
                                                   }

                                                   // Third pair: compare with the edge's extremity. A
                                                   // push toward the edge (negative in cornerMode 2,
                                                   // positive otherwise) places the body beside the
                                                   // edge's x at oldTop + 10 and slides 10 forward; a
                                                   // zero push only slides; any other value replaces x,
                                                   // and y follows the move slope.
                                                   int push;
                                                   if(cornerMode == 2) {
                                                      if((push = minX - oldRight - 1) < 0) {
                                                         move[0] = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope) - oldRight - 1;
                                                         move[1] = 10;
                                                         break;
                                                      }
                                                   } else if((push = maxX - oldLeft + 1) > 0) {
                                                      move[0] = x2 + Engine.fromFixed((oldTop + 10 - y2) * edgeSlope) - oldLeft + 1;
                                                      move[1] = 10;
                                                      break;
                                                   }

                                                   if(push == 0) {
                                                      move[0] = 0;
                                                      move[1] = 10;
                                                      break;
                                                   }

                                                   if(push != move[0]) {
                                                      move[0] = push;
                                                      move[1] = Engine.toFixed(move[0]) / moveSlope;
                                                   }
                                                   break;
                                                }
                                                default:
                                                   ++pair;
                                                   continue;
                                                }

                                                // A pair that produced a hit ends this edge's
                                                // handling here; only when no pair hits does the
                                                // code go on to the highInNew adjustment.
                                                break resolve;
                                             }

                                             // High end inside the new box with no crossing found:
                                             // line the body's side up with the low end, and let y
                                             // follow the move slope if x changed.
                                             if(highInNew) {
                                                int before = move[0];
                                                if(move[0] > 0) {
                                                   move[0] = lowX - oldRight - 1;
                                                } else {
                                                   move[0] = -(oldLeft - lowX - 1);
                                                }

                                                if(before != move[0]) {
                                                   move[1] = Engine.toFixed(move[0]) / moveSlope;
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }

                           // Edges never push the body backward along the track.
                           if(move[1] < 0) {
                              move[1] = 0;
                           }
                        }
                     }
                  }

                  // Any change means an edge was hit: shape flags are applied first, then the
                  // generic response chosen by hitFlags unless a flag already handled the hit.
                  if(this.hitFlags != 0 || move[0] != startX || move[1] != startY) {
                     boolean handled = false;
                     boolean stopped = false;
                     // In mode 6, shape flag 1 registers a target hit for entityType 12. Flag 4
                     // slows entityType 12 to 25 km/h and gives the player (type 0) a 5 km/h
                     // target when type 12's signed distance ahead of it is under 100. Flag 2 is a
                     // crash in any mode: onHit(4) and a full stop, costing 20 points in modes 8
                     // and 12.
                     if((shapeFlags & 1) != 0 && Game.mode == 6) {
                        if(this.entityType == 12) {
                           Game.targetHit = true;
                           this.hitFlags = 0;
                           handled = true;
                        }
                     } else if((shapeFlags & 4) != 0 && Game.mode == 6) {
                        if(this.entityType == 12) {
                           this.speed = Game.kmh(25);
                           this.hitFlags = 0;
                           handled = true;
                        } else if(this.entityType == 0) {
                           int distance = 0;
                           for(int other = 0; other < Game.actors.length; ++other) {
                              if(Game.actors[other].entityType == 12) {
                                 distance = Game.actors[other].distanceTo(this);
                              }
                           }

                           if(distance < 100) {
                              this.targetSpeed = Game.kmh(5);
                           }
                        }
                     } else if((shapeFlags & 2) != 0) {
                        if(!this.exploded && (Game.mode == 8 || Game.mode == 12)) {
                           Game.addPoints(-20);
                        }

                        this.onHit(4);
                        this.targetSpeed = 0;
                        this.speed = 0;
                        this.hitFlags = 0;
                        handled = true;
                     }

                     if(!handled) {
                        // A front hit (bit 0) crashes above 260 km/h and is a hard bump (onHit 5)
                        // below that; a side bit zeroes steering, bumps the body away from that
                        // side and marks it stopped.
                        if((this.hitFlags & 1) != 0) {
                           if(this.speed > Game.kmh(260)) {
                              this.onHit(4);
                           } else {
                              this.onHit(5);
                           }
                        } else if((this.hitFlags & 2) != 0) {
                           stopped = true;
                           this.moveAngle = 0;
                           this.bodyAngle = this.moveAngle;
                           this.onHit(1);
                           Game.playSound(1, -1, 1, 100);
                        } else if((this.hitFlags & 4) != 0) {
                           stopped = true;
                           this.moveAngle = 0;
                           this.bodyAngle = this.moveAngle;
                           this.onHit(2);
                           Game.playSound(1, -1, 1, 100);
                        }

                        this.hitFlags = 0;
                        if(Game.mode == 8) {
                           Game.showMessage(6);
                        } else if(Game.mode == 14) {
                           Game.showMessage(16);
                        } else if(Game.mode == 4 && this.drifting) {
                           Game.showMessage(8);
                        } else {
                           Game.showMessage(2);
                        }
                     }

                     // The body ends at the saved previous position plus the resolved
                     // displacement.
                     this.posX = this.prevPosX + move[0];
                     // A side hit during a forward step of more than 100 still keeps at least 100
                     // units of forward progress, so a car grazing a wall is not held in place.
                     if(stopped && move[1] < 100 && startY > 100) {
                        move[1] = 100;
                     }

                     this.posY = this.prevPosY + move[1];
                     // Segment and lap go back to the previous frame's values and are then rolled
                     // forward from the possibly long posY. Example: posY 1078 in segment
                     // segmentCount - 1 becomes posY 54 in segment 0 of the next lap.
                     this.trackIndex = this.prevTrackIndex;
                     this.lapIndex = this.prevLapIndex;

                     while(this.posY >= 1024) {
                        this.posY -= 1024;
                        ++this.trackIndex;
                     }

                     while(this.trackIndex >= Game.segmentCount) {
                        this.trackIndex -= Game.segmentCount;
                        ++this.lapIndex;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The entity type selects the update path in tick and the drawing path in draw; 0 is the
    * player-controlled car.
    */
   Actor(int entityType) {
      this.entityType = entityType;
   }

   /**
    * entityType -1 matches no update branch in tick and reaches the default case in draw.
    */
   Actor() {
      this.entityType = -1;
   }

   /**
    * True when the two bodies overlap sideways now, share the same posX, or have swapped
    * left-right order since the previous frame; collideWith only treats a lengthwise overlap as a
    * contact when this holds. Both half widths use the shared tiltLevel.
    */
   private boolean isBehind(Actor other) {
      int halfLeft = this.bounds[5 + tiltLevel];
      int halfRight = this.bounds[5 - tiltLevel];
      int otherLeft = other.bounds[5 + tiltLevel];
      int otherRight = other.bounds[5 - tiltLevel];
      int x = this.posX;
      int otherX = other.posX;
      if(x == otherX) {
         return true;
      }
      if(x > otherX && (this.prevPosX < other.prevPosX || x - halfLeft < otherX + otherRight)) {
         return true;
      }
      if(x < otherX && (this.prevPosX > other.prevPosX || x + halfRight > otherX - otherLeft)) {
         return true;
      }
      return false;
   }

   /**
    * Handles contact between this actor and other, and returns true when a response was applied.
    * Gaps along the track come from wrappedDistance for the current and previous positions,
    * measured from other to this, so a positive gap means this is ahead.
    */
   private boolean collideWith(Actor other, boolean unused) {
      if(!this.active) {
         return false;
      }
      // Crashed or inactive others are ignored, except the player (type 0), who always counts.
      if(this != other && (other.active && !other.exploded || other.entityType == 0)) {
         // A height difference above 100 means one body passes over the other.
         if(Math.abs(this.height - other.height) > 100) {
            return false;
         }
         int halfLeft = this.bounds[5 + tiltLevel];
         int halfRight = this.bounds[5 - tiltLevel];
         int depth = this.bounds[11];
         int otherLeft = other.bounds[5 + tiltLevel];
         int otherRight = other.bounds[5 - tiltLevel];
         int otherDepth = other.bounds[11];
         int otherX = other.posX;
         int segments = Game.segmentCount;
         int gap = wrappedDistance(this.trackIndex, this.posY, other.trackIndex, other.posY);
         int prevGap = wrappedDistance(this.prevTrackIndex, this.prevPosY, other.prevTrackIndex, other.prevPosY);
         int speedDiff = Math.abs(other.speed - this.speed);
         // This was ahead and the bodies overlapped lengthwise both last frame and now:
         // side-by-side contact. this is placed against the side of other it came from, both take
         // a side hit, and any player involved gets a fixed steering kick and view angle jolt.
         if(prevGap >= 0 && prevGap - otherDepth < 0 && gap - otherDepth < 0) {
            if(this.isBehind(other)) {
               if(this.prevPosX < other.prevPosX) {
                  this.posX = otherX - otherLeft - halfRight;
                  other.onHit(1);
                  if(other.entityType == 0) {
                     other.moveAngle = Tuning.bumpSteer;
                     other.bodyAngle = Tuning.bumpSteer;
                     Game.viewAngle = other.bodyAngle - Tuning.bumpView;
                  }

                  this.onHit(2);
                  if(this.entityType == 0) {
                     this.moveAngle = -Tuning.bumpSteer;
                     this.bodyAngle = -Tuning.bumpSteer;
                     Game.viewAngle = this.bodyAngle + Tuning.bumpView;
                  }
               } else {
                  this.posX = otherX + otherRight + halfLeft;
                  other.onHit(2);
                  if(other.entityType == 0) {
                     other.moveAngle = -Tuning.bumpSteer;
                     other.bodyAngle = -Tuning.bumpSteer;
                     Game.viewAngle = other.bodyAngle + Tuning.bumpView;
                  }

                  this.onHit(1);
                  if(this.entityType == 0) {
                     this.moveAngle = Tuning.bumpSteer;
                     this.bodyAngle = Tuning.bumpSteer;
                     Game.viewAngle = this.bodyAngle - Tuning.bumpView;
                  }
               }

               Game.playSound(1, -1, 1, 100);
               return true;
            }
         } else if(prevGap >= 0 && gap - otherDepth < 0 && this.isBehind(other)) {
            if(Game.mode == 6) {
               this.advance(otherDepth - gap);
               this.speed += speedDiff;
               other.onHit(8);
               this.onHit(3);
            } else {
               this.advance(otherDepth - gap);
               this.speed += speedDiff >> 1;
               other.onHit(0);
               this.onHit(3);
            }

            Game.playSound(1, -1, 1, 100);
            return true;
         }

         // Mirror case with this behind: a side-by-side overlap kept since last frame is pushed
         // apart sideways.
         if(prevGap <= 0 && prevGap > -depth && gap > -depth) {
            if(this.isBehind(other)) {
               if(this.prevPosX < other.prevPosX) {
                  this.posX = otherX - otherLeft - halfRight;
                  other.onHit(1);
                  this.onHit(2);
               } else {
                  this.posX = otherX + otherRight + halfLeft;
                  other.onHit(2);
                  this.onHit(1);
               }

               Game.playSound(1, -1, 1, 100);
               return true;
            }
         } else if(prevGap <= 0 && gap > -depth && Engine.abs(this.trackIndex - other.trackIndex) < segments >> 2 && this.isBehind(other)) {
            this.advance(-gap - depth);
            other.onHit(3);
            this.onHit(0);
            Game.playSound(1, -1, 1, 100);
            return true;
         }

         return false;
      }
      return false;
   }

   /**
    * Applies the reaction to a contact of the given kind; exploded actors ignore further hits.
    * Kind 0 is a slight loss with shake, 1 and 2 are side hits losing a sixteenth of speed, 3
    * changes no speed, 4 is a crash that stops and may launch the body, 5 a hard bump dividing
    * speed by ten, 6 a crash without stopping, 7 halves speed and 8 caps it at Tuning.pushCap.
    * Every kind except 3, 7 and 8 restarts stateTimer.
    */
   private void onHit(int kind) {
      if(this.exploded) {
         return;
      }
      // In mode 6 a computer actor only takes on the player's steering: a quarter more in the
      // cases where it straddles the player's edge and the steering sign matches that side,
      // unchanged when it merely overlaps. Kind 3 during the player's boost countdown also adds
      // the player's speed, at least Tuning.minPush.
      if(Game.mode == 6 && this.entityType != 0) {
         int playerX = Game.player.posX;
         int playerHalf = Game.player.bounds[5 + tiltLevel];
         int x = this.posX;
         int half = this.bounds[5];
         int playerSteer = Game.player.moveAngle;
         if(x > playerX && x - half < playerX + playerHalf && x + half > playerX + playerHalf && playerSteer < 0) {
            this.moveAngle = playerSteer + (playerSteer >> 2);
         } else if(x < playerX && x + half > playerX - playerHalf && x - half < playerX - playerHalf && playerSteer > 0) {
            this.moveAngle = playerSteer + (playerSteer >> 2);
         } else if(x > playerX && x - half < playerX + playerHalf) {
            this.moveAngle = playerSteer;
         } else if(x < playerX && x + half > playerX - playerHalf) {
            this.moveAngle = playerSteer;
         }

         if(kind == 3 && Game.player.respawnTimer > 0) {
            this.speed += Game.player.speed > Tuning.minPush ? Game.player.speed : Tuning.minPush;
         }
         return;
      }

      // Any hit on the player cancels a running curve combo from advance.
      if(this.entityType == 0 && Game.comboState > 0) {
         Game.comboState = 0;
         Game.comboCount = 0;
         Game.comboLength = 0;
         Game.comboSlope = 0;
      }

      this.exploded = false;
      if(kind == 5) {
         if(this.entityType == 0) {
            Game.playSound(1, -1, 1, 100);
         }

         // Example: 1000 becomes 100; speeds up to 10 km/h are kept.
         if(this.speed > Game.kmh(10)) {
            this.speed /= 10;
         }

         this.stateTimer = Config.hitTime;
         return;
      }
      if(kind == 0) {
         if(this.entityType == 0) {
            Game.shake(500, 1, 0, 2);
            Game.playSound(1, -1, 1, 100);
         }

         if(this.speed > Game.kmh(10)) {
            // Loses 1/64: 1280 becomes 1260.
            this.speed -= this.speed >> 6;
         }

         this.stateTimer = Config.hitTime;
         return;
      }
      if(kind == 1) {
         if(this.entityType == 0 && Game.mode != 6) {
            startEffect(0, Config.hitTime >> 1, false, 8);
         }

         if(this.speed >= Game.kmh(10)) {
            // Loses 1/16: 1600 becomes 1500.
            this.speed -= this.speed >> 4;
         }

         this.stateTimer = Config.hitTime;
         return;
      }
      if(kind == 2) {
         if(this.entityType == 0 && Game.mode != 6) {
            startEffect(1, Config.hitTime >> 1, false, 8);
            Game.playSound(1, -1, 1, 100);
         }

         if(this.speed >= Game.kmh(10)) {
            this.speed -= this.speed >> 4;
         }

         this.stateTimer = Config.hitTime;
         return;
      }
      if(kind == 4) {
         this.exploded = true;
         this.stateTimer = Config.crashTime;
         // A crash on the ground throws the body up: height 1 marks it as above the road, and
         // move then integrates pitchVel down again.
         if(this.height == 0) {
            this.pitchVel = 300 << Screen.shift >> 2;
            this.height = 1;
         }

         this.targetSpeed = 0;
         this.speed = 0;
         this.phase = 2;
         // Ends any boost countdown.
         this.respawnTimer = 0;
         if(this.entityType == 0) {
            Game.shake(400, 0, 1, 4);
            Game.playSound(1, -1, 1, 100);
            return;
         }
         Game.shake(50, Engine.random(-1, 2), Engine.random(-1, 2), 4);
         return;
      }
      if(kind == 6) {
         this.exploded = true;
         this.stateTimer = Config.crashTime;
         return;
      }
      if(kind != 3) {
         if(kind == 7) {
            this.speed >>= 1;
            return;
         }
         if(kind == 8) {
            if(this.speed > Tuning.pushCap) {
               this.speed = Tuning.pushCap;
               return;
            }
         } else {
            this.stateTimer = Config.hitTime;
         }
      }
   }

   /**
    * Projects the actor for draw using the camera tables of visible row row: depth, x and y are
    * each interpolated linearly across the segment by posY. Returns false when the point is at or
    * behind the camera (depth <= 0), leaving the screen values unchanged.
    */
   final boolean project(int row) {
      int depth;
      if((depth = Engine.fromFixed(Game.rowDepthSlope[row] * this.posY) + Game.rowDepth[row]) <= 0) {
         return false;
      }
      int x = Engine.fromFixed(Game.rowXSlope[row] * this.posY) + this.posX + Game.rowX[row];
      int y = Engine.fromFixed(Game.rowYSlope[row] * this.posY) + Game.rowY[row];
      // Perspective divide: with Game.focal 200, x 100 and depth 400, the sprite lands 50 pixels
      // right of Tuning.centerX.
      int projectedX = Tuning.centerX + x * Game.focal / depth;
      int groundY = Game.horizonY - y * Game.focal / depth;
      int projectedY;
      if(this.height == 0) {
         projectedY = groundY;
      } else {
         // height lifts the body above the ground point; groundY stays available for the shadow.
         int raisedY = y + this.height;
         projectedY = Game.horizonY - raisedY * Game.focal / depth;
      }

      // Size falls inversely with depth: doubling the depth halves the scale.
      int projectedScale = Engine.toFixed(Game.scaleBase) / depth;
      this.screenX = projectedX;
      this.screenY = projectedY;
      // For entityType 6, hiddenFrames counts frames spent outside the view window, and the sound
      // plays on the first frame back in view.
      if(this.entityType == 6) {
         if(this.screenY > Game.viewTop && this.screenY - 90 < Game.viewBottom && this.screenX - 80 < Game.viewRight && this.screenX + 80 > Game.viewLeft) {
            if(hiddenFrames != 0 && Game.soundOn) {
               Game.playSound(1, -1, 1, 100);
            }

            hiddenFrames = 0;
         } else {
            ++hiddenFrames;
         }
      }

      // The shadow follows the raised point on a ramp and the ground point elsewhere.
      if(this.onAnyRamp()) {
         this.drawY = projectedY;
      } else {
         this.drawY = groundY;
      }

      this.scale = projectedScale;
      // While aiming, the player's projection also places the aim mark: aimPosX as x and the
      // player's posY shifted by aimAhead, moving one row on or back when that leaves the
      // segment, with the row clamped to 0..9.
      if(chasing && this.entityType == 0) {
         int aimX = aimPosX;
         int aimY;
         if((aimY = Game.player.posY + aimAhead) > 1024) {
            aimY -= 1024;
            ++row;
         } else if(aimY < 0) {
            aimY += 1024;
            --row;
         }

         if(row >= 10) {
            row = 9;
         } else if(row < 0) {
            row = 0;
         }

         int aimDepth = Engine.fromFixed(Game.rowDepthSlope[row] * aimY) + Game.rowDepth[row];
         int aimWorldX = Engine.fromFixed(Game.rowXSlope[row] * aimY) + aimX + Game.rowX[row];
         int aimWorldY = Engine.fromFixed(Game.rowYSlope[row] * aimY) + Game.rowY[row];
         int aimScreenX = Tuning.centerX + aimWorldX * Game.focal / aimDepth;
         int aimScreenY = Game.horizonY - aimWorldY * Game.focal / aimDepth;
         targetScreenX = aimScreenX;
         targetScreenY = aimScreenY;
      }

      return true;
   }

   /**
    * Paints the actor at the screen point and scale from the last project call, choosing sprites
    * by entityType; type 4 and unknown types draw nothing.
    */
   final void draw() {
      switch(this.entityType) {
      case 0: {
         int x = this.screenX;
         int y = this.screenY + rumbleJitter;
         int tilt = tiltLevel;
         // Body frame 0..8 for tilt -4..4; wheel frame 8 - |tilt| turns toward the side view for
         // larger tilts.
         int bodyFrame = tilt + 4;
         int wheelFrame = 8 - Math.abs(tilt);
         // At full tilt, frame 9 shows the wheels when the held steering key's direction matches
         // the sign of bodyAngle and frame 10 when it opposes it.
         if(!Game.raceOver && Math.abs(tilt) == 4) {
            if(this.bodyAngle < 0 && (Engine.keys[3] > 0 || Engine.keys[7] > 0) || this.bodyAngle > 0 && (Engine.keys[4] > 0 || Engine.keys[9] > 0)) {
               wheelFrame = 9;
            } else if(this.bodyAngle > 0 && (Engine.keys[3] > 0 || Engine.keys[7] > 0) || this.bodyAngle < 0 && (Engine.keys[4] > 0 || Engine.keys[9] > 0)) {
               wheelFrame = 10;
            }
         }

         // A crashed player is drawn only as the smoke bubble: frame 0 left of the centre line,
         // frame 2 otherwise.
         if(this.exploded) {
            int smokeY = y + rumbleJitter;
            if(this.smokeEffect == null) {
               this.smokeEffect = new Bubble(spriteBank0.frames, x, smokeY);
               this.smokeEffect.configure(12, 1);
            }

            if(this.smokeEffect != null) {
               if(this.posX < 0) {
                  this.smokeEffect.setFrame(0);
               } else {
                  this.smokeEffect.setFrame(2);
               }

               this.smokeEffect.draw();
            }
         } else {
            // The wheels alternate between two frames every frame while moving.
            int wheelPhase = Game.frameCount & 1;
            if(this.speed == 0) {
               wheelPhase = 0;
            }

            // The shadow row shakes with the rumble jitter too.
            this.drawY += rumbleJitter;
            spriteBank2.draw(Engine.graphics, bodyFrame, x, this.drawY, 0);
            spriteBank0.draw(Engine.graphics, bodyFrame, x, y, 0);
            spriteBank0.drawAnimFrame(Engine.graphics, wheelFrame, wheelPhase, x, y, tiltLevel < 0 ? 1 : 0);
            // Lights follow key 2: pressing switches them on (with their sound only when moving)
            // and releasing switches them off; frame bodyFrame + 25 is the lit body.
            if(Engine.keyPressed(2) && !Game.raceOver) {
               Game.lightsOn = true;
               if(Game.player.speed > 0) {
                  Game.lightsSound = Game.soundOn;
               }
            }

            if(Engine.keyReleased(2) && !Game.raceOver) {
               Game.lightsOn = false;
               Game.lightsSound = false;
            }

            if(Game.lightsOn) {
               spriteBank0.draw(Engine.graphics, bodyFrame + 25, x, y, 0);
            }
         }

         // Aim display: until the lock reaches Tuning.lockTime it shows the aim mark and, when
         // that mark lies beyond the ring radius, a line from it toward the car cut at the radius;
         // at full lock both marks sit on the car.
         if(chasing) {
            int aimX = targetScreenX;
            int aimY = targetScreenY - 10;
            if(Engine.abs(lockProgress) < Tuning.lockTime) {
               Game.sprites[4].drawAt(Engine.graphics, 2, this.screenX, this.screenY - 10);
               Game.sprites[4].drawAt(Engine.graphics, 0, aimX, aimY);
               Game.sprites[4].frameWidth(2);
               int radius = (Game.sprites[4].frameWidth(0) >> 1) - 5;
               // Squared distances avoid the square root until a line is needed; the line ends at
               // aim + (car - aim) * radius / distance.
               if((aimX - this.screenX) * (aimX - this.screenX) + (aimY - this.screenY + 10) * (aimY - this.screenY + 10) > radius * radius) {
                  int distance = Engine.sqrt((aimX - this.screenX) * (aimX - this.screenX) + (aimY - this.screenY + 10) * (aimY - this.screenY + 10));
                  Engine.graphics.setColor(11593575);
                  Engine.graphics.drawLine(aimX, aimY, aimX + (this.screenX - aimX) * radius / distance,
                        aimY + (this.screenY - 10 - aimY) * radius / distance);
               }
            } else {
               Game.sprites[4].drawAt(Engine.graphics, 3, this.screenX, this.screenY - 10);
               Game.sprites[4].drawAt(Engine.graphics, 1, this.screenX, this.screenY - 10);
            }
         }

         // Tyre smoke: parts 4..7 are point indices in the body sprite, and parts 5-7 emit while
         // drifting and 6-7 otherwise. Smoke is drawn only on the ground, outside modes 16 and 17,
         // and not during autopilot with a camera mode.
         boolean onGround = this.height == 0;
         int jitter = rumbleJitter;
         int part = 3;
         while(part < 7) {
            ++part;
            if(Game.mode != 16 && Game.mode != 17 && onGround && part > (this.drifting ? 4 : 5)) {
               int frame = 4 + tiltLevel;
               int pointX = spriteBank0.pointX(frame, part);
               int pointY = jitter + spriteBank0.pointY(frame, part);
               // Point offsets from the sprite are scaled to the current size.
               int offsetX = Engine.fromFixed(pointX * this.scale);
               int offsetY = Engine.fromFixed(pointY * this.scale);
               if(Game.cameraMode >= 0 && Game.autoPilot) {
                  continue;
               }

               int smokeFrame;
               // Weather 3 uses smoke frame 1 and all other weather frame 0.
               switch(Game.weather) {
               case 0:
                  smokeFrame = 0;
                  break;
               case 1:
                  smokeFrame = 0;
                  break;
               case 3:
                  smokeFrame = 1;
                  break;
               default:
                  smokeFrame = 0;
                  break;
               }

               // Each live puff in the shared ring buffer rises along a parabola over its life and
               // drifts sideways with the tangent of the last view angle.
               for(int puff = 0; puff < 5; ++puff) {
                  if(puffLife[puff] > 0) {
                     // age is the elapsed share of life on the Engine.toFixed scale: start 400
                     // with 100 left gives three quarters of the scale.
                     int age = Engine.toFixed(puffStartLife[puff] - puffLife[puff]) / puffStartLife[puff];
                     Math.abs(Engine.sin(this.bodyAngle - Game.viewAngle));
                     int rise = Config.smokeRise;
                     int drop = Config.smokeDrop;
                     int lift;
                     int drift = (lift = Engine.fromFixed(-Engine.mul(Engine.div(Engine.mul(age, age - rise), Engine.fixedOne), drop)))
                           * Engine.sin(Game.lastViewAngle) / Engine.cos(Game.lastViewAngle);
                     // On the road the puff is drawn from its emission point: drifting subtracts
                     // twice the lift, otherwise the lift is added and the puff sits 10 pixels
                     // higher.
                     if(Game.player.offRoad == 0) {
                        if(Game.player.drifting) {
                           Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY - (lift << 1));
                        } else {
                           Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY + lift - 10);
                        }
                     }

                     if(this.speed > Game.kmh(20)) {
                        int surface;
                        if(this.offRoad != 0) {
                           surface = Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 3];
                        } else {
                           surface = -1;
                        }

                        // surface -1 (on the road) leaves the frame unchanged; off-road types 0
                        // and 1 pick frame 1 and types 2 and 4 frame 0.
                        switch(surface + 4) {
                        case 4:
                        case 5:
                           smokeFrame = 1;
                           break;
                        case 6:
                        case 8:
                           smokeFrame = 0;
                           break;
                        default:
                           break;
                        }

                        // Above 20 km/h off the road extra puffs are drawn: for every part when
                        // wholly off, and when partly off skipping part 7 for wallSide 1 and part
                        // 6 otherwise.
                        if(this.offRoad == 2) {
                           if(Game.player.drifting) {
                              Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY - (lift << 1));
                           } else {
                              Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY + lift);
                           }
                        } else if(this.offRoad == 1) {
                           if(this.wallSide == 1) {
                              if(part != 7) {
                                 if(Game.player.drifting) {
                                    Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift,
                                          puffY[puff] + offsetY - (lift << 1));
                                 } else {
                                    Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY + lift);
                                 }
                              }
                           } else if(part != 6) {
                              if(Game.player.drifting) {
                                 Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY - (lift << 1));
                              } else {
                                 Game.sprites[43].draw(Engine.graphics, smokeFrame, puffX[puff] + offsetX + drift, puffY[puff] + offsetY + lift);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Hit flash from startEffect: the frame follows elapsed time, so tick 150 of 400 over 4
         // frames gives frame 1, clamped to the last frame.
         if(effectIndex >= 0) {
            Sprite bank = spriteBank1;
            int frames = bank.frameCount(effectIndex);
            int frame;
            if((frame = effectTick * frames / effectLength) > frames - 1) {
               frame = frames - 1;
            }

            bank.drawAnimFrame(Engine.graphics, effectIndex, frame, x, y, 0);
         }

         int effectX = x;
         int effectY = y;
         // Boost particles of type 0 are anchored at sprite point 2 scaled to size.
         if(this.effect != null) {
            if(this.effect.type == 0) {
               int frame = 4 + tiltLevel;
               effectX = x;
               effectY = y + Engine.fromFixed(spriteBank0.pointY(frame, 2) * this.scale);
            }

            this.effect.draw(effectX, effectY, this.scale, 0);
         }
         return;
      }
      // Computer cars: far away (scale under Config.farScale) they always show the rear sprite.
      // Near, they show the side sprite flipped toward the road's bend when the visible row's
      // centre is off the camera by Config.nearCurve or more, or flipped by side when the road is
      // level but the car is Config.nearOffset or more from the player.
      case 1:
      case 9:
      case 10:
      case 11:
      case 13: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(!this.exploded) {
            int shadowSprite;
            int bodySprite;
            boolean flip;
            if(size < Config.farScale) {
               shadowSprite = 69;
               bodySprite = this.crashSprite;
               flip = false;
            } else {
               int row;
               // Row of this car within the visible segment window, wrapping past the track end.
               if((row = this.trackIndex - Game.visibleSegments[0]) < 0) {
                  row += Game.segmentCount;
               }

               int curveDelta = Game.rowCenter[row] - Game.cameraX;
               int dx = this.posX - Game.player.posX;
               if(Math.abs(curveDelta) < Config.nearCurve) {
                  if(Math.abs(dx) >= Config.nearOffset) {
                     shadowSprite = 70;
                     bodySprite = this.spinSprite;
                     flip = dx < 0;
                  } else {
                     shadowSprite = 69;
                     bodySprite = this.crashSprite;
                     flip = false;
                  }
               } else {
                  shadowSprite = 70;
                  bodySprite = this.spinSprite;
                  flip = curveDelta < 0;
               }
            }

            this.drawY += rumbleJitter;
            Game.drawScaled(shadowSprite, size, x, this.drawY, flip ? 1 : 0);
            Game.drawScaled(bodySprite, size, x, y, flip ? 1 : 0);
            if(this.effect != null) {
               int effectX = x;
               int effectY = y;
               if(this.effect.type == 0) {
                  int frame;
                  if(this.entityType != 14 && this.entityType != 15 && this.entityType != 16) {
                     frame = 4;
                  } else {
                     frame = 0;
                  }

                  Sprite bank = spriteBank0;
                  // Opponent entries are pairs of type and sprite bank; the matching entry
                  // supplies the point used to anchor the effect.
                  for(int opponent = 0; opponent < Game.trackOpponentCount[Game.world][Game.track]; ++opponent) {
                     if(Game.trackOpponents[Game.world][Game.track][opponent << 1] == this.entityType - 4) {
                        bank = Game.sprites[Game.trackOpponents[Game.world][Game.track][(opponent << 1) + 1]];
                     }
                  }

                  effectX = x;
                  effectY = y + Engine.fromFixed(bank.pointY(frame, 2) * size);
               }

               this.effect.draw(effectX, effectY, size, 0);
            }

            // Marker above the car: 95 for types 10, 13, 15 and 16, 96 for type 11, and 94 for
            // type 9 when the track style is not 0.
            short style = Game.trackSettings[Game.world][Game.track][0];
            int marker = -1;
            if(this.entityType != 10 && this.entityType != 15 && this.entityType != 16 && this.entityType != 13) {
               if(this.entityType == 11) {
                  marker = 96;
               } else if(this.entityType == 9 && style != 0) {
                  marker = 94;
               }
            } else {
               marker = 95;
            }

            if(marker != -1) {
               drawMarker(x, y, bodySprite, marker, size);
            }
         }
         return;
      }
      case 4:
         return;
      // Type 6 alternates two frames each tick: rear frames 92/93 near the player's line and side
      // frames 90/91 flipped by side farther out, with the near limit widening by 10 per row of
      // distance.
      case 6: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         int frame;
         boolean flip;
         if(size < Config.farScaleBall) {
            frame = 92 + Engine.ticks % 2;
            flip = false;
         } else {
            int row;
            if((row = this.trackIndex - Game.visibleSegments[0]) < 0) {
               row += Game.segmentCount;
            }

            int dx;
            if(Math.abs(dx = this.posX - Game.player.posX) < Config.sideOffset + row * 10) {
               frame = 92 + Engine.ticks % 2;
               flip = false;
            } else if(Math.abs(dx) > (Config.sideOffset << 1) + row * 10) {
               frame = 90 + Engine.ticks % 2;
               flip = dx < 0;
            } else {
               frame = 90 + Engine.ticks % 2;
               flip = dx < 0;
            }
         }

         // Track style 7 uses fixed-size sprites from sprites[0] and sprites[3] in place of scaled
         // ones.
         if(Game.trackSettings[Game.world][Game.track][0] == 7) {
            Game.sprites[0].drawAt(Engine.graphics, 4, x, this.drawY);
         } else {
            Game.drawScaled(69, size, x, this.drawY, flip ? 1 : 0);
         }

         if(Game.trackSettings[Game.world][Game.track][0] == 7) {
            Game.sprites[3].flip = flip ? 1 : 0;
            Game.sprites[3].drawAt(Engine.graphics, frame - 90, x, y);
            return;
         }

         Game.drawScaled(frame, size, x, y, flip ? 1 : 0);
         return;
      }
      // Type 8 always draws frame 92 shaded by its shade, with marker 95 above it.
      case 8: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         this.drawY += rumbleJitter;
         Game.drawScaledShaded(92, size, x, y, 0, this.shade);
         drawMarker(x, y, 92, 95, size);
         return;
      }
      // Type 12: after Game.targetHit the shared particle system plays; before that, frames 87-89
      // cycle unless it has stopped or the round is over. Both are drawn at twice the scale.
      case 12: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(Game.targetHit) {
            if(hitParticles == null) {
               hitParticles = new ParticleSystem(3, Config.crashTime, 1);
            }

            hitParticles.update(Game.frameTime * 10);
            hitParticles.draw(x, y, size << 1, 0);
         } else {
            int frame = 87 + Engine.ticks / 2 % 3;
            if(this.speed == 0 || Game.raceOver || Game.shotDone) {
               frame = 87;
            }

            Game.drawScaled(frame, size << 1, x, y, 0);
         }

         this.exploded = false;
         return;
      }
      default: {
         new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:")
               .append(this.entityType).toString();
         return;
      }
      }
   }

   /**
    * Starts a one-shot player flash effect of the given length. A new effect is accepted only when
    * none runs (effectIndex -1) or effectTimer exceeds 8. Because this method sets effectTimer to
    * 8 and only resetEffect raises it, an effect cannot be replaced until it has run out and tick
    * has reset it.
    */
   private static void startEffect(int effect, int length, boolean loop, int priority) {
      if(effectIndex == -1 || effectTimer > 8) {
         effectIndex = effect;
         effectTick = 0;
         effectLength = length;
         effectLoop = false;
         effectTimer = 8;
      }
   }

   /**
    * Clears the flash effect; effectTimer 100 lets the next startEffect through.
    */
   static void resetEffect() {
      effectIndex = -1;
      effectTick = 0;
      effectTimer = 100;
   }

   /**
    * Configures the actor in Game.actors[slot] from this actor's entityType: each type maps to a
    * Game.configureActor id and, for car types, to a rear and side sprite pair for draw. The slot
    * is activated whatever the type.
    */
   public final void setupSlot(int slot) {
      switch(this.entityType) {
      case 6:
         Game.configureActor(12, Game.actors[slot]);
         break;
      case 8:
         Game.configureActor(7, Game.actors[slot]);
         break;
      case 9:
         Game.configureActor(8, Game.actors[slot]);
         Game.actors[slot].crashSprite = 73;
         Game.actors[slot].spinSprite = 74;
         break;
      case 10:
         Game.configureActor(9, Game.actors[slot]);
         Game.actors[slot].crashSprite = 75;
         Game.actors[slot].spinSprite = 76;
         break;
      case 11:
         Game.configureActor(10, Game.actors[slot]);
         Game.actors[slot].crashSprite = 77;
         Game.actors[slot].spinSprite = 78;
         break;
      case 12:
         Game.configureActor(11, Game.actors[slot]);
         break;
      case 13:
         Game.configureActor(13, Game.actors[slot]);
         Game.actors[slot].crashSprite = 79;
         Game.actors[slot].spinSprite = 80;
         break;
      default:
         break;
      }

      Game.actors[slot].active = true;
   }

   /**
    * Places every actor for the start of Game.mode and resets the shared aim state. Depending on
    * the mode, actors are reordered by drawSlot, the player is moved to the last index, and
    * computer actors alternate sides of the centre while each successive one starts 512 units
    * farther back. Positions go through reset, so advance carries the depth offsets across segment
    * boundaries.
    */
   static void placeActors() {
      int startSegment = Game.segmentCount - 1;
      int laneOffset = Game.roadWidth / Game.laneCount;
      int startHeight = 0;
      int startDepth = 0;
      int depthStep = -512;
      Engine.load("/2");

      // Every computer actor starts in aiState 1 whatever the mode.
      for(int slot = 0; slot < Game.actors.length; ++slot) {
         if(Game.mode != 0 && Game.mode != 2 && Game.mode != 15 && Game.mode != 13) {
            Game.actors[slot].aiState = 1;
         } else {
            Game.actors[slot].aiState = 1;
         }
      }

      // Modes other than 0, 1, 8, 10, 12 and 13 have their own layouts; those six share the grid
      // start at the end.
      if(Game.mode != 0 && Game.mode != 1 && Game.mode != 8 && Game.mode != 10 && Game.mode != 12 && Game.mode != 13) {
         // Mode 6 starts from the current shot's target spot: computer actors three segments past
         // it and the player one segment before it, with lateral spreads from Game.shotStarts.
         if(Game.mode == 6) {
            int spotSegment = Game.targetSpots[Game.world][Game.track][Game.shotOrder[Game.shotNumber] << 2] + 3;
            int spread = Game.shotStarts[Game.shotNumber][1];
            int depth = 0;

            // Selection pass: for each slot, the first later actor whose drawSlot equals the slot
            // index is swapped in. Example: drawSlots [2, 0, 1] become [0, 2, 1] at slot 0 and
            // then [0, 1, 2] at slot 1.
            for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
               for(int other = slot + 1; other < Game.actors.length; ++other) {
                  if(Game.actors[other].drawSlot == slot) {
                     Actor swap = Game.actors[other];
                     Game.actors[other] = Game.actors[slot];
                     Game.actors[slot] = swap;
                     break;
                  }
               }
            }

            // The player is swapped to the last index before placement; each computer actor then
            // goes on the opposite side from the previous one and 512 units farther back.
            for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
               if(Game.actors[slot].entityType == 0) {
                  Actor swap = Game.actors[slot];
                  Game.actors[slot] = Game.actors[Game.actors.length - 1];
                  Game.actors[Game.actors.length - 1] = swap;
               }

               int x = slot % 2 == 0 ? spread : -spread;
               Game.actors[slot].reset(1, spotSegment, 512, x, 0, depth);
               depth -= 512;
               Game.actors[slot].racerSlot = slot;
            }

            int playerSegment = Game.targetSpots[Game.world][Game.track][Game.shotOrder[Game.shotNumber] << 2] - 1;
            int playerSpread = Game.shotStarts[Game.shotNumber][0];
            byte grid = Game.startSlots[0];
            Engine.random(0, 2);
            Game.player.racerSlot = Game.actors.length - 1;
            Game.player.reset(1, playerSegment, 512, Game.player.racerSlot % 2 == 0 ? playerSpread : -playerSpread, 0, depth);
            Game.player.drawSlot = grid < 1 ? grid : grid + 20;
            Game.player.phase = 0;
            Game.player.speed = 0;
            // The player is written into the last index explicitly.
            Game.actors[Game.actors.length - 1] = Game.player;
         } else if(Game.mode != 2 && Game.mode != 7 && Game.mode != 15) {
            // Mode 5 puts everyone on the last segment, level with each other.
            if(Game.mode == 5) {
               for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
                  if(Game.actors[slot].entityType == 0) {
                     Actor swap = Game.actors[slot];
                     Game.actors[slot] = Game.actors[Game.actors.length - 1];
                     Game.actors[Game.actors.length - 1] = swap;
                  }

                  Game.actors[slot].reset(0, startSegment, 512, slot % 2 == 0 ? laneOffset : -laneOffset, 0, 0);
                  Game.actors[slot].racerSlot = slot;
               }

               byte grid = Game.startSlots[0];
               int playerOffset = Game.roadWidth / Game.laneCount;
               Game.player.racerSlot = Game.actors.length - 1;
               Game.player.reset(0, startSegment, 512, Game.player.racerSlot % 2 == 0 ? playerOffset : -playerOffset, 0, 0);
               Game.player.drawSlot = grid < 1 ? grid : grid + 20;
               Game.player.phase = 0;
               Game.player.speed = 0;
               Game.actors[Game.actors.length - 1] = Game.player;
            } else if(Game.mode == 4 || Game.mode == 9) {
               Game.player.reset(0, startSegment, 512, -laneOffset, 0, 0);
               Game.player.speed = 0;
               Game.player.phase = 0;
               Game.actors[0] = Game.player;
            }
         } else {
            // Modes 2, 7 and 15: opponent type 1 in the track's list moves to x ±834, and type 2
            // starts 300 high and 256 back, with each later actor 256 farther forward.
            // These settings stay in force for the following slots.
            for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
               if(Game.actors[slot].entityType == 0) {
                  Actor swap = Game.actors[slot];
                  Game.actors[slot] = Game.actors[Game.actors.length - 1];
                  Game.actors[Game.actors.length - 1] = swap;
               }

               if(Game.trackOpponents[Game.world][Game.track][slot << 1] == 1) {
                  laneOffset = 834;
               } else if(Game.trackOpponents[Game.world][Game.track][slot << 1] == 2) {
                  startHeight = 300;
                  startDepth = -256;
                  depthStep = 256;
               }

               Game.actors[slot].reset(0, startSegment, 512, slot % 2 == 0 ? laneOffset : -laneOffset, startHeight, startDepth);
               Game.actors[slot].racerSlot = slot;
               startDepth += depthStep;
            }

            byte grid = Game.startSlots[0];
            int playerOffset = Game.roadWidth / Game.laneCount;
            Game.player.racerSlot = Game.actors.length - 1;
            Game.player.reset(0, startSegment, 512, Game.player.racerSlot % 2 == 0 ? playerOffset : -playerOffset, 0, startDepth);
            Game.player.drawSlot = grid < 1 ? grid : grid + 20;
            Game.player.phase = 0;
            Game.player.speed = 0;
            // When the first opponent is type 2, the player takes index 0 and racerSlot 0, and the
            // actor from index 0 moves to the end.
            if(Game.trackOpponents[Game.world][Game.track][0] == 2) {
               Actor swap = Game.actors[0];
               Game.actors[0] = Game.player;
               Game.actors[Game.actors.length - 1] = swap;
               Game.player.racerSlot = 0;
               Game.actors[Game.actors.length - 1].racerSlot = Game.actors.length - 1;
            } else {
               Game.actors[Game.actors.length - 1] = Game.player;
            }
         }
      } else {
         // Mode 13 lines computer actors up at ±650; updateCpu also sets posX 650 in that mode.
         if(Game.mode == 13) {
            laneOffset = 650;
         }

         for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
            for(int other = slot + 1; other < Game.actors.length; ++other) {
               if(Game.actors[other].drawSlot == slot) {
                  Actor swap = Game.actors[other];
                  Game.actors[other] = Game.actors[slot];
                  Game.actors[slot] = swap;
                  break;
               }
            }
         }

         for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
            if(Game.actors[slot].entityType == 0) {
               Actor swap = Game.actors[slot];
               Game.actors[slot] = Game.actors[Game.actors.length - 1];
               Game.actors[Game.actors.length - 1] = swap;
            }

            // Example: slots 0, 1 and 2 start at x +laneOffset, -laneOffset, +laneOffset and
            // depths 0, -512, -1024; the player follows at the next depth.
            int x = slot % 2 == 0 ? laneOffset : -laneOffset;
            Game.actors[slot].reset(0, startSegment, 512, x, 0, startDepth);
            startDepth -= 512;
            Game.actors[slot].racerSlot = slot;
         }

         byte grid = Game.startSlots[0];
         Engine.random(0, 2);
         int playerOffset = Game.roadWidth / Game.laneCount;
         // Mode 1 picks a random start point for the player, one segment before the chosen entry.
         if(Game.mode == 1) {
            Game.startChoice = Engine.random(0, Game.startChoiceCount[Game.world][Game.track]);
            startSegment = Game.startPoints[Game.world][Game.track][Game.startChoice * 3] - 1;
         }

         Game.player.racerSlot = Game.actors.length - 1;
         Game.player.reset(0, startSegment, 512, Game.player.racerSlot % 2 == 0 ? playerOffset : -playerOffset, 0, startDepth);
         Game.player.drawSlot = grid < 1 ? grid : grid + 20;
         Game.player.phase = 0;
         Game.player.speed = 0;
         Game.actors[Game.actors.length - 1] = Game.player;
      }

      // The time limit comes from the track settings, shifted by Screen.shift.
      Game.timeLimit = Game.trackSettings[Game.world][Game.track][11] << Screen.shift;
      freeBoostPending = false;
      aimDelay = 0;
      lockProgress = 0;
      lockedTime = 0;
      chasing = false;
      targetScreenX = 0;
      targetScreenY = 0;
      aimPosX = 0;
      aimAhead = 0;
      chaseMode = 0;
      chaseCounter = 0;
   }

   /**
    * Per-frame driving for computer actors: records finish times, shifts gears, and sets the
    * target speed and lateral motion by mode, then calls move and keeps the actor within its lane
    * limits. Most modes steer by the signed distance gap to the player, which is positive when
    * this actor is ahead. In mode 6 it also judges the shot against the goal line.
    */
   private void updateCpu(int dt) {
      if(!this.active) {
         return;
      }
      // After the race ends, an unfinished actor's finish time is estimated from its remaining
      // distance at 200 km/h, recomputed every frame, while it coasts to a stop.
      if(Game.raceOver) {
         if(!this.finishMarked) {
            // Example: Game.laps 3, lapIndex 3, segmentCount 100 and trackIndex 90 give 10
            // segments left, so remaining = 10240 + 1024 - posY.
            int segmentsLeft = (Game.laps - this.lapIndex) * Game.segmentCount + (Game.segmentCount - this.trackIndex);
            int remaining = (segmentsLeft << 10) + (1024 - this.posY);
            Game.finishTimes[this.drawSlot] = Game.raceTime + Engine.div(remaining << 2, Game.kmh(200));
         }

         this.targetSpeed = 0;
         this.move(dt);
         return;
      }
      // The first frame past the final lap stores the actual race time, once.
      if(this.lapIndex > Game.laps && !this.finishMarked) {
         Game.finishTimes[this.drawSlot] = Game.raceTime;
         this.finishMarked = true;
      }

      if(this.effect != null) {
         this.effect.update(dt);
         if(this.effect.finished) {
            this.effect = null;
         }
      }

      // Crashed actors only call move, which returns at once while exploded; tick's stateTimer
      // ends the crash.
      if(this.exploded) {
         this.move(dt);
         return;
      }
      // The countdown restores normal phase 2 when it runs out.
      if(this.respawnTimer > 0) {
         this.respawnTimer -= dt;
         if(this.respawnTimer <= 0) {
            this.phase = 2;
         }
      }

      // Automatic shifting: up while speed reaches the gear's upper bound, down while below its
      // lower bound, never under gear 1. Example: table [0, 100, 200, 300] and speed 250 in gear 1
      // end in gear 3, the last index.
      while(this.gear < this.speedTable.length - 1 && this.speed >= this.speedTable[this.gear]) {
         ++this.gear;
      }

      while(this.gear > 1 && this.speed < this.speedTable[this.gear - 1]) {
         --this.gear;
      }

      // The target starts from the gear; the mode logic below may override both it and speed
      // directly.
      this.targetSpeed = this.gearTargetSpeed();
      if(this.lapIndex > Game.laps) {
         this.targetSpeed = 0;
      } else if(this.stateTimer <= 0) {
         // AI decisions only happen once the hit recovery stateTimer has run out.
         if(this.active || !Game.player.exploded) {
            Actor player = Game.player;
            int playerTop = player.topSpeed;
            int playerSpeed = player.speed;
            int gap = this.distanceTo(player);
            // Modes outside 0, 2, 13 and 15 have their own behaviour (5, 6 and 7 here); those four
            // use the aiState race logic further down.
            if(Game.mode != 0 && Game.mode != 2 && Game.mode != 15 && Game.mode != 13) {
               // Mode 5 keeps pace with the player. With the player above Config.chaseMinSpeed and
               // more than paceGap segments away, it matches 31/32 of the player's speed and
               // sets paceGap 2; when closer, it takes the player's cruiseSpeed and at least its
               // speed, with paceGap 3; a slower player holds it at the minimum.
               if(Game.mode == 5) {
                  int minChase = Config.chaseMinSpeed;
                  if(playerSpeed > minChase && gap > this.paceGap << 10) {
                     this.paceGap = 2;
                     this.speed = this.targetSpeed = playerSpeed - (playerSpeed >> 5);
                  } else if(playerSpeed > minChase && gap < this.paceGap << 10) {
                     this.paceGap = 3;
                     this.targetSpeed = Game.player.cruiseSpeed;
                     if(this.speed < playerSpeed) {
                        this.speed = playerSpeed;
                     }
                  } else if(playerSpeed < minChase) {
                     this.targetSpeed = minChase;
                     this.speed = minChase;
                  }

                  // States 6 and 7 sidestep left or right by a 15 km/h lateral step, reversing at
                  // the lane edge; a completed step returns to state 0.
                  switch(this.aiState) {
                  case 6: {
                     // Distance covered in dt at that speed, with the same scaling move uses for
                     // forward motion.
                     int step = Engine.mul(Game.kmh(15), dt) / (10 * Engine.fixedOne / 1024);
                     if(this.posX - step < this.leftEdge() + Game.laneWidth / 10) {
                        this.setAiState(7);
                        this.posX += step;
                        break;
                     }
                     this.posX -= step;
                     this.setAiState(0);
                     break;
                  }
                  case 7: {
                     int step = Engine.mul(Game.kmh(15), dt) / (10 * Engine.fixedOne / 1024);
                     if(this.posX + step > this.rightEdge() - Game.laneWidth / 10) {
                        this.setAiState(6);
                        this.posX -= step;
                        break;
                     }
                     this.posX += step;
                     this.setAiState(0);
                     break;
                  }
                  default:
                     break;
                  }

                  // Looks three segments ahead for solid obstacles at or past the car's rear that
                  // overlap its body, and for pickups while this car is 1 to 9 segments ahead of
                  // the player; either one sets a sidestep state.
                  int left = this.posX - this.bounds[5 + tiltLevel];
                  int right = this.posX + this.bounds[5 - tiltLevel];
                  int rear = this.posY - this.bounds[11] / 2;
                  boolean nearPlayer = Game.wrap(this.trackIndex - Game.player.trackIndex) > 0 && Game.wrap(this.trackIndex - Game.player.trackIndex) < 10;
                  scan:
                  for(int seg = this.trackIndex; seg < this.trackIndex + 3; ++seg) {
                     for(int slot = 0; slot < Game.slotsPerSegment; ++slot) {
                        short item;
                        if(((item = Game.segmentItems[Game.wrap(seg) * Game.slotsPerSegment + slot]) & 0xf000) == 16384) {
                           int obstacle;
                           if(Game.isSolid(obstacle = item & 0x1ff) && Game.obstacleY(obstacle) >= rear) {
                              int obstacleLeft = Game.obstacleX(obstacle);
                              int obstacleRight = Game.obstacleX(obstacle);
                              if(obstacleLeft <= right && obstacleRight >= left) {
                                 int angleBase = Game.obstacleAngle(obstacle);
                                 int mid = obstacleLeft + obstacleRight >> 1;
                                 int angle;
                                 if(mid < 0) {
                                    angle = Engine.atan2(angleBase, obstacleRight);
                                 } else {
                                    angle = Engine.atan2(angleBase, obstacleLeft);
                                 }

                                 // Angle folded into the range -halfTurn..halfTurn.
                                 if(angle >= Engine.halfTurn) {
                                    angle -= Engine.fullTurn;
                                 }

                                 // Obstacles steeper than Config.maxSlope are dodged away from
                                 // their middle relative to the car; shallower ones by the side of
                                 // the road centre they lie on.
                                 if(Math.abs(angle) > Config.maxSlope) {
                                    if(this.posX > mid) {
                                       this.setAiState(7);
                                       break scan;
                                    }
                                    this.setAiState(6);
                                    break scan;
                                 }
                                 if(mid < 0) {
                                    this.setAiState(7);
                                    break scan;
                                 }
                                 this.setAiState(6);
                                 break scan;
                              }
                           }
                        } else if(nearPlayer && (item & 0xf000) == 40960) {
                           int itemIndex = item & 0xff;
                           short itemX = Game.itemX[itemIndex];
                           int type = Game.itemType[itemIndex] & 0xff;
                           int width;
                           if(Game.itemLap[itemIndex] == this.lapIndex && (width = Game.itemWidth[type]) != 0) {
                              int itemLeft = itemX - (width >> 1);
                              int itemRight = itemX + (width >> 1);
                              int overlapLeft = itemRight - left;
                              int overlapRight = right - itemLeft;
                              if(overlapLeft > 0 && overlapRight > 0 && Game.itemTaken[Game.wrap(seg) * Game.slotsPerSegment + slot] == 0) {
                                 if(this.aiState != 6 && this.aiState != 7) {
                                    this.lastAiState = this.aiState;
                                 }

                                 if(Engine.abs(overlapLeft) > Engine.abs(overlapRight)) {
                                    this.setAiState(6);
                                 } else {
                                    this.setAiState(7);
                                 }

                                 if(itemX > 0 && itemX > Game.halfWidth(this.trackIndex) * 3 / 4) {
                                    this.setAiState(6);
                                 } else if(itemX < 0 && itemX < -(Game.halfWidth(this.trackIndex) * 3 / 4)) {
                                    this.setAiState(7);
                                 }
                              }
                           }
                        }
                     }
                  }

                  // Path planner: state 0 aims at the next curve's half-lane on the side given by
                  // its sign; state 1 stops lateral motion on reaching the offset and switches at
                  // wpTarget or wpNext; state 2 plans the next leg; state 3 re-aims at the
                  // half-lane at wpNext; state 4 heads for the next curve with no lateral motion.
                  int[] curve = Game.curve;
                  int segments = Game.segmentCount;
                  switch(this.pathState) {
                  case 0:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     this.wpNext = this.wpTarget;
                     if(this.wpLane > 0) {
                        this.wpOffset = halfLane(this.wpTarget);
                        this.moveAngle = Config.pathSteer;
                     } else {
                        this.wpOffset = -halfLane(this.wpTarget);
                        this.moveAngle = -Config.pathSteer;
                     }

                     this.pathState = 1;
                     break;
                  case 1:
                     if(Engine.abs(this.posX) >= Engine.abs(this.wpOffset) && (this.posX > 0 && this.moveAngle > 0 || this.posX < 0 && this.moveAngle < 0)) {
                        this.moveAngle = 0;
                     }

                     if(this.trackIndex == this.wpTarget) {
                        if(this.wpLane == 0) {
                           this.pathState = 4;
                           break;
                        }
                        this.pathState = 2;
                        break;
                     }
                     if(this.trackIndex == this.wpNext) {
                        this.pathState = 3;
                     }
                     break;
                  case 2:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     if(this.wpLane == 0) {
                        int following = Game.nextCurve(this.wpTarget);
                        int nextCurve;
                        // After a curve leading into another in the same direction, aim at a
                        // midpoint with an offset reduced by how far the arc between them bulges;
                        // when the next curve turns the other way, aim at its half-lane on its
                        // side.
                        if((nextCurve = curve[following]) * curve[this.trackIndex] > 0) {
                           this.wpNext = Game.wrap(this.wpTarget - this.trackIndex);
                           this.wpNext = Game.wrap(this.trackIndex + (this.wpNext >> 1));
                           int curveSum = 0;
                           for(int seg = this.trackIndex; seg != this.wpTarget; ++seg) {
                              curveSum += curve[seg];
                              if(seg >= segments - 1) {
                                 seg -= segments;
                              }
                           }

                           int radius;
                           // radius is the arc length to the target divided by the summed curve
                           // angle. radius times (cosine of half that angle minus one) is
                           // negative, the arc's inward bulge, and it is added to the half width
                           // and the current offset to give reach.
                           int reach = Engine.fromFixed((radius = Engine.toFixed((Game.wrap(this.wpTarget - this.trackIndex) << 10) * Engine.halfTurn / Engine.abs(curveSum)) / Engine.angleScale)
                                 * (Engine.cos(curveSum / 2) - Engine.fixedOne)) + Game.halfWidth(this.wpNext) + Engine.abs(this.posX);
                           // A positive reach leaves the rest of the half width as the offset,
                           // otherwise the half-lane, never more than the half-lane; a positive
                           // next curve flips its sign.
                           this.wpOffset = reach > 0 ? Game.halfWidth(this.wpNext) - reach : halfLane(this.wpNext);
                           if(this.wpOffset > halfLane(this.wpNext)) {
                              this.wpOffset = halfLane(this.wpNext);
                           }

                           if(nextCurve > 0) {
                              this.wpOffset = -this.wpOffset;
                           }
                        } else if(nextCurve * curve[this.trackIndex] < 0) {
                           this.wpOffset = nextCurve > 0 ? halfLane(following) : -halfLane(following);
                           this.wpNext = this.wpTarget;
                        }
                     } else {
                        this.wpOffset = 0;
                        this.wpNext = this.wpTarget;
                     }

                     // Steering angle toward the lateral goal over the remaining segments' length,
                     // limited to Config.maxSlope either way.
                     this.moveAngle = Game.clampAbs(Engine.atan2(this.wpOffset - this.posX, Game.wrap(this.wpNext - this.trackIndex) << 10), Config.maxSlope);
                     this.pathState = 1;
                     break;
                  case 3:
                     this.wpOffset = halfLane(this.trackIndex);
                     this.wpOffset = curve[this.trackIndex] > 0 ? this.wpOffset : -this.wpOffset;
                     this.moveAngle = Game.clampAbs(Engine.atan2(this.wpOffset - this.posX, Game.wrap(this.wpTarget - this.trackIndex) << 10), Config.maxSlope);
                     this.pathState = 1;
                     break;
                  case 4:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     this.wpNext = this.wpTarget;
                     this.moveAngle = 0;
                     this.pathState = 1;
                     break;
                  default:
                     break;
                  }
               } else if(Game.mode == 6) {
                  this.targetSpeed = 0;
               } else if(Game.mode == 7) {
                  // Mode 7: height, which project draws at, wanders between 250 and 350,
                  // moving for a random count of frames in a direction chosen by comparing it with
                  // a random value.
                  if(this.aiTimer <= 0) {
                     this.aiTimer = Engine.random(60, 120);
                     this.aiDirection = this.height > Engine.random(250, 350);
                  } else {
                     --this.aiTimer;
                     this.height += (this.aiDirection ? -1 : 1) * Engine.random(0, 3);
                     if(this.height > 350 || this.height < 250) {
                        this.aiTimer = 0;
                     }
                  }

                  // Hysteresis on gap: close (above -256) follows at 95% of the player's speed,
                  // far (below -768) at 105%, and each returns to neutral once gap crosses -512.
                  switch(chaseMode) {
                  case 0:
                     if(gap > -256) {
                        chaseMode = 1;
                        break;
                     }
                     if(gap < -768) {
                        chaseMode = 2;
                     }
                     break;
                  case 1:
                     this.speed = this.targetSpeed = playerSpeed * 19 / 20;
                     if(gap < -512) {
                        chaseMode = 0;
                     }
                     break;
                  case 2:
                     this.speed = this.targetSpeed = playerSpeed * 21 / 20;
                     if(gap > -512) {
                        chaseMode = 0;
                     }
                     break;
                  default:
                     break;
                  }

                  // Speed is scaled by the cosine of the player's steering, so the follower slows
                  // while the player turns; on curves it shifts sideways by the curve's sine, and
                  // on straights it approaches the player's x.
                  this.speed = Engine.fromFixed(Engine.cos(Game.player.moveAngle < 0 ? Game.player.moveAngle + Engine.angleWrap : Game.player.moveAngle) * this.speed);
                  if(Game.curve[Game.player.trackIndex] != 0) {
                     int drift = Engine.fromFixed(Engine.sin(Game.curve[Game.player.trackIndex]) * 10);
                     this.posX += drift;
                  } else {
                     this.posX = Game.approach(this.posX, Game.player.posX, dt >> 3);
                  }

                  // A random delay starts the aim; when it expires, aiming begins at the player's
                  // current x.
                  if(!chasing && aimDelay <= 0) {
                     aimDelay = Engine.random(25, 50) * Engine.fixedOne / 10;
                  }

                  if(aimDelay > 0 && (aimDelay -= dt) <= 0) {
                     chasing = true;
                     lockProgress = 0;
                     aimPosX = Game.player.posX;
                     chaseCounter = 0;
                     Engine.random(Tuning.aimDelayMin, Tuning.aimDelayMax);
                  }

                  // aimAhead moves the aim along the track by four times the change in gap
                  // since last frame, that change limited to 8, and never more than 512 back.
                  if(chasing) {
                     Actor target = Game.player;
                     int lag;
                     if(Engine.abs(lag = gap - trackDistance(this.prevLapIndex, this.prevTrackIndex, this.prevPosY, target.prevLapIndex, target.prevTrackIndex, target.prevPosY)) > 8) {
                        if(lag < 0) {
                           lag = -8;
                        } else {
                           lag = 8;
                        }
                     }

                     aimAhead += lag << 2;
                     if((aimAhead = Game.approach(0, aimAhead, dt * 10)) < -512) {
                        aimAhead = -512;
                     }

                     int playerX = Game.player.posX;
                     // While the player is not drifting, lockProgress builds toward ±Tuning.lockTime
                     // with the sign of the player's steering, reversing faster after a change of
                     // direction, and aimPosX moves toward the player's side in proportion to
                     // the lock. At full lock aimAhead clears, lockedTime accumulates time up
                     // to Tuning.lockMax and message 12 shows.
                     if(!Game.player.drifting) {
                        int playerSteer = Game.player.moveAngle;
                        int rate = 5;
                        if(playerSteer >= 0 && lockProgress < 0) {
                           if(lockProgress > Tuning.lockTime / 4) {
                              rate = 5 * Tuning.lockTime / (Tuning.lockTime - lockProgress);
                           }
                           lockProgress += dt * rate;
                        } else if(playerSteer < 0 && lockProgress > 0) {
                           if(lockProgress < -Tuning.lockTime / 4) {
                              rate = 5 * -Tuning.lockTime / (Tuning.lockTime + lockProgress);
                           }
                           lockProgress -= dt * rate;
                        } else if(playerSteer >= 0) {
                           lockProgress += dt;
                        } else if(playerSteer < 0) {
                           lockProgress -= dt;
                        }

                        if(lockProgress > Tuning.lockTime) {
                           lockProgress = Tuning.lockTime;
                        } else if(lockProgress < -Tuning.lockTime) {
                           lockProgress = -Tuning.lockTime;
                        }

                        int distance = Engine.abs(playerX - aimPosX);
                        int lock = lockProgress;
                        aimPosX += distance * lock / Tuning.lockTime;
                        if(Engine.abs(lockProgress) == Tuning.lockTime) {
                           aimAhead = 0;
                           if((lockedTime += dt) > Tuning.lockMax) {
                              lockedTime = Tuning.lockMax;
                           }
                           Game.showMessage(12);
                        }
                     } else {
                        lockProgress = 0;
                        int aimX = 0;
                        if(Game.player.bodyAngle > 0) {
                           aimX = playerX - 100;
                        } else if(Game.player.bodyAngle < 0) {
                           aimX = playerX + 100;
                        }

                        if(aimPosX != aimX) {
                           aimPosX = Game.approach(aimPosX, aimX, Engine.fixedOne >> 3);
                        }
                     }
                  }
               }
            } else {
               // Race AI for modes 0, 2, 13 and 15. Each state sets speed from the player's by its
               // own percentage, never below minCruise, and counts aiStateTime toward a time limit;
               // gap thresholds are in segments (shifted by 10). 1 waits at minSpeed, 2 caps at
               // speedPercentHigh of the player's top speed, 3 trails, 4 and 8 chase, 5 moves
               // toward the player's lane, and 6 and 7 sidestep and then resume lastAiState (state
               // 2 in place of 4).
               switch(this.aiState) {
               case 1:
                  if(this.speed < this.minSpeed) {
                     this.speed = this.minSpeed;
                  }
                  // Stays in state 1 while gap lies between -2048 and waitGap segments.
                  if(gap <= this.waitGap << 10 && gap >= -2048) {
                     break;
                  }
                  this.setAiState(2);
                  break;
               case 2:
                  if(this.speed > playerTop * this.speedPercentHigh / 100) {
                     this.speed = playerTop * this.speedPercentHigh / 100;
                  }
                  if(gap > this.trailGap << 10) {
                     this.setAiState(3);
                     break;
                  }
                  if(gap < 0) {
                     this.setAiState(8);
                  }
                  break;
               case 3:
                  this.targetSpeed = this.speed = playerSpeed * this.trailPercent / 100;
                  if(this.targetSpeed < this.minCruise) {
                     this.targetSpeed = this.speed = this.minCruise;
                  }
                  this.aiStateTime += dt;
                  if(this.trailTime > 0 && this.aiStateTime > this.trailTime) {
                     this.setAiState(5);
                  }
                  if(gap < 3072) {
                     this.setAiState(5);
                  }
                  break;
               case 4:
                  this.targetSpeed = this.speed = playerSpeed * this.chasePercent / 100;
                  if(this.targetSpeed < this.minCruise) {
                     this.targetSpeed = this.speed = this.minCruise;
                  }
                  this.aiStateTime += dt;
                  if(this.chaseTime > 0 && this.aiStateTime > this.chaseTime) {
                     if(gap > 0) {
                        this.setAiState(3);
                     } else {
                        this.setAiState(8);
                     }
                  }
                  if(gap > this.chaseGap << 10) {
                     this.setAiState(5);
                  }
                  break;
               case 5: {
                  this.targetSpeed = this.speed = playerSpeed * this.closePercent / 100;
                  if(this.targetSpeed < this.minCruise) {
                     this.targetSpeed = this.speed = this.minCruise;
                  }
                  // State 5 slides toward the player's x at closeSideSpeed, scaled the same way as the
                  // sidestep distance.
                  int step = Engine.mul(this.closeSideSpeed, dt) / (10 * Engine.fixedOne / 1024);
                  if(Game.player.posX > this.posX) {
                     this.posX += step;
                  } else if(Game.player.posX < this.posX) {
                     this.posX -= step;
                  }
                  this.aiStateTime += dt;
                  if(this.closeTime > 0 && this.aiStateTime > this.closeTime) {
                     if(gap < 0) {
                        this.setAiState(8);
                     } else {
                        this.setAiState(2);
                     }
                  }
                  if(gap > 3072) {
                     this.setAiState(3);
                     break;
                  }
                  if(gap < this.closeGap << 10) {
                     this.setAiState(8);
                  }
                  break;
               }
               case 6: {
                  int step = Engine.mul(Game.kmh(15), dt) / (10 * Engine.fixedOne / 1024);
                  if(this.posX - step < this.leftEdge() + Game.laneWidth / 10) {
                     this.setAiState(7);
                     this.posX += step;
                     break;
                  }
                  this.posX -= step;
                  this.setAiState(this.lastAiState);
                  if(this.lastAiState == 4) {
                     this.setAiState(2);
                  }
                  break;
               }
               case 7: {
                  int step = Engine.mul(Game.kmh(15), dt) / (10 * Engine.fixedOne / 1024);
                  if(this.posX + step > this.rightEdge() - Game.laneWidth / 10) {
                     this.setAiState(6);
                     this.posX -= step;
                     break;
                  }
                  this.posX += step;
                  this.setAiState(this.lastAiState);
                  if(this.lastAiState == 4) {
                     this.setAiState(2);
                  }
                  break;
               }
               case 8:
                  this.targetSpeed = this.speed = playerSpeed * this.pursuePercent / 100;
                  if(this.targetSpeed < this.minCruise) {
                     this.targetSpeed = this.speed = this.minCruise;
                  }
                  this.aiStateTime += dt;
                  if(this.pursueTime > 0 && this.aiStateTime > this.pursueTime) {
                     this.setAiState(4);
                  }
                  if(playerSpeed < this.pursueMinPlayerSpeed) {
                     this.setAiState(4);
                  }
                  break;
               default:
                  break;
               }

               // Rubber band: no faster than the player's top speed while the player is below it,
               // or than 98% of a player going faster than top speed; far behind (more than 5
               // segments) run at 105% of the player, far ahead (10 segments) at half.
               if(playerSpeed < playerTop && this.speed > playerTop) {
                  this.speed = playerTop;
                  this.targetSpeed = playerTop;
               } else if(playerSpeed > playerTop && this.speed > playerSpeed) {
                  this.targetSpeed = this.speed = playerSpeed * 98 / 100;
               }

               if(gap < -5120) {
                  this.targetSpeed = this.speed = playerSpeed * 105 / 100;
               } else if(gap > 10240 && playerSpeed > 0) {
                  this.targetSpeed = this.speed = playerSpeed * 50 / 100;
               }

               // Type 6 plans a path toward the side opposite each curve's sign, with its own
               // versions of the planner states.
               if(this.entityType == 6) {
                  int[] curve = Game.curve;
                  int laneHere = halfLane(this.trackIndex);
                  switch(this.pathState) {
                  case 0:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     if(this.wpLane > 0) {
                        this.wpOffset = -halfLane(this.wpTarget);
                        this.moveAngle = -Config.pathSteer;
                     } else {
                        this.wpOffset = halfLane(this.wpTarget);
                        this.moveAngle = Config.pathSteer;
                     }

                     this.pathState = 1;
                     break;
                  case 1:
                     if(Engine.abs(this.posX) >= Engine.abs(this.wpOffset) && (this.posX > 0 && this.moveAngle > 0 || this.posX < 0 && this.moveAngle < 0)) {
                        this.moveAngle = 0;
                     }

                     if(this.trackIndex == this.wpTarget) {
                        if(this.wpLane == 0) {
                           this.pathState = 4;
                           break;
                        }
                        this.pathState = 2;
                     }
                     break;
                  case 2:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     this.wpOffset = halfLane(this.wpTarget);
                     if((this.posX & 0xf000000 ^ laneHere & 0xf000000) == 0) {
                        // Two's-complement negation: the offset moves to the other side.
                        this.wpOffset = ~this.wpOffset + 1;
                     }

                     this.moveAngle = Game.clampAbs(Engine.atan2(this.wpOffset - this.posX, Game.wrap(this.wpTarget - this.trackIndex) << 10), Config.maxSlope);
                     this.pathState = 1;
                     break;
                  case 4:
                     this.wpTarget = Game.nextCurve(this.trackIndex);
                     this.wpLane = curve[this.wpTarget];
                     this.wpOffset = halfLane(this.wpTarget);
                     this.wpOffset = this.wpLane > 0 ? -this.wpOffset : this.wpOffset;
                     this.moveAngle = Game.clampAbs(Engine.atan2(this.wpOffset - this.posX, Game.wrap(this.wpTarget - this.trackIndex) << 10), Config.maxSlope);
                     this.pathState = 1;
                     break;
                  default:
                     break;
                  }
               } else {
                  // Other cars within five segments that overlap the player sideways edge away, by
                  // 10 km/h worth when ahead and 25 when behind: away from the player's steering
                  // direction, or with no steering toward the side of the centre opposite the
                  // player.
                  Actor target = Game.player;
                  int targetGap;
                  if(Engine.abs(targetGap = this.distanceTo(target)) < 5120) {
                     int myHalf = this.bounds[5 + tiltLevel];
                     int targetHalf = target.bounds[5 + tiltLevel];
                     if(Engine.abs(this.posX - target.posX) < myHalf + targetHalf) {
                        int push;
                        if(targetGap > 0) {
                           push = Engine.mul(Game.kmh(10), dt) / (10 * Engine.fixedOne / 1024);
                        } else {
                           push = Engine.mul(Game.kmh(25), dt) / (10 * Engine.fixedOne / 1024);
                        }

                        if(target.moveAngle < 0) {
                           this.posX += push;
                        } else if(target.moveAngle > 0) {
                           this.posX -= push;
                        } else if(target.posX >= 0) {
                           this.posX -= push;
                        } else if(target.posX < 0) {
                           this.posX += push;
                        }
                     }
                  }
               }

               // Mode 13 keeps these cars at x 650 after all other lateral changes.
               if(Game.mode == 13) {
                  this.posX = 650;
               }
            }
         }
      }

      // Movement, then per-type lateral constraints: the mode 7 type 6 follower is placed 64 units
      // behind the player, types 5 and 8 are pinned to fixed x, and the rest are kept within the
      // lane edges, where mode 6 bounces the steering off the edge and costs a quarter of the
      // speed.
      this.move(dt);
      if(Game.mode == 7 && this.entityType == 6) {
         this.posY = Game.player.posY - 64;
         this.trackIndex = Game.player.trackIndex;
         this.lapIndex = Game.player.lapIndex;
         // A negative posY borrows one segment, and a negative segment borrows a lap.
         if(this.posY < 0) {
            this.posY += 1024;
            --this.trackIndex;
         }

         if(this.trackIndex < 0) {
            this.trackIndex += Game.segmentCount;
            --this.lapIndex;
         }
      } else if(this.entityType == 5) {
         this.posX = 834;
      } else if(this.entityType == 8) {
         this.posX = 650;
      } else {
         // Lane limits keep the body's left half width inside both edges.
         int minX = this.leftEdge() + this.bounds[5 + tiltLevel];
         int maxX = this.rightEdge() - this.bounds[5 + tiltLevel];
         if(this.posX < minX) {
            if(Game.mode == 6) {
               this.moveAngle = this.moveAngle < 0 ? -this.moveAngle : this.moveAngle;
               this.speed -= this.speed >>> 2;
            } else {
               this.posX = minX;
            }
         }

         if(this.posX > maxX) {
            if(Game.mode == 6) {
               this.moveAngle = this.moveAngle < 0 ? this.moveAngle : -this.moveAngle;
               this.speed -= this.speed >>> 2;
            } else {
               this.posX = maxX;
            }
         }
      }

      // Mode 6 shot resolution: a registered target hit, a crossing of row 50 of the goal segment,
      // or leaving play (more than 128 behind the player or off the road) ends the shot. Each
      // outcome resets both actors in place with zero offset and records the result in
      // Game.shotResults at the decremented shotsLeft index.
      if(Game.mode == 6) {
         int goalSegment = Game.wrap(Game.targetSpots[Game.world][Game.track][Game.shotOrder[Game.shotNumber] << 2]
               + Game.targetSpots[Game.world][Game.track][(Game.shotOrder[Game.shotNumber] << 2) + 1]);
         if(Game.targetHit) {
            this.reset(this.lapIndex, this.trackIndex, this.posY, this.posX, this.height, 0);
            Game.player.reset(Game.player.lapIndex, Game.player.trackIndex, Game.player.posY, Game.player.posX, Game.player.height, 0);
            Game.shotDone = true;
            Game.shotTimer = 0;
            --Game.shotsLeft;
            Game.shotResults[Game.shotsLeft] = 2;
            Game.shotBonus = false;
         }

         if(!Game.shotDone && this.trackIndex >= goalSegment && this.posY >= 50) {
            int dx = this.posX - this.prevPosX;
            int dy = this.posY + (Game.wrap(this.trackIndex - this.prevTrackIndex) << 10) - this.prevPosY;
            // x where the path crossed row 50, interpolated back along this step: posY 150, dx 40
            // and dy 200 give back 20.
            int back = (this.posY - 50) * dx / dy;
            int crossX = this.posX - back;
            int goalLeft = Game.goalBounds[Game.shotNumber][0];
            int goalRight = Game.goalBounds[Game.shotNumber][1];
            int limitLeft = goalLeft + Game.halfWidth(this.trackIndex);
            int limitRight = goalRight + Game.halfWidth(this.trackIndex);
            if(crossX > limitLeft && crossX < limitRight) {
               this.reset(this.lapIndex, this.trackIndex, this.posY, this.posX, this.height, 0);
               Game.player.reset(Game.player.lapIndex, Game.player.trackIndex, Game.player.posY, Game.player.posX, Game.player.height, 0);
               Game.shotScored = true;
               Game.shotDone = true;
               Game.shotTimer = 0;
               --Game.shotsLeft;
               ++Game.shotNumber;
               Game.shotResults[Game.shotsLeft] = 1;
               Game.setState(13, true);
               return;
            }

            this.reset(this.lapIndex, this.trackIndex, this.posY, this.posX, this.height, 0);
            Game.player.reset(Game.player.lapIndex, Game.player.trackIndex, Game.player.posY, Game.player.posX, Game.player.height, 0);
            Game.shotDone = true;
            Game.shotTimer = 0;
            --Game.shotsLeft;
            Game.shotResults[Game.shotsLeft] = 2;
            Game.shotBonus = false;
            return;
         }

         if(!Game.shotDone && (this.distanceTo(Game.player) < -128 || Engine.abs(this.posX) > Game.halfWidth(this.trackIndex))) {
            this.reset(this.lapIndex, this.trackIndex, this.posY, this.posX, this.height, 0);
            Game.player.reset(Game.player.lapIndex, Game.player.trackIndex, Game.player.posY, Game.player.posX, Game.player.height, 0);
            Game.shotDone = true;
            Game.shotTimer = 0;
            --Game.shotsLeft;
            Game.shotResults[Game.shotsLeft] = 2;
            Game.shotBonus = false;
         }
      }
   }

   /**
    * Every state change restarts aiStateTime, the timer the states compare with their limits.
    */
   private void setAiState(int state) {
      this.aiState = state;
      this.aiStateTime = 0;
   }

   // Draws the marker sprite centred above an opponent's body sprite.
   private static void drawMarker(int x, int y, int bodySprite, int marker, int size) {
      // The marker keeps a fixed size (Engine.fixedOne scale) while the body's height follows the
      // car's scale.
      int bodyTop = y - Engine.fromFixed(Game.spriteSize[bodySprite][1] * size);
      int one = Engine.fixedOne;
      int markerY = bodyTop - Engine.fromFixed(Game.spriteSize[marker][1] * one);
      Game.drawScaled(marker, one, x - Engine.fromFixed(Game.spriteSize[marker][0] * one / 2), markerY, 0);
   }

   /**
    * Puts the actor at lap, segment, y and x, then moves it forward by advanceBy through advance
    * so that segment and lap wrap. prev* fields are copied afterwards, so the next collision sweep
    * starts with no movement. Also clears motion, crash and AI path state and some shared statics
    * (tiltLevel, hiddenFrames, freeBoostPending, hitParticles), which affects every actor.
    */
   final void reset(int lap, int segment, int y, int x, int height, int advanceBy) {
      hiddenFrames = 0;
      tiltLevel = 0;
      this.moveAngle = 0;
      this.bodyAngle = 0;
      this.posX = x;
      this.prevPosX = this.posX;
      this.lapIndex = lap;
      this.trackIndex = segment;
      this.posY = y;
      this.moveAngle = 0;
      this.bodyAngle = 0;
      // For the player, or any actor in mode 6, advance also turns moveAngle, bodyAngle and
      // Game.viewAngle by the curves passed.
      this.advance(advanceBy);
      this.prevLapIndex = this.lapIndex;
      this.prevPosY = this.posY;
      this.prevTrackIndex = this.trackIndex;
      this.height = height;
      this.pitchVel = 0;
      this.fallFrames = 0;
      this.roadSlope = 0;
      this.rampSlope = 0;
      this.speed = 0;
      this.lastSpeed = 0;
      this.dragLoss = 0;
      this.stepDistance = 0;
      this.nitro = Config.startNitro;
      this.phase = 2;
      this.targetSpeed = this.topSpeed;
      this.gear = 1;
      this.exploded = false;
      this.stateTimer = 0;
      // Player-only timers: rumble jitter and brake smoke.
      if(this.entityType == 0) {
         rumbleJitter = 0;
         rumbleTimer = Config.rumbleStart;
         brakeSmokeTimer = 0;
      }

      this.offRoad = 0;
      if(this.entityType == 3 || this.entityType == 2) {
         this.active = false;
      } else {
         this.active = true;
      }

      this.paused = false;
      freeBoostPending = false;
      this.aiTimer = 0;
      this.aiDirection = true;
      this.wpTarget = 0;
      this.wpNext = 0;
      this.wpLane = 0;
      this.wpOffset = 0;
      this.pathState = 0;
      this.paceGap = 3;
      hitParticles = null;
      this.respawnTimer = 0;
      this.effect = null;
      this.finishMarked = false;
   }

   /**
    * Drops the collision box; move and the collision checks read bounds, so they cannot run on
    * this actor until it is set again.
    */
   final void release() {
      this.bounds = null;
      Engine.freeMemory();
   }

   /**
    * One simulation step of dt. The player's branch reads input and handles drifting, steering,
    * view angle, boost, braking, gears and target speed, calls move, then updates tilt, smoke,
    * rumble, bonuses and items. Computer actors run updateCpu and then test contact against every
    * actor.
    */
   final void tick(int dt) {
      // Hit recovery: when stateTimer runs out the smoke is dropped and a crashed actor is
      // recentred at x 0.
      if(this.stateTimer > 0) {
         this.stateTimer -= dt;
         if(this.smokeEffect != null) {
            this.smokeEffect.update(dt);
         }

         if(this.stateTimer <= 0) {
            this.trailEffect = null;
            this.smokeEffect = null;
            if(this.exploded) {
               this.posX = 0;
               this.prevPosX = this.posX;
            }

            this.exploded = false;
         }
      }

      // The flash effect ends once effectTick passes effectLength.
      if(this.entityType == 0) {
         if(effectIndex >= 0 && (effectTick += dt) > effectLength) {
            if(effectLoop) {
               effectTick -= effectLength;
            } else {
               resetEffect();
            }
         }

         if(this.effect != null) {
            this.effect.update(dt);
            if(this.effect.finished) {
               this.effect = null;
            }
         }

         if(itemFlashTimer > 0) {
            itemFlashTimer -= dt;
         }

         // Grounded unless height is non-zero away from a ramp; in the air the steering inputs do
         // nothing.
         boolean grounded = !(this.height != 0 && !this.onAnyRamp());
         byte boostKey = Engine.keys[5];
         byte brakeKey = Engine.keys[2];
         byte leftKey = Engine.keys[3];
         byte rightKey = Engine.keys[4];
         byte hardLeftKey = Engine.keys[7];
         byte hardRightKey = Engine.keys[9];
         boolean boostPressed = boostKey == 1;
         // A crashed player brakes.
         if(this.exploded) {
            brakeKey = 1;
         }

         // After the race all input is ignored and autopilot drifts with full steering down to a
         // stop.
         if(Game.raceOver) {
            brakeKey = 0;
            leftKey = 0;
            rightKey = 0;
            hardLeftKey = 0;
            hardRightKey = 0;
            boostPressed = false;
            this.respawnTimer = 0;
            this.effect = null;
            this.targetSpeed = 0;
            this.moveAngle = 0;
            this.bodyAngle = Tuning.maxSteer;
            Game.autoPilot = true;
            this.drifting = true;
         }

         boolean wasDrifting = this.drifting;
         // slideTimer measures how long a steering key has been held on the ground.
         if(leftKey <= 0 && rightKey <= 0 && hardLeftKey <= 0 && hardRightKey <= 0 || !grounded) {
            this.slideTimer = 0L;
         } else {
            this.slideTimer += dt;
            // A drift starts above 80 km/h on a curve, with the hard key for that curve's
            // direction or its plain key held for slideStart.
            if(this.speed > Game.kmh(80)) {
               if(Game.curve[this.trackIndex] > 0) {
                  if(hardLeftKey > 0 || this.slideTimer >= this.slideStart && leftKey > 0) {
                     this.drifting = true;
                  }
               } else if(Game.curve[this.trackIndex] < 0 && (hardRightKey > 0 || this.slideTimer >= this.slideStart && rightKey > 0)) {
                  this.drifting = true;
               }
            }
         }

         if(this.drifting) {
            // The drift sound plays on entry only; message 7 shows once driftTime exceeds
            // Tuning.driftMessageTime.
            if(Game.soundOn && !wasDrifting) {
               Game.playSound(1, -1, 1, 100);
            }

            if((Game.driftTime += Game.frameTime) > Tuning.driftMessageTime) {
               Game.showMessage(7);
            }
         }

         // The drift ends below 80 km/h or on a straight, leaving steering at
         // ±Tuning.driftExitSteer in the drift's direction.
         if(this.drifting && (this.speed <= Game.kmh(80) || Game.curve[this.trackIndex] == 0) && !Game.autoPilot) {
            this.drifting = false;
            Game.driftTime = 0;
            if(this.bodyAngle > 0) {
               this.bodyAngle = Tuning.driftExitSteer;
               this.moveAngle = Tuning.driftExitSteer;
            } else if(this.bodyAngle < 0) {
               this.bodyAngle = -Tuning.driftExitSteer;
               this.moveAngle = -Tuning.driftExitSteer;
            }
         }

         if(this.exploded) {
            this.bodyAngle = 0;
            this.moveAngle = this.bodyAngle;
            this.slideTimer = 0L;
            this.drifting = false;
         }

         // Left keys win over right keys.
         int previousTurn = this.turnDir;
         if(leftKey <= 0 && hardLeftKey <= 0 || !grounded) {
            if(rightKey <= 0 && hardRightKey <= 0 || !grounded) {
               this.turnDir = 0;
            } else {
               this.turnDir = 1;
            }
         } else {
            this.turnDir = -1;
         }

         // Changing direction restarts the hold time.
         if(previousTurn != this.turnDir) {
            this.slideTimer = 0L;
         }

         if(this.speed == 0) {
            this.slideTimer = 0L;
            this.drifting = false;
         } else {
            // Off the road, surface types 0 and 1 cut steering power by 5%.
            int gripLoss = 0;
            if(this.offRoad != 0) {
               switch(Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 3]) {
               case 0:
                  gripLoss = 5;
                  break;
               case 1:
                  gripLoss = 5;
                  break;
               case 4:
                  gripLoss = 0;
                  break;
               default:
                  break;
               }
            }

            // Steering per frame from power over dt. Drifting doubles it; otherwise above 3/5 of
            // topSpeed it is scaled by fast / speed. Example: topSpeed 1000 and speed 900 keep
            // 600/900 of it.
            int steer = Engine.mul(this.power * (100 - gripLoss) / 100 << 1, dt) >> 1;
            if(this.drifting) {
               steer <<= 1;
            } else {
               int fast = this.topSpeed * 3 / 5;
               if(this.speed > fast) {
                  steer = steer * fast / this.speed;
               }
            }

            int turn = this.turnDir * steer;
            int[] curve = Game.curve;
            // Drifting: bodyAngle is steered toward the road's bend over this step, offset by 150
            // into the curve, by at most 20 per frame. moveAngle adds twice the steering, or a
            // quarter step toward bodyAngle's side when no key is held, and is kept between the
            // drift limits.
            if(this.drifting) {
               // bend is the curve turned over this frame's distance: posY - prevPosY within one
               // segment, or the rest of the previous segment plus the new part.
               int bend = this.posY * Game.curve[this.trackIndex];
               int totalBend;
               if(this.prevTrackIndex == this.trackIndex) {
                  totalBend = bend - this.prevPosY * Game.curve[this.trackIndex];
               } else {
                  totalBend = bend + (1024 - this.prevPosY) * Game.curve[this.prevTrackIndex];
               }

               int aim = this.bodyAngle + totalBend / 1024;
               if(curve[this.trackIndex] > 0) {
                  aim -= 150;
               } else {
                  aim += 150;
               }

               int delta;
               if(Math.abs(delta = aim - this.bodyAngle) > 20) {
                  delta = delta > 0 ? 20 : -20;
               }

               this.bodyAngle += delta;
               if(this.turnDir == 0) {
                  this.moveAngle += (this.bodyAngle > 0 ? steer : -steer) >> 2;
               } else {
                  this.moveAngle += turn << 1;
               }

               if(curve[this.trackIndex] > 0) {
                  if(this.moveAngle < -Tuning.driftInner) {
                     this.moveAngle = -Tuning.driftInner;
                  } else if(this.moveAngle > Tuning.driftOuter) {
                     this.moveAngle = Tuning.driftOuter;
                  }
               } else if(curve[this.trackIndex] < 0) {
                  if(this.moveAngle > Tuning.driftInner) {
                     this.moveAngle = Tuning.driftInner;
                  } else if(this.moveAngle < -Tuning.driftOuter) {
                     this.moveAngle = -Tuning.driftOuter;
                  }
               }
            } else {
               // Normal steering: the turn is added to bodyAngle, plus an extra pull proportional
               // to the curve and the forward distance when steering against the curve's sign;
               // moveAngle then follows bodyAngle exactly.
               int step = Engine.mul(this.speed, dt) / (10 * Engine.fixedOne / 1024);
               int forward = Engine.fromFixed(Engine.cos(this.bodyAngle < 0 ? this.bodyAngle + Engine.angleWrap : this.bodyAngle) * step);
               int pull = Math.abs(curve[this.trackIndex] * forward / 1024 / 8);
               this.bodyAngle += turn;
               if(this.turnDir * curve[this.trackIndex] < 0) {
                  this.bodyAngle += this.turnDir * pull;
               }

               this.moveAngle = this.bodyAngle;
            }

            // Both angles are limited to ±Tuning.maxSteer.
            int maxSteer = Tuning.maxSteer;
            if(this.moveAngle < -maxSteer) {
               this.moveAngle = -maxSteer;
            }

            if(this.bodyAngle < -maxSteer) {
               this.bodyAngle = -maxSteer;
            }

            if(this.moveAngle > maxSteer) {
               this.moveAngle = maxSteer;
            }

            if(this.bodyAngle > maxSteer) {
               this.bodyAngle = maxSteer;
            }
         }

         // View angle: during a drift it eases toward bodyAngle ± 150, at the full half rate once
         // driftTime reaches 3000 and in proportion before that. Otherwise it closes dt /
         // timeUnits(200) of the gap to bodyAngle per frame, at most 20.
         int viewDelta = 0;
         if(this.drifting) {
            if(Game.curve[this.trackIndex] > 0) {
               viewDelta = this.bodyAngle + 150 - Game.viewAngle;
            } else if(Game.curve[this.trackIndex] < 0) {
               viewDelta = this.bodyAngle - 150 - Game.viewAngle;
            }

            if(viewDelta >> 1 == 0) {
               Game.viewAngle += viewDelta;
            } else if(Game.driftTime >= 3000) {
               Game.viewAngle += viewDelta >> 1;
            } else {
               Game.viewAngle += viewDelta * Game.driftTime / 3000 >> 1;
            }
         } else {
            int diff;
            int viewStep = (diff = this.bodyAngle - Game.viewAngle) * dt / Game.timeUnits(200);
            if(diff != 0) {
               // When the proportional step rounds to zero, a gap of one is closed fully and
               // larger gaps by two thirds, so 3 becomes 2 and the view always settles.
               if(viewStep == 0) {
                  if(diff <= 1 && diff >= -1) {
                     viewStep = diff;
                  } else {
                     viewStep = (diff << 1) / 3;
                  }
               }

               if(viewStep > 20) {
                  viewStep = 20;
               } else if(viewStep < -20) {
                  viewStep = -20;
               }
            }

            Game.viewAngle += viewStep;
         }

         if(this.respawnTimer > 0) {
            this.respawnTimer -= dt;
         }

         // Boost: the boost key in a gear with enough Game.nitroFuel, or a perfect shift's
         // freeBoostPending, enters phase 3 for Config.boostTime, using respawnTimer as the countdown,
         // and starts the particle effect, zoom and shake. Boosts from freeBoostPending cost no nitro.
         // When the countdown ends phase returns to 2.
         if(!this.exploded && this.phase != 1) {
            if(boostPressed && this.gear != 0 && Game.nitroFuel >= Tuning.nitroCost || freeBoostPending) {
               if(this.respawnTimer <= 0) {
                  this.phase = 3;
                  if(this.effect != null) {
                     this.effect = null;
                  }

                  this.effect = new ParticleSystem(0, Config.boostEffectTime, 1);
                  if(this.phase == 3) {
                     Game.zoom = 50;
                     Game.shake(3000, 0, 1, 3);
                  } else {
                     Game.zoom = 30;
                     Game.shake(3000, 0, 1, 4);
                  }

                  this.respawnTimer = Config.boostTime;
                  if(!freeBoostPending) {
                     Game.nitroFuel -= Tuning.nitroCost;
                     Game.dirtyFlags |= 0x800;
                  }

                  if(this.entityType == 0 && Game.soundOn) {
                     Game.playSound(1, -1, 1, 100);
                  }
               }

               freeBoostPending = false;
            } else if(this.respawnTimer <= 0) {
               this.phase = 2;
            }
         }

         // Braking cancels any boost, enters phase 0 and starts the brake smoke timer.
         if(brakeKey > 0) {
            if(this.phase > 2) {
               this.respawnTimer = 0;
            }

            if(this.phase != 0) {
               brakeSmokeTimer = Config.brakeLightTime;
               this.phase = 0;
            }
         }

         // Manual gears: releasing key 1 shifts up and key 6 down. An upshift with speed inside
         // the gear's Tuning.shiftWindow percentages awards a bonus and sets freeBoostPending for a
         // free boost. Example: bounds 100 and 200 with a 60-80 window give 160..180, so shifting
         // at 170 scores.
         int oldGear = this.gear;
         if(Game.manualGears != 0) {
            if(this.speed == 0) {
               this.gear = 1;
            }

            if(Engine.keyReleased(1) && this.gear < this.speedTable.length - 1) {
               int upper = this.speedTable[this.gear];
               int lower;
               int windowStart = (lower = this.speedTable[this.gear < 1 ? 0 : this.gear - 1]) + (upper - lower) * Tuning.shiftWindow[this.gear << 1] / 100;
               int windowEnd = lower + (upper - lower) * Tuning.shiftWindow[(this.gear << 1) + 1] / 100;
               ++this.gear;
               if(this.speed > windowEnd) {
                  freeBoostPending = false;
               } else if(this.speed >= windowStart) {
                  Game.awardBonus(5, 300);
                  freeBoostPending = true;
               } else {
                  freeBoostPending = false;
               }
            } else if(Engine.keyReleased(6) && this.gear > 1) {
               --this.gear;
            }

            // Manual mode still drops a gear when speed falls below the bound two gears down.
            while(this.gear > 2 && this.speed < this.speedTable[this.gear - 2]) {
               --this.gear;
            }
         } else if(this.speed == 0) {
            this.gear = 1;
         } else {
            if(this.gear <= 0) {
               this.gear = 1;
            }

            while(this.gear < this.speedTable.length - 1 && this.speed >= this.speedTable[this.gear]) {
               ++this.gear;
            }

            while(this.gear > 1 && this.speed < this.speedTable[this.gear - 1]) {
               --this.gear;
            }
         }

         // Target speed: held while in the air, the gear target while driving (plus boostTopSpeed
         // above the table top when boosting), zero when braking.
         if(!Game.raceOver && !this.exploded) {
            if(!grounded) {
               this.targetSpeed = this.speed;
            } else if(this.phase >= 2) {
               this.targetSpeed = this.gearTargetSpeed();
               if(this.phase == 3) {
                  this.targetSpeed = this.targetSpeed + this.boostTopSpeed - this.speedTable[this.speedTable.length - 1];
               }
            } else {
               this.targetSpeed = 0;
            }

            // Off the road the target drops by the surface's slowdown percentage, half of it when
            // only partly off, but never to or below speedTable[2]. Example: slowdown 40 while
            // partly off cuts 2000 to 1600.
            if(this.offRoad != 0 && this.phase != 0 && grounded) {
               int slowdown = Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 2];
               if(this.offRoad == 1) {
                  this.targetSpeed = this.targetSpeed * (100 - slowdown / 2) / 100;
               } else {
                  this.targetSpeed = this.targetSpeed * (100 - slowdown) / 100;
               }

               if(this.targetSpeed <= this.speedTable[2]) {
                  this.targetSpeed = this.speedTable[2] - 1;
               }
            }
         }

         // Moving off from a stop also starts the smoke timer; it is cut short when not driving
         // and under 50 km/h.
         if(this.phase > 0 && this.speed == 0) {
            brakeSmokeTimer = Config.brakeLightTime;
         }

         if(brakeSmokeTimer > 0) {
            brakeSmokeTimer -= dt;
            if(this.phase < 2 && this.speed < Game.kmh(50)) {
               brakeSmokeTimer = 0;
            }
         }

         this.move(dt);
         // Mode 5: the offset from the recorded segment centre, scaled to Hud.mapWidth over twice
         // the road width and clamped to half the map, scores points once per new segment.
         if(Game.mode == 5 && this.lapIndex > 0 && this.lapIndex <= Game.laps) {
            if((Game.mapOffset = (Game.player.posX - Game.segmentCenter[Game.player.trackIndex + (Game.player.lapIndex - 1) * Game.segmentCount]) * Hud.mapWidth / (Game.roadWidth << 1)) > Hud.mapWidth >> 1) {
               Game.mapOffset = Hud.mapWidth >> 1;
            } else if(Game.mapOffset < -(Hud.mapWidth >> 1)) {
               Game.mapOffset = -(Hud.mapWidth >> 1);
            }

            if(this.prevTrackIndex != this.trackIndex) {
               Game.offsetScore += Game.offsetPoints(Game.mapOffset);
            }
         }

         // dirtyFlags bit 1 is set on a lap change; 0x100 marks a gear change and 0x800 nitro
         // changes.
         if(this.prevLapIndex != this.lapIndex) {
            Game.dirtyFlags |= 1;
         }

         boolean onGround = !(this.height != 0 && !this.onAnyRamp());
         int roadHalf = Game.halfWidth(this.trackIndex);
         // Hard limit at the road's half width plus Game.roadMargin on either side.
         if(this.posX >= roadHalf + Game.roadMargin) {
            this.posX = roadHalf + Game.roadMargin;
         } else if(this.posX <= -(roadHalf + Game.roadMargin)) {
            this.posX = -(roadHalf + Game.roadMargin);
         }

         if(oldGear != this.gear) {
            Game.dirtyFlags |= 0x100;
         }

         // lastViewAngle keeps this frame's view for the smoke drift in draw.
         Game.lastViewAngle = Game.viewAngle;
         int viewDiff = this.bodyAngle - Game.viewAngle;
         prevTilt = tiltLevel;
         int tilt;
         // Tilt step from the gap between heading and view: the largest Tuning.tiltSteps entry the
         // gap reaches gives ±(index + 1), otherwise 0. Example with steps {10, 40, 80, 120}: -50
         // reaches 40 at index 1, so tilt is -2.
         found: {
            none: {
               if(viewDiff != 0) {
                  if(viewDiff < 0) {
                     int step = Tuning.tiltSteps.length - 1;
                     while(true) {
                        if(step < 0) {
                           break none;
                        }
                        if(viewDiff <= -Tuning.tiltSteps[step]) {
                           tilt = -step - 1;
                           break found;
                        }
                        --step;
                     }
                  }

                  for(int step = Tuning.tiltSteps.length - 1; step >= 0; --step) {
                     if(viewDiff >= Tuning.tiltSteps[step]) {
                        tilt = step + 1;
                        break found;
                     }
                  }
               }
            }

            tilt = 0;
         }

         // the body tilt moves at most one step per frame
         tiltLevel = tilt;
         if(tilt < prevTilt) {
            tiltLevel = prevTilt - 1;
         } else if(tiltLevel > prevTilt) {
            tiltLevel = prevTilt + 1;
         }

         // On the ground, surfaces other than 1 and 4 emit smoke during the first
         // Config.brakeLightFlash of braking, or when level with a target below half the speed;
         // surfaces 1 and 4 also emit while drifting. In the air the buffer is cleared, and off
         // the road smoke emits whenever moving.
         if(onGround) {
            int surfaceKind = Game.roadSurface[Game.segmentRoad[this.trackIndex] * 3 + 1];
            if(this.offRoad != 0) {
               surfaceKind = Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 3];
            }

            if(surfaceKind != 4 && surfaceKind != 1) {
               this.updateTrail(dt, Config.smokeLife, 1, this.speed > 0 && (brakeSmokeTimer > Config.brakeLightTime - Config.brakeLightFlash || tiltLevel == 0 && this.targetSpeed < this.speed >> 1));
            } else {
               this.updateTrail(dt, Config.smokeLife, 1, this.speed > 0 && (brakeSmokeTimer > Config.brakeLightTime - Config.brakeLightFlash || tiltLevel == 0 && this.targetSpeed < this.speed >> 1 || Game.player.drifting));
            }
         } else {
            clearTrail();
         }

         if(this.offRoad != 0) {
            this.updateTrail(dt, Config.smokeLife, 1, this.speed > 0);
         }

         // Rumble jitter: at each Game.rumbleDelays interval, chosen by percent of topSpeed (up to
         // 40, up to 70, above; boost uses the last), rumbleJitter takes a random offset, and at
         // 10% or less without boost it is zero. Runs only while height is non-zero away from a
         // ramp.
         if(this.speed > 0 && this.height != 0 && !this.onAnyRamp()) {
            if((rumbleTimer -= dt) <= 0) {
               int percent = this.speed * 100 / this.topSpeed;
               if(percent <= 10 && this.phase < 3) {
                  rumbleJitter = 0;
               } else {
                  int level;
                  if(percent <= 40) {
                     level = 0;
                  } else if(percent <= 70) {
                     level = 1;
                  } else {
                     level = 2;
                  }

                  if(this.phase >= 3) {
                     level = 2;
                  }

                  rumbleTimer += Game.rumbleDelays[level];
                  rumbleJitter = Engine.random(-1, 2);
               }
            }
         }

         // Holding top speed for Tuning.topSpeedTime awards a bonus and restarts the count;
         // dropping below resets it.
         if(this.speed >= this.topSpeed) {
            if((Game.topSpeedTime += dt) > Tuning.topSpeedTime) {
               Game.awardBonus(3, 100);
               Game.topSpeedTime = 0;
            }
         } else if(Game.topSpeedTime != 0) {
            Game.topSpeedTime = 0;
         }

         // Style points when speed crosses above topSpeed this frame; lastSpeed is the speed
         // before move.
         if(this.lastSpeed <= this.topSpeed && this.speed > this.topSpeed) {
            Game.stylePoints += 5;
         }

         // Items and obstacles are checked after move and the tilt update, so the sweep uses this
         // frame's displacement and body widths.
         this.checkTrackItems();
         return;
      }

      // Computer types run their AI, mode 5 records their positions, and each tests contact with
      // every actor (collideWith skips itself); in mode 6 contacts stop once the shot is over.
      // Type 12 also meets items.
      if(this.entityType == 1 || this.entityType == 5 || this.entityType == 6 || this.entityType == 7 || this.entityType == 8 || this.entityType == 9
            || this.entityType == 13 || this.entityType == 14 || this.entityType == 15 || this.entityType == 16 || this.entityType == 10
            || this.entityType == 11 || this.entityType == 12) {
         this.updateCpu(dt);
         if(Game.mode == 5) {
            Game.recordPosition(this.lapIndex, this.trackIndex, this.posX);
         }

         for(int other = 0; other < Game.actors.length; ++other) {
            if(Game.actors[other] != null) {
               if(Game.mode == 6) {
                  if(!Game.shotDone) {
                     this.collideWith(Game.actors[other], false);
                  }
               } else {
                  this.collideWith(Game.actors[other], false);
               }
            }
         }

         if(this.entityType == 12) {
            this.checkTrackItems();
         }
      }
   }

   /**
    * Empties the shared smoke ring buffer and makes the next emission immediate.
    */
   static void clearTrail() {
      for(int puff = 0; puff < 5; ++puff) {
         puffLife[puff] = 0;
      }

      puffTimer = 0;
      puffIndex = 0;
   }

   /**
    * Ages the five shared puffs by dt and, while emit holds, starts a puff every
    * Config.smokeInterval at the current screen point with a random x spread, overwriting slots in
    * ring order.
    */
   final void updateTrail(int dt, int life, int spread, boolean emit) {
      for(int puff = 0; puff < 5; ++puff) {
         if(puffLife[puff] > 0) {
            puffLife[puff] -= dt;
         }
      }

      if(emit) {
         if(puffTimer > 0) {
            puffTimer -= dt;
         }

         if(puffTimer <= 0) {
            puffLife[puffIndex] = life;
            puffStartLife[puffIndex] = life;
            puffTimer = Config.smokeInterval;
            puffX[puffIndex] = this.screenX + Engine.random(-spread, spread + 1);
            puffY[puffIndex] = this.screenY;
            puffIndex = (puffIndex + 1) % 5;
         }
      }
   }

   /**
    * Speed the current gear aims for: the gear's upper bound in any phase except 0, cut by 10% on
    * off-road surface 0, and passed to Engine.cap with the gear bound. Example: bound 2000 off
    * road on surface 0 gives 1800.
    */
   private int gearTargetSpeed() {
      int penalty = 0;
      byte[] surface = Game.segmentSurface;
      if(this.offRoad != 0) {
         switch(Game.surfaceInfo[(surface[this.trackIndex] << 2) + 3]) {
         case 0:
            penalty = 10;
            break;
         case 1:
            penalty = 0;
            break;
         case 4:
            penalty = 0;
            break;
         default:
            break;
         }
      }

      int gearSpeed = this.speedTable[this.gear];
      return Engine.cap((this.phase > 0 ? gearSpeed : 0) * (100 - penalty) / 100, gearSpeed);
   }

   /**
    * Signed distance along the track, including laps: positive when this actor is ahead of other.
    */
   final int distanceTo(Actor other) {
      return trackDistance(this.lapIndex, this.trackIndex, this.posY, other.lapIndex, other.trackIndex, other.posY);
   }

   /**
    * Example with segmentCount 100: lap 2, segment 3, y 100 against lap 1, segment 98, y 900 gives
    * 5 segments, so 5120 + 100 - 900 = 4320.
    */
   static int trackDistance(int lap, int segment, int y, int otherLap, int otherSegment, int otherY) {
      int segments = (lap - otherLap) * Game.segmentCount + (segment - otherSegment);
      return (segments << 10) + y - otherY;
   }

   /**
    * Like trackDistance but ignoring laps and taking the shorter way round: with 100 segments,
    * segment 1 against 99 counts as 2 segments ahead, not 98 behind.
    */
   private static int wrappedDistance(int segment, int y, int otherSegment, int otherY) {
      int segmentCount = Game.segmentCount;
      int segments;
      if(Math.abs(segments = segment - otherSegment) > segmentCount >> 1) {
         if(segments > 0) {
            segments -= segmentCount;
         } else {
            segments += segmentCount;
         }
      }

      return (segments << 10) + y - otherY;
   }

   /**
    * Moves the actor distance units along the track, wrapping posY into 0..1023 and updating
    * segment and lap. For the player, and for every actor in mode 6, the curve of each segment
    * crossed also turns moveAngle/bodyAngle (unless drifting) and the view angle, in proportion to
    * the distance travelled in it and scaled by Tuning.handling[0] percent. For the player it also
    * accumulates curve and slope sums and tracks the curve combo.
    */
   private void advance(int distance) {
      int[] curve = Game.curve;
      int segments = Game.segmentCount;
      if(this.entityType == 0 || Game.mode == 6) {
         int factor = Engine.toFixed(Tuning.handling[0]) / 100;
         int turn = Engine.fromFixed(curve[this.trackIndex] * distance / 1024 * factor);
         // Within the segment, and for any backward move, the current segment's curve applies to
         // the whole distance.
         if(this.posY + distance < 1024) {
            if(!this.drifting) {
               this.moveAngle += turn;
               this.bodyAngle += turn;
            }

            Game.viewAngle += turn;
         } else {
            // Across boundaries: the rest of this segment, then whole segments, then the part of
            // the last one. Example: posY 900 and distance 1500 give 124 here, one full segment,
            // then 352 in the next.
            int firstPart = 1024 - this.posY;
            int firstTurn = Engine.fromFixed(curve[this.trackIndex] * firstPart / 1024 * factor);
            if(!this.drifting) {
               this.moveAngle += firstTurn;
               this.bodyAngle += firstTurn;
            }

            Game.viewAngle += firstTurn;
            int rest = distance - firstPart;
            int seg = this.trackIndex;
            for(; rest > 1024; rest -= 1024) {
               ++seg;
               if(seg == Game.segmentCount) {
                  seg = 0;
               }

               int segmentTurn = Engine.fromFixed(curve[seg] * factor);
               if(!this.drifting) {
                  this.moveAngle += segmentTurn;
                  this.bodyAngle += segmentTurn;
               }

               Game.viewAngle += segmentTurn;
            }

            if(rest > 0) {
               ++seg;
               if(seg == Game.segmentCount) {
                  seg = 0;
               }

               int segmentTurn = Engine.fromFixed(curve[seg] * rest / 1024 * factor);
               if(!this.drifting) {
                  this.moveAngle += segmentTurn;
                  this.bodyAngle += segmentTurn;
               }

               Game.viewAngle += segmentTurn;
            }
         }

         // Limits: ±Tuning.maxSteer for both steering angles and ±Tuning.maxView for the view.
         int maxSteer = Tuning.maxSteer;
         int maxView = Tuning.maxView;
         if(this.moveAngle > maxSteer) {
            this.moveAngle = maxSteer;
         } else if(this.moveAngle < -maxSteer) {
            this.moveAngle = -maxSteer;
         }

         if(this.bodyAngle > maxSteer) {
            this.bodyAngle = maxSteer;
         } else if(this.bodyAngle < -maxSteer) {
            this.bodyAngle = -maxSteer;
         }

         if(Game.viewAngle > maxView) {
            Game.viewAngle = maxView;
         } else if(Game.viewAngle < -maxView) {
            Game.viewAngle = -maxView;
         }
      }

      this.posY += distance;

      while(this.posY >= 1024) {
         if(this.entityType == 0) {
            Game.curveSum += curve[this.trackIndex];
            Game.slopeSum += Game.slope[this.trackIndex];
         }

         this.posY -= 1024;
         ++this.trackIndex;
         if(this.trackIndex >= segments) {
            ++this.lapIndex;
            this.trackIndex = 0;
         }
      }

      // Going backward undoes the sums for each segment left behind.
      while(this.posY < 0) {
         if(this.entityType == 0) {
            Game.curveSum -= curve[this.trackIndex];
            Game.slopeSum -= Game.slope[this.trackIndex];
         }

         this.posY += 1024;
         --this.trackIndex;
         if(this.trackIndex < 0) {
            this.trackIndex = segments - 1;
            --this.lapIndex;
         }
      }

      // Combo: entering a curve from a straight starts state 2 with length 1, and each further
      // curved segment grows the length and keeps the sharpest curve. Returning to a straight
      // awards a bonus only if the sharpest curve reached 9 degrees and the run lasted at most 15
      // segments.
      if(this.entityType == 0 && this.trackIndex != this.prevTrackIndex) {
         if(curve[this.trackIndex] != 0 && curve[this.prevTrackIndex] == 0) {
            Game.comboState = 2;
            Game.comboLength = 1;
            Game.comboSlope = Engine.abs(curve[this.trackIndex]);
            return;
         }
         if(curve[this.trackIndex] != 0 && Game.comboState > 0) {
            if(Game.comboSlope < Engine.abs(curve[this.trackIndex])) {
               Game.comboSlope = Engine.abs(curve[this.trackIndex]);
            }

            ++Game.comboLength;
            return;
         }
         if(curve[this.trackIndex] == 0 && curve[this.prevTrackIndex] != 0) {
            if(Game.comboSlope < Engine.degrees(9) || Game.comboLength > 15) {
               Game.comboState = 0;
            }

            if(Game.comboState > 0) {
               Game.awardBonus(Game.comboState == 2 ? 1 : 2, Game.comboState == 2 ? 500 : 250);
               ++Game.comboCount;
               Game.comboState = 0;
            }

            Game.comboLength = 0;
            Game.comboSlope = 0;
         }
      }
   }

   /**
    * Integrates one frame: speed moves toward targetSpeed with drag and acceleration depending on
    * gear, off-road surface, weather and slope; then come sideways and forward displacement from
    * the steering angle, jump and ramp height, and finally the off-road state. Saves the prev*
    * fields first, which checkTrackItems and collideWith depend on, and does nothing while
    * exploded.
    */
   private void move(int dt) {
      if(this.exploded) {
         return;
      }
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      this.prevTrackIndex = this.trackIndex;
      this.prevLapIndex = this.lapIndex;
      this.lastSpeed = this.speed;
      int[] curve = Game.curve;
      int[] slope = Game.slope;
      int dragBonus = 0;
      // Off-road surface types 0 and 1 raise drag by 30% and 20%, and weather 1 lowers it by 80
      // points.
      if(this.offRoad != 0) {
         switch(Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 3]) {
         case 0:
            dragBonus = 30;
            break;
         case 1:
            dragBonus = 20;
            break;
         case 4:
            dragBonus = 0;
            break;
         default:
            break;
         }
      }

      if(Game.weather == 1) {
         dragBonus -= 80;
      }

      int grade = Engine.grade(slope[this.trackIndex]);
      // Drag grows 4% per grade unit: baseDrag 100 with dragBonus 30 and grade 5 gives 100 *
      // 130/100 * 120/100 = 156.
      int drag = this.baseDrag * (dragBonus + 100) / 100 * (100 + (grade << 2)) / 100;
      int accelPenalty = 0;
      if(this.offRoad != 0) {
         switch(Game.surfaceInfo[(Game.segmentSurface[this.trackIndex] << 2) + 3]) {
         case 0:
            accelPenalty = 20;
            break;
         case 1:
            accelPenalty = 10;
            break;
         case 4:
            accelPenalty = 0;
            break;
         default:
            break;
         }
      }

      if(Game.weather == 1) {
         accelPenalty += 30;
      }

      // Acceleration is the gear's speed span divided by its gearTable entry, less the off-road
      // and weather penalty; in automatic mode it is quartered within the first sixteenth of a
      // gear, and boost adds a quarter.
      int gearFloor = this.gear <= 1 ? 0 : this.speedTable[this.gear - 1];
      long accelRate = (this.speedTable[this.gear] - gearFloor) * (100 - accelPenalty) / (this.gearTable[this.gear] * 100);
      if(Game.manualGears == 0 && this.speed - gearFloor < this.speedTable[this.gear] - gearFloor >> 4 && accelRate > 4L) {
         accelRate >>= 2;
      }

      if(this.phase == 3) {
         accelRate += accelRate >> 2;
      }

      int acceleration = (int) accelRate * 100;
      if(this.entityType == 0 && !Game.raceOver) {
         byte leftKey = Engine.keys[3];
         byte rightKey = Engine.keys[4];
         byte hardLeftKey = Engine.keys[7];
         byte hardRightKey = Engine.keys[9];
         // Steering above 60 km/h bleeds an eighth of drag per frame unless drifting, but never
         // below 60 km/h.
         if((leftKey > 0 || rightKey > 0 || hardLeftKey > 0 || hardRightKey > 0) && this.speed > Game.kmh(60)) {
            if(!this.drifting) {
               this.speed -= Engine.fromFixed(drag * dt) / 8;
            }

            if(this.speed < Game.kmh(60)) {
               this.speed = Game.kmh(60);
            }
         }
      }

      if(curve[this.trackIndex] != 0 && Game.mode != 6 && this.entityType != 0) {
         Math.abs(curve[this.trackIndex]);
      }

      // Zero target: coast down by drag (for the player after the race, halve speed each frame
      // with a step of at least 1) and stop at 0.
      if(this.targetSpeed == 0) {
         if(Game.raceOver && this.entityType == 0) {
            this.dragLoss = this.speed >> 1;
            if(this.dragLoss == 0 && this.speed != 0) {
               this.dragLoss = 1;
            }

            this.dragLoss = -this.dragLoss;
         } else {
            this.dragLoss = -Engine.fromFixed(drag * dt);
         }

         this.speed += this.dragLoss;
         if(this.speed < 0) {
            this.moveAngle = 0;
            this.speed = 0;
         }
      } else if(this.targetSpeed < this.speed) {
         this.dragLoss = Engine.fromFixed(drag * dt);
         if(curve[this.trackIndex] != 0) {
            if(this.entityType == 0 && curve[this.trackIndex] * this.turnDir < 0) {
               this.speed -= this.dragLoss + (this.dragLoss >> 1) + (this.dragLoss >> 2);
            } else {
               this.speed -= this.dragLoss;
            }
         } else {
            this.speed -= (this.dragLoss >> 1) + (this.dragLoss >> 2);
         }

         if(this.speed < this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      } else if(!this.drifting) {
         this.speed += dt * acceleration / 100;
         if(this.speed > this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      }

      int currentSpeed = this.speed;
      int oldSlope;
      if(this.entityType == 0) {
         int steerAngle = this.moveAngle;
         // Frame distance from speed; the sine of the steering angle gives the sideways share and
         // the cosine the forward share.
         this.stepDistance = Engine.mul(currentSpeed, dt) / (10 * Engine.fixedOne / 1024);
         int sideStep = Engine.mul(Engine.sin(steerAngle), this.stepDistance);
         // Modes 4 and 9 halve the player's sideways motion.
         if(Game.mode == 4 || Game.mode == 9) {
            sideStep >>= 1;
         }

         this.posX += sideStep;
         this.stepDistance = Engine.fromFixed(Engine.cos(this.moveAngle < 0 ? this.moveAngle + Engine.angleWrap : this.moveAngle) * this.stepDistance);
         oldSlope = Game.slope[this.trackIndex];
         this.advance(this.stepDistance);
         this.roadSlope = Game.slope[this.trackIndex];
         // rampSlope becomes the slope of the ramp under the body, 0 off any ramp.
         if(this.onRamp(0)) {
            this.rampSlope = Game.rampHeight[0][this.trackIndex];
         } else if(this.onRamp(1)) {
            this.rampSlope = Game.rampHeight[1][this.trackIndex];
         } else {
            this.rampSlope = 0;
         }

         if(!Game.raceOver && (Game.mode == 4 || Game.mode == 9)) {
            // Forward distance times tilt size scores in modes 4 and 9, and fills nitro at twice
            // the rate while drifting, up to Tuning.nitroMax.
            Game.distanceScore += this.stepDistance * Engine.abs(tiltLevel);
         }

         if(Game.player.drifting) {
            Game.driftGain = this.stepDistance * Engine.abs(tiltLevel);
         } else {
            Game.driftGain = this.stepDistance * Engine.abs(tiltLevel) >> 1;
         }

         if(!Game.raceOver && Game.driftGain != 0) {
            if((Game.nitroFuel += Tuning.nitroRate * Game.driftGain / 1024) > Tuning.nitroMax) {
               Game.nitroFuel = Tuning.nitroMax;
            }

            Game.dirtyFlags |= 0x800;
         }
      } else {
         int steerAngle = this.moveAngle;
         this.stepDistance = Engine.mul(currentSpeed, dt) / (10 * Engine.fixedOne / 1024);
         int sideStep = Engine.mul(Engine.sin(steerAngle), this.stepDistance);
         int forward = Engine.fromFixed(Engine.cos(steerAngle < 0 ? steerAngle + Engine.angleWrap : steerAngle) * this.stepDistance);
         this.posX += sideStep;
         oldSlope = slope[this.trackIndex];
         this.advance(forward);
         this.roadSlope = slope[this.trackIndex];
         if(this.onRamp(0)) {
            this.rampSlope = Game.rampHeight[0][this.trackIndex];
         } else if(this.onRamp(1)) {
            this.rampSlope = Game.rampHeight[1][this.trackIndex];
         } else {
            this.rampSlope = 0;
         }
      }

      this.skidFlag = false;
      // On the ground, a slope drop of more than 5 degrees at speed launches the body: vertical
      // speed comes from the old slope and the current stepDistance, and the height after one frame is
      // reduced by the new slope's drop.
      if(this.height == 0) {
         if(oldSlope - this.roadSlope > Engine.degrees(5) && this.stepDistance > 0) {
            this.pitchVel = Engine.toFixed(Engine.sin(oldSlope) * this.stepDistance) / dt;
            this.height = Engine.fromFixed(Engine.fromFixed(this.pitchVel) * dt);
            this.height -= Engine.fromFixed(Engine.sin(this.roadSlope) * this.posY);
            this.peakHeight = this.height;
         }

         this.fallFrames = 0;
      }

      // On a ramp, height climbs with the ramp's tangent per forward distance. In the air (except
      // type 6) height follows pitchVel, which gravity lowers by an amount growing with
      // fallFrames squared, capped at Tuning.gravity (Tuning.gravityHeavy in mode 1).
      if(this.rampSlope > 0) {
         this.pitchVel = Engine.toFixed(Engine.tan(this.rampSlope) * this.stepDistance) / dt;
         this.height += Engine.fromFixed(Engine.fromFixed(this.pitchVel) * dt);
         this.peakHeight = this.height;
      } else if(this.height > 0 && this.rampSlope <= 0 && this.entityType != 6) {
         this.height += Engine.fromFixed(Engine.fromFixed(this.pitchVel) * dt);
         if(this.height > this.peakHeight) {
            this.peakHeight = this.height;
         }

         ++this.fallFrames;
         int fall = dt * (900 + 60 * this.fallFrames * this.fallFrames);
         int gravity;
         if(Game.mode == 1) {
            gravity = Tuning.gravityHeavy;
         } else {
            gravity = Tuning.gravity;
         }

         if(fall < 0 || fall >= gravity) {
            fall = gravity;
         }

         this.pitchVel -= fall;
         // Landing faster than fixedOne * 1200 downward bounces back at a third of that speed on
         // flat ground, or while crashed and moving; otherwise the body settles at 0.
         if(this.height <= 0) {
            if(this.exploded && this.speed > 0 && this.pitchVel < -Engine.fixedOne * 1200) {
               this.pitchVel = -(this.pitchVel / 3);
               this.height = 1;
            } else if(this.pitchVel < -Engine.fixedOne * 1200 && this.roadSlope == 0) {
               this.pitchVel = -(this.pitchVel / 3);
               this.height = 1;
            } else {
               this.pitchVel = 0;
               this.height = 0;
            }
         }
      }

      // Off-road state from the body's edges against leftEdge/rightEdge: 1 when one edge is past,
      // 2 when the whole body is; wallSide records which side.
      this.offRoad = 0;
      int bodyLeft = this.posX - this.bounds[5 + tiltLevel];
      int bodyRight = this.posX + this.bounds[5 - tiltLevel];
      int roadLeft = this.leftEdge();
      if(bodyLeft < roadLeft) {
         this.wallSide = 1;
         if(bodyRight < roadLeft) {
            this.offRoad = 2;
         } else {
            this.offRoad = 1;
         }
      }

      int roadRight = this.rightEdge();
      if(bodyRight > roadRight) {
         this.wallSide = 2;
         if(bodyLeft > roadRight) {
            this.offRoad = 2;
            return;
         }
         this.offRoad = 1;
      }
   }

   /**
    * Road edge narrowed by closed lanes: the low two bits of Game.laneFlags count lanes removed on
    * the left. Example: half width 1000, laneWidth 300 and value 1 give -700.
    */
   private int leftEdge() {
      int lanes = Game.laneFlags[this.trackIndex] & 3;
      return -Game.halfWidth(this.trackIndex) + lanes * Game.laneWidth;
   }

   /**
    * Bits 2-3 of laneFlags count lanes removed on the right.
    */
   private int rightEdge() {
      int lanes = Game.laneFlags[this.trackIndex] >> 2 & 3;
      return Game.halfWidth(this.trackIndex) - lanes * Game.laneWidth;
   }

   /**
    * True when the given ramp (0 or 1) has height in this segment and posX lies strictly between
    * its edges; any other ramp number gives false.
    */
   final boolean onRamp(int ramp) {
      if(ramp > 1) {
         return false;
      }
      if(Game.rampHeight[ramp][this.trackIndex] != 0 && Game.rampLeft[ramp][this.trackIndex] < this.posX && Game.rampRight[ramp][this.trackIndex] > this.posX) {
         return true;
      }
      return false;
   }

   /**
    * The same test as onRamp(0) || onRamp(1).
    */
   final boolean onAnyRamp() {
      if(Game.rampHeight[0][this.trackIndex] != 0 && Game.rampLeft[0][this.trackIndex] < this.posX && Game.rampRight[0][this.trackIndex] > this.posX
            || Game.rampHeight[1][this.trackIndex] != 0 && Game.rampLeft[1][this.trackIndex] < this.posX && Game.rampRight[1][this.trackIndex] > this.posX) {
         return true;
      }
      return false;
   }

   /**
    * Half of the segment's half width: 1000 gives 500.
    */
   private static int halfLane(int segment) {
      return Game.halfWidth(segment) * 50 / 100;
   }
}
