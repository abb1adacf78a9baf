import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Thresholds {
	private static int screenState;
	private static boolean screenPaused;
	private static boolean screenReady;
	public static int frameCount;
	static int canvasWidth, canvasHeight;
	static int lives2;
	static int cameraX, cameraY;
	public static int limitLeft, limitTop;
	public static int levelX, levelY;
	private static int lastIndex;
	private static int eventFlags;
	static Actor activeSprite;
	private static int movePhase;
	private static int currentLevel = -1, lastEvent = -1;
	private static int gameTimer;
	public static boolean demoMode = false;
	private static boolean redrawPending;
	public static Animation[] sprites;
	private static Animation[] layers;
	private static AudioTileManager[] effects;
	private static byte[] mapData;
	/**
	 * Evaluates to 8: the digits after the slash in "/8". Resource labels are "/" followed by this
	 * base plus the level's tile index.
	 */
	private static int maxLines = Integer.parseInt("/8".substring("/8".indexOf(47) + 1, "/8".length()));
	private static byte[] bufferA;
	private static byte[] bufferB;
	private static byte[] bufferC;
	private static byte[] bufferD;
	private static byte[] bufferE;
	private static byte[] bufferF;
	public static int currentLevel2;
	public static Actor[] actors;
	public static int actorCount2;
	private static int[] savedState;
	private static int[][] gridCells;
	private static int gridWidth;
	private static int gridHeight;
	private static short[] savedSpawns = new short[1500];
	private static int lastTile = -1;
	private static int removedCount;
	private static short[] removedIds = new short[1500];
	private static int lastTileCheck = 0;
	public static int hitX = 0;
	public static int[][] colorGrid;
	private static int regionCount;
	private static String inputBuffer = "";
	private static int[] inputDigits = new int[32];
	private static boolean hashPressed = false;
	private static int cheatMask;
	private static int inputLength;
	private static String[] cheatCodes = { "00", "01", "99", "98", "03", "09" };
	private static byte[] extraData;
	static boolean canFire;
	private static boolean cameraLocked;
	private static int brickX, brickY, brickW, brickH;
	private static int ballX, ballY;
	private static int camX, camY;
	private static int camTargetX, camTargetY, camSteps;
	static Actor[] itemList;
	private static int[] animBases;
	private static boolean animDone = false;
	private static boolean cameraMoving = false;
	private static int bossHp = 0;
	private static Actor bossObject = null;
	private static int bossAnimFrame = 0;
	private static boolean bossActive = false;
	private static boolean aimed = false;
	private static int fadeLevel3;
	private static int fadeMode;
	private static int fadeTarget;
	private static int gaugeD;
	private static int gaugeE;
	private static long deadline = 0L;
	private static int[][] defaultSlots = { { -1, 0 }, { -1, 0 }, { -1, 0 } };

	static final int findRegion(Actor actor) {
		for (int index = 0; index < regionCount; index++) {
			if (Actor.inRegion(actor.posX, actor.posY, colorGrid[index])) {
				return index;
			}
		}
		return -1;
	}

	static boolean debugOn = false;

	private static void drawDebugOverlay() {
		if (hashPressed) {
			inputBuffer = "";
			// The last entered digit is dropped from the buffer, so the code is built from all
			// digits except the final one.
			for (int index = 0; index < inputLength - 1; index++) {
				inputBuffer = inputBuffer + Integer.toString(inputDigits[index]);
			}
			inputLength = 0;
			hashPressed = false;
		}
		for (int index = 0; index < cheatCodes.length; index++) {
			if (inputBuffer.equals(cheatCodes[index])) {
				// A matching code toggles its bit rather than setting it, so entering the same
				// code twice turns the feature off again. The bit number is the code's position in
				// cheatCodes.
				cheatMask ^= 1 << index;
				inputBuffer = "";
			}
		}
		if (isCheatActive(2)) {
			Graphics graphics;
			(graphics = GameBase.graphics).setColor(0);
			graphics.fillRect(0, 0, canvasWidth, 24);
			graphics.setColor(16711680);
			// Uses a frame time of at least 1 to avoid dividing by zero. The result is rounded to
			// the nearest whole number: 30 ms gives 33, and 45 ms gives 22.
			int max = Math.max(1, GameBase.frameTime);
			graphics.drawString("fps: " + (1000 / max + (1000 % max >= max / 2 ? 1 : 0)), 2, 2, 0);
		}
		if (isCheatActive(3)) {
			Graphics graphics = GameBase.graphics;
			long total = Runtime.getRuntime().totalMemory() / 1024L;
			long free = Runtime.getRuntime().freeMemory() / 1024L;
			graphics.drawString("U:" + (total - free) + " T:" + total + " F:" + free, canvasWidth - 2, 2, 24);
		}
	}

	public static final boolean isCheatActive(int bit) {
		return (cheatMask & 1 << bit) != 0;
	}

	public static void saveState() {
		lastTile = currentLevel2;
		gridWidth = 0;
		// At most 1500 saveable actors and 1500 removed ids can be stored. Larger counts overflow
		// these arrays.
		gridCells = new int[1500][];
		for (int index = 0; index < actorCount2; index++) {
			if (actors[index].isSaveable()) {
				gridCells[gridWidth] = actors[index].getSavedData();
				gridWidth++;
			}
		}
		for (int index = 0; index < removedCount; index++) {
			savedSpawns[index] = removedIds[index];
		}
		gridHeight = removedCount;
		// Slot meanings: 0 is movePhase, 1 and 2 are the camera, 3 is lastIndex, 4 is eventFlags,
		// 5 and 7 are the level origin, 6 and 8 are the limits, and 9 is 0 when action flag 2 was
		// set. restoreState reads the same slots.
		savedState = null;
		(savedState = new int[10])[0] = movePhase;
		savedState[1] = cameraX;
		savedState[2] = cameraY;
		savedState[3] = lastIndex;
		savedState[4] = eventFlags;
		savedState[6] = limitLeft;
		savedState[8] = limitTop;
		savedState[5] = levelX;
		savedState[7] = levelY;
		savedState[9] = PlayerUnit.hasActionFlag(2) ? 0 : 1;
		playSample(1, 21, false);
	}

	private static void clearSavedState() {
		gridCells = null;
		removedCount = 0;
		gridWidth = 0;
		gridHeight = 0;
		savedState = null;
		deadline = 0L;
	}

	static void releaseActiveSprite() {
		if (activeSprite != null) {
			activeSprite.speedX = 0;
			activeSprite.release();
			activeSprite = null;
		}
		hitX = 0;
	}

	static void restoreState() {
		resetDefaultSlots();
		releaseActiveSprite();
		loadScript(mapData);
		sortActors(0);
		// Saved actor data is reapplied only when restoring into the same level it was saved from.
		// Otherwise the freshly loaded script state stands.
		if (lastTile == currentLevel2 && gridCells != null) {
			for (int index = 0; index < gridHeight; index++) {
				removedIds[index] = savedSpawns[index];
			}
			removedCount = gridHeight;
			for (int index = 0; index < actorCount2; index++) {
				int index2 = 0;
				while (index2 < gridWidth) {
					// Matches saved records by actor id, stored in element 0. Actors of type 53
					// are never restored from a save.
					if (gridCells[index2][0] != actors[index].id || actors[index].type == 53) {
						index2++;
					} else {
						actors[index].restoreData(gridCells[index2]);
						if (actors[index] == Actor.player) {
							actors[index].params[20] = 40000;
							actors[index].speedX = 0;
							actors[index].palette = 0;
							actors[index].setAnim(0, 0);
						}
						break;
					}
				}
				// Actors that were removed before the save are removed again after the script
				// reload recreates them.
				for (int index3 = 0; index3 < removedCount; index3++) {
					if (removedIds[index3] == actors[index].id) {
						removeActor(actors[index]);
						break;
					}
				}
			}
			movePhase = savedState[0];
			cameraX = savedState[1];
			cameraY = savedState[2];
			lastIndex = savedState[3];
			eventFlags = savedState[4];
			limitLeft = savedState[6];
			limitTop = savedState[8];
			levelX = savedState[5];
			levelY = savedState[7];
			if (savedState[9] == 0) {
				Actor.player.startIdle();
			} else {
				Actor.player.startRun();
			}
		}
		updateActors();
		PlayerUnit.clearTarget();
		PlayerUnit.suspended = false;
		updateCamera(true);
		demoMode = false;
		stopChannel(0);
		startChannel(0);
	}

	private static void loadCurrentTask() {
		clearSavedState();
		restoreState();
		// When the current level's tile type is set, both layers are reloaded with variant 1 and
		// priority 0. Event 30 loads variant 2 with priority 1 and different sprite priorities.
		if (getTileType(currentLevel2)) {
			AudioTileManager.activateLayer(0);
			AudioTileManager.activateLayer(1);
			int levelIndex = getTileIndex(currentLevel2);
			GameBase.setLabel("/" + (maxLines + levelIndex));
			layers[0] = loadSprite(0, 1, false, false);
			layers[1] = loadSprite(1, 1, false, false);
			GameBase.resetAudio();
			layers[1].setPriority(0);
			layers[0].setPriority(0);
			AudioTileManager.initTiles(canvasWidth, canvasHeight, 20, 20);
			effects[0] = new AudioTileManager();
			AudioTileManager.createLayer(0, bufferA, bufferB, bufferC, layers[0], false, 16, 0, 0);
			effects[1] = new AudioTileManager();
			AudioTileManager.createLayer(1, bufferD, bufferE, bufferF, layers[1], false, 16, 0, 0);
			Actor.player.startIdle();
			sprites[15].setPriority(0);
			sprites[16].setPriority(0);
			stopChannel(0);
		}
		demoMode = false;
	}

	private static void resetDefaultSlots() {
		defaultSlots = new int[][] { { -1, 0 }, { -1, 0 }, { -1, 0 } };
	}

	static boolean startTask(int taskIndex) {
		String message = "StartTask(" + taskIndex + ")";
		System.out.println(message);
		if (!canFire) {
			canFire = true;
			animDone = false;
		}
		// A negative index only resets the camera-move and position state and starts nothing.
		// canFire is still set above.
		if (taskIndex < 0) {
			brickX = -1;
			camTargetX = 0;
			camTargetY = 0;
			camSteps = 0;
			return false;
		}
		// each task is stored as a length followed by its bytes; skip to the requested one
		brickX = 0;
		brickY = 1;
		brickW = GameBase.readShort(extraData, brickY);
		while (brickX < taskIndex) {
			brickX++;
			brickY += 2 + brickW;
			brickW = GameBase.readShort(extraData, brickY);
		}
		brickY += 2;
		message = "TaskLength: " + brickW + " bytes";
		System.out.println(message);
		// Converts brickW from a length to an absolute end offset. From here on, brickH runs from
		// brickY up to brickW.
		brickW += brickY;
		brickH = brickY;
		ballX = 0;
		ballY = 0;
		camTargetX = 0;
		camTargetY = 0;
		camSteps = 0;
		itemList = new Actor[40];
		animBases = new int[32];
		// Camera positions are kept in 8.8 fixed point. Script coordinates are shifted the same
		// way in MoveTo, SetPos and the destination point.
		camX = cameraX << 8;
		camY = cameraY << 8;
		cameraLocked = false;
		return true;
	}

	static void stopTask() {
		// Calling this repeatedly is harmless. Only the first call after a start clears the task
		// state.
		if (!canFire) {
			return;
		}
		System.out.println("StopTask()");
		canFire = false;
		itemList = null;
		animBases = null;
		cameraLocked = false;
		movePhase = 0;
	}

	// Runs the current task script until it waits, blocks or reaches its end.
	private static void runTaskBytecode() {
		int arg2, arg0, arg1;
		// Ends the task only when every instruction has run and no wait is pending, so a trailing
		// Wait still counts down before stopTask.
		if (brickH == brickW && ballY == 0) {
			stopTask();
			return;
		}
		if (camSteps > 0) {
			// Each frame covers 1/camSteps of the remaining distance, so the camera reaches the
			// target exactly when camSteps hits zero. For example, camX 0, target 1000 and 4 steps
			// give 250, 500, 750, then 1000.
			camX = ((camSteps - 1) * camX + camTargetX) / camSteps;
			camY = ((camSteps - 1) * camY + camTargetY) / camSteps;
			camSteps--;
		}
		for (int index = 0; index < 40; index++) {
			Actor item;
			if ((item = itemList[index]) != null && (((AudioTileManager) item).flags & 0x20000000) == 0) {
				item.tick(GameBase.frameTime);
				item.advance();
				if ((((AudioTileManager) item).flags & 0x8000000) != 0 && item.isAnimFinished()) {
					item.resetAnim();
					item.phase = 0;
					item.lastFrame = 0;
				}
			}
		}
		do {
			// While a boss sequence is aimed and running, each expired wait is refilled from
			// bossHp. This keeps the script parked until cameraMoving is cleared or animDone is
			// set.
			if (cameraMoving && ballY <= 0 && aimed && !animDone) {
				ballY = bossHp;
			}
			// A pending wait uses up this whole frame. No instruction runs until ballY is back to
			// zero.
			if (ballY > 0) {
				ballY--;
				return;
			}
			if (cameraMoving) {
				cameraMoving = false;
				aimed = false;
			}
			if (brickH >= brickW) {
				return;
			}
			int startPos = brickH;
			byte opcode;
			opcode = extraData[brickH++];
			ballX++;
			switch (opcode) {
				case 11: // Camera.MoveTo
				{
					arg1 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					arg2 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					arg0 = extraData[brickH++] & 0xff;
					String message = "Camera.MoveTo(" + arg1 + ", " + arg2 + ", " + arg0 + ");";
					System.out.println(message);
					camTargetX = arg1 << 8;
					camTargetY = arg2 << 8;
					// A step count of zero snaps the camera at once. Otherwise it glides over arg0
					// frames.
					if (arg0 == 0) { // zero steps: jump immediately
						camX = camTargetX;
						camY = camTargetY;
					}
					camSteps = arg0;
					break;
				}
				case 21: // Sprite.New
				{
					arg0 = extraData[brickH++] & 0xff;
					arg2 = extraData[brickH++] & 0xff;
					int spriteId = extraData[brickH++] & 0xff;
					arg1 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					int posY = GameBase.readShort(extraData, brickH);
					brickH += 2;
					int type = extraData[brickH++] & 0xff;
					String message = "Sprite[" + arg0 + "].New(" + arg2 + ", " + spriteId + ", " + arg1 + ", " + posY + ", " + type + ");";
					System.out.println(message);
					itemList[arg0] = new Actor(spriteId, arg1, posY, type);
					break;
				}
				case 22: // Sprite.Delete
				{
					arg0 = extraData[brickH++] & 0xff;
					String message = "Sprite[" + arg0 + "].Delete();";
					System.out.println(message);
					itemList[arg0] = null;
					break;
				}
				case 23: { // Sprite.AddFlags
					arg0 = extraData[brickH++] & 0xff;
					arg1 = GameBase.readInt(extraData, brickH);
					brickH += 4;
					String message = "Sprite[" + arg0 + "].AddFlags(0x" + Integer.toHexString(arg1) + ");";
					System.out.println(message);
					((AudioTileManager) itemList[arg0]).flags |= arg1;
					break;
				}
				case 24: { // Sprite.RemoveFlags
					arg0 = extraData[brickH++] & 0xff;
					arg1 = GameBase.readInt(extraData, brickH);
					brickH += 4;
					String message = "Sprite[" + arg0 + "].RemoveFlags(0x" + Integer.toHexString(arg1) + ");";
					System.out.println(message);
					((AudioTileManager) itemList[arg0]).flags &= ~arg1;
					break;
				}
				// The value 255 is a "none" marker. When both are none, progress goes back to 0
				// and the sprite animates normally. Otherwise a fixed frame is pinned and progress
				// is set to -1.
				case 25: { // Sprite.SetModule, 255 means none
					arg0 = extraData[brickH++] & 0xff;
					arg2 = extraData[brickH++] & 0xff;

					if (arg2 == 255) {
						arg2 = -1;
					}
					arg1 = extraData[brickH++] & 0xff;
					if (arg1 == 255) {
						arg1 = -1;
					}
					String message = "Sprite[" + arg0 + "].SetModule(" + arg2 + ", " + arg1 + ");";
					System.out.println(message);
					if (arg2 < 0 && arg1 < 0) {
						((AudioTileManager) itemList[arg0]).progress = 0;
					} else {
						itemList[arg0].setAnim(arg2, 0);
						itemList[arg0].setFrame(arg1);
						((AudioTileManager) itemList[arg0]).progress = -1;
					}
					break;
				}
				case 26: { // Sprite.SetAnim
					arg0 = extraData[brickH++] & 0xff;
					arg1 = extraData[brickH++] & 0xff;
					String message = "Sprite[" + arg0 + "].SetAnim(" + arg1 + ");";
					System.out.println(message);
					itemList[arg0].setAnim(arg1, 0);
					break;
				}
				case 27: { // Sprite.SetAnimEx
					arg0 = extraData[brickH++] & 0xff;
					arg1 = extraData[brickH++] & 0xff;
					arg2 = extraData[brickH++] & 0xff;
					String message = "Sprite[" + arg0 + "].SetAnimEx(" + arg1 + ", " + arg2 + ");";
					System.out.println(message);
					// The animation number is relative to the base set for slot arg2 by
					// SetAnimBase.
					itemList[arg0].setAnim(arg1 + animBases[arg2], 0);
					break;
				}
				case 29: { // Sprite.ApplyAnimOff
					arg0 = extraData[brickH++] & 0xff;
					String message = "Sprite[" + arg0 + "].ApplyAnimOff();";
					System.out.println(message);
					itemList[arg0].resetAnim();
					break;
				}
				case 30: { // Sprite.SetPos
					arg0 = extraData[brickH++] & 0xff;
					arg1 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					arg2 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					String message = "Sprite[" + arg0 + "].SetPos(" + arg1 + ", " + arg2 + ");";
					System.out.println(message);
					itemList[arg0].posX = arg1 << 8;
					itemList[arg0].posY = arg2 << 8;
					break;
				}
				case 31: { // destination point
					arg0 = extraData[brickH++] & 0xff;
					arg1 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					arg2 = GameBase.readShort(extraData, brickH);
					brickH += 2;
					// The params array is created on first use, so a destination can be set on a
					// sprite that has none.
					if (itemList[arg0].params == null) {
						itemList[arg0].params = new int[2];
					}
					itemList[arg0].params[0] = arg1 << 8;
					itemList[arg0].params[1] = arg2 << 8;
					break;
				}
				case 0x21: { // Sprite.SetPalette
					arg0 = extraData[brickH++] & 255;
					arg1 = extraData[brickH++] & 255;
					String message = "Sprite[" + arg0 + "].SetPalette(" + arg1 + ");";
					System.out.println(message);
					itemList[arg0].palette = arg1;
					break;
				}
				case 0x29: { // WaitEndAnim: repeat this instruction until the animation ends
					arg0 = extraData[brickH++] & 0xff;
					String message = "WaitEndAnim(" + arg0 + ");";
					System.out.println(message);
					if (itemList[arg0].isAnimFinished() || animDone) {
						break;
					}
					// Rewinds to this opcode byte and undoes the instruction count, so the same
					// WaitEndAnim runs again next frame. animDone forces it through.
					brickH = startPos;
					ballX--;
					return;
				}
				case 42: { // Wait, in frames
					arg0 = extraData[brickH++] & 0xff;
					String message = "Wait(" + arg0 + ");";
					System.out.println(message);
					ballY = arg0;
					break;
				}
				case 43: { // Event
					arg0 = extraData[brickH++] & 0xff;
					arg1 = extraData[brickH++] & 0xff;
					String message = "Event(" + arg0 + ", " + arg1 + ");";
					System.out.println(message);
					int eventValue = arg1;
					int eventType = arg0;
					message = "TriggerEvent(" + eventType + ", " + eventValue + ")...";
					System.out.println(message);
					switch (eventType) {
						case 0:
							switch (eventValue) {
								case 0:
									PlayerUnit.pendingIndex = 0;
									PlayerUnit.pendingCount = 0;
									break;
								case 1:
									PlayerUnit.pendingIndex = 294910;
									PlayerUnit.pendingCount = -1;
									clearKeys(-1);
									Actor.player.setActive(0, true);
									break;
								case 2:
									((AudioTileManager) Actor.player).flags &= ~0x800000;
									break;
								case 3:
									((AudioTileManager) Actor.player).flags |= 0x800000;
									break;
								case 4:
									PlayerUnit.pendingIndex = 0;
									((AudioTileManager) Actor.player).flags &= ~0x800000;
									break;
								case 5:
									Actor.player.lockInput();
									break;
								case 6:
									Actor.player.unlockInput();
									break;
							}
							break;
						case 4:
							switch (eventValue) {
								case 0:
									fadeMode = 0;
									fadeTarget = fadeLevel3 = 0;
									debugOn = false;
									break;
								case 1:
									fadeMode = 1;
									fadeTarget = fadeLevel3 = 70;
									debugOn = true;
									break;
								case 2:
									fadeMode = 2;
									fadeTarget = 70;
									debugOn = true;
									break;
								case 3:
									fadeMode = 3;
									fadeTarget = 70;
									debugOn = false;
									break;
								case 4:
									fadeMode = 4;
									fadeTarget = fadeLevel3 = 35;
									debugOn = true;
									break;
								case 5:
									fadeMode = 5;
									fadeTarget = 35;
									debugOn = true;
									break;
								case 6:
									fadeMode = 3;
									fadeTarget = 35;
									debugOn = false;
									break;
								default:
									break;
							}
							break;
						case 3: {
							int target = eventValue;
							Actor actor;
							if ((actor = findActor(eventValue)) != null) {
								actor.trigger();
							}
							break;
						}
						case 6: {
							int target = eventValue;
							Actor actor;
							if ((actor = findActor(eventValue)) != null) {
								actor.deactivate();
							}
							break;
						}
						case 12:
							gaugeD = 1;
							gaugeE = 80;
							break;
						case 13:
							gaugeD = 3;
							break;
						case 14:
							gaugeD = 2;
							break;
						case 2:
							movePhase = eventValue;
							hitX = 0;
							lastTileCheck = 0;
							break;
						case 10:
							PlayerUnit.copyPositionFrom(eventValue);
							break;
						case 21:
							Actor.applyEvent(eventValue);
							break;
						case 19:
							if (eventValue == 0) {
								cameraLocked = false;
								setIcons(-1, -1, true);
							} else if (eventValue == 1) {
								cameraLocked = true;
								setIcons(-1, 44, true);
							}
							break;
						case 18:
							if (eventValue == 0) {
								Actor.player.params[19] = 1;
							} else if (eventValue == 1) {
								Actor.player.params[19] = 0;
							}
							break;
						case 7: {
							int target = eventValue;
							Actor actor;
							if ((actor = findActor(eventValue)) != null) {
								removeActor(actor);
							}
							break;
						}
						case 20:
							if (eventValue == 0) {
								debugOn = false;
							} else if (eventValue == 1) {
								debugOn = true;
							}
							break;
						case 22:
							startShake(0, 3, eventValue);
							break;
						case 23:
							Actor.player.setCooldown(eventValue);
							break;
						case 24:
							setupDialog(1, eventValue);
							break;
						case 25:
							setupDialog(2, eventValue);
							break;
						case 31:
							setupDialog(3, eventValue);
							break;
						case 26:
							ballY = eventValue;
							bossHp = eventValue;
							cameraMoving = true;
							break;
						case 27:
							if (bossObject != null) {
								bossActive = true;
								bossObject.velocityX = -bossObject.velocityX;
								bossObject.velocityY = -bossObject.velocityY;
								bossAnimFrame = 0;
								// Reverses the boss velocity and re-arms the repeating wait from
								// bossHp. Without a boss object, aiming is simply cleared.
								ballY = bossHp;
								cameraMoving = true;
								aimed = true;
							} else {
								aimed = false;
							}
							break;
						case 30: {
							AudioTileManager.activateLayer(0);
							AudioTileManager.activateLayer(1);
							int levelIndex = getTileIndex(currentLevel2);
							GameBase.setLabel("/" + (maxLines + levelIndex));
							layers[0] = loadSprite(0, 2, false, false);
							layers[1] = loadSprite(1, 2, false, false);
							GameBase.resetAudio();
							layers[1].setPriority(1);
							layers[0].setPriority(1);
							AudioTileManager.initTiles(canvasWidth, canvasHeight, 20, 20);
							effects[0] = new AudioTileManager();
							AudioTileManager.createLayer(0, bufferA, bufferB, bufferC, layers[0], false, 16, 0, 0);
							effects[1] = new AudioTileManager();
							AudioTileManager.createLayer(1, bufferD, bufferE, bufferF, layers[1], false, 16, 0, 0);
							Actor.player.startRun();
							sprites[15].setPriority(2);
							sprites[16].setPriority(1);
							stopChannel(0);
							break;
						}
					}
					break;
				}
				case 0x2e: // SetAnimBase
					arg0 = extraData[brickH++] & 0xff;
					arg1 = extraData[brickH++] & 0xff;
					String message = "SetAnimBase(" + arg0 + ", " + arg1 + ");";
					System.out.println(message);
					animBases[arg0] = arg1;
					break;
				default:
					// An unknown opcode reads no operands. Execution continues at the next byte,
					// which may be an operand.
					message = "ERROR !!! (Instr: " + ballX + ",  OpCodePos: " + brickH + "/" + brickW + ")";
					System.out.println(message);
					break;
			}
		} while (brickH != brickW);
		System.out.println("--- END ---");
	}
}
