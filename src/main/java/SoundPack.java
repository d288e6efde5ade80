/*
 * Unpacks LZMA-compressed resource packs stored as numbered class-path chunks, serves entries from
 * the decompressed buffer, and drives two MMAPI audio players built from pack entries.
 * decompressResource joins resources /0 to /12 into packData once, then decodeLzmaData expands the
 * chosen chunk into the shared outBuffer. The head of outBuffer holds an entry count and a table
 * of end offsets. openPack parses that table, and seekEntry puts readPos past each entry's
 * one-byte tag, which it keeps in currentByte. The table, string and track loaders call openPack,
 * then seek and read, and opening another pack overwrites outBuffer. Audio keeps channels 0 and 1;
 * starting one pauses the other, and pendingResume lets resumePending bring it back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPack {
   /**
    * Returns the next input byte as 0..255; once inputPos reaches inputEnd, every later call
    * yields 255 instead of throwing.
    */
   static final int readByte() {
      return inputPos == inputEnd ? 255 : input[inputPos++] & 255;
   }

   /**
    * Resets range to its 32-bit maximum and shifts five bytes into code; code is a long, so the 40
    * bits fit.
    */
   static final void initRangeDecoder() {
      code = 0L;
      range = 4294967295L;

      for(int count = 0; count < 5; ++count) {
         code = code << 8 | (long)readByte();
      }

   }

   /**
    * Decodes one bit against an 11-bit probability in probs, where 2048 means a certain 0. bound
    * is range/2048 times that probability; below it the bit is 0 and the probability moves 1/32
    * toward 2048, otherwise the bit is 1 and it moves 1/32 toward 0. Example: probability 1024
    * with range 2^32-1 gives bound 2097151*1024, about half the range.
    */
   static final int decodeBit(int probIndex) {
      long bound = (range >> 11) * (long)probs[probIndex];
      if (code < bound) {
         range = bound;
         probs[probIndex] += (2048 - probs[probIndex] >> 5);
         // Keeps range at or above 2^24 by shifting one more input byte into code;
         // decodeDirectBits uses the same threshold.
         if (range < 16777216L) {
            code = code << 8 | (long)readByte();
            range <<= 8;
         }

         return 0;
      } else {
         range -= bound;
         code -= bound;
         probs[probIndex] -= probs[probIndex] >> 5;
         if (range < 16777216L) {
            code = code << 8 | (long)readByte();
            range <<= 8;
         }

         return 1;
      }
   }

   /**
    * Decodes a literal while the byte at distance rep0 predicts it. Each bit uses the probability
    * set at base+256 or base+512, picked by the predicted bit, until a decoded bit differs; the
    * remaining bits then come from the plain tree at base+symbol. Sign extension of matchByte does
    * no harm, because only bit 7 is read after each shift.
    */
   static final int decodeMatchedLiteral(int base, int matchByte) {
      int symbol = 1;

      do {
         int matchBit = matchByte >> 7 & 1;
         matchByte <<= 1;
         int bit = decodeBit(base + ((1 + matchBit << 8) + symbol));
         symbol = symbol << 1 | bit;
         if (matchBit != bit) {
            while(symbol < 256) {
               symbol = symbol << 1 | decodeBit(base + symbol);
            }
            break;
         }
      } while(symbol < 256);

      return symbol;
   }

   /**
    * Reads eight bits, most significant first, walking a tree whose node index is the bits so far
    * with a leading 1; the result lies in 256..511, and callers mask it to a byte.
    */
   static final int decodeByteTree(int base) {
      int symbol;
      for(symbol = 1; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {
      }

      return symbol;
   }

   /**
    * Same tree walk for numBits bits; subtracting the leading 1 leaves the value. Example: with
    * numBits 3, bits 1,0,1 move symbol through 3, 6 and 13, giving 13-8 = 5.
    */
   static final int decodeBitTree(int base, int numBits) {
      int symbol = 1;

      for(int remaining = numBits; remaining > 0; --remaining) {
         symbol = (symbol << 1) + decodeBit(base + symbol);
      }

      return symbol - (1 << numBits);
   }

   /**
    * Returns the match length minus 2. The choice bit at base selects 0..7 from a 3-bit tree per
    * posState, and a second choice at base+1 selects 8..15 from another per-posState tree.
    * Otherwise the result is 16..271 from an 8-bit tree at base+258. Each posState owns 8 tree
    * slots, hence posState<<3.
    */
   static final int decodeLength(int base, int posState) {
      if (decodeBit(base + 0) == 0) {
         return decodeBitTree(base + 2 + (posState << 3), 3);
      } else {
         return decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3) : 16 + decodeBitTree(base + 258, 8);
      }
   }

   /**
    * Decodes numBits bits least significant first; the tree index grows from the first bit, but
    * bit i lands at position i of the result. Example: bits 1,1,0 give 0b011 = 3.
    */
   static final int decodeReverseBitTree(int base, int numBits) {
      int index = 1;
      int result = 0;

      for(int bitIndex = 0; bitIndex < numBits; ++bitIndex) {
         int bit = decodeBit(base + index);

         index = (index << 1) + bit;
         result |= bit << bitIndex;
      }

      return result;
   }

   /**
    * Decodes bits with a fixed one-half probability: range halves per bit, and range is subtracted
    * from code when code is not below it. Local copies are stored back to the fields only after
    * all bits are read.
    */
   static final int decodeDirectBits(int numBits) {
      long localRange = range;
      long localCode = code;
      int result = 0;

      for(int remaining = numBits; remaining > 0; --remaining) {
         localRange >>= 1;
         result <<= 1;
         if (localCode >= localRange) {
            localCode -= localRange;
            result |= 1;
         }

         if (localRange < 16777216L) {
            localRange <<= 8;
            localCode = localCode << 8 | (long)readByte();
         }
      }

      range = localRange;
      code = localCode;
      return result;
   }

   // Decodes an LZMA stream from input into outBuffer.
   static final void decodeLzmaData(int bufferSize, int lc, int lp, int pb, int outSize) {
      // Fixed models occupy slots 0..1845, and each of the 2^(lc+lp) literal contexts needs 768
      // slots; with lc 3 and lp 0 that is 1846+6144 = 7990, the length of probs.
      int probCount = 1846 + (768 << lc + lp);
      short[] probTable = probs;
      // state runs 0..11; values below 7 follow a literal, and 7 and up follow a match or rep.
      int state = 0;
      // Set by any match or rep packet and cleared by the next literal, which is then decoded
      // against the byte at rep0.
      int afterMatch = 0;
      int prevByte = 0;
      // rep0..rep3 hold the last four distances, one-based, so outBuffer[outPos - rep0] is the
      // referenced byte; 1 means the previous byte.
      int rep0 = 1;
      int rep1 = 1;
      int rep2 = 1;
      int rep3 = 1;
      int outPos = 0;
      int posMask = (1 << pb) - 1;
      int literalPosMask = (1 << lp) - 1;
      int reserved = 0;
      // Returns without output when bufferSize is under twice probCount.
      if (bufferSize < probCount * 2) {
         return;
      }

      // Every probability starts at 1024, an even chance for 0 and 1.
      for(int probIndex = 0; probIndex < probCount; ++probIndex) {
         probTable[probIndex] = 1024;
      }

      initRangeDecoder();

      while(outPos < outSize) {
         // isMatch probabilities are laid out 16 per state, indexed by state and the low pb bits
         // of the output position.
         int posState = outPos & posMask;
         if (decodeBit(0 + (state << 4) + posState) == 0) {
            // The low lp bits of the position and the top lc bits of the previous byte choose a
            // 768-slot table. With lc 3 and previous byte 0xE5, 0xE5>>5 = 7 selects the table at
            // 1846+5376.
            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
            // States 0..3 go to 0, 4..9 drop by 3, and 10 and 11 drop by 6.
            if (state < 4) {
               state = 0;
            } else if (state < 10) {
               state -= 3;
            } else {
               state -= 6;
            }

            if (afterMatch != 0) {
               // Reads the byte at distance rep0, so output must already hold at least rep0 bytes.
               prevByte = decodeMatchedLiteral(literalBase, (byte)(outBuffer[outPos - rep0] & 255)) & 255;
               afterMatch = 0;
            } else {
               prevByte = decodeByteTree(literalBase) & 255;
            }

            outBuffer[outPos++] = (byte)prevByte;
            continue;
         }

         afterMatch = 1;
         int length;
         // isRep bit 1 reuses a stored distance; 0 means a new distance follows.
         if (decodeBit(192 + state) == 1) {
            if (decodeBit(204 + state) == 0) {
               // isRep0Long 0 means a single-byte copy from rep0 with no length field.
               if (decodeBit(240 + (state << 4) + posState) == 0) {
                  state = state < 7 ? 9 : 11;
                  prevByte = outBuffer[outPos - rep0] & 255;
                  outBuffer[outPos++] = (byte)prevByte;
                  continue;
               }
            } else {
               int distance;
               // isRepG0, isRepG1 and isRepG2 pick rep1, rep2 or rep3; the chosen one moves to
               // rep0, and those ahead of it shift back one place, keeping the distances in order
               // of last use.
               if (decodeBit(216 + state) == 0) {
                  distance = rep1;
               } else {
                  if (decodeBit(228 + state) == 0) {
                     distance = rep2;
                  } else {
                     distance = rep3;
                     rep3 = rep2;
                  }

                  rep2 = rep1;
               }

               rep1 = rep0;
               rep0 = distance;
            }

            // Rep lengths use their own length model at 1332; new matches use the one at 818.
            length = decodeLength(1332, posState);
            state = state < 7 ? 8 : 11;
         } else {
            // A new match shifts the distance history back one place, dropping rep3, before rep0
            // is decoded.
            rep3 = rep2;
            rep2 = rep1;
            rep1 = rep0;
            state = state < 7 ? 7 : 10;
            length = decodeLength(818, posState);
            int posSlot;
            // Reads a six-bit position slot, with a separate 64-slot tree for length buckets 0, 1,
            // 2, and 3 or more.
            if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
               // Slots 4 and up give a distance of (2 or 3) << numDirectBits plus numDirectBits
               // low bits. Example: slot 9 gives numDirectBits 3 and distanceBase 24, so distances
               // 24..31, with the low bits read from the reverse tree at 688+24-9-1 = 702.
               int numDirectBits = (posSlot >> 1) - 1;
               int distanceBase = (2 | posSlot & 1) << numDirectBits;
               if (posSlot < 14) {
                  rep0 = distanceBase + decodeReverseBitTree(688 + distanceBase - posSlot - 1, numDirectBits);
               } else {
                  int highBits;
                  // Slots 14 and up read the middle bits as direct bits and the lowest four bits
                  // from the shared reverse tree at 802.
                  rep0 = (highBits = distanceBase + (decodeDirectBits(numDirectBits - 4) << 4)) + decodeReverseBitTree(802, 4);
               }
            } else {
               // For slots 0..3 the slot is the distance itself.
               rep0 = posSlot;
            }

            // Makes rep0 one-based to match outBuffer[outPos - rep0].
            rep0++;
         }

         // Decoded length 0 stands for a two-byte match.
         length += 2;

         // Copies byte by byte, so a distance shorter than the length repeats recent output; rep0
         // 1 with length 5 writes the last byte five times. The copy stops early at outSize.
         do {
            prevByte = outBuffer[outPos - rep0] & 255;
            outBuffer[outPos++] = (byte)prevByte;
         } while(--length > 0 && outPos < outSize);
      }
   }

   /**
    * Reads a 13-byte LZMA header at offset, and compressed data starts right after it. Bytes 5..8
    * are the low 32 bits of the unpacked size, little-endian: 10 27 00 00 gives 16+9984 = 10000.
    * lc, lp and pb are passed as 3, 0 and 2.
    */
   public static final void decompressStream(byte[] data, int offset, int length) throws Exception {
      int unpackedSize = 0;

      for(int byteIndex = 0; byteIndex < 4; ++byteIndex) {
         unpackedSize += (data[offset + byteIndex + 5] & 255) << (byteIndex << 3);
      }

      input = data;
      inputPos = offset + 13;
      inputEnd = offset + length;
      decodeLzmaData('\u3e6c', 3, 0, 2, unpackedSize);
   }

   /**
    * Concatenates class-path resources /0 to /12 into packData, byte by byte until EOFException.
    * resourceOffsets[i] is where chunk i starts and resourceOffsets[i+1] is where it ends, so 14
    * slots cover 13 chunks.
    */
   static final void loadResourceChunks() throws Exception {
      resourceOffsets = new int[14];
      resourceOffsets[0] = 0;
      int chunk = 0;

      while(chunk < 13) {
         InputStream stream = packData.getClass().getResourceAsStream(new StringBuffer().append("/").append(chunk).toString());
         DataInputStream dataStream = new DataInputStream(stream);
         // The end of this chunk starts at its start and grows with each byte read.
         resourceOffsets[chunk + 1] = resourceOffsets[chunk];

         try {
            while(true) {
               packData[resourceOffsets[chunk + 1]++] = dataStream.readByte();
            }
         } catch (EOFException endOfStream) {
            stream.close();
            ++chunk;
         }
      }

   }

   static final void decompressResource(int index) throws Exception {
      // Chunks are loaded on first use only; later calls decompress straight from packData.
      if (resourceOffsets == null) {
         loadResourceChunks();
      }

      decompressStream(packData, resourceOffsets[index], resourceOffsets[index + 1] - resourceOffsets[index]);
   }

   /**
    * Decompresses the pack whose number follows the first character of the name ("/11" reads chunk
    * 11), then parses its header: an entry count, then one end offset per entry. The name is
    * compared by reference, so only the same String instance, still open, skips the work.
    */
   static final boolean openPack(String name) throws Exception {
      if (name == currentPack) {
         return true;
      } else {
         currentPack = name;
         int index = Integer.parseInt(currentPack.substring(1));
         decompressResource(index);
         readPos = 0;
         new StringBuffer().append("after ").append(name).append(" pack open").toString();
         entryCount = readIndex();
         // headerSize counts the count field plus one 4-byte offset per entry; entry offsets are
         // relative to the end of that header.
         headerSize = 4;
         entryOffsets[0] = 0;

         for(int entry = 0; entry < entryCount; ++entry) {
            entryOffsets[entry + 1] = readIndex();
            headerSize += 4;
            // Each entry starts with a tag byte that seekEntry consumes, so the data size is the
            // span minus one.
            entrySizes[entry] = entryOffsets[entry + 1] - entryOffsets[entry] - 1;
         }

         return true;
      }
   }

   /**
    * Moves readPos to the entry's absolute start and reads its tag into currentByte, leaving
    * readPos on the entry data. Both branches end with readPos at the target, because skipBytes
    * only adds.
    */
   static final void seekEntry(int entry) throws Exception {
      int target = entryOffsets[entry] + headerSize;
      if (readPos != target) {
         if (readPos > target) {
            readPos = 0;
         } else {
            target -= readPos;
         }

         skipBytes(target);
      }

      currentByte = readEntryByte();
   }

   static final void skipBytes(int count) throws Exception {
      readPos += count;
   }

   /**
    * Forgets the current pack, so the next openPack decompresses again even for the same name;
    * outBuffer keeps its contents.
    */
   static final void closePack() throws Exception {
      if (currentPack != null) {
         new StringBuffer().append("after ").append(currentPack).append(" pack close").toString();
         readPos = -1;
         currentPack = null;
      }

   }

   /**
    * Returns the signed byte; readU8 and the wider readers mask it.
    */
   static final int readEntryByte() throws Exception {
      return outBuffer[readPos++];
   }

   static final int readEntry(byte[] target) throws Exception {
      return readEntryRange(target, 0, target.length);
   }

   /**
    * Copies length bytes from readPos and advances past them.
    */
   static final int readEntryRange(byte[] target, int offset, int length) throws Exception {
      System.arraycopy(outBuffer, readPos, target, offset, length);
      readPos += length;
      return length;
   }

   /**
    * Returns the shared outBuffer itself, with savedPos set to where the entry data begins; the
    * contents are overwritten when another pack is decompressed.
    */
   static final byte[] getEntryBuffer(int entry) throws Exception {
      if (entry >= 0 && entry < entryCount) {
         seekEntry(entry);
         savedPos = readPos;
         return outBuffer;
      } else {
         return null;
      }
   }

   /**
    * Copies one entry's data, without its tag byte, into a new array; an out-of-range index yields
    * null.
    */
   static final byte[] readEntryData(int entry) throws Exception {
      if (entry >= 0 && entry < entryCount) {
         byte[] data = null;
         seekEntry(entry);
         readEntry(data = new byte[entrySizes[entry]]);
         return data;
      } else {
         return null;
      }
   }

   static final int readU8() throws Exception {
      return readEntryByte() & 255;
   }

   static final int readU16() throws Exception {
      // Java evaluates operands left to right, so the first byte read is the low byte: 0x34 then
      // 0x12 give 0x1234.
      return readEntryByte() & 255 | (readEntryByte() & 255) << 8;
   }

   static final int readIndex() throws Exception {
      return readInt();
   }

   static final int readInt() throws Exception {
      // Same ordering over four bytes: 78 56 34 12 read as 0x12345678.
      return readEntryByte() & 255 | (readEntryByte() & 255) << 8 | (readEntryByte() & 255) << 16 | (readEntryByte() & 255) << 24;
   }

   /**
    * Returns the offset just past the written bytes, so writes can be chained.
    */
   static final int writeIntLE(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      buffer[offset++] = (byte)(value >>> 16 & 255);
      buffer[offset++] = (byte)(value >>> 24 & 255);
      return offset;
   }

   static final int writeLongLE(byte[] buffer, int offset, long value) {
      buffer[offset++] = (byte)((int)(value & 255L));
      buffer[offset++] = (byte)((int)(value >>> 8 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 16 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 24 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 32 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 40 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 48 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 56 & 255L));
      return offset;
   }

   static final int readShortLE(byte[] buffer, int offset) {
      return buffer[offset++] & 255 | (buffer[offset] & 255) << 8;
   }

   static final int readIntLE(byte[] buffer, int offset) {
      return buffer[offset++] & 255 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }

   static final long readLongLE(byte[] buffer, int offset) {
      return (long)(buffer[offset++] & 255) | (long)(buffer[offset++] & 255) << 8 | (long)(buffer[offset++] & 255) << 16 | (long)(buffer[offset++] & 255) << 24 | (long)(buffer[offset++] & 255) << 32 | (long)(buffer[offset++] & 255) << 40 | (long)(buffer[offset++] & 255) << 48 | (long)(buffer[offset] & 255) << 56;
   }

   /**
    * Fills up to three 256-int tables from entries of one pack, then closes the pack. A negative
    * entry number leaves that table unchanged.
    */
   static final void loadCurveTables(String packName, int firstEntry, int secondEntry, int thirdEntry) throws Exception {
      openPack(packName);
      if (firstEntry >= 0) {
         seekEntry(firstEntry);

         for(int index = 0; index < 256; ++index) {
            tableOne[index] = identity(readIndex());
         }
      }

      if (secondEntry >= 0) {
         seekEntry(secondEntry);

         for(int index = 0; index < 256; ++index) {
            tableTwo[index] = identity(readIndex());
         }
      }

      if (thirdEntry >= 0) {
         seekEntry(thirdEntry);

         for(int index = 0; index < 256; ++index) {
            tableThree[index] = readIndex();
         }
      }

      closePack();
   }

   static final int identity(int value) {
      return value;
   }

   /**
    * True when the sign bits match and the values differ: 3 and 5 give 6, true; 4 and 4 give 0,
    * false; -1 and 1 give a negative, false.
    */
   static final boolean hasSameSign(int first, int second) {
      return (first ^ second) > 0;
   }

   /**
    * Returns min when the bounds are equal; otherwise min plus a non-negated random int modulo
    * (max - min), so min 2 and max 5 give 2, 3 or 4.
    */
   static final int randomInRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value = random.nextInt();
         if (value < 0) {
            value *= -1;
         }

         return min + value % (max - min);
      }
   }

   /**
    * Reads tableOne at 64 minus index, wrapped to 0..255; index 16 reads slot 48, and index 80
    * reads slot 240.
    */
   static final int lookupCurve0Inverse(int index) throws Exception {
      return lookupCurve0(64 - index);
   }

   /**
    * The & 255 wraps any index, negative ones included, into the table.
    */
   static final int lookupCurve0(int index) throws Exception {
      return tableOne[index & 255];
   }

   static final int lookupCurve1(int index) throws Exception {
      int ignored = 0;
      return tableTwo[index & 255];
   }

   /**
    * Approximates an angle in units where 64 is a quarter turn, from ratio = 256*dy/dx. Up to
    * ratio 256 it adds a rational term to low; steeper ratios subtract a second term from high.
    * Example: ratio 256 gives low + 65536/1968 = low + 33; ratio 512 gives high - 131072/6576 =
    * high - 19.
    */
   private static int interpolate(int low, int high, int ratio) {
      return ratio <= 256 ? low + 256 * ratio / (1536 + (432 * ratio * ratio) / 65536) : high - (int)(((long)ratio * 256) / (432 + ((long)ratio * ratio * 6) / 256));
   }

   /**
    * Returns the angle of (dx, dy) on a 256-unit circle: 0 along +x, 64 along +y, 128 along -x,
    * 192 along -y, and 0 for (0, 0). Each quadrant passes interpolate a positive ratio and mirrors
    * the result.
    */
   static final int computePhase(int dx, int dy) {
      if (dx > 0) {
         if (dy > 0) {
            return interpolate(0, 64, (dy * 256) / dx);
         } else {
            return dy == 0 ? 0 : 256 - interpolate(0, 64, -(dy * 256) / dx);
         }
      } else if (dx == 0) {
         if (dy > 0) {
            return 64;
         } else {
            return dy == 0 ? 0 : 192;
         }
      } else {
         return dy > 0 ? 128 - interpolate(0, 64, -(dy * 256) / dx) : (dy == 0 ? 128 : interpolate(128, 192, (dy * 256) / dx));
      }
   }

   /**
    * Weights are scaled so 65536 is one, and the division rescales the sum.
    */
   private static int weightedSum(int p0, int p1, int p2, int crossWeight, int startWeight, int endWeight) {
      return (p0 * startWeight + 2 * p1 * crossWeight + p2 * endWeight) / 65536;
   }

   /**
    * Stores in mixResult the quadratic Bezier value at t/256 for control values y0, y1 and y2. The
    * weights (256-t)^2, 2t(256-t) and t^2 add up to 65536. Example: t 128 gives (y0 + 2*y1 +
    * y2)/4.
    */
   static final void computeMix(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
      int endWeight = t * t;
      int inverse = 256 - t;
      int startWeight = inverse * inverse;
      mixResult = weightedSum(y0, y1, y2, inverse * t, startWeight, endWeight);
   }

   /**
    * The entry holds a string count, then count end offsets (the first start is 0), then the UTF-8
    * bytes of all strings back to back. Each string is decoded straight from outBuffer before the
    * pack is closed.
    */
   static final void loadStrings(String packName, int entry) throws Exception {
      openPack(packName);
      seekEntry(entry);
      int count;
      int[] offsets = new int[(count = readIndex()) + 1];

      for(int index = 1; index < count + 1; ++index) {
         offsets[index] = readIndex();
      }

      strings = new String[count];

      for(int index = 0; index < count; ++index) {
         int length = offsets[index + 1] - offsets[index];
         strings[index] = new String(outBuffer, readPos, length, "UTF-8");
         readPos += length;
      }

      closePack();
   }

   /**
    * Any exception, such as an out-of-range index or no strings loaded, yields null.
    */
   static final String getString(int index) {
      try {
         return strings[index];
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Drops each string and then the array, and asks the runtime for a collection.
    */
   static final void clearStrings() {
      if (strings != null) {
         for(int index = 0; index < strings.length; ++index) {
            strings[index] = null;
         }

         strings = null;
         System.gc();
      }
   }

   /**
    * Resets the playback flags, loads track 0 from pack "/11", and creates and closes one player
    * from it, leaving the data cached in trackData.
    */
   static final void primeAudio(int unusedArg) throws Exception {
      pendingResume = false;
      needsStart = false;
      activeChannel = -1;
      loadTrack("/11", 0);
      Player player;
      (player = Manager.createPlayer(new ByteArrayInputStream(trackData[0]), mimeTypes[trackMimeIndex[0]])).close();
   }

   /**
    * Releases both players and drops all track data and per-channel arrays.
    */
   static final void releaseAll() throws Exception {
      releaseBothPlayers();

      for(int index = 0; index < 17; ++index) {
         trackData[index] = null;
      }

      trackData = (byte[][])null;
      trackMimeIndex = null;
      trackIndices = null;
      loopCounts = null;
      players = null;
   }

   /**
    * Loads each track once; the entry's tag byte picks its MIME type from mimeTypes. The pack
    * stays open afterwards.
    */
   static final void loadTrack(String packName, int track) throws Exception {
      if (trackData[track] == null) {
         openPack(packName);
         trackData[track] = readEntryData(track);
         trackMimeIndex[track] = currentByte;
      }
   }

   /**
    * Also releases the active channel's player if it was built from this track.
    */
   static final void unloadTrack(int track) throws Exception {
      trackData[track] = null;
      trackMimeIndex[track] = 0;
      if (activeChannel != -1 && players[activeChannel] != null && trackIndices[activeChannel] == track) {
         releasePlayer(activeChannel);
      }

   }

   /**
    * Replays the track and loop count stored for channel. If the other channel was playing,
    * stopping it sets pendingResume so resumePending can restart it.
    */
   static final void startChannel(int channel) throws Exception {
      int otherChannel = channel ^ 1;
      if (players[otherChannel] != null && players[otherChannel].getState() == 400) {
         pendingResume = true;
      }

      pauseChannel(otherChannel);
      releasePlayer(channel);
      int track = trackIndices[channel];
      int loops = loopCounts[channel];
      activeChannel = channel;
      // With volume 0 or less no player is built, though the channel is still recorded as active.
      if (volume <= 0) {
         return;
      } else {
         int level = volume;
         if (players[channel] != null) {
            ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level);
            // A stored loop count of 0 becomes -1, which makes the player loop indefinitely.
            int loopCount = loops == 0 ? -1 : loops;
            players[channel].setLoopCount(loopCount);
            players[channel].start();
         } else {
            // The new player is realized and prefetched but not started; needsStart makes
            // resumeChannel start it.
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), mimeTypes[trackMimeIndex[track]]);
            players[channel].realize();
            players[channel].prefetch();
            ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level);
            int loopCount = loops == 0 ? -1 : loops;
            players[channel].setLoopCount(loopCount);
            needsStart = true;
         }
      }
   }

   /**
    * Like startChannel, but first stores track and loops for the channel, then starts a new player
    * at once and sleeps 10 ms.
    */
   static final void playTrack(int channel, int track, int loops, int unusedA, int unusedB) throws Exception {
      int otherChannel = channel ^ 1;
      if (players[otherChannel] != null && players[otherChannel].getState() == 400) {
         pendingResume = true;
      }

      pauseChannel(otherChannel);
      releasePlayer(channel);
      trackIndices[channel] = track;
      loopCounts[channel] = loops;
      activeChannel = channel;
      if (volume <= 0) {
         return;
      } else {
         int level = volume;
         if (players[channel] != null) {
            ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level);
            int loopCount = loops == 0 ? -1 : loops;
            players[channel].setLoopCount(loopCount);
            players[channel].start();
         } else {
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), mimeTypes[trackMimeIndex[track]]);
            players[channel].realize();
            players[channel].prefetch();
            ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level);
            int loopCount = loops == 0 ? -1 : loops;
            players[channel].setLoopCount(loopCount);
            players[channel].start();
            Thread.sleep(10L);
         }
      }
   }

   /**
    * Stops the player only when its state is STARTED (400).
    */
   static final void pauseChannel(int channel) throws Exception {
      if (players[channel] != null) {
         switch(players[channel].getState()) {
         case 400:
            players[channel].stop();
         default:
         }
      }
   }

   /**
    * Records in needsStart whether the player was running when stopped, so resumeChannel restarts
    * only a channel that was playing.
    */
   static final void suspendChannel(int channel) throws Exception {
      if (players[channel] != null) {
         needsStart = false;
         if (players[channel].getState() == 400) {
            players[channel].stop();
            needsStart = true;
         }
      }
   }

   /**
    * Starts the channel only if needsStart is set and volume is positive, then clears the flag.
    */
   static final void resumeChannel(int channel) throws Exception {
      if (players[channel] != null && volume > 0) {
         if (needsStart) {
            players[channel].start();
            Thread.sleep(10L);
            needsStart = false;
         }

      }
   }

   /**
    * Applies the current volume to the active channel. Volume 0 or less pauses it, and an existing
    * player gets the new level, being stopped and restarted when restart is true. With no player,
    * one is rebuilt on channel 0 from the track stored for channel 0.
    */
   static final void restartActive(int unusedArg, boolean restart) throws Exception {
      if (activeChannel != -1) {
         int track = trackIndices[0];
         int level;
         if ((level = volume) <= 0) {
            pauseChannel(activeChannel);
         } else if (players[activeChannel] != null) {
            if (restart) {
               players[activeChannel].stop();
            }

            ((VolumeControl)((Controllable)players[activeChannel]).getControl("VolumeControl")).setLevel(level);
            if (restart) {
               players[activeChannel].start();
            }
         } else if (trackData[track] != null) {
            activeChannel = 0;
            int loops = loopCounts[activeChannel];
            players[activeChannel] = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), mimeTypes[trackMimeIndex[track]]);
            players[activeChannel].realize();
            players[activeChannel].prefetch();
            ((VolumeControl)((Controllable)players[activeChannel]).getControl("VolumeControl")).setLevel(level);
            int loopCount = loops == 0 ? -1 : loops;
            players[activeChannel].setLoopCount(loopCount);
            if (restart) {
               players[activeChannel].start();
               Thread.sleep(10L);
            } else {
               needsStart = true;
            }
         }

      }
   }

   /**
    * Frees a player by state: PREFETCHED (300) is deallocated, STARTED (400) is stopped and
    * deallocated, and other states go straight to close. The slot is then cleared.
    */
   static final void releasePlayer(int channel) throws Exception {
      if (players[channel] != null) {
         switch(players[channel].getState()) {
         case 300:
            players[channel].deallocate();
            break;
         case 400:
            players[channel].stop();
            players[channel].deallocate();
         default:
            break;
         }

         players[channel].close();
         players[channel] = null;
      }
   }

   static final void releaseBothPlayers() throws Exception {
      releasePlayer(0);
      releasePlayer(1);
   }

   /**
    * When the game is not paused and the active player has stopped, for example after its last
    * loop, this pauses that player. If pendingResume is set, it restarts the other channel with
    * its stored loops and the current volume and makes that channel active.
    */
   static final void resumePending() throws Exception {
      if (!GameState.paused && activeChannel != -1 && players[activeChannel] != null && players[activeChannel].getState() != 400) {
         pauseChannel(activeChannel);
         if (pendingResume) {
            int otherChannel = activeChannel ^ 1;
            int loops = loopCounts[otherChannel];
            int level = volume;
            ((VolumeControl)((Controllable)players[otherChannel]).getControl("VolumeControl")).setLevel(level);
            int loopCount = loops == 0 ? -1 : loops;
            players[otherChannel].setLoopCount(loopCount);
            players[otherChannel].start();
            Thread.sleep(10L);
            pendingResume = false;
            activeChannel = otherChannel;
         }

      }
   }

   /**
    * True only while the channel's player is in the STARTED state.
    */
   static final boolean isPlaying(int channel, boolean unusedFlag) throws Exception {
      if (players[channel] == null) {
         return false;
      } else {
         return players[channel].getState() == 400;
      }
   }

   /**
    * Index 0 is "unknown"; other indices come from each track entry's tag byte.
    */
   static final String[] mimeTypes = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
   /**
    * Read position in input, bounded by inputEnd.
    */
   static int inputPos;
   static byte[] input;
   static int inputEnd;
   /**
    * Range decoder width and value, each held in a long and kept within 32 bits.
    */
   static long range;
   static long code;
   static int savedPos;
   /**
    * Read position in outBuffer for the entry readers; closePack sets it to -1.
    */
   private static int readPos;
   /**
    * Holds one decompressed pack at a time; every entry reader and getEntryBuffer read from it.
    */
   static byte[] outBuffer = new byte[100070];
   /**
    * Adaptive probabilities for decodeLzmaData; 7990 matches its slot count for lc 3 and lp 0.
    */
   private static short[] probs = new short[7990];
   /**
    * All compressed chunks, back to back, located through resourceOffsets.
    */
   private static byte[] packData = new byte[194664];
   private static String currentPack;
   private static int[] resourceOffsets = null;
   /**
    * Entry end offsets from the pack header, with 0 in slot 0, so a pack can list up to 63
    * entries.
    */
   private static int[] entryOffsets = new int[64];
   static int[] entrySizes = new int['?'];
   private static int entryCount;
   private static int headerSize;
   /**
    * Tag byte of the entry last reached by seekEntry.
    */
   static int currentByte;
   static Random random;
   static int[] tableOne = new int[256];
   static int[] tableTwo = new int[256];
   static int[] tableThree = new int[256];
   static int mixResult;
   private static String[] strings;
   private static Player[] players = new Player[2];
   /**
    * Playback level passed to VolumeControl; 0 or less keeps players from starting.
    */
   static int volume = 0;
   /**
    * Per-channel track index and loop count, set by playTrack.
    */
   private static int[] trackIndices;
   private static int[] loopCounts;
   /**
    * Cached audio data and MIME index per track, in 17 slots.
    */
   private static byte[][] trackData;
   private static int[] trackMimeIndex;
   /**
    * Set when starting one channel stopped the other, which resumePending then restarts.
    */
   private static boolean pendingResume;
   private static boolean needsStart = false;
   /**
    * Channel last started, or -1 when there is none.
    */
   private static int activeChannel;

   static {
      // Two channel slots and 17 track slots, matching players and the loop in releaseAll.
      trackIndices = new int[2];
      loopCounts = new int[2];
      trackData = new byte['\u0011'][];
      trackMimeIndex = new int['\u0011'];
   }
}
