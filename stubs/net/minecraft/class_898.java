// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher (client.render.entity.EntityRenderDispatcher).
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    // getRotation: the camera's rotation; the stand-in camera is unrotated
    public Quaternionf method_24197() {
        return new Quaternionf();
    }
}
