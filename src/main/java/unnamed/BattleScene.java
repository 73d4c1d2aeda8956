/*
 * Runs one turn-based battle between the player's units and a group of enemies, from asset loading
 * through to rewards, defeat or flight. initialize() loads assets one step per call until state
 * becomes 1. After that, update() fills action bars and plays out turns, dispose() turns key
 * presses into menu choices, and render() draws the scene and advances the hit-number animations.
 * The three share mode, subState, shotMode, targetIndex and the bullet flags. render() raises idle
 * once no numbers remain, and update() reads that as the end of a turn.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * mode selects the battle phase: 1 fills the action bars, 2 plays an enemy's action, 3 runs a
 * player unit's command, 4 shows HP changes, 6 shows the victory panel, 7 the wiped-out screen, 8
 * hands over to another screen and 9 the flee result. Inside mode 3, subState selects the step: 0
 * command menu, 1 item list, 2 ammo list, 3 target choice, 4 attack animation, 5 special
 * explosion, and 6 the menu opening animation.
 */
public final class BattleScene extends BaseScreen implements ApiListener {
    /**
     * loadEnemies() reads this list only when levelIndex is not 0. Each entry becomes one enemy
     * and the list length sets the enemy count, so this default builds four enemies, including one
     * with id -1.
     */
    public static int[] presetEnemyIds = {1, 2, -1, 1};// 非地图战斗时使用的敌人
    public static int sceneVariant = 0;
    /**
     * canFlee is checked only by the crew flee command. canOperateMech gates the tank swap command
     * and also lets allHeroesDown() put a destroyed tank unit's paired crew member in its place.
     * canUseSpecial allows menu slot 5 and turns a full wipe into mode 8 instead of mode 7.
     */
    public static boolean canFlee = true;// 判断是否可以逃跑
    public static boolean canOperateMech = true;// 有机关人的时候可以操作
    public static boolean canUseSpecial = true;// 判断战场是否增加特殊功能
    /**
     * Set when the player picks slot 5 from the menu, so that update() in mode 8 passes 1 instead
     * of 0 to onStateChange. startBomb() clears it again.
     */
    private boolean skipResult = false;// 跳过结算
    public static String backgroundId = "1";
    private short subState;
    /**
     * Raised by render() only when the focus cursor has settled on the chosen command, or when
     * slot 5 is chosen. Until then dispose() ignores every command key in subState 0, so a choice
     * cannot be confirmed while the cursor is still sliding.
     */
    private boolean actionDone = false;
    /**
     * Holds scriptPause while a script has control, so that callApi("returnState") can put it
     * back.
     */
    private byte savedState;
    /**
     * While this is 1, update(), dispose() and drawCommandMenu() do nothing, which freezes the
     * battle for the script.
     */
    private byte scriptPause;// 关闭开启
    public byte mode;// 战斗事件
    /**
     * The mode to return to after a status-tick HP display (shotMode 6) finishes. An action that
     * ends in mode 4 saves the mode it came from here.
     */
    private byte previousMode;// 上次战斗事件
    /**
     * Indexes unitOrder during player turns (mode 3) and enemies during enemy turns (mode 2).
     * endTurn() uses mode to decide which of the two timers to clear.
     */
    private int currentUnit;// 当前行动单位的行动条索引
    private boolean sceneVisible;
    private Enemy[] enemies;
    /**
     * Holds the death blasts that render() adds when an enemy has just died. Each blast is removed
     * once its animation reports it is finished.
     */
    private Vector effects = new Vector(); // 死亡特效集合
    private int enemyCount;// 战斗敌人数量
    /**
     * enemyTimer counts ticks since each enemy's last turn, in the same way unitProgress does for
     * units. enemyProgress holds the bar value derived from it, from 0 to 69.
     */
    private int[] enemyTimer;
    private int[] enemyProgress;
    /**
     * Step inside mode 2. The value 2 makes update() pick a skill and a target for one frame; 1
     * then plays the approach, the volley and the damage.
     */
    private int actionPhase;
    /**
     * Raised by updateBullets() once the last volley has landed. update() applies the damage or
     * item effect once, then clears it.
     */
    private boolean pendingAttack = false;
    /**
     * Lets drawEffects() draw the hit numbers only after the effect has been applied.
     */
    private boolean showDamage = false;
    /**
     * Approach step of an acting enemy. 0 lasts one frame, and 1 makes render() draw a ready enemy
     * at approachX/approachY while its attack plays.
     */
    private int targetState;
    /**
     * Where a ready enemy is drawn during its attack: 55 px left of its target and 5 px below it,
     * set when the target is chosen.
     */
    private int approachX;
    private int approachY;
    private Hero[] tankUnits;// 当前出战战车
    private Fighter[] crew;// 当前出战人物
    /**
     * Each row is {kind, index}: kind 0 indexes tankUnits and kind 1 indexes crew. The row
     * position is also the unit's screen slot, its HUD column and its action-bar index.
     */
    private int[][] unitOrder;// 出战顺序 0战车 1人物
    /**
     * Width in pixels of planBarImage drawn for each slot, from 0 to 69. It is derived from
     * unitProgress on every tick of mode 1.
     */
    private int[] moveBarProgress;// 行动条进度
    /**
     * Ticks since each slot's last turn. endTurn() sets it back to 0 for the unit that just acted.
     */
    private int[] unitProgress;
    /**
     * Shared pool filled through addSprite(). Units, enemies and the weapon launch effects keep an
     * index into this array rather than a sprite reference.
     */
    private AnimSprite[] sprites;// 场景里的精灵们
    private int spriteCount;// 精灵数量
    /**
     * selectedIndex is the command being chosen and lastSelectedIndex is where the focus cursor is
     * drawn from. Both are reloaded from the current unit on every update() in subState 0.
     */
    private int selectedIndex;// 当前选中
    private int lastSelectedIndex;// 上次选中
    /**
     * The equipment slot attackEnemy() reads stats from: 0 main gun, 1 secondary gun, 2 missile
     * launcher.
     */
    private int attackType;// 攻击类型
    /**
     * pageRow is the cursor row within the visible page and listTop is the first visible entry.
     * The chosen entry in items or ammoOptions is always pageRow + listTop.
     */
    private int pageRow;
    private int listTop;
    /**
     * Indexes enemies when targetIsEnemy is true and unitOrder otherwise. The same value can
     * therefore mean an enemy or a unit slot depending on that flag.
     */
    private int targetIndex;// 行为对象指针值
    private Image backgroundImage;// 战斗背景
    private Image missImage;
    private Image deleteNumImage;// 扣血效果
    private Image doubleImage;
    private Image addNumImage;// 回血效果
    private Image planBarImage;
    private Image headImage;
    private Image[] heroPortraits;
    private Image statusBarImage;
    private AnimSprite explosionSprite;
    /**
     * Explosion sprites of the special attack. startBomb() creates the vector and updateBomb()
     * adds copies to it and then empties it.
     */
    private Vector animations;
    private AnimSprite redSprite;
    private AnimSprite menuSprite;// 菜单
    private AnimSprite panelSprite;// 状态底UI
    /**
     * Step of the focus cursor slide in render(): 0 draws it halfway between the old and new
     * slots, and 1 draws it 5 px short of the new slot.
     */
    private short cursorAnimStep;
    private AnimSprite focusSprite;
    private AnimSprite jiuSprite;
    private AnimSprite arrowSprite;// 箭头
    private AnimSprite enemyFocusSprite;// 敌方聚焦
    /**
     * Fixed screen slots for the player's units, indexed by unitOrder position. spawnBullets()
     * also uses them as ally target points and as the starting point of arcs.
     */
    private final int[] heroStartX = {204, 196, 205};// 战斗场景人物位置x
    private final int[] heroStartY = {141, 189, 239};// 战斗场景人物位置y
    /**
     * Per-enemy screen positions set by loadEnemies(). spawnBullets() aims volleys at them by
     * enemy index.
     */
    public int[] enemyX;// 敌人坐标
    public int[] enemyY;
    /**
     * With randomLayout set, a map battle spawns a random number of enemies instead of one per
     * living unit. levelIndex 0 reads the map's layout table, and any other value uses
     * presetEnemyIds.
     */
    public static boolean randomLayout = false;// 随机敌人数量
    public static int levelIndex = 0;// 0 按地图读取敌人布局
    /**
     * Layout table opened on the first map battle and then kept open across battles.
     */
    public static DataFile enemyDb = null;
    private int[] enemyIds;
    /**
     * -1 means no boss. An enemy whose id matches a positive bossId is protected from targeting
     * until unlockBoss() sees that no other enemy is left. Any value of 0 or more also switches
     * loadEnemies() to the boss layout.
     */
    public static short bossId = -1;
    private static String messageText = "";
    /**
     * Counted down once per rendered frame. While it is positive, update() and dispose() return at
     * once, so each message set to 8 holds the battle for 8 frames.
     */
    private static short messageTimer = 0;// 消息时长
    /**
     * Kind of the acting unit (0 tank unit, 1 crew). It selects the menu layout and the command
     * meanings, and swapUnit() flips it.
     */
    private int unitType;
    /**
     * Number of list rows that fit below the background image. It is computed when a list opens.
     */
    private int pageSize;
    private ItemRecord[] items;
    /**
     * Inventory index of each entry in items, in the same order. It is used to show counts and to
     * consume the item.
     */
    private int[] itemSlots;
    private ItemRecord[] ammoOptions;
    /**
     * Inventory index of each entry in ammoOptions. The two arrays are always grown and shrunk
     * together.
     */
    private int[] ammoSlots;
    private EquipItem activeWeapon;
    /**
     * Effect-pattern id handed to setSpawnPattern(). It comes from the weapon, item, ammo or enemy
     * skill, and -1 means a plain enemy hit.
     */
    private int activeRange;
    /**
     * Sprite-pool index of the launch effect that drawEffects() plays while weaponFiring is set.
     * resetTurnState() sets it back to -1.
     */
    private int muzzleSpriteIndex = -1; // 武器精灵索引
    private boolean weaponFiring = false;
    /**
     * Sprite action that the acting unit plays when triggerAction() runs. For enemies, update()
     * sets it to 0 or 1.
     */
    private int attackAction;
    /**
     * What the current action is: 0 main gun, 1 secondary gun, 2 missile, 3 crew weapon or enemy
     * attack, 4 item on enemies, 5 item on own units, 6 start-of-turn status ticks, 7 enemy skill
     * on its own side, 8 special explosion.
     */
    private int shotMode;
    /**
     * Screen point of the launch effect: the unit's position plus an offset read from its sprite.
     */
    private int effectX;
    private int effectY;
    private boolean targetIsEnemy;// 是否指向敌人
    /**
     * Targeting scope of the action: 0 one target, 1 the whole side.
     */
    private int targetType;
    private boolean menuShown = false;// 菜单展示
    /**
     * Incremented by each render() call. Its parity alternates the shake offsets.
     */
    private int frame;// 帧数
    /**
     * Victory lines, allocated with 20 slots by settleRewards() and filled in order by
     * addPopupLine().
     */
    private String[] popupLines;  // 战斗信息
    private int popupCount;
    public ApiArgs callbackHandler;
    /**
     * A negative value turns off the script hand-off check in update(). The "alterOffHP" call sets
     * it.
     */
    public static short offlineHpThreshold;
    /**
     * The enemy side value that the HP-loss check compares against.
     */
    public static short playerSide;
    /**
     * Set once a shot has reached or appeared at its target. It delays the next steps by shotLimit
     * frames and starts the shaking.
     */
    private boolean shotFinished;
    /**
     * When set, render() shifts the background 2 px back and forth on alternate frames.
     */
    private boolean shaking;// 摇晃
    /**
     * Pixels that targeted enemies are shifted left while a volley lands. It alternates between 1
     * and 3 on even and odd frames and is 0 otherwise.
     */
    private short shakeOffset;// 抖动
    /**
     * Set when a command is confirmed. Only while it is set does update() subState 4 run the
     * volley.
     */
    private boolean animating;
    /**
     * These settings are static and are written by setSpawnPattern(). They are read both by
     * spawnBullets() and by updateBullets() at impact, so the latest call decides how the next
     * bullets behave.
     */
    private static int spawnRepeatCounter;
    private static int spawnMode;
    private static int spawnStyle;
    private static int spawnAction;
    /**
     * Initial per-frame movement of falling bullets. Any nonzero component grows by 1 each frame
     * in updateBullets().
     */
    private short velocityX;// x速度
    private short velocityY;// y速度
    /**
     * Spread around the target point used for random spawn positions.
     */
    private short randomRangeX;// 随机 x范围
    private short randomRangeY;// 随机 y范围
    private short offsetY;
    private short offsetX;
    /**
     * Arrival rule in updateBullets(): 0 only needs the target y to be reached, and 2 needs the
     * target x passed from the right as well.
     */
    private int spawnGroup;
    /**
     * Number of volleys still to fire. updateBullets() adds one volley every few frames while it
     * is above 1.
     */
    private int spawnRepeat;// 循环次数
    private AnimSprite bulletSprite;
    private AnimSprite moneySprite;
    private Vector bullets = new Vector();
    /**
     * 0 when bullets fly at enemies, 1 when they fly at own units.
     */
    private int targetSide;
    /**
     * Frame counter compared with shotLimit. The player's confirm sets shotLimit to 3, and an
     * enemy uses its spawnTimerValue.
     */
    private int shotCounter;
    private int shotLimit;
    /**
     * True until the first volley of an action has been spawned. setSpawnPattern() clears it so
     * that later frames only move bullets.
     */
    private boolean volleyPending = true;
    /**
     * bulletsGone is set when the bullet vector empties. idle is set by drawTargetMarks() when
     * there is no hit number left to draw. Both together end the current action.
     */
    private boolean bulletsGone = true;
    private boolean idle = true;
    /**
     * Lets the enemy attack action start only once per enemy turn.
     */
    private boolean firstFrame = true;// 第一帧状态
    /**
     * Makes the hurt animations or the weakest-enemy choice run only once per enemy turn.
     */
    private boolean waitingForMove = true;
    /**
     * Shared x position of the scrolling text in every message bar. It is put back at half the
     * screen width whenever the selection changes, so new text starts from the middle.
     */
    private static short textScroll = (short) (Display2.screenWidth >> 1);
    private int hitAnimStep;

    /**
     * Prepares the per-battle fields before initialize() is called. mode 1 lets the action bars
     * run, and progress 0 restarts asset loading from the first step. Static settings such as
     * canFlee, bossId or presetEnemyIds are left as they are.
     */
    public final void reset() {
        active = true;
        frame = 0;
        state = 0;
        sceneVisible = true;
        firstFrame = true;
        volleyPending = true;
        bulletsGone = true;
        idle = false;
        popupCount = 0;
        progress = 0;
        subState = 0;
        mode = 1;
        shotCounter = 0;
        enemyCount = 0;
        spriteCount = 0;
        selectedIndex = 0;
        lastSelectedIndex = 0;
        attackType = 0;
        pageRow = 0;
        targetIndex = 0;
        scriptPause = 0;
    }

