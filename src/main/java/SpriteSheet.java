import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet
{
  static Image[] images = new Image[3];
  static byte[][] frameData;


  static short readShort(byte[] data, int p)
  {
    // Little-endian signed 16-bit read: data[p] is the low byte.
    return (short)((data[p + 1] & 0xFF) * 256 + (data[p + 0] & 0xFF));
  }


  static void loadFirstImages() 
   {
      // The first 7934 bytes of /ani.dat hold two images followed by two animation blocks at fixed
      // offsets; these offsets must match the file's layout.
      byte[] buffer = new byte[7934];
      String filename = "/ani.dat";
      try 
      {
         // Obtain image resources
         DataInputStream in = new DataInputStream(filename.getClass().getResourceAsStream(filename));
         in.readFully(buffer);
         in.close();
         images[0] = Image.createImage(buffer, 0, 1239);
         images[1] = Image.createImage(buffer, 1239, 863);
         // offset the right amounts from the first thing, grab the ani's now
         frameData = new byte[3][];
         frameData[0] = new byte[880];
         frameData[1] = new byte[1128];
         System.arraycopy(buffer, 2102, frameData[0], 0, 880);
         System.arraycopy(buffer, 2982, frameData[1], 0, 1128);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }       
      AnimLoader.loadAnimation((char)(0));
      AnimLoader.loadAnimation((char)(1));
   }   
    
   static void loadSecondImages() 
   {
      byte[] buffer = new byte[3824];
      String filename = "/ani.dat";
      try 
      {
         // Obtain image resources
         DataInputStream in = new DataInputStream(filename.getClass().getResourceAsStream(filename));
         // skip past the first part of the animations & the image data, and only grab the 
         // image we're interested in.
         in.skipBytes(7934-buffer.length);
         in.readFully(buffer);
         in.close();
         // offset the right amounts from the first thing, grab the ani's now
         images[2] = Image.createImage(buffer, 0, 280);
         frameData[2] = new byte[3544];
         System.arraycopy(buffer, 280, frameData[2], 0, 3544);
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      }       
      AnimLoader.loadAnimation((char)(2));
   }     
   // when big ball and chunk are no longer needed, release their memory
   static void unloadImages()
   {
      // Releases set 2. Calling loadSecondImages again reloads and reparses it, since frameData[2]
      // is refilled.
      images[2] = null;
      AnimLoader.cache[2] = null;
   }   
   /**
    * Trims the left and top parts that fall off screen by shifting the source offset, and skips
    * the draw if nothing remains. Bit 0x4000 requests a horizontal mirror within a sheet 64 (type
    * 0) or 60 pixels wide.
    */
   static void drawImageClipped(int x, int y, int w, int h, int index, 
                                int ox, int oy, int transform, Graphics g,
                                char type)
   {
      if(x < 0)
      {
         w += x;
         ox -= x;
         x = 0;
         if(w <= 0)
            return;
      }
     
      if(y < 0)
      {
         h += y;
         oy -= y;
         y = 0;
         if(h <= 0)
            return;
      }
      g.setClip(x, y, w, h);
      if((transform & 0x4000) != 0)
      {
         DirectUtils.getDirectGraphics(g).drawImage(images[index], x 
                    -   (((type == 0)?64: 60) - (ox) - w), y - oy, 
                    Graphics.LEFT|Graphics.TOP,
                 DirectGraphics.FLIP_HORIZONTAL);
      }
      else
         g.drawImage(images[index], x - ox, y - oy, Graphics.LEFT
               | Graphics.TOP);
    }
}
