/*
 * Holds one map character's stats and drives its movement and animation once per frame. update is
 * the entry point: it runs updateTarget, then dispatches on mode. Mode 0 is the walker with the
 * full move pipeline (updateMotion), mode 3 copies the hero's walking state, mode 4 runs a
 * scripted path or move-to-target (runAction), mode 5 does nothing more, and the rest wander
 * (updateBehavior). A move is staged in deltaX and deltaY, shortened or cancelled by keepInBounds,
 * checkCollision and resolveActorCollisions, and then added to posX and posY. Contacts start
 * scripts through useAction on the shared ScriptRunner, and the last-fired id fields keep one
 * contact from firing every frame.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * direction uses 1 up, 2 down, 3 left, 4 right, matching the sign of the delta each sets. pose
 * is the animation row: 0 to 3 standing, 4 to 7 walking, 8 to 11 the pose from applyFrozenPose.
 */
public final class Actor {
    /**
     * Set at the start of each updateMotion call, 3 or 0, and added only to the 4 px normal walk
     * of actionType 0.
     */
    public int speedBoost;
    /**
     * Static, so every wandering actor shares it. Behaviors 2 to 4 overwrite it before building
     * their delta, while behavior 0 walks with whatever value the last actor left.
     */
    public static int moveSteps;
    /**
     * This is shared by all actors: 2 while the actor last run through updateChase touches the
     * player with its attack box, 0 once one does not.
     */
    public static int chaseBoost;
    /**
     * Trail of {x, y, direction} rows, newest first. It has (party size - 1) * stepsPerFollower +
     * 1 rows and is built by initHistory or updateHistory before recordTrail can shift it.
     */
    public int[][] history;
    public Animation animator;
    public Image image;
    public int pose;
    /**
     * Chooses the branch taken by update. runAction sets it back to 1 when a scripted move
     * finishes.
     */
    public int mode;
    /**
     * 1 means walking and 0 standing. The movement methods and updateSprite pick the walking or
     * standing pose row from it.
     */
    public int action;
    public int behavior;
    /**
     * Value 1 makes updateTarget act. Values 1, 2 and 3 also change how resolveActorCollisions
     * treats a contact with this actor.
     */
    public byte eventType;
    /**
     * Pending move for this frame, in pixels. Each mover adds it to the position and then zeroes
     * it, so it never carries over to the next frame.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Foot point of the actor. Hit boxes are offsets from it, and image sprites are drawn
     * bottom-centred on it.
     */
    public int posX;
    public int posY;
    /**
     * Both visible and enabled must be true for the actor to be drawn, collide or fire actions.
     * updateChase clears visible at encounterTimer 7.
     */
    public boolean visible;
    public boolean enabled;
    public GameScene scene;
    /**
     * Hit box as an offset from the foot point. Its id is the script action fired on contact, and
     * a negative id fires nothing.
     */
    public Rect bounds;
    /**
     * Sight box for updateChase, also an offset from the foot point. Overlapping the hero's box
     * with it starts a chase.
     */
    public Rect triggerArea;
    public boolean highlighted;
    /**
     * Cleared when a random turn starts. It stays false for the pause that follows, and the pause
     * sets it back to true.
     */
    public boolean canTurn = true;
    /**
     * Set by useAction on the actor a script was started against. While it is set, updateBehavior
     * makes no random turns or pauses.
     */
    public boolean hitFlag;
    public boolean animated;
    /**
     * Behaviors 2 to 4 copy this into action, so 1 lets the actor walk and 0 holds it still.
     */
    public int nextAction = 1;
    public int id;
    public String name;
    public String iconPath;
    public String battleAnimPath;
    public String roleAnimPath;
    public int level;
    public int exp;
    public int nextExp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    public int hitRate;
    public int dodgeRate;
    public int equipHp;
    public int magicId;
    public boolean frozen;
    public boolean stunned;
    public int jumpHeight;
    public int gravity;
    public int weight;
    public int scale;
    public byte phase;
    public boolean imageSprite;
    public boolean equipped;
    public Vector magics = new Vector(10);
    public int stepCount;
    public int weaponId;
    public int equipId;
    public int direction;
    /**
     * Frames left in a pause. handlePartyContact and the random turn in updateBehavior both count it
     * down and refill it to 10.
     */
    public int pauseFrames = 10;
    public boolean dead;
    public boolean usable;
    public int pendingHp;
    public int cellY;
    public int frame;
    public int frameCount;
    public int animSpeed;
    public int spawnDelay;
    public int respawnDelay;
    public int sightRange;
    public boolean chasing;
    public boolean fleeing;
    public String resourceDir;
    /**
     * This is read from the GameData singleton when the actor is built, so GameData must exist
     * before any Actor is created.
     */
    public ScriptRunner script = GameData.getInstance().vars;
    /**
     * The action id last fired, shared by updateTarget and resolveActorCollisions; updateTrigger
     * keeps its hotspot in lastHotspot. -1 means none, so the next contact fires again.
     */
    private int lastActionId = -1;
    private int lastHotspot = -1;
    private int lastCatchActionId = -1;
    public int pathIndex;
    public int pathLength;
    public boolean blocked;
    public boolean locked;
    /**
     * Created on the first collision test and refilled on every later one.
     */
    public Rect tmpHitBox;
    /**
     * Counts down once per handlePartyContact call. While it is positive, canAct is false and
     * party contact is ignored.
     */
    private int idleTimer = 0;
    private boolean canAct = true;
    /**
     * True while the hero is inside triggerArea. updateBehavior then skips its random turn on tile
     * or edge hits, so the chase heading stands.
     */
    private boolean chasingHero;
    /**
     * Movement source for mode 0: 0 normal walking, 1 following pathDirs, 2 heading to
     * targetPosX/targetPosY, 3 pushing. updateMotion resets it to 0 when the scripted move ends.
     */
    public byte actionType;
    /**
     * Pixels pushed so far. updateMotion compares it to moveLimit and resets both when the push
     * ends.
     */
    public int actionProgress;
    /**
     * Created the first time randomRange is called.
     */
    public Random random;
    /**
     * Heading the wander behaviors copy into direction. handlePartyContact and the random turns
     * set it before the copy in the same frame, and updateChase sets it after the copy, so a chase
     * heading takes effect on the next frame.
     */
    public int nextDirection = 1;
    /**
     * pathDirs[i] is the heading of leg i, and pathLimits[i] is the x or y coordinate that ends
     * it. The axis follows the heading, so both arrays need the same length.
     */
    public int[] pathDirs;
    public int[] pathLimits;
    /**
     * Pixels moved per frame by scripted paths, target moves and pushes.
     */
    public int stepPixels;
    public int targetPosX;
    public int targetPosY;
    public int targetHeading;
    public int moveHeading;
    public int moveLimit;
    public byte pushDirection;
    public boolean instant;
    /**
     * Scripted move for mode 4: 1 path, 2 target. setPath and setMoveTarget set it, and runAction
     * dispatches on it.
     */
    public int actionKind;
    /**
     * Index of the current path leg. It is advanced when a leg's limit is reached and set back to
     * 0 when the path ends.
     */
    public int pathStep;
    public boolean playable = true;
    public boolean joined;
    public boolean walking;
    public int selectedAttribute = -1;
    public int hpAnim;
    public int hpDelta;
    public boolean hpBarDone;
    public int mpAnim;
    public int mpDelta;
    public boolean mpBarDone;
    public int popupTick;
    public int pushed;
    public int rangeBonus;
    public int rangeTurns;

