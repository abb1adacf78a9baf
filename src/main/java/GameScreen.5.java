public final class GameScreen extends GameBase implements Thresholds {
   private static int mode;
   private static boolean paused;
   static int canvasWidth;
   static int canvasHeight;
   static int designWidth;
   static int bonusCount;
   static int lives2;
   static int cameraX;
   static int cameraY;
   public static int limitLeft;
   public static int limitTop;
   public static int levelX;
   public static int levelY;
   private static int lastIndex;
   static int[] counters = new int[4];
   private static boolean hasSavedGame;
   private static int gameTimer;
   private static int[] itemFlags = new int[20];
   public static Animation[] sprites;
   private static long animMask;
   public static int currentLevel2;
   public static Actor[] actors;
   public static int actorCount2;
   public static Actor[] activeActors = new Actor[400];
   public static int activeCount;
   private static Actor[] actors2 = new Actor[200];
   private static int actorCount;
   private static int actorIdCounter;
   private static byte[] tileData;
   private static int cameraLag = 0;
   public static int hitX = 0;
   public static int hitY = 0;
   public static boolean hasWon = false;
   public static int shakeTime;
   public static int bonusX = 0;
   public static int bonusY = 0;
   private static int ammo = 0;
   private static int shakeDuration = 0;
   private static int shakeAmountX = 0;
   private static int fireRate = 0;
   static int heldKeys;
   static int pressedKeys;
   private static int blinkTime;
   private static int blinkCount;
   private static int[][] mapRows = new int[600][];
   private static int menuTimer = 0;
   private static int maxBands = 10;
   public static int[][] colorGrid;
   private static int regionCount;
   private static int[] inputDigits = new int[32];
   private static boolean hashPressed = false;
   private static int inputLength;
   static boolean canFire;
   private static boolean cameraLocked;
   private static int brickW;
   private static int brickH;
   private static int ballX;
   static Actor[] itemList;
   private static boolean animDone = false;
   private static Actor bossObject = null;
   private static int gaugeD;
   private static int gaugeE;

   // Each record: a count byte, then that many little-endian shorts (type, id, x, y, timer, params...).
   private static void loadScript(byte[] data) {
      try {
         // Each load starts a fresh actor table, region list and id counter, so actors from a
         // previous script never survive.
         actors = new Actor[1500];
         colorGrid = new int[maxBands][];
         regionCount = 0;
         actorIdCounter = 0;
         actorCount2 = 0;
         short pos = 0;
         // Dropping the segment rows here makes the first addSegment call allocate a fresh 600-row
         // table.
         mapRows = null;
         menuTimer = 0;

         // A record is one count byte followed by that many shorts, so each record takes 1 + 2 *
         // count bytes; with count 7 the next record starts 15 bytes later.
         while(pos < data.length) {
            short start = pos;
            ++pos;
            int count;
            short[] raw = new short[count = data[start] & 255];

            for(int j = 0; j < count; ++j) {
               // Shorts are little-endian: bytes 0x34, 0x12 give 0x1234.
               raw[j] = (short)((data[pos] & 255) | ((data[pos + 1] & 255) << 8));
               pos += 2;
            }

            short[] fields = raw;
            int idx = 0;
            ++idx;
            short type = fields[0];
            ++idx;
            short id = fields[1];
            ++idx;
            short x = fields[2];
            ++idx;
            short y = fields[3];
            ++idx;
            short timer = fields[4];
            // Everything after the five fixed fields is passed on as params; a record must hold at
            // least five shorts, or the array size goes negative and the catch below ends the
            // load.
            short[] params = new short[fields.length - 5];

            for(int p = 0; p < params.length; ++p) {
               params[p] = fields[idx++];
            }

            Actor actor = null;
            Actor result;
            done: {
               switch (type) {
                  case 0:
                  case 19:
                     actor = Actor.playerActor = new PlayerUnit();
                     Actor.playerActor.initialize(196608, x, y, params[0] != 0, type);
                     break;
                  case 1:
                  case 37:
                     actor = new Actor(65537, type, x, y, params);
                     break;
                  case 4:
                     // A type-4 record with params[1] of 0 places nothing; unlisted params[1]
                     // values leave actor null.
                     if (params[1] == 0) {
                        result = null;
                        break done;
                     }

                     if (params[1] == 5 || params[1] == 13 || params[1] == 19 || params[1] == 33 || params[1] == 62 || params[1] == 80 || params[1] == 105 || params[1] == 119) {
                        actor = new Actor(65542, type, x, y, params);
                     } else if (params[1] == 116) {
                        actor = new Actor(66, type, x, y, params);
                     }
                     break;
                  case 5:
                  case 7:
                  case 8:
                  case 15:
                  case 16:
                  case 18:
                  case 22:
                  case 23:
                  case 24:
                  case 32:
                  case 33:
                     // Type 24 shares this case group but never creates an actor.
                     if (type == 24) {
                        result = null;
                        break done;
                     }

                     if (type == 7 && params[1] == 3) {
                        actor = new Actor(52, type, x, y, params);
                     } else {
                        actor = new Actor(-2147483648, type, x, y, params);
                     }

                     if (type == 5 && params[1] == 69) {
                        actor.bits |= 524704;
                     }
                     break;
                  case 6:
                     actor = new Actor(65543, type, x, y, params);
                     break;
                  case 9:
                     actor = new Actor(41, type, x, y, params);
                     break;
                  case 10:
                     actor = new Actor(42, type, x, y, params);
                     break;
                  case 11:
                     Actor ext = new Actor(65538, type, x, y, params);
                     actor = ext;
                     ext.bits |= 495;
                     break;
                  case 12:
                     ext = new Actor(44, type, x, y, params);
                     actor = ext;
                     ext.bits |= 32;
                     break;
                  case 13:
                     actor = new Actor(45, type, x, y, params);
                     break;
                  case 14:
                     actor = Actor.auxActor = new Actor(65539, type, x, y, params);
                     break;
                  case 17:
                     actor = new Actor(65547, type, x, y, params);
                     break;
                  case 20:
                     actor = new Actor(48, type, x, y, params);
                     break;
                  case 25:
                     actor = new Actor(50, type, x, y, params);
                     break;
                  case 26:
                     actor = new Actor(51, type, x, y, params);
                     break;
                  case 27:
                     ext = new Actor(53, type, x, y, params);
                     actor = ext;
                     ext.bits |= 480;
                     break;
                  case 28:
                     actor = new Actor(54, type, x, y, params);
                     break;
                  case 29:
                  case 31:
                  case 35:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  case 45:
                  case 46:
                  case 47:
                  case 48:
                  case 49:
                  case 50:
                  case 51:
                  case 52:
                  case 53:
                  case 54:
                  case 55:
                  case 56:
                  case 57:
                  case 58:
                  case 59:
                  case 60:
                  case 61:
                  case 62:
                  case 63:
                  case 64:
                  case 65:
                  case 66:
                  case 67:
                  case 68:
                  case 69:
                  case 70:
                  case 71:
                  case 72:
                  case 73:
                  case 74:
                  case 75:
                  case 76:
                  case 77:
                  case 78:
                  case 79:
                  case 80:
                  case 81:
                  case 82:
                  case 83:
                  case 84:
                  case 85:
                  case 86:
                  case 87:
                  case 88:
                  case 89:
                  case 90:
                  case 91:
                  case 92:
                  case 93:
                  case 94:
                  case 95:
                  case 96:
                  case 97:
                  case 98:
                  case 99:
                  default:
                     result = null;
                     break done;
                  case 30:
                     if (params[1] == 25) {
                        actor = new Actor(61, type, x, y, params);
                     } else {
                        actor = Actor.auxActor = new Actor(55, type, x, y, params);
                     }
                     break;
                  case 34:
                     actor = new Actor(62, type, x, y, params);
                     break;
                  case 36:
                     ext = new Actor(-2147483648, type, x, y, params);
                     actor = ext;
                     ext.bits |= 524704;
                     break;
                  case 38:
                     ext = new Actor(-2147483648, type, x, y, params);
                     actor = ext;
                     ext.bits |= 270336;
                     break;
                  case 39:
                     // Type 39 is rewritten to type 4, so it later takes sprite slot 4 and
                     // animMask bit 4 rather than 39.
                     actor = new Actor(67, 4, x, y, params);
                     type = 4;
                     break;
                  case 100:
                     {
                        int[] args;
                        // Path points are not actors; each row holds id, kind (0 or 1), the timer
                        // read as unsigned, x, y and the id of the next point, which buildSegments
                        // turns into an index.
                        addSegment(args = new int[]{id, 0, timer & '\uffff', x, y, params[0]});
                        result = null;
                     }
                     break done;
                  case 101:
                     {
                        int[] args;
                        addSegment(args = new int[]{id, 1, timer & '\uffff', x, y, params[0]});
                        result = null;
                     }
                     break done;
                  case 102:
                     actor = new Actor(37, -1, x, y, params);
                     break;
                  case 103:
                     actor = new Actor(38, -1, x, y, params);
                     break;
                  case 104:
                     actor = new Actor(39, -1, x, y, params);
                     break;
                  case 105:
                     // Region corners snapped to a 20-unit grid, in fixed point
                     colorGrid[regionCount] = new int[4];
                     colorGrid[regionCount][0] = (x + 10) / 20 * 20 << 8;
                     colorGrid[regionCount][1] = (y + 10) / 20 * 20 << 8;
                     colorGrid[regionCount][2] = (x + params[0] + 10) / 20 * 20 << 8;
                     colorGrid[regionCount][3] = (y + params[1] + 10) / 20 * 20 << 8;
                     ++regionCount;
                     result = null;
                     break done;
                  case 106:
                     actor = new Actor(40, type, x, y, params);
               }

               // Every case that falls through to here has to have set actor; the early exits
               // above all leave through break done.
               actor.setTimer(timer);
               if (isVisibleTile(currentLevel2) && actor.kind == 65537) {
                  actor.applyDefaults();
               }

               // The record id becomes the sort key that sortActors and findActor rely on.
               actor.order = id;
               AudioTileManager base = (AudioTileManager)actor;
               short slot = type;
               // Types without a sprite slot keep no layer. The long shift uses only the low six
               // bits of slot, so slots from 64 up would set the same bits as lower slots.
               if (type < sprites.length) {
                  base.layer = sprites[slot];
                  animMask |= 1L << slot;
               }

               result = actor;
            }

            Actor placed = result;
            if (result != null) {
               // Index numbers count only the actors that were actually created, so skipped
               // records leave no gaps.
               placed.index = actorIdCounter++;
            }
         }

         return;
      } catch (Exception e) {
         Exception err = e;
         e.printStackTrace();
      }
   }

   /**
    * Leaves the first actorCount2 actors in ascending order; findActor's binary search needs this
    * order.
    */
   private static void sortActors(int unused) {
      for(int outer = 0; outer < actorCount2 - 1; ++outer) {
         for(int inner = outer; inner < actorCount2; ++inner) {
            if (actors[outer].order > actors[inner].order) {
               Actor swap = actors[outer];
               actors[outer] = actors[inner];
               actors[inner] = swap;
            }
         }
      }

   }

   static int getTile(int x, int y) {
      // Cells outside the map read as tile 1. Inside it, the stored byte plus one is returned, so
      // 0 comes back only when the read fails.
      if (x >= 0 && x < designWidth && y >= 0 && y < bonusCount) {
         int index = x + y * designWidth;

         try {
            return tileData[index] + 1;
         } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
            return 0;
         }
      } else {
         return 1;
      }
   }

   /**
    * Shifts entries index to count - 1 up one place; the caller has to keep count below
    * list.length. An index out of range does nothing.
    */
   private static void insertActor(Actor[] list, Actor actor, int index, int count) {
      if (index >= 0 && index < list.length) {
         for(int k = count; k > index; --k) {
            list[k] = list[k - 1];
         }

         list[index] = actor;
      }
   }

   /**
    * Binary search by order. Capping hi at id assumes the orders are distinct and non-negative,
    * since then the actor at position i has order at least i.
    */
   public static Actor findActor(int id) {
      if (id < 0) {
         return null;
      } else {
         int hi = Math.min(actorCount2 - 1, id);
         int lo = 0;

         while(lo <= hi) {
            int mid = (lo + hi) / 2;
            int order;
            if ((order = actors[mid].order) > id) {
               hi = mid - 1;
            } else {
               if (order >= id) {
                  return actors[mid];
               }

               lo = mid + 1;
            }
         }

         return null;
      }
   }

   private static void addToDrawList(Actor actor) {
      // One slot is held back, so at most 199 actors are drawn; any more are reported and skipped.
      if (actorCount >= 199) {
         System.out.println("out of index: s_actorDrawList!");
      } else {
         for(int i = 0; i < actorCount; ++i) {
            Actor other = actors2[i];
            Actor incoming = actor;
            // The draw list is kept in ascending drawLayer order and, within a layer, descending
            // posX; a new actor goes before the first entry it should precede.
            if (actor.drawLayer == other.drawLayer ? incoming.posX >= other.posX : incoming.drawLayer < other.drawLayer) {
               insertActor(actors2, actor, i, actorCount);
               ++actorCount;
               return;
            }
         }

         insertActor(actors2, actor, actorCount, actorCount);
         ++actorCount;
      }
   }

   public static boolean isVisible(Actor actor) {
      // Flag 262144 hides an actor whatever its other flags are; 1073741824 forces it active.
      if ((((AudioTileManager)actor).flags & 262144) != 0) {
         return false;
      } else if ((((AudioTileManager)actor).flags & 1073741824) != 0) {
         return true;
      } else if ((((AudioTileManager)actor).flags & 2097152) != 0 && ((actor.mask & 2) != 0 || (((AudioTileManager)actor).flags & 4194304) != 0)) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean needsDraw(Actor actor) {
      if ((((AudioTileManager)actor).flags & 262144) != 0) {
         return false;
      } else if ((((AudioTileManager)actor).flags & Integer.MIN_VALUE) != 0) {
         return true;
      } else if ((((AudioTileManager)actor).flags & 2097152) == 0 && actor.kind != 44 || (actor.mask & 1) == 0 && (((AudioTileManager)actor).flags & 4194304) == 0) {
         if (actor.kind == 65547) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   private static void updateActors() {
      actorCount = 0;
      activeCount = 0;
      if (canFire) {
         // While the camera is locked and key 32768 is held, the task and item moves run until
         // brickH reaches brickW or ballX becomes 0. The loop always runs once, and the keys are
         // cleared afterwards so the hold does not fire again next frame.
         if (cameraLocked && hasKey(32768, true)) {
            animDone = true;

            do {
               runTaskBytecode();

               for(int idx = 39; idx >= 0; --idx) {
                  Actor actor;
                  if ((actor = itemList[idx]) != null) {
                     actor.move(frameTime);
                  }
               }
            } while(brickH < brickW && ballX != 0);

            if (animDone && bossObject != null) {
               removeActor(bossObject);
               bossObject = null;
            }

            stopTask();
            clearKeys(-1);
         } else {
            for(int idx = 39; idx >= 0; --idx) {
               Actor actor;
               if ((actor = itemList[idx]) != null) {
                  actor.prepareFrame();
                  if (needsDraw(actor)) {
                     addToDrawList(actor);
                  }
               }
            }
         }
      }

      for(int idx = 0; idx < actorCount2; ++idx) {
         Actor actor;
         if ((actor = actors[idx]) != null) {
            actor.prepareFrame();
            if (needsDraw(actor)) {
               addToDrawList(actor);
            }

            if ((((AudioTileManager)actor).flags & 262144) == 0 && isVisible(actor)) {
               Actor active = actor;
               // Capped at 399 so activeActors keeps a spare slot; any more are reported and skip
               // this frame's update.
               if (activeCount < 399) {
                  activeActors[activeCount] = active;
                  ++activeCount;
               } else {
                  System.out.println("Active Actors number overstep MAX_ACTIVE_ACTOR!");
               }
            }
         }
      }

      int idx;
      Actor actor;
      // Kind -2147483648 actors think only after every other active actor has thought this frame.
      for(idx = 0; idx < activeCount; ++idx) {
         if ((actor = activeActors[idx]).kind != -2147483648) {
            actor.think();
         }
      }

      for(idx = 0; idx < activeCount; ++idx) {
         if ((actor = activeActors[idx]).kind == -2147483648) {
            actor.think();
         }
      }

      for(idx = 0; idx < activeCount; ++idx) {
         // Kinds 42, 43, 47 and 57, and the player in state 7, are not moved. In state 7 the
         // player still gets onStep.
         if ((activeActors[idx] != Actor.playerActor || activeActors[idx].state != 7) && activeActors[idx].kind != 42 && activeActors[idx].kind != 43 && activeActors[idx].kind != 47 && activeActors[idx].kind != 57) {
            activeActors[idx].move(frameTime);
            if (activeActors[idx] == Actor.playerActor) {
               Actor.playerActor.onEnd();
               Actor.playerActor.onStep();
            }
         } else if (activeActors[idx] == Actor.playerActor) {
            Actor.playerActor.onStep();
         }
      }

      // Gauge state 2 fills by 4 per frame until 100 and then becomes 1; state 3 drains until 0
      // and then becomes 0. Afterwards the value is held within 0 to 100.
      switch(gaugeD) {
      case 2:
         if (gaugeE < 100) {
            gaugeE += 4;
         } else {
            gaugeD = 1;
         }
         break;
      case 3:
         if (gaugeE > 0) {
            gaugeE -= 4;
         } else {
            gaugeD = 0;
         }
      }

      if (gaugeE < 0) {
         gaugeE = 0;
      }

      if (gaugeE > 100) {
         gaugeE = 100;
      }

   }

   /**
    * Applies lo first, so when lo is greater than hi the result is hi.
    */
   private static int clamp(int value, int lo, int hi) {
      int max;
      int min;
      return min = Math.min(max = Math.max(value, lo), hi);
   }

   /**
    * Camera speed per frame from the remaining distance: 100 moves 22, 30 moves 16, 10 moves 8, 3
    * moves 1, and -10 moves -8. Any non-zero gap still moves at least 1, so the camera always
    * arrives.
    */
   private static int easeStep(int delta) {
      int sign;
      if (delta > 0) {
         sign = 1;
      } else if (delta == 0) {
         sign = 0;
      } else {
         sign = -1;
      }

      int step;
      if ((step = delta * sign) > 44) {
         step = 22;
      } else if (step >= 22) {
         step = 16;
      } else if (step >= 6) {
         step = step * 70 / 100 + 1;
      } else if (step > 1) {
         step = 1;
      }

      return step * sign;
   }

   private static void updateCamera(boolean snap) {
      int tilt = 46;
      int offset = 0;
      int targetY = Actor.playerActor.posY;
      int targetX;
      if (hitX == 0) {
         hitX = 0;
         if (Actor.partnerActor != null && Actor.partnerActor.state != 0 && GameBase.absDiff(Actor.playerActor.posX - Actor.partnerActor.posX) > GameBase.getViewWidth() / 5 << 8) {
            // When the partner is far away, the target is weighted one fifth player and four
            // fifths partner. Player at 0 and partner at 5000 give 4000; the vertical target is
            // the midpoint.
            targetX = Actor.playerActor.posX / 5 + (Actor.partnerActor.posX << 2) / 5;
            targetY = (Actor.playerActor.posY >> 1) + (Actor.partnerActor.posY >> 1);
         } else {
            targetX = Actor.playerActor.posX;
         }
      } else {
         startShake(0, 3, 4);
         // After three frames of recoil the focus moves back toward the player by the player's
         // speed plus 6656 each frame, and is released once within 6656.
         if ((hitY += frameTime) > 3 * frameTime) {
            if (hitX - Actor.playerActor.posX < 0) {
               hitX = hitX + Actor.playerActor.velX + 6656;
            }

            if (hitX - Actor.playerActor.posX > 0) {
               hitX = hitX + Actor.playerActor.velX - 6656;
            }
         }

         targetX = hitX;
         if (Math.abs(hitX - Actor.playerActor.posX) <= 6656 && hitY > 3 * frameTime) {
            hitX = 0;
         }
      }

      int step = 1;
      int keyMask = 16416;
      if (((0x4020 & heldKeys) == 0 ? 1 : 0) != 0) {
         hasWon = false;
      }

      int targetOffset;
      if (Actor.playerActor.state == 2) {
         if (Actor.playerActor.speeds[0] < 0) {
            tilt = -46;
         }

         // Look-ahead grows with speed: tilt 46 at a speed of 5120 shifts the view by 46 pixels,
         // negated when facing left.
         targetOffset = tilt * Actor.playerActor.speedScale / 5120;
      } else {
         if ((((AudioTileManager)Actor.playerActor).flags & 1) != 0) {
            tilt = -46;
         }

         targetOffset = tilt * Math.abs(Actor.playerActor.velX) / 5120;
      }

      // The look-ahead moves 4 pixels per frame and snaps once within 4, so it never oscillates
      // around the target.
      if (cameraLag != targetOffset) {
         if (cameraLag < targetOffset) {
            cameraLag += 4;
         }

         if (cameraLag > targetOffset) {
            cameraLag -= 4;
         }

         if (Math.abs(cameraLag - targetOffset) <= 4) {
            cameraLag = targetOffset;
         }
      }

      // Positions are 8-bit fixed point; shifting right by 8 gives pixels, centred on the canvas.
      int camX = (targetX >> 8) - (canvasWidth >> 1) + cameraLag + bonusX;
      int camY = (targetY >> 8) - (canvasHeight >> 1) + bonusY;
      // With no shake on levels outside the special tile sets, or when snap is asked for, the
      // camera jumps straight to the target without clamping.
      if (shakeTime <= 0 && !isVisibleTile(currentLevel2) && !isSpecialTile(currentLevel2) || snap || isSolidSpecial(currentLevel2) && Actor.auxActor != null && Actor.auxActor.state == 19) {
         cameraX = camX;
         cameraY = camY;
      } else {
         int a1 = clamp(camX, levelX, limitLeft);
         int a2 = clamp(camY, levelY, limitTop);
         // These player types follow the clamped target exactly; all others ease toward it.
         if (Actor.playerActor.getType() != 9 && Actor.playerActor.getType() != 6 && (Actor.playerActor.getType() < 43 || Actor.playerActor.getType() > 51)) {
            cameraX += easeStep(a1 - cameraX);
            cameraY += easeStep(a2 - cameraY);
         } else {
            cameraX = a1;
            cameraY = a2;
         }
      }

      if (shakeTime > 0) {
         --shakeTime;
      }

   }

   public static void startShake(int amountX, int rate, int duration) {
      ammo = 0;
      // The duration is given in frames and stored scaled by frameTime.
      shakeDuration = duration * frameTime;
      shakeAmountX = amountX;
      fireRate = rate;
      vibrate(300);
   }
   
   private static void buildSegments() {
       // Resolve each segment's next-id link into an index into mapRows
       for (int seg = 0; seg < menuTimer; seg++) {
           if (mapRows[seg][5] != -1) {
               int parent = -1;
               for (int other = 0; other < menuTimer; other++) {
                   if (mapRows[other][0] == mapRows[seg][5]) {
                       parent = other;
                       break;
                   }
               }
               mapRows[seg][5] = parent;
           }
       }

       for (int seg = 0; seg < menuTimer; seg++) {
           // Only kind-0 rows start a path. The points are collected from the row after the head,
           // so the head's own x and y are never stored.
           if (mapRows[seg][1] == 0) {
               int count = 0;
               int extra = 0;
               for (int walk = seg; mapRows[walk][5] != -1; walk = mapRows[walk][5]) {
                   count++;
               }
               // Layout: 6 header ints, then count x,y pairs, count - 1 directions and count - 1
               // timers. For count 3 that is 6 + 6 + 2 + 2 = 16 ints.
               int length = 6 + (count << 1) + (count - 1);
               length = length + (count - 1);
               Actor.segmentData[Actor.segmentCount] = new int[length];
               int[] data = Actor.segmentData[Actor.segmentCount];
               data[0] = mapRows[seg][2];
               data[1] = count - 1;
               int pos = 6;
               int cur = mapRows[seg][5];
               for (int n = 0; n < count; n++) {
                   data[pos++] = mapRows[cur][3] << 8;
                   data[pos++] = mapRows[cur][4] << 8;
                   cur = mapRows[cur][5];
               }
               for (int k = mapRows[seg][5]; k != -1 && mapRows[k][5] != -1; k = mapRows[k][5]) {
                   int next;
                   if ((next = mapRows[k][5]) != -1) {
                       int x1 = mapRows[k][3];
                       int y1 = mapRows[k][4];
                       int x2 = mapRows[next][3];
                       int y2 = mapRows[next][4];
                       data[pos++] = Actor.directionOf(x1 - x2, y1 - y2) << 8;
                   }
               }

               int tail;
               // A head with no next row fills a slot but does not advance segmentCount, so the
               // next path overwrites it.
               if ((tail = mapRows[seg][5]) != -1) {
                   while (mapRows[tail][5] != -1) {
                       data[pos++] = mapRows[tail][2];
                       tail = mapRows[tail][5];
                   }

                   int index = Actor.segmentCount;
                   int[] bounds;
                   (bounds = Actor.segmentData[index])[2] = Integer.MAX_VALUE;
                   bounds[3] = Integer.MAX_VALUE;
                   bounds[4] = 0;
                   bounds[5] = 0;
                   int pointCount = Actor.getPointCount(index);
                   for (int p = 6; p < (pointCount << 1) + 2 + 6; p += 2) {
                       int px = bounds[p];
                       int py = bounds[p + 1];
                       if (px < bounds[2]) {
                           bounds[2] = px;
                       }
                       if (px > bounds[4]) {
                           bounds[4] = px;
                       }
                       if (py < bounds[3]) {
                           bounds[3] = py;
                       }
                       if (py > bounds[5]) {
                           bounds[5] = py;
                       }
                   }

                   bounds[2] -= 15360;
                   bounds[4] += 15360;
                   bounds[3] -= 15360;
                   bounds[5] += 15360;
                   Actor.segmentCount++;
               }
           }
       }

       // The raw rows are only needed until the paths are built.
       mapRows = null;
       menuTimer = 0;
   }

   protected final void keyPressed(int keyCode) {
      blinkTime |= keyToMask(keyCode);
   }

   protected final void keyRepeated(int keyCode) {
   }

   protected final void keyReleased(int keyCode) {
      int[] digits = inputDigits;
      int slot = inputLength;
      int key = keyCode;
      // The last 32 releases are kept as key code minus 48, written round in a ring that wraps to
      // slot 0.
      digits[slot] = keyCode - 48;
      if (keyCode == 35) {
         hashPressed = true;
      }

      if (++inputLength >= inputDigits.length) {
         inputLength = 0;
      }

      int mask = keyToMask(keyCode);
      // Releasing a held key clears its press bit; otherwise the release is recorded in
      // blinkCount.
      if ((heldKeys & mask) != 0) {
         blinkTime &= ~mask;
      } else {
         blinkCount |= mask;
      }

   }

   private static int keyToMask(int keyCode) {
      // Negative codes are folded to positive ones, so -7 and 7 map to the same bit.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case -7:
      case 7:
         return 65536;
      case -6:
      case 6:
         return 32768;
      case -5:
      case 5:
         return 16384;
      case -4:
      case 4:
         return 8192;
      case -3:
      case 3:
         return 4096;
      case -2:
      case 2:
         return 2048;
      case -1:
      case 1:
         return 1024;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   public static boolean anyKeyPressed(boolean flag) {
      if (pressedKeys != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasKey(int mask, boolean held) {
      if (held) {
         if ((mask & heldKeys) != 0) {
            return true;
         } else {
            return false;
         }
      } else if ((mask & pressedKeys) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static void clearKeys(int mask) {
      heldKeys &= ~mask;
      pressedKeys &= ~mask;
      blinkTime &= ~mask;
   }

   private static void addSegment(int[] segment) {
      // The table is created on first use after loadScript has reset it; rows past 600 are
      // reported and dropped.
      if (mapRows == null) {
         mapRows = new int[600][];
         menuTimer = 0;
      }

      if (menuTimer < mapRows.length) {
         mapRows[menuTimer++] = segment;
      } else {
         System.out.println("_segment_raw_data out of index!! ");
      }

   }
}
