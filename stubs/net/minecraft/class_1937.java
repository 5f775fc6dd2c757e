// Stand-in for Minecraft 1.20.1's World (world.World): block states and block entities per position.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1937 {
    public static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(
        class_5321.<class_1937>ofRegistry(new class_2960("minecraft", "dimension")), new class_2960("minecraft", "overworld"));
    private static final class_2680 AIR = new class_2248(class_4970.class_2251.method_9637()).method_9564();

    public final boolean field_9236;
    protected final Map<class_2338, class_2680> states = new LinkedHashMap<>();
    protected final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    protected long time;

    protected class_1937(boolean isClient) {
        this.field_9236 = isClient;
    }

    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, AIR);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public Map<class_2338, class_2586> blockEntities() {
        return blockEntities;
    }

    /**
     * Empty here; in Minecraft this notifies the world's listeners of the block change.
     */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    public long method_8510() {
        return time;
    }

    /**
     * Fixed to the overworld key for every world, whatever dimension it stands for.
     */
    public class_5321<class_1937> method_27983() {
        return OVERWORLD;
    }

    // A block placed with a block entity gets it from the block
    public void setBlockState(class_2338 pos, class_2680 state) {
        removeBlock(pos);
        states.put(pos, state);
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 blockEntity = provider.method_10123(pos, state);
            if (blockEntity != null) {
                blockEntity.setWorld(this);
                blockEntities.put(pos, blockEntity);
            }
        }
    }

    public void removeBlock(class_2338 pos) {
        states.remove(pos);
        class_2586 blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.method_11012();
        }
    }
}
