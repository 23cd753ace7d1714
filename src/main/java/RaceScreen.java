/*
 * Runs one race: loadTrack reads a level's track points, builds the karts and loads the HUD
 * images, update advances each frame's logic, and paint draws the track, HUD, minimap and
 * countdown lights. loadTrack has to run before update or paint, because it creates track, player
 * and the images both use. It ends in reset, which calls update once. The state field drives the
 * flow: reset sets 1, the countdown reaching -60 moves to 0, finishRace sets 3 and update leaves
 * the race 45 frames later, and startRespawnFade sets 4 until paint counts back to 0. Static
 * fields hold the shared images, the sine and angle tables with their fixed-point settings, and
 * results other code reads, such as finishPlace, finalTime, bestTime and averageSpeed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 比赛画面：赛道、车辆、HUD 与比赛流程
 */
public class RaceScreen implements Drawable {

	/**
	 * Gates the turn marker images that paintHud draws while state is 0.
	 */
	public static boolean markersEnabled = true;

	/** 精灵列表（最多 200 个） */
	private Racer[] sprites = new Racer[200];

	/** 当前精灵数量 */
	private int spriteCount;

	/** 按赛道行分层的计数 */
	private byte[] rowCounts;

	/** 按赛道行分层绘制的精灵列表 */
	private Racer[][] rowSprites;

	/** 玩家赛车 */
	public Kart player;

	/** 显示结算界面 */
	public boolean showResult;

	/** 所有赛车（玩家 + 对手） */
	public Kart[] racers = new Kart[0];

	/** 与前一名次赛车的距离，-1 表示无 */
	private int rivalDistance;

	/** 倒计时帧计数 */
	public int countdown;

	/** 开场阶段 */
	public boolean introActive;

	/** 倒计时提示激活 */
	public boolean countdownActive;

	/** 当前状态：1 等待 / 2 准备 / 3 结果 / 0 进行中 / 4 过场淡出 */
	public int state;

	/** 当前速度显示值 */
	private int speed;

	/** 赛道总段数 */
	public int trackLength;

	/** 赛道点 X 坐标数组 */
	public short[] trackXs;

	/** 赛道点高度数组 */
	public short[] trackHeights;

	/** 赛道点 Z 坐标数组 */
	public short[] trackZs;

	public int[][] trackMeta;

	public short[] trackFlags;

	public short[] trackAngles;

	public Tracer lapEffect;

	/** 当前存活的效果列表 */
	private Tracer[] effects;

	/** 效果数量 */
	private int effectCount;

	/** 当前已加载关卡 */
	private int loadedLevel = -1;

	/** 当前已加载模式 */
	private int loadedMode = -1;

	/** 游戏模式 */
	public static int gameMode;

	/** 关卡编号 */
	public static int levelIndex = 0;

	/** 赛车模式：0 计时 / 1 单对手 / 2 三路对手 / ... */
	public static int carMode;

	/** 当前携带车辆编号 */
	public static int selectedCar = 0;

	/** 比赛所需完成圈数 */
	public int lapCount = 0;

	/** 位置占用标记 */
	private boolean[] claimedSlots;

	/** 玩家车辆编号 */
	public static int playerCar;

	/** 加载时的 playerCar（用于判断是否需要重新加载） */
	private int loadedCar;

	public Kart lastLeader;

	/** 换挡基准值 */
	private int shiftRevs;

	private int targetSpeed;

	/** 当前档位下的转速值 */
	private int engineRevs;

	/** 起步加速阶段 */
	private boolean launching;

	/** 当前档位 */
	private int gearIndex;

	/** 比赛结束名次（1..N） */
	public static int finishPlace;

	/** 最终用时 */
	public static int finalTime;

	/** 最佳单圈时间 */
	public static int bestTime;

	/** 最高速度 */
	private static int maxSpeed;

	/** 平均速度 */
	public static int averageSpeed;

	/** 速度样本总和 */
	private int speedSum;

	/** 速度样本数 */
	private int speedSamples;

	public static int levelCount = 7;

	/** 单例 TrackView */
	static TrackView track;

	/** 单例引用 */
	static RaceScreen instance;

	/** 速度表背景 */
	private static SpriteImage speedGauge;

	/** 转速表背景 */
	private static SpriteImage rpmGauge;

	/**
	 * Drawn at (120, 30) behind the minimap, only when the track view reports a chase view.
	 */
	private static SpriteImage miniMapFrame;

	/**
	 * Backdrop at (210, 274) for the gear label and the red speed needle.
	 */
	private static SpriteImage speedDial;

	private static int spareIndex = 0;

	/** 三段分差缓存 */
	private static int[] lapDeltas = {0, 0, 0};

	/** 分差显示计时器 */
	private static int deltaTimer;

	/** 分差进度段（0..2） */
	private static int deltaStage;

	/** 玩家在进度条上显示的位置 */
	private int peakPosition;

	/** 当前提示图标编号，-1 表示无 */
	static int markerIndex;

	/** 上一帧提示图标编号 */
	private static int lastMarkerIndex;

	static int lastTurnCheckSegment;

	static int markerTicks;

	/** 提示图标 */
	private static SpriteImage[] markerImages;

	/** 摄像机水平角 */
	public int cameraAngle;

	/** 摄像机所在赛道段 */
	public int cameraSegment;

	/** 当前背景 */
	private SpriteImage panoramaImage;

	/** 天空图像（可选） */
	private SpriteImage horizonImage;

	/** 当前背景/场景编号 */
	public static int backgroundIndex;

	/** 倒计时符号偏移 */
	private static int[] tickOffsets = {9, 28, 47, 66};

	/** 倒计时条带 */
	private static SpriteImage countdownImage;

	/**
	 * Entries 0..2 shade the three rows at the top and bottom of the countdown band. Entry 3 fills
	 * the 15 rows between them.
	 */
	private static int[] tierColors = {0, 0x625D5D, 0x757070, 0x3D3A3A};

	/**
	 * Ring colours for drawRing, outermost first. Each later colour is painted 1 pixel further in.
	 */
	private static int[] unlitLightColors = {0x1B1818, 0x393434, 0x625D5D};

	private static int[] redLightColors = {0xAF0303, 0xC41414, 0xFF3333};

	private static int[] greenLightColors = {0x399308, 0x43AB0A, 0x75FF29};

	/** 整型正弦表 */
	private static short[] sinTable;

	/** 反正切查表 */
	private static byte[] angleTable;

	/** 定点精度 */
	private static int fixedShift = 0;

	/** 定点精度掩码 */
	private static int fixedMask = 0;

	/**
	 * setFixedPrecision rescales this to fixedShift fraction bits, as it does the other fixed
	 * constants.
	 */
	private static int fixedPi;

	/**
	 * The static block sets this to 10 to the 4th, 10000.
	 */
	private static int decimalScale;

	/**
	 * 1.0 in the current fixed-point format, 1 << fixedShift. With shift 10 it is 1024.
	 */
	private static int fixedOne;

	/**
	 * Factor from fixed-point radians to fixed-point degrees, computed as 180 divided by fixedPi.
	 * initAngleTable uses it to turn table angles into whole degrees.
	 */
	private static int radToDeg;

	/** 反切近似系数 */
	private static int approxCoefA;

	/**
	 * Second coefficient of the polynomial in initAngleTable, stored with 16 fraction bits and
	 * shifted down to fixedShift.
	 */
	private static int approxCoefB;

	/**
	 * Third polynomial coefficient, subtracted after the second multiply in initAngleTable.
	 */
	private static int approxCoefC;

	/**
	 * Last polynomial coefficient, added before the result is scaled by the square root term.
	 */
	private static int approxCoefD;

	/**
	 * Remaining time budget in carMode 0. update takes one away every second frame, paintHud shows
	 * it top-left, and reaching 0 fails the race.
	 */
	private static int bonusCountdown;

	/**
	 * Checkpoints passed in carMode 0, from 0 to 4. It indexes both bonusCheckpoints and
	 * bonusTimes for carIndex.
	 */
	private static int bonusStep;

	/**
	 * setFixedPrecision shifts each entry down into scaledWeights for the current precision.
	 */
	private static final int[] weights = {0xAAAA, 0x6666, 0x4924, 0x38E3, 0x2E8C, 0x2734, 0x25E2};

	private static int[] scaledWeights = new int[weights.length];

	/**
	 * Rescaled into scaledOffsets the same way as weights.
	 */
	private static final int[] offsets = {10922, -182, 4};

	private static int[] scaledOffsets = new int[offsets.length];

	/**
	 * Selects the rows read from bonusTimes, bonusCheckpoints, rivalCarChoices and
	 * singleRivalCars. In gameMode 3 it is shown as a 1-based car number.
	 */
	public static int carIndex;

	/**
	 * Set by finishRace. In gameMode 3 it chooses result string 73 over 72, and it blocks the
	 * finale branch in update.
	 */
	public static boolean raceFailed;

	static {
		// Multiplied up four times, so decimalScale ends at 10000.
		decimalScale = 1;
		for (int i = 0; i < 4; i++) {
			decimalScale *= 10;
		}
		// 13 is the largest precision setFixedPrecision accepts. The constructor's initAngleTable
		// lowers it to 10, which fixedMul, fixedDiv and fixedSqrt then use.
		setFixedPrecision(13);
	}

	/**
	 * Positions along the line from screen centre (120, 160) to the flare centre, as fractions of
	 * 4096. Negative entries place a glow on the opposite side of the centre.
	 */
	private static int[] bloomOffsets = {3768, 2867, 2048, 819, -819, -2457, -3276};

	/**
	 * Scale passed to glowImage.setScale for the bloom at the same index in bloomOffsets.
	 */
	private static int[] bloomScales = {1024, 512, 2048, 512, 1024, 256, 512};

	/**
	 * Loaded only when level flag 1 is set. It stays null otherwise, and paintGlow then skips the
	 * blooms.
	 */
	private static SpriteImage glowImage;

	/**
	 * paintGlow returns at once while this is null, so a failed load in loadGlows simply hides the
	 * flare.
	 */
	private static SpriteImage flareImage;

	/**
	 * How many sparkles paintBackdrop moves and draws. Every 100 frames it changes by sparkleStep,
	 * bouncing between 0 and 100.
	 */
	private static int sparkleCount;

	private static int sparkleStep;

	/**
	 * Sparkle state shared by paintBackdrop, which uses 100 entries, and paintSparkles, which uses
	 * 40.
	 */
	private static int[] sparkleX = new int[100];

