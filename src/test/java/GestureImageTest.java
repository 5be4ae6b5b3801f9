/*
 * Tests GestureDetector's sorting of press, hold and drag sequences, ColorBlender.alphaBlend and
 * GestureDetector.scaleImage. The headless phone is started once for the class. Each gesture check
 * builds a detector directly, not through the canvas, so only the detector's own state decides the
 * result.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GestureDetector's gestures and image scaling, and the colour blend the scaling rests on.
 */
public class GestureImageTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static int gesture(int... points) {
        GestureDetector detector = new GestureDetector(points[0], points[1]);
        // The final point is never dragged to; it is used only as the release point.
        for (int i = 2; i < points.length - 2; i += 2) {
            detector.trackDrag(points[i], points[i + 1]);
        }
        detector.handlePointer(points[points.length - 2], points[points.length - 1]);
        return detector.getGesture();
    }

    @Test
    public void pressesAndDragsBecomeGestures() throws Exception {
        assertEquals(1, gesture(50, 50, 60, 60));
        GestureDetector held = new GestureDetector(50, 50);
        // Moving the private pressTime back 600 ms makes the press look held without waiting.
        Phone.set(held, "pressTime", System.currentTimeMillis() - 600);
        held.handlePointer(50, 50);
        assertEquals(2, held.getGesture());
        // Three-point paths go one way along an axis with slight drift; the longer ones trace
        // closed loops in either direction and an L shape.
        assertEquals(3, gesture(50, 150, 50, 100, 55, 60));
        assertEquals(4, gesture(50, 60, 50, 100, 45, 150));
        assertEquals(5, gesture(150, 50, 100, 50, 60, 55));
        assertEquals(6, gesture(60, 50, 100, 50, 150, 45));
        assertEquals(7, gesture(80, 60, 120, 100, 80, 140, 40, 100, 80, 60));
        assertEquals(8, gesture(80, 60, 40, 100, 80, 140, 120, 100, 80, 60));
        assertEquals(9, gesture(40, 60, 40, 100, 40, 130, 80, 130, 110, 130));
        assertEquals(9, gesture(80, 60, 40, 100, 80, 140, 40, 100, 80, 60));
    }

    @Test
    public void alphaWeighsTheFirstColourAndTheRestTheSecond() {
        assertEquals(0x007F007E, ColorBlender.alphaBlend(0x00FF0000, 0x000000FF, 128));
        assertEquals(0xFEFEFEFE, ColorBlender.alphaBlend(0xFFFFFFFF, 0, 255));
        // Equal colours still come back one below 0xFF in each channel that was set.
        assertEquals(0x00FE00FE, ColorBlender.alphaBlend(0x00FF00FF, 0x00FF00FF, 0x3FF));
    }

    @Test
    public void scalingHalvesLargeImagesThenInterpolates() {
        int[] pixels = new int[16 * 8];
        for (int i = 0; i < pixels.length; ++i) {
            // Columns 0 to 7 are opaque red and 8 to 15 opaque blue.
            pixels[i] = i % 16 < 8 ? 0xFFFF0000 : 0xFF0000FF;
        }
        Image source = Image.createRGBImage(pixels, 16, 8, true);
        // Asking for the image's own size returns that same Image.
        assertSame(source, GestureDetector.scaleImage(source, 16, 8, true, true));
        Image scaled = GestureDetector.scaleImage(source, 5, 2, true, true);
        assertEquals(5, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
        int[] row = new int[5];
        scaled.getRGB(row, 0, 5, 0, 1, 5, 1);
        assertEquals(0xFE0000, row[0] & 0xFFFFFF);
        // The middle pixel of the second row mixes both halves, while the end pixels keep one
        // colour each.
        assertEquals(0xCB0032, row[2] & 0xFFFFFF);
        assertEquals(0x0000FE, row[4] & 0xFFFFFF);
    }
}
