/*
 * Classifies one pointer stroke into a numbered gesture, and also scales images. The two-argument
 * constructor records the press point and time. trackDrag is then fed each move and builds up
 * direction bits in flags, bounding-box extremes and an ordered list of diagonal corners.
 * handlePointer, called with the release point, runs one last trackDrag and turns that state into
 * the code getGesture returns. scaleImage does not use the stroke state: it halves the image with
 * quadSampleImage while the result stays above twice the target, then finishes with
 * scaleSampleImage.
 */
import javax.microedition.lcdui.Image;

public class GestureDetector
{
    private int startX;
    private int startY;
    private int lastX;
    private int lastY;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Taken at construction; handlePointer compares it with the release time to tell a short tap
     * (1) from a hold over 500 ms (2).
     */
    private long pressTime;
    /**
     * Stays 0 until handlePointer sets it; a 0 left after classification becomes 9.
     */
    private int gesture;
    /**
     * OR of every non-zero step code from trackDrag: 32 and 16 for x decreasing and increasing,
     * 128 and 64 for y decreasing and increasing, plus the corner bits 1, 2, 4 and 8.
     */
    private int flags;
    /**
     * Up to four distinct corner codes in the order first seen; only the two-argument constructor
     * allocates it.
     */
    private int[] gestures;
    private int gestureCount;
    /**
     * Static, so all instances share the distance of the last classified swipe; it is positive in
     * the swipe's own direction.
     */
    private static int dragOffset;

    public GestureDetector()
    {
    }

    public GestureDetector(int x, int y)
    {
        gestures = new int[4];
        pressTime = System.currentTimeMillis();
        lastX = x;
        maxX = x;
        minX = x;
        startX = x;
        lastY = y;
        maxY = y;
        minY = y;
        startY = y;
    }

    /**
     * A move counts only when it is more than 32 pixels from the last accepted point on an axis,
     * and lastX or lastY advance only then, so slow drags build up until they cross the threshold.
     * Example: from lastX 100, x 140 gives dx 40, code 16, and lastX becomes 140; x 120 next gives
     * dx -20 and is ignored.
     */
    public void trackDrag(int x, int y)
    {
        int n = 0;
        final int dx = x - lastX;
        final int dy = y - lastY;
        switch (dx < -32 ? 32 : (dx > 32 ? 16 : 0))
        {
            case 32:
                lastX = x;
                if (x < minX)
                {
                    minX = x;
                }
                n = 32;
                break;
            case 16:
                lastX = x;
                if (x > maxX)
                {
                    maxX = x;
                }
                n = 16;
                break;
        }
        switch (dy < -32 ? 128 : (dy > 32 ? 64 : 0))
        {
            case 128:
                lastY = y;
                if (y < minY)
                {
                    minY = y;
                }
                n |= 0x80;
                break;
            case 64:
                lastY = y;
                if (y > maxY)
                {
                    maxY = y;
                }
                n |= 0x40;
                break;
        }
        // Diagonal steps map to corners: 80 (y and x increasing) to 1, 96 (y increasing, x
        // decreasing) to 2, 160 (both decreasing) to 4, 144 (y decreasing, x increasing) to 8.
        // Corners 4 and 8 are recorded only after some other corner, so a sequence cannot start
        // with them, but their bits still reach flags.
        switch (n)
        {
            case 144:
                n |= 0x8;
                if (gestureCount > 0)
                {
                    addGesture(8);
                    break;
                }
                break;
            case 80:
                n |= 0x1;
                addGesture(1);
                break;
            case 96:
                n |= 0x2;
                addGesture(2);
                break;
            case 160:
                n |= 0x4;
                if (gestureCount > 0)
                {
                    addGesture(4);
                    break;
                }
                break;
        }
        if (n != 0)
        {
            flags |= n;
        }
    }

