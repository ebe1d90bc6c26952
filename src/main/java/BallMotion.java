import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

/**
 * Ball flight in 20.12 fixed point (x << 12): step advances depth and drift moves the ball
 * sideways.
 */
class BallMotion extends Scene 
{
   public int drift;          // lateral velocity, changed by spin
   public int step;           // forward step per tick
   public int spin;           // change in drift caused by spin
   public int lateral;        // ball's lateral location in world coordinates
   public int depth;          // ball's depth down the lane
   public int ballX;          // x screen position
   public int ballY;          // y screen position
   public Sprite leftSprite;
   public Sprite rightSprite;
   private int ticks = 0;
   
   public BallMotion() 
   {
	 state =  0;
	 nextState =  0;
	 offsetX = 8;
	 offsetY = 8;
	 try 
	 {
	   setup();
	 } 
	 catch (Exception e) 
	 {
	   e.printStackTrace();
	 }
   }
   public void initSprites()
   {
      // our all important ball
      sprite = new Sprite((byte)1);
      // special case: because of the nature of how the ball is constructed,
      // with an image chunk added per frame, we offset by the first frame.
      halfWidth = 10;
      halfHeight = 8;      
      // splash shown when the bomb blows the ball up (state 7)
      leftSprite = new Sprite((byte)9); 
      leftSprite.active = false;
      leftSprite.setSequence((byte)0);
      leftSprite.advance();
      // star shown where the ball hits a pin or an obstacle (GameCanvas, Bowler.collide)
      rightSprite = new Sprite((byte)10); 
      rightSprite.active = false;
      rightSprite.setSequence((byte)0);
      rightSprite.advance();      
   }
   public void launch(int initialX, short aim, short spinAmt, short power) 
   {
      int z0;
      int range;
      int speed;
      lateral = initialX << 12;
      depth = 0;
      // Lateral offset from the aim point, aim*10, to the start position; it is scaled by speed
      // to give the drift per step.
      z0 = (aim * 10 << 12) - lateral;
      range = GameCanvas.fixedDiv(1000 << 12, 10 << 12);
      speed = power << 12;
      drift = GameCanvas.fixedMul(z0, speed);
      drift = GameCanvas.fixedDiv(drift, 0x7d0000);
      step = GameCanvas.fixedMul(range, speed);
      step = GameCanvas.fixedDiv(step, 0xc8000);
      // run the ball forward to its starting depth
      while(depth < 50 << 12) 
      {
         lateral += drift;
         depth += step;
      }
      // Spin only has an effect when speed differs from 6; it is applied after depth 250 in
      // advance().
      spin = spinAmt * (speed - (6 << 12));
      spin = GameCanvas.fixedDiv(spin, 3072 << 12); 
      syncState();
   }
   private void syncState()
   {
      // Passes the world position through GameCanvas globals for projection and reads back the
      // adjusted values; x and y then follow the screen position.
      GameCanvas.lateral = lateral;
      GameCanvas.depth = depth;
      GameCanvas.projectedX = ballX;
      GameCanvas.projectedY = ballY;
      GameCanvas.computeScreenPos();
      lateral = GameCanvas.lateral;
      depth = GameCanvas.depth;
      ballX = GameCanvas.projectedX;
      ballY = GameCanvas.projectedY;
      // send the coordinates of the ball on-screen 
      // as computed by GameCanvas
      x = (short)ballX;
      y = (short)ballY;      
   }
   public void update() 
   {    

      if(depth > 500 << 12)
           sprite.setSequence((byte)2);
      else if(depth > 250 << 12)
           sprite.setSequence((byte)1);
      switch (state) 
      {
            case 7:
            {   
               // blink the ball, then show the splash
               if(++ticks < 8) 
               {
                  if(ticks%2 == 0)
                     sprite.active = false;
                  else 
                     sprite.active = true;
               }  
               else 
               {
                  sprite.active = false;
                  leftSprite.setSequence((byte)1);
                  leftSprite.x = (short)(ballX-12);
                  leftSprite.y = (short)(ballY-12);
                  leftSprite.active = true;
               }
               break;
            }            
            case 2:		// throwing
            {   
                advance();
                syncState();
                break;
            }
            case 3:		// backswing
            {   
                advance();
                syncState();
                break;
            }
            case 4:		// swing
            {   
                advance();
                syncState();
                break;
            }
            case 6:		// hit
            {
               for (int j = 0; j < 10; j++) 
               {
                  depth += step;
                  
                  // On level 1 the ball is hidden once it passes screen y 56.
                  if(Bowling.game.levelIndex == 1 && ballY > 56)
                  {
                      enterState((byte)4);
                  }
                  if (depth > 1000 << 12) 
                  {
                     scheduleState((byte)5);
                     break;
                  }
               }
               syncState();
               break;
            }
            default:
               break;
      }
   }
 /* Internal Method */
   private void advance() 
   {
 
     for(int j = 0; j < 10; j++) 
      {
         // Ten sub-steps per tick. Passing depth 700 moves throwing into backswing; leaving ±64
         // sends the ball to the gutter (6); passing 1000 ends the roll (5).
         if (depth >= 700 << 12 && state == 2) 
         {
           scheduleState((byte)3);
         }
         if(lateral < -64 << 12 || lateral > 64 << 12) 
         { // too far to either side in our tolerance levels?
            scheduleState((byte)6);
            break;
         }
         if (depth > 1000 << 12)	
         {
            scheduleState((byte)5);
            break;			// schedule state 5 as depth goes off the screen
         }
         else 
         {
            depth += step;
            lateral += drift;
           if (depth > 250 << 12)
              drift += spin;
         }
      }
   }
   public void enterState(byte incomingState) 
   {
      switch (incomingState)
      {
         case 0:
            {
               sprite.active = false;
               leftSprite.active = false;
               rightSprite.active = false;
               break;
            }
         case 1:
            {
               // off to the top
               sprite.setSequence((byte)0);
               lateral =   0 ; // just off-world
               depth = -0xc8000; 
               syncState();
               break;
            }
         case 4:
            sprite.active = false;
            break;
         case 6:
            // ball left the lane: pin it to the nearest side
            if (lateral < 0)
               lateral = -372736;
            else
               lateral = 372736;
            drift = 0;
            spin = 0;
            GameCanvas.playSound(5, 1);
            DeviceControl.stopVibra();
            break;
         case 7:
            {
               sprite.active = true;
               x = (short)ballX;
               y = (short)ballY;
               ticks = 0;
               break;
            }
         default:
            break;
      }
   }  
   public void paint(Graphics g, int mX, int mY, int w, int h)
   {
        leftSprite.advance();
        rightSprite.advance();
        if(leftSprite.active)
        {
           leftSprite.draw(g, mX, mY, w, h);
           // When the splash finishes, the roll ends by scheduling state 5.
           if(leftSprite.finished)
           {
              // let it be a ball again
              leftSprite.setSequence((byte)0);
              leftSprite.active = false;
              scheduleState((byte)5);
           }
        }
        // keep the animation running while it's on the screen
        if(rightSprite.active)
        {
           rightSprite.draw(g, mX, mY, w, h);
           if(rightSprite.finished)
           {
              // let it be a ball again
              rightSprite.setSequence((byte)0);
              rightSprite.active = false;
           }
        }        
   }
   private void setup() throws Exception 
   {
   }
}
