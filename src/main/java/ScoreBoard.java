import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Score sheet scene: records each throw as marks and per-frame totals, plays a strike/spare/gutter
 * effect, and slides five frame boxes down into view.
 */
class ScoreBoard extends Scene
{
   /* Instance Variables */
   private int[] firstThrows;
   private int[] secondThrows;

   public int[] frameScores;
   private char[] firstMarks;
   private char[] secondMarks;
   private String label;
   public Sprite[] frameSprites;
   public Sprite missSprite;
   public Sprite cheerSprite;
   public Sprite cheerLine;
   public Sprite gutterSprite;
   public Sprite strikeSprite;
   public Sprite spareSprite;
   private Sprite effectSprite = null;
   private Sprite markSprite = null;
   public boolean locked;          // is the score board locked? 
   public int currentFrame;        // index of the current frame 
   public boolean scoreReady;      // set by computeScores() once scoring is complete
   /* Members for internal use only */
   private int stateTicks = 0;
   
   /****************************************************************************
    * ScoreBoard() - initialize members to default states
   ****************************************************************************/
   public ScoreBoard()
   { 
      state =  0;
      nextState =  0;
      offsetX = 13;
      offsetY = 16;
   }

   /****************************************************************************
    * init() - assign memory to members; initialize them to default states
   ****************************************************************************/
   public void init()
   {
      int i;

      sprite = new Sprite((byte)2);
      sprite.active = false;
      // Twelve slots rather than ten: slots 10 and 11 hold the bonus balls of the tenth frame,
      // which paint reads as firstMarks[10], then secondMarks[10] or firstMarks[11].
      firstThrows = new int[12];
      secondThrows = new int[12];
      frameScores = new int[12];
      frameSprites = new Sprite[10];
      firstMarks = new char[12];
      secondMarks = new char[12];

      for (i = 0; i < 10; i++)
      {
         frameSprites[i] = new Sprite((byte)2);
         frameSprites[i].setSequence((byte)0);
         frameSprites[i].active = false;
         frameSprites[i].advance();
      }
      // The last box uses sequence 1, the wider tenth-frame layout; it must be set after the loop,
      // which gave every box sequence 0.
      frameSprites[9].setSequence((byte)1);
      frameSprites[9].advance();
      
      missSprite = new Sprite((byte)3);
      missSprite.setSequence((byte)0);
      missSprite.advance();
      missSprite.x = 36;
      missSprite.y = 33;
      missSprite.active = false;

      cheerSprite = new Sprite((byte)5);
      cheerLine = new Sprite((byte)4);
      cheerSprite.setSequence((byte)0);
      cheerLine.setSequence((byte)0);
      cheerSprite.advance();
      cheerSprite.x = 31;
      cheerLine.x = 41;
      cheerSprite.y = 33;
      cheerLine.y = 33;
      cheerSprite.active = false;
      cheerLine.active = false;

      gutterSprite = new Sprite((byte)6);
      gutterSprite.advance();
      gutterSprite.x = 33;
      gutterSprite.y = 68;
      gutterSprite.active = false;

      strikeSprite = new Sprite((byte)7);
      strikeSprite.advance();
      strikeSprite.x = 20;
      strikeSprite.y = 67;     
      strikeSprite.active = false;

      spareSprite = new Sprite((byte)8);
      spareSprite.advance();
      spareSprite.x = 24;
      spareSprite.y = 67;     
      spareSprite.active = false;      
      
      label = new String();
   }
   public void reset()
   {
      // Sentinels: -1 means not thrown or not yet scored, -2 in firstThrows is a strike and -3 in
      // secondThrows is a spare. Every scoring test depends on these values, so reset must run
      // before the first recordThrow.
      for (int i = 0; i < 12; i++)
      {
         firstThrows[i] = -1;
         secondThrows[i] = -1;
         frameScores[i] = -1;
         firstMarks[i] = ' ';
         secondMarks[i] = ' ';
      }
      scoreReady = false;
   }
   // set status of the score board (current frame & locked)
   public void setFrame(int frame, boolean lock)
   {
      currentFrame = frame;
      locked = lock;
   }

