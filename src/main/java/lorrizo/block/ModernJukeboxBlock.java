/*
 * Jukebox block that creates a ModernJukeboxBlockEntity at its position and, when used, opens the
 * jukebox screen through TheModernJukeboxClient on the client side only.
 */
package lorrizo.block;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import lorrizo.TheModernJukeboxClient;

// A plain Block keeps the MODEL render type
public class ModernJukeboxBlock extends class_2248 implements class_2343 {
    public ModernJukeboxBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new ModernJukeboxBlockEntity(pos, state);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // The screen opens only where world.field_9236 is true, the client side; the result is
        // SUCCESS there and CONSUME on the server.
        if (world.field_9236) {
            TheModernJukeboxClient.openScreen(pos);
        }
        return class_1269.method_29236(world.field_9236);
    }
}
