/*
 * Runs event scripts one opcode at a time through a single shared instance. load picks the script
 * that step and update read from, so it must come before step. step starts a run for an event and
 * indexes its label opcodes. Each update call then either polls checkWait until the current
 * opcode's game condition has cleared, or fetches and executes the next opcode. The waiting flag
 * switches between the two. Script variables are kept across runs. A run ends when pc reaches the
 * reader's position, or when an opcode clears running itself.
 */
package unnamed;

public final class ScriptRunner {

    /**
     * Built eagerly, so getInstance never returns null.
     */
    private static ScriptRunner instance = new ScriptRunner();
    /**
     * Replaced by load. step, indexLabels and update all read through it, so calling step before
     * any load fails on the null reader.
     */
    private ScriptReader reader;
    /**
     * Opcodes 36, 39, 40, 45 and 46 index these 256 shorts with script arguments. An index above
     * 255 throws ArrayIndexOutOfBoundsException.
     */
    public short[] variables;
    /**
     * While true, step refuses to start another run and returns -1.
     */
    public boolean running;
    /**
     * True means update may fetch the next opcode. False means the current opcode is still
     * blocking, and update calls checkWait instead.
     */
    public boolean waiting;
    /**
     * Set by opcode 49. While set, update reads the opcode from argument countLimit and does not
     * advance pc.
     */
    public boolean counting;
    /**
     * Once counter reaches a nonzero countLimit, update ends the count loop and resets counter to
     * 0. It is not increased in this class.
     */
    public int counter;
    /**
     * The last fetched opcode, which checkWait switches on. step sets it to -1.
     */
    public int opcode;
    /**
     * Counts the commands consumed in this run. The run ends when it equals reader.readPosition().
     */
    public int pc;
    /**
     * Nonzero means the next fetch jumps to this position and then zeroes it. Because 0 means no
     * jump, position 0 can never be a jump target.
     */
    private int jumpTarget;
    /**
     * Set by opcode 53 and counted down by checkWait.
     */
    private int waitFrames;
    // script positions of the label opcodes (54-58)
    public byte[] labelKeys;
    // label opcode found at the matching position
    public byte[] labelValues;
    /**
     * Read as a byte, so an argument of 300 becomes 44. A limit of 0 turns off the loop-end check
     * in update.
     */
    public byte countLimit;

    public static ScriptRunner getInstance() {
        return instance;
    }

    private ScriptRunner() {
        variables = new short[256];
    }

    /**
     * Setting reader to null first drops the old reader before the new one is built.
     */
    public final void load(int scriptId) {
        reader = null;
        reader = new ScriptReader(scriptId);
    }

    /**
     * Gives a fresh all-zero array, clearing every variable at once.
     */
    public final void resetVariables() {
        variables = null;
        variables = new short[256];
    }

    /**
     * Returns -1 while a run is active and 0 when the event has no script. Otherwise it
     * returns the script's command count, which also sets how many positions indexLabels scans. Key
     * input is locked and cleared for the whole run.
     */
    public final int step(int eventId) {
        if (running) {
            return -1;
        }
        opcode = -1;
        // The value at position eventId is taken as the command count.
        int commandCount = reader.opcodeAt(eventId);
        if (commandCount <= 0) {
            return 0;
        }
        pc = 0;
        running = true;
        // waiting starts true, so the first update fetches an opcode instead of calling checkWait.
        waiting = true;
        KeyInput.getInstance().locked = true;
        KeyInput.getInstance().clearKeys();
        // Labels are indexed before the first fetch, so opcodes 46, 63 and 71 can resolve them.
        indexLabels(commandCount);
        return commandCount;
    }

