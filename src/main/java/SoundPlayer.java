/*
 * Reads resources out of a pack file and plays sound on two MIDP channels. openPack parses the
 * pack's table of entry offsets into shared static state, and readEntry and readData move a
 * forward-only resource stream to an entry, read its type byte and then its payload. Lookup
 * tables, text records and sound clips are all loaded along that path. Clips are kept in a slot
 * cache keyed by pack index. playSound, stopSound, pauseSound and resumeSound only queue a command
 * per channel; executeSounds later applies each command to that channel's Player and updates its
 * status. initSoundSlots has to run before any sound call, because every channel and cache array
 * is created there.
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

/**
 * All state is static, so the pack reader, the loaded tables and both sound channels are shared by
 * every caller.
 */
final class SoundPlayer
{

    /**
     * Pack layout as parsed here: a little-endian entry count N, then N little-endian end offsets,
     * then the entry data, which starts at byte 4 + 4N.
     */
    static final boolean openPack( String fileName ) throws Exception
    {
        // Compares references, not contents: only the very same String object as the open pack
        // skips the reparse. After closePack, s_name is null, so any name reopens.
        if ( fileName != s_name )
        {
            if ( s_inputStream != null )
            {
                s_inputStream.close();
                s_inputStream = null;
                System.gc();
                new StringBuffer().append( "after " ).append( s_name ).append( " pack close" ).toString();
            }
            s_name = fileName;
            s_inputStream =  (s_name.getClass().getResourceAsStream(fileName));
            s_pos = 0;
            new StringBuffer().append( "after " ).append( fileName ).append( " pack open" ).toString();
            // The count is read through readByte, so s_pos is 4 once it has been read.
            s_numEntries = readInt();

            s_filePos = 4;
            if ( s_index != null )
            {
                s_index = null;
            }
            // One extra slot so that entry i runs from s_index[i] to s_index[i + 1]; s_index[0] is
            // 0 because the first entry starts right after the table.
            s_index = new int[ s_numEntries + 1 ];
            if ( s_indexLen != null )
            {
                s_indexLen = null;
            }

            s_indexLen = new int[ s_numEntries ];

            s_index[ 0 ] = 0;
            for ( int i = 0; i < s_numEntries; i++ )
            {
                s_index[ i + 1 ] = readInt();
                s_filePos += 4;
                // The 1 taken off is the type byte that leads each entry. With offsets 10 and 25,
                // entry 1 starts 10 bytes into the data, and after its type byte holds 25 - 10 - 1
                // = 14 payload bytes.
                s_indexLen[ i ] = s_index[ i + 1 ] - s_index[ i ] - 1;
            }
        }
        return true;
    }
    /**
     * Count of bytes consumed from s_inputStream since it was opened. readEntry relies on it to
     * decide between reopening the stream and skipping forward.
     */
    private static int s_pos;
    /**
     * Byte offset where entry data begins, i.e. 4 + 4N. For a pack with 2 entries this is 12.
     */
    private static int s_filePos;
    private static int[] s_index;
    private static int[] s_indexLen;
    private static int s_numEntries;
    private static InputStream s_inputStream;
    private static String s_name;

    // Positions the stream at the given entry and reads its leading type byte.
    static final void readEntry( int entryIndex ) throws Exception
    {
        // Absolute byte position of the entry's type byte. With N = 2 and s_index[1] = 10, entry 1
        // sits at byte 22.
        int index = s_filePos + s_index[ entryIndex ];
        if ( s_pos == index )
        {
            s_dataType = readByte();
            return;
        }

        if ( s_pos > index )
        {
            // the stream cannot seek backwards, so reopen it from the start
            s_inputStream.close();
            s_inputStream = s_name.getClass().getResourceAsStream(s_name);
            s_pos = 0;
        }
        else
        {
            // Going forward, only the gap from the current position is skipped. At s_pos 12 and
            // target 22, 10 bytes are read and dropped.
            index -= s_pos;
        }
        SoundPlayer.skip( index );
        s_dataType = readByte();
    }
    private static byte[] s_buffer;

    /**
     * Advances by reading into a 256-byte scratch buffer, so s_pos stays in step. A count of 600
     * reads 256, 256, then 88 bytes. Zero or a negative count reads nothing.
     */
    static final void skip( int count ) throws Exception
    {
        if ( s_buffer == null )
        {
            s_buffer = new byte[ 256 ];
        }
        while ( count > 256 )
        {
            readFullyRange( s_buffer, 0, 256 );
            count -= 256;
        }
        if ( count > 0 )
        {
            readFullyRange( s_buffer, 0, count );
        }
    }

    /**
     * Resets s_pos to -1 and s_name to null, so the next openPack always reopens and reparses,
     * whatever name it gets.
     */
    static final void closePack() throws Exception
    {
        if ( s_name != null )
        {
            if ( s_inputStream != null )
            {
                s_inputStream.close();
                s_inputStream = null;
            }
            s_index = null;
            s_indexLen = null;
            new StringBuffer().append( "after " ).append( s_name ).append( " pack close" ).toString();
            s_pos = -1;
            s_name = null;
            System.gc();
        }
    }

    /**
     * s_pos only advances on a real byte; at end of stream -1 is returned and s_pos is unchanged.
     */
    static final int readByte() throws Exception
    {
        int read = s_inputStream.read();
        if ( read >= 0 )
        {
            s_pos++;
        }
        return read;
    }

