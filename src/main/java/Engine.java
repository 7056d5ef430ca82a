import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Runtime services shared by the game: the frame's Graphics, the frame counter, the game keys,
 * resources, random numbers and the fixed-point maths (10-bit scale, angles in tenths of a
 * degree).
 */
final class Engine {
   static Graphics graphics;
   static int ticks;
   /**
    * Per game key index: 0 up, 1 on the frame it went down, then counting up while held.
    */
   static byte[] keys = new byte[10];
   private static boolean[] down = new boolean[10];
   private static boolean[] tapped = new boolean[10];
   private static boolean[] released = new boolean[10];
   private static java.util.Random generator = new java.util.Random();

   static final int fixedOne = 1024;
   static final int fullTurn = 3600;
   static final int halfTurn = fullTurn / 2;
   static final int angleWrap = fullTurn;
   /**
    * Pi on the toFixed scale.
    */
   static final int angleScale = 3217;
   private static final int quarterTurn = fullTurn / 4;
   private static int[] sines = new int[quarterTurn + 1];
   static int hitX;
   static int hitY;

   static {
      for(int angle = 0; angle <= quarterTurn; ++angle) {
         sines[angle] = (int) (Math.sin(angle * Math.PI / halfTurn) * fixedOne + 0.5);
      }
   }

   /**
    * Called by the screen's event thread; the state reaches keys on the next frame.
    */
   static void setKey(int key, boolean pressed) {
      if(key > 0) {
         down[key] = pressed;
         if(pressed) {
            tapped[key] = true;
         }
      }
   }

   /**
    * Once a frame: a key down this frame reads 1, held keys count up, released keys drop to 0
    * and report keyReleased for this frame.
    */
   static void updateKeys() {
      for(int key = 0; key < keys.length; ++key) {
         released[key] = false;
         if(down[key] || tapped[key]) {
            if(keys[key] < 100) {
               ++keys[key];
            }
         } else if(keys[key] > 0) {
            keys[key] = 0;
            released[key] = true;
         }
         tapped[key] = false;
      }
   }

   static boolean keyPressed(int key) {
      return keys[key] == 1;
   }

   static boolean keyReleased(int key) {
      return released[key];
   }

   static void clearKeys() {
      for(int key = 0; key < keys.length; ++key) {
         keys[key] = 0;
         down[key] = false;
         tapped[key] = false;
         released[key] = false;
      }
   }

   static byte[] load(String name) {
      try {
         InputStream in = Engine.class.getResourceAsStream(name);
         byte[] buffer = new byte[4096];
         int length = 0;
         int read;
         while((read = in.read(buffer, length, buffer.length - length)) > 0) {
            length += read;
            if(length == buffer.length) {
               byte[] larger = new byte[buffer.length << 1];
               System.arraycopy(buffer, 0, larger, 0, length);
               buffer = larger;
            }
         }
         in.close();
         byte[] data = new byte[length];
         System.arraycopy(buffer, 0, data, 0, length);
         return data;
      } catch(Exception e) {
         throw new RuntimeException("missing resource " + name);
      }
   }

   static void freeMemory() {
      System.gc();
   }

   /**
    * lo inclusive, hi exclusive.
    */
   static int random(int lo, int hi) {
      if(hi <= lo) {
         return lo;
      }
      return lo + (generator.nextInt() >>> 1) % (hi - lo);
   }

   static int toFixed(int value) {
      return value << 10;
   }

   static int fromFixed(int value) {
      return value >> 10;
   }

   static int mul(int a, int b) {
      return (int) ((long) a * b >> 10);
   }

   static int div(int a, int b) {
      return (int) (((long) a << 10) / b);
   }

   static int degrees(int degrees) {
      return degrees * fullTurn / 360;
   }

   static int sin(int angle) {
      angle %= fullTurn;
      if(angle < 0) {
         angle += fullTurn;
      }
      if(angle <= quarterTurn) {
         return sines[angle];
      }
      if(angle <= halfTurn) {
         return sines[halfTurn - angle];
      }
      if(angle <= halfTurn + quarterTurn) {
         return -sines[angle - halfTurn];
      }
      return -sines[fullTurn - angle];
   }

   static int cos(int angle) {
      return sin(angle + quarterTurn);
   }

   static int tan(int angle) {
      int cosine = cos(angle);
      if(cosine == 0) {
         return sin(angle) > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
      }
      return div(sin(angle), cosine);
   }

   /**
    * Angle of the vector (x, y) measured from the x axis toward y, in -halfTurn..halfTurn.
    */
   static int atan2(int y, int x) {
      if(x == 0 && y == 0) {
         return 0;
      }
      long ax = Math.abs((long) x);
      long ay = Math.abs((long) y);
      // Binary search for the angle in 0..quarterTurn whose sine/cosine ratio matches ay/ax.
      int low = 0;
      int high = quarterTurn;
      while(low < high) {
         int mid = low + high >> 1;
         if((long) sines[mid] * ax < (long) sines[quarterTurn - mid] * ay) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }
      int angle = low;
      if(x < 0) {
         angle = halfTurn - angle;
      }
      return y < 0 ? -angle : angle;
   }

   static int sqrt(int value) {
      if(value <= 0) {
         return 0;
      }
      int root = (int) Math.sqrt(value);
      while(root * root > value) {
         --root;
      }
      return root;
   }

   static int abs(int value) {
      return value < 0 ? -value : value;
   }

   static int cap(int value, int max) {
      return value > max ? max : value;
   }

   /**
    * Drag units for a slope angle: one per whole degree, negative downhill.
    */
   static int grade(int slopeAngle) {
      return slopeAngle * 360 / fullTurn;
   }

   /**
    * Crossing of segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4): -1 or 1 (the side the second
    * segment comes from) with hitX/hitY set when they cross, 0 when they do not.
    */
   static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      long dx1 = x2 - x1;
      long dy1 = y2 - y1;
      long dx2 = x4 - x3;
      long dy2 = y4 - y3;
      long denominator = dx1 * dy2 - dy1 * dx2;
      if(denominator == 0) {
         return 0;
      }
      long t = (long) (x3 - x1) * dy2 - (long) (y3 - y1) * dx2;
      long u = (long) (x3 - x1) * dy1 - (long) (y3 - y1) * dx1;
      if(denominator < 0) {
         denominator = -denominator;
         t = -t;
         u = -u;
      }
      if(t < 0 || t > denominator || u < 0 || u > denominator) {
         return 0;
      }
      hitX = (int) (x1 + dx1 * t / denominator);
      hitY = (int) (y1 + dy1 * t / denominator);
      return dx1 * dy2 - dy1 * dx2 > 0 ? 1 : -1;
   }
}
