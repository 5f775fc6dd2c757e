// Stand-in for Minecraft 1.20.1's VertexConsumerProvider (client.render.VertexConsumerProvider).
package net.minecraft;

public interface class_4597 {
}
