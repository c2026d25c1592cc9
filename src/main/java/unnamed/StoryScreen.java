/*
 * Plays a story text screen with each wrapped line shown as a vertical column. The columns scroll
 * right until the text has passed, then the screen switches mode. load reads story1 or story2 from
 * one text file, depending on the showEnding flag. It copies the lines into a character grid,
 * which paint reads. resume moves the scroll each call and pause handles the skip key; both use
 * the same end-of-story steps, so load must run before them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 剧情文字场景，文字竖排并横向滚动显示，可按键跳过
public final class StoryScreen implements Screen
{
    private String[] lines;
    public KeyInput input = KeyInput.getInstance();
    public int lineSpacing;
    /**
     * One char array per wrapped line; drawScrollingText reads only this grid, not lines.
     */
    public char[][] charGrid;
    public int lineCount;
    public int scrollX = 15; // 滚动位置，即第一列文字的横坐标

    public final void load() {
        String fileContent = ImageUtil.readText("/sys/story1.txt");

        // A line is one column of characters stacked from y 25, wrapped to fit 260 px.
        int width = 260 * ImageUtil.font.stringWidth("哈") / (ImageUtil.fontHeight + 2);
        if (!GameData.getInstance().showEnding) {
            this.lines = ImageUtil.wrapText(ImageUtil.extractSection(fileContent, "story1:", "story1End"), "\r\n", width);
        } else {
            this.lines = ImageUtil.wrapText(ImageUtil.extractSection(fileContent, "story2:", "story2End"), "\r\n", width);
        }
        // Matches the columnGap of 20 passed to drawScrollingText, so the end test in resume uses
        // the real column pitch.
        this.lineSpacing = (ImageUtil.font.stringWidth("哈") + 20);
        this.lines[1].length();
        this.lineCount = this.lines.length;
        this.charGrid = new char[this.lineCount][];
        for (int i = 0; i < this.lineCount; i++) {
            this.charGrid[i] = new char[this.lines[i].length()];
            char[] letters = this.lines[i].toCharArray();
            for (int j = 0; j < this.lines[i].length(); j++) {
                this.charGrid[i][j] = letters[j];
            }
        }
        this.input.ready = true;
    }

    public final void unload() {
        this.lines = null;
    }

    public final void pause() {
        // A skip press runs the same end steps as the finished scroll, except that the showEnding
        // flag is not cleared here.
        if (this.input.isPressed(262144)) {
            if (!GameData.getInstance().showEnding) {
                GameData.getInstance().setMoveMode((byte)4);
            } else {
                ScriptRunner.getInstance().running = false;

                this.unload();
                GameData.getInstance().reset();
                GameData.getInstance().setMoveMode((byte)2);
            }
        }
    }

    public final void resume() {
        // Adds 4 px per call, so columns move right until the last one passes x 230.
        this.scrollX += 4;
        // For example, 10 lines with a 36-px pitch end once scrollX exceeds 590, about 144 calls
        // after the start at 15.
        if (this.scrollX - this.lines.length * this.lineSpacing > 230) {
            // showEnding selects story2; in that case the end of the scroll also resets the game
            // state and clears the flag.
            if (!GameData.getInstance().showEnding) {
                GameData.getInstance().setMoveMode((byte)4);
            } else {
                ScriptRunner.getInstance().running = false;
                GameData.getInstance().reset();
                GameData.getInstance().setMoveMode((byte)2);
                GameData.getInstance().showEnding = false;
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.lines != null) {
            drawScrollingText(g, this.scrollX, 25, 20, 2);
        }
        g.setColor(65535);
        int x = 0;
        int anchor = 0;
        // Mirrored layouts put the skip label bottom-left at x 5; otherwise it is bottom-right at
        // x 235.
        if (Config.mirrored) {
            x = 5;
            anchor = 4;
        } else {
            x = 235;
            anchor = 8;
        }
        g.drawString("跳过", x, 316, 32 | anchor);
    }
    // 竖排绘制文字，每行文字为一列，从右向左排列
    private void drawScrollingText(Graphics g, int x, int y, int columnGap, int charGap) {
        g.setColor(16777215);
        for (int row = 0; row < this.charGrid.length; row++) {
            for (int col = 0; col < this.charGrid[row].length; col++) {
                g.drawChar(this.charGrid[row][col], x - row * (ImageUtil.font.stringWidth("哈") + columnGap),
                        y + col * (ImageUtil.fontHeight + charGap), 0);
            }
        }
    }
}
