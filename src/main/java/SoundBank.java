/*
 * Reads sound data and lookup tables out of packed resource files and drives a small fixed set of
 * javax.microedition.media Player channels. A pack is read forward through one shared static
 * stream: openPack loads the entry offset table, seekEntry moves to an entry and reads its leading
 * type byte, and readEntry returns the rest of the entry. loadPlayer copies sounds into data
 * slots, and the queue methods only record a per-channel action code that processQueue later
 * carries out, so players are created, started, stopped, paused and resumed in one place. All
 * state is static, so initPlayers must run before loadPlayer or any queue call. Little-endian byte
 * helpers and fixed-point angle and curve math sit alongside.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundBank
{
	/**
	 * Parses the pack header: a little-endian entry count, then one end offset per entry, with the
	 * data region after that. Example: count 2 with offsets 10 and 25 gives dataOffset 12, entry 1
	 * starting at stream position 22, and entrySizes 9 and 14, because each entry's first byte is
	 * a type byte that seekEntry reads apart from the payload.
	 */
	static final boolean openPack(final String name) throws Exception
	{
		if (name == packName)
			return true;

		// close the current pack
		if (stream != null)
		{
			stream.close();
			stream = null;
			System.gc();
			("after " + packName + " pack close").toString();
		}

		// open the new pack
		packName = name;
		// Opening the stream resets the read position to zero, which seekEntry relies on when it
		// has to go back.
		stream = packName.getClass().getResourceAsStream(name);
		streamPosition = 0;

		("after " + name + " pack open").toString();

		entryCount = readInt();
		// Starts at 4 for the count field; the loop adds 4 per offset, so it ends at the first
		// byte of the data region.
		dataOffset = 4;

		// entry offset table
		if (entryOffsets != null)
			entryOffsets = null;
		
		// One slot larger than the count, with slot 0 set to zero, so entry i spans
		// entryOffsets[i] to entryOffsets[i+1].
		entryOffsets = new int[entryCount + 1];
		
		if (entrySizes != null)
			entrySizes = null;

		entrySizes = new int[entryCount];

		int entryIndex;
		entryOffsets[0] = 0;

		for (entryIndex = 0; entryIndex < entryCount; ++entryIndex)
		{
			entryOffsets[entryIndex+1] = readInt();
			dataOffset += 4;
			entrySizes[entryIndex] = (entryOffsets[entryIndex+1] - entryOffsets[entryIndex]) - 1;
		}

		return true;
	}


	/**
	 * The stream only moves forward. If the target is ahead it skips the gap, and if it is behind
	 * it reopens the pack and skips from zero. Either way it finishes by reading the entry's type
	 * byte into currentByte, which leaves the stream on the payload.
	 */
	static final void seekEntry(final int index) throws Exception
	{
		int skipBytes = entryOffsets[index] + dataOffset;

		if (streamPosition == skipBytes)
		{
			currentByte = readByte();
			return;
		}

		if (streamPosition > skipBytes)
		{
			stream.close();
			stream = packName.getClass().getResourceAsStream(packName);
			streamPosition = 0;
		}
		else
			skipBytes -= streamPosition;

		skipBytes(skipBytes);
		currentByte = readByte();
	}


	/**
	 * Reads and discards in chunks of at most 256 bytes through one reused buffer; 600 bytes are
	 * read as 256, 256 and 88.
	 */
	static final void skipBytes(int bytes) throws Exception
	{
		if (readBuffer == null)
			readBuffer = new byte[256];

		while (bytes > 256)
		{
			readBlock(readBuffer, 0, 256);
			bytes -= 256;
		}
		if (bytes > 0)
			readBlock(readBuffer, 0, bytes);
	}


	/**
	 * Clearing packName and setting streamPosition to -1 makes the next openPack reopen the pack,
	 * even with the same name.
	 */
	static final void closePack() throws Exception
	{
		if (packName == null)
			return;

		if (stream != null)
		{
			stream.close();
			stream = null;
		}
		entryOffsets = null;
		entrySizes = null;

		("after " + packName + " pack close").toString();

		streamPosition = -1;
		packName = null;
		System.gc();
	}


	/**
	 * Advances streamPosition only on a real byte, so at end of stream it returns -1 and the
	 * position stays put.
	 */
	static final int readByte() throws Exception
	{
		final int readData;
		if ((readData = stream.read()) >= 0)
			++streamPosition;
		return readData;
	}

	
	static final int readBytes(final byte[] buffer) throws Exception
	{
		return readFully(buffer);
	}


	/**
	 * Fills the whole array; the count comes from the buffer length, not from the pack.
	 */
	static final int readFully(final byte[] buffer) throws Exception
	{
		return readBlock(buffer, 0, buffer.length);
	}


	/**
	 * Loops until the requested count is read or the stream ends, and adds the full count to
	 * streamPosition.
	 */
	static final int readBlock(final byte[] buffer, final int offset, int bytes) throws Exception
	{
		final int bufferSize = bytes;
		int readOffset = offset;
		int readBytes = 0;
		while (bytes > 0)
		{
			readBytes = stream.read(buffer, readOffset, bytes);
			if (readBytes < 0)
				break;
			bytes -= readBytes;
			readOffset += readBytes;
		}
		streamPosition += bufferSize;
		return bufferSize;
	}


	/**
	 * Gives null for an index outside the open pack. The returned array holds only the payload,
	 * and the type byte is left in currentByte.
	 */
	static final byte[] readEntry(final int index) throws Exception
	{
		if (index < 0 || index >= entryCount)
			return null;

		byte[] buffer = null;
		seekEntry(index);
		buffer = new byte[entrySizes[index]];
		readFully(buffer);
		return buffer;
	}


	static final int readUByte() throws Exception
	{
		return readByte() & 0xff;
	}


	/**
	 * Little-endian and unsigned: the first byte read is the low byte.
	 */
	static final int readUShort() throws Exception
	{
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
	}


	static final int readInt() throws Exception
	{
		return readLittleInt();
	}


	static final int readLittleInt() throws Exception
	{
		return (readByte() & 0xff) |
		       ((readByte() & 0xff) << 8) |
		       ((readByte() & 0xff) << 16) |
		       ((readByte() & 0xff) << 24);
	}


	/**
	 * Writes the value low byte first and returns the offset just past the last byte written
	 * (offset + 4).
	 */
	static final int putInt(final byte[] buffer, int offset, final int value)
	{
		buffer[offset++] = (byte)((value >> 0) & 0xff);
		buffer[offset++] = (byte)((value >>> 8) & 0xff);
		buffer[offset++] = (byte)((value >>> 16) & 0xff);
		buffer[offset++] = (byte)((value >>> 24) & 0xff);
		return offset;
	}


	static final int putLong(final byte[] buffer, int offset, final long value)
	{
		buffer[offset++] = (byte)((value >> 0) & 0xff);
		buffer[offset++] = (byte)((value >>> 8) & 0xff);
		buffer[offset++] = (byte)((value >>> 16) & 0xff);
		buffer[offset++] = (byte)((value >>> 24) & 0xff);
		buffer[offset++] = (byte)((value >>> 32) & 0xff);
		buffer[offset++] = (byte)((value >>> 40) & 0xff);
		buffer[offset++] = (byte)((value >>> 48) & 0xff);
		buffer[offset++] = (byte)((value >>> 56) & 0xff);
		return offset;
	}


	/**
	 * The cast to short makes the result signed, so bytes FF FF read as -1.
	 */
	static final short getShort(final byte[] buffer, int offset)
	{
		return (short)((buffer[offset++] & 0xff) |
		               ((buffer[offset++] & 0xff) << 8));
	}


	static final int getInt(final byte[] buffer, int offset)
	{
		return ((buffer[offset++] & 0xff) |
		        ((buffer[offset++] & 0xff) << 8) |
		        ((buffer[offset++] & 0xff) << 16) |
		        ((buffer[offset++] & 0xff) << 24));
	}


	static final long getLong(final byte[] buffer, int offset)
	{
		return ((buffer[offset++] & 0xffL) |
		        ((buffer[offset++] & 0xffL) << 8) |
		        ((buffer[offset++] & 0xffL) << 16) |
		        ((buffer[offset++] & 0xffL) << 24) |
		        ((buffer[offset++] & 0xffL) << 32) |
		        ((buffer[offset++] & 0xffL) << 40) |
		        ((buffer[offset++] & 0xffL) << 48) |
		        ((buffer[offset++] & 0xffL) << 56));
	}


	/**
	 * Each key at or above zero names a pack entry holding 256 little-endian ints, read after that
	 * entry's type byte; a negative key leaves that table as it was. The pack is closed at the
	 * end, so the next openPack starts fresh.
	 */
	static final void loadLookupTables(final String bank, final int keySinA,
		final int keySinB, final int keyThree) throws Exception
	{
		openPack(bank);

		// lookup table A
		if (keySinA >= 0)
		{
			seekEntry(keySinA);
			if (lookupA != null)
				lookupA = null;

			lookupA = new int[256];
			for (int i = 0; i < 256; ++i)
				lookupA[i] = identity(readInt());
		}

		// lookup table B
		if (keySinB >= 0)
		{
			seekEntry(keySinB);
			if (lookupB != null)
				lookupB = null;
			lookupB = new int[256];
			for (int i = 0; i < 256; ++i)
				lookupB[i] = identity(readInt());
		}

		// lookup table C
		if (keyThree >= 0)
		{
			seekEntry(keyThree);
			if (lookupC != null)
				lookupC = null;
			lookupC = new int[256];
			for (int i = 0; i < 256; ++i)
				lookupC[i] = readInt();
		}
		closePack();
	}


	static final void clearLookupTables()
	{
		(SoundBank.lookupA) = null;
		(SoundBank.lookupB) = null;
		(SoundBank.lookupC) = null;
	}


	static final int identity(final int x)
	{
		return x;
	}


	static final boolean sameSign(final int x, final int y)
	{
		// True when both have the same sign bit, equal values included.
		return (((x ^ y) >= 0) ? true : false);
	}


	/**
	 * With maximum above minimum the result lies in [minimum, maximum): randomRange(3, 7) with a
	 * random value of 10 gives 3 + 10 % 4 = 5. Equal bounds return maximum. random must be
	 * assigned elsewhere before this is called.
	 */
	static final int randomRange(final int minimum, final int maximum)
	{
		if (maximum != minimum)
		{
			int random;
			
			if ((random = SoundBank.random.nextInt()) < 0)
				random *= -1;
				
			return (minimum + (random % (maximum - minimum)));
		}
		return maximum;
	}


	static final int getComplementLookup(final int index) throws Exception
	{
	    // 0100 is an octal literal equal to 64, so index 16 reads entry 48. An index above 64
	    // wraps through the mask, so 70 reads entry 250.
	    return getLookupA(0100 - index);
	}


	static final int getLookupA(final int index) throws Exception
	{
	    // Masking keeps any int inside the 256-entry table.
	    return lookupA[index & 0xff];
	}


	static final int getLookupB(final int index) throws Exception
	{
		final int value = index & 0xff;
		return lookupB[value];
	}


	/**
	 * Fixed-point curve where value is a ratio scaled by 256. Up to 256 the result rises from min;
	 * past 256 it falls back from max. Example: value 256 gives 65536 / 1968 = 33 above min, and
	 * value 512 gives max minus 131072 / 6576 = max - 19.
	 */
	private static int computeCurve(final int min, final int max, final int value)
	{
		if (value <= 256)
			return min + (256 * value) / (1536 + ((432 * value * value) / 65536));
		return max - (int) (((long) value * 256) / (432 + ((long) value * value * 6) / 256));
	}


	/**
	 * Maps a vector to a 256-step circle: +x is 0, +y is 64, -x is 128 and -y is 192. The ratio of
	 * the sides, scaled by 256, goes through computeCurve. Example: (1, 1) gives 33, (-1, -1)
	 * gives 128 + 33 = 161, and (0, 0) gives 0.
	 */
	static final int computeAngle(final int x, final int y)
	{
		if (x > 0)
		{
			if (y > 0)
				return computeCurve(0, 64, (y * 256) / x);
			else if (y == 0)
				return 0;
			return 256 - computeCurve(0, 64, -(y * 256) / x);
		}
		else if (x == 0)
		{
			if (y > 0)
				return 64;
			else if (y == 0)
				return 0;
			return 192;
		}
		else
		{
			if (y > 0)
				return 128 - computeCurve(0, 64, -(y * 256) / x);
			else if (y == 0)
				return 128;
			return computeCurve(128, 192, (y * 256) / x);
		}
	}


	private static int computeMix(int mul1, int mul2, int mul3, int mul4, int value1, int value2) 
	{
		return (mul1 * value1 + (mul2 * 2 * mul4) + (mul3 * value2)) / 65536;
	}


	/**
	 * Blends mul2, mul4 and value2 with weights (256-v)^2, 2v(256-v) and v^2, divides by 65536,
	 * and stores the result in mixedValue. v = 0 gives mul2, v = 256 gives value2, and v = 128
	 * gives (mul2 + 2*mul4 + value2) / 4.
	 */
	static final void computeMixValue(final int mul1, final int mul2, final int mul3, final int mul4,
		final int value1, final int value2, final int value)
	{
		int inverseValue = (256 - value);
		int inverseValue2 = inverseValue * inverseValue;
		int valueSquared = (value * value);
		mixedValue = computeMix(mul2, mul4, value2, (inverseValue * value), inverseValue2, valueSquared);
	}


	/**
	 * The named entry holds a count, then end offsets, then the string bytes. Each string gets a
	 * two-byte big-endian length in front of it in scratchBuffer so that DataInputStream.readUTF
	 * can decode it. The names are kept and the raw bytes are dropped.
	 */
	static final void loadEntries(final String bank, final int key) throws Exception
	{
		openPack(bank);
		seekEntry(key);
		int numEntrys = readInt();

		// Slot 0 stays zero from array initialisation, so the first string starts right after the
		// offset table.
		int[] entryOffsets = new int[numEntrys + 1];

		// read entry offsets
		for (int entryIndex = 1; entryIndex < (numEntrys + 1); ++entryIndex)
			entryOffsets[entryIndex] = readInt();

		SoundBank.entryData = new byte[numEntrys][];
		SoundBank.entryNames = new String[numEntrys];
		ByteArrayInputStream inputStream = null;
		DataInputStream dataStream = null;
		
		for (int entryIndex = 0; entryIndex < numEntrys; ++entryIndex)
		{
			final int entrySize = (entryOffsets[entryIndex+1] - entryOffsets[entryIndex]);
			SoundBank.entryData[entryIndex] = new byte[entrySize];
			readBytes(SoundBank.entryData[entryIndex]);

			scratchBuffer[0] = (byte)(SoundBank.entryData[entryIndex].length >> 8);
			scratchBuffer[1] = (byte)(SoundBank.entryData[entryIndex].length);

			System.arraycopy(entryData[entryIndex], 0,
							 scratchBuffer, 2, entryData[entryIndex].length);

			inputStream = new ByteArrayInputStream(scratchBuffer);
			dataStream = new DataInputStream(inputStream);

			SoundBank.entryNames[entryIndex] = dataStream.readUTF();
		}
		SoundBank.entryData = (byte[][])null;
		
		closePack();
	}


	/**
	 * An index out of range, or names not loaded, ends in the caught exception and returns null.
	 */
	static final String getEntryName(final int index)
	{
		try
		{
			return entryNames[index];
		}
		catch (Exception exception)
		{
			return null;
		}
	}


	static final void clearEntryNames()
	{
		if (entryNames == null)
			return;

		for (int i = 0; i < entryNames.length; i++)
			entryNames[i] = null;

		entryNames = null;
		System.gc();
	}


	/**
	 * Per-channel arrays are sized by MAX_PLAYERS, while sound data slots and their types are
	 * sized by maxPlayers. soundLevel starts at 100.
	 */
	static final void initPlayers(int maxPlayers) throws Exception
	{
		if (players != null)
			players = null;
		
		players = new Player[MAX_PLAYERS];
		
		if (pendingActions != null)
			pendingActions = null;
		
		pendingActions = new int[MAX_PLAYERS];

		if (playerSound != null)
			playerSound = null;
		playerSound = new int[MAX_PLAYERS];

		if (playerPriority != null)
			playerPriority = null;
		playerPriority= new int[MAX_PLAYERS];

		if (playerStates != null)
			playerStates = null;
		playerStates = new int[MAX_PLAYERS];

		if (playerVolumes != null)
			playerVolumes = null;
		playerVolumes = new int[MAX_PLAYERS];

		if (loopCounts != null)
			loopCounts = null;
		loopCounts = new int[MAX_PLAYERS];

		playerCount = maxPlayers;
		
		SoundBank.playerSlots = new Hashtable(playerCount);
		if (playerData != null)
			playerData = null;
		playerData = new byte[playerCount][];
		if (playerTypes != null)
			playerTypes = null;
		playerTypes = new int[playerCount];
		SoundBank.soundLevel = 100;
	}


	/**
	 * Only queues stops, then disposes every channel directly, so the queued stops are never run
	 * before the players are closed.
	 */
	static final void releasePlayers() throws Exception
	{
		queueStopAll();

		for (int i = 0; i < playerCount; ++i)
		{
			playerData[i] = null;
		}

		playerData = (byte[][])null;
		playerTypes = null;
		playerSlots = null;

		for (int i = 0; i < MAX_PLAYERS; ++i)
			disposePlayer(i);

		players = null;

		pendingActions = null;

		playerSound = null;
		playerPriority = null;
		playerStates = null;
		playerVolumes = null;
		loopCounts = null;

		System.gc();
	}


	/**
	 * Stores the sound in the first empty data slot and maps the pack index to that slot. The
	 * entry's type byte becomes the slot's mimeTypes index.
	 */
	static final void loadPlayer(final String bank, final int index) throws Exception
	{
		if (index < 0)
			return;

		int slot = 0;

		while (playerData[slot] != null)
			++slot;

		openPack(bank);
		playerData[slot] = readEntry(index);
		playerTypes[slot] = currentByte;

		playerSlots.put(new Integer(index), new Integer(slot));
	}


	/**
	 * Frees the data slot mapped to this pack index so loadPlayer can reuse it.
	 */
	static final void unloadPlayer(final int index) throws Exception
	{
		if (index < 0)
			return;

		final Integer key = new Integer(index);
		final int slot = findPlayerSlot(index);

		playerSlots.remove(key);
		playerData[slot] = null;
		System.gc();
	}


	private static int findPlayerSlot(int index) throws Exception
	{
		final Integer key = new Integer(index);
		final Integer slot;
		
		slot = (Integer)playerSlots.get(key);
		return slot;
	}


	/**
	 * Action 6 makes processQueue create the player already set to paused (state 3).
	 */
	static final void queuePlayerLoad(final int player) throws Exception
	{
		disposePlayer(player);
		pendingActions[player] = 6;
		playerStates[player] = 0;
	}


	/**
	 * If the channel already holds this sound in the stopped state (1), the player is kept and
	 * restarted. Otherwise a channel that is playing (state 2) with a lower priority number keeps
	 * playing, and any other channel is disposed before the start is queued.
	 */
	static final void queuePlay(final int player, final int index, final int loopCount, final int volume, final int priority) throws Exception
	{
		if (index < 0)
			return;

		final int slot = findPlayerSlot(index);
		boolean restartPlayback = false;

		if (playerSound[player] == slot && playerStates[player] == 1)
			restartPlayback = true;

		if (!restartPlayback)
		{
			if (playerStates[player] == 2 && playerPriority[player] < priority)
				return;

			disposePlayer(player);
		}

		pendingActions[player] = 2;
		playerSound[player] = slot;
		playerPriority[player] = priority;
		loopCounts[player] = loopCount;
		playerVolumes[player] = volume;

		if (!restartPlayback)
			playerStates[player] = 0;
	}


	static final void queueStop(final int player) throws Exception
	{
		pendingActions[player] = 3;
	}


	/**
	 * Queues a pause only when isFinished reports the player started or, for a non-looping sound,
	 * prefetched.
	 */
	static final void queuePause(final int player) throws Exception
	{
		if (players[player] == null)
			return;

		boolean loop = false;
		if (loopCounts[player] == 1)
			loop = true;

		if (isFinished(player, loop) == false)
			return;

		pendingActions[player] = 4;
	}


	/**
	 * Only a paused channel (state 3) can be resumed.
	 */
	static final void queueResume(final int player) throws Exception
	{
		if (playerStates[player] != 3)
			return;

		pendingActions[player] = 5;
	}


	/**
	 * Nothing starts at sound level 0. A loop count of 0 is passed as -1, which Player treats as
	 * looping without end. If start fails, the state stays unchanged.
	 */
	static final void startPlayer(final int player) throws Exception
	{
		if (soundLevel == 0)
			return;

		final int slot = playerSound[player];

		if (playerSound[player] != slot || playerStates[player] != 1)
			createPlayer(player, false);

		if (loopCounts[player] == 0)
			players[player].setLoopCount(-1);
		else
			players[player].setLoopCount(loopCounts[player]);

		try
		{
			players[player].start();
		}
		catch (MediaException exception)
		{
			return;
		}

		playerStates[player] = 2;
	}


	static final void stopPlayer(final int player) throws Exception
	{
		if (players[player] == null)
			return;

		try
		{
			players[player].stop();
			// Rewinding here lets the next start play from the beginning; state 1 lets queuePlay
			// reuse this player.
			players[player].setMediaTime(0);
		}
		catch (MediaException exception)
		{
		}

		playerStates[player] = 1;
	}


	static final void pausePlayer(final int player) throws Exception
	{
		try
		{
			players[player].stop();
		}
		catch (MediaException exception)
		{
		}

		playerStates[player] = 3;
	}


	static final void resumePlayer(final int player) throws Exception
	{
		if (soundLevel == 0)
			return;

		try
		{
			players[player].start();
		}
		catch (MediaException exception)
		{
		}

		playerStates[player] = 2;
	}


	/**
	 * Action codes: 1 create, 6 create paused, 2 start, 3 stop, 4 pause, 5 resume. The code is
	 * cleared only after its handler returns, so an action that throws stays queued and runs again
	 * on the next call.
	 */
	static final void processQueue()
	{
		if (pendingActions == null)
			return;
		
		int playerIndex = 0;
		
		for (; playerIndex < MAX_PLAYERS; playerIndex++)
		{
			try
			{
				if (pendingActions[playerIndex] == 0)
					continue;

				switch (pendingActions[playerIndex])
				{
					case 1:
						createPlayer(playerIndex, false);
						break;

					case 6:
						createPlayer(playerIndex, true);
						break;

					case 2:
						startPlayer(playerIndex);
						break;

					case 3:
						stopPlayer(playerIndex);
						break;

					case 4:
						pausePlayer(playerIndex);
						break;

					case 5:
						resumePlayer(playerIndex);
						break;
						
					default:
						break;
				}

				pendingActions[playerIndex] = 0;
			}
			catch (Exception exception)
			{
			}
		}
	}


	/**
	 * True when the player is started, or when rewind is false and the player is prefetched; false
	 * when no player exists.
	 */
	static final boolean isFinished(final int player, final boolean rewind) throws Exception
	{
		if (players[player] == null)
			return false;

		boolean finishedPlaying = false;
		
		if (players[player].getState() == Player.STARTED)
			finishedPlaying = true;

		if (rewind == false && players[player].getState() == Player.PREFETCHED)
			finishedPlaying = true;

		return finishedPlaying;
	}


	/**
	 * Resets the channel's state and pending action even when no player exists.
	 */
	static final void disposePlayer(final int player) throws Exception
	{
		if (players[player] != null)
		{
			try
			{
				players[player].stop();
				players[player].deallocate();
				players[player].close();
			}
			catch (MediaException exception)
			{
			}
			players[player] = null;
			System.gc();
		}

		playerStates[player] = 0;
		pendingActions[player] = 0;
	}


	static final void queueStopAll() throws Exception
	{
		for (int playerIndex = 0; playerIndex < MAX_PLAYERS; ++playerIndex)
			queueStop(playerIndex);
	}


	/**
	 * Watches two channels. If channel 0 is active and channel 1 has a start queued but is not
	 * started, and channel 1's sound is not WAV, channel 0 is paused and freed and resumeNeeded is
	 * set. Once both channels are idle again, channel 0 is prefetched and resumed.
	 */
	static final void updateResume() throws Exception
	{
		if (players[0] == null)
			return;

		boolean isFinished = false;
		
		if (players[1] != null)
			isFinished = isFinished(1, true);

		if (isFinished(0, false) == true &&
		    pendingActions[1] == 2 && isFinished == false)
		{
			if (mimeTypes[playerTypes[playerSound[1]]] != "audio/x-wav")
			{
				pausePlayer(0);

				try
				{
					players[0].deallocate();

					if (players[1] != null && players[1].getState() == Player.STARTED)
						players[1].stop();

					if (players[1] != null && players[1].getState() == Player.PREFETCHED)
						players[1].deallocate();
				}
				catch (MediaException exception)
				{
				}

				SoundBank.resumeNeeded = true;
			}
		}
		else if (isFinished(0, false) == false && isFinished == false && SoundBank.resumeNeeded)
		{
			try
			{
				players[0].prefetch();
			}
			catch (MediaException exception)
			{
			}
			resumePlayer(0);
			SoundBank.resumeNeeded = false;
		}
	}


	/**
	 * Builds the player from the slot's bytes, with the MIME type chosen by that slot's type byte.
	 * Failures in realize or prefetch are ignored, so state still becomes 1, or 3 when readyPause
	 * is set.
	 */
	private static void createPlayer(final int playerIndex, final boolean readyPause) throws Exception
	{
		final int slot = playerSound[playerIndex];
		
		players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(playerData[slot]), mimeTypes[playerTypes[slot]]);

		if (players[playerIndex] == null)
			return;

		try
		{
			players[playerIndex].realize();
			players[playerIndex].prefetch();
		}
		catch (MediaException exception)
		{
		}

		if (readyPause)
		{
			if (loopCounts[playerIndex] == 0)
				players[playerIndex].setLoopCount(-1);
			else
				players[playerIndex].setLoopCount(loopCounts[playerIndex]);

			playerStates[playerIndex] = 3;
		}
		else
			playerStates[playerIndex] = 1;
	}


	/**
	 * With changeNow set, level 0 queues pauses and any other level queues resumes for prefetched
	 * players. The level is always stored, and startPlayer and resumePlayer skip playback while it
	 * is 0.
	 */
	static final void setSoundLevel(final int level, final boolean changeNow) throws Exception
	{
		int playerIndex = 0;

		try
		{
			for (; playerIndex < MAX_PLAYERS; ++playerIndex)
			{
				if (players[playerIndex] == null)
					continue;

				int volume = 0;
				if (changeNow == true)
				{
					if (level == 0)
						queuePause(playerIndex);
					else if (players[playerIndex].getState() == Player.PREFETCHED)
						queueResume(playerIndex);
				}
			}
		}
		catch (Exception exception)
		{
		}

		SoundBank.soundLevel = level;
	}


	/**
	 * Working buffer for loadEntries: two length bytes followed by one string's bytes.
	 */
	static byte scratchBuffer[] = new byte[500];
	private static byte[] readBuffer;
	/**
	 * Type byte of the entry that seekEntry last reached.
	 */
	static int currentByte;
	private static InputStream stream;
	private static String packName;
	private static int entryCount;
	private static int[] entryOffsets;
	private static int dataOffset;
	private static int[] entrySizes;
	/**
	 * Bytes consumed since the pack was opened; -1 after closePack.
	 */
	private static int streamPosition;
	/**
	 * Indexed by an entry's type byte to pick the MIME type passed to Manager.createPlayer.
	 */
	static final String[] mimeTypes =
	{
		"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott",
		"audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp",
		"audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp",
		"audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"
	};
	static Random random;
	static int[] lookupA;
	static int[] lookupB;
	static int[] lookupC;
	static int mixedValue;
	private static byte[][] entryData;
	static String[] entryNames;
	static int soundLevel;
	static int playerCount;
	private static byte[][] playerData;
	private static int[] playerTypes;
	/**
	 * Maps an Integer pack index to the Integer data slot that holds its sound.
	 */
	private static Hashtable playerSlots;
	static boolean resumeNeeded = false;
	private static Player[] players;
	private static int[] pendingActions;
	/**
	 * For each channel, the data slot it plays, not the pack index.
	 */
	private static int[] playerSound;
	private static int[] playerPriority;
	/**
	 * 0 none, 1 stopped and prefetched, 2 started, 3 paused.
	 */
	private static int[] playerStates;
	private static int[] playerVolumes;
	private static int[] loopCounts;
	/**
	 * Fixed number of playback channels; updateResume depends on channels 0 and 1.
	 */
	private static final int MAX_PLAYERS = 2;

}
