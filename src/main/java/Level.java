/**
 * Holds one animation set as AnimLoader parses it; the class has no behavior of its own.
 */
class Level {
    short width;
    char imageIndex;
    char rectCount;
    short cellCount;
    short sequenceCount;
    GlyphRect[] rects;
    byte[][] cells;
    short[][] sequences;
}
