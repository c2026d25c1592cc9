/*
 * Holds one loaded map: its size, tile size, layers, tile indexes, cells and images keyed by id.
 * imageFor and regionFor look entries up by id with a linear scan. releaseAll drops the large
 * arrays when the map is no longer needed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 地图数据
public final class StageData
{
    public short mapWidth;
    public short mapHeight;
    public byte tileWidth;
    public byte tileHeight;
    public byte[] layerTypes;
    public byte[] imageIds;
    public String[] names;
    public Image[] images;
    public short[][] regions;
    public short[] overlay;
    public short[][] tileIndex;
    public Rect[][] cells;
    public byte[][] layers;
    // 按编号查找图片，找不到时返回第一张
    public final Image imageFor(int id) {
        // If no id matches, index stays 0 and the first image is returned; an empty images array
        // would throw.
        int index = 0;
        int count = this.imageIds.length;
        for (int j = 0; j < count; j++) {
            if (this.imageIds[j] == id) {
                index = j;
                break;
            }
        }
        return this.images[index];
    }
    // 查找首元素等于给定值的行
    public final short[] regionFor(int id) {
        int count = this.regions.length;
        for (int j = 0; j < count; j++) {
            // Each region row carries its id in slot 0; the first match wins, and null means none.
            if (this.regions[j][0] == id) {
                return this.regions[j];
            }
        }
        return null;
    }
    // 移除对 StageData 类中各个数组的引用，以帮助垃圾回收器回收内存
    public final void releaseAll() {
        // Inner arrays are nulled before their containers; overlay and imageIds are left in place.
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; i++) {
                this.layers[i] = null;
            }
        }
        this.layers = null;
        this.layerTypes = null;
        this.tileIndex = null;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
        }
        this.images = null;
        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                this.names[i] = null;
            }
        }
        this.names = null;
        this.regions = null;
        if (this.cells != null) {
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = null;
            }
        }
        this.cells = null;
    }
}
