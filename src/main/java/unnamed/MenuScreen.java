/*
 * Runs the title sequence and main menu as a state machine kept in stateCode. load reads images,
 * help text and the about/config text, picks the menu order and chooses the first state. pause
 * turns key presses into cursor moves and state changes. resume advances the message timer, the
 * loading bar and the intro animations, and hands off to battle, the link or exit. paint draws
 * whatever the current state shows. load has to run first, because paint reads menuSmall sizes and
 * menuList, which load fills in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * Title and main menu screen driven by stateCode: pause reads keys, resume advances state, and
 * paint draws it. States 4, 9 and 10 take no input and act only in resume.
 */
public final class MenuScreen implements Screen {

   // screen states; 0 is the loading state
   private static final byte  ST_SHOW_MENU = 3;
   private static final byte  ST_MUSIC_PROMPT = 1;
   private static final byte  ST_INTRO = 2;
   private static final byte  ST_START_BATTLE = 4;
   private static final byte  ST_SAVE_SELECT = 5;
   private static final byte  ST_SOUND = 6;
   private static final byte  ST_HELP_MENU = 7;
   private static final byte  ST_ABOUT = 8;
   private static final byte  ST_LINK = 9;
   private static final byte  ST_EXIT = 10;
   /**
    * Values written to loadProgress at the three checkpoints of loadResources. State 0 in resume
    * walks shownProgress up to the last of them.
    */
   private static final byte  LOAD_STEP_MENU = 20;
   private static final byte  LOAD_STEP_ABOUT = 60;
   private static final byte  LOAD_STEP_DONE = 100;
   /**
    * Counts resume ticks in ST_INTRO. Only its parity is read, so the intro animation steps on
    * every second tick.
    */
   private int frameCounter;
   /**
    * Position in menuList of the entry currently on the menu. pause wraps it at both ends, and
    * paint maps it to an image row.
    */
   private int menuIndex;
   private byte stateCode;
   /**
    * 0 shows the help topic list, and 1 to 3 show one topic's text. resume points pageLines at the
    * matching wrapped lines.
    */
   private byte helpPage;
   /**
    * Index of the highlighted help topic, from 0 to itemCount - 1. On a page it also picks the
    * title slice.
    */
   private byte selectedIndex = 0;
   /**
    * Number of help topics; load sets it to 3, matching helpLines1 to helpLines3.
    */
   private byte itemCount = 0;
   /**
    * Rows of the help list that are drawn at once. drawHelp places them 40 pixels apart.
    */
   private byte visibleRows = 3;
   private byte cursorRow;
   /**
    * Vertical offset in pixels of the help page text. It stays zero or negative, moves in steps of
    * 4 and is reset to 0 when a page or the list is left with the back key.
    */
   public int helpScrollY;
   /**
    * 0 highlights the upper sound button and 1 the lower one. pause reads it on confirm to start
    * or stop music.
    */
   public byte menuSelection = 0;
   private Animation titleAni;
   private Animation battleAni;
   public String titleAniPath;
   public String titleAniDir;
   public String battleAniPath;
   public String battleAniDir;
   public int aniAction;
   private Image bgImage;
   private Image cornerImageB;
   private Image frameLine;
   private Image buttonImage;
   private Image arrowIcon;
   private Image arrowIconAlt;
   private Image addMenuImg;
   private Image menuSmall;
   private Image[] helpImages;
   private Image helpStrip;
   private Image[] menuImgs;
   private Image bar;
   private Image[] barImages;
   /**
    * Target of the loading bar, raised by loadResources. Both this and shownProgress are bytes,
    * which limits the values they can hold.
    */
   private byte loadProgress;
   private byte shownProgress;
   private String[] helpLines1;
   private String[] helpLines2;
   private String[] helpLines3;
   /**
    * Lines of the help page currently open. It holds a reference to one of the helpLines arrays,
    * set in resume.
    */
   private String[] pageLines;
   /**
    * First help item shown in the list window, from 0 to itemCount - visibleRows.
    */
   private byte scrollOffset;
   /**
    * Tick counter for the pop-up message. It runs from 0 to 10, and the wrap hides the message.
    */
   public int messageTimer;
   private String[] aboutLines;
   /**
    * Vertical offset of the about text in pixels, zero or negative, changed in steps of 4 by
    * pause.
    */
   private short aboutScrollY;
   private String addMenuKey;
   private String addMenuLink;
   private GameData gm = GameData.getInstance();
   private KeyInput km = KeyInput.getInstance();
   public SmsDialog smsPopup;
   /**
    * Set in loadResources from the config. When true, menuList gets the extra link entry, and the
    * menu needs a matching position map in pause and paint.
    */
   private boolean hasAddMenu;
   /**
    * Set by load. It decides whether the animations are created and whether the intro plays after
    * the music prompt.
    */
   private boolean isFirstPlay;
   /**
    * Image row numbers of the menu entries in display order. paint uses each value to pick the
    * slice of menuSmall or menuImgs to draw.
    */
   public byte[] menuList;
   public int lineWidth = 12;
   /**
    * Set once battleAni has played its last frame. From then on, resume and paint use titleAni in
    * the intro.
    */
   public boolean aniEnd;
   /**
    * Number of save slots. drawSaveSlots sets it to 3, and pause bounds slotIndex by it.
    */
   public int maxSlots;
   public byte slotIndex = 0;
   public byte slotY = 30;
   /**
    * When true, drawing uses the slices cut by sliceImages. Otherwise each draw cuts the same
    * region from the whole strip with the same row arithmetic.
    */
   private boolean imagesLoaded;
   /**
    * Top of the help page area in pixels. drawHelp sets it to 90, and pause reuses it for the
    * scroll limit.
    */
   private int backY;
   private int line1Y;
   /**
    * Size of one menu row slice, recomputed at the start of every paint. drawSoundMenu and
    * drawAbout then use it for their titles.
    */
   public byte rootItemWidth = 0;
   public byte rootItemHeight = 0;

