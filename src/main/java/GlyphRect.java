/**
 * Holds the source rectangle of one sprite part within its level's image: offset and size, each
 * parsed from one unsigned byte.
 */
class GlyphRect
{
   char clipX;
   char clipY;
   char clipW;
   char clipH;
}
