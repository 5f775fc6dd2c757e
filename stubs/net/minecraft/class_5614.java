// Stand-in for Minecraft 1.20.1's BlockEntityRendererFactory (client.render.block.entity.BlockEntityRendererFactory).
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    // Context
    class class_5615 {
        public class_5615() {
        }
    }
}