   /**
    * Resets the per-entry flags and resource paths, loads everything, then picks the menu order
    * and the starting state.
    */
   public final void load() {
      GameData.getInstance().loadInfo();
      isFirstPlay = true;
      gm.isNewGame = true;
      imagesLoaded = false;
      itemCount = 3;
      titleAniPath = "/start/title.ani";
      titleAniDir = "/start/";
      battleAniPath = "/battle/gameCG.ani";
      battleAniDir = "/battle/";
      loadProgress = 0;
      menuIndex = 0;
      // This must come before the menu order is chosen, because it sets hasAddMenu, which decides
      // between orders 0/1 and 2/3.
      loadResources();
      // Orders 0 and 1 keep row 2, the sound entry, and orders 2 and 3 drop it. The odd orders
      // also drop row 6, the link entry.
      if (gm.isNewGame) {
         if (hasAddMenu) {
            setMenuOrder(0);
         } else {
            setMenuOrder(1);
         }

         // pause passes these two values to playMusic when music is switched on.
         gm.playerName = "/music/piantou.mid";
         gm.direction = -1;
      } else if (hasAddMenu) {
         setMenuOrder(2);
      } else {
         setMenuOrder(3);
      }

      // Only the first entry since start goes through loading state 0. Once km.menuShown is set, later
      // entries open on the menu directly.
      if (km.menuShown) {
         stateCode = ST_SHOW_MENU;
      } else {
         stateCode = 0;
         km.menuShown = true;
      }

      km.ready = true;
      System.gc();
   }

   /**
    * Fills menuList from an order code. Order 0 gives all seven rows, order 1 drops row 6, order 2
    * drops row 2, and order 3 drops rows 2 and 6. Any other code leaves menuList unchanged.
    */
   private void setMenuOrder(final int order) {
      if (order == 0) {
         menuList = new byte[]{0, 1, 2, 3, 4, 5, 6};
      }

      if (order == 1) {
         menuList = new byte[]{0, 1, 2, 3, 4, 5};
      }

      if (order == 2) {
         menuList = (new byte[]{0, 1, 3, 4, 5, 6});
      }

      if (order == 3) {
         menuList = (new byte[]{0, 1, 3, 4, 5});
      }

   }


   /**
    * Loads in three stages, raising loadProgress after each: menu images to 20, help text to 60,
    * and the about text and addMenu settings to 100.
    */
   private void loadResources() {
      loadProgress = 0;
      if (isFirstPlay) {
         // The animations are built only when isFirstPlay is set. resume releases titleAni in
         // ST_START_BATTLE under the same flag.
         titleAni = new Animation(titleAniPath, titleAniDir);
         battleAni = new Animation(battleAniPath, battleAniDir);
      }

      ImageUtil.loadImage("/sys/menuElements/coner1.ps");
      cornerImageB = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
      ImageUtil.loadImage("/sys/menuElements/coner3.ps");
      frameLine = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
      arrowIcon = ImageUtil.loadImage("/sys/menuElements/jiantou1.ps");
      arrowIconAlt = ImageUtil.loadImage("/sys/menuElements/jiantou2.ps");
      buttonImage = ImageUtil.loadImage("/sys/menuElements/u5.ps");
      menuSmall = ImageUtil.loadImage("/sys/menuElements/menv6.ps");
      bar = ImageUtil.loadImage("/sys/menuElements/menv1.ps");
      helpStrip = ImageUtil.loadImage("/sys/menuElements/menv3.ps");
      loadProgress = LOAD_STEP_MENU;
      // Help text is read and wrapped only while bgImage is null.
      if (bgImage == null) {
         final String helpText = ImageUtil.readText("/sys/about.txt");
         final String help1 = ImageUtil.extractSection(helpText, "help1:", "help1End");
         final String help2 = ImageUtil.extractSection(helpText, "help2:", "help2End");
         final String help3 = ImageUtil.extractSection(helpText, "help3:", "help3End");
         final String help4 = ImageUtil.extractSection(helpText, "help4:", "help4End");
         final String help5 = ImageUtil.extractSection(helpText, "help5:", "help5End");
         // The wrap width is lineWidth copies of one wide glyph. With lineWidth 12 and a 16-pixel
         // glyph, lines break at 192 pixels.
         helpLines1 = ImageUtil.wrapText(help1, "\r\n", ImageUtil.font.stringWidth("哈") * lineWidth);
         helpLines2 = ImageUtil.wrapText(help2, "\r\n", lineWidth * ImageUtil.font.stringWidth("哈"));
         helpLines3 = ImageUtil.wrapText(help3, "\r\n", lineWidth * ImageUtil.font.stringWidth("哈"));
         ImageUtil.wrapText(help4, "\r\n", lineWidth * ImageUtil.font.stringWidth("哈"));
         ImageUtil.wrapText(help5, "\r\n", lineWidth * ImageUtil.font.stringWidth("哈"));
      }

      loadProgress = LOAD_STEP_ABOUT;
      final String configText = ImageUtil.readText("/sys/m.ps");
      // About text wraps at a fixed 230 pixels, regardless of lineWidth.
      aboutLines = ImageUtil.wrapText(ImageUtil.extractSection(configText, "aboutus", "aboutusend"), "\r\n", 230);
      addMenuKey = ImageUtil.extractValue(configText, "addMenu");
      System.out.println("addMenu   " + addMenuKey);
      addMenuLink = ImageUtil.extractValue(configText, "addMenuLink");
      // An absent or empty addMenu value turns the link entry off, and then addmenu.ps is not
      // loaded.
      if ((addMenuKey) != null && !(addMenuKey).equals("")) {
         hasAddMenu = true;
      } else {
         hasAddMenu = false;
      }

      if (hasAddMenu) {
         addMenuImg = ImageUtil.loadImage("/sys/addmenu.ps");
      }

      // load clears imagesLoaded before it calls this method, so the strips stay whole unless the
      // flag is set by then.
      if (imagesLoaded) {
         sliceImages();
      }

      loadProgress = LOAD_STEP_DONE;
   }

