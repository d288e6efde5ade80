import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* SpriteSet
*/
final class SpriteSet
{
	/**
	* Shared output buffer for decoded sprite pixels
	*/
	static int[] pixelBuffer;

	//-------------------------------------------------------------------------
	// Description:	Metrics and artwork for sprite(s).
	//-------------------------------------------------------------------------
	/**
	* SpriteSet: Number of sprites in this set
	*
	* Description: The number of individual sprites in this set. Individual
	* sprites are referenced by index.
	*/
	int frameCount;

	/**
	* SpriteSet: Sprite widths [frameCount]
	*
	* Description: The width of each sprite. Sprite widths are unsigned.
	*/
	byte[] frameWidths;

	/**
	* SpriteSet: Sprite heights [frameCount]
	*
	* Description: The height of each sprite. Sprite heights are unsigned.
	*/
	byte[] metrics;

	/**
	* SpriteSet: Part sequences
	*
	* Description: partCounts holds the number of parts in each sequence and
	* partIndex the first record of each sequence within partData. partData
	* holds 6 byte records {
	*	byte : Sprite index
	*	short: X offset
	*	short: Y offset
	*	byte : Flags
	* }
	*/
	byte partCounts[];
	short partIndex[];
	byte partData[];

	/**
	* SpriteSet: Number of frames in each animation
	*/
	byte animFrameCounts[];

	/**
	* SpriteSet: Index of the first frame of each animation within frameData
	*/
	short animStarts[];

	/**
	* SpriteSet: Animation frames, 7 byte records {
	*	byte : Part sequence index
	*	byte : Auxiliary value
	*	short: X offset
	*	short: Y offset
	*	byte : Flags
	* }
	*
	* Description: A series of animation frames, each of which prescribes a
	* sequence of parts and its position.
	*/
	byte frameData[];

	int paletteCount;
	int palettes[][];
	private int currentPalette;

	boolean hasAlpha;

	short compression;
	byte pixelData[];
	int pixelOffsets[];

	Image imageCache[][];

	//-------------------------------------------------------------------------
	// Description:	Bitmap font definitions for text.
	//-------------------------------------------------------------------------
	/**
	* cFont: Total line width and height for last measured text string
	*/
	static int textWidth;
	static int textHeight;

	/**
	* Extra spacing between lines
	*/
	private int lineSpacing = 0;

	/**
	* The currently selected text segment
	*/
	static int textStart = -1;
	static int textEnd = -1;

	/**
	* cFont: String-to-character conversion map
	*/
	byte[] charMap;

