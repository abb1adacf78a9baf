import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen state machine; runState handles one event for the current state: 0 on entry, 1
 * per update tick, 2 per paint and 3 on exit, as the per-state branches use them.
 */
public final class GameScreen extends GameBase implements Thresholds {
	private static int currentState;
	private static int mode;
	private static boolean paused;
	public static int frameCount;
	public static int elapsedTime;
	static int canvasWidth;
	static int canvasHeight;
	static int mapWidth;
	static int mapHeight;
	static int parallaxWidth;
	static int parallaxHeight;
	static int cameraX;
	static int cameraY;
	public static int levelX;
	public static int levelY;
	public static int limitLeft;
	public static int limitTop;
	private static int eventFlags;
	static int[] hitBoxes = new int[4];
	static int[] counters = new int[4];
	private static int movePhase;
	private static int currentLevel = -1;
	private static int gameTimer;
	public static boolean demoMode = false;
	private static int[] groupSizes = {0, 100};
	private static int pendingAction = -1;
	private static int phase;
	private static int menuBase;
	private static int menuStep;
	private static int cursorY2;
	private static int stateArg;
	private static boolean gameOver;
	private static int[] levelScores = new int[10];
	private static int[] itemFlags = new int[20];
	private static int cursor;
	private static int actionType;
	private static boolean canContinue = false;
	private static int clipX;
	private static int clipWidth;
	private static int difficulty = 1;
	private static int pageIndex = 0;
	private static Image background = null;
	private static int groupStart = 0;
	private static int groupEnd = -1;

	private static int[]
			keyCodesA={92,69,154,1879048262,73,74,76,78},
			keyCodesB={92,69,154,1879048263,73,74,76,78},
			keyCodesC={92,69,154,1879048264,73,74,76,78},
			keyCodesD={92,69,154,73,74,76,78},
			keyCodesE={93,94,73,74,68,78},
			iconIds={143,144,145,146,147,148,149,150,151,152,153},
			menuIds={219,218,220},
			soundMenuItems={164,165,167},
			menuItemsShort={164,165},
			menuItemsFull={164,165,167};

	private static boolean flagA = false;
	private static boolean actionLatched = false;
	private static int gameMode;
	private static int messageId;
	private static String currentText;
	private static int choice;
	private static boolean isNewGame;
	private static int messageWidth;
	private static int[] menuValues;
	private static int hitCount = 0;
	private static int itemScore = 0;
	private static int bonusScore = 0;
	private static int bestCount = 0;
	private static int rank = 0;
	private static
			String[]rankNames={"S","A","B","C"};
	private static long[]
			levelTargetTimes={70000L,165000L,100000L,250000L,140000L,200000L,93000L,206000L,120000L,170000L,150000L};
	public static int coinCount = 0;
	public static int deathCount = 0;
	private static boolean enabled;
	private static boolean bossFlag;
	private static boolean fastMode;
	public static int bonusFlags;
	private static boolean newImageHidden;
	private static boolean secretFound;
	private static int[] bestRanks = new int[11];
	private static int languageId = 0;
	private int instanceCount = 0;
	private int[] enemyFrames = {167, 168, 169, 170, 242, 243, 244, 245};
	private static int menuCursor = 0;
	private boolean rewardShown = false;
	private static int optionIndex = 0;
	private static int scrollY = 0;
	private static boolean blinking = false;
	private int currentChapter = -1;
	private static long totalTime = 0L;
	private static boolean endingSeen = false;
	private static boolean debugOn;
	public static Animation[] sprites;
	public static Animation[] fonts;
	private static Animation introSprite;
	private static Animation bannerSprite;
	private static Animation backgroundSprite;
	private static Animation downSprite;
	private static String labelText;
	private static int rowSpan;
	private static int colSpan;
	private static long fadeLevel2;
	private boolean exiting = false;
	private static boolean dirty = false;
	public static int currentLevel2;
	private static byte[] taskCode;
	static boolean canFire;
	private static int camX;
	private static int camY;
	private static long playTime = 0L;
	static boolean fontLoaded = false;
	private static boolean compact = false;
	private static int actorCount;
	private static int aliveCount;
	private static int introStep;
	private static int fadeLevel;
	private static boolean abortRequested;
	private static int[] argbBuffer;
	private static int introTicks;
	private static Image overlayImage;
	private static Graphics overlayGraphics;