   /**
    * Cuts each strip into equal rows: six menu slices from menuSmall, eight help slices from
    * helpStrip, and rows 2 and 3 of bar for the soft key bars. Each source image is dropped after
    * cutting. A null source ends the work at that point, leaving later strips uncut.
    */
   private void sliceImages() {
      if (menuSmall == null) {
         System.out.println("图片" + menuSmall + "为空");
         return;
      }

      // Integer division sets the row height. For example, a 120-pixel strip gives 20-pixel rows,
      // and row r starts at r * 20.
      final byte menuRowH = (byte)(menuSmall.getHeight() / 6);
      final byte menuW = (byte)menuSmall.getWidth();
      menuImgs = new Image[6];

      for(int row = 0; row < menuImgs.length; ++row) {
         // Transform 0 in Image.createImage copies the region without rotation or mirroring.
         menuImgs[row] = Image.createImage(menuSmall, 0, row * menuRowH, menuW, menuRowH, 0);
      }

      menuSmall = null;
      if (helpStrip == null) {
         System.out.println("图片" + helpStrip + "为空");
         return;
      }

      final byte helpW = (byte)helpStrip.getWidth();
      // The strip has eight rows. The help list uses rows 5 onward, and the page view uses row 5
      // plus selectedIndex.
      final byte helpRowH = (byte)(helpStrip.getHeight() / 8);
      this.helpImages = new Image[8];

      for(int row = 0; row < helpImages.length; ++row) {
         helpImages[row] = Image.createImage(helpStrip, 0, row * helpRowH, helpW, helpRowH, 0);
      }

      helpStrip = null;
      if (bar == null) {
         System.out.println("图片" + bar + "为空");
         return;
      }

      final byte barRowH = (byte)(bar.getHeight() / 5);
      final byte barW = (byte)bar.getWidth();
      // Slice 0 comes from row 2 and slice 1 from row 3. drawNavArrows swaps which one goes on
      // each side when Config.mirrored is set.
      barImages = new Image[2];
      barImages[0] = Image.createImage(bar, 0, 2 * barRowH, barW, barRowH, 0);
      barImages[1] = Image.createImage(bar, 0, 3 * barRowH, barW, barRowH, 0);
      bar = null;
   }

   /**
    * Drops the arrow images and releases battleAni if the intro has not already released it.
    */
   public final void unload() {
      arrowIconAlt = null;
      arrowIcon = null;
      if (battleAni != null) {
         battleAni.release();
         battleAni = null;
      }
   }