    static final int readBytes( byte[] b ) throws Exception
    {
        return SoundPlayer.readFully( b );
    }

    static final int readFully( byte[] b ) throws Exception
    {
        return SoundPlayer.readFullyRange( b, 0, b.length );
    }

    /**
     * After the loop, s_pos is advanced by the requested length and that same length is returned.
     */
    static final int readFullyRange( byte[] b, int off, int len ) throws Exception
    {
        int offset = off;
        int length = len;
        int mread = 0;
        // read may return fewer bytes than asked for, so this loops until len bytes have arrived
        // or the stream ends.
        while ( length > 0 )
        {
            mread = s_inputStream.read( b, offset, length );
            if ( mread < 0 )
            {
                break;
            }
            length -= mread;
            offset += mread;
        }
        s_pos += len;
        return len;
    }

    /**
     * Returns the payload of entry index without its type byte, which readEntry leaves in
     * s_dataType. Any index outside 0..N-1 gives null and reads nothing.
     */
    static final byte[] readData( int index ) throws Exception
    {
        byte[] lv_array = null;
        if ( (index >= 0) && (index < s_numEntries) )
        {
            SoundPlayer.readEntry( index );
            lv_array = new byte[ s_indexLen[ index ] ];
            SoundPlayer.readFully( lv_array );
            return lv_array;
        }
        return null;
    }
    /**
     * Type byte of the entry last opened by readEntry. loadSoundDataEx uses it as the index into
     * c_mediaSupport.
     */
    static int s_dataType;

    static final int readUnsignedByte() throws Exception
    {
        return SoundPlayer.readByte() & 0xFF;
    }

    /**
     * Little-endian: the first byte read is the low byte, so bytes 0x34 then 0x12 give 0x1234.
     */
    static final int readUnsignedShort() throws Exception
    {
        return (SoundPlayer.readByte() & 0xFF) | ((SoundPlayer.readByte() & 0xFF) << 8);
    }

    static final int readInt() throws Exception
    {
        return SoundPlayer.readLittleEndianInt();
    }

    static final int readLittleEndianInt() throws Exception
    {
        return (SoundPlayer.readByte() & 0xFF) | ((SoundPlayer.readByte() & 0xFF) << 8)
                | ((SoundPlayer.readByte() & 0xFF) << 16) | ((SoundPlayer.readByte() & 0xFF) << 24);
    }

