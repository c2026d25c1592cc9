/*
 * Lists the shared GameState inventory in a three-row window, with the selected item's wrapped
 * description below it. refresh must run first to store the item count. handleInput moves
 * selectedIndex, topIndex and cursorRow together so that selectedIndex = topIndex + cursorRow.
 * updateText lazily loads the selected name and description, and draw paints the highlight, boxes,
 * arrows, names, frame strip and text. An empty inventory closes the owning screen on the next
 * updateText.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemListMenu {
   public MainMenu screen;
   public int visibleRows = 3;
   public int itemCount;
   public int topIndex;
   public int cursorRow;
   /**
    * Kept equal to topIndex + cursorRow by every move, and used by updateText as the inventory
    * index.
    */
   public int selectedIndex;
   public String selectedName;
   public String selectedDesc;
   public String[] descLines;
   private KeyInput keys = KeyInput.getInstance();

   public ItemListMenu(MainMenu screen) {
      this.screen = screen;
   }

   public final void refresh() {
      // The count is taken only here, so items added or removed later are not seen by navigation
      // until refresh runs again.
      this.itemCount = GameState.getInstance().inventory.size();
      this.screen.textScrollIndex = 0;
      this.screen.scrollOffset = 0;
   }

   public final void handleInput() {
      // Closing rewinds the selection so the list reopens at its first item.
      if(this.keys.isPressed(262144)) {
         this.screen.open = false;
         this.selectedIndex = 0;
         this.topIndex = 0;
         this.cursorRow = 0;
      }

      if(this.keys.isPressed(4096) || this.keys.isPressed(4)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         // On an empty list this guard leaves every index untouched instead of wrapping to
         // itemCount - 1.
         if(this.itemCount > 0) {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               if(this.cursorRow > 0) {
                  --this.cursorRow;
               } else {
                  this.cursorRow = 0;
                  if(this.topIndex > 0) {
                     --this.topIndex;
                  }
               }
            } else if(this.itemCount < this.visibleRows) {
               this.selectedIndex = (byte)(this.itemCount - 1);
               this.topIndex = 0;
               this.cursorRow = (byte)(this.itemCount - 1);
            } else {
               this.selectedIndex = (byte)(this.itemCount - 1);
               this.topIndex = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
               this.cursorRow = (byte)(this.visibleRows - 1);
            }
         }
      }

      if(this.keys.isPressed(8192) || this.keys.isPressed(256)) {
         this.screen.textScrollIndex = 0;
         this.screen.scrollOffset = 0;
         if(this.itemCount > 0) {
            if(this.selectedIndex < this.itemCount - 1) {
               ++this.selectedIndex;
               if(this.cursorRow < this.visibleRows - 1) {
                  ++this.cursorRow;
               } else {
                  this.cursorRow = (byte)(this.visibleRows - 1);
                  // topIndex is capped at itemCount - visibleRows, so the window never shows rows
                  // past the last item.
                  if(this.selectedIndex > this.visibleRows - 1 && this.topIndex < this.itemCount - this.visibleRows) {
                     ++this.topIndex;
                  }
               }
            } else {
               this.selectedIndex = 0;
               this.topIndex = 0;
               this.cursorRow = 0;
            }
         }
      }

      // Clearing the cached texts makes updateText load them again for whichever item is selected
      // after the key press.
      if(this.keys.anyKeyPressed()) {
         this.descLines = null;
         this.selectedDesc = null;
         this.selectedName = null;
      }

      KeyInput.clearKeys();
   }

   /**
    * With no items the screen is closed instead of building text. Otherwise the name and
    * description load only while null, which handleInput ensures after every key press. The
    * description is wrapped to 128 pixels less four glyph widths.
    */
   public final void updateText() {
      if(this.itemCount == 0) {
         this.screen.open = false;
      } else {
         // The inventory is checked again because itemCount holds the size from the last refresh.
         if(GameState.getInstance().inventory.size() > 0) {
            if(this.selectedName == null) {
               this.selectedName = ((Item)GameState.getInstance().inventory.elementAt(this.selectedIndex)).name;
            }

            if(this.selectedDesc == null) {
               this.selectedDesc = ((Item)GameState.getInstance().inventory.elementAt(this.selectedIndex)).desc;
            }
         }

         byte margin = 4;
         int wrapWidth = 128 - margin * GraphicsUtil.font.stringWidth("\u54c8");
         if(this.descLines == null) {
            this.descLines = GraphicsUtil.wrapText(this.selectedDesc, wrapWidth);
         }

      }
   }

   public final void draw(Graphics graphics, int y) {
      int top = y + 5;
      // The highlight spans the full 128-pixel width and is painted before the row boxes.
      if(this.screen.open && this.itemCount > 0) {
         graphics.setColor(65535);
         graphics.fillRoundRect(0, top - 1 + this.cursorRow * 23, 128, 26, 8, 8);
      }

      for(int row = 0; row < this.visibleRows; ++row) {
         GameState.getInstance();
         GameState.drawFrame(graphics, this.screen.corner1Image, this.screen.corner1Image, null, true, 2, top + row * 23, 124, 22, 1, 1, 1, 806761, 34443);
      }

      // The arrows follow the window: the up arrow shows when rows are hidden above topIndex, the
      // down arrow when topIndex + visibleRows leaves items below.
      if(this.topIndex > 0) {
         GraphicsUtil.drawRegion(graphics, this.screen.arrowDownImage, 0, 0, this.screen.arrowDownImage.getWidth(), this.screen.arrowDownImage.getHeight(), 0, 64, top - this.screen.getBlinkOffset(), 33);
      }

      if(this.topIndex + this.visibleRows < this.itemCount) {
         GraphicsUtil.drawRegion(graphics, this.screen.arrowDownImage, 0, 0, this.screen.arrowDownImage.getWidth(), this.screen.arrowDownImage.getHeight(), 3, 64, top + this.visibleRows * 23 + this.screen.getBlinkOffset(), 17);
      }

      this.drawItemNames(graphics, 12, top + 2, 23, this.visibleRows);
      int segmentCount = (64 - this.screen.corner1Image.getWidth() >> 2) + 1;
      int segment = 0;

      while(true) {
         if(segment >= segmentCount) {
            if(this.selectedName != null && this.descLines != null) {
               this.screen.drawScrollingText(graphics, this.descLines, GraphicsUtil.font.stringWidth("\u54c8\u54c8"), 103, 128 - GraphicsUtil.font.stringWidth("\u54c8\u54c8\u54c8\u54c8"), 2, 3, 16777215);
            }

            // Settings.swapSoftKeys swaps which of the two flags passed to drawButtons is set.
            if(Settings.swapSoftKeys) {
               this.screen.drawButtons(graphics, true, false);
            } else {
               this.screen.drawButtons(graphics, false, true);
            }

            return;
         }

         // The strip at y 98 and the text at y 103 are fixed, so only the list moves with the
         // caller's y.
         GraphicsUtil.drawRegion(graphics, this.screen.frameImage, 0, 0, this.screen.frameImage.getWidth(), this.screen.frameImage.getHeight(), 3, this.screen.corner1Image.getWidth() + segment * this.screen.frameImage.getWidth(), 98, 20);
         GraphicsUtil.drawRegion(graphics, this.screen.frameImage, 0, 0, this.screen.frameImage.getWidth(), this.screen.frameImage.getHeight(), 3, 128 - this.screen.corner1Image.getWidth() - segment * this.screen.frameImage.getWidth(), 98, 24);
         ++segment;
      }
   }

   private void drawItemNames(Graphics graphics, int x, int y, int rowHeight, int rows) {
      if(this.itemCount > 0) {
         graphics.setColor(16777215);
         int index = this.topIndex;

         for(int row = 0; index < this.itemCount; ++row) {
            String name = ((Item)GameState.getInstance().inventory.elementAt(index)).name;
            if(index < this.topIndex + rows && row < rows) {
               graphics.drawString(name, x, y + row * rowHeight + Settings.textOffsetY, 20);
            }

            ++index;
         }

         // the selected entry is drawn again in the highlight colour
         graphics.setColor(255);
         graphics.drawString(this.selectedName, x, y + this.cursorRow * rowHeight + Settings.textOffsetY, 20);
      }

   }
}