    /**
     * Must be given the release point; the final trackDrag catches a last move over the threshold
     * before classification.
     */
    public void handlePointer(int x, int y)
    {
        this.trackDrag(x, y);
        // No step ever crossed the threshold, so the stroke is a tap.
        if (flags == 0)
        {
            if (System.currentTimeMillis() > pressTime + 500L)
            {
                gesture = 2;
            }
            else
            {
                gesture = 1;
            }
        }
        else
        {
            // All four direction bits set means a loop; only the exact corner orders 1,2,4,8 and
            // 2,1,8,4 give 7 and 8, and any other order ends as 9.
            switch (flags & 0xF0)
            {
                case 240:
                    if (matchesSequence(new int[] {
                            1, 2, 4, 8
                    }))
                    {
                        gesture = 7;
                        break;
                    }
                    if (matchesSequence(new int[] {
                            2, 1, 8, 4
                    }))
                    {
                        gesture = 8;
                        break;
                    }
                    break;
                default:
                    // Otherwise a swipe needs exactly one direction bit on the larger span's axis.
                    // The four tests exclude each other, and equal spans match none, so the result
                    // falls to 9. Example: press at (50,200), release at (55,90) in one move:
                    // spanX 0, spanY 110, gesture 3, dragOffset 110.
                    final int spanX = maxX - minX;
                    final int spanY = maxY - minY;
                    if ((flags & 128) != 0 && (flags & 0x40) == 0 && spanY > spanX)
                    {
                        gesture = 3;
                        dragOffset = startY - lastY;
                    }
                    if ((flags & 0x40) != 0 && (flags & 0x80) == 0 && spanY > spanX)
                    {
                        gesture = 4;
                        dragOffset = lastY - startY;
                    }
                    if ((flags & 0x20) != 0 && (flags & 0x10) == 0 && spanX > spanY)
                    {
                        gesture = 5;
                        dragOffset = startX - lastX;
                    }
                    if ((flags & 0x10) != 0 && (flags & 0x20) == 0 && spanX > spanY)
                    {
                        gesture = 6;
                        dragOffset = lastX - startX;
                    }
                    break;
            }
        }
        if (gesture == 0)
        {
            gesture = 9;
        }
    }

    public int getGesture()
    {
        return gesture;
    }

    /**
     * Returns the same object when the sizes already match. Halving runs only while both
     * dimensions exceed double the target, and w and h follow quadSampleImage's integer halving.
     * Example: 400x300 to 100x80 halves once to 200x150 (200 is not above 200), then bilinear
     * sampling produces 100x80.
     */
    public static Image scaleImage(Image srcImg, int destW, int destH, boolean alphaBlend, boolean grayscale)
    {
        int w = srcImg.getWidth();
        int h = srcImg.getHeight();
        if (destW == w && destH == h)
        {
            return srcImg;
        }
        while (w > destW << 1 && h > destH << 1)
        {
            srcImg = quadSampleImage(srcImg);
            w /= 2;
            h /= 2;
        }
        return scaleSampleImage(srcImg, w, h, new int[destW * destH], destW, destH);
    }

    /**
     * Ignores a corner already recorded and any beyond the fourth, so gestures keeps first-visit
     * order; each accepted corner is also printed to standard output.
     */
    private void addGesture(int corner)
    {
        boolean seen = false;
        for (int k = 0; k < gestureCount; ++k)
        {
            if (gestures[k] == corner)
            {
                seen = true;
            }
        }
        if (!seen && gestureCount < gestures.length)
        {
            System.out.println(gestureCount + ": " + corner);
            gestures[gestureCount] = corner;
            ++gestureCount;
        }
    }

