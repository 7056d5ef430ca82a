/**
 * A puffing smoke bubble: two frames of a bank, frame and frame + step, swapped while it is
 * updated.
 */
final class Bubble extends Sprite {
   static final int puffTime = 150;
   private int firstFrame;
   private int step;
   private int frame;
   private int puff;
   private int elapsed;

   Bubble(int[][][] frames, int x, int y) {
      super(frames, x, y);
   }

   /**
    * The bubble's frames start at bank frame firstFrame; step separates a frame from its puff.
    */
   void configure(int firstFrame, int step) {
      this.firstFrame = firstFrame;
      this.step = step;
   }

   void setFrame(int frame) {
      this.frame = frame;
   }

   void update(int dt) {
      if((this.elapsed += dt) >= puffTime) {
         this.elapsed -= puffTime;
         this.puff ^= 1;
      }
   }

   void draw() {
      this.draw(Engine.graphics, this.firstFrame + this.frame + this.puff * this.step, this.x, this.y, 0);
   }
}
