package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile map. The ground layer is drawn from a per-cell grid, either tile by tile or
 * through a wrap-around off-screen buffer. The overlay and layers 1 up to collisionLayer - 1 are
 * then drawn over it, placed relative to the camera.
 */
public final class TileMapView {
    private StageData mapData;

    // ---------------------------------------------------------------
    // Geometry / dimensions
    // ---------------------------------------------------------------
    public int mapWidth, mapHeight;
    public int viewX, viewY, viewWidth, viewHeight;

    private int tileCols, tileRows; // total tile columns / rows
    private int viewTileRows, viewTileCols; // tiles visible in viewport
    private int startRow, startCol; // first tile row/col to draw
    private int endRow, endCol; // tile row/col bounds to draw (exclusive)
    private int tileWidth, tileHeight;
    private byte[][] tileGrid; // tileGrid[col][row] = regionId (0 = empty)
    /**
     * Stays 0 when no layer has type 2, and then drawBase draws no layers after the overlay.
     */
    private int collisionLayer; // index of the first layer of type 2

    // ---------------------------------------------------------------
    // Debug rendering
    // ---------------------------------------------------------------
    private int highlightColor = 0x00FF0000;
    public Rect[] triggers;

    // ---------------------------------------------------------------
    // Camera
    // ---------------------------------------------------------------
    public int cameraX, cameraY;
    private int offsetX, offsetY; // sub-tile pixel offset for smooth scrolling

    // ---------------------------------------------------------------
    // Tile-map buffer (scroll cache)
    // ---------------------------------------------------------------
    private int cachedStartCol, cachedEndCol, cachedStartRow, cachedEndRow;
    private boolean bufferDirty;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private boolean useBuffer;

    /**
     * @param mapPath       map file path
     * @param imagePrefix   prefix for tile image file names
     * @param useBufferFlag if true, use off-screen buffer for smooth scrolling
     */
    public TileMapView(String mapPath, String imagePrefix, boolean useBufferFlag) throws Exception {
        // load must run before createBuffer, because the buffer is sized from viewWidth and
        // viewHeight, which setViewport sets inside load.
        load(mapPath, imagePrefix);
        useBuffer = useBufferFlag;
        if (useBuffer)
            createBuffer();
    }

    // Initialise the map: parse data, find collision layer, load images, build
    // grid.
    private void load(String mapPath, String imagePrefix) throws Exception {
        if (mapPath == null)
            throw new Exception("init map error");

        // Map size and tile size must be copied before initTileGrid and setViewport, since both
        // divide by the tile size.
        mapData = MapLoader.load(mapPath);
        mapWidth = mapData.mapWidth;
        mapHeight = mapData.mapHeight;
        tileWidth = mapData.tileWidth;
        tileHeight = mapData.tileHeight;

        // Find the first layer whose type is 2
        for (int i = 0; i < mapData.layerTypes.length; i++) {
            if (mapData.layerTypes[i] == 2) {
                collisionLayer = i;
                break;
            }
        }

        loadImages(imagePrefix);
        initTileGrid();
        int screenW = KeyInput.getScreenWidth();
        int screenH = KeyInput.getScreenHeight();
        setViewport(0, 0, screenW, screenH);
    }

    private void loadImages(String prefix) throws Exception {
        mapData.images = new Image[mapData.names.length];
        for (int i = 0; i < mapData.names.length; i++) {
            mapData.images[i] = ImageUtil.loadImage(prefix + mapData.names[i]);
        }
    }

    private void initTileGrid() {
        // Two spare columns and rows past the last map tile leave room for ranges drawn one tile
        // beyond the view. For example, a 320-pixel map with 16-pixel tiles gives 22 columns.
        tileCols = mapWidth / tileWidth + 2;
        tileRows = mapHeight / tileHeight + 2;
        tileGrid = new byte[tileCols][tileRows];

        // Fill from layer 0 (ground layer): [col, row, regionId] triples.
        for (int i = 0; i < mapData.layers[0].length; i += 3) {
            // A later triple for the same cell overwrites an earlier one. Coordinates are signed
            // bytes used as indexes, so they must stay within 0 to 127.
            tileGrid[mapData.layers[0][i]][mapData.layers[0][i + 1]] = mapData.layers[0][i + 2];
        }
    }