    /**
     * Records the position and opcode of every label opcode (54-58) in the first commandCount
     * positions. The tables hold five entries, so a script may hold at most five labels; a sixth
     * throws ArrayIndexOutOfBoundsException.
     */
    private void indexLabels(int commandCount) {
        // Allocated only when null. update nulls them at the normal end of a run. When a run ends
        // through an opcode that only clears running, the old tables stay, and the next run
        // overwrites entries from index 0 on.
        if (labelKeys == null) {
            labelKeys = new byte[5];
            labelValues = new byte[5];
            for (int i = 0; i < 5; i++) {
                labelKeys[i] = -1;
                labelValues[i] = -1;
            }
        }
        int labelCount = 0;
        for (byte position = 0; position < commandCount; position++) {
            // Each branch stores the position and the label opcode itself. Label opcode 56 at
            // position 9 gives key 9, value 56, so scripts name a label by its opcode number.
            if (reader.opcodeAt(position) == 54) {
                labelKeys[labelCount] = position;
                labelValues[labelCount] = (byte) reader.opcodeAt(position);
                labelCount += 1;
            } else if (reader.opcodeAt(position) == 55) {
                labelKeys[labelCount] = position;
                labelValues[labelCount] = (byte) reader.opcodeAt(position);
                labelCount += 1;
            } else if (reader.opcodeAt(position) == 56) {
                labelKeys[labelCount] = position;
                labelValues[labelCount] = (byte) reader.opcodeAt(position);
                labelCount += 1;
            } else if (reader.opcodeAt(position) == 57) {
                labelKeys[labelCount] = position;
                labelValues[labelCount] = (byte) reader.opcodeAt(position);
                labelCount += 1;
            } else if (reader.opcodeAt(position) == 58) {
                labelKeys[labelCount] = position;
                labelValues[labelCount] = (byte) reader.opcodeAt(position);
                labelCount += 1;
            }
        }
    }

    // Decides whether the current opcode has finished and the next one may run.
    private void checkWait() {
        GameData game = GameData.getInstance();
        // A case that returns leaves waiting false, so the next update polls again. A case that
        // breaks falls through to waiting = true, and the next opcode runs.
        switch (opcode) {
            // Holds while the dialog from opcode 4 is still active.
            case 4:
                if (!game.scene.hud.talkActive) {
                    break;
                }
                return;
            // Holds for the battle started by opcode 5.
            case 5:
                if (!GameData.getInstance().inBattle) {
                    break;
                }
                return;
            // Holds until the toast from opcode 10 has been cleared.
            case 10:
                if (game.scene.toastLines == null) {
                    break;
                }
                return;
            // Holds while the path from opcode 14 or the move from opcode 15 is still under way.
            case 14:
                if (!GameData.getInstance().npcFollowingPath) {
                    break;
                }
                return;
            case 15:
                if (!GameData.getInstance().npcMovingToTarget) {
                    break;
                }
                return;
            // Once a choice is made, the chosen value becomes the jump for the next fetch.
            case 17:
                if (game.scene.hud.choiceMade) {
                    jumpTarget = game.scene.hud.chosenValue;
                    break;
                }
                return;
            case 20:
                if (game.scene.toastLines == null) {
                    // Once the text is gone the run ends instead of continuing: running is
                    // cleared, showEnding picks the ending story, and move mode 3 takes
                    // over.
                    waiting = true;
                    running = false;
                    game.showEnding = true;
                    game.setMoveMode((byte) 3);
                    return;
                }
                return;
            case 23:
                if (game.scene.toastLines == null) {
                    break;
                }
                return;
            case 25:
                if (!game.shopOpen) {
                    // Ends the run once the shop opened by opcode 25 has closed.
                    waiting = true;
                    running = false;
                    return;
                }
                return;
            case 31:
                if (!game.scene.hasNpcSpeech)
                {
                    break;
                }
                return;
            case 32:
                if (game.scene.toastLines == null) {
                    break;
                }
                return;
            case 33:
                return;
            case 34:
                if (!game.isEnding) {
                    break;
                }
                return;
            // Opcode 49 leaves waiting false. This poll sets it, so the count loop starts one
            // update later.
            case 49:
                waiting = true;
                return;
            case 50:
                if (!GameData.getInstance().heroFollowingPath) {
                    break;
                }
                return;
            case 51:
                if (!GameData.getInstance().heroMovingToTarget) {
                    break;
                }
                return;
            // With waitFrames 3, three polls count down to 0 and return, and the fourth poll
            // breaks. The opcode therefore holds for three polls.
            case 53:
                if (waitFrames > 0) {
                    --waitFrames;
                } else {
                    waitFrames = 0;
                    break;
                }
                return;
            // Holds while the push from opcode 60 runs.
            case 60:
                if (!GameData.getInstance().heroPushing) {
                    break;
                }
                return;
            // Holds until the scene movement started by opcode 64 has finished.
            case 64:
                if (!game.scene.moving) {
                    break;
                }
                return;
            case 65:
                if (!game.scene.movingToTarget) {
                    // Clears the savePending flag set by opcode 64 once the pan back to the hero has
                    // finished.
                    game.scene.savePending = false;
                    break;
                }
                return;
            // When the fade text from opcode 67 ends, the dialog text is cleared before the script
            // continues.
            case 67:
                if (!game.fadeTextShowing) {
                    game.scene.clearDialogText();
                    break;
                }
                return;
            // Holds while the vibrate state set by opcode 70 is on.
            case 70:
                if (!GameData.getInstance().vibrateOn) {
                    break;
                }
                return;
            // Opcodes with no completion condition are released on their first poll.
            default:
                break;
        }
        waiting = true;
    }

