/*
 * Runs one turn-based battle as a Screen. load builds the roster from GameData.party and
 * gameData.enemies, pause turns keys into choices, resume advances the rules and animations each
 * tick, and paint draws the current state. In a round, each standing hero picks an attack, item,
 * spell, flight or the shop in PHASE_MENU. The chosen action animates in PHASE_BATTLE_HERO, and
 * its staged numbers (pendingHp, pending, frame) are committed in PHASE_ACTION_RESULT once the
 * draw methods have cleared the bar and popup flags. When actedCount reaches activeCount, each
 * enemy in monsterOrder acts in turn in PHASE_BATTLE_MONSTER. The index arrays activeHeroes and
 * monsterOrder, their cursors and the per-actor flags on shared Actor and Enemy objects carry the
 * state between these steps, and the battle ends through finishBattle, loseBattle or a payment
 * prompt in PHASE_CONFIRM.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle scene with the party on the right and up to three enemies on the left. phase
 * holds the top-level state (the PHASE_* constants). While phase is PHASE_MENU, subPhase picks the
 * screen: 0 chooses a hero (the one to act, or the target of an item or a heal), 1 chooses an
 * enemy target, 2 is the ring menu, 3 starts a melee attack, 4 tries to flee, 5 is the item list,
 * 6 the shop, 7 the spell list, and 8 starts a spell that needs no target choice. pause
 * reacts to keys, resume advances rules and animations each tick, and paint draws.
 */
public final class BattleScreen implements Screen {
    /**
     * Values of phase. Several places assign phase with the literals 1, 2, 5 and 6 rather than
     * these names; those literals equal PHASE_MENU, PHASE_BATTLE_HERO, PHASE_DEFEAT and
     * PHASE_CONFIRM, so renumbering the constants would separate them.
     */
    private static final byte PHASE_MENU = 1;
    private static final byte PHASE_BATTLE_HERO = 2;
    private static final byte PHASE_BATTLE_MONSTER = 3;
    private static final byte PHASE_RESULT = 4;
    private static final byte PHASE_DEFEAT = 5;
    private static final byte PHASE_CONFIRM = 6;
    private static final byte PHASE_ACTION_RESULT = 7;
    /**
     * One Animation per party slot, with the same index as heroes. resume plays heroStates[i] on
     * heroAnims[i] every tick and drawHeroes draws it, so this array, heroStates and heroPositions
     * all follow the party order.
     */
    private Animation[] heroAnims;
    /**
     * One Animation per enemy slot, indexed like monsters; resume plays monsterStates[i] on it
     * each tick.
     */
    private Animation[] monsterAnims;
    /**
     * The very array GameData.party, assigned rather than copied, so hp, mp, stat and flag changes
     * made during the battle stay on the party afterwards; unload clears the per-battle flags for
     * that reason.
     */
    private Actor[] heroes;
    /**
     * Party indices of the heroes still standing, in ascending order. A knock-out removes an entry
     * and a revive inserts one, and activeCursor indexes this array, so it is reset to 0 whenever
     * the array shrinks.
     */
    private byte[] activeHeroes;
    /**
     * The same array as gameData.enemies. Slain enemies stay in it with dead and later hidden set,
     * so an enemy's slot index never changes during the battle.
     */
    private Enemy[] monsters;
    /**
     * Slots of the living enemies in acting order, starting as 0 to monsterCount - 1. A slain
     * enemy's slot is removed, and monsterTurn indexes this array, not monsters.
     */
    private byte[] monsterOrder;
    /**
     * Resource paths filled by initHeroes and initMonsters and read once, when the Animations are
     * built.
     */
    private String[] heroAnimPaths;
    private String[] monsterAnimPaths;
    private String[] monsterAnimDirs;
    /**
     * The selection marker drawn over the hero or enemy being chosen; resume advances it every
     * fourth tick.
     */
    private Animation cursorAnim;
    private String selectAnimPath;
    private String effectDir;
    /**
     * Home positions {x, y} for a party of three. load points heroPositions at the table that
     * matches the party size. Melee runs then move entries of that table in place and restore them
     * from savedHeroX and savedHeroY.
     */
    private int[][] heroSlots3 = {{178, 166}, {188, 191}, {198, 216}};
    private int[][] heroSlots2 = {{178, 171}, {188, 196}};
    private int[][] heroSlots1 = {{188, 191}};
    /**
     * Animation state per hero, passed to play and draw. The code uses 0 at rest, 7 while running
     * in, 1 or 2 for a normal or doubled melee hit, 3 while casting, 4 while using an item, 5 when
     * struck and 6 while knocked out.
     */
    private byte[] heroStates;
    /**
     * Animation state per enemy slot: 0 at rest, 1 while attacking or casting. Its length of 3
     * matches the largest enemy position table.
     */
    private int[] monsterStates = {0, 0, 0};
    /**
     * Enemy home positions for one, two or three enemies. load selects one table into
     * monsterPositions, and enemy melee runs move its entries in place.
     */
    private int[][] monsterSlots1 = {{35, 181}};
    private int[][] monsterSlots2 = {{35, 176}, {40, 201}};
    private int[][] monsterSlots3 = {{35, 161}, {60, 181}, {40, 201}};
    /**
     * Set by load from the party and enemy array lengths; every per-actor array in this class is
     * sized from them.
     */
    private int heroCount;
    private int monsterCount;
    /**
     * Party index, not an activeHeroes index, of the hero chosen as the target of an item or of a
     * hero-targeted spell.
     */
    private byte heroCursor;
    /**
     * Index into activeHeroes of the hero whose turn it is. During enemy turns it is moved to the
     * random target's position, and the round reset puts it back to 0.
     */
    private byte activeCursor;
    /**
     * Enemy slot targeted by the current hero's melee attack or single-enemy spell.
     */
    private byte monsterCursor;
    /**
     * Party index of the hero that the current enemy acts on; -1 means no target has been drawn
     * yet for this enemy's turn.
     */
    private byte targetIndex = -1;
    /**
     * Number of standing heroes. The hero part of a round ends when actedCount equals it, and when
     * it drops to 0 the revive prompt opens.
     */
    private int activeCount;
    /**
     * Heroes that have acted in this round, including a revived hero; set back to 0 when the last
     * enemy has moved.
     */
    private int actedCount;
    private byte phase = PHASE_MENU;
    /**
     * Enemies slain so far. When it equals monsterCount the battle is won, whichever action did
     * the last kill.
     */
    private byte deadMonsters;
    /**
     * Which PHASE_CONFIRM prompt is open: 0 and 1 come from the shop's two reserved rows, and 2
     * from the whole party falling.
     */
    private byte menuSubPhase;
    private byte subPhase;
    /**
     * The running spell effect. It is created when a spell is chosen, when an enemy starts a cast
     * or after a paid prompt, and it is released when the spell lands or is cancelled.
     */
    private Animation effectAnim;
    /**
     * Offsets added to the anchor point of the effect. Hero spells take them from offsetX and
     * offsetY, enemy spells from monsterOffsetX and monsterOffsetY.
     */
    private int effectOffsetX;
    private int effectOffsetY;
    /**
     * Target rule of the spell in progress, 0 to 3, as described where a hero spell is chosen. It
     * keeps its last value after the spell ends, so checks on it are paired with a check on who is
     * casting.
     */
    private int effectType;
    /**
     * Frame numbers of the enemy effect on which the heroes flinch, copied from
     * currentMagic.effects.
     */
    private int[] effectFrames;
    /**
     * The spell being resolved for an enemy cast or for the paid spell. Hero spells are read from
     * the caster's magics instead.
     */
    private ItemData currentMagic;
    /**
     * Picks the PHASE_ACTION_RESULT branch. 0 commits staged values to heroes and waits on
     * heroBarsAnimating; 1 commits to enemies and waits on monsterBarsAnimating.
     */
    public int actionMode;
    private Image backgroundImage;
    private Image[] heroPortraits;
    private Image arrowImageA;
    private Image arrowImageB;
    private Image numberImage;
    private Image bigNumberImage;
    private Image infoImage;
    private Image statImage;
    public Image cornerImage;
    public Image cornerImage2;
    public Image frameImage;
    private Image menuImage;
    private Image barLeftImage;
    private Image barMidImage;
    /**
     * Points at heroSlots1, heroSlots2 or heroSlots3 once load has run; null before that.
     * monsterPositions works the same way for the enemy tables.
     */
    private int[][] heroPositions = null;
    private int[][] monsterPositions = null;
    /**
     * While true, paint draws message, pause ignores all keys, and resume counts fadeTimer up to
     * 10 before clearing it, so a message stays about eleven ticks.
     */
    private boolean messageShown;
    private String message = "";
    /**
     * Position in the current enemy's hitFrames or effectFrames list. Each matching frame advances
     * it, and it returns to 0 when the attack resolves.
     */
    public int hitIndex = 0;
    /**
     * Set when the enemy melee roll falls below the target's luck. The hero is drawn shifted and a
     * dodge icon replaces the damage popup. Cleared together with dodgeRoll after the result is
     * committed.
     */
    public boolean dodged;
    /**
     * The shop stock loaded by gameData.loadShop(4). List row cursorIndex shows entry cursorIndex
     * - reservedRows.
     */
    public ItemInfo[] coinItems;
    private Animation coinAnim;
    /**
     * Price times purchaseCount for the selected stock row. resume recomputes it every tick, and
     * it is the amount taken from gold on purchase.
     */
    private int coinCost;
    /**
     * In the shop, true while the buy confirmation box is open; pause then routes the keys to that
     * box instead of the list.
     */
    private boolean heroDown;
    /**
     * Choice in a yes/no box: 0 is the first option, 1 the second.
     */
    private byte yesNoChoice;
    /**
     * Index in the caster's magics of the chosen spell; read when its effect finishes and then set
     * back to 0.
     */
    private byte savedMagicIndex;
    /**
     * Background sprites and their positions, created by loadBackground from gameData.mapFlag.
     * decorDirection exists only for mapFlag 2, the only case where sprites move.
     */
    private Animation[] decorAnims;
    private int[] decorX;
    private int[] decorY;
    private int[] decorDirection;
    /**
     * Raised every 80 ticks so that each wandering sprite draws a new direction on the next pass.
     */
    private boolean decorRepick;
    private KeyInput input = KeyInput.getInstance();
    private GameData gameData = GameData.getInstance();
    /**
     * The payment dialog behind PHASE_CONFIRM. It is created when a prompt opens and set back to
     * null when the prompt closes.
     */
    private SmsDialog dialog;
    /**
     * Set after the second shop prompt is paid. While set, paint flashes and then darkens the
     * screen, actors and effects shake, and the spell that lands is currentMagic. It is cleared
     * once that spell has been applied.
     */
    private boolean killFlash;
    /**
     * True from choosing an item until PHASE_ACTION_RESULT has spent it. Many checks and draws
     * read gameData.itemBag at cursorIndex during that time, so the bag and cursorIndex must not
     * change before the item is spent.
     */
    public boolean itemMode;
    /**
     * Set by pause when an item has staged something. resume waits for it before it plays the item
     * animation, and it is cleared when the animation has finished.
     */
    public boolean actionDone;
    public Random random;
    /**
     * subPhase entered after a target is confirmed: 3 starts a melee attack, 8 starts a spell.
     */
    public byte confirmSubPhase;
    /**
     * subPhase that resume switches to once the ring menu has finished closing.
     */
    public byte nextSubPhase;
    /**
     * Index into monsterOrder of the enemy that is acting.
     */
    public int monsterTurn = 0;
    /**
     * Crit roll 0..99 for the current hero attack; -1 until it is drawn on arrival.
     */
    public int critRoll = -1;
    /**
     * Tick counter shared by the message timeout, the kill flash and the fade-out of slain
     * enemies; each of them also resets it.
     */
    public int fadeTimer = 0;
    /**
     * Counts pause calls after a failed or forbidden flight; once it passes 10 the enemies take
     * their turn.
     */
    public int escapeTimer;
    public int escapeRoll = -1;
    /**
     * 0..99 cast roll of the current enemy, or -1 when none has been drawn yet.
     */
    public int castRoll = -1;
    /**
     * Magic.bin record chosen for the casting enemy; read and zeroed when the effect is created.
     */
    public int chosenMagicId;
    /**
     * -1 means the 0..99 dodge roll has not been drawn yet for this enemy attack.
     */
    public int dodgeRoll = -1;
    /**
     * Text of the top HUD box, rebuilt by drawHud on every paint.
     */
    public String hudText = "";
    /**
     * Reveal progress of a new portrait in drawPortraits. lastPortrait is the portrait being
     * replaced, -1 when no reveal runs.
     */
    public int slideX = 0;
    public int lastPortrait = -1;
    /**
     * Layout of the list panel shared by the item, shop and spell screens, in screen pixels.
     */
    public int panelX = 40;
    public int panelY = 90;
    public int panelWidth = 160;
    public int panelHeight = 119;
    /**
     * Number of row frames drawn, and the page size that every list draw copies into pageRows.
     */
    public byte visibleRows = 3;
    public int rowPadX = 10;
    public int rowStartY = 20;
    public int rowHeight = 25;
    /**
     * Computed once when the object is built, 160 - 20 = 140; a later change to panelWidth does
     * not update it.
     */
    public int rowWidth = panelWidth - 20;
    public int rowGap = 2;
    /**
     * First list entry shown. With cursorRow as the row on screen, cursorIndex stays equal to
     * scrollTop + cursorRow.
     */
    public byte scrollTop = 0;
    /**
     * Page size, set from visibleRows by the list draw methods; it is 0 until a list has been
     * drawn once.
     */
    public byte pageRows = 0;
    public byte cursorIndex;
    public byte cursorRow;
    /**
     * Entry count of the list on screen. The list draw methods refresh it, and pause uses it for
     * wrapping.
     */
    private int itemCount;
    private String selectedName;
    /**
     * Amount to buy for the selected stock row, from 0 to 10; moving the cursor resets it to 0.
     */
    public int purchaseCount;
    /**
     * Fixed rows at the top of the shop list before coinItems begins; they open payment prompts
     * instead of buying.
     */
    public int reservedRows = 2;
    /**
     * heroBarsAnimating and monsterBarsAnimating keep that side's bars and popups on screen and
     * hold PHASE_ACTION_RESULT until the draw methods clear them. effectPlaying keeps popups
     * running and makes the bar methods return early, so each popup plays before its bar moves.
     */
    public boolean heroBarsAnimating;
    public boolean monsterBarsAnimating;
    public boolean effectPlaying;
    /**
     * Targets whose multi-target popup has finished; the popups end when it reaches the target
     * count.
     */
    public int doneCount;
    /**
     * Counts the targets whose bar has finished in a multi-target effect; mpBarsDone does the
     * same for MP bars.
     */
    public byte hpBarsDone;
    public byte mpBarsDone;
    /**
     * Home positions saved at the start of a melee run, restored when the hit resolves; -1 means
     * nothing is saved.
     */
    private int savedHeroX = -1;
    private int savedHeroY = -1;
    private int savedMonX = -1;
    private int savedMonY = -1;
    /**
     * Row of menuImage used for the ring highlight, set by resume from the signs of moveX and
     * moveY.
     */
    public byte directionIndex;
    /**
     * Ring opening progress, from 0 to 15 in steps of 5; curveX grows first, then curveY.
     */
    public int curveX;
    public int curveY;
    /**
     * True makes resume open the ring; false makes it close the ring and then switch to
     * nextSubPhase.
     */
    public boolean menuBusy;
    /**
     * moveX and moveY put the highlight moveStep pixels from the ring centre in one direction, or
     * at the centre when both are 0.
     */
    public int moveStep = 30;
    public int moveX;
    public int moveY;
    /**
     * Screen point where drawEffect draws the spell effect, recomputed each tick while a spell
     * runs.
     */
    public int effectX = 0;
    public int effectY = 0;
    /**
     * Current tooltip box size, growing toward the size that drawTooltip is given.
     */
    public int savedWidth;
    public int savedHeight;
    /**
     * True once wrappedLines holds the wrapped tooltip text for the selected entry.
     */
    public boolean textInit;
    /**
     * drawTooltip calls since the selection changed; the box appears from the fifth call.
     */
    public int frameCount;
    /**
     * Scroll state for drawScrollingText: the first line shown, a tick count, the pixel offset and
     * whether a scroll step is running.
     */
    public byte scrollLine = 0;
    public String[] wrappedLines;
    public int scrollTick = 0;
    public byte lineOffset = 0;
    public boolean scrolling = false;
    /**
     * Holds magic.id while applyMagic runs, and -1 otherwise.
     */
    public byte lastEffectType = -1;
    /**
     * Element of the last enemy or hero that a spell rule looked up.
     */
    private int monsterElement;
    private int heroElement;
    /**
     * Counts calls to applyDamageToMonster.
     */
    public int statIndex;
    /**
     * Lines collected by finishBattle or loseBattle. It is set to null after being copied into
     * resultLines, so only one of those methods can run for a given instance.
     */
    public Vector resultMessages = new Vector();
    /**
     * While true, paint shows resultLines[resultIndex] in a centred box, and pause moves
     * resultIndex forward on confirm.
     */
    public boolean resultShown;
    public String[] resultLines;
    public byte resultIndex;

    /**
     * Must run after GameData.party and gameData.enemies hold this battle's combatants. Only
     * counts of 1 to 3 get a position table; any other count leaves heroPositions or
     * monsterPositions null.
     */
    public final void load() {
        heroCount = GameData.party.length;
        monsterCount = gameData.enemies.length;
        if (heroCount == 1) {
            heroPositions = heroSlots1;
        }
        if (heroCount == 2) {
            heroPositions = heroSlots2;
        }
        if (heroCount == 3) {
            heroPositions = heroSlots3;
        }
        if (monsterCount == 1) {
            monsterPositions = monsterSlots1;
        }
        if (monsterCount == 2) {
            monsterPositions = monsterSlots2;
        }
        if (monsterCount == 3) {
            monsterPositions = monsterSlots3;
        }
        // loadAssets builds cursorAnim from these two values, so they must be set before it runs.
        selectAnimPath = "/battle/battleeffect/xuanze.ani";
        effectDir = "/battle/battleeffect/";
        // loadHeroes and loadMonsters inside loadAssets size their arrays from heroCount and
        // monsterCount, which are set above.
        loadAssets();
        // Battle music starts only when isPlayerTurn is set; the track and loop count are stored in
        // gameData before play is called.
        if (gameData.isPlayerTurn) {
            gameData.playerName = "/music/zhandou.mid";
            gameData.direction = -1;
            input.playMusic(gameData.playerName, gameData.direction);
        }
        // Raised only after every asset has loaded and the music has been requested.
        input.ready = true;
        System.gc();
    }

    /**
     * heroes is GameData.party itself, so per-battle flags are cleared here; otherwise they would
     * carry over to the next battle.
     */
    public final void unload() {
        // heroAnims is null only when loadHeroes never ran; the whole per-hero reset is then
        // skipped as well.
        if (heroAnims != null) {
            int count = heroCount;
            for (int i = 0; i < count; i++) {
                heroAnims[i].release();
                // dead marks a hero that has acted in this round; clearing it lets every hero act
                // again in the next battle.
                heroes[i].dead = false;
                // Stun and freeze changed attack and defense in place. scale and weight hold the
                // earlier values, so those are put back and then zeroed.
                if (heroes[i].stunned || heroes[i].frozen) {
                    heroes[i].stunned = false;
                    heroes[i].frozen = false;
                    heroes[i].pushed = 0;
                    heroes[i].attack = heroes[i].scale;
                    heroes[i].defense = heroes[i].weight;
                    heroes[i].scale = 0;
                    heroes[i].weight = 0;
                }
                // Item bonuses that have not worn off yet are taken back off attack and defense.
                heroes[i].attack -= heroes[i].sightRange;
                heroes[i].defense -= heroes[i].rangeBonus;
                // The counters behind the item bonuses go back to 0 together with the bonuses they
                // count.
                heroes[i].animSpeed = 0;
                heroes[i].rangeTurns = 0;
                heroes[i].sightRange = 0;
                heroes[i].rangeBonus = 0;
                heroes[i].hitFlag = false;
                heroes[i].fleeing = false;
            }
        }
        // The enemy, decor and coin animations are released; decorAnims and coinAnim are also set
        // to null, so a second release is not attempted on them.
        if (monsterAnims != null) {
            int count = monsterCount;
            for (int i = 0; i < count; i++) {
                monsterAnims[i].release();
            }
        }
        if (decorAnims != null) {
            int length = decorAnims.length;
            for (int i = 0; i < length; i++) {
                decorAnims[i].release();
            }
            decorAnims = null;
        }
        if (coinAnim != null) {
            coinAnim.release();
            coinAnim = null;
        }
        // cursorAnim is released without a null check, so unload assumes that load has run.
        cursorAnim.release();
        cornerImage = null;
        cornerImage2 = null;
        frameImage = null;
    }

    /**
     * Loads the shared menu images and the cursor animation, then the heroes, enemies and
     * background in that order. The hero and enemy steps depend on the counts set by load, and the
     * background step reads gameData.mapBgm and gameData.mapFlag.
     */
    private void loadAssets() {
        numberImage = ImageUtil.loadImage("/sys/menuElements/nm.ps");
        bigNumberImage = ImageUtil.loadImage("/sys/menuElements/bignum.ps");
        infoImage = ImageUtil.loadImage("/sys/menuElements/battleinfo.ps");
        statImage = ImageUtil.loadImage("/sys/menuElements/shuxing.ps");
        barLeftImage = ImageUtil.loadImage("/sys/menuElements/hpspkuang1.ps");
        barMidImage = ImageUtil.loadImage("/sys/menuElements/hpspkuang2.ps");
        cursorAnim = new Animation(selectAnimPath, effectDir);
        cornerImage = ImageUtil.loadImage("/sys/menuElements/coner1.ps");
        cornerImage2 = ImageUtil.loadImage("/sys/menuElements/coner2.ps");
        ImageUtil.loadImage("/sys/menuElements/coner3.ps");
        frameImage = ImageUtil.loadImage("/sys/menuElements/frameline.ps");
        menuImage = ImageUtil.loadImage("/sys/menuElements/battlemenu.ps");
        arrowImageA = ImageUtil.loadImage("/sys/menuElements/jiantou1.ps");
        arrowImageB = ImageUtil.loadImage("/sys/menuElements/jiantou2.ps");
        loadHeroes();
        loadMonsters();
        loadBackground();
    }

