/*
 * Snow overlay of 50 flakes held in parallel coordinate arrays. Each paint first moves the flakes
 * and then draws them as white dots. The first call scatters them over the area; later calls drop
 * each flake 5 px with a sideways sway. A flake that leaves the area restarts at a random point
 * above the top.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SnowEffect {
    public int width;
    public int height;
    public int[] xs = new int[50];
    public int[] ys = new int[50];
    public int tick = 0;
    private Random random = new Random();

    public SnowEffect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        this.move();
        g.setColor(16777215);
        for (int i = 0; i < this.xs.length; ++i) {
            // Two of every five flakes are 2 px and the rest 4 px.
            int w = i % 5 < 2 ? 2 : 4;
            int h = i % 5 < 2 ? 2 : 4;
            g.fillArc(this.xs[i], this.ys[i], w, h, 0, 720);
        }
    }

    private void move() {
        int i;
        if (this.tick <= 0) {
            for (i = 0; i < this.xs.length; ++i) {
                this.xs[i] = this.randomInRange(0, this.width);
                this.ys[i] = this.randomInRange(0, this.height);
            }
            ++this.tick;
        } else {
            for (i = 0; i < this.xs.length; ++i) {
                // The lower bound of minus height lets respawned flakes start above the area and
                // fall into view.
                if (this.xs[i] >= 0 && this.xs[i] <= this.width && this.ys[i] >= -this.height && this.ys[i] <= this.height) {
                    this.ys[i] += 5;
                    // sway sideways depending on the fall position
                    if (this.ys[i] % 80 < 30) {
                        // Java's remainder is negative for negative ys, so flakes still above the
                        // top always take this branch and drift right.
                        ++this.xs[i];
                    } else if (this.ys[i] % 80 >= 30 && this.ys[i] % 80 <= 40) {
                        this.xs[i] -= 2;
                    } else if (this.ys[i] % 80 > 40 && this.ys[i] % 80 < 60) {
                        --this.xs[i];
                    } else {
                        ++this.xs[i];
                    }
                } else {
                    this.xs[i] = this.randomInRange(0, this.width);
                    this.ys[i] = -this.randomInRange(0, this.height);
                }
            }
        }
    }

    private int randomInRange(int min, int max) {
        // The unsigned shift makes the random value non-negative, so the result lies in min to max
        // inclusive; for example, (0, 240) gives 0 to 240.
        return (this.random.nextInt() >>> 1) % (max - min + 1) + min;
    }
}
