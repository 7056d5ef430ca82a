import javax.microedition.lcdui.Graphics;

/**
 * A sprite bank from the race data: frames[0] holds each frame's {width, height, anchor x,
 * anchor y, then x and y of its points relative to the anchor}, frames[1] the animations as lists
 * of frame numbers, frames[2][0][0] the bank's colour. The art is missing, so every frame is
 * drawn as a blank rectangle of its size in that colour.
 */
class Sprite {
   static final int frameDelay = 80;
   int[][][] frames;
   int x;
   int y;
   int flip;
   private int animation;
   private int animationFrame;
   private int loops;
   private boolean playing;
   private int elapsed;

   Sprite(int[][][] frames, int x, int y) {
      this.frames = frames;
      this.x = x;
      this.y = y;
   }

   /**
    * Plays animation from its first frame; loops 0 repeats it for ever, otherwise it stops on its
    * last frame after that many runs.
    */
   final void setAnimation(int animation, int loops) {
      this.animation = animation;
      this.loops = loops;
      this.animationFrame = 0;
      this.elapsed = 0;
   }

   final void setPlaying(boolean playing) {
      this.playing = playing;
   }

   void update(int dt) {
      if(!this.playing) {
         return;
      }
      this.elapsed += dt;
      while(this.playing && this.elapsed >= frameDelay) {
         this.elapsed -= frameDelay;
         if(++this.animationFrame >= this.frameCount(this.animation)) {
            if(this.loops == 1) {
               this.animationFrame = this.frameCount(this.animation) - 1;
               this.playing = false;
            } else {
               if(this.loops > 1) {
                  --this.loops;
               }
               this.animationFrame = 0;
            }
         }
      }
   }

   /**
    * The frame number the animation shows now.
    */
   final int currentFrame() {
      return this.frames[1][this.animation][this.animationFrame];
   }

   final void draw(Graphics g, int frame, int x, int y, int flip) {
      int[] info = this.frames[0][frame];
      int anchorX = flip == 1 ? info[0] - info[2] : info[2];
      box(g, this.frames[2][0][0], x - anchorX, y - info[3], info[0], info[1]);
   }

   final void draw(Graphics g, int frame, int x, int y) {
      this.draw(g, frame, x, y, 0);
   }

   final void drawAt(Graphics g, int frame, int x, int y) {
      this.draw(g, frame, x, y, this.flip);
   }

   final void drawAnimFrame(Graphics g, int animation, int frame, int x, int y, int flip) {
      this.draw(g, this.frames[1][animation][frame], x, y, flip);
   }

   final int frameWidth(int frame) {
      return this.frames[0][frame][0];
   }

   final int frameCount(int animation) {
      return this.frames[1][animation].length;
   }

   final int pointX(int frame, int point) {
      int[] info = this.frames[0][frame];
      return 4 + (point << 1) < info.length ? info[4 + (point << 1)] : 0;
   }

   final int pointY(int frame, int point) {
      int[] info = this.frames[0][frame];
      return 5 + (point << 1) < info.length ? info[5 + (point << 1)] : 0;
   }

   /**
    * The placeholder art: a filled rectangle with a dark outline so that frames drawn over each
    * other stay apart.
    */
   static void box(Graphics g, int colour, int x, int y, int width, int height) {
      g.setColor(colour);
      g.fillRect(x, y, width, height);
      if(width > 2 && height > 2) {
         g.setColor(0);
         g.drawRect(x, y, width - 1, height - 1);
      }
   }
}
