/*
 * Draws the LABEL text floating above a jukebox block entity, facing the camera, when the entity
 * has its label enabled. The matrix stack is pushed, translated, rotated and scaled, then the text
 * is drawn at full brightness and the stack is popped.
 */
package lorrizo.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_827;
import net.minecraft.class_898;

import org.joml.Matrix4f;

import lorrizo.block.ModernJukeboxBlockEntity;

@Environment(EnvType.CLIENT)
public class ModernJukeboxBlockEntityRenderer implements class_827<ModernJukeboxBlockEntity> {

    private static final class_2561 LABEL = class_2561.method_43470("Media Player");
    private static final int NEON_BLUE = 0xE5FF;

    public ModernJukeboxBlockEntityRenderer(class_5614.class_5615 context) {}

    @Override
    public void method_3569(ModernJukeboxBlockEntity blockEntity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        // Without a client or a loaded world there is nothing to draw, so rendering stops before
        // the matrix stack is touched.
        if (client == null || client.field_1687 == null) return;



        // === 3D LABEL ABOVE THE JUKEBOX ===
        if (!blockEntity.isLabelEnabled()) return;
        class_327 textRenderer = client.field_1772;
        class_898 dispatcher = client.method_1561();

        // Both returns above come before this push, so it always pairs with the pop at the end.
        matrices.method_22903();

        // Position: above the jukebox
        matrices.method_22904(0.5, 1.35, 0.5);

        // Face the camera
        matrices.method_22907(dispatcher.method_24197());
        // Negative x and y flip the glyphs so they read upright and unmirrored, and each text unit
        // becomes 0.0125 of a block.
        matrices.method_22905(-0.0125f, -0.0125f, 0.0125f);

        // Get the affine matrix for text rendering
        Matrix4f matrix = matrices.method_23760().method_23761();

        // Center the text
        float x = -textRenderer.method_27525(LABEL) / 2f;
        float y = 0;

        textRenderer.method_30882(
            LABEL,
            x,
            y,
            NEON_BLUE,
            false,
            matrix,
            vertexConsumers,
            class_327.class_6415.field_33994,
            0,
            15728880 // full brightness
        );

        matrices.method_22909();
    }
}
