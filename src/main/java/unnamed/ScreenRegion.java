package unnamed;

/**
 * Position, size, offset and frame counters for a sprite copy.
 */
final class ScreenRegion {
   short x;
   short y;
   short arcX;
   short arcY;
   short stepX;
   short stepY;
   int bulletStage;
   int frameCount;
   AnimSprite bitmap;

   ScreenRegion(BattleScene scene, AnimSprite source) {
      // A new AnimSprite is made from the source, and the scene argument is unused.
      this.bitmap = new AnimSprite(source);
   }

   public final void setPosition(short x, short y) {
      this.x = x;
      this.y = y;
   }
}