   /****************************************************************************
    * computeScores() - updates data arrays with the current score list 
   ****************************************************************************/
   private void computeScores(int frame)
   {  
      try{
      int aFrame;
      int currentScore;
      // before invoking computeScores, recordThrow needs to update arrays for
      // firstThrows, secondThrows, firstMarks and secondMarks
      
      // compute cumulative score for all frames
      int i;

      // given the situation of storing -2 to reflect a strike
      // and -3 to reflect a spare
      // and the first element of the frame containing -1 when no
      // throws have been made... 
      // we want to try and keep in mind the last 3 frames from the current
      // frame to use in our calculations
      // initialize aFrame to 2 frames before this one
      aFrame = frame - 2;
      if (aFrame < 0)
         aFrame = 0;
      // starting from the first frame there is no previous score
      if (aFrame == 0)
         currentScore = 0;
      // otherwise continue from the score of the frame before
      else
         currentScore = frameScores[aFrame-1];
      // now evaluate each frame
      for (i = aFrame; i <= frame; i++)
      {
         // Frames already scored are skipped, but their total is still carried forward into the
         // running score.
         if (frameScores[i] != -1)
         {
            currentScore = frameScores[i];
            continue;
         }
         // if the first throw wasn't a strike and the second ball
         // hasn't been thrown yet, the frame can't be scored
         if (firstThrows[i] != -2 && secondThrows[i] == -1)
            break;
         // if the first ball was thrown and it was a strike...
         if (firstThrows[i] == -2)
         {
            // Strike example: X, then 7 and 2 in the next frame gives 10 + 7 + 2 = 19 added to the
            // running total. With two strikes in a row, the third frame's first ball completes the
            // bonus.
            currentScore += 10;
            // if the next frame exists
            if (i+1 <= frame)
            {
               // if the following frame was a strike
               if (firstThrows[i+1] == -2)
               {
                  currentScore += 10;
                  // if the next frames next frame exists
                  if (i+2 <= frame)
                  {
                     // if the third in a row is a strike
                     if (firstThrows[i+2] == -2)
                        currentScore += 10;
                     // this is the last shot of that frame; currentScore is now good
                     else
                        currentScore += firstThrows[i+2];
                     // After two strikes, this frame is only written once frame i+2 exists.
                     // Otherwise it stays -1 and is retried on a later call.
                     frameScores[i] = currentScore;
                  }
               }
               // we didn't get a strike on the next frames next bowl...
               // if the next frames' 2nd ball was a spare      
               else if (secondThrows[i+1] == -3)
               {
                  // this is the last shot of a frame, currentScore is good!
                  currentScore += 10;
                  frameScores[i] = currentScore;
               }
               else if (secondThrows[i+1] != -1)
               {
                  // update frameScores for this frame if we got the second ball
                  currentScore += firstThrows[i+1] + secondThrows[i+1];
                  frameScores[i] = currentScore;
               }
            }
         }
         else if (secondThrows[i] == -3)  // spare!!
         {
            // Spare example: 6 then / followed by a 4 gives 10 + 4 = 14; a strike on the next ball
            // counts as 10.
            currentScore += 10;
            // if the following frame exists we have the score.
            if (i+1 <= frame)
            {
               // add the first ball from the next throw
               // unless it was also a strike...
               if (firstThrows[i+1] == -2)
                  currentScore += 10;
               else
                  currentScore += firstThrows[i+1];
               frameScores[i] = currentScore;
            }
         }
         // otherwise, both balls have been thrown;
         else   
         {
            currentScore += firstThrows[i] + secondThrows[i];
            frameScores[i] = currentScore;
         }
      }   
      // Ready when the tenth frame has a total, or when the game allows skipping or the level is
      // locked.
      if (frameScores[9] != -1 || Bowling.game.skipAllowed || Bowling.game.levelLocked) 
         scoreReady = true;
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      }
   }
   /****************************************************************************
    * recordThrow() - updates the arrays for score information
    *                                        
    ***************************************************************************/ 
   public void recordThrow(int frame, boolean firstBall, int pins)
   {
     frame--;
     effectSprite = null;
     markSprite = null;
     if (firstBall)
     {
         // strike
         if (pins == 10)
         {
            // A strike stores -2 rather than 10 so computeScores can tell it apart from the sum of
            // two balls.
            firstThrows[frame] = -2;
            firstMarks[frame] = 'X';
            // Pairs an effect sprite with a companion; paint shows both only while both are
            // active. Each branch sets the pair and the sound for that mark.
            effectSprite = cheerSprite;
            markSprite = strikeSprite;
            GameCanvas.playSound(2, 1);
         }
         else 
         {
            firstThrows[frame] = pins;
            // gutter ball
            if (firstThrows[frame] == 0)
            {
               firstMarks[frame] = '-';
               effectSprite = missSprite;
               markSprite = gutterSprite;
               GameCanvas.playSound(15, 1);
            }
            else
               firstMarks[frame] = (char)('0'+pins);
         }
      }
      else   // second ball!
      {
         // Ten cumulative pins on the second ball is a spare, stored as -3.
         if (pins == 10)
         {
            secondThrows[frame] = -3;
            secondMarks[frame] = '/';
            effectSprite = cheerSprite;
            markSprite = spareSprite;
            GameCanvas.playSound(2, 1);
         }
         else
         {
            // Converts the cumulative count to this ball's pins; for example 9 total after a 6
            // gives 3. This needs firstThrows[frame] already recorded.
            secondThrows[frame] = pins - firstThrows[frame];
            if (secondThrows[frame] == 0)
            {
               secondMarks[frame] = '-';
               effectSprite = missSprite;
               markSprite = gutterSprite;
               GameCanvas.playSound(15, 1);
            }
            else
               secondMarks[frame] = (char)('0'+secondThrows[frame]);
         }
      }      
      // update scores
      computeScores(frame);
   }
   /****************************************************************************
    * paint() - paints the score board
   ****************************************************************************/
   public void paint(Graphics g, int anchorX, int anchorY, int xClipOfs, 
                     int yClipOfs)
   {
      try{
      int x, y;
      int startFrame, endFrame;
      int i;
      // the effect sprites are drawn at their own positions
      if(effectSprite != null && effectSprite.active && markSprite != null && markSprite.active)
      {
    	  if(effectSprite == cheerSprite)
    		  cheerLine.draw(g, 0, 0, xClipOfs, yClipOfs);
	      effectSprite.draw(g, 0, 0, xClipOfs, yClipOfs);
	      effectSprite.advance();
	      markSprite.draw(g, 0, 0, xClipOfs, yClipOfs);
	      markSprite.advance();
      }
      else
      {
	      // determine the frames that are displayed
	      // only 5 frames are shown at a time
	      if (currentFrame <= 5)
	      {
	         startFrame = 0;
	         endFrame = 5;
	      }
	      else if (currentFrame >= 10)
	      {
	         startFrame = 5;
	         endFrame = 10;
	      }
	      // show the current frame AND the previous four frames!
	      else
	      {
	         startFrame =  currentFrame - 5;
	         endFrame = currentFrame;
	      }
	      // for the frames that have boards, draw a box
	      for (i = startFrame; i < endFrame; i++)
	      {
	         if (frameSprites[i].active)
	         {
	            // draw the frame box
	            g.setColor(0, 36, 170);
	            // The clip is widened to the full 128x128 screen before drawing lines, because
	            // drawDigit leaves a 5x7 clip behind.
	            g.setClip(0, 0, 128, 128);
	            // draw only the vertical edges of the board, as the horizontal add nothing to the 
	            // display but another pixel to draw
	            g.drawLine(0, frameSprites[i].y, 0, frameSprites[i].y + 32);
	            g.drawLine(127, frameSprites[i].y, 127, frameSprites[i].y + 32);
	            drawFrame(g, i);
	         }
	      }
	      
	      // now update the actual frame information on the existing boards 
	      // this will still run through uncomputed scores & throws but requires no
	      // prior knowledge of previous rolls to display
	      g.setClip(0,0,128,128);      
	      
	      // only frames up to the current one get their contents drawn
	      if (endFrame > currentFrame) 
	         endFrame = currentFrame; 
	      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	      for (i = startFrame; i < endFrame; i++)
	      {
	         if (frameSprites[i].active)
	         {
	            x = frameSprites[i].x - anchorX;
	            // Each box's text is placed relative to the anchor, with a 1-pixel top inset; the
	            // marks row sits 12 pixels below the number and the total 10 below that.
	            y = 1 + frameSprites[i].y - anchorY;
	            // frame number
	            if (i+1 < 10)
	               drawDigit(g, x+4, y+2, i+1);
	            else
	               drawNumber(g, x+3, y+2, i+1);
	            y += 12;
	            if (i < 9)
	            {
	               // strike
	               if (firstMarks[i] == 'X')
	                  drawDigit(g, x+16, y, 12);
	               else
	               {
	                  drawMark(g, x+4, y, firstMarks[i]);
	                  drawMark(g, x+16, y, secondMarks[i]);
	               }
	            }
	            // 10th frame
	            else
	            {
	               // Tenth-frame layout: the first mark, then either the bonus-ball marks after a
	               // strike, or the second mark followed by the slot-10 bonus ball.
	               drawMark(g, x+1, y, firstMarks[9]);
	               if (firstMarks[9] == 'X')
	               {
	                  drawMark(g, x+10, y, firstMarks[10]);
	                  if (firstMarks[10] == 'X')
	                     drawMark(g, x+18, y, firstMarks[11]);
	                  else
	                     drawMark(g, x+18, y, secondMarks[10]);
	               }
	               else
	               {
	                  drawMark(g, x+10, y, secondMarks[9]);
	                  drawMark(g, x+18, y, firstMarks[10]);
	               }
	            }
	            y += 10;
	            if (frameScores[i] != -1)
	               drawNumber(g, x+6, y, frameScores[i]);
	         }
	      }
      }
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      }
   }
   /**
    * Draws up to three digits with no leading zeros, each 6 pixels apart; 1000 or more draws
    * nothing. For example 147 gives digits 1, 4, 7, and 0 draws a single 0.
    */
   private void drawNumber(Graphics g, int x, int y, int number) 
   {
     int[] d = new int[3];
     int startingPoint;
     int now_x = x;
     int now_y = y;

     // don't handle high numbers
     if(number >= 1000)
       return;
     
     // have number under 1000, 
     // need digits broken out for each 10^x off itself
     d[0] = (number / 100);
     d[1] = (number - d[0]*100)/10;
     d[2] = (number - d[0]*100 - d[1]*10);
     startingPoint = 0;
     for(int i = 0; i < d.length; i++)
     {
       if(d[i] != 0) 
       {
         startingPoint = i;   // this is where we'll start drawing numbers from 
         break;
       }
     }
     // no, we want 0s to show up 
     if(number == 0) startingPoint = 2;
     // starting at this point, draw the numbers
     for(int i = startingPoint; i < 3; i++)
     {
       drawDigit(g, now_x, now_y, d[i]);
       now_x += 6;
     }
     // The clip is restored because drawDigit leaves it at the last glyph's 5x7 rectangle.
     g.setClip(0, 0, 128, 128);
   }
   private void drawDigit(Graphics g, int x, int y, int digit)
   {
      int clipY;

      // the digit strip holds one 7 pixel high glyph per digit/mark
      clipY = digit * 7;
      // The clip keeps only a single 5x7 glyph visible out of the whole strip.
      g.setClip(x, y, 5, 7);
      g.drawImage(Bowling.game.digitImage, x, y - clipY, Graphics.TOP|Graphics.LEFT);
   }
   private void drawMark(Graphics g, int x, int y, char mark)
   {
      // Maps a mark to its glyph row; the blank ' ' mark draws nothing.
      int digit = 0;

      if (mark == '-')
         digit = 10;
      else if (mark == '/')
         digit = 11;
      else if (mark == 'X')
         digit = 12;
      else if (Character.isDigit(mark))
         digit = Character.digit(mark, 10);
      else
         // mark not recognized
         return;
      drawDigit(g, x, y, digit);
   }
   /****************************************************************************
    * drawFrame() - draws scoreboard information 
   ****************************************************************************/
   private void drawFrame(Graphics g, int frame)
   {
      short sx;
      short sy;

      // Draws a 26x32 box at the sprite's screen position. This ignores the anchor that paint
      // applies to the text inside it.
      sx = frameSprites[frame].x;
      sy = frameSprites[frame].y;
      // fill in a background color for the frame
      g.setColor(72, 255, 255); // light blue
      g.fillRect(sx, sy, 26, 32);
      // draw the borders 
      g.setColor(0, 36, 170);
      g.drawRect(sx, sy, 25, 31);
      if (frame != 9)
      {
	      // draw the inner box that we'll show marks in
	      g.drawRect(sx + 12, sy + 11, 14, 10);
	      g.fillRect(sx + 12, sy, 14, 11);     
	      // separate the frame number from the marks
	      g.drawLine(sx, sy+11, sx+12, sy+11);
	     }
      else
      {
         // the tenth frame! let's draw the inner box
         g.drawRect(sx + 9, sy + 11, 17, 10);
         // attach the inner box to the big score box
         g.drawLine(sx + 17, sy+11, sx + 17, sy+21);
         // and likewise, line out the top
         g.drawLine(sx, sy+11, sx+15, sy+11);
         // now then, to look more like a frame, pad out our score box with extra
         // line and color.
         g.fillRect(sx+15, sy, 11, 11);         
      }      
   }
   /****************************************************************************
    * showFrames() - activates the displayed frames and places them above
    *                the screen so they can slide in
   ****************************************************************************/
   private void showFrames()
   {
      int startingFrame, endingFrame;
      int i;
      if (currentFrame <= 5)
      {
         startingFrame = 0;
         endingFrame = 5;
      }
      else if (currentFrame > 10)
      {
         startingFrame = 5;
         endingFrame = 10;
      }
      // show the current frame AND the previous four frames!
      else
      {
         startingFrame =  currentFrame - 5;
         endingFrame = currentFrame;
      }
      for (i = startingFrame; i < endingFrame; i++)
      {
         frameSprites[i].active = true;
         // -1 pad between each
         frameSprites[i].x =  (short)((i-startingFrame) * (Bowling.game.frameWidths[2] - 1) + 1);
         frameSprites[i].y =  (short)(-2 * offsetY);
      }
      GameCanvas.playSound(14, 1);
   }
   /****************************************************************************
    * update
    ***************************************************************************/
   public void update()
   {
      // States: 0 hides everything; 1 plays the effect pair for 18 ticks and then moves to 3; 3
      // slides the boxes in and moves to 2 after 24 ticks; 2 moves to 0, and entering 2 hides the
      // boxes.
      switch (state)
      {
         case 0:
            sprite.active = false;
            
            for (int i = 0; i < 10; i++)
               frameSprites[i].active = false;
               
            effectSprite = null;
            markSprite = null;
            break;
         case 1:
           if(effectSprite == null || markSprite == null)
           {
        	 // With no effect pair, stateTicks is reset here so state 3 gets its full 24 ticks.
        	 stateTicks = 0;
             scheduleState((byte)3);
             break;
           }
           if(++stateTicks > 18)
           {
               scheduleState((byte)3);
               effectSprite.active = false;
               markSprite.active = false;
               stateTicks = 0;
           }
           break;
         case 2:
        	 scheduleState((byte)0);
        	 break;
         case 3:
             int startingFrame, endingFrame;
            if (currentFrame <= 5)
            {
               startingFrame = 0;
               endingFrame = 5;
            }
            else if (currentFrame > 10)
            {
               startingFrame = 5;
               endingFrame = 10;
            }
            // show the current frame AND the previous four frames!
            else
            {
               startingFrame =  currentFrame - 5;
               endingFrame = currentFrame;
            }
           if(++stateTicks > 24)
        	   scheduleState((byte)2);
           // slide the frames down, slowing as they near their resting place
           for(int i = startingFrame; i < endingFrame; i++)
           {
               // Moves 7 pixels a tick, then 3, then 2, and clamps at y = 37, so every box ends
               // level whatever its starting height.
               if(frameSprites[i].y + 7 < 35)
                  frameSprites[i].y += 7;
               else if (frameSprites[i].y + 3 < 37)
                  frameSprites[i].y += 3;
               else
               {
            	  frameSprites[i].y += 2; 
            	  if(frameSprites[i].y > 37)
            		  frameSprites[i].y = 37;
               }
           }
           break;
      }
   }
   /****************************************************************************
    * enterState
    ***************************************************************************/
   public void enterState(byte incomingState)
   {
      // Switches on the current state, not incomingState; the behaviour relies on state already
      // holding the new value when this is called.
      switch (state)
      {
         case 0:
            break;
         case 2:
            for (int i = 0; i < 10; i++)
               frameSprites[i].active = false;
            break;
         case 3:
             showFrames();
             break;
         case 1:
            // Without a pending effect it goes straight to the slide-in.
            if(effectSprite == null || markSprite == null)
              scheduleState((byte)3);
            else
            {
               effectSprite.active = true;
               markSprite.active = true;
               stateTicks = 0;
               break;
            }
      }
   }
}
