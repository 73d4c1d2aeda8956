package basic;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ApiArgs;
import unnamed.ApiListener;
import unnamed.BaseScreen;
import unnamed.BattleScene;
import unnamed.BoxState;
import unnamed.ConfigLoader;
import unnamed.Counters;
import unnamed.DialogBox;
import unnamed.Display2;
import unnamed.GraphicsUtil;
import unnamed.InputState;
import unnamed.IntroScene;
import unnamed.MainMenuScreen;
import unnamed.MapScene;
import unnamed.SaveManager;
import unnamed.ScriptList;
import unnamed.ScriptManager;
import unnamed.SmsNoteScreen;
import unnamed.SystemMenu;
import unnamed.Timer;
import unnamed.TransitionScreen;

/**
 * The MIDlet: starts the canvas, the game thread and the intro script, and switches between the
 * screens (onStateChange). State codes: 1001 intro, 1002 main menu, 1101 new game, 1201 map,
 * 1301 map change wipe, 1601 battle, 1701 system menu, 1901 purchases.
 */
public final class BeginMidlet extends MIDlet implements ApiListener, CommandListener {
    public static BeginMidlet instance;
    public static Display2 gameCanvas;
    /** The game loop runs while false; set while the game is hidden. */
    public static boolean suspended;
    /** Ends the game thread (together with suspended). */
    public static boolean quit;
    /** 0 fresh, 2 hidden since, 1 the continue dialog has been shown. */
    public static int started;
    /** Step 0..4 of advanceAction, shown by the loading bar while BaseScreen.state is 3. */
    public static int actionStep;
    public static String playerName;
    /** The map script waiting for the dialog on screen to close. */
    public static ApiArgs dialogScript;
    public static MapScene mapScene;
    public static SystemMenu systemMenu;

    public int currentState;
    public int previousState;
    /** A modal dialog: while set, it alone is drawn and takes the keys. */
    public BaseScreen sideDialog;
    public int shaking;

    public SmsNoteScreen smsScreen;
    public BattleScene battle;
    private IntroScene intro;
    private MainMenuScreen menu;
    private TextBox nameBox;
    private TransitionScreen transition;
    /** The door script waiting until the wipe covers the screen. */
    private ApiArgs transitionScript;
    /** The screen switch run step by step by advanceAction: 1 new game, 2 continue. */
    private static int pendingAction;
    private static int pendingSlot;
    /** destroyApp has run. */
    private boolean destroyed;

    static final String INTRO_SCRIPT = "/intro.s";
    static final String MENU_SCRIPT = "/menu.s";
    static final String NEW_GAME_SCRIPT = "/newgame.s";
    static final String DEFAULT_NAME = "\u58a8\u8a00";

    public static BeginMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp runs again after each pauseApp; a set instance means the setup below has
        // already run once.
        if (instance != null) {
            // Shown again after pauseApp. Setting the canvas that is already current would queue
            // its hideNotify after its showNotify and pause the game again, so it resumes directly.
            if (Display.getDisplay(this).getCurrent() == gameCanvas) {
                gameCanvas.resume();
            } else {
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
            return;
        }
        instance = this;
        gameCanvas = new Display2();
        Display.getDisplay(this).setCurrent(gameCanvas);
        Display2.screenWidth = gameCanvas.getWidth();
        Display2.screenHeight = gameCanvas.getHeight();
        // Bit i of InputState.keyMask is the key of keyActions[i]; index 0 is never matched.
        InputState.keyActions = new int[] {0, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, -6, -7};

        ScriptManager manager = ScriptManager.getInstance();
        manager.registerCallback(this, "midlet");
        manager.registerCallback(new ScriptList(), "list");
        manager.registerCallback(new BoxState(), "event");
        systemMenu = new SystemMenu();
        systemMenu.setMidlet(this);
        smsScreen = new SmsNoteScreen();
        smsScreen.setMidlet(this);
        manager.registerCallback(smsScreen, "note");
        SaveManager.loadBuyRecord();
        SmsNoteScreen.loadRecords();
        SmsNoteScreen.loadCPInfo();
        // The actor and tank tables (BattleMath) for new and saved games.
        BoxState.runScript("/role/actor.s");

        ConfigLoader config = new ConfigLoader();
        config.load("/tips.txt");
        // At least one slot, so a tips file with no entries still gives an array with an index 0.
        BaseScreen.tips = new String[Math.max(config.properties.size(), 1)];
        config.fillValues(BaseScreen.tips);

        intro = new IntroScene();
        intro.setMidlet(this);
        intro.setStage(1001);
        currentState = 1001;
        BaseScreen.state = 1;
        // runLabel runs the intro script on this thread up to its first pause, before the game
        // thread below starts.
        intro.listener = manager.createActor(INTRO_SCRIPT, intro);
        intro.listener.runLabel("main");
        gameCanvas.startThread();
    }

