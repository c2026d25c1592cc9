package unnamed;

import java.util.Vector;

/**
 * Reads a .map file into StageData for TileMapView.
 *
 * The .map file is UTF-8 text, one command a line; blank lines and lines starting with # are
 * skipped, words are separated by spaces or tabs. Numbers are decimal; coordinates of cells and
 * the map size are pixels, COL and ROW count tiles.
 *
 *   size MAPW MAPH TILEW TILEH         map size and tile size (tile sizes below 128)
 *   image ID NAME                      a tileset image; NAME is loaded as the view's prefix + NAME
 *   region ID IMAGE SX SY W H MIRROR TURNS
 *                                      tile ID (1..127; 0 is an empty cell) = the area SX,SY,W,H
 *                                      of image IMAGE, mirrored when MIRROR is 1, then turned
 *                                      TURNS quarters (ImageUtil.toTransform)
 *   layer TYPE                         starts the next layer. Layer 0 is the ground grid (only
 *                                      tiles exactly one tile in size are drawn); the first layer
 *                                      of TYPE 2 is the divider: the layers before it are drawn
 *                                      under the sprites, it is not drawn, the ones after it are
 *                                      drawn over the sprites
 *   tiles COL ROW ID [ID ...]          puts tiles in the current layer at COL, COL+1, ... on ROW
 *                                      (COL and ROW 0..127); ID 0 leaves that cell empty
 *   overlay COL ROW ID                 a tile of the overlay, drawn after the ground
 *   cells                              starts the next group of collision rectangles
 *   cell X Y W H                       a collision rectangle of the current group; the hero
 *                                      cannot walk into it
 *
 * Example (a 240x320 map of 16-pixel tiles; grass on the top row, which is a wall):
 *
 *   size 240 320 16 16
 *   image 0 tiles.ps
 *   region 1 0 0 0 16 16 0 0
 *   layer 0
 *   tiles 0 0 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1
 *   layer 2
 *   cells
 *   cell 0 0 240 16
 */
public final class MapLoader {

    public static StageData load(String path) {
        StageData data = new StageData();
        Vector imageIds = new Vector(), names = new Vector(), regions = new Vector();
        Vector types = new Vector(), layers = new Vector(), overlay = new Vector();
        Vector groups = new Vector();
        Vector layer = null, group = null;
        String text = ImageUtil.readText(path);
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0)
                end = text.length();
            String[] w = Resource.words(text.substring(pos, end));
            pos = end + 1;
            if (w.length == 0 || w[0].startsWith("#"))
                continue;
            if (w[0].equals("size")) {
                data.mapWidth = (short) Integer.parseInt(w[1]);
                data.mapHeight = (short) Integer.parseInt(w[2]);
                data.tileWidth = (byte) Integer.parseInt(w[3]);
                data.tileHeight = (byte) Integer.parseInt(w[4]);
            } else if (w[0].equals("image")) {
                imageIds.addElement(w[1]);
                names.addElement(w[2]);
            } else if (w[0].equals("region")) {
                short[] row = new short[8];
                for (int i = 0; i < 8; i++)
                    row[i] = (short) Integer.parseInt(w[i + 1]);
                regions.addElement(row);
            } else if (w[0].equals("layer")) {
                types.addElement(w[1]);
                layer = new Vector();
                layers.addElement(layer);
            } else if (w[0].equals("tiles")) {
                int col = Integer.parseInt(w[1]);
                for (int i = 3; i < w.length; i++, col++) {
                    if (!w[i].equals("0"))
                        layer.addElement(new int[] {col, Integer.parseInt(w[2]), Integer.parseInt(w[i])});
                }
            } else if (w[0].equals("overlay")) {
                overlay.addElement(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])});
            } else if (w[0].equals("cells")) {
                group = new Vector();
                groups.addElement(group);
            } else if (w[0].equals("cell")) {
                group.addElement(new Rect(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            }
        }
        data.imageIds = new byte[imageIds.size()];
        data.names = new String[names.size()];
        for (int i = 0; i < data.names.length; i++) {
            data.imageIds[i] = (byte) Integer.parseInt((String) imageIds.elementAt(i));
            data.names[i] = (String) names.elementAt(i);
        }
        data.regions = new short[regions.size()][];
        regions.copyInto(data.regions);
        data.layerTypes = new byte[types.size()];
        data.layers = new byte[layers.size()][];
        for (int l = 0; l < data.layers.length; l++) {
            data.layerTypes[l] = (byte) Integer.parseInt((String) types.elementAt(l));
            layer = (Vector) layers.elementAt(l);
            data.layers[l] = new byte[layer.size() * 3];
            for (int i = 0; i < layer.size(); i++) {
                int[] t = (int[]) layer.elementAt(i);
                for (int k = 0; k < 3; k++)
                    data.layers[l][i * 3 + k] = (byte) t[k];
            }
        }
        data.overlay = new short[overlay.size() * 3];
        for (int i = 0; i < overlay.size(); i++) {
            int[] t = (int[]) overlay.elementAt(i);
            for (int k = 0; k < 3; k++)
                data.overlay[i * 3 + k] = (short) t[k];
        }
        data.cells = new Rect[groups.size()][];
        for (int g = 0; g < data.cells.length; g++) {
            group = (Vector) groups.elementAt(g);
            data.cells[g] = new Rect[group.size()];
            group.copyInto(data.cells[g]);
        }
        return data;
    }
}
