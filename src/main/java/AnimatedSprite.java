import javax.microedition.lcdui.Graphics;

/**
 * Plays sequences of cells from a cached Level; each cell is a list of sheet rectangles with
 * offsets and flip bits.
 */
class AnimatedSprite
{
   public short posX;
   public short posY;
   public byte type;    // an id for the sprite according to the animation table.
   public boolean visible = false;
   public boolean looping = true;
   public boolean finished = false;
   char set;
   char frame;            // position within the current sequence
   short cell;            // the active image cell from the data array
   char cellTicks;
   char duration;
   char lastSet;          // the sequence that was last started
   char sequence;
   /****************************************************************************
    * AnimatedSprite() - set up the sprite from the previously loaded
    * animation data
   ****************************************************************************/
   // animation sets (ie the sprite world)
   // and sequence, which is the active current animation to run within the set
   public AnimatedSprite(char set, char sequence)
   {
      this.setAnim(set, sequence);
   }
   void setCell(int c)
   {
      int set = this.set;
      // grab the duration for the new sequences
      duration = (char)AnimLoader.cache[set].cells[c][0];
      // reset the cell tick counter so that the frame still lasts only the correct number of ticks.
      cellTicks = 0;
      cell = (short)c;
   }   
   void setAnim(char anim, char sequence)
   {
      // set the type
      this.set = anim;
      // animation sequence
      this.sequence = sequence;
      startSequence(true);
      type = (byte)sequence;
   }
   void startSequence(boolean restart)
   {
      int sequenceId = this.sequence;
      int set = this.set;
      short[] sequence = AnimLoader.cache[set].sequences[sequenceId];
      short num_cells = sequence[0];
      frame = 0;
      if (num_cells != 0) // a cell set with at least one frame
      {
         setCell (sequence[1]);
         finished = false;
      }
      else
      {
         cell = -1; // blank
      }
      lastSet = (char)sequenceId;
   }
   // boolean may not be needed
   void advance(boolean restart)
   {
      cellTicks++;
      // new sequence.  this will take precedence over animation duration
      if (sequence != lastSet)
      {
         startSequence(restart);
      }
      // cell duration is up, move to the next cell
      else if (cellTicks == duration)
      {
         int sequenceId = this.sequence;
         int set = this.set;
         frame++;
         short[] sequence = AnimLoader.cache[set].sequences[sequenceId];
         // reached the end of this looping cell
         if (frame == sequence[0] - 1)
            finished = true;
         if (frame == sequence[0])
         {
            frame = 0;
         }            
         if (sequence[0] != 0)
         {
            setCell (sequence[1+frame]);
           }
      }
   }
   /****************************************************************************
   * draw() - draws a clip from the designated sequence at the point (x, y).
   ****************************************************************************/
   void draw(int x, int y, int transform, Graphics g)
   {
      int i, sx, sy, flipX, flipY;
      GlyphRect clip;
      // Fixed per-set screen offsets that move each set to its drawing origin.
      if(set == 0)
      {
         x += 14;
         y += 37;
      }
      else if(set == 1)
      {
         x += 30;
         y += 28;
      }
      else if(set == 2)
      {
         x += 72;
         y += 71;
      }
      Level level = AnimLoader.cache[set];
      // -1 is blank (empty seq & empty cell), so just skip over it
      if(cell == -1)
         return;
      byte[] cellDef = level.cells[cell];
      for (i = 0; i < cellDef[1]; i++)
      {
         // Part entries are 4 bytes from offset 6: rectangle index, flip bits, then signed x and y
         // offsets.
         clip = level.rects[cellDef[6+(i*4)]];
         sx = x + cellDef[8+(i*4)];
         flipX = (cellDef[7+(i*4)]&1) != 0 ? 0x4000 : 0;
         sy = y + cellDef[9+(i*4)];
         flipY = (cellDef[7+(i*4)]&2) != 0 ? 0x8000 : 0;
         SpriteSheet.drawImageClipped(sx, sy, clip.clipW, clip.clipH,
                                      level.imageIndex, clip.clipX, 
                                      clip.clipY, flipX | flipY | transform & ~0xffff,
                                      g, set);
      }
   }
}