    public final void update() {
        if (!running) {
            return;
        }
        // The current opcode is still blocking, so only its condition is checked this call.
        if (!waiting) {
            checkWait();
            return;
        }
        KeyInput input = KeyInput.getInstance();
        GameData game = GameData.getInstance();
        // At the end of a run, keys are unlocked and the label tables dropped. This is the only
        // place they are nulled.
        if (pc == reader.readPosition()) {
            input.locked = false;
            labelKeys = null;
            labelValues = null;
            running = false;
            waiting = true;
            return;
        }

        // Count-loop end: counting stops, pc jumps ahead by countLimit in one step, and the reader
        // rewinds. With countLimit 3, pc grows by 3 here.
        if (counter >= countLimit && countLimit != 0) {
            counting = false;
            waiting = true;
            pc += countLimit;
            counter = 0;
            reader.rewind();
        }

        // Fetch order is a pending jump first, then the count-loop argument, then the next
        // sequential opcode.
        if (jumpTarget != 0) {
            opcode = reader.jumpTo(jumpTarget);
            pc = jumpTarget;
            jumpTarget = 0;
        } else if (counting) {
            opcode = reader.readInt(countLimit);
        } else {
            opcode = reader.nextOpcode();
        }
        // Cleared by default. Blocking opcodes return with it false, so checkWait releases them.
        // The other opcodes set it back before returning, or break to the assignment at the end.
        waiting = false;

        // In count mode pc stays put; the loop end adds countLimit instead.
        if (!counting) {
            pc++;
        }

        switch (opcode) {
            // Returns with waiting false, and checkWait's default case releases it on the next
            // poll.
            case -1:
                return;
            // Places the hero from arguments 1 to 3, resets its history and updates the party.
            // Failures are printed and the script continues.
            case 3: {
                int heroX = reader.readInt(1);
                int heroY = reader.readInt(2);
                int heroDirection = reader.readInt(3);
                try {
                    game.hero.posX = heroX;
                    game.hero.posY = heroY;
                    game.hero.direction = heroDirection;
                    game.hero.initHistory();
                    game.updateParty();
                } catch (Exception error) {
                    error.printStackTrace();
                }
                waiting = true;
                return;
            }
            // Keys are unlocked so the player can work the dialog. checkWait holds while it is
            // active.
            case 4:
                input.locked = false;
                game.scene.hud.showDialog(reader.readInt(0), reader.readString(1), reader.readBoolean(2));
                return;
            case 5:
                // Starts an encounter only when none is pending. checkWait then holds until
                // inBattle is false. Enemy ids are read from argument 1 onward, one per enemy.
                if (!GameData.getInstance().inBattle) {

                    int count = reader.readInt(0);

                    // The encounter list is replaced by count freshly loaded enemies. inBattle is
                    // set last.
                    game.noEscape = reader.readBoolean(4);
                    game.enemies = new Enemy[count];
                    for (int i = 0; i < count; i++) {
                        game.enemies[i] = GameData.getInstance().loadEnemy(reader.readInt(1 + i));
                    }
                    game.inBattle = true;
                    return;
                }
                return;
            case 6: {
                int unitId = reader.readInt(0);
                // Hides only the first matching actor whose mode is not 0 or 3, but hides every
                // matching enemy-group member. Exceptions are printed and the script continues.
                try {

                    int count = game.scene.sprites.length;

                    for (int i = 0; i < count; i++) {

                        Actor actor = game.scene.sprites[i];
                        if ((actor.mode == 0 || actor.mode == 3)
                                || actor.bounds.id != unitId) {
                            continue;
                        }
                        actor.visible = false;
                        break;
                    }

                    // Every trigger with the id is switched off, not only the first.
                    count = game.scene.map.triggers.length;

                    for (int i = 0; i < count; i++) {
                        Rect trigger = game.scene.map.triggers[i];
                        if (trigger.id == unitId) {
                            trigger.flag = false;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                waiting = true;
                return;
            }
            // Grants amount of an item through loadItem and continues at once.
            case 7: {
                int itemId = reader.readInt(0);
                int amount = reader.readInt(1);

                game.loadItem(itemId, amount, true);
                waiting = true;
                return;
            }
            // Grants equipment and continues at once.
            case 8: {
                int equip = reader.readInt(0);

                game.loadEquip(equip, true);
                waiting = true;
                return;
            }
            // Shows a toast. checkWait holds until toastLines is null.
            case 10:
                game.scene.showToast(reader.readString(0));
                return;
            // Map warp: the scene is cleared, the scene id and hero position set, move mode 4
            // entered and shaking stopped. The run is stopped here without update's end-of-run
            // step, so the keys are not unlocked and the label tables are kept.
            case 12: {
                game.clearScene();
                int mapId = reader.readInt(0);
                game.scene.sceneId = mapId;
                int warpX = reader.readInt(1);
                int warpY = reader.readInt(2);
                int warpDir = reader.readInt(3);
                game.hero.posX = warpX;
                game.hero.posY = warpY;
                game.hero.direction = warpDir;
                game.setMoveMode((byte) 4);
                game.scene.shaking = false;
                waiting = true;
                running = false;
                return;
            }
            // Turns the first matching active actor to the given direction and resets its frame.
            case 13: {
                int actorId = reader.readInt(0);
                int direction = reader.readInt(1);
                int actorCount = game.scene.sprites.length;

                for (int i = 0; i < actorCount; i++) {

                    Actor member = game.scene.sprites[i];
                    if ((member.mode == 0 || member.mode == 3)
                            || member.bounds.id != actorId) {
                        continue;
                    }

                    member.frame = 0;
                    member.direction = direction;
                    break;
                }
                waiting = true;
                return;
            }
            case 14: {
                int actorId = reader.readInt(0);
                int segmentCount = reader.readInt(1);
                int[] pathDirs = new int[segmentCount];
                int[] pathLimits = new int[segmentCount];

                // Path segments are read as direction, limit pairs: with segmentCount = 2 they come
                // from arguments 2,3 and 4,5.
                for (int i = 0; i < segmentCount; i++) {
                    pathDirs[i] = reader.readInt(2 + i * 2);
                    pathLimits[i] = reader.readInt(3 + i * 2);
                }
                // npcFollowingPath is set on every loop pass, so it is true whenever at least one
                // actor exists, matched or not.
                int actorCount = game.scene.sprites.length;
                for (int i = 0; i < actorCount; i++) {

                    Actor member = game.scene.sprites[i];
                    if ((member.mode == 0 || member.mode == 3)
                            || member.bounds.id != actorId) {
                        GameData.getInstance().npcFollowingPath = true;
                        continue;
                    }
                    // Set for the moving actor too, so the run waits even when it is the first
                    // in the list.
                    GameData.getInstance().npcFollowingPath = true;
                    member.mode = 4;
                    member.setPath(pathDirs, pathLimits, 4);
                    break;
                }

                // Inside a count loop the move does not block. Otherwise checkWait holds until
                // npcFollowingPath is false.
                if (counting) {
                    waiting = true;
                    return;
                }
                return;
            }
            case 15: {
                int actorId = reader.readInt(0);
                int x = reader.readInt(1);
                int y = reader.readInt(2);
                int speed = reader.readInt(3);
                int direction = reader.readInt(4);
                int actorCount = game.scene.sprites.length;
                for (int i = 0; i < actorCount; i++) {

                    Actor member = game.scene.sprites[i];
                    if ((member.mode == 0 || member.mode == 3)
                            || member.bounds.id != actorId) {
                        continue;
                    }
                    member.mode = 4;
                    member.walking = true;
                    // setMoveTarget takes direction before speed, unlike the order of the script
                    // arguments.
                    member.setMoveTarget(x, y, direction, speed);
                    break;
                }
                // Set even when no actor matches, so checkWait holds until npcMovingToTarget is
                // false.
                GameData.getInstance().npcMovingToTarget = true;
                if (counting) {
                    waiting = true;
                    return;
                }
                return;
            }
            // Keys are unlocked for the choice. With numChoices 2, the texts come from arguments 1
            // and 3 and the jump values from 2 and 4. The run blocks until checkWait sees
            // choiceMade.
            case 17: {
                input.locked = false;
                final int numChoices = reader.readInt(0);
                final String[] strings = new String[numChoices];
                final int[] gotos = new int[numChoices];
                for (int i = 0; i < numChoices; i++) {
                    strings[i] = reader.readString((i * 2) + 1);
                    gotos[i] = reader.readInt((i * 2) + 2);
                }
                game.scene.hud.showChoices(strings, numChoices, jumpTarget, gotos);

                return;
            }
            case 18: {
                int itemId = reader.readInt(0);
                int amount = reader.readInt(1);

                for (int i = 0; i < game.itemBag.size(); i++) {
                    if (((ItemInfo) game.itemBag.elementAt(i)).id == itemId) {
                        // count is the amount held: count 5 minus amount 2 leaves 3, while
                        // an amount of 5 or more removes the entry.
                        if (amount >= ((ItemInfo) game.itemBag.elementAt(i)).count) {
                            game.itemBag.removeElementAt(i);
                        } else {
                            ((ItemInfo) game.itemBag.elementAt(i)).count -= amount;
                        }
                    }
                }
                waiting = true;
                return;
            }
            // Setting pc to the read position makes the next update end the run through the normal
            // end-of-run step.
            case 19:
                pc = reader.readPosition();
                waiting = true;
                return;
            // Shows a fixed message. checkWait case 20 then ends the run and starts the ending.
            case 20:
                game.scene.showToast("故事就到这里...");
                return;
            // Starts screen shaking for the time in argument 0. Opcode 22 stops it.
            case 21:
                game.scene.shaking = true;
                game.scene.shakeTime = reader.readInt(0);
                waiting = true;
                return;
            case 22:
                game.scene.shaking = false;
                waiting = true;
                return;
            case 23: {
                Actor member = GameData.getInstance().loadRole(reader.readInt(0));

                member.joined = true;
                // The role is added to the party before the scene's actor array is grown.
                game.addActor(member);

                // The actor array grows by one. The new slot takes the last entry of
                // GameData.party, not member itself.
                Actor[] list = (new Actor[game.scene.sprites.length + 1]);

                System.arraycopy(game.scene.sprites, 0, list, 0,
                        game.scene.sprites.length);
                game.scene.sprites = list;
                game.scene.sprites[game.scene.sprites.length - 1] =
                        GameData.party[GameData.party.length - 1];

                waiting = true;
                return;
            }
            case 24: {
                int roleId = reader.readInt(0);
                int actorId = reader.readInt(1);
                int x = 0;
                int y = 0;
                int direction = 0;
                // If no role matches, the actor is placed at 0, 0 facing 0. Unlike the other
                // lookups, this one does not skip mode 0 and 3 actors.
                for (int i = 0; i < GameData.party.length; i++) {
                    if (GameData.party[i].id == roleId) {
                        x = GameData.party[i].posX;
                        y = GameData.party[i].posY;
                        direction = GameData.party[i].direction;
                        break;
                    }
                }
                int actorCount = game.scene.sprites.length;
                for (int i = 0; i < actorCount; i++) {
                    Actor member = game.scene.sprites[i];
                    if (member.bounds.id != actorId) {
                        continue;
                    }
                    member.posX = x;
                    member.posY = y;
                    member.direction = direction;
                    member.visible = true;
                    break;
                }
                // The role is removed from the party only after its position was copied to the
                // scene actor.
                game.removeActor(roleId);
                waiting = true;
                return;
            }
            // Switches to screen 8, loads the shop from argument 0 and stops the run, leaving
            // waiting false.
            case 25: {
                input.stateManager.setScreen(8);
                ShopScreen screen = (ShopScreen) input.stateManager.getCurrentScreen();
                screen.param = reader.readInt(0);
                game.shopOpen = true;
                game.loadShop(screen.param);
                screen.load();
                running = false;
                return;
            }
            case 31: {
                String name = reader.readString(0);
                int x = reader.readInt(1);

                int y = reader.readInt(2);

                int frames = reader.readInt(3);

                game.scene.showNpc(name, x, y, frames);
                game.scene.hasNpcSpeech = true;
                // A frames value of -1 does not wait for the message. Any other value holds until
                // scene.hasNpcSpeech is false.
                if (frames == -1) {
                    waiting = true;
                }

                return;
            }
            // Shows a fixed message and holds until the toast clears.
            case 32:
                game.scene.showToast("全体休息ing");
                return;
            // Makes the first matching active actor visible again.
            case 33: {
                int actorId = reader.readInt(0);
                int actorCount = game.scene.sprites.length;

                for (int i = 0; i < actorCount; i++) {

                    Actor member = game.scene.sprites[i];
                    if ((member.mode == 0 || member.mode == 3)
                            || member.bounds.id != actorId) {
                        continue;
                    }

                    member.visible = true;
                    break;
                }
                waiting = true;
                return;
            }
            // Keys are unlocked, the ending flag set and the record list popup opened. checkWait
            // holds while isEnding is true.
            case 34:
                input.locked = false;
                game.isEnding = true;
                game.scene.popup = new RecordListMenu();
                return;
            // Does nothing. checkWait's default case releases it on the next poll.
            case 35:
                return;
            case 36:
                // jump when two variables differ
                if (reader.readInt(0) == 1) {
                    // Runs only when argument 0 is 1, and only compare mode 1 can jump. The target
                    // is a raw position, not a label.
                    int varIndex = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int otherIndex = reader.readInt(3);
                    int target = reader.readInt(4);
                    switch (compare) {
                        case 1:
                            if (variables[varIndex] != variables[otherIndex]) {
                                jumpTarget = target;
                            }
                            break;
                        default:
                            break;
                    }
                }
                waiting = true;
                return;
            // The value is narrowed to short: 70000 is stored as 4464. break reaches the waiting =
            // true at the end.
            case 39: {
                variables[reader.readInt(0)] = (short) reader.readInt(1);
                break;
            }
            // Compound assignment narrows the sum to short, so 32767 plus 1 wraps to -32768.
            case 40: {
                variables[reader.readInt(0)] += reader.readInt(1);
                break;
            }
            case 45:
                // jump when a variable differs from a constant
                if (reader.readInt(0) == 1) {
                    int varIndex = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int value = reader.readInt(3);
                    // As in opcode 36, the target is a raw position.
                    int target = reader.readInt(4);
                    switch (compare) {
                        case 1:
                            if (variables[varIndex] != value) {
                                jumpTarget = target;
                            }
                            break;
                        default:
                            break;
                    }
                }
                waiting = true;
                return;
            case 46:
                // compare a variable with a constant and jump to a label
                if (reader.readInt(0) == 1) {
                    int varIndex = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int value = reader.readInt(3);
                    int label = reader.readInt(4);
                    // key stays 0 when no label matches, and 0 means no jump in update. If the
                    // same label opcode appears twice, the last entry wins. Modes 1 to 6 test not
                    // equal, equal, at least, greater, at most and less. With variable 4, value 5
                    // and mode 6, the script jumps.
                    byte key = 0;
                    for (int i = 0; i < labelValues.length; i++) {
                        if (labelValues[i] == label) {
                            key = labelKeys[i];
                        }
                    }
                    switch (compare) {
                        case 1:
                            if (variables[varIndex] != value) {
                                jumpTarget = key;
                            }
                            break;
                        case 2:
                            if (variables[varIndex] == value) {
                                jumpTarget = key;
                            }
                            break;
                        case 3:
                            if (variables[varIndex] >= value) {
                                jumpTarget = key;
                            }
                            break;
                        case 4:
                            if (variables[varIndex] > value) {
                                jumpTarget = key;
                            }
                            break;
                        case 5:
                            if (variables[varIndex] <= value) {
                                jumpTarget = key;
                            }
                            break;
                        case 6:
                            System.out.println("aaaaaaaaaa   " + variables[varIndex]);
                            System.out.println("bbbbbbbbbb   " + value);
                            if (variables[varIndex] < value) {
                                jumpTarget = key;
                            }
                            break;
                        default:
                            break;
                    }
                }
                waiting = true;
                return;
            // Puts the first matching active actor into mode 5 and starts its animation.
            case 47: {
                int actorId = reader.readInt(0);
                int actorCount = game.scene.sprites.length;

                for (int i = 0; i < actorCount; i++) {

                    Actor member = game.scene.sprites[i];
                    if ((member.mode == 0 || member.mode == 3)
                            || member.bounds.id != actorId) {
                        continue;
                    }
                    member.mode = 5;
                    member.animator.play(0, 1);
                    break;
                }
                waiting = true;
                return;
            }
            // Grants a spell through loadMagic.
            case 48: {
                int magicId = reader.readInt(0);
                int amount = reader.readInt(1);
                GameData.getInstance().loadMagic(magicId, amount, true);
                waiting = true;
                return;
            }
            // Enters count mode. waiting stays false, so checkWait case 49 releases it on the next
            // poll.
            case 49:
                counting = true;
                countLimit = (byte) reader.readInt(0);
                return;
            // Hero path: direction and limit pairs come from arguments 1,2 then 3,4. checkWait
            // holds while heroFollowingPath is true.
            case 50: {
                int segmentCount = reader.readInt(0);
                int[] pathDirs = new int[segmentCount];
                int[] pathLimits = new int[segmentCount];
                for (int t = 0; t < segmentCount; t++) {
                    pathDirs[t] = reader.readInt(1 + t * 2);
                    pathLimits[t] = reader.readInt(2 + t * 2);
                }
                game.scene.hero.actionType = 1;
                game.scene.hero.frame = 1;
                game.scene.hero.setPath(pathDirs, pathLimits, 4);
                GameData.getInstance().heroFollowingPath = true;
                return;
            }
            // Hero move to a target, passing direction before speed as in opcode 15. checkWait
            // holds while heroMovingToTarget is true.
            case 51: {
                int x = reader.readInt(0);
                int y = reader.readInt(1);
                int speed = reader.readInt(2);
                int direction = reader.readInt(3);

                game.scene.hero.actionType = 2;
                game.scene.hero.setMoveTarget(x, y, direction, speed);
                GameData.getInstance().heroMovingToTarget = true;
                return;
            }
            // Turns the hero. It returns with waiting false, so checkWait's default case releases
            // it on the next poll.
            case 52: {
                int direction = reader.readInt(0);
                game.scene.hero.direction = direction;
                return;
            }
            // Sets the countdown that checkWait case 53 works through.
            case 53:
                waitFrames = reader.readInt(0);
                return;
            // Label markers only release the script. Opcode 58 breaks to the same final waiting =
            // true.
            case 54:
                waiting = true;
                return;
            case 55:
                waiting = true;
                return;
            case 56:
                waiting = true;
                return;
            case 57:
                waiting = true;
                return;
            case 58:
                break;
            // Grants a weapon through loadWeapon.
            case 59: {
                int weaponId = reader.readInt(0);
                GameData.getInstance().loadWeapon(weaponId, true);
                waiting = true;
                return;
            }
            // Starts a hero push. checkWait holds while heroPushing is true.
            case 60: {
                int heading = reader.readInt(0);
                int limit = reader.readInt(1);
                int speed = reader.readInt(2);
                int pushDirection = reader.readInt(3);
                boolean instant = reader.readBoolean(4);

                game.scene.hero.actionType = 3;
                game.scene.hero.setPush(heading, limit, speed, pushDirection, instant);
                GameData.getInstance().heroPushing = true;
                return;
            }
            // Opcodes 61 and 62 add and remove a mission by the id in argument 0.
            case 61: {
                int missionId = reader.readInt(0);
                GameData.getInstance().loadMission(missionId);
                waiting = true;
                return;
            }
            case 62:
                GameData.getInstance().removeMission(reader.readInt(0));
                waiting = true;
                return;
            // Both labels are resolved through the label tables, and an unmatched label gives key
            // 0.
            case 63: {
                int yesLabel = reader.readInt(0);
                int noLabel = reader.readInt(1);
                byte yesKey = 0;
                byte noKey = 0;
                for (int i = 0; i < labelValues.length; i++) {
                    if (labelValues[i] == yesLabel) {
                        yesKey = labelKeys[i];
                    }
                    if (labelValues[i] == noLabel) {
                        noKey = labelKeys[i];
                    }
                }
                // On success the jump is recorded, the flag reset and the run stopped.
                if (game.scene.dialog.succeeded) {
                    jumpTarget = yesKey;
                    game.scene.dialog.succeeded = false;
                    running = false;
                    waiting = true;
                    return;
                }
                // Cancel continues without jumping, and when neither flag is set the script jumps
                // to the no label. failed is reset in both cases.
                if (game.scene.dialog.failed) {
                    waiting = true;
                } else {
                    jumpTarget = noKey;
                    waiting = true;
                }
                game.scene.dialog.failed = false;
                return;
            }
            // Starts a scene movement to the target and marks savePending. checkWait holds while
            // the scene is moving.
            case 64: {
                int targetX = reader.readInt(0);
                int targetY = reader.readInt(1);
                game.scene.moving = true;
                game.scene.savePending = true;
                game.scene.setTarget(targetX, targetY, 6);
                return;
            }
            // checkWait holds until movingToTarget clears, then resets savePending.
            case 65:
                game.scene.movingToTarget = true;
                return;
            case 66:
                GameData.getInstance().isCleared = true;
                waiting = true;
                return;
            // Shows fading text. checkWait holds while fadeTextShowing is true, then clears the
            // text.
            case 67: {
                final String text = reader.readString(0);

                game.scene.setDialogText(text);
                game.fadeTextShowing = true;
                return;
            }
            // Weather 0 adds a snow backdrop and 1 a rain effect. Any other value changes nothing.
            case 68: {
                int weather = reader.readInt(0);
                if (weather == 0) {
                    game.scene.hasBackdrop = true;
                    game.scene.backdrop = new SnowEffect(240, 320);
                } else if (weather == 1) {
                    game.scene.hasEffect = true;
                    game.scene.effect = new Rain();
                }
                waiting = true;
                return;
            }
            // Turns off both the backdrop and the effect.
            case 69:
                game.scene.hasBackdrop = false;
                game.scene.hasEffect = false;
                waiting = true;
                return;
            // When music is off, keys are unlocked, an SMS dialog opened and vibrateOn set, and
            // checkWait holds until vibrateOn is false. When music is on, the script continues at
            // once.
            case 70:
                if (!game.musicOn) {

                    input.locked = false;
                    game.scene.dialog = new SmsDialog();
                    game.vibrateOn = true;
                    return;
                }

                waiting = true;
                return;
            // Jumps to the label only when music is off. An unmatched label gives key 0, so no
            // jump happens.
            case 71: {
                int label = reader.readInt(0);
                System.out.println("relseseGoTo1" + label);
                byte key = 0;
                for (int i = 0; i < labelValues.length; i++) {
                    if (labelValues[i] == label) {
                        key = labelKeys[i];
                    }
                }
                if (game.musicOn)
                {
                    waiting = true;
                    return;
                } else
                {
                    jumpTarget = key;
                    waiting = true;
                    return;
                }
            }
            // Unknown opcodes return with waiting false, and checkWait's default case releases
            // them.
            default:
                return;
        }
        // Reached only by the cases that break: 39, 40 and 58.
        waiting = true;
    }
}