	/**
	 * Dispatches one event to the handler of currentState; every path that reaches the end also
	 * draws the debug overlay, while paint paths in state 28 return early after drawing it
	 * themselves.
	 */
	private void runState(int event) throws IOException {
		switch (currentState) {
		case 1:
			// Startup: the sprite and font arrays are sized here (64 sprites, 2 fonts) before any
			// state can load into them, and sound starts disabled until the player answers the
			// sound prompt.
			if (event == 0) {
				Animation.init(4);
				loadResource("/1", 0, 1);
				loadResource("/1");
				endFrame();
				setEncoding("UTF-8");
				sprites = new Animation[64];
				fonts = new Animation[2];
				enabled = false;
				debugOn = false;
				Screen.enter(GloftSOUN.instance, this, getWidth(), getHeight());
				languageId = Screen.getLanguage();
			}
			if (event == 1) {
				setMode(2);
			}
			break;
		case 2:
			if (event == 0) {
				instanceCount = 0;
			}
			if (event == 1) {
				// Loading is spread over several update ticks, one resource group per tick, so
				// each tick stays short; ticks 3 and later load nothing here.
				switch (instanceCount) {
				case 0:
					loadResource("/5");
					introSprite = loadSprite(0, 1, true, true);
					endFrame();
					dirty = true;
					loadResource("/1", 0, 1);
					loadSettings();
					if (!newImageHidden && Screen.hasFullVersion()) {
						background = Image.createImage("/new.png");
					}
					break;
				case 1:
					loadResource("/5");
					if (backgroundSprite == null)
						backgroundSprite = loadSprite(3, 1, false, false);
					break;
				case 2:
					if (bannerSprite == null)
						bannerSprite = loadSprite(2, 1, true, true);
					endFrame();
					break;
				default:
					break;
				}
				instanceCount++;
				// From the fourth tick on, menuBase counts the extra ticks spent waiting, so tick
				// 4 gives 0 and tick 8 gives 4; the "press a key" text is shown only once menuBase
				// reaches 4.
				if (instanceCount >= 4) {
					phase = 0;
					menuBase = instanceCount - 4;
					loadStep();
				}
				// Leaves the splash only after more than 9 seconds, at least 14 ticks, and when no
				// pending action consumed the tick.
				if (elapsedTime > 9000 && !applyPendingAction()
						&& instanceCount >= 14) {
					setMode(3);
					gameOver = true;
					updatePhase(3);
				}
			}
			if (event == 2 && (dirty || anyKey)) {
				// Splash timing: frame 0 of the intro sprite for the first 3 seconds, frame 1
				// until 6 seconds, both centred by halving the free space.
				if (elapsedTime < 3000) {
					setTint(-1);
					clearArea(0, 0, getWidth(), getHeight());
					introSprite.drawAt(canvasGraphics, 0, (getWidth() - introSprite
							.getFrameWidth(0)) >> 1, (getHeight() - introSprite
							.getFrameHeight(0)) >> 1, 0);
				} else if (elapsedTime < 6000) {
					setTint(-1);
					clearArea(0, 0, getWidth(), getHeight());
					introSprite.drawAt(canvasGraphics, 1, (getWidth() - introSprite
							.getFrameWidth(1)) >> 1, (getHeight() - introSprite
							.getFrameHeight(1)) >> 1, 0);
				} else if (menuBase >= 4) {
				    setTint(0);
					clearArea(0, 0, getWidth(), getHeight());
					fonts[1].setTextColor(0);

					String text = fonts[1].wrapText(getString(206), getWidth()*2/3);
					fonts[1].drawTextOutline(canvasGraphics, text, getWidth() >> 1,
							 getHeight() >> 1, 3);
				}
				dirty = true;
			}
			if (event == 3) {
				// Drops the intro sprite on exit so its image can be reclaimed; it is not drawn in
				// any later state.
				introSprite = null;
			}
			break;
		case 3:
			if (event == 0) {
				setIcons(-1, -1, false);
				showMessage(51, 1, false);
				flagA = true;
				colSpan = 1;
				fadeLevel2 = 0L;
			}
			// actionLatched is set once a message box is answered; clearing it first makes sure
			// the answer is handled only once.
			if (event == 1 && actionLatched) {
				actionLatched = false;
				// Only the answer to message 51 chooses the sound setting; choice 1 turns sound on
				// and starts sample 0 right away.
				if (messageId == 51) {
					if (choice == 1) {
						enabled = true;
						playSample(0, 0, true);
					} else {
						enabled = false;
					}
				}
				setMode(5);
				break;
			}
			if (event == 2) {
				downSprite.drawFrame(canvasGraphics, 1, 0, 120, 160, 0, 0, 0);
			}
			break;
		case 4:
			updatePhase(event);
			break;
		case 5:
			if (event == 0) {
				setIcons(-1, -1, false);
			}
			if (event == 1 && hasKey(16416, false)) {
				setMode(6);
			}
			if (event == 2) {
				if(downSprite != null)
					downSprite.drawFrame(canvasGraphics, 0, 0, 120, 160, 0, 0, 0);
				// Bit 9 of the clock flips every 512 ms, so the prompt blinks about once a second.
				if ((System.currentTimeMillis() & 512L) != 0L) {
					drawLabel(0, 0, getString(63),
							getWidth() >> 1, getHeight() - 58, 3);
				}
			}
			break;
		case 6:
			if (event == 0) {
				// The menu layout depends on the version and the language; keyCodesA to C differ
				// only in their fourth entry, and keyCodesD leaves that entry out. Any other
				// language id keeps whatever menu was set before.
				if (!Screen.hasFullVersion())
					setMenu(0, keyCodesD, 11);
				else if (languageId == 0){
					setMenu(0, keyCodesA, 11);
				}
				else if (languageId == 2){
					setMenu(0, keyCodesB, 11);
				}
				else if (languageId == 1){
					setMenu(0, keyCodesC, 11);
				}
				// Entries whose conditions are not met are removed after the menu is built, so the
				// cursor never reaches an unavailable option.
				if (!hasLives()) {
					removeMenuItem(92, true);
				}
				if ((bonusFlags & 1) == 0) {
					removeMenuItem(154, true);
				}
				setIcons(-1, 39, false);
				blinking = false;
				pageIndex = 0;
				difficulty = 1;
				colSpan = 1;
				fadeLevel2 = 0L;
				dirty = true;
				loadTitleImage();
			}
			if (event == 3) {
				levelScores[0] = cursor;
			}
			if (event == 1) {
				// Cheat 5 unlocks every level and sets all seven low bonus bits (127 is
				// 0b1111111).
				if (isCheatActive(5)) {
					currentLevel = 10;
					gameTimer = 10;
					bonusFlags = 127;
				}
				if (actionLatched) {
					actionLatched = false;
					fadeLevel2 = 0L;
					colSpan = 1;
					if (messageId == 64 && choice == 1) {
						stopChannel(0);
						exit();
						break;
					} 
					else if ((messageId == 88) && (choice == 1)) {
						setMode(25);
						resetState();
						currentLevel = 0;
						break;
					}
				} else {
					moveMenuSelection();
					if (hasKey(49184, false)) {
						// the low 28 bits of a menu entry hold its text id
						if ((itemFlags[cursor] & 268435455) == 69) {
							// With a saved game or cheat 5 active, starting a new game first asks
							// for confirmation through message 88; otherwise it goes straight to
							// state 25 at level 0.
							if (hasLives() || isCheatActive(5)) {
								actionType = 2;
								showMessage(88, 0, true);
							} else {
								actionType = 4;
								cursorY2 = 25;
								currentLevel = 0;
								gameTimer = 0;
							}
						} else if ((itemFlags[cursor] & 268435455) == 73) {
							actionType = 4;
							cursorY2 = 7;
							// stateArg records the state to return to, so the options and help
							// screens can be shared by the main menu (6) and the pause menu (11).
							stateArg = 6;
							levelScores[2] = 0;
						} else if ((itemFlags[cursor] & 268435455) == 74) {
							actionType = 4;
							cursorY2 = 15;
							stateArg = 6;
						} else if ((itemFlags[cursor] & 268435455) == 76) {
							actionType = 4;
							cursorY2 = 14;
						} else if ((itemFlags[cursor] & 268435455) == 92) {
							actionType = 4;
							cursorY2 = 10;
						} else if ((itemFlags[cursor] & 268435455) == 78) {
							actionType = 2;
							showMessage(64, 0, true);
						} else if ((itemFlags[cursor] & 268435455) == 70) {
							actionType = 4;
							cursorY2 = 20;
							Screen.playSound(getString(61), 0);
							stopChannel(0);
							startChannel(0);
						} else if ((itemFlags[cursor] & 268435455) == 154) {
							actionType = 4;
							cursorY2 = 21;
						}
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || anyKey)) {
				drawBackground();
				if (!flagA) {
					backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].drawText(canvasGraphics, getString(68), getWidth() >> 1, 12, 3);
					paintMenu(canvasGraphics, 170);
					backgroundSprite.drawFrame(canvasGraphics, 1, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		case 7:
			if (event == 0) {
				menuCursor = 0;
				setIcons(41, 39, false);
				dirty = true;
			}
			if (event == 3) {
				saveSettings();
			}
			if (event == 1) {
				// The options list has three rows, 0 to 2, but the third row is left out when
				// opened from the pause menu or when gameTimer is 0 or less; j is the last row the
				// cursor may reach.
				int j = 2;
				if (stateArg == 11 || gameTimer <= 0)
					j = 1;
				if (actionLatched) {
					actionLatched = false;
					fadeLevel2 = 0L;
					colSpan = 1;
					// Confirming message 88 resets the progress, saves it straight away, and shows
					// message 89 as a plain notice, so a reset is not lost if the program closes
					// next.
					if (messageId == 88 && choice == 1) {
						resetState();
						saveSettings();
						
						String text = getString(89);
						gameMode = 0;
						messageId = -1;
						currentText = text;
						labelText = fonts[0].wrapText(currentText, 220);
						fonts[0].setText(labelText);
						messageWidth = Animation.measureHeight();
						dirty = true;
						flagA = true;
						menuCursor = 0;
					}
				} else {
					if (hasKey(1028, false)) {
						menuCursor--;
						// The cursor wraps at both ends, so from row 0, moving up goes to row j.
						if (menuCursor < 0) {
							menuCursor = j;
						}
						dirty = true;
					}
					if (hasKey(2304, false)) {
						menuCursor++;
						if (menuCursor > j) {
							menuCursor = 0;
						}
						dirty = true;
					}
					if (hasKey(65536, false)) {
						actionType = 4;
						cursorY2 = stateArg;
						// Going back to the main menu restarts the title music only if sound is on
						// and channel 0 is idle, so music already playing is not restarted.
						if (cursorY2 == 6 && enabled && !isChannelBusy(0)) {
							playSample(0, 0, true);
						}
					}
					switch (menuCursor) {
					case 0:
						if (hasKey(8256, false) || hasKey(4112, false) || hasKey(32768, false)) {
							dirty = true;
							stopChannel(0);
							enabled = !enabled;
							if (enabled) {
								playSample(1, 11, false);
							}
						}
						break;
					case 1:
						if (hasKey(8256, false) || hasKey(4112, false) || hasKey(32768, false)) {
							dirty = true;
							fastMode = !fastMode;
							vibrate(300);
							saveSettings();
						}
						break;
					case 2:
						if (hasKey(49184, false)) {
							dirty = true;
							actionType = 2;
							showMessage(88, 0, true);
						}
						break;
					default:
						break;
					}
					updateFade(true);
				}
			}
			if(event == 2 && (dirty || anyKey)) {
				drawBackground();
				if (!flagA) {
					backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].setTextColor(0);
					fonts[0].drawText(canvasGraphics, getString(73), getWidth() >> 1, 12, 3);
					fonts[0].setTextColor(4);
					fonts[0].drawText(canvasGraphics, getString(52), getWidth() >> 1, thresholdsA[0], 3);
					fonts[0].drawText(canvasGraphics, getString(87), getWidth() >> 1, thresholdsA[1], 3);
					int j = 2;
					if (stateArg == 11 || gameTimer <= 0)
						j = 1;
					for (int i = 0; i <= j; i++) {
						String text = null;
						if (i == 0) {
							text = "<  " + (enabled ? getString(59) : getString(60)) + "  >";
						} else if (i == 1) {
							text = "<  " + (fastMode ? getString(59) : getString(60)) + "  >";
						} else if (i == 2) {
							text = getString(86);
							// When opened from the pause menu, the third row is skipped even if j
							// allows it, keeping paint and input in step.
							if (stateArg == 11)
								break;
						}
						fonts[0].setTextColor(0);
						if (i == menuCursor)
							fonts[0].setTextColor(1);
						fonts[0].drawText(canvasGraphics, text, getWidth() >> 1, thresholdsB[i], 3);
					}
					setClip(0, 0, getWidth(), getHeight());
				}
			}

			break;
		case 10:
			if (event == 0) {
				setIcons(41, 39, false);
				colSpan = 1;
				fadeLevel2 = 0L;
				// The level selection is laid out in groups; the start group comes from
				// currentLevel and the end group from gameTimer, the furthest level reached.
				groupStart = getGroupIndex(currentLevel);
				levelScores[8] = getGroupOffset(currentLevel);
				groupEnd = getGroupIndex(gameTimer);
				refreshMenu();
				
				dirty = true;
			}
			if (event == 1) {
				handleMenuInput();
				// A level can be chosen only when canContinue allows it; the chosen tab is turned
				// into a level index before the story screen (22) opens.
				if (hasKey(49184, false) && canContinue) {
					currentLevel = getTabOffset(cursor);
					actionType = 4;
					cursorY2 = 22;
				}
				if (hasKey(65536, false)) {
					setMode(6);
				}
				updateFade(true);
			}
			if (event == 2 && (dirty || anyKey)) {
				drawBackground();
				paintTabs();
				setClip(0, 0, getWidth(), getHeight());
			}
			break;
		case 11:
			if (event == 0) {
				setMenu(5, keyCodesE, 11);
				setIcons(41, 39, false);
				colSpan = 1;
				fadeLevel2 = 0L;
				stopChannel(0);
				startChannel(0);
				fontLoaded = true;
				dirty = true;
			}
			if (event == 3) {
				// Leaving through the resume path (state 13) resets the saved pause menu cursor to
				// 0; every other exit keeps it for the next return.
				if (cursorY2 == 13) {
					levelScores[5] = 0;
				} else {
					levelScores[5] = cursor;
				}
				fontLoaded = false;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					fadeLevel2 = 0L;
					colSpan = 1;
					if (messageId == 95 && choice == 1) {
						menuStep = 2;
						cursorY2 = 6;
						demoMode = false;
						setMode(4);
						break;
					}else if (messageId == 226 && choice == 1) {
						bossFlag = true;
						prepareLevel();
						setMode(13);
						break;
					} else if (messageId == 64 && choice == 1) {
						stopChannel(0);
						exit();
						break;
					}
				} else {
					// Input is ignored until the open animation has finished, which is when
					// colSpan reaches 0.
					if (colSpan == 0) {
						moveMenuSelection();
						if (hasKey(49184, false)) {
							if ((itemFlags[cursor] & 268435455) == 93) {
								actionType = 4;
								cursorY2 = 13;
								clearKeys(-1);
							} else if ((itemFlags[cursor] & 268435455) == 94) {
								actionType = 2;
								showMessage(226, 0, true);
							} else if ((itemFlags[cursor] & 268435455) == 73) {
								actionType = 4;
								cursorY2 = 7;
								stateArg = 11;
							} else if ((itemFlags[cursor] & 268435455) == 74) {
								actionType = 4;
								cursorY2 = 15;
								stateArg = 11;
							} else if ((itemFlags[cursor] & 268435455) == 68) {
								actionType = 2;
								showMessage(95, 0, true);
							} else if ((itemFlags[cursor] & 268435455) == 78) {
								actionType = 2;
								showMessage(64, 0, true);
							}
						} else if (hasKey(65536, false)) {
							actionType = 4;
							cursorY2 = 13;
						}
					}
					updateFade(true);
				}
			}
			if (event == 2 && (dirty || anyKey)) {
				render();
				if (!flagA) {
					// The panel opens from the middle: a fadeLevel2 of 150 on a 240-pixel screen
					// gives a 120-pixel clip starting at x = 60.
					int cubicFade = (int) (getWidth() * fadeLevel2 / 300L);
					clipX = getWidth() - cubicFade >> 1;
					clipWidth = cubicFade;
					setClip(clipX, 0, clipWidth, getHeight());
					fillPixelBuffer(-2130706433);
					fillTiles(10, 40, 220, 260);
					setTint(-1);
					clipRect(10, 40, 220, 260);
					backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].drawText(canvasGraphics, getString(90), getWidth() >> 1, 12, 3);

					paintMenu(canvasGraphics, 170);
					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		case 13:
			if (event == 0) {
				downSprite = null;
				setIcons(-2, -1, false);
				stopChannel(0);
				startChannel(0);
				menuStep = 5;
			}
			if (event == 1) {
				// Level scripts run before the camera moves, so any camera target they set takes
				// effect in the same tick.
				if (canFire)
					runTaskBytecode();
				switch (movePhase) {
				case 0:
					updateCamera(false);
					break;
				case 1:
					cameraX = camX >> 8;
					// In follow mode the camera eases vertically toward the target, while x snaps
					// at once; camX and camY are 8-bit fixed point, so >> 8 gives pixels.
					cameraY += easeStep((camY >> 8) - cameraY);
					break;
				default:
					break;
				}
				// Horizontal clamping is skipped on some levels so the camera can leave the level
				// bounds there; vertical clamping always applies.
				if (!isVisibleTile(currentLevel2)
						&& !isSpecialTile(currentLevel2))
					cameraX = clamp(cameraX, limitLeft, levelX);
				cameraY = clamp(cameraY, limitTop, levelY);
				// The far layer scrolls in proportion to its size against the map, giving the
				// parallax effect; layer 1 follows the camera directly.
				TileLayers.setScroll(0, cameraX * parallaxWidth / mapWidth, cameraY * parallaxHeight / mapHeight);
				TileLayers.setScroll(1, cameraX, cameraY);
				// The visible area in 8-bit fixed point, used to test which actors are on screen.
				hitBoxes[0] = cameraX << 8;
				hitBoxes[1] = cameraY << 8;
				hitBoxes[2] = cameraX + canvasWidth << 8;
				hitBoxes[3] = cameraY + canvasHeight << 8;
				// The active area is the view widened by 70% of the canvas width on every side,
				// vertical edges included; for a 240 canvas that is 168 pixels. Actors outside it
				// are not updated.
				counters[0] = (cameraX - canvasWidth * 70 / 100) << 8;
				counters[1] = (cameraY - canvasWidth * 70 / 100) << 8;
				counters[2] = (cameraX + canvasWidth + canvasWidth * 70 / 100) << 8;
				counters[3] = (cameraY + canvasHeight + canvasWidth * 70 / 100) << 8;
				updateActors();
				compactActors();
				if (bossFlag && (frameCount % 3) == 0) {
					playStateSound();
				}
				// Pausing is not possible while a script is running, so cutscenes cannot be
				// interrupted part-way.
				if ((hasKey(32768, false) || anyKey && !debugOn) && !canFire) {
					debugOn = true;
					// If music is playing when the game pauses, the flag is set so it is resumed
					// when play continues.
					if (isChannelBusy(0)) {
						bossFlag = true;
					}
					levelScores[5] = 0;
					setMode(11);
				}
			}
			if (event == 2)
				render();
			break;
		case 14:
			if (event == 0) {
				labelText = getString(137) + getString(138);
				labelText = formatMessage(labelText, new String[]{midlet.getAppProperty("MIDlet-Version")});
				// The secret reward in the credits is offered only in the full version and only
				// until it has been found.
				if(!Screen.hasFullVersion() || secretFound){
					abortRequested = false;
				}
				if(abortRequested){
					setIcons(-1,43, false);
				} else {
					setIcons(41,-1, false);
				}
				fonts[1].setText(labelText);
				rowSpan = Animation.measureHeight();
				menuBase = getHeight() - 60;
				dirty = true;
				rewardShown = false;
			}
			if (event == 1) {
				int step = 2;
				if(hasKey(65536, false) && !abortRequested){
					actionType = 4;
					cursorY2 = 6;
					playSample(0, 0, true);
				} else if (hasKey(2304, true)){
					step = 4;
				} else if (hasKey(1028, true)){
					step = -2;
				} else if (abortRequested && hasKey(32768, false)){
					// The secret takes two presses: the first shows the reward text, the second
					// saves the unlock and opens the help screen (20).
					if(rewardShown){
						abortRequested = false;
						secretFound = true;
						saveSettings();
						actionType = 4;
						cursorY2 = 20;
						Screen.playSound(getString(61), 0);
						stopChannel(0);
						startChannel(0);
					}
					rewardShown = true;
				}
				// The credits scroll upward until the end of the text passes y = 60, then start
				// again from the bottom.
				if (menuBase + rowSpan > 60) {
					menuBase -= step;
				} else {
					menuBase = getHeight() - 60;
				}

				updateFade(true);
			}
			if (event == 2) {
				if(dirty || anyKey){
					setClip(0, 0, getWidth(), getHeight());
				}
				drawBackground();
				backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
				if(rewardShown){
					setClip(0, 60, getWidth(), getHeight() - 120);
					labelText = getString(228);
					labelText = fonts[1].wrapText(labelText, 220);
					fonts[1].setText(labelText);
					rowSpan = Animation.measureHeight();
					fonts[1].setTextColor(0);
					fonts[1].drawTextOutline(canvasGraphics, labelText, getWidth() >> 1, (getHeight() - rowSpan >> 1 )-5, 3);
					labelText = getString(229);
					labelText = fonts[1].wrapText(labelText, 220);
					fonts[1].setText(labelText);
					rowSpan = Animation.measureHeight();
					fonts[1].setTextColor(0);
					fonts[1].drawTextOutline(canvasGraphics, labelText, getWidth() >> 1, (getHeight() + rowSpan >> 1 )+5, 3);
					setClip(0, 0, getWidth(), getHeight());
					break;
				}
				fonts[0].drawText(canvasGraphics, getString(76), getWidth() >> 1, 12, 3);
				setClip(0, 60, getWidth(), getHeight() - 120);
				fonts[1].setTextColor(0);
				fonts[1].drawText(canvasGraphics, labelText, getWidth() >> 1, menuBase, 17);
				setClip(0, 0, getWidth(), getHeight());
			}
			break;
		case 15:
			if (event == 0) {
				optionIndex = 0;
				scrollY = 0;
				setIcons(41, 43, false);
				dirty = true;
			}
			if (event == 1) {
				if(hasKey(65536, false)) {
					setMode(stateArg);
				}
				if (hasKey(4112, false)) {
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 3;
					}
					dirty = true;
				}
				if (hasKey(8256, false) || hasKey(49184, false)) {
					optionIndex++;
					if (optionIndex > 3) {
						optionIndex = 0;
					}
					dirty = true;
				}
				scrollY = 0;
				// Pages 0 and 1 share one heading (185) and pages 2 and 3 use the next one (186).
				if (optionIndex > 1) {
					scrollY = 1;
				}
			}
			if(event == 2 && (dirty || anyKey)){
				drawBackground();
				backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
				fonts[0].setTextColor(0);
				fonts[0].drawText(canvasGraphics, getString(74), getWidth() >> 1, 12, 3);
				fonts[0].setTextColor(4);
				fonts[0].drawText(canvasGraphics, getString(185 + scrollY), getWidth() >> 1, 50, 3);
				fonts[0].setTextColor(0);
				fonts[0].drawTextOutline(canvasGraphics, getString(187 + optionIndex), getWidth() >> 1, 82, 17);
				String s = "( " + (optionIndex + 1) + " / " + 4 + " )";
				fonts[0].setTextColor(4);
				fonts[0].drawText(canvasGraphics, s, getWidth() >> 1, getHeight() - 25, 17);
			}
			break;
		case 18:
			if (event == 0) {
				setIcons(47, 43, false);
				colSpan = 1;
				fadeLevel2 = 0L;
				// Time score: 10000 if the level ended within its target time, else 100 points
				// fewer per whole second over. For example, 75 s on a 70 s target gives 9500. It
				// is never below 2000.
				if (playTime <= levelTargetTimes[currentLevel]) {
					hitCount = 10000;
				} else {
					hitCount = (int) (10000L - ((playTime - levelTargetTimes[currentLevel]) / 1000L) * 100L);
				}
				if (hitCount < 2000)
					hitCount = 2000;
				if (StatsHolder.stats.values[13] > 120) {
					bonusScore = 5000;
				} else if (StatsHolder.stats.values[13] > 100
						&& StatsHolder.stats.values[13] <= 120) {
					bonusScore = 4500;
				} else if (StatsHolder.stats.values[13] > 90
						&& StatsHolder.stats.values[13] <= 100) {
					bonusScore = 4000;
				} else {
					// Below 91 the bonus falls in 500-point steps per started 10 units: a value of
					// 85 gives 4000 - (0 + 1) * 500 = 3500. It is never below 0.
					bonusScore = 4000 - ((90 - StatsHolder.stats.values[13]) / 10 + 1) * 500;
				}
				if(bonusScore < 0) bonusScore = 0;
				itemScore = coinCount * 300 + deathCount * 200;
				// The item score is capped at 10000, and certain levels always get the full 10000.
				if (itemScore > 10000 || isSpecialTile(currentLevel))
					itemScore = 10000;
				bestCount = hitCount + itemScore + bonusScore;
				// The rank ranges from 1 to 4; rankNames[4 - rank] maps 4 to "S" and 1 to "C".
				if (bestCount >= 17000) {
					rank = 4;
				} else if (bestCount >= 10000 && bestCount < 17000) {
					rank = 3;
				} else if (bestCount >= 5000 && bestCount < 10000) {
					rank = 2;
				} else {
					rank = 1;
				}
				
				boolean stars = false;
				// Only a better rank replaces the stored best, and settings are saved only then,
				// so replaying a level cannot lower its record.
				if (rank > bestRanks[currentLevel]) {
					bestRanks[currentLevel] = rank;
					stars = true;
				}				
				if (stars) {
					saveSettings();
				}
				
				dirty = true;
				fontLoaded = true;
				playSample(0, 10, false);
			}
			if (event == 3) {
				fontLoaded = false;
				stopChannel(0);
				startChannel(0);
			}
			if (event == 1) {
				// Continue and back take effect only once the panel has fully opened (colSpan 0).
				if(colSpan == 0){
					if(hasKey(49184, false)){
						advanceLevel();
					} else if (hasKey(65536, false)) {
						menuStep = 2;
						cursorY2 = 6;
						setMode(4);
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || anyKey)){
				render();
				int cubicFade = (int) (getWidth() * fadeLevel2 / 300L);
				setClip((getWidth() - cubicFade) >> 1, 0, cubicFade, getHeight());

				fillPixelBuffer(-1879048192);
				
				fillTiles(0, 100, 240, 120);
				setTint(-1);
				clipRect(0, 100, 240, 120);
				fillArea(0, 120, 240, 120);

				fonts[0].drawTextOutline(canvasGraphics, getString(157), getWidth() >> 1, 110, 3);
				
				fonts[0].drawText(canvasGraphics, getString(158), 18, 130, 4);
				fonts[0].drawText(canvasGraphics, getString(159), 18, 150, 4);
				fonts[0].drawText(canvasGraphics, getString(160), 18, 170, 4);
				fonts[0].drawText(canvasGraphics, getString(161), 18, 190, 4);
				
				fonts[0].drawText(canvasGraphics, addThousandsSeparators("" + hitCount),getWidth() - 40, 130, 8);
				fonts[0].drawText(canvasGraphics, addThousandsSeparators("" + itemScore),getWidth() - 40, 150, 8);
				fonts[0].drawText(canvasGraphics, addThousandsSeparators("" + bonusScore),getWidth() - 40, 170, 8);
				fonts[0].drawText(canvasGraphics, addThousandsSeparators("" + bestCount),getWidth() - 40, 190, 8);

				fonts[0].setTextColor(4);
				fonts[0].drawText(canvasGraphics, rankNames[4 - rank], (getWidth() >> 1) + 100, 190, 4);
			}
			break;
		case 19:
			if (event == 0) {
				setIcons(41, 39, false);
				colSpan = 1;
				fadeLevel2 = 0L;
				fontLoaded = true;
				dirty = true;
				actionType = 2;
				String text = getString(162) + getString(226);
				gameMode = 1;
				isNewGame = true;
				messageId = -1;
				currentText = text;
				choice = 1;
				labelText = fonts[0].wrapText(currentText, 220);
				fonts[0].setText(labelText);
				messageWidth = Animation.measureHeight();
				dirty = true;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					fadeLevel2 = 0L;
					colSpan = 1;
					// Choice 1 retries the level in play; choice 0 goes back to the main menu
					// through the transition state.
					if (choice == 1) {
						fontLoaded = false;
						prepareLevel();
						setMode(13);
						break;
					}
					if (choice == 0) {
						menuStep = 2;
						cursorY2 = 6;
						setMode(4);
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || anyKey)){
				render();
			}
			break;
		case 20:
			if (event == 0) {
				setIcons(-1, -1, false);
				dirty = true;
			}
			
			if (event == 3) {
				levelScores[0] = cursor;
			}
			
			if (event == 1) {
				startLevel();
			}
			if (event == 2) {
				showHelp();
			}
			break;
		case 21:
			runCreditsMode(event);
			break;
		case 22:
			if (event == 0) {
				labelText = getString(173 + currentLevel);
				labelText = fonts[0].wrapText(labelText, 160);
				fonts[0].setText(labelText);
				rowSpan = Animation.measureHeight();
				setIcons(-1, -1, false);
				menuBase = getHeight() - 60;
				loadTitleImage();
				dirty = true;
			}
			if (event == 1) {
				int step = 1;
				if(hasKey(16416, false))
				{
					actionType = 1;
					cursorY2 = 13;
					menuStep = 1;
				} else if (hasKey(2304, true))
				{
					step = 2;
				} else if (hasKey(1028, true))
				{
					step = -1;
				}
				if (menuBase + rowSpan > 60) {
					menuBase -= step;
				} else {
					menuBase = getHeight() - 60;
				}
				// Short texts that fit between the 60-pixel top and bottom margins are centred
				// rather than scrolled, so the scrolling math above does not move them.
				if (rowSpan <= getHeight() - 120) {
					menuBase = getHeight() >> 1;
				}
				updateFade(true);
			}
			if (event == 2) {
				drawBackground();
				backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
				fonts[0].drawText(canvasGraphics, getString(iconIds[currentLevel]), (getWidth() >> 1) + 5, 12, 3);
				setClip(0, 60, getWidth(), getHeight() - 120);
				fonts[0].setTextColor(5);
				if (rowSpan <= getHeight() - 120) {
					fonts[0].drawText(canvasGraphics, labelText, getWidth() >> 1, menuBase, 3);
				} else {
					fonts[0].drawText(canvasGraphics, labelText, getWidth() >> 1, menuBase, 17);
				}
				setClip(0, 0, getWidth(), getHeight());
				if(!flagA){
					if ((System.currentTimeMillis() & 512L) != 0L) {
						drawLabel(0, 0, getString(63),
								getWidth() >> 1, getHeight() - 18, 3);
					}
				}
			}
			break;
		case 23:
			runMenuMode(event);
			break;
		case 24:
			break;
		case 25:
			if(event == 0) {
				setIcons(-1, 44, false);
				loadResource("/12");
				taskCode = loadBytes(8);
				startTask(3);
				// The scrolling caption starts just off the right edge, moves 4 pixels a tick, and
				// the state ends once it has fully left on the left, unless a script is still
				// running.
				actorCount = getWidth();
				fonts[1].setText(getString(172));
				aliveCount = Animation.measureWidth();
			}
			if(event == 1) {
				cameraY = cameraX = 0;
				if(canFire) {
					runTaskBytecode();
				}
				actorCount -= 4;
				if((!canFire && (actorCount <= -aliveCount)) || hasKey(32768, false)) {
					setMode(22);
				}
			}
			if(event == 3) {
				releaseResources();
			}
			if(event == 2) {
				setTint(0);
				clearArea(0, 0, getWidth(), getHeight());
				setClip(0, 53, getWidth(), 202);
				paintObjects();
				setClip(0, 0, getWidth(), getHeight());
				backgroundSprite.drawFrame(canvasGraphics, 2, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				backgroundSprite.drawFrame(canvasGraphics, 3, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(canvasGraphics, 12, 0, 5, 43, 0, 0, 0);
				fonts[1].drawText(canvasGraphics, getString(172), actorCount, 280, 20);
			}
			break;
		case 26:
			runExtraMode(event);
			break;
		case 27:
			if (event == 0) {
				setMenu(0, menuIds, 11);
				setIcons(-1, 39, false);
				loadTitleImage();
				// A negative chapter means no unlock was earned, so nothing needs saving.
				currentChapter = getTile(totalTime);
				if(currentChapter >= 0) {
					saveSettings();
				}
				cursor = 0;
				colSpan = 1;
				fadeLevel2 = 0L;
				dirty = true;
				endingSeen = false;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					fadeLevel2 = 0L;
					colSpan = 1;
					if (messageId == 96 && choice == 1) {
						actionType = 1;
						cursorY2 = 13;
						menuStep = 1;
						endingSeen = true;
						break;
					} else if (messageId == 95 && choice == 1) {
						setMode(6);
						blinking = false;
						playSample(0, 0, true);
						endingSeen = true;
						break;
					}
				} else if (!endingSeen) {
					moveMenuSelection();
					if (hasKey(49184, false)) {
						if ((itemFlags[cursor] & 268435455) == 218) {
							actionType = 4;
							cursorY2 = 21;
							stateArg = 27;
							endingSeen = true;
						} else if ((itemFlags[cursor] & 268435455) == 219) {
							actionType = 2;
							showMessage(96, 0, true);
						} else if ((itemFlags[cursor] & 268435455) == 220) {
							actionType = 2;
							showMessage(95, 0, true);
						}
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || anyKey)) {
				drawBackground();
				if (!flagA) {
					drawBackground();
					backgroundSprite.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(canvasGraphics, 12, 0, 7, 7, 0, 0, 0);
					int i = 208;
					if(compact) i = 209;
					fonts[0].drawText(canvasGraphics, getString(i), (getWidth() >> 1) + 10, 11, 3);
					fonts[0].setTextColor(5);

					String s = getString(210) + "    " + formatTimeOrPlaceholder(totalTime);
					fonts[0].drawText(canvasGraphics, s, 20, 52, 6);

					if(!compact && currentChapter >= 0) {
						s = getString(211) + "    " + getString(213 + currentChapter);
					} else {
						s = getString(227);
					}

					fonts[0].drawText(canvasGraphics, s, 20, 82, 6);

					paintMenu(canvasGraphics, 212);

					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		case 28:
			if (event == 0) {
				setIcons(-1, 44, true);
				introStep = 0;
				abortRequested = false;
			}

			if (event == 1){
				if(abortRequested){
					overlayImage = null;
					overlayGraphics = null;
					fadeLevel = -1;
					setMode(14);
				}
			}

			if (event == 2) {
				switch (introStep) {
					case 0:
						setClip(0, 0, getWidth(), getHeight());
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect(0, 0, getWidth(), getHeight());
						if (overlayImage == null) {
							overlayImage = Image.createImage(getWidth(), getHeight());
						}
						overlayGraphics = overlayImage.getGraphics();
						overlayGraphics.setColor(0xFF00FF);
						overlayGraphics.fillRect(0, 0, getWidth(), getHeight());
						String text = fonts[1].wrapText(getString(184), getWidth()*2/3);
						fonts[1].drawTextOutline(overlayGraphics, text, getWidth() >> 1,
								 getHeight() >> 1, 3);
						argbBuffer = new int[getWidth() * getHeight()];
						overlayImage.getRGB(argbBuffer, 0, getWidth(), 0, 0, getWidth(), getHeight());
						fadeLevel = 0;
						abortRequested = false;
						introStep++;
						// the first fade-in step runs in the same frame
					case 1:
						applyFade(fadeLevel);
						fadeLevel++;
						if (hasKey(32768, false)){
							// Skipping sets the level to 256, which is past the 180 limit, so the
							// next check moves straight on to the hold step.
							fadeLevel = 256;
							abortRequested = true;
						}
						// The fade-in is capped at 180 steps, then the text is held at full
						// strength (255) for 20 ticks.
						if (fadeLevel > 180){
							fadeLevel = 255;
							introTicks = 0;
							introStep++;
						}
						break;
					case 2:
						introTicks++;
						if (hasKey(32768, false))
							abortRequested = true;
						if (introTicks >= 20){
							introStep++;
							fadeLevel = 256;
						}
						applyFade(fadeLevel);
						drawDebugOverlay();
						return;
					case 3:
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect(0, 0, getWidth(), getHeight());
						applyFade(fadeLevel);
						// The fade-out goes twice as fast as the fade-in; at 0 or below it moves
						// to step 4, which requests the switch to the credits.
						fadeLevel -= 2;
						if (hasKey(32768, false)){
							fadeLevel = -1;
							abortRequested = true;
						}
						if (fadeLevel <= 0){
							fadeLevel = -1;
							introTicks = 0;
							introStep++;
						}
						drawDebugOverlay();
						return;
					case 4:
						// Falls through to the default so the overlay is still drawn every frame
						// after the sequence has ended.
						abortRequested = true;
					default:
						drawDebugOverlay();
						return;
				}
			}
			break;
		default:
			new StringBuffer().append("State [").append(currentState).append("] is undefined.");
			break;
		}
		drawDebugOverlay();
	}
}