	private static int[] sparkleY = new int[100];

	private static int[] sparkleDir = new int[100];

	private static byte[] sparkleShape = new byte[100];

	/**
	 * A single flag for both sparkle painters, so whichever runs first seeds the positions for the
	 * other.
	 */
	private static boolean sparkleReady = false;

	/**
	 * During state 4, paint counts this down from 20, through 0 where the respawn happens, to
	 * below -20.
	 */
	private int flashTicks;

	/**
	 * Segment passed to TrackView.spawnVehicle when flashTicks reaches 0.
	 */
	private int respawnSegment;

	/**
	 * Rebuilds the static trig tables, leaving fixed-point precision at 10 bits. Registers itself
	 * as the shared instance and as Racer.race.
	 */
	public RaceScreen(Game g) {
		buildSinTable();
		initAngleTable();
		instance = this;
		Racer.race = this;
	}

	/**
	 * Paints the background, then the track clipped to the content area, then the HUD. In state 4
	 * a white layer goes on top.
	 */
	public final void paint(Graphics g) {
		Game.fillBackground(g, 0);
		// The clip limits only the track render. paintHud widens it back to the full 240×320
		// screen.
		g.setClip(0, ScreenLayout.headerHeight, ScreenLayout.screenWidth, ScreenLayout.contentHeight);
		track.render(g);
		paintHud(g);
		if (state == 4) {
			// The top byte is 255 minus ten times flashTicks, taken as a positive value. It reads
			// 55 at flashTicks 20, 255 at 0 and 55 again at -20, so the screen is fully white when
			// the respawn happens.
			GameView.fillRectColor(g, 0, 0, 240, 320, (255 - Math.abs(flashTicks * 10) << 24)
					| 0xFFFFFF);
			flashTicks--;
			if (flashTicks == 0) {
				// The player is moved while the screen is fully white. The count then continues
				// into negative values to fade back out.
				TrackView.spawnVehicle(respawnSegment);
				return;
			}
			// Play resumes when the count drops past -20, which is 41 paints after
			// startRespawnFade.
			if (flashTicks < -20) {
				state = 0;
				return;
			}
		}
	}

