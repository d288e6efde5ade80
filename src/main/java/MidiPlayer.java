/*
 * Reads typed entries out of a resource pack stream and runs two MIDP playback channels for sounds
 * loaded from it, alongside little-endian byte helpers, 256-entry lookup tables, a direction
 * approximation and a UTF-8 string table. All state is static: openPack parses the header and
 * seekEntry positions the single shared stream, so loadResource, loadStrings, loadSlot and the
 * curve loader all work against the pack opened last. Playback goes through initSlots, then
 * loadSlot to copy sound bytes into memory, then request methods that mostly just record a command
 * per channel. processCommands later executes those commands against Player objects and updates
 * each channel's state code. releaseSlots and releaseStrings drop what the loaders allocated.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MidiPlayer
{
    /**
     * Scratch buffer used only to discard bytes while skipping forward; created on first use.
     */
    private static byte[] j2me_MIDlet_readBuffer;
    private static InputStream packStream;
    private static String packName;
    private static int entryCount;
    /**
     * End offset of each entry, counted from the end of the header; slot 0 holds 0, so entry i
     * spans entryOffsets[i] to entryOffsets[i + 1] and the array has entryCount + 1 elements.
     */
    private static int[] entryOffsets;
    /**
     * Header length: 4 bytes for the count plus 4 per entry, added to an offset to get a stream
     * position.
     */
    private static int headerSize;
    /**
     * Payload length of each entry, excluding its leading type byte.
     */
    private static int[] entrySizes;
    /**
     * Bytes consumed from the current stream, compared with target positions by seekEntry; set to
     * -1 once the pack is closed.
     */
    private static int streamPos;
    /**
     * Type byte of the entry most recently reached by seekEntry; loadSlot stores it and it indexes
     * mimeTypes.
     */
    static int entryType;
    /**
     * Indexed by an entry type byte; updateTransitions reads it to tell "audio/x-wav" sounds
     * apart.
     */
    static final String[] mimeTypes = { "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "audio/vnd.smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma" };
    /**
     * randomRange reads this generator without creating it, so it must be assigned first.
     */
    static Random random;
    static int[] j2me_MIDlet_id1;
    static int[] curveTableB;
    static int[] curveTableC;
    /**
     * Result of the most recent computeGain call.
     */
    static int bezierValue;
    /**
     * Raw UTF-8 bytes of each string, decoded on demand by getString.
     */
    private static byte[][] textEntries;
    /**
     * Percentage multiplied into each channel's volume; at 0, startPlayer and resumePlayer return
     * without starting anything.
     */
    static int masterVolume;
    /**
     * Number of sound storage slots set by initSlots; the channel arrays stay at two regardless.
     */
    static int slotCount;
    private static byte[][] soundData;
    private static int[] soundTypes;
    /**
     * Maps a boxed pack entry index to the slot that holds its bytes.
     */
    private static Hashtable soundIndex;
    /**
     * Set when updateTransitions suspends channel 0, so a later call knows to resume it.
     */
    static boolean interrupted = false;
    private static Player[] players;
    /**
     * Pending command per channel, as processCommands reads it: 1 prepare, 2 start, 3 stop, 4
     * pause, 5 resume, 6 prepare with loop and volume, 0 none.
     */
    private static int[] playerCommands;
    private static int[] playerSounds;
    private static int[] playerPriorities;
    /**
     * State per channel as set here: 0 none, 1 prepared or stopped, 2 playing, 3 paused or
     * prepared with settings applied.
     */
    private static int[] playerStates;
    private static int[] playerVolumes;
    /**
     * Loop setting per channel; 0 becomes -1 (endless) when applied to a player.
     */
    private static int[] playerLoops;
    /**
     * Time in milliseconds stamped whenever sound 0 is requested.
     */
    public static long prev = 0L;
    /**
     * Separate player used only by playReward, outside the two channels.
     */
    public static Player rewardPlayer = null;
    static Random resourceRandom = new Random();
    
    // Pack header: entry count, then the end offset of every entry; each entry starts with a type byte.
    static final boolean j2me_txtBox_openPack(final String name) throws Exception {
		// The comparison is by reference, so only the very same String instance skips the reopen;
		// an equal but distinct string closes and reopens the stream.
		if (name == MidiPlayer.packName) {
            return true;
        }
		// Only one pack is open at a time; opening another closes the previous stream first.
		if (MidiPlayer.packStream != null) {
            MidiPlayer.packStream.close();
            MidiPlayer.packStream = null;
            System.gc();
            new StringBuffer().append("after ").append(MidiPlayer.packName).append(" pack close").toString();
        }
		MidiPlayer.packName = name;
		MidiPlayer.packStream = MidiPlayer.packName.getClass().getResourceAsStream(name);
		MidiPlayer.streamPos = 0;
		new StringBuffer().append("after ").append(name).append(" pack open").toString();
		MidiPlayer.entryCount = j2me_txtBox_readInt();
		MidiPlayer.headerSize = 4;
		if (MidiPlayer.entryOffsets != null) {
            MidiPlayer.entryOffsets = null;
        }
		MidiPlayer.entryOffsets = new int[MidiPlayer.entryCount + 1];
		if (MidiPlayer.entrySizes != null) {
            MidiPlayer.entrySizes = null;
        }
		MidiPlayer.entrySizes = new int[MidiPlayer.entryCount];
		MidiPlayer.entryOffsets[0] = 0;
		// Example: a count of 2 followed by end offsets 10 and 25 gives headerSize 12, entry 0 at
		// stream bytes 12..21 (type byte plus 9 payload bytes) and entry 1 at bytes 22..36 with 14
		// payload bytes.
		for (int i = 0; i < MidiPlayer.entryCount; ++i) {
            MidiPlayer.entryOffsets[i + 1] = j2me_txtBox_readInt();
			MidiPlayer.headerSize += 4;
			MidiPlayer.entrySizes[i] = MidiPlayer.entryOffsets[i + 1] - MidiPlayer.entryOffsets[i] - 1;
		}
		return true;
    }
    
    // Moves the stream to the given entry (reopening it when seeking backwards) and reads its type byte.
    static final void seekEntry(final int n) throws Exception {
        // Absolute position of the entry's type byte; in the example above, entry 1 gives 10 + 12
        // = 22.
        final int n2 = MidiPlayer.entryOffsets[n] + MidiPlayer.headerSize;
		if (MidiPlayer.streamPos == n2) {
            MidiPlayer.entryType = j2me_txtBox_read();
			return;
        }
		int skipBytes;
		// The resource stream is not rewound here, so a backward seek reopens the resource and
		// skips forward from byte 0.
		if (MidiPlayer.streamPos > n2) {
            MidiPlayer.packStream.close();
            MidiPlayer.packStream = MidiPlayer.packName.getClass().getResourceAsStream(MidiPlayer.packName);
			MidiPlayer.streamPos = 0;
			skipBytes = n2;
        }
		else {
            skipBytes = n2 - MidiPlayer.streamPos;
        }
		j2me_MIDlet_skip(skipBytes);
		// Reading the type byte leaves the stream on the first payload byte, which loadResource
		// and the table loaders rely on.
		MidiPlayer.entryType = j2me_txtBox_read();
    }
    
    static final void j2me_MIDlet_skip(int n) throws Exception {
        if (MidiPlayer.j2me_MIDlet_readBuffer == null) {
            MidiPlayer.j2me_MIDlet_readBuffer = new byte[256];
        }
		// Reads through the scratch buffer in 256-byte pieces, e.g. n = 600 reads 256, 256 and
		// then 88 bytes; reading instead of skipping keeps streamPos in step via readChunk.
		while (n > 256) {
            j2me_MIDlet_readChunk(MidiPlayer.j2me_MIDlet_readBuffer, 0, 256);
			n -= 256;
        }
		if (n > 0) {
            j2me_MIDlet_readChunk(MidiPlayer.j2me_MIDlet_readBuffer, 0, n);
        }
    }
    
    static final void j2me_txtBox_closePack() throws Exception {
        if (MidiPlayer.packName != null) {
            if (MidiPlayer.packStream != null) {
                MidiPlayer.packStream.close();
				MidiPlayer.packStream = null;
            }
			MidiPlayer.entryOffsets = null;
			MidiPlayer.entrySizes = null;
            new StringBuffer().append("after ").append(MidiPlayer.packName).append(" pack close").toString();
			MidiPlayer.streamPos = -1;
			MidiPlayer.packName = null;
            System.gc();
        }
    }
    
    static final int j2me_txtBox_read() throws Exception {
        int read;
        // streamPos advances only when a byte actually arrived; at end of stream -1 is returned
        // and the position stays put.
        if ((read = MidiPlayer.packStream.read()) >= 0) {
            ++MidiPlayer.streamPos;
        }
		return read;
    }
    
    static final int j2me_MIDlet_readBytes(final byte[] array) throws Exception {
        return j2me_MIDlet_readFully(array);
    }
    
    static final int j2me_MIDlet_readFully(final byte[] array) throws Exception {
        return j2me_MIDlet_readChunk(array, 0, array.length);
    }
    
    static final int j2me_MIDlet_readChunk(final byte[] array, final int i, final int n) throws Exception {
        int n2 = i;
		int remaining = n;
        // Loops until exactly n bytes arrive, since one read may return fewer, or the stream ends.
        while (remaining > 0) {
            final int read = MidiPlayer.packStream.read(array, n2, remaining);
            if (read < 0) {
                break;
            }
			remaining -= read;
			n2 += read;
        }
		// The requested length n is counted and returned even when the loop stopped early at end
		// of stream.
		MidiPlayer.streamPos += n;
		return n;
    }
    
    static final byte[] j2me_MIDlet_loadResource(final int n) throws Exception {
		// Indexes outside 0..entryCount-1 return null without touching the stream.
		if (n >= 0 && n < MidiPlayer.entryCount) {
            byte[] data;
            seekEntry(n);
			System.out.println(MidiPlayer.entrySizes[n]);
			j2me_MIDlet_readFully(data = new byte[MidiPlayer.entrySizes[n]]);
			return data;
        }
		return null;
	}

	static final int j2me_txtBox_readUnsignedByte() throws Exception {
		return j2me_txtBox_read() & 0xFF;
	}

	static final int j2me_MIDlet_readUnsignedShort() throws Exception {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		final int n = j2me_txtBox_read() & 0xFF;
		return n | (j2me_txtBox_read() & 0xFF) << 8;
	}

	static final int j2me_txtBox_readInt() throws Exception {
		return j2me_MIDlet_readIntLE();
	}

	static final int j2me_MIDlet_readIntLE() throws Exception {
		// Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
		final int n = j2me_txtBox_read() & 0xFF;
		final int n2 = n | (j2me_txtBox_read() & 0xFF) << 8;
		final int n3 = n2 | (j2me_txtBox_read() & 0xFF) << 16;
		return n3 | (j2me_txtBox_read() & 0xFF) << 24;
	}

	static final int j2me_MIDlet_writeInt(final byte[] array, final int n, final int n2) {
		int pos = n;
		// Stores the low byte first, matching readInt, and returns the index after the last byte
		// written, e.g. offset 4 returns 8.
		array[pos++] = (byte)(n2 & 0xFF);
		array[pos++] = (byte)(n2 >>> 8 & 0xFF);
		array[pos++] = (byte)(n2 >>> 16 & 0xFF);
		array[pos++] = (byte)(n2 >>> 24 & 0xFF);
		return pos;
	}

	static final int j2me_MIDlet_writeLong(final byte[] array, final int n, final long n2) {
		int pos = n;
		// Same order over eight bytes; the returned index is the offset plus 8.
		array[pos++] = (byte)(n2 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 8 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 16 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 24 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 32 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 40 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 48 & 0xFFL);
		array[pos++] = (byte)(n2 >>> 56 & 0xFFL);
		return pos;
	}

	static final short j2me_MIDlet_readShort(final byte[] array, final int n) {
		final int n2 = array[n] & 0xFF;
		// The short cast restores the sign: bytes 0xFF, 0xFF give -1.
		return (short)(n2 | (array[n + 1] & 0xFF) << 8);
	}

	static final int j2me_MIDlet_readInt(final byte[] array, final int n) {
		final int n2 = array[n] & 0xFF;
		final int n3 = n2 | (array[n + 1] & 0xFF) << 8;
		final int n4 = n3 | (array[n + 2] & 0xFF) << 16;
		return n4 | (array[n + 3] & 0xFF) << 24;
	}

	static final long readLongAt(final byte[] array, final int n) {
		// Each byte is widened to long before shifting, so the shifts of 32 and above keep their
		// bits.
		final long n2 = array[n] & 0xFF;
		final long n3 = n2 | (long)(array[n + 1] & 0xFF) << 8;
		final long n4 = n3 | (long)(array[n + 2] & 0xFF) << 16;
		final long n5 = n4 | (long)(array[n + 3] & 0xFF) << 24;
		final long n6 = n5 | (long)(array[n + 4] & 0xFF) << 32;
		final long n7 = n6 | (long)(array[n + 5] & 0xFF) << 40;
		final long n8 = n7 | (long)(array[n + 6] & 0xFF) << 48;
		return n8 | (long)(array[n + 7] & 0xFF) << 56;
	}

	static final void j2me_digital_loadIdentityCurves(final String s, final int n, final int n2, final int n3) throws Exception {
		j2me_txtBox_openPack(s);
		// Each of the three entry indexes is optional: a negative index leaves that table as it
		// was. Each entry supplies 256 little-endian ints read straight after its type byte.
		if (n >= 0) {
			seekEntry(n);
			if (MidiPlayer.j2me_MIDlet_id1 != null) {
				MidiPlayer.j2me_MIDlet_id1 = null;
			}
			MidiPlayer.j2me_MIDlet_id1 = new int[256];
			for (int i = 0; i < 256; ++i) {
				MidiPlayer.j2me_MIDlet_id1[i] = j2me_MIDlet_identity(j2me_txtBox_readInt());
			}
		}
		if (n2 >= 0) {
			seekEntry(n2);
			if (MidiPlayer.curveTableB != null) {
				MidiPlayer.curveTableB = null;
			}
			MidiPlayer.curveTableB = new int[256];
			for (int i = 0; i < 256; ++i) {
				MidiPlayer.curveTableB[i] = j2me_MIDlet_identity(j2me_txtBox_readInt());
			}
		}
		if (n3 >= 0) {
			seekEntry(n3);
			if (MidiPlayer.curveTableC != null) {
				MidiPlayer.curveTableC = null;
			}
			MidiPlayer.curveTableC = new int[256];
			for (int i = 0; i < 256; ++i) {
				// curveTableC takes the values unchanged, without the identity pass applied to the
				// other two tables.
				MidiPlayer.curveTableC[i] = j2me_txtBox_readInt();
			}
		}
		// Closing here means a pack that was open before this call is no longer open afterwards.
		j2me_txtBox_closePack();
	}

	static final void releaseCurves() {
		MidiPlayer.j2me_MIDlet_id1 = null;
		MidiPlayer.curveTableB = null;
		MidiPlayer.curveTableC = null;
	}

	static final int j2me_MIDlet_identity(final int n) {
		return n;
	}

	static final boolean j2me_MIDlet_bxor(final int n, final int n2) {
		// True only when the XOR is positive, that is both values share a sign and differ: 3 and 5
		// give 6 (true), -1 and 3 give a negative (false), 4 and 4 give 0 (false).
		return (n ^ n2) > 0;
	}

	static final int j2me_MIDlet_randomRange(final int n, final int n2) {
		// With n2 > n the result lies in n..n2-1, e.g. n = 3, n2 = 7 and a draw of 10 give 3 + 10
		// % 4 = 5; equal bounds return n2 without drawing.
		if (n2 != n) {
			int nextInt;
			if ((nextInt = MidiPlayer.random.nextInt()) < 0) {
				nextInt *= -1;
			}
			return n + nextInt % (n2 - n);
		}
		return n2;
	}

	static final int j2me_digital_mirrorCurveA(final int n) throws Exception {
		// Index 64 - n wraps through curveA's mask, so n = 70 gives -6 & 0xFF = 250.
		return curveA(64 - n);
	}

	static final int curveA(final int n) throws Exception {
		// Masking keeps any int inside the 256-entry table, with negatives wrapping around.
		return MidiPlayer.j2me_MIDlet_id1[n & 0xFF];
	}

	static final int curveB(final int n) throws Exception {
		return MidiPlayer.curveTableB[n & 0xFF];
	}

	private static int _interp(final int n, final int n2, final int n3) {
		// n3 is 256 times the slope; up to 256 (45 degrees, 32 steps) the first formula applies,
		// so n3 = 256 gives 65536 / 1968 = 33. Above that the result counts back from n2: n3 = 512
		// gives 64 - 131072 / 6576 = 45, near the true 45.1 steps for slope 2. Longs keep the
		// larger products from overflowing.
		if (n3 <= 256) {
			return (n3 << 8) / (n3 * n3 * 432 / 65536 + 1536) + n;
		}
		return n2 - (int) (((long) n3 << 8) / ((long) n3 * n3 * 6 / 256 + 432));
	}

	// Approximate direction of the vector (n, n2), 256 steps per full turn.
	static final int j2me_digital_pan(final int n, final int n2) {
		// Each quadrant turns |y| * 256 / |x| into a slope and places _interp's result: (100, 100)
		// gives 33, (-100, 0) gives 128, (0, -5) gives 192, and (0, 0) returns 0.
		if (n > 0) {
			if (n2 > 0) {
				return _interp(0, 64, (n2 << 8) / n);
			}
			if (n2 == 0) {
				return 0;
			}
			return 256 - _interp(0, 64, (-n2 << 8) / n);
		}
		else if (n == 0) {
			if (n2 > 0) {
				return 64;
			}
			if (n2 == 0) {
				return 0;
			}
			return 192;
		}
		else {
			if (n2 > 0) {
				return 128 - _interp(0, 64, (-n2 << 8) / n);
			}
			if (n2 == 0) {
				return 128;
			}
			// Both coordinates negative makes the ratio positive, and the angle is measured onward
			// from 128, e.g. (-100, -100) gives 161.
			return _interp(128, 192, (n2 << 8) / n);
		}
	}

	private static int mixSamples(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		// Weighted sum scaled back by 65536, the square of the 256 steps computeGain uses for t.
		return (n * n5 + 2 * n2 * n4 + n3 * n6) / 65536;
	}

	// Second coordinate of a quadratic Bezier curve at t = n7 / 256.
	static final void computeGain(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		// Only the second, fourth and sixth arguments enter the result; n7 = 0 yields n2, n7 = 256
		// yields n6, and n7 = 128 weights them 1:2:1, so 0, 100, 200 give 400 / 4 = 100. Values
		// beyond about 32767 overflow the int products.
		final int tSquared = n7 * n7;
		final int inverse = 256 - n7;
		final int inverseSquared = inverse * inverse;
		MidiPlayer.bezierValue = mixSamples(n2, n4, n6, inverse * n7, inverseSquared, tSquared);
	}

	static final void loadStrings(final String s, final int n) throws Exception {
		j2me_txtBox_openPack(s);
		seekEntry(n);
		// Entry layout: a string count, the end offset of each string (the first starts at 0 via
		// array[0]), then the string bytes back to back; count 2 with ends 5 and 12 gives strings
		// of 5 and 7 bytes.
		final int n2 = j2me_txtBox_readInt();
		final int[] array = new int[n2 + 1];
		for (int i = 1; i < n2 + 1; ++i) {
			array[i] = j2me_txtBox_readInt();
		}
		MidiPlayer.textEntries = new byte[n2][];
		for (int j = 0; j < n2; ++j) {
			final int n3 = array[j + 1] - array[j];
			MidiPlayer.textEntries[j] = new byte[n3];
			j2me_MIDlet_readBytes(MidiPlayer.textEntries[j]);
		}
		j2me_txtBox_closePack();
	}

	static final String getString(final int n) {
		try {
			// A bad index or an unloaded table throws inside the try and comes back as null, like
			// a decoding failure.
			return new String(MidiPlayer.textEntries[n], "UTF-8");
		}
		catch (Exception ex) {
			return null;
		}
	}

	static final void releaseStrings() {
		if (MidiPlayer.textEntries != null) {
			for (int i = 0; i < MidiPlayer.textEntries.length; ++i) {
				MidiPlayer.textEntries[i] = null;
			}
			MidiPlayer.textEntries = null;
			System.gc();
		}
	}

	static final void initSlots(final int count) throws Exception {
		if (MidiPlayer.players != null) {
			MidiPlayer.players = null;
		}
		// The two playback channels are fixed; count only sizes the sound storage below.
		MidiPlayer.players = new Player[2];
		if (MidiPlayer.playerCommands != null) {
			MidiPlayer.playerCommands = null;
		}
		MidiPlayer.playerCommands = new int[2];
		if (MidiPlayer.playerSounds != null) {
			MidiPlayer.playerSounds = null;
		}
		MidiPlayer.playerSounds = new int[2];
		if (MidiPlayer.playerPriorities != null) {
			MidiPlayer.playerPriorities = null;
		}
		MidiPlayer.playerPriorities = new int[2];
		if (MidiPlayer.playerStates != null) {
			MidiPlayer.playerStates = null;
		}
		MidiPlayer.playerStates = new int[2];
		if (MidiPlayer.playerVolumes != null) {
			MidiPlayer.playerVolumes = null;
		}
		MidiPlayer.playerVolumes = new int[2];
		if (MidiPlayer.playerLoops != null) {
			MidiPlayer.playerLoops = null;
		}
		MidiPlayer.playerLoops = new int[2];
		MidiPlayer.slotCount = count;
		MidiPlayer.soundIndex = new Hashtable(MidiPlayer.slotCount);
		if (MidiPlayer.soundData != null) {
			MidiPlayer.soundData = null;
		}
		MidiPlayer.soundData = new byte[MidiPlayer.slotCount][];
		if (MidiPlayer.soundTypes != null) {
			MidiPlayer.soundTypes = null;
		}
		MidiPlayer.soundTypes = new int[MidiPlayer.slotCount];
		// Master volume resets to 100 percent on every init.
		MidiPlayer.masterVolume = 100;
	}

	static final void releaseSlots() throws Exception {
		// This only queues stop commands; the disposePlayer loop below stops and closes each
		// player directly and clears those commands.
		requestStopAll();
		for (int i = 0; i < MidiPlayer.slotCount; ++i) {
			MidiPlayer.soundData[i] = null;
		}
		MidiPlayer.soundData = null;
		MidiPlayer.soundTypes = null;
		MidiPlayer.soundIndex = null;
		for (int j = 0; j < 2; ++j) {
			disposePlayer(j);
		}
		MidiPlayer.players = null;
		MidiPlayer.playerCommands = null;
		MidiPlayer.playerSounds = null;
		MidiPlayer.playerPriorities = null;
		MidiPlayer.playerStates = null;
		MidiPlayer.playerVolumes = null;
		MidiPlayer.playerLoops = null;
		System.gc();
	}

	static final void loadSlot(final String s, final int n) throws Exception {
		int n2 = 0;
		if (n < 0) {
			return;
		}
		// Takes the first empty slot, including ones freed by unloadSlot; with every slot filled
		// the scan runs past the end and throws ArrayIndexOutOfBoundsException.
		while (MidiPlayer.soundData[n2] != null) {
			++n2;
		}
		// The pack is left open afterwards, so consecutive loads from it reuse the stream
		// position.
		j2me_txtBox_openPack(s);
		MidiPlayer.soundData[n2] = j2me_MIDlet_loadResource(n);
		MidiPlayer.soundTypes[n2] = MidiPlayer.entryType;
		// Keyed by pack entry index, so requestPlay and unloadSlot take entry indexes; loading the
		// same entry twice fills two slots and keeps only the later mapping.
		MidiPlayer.soundIndex.put(new Integer(n), new Integer(n2));
	}

	static final void unloadSlot(final int n) throws Exception {
		if (n < 0) {
			return;
		}
		final Integer n2 = new Integer(n);
		final int slot = slotOf(n);
		MidiPlayer.soundIndex.remove(n2);
		MidiPlayer.soundData[slot] = null;
		System.gc();
	}

	private static int slotOf(final int n) throws Exception {
		final Integer n2 = new Integer(n);
		// An entry that was never loaded makes get return null, and unboxing it throws
		// NullPointerException.
		final int n3 = (Integer)MidiPlayer.soundIndex.get(n2);
		return n3;
	}

	static final void resetPlayer(final int n) throws Exception {
		disposePlayer(n);
		// Queues command 6, which processCommands turns into preparePlayer(n, true): a fresh
		// player with loop count and volume applied, state 3.
		MidiPlayer.playerCommands[n] = 6;
		MidiPlayer.playerStates[n] = 0;
	}

	static final void requestPlay(final int n, final int n2, final int n3, final int n4, final int n5) throws Exception {
		if (n2 >= 0) {
			if (n2 == 0) {
				MidiPlayer.prev = System.currentTimeMillis();
			}
			final int slot = slotOf(n2);
			// b holds when the channel already has this slot prepared (state 1); the existing
			// player is then kept and only its settings change.
			final boolean b = MidiPlayer.playerSounds[n] == slot && MidiPlayer.playerStates[n] == 1;
			if (b != true) {
				System.out.println(new StringBuffer().append("k_snd_state_playing is :2  ").append(MidiPlayer.playerStates[n]).toString());
				// A playing channel drops a request with a larger priority number than its own;
				// lower numbers win and ties replace. Playing at 1, a request at 3 is ignored;
				// playing at 3, a request at 1 disposes it and takes over.
				if (MidiPlayer.playerStates[n] == 2 && MidiPlayer.playerPriorities[n] < n5) {
					return;
				}
				disposePlayer(n);
			}
			MidiPlayer.playerCommands[n] = 2;
			MidiPlayer.playerSounds[n] = slot;
			MidiPlayer.playerPriorities[n] = n5;
			MidiPlayer.playerLoops[n] = n3;
			MidiPlayer.playerVolumes[n] = n4;
			if (b != true) {
				MidiPlayer.playerStates[n] = 0;
			}
		}
	}

	static final void requestStop(final int n) throws Exception {
		MidiPlayer.playerCommands[n] = 3;
	}

	static final void requestPause(final int n) throws Exception {
		if (MidiPlayer.players[n] == null) {
			return;
		}
		boolean b = false;
		// A loop setting of 1 is passed as true; command 4 is queued only when checkSlotReady
		// reports true.
		if (MidiPlayer.playerLoops[n] == 1) {
			b = true;
		}
		if (checkSlotReady(n, b) != true) {
			return;
		}
		MidiPlayer.playerCommands[n] = 4;
	}

	private static void preparePlayer(final int n, final boolean b) throws Exception {
		final int sound = MidiPlayer.playerSounds[n];
		// The player is always created as "audio/midi" whatever type byte the slot recorded;
		// creation failures propagate, while realize and prefetch errors are swallowed.
		MidiPlayer.players[n] = Manager.createPlayer(new ByteArrayInputStream(MidiPlayer.soundData[sound]), "audio/midi");
		if (MidiPlayer.players[n] == null) {
			return;
		}
		try {
			MidiPlayer.players[n].realize();
			MidiPlayer.players[n].prefetch();
		}
		catch (MediaException ex) {}
		if (b) {
			// Loop setting 0 becomes endless (-1); the level is channel volume scaled by the
			// master percentage, e.g. 80 at master 50 gives 40.
			if (MidiPlayer.playerLoops[n] == 0) {
				MidiPlayer.players[n].setLoopCount(-1);
			}
			else {
				MidiPlayer.players[n].setLoopCount(MidiPlayer.playerLoops[n]);
			}
			((VolumeControl)((Controllable)MidiPlayer.players[n]).getControl("VolumeControl")).setLevel(MidiPlayer.playerVolumes[n] * MidiPlayer.masterVolume / 100);
			MidiPlayer.playerStates[n] = 3;
		}
		else {
			// State 1 lets startPlayer reuse this prepared player.
			MidiPlayer.playerStates[n] = 1;
		}
	}

	static final void startPlayer(final int n) throws Exception {
		// At master volume 0 nothing starts and the state stays, though processCommands still
		// clears the command.
		if (MidiPlayer.masterVolume == 0) {
			return;
		}
		final int sound = MidiPlayer.playerSounds[n];
		// Any state other than 1 gets a newly built player before starting.
		if (MidiPlayer.playerSounds[n] != sound || MidiPlayer.playerStates[n] != 1) {
			preparePlayer(n, false);
		}
		if (MidiPlayer.playerLoops[n] == 0) {
			MidiPlayer.players[n].setLoopCount(-1);
		}
		else {
			MidiPlayer.players[n].setLoopCount(MidiPlayer.playerLoops[n]);
		}
		try {
			System.out.println("Hi........................................ this is Startat EXec");
            if(Game.igpState==1) System.out.println("Hi........................................ IGP");
			MidiPlayer.players[n].start();
		}
		catch (MediaException ex) {}
		MidiPlayer.playerStates[n] = 2;
	}

	static final void setVolume(final int n, final boolean b) throws Exception {
		try {
			for (int i = 0; i < 2; ++i) {
				if (MidiPlayer.players[i] != null) {
					int level = 0;
					((VolumeControl)((Controllable)MidiPlayer.players[i]).getControl("VolumeControl")).setLevel(MidiPlayer.playerVolumes[i] * n / 100);
					// Only when b is true and the new level is 0 is a pause requested for each
					// channel.
					if (b == true && n == 0) {
						requestPause(i);
					}
				}
			}
		}
		catch (Exception ex) {}
		// The master value is stored even if a control lookup failed, so later prepares use it.
		MidiPlayer.masterVolume = n;
	}

	static final void stopPlayer(final int n) throws Exception {
		if (MidiPlayer.players[n] == null) {
			return;
		}
		try {
			MidiPlayer.players[n].stop();
			// Rewinding to 0 makes the next start begin from the top, and state 1 lets startPlayer
			// reuse the player.
			MidiPlayer.players[n].setMediaTime(0);
		}
		catch (MediaException ex) {}
		MidiPlayer.playerStates[n] = 1;
	}

	static final void pausePlayer(final int n) throws Exception {
		try {
			// Stopping without rewinding keeps the position for resumePlayer; a missing player
			// throws, which processCommands catches.
			MidiPlayer.players[n].stop();
		}
		catch (MediaException ex) {}
		MidiPlayer.playerStates[n] = 3;
	}

	static final void resumePlayer(final int n) throws Exception {
		System.out.println("Hi..........................................................this is resumeExec");
		if (MidiPlayer.masterVolume == 0) {
			return;
		}
		try {
			MidiPlayer.players[n].start();
		}
		catch (MediaException ex) {}
		MidiPlayer.playerStates[n] = 2;
	}

	// Runs the pending command of each player channel, then clears it.
	static final void processCommands() {
		if (MidiPlayer.playerCommands == null) {
			return;
		}
		for (int i = 0; i < 2; ++i) {
			try {
				if (MidiPlayer.playerCommands[i] == 0) {
					continue;
				}
				switch (MidiPlayer.playerCommands[i]) {
					case 1: {
						preparePlayer(i, false);
						break;
					}
					case 2: {
						startPlayer(i);
						break;
					}
					case 3: {
						stopPlayer(i);
						break;
					}
					case 4: {
						pausePlayer(i);
						break;
					}
					case 5: {
						resumePlayer(i);
						break;
					}
					case 6: {
						preparePlayer(i, true);
						break;
					}
				}
				// Clearing sits inside the try, so a command that threw stays set and is retried
				// on the next call; a failure on one channel does not block the other.
				MidiPlayer.playerCommands[i] = 0;
			}
			catch (Exception ex) {}
		}
	}

	static final boolean checkSlotReady(final int n, final boolean b) throws Exception {
		if (MidiPlayer.players[n] == null) {
			return false;
		}
		int state = 0;
		return false;
	}

	static final void disposePlayer(final int n) throws Exception {
		// State and command reset even when no player existed, which also drops any queued
		// command.
		if (MidiPlayer.players[n] != null) {
			try {
				MidiPlayer.players[n].stop();
				MidiPlayer.players[n].deallocate();
				MidiPlayer.players[n].close();
			}
			catch (MediaException ex) {}
			MidiPlayer.players[n] = null;
			System.gc();
		}
		MidiPlayer.playerStates[n] = 0;
		MidiPlayer.playerCommands[n] = 0;
	}

	static final void requestStopAll() throws Exception {
		for (int i = 0; i < 2; ++i) {
			requestStop(i);
		}
	}

	static final void updateTransitions() throws Exception {
		if (MidiPlayer.players[0] == null) {
			return;
		}
		boolean b = false;
		if (MidiPlayer.players[1] != null) {
			b = checkSlotReady(1, true);
		}
		if (checkSlotReady(0, false) && MidiPlayer.playerCommands[1] == 2 && !b) {
			// The type byte of the slot queued on channel 1 indexes mimeTypes; string literals are
			// interned, so the reference comparison matches this table entry.
			if (MidiPlayer.mimeTypes[MidiPlayer.soundTypes[MidiPlayer.playerSounds[1]]] != "audio/x-wav") {
				// When channel 1 is about to start a non-WAV sound, channel 0 is paused and both
				// channels release their resources, with interrupted recording that channel 0 must
				// come back.
				pausePlayer(0);
				try {
					MidiPlayer.players[0].deallocate();
					if (MidiPlayer.players[1] != null) {
						MidiPlayer.players[1].stop();
					}
					if (MidiPlayer.players[1] != null) {
						MidiPlayer.players[1].deallocate();
					}
				}
				catch (MediaException ex) {}
				MidiPlayer.interrupted = true;
			}
		}
		else if (!checkSlotReady(0, false) && !b && MidiPlayer.interrupted) {
			// Resources released by deallocate are reacquired with prefetch before resuming, then
			// the flag clears.
			try {
				MidiPlayer.players[0].prefetch();
			}
			catch (MediaException ex2) {}
			resumePlayer(0);
			MidiPlayer.interrupted = false;
		}
	}

	public static final void playReward() {
		try {
			System.out.println("kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
			// Resolved as an absolute resource path through Random's class; this player sits
			// outside the channel arrays and ignores masterVolume.
			final InputStream resourceAsStream = MidiPlayer.resourceRandom.getClass().getResourceAsStream("/reward1");
			// Closing the previous reward player first keeps only one alive; any error is
			// swallowed.
			if (MidiPlayer.rewardPlayer != null) {
				MidiPlayer.rewardPlayer.close();
			}
			MidiPlayer.rewardPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
			MidiPlayer.rewardPlayer.start();
		}
		catch (Exception ex) {}
	}
}
