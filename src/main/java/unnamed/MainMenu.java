/*
 * Runs the in-game menu screen: a row of five tabs across the top and a content frame below, where
 * each tab index 0 to 4 hands input, refresh and drawing to its own handler object. load must run
 * before pause, resume, paint or the draw helpers, because it builds the handlers, images and the
 * two animations they use; unload drops the handlers and animations again. While no tab is open,
 * pause moves the highlight and opens a tab; once menuOpen is set, pause forwards each call to the
 * current tab's handler. Each handler is constructed with this menu, so it can reach the public
 * images and draw helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen {
   /**
    * Tab whose handler receives input, refresh and painting; it is copied from selectedTab at the
    * end of each pause call made while no tab is open.
    */
   private byte currentTab;
   private MenuPanel menuPanel;
   private BattleMenu battleMenu;
   private ItemGrid itemGrid;
   private MessageList messageList;
   private MainMenu2 systemTab;
   /**
    * When true, load cuts the strips into frame arrays and nulls the strips, so every draw path
    * must then use the frame arrays; it is false after construction and has to be set before load
    * and left alone afterwards.
    */
   public boolean useSplitImages;
   public Image labelStrip;
   public Image[] labelFrames;
   public Image tinyDigitStrip;
   public Image smallDigitStrip;
   public Image[] tinyDigits;
   public Image levelDigitStrip;
   public Image[] levelDigits;
   public Image[] smallDigits;
   public Image cornerTopLeft;
   public Image cornerTopRight;
   public Image menuIcons1;
   public Image menuIcons2;
   public Image[] menuIconFrames1;
   public Image[] menuIconFrames2;
   public Image frameLine;
   public Image buttonImage3;
   public Image buttonImage4;
   public Image pattern1;
   public Image pattern2;
   public Image pattern3;
   public Image attributeImage;
   public Image[] attributeFrames;
   public Image arrowLeft;
   public Image arrowUp;
   public Image barEnd;
   public Image barTile;
   public Image[] portraits;
   public Animation coinAnimation;
   public Animation attributeAnimation;
   private String coinAnimFile;
   private String coinAnimDir;
   private String attributeAnimFile;
   private String attributeAnimDir;
   public boolean menuOpen;
   /**
    * Highlighted tab, 0 to 4, wrapping at both ends in pause.
    */
   public byte selectedTab;
   private KeyInput keyInput = KeyInput.getInstance();
   private GameData gameData = GameData.getInstance();
   public int tabY;
   public int tabX;
   /**
    * State for drawScrollingText: first visible line, call counter, pixel offset within the
    * current line, and whether a line is moving. There is one set per menu, so only one scrolling
    * text block can run at a time.
    */
   public byte scrollIndex = 0;
   public int scrollTimer = 0;
   public byte scrollOffset = 0;
   public boolean scrolling = false;

   public MainMenu() {
      this.useSplitImages = false;
      this.currentTab = 0;
   }

   public final void load() {
      // Each tab handler is created and initialised only once; a second load keeps the existing
      // handlers unless unload has cleared them.
      if(this.menuPanel == null) {
         this.menuPanel = new MenuPanel(this);
         this.menuPanel.init();
      }

      if(this.battleMenu == null) {
         this.battleMenu = new BattleMenu(this);
         this.battleMenu.open();
      }

      if(this.itemGrid == null) {
         this.itemGrid = new ItemGrid(this);
      }

      if(this.messageList == null) {
         this.messageList = new MessageList(this);
         this.messageList.refreshCount();
      }

      if(this.systemTab == null) {
         this.systemTab = new MainMenu2(this);
         this.systemTab.initialize();
      }

      // Images are reloaded on every call; loadImages also sets the animation paths read below, so
      // it has to run before the two Animation constructors.
      this.loadImages();
      this.loadPortraits();
      if(this.useSplitImages) {
         this.splitImages();
      }

      System.gc();
      this.coinAnimation = new Animation(this.coinAnimFile, this.coinAnimDir);
      this.attributeAnimation = new Animation(this.attributeAnimFile, this.attributeAnimDir);
      this.keyInput.ready = true;
   }

   private void loadPortraits() {
      // One portrait per party member in party order, so portraits[i] belongs to
      // GameData.party[i].
      this.portraits = new Image[GameData.party.length];

      for(int index = 0; index < GameData.party.length; ++index) {
         this.portraits[index] = ImageUtil.loadImage(GameData.rolePath + GameData.party[index].iconPath);
      }

   }

   private void loadImages() {
      this.cornerTopLeft = ImageUtil.loadImage("/sys/menuElements/coner1.ps");
      this.cornerTopRight = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
      ImageUtil.loadImage("/sys/menuElements/coner3.ps");
      this.frameLine = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
      this.tinyDigitStrip = ImageUtil.loadImage("/sys/menuElements/nm.ps");
      this.smallDigitStrip = ImageUtil.loadImage("/sys/menuElements/nm1.ps");
      this.levelDigitStrip = ImageUtil.loadImage("/sys/menuElements/nm2.ps");
      this.menuIcons1 = ImageUtil.loadImage("/sys/menuElements/menv1.ps");
      this.menuIcons2 = ImageUtil.loadImage("/sys/menuElements/menv2.ps");
      ImageUtil.loadImage("/sys/menuElements/menv3.ps");
      ImageUtil.loadImage("/sys/menuElements/u1.ps");
      ImageUtil.loadImage("/sys/menuElements/u2.ps");
      this.buttonImage3 = ImageUtil.loadImage("/sys/menuElements/u3.ps");
      this.buttonImage4 = ImageUtil.loadImage("/sys/menuElements/u4.ps");
      this.pattern1 = ImageUtil.loadImage("/sys/menuElements/huawen1.ps");
      this.pattern2 = ImageUtil.loadImage("/sys/menuElements/huawen2.ps");
      this.pattern3 = ImageUtil.loadImage("/sys/menuElements/huawen3.ps");
      this.attributeImage = ImageUtil.loadImage("/sys/menuElements/shuxing.ps");
      this.arrowLeft = ImageUtil.loadImage("/sys/menuElements/jiantou1.ps");
      this.arrowUp = ImageUtil.loadImage("/sys/menuElements/jiantou2.ps");
      this.barEnd = ImageUtil.loadImage("/sys/menuElements/hpspkuang1.ps");
      this.barTile = ImageUtil.loadImage("/sys/menuElements/hpspkuang2.ps");
      this.coinAnimFile = "/sys/menuElements/coin.ani";
      this.coinAnimDir = "/sys/menuElements/";
      this.attributeAnimFile = "/sys/menuElements/shuxingkuang.ani";
      this.attributeAnimDir = "/sys/menuElements/";
   }

   // Cuts the attribute strip into five frames, then the number and icon strips.
   private void splitImages() {
      // A missing attribute strip stops all splitting, so the number and icon strips stay whole as
      // well.
      if(this.attributeImage == null) {
         System.out.println("图片" + this.attributeImage + "为空");
      } else {
         byte width = (byte)this.attributeImage.getWidth();
         // The strip holds five frames stacked vertically and integer division drops leftover
         // rows, e.g. a 100-pixel-high strip gives 20-pixel frames at y 0, 20, 40, 60 and 80.
         byte height = (byte)(this.attributeImage.getHeight() / 5);
         this.attributeFrames = new Image[5];

         for(int index = 0; index < this.attributeFrames.length; ++index) {
            this.attributeFrames[index] = Image.createImage(this.attributeImage, 0, index * height, (int)width, (int)height, 0);
         }

         // The strip is dropped once cut, so drawAttributes must take its split path from now on.
         this.attributeImage = null;
         this.splitNumberStrips();
         this.splitIconStrips();
      }
   }

   private void splitIconStrips() {
      // Same five-row cut as the attribute strip; each null check ends the chain, so a missing
      // menuIcons1 leaves menuIcons2 and labelStrip uncut.
      if(this.menuIcons1 == null) {
         System.out.println("图片" + this.menuIcons1 + "为空");
      } else {
         byte height = (byte)(this.menuIcons1.getHeight() / 5);
         byte width = (byte)this.menuIcons1.getWidth();
         this.menuIconFrames1 = new Image[5];

         for(int index = 0; index < this.menuIconFrames1.length; ++index) {
            this.menuIconFrames1[index] = Image.createImage(this.menuIcons1, 0, index * height, (int)width, (int)height, 0);
         }

         this.menuIcons1 = null;
         if(this.menuIcons2 == null) {
            System.out.println("图片" + this.menuIcons2 + "为空");
         } else {
            height = (byte)(this.menuIcons2.getHeight() / 5);
            width = (byte)this.menuIcons2.getWidth();
            this.menuIconFrames2 = new Image[5];

            for(int index = 0; index < this.menuIconFrames2.length; ++index) {
               this.menuIconFrames2[index] = Image.createImage(this.menuIcons2, 0, index * height, (int)width, (int)height, 0);
            }

            this.menuIcons2 = null;
            if(this.labelStrip == null) {
               System.out.println("图片" + this.labelStrip + "为空");
            } else {
               width = (byte)this.labelStrip.getWidth();
               // labelStrip is cut into ten rows rather than five.
               height = (byte)(this.labelStrip.getHeight() / 10);
               this.labelFrames = new Image[10];

               for(int index = 0; index < this.labelFrames.length; ++index) {
                  this.labelFrames[index] = Image.createImage(this.labelStrip, 0, index * height, (int)width, (int)height, 0);
               }

               this.labelStrip = null;
            }
         }
      }
   }

   // Cuts the horizontal number strips into eleven glyphs each.
   private void splitNumberStrips() {
      int index;
      // Existing glyph arrays are kept, so a second load only drops the freshly reloaded strips.
      if(this.tinyDigits == null) {
         this.tinyDigits = new Image[11];

         for(index = 0; index < 11; ++index) {
            // Tiny glyphs sit side by side, 6 by 6 at x = index * 6, so glyph 10 starts at 60 and
            // the strip must be at least 66 pixels wide.
            this.tinyDigits[index] = Image.createImage(this.tinyDigitStrip, index * 6, 0, 6, 6, 0);
         }
      }

      this.tinyDigitStrip = null;
      if(this.smallDigits == null) {
         this.smallDigits = new Image[11];

         for(index = 0; index < 11; ++index) {
            // Small and level glyphs are 8 by 6 at x = index * 8, so eleven of them need a strip
            // at least 88 pixels wide.
            this.smallDigits[index] = Image.createImage(this.smallDigitStrip, index * 8, 0, 8, 6, 0);
         }
      }

      this.smallDigitStrip = null;
      if(this.levelDigits == null) {
         this.levelDigits = new Image[11];

         for(index = 0; index < 11; ++index) {
            this.levelDigits[index] = Image.createImage(this.levelDigitStrip, index * 8, 0, 8, 6, 0);
         }
      }

      this.levelDigitStrip = null;
   }

   public final void unload() {
      // Dropping the handlers makes the next load rebuild them; the images stay referenced until
      // load replaces them. Calling pause, resume or paint before that next load would reach a
      // null handler.
      this.menuPanel = null;
      this.battleMenu = null;
      this.itemGrid = null;
      this.messageList = null;
      this.systemTab = null;
      if(this.attributeAnimation != null) {
         this.attributeAnimation.release();
         this.attributeAnimation = null;
      }

      if(this.coinAnimation != null) {
         this.coinAnimation.release();
         this.coinAnimation = null;
      }

   }

   public final void pause() {
      if(this.menuOpen) {
         // With a tab open, each call goes straight to that tab's input method; this method never
         // clears menuOpen, so the tab bar only takes input again once something else sets it to
         // false.
         switch(this.currentTab) {
         case 0:
            this.menuPanel.update();
            return;
         case 1:
            this.battleMenu.handleInput();
            return;
         case 2:
            this.itemGrid.update();
            return;
         case 3:
            this.messageList.handleInput();
            return;
         case 4:
            this.systemTab.handleInput();
         }

      } else {
         // Key code 262144 switches the game's move mode to 4, independently of the other keys
         // checked below.
         if(this.keyInput.isPressed(262144)) {
            GameData.getInstance().setMoveMode((byte)4);
         }

         if(this.keyInput.isPressed(16384)) {
            // Changing tab restarts any scrolling text from its first line; scrollTimer and
            // scrolling keep their values.
            this.scrollIndex = 0;
            this.scrollOffset = 0;
            // Moving left from tab 0 wraps to 4, and moving right from 4 wraps back to 0.
            if(this.selectedTab > 0) {
               --this.selectedTab;
            } else {
               this.selectedTab = 4;
            }
         }

         if(this.keyInput.isPressed(32768) || this.keyInput.isPressed(128)) {
            this.scrollIndex = 0;
            this.scrollOffset = 0;
            if(this.selectedTab < 4) {
               ++this.selectedTab;
            } else {
               this.selectedTab = 0;
            }
         }

         // Any of these five keys opens the highlighted tab; because currentTab is copied just
         // below, a tab moved to in this same call is the one that opens.
         if(this.keyInput.isPressed(8192) || this.keyInput.isPressed(65536) || this.keyInput.isPressed(32) || this.keyInput.isPressed(256) || this.keyInput.isPressed(131072)) {
            this.menuOpen = true;
         }

         this.currentTab = this.selectedTab;
         // Keys are cleared here only on the tab-bar branch.
         KeyInput.clearKeys();
      }
   }

   public final void resume() {
      // Advances the highlight animation first, then lets the current tab refresh; a currentTab
      // outside 0 to 4 refreshes nothing.
      this.updateAttributeAnimation();
      switch(this.currentTab) {
      case 0:
         this.menuPanel.refresh();
         return;
      case 1:
         this.battleMenu.update();
         return;
      case 2:
         this.itemGrid.refreshItems();
         return;
      case 3:
         this.messageList.prepareText();
         return;
      case 4:
         this.systemTab.updateView();
      }

   }

   public final void paint(Graphics g) {
      // Each tab is a 44 by 22 frame on a 47-pixel pitch starting at (4, 4). The highlight is
      // filled first, underneath, 2 pixels larger on each side: for selectedTab 2 it spans x 96 to
      // 144 and y 2 to 28.
      this.tabX = 4;
      this.tabY = 4;
      g.setColor('\uffff');
      g.fillRoundRect(this.tabX + this.selectedTab * 47 - 2, this.tabY - 2, 48, 26, 8, 8);

      int tab;
      for(tab = 0; tab < 5; ++tab) {
         GameData.getInstance();
         GameData.drawFrame(g, this.cornerTopLeft, this.cornerTopLeft, this.frameLine, true, this.tabX + tab * 47, this.tabY, 44, 22, 1, 1, 1, 411487, 34443);
         if(this.useSplitImages) {
            // The icon x is the tab's left edge plus 22, half the 44-pixel frame width, and 3
            // pixels below its top.
            ImageUtil.drawImage(g, this.menuIconFrames2[tab], this.tabX + tab * 47 + 22, this.tabY + 3, 17);
         } else {
            int iconWidth = this.menuIcons2.getWidth();
            // Without split frames, tab n's icon is the n-th of five stacked rows in menuIcons2,
            // cut out at draw time.
            int iconHeight = this.menuIcons2.getHeight() / 5;
            ImageUtil.drawRegion(g, this.menuIcons2, 0, tab * iconHeight, iconWidth, iconHeight, 0, this.tabX + tab * 47 + 22, this.tabY + 3, 17);
         }
      }

      // The content frame starts 5 pixels below the tab row, at y 31, and fills the rest of the
      // 240 by 320 screen, 289 pixels high; each tab draws its content from y 41.
      int top = this.tabY + 22 + 5;
      int left = 0;
      int height = 320 - top;
      GameData.getInstance();
      GameData.drawFrame(g, this.cornerTopRight, this.cornerTopLeft, this.frameLine, false, left, top, 240, height, 1, 2, 8, 411487, 34443);
      switch(this.currentTab) {
      case 0:
         this.menuPanel.paint(g, top + 10);
         return;
      case 1:
         this.battleMenu.paintPanel(g, top + 10);
         return;
      case 2:
         this.itemGrid.paint(g, top + 10);
         return;
      case 3:
         this.messageList.paint(g, top + 10);
         return;
      case 4:
         this.systemTab.render(g, top + 10);
      default:
      }
   }

   // Alternates between 3 and 0 every frame while a sub menu is open.
   public final int getBlinkFrame() {
      if(this.menuOpen) {
         return KeyInput.getInstance().frameCount % 2 == 0?3:0;
      } else {
         return 0;
      }
   }

   /**
    * Draws the soft-key buttons at the bottom corners. A pressed key nudges its icon 3 pixels
    * outward and down. Config.mirrored swaps which icon frame, 2 or 3, goes on each side.
    */
   public final void drawSideArrows(Graphics g, boolean showLeft, boolean showRight) {
      // Each shift is 3 while its key is held, moving the icon outward and down; e.g. with 131072
      // pressed the left icon moves from (14, 311) to (11, 314).
      int rightShift = 0;
      int leftShift = 0;
      if(this.keyInput.isPressed(262144)) {
         rightShift = 3;
      }

      if(this.keyInput.isPressed(131072)) {
         leftShift = 3;
      }

      // Icon size is one of the five rows of menuIcons1, read from a split frame or computed from
      // the strip, so both paths place icons the same way.
      int iconWidth;
      int iconHeight;
      if(this.useSplitImages) {
         iconWidth = this.menuIconFrames1[0].getWidth();
         iconHeight = this.menuIconFrames1[0].getHeight();
      } else {
         iconWidth = this.menuIcons1.getWidth();
         iconHeight = this.menuIcons1.getHeight() / 5;
      }

      byte rightX = (byte)233;
      // pattern1 is drawn on both sides whatever showLeft and showRight say, 9 pixels inward of
      // the button width, with transform 2 on the right side.
      ImageUtil.drawImage(g, this.pattern1, this.buttonImage4.getWidth() + 9, 312, 36);
      ImageUtil.drawRegion(g, this.pattern1, 0, 0, this.pattern1.getWidth(), this.pattern1.getHeight(), 2, 240 - this.buttonImage4.getWidth() - 9, 312, 40);
      if(Config.mirrored) {
         if(showLeft) {
            ImageUtil.drawImage(g, this.buttonImage4, 7, 312, 36);
            if(this.useSplitImages) {
               ImageUtil.drawImage(g, this.menuIconFrames1[3], 14 - leftShift, 311 + leftShift, 36);
            } else {
               ImageUtil.drawRegion(g, this.menuIcons1, 0, 3 * iconHeight, iconWidth, iconHeight, 0, 14 - leftShift, 311 + leftShift, 36);
            }
         }

         if(showRight) {
            ImageUtil.drawImage(g, this.buttonImage4, 233, 312, 40);
            if(this.useSplitImages) {
               ImageUtil.drawImage(g, this.menuIconFrames1[2], 226 + rightShift - iconWidth, 311 + rightShift, 36);
            } else {
               ImageUtil.drawRegion(g, this.menuIcons1, 0, 2 * iconHeight, iconWidth, iconHeight, 0, 226 + rightShift - iconWidth, 311 + rightShift, 36);
            }

            return;
         }
      } else {
         if(showLeft) {
            ImageUtil.drawImage(g, this.buttonImage4, 7, 312, 36);
            if(this.useSplitImages) {
               ImageUtil.drawImage(g, this.menuIconFrames1[2], 14 - leftShift, 311 + leftShift, 36);
            } else {
               ImageUtil.drawRegion(g, this.menuIcons1, 0, 2 * iconHeight, iconWidth, iconHeight, 0, 14 - leftShift, 311 + leftShift, 36);
            }
         }

         if(showRight) {
            ImageUtil.drawImage(g, this.buttonImage4, 233, 312, 40);
            if(this.useSplitImages) {
               ImageUtil.drawImage(g, this.menuIconFrames1[3], 226 + rightShift - iconWidth, 311 + rightShift, 36);
            } else {
               ImageUtil.drawRegion(g, this.menuIcons1, 0, 3 * iconHeight, iconWidth, iconHeight, 0, 226 + rightShift - iconWidth, 311 + rightShift, 36);
            }
         }
      }

   }

   public final void drawAttributes(Graphics g, Actor actor, int x, int y, int spacing, int anchor) {
      int index;
      // Draws the five attribute frames in a row, spacing pixels apart, then the highlight
      // animation over the selected one.
      if(this.useSplitImages) {
         for(index = 0; index < 5; ++index) {
            ImageUtil.drawImage(g, this.attributeFrames[index], x + index * spacing, y, anchor);
         }

         // selectedAttribute counts from 1 and -1 means none; the highlight is centred on its
         // frame, e.g. with selectedAttribute 3, spacing 20 and 16-pixel-wide frames it is drawn
         // at x + 48.
         if(actor.selectedAttribute != -1) {
            this.attributeAnimation.draw(g, 0, x + (actor.selectedAttribute - 1) * spacing + (this.attributeFrames[0].getWidth() >> 1), y, false);
         }

      } else {
         byte width = (byte)this.attributeImage.getWidth();
         byte height = (byte)(this.attributeImage.getHeight() / 5);

         for(index = 0; index < 5; ++index) {
            ImageUtil.drawRegion(g, this.attributeImage, 0, index * height, width, height, 0, x + index * spacing, y, anchor);
         }

         if(actor.selectedAttribute != -1) {
            // The whole strip width equals one frame's width because frames are cut as full-width
            // rows, so both paths centre the highlight alike.
            this.attributeAnimation.draw(g, 0, x + (actor.selectedAttribute - 1) * spacing + (this.attributeImage.getWidth() >> 1), y, false);
         }

      }
   }

   public final void drawTitle(Graphics g, int x, int y, boolean mirrored) {
      // Stacks pattern2, pattern3 and a transformed pattern2 with 10-pixel gaps: for a 30-pixel
      // pattern2 and 40-pixel pattern3 they start at y, y + 40 and y + 90. The mirrored form uses
      // other transforms and anchor 24 in place of 20.
      if(!mirrored) {
         ImageUtil.drawImage(g, this.pattern2, x, y, 20);
         ImageUtil.drawImage(g, this.pattern3, x, y + this.pattern2.getHeight() + 10, 20);
         ImageUtil.drawRegion(g, this.pattern2, 0, 0, this.pattern2.getWidth(), this.pattern2.getHeight(), 1, x, y + this.pattern2.getHeight() + this.pattern3.getHeight() + 20, 20);
      } else {
         ImageUtil.drawRegion(g, this.pattern2, 0, 0, this.pattern2.getWidth(), this.pattern2.getHeight(), 2, x, y, 24);
         ImageUtil.drawImage(g, this.pattern3, x, y + this.pattern2.getHeight() + 10, 24);
         ImageUtil.drawRegion(g, this.pattern2, 0, 0, this.pattern2.getWidth(), this.pattern2.getHeight(), 3, x, y + this.pattern2.getHeight() + this.pattern3.getHeight() + 20, 24);
      }

   }

   // Scrolls the lines upwards once they don't fit into the visible area.
   public final void drawScrollingText(Graphics g, String[] lines, int x, int y, int width, int delay, int visibleLines, int color) {
      // Clipping to visibleLines rows hides lines below the window and the part of the top line
      // that has moved up.
      g.setClip(x, y, width, visibleLines * ImageUtil.fontHeight);
      // Only text with more lines than fit scrolls; shorter text is drawn without moving.
      if(visibleLines < lines.length) {
         // scrollTimer counts calls: the text waits delay calls, then rises one pixel every third
         // call until a full font height has passed. With a font height of 12 a line takes about
         // 36 calls, after which the timer resets and the wait starts again.
         ++this.scrollTimer;
         if(!this.scrolling) {
            if(this.scrollTimer >= delay) {
               this.scrolling = true;
            }
         } else {
            if(this.scrollTimer % 3 == 0) {
               ++this.scrollOffset;
            }

            if(this.scrollOffset >= ImageUtil.fontHeight) {
               this.scrolling = false;
               ++this.scrollIndex;
               this.scrollOffset = 0;
               this.scrollTimer = 0;
               // After the last line has scrolled away, the text restarts from the first line.
               if(this.scrollIndex == lines.length) {
                  this.scrollIndex = 0;
               }
            }
         }
      }

      g.setColor(color);

      // Lines before scrollIndex are skipped, so they only reappear once the index wraps to 0.
      for(int line = this.scrollIndex; line < lines.length; ++line) {
         g.drawString(lines[line], x, y + ImageUtil.fontHeight * (line - this.scrollIndex) - this.scrollOffset, 20);
      }

      // Restores the colour and resets the clip to the full 240 by 320 screen for later drawing.
      g.setColor(16777215);
      g.setClip(0, 0, 240, 320);
   }

   public final void updateAnimations() {
      int frameCount = KeyInput.getInstance().frameCount;
      // Each animation plays through, then waits for a frame count divisible by its period before
      // restarting: the coin on multiples of 50, the attribute highlight on multiples of 20. Both
      // fields must have been created by load.
      if(this.coinAnimation.isFinished(0)) {
         if(frameCount % 50 == 0) {
            this.coinAnimation.play(0, 1);
         }
      } else {
         this.coinAnimation.play(0);
      }

      if(this.attributeAnimation.isFinished(0)) {
         if(frameCount % 20 == 0) {
            this.attributeAnimation.play(0, 1);
         }
      } else {
         this.attributeAnimation.play(0);
      }

   }

   private void updateAttributeAnimation() {
      int frameCount = KeyInput.getInstance().frameCount;
      // Unlike updateAnimations, a finished animation restarts on any even frame, so the highlight
      // loops with almost no pause while resume keeps being called.
      if(this.attributeAnimation.isFinished(0)) {
         if(frameCount % 2 == 0) {
            this.attributeAnimation.play(0);
         }
      } else {
         this.attributeAnimation.play(0);
      }

   }
}
