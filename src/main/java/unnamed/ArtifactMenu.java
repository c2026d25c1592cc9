/*
 * Shows and navigates the items carried by one party member at a time. handleInput cycles the hero
 * and moves a three-row window, keeping selectedIndex = scrollOffset + cursorRow. updateText
 * lazily builds the selected item's name and wrapped "name,count" text. draw paints the portrait,
 * arrows, row boxes, names, frame strip and scrolling text. The cached strings are set to null on
 * any key press, so the next updateText rebuilds them for the new item. Images, the open flag and
 * the text-scroll counters all come from the owning MainMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item list for each hero. categoryIndex picks the hero in GameState.party, and scrollOffset,
 * cursorRow and selectedIndex page through that hero's items the same way the inventory list does.
 */
public final class ArtifactMenu {
   public MainMenu screen;
   public int visibleRows = 3;
   /**
    * Size of the current hero's item list, set only in updateText, so navigation uses the count
    * from the last updateText call.
    */
   public int itemCount;
   public byte selectedIndex;
   public byte cursorRow;
   public int scrollOffset;
   public String selectedName;
   public String selectedText;
   public String[] textLines;
   /**
    * Index into GameState.party. handleInput wraps it at both ends, so it stays within
    * 0..party.length-1 while the party is not empty.
    */
   private byte categoryIndex;
   private KeyInput keys = KeyInput.getInstance();
   /**
    * Added to the left arrow's x and subtracted from the right arrow's x, so the two arrows pulse
    * in opposite directions while the screen is open.
    */
   public int shift = 0;
   /**
    * Stays -1 until the first draw, which records the hero shown at that time.
    */
   public int lastCategory = -1;
   public int baseY;

   public ArtifactMenu(MainMenu screen) {
      this.screen = screen;
   }

   /**
    * Only rewinds the shared description scroll and does not recount items, because updateText
    * reads the count from the hero on each call.
    */
   public final void refresh() {
      this.screen.textScrollIndex = 0;
      this.screen.scrollOffset = 0;
   }

