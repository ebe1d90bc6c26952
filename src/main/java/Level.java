/**
 * Holds level data only; the class has no behavior of its own.
 */
class Level {
    short width;
    char originX;
    char originY;
    short height;
    short frameCount;
    GlyphRect[] sprites;
    byte[][] frames;
    short[][] palette;
}
