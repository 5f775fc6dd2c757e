// Stand-in for Minecraft 1.20.1's BlockEntityRendererFactories (client.render.block.entity.BlockEntityRendererFactories).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5616 {
    public static final Map<class_2591<?>, class_5614<?>> FACTORIES = new LinkedHashMap<>();

    private class_5616() {
    }

    // register
    public static <T extends class_2586> void method_32144(class_2591<? extends T> type, class_5614<T> factory) {
        FACTORIES.put(type, factory);
    }

    // A new renderer for block entities of this type, or null when none is registered.
    @SuppressWarnings("unchecked")
    public static class_827<class_2586> createRenderer(class_2591<?> type) {
        class_5614<?> factory = FACTORIES.get(type);
        return factory == null ? null : (class_827<class_2586>) factory.create(new class_5614.class_5615());
    }
}
