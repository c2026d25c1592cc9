package unnamed;

/**
 * A rectangle: an actor's hit or trigger box (relative to its foot point), a map trigger area or
 * a collision cell (map pixels). id is the event record index, -1 for boxes that fire nothing;
 * flag is the trigger's enabled state and kind its event type (1 runs on its own).
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id = -1;
    public boolean flag;
    public int kind;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Rect(int x, int y, int width, int height, int id) {
        set(x, y, width, height);
        this.id = id;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
