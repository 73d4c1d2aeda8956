/*
 * Holds a label string with an int value and count; the scene argument is ignored.
 */
package unnamed;

final class LabelItem {
   int value;
   int count;
   String label;

   public LabelItem(MapScene scene, String label, int value, int count) {
      this.label = label;
      this.value = value;
      this.count = count;
   }
}
