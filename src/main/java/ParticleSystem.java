import javax.microedition.lcdui.Graphics;

/**
 * A burst of particles that runs for its time and then sets finished: type 0 the boost flame
 * behind a car, other types a ring flying out from the point.
 */
final class ParticleSystem {
   private static final int[] colours = {0xffa020, 0xffffff, 0xffff00, 0xffe040};
   int type;
   boolean finished;
   private int time;
   private int count;
   private int elapsed;

   ParticleSystem(int type, int time, int count) {
      this.type = type;
      this.time = time;
      this.count = count;
   }

   void update(int dt) {
      if((this.elapsed += dt) >= this.time) {
         this.elapsed = this.time;
         this.finished = true;
      }
   }

   /**
    * Particles spread from (x, y) as the effect ages, scaled by scale (toFixed scale), mirrored
    * when flip is 1.
    */
   void draw(int x, int y, int scale, int flip) {
      if(this.finished) {
         return;
      }
      Graphics g = Engine.graphics;
      g.setColor(colours[this.type & 3]);
      int particles = this.count * 8;
      int age = Engine.toFixed(this.elapsed) / this.time;
      for(int i = 0; i < particles; ++i) {
         int angle = i * Engine.fullTurn / particles + Engine.ticks * 37 * (i + 1);
         int reach = Engine.fromFixed(Engine.fromFixed((20 + (i * 7 & 15)) * age) * scale);
         int px = Engine.fromFixed(Engine.cos(angle) * reach);
         int py = Engine.fromFixed(Engine.sin(angle) * reach);
         if(this.type == 0) {
            // The flame streams back and down from the exhaust.
            px >>= 1;
            py = Engine.abs(py);
         }
         if(flip == 1) {
            px = -px;
         }
         int size = 4 - (age >> 8);
         g.fillRect(x + px - (size >> 1), y + py - (size >> 1), size, size);
      }
   }
}