    protected void pauseApp() {
        Display2.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Set first, so exitGame, run later by the game thread, does not call notifyDestroyed
        // again.
        destroyed = true;
        // quit together with suspended ends the game thread; suspended alone only holds the loop.
        quit = true;
        suspended = true;
        Timer.stopMusic();
    }

    /**
     * The game thread's last step. When the phone itself has destroyed the MIDlet (destroyApp),
     * it must not notify again.
     */
    public void exitGame() {
        if (!destroyed) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * One step of the pending screen switch per frame while BaseScreen.state is 3; the last step
     * hands over to the map's own loading (state 0, with a tip).
     */
    public static void advanceAction(int progress) {
        BeginMidlet midlet = instance;
        // Steps 0 to 3 each end with actionStep++. The default step (4) returns without it and
        // sets state 0, so a switch takes five calls and advanceAction is not called again.
        switch (actionStep) {
            case 0:
                if (midlet.menu != null) {
                    midlet.menu.release(true);
                    midlet.menu = null;
                }
                Display2.clearLayers();
                break;
            case 1:
                Counters.resetState();
                // Play time is frameCounter + tickCount (a continued game sets tickCount below).
                Display2.frameCounter = 0;
                Display2.tickCount = 0;
                break;
            case 2:
                // A second game in the same run: drop the last game's party, map lists and boxes.
                MapScene.clearSteps();
                MapScene.reset();
                BoxState.reset();
                mapScene = new MapScene();
                mapScene.setMidlet(midlet);
                mapScene.setStage(1201);
                ScriptManager.getInstance().registerCallback(mapScene, "map");
                // Below the map: shows it once its loading is over (the loading hides it).
                Display2.pushLayer(new MapShower());
                Display2.pushLayer(mapScene);
                break;
            case 3:
                if (pendingAction == 2) {
                    // A slot's save record is named by appending the slot, e.g. slot 2 reads
                    // "jb2_game2".
                    new SaveManager().loadGame("jb2_game" + pendingSlot);
                    SaveManager.loadChip(pendingSlot);
                    // The stored play time goes into tickCount, so a continued game counts on from
                    // it.
                    Display2.tickCount = SaveManager.loadTime((byte) pendingSlot);
                } else {
                    // The new game script's API calls without a module go to this MIDlet's
                    // callApi.
                    ScriptManager.getInstance().createActor(NEW_GAME_SCRIPT, midlet).runLabel("main");
                }
                break;
            default:
                midlet.previousState = midlet.currentState;
                midlet.currentState = 1201;
                pendingAction = 0;
                mapScene.tipPending = true;
                BaseScreen.state = 0;
                return;
        }
        actionStep++;
    }

    /**
     * The screen switches. a is the target state; b and c depend on it.
     */
    public void onStateChange(int a, int b, int c, Object o) {
        switch (a) {
            case 1001:
                // The intro's animation reached its last frame: the intro script goes on.
                return;
            // Every branch returns without the shared end below: openMenu records its own state
            // change, and the other choices stay on 1002.
            case 1002:
                // Only the first 1002 comes from the intro; later ones are choices on the menu, b
                // being the chosen index.
                if (currentState == 1001) {
                    openMenu();
                } else if (menu.state == 1) {
                    askName();
                } else if (b == MainMenuScreen.continueIndex) {
                    systemMenu.openLoad();
                } else if (b == MainMenuScreen.volumeIndex) {
                    toggleMusic();
                } else {
                    // New game: the "use the default name?" prompt.
                    menu.state = 1;
                }
                return;
            case 1101:
                // A new game ("New Game") or a saved game (slot b, from the load page, c == 1701).
                pendingAction = c == 1701 ? 2 : 1;
                pendingSlot = b;
                previousState = currentState;
                currentState = 1101;
                actionStep = 0;
                // State 3 makes the following frames run advanceAction from step 0.
                BaseScreen.state = 3;
                return;
            case 1201:
                toMap(b, c);
                break;
            case 1301:
                // b 1: the wipe covers the screen. b 2: the wipe has opened again and its layer
                // goes. A second b 1 finds no script and does nothing.
                if (b == 1 && transitionScript != null) {
                    // Covered: the door script loads the other map.
                    ApiArgs script = transitionScript;
                    transitionScript = null;
                    script.setRunning(true);
                } else if (b == 2) {
                    Display2.removeLayer(transition);
                    transition = null;
                    Display2.loading = false;
                }
                return;
            case 1601:
                if (b == 1901) {
                    // Back from the purchase screen (revive or special offer).
                    Display2.removeLayer(smsScreen);
                    battle.canUpdate = true;
                    battle.takesInput = true;
                    // c is the purchase result; any other c only gives the battle its updates and
                    // keys back.
                    switch (c) {
                        case 0:
                            battle.mode = 7;
                            break;
                        case 1:
                            // Every actor and soldier gets its HP back.
                            for (int i = 0; i < MapScene.actors.length; i++) {
                                MapScene.actors[i].restoreHp();
                            }
                            for (int i = 0; i < MapScene.soldiers.length; i++) {
                                MapScene.soldiers[i].restoreHp();
                            }
                            battle.mode = 1;
                            break;
                        case 2:
                            battle.startBomb(true);
                            break;
                        case 3:
                            battle.startBomb(false);
                            break;
                        default:
                            break;
                    }
                } else {
                    // An encounter on the map: the battle loads with a tip, the map waits below.
                    if (battle == null) {
                        battle = new BattleScene();
                        battle.setMidlet(this);
                        battle.setStage(1601);
                        ScriptManager.getInstance().registerCallback(battle, "battle");
                    }
                    // Both flags are turned back on by toMap with c == 1601.
                    mapScene.canUpdate = false;
                    mapScene.active = false;
                    battle.reset();
                    battle.tipPending = true;
                    Display2.pushLayer(battle);
                }
                break;
            case 1701:
                if (b == 1901) {
                    Display2.removeLayer(smsScreen);
                } else {
                    systemMenu.open();
                }
                break;
            case 1901:
                smsScreen.initImages();
                if (b == 0) {
                    smsScreen.enter();
                } else if (b == 1601) {
                    smsScreen.selectAndReturn((short) 0, (byte) (c == 0 ? 10 : 13));
                } else {
                    smsScreen.selectAndReturn((short) 0, (byte) b);
                }
                break;
            default:
                return;
        }
        // The key that asked for the switch must not act on the new screen.
        InputState.keyMask = 0;
        previousState = currentState;
        currentState = a;
    }

    /** Back to the map from a dialog, the purchase screen or the system menu. */
    private void toMap(int b, int c) {
        // c == 1601 is the only case that tears the battle down; each other case removes one
        // layer.
        if (c == 1601) {
            // After victory, defeat or flight.
            battle.unloadUnits();
            battle.restoreMechs();
            battle.release();
            Display2.removeLayer(battle);
            mapScene.active = true;
            mapScene.canUpdate = true;
            BaseScreen.state = 1;
        } else if (currentState == 1901) {
            Display2.removeLayer(smsScreen);
        } else if (c == 1701) {
            Display2.removeLayer(systemMenu);
        } else if (Display2.topLayer() instanceof DialogBox) {
            // The dialog on the map has ended: the waiting map script goes on.
            Display2.removeLayer(Display2.topLayer());
            DialogBox.isTalking = false;
            DialogBox.frameInterval = 0;
            DialogBox.frameCounter = 0;
            DialogBox.showingMoney = false;
            if (dialogScript != null) {
                // Taken and cleared before resuming, so each dialog resumes its script once;
                // setRunning only sets a flag and the script goes on in a later update.
                ApiArgs script = dialogScript;
                dialogScript = null;
                script.setRunning(true);
            }
        }
    }

    /** Intro finished: the main menu and its script. */
    private void openMenu() {
        Display2.removeLayer(intro);
        intro = null;
        // The intro's static fields are cleared too; they would otherwise keep their images after
        // the intro layer is gone.
        IntroScene.startImage = null;
        IntroScene.logoImage1 = null;
        IntroScene.logoImage2 = null;
        IntroScene.logoImage3 = null;
        IntroScene.sprite = null;
        menu = new MainMenuScreen();
        menu.setMidlet(this);
        menu.setStage(1002);
        Display2.pushLayer(menu);
        previousState = currentState;
        currentState = 1002;
        menu.loadScript(MENU_SCRIPT);
    }

    private void toggleMusic() {
        if (Display2.musicEnabled) {
            // The music requested at this moment is kept, so turning music on again requests it.
            Display2.lastMusic = Display2.pendingMusic;
            Display2.musicEnabled = false;
            Timer.stopMusic();
        } else {
            Display2.turnMusicOn();
            Display2.requestMusic(Display2.lastMusic);
        }
    }

    /** "No" to the default name: the player types one. */
    private void askName() {
        // The box starts with the default name and takes at most 8 characters.
        nameBox = new TextBox("\u8bf7\u8f93\u5165\u540d\u5b57", DEFAULT_NAME, 8, TextField.ANY);
        nameBox.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        nameBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    /** The name box's OK: that name (or the default when empty) starts the new game. */
    public void commandAction(Command command, Displayable displayable) {
        // The name box carries the only command, so any command here is its OK.
        String name = nameBox.getString().trim();
        // A name of spaces only counts as empty and gives DEFAULT_NAME.
        playerName = name.length() > 0 ? name : DEFAULT_NAME;
        nameBox = null;
        // c 0 makes 1101 a new game; the "New Game" object is not read there.
        onStateChange(1101, 0, 0, "New Game");
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * A modal dialog. kind 1: "press OK to continue" after the game was shown again; kind 0: the
     * map's choice (choice = true: options separated by ',').
     */
    public void showDialog(String text, boolean choice, int kind) {
        sideDialog = new SideDialog(this, text, choice, kind);
        BaseScreen.state = 1;
    }

    /** Closes the modal dialog; answer is the chosen option. */
    void closeDialog(int kind, int answer) {
        sideDialog = null;
        // Cleared so the confirming key does not act on the screen below.
        InputState.keyMask = 0;
        if (kind == 1) {
            // Kind 1 returns to the state saved in stateBeforeDialog, unfreezes the game and
            // requests the music again.
            BaseScreen.state = BaseScreen.stateBeforeDialog;
            Display2.frozen = false;
            Display2.requestMusic(Display2.lastMusic);
        } else if (mapScene != null) {
            mapScene.takesInput = true;
            mapScene.onSelect(answer);
        }
    }

    /**
     * Shows text in a dialog box over the map; when it ends (onStateChange(1201, id, 0)) the
     * waiting dialogScript goes on. DialogBox's statics (isTalking, frameInterval, alignMode) set
     * before pick the timing and place.
     */
    public void showDialogText(String text) {
        DialogBox box = new DialogBox();
        box.setMidlet(this);
        box.setMessageId(DialogBox.activeDialogId);
        // Three rows of fontWidth + 3, plus 8. With fontWidth 12: 15 * 3 + 8 = 53, placed 10 above
        // the bottom, so y = 320 - 53 - 10 = 257 on a 320 high screen.
        int height = (Display2.fontWidth + 3) * 3 + 8;
        box.setLayout(0, Display2.screenHeight - height - 10, height);
        box.setText(text);
        box.delayFrames = 5; // a key still held from walking into the speaker does not turn the page
        Display2.pushLayer(box);
    }

    /**
     * Module "midlet": the map change wipe (transition, then transitionEnd once the new map is
     * set up). Other names (the map timer's script, Display2) go to the map.
     */
    public void callApi(ApiArgs args, String name) {
        if (name.equals("transition")) {
            // The screen is wiped black; the door script waits until it is covered.
            transition = new TransitionScreen();
            transition.setMidlet(this);
            transition.setStage(1301);
            transition.mode = 0;
            transition.wipePhase = 1;
            // setRunning(false) inside the call stops run's loop right after this API; the script
            // goes on when onStateChange(1301, 1) reports the screen covered.
            transitionScript = args;
            args.setRunning(false);
            Display2.pushLayer(transition);
            return;
        }
        if (name.equals("transitionEnd")) {
            // The new map is set up: the wipe opens again.
            if (transition != null) {
                transition.wipePhase = 2;
            }
            return;
        }
        // Without a map the call is dropped.
        if (MapScene.instance != null) {
            MapScene.instance.callApi(args, name);
        }
    }

    /**
     * An unseen layer below a new map: once the loading is over it shows the map, drops the
     * "loading" box (raised by the map script's clearMemory) and goes.
     */
    private static final class MapShower extends BaseScreen {
        MapShower() {
            active = false;
        }

        public void initialize() {
        }

        public void render(Graphics g) {
        }

        public void update() {
            mapScene.active = true;
            Display2.loading = false;
            // It removes itself in its first update, so it acts only once.
            Display2.removeLayer(this);
        }

        public void dispose() {
        }
    }

    /** The modal dialog: framed text with OK, or two options. */
    private static final class SideDialog extends BaseScreen {
        private final BeginMidlet owner;
        private final String text;
        private final String[] options;
        private final int kind;
        private int selected;

        SideDialog(BeginMidlet owner, String text, boolean choice, int kind) {
            this.owner = owner;
            this.kind = kind;
            // Only the first comma splits: "A,B,C" gives "A" and "B,C". A choice with no comma
            // falls back to the text with a single OK.
            int comma = text.indexOf(',');
            if (choice && comma >= 0) {
                this.text = null;
                this.options = new String[] {text.substring(0, comma), text.substring(comma + 1)};
            } else {
                this.text = text;
                this.options = new String[] {"\u786e\u5b9a"};
            }
        }

        public void initialize() {
        }

        public void render(Graphics g) {
            int rowHeight = Counters.font.getHeight() + 6;
            int rows = options.length + (text != null ? 1 : 0);
            // With font height 16, rowHeight is 22; two options and no text give h = 2 * 22 + 20 =
            // 64, centred vertically, 20 in from each side.
            int h = rows * rowHeight + 20;
            int w = Display2.screenWidth - 40;
            int x = 20;
            int y = (Display2.screenHeight - h) / 2;
            GraphicsUtil.drawPanel(g, GraphicsUtil.cueFrameImage, x, y, w, h, true, GraphicsUtil.panelFillColor);
            g.setFont(Counters.font);
            int rowY = y + 10;
            if (text != null) {
                g.setColor(0xffffff);
                g.drawString(text, Display2.screenWidth / 2, rowY + 3, Graphics.HCENTER | Graphics.TOP);
                rowY += rowHeight;
            }
            for (int i = 0; i < options.length; i++) {
                if (i == selected) {
                    GraphicsUtil.drawHighlight(g, x + 10, rowY, w - 20, rowHeight, GraphicsUtil.highlightColor);
                    g.setColor(0xffe400);
                } else {
                    g.setColor(0xffffff);
                }
                g.drawString(options[i], Display2.screenWidth / 2, rowY + 3, Graphics.HCENTER | Graphics.TOP);
                rowY += rowHeight;
            }
        }

        public void update() {
        }

        /** Keys: UP/DOWN choose, FIRE/5/left soft key confirm. */
        public void dispose() {
            // Both key groups step to the next option, wrapping: 0, 1, 0 with two options, while a
            // single OK stays at 0. The mask is cleared so one press moves once.
            if (InputState.isPressed(0x2008) || InputState.isPressed(0x4200)) {
                selected = (selected + 1) % options.length;
                InputState.keyMask = 0;
            } else if (InputState.isPressed(0x60040)) {
                owner.closeDialog(kind, selected);
            }
        }
    }
}
