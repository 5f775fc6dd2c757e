/*
 * Item type that passes its block and settings unchanged to the superclass constructor, adding
 * nothing else.
 */
package lorrizo.item;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;

public class TheModernJukeboxItem extends class_1747 {
  public TheModernJukeboxItem(class_2248 block, class_1792.class_1793 settings) {
    super(block, settings);
  }
}
