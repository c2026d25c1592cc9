package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one .ani file (see Resource). The data is shared through ResourceCache; each Animation
 * keeps only the current frame of every action. Drawing never advances a frame.
 */
public final class Animation {

   // wrap to the first frame after the last one instead of staying on it
   public boolean loop;
   private String aniPath;
   private Resource res;
   private int[] frame;

   public Animation(String aniPath, String imageDir) {
      this.aniPath = aniPath;
      res = ResourceCache.acquire(aniPath, imageDir);
      frame = new int[res.frames.length];
   }

   /** Advances action by one frame; on the last frame it wraps if loop is set, else stays. */
   public void play(int action) {
      if (action >= frame.length) {
         return;
      }
      if (frame[action] < res.frames[action].length - 1) {
         ++frame[action];
      } else if (loop) {
         frame[action] = 0;
      }
   }

   public void play(int action, int index) {
      if (action < frame.length) {
         frame[action] = index;
      }
   }

   /** True when action is on its last frame, i.e. it has finished. */
   public boolean isFinished(int action) {
      return action >= frame.length || frame[action] >= res.frames[action].length - 1;
   }

   public int frameIndex(int action) {
      return action < frame.length ? frame[action] : 0;
   }

   public int frameCount(int action) {
      return action < frame.length ? res.frames[action].length : 0;
   }

   /** Draws the current frame of action with its origin at (x, y), mirrored when flipH is set. */
   public void draw(Graphics g, int action, int x, int y, boolean flipH) {
      if (action >= frame.length || frame[action] >= res.frames[action].length) {
         return;
      }
      int[] p = res.frames[action][frame[action]];
      for (int i = 0; i < p.length; i += 8) {
         int t = p[i + 7];
         int dx = p[i + 5];
         if (flipH) {
            // width on screen: rotations by 90 or 270 (transforms 4..7) swap width and height
            dx = -dx - (t < 4 ? p[i + 3] : p[i + 4]);
            t ^= t < 4 ? 2 : 1;
         }
         ImageUtil.drawRegion(g, res.images[p[i]], p[i + 1], p[i + 2], p[i + 3], p[i + 4], t, x + dx, y + p[i + 6], Graphics.TOP | Graphics.LEFT);
      }
   }

   public void release() {
      ResourceCache.release(aniPath);
      res = null;
   }
}
