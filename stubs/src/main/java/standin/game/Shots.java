// Part of the stand-in game: the screenshots asked for, taken from the frame just drawn.
package standin.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

/** Reads each shot {@link Screenshot#grab} asked for back from the window's framebuffer (the main target's size,
 *  every downscale-th pixel) and writes it as a PNG under the game dir's {@code screenshots/}. */
final class Shots {
    private Shots() {}

    static void take() {
        for (Screenshot.Request r; (r = Screenshot.PENDING.poll()) != null; ) {
            int w = r.target().width, h = r.target().height, d = Math.max(1, r.downscale());
            ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, px);
            BufferedImage image = new BufferedImage(w / d, h / d, BufferedImage.TYPE_INT_RGB);
            // GL's rows run bottom up.
            for (int y = 0; y < h / d; y++) for (int x = 0; x < w / d; x++) {
                int i = ((h - 1 - y * d) * w + x * d) * 4;
                image.setRGB(x, y, (px.get(i) & 255) << 16 | (px.get(i + 1) & 255) << 8 | px.get(i + 2) & 255);
            }
            File file = new File(new File(r.gameDirectory(), "screenshots"), r.name());
            Component said;
            try {
                file.getParentFile().mkdirs();
                ImageIO.write(image, "png", file);
                said = Component.literal("Saved screenshot as " + r.name());
            } catch (IOException e) {
                said = Component.literal("Couldn't save screenshot: " + e.getMessage());
            }
            System.out.println("game: " + said.getString());
            r.done().accept(said);
        }
    }
}
