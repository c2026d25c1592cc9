package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The shared data of one .ani file: its images and, per action, its frames. ResourceCache loads
 * it once per path and counts the Animations that use it.
 *
 * The .ani file is UTF-8 text, one command a line; blank lines and lines starting with # are
 * skipped, words are separated by spaces or tabs:
 *
 *   image NAME                      the next image (index 0, 1, ...), NAME resolved against imageDir
 *   action                          starts the next action (index 0, 1, ...)
 *   frame                           starts the next frame of the current action
 *   part IMG SX SY SW SH DX DY [T]  draws region SX,SY,SW,SH of image IMG with its top-left corner
 *                                   at origin + (DX, DY), transformed by Sprite transform T (default 0)
 *
 * A frame may hold any number of parts, or none. Example (a 16x24 figure standing on its origin):
 *
 *   image hero.ps
 *   action
 *   frame
 *   part 0 0 0 16 24 -8 -24
 */
public final class Resource {

   public Image[] images;
   // frames[action][frame] holds the parts of one frame, 8 ints each: img, sx, sy, sw, sh, dx, dy, t
   public int[][][] frames;

   public static Resource load(String aniPath, String imageDir) {
      Resource res = new Resource();
      Vector images = new Vector();
      Vector actions = new Vector();
      Vector frames = null;
      Vector parts = null;
      String text = ImageUtil.readText(aniPath);
      int pos = 0;
      while (pos < text.length()) {
         int end = text.indexOf('\n', pos);
         if (end < 0) {
            end = text.length();
         }
         String[] w = words(text.substring(pos, end));
         pos = end + 1;
         if (w.length == 0 || w[0].startsWith("#")) {
            continue;
         }
         if (w[0].equals("image")) {
            images.addElement(ImageUtil.loadImage(imageDir + w[1]));
         } else if (w[0].equals("action")) {
            frames = new Vector();
            actions.addElement(frames);
            parts = null;
         } else if (w[0].equals("frame")) {
            parts = new Vector();
            frames.addElement(parts);
         } else if (w[0].equals("part")) {
            int[] part = new int[8];
            for (int i = 1; i < w.length && i <= 8; i++) {
               part[i - 1] = Integer.parseInt(w[i]);
            }
            parts.addElement(part);
         }
      }
      res.images = new Image[images.size()];
      images.copyInto(res.images);
      res.frames = new int[actions.size()][][];
      for (int a = 0; a < res.frames.length; a++) {
         frames = (Vector) actions.elementAt(a);
         res.frames[a] = new int[frames.size()][];
         for (int f = 0; f < res.frames[a].length; f++) {
            parts = (Vector) frames.elementAt(f);
            int[] flat = new int[parts.size() * 8];
            for (int p = 0; p < parts.size(); p++) {
               System.arraycopy((int[]) parts.elementAt(p), 0, flat, p * 8, 8);
            }
            res.frames[a][f] = flat;
         }
      }
      return res;
   }

   /**
    * The blank-separated words of a line; MapLoader splits its lines the same way.
    */
   static String[] words(String line) {
      Vector v = new Vector();
      int start = -1;
      for (int i = 0; i <= line.length(); i++) {
         char c = i < line.length() ? line.charAt(i) : ' ';
         if (c == ' ' || c == '\t' || c == '\r') {
            if (start >= 0) {
               v.addElement(line.substring(start, i));
               start = -1;
            }
         } else if (start < 0) {
            start = i;
         }
      }
      String[] w = new String[v.size()];
      v.copyInto(w);
      return w;
   }
}