    // Returns the first collision cell that intersects probe, or null
    public final Rect findCellAt(Rect probe) {
        // Groups and cells are searched in stored order, so where cells overlap, the earliest one
        // wins.
        int groups = mapData.cells.length;
        for (int g = 0; g < groups; g++) {
            int cells = mapData.cells[g].length;
            for (int c = 0; c < cells; c++) {
                Rect r = mapData.cells[g][c];
                if (ImageUtil.intersects(probe.x, probe.y, probe.width, probe.height,
                        r.x, r.y, r.width, r.height)) {
                    return r;
                }
            }
        }
        return null;
    }

    // Render the map to g
    public final void drawBase(Graphics g) {
        // Buffered drawing and the overlay change the clip. The caller's clip is restored at the
        // end.
        int savedClipX = g.getClipX(), savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth(), savedClipH = g.getClipHeight();

        if (useBuffer) {
            drawBuffered(g);
        } else {
            // Direct tile-by-tile render
            int drawX = offsetX;
            int drawY = offsetY;

            for (int col = startCol; col < endCol; col++) {
                for (int row = startRow; row < endRow; row++) {
                    byte regionId = tileGrid[col][row];
                    if (regionId != 0) {
                        short[] region = mapData.regionFor(regionId);
                        short ux = region[2], uy = region[3];
                        short uw = region[4], uh = region[5];
                        byte transform = ImageUtil.toTransform(region[6], region[7]);
                        Image img = mapData.imageFor(region[1]);
                        // Only regions exactly one tile in size go through the grid; any other
                        // size is skipped here.
                        if (uw == tileWidth && uh == tileHeight) {
                            ImageUtil.drawRegion(g, img, ux, uy, uw, uh, transform,
                                    drawX, drawY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // The step happens for empty cells too, so each row keeps its pixel position.
                    drawY += tileHeight;
                }
                drawY = offsetY;
                drawX += tileWidth;
            }
        }

        // Draw overlay & remaining layers
        drawOverlay(g);
        // Only layers between the ground layer and the collision layer are drawn here; the
        // collision layer never is, and the layers after it are drawn by drawTop.
        for (int i = 1; i < collisionLayer; i++) {
            renderLayer(g, i);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Render the layers after the collision layer, over the sprites.
    public final void drawTop(Graphics g) {
        for (int i = collisionLayer + 1; i < mapData.layers.length; i++) {
            renderLayer(g, i);
        }
    }

    // Cover the view with black at the given alpha (255 = opaque).
    public final void drawFade(Graphics g, int alpha) {
        int[] line = new int[viewWidth];
        for (int i = 0; i < viewWidth; i++)
            line[i] = alpha << 24;
        for (int y = 0; y < viewHeight; y++)
            g.drawRGB(line, 0, viewWidth, 0, y, viewWidth, 1, true);
    }

    /**
     * Render all tiles of an arbitrary layer.
     * Layer data is a flat byte array with repeating triples:
     * [col, row, regionId]
     */
    private void renderLayer(Graphics g, int layerIndex) {
        if (mapData.layers == null)
            return;
        byte[] layer = mapData.layers[layerIndex];
        int len = layer.length;
        for (int i = 0; i < len; i += 3) {
            // Culling uses the region's own size, which can differ from the tile size.
            int worldX = layer[i] * tileWidth;
            int worldY = layer[i + 1] * tileHeight;
            byte regionId = layer[i + 2];
            short[] region = mapData.regionFor(regionId);
            short ux = region[2], uy = region[3];
            short uw = region[4], uh = region[5];
            byte transform = ImageUtil.toTransform(region[6], region[7]);

            if (ImageUtil.intersects(worldX, worldY, uw, uh,
                    cameraX, cameraY, viewWidth, viewHeight)) {
                g.drawRegion(mapData.imageFor(region[1]), ux, uy, uw, uh, transform,
                        worldX - cameraX, worldY - cameraY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void drawHotspots(Graphics g, int color) {
        if (triggers == null)
            return;
        g.setColor(color);
        int count = triggers.length;
        for (int i = 0; i < count; i++) {
            Rect h = triggers[i];
            g.drawRect(h.x - cameraX, h.y - cameraY, h.width, h.height);
        }
    }

    public final void drawCells(Graphics g) {
        g.setColor(highlightColor);
        int groups = mapData.cells.length;
        for (int gi = 0; gi < groups; gi++) {
            int cells = mapData.cells[gi].length;
            for (int ci = 0; ci < cells; ci++) {
                g.drawRect(mapData.cells[gi][ci].x - cameraX,
                        mapData.cells[gi][ci].y - cameraY,
                        mapData.cells[gi][ci].width,
                        mapData.cells[gi][ci].height);
            }
        }
    }

    // Set the region of the map that is visible on screen.
    // The map is centred within the region if it is smaller.
    public final void setViewport(int x, int y, int w, int h) {
        // A map narrower than the screen is centred. For example, a 120-pixel map on a 176-pixel
        // screen gives viewX 28 and viewWidth 120.
        if (mapWidth >= w) {
            viewX = x;
            viewWidth = w;
        } else {
            viewX = (w - mapWidth) >> 1; // centre horizontally
            viewWidth = mapWidth;
        }
        if (mapHeight >= h) {
            viewY = y;
            viewHeight = h;
        } else {
            viewY = (h - mapHeight) >> 1; // centre vertically
            viewHeight = mapHeight;
        }
        // A scrolling axis gets two extra tiles for the partly visible ones at each edge. For
        // example, 176 / 16 = 11, plus 2 = 13.
        viewTileCols = viewWidth / tileWidth;
        viewTileRows = viewHeight / tileHeight;

        if (viewWidth != mapWidth)
            viewTileCols += 2;
        if (viewHeight != mapHeight)
            viewTileRows += 2;
    }

    // Scroll the camera to centre the map on the given world point.
    // The camera is clamped so it never shows outside the map boundaries.
    public final void scrollTo(int worldX, int worldY) {
        cameraX = worldX;
        cameraY = worldY;
        int halfW = viewWidth >> 1;
        int halfH = viewHeight >> 1;

        // Clamp example with mapWidth 400 and viewWidth 176, so halfW is 88: worldX 50 gives 0,
        // worldX 350 gives 224, and worldX 200 gives 112.
        if (worldX <= halfW)
            cameraX = 0;
        else if (worldX >= mapWidth - halfW)
            cameraX = mapWidth - viewWidth;
        else
            cameraX -= halfW;

        if (worldY <= halfH)
            cameraY = 0;
        else if (worldY >= mapHeight - halfH)
            cameraY = mapHeight - viewHeight;
        else
            cameraY -= halfH;

        // The direct-render tile range and offsets are set only here, so scrollTo must run before
        // the first unbuffered render.
        startCol = cameraX / tileWidth;
        startRow = cameraY / tileHeight;
        endRow = startRow + viewTileRows;
        endCol = startCol + viewTileCols;

        // The end is cut at the grid size so the direct loop stays inside tileGrid.
        if (endRow > tileRows)
            endRow = tileRows;
        if (endCol > tileCols)
            endCol = tileCols;

        // Zero or negative, because cameraX and cameraY are never negative after the clamp above.
        offsetX = -(cameraX % tileWidth);
        offsetY = -(cameraY % tileHeight);
    }

    // Draw the given tile range (inclusive) into the wrap-around buffer.
    private void fillBufferTiles(Graphics g, int startCol, int startRow,
            int endCol, int endRow) {
        // A tile's slot depends only on its column and row modulo the buffer size, so scrolling
        // repaints only the newly exposed edge. For example, with a 208-pixel buffer and 16-pixel
        // tiles, column 15 lands at 240 % 208 = 32.
        int dstX = (startCol * tileWidth) % bufferImage.getWidth();
        for (int col = startCol; col <= endCol; col++) {
            int dstY = (startRow * tileHeight) % bufferImage.getHeight();
            for (int row = startRow; row <= endRow; row++) {
                byte regionId = tileGrid[col][row];
                if (regionId != 0) {
                    short[] region = mapData.regionFor(regionId);
                    short ux = region[2], uy = region[3];
                    short uw = region[4], uh = region[5];
                    byte transform = ImageUtil.toTransform(region[6], region[7]);
                    Image img = mapData.imageFor(region[1]);
                    if (uw == tileWidth && uh == tileHeight) {
                        ImageUtil.drawRegion(g, img, ux, uy, uw, uh, transform,
                                dstX, dstY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                dstY = (dstY + tileHeight) % bufferImage.getHeight();
            }
            dstX = (dstX + tileWidth) % bufferImage.getWidth();
        }
    }

    private void drawBufferPart(Graphics g, int srcX, int srcY,
            int srcW, int srcH, int dstX, int dstY) {
        // The clip limits the full buffer image to the requested part.
        g.setClip(dstX, dstY, srcW, srcH);
        g.clipRect(dstX, dstY, srcW, srcH);
        // Offsetting the whole image this way puts buffer point (srcX, srcY) at (dstX, dstY).
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    // Free all map resources. The view must not be used after this.
    public final void dispose() {
        tileGrid = null;
        // Once mapData is null, a repeated call skips releaseAll.
        if (mapData != null)
            mapData.releaseAll();
        if (bufferImage != null)
            bufferImage = null;
        mapData = null;
    }

    private void createBuffer() {
        bufferImage = null;
        bufferGraphics = null;
        bufferDirty = true;
        // The buffer holds the view plus two tiles on each axis, matching the inclusive range
        // drawBuffered fills. A 176×208 view with 16-pixel tiles gives 13×15 tiles, or 208×240
        // pixels. It is sized once; a later setViewport does not resize it.
        int cols = viewWidth / tileWidth + 2;
        int rows = viewHeight / tileHeight + 2;
        bufferImage = Image.createImage(cols * tileWidth, rows * tileHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public final void drawOverlay(Graphics g) {
        int savedClipX = g.getClipX(), savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth(), savedClipH = g.getClipHeight();
        short[] overlay = mapData.overlay;
        if (overlay == null)
            return;
        int count = overlay.length;
        // Overlay entries are [col, row, regionId] triples of shorts, culled by region size like
        // the layers.
        for (int i = 0; i < count; i += 3) {
            int worldX = overlay[i] * tileWidth;
            int worldY = overlay[i + 1] * tileHeight;
            short regionId = overlay[i + 2];
            short[] region = mapData.regionFor(regionId);
            short ux = region[2], uy = region[3];
            short uw = region[4], uh = region[5];
            byte transform = ImageUtil.toTransform(region[6], region[7]);
            if (ImageUtil.intersects(worldX, worldY, uw, uh,
                    cameraX, cameraY, viewWidth, viewHeight)) {
                g.drawRegion(mapData.imageFor(region[1]), ux, uy, uw, uh, transform,
                        worldX - cameraX, worldY - cameraY, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Render using off-screen buffer (smooth scrolling).
    private void drawBuffered(Graphics g) {
        int savedClipX = g.getClipX(), savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth(), savedClipH = g.getClipHeight();

        // The end indexes are inclusive, so this range has the same tile count as the buffer. For
        // example, cameraX 37 with a 176-pixel view and 16-pixel tiles gives columns 2 to 14,
        // which is 13 tiles.
        int curStartCol = cameraX / tileWidth;
        int curEndCol = curStartCol + viewWidth / tileWidth + 1;
        int curStartRow = cameraY / tileHeight;
        int curEndRow = curStartRow + viewHeight / tileHeight + 1;

        // Set by createBuffer, so the first buffered frame fills the whole visible range.
        if (bufferDirty) {
            bufferDirty = false;
            fillBufferTiles(bufferGraphics, curStartCol, curStartRow, curEndCol, curEndRow);
            cachedStartCol = curStartCol;
            cachedStartRow = curStartRow;
            cachedEndCol = curEndCol;
            cachedEndRow = curEndRow;
        }

        // Horizontal scroll delta → fill new columns
        int updateDir;
        // Only the columns just exposed are painted. Moving from columns 2..14 to 3..15 fills
        // column 15 alone; moving left fills from the new start up to the old start minus one, or
        // to the view's end when that comes first.
        if (cachedStartCol != curStartCol) {
            if (cachedStartCol < curStartCol) {
                updateDir = 1;
            } else {
                updateDir = -1;
            }
            int fillStartCol, fillEndCol;
            if (updateDir > 0) {
                fillStartCol = cachedEndCol + 1;
                fillEndCol = curEndCol;
            } else {
                fillStartCol = curStartCol;
                // Cut at the view's end: past a jump wider than the buffer, later columns would
                // wrap onto the slots of visible ones.
                fillEndCol = Math.min(cachedStartCol - 1, curEndCol);
            }
            fillBufferTiles(bufferGraphics, fillStartCol, curStartRow, fillEndCol, curEndRow);
            cachedStartCol = curStartCol;
            cachedStartCol = curStartCol;
            cachedEndCol = curEndCol;
        }

        // Vertical scroll delta → fill new rows
        if (cachedStartRow != curStartRow) {
            if (cachedStartRow < curStartRow) {
                updateDir = 1;
            } else {
                updateDir = -1;
            }
            int fillStartRow, fillEndRow;
            if (updateDir > 0) {
                fillStartRow = cachedEndRow + 1;
                fillEndRow = curEndRow;
            } else {
                fillStartRow = curStartRow;
                // Cut at the view's end, as for columns above.
                fillEndRow = Math.min(cachedStartRow - 1, curEndRow);
            }
            // Rows are filled across the column range just brought up to date above.
            fillBufferTiles(bufferGraphics, curStartCol, fillStartRow, curEndCol, fillEndRow);
            cachedStartRow = curStartRow;
            cachedEndRow = curEndRow;
        }

        // The view's start and end are taken modulo the buffer size. An end not past the start
        // means the view wraps on that axis and is drawn in two or four parts. For example, with a
        // 208-pixel buffer, cameraX 100 and viewWidth 176, srcX2 is 68: 108 pixels come from x
        // 100, and 68 pixels from x 0 drawn at 108.
        int srcX1 = cameraX % bufferImage.getWidth();
        int srcY1 = cameraY % bufferImage.getHeight();
        int srcX2 = (cameraX + viewWidth) % bufferImage.getWidth();
        int srcY2 = (cameraY + viewHeight) % bufferImage.getHeight();

        if (srcX2 > srcX1) {
            if (srcY2 > srcY1) {
                drawBufferPart(g, srcX1, srcY1, viewWidth, viewHeight, 0, 0);
            } else {
                drawBufferPart(g, srcX1, srcY1, viewWidth, viewHeight - srcY2, 0, 0);
                drawBufferPart(g, srcX1, 0, viewWidth, srcY2, 0, 0 + viewHeight - srcY2);
            }
        } else {
            if (srcY2 > srcY1) {
                drawBufferPart(g, srcX1, srcY1, viewWidth - srcX2, viewHeight, 0, 0);
                drawBufferPart(g, 0, srcY1, srcX2, viewHeight, viewWidth - srcX2, 0);
            } else {
                drawBufferPart(g, srcX1, srcY1, viewWidth - srcX2, viewHeight - srcY2, 0, 0);
                drawBufferPart(g, srcX1, 0, viewWidth - srcX2, srcY2, 0, 0 + viewHeight - srcY2);
                drawBufferPart(g, 0, srcY1, srcX2, viewHeight - srcY2, viewWidth - srcX2, 0);
                drawBufferPart(g, 0, 0, srcX2, srcY2, viewWidth - srcX2, 0 + viewHeight - srcY2);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