	public final void paintHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawRect(1, 1, 237, 27);
		speedGauge.draw(g, 10, 15, Graphics.LEFT | Graphics.VCENTER);
		rpmGauge.draw(g, 230, 15, Graphics.RIGHT | Graphics.VCENTER);
		// totalTime counts frames. ×1000/15 treats 15 frames as a second, so 450 frames become
		// 30000 ms and display as "0:30.00".
		String timeStr = formatTime(player.totalTime * 1000 / 15, true, false);
		BitmapFont.drawText(3, g, timeStr, 50, 15, Graphics.LEFT | Graphics.VCENTER);
		String posStr = "-/-";
		// Flag 16 marks lap tracks, and other tracks show "-/-". The lap is clamped to lapCount,
		// so a finished player on lap 4 of 3 shows "3/3", and lap 0 shows "-".
		if ((GameView.levelFlags[levelIndex] & 16) != 0) {
			int pos = Math.min(player.lap, lapCount);
			posStr = (pos == 0 ? "-" : String.valueOf(pos)) + "/" + lapCount;
		}
		BitmapFont.drawText(3, g, posStr, 190, 15, Graphics.LEFT | Graphics.VCENTER);
		if (track.isChaseView()) {
			miniMapFrame.draw(g, 120, 30, Graphics.HCENTER | Graphics.VCENTER);
			paintMiniMap(g, 120, 30);
		}
		String gearStr;
		// Moving forward shows gearIndex+1, reversing shows "R", and standing still shows "0".
		if (player.speed > 0) {
			gearStr = "" + (gearIndex >= 0 ? gearIndex + 1 : 1);
		} else if (player.speed < 0) {
			gearStr = "R";
		} else {
			gearStr = "0";
		}
		speedDial.draw(g, 210, 274, Graphics.HCENTER | Graphics.VCENTER);
		BitmapFont.drawText(3, g, gearStr, 228, 271, 24);
		// A 15-pixel needle from (210, 274). At angle 0 it points straight down and it turns
		// clockwise as speed rises. It reaches 225 degrees when speed equals the player's
		// topSpeedRating.
		int vAngle = speed * 225 / player.topSpeedRating;
		// sin and cos return values scaled by 1024, so ×15 >>10 gives at most 15 pixels. At vAngle
		// 90 the tip sits near (195, 274), left of centre.
		int ex = 210 - (sin(vAngle) * 0xF >> 10);
		int ey = 274 + (cos(vAngle) * 0xF >> 10);
		g.setColor(0xFF0000);
		g.drawLine(210, 274, ex, ey);
		g.setColor(0xFFFFFF);
		// Outlines the bottom bar from y 301 to 318, with a dark tab on the left and a red tab on
		// the right, each with a slanted inner edge.
		g.drawLine(1, 301, 238, 301);
		g.drawLine(1, 318, 238, 318);
		g.drawLine(1, 301, 1, 318);
		g.drawLine(238, 301, 238, 318);
		g.setColor(0x342C24);
		g.fillRect(3, 303, 63, 14);
		GameView.drawTriangle(g, 66, 303, 66, 317, 80, 303);
		g.drawLine(81, 303, 68, 316);
		g.setColor(0x922F26);
		g.fillRect(175, 303, 63, 14);
		GameView.drawTriangle(g, 175, 303, 161, 317, 175, 317);
		g.drawLine(173, 303, 160, 316);
		// The value from the speed field, followed by unit text entry 117.
		String speedStr = "" + speed + Game.textTable[117];
		BitmapFont.drawText(3, g, speedStr, 200, 306, Graphics.HCENTER | Graphics.TOP);
		if (gameMode == 3) {
			String carStr = Game.textTable[71] + (carIndex + 1);
			BitmapFont.drawText(2, g, carStr, 120, 306, Graphics.HCENTER | Graphics.TOP);
		}
		if (state == 0) {
			Game.drawOverlay(g, 20);
		}
		// The timed mode shows only the budget. Other modes draw a vertical progress bar at x
		// 9..13 from y 60 (end) to 258 (start).
		if (carMode == 0) {
			String bonusTxt = "" + bonusCountdown;
			BitmapFont.drawText(4, g, bonusTxt, 10, 40, 20);
		} else {
			int trackPixels = 198;
			// 199 pixels tall, covering y 60 to 258 inclusive.
			GameView.fillRectColor(g, 9, 60, 5, trackPixels + 1, 0x805F5B5B);
			int playerY = screenYOf(player);
			// Grey marks the part still ahead, above the player. Red fills the part below the
			// player once the player is on lap 1 or later.
			g.setColor(0xC0C0C0);
			if (playerY > 60) {
				g.drawLine(10, 60, 10, playerY);
			}
			g.setColor(0xEF0000);
			if (playerY <= 258 && player.lap > 0) {
				g.drawLine(10, playerY, 10, 258);
			}
			// Ticks at 60, 126, 192 and 258 are the lap boundaries of a three-lap bar, 66 pixels
			// apart. A tick turns red once the player's marker is level with it or above.
			for (int mi = 0; mi < 4; mi++) {
				if (playerY <= 60 + mi * 66 && player.lap > 0) {
					g.setColor(0xEF0000);
				} else {
					g.setColor(0xC0C0C0);
				}
				g.drawLine(11, 60 + mi * 66, 13, 60 + mi * 66);
			}
			drawPositionMarker(g, playerY, 0);
			// In carMode 2, eliminated rivals are left out of the rank denominator, so four karts
			// with one out show "x/3".
			int racerCount = racers.length;
			if (carMode == 1) {
				Kart rival = racers[1];
				drawPositionMarker(g, screenYOf(rival), 1);
			} else if (carMode == 2) {
				for (int ai = 0; ai < 3; ai++) {
					if (!racers[ai + 1].inRace) {
						racerCount--;
					}
				}
			}
			// Lap tracks show the rank in the bottom bar during the whole race. Single-pass tracks
			// show it beside the bar only in result state 3.
			if ((GameView.levelFlags[levelIndex] & 16) != 0) {
				String courseStr = Game.textTable[87] + player.rank
						+ "/" + racerCount;
				BitmapFont.drawText(3, g, courseStr, 40, 306, Graphics.HCENTER | Graphics.TOP);
			} else if (state == 3) {
				String courseStr = Game.textTable[87] + player.rank
						+ "/" + racerCount;
				BitmapFont.drawText(3, g, courseStr, 22, 60,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (state == 0) {
			// A value of -1 means no marker. A sound plays only on the frame the index changes,
			// and only for indices 0..3, alternating commands 12 and 13 by parity.
			if (markersEnabled && markerIndex != -1) {
				markerImages[markerIndex].draw(g, (240 - markerImages[markerIndex].width) >> 1, 80,
						Graphics.LEFT | Graphics.TOP);
				if (lastMarkerIndex != markerIndex && markerIndex <= 3) {
					GameView.runSoundCommand(3, 12 + markerIndex % 2);
				}
			}
			lastMarkerIndex = markerIndex;
		}
		if (countdownActive) {
			drawCountdown(g, 0);
		}
		// The result text waits until the fade reaches 100. gameMode 3 shows a pass or fail
		// string, and the other modes show string 92 above string 92+finishPlace.
		if (state == 3 && Game.fadePercent == 100) {
			if (gameMode == 3) {
				if (raceFailed) {
					BitmapFont.drawStringById(4, g, 73, 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					BitmapFont.drawStringById(4, g, 72, 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
				}
			} else {
				BitmapFont.drawStringById(4, g, 92, 120, 160
						- BitmapFont.lineHeight[4],
						Graphics.HCENTER | Graphics.VCENTER);
				BitmapFont.drawStringById(4, g, 92 + finishPlace, 120,
						160, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Kind 0 is the player's red left-pointing arrow, with its tip at x 16. Kind 1 is a small
	 * rival mark at x 3..6. While deltaTimer runs, the player marker also shows the gap to the
	 * leader from lapDeltas[2].
	 */
	private void drawPositionMarker(Graphics g, int y, int kind) {
		if (kind == 0) {
			g.setColor(0xEF0000);
			g.drawLine(16, y, 20, y - 4);
			g.drawLine(17, y, 20, y - 4 + 1);
			g.drawLine(18, y, 20, y - 4 + 2);
			g.drawLine(18, y, 20, y + 4 - 2);
			g.drawLine(17, y, 20, y + 4 - 1);
			g.drawLine(16, y, 20, y + 4);
			if (deltaTimer > 0) {
				if ((GameView.levelFlags[levelIndex] & 0x10) == 0) {
					String rankStr = Game.textTable[87] + player.rank
							+ "/" + racers.length;
					BitmapFont.drawText(3, g, rankStr, 22, y, Graphics.LEFT | Graphics.BOTTOM);
					if (lapDeltas[2] < 0) {
						BitmapFont.drawText(3, g,
								formatTime(-lapDeltas[2] * 1000 / 15, true, false), 22,
								y, Graphics.LEFT | Graphics.TOP);
					} else {
						BitmapFont.drawText(3, g,
								"+" + formatTime(lapDeltas[2] * 1000 / 15, true, false), 22, y,
								Graphics.LEFT | Graphics.TOP);
					}
				} else if (lapDeltas[2] < 0) {
					BitmapFont.drawText(3, g,
							formatTime(-lapDeltas[2] * 1000 / 15, true, false), 22,
							y, Graphics.LEFT | Graphics.VCENTER);
				} else {
					BitmapFont.drawText(3, g,
							"+" + formatTime(lapDeltas[2] * 1000 / 15, true, false), 22,
							y, Graphics.LEFT | Graphics.VCENTER);
				}
				// The timer runs down only in the player's call, once per paint. The gap therefore
				// stays visible for 30 HUD frames after update sets it.
				deltaTimer--;
				return;
			}
		} else {
			g.setColor(0xF7B1);
			g.drawLine(6, y, 3, y - 3);
			g.drawLine(5, y, 3, y - 3 + 1);
			g.drawLine(5, y, 3, y + 3 - 1);
			g.drawLine(6, y, 3, y + 3);
		}
	}

	/**
	 * Bar position runs from 258 at the start to 60 at the end. Without flag 16 it maps the
	 * segment between startNode and finishNode, and +5 on a ×10 scale centres it in the
	 * segment. With nodes 0..100, segment 0 gives 258 and segment 100 gives 60.
	 */
	private int screenYOf(Kart kart) {
		// yByLap falls as a kart progresses. Callers compare it against tick rows, so exact values
		// matter.
		int yByLap = 0;
		if ((GameView.levelFlags[levelIndex] & 16) == 0) {
			yByLap = 60 + 198 * ((track.finishNode - kart.trackIndex) * 10 + 5)
					/ ((track.finishNode - track.startNode) * 10);
		} else {
			if (kart.lap > 0) {
				// Each lap covers 198 / lapCount pixels (66 for three laps), counting up from
				// the bottom. Lap 0 stays at 258, and lap 1 at segment 0 gives 192 + 66 = 258.
				int lapPart = 60 + (lapCount - kart.lap) * 198 / lapCount;
				yByLap = lapPart + 198 / lapCount
						* ((trackLength - kart.trackIndex) * 10 + 5) / (trackLength * 10);
			} else {
				yByLap = 258;
			}
		}
		// Karts past the last boundary would land above the bar. They are pinned to its top at 60.
		yByLap = Math.max(yByLap, 60);
		// For the player, a candidate below the current peak, or more than 4 pixels above it, is
		// discarded and the old peak returned. A large jump is not clamped to 4. reset starts the
		// peak at 258.
		if (kart == player) {
			// 玩家标记每帧最多上移 4 像素，不回退
			if (yByLap > peakPosition || peakPosition - yByLap > 4) {
				yByLap = peakPosition;
			} else {
				peakPosition = yByLap;
			}
		}
		return yByLap;
	}

	/**
	 * 每帧逻辑更新
	 */
	public final void update() {
		// addToRow appends into these counts. They must be zero before this frame's sprites run,
		// or rows would keep last frame's entries.
		for (int i = 0; i < rowCounts.length; i++) {
			rowCounts[i] = 0;
		}
		track.updateParticles();
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].update();
		}
		TrackView.updateGear();
		// Ranks freeze in state 3, so finishPlace and the result screen keep the rank from the
		// finishing frame.
		if (state != 3) {
			for (int i = 0; i < racers.length; i++) {
				Kart s = racers[i];
				s.rank = 1;
				for (int j = 0; j < racers.length; j++) {
					if (i != j) {
						Kart other = racers[j];
						// A car counts as ahead with more laps, then with a later segment, then
						// with a lower distanceToNext. Rank is 1 plus the number of cars ahead, so exact
						// ties share a rank.
						if (other.lap > s.lap
								|| (other.lap == s.lap && other.trackIndex > s.trackIndex)
								|| (other.lap == s.lap && other.trackIndex == s.trackIndex && other.distanceToNext < s.distanceToNext)) {
							s.rank++;
						}
					}
				}
			}
		}
		// Looks for the kart exactly one rank ahead that is on the player's segment or the next
		// one and laterally within the player's radius. Its distance, or -1, becomes
		// rivalDistance.
		int found = -1;
		for (int i = 0; i < racers.length; i++) {
			Kart kart = racers[i];
			if (kart != player && kart.rank == player.rank - 1) {
				if (kart.trackIndex == player.trackIndex
						|| kart.trackIndex == Racer.nextIndex(player.trackIndex)) {
					if (Math.abs(kart.lateralOffset - player.lateralOffset) <= player.radius) {
						int dx = player.posX - kart.posX;
						int dz = player.posY - kart.posY;
						// Shifting one factor by 10 keeps the squares inside an int, which plain
						// dx*dx would overflow above about 46340. fixedSqrt in 10-bit fixed point
						// then gives the distance back in position units: dx 30000 and dz 0 come
						// out near 30000.
						int dist = fixedSqrt(dx * (dx >> 10) + dz * (dz >> 10));
						if (dist <= 49152) {
							found = dist;
							break;
						}
					}
				}
			}
		}
		rivalDistance = found;
		// Bit 0x200 is raised on the player's events while such a close rival is found. Nothing
		// here clears it.
		if (rivalDistance != -1) {
			player.events |= 0x200;
		}
		// Each unordered pair of active, started karts is tested once (j > i). Every active
		// non-kart sprite is then tested against each such kart.
		for (int i = 0; i < racers.length; i++) {
			Kart kart1 = racers[i];
			if (kart1.active && kart1.started) {
				for (int j = i + 1; j < racers.length; j++) {
					Kart kart2 = racers[j];
					if (kart2.active && kart2.started) {
						kart1.collideWith(kart2);
					}
				}
				for (int k = 0; k < spriteCount; k++) {
					Racer spr = sprites[k];
					if (!(spr instanceof Kart) && spr.active) {
						spr.collideWith(kart1);
					}
				}
			}
		}
		// advance runs after all collision responses, so positions move with this frame's contacts
		// applied.
		track.updateLogic();
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].advance();
		}
		if (countdownActive) {
			// From reset's 67, sounds fall on multiples of 15. Command 2 plays at 0, -15 and -30,
			// command 3 at -45, and the countdown switches off at -60.
			if (countdown % 15 == 0) {
				if (countdown == -45) {
					GameView.runSoundCommand(3, 3);
				} else if (countdown < 1) {
					GameView.runSoundCommand(3, 2);
				}
			}
			if (--countdown <= -60) {
				countdownActive = false;
			}
		}
		if (state == 1) {
			// Key 16 cuts an intro countdown above 13 straight down to 13, where drawCountdown
			// starts sliding the light band in. Left alone it runs from 67 down to 14.
			if (countdown == 14 || Game.isKeyPressed(16)) {
				if (countdown > 13) {
					countdown = 13;
				}
			}
			// The countdown and the intro end on the same frame, and driving begins in state 0.
			if (countdown == -60) {
				introActive = false;
				state = 0;
			}
		} else if (state == 2) {
			// State 2 lasts until the player crosses the line into lap 1.
			if (player.lap > 0) {
				showResult = false;
				state = 0;
			}
		} else if (state == 3) {
			// finishRace sets this to 45, so the result stays up for 45 update frames before the
			// screen changes.
			countdown--;
			if (countdown == 0) {
				// In gameMode 0, a successful finish on the first level of the last group unloads
				// the race and opens the finale state 400. Other finishes return to the menu state
				// 300.
				if (gameMode != 0) {
					Progression.returnToMenu();
					Progression.changeState(300);
				} else if (levelIndex == GameView.groups[GameView.groups.length - 1][0]
						&& !raceFailed) {
					RaceScreen.instance.unload();
					Progression.prepareFinale();
					Progression.openMenu(0, 1, 1, 6);
					Progression.changeState(400);
				} else {
					Progression.returnToMenu();
					Progression.changeState(300);
				}
				return;
			}
		}
		// player.speed 40960 displays as 200. The sign is dropped, so reversing shows a positive
		// value.
		speed = Math.abs(player.speed * 200 / 40960);
		if (state == 0) {
			if (carMode == 1) {
				Kart enemy = racers[1];
				// Whoever has the larger laps × trackLength + segment is ahead. The race ends when
				// that car passes lapCount laps.
				if (player.lap * trackLength + player.trackIndex > enemy.lap
						* trackLength + enemy.trackIndex) {
					if (player.lap > lapCount) {
						finishRace(false);
					}
				} else if (enemy.lap > lapCount) {
					finishRace(true);
				}
			} else if (carMode == 2) {
				if (player.lap > 0 && player.lap <= lapCount) {
					// 找出最后一名与倒数第二名，落后者被淘汰
					Kart lastPlace = racers[0];
					// lastPlace starts at racers[0], the player (added first by loadTrack), and
					// takes any in-race rival with a worse rank. lagging ends as the worst of the
					// rest, the second-to-last kart.
					Kart lagging = racers[0];
					int remaining = racers.length;
					for (int i = 0; i < 3; i++) {
						Kart rival = racers[i + 1];
						if (!rival.inRace) {
							remaining--;
						} else if (rival.rank > lastPlace.rank) {
							lastPlace = rival;
						}
					}
					// If lastPlace is still the player, the first in-race rival seeds lagging. A
					// worse-ranked rival then replaces it.
					for (int i = 0; i < 3; i++) {
						Kart rival = racers[i + 1];
						if (rival.inRace && rival != lastPlace) {
							if (lastPlace == lagging) {
								lagging = rival;
							}
							if (rival.rank > lagging.rank) {
								lagging = rival;
							}
						}
					}
					// The last kart is out as soon as the second-to-last has started a lap it has
					// not.
					if (lagging.lap > lastPlace.lap) {
						if (lastPlace == player) {
							finishRace(true);
						} else {
							lastPlace.inRace = false;
							lastPlace.active = false;
						}
					} else if (lagging.lap == lastPlace.lap && remaining + lastPlace.lap > racers.length + 1) {
						if (lastPlace == player) {
							finishRace(true);
						} else {
							lastPlace.inRace = false;
							lastPlace.active = false;
						}
					}
				} else if (player.lap == 0) {
					// A player still on lap 0 fails once every rival has reached lap 2.
					boolean past = true;
					for (int i = 0; i < 3; i++) {
						Kart rival = racers[i + 1];
						if (rival.lap < 2) {
							past = false;
							break;
						}
					}
					if (past) {
						finishRace(true);
					}
				}
			} else if (carMode == 0) {
				// The time budget drops every second frame. Each checkpoint adds the next entry of
				// bonusTimes[carIndex], at most four times, and the segment must match the checkpoint
				// exactly.
				if (bonusCountdown > 0 && (Game.frameCount & 1) == 0) {
					bonusCountdown--;
				}
				if (bonusCountdown <= 0) {
					finishRace(true);
				} else if (bonusStep < 4 && player.trackIndex == GameView.bonusCheckpoints[carIndex][bonusStep]) {
					// The step goes up before the read, so entries 1..4 are the checkpoint bonuses
					// and entry 0 is the opening budget set by reset. Each bonusTimes row
					// therefore needs five entries.
					bonusStep++;
					bonusCountdown += GameView.bonusTimes[carIndex][bonusStep];
					GameView.runSoundCommand(3, 5);
				}
			} else if (deltaTimer <= 0) {
				// The leader's totalTime is stored when its bar marker sits exactly on row 192 or
				// 126, the first and second lap ticks of a three-lap bar. Only racers 0..3 are
				// scanned.
				for (int i = 0; i < 4; i++) {
					Kart racer = racers[i];
					if (racer.rank == 1) {
						int y = screenYOf(racer);
						if (y == 126) {
							lapDeltas[1] = racer.totalTime;
						} else if (y == 192) {
							lapDeltas[0] = racer.totalTime;
						}
						break;
					}
				}
				// When the player reaches the same tick, the gap is player time minus the stored
				// leader time. Positive means behind and is shown with "+". deltaStage makes each
				// tick count once.
				int finalY = screenYOf(player);
				if (deltaStage == 1 && finalY == 126) {
					lapDeltas[2] = player.totalTime - lapDeltas[1];
					deltaTimer = 30;
					deltaStage = 2;
				} else if (deltaStage == 0 && finalY == 192) {
					lapDeltas[2] = player.totalTime - lapDeltas[0];
					deltaTimer = 30;
					deltaStage = 1;
				}
				// A gap of exactly zero is replaced by minus the player's total time, which
				// drawPositionMarker shows unsigned.
				if (lapDeltas[2] == 0) {
					lapDeltas[2] = -player.totalTime;
				}
			}
			// These statistics gather only while driving. finishRace divides speedSum by
			// speedSamples for averageSpeed.
			if (speed > maxSpeed) {
				maxSpeed = speed;
			}
			speedSum += speed;
			speedSamples++;
			if (lapCount > 0) {
				// carMode 1 is decided by the lap comparison above, so arrival checks run only for
				// the other modes.
				if (carMode != 1) {
					// Single-pass tracks end at finishNode. Falling behind startNode starts
					// the white flash that moves the player back there. Lap tracks end on lap
					// lapCount + 1.
					if ((GameView.levelFlags[levelIndex] & 16) == 0) {
						if (player.trackIndex >= track.finishNode) {
							handleArrival();
						} else if (player.trackIndex < track.startNode) {
							startRespawnFade(track.startNode);
						}
					} else if (player.lap >= lapCount + 1) {
						handleArrival();
					}
				}
			}
		}
		// The track view receives the state every frame, including the one where a finish changes
		// it.
		track.setState(state);
	}

	/**
	 * 绘制背景
	 */
	public final void paintBackground(Graphics g) {
		// Draws the panorama row at y 30, fills the ground colour below it down to y 300, then
		// draws the optional horizon image.
		int worldWidth;
		int gap;
		SpriteImage sprite = panoramaImage;
		// The panorama is tiled across 240 pixels and pans once per full turn. Width 100 gives 3
		// tiles, worldWidth 300 and scale 853. At angle 90 the offset is -74, so tiles land at
		// -74, 26, 126 and 226.
		int tiles = (240 / sprite.width);
		if ((240 % sprite.width) != 0) {
			tiles++;
		}
		worldWidth = tiles * sprite.width;
		int scale = (worldWidth << 10) / 360;
		gap = -(scale * cameraAngle >> 10);
		// Java's % keeps the sign of the dividend. For a non-negative cameraAngle the first tile
		// therefore starts between -width+1 and 0, and the row covers x 0.
		gap %= sprite.width;
		for (int x = gap; x < 240; x += sprite.width) {
			sprite.drawSprite(g, x, 30);
		}
		// Ground colour is chosen by backgroundIndex and begins right under the panorama.
		g.setColor(GameView.groundColors[backgroundIndex]);
		int skyEnd = 30 + panoramaImage.height;
		g.fillRect(0, skyEnd, 240, 300 - skyEnd);
		// The horizon image appears only for camera angles 0..179. It slides from x 240 toward
		// -width: with width 60, span is 300 and scale2 is 1706, so angle 90 draws at 91.
		if (horizonImage != null) {
			SpriteImage sprite2 = horizonImage;
			int startY = skyEnd - 15;
			int logicAngle = cameraAngle;
			if (logicAngle >= 0 && logicAngle < 180) {
				int span = 240 + sprite2.width;
				int scale2 = (span << 10) / 180;
				int panOffset = (logicAngle * scale2) >> 10;
				int drawX = span - panOffset - sprite2.width;
				sprite2.drawSprite(g, drawX, startY - sprite2.height);
			}
		}
	}

	private void drawCountdown(Graphics g, int style) {
		// The band drops 10 pixels per frame until its top reaches y 60. With a 21-pixel image,
		// countdown 14 puts the top at -11, countdown 7 at 59, and 6 and below at 60.
		if (countdownImage != null && countdown < 15) {
			int top = 60;
			int bottom = 60 + countdownImage.height;
			int yOffset = 0;
			if (bottom - (15 - countdown) * 10 > 0) {
				yOffset = bottom - (15 - countdown) * 10;
			} else {
				yOffset = 0;
			}
			top -= yOffset;
			// The strip image frames the band on both sides, to the left of x 83 and at x 157.
			countdownImage.drawSprite(g, 83 - countdownImage.width, top);
			countdownImage.draw(g, 157, top, 2, 20);
			// Three shaded rows at each edge enclose a 74-pixel-wide body, then all four lights
			// are drawn unlit.
			for (int i = 0; i < 3; i++) {
				g.setColor(tierColors[i]);
				g.drawLine(83, top + i, 157, top + i);
				g.drawLine(83, top + 21 - i - 1, 157, top + 21 - i - 1);
			}
			g.setColor(tierColors[3]);
			g.fillRect(83, top + 3, 74, 15);
			for (int i = 0; i < tickOffsets.length; i++) {
				drawRing(g, 83 + tickOffsets[i] - countdownImage.width, top + 3, 7,
						unlitLightColors);
			}
			// Integer division truncates toward zero, so countdowns 0..-14 give index 0, -15..-29
			// give -1, and so on.
			int activeIndex = countdown / 15;
			switch (style) {
				case 0 :
					// Style 0 lights 1 - activeIndex red lights once countdown reaches 0: one from
					// 0 to -14, two from -15, three from -30, matching the sounds in update.
					if (countdown <= 0) {
						for (int i = 0; i < 1 - activeIndex; i++) {
							drawRing(g, 83 + tickOffsets[i] - countdownImage.width, top + 3, 7,
									redLightColors);
						}
					}
					break;
				case 1 :
					// Style 1 flashes all four red for the first 3 frames of each 15-frame step
					// while the index is between 0 and -3.
					if (activeIndex <= 0 && activeIndex > -4 && Math.abs(countdown % 15) < 3) {
						for (int i = 0; i < tickOffsets.length; i++) {
							drawRing(g, 83 + tickOffsets[i] - countdownImage.width, top + 3, 7,
									redLightColors);
						}
					}
					break;
			}
			// From -44 on, green covers all four lights and hides the red drawn just before.
			if (countdown <= -44) {
				for (int i = 0; i < tickOffsets.length; i++) {
					drawRing(g, 83 + tickOffsets[i] - countdownImage.width, top + 3, 7,
							greenLightColors);
				}
			}
			// In gameMode 3 the car label slides in from x 0 to 112, holds at 120 from -15 through
			// -30, then moves right: 128 at -31 and 352 at -59.
			if (gameMode == 3) {
				int textX = 120;
				if (countdown > -15) {
					textX = -countdown << 3;
				} else if (countdown < -30) {
					textX = -(countdown + 15) << 3;
				}
				String carCode = Game.textTable[71] + (carIndex + 1);
				BitmapFont.drawText(4, g, carCode, textX, 160,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws concentric filled circles, each inset 1 pixel and 2 pixels narrower than the last.
	 * With r 7 and three colours the diameters are 14, 12 and 10.
	 */
	private static void drawRing(Graphics g, int x, int y, int r, int[] rings) {
		for (int i = 0; i < rings.length; i++) {
			g.setColor(rings[i]);
			int size = (r - i) << 1;
			g.fillArc(x + i, y + i, size, size, 0, 360);
		}
	}

	/**
	 * Returns early with only a reset when level, mode and player car all match what is loaded.
	 * Otherwise it releases the old race and rebuilds everything, ticking Game.loadingStep between
	 * stages.
	 */
	public final void loadTrack() throws IOException {
		int playLevel = levelIndex;
		int playMode = carMode;
		if (loadedLevel == playLevel && loadedMode == playMode
				&& loadedCar == playerCar) {
			reset();
			return;
		}
		// A loaded level or mode of -1 means nothing is loaded. unload also sets both to -1.
		if (loadedLevel != -1 || loadedMode != -1) {
			unload();
		}
		Game.loadingStep();
		track = new TrackView();
		Game.loadingStep();
		// alternateHud picks between two resource ids for each gauge background.
		speedGauge = new SpriteImage(Game.alternateHud ? 65572 : 65571);
		rpmGauge = new SpriteImage(Game.alternateHud ? 65570 : 65569);
		miniMapFrame = new SpriteImage(65573);
		Game.loadingStep();
		speedDial = new SpriteImage(65568);
		// The marker sheet is split into the images indexed by markerIndex.
		markerImages = new SpriteImage(65603).split(2);
		countdownImage = new SpriteImage(65584);
		Game.loadingStep();
		// Stream layout: one short with the segment count, then per track point three shorts for
		// x, height and z. Each segment has two points, at indices 2s and 2s+1.
		DataInputStream din = new DataInputStream(
				Resources.openStream("L" + playLevel));
		trackLength = din.readShort();
		// Reserves two extra points for the closing copy. A count of 100 gives 202 slots, of which
		// 200 are read.
		int count = trackLength + 1 << 1;
		trackXs = new short[count];
		trackHeights = new short[count];
		trackZs = new short[count];
		for (int i = 0, n = count - 2; i < n; i++) {
			trackXs[i] = din.readShort();
			trackHeights[i] = din.readShort();
			trackZs[i] = din.readShort();
		}
		// 末尾复制起点两点，使赛道首尾相接
		trackXs[trackLength << 1] = trackXs[0];
		trackHeights[trackLength << 1] = trackHeights[0];
		trackZs[trackLength << 1] = trackZs[0];
		trackXs[(trackLength << 1) + 1] = trackXs[1];
		trackHeights[(trackLength << 1) + 1] = trackHeights[1];
		trackZs[(trackLength << 1) + 1] = trackZs[1];
		// Counts the closing segment, which repeats segment 0. A file count of 100 yields
		// trackLength 101.
		trackLength++;
		din.close();
		Game.loadingStep();
		track.loadTrack(levelIndex);
		Game.loadingStep();
		// Timed mode and single-pass tracks run one lap, and lap tracks run three. screenYOf
		// divides by this.
		if (playMode == 0 || (GameView.levelFlags[levelIndex] & 16) == 0) {
			lapCount = 1;
		} else {
			lapCount = 3;
		}
		claimedSlots = new boolean[8];
		for (int i = 0; i < claimedSlots.length; i++) {
			claimedSlots[i] = false;
		}
		loadedCar = playerCar;
		// The player is added first, so racers[0] is the player. Mode 2 logic and the rival loops
		// starting at index 1 depend on that.
		player = track.createKart(playerCar, true);
		addCar(player);
		Game.loadingStep();
		// Modes 2, 3 and 5 add three rivals and mode 1 adds one. Mode 0 adds none and only makes
		// sure the player's car model is loaded.
		if (playMode == 2) {
			for (int i = 0; i < 3; i++) {
				int opp = pickOpponent(playLevel);
				Kart p = track.createKart(opp, false);
				addCar(p);
			}
		} else if (playMode == 1) {
			int opp = pickOpponent(playLevel);
			Kart p = track.createKart(opp, false);
			addCar(p);
		} else if (playMode == 0) {
			track.ensureCarModel(playerCar);
		} else if (playMode == 3 || playMode == 5) {
			for (int i = 0; i < 3; i++) {
				int opp = pickOpponent(playLevel);
				Kart p = track.createKart(opp, false);
				addCar(p);
			}
		}
		Game.loadingStep();
		// Every rival gets applyDrag and the player's collision radius.
		for (int i = 0; i < racers.length; i++) {
			Kart car = racers[i];
			if (car != player) {
				car.applyDrag();
				car.radius = player.radius;
			}
		}
		Game.collectGarbage();
		Game.loadingStep();
		Game.collectGarbage();
		Game.loadingStep();
		// The panorama must load. If the second image fails, horizonImage stays null, which
		// paintBackground checks.
		panoramaImage = new SpriteImage("bg" + backgroundIndex + "_0.png");
		try {
			horizonImage = new SpriteImage("bg" + backgroundIndex + "_1.png");
		} catch (Exception e) {
		}
		Game.loadingStep();
		rowCounts = new byte[20];
		rowSprites = new Racer[10][7];
		if ((GameView.levelFlags[levelIndex] & 1) != 0) {
			loadGlows();
		}
		// Reference value for gear changes: the top speed ×1024 (maxSpeedFixed) times the last
		// entry of the kart's gearRatios.
		// updateGear shifts gears around it.
		shiftRevs = player.maxSpeedFixed()
				* player.gearRatios[player.gearRatios.length - 1];
		loadedLevel = playLevel;
		loadedMode = playMode;
		Game.loadingStep();
		track.buildTrack();
		// 60 slots, matching the limit in addEffect and the shift in updateEffects.
		effects = new Tracer[60];
		// reset places the karts and runs one update, so the first paint sees ranks and positions.
		reset();
	}

	private static void buildSinTable() {
		sinTable = new short[360];
		// 以增量旋转近似 0..90 度的正弦值（放大 1024 倍）
		int cosValue = 1024 * 57;
		// Steps a rotation by 1/57 radian, close to one degree, keeping both values scaled by 57
		// to hold extra precision. Entries 0..90 end near 0 and 1024.
		int sinValue = 0;
		for (int deg = 0; deg <= 90; deg++) {
			int value = sinValue / 57;
			sinTable[deg] = (short) value;
			cosValue -= value;
			sinValue += cosValue / 57;
		}
		// Mirrors entries 89..0 into 91..180, so index 180 gets entry 0.
		for (int i = 1; i <= 90; i++) {
			sinTable[i + 90] = sinTable[90 - i];
		}
		// The second half is the negative of the first: entry 181+k is minus entry 1+k.
		for (int i = 1; i < 180; i++) {
			sinTable[i + 180] = (short) (-sinTable[i]);
		}
	}

	/**
	 * Wraps any degree value into 0..359 and returns the sine scaled by 1024. -370 becomes -10,
	 * then 350.
	 */
	public static int sin(int degree) {
		if (degree >= 360) {
			degree %= 360;
		} else if (degree < 0) {
			if (degree < -360) {
				degree %= 360;
			}
			degree += 360;
		}
		return sinTable[degree];
	}

	/**
	 * The cosine is read as the sine 90 degrees further on, with the same wrapping as sin.
	 */
	public static int cos(int degree) {
		degree += 90;
		if (degree >= 360) {
			degree %= 360;
		} else if (degree < 0) {
			if (degree < -360) {
				degree %= 360;
			}
			degree += 360;
		}
		return sinTable[degree];
	}

	private static void initAngleTable() {
		// Sets the 10-bit precision that the remaining fixed-point code keeps for the rest of the
		// run.
		setFixedPrecision(10);
		angleTable = new byte[400];
		int index = 0;
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				// Entry [i*20+j] is built from the ratio (i+1)/(j+1). Equal indices give 1.0,
				// which comes out near 45 degrees.
				int tan = (i + 1 << 10) / (j + 1);
				// Turns the ratio into a sine, ratio divided by the square root of 1 + ratio
				// squared, so the polynomial below can work on a value in 0..1.
				int norm = fixedSqrt(fixedOne + fixedMul(tan, tan));
				tan = fixedDiv(tan, norm);
				int sign;
				if (tan < 0) {
					sign = 1;
					tan = -tan;
				} else {
					sign = 0;
				}
				int sqrtArg = fixedOne - tan;
				int epsilon = fixedSqrt(sqrtArg);
				int poly = fixedMul(approxCoefA, tan) + approxCoefB;
				poly = fixedMul(poly, tan) - approxCoefC;
				poly = fixedMul(poly, tan) + approxCoefD;
				// Arcsine approximation: pi/2 minus the square root of 1-x times a cubic in x.
				int angle = fixedPi / 2 - fixedMul(epsilon, poly);
				if (sign != 0) {
					angle = -angle;
				}
				// Converts to degrees in fixed point, then drops the fraction bits. Results stay
				// below 90, so they fit a byte.
				angle = fixedMul(angle, radToDeg) + 5;
				angle >>= 10;
				angleTable[index++] = (byte) angle;
			}
		}
	}

	/**
	 * Constants are written with 16 fraction bits and shifted right by 16 - shift. Shift 10
	 * divides each by 64. Values outside 0..13 leave every setting unchanged.
	 */
	private static void setFixedPrecision(int shift) {
		if (shift > 13 || shift < 0) {
			return;
		}
		fixedShift = shift;
		fixedPi = 205887 >> 16 - shift;
		fixedOne = 1 << shift;
		approxCoefA = -1228 >> 16 - shift;
		approxCoefB = 4866 >> 16 - shift;
		approxCoefC = 13901 >> 16 - shift;
		approxCoefD = 102939 >> 16 - shift;
		for (int i = 0; i < weights.length; i++) {
			scaledWeights[i] = weights[i] >> 16 - shift;
		}
		for (int i = 0; i < offsets.length; i++) {
			scaledOffsets[i] = offsets[i] >> 16 - shift;
		}
		fixedMask = fixedOne - 1;
		// Computed last, because fixedDiv reads the fixedShift just set.
		radToDeg = fixedDiv(180 << fixedShift, fixedPi);
	}

	/**
	 * Divides two fixed-point numbers of the current precision. Dividing by zero saturates to
	 * ±2147483647.
	 */
	private static int fixedDiv(int numerator, int denominator) {
		if (numerator == 0) {
			return 0;
		}
		if (denominator == 0) {
			if (numerator < 0) {
				return -2147483647;
			}
			return 2147483647;
		}
		int neg1 = 0;
		int neg2 = 0;
		if (numerator < 0) {
			neg1 = 1;
			numerator = -numerator;
		}
		if (denominator < 0) {
			neg2 = 1;
			denominator = -denominator;
		}
		int shiftNum = 0;
		int shiftDen = 0;
		// Shifts the numerator left until its top set bit reaches bit 30, and strips the
		// denominator's trailing zero bits, keeping as many quotient bits as an int allows.
		for (int i = 0; (numerator & (1 << (30 - i))) == 0; i++) {
			shiftNum++;
		}
		for (int i = 0; (denominator & (1 << i)) == 0; i++) {
			shiftDen++;
		}
		// Corrects for both shifts. At shift 10, 2048/1024 gives shiftNum 19 and shiftDen 10, a
		// quotient of 2^30 and a right shift by 19: 2048, which is 2.0.
		int shiftLeft = fixedShift - (shiftNum + shiftDen);
		int result = (numerator << shiftNum) / (denominator >> shiftDen);
		if (shiftLeft > 0) {
			result <<= shiftLeft;
		} else {
			result >>= (-shiftLeft);
		}
		if ((neg1 ^ neg2) == 1) {
			result = -result;
		}
		return result;
	}

	/**
	 * Multiplies two fixed-point numbers without a long by splitting each into integer and
	 * fraction parts. At shift 10, 1536 × 2048 gives 2048 + 1024 + 0 + 0 = 3072, so 1.5 × 2.0 =
	 * 3.0.
	 */
	private static int fixedMul(int left, int right) {
		if (left == 0 || right == 0) {
			return 0;
		}
		int sign1 = 0;
		int sign2 = 0;
		if (left < 0) {
			sign1 = 1;
			left = -left;
		}
		if (right < 0) {
			sign2 = 1;
			right = -right;
		}
		int leftHigh = left >> fixedShift;
		int rightHigh = right >> fixedShift;
		int result = (leftHigh * rightHigh << fixedShift)
				+ (left & fixedMask) * (right >> fixedShift)
				+ (left >> fixedShift) * (right & fixedMask)
				+ ((left & fixedMask) * (right & fixedMask) >> fixedShift);
		if ((sign1 ^ sign2) == 1) {
			result = -result;
		}
		return result;
	}

	/**
	 * Newton's method, eight rounds starting from (value + 1.0)/2. At shift 10, value 4096 (4.0)
	 * goes 2560, 2099, 2048 and settles at 2048 (2.0).
	 */
	public static int fixedSqrt(int value) {
		int guess = (value + fixedOne) >> 1;
		for (int i = 0; i < 8; i++) {
			guess = (guess + fixedDiv(value, guess)) >> 1;
		}
		return guess;
	}

	/**
	 * Heading in whole degrees between the centre points of two segments, each point the average
	 * of the segment's two edge points.
	 */
	public final int segmentAngle(int segA, int segB) {
		int x1 = trackXs[segA << 1];
		int z1 = trackZs[segA << 1];
		int x2 = trackXs[(segA << 1) + 1];
		int z2 = trackZs[(segA << 1) + 1];
		int x3 = trackXs[segB << 1];
		int z3 = trackZs[segB << 1];
		int x4 = trackXs[(segB << 1) + 1];
		int z4 = trackZs[(segB << 1) + 1];
		int startX = (x1 + x2) >> 1;
		int startZ = (z1 + z2) >> 1;
		int endX = (x3 + x4) >> 1;
		int endZ = (z3 + z4) >> 1;
		return atan2Fixed(startX, startZ, endX, endZ);
	}

	/**
	 * Angle in degrees of the vector from (x2, y2) to (x1, y1), read from angleTable by each
	 * component's share of |dx| + |dy|.
	 */
	public static int atan2Fixed(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Axis-aligned cases skip the table. Identical points return 0.
		if (dx == 0) {
			return dy < 0 ? 180 : 0;
		}
		if (dy == 0) {
			return dx < 0 ? 90 : 270;
		}
		boolean signY = dy >= 0;
		boolean signX = dx >= 0;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		// Each index is at most 19 because the other component is non-zero. dx -10 and dy 10 give
		// indices 10 and 10, which read the ratio 11/11 entry, near 45.
		int normDenom = absX + absY;
		int xIndex = absX * 20 / normDenom;
		int yIndex = absY * 20 / normDenom;
		// Quadrants: dx < 0 with dy >= 0 gives 0..90, both negative 90 and up, dx >= 0 with dy < 0
		// 180 and up, and both non-negative 270 and up.
		if (!signX && signY) {
			return angleTable[xIndex * 20 + yIndex];
		}
		if (!signX) {
			return 90 + angleTable[yIndex * 20 + xIndex];
		}
		if (!signY) {
			return 180 + angleTable[xIndex * 20 + yIndex];
		}
		return 270 + angleTable[yIndex * 20 + xIndex];
	}

	/**
	 * 将帧数格式化为 分:秒.百分秒
	 *
	 * @param lapTime
	 *            一圈时间（帧）
	 */
	public static String formatLapTime(int lapTime, boolean showLabel) {
		// Zero or negative frame counts show a placeholder. 945 frames become 63000 ms, shown as
		// "1:03.00".
		if (lapTime <= 0) {
			return "-:--.--";
		}
		int msTime = lapTime * 1000 / 15;
		return formatTime(msTime, true, false);
	}

	/**
	 * In gameMode 0, first place ends the race with failed false. If the chapter is locked and the
	 * unlocker allows it, the chapter unlocks and the stage advances, rolling into the next group
	 * and clamping at the last.
	 */
	private void handleArrival() {
		if (gameMode == 0) {
			if (player.rank == 1) {
				finishRace(false);
				int chapter = GameView.nextLevels[levelIndex];
				if (Progression.isLocked(chapter) && Main.instance.display.game.isFullVersion()) {
					Progression.setLocked(chapter, false);
					Progression.setRewardLocked(GameView.levelRewards[chapter], false);
					Progression.unlockPending = true;
					Progression.markLevel(chapter, false);
					if (Progression.stageIndex + 1 >= GameView.groups[Progression.chapterIndex].length) {
						Progression.stageIndex = 0;
						Progression.chapterIndex++;
						Progression.chapterIndex = Progression.chapterIndex < GameView.groups.length - 1
								? Progression.chapterIndex
								: GameView.groups.length - 1;
					} else {
						Progression.stageIndex++;
					}
				}
				return;
			}
			finishRace(true);
			return;
		}
		// Outside gameMode 0, carMode 5 fails unless the player arrives first.
		if (carMode == 5) {
			boolean failed = player.rank > 1;
			finishRace(failed);
			return;
		}
		// Every other mode counts arrival as a success whatever the rank.
		finishRace(false);
	}

	/**
	 * failed is true where the player is eliminated, runs out of time or arrives behind first, and
	 * carMode 5 passes true for rank above 1. It selects string 73 over 72 and command 7 over 6.
	 */
	private void finishRace(boolean failed) {
		state = 3;
		showResult = true;
		raceFailed = failed;
		// Length of the result phase in update frames before update leaves the race.
		countdown = 45;
		finishPlace = player.rank;
		// Mean of the per-frame display speeds summed while state was 0.
		averageSpeed = speedSum / speedSamples;
		// Starts from split 0 and takes any smaller positive split. Later splits of 0 are passed
		// over.
		bestTime = player.lapSplits[0];
		for (int i = 1; i < player.lapSplits.length; i++) {
			if (bestTime > player.lapSplits[i] && player.lapSplits[i] > 0) {
				bestTime = player.lapSplits[i];
			}
		}
		finalTime = player.totalTime;
		if (failed) {
			GameView.runSoundCommand(3, 7);
		} else {
			GameView.runSoundCommand(3, 6);
		}
		// In gameMode 0 the level records update whether or not the race failed. A negative stored
		// best time counts as unset.
		if (gameMode == 0) {
			if (GameView.bestTimes[levelIndex] < 0
					|| GameView.bestTimes[levelIndex] > finalTime) {
				GameView.bestTimes[levelIndex] = finalTime;
			}
			if (GameView.bestAverageSpeeds[levelIndex] < averageSpeed) {
				GameView.bestAverageSpeeds[levelIndex] = averageSpeed;
			}
		}
	}

	/**
	 * Puts the loaded race back to its start: clears the gear and marker state, resets every
	 * sprite, restarts the 67-frame countdown in state 1, and places the karts on the grid for the
	 * current carMode.
	 */
	public final void reset() {
		launching = true;
		engineRevs = 0;
		gearIndex = 0;
		lastLeader = null;
		markerIndex = -1;
		lastMarkerIndex = -1;
		lastTurnCheckSegment = 0;
		markerTicks = 0;
		// 258 is the bottom of the progress bar, where screenYOf's player marker starts.
		peakPosition = 258;
		effectCount = 0;
		player.reset();
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].reset();
		}
		countdown = 67;
		introActive = true;
		countdownActive = true;
		showResult = false;
		state = 1;
		maxSpeed = 0;
		speedSum = 0;
		speedSamples = 0;
		speed = 0;
		targetSpeed = 0;
		deltaStage = 0;
		deltaTimer = 0;
		// Timed mode starts on lap 1 with bonusTimes entry 0 as its budget.
		if (carMode == 0) {
			bestTime = -1;
			bonusCountdown = GameView.bonusTimes[carIndex][0];
			bonusStep = 0;
			player.lap = 1;
		}
		// Grid just before the line. With trackLength 101 the player starts at 96, and rivals at
		// 99, 98 and 97 on alternating sides of ±15.
		if (carMode == 2) {
			player.placeOnTrack(trackLength - 2 - 3, 15);
			for (int i = 0; i < 3; i++) {
				Kart rival = racers[i + 1];
				// If the selected car matches the listed rival car, that rival takes the player's
				// slot and the player takes the rival's.
				if (i > 0 && selectedCar == Progression.rivalCars[i - 1]) {
					rival.placeOnTrack(trackLength - 2 - 3, 15);
					if ((i & 1) == 0) {
						player.placeOnTrack(trackLength - 2 - i, -15);
					} else {
						player.placeOnTrack(trackLength - 2 - i, 15);
					}
				} else if ((i & 1) == 0) {
					rival.placeOnTrack(trackLength - 2 - i, -15);
				} else {
					rival.placeOnTrack(trackLength - 2 - i, 15);
				}
			}
		} else if (carMode == 1) {
			// The single rival starts 4×(carIndex+1) segments past segment 0, already on lap 1.
			// The player starts just before the line.
			Kart rival = racers[1];
			rival.placeOnTrack((carIndex + 1) << 2, -15);
			rival.lap = 1;
			player.placeOnTrack(trackLength - 2, 15);
		} else if (state == 2) {
			player.placeOnTrack(trackLength - 15, 0);
			player.presetSpeed();
		} else if (carMode == 0) {
			player.placeOnTrack(track.startNode, 0);
		} else if (carMode != 3 && carMode != 5) {
			if ((GameView.levelFlags[levelIndex] & 16) != 0) {
				player.placeOnTrack(trackLength - 2, 0);
			} else {
				player.lap = 1;
				player.placeOnTrack(track.startNode, 0);
			}
		} else if ((GameView.levelFlags[levelIndex] & 16) != 0) {
			player.placeOnTrack(trackLength - 2 - 3, 15);
			for (int i = 0; i < 3; i++) {
				Kart rival = racers[i + 1];
				if (i > 0 && selectedCar == Progression.teamCars[i - 1]) {
					rival.placeOnTrack(trackLength - 2 - 3, 15);
					if ((i & 1) == 0) {
						player.placeOnTrack(trackLength - 2 - i, -15);
					} else {
						player.placeOnTrack(trackLength - 2 - i, 15);
					}
				} else if ((i & 1) == 0) {
					rival.placeOnTrack(trackLength - 2 - i, -15);
				} else {
					rival.placeOnTrack(trackLength - 2 - i, 15);
				}
			}
		} else {
			// Single-pass tracks in modes 3 and 5: rivals wait one segment ahead of the player,
			// one on each side, not yet started.
			for (int i = 0; i < 3; i++) {
				Kart rival = racers[i + 1];
				rival.started = false;
				rival.lap = 1;
				if ((i & 1) == 0) {
					rival.placeOnTrack(track.startNode + 1, -15);
				} else {
					rival.placeOnTrack(track.startNode + 1, 15);
				}
			}
			player.lap = 1;
			player.placeOnTrack(track.startNode, 0);
		}
		// The closing update refreshes ranks and positions before the first paint.
		Game.clearInput();
		track.reset();
		update();
	}

	/**
	 * 卸载并释放
	 */
	public final void unload() {
		// Releases everything loadTrack built. It uses markerImages and track, so it needs a
		// completed loadTrack first. Setting these to -1 forces the next loadTrack to load fully.
		loadedLevel = -1;
		loadedMode = -1;
		trackXs = null;
		trackHeights = null;
		trackZs = null;
		trackMeta = null;
		trackFlags = null;
		trackAngles = null;
		countdownImage = null;
		lapEffect = null;
		flareImage = null;
		glowImage = null;
		lastLeader = null;
		player = null;
		racers = new Kart[0];
		for (int i = 0; i < spriteCount; i++) {
			sprites[i] = null;
		}
		spriteCount = 0;
		effects = null;
		effectCount = 0;
		panoramaImage = null;
		horizonImage = null;
		rowCounts = null;
		rowSprites = null;
		effects = null;
		speedGauge = null;
		rpmGauge = null;
		miniMapFrame = null;
		speedDial = null;
		for (int i = 0; i < markerImages.length; i++) {
			markerImages[i] = null;
		}
		markerImages = null;
		claimedSlots = null;
		track.dispose();
		track = null;
		Game.collectGarbage();
		try {
			Thread.yield();
			Thread.sleep(100);
		} catch (Exception ex) {
		}
	}

	/**
	 * 63450 ms becomes "1:03.45". Minutes are removed from the seconds even when not shown, so the
	 * same value without minutes gives "03.45".
	 */
	private static String formatTime(int ms, boolean includeMinutes,
			boolean includeFraction) {
		int timeUnits = ms / 10;
		int seconds = timeUnits / 100;
		int centiseconds = timeUnits - seconds * 100;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		StringBuffer sb = new StringBuffer();
		if (includeMinutes) {
			sb.append(minutes);
			sb.append(':');
		}
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);
		sb.append('.');
		if (centiseconds < 10) {
			sb.append(0);
		}
		sb.append(centiseconds);
		return sb.toString();
	}

	/**
	 * Each call copies racers into an array one longer. Call order fixes each kart's index, and
	 * the kart is also added to sprites.
	 */
	private void addCar(Kart car) {
		Kart[] newRacers = new Kart[racers.length + 1];
		System.arraycopy(racers, 0, newRacers, 0, racers.length);
		newRacers[racers.length] = car;
		racers = newRacers;
		sprites[spriteCount++] = car;
	}

	/**
	 * Mode 2 picks at random from the carIndex list and mode 1 uses the fixed car for carIndex.
	 * Other modes pick at random from the level's list. Repeated calls can return the same car.
	 */
	private static int pickOpponent(int levelId) {
		int carId = 0;
		int random = 0;
		if (carMode == 2) {
			random = Game.randomInt(GameView.rivalCarChoices[carIndex].length);
			carId = GameView.rivalCarChoices[carIndex][random];
		} else if (carMode == 1) {
			carId = GameView.singleRivalCars[carIndex];
		} else {
			random = Game.randomInt(GameView.levelRivalCars[levelId].length);
			carId = GameView.levelRivalCars[levelId][random];
		}
		return carId;
	}

	/**
	 * Tries a random index in a range that shrinks by one each round. After a taken pick it checks
	 * the range's last index, so free high slots are found quickly. Only an empty array returns
	 * -1.
	 */
	public static int firstFreeSlot(boolean[] occupied) {
		int choice = -1;
		for (int i = occupied.length; i > 0; i--) {
			choice = Game.randomInt(i);
			if (!occupied[choice]) {
				break;
			}
			if (!occupied[i - 1]) {
				choice = i - 1;
				break;
			}
		}
		return choice;
	}

	/**
	 * Effects beyond 60 are dropped without notice.
	 */
	public final void addEffect(Tracer tracer) {
		if (effectCount < 60) {
			effects[effectCount++] = tracer;
		}
	}

	/**
	 * Keeps each row sorted by drawOrder, highest first, with new racers placed after equal ones.
	 * update clears the counts at the start of each frame.
	 */
	public final void addToRow(Racer racer, int row) {
		// The insert goes before the first entry with a strictly lower drawOrder. In a row of
		// orders [9, 5, 5], a 7 lands at index 1 and a 5 goes to the end.
		int count = rowCounts[row];
		for (int i = 0; i < count; i++) {
			if (racer.drawOrder > rowSprites[row][i].drawOrder) {
				System.arraycopy(rowSprites[row], i, rowSprites[row], i + 1, count - i);
				rowSprites[row][i] = racer;
				rowCounts[row]++;
				return;
			}
		}
		rowSprites[row][rowCounts[row]++] = racer;
	}

	/**
	 * Gear changes use hysteresis around shiftRevs. The gear goes up when the value passes 105%
	 * and down only when the lower gear stays under 100%. With shiftRevs 1000, that is up above
	 * 1050 and down below 1000.
	 */
	public final void updateGear() {
		// Revs are speed times the ratio of the current gear, compared against shiftRevs from
		// loadTrack.
		engineRevs = player.speed * player.gearRatios[gearIndex];
		if (engineRevs > shiftRevs + shiftRevs / 20) {
			if (gearIndex < player.gearRatios.length - 1) {
				gearIndex++;
				engineRevs = player.speed * player.gearRatios[gearIndex];
			}
		} else if (gearIndex >= 1) {
			// The downshift test uses the lower gear's revs, so a gear drops only when it would
			// stay under shiftRevs.
			int smallGear = player.speed * player.gearRatios[gearIndex - 1];
			if (smallGear < shiftRevs) {
				engineRevs = smallGear;
				gearIndex--;
			}
		}
		// During the intro and the start boost, the value is pinned at shiftRevs. It is set to
		// 90..94% of shiftRevs instead when the computed value hits it exactly. The boost ends
		// once the computed value reaches 80%, checked before pinning.
		if (introActive || launching) {
			if (player.speed > 0) {
				// Bit 0x1000 is raised on the player's events whenever revs are pinned while
				// moving forward.
				player.events |= 0x1000;
				if (engineRevs >= shiftRevs * 80 / 100) {
					launching = false;
				}
			}
			if (engineRevs == shiftRevs) {
				int jitter = Game.randomInt(5) + 90;
				engineRevs = shiftRevs * jitter / 100;
			} else {
				engineRevs = shiftRevs;
			}
		}
	}

	/**
	 * Steps every live effect and removes finished ones. Walking from the end means removing index
	 * i shifts only entries already visited.
	 */
	public final void updateEffects() {
		for (int i = effectCount - 1; i >= 0; i--) {
			Tracer efx = effects[i];
			// Particle effects move each offset component one unit toward zero per frame and drift
			// by the value left. An offset of 3 adds 2, then 1, and finishes on the third frame.
			if (efx.mode == Tracer.PARTICLES_3D) {
				efx.finished = true;
				for (int j = 0; j < efx.points.length; j++) {
					if (efx.offsets[j][0] > 0) {
						efx.offsets[j][0]--;
					} else if (efx.offsets[j][0] < 0) {
						efx.offsets[j][0]++;
					}
					if (efx.offsets[j][1] > 0) {
						efx.offsets[j][1]--;
					} else if (efx.offsets[j][1] < 0) {
						efx.offsets[j][1]++;
					}
					if (efx.offsets[j][0] != 0 || efx.offsets[j][1] != 0) {
						efx.points[j][0] += efx.offsets[j][0];
						efx.points[j][1] += efx.offsets[j][1];
						efx.finished = false;
					}
				}
			} else {
				// Frame animations: a loopCount above 1 restarts and counts down, 0 repeats
				// forever, and 1 holds the last frame and finishes.
				efx.frameStep++;
				if (efx.frameStep >= efx.sequences[efx.row].length) {
					if (efx.loopCount > 1) {
						efx.frameStep = 0;
						efx.loopCount--;
					} else if (efx.loopCount == 0) {
						efx.frameStep = 0;
					} else {
						efx.frameStep = efx.sequences[efx.row].length - 1;
						efx.finished = true;
					}
				}
				efx.posX = efx.posX;
				efx.posY = efx.posY;
			}
			// Only effects that are both finished and active are removed. The list closes the gap
			// and the last slot (59) is cleared.
			if (efx.finished && efx.active) {
				effects[i] = null;
				for (int j = i; j < effectCount; j++) {
					if (j == 59) {
						effects[j] = null;
					} else {
						effects[j] = effects[j + 1];
					}
				}
				effectCount--;
			}
		}
	}

	/**
	 * Draws from last to first, so effects added earlier end up on top.
	 */
	private void paintEffects(Graphics g) {
		for (int i = effectCount - 1; i >= 0; i--) {
			effects[i].draw(g);
		}
	}

	/**
	 * Draws a 34×34 map around the player, rotated by cameraAngle. Track edges are drawn as white
	 * quads, other racers as dots and the start or finish line as a red stripe, with the player
	 * arrow fixed at the centre.
	 */
	private void paintMiniMap(Graphics g, int anchorX, int anchorY) {
		g.setClip(103, 13, 34, 34);
		int marker1X = -1;
		int marker1Y = -1;
		int marker2X = -1;
		int marker2Y = -1;
		int viewAngle = 0;
		// Shows 15 segments ahead and 6 behind, or the reverse when the player drives backwards.
		int frontSeg = cameraSegment + 15;
		int backSeg = cameraSegment - 6;
		if (player.reversed) {
			frontSeg = cameraSegment + 6;
			backSeg = cameraSegment - 15;
		}
		// Single-pass tracks clamp the window to the track ends. Lap tracks wrap indices around
		// trackLength below.
		if ((GameView.levelFlags[levelIndex] & 16) == 0) {
			frontSeg = frontSeg >= trackLength - 2 ? trackLength - 2 : frontSeg;
			backSeg = backSeg < 0 ? 0 : backSeg;
		}
		int curX = 0;
		int curY = 0;
		int nextX = 0;
		int nextY = 0;
		int nextIndex = frontSeg + 1;
		if (nextIndex >= trackLength) {
			nextIndex -= trackLength;
		}
		for (int i = frontSeg; i >= backSeg; i--) {
			int idx = i;
			if (i < 0) {
				idx += trackLength;
			} else if (idx >= trackLength) {
				idx -= trackLength;
			}
			int x1 = trackXs[idx << 1];
			int y1 = trackZs[idx << 1];
			int x2 = trackXs[(idx << 1) + 1];
			int y2 = trackZs[(idx << 1) + 1];
			int angle = segmentAngle(nextIndex, idx);
			x1 -= player.posX;
			y1 = player.posY - y1;
			x2 -= player.posX;
			y2 = player.posY - y2;
			// The <<8 here and the >>14 after rotation give 64 world units per pixel. A point 640
			// units to the right at angle 0 lands about 10 pixels right of x 120.
			x1 <<= 8;
			y1 <<= 8;
			x2 <<= 8;
			y2 <<= 8;
			int tx = x1 * cos(cameraAngle) - y1 * sin(cameraAngle) >> 10;
			int ty = x1 * sin(cameraAngle) + y1 * cos(cameraAngle) >> 10;
			int tx2 = x2 * cos(cameraAngle) - y2 * sin(cameraAngle) >> 10;
			int ty2 = x2 * sin(cameraAngle) + y2 * cos(cameraAngle) >> 10;
			int sx = (tx >> 4 >> 10) + 120;
			int sy = 35 - (ty >> 4 >> 10);
			int sx2 = (tx2 >> 4 >> 10) + 120;
			int sy2 = 35 - (ty2 >> 4 >> 10);
			// The first segment only seeds the previous edge. Each later one draws a quad between
			// its edge and the one before.
			if (i != frontSeg) {
				g.setColor(0xFFFFFF);
				GameView.drawTriangles(g, sx, sy, sx2, sy2, curX, curY, nextX, nextY);
			}
			nextIndex = idx;
			curX = sx;
			curY = sy;
			nextX = sx2;
			nextY = sy2;
			// The last start or finish segment in the window supplies the red stripe, offset 2
			// pixels along its heading relative to the camera.
			if (idx == track.startNode || idx == track.finishNode) {
				marker1X = sx;
				marker1Y = sy;
				marker2X = sx2;
				marker2Y = sy2;
				viewAngle = angle - cameraAngle;
			}
		}
		// Dots use the same 1/64 scale. Each racer index gets a lighter grey.
		for (int i = 0; i < racers.length; i++) {
			Kart s = racers[i];
			if (s == player || !s.inRace || !s.started) {
				continue;
			}
			int centerY = 35;
			int centerX = 120;
			// The segment window wraps over trackLength - 1, so a window crossing the line is
			// tested as two ranges.
			int minIdx = cameraSegment - 6;
			if (minIdx < 0) {
				minIdx += trackLength - 1;
			}
			int maxIdx = cameraSegment + 15;
			if (maxIdx >= trackLength - 1) {
				maxIdx -= trackLength - 1;
			}
			int seg = s.trackIndex;
			boolean inRange = minIdx > maxIdx
					? (seg >= minIdx || seg <= maxIdx)
					: (seg >= minIdx && seg <= maxIdx);
			if (inRange) {
				int dx = s.posX - player.posX;
				int dy = player.posY - s.posY;
				dx <<= 8;
				dy <<= 8;
				int rx = dx * cos(cameraAngle) - dy
						* sin(cameraAngle) >> 10;
				int ry = dx * sin(cameraAngle) + dy
						* cos(cameraAngle) >> 10;
				int px = (rx / 16 >> 10) + centerX;
				int py = centerY - (ry / 16 >> 10);
				g.setColor(0x808080 + i * 0x50505);
				g.fillArc(px - 3, py - 3, 6, 6, 0, 360);
			}
		}
		if (marker1X != -1) {
			int ox = 2 * sin(viewAngle) >> 10;
			int oy = 2 * cos(viewAngle) >> 10;
			g.setColor(0xFF0000);
			GameView.drawTriangles(g, marker1X + ox, marker1Y - oy, marker2X + ox,
					marker2Y - oy, marker1X, marker1Y, marker2X, marker2Y);
		}
		g.setColor(0xFF981A);
		// Restores the full-screen clip for the HUD drawn after this.
		GameView.drawTriangle(g, 120, 31, 116, 39, 124, 39);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * A failed load leaves either image null, and paintGlow checks for that.
	 */
	private static void loadGlows() {
		try {
			glowImage = new SpriteImage(65586);
			glowImage.loadPixels();
			flareImage = new SpriteImage(65585);
			flareImage.loadPixels();
		} catch (Exception e) {
		}
	}

	/**
	 * The flare shows only for camera angles 90..269 and slides across like the horizon image.
	 * Glows are spaced along the line from the flare's centre through screen centre.
	 */
	private void paintGlow(Graphics g) {
		if (flareImage == null) {
			return;
		}
		int angle = cameraAngle;
		if (angle < 90 || angle >= 270) {
			return;
		}
		int span = 240 + flareImage.width;
		int scaled = (span << 10) / 180;
		int offset = ((angle - 90) * scaled) >> 10;
		int drawX = span - offset;
		int drawY = 70;
		flareImage.drawSprite(g, drawX - flareImage.width, drawY - flareImage.height);
		if (glowImage != null) {
			int pivotX = drawX - (flareImage.width >> 1);
			int pivotY = drawY - (flareImage.height >> 1);
			int targetX = 120;
			int targetY = 160;
			int dx = pivotX - targetX;
			int dy = pivotY - targetY;
			for (int i = 0; i < bloomOffsets.length; i++) {
				int ox = (dx * bloomOffsets[i]) >> 12;
				int oy = (dy * bloomOffsets[i]) >> 12;
				int gx = targetX + ox;
				int gy = targetY + oy;
				glowImage.setScale(bloomScales[i]);
				glowImage.drawScaledCentered(g, gx, gy, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Level flag 2 draws falling white sparkles, and flag 1 draws the glow instead. The effects
	 * list is painted after either.
	 */
	public static void paintBackdrop(Graphics g) {
		if ((GameView.levelFlags[levelIndex] & 2) != 0) {
			Random rnd = new Random();
			// The first call only seeds positions and draws nothing. Negative random values are
			// pulled into range by the wrap on the next call.
			if (!sparkleReady) {
				for (int i = 0; i < 100; i++) {
					sparkleX[i] = rnd.nextInt() % 100 * 240 / 100;
					sparkleY[i] = rnd.nextInt() % 100 * 270 / 100;
					sparkleDir[i] = rnd.nextInt() % 2;
					sparkleShape[i] = (byte) (rnd.nextInt() % 2);
				}
				sparkleReady = true;
				sparkleStep = 20;
				sparkleCount = 20;
			} else {
				g.setColor(0xFF, 0xFF, 0xFF);
				for (int i = 0; i < sparkleCount; i++) {
					sparkleX[i] += sparkleDir[i];
					// Sparkles fall faster with displayed speed: speed 160 moves them 12 pixels
					// per frame.
					sparkleY[i] += (instance.speed >> 4) + 2;
					sparkleY[i] = (sparkleY[i] + 270) % 270;
					sparkleX[i] = (sparkleX[i] + 240) % 240;
					if (sparkleShape[i] != 0) {
						g.drawLine(sparkleX[i], sparkleY[i] + 30, sparkleX[i], sparkleY[i] + 30);
					} else {
						g.drawRect(sparkleX[i], sparkleY[i] + 30, 1, 1);
					}
				}
			}
			// The count steps by 20 every 100 frames, going 20, 40, 60, 80, 100 and back down to
			// 0, reversing at each end.
			if (Game.frameCount % 100 == 0) {
				sparkleCount += sparkleStep;
				if (sparkleCount < 0) {
					sparkleCount = 0;
					sparkleStep = -sparkleStep;
				} else if (sparkleCount > 100) {
					sparkleCount = 100;
					sparkleStep = -sparkleStep;
				}
			}
		} else if ((GameView.levelFlags[levelIndex] & 1) != 0) {
			instance.paintGlow(g);
		}
		instance.paintEffects(g);
	}

	/**
	 * Forty sparkles of random colour fall 4 pixels per frame, wrapping inside the given
	 * rectangle. The first call only seeds them.
	 */
	public static void paintSparkles(Graphics g, int originX, int originY, int width, int height) {
		Random rnd = new Random();
		if (!sparkleReady) {
			for (int i = 0; i < 40; i++) {
				sparkleX[i] = rnd.nextInt() % 100 * width / 100;
				sparkleY[i] = rnd.nextInt() % 100 * height / 100;
				sparkleDir[i] = rnd.nextInt() % 2;
				sparkleShape[i] = (byte) (rnd.nextInt() % 2);
			}
			sparkleReady = true;
			return;
		}
		for (int i = 0; i < 40; i++) {
			sparkleX[i] += sparkleDir[i];
			sparkleY[i] += 4;
			sparkleY[i] = (sparkleY[i] + height) % height;
			sparkleX[i] = (sparkleX[i] + width) % width;
			g.setColor(Game.randomInt(255), Game.randomInt(255), Game.randomInt(255));
			g.drawRect(originX + sparkleX[i], originY + sparkleY[i], 1, 1);
		}
	}

	/**
	 * Starts state 4. paint counts flashTicks down from 20, moves the player to segment at 0 and
	 * resumes play after -20.
	 */
	public final void startRespawnFade(int segment) {
		// update skips its state-0 logic while state is 4, so only paint advances the fade.
		state = 4;
		flashTicks = 20;
		respawnSegment = segment;
	}

}