	/**
	 * Parses one sprite set from data starting at pos. Counts are 16-bit little-endian. Any
	 * exception, including a read past the end, is swallowed and leaves the set partly filled.
	 */
	final void load(byte[] data, int pos)
	{
		//
		// Guard

		try
		{
			//
			// Header
			pos++; pos++;																// 2 bytes: ???
			pos++; pos++;																// 2 bytes: ???
			pos++; pos++;																// 2 bytes: ???
	
			//
			// Sprites
			frameCount = data[pos++] & 0xFF; frameCount += (data[pos++] & 0xFF) << 8;		// 2 bytes: Total sprite count
	
			// Width and height bytes are interleaved per sprite: w0 h0 w1 h1 and so on.
			if (frameCount > 0)
			{
				frameWidths = new byte[frameCount];
				metrics = new byte[frameCount];
				for (int i = 0 ; i < frameCount ; i++)
				{
					frameWidths[i] = data[pos++];											// N bytes: Sprite widths
					metrics[i] = data[pos++];											// N bytes: Sprite heigths
					// The shared pixelBuffer grows to w*h+7, as packed decoders write up to 7 past w*h.
					if (pixelBuffer == null || pixelBuffer.length < (frameWidths[i] & 0xFF) * (metrics[i] & 0xFF) + 7)
						pixelBuffer = new int[(frameWidths[i] & 0xFF) * (metrics[i] & 0xFF) + 7];
				}
			}
	
			//
			// Sprite parts
			int n3 = data[pos++] & 0xFF; n3 += (data[pos++] & 0xFF) << 8;					// 2 bytes: Total part count
			if (n3 > 0)
			{
				partData = new byte[n3 * 6];													// 6 byte records - sprite, x, y, flags
				System.arraycopy(data, pos, partData, 0, partData.length);
				pos += partData.length;
			}
	
			//
			// Part sequences
			int n4 = data[pos++] & 0xFF; n4 += (data[pos++] & 0xFF) << 8;					// 2 bytes: Total sequence count
			if (n4 > 0)
			{
				partCounts = new byte[n4];
				partIndex = new short[n4];
				for (int i = 0 ; i < n4 ; i++)
				{
					partCounts[i] = data[pos++];												// N bytes: Sprite sequence lengths
					// Each sequence entry is four bytes: a count, one skipped byte, then a 16-bit
					// start index.
					pos++;
					partIndex[i] = (short)((data[pos++] & 0xFF) + (( data[pos++] & 0xFF) << 8));	// N bytes: partData index values
				}
	
				// After the n4 four-byte entries, a further n4 * 4 bytes are skipped unread.
				pos += n4 << 2;
			}
	
			//
			// Animation frames
			int n5 = data[pos++] & 0xFF; n5 += (data[pos++] & 0xFF) << 8;					// 2 bytes: Total animation frame count
			if (n5 > 0)
			{
				frameData = new byte[n5 * 7];													// 7 byte records
				System.arraycopy(data, pos, frameData, 0, frameData.length);
				pos += frameData.length;
			}
	
			//
			// Animations ('steps')
			int n6 = data[pos++] & 0xFF; n6 += (data[pos++] & 0xFF) << 8;					// 2 bytes: Total animation count
			if (n6 > 0)
			{
				animFrameCounts = new byte[n6];
				animStarts = new short[n6];
				for (int i = 0 ; i < n6 ; i++)
				{
					animFrameCounts[i] = data[pos++];											// N bytes: Animation lengths
					pos++;
					animStarts[i] = (short)((data[pos++] & 0xFF) + (( data[pos++] & 0xFF) << 8));	// N bytes: Animation starting indices
				}
			}

			//
			// Quit early if no sprites to load
			if (frameCount <= 0)
				return;

			//
			// Palette Data
			short alphaType = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));	// 2 bytes [presumed]
			// At most 18 palettes fit, because the palettes table has 18 slots.
			paletteCount = data[pos++] & 0xFF;
			int nEntriesPerPalette = data[pos++] & 0xFF;

			palettes = new int[18][];
			for (int i = 0 ; i < paletteCount ; i++)
			{
				palettes[i] = new int[nEntriesPerPalette];
				// Only the 0x5515 format fills entries. Any other value leaves every palette full
				// of zero entries and consumes no palette bytes.
				if (alphaType == 0x5515)
				{
					for (int j = 0 ; j < nEntriesPerPalette ; j++)
					{
						int col = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

						int alpha = 0xFF000000;
						if ((col & 0x8000) != 0x8000)
						{
							alpha = 0x00000000;
							hasAlpha = true;
						}

						// Each 5-bit channel moves to the top of its 8-bit byte. For example, col
						// 0xFFFF gives 0xFFF8F8F8, and a clear bit 15 gives a fully transparent
						// pixel.
						palettes[i][j] = alpha | ((col & 0x7C00) << 9) | ((col & 0x03E0) << 6) | ((col & 0x001F) << 3);
					}
				}
			}