    /**
     * Graphics are loaded here, and modes 0 and 3 get a 14 x 1 hit box 7 px above the foot point;
     * at posX 50 it spans x 43 to 56. Other modes need bounds, and behaviors 3 and 4 also a
     * triggerArea, assigned before update.
     */
    public final void init() {
        if (animated) {
            animator = new Animation(roleAnimPath, resourceDir);
        } else if (imageSprite) {
            image = GameData.getInstance().loadImage(resourceDir);
        }
        if (mode == 0 || mode == 3) {
            bounds = new Rect(-7, -7, 14, 1);
        }
    }

    /**
     * Drops the animation and image references. A second call does nothing more, since both are
     * already null.
     */
    public final void release() {
        if (animator != null) {
            animator.release();
        }
        animator = null;
        if (image != null) {
            image = null;
        }
    }

    /**
     * updateTarget runs for every mode before dispatch. Mode 5 does nothing else, and modes other
     * than 0, 3, 4 and 5 run the wander behaviors.
     */
    public final void update() {
        updateTarget();
        if (mode == 0) {
            updateMotion();
            return;
        }
        if (mode == 3) {
            updateFollow();
            return;
        }
        if (mode == 5) {
            return;
        }
        if (mode == 4) {
            runAction(actionKind);
            return;
        }
        updateBehavior();
    }