   public final void pause() {
      // Each handled state calls KeyInput.clearKeys before leaving, except the help scroll paths,
      // which return early.
      switch (stateCode) {
         case ST_MUSIC_PROMPT:
            // Both answers leave the prompt the same way, but only 131072 sets gm.isPlayerTurn and
            // starts the music.
            if (km.isPressed(131072)) {
               gm.isPlayerTurn = true;
               km.playMusic(gm.playerName, gm.direction);
               if (isFirstPlay) {
                  stateCode = ST_INTRO;
               } else {
                  stateCode = ST_SHOW_MENU;
               }
            } else if (km.isPressed(262144)) {
               gm.isPlayerTurn = false;
               if (isFirstPlay) {
                  stateCode = ST_INTRO;
               } else {
                  stateCode = ST_SHOW_MENU;
               }
            }

            KeyInput.clearKeys();
            break;
         case ST_INTRO:
            // Any of the three confirm codes skips the intro. resume also opens the menu on its
            // own once titleAni ends.
            if (km.isPressed(65536) || km.isPressed(32) || km.isPressed(131072)) {
               stateCode = ST_SHOW_MENU;
            }

            KeyInput.clearKeys();
            break;
         case ST_SHOW_MENU:
            // While the SMS dialog is up, gm.vibrateOn is set, only the two soft key codes reach
            // smsPopup, and menu navigation is ignored.
            if (gm.vibrateOn) {
               if (smsPopup.active) {
                  if (km.isPressed(131072)) {
                     smsPopup.update(131072);
                  }

                  if (km.isPressed(262144)) {
                     smsPopup.update(262144);
                  }
               }
            } else if (!km.isPressed(16384) && !km.isPressed(16)) {
               if (!km.isPressed(32768) && !km.isPressed(64)) {
                  if (km.isPressed(65536) || km.isPressed(32) || km.isPressed(131072)) {
                     // Each position maps to a state according to the menu order chosen in load.
                     // A new game has the sound entry at position 2, and hasAddMenu inserts the
                     // link entry before help. Reordering entries in setMenuOrder needs the same
                     // change here and in paint.
                     if (menuIndex == 0) {
                        // Without gm.musicOn, the first entry opens the dialog with argument 5
                        // instead of starting. resume starts the battle once the dialog reports
                        // success.
                        if (!gm.musicOn) {
                           gm.vibrateOn = true;
                           smsPopup = new SmsDialog();
                           smsPopup.start(5);
                        } else {
                           stateCode = ST_START_BATTLE;
                        }
                     } else if (menuIndex == 1) {
                        // Fills the slot names, levels, times and flags that drawSaveSlots and the
                        // confirm below read.
                        GameData.getInstance().loadRmsInfo();
                        stateCode = ST_SAVE_SELECT;
                     } else if (menuIndex == 2) {
                        if (gm.isNewGame) {
                           stateCode = ST_SOUND;
                        } else if (hasAddMenu) {
                           stateCode = ST_LINK;
                        } else {
                           stateCode = ST_HELP_MENU;
                        }
                     } else if (menuIndex == 3) {
                        if (gm.isNewGame) {
                           if (hasAddMenu) {
                              stateCode = ST_LINK;
                           } else {
                              stateCode = ST_HELP_MENU;
                           }
                        } else if (hasAddMenu) {
                           stateCode = ST_HELP_MENU;
                        } else {
                           stateCode = ST_ABOUT;
                        }
                     } else if (menuIndex == 4) {
                        if (gm.isNewGame) {
                           if (hasAddMenu) {
                              stateCode = ST_HELP_MENU;
                           } else {
                              stateCode = ST_ABOUT;
                           }
                        } else if (hasAddMenu) {
                           stateCode = ST_ABOUT;
                        } else {
                           stateCode = ST_EXIT;
                        }
                     } else if (menuIndex == 5) {
                        if (gm.isNewGame) {
                           if (hasAddMenu) {
                              stateCode = ST_ABOUT;
                           } else {
                              stateCode = ST_EXIT;
                           }
                        } else if (hasAddMenu) {
                           stateCode = ST_EXIT;
                        }
                     } else if (menuIndex == 6 && gm.isNewGame) {
                        stateCode = ST_EXIT;
                     }
                  }
               } else if (menuIndex < this.menuList.length - 1) {
                  ++menuIndex;
               } else {
                  menuIndex = 0;
               }
            } else if (menuIndex > 0) {
               --menuIndex;
            } else {
               menuIndex = this.menuList.length - 1;
            }

            KeyInput.clearKeys();
            break;
         // Up and down move slotIndex within 0 to maxSlots - 1 without wrapping. The back key also
         // resets it to 0.
         case ST_SAVE_SELECT:
            if (km.isPressed(262144)) {
               stateCode = ST_SHOW_MENU;
               slotIndex = 0;
            } else if (!km.isPressed(4096) && !km.isPressed(4)) {
               if (!km.isPressed(8192) && !km.isPressed(256)) {
                  if (km.isPressed(65536) || km.isPressed(131072) || km.isPressed(32)) {
                     // A flag of 1 marks a filled slot. Confirming it loads that slot, sets move
                     // mode 4 and releases titleAni.
                     if (GameData.getInstance().rmsFlags[slotIndex] == 1) {
                        GameData.getInstance().needsReload = true;
                        GameData.getInstance().loadGame(slotIndex);
                        GameData.getInstance().setMoveMode((byte) 4);
                        titleAni.release();
                        titleAni = null;
                     } else {
                        // An empty slot shows the message. resume clears it when messageTimer wraps,
                        // so it stays up 11 ticks.
                        showMessage = true;
                        messageTimer = 0;
                        messageText = "没有存档";
                        slotIndex = 0;
                     }
                  }
               } else if (slotIndex < this.maxSlots - 1) {
                  ++slotIndex;
               }
            } else if (slotIndex > 0) {
               --slotIndex;
            }

            KeyInput.clearKeys();
            break;
         // Up and down only move the highlight. Confirm applies it: 0 plays music and sets
         // gm.isPlayerTurn, and 1 stops music and clears it. The screen stays open until the back
         // key.
         case ST_SOUND:
            if (!km.isPressed(65536) && !km.isPressed(32) && !km.isPressed(131072)) {
               if (km.isPressed(262144)) {
                  stateCode = ST_SHOW_MENU;
               } else if (!km.isPressed(4096) && !km.isPressed(4)) {
                  if (km.isPressed(8192) || km.isPressed(256)) {
                     menuSelection = 1;
                  }
               } else {
                  menuSelection = 0;
               }
            } else if (menuSelection == 0) {
               gm.isPlayerTurn = true;
               km.playMusic(gm.playerName, gm.direction);
            } else {
               km.stopMusic();
               gm.isPlayerTurn = false;
            }

            KeyInput.clearKeys();
            break;
         case ST_HELP_MENU:
            if (!km.isPressed(65536) && !km.isPressed(32) && !km.isPressed(131072)) {
               // Back on the list returns to the menu and resets the list cursor. Back on a page
               // returns to the list. helpScrollY is reset either way.
               if (km.isPressed(262144)) {
                  switch (helpPage) {
                     case 0:
                        stateCode = ST_SHOW_MENU;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                        break;
                     case 1:
                        helpPage = 0;
                        break;
                     case 2:
                        helpPage = 0;
                        break;
                     case 3:
                        helpPage = 0;
                  }

                  helpScrollY = 0;
                  KeyInput.clearKeys();
                  return;
               }

               // The list moves the cursor and window, while a page scrolls its text by 4 pixels
               // per press.
               if (!km.isPressed(4096) && !km.isPressed(4)) {
                  if (km.isPressed(8192) || km.isPressed(256)) {
                     if (helpPage == 0) {
                        if (selectedIndex < this.itemCount - 1) {
                           ++selectedIndex;
                           if (cursorRow < visibleRows - 1) {
                              ++cursorRow;
                           } else {
                              cursorRow = (byte)(visibleRows - 1);
                              // cursorRow is the highlighted row within a window of
                              // visibleRows rows, and scrollOffset is the first item shown. Once
                              // the highlight sits on the last row, the window moves instead,
                              // never past itemCount - visibleRows. With 3 items and 3 rows that
                              // bound is 0, so the window never moves.
                              if (selectedIndex > visibleRows - 1 && scrollOffset < this.itemCount - visibleRows) {
                                 ++scrollOffset;
                              }
                           }
                        } else {
                           selectedIndex = 0;
                           scrollOffset = 0;
                           cursorRow = 0;
                        }

                        KeyInput.clearKeys();
                        return;
                     }

                     // Row height of the page text window, one font height plus 3. It matches the
                     // h used in drawHelp.
                     final int lineHeight = ImageUtil.font.getHeight() + 3;
                     // backY appears on both sides and cancels. The text scrolls up 4 pixels per
                     // press while its bottom lies below the window top plus 20. With a 16-pixel
                     // font and 10 lines, 181 + helpScrollY > 48 holds until helpScrollY reaches -136.
                     if (backY + ImageUtil.font.getHeight() + 5 + ImageUtil.font.getHeight() * this.pageLines.length + helpScrollY > backY + lineHeight + 9 + 20) {
                        helpScrollY -= 4;
                     }
                     return;
                  }
               } else {
                  if (helpPage == 0) {
                     if (selectedIndex > 0) {
                        --selectedIndex;
                        if (cursorRow > 0) {
                           --cursorRow;
                        } else {
                           cursorRow = 0;
                           if (scrollOffset > 0) {
                              --scrollOffset;
                           }
                        }
                     } else {
                        selectedIndex = (byte)(this.itemCount - 1);
                        // Wrapping to the last item puts the highlight on the bottom row. With 3
                        // items and 3 rows, scrollOffset becomes 3 - 1 - 2 = 0.
                        scrollOffset = (byte)(this.itemCount - 1 - (visibleRows - 1));
                        cursorRow = (byte)(visibleRows - 1);
                     }

                     KeyInput.clearKeys();
                     return;
                  }

                  // Steps of 4 from 0 keep helpScrollY a multiple of 4, so scrolling back stops
                  // exactly at 0.
                  if (helpScrollY < 0) {
                     helpScrollY += 4;
                     return;
                  }
               }
               // Other keys on a page change nothing, and the keys are left uncleared.
               return;
            }

            // Confirm on the list opens page selectedIndex + 1, and resume then points pageLines at
            // the matching wrapped text.
            if (helpPage == 0) {
               if (selectedIndex == 0) {
                  helpPage = 1;
               } else if (selectedIndex == 1) {
                  helpPage = 2;
               } else if (selectedIndex == 2) {
                  helpPage = 3;
               }
            }

            KeyInput.clearKeys();
            break;
         case ST_ABOUT:
            if (!km.isPressed(65536) && !km.isPressed(32) && !km.isPressed(131072)) {
               if (km.isPressed(262144)) {
                  stateCode = ST_SHOW_MENU;
               } else if (!km.isPressed(4096) && !km.isPressed(4)) {
                  // With a 16-pixel font and 30 lines, 16 + 5 + 480 + aboutScrollY > 320 holds
                  // down to -180, so scrolling stops at -184.
                  if ((km.isPressed(8192) || km.isPressed(256)) && ImageUtil.font.getHeight() + 5 + ImageUtil.font.getHeight() * this.aboutLines.length + aboutScrollY > 320) {
                     aboutScrollY -= 4;
                  }
               } else if (aboutScrollY < 0) {
                  aboutScrollY += 4;
               }
            }

            KeyInput.clearKeys();
            break;
         // These states take no keys here and leave the pressed keys uncleared.
         case ST_START_BATTLE:
         case ST_LINK:
         case ST_EXIT:
            return;
      }

   }