			//
			// Pixel data encoding
			compression = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));		// 2 bytes [presumed]

			//
			// Create point to palettised pixel data and block copy data as well.
			if (frameCount > 0)
			{
				pixelOffsets = new int[frameCount];
				int dataLoc = 0;
				// This first pass walks a copy of pos only to size pixelData. The second pass
				// re-reads the same length prefixes.
				int dataPos = pos;
				for (int i = 0 ; i < frameCount ; i++)
				{
					// Each length is cast to short, so a length of 0x8000 or more turns negative.
					int offset = (short)((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
					pixelOffsets[i] = dataLoc;
					dataPos += offset;
					dataLoc += offset;
				}

				pixelData = new byte[dataLoc];
				for (int i = 0 ; i < frameCount ; i++)
				{
					int offset = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					System.arraycopy(data, pos, pixelData, pixelOffsets[i] & 0xFFFFFFFF, offset);
					pos += offset;
				}
			}

			//
			// Resource full of garbage
			System.gc();
		}

		catch (Exception e)
		{

		}
	}

	final void releaseData()
	{
		pixelData = null;
		pixelOffsets = null;

		//
		// Resource full of garbage
		System.gc();
	}

	final void cacheImages(int paletteID, int iStart, int iEnd, int duplicatePaletteID)
	{
		//
		// No sprites to be manipulated
		if (frameCount == 0)
			return;

		//
		// Ensure given values are within range
		if (iEnd == -1)
			iEnd = frameCount - 1;

		//
		// Initialise list.
		if (imageCache == null)
		{
			// The cache is sized by paletteCount, so paletteID must be below it.
			imageCache = new Image[paletteCount][];
		}

		//
		// Initialise this palettes list
		if (imageCache[paletteID] == null)
		{
			imageCache[paletteID] = new Image[frameCount];
		}

		//
		// Share the images of another palette
		if (duplicatePaletteID >= 0)
		{
			for (int i = iStart ; i <= iEnd ; i++)
			{
				// The source palette must have been cached over the same range first, or null
				// entries get copied.
				imageCache[paletteID][i] = imageCache[duplicatePaletteID][i];
			}
		}

		//
		// Decode the images with this palette
		else
		{
			int textPalettePrev = currentPalette;
			// decodeSpritePixels reads currentPalette, so it is switched for the duration and
			// restored afterwards.
			currentPalette = paletteID;

			System.gc();

			for (int i = iStart ; i <= iEnd ; i++)
			{
				int width = frameWidths[i] & 0xff;
				int height = metrics[i] & 0xff;

				if (width > 0 && height > 0)
				{
					int[] rgb;
					// This returns null once releaseData has run, and the sprite is then left
					// uncached.
					if ((rgb = decodeSpritePixels(i, 0)) != null)
					{
						boolean hasAlpha = false;

						int nBytes = width * height;
						for (int j = 0 ; j < nBytes ; j++)
						{
							if ((rgb[j] & 0xFF000000) != 0xFF000000)
							{
								hasAlpha = true;
								break;
							}
						}

						// The image is built before the shared pixelBuffer is reused by the next
						// decode.
						imageCache[paletteID][i] = Image.createRGBImage(rgb, width, height, hasAlpha);
					}
				}
			}

			System.gc();

			currentPalette = textPalettePrev;
		}

		//
		// Resource full of garbage
		System.gc();
	}

	/**
	* spriteAnimationAux
	*/
	final int getFrameDuration(int iAnimation, int iFrame)
	{
		return this.frameData[(this.animStarts[iAnimation] + iFrame) * 7 + 1] & 0xFF;
	}

	/**
	* spriteAnimationFrameCount
	*/
	final int getFrameCount(int animID)
	{
		return (int)this.animFrameCounts[animID] & 0xFF;
	}

	final int getPartX(int indexID, int iOffset)
	{
		int i = (this.partIndex[indexID] + iOffset) * 6;
		// The offset is 16-bit little-endian from record bytes 1 and 2. The high byte keeps its
		// sign, so a negative offset stays negative.
		return ((this.partData[i + 1] & 0xFF) | (this.partData[i + 2] << 8));
	}

	final int getPartY(int indexID, int iOffset)
	{
		int i = (this.partIndex[indexID] + iOffset) * 6;
		return ((this.partData[i + 3] & 0xFF) | (this.partData[i + 4] << 8));
	}

	final int getPartWidth(int indexID, int iOffset)
	{
		int i = (this.partIndex[indexID] + iOffset) * 6;
		int j = (int)this.partData[i] & 0xFF;
		return (int)this.frameWidths[j] & 0xFF;
	}

	final int getPartHeight(int indexID, int iOffset)
	{
		int i = (this.partIndex[indexID] + iOffset) * 6;
		int j = (int)this.partData[i] & 0xFF;
		return (int)this.metrics[j] & 0xFF;
	}

	/**
	* spriteAnimationSpriteIndex
	*/
	final int getFrameSprite(int iAnimation, int iStep)
	{
		int iOffset = (this.animStarts[iAnimation] + iStep) * 7;
		return (int)this.frameData[iOffset] & 0xFF;
	}

	/**
	* spriteAnimationFrameMetrics
	*/
	final void getSequenceFrameBounds(int[] unresolvedPos, int iAnimation, int iFrame, int posX, int posY, int objFlags, int boundsStartX, int boundsStartY)
	{
		//
		// Calculate sprite bounds in world coordinates
		int i = (this.animStarts[iAnimation] + iFrame) * 7;
		int indexID = (int)this.frameData[i] & 0xFF;
		int x, y;
		// Flag bit 0 adds the frame's X offset where it would normally subtract it, and bit 1 does
		// the same for Y. The record's low four flag bits are then XORed into objFlags.
		if ((objFlags & 0x01) != 0)
			x = boundsStartX + (((int)this.frameData[i + 2] & 0xFF) | (this.frameData[i + 3] << 8));
		else
			x = boundsStartX - (((int)this.frameData[i + 2] & 0xFF) | (this.frameData[i + 3] << 8));
		if ((objFlags & 0x02) != 0)
			y = boundsStartY + (((int)this.frameData[i + 4] & 0xFF) | (this.frameData[i + 5] << 8));
		else
			y = boundsStartY - (((int)this.frameData[i + 4] & 0xFF) | (this.frameData[i + 5] << 8));

		//
		// Calculate world bounds
		objFlags ^= this.frameData[i + 6] & 0x0F;
		this.getFrameBounds(unresolvedPos, indexID, posX, posY, objFlags, x, y);
	}

	/**
	* spriteInstanceSequenceBounds
	*/
	final void getFrameBounds(int[] unresolvedPos, int iID, int posX, int posY, int objFlags, int x, int y)
	{
		int sequenceLeft = 0;
		int sequenceTop = 0;
		int sequenceWidth = 0;
		int sequenceHeight = 0;

		// Each part's bounds are written into the output array, which is overwritten at the end
		int n = (int)this.partCounts[iID] & 0xFF;
		for (int i = 0 ; i < n ; i++)
		{
			this.fillPartBounds(unresolvedPos, iID, i, posX, posY, objFlags, x, y);

			// The running box starts at 0,0, so it always includes the origin.
			if (unresolvedPos[0] < sequenceLeft)
			{
				sequenceWidth += sequenceLeft - unresolvedPos[0];
				sequenceLeft = unresolvedPos[0];
			}

			if (unresolvedPos[1] < sequenceTop)
			{
				sequenceHeight += sequenceTop - unresolvedPos[1];
				sequenceTop = unresolvedPos[1];
			}

			if (unresolvedPos[2] > (sequenceLeft + sequenceWidth))
				sequenceWidth = unresolvedPos[2] - sequenceLeft;
			if (unresolvedPos[3] > (sequenceTop + sequenceHeight))
				sequenceHeight = unresolvedPos[3] - sequenceTop;
		}

		// x and y go to 8.8 fixed point, matching the part bounds, which are shifted left by 8.
		x <<= 8;
		y <<= 8;
		if ((objFlags & 0x01) != 0)
			x += sequenceLeft + sequenceWidth;
		else
			x -= sequenceLeft;
		if ((objFlags & 0x02) != 0)
			y += sequenceTop + sequenceHeight;
		else
			y -= sequenceTop;

		unresolvedPos[0] = posX - x;
		unresolvedPos[1] = posY - y;
		unresolvedPos[2] = unresolvedPos[0] + sequenceWidth;
		unresolvedPos[3] = unresolvedPos[1] + sequenceHeight;
	}

	/**
	* spriteInstanceBounds
	*/
	final void fillPartBounds(int[] target, int sequenceID, int instanceID, int posX, int posY, int intModelFlags, int sequenceStartX, int sequenceStartY)
	{
		// Only the part offsets and sizes are used. The position and flag arguments are ignored
		// here.
		target[0] = this.getPartX(sequenceID, instanceID) << 8;
		target[1] = this.getPartY(sequenceID, instanceID) << 8;
		target[2] = target[0] + (this.getPartWidth(sequenceID, instanceID) << 8);
		target[3] = target[1] + (this.getPartHeight(sequenceID, instanceID) << 8);
	}

	/**
	* spriteBounds
	*/
	final void getSequenceBounds(int[] target, int id, int posX, int posY, int intModelFlags)
	{
		target[0] = posX;
		target[1] = posY;
		target[2] = posX + (((int)this.frameWidths[id] & 0xFF) << 8);
		target[3] = posY + (((int)this.metrics[id] & 0xFF) << 8);
	}

	/**
	* spriteAnimationPaint
	*/
	final void drawSequenceFrame(Graphics g, int iAnimation, int iFrame, int clipX, int clipY, int objFlags, int posX, int posY)
	{
		int i = (this.animStarts[iAnimation] + iFrame) * 7;
		int indexID = (int)this.frameData[i] & 0xFF;
		int x, y;
		if ((objFlags & 0x01) != 0)
			x = posX + (((int)this.frameData[i + 2] & 0xFF) + (this.frameData[i + 3] << 8));
		else
			x = posX - (((int)this.frameData[i + 2] & 0xFF) + (this.frameData[i + 3] << 8));

		if ((objFlags & 0x02) != 0)
			y = posY + (((int)this.frameData[i + 4] & 0xFF) + (this.frameData[i + 5] << 8));
		else
			y = posY - (((int)this.frameData[i + 4] & 0xFF) + (this.frameData[i + 5] << 8));

		objFlags ^= this.frameData[i + 6] & 0x0F;
		this.drawFrame(g, indexID, clipX - x, clipY - y, objFlags, x, y);
	}

	/**
	* spriteInstancePaint
	*/
	final void drawFrame(Graphics g, int iID, int posX, int posY, int intModelFlags, int intModePtr, int intModeData)
	{
		int n = (int)this.partCounts[iID] & 0xFF;

		for (int i = 0 ; i < n ; i++)
		{
			this.drawPart(g, iID, i, posX, posY, intModelFlags, intModePtr, intModeData);
		}
	}

	/**
	* spriteInstancePaint
	*/
	final void drawPart(Graphics g, int indexID, int iOffset, int posX, int posY, int intModelFlags, int intModeData, int unused)
	{
		int i = (this.partIndex[indexID] + iOffset) * 6;
		int partialFlags = (int)this.partData[i + 5] & 0xFF;
		int spriteID = (int)this.partData[i] & 0xFF;

		int x, y;
		if ((intModelFlags & 0x01) != 0)
			x = posX - ((this.partData[i + 2] << 8) | ((int)this.partData[i + 1] & 0xFF));
		else
			x = posX + ((this.partData[i + 2] << 8) | ((int)this.partData[i + 1] & 0xFF));
		if ((intModelFlags & 0x02) != 0)
			y = posY - ((this.partData[i + 4] << 8) | ((int)this.partData[i + 3] & 0xFF));
		else
			y = posY + ((this.partData[i + 4] << 8) | ((int)this.partData[i + 3] & 0xFF));

		// When flipped, the part is mirrored about the anchor, so the sprite's own width or height
		// is also subtracted.
		if ((intModelFlags & 0x01) != 0)
			x -= ((int)this.frameWidths[spriteID] & 0xFF);
		if ((intModelFlags & 0x02) != 0)
			y -= ((int)this.metrics[spriteID] & 0xFF);

		this.drawSequence(g, spriteID, x, y, intModelFlags ^ (partialFlags & 0x0F));
	}

	/**
	* spritePaint
	*/
	final void drawSequence(Graphics g, int spriteID, int posX, int posY, int objFlags)
	{
		//
		// Obtain or decode, decompress and transform raw pixel data as necessary
		int w = (int)this.frameWidths[spriteID] & 0xFF;
		int h = (int)this.metrics[spriteID] & 0xFF;
		if (w > 0 && h > 0)
		{
			Image img = null;

			if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
			{
				img = this.imageCache[this.currentPalette][spriteID];
			}

			if (img == null)
			{
				int[] rgb;
				if ((rgb = this.decodeSpritePixels(spriteID, objFlags)) == null)
					return;

				// The uncached path decodes with the objFlags value, but decodeSpritePixels
				// ignores that mode.
				img = Image.createRGBImage(rgb, w, h, this.hasAlpha);
			}

			int iw = img.getWidth();
			int ih = img.getHeight();

			//
			// Flip horizontally and vertically, flip only horizontally, flip only vertically, no flipping
			if ((objFlags & 0x01) != 0)
			{
				if ((objFlags & 0x02) != 0)
					g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_ROT180, posX, posY, 0);
				else
					g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR, posX, posY, 0);
			}
			else if ((objFlags & 0x02) != 0)
				g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR_ROT180, posX, posY, 0);
			else
				g.drawImage(img, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	* spriteBitmapRaw
	*/
	final int[] decodeSpritePixels(int id, int intMode)
	{
		//
		// No raw pixel data
		if (this.pixelData == null || this.pixelOffsets == null)
		{
			return null;
		}

		 // Local data reference - less overhead
		int w = (int)this.frameWidths[id] & 0xFF;
		int h = (int)this.metrics[id] & 0xFF;
		// The decoded pixels go into the shared static buffer. It must hold at least w*h entries,
		// rounded up to whole packed bytes, and each call overwrites the last result.
		int[] data = SpriteSet.pixelBuffer;
		int[] pal;
		if ((pal = this.palettes[this.currentPalette]) == null)
			return null;

		int idp = this.pixelOffsets[id];
		int pixelIndex = 0;
		int color;

		int nTotalBytes = w * h;

		//
		// RLE
		if (this.compression == 10225)
		{
			while (pixelIndex < nTotalBytes) 		// Run-length encoding
			{
				int control = (int)this.pixelData[idp++] & 0xFF;
				// A control value of 128 or more is a run of (control - 128) pixels using the next
				// byte's palette index. For example, 0x83 0x05 gives three pixels of pal[5]. Below
				// 128, the control value is itself the palette index.
				if (control > 127)	// Run of one colour
				{
					color = pal[(int)this.pixelData[idp++] & 0xFF];
					for (int i = control - 128 ; i-- > 0 ; data[pixelIndex++] = color);
				}
				else											// Single palette index
				{
					data[pixelIndex++] = pal[control];
				}
			}
		}
		//
		// 4 bit
		else if (this.compression == 5632)
		{
			while (pixelIndex < nTotalBytes)
			{
				// The high nibble is the first pixel, so an odd pixel total writes one extra entry
				// past w*h.
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 4) & 0x0F];
				data[pixelIndex++] = pal[(int)this.pixelData[idp] & 0x0F];
				idp++;
			}
		}
		//
		// 2 bit
		else if (this.compression == 1024)
		{
			while (pixelIndex < nTotalBytes)
			{
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 6) & 0x03];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 4) & 0x03];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 2) & 0x03];
				data[pixelIndex++] = pal[(int)this.pixelData[idp] & 0x03];
				idp++;
			}
		}
		//
		// 1 bit
		else if (this.compression == 0x200)
		{
			while (pixelIndex < nTotalBytes)
			{
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 7) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 6) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 5) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 4) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 3) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 2) & 0x01];
				data[pixelIndex++] = pal[((int)this.pixelData[idp] >> 1) & 0x01];
				data[pixelIndex++] = pal[(int)this.pixelData[idp] & 0x01];
				idp++;
			}
		}

		// An unknown compression value returns the buffer unchanged.
		return data;
	}

	//-------------------------------------------------------------------------
	// Description:	Font support methods
	//-------------------------------------------------------------------------
	/**
	* cFont: Set the palette that we'll use for rendering
	*/
	final void setPalette(int paletteID)
	{
		currentPalette = paletteID;
	}

	/**
	* cFont: Get the width and height of a text string when drawn
	*
	* Description: Find the size of the final drawn string by parsing its format
	* data to determine the image width, tracking and line gap factors.
	*/
	final void measure(String str)
	{
	    textWidth = 0;
	    // Sprite 0 supplies the space width and the line height.
	    textHeight = (int)this.metrics[0] & 0xFF;

		int lineWidth = 0;
		int charID;

		//
		// Determine draw range for multiple text segments
		int iStart = (textStart >= 0) ? textStart : 0;
		int iEnd = (textEnd >= 0) ? textEnd : str.length();

		for (int i = iStart ; i < iEnd ; i++)
		{
			char c = str.charAt(i);

			// Control character
			if (c <= ' ')
			{
				// White space
				if (c == ' ')
				{
					lineWidth += (int)this.frameWidths[0] & 0xFF;
					continue;
				}

				// Newline
				else if (c == '\n')
				{
					if (lineWidth > textWidth)
						textWidth = lineWidth;

					lineWidth = 0;

					textHeight += this.lineSpacing + ((int)this.metrics[0] & 0xFF);
					continue;
				}

				// Palette change
				else if (c == 1)
				{
					// Character 1 is followed by a palette index, which is skipped here. drawString
					// applies it.
					i++;
					continue;
				}

				// Inline special character
				else if (c == 2)
					charID = str.charAt(++i);

				else
					continue;
			}
			else
				charID = (int)this.charMap[(int)c] & 0xFF;

			// The width of a glyph comes from the first part of its sequence: the sprite width
			// plus that part's X offset.
			int spriteID = (int)this.partData[this.partIndex[charID] * 6] & 0xFF;
			lineWidth += (int)this.frameWidths[spriteID] & 0xFF;
			lineWidth += this.partData[this.partIndex[charID] * 6 + 1] & 0xFF | (this.partData[this.partIndex[charID] * 6 + 2] << 8);

			// The X offset of the first part record in partData is used as tracking after every
			// glyph. The trailing tracking is removed after the loop.
			lineWidth += this.partData[1] & 0xFF | (this.partData[2] << 8);
		}

		if (lineWidth > textWidth)
			textWidth = lineWidth;

		if (textWidth > 0)
			textWidth -= (this.partData[1] & 0xFF) | (this.partData[2] << 8);
	}

	/**
	* cFont: Draw the given string using this font
	*
	* Description: The anchor flags position the (x,y) coords relative to the
	* measured size of the string; successive lines are drawn below the first.
	*/
	final void drawString(Graphics g, String str, int x, int y, int flags)
	{
	    // The first part record's Y offset sets the baseline shift applied to every line.
	    y -= (this.partData[3] & 0xFF) | (this.partData[4] << 8);

		//
		// Adjust for anchor if any alignment flags are given
		if ((flags & 0x2B) != 0)
		{
			this.measure(str);

			if ((flags & 0x08) != 0)
				x -= textWidth;
			else if ((flags & 0x01) != 0)
				x -= textWidth >> 1;

			if ((flags & 0x20) != 0)
				y -= textHeight;
			else if ((flags & 0x02) != 0)
				y -= textHeight >> 1;
		}

		char c;
		int charID;
		int posX = x;
		int posY = y;

		//
		// Save text palette ID so inline palette changes can be undone
		int textPalettePrev = currentPalette;

		//
		// Determine draw range for multiple text segments
		int iStart = (textStart >= 0) ? textStart : 0;
		int iEnd = (textEnd >= 0) ? textEnd : str.length();

		for (int i = iStart ; i < iEnd ; i++)
		{
			c = str.charAt(i);

			if (c <= ' ')
			{
				if (c == ' ')
				{
					posX += (int)this.frameWidths[0] & 0xFF;
					continue;
				}
				else if (c == '\n')
				{
					posX = x;
					posY += this.lineSpacing + ((int)this.metrics[0] & 0xFF);
					continue;
				}
				else if (c == 1)
				{
					i++;

					this.currentPalette = str.charAt(i);

				    continue;
				}
				else if (c == 2)
					charID = (int)str.charAt(++i);
				else
					continue;
			}
			else
				charID = (int)this.charMap[(int)c] & 0xFF;

			int spriteID = (int)this.partData[this.partIndex[charID] * 6] & 0xFF;
			this.drawFrame(g, charID, posX, posY, 0, 0, 0);

			posX += (int)this.frameWidths[spriteID] & 0xFF;
			posX += this.partData[this.partIndex[charID] * 6 + 1] & 0xFF | (this.partData[this.partIndex[charID] * 6 + 2] << 8);

			posX += this.partData[1] & 0xFF | (this.partData[2] << 8);
	    }

		//
		// Restore palette type
		currentPalette = textPalettePrev;
	}

	/**
	* cFont: Draw the given string line by line, split at its newlines
	*/
	final void drawLines(Graphics g, String str, int x, int y, int flags)
	{
		int nEndCharacters = 0;
		int nChars = str.length();
		// Room for 99 newlines; more overflow this array.
		int[] lineEndCharacters = new int[100];

		// Find newline characters.
		for (int i = 0 ; i < nChars ; i++)
		{
			if (str.charAt(i) == '\n')
				lineEndCharacters[nEndCharacters++] = i;
		}

		// Need one more line cap.
		lineEndCharacters[nEndCharacters++] = nChars;

		// Adjust for bottom or vertically centred anchoring.
		int lineHeight = this.lineSpacing + ((int)this.metrics[0] & 0xFF);

		if ((flags & 0x20) != 0)
			y -= lineHeight * (nEndCharacters - 1);
		else if ((flags & 0x02) != 0)
			y -= (lineHeight * (nEndCharacters - 1)) >> 1;

		// Draw the string line by line.
		for (int l = 0 ; l < nEndCharacters ; l++)
		{
			// Each line is drawn as a slice of the same string through the static textStart and
			// textEnd, so drawString measures and anchors one line at a time.
			textStart = (l > 0) ? (lineEndCharacters[l - 1] + 1) : 0;
			textEnd = lineEndCharacters[l];

		    this.drawString(g, str, x, y + l * lineHeight, flags);
		}

		//
		// Restore draw range
		textStart = -1;
		textEnd = -1;
	}
}
