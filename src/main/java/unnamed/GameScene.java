/*
 * Runs one map scene: it loads the scene's map, actors, images and music, reads keys, advances
 * scripts, triggers and camera pans each tick, and paints the world and its overlays in layers.
 * pause reads input, resume advances logic and paint draws, and all three dispatch on state: 0 is
 * play on the map and 1 is a four-entry purchase menu whose sub-screen is menuState. loadSprites,
 * and a map with triggers, must be in place before load, which scrolls to the hero and sorts the
 * sprites; unload releases them again. Flags on the shared GameData instance (vibrateOn, isEnding,
 * isTouched, inBattle, fadeTextShowing) open confirm dialogs and effects that pause, resume and
 * paint each check.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Screen {
    /**
     * Shared game state; script is read from game.vars once, when the object is built.
     */
    public GameData game = GameData.getInstance();
    public ScriptRunner script = game.vars;
    public int sceneId;
    /**
     * Provides the viewport, camera, triggers and draw layers. paint null-checks it, but load,
     * resume and setTriggers use it directly.
     */
    public TileMapView map;
    /**
     * Script-supplied actors come first and party members follow them. The array is re-sorted by y
     * before drawing.
     */
    public Actor[] sprites;

    /**
     * The party member at game.heroIndex, which is also one of the entries in sprites.
     */
    public Actor hero;

    /**
     * When set, paint calls map.drawFade with 255 after the overlay layer.
     */
    public boolean fading;
    public boolean overlayVisible;
    /**
     * Ticks since showToast, read by tickToast to time the toast out.
     */
    private int textTimer;
    public boolean shaking;
    /**
     * Ticks left to shake. -1 keeps the shake going until shaking is cleared elsewhere.
     */
    public int shakeTime;
    /**
     * Translation for the world layers in paint: the map view origin, moved by plus or minus 3
     * while shaking.
     */
    public int offsetX;
    public int offsetY;
    public DialogBox hud;
    public Animation buttonAnim;
    public Image corner1;
    public Image corner2;
    public Image frameLine;
    public Image arrowImage;


    public RecordListMenu popup;

    private Image menuBackground;

    private Image[] menuBackgroundSlices;
    private Image footerBar;
    /**
     * When set, load cuts menuBackground into five strips and paint draws strip 0 instead of a
     * region of the whole image.
     */
    private boolean slicedMenu;
    /**
     * 0 is map play and 1 is the purchase menu; pause and resume switch on it.
     */
    public byte state;
    /**
     * 0 is the menu list, 1 and 2 wait on dialogs, 3 and 4 are the weapon and equipment lists, and
     * 5 waits on the popup after a purchase.
     */
    private byte menuState;
    /**
     * 0 or 1, the highlighted answer in the yes/no confirm boxes drawn by paint.
     */
    public byte selectedOption;
    /**
     * While set, paint shows message, and resume clears it after 11 ticks.
     */
    public boolean maxRankReached;
    public String message;
    public Animation shopButton;
    /**
     * Counts resume ticks for the maxRankReached message.
     */
    public int messageTimer;
    private KeyInput input = KeyInput.getInstance();
    /**
     * Filled with three loadEquip results when the menu opens and emptied when it closes;
     * renderMenu casts its entries to SaveRecord.
     */
    public Vector bagItems = new Vector(5);
    /**
     * Filled with three loadWeapon results when the menu opens; renderMenu casts its entries to
     * ShopItem.
     */
    public Vector shopItems = new Vector(5);
    public SmsDialog dialog;
    public SnowEffect backdrop;
    public boolean hasBackdrop;
    public Rain effect;
    public boolean hasEffect;

    /**
     * Camera offset from lastX/lastY during a pan; the scroll target is lastX+panX, lastY+panY.
     */
    public int panX;
    public int panY;
    /**
     * Camera start point for pans, seeded from the hero in load and moved to the target when a
     * target pan ends.
     */
    public int lastX;
    public int lastY;
    /**
     * Counts resume ticks while inBattle is set; renderFlash reads it too.
     */
    public int encounterTimer;
    /**
     * Non-null while a toast is up; during that time resume only ticks the toast.
     */
    public String[] toastLines;
    public boolean hasNpcSpeech;
    public Animation npcAnim;
    public int npcX;
    public int npcY;
    /**
     * -1 loops the NPC animation forever; a positive value counts the plays left.
     */
    public int npcFrames;
    public int targetX;
    public int targetY;
    public int moveSpeed;
    /**
     * Pans the camera to targetX/targetY; movingToTarget instead pans it back to the hero.
     */
    public boolean moving;
    public boolean savePending;
    public boolean movingToTarget;
    public String dialogText;
    /**
     * Wrap width for the fade text, counted in widths of the reference glyph.
     */
    public int textColumns = 12;
    public String[] textLines;
    public int[] lineWidths;
    public int visibleLine;
    public int lineHeight;
    public int lineSpacing = 5;
    public boolean fadeDone;
    /**
     * Width of each black wipe column in renderFade, from 0 up to 30.
     */
    public int wipeWidth;
    /**
     * Number of rows renderMenu draws in menuState 0, equal to the length of menuLabels.
     */
    private byte menuItemCount = 4;
    /**
     * Drawn one per row in menuState 0 and indexed by menuIndex; pause wraps menuIndex over their
     * count.
     */
    public String[] menuLabels = new String[]{"\u8d2d\u4e70\u4eba\u7269\u4ed9\u9636", "\u8d2d\u4e70\u6e38\u620f\u5e01", "\u8d2d\u4e70\u9876\u7ea7\u6b66\u5668",
        "\u8d2d\u4e70\u9876\u7ea7\u9632\u5177"};
    private byte menuIndex;
    private byte bagIndex;
    private byte shopIndex;
    /**
     * Current size of the animated description box in renderDialogBox; resetMenuSelection sets it
     * back to zero.
     */
    public int boxWidth;
    public int boxHeight;
    /**
     * Set once the description text has been wrapped into scrollLines for the current selection.
     */
    public boolean textReady;
    public int revealCounter;

    public final void unload() {
        if (sprites != null) {
            int count = sprites.length;

            for (int i = 0; i < count; ++i) {
                // Party members are appended to sprites by loadSprites, so they are released here
                // along with the script actors.
                sprites[i].release();
            }
        }

        // Sprites and map are always disposed, but their references are kept while inBattle is
        // set.
        if (!GameData.getInstance().inBattle) {
            sprites = null;
        }

        if (map != null) {
            map.dispose();
        }

        if (!GameData.getInstance().inBattle) {
            map = null;
        }

        if (shopButton != null) {
            shopButton.release();
            shopButton = null;
        }

        if (buttonAnim != null) {
            buttonAnim.release();
            buttonAnim = null;
        }

        // The images are only dropped, not disposed; the two animations above are released before
        // being dropped.
        corner1 = corner2 = frameLine = menuBackground = footerBar = arrowImage = null;
        hud = null;
        System.gc();
    }

    public final void load() {
        // Every per-scene flag is reset, so a re-entry starts in map play with no backdrop,
        // effect, fade or overlay.
        GameData.getInstance().resetSceneFlags();
        state = 0;
        hasBackdrop = false;
        hasEffect = false;
        fading = false;
        overlayVisible = false;
        // battleWon marks a return from battle, so the scene's script variables are not reloaded
        // over the state the battle left; the flag is then cleared.
        if (!GameData.getInstance().battleWon) {
            game.vars.load(sceneId);
        }

        GameData.getInstance().battleWon = false;
        // The viewport covers the whole screen and is centered on the hero before any frame is
        // drawn.
        map.setViewport(0, 0, KeyInput.getScreenWidth(), KeyInput.getScreenHeight());
        map.scrollTo(hero.posX, hero.posY);
        hud = new DialogBox(this);
        // The offsets are taken here so the first paint is translated correctly, before
        // updateShake has run.
        offsetX = map.viewX;
        offsetY = map.viewY;
        // Seeds the pan origin, so a later moving or movingToTarget pan starts from the hero's
        // spawn point.
        lastX = hero.posX;
        lastY = hero.posY;
        // The map-name toast is skipped once after a pauseMenuOpen or shopOpen entry, and both flags
        // are then cleared.
        if (!game.pauseMenuOpen && !game.shopOpen) {
            showToast(game.mapName);
        }

        game.pauseMenuOpen = false;
        game.shopOpen = false;
        // Sorted by y before the first update, so draw order is right from the first frame.
        sortSprites(sprites);
        if (sprites != null) {
            int count = sprites.length;

            for (int i = 0; i < count; ++i) {
                sprites[i].update();
            }
        }

        // Scenes 25, 26 and 28 get a full-screen 240x320 snow backdrop, which paint draws above
        // the map base.
        if (sceneId == 25 || sceneId == 26 || sceneId == 26 || sceneId == 28) {
            backdrop = new SnowEffect(240, 320);
            hasBackdrop = true;
        }

        // Music is chosen only when isPlayerTurn is set. One group of scenes plays map1, a second
        // group sets playerName to null without calling playMusic, and all others play map2.
        if (game.isPlayerTurn) {
            if (sceneId == 0 || sceneId == 5 || sceneId == 6 || sceneId == 7 || sceneId == 8 || sceneId == 9 || sceneId == 14 || sceneId == 15
                    || sceneId == 38 || sceneId == 39 || sceneId == 40) {
                game.playerName = "/music/map1.mid";
                game.direction = -1;
                input.playMusic(game.playerName, game.direction);
            } else if (sceneId == 1 || sceneId == 2 || sceneId == 3 || sceneId == 4 || sceneId == 13 || sceneId == 21 || sceneId == 22) {
                game.playerName = null;
                game.direction = -1;
            } else {
                game.playerName = "/music/map2.mid";
                game.direction = -1;
                input.playMusic(game.playerName, game.direction);
            }
        }

        corner1 = ImageUtil.loadImage("/sys/menuElements/coner1.ps");
        corner2 = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
        frameLine = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
        arrowImage = ImageUtil.loadImage("/sys/menuElements/jiantou1.ps");
        menuBackground = ImageUtil.loadImage("/sys/menuElements/menv1.ps");
        footerBar = ImageUtil.loadImage("/sys/menuElements/u4.ps");
        shopButton = new Animation("/sys/menuElements/shangcheng.ani", "/sys/menuElements/");
        buttonAnim = new Animation("/sys/menuElements/anniu.ani", "/sys/menuElements/");
        // Slicing runs after menuBackground has loaded, because it reads the image's size.
        if (slicedMenu) {
            sliceMenuBackground();
        }

        game.imageCache = null;
        // Marks the scene ready to receive input once loading has finished.
        input.ready = true;
    }

    private void sliceMenuBackground() {
        if (menuBackground == null) {
            System.out.println("\u56fe\u7247" + menuBackground + "\u4e3a\u7a7a");
        } else {
            // Each strip is a fifth of the height: a 100-pixel-tall image gives strips at y 0, 20,
            // 40, 60 and 80, each 20 tall and full width.
            byte sliceHeight = (byte) (menuBackground.getHeight() / 5);
            byte sliceWidth = (byte) menuBackground.getWidth();
            menuBackgroundSlices = new Image[5];

            for (int i = 0; i < menuBackgroundSlices.length; ++i) {
                menuBackgroundSlices[i] = Image.createImage(menuBackground, 0, i * sliceHeight, sliceWidth, sliceHeight, 0);
            }

            // Only the slices are kept, which is why paint uses slicedMenu to pick between the
            // slices and the whole image.
            menuBackground = null;
        }
    }

    public final void pause() {
        switch (state) {
            case 0:
                // Menu keys and the free-roam toggle are ignored while a script runs; the dialog,
                // HUD and hero handling below still take keys.
                if (!script.running) {
                    // Key 131072 opens the pause menu through move mode 6. pauseMenuOpen also
                    // makes the next load skip the map-name toast.
                    if (input.isPressed(131072)) {
                        game.pauseMenuOpen = true;
                        game.setMoveMode((byte) 6);
                        KeyInput.clearKeys();
                        return;
                    }

                    // Key 262144 opens the purchase menu: it fills both lists with three items
                    // each (passing false), builds the dialog and switches to state 1 at the first
                    // entry.
                    if (input.isPressed(262144)) {
                        shopItems.addElement(game.loadWeapon(11, false));
                        shopItems.addElement(game.loadWeapon(22, false));
                        shopItems.addElement(game.loadWeapon(34, false));
                        bagItems.addElement(game.loadEquip(11, false));
                        bagItems.addElement(game.loadEquip(23, false));
                        bagItems.addElement(game.loadEquip(35, false));
                        dialog = new SmsDialog();
                        state = 1;
                        menuIndex = 0;
                        KeyInput.clearKeys();
                    } else if (input.isPressed(1)) {
                        // The free-roam toggle works only on scene 0, after isCleared, and when the
                        // hero is not blocked.
                        if (sceneId == 0 && game.isCleared && !hero.checkCollision(true)) {
                            game.freeRoam = !game.freeRoam;
                        }

                        KeyInput.clearKeys();
                    }
                }

                // For the vibrateOn confirm box, dialog keys go to the active dialog. Otherwise
                // the left keys pick option 0 and the right keys option 1, and the action key
                // either starts dialog 5 or dismisses the box.
                if (game.vibrateOn) {
                    if (dialog.active) {
                        if (input.isPressed(131072)) {
                            dialog.update(131072);
                        }

                        if (input.isPressed(262144)) {
                            dialog.update(262144);
                        }
                    } else {
                        if (input.isPressed(16384) || input.isPressed(16)) {
                            selectedOption = 0;
                        }

                        if (input.isPressed(32768) || input.isPressed(64)) {
                            selectedOption = 1;
                        }

                        if (input.isPressed(65536) || input.isPressed(32)) {
                            if (selectedOption == 0) {
                                dialog.start(5);
                            }

                            if (selectedOption == 1) {
                                game.vibrateOn = false;
                            }
                        }
                    }

                    // Keys are cleared while the box is shown, so the hero code further down sees
                    // no keys on that frame.
                    KeyInput.clearKeys();
                }

                // Same yes/no pattern for the isEnding box, using dialog 4. Without isTouched, the
                // popup takes the keys instead.
                if (game.isEnding) {
                    if (game.isTouched) {
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            }

                            if (input.isPressed(262144)) {
                                dialog.update(262144);
                            }
                        } else {
                            if (input.isPressed(16384) || input.isPressed(16)) {
                                selectedOption = 0;
                            }

                            if (input.isPressed(32768) || input.isPressed(64)) {
                                selectedOption = 1;
                            }

                            if (input.isPressed(65536) || input.isPressed(32)) {
                                if (selectedOption == 0) {
                                    dialog.start(4);
                                }

                                if (selectedOption == 1) {
                                    game.isEnding = false;
                                    game.isTouched = false;
                                }
                            }
                        }
                    } else {
                        popup.handleInput();
                    }

                    KeyInput.clearKeys();
                }

                if (hud != null) {
                    hud.handleInput();
                }

                if (hero != null) {
                    // Keys are tested in the order up, down, left, right, and the first match
                    // wins. Holding one turns the hero and sets action; releasing all of them
                    // clears it.
                    if (!input.isPressed(4096) && !input.isPressed(4)) {
                        if (!input.isPressed(8192) && !input.isPressed(256)) {
                            if (!input.isPressed(16384) && !input.isPressed(16)) {
                                if (!input.isPressed(32768) && !input.isPressed(64)) {
                                    hero.action = 0;
                                    if (!input.isPressed(65536) && !input.isPressed(32)) {
                                        // With no direction key held and no action key, the hero
                                        // just stands.
                                        return;
                                    }

                                    // The action key nudges the hero 4 pixels in the facing
                                    // direction for one step, then clears deltaX/deltaY so the nudge
                                    // does not repeat next frame.
                                    switch (hero.direction) {
                                        case 1:
                                            hero.deltaY = -4;
                                            break;
                                        case 2:
                                            hero.deltaY = 4;
                                            break;
                                        case 3:
                                            hero.deltaX = -4;
                                            break;
                                        case 4:
                                            hero.deltaX = 4;
                                            break;
                                        default:
                                            break;
                                    }

                                    // For example, facing left sets deltaX to -4, and the
                                    // collision pass then runs with that nudge applied.
                                    hero.resolveActorCollisions(true);
                                    hero.deltaX = hero.deltaY = 0;
                                    return;
                                }

                                hero.direction = 4;
                                hero.action = 1;
                                return;
                            }

                            hero.direction = 3;
                            hero.action = 1;
                            return;
                        }

                        hero.direction = 2;
                        hero.action = 1;
                        return;
                    }

                    hero.direction = 1;
                    hero.action = 1;
                    return;
                }

                return;
            case 1:
                switch (menuState) {
                    case 0:
                        // Up wraps: from entry 0 it goes to the last label (index 3).
                        if (input.isPressed(4) || input.isPressed(4096)) {
                            if (menuIndex > 0) {
                                --menuIndex;
                            } else {
                                menuIndex = (byte) (menuLabels.length - 1);
                            }
                        }

                        if (input.isPressed(256) || input.isPressed(8192)) {
                            if (menuIndex < menuLabels.length - 1) {
                                ++menuIndex;
                            } else {
                                menuIndex = 0;
                            }
                        }

                        // Back leaves the menu: it drops the dialog and popup, empties both lists
                        // and returns to map play.
                        if (input.isPressed(262144)) {
                            this.dialog = null;
                            popup = null;
                            state = 0;
                            bagItems.removeAllElements();
                            shopItems.removeAllElements();
                            System.gc();
                        }

                        // The entry choice below runs only on the action key.
                        if (!input.isPressed(65536) && !input.isPressed(32)) {
                            break;
                        }

                        // Entry 0 counts party members at level 50 or above. If all of them are
                        // there, the limit message is shown instead of opening dialog 3.
                        if (menuIndex == 0) {
                            int maxedCount = 0;

                            for (int member = 0; member < GameData.party.length; ++member) {
                                if (GameData.party[member].level >= 50) {
                                    ++maxedCount;
                                }
                            }

                            if (maxedCount == GameData.party.length) {
                                maxRankReached = true;
                                message = "\u4ed9\u9636\u5df2\u8fbe\u4e0a\u9650";
                            } else {
                                dialog.start(3);
                                menuState = 1;
                            }
                        }

                        if (menuIndex == 1) {
                            dialog.start(1);
                            menuState = 2;
                        }

                        // Entries 2 and 3 open a list starting at its first item; their dialogs
                        // start only when an item is confirmed.
                        if (menuIndex == 2) {
                            shopIndex = 0;
                            menuState = 3;
                        }

                        if (menuIndex == 3) {
                            bagIndex = 0;
                            menuState = 4;
                        }
                        break;
                    // Menu states 1 and 2 only forward keys to the dialog; resume reads the
                    // dialog's outcome.
                    case 1:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            } else if (input.isPressed(262144)) {
                                dialog.update(262144);
                            }
                        }
                        break;
                    default:
                        break;
                    case 2:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            } else if (input.isPressed(262144)) {
                                dialog.update(262144);
                            }
                        }
                        break;
                    case 3:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            } else if (input.isPressed(262144)) {
                                dialog.update(262144);
                            }
                        } else {
                            // Back returns to the menu list and clears the description box, so it
                            // animates again next time.
                            if (input.isPressed(262144)) {
                                resetMenuSelection();
                                menuState = 0;
                            }

                            if (input.isPressed(65536) || input.isPressed(32)) {
                                dialog.start(7);
                            }

                            // Up and down wrap over the list size; with 3 items, up from index 0
                            // goes to 2. Each move restarts the description box and re-wraps its
                            // text.
                            if (input.isPressed(4) || input.isPressed(4096)) {
                                if (shopIndex > 0) {
                                    --shopIndex;
                                } else {
                                    shopIndex = (byte) (shopItems.size() - 1);
                                }

                                resetMenuSelection();
                            }

                            if (input.isPressed(256) || input.isPressed(8192)) {
                                if (shopIndex < shopItems.size() - 1) {
                                    ++shopIndex;
                                } else {
                                    shopIndex = 0;
                                }

                                resetMenuSelection();
                            }
                        }
                        break;
                    case 4:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            } else if (input.isPressed(262144)) {
                                dialog.update(262144);
                            }
                        } else {
                            if (input.isPressed(262144)) {
                                resetMenuSelection();
                                menuState = 0;
                            }

                            if (input.isPressed(4) || input.isPressed(4096)) {
                                if (bagIndex > 0) {
                                    --bagIndex;
                                } else {
                                    bagIndex = (byte) (bagItems.size() - 1);
                                }

                                resetMenuSelection();
                            }

                            if (input.isPressed(256) || input.isPressed(8192)) {
                                if (bagIndex < bagItems.size() - 1) {
                                    ++bagIndex;
                                } else {
                                    bagIndex = 0;
                                }

                                resetMenuSelection();
                            }

                            if (input.isPressed(65536) || input.isPressed(32)) {
                                dialog.start(8);
                            }
                        }
                        break;
                    case 5:
                        // The popup takes keys until it clears isEnding; the menu then returns to
                        // its list.
                        if (game.isEnding) {
                            popup.handleInput();
                            if (!game.isEnding) {
                                menuState = 0;
                                game.isEnding = false;
                            }
                        }
                }

                // Keys are cleared after every menu frame, so one press acts only once.
                KeyInput.clearKeys();
        }
    }

    private void triggerEvent() {
        if (!script.running) {
            // Only the first flagged trigger of kind 1 starts an event, at most one per tick, and
            // none while a script is running.
            Rect[] triggers = map.triggers;
            int count = triggers.length;

            for (int i = 0; i < count; ++i) {
                Rect trigger;
                if ((trigger = triggers[i]).flag) {
                    if (trigger.kind == 1) {
                        this.startEvent(trigger.id);
                        break;
                    }
                }
            }
        }

    }

    private void startEvent(int eventId) {
        this.script.step(eventId);
    }

    public final void resume() {
        // The limit message stays up while messageTimer counts 0 to 10, then clears on the next
        // tick, so it lasts 11 ticks.
        if (maxRankReached) {
            if (messageTimer < 10) {
                ++messageTimer;
            } else {
                messageTimer = 0;
                maxRankReached = false;
                message = null;
            }
        }

        switch (state) {
            case 0:
                // While a toast is up, triggers, scripts, sprites and camera pans are all paused.
                if (toastLines != null) {
                    tickToast();
                    return;
                }

                // Triggers are checked before script.update, and sprites are re-sorted after it,
                // in case the script moved them.
                triggerEvent();
                script.update();
                sortSprites(sprites);
                if (hud != null) {
                    hud.update();
                }

                // Reads the outcome of the dialog started from the vibrateOn box: failure only
                // clears the flag, and success also sets musicOn and saves.
                if (game.vibrateOn) {
                    if (dialog.failed) {
                        cancelActivation();
                    }

                    if (dialog.succeeded) {
                        System.out.println("dddddfffffffffffffff");
                        confirmActivation();
                    }
                }

                if (game.isEnding) {
                    if (game.isTouched) {
                        if (dialog.failed) {
                            cancelSave();
                        }

                        if (dialog.succeeded) {
                            confirmSave();
                        }
                    } else {
                        popup.updateConfirm();
                    }
                }
                if (sprites != null) {
                    int count = sprites.length;

                    for (int i = 0; i < count; ++i) {
                        sprites[i].update();
                    }
                }

                // With inBattle set, move mode 5 is requested every ninth tick, when the counter
                // passes 8. renderFlash flashes white on counts 2 and 4 of that cycle.
                if (GameData.getInstance().inBattle) {
                    ++encounterTimer;
                    if (encounterTimer > 8) {
                        game.setMoveMode((byte) 5);
                        encounterTimer = 0;
                    }
                }

                // Pans back toward the hero by moveSpeed per axis, clamped so it never overshoots.
                // With lastX 100, hero at 110 and speed 4, panX goes 4, 8, then 12 is clamped to
                // 10.
                if (movingToTarget) {
                    if (lastX < hero.posX) {
                        panX += moveSpeed;
                        if (lastX + panX >= hero.posX) {
                            panX = hero.posX - lastX;
                        }
                    } else if (lastX > hero.posX) {
                        panX -= moveSpeed;
                        if (lastX + panX <= hero.posX) {
                            panX = hero.posX - lastX;
                        }
                    }

                    if (lastY < hero.posY) {
                        panY += moveSpeed;
                        if (lastY + panY >= hero.posY) {
                            panY = hero.posY - lastY;
                        }
                    } else if (lastY > hero.posY) {
                        panY -= moveSpeed;
                        if (lastY + panY <= hero.posY) {
                            panY = hero.posY - lastY;
                        }
                    }

                    // On arrival the camera is put on the hero, the pan is cleared and update
                    // returns early, skipping shake, NPC and shop-button work for this frame.
                    // lastX/lastY are not moved here, unlike the target pan below.
                    if (lastX + panX == hero.posX && lastY + panY == hero.posY) {
                        this.map.scrollTo(hero.posX, hero.posY);
                        panX = panY = 0;
                        movingToTarget = false;
                        return;
                    }

                    this.map.scrollTo(lastX + panX, lastY + panY);
                }

                // Same stepping toward targetX/targetY. It uses the same panX/panY, so running it
                // together with movingToTarget mixes the two pans.
                if (moving) {
                    if (lastX < targetX) {
                        panX += moveSpeed;
                        if (lastX + panX >= targetX) {
                            panX = targetX - lastX;
                        }
                    } else if (lastX > targetX) {
                        panX -= moveSpeed;
                        if (lastX + panX <= targetX) {
                            panX = targetX - lastX;
                        }
                    }

                    if (lastY < targetY) {
                        panY += moveSpeed;
                        if (lastY + panY >= targetY) {
                            panY = targetY - lastY;
                        }
                    } else if (lastY > targetY) {
                        panY -= moveSpeed;
                        if (lastY + panY <= targetY) {
                            panY = targetY - lastY;
                        }
                    }

                    // On arrival, lastX/lastY take the target, so a later pan starts from where
                    // this one ended.
                    if (lastX + panX == targetX && lastY + panY == targetY) {
                        panX = panY = 0;
                        lastX = targetX;
                        lastY = targetY;
                        moving = false;
                    }

                    this.map.scrollTo(lastX + panX, lastY + panY);
                }

                if (shaking) {
                    updateShake();
                }

                if (hasNpcSpeech) {
                    updateNpcSpeech();
                }

                // The shop button animation advances only on every fourth frame.
                if (shopButton != null && input.frameCount % 4 == 0) {
                    shopButton.play(0);
                }
                break;
            case 1:
                if (game.isEnding) {
                    popup.updateConfirm();
                }

                // Each outcome flag is cleared as soon as it is read, so the cancel or the
                // purchase is handled once.
                if (dialog.failed) {
                    dialog.failed = false;
                    resetMenuState();
                }

                // A confirmed dialog applies the choice selected by the current menuState.
                if (dialog.succeeded) {
                    dialog.succeeded = false;
                    applyMenuChoice();
                }
            default:
        }
    }

    private void updateShake() {
        // Counts down to 0 and then stops shaking; -1 skips the countdown.
        if (shakeTime != -1) {
            if (shakeTime > 0) {
                --shakeTime;
            } else {
                shaking = false;
            }
        }

        // Alternates on frame parity: with the view at (40, 0), the offsets swap between (43, 3)
        // and (37, -3).
        if (shaking) {
            if (KeyInput.getInstance().frameCount % 2 == 0) {
                offsetX = map.viewX + 3;
                offsetY = map.viewY + 3;
            } else {
                offsetX = map.viewX - 3;
                offsetY = map.viewY - 3;
            }
        } else {
            offsetX = map.viewX;
            offsetY = map.viewY;
        }

    }

    public final void paint(Graphics g) {
        // Everything up to the toast is drawn under the world translation, in this order: black
        // fill, map base, backdrop, effect, sprites by y, map top, overlay, fade and toast.
        g.translate(offsetX, offsetY);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        if (map != null) {
            map.drawBase(g);
        }

        if (hasBackdrop) {
            backdrop.paint(g);
        }

        if (hasEffect) {
            effect.draw(g);
        }
        int count;
        if (sprites != null) {
            count = sprites.length;

            for (int i = 0; i < count; ++i) {
                sprites[i].draw(g, map.cameraX, map.cameraY);
            }
        }

        if (null != map) {
            map.drawTop(g);
        }

        if (map != null && overlayVisible) {
            map.drawOverlay(g);
        }

        if (map != null && fading) {
            map.drawFade(g, 255);
        }

        if (toastLines != null) {
            renderToast(g, toastLines);
        }

        // After the translation is undone, the rest draws in screen space: footer, NPC, flash,
        // HUD, confirm boxes, fade text, menu, and the limit message last, on top.
        g.translate(-offsetX, -offsetY);
        // The footer and shop button are hidden while a toast is up or a script is running.
        // Config.mirrored swaps their sides.
        if (toastLines == null && !script.running) {
            int footerX, buttonX;
            if (Config.mirrored) {
                footerX = 238 - footerBar.getWidth();
                buttonX = 15;
            } else {
                footerX = 2;
                buttonX = 220;
            }

            shopButton.draw(g, 0, buttonX, 315, false);
            ImageUtil.drawImage(g, footerBar, footerX, 318, 36);
            if (slicedMenu) {
                ImageUtil.drawImage(g, menuBackgroundSlices[0], footerX + (footerBar.getWidth() >> 1), 316, 33);
            } else {
                // Without slicing, this draws the top fifth of menuBackground, the same area as
                // strip 0.
                ImageUtil.drawRegion(g, menuBackground, 0, 0, menuBackground.getWidth(), menuBackground.getHeight() / 5, 0,
                        footerX + (footerBar.getWidth() >> 1), 316, 33);
            }
        }

        renderNpc(g);
        renderFlash(g);
        if (hud != null) {
            hud.paint(g);
        }

        if (game.isEnding) {
            if (game.isTouched) {
                if (dialog.active) {
                    dialog.paint(g);
                } else {
                    GameData.drawConfirmDialog(g, "\u662f\u5426\u5f00\u542f\u5373\u65f6\u5b58\u6863\uff1f", 30, 100, 180, 70, selectedOption, false,
                            corner2, frameLine, arrowImage);
                }
            } else {
                popup.render(g);
            }
        }

        if (game.vibrateOn) {
            if (dialog.active) {
                dialog.paint(g);
            } else {
                GameData.drawConfirmDialog(g, "\u6b63\u7248\u6fc0\u6d3b\uff1f", 30, 100, 180, 70, selectedOption, false, corner2, frameLine,
                        arrowImage);
            }
        }

        renderFade(g);
        if (state == 1) {
            renderMenu(g);
        }

        if (maxRankReached) {
            GameData.drawConfirmDialog(g, message, 30, 100, 180, 70, selectedOption, maxRankReached, corner2, frameLine, arrowImage);
        }

    }

    public final void loadSprites(Vector vector) {
        // Sized for the script actors plus the party: 5 actors and 3 party members give 8 entries,
        // with the party at indices 5 to 7.
        int i = vector.size();
        i += GameData.party.length;
        sprites = new Actor[i];
        // Party members are bound and initialized here, before the array is filled.
        initSpriteData();

        int j;
        for (j = 0; j < i; ++j) {
            if (j < vector.size()) {
                sprites[j] = (Actor) vector.elementAt(j);
            } else {
                sprites[j] = GameData.party[j - vector.size()];
            }
        }

        hero = GameData.party[game.heroIndex];
        hero.visible = true;
        // Only the script actors are set up in this loop, because initSpriteData has already
        // initialized the party.
        j = i - GameData.party.length;

        for (i = 0; i < j; ++i) {
            sprites[i].scene = this;
            sprites[i].visible = true;
            sprites[i].init();
        }

    }

    /**
     * Re-binds the hero and re-initializes every sprite, party members included, for example after
     * the sprites were kept through a battle.
     */
    public final void resetHero() {
        hero = GameData.party[game.heroIndex];
        hero.visible = true;
        int length = sprites.length;

        for (int i = 0; i < length; ++i) {
            sprites[i].scene = this;
            sprites[i].visible = true;
            sprites[i].init();
        }

    }

    /**
     * In scene 0, the leader uses the world-map animation and is the only playable member. In
     * other scenes, the leader uses the other animation and every member is playable.
     */
    private void initSpriteData() {
        for (int i = 0; i < GameData.party.length; ++i) {
            GameData.party[i].scene = this;
            if (sceneId == 0) {
                GameData.party[0].roleAnimPath = "/role/bigWorldrole.ani";
                GameData.party[0].playable = true;
                if (i != 0) {
                    GameData.party[i].playable = false;
                }
            } else {
                GameData.party[0].roleAnimPath = "/role/yangjian1.ani";
                GameData.party[i].playable = true;
            }

            GameData.party[i].init();
        }

    }

    /**
     * Copies the trigger rectangles onto the map, where triggerEvent scans them; map must already
     * be set.
     */
    public final void setTriggers(Vector vector) {
        Rect[] triggers = new Rect[vector.size()];
        int count = vector.size();

        for (int i = 0; i < count; ++i) {
            triggers[i] = (Rect) vector.elementAt(i);
        }

        map.triggers = triggers;
    }

    // Shell sort by y so that sprites further down are drawn later.
    private void sortSprites(Actor[] sprites) {
        if (this.sprites == null) {
            return;
        }

        for (int end = this.sprites.length + 1, gap = end / 2; gap > 0; gap /= 2) {
            for (int idx = gap; idx < end; ++idx) {
                int j = idx - gap;
                while (j >= gap) {
                    // Uses a strict comparison, so actors with equal y are never swapped.
                    if (compareByY(sprites[j - 1], sprites[j + gap - 1]) > 0) {
                        Actor tmp = sprites[j - 1];
                        sprites[j - 1] = sprites[j + gap - 1];
                        sprites[j + gap - 1] = tmp;
                        j -= gap;
                    } else {
                        // Setting j to 0 ends the inner scan once a pair is in order.
                        j = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns -1, 0 or 1 for an ascending order by posY.
     */
    private static int compareByY(Actor first, Actor second) {
        if (first.posY < second.posY) {
            return -1;
        }
        if (first.posY > second.posY) {
            return 1;
        }
        return 0;
    }

    private void renderFlash(Graphics graphics) {
        // Draws white only when the counter is 2 or 4.
        if (encounterTimer > 0 && encounterTimer < 6 && encounterTimer % 2 == 0) {
            KeyInput.clearScreen(graphics, 0xFFFFFF);
        }

    }

    private void renderToast(Graphics graphics, String[] lines) {
        // Height is 20 plus one row of fontHeight+5 per line; with fontHeight 12 and 2 lines, that
        // is 54. Width uses only the first line's width plus 40.
        int totalHeight = 20 + (ImageUtil.fontHeight + 5) * lines.length;
        int dialogWidth = ImageUtil.font.stringWidth(lines[0]) + 40;
        GameData.getInstance();
        // Centered in the map viewport. Text rows start at (viewHeight - rows*(fontHeight+5))/2
        // and are centered horizontally.
        GameData.drawFrame(graphics, corner2, corner2, frameLine, false, (map.viewWidth - dialogWidth) >> 1, (map.viewHeight - totalHeight) >> 1,
                dialogWidth, totalHeight, 1, 2, 8, 0x6475F,
                0x868B);
        graphics.setColor(0xFFFFFF);

        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], map.viewWidth >> 1,
                    ((map.viewHeight - (ImageUtil.fontHeight + 5) * lines.length) >> 1) + i * (ImageUtil.fontHeight + 5), Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void showToast(String text) {
        // Wraps at 8 reference-glyph widths and restarts the toast timer.
        int w = ImageUtil.font.stringWidth("\u54c8") * 8;
        toastLines = ImageUtil.wrapText(text, w);
        textTimer = 0;
    }

    private void tickToast() {
        // Elapsed milliseconds are ticks times 1000/fps. At 20 fps, each tick is 50 ms; the
        // post-increment compares the old count, so the toast clears on the 32nd call (31*50 =
        // 1550 > 1500) and also clears game.mapName.
        if (textTimer++ * (1000 / input.fps) > 1500) {
            game.mapName = null;
            toastLines = null;
        }

    }

    private void updateNpcSpeech() {
        if (hasNpcSpeech) {
            // In loop mode, a finished animation restarts with play(0, 1), so it never ends.
            if (npcFrames == -1) {
                if (!npcAnim.isFinished(0)) {
                    npcAnim.play(0);
                } else {
                    npcAnim.play(0, 1);
                }
            } else if (npcFrames > 0) {
                // In counted mode, each finished play restarts with play(0, 0) and uses up one
                // count; at zero the speech ends and the animation is dropped.
                if (!npcAnim.isFinished(0)) {
                    npcAnim.play(0);
                } else {
                    npcAnim.play(0, 0);
                    --npcFrames;
                }
            } else {
                hasNpcSpeech = false;
                npcAnim = null;
            }

        }
    }

    private void renderNpc(Graphics graphics) {
        if (hasNpcSpeech) {
            // Drawn in screen space, at the NPC's map position minus the camera.
            npcAnim.draw(graphics, 0, npcX - map.cameraX, npcY - map.cameraY, false);
        }

    }

    /**
     * A name containing "xml" is cut before that match and gets "ani" added, so "guard.xml" loads
     * "/role/guard.ani".
     */
    public final void showNpc(String name, int x, int y, int frames) {
        String animPath = name;
        int xmlIndex;
        if ((xmlIndex = animPath.indexOf("xml")) != -1) {
            String baseName = animPath.substring(0, xmlIndex);
            animPath = baseName + "ani";
        }

        npcX = x;
        npcY = y;
        npcFrames = frames;
        npcAnim = new Animation("/role/" + animPath, "/role/");
        npcAnim.play(0, 1);
    }

    /**
     * Only stores the target and speed; the pan starts when moving is set.
     */
    public final void setTarget(int x, int y, int speed) {
        targetX = x;
        targetY = y;
        moveSpeed = speed;
    }

    public final void setDialogText(String text) {
        dialogText = text;
        wipeWidth = 0;
        visibleLine = 0;
        // Lines wrap at textColumns widths of the reference glyph. lineWidths starts at zero and
        // visibleLine at the first line, so renderFade reveals each line from nothing.
        int wrapWidth = ImageUtil.font.stringWidth("\u54c8") * textColumns;
        textLines = ImageUtil.wrapText(dialogText, "\r\n", wrapWidth);
        lineWidths = new int[textLines.length];
        lineHeight = ImageUtil.fontHeight + lineSpacing;
    }

    private void renderFade(Graphics graphics) {
        // While fadeTextShowing is set, eight 30-pixel columns at x 0, 30, ..., 210 each widen by 5
        // pixels per frame until they cover the 240-pixel screen after six frames.
        if (game.fadeTextShowing) {
            graphics.setColor(0x000000);
            if (wipeWidth < 30) {
                wipeWidth += 5;
            } else {
                // Six frames take the width from 5 to 30; the seventh holds it at 30 and sets
                // fadeDone, which starts the text reveal.
                wipeWidth = 30;
                fadeDone = true;
            }

            for (int i = 0; i < 8; ++i) {
                graphics.fillRect(i * 30, 0, wipeWidth, 320);
            }

            if (fadeDone) {
                // The current line's clip widens 30 per frame until it reaches textColumns glyph
                // widths. With a 12-pixel glyph, 12 columns give 144, reached after 5 frames
                // (150), and then the next line starts.
                if (visibleLine < lineWidths.length) {
                    if (lineWidths[visibleLine] >= ImageUtil.font.stringWidth("\u54c8") * textColumns) {
                        ++visibleLine;
                    } else {
                        lineWidths[visibleLine] += 30;
                    }
                } else {
                    // With every line revealed, the calling thread sleeps one second; then the
                    // wipe and fadeTextShowing are reset.
                    try {
                        Thread.sleep(1000L);
                        fadeDone = false;
                        wipeWidth = 0;
                        game.fadeTextShowing = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                graphics.setColor(0xFFFFFF);

                for (int j = 0; j < textLines.length; ++j) {
                    // Lines are left-aligned on a block centered at x 120. Row j sits at 160 -
                    // lines*fontHeight/2 + j*(fontHeight+lineSpacing) and is clipped to its
                    // current reveal width.
                    graphics.setClip(120 - ImageUtil.font.stringWidth("\u54c8") * (textColumns >> 1),
                            160 - (textLines.length * ImageUtil.fontHeight >> 1) + j * (ImageUtil.fontHeight + lineSpacing), lineWidths[j],
                            lineHeight * (1 + visibleLine));
                    graphics.drawString(textLines[j], 120 - ImageUtil.font.stringWidth("\u54c8") * (textColumns >> 1),
                            160 - (textLines.length * ImageUtil.fontHeight >> 1) + j * (ImageUtil.fontHeight + lineSpacing),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Only the source string is dropped; the wrapped lines and widths stay.
     */
    public final void clearDialogText() {
        dialogText = null;
    }

    private void renderMenu(Graphics g) {
        int w = 172;
        int h = 180;
        // The 172x180 frame is centered on the 240x320 screen, at x 34, y 70.
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        GameData.drawFrame(g, corner2, corner2, frameLine, false, x, y, w, h, 1, 2, 8, 0x6475F,
                0x868B);
        switch (menuState) {
            case 0:
                g.setColor(0x00FFFF);
                // The highlight starts one pixel above its 25-pixel row and is 2 pixels taller and
                // wider; rows are 33 pixels apart.
                g.fillRoundRect(x + 5, y + 30 + menuIndex * 33 - 1, w - 10, 27, 8, 8);

                for (int item = 0; item < menuItemCount; ++item) {
                    GameData.drawFrame(g, corner1, corner1, null, true, x + 6, y + 30 + item * 33, w - 12, 25, 1, 1, 1, 0xC4F69, 0x868B);
                    g.setColor(0x00FFFF);
                    g.drawString(menuLabels[item], 120, y + 32 + item * 33, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 1:
                if (dialog.active) {
                    dialog.paint(g);
                }
                break;
            case 2:
                if (dialog.active) {
                    dialog.paint(g);
                }
                break;
            case 3:
                if (dialog.active) {
                    dialog.paint(g);
                    return;
                }

                // The lists start 20 pixels lower than the main menu. The description box sits one
                // row below the selection: index 0 with y 70 gives 70+52+33 = 155.
                g.setColor(0x00FFFF);
                g.fillRoundRect(x + 5, y + 50 + shopIndex * 33 - 1, w - 10, 27, 8, 8);
                int i;
                for (i = 0; i < shopItems.size(); ++i) {
                    GameData.drawFrame(g, corner1, corner1, null, true, x + 6, y + 50 + i * 33, w - 12, 25, 1, 1, 1, 0xC4F69, 0x868B);
                    g.setColor(0x00FFFF);
                    g.drawString(((ShopItem) shopItems.elementAt(i)).name, 120, y + 52 + i * 33, Graphics.TOP | Graphics.HCENTER);
                }

                String name = ((ShopItem) shopItems.elementAt(shopIndex)).name;
                String desc = ((ShopItem) shopItems.elementAt(shopIndex)).description;
                i = y + 52 + (shopIndex + 1) * 33;
                renderDialogBox(g, 30, i, 180, ImageUtil.fontHeight * 2 + 5, name + " , " + desc);
                break;
            case 4:
                if (dialog.active) {
                    dialog.paint(g);
                    return;
                }

                g.setColor(0x00FFFF);
                g.fillRoundRect(x + 5, y + 50 + bagIndex * 33 - 1, w - 10, 27, 8, 8);

                for (int item = 0; item < bagItems.size(); ++item) {
                    GameData.drawFrame(g, corner1, corner1, null, true, x + 6, y + 50 + item * 33, w - 12, 25, 1, 1, 1, 0xC4F69, 0x868B);
                    g.setColor(0x00FFFF);
                    g.drawString(((SaveRecord) bagItems.elementAt(item)).name, 120, y + 52 + item * 33, Graphics.TOP | Graphics.HCENTER);
                }

                String equipName = ((SaveRecord) bagItems.elementAt(bagIndex)).name;
                String equipDesc = ((SaveRecord) bagItems.elementAt(bagIndex)).description;
                int boxY = y + 52 + (bagIndex + 1) * 33;
                renderDialogBox(g, 30, boxY, 180, ImageUtil.fontHeight * 2 + 5, equipName + " , " + equipDesc);
                break;
            case 5:
                if (game.isEnding) {
                    popup.render(g);
                }
        }

    }

    private void applyMenuChoice() {
        switch (menuState) {
            case 1:
                // Each member gets up to three level-ups but stops at 50; a member at level 49
                // gains only one.
                for (int member = 0; member < GameData.party.length; ++member) {
                    for (int step = 0; step < 3; ++step) {
                        if (GameData.party[member].level < 50) {
                            GameData.party[member].level++;
                            GameData.party[member].dodgeRate += 5;
                            // Integer percentages: a max HP of 47 gains 47*20/100 = 9, and any max MP
                            // below 10 gains nothing at 10%. HP and MP are set to the new maxima
                            // each step.
                            GameData.party[member].maxHp += GameData.party[member].maxHp * 20 / 100;
                            GameData.party[member].hp = GameData.party[member].maxHp;
                            GameData.party[member].maxMp += GameData.party[member].maxMp * 10 / 100;
                            GameData.party[member].mp = GameData.party[member].maxMp;
                            // The threshold bonus uses the level just raised, e.g. reaching level 11
                            // adds (11+9)*11*2 = 440.
                            GameData.party[member].nextExp += (GameData.party[member].level + 9) * GameData.party[member].level * 2;
                        }
                    }
                }
                break;
            case 2:
                // Entry 1 adds a flat 20000 gold.
                game.gold += 20000;
                break;
            case 3:
                // Entries 2 and 3 pass the selected item's id with true to the same loaders used
                // to fill the lists.
                game.loadWeapon(((ShopItem) shopItems.elementAt(shopIndex)).id, true);
                break;
            case 4:
                game.loadEquip(((SaveRecord) bagItems.elementAt(bagIndex)).id, true);
        }

        // Every successful purchase goes on to menuState 5 with a new popup, which pause and
        // renderMenu then serve until it clears isEnding.
        game.isEnding = true;
        menuState = 5;
        popup = new RecordListMenu();
    }

    private void resetMenuState() {
        menuState = 0;
    }

    /**
     * Accepting the isEnding box sets soundOn, clears both flags and saves through saveInfo.
     */
    private void confirmSave() {
        game.soundOn = true;
        game.isEnding = false;
        game.isTouched = false;
        game.saveInfo();
    }

    private void cancelSave() {
        game.isEnding = false;
        game.isTouched = false;
    }

    /**
     * Accepting the vibrateOn box sets musicOn, closes the box and saves.
     */
    private void confirmActivation() {
        game.musicOn = true;
        game.vibrateOn = false;
        game.saveInfo();
    }

    private void cancelActivation() {
        game.vibrateOn = false;
    }

    /**
     * Resets the description box growth, its wrapped text and scroll state, so the next selection
     * animates and wraps from the start.
     */
    private void resetMenuSelection() {
        textReady = false;
        revealCounter = 0;
        boxWidth = 0;
        boxHeight = 0;
        scrollIndex = 0;
        scrollLines = null;
        scrollTimer = 0;
        scrollOffset = 0;
        scrolling = false;
        System.gc();
    }

    /**
     * Scroll state for renderScrollText: the first visible line, a tick counter, a pixel offset
     * within a line, and whether a scroll step is running.
     */
    public byte scrollIndex = 0;
    public String[] scrollLines;
    public int scrollTimer = 0;
    public byte scrollOffset = 0;
    public boolean scrolling = false;

    // Draws the lines clipped to the box; when they don't fit, waits pauseTicks and then scrolls up one line at a time.
    private void renderScrollText(Graphics g, String[] lines, int left, int top, int width, int pauseTicks, int maxLines, int color) {
        // The clip is maxLines rows tall; text fitting within maxLines never scrolls.
        g.setClip(left, top, width, maxLines * ImageUtil.fontHeight);
        if (maxLines < lines.length) {
            ++scrollTimer;
            if (!scrolling) {
                if (scrollTimer >= pauseTicks) {
                    scrolling = true;
                }
            } else {
                // The offset advances one pixel every third tick, so with fontHeight 12 one line
                // takes 36 ticks after the pause; after the last line, it wraps to the first.
                if (scrollTimer % 3 == 0) {
                    ++scrollOffset;
                }

                if (scrollOffset >= ImageUtil.fontHeight) {
                    scrolling = false;
                    ++scrollIndex;
                    scrollOffset = 0;
                    scrollTimer = 0;
                    if (scrollIndex == lines.length) {
                        scrollIndex = 0;
                    }
                }
            }
        }

        g.setColor(color);
        for (int i = scrollIndex; i < lines.length; ++i) {
            g.drawString(lines[i], left, top + ImageUtil.fontHeight * (i - scrollIndex) - scrollOffset, Graphics.TOP | Graphics.LEFT);
        }

        // Restores white and a full-screen clip for the drawing that follows.
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
    }

    private void renderDialogBox(Graphics graphics, int x, int y, int width, int height, String text) {
        ++revealCounter;
        if (revealCounter >= 5) {
            // The box first appears after 5 calls, then grows 48x8 per frame. For width 180 the
            // box goes 48, 96, 144, 192 wide, and the next call snaps it to exactly width by height.
            if (boxWidth < width) {
                boxWidth += 48;
                boxHeight += 8;
            } else {
                boxWidth = width;
                boxHeight = height;
            }

            graphics.setColor(0xFBF0DF);
            graphics.fillRoundRect(x, y, boxWidth, boxHeight, 8, 8);
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, boxWidth, boxHeight, 8, 8);
            // Wraps once per selection at width-6, which matches the 3-pixel inset used for the
            // text.
            if (!textReady && text != null) {
                scrollLines = ImageUtil.wrapText(text.toString(), width - 6);
                textReady = true;
            }
            // Text appears only once the box has reached its full width.
            if (boxWidth == width) {
                renderScrollText(graphics, scrollLines, x + 3, y + 3, width - 6, 20, 2, 0x8C675D);
            }

        }
    }

}