    /**
     * Writes value low byte first and returns the offset just past it, i.e. offset + 4; writeLong
     * does the same with 8 bytes.
     */
    static final int writeInt( byte[] buffer, int offset, int value )
    {
        buffer[ offset++ ] = (byte) (value & 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 8) & 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 16) & 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 24) & 0xFF);
        return offset;
    }

    static final int writeLong( byte[] buffer, int offset, long value )
    {
        buffer[ offset++ ] = (byte) (value & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 8) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 16) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 24) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 32) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 40) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 48) & (long) 0xFF);
        buffer[ offset++ ] = (byte) ((value >>> 56) & (long) 0xFF);
        return offset;
    }

    /**
     * The cast sign-extends, so bytes 0xFF, 0xFF give -1, not 65535.
     */
    static final short readShort( byte[] buffer, int offset )
    {
        return (short) (((buffer[ offset++ ] & 0xFF) << 0) | ((buffer[ offset ] & 0xFF) << 8));
    }

    static final int readIntAt( byte[] buffer, int offset )
    {
        return ((buffer[ offset++ ] & 0xFF) << 0) | ((buffer[ offset++ ] & 0xFF) << 8)
                | ((buffer[ offset++ ] & 0xFF) << 16) | ((buffer[ offset ] & 0xFF) << 24);
    }

    static final long readLong( byte[] buffer, int offset )
    {
        return ((long) (buffer[ offset++ ] & 0xFF) << 0) | ((long) (buffer[ offset++ ] & 0xFF) << 8)
                | ((long) (buffer[ offset++ ] & 0xFF) << 16) | ((long) (buffer[ offset++ ] & 0xFF) << 24)
                | ((long) (buffer[ offset++ ] & 0xFF) << 32) | ((long) (buffer[ offset++ ] & 0xFF) << 40)
                | ((long) (buffer[ offset++ ] & 0xFF) << 48) | ((long) (buffer[ offset ] & 0xFF) << 56);
    }
    /**
     * 256-entry lookup tables filled by loadAxisTables and read by lookupTable1 and lookupTable2.
     */
    static int[] s_x_table;
    static int[] s_y_table;
    static int[] s_z_table;
    /**
     * Used by randomRange. No code in this class assigns it, so it has to be set before
     * randomRange is called.
     */
    static Random s_rand;

    /**
     * Each index that is negative leaves its table unchanged. Each index that is used must name an
     * entry of at least 1024 payload bytes (256 ints). The pack is closed at the end, so the next
     * openPack reparses.
     */
    static final void loadAxisTables( String filename, int xIdx, int yIdx, int zIdx )
            throws Exception
    {
        SoundPlayer.openPack( filename );

        if ( xIdx >= 0 )
        {
            SoundPlayer.readEntry( xIdx );
            if ( s_x_table != null )
            {
                s_x_table = null;
            }
            s_x_table = new int[ 256 ];
            for ( int j = 0; j < 256; j++ )
            {
                s_x_table[ j ] = SoundPlayer.identity( SoundPlayer.readInt() );
            }
        }

        if ( yIdx >= 0 )
        {
            SoundPlayer.readEntry( yIdx );
            if ( s_y_table != null )
            {
                s_y_table = null;
            }
            s_y_table = new int[ 256 ];
            for ( int j = 0; j < 256; j++ )
            {
                s_y_table[ j ] = SoundPlayer.identity( SoundPlayer.readInt() );
            }

        }

        if ( zIdx >= 0 )
        {
            SoundPlayer.readEntry( zIdx );
            if ( s_z_table != null )
            {
                s_z_table = null;
            }
            s_z_table = new int[ 256 ];

            for ( int j = 0; j < 256; j++ )
            {
                s_z_table[ j ] = SoundPlayer.readInt();
            }

        }
        SoundPlayer.closePack();
    }

    static final void unloadAxisTables()
    {
        s_x_table = null;
        s_y_table = null;
        s_z_table = null;
    }

    static final int identity( int value )
    {
        return value;
    }

    /**
     * True when the sign bits match, equal values included. sameSign(-1, -2) is true because
     * -1 ^ -2 is 1.
     */
    static final boolean sameSign( int a, int b )
    {
        if ( (a ^ b) >= 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Gives min plus a non-negative remainder below max - min. For min 5, max 8 and a draw of 10
     * this is 5 + 10 % 3 = 6. Equal bounds return max without drawing.
     */
    static final int randomRange( int min, int max )
    {
        if ( max != min )
        {
            int i = s_rand.nextInt();

            if ( i < 0 )
            {
                i *= -1;
            }

            return min + (i % (max - min));
        }
        return max;
    }

    /**
     * Reads s_x_table at 64 - index. Because lookupTable1 masks with 255, index 70 reads entry 250
     * rather than failing. Index 16 reads entry 48.
     */
    static final int lookupInverse( int index ) throws Exception
    {
        return SoundPlayer.lookupTable1( (64 - index) );
    }

    /**
     * The & 255 keeps any int, negatives included, inside the 256-entry table. The table must have
     * been loaded by loadAxisTables first.
     */
    static final int lookupTable1( int index ) throws Exception
    {
        return s_x_table[ index & 255 ];
    }

    static final int lookupTable2( int index ) throws Exception
    {
        int i = 0;
        return s_y_table[ index & 255 ];
    }

    // Arctangent approximation for a ratio given in 1/256 units; angles are in 1/256ths of a full turn.
    private static int blend( int i, int j, int k )
    {
        // Below a ratio of 1 the angle grows from i. At k = 256 (ratio 1) this gives 65536 / 1968
        // = 33, near the exact 32 for an eighth of a turn.
        if ( k <= 256 )
        {
            return i + 256 * k / (1536 + 432 * k * k / 65536);
        }
        // Above a ratio of 1 the angle is counted back from j. For k = 512 (ratio 2): 131072 /
        // (432 + 6144) = 19, so 64 - 19 = 45, close to the exact 45.1.
        return j - (int) ((long) k * 256 / (432 + (long) k * k * 6 / 256));
    }

    /**
     * Angle of the vector (left, right) in 256ths of a turn, counterclockwise from the positive
     * left axis, in 0..255. Each quadrant feeds blend a positive ratio scaled by 256 and then
     * places the result: 0..64, 64..128, 128..192 or 192..256. For left -100 and right 50 the
     * ratio is 128, blend gives 19, and the result is 128 - 19 = 109.
     */
    static final int computePan( int left, int right )
    {
        int i;
        int j;

        if ( left > 0 )
        {
            if ( right > 0 )
            {
                i = 0;
                j = 64;
                return SoundPlayer.blend( i, j, (right * 256) / left );
            }
            else if ( right == 0 )
            {
                // (x, 0) with x > 0 and the zero vector both map to angle 0.
                return 0;
            }
            else
            {
                i = 0;
                j = 64;
                // Fourth quadrant: the angle is measured back from a full turn, so a small
                // negative right gives a value just under 256.
                return 256 - SoundPlayer.blend( i, j, (-(right * 256) / left) );
            }
        }
        else if ( left == 0 )
        {
            if ( right > 0 )
            {
                return 64;
            }
            else if ( right == 0 )
            {
                return 0;
            }
            else
            {
                return 192;
            }
        }
        else
        {
            if ( right > 0 )
            {
                i = 0;
                j = 64;
                return 128 - SoundPlayer.blend( i, j, (-(right * 256) / left) );
            }
            else if ( right == 0 )
            {
                return 128;
            }
            else
            {
                i = 128;
                j = 192;
                // Third quadrant: both signs are negative, so the ratio is already positive and
                // blend counts up from 128.
                return SoundPlayer.blend( i, j, (right * 256) / left );
            }
        }
    }

    // Quadratic Bezier evaluation; the weights are in 1/65536 units.
    private static int bezierInterp( int start, int control, int end, int midWeight, int startWeight, int endWeight )
    {
        // When the weights are (1-t)^2, t(1-t) and t^2 scaled by 65536, as computeGain builds
        // them, they sum to 65536 and the division undoes that scale.
        return (start * startWeight + 2 * control * midWeight + end * endWeight) / 65536;
    }
    static int f_mixVolume;

    /**
     * Only j (start), l (control), j1 (end) and k1 (t in 256ths, expected 0..256) affect the
     * result. For k1 = 128 the weights are 16384, 2 x 16384 and 16384, so j 0, l 100 and j1 200
     * give f_mixVolume 100.
     */
    static final void computeGain( int i, int j, int k, int l, int i1, int j1, int k1 )
    {
        int l1 = k1 * k1;
        int j2 = 256 - k1;
        int k2 = j2 * j2;
        f_mixVolume = SoundPlayer.bezierInterp( j, l, j1, j2 * k1, k2, l1 );
    }
    private static byte[][] m_strBlock;

    /**
     * Entry layout: a record count C, C little-endian end offsets (the first start is implicitly
     * 0), then the records back to back. Offsets 5 and 12 give records of 5 and 7 bytes. The
     * records replace any previous set, and the pack is closed afterward.
     */
    static final void loadText( String filename, int index ) throws Exception
    {
        SoundPlayer.openPack( filename );
        SoundPlayer.readEntry( index );
        int numTextRecords = SoundPlayer.readInt();
        int[] entryOffsets = new int[ (numTextRecords + 1) ];
        entryOffsets[ 0 ] = 0;
        for ( int i = 1; i < (numTextRecords + 1); i++ )
        {
            entryOffsets[ i ] = (SoundPlayer.readInt());
        }

        m_strBlock = new byte[ numTextRecords ][];
        for ( int i = 0; i < numTextRecords; i++ )
        {
            int sizeOfRecord = entryOffsets[ i + 1 ] - entryOffsets[ i ];
            m_strBlock[ i ] = new byte[ sizeOfRecord ];
            SoundPlayer.readBytes( m_strBlock[ i ] );
        }
        SoundPlayer.closePack();
    }

    /**
     * Any failure gives null, including an index out of range, text not loaded, or a decoding
     * error, because every exception is caught.
     */
    static final String getTextRecord( int index )
    {
        String strRecord = null;

        try
        {
            strRecord = new String( m_strBlock[ index ], "UTF-8" );
        }
        catch ( Exception e )
        {
        }
        return strRecord;
    }

    static final void unloadText()
    {
        if ( m_strBlock != null )
        {
            for ( int i = 0; i < m_strBlock.length; i++ )
            {
                m_strBlock[ i ] = null;
            }

            m_strBlock = null;
            System.gc();
        }

    }

    /**
     * Indexed by the type byte of a sound entry to choose the MIME type handed to
     * Manager.createPlayer. Index 1 ("audio/x-wav") is also used directly by playJadandMp3 and
     * handleJadMp3SoundPlaying.
     */
    static final String[] c_mediaSupport = { "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr",
            "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+",
            "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff",
            "audio/x-ms-wma" };

    private static final int c_NUM_CHANNELS = 2;

    /**
     * Commands queued per channel by the public calls and consumed by executeSounds, which resets
     * each one to NONE after it runs.
     */
    private static final int c_SOUND_COMMAND_NONE = 0;
    private static final int c_SOUND_COMMAND_INIT = 1;
    private static final int c_SOUND_COMMAND_PLAY = 2;
    private static final int c_SOUND_COMMAND_STOP = 3;
    private static final int c_SOUND_COMMAND_PAUSE = 4;
    private static final int c_SOUND_COMMAND_RESUME = 5;
    private static final int c_SOUND_COMMAND_SET = 6;

    /**
     * Channel status: LOADED means no usable player; REALIZED means a player is built and ready to
     * start; PLAYING means started; PAUSED means stopped and waiting for a resume.
     */
    private static final int c_SOUND_STATUS_LOADED = 0;
    private static final int c_SOUND_STATUS_REALIZED = 1;
    private static final int c_SOUND_STATUS_PLAYING = 2;
    private static final int c_SOUND_STATUS_PAUSED = 3;

    /**
     * Maps a pack entry index (Integer) to the cache slot (Integer) that holds its bytes.
     */
    private static Hashtable s_snd_sndSlotHash;
    static int s_maxCacheItems;
    private static byte[][] s_snd_sndSlot;
    private static byte[] s_data_tmp;
    private static int[] s_snd_sndType;
    static boolean s_bgmSuspended = false;
    private static Player[] s_sound_mediaPlayer;
    private static Player s_tmpSnd_mediaPlayer;
    private static int[] s_sound_command;
    private static int[] s_sound_playIdx;
    private static int[] s_sound_priority;
    private static int[] s_sound_status;
    private static int[] s_sound_volume;
    private static int[] s_sound_loopCount;
    /**
     * Master volume in percent, 0..100. Each channel's own volume is scaled by it, and at 0 the
     * play and resume paths return without starting anything.
     */
    static int s_bgmVol_Level;

    /**
     * Builds fresh per-channel arrays for two channels and a clip cache of maxSlots slots. The
     * master level is reset to 100. Earlier references are simply dropped, not closed.
     */
    static final void initSoundSlots( int maxSlots ) throws Exception
    {
        if (s_sound_mediaPlayer != null) s_sound_mediaPlayer = null;
        s_sound_mediaPlayer = new Player[ c_NUM_CHANNELS ];
        
        if (s_sound_command != null) s_sound_command = null;
        s_sound_command = new int[ c_NUM_CHANNELS ];
        
        if (s_sound_playIdx != null) s_sound_playIdx      = null;
        s_sound_playIdx      = new int[ c_NUM_CHANNELS ];
        
        if (s_sound_priority != null) s_sound_priority = null;
        s_sound_priority = new int[ c_NUM_CHANNELS ];
        
        if (s_sound_status != null) s_sound_status      = null;
        s_sound_status      = new int[ c_NUM_CHANNELS ];
        
        if (s_sound_volume != null) s_sound_volume = null;
        s_sound_volume = new int[ c_NUM_CHANNELS ];
        
        if (s_sound_loopCount != null) s_sound_loopCount  = null;
        s_sound_loopCount   = new int[ c_NUM_CHANNELS ];
        
        s_maxCacheItems = maxSlots;
        s_snd_sndSlotHash = new Hashtable( s_maxCacheItems );
     
        if ( s_snd_sndSlot != null)
        {
            s_snd_sndSlot = null;
        }

        s_snd_sndSlot = new byte[ s_maxCacheItems ][];
       
        if ( s_snd_sndType != null) s_snd_sndType = null;
        s_snd_sndType = new int[ s_maxCacheItems ];
   

        s_bgmVol_Level = 100;
    }

    /**
     * stopAllSounds only queues STOP. The players are actually released by destroyMediaPlayer,
     * which also clears those queued commands. Afterwards s_sound_command is null, so
     * executeSounds returns at once until initSoundSlots runs again.
     */
    static final void freeSoundMem() throws Exception
    {
        stopAllSounds();
        // unload all resources
        for ( int i = 0; i < s_maxCacheItems; i++ )
        {
            s_snd_sndSlot[ i ] = null;
        }
        s_snd_sndSlot    = null;
        s_snd_sndType   = null;
        s_snd_sndSlotHash = null;
        for ( int i = 0; i < c_NUM_CHANNELS; i++ )
        {
            destroyMediaPlayer( i );
        }
        s_sound_mediaPlayer = null;
        s_tmpSnd_mediaPlayer  = null;
        s_sound_command = null;
        s_sound_playIdx      = null;
        s_sound_priority = null;
        s_sound_status      = null;
        s_sound_volume = null;
        s_sound_loopCount   = null;
        System.gc();
    }

    /**
     * Holds a single clip for the separate player used by playJadandMp3. The pack is left open, so
     * a later call with the same String object skips reparsing the table.
     */
    static final void loadSoundData( String filename, int index ) throws Exception
    {
        if ( index < 0 )
        {
            return;
        }
        SoundPlayer.openPack( filename );
        s_data_tmp = SoundPlayer.readData( index );
    }

    /**
     * Stores the clip and its type byte in the first empty slot and maps index to that slot. When
     * every slot is full, the scan runs off the array and throws ArrayIndexOutOfBoundsException.
     * Loading the same index twice uses a second slot, and the map then points to the newer one.
     */
    static final void loadSoundDataEx( String filename, int index ) throws Exception
    {
        System.out.println("load sound data file name "+filename + " index "+index);
        int hashIndex = 0;
        if ( index < 0 )
        {
            return;
        }
        byte[] sndData = null;
        // find the first free slot
        while ( s_snd_sndSlot[ hashIndex ] != null )
        {
            hashIndex++;
        }
        System.out.println("$$$$ hashIndex  : "+hashIndex);
        SoundPlayer.openPack( filename );
        sndData = SoundPlayer.readData( index );
        s_snd_sndSlot[ hashIndex ] = sndData;
     
        s_snd_sndType[ hashIndex ] = SoundPlayer.s_dataType;
        SoundPlayer.s_snd_sndSlotHash.put( new Integer( index ), new Integer( hashIndex ) );
    }

    static final void unloadSoundEx( int index ) throws Exception
    {
        if ( index < 0 )
            return;
         
        Integer i = new Integer( index );
        // The slot is looked up before the mapping is removed; an index that was never loaded
        // throws here, because get returns null.
        int x = getSoundIndexEx(index);
        s_snd_sndSlotHash.remove( i );
        s_snd_sndSlot[ x ] = null;
        for ( int c = 0; c < c_NUM_CHANNELS; c++ )
        {
            // Only channels still in the REALIZED status with this slot are torn down; a channel
            // that is PLAYING or PAUSED keeps its player.
            if ( s_sound_playIdx[ c ] == x && s_sound_status[ c ] == c_SOUND_STATUS_REALIZED )
            {
                destroyMediaPlayer( c );
            }
        }
        System.gc();
    }

    static final void unload_sndTmp() throws Exception
    {
        s_data_tmp = null;
    }

    /**
     * Translates a pack index into its cache slot. An index that is not loaded makes intValue run
     * on null and throws NullPointerException.
     */
    public static final int getSoundIndexEx( int index ) throws Exception
    {
    	System.out.println("set sound slot index : " + index);
        Integer i = new Integer( index );
        int x = ( (Integer) s_snd_sndSlotHash.get( i ) ).intValue();
        System.out.println(" i = (Integer)s_snd_sndSlotHash.get( i ) : " + x);
        return x;
    }

    // Releases the channel's player and queues it to be recreated in the paused state.
    static final void setSoundFlag( int index ) throws Exception
    {
        destroyMediaPlayer( index );
        s_sound_command[ index ] = c_SOUND_COMMAND_SET;
        s_sound_status[ index ] = c_SOUND_STATUS_LOADED;
    }

    /**
     * Only queues the request; the player is built and started when executeSounds runs. A smaller
     * priority number takes precedence: a channel playing at priority 1 rejects a new request at 2
     * but gives way to 0.
     */
    static final void playSound( int channel, int soundId, int loopCount, int volume, int priority ) throws Exception
    {
    	System.out.println("play sound index : "+soundId+" loop"+loopCount);
        /////----- filter out invalid sounds
        if (soundId < 0)
        {
            return;
        }

        int slot = getSoundIndexEx( soundId );
        System.out.println("index =  "+slot);

        boolean lv_soundIsSame = false;
        
        // The same slot on a channel that is REALIZED (built or stopped, not playing) reuses its
        // player instead of decoding the clip again.
        if ( s_sound_playIdx[ channel ] == slot && s_sound_status[ channel ] == c_SOUND_STATUS_REALIZED )
        {
        	    lv_soundIsSame = true ;
        }
        
        if ( lv_soundIsSame == false)
        {
        	//if the new sound has lower priority then the current sound then exit
        	if( s_sound_status[ channel ] == c_SOUND_STATUS_PLAYING &&  s_sound_priority[ channel ] < priority )
        	{
        		return;
        	}
        	
            destroyMediaPlayer( channel ); 
        }
        System.out.println("set command----------------------");
        s_sound_command[ channel ] = c_SOUND_COMMAND_PLAY;
        s_sound_playIdx[ channel ] = slot;
        s_sound_priority[ channel ] = priority;
        s_sound_loopCount[ channel ] = loopCount;
        s_sound_volume[ channel ] = volume;
        
        // For a reused player the REALIZED status is kept, which makes executePlay skip initPlay.
        if (lv_soundIsSame == false)
        {
            s_sound_status[ channel ] = c_SOUND_STATUS_LOADED;
        }
  
    }

    static final void stopSound( int index ) throws Exception
    {
    	System.out.println("sound stop 0-------------------");
        s_sound_command[ index ] = c_SOUND_COMMAND_STOP;
    }

    /**
     * For a single-play sound (loop count 1) only a STARTED player counts as playing. For looping
     * sounds a PREFETCHED player counts too. The command is queued only when that test passes.
     */
    static final void pauseSound( int index ) throws Exception
    {
    	System.out.println("sound pause ------------------");
        if ( s_sound_mediaPlayer[ index ] == null )
        {
            return;
        }
        boolean b = false;
        if ( s_sound_loopCount[ index ] == 1 )
        {
            b = true;
        }

        if ( !getIsPlaying( index, b ) )
        {
            return;
        }
        s_sound_command[ index ] = c_SOUND_COMMAND_PAUSE;
    }

    /**
     * Only a channel in the PAUSED status queues RESUME; otherwise the call does nothing.
     */
    static final void resumeSound( int index ) throws Exception
    {
    	System.out.println("sound resume -------------------------");
        if ( s_sound_status[ index ] != c_SOUND_STATUS_PAUSED )
        {
            return;
        }
        s_sound_command[ index ] = c_SOUND_COMMAND_RESUME;
    }

    /**
     * Closes any current player on the channel and builds a new one from the cached clip bytes,
     * using the MIME type given by the clip's type byte. Realize and prefetch failures are
     * ignored, so the player may still be unprefetched.
     */
    private static void initPlay( int index, boolean bSkipToResume ) throws Exception
    {
        int soundId = s_sound_playIdx[ index ];
        System.out.println("111 index "+soundId+" s_snd_sndSlot[index] "+s_snd_sndSlot[soundId]);
        System.out.println("s_data_mimeType[s_snd_sndType[index] "+s_snd_sndType[soundId]);
        if ( s_sound_mediaPlayer[ index ] != null )
        {
            s_sound_mediaPlayer[ index ].close();
        }
        s_sound_mediaPlayer[ index ] = Manager.createPlayer( new ByteArrayInputStream(s_snd_sndSlot[ soundId ]), c_mediaSupport[s_snd_sndType[soundId]]);
       
        if ( s_sound_mediaPlayer[ index ] == null )
        {
            return;
        }

        try
        {
          s_sound_mediaPlayer[ index ].realize();
          s_sound_mediaPlayer[ index ].prefetch();
        }
        catch ( MediaException e3 )
        {
        }
       
        // In the SET path the loop count and volume are applied now and the status becomes PAUSED,
        // so a later resumeSound can start the player directly.
        if ( bSkipToResume )
        {
             // A stored loop count of 0 means loop forever, which Player expresses as -1.
             if ( s_sound_loopCount[ index ] == 0 )
            {
                s_sound_mediaPlayer[ index ].setLoopCount( -1 );
            }
            else
            {
                 s_sound_mediaPlayer[ index ].setLoopCount(s_sound_loopCount[index]);
            }
             
            
            // Set the volume
            VolumeControl vc = (VolumeControl) ((Controllable) s_sound_mediaPlayer[ index ]).getControl( "VolumeControl" );

            // Scaled by the master level: channel volume 80 at master 50 gives level 40.
            vc.setLevel( s_sound_volume[ index ] * s_bgmVol_Level / 100 );
            s_sound_status[ index ] = c_SOUND_STATUS_PAUSED;
            return;
        }
        s_sound_status[ index ] = c_SOUND_STATUS_REALIZED;
    }

    /**
     * Plays s_data_tmp as WAV on a player separate from both channels, looping forever. Nothing
     * happens while the master level is 0.
     */
    static final void playJadandMp3() throws Exception
    {
    	System.out.println("Snd_playExec_2 ---------------");
        if (s_bgmVol_Level == 0)
        {
            return;
        }
        if ( s_tmpSnd_mediaPlayer != null )
        {
            s_tmpSnd_mediaPlayer.close();
        }
        s_tmpSnd_mediaPlayer = Manager.createPlayer( new ByteArrayInputStream(s_data_tmp), c_mediaSupport[1]);
        try
        {
        	s_tmpSnd_mediaPlayer.realize();
        	s_tmpSnd_mediaPlayer.prefetch();
        	
        }
        catch(MediaException me){}

        s_tmpSnd_mediaPlayer.setLoopCount(-1);
        try
        {
          s_tmpSnd_mediaPlayer.start();
        }
        catch(MediaException me) {}
    }


    static final void executePlay( int index ) throws Exception
    {
    	System.out.println("sound play execute -------------------");
        if (s_bgmVol_Level == 0)
        {
            return;
        }
        // A new player is built whenever the status is not REALIZED; playSound keeps REALIZED only
        // when the same slot is requested again on a channel that is not playing.
        int soundIdx = s_sound_playIdx[index];

        // if the player is not open or is reading the new alias
        if (((s_sound_playIdx[index] != soundIdx) || (s_sound_status[index] != c_SOUND_STATUS_REALIZED)))
        {
            initPlay( index, false );
        }

        // a loop count of 0 means loop forever
        if ( s_sound_loopCount[index] == 0 )
        {
             s_sound_mediaPlayer[index].setLoopCount(-1);
             
        }
        else
        {
        
            s_sound_mediaPlayer[index].setLoopCount( s_sound_loopCount[index]);
           
        }

        // Set the volume
            VolumeControl vc = (VolumeControl)((Controllable) s_sound_mediaPlayer[index]).getControl( "VolumeControl" );
            
            vc.setLevel( s_sound_volume[index] * s_bgmVol_Level / 100 );
        // start the sound
        try
        {
            s_sound_mediaPlayer[ index ].start();
      
        }
        catch ( MediaException e2 )
        {
        }

        // The status is set to PLAYING even if start threw a MediaException.
        s_sound_status[ index ] = c_SOUND_STATUS_PLAYING;
    }

    /**
     * Rescales each existing player to its own volume times vol percent: a channel at 50 with vol
     * 60 gets 30. With pauseOnSilence, 0 queues a pause and a nonzero value queues a resume for
     * PREFETCHED players. Errors are swallowed and vol is still stored.
     */
    static final void setVol( int vol, boolean pauseOnSilence ) throws Exception
    {
        try
        {
            for ( int i = 0; i < c_NUM_CHANNELS; i++ )
            {
                if ( s_sound_mediaPlayer[ i ] != null )
                {
                    int range = 0;
                    VolumeControl vc = (VolumeControl) ((Controllable) s_sound_mediaPlayer[ i ]).getControl( "VolumeControl" );
                    vc.setLevel( s_sound_volume[ i ] * vol / 100 );
                    if (pauseOnSilence)
                    {
                        if (vol == 0)
                        {
                            pauseSound(i);
                        }
                        else if (s_sound_mediaPlayer[i].getState() == Player.PREFETCHED)
                        {
                            resumeSound(i);
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
        }
        s_bgmVol_Level = vol;
    }

    /**
     * Rewinds to the start and marks the channel REALIZED, so a later playSound for the same slot
     * reuses this player.
     */
    static final void executeStop( int index ) throws Exception
    {
    	System.out.println("sound stop exec-------------- channel :" + index);
        if (s_sound_mediaPlayer[index] == null)
        {
            return;
        }

        try
        {
            s_sound_mediaPlayer[index].stop();
            s_sound_mediaPlayer[index].setMediaTime(0);
        }
        catch (MediaException me)
        {}

        s_sound_status[index] = c_SOUND_STATUS_REALIZED;
    }

    static final void stopJadAndMp3() throws Exception
    {
    	System.out.println("sound stop exec 2-------------- channel :");
        if (s_tmpSnd_mediaPlayer == null)
        {
            return;
        }
        try
        {
          s_tmpSnd_mediaPlayer.stop();
        }
        catch(MediaException me){}
    }

    static final void executePause( int index ) throws Exception
    {
        try
        {
          s_sound_mediaPlayer[index].stop();
        }
        catch(MediaException me)
        {}

        s_sound_status[index] = c_SOUND_STATUS_PAUSED;
    }

    /**
     * At master level 0 nothing starts and the status stays PAUSED.
     */
    static final void executeResume( int index ) throws Exception
    {
        if (s_bgmVol_Level == 0)
        {
            return;
        }

        try
        {
           s_sound_mediaPlayer[index].start();
        }
        catch(MediaException me) {}
        s_sound_status[ index ] = c_SOUND_STATUS_PLAYING;
    }

    // Runs the command queued for each channel.
    static final void executeSounds() 
    {
  
        // Each channel's command runs at most once per call. An exception skips the reset to NONE,
        // so that command is tried again on the next call, and the other channel still runs.
        int index = 0;

        if ( s_sound_command == null )
        {
            return;
        }

        for ( index = 0; index < c_NUM_CHANNELS; index++ )
        {
            try
            {
                int i = s_sound_command[ index ];
                if ( i != c_SOUND_COMMAND_NONE )
                {
                    switch ( i )
                    {

                        case c_SOUND_COMMAND_INIT:
                            initPlay( index, false );
                            break;
                        case c_SOUND_COMMAND_PLAY:
                            executePlay( index );
                            break;
                        case c_SOUND_COMMAND_STOP:
                            executeStop( index );
                            break;
                        case c_SOUND_COMMAND_PAUSE:
                            executePause( index );
                            break;
                        case c_SOUND_COMMAND_RESUME:
                            executeResume( index );
                            break;
                        case c_SOUND_COMMAND_SET:
                            initPlay( index, true );
                            break;
                        default:
                            break;
                    }
                    s_sound_command[ index ] = c_SOUND_COMMAND_NONE;
                }
            }
            catch ( Exception e )
            {
            }
        }
    }

    static final boolean getIsPlayingJadandMp3() throws Exception
    {
        if (s_tmpSnd_mediaPlayer == null)
        {
            return false;
        }
        if (s_tmpSnd_mediaPlayer.getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    /**
     * STARTED always counts as playing. With bCreated false, a PREFETCHED player (ready but not
     * started) counts as well.
     */
    static final boolean getIsPlaying( int index, boolean bCreated ) throws Exception
    {
        if (s_sound_mediaPlayer[index] == null)
        {
            return false;
        }

        boolean bPlayed = false;
        if (s_sound_mediaPlayer[index].getState() == Player.STARTED)
        {
            bPlayed = true;
        }
        if( (bCreated == false) && (s_sound_mediaPlayer[index].getState() == Player.PREFETCHED) )
        {
            bPlayed = true;
        }
        return bPlayed;
    }

    /**
     * Stop, deallocate and close are attempted in that order; a MediaException skips the remaining
     * steps. The reset of status and command happens even when no player exists, which also
     * cancels any command still queued for the channel.
     */
    static final void destroyMediaPlayer(int index) throws Exception
    {
        if ( s_sound_mediaPlayer[ index ] != null )
        {
            try
            {
                s_sound_mediaPlayer[ index ].stop();
                s_sound_mediaPlayer[ index ].deallocate();
                s_sound_mediaPlayer[ index ].close();
            }
            catch ( MediaException e )
            {}

            s_sound_mediaPlayer[ index ] = null;
            System.gc();
        }
        s_sound_status[ index ] = c_SOUND_STATUS_LOADED;
        s_sound_command[ index ] = c_SOUND_COMMAND_NONE;
    }

    /**
     * Queues STOP on both channels; the players stop on the next executeSounds.
     */
    static final void stopAllSounds() throws Exception
    {
        int i = 0;
        while ( i < c_NUM_CHANNELS )
        {
            stopSound( i );
            i++;
        }
    }

    // Suspends channel 0 while a non-wav sound is about to play on channel 1,
    // and resumes it once neither channel is playing.
    static final void handleJadMp3SoundPlaying() throws Exception
    {
        // Channel 0 carries the sound that gets suspended and channel 1 the incoming one. Without
        // a channel-0 player there is nothing to suspend or resume.
        if (s_sound_mediaPlayer[0] == null)
        {
            return;
        }

        boolean isSfxPlaying = false;
        if (s_sound_mediaPlayer[1] != null)
        {
            isSfxPlaying = getIsPlaying(1, true);
        }

        // It reacts only to a PLAY that is still queued on channel 1, so it has to run before
        // executeSounds clears that command.
        if ((getIsPlaying(0, false)) && (s_sound_command[1] == c_SOUND_COMMAND_PLAY) && (isSfxPlaying == false))
        {
            if (c_mediaSupport[s_snd_sndType[s_sound_playIdx[1]]].equals( "audio/x-wav" )  == false)
            {
                executePause( 0 );

                try
                {
                    // Channel 0 is deallocated as well as paused, which is why the resume branch
                    // prefetches it again before starting.
                    s_sound_mediaPlayer[0].deallocate();

                    if ((s_sound_mediaPlayer[1] != null) && (s_sound_mediaPlayer[1].getState() == Player.STARTED))
                    {
                        s_sound_mediaPlayer[ 1 ].stop();
                    }
                    if ((s_sound_mediaPlayer[1] != null) && (s_sound_mediaPlayer[1].getState() == Player.PREFETCHED))
                    {
                        s_sound_mediaPlayer[ 1 ].deallocate();
                    }
                }
                catch (MediaException me)
                {}
                s_bgmSuspended = true;
                return;
            }
        }
        else if ((getIsPlaying(0, false) == false) && (isSfxPlaying == false) && s_bgmSuspended)
        {
            try
            {
                // Re-acquires what the suspend branch deallocated. If the master level is 0,
                // executeResume returns without starting, but the flag is still cleared.
                s_sound_mediaPlayer[0].prefetch();
            }
            catch (MediaException me)
            {}

            executeResume( 0 );
            s_bgmSuspended = false;
        }
    }
}
