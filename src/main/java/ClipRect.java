/**
 * A rectangle fixed at construction and read through getters; the list screens use it to bound a
 * scrolling label and to test whether a tap falls inside.
 */
public final class ClipRect {
    private int x;
    private int y;
    private int width;
    private int height;

    public ClipRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges outside.
     */
    public final boolean contains(int px, int py) {
        // With x 10 and width 20, px 10 through 29 pass and 30 fails; the non-short-circuit & runs
        // every test, which has no side effects here.
        return px >= this.x & px < this.x + this.width & (py >= this.y & py < this.y + this.height);
    }
}
