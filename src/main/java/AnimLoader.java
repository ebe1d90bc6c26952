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
		int m;
		byte[] data = SpriteSheet.frameData[set];
		int idx = 0;
		Level level;
		if (data == null) return;
		int pos = idx;
		m = data[pos++] & 0xFF;
		if(cache[m] != null)
			return;
		level = new Level();
		cache[m] = level;
		level.originX = (char) (data[pos++] & 0xFF);
		level.width = (short) (data[pos++] & 0xFF);
		level.originY = (char) (data[pos++] & 0xFF);
		level.height = SpriteSheet.readShort(data, pos);
		pos += 2;
		level.frameCount = SpriteSheet.readShort(data, pos);

		pos += 2;
		// The count read into originY sizes the rectangle table that cells index into.
		level.sprites = new GlyphRect[level.originY];
		for(i = 0; i < level.originY; i++)
		{
			level.sprites[i] = new GlyphRect();
			level.sprites[i].clipX = (char) (data[pos++] & 0xFF);
			level.sprites[i].clipY = (char) (data[pos++] & 0xFF);
			level.sprites[i].clipW = (char) (data[pos++] & 0xFF);
			level.sprites[i].clipH = (char) (data[pos++] & 0xFF);
		}
		// height cells, each prefixed by its byte length. A cell's byte 0 is its duration and byte
		// 1 its part count.
		level.frames = new byte[level.height][];
		for(i = 0; i < level.height; i++)
		{
			short len = SpriteSheet.readShort(data, pos);
			pos += 2;
			level.frames[i] = new byte[len];
			System.arraycopy(data, pos, level.frames[i], 0, len);
			pos += len;
		}
		// frameCount sequences: the length is in bytes, so len/2 shorts, where the first short is
		// the cell count and the rest are cell indices.
		level.palette = new short[level.frameCount][];
		for(i = 0; i < level.frameCount; i++)
		{
			short len = SpriteSheet.readShort(data, pos);
			pos += 2;
			level.palette[i] = new short[len / 2];
			for(int j = 0; j < len / 2; j++)
			{
				level.palette[i][j] = SpriteSheet.readShort(data, pos);
				pos += 2;
			}
		}
		// raw data is no longer needed once parsed
		SpriteSheet.frameData[set] = null;
	}

}
