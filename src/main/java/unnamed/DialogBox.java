/*
 * Shows a message panel at the bottom of the screen in two modes: paged dialog text with a speaker
 * name and optional portrait, or a vertical list of choices. showDialog and showChoices fill the
 * shared state and size the panel through layoutBox. handleInput, update and paint then act on
 * whichever of the flags talkActive and choosing is set. Dialog pages advance on a confirm key or,
 * in auto mode, on a frame countdown, and the last page ends in reset. Confirming a choice copies
 * that entry's target into chosenValue and raises choiceMade.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 对话框显示，包含一串文字，有头像或没有，若干选择项或没有，有箭头指示翻页，九宫格边框
public final class DialogBox
{
    /**
     * Set back to "" by reset(); a later showDialog with id -1 does not set it again, so it stays
     * empty until a dialog with a speaker id is shown.
     */
    private String speakerName = "";
    /**
     * Set only when a speaker id is given and the image loads; cleared by reset. While it is null,
     * paint draws the name at the margin instead of beside a picture.
     */
    private Image portrait;
    /**
     * True from showDialog until reset runs after the last page; handleInput, update and paint all
     * branch on it first.
     */
    public boolean talkActive;
    private StringBuffer textBuffer;
    /**
     * Pages still left to show, counting the current one; it is decremented on each advance, so it
     * reaches 0 or below once the dialog closes.
     */
    private int pageCount;
    private int margin = 10;
    private int textTopOffset = 7;
    private int boxHeight;
    private int lineHeight;
    /**
     * Shared by both modes: 2 text lines per page for dialogs, or the number of choice rows for a
     * choice list. It drives the box height and every paging and selection bound.
     */
    private byte linesPerPage;
    private String[] wrappedLines;
    /**
     * Page currently drawn; paint shows lines pageIndex*linesPerPage up to the next page. Only
     * reset sets it back to 0, not showDialog.
     */
    public int pageIndex = 0;
    // 以下是选择框相关属性
    private String[] choices;
    private int[] choiceTargets;
    private int selectedChoice;
    /**
     * Holds the value passed to showChoices until a choice is confirmed; then it is replaced by
     * the chosen entry's target.
     */
    public int chosenValue;
    public boolean choosing;
    /**
     * Cleared on each key-driven dialog advance and on each auto-advance step. It is raised for
     * the calls after a confirmed choice.
     */
    public boolean choiceMade;
    // 为 true 时对话按计时自动翻页
    private boolean autoAdvance;
    public GameScene gameView;

    /**
     * Calls to update per page in auto mode; it counts down to 0 and then refills to 25.
     */
    public int autoAdvanceTimer = 25;

    public DialogBox(GameScene gameView) {
        this.gameView = gameView;
    }

    /**
     * count must not exceed the length of choices or targets. The cursor starts on the first choice,
     * so it stays inside a shorter list than the last one.
     */
    public final void showChoices(String[] choices, int count, int value, int[] targets) {
        this.choices = choices;
        this.selectedChoice = 0;
        this.linesPerPage = (byte)count;
        this.chosenValue = value;
        this.choiceTargets = targets;
        layoutBox(this.linesPerPage);
        this.choosing = true;
    }

    public final void showDialog(int id, String content, boolean isAuto) {
        // The buffer is sized to the content length, so the append below fits without growing.
        this.textBuffer = new StringBuffer(content.length());
        this.linesPerPage = 2;

        // With id -1, the previous speakerName, portrait and autoAdvance are kept, so the auto
        // flag passed in is ignored.
        if (id != -1) {
            DataTable row = new RecordTable("/data/face.bin").readRecord(id);
            this.speakerName = row.getString(0);
            this.autoAdvance = isAuto;
            try {
                String file = row.getString(1);
                // The file name from the table is rewritten so that everything from "png" on
                // becomes "ps"; for example "hero.png" loads as "hero.ps". Names without "png" are
                // used unchanged.
                int pngIndex = file.indexOf("png");
            
                if (pngIndex != -1) {
                    String prefix = file.substring(0, pngIndex);
                    file = prefix + "ps";
                }
            
                // Only this load is guarded: a failure is logged and leaves the previous portrait
                // in place. A failing record read above is not caught.
                this.portrait = ImageUtil.loadImage(GameData.rolePath + file);
            } catch (Exception e) {
                e.printStackTrace();
                KeyInput.getInstance().log("加载对话头像图片出错");
            }
        }

        this.textBuffer.append(content);
        wrapText();
        layoutBox(this.linesPerPage);
        // For example, 5 wrapped lines at 2 per page give 3 pages.
        this.pageCount = ceilDiv(this.wrappedLines.length, this.linesPerPage);
        this.talkActive = true;
    }

    private static int ceilDiv(int a, int b) {
        // Rounds up without floating point: for a 5, b 2, 5 % 2 is 1, so (5 - 1) / 2 + 1 = 3. b
        // must not be 0.
        return a % b == 0 ? (a - a % b) / b : (a - a % b) / b + 1;
    }
    // 分割对话框中的文本
    private void wrapText() {
        if (this.textBuffer != null) {
            // Wrap width is the 240-px screen minus both margins, one wide character and 10 px of
            // slack; with a 12-px character that is 240 - 20 - 12 - 10 = 198 px.
            this.wrappedLines = ImageUtil.wrapText(this.textBuffer.toString(),
                    240 - this.margin * 2 - ImageUtil.font.stringWidth("哈") - 10);
        }
    }
    // 根据行数计算行高和对话框高度，行高至少为20
    private void layoutBox(byte lines) {
        this.lineHeight = ImageUtil.fontHeight;
        if (this.lineHeight < 20) {
            this.lineHeight = 20;
        }
        // One extra line height is reserved for the speaker name row or padding. For example, 2
        // lines at the 20-px minimum give a 60-px box.
        this.boxHeight = (lines + 1) * this.lineHeight;
    }

    /**
     * Ends the dialog and drops the text and portrait references so the collector can reclaim
     * them; the choice state is left untouched.
     */
    private void reset() {
        this.speakerName = "";
        this.portrait = null;
        this.textBuffer = null;
        this.talkActive = false;
        this.pageIndex = 0;
        this.autoAdvance = false;
        System.gc();
    }

    public final void handleInput() {
        if (this.talkActive) {
            this.choiceMade = false;

            // A confirm press either closes the dialog on its last page or turns to the next page.
            // pageCount is decremented in both cases.
            if (KeyInput.getInstance().isPressed(65536) || KeyInput.getInstance().isPressed(32)) {
                if (this.pageCount <= 1) {
                    reset();
                } else {
                    this.pageIndex++;
                }
                this.pageCount--;
            }
            KeyInput.getInstance(); 
            // Keys are cleared on every call while a dialog is open, so one press advances at most
            // one page. The return keeps the same press from also reaching a choice list.
            KeyInput.clearKeys();
            return;
        }
        if (this.choosing) {
            if (KeyInput.getInstance().isPressed(65536) || KeyInput.getInstance().isPressed(32)) {
                this.choiceMade = true;
                // Stores the target of the highlighted row, not its index.
                this.chosenValue = this.choiceTargets[this.selectedChoice];
                this.choosing = false;
            }
            // Up keys take priority: if either is pressed, down keys are not checked this call.
            // Both directions wrap around the list.
            if ((!KeyInput.getInstance().isPressed(4096)) && (!KeyInput.getInstance().isPressed(4))) {
                //检测按键
                if ((KeyInput.getInstance().isPressed(8192)) || (KeyInput.getInstance().isPressed(256))) {
                    // Moving down from the last row (linesPerPage - 1) returns to row 0.
                    if (this.selectedChoice < this.linesPerPage - 1) {
                        this.selectedChoice++;
                    } else {
                        this.selectedChoice = 0;
                    }
                }
            } else if (this.selectedChoice > 0) {
                this.selectedChoice--;
            } else {
                // Moving up from row 0 jumps to the last row.
                this.selectedChoice = (this.linesPerPage - 1);
            }
            KeyInput.getInstance();
            KeyInput.clearKeys();
            return;
        }
    }

    public final void update() {
        if ((this.talkActive) && (this.autoAdvance)) {
            // Auto mode ends this call early, so the button animation below plays only when the
            // dialog is not auto-advancing.
            this.autoAdvanceTimer -= 1;
            if (this.autoAdvanceTimer == 0) {
                this.choiceMade = false;

                if (this.pageCount <= 1) {
                    reset();
                } else {
                    this.pageIndex++;
                }
                this.pageCount -= 1;
                this.autoAdvanceTimer = 25;
            }
            return;
        }
        this.gameView.buttonAnim.play(0);
        if (this.choosing) {
            return;
        }
    }

    public final void paint(Graphics g) {
        if ((this.talkActive) || (this.choosing)) {
            // The box sits at the bottom of the 320-px screen with an 18-px frame allowance, e.g.
            // a 60-px box starts at y 242.
            int boxY = 320 - this.boxHeight - 18;
            // 绘制九宫格
            drawFrame(g, this.gameView.corner2, this.gameView.corner1, false, 0, boxY, 240, this.boxHeight + 18, 1, 2, 8, 411487, 34443);
            if (this.talkActive) {
                // 绘制说话人身份
                if (portrait != null) {
                    // The portrait sits below the name row at the left margin; the dialog lines
                    // are still drawn from the margin.
                    ImageUtil.drawImage(g, this.portrait, this.margin, boxY + this.lineHeight + 5, 36);
                    g.setColor(65535);
                    // With a portrait, the name is shifted right by the portrait width plus two
                    // margins; it uses the top-left anchor (20).
                    g.drawString(this.speakerName + ":", this.portrait.getWidth() + 2 * this.margin,
                            boxY + this.textTopOffset, 20);
                } else {
                    g.setColor(65535);
                    g.drawString(this.speakerName + ":", this.margin, boxY + this.textTopOffset, 20);
                }
                // 绘制对话内容
                g.setColor(16777215);
                for (int i = 0; i < this.linesPerPage; i++) {
                    if (i + this.pageIndex * this.linesPerPage < this.wrappedLines.length) {
                        g.drawString(this.wrappedLines[(i + this.pageIndex * this.linesPerPage)], 
                        this.margin, boxY + this.textTopOffset + this.lineHeight * (i + 1), 20);
                    }
                }
                // buttonAnim 是提示按确定键翻页的箭头
                this.gameView.buttonAnim.draw(g, 0, 220, boxY + this.boxHeight, false);
            }
            if (this.choosing) {
                for (int i = 0; i < this.linesPerPage; i++) {
                    g.setColor(16777215);
                    // Every row is first drawn in the normal colour; the selected row is then
                    // drawn again on top in the highlight colour.
                    g.drawString(this.choices[i], this.margin + 40, boxY + this.textTopOffset + this.lineHeight * (i + 1), 20);
                }
                g.setColor(16711680);
                g.drawString(this.choices[this.selectedChoice], this.margin + 40,
                        boxY + this.textTopOffset + this.lineHeight * (this.selectedChoice + 1), 20);
                // The pointer sits left of the selected row and moves 3 px on even frames to
                // blink.
                ImageUtil.drawRegion(g, this.gameView.arrowImage, 0, 0,
                        this.gameView.arrowImage.getWidth(),
                        this.gameView.arrowImage.getHeight(), 2, this.margin + 10 + blinkOffset(),
                        boxY + this.textTopOffset + this.lineHeight * (this.selectedChoice + 1) + 3, 20);
            }
        }
    }
    // 选择框选中的光标会闪烁
    private static int blinkOffset() {
        // Alternates between 3 and 0 on the shared frame counter.
        return KeyInput.getInstance().frameCount % 2 == 0 ? 3 : 0;
    }
    //自制九宫格，参数1，2为边角图片，参数3为是否用线条绘制边框
    //参数4，5控制框框的放置位置，参数6，7控制框框的大小
    //参数8，9，10为距离框框边缘的填充
    private void drawFrame(Graphics g, Image leftTop, Image leftBottom, boolean lineStyle, int x, int y, int w, int h,
            int padTop, int padLeft, int padBottom, int bgColor, int lineColor) {
        // Clips to the frame rectangle while drawing; at the end the clip is set to the full
        // 240×320 screen, not to the caller's earlier clip.
        g.setClip(x, y, w, h);
        g.setColor(bgColor);
        // Background is inset by the left padding on both sides and by the top and bottom padding.
        g.fillRect(x + padLeft, y + padTop, w - 2 * padLeft, h - padTop - padBottom);
        // 绘制左上角和右上角
        ImageUtil.drawImage(g, leftTop, x, y, 20);
        // The right top corner reuses the left corner image, anchored at x + w.
        ImageUtil.drawRegion(g, leftTop, 0, 0, leftTop.getWidth(), leftTop.getHeight(), 2, x + w, y, 24);

        // Each edge piece count covers half the width, because the top and bottom edges are tiled
        // from both ends toward the middle. For example, with w 240 and a 16-px corner, (120 - 16)
        // >> 2 = 26, plus 1 gives 27 pieces per side.
        int segmentLength = (w >> 1) - leftTop.getWidth();
        int barCount = (segmentLength >> 2) + 1;
        // The side piece count uses the height minus one corner, divided by 4.
        segmentLength = h - leftTop.getHeight();
        int barCountLeft = segmentLength >> 2;
        if (!lineStyle) {
            // 绘制上下边框
            for (int i = 0; i < barCount; i++) {
                // Each pass draws four pieces: top from the left, top from the right, bottom from
                // the left and bottom from the right.
                ImageUtil.drawImage(g, this.gameView.frameLine,
                    x + leftTop.getWidth() + i * this.gameView.frameLine.getWidth(), y + padTop, 20);
                ImageUtil.drawRegion(g, this.gameView.frameLine, 0, 0,
                        this.gameView.frameLine.getWidth(),
                        this.gameView.frameLine.getHeight(), 0,
                        x + w - leftTop.getWidth() - i * this.gameView.frameLine.getWidth(), y + padTop, 24);
                ImageUtil.drawRegion(g, this.gameView.frameLine, 0, 0,
                        this.gameView.frameLine.getWidth(),
                        this.gameView.frameLine.getHeight(), 3,
                        x + leftTop.getWidth() + i * this.gameView.frameLine.getWidth(), y + h - padBottom, 20);
                ImageUtil.drawRegion(g, this.gameView.frameLine, 0, 0,
                        this.gameView.frameLine.getWidth(),
                        this.gameView.frameLine.getHeight(), 3,
                        x + w - leftTop.getWidth() - i * this.gameView.frameLine.getWidth(), y + h - padBottom,
                        24);
            }
            // 绘制左右边框
            for (int i = 0; i < barCountLeft; i++) {
                // Side pieces step down by the piece width, because the piece is drawn turned for
                // the vertical edges.
                ImageUtil.drawRegion(g, this.gameView.frameLine, 0, 0,
                        this.gameView.frameLine.getWidth(),
                        this.gameView.frameLine.getHeight(), 6, x + padLeft,
                        y + leftTop.getHeight() + i * this.gameView.frameLine.getWidth(), 20);
                ImageUtil.drawRegion(g, this.gameView.frameLine, 0, 0,
                        this.gameView.frameLine.getWidth(),
                        this.gameView.frameLine.getHeight(), 5, x + w - padLeft,
                        y + leftTop.getHeight() + i * this.gameView.frameLine.getWidth(), 24);
            }
            // 绘制左下角和右下角
            ImageUtil.drawRegion(g, leftTop, 0, 0,
                    leftTop.getWidth(), leftTop.getHeight(), 1, x,
                    y + leftTop.getHeight() + barCountLeft * this.gameView.frameLine.getWidth(), 36);
            ImageUtil.drawRegion(g, leftTop, 0, 0,
                    leftTop.getWidth(), leftTop.getHeight(), 3, x + w,
                    y + leftTop.getHeight() + barCountLeft * this.gameView.frameLine.getWidth(), 40);
        } else {
            // Line style draws plain lines and uses leftBottom for the lower corners; paint calls
            // the tiled style, so leftBottom is unused there.
            g.setColor(lineColor);
            // 绘制上边框
            g.drawLine(x + leftTop.getWidth(), y + padTop, x + w - leftTop.getWidth(), y + padTop);
            // 绘制下边框，需要补偿底部偏移
            g.drawLine(x + leftTop.getWidth(), y - padBottom + h - 1, x + w - leftTop.getWidth(),
                    y - padBottom + h - 1);
            // 绘制左右边框
            g.drawLine(x + padLeft, y + leftTop.getHeight(), x + padLeft,
                    y + h - leftTop.getHeight());
            g.drawLine(x - padLeft + w - 1, y + leftTop.getHeight(), x - padLeft + w - 1,
                    y + h - leftTop.getHeight());

            // 绘制左下角和右下角圆角
            ImageUtil.drawRegion(g, leftBottom, 0, 0, leftTop.getWidth(), leftBottom.getHeight(), 1,
                    x, y + h, 36);
            // The right lower corner reuses leftBottom anchored at x + w, sized by the leftTop
            // width.
            ImageUtil.drawRegion(g, leftBottom, 0, 0, leftTop.getWidth(), leftBottom.getHeight(), 3,
                    x + w, y + h, 40);
                    
        }
        // 恢复裁剪区域
        g.setClip(0, 0, 240, 320);
    }
}
