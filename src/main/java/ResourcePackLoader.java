/*
 * Reads indexed resource packs from a classpath stream and decodes their entries as raw bytes,
 * tables of 256 little-endian ints, or UTF strings. openPack reads the header, which is an entry
 * count followed by the end offset of each entry. seekEntry moves the forward-only stream to an
 * entry, and loadEntry, loadTables and loadNames read from there. All state is static, so only one
 * pack is open at a time: openPack must come before any seek or read, and closePack after. The
 * class also holds byte-order helpers, integer math for random ranges, angles and three-point
 * blends, and a six-slot AudioClip cache filled from pack entries.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

final class ResourcePackLoader {
    private static byte[] readBuffer;
    private static InputStream stream;
    private static String packName;
    private static int entryCount;
    /**
     * Cumulative end offsets relative to dataStart, with a leading 0. Entry i spans
     * entryOffsets[i] to entryOffsets[i + 1].
     */
    private static int[] entryOffsets;
    /**
     * Absolute stream position of the first entry byte: 4 bytes for the count plus 4 per offset,
     * so a 3-entry pack gives 16.
     */
    private static int dataStart;
    private static int[] entrySizes;
    /**
     * Bytes consumed since the stream was opened, which lets seekEntry skip forward instead of
     * reopening. closePack sets it to -1.
     */
    private static int streamPos;
    static Random random;
    static int[] tableA;
    static int[] tableB;
    static int[] tableC;
    static int mixOutput;
    private static byte[][] entryData;
    static String[] entryNames;
    static byte[] scratch = new byte[500];
    static AudioClip[] clips;
    static int volume;
    static int currentClip;

    static {
        // audio content types; the list is built but never used
        final String[] audioMimeTypes = {"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
    }

    static final boolean openPack(final String name) throws Exception {
        // Compares by reference, so only the very same String object skips the reopen; an equal
        // string from elsewhere reopens the pack.
        if (name == packName) {
            return true;
        }
        if (stream != null) {
            stream.close();
            stream = null;
            System.gc();
            // debug message, built and discarded
            new StringBuffer().append("after ").append(packName).append(" pack close").toString();
        }
        packName = name;
        // The pack is fetched as a classpath resource under the given name, and reading restarts
        // at byte 0.
        stream = packName.getClass().getResourceAsStream(name);
        streamPos = 0;
        new StringBuffer().append("after ").append(name).append(" pack open").toString();
        // header: entry count followed by one end offset per entry
        entryCount = readInt();
        dataStart = 4 + 0;
        if (entryOffsets != null) {
            entryOffsets = null;
        }
        entryOffsets = new int[entryCount + 1];
        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];
        entryOffsets[0] = 0;
        for (int i = 0; i < entryCount; ++i) {
            entryOffsets[i + 1] = readInt();
            dataStart += 4;
            // The minus one excludes the byte that seekEntry reads and discards at the start of
            // each entry. Offsets 0, 10, 25 give sizes 9 and 14.
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }
        return true;
    }

    static final void seekEntry(final int entry) throws Exception {
        // Absolute target position of the entry.
        int n = entryOffsets[entry] + dataStart;
        if (streamPos != n) {
            // Behind the target only the difference is skipped. Past it, the stream restarts from
            // 0 and the full target distance is skipped.
            if (streamPos > n) {
                // the stream cannot go back, so it is opened again
                stream.close();
                stream = packName.getClass().getResourceAsStream(packName);
                streamPos = 0;
            }
            else {
                n -= streamPos;
            }
            skipBytes(n);
            // Consumes the entry's first byte, so every later read starts one byte into the entry;
            // entrySizes already accounts for this.
            readRawByte();
        }
        else {
            readRawByte();
        }
    }

    /**
     * Consumes n bytes in chunks of at most 256 through a shared buffer. For example, 600 is read
     * as 256, 256 and 88.
     */
    static final void skipBytes(int n) throws Exception {
        if (readBuffer == null) {
            readBuffer = new byte[256];
        }
        while (n > 256) {
            readInto(readBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readInto(readBuffer, 0, n);
        }
    }

    /**
     * Clearing packName makes the next openPack reopen the stream even for the same name.
     */
    static final void closePack() throws Exception {
        if (packName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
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
     * streamPos advances only when a byte actually arrives. At end of stream -1 is returned, and
     * readUnsignedByte then turns it into 255.
     */
    static final int readRawByte() throws Exception {
        final int read;
        if ((read = stream.read()) >= 0) {
            ++streamPos;
        }
        return read;
    }

    static final int readBytes(final byte[] array) throws Exception {
        return readBlock(array);
    }

    static final int readBlock(final byte[] array) throws Exception {
        return readInto(array, 0, array.length);
    }

    /**
     * Loops until all n2 bytes have arrived, since one read may return fewer, or the stream ends.
     * streamPos then advances by exactly n2.
     */
    static final int readInto(final byte[] array, final int n, final int n2) throws Exception {
        int offset = n;
        int remaining = n2;
        while (remaining > 0) {
            final int read = stream.read(array, offset, remaining);
            if (read < 0) {
                break;
            }
            remaining -= read;
            offset += read;
        }
        streamPos += n2;
        return n2;
    }

    /**
     * Returns null for an index outside 0..entryCount-1. Otherwise the array holds
     * entrySizes[entry] bytes read after seekEntry's skipped byte.
     */
    static final byte[] loadEntry(final int entry) throws Exception {
        if (entry >= 0 && entry < entryCount) {
            byte[] array = null;
            seekEntry(entry);
            readBlock(array = new byte[entrySizes[entry]]);
            return array;
        }
        return null;
    }

    static final int readUnsignedByte() throws Exception {
        return 0 | (0xFF & readRawByte());
    }

    static final int readUnsignedShort() throws Exception {
        // Little-endian: Java evaluates the operands left to right, so the first byte read is the
        // low one. Bytes 0x34, 0x12 give 0x1234.
        return 0 | (0xFF & readRawByte()) | (0xFF & readRawByte()) << 8;
    }

    static final int readInt() throws Exception {
        return readIntLe();
    }

    static final int readIntLe() throws Exception {
        // The same left-to-right order puts the first byte lowest. Bytes 01 00 00 80 give
        // 0x80000001, which is negative.
        return 0 | (0xFF & readRawByte()) | (0xFF & readRawByte()) << 8 | (0xFF & readRawByte()) << 16 | (0xFF & readRawByte()) << 24;
    }

    /**
     * Writes little-endian and returns the index just past the written bytes, so calls can be
     * chained.
     */
    static final int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8 & 0xFF);
        array[n++] = (byte)(n2 >>> 16 & 0xFF);
        array[n++] = (byte)(n2 >>> 24 & 0xFF);
        return n;
    }

    static final int writeLong(final byte[] array, int n, final long n2) {
        array[n++] = (byte)(n2 & 0xFFL);
        array[n++] = (byte)(n2 >>> 8 & 0xFFL);
        array[n++] = (byte)(n2 >>> 16 & 0xFFL);
        array[n++] = (byte)(n2 >>> 24 & 0xFFL);
        array[n++] = (byte)(n2 >>> 32 & 0xFFL);
        array[n++] = (byte)(n2 >>> 40 & 0xFFL);
        array[n++] = (byte)(n2 >>> 48 & 0xFFL);
        array[n++] = (byte)(n2 >>> 56 & 0xFFL);
        return n;
    }

    /**
     * The short cast sign-extends, so bytes FF FF give -1.
     */
    static final short readShort(final byte[] array, int n) {
        return (short)((0xFF & array[n++]) | (0xFF & array[n]) << 8);
    }

    static final int readIntAt(final byte[] array, int n) {
        return (0xFF & array[n++]) | (0xFF & array[n++]) << 8 | (0xFF & array[n++]) << 16 | (0xFF & array[n]) << 24;
    }

    static final long readLongAt(final byte[] array, int n) {
        return (0xFFL & (long)array[n++]) | (0xFFL & (long)array[n++]) << 8 | (0xFFL & (long)array[n++]) << 16 | (0xFFL & (long)array[n++]) << 24 | (0xFFL & (long)array[n++]) << 32 | (0xFFL & (long)array[n++]) << 40 | (0xFFL & (long)array[n++]) << 48 | (0xFFL & (long)array[n]) << 56;
    }

    /**
     * For each non-negative entry index, reads 256 little-endian ints into a fresh table. A
     * negative index leaves that table as it was. The pack is closed afterwards.
     */
    static final void loadTables(final String s, final int n, final int n2, final int n3) throws Exception {
        openPack(s);
        if (n >= 0) {
            seekEntry(n);
            if (tableA != null) {
                tableA = null;
            }
            tableA = new int[256];
            for (int i = 0; i < 256; ++i) {
                tableA[i] = identity(readInt());
            }
        }
        if (n2 >= 0) {
            seekEntry(n2);
            if (tableB != null) {
                tableB = null;
            }
            tableB = new int[256];
            for (int j = 0; j < 256; ++j) {
                tableB[j] = identity(readInt());
            }
        }
        if (n3 >= 0) {
            seekEntry(n3);
            if (tableC != null) {
                tableC = null;
            }
            tableC = new int[256];
            for (int k = 0; k < 256; ++k) {
                tableC[k] = readInt();
            }
        }
        closePack();
    }

    static final void clearTables() {
        tableA = null;
        tableB = null;
        tableC = null;
    }

    static final int identity(final int n) {
        return n;
    }

    static final boolean sameSign(final int n, final int n2) {
        // XOR leaves the sign bit clear exactly when both signs match. Zero counts as
        // non-negative, so sameSign(0, -1) is false.
        if ((n ^ n2) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs random to be set first. With n2 > n the result lies in [n, n2); for example,
     * randomRange(3, 7) with a draw of 10 gives 3 + 10 % 4 = 5. Equal bounds return n2 without
     * drawing.
     */
    static final int randomRange(final int n, final int n2) {
        if (n2 != n) {
            int n3 = random.nextInt();
            if (n3 < 0) {
                n3 *= -1;
            }
            return n + n3 % (n2 - n);
        }
        return n2;
    }

    static final int lookupShifted(final int n) throws Exception {
        // The index wraps through the 0xFF mask in lookupTableA, so n = 70 reads tableA[250].
        return lookupTableA(64 - n);
    }

    static final int lookupTableA(final int n) throws Exception {
        return tableA[n & 0xFF];
    }

    /**
     * Approximates an arctangent in a 256-step circle, where n3 is the tangent times 256. At or
     * below a 45° ratio it adds to base n; above it, it subtracts from quarter n2. Example: n3 =
     * 256 gives 65536 / 1968 = 33, and n3 = 512 gives 64 - 19 = 45.
     */
    private static int interpolate(final int n, final int n2, final int n3) {
        if (n3 <= 256) {
            return n + 256 * n3 / (1536 + 432 * n3 * n3 / 65536);
        }
        return n2 - (int) ((long) n3 * 256 / (432 + (long) n3 * n3 * 6 / 256));
    }

    /**
     * Direction of the vector (n, n2) on a 256-step circle: 0 along +x, 64 along +y, 128 along -x,
     * 192 along -y. The sign of n picks the half-plane and the sign of n2 the quadrant. Example:
     * angle(-100, -100) = interpolate(128, 192, 256) = 161.
     */
    static final int angle(final int n, final int n2) {
        if (n > 0) {
            if (n2 > 0) {
                return interpolate(0, 64, n2 * 256 / n);
            }
            if (n2 == 0) {
                return 0;
            }
            // For a negative n2 the ratio is negated to stay positive, and the first-quadrant
            // result is mirrored from 256.
            return 256 - interpolate(0, 64, -(n2 * 256) / n);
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
                return 128 - interpolate(0, 64, -(n2 * 256) / n);
            }
            if (n2 == 0) {
                return 128;
            }
            return interpolate(128, 192, n2 * 256 / n);
        }
    }

    private static int mixSample(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // With updateMix's weights (256-t)², 2t(256-t) and t², which sum to 65536, this is a
        // quadratic Bézier blend of three values at t/256.
        return (n * n5 + 2 * n2 * n4 + n3 * n6) / 65536;
    }

    /**
     * Only n2, n4, n6 and the parameter t = n7 (0..256) are used. At t = 128 the blend of 0, 100,
     * 0 is (0 + 2·100·16384 + 0) / 65536 = 50.
     */
    static final void updateMix(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n7 * n7;
        final int n9 = 256 - n7;
        final int n10 = n9 * n9;
        mixOutput = mixSample(n2, n4, n6, n9 * n7, n10, n8);
    }

    /**
     * The entry holds a count, that many end offsets with an implicit start of 0, and then the
     * concatenated string bytes. Offsets 0, 5, 12 give strings of 5 and 7 bytes.
     */
    static final void loadNames(final String s, final int entry) throws Exception {
        openPack(s);
        seekEntry(entry);
        final int int1 = readInt();
        final int[] array = new int[int1 + 1];
        for (int i = 1; i < int1 + 1; ++i) {
            array[i] = readInt();
        }
        entryData = new byte[int1][];
        entryNames = new String[int1];
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        for (int j = 0; j < int1; ++j) {
            final int n2 = array[j + 1] - array[j];
            entryData[j] = new byte[n2];
            readBytes(entryData[j]);
            // prefix the bytes with their length so readUTF can decode them
            ResourcePackLoader.scratch[0] = (byte)(entryData[j].length >> 8);
            ResourcePackLoader.scratch[1] = (byte)entryData[j].length;
            System.arraycopy(entryData[j], 0, ResourcePackLoader.scratch, 2, entryData[j].length);
            byteArrayInputStream = new ByteArrayInputStream(ResourcePackLoader.scratch);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            entryNames[j] = dataInputStream.readUTF();
        }
        entryData = null;
        closePack();
    }

    /**
     * An out-of-range index, or names that were never loaded, raise an exception that is caught
     * here, and null is returned.
     */
    static final String getEntryName(final int n) {
        try {
            return entryNames[n];
        }
        catch (Exception ex) {
            return null;
        }
    }

    static final void clearNames() {
        if (entryNames != null) {
            for (int i = 0; i < entryNames.length; ++i) {
                entryNames[i] = null;
            }
            entryNames = null;
            System.gc();
        }
    }

    /**
     * Must run before any other clip call, since they all index clips; it gives six slots, volume
     * 5 and current slot 0.
     */
    static final void initClips(final int n) throws Exception {
        clips = new AudioClip[6];
        ResourcePackLoader.volume = 5;
        ResourcePackLoader.currentClip = 0;
    }

    static final void stopAllClips() throws Exception {
        for (int i = 5; i >= 0; --i) {
            stopClip(i);
        }
    }

    /**
     * Slot n is filled from pack entry n only while the slot is empty. An entry of one byte or
     * less leaves the slot null.
     */
    static final void loadClip(final String s, final int n) throws Exception {
        if (clips[n] == null) {
            openPack(s);
            final byte[] loadEntry;
            final int length;
            if ((length = (loadEntry = loadEntry(n)).length) > 1) {
                clips[n] = new AudioClip(3, loadEntry, 0, length);
            }
            closePack();
        }
    }

    static final void stopClip(final int n) throws Exception {
        if (clips[n] != null) {
            clips[n].stop();
            clips[n] = null;
        }
    }

    static final void playClip(final int n, final int currentClip, final int n2, final int n3, final int n4) throws Exception {
        // Only the slot and n2 are used, and nothing plays at volume 0. The slot is recorded so
        // that pauseClip and resumeClip act on it.
        if (clips[currentClip] != null && ResourcePackLoader.volume > 0) {
            int n5 = n2;
            if (n5 == 0) {
                n5 = 255;
            }
            clips[currentClip].play(n5, ResourcePackLoader.volume);
            ResourcePackLoader.currentClip = currentClip;
        }
    }

    static final void pauseClip(final int n) throws Exception {
        // Acts on the slot last started by playClip, not on the argument.
        if (clips[ResourcePackLoader.currentClip] != null) {
            clips[ResourcePackLoader.currentClip].pause();
        }
    }

    static final void resumeClip(final int n) throws Exception {
        if (clips[ResourcePackLoader.currentClip] != null) {
            clips[ResourcePackLoader.currentClip].resume();
        }
    }

    static final void togglePause(final int n, final boolean b) throws Exception {
        // Ignored unless b is set. Then n == 0 pauses and any other value resumes.
        if (b) {
            if (n == 0) {
                pauseClip(0);
            }
            else {
                resumeClip(0);
            }
        }
    }

    static final boolean isActive(final int n, final boolean b) throws Exception {
        return false;
    }
}