    /**
     * Input is ignored while the key state is 0 or 1, while a script callback holds the screen
     * (scriptPause 1), and while a popup message is still counting down.
     */
    public final void dispose() {
        if (InputState.keyMask == 0 || InputState.keyMask == 1) {
            return;
        }
        if (scriptPause == 1) {
            return;
        }
        if (messageTimer > 0) {
            return;
        }
        switch (mode) {
            case 3: {
                boolean allowed;
                // A unit for which hasFlag(5) is true takes no command input this turn. Any slot
                // kind other than 0 or 1 is let through.
                switch (this.unitOrder[this.currentUnit][0]) {
                    case 0:
                        if (this.tankUnits[this.unitOrder[this.currentUnit][1]].hasFlag(5))
                            allowed = false;
                        else
                            allowed = true;
                        break;
                    case 1:
                        if (this.crew[this.unitOrder[this.currentUnit][1]].hasFlag(5))
                            allowed = false;
                        else
                            allowed = true;
                        break;
                    default:
                        allowed = true;
                }
                if (!allowed) {
                    return;
                }
                switch (this.subState) {
                    case 0:
                        // Keys only act once the cursor has settled. Before a key is handled the
                        // current choice is copied to aimSlot, and afterwards the new choice goes
                        // to selectedSlot. update() reloads them into lastSelectedIndex and
                        // selectedIndex, and render() slides the cursor between the two until it
                        // writes aimSlot and the cursor settles.
                        if (this.actionDone) {
                            switch (this.unitType) {
                                case 0:
                                    this.tankUnits[this.unitOrder[this.currentUnit][1]].aimSlot = (byte) this.selectedIndex;
                                    if (InputState.isPressed(16896)) {
                                        // From slot 5 this key goes back to slot 0 and also writes
                                        // aimSlot, so the cursor jumps there without sliding. From
                                        // any other slot the choice stays as it is.
                                        switch (this.selectedIndex) {
                                            case 5:
                                                this.selectedIndex = 0;
                                                this.tankUnits[this.unitOrder[this.currentUnit][1]].aimSlot = (byte) this.selectedIndex;
                                                break;
                                            default:
                                                break;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(8200)) {
                                        // This key jumps to slot 5. The left and right keys never
                                        // leave slot 5, so only the other key brings the cursor
                                        // back.
                                        this.selectedIndex = 5;
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(32800)) { // 左
                                        if (this.selectedIndex > 0 && this.selectedIndex != 5) {
                                            this.selectedIndex--;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(65664)) { // 右
                                        // Tank units have commands 0 to 4, so the right key stops
                                        // at 4.
                                        if (this.selectedIndex < 4 && this.selectedIndex != 5) {
                                            this.selectedIndex++;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    }
                                    this.tankUnits[this.unitOrder[this.currentUnit][1]].selectedSlot = (byte) this.selectedIndex;
                                    break;
                                case 1:
                                    this.crew[this.unitOrder[this.currentUnit][1]].aimSlot = (byte) this.selectedIndex;
                                    if (InputState.isPressed(16896)) {
                                        switch (this.selectedIndex) {
                                            case 5:
                                                this.selectedIndex = 0;
                                                this.crew[this.unitOrder[this.currentUnit][1]].aimSlot = (byte) this.selectedIndex;
                                                break;
                                            default:
                                                break;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(8200)) {
                                        this.selectedIndex = 5;
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(32800)) {
                                        if (this.selectedIndex > 0 && this.selectedIndex != 5) {
                                            this.selectedIndex--;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    } else if (InputState.isPressed(65664)) {
                                        // Crew members have commands 0 to 3, so the right key
                                        // stops at 3.
                                        if (this.selectedIndex < 3 && this.selectedIndex != 5) {
                                            this.selectedIndex++;
                                        }
                                        textScroll = (short) (Display2.screenWidth >> 1);
                                    }
                                    this.crew[this.unitOrder[this.currentUnit][1]].selectedSlot = (byte) this.selectedIndex;
                                    break;
                                default:
                                    break;
                            }
                            if (InputState.isPressed(131136)) {// 确定
                                this.animating = true;
                                // Sets a 3-frame delay before the volley. update() subState 4
                                // counts it with shotCounter.
                                this.shotLimit = 3;
                                int i = this.unitOrder[this.currentUnit][1];
                                if (this.unitType == 0) {
                                    EquipItem[] slots = this.tankUnits[i].equipItems;
                                    switch (this.selectedIndex) {
                                        case 0: // 主炮
                                            if (slots[0] == null) {
                                                messageTimer = 8;
                                                messageText = "无主炮";
                                                return;
                                            }
                                            // Stat 1 of the main gun is its round count. Firing
                                            // with 0 rounds is refused here, and
                                            // applyPlayerAction() takes one round per shot.
                                            if (this.tankUnits[i].equipItems[0].getStats()[1] <= 0) {
                                                messageTimer = 8;
                                                messageText = "没有弹药";
                                                return;
                                            }
                                            this.activeWeapon = slots[0];
                                            this.activeRange = this.activeWeapon.range;
                                            this.muzzleSpriteIndex = this.activeWeapon.slot;
                                            this.weaponFiring = true;
                                            this.attackType = 0;
                                            this.attackAction = 1;
                                            // The launch effect is drawn at the unit position plus
                                            // an offset read from the unit's own sprite.
                                            this.effectX = this.tankUnits[i].screenX + this.sprites[this.tankUnits[i].spriteIndex].getOffsetX(0, 1, 0);
                                            this.effectY = this.tankUnits[i].screenY + this.sprites[this.tankUnits[i].spriteIndex].getOffsetY(0, 1, 0);
                                            this.shotMode = 0;
                                            startAttack();
                                            break;

                                        case 1: // 副炮
                                            if (slots[1] == null) {
                                                messageTimer = 8;
                                                messageText = "无副炮";
                                                return;
                                            }
                                            // The secondary gun has no round check and sets no
                                            // launch effect, so it goes straight to targeting.
                                            this.activeWeapon = slots[1];
                                            this.activeRange = this.activeWeapon.range;
                                            this.attackType = 1;
                                            this.attackAction = 2;
                                            this.shotMode = 1;
                                            startAttack();
                                            break;

                                        case 2: // 导弹
                                            if (slots[2] == null) {
                                                messageTimer = 8;
                                                messageText = "无导弹发射架";
                                                return;
                                            }
                                            // The missile does not fire yet. It opens the ammo
                                            // list, and startAttack() runs only when an ammo entry
                                            // is confirmed in subState 2.
                                            this.activeWeapon = slots[2];
                                            this.muzzleSpriteIndex = this.activeWeapon.slot;
                                            this.attackType = 2;
                                            this.attackAction = 3;
                                            this.shotMode = 2;
                                            this.effectX = this.tankUnits[i].screenX + this.sprites[this.tankUnits[i].spriteIndex].getOffsetX(0, 3, 0);
                                            this.effectY = this.tankUnits[i].screenY + this.sprites[this.tankUnits[i].spriteIndex].getOffsetY(0, 3, 0);
                                            this.ammoOptions = null;
                                            this.ammoSlots = null;
                                            // Collects every kind-2 inventory entry whose status
                                            // is 4 as launcher ammo, keeping each entry's
                                            // inventory index in ammoSlots in the same order.
                                            Item[] skills = Actor.tankItems;
                                            for (int k = 0; k < skills.length; k++) {
                                                if (skills[k] != null && skills[k].kind == 2 && skills[k].itemType == 4) {
                                                    ItemRecord record = (ItemRecord) skills[k];
                                                    if (this.ammoOptions == null) {
                                                        this.ammoOptions = new ItemRecord[1];
                                                        this.ammoSlots = new int[1];
                                                        this.ammoOptions[0] = record;
                                                        this.ammoSlots[0] = k;
                                                    } else {
                                                        ItemRecord[] oldOptions = this.ammoOptions;
                                                        int[] oldSlots = this.ammoSlots;
                                                        this.ammoOptions = new ItemRecord[oldOptions.length + 1];
                                                        this.ammoSlots = new int[oldSlots.length + 1];
                                                        System.arraycopy(oldOptions, 0, this.ammoOptions, 0, oldOptions.length);
                                                        System.arraycopy(oldSlots, 0, this.ammoSlots, 0, oldSlots.length);
                                                        this.ammoOptions[this.ammoOptions.length - 1] = record;
                                                        this.ammoSlots[this.ammoSlots.length - 1] = k;
                                                    }
                                                }
                                            }

                                            // Rows that fit under the background. For example, a
                                            // screen 320 high, a background 200 high and a font 17
                                            // high give (320 - 200 - 12) / 18 = 6 rows.
                                            if (this.ammoOptions != null)
                                                this.pageSize = (Display2.screenHeight - this.backgroundImage.getHeight() - 12) / (Counters.font.getHeight() + 1);
                                            if (this.ammoOptions == null) {
                                                messageTimer = 8;
                                                messageText = "没有弹药";
                                                return;
                                            }
                                            this.pageRow = 0;
                                            this.listTop = 0;
                                            this.subState = 2;
                                            this.menuSprite.setAction(0);
                                            break;

                                        case 3: // 道具
                                            // Item use plays sprite action 4 for tank units. The
                                            // crew item command below uses action 2.
                                            this.attackAction = 4;
                                            openItemMenu();
                                            break;

                                        case 4: // 人物变更机关人
                                            if (canOperateMech) {
                                                swapUnit();
                                            } else {
                                                messageTimer = 8;
                                                messageText = "有机关人（兽）时可以操控";
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    EquipItem[] slots = this.crew[i].equipItems;
                                    switch (this.selectedIndex) {
                                        case 0: // 装备武器
                                            if (slots[0] == null) {
                                                messageTimer = 8;
                                                messageText = "没有装备武器";
                                                return;
                                            }
                                            this.activeWeapon = slots[0];
                                            this.activeRange = this.activeWeapon.range;
                                            this.attackType = 0;
                                            this.attackAction = 1;
                                            this.shotMode = 3;
                                            startAttack();
                                            break;

                                        case 1: // 道具
                                            this.attackAction = 2;
                                            openItemMenu();
                                            break;

                                        case 2: // 换乘
                                            swapUnit();
                                            break;

                                        case 3: // 逃跑
                                            if (canFlee) {
                                                // A roll from nextInt(0, 100) at or above 65 -
                                                // Actor.fleeBonus escapes. With a bonus of 15, any
                                                // roll of 50 or more succeeds.
                                                if (DataReader.nextInt(0, 100) >= 65 - Actor.fleeBonus) {
                                                    this.mode = 9;
                                                    break;
                                                }
                                                messageTimer = 8;
                                                messageText = "逃跑失败";
                                                // A failed attempt still uses up the turn, so this
                                                // unit's bar restarts.
                                                endTurn();
                                            } else {
                                                messageTimer = 8;
                                                messageText = "不可进行逃跑";
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Neither switch has a case 5, so slot 5 is handled only here.
                                // Mode 8 then leaves the battle through update().
                                if (this.selectedIndex == 5) {
                                    if (canUseSpecial) {
                                        this.mode = 8;
                                        this.skipResult = true;
                                    } else {
                                        messageTimer = 8;
                                        messageText = "该剧情不能使用究级功能";
                                    }
                                }
                            }
                        }
                        return;

                    case 1:
                        if (InputState.isPressed(524288)) { // 取消
                            this.subState = 0;
                        }
                        if (this.items == null) {
                            return;
                        }
                        if (InputState.isPressed(16896)) {
                            // Scrolling list. pageRow is the row on the page and listTop is
                            // the index of the first visible entry, so the selected entry is
                            // always pageRow + listTop.
                            if (this.pageSize < this.items.length) {
                                // Example: with 10 items and pageSize 6, pageRow rises to 5, then
                                // listTop rises to 4, so the last entry chosen is 5 + 4 = 9. Lists
                                // no longer than a page only move pageRow.
                                if (this.pageRow < this.pageSize - 1) {
                                    this.pageRow++;
                                    textScroll = (short) (Display2.screenWidth >> 1);
                                } else if (this.listTop < this.items.length - this.pageSize) {
                                    this.listTop++;
                                    textScroll = (short) (Display2.screenWidth >> 1);
                                }
                            } else if (this.pageRow < this.items.length - 1) {
                                this.pageRow++;
                                textScroll = (short) (Display2.screenWidth >> 1);
                            }
                        } else if (InputState.isPressed(8200)) {
                            if (this.pageRow > 0) {
                                this.pageRow--;
                                textScroll = (short) (Display2.screenWidth >> 1);
                            } else if (this.listTop > 0) {
                                this.listTop--;
                                textScroll = (short) (Display2.screenWidth >> 1);
                            }
                        } else if (InputState.isPressed(131136)) {
                            // Items of targetKind 3 aim at enemies (shotMode 4) and all others at
                            // own units (shotMode 5). Scope 1, or only one valid target, acts at
                            // once; otherwise the target-choice step opens.
                            this.targetType = this.items[this.pageRow + this.listTop].scope;
                            if (this.items[this.pageRow + this.listTop].targetKind == 3) {
                                this.targetIsEnemy = true;
                                this.shotMode = 4;
                            } else {
                                this.targetIsEnemy = false;
                                this.shotMode = 5;
                            }
                            this.activeRange = this.items[this.pageRow + this.listTop].range;
                            // findFirstAvailable() reads targetIsEnemy, so that flag must be set
                            // before this call.
                            this.targetIndex = findFirstAvailable();
                            if (this.targetType == 1 || hasSingleTarget()) {
                                triggerAction();
                            } else {
                                this.subState = 3;
                            }
                        }
                        return;

                    case 2:
                        if (InputState.isPressed(524288)) { // 取消
                            this.subState = 0;
                        }
                        if (this.ammoOptions == null) {
                            InputState.keyMask = 0;
                            return;
                        }
                        if (InputState.isPressed(16896)) {
                            if (this.pageSize < this.ammoOptions.length) {
                                if (this.pageRow < this.pageSize - 1) {
                                    this.pageRow++;
                                } else if (this.listTop < this.ammoOptions.length - this.pageSize) {
                                    this.listTop++;
                                }
                            } else if (this.pageRow < this.ammoOptions.length - 1) {
                                this.pageRow++;
                            }
                        } else if (InputState.isPressed(8200)) {
                            if (this.pageRow > 0) {
                                this.pageRow--;
                            } else if (this.listTop > 0) {
                                this.listTop--;
                            }
                        } else if (InputState.isPressed(393280)) {
                            this.activeRange = this.ammoOptions[this.pageRow + this.listTop].range;
                            this.weaponFiring = true;
                            startAttack();
                        }
                        return;

                    case 3:// 决定目标状态
                        if (InputState.isPressed(524288)) {
                            // Cancel goes back to where the action came from: item modes to the
                            // item list, gun and crew weapon modes to the command menu with the
                            // launch effect stopped, and the missile to the ammo list.
                            if (this.shotMode != 4 && this.shotMode != 5) {
                                if (this.shotMode != 0 && this.shotMode != 1 && this.shotMode != 3) {
                                    if (this.shotMode == 2) {
                                        this.subState = 2;
                                    }
                                    return;
                                }
                                this.subState = 0;
                                this.weaponFiring = false;
                                return;
                            }
                            this.subState = 1;
                            return;
                        }
                        if (this.targetIsEnemy) {
                            switch (this.targetType) {
                                case 0:// 单体
                                    if (InputState.isPressed(16896)) {
                                        // Cycles forward over enemies, skipping dead,
                                        // boss-protected and escaped ones. If no other enemy
                                        // qualifies, the target stays put. Example: with 3
                                        // enemies, target 2 and enemy 0 dead, the loop skips 0 and
                                        // picks 1.
                                        int next = (this.targetIndex + 1) % this.enemies.length;
                                        int found = this.targetIndex;
                                        while (next != this.targetIndex) {
                                            if (!this.enemies[next].dead && !this.enemies[next].isBoss && !this.enemies[next].escaped) {
                                                found = next;
                                                break;
                                            }
                                            next++;
                                            next %= this.enemies.length;
                                        }
                                        this.targetIndex = found;
                                    } else if (InputState.isPressed(8200)) {
                                        // Same search backwards, wrapping from index 0 to the last
                                        // enemy.
                                        int next = this.targetIndex - 1;
                                        if (next < 0) {
                                            next = this.enemies.length - 1;
                                        }
                                        int found = this.targetIndex;
                                        while (next != this.targetIndex) {
                                            if (!this.enemies[next].dead && !this.enemies[next].isBoss && !this.enemies[next].escaped) {
                                                found = next;
                                                break;
                                            }
                                            if (--next < 0) {
                                                next = this.enemies.length - 1;
                                            }
                                        }
                                        this.targetIndex = found;
                                    } else if (InputState.isPressed(393280)) {
                                        triggerAction();
                                    }
                                    return;
                                // Only single-target enemy choices react to keys here. Whole-side
                                // enemy actions never reach this step because they trigger at
                                // once.
                                default:
                                    return;
                            }
                        }
                        // Cycles over own unit slots, skipping dead units. If the loop comes back
                        // to the start without another living unit, the choice falls to slot 0.
                        if (InputState.isPressed(16896)) {
                            int next = this.targetIndex + 1;
                            if (next >= this.unitOrder.length) {
                                next = 0;
                            }
                            int found;
                            search:
                            while (true) {
                                if (next == this.targetIndex) {
                                    found = 0;
                                    break;
                                }
                                switch (this.unitOrder[next][0]) {
                                    case 0:
                                        if (!this.tankUnits[this.unitOrder[next][1]].isDead) {
                                            found = next;
                                            break search;
                                        }
                                        break;
                                    case 1:
                                        if (!this.crew[this.unitOrder[next][1]].isDead) {
                                            found = next;
                                            break search;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                next++;
                                next %= this.unitOrder.length;
                            }
                            this.targetIndex = found;
                        } else if (InputState.isPressed(8200)) {
                            int next = this.targetIndex - 1;
                            if (next < 0) {
                                next = this.unitOrder.length - 1;
                            }
                            int found;
                            search:
                            while (true) {
                                if (next == this.targetIndex) {
                                    found = 0;
                                    break;
                                }
                                switch (this.unitOrder[next][0]) {
                                    case 0:
                                        if (!this.tankUnits[this.unitOrder[next][1]].isDead) {
                                            found = next;
                                            break search;
                                        }
                                        break;
                                    case 1:
                                        if (!this.crew[this.unitOrder[next][1]].isDead) {
                                            found = next;
                                            break search;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (--next < 0) {
                                    next = this.unitOrder.length - 1;
                                }
                            }
                            this.targetIndex = found;
                        } else if (InputState.isPressed(393280)) { // 确定
                            // Kind 0 items only apply to crew (type 1); kinds 1 and 2 only apply
                            // to tankUnits (type 0).
                            switch (this.items[this.pageRow + this.listTop].targetKind) {
                                case 0:
                                    if (this.unitOrder[this.targetIndex][0] == 1) {
                                        triggerAction();
                                    } else {
                                        messageTimer = 8;
                                        messageText = "该药品不能作用于战车";
                                    }
                                    break;

                                case 1:
                                case 2:
                                    if (this.unitOrder[this.targetIndex][0] == 0) {
                                        triggerAction();
                                    } else {
                                        messageTimer = 8;
                                        messageText = "该药品不能作用于人身上";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            case 6:
                // Victory waits for the money effect to reach its last frame before the screen is
                // left.
                if (this.moneySprite.getFrame() >= this.moneySprite.getFrameCount() - 1) {
                    this.midlet.onStateChange(1201, 0, 1601, null);
                }
                return;
            case 7:
                this.midlet.onStateChange(1201, 0, 1601, null);
                return;
            case 8:
                return;
            case 9:// 逃跑
                // Flight leaves with 1 as the second argument, where victory and defeat pass 0.
                this.midlet.onStateChange(1201, 1, 1601, null);
                break;
            default:
                break;
        }
    }

    public final void update() {
        // The same gates as input: a script pause or a visible message freezes all battle logic.
        if (scriptPause == 1)
            return;
        if (messageTimer > 0)
            return;
        switch (mode) {
            case 1: { // 行动条推进
                // If a script is attached and a threshold is set, the battle hands control to the
                // script as soon as a unit on playerSide has lost at least that much HP. scriptPause
                // is saved so "returnState" can restore it.
                if (callbackHandler != null && offlineHpThreshold >= 0) {
                    // Checks each enemy against playerSide. Once the gap between maxHp and hp
                    // reaches the threshold, the script's "main" label runs and the battle stays
                    // paused until "returnState".
                    for (int c = 0; c < enemies.length; c++) {
                        if (enemies[c] != null && enemies[c].side == playerSide && enemies[c].maxHp - enemies[c].hp >= offlineHpThreshold) {
                            savedState = scriptPause;
                            scriptPause = 1;
                            callbackHandler.runLabel("main");
                            return;
                        }
                    }
                }
                // Each living unit's bar is unitProgress * 69 / (83 / speed). For speed 10 the
                // divisor is 8, so the bar reaches 69 when unitProgress is 8, on the ninth tick. A
                // tank unit's speed is stat 5 of equip slot 3 plus Hero.dodgePercentBonus, or 1
                // without equipment. Crew use speed plus Fighter.dodgePercentBonus.
                int speed = 0;
                for (int u = 0; u < unitProgress.length; u++) {
                    switch (unitOrder[u][0]) {
                        case 0:
                            if (!tankUnits[unitOrder[u][1]].isDead) {
                                Hero hero = tankUnits[unitOrder[u][1]];
                                speed = hero.equipItems != null ? hero.equipItems[3].getStats()[5] + Hero.dodgePercentBonus : 1;
                                break;
                            }
                            continue;
                        case 1:
                            if (!crew[unitOrder[u][1]].isDead) {
                                speed = crew[unitOrder[u][1]].speed + Fighter.dodgePercentBonus;
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                    int k = 83 / speed;
                    moveBarProgress[u] = unitProgress[u] * 69 / k;
                    unitProgress[u]++;
                    // The first full bar takes the turn, and the loop ends there, so slots after
                    // it are not advanced on this tick.
                    if (moveBarProgress[u] >= 69) { // 行动条结束
                        currentUnit = u;
                        moveBarProgress[u] = 69;
                        mode = 3;
                        // subState 6 and cursor step 2 make render() play the menu opening before
                        // any command is accepted.
                        cursorAnimStep = 2;
                        subState = 6;
                        selectedIndex = 0;
                        unitType = unitOrder[currentUnit][0];
                        boolean canAct;
                        switch (unitOrder[currentUnit][0]) {
                            case 0: {
                                Hero hero = tankUnits[unitOrder[currentUnit][1]];
                                canAct = true;
                                // Start-of-turn status for tank units. Flag 8 deals 5 minus
                                // Hero.dotResist, never below 0. Flag 2 skips this turn and clears
                                // itself. Flag 4 deals 5 per turn and clears after its third tick,
                                // counted in comboCounter.
                                if ((hero.flags & 8) != 0) {
                                    hero.applyDamage(Math.max(5 - Hero.dotResist, 0), true);
                                }
                                if ((hero.flags & 2) != 0) {
                                    hero.flags &= ~2;
                                    hero.unlock();
                                    canAct = false;
                                }
                                if ((hero.flags & 4) != 0) {
                                    hero.applyDamage(5, true);
                                    hero.comboCounter++;
                                    if (hero.comboCounter > 2) {
                                        hero.flags &= ~4;
                                        hero.unlock();
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Fighter fighter = crew[unitOrder[currentUnit][1]];
                                canAct = true;
                                // Start-of-turn status for crew. 0x20 skips this turn once. Flag 4
                                // costs 5% of current HP plus 1 (200 HP loses 11) and clears after
                                // the third tick. 0x10 costs (5 - dotResist)% plus 1 every turn
                                // with no limit.
                                if ((fighter.flags & 0x20) != 0) {
                                    fighter.flags &= ~0x20;
                                    fighter.unlock();
                                    canAct = false;
                                }
                                if ((fighter.flags & 4) != 0) {
                                    fighter.changeHp(-(fighter.currentHp * 5 / 100 + 1));
                                    fighter.hitCounter++;
                                    if (fighter.hitCounter > 2) {
                                        fighter.flags &= ~4;
                                        fighter.unlock();
                                    }
                                }
                                if ((fighter.flags & 0x10) != 0) {
                                    fighter.changeHp(-(fighter.currentHp * Math.max(0, 5 - Fighter.dotResist) / 100 + 1));
                                }
                                break;
                            }
                            default:
                                canAct = false;
                                break;
                        }
                        // A unit that cannot act ends its turn at once: its bar restarts and mode
                        // goes back to 1.
                        if (!canAct) {
                            endTurn();
                        }
                        // shotMode 6 marks a status-tick display, so the end check below restores
                        // previousMode instead of ending a turn.
                        targetIsEnemy = false;
                        shotMode = 6;
                        switch (unitOrder[currentUnit][0]) {
                            case 0:
                                // Damage from the status ticks above is shown first (mode 4). The
                                // bar then returns to previousMode through the bulletsGone/idle
                                // check at the end of update().
                                if (tankUnits[unitOrder[currentUnit][1]].lastHpChange != 0) {
                                    previousMode = mode;
                                    mode = 4;
                                    bulletsGone = true;
                                    tankUnits[unitOrder[currentUnit][1]].animOffsetY = 0;
                                }
                                break;
                            case 1:
                                if (crew[unitOrder[currentUnit][1]].lastHpChange != 0) {
                                    previousMode = mode;
                                    mode = 4;
                                    bulletsGone = true;
                                    crew[unitOrder[currentUnit][1]].animOffsetY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return_check:
                        {
                            break return_check;
                        }
                        break;
                    }
                }
                // Enemies only advance on ticks where no player unit took the turn.
                if (mode != 1) {
                    break;
                }
                // Enemy bars use the same formula as units, with the enemy's own speed.
                for (int u = 0; u < enemyTimer.length; u++) {
                    if (enemies[u] != null && !enemies[u].dead && !enemies[u].escaped) {
                        int k = 83 / enemies[u].speed;
                        enemyProgress[u] = enemyTimer[u] * 69 / k;
                        enemyTimer[u]++;
                        if (enemyProgress[u] >= 69) { // 行动条结束
                            enemyProgress[u] = 69;
                            mode = 2;
                            actionPhase = 2;
                            currentUnit = u;
                            // The flee chance is out of 1000: a fleeChance of 50 makes the enemy
                            // escape on rolls below 50. settleRewards() can then end the battle if
                            // no enemy remains.
                            if (DataReader.nextInt(0, 1000) < enemies[currentUnit].fleeChance) {
                                enemies[currentUnit].escaped = true;
                                messageTimer = 8;
                                messageText = new StringBuffer().append("胆小的")
                                        .append(enemies[currentUnit].name)
                                        .append("逃跑了")
                                        .toString();
                                endTurn();
                                settleRewards();
                                break;
                            }
                            Enemy enemy = enemies[currentUnit];
                            boolean canAct = true;
                            // Enemy status ticks: 0x20 skips the turn once. Flags 8, 2 and 4 each
                            // cost 5% of current HP plus 1 and clear after three ticks, each with
                            // its own counter. 0x10 costs the same every turn with no limit.
                            if ((enemy.statusFlags & 0x20) != 0) {
                                enemy.statusFlags &= ~0x20;
                                enemy.resetStatus();
                                canAct = false;
                            }
                            if ((enemy.statusFlags & 8) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.statusTimer++;
                                if (enemy.statusTimer > 2) {
                                    enemy.statusFlags &= ~8;
                                    enemy.resetStatus();
                                }
                            }
                            if ((enemy.statusFlags & 2) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.statusTimer2++;
                                if (enemy.statusTimer2 > 2) {
                                    enemy.statusFlags &= ~2;
                                    enemy.resetStatus();
                                }
                            }
                            if ((enemy.statusFlags & 4) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.statusTimer3++;
                                if (enemy.statusTimer3 > 2) {
                                    enemy.statusFlags &= ~4;
                                    enemy.resetStatus();
                                }
                            }
                            if ((enemy.statusFlags & 0x10) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                            }
                            if (!canAct) {
                                endTurn();
                            }
                            // HP lost to these ticks is shown first in mode 4. targetIsEnemy makes
                            // drawTargetMarks() read enemies[currentUnit].
                            if (enemies[currentUnit].damageDisplay != 0) {
                                targetIsEnemy = true;
                                previousMode = mode;
                                mode = 4;
                                shotMode = 6;
                                bulletsGone = true;
                                enemies[currentUnit].hitOffsetY = 0;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2: // 敌人行动
                switch (actionPhase) {
                    case 1:
                        switch (targetState) {
                            case 0:
                                targetState = 1;
                                break;
                            case 1: {
                                int slot = enemies[currentUnit].spriteSlot;
                                // Puts the enemy sprite back to action 0 once its attack animation
                                // has played to the end.
                                if (sprites[slot].getFrame() >= sprites[slot].getFrameCount() - 1) {
                                    sprites[slot].setAction(0);
                                }
                                int skill = enemies[currentUnit].chosenSkill;
                                // Plays the attack action once per turn, after the volley is in
                                // flight and has landed: action 0 for a skill whose column 2 is
                                // set, 1 otherwise.
                                if (!bulletsGone && shotFinished && firstFrame) {
                                    if (skill != -1 && enemies[currentUnit].skillTable[skill][2] != 0) {
                                        attackAction = 0;
                                    } else {
                                        attackAction = 1;
                                    }
                                    sprites[slot].setAction(attackAction);
                                    firstFrame = false;
                                }
                                // After a landing, the enemy waits shotLimit frames (its
                                // spawnTimerValue) before going on.
                                if (shotFinished && shotCounter++ < shotLimit) {
                                    break;
                                }
                                // Runs once per turn. A skill with column 2 set retargets the
                                // weakest enemy on its own side; any other action plays the hurt
                                // animations of the targeted units.
                                if (waitingForMove) {
                                    if (skill != -1 && enemies[currentUnit].skillTable[skill][2] != 0) {
                                        selectWeakestEnemy();
                                    } else {
                                        playHurtAnimations();
                                    }
                                    waitingForMove = false;
                                }
                                // The first frame spawns the volley through the pattern; later
                                // frames only move and finish bullets.
                                if (volleyPending) {
                                    setSpawnPattern(activeRange, getPatternVariant(activeRange));
                                    spawnBullets();
                                } else {
                                    updateBullets();
                                }
                                if (bulletsGone) {
                                    // Once every bullet is gone, unit sprites are reset from their
                                    // state, for example a dead unit shows action 4.
                                    updateUnitSprites();
                                    sprites[slot].setAction(0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // pendingAttack is raised by updateBullets() when the last bullet wave
                        // lands. The effect is applied exactly once, then the damage numbers are
                        // drawn (showDamage).
                        if (pendingAttack) {
                            if (targetIndex >= 0) {
                                if (targetIsEnemy) {
                                    applyEnemySkill();
                                } else {
                                    applyEnemyAttack();
                                }
                            }
                            showDamage = true;
                            pendingAttack = false;
                        }
                        break;

                    case 2: { // 敌人选择技能和目标
                        Enemy enemy = enemies[currentUnit];
                        // Picks a random skill row. The row is used only when column 0 is positive
                        // and nextInt(0, 10) falls below column 1, so a column 1 of 4 succeeds on
                        // rolls 0 to 3. Otherwise chosenSkill is -1, a plain attack.
                        int roll = DataReader.nextInt(0, enemy.skillTable.length - 1);
                        if (enemy.skillTable[roll][0] > 0) {
                            if (DataReader.nextInt(0, 10) < enemy.skillTable[roll][1]) {
                                enemy.chosenSkill = roll;
                            } else {
                                enemy.chosenSkill = -1;
                            }
                        } else {
                            enemy.chosenSkill = -1;
                        }
                        int skill = enemies[currentUnit].chosenSkill;
                        if (skill == -1) {
                            // A plain attack uses pattern -1 and a single target. A skill brings
                            // its own pattern from column 7 and its scope from column 3.
                            activeRange = -1;
                            targetType = 0;
                        } else {
                            activeRange = enemies[currentUnit].skillTable[skill][7];
                            targetType = enemies[currentUnit].skillTable[skill][3];
                        }
                        // Skills that cover a whole side keep targetIndex 0, and everything else
                        // aims at a random living unit. selectWeakestEnemy() may later switch the
                        // target to the enemy side.
                        if (skill != -1 && enemies[currentUnit].skillTable[skill][3] != 0) {
                            targetIsEnemy = false;
                            targetIndex = 0;
                        } else {
                            targetIsEnemy = false;
                            targetIndex = randomLivingUnit();
                        }
                        shotLimit = enemies[currentUnit].spawnTimerValue;
                        // Ready enemies move next to their target; others attack from where they
                        // stand.
                        if (enemies[currentUnit].isReady()) {
                            targetState = 0;
                            switch (unitOrder[targetIndex][0]) {
                                case 0:
                                    approachX = tankUnits[unitOrder[targetIndex][1]].screenX - 55;
                                    approachY = tankUnits[unitOrder[targetIndex][1]].screenY + 5;
                                    break;
                                case 1:
                                    approachX = crew[unitOrder[targetIndex][1]].screenX - 55;
                                    approachY = crew[unitOrder[targetIndex][1]].screenY + 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            targetState = 1;
                        }
                        actionPhase = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;

            case 3:
                switch (subState) {
                    case 0:
                        switch (unitType) {
                            case 0:
                                // Reloads the menu choice from the unit on every frame, so each
                                // unit keeps its own last command between turns.
                                selectedIndex = tankUnits[unitOrder[currentUnit][1]].selectedSlot;
                                lastSelectedIndex = tankUnits[unitOrder[currentUnit][1]].aimSlot;
                                break;
                            case 1:
                                selectedIndex = crew[unitOrder[currentUnit][1]].selectedSlot;
                                lastSelectedIndex = crew[unitOrder[currentUnit][1]].aimSlot;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 4: // 攻击动画
                        if (animating) {
                            // Waits shotLimit frames (3 after a confirm) before the volley. From
                            // then on each frame either spawns or moves bullets.
                            if (shotCounter++ >= shotLimit) {
                                if (volleyPending) {
                                    setSpawnPattern(activeRange, getPatternVariant(activeRange));
                                    spawnBullets();
                                } else {
                                    updateBullets();
                                }
                                // While bullets are landing, targeted enemies shake by alternating
                                // offsets of 1 and 3 px.
                                if (!bulletsGone && shotFinished) {
                                    if (frame % 2 == 0) {
                                        shakeOffset = 1;
                                    } else {
                                        shakeOffset = 3;
                                    }
                                } else {
                                    shakeOffset = 0;
                                }
                                if (bulletsGone) {
                                    updateUnitSprites();
                                }
                            }
                            if (pendingAttack) {
                                if (targetIsEnemy) {
                                    applyPlayerAction();
                                } else {
                                    // Items on own units: a tank unit takes any item, but crew
                                    // only take itemType 0 or 1. After use, one unit of the item
                                    // is consumed from the matching inventory.
                                    switch (unitOrder[targetIndex][0]) {
                                        case 0:
                                            ItemRecord.applyToUnit(tankUnits[unitOrder[targetIndex][1]], items[pageRow + listTop]);
                                            removeItem(pageRow + listTop, 0);
                                            break;
                                        case 1:
                                            switch (items[pageRow + listTop].itemType) {
                                                case 0:
                                                case 1:
                                                    ItemRecord.applyToPlayer(crew[unitOrder[targetIndex][1]], items[pageRow + listTop]);
                                                    removeItem(pageRow + listTop, 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                showDamage = true;
                                pendingAttack = false;
                            }
                        }
                        break;

                    case 5: // 必杀
                        updateBomb();
                        break;
                    default:
                        break;
                }
                break;

            case 8:
                // Stops updates and input, then leaves. The third argument is 1 when slot 5 was
                // chosen from the menu and 0 when a wipe led here.
                canUpdate = false;
                takesInput = false;
                if (skipResult) {
                    midlet.onStateChange(1901, 1601, 1, null);
                    break;
                }
                midlet.onStateChange(1901, 1601, 0, null);
                break;

            default:
                break;
        }
        // The action is over once bullets are gone and render() has finished the numbers. A status
        // display returns to previousMode; any other action ends the turn, checks for victory or
        // defeat, and may unlock the boss.
        if (bulletsGone && idle) {
            if (shotMode == 6) {
                mode = previousMode;
                resetTurnState();
            } else {
                endTurn();
                settleRewards();
                unlockBoss();
            }
            menuShown = false;
        }
    }

    /**
     * Targets the living enemy with the lowest HP, with later indexes winning ties. Index 0 stays
     * chosen if every enemy is dead. Example: with HP 40, 25 and 25, enemy 2 is picked.
     */
    private void selectWeakestEnemy() {
        int index = 0;
        for (int m = 1; m < this.enemies.length; m++) {
            if (!this.enemies[m].dead && (this.enemies[index].dead || this.enemies[m].hp <= this.enemies[index].hp)) {
                index = m;
            }
        }
        this.targetIsEnemy = true;
        this.targetIndex = index;
    }

    /**
     * Hurt actions are 4 for tank units and 3 for crew. A scope-1 skill plays them on every slot,
     * a single-target action only on the target, and any other scope plays none.
     */
    private void playHurtAnimations() {
        int skill = enemies[currentUnit].chosenSkill;
        if (skill != -1 && enemies[currentUnit].skillTable[skill][3] != 0) {
            if (enemies[currentUnit].skillTable[skill][3] == 1) {
                for (int i = 0; i < unitOrder.length; i++) {
                    switch (unitOrder[i][0]) {
                        case 0:
                            sprites[tankUnits[unitOrder[i][1]].spriteIndex].setAction(4);
                            break;
                        case 1:
                            sprites[crew[unitOrder[i][1]].spriteIndex].setAction(3);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (targetIndex >= 0) {
            switch (unitOrder[targetIndex][0]) {
                case 0:
                    sprites[tankUnits[unitOrder[targetIndex][1]].spriteIndex].setAction(4);
                    return;
                case 1:
                    sprites[crew[unitOrder[targetIndex][1]].spriteIndex].setAction(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Retries random slots until it finds a living unit. At least one unit must be alive, or the
     * loop never returns.
     */
    private int randomLivingUnit() {
        while (true) {
            int index = DataReader.nextInt(0, this.unitOrder.length - 1);
            switch (this.unitOrder[index][0]) {
                case 0:
                    if (!this.tankUnits[this.unitOrder[index][1]].isDead) {
                        return index;
                    }
                    continue;
                case 1:
                    if (!this.crew[this.unitOrder[index][1]].isDead) {
                        return index;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * For skills that act on the enemy side, changeHp gets maxHp times column 4 over 100. For
     * example, maxHp 500 and column 4 of 30 give 150. Scope 1 applies this to every living enemy.
     */
    private void applyEnemySkill() {
        int skill = enemies[currentUnit].chosenSkill;
        if (skill != -1 && enemies[currentUnit].skillTable[skill][2] != 0) {
            shotMode = 7;
            switch (enemies[currentUnit].skillTable[skill][3]) {
                case 0:// 单体
                    enemies[targetIndex].changeHp(enemies[targetIndex].maxHp * enemies[currentUnit].skillTable[skill][4] / 100);
                    break;
                case 1:// 全体
                    for (int m = 0; m < enemies.length; m++) {
                        if (!enemies[m].dead) {
                            enemies[m].changeHp(enemies[m].maxHp * enemies[currentUnit].skillTable[skill][4] / 100);
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Enemy hits on own units. getAttackValue() is called once per target, so a whole-side attack
     * can hit each unit for a different value. Only living units are hit.
     */
    private void applyEnemyAttack() {
        targetIsEnemy = false;
        shotMode = 3;
        int skill = enemies[currentUnit].chosenSkill;
        if (skill == -1 || enemies[currentUnit].skillTable[skill][3] == 0) {
            switch (unitOrder[targetIndex][0]) {
                case 0:
                    tankUnits[unitOrder[targetIndex][1]].attackTarget(enemies[currentUnit].getAttackValue(), enemies[currentUnit]);
                    return;
                case 1:
                    crew[unitOrder[targetIndex][1]].attackTarget(enemies[currentUnit].getAttackValue(), enemies[currentUnit]);
                    break;
                default:
                    break;
            }
            return;
        }
        for (int m = 0; m < unitOrder.length; m++) { // 全体
            switch (unitOrder[m][0]) {
                case 0:
                    if (!tankUnits[unitOrder[m][1]].isDead) {
                        tankUnits[unitOrder[m][1]].attackTarget(enemies[currentUnit].getAttackValue(), enemies[currentUnit]);
                    }
                    break;
                case 1:
                    if (!crew[unitOrder[m][1]].isDead) {
                        crew[unitOrder[m][1]].attackTarget(enemies[currentUnit].getAttackValue(), enemies[currentUnit]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateBomb() {
        // The first explosion drives the sequence: frame 4 starts the shake, and frames 5 and 8
        // each add a copy at another screen point.
        if (animations.size() >= 1) {
            AnimSprite first = (AnimSprite) animations.elementAt(0);
            if (first.getFrame() == 4) {
                shotFinished = true;
                shaking = true;
            } else if (first.getFrame() == 5) {
                AnimSprite copy = new AnimSprite(first);
                copy.setPosition(Display2.screenWidth >> 1, Display2.screenHeight * 5 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                animations.addElement(copy);
            } else if (first.getFrame() == 8) {
                AnimSprite copy = new AnimSprite(first);
                copy.setPosition(Display2.screenWidth / 4, Display2.screenHeight * 6 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                animations.addElement(copy);
            }
        }
        // Sprites on their last frame stop looping, so they hold that frame instead of restarting.
        for (int m = 0; m < animations.size(); m++) {
            AnimSprite sprite = (AnimSprite) animations.elementAt(m);
            if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                sprite.setLooping(false);
            }
        }
        // Until the newest explosion reaches its last frame, every unfinished explosion advances
        // one frame per update. Only after that is the damage applied.
        AnimSprite last = (AnimSprite) animations.elementAt(animations.size() - 1);
        if (last != null && last.getFrame() < last.getFrameCount() - 1) {
            if (shotFinished) {
                if (frame % 2 == 0) {
                    shakeOffset = 1;
                } else {
                    shakeOffset = 3;
                }
            }
            for (int m = 0; m < animations.size(); m++) {
                AnimSprite sprite = (AnimSprite) animations.elementAt(m);
                if (sprite.getFrame() < sprite.getFrameCount() - 1) {
                    sprite.nextFrame();
                }
            }
            return;
        }
        // Applies the explosion to all enemies through shotMode 8, ends the turn, and shows the
        // results in mode 4. previousMode is set after endTurn(), so it is 1.
        animations.removeAllElements();
        if (targetIsEnemy) {
            applyPlayerAction();
        }
        endTurn();
        updateUnitSprites();
        unlockBoss();
        previousMode = mode;
        mode = 4;
    }

    private void applyPlayerAction() {
        switch (shotMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Weapon attacks: scope 0 hits the chosen enemy if it is still there, and scope 1
                // hits every enemy that is alive, not boss-protected and not escaped.
                switch (targetType) { // 攻击范围
                    case 0:
                        if (!enemies[targetIndex].dead && !enemies[targetIndex].escaped) {
                            attackEnemy(unitOrder[currentUnit][0], unitOrder[currentUnit][1], enemies[targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                                attackEnemy(unitOrder[currentUnit][0], unitOrder[currentUnit][1], enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                switch (unitOrder[currentUnit][0]) {
                    case 0:
                        // The missile consumes one unit of the chosen ammo entry. Example of the
                        // removal: taking index 1 out of 3 copies entry 0 and then entry 2 into a
                        // two-entry array.
                        if (shotMode == 2) {
                            int index = pageRow + listTop;
                            // An ammo entry that has run out is removed from the list, keeping
                            // ammoOptions and ammoSlots aligned.
                            if (!Actor.useTankItem(ammoSlots[index])) {
                                if (ammoOptions.length <= 1) {
                                    ammoOptions = null;
                                    ammoSlots = null;
                                    break;
                                }
                                ItemRecord[] oldOptions = ammoOptions;
                                int[] oldSlots = ammoSlots;
                                ammoOptions = new ItemRecord[oldOptions.length - 1];
                                ammoSlots = new int[oldSlots.length - 1];
                                if (index == 0) {
                                    System.arraycopy(oldOptions, 1, ammoOptions, 0, oldOptions.length - 1);
                                    System.arraycopy(oldSlots, 1, ammoSlots, 0, oldSlots.length - 1);
                                    break;
                                }
                                if (index == oldOptions.length - 1) {
                                    System.arraycopy(oldOptions, 0, ammoOptions, 0, oldOptions.length - 1);
                                    System.arraycopy(oldSlots, 0, ammoSlots, 0, oldSlots.length - 1);
                                    break;
                                }
                                System.arraycopy(oldOptions, 0, ammoOptions, 0, index);
                                System.arraycopy(oldOptions, index + 1, ammoOptions, index, oldOptions.length - index - 1);
                                System.arraycopy(oldSlots, 0, ammoSlots, 0, index);
                                System.arraycopy(oldSlots, index + 1, ammoSlots, index, oldSlots.length - index - 1);
                            }
                            return;
                        }
                        // 主炮消耗弹药
                        if (shotMode == 0 && tankUnits[unitOrder[currentUnit][1]].equipItems[0].getStats()[1] > 0) {
                            // The main gun spends one round per shot and never goes below 0.
                            tankUnits[unitOrder[currentUnit][1]].equipItems[0].getStats()[1]--;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (targetType) {
                    case 0:
                        // Items on a single enemy act even on a dead one; only escaped enemies are
                        // skipped.
                        if (!enemies[targetIndex].escaped) {
                            useItemOn(enemies[targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                                useItemOn(enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // One unit of the item is consumed from the personal inventory, whichever unit
                // used it.
                removeItem(pageRow + listTop, 1);
                break;

            case 8:
                for (int m = 0; m < enemies.length; m++) {
                    if (!enemies[m].dead && !enemies[m].escaped) {
                        // shotMode 8 (special attack): each enemy gets its own current HP plus
                        // damageReduction as the value. That value's handling is up to Enemy.changeHp.
                        enemies[m].changeHp(enemies[m].hp + enemies[m].damageReduction, false);
                    }
                }
                return;
            default:
                break;
        }
    }

    private void attackEnemy(int side, int index, Enemy enemy) {
        // side is the unitOrder kind of the attacker and index its position in tankUnits or crew.
        switch (side) {
            case 0: { // 人物攻击
                // Missile ammo may add a status effect: with a roll at or below the ammo's
                // duration, its effectType is written into stat 5 of the active weapon.
                if (this.attackType == 2 && DataReader.nextInt(0, 100) <= ammoOptions[pageRow + listTop].duration) {
                    this.activeWeapon.stats[5] = ammoOptions[pageRow + listTop].effectType;
                }
                Hero hero = tankUnits[index];
                int slot = this.attackType;
                // The tank unit's damage is scaled by the crew member paired with it through
                // selectedIndex.
                Fighter fighter = crew[tankUnits[index].selectedIndex];
                enemy.damaged = true;
                int[] stats = hero.equipItems[slot].getStats();
                // Hit chance is baseHitRate + stat 3 - defense. For example, 80 + 10 - 20 = 70, so
                // rolls from nextInt(0, 100) up to 70 hit.
                int hitChance = hero.baseHitRate + stats[3] - enemy.defense;
                if (DataReader.nextInt(0, 100) <= hitChance) {
                    int damage = Hero.applyStatBonus(slot, stats[0]);
                    // Crit chance is critRate scaled by (100 + Hero.critRateBonus)%. A crit adds
                    // damage times (100 + critDamageBonus)%, so 40 damage with no bonus becomes
                    // 80.
                    if (DataReader.nextInt(0, 100) <= hero.critRate * (100 + Hero.critRateBonus) / 100) {
                        damage += damage * (100 + Hero.critDamageBonus) / 100;
                        hero.critFlag = true;
                    }
                    // Final damage takes the paired crew member's percentage for this slot: 80
                    // with a multiplier of 150 gives 120.
                    int total = damage * fighter.damageMultiplier[slot] / 100;
                    boolean critFlag = hero.critFlag;
                    hero.critFlag = false;
                    // A missile status effect rides in the bits from 24 up: 120 with effect 2
                    // becomes 120 | (2 << 24). The slot's stat 5 is then cleared so the effect is
                    // not carried to later shots.
                    if (slot == 2 && stats[5] != 0) {
                        total |= stats[5] << 24;
                    }
                    hero.equipItems[slot].stats[5] = 0;
                    enemy.changeHp(total, critFlag);
                }
                return;
            }
            case 1: { // 机关人攻击
                Fighter fighter = crew[index];
                enemy.damaged = true;
                // Crew hit chance is accuracy minus defense. The crit is rolled before the hit, so
                // a missed crit still clears critFlag.
                int hitChance = fighter.accuracy - enemy.defense;
                int damage = Fighter.getBaseDamage(fighter.firePower);
                if (DataReader.nextInt(0, 100) <= fighter.getCritChance(0, 4)) {
                    damage += damage * (100 + Fighter.critDamageBonus) / 100;
                    fighter.critFlag = true;
                }
                boolean critFlag = fighter.critFlag;
                fighter.critFlag = false;
                if (DataReader.nextInt(1, 100) <= hitChance) {
                    enemy.changeHp(damage, critFlag);
                }
                break;
            }
            default:
                break;
        }
    }

    // 加载资源
    public final void initialize() {
        try {
            // Loads one group of assets per call and then advances progress. If a step throws,
            // progress is not advanced, so that step runs again on the next call. Steps 7 and 9
            // load nothing, and step 10 sets state 1 to mark loading done.
            if (progress == 0) {
                deleteNumImage = ResourceLoader.loadImage(deleteNumImage, "/battle/ui/delnum.png");
                doubleImage = ResourceLoader.loadImage(doubleImage, "/battle/ui/double.png");
                addNumImage = ResourceLoader.loadImage(addNumImage, "/battle/ui/addnum.png");
                GraphicsUtil.panelImage = MapScene.getImage("/ui/cueFrame.png");
                headImage = ResourceLoader.loadImage(headImage, "/battle/ui/head.png");
                missImage = ResourceLoader.loadImage(missImage, "/battle/ui/miss.png");
            } else if (progress == 1) {
                // The main-gun and missile launch effects are loaded once into the sprite pool.
                // Their pool indexes are stored in each equipped item's slot field.
                String[] weaponNames = {"/zhupao", "/daodanfashe"};
                int[] weaponSlots = new int[2];
                // Keeps tankUnits that have a paired mech (selectedIndex not -1) and every mech, in
                // map order. The copy then trims the array to the kept count.
                this.unitOrder = new int[MapScene.orders.length][2];
                short count = 0;
                for (short i = 0; i < MapScene.orders.length; i++) {
                    switch (MapScene.orders[i][0]) {
                        case 0:
                            if (MapScene.actors[MapScene.orders[i][1]].selectedIndex != -1) {
                                break;
                            }
                            continue;
                        case 1:
                            break;
                        default:
                            continue;
                    }
                    this.unitOrder[count] = MapScene.orders[i];
                    count++;
                }
                int[][] trimmed = new int[count][2];
                System.arraycopy(this.unitOrder, 0, trimmed, 0, count);
                this.unitOrder = trimmed;
                this.crew = MapScene.soldiers;
                this.tankUnits = MapScene.actors;
                // weaponSlots[0] receives the main-gun sprite index and weaponSlots[1] the missile
                // launcher's, matching the order of weaponNames.
                for (int j = 0; j < weaponNames.length; j++) {
                    weaponSlots[j] = addSprite(ResourceLoader.loadSprite(new StringBuffer().append("/battle/role").append(weaponNames[j]).append(".sprite")
                            .toString(), new StringBuffer().append("/battle/role").append(weaponNames[j]).append(".png").toString()));
                }

                // Screen slot counter. It moves on for every kept row, so slot n uses
                // heroStartX[n] and heroStartY[n].
                byte position = 0;
                for (int k = 0; k < this.unitOrder.length; k++) {
                    int l = this.unitOrder[k][1];
                    switch (this.unitOrder[k][0]) {
                        case 0: // 英雄
                            if (this.tankUnits[l].selectedIndex != -1) {
                                AnimSprite sprite = ResourceLoader.loadSprite(BattleMath.tkActorAnims[this.tankUnits[l].typeId], BattleMath.tkActorSkins[this.tankUnits[l].typeId]);
                                this.tankUnits[l].spriteIndex = addSprite(sprite);
                                this.tankUnits[l].changed = false;
                                this.tankUnits[l].lastHpChange = 0;
                                EquipItem[] slots = this.tankUnits[l].equipItems;
                                if (slots[0] != null) {
                                    slots[0].slot = weaponSlots[0];
                                }
                                if (slots[2] != null) {
                                    slots[2].slot = weaponSlots[1];
                                }
                                this.tankUnits[l].screenX = this.heroStartX[position];
                                this.tankUnits[l].screenY = this.heroStartY[position];
                                break;
                            }
                            continue;
                        case 1: { // 机关人
                            AnimSprite sprite = ResourceLoader.loadSprite(BattleMath.actorSkins[this.crew[l].typeId], BattleMath.actorScripts[this.crew[l].typeId]);
                            this.crew[l].spriteIndex = addSprite(sprite);
                            this.crew[l].changed = false;
                            this.crew[l].lastHpChange = 0;
                            this.crew[l].screenX = this.heroStartX[position];
                            this.crew[l].screenY = this.heroStartY[position];
                            break;
                        }
                        default:
                            break;
                    }
                    // Skipped tankUnits do not use up a screen position, so kept units take the
                    // positions in order.
                    position++;
                }
            } else if (progress == 2) {
                // Enemies must be loaded before the background because loadEnemies() may replace
                // backgroundId from the layout table.
                loadEnemies();
                backgroundImage = ResourceLoader.loadImage(backgroundImage, new StringBuffer().append("/battle/ui/bg").append(backgroundId).append(".png").toString());
                panelSprite = ResourceLoader.loadSprite("/battle/ui/sxPanel.sprite", "/battle/ui/sxPanel.png");
                if (GraphicsUtil.fontImages == null) {
                    GraphicsUtil.fontImages = new Image[5];
                }
                statusBarImage = ResourceLoader.loadImage(GraphicsUtil.fontImages[2], "/ui/font2.png");
            } else if (progress == 3) { // 行动条
                // The bar arrays match unitOrder, which is already trimmed at step 1.
                unitProgress = new int[unitOrder.length];
                moveBarProgress = new int[unitOrder.length];
            } else if (progress == 4) {
                // Portraits are taken from GraphicsUtil.cachedPortraits when set; otherwise they
                // are loaded by slot number, one per unitOrder row.
                if (GraphicsUtil.cachedPortraits != null) {
                    heroPortraits = GraphicsUtil.cachedPortraits;
                } else {
                    heroPortraits = new Image[unitOrder.length];
                    for (int j = 0; j < heroPortraits.length; j++) {
                        heroPortraits[j] = ResourceLoader.loadImage(heroPortraits[j], new StringBuffer().append("/battle/ui/zhujue").append(j).append(".png").toString());
                    }
                }
                planBarImage = ResourceLoader.loadImage(planBarImage, "/battle/ui/planbar.png");
                GraphicsUtil.spBar = ResourceLoader.loadImage(GraphicsUtil.spBar, "/ui/SP.png");
                GraphicsUtil.hpBar = ResourceLoader.loadImage(GraphicsUtil.hpBar, "/ui/HP.png");
            } else if (progress == 5) { // 菜单
                // These three sprites are loaded only when missing, so they survive between
                // battles. The arrow sprite is loaded fresh each time.
                if (menuSprite == null) {
                    menuSprite = ResourceLoader.loadSprite("/battle/ui/battleMenu.sprite", "/battle/ui/battleMenu.png");
                }
                menuSprite.setAction(0);
                if (focusSprite == null) {
                    focusSprite = ResourceLoader.loadSprite("/battle/ui/focusImg.sprite", "/battle/ui/focusImg.png");
                }
                if (jiuSprite == null) {
                    jiuSprite = ResourceLoader.loadSprite("/battle/ui/jiu.sprite", "/battle/ui/jiu.png");
                }
                arrowSprite = ResourceLoader.loadSprite("/battle/ui/jiantou.sprite", "/battle/ui/jiantou.png");
            } else if (progress == 6) {
                bulletSprite = ResourceLoader.loadSprite("/battle/role/tankSkill.sprite", "/battle/role/tankSkill.png");
                GraphicsUtil.yellowBar = ResourceLoader.loadImage(GraphicsUtil.yellowBar, "/ui/yellowB.png");
                moneySprite = ResourceLoader.loadSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
            } else if (progress == 8) {
                enemyFocusSprite = ResourceLoader.loadSprite("/battle/ui/enemyFocus.sprite", "/battle/ui/enemyFocus.png");
                redSprite = ResourceLoader.loadSprite("/battle/ui/red.sprite", "/battle/ui/red.png");
                GraphicsUtil.statusImage = ResourceLoader.loadImage(GraphicsUtil.statusImage, "/ui/status.png");
            } else if (progress == 10) {
                state = 1;
            }
            progress++;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // 画图
    public final void render(Graphics g) {
        // The frame count also drives the alternate-frame shake of the background and of targeted
        // enemies.
        frame++;
        if (sceneVisible) {
            int offset = (frame % 2 == 0) ? 2 : -2;
            if (shaking) {
                g.translate(offset, offset);
            }
            g.drawImage(backgroundImage, 0, 0, 0);
            if (shaking) {
                g.translate(-offset, -offset);
            }

            int spriteIndex = 0;
            // Draws each unit at its own screen position. Dead tank units use action 5 and dead
            // crew action 4, and skip status icons and frame advancing.
            for (int l = 0; l < unitOrder.length; l++) {
                switch (unitOrder[l][0]) {
                    case 0: { // 英雄
                        spriteIndex = tankUnits[unitOrder[l][1]].spriteIndex;
                        int x = tankUnits[unitOrder[l][1]].screenX;
                        int y = tankUnits[unitOrder[l][1]].screenY;
                        if (tankUnits[unitOrder[l][1]].isDead && tankUnits[unitOrder[l][1]].selectedIndex != -1) {
                            sprites[spriteIndex].setAction(5);
                            sprites[spriteIndex].draw(g, x, y);
                            continue;
                        }
                        if (tankUnits[unitOrder[l][1]].selectedIndex != -1) {
                            sprites[spriteIndex].draw(g, x, y);
                        }
                        // Status icons are hidden for the unit that is currently playing its
                        // attack animation.
                        if (!isCurrentUnit(l)) {
                            tankUnits[unitOrder[l][1]].drawStatusIcons(g, GraphicsUtil.statusImage, x - 25, y);
                        }
                        break;
                    }
                    case 1: { // 机关人
                        spriteIndex = crew[unitOrder[l][1]].spriteIndex;
                        int x = crew[unitOrder[l][1]].screenX;
                        int y = crew[unitOrder[l][1]].screenY;
                        if (crew[unitOrder[l][1]].isDead) {
                            sprites[spriteIndex].setAction(4);
                            sprites[spriteIndex].draw(g, x, y);
                            continue;
                        }
                        sprites[spriteIndex].draw(g, x, y);
                        if (!isCurrentUnit(l)) {
                            crew[unitOrder[l][1]].drawStatusIcons(g, GraphicsUtil.statusImage, crew[unitOrder[l][1]].screenX - 25, crew[unitOrder[l][1]].screenY);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The acting unit's attack animation is put back to action 0 once it has played
                // out; all other unit sprites just advance.
                if (subState == 4 && currentUnit == l && mode == 3 && sprites[spriteIndex].getFrame() >= sprites[spriteIndex].getFrameCount() - 1) {
                    sprites[spriteIndex].setAction(0);
                } else {
                    sprites[spriteIndex].nextFrame();
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                // Dead or escaped enemies are still drawn while animFrame is positive. This lets a
                // dying enemy stay on screen for 20 frames after its blast starts.
                if (enemies[i] != null && (!enemies[i].dead && !enemies[i].escaped || enemies[i].animFrame > 0)) {
                    int slot = enemies[i].spriteSlot;
                    // During a player attack, a single target or every enemy of a whole-side
                    // action shifts left by shakeOffset.
                    if (mode == 3 && (subState == 4 || subState == 5) && targetIsEnemy) {
                        switch (targetType) {
                            case 0: // 单体攻击
                                if (targetIndex != i) {
                                    sprites[slot].draw(g, enemies[i].screenX, enemies[i].screenY);
                                    break;
                                }
                                sprites[slot].draw(g, enemies[i].screenX - shakeOffset, enemies[i].screenY);
                                break;
                            case 1:
                                sprites[slot].draw(g, enemies[i].screenX - shakeOffset, enemies[i].screenY);
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 2 && actionPhase == 1 && currentUnit == i && enemies[i].isReady() && targetState == 1) {
                        // A ready enemy in the middle of its attack is drawn beside its target
                        // instead of at its own position.
                        sprites[slot].draw(g, approachX, approachY);
                    } else {
                        sprites[slot].draw(g, enemies[i].screenX, enemies[i].screenY);
                    }
                    sprites[slot].nextFrame();
                    enemies[i].animFrame--;
                    // animFrame keeps falling on every frame and is set back to 0 below -100,
                    // which keeps the counter bounded.
                    if (enemies[i].animFrame < -100) {
                        enemies[i].animFrame = 0;
                    }
                }
                // Each death adds exactly one blast, because justDied is cleared here. The blast
                // uses action 17 of the bullet sprite sheet.
                if (enemies[i] != null && enemies[i].dead && enemies[i].justDied) {// 死亡爆炸
                    AnimSprite blast = new AnimSprite(bulletSprite);
                    blast.setAction(17);
                    blast.setPosition(enemies[i].screenX, enemies[i].screenY);
                    effects.addElement(blast);
                    enemies[i].justDied = false;
                    enemies[i].animFrame = 20;
                }
            }

            // Walks the effects backwards so that removing a finished blast does not skip the next
            // one.
            for (int m = effects.size() - 1; m >= 0; m--) {
                AnimSprite effect = (AnimSprite) effects.elementAt(m);
                effect.draw(g);
                if (effect.isFinished()) {
                    effects.removeElementAt(m);
                } else {
                    effect.nextFrame();
                }
            }
        }

        switch (mode) {
            case 2:
                switch (actionPhase) {
                    case 1:
                        drawEffects(g);
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (subState) {
                    case 0:
                        if (scriptPause != 1) {
                            // The command strip sits 74 px above the bottom. Tank units have five
                            // command icons and crew have four; xs and ys give the focus cursor
                            // positions.
                            int menuY = Display2.screenHeight - 74;
                            String text = "";
                            int[] xs;
                            int[] ys;
                            if (this.unitType == 0) {// 战车
                                xs = new int[]{33, 68, 103, 138, 173};
                                ys = new int[]{menuY, menuY, menuY, menuY, menuY};
                                switch (selectedIndex) {
                                    case 0:
                                        text = "威力巨大的单体攻击，有火弹限制";
                                        break;
                                    case 1:
                                        text = "敌全体攻击，无火弹限制";
                                        break;
                                    case 2:
                                        text = "敌全体攻击，需要有灵符才可以使用";
                                        break;
                                    case 3:
                                        text = "使用机关用道具，对机关人（兽）进行修理补给";
                                        break;
                                    case 4:
                                        text = "变成人物战斗模式";
                                        break;
                                    default:
                                        break;
                                }
                                this.menuSprite.setAction(5);
                            } else {// 机关
                                xs = new int[]{53, 88, 123, 158};
                                ys = new int[]{menuY, menuY, menuY, menuY};
                                switch (selectedIndex) {
                                    case 0:
                                        text = "使用武器攻击敌人";
                                        break;
                                    case 1:
                                        text = "使用道具攻击敌人，或治疗自己";
                                        break;
                                    case 2:
                                        text = "在有机关人（兽）的时候，可以操作机关人（兽）";
                                        break;
                                    case 3:
                                        text = "一定几率脱离战斗";
                                        break;
                                    default:
                                        break;
                                }
                                this.menuSprite.setAction(4);
                            }
                            this.menuSprite.setPosition(0, Display2.screenHeight);
                            this.menuSprite.draw(g);
                            if (selectedIndex != 5) {
                                // When the old and new choices match, the cursor rests on its slot
                                // and actionDone lets dispose() accept commands.
                                if (lastSelectedIndex == selectedIndex) {
                                    cursorAnimStep = 0;
                                    actionDone = true;
                                    focusSprite.draw(g, xs[selectedIndex], ys[selectedIndex]);
                                } else {
                                    actionDone = false;
                                    // The slide takes two frames: first halfway between the two
                                    // slots, then 5 px short of the target. Writing aimSlot at the
                                    // second step makes the choices match on the next update().
                                    switch (cursorAnimStep) {
                                        case 0:
                                            focusSprite.draw(g, xs[lastSelectedIndex] + xs[selectedIndex] >> 1, ys[lastSelectedIndex] + ys[selectedIndex] >> 1);
                                            break;
                                        case 1:
                                            if (lastSelectedIndex < selectedIndex) {
                                                focusSprite.draw(g, xs[selectedIndex] - 5, ys[selectedIndex]);
                                            } else {
                                                focusSprite.draw(g, xs[selectedIndex] + 5, ys[selectedIndex]);
                                            }
                                            switch (unitType) {
                                                case 0:
                                                    tankUnits[unitOrder[currentUnit][1]].aimSlot = (byte) selectedIndex;
                                                    break;
                                                case 1:
                                                    crew[unitOrder[currentUnit][1]].aimSlot = (byte) selectedIndex;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    cursorAnimStep++;
                                }
                                if (focusSprite.getFrame() >= focusSprite.getFrameCount() - 1) {
                                    focusSprite.setFrame(0);
                                }
                                focusSprite.nextFrame();
                            }
                            menuY -= 15;
                            // Slot 5 is shown by its own sprite 15 px above the command strip, and
                            // choosing it also counts as settled.
                            if (selectedIndex == 5) {
                                text = "使用太极炎秒杀所有敌人仅限本次,推荐仅对强力怪使用.需要短信付费";
                                jiuSprite.setAction(1);
                                actionDone = true;
                            } else {
                                jiuSprite.setAction(0);
                            }
                            jiuSprite.draw(g, Display2.screenWidth >> 1, menuY);
                            if (jiuSprite.getFrame() >= jiuSprite.getFrameCount() - 1) {
                                jiuSprite.setFrame(0);
                            }
                            jiuSprite.nextFrame();
                            drawMessageBar(g, text, 3729946);
                            short arrowY = 0;
                            short arrowX = 0;
                            // The arrow floats above the acting unit: 5 px above the sprite's
                            // height for tank units and 10 px for crew.
                            switch (unitOrder[currentUnit][0]) {
                                case 0:
                                    arrowX = (short) tankUnits[unitOrder[currentUnit][1]].screenX;
                                    arrowY = (short) (tankUnits[unitOrder[currentUnit][1]].screenY - sprites[tankUnits[unitOrder[currentUnit][1]].spriteIndex].getHeight() - 5);
                                    break;
                                case 1:
                                    arrowX = (short) crew[unitOrder[currentUnit][1]].screenX;
                                    arrowY = (short) (crew[unitOrder[currentUnit][1]].screenY - sprites[crew[unitOrder[currentUnit][1]].spriteIndex].getHeight() - 10);
                                    break;
                                default:
                                    break;
                            }
                            arrowSprite.draw(g, arrowX, arrowY);
                            arrowSprite.nextFrame();
                        }
                        break;
                    case 3: // 选择目标
                        // The menu closes once when targeting starts; menuShown stays true until
                        // the turn ends.
                        if (!menuShown) {
                            menuShown = drawCommandMenu(g, false);
                        }
                        g.setColor(16711680); // 红色
                        if (targetIsEnemy) {
                            switch (targetType) {
                                case 0: // 单体
                                    for (int m = 0; m < enemies.length; m++) {
                                        if (targetIndex == m) {
                                            enemyFocusSprite.draw(g, enemies[m].screenX, enemies[m].screenY);
                                            enemyFocusSprite.nextFrame();
                                            drawMessageBar(g, enemies[m].name, 3729946);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Own-unit targets get an arrow and their name, with crew markers drawn 5
                        // px higher than tank units.
                        switch (unitOrder[targetIndex][0]) {
                            case 0:
                                arrowSprite.draw(g, tankUnits[unitOrder[targetIndex][1]].screenX, tankUnits[unitOrder[targetIndex][1]].screenY - 40);
                                arrowSprite.nextFrame();
                                drawMessageBar(g, tankUnits[unitOrder[targetIndex][1]].name, 3729946);
                                break;
                            case 1:
                                arrowSprite.draw(g, crew[unitOrder[targetIndex][1]].screenX, crew[unitOrder[targetIndex][1]].screenY - 45);
                                arrowSprite.nextFrame();
                                drawMessageBar(g, crew[unitOrder[targetIndex][1]].name, 3729946);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        if (!menuShown) {
                            menuShown = drawCommandMenu(g, false);
                        }
                        drawEffects(g);
                        break;
                    case 5:
                        if (!menuShown) {
                            menuShown = drawCommandMenu(g, false);
                        }
                        // The special explosion sprites are drawn here but advanced by
                        // updateBomb() in update().
                        for (int l = 0; l < animations.size(); l++) {
                            AnimSprite sprite = (AnimSprite) animations.elementAt(l);
                            sprite.draw(g);
                        }
                        break;
                    case 6:
                        drawCommandMenu(g, true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                drawTargetMarks(g);
                break;

            case 6: // 战斗胜利结算
                if (messageTimer <= 0) {
                    // The panel width fits the widest line plus two extra characters, and is at
                    // least 100. Its height is (font height + 3) per line plus 30, at least 100.
                    // Example: 4 lines with a 17-px font give 110.
                    int width = 100;
                    int lineCount = 0;
                    for (int i = 0; popupLines != null && i < popupLines.length; i++) {
                        if (popupLines[i] != null) {
                            width = Math.max(Counters.font.stringWidth(new StringBuffer().append(popupLines[i])
                                    .append("你好").toString()), width);
                            lineCount++;
                        }
                    }
                    int height = Math.max((Counters.font.getHeight() + 3) * lineCount + 30, 100);
                    // The panel is centred on the screen. The shifts bind after the subtraction,
                    // so this is (screen width - width) / 2.
                    int left = Display2.screenWidth - width >> 1;
                    int top = Display2.screenHeight - height >> 1;
                    GraphicsUtil.drawPanel(g, GraphicsUtil.panelImage, left, top, width, height, true, GraphicsUtil.panelColor);
                    // The money effect plays once at the panel's corner, and the text shows from
                    // its fourth frame onward.
                    if (moneySprite.getFrame() < moneySprite.getFrameCount() - 1) {
                        moneySprite.draw(g, left, top);
                        moneySprite.nextFrame();
                    }
                    if (moneySprite.getFrame() >= 3) {
                        g.setColor(16580352);
                        top += 20;
                        for (int i = 0; popupLines != null && i < popupLines.length; i++) {
                            if (popupLines[i] != null) {
                                g.drawString(popupLines[i], left + width / 2, top, Graphics.TOP | Graphics.HCENTER);
                                top += Counters.font.getHeight() + 3;
                            }
                        }
                    }
                }
                break;

            case 7: // 全灭
                // The wipe panel waits until any message has finished.
                if (messageTimer <= 0) {
                    drawResultScreen(g);
                }
                break;

            case 9: // 逃跑
                drawResultScreen(g);
                break;

            default:
                break;
        }

        if (sceneVisible) {
            int listY = backgroundImage.getHeight();
            // The menu base is drawn here except while the command strip is open, which is drawn
            // in the mode 3 branch.
            if (mode != 3 || subState != 0) {
                menuSprite.setPosition(0, Display2.screenHeight);
                menuSprite.draw(g);
            }
            menuSprite.nextFrame();
            listY += 13;
            switch (subState) {
                case 1:
                    drawItemList(g, 16, listY);
                    break;
                case 2:
                    drawAmmoList(g, 16, listY);
                    break;
                default:
                    // For a tank unit with the main gun chosen, the round count is written four
                    // times in one color around its final position and then once in another, which
                    // outlines the text.
                    if (mode == 3 && unitOrder[currentUnit][0] == 0) {
                        g.setFont(Counters.font);
                        if (selectedIndex == 0) {
                            int powder = 0;
                            if (selectedIndex == 0 && tankUnits[unitOrder[currentUnit][1]].equipItems[0] != null) {
                                powder = tankUnits[unitOrder[currentUnit][1]].equipItems[0].getStats()[1];
                            }
                            // 描边后绘制火药量
                            g.setColor(1852443);
                            g.drawString(new StringBuffer().append("火药量:").append(powder).toString(), Display2.screenWidth - 2, Counters.font.getHeight() + 5, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(new StringBuffer().append("火药量:").append(powder).toString(), Display2.screenWidth, Counters.font.getHeight() + 5, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(new StringBuffer().append("火药量:").append(powder).toString(), Display2.screenWidth - 1, Counters.font.getHeight() + 4, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(new StringBuffer().append("火药量:").append(powder).toString(), Display2.screenWidth - 1, Counters.font.getHeight() + 6, Graphics.TOP | Graphics.RIGHT);
                            g.setColor(3729946);
                            g.drawString(new StringBuffer().append("火药量:").append(powder).toString(), Display2.screenWidth - 1, Counters.font.getHeight() + 5, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    drawHud(g);
                    break;
            }
        }
        if (messageTimer > 0) {
            int centerX = Display2.screenWidth >> 1;
            int centerY = Display2.screenHeight >> 1;
            // The message panel is at least 100 wide and is sized to the text plus one extra
            // character, centred on the screen.
            int width = Math.max(100, Counters.font.stringWidth(new StringBuffer().append(messageText).append("我").toString()));
            GraphicsUtil.drawPanel(g, GraphicsUtil.panelImage, centerX - width / 2, centerY - 20, width, 40, true, GraphicsUtil.panelColor);
            g.setColor(3729946);
            if (messageText != null) {
                g.drawString(messageText, centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);
            }
            // Counts the message down once per frame. update() and dispose() stay blocked until it
            // reaches 0.
            messageTimer--;
        }
    }

    private void drawHud(Graphics g) {
        int[] ys = {Display2.screenHeight, Display2.screenHeight, Display2.screenHeight};
        panelSprite.setAction(0);
        panelSprite.draw(g, 0, ys[0]);
        int[] xs = {15, 89, 163};
        // The status strip image holds 11 rows of equal height; row 5 is used for tankUnits and row 6
        // for crew.
        int rowHeight = statusBarImage.getHeight() / 11;
        // Each HUD column holds a portrait, an action bar whose width is moveBarProgress, a kind
        // icon, a label row and an HP bar.
        int width = statusBarImage.getWidth();

        for (int l = 0; l < unitOrder.length; l++) {
            g.drawImage(heroPortraits[l], xs[l], ys[l] - 35, Graphics.TOP | Graphics.LEFT);
            // Only the first moveBarProgress pixels of planBarImage are drawn, so the bar grows
            // from 0 to 69 px.
            DataReader.drawRegion(g, planBarImage, xs[l] - 2, ys[l] - 44, 0, 0, moveBarProgress[l], planBarImage.getHeight());
            switch (unitOrder[l][0]) {
                case 0: // 英雄
                    DataReader.drawRegion(g, headImage, xs[l] + 52, ys[l] - 35, 13, 0, 13, headImage.getHeight());
                    DataReader.drawRegion(g, statusBarImage, xs[l] - 6, ys[l] - 22, 0, rowHeight * 5, width, rowHeight);
                    // The bar is scaled to the unit's HP share: 50 of 200 HP on an 80-px bar draws
                    // 20 px.
                    GraphicsUtil.drawBar(g, GraphicsUtil.spBar, xs[l] + width - 7, ys[l] - 17,
                            tankUnits[unitOrder[l][1]].currentHp * GraphicsUtil.spBar.getWidth() / tankUnits[unitOrder[l][1]].getMaxHp());
                    break;
                case 1: // 机关人
                    DataReader.drawRegion(g, headImage, xs[l] + 52, ys[l] - 35, 0, 0, 13, headImage.getHeight());
                    DataReader.drawRegion(g, statusBarImage, xs[l] - 6, ys[l] - 22, 0, rowHeight * 6, width, rowHeight);
                    GraphicsUtil.drawBar(g, GraphicsUtil.hpBar, xs[l] + width - 7, ys[l] - 17,
                            crew[unitOrder[l][1]].currentHp * GraphicsUtil.hpBar.getWidth() / crew[unitOrder[l][1]].getMaxHp());
                    break;
                default:
                    break;
            }
        }
    }

    private void drawAmmoList(Graphics g, int listX, int listY) {
        if (this.ammoOptions == null) {
            return;
        }
        int y = listY;
        // Draws the pageSize entries starting at listTop; it stops early at the end of the list.
        for (int j = this.listTop; j < this.listTop + this.pageSize; j++) {
            // Draws at most pageSize rows starting at listTop, and stops early at the end of the
            // list.
            if (j >= ammoOptions.length) {
                return;
            }
            // The chosen row gets the cursor box and its description in the top bar. The count
            // column shows how many of that entry remain in the tank inventory.
            if (j == this.pageRow + this.listTop) {
                GraphicsUtil.drawCursorBox(g, 8, y - 1, Display2.screenWidth - 16, Counters.font.getHeight() + 2, GraphicsUtil.cursorImage);
                drawMessageBar(g, ammoOptions[j].info, 3729946);
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            g.drawString(this.ammoOptions[j].itemName, 29, y, 0);
            g.drawString(new StringBuffer().append(Actor.tankItemCounts[this.ammoSlots[j]]).append("").toString(), Display2.screenWidth - 40, y, 0);
            y += Counters.font.getHeight() + 2;
        }
    }

    private void drawItemList(Graphics g, int listX, int listY) {
        if (this.items == null) {
            return;
        }
        int y = listY;
        for (int j = this.listTop; j < this.listTop + this.pageSize; j++) {
            if (j >= items.length) {
                return;
            }
            if (j == this.pageRow + this.listTop) {
                GraphicsUtil.drawCursorBox(g, 8, y - 1, Display2.screenWidth - 16, Counters.font.getHeight() + 2, GraphicsUtil.cursorImage);
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Counters.font.getHeight() + 4);
                g.setColor(3729946);
                // Short descriptions are centred; long ones scroll with the shared textScroll,
                // like drawMessageBar().
                if (Counters.font.stringWidth(this.items[j].info) < Display2.screenWidth) {
                    g.drawString(items[j].info, Display2.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(items[j].info, textScroll, 3, 0);
                    if (textScroll < -Counters.font.stringWidth(items[j].info)) {
                        textScroll = (short) Display2.screenWidth;
                    } else {
                        textScroll -= 2;
                    }
                }
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            // Counts come from the tank or personal inventory, depending on who is using the list.
            switch (unitOrder[currentUnit][0]) {
                case 0:
                    g.drawString(this.items[j].itemName, 29, y, 0);
                    g.drawString(new StringBuffer().append(Actor.tankItemCounts[this.itemSlots[j]]).append("").toString(), Display2.screenWidth - 40, y, 0);
                    break;
                case 1:
                    g.drawString(this.items[j].itemName, 29, y, 0);
                    g.drawString(new StringBuffer().append(Actor.personItemCounts[this.itemSlots[j]]).append("").toString(), Display2.screenWidth - 40, y, 0);
                    break;
                default:
                    break;
            }
            y += Counters.font.getHeight() + 1;
        }
    }

    private void drawResultScreen(Graphics g) {
        String text = "";
        switch (mode) {
            case 7:
                text = "全体阵亡";
                break;
            case 9:
                text = "逃跑成功";
                break;
            default:
                break;
        }
        // A fixed 100 by 100 panel is centred on the screen; the shifts apply to the differences.
        int x = Display2.screenWidth - 100 >> 1;
        int y = Display2.screenHeight - 100 >> 1;
        GraphicsUtil.drawPanel(g, GraphicsUtil.panelImage, x, y, 100, 100, true, GraphicsUtil.panelColor);
        g.setColor(16580352);
        g.drawString(text, Display2.screenWidth >> 1, Display2.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawEffects(Graphics g) {
        // The launch effect plays once; at its last frame it stops and rewinds to frame 0 for the
        // next shot.
        if (weaponFiring) {
            sprites[muzzleSpriteIndex].draw(g, effectX, effectY);
            if (sprites[muzzleSpriteIndex].getFrame() < sprites[muzzleSpriteIndex].getFrameCount() - 1) {
                sprites[muzzleSpriteIndex].nextFrame();
            } else {
                weaponFiring = false;
                sprites[muzzleSpriteIndex].setFrame(0);
            }
        }
        // Bullets stay hidden during the post-impact delay counted against shotLimit.
        if (shotFinished && shotCounter < shotLimit) {
            return;
        }
        for (int m = 0; m < bullets.size(); m++) {
            ScreenRegion region = (ScreenRegion) bullets.elementAt(m);
            region.bitmap.draw(g);
        }
        // Hit numbers appear only after the effect has been applied.
        if (showDamage) {
            drawTargetMarks(g);
        }
    }

    private static void drawMessageBar(Graphics g, String text, int color) {
        // Clears a strip at the top the height of one text line. Text that fits is centred; longer
        // text scrolls left 2 px per call and reenters from the right edge once it is fully off
        // screen.
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Counters.font.getHeight() + 4);
        g.setColor(color);
        if (Counters.font.stringWidth(text) < Display2.screenWidth) {
            g.drawString(text, Display2.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString(text, textScroll, 3, 0);
        if (textScroll < -Counters.font.stringWidth(text)) {
            textScroll = (short) Display2.screenWidth;
            return;
        }
        textScroll -= 2;
    }

    private boolean drawCommandMenu(Graphics g, boolean isOpening) {
        // With isOpening set, plays the menu opening and returns to subState 0 when it ends,
        // always returning false. Otherwise it plays the closing action and returns true once, on
        // its last frame, which callers store in menuShown.
        if (scriptPause == 1) {
            return false;
        }
        if (isOpening) {
            if (unitType == 0) {
                menuSprite.setPosition(0, Display2.screenHeight);
                menuSprite.setAction(2);
            } else if (shotMode != 4 || shotMode != 5 || shotMode != 2) {
                menuSprite.setAction(1);
            }
        } else {
            menuSprite.setAction(3);
        }
        if (isOpening) {
            if (menuSprite.getFrame() >= menuSprite.getFrameCount() - 1) {
                menuSprite.draw(g);
                actionDone = false;
                subState = 0;
            }
            return false;
        }
        if (menuSprite.getFrame() >= menuSprite.getFrameCount() - 1) {
            menuSprite.setAction(0);
            return true;
        }
        return false;
    }

    private void drawTargetMarks(Graphics g) {
        g.setColor(16711680); // 红色
        // Marks each damaged target for one more animation step. If nothing is left to mark, idle
        // is raised and update() ends the action.
        boolean found = false;
        if (targetIsEnemy) {
            switch (shotMode) {
                // Status-tick displays read only the acting unit or enemy, not the target.
                case 6:
                    if (enemies[currentUnit].damaged) {
                        drawEnemyMarker(g, currentUnit);
                        found = true;
                    }
                    break;
                default:
                    switch (targetType) {
                        case 0:
                            if (enemies[targetIndex].damaged) {
                                drawEnemyMarker(g, targetIndex);
                                found = true;
                            }
                            break;
                        case 1:
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j].damaged) {
                                    drawEnemyMarker(g, j);
                                    found = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (shotMode) {
                case 6:
                    found = drawUnit(g, currentUnit);
                    break;
                default:
                    switch (targetType) {
                        case 0:
                            found = drawUnit(g, targetIndex);
                            break;
                        case 1:
                            for (int j = 0; j < unitOrder.length; j++) {
                                // For whole-side actions on own units, only units whose changed
                                // flag is set have a number to show.
                                Actor[] actors = unitOrder[j][0] == 1 ? (Actor[]) crew : (Actor[]) tankUnits;
                                if (actors[unitOrder[j][1]].changed) {
                                    found = drawUnit(g, j);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        if (!found) {
            idle = true;
            showDamage = false;
        }
    }

    private void drawEnemyMarker(Graphics g, int index) {
        boolean healing = false;
        // A positive or zero change uses the heal digits. A negative one uses the damage digits,
        // or the other damage digits plus a red flash when flashFlag is set. A zero value shows
        // the miss image.
        if (enemies[index].damageDisplay != 0) {
            Image image;
            if (enemies[index].damageDisplay >= 0) {
                healing = true;
                image = addNumImage;
            } else {
                image = deleteNumImage;
                if (enemies[index].flashFlag) {
                    image = doubleImage;
                    if (redSprite != null && redSprite.getFrame() < redSprite.getFrameCount() - 1) {
                        redSprite.draw(g, 0, 0);
                        redSprite.nextFrame();
                    }
                }
            }
            // The digit width is the image width over 10, so the digit images are laid out as 10
            // equal cells.
            DataReader.drawDigits(g, image, enemies[index].damageDisplay, enemies[index].screenX - 15 + enemies[index].hitOffsetX, enemies[index].screenY - 25 + enemies[index].hitOffsetY, image.getWidth() / 10);
        } else {
            g.drawImage(missImage, enemies[index].screenX - 15 + enemies[index].hitOffsetX, enemies[index].screenY - 25 + enemies[index].hitOffsetY, 0);
        }
        playHitAnimation(index, healing, 2);
    }

    private boolean drawUnit(Graphics g, int index) {
        boolean drawn = false;
        switch (unitOrder[index][0]) {
            case 0: // 英雄
                if (tankUnits[unitOrder[index][1]] != null && tankUnits[unitOrder[index][1]].changed) {
                    boolean healing = false;
                    // The number sits above the unit, shifted by the unit's animation offset so it
                    // can bounce and drift.
                    int h = tankUnits[unitOrder[index][1]].animation.getHeight();
                    int w = tankUnits[unitOrder[index][1]].animation.getWidth();
                    if (tankUnits[unitOrder[index][1]].lastHpChange != 0) {
                        Image image;
                        if (tankUnits[unitOrder[index][1]].lastHpChange >= 0) {
                            healing = true;
                            image = addNumImage;
                        } else {
                            image = deleteNumImage;
                        }
                        DataReader.drawDigits(g, image, tankUnits[unitOrder[index][1]].lastHpChange,
                                tankUnits[unitOrder[index][1]].screenX + 10 - w / 2 + tankUnits[unitOrder[index][1]].animOffsetX - 20,
                                tankUnits[unitOrder[index][1]].screenY - h + tankUnits[unitOrder[index][1]].animOffsetY, image.getWidth() / 10);
                    } else {
                        g.drawImage(missImage,
                                tankUnits[unitOrder[index][1]].screenX + 10 - w / 2 + tankUnits[unitOrder[index][1]].animOffsetX - 20,
                                tankUnits[unitOrder[index][1]].screenY - h + tankUnits[unitOrder[index][1]].animOffsetY, 0);
                    }
                    playHitAnimation(index, healing, 0);
                    drawn = true;
                }
                break;
            case 1: // 机关人
                if (crew[unitOrder[index][1]] != null && crew[unitOrder[index][1]].changed) {
                    boolean healing = false;
                    int h = crew[unitOrder[index][1]].animation.getHeight();
                    int w = crew[unitOrder[index][1]].animation.getWidth();
                    if (crew[unitOrder[index][1]].lastHpChange != 0) {
                        Image image;
                        if (crew[unitOrder[index][1]].lastHpChange >= 0) {
                            healing = true;
                            image = addNumImage;
                        } else {
                            image = deleteNumImage;
                        }
                        DataReader.drawDigits(g, image, crew[unitOrder[index][1]].lastHpChange,
                                crew[unitOrder[index][1]].screenX + 10 - w / 2 + crew[unitOrder[index][1]].animOffsetX - 20,
                                crew[unitOrder[index][1]].screenY - h + crew[unitOrder[index][1]].animOffsetY, image.getWidth() / 10);
                    } else {
                        g.drawImage(missImage,
                                crew[unitOrder[index][1]].screenX + 10 - w / 2 + crew[unitOrder[index][1]].animOffsetX - 20,
                                crew[unitOrder[index][1]].screenY - h + crew[unitOrder[index][1]].animOffsetY, 0);
                    }
                    playHitAnimation(index, healing, 1);
                    drawn = true;
                }
                break;
            default:
                break;
        }
        return drawn;
    }

    // 播放伤害数字的跳动
    private void playHitAnimation(int index, boolean healing, int src) {
        // Damage numbers bounce through 15 heights and drift 2 px per step; heal numbers rise
        // through 9 steps.
        int range = 0;
        switch (src) {
            case 0:
                range = 20;
                break;
            case 1:
                range = 20;
                break;
            case 2:
                range = 20;
                break;
            default:
                break;
        }
        int[] steps = null;
        int[] offsets;
        if (!healing) {
            // With range 20 the damage heights are -10, -16, -20, -22, -20, -16, -10, 0, 13, 10,
            // 8, 10, 13, 11, 13.
            offsets = new int[]{-range * 5 / 10, (-range << 3) / 10, -range * 10 / 10, -range * 11 / 10, -range * 10 / 10, (-range << 3) / 10,
                    -range * 5 / 10, 0, range - 7, range - 10, range - 12, range - 10, range - 7, range - 9, range - 7};
            steps = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        } else {
            offsets = new int[]{-4, -8, -12, -14, -16, -18, -20, -21, -22};
        }
        switch (src) {
            case 0:
                hitAnimStep = tankUnits[unitOrder[index][1]].hitStep;
                break;
            case 1:
                hitAnimStep = crew[unitOrder[index][1]].hitStep;
                break;
            case 2:
                hitAnimStep = enemies[index].hitStep;
                break;
            default:
                break;
        }
        // At the end of the sequence the offsets and step reset and the changed or damaged flag
        // clears, so the next drawTargetMarks() call finds nothing and raises idle.
        if (hitAnimStep == offsets.length) {
            switch (src) {
                case 0:
                    tankUnits[unitOrder[index][1]].lastHpChange = 0;
                    tankUnits[unitOrder[index][1]].animOffsetX = 0;
                    tankUnits[unitOrder[index][1]].animOffsetY = 0;
                    tankUnits[unitOrder[index][1]].hitStep = 0;
                    tankUnits[unitOrder[index][1]].changed = false;
                    return;
                case 1:
                    crew[unitOrder[index][1]].lastHpChange = 0;
                    crew[unitOrder[index][1]].animOffsetX = 0;
                    crew[unitOrder[index][1]].animOffsetY = 0;
                    crew[unitOrder[index][1]].hitStep = 0;
                    crew[unitOrder[index][1]].changed = false;
                    return;
                case 2:
                    enemies[index].damageDisplay = 0;
                    enemies[index].hitOffsetX = 0;
                    enemies[index].hitOffsetY = 0;
                    enemies[index].hitStep = 0;
                    enemies[index].flashFlag = false;
                    enemies[index].damaged = false;
                    break;
                default:
                    break;
            }
            return;
        }
        // Own units drift left (offset X shrinks) and enemies drift right (offset X grows).
        switch (src) {
            case 0:
                if (steps != null) {
                    tankUnits[unitOrder[index][1]].animOffsetX -= steps[tankUnits[unitOrder[index][1]].hitStep];
                }
                tankUnits[unitOrder[index][1]].animOffsetY = offsets[tankUnits[unitOrder[index][1]].hitStep++];
                return;
            case 1:
                if (steps != null) {
                    crew[unitOrder[index][1]].animOffsetX -= steps[crew[unitOrder[index][1]].hitStep];
                }
                crew[unitOrder[index][1]].animOffsetY = offsets[crew[unitOrder[index][1]].hitStep++];
                return;
            case 2:
                if (steps != null) {
                    enemies[index].hitOffsetX += steps[enemies[index].hitStep];
                }
                enemies[index].hitOffsetY = offsets[enemies[index].hitStep++];
                break;
            default:
                break;
        }
    }

    private boolean isCurrentUnit(int unitSlot) {
        // True only for the unit whose attack animation is currently playing.
        return mode == 3 && subState == 4 && currentUnit == unitSlot;
    }

    // 释放
    public final void release() {
        // Frees resources loaded in initialize. The menu, panel, bullet, arrow and special-attack
        // sprites must have been loaded, or the release calls fail.
        textScroll = (short) (Display2.screenWidth >> 1);
        // Sets the static battle state back to defaults, for example bossId -1, and drops
        // references so the assets can be collected.
        backgroundImage = null;
        arrowSprite.release();
        arrowSprite = null;
        unitProgress = null;
        moveBarProgress = null;
        enemyTimer = null;
        enemyProgress = null;
        progress = 0;
        jiuSprite.release();
        jiuSprite = null;
        items = null;
        itemSlots = null;
        enemyIds = null;
        bossId = -1;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                Enemy enemy = enemies[i];
                enemy.skillTable = null;
                enemy.dropA = null;
                enemy.dropB = null;
                enemies[i] = null;
            }
            enemies = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        // Clears the temporary status bits of every unit that took part, so none of them carry
        // over to the map.
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    clearFlags(tankUnits[unitOrder[i][1]]);
                    break;
                case 1:
                    clearFlags(crew[unitOrder[i][1]]);
                    break;
                default:
                    break;
            }
        }
        popupLines = null;
        crew = null;
        tankUnits = null;
        unitOrder = null;
        effects.removeAllElements();
        if (explosionSprite != null) {
            explosionSprite.release();
            explosionSprite = null;
        }
        // The script actor is handed back to ScriptManager before the reference is dropped.
        if (callbackHandler != null) {
            ScriptManager.releaseActor(callbackHandler);
            callbackHandler = null;
        }
        menuSprite.release();
        menuSprite = null;
        if (redSprite != null) {
            redSprite.release();
            redSprite = null;
        }
        panelSprite.release();
        panelSprite = null;
        bulletSprite.release();
        bulletSprite = null;
    }

    private static void clearFlags(Actor actor) {
        // Bits 3, 1, 2 and 5 are the masks 8, 2, 4 and 32 that update() checks as turn-start
        // statuses.
        int[] flags = {3, 1, 2, 5};
        for (int i = 0; i < flags.length; i++) {
            actor.flags &= ~(1 << flags[i]);
        }
    }

    private void loadEnemies() {
        int alive = 0;
        // Counts living units; this sets how many enemies a map battle spawns.
        for (int i = 0; i < this.unitOrder.length; i++) {
            switch (this.unitOrder[i][0]) {
                case 0:
                    if (!this.tankUnits[this.unitOrder[i][1]].isDead) {
                        alive++;
                    }
                    break;
                case 1:
                    if (!this.crew[this.unitOrder[i][1]].isDead) {
                        alive++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Random layouts spawn 1..(living units) enemies, otherwise one per living unit, capped
        // at 3; a fixed layout uses the preset list instead.
        int count = Math.min(randomLayout ? DataReader.nextInt(1, alive + 1) : alive, 3);
        if (levelIndex == 0) {
            if (enemyDb == null) {
                enemyDb = DataFile.open("/data/EnemyLayout.db");
            }
            String[] mapNames = (String[]) enemyDb.getColumn(1);
            // Finds the layout row whose column 1 matches the current map file. Cells from index 2
            // hold id and chance pairs, and the last cell names the background.
            for (int column = 0; column < mapNames.length; column++) {
                if (MapScene.tileMap.fileName.equals(mapNames[column])) {
                    String[] row = enemyDb.getRow(column);
                    int[] ids = new int[row.length - 7];
                    int[] chances = new int[row.length - 7];
                    int n = 0;
                    int cell = 2;
                    while (cell < row.length - 1) {
                        ids[n] = Integer.parseInt(row[cell]);
                        chances[n] = Integer.parseInt(row[cell + 1]);
                        cell += 2;
                        n++;
                    }
                    enemyIds = new int[count];
                    for (int k = 0; k < enemyIds.length; k++) {
                        // Chances are cumulative thresholds: the first one at or above the roll
                        // picks the enemy. With chances {30, 70, 100} a roll of 50 picks the
                        // second id; a roll above every threshold leaves id 0.
                        int roll = DataReader.nextInt(0, 100);
                        for (int j = 0; j < chances.length; j++) {
                            if (roll <= chances[j]) {
                                enemyIds[k] = ids[j];
                                break;
                            }
                        }
                    }
                    backgroundId = row[row.length - 1];
                    break;
                }
            }
        } else {
            // Preset battles copy the list, and its length overrides the count from living units.
            enemyIds = new int[presetEnemyIds.length];
            for (int i = 0; i < presetEnemyIds.length; i++) {
                enemyIds[i] = presetEnemyIds[i];
            }
            count = enemyIds.length;
        }
        int total = count;
        // The enemy tables are opened only for building enemies and closed again at the end of
        // this method.
        if (Enemy.npcDb == null) {
            try {
                Enemy.npcDb = DataFile.open("/data/NPC.db");
                Enemy.npcSkillDb = DataFile.open("/data/NPCSkill.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Boss layout: slot 0 stands at (75, 170), and the previous enemyX/enemyY entries are read
        // as offsets from it for the other slots.
        if (bossId >= 0) {
            int[] oldX = enemyX;
            int[] oldY = enemyY;
            enemyX = new int[total];
            enemyY = new int[total];
            enemyX[0] = 75;
            enemyY[0] = 170;
            for (int i = 1; i < total; i++) {
                enemyX[i] = enemyX[0] + oldX[i - 1];
                enemyY[i] = enemyY[0] + oldY[i - 1];
            }
        } else {
            // Fixed layouts exist for 1 to 4 enemies.
            switch (total) {
                case 1:
                    enemyX = new int[]{48};
                    enemyY = new int[]{180};
                    break;
                case 2:
                    enemyX = new int[]{45, 40};
                    enemyY = new int[]{150, 220};
                    break;
                case 3:
                    enemyX = new int[]{37, 73, 36};
                    enemyY = new int[]{141, 189, 239};
                    break;
                case 4:
                    enemyX = new int[]{37, 44, 48, 36};
                    enemyY = new int[]{135, 165, 200, 237};
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < total; i++) {
            Enemy enemy = new Enemy(enemyIds[i]);
            // Only a positive bossId marks a boss, although any value of 0 or more switches to the
            // boss layout above.
            if (bossId > 0 && bossId == enemyIds[i]) {
                enemy.isBoss = true;
            }
            // Each enemy loads its own sprite from two resource names, given by imageId and
            // imageIdB, into the shared pool.
            enemy.spriteSlot = addSprite(ResourceLoader.loadSprite(new StringBuffer().append("/battle/enemy").append(enemy.imageId).toString(),
                    new StringBuffer().append("/battle/enemy").append(enemy.imageIdB).toString()));
            addEnemy(enemy);
            enemy.screenX = enemyX[i];
            enemy.screenY = enemyY[i];
        }
        System.out.println(new StringBuffer().append("m_cEnemy =").append(enemies.length).toString());
        if (Enemy.npcDb != null) {
            Enemy.npcDb.close();
            Enemy.npcDb = null;
        }
        if (Enemy.npcSkillDb != null) {
            Enemy.npcSkillDb.close();
            Enemy.npcSkillDb = null;
        }
    }

    private void addEnemy(Enemy enemy) {
        // The first enemy creates single-slot arrays. Later ones grow every array by one, and the
        // timers and bars restart at zero when the arrays grow.
        if (this.enemies == null) {
            this.enemies = new Enemy[1];
            this.enemyTimer = new int[1];
            this.enemyProgress = new int[1];
            this.enemies[0] = enemy;
        } else if (this.enemyCount < this.enemies.length) {
            this.enemies[this.enemyCount] = enemy;
        } else {
            Enemy[] oldEnemies = this.enemies;
            this.enemies = new Enemy[oldEnemies.length + 1];
            System.arraycopy(oldEnemies, 0, this.enemies, 0, oldEnemies.length);
            this.enemies[this.enemyCount] = enemy;
            this.enemyTimer = null;
            this.enemyProgress = null;
            this.enemyTimer = new int[this.enemies.length];
            this.enemyProgress = new int[this.enemies.length];
        }
        this.enemyCount++;
    }

    /**
     * The pool starts at 10 slots and grows by 10 when full. The returned index stays valid
     * because entries are never moved.
     */
    private int addSprite(AnimSprite sprite) {
        if (this.sprites == null) {
            this.sprites = new AnimSprite[10];
            this.sprites[spriteCount] = sprite;
        } else if (spriteCount < this.sprites.length) {
            this.sprites[spriteCount] = sprite;
        } else {
            AnimSprite[] oldSprites = this.sprites;
            this.sprites = new AnimSprite[oldSprites.length + 10];
            System.arraycopy(oldSprites, 0, this.sprites, 0, oldSprites.length);
            this.sprites[spriteCount] = sprite;
        }
        spriteCount++;
        return spriteCount - 1;
    }

    private void openItemMenu() {
        // Clears the old list so the menu always reflects the current inventory.
        this.items = null;
        this.itemSlots = null;
        switch (this.unitOrder[this.currentUnit][0]) {
            case 0: {
                Item[] list = Actor.tankItems;
                for (int i = 0; i < list.length; i++) {
                    // Heroes list kind-2 entries other than status 4, which are reserved as
                    // launcher ammo; crew list kind-0 entries other than status 5.
                    if (list[i] != null && list[i].kind == 2 && list[i].itemType != 4) {
                        addItem((ItemRecord) list[i], i);
                    }
                }
                break;
            }
            case 1: {
                Item[] list = Actor.personItems;
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null && list[i].kind == 0 && list[i].itemType != 5) {
                        addItem((ItemRecord) list[i], i);
                    }
                }
                break;
            }
            default:
                break;
        }
        // A non-empty list opens subState 1 at its first row; an empty one only shows a message.
        if (this.items != null) {
            this.pageSize = (Display2.screenHeight - this.backgroundImage.getHeight() - 5) / (Counters.font.getHeight() + 1);
            this.subState = 1;
            this.menuSprite.setAction(0);
            this.pageRow = 0;
            this.listTop = 0;
            return;
        }
        messageTimer = 8;
        messageText = "无可用道具";
    }

    private void addItem(ItemRecord record, int slot) {
        // Appends a record and its inventory index, growing both arrays by one so they stay the
        // same length.
        if (this.items == null) {
            this.items = new ItemRecord[1];
            this.itemSlots = new int[1];
            this.items[0] = record;
            this.itemSlots[0] = slot;
            return;
        }
        ItemRecord[] oldItems = this.items;
        int[] oldSlots = this.itemSlots;
        this.items = new ItemRecord[oldItems.length + 1];
        this.itemSlots = new int[oldSlots.length + 1];
        System.arraycopy(oldItems, 0, this.items, 0, oldItems.length);
        System.arraycopy(oldSlots, 0, this.itemSlots, 0, oldSlots.length);
        this.items[this.items.length - 1] = record;
        this.itemSlots[this.itemSlots.length - 1] = slot;
    }

    private void swapUnit() {
        // A tank unit hands its slot to its paired crew member, or a crew member boards a tank
        // unit, through MapScene. The slot row is reread from MapScene.orders afterwards.
        int i = this.unitOrder[this.currentUnit][1];
        switch (this.unitOrder[this.currentUnit][0]) {
            case 0: {
                int slot = tankUnits[i].spriteIndex;
                boolean swapped = MapScene.assignTankToSoldier(i, tankUnits[i].selectedIndex, currentUnit);
                unitOrder[currentUnit] = MapScene.orders[currentUnit];
                // The new occupant takes over the same pool index, so every index stored elsewhere
                // stays valid. The old sprite is released first.
                if (swapped) {
                    sprites[slot].release();
                    sprites[slot] = null;
                    int k = unitOrder[currentUnit][1];
                    AnimSprite sprite = ResourceLoader.loadSprite(BattleMath.actorSkins[crew[k].typeId], BattleMath.actorScripts[crew[k].typeId]);
                    sprites[slot] = sprite;
                    crew[k].spriteIndex = slot;
                    unitType = 1;
                    selectedIndex = 0;
                    messageTimer = 8;
                    messageText = "换乘成功";
                    crew[unitOrder[currentUnit][1]].aimSlot = 0;
                    crew[unitOrder[currentUnit][1]].selectedSlot = 0;
                    selectedIndex = 0;
                    lastSelectedIndex = 0;
                }
                break;
            }
            case 1: {
                int slot = crew[i].spriteIndex;
                boolean swapped = MapScene.spawnFromTank(i, currentUnit);
                unitOrder[currentUnit] = MapScene.orders[currentUnit];
                if (swapped) {
                    sprites[slot].release();
                    sprites[slot] = null;
                    int k = unitOrder[currentUnit][1];
                    AnimSprite sprite = ResourceLoader.loadSprite(BattleMath.tkActorAnims[tankUnits[k].typeId], BattleMath.tkActorSkins[tankUnits[k].typeId]);
                    sprites[slot] = sprite;
                    tankUnits[k].spriteIndex = slot;
                    unitType = 0;
                    selectedIndex = 0;
                    messageTimer = 8;
                    messageText = "换乘成功";
                    tankUnits[unitOrder[currentUnit][1]].aimSlot = 0;
                    tankUnits[unitOrder[currentUnit][1]].selectedSlot = 0;
                    selectedIndex = 0;
                    lastSelectedIndex = 0;
                    break;
                }
                // Reached when a crew member could not board any tank unit.
                messageTimer = 8;
                messageText = "无机关人(兽)不可操控";
                break;
            }
            default:
                break;
        }
        updateUnitSprites();
    }

    private void updateUnitSprites() {
        // Dead units show action 4. Tank units at 40% HP or more show action 0; for 300 max HP the
        // threshold is 120. Every other living unit also ends on action 0.
        for (int j = 0; j < unitOrder.length; j++) {
            int index;
            switch (unitOrder[j][0]) {
                case 0:
                    index = tankUnits[unitOrder[j][1]].spriteIndex;
                    if (tankUnits[unitOrder[j][1]].isDead) {
                        sprites[index].setAction(4);
                        continue;
                    }
                    if (tankUnits[unitOrder[j][1]].currentHp >= tankUnits[unitOrder[j][1]].getMaxHp() * 40 / 100) {
                        sprites[index].setAction(0);
                        continue;
                    }
                    break;
                case 1: {
                    index = crew[unitOrder[j][1]].spriteIndex;
                    if (crew[unitOrder[j][1]].isDead) {
                        sprites[index].setAction(4);
                        continue;
                    }
                    int currentHp = crew[unitOrder[j][1]].currentHp;
                    int threshold = crew[unitOrder[j][1]].getMaxHp() * 40 / 100;
                    break;
                }
                default:
                    continue;
            }
            sprites[index].setAction(0);
        }
    }

    private void startAttack() {
        // Weapon attacks always aim at enemies. The scope is read from the weapon's values: value
        // 4 for tank units and value 3 for crew.
        targetIsEnemy = true;
        int[] attackStats = activeWeapon.getValues();
        switch (unitOrder[currentUnit][0]) {
            case 0:
                // Heroes read the target type from weapon value 4 and crew from value 3.
                targetType = attackStats[4];
                break;
            case 1:
                targetType = attackStats[3];
                break;
            default:
                break;
        }
        // findFirstAvailable() reads the targetIsEnemy flag set above.
        targetIndex = findFirstAvailable();
        // A whole-side weapon, or one with only one possible target, fires at once. Single-target
        // weapons with a choice open target selection, and any other scope does nothing.
        if (targetType != 1 && !hasSingleTarget()) {
            if (targetType == 0) {
                subState = 3;// 选择攻击对象
            }
            return;
        }
        triggerAction();
    }

    /**
     * Returns the first enemy that is alive, not boss-protected and not escaped, or the first
     * living unit slot, depending on targetIsEnemy. Index 0 is the default when none qualifies.
     */
    private int findFirstAvailable() {
        if (this.targetIsEnemy) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (!this.enemies[i].dead && !this.enemies[i].isBoss && !this.enemies[i].escaped) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < this.unitOrder.length; i++) {
                switch (this.unitOrder[i][0]) {
                    case 0:
                        if (!this.tankUnits[this.unitOrder[i][1]].isDead) {
                            return i;
                        }
                        break;
                    case 1:
                        if (!this.crew[this.unitOrder[i][1]].isDead) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    private boolean hasSingleTarget() {
        // For single-target actions, true when fewer than two valid targets exist, so no choice is
        // needed. Any other scope always returns true.
        int count = 0;
        if (this.targetIsEnemy) {
            switch (this.targetType) {
                case 0:
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (!this.enemies[i].dead && !this.enemies[i].isBoss && !this.enemies[i].escaped && ++count >= 2) {
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (this.targetType) {
                case 0:
                    for (int i = 0; i < this.unitOrder.length; i++) {
                        switch (this.unitOrder[i][0]) {
                            case 0:
                                if (!this.tankUnits[this.unitOrder[i][1]].isDead && ++count >= 2) {
                                    return false;
                                }
                                break;
                            case 1:
                                if (!this.crew[this.unitOrder[i][1]].isDead && ++count >= 2) {
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private final void triggerAction() {
        // Starts the attack animation. In a player turn the acting unit's sprite plays
        // attackAction; other modes only change subState.
        subState = 4;
        int index = 0;
        switch (mode) {
            case 3:
                switch (unitOrder[currentUnit][0]) {
                    case 0:
                        index = tankUnits[unitOrder[currentUnit][1]].spriteIndex;
                        break;
                    case 1:
                        index = crew[unitOrder[currentUnit][1]].spriteIndex;
                        break;
                    default:
                        break;
                }
                sprites[index].setAction(attackAction);
                break;
            default:
                break;
        }
    }

    private final void endTurn() {
        // Restarts the acting side's bar: an enemy's timer in mode 2 or the unit's progress in
        // mode 3. mode 1 then starts the bars again.
        switch (mode) {
            case 2:
                enemyTimer[currentUnit] = 0;
                break;
            case 3:
                unitProgress[currentUnit] = 0;
                break;
            default:
                break;
        }
        resetTurnState();
        mode = 1;
    }

    private void resetTurnState() {
        // Rearms every per-action flag so that the next action spawns a fresh volley and plays its
        // animations from the start.
        muzzleSpriteIndex = -1;
        shotCounter = 0;
        volleyPending = true;
        shotFinished = false;
        firstFrame = true;
        idle = false;
        waitingForMove = true;
        shaking = false;
        weaponFiring = false;
        if (redSprite != null) {
            redSprite.setFrame(0);
        }
    }

    public final void callApi(ApiArgs from, String apiName) {
        // Scripts call in by name. Any other name is only logged.
        System.out.println(new StringBuffer().append("main callApi:").append(apiName).toString());
        // "returnState" puts back the scriptPause saved when control went to the script; "alterOffHP"
        // sets the HP-loss threshold checked in update().
        if (apiName.equals("returnState")) {
            scriptPause = savedState;
            return;
        }
        if (apiName.equals("alterOffHP")) {
            offlineHpThreshold = (short) from.readInt();
        }
    }

    // 战斗结算
    private void settleRewards() {
        // Victory needs every enemy dead or escaped. Escaped enemies give no money and no drops.
        boolean allGone = true;
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && !enemies[i].escaped) {
                allGone = false;
                break;
            }
        }
        if (allGone) {
            this.mode = 6;
            int earned = 0;
            popupLines = new String[20];
            ItemRecord.openRdTable();
            ItemRecord.openChTable();
            for (int k = 0; k < enemies.length; k++) {
                if (!enemies[k].escaped) {
                    // Money per enemy: reward plus reward times SmsNoteScreen.moneyMultiple
                    // percent, plus reward times moneyPercentBonus percent, plus moneyFlatBonus.
                    // Reward 100 with 50, 10 and 5 gives 165.
                    earned += enemies[k].reward + enemies[k].reward * SmsNoteScreen.moneyMultiple / 100 + enemies[k].reward * Actor.moneyPercentBonus / 100 + Actor.moneyFlatBonus;
                    Enemy enemy = enemies[k];
                    // Each enemy has two drop chances. Column 0 is the item id and column 1 the
                    // percent chance. The first drop is built as kind 0 and the second as kind 2.
                    int dropA = enemy.dropA[0];
                    if (DataReader.nextInt(0, 100) <= enemy.dropA[1] && dropA > 0) {
                        ItemRecord record = new ItemRecord(dropA);
                        record.kind = 0;
                        record.loadFromTable();
                        Actor.addToBag(record);
                        addPopupLine(new StringBuffer().append("获得:").append(record.itemName).toString());
                    }
                    int dropB = enemy.dropB[0];
                    if (DataReader.nextInt(0, 100) <= enemy.dropB[1] && dropB > 0) {
                        ItemRecord record = new ItemRecord(dropB);
                        record.kind = 2;
                        record.loadFromTable();
                        Actor.addToBag(record);
                        addPopupLine(new StringBuffer().append("获得:").append(record.itemName).toString());
                    }
                }
            }
            // Money already at the cap earns nothing and only shows the cap message.
            if (Actor.money >= 9999999) {
                addPopupLine("金钱已达上限");
            } else {
                // The reported amount is trimmed by any overshoot past 9999999 and the money is
                // capped there. For example, money 9999990 plus 20 reports 9.
                if ((Actor.money += earned) >= 9999999) {
                    earned -= Actor.money - 9999999;
                    Actor.money = 9999999;
                }
                addPopupLine(new StringBuffer().append("获得金钱: ").append(earned).toString());
            }
            ItemRecord.closeTable(0);
            ItemRecord.closeTable(1);
            return;
        }
        // Defeat goes to mode 8 when canUseSpecial is set, and to mode 7 otherwise.
        if (allHeroesDown()) {
            if (canUseSpecial) {
                mode = 8;
                return;
            }
            mode = 7;
        }
    }

    // 其余敌人全部倒下后解除首领保护
    private void unlockBoss() {
        // Once every non-boss enemy is dead or escaped, the boss loses its protection and can be
        // targeted.
        int alive = 0;
        int bossSlot = -1;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isBoss) {
                bossSlot = i;
            } else if (!enemies[i].dead && !enemies[i].escaped) {
                alive++;
            }
        }
        if (bossId >= 0 && alive == 0 && bossSlot >= 0) {
            enemies[bossSlot].isBoss = false;
        }
    }

    private boolean allHeroesDown() {
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    // A dead hero's paired mech takes over its slot when crew are allowed, so the
                    // battle is lost only after both are down.
                    if (tankUnits[unitOrder[i][1]].selectedIndex != -1 && tankUnits[unitOrder[i][1]].isDead && canOperateMech) {
                        // The paired crew member takes the slot and reuses its pool index; the old
                        // sprite is released.
                        int k = unitOrder[i][1];
                        int slot = tankUnits[k].spriteIndex;
                        boolean swapped = MapScene.assignTankToSoldier(k, tankUnits[k].selectedIndex, i);
                        unitOrder[i] = MapScene.orders[i];
                        if (swapped) {
                            sprites[slot].release();
                            sprites[slot] = null;
                            int l = unitOrder[i][1];
                            AnimSprite sprite = ResourceLoader.loadSprite(BattleMath.actorSkins[crew[l].typeId], BattleMath.actorScripts[crew[l].typeId]);
                            sprites[slot] = sprite;
                            crew[l].spriteIndex = slot;
                            unitType = 1;
                            selectedIndex = 0;
                            messageTimer = 8;
                            messageText = "机甲人(兽)已损坏";
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The battle is lost only when every remaining slot is dead after those replacements.
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (!tankUnits[unitOrder[i][1]].isDead) {
                        return false;
                    }
                    break;
                case 1:
                    if (!crew[unitOrder[i][1]].isDead) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void addPopupLine(String line) {
        // Lines go into the fixed 20-slot array in order.
        popupLines[popupCount] = line;
        popupCount++;
    }

    public final void startBomb(boolean flag) {
        // The special attack always enters mode 3. With flag set it opens subState 5 against all
        // enemies using shotMode 8 and one looping explosion, which updateBomb() then copies.
        mode = 3;
        skipResult = false;
        if (flag) {
            targetType = 1;
            shotMode = 8;
            explosionSprite = ResourceLoader.loadSprite("/battle/role/zhadan.sprite", "/battle/role/zhadan.png");
            explosionSprite.setAction(0);
            explosionSprite.setFrame(0);
            explosionSprite.setPosition(Display2.screenWidth / 4, (Display2.screenHeight << 2) / 8);
            explosionSprite.setLooping(true);
            animations = new Vector();
            animations.addElement(explosionSprite);
            subState = 5;
            targetIsEnemy = true;
        }
    }

    private void removeItem(int index, int kind) {
        // useTankItem and usePersonItem return false once an entry is used up; the entry is then
        // removed from both arrays.
        boolean keep = false;
        switch (kind) {
            case 0:
                keep = Actor.useTankItem(this.itemSlots[index]);
                break;
            case 1:
                keep = Actor.usePersonItem(this.itemSlots[index]);
                break;
            default:
                break;
        }
        if (!keep) {
            if (this.items.length <= 1) {
                this.items = null;
                this.itemSlots = null;
                return;
            }
            ItemRecord[] oldItems = this.items;
            int[] oldSlots = this.itemSlots;
            this.items = new ItemRecord[oldItems.length - 1];
            this.itemSlots = new int[oldSlots.length - 1];
            // The first or last entry is dropped with a single copy; a middle one needs a copy on
            // each side.
            if (index == 0) {
                System.arraycopy(oldItems, 1, this.items, 0, oldItems.length - 1);
                System.arraycopy(oldSlots, 1, this.itemSlots, 0, oldSlots.length - 1);
                return;
            }
            if (index == oldItems.length - 1) {
                System.arraycopy(oldItems, 0, this.items, 0, oldItems.length - 1);
                System.arraycopy(oldSlots, 0, this.itemSlots, 0, oldSlots.length - 1);
                return;
            }
            System.arraycopy(oldItems, 0, this.items, 0, index);
            System.arraycopy(oldItems, index + 1, this.items, index, oldItems.length - index - 1);
            System.arraycopy(oldSlots, 0, this.itemSlots, 0, index);
            System.arraycopy(oldSlots, index + 1, this.itemSlots, index, oldSlots.length - index - 1);
        }
    }

    private void useItemOn(Enemy enemy) {
        // Item value may carry a status effect: with a roll at or below the item's duration,
        // effectType is packed from bit 24 up. The enemy's damageReduction is added before
        // changeHp.
        ItemRecord record = items[pageRow + listTop];
        int value = record.getValue();
        if (DataReader.nextInt(0, 100) <= record.duration) {
            value |= record.effectType << 24;
        }
        enemy.changeHp(value + enemy.damageReduction, false);
    }

    private void setSpawnPattern(int effect, int variant) {
        // Called both to start a volley and again on impact. Clearing volleyPending means later
        // frames only update bullets.
        volleyPending = false;
        // The x offset is cleared on each call, while the other offsets keep whatever an earlier
        // pattern set.
        bulletsGone = false;
        offsetX = 0;
        // Simple patterns appear at once at the target (spawnMode 1). Some patterns first fly a
        // projectile (mode 0) or play a charge sprite (mode 2), and a second call with variant 1
        // switches them to the impact sprite.
        switch (effect) {
            case -1:
                spawnAction = 2;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 0:
                spawnAction = 2;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 1:
                spawnAction = 3;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 2:
                spawnAction = 7;
                spawnRepeat = 1;
                offsetY = -5;
                spawnMode = 1;
                spawnStyle = 1;
                return;
            case 3:
                spawnAction = 0;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 4:
                spawnAction = 0;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 5:
                spawnAction = 18;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 6:
                spawnAction = 15;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 1;
                return;
            case 7:
                spawnAction = 18;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 1;
                return;
            // Variant 0 fires an arc from the first hero slot, offset 10 px left and up,
            // travelling 10 px per frame to the left.
            case 8:
            case 9:
                if (variant == 0) {
                    spawnAction = 1;
                    spawnRepeat = 1;
                    velocityX = -10;
                    offsetX = -10;
                    offsetY = -10;
                    spawnMode = 0;
                    spawnStyle = 3; // 抛物线
                    spawnGroup = 2;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 2;
                    spawnMode = 1;
                }
                break;
            // Variant 0 drops four volleys of falling bullets scattered up to 50 px sideways and
            // up to 100 px above the screen.
            case 10:
                if (variant == 0) {
                    spawnAction = 10;
                    spawnRepeat = 4;
                    velocityX = 0;
                    velocityY = 5;
                    randomRangeX = 50;
                    randomRangeY = 100;
                    spawnMode = 0;
                    spawnStyle = 1;
                    spawnGroup = 0;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 2;
                    spawnMode = 1;
                    return;
                }
                break;
            case 11:
                if (variant == 0) {
                    spawnAction = 10;
                    spawnRepeat = 4;
                    velocityX = 0;
                    velocityY = 4;
                    randomRangeX = 50;
                    randomRangeY = 100;
                    spawnMode = 0;
                    spawnStyle = 1;
                    spawnGroup = 0;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 3;
                    spawnMode = 1;
                    return;
                }
                break;
            case 12:
                if (variant == 0) {
                    spawnAction = 10;
                    spawnRepeat = 4;
                    velocityX = 0;
                    velocityY = 4;
                    randomRangeX = 50;
                    randomRangeY = 100;
                    spawnMode = 0;
                    spawnStyle = 1;
                    spawnGroup = 0;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 12;
                    spawnMode = 1;
                    return;
                }
                break;
            case 13:
                spawnAction = 14;
                spawnRepeat = 1;
                offsetY = -8;
                randomRangeX = 10;
                randomRangeY = 5;
                spawnMode = 1;
                spawnStyle = 2;
                return;
            case 14:
                spawnAction = 13;
                spawnRepeat = 1;
                offsetY = -8;
                spawnMode = 1;
                spawnStyle = 1;
                return;
            case 15:
                if (variant == 0) {
                    spawnAction = 16;
                    spawnRepeat = 2;
                    velocityX = 0;
                    velocityY = 4;
                    randomRangeX = 50;
                    randomRangeY = 100;
                    spawnMode = 0;
                    spawnStyle = 1;
                    spawnGroup = 0;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 11;
                    spawnMode = 1;
                    return;
                }
                break;
            case 16:
                spawnAction = 6;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 17:
                // Variant 2 plays a charge sprite 25 px above the target; the impact action
                // follows when it finishes.
                if (variant == 2) {
                    spawnAction = 8;
                    spawnRepeat = 1;
                    offsetY = -25;
                    spawnMode = 2;
                    spawnStyle = 1;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 6;
                    spawnMode = 1;
                    return;
                }
                break;
            case 18:
                if (variant == 2) {
                    spawnAction = 8;
                    spawnRepeat = 1;
                    offsetY = -25;
                    spawnMode = 2;
                    spawnStyle = 1;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 2;
                    spawnMode = 1;
                    return;
                }
                break;
            case 19:
                spawnAction = 4;
                spawnRepeat = 1;
                randomRangeX = 20;
                randomRangeY = 10;
                spawnMode = 1;
                spawnStyle = 3;
                return;
            case 20:
                spawnAction = 5;
                spawnRepeat = 3;
                randomRangeX = 20;
                randomRangeY = 5;
                offsetY = -8;
                spawnMode = 1;
                spawnStyle = 2;
                return;
            case 21:
                spawnAction = 12;
                spawnRepeat = 1;
                spawnMode = 1;
                spawnStyle = 0;
                return;
            case 22:
                spawnAction = 15;
                spawnRepeat = 3;
                randomRangeX = 10;
                randomRangeY = 10;
                spawnMode = 1;
                spawnStyle = 3;
                return;
            case 23:
                if (variant == 2) {
                    spawnAction = 8;
                    spawnRepeat = 1;
                    offsetY = -25;
                    spawnMode = 2;
                    spawnStyle = 1;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 18;
                    spawnMode = 1;
                    return;
                }
                break;
            case 24:
                spawnAction = 2;
                spawnRepeat = 3;
                randomRangeX = 20;
                randomRangeY = 15;
                spawnMode = 1;
                spawnStyle = 3;
                return;
            case 25:
                if (variant == 2) {
                    spawnAction = 8;
                    spawnRepeat = 1;
                    offsetY = -25;
                    spawnMode = 2;
                    spawnStyle = 1;
                    return;
                }
                if (variant == 1) {
                    spawnAction = 18;
                    spawnMode = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static int getPatternVariant(int effect) {
        // Patterns 8, 10, 11, 12 and 15 start as projectiles (variant 0), and patterns 17, 18, 23
        // and 25 as charges (variant 2). All others return 0, which their cases ignore.
        int variant = 0;
        switch (effect) {
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                variant = 0;
                break;
            case 17:
            case 18:
            case 23:
            case 25:
                variant = 2;
                break;
            default:
                break;
        }
        return variant;
    }

    private void spawnBullets() {
        int[] xs = null;
        int[] ys = null;
        int[] allX = null;
        int[] allY = null;
        // Collects target points: a single target's position by index, or every valid target on
        // the chosen side, and creates one bullet per point.
        if (targetIsEnemy) {
            targetSide = 0;
        } else {
            targetSide = 1;
        }
        // Positions are looked up modulo the array length, so an index past the end wraps round.
        if (targetType == 0) {
            xs = new int[1];
            ys = new int[1];
            if (targetSide == 0) {
                xs[0] = enemyX[targetIndex % enemyX.length];
                ys[0] = enemyY[targetIndex % enemyY.length];
            } else if (targetSide == 1) {
                xs[0] = heroStartX[targetIndex % heroStartX.length];
                ys[0] = heroStartY[targetIndex % heroStartY.length];
            }
        } else if (targetType == 1) {
            // Enemy points skip dead, boss-protected and escaped enemies. Own-unit points skip
            // dead units and use the slot positions.
            int count = 0;
            if (targetSide == 0) {
                allX = new int[enemyX.length];
                allY = new int[enemyY.length];
                for (int j = 0; j < enemies.length; j++) {
                    if (!enemies[j].dead && !enemies[j].isBoss && !enemies[j].escaped) {
                        allX[count] = enemyX[j];
                        allY[count] = enemyY[j];
                        count++;
                    }
                }
            } else if (targetSide == 1) {
                allX = new int[heroStartX.length];
                allY = new int[heroStartY.length];
                for (int j = 0; j < unitOrder.length; j++) {
                    switch (unitOrder[j][0]) {
                        case 0:
                            if (!tankUnits[unitOrder[j][1]].isDead) {
                                allX[count] = heroStartX[j];
                                allY[count] = heroStartY[j];
                                count++;
                            }
                            break;
                        case 1:
                            if (!crew[unitOrder[j][1]].isDead) {
                                allX[count] = heroStartX[j];
                                allY[count] = heroStartY[j];
                                count++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            xs = new int[count];
            ys = new int[count];
            System.arraycopy(allX, 0, xs, 0, count);
            System.arraycopy(allY, 0, ys, 0, count);
        }

        for (int i = 0; i < xs.length; i++) {
            ScreenRegion region = new ScreenRegion(this, bulletSprite);
            // Projectiles (mode 0) start away from the target and fly toward it. Mode 1 appears at
            // once and counts as landed; mode 2 plays at the target before impact.
            if (spawnMode == 0) {
                switch (spawnStyle) {
                    case 1: { // 从上方落下
                        // Falling bullets start 10 px above the screen top, raised by a random
                        // amount up to randomRangeY, and shifted sideways by up to randomRangeX.
                        short startY = (short) (-10 + DataReader.nextInt(-randomRangeY, 0));
                        region.bitmap.setPosition(xs[i] + DataReader.nextInt(-randomRangeX, randomRangeX), startY);
                        region.setPosition((short) region.bitmap.getX(), (short) ys[i]);
                        break;
                    }
                    case 3: { // 抛物线
                        // An arc starts at the first hero slot plus the offsets. Its peak is
                        // halfway along in x and 100 px above the start. Example: a start at 194
                        // and an end at 48 give a peak x of 121.
                        int startX = heroStartX[0] + offsetX;
                        int startY = heroStartY[0] + offsetY;
                        int endX = xs[i];
                        int endY = ys[i];
                        region.bitmap.setPosition(startX, startY);
                        region.setPosition((short) endX, (short) endY);
                        int midX = Math.abs(startX - endX) / 2 + endX;
                        short peakY = (short) (startY - 100);
                        region.arcX = (short) midX;
                        region.arcY = peakY;
                        break;
                    }
                    default:
                        break;
                }
            } else if (spawnMode == 1) {
                // Instant bullets count as landed as soon as they appear.
                shotFinished = true;
                switch (spawnStyle) {
                    case 0: // 目标位置出现
                        region.bitmap.setPosition(xs[i], ys[i]);
                        break;
                    case 1: // 目标位置偏移出现
                        region.bitmap.setPosition(xs[i] + offsetX, ys[i] + offsetY);
                        break;
                    case 2:
                        region.bitmap.setPosition(xs[i] + DataReader.nextInt(-randomRangeX, randomRangeX), ys[i] + offsetY + DataReader.nextInt(0, randomRangeY));
                        break;
                    case 3: // 范围随机出现
                        region.bitmap.setPosition(xs[i] + DataReader.nextInt(-randomRangeX, randomRangeX), ys[i] + DataReader.nextInt(-randomRangeY, randomRangeY));
                        break;
                    default:
                        break;
                }
            } else if (spawnMode == 2) {
                switch (spawnStyle) {
                    case 0:
                        region.bitmap.setPosition(xs[i], ys[i]);
                        region.setPosition((short) xs[i], (short) ys[i]);
                        break;
                    case 1:
                        region.bitmap.setPosition(xs[i], ys[i] + offsetY);
                        region.setPosition((short) xs[i], (short) ys[i]);
                        break;
                    default:
                        break;
                }
            }
            // The bullet's stage and style are stored on the region so that updateBullets() can
            // move it and later switch it to impact.
            region.bitmap.setAction(spawnAction);
            // bulletStage holds the spawn mode and frameCount the style, which updateBullets()
            // reads back.
            region.bulletStage = spawnMode;
            region.frameCount = spawnStyle;
            // Each bullet keeps its own step, so the falling speed can grow per bullet.
            region.stepX = velocityX;
            region.stepY = velocityY;
            bullets.addElement(region);
        }
    }

    private void updateBullets() {
        for (int i = 0; i < bullets.size(); i++) {
            ScreenRegion region = (ScreenRegion) bullets.elementAt(i);
            // Impact-stage bullets are removed once their animation reaches the last frame.
            if (region.bulletStage == 1) {
                if (region.bitmap.getFrame() >= region.bitmap.getFrameCount() - 1) {
                    bullets.removeElementAt(i);
                }
            } else if (region.bulletStage == 0) {
                boolean reachedX = false;
                boolean reachedY = false;
                // Falling bullets speed up by 1 px per frame on each axis that started moving.
                if (region.frameCount == 1) {
                    region.bitmap.moveBy(region.stepX, region.stepY);
                    if (velocityX != 0) {
                        region.stepX = (short) (region.stepX + 1);
                    }
                    if (velocityY != 0) {
                        region.stepY = (short) (region.stepY + 1);
                    }
                } else if (region.frameCount == 3) {
                    // Arc bullets follow y = (x - arcX)^2 / 70 + arcY. With arcX 121 and arcY 31,
                    // a step to x = 184 gives 3969 / 70 = 56, so y is 87.
                    int x = region.bitmap.getX() + region.stepX;
                    int y = (x - region.arcX) * (x - region.arcX) / 70 + region.arcY;
                    region.bitmap.setPosition(x, y);
                }
                // spawnGroup 0 only needs the target y; spawnGroup 2 also needs the bullet to have
                // reached the target x from the right.
                if (spawnGroup != 0) {
                    if (spawnGroup == 2 && region.bitmap.getX() <= region.x) {
                        reachedX = true;
                    }
                } else {
                    reachedX = true;
                }
                if (spawnGroup == 0 || spawnGroup == 2) {
                    if (region.bitmap.getY() >= region.y) {
                        reachedY = true;
                    }
                }
                // On arrival the bullet switches to the impact sprite of the same pattern at the
                // exact target point, and falling bullets start the shake.
                if (reachedX && reachedY) {
                    shotFinished = true;
                    if (region.frameCount == 1) {
                        shaking = true;
                    }
                    setSpawnPattern(activeRange, 1);
                    region.bulletStage = spawnMode;
                    region.bitmap.setAction(spawnAction);
                    region.bitmap.setPosition(region.x, region.y);
                }
            } else if (region.bulletStage == 2 && region.bitmap.getFrame() >= region.bitmap.getFrameCount() - 1) {
                // A charge sprite that has finished turns into the impact sprite at the target.
                shotFinished = true;
                setSpawnPattern(activeRange, 1);
                region.bulletStage = spawnMode;
                region.bitmap.setAction(spawnAction);
                region.bitmap.setPosition(region.x, region.y);
            }
            region.bitmap.nextFrame();
        }
        // Extra volleys come every fourth call while more than one remains. spawnRepeat 4 gives
        // three extra volleys.
        if (spawnRepeat > 1 && spawnRepeatCounter++ > 2) {
            spawnBullets();
            spawnRepeatCounter = 0;
            spawnRepeat--;
        }
        // When only the last volley is left and a shot has landed, the effect is queued once;
        // spawnRepeat 0 keeps it from being queued again.
        if (spawnRepeat == 1 && shotFinished) {
            pendingAttack = true;
            spawnRepeat = 0;
        }
        // The action ends only when every bullet, including impacts, is gone.
        if (bullets.size() == 0) {
            bulletsGone = true;
        }
    }

    public final void unloadUnits() {
        // After the battle each unit that took part gets its HP restored and its sprite reset to
        // action 0; crew are unlocked first.
        for (int j = 0; j < unitOrder.length; j++) {
            switch (unitOrder[j][0]) {
                case 0:
                    tankUnits[unitOrder[j][1]].restoreHp();
                    sprites[tankUnits[unitOrder[j][1]].spriteIndex].setAction(0);
                    break;
                case 1:
                    crew[unitOrder[j][1]].unlock();
                    crew[unitOrder[j][1]].restoreHp();
                    sprites[crew[unitOrder[j][1]].spriteIndex].setAction(0);
                    break;
                default:
                    break;
            }
        }
        // Expects tankUnits to have at least as many entries as MapScene.actors.
        for (int i = 0; MapScene.actors != null && i < MapScene.actors.length; i++) {
            // Every tank unit on the map gets its HP restored as well, then the map scene
            // refreshes.
            tankUnits[i].restoreHp();
        }
        MapScene.refreshScene();
    }

    /**
     * Dead crew are released from the map. Living ones get their map shell sprite back, loaded
     * once, with their saved animation.
     */
    public final void restoreMechs() {
        int length = unitOrder.length;
        for (int k = 0; k < length; k++) {
            switch (unitOrder[k][0]) {
                case 1: {
                    int l = unitOrder[k][1];
                    // Dead crew get their map sprite reset through MapScene.
                    if (crew[l].isDead) {
                        MapScene.resetSoldierSprite(l);
                        break;
                    }
                    // The saved frame value becomes the action of the map sprite.
                    int anim = crew[l].frame;
                    int type = crew[l].typeId;
                    AnimSprite shell = crew[l].shellSprite;
                    // The shell sprite is loaded once and then reused in later battles.
                    if (shell == null) {
                        crew[l].shellSprite = ResourceLoader.loadSprite(BattleMath.actorDescriptions[type], BattleMath.actorLabels[type]);
                        shell = crew[l].shellSprite;
                    }
                    crew[l].animation = shell;
                    crew[l].animation.setAction(anim);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