    /**
     * worldX and worldY are the camera's top-left in map pixels, so the sprite lands at its map
     * position minus the camera. Nothing is drawn until init has loaded the matching graphic.
     */
    public final void draw(Graphics graphics, int worldX, int worldY) {
        if (animated) {
            if (animator == null) return;
            if (visible && enabled && playable) {
                // The animator draws the row in pose at the foot point's screen position.
                animator.draw(graphics, pose, posX - worldX, posY - worldY, false);
                if (highlighted) graphics.setColor(0x00FF00);
            }
        } else {
            if (image == null) return;
            if (visible && enabled && playable) {
                ImageUtil.drawImage(graphics, image, posX - worldX, posY - worldY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Clamps the pending delta only on the axis of the current heading, so the hit box stops at
     * the map edge instead of crossing it. Returns true when it clamped. It returns false when
     * hidden or inactive, or for a heading outside 1 to 4.
     */
    private boolean keepInBounds() {
        if (!enabled || !visible) return false;
        switch (direction) {
            case 1: {
                int top;
                // For example, posY 10 with bounds.y -7 gives a top of 3, so a delta of -4 becomes
                // -3 and the box top stops at row 0.
                if ((top = posY + bounds.y) + deltaY < 0) {
                    deltaY = -top;
                    return true;
                }
                break;
            }
            case 2: {
                int bottom;
                // The bottom edge is the foot point itself, so posY can reach exactly mapHeight.
                if ((bottom = posY) + deltaY > scene.map.mapHeight) {
                    deltaY = scene.map.mapHeight - bottom;
                    return true;
                }
                break;
            }
            case 3: {
                int left;
                // For example, mapWidth 320 and posX 310 with bounds.x -7 give a right edge of
                // 317, so a delta of 4 becomes 3.
                if ((left = posX + bounds.x) + deltaX < 0) {
                    deltaX = -left;
                    return true;
                }
                break;
            }
            case 4: {
                int right;
                // The right edge is taken as posX - bounds.x, which mirrors the left edge for a
                // box centred on posX, such as the one from init.
                if ((right = posX - bounds.x) + deltaX >= scene.map.mapWidth) {
                    deltaX = scene.map.mapWidth - right;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * This tests the hit box shifted by the pending delta against the tile map, and zeroes the
     * delta on a hit. On stage 0 with isCleared and freeRoam the hit is reported but the delta is
     * kept. With check false, or when hidden or inactive, it reports no hit.
     */
    public final boolean checkCollision(boolean check) {
        if (enabled && visible) {
            if (check) {
                if (tmpHitBox == null) {
                    tmpHitBox = new Rect();
                }
                // The box is placed where the actor would be after the pending delta, so a blocked
                // move is caught before it happens.
                tmpHitBox.set(posX + bounds.x + deltaX, posY + bounds.y + deltaY, bounds.width, bounds.height);
                Rect cell;
                // A cell found under the shifted box counts as a hit.
                if ((cell = scene.map.findCellAt(tmpHitBox)) != null) {
                    if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) {
                        return true;
                    }
                    deltaX = 0;
                    deltaY = 0;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * This runs only while no script is running and only in eventType 1. The hit-box action fires once,
     * until another id fires or lastActionId is reset.
     */
    private void updateTarget() {
        if (!script.running) {
            if (!enabled || !visible) return;
            if (eventType == 1) {
                switch (behavior) {
                    case 2: case 3: case 4:
                        switch (direction) {
                            case 1:
                                if (posY > posY)
                                    if (posX < posX + (bounds.width >> 1))
                                        if (posX + bounds.width > posX + (bounds.width >> 1))
                                            nextDirection = 2;
                                break;
                            case 2:
                                if (posY < posY)
                                    if (posX < posX + (bounds.width >> 1))
                                        if (posX + bounds.width > posX + (bounds.width >> 1))
                                            nextDirection = 1;
                                break;
                            case 3:
                                if (posX > posX)
                                    if (posY < posY + (bounds.height >> 1))
                                        if (posY + bounds.height > posY + (bounds.height >> 1))
                                            nextDirection = 4;
                                break;
                            case 4:
                                if (posX < posX)
                                    if (posY < posY + (bounds.height >> 1))
                                        if (posY + bounds.height > posY + (bounds.height >> 1))
                                            nextDirection = 3;
                                break;
                        }
                        break;
                    // Standing actors of behaviors 0 and 1 get the standing row for their heading.
                    case 0: case 1:
                        if (action == 0)
                            switch (direction) {
                                case 1: pose = 1; break;
                                case 2: pose = 0; break;
                                case 3: pose = 2; break;
                                case 4: pose = 3; break;
                            }
                        break;
                }
                int actionId;
                // Fires this actor's own hit-box action. A result of 0 or less means no script
                // started, so the actor is allowed to walk again.
                if ((actionId = bounds.id) >= 0) {
                    if (lastActionId == actionId) return;
                    lastActionId = actionId;
                    if (useAction(actionId, this) <= 0) nextAction = 1;
                }
            }
        }
    }

    /**
     * Tests the moved hit box against the scene's sprites, skipping modes 0 and 3 and hidden or
     * inactive ones. A mode-0 caller therefore never tests itself. The first overlap cancels the
     * whole move and may fire the other actor's action, and then the method returns, so later
     * sprites are not tested that frame. updateMotion passes false for forward.
     */
    public final void resolveActorCollisions(boolean forward) {
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) return;
        int count = scene.sprites.length;
        for (int idx = 0; idx < count; idx++) {
            Actor other;
            if ((other = scene.sprites[idx]).mode != 0 && other.mode != 3 && other.enabled && other.visible) {
                if (ImageUtil.intersects(posX + bounds.x + deltaX, posY + bounds.y + deltaY, bounds.width, bounds.height, other.posX + other.bounds.x, other.posY + other.bounds.y, other.bounds.width, other.bounds.height)) {
                    deltaX = 0;
                    deltaY = 0;
                    // While a script runs, or when the other actor has eventType 1, the move is
                    // still blocked but nothing fires.
                    if (script.running) return;
                    if (other.eventType == 1) return;
                    // With forward set, eventType-2 actors and behaviors 2 to 4 are skipped after the
                    // move is cancelled, so nothing fires for them.
                    if (forward) {
                        if (other.eventType == 2 || other.behavior == 2 || other.behavior == 3 || other.behavior == 4) continue;
                    } else {
                        if (other.eventType == 3) continue;
                        // For example, with this actor facing up at posX 100 and bounds.width 14,
                        // the centre is 107. An actor above it at posX 95 with width 14 spans 95
                        // to 109, so it counts as lined up and is turned to the opposite heading.
                        if (other.eventType == 2)
                            switch (other.behavior) {
                                case 2: case 3: case 4:
                                    // a pushable actor not lined up with this one is skipped
                                    switch (direction) {
                                        case 1:
                                            if (posY > other.posY)
                                                if (other.posX < posX + (bounds.width >> 1))
                                                    if (other.posX + other.bounds.width > posX + (bounds.width >> 1)) {
                                                        other.nextDirection = 2;
                                                        break;
                                                    }
                                            // When the actors are not lined up, the move stays
                                            // cancelled and the loop goes on to the next sprite.
                                            continue;
                                        case 2:
                                            if (posY < other.posY)
                                                if (other.posX < posX + (bounds.width >> 1))
                                                    if (other.posX + other.bounds.width > posX + (bounds.width >> 1)) {
                                                        other.nextDirection = 1;
                                                        break;
                                                    }
                                            continue;
                                        case 3:
                                            if (posX > other.posX)
                                                if (other.posY < posY + (bounds.height >> 1))
                                                    if (other.posY + other.bounds.height > posY + (bounds.height >> 1)) {
                                                        other.nextDirection = 4;
                                                        break;
                                                    }
                                            continue;
                                        case 4:
                                            if (posX < other.posX)
                                                if (other.posY < posY + (bounds.height >> 1))
                                                    if (other.posY + other.bounds.height > posY + (bounds.height >> 1)) {
                                                        other.nextDirection = 3;
                                                        break;
                                                    }
                                            continue;
                                    }
                                    break;
                            }
                    }
                    int actionId;
                    // The other actor's id fires once. The same id does not fire again until
                    // contact with all sprites ends.
                    if ((actionId = other.bounds.id) >= 0) {
                        if (lastActionId == actionId) return;
                        lastActionId = actionId;
                        if (useAction(actionId, other) <= 0) other.nextAction = 1;
                    }
                    return;
                }
                // A sprite not touched this frame is released: it may walk again and loses its hit
                // mark.
                other.nextAction = 1;
                other.hitFlag = false;
            }
        }
        // Reached only when the loop finds no contact that returns, so the next contact fires
        // again.
        lastActionId = -1;
    }

    /**
     * Handles behaviors 3 and 4 chasing the hero. When the hit box reaches the hero, both stop and
     * the catch action fires. Otherwise the actor steers toward the hero along the axis with the
     * larger gap, and a tie goes to the vertical axis. When checkCollision reports the move
     * blocked, it turns to the other axis and shows that axis's walking row this frame.
     */
    private void updateChase() {
        if (GameData.getInstance().scene.fading) return;
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) return;
        if (enabled && visible && !script.running) {
            Actor player = scene.hero;
            // The sight box is shifted by this frame's pending delta. The hero's box is taken at
            // the hero's current position.
            if (ImageUtil.intersects(posX + triggerArea.x + deltaX, posY + triggerArea.y + deltaY, triggerArea.width, triggerArea.height, player.posX + player.bounds.x, player.posY + player.bounds.y, player.bounds.width, player.bounds.height)) {
                chasingHero = true;
                chaseBoost = 2;
                // Catch test. It uses the hit box rather than the larger sight box.
                if (ImageUtil.intersects(posX + bounds.x + deltaX, posY + bounds.y + deltaY, bounds.width, bounds.height, player.posX + player.bounds.x, player.posY + player.bounds.y, player.bounds.width, player.bounds.height)) {
                    action = 0;
                    deltaX = 0;
                    deltaY = 0;
                    player.action = 0;
                    player.deltaX = 0;
                    player.deltaY = 0;
                    // At encounterTimer 7 the actor also stops being updated and drawn.
                    if (scene.encounterTimer == 7) visible = false;
                    int actionId;
                    if ((actionId = bounds.id) >= 0) {
                        if (lastCatchActionId == actionId) return;
                        lastCatchActionId = actionId;
                        useAction(actionId, this);
                    }
                    return;
                }
                // For example, an actor at (100,100) with the hero at (130,110) has dx 30 and dy
                // 10, so it heads right (4). If the tile test reports a hit, it heads down (2)
                // with row 4 instead.
                if (player.posX > posX) {
                    if (player.posY > posY)
                        if (player.posX - posX > player.posY - posY)
                            if (player.posX == posX) nextDirection = 2;
                            else if (checkCollision(true)) {
                                nextDirection = 2;
                                pose = 4;
                            } else nextDirection = 4;
                        else if (player.posY == posY) nextDirection = 4;
                        else if (checkCollision(true)) {
                            nextDirection = 4;
                            pose = 7;
                        } else nextDirection = 2;
                    else if (player.posX - posX <= posY - player.posY)
                        if (player.posY == posY) nextDirection = 4;
                        else if (checkCollision(true)) {
                            nextDirection = 4;
                            pose = 7;
                        } else nextDirection = 1;
                    else if (player.posX == posX) nextDirection = 1;
                    else if (checkCollision(true)) {
                        nextDirection = 1;
                        pose = 5;
                    } else nextDirection = 4;
                } else if (player.posY > posY)
                    if (posX - player.posX > player.posY - posY)
                        if (player.posX == posX) nextDirection = 2;
                        else if (checkCollision(true)) {
                            nextDirection = 2;
                            pose = 4;
                        } else nextDirection = 3;
                    else if (player.posY == posY) nextDirection = 3;
                    else if (checkCollision(true)) {
                        nextDirection = 3;
                        pose = 6;
                    } else nextDirection = 2;
                else if (posX - player.posX > posY - player.posY)
                    if (player.posX == posX) nextDirection = 1;
                    else if (checkCollision(true)) {
                        nextDirection = 1;
                        pose = 5;
                    } else nextDirection = 3;
                else if (player.posY == posY) nextDirection = 3;
                else if (checkCollision(true)) {
                    nextDirection = 3;
                    pose = 6;
                } else nextDirection = 1;
                // While the chase goes on without contact, the catch id is forgotten, so the next
                // catch fires again.
                lastCatchActionId = -1;
                return;
            }
            // The hero is out of sight. The static boost drops back, so behavior 3 slows to 2 px.
            chasingHero = false;
            chaseBoost = 0;
        }
    }

    /**
     * Handles behavior 2 only. It runs before updateBehavior copies nextAction and nextDirection,
     * so its choices apply in the same frame. On contact with any party member the move is
     * cancelled; after the hold, a new heading is rolled and contact is ignored for the next 10
     * calls.
     */
    private void handlePartyContact() {
        if (!enabled || !visible) return;
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) return;
        if (!script.running && canAct) {
            for (int idx = 0; idx < GameData.party.length; idx++)
                if (ImageUtil.intersects(posX + bounds.x + deltaX, posY + bounds.y + deltaY, bounds.width, bounds.height, GameData.party[idx].posX + GameData.party[idx].bounds.x, GameData.party[idx].posY + GameData.party[idx].bounds.y, GameData.party[idx].bounds.width, GameData.party[idx].bounds.height)) {
                    // && binds tighter than ||, and pauseFrames is decremented on every overlap
                    // frame either way. For the first 10 frames of contact the actor is held, then
                    // it picks a new heading and idles.
                    if (pauseFrames-- > 0 || scene.hud.talkActive && scene.hud.choosing) {
                        nextAction = 0;
                    } else {
                        // Starts the 10-call cooldown, during which canAct stays false.
                        idleTimer = 10;
                        // The four position tests below run in order, and a later match overrides
                        // an earlier one. For example, with a member to the left and above and a
                        // roll of 2, the left test sets 3 and the above test then sets 4, so the
                        // heading is 4.
                        int roll = randomRange(1, 3);
                        if (GameData.party[idx].posX > posX) {
                            if (roll == 1) nextDirection = 1;
                            if (roll == 2) nextDirection = 3;
                            if (roll == 3) nextDirection = 4;
                        }
                        if (GameData.party[idx].posX < posX) {
                            if (roll == 1) nextDirection = 2;
                            if (roll == 2) nextDirection = 3;
                            if (roll == 3) nextDirection = 4;
                        }
                        if (GameData.party[idx].posY < posY) {
                            if (roll == 1) nextDirection = 1;
                            if (roll == 2) nextDirection = 4;
                            if (roll == 3) nextDirection = 2;
                        }
                        if (GameData.party[idx].posY > posY) {
                            if (roll == 1) nextDirection = 3;
                            if (roll == 2) nextDirection = 2;
                            if (roll == 3) nextDirection = 1;
                        }
                        nextAction = 1;
                        pauseFrames = 10;
                    }
                    // Every overlap cancels this frame's move, whichever branch ran.
                    deltaX = 0;
                    deltaY = 0;
                }
        }
        // The timer is decremented on every call, contact or not, so the cooldown ends 10 calls
        // after it was set.
        if (idleTimer-- > 0) {
            canAct = false;
            return;
        }
        canAct = true;
    }

    /**
     * This fires the first enabled hotspot under the hit box, once per entry, and leaving all
     * hotspots resets lastHotspot and lastActionId. It uses the current position rather than the
     * pending delta, and runs only when no scripted move is active.
     */
    private void updateTrigger() {
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) return;
        if (actionType != 0) return;
        if (enabled && visible) {
            if (!script.running) {
                int idx = 0;
                int length = scene.map.triggers.length;
                while (idx < length) {
                    Rect hotspot;
                    if (!(hotspot = scene.map.triggers[idx]).flag || !ImageUtil.intersects(posX + bounds.x, posY + bounds.y, bounds.width, bounds.height, hotspot.x, hotspot.y, hotspot.width, hotspot.height)) {
                        idx++;
                        continue;
                    }
                    int actionId;
                    if (lastHotspot == (actionId = hotspot.id)) return;
                    lastHotspot = actionId;
                    useAction(actionId, null);
                    return;
                }
                lastActionId = lastHotspot = -1;
            }
        }
    }

    /**
     * A positive step result means the script started, which halts this actor and marks other
     * as hit and held. The result is returned unchanged.
     */
    private int useAction(int eventId, Actor other) {
        int result;
        if ((result = script.step(eventId)) > 0) {
            action = 0;
            if (other != null) {
                other.hitFlag = true;
                other.nextAction = 0;
            }
        }
        return result;
    }

    /**
     * Runs each frame for mode 0. In order it fires hotspots, picks the heading from actionType,
     * builds the delta or steps the position directly, clamps and collides normal walking, ends
     * finished scripted moves, records the trail, applies the delta, sets the pose and scrolls the
     * map.
     */
    private void updateMotion() {
        updateTrigger();
        // Scripted moves always walk, whatever action was before.
        if (actionType == 1 || actionType == 2 || actionType == 3) action = 1;
        // On stage 0 with isCleared and freeRoam, the normal walk goes from 4 to 7 px per frame.
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) this.speedBoost = 3;
        else this.speedBoost = 0;
        if (action == 1) {
            // The standing branch below leaves a one-step probe in the facing direction.
            deltaX = deltaY = 0;
            // Path legs and target moves change posX and posY directly, so no bounds or collision
            // checks apply to them.
            if (actionType == 1) {
                direction = pathDirs[pathStep];
            } else if (actionType == 2) {
                if (posX < targetPosX) {
                    direction = 4;
                    posX += stepPixels;
                    if (posX >= targetPosX) posX = targetPosX;
                }
                if (posX == targetPosX)
                    if (posY < targetPosY) {
                        direction = 2;
                        posY += stepPixels;
                        if (posY >= targetPosY) posY = targetPosY;
                    }
                if (posX > targetPosX) {
                    direction = 3;
                    posX -= stepPixels;
                    if (posX <= targetPosX) posX = targetPosX;
                }
                if (posX == targetPosX) {
                    if (posY > targetPosY) {
                        direction = 1;
                        posY -= stepPixels;
                        if (posY <= targetPosY) posY = targetPosY;
                    }
                }
            } else if (actionType == 3) {
                // For a push, moveHeading only chooses the pose. The actual direction comes from
                // pushDirection below.
                direction = moveHeading;
            }
            switch (direction) {
                case 1:
                    pose = 5;
                    switch (actionType) {
                        case 0: deltaY = -4 - speedBoost; break;
                        case 1:
                            // For example, with posY 100, a limit of 90 and a step of 4, posY runs
                            // 96, 92, 88. The next frame snaps it to 90 and advances to the next
                            // leg.
                            if (posY > pathLimits[pathStep]) {
                                action = 1;
                                posY -= stepPixels;
                                break;
                            }
                            posY = pathLimits[pathStep];
                            pathStep++;
                            break;
                        case 2: deltaY = -4; break;
                        case 3:
                            // A non-instant push shows the standing row. The animator is not
                            // advanced for it below.
                            if (!instant) pose = 1;
                            switch (pushDirection) {
                                case 1: deltaY = -stepPixels; break;
                                case 2: deltaY = stepPixels; break;
                                case 3: deltaX = -stepPixels; break;
                                case 4: deltaX = stepPixels; break;
                            }
                            break;
                    }
                    break;
                case 2:
                    pose = 4;
                    switch (actionType) {
                        case 0: deltaY = 4 + speedBoost; break;
                        case 1:
                            if (posY < pathLimits[pathStep]) {
                                action = 1;
                                posY += stepPixels;
                                break;
                            }
                            posY = pathLimits[pathStep];
                            pathStep++;
                            break;
                        case 2: deltaY = 4; break;
                        case 3:
                            if (!instant) pose = 0;
                            switch (pushDirection) {
                                case 1: deltaY = -stepPixels; break;
                                case 2: deltaY = stepPixels; break;
                                case 3: deltaX = -stepPixels; break;
                                case 4: deltaX = stepPixels; break;
                            }
                            break;
                    }
                    break;
                case 3:
                    pose = 6;
                    switch (actionType) {
                        case 0: deltaX = -4 - speedBoost; break;
                        case 1:
                            if (posX > pathLimits[pathStep]) {
                                action = 1;
                                posX -= stepPixels;
                                break;
                            }
                            posX = pathLimits[pathStep];
                            pathStep++;
                            break;
                        case 2: deltaX = -4; break;
                        case 3:
                            if (!instant) pose = 2;
                            switch (pushDirection) {
                                case 1: deltaY = -stepPixels; break;
                                case 2: deltaY = stepPixels; break;
                                case 3: deltaX = -stepPixels; break;
                                case 4: deltaX = stepPixels; break;
                            }
                            break;
                    }
                    break;
                case 4:
                    pose = 7;
                    switch (actionType) {
                        case 0: deltaX = 4 + speedBoost; break;
                        case 1:
                            if (posX < pathLimits[pathStep]) {
                                action = 1;
                                posX += stepPixels;
                                break;
                            }
                            posX = pathLimits[pathStep];
                            pathStep++;
                            break;
                        case 2: deltaX = 4; break;
                        case 3:
                            if (!instant) pose = 3;
                            switch (pushDirection) {
                                case 1: deltaY = -stepPixels; break;
                                case 2: deltaY = stepPixels; break;
                                case 3: deltaX = -stepPixels; break;
                                case 4: deltaX = stepPixels; break;
                            }
                            break;
                    }
                    break;
            }
            // Only normal walking is checked, first against the map edge, then against other
            // actors, then against tiles. Each check may shorten or zero the delta left by the one
            // before.
            switch (actionType) {
                case 0:
                    keepInBounds();
                    resolveActorCollisions(false);
                    checkCollision(true);
                    break;
                case 1:
                    // When the last leg is done, the script counter is advanced and waiting is
                    // set, so the script can go on. The hero returns to normal control.
                    if (pathStep > pathDirs.length - 1) {
                        action = 0;
                        script.counter++;
                        pathStep = 0;
                        script.waiting = true;
                        actionType = 0;
                        GameData.getInstance().heroFollowingPath = false;
                        break;
                    }
                    // an unfinished path also runs the target check below
                case 2:
                    if (posX == targetPosX && posY == targetPosY) {
                        action = 0;
                        direction = targetHeading;
                        actionType = 0;
                        GameData.getInstance().heroMovingToTarget = false;
                    }
                    break;
                case 3:
                    // For example, a moveLimit of 16 with a step of 4 ends the push after 4
                    // frames.
                    actionProgress += stepPixels;
                    if (actionProgress >= moveLimit) {
                        actionProgress = 0;
                        moveLimit = 0;
                        actionType = 0;
                        GameData.getInstance().heroPushing = false;
                    }
                    break;
            }
            // The trail is recorded before the delta is applied, so its newest row holds the
            // position from before this frame's move.
            recordTrail();
            if (deltaX != 0 || deltaY != 0) {
                posX += deltaX;
                posY += deltaY;
                deltaX = 0;
                deltaY = 0;
            }
            applyFrozenPose();
            // Applies the row chosen above to the animator, except during a non-instant push.
            if (animator != null && (actionType != 3 || instant)) animator.play(pose);
        } else if (action == 0) {
            switch (direction) {
                case 1: pose = 1; deltaY = -4; break;
                case 2: pose = 0; deltaY = 4; break;
                case 3: pose = 2; deltaX = -4; break;
                case 4: pose = 3; deltaX = 4; break;
            }
            if (applyFrozenPose()) {
                if (animator != null) animator.play(pose);
            } else if (animator != null) {
                animator.play(pose, 0);
            }
        }
        // The camera follows the actor and the scene records its position, except while the scene
        // runs its own move.
        if (!scene.movingToTarget && !scene.moving) {
            scene.lastX = posX;
            scene.lastY = posY;
            scene.map.scrollTo(posX, posY);
        }
    }

    /**
     * Rows 8 to 11 replace the usual row on stage 0 with isCleared and freeRoam. Returns whether
     * they did.
     */
    private boolean applyFrozenPose() {
        if (scene.sceneId == 0 && GameData.getInstance().isCleared && GameData.getInstance().freeRoam) {
            switch (direction) {
                case 1: pose = 9; break;
                case 2: pose = 8; break;
                case 3: pose = 10; break;
                case 4: pose = 11; break;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the walking row (4 to 7) or standing row (0 to 3) for direction and plays it. runAction
     * uses it after each step.
     */
    private void updateSprite() {
        if (action == 1) {
            switch (direction) {
                case 1: pose = 5; break;
                case 2: pose = 4; break;
                case 3: pose = 6; break;
                case 4: pose = 7; break;
            }
        } else if (action == 0) {
            switch (direction) {
                case 1: pose = 1; break;
                case 2: pose = 0; break;
                case 3: pose = 2; break;
                case 4: pose = 3; break;
            }
        }
        if (animator != null) animator.play(pose);
    }

    /**
     * Returns a value from min to min + span - 1. For example, (1, 4) gives a heading from 1 to 4.
     */
    private int randomRange(int min, int span) {
        if (random == null) random = new Random();
        return min + Math.abs(random.nextInt()) % span;
    }

    /**
     * Runs each frame for wandering actors. The behavior first sets action, direction and speed. A
     * delta is built from moveSteps, then random turns and pauses, chasing, and obstacle turns may
     * change the next frame's heading before the delta is applied.
     */
    private void updateBehavior() {
        if (mode == 5) return;
        if (mode != 4) {
            if (behavior == 0) {
                // Behavior 0 moves only on a frame when the script's opcode is 13. It clears the
                // opcode to -1, so only the first behavior-0 actor that sees it moves.
                if (script.opcode != 13) return;
                script.opcode = -1;
            }
            if (behavior == 1) {
                action = 0;
                pose = 0;
            } else if (behavior == 2) {
                handlePartyContact();
                moveSteps = 4;
                action = nextAction;
                direction = nextDirection;
            } else if (behavior == 3) {
                // Behavior 3 moves 2 px per frame, or 4 while chaseBoost is 2.
                moveSteps = chaseBoost + 2;
                action = nextAction;
                direction = nextDirection;
            } else if (behavior == 4) {
                pose = 0;
                moveSteps = 2;
                action = nextAction;
                direction = nextDirection;
            }
            // A walking actor's delta is moveSteps along its heading. A standing actor only gets
            // its standing row.
            if (action == 1) {
                switch (direction) {
                    case 1: pose = 5; deltaY = -moveSteps; break;
                    case 2: pose = 4; deltaY = moveSteps; break;
                    case 3: pose = 6; deltaX = -moveSteps; break;
                    case 4: pose = 7; deltaX = moveSteps; break;
                }
            } else if (action == 0) {
                switch (direction) {
                    case 1: pose = 1; break;
                    case 2: pose = 0; break;
                    case 3: pose = 2; break;
                    case 4: pose = 3; break;
                }
            }
            if (!hitFlag) {
                // KeyInput's frame counter is shared, so every walking wanderer without a hit mark
                // rolls a new heading on the same frame, once every 80 frames.
                if (action != 0 && KeyInput.getInstance().frameCount % 80 == 0) {
                    nextDirection = randomRange(1, 4);
                    canTurn = false;
                }
                // The pause holds nextAction at 0 while pauseFrames runs from 10 down to 1, which
                // is 10 frames, then resumes walking and refills the counter.
                if (!canTurn) {
                    if (pauseFrames-- > 0) {
                        nextAction = 0;
                    } else {
                        nextAction = 1;
                        canTurn = true;
                        pauseFrames = 10;
                    }
                }
            }
            // Chasing runs after nextDirection was copied, so the heading it picks is used on the
            // next frame.
            if (behavior == 3 || behavior == 4) updateChase();
            // The edge test runs only when the tile test found nothing, because || stops early. A
            // tile hit has already zeroed the delta.
            if (!chasingHero)
                if (checkCollision(true) || keepInBounds()) {
                    nextDirection = randomRange(1, 4);
                    canTurn = false;
                }
            if (deltaX != 0 || deltaY != 0) {
                posX += deltaX;
                posY += deltaY;
                deltaX = 0;
                deltaY = 0;
            }
        }
        // Behaviors 1 and 4 always show row 0, whatever movement ran.
        if (behavior == 1) pose = 0;
        if (behavior == 4) pose = 0;
        if (animator != null) {
            // While inBattle is set, the animator is left unchanged.
            if (GameData.getInstance().inBattle) return;
            animator.play(pose);
        }
    }

    /**
     * This mirrors the action of scene.hero and never changes heading. A scripted move
     * counts as walking, except a non-instant push.
     */
    private void updateFollow() {
        action = scene.hero.action;
        if (scene.hero.actionType != 0)
            if (scene.hero.actionType == 3 && !scene.hero.instant) action = 0;
            else action = 1;
        // The row comes from this actor's own direction.
        if (action == 1) {
            switch (direction) {
                case 1: pose = 5; break;
                case 2: pose = 4; break;
                case 3: pose = 6; break;
                case 4: pose = 7; break;
            }
        } else if (action == 0) {
            switch (direction) {
                case 1: pose = 1; break;
                case 2: pose = 0; break;
                case 3: pose = 2; break;
                case 4: pose = 3; break;
            }
        }
        if (animator != null) animator.play(pose);
    }

    /**
     * Builds the trail as a straight line behind the actor, every row 4 px farther back against
     * its heading. For example, with 3 party members and 4 steps per follower it has 9 rows.
     * Facing up from y 100, the rows run 100, 104, 108 and so on.
     */
    public final void initHistory() {
        history = null;
        GameData.getInstance().setStepsPerFollower(4);
        GameData.getInstance();
        // stepsPerFollower is read after setStepsPerFollower(4), so the size matches that value.
        history = new int[(GameData.party.length - 1) * GameData.getInstance().stepsPerFollower + 1][3];
        history[0][0] = posX;
        history[0][1] = posY;
        history[0][2] = direction;
        for (int idx = 1; idx < history.length; idx++) {
            history[idx][0] = history[idx - 1][0];
            history[idx][1] = history[idx - 1][1];
            history[idx][2] = history[idx - 1][2];
            switch (direction) {
                case 1: history[idx][1] = (short)(history[idx - 1][1] + 4); break;
                case 2: history[idx][1] = (short)(history[idx - 1][1] - 4); break;
                case 3: history[idx][0] = (short)(history[idx - 1][0] + 4); break;
                case 4: history[idx][0] = (short)(history[idx - 1][0] - 4); break;
            }
        }
    }

    /**
     * Rebuilds the trail for the current party size and keeps only the old newest row. Every later
     * row starts from the current position and heading, with one coordinate set 4 px behind the
     * row before it. For example, facing up at posX 50 with row 0 at (50,60), the rows become
     * (50,64), (50,68) and so on.
     */
    public final void updateHistory() {
        GameData.getInstance().setStepsPerFollower(4);
        GameData.getInstance();
        int[][] copy;
        (copy = new int[(GameData.party.length - 1) * GameData.getInstance().stepsPerFollower + 1][3])[0][0] = history[0][0];
        copy[0][1] = history[0][1];
        copy[0][2] = history[0][2];
        for (int idx = 1; idx < copy.length; idx++) {
            copy[idx][0] = posX;
            copy[idx][1] = posY;
            copy[idx][2] = direction;
            switch (direction) {
                case 1: copy[idx][1] = (short)(copy[idx - 1][1] + 4); break;
                case 2: copy[idx][1] = (short)(copy[idx - 1][1] - 4); break;
                case 3: copy[idx][0] = (short)(copy[idx - 1][0] + 4); break;
                case 4: copy[idx][0] = (short)(copy[idx - 1][0] - 4); break;
            }
        }
        history = null;
        history = copy;
    }

    /**
     * Shifts the trail back one row, dropping the oldest, and stores the current position as the
     * newest row, then calls updateParty. It runs only while the hero walks. Under normal control
     * it also needs a nonzero pending delta, so a blocked step adds nothing. During a scripted
     * move the position changes directly, so each walking frame is recorded.
     */
    private void recordTrail() {
        if (scene.hero.actionType == 0) {
            GameData.getInstance();
            if (GameData.party[GameData.getInstance().heroIndex].deltaX == 0) {
                GameData.getInstance();
                if (GameData.party[GameData.getInstance().heroIndex].deltaY == 0) return;
            }
        }
        GameData.getInstance();
        if (GameData.party[GameData.getInstance().heroIndex].action != 1) return;
        if (history == null) return;
        // The shift runs from the end toward row 0, so no row is overwritten before it is copied.
        for (int idx = history.length - 1; idx > 0; idx--) {
            history[idx][0] = history[idx - 1][0];
            history[idx][1] = history[idx - 1][1];
            history[idx][2] = history[idx - 1][2];
        }
        history[0][0] = posX;
        history[0][1] = posY;
        history[0][2] = direction;
        GameData.getInstance().updateParty();
    }

    /**
     * Prepares a target move for runAction. Only actionKind is set, so the caller must also put
     * the actor in mode 4. updateMotion reads actionType, which this leaves unchanged.
     */
    public final void setMoveTarget(int targetX, int targetY, int targetHeading, int stepPixels) {
        this.targetPosX = targetX;
        this.targetPosY = targetY;
        this.targetHeading = targetHeading;
        this.stepPixels = stepPixels;
        actionKind = 2;
    }

    /**
     * Stores push parameters for updateMotion's actionType 3. It neither selects that actionType
     * nor resets actionProgress.
     */
    public final void setPush(int moveHeading, int moveLimit, int stepPixels, int pushDirection, boolean instant) {
        this.moveHeading = moveHeading;
        this.moveLimit = moveLimit;
        this.stepPixels = stepPixels;
        this.pushDirection = (byte) pushDirection;
        this.instant = instant;
    }

    /**
     * The arrays are kept, not copied. pathStep is not reset here, only when a path finishes.
     */
    public final void setPath(int[] pathDirs, int[] pathLimits, int stepPixels) {
        this.pathDirs = pathDirs;
        this.pathLimits = pathLimits;
        this.stepPixels = stepPixels;
        actionKind = 1;
    }

    /**
     * Runs each frame for mode 4 and moves the position directly, with no bounds or collision
     * checks. When the move ends it advances the script counter, returns the actor to mode 1 and
     * clears its hit mark.
     */
    private void runAction(int move) {
        switch (move) {
            case 1:
                direction = pathDirs[pathStep];
                switch (direction) {
                    case 1:
                        if (posY > pathLimits[pathStep]) {
                            action = 1;
                            posY -= stepPixels;
                            break;
                        }
                        posY = pathLimits[pathStep];
                        pathStep++;
                        break;
                    case 2:
                        if (posY < pathLimits[pathStep]) {
                            action = 1;
                            posY += stepPixels;
                            break;
                        }
                        posY = pathLimits[pathStep];
                        pathStep++;
                        break;
                    case 3:
                        if (posX > pathLimits[pathStep]) {
                            action = 1;
                            posX -= stepPixels;
                            break;
                        }
                        posX = pathLimits[pathStep];
                        pathStep++;
                        break;
                    case 4:
                        if (posX < pathLimits[pathStep]) {
                            action = 1;
                            posX += stepPixels;
                            break;
                        }
                        posX = pathLimits[pathStep];
                        pathStep++;
                        break;
                }
                // The path is done once pathStep passes the last leg. pathStep - 1 is then that
                // last leg.
                if (pathStep > pathDirs.length - 1) {
                    action = 0;
                    script.counter++;
                    mode = 1;
                    hitFlag = false;
                    // A behavior-2 actor resumes wandering. Others stay standing, facing the
                    // heading of the last leg.
                    if (behavior == 2) nextAction = 1;
                    else {
                        nextAction = 0;
                        direction = pathDirs[pathStep - 1];
                    }
                    pathStep = 0;
                    GameData.getInstance().npcFollowingPath = false;
                    break;
                }
                break;
            case 2:
                // Arrival is checked before stepping, so it is noticed on the call after the last
                // step. For example, with a step of 4 from (0,0) to (0,8), y becomes 4, then 8,
                // and the third call finishes.
                if (posX == targetPosX && posY == targetPosY) {
                    action = 0;
                    direction = targetHeading;
                    script.counter++;
                    mode = 1;
                    hitFlag = false;
                    if (behavior == 2) nextAction = 1;
                    else nextAction = 0;
                    pathStep = 0;
                    GameData.getInstance().npcMovingToTarget = false;
                    break;
                }
                // x is brought to the target first. Once x matches, y steps in the same call, and
                // action becomes 1 only on a call that moves.
                if (posX < targetPosX) {
                    action = 1;
                    direction = 4;
                    posX += stepPixels;
                    if (posX >= targetPosX) posX = targetPosX;
                }
                if (posX == targetPosX)
                    if (posY < targetPosY) {
                        action = 1;
                        direction = 2;
                        posY += stepPixels;
                        if (posY >= targetPosY) posY = targetPosY;
                    }
                if (posX > targetPosX) {
                    action = 1;
                    direction = 3;
                    posX -= stepPixels;
                    if (posX <= targetPosX) posX = targetPosX;
                }
                if (posX == targetPosX)
                    if (posY > targetPosY) {
                        action = 1;
                        direction = 1;
                        posY -= stepPixels;
                        if (posY <= targetPosY) posY = targetPosY;
                    }
                break;
        }
        // The pose row follows the action and direction left by the step.
        updateSprite();
    }
}
