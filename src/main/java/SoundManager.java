/*
 * Reads a resource pack whose header is a little-endian entry count followed by end offsets, where
 * each entry begins with a type byte that picks a MIME type. On top of that reader it keeps a
 * small cache of sound payloads that play through two MMAPI player slots. The sound request
 * methods only record a command and its parameters for a slot, and processCommands later carries
 * them out, moving the slot state through none, prepared, playing and paused. initPlayers must run
 * before any cache or player call. The file also holds little-endian byte helpers, 256-entry
 * lookup tables, an integer angle approximation and a quadratic blend.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager
{
	private static byte[]      skipBuffer;
	private static InputStream packStream;
	/**
	 * openPack compares this by reference, so only the same String object counts as already open.
	 * It is null after closePack.
	 */
	private static String      packName;
	private static int         entryCount;
	/**
	 * Entry start offsets measured from the end of the header. There are entryCount + 1 of them,
	 * and entry 0 starts at 0.
	 */
	private static int[]       entryOffsets;
	/**
	 * Header length in bytes, 4 + 4 * entryCount, so a pack with 3 entries has a 16-byte header.
	 */
	private static int         headerSize;
	/**
	 * One less than each entry's offset span, because the first byte of an entry is its type.
	 */
	private static int[]       entrySizes;
	/**
	 * Bytes consumed since the stream opened; seekEntry uses it to choose between skipping ahead
	 * and reopening. It is -1 after closePack.
	 */
	private static int         streamPos;

	// first byte of the entry last sought to (the entry's type)
	static int              lastByte;
	/**
	 * Indexed by an entry's type byte, so type 1 gives "audio/x-wav".
	 */
	static final String[]   mimeTypes                       = {
			"unknown",
			"audio/x-wav", "audio/midi",
			"audio/mpeg", "ott", "audio/amr",
			"application/x-smaf", "audio/basic",
			"audio/x-vorbis", "audio/3gpp",
			"audio/amr-wb", "audio/amr-wb+",
			"audio/x-gsm", "audio/x-gsmefr",
			"audio/qcelp", "audio/spmidi",
			"audio/x-realaudio", "audio/x-aiff",
			"audio/x-ms-wma"
	};
	/**
	 * Not assigned in this class, so it must be set before randomRange is called.
	 */
	static Random           random;
	static int[]            curveA, curveB, curveC;
	static int              mixResult;

	private static byte[][] strings;
	/**
	 * A percentage from 0 to 100 applied on top of each slot's volume; 0 also blocks starting and
	 * resuming.
	 */
	static int              masterVolume;
	static int              cacheSize;
	/**
	 * A null slot is free, and cacheSound fills the lowest free one.
	 */
	private static byte[][] soundData;
	private static int[]    soundTypes;
	/**
	 * Maps a sound id (Integer) to its cache slot (Integer).
	 */
	private static Hashtable cacheIndex;
	static boolean          musicSuspended                  = false;
	private static Player[] players;
	// pending command per player: 1 prepare, 2 play, 3 stop, 4 pause, 5 resume, 6 prepare paused
	private static int[]    commands;
	/**
	 * Holds a cache slot, not a sound id.
	 */
	private static int[]    playerSounds;
	/**
	 * The smaller number wins: a playing slot rejects a request whose priority value is larger
	 * than its own.
	 */
	private static int[]    priorities;
	// player state: 0 none, 1 prepared, 2 playing, 3 paused
	private static int[]    states;
	/**
	 * Scaled by masterVolume / 100 when applied, so a volume of 80 with master 50 gives level 40.
	 */
	private static int[]    volumes;
	/**
	 * 0 means loop forever and is passed to the player as setLoopCount(-1).
	 */
	private static int[]    loopCounts;

	/**
	 * Opens the named resource, reads the count and end offsets, and derives the entry sizes. A
	 * second call with the same String object returns at once. The method always returns true, and
	 * errors while closing the old stream are ignored.
	 */
	static final boolean openPack(String name)
	{
		if (name == packName)
			return true;
		try
		{
			if (packStream != null)
			{
				packStream.close();
				packStream = null;
				System.gc();
				new StringBuffer().append("after ").append(packName).append(" pack close").toString();
			}
		} catch (Exception ex)
		{
		}
		packName = name;
		// Resolved by Class.getResourceAsStream on String.class, so a name without a leading slash
		// is taken relative to java/lang.
		packStream = packName.getClass().getResourceAsStream(name);
		streamPos = 0;
		new StringBuffer().append("after ").append(name).append(" pack open").toString();
		try
		{
			if (packStream != null)
			{
				// If the resource is missing, packStream is null and entryCount keeps its previous
				// value.
				entryCount = readHeaderInt();
				headerSize = 4;
			}
		} catch (Exception ex)
		{
		}
		if (entryOffsets != null)
			entryOffsets = null;
		entryOffsets = new int[entryCount + 1];
		if (entrySizes != null)
			entrySizes = null;
		entrySizes = new int[entryCount];
		entryOffsets[0] = 0;
		for (int i = 0; i < entryCount; ++i)
		{
			// Each value is the end of entry i and the start of entry i+1. For example, ends 10
			// and 25 give sizes 9 and 14.
			entryOffsets[i + 1] = readHeaderInt();
			headerSize += 4;
			entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
		}
		return true;
	}

	/**
	 * Positions the stream at entry pos and consumes its type byte into lastByte, so the reads
	 * that follow return the payload. Example: with headerSize 16 and entry offset 100, a
	 * streamPos of 40 skips 76 bytes, while a streamPos of 200 reopens the pack and skips 116.
	 */
	static final void seekEntry(int pos)
	{
		int target;
		if (streamPos == (target = entryOffsets[pos] + headerSize))
		{
			lastByte = readByte();
			return;
		}
		if (streamPos > target)
		{
			// InputStream cannot seek backwards, so the pack is reopened and the whole target
			// skipped from position 0. The old stream is closed first.
			try
			{
				packStream.close();
			} catch (Exception ex)
			{
			}
			packStream = packName.getClass().getResourceAsStream(packName);
			streamPos = 0;
		} else
			target -= streamPos;
		// When moving forward, target is now a distance from the current position; after a reopen
		// it is an absolute position.
		skipBytes(target);
		lastByte = readByte();
	}

	/**
	 * Discards bytes in chunks of at most 256 through readInto, which also advances streamPos. A
	 * count of zero or less reads nothing.
	 */
	static final void skipBytes(int count)
	{
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		for (; count > 256; count -= 256)
			readInto(skipBuffer, 0, 256);
		if (count > 0)
			readInto(skipBuffer, 0, count);
	}

	/**
	 * Does nothing when no pack is open, and exceptions from close reach the caller.
	 */
	static final void closePack() throws Exception
	{
		if (packName != null)
		{
			if (packStream != null)
			{
				packStream.close();
				packStream = null;
			}
			entryOffsets = null;
			entrySizes = null;
			new StringBuffer().append("after ").append(packName).append(" pack close").toString();
			streamPos = -1;
			packName = null;
			System.gc();
		}
	}

	/**
	 * Returns 0..255, or -1 at end of stream or on any error; only a real byte advances streamPos.
	 */
	static final int readByte()
	{
		int b = -1;
		try
		{
			if ((b = packStream.read()) >= 0)
				++streamPos;
		} catch (Exception ex)
		{
		}
		return b;
	}

	static final int readBytes(byte[] b)
	{
		return fillBuffer(b);
	}

	static final int fillBuffer(byte[] b)
	{
		return readInto(b, 0, b.length);
	}

	/**
	 * Loops until len bytes arrive or the stream ends or fails. In every case streamPos grows by
	 * len and len is returned.
	 */
	static final int readInto(byte[] b, int off, int len)
	{
		int offset = off, remaining = len, read = 0;

		for (; remaining > 0; remaining -= read, offset += read)
			try
			{
				if ((read = packStream.read(b, offset, remaining)) < 0)
					break;
			} catch (Exception ex)
			{
				break;
			}

		streamPos += len;
		return len;
	}

	/**
	 * Returns the entry's payload without its type byte, or null for an index outside
	 * 0..entryCount-1.
	 */
	static final byte[] getEntry(int index)
	{
		if (index < 0 || index >= entryCount)
			return null;
		byte[] rd = null;
		seekEntry(index);
		fillBuffer(rd = new byte[entrySizes[index]]);
		return rd;
	}

	static final int readUnsignedByte()
	{
		return 0xFF & readByte();
	}

	static final int readUnsignedShort()
	{
		return 0xFF & readByte() | (0xFF & readByte()) << 8;
	}

	static final int readHeaderInt()
	{
		return readInt32();
	}

	static final int readInt32()
	{
		// Little-endian, so bytes 01 02 03 04 give 0x04030201.
		return 0xFF & readByte() | (0xFF & readByte()) << 8 | (0xFF & readByte()) << 16 | (0xFF & readByte()) << 24;
	}

	/**
	 * Returns offset + 4 so that several writes can be chained.
	 */
	static final int writeInt32(byte[] data, int offset, int value)
	{
		data[offset++] = (byte) (value & 255);
		data[offset++] = (byte) (value >>> 8 & 255);
		data[offset++] = (byte) (value >>> 16 & 255);
		data[offset++] = (byte) (value >>> 24 & 255);
		return offset;
	}

	static final int writeLong(byte[] data, int offset, long value)
	{
		data[offset++] = (byte) (value & 255L);
		data[offset++] = (byte) (value >>> 8 & 255L);
		data[offset++] = (byte) (value >>> 16 & 255L);
		data[offset++] = (byte) (value >>> 24 & 255L);
		data[offset++] = (byte) (value >>> 32 & 255L);
		data[offset++] = (byte) (value >>> 40 & 255L);
		data[offset++] = (byte) (value >>> 48 & 255L);
		data[offset++] = (byte) (value >>> 56 & 255L);
		return offset;
	}

	/**
	 * The cast sign-extends, so bytes 0xFF 0xFF give -1.
	 */
	static final short readShort(byte[] b, int offset)
	{
		return (short) (0xFF & b[offset++] | (0xFF & b[offset]) << 8);
	}

	static final int readIntAt(byte[] b, int offset)
	{
		return 0xFF & b[offset++] | (0xFF & b[offset++]) << 8 | (0xFF & b[offset++]) << 16 | (0xFF & b[offset]) << 24;
	}

	/**
	 * The long casts matter because an int shift by 32 or more would wrap.
	 */
	static final long readLongAt(byte[] b, int offset)
	{
		return 0xFF & b[offset++] | (long) (0xFF & b[offset++]) << 8 | (long) (0xFF & b[offset++]) << 16 | (long) (0xFF & b[offset++]) << 24 | (long) (0xFF & b[offset++]) << 32 | (long) (0xFF & b[offset++]) << 40 | (long) (0xFF & b[offset++]) << 48 | (long) (0xFF & b[offset]) << 56;
	}

	/**
	 * For each non-negative entry index, fills that table with 256 little-endian ints, then closes
	 * the pack. A negative index leaves its table unchanged.
	 */
	static final void loadCurves(String pack, int curve1, int curve2, int curve3) throws Exception
	{
		openPack(pack);
		if (curve1 >= 0)
		{
			seekEntry(curve1);
			if (curveA != null)
				curveA = null;
			curveA = new int[256];

			for (int i = 0; i < 256; ++i)
				curveA[i] = identity(readHeaderInt());
		}
		if (curve2 >= 0)
		{
			seekEntry(curve2);
			if (curveB != null)
				curveB = null;
			curveB = new int[256];

			for (int i = 0; i < 256; ++i)
				curveB[i] = identity(readHeaderInt());
		}
		if (curve3 >= 0)
		{
			seekEntry(curve3);
			if (curveC != null)
				curveC = null;
			curveC = new int[256];

			for (int i = 0; i < 256; ++i)
				curveC[i] = readHeaderInt();
		}
		closePack();
	}

	static final void clearCurves()
	{
		curveA = null;
		curveB = null;
		curveC = null;
	}

	static final int identity(int a)
	{
		return a;
	}

	static final boolean sameSign(int a, int b)
	{
		// XOR is non-negative when both sign bits match, equal values included.
		if ((a ^ b) >= 0)
			return true;
		return false;
	}

	/**
	 * When max > min the result lies in min..max-1; for example, min 5 and max 10 give 5 + value %
	 * 5, which is 5..9. When the two are equal it returns max.
	 */
	static final int randomRange(int min, int max)
	{
		if (max != min)
		{
			int value;
			if ((value = random.nextInt()) < 0)
				value *= -1;
			return min + value % (max - min);
		}
		return max;
	}

	/**
	 * The mask in getCurveA wraps the index, so index 10 reads entry 54 and index 70 reads entry
	 * 250.
	 */
	static final int getInverseCurve(int index) throws Exception
	{
		return getCurveA(64 - index);
	}

	static final int getCurveA(int index) throws Exception
	{
		return curveA[index & 255];
	}

	static final int getCurveB(int index) throws Exception
	{
		int index1 = 0;
		return curveB[index & 255];
	}

	// rational approximation of the arc tangent; ratio is in 1/256 units
	private static int scaleCurve(int base, int other, int ratio)
	{
		if (ratio <= 256)
			return base + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);
		// Long arithmetic keeps ratio squared from overflowing int when ratio is large.
		return other - (int) ((long) ratio * 256 / (432 + (long) ratio * ratio * 6 / 256));
	}

	/**
	 * An integer atan2 of y = v1 over x = v2 that returns 0..256 with 64 per quarter turn.
	 * Example: v2 = 10, v1 = 10 gives ratio 256 and so 33; v2 = -10, v1 = 10 gives 128 - 33 = 95.
	 * The origin returns 0.
	 */
	static final int computePan(int v2, int v1)
	{
		if (v2 > 0)
		{
			if (v1 > 0)
				return scaleCurve(0, 64, v1 * 256 / v2);
			if (v1 == 0)
				return 0;
			return 256 - scaleCurve(0, 64, -(v1 * 256) / v2);
		}
		if (v2 == 0)
		{
			if (v1 > 0)
				return 64;
			if (v1 == 0)
				return 0;
			return 192;
		}
		if (v1 > 0)
			return 128 - scaleCurve(0, 64, -(v1 * 256) / v2);
		if (v1 == 0)
			return 128;
		return scaleCurve(128, 192, v1 * 256 / v2);
	}

	/**
	 * The three weights from computeMix always sum to 65536, so the result stays within the range
	 * of the inputs.
	 */
	private static int mixSample(int p0, int p1, int p2, int midWeight, int startWeight, int endWeight)
	{
		return (p0 * startWeight + 2 * p1 * midWeight + p2 * endWeight) / 65536;
	}

	// quadratic curve through y0, y1, y2 at t (0..256)
	static final void computeMix(int x0, int y0, int x1, int y1, int x2, int y2, int t)
	{
		int tSquared = t * t;
		int inverse;
		int inverseSquared = (inverse = 256 - t) * inverse;
		mixResult = mixSample(y0, y1, y2, inverse * t, inverseSquared, tSquared);
	}

	/**
	 * The entry holds a count, then count end offsets, then the string bytes back to back. Any
	 * previous strings are replaced, and the pack is closed at the end.
	 */
	static final void loadStrings(String pack, int entry) throws Exception
	{
		openPack(pack);
		seekEntry(entry);
		int count = readHeaderInt();
		int[] offsets = new int[count + 1];

		// offsets[0] stays 0, so ends of 3 and 8 give strings of length 3 and 5.
		for (int i = 1; i < count + 1; ++i)
			offsets[i] = readHeaderInt();
		strings = new byte[count][];

		for (int i = 0; i < count; ++i)
		{
			int length = offsets[i + 1] - offsets[i];
			strings[i] = new byte[length];
			readBytes(strings[i]);
		}
		closePack();
	}

	/**
	 * Returns null on any exception, including an index out of range or no strings loaded.
	 */
	static final String getString(int index)
	{
		try
		{
			return new String(strings[index], "UTF-8");
		} catch (Exception ex)
		{
		}
		return null;
	}

	static final void releaseStrings()
	{
		if (strings != null)
		{
			for (int i = 0; i < strings.length; ++i)
				strings[i] = null;
			strings = null;
			System.gc();
		}
	}

	/**
	 * Creates two player slots and a cache of size slots, and sets masterVolume to 100.
	 */
	static final void initPlayers(int size)
	{
		if (players != null)
			players = null;
		players = new Player[2];
		if (commands != null)
			commands = null;
		commands = new int[2];
		if (playerSounds != null)
			playerSounds = null;
		playerSounds = new int[2];
		if (priorities != null)
			priorities = null;
		priorities = new int[2];
		if (states != null)
			states = null;
		states = new int[2];
		if (volumes != null)
			volumes = null;
		volumes = new int[2];
		if (loopCounts != null)
			loopCounts = null;
		loopCounts = new int[2];
		cacheSize = size;
		cacheIndex = new Hashtable(cacheSize);
		if (soundData != null)
			soundData = null;
		soundData = new byte[cacheSize][];
		if (soundTypes != null)
			soundTypes = null;
		soundTypes = new int[cacheSize];
		masterVolume = 100;
	}

	/**
	 * Afterwards initPlayers must run again before any further use.
	 */
	static final void releaseAll()
	{
		stopAll();

		for (int i = 0; i < cacheSize; ++i)
			soundData[i] = null;
		soundData = null;
		soundTypes = null;
		cacheIndex = null;

		for (int i = 0; i < 2; ++i)
			releasePlayer(i);
		players = null;
		commands = null;
		playerSounds = null;
		priorities = null;
		states = null;
		volumes = null;
		loopCounts = null;
		System.gc();
	}

	/**
	 * Loads the entry into the first free slot and maps the id to it; a negative id is ignored and
	 * the pack is left open. Caching the same id twice fills a second slot, and the map then
	 * points at the newer one.
	 */
	static final void cacheSound(String file, int soundId)
	{
		int index = 0;
		if (soundId < 0)
			return;

		while (soundData[index] != null)
			++index;
		openPack(file);
		soundData[index] = getEntry(soundId);
		soundTypes[index] = lastByte;
		Integer key = new Integer(soundId);
		Integer value = new Integer(index);
		cacheIndex.put(key, value);
	}

	static final void uncacheSound(int soundId)
	{
		if (soundId < 0)
			return;
		Integer key = new Integer(soundId);
		int index = indexOf(soundId);

		try
		{
			cacheIndex.remove(key);
		} catch (Exception ex)
		{
		}
		soundData[index] = null;
	}

	static final void clearCache()
	{
		new Integer(0);
		Object value;

		for (Enumeration keys = cacheIndex.keys(); keys.hasMoreElements();)
		{
			Integer key = (Integer) keys.nextElement();
			value = cacheIndex.get(key);
			soundData[((Integer) value).intValue()] = null;
			try
			{
				cacheIndex.remove(key);
			} catch (Exception ex)
			{
			}
		}
	}

	private static int indexOf(int soundId)
	{
		Integer key = new Integer(soundId);
		Object value = cacheIndex.get(key);
		return ((Integer) value).intValue();
	}

	/**
	 * Queues a prepare (command 1) without starting. It is ignored if the slot already holds this
	 * sound, or if the slot is playing with a smaller priority value: playing at 1, a request at 3
	 * is dropped and a request at 1 goes through.
	 */
	static final void setPriority(int player, int soundId, int priority)
	{
		if (soundId < 0)
			return;
		int index = indexOf(soundId);
		if (states[player] == 2 && priorities[player] < priority)
			return;
		if (playerSounds[player] == index && (states[player] == 1 || states[player] == 2 || states[player] == 3))
			return;
		if (playerSounds[player] == index)
			return;
		releasePlayer(player);
		commands[player] = 1;
		playerSounds[player] = index;
		priorities[player] = priority;
		states[player] = 0;
	}

	/**
	 * Queues a looping player that is left in state 3, so a following requestResume starts it. It
	 * uses the slot's stored sound, loop count and volume.
	 */
	static final void scheduleLoop(int player)
	{
		releasePlayer(player);
		commands[player] = 6;
		states[player] = 0;
	}

	/**
	 * A slot already prepared (state 1) with this sound keeps its player. Otherwise a playing slot
	 * with a smaller priority value refuses the request, or else the slot is released.
	 */
	static final void playSound(int player, int soundId, int loopCount, int volume, int priority)
	{
		if (soundId < 0)
			return;
		int index = indexOf(soundId);
		boolean prepared = playerSounds[player] == index && states[player] == 1;
		if (!prepared)
		{
			if (states[player] == 2 && priorities[player] < priority)
				return;
			releasePlayer(player);
		}
		commands[player] = 2;
		playerSounds[player] = index;
		priorities[player] = priority;
		loopCounts[player] = loopCount;
		volumes[player] = volume;
		if (!prepared)
			states[player] = 0;
	}

	static final void requestStop(int player)
	{
		commands[player] = 3;
	}

	/**
	 * For a loop count of 1 the player must be started; for any other count, prefetched also
	 * qualifies.
	 */
	static final void requestPause(int player)
	{
		if (players[player] == null)
			return;
		boolean singleShot = loopCounts[player] == 1;

		if (!isPlaying(player, singleShot))
			return;
		commands[player] = 4;
	}

	static final void requestResume(int player)
	{
		if (states[player] != 3)
			return;
		commands[player] = 5;
	}

	/**
	 * If creation fails the slot stays null and the state is unchanged. With loop set, it also
	 * applies the loop count and volume and leaves state 3; otherwise it leaves state 1.
	 */
	private static void startPlayer(int player, boolean loop)
	{
		int index = playerSounds[player];

		try
		{
			players[player] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeTypes[soundTypes[index]]);
		} catch (Exception ex)
		{
		}
		if (players[player] == null)
			return;

		try
		{
			players[player].realize();
			players[player].prefetch();
		} catch (MediaException ex)
		{
		}
		if (loop)
		{
			if (loopCounts[player] == 0)
				players[player].setLoopCount(-1);
			else
				players[player].setLoopCount(loopCounts[player]);
			((VolumeControl) ((Controllable) players[player]).getControl("VolumeControl")).setLevel(volumes[player] * masterVolume / 100);
			states[player] = 3;
			return;
		}
		states[player] = 1;
	}

	/**
	 * Creates a player unless the slot is in state 1. With masterVolume 0 it returns at once and
	 * the request is then cleared. If creation fails, the null player throws, so the state never
	 * reaches 2 and the command stays pending.
	 */
	static final void startPlaying(int player)
	{
		if (masterVolume == 0)
			return;
		int id = playerSounds[player];
		if (playerSounds[player] != id || states[player] != 1)
			startPlayer(player, false);
		if (loopCounts[player] == 0)
			players[player].setLoopCount(-1);
		else
			players[player].setLoopCount(loopCounts[player]);
		((VolumeControl) ((Controllable) players[player]).getControl("VolumeControl")).setLevel(volumes[player] * masterVolume / 100);

		try
		{
			players[player].start();
		} catch (MediaException ex)
		{
		}
		states[player] = 2;
	}

	/**
	 * Applies level volumes[i] * volume / 100 to each live player. With adjustState, volume 0
	 * queues pauses, and any other volume queues resumes for PREFETCHED (300) players. An
	 * exception ends the loop, but masterVolume is still stored.
	 */
	static final void setMasterVolume(int volume, boolean adjustState)
	{
		try
		{
			for (int player = 0; player < 2; ++player)
			{
				if (players[player] != null)
				{
					((VolumeControl) ((Controllable) players[player]).getControl("VolumeControl")).setLevel((volumes[player] * volume) / 100);
					if (adjustState)
					{
						if (volume == 0)
							requestPause(player);
						else if ((players[player]).getState() == 300)
							requestResume(player);
					}
				}
			}
		} catch (Exception ex)
		{
		}
		masterVolume = volume;
	}

	static final void stopPlayer(int player)
	{
		if (players[player] == null)
			return;

		try
		{
			players[player].stop();
			// Rewinding to 0 and leaving state 1 lets a later playSound of the same sound reuse
			// this player from its start.
			players[player].setMediaTime(0);
		} catch (MediaException ex)
		{
		}
		states[player] = 1;
	}

	static final void pausePlayer(int player)
	{
		try
		{
			players[player].stop();
		} catch (MediaException ex)
		{
		}
		states[player] = 3;
	}

	static final void resumePlayer(int player)
	{
		if (masterVolume == 0)
			return;

		try
		{
			players[player].start();
		} catch (MediaException ex)
		{
		}
		states[player] = 2;
	}

	/**
	 * Runs and clears one pending command for slot 0 and then for slot 1. A command that throws is
	 * not cleared, so it runs again on the next call.
	 */
	static final void processCommands()
	{
		if (commands == null)
			return;
		for (int player = 0; player < 2; ++player)
		{

			try
			{
				if (commands[player] != 0)
				{
					switch (commands[player])
					{
						case 1:
							startPlayer(player, false);
							break;
						case 2:
							startPlaying(player);
							break;
						case 3:
							stopPlayer(player);
							break;
						case 4:
							pausePlayer(player);
							break;
						case 5:
							resumePlayer(player);
							break;
						case 6:
							startPlayer(player, true);
							break;
					}
					commands[player] = 0;
				}
			} catch (Exception ex)
			{
			}
		}
	}

	static final boolean isPlaying(int player, boolean checkStarted)
	{
		boolean result;
		if (players[player] == null)
			return false;
		result = false;
		// 400 is STARTED and 300 is PREFETCHED; checkStarted excludes the second.
		if ((players[player]).getState() == 400)
			result = true;
		if (!checkStarted && (players[player]).getState() == 300)
			result = true;
		return result;
	}

	/**
	 * Clears the slot's state and any pending command, but keeps its sound, priority, volume and
	 * loop count.
	 */
	static final void releasePlayer(int player)
	{
		if (players[player] != null)
		{
			try
			{
				players[player].close();
			} catch (Exception ex)
			{
			}
			players[player] = null;
		}
		states[player] = 0;
		commands[player] = 0;
	}

	static final void stopAll()
	{
		for (int player = 0; player < 2; ++player)
			requestStop(player);
	}

	/**
	 * While slot 0 is active and slot 1 has a queued play, slot 0 is paused and deallocated; once
	 * slot 1 is no longer started, slot 0 is prefetched and resumed. Because it reads commands[1]
	 * == 2, it must run before processCommands clears that command.
	 */
	static final void updatePause()
	{
		if (players[0] == null)
			return;
		boolean secondActive = false;
		if (players[1] != null)
			secondActive = isPlaying(1, true);
		if (isPlaying(0, false) && commands[1] == 2 && !secondActive)
		{
			// A WAV sound on slot 1 leaves slot 0 running; the comparison is by reference against
			// the literal in mimeTypes.
			if (mimeTypes[soundTypes[playerSounds[1]]] != "audio/x-wav")
			{
				pausePlayer(0);

				try
				{
					// Deallocating drops slot 0 below PREFETCHED, so isPlaying(0, false) turns
					// false and the resume branch can run later.
					players[0].deallocate();
					if (players[1] != null && (players[1]).getState() == 400)
						players[1].stop();
					if (players[1] != null && (players[1]).getState() == 300)
						players[1].deallocate();
				} catch (MediaException ex)
				{
				}
				musicSuspended = true;
			}
		} else if (!isPlaying(0, false) && !secondActive && musicSuspended)
		{

			try
			{
				players[0].prefetch();
			} catch (MediaException ex)
			{
			}
			resumePlayer(0);
			musicSuspended = false;
		}
	}
}