    /**
     * True only when exactly as many corners were recorded as the sequence holds and each one
     * matches in order.
     */
    private boolean matchesSequence(int[] sequence)
    {
        if (gestureCount == sequence.length)
        {
            boolean result = true;
            for (int j = 0; j < gestureCount; ++j)
            {
                if (gestures[j] != sequence[j])
                {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Box-filters each 2x2 block into one pixel, reading two source rows per output row. With odd
     * sizes the last column or row is dropped, e.g. 201x151 gives 100x75.
     */
    private static Image quadSampleImage(Image origImg)
    {
        int w = origImg.getWidth();
        int h = origImg.getHeight();
        int newW = w / 2;
        int newH = h / 2;
        int[] filtered = new int[newW * newH];
        int[] origArray = new int[w * 2];
        int i = 0;
        for (int j = 0; j < newH; ++j)
        {
            origImg.getRGB(origArray, 0, w, 0, j * 2, w, 2);
            int offset = 0;
            // p1, p2 and p3 index the right, lower and lower-right neighbours of offset in the
            // two-row buffer; all advance by two per output pixel.
            int p1 = 1;
            int p2 = w;
            int p3 = w + 1;
            for (int k = 0; k < newW; ++k)
            {
                int topLeft = origArray[offset];
                int topRight = origArray[p1];
                int bottomLeft = origArray[p2];
                int bottomRight = origArray[p3];
                // red and blue are averaged together, alpha and green separately
                int pixel = (topLeft & 0x00FF00FF) + (topRight & 0x00FF00FF) + (bottomLeft & 0x00FF00FF) + (bottomRight & 0x00FF00FF) >> 2 & 0x00FF00FF
                        | ((topLeft & ~0x00FF00FF) >>> 2) + ((topRight & ~0x00FF00FF) >>> 2) + ((bottomLeft & ~0x00FF00FF) >>> 2)
                        + ((bottomRight & ~0x00FF00FF) >>> 2) & ~0x00FF00FF;
                // Each masked channel sum fits in its gap, since 4 x 255 = 1020 needs 10 bits.
                // Alpha and green are shifted right by two before summing so the alpha sum fits in
                // 32 bits, and the final mask drops bits that spilled across. Example: blue 10,
                // 20, 30, 40 sums to 100 and averages to 25.
                filtered[i++] = pixel;
                offset += 2;
                p1 += 2;
                p2 += 2;
                p3 += 2;
            }
        }
        // createRGBImage with processAlpha true keeps the averaged alpha channel.
        return Image.createImage(Image.createRGBImage(filtered, newW, newH, true));
    }

    /**
     * Bilinear resampling in 8-bit fixed point: each destination row and column maps to a source
     * position whose integer part picks the first sample and whose low 8 bits weight the next.
     * Example: srcH 150, destH 80, j 1 gives fy 480, so row 1 with fraction 224. newRgb must hold
     * destW*destH entries and is filled row by row.
     */
    private static Image scaleSampleImage(Image origImg, int srcW, int srcH, int[] newRgb, int destW, int destH)
    {
        int[] one = new int[srcW];
        int[] two = new int[srcW];
        int i = 0;
        for (int j = 0; j < destH; ++j)
        {
            int fy = j * srcH << 8;
            fy /= destH;
            int oy1 = fy >> 8;
            int fv1 = fy & 0xFF;
            int oy2 = oy1 + 1;
            // The last source row has no next row, so it is clamped and its fraction zeroed;
            // columns are handled the same way below.
            if (oy2 >= srcH)
            {
                oy2 = srcH - 1;
                fv1 = 0;
            }
            origImg.getRGB(one, 0, srcW, 0, oy1, srcW, 1);
            // The second row is fetched only when it gets a non-zero weight.
            if (fv1 != 0)
            {
                origImg.getRGB(two, 0, srcW, 0, oy2, srcW, 1);
            }
            for (int k = 0; k < destW; ++k)
            {
                int fx = k * srcW << 8;
                fx /= destW;
                int ox1 = fx >> 8;
                int fu1 = fx & 0xFF;
                int ox2 = ox1 + 1;
                if (ox2 >= srcW)
                {
                    ox2 = srcW - 1;
                    fu1 = 0;
                }
                int O1;
                int O2;
                // With a zero vertical fraction only the first row is used. Otherwise each of the
                // two columns is first blended vertically, with the lower-row sample passed first
                // and fv1 as the weight, and the two results are then blended horizontally by fu1.
                if (fv1 == 0)
                {
                    O1 = one[ox1];
                    O2 = one[ox2];
                }
                else
                {
                    int Q11 = one[ox1];
                    int Q12 = two[ox1];
                    int Q21 = one[ox2];
                    int Q22 = two[ox2];
                    O1 = ColorBlender.alphaBlend(Q12, Q11, fv1);
                    O2 = ColorBlender.alphaBlend(Q22, Q21, fv1);
                }
                int O = ColorBlender.alphaBlend(O2, O1, fu1);
                newRgb[i++] = O;
            }
        }
        return Image.createImage(Image.createRGBImage(newRgb, destW, destH, true));
    }
}