   public final void resume() {
      // messageTimer counts 0 to 10 and wraps every 11 ticks; the wrap also hides the message.
      if (messageTimer < 10) {
         ++messageTimer;
      } else {
         messageTimer = 0;
         showMessage = false;
      }

      // Only states 0, ST_INTRO, ST_SHOW_MENU, ST_START_BATTLE, ST_HELP_MENU, ST_LINK and ST_EXIT
      // do work per tick.
      switch (stateCode) {
         case 0:
            // The shown bar climbs 10 per tick toward loadProgress, which load already raised to
            // 100. Loading therefore takes ten ticks, plus one more to leave. Both fields are
            // bytes, so a target above 120 would push the last step past 127.
            if (shownProgress < loadProgress) {
               shownProgress += 10;
               if (shownProgress > loadProgress) {
                  shownProgress = loadProgress;
                  return;
               }
               break;
            }

            // Both values return to 0, so a later pass through state 0 starts the bar from empty.
            shownProgress = 0;
            loadProgress = 0;
            // A new game first asks about music. Otherwise the intro plays on first play, or the
            // menu opens directly.
            if (gm.isNewGame) {
               stateCode = ST_MUSIC_PROMPT;
            } else if (isFirstPlay) {
               stateCode = ST_INTRO;
            } else {
               stateCode = ST_SHOW_MENU;
            }

            loadProgress = 0;
            return;
         case ST_MUSIC_PROMPT:
            if (gm.isPlayerTurn) {
               return;
            }
            break;
         case ST_INTRO:
            ++frameCounter;
            // This runs every second tick. battleAni plays first; on its last frame it is
            // released, and aniEnd switches both resume and paint to titleAni. Those two steps must
            // change together, or paint would draw a null battleAni. The menu opens once titleAni
            // reaches its last frame.
            if (frameCounter % 2 == 0) {
               if (aniEnd) {
                  // The intro waits here until titleAni reports its last frame for aniAction.
                  if (titleAni.frameIndex(aniAction) < titleAni.frameCount(aniAction) - 1) {
                     break;
                  }

                  stateCode = ST_SHOW_MENU;
                  return;
               }

               battleAni.play(aniAction);
               if (battleAni.frameIndex(aniAction) >= battleAni.frameCount(aniAction) - 1) {
                  battleAni.release();
                  battleAni = null;
                  aniEnd = true;
                  return;
               }
            }
            break;
         case ST_SHOW_MENU:
            // The frame argument is titleAni's last frame index, which keeps the title held on its
            // final frame behind the menu.
            titleAni.play(aniAction, titleAni.frameCount(aniAction) - 1);
            if (gm.vibrateOn) {
               // If the dialog fails, the flag is cleared so the menu shows again. If it succeeds,
               // the dialog is closed, the result saved and the battle started.
               if (smsPopup.failed) {
                  clearBattleFlag();
               }

               if (smsPopup.succeeded) {
                  startBattle();
                  return;
               }
            }
            break;
         case ST_START_BATTLE:
            // Same condition as in loadResources, so titleAni is released only when it was built.
            if (isFirstPlay) {
               titleAni.release();
               titleAni = null;
            }

            // Move mode 3 is set on every tick spent in this state.
            gm.setMoveMode((byte) 3);
            return;
         case ST_SAVE_SELECT:
         case ST_SOUND:
         case ST_ABOUT:
            return;
         case ST_HELP_MENU:
            // Page 0 leaves pageLines as it was. Pages 1 to 3 take the matching wrapped help text.
            switch (helpPage) {
               case 0:
                  return;
               case 1:
                  pageLines = helpLines1;
                  return;
               case 2:
                  pageLines = helpLines2;
                  return;
               case 3:
                  pageLines = helpLines3;
                  break;
            }

            return;
         case ST_LINK:
            // Opens the configured link, then exits whether or not the request worked.
            openUrl(addMenuLink);
            km.exitApp();
            return;
         case ST_EXIT:
            km.exitApp();
            return;
      }

   }

