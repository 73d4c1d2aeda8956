package unnamed;

/**
 * Position, size, offset and frame counters for a sprite copy.
 */
final class ScreenRegion {
   short x;
   short y;
   short width;
   short height;
   short offsetX;
   short offsetY;
   int frameIndex;
   int frameCount;
   Sprite2 bitmap;

   ScreenRegion(BattleScene scene, Sprite2 source) {
      // A new Sprite2 is made from the source, and the scene argument is unused.
      this.bitmap = new Sprite2(source);
   }

   public final void setPosition(short x, short y) {
      this.x = x;
      this.y = y;
   }
}
