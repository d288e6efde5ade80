/*
 * Moves a chain of twelve fixed-point points between a head actor and a tail actor, tests
 * distances from the head, draws a small health bar, and loads byte arrays, int arrays and a
 * nibble-packed tile map from the archive. Positions carry 8 fractional bits, so ">> 8" gives
 * pixels and "<< 8" turns pixel steps into positions. updateSnakeSegments rewrites whichever end
 * of the chain changed and then reconciles both ends with the two actors. loadTileMap and
 * buildCharTable read static state (archiveMain, the map size, charBuffer) that must be set before
 * they run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	static boolean paused = false;

	static boolean paused2;

	static boolean running3 = true;

	static boolean gameOver2;

	static int frameCount3;

	static long startMillis;

	static int frameCounter;

	static int level;

	static int bonusTicks;

	/** 地图格子的索引数据. */
	static byte[] archiveMain;

	/** 地图大小. */
	static int mapWidth;
	static int mapHeight;

	static int cameraBaseY;

	/** 字符数组. */
	static char[] charBuffer;
	static StringBuffer debugText;
	static boolean gameOver;
	static Figure hudLeft;

	static Figure headSprite;

	static int comboCount;
	static int cooldown2;
	static int cooldown;

	/**
	 * Indexes 0 (head end) through 11 (tail end) are used here, so each array needs at least 12
	 * entries; values carry 8 fractional bits.
	 */
	static int[] segmentX;
	static int[] segmentY;

	/** 蛇头. */
	static Actor effectLayerA;

	/** 蛇身. */
	static Actor effectLayerB;

	/** 地图数据. */
	static byte[] tileMap;

	static Actor effectN;

	static Graphics graphics2;

	/**
	 * Per-direction (x, y) pixel pairs indexed by dir * 2 and added to the tail's target; for dir
	 * 0 the target shifts by (0, -10).
	 */
	static int[] bodyOffsets = new int[] { 0, -10, 0, -4, -4, -6, 4, -6 };

	/** 四个方向的单位位移 (x, y). */
	static int[] stepOffsets = new int[] { -1, 0, 1, 0, 0, 1, 0, -1 };

	/**
	 * 移动算法,采用导致后一个圆点向前一个圆点移动的方法,其中每个圆点
	 * 都存储成一个座标点.
	 * 
	 * @throws Exception
	 */
	static final void updateSnakeSegments() throws Exception {
		// The head target is one pixel along its direction: for dir 1, stepOffsets gives (1, 0),
		// so posX grows by 256.
		int dirA = effectLayerA.dir;
		// 蛇头新坐标
		int aX = effectLayerA.posX + (stepOffsets[(dirA << 1) + 0] << 8);
		int aY = effectLayerA.posY + (stepOffsets[(dirA << 1) + 1] << 8);

		int dirB = effectLayerB.dir;
		// 蛇尾新坐标
		int bX = effectLayerB.posX + (stepOffsets[(dirB << 1) + 0] << 8) + (bodyOffsets[(dirB << 1) + 0] << 8);
		int bY = effectLayerB.posY + (stepOffsets[(dirB << 1) + 1] << 8) + (bodyOffsets[(dirB << 1) + 1] << 8);

		// An end counts as moved only when its pixel position changes; sub-pixel differences are
		// ignored.
		int aDiff = (segmentX[0] >> 8 == aX >> 8 && segmentY[0] >> 8 == aY >> 8) ? 0 : 1;
		int bDiff = (segmentX[11] >> 8 == bX >> 8 && segmentY[11] >> 8 == bY >> 8) ? 0 : 1;
		if (aDiff == 0 && bDiff == 0) {
			return;
		}

		// If the head moved, the chain is walked from index 0 to 11; only when the tail alone
		// moved is it walked from 11 back to 0.
		int from = aDiff != 0 ? 0 : 11;
		int to = aDiff != 0 ? 11 : 0;
		int step = aDiff != 0 ? 1 : -1;

		if (aDiff != 0) {
			segmentX[0] = aX;
			segmentY[0] = aY;
		} else {
			segmentX[11] = bX;
			segmentY[11] = bY;
		}

		// Measured after the moved end is written but before propagation; true when points 0 and
		// 11 are more than 60 pixels apart (60 * 60 = 3600).
		boolean withinRange = isSegmentFar(12, 3600);

		propagateSegments(from, to, step);

		// If the chain did not finish on the tail target, the tail is pinned there and the chain
		// walked back toward the head.
		if (segmentX[11] >> 8 != bX >> 8 || segmentY[11] >> 8 != bY >> 8) {
			segmentX[11] = bX;
			segmentY[11] = bY;

			propagateSegments(11, 0, -1);

			// When the tail moved and the chain was stretched, the head actor takes point 0;
			// otherwise point 0 is reset to the head actor's position.
			if (bDiff != 0 && withinRange) {
				effectLayerA.posX = segmentX[0];
				effectLayerA.posY = segmentY[0];
				return;
			}
			segmentX[0] = effectLayerA.posX;
			segmentY[0] = effectLayerA.posY;
		}
	}

	/**
	 * 计算第0点与第segment-1点的(x2-x1)*(x2-x1) + (y2-y1)*(y2-y1)是否大于limit.
	 * 
	 * @param segment
	 * @param limit
	 * @return
	 */
	static final boolean isSegmentFar(int segment, int limit) {
		// Squared pixel distance; dx = 30 and dy = 40 give 2500, which is not above a limit of
		// 3600.
		int dx = (segmentX[0] - segmentX[segment - 1]) >> 8;
		int dy = (segmentY[0] - segmentY[segment - 1]) >> 8;
		int dist;
		if ((dist = dx * dx + dy * dy) > limit)
			return true;
		return false;
	}

	/**
	 * 计算任一方向是否被阻挡.
	 * 
	 * @param segment
	 * @param radius
	 * @return
	 */
	static final boolean isBlockedAt(int segment, int radius) {
		// Stops at the first direction for which isDirectionBlocked returns true; later directions
		// are not tested.
		for (int dir = 0; dir < 4; ++dir)
			if (isDirectionBlocked(dir, segment, radius))
				return true;

		return false;
	}

	/**
	 * 计算蛇头在方向dir上前进后与第segment-1点的距离平方是否大于radius.
	 * 
	 * @param dir
	 * @param segment
	 * @param radius
	 * @return
	 */
	static final boolean isDirectionBlocked(int dir, int segment, int radius) {
		// 1024 is 4 << 8, so each unit of Actor.dirOffsets moves the probe 4 pixels from the head.
		int ox = Actor.dirOffsets[(dir << 1) + 0] * 1024;
		int oy = Actor.dirOffsets[(dir << 1) + 1] * 1024;
		int px = effectLayerA.posX + ox;
		int py = effectLayerA.posY + oy;
		int dx = (px >> 8) - (segmentX[segment - 1] >> 8);
		int dy = (py >> 8) - (segmentY[segment - 1] >> 8);
		int dist;
		// True when the probe lies farther than radius (squared) from point segment - 1.
		if ((dist = dx * dx + dy * dy) > radius)
			return true;
		else
			return false;
	}

	/** 血条. */
	static final void drawHealthBar() {
		// Nothing is drawn when cameraBaseY is 0 or cooldown2 is exactly 100.
		if (cameraBaseY == 0 || cooldown2 == 100)
			return;
		// Both being -1 runs script 31 before the bar is drawn.
		if (cooldown == -1 && comboCount == -1)
			runScript(31, 0);

		// 血条
		graphics2.setColor(0x505068);
		int barX = effectN.parts[0].x >> 8;
		int barY = effectN.parts[0].y >> 8;
		// The 16x3 backing box starts one pixel up and left of the fill line, which sits 30 pixels
		// above effectN's first part.
		graphics2.fillRect(barX - 8 - 1, barY - 30 - 1, 16, 3);
		// 血条-当前
		int barFill = cooldown2 * 13 / 100;
		graphics2.setColor(0xff0000);
		// cooldown2 of 50 gives 50 * 13 / 100 = 6, so the line runs from barX - 8 to barX - 2.
		graphics2.drawLine(barX - 8, barY - 30, barX - 8 + barFill, barY - 30);
	}

	/** 从归档文件读取一个字节数组. */
	static final byte[] readByteArray(int id) throws Exception {
		byte[] bytes = null;

		// Each entry holds one skipped byte, an int count, then that many elements.
		Archive.openEntry(id);
		Archive.readByte();
		bytes = new byte[Archive.readInt()];

		for (int idx = 0; idx < bytes.length; idx++)
			bytes[idx] = (byte) Archive.readByte();

		return bytes;
	}

	/** 从归档文件读取一个二维字节数组. */
	static final byte[][] readByteArrays(int id) throws Exception {
		byte[][] arrays = null;

		Archive.openEntry(id);
		Archive.readByte();
		arrays = new byte[Archive.readInt()][];

		for (int idx = 0; idx < arrays.length; idx++) {
			int len;
			// A zero length leaves that row null rather than empty, so callers must check rows for
			// null.
			if ((len = Archive.readInt()) == 0)
				continue;

			arrays[idx] = new byte[len];
			for (int k = 0; k < arrays[idx].length; ++k)
				arrays[idx][k] = (byte) Archive.readByte();
		}

		return arrays;
	}

	/** 从归档文件读取一个整型数组. */
	static final int[] readIntArray(int id) throws Exception {
		int[] ints = null;

		Archive.openEntry(id);
		Archive.readByte();
		ints = new int[Archive.readInt()];

		for (int idx = 0; idx < ints.length; idx++)
			ints[idx] = Archive.readInt();

		return ints;
	}

	/** 从归档文件读取一个二维整型数组. */
	static final int[][] readIntArrays(int id) throws Exception {
		int[][] ints = null;

		Archive.openEntry(id);
		Archive.readByte();
		ints = new int[Archive.readInt()][];

		// Same layout as readByteArrays; zero-length rows stay null.
		for (int idx = 0; idx < ints.length; idx++) {
			int len;
			if ((len = Archive.readInt()) == 0)
				continue;

			ints[idx] = new int[len];
			for (int k = 0; k < ints[idx].length; ++k)
				ints[idx][k] = Archive.readInt();
		}

		return ints;
	}

	/**
	 * 加载地图数据 id
	 * 
	 * @param id
	 * @throws Exception
	 */
	static final void loadTileMap(int id) throws Exception {
		// mapWidth, mapHeight and archiveMain must be set first, with archiveMain holding at least
		// mapWidth * mapHeight bytes.
		Archive.open("/5");

		byte[] packed = Archive.readEntry(id);

		tileMap = new byte[mapWidth * mapHeight];

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				int index = x + y * mapWidth;
				// The unsigned cell byte picks a 4-bit tile: value 5 reads packed[2] and, being
				// odd, its low nibble; value 4 reads the high nibble of that same byte.
				int value = (int) (archiveMain[index]) & 0xff;

				byte packedByte = packed[value >> 1];
				int nibble;

				// 每字节存两个4Bit值
				if ((value & 1) != 0)
					nibble = packedByte & 0xf;
				else
					nibble = (packedByte >> 4) & 0xf;

				tileMap[y * mapWidth + x] = (byte) nibble;
			}
		}

		Archive.close();
	}

	/**
	 * 建立字符到字模序号的映射表: 大写字母, 数字, 然后是附加字符.
	 * 
	 * @param font
	 */
	static final void buildCharTable(int ofs, BitmapFont font) {
		// A fresh 256-entry table; characters not set below map to 0.
		font.charMap = new byte[256];

		// 大写字母
		for (int idx = 65; idx <= 90; idx++)
			font.charMap[idx] = (byte) ((idx - 65) + 1);

		// 数字
		for (int idx = 48; idx <= 57; idx++)
			font.charMap[idx] = (byte) ((idx - 48) + 26 + 1);

		// Extra characters get 37 upward, after A–Z (1–26) and 0–9 (27–36), so 'C' maps to 3 and
		// '5' to 32; only each char's low 8 bits index the table, and a later duplicate overwrites
		// an earlier one.
		for (int idx = 0; idx < charBuffer.length; idx++)
			font.charMap[(int) (charBuffer[idx]) & 0xff] = (byte) ((idx) + 37);
	}
}