   /**
    * platformRequest can throw; the exception is printed, and ST_LINK exits all the same.
    */
   private static void openUrl(final String url) {
      try {
         Main.getInstance().platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws three slot frames 70 pixels apart below the title slice, highlights slotIndex, and
    * shows name, level and save time for filled slots.
    */
   private void drawSaveSlots(final Graphics g) {
      // pause bounds slotIndex by maxSlots, so the first paint of this screen is what lets the
      // cursor move.
      maxSlots = 3;
      if (imagesLoaded) {
         ImageUtil.drawImage(g, menuImgs[1], 120, 40, 17);
      } else {
         final byte w = (byte)menuSmall.getWidth();
         final byte h = (byte)((menuSmall).getHeight() / 6);
         ImageUtil.drawRegion(g, menuSmall, 0, 1 * h, w, h, 0, 120, 40, 17);
      }

      g.setColor(65535);
      // With slotY 30 and slotIndex 1, the highlight top is 30 + 30 + 10 + 70 - 1 = 139, one pixel
      // above that slot's frame at 140.
      g.fillRoundRect(20, 30 + slotY + 10 + slotIndex * 70 - 1, 200, 60, 8, 8);

      for(int i = 0; i < maxSlots; ++i) {
         GameData.getInstance();
         GameData.drawFrame(g, this.cornerImageB, this.cornerImageB, this.frameLine, false, 20, 30 + slotY + 10 + i * 70, 200, 60, 1, 2, 8, 411487, 34443);
         g.setColor(65535);
         // Names and times are drawn only when slotInfoLoaded is set; otherwise each slot shows
         // just its label.
         if (GameData.getInstance().slotInfoLoaded) {
            if (GameData.getInstance().rmsFlags[i] == 1) {
               final String name = GameData.getInstance().rmsNames[i] + " 等级 " + GameData.getInstance().rmsLevels[i];
               // Joins year/month/day and hour:minute:second from the slot arrays. Each number is
               // appended as it is.
               final String time = "" + GameData.getInstance().rmsYears[i] + "/" + GameData.getInstance().rmsMonths[i] + "/" + GameData.getInstance().rmsDays[i] + " " + GameData.getInstance().rmsHours[i] + ":" + GameData.getInstance().rmsMinutes[i] + ":" + GameData.getInstance().rmsSeconds[i];
               g.drawString(name, 120, 30 + slotY + 20 + i * 70, 17);
               g.drawString(time, 120, 30 + slotY + 20 + i * 70 + ImageUtil.fontHeight, 17);
            } else {
               final String emptyTitle = "存档" + (i + 1) + ":";
               g.drawString(emptyTitle, 120, 30 + slotY + 20 + i * 70, 17);
               g.drawString("", 120, 30 + slotY + 20 + i * 70 + ImageUtil.fontHeight, 17);
            }
         } else {
            g.drawString("存档" + (i + 1) + ":", 120, 30 + slotY + 20 + i * 70, 17);
         }
      }

      drawNavArrows(g, true, true);
   }

   /**
    * Draws the sound title, two buttons 70 pixels apart with the highlight on menuSelection, and
    * the two labels.
    */
   private void drawSoundMenu(final Graphics g) {
      final int y = ImageUtil.font.getHeight();
      if (imagesLoaded) {
         ImageUtil.drawImage(g, menuImgs[2], 120, 34, 17);
      } else {
         // rootItemWidth and rootItemHeight come from the start of paint, which runs before this
         // draw.
         ImageUtil.drawRegion(g, menuSmall, 0, this.rootItemHeight * 2, this.rootItemWidth, this.rootItemHeight, 0, 120, 34, 17);
      }

      g.setColor(65535);
      // The highlight spans two button widths plus 2 around x 120, matching the pair of copies
      // drawn for each button.
      g.fillRoundRect(120 - buttonImage.getWidth() - 1, 100 + menuSelection * 70 - 1, buttonImage.getWidth() * 2 + 2, buttonImage.getHeight() + 2, 8, 8);

      for(int button = 0; button < 2; ++button) {
         ImageUtil.drawImage(g, buttonImage, 120, 100 + button * 70, 24);
         ImageUtil.drawRegion(g, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, 120, 100 + button * 70, 20);
      }

      // The choice that matches gm.isPlayerTurn is drawn in the highlight colour and shifted 1
      // pixel right and down.
      int xOffset = 0;
      if (gm.isPlayerTurn) {
         g.setColor(65535);
         xOffset = 1;
      } else {
         g.setColor(16777215);
      }

      g.drawString("开启音乐", 120 + xOffset, 108 + xOffset, 17);
      xOffset = 0;
      if (!gm.isPlayerTurn) {
         g.setColor(65535);
         xOffset = 1;
      } else {
         g.setColor(16777215);
      }

      g.drawString("关闭音乐", 120 + xOffset, 178 + xOffset, 17);
      drawNavArrows(g, true, true);
   }

   /**
    * On the list, draws visibleRows buttons 40 pixels apart with the items from scrollOffset. On a
    * page, draws the topic's title slice, bobbing arrows, and pageLines clipped to a window.
    */
   private void drawHelp(final Graphics g) {
      final int h = ImageUtil.font.getHeight() + 3;
      if (helpPage == 0) {
         g.setColor(65535);
         g.fillRoundRect(120 - buttonImage.getWidth() - 1, 70 + cursorRow * 40 - 1, buttonImage.getWidth() * 2 + 2, buttonImage.getHeight() + 3, 8, 8);

         for(int button = 0; button < visibleRows; ++button) {
            ImageUtil.drawImage(g, buttonImage, 120, 70 + button * 40, 24);
            ImageUtil.drawRegion(g, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, 120, 70 + button * 40, 20);
         }

         int item = scrollOffset;

         // item walks the items from scrollOffset and row counts drawn rows, so at most visibleRows
         // items appear.
         for(int row = 0; item < this.itemCount; ++item) {
            if (item < scrollOffset + visibleRows && row < visibleRows) {
               if (imagesLoaded) {
                  // Item i uses help slice 5 + i, so three topics use slices 5 to 7 of the eight.
                  ImageUtil.drawImage(g, helpImages[5 + item], 120, 77 + scrollOffset + row * 40, 17);
               } else {
                  final byte w = (byte)(helpStrip).getWidth();
                  final byte rowH = (byte)((helpStrip).getHeight() / 8);
                  ImageUtil.drawRegion(g, helpStrip, 0, (5 + item) * rowH, w, rowH, 0, 120, 77 + scrollOffset + row * 40, 17);
               }
            }

            ++row;
         }

         drawNavArrows(g, true, true);
         return;
      }

      if (imagesLoaded) {
         ImageUtil.drawImage(g, helpImages[5 + selectedIndex], 120, 74, 17);
      } else {
         ImageUtil.drawRegion(g, helpStrip, 0, ((helpStrip).getHeight() / 8) * (5 + selectedIndex), (helpStrip).getWidth(), ((helpStrip).getHeight() / 8), 0, 120, 74, 17);
      }

      backY = 90;
      ImageUtil.drawImage(g, this.arrowIconAlt, 120, backY + h + 9 - getArrowOffset(), 33);
      ImageUtil.drawRegion(g, this.arrowIconAlt, 0, 0, arrowIconAlt.getWidth(), arrowIconAlt.getHeight(), 3, 120, backY + 130 + getArrowOffset(), 17);
      // The window runs from backY + h + 9 down to backY + 130. With a 16-pixel font that is y 118
      // to 220, a height of 102.
      g.setClip(0, backY + h + 9, 240, 130 - h - 9);
      g.setColor(16777215);

      for(int line = 0; this.pageLines != null && line < this.pageLines.length; ++line) {
         // Lines start half a wrap width left of 120. With lineWidth 12 and a 16-pixel glyph, x is
         // 120 - 96 = 24.
         g.drawString(this.pageLines[line], 120 - ImageUtil.font.stringWidth("哈") * (lineWidth >> 1), backY + h + 9 + h * line + helpScrollY, 20);
      }

      // Restores the full 240 by 320 clip so the soft key bars and later drawing are not cut.
      g.setClip(0, 0, 240, 320);
      // A page shows a single soft key bar, and Config.mirrored picks its side.
      if (Config.mirrored) {
         drawNavArrows(g, true, false);
      } else {
         drawNavArrows(g, false, true);
      }

   }

   /**
    * Draws the about title slice and the about lines offset by aboutScrollY. No clip is set, so
    * scrolled lines can cover the title.
    */
   private void drawAbout(final Graphics g) {
      final int h = ImageUtil.font.getHeight();
      if (imagesLoaded) {
         ImageUtil.drawImage(g, menuImgs[4], 120, 34, 17);
      } else {
         ImageUtil.drawRegion(g, menuSmall, 0, this.rootItemHeight * 4, this.rootItemWidth, this.rootItemHeight, 0, 120, 34, 17);
      }

      line1Y = 80;
      g.setColor(16777215);

      for(int i = 0; this.aboutLines != null && i < this.aboutLines.length; ++i) {
         g.drawString(this.aboutLines[i], 20, line1Y + h + 9 + i * h + aboutScrollY, 20);
      }

      g.setClip(0, 0, 240, 320);
      if (Config.mirrored) {
         drawNavArrows(g, true, false);
      } else {
         drawNavArrows(g, false, true);
      }

   }

   public final void paint(final Graphics g) {
      // Row sizes are taken first because drawSoundMenu, drawAbout and the menu drawing below rely
      // on them.
      if (imagesLoaded) {
         rootItemWidth = (byte)menuImgs[0].getWidth();
         rootItemHeight = (byte)menuImgs[0].getHeight();
      } else {
         rootItemWidth = (byte)menuSmall.getWidth();
         rootItemHeight = (byte)((menuSmall).getHeight() / 6);
      }

      KeyInput.clearScreen(g, 0);

      g.setColor(16777215);
      // The background image goes behind the prompt and the sub-screens only, not behind the intro
      // or the menu.
      if (bgImage != null && (stateCode == ST_MUSIC_PROMPT || stateCode == ST_SAVE_SELECT || stateCode == ST_SOUND || stateCode == ST_HELP_MENU || stateCode == ST_HELP_MENU || stateCode == ST_ABOUT)) {
         ImageUtil.drawImage(g, bgImage, 0, 0, 20);
      }

      switch (stateCode) {
         case ST_MUSIC_PROMPT:
            g.setColor(16777215);
            g.drawString("是否开启音乐？", 120, 160, 33);
            g.setColor(65535);
            String left = null;
            String right = null;
            // The two soft key labels swap sides when Config.mirrored is set.
            if (Config.mirrored) {
               left = "关";
               right = "开";
            } else {
               left = "开";
               right = "关";
            }

            g.drawString(left, 2, 318, 36);
            g.drawString(right, 238, 318, 40);
            break;
         case ST_INTRO:
            if (aniEnd) {
               titleAni.draw(g, aniAction, 0, 320, false);
            } else {
               battleAni.draw(g, aniAction, 120, 300, false);
            }
            break;
         case ST_SHOW_MENU:
            if (gm.vibrateOn) {
               smsPopup.paint(g);
            } else {
               titleAni.draw(g, aniAction, 0, 320, false);
               ImageUtil.drawImage(g, buttonImage, 120, 290, 40);
               ImageUtil.drawRegion(g, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, 120, 290, 36);
               ImageUtil.drawImage(g, arrowIcon, 120 - buttonImage.getWidth() - 5 - getArrowOffset(), 290 - (buttonImage.getHeight() >> 1), 10);
               ImageUtil.drawRegion(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 2, 120 + buttonImage.getWidth() + 5 + getArrowOffset(), 290 - (buttonImage.getHeight() >> 1), 6);
               if (imagesLoaded) {
                  // With slices ready, each menuList value indexes menuImgs directly.
                  ImageUtil.drawImage(g, menuImgs[this.menuList[menuIndex]], 120, 290 - (buttonImage.getHeight() >> 1), 3);
               } else if (hasAddMenu) {
                  if (gm.isNewGame) {
                     // Without slices, the link position (3 in a new game, 2 otherwise) draws
                     // addMenuImg, and later positions read menuList[menuIndex - 1]. For example,
                     // a new game at position 4 draws row menuList[3] = 3.
                     if (menuIndex < 3) {
                        ImageUtil.drawRegion(g, menuSmall, 0, this.menuList[menuIndex] * this.rootItemHeight, this.rootItemWidth, this.rootItemHeight, 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                     } else if (menuIndex == 3) {
                        ImageUtil.drawRegion(g, addMenuImg, 0, 0, addMenuImg.getWidth(), addMenuImg.getHeight(), 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                     } else {
                        ImageUtil.drawRegion(g, menuSmall, 0, this.menuList[menuIndex - 1] * this.rootItemHeight, this.rootItemWidth, this.rootItemHeight, 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                     }
                  } else if (menuIndex < 2) {
                     ImageUtil.drawRegion(g, menuSmall, 0, this.menuList[menuIndex] * this.rootItemHeight, this.rootItemWidth, this.rootItemHeight, 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                  } else if (menuIndex == 2) {
                     ImageUtil.drawRegion(g, addMenuImg, 0, 0, addMenuImg.getWidth(), addMenuImg.getHeight(), 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                  } else {
                     ImageUtil.drawRegion(g, menuSmall, 0, this.menuList[menuIndex - 1] * this.rootItemHeight, this.rootItemWidth, this.rootItemHeight, 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
                  }
               } else {
                  ImageUtil.drawRegion(g, menuSmall, 0, this.menuList[menuIndex] * this.rootItemHeight, this.rootItemWidth, this.rootItemHeight, 0, 120, 290 - (buttonImage.getHeight() >> 1), 3);
               }
            }
            break;
         case ST_SAVE_SELECT:
            drawSaveSlots(g);
            break;
         case ST_SOUND:
            drawSoundMenu(g);
            break;
         case ST_HELP_MENU:
            drawHelp(g);
            break;
         case ST_ABOUT:
            drawAbout(g);
      }

      // The message overlay is drawn over every state while showMessage is set.
      if (showMessage) {
         ImageUtil.drawOutlinedText(g, messageText, 120, 160, 16711680, 16777215, 17);
      }

   }

   public String messageText;
   public boolean showMessage = false;

   // soft key bars; a pressed key shifts its bar by 3 pixels
   private void drawNavArrows(final Graphics g, final boolean showLeft, final boolean showRight) {
      int rightBob = 0;
      int leftBob = 0;
      // The right bar bobs with code 262144 and the left with 131072, by 3 pixels left or right
      // and down.
      if (km.isPressed(262144)) {
         rightBob = 3;
      }

      if (km.isPressed(131072)) {
         leftBob = 3;
      }

      // Config.mirrored swaps which bar slice appears on each side. The left bar sits 5 pixels
      // from the left edge, and the right bar's right edge sits at 235.
      if (Config.mirrored) {
         if (showLeft) {
            if (imagesLoaded) {
               ImageUtil.drawImage(g, barImages[1], 5 - leftBob, 315 + leftBob, 36);
            } else {
               ImageUtil.drawRegion(g, bar, 0, 3 * (bar.getHeight() / 5), bar.getWidth(), bar.getHeight() / 5, 0, 5 - leftBob, 315 + leftBob, 36);
            }
         }

         if (showRight) {
            if (imagesLoaded) {
               ImageUtil.drawImage(g, barImages[0], 235 + rightBob - barImages[1].getWidth(), 315 + rightBob, 36);
            } else {
               ImageUtil.drawRegion(g, bar, 0, 2 * (bar.getHeight() / 5), bar.getWidth(), bar.getHeight() / 5, 0, 235 + rightBob - (bar).getWidth(), 315 + rightBob, 36);
            }
         }
      } else {
         if (showLeft) {
            if (imagesLoaded) {
               ImageUtil.drawImage(g, barImages[0], 5 - leftBob, 315 + leftBob, 36);
            } else {
               ImageUtil.drawRegion(g, bar, 0, 2 * (bar.getHeight() / 5), bar.getWidth(), bar.getHeight() / 5, 0, 5 - leftBob, 315 + leftBob, 36);
            }
         }

         if (showRight) {
            if (imagesLoaded) {
               ImageUtil.drawImage(g, barImages[1], 235 + rightBob - barImages[1].getWidth(), 315 + rightBob, 36);
            } else {
               ImageUtil.drawRegion(g, bar, 0, 3 * (bar.getHeight() / 5), bar.getWidth(), bar.getHeight() / 5, 0, 235 + rightBob - (bar).getWidth(), 315 + rightBob, 36);
            }
         }
      }

   }

   /**
    * Marks the game as unlocked, closes the dialog and calls saveInfo, then leaves the menu.
    * Afterwards, confirming the first entry skips the dialog.
    */
   private void startBattle() {
      gm.musicOn = true;
      gm.vibrateOn = false;
      gm.saveInfo();
      stateCode = ST_START_BATTLE;
   }

   /**
    * Clearing vibrateOn hides the dialog, and menu navigation works again.
    */
   private void clearBattleFlag() {
      gm.vibrateOn = false;
   }

   /**
    * Returns 3 when the shared frameCount is a multiple of 3 and 0 otherwise, so the arrows jump 3
    * pixels on one frame in three.
    */
   private static int getArrowOffset() {
      return KeyInput.getInstance().frameCount % 3 == 0 ? 3 : 0;
   }
}