    /**
     * Key handling for the current phase and subPhase. It returns at once while a message is
     * shown, so keys are ignored and KeyInput.clearKeys is not called until resume times the
     * message out.
     */
    public final void pause() {
        if (messageShown) {
            return;
        }
        switch (phase) {
            case PHASE_MENU:
                switch (subPhase) {
                    // Hero choice. Outside itemMode and spell targeting, the keys move
                    // activeCursor through activeHeroes to pick who acts, skipping heroes that
                    // have already acted. With an item or a hero-targeted spell, they move
                    // heroCursor over every party slot instead.
                    case 0:
                        // Key 262144 backs out to the ring menu, but only from item targeting or
                        // from a spell waiting for a hero target. A half-prepared spell is
                        // released and the caster's phase reset.
                        if (input.isPressed(262144)
                                && (itemMode || heroes[activeHeroes[activeCursor]].phase == 2 && effectType == 1)) {
                            phase = PHASE_MENU;
                            subPhase = 2;
                            nextSubPhase = 2;
                            if (effectAnim != null) {
                                heroes[activeHeroes[activeCursor]].phase = 0;
                                effectAnim.release();
                                effectAnim = null;
                                currentMagic = null;
                            }
                            menuBusy = true;
                            itemMode = false;
                            actionDone = false;
                        }
                        // The key pairs are tested from the outside in. With 4096 or 4 down, the
                        // code after the outer block steps back; with 8192 or 256, the code after
                        // the middle block steps forward; with 65536 or 32, the inner code
                        // confirms; with none of them, nothing happens.
                        if (!input.isPressed(4096) && !input.isPressed(4)) {
                            if (!input.isPressed(8192) && !input.isPressed(256)) {
                                if (!input.isPressed(65536) && !input.isPressed(32)) {
                                    break;
                                }
                                // Item use. scope 0 items act on heroCursor only; scope 1 items
                                // act on every active hero. Values are only staged here, into
                                // pendingHp (added to hp) and frame (added to mp).
                                // PHASE_ACTION_RESULT adds them once the bar animation has ended.
                                if (itemMode) {
                                    if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 0) {
                                        // usable marks a knocked-out hero. Such a hero can only
                                        // take type 3 items; anything else shows a message.
                                        if (!heroes[heroCursor].usable) {
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 0
                                                    || ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                                                // Nothing is staged when hp already equals
                                                // maxHp, and a message is shown instead. For a type
                                                // 2 item the MP half below can still set actionDone.
                                                if (heroes[heroCursor].hp != heroes[heroCursor].maxHp) {
                                                    actionDone = true;
                                                    // Single-target heals set pendingHp outright, while
                                                    // the scope 1 loop below adds to it.
                                                    heroes[heroCursor].pendingHp = GameData.calcHpRestore(
                                                            (ItemInfo) GameData.getInstance().itemBag.elementAt(cursorIndex),
                                                            heroes[heroCursor]);
                                                } else {
                                                    messageShown = true;
                                                    message = "\u4f53\u529b\u4ee5\u5230\u6700\u5927\u503c";
                                                }
                                            }
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 1
                                                    || ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                                                if (heroes[heroCursor].mp != heroes[heroCursor].maxMp) {
                                                    actionDone = true;
                                                    // The MP gain builds up in frame, the same field
                                                    // that a caster uses for its MP cost;
                                                    // PHASE_ACTION_RESULT adds it to mp and clears it.
                                                    heroes[heroCursor].frame += GameData.calcMpRestore(
                                                            (ItemInfo) GameData.getInstance().itemBag.elementAt(cursorIndex),
                                                            heroes[heroCursor]);
                                                } else {
                                                    System.out.println("\u6cd5\u529b\u6700\u5927\u503c");
                                                    messageShown = true;
                                                    message = "\u6cd5\u529b\u4ee5\u5230\u6700\u5927\u503c";
                                                }
                                            }
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 3) {
                                                messageShown = true;
                                                message = "\u6211\u8fd8\u6d3b\u7740";
                                            }
                                            // Types 4 and 5 only mark the action as taken here;
                                            // their bonuses are computed and added to the stats in
                                            // PHASE_ACTION_RESULT.
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 4
                                                    && !heroes[heroCursor].usable) {
                                                actionDone = true;
                                            }
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 5
                                                    && !heroes[heroCursor].usable) {
                                                actionDone = true;
                                            }
                                        } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 3) {
                                            actionDone = true;
                                            // Only a type 3 item with id 4 stages hp for
                                            // the revive.
                                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).id == 4) {
                                                heroes[heroCursor].pendingHp = GameData.calcHpRestore(
                                                        (ItemInfo) GameData.getInstance().itemBag.elementAt(cursorIndex),
                                                        heroes[heroCursor]);
                                            }
                                        } else {
                                            messageShown = true;
                                            message = "\u6211\u91cd\u4f24\u4e86\uff0c\u4e0d\u80fd\u670d\u7528";
                                        }
                                    }
                                    // scope 1 items set actionDone for every hero, even when all
                                    // of them are full, so the item is still spent.
                                    if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 1) {
                                        for (int i = 0; i < activeHeroes.length; i++) {
                                            actionDone = true;
                                            if (heroes[activeHeroes[i]].hp != heroes[activeHeroes[i]].maxHp) {
                                                // Each hero's gain is computed from that hero, so
                                                // the amounts can differ between heroes even though
                                                // one item is used.
                                                heroes[activeHeroes[i]].pendingHp += GameData.calcHpRestore(
                                                        (ItemInfo) GameData.getInstance().itemBag.elementAt(cursorIndex),
                                                        heroes[activeHeroes[i]]);
                                            } else {
                                                System.out.println("\u8840\u6700\u5927\u503c");
                                            }
                                            if (heroes[activeHeroes[i]].mp != heroes[activeHeroes[i]].maxMp) {
                                                actionDone = true;
                                                heroes[activeHeroes[i]].frame += GameData.calcMpRestore(
                                                        (ItemInfo) GameData.getInstance().itemBag.elementAt(cursorIndex),
                                                        heroes[activeHeroes[i]]);
                                            } else {
                                                System.out.println("\u6cd5\u529b\u6700\u5927\u503c");
                                            }
                                        }
                                    }
                                    // When nothing was staged, for example a heal on a hero
                                    // already at full hp, the item is not spent and the ring menu
                                    // opens again.
                                    if (!actionDone) {
                                        phase = PHASE_MENU;
                                        subPhase = 2;
                                        nextSubPhase = 2;
                                        menuBusy = true;
                                        itemMode = false;
                                        actionDone = false;
                                    }
                                    break;
                                }
                                // Confirm while a spell waits for a hero target. A category 5
                                // spell always targets the caster, so heroCursor is forced onto
                                // the acting hero before the checks below.
                                if (heroes[activeHeroes[activeCursor]].phase == 2) {
                                    if (((ItemData) heroes[activeHeroes[activeCursor]].magics
                                            .elementAt(cursorIndex)).category == 5) {
                                        heroCursor = activeHeroes[activeCursor];
                                    }
                                    // A knocked-out hero cannot receive a spell; the message
                                    // appears and the target choice stays open.
                                    if (heroes[heroCursor].usable) {
                                        messageShown = true;
                                        message = "\u4e0d\u80fd\u5bf9\u5176\u4f7f\u7528\u6cd5\u672f";
                                        break;
                                    }
                                    // confirmSubPhase was set to 8 when the spell was chosen, so
                                    // this starts the cast.
                                    subPhase = confirmSubPhase;
                                    break;
                                }
                                // Confirming the acting hero. activeCursor is first moved past any
                                // hero that has already acted, wrapping to the start of
                                // activeHeroes.
                                while (heroes[activeHeroes[activeCursor]].dead) {
                                    if (activeCursor < activeHeroes.length - 1) {
                                        activeCursor++;
                                        continue;
                                    }
                                    activeCursor = 0;
                                }
                                // Opens the ring menu: the ring and the highlight start at the
                                // centre, and menuBusy makes resume grow the ring.
                                subPhase = 2;
                                curveX = 0;
                                curveY = 0;
                                moveX = 0;
                                moveY = 0;
                                menuBusy = true;
                                break;
                            }
                            // Step forward. In itemMode heroCursor stops at the last party slot
                            // instead of wrapping.
                            if (itemMode) {
                                if (heroCursor < heroCount - 1) {
                                    heroCursor++;
                                    break;
                                }
                                heroCursor = (byte) (heroCount - 1);
                                break;
                            }
                            // A category 5 spell locks the target on the caster, so the cursor
                            // does not move. The return also skips KeyInput.clearKeys for this
                            // call.
                            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                                if (((ItemData) heroes[activeHeroes[activeCursor]].magics
                                        .elementAt(cursorIndex)).category == 5) {
                                    return;
                                }
                                if (heroCursor < heroCount - 1) {
                                    heroCursor++;
                                    break;
                                }
                                heroCursor = (byte) (heroCount - 1);
                                break;
                            }
                            // Otherwise activeCursor wraps forward and then moves past heroes that
                            // have already acted.
                            if (activeCursor < activeHeroes.length - 1) {
                                activeCursor++;
                            } else {
                                activeCursor = 0;
                            }
                            while (heroes[activeHeroes[activeCursor]].dead) {
                                if (activeCursor < activeHeroes.length - 1) {
                                    activeCursor++;
                                    continue;
                                }
                                activeCursor = 0;
                            }
                            break;
                        }
                        // Step back, mirroring the forward case: heroCursor stops at 0, and
                        // activeCursor wraps to the last entry and skips heroes that have acted.
                        if (itemMode) {
                            if (heroCursor > 0) {
                                heroCursor--;
                                break;
                            }
                            heroCursor = 0;
                            break;
                        }
                        if (heroes[activeHeroes[activeCursor]].phase == 2) {
                            if (((ItemData) heroes[activeHeroes[activeCursor]].magics
                                    .elementAt(cursorIndex)).category == 5) {
                                return;
                            }
                            if (heroCursor > 0) {
                                heroCursor--;
                                break;
                            }
                            heroCursor = 0;
                            break;
                        }
                        if (activeCursor > 0) {
                            activeCursor--;
                        } else {
                            activeCursor = (byte) (activeHeroes.length - 1);
                        }
                        while (heroes[activeHeroes[activeCursor]].dead) {
                            if (activeCursor > 0) {
                                activeCursor--;
                                continue;
                            }
                            activeCursor = (byte) (activeHeroes.length - 1);
                        }
                        break;
                    // Enemy target choice. The keys move monsterCursor over every slot with
                    // wrap-around, and both the confirm loop and resume push it past slain
                    // enemies.
                    case 1:
                        // Key 262144 cancels back to the ring menu and drops a spell that was
                        // being prepared.
                        if (input.isPressed(262144)) {
                            if (effectAnim != null) {
                                heroes[activeHeroes[activeCursor]].phase = 0;
                                effectAnim.release();
                                effectAnim = null;
                                currentMagic = null;
                            }
                            subPhase = 2;
                            nextSubPhase = 2;
                            menuBusy = true;
                        }
                        if (!input.isPressed(4096) && !input.isPressed(4)) {
                            if (!input.isPressed(8192) && !input.isPressed(256)) {
                                if (!input.isPressed(65536) && !input.isPressed(32)) {
                                    break;
                                }
                                while (monsters[monsterCursor].dead) {
                                    if (monsterCursor < monsterCount - 1) {
                                        monsterCursor++;
                                        continue;
                                    }
                                    monsterCursor = 0;
                                }
                                // confirmSubPhase is 3 for a melee attack and 8 for a spell, both
                                // set before this screen opened.
                                subPhase = confirmSubPhase;
                                break;
                            }
                            if (monsterCursor < monsterCount - 1) {
                                monsterCursor++;
                                break;
                            }
                            monsterCursor = 0;
                            break;
                        }
                        if (monsterCursor > 0) {
                            monsterCursor--;
                            break;
                        }
                        monsterCursor = (byte) (monsterCount - 1);
                        break;
                    // Ring menu. A direction key moves the highlight moveStep pixels that way.
                    // Pressing the direction the highlight already points to keeps it there, the
                    // opposite key brings it back to the centre, and a perpendicular key jumps
                    // straight to the new direction.
                    case 2:
                        // Key 262144 closes the ring and then returns to hero choice, subPhase 0.
                        if (input.isPressed(262144)) {
                            menuBusy = false;
                            nextSubPhase = 0;
                        }
                        if (!input.isPressed(4096) && !input.isPressed(4)) {
                            if (!input.isPressed(8192) && !input.isPressed(256)) {
                                if (!input.isPressed(16384) && !input.isPressed(16)) {
                                    if (!input.isPressed(32768) && !input.isPressed(64)) {
                                        if (!input.isPressed(65536) && !input.isPressed(32)) {
                                            break;
                                        }
                                        // Confirm closes the ring, and the highlight picks the
                                        // next screen. At the centre it is the enemy choice for a
                                        // melee attack; negative moveX opens items, positive moveX
                                        // flight, negative moveY spells and positive moveY the
                                        // shop.
                                        menuBusy = false;
                                        if (moveX == 0 && moveY == 0) {
                                            confirmSubPhase = 3;
                                            nextSubPhase = 1;
                                            break;
                                        }
                                        if (moveX < 0) {
                                            cursorIndex = 0;
                                            scrollTop = 0;
                                            cursorRow = 0;
                                            nextSubPhase = 5;
                                            break;
                                        }
                                        if (moveX > 0) {
                                            nextSubPhase = 4;
                                            break;
                                        }
                                        if (moveY < 0) {
                                            cursorIndex = 0;
                                            scrollTop = 0;
                                            cursorRow = 0;
                                            nextSubPhase = 7;
                                            break;
                                        }
                                        if (moveY > 0) {
                                            cursorIndex = 0;
                                            scrollTop = 0;
                                            cursorRow = 0;
                                            // Entering the shop loads shop list 4 into
                                            // gameData.shopItems. The coin animation is created
                                            // here, the one from an earlier visit released first,
                                            // and the last is released in unload; leaving the shop
                                            // calls clearShop.
                                            gameData.loadShop(4);
                                            coinItems = gameData.shopItems;
                                            if (coinAnim != null) {
                                                coinAnim.release();
                                            }
                                            coinAnim = new Animation("/sys/menuElements/coin.ani", "/sys/menuElements/");
                                            nextSubPhase = 6;
                                        }
                                        break;
                                    }
                                    // moveY <= 0 && moveY >= 0 tests for moveY == 0, meaning the
                                    // highlight lies on the horizontal axis.
                                    if (moveX != 0 && moveY <= 0 && moveY >= 0) {
                                        if (moveX > 0) {
                                            moveX = moveStep;
                                            break;
                                        }
                                        moveX = 0;
                                        break;
                                    }
                                    moveX = moveStep;
                                    moveY = 0;
                                    break;
                                }
                                if (moveX != 0 && moveY <= 0 && moveY >= 0) {
                                    if (moveX < 0) {
                                        moveX = -moveStep;
                                        break;
                                    }
                                    moveX = 0;
                                    break;
                                }
                                moveX = -moveStep;
                                moveY = 0;
                                break;
                            }
                            if (moveY != 0 && moveX >= 0 && moveX <= 0) {
                                if (moveY > 0) {
                                    moveY = moveStep;
                                    break;
                                }
                                moveY = 0;
                                break;
                            }
                            moveY = moveStep;
                            moveX = 0;
                            break;
                        }
                        // Key 4096 or 4 works on the vertical axis: from the upper position it
                        // stays, from the lower position it returns to the centre, and from
                        // anywhere else it moves up.
                        if (moveY != 0 && moveX >= 0 && moveX <= 0) {
                            if (moveY < 0) {
                                moveY = -moveStep;
                                break;
                            }
                            moveY = 0;
                            break;
                        }
                        moveY = -moveStep;
                        moveX = 0;
                        break;
                    // pause and resume both make this switch; whichever runs first starts
                    // the melee.
                    case 3:
                        heroes[activeHeroes[activeCursor]].phase = 1;
                        phase = PHASE_BATTLE_HERO;
                        break;
                    // Flight. With gameData.noEscape set, the message appears on the first call.
                    // pause ignores keys while the message shows, so the count toward 10 only
                    // continues once it has gone, and then the enemies act.
                    case 4:
                        if (gameData.noEscape) {
                            if (escapeTimer == 0) {
                                messageShown = true;
                                message = "\u9003\u4e0d\u4e86\u554a";
                                menuBusy = false;
                            }
                            escapeTimer++;
                            if (escapeTimer > 10) {
                                phase = PHASE_BATTLE_MONSTER;
                                escapeTimer = 0;
                            }
                            break;
                        }
                        // The roll is kept in escapeRoll across calls so that one attempt draws only
                        // once. It goes back to -1 after success or after the failure delay.
                        if (escapeRoll == -1) {
                            escapeRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                        }
                        // A 0..99 roll below 30 flees, a 30 percent chance. The battle closes
                        // through the same gameData flags as a won battle, and no
                        // rewards are given.
                        if (escapeRoll < 30) {
                            gameData.inBattle = false;
                            gameData.setMoveMode((byte) 4);
                            gameData.battleFlag = true;
                            gameData.battleWon = true;
                            escapeRoll = -1;
                            break;
                        }
                        // A failed attempt shows its message, waits the same ten calls and hands
                        // the turn to the enemies, whether or not other heroes still had to act.
                        // The roll is cleared so the next attempt draws again.
                        if (escapeTimer == 0) {
                            menuBusy = false;
                            messageShown = true;
                            message = "\u9003\u8dd1\u5931\u8d25";
                        }
                        escapeTimer++;
                        if (escapeTimer > 10) {
                            phase = PHASE_BATTLE_MONSTER;
                            escapeRoll = -1;
                            escapeTimer = 0;
                        }
                        break;
                    case 5:
                        // Back to the ring menu. The tooltip state is reset so that the next list
                        // grows a new box.
                        if (input.isPressed(262144)) {
                            subPhase = 2;
                            menuBusy = true;
                            resetTooltip();
                        }
                        // Up moves the cursor within a three-row window. Example with 5 items:
                        // from index 1 on row 0 with scrollTop 1 it goes to index 0, row 0,
                        // scrollTop 0. From index 0 it wraps to index 4, row 2, scrollTop 4 - 2 =
                        // 2.
                        if (input.isPressed(4096) || input.isPressed(4)) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                                if (cursorRow > 0) {
                                    cursorRow--;
                                } else {
                                    cursorRow = 0;
                                    if (scrollTop > 0) {
                                        scrollTop--;
                                    }
                                }
                            } else if (itemCount < pageRows) {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = 0;
                                cursorRow = (byte) (itemCount - 1);
                            } else {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = (byte) (itemCount - 1 - (pageRows - 1));
                                cursorRow = (byte) (pageRows - 1);
                            }
                            resetTooltip();
                        }
                        // Down moves the cursor, scrolling once it is on the last row. Example
                        // with 5 items: from index 2 on row 2 it goes to index 3, row 2, scrollTop
                        // 1. Past the last entry it wraps to the top.
                        if (input.isPressed(8192) || input.isPressed(256)) {
                            if (cursorIndex < itemCount - 1) {
                                cursorIndex++;
                                if (cursorRow < pageRows - 1) {
                                    cursorRow++;
                                } else {
                                    cursorRow = (byte) (pageRows - 1);
                                    if (cursorIndex > pageRows - 1 && scrollTop < itemCount - pageRows) {
                                        scrollTop++;
                                    }
                                }
                            } else {
                                cursorIndex = 0;
                                scrollTop = 0;
                                cursorRow = 0;
                            }
                            resetTooltip();
                        }
                        if (!input.isPressed(65536) && !input.isPressed(32)) {
                            break;
                        }
                        // With an empty bag, confirm just returns to the ring menu. Otherwise an
                        // entry whose ItemInfo.usable is set switches to hero choice in itemMode
                        // with heroCursor on the acting hero; any other entry shows a message and
                        // the list stays open.
                        if (gameData.itemBag.size() > 0) {
                            if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).usable) {
                                itemMode = true;
                                heroCursor = activeHeroes[activeCursor];
                                subPhase = 0;
                            } else {
                                messageShown = true;
                                message = "\u4efb\u52a1\u9053\u5177\uff0c\u4e0d\u80fd\u4f7f\u7528";
                            }
                        } else {
                            subPhase = 2;
                            menuBusy = true;
                        }
                        resetTooltip();
                        break;
                    // Shop. The two reserved rows open payment prompts; stock rows are bought in
                    // amounts of purchaseCount.
                    case 6:
                        // While the buy box is open, 16384 or 16 selects choice 0, 32768 or 64
                        // selects choice 1, and 262144 closes the box.
                        if (heroDown) {
                            if (input.isPressed(262144)) {
                                heroDown = false;
                            }
                            if (input.isPressed(16384) || input.isPressed(16)) {
                                yesNoChoice = 0;
                            }
                            if (input.isPressed(32768) || input.isPressed(64)) {
                                yesNoChoice = 1;
                            }
                            // Only confirm gets past this check: choice 0 buys and choice 1 closes
                            // the box. The 262144 key closes the box too.
                            if (!input.isPressed(65536) && !input.isPressed(32) && !input.isPressed(131072)) {
                                break;
                            }
                            // The full price, price times purchaseCount, is checked against gold,
                            // and coinCost, which resume keeps equal to that product, is what gets
                            // paid. Example: price 30 and 4 pieces need and take 120 gold.
                            if (yesNoChoice == 0 && cursorIndex > reservedRows - 1) {
                                if (coinItems[cursorIndex - reservedRows].price * purchaseCount > gameData.gold) {
                                    messageShown = true;
                                    message = "\u91d1\u5e01\u4e0d\u8db3!!";
                                    break;
                                }
                                gameData.loadItem(coinItems[cursorIndex - reservedRows].id, purchaseCount, true);
                                gameData.gold -= coinCost;
                                purchaseCount = 0;
                                coinCost = 0;
                                heroDown = false;
                                break;
                            }
                            if (yesNoChoice == 1) {
                                heroDown = false;
                            }
                            break;
                        }
                        // Key 262144 leaves the shop, returns to the ring menu and drops the
                        // loaded stock through clearShop.
                        if (input.isPressed(262144)) {
                            subPhase = 2;
                            menuBusy = true;
                            cursorIndex = 0;
                            scrollTop = 0;
                            cursorRow = 0;
                            purchaseCount = 0;
                            gameData.clearShop();
                            resetTooltip();
                        }
                        // Moving the cursor resets the amount to 0 in both directions.
                        if (input.isPressed(4096) || input.isPressed(4)) {
                            purchaseCount = 0;
                            if (cursorIndex > 0) {
                                cursorIndex--;
                                if (cursorRow > 0) {
                                    cursorRow--;
                                } else {
                                    cursorRow = 0;
                                    if (scrollTop > 0) {
                                        scrollTop--;
                                    }
                                }
                            } else if (itemCount < pageRows) {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = 0;
                                cursorRow = (byte) (itemCount - 1);
                            } else {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = (byte) (itemCount - 1 - (pageRows - 1));
                                cursorRow = (byte) (pageRows - 1);
                            }
                            resetTooltip();
                        }
                        if (input.isPressed(8192) || input.isPressed(256)) {
                            purchaseCount = 0;
                            if (cursorIndex < itemCount - 1) {
                                cursorIndex++;
                                if (cursorRow < pageRows - 1) {
                                    cursorRow++;
                                } else {
                                    cursorRow = (byte) (pageRows - 1);
                                    if (cursorIndex > pageRows - 1 && scrollTop < itemCount - pageRows) {
                                        scrollTop++;
                                    }
                                }
                            } else {
                                cursorIndex = 0;
                                scrollTop = 0;
                                cursorRow = 0;
                            }
                            resetTooltip();
                        }
                        // Keys 16 or 16384 lower purchaseCount and keys 64 or 32768 raise it,
                        // always within 0 to 10.
                        if ((input.isPressed(16) || input.isPressed(16384)) && purchaseCount > 0) {
                            purchaseCount--;
                        }
                        if ((input.isPressed(64) || input.isPressed(32768)) && purchaseCount < 10) {
                            purchaseCount++;
                            coinCost *= purchaseCount;
                        }
                        if (!input.isPressed(65536) && !input.isPressed(32)) {
                            break;
                        }
                        // Confirm on a stock row opens the buy box only when at least one piece is
                        // chosen, with the second choice preselected.
                        if (cursorIndex > reservedRows - 1) {
                            if (purchaseCount > 0) {
                                heroDown = true;
                                yesNoChoice = 1;
                            }
                            break;
                        }
                        // Confirm on one of the two reserved rows opens a payment prompt with a
                        // new dialog; menuSubPhase copies the row number, 0 or 1.
                        dialog = new SmsDialog();
                        phase = 6;
                        if (cursorIndex == 0) {
                            menuSubPhase = 0;
                        }
                        if (cursorIndex == 1) {
                            menuSubPhase = 1;
                        }
                        break;
                    // Spell list, with the same scrolling as the item list but over the acting
                    // hero's magics.
                    case 7:
                        if (input.isPressed(262144)) {
                            subPhase = 2;
                            menuBusy = true;
                            resetTooltip();
                        }
                        if (input.isPressed(4096) || input.isPressed(4)) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                                if (cursorRow > 0) {
                                    cursorRow--;
                                } else {
                                    cursorRow = 0;
                                    if (scrollTop > 0) {
                                        scrollTop--;
                                    }
                                }
                            } else if (itemCount < pageRows) {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = 0;
                                cursorRow = (byte) (itemCount - 1);
                            } else {
                                cursorIndex = (byte) (itemCount - 1);
                                scrollTop = (byte) (itemCount - 1 - (pageRows - 1));
                                cursorRow = (byte) (pageRows - 1);
                            }
                            resetTooltip();
                        }
                        if (input.isPressed(8192) || input.isPressed(256)) {
                            if (cursorIndex < itemCount - 1) {
                                cursorIndex++;
                                if (cursorRow < pageRows - 1) {
                                    cursorRow++;
                                } else {
                                    cursorRow = (byte) (pageRows - 1);
                                    if (cursorIndex > pageRows - 1 && scrollTop < itemCount - pageRows) {
                                        scrollTop++;
                                    }
                                }
                            } else {
                                cursorIndex = 0;
                                scrollTop = 0;
                                cursorRow = 0;
                            }
                            resetTooltip();
                        }
                        if (!input.isPressed(65536) && !input.isPressed(32)) {
                            break;
                        }
                        // Confirm with at least one spell builds its effect animation. An effect
                        // file name containing xml is rewritten to the matching ani name, for
                        // example a.xml becomes a.ani.
                        if (heroes[activeHeroes[activeCursor]].magics.size() > 0) {
                            effectAnim = null;
                            if (effectAnim == null) {
                                String animName;
                                int index;
                                if ((index = (animName = ((ItemData) heroes[activeHeroes[activeCursor]].magics
                                        .elementAt(cursorIndex)).effectFile).indexOf("xml")) != -1) {
                                    String base = animName.substring(0, index);
                                    animName = new StringBuffer().append(base).append("ani").toString();
                                }
                                effectAnim = new Animation(
                                        new StringBuffer().append("/battle/battleeffect/").append(animName).toString(),
                                        "/battle/battleeffect/");
                                effectAnim.play(0, 0);
                                effectOffsetX = ((ItemData) heroes[activeHeroes[activeCursor]].magics
                                        .elementAt(cursorIndex)).offsetX;
                                effectOffsetY = ((ItemData) heroes[activeHeroes[activeCursor]].magics
                                        .elementAt(cursorIndex)).offsetY;
                                effectType = ((ItemData) heroes[activeHeroes[activeCursor]].magics
                                        .elementAt(cursorIndex)).effectType;
                                // frame temporarily holds the spell's MP cost. The cost is checked
                                // against mp now and taken from mp in
                                // PHASE_ACTION_RESULT, after the spell has landed.
                                heroes[activeHeroes[activeCursor]].frame = CombatFormulas.getMpCost(
                                        (ItemData) heroes[activeHeroes[activeCursor]].magics.elementAt(cursorIndex));
                                if (heroes[activeHeroes[activeCursor]].mp < heroes[activeHeroes[activeCursor]].frame) {
                                    subPhase = 2;
                                    menuBusy = true;
                                    heroes[activeHeroes[activeCursor]].frame = 0;
                                    System.out.println("MP\u4e0d\u8db3");
                                    messageShown = true;
                                    message = "\u6cd5\u529b\u4e0d\u8db3";
                                    effectAnim.release();
                                    effectAnim = null;
                                    currentMagic = null;
                                    return;
                                }
                                // savedMagicIndex keeps the chosen spell's index so that resume
                                // can apply it.
                                savedMagicIndex = cursorIndex;
                                // effectType (read from the spell's effectType field) picks the
                                // target rule. 0 targets one enemy chosen in subPhase 1, 1 one
                                // hero chosen in subPhase 0, 2 all heroes and 3 all enemies; the
                                // last two start at once through subPhase 8.
                                if (effectType == 0) {
                                    heroes[activeHeroes[activeCursor]].phase = 2;
                                    confirmSubPhase = 8;
                                    subPhase = 1;
                                } else if (effectType == 1) {
                                    confirmSubPhase = 8;
                                    heroes[activeHeroes[activeCursor]].phase = 2;
                                    heroCursor = activeHeroes[activeCursor];
                                    subPhase = 0;
                                } else if (effectType == 2) {
                                    heroes[activeHeroes[activeCursor]].phase = 2;
                                    subPhase = 8;
                                } else if (effectType == 3) {
                                    heroes[activeHeroes[activeCursor]].phase = 2;
                                    subPhase = 8;
                                }
                            }
                        } else {
                            subPhase = 2;
                            menuBusy = true;
                        }
                        resetTooltip();
                        break;
                    default:
                        break;
                }
                break;
            // Confirm pages through resultLines. On the last line the battle closes as a win
            // through the gameData flags, and the result box is hidden.
            case PHASE_RESULT:
                if (!input.isPressed(65536) && !input.isPressed(32)) {
                    break;
                }
                if (resultIndex < resultLines.length - 1) {
                    resultIndex++;
                    break;
                }
                gameData.inBattle = false;
                gameData.setMoveMode((byte) 4);
                gameData.battleFlag = true;
                gameData.battleWon = true;
                resultShown = false;
                break;
            // Confirm pages through the loss lines. After the last one the script runner stops,
            // gameData is reset and the scene cleared, and move mode 2 is set instead of the 4
            // used on a win or escape.
            case PHASE_DEFEAT:
                if (!input.isPressed(65536) && !input.isPressed(32)) {
                    break;
                }
                if (resultIndex < resultLines.length - 1) {
                    resultIndex++;
                    break;
                }
                gameData.inBattle = false;
                ScriptRunner.getInstance().running = false;
                gameData.reset();
                gameData.scene = null;
                gameData.setMoveMode((byte) 2);
                gameData.battleFlag = false;
                gameData.battleWon = false;
                break;
            // Payment prompt. While the SmsDialog runs, keys go to it. Otherwise confirm
            // with choice 0 starts the dialog. Choice 1 goes back to the shop for menuSubPhase 0
            // and 1, and loses the battle for 2.
            case PHASE_CONFIRM:
                // Key 262144 goes to a running dialog. With no dialog running, it returns to the
                // shop for every menuSubPhase, the revive prompt included.
                if (input.isPressed(262144)) {
                    if (dialog.active) {
                        if (input.isPressed(262144)) {
                            dialog.update(262144);
                        }
                    } else {
                        phase = 1;
                        subPhase = 6;
                        heroDown = false;
                        dialog = null;
                    }
                }
                if (input.isPressed(16384) || input.isPressed(16)) {
                    yesNoChoice = 0;
                }
                if (input.isPressed(32768) || input.isPressed(64)) {
                    yesNoChoice = 1;
                }
                // Only keys 65536, 32 or 131072 reach the prompt logic below; 131072 is the key
                // forwarded to a running dialog.
                if (!input.isPressed(65536) && !input.isPressed(32) && !input.isPressed(131072)) {
                    break;
                }
                // Each prompt starts the dialog with its own argument. The outcome comes back
                // through dialog.succeeded or dialog.failed, which resume polls in PHASE_CONFIRM.
                switch (menuSubPhase) {
                    case 0:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            }
                            break;
                        }
                        if (yesNoChoice == 0) {
                            dialog.start(1);
                            break;
                        }
                        if (yesNoChoice == 1) {
                            dialog = null;
                            phase = 1;
                            subPhase = 6;
                        }
                        break;
                    case 1:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            }
                            break;
                        }
                        if (yesNoChoice == 0) {
                            dialog.start(6);
                            break;
                        }
                        if (yesNoChoice == 1) {
                            dialog = null;
                            phase = 1;
                            subPhase = 6;
                        }
                        break;
                    case 2:
                        if (dialog.active) {
                            if (input.isPressed(131072)) {
                                dialog.update(131072);
                            }
                            break;
                        }
                        if (yesNoChoice == 0) {
                            dialog.start(2);
                            break;
                        }
                        if (yesNoChoice == 1) {
                            dialog = null;
                            loseBattle();
                            phase = 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Key 262144 resets the list position in every phase, so the next list opened starts at
        // its top.
        if (input.isPressed(262144)) {
            scrollTop = 0;
            cursorIndex = 0;
            cursorRow = 0;
        }
        KeyInput.clearKeys();
    }

    /**
     * Loads the battle backdrop named by gameData.mapBgm and creates the decor sprites for
     * gameData.mapFlag. A name containing png is cut before png and given ps, so forest.png
     * becomes forest.ps, and the new name is stored back in gameData.mapBgm.
     */
    private void loadBackground() {
        if (gameData.mapBgm != null) {
            int index;
            if ((index = gameData.mapBgm.indexOf("png")) != -1) {
                gameData.mapBgm = gameData.mapBgm.substring(0, index);
                gameData.mapBgm = new StringBuffer().append(gameData.mapBgm).append("ps").toString();
            }
            backgroundImage = ImageUtil.loadImage(
                    new StringBuffer().append("/battle/battlebackground/").append(gameData.mapBgm).toString());
        }
        // mapFlag picks the background decorations: 0 and 1 have none, 2 adds five wandering
        // sprites, and 3 to 5 add sprites at fixed spots.
        if (gameData.mapFlag == 0) {
            return;
        }
        if (gameData.mapFlag == 1) {
            return;
        }
        if (gameData.mapFlag == 2) {
            decorAnims = new Animation[5];
            decorX = new int[5];
            decorY = new int[5];
            decorDirection = new int[5];
            for (int i = 0; i < decorAnims.length; i++) {
                // randomRange takes a width as its second argument, so y covers 20..299 and the
                // direction decorDirection covers 1..4.
                decorX[i] = randomRange(0, Integer.MAX_VALUE) % 176;
                decorY[i] = randomRange(20, 280);
                decorDirection[i] = randomRange(1, 4);
                decorAnims[i] = new Animation("/role/hudie.ani", "/role/");
            }
            return;
        }
        // Two huomiao.ani sprites at fixed points, both at y 84.
        if (gameData.mapFlag == 3) {
            decorAnims = new Animation[2];
            decorX = new int[2];
            decorY = new int[2];
            for (int i = 0; i < decorAnims.length; i++) {
                decorAnims[i] = new Animation("/role/huomiao.ani", "/role/");
                decorY[i] = 84;
            }
            decorX[0] = 59;
            decorX[1] = 175;
            return;
        }
        // Two huomiao.ani sprites in slots 0 and 1 and one popo1.ani sprite in slot 2, each at a
        // fixed point.
        if (gameData.mapFlag == 4) {
            decorAnims = new Animation[3];
            decorX = new int[3];
            decorY = new int[3];
            for (int i = 0; i < decorAnims.length; i++) {
                if (i != 0 && i != 1) {
                    decorAnims[i] = new Animation("/role/popo1.ani", "/role/");
                } else {
                    decorAnims[i] = new Animation("/role/huomiao.ani", "/role/");
                }
            }
            decorX[0] = 55;
            decorY[0] = 84;
            decorX[1] = 103;
            decorY[1] = 100;
            decorX[2] = 60;
            decorY[2] = 110;
            return;
        }
        // Six bingzhu.ani sprites at fixed points. decorDirection stays null here because resume
        // moves sprites only for mapFlag 2.
        if (gameData.mapFlag == 5) {
            decorAnims = new Animation[6];
            decorX = new int[6];
            decorY = new int[6];
            for (int i = 0; i < decorAnims.length; i++) {
                decorAnims[i] = new Animation("/role/bingzhu.ani", "/role/");
            }
            decorX[0] = 60;
            decorY[0] = 115;
            decorX[1] = 175;
            decorY[1] = 100;
            decorX[2] = 100;
            decorY[2] = 119;
            decorX[3] = 163;
            decorY[3] = 124;
            decorX[3] = 11;
            decorY[3] = 94;
            decorX[4] = 125;
            decorY[4] = 252;
            decorX[5] = 196;
            decorY[5] = 68;
        }
    }

    /**
     * Needs heroCount set. initHeroes must run first because the animation names come from
     * heroAnimPaths.
     */
    private void loadHeroes() {
        initHeroes();
        heroAnims = new Animation[heroCount];
        for (int i = 0; i < heroCount; i++) {
            heroAnims[i] = new Animation(heroAnimPaths[i], "/role/");
        }
    }

    /**
     * Heroes with hp 0 start knocked out: usable is set, state 6 is shown, and they are left
     * out of activeHeroes. activeCount is only ever increased here, so this runs once per
     * instance.
     */
    private void initHeroes() {
        heroes = GameData.party;
        heroAnimPaths = new String[heroCount];
        heroPortraits = new Image[heroCount];
        heroStates = new byte[heroCount];
        for (int i = 0; i < heroCount; i++) {
            heroAnimPaths[i] = GameData.party[i].battleAnimPath;
            heroPortraits[i] = ImageUtil.loadImage(new StringBuffer().append("/role/").append(heroes[i].iconPath).toString());
            // The first pass counts heroes with hp above 0, which fixes the length of activeHeroes
            // before it is filled.
            if (heroes[i].hp > 0) {
                activeCount++;
                heroStates[i] = 0;
            } else {
                heroes[i].usable = true;
                heroStates[i] = 6;
            }
        }
        activeHeroes = new byte[activeCount];
        int slot = 0;
        // The second pass fills activeHeroes in ascending party order. Example: hp values {30, 0,
        // 12} give activeCount 2 and activeHeroes {0, 2}, with hero 1 shown in state 6.
        for (byte i = 0; i < heroCount; i++) {
            if (heroes[i].hp > 0) {
                activeHeroes[slot] = i;
                slot++;
            }
        }
    }

    /**
     * Builds one Animation per enemy from the paths that initMonsters prepares; initMonsters has
     * to run first because it sizes and fills those arrays.
     */
    private void loadMonsters() {
        initMonsters();
        monsterAnims = new Animation[monsterCount];
        for (int i = 0; i < monsterCount; i++) {
            monsterAnims[i] = new Animation(monsterAnimPaths[i], monsterAnimDirs[i]);
        }
    }

    /**
     * monsterOrder starts as 0 to monsterCount - 1. A spriteName containing xml is rewritten on
     * the Enemy itself, so the ani name stays on gameData.enemies.
     */
    private void initMonsters() {
        monsters = gameData.enemies;
        monsterAnimPaths = new String[monsterCount];
        monsterAnimDirs = new String[monsterCount];
        monsterOrder = new byte[monsterCount];
        for (int i = 0; i < monsterCount; i++) {
            monsterOrder[i] = (byte) i;
            int index;
            if ((index = gameData.enemies[i].spriteName.indexOf("xml")) != -1) {
                gameData.enemies[i].spriteName = gameData.enemies[i].spriteName.substring(0, index);
                gameData.enemies[i].spriteName = new StringBuffer().append(gameData.enemies[i].spriteName).append("ani")
                        .toString();
            }
            monsterAnimPaths[i] = new StringBuffer().append("/role/").append(gameData.enemies[i].spriteName).toString();
            monsterAnimDirs[i] = "/role/";
        }
    }

    /**
     * Returns min plus a value from 0 to range - 1, with the Random created on first use. The
     * percentage rolls in this class call it as randomRange(0, Integer.MAX_VALUE) % 100 to get
     * 0..99.
     */
    private int randomRange(int min, int range) {
        if (random == null) {
            random = new Random();
        }
        return min + Math.abs(random.nextInt()) % range;
    }

    /**
     * One game tick. It moves the background sprites, times out the message, advances the rules of
     * the current phase and then plays every actor's current state. PHASE_ACTION_RESULT waits for
     * flags that the draw methods clear, so the battle only moves on while paint keeps being
     * called.
     */
    public final void resume() {
        if (decorAnims != null) {
            for (int i = 0; i < decorAnims.length; i++) {
                // Only mapFlag 2 sprites wander. Direction 1 lowers y down to 30, 2 raises it up
                // to 168, 3 lowers x down to 10, and 4 raises it up to 166.
                if (gameData.mapFlag == 2) {
                    // decorRepick is raised every 80 ticks and cleared after the last sprite
                    // picks a new direction, so all sprites repick in the same pass.
                    if (decorRepick) {
                        decorDirection[i] = randomRange(1, 4);
                        if (i == decorAnims.length - 1) {
                            decorRepick = false;
                        }
                    }
                    if (decorDirection[i] == 1) {
                        if (decorY[i] > 30) {
                            decorY[i]--;
                        }
                    } else if (decorDirection[i] == 2) {
                        if (decorY[i] < 168) {
                            decorY[i]++;
                        }
                    } else if (decorDirection[i] == 3) {
                        if (decorX[i] > 10) {
                            decorX[i]--;
                        }
                    } else if (decorDirection[i] == 4 && decorX[i] < 166) {
                        decorX[i]++;
                    }
                }
                // Every decor animation advances on even frame counts only, that is every other
                // tick.
                if (KeyInput.getInstance().frameCount % 2 == 0) {
                    decorAnims[i].play(0);
                }
            }
            if (KeyInput.getInstance().frameCount % 80 == 0) {
                decorRepick = true;
            }
        }
        // The message lasts until fadeTimer reaches 10; clearing it also clears heroBarsAnimating.
        if (messageShown) {
            if (fadeTimer < 10) {
                fadeTimer++;
            } else {
                fadeTimer = 0;
                messageShown = false;
                heroBarsAnimating = false;
            }
        }
        switch (phase) {
            case PHASE_MENU:
                switch (subPhase) {
                    case 0:
                        // Outside itemMode, a selected hero who has already acted is skipped to
                        // the next entry, wrapping at the end of activeHeroes.
                        if (!itemMode) {
                            if (heroes[activeHeroes[activeCursor]].dead) {
                                activeCursor++;
                                if (activeCursor > activeHeroes.length - 1) {
                                    activeCursor = 0;
                                }
                            }
                            break;
                        }
                        // Item use. Once the target's state 4 animation reports isFinished(4), the
                        // user is marked as acted and PHASE_ACTION_RESULT (actionMode 0) applies
                        // the staged values. A knocked-out target skips the animation.
                        if (actionDone) {
                            if (heroes[heroCursor].hp > 0) {
                                heroStates[heroCursor] = 4;
                                if (heroAnims[heroCursor].isFinished(4)) {
                                    heroAnims[heroCursor].play(4, 0);
                                    heroStates[heroCursor] = 0;
                                    actedCount++;
                                    // The hero who used the item, not its target, is the one
                                    // marked as having acted.
                                    heroes[activeHeroes[activeCursor]].dead = true;
                                    effectPlaying = true;
                                    phase = PHASE_ACTION_RESULT;
                                    actionMode = 0;
                                    heroBarsAnimating = true;
                                    actionDone = false;
                                }
                            } else {
                                actedCount++;
                                heroes[activeHeroes[activeCursor]].dead = true;
                                effectPlaying = true;
                                phase = PHASE_ACTION_RESULT;
                                actionMode = 0;
                                heroBarsAnimating = true;
                                actionDone = false;
                            }
                        }
                        break;
                    case 1:
                        while (monsters[monsterCursor].dead) {
                            if (monsterCursor < monsterCount - 1) {
                                monsterCursor++;
                                continue;
                            }
                            monsterCursor = 0;
                        }
                        break;
                    case 2:
                        // opening / closing animation of the ring menu
                        if (menuBusy) {
                            // The ring opens by growing curveX to 15 and then curveY to 15, in
                            // steps of 5, three ticks each. It closes in reverse, and nextSubPhase
                            // takes over on the tick when both reach 0.
                            if (curveX < 15) {
                                curveX += 5;
                            } else if (curveY < 15) {
                                curveY += 5;
                            }
                        } else {
                            if (curveY > 0) {
                                curveY -= 5;
                            } else {
                                curveY = 0;
                                if (curveX > 0) {
                                    curveX -= 5;
                                } else {
                                    curveX = 0;
                                }
                            }
                            if (curveY == 0 && curveX == 0) {
                                subPhase = nextSubPhase;
                            }
                        }
                        // directionIndex follows the highlight: 4 for negative moveX, 2 for
                        // positive, 1 for negative moveY, 3 for positive, and 0 at the centre.
                        if (moveX < 0) {
                            directionIndex = 4;
                        }
                        if (moveX > 0) {
                            directionIndex = 2;
                        }
                        if (moveY < 0) {
                            directionIndex = 1;
                        }
                        if (moveY > 0) {
                            directionIndex = 3;
                        }
                        if (moveX == 0 && moveY == 0) {
                            directionIndex = 0;
                        }
                        break;
                    case 3:
                        heroes[activeHeroes[activeCursor]].phase = 1;
                        phase = PHASE_BATTLE_HERO;
                        break;
                    case 6:
                        // The cost is refreshed every tick, so it always matches the current
                        // amount and row.
                        if (cursorIndex > reservedRows - 1) {
                            coinCost = coinItems[cursorIndex - reservedRows].price * purchaseCount;
                        }
                        updateCoin();
                        break;
                    case 8:
                        // A spell that needs no target choice, or whose target has been confirmed,
                        // moves to PHASE_BATTLE_HERO, where the caster's phase 2 drives the cast.
                        phase = PHASE_BATTLE_HERO;
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_BATTLE_HERO:
                // Branches on the acting hero's phase: 1 is a melee attack and 2 a spell.
                switch (heroes[activeHeroes[activeCursor]].phase) {
                    case 1:
                        // The home positions of attacker and target are saved once per attack,
                        // because the run moves the attacker's table entry in place.
                        if (savedHeroX == -1 && savedHeroY == -1) {
                            savedHeroX = heroPositions[activeHeroes[activeCursor]][0];
                            savedHeroY = heroPositions[activeHeroes[activeCursor]][1];
                        }
                        if (savedMonX == -1 && savedMonY == -1) {
                            savedMonX = monsterPositions[monsterCursor][0];
                            savedMonY = monsterPositions[monsterCursor][1];
                        }
                        // The attacker moves 16 px left and 8 px toward the target's y each tick
                        // until it is no more than 60 px right of the target. Example: toward an
                        // enemy at x 35 it passes 172, 156, 140, 124, 108 and 92, and the next
                        // tick snaps it to 95.
                        if (heroPositions[activeHeroes[activeCursor]][0] > savedMonX + 60) {
                            heroPositions[activeHeroes[activeCursor]][0] -= 16;
                            if (heroPositions[activeHeroes[activeCursor]][1] > savedMonY) {
                                heroPositions[activeHeroes[activeCursor]][1] -= 8;
                            } else if (heroPositions[activeHeroes[activeCursor]][1] < savedMonY) {
                                heroPositions[activeHeroes[activeCursor]][1] += 8;
                            }
                            heroStates[activeHeroes[activeCursor]] = 7;
                        } else {
                            heroPositions[activeHeroes[activeCursor]][0] = savedMonX + 60;
                            heroPositions[activeHeroes[activeCursor]][1] = savedMonY;
                            // On arrival, a 0..99 roll below 10 picks state 2, which doubles the
                            // damage below; every other roll uses state 1. critRoll stays set
                            // until the hit resolves, so the roll is drawn once per attack.
                            if (critRoll == -1) {
                                critRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                                if (critRoll < 10) {
                                    heroStates[activeHeroes[activeCursor]] = 2;
                                } else {
                                    heroStates[activeHeroes[activeCursor]] = 1;
                                }
                            }
                        }
                        // The hit resolves only once the hero animation reports isFinished for
                        // state 1 or state 2.
                        if (!heroAnims[activeHeroes[activeCursor]].isFinished(1)
                                && !heroAnims[activeHeroes[activeCursor]].isFinished(2)) {
                            break;
                        }
                        // The crit roll is cleared for the next attack, and states 1, 2 and 7 are
                        // played with argument 0 before the hero returns to state 0.
                        critRoll = -1;
                        heroAnims[activeHeroes[activeCursor]].play(1, 0);
                        heroAnims[activeHeroes[activeCursor]].play(2, 0);
                        heroAnims[activeHeroes[activeCursor]].play(7, 0);
                        // Marks the attacker as having acted in this round.
                        heroes[activeHeroes[activeCursor]].dead = true;
                        actedCount++;
                        if (heroStates[activeHeroes[activeCursor]] == 2) {
                            // The damage is only staged in the enemy's pending value;
                            // PHASE_ACTION_RESULT subtracts it after the popup and the bar.
                            monsters[monsterCursor].pending = CombatFormulas.damageToMonster(monsters[monsterCursor],
                                    heroes[activeHeroes[activeCursor]]) * 2;
                        } else {
                            monsters[monsterCursor].pending = CombatFormulas.damageToMonster(monsters[monsterCursor],
                                    heroes[activeHeroes[activeCursor]]);
                        }
                        heroStates[activeHeroes[activeCursor]] = 0;
                        // Attacker and target snap back to their saved home positions, and the
                        // saves are cleared for the next action.
                        if (savedHeroX != -1 && savedHeroY != -1) {
                            heroPositions[activeHeroes[activeCursor]][0] = savedHeroX;
                            heroPositions[activeHeroes[activeCursor]][1] = savedHeroY;
                            savedHeroX = -1;
                            savedHeroY = -1;
                        }
                        if (savedMonX != -1 && savedMonY != -1) {
                            monsterPositions[monsterCursor][0] = savedMonX;
                            monsterPositions[monsterCursor][1] = savedMonY;
                            savedMonX = -1;
                            savedMonY = -1;
                        }
                        // A type 4 item bonus (hitFlag) lasts four attacks. animSpeed counts them,
                        // and on the fourth the bonus held in sightRange is taken back off
                        // attack.
                        if (heroes[activeHeroes[activeCursor]].hitFlag) {
                            if (heroes[activeHeroes[activeCursor]].animSpeed >= 3) {
                                heroes[activeHeroes[activeCursor]].attack -= heroes[activeHeroes[activeCursor]].sightRange;
                                heroes[activeHeroes[activeCursor]].animSpeed = 0;
                                heroes[activeHeroes[activeCursor]].sightRange = 0;
                                heroes[activeHeroes[activeCursor]].hitFlag = false;
                            } else {
                                heroes[activeHeroes[activeCursor]].animSpeed++;
                            }
                        }
                        // These flags start the enemy popup and bar in drawMonsters, and
                        // actionMode 1 waits for them.
                        monsterBarsAnimating = true;
                        effectPlaying = true;
                        phase = PHASE_ACTION_RESULT;
                        actionMode = 1;
                        break;
                    case 2:
                        // Effect anchor: 0 is the chosen enemy plus the spell's offset, 1 the
                        // chosen hero, 2 the caster's x at y 160 plus offset, and 3 the first
                        // enemy slot's x at y 160 plus offset. 160 is half the 320 px screen
                        // height.
                        if (effectType == 0) {
                            effectX = monsterPositions[monsterCursor][0] + effectOffsetX;
                            effectY = monsterPositions[monsterCursor][1] + effectOffsetY;
                        } else if (effectType == 1) {
                            effectX = heroPositions[heroCursor][0];
                            effectY = heroPositions[heroCursor][1];
                        } else if (effectType == 2) {
                            effectX = heroPositions[activeHeroes[activeCursor]][0];
                            effectY = 160 + effectOffsetY;
                        } else if (effectType == 3) {
                            effectX = monsterPositions[0][0] + effectOffsetX;
                            effectY = 160 + effectOffsetY;
                        }
                        // The caster holds state 3 until its animation reports isFinished(3); only
                        // then does the effect begin to advance.
                        heroStates[activeHeroes[activeCursor]] = 3;
                        if (heroAnims[activeHeroes[activeCursor]].isFinished(3)) {
                            heroStates[activeHeroes[activeCursor]] = 0;
                            // When the effect reports isFinished(0), the spell is applied; until
                            // then it advances one frame per tick.
                            if (effectAnim.isFinished(0)) {
                                // After the paid prompt, the spell applied is the one loaded into
                                // currentMagic rather than one of the caster's magics. killFlash
                                // and fadeTimer are cleared so that paint stops the flash.
                                if (killFlash) {
                                    applyMagic(currentMagic);
                                    killFlash = false;
                                    fadeTimer = 0;
                                } else {
                                    applyMagic((ItemData) heroes[activeHeroes[activeCursor]].magics.elementAt(savedMagicIndex));
                                }
                                savedMagicIndex = 0;
                                // When the entry at cursorIndex has category 2, neither enemy flag
                                // is set, so PHASE_ACTION_RESULT commits on the next tick without
                                // a popup or bar.
                                if (effectType == 0) {
                                    if (((ItemData) heroes[activeHeroes[activeCursor]].magics
                                            .elementAt(cursorIndex)).category != 2) {
                                        monsterBarsAnimating = true;
                                        effectPlaying = true;
                                    }
                                    actionMode = 1;
                                } else if (effectType == 1) {
                                    actionMode = 0;
                                    heroBarsAnimating = true;
                                    effectPlaying = true;
                                } else if (effectType == 2) {
                                    actionMode = 0;
                                    heroBarsAnimating = true;
                                    effectPlaying = true;
                                } else if (effectType == 3) {
                                    monsterBarsAnimating = true;
                                    effectPlaying = true;
                                    actionMode = 1;
                                }
                                // The caster is marked as having acted. Releasing the effect
                                // leaves drawEffect nothing to draw until the next spell starts.
                                heroes[activeHeroes[activeCursor]].dead = true;
                                phase = PHASE_ACTION_RESULT;
                                actedCount++;
                                heroAnims[activeHeroes[activeCursor]].play(3, 0);
                                effectAnim.release();
                                effectAnim = null;
                            } else {
                                effectAnim.play(0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_BATTLE_MONSTER:
                // The target is drawn once per enemy turn: a random standing hero when more than
                // one stands, otherwise the only one. activeCursor is moved to the target's
                // position in activeHeroes.
                if (activeHeroes.length > 1) {
                    if (targetIndex == -1) {
                        activeCursor = (byte) (randomRange(0, Integer.MAX_VALUE) % activeHeroes.length);
                        targetIndex = activeHeroes[activeCursor];
                    }
                } else {
                    targetIndex = activeHeroes[0];
                }
                // action 1 = melee attack, action 2 = magic
                if (monsters[monsterOrder[monsterTurn]].monsterSkills.length > 0
                        && monsters[monsterOrder[monsterTurn]].monsterSkills != null) {
                    // Enemies with skills cast with a 30 percent chance (a roll 0..99 below 30)
                    // and pick one skill at random. castRoll keeps the roll until the action
                    // ends, so the choice is made once per turn.
                    if (castRoll == -1) {
                        castRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                        if (castRoll < 30) {
                            monsters[monsterOrder[monsterTurn]].action = 2;
                            int skill = 0;
                            if (monsters[monsterOrder[monsterTurn]].monsterSkills.length > 1) {
                                skill = randomRange(0, Integer.MAX_VALUE)
                                        % monsters[monsterOrder[monsterTurn]].monsterSkills.length;
                            } else if (monsters[monsterOrder[monsterTurn]].monsterSkills.length == 1) {
                                skill = 0;
                            }
                            chosenMagicId = monsters[monsterOrder[monsterTurn]].monsterSkills[skill];
                        } else {
                            monsters[monsterOrder[monsterTurn]].action = 1;
                        }
                    }
                } else {
                    monsters[monsterOrder[monsterTurn]].action = 1;
                }
                if (monsterTurn < monsterOrder.length) {
                    switch (monsters[monsterOrder[monsterTurn]].action) {
                        case 1:
                            if (savedHeroX == -1 && savedHeroY == -1) {
                                savedHeroX = heroPositions[targetIndex][0];
                                savedHeroY = heroPositions[targetIndex][1];
                            }
                            if (savedMonX == -1 && savedMonY == -1) {
                                savedMonX = monsterPositions[monsterOrder[monsterTurn]][0];
                                savedMonY = monsterPositions[monsterOrder[monsterTurn]][1];
                            }
                            // The enemy moves 16 px right and 8 px toward the target's y each tick
                            // until it is 60 px left of the target, then starts state 1. Example:
                            // toward a hero at x 188 it passes 51, 67, 83, 99, 115 and 131, then
                            // the next tick snaps it to 128.
                            if (monsterPositions[monsterOrder[monsterTurn]][0] < savedHeroX - 60) {
                                monsterPositions[monsterOrder[monsterTurn]][0] += 16;
                                if (monsterPositions[monsterOrder[monsterTurn]][1] > savedHeroY) {
                                    monsterPositions[monsterOrder[monsterTurn]][1] -= 8;
                                } else if (monsterPositions[monsterOrder[monsterTurn]][1] < savedHeroY) {
                                    monsterPositions[monsterOrder[monsterTurn]][1] += 8;
                                }
                            } else {
                                monsterPositions[monsterOrder[monsterTurn]][0] = savedHeroX - 60;
                                monsterPositions[monsterOrder[monsterTurn]][1] = savedHeroY;
                                monsterStates[monsterOrder[monsterTurn]] = 1;
                            }
                            // A 0..99 roll below the target's luck sets dodged. The hero is
                            // then drawn shifted by (+10, -20), and PHASE_ACTION_RESULT does not
                            // subtract the damage. The roll stays set until the enemy's turn ends,
                            // so it is drawn once per attack.
                            if (dodgeRoll == -1) {
                                dodgeRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                                if (dodgeRoll < heroes[targetIndex].luck) {
                                    dodged = true;
                                }
                            }
                            // On a dodge, no flinch animation plays, and effectPlaying lets
                            // drawHeroes show the dodge icon.
                            if (dodged) {
                                heroPositions[targetIndex][0] = savedHeroX + 10;
                                heroPositions[targetIndex][1] = savedHeroY - 20;
                                effectPlaying = true;
                            } else if (monsterStates[monsterOrder[monsterTurn]] == 1
                                    && monsterAnims[monsterOrder[monsterTurn]]
                                            .frameIndex(monsterStates[monsterOrder[monsterTurn]]) >= 0
                                    && monsters[monsterOrder[monsterTurn]].hitFrames != null
                                    && hitIndex < monsters[monsterOrder[monsterTurn]].hitFrames.length) {
                                // On each frame listed in hitFrames, the target's state 5
                                // animation is played with argument 1, and with 0 on other frames.
                                // hitIndex walks through hitFrames.
                                heroStates[targetIndex] = 5;
                                if (monsterAnims[monsterOrder[monsterTurn]]
                                        .frameIndex(monsterStates[monsterOrder[monsterTurn]])
                                        == monsters[monsterOrder[monsterTurn]].hitFrames[hitIndex]) {
                                    heroAnims[targetIndex].play(5, 1);
                                    hitIndex++;
                                } else {
                                    heroAnims[targetIndex].play(5, 0);
                                }
                            }
                            // Damage is staged only when isFinished reports true both for the
                            // enemy's state 1 and for the hero's state 5.
                            if (monsterAnims[monsterOrder[monsterTurn]].isFinished(1)) {
                                monsterStates[monsterOrder[monsterTurn]] = 0;
                                if (heroAnims[targetIndex].isFinished(5)) {
                                    hitIndex = 0;
                                    heroStates[targetIndex] = 0;
                                    monsterAnims[monsterOrder[monsterTurn]].play(1, 0);
                                    if (savedHeroX != -1 && savedHeroY != -1) {
                                        heroPositions[targetIndex][0] = savedHeroX;
                                        heroPositions[targetIndex][1] = savedHeroY;
                                        savedHeroX = -1;
                                        savedHeroY = -1;
                                    }
                                    if (savedMonX != -1 && savedMonY != -1) {
                                        monsterPositions[monsterOrder[monsterTurn]][0] = savedMonX;
                                        monsterPositions[monsterOrder[monsterTurn]][1] = savedMonY;
                                        savedMonX = -1;
                                        savedMonY = -1;
                                    }
                                    // pendingHp stages the damage, and PHASE_ACTION_RESULT subtracts
                                    // it.
                                    heroes[targetIndex].pendingHp = CombatFormulas.damageToHero(heroes[targetIndex],
                                            monsters[monsterOrder[monsterTurn]]);
                                    // A type 5 item bonus (fleeing) lasts four enemy hits.
                                    // rangeTurns counts them, and on the fourth rangeBonus is
                                    // taken back off defense.
                                    if (heroes[activeHeroes[activeCursor]].fleeing) {
                                        if (heroes[targetIndex].rangeTurns >= 3) {
                                            heroes[targetIndex].defense -= heroes[targetIndex].rangeBonus;
                                            heroes[targetIndex].rangeTurns = 0;
                                            heroes[targetIndex].rangeBonus = 0;
                                            heroes[activeHeroes[activeCursor]].fleeing = false;
                                        } else {
                                            heroes[targetIndex].rangeTurns++;
                                        }
                                    }
                                    // castRoll is cleared so the next enemy draws its own roll;
                                    // dodged and dodgeRoll are cleared only after
                                    // PHASE_ACTION_RESULT has read them.
                                    castRoll = -1;
                                    effectPlaying = true;
                                    phase = PHASE_ACTION_RESULT;
                                    actionMode = 0;
                                    // A dodge starts no hero bar, so PHASE_ACTION_RESULT does not
                                    // wait for one.
                                    if (!dodged) {
                                        heroBarsAnimating = true;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (effectAnim == null) {
                                // Enemy spells are read from /data/Magic.bin by id. id is then
                                // set to that row, and applyMagic switches on id, so the spell
                                // id is also the effect kind applyMagic handles.
                                RecordTable magicFile = new RecordTable("/data/Magic.bin");
                                currentMagic = new ItemData();
                                currentMagic.load(magicFile.readRecord(chosenMagicId));
                                String animName = currentMagic.effectFile;
                                currentMagic.id = chosenMagicId;
                                chosenMagicId = 0;
                                int index;
                                if ((index = animName.indexOf("xml")) != -1) {
                                    String base = animName.substring(0, index);
                                    animName = new StringBuffer().append(base).append("ani").toString();
                                }
                                effectAnim = new Animation(
                                        new StringBuffer().append("/battle/battleeffect/").append(animName).toString(),
                                        "/battle/battleeffect/");
                                effectAnim.play(0, 0);
                                effectOffsetX = currentMagic.monsterOffsetX;
                                effectOffsetY = currentMagic.monsterOffsetY;
                                effectType = currentMagic.effectType;
                                // When the effect's current frame equals effectFrames[hitIndex],
                                // the targets flinch and hitIndex moves on to the next listed
                                // frame.
                                effectFrames = new int[currentMagic.effects.length];
                                for (int i = 0; i < effectFrames.length; i++) {
                                    effectFrames[i] = currentMagic.effects[i];
                                }
                            }
                            // Effect anchor: 0 is the target hero plus offset, 1 the casting enemy
                            // itself, and 3 the first hero slot's x at y 160 plus offset. For 2
                            // the previous position is kept.
                            if (effectType == 0) {
                                effectX = heroPositions[targetIndex][0] + effectOffsetX;
                                effectY = heroPositions[targetIndex][1] + effectOffsetY;
                            } else if (effectType == 1) {
                                effectX = monsterPositions[monsterOrder[monsterTurn]][0];
                                effectY = monsterPositions[monsterOrder[monsterTurn]][1];
                            } else if (effectType != 2 && effectType == 3) {
                                effectX = heroPositions[0][0] + effectOffsetX;
                                effectY = 160 + effectOffsetY;
                            }
                            // The caster plays state 1, and the effect starts stepping only once
                            // that state reports isFinished(1).
                            monsterStates[monsterOrder[monsterTurn]] = 1;
                            if (monsterAnims[monsterOrder[monsterTurn]].isFinished(1)) {
                                if (effectAnim.frameIndex(0) >= 0 && effectFrames != null
                                        && hitIndex < effectFrames.length
                                        && effectAnim.frameIndex(0) == effectFrames[hitIndex]) {
                                    if (effectType == 0) {
                                        heroStates[targetIndex] = 5;
                                        heroAnims[targetIndex].play(5, 1);
                                    }
                                    if (effectType == 3) {
                                        for (int i = 0; i < activeHeroes.length; i++) {
                                            heroStates[activeHeroes[i]] = 5;
                                            heroAnims[activeHeroes[i]].play(5, 1);
                                        }
                                    }
                                    hitIndex++;
                                }
                                monsterStates[monsterOrder[monsterTurn]] = 0;
                                // When the effect finishes, applyMagic stages the spell and
                                // actionMode picks the branch that commits it: 0 for types 0 and
                                // 3, 1 for types 1 and 2.
                                if (effectAnim.isFinished(0)) {
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        heroStates[activeHeroes[i]] = 0;
                                    }
                                    applyMagic(currentMagic);
                                    hitIndex = 0;
                                    if (effectType == 0) {
                                        effectPlaying = true;
                                        heroBarsAnimating = true;
                                        actionMode = 0;
                                    } else if (effectType == 1) {
                                        actionMode = 1;
                                        effectPlaying = true;
                                        monsterBarsAnimating = true;
                                    } else if (effectType == 2) {
                                        effectPlaying = true;
                                        actionMode = 1;
                                        heroBarsAnimating = true;
                                    } else if (effectType == 3) {
                                        effectPlaying = true;
                                        heroBarsAnimating = true;
                                        actionMode = 0;
                                    }
                                    phase = PHASE_ACTION_RESULT;
                                    actedCount++;
                                    monsterAnims[monsterOrder[monsterTurn]].play(1, 0);
                                    heroStates[targetIndex] = 0;
                                    effectAnim.release();
                                    effectAnim = null;
                                    currentMagic = null;
                                    castRoll = -1;
                                    break;
                                }
                                effectAnim.play(0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case PHASE_CONFIRM:
                // Each outcome flag is cleared before its handler runs, so a result is handled
                // only once.
                if (dialog.failed) {
                    dialog.failed = false;
                    onPaymentFailed();
                    break;
                }
                if (dialog.succeeded) {
                    dialog.succeeded = false;
                    onPaymentSuccess();
                }
                break;
            // Commits an action once its bars and popups end. actionMode 0 waits for
            // heroBarsAnimating (hero bars) to clear, and actionMode 1 waits for
            // monsterBarsAnimating (enemy bars).
            // Within actionMode 0 the checks run in this order: item use, hero spell on heroes,
            // enemy melee, enemy spell.
            case PHASE_ACTION_RESULT:
                switch (actionMode) {
                    case 0:
                        // Nothing is committed until drawHeroes and the bar methods have cleared
                        // heroBarsAnimating.
                        if (!heroBarsAnimating) {
                            if (itemMode) {
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 1) {
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        // Staged pendingHp and frame are added and capped at maxHp
                                        // and maxMp, then cleared. Example: hp 80 with pendingHp 50
                                        // and maxHp 100 gives 100.
                                        if (heroes[activeHeroes[i]].hp < heroes[activeHeroes[i]].maxHp) {
                                            heroes[activeHeroes[i]].hp += heroes[activeHeroes[i]].pendingHp;
                                            if (heroes[activeHeroes[i]].hp > heroes[activeHeroes[i]].maxHp) {
                                                heroes[activeHeroes[i]].hp = heroes[activeHeroes[i]].maxHp;
                                            }
                                        }
                                        if (heroes[activeHeroes[i]].mp < heroes[activeHeroes[i]].maxMp) {
                                            heroes[activeHeroes[i]].mp += heroes[activeHeroes[i]].frame;
                                            if (heroes[activeHeroes[i]].mp > heroes[activeHeroes[i]].maxMp) {
                                                heroes[activeHeroes[i]].mp = heroes[activeHeroes[i]].maxMp;
                                            }
                                        }
                                        heroes[activeHeroes[i]].pendingHp = 0;
                                        heroes[activeHeroes[i]].frame = 0;
                                    }
                                }
                                // Single-target restore items of types 0 to 2 add their staged hp
                                // and mp only while the value is below its maximum; the cap rule
                                // is the one shown for scope 1 items.
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 0
                                        && (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 0
                                                || ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 1
                                                || ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2)) {
                                    if (heroes[heroCursor].hp < heroes[heroCursor].maxHp) {
                                        heroes[heroCursor].hp += heroes[heroCursor].pendingHp;
                                        if (heroes[heroCursor].hp > heroes[heroCursor].maxHp) {
                                            heroes[heroCursor].hp = heroes[heroCursor].maxHp;
                                        }
                                        heroes[heroCursor].pendingHp = 0;
                                    }
                                    if (heroes[heroCursor].mp < heroes[heroCursor].maxMp) {
                                        heroes[heroCursor].mp += heroes[heroCursor].frame;
                                        if (heroes[heroCursor].mp > heroes[heroCursor].maxMp) {
                                            heroes[heroCursor].mp = heroes[heroCursor].maxMp;
                                        }
                                        heroes[heroCursor].frame = 0;
                                    }
                                }
                                // Revive. Only a type 3 item with id 4 on a knocked-out hero
                                // brings the hero back, with the staged hp, and counts as that
                                // hero having acted this round.
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 3
                                        && ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).id == 4
                                        && heroes[heroCursor].usable) {
                                    // revive: put the hero back into the active list
                                    byte[] newActive = new byte[activeHeroes.length + 1];
                                    int source = 0;
                                    // The revived index is placed before the first larger index, or
                                    // last, and the others are copied in order. For example, active
                                    // [0, 2] with hero 1 revived gives [0, 1, 2], and active [0] with
                                    // hero 2 revived gives [0, 2].
                                    for (int i = 0; i < newActive.length; i++) {
                                        if (i == source
                                                && (source == activeHeroes.length || activeHeroes[source] > heroCursor)) {
                                            newActive[i] = heroCursor;
                                        } else {
                                            newActive[i] = activeHeroes[source];
                                            source++;
                                        }
                                    }
                                    activeHeroes = new byte[newActive.length];
                                    System.arraycopy(newActive, 0, activeHeroes, 0, newActive.length);
                                    // Revival raises activeCount and actedCount together, so the
                                    // revived hero does not change whether the round is over.
                                    activeCount++;
                                    actedCount++;
                                    heroes[heroCursor].dead = true;
                                    heroes[heroCursor].usable = false;
                                    heroStates[heroCursor] = 0;
                                    heroes[heroCursor].hp += heroes[heroCursor].pendingHp;
                                    heroes[heroCursor].pendingHp = 0;
                                }
                                // Type 4: any previous bonus is removed before the new one is
                                // added, so two uses do not stack. The new bonus is kept in
                                // sightRange and added to attack.
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 4) {
                                    actionDone = false;
                                    heroes[heroCursor].animSpeed = 0;
                                    heroes[heroCursor].hitFlag = true;
                                    if (heroes[heroCursor].sightRange != 0) {
                                        heroes[heroCursor].attack -= heroes[heroCursor].sightRange;
                                        heroes[heroCursor].sightRange = 0;
                                    }
                                    heroes[heroCursor].sightRange = GameData.calcAttackBonus(
                                            (ItemInfo) gameData.itemBag.elementAt(cursorIndex), heroes[heroCursor]);
                                    heroes[heroCursor].attack += heroes[heroCursor].sightRange;
                                }
                                // Type 5 works like type 4, with rangeBonus on defense, rangeTurns
                                // reset and fleeing set.
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 5) {
                                    actionDone = false;
                                    heroes[heroCursor].rangeTurns = 0;
                                    heroes[heroCursor].fleeing = true;
                                    if (heroes[heroCursor].rangeBonus != 0) {
                                        heroes[heroCursor].defense -= heroes[heroCursor].rangeBonus;
                                        heroes[heroCursor].rangeBonus = 0;
                                    }
                                    heroes[heroCursor].rangeBonus = GameData.calcDefenseBonus((ItemInfo) gameData.itemBag.elementAt(cursorIndex));
                                    heroes[heroCursor].defense += heroes[heroCursor].rangeBonus;
                                }
                                // count is the stack count. A stack of 3 drops to 2; using the last
                                // one removes the entry, which shifts the later items up one
                                // index.
                                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).count > 1) {
                                    ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).count--;
                                } else {
                                    gameData.itemBag.removeElementAt(cursorIndex);
                                }
                                // Hero choice continues until every standing hero has acted, then
                                // the enemies start from the first entry of monsterOrder.
                                itemMode = false;
                                if (actedCount != activeCount) {
                                    phase = PHASE_MENU;
                                    subPhase = 0;
                                    return;
                                }
                                monsterTurn = 0;
                                phase = PHASE_BATTLE_MONSTER;
                                return;
                            }
                            // A hero spell that affected heroes: a single-target heal (type 1) or
                            // an all-hero heal (type 2) is committed with the same cap, then the
                            // MP cost in frame is paid. Example: mp 30 with cost 12 leaves 18.
                            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                                if (effectType == 1 && heroes[heroCursor].hp < heroes[heroCursor].maxHp) {
                                    heroes[heroCursor].hp += heroes[heroCursor].pendingHp;
                                    if (heroes[heroCursor].hp > heroes[heroCursor].maxHp) {
                                        heroes[heroCursor].hp = heroes[heroCursor].maxHp;
                                    }
                                    heroes[heroCursor].pendingHp = 0;
                                }
                                if (effectType == 2) {
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        if (heroes[activeHeroes[i]].hp < heroes[activeHeroes[i]].maxHp) {
                                            heroes[activeHeroes[i]].hp += heroes[activeHeroes[i]].pendingHp;
                                            if (heroes[activeHeroes[i]].hp > heroes[activeHeroes[i]].maxHp) {
                                                heroes[activeHeroes[i]].hp = heroes[activeHeroes[i]].maxHp;
                                            }
                                        }
                                        heroes[activeHeroes[i]].pendingHp = 0;
                                    }
                                }
                                heroes[activeHeroes[activeCursor]].phase = 0;
                                heroes[activeHeroes[activeCursor]].mp -= heroes[activeHeroes[activeCursor]].frame;
                                heroes[activeHeroes[activeCursor]].frame = 0;
                                if (actedCount != activeCount) {
                                    phase = PHASE_MENU;
                                    subPhase = 0;
                                    return;
                                }
                                monsterTurn = 0;
                                phase = PHASE_BATTLE_MONSTER;
                                return;
                            }
                            if (monsters[monsterOrder[monsterTurn]].action == 1) {
                                if (!dodged) {
                                    // Damage equal to or above hp knocks the hero out: hp 0,
                                    // state 6 and usable. If nobody is left standing, the revive
                                    // payment prompt opens (menuSubPhase 2, second choice
                                    // preselected) instead of the battle being lost at once.
                                    if (heroes[targetIndex].hp > heroes[targetIndex].pendingHp) {
                                        heroes[targetIndex].hp -= heroes[targetIndex].pendingHp;
                                        heroes[targetIndex].pendingHp = 0;
                                    } else {
                                        heroes[targetIndex].hp = 0;
                                        heroStates[targetIndex] = 6;
                                        heroes[targetIndex].usable = true;
                                        activeCount--;
                                        if (activeCount == 0) {
                                            yesNoChoice = 1;
                                            phase = 6;
                                            menuSubPhase = 2;
                                            dialog = new SmsDialog();
                                            return;
                                        }
                                        // The fallen hero leaves activeHeroes: later entries shift
                                        // down one place and the last is dropped. Example: [0, 1,
                                        // 2] losing hero 1 gives [0, 2, 2] after the shift, then
                                        // [0, 2].
                                        boolean found = false;
                                        for (int i = 0; i < activeHeroes.length; i++) {
                                            if (targetIndex == activeHeroes[i]) {
                                                found = true;
                                            }
                                            if (found && i < activeHeroes.length - 1) {
                                                activeHeroes[i] = activeHeroes[i + 1];
                                            }
                                        }
                                        byte[] remaining = new byte[activeHeroes.length - 1];
                                        System.arraycopy(activeHeroes, 0, remaining, 0, activeHeroes.length - 1);
                                        activeHeroes = remaining;
                                        activeCursor = 0;
                                    }
                                }
                                // Per-attack state is cleared and the next enemy in monsterOrder
                                // acts. After the last one, the round resets: acted marks and
                                // actedCount are cleared and hero choice restarts at the first
                                // standing hero.
                                dodged = false;
                                dodgeRoll = -1;
                                targetIndex = -1;
                                monsters[monsterOrder[monsterTurn]].action = 0;
                                monsterTurn++;
                                if (monsterTurn < monsterOrder.length) {
                                    phase = PHASE_BATTLE_MONSTER;
                                    return;
                                }
                                actedCount = 0;
                                monsterTurn = 0;
                                for (int i = 0; i < activeHeroes.length; i++) {
                                    heroes[activeHeroes[i]].dead = false;
                                }
                                activeCursor = 0;
                                phase = PHASE_MENU;
                                subPhase = 0;
                                return;
                            }
                            if (monsters[monsterOrder[monsterTurn]].action == 2) {
                                // A single-target enemy spell is committed like a melee hit,
                                // including the knock-out and the revive prompt.
                                if (effectType == 0) {
                                    if (heroes[targetIndex].hp > heroes[targetIndex].pendingHp) {
                                        heroes[targetIndex].hp -= heroes[targetIndex].pendingHp;
                                        heroes[targetIndex].pendingHp = 0;
                                    } else {
                                        heroes[targetIndex].hp = 0;
                                        heroStates[targetIndex] = 6;
                                        heroes[targetIndex].usable = true;
                                        activeCount--;
                                        if (activeCount == 0) {
                                            yesNoChoice = 1;
                                            phase = 6;
                                            menuSubPhase = 2;
                                            dialog = new SmsDialog();
                                            return;
                                        }
                                        boolean found = false;
                                        for (int i = 0; i < activeHeroes.length; i++) {
                                            if (targetIndex == activeHeroes[i]) {
                                                found = true;
                                            }
                                            if (found && i < activeHeroes.length - 1) {
                                                activeHeroes[i] = activeHeroes[i + 1];
                                            }
                                        }
                                        byte[] remaining = new byte[activeHeroes.length - 1];
                                        System.arraycopy(activeHeroes, 0, remaining, 0, activeHeroes.length - 1);
                                        activeHeroes = remaining;
                                        activeCursor = 0;
                                    }
                                    targetIndex = -1;
                                    monsters[monsterOrder[monsterTurn]].action = 0;
                                    monsterTurn++;
                                    if (monsterTurn < monsterOrder.length) {
                                        phase = PHASE_BATTLE_MONSTER;
                                        return;
                                    }
                                    actedCount = 0;
                                    monsterTurn = 0;
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        heroes[activeHeroes[i]].dead = false;
                                    }
                                    activeCursor = 0;
                                    phase = PHASE_MENU;
                                    subPhase = 0;
                                    return;
                                }
                                // An all-hero enemy spell checks each hero in turn. A fallen hero
                                // is removed by rebuilding the array without it, and i steps back
                                // so the hero that moved into slot i is checked too. Example: [0,
                                // 1, 2] with hero 1 falling gives [0, 2], and i returns to 1 to
                                // check hero 2.
                                if (effectType == 3) {
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        if (heroes[activeHeroes[i]].hp > heroes[activeHeroes[i]].pendingHp) {
                                            heroes[activeHeroes[i]].hp -= heroes[activeHeroes[i]].pendingHp;
                                            heroes[activeHeroes[i]].pendingHp = 0;
                                        } else {
                                            heroes[activeHeroes[i]].hp = 0;
                                            activeCount--;
                                            heroStates[activeHeroes[i]] = 6;
                                            heroes[activeHeroes[i]].usable = true;
                                            int slot = 0;
                                            byte[] remaining = new byte[activeHeroes.length - 1];
                                            for (int j = 0; j < activeHeroes.length; j++) {
                                                if (j != i) {
                                                    remaining[slot] = activeHeroes[j];
                                                    slot++;
                                                }
                                            }
                                            activeHeroes = remaining;
                                            i--;
                                            if (activeCount == 0) {
                                                yesNoChoice = 1;
                                                phase = 6;
                                                menuSubPhase = 2;
                                                dialog = new SmsDialog();
                                                return;
                                            }
                                        }
                                    }
                                    activeCursor = 0;
                                    targetIndex = -1;
                                    monsters[monsterOrder[monsterTurn]].action = 0;
                                    monsterTurn++;
                                    if (monsterTurn < monsterOrder.length) {
                                        phase = PHASE_BATTLE_MONSTER;
                                        return;
                                    }
                                    actedCount = 0;
                                    monsterTurn = 0;
                                    for (int i = 0; i < activeHeroes.length; i++) {
                                        heroes[activeHeroes[i]].dead = false;
                                    }
                                    activeCursor = 0;
                                    phase = PHASE_MENU;
                                    subPhase = 0;
                                    return;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Waits for drawMonsters and drawMonsterHpBar to clear
                        // monsterBarsAnimating.
                        if (!monsterBarsAnimating) {
                            if (heroes[activeHeroes[activeCursor]].phase == 1) {
                                // Melee result on monsterCursor. Damage below hp is subtracted.
                                // Otherwise the enemy dies, leaves monsterOrder through the same
                                // shift-down removal used for heroes, and the next enemy turn
                                // starts at the first entry.
                                if (monsters[monsterCursor].hp > monsters[monsterCursor].pending) {
                                    monsters[monsterCursor].hp -= monsters[monsterCursor].pending;
                                    monsters[monsterCursor].pending = 0;
                                    heroes[activeHeroes[activeCursor]].phase = 0;
                                } else {
                                    monsters[monsterCursor].hp = 0;
                                    monsters[monsterCursor].pending = 0;
                                    monsters[monsterCursor].dead = true;
                                    boolean found = false;
                                    for (int i = 0; i < monsterOrder.length; i++) {
                                        if (monsterCursor == monsterOrder[i]) {
                                            found = true;
                                        }
                                        if (found && i < monsterOrder.length - 1) {
                                            monsterOrder[i] = monsterOrder[i + 1];
                                        }
                                    }
                                    byte[] remaining = new byte[monsterOrder.length - 1];
                                    System.arraycopy(monsterOrder, 0, remaining, 0, monsterOrder.length - 1);
                                    monsterOrder = remaining;
                                    monsterTurn = 0;
                                    heroes[activeHeroes[activeCursor]].phase = 0;
                                    deadMonsters++;
                                    // When every enemy is slain, finishBattle builds the rewards
                                    // and PHASE_RESULT shows them.
                                    if (deadMonsters == monsterCount) {
                                        finishBattle();
                                        phase = PHASE_RESULT;
                                        return;
                                    }
                                }
                            }
                            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                                // A hero spell on enemies pays its MP cost first, then commits
                                // single-target (type 0) or all-enemy (type 3) damage. Example: hp
                                // 50 with pending 20 leaves 30, and pending 60 slays the enemy.
                                heroes[activeHeroes[activeCursor]].mp -= heroes[activeHeroes[activeCursor]].frame;
                                heroes[activeHeroes[activeCursor]].frame = 0;
                                heroes[activeHeroes[activeCursor]].phase = 0;
                                if (effectType == 0) {
                                    if (monsters[monsterCursor].hp > monsters[monsterCursor].pending) {
                                        monsters[monsterCursor].hp -= monsters[monsterCursor].pending;
                                        monsters[monsterCursor].pending = 0;
                                    } else {
                                        monsters[monsterCursor].hp = 0;
                                        monsters[monsterCursor].pending = 0;
                                        monsters[monsterCursor].dead = true;
                                        boolean found = false;
                                        for (int i = 0; i < monsterOrder.length; i++) {
                                            if (monsterCursor == monsterOrder[i]) {
                                                found = true;
                                            }
                                            if (found && i < monsterOrder.length - 1) {
                                                monsterOrder[i] = monsterOrder[i + 1];
                                            }
                                        }
                                        byte[] remaining = new byte[monsterOrder.length - 1];
                                        System.arraycopy(monsterOrder, 0, remaining, 0, monsterOrder.length - 1);
                                        monsterOrder = remaining;
                                        monsterTurn = 0;
                                        deadMonsters++;
                                        if (deadMonsters == monsterCount) {
                                            finishBattle();
                                            phase = PHASE_RESULT;
                                            return;
                                        }
                                    }
                                }
                                if (effectType == 3) {
                                    // All-enemy damage uses the same removal and step-back as the
                                    // all-hero case, and each enemy's popupTick is reset on the
                                    // way.
                                    for (int i = 0; i < monsterOrder.length; i++) {
                                        monsters[monsterOrder[i]].popupTick = 0;
                                        System.out.println(new StringBuffer().append("dddddsssaaaa")
                                                .append(monsters[monsterOrder[i]].pending).toString());
                                        if (monsters[monsterOrder[i]].hp > monsters[monsterOrder[i]].pending) {
                                            monsters[monsterOrder[i]].hp -= monsters[monsterOrder[i]].pending;
                                            monsters[monsterOrder[i]].pending = 0;
                                        } else {
                                            monsters[monsterOrder[i]].hp = 0;
                                            monsters[monsterOrder[i]].pending = 0;
                                            monsters[monsterOrder[i]].dead = true;
                                            int slot = 0;
                                            byte[] remaining = new byte[monsterOrder.length - 1];
                                            for (int j = 0; j < monsterOrder.length; j++) {
                                                if (j != i) {
                                                    remaining[slot] = monsterOrder[j];
                                                    slot++;
                                                }
                                            }
                                            monsterOrder = remaining;
                                            i--;
                                            monsterTurn = 0;
                                            deadMonsters++;
                                            if (deadMonsters == monsterCount) {
                                                finishBattle();
                                                phase = PHASE_RESULT;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            // An enemy's self-targeted spell adds its pending value to hp, capped
                            // at maxHp, and the enemy turn then advances exactly as after a melee
                            // attack.
                            if (monsters[monsterOrder[monsterTurn]].action == 2 && effectType == 1) {
                                if (monsters[monsterOrder[monsterTurn]].hp < monsters[monsterOrder[monsterTurn]].maxHp) {
                                    monsters[monsterOrder[monsterTurn]].hp += monsters[monsterOrder[monsterTurn]].pending;
                                    if (monsters[monsterOrder[monsterTurn]].hp > monsters[monsterOrder[monsterTurn]].maxHp) {
                                        monsters[monsterOrder[monsterTurn]].hp = monsters[monsterOrder[monsterTurn]].maxHp;
                                    }
                                    monsters[monsterOrder[monsterTurn]].pending = 0;
                                }
                                monsters[monsterOrder[monsterTurn]].action = 0;
                                monsterTurn++;
                                if (monsterTurn < monsterOrder.length) {
                                    phase = PHASE_BATTLE_MONSTER;
                                    return;
                                }
                                actedCount = 0;
                                monsterTurn = 0;
                                for (int i = 0; i < activeHeroes.length; i++) {
                                    heroes[activeHeroes[i]].dead = false;
                                }
                                activeCursor = 0;
                                phase = PHASE_MENU;
                                subPhase = 0;
                                return;
                            }
                            // While defenseLowered, defenseLoweredTurns counts down once per pass.
                            // At 0, defense is restored from savedDefense. Only the enemy under
                            // monsterCursor is ticked.
                            if (monsters[monsterCursor].defenseLowered) {
                                if (monsters[monsterCursor].defenseLoweredTurns > 0) {
                                    monsters[monsterCursor].defenseLoweredTurns--;
                                } else {
                                    monsters[monsterCursor].defenseLowered = false;
                                    monsters[monsterCursor].defenseLoweredTurns = 0;
                                    monsters[monsterCursor].defense = monsters[monsterCursor].savedDefense;
                                    monsters[monsterCursor].savedDefense = 0;
                                }
                            }
                            // Stun and freeze count down in pushed and jumpHeight on the acting
                            // hero. When the count reaches 0, attack and defense are restored
                            // from scale and weight, which are then zeroed.
                            if (heroes[activeHeroes[activeCursor]].stunned) {
                                if (heroes[activeHeroes[activeCursor]].pushed > 0) {
                                    heroes[activeHeroes[activeCursor]].pushed--;
                                } else {
                                    heroes[activeHeroes[activeCursor]].stunned = false;
                                    heroes[activeHeroes[activeCursor]].pushed = 0;
                                    heroes[activeHeroes[activeCursor]].attack = heroes[activeHeroes[activeCursor]].scale;
                                    heroes[activeHeroes[activeCursor]].defense = heroes[activeHeroes[activeCursor]].weight;
                                    heroes[activeHeroes[activeCursor]].scale = 0;
                                    heroes[activeHeroes[activeCursor]].weight = 0;
                                }
                            }
                            if (heroes[activeHeroes[activeCursor]].frozen) {
                                if (heroes[activeHeroes[activeCursor]].jumpHeight > 0) {
                                    heroes[activeHeroes[activeCursor]].jumpHeight--;
                                } else {
                                    heroes[activeHeroes[activeCursor]].frozen = false;
                                    heroes[activeHeroes[activeCursor]].jumpHeight = 0;
                                    heroes[activeHeroes[activeCursor]].attack = heroes[activeHeroes[activeCursor]].scale;
                                    heroes[activeHeroes[activeCursor]].defense = heroes[activeHeroes[activeCursor]].weight;
                                    heroes[activeHeroes[activeCursor]].scale = 0;
                                    heroes[activeHeroes[activeCursor]].weight = 0;
                                }
                            }
                            System.out.println(new StringBuffer().append("sccccccccccccccccccc").append(actedCount).toString());
                            System.out.println(new StringBuffer().append("vvvvvvvvvvvvvvvv").append(activeCount).toString());
                            // Hero results continue hero choice until actedCount reaches
                            // activeCount, then the enemies begin.
                            if (actedCount != activeCount) {
                                phase = PHASE_MENU;
                                subPhase = 0;
                            } else {
                                monsterTurn = 0;
                                phase = PHASE_BATTLE_MONSTER;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // cursorAnim advances every fourth tick.
        if (KeyInput.getInstance().frameCount % 4 == 0) {
            cursorAnim.play(0);
        }
        // Each actor's animation shows heroStates or monsterStates as its current state.
        for (int i = 0; i < heroCount; i++) {
            heroAnims[i].play(heroStates[i]);
        }
        for (int i = 0; i < monsterCount; i++) {
            monsterAnims[i].play(monsterStates[i]);
        }
    }

    /**
     * Top status box with the text for the current action. It is hidden during action results
     * (PHASE_ACTION_RESULT), and hudText is rebuilt on every paint.
     */
    private void drawHud(Graphics graphics) {
        if (hudText != null && phase != PHASE_ACTION_RESULT) {
            // A frame across the top 35 px of the 240 px wide screen.
            GameData.drawFrame(graphics, cornerImage2, cornerImage2, frameImage, false, 0, 2, 240, 35, 1, 2, 7, 411487,
                    34443);
            // The text follows phase and subPhase. In the ring menu it names the option under the
            // highlight, read from the signs of moveX and moveY in the same order pause uses.
            switch (phase) {
                case PHASE_MENU:
                    switch (subPhase) {
                        case 0:
                            if (itemMode) {
                                hudText = new StringBuffer().append("\u9009\u62e9\uff1a").append(heroes[heroCursor].name)
                                        .toString();
                                break;
                            }
                            hudText = "\u6309\u4e0a\u4e0b\u952e\uff0c\u9009\u62e9\u4eba\u7269";
                            break;
                        case 1:
                            hudText = new StringBuffer().append("\u9009\u62e9\uff1a").append(monsters[monsterCursor].name)
                                    .toString();
                            break;
                        case 2:
                            if (moveX == 0 && moveY == 0) {
                                hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                        .append(": \u9009\u62e9\u653b\u51fb").toString();
                                break;
                            }
                            if (moveX < 0) {
                                hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                        .append(": \u4f7f\u7528\u9053\u5177").toString();
                                break;
                            }
                            if (moveX > 0) {
                                hudText = "\u9003\u8dd1";
                                break;
                            }
                            if (moveY < 0) {
                                hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                        .append(": \u4f7f\u7528\u6cd5\u672f").toString();
                                break;
                            }
                            if (moveY > 0) {
                                hudText = "\u8fdb\u5165\u5546\u5e97";
                            }
                            break;
                        case 3:
                            hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                    .append("\u653b\u51fb\u4e2d").toString();
                            break;
                        case 5:
                            hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                    .append("\u9009\u62e9\u9053\u5177\u4e2d").toString();
                            break;
                        case 6:
                            hudText = "\u5728\u5546\u5e97\u4e2d";
                            break;
                        case 7:
                            hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name)
                                    .append("\u9009\u62e9\u6cd5\u672f\u4e2d").toString();
                            break;
                        default:
                            break;
                    }
                    break;
                case PHASE_BATTLE_HERO:
                    hudText = new StringBuffer().append(heroes[activeHeroes[activeCursor]].name).append("\u884c\u52a8\u4e2d")
                            .toString();
                    break;
                case PHASE_BATTLE_MONSTER:
                    hudText = new StringBuffer().append(monsters[monsterOrder[monsterTurn]].name)
                            .append("\u884c\u52a8\u4e2d").toString();
                    break;
                case PHASE_RESULT:
                    hudText = "\u6218\u6597\u80dc\u5229";
                    break;
                case PHASE_DEFEAT:
                    hudText = "\u6218\u6597\u5931\u8d25";
                    break;
                case PHASE_CONFIRM:
                    switch (menuSubPhase) {
                        case 0:
                            hudText = "\u8d2d\u4e70\u91d1\u5e01";
                            break;
                        case 1:
                            hudText = "\u79d2\u6740";
                            break;
                        case 2:
                            hudText = "\u5168\u4f53\u590d\u6d3b";
                            break;
                        default:
                            break;
                    }
                    break;
                case PHASE_ACTION_RESULT:
                    hudText = "\u7b49\u5f85\u72b6\u6001";
                    break;
                default:
                    break;
            }
            graphics.setColor(16777215);
            // Anchor 17 (TOP | HCENTER) centres the text on x 120; y centres it in the 20 px band
            // below y 2, shifted down by 7.
            graphics.drawString(hudText, 120, 2 + (20 - ImageUtil.fontHeight >> 1) + 7 + Config.textOffsetY, 17);
        }
    }

    /**
     * Bottom panel with the stat bars, element icon and portrait of one hero. While hero bars
     * animate, that hero is heroCursor for an item or hero spell, or targetIndex for an enemy
     * spell, and otherwise slot 0. With no bars animating, it is the acting hero, or heroCursor
     * while an item or spell target is being chosen.
     */
    private void drawPortraits(Graphics graphics) {
        GameData.drawFrame(graphics, cornerImage2, cornerImage2, frameImage, false, 0, 280, 240, 40, 1, 2, 8, 411487,
                34443);
        byte shown = 0;
        if (heroBarsAnimating) {
            if (itemMode || heroes[activeHeroes[activeCursor]].phase == 2) {
                shown = heroCursor;
            }
            if (monsters[monsterOrder[monsterTurn]].action == 2) {
                shown = targetIndex;
            }
        } else if (activeHeroes.length > 0) {
            if (!itemMode && heroes[activeHeroes[activeCursor]].phase != 2) {
                shown = activeHeroes[activeCursor];
            } else {
                shown = heroCursor;
            }
        } else {
            shown = 0;
        }
        drawHeroStatBars(graphics, heroes[shown], 112, 59, 290, 3);
        drawElementIcon(graphics, heroes[shown], 208, 310, 36);
        // When the shown hero changes, the old portrait stays while the new one is revealed
        // through a growing clip. slideX rises by 5 per paint until it reaches half the new
        // portrait's width, then lastPortrait resets; a 60 px wide portrait takes six growing
        // paints.
        if (lastPortrait == -1) {
            lastPortrait = shown;
        }
        if (lastPortrait != shown) {
            ImageUtil.drawImage(graphics, heroPortraits[lastPortrait], 10, 310, 36);
            if (slideX < heroPortraits[shown].getWidth() >> 1) {
                graphics.setClip(10, 310 - heroPortraits[shown].getHeight(), slideX * 2, slideX * 3);
                slideX += 5;
            } else {
                lastPortrait = -1;
                slideX = 0;
            }
        }
        ImageUtil.drawImage(graphics, heroPortraits[shown], 10, 310, 36);
    }

    /**
     * Draws the list panel, a highlight behind the cursor row when the list has entries, three
     * empty row frames, and then the list for the current subPhase.
     */
    private void drawMenu(Graphics graphics) {
        GameData.drawFrame(graphics, cornerImage2, cornerImage2, frameImage, false, panelX, panelY, panelWidth,
                panelHeight, 1, 2, 8, 411487, 34443);
        if (itemCount > 0) {
            graphics.setColor(65535);
            // Row r starts at panelY + rowStartY + r * (rowHeight + rowGap); row 2 is at 90 + 20 +
            // 54 = 164.
            graphics.fillRoundRect(panelX + rowPadX - 2, panelY + rowStartY + cursorRow * (rowHeight + rowGap) - 2,
                    rowWidth + 4, rowHeight + 4, 8, 8);
        }
        for (int i = 0; i < visibleRows; i++) {
            GameData.drawFrame(graphics, cornerImage, cornerImage, null, true, panelX + rowPadX,
                    panelY + rowStartY + i * (rowHeight + rowGap), rowWidth, rowHeight, 1, 1, 1, 806761, 34443);
        }
        switch (subPhase) {
            case 5:
                drawItemMenu(graphics, panelX + 18, panelY + rowStartY + 3, rowHeight + rowGap);
                return;
            case 6:
                // The shop adds the coin animation, coinCost and current gold below the panel;
                // with the default layout their numbers sit at y 90 + 119 + 24 - 15 = 218.
                coinAnim.draw(graphics, 0, 123, panelY + panelHeight + 24 - 5, false);
                ImageUtil.drawNumber(graphics, coinCost, 76, panelY + panelHeight + 24 - 15, numberImage, 6, 6, 1);
                ImageUtil.drawNumber(graphics, gameData.gold, 166, panelY + panelHeight + 24 - 15, numberImage, 6, 6, 1);
                drawShopMenu(graphics, panelX + 18, panelY + rowStartY + 3, rowHeight + rowGap);
                break;
            case 7:
                drawMagicMenu(graphics, panelX + 18, panelY + rowStartY + 3, rowHeight + rowGap);
                return;
            default:
                break;
        }
    }

    /**
     * Also refreshes pageRows and itemCount for pause. Entries from scrollTop on are drawn
     * while both the index and the row stay inside the page, and the selected name is drawn again
     * in its own color.
     */
    private void drawItemMenu(Graphics graphics, int x, int y, int lineHeight) {
        pageRows = visibleRows;
        graphics.setColor(16777215);
        itemCount = gameData.itemBag.size();
        if (itemCount > 0) {
            int index = scrollTop;
            int row = 0;
            while (index < itemCount) {
                String name = ((ItemInfo) gameData.itemBag.elementAt(index)).name;
                int count = ((ItemInfo) gameData.itemBag.elementAt(index)).count;
                // index and row rise together from scrollTop, so only pageRows entries from
                // scrollTop on are drawn, although the loop runs to the end of the bag.
                if (index < scrollTop + pageRows && row < pageRows) {
                    graphics.drawString(name, x, y + row * lineHeight + Config.textOffsetY, 20);
                    ImageUtil.drawNumber(graphics, count, x + 110, y + row * lineHeight + 5, numberImage, 6, 6, 17);
                }
                index++;
                row++;
            }
            selectedName = ((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).name;
            graphics.setColor(255);
            graphics.drawString(selectedName, x, y + cursorRow * lineHeight + Config.textOffsetY, 20);
            int tipRow;
            // The tooltip goes on the row below the cursor, or on the top row when the cursor is
            // on row 2, the last of the three.
            if (cursorRow == 2) {
                tipRow = cursorRow - 2;
            } else {
                tipRow = cursorRow + 1;
            }
            // The tooltip text is the name followed by the description, in a box 116 px wide and
            // two text lines plus 5 px tall.
            drawTooltip(graphics, 62, y + tipRow * lineHeight, 116, ImageUtil.fontHeight * 2 + 5,
                    new StringBuffer().append(selectedName).append(((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).description)
                            .toString());
            return;
        }
        // An empty bag shows a message centred on x 120 at the third row.
        ImageUtil.drawOutlinedText(graphics, "\u4f60\u7684\u7269\u54c1\u5df2\u7528\u5b8c", 120, y + 2 * lineHeight, 16711680,
                16777215, 17);
    }

    /**
     * Shop list with the two reserved rows first and the coinItems names after them, using the
     * same windowing as the item list; itemCount includes the reserved rows. On a stock row, the
     * chosen amount and two arrows that jitter with shakeOffset appear to its right, and the
     * tooltip shows the item's description.
     */
    private void drawShopMenu(Graphics graphics, int x, int y, int lineHeight) {
        pageRows = visibleRows;
        itemCount = coinItems.length + reservedRows;
        int index = scrollTop;
        int row = 0;
        while (index < itemCount) {
            String label = null;
            if (index == 0) {
                graphics.setColor(16711680);
                label = "\u8d2d\u4e70\u91d1\u5e01";
            } else if (index == 1) {
                graphics.setColor(16711680);
                label = "\u79d2\u6740";
            } else if (index > 1) {
                graphics.setColor(16777215);
                label = coinItems[index - reservedRows].name;
            }
            if (index < scrollTop + pageRows && row < pageRows) {
                graphics.drawString(label, x, y + row * lineHeight + Config.textOffsetY, 20);
            }
            index++;
            row++;
        }
        if (cursorIndex > 1) {
            ImageUtil.drawNumber(graphics, purchaseCount, x + 110, y + cursorRow * lineHeight + 5, numberImage, 6, 6, 17);
            ImageUtil.drawRegion(graphics, arrowImageB, 0, 0, arrowImageB.getWidth(), arrowImageB.getHeight(), 6,
                    panelX + 110 + 10 - shakeOffset(), y + cursorRow * lineHeight, 24);
            ImageUtil.drawRegion(graphics, arrowImageB, 0, 0, arrowImageB.getWidth(), arrowImageB.getHeight(), 5,
                    panelX + 110 + 25 + shakeOffset(), y + cursorRow * lineHeight, 20);
        }
        if (cursorIndex == 0) {
            selectedName = "\u8d2d\u4e70\u91d1\u5e01";
        } else if (cursorIndex == 1) {
            selectedName = "\u79d2\u6740";
        } else if (cursorIndex > 1) {
            selectedName = coinItems[cursorIndex - reservedRows].name;
        }
        graphics.setColor(255);
        graphics.drawString(selectedName, x, y + cursorRow * lineHeight + Config.textOffsetY, 20);
        int tipRow;
        if (cursorRow == 2) {
            tipRow = cursorRow - 2;
        } else {
            tipRow = cursorRow + 1;
        }
        if (cursorIndex > reservedRows - 1) {
            drawTooltip(graphics, 62, y + tipRow * lineHeight, 116, ImageUtil.fontHeight * 2 + 5,
                    new StringBuffer().append(selectedName).append(coinItems[cursorIndex - reservedRows].description).toString());
        }
    }

    /**
     * Same windowing, highlight and tooltip as drawItemMenu, over the acting hero's magics and
     * without counts.
     */
    private void drawMagicMenu(Graphics graphics, int x, int y, int lineHeight) {
        pageRows = visibleRows;
        graphics.setColor(16777215);
        itemCount = heroes[activeHeroes[activeCursor]].magics.size();
        if (itemCount > 0) {
            int index = scrollTop;
            int row = 0;
            while (index < itemCount) {
                String name = ((ItemData) heroes[activeHeroes[activeCursor]].magics.elementAt(index)).name;
                if (index < scrollTop + pageRows && row < pageRows) {
                    graphics.drawString(name, x, y + row * lineHeight + Config.textOffsetY, 20);
                }
                index++;
                row++;
            }
            selectedName = ((ItemData) heroes[activeHeroes[activeCursor]].magics.elementAt(cursorIndex)).name;
            graphics.setColor(255);
            graphics.drawString(selectedName, x, y + cursorRow * lineHeight + Config.textOffsetY, 20);
            int tipRow;
            if (cursorRow == 2) {
                tipRow = cursorRow - 2;
            } else {
                tipRow = cursorRow + 1;
            }
            drawTooltip(graphics, 62, y + tipRow * lineHeight, 116, ImageUtil.fontHeight * 2 + 5,
                    new StringBuffer().append(selectedName)
                            .append(((ItemData) heroes[activeHeroes[activeCursor]].magics.elementAt(cursorIndex)).description)
                            .toString());
            return;
        }
        ImageUtil.drawOutlinedText(graphics, "\u4f60\u6ca1\u6709\u6cd5\u5b9d\u53ef\u7528", 120, y + 2 * lineHeight, 16711680,
                16777215, 17);
    }

    /**
     * Animated HP bar for one enemy. hpAnim grows toward hpDelta by a fifth of hpDelta per paint,
     * at least 1, and when it arrives the animation ends and monsterBarsAnimating is cleared.
     * While effectPlaying is set it returns without drawing, so the popup plays first.
     */
    private void drawMonsterHpBar(Graphics graphics, int x, int y, int width, Enemy enemy) {
        if (effectPlaying) {
            return;
        }
        // hpDelta latches pending on the first paint of the animation and then stays fixed.
        if (enemy.hpDelta == 0) {
            enemy.hpDelta = enemy.pending;
        }
        int hp = enemy.hp;
        // An enemy whose maxHp is 0 takes its current hp as its maximum.
        if (enemy.maxHp == 0) {
            enemy.maxHp = enemy.hp;
        }
        int fullWidth;
        // The inner bar is width - 12 px wide; with width 48 that is 36 px, so hp 25 of 100 fills
        // 25 * 36 / 100 = 9 px.
        if (hp == enemy.maxHp) {
            fullWidth = width - 12;
        } else {
            fullWidth = hp * (width - 12) / enemy.maxHp;
        }
        int barWidth = fullWidth;
        int animWidth = enemy.hpAnim * (width - 12) / enemy.maxHp;
        // A healing enemy's delta is capped so that the bar stops at maxHp.
        if (enemy.action == 2 && enemy.hpDelta + hp > enemy.maxHp) {
            enemy.hpDelta = enemy.maxHp - hp;
        }
        // Example: hpDelta 23 moves hpAnim by 23 / 5 = 4 per paint, reaching 24 after six paints;
        // the next paint ends the animation.
        if (enemy.hpAnim < enemy.hpDelta) {
            if (enemy.hpDelta / 5 > 0) {
                enemy.hpAnim += enemy.hpDelta / 5;
            } else {
                enemy.hpAnim++;
            }
        } else if (enemy.action == 2 || heroes[activeHeroes[activeCursor]].phase != 2) {
            enemy.hpAnim = 0;
            enemy.hpDelta = 0;
            monsterBarsAnimating = false;
        } else {
            if (effectType == 0) {
                enemy.hpAnim = 0;
                enemy.hpDelta = 0;
                monsterBarsAnimating = false;
            }
            // All-enemy spells finish only after every enemy in monsterOrder has counted itself
            // once through hpBarDone. All counters are then reset.
            if (effectType == 3) {
                if (hpBarsDone < monsterOrder.length && !enemy.hpBarDone) {
                    hpBarsDone++;
                    enemy.hpBarDone = true;
                }
                if (hpBarsDone >= monsterOrder.length) {
                    barWidth -= animWidth;
                    enemy.hpDelta = 0;
                    monsterBarsAnimating = false;
                    hpBarsDone = 0;
                    enemy.hpAnim = 0;
                    for (int i = 0; i < monsterOrder.length; i++) {
                        monsters[monsterOrder[i]].hpBarDone = false;
                    }
                }
            }
        }
        int segments = (width - barLeftImage.getWidth() * 2) / barMidImage.getWidth();
        ImageUtil.drawImage(graphics, barLeftImage, x, y, 20);
        for (int i = 0; i < segments; i++) {
            ImageUtil.drawImage(graphics, barMidImage, x + barLeftImage.getWidth() + i * barMidImage.getWidth(), y, 20);
        }
        ImageUtil.drawRegion(graphics, barLeftImage, 0, 0, barLeftImage.getWidth(), barLeftImage.getHeight(), 2,
                x + barLeftImage.getWidth() + segments * barMidImage.getWidth(), y, 20);
        // A heal draws the grown width in one colour; damage draws the old width in red under the
        // shrinking remainder.
        if (enemy.action == 2) {
            graphics.setColor(65535);
            graphics.fillRect(x + 6, y + 3, fullWidth + animWidth, 2);
            return;
        }
        graphics.setColor(16711680);
        graphics.fillRect(x + 6, y + 3, barWidth, 2);
        graphics.setColor(65535);
        graphics.fillRect(x + 6, y + 3, fullWidth - animWidth, 2);
    }

    /**
     * Draws a rising popup; rise goes up by one per paint and the popup moves 5 px higher each
     * time. frame selects a frameHeight-tall row of image. Without a number only the icon is
     * drawn, and with a number nothing is drawn unless value is above 0. sign 0 draws digit cell
     * 11 of digits before the number, and any other sign draws cell 10.
     */
    private static void drawPopup(Graphics graphics, int x, int y, Image image, int frame, int frameWidth,
            int frameHeight, boolean showIcon, boolean showNumber, int value, Image digits, int digitWidth,
            int digitHeight, int sign, int rise) {
        if (!showNumber) {
            if (showIcon) {
                ImageUtil.drawRegion(graphics, image, 0, frame * frameHeight, frameWidth, frameHeight, 0, x - 10, y - rise * 5,
                        33);
                return;
            }
        } else if (value > 0) {
            if (showIcon) {
                ImageUtil.drawRegion(graphics, image, 0, frame * frameHeight, frameWidth, frameHeight, 0, x - 10, y - rise * 5,
                        40);
            }
            if (sign == 0) {
                ImageUtil.drawRegion(graphics, digits, 11 * digitWidth, 0, digitWidth, digitHeight, 0, x, y - rise * 5, 33);
            } else {
                ImageUtil.drawRegion(graphics, digits, 10 * digitWidth, 0, digitWidth, digitHeight, 0, x, y - rise * 5, 33);
            }
            ImageUtil.drawNumber(graphics, value, x + 10, y - digits.getHeight() - rise * 5, digits, digitWidth, digitHeight,
                    36);
        }
    }

    /**
     * Animated HP bar for one hero, built like drawMonsterHpBar but latching pendingHp. The
     * branches below decide, once hpAnim reaches hpDelta, when heroBarsAnimating is cleared and
     * the bar state reset.
     */
    private void drawHeroHpBar(Graphics graphics, int x, int y, int width, Actor actor) {
        if (effectPlaying) {
            return;
        }
        int hp = actor.hp;
        int maxHp = actor.maxHp;
        if (actor.hpDelta == 0) {
            actor.hpDelta = actor.pendingHp;
        }
        int fullWidth;
        if (hp == maxHp) {
            fullWidth = width - 12;
        } else {
            fullWidth = hp * (width - 12) / maxHp;
        }
        int barWidth = fullWidth;
        int animWidth = actor.hpAnim * (width - 12) / maxHp;
        // Heals are capped so the bar does not pass maxHp.
        if ((itemMode || heroes[activeHeroes[activeCursor]].phase == 2) && actor.hpDelta + hp > maxHp) {
            actor.hpDelta = maxHp - hp;
        }
        if (actor.hpAnim < actor.hpDelta) {
            if (actor.hpDelta / 5 > 0) {
                actor.hpAnim += actor.hpDelta / 5;
            } else {
                actor.hpAnim++;
            }
        } else {
            // Item use: a type 2 item waits for every hero's HP and MP bar, and any other item
            // ends the animation with this bar.
            if (itemMode) {
                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                    // A type 2 item animates HP and MP for every hero. heroBarsAnimating clears
                    // only after all 2 * activeHeroes.length bars have counted in.
                    if (hpBarsDone < activeHeroes.length && !actor.hpBarDone) {
                        hpBarsDone++;
                        actor.hpBarDone = true;
                    }
                    if (hpBarsDone + mpBarsDone == 2 * activeHeroes.length) {
                        actor.hpDelta = 0;
                        heroBarsAnimating = false;
                        hpBarsDone = 0;
                        mpBarsDone = 0;
                        for (int i = 0; i < activeHeroes.length; i++) {
                            heroes[activeHeroes[i]].hpBarDone = false;
                            heroes[activeHeroes[i]].mpBarDone = false;
                            actor.hpAnim = 0;
                            actor.mpAnim = 0;
                        }
                    }
                } else {
                    actor.hpDelta = 0;
                    heroBarsAnimating = false;
                    actor.hpAnim = 0;
                }
            }
            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                if (hpBarsDone < activeHeroes.length && !actor.hpBarDone) {
                    hpBarsDone++;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        heroes[activeHeroes[i]].hpBarDone = false;
                    }
                }
                if (hpBarsDone == activeHeroes.length) {
                    actor.hpDelta = 0;
                    heroBarsAnimating = false;
                    hpBarsDone = 0;
                    actor.hpAnim = 0;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        heroes[activeHeroes[i]].hpBarDone = false;
                    }
                }
            }
            // While the current enemy is casting, the animation ends once hpBarsDone reaches the
            // number of active heroes; in every other case this bar ends it at once.
            if (monsters[monsterOrder[monsterTurn]].action == 2) {
                if (hpBarsDone < activeHeroes.length && !actor.hpBarDone) {
                    hpBarsDone++;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        heroes[activeHeroes[i]].hpBarDone = false;
                    }
                }
                if (hpBarsDone == activeHeroes.length) {
                    actor.hpDelta = 0;
                    heroBarsAnimating = false;
                    actor.hpAnim = 0;
                    hpBarsDone = 0;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        heroes[activeHeroes[i]].hpBarDone = false;
                    }
                }
            } else {
                actor.hpAnim = 0;
                actor.hpDelta = 0;
                heroBarsAnimating = false;
            }
        }
        int segments = (width - barLeftImage.getWidth() * 2) / barMidImage.getWidth();
        ImageUtil.drawImage(graphics, barLeftImage, x, y, 20);
        for (int i = 0; i < segments; i++) {
            ImageUtil.drawImage(graphics, barMidImage, x + barLeftImage.getWidth() + i * barMidImage.getWidth(), y, 20);
        }
        ImageUtil.drawRegion(graphics, barLeftImage, 0, 0, barLeftImage.getWidth(), barLeftImage.getHeight(), 2,
                x + barLeftImage.getWidth() + segments * barMidImage.getWidth(), y, 20);
        // Damage shows the old width in red under the shrinking remainder; a heal from an item or
        // a hero spell shows the grown width instead.
        if (!itemMode && heroes[activeHeroes[activeCursor]].phase != 2) {
            graphics.setColor(16711680);
            graphics.fillRect(x + 6, y + 3, barWidth, 2);
            graphics.setColor(65535);
            graphics.fillRect(x + 6, y + 3, fullWidth - animWidth, 2);
            return;
        }
        graphics.setColor(65535);
        graphics.fillRect(x + 6, y + 3, fullWidth + animWidth, 2);
    }

    /**
     * Hero MP bar. It follows drawHeroHpBar with mp against maxMp; mpBarsDone counts the
     * finished MP bars.
     */
    private void drawHeroMpBar(Graphics graphics, int x, int y, int width, Actor actor) {
        if (effectPlaying) {
            return;
        }
        if (actor.mpDelta == 0) {
            // mpDelta latches frame, which holds the staged MP gain of an item or the MP cost of a
            // cast.
            actor.mpDelta = actor.frame;
        }
        int mp = actor.mp;
        int maxMp = actor.maxMp;
        int fullWidth;
        if (mp == maxMp) {
            fullWidth = width - 12;
        } else {
            fullWidth = mp * (width - 12) / maxMp;
        }
        int barWidth = fullWidth;
        int animWidth = actor.mpAnim * (width - 12) / maxMp;
        // Gains from items and casts are capped so that the bar stops at maxMp.
        if ((itemMode || actor.phase == 2) && actor.mpDelta + mp > maxMp) {
            actor.mpDelta = maxMp - mp;
        }
        if (actor.mpAnim < actor.mpDelta) {
            if (actor.mpDelta / 5 > 0) {
                actor.mpAnim += actor.mpDelta / 5;
            } else {
                actor.mpAnim++;
            }
        } else {
            if (itemMode) {
                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                    if (mpBarsDone < activeHeroes.length && !actor.mpBarDone) {
                        mpBarsDone++;
                        actor.mpBarDone = true;
                    }
                    if (hpBarsDone + mpBarsDone == 2 * activeHeroes.length) {
                        actor.mpDelta = 0;
                        heroBarsAnimating = false;
                        hpBarsDone = 0;
                        mpBarsDone = 0;
                        actor.mpAnim = 0;
                        actor.hpAnim = 0;
                        for (int i = 0; i < activeHeroes.length; i++) {
                            heroes[activeHeroes[i]].hpBarDone = false;
                            heroes[activeHeroes[i]].mpBarDone = false;
                        }
                    }
                } else {
                    actor.mpDelta = 0;
                    heroBarsAnimating = false;
                    actor.mpAnim = 0;
                }
            }
            // For a caster the MP bar counts itself once in mpBarsDone, and the animation ends
            // when the count matches the active hero count.
            if (actor.phase == 2) {
                if (mpBarsDone < activeHeroes.length && !actor.mpBarDone) {
                    mpBarsDone++;
                    actor.mpBarDone = true;
                }
                if (mpBarsDone == activeHeroes.length) {
                    actor.mpDelta = 0;
                    heroBarsAnimating = false;
                    mpBarsDone = 0;
                    actor.mpAnim = 0;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        heroes[activeHeroes[i]].mpBarDone = false;
                    }
                }
            }
        }
        int segments = (width - barLeftImage.getWidth() * 2) / barMidImage.getWidth();
        ImageUtil.drawImage(graphics, barLeftImage, x, y, 20);
        for (int i = 0; i < segments; i++) {
            ImageUtil.drawImage(graphics, barMidImage, x + barLeftImage.getWidth() + i * barMidImage.getWidth(), y, 20);
        }
        ImageUtil.drawRegion(graphics, barLeftImage, 0, 0, barLeftImage.getWidth(), barLeftImage.getHeight(), 2,
                x + barLeftImage.getWidth() + segments * barMidImage.getWidth(), y, 20);
        // Without an item or a cast, the old width is drawn grey under the shrinking remainder.
        if (!itemMode && actor.phase != 2) {
            graphics.setColor(8421504);
            graphics.fillRect(x + 6, y + 3, barWidth, 2);
            graphics.setColor(2818210);
            graphics.fillRect(x + 6, y + 3, fullWidth - animWidth, 2);
            return;
        }
        graphics.setColor(2818210);
        graphics.fillRect(x + 6, y + 3, fullWidth + animWidth, 2);
    }

    /**
     * Static HP and MP bars with numbers for the bottom panel. The parameters come in the order
     * actor, width, x, y, gap, so drawPortraits draws a 112 px wide pair at x 59, y 290 with 3 px
     * between the bars.
     */
    private void drawHeroStatBars(Graphics graphics, Actor actor, int width, int x, int y, int gap) {
        int hp = actor.hp;
        int maxHp = actor.maxHp;
        int mp = actor.mp;
        int maxMp = actor.maxMp;
        int hpWidth;
        if (hp == maxHp) {
            hpWidth = width - 12;
        } else {
            hpWidth = hp * (width - 12) / maxHp;
        }
        int mpWidth;
        if (mp == maxMp) {
            mpWidth = width - 12;
        } else {
            mpWidth = mp * (width - 12) / maxMp;
        }
        graphics.setColor(12105912);
        graphics.fillRect(x + 6, y + 3, width - 12, 2);
        graphics.setColor(12105912);
        graphics.fillRect(x + 6, y + barMidImage.getHeight() + gap + 3, width - 12, 2);
        int segments = (width - barLeftImage.getWidth() * 2) / barMidImage.getWidth();
        ImageUtil.drawImage(graphics, barLeftImage, x, y, 20);
        ImageUtil.drawImage(graphics, barLeftImage, x, y + barMidImage.getHeight() + gap, 20);
        for (int i = 0; i < segments; i++) {
            ImageUtil.drawImage(graphics, barMidImage, x + barLeftImage.getWidth() + i * barMidImage.getWidth(), y, 20);
            ImageUtil.drawImage(graphics, barMidImage, x + barLeftImage.getWidth() + i * barMidImage.getWidth(),
                    y + barMidImage.getHeight() + gap, 20);
        }
        ImageUtil.drawRegion(graphics, barLeftImage, 0, 0, barLeftImage.getWidth(), barLeftImage.getHeight(), 2,
                x + barLeftImage.getWidth() + segments * barMidImage.getWidth(), y, 20);
        ImageUtil.drawRegion(graphics, barLeftImage, 0, 0, barLeftImage.getWidth(), barLeftImage.getHeight(), 2,
                x + barLeftImage.getWidth() + segments * barMidImage.getWidth(), y + barMidImage.getHeight() + gap, 20);
        graphics.setColor(16711680);
        graphics.fillRect(x + 6, y + 3, hpWidth, 2);
        graphics.setColor(2818210);
        graphics.fillRect(x + 6, y + barMidImage.getHeight() + gap + 3, mpWidth, 2);
        int centerX = x + (width >> 1);
        // numberImage is treated as 11 equal cells, and cell 10 is drawn at the bar's centre
        // between the current and the maximum value.
        byte digitWidth = (byte) (numberImage.getWidth() / 11);
        byte digitHeight = (byte) numberImage.getHeight();
        ImageUtil.drawRegion(graphics, numberImage, 10 * digitWidth, 0, digitWidth, digitHeight, 0, centerX, y + 2, 17);
        ImageUtil.drawNumber(graphics, hp, centerX - 5, y + 2, numberImage, 6, 6, 24);
        ImageUtil.drawNumber(graphics, maxHp, centerX + 5, y + 2, numberImage, 6, 6, 20);
        ImageUtil.drawRegion(graphics, numberImage, 10 * digitWidth, 0, digitWidth, digitHeight, 0, centerX,
                y + barMidImage.getHeight() + gap + 2, 17);
        ImageUtil.drawNumber(graphics, mp, centerX - 5, y + barMidImage.getHeight() + gap + 2, numberImage, 6, 6, 24);
        ImageUtil.drawNumber(graphics, maxMp, centerX + 5, y + barMidImage.getHeight() + gap + 2, numberImage, 6, 6, 20);
    }

    /**
     * statImage holds five equal rows; selectedAttribute 1 to 5 picks row selectedAttribute - 1,
     * so attribute 3 starts at 2 * rowHeight.
     */
    private void drawElementIcon(Graphics graphics, Actor actor, int x, int y, int anchor) {
        byte rowWidth = (byte) statImage.getWidth();
        byte rowHeight = (byte) (statImage.getHeight() / 5);
        ImageUtil.drawRegion(graphics, statImage, 0, (actor.selectedAttribute - 1) * rowHeight, rowWidth, rowHeight, 0, x, y, anchor);
    }

    /**
     * Draws the heroes and the selection cursors, and while heroBarsAnimating is set, the bars
     * and popups of the last action. A popup lasts 5 paints counted in popupTick. Multi-target
     * popups end once doneCount reaches activeHeroes.length.
     */
    private void drawHeroes(Graphics graphics) {
        // killFlash shakes every hero by shakeOffset: 3 px right and 3 px up on even frames.
        int shake;
        if (killFlash) {
            shake = shakeOffset();
        } else {
            shake = 0;
        }
        for (int i = 0; i < heroCount; i++) {
            heroAnims[i].draw(graphics, heroStates[i], heroPositions[i][0] + shake, heroPositions[i][1] - shake, false);
            // Effects aimed at one hero, a hero's type 1 spell or an enemy's type 0 spell, are
            // drawn inside this loop right after their target; paint draws the all-target effects.
            if (activeHeroes.length > 0 && heroes[activeHeroes[activeCursor]].phase == 2 && effectType == 1
                    && i == heroCursor) {
                drawEffect(graphics, 0, effectX, effectY);
            }
            if (monsterOrder.length > 0 && monsters[monsterOrder[monsterTurn]].action == 2 && effectType == 0
                    && i == targetIndex) {
                drawEffect(graphics, 0, effectX, effectY);
            }
            // The cursor appears only during hero choice: on the acting hero, on heroCursor while
            // targeting, or on every hero not knocked out for an all-hero item or spell.
            switch (phase) {
                case PHASE_MENU:
                    if (subPhase == 0) {
                        if (!itemMode) {
                            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                                if (effectType == 1 && i == heroCursor) {
                                    cursorAnim.draw(graphics, 0, heroPositions[heroCursor][0], heroPositions[heroCursor][1],
                                            false);
                                }
                                if (effectType == 2 && !heroes[i].usable) {
                                    cursorAnim.draw(graphics, 0, heroPositions[i][0], heroPositions[i][1], false);
                                }
                                break;
                            }
                            if (!heroes[activeHeroes[activeCursor]].dead && i == activeHeroes[activeCursor]) {
                                cursorAnim.draw(graphics, 0, heroPositions[activeHeroes[activeCursor]][0],
                                        heroPositions[activeHeroes[activeCursor]][1], false);
                            }
                            break;
                        }
                        if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 1) {
                            if (!heroes[i].usable) {
                                cursorAnim.draw(graphics, 0, heroPositions[i][0], heroPositions[i][1], false);
                            }
                            break;
                        }
                        if (i == heroCursor) {
                            cursorAnim.draw(graphics, 0, heroPositions[heroCursor][0], heroPositions[heroCursor][1], false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Bars and popups for the action being resolved, chosen by itemMode, the acting hero's
        // phase and the current enemy's action.
        if (heroBarsAnimating) {
            if (itemMode) {
                if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).scope == 1) {
                    for (int i = 0; i < activeHeroes.length; i++) {
                        if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 0) {
                            drawHeroHpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                    heroPositions[activeHeroes[i]][1] - 55, 48, heroes[activeHeroes[i]]);
                            if (effectPlaying) {
                                if (heroes[activeHeroes[i]].popupTick < 5) {
                                    drawPopup(graphics, heroPositions[activeHeroes[i]][0] - 10,
                                            heroPositions[activeHeroes[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                            infoImage.getHeight() / 6, false, true, heroes[activeHeroes[i]].pendingHp,
                                            bigNumberImage, 10, 12, 1, heroes[activeHeroes[i]].popupTick++);
                                } else {
                                    doneCount++;
                                    heroes[activeHeroes[i]].popupTick = 0;
                                    if (doneCount == activeHeroes.length) {
                                        effectPlaying = false;
                                        doneCount = 0;
                                    }
                                }
                            }
                        } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 1) {
                            drawHeroMpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                    heroPositions[activeHeroes[i]][1] - 55, 48, heroes[activeHeroes[i]]);
                            if (effectPlaying) {
                                if (heroes[activeHeroes[i]].popupTick < 5) {
                                    drawPopup(graphics, heroPositions[activeHeroes[i]][0] - 10,
                                            heroPositions[activeHeroes[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                            infoImage.getHeight() / 6, false, true, heroes[activeHeroes[i]].frame,
                                            bigNumberImage, 10, 12, 1, heroes[activeHeroes[i]].popupTick++);
                                } else {
                                    doneCount++;
                                    heroes[activeHeroes[i]].popupTick = 0;
                                    if (doneCount == activeHeroes.length) {
                                        effectPlaying = false;
                                        doneCount = 0;
                                    }
                                }
                            }
                        } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                            drawHeroHpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                    heroPositions[activeHeroes[i]][1] - 65, 48, heroes[activeHeroes[i]]);
                            drawHeroMpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                    heroPositions[activeHeroes[i]][1] - 55, 48, heroes[activeHeroes[i]]);
                            if (effectPlaying) {
                                if (heroes[activeHeroes[i]].popupTick < 5) {
                                    drawPopup(graphics, heroPositions[activeHeroes[i]][0] - 10,
                                            heroPositions[activeHeroes[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                            infoImage.getHeight() / 6, false, true, heroes[activeHeroes[i]].pendingHp,
                                            bigNumberImage, 10, 12, 1, heroes[activeHeroes[i]].popupTick++);
                                } else {
                                    doneCount++;
                                    heroes[activeHeroes[i]].popupTick = 0;
                                    if (doneCount == activeHeroes.length) {
                                        effectPlaying = false;
                                        doneCount = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 0) {
                    drawHeroHpBar(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 65, 48,
                            heroes[heroCursor]);
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 10, heroPositions[heroCursor][1] - 75,
                                    infoImage, 0, infoImage.getWidth(), infoImage.getHeight() / 6, false, true,
                                    heroes[heroCursor].pendingHp, bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            effectPlaying = false;
                            heroes[heroCursor].popupTick = 0;
                        }
                    }
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 1) {
                    drawHeroMpBar(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55, 48,
                            heroes[heroCursor]);
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 10, heroPositions[heroCursor][1] - 75,
                                    infoImage, 0, infoImage.getWidth(), infoImage.getHeight() / 6, false, true,
                                    heroes[heroCursor].frame, bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            effectPlaying = false;
                            heroes[heroCursor].popupTick = 0;
                        }
                    }
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 2) {
                    drawHeroHpBar(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 65, 48,
                            heroes[heroCursor]);
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 10, heroPositions[heroCursor][1] - 75,
                                    infoImage, 0, infoImage.getWidth(), infoImage.getHeight() / 6, false, true,
                                    heroes[heroCursor].pendingHp, bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            effectPlaying = false;
                            heroes[heroCursor].popupTick = 0;
                        }
                    }
                    drawHeroMpBar(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55, 48,
                            heroes[heroCursor]);
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 3) {
                    // Revive, attack and defense items show an icon popup from rows 5, 1 and 2 of
                    // infoImage, and they clear both flags themselves because no bar runs for
                    // them.
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55,
                                    infoImage, 5, infoImage.getWidth(), infoImage.getHeight() / 6, true, false, 0, null, 0,
                                    0, 0, heroes[heroCursor].popupTick++);
                        } else {
                            heroes[heroCursor].popupTick = 0;
                            effectPlaying = false;
                            heroBarsAnimating = false;
                        }
                    }
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 4) {
                    int bonus = GameData.calcAttackBonus((ItemInfo) gameData.itemBag.elementAt(cursorIndex), heroes[heroCursor]);
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55,
                                    infoImage, 1, infoImage.getWidth(), infoImage.getHeight() / 6, true, true, bonus,
                                    bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            heroes[heroCursor].popupTick = 0;
                            effectPlaying = false;
                            heroBarsAnimating = false;
                        }
                    }
                } else if (((ItemInfo) gameData.itemBag.elementAt(cursorIndex)).type == 5) {
                    int amount = GameData.calcDefenseBonus((ItemInfo) gameData.itemBag.elementAt(cursorIndex));
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55,
                                    infoImage, 2, infoImage.getWidth(), infoImage.getHeight() / 6, true, true, amount,
                                    bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            heroes[heroCursor].popupTick = 0;
                            effectPlaying = false;
                            heroBarsAnimating = false;
                        }
                    }
                }
            }
            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                if (effectType == 1) {
                    drawHeroHpBar(graphics, heroPositions[heroCursor][0] - 20, heroPositions[heroCursor][1] - 55, 48,
                            heroes[heroCursor]);
                    if (effectPlaying) {
                        if (heroes[heroCursor].popupTick < 5) {
                            drawPopup(graphics, heroPositions[heroCursor][0] - 10, heroPositions[heroCursor][1] - 65,
                                    infoImage, 0, infoImage.getWidth(), infoImage.getHeight() / 6, false, true,
                                    heroes[heroCursor].pendingHp, bigNumberImage, 10, 12, 1, heroes[heroCursor].popupTick++);
                        } else {
                            heroes[heroCursor].popupTick = 0;
                            effectPlaying = false;
                        }
                    }
                }
                if (effectType == 2) {
                    for (int i = 0; i < activeHeroes.length; i++) {
                        drawHeroHpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                heroPositions[activeHeroes[i]][1] - 55, 48, heroes[activeHeroes[i]]);
                        if (effectPlaying) {
                            if (heroes[activeHeroes[i]].popupTick < 5) {
                                drawPopup(graphics, heroPositions[activeHeroes[i]][0] - 10,
                                        heroPositions[activeHeroes[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                        infoImage.getHeight() / 6, false, true, heroes[activeHeroes[i]].pendingHp,
                                        bigNumberImage, 10, 12, 1, heroes[activeHeroes[i]].popupTick++);
                            } else {
                                doneCount++;
                                heroes[activeHeroes[i]].popupTick = 0;
                                if (doneCount == activeHeroes.length) {
                                    effectPlaying = false;
                                    doneCount = 0;
                                }
                            }
                        }
                    }
                }
            }
            // Enemy melee: the target's bar and a popup of the staged damage drawn with sign 0.
            if (monsters[monsterOrder[monsterTurn]].action == 1) {
                drawHeroHpBar(graphics, heroPositions[targetIndex][0] - 20, heroPositions[targetIndex][1] - 55, 48,
                        heroes[targetIndex]);
                if (effectPlaying) {
                    if (heroes[targetIndex].popupTick < 5) {
                        drawPopup(graphics, heroPositions[targetIndex][0] - 10, heroPositions[targetIndex][1] - 65,
                                infoImage, 0, infoImage.getWidth(), infoImage.getHeight() / 6, false, true,
                                heroes[targetIndex].pendingHp, bigNumberImage, 10, 12, 0, heroes[targetIndex].popupTick++);
                    } else {
                        heroes[targetIndex].popupTick = 0;
                        effectPlaying = false;
                    }
                }
            }
            if (monsters[monsterOrder[monsterTurn]].action == 2) {
                if (effectType == 0) {
                    drawHeroHpBar(graphics, heroPositions[targetIndex][0] - 20, heroPositions[targetIndex][1] - 55, 48,
                            heroes[targetIndex]);
                    if (effectPlaying) {
                        if (heroes[targetIndex].popupTick < 5) {
                            drawPopup(graphics, heroPositions[targetIndex][0] - 10,
                                    heroPositions[targetIndex][1] - 65, infoImage, 0, infoImage.getWidth(),
                                    infoImage.getHeight() / 6, false, true, heroes[targetIndex].pendingHp, bigNumberImage, 10,
                                    12, 0, heroes[targetIndex].popupTick++);
                        } else {
                            heroes[targetIndex].popupTick = 0;
                            effectPlaying = false;
                        }
                    }
                }
                if (effectType == 3) {
                    for (int i = 0; i < activeHeroes.length; i++) {
                        drawHeroHpBar(graphics, heroPositions[activeHeroes[i]][0] - 20,
                                heroPositions[activeHeroes[i]][1] - 55, 48, heroes[activeHeroes[i]]);
                        if (effectPlaying) {
                            if (heroes[activeHeroes[i]].popupTick < 5) {
                                drawPopup(graphics, heroPositions[activeHeroes[i]][0] - 10,
                                        heroPositions[activeHeroes[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                        infoImage.getHeight() / 6, false, true, heroes[activeHeroes[i]].pendingHp,
                                        bigNumberImage, 10, 12, 0, heroes[activeHeroes[i]].popupTick++);
                            } else {
                                doneCount++;
                                heroes[activeHeroes[i]].popupTick = 0;
                                if (doneCount == activeHeroes.length) {
                                    effectPlaying = false;
                                    doneCount = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A dodged enemy attack shows icon 0 above the target for 5 paints instead of a number.
        if (dodged && effectPlaying) {
            if (heroes[targetIndex].popupTick < 5) {
                drawPopup(graphics, heroPositions[targetIndex][0] - 20, heroPositions[targetIndex][1] - 55, infoImage,
                        0, infoImage.getWidth(), infoImage.getHeight() / 6, true, false, 0, null, 0, 0, 0,
                        heroes[targetIndex].popupTick++);
                return;
            }
            heroes[targetIndex].popupTick = 0;
            heroBarsAnimating = false;
        }
    }

    /**
     * Draws enemies, the enemy target cursor, and while monsterBarsAnimating is set, their bars
     * and damage popups.
     */
    private void drawMonsters(Graphics graphics) {
        int shake;
        if (killFlash) {
            shake = shakeOffset();
        } else {
            shake = 0;
        }
        for (int i = 0; i < monsterCount; i++) {
            if (!monsters[i].hidden) {
                boolean mirrored;
                // Enemies of kind 35 are drawn mirrored.
                if (monsters[i].kind == 35) {
                    mirrored = true;
                } else {
                    mirrored = false;
                }
                // A slain enemy is drawn only on even frames while fadeTimer is below 10, then
                // hidden for good. fadeTimer is the shared counter, and it rises once per slain
                // enemy on each paint.
                if (monsters[i].dead) {
                    fadeTimer++;
                    if (KeyInput.getInstance().frameCount % 2 == 0) {
                        if (fadeTimer < 10) {
                            monsterAnims[i].draw(graphics, monsterStates[i], monsterPositions[i][0],
                                    monsterPositions[i][1], mirrored);
                        } else {
                            monsters[i].hidden = true;
                            fadeTimer = 0;
                        }
                    }
                } else {
                    monsterAnims[i].draw(graphics, monsterStates[i], monsterPositions[i][0] + shake,
                            monsterPositions[i][1] - shake, mirrored);
                    if (activeHeroes.length > 0 && heroes[activeHeroes[activeCursor]].phase == 2 && effectType == 0
                            && i == monsterCursor) {
                        drawEffect(graphics, 0, effectX, effectY);
                    }
                    if (monsters[monsterOrder[monsterTurn]].action == 2 && effectType == 1
                            && i == monsterOrder[monsterTurn]) {
                        drawEffect(graphics, 0, effectX, effectY);
                    }
                }
            }
            // The enemy cursor shows during enemy choice on monsterCursor, and during an all-enemy
            // hero spell on every living enemy.
            switch (phase) {
                case PHASE_MENU:
                    if (subPhase == 1 && i == monsterCursor && !monsters[monsterCursor].dead) {
                        cursorAnim.draw(graphics, 0, monsterPositions[monsterCursor][0], monsterPositions[monsterCursor][1],
                                true);
                    }
                    break;
                case PHASE_BATTLE_HERO:
                    if (heroes[activeHeroes[activeCursor]].phase == 2 && effectType == 3 && !monsters[i].dead) {
                        cursorAnim.draw(graphics, 0, monsterPositions[i][0], monsterPositions[i][1], false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (monsterBarsAnimating) {
            if (heroes[activeHeroes[activeCursor]].phase == 1) {
                drawMonsterHpBar(graphics, monsterPositions[monsterCursor][0] - 20, monsterPositions[monsterCursor][1] - 65,
                        48, monsters[monsterCursor]);
                if (effectPlaying) {
                    if (monsters[monsterCursor].popupTick < 5) {
                        // The popup never shows more damage than the enemy's remaining hp, because
                        // pending itself is lowered to hp. Example: 40 damage on an enemy with 25
                        // hp shows 25.
                        if (monsters[monsterCursor].pending > monsters[monsterCursor].hp) {
                            monsters[monsterCursor].pending = monsters[monsterCursor].hp;
                        }
                        drawPopup(graphics, monsterPositions[monsterCursor][0] - 20,
                                monsterPositions[monsterCursor][1] - 65, infoImage, 0, infoImage.getWidth(),
                                infoImage.getHeight() / 6, false, true, monsters[monsterCursor].pending, bigNumberImage, 10,
                                12, 0, monsters[monsterCursor].popupTick++);
                    } else {
                        effectPlaying = false;
                        monsters[monsterCursor].popupTick = 0;
                    }
                }
            }
            if (heroes[activeHeroes[activeCursor]].phase == 2) {
                if (effectType == 0) {
                    drawMonsterHpBar(graphics, monsterPositions[monsterCursor][0] - 20,
                            monsterPositions[monsterCursor][1] - 65, 48, monsters[monsterCursor]);
                    if (effectPlaying) {
                        if (monsters[monsterCursor].popupTick < 5) {
                            if (monsters[monsterCursor].pending > monsters[monsterCursor].hp) {
                                monsters[monsterCursor].pending = monsters[monsterCursor].hp;
                            }
                            drawPopup(graphics, monsterPositions[monsterCursor][0] - 20,
                                    monsterPositions[monsterCursor][1] - 65, infoImage, 0, infoImage.getWidth(),
                                    infoImage.getHeight() / 6, false, true, monsters[monsterCursor].pending,
                                    bigNumberImage, 10, 12, 0, monsters[monsterCursor].popupTick++);
                        } else {
                            effectPlaying = false;
                            monsters[monsterCursor].popupTick = 0;
                        }
                    }
                }
                if (effectType == 3) {
                    for (int i = 0; i < monsterOrder.length; i++) {
                        if (monsters[monsterOrder[i]].pending > monsters[monsterOrder[i]].hp) {
                            monsters[monsterOrder[i]].pending = monsters[monsterOrder[i]].hp;
                        }
                        drawMonsterHpBar(graphics, monsterPositions[monsterOrder[i]][0] - 20,
                                monsterPositions[monsterOrder[i]][1] - 65, 48, monsters[monsterOrder[i]]);
                        if (effectPlaying) {
                            if (monsters[monsterOrder[i]].popupTick < 5) {
                                drawPopup(graphics, monsterPositions[monsterOrder[i]][0] - 20,
                                        monsterPositions[monsterOrder[i]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                        infoImage.getHeight() / 6, false, true, monsters[monsterOrder[i]].pending,
                                        bigNumberImage, 10, 12, 0, monsters[monsterOrder[i]].popupTick++);
                            } else {
                                doneCount++;
                                monsters[monsterOrder[i]].popupTick = 0;
                                if (doneCount == monsterOrder.length) {
                                    effectPlaying = false;
                                    doneCount = 0;
                                }
                            }
                        }
                    }
                }
            }
            // An enemy's self-heal shows its bar and a popup drawn with sign 1.
            if (monsters[monsterOrder[monsterTurn]].action == 2 && effectType == 1) {
                drawMonsterHpBar(graphics, monsterPositions[monsterOrder[monsterTurn]][0] - 20,
                        monsterPositions[monsterOrder[monsterTurn]][1] - 65, 48, monsters[monsterOrder[monsterTurn]]);
                if (effectPlaying) {
                    if (monsters[monsterOrder[monsterTurn]].popupTick < 5) {
                        drawPopup(graphics, monsterPositions[monsterOrder[monsterTurn]][0] - 20,
                                monsterPositions[monsterOrder[monsterTurn]][1] - 65, infoImage, 0, infoImage.getWidth(),
                                infoImage.getHeight() / 6, false, true, monsters[monsterOrder[monsterTurn]].pending,
                                bigNumberImage, 10, 12, 1, monsters[monsterOrder[monsterTurn]].popupTick++);
                        return;
                    }
                    effectPlaying = false;
                    monsters[monsterOrder[monsterTurn]].popupTick = 0;
                }
            }
        }
    }

    /**
     * The backdrop is drawn 50 px above the top edge, then the decor sprites over it.
     */
    private void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            ImageUtil.drawImage(graphics, backgroundImage, 0, -50, 20);
        }
        if (decorAnims != null) {
            for (int i = 0; i < decorAnims.length; i++) {
                decorAnims[i].draw(graphics, 0, decorX[i], decorY[i], false);
            }
        }
    }

    /**
     * Draws the spell effect animation at (x, y). For a hero caster this happens only while the
     * caster's state 3 reports isFinished; for an enemy only while its state 1 does, and then
     * mirrored.
     */
    private void drawEffect(Graphics graphics, int state, int x, int y) {
        switch (phase) {
            case PHASE_BATTLE_HERO: {
                int shake;
                if (killFlash) {
                    shake = shakeOffset();
                } else {
                    shake = 0;
                }
                if (heroes[activeHeroes[activeCursor]].phase == 2 && heroAnims[activeHeroes[activeCursor]].isFinished(3)) {
                    effectAnim.draw(graphics, state, x + shake, y - shake, false);
                    return;
                }
                break;
            }
            case PHASE_BATTLE_MONSTER:
                if (monsters[monsterOrder[monsterTurn]].action == 2 && monsterAnims[monsterOrder[monsterTurn]].isFinished(1)) {
                    effectAnim.draw(graphics, state, x, y, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draw order: background, kill flash, actors, the current screen's overlay, all-target
     * effects, HUD and portraits, and the message on top.
     */
    public final void paint(Graphics graphics) {
        drawBackground(graphics);
        // During killFlash the whole screen alternates between white and black for 10 paints, then
        // stays black; fadeTimer counts each paint.
        if (killFlash) {
            if (fadeTimer < 10) {
                if (KeyInput.getInstance().frameCount % 2 == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
            } else {
                graphics.setColor(0);
            }
            fadeTimer++;
            graphics.fillRect(0, 0, 240, 320);
        }
        // Actors are drawn here except during hero and enemy choice, where the switch below draws
        // them; the test reads as phase other than PHASE_MENU, or subPhase neither 0 nor 1.
        if (phase != PHASE_MENU || subPhase != 0 && subPhase != 1) {
            drawHeroes(graphics);
            drawMonsters(graphics);
        }
        switch (phase) {
            case PHASE_MENU:
                switch (subPhase) {
                    case 0:
                        drawHeroes(graphics);
                        drawMonsters(graphics);
                        break;
                    case 1:
                        drawHeroes(graphics);
                        drawMonsters(graphics);
                        break;
                    case 2:
                        // Ring menu: five 20x18 icons from menuImage around the screen centre (120,
                        // 160). curveX and curveY (0..15) push them outward, so the ring opens
                        // from the centre. The 46x40 highlight at row directionIndex is drawn only
                        // once the ring is fully open.
                        ImageUtil.drawRegion(graphics, menuImage, 0, 200, 20, 18, 0, 120, 160, 3);
                        ImageUtil.drawRegion(graphics, menuImage, 20, 218, 20, 18, 0, 120 + curveX - curveY,
                                160 + curveX + curveY, 3);
                        ImageUtil.drawRegion(graphics, menuImage, 0, 218, 20, 18, 0, 120 + curveX + curveY,
                                160 - curveX + curveY, 3);
                        ImageUtil.drawRegion(graphics, menuImage, 20, 200, 20, 18, 0, 120 - curveX + curveY,
                                160 - curveX - curveY, 3);
                        ImageUtil.drawRegion(graphics, menuImage, 0, 236, 20, 18, 0, 120 - curveX - curveY,
                                160 + curveX - curveY, 3);
                        if (curveY >= 15) {
                            ImageUtil.drawRegion(graphics, menuImage, 0, directionIndex * 40, 46, 40, 0, 120 + moveX, 160 + moveY,
                                    3);
                        }
                        break;
                    case 5:
                        drawMenu(graphics);
                        break;
                    case 6:
                        drawMenu(graphics);
                        if (heroDown && cursorIndex > reservedRows - 1) {
                            GameData.drawConfirmDialog(graphics, "\u662f\u5426\u8d2d\u4e70", 0, 156, 240, 80, yesNoChoice,
                                    false, cornerImage2, frameImage, arrowImageA);
                        }
                        break;
                    case 7:
                        drawMenu(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_RESULT:
                if (resultShown) {
                    // The result box is centred across the 240 px screen and is as wide as the
                    // line plus 40 px; the text is centred vertically on the 320 px screen.
                    int width = ImageUtil.font.stringWidth(resultLines[resultIndex]) + 40;
                    GameData.drawFrame(graphics, cornerImage2, cornerImage2, frameImage, false, 240 - width >> 1, 140,
                            width, 40, 1, 2, 8, 411487, 34443);
                    if (resultLines != null && resultIndex < resultLines.length && resultIndex < resultLines.length) {
                        graphics.setColor(16777215);
                        graphics.drawString(resultLines[resultIndex], 120, (320 - ImageUtil.fontHeight >> 1)
                                + Config.textOffsetY, 17);
                    }
                }
                break;
            case PHASE_DEFEAT:
                if (resultShown) {
                    int width = ImageUtil.font.stringWidth(resultLines[resultIndex]) + 40;
                    GameData.drawFrame(graphics, cornerImage2, cornerImage2, frameImage, false, 240 - width >> 1, 140,
                            width, 40, 1, 2, 8, 411487, 34443);
                    if (resultLines != null && resultIndex < resultLines.length && resultIndex < resultLines.length) {
                        graphics.setColor(16777215);
                        graphics.drawString(resultLines[resultIndex], 120, (320 - ImageUtil.fontHeight >> 1)
                                + Config.textOffsetY, 17);
                    }
                }
                break;
            case PHASE_CONFIRM:
                // A running dialog draws itself; otherwise the yes/no box of the open prompt is
                // drawn.
                if (dialog.active) {
                    dialog.paint(graphics);
                    break;
                }
                switch (menuSubPhase) {
                    case 0:
                        GameData.drawConfirmDialog(graphics, "\u662f\u8d2d\u4e70\u91d1\u5e01", 0, 156, 240, 80, yesNoChoice,
                                false, cornerImage2, frameImage, arrowImageA);
                        break;
                    case 1:
                        GameData.drawConfirmDialog(graphics, "\u662f\u5426\u4f7f\u7528\u79d2\u6740", 0, 156, 240, 80,
                                yesNoChoice, false, cornerImage2, frameImage, arrowImageA);
                        break;
                    case 2:
                        GameData.drawConfirmDialog(graphics, "\u662f\u5426\u590d\u6d3b", 0, 156, 240, 80, yesNoChoice, false,
                                cornerImage2, frameImage, arrowImageA);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Effects of all-hero and all-enemy spells are drawn after the actors, so they cover them.
        if (activeHeroes.length > 0 && heroes[activeHeroes[activeCursor]].phase == 2 && (effectType == 2 || effectType == 3)) {
            drawEffect(graphics, 0, effectX, effectY);
        }
        if (monsterOrder.length > 0 && monsters[monsterOrder[monsterTurn]].action == 2
                && (effectType == 2 || effectType == 3)) {
            drawEffect(graphics, 0, effectX, effectY);
        }
        // HUD and portraits are hidden during the payment prompt, the kill flash and the shop, but
        // they come back whenever a dialog object exists and is not running.
        if (phase != PHASE_CONFIRM && !killFlash && subPhase != 6) {
            drawHud(graphics);
            drawPortraits(graphics);
        } else if (dialog != null && !dialog.active) {
            drawHud(graphics);
            drawPortraits(graphics);
        }
        if (messageShown) {
            ImageUtil.drawOutlinedText(graphics, message, 120, 160, 16711680, 16777215, 17);
        }
    }

    /**
     * Clears the tooltip's size, wrapped text and scroll state, so the next drawTooltip call grows
     * a new box for the newly selected entry.
     */
    private void resetTooltip() {
        textInit = false;
        frameCount = 0;
        savedWidth = 0;
        savedHeight = 0;
        scrollLine = 0;
        wrappedLines = null;
        scrollTick = 0;
        lineOffset = 0;
        System.gc();
    }

    /**
     * Shows nothing for the first four calls. From the fifth the box grows 48 px wider and 8 px
     * taller per call and snaps to full size once it is at least as wide. Example: width 116 is
     * drawn 48, 96 and 144 px wide on calls 5 to 7, then 116 from call 8, when the text appears.
     */
    private void drawTooltip(Graphics graphics, int x, int y, int width, int height, String text) {
        frameCount++;
        if (frameCount >= 5) {
            if (savedWidth < width) {
                savedWidth += 48;
                savedHeight += 8;
            } else {
                savedWidth = width;
                savedHeight = height;
            }
            graphics.setColor(16511199);
            graphics.fillRoundRect(x, y, savedWidth, savedHeight, 8, 8);
            graphics.setColor(0);
            graphics.drawRoundRect(x, y, savedWidth, savedHeight, 8, 8);
            if (!textInit && text != null) {
                // The text is wrapped once per selection and kept in wrappedLines.
                wrappedLines = ImageUtil.wrapText(text.toString(), width - 6);
                textInit = true;
            }
            if (savedWidth == width) {
                // Two text rows are visible, with a 5-tick pause before each scroll step.
                drawScrollingText(graphics, wrappedLines, x + 3, y + 3, width - 6, 5, 2, 9201501);
            }
        }
    }

    /**
     * When there are more lines than rows, it waits delay ticks, then scrolls one pixel every
     * third tick until a full line has passed, and repeats; after the last line it starts over.
     * The clip covers rows lines and is afterwards set back to the full 240 x 320 screen.
     */
    private void drawScrollingText(Graphics graphics, String[] lines, int x, int y, int width, int delay, int rows,
            int color) {
        graphics.setClip(x, y, width, rows * ImageUtil.fontHeight);
        if (rows < lines.length) {
            scrollTick++;
            if (!scrolling) {
                if (scrollTick >= delay) {
                    scrolling = true;
                }
            } else {
                if (scrollTick % 3 == 0) {
                    lineOffset++;
                }
                if (lineOffset >= ImageUtil.fontHeight) {
                    scrolling = false;
                    scrollLine++;
                    lineOffset = 0;
                    scrollTick = 0;
                    if (scrollLine == lines.length) {
                        scrollLine = 0;
                    }
                }
            }
        }
        graphics.setColor(color);
        // Lines from scrollLine on are drawn, moved up by lineOffset; the clip hides everything
        // outside the visible rows.
        for (int line = scrollLine; line < lines.length; line++) {
            graphics.drawString(lines[line], x, y + ImageUtil.fontHeight * (line - scrollLine) - lineOffset, 20);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Stages a spell's effect. PHASE_BATTLE_HERO means a hero cast it and PHASE_BATTLE_MONSTER an
     * enemy. Values go into pending (enemies) or pendingHp (heroes) and are applied in
     * PHASE_ACTION_RESULT after the animations. magic.id, the spell's Magic.bin row, selects the
     * effect.
     */
    private void applyMagic(ItemData magic) {
        lastEffectType = (byte) magic.id;
        // Kinds 0, 6 and 10 use the magic.weight rules, 2 and 13 durability, 3 and 12 intellect, 4
        // and 11 agility, and 7, 9, 17 and 18 luck. Kinds 9, 11, 12, 13, 14, 17, 18 and 19 apply
        // to every entry of monsterOrder or activeHeroes; the others touch one target.
        switch (lastEffectType) {
            case 0:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyHpToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyHpToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            // Kinds 1 and 5 stage magic.speed as a flat amount with no element factor: on
            // heroCursor when a hero casts, or on the casting enemy itself.
            case 1:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        heroes[heroCursor].pendingHp = magic.speed;
                        break;
                    case PHASE_BATTLE_MONSTER:
                        monsters[monsterOrder[monsterTurn]].pending = magic.speed;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyDefenseToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyDefenseToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyMpToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyMpToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applySpeedToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applySpeedToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        heroes[heroCursor].pendingHp = magic.speed;
                        break;
                    case PHASE_BATTLE_MONSTER:
                        monsters[monsterOrder[monsterTurn]].pending = magic.speed;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyHpToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyHpToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyDamageToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyDamageToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        // Kind 8 divides the enemy's defense by 3 with integer division, e.g. 31
                        // becomes 10. The old value is kept in savedDefense so it can be restored
                        // when the countdown runs out.
                        monsters[monsterCursor].defenseLowered = true;
                        monsters[monsterCursor].defenseLoweredTurns = 3;
                        monsters[monsterCursor].savedDefense = monsters[monsterCursor].defense;
                        monsters[monsterCursor].defense = monsters[monsterCursor].savedDefense / 3;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyDamageToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyDamageToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        applyHpToMonster(magic, monsters[monsterCursor]);
                        break;
                    case PHASE_BATTLE_MONSTER:
                        applyHpToHero(magic, heroes[targetIndex]);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applySpeedToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applySpeedToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyMpToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyMpToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyDefenseToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyDefenseToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Kind 14 stages magic.speed on every standing hero when a hero casts, or on every
            // living enemy when an enemy casts.
            case 14:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            heroes[activeHeroes[i]].pendingHp = magic.speed;
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            monsters[monsterOrder[i]].pending = magic.speed;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        // Kind 15 stuns for 3 countdowns. attack loses 20 percent and defense
                        // gains 30 percent; e.g. 50 and 20 become 40 and 26. The old values are
                        // kept in scale and weight, to be restored in PHASE_ACTION_RESULT or
                        // unload.
                        heroes[heroCursor].stunned = true;
                        heroes[heroCursor].jumpHeight = 0;
                        heroes[heroCursor].pushed = 3;
                        heroes[heroCursor].scale = heroes[heroCursor].attack;
                        heroes[heroCursor].weight = heroes[heroCursor].defense;
                        heroes[heroCursor].attack -= heroes[heroCursor].attack * 20 / 100;
                        heroes[heroCursor].defense += heroes[heroCursor].defense * 30 / 100;
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        // Kind 16 freezes for 3 countdowns. attack gains 30 percent and defense
                        // loses 20 percent; e.g. 50 and 20 become 65 and 16. The old values are
                        // kept the same way.
                        heroes[heroCursor].frozen = true;
                        heroes[heroCursor].pushed = 0;
                        heroes[heroCursor].jumpHeight = 3;
                        heroes[heroCursor].scale = heroes[heroCursor].attack;
                        heroes[heroCursor].weight = heroes[heroCursor].defense;
                        heroes[heroCursor].attack += heroes[heroCursor].attack * 30 / 100;
                        heroes[heroCursor].defense -= heroes[heroCursor].defense * 20 / 100;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyDamageToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyDamageToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyDamageToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyDamageToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (phase) {
                    case PHASE_BATTLE_HERO:
                        for (int i = 0; i < monsterOrder.length; i++) {
                            applyHpToMonster(magic, monsters[monsterOrder[i]]);
                        }
                        break;
                    case PHASE_BATTLE_MONSTER:
                        for (int i = 0; i < activeHeroes.length; i++) {
                            applyHpToHero(magic, heroes[activeHeroes[i]]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Set back to -1 so lastEffectType shows that no spell is being applied.
        lastEffectType = -1;
    }

    /**
     * The bonus added by the enemy-side rules: gameData.getSpeed of the hero at activeCursor, who
     * is the caster during a hero spell.
     */
    private int attackBonus() {
        return gameData.getSpeed(heroes[activeHeroes[activeCursor]]);
    }

    /**
     * Element factors for spells built on magic.weight: element 1 gives 90 percent, 2 double, 4
     * half, and 3 and 5 unchanged. Any other element leaves pending as it was. Example with
     * magic.weight 40 and bonus 10, for elements 1 to 5: 45, 100, 50, 25, 50.
     */
    private void applyHpToMonster(ItemData magic, Enemy enemy) {
        monsterElement = enemy.element;
        switch (monsterElement) {
            case 1:
                enemy.pending = (magic.weight + attackBonus()) * 90 / 100;
                break;
            case 2:
                enemy.pending = (magic.weight + attackBonus()) * 2;
                break;
            case 3:
                enemy.pending = magic.weight + attackBonus();
                break;
            case 4:
                enemy.pending = (magic.weight + attackBonus()) / 2;
                break;
            case 5:
                enemy.pending = magic.weight + attackBonus();
                break;
            default:
                break;
        }
    }

    /**
     * Factors for magic.durability spells: element 1 half, 2 ninety percent, 3 and 4 unchanged,
     * 5 double. Integer division truncates, so 15 at half gives 7.
     */
    private void applyDefenseToMonster(ItemData magic, Enemy enemy) {
        monsterElement = enemy.element;
        switch (monsterElement) {
            case 1:
                enemy.pending = (magic.durability + attackBonus()) / 2;
                break;
            case 2:
                enemy.pending = (magic.durability + attackBonus()) * 90 / 100;
                break;
            case 3:
                enemy.pending = magic.durability + attackBonus();
                break;
            case 4:
                enemy.pending = magic.durability + attackBonus();
                break;
            case 5:
                enemy.pending = (magic.durability + attackBonus()) * 2;
                break;
            default:
                break;
        }
    }

    /**
     * Factors for magic.agility spells: elements 1 and 2 unchanged, 3 ninety percent, 4 double,
     * 5 half.
     */
    private void applySpeedToMonster(ItemData magic, Enemy enemy) {
        monsterElement = enemy.element;
        switch (monsterElement) {
            case 1:
                enemy.pending = magic.agility + attackBonus();
                break;
            case 2:
                enemy.pending = magic.agility + attackBonus();
                break;
            case 3:
                // Example: agility 20 plus bonus 5 is 25; element 3 gives 25 * 90 / 100 = 22,
                // element 4 gives 50 and element 5 gives 12.
                enemy.pending = (magic.agility + attackBonus()) * 90 / 100;
                break;
            case 4:
                enemy.pending = (magic.agility + attackBonus()) * 2;
                break;
            case 5:
                enemy.pending = (magic.agility + attackBonus()) / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Factors for magic.luck spells: element 1 double, 2 half, 3 and 5 unchanged, 4 ninety
     * percent. statIndex counts every call.
     */
    private void applyDamageToMonster(ItemData magic, Enemy enemy) {
        statIndex++;
        monsterElement = enemy.element;
        switch (monsterElement) {
            case 1:
                enemy.pending = (magic.luck + attackBonus()) * 2;
                break;
            case 2:
                enemy.pending = (magic.luck + attackBonus()) / 2;
                break;
            case 3:
                enemy.pending = magic.luck + attackBonus();
                break;
            case 4:
                // Example: luck 20 plus bonus 5 gives 25 * 90 / 100 = 22 for element 4 and 50 for
                // element 1.
                enemy.pending = (magic.luck + attackBonus()) * 90 / 100;
                break;
            case 5:
                enemy.pending = magic.luck + attackBonus();
                break;
            default:
                break;
        }
        System.out.println(new StringBuffer().append("monster.monsterMinusOrPlusHp ").append(magic.luck).toString());
    }

    /**
     * Factors for magic.intellect spells: elements 1 and 4 unchanged, 2 half, 3 double, 5 ninety
     * percent.
     */
    private void applyMpToMonster(ItemData magic, Enemy enemy) {
        monsterElement = enemy.element;
        switch (monsterElement) {
            case 1:
                enemy.pending = magic.intellect + attackBonus();
                break;
            case 2:
                enemy.pending = (magic.intellect + attackBonus()) / 2;
                break;
            case 3:
                enemy.pending = (magic.intellect + attackBonus()) * 2;
                break;
            case 4:
                enemy.pending = magic.intellect + attackBonus();
                break;
            case 5:
                // Example: intellect 30 plus bonus 7 gives 37 * 90 / 100 = 33 for element 5.
                enemy.pending = (magic.intellect + attackBonus()) * 90 / 100;
                break;
            default:
                break;
        }
    }

    /**
     * Hero-side magic.weight factors match applyHpToMonster, but no attackBonus is added. For
     * example, magic.weight 33 with element 1 gives 33 * 90 / 100 = 29.
     */
    private void applyHpToHero(ItemData magic, Actor hero) {
        heroElement = hero.selectedAttribute;
        switch (heroElement) {
            case 1:
                hero.pendingHp = magic.weight * 90 / 100;
                break;
            case 2:
                hero.pendingHp = magic.weight * 2;
                break;
            case 3:
                hero.pendingHp = magic.weight;
                break;
            case 4:
                hero.pendingHp = magic.weight / 2;
                break;
            case 5:
                hero.pendingHp = magic.weight;
                break;
            default:
                break;
        }
    }

    /**
     * Hero-side magic.durability factors, matching applyDefenseToMonster without the bonus.
     */
    private void applyDefenseToHero(ItemData magic, Actor hero) {
        heroElement = hero.selectedAttribute;
        switch (heroElement) {
            case 1:
                hero.pendingHp = magic.durability / 2;
                break;
            case 2:
                // Example: durability 25 gives 25 * 90 / 100 = 22 for element 2 and 50 for element
                // 5.
                hero.pendingHp = magic.durability * 90 / 100;
                break;
            case 3:
                hero.pendingHp = magic.durability;
                break;
            case 4:
                hero.pendingHp = magic.durability;
                break;
            case 5:
                hero.pendingHp = magic.durability * 2;
                break;
            default:
                break;
        }
    }

    /**
     * Hero-side magic.agility factors, matching applySpeedToMonster without the bonus.
     */
    private void applySpeedToHero(ItemData magic, Actor hero) {
        heroElement = hero.selectedAttribute;
        switch (heroElement) {
            case 1:
                hero.pendingHp = magic.agility;
                break;
            case 2:
                hero.pendingHp = magic.agility;
                break;
            case 3:
                // Example: agility 11 gives 11 * 90 / 100 = 9 for element 3 and 22 for element 4.
                hero.pendingHp = magic.agility * 90 / 100;
                break;
            case 4:
                hero.pendingHp = magic.agility * 2;
                break;
            case 5:
                hero.pendingHp = magic.agility / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Hero-side magic.luck factors, matching applyDamageToMonster without the bonus.
     */
    private void applyDamageToHero(ItemData magic, Actor hero) {
        heroElement = hero.selectedAttribute;
        switch (heroElement) {
            case 1:
                hero.pendingHp = magic.luck * 2;
                break;
            case 2:
                hero.pendingHp = magic.luck / 2;
                break;
            case 3:
                hero.pendingHp = magic.luck;
                break;
            case 4:
                // Example: luck 15 gives 15 * 90 / 100 = 13 for element 4 and 7 for element 2.
                hero.pendingHp = magic.luck * 90 / 100;
                break;
            case 5:
                hero.pendingHp = magic.luck;
                break;
            default:
                break;
        }
    }

    /**
     * Hero-side magic.intellect factors, matching applyMpToMonster without the bonus.
     */
    private void applyMpToHero(ItemData magic, Actor hero) {
        heroElement = hero.selectedAttribute;
        switch (heroElement) {
            case 1:
                hero.pendingHp = magic.intellect;
                break;
            case 2:
                hero.pendingHp = magic.intellect / 2;
                break;
            case 3:
                hero.pendingHp = magic.intellect * 2;
                break;
            case 4:
                hero.pendingHp = magic.intellect;
                break;
            case 5:
                // Example: intellect 21 gives 21 * 90 / 100 = 18 for element 5 and 42 for element
                // 3.
                hero.pendingHp = magic.intellect * 90 / 100;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the victory rewards: win music when isPlayerTurn is set, item and gear drops rolled
     * per enemy, gold and exp summed over every enemy slot, exp for each standing hero, then
     * level-ups. The messages are copied into resultLines for PHASE_RESULT.
     */
    private void finishBattle() {
        int gold = 0;
        int exp = 0;
        if (gameData.isPlayerTurn) {
            gameData.playerName = "/music/win.mid";
            gameData.direction = 1;
            input.playMusic(gameData.playerName, gameData.direction);
        }
        resultMessages.addElement(new String("\u6218\u6597\u80dc\u5229"));
        for (int i = 0; i < monsterCount; i++) {
            // dropRate, weaponDropRate and armorDropRate are percentages compared against a 0..99
            // roll: 0 never drops and 100 always drops.
            if (randomRange(0, Integer.MAX_VALUE) % 100 < monsters[i].dropRate) {
                ItemInfo item = gameData.loadItem(monsters[i].dropItem, 1, true);
                resultMessages.addElement(new String(new StringBuffer().append("\u83b7\u5f97:").append(item.name).toString()));
            }
            if (randomRange(0, Integer.MAX_VALUE) % 100 < monsters[i].weaponDropRate) {
                ShopItem gear = gameData.loadWeapon(monsters[i].dropWeaponId, true);
                resultMessages.addElement(new String(new StringBuffer().append("\u83b7\u5f97:").append(gear.name).toString()));
            }
            if (randomRange(0, Integer.MAX_VALUE) % 100 < monsters[i].armorDropRate) {
                SaveRecord record = gameData.loadEquip(monsters[i].armorId, true);
                resultMessages.addElement(new String(new StringBuffer().append("\u83b7\u5f97:").append(record.name)
                        .toString()));
            }
            // Every enemy slot counts once, and each standing hero gains the full exp sum rather
            // than a share. Example: enemies worth 10 and 15 give every standing hero 25 exp.
            gold += monsters[i].gold;
            exp += monsters[i].exp;
        }
        resultMessages.addElement(new String(new StringBuffer().append("\u83b7\u5f97:").append(gold).append("\u91d1\u5e01")
                .toString()));
        gameData.gold += gold;
        // Only heroes in activeHeroes gain exp and level-ups; knocked-out heroes get nothing.
        for (int i = 0; i < activeHeroes.length; i++) {
            heroes[activeHeroes[i]].exp += exp;
            resultMessages.addElement(new String(new StringBuffer().append(heroes[activeHeroes[i]].name)
                    .append("\u83b7\u5f97:").append(exp).append("\u7ecf\u9a8c").toString()));
            // exp accumulates and nextExp is the next threshold. From twice the threshold
            // upward, the loop levels several times and re-divides by the growing nextExp on each
            // pass. Example with level 3, nextExp 100 and exp 250: one pass raises level to 4
            // and nextExp to 100 + 13 * 4 * 2 = 204. Then 250 / 204 = 1 ends the loop, and exp
            // becomes 250 % 204 = 46.
            if (heroes[activeHeroes[i]].exp > heroes[activeHeroes[i]].nextExp) {
                // exp exactly equal to nextExp does not level, since the test is strictly greater.
                if (heroes[activeHeroes[i]].exp / heroes[activeHeroes[i]].nextExp > 1) {
                    for (int level = 0; level < heroes[activeHeroes[i]].exp / heroes[activeHeroes[i]].nextExp; level++) {
                        // level stops at 50. At the cap the other gains still apply, but exp is
                        // no longer reduced.
                        if (heroes[activeHeroes[i]].level < 50) {
                            heroes[activeHeroes[i]].level++;
                            resultMessages.addElement(new String(new StringBuffer().append(heroes[activeHeroes[i]].name)
                                    .append("\u5347\u5230 ").append(heroes[activeHeroes[i]].level).append("\u4ed9\u9636")
                                    .toString()));
                        }
                        heroes[activeHeroes[i]].dodgeRate += 5;
                        // Each level adds 5 to dodgeRate and 10 percent (integer) to maxHp and maxMp,
                        // then refills hp and mp. For example, maxHp 120 becomes 132.
                        heroes[activeHeroes[i]].maxHp += heroes[activeHeroes[i]].maxHp * 10 / 100;
                        heroes[activeHeroes[i]].hp = heroes[activeHeroes[i]].maxHp;
                        heroes[activeHeroes[i]].maxMp += heroes[activeHeroes[i]].maxMp * 10 / 100;
                        heroes[activeHeroes[i]].mp = heroes[activeHeroes[i]].maxMp;
                        resultMessages.addElement(new String(new StringBuffer().append(heroes[activeHeroes[i]].name)
                                .append("\u4fee\u4e3a\u70b9 +").append(5).append("\u70b9").toString()));
                        // nextExp grows by (level + 9) * level * 2 after the level has risen;
                        // reaching level 4 adds 13 * 4 * 2 = 104.
                        heroes[activeHeroes[i]].nextExp += (heroes[activeHeroes[i]].level + 9)
                                * heroes[activeHeroes[i]].level * 2;
                    }
                    if (heroes[activeHeroes[i]].level < 50) {
                        heroes[activeHeroes[i]].exp = heroes[activeHeroes[i]].exp % heroes[activeHeroes[i]].nextExp;
                    }
                } else {
                    // Between one and two thresholds, a single level is gained and nextExp is paid
                    // out of exp.
                    if (heroes[activeHeroes[i]].level < 50) {
                        heroes[activeHeroes[i]].level++;
                        heroes[activeHeroes[i]].exp -= heroes[activeHeroes[i]].nextExp;
                        resultMessages.addElement(new String(new StringBuffer().append(heroes[activeHeroes[i]].name)
                                .append("\u5347\u5230 ").append(heroes[activeHeroes[i]].level).append("\u4ed9\u9636")
                                .toString()));
                    }
                    heroes[activeHeroes[i]].dodgeRate += 5;
                    heroes[activeHeroes[i]].maxHp += heroes[activeHeroes[i]].maxHp * 10 / 100;
                    heroes[activeHeroes[i]].hp = heroes[activeHeroes[i]].maxHp;
                    heroes[activeHeroes[i]].maxMp += heroes[activeHeroes[i]].maxMp * 10 / 100;
                    heroes[activeHeroes[i]].mp = heroes[activeHeroes[i]].maxMp;
                    resultMessages.addElement(new String(new StringBuffer().append(heroes[activeHeroes[i]].name)
                            .append("\u4fee\u4e3a\u70b9 +").append(5).append("\u70b9").toString()));
                    heroes[activeHeroes[i]].nextExp += (heroes[activeHeroes[i]].level + 9) * heroes[activeHeroes[i]].level
                            * 2;
                }
            }
        }
        // The messages are copied into a plain array that paint and pause index with resultIndex.
        if (resultMessages.size() > 0) {
            resultLines = new String[resultMessages.size()];
            resultMessages.copyInto(resultLines);
        }
        resultMessages = null;
        resultIndex = 0;
        resultShown = true;
    }

    /**
     * Plays the loss music when isPlayerTurn is set and fills resultLines with two fixed lines for
     * PHASE_DEFEAT. Like finishBattle it sets resultMessages to null, so it can only run once.
     */
    private void loseBattle() {
        if (gameData.isPlayerTurn) {
            gameData.playerName = "/music/lose.mid";
            gameData.direction = 1;
            input.playMusic(gameData.playerName, gameData.direction);
        }
        resultMessages.addElement(new String("\u6218\u6597\u5931\u8d25"));
        resultMessages.addElement(new String("\u8fd4\u56de\u5230\u4e3b\u83dc\u5355"));
        if (resultMessages.size() > 0) {
            resultLines = new String[resultMessages.size()];
            resultMessages.copyInto(resultLines);
        }
        resultMessages = null;
        resultIndex = 0;
        resultShown = true;
    }

    /**
     * Once the coin animation reports isFinished(0), it is replayed with argument 1 every 50th
     * tick; otherwise it advances one frame.
     */
    private void updateCoin() {
        int frameTick = KeyInput.getInstance().frameCount;
        if (coinAnim.isFinished(0)) {
            if (frameTick % 50 == 0) {
                coinAnim.play(0, 1);
                return;
            }
        } else {
            coinAnim.play(0);
        }
    }

    /**
     * Returns 3 on even frame counts and 0 on odd ones, so shaken sprites and arrows jump 3 px
     * every other frame.
     */
    private static int shakeOffset() {
        if (KeyInput.getInstance().frameCount % 2 == 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Applies a completed payment by prompt. Prompt 0 adds 20000 gold and returns to the shop.
     * Prompt 1 adds 5000 gold and starts loadMagic record 17 as a killFlash spell cast by the
     * acting hero. Prompt 2 restores every hero to full and restarts the round with all heroes
     * active.
     */
    private void onPaymentSuccess() {
        switch (menuSubPhase) {
            case 0:
                gameData.gold += 20000;
                phase = 1;
                subPhase = 6;
                dialog = null;
                return;
            case 1:
                gameData.gold += 5000;
                effectAnim = null;
                if (effectAnim == null) {
                    currentMagic = gameData.loadMagic(17, 0, false);
                    String animName;
                    int index;
                    if ((index = (animName = currentMagic.effectFile).indexOf("xml")) != -1) {
                        String base = animName.substring(0, index);
                        animName = new StringBuffer().append(base).append("ani").toString();
                    }
                    effectAnim = new Animation(new StringBuffer().append("/battle/battleeffect/").append(animName).toString(),
                            "/battle/battleeffect/");
                    effectAnim.play(0, 0);
                    effectOffsetX = currentMagic.offsetX;
                    effectOffsetY = currentMagic.offsetY;
                    effectType = currentMagic.effectType;
                }
                // killFlash makes PHASE_BATTLE_HERO apply currentMagic instead of one of the
                // hero's magics, and makes paint flash the screen.
                killFlash = true;
                heroes[activeHeroes[activeCursor]].phase = 2;
                phase = 2;
                subPhase = 8;
                dialog = null;
                return;
            case 2:
                // Clearing the current enemy's action turns off the enemy-action branches in
                // drawHeroes and drawMonsters.
                monsters[monsterOrder[monsterTurn]].action = 0;
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].usable = false;
                    heroes[i].dead = false;
                    heroes[i].hp = heroes[i].maxHp;
                    heroes[i].mp = heroes[i].maxMp;
                    heroStates[i] = 0;
                }
                // activeHeroes is rebuilt as every party index, 0 to heroes.length - 1, and the
                // counters restart for a fresh round.
                activeHeroes = new byte[heroes.length];
                for (byte i = 0; i < activeHeroes.length; i++) {
                    activeHeroes[i] = i;
                    System.out.println(activeHeroes[i]);
                }
                activeCount = activeHeroes.length;
                actedCount = 0;
                monsterTurn = 0;
                activeCursor = 0;
                phase = 1;
                subPhase = 0;
                dialog = null;
                break;
            default:
                break;
        }
    }

    /**
     * A failed payment returns to the shop for prompts 0 and 1. For the revive prompt the battle
     * is lost, and PHASE_DEFEAT shows the loss lines.
     */
    private void onPaymentFailed() {
        switch (menuSubPhase) {
            case 0:
                phase = 1;
                subPhase = 6;
                dialog = null;
                return;
            case 1:
                phase = 1;
                subPhase = 6;
                dialog = null;
                return;
            case 2:
                loseBattle();
                phase = 5;
                dialog = null;
                break;
            default:
                break;
        }
    }
}
