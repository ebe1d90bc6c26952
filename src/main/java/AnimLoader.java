public class AnimLoader
{
	static Level[] cache = new Level[3];

	/**
	 * Parses a byte block into a cached Level once per slot; the first byte picks the cache slot.
	 * Multi-byte fields are little-endian shorts.
	 */
	static void loadAnimation(char set)
	{
		int i = 0;
		int slot;
		byte[] data = SpriteSheet.frameData[set];
		Level level;
		if (data == null) return;
		int pos = 0;
		slot = data[pos++] & 0xFF;
		if(cache[slot] != null)
			return;
		level = new Level();
		cache[slot] = level;
		level.imageIndex = (char) (data[pos++] & 0xFF);
		level.width = (short) (data[pos++] & 0xFF);
		level.rectCount = (char) (data[pos++] & 0xFF);
		level.cellCount = SpriteSheet.readShort(data, pos);
		pos += 2;
		level.sequenceCount = SpriteSheet.readShort(data, pos);

		pos += 2;
		// The count read into rectCount sizes the rectangle table that cells index into.
		level.rects = new GlyphRect[level.rectCount];
		for(i = 0; i < level.rectCount; i++)
		{
			level.rects[i] = new GlyphRect();
			level.rects[i].clipX = (char) (data[pos++] & 0xFF);
			level.rects[i].clipY = (char) (data[pos++] & 0xFF);
			level.rects[i].clipW = (char) (data[pos++] & 0xFF);
			level.rects[i].clipH = (char) (data[pos++] & 0xFF);
		}
		// cellCount cells, each prefixed by its byte length. A cell's byte 0 is its duration and byte
		// 1 its part count.
		level.cells = new byte[level.cellCount][];
		for(i = 0; i < level.cellCount; i++)
		{
			short len = SpriteSheet.readShort(data, pos);
			pos += 2;
			level.cells[i] = new byte[len];
			System.arraycopy(data, pos, level.cells[i], 0, len);
			pos += len;
		}
		// sequenceCount sequences: the length is in bytes, so len/2 shorts, where the first short is
		// the cell count and the rest are cell indices.
		level.sequences = new short[level.sequenceCount][];
		for(i = 0; i < level.sequenceCount; i++)
		{
			short len = SpriteSheet.readShort(data, pos);
			pos += 2;
			level.sequences[i] = new short[len / 2];
			for(int j = 0; j < len / 2; j++)
			{
				level.sequences[i][j] = SpriteSheet.readShort(data, pos);
				pos += 2;
			}
		}
		// raw data is no longer needed once parsed
		SpriteSheet.frameData[set] = null;
	}

}