   public final void handleInput() {
      // Closing the screen also rewinds the selection, so reopening starts at the first item.
      if(this.keys.isPressed(262144)) {
         this.screen.open = false;
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         this.cursorRow = 0;
      }

      // Selects the previous hero, wrapping from the first to the last; the text scroll restarts
      // because a different item will be described.
      if(this.keys.isPressed(16384) || this.keys.isPressed(16)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         if(this.categoryIndex > 0) {
            --this.categoryIndex;
         } else {
            this.categoryIndex = (byte)(GameState.party.length - 1);
         }

         // With a single hero the category cannot change, so the selection is kept instead of
         // rewound.
         if(GameState.party.length > 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      if(this.keys.isPressed(32768) || this.keys.isPressed(64)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         if(this.categoryIndex < GameState.party.length - 1) {
            ++this.categoryIndex;
         } else {
            this.categoryIndex = 0;
         }

         if(GameState.party.length > 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      // The cursor climbs until the top row, then the window scrolls. From the first item it wraps
      // to the last: with 5 items and 3 rows that gives selectedIndex 4, scrollOffset 4 - 2 = 2
      // and cursorRow 2. With fewer items than rows the window never scrolls, and the cursor lands
      // on the last filled row.
      if(this.keys.isPressed(4096) || this.keys.isPressed(4)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            if(this.cursorRow > 0) {
               --this.cursorRow;
            } else {
               this.cursorRow = 0;
               if(this.scrollOffset > 0) {
                  --this.scrollOffset;
               }
            }
         } else if(this.itemCount < this.visibleRows) {
            this.selectedIndex = (byte)(this.itemCount - 1);
            this.scrollOffset = 0;
            this.cursorRow = (byte)(this.itemCount - 1);
         } else {
            this.selectedIndex = (byte)(this.itemCount - 1);
            this.scrollOffset = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
            this.cursorRow = (byte)(this.visibleRows - 1);
         }
      }

      // Once the cursor sits on the bottom row, the window scrolls instead, but never past
      // itemCount - visibleRows. With 5 items and 3 rows, moving from index 2 to 3 takes
      // scrollOffset from 0 to 1 while cursorRow stays 2. From the last item the selection wraps
      // back to the top.
      if(this.keys.isPressed(8192) || this.keys.isPressed(256)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         if(this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
            if(this.cursorRow < this.visibleRows - 1) {
               ++this.cursorRow;
            } else {
               this.cursorRow = (byte)(this.visibleRows - 1);
               if(this.selectedIndex > this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
               }
            }
         } else {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      if(this.keys.anyKeyPressed()) {
         this.textLines = null;
         this.selectedText = null;
         this.selectedName = null;
      }

      // Keys are cleared only after every check, so all branches above see the same set of
      // presses.
      KeyInput.clearKeys();
   }

   /**
    * Fills each cached string only while it is null, so it is built once per selection and then
    * reused every frame. With an empty item list nothing is built, the strings stay null, and draw
    * skips the text.
    */
   public final void updateText() {
      this.itemCount = GameState.party[this.categoryIndex].items.size();
      if(this.itemCount > 0) {
         if(this.selectedName == null) {
            this.selectedName = ((ItemEntry)GameState.party[this.categoryIndex].items.elementAt(this.selectedIndex)).name;
         }

         if(this.selectedText == null) {
            this.selectedText = this.selectedName + "," + ((ItemEntry)GameState.party[this.categoryIndex].items.elementAt(this.selectedIndex)).count;
         }

         byte margin = 4;
         // The wrap width is 128 pixels less four widths of one glyph in the current font.
         int wrapWidth = 128 - margin * GraphicsUtil.font.stringWidth("\u54c8");
         if(this.textLines == null) {
            this.textLines = GraphicsUtil.wrapText(this.selectedText, wrapWidth);
         }

      }
   }

   public final void draw(Graphics graphics, int y) {
      // Kept in a field so that the portrait can be drawn again at the same spot at the end of
      // this method.
      this.baseY = y + 3;
      if(this.screen.open) {
         this.shift = this.screen.getBlinkOffset();
      } else {
         this.shift = 0;
      }

      GameState.getInstance();
      GraphicsUtil.drawImage(graphics, this.screen.sideImages[GameState.party[this.categoryIndex].imageIndex], 64, this.baseY, 17);
      GraphicsUtil.drawImage(graphics, this.screen.arrowUpImage, 49 + this.shift, this.baseY + 5, 24);
      GraphicsUtil.drawRegion(graphics, this.screen.arrowUpImage, 0, 0, this.screen.arrowUpImage.getWidth(), this.screen.arrowUpImage.getHeight(), 2, 79 - this.shift, this.baseY + 5, 20);
      GameState.getInstance();
      // The list starts 5 pixels below the portrait, so its position follows the current hero's
      // image height.
      int listY = y + this.screen.sideImages[GameState.party[this.categoryIndex].imageIndex].getHeight() + 5;
      if(this.screen.open) {
         // The up arrow needs selectedIndex above 4. The down arrow needs more than five items,
         // with some after the selection. Neither threshold depends on visibleRows.
         if(this.selectedIndex > 4) {
            GraphicsUtil.drawRegion(graphics, this.screen.arrowDownImage, 0, 0, this.screen.arrowDownImage.getWidth(), this.screen.arrowDownImage.getHeight(), 0, 64, listY - this.screen.getBlinkOffset(), 33);
         }

         if(this.itemCount - (this.selectedIndex + 1) > 0 && this.itemCount > 5) {
            GraphicsUtil.drawRegion(graphics, this.screen.arrowDownImage, 0, 0, this.screen.arrowDownImage.getWidth(), this.screen.arrowDownImage.getHeight(), 3, 64, listY + this.visibleRows * 23 + this.screen.getBlinkOffset(), 17);
         }

         graphics.setColor(65535);
         if(this.itemCount > 0) {
            // A 26-pixel-high highlight on the 23-pixel row pitch surrounds the 22-pixel box of
            // row cursorRow.
            graphics.fillRoundRect(8, listY - 2 + this.cursorRow * 23, 112, 26, 8, 8);
         }
      }

      for(int row = 0; row < this.visibleRows; ++row) {
         GameState.getInstance();
         GameState.drawFrame(graphics, this.screen.corner1Image, this.screen.corner1Image, null, true, 10, listY + row * 23, 108, 22, 1, 1, 1, 806761, 34443);
      }

      this.drawItemNames(graphics, GameState.party[this.categoryIndex], 20, listY + 2, 23, this.visibleRows);
      // The strip is built from both ends toward the middle. With segmentCount = ((64 - corner
      // width) >> 2) + 1, a corner 8 pixels wide gives 56 >> 2 = 14, plus 1, so 15 pieces per
      // side.
      int segmentCount = (64 - this.screen.corner1Image.getWidth() >> 2) + 1;
      int frameY = listY + this.visibleRows * 23 + 5;
      this.screen.panelImage.getWidth();
      this.screen.panelImage.getHeight();
      int segment = 0;

      // The loop ends only through the return inside it. The text, buttons and second portrait are
      // therefore painted after the strip.
      while(true) {
         if(segment >= segmentCount) {
            if(this.selectedName != null && this.textLines != null) {
               this.screen.drawScrollingText(graphics, this.textLines, GraphicsUtil.font.stringWidth("\u54c8\u54c8"), frameY + 5, 128 - GraphicsUtil.font.stringWidth("\u54c8\u54c8\u54c8\u54c8"), 2, 2, 16777215);
            }

            this.screen.drawButtons(graphics, true, true);
            if(this.lastCategory == -1) {
               this.lastCategory = this.categoryIndex;
            }

            GameState.getInstance();
            // Drawing the portrait last puts it over anything painted across its area during this
            // call.
            GraphicsUtil.drawImage(graphics, this.screen.sideImages[GameState.party[this.categoryIndex].imageIndex], 64, this.baseY, 17);
            return;
         }

         GraphicsUtil.drawRegion(graphics, this.screen.frameImage, 0, 0, this.screen.frameImage.getWidth(), this.screen.frameImage.getHeight(), 3, this.screen.corner1Image.getWidth() + segment * this.screen.frameImage.getWidth(), frameY, 20);
         GraphicsUtil.drawRegion(graphics, this.screen.frameImage, 0, 0, this.screen.frameImage.getWidth(), this.screen.frameImage.getHeight(), 3, 128 - this.screen.corner1Image.getWidth() - segment * this.screen.frameImage.getWidth(), frameY, 24);
         ++segment;
      }
   }

   /**
    * Walks from scrollOffset to the end of the list but draws only the first rows names, rowHeight
    * apart, so the names line up with the boxes draw places behind them.
    */
   private void drawItemNames(Graphics graphics, Hero hero, int x, int y, int rowHeight, int rows) {
      if(this.itemCount > 0) {
         graphics.setColor(16777215);
         int index = this.scrollOffset;

         for(int row = 0; index < this.itemCount; ++row) {
            String name = ((ItemEntry)hero.items.elementAt(index)).name;
            if(index < this.scrollOffset + rows && row < rows) {
               graphics.drawString(name, x, y + row * rowHeight + Settings.textOffsetY, 20);
            }

            ++index;
         }

         // the selected entry is drawn again in the highlight colour
         graphics.setColor(255);
         // The cached selectedName lands on cursorRow, which holds the item at selectedIndex
         // because selectedIndex = scrollOffset + cursorRow.
         graphics.drawString(this.selectedName, x, y + this.cursorRow * rowHeight + Settings.textOffsetY, 20);
      }

   }
}
