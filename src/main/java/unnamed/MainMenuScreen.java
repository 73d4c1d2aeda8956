/*
 * Runs the main menu as a small state machine held in state: render draws the current state each
 * frame, and dispose reads the key state and moves between states. Before the menu is usable,
 * loadScript creates a script actor and runs its "init" label. That script's API calls reach
 * callApi, which loads the cover, button sprite and option images and records which option index
 * does what. The "initEnd" call then sets endReady. The option indices and the text renderer are
 * static and shared across instances, and instance points at the latest constructed screen until
 * release clears it.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen implements ApiListener {

    public static MainMenuScreen instance;
    private Image background;
    private Image anyStartImage;
    private Image selectButtonBackground;
    private Image logoImage;
    /**
     * Choice in the two-option dialog of state 1: always 0 or 1, toggled by dispose and used by
     * render to place the highlight row.
     */
    private byte selectedIndex;
    private AnimSprite selectButton;
    private AnimSprite frameSprite;
    /**
     * Option indices set by the script's register calls and compared with selectedWord when a menu
     * choice is confirmed. They are static, so they keep their values across screens, and any
     * index never registered stays 0.
     */
    private static byte newGameIndex;
    public static byte continueIndex;
    public static byte volumeIndex;
    private static byte aboutIndex;
    private static byte helpIndex;
    private static byte moreGameIndex;
    private static byte exitIndex;
    private static byte qqForumIndex;
    private static byte qqRankIndex;
    private ApiArgs scriptContext;
    private static TextRenderer textRenderer;
    private String synopsisText;
    private static short textHeight;
    private static short scrollOffset;
    private static short textTotalHeight;
    /**
     * Frame counters for the blinking scroll arrows in state 3; both are reset by the "synopsis"
     * call.
     */
    private short arrowTickUp;
    private short arrowTickDown;
    /**
     * Text handed on when the game quits with Display2.openUrlOnExit set; it is filled from
     * exitUrl or moreGamesUrl.
     */
    public static String pendingText;
    private String exitUrl;
    private String moreGamesUrl;
    /**
     * Set by the "endGame" call; when true, confirming exit in state 5 leads to the state 4 prompt
     * instead of quitting at once.
     */
    private boolean askMoreOnExit = false;
    /**
     * False until the script's "initEnd" call, and while false render draws only a plain message
     * on black. Both choices of state 1 clear it again when they hand off.
     */
    public boolean endReady = false;
    private Image currentWordImage;
    /**
     * Counts state 2 frames for the blinking prompt; dispose accepts the start key only once it is
     * at least 5.
     */
    private int frameCounter = 0;
    private Image[] wordImages;
    /**
     * Index into wordImages of the highlighted option; it wraps at both ends in state 0.
     */
    private int selectedWord;
    public boolean needRedraw;
    /**
     * Mode read by both render and dispose: 2 start prompt, 0 option carousel, 1 two-choice
     * dialog, 3 scrolling text, 6 scrolls without drawing, 5 exit confirmation, 4 confirmation
     * before quitting with a pending text; 7 and 8 draw nothing and ignore input.
     */
    public byte state;
    /**
     * Set to 5 when exit is accepted in state 5, so that the state 4 prompt treats its choices as
     * exiting: it uses exitUrl, and declining still quits.
     */
    private byte subState;
    /**
     * Alpha of the black overlay that fades out over the background; it drops by 20 on each
     * redrawn frame until it is 20 or less.
     */
    private int fadeAlpha = 0xff;
    private boolean fadeDone;

    /**
     * Loads the shared UI images into GraphicsUtil statics. It allocates a four-slot arrow array
     * only if none exists, but reloads every arrow image on each construction. It then starts in
     * state 2 and registers itself as instance.
     */
    public MainMenuScreen() {
        super();
        screenType = 1;
        state = 2;
        needRedraw = true;
        fadeDone = false;
        GraphicsUtil.cueFrameImage = ResourceLoader.loadImage(null, "/ui/cueFrame.png");
        GraphicsUtil.yellowButtonImage = ResourceLoader.loadImage(null, "/ui/yellowB.png");
        if(GraphicsUtil.arrowImages == null) {
            GraphicsUtil.arrowImages = new Image[4];
        }
        for(int i1 = 0; i1 < GraphicsUtil.arrowImages.length; i1++) {
            GraphicsUtil.arrowImages[i1] = ResourceLoader.loadImage(null, (new StringBuffer()).append("/ui/arrow").append(i1).append(".png").toString());
        }

        GraphicsUtil.selectorBackImage = ResourceLoader.loadImage(null, "/ui/selorback.png");
        instance = this;
    }
    /**
     * The value is not range-checked, so it must be a valid index into wordImages before render
     * runs in state 0.
     */
    public final void setSelectedWord(int i1) {
        selectedWord = i1;
        needRedraw = true;
        return;
    }
    /**
     * Draws one frame: the loading message, then the background with its fade, then the drawing
     * for the current state.
     */
    @Override
    public final void render(Graphics graphics) {
        // Until the script has sent "initEnd", only a centered message on black is drawn and
        // nothing else runs.
        if(!endReady) {
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.setColor(0xffff);
            graphics.drawString("\u8f7d\u5165\u4E2D ...", Display2.screenWidth / 2, Display2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if(needRedraw) {
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            if(frameSprite != null) {
                frameSprite.draw(graphics, 0, 0);
                frameSprite.nextFrame();
            }
            // With fadeAlpha starting at 255, the overlay is drawn at 255, 235, ..., 35. That is
            // twelve frames, each returning before the state drawing. The next frame finds 15 and
            // sets fadeDone.
            if(fadeAlpha > 20) {
                Image fadeImg = GraphicsUtil.createFadeImage(Display2.screenWidth, Display2.screenHeight, 0, fadeAlpha);
                fadeAlpha -= 20;
                graphics.drawImage(fadeImg, 0, 0, 0);
                return;
            }
            fadeDone = true;
        }
        switch(state) {
            case 2: // '\002'
                // Blinks the prompt: visible on 3 of every 5 frames (frameCounter mod 5 equal to 2, 3
                // or 4).
                if(frameCounter++ % 5 > 1) {
                    graphics.drawImage(anyStartImage, Display2.screenWidth / 2, Display2.screenHeight - 26, Graphics.BOTTOM | Graphics.HCENTER);
                }
                needRedraw = true;
                return;

            case 0: // '\0'
                // The image is picked here on every frame, so a selectedWord changed by dispose
                // shows on the next frame.
                currentWordImage = wordImages[selectedWord];
                selectButton.draw(graphics, Display2.screenWidth / 2, Display2.screenHeight - 24);
                graphics.drawImage(currentWordImage, Display2.screenWidth / 2, Display2.screenHeight - 23, Graphics.BOTTOM | Graphics.HCENTER);
                // dispose starts action 1 or 2 on each move; once such an action reaches its last
                // frame, the sprite returns to action 0, frame 0.
                if(selectButton.getAction() != 0 && selectButton.getFrame() >= selectButton.getFrameCount() - 1) {
                    selectButton.setAction(0);
                    selectButton.setFrame(0);
                }
                selectButton.nextFrame();
                graphics.setColor(0xff);
                return;

            // Full black screen with a centered message and labels in the bottom-left and
            // bottom-right corners; state 4 below uses the same layout.
            case 5: // '\005'
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.setColor(0xffff);
                graphics.drawString("\u662F\u5426\u786E\u5B9A\u9000\u51FA\u6E38\u620F", Display2.screenWidth / 2, Display2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u786E\u5B9A", 3, Display2.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u8FD4\u56DE", Display2.screenWidth - 3, Display2.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 4: // '\004'
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.setColor(0xffff);
                graphics.drawString("\u662F\u5426\u8FDB\u5165\u66F4\u591A\u6E38\u620F", Display2.screenWidth / 2, Display2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u662F", 3, Display2.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u5426", Display2.screenWidth - 3, Display2.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 3: // '\003'
                // The panel fills the screen, and the text is drawn at a 20-pixel margin, matching
                // the width and height that layoutText subtracted, starting at scrollOffset.
                GraphicsUtil.drawPanel(graphics, GraphicsUtil.cueFrameImage, 0, 0, Display2.screenWidth, Display2.screenHeight, true, GraphicsUtil.panelFillColor);
                GraphicsUtil.drawBorder(graphics, 0, 0, Display2.screenWidth, Display2.screenHeight, false, true);
                textRenderer.draw(graphics, 20, 20, scrollOffset);
                Graphics graphics1 = graphics;
                MainMenuScreen menuScreen1 = this;
                // Each arrow shows only while more text lies in its direction, with the same
                // 3-of-5 blink as the start prompt.
                if(scrollOffset > 0 && menuScreen1.arrowTickUp % 5 > 1) {
                    graphics1.drawImage(GraphicsUtil.arrowImages[0], Display2.screenWidth / 2, 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(scrollOffset + textHeight < textTotalHeight && menuScreen1.arrowTickDown % 5 > 1) {
                    graphics1.drawImage(GraphicsUtil.arrowImages[1], Display2.screenWidth / 2, Display2.screenHeight - 8, Graphics.VCENTER | Graphics.HCENTER);
                }
                menuScreen1.arrowTickUp++;
                menuScreen1.arrowTickDown++;
                return;

            // State 6 draws nothing, but dispose still scrolls the text while in it.
            case 6: // '\006'
            case 7: // '\007'
                return;

            case 8: // '\b'
                return;

            case 1: // '\001'
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                String as[] = {
                    "\u662F", "\u5426"
                };
                // The box is as wide as a fixed sample string and is centered on the screen.
                int stringWidth = Counters.font.stringWidth("\u662F\u662F\u5426\u4F7F\u7528\u9ED8\u8BA4\u540D\u5B57\u5426");
                // Shift binds looser than plus, so this is 5 + 4 * (fontHeight + 4), giving four
                // rows; for example, font height 12 gives 69 pixels.
                int boxHeight = 5 + (Counters.font.getHeight() + 4 << 2);
                int boxX = Display2.screenWidth - stringWidth >> 1;
                int boxY = Display2.screenHeight - boxHeight >> 1;
                GraphicsUtil.drawPanel(graphics, GraphicsUtil.cueFrameImage, boxX, boxY, stringWidth, boxHeight, true, GraphicsUtil.panelFillColor);
                graphics.setColor(3664666);
                // Row 0 holds the title, indented by one character width; row 1 holds the same
                // string that choice 0 stores as BeginMidlet.playerName; rows 2 and 3 hold the two
                // choices.
                graphics.drawString("\u662F\u5426\u4F7F\u7528\u9ED8\u8BA4\u540D\u5B57", boxX + Counters.font.stringWidth("\u662F"), boxY + 4, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("\u58A8\u8A00", Display2.screenWidth >> 1, boxY + (Counters.font.getHeight() + 4) + 2, Graphics.TOP | Graphics.HCENTER);
                for(int i2 = 0; i2 < as.length; i2++) {
                    if(i2 == selectedIndex) {
                        // The highlight covers row 2 + selectedIndex, inset 8 pixels on each side.
                        GraphicsUtil.drawHighlight(graphics, boxX + 8, boxY + (Counters.font.getHeight() + 4) * (2 + selectedIndex), stringWidth - 16, Counters.font.getHeight() + 4, GraphicsUtil.highlightColor);
                        graphics.setColor(0xffe400);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(as[i2], Display2.screenWidth >> 1, boxY + (Counters.font.getHeight() + 4) * (i2 + 2) + 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            default:
                break;
            }
    }
    @Override
    public final void initialize() {
    }
    /**
     * Handles key input for the current state once per call; a keyMask of 0 or 1 is ignored
     * outright.
     */
    @Override
    public final void dispose() {
        if(InputState.keyMask == 0 || InputState.keyMask == 1) {
            return;
        }
        switch(state) {
            case 2: // '\002'
                // The start key counts only after at least 5 state 2 frames, and frameCounter is
                // then reset for the carousel.
                if(frameCounter >= 5 && InputState.isPressed(0x20040)) {
                    state = 0;
                    needRedraw = true;
                    frameCounter = 0;
                }
                return;

            case 0: // '\0'
                MainMenuScreen menuScreen = this;

                // 0x10080 advances selectedWord and 0x8020 moves it back, each wrapping; with 4
                // options, 3 goes to 0 and 0 goes to 3. The button sprite plays action 2 or 1 from
                // frame 0.
                if(InputState.isPressed(0x10080)) {
                    if(menuScreen.selectedWord < menuScreen.wordImages.length - 1) {
                        menuScreen.selectedWord++;
                    } else {
                        menuScreen.selectedWord = 0;
                    }
                    menuScreen.needRedraw = true;
                    menuScreen.selectButton.setAction(2);
                    menuScreen.selectButton.setFrame(0);
                    return;
                }
                if(InputState.isPressed(0x8020)) {
                    if(menuScreen.selectedWord > 0) {
                        menuScreen.selectedWord--;
                    } else {
                        menuScreen.selectedWord = menuScreen.wordImages.length - 1;
                    }
                    menuScreen.needRedraw = true;
                    menuScreen.selectButton.setAction(1);
                    menuScreen.selectButton.setFrame(0);
                    return;
                }
                // The choice is compared with the registered indices in this order and the first
                // match acts, so if two indices share a value (unregistered ones are 0) the
                // earlier check wins. New game, continue and volume pass this screen's stage and
                // the index to the midlet.
                if(InputState.isPressed(0x20040)) {
                    if(menuScreen.selectedWord == newGameIndex) {
                        menuScreen.midlet.onStateChange(menuScreen.stage, menuScreen.selectedWord, 0, null);
                        return;
                    }
                    if(menuScreen.selectedWord == continueIndex) {
                        menuScreen.midlet.onStateChange(menuScreen.stage, menuScreen.selectedWord, 0, null);
                        return;
                    }
                    if(menuScreen.selectedWord == exitIndex) {
                        menuScreen.state = 5;
                        return;
                    }
                    if(menuScreen.selectedWord == aboutIndex) {
                        scriptContext.runLabel("About");
                        return;
                    }
                    if(menuScreen.selectedWord == helpIndex) {
                        scriptContext.runLabel("help");
                        return;
                    }
                    if(menuScreen.selectedWord == moreGameIndex) {
                        scriptContext.runLabel("moreGame");
                        return;
                    }
                    if(menuScreen.selectedWord == volumeIndex) {
                        menuScreen.midlet.onStateChange(menuScreen.stage, menuScreen.selectedWord, 0, null);
                        return;
                    }
                }
                break;

            case 4: // '\004'
                MainMenuScreen menuScreen1 = this;
                if(InputState.isPressed(0x40000)) {
                    // When reached from the exit confirmation, accepting hands on exitUrl and
                    // declining quits anyway. Otherwise accepting hands on moreGamesUrl and
                    // declining returns to the menu.
                    if(menuScreen1.subState == 5) {
                        pendingText = menuScreen1.exitUrl;
                    } else {
                       pendingText = menuScreen1.moreGamesUrl;
                    }
                    quitGame();
                    Display2.openUrlOnExit = true;
                    return;
                }
                if(InputState.isPressed(0x80000)) {
                    if(menuScreen1.subState == 5) {
                        quitGame();
                        return;
                    } else {
                        menuScreen1.returnToMenu();
                    }
                    return;
                }
                break;

            case 5: // '\005'
                MainMenuScreen menuScreen2 = this;
                // subState is set before either path, so a following state 4 prompt treats its
                // choices as exiting.
                if(InputState.isPressed(0x40000)) {
                    menuScreen2.subState = 5;
                    if(menuScreen2.askMoreOnExit) {
                        menuScreen2.state = 4;
                    } else {
                        quitGame();
                    }
                    return;
                }
                if(InputState.isPressed(0x80000)) {
                    menuScreen2.returnToMenu();
                }
                return;

            case 3: // '\003'
            case 6: // '\006'
                MainMenuScreen menuScreen3 = this;
                if(InputState.isPressed(0x80000)) {
                    menuScreen3.returnToMenu();
                    return;
                }
                // 0x2008 lowers scrollOffset and 0x4200 raises it, within 0 to textTotalHeight -
                // textHeight; for example, textHeight 8 and textTotalHeight 12 allow offsets 0 to
                // 4. Any other key clears keyMask.
                if(InputState.isPressed(0x2008)) {
                    if(scrollOffset > 0) {
                        scrollOffset--;
                        return;
                    }
                } else if(InputState.isPressed(0x4200)) {
                    if(scrollOffset + textHeight < textTotalHeight) {
                        scrollOffset++;
                        return;
                    }
                } else {
                    InputState.keyMask = 0;
                }
                return;

            case 7: // '\007'
                return;

            case 8: // '\b'
                return;

            case 1: // '\001'
                MainMenuScreen menuScreen4 = this;
                // Either key flips between the only two choices.
                if(InputState.isPressed(0x4200) || InputState.isPressed(0x2008)) {
                    menuScreen4.selectedIndex = menuScreen4.selectedIndex != 0 ? (byte)0 : 1;
                    return;
                }
                // Choice 0 stores the fixed name and starts stage 1101 with "New Game", while
                // choice 1 passes this screen's stage and selectedWord as the menu does. Both
                // clear endReady, so render falls back to the plain message.
                if(InputState.isPressed(0x60040)) {
                    switch(menuScreen4.selectedIndex) {
                    case 0: // '\0'
                        BeginMidlet.playerName = "\u58A8\u8A00";
                        menuScreen4.midlet.onStateChange(1101, 0, 0, "New Game");
                        menuScreen4.endReady = false;
                        return;

                    case 1: // '\001'
                        menuScreen4.midlet.onStateChange(menuScreen4.stage, menuScreen4.selectedWord, 0, null);
                        menuScreen4.endReady = false;
                        return;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Shared by the back paths of states 3 to 6; selectedWord is left unchanged, so the menu
     * reopens on the same option.
     */
    private void returnToMenu() {
        state = 0;
        needRedraw = true;
        return;
    }

    @Override
    public final void update() {
    }

    public final void setScriptContext(ApiArgs apiargs) {
        scriptContext = apiargs;
    }

    /**
     * Creates the script actor with this screen as its listener, passes it to
     * ScriptManager.keepOnlyActor, then runs its "init" label, whose API calls reach callApi.
     */
    public final void loadScript(String s) {
        ApiArgs apiargs = ScriptManager.getInstance().createActor(s, this);
        scriptContext = apiargs;
        ScriptManager.keepOnlyActor(scriptContext);
        scriptContext.runLabel("init");
    }
    /**
     * Dispatches on the API name, with each branch reading its own arguments from apiargs in
     * order, so the reads must match what the script passes. Unknown names are ignored.
     */
    @Override
    public final void callApi(ApiArgs apiargs, String s) {
        if(s.equals("addFengMian")) {
            String s1 = apiargs.readString();
            background = ResourceLoader.loadImage(background, s1);
            return;
        }
        if(s.equals("initLogo5")) {
            String s2 = apiargs.readString();
            logoImage = ResourceLoader.loadImage(logoImage, s2);
            return;
        }
        if(s.equals("addFengMianKSpriteX")) {
            String s3 = apiargs.readString();
            String s4 = apiargs.readString();
            Image frameImage = null;
            try {
                // If creating the image fails, the error is printed and the sprite is built with a
                // null image.
                frameImage = Image.createImage(s3);
            } catch(IOException exception) {
                exception.printStackTrace();
            }
            frameSprite = ResourceLoader.loadSprite(s4, frameImage);
            return;
        }
        if(s.equals("addSelectButton")) {
            String s5 = apiargs.readString();
            String s6 = apiargs.readString();
            selectButtonBackground = ResourceLoader.loadImage(selectButtonBackground, s5);
            selectButton = ResourceLoader.loadSprite(s6, selectButtonBackground);
            selectButton.setAction(0);
            return;
        }
        if(s.equals("addAnyStart")) {
            String s7 = apiargs.readString();
            anyStartImage = ResourceLoader.loadImage(anyStartImage, s7);
            return;
        }
        if(s.equals("getSelectNum")) {
            // Must come before "addSelectImage", which fills wordImages from the last slot down.
            // With 3 options, the first number read picks the image for slot 2; for example, 7
            // loads /logo/words7.png.
            wordImages = new Image[apiargs.readInt()];
            return;
        }
        if(s.equals("addSelectImage")) {
            for(int i1 = wordImages.length - 1; i1 >= 0; i1--) {
                wordImages[i1] = ResourceLoader.loadImage(wordImages[i1], (new StringBuffer()).append("/logo/words").append(apiargs.readInt()).append(".png").toString());
            }

            return;
        }
        if(s.equals("registerNewGame")) {
            // The byte cast keeps only the low 8 bits of the index.
            newGameIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerReadMS")) {
            continueIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerTeach")) {
            // These calls read and drop their arguments, keeping the argument reads in step with
            // the script.
            apiargs.readInt();
            return;
        }
        if(s.equals("registerAbout")) {
            aboutIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerHelp")) {
            helpIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerMore")) {
            moreGameIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerExite")) {
            exitIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerVolume")) {
            volumeIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerQQForum")) {
            qqForumIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("registerQQRank")) {
            qqRankIndex = (byte) apiargs.readInt();
            return;
        }
        if(s.equals("setGameInfo")) {
            apiargs.readInt();
            apiargs.readInt();
            return;
        }
        if(s.equals("synopsis")) {
            synopsisText = apiargs.readString();
            arrowTickUp = 0;
            arrowTickDown = 0;
            // Lays out the text from the top and switches to the scrolling state.
            layoutText(synopsisText);
            state = 3;
            return;
        }
        if(s.equals("more")) {
            // If flag is true the game exits at once with moreGamesUrl pending; otherwise the user is
            // asked first in state 4.
            boolean flag = apiargs.readBoolean();
            moreGamesUrl = apiargs.readString();
            if(!flag) {
                state = 4;
                return;
            } else {
                pendingText = moreGamesUrl;
                quitGame();
                Display2.openUrlOnExit = true;
                return;
            }
        }
        if(s.equals("endGame")) {
            // Only stored here; these values are used when exit is accepted in state 5 and state
            // 4.
            askMoreOnExit = apiargs.readBoolean();
            exitUrl = apiargs.readString();
            return;
        }
        if(s.equals("initEnd")) {
            endReady = true;
            return;
        }
        if(s.equals("menuHelp")) {
            GraphicsUtil.menuHelpText = apiargs.readString();
            return;
        } else {
            return;
        }
    }

    /**
     * Lays out s inside the screen less 20 pixels on each side, where render draws it. textHeight
     * comes from layout's result and textTotalHeight from TextRenderer.getTotalLines; dispose
     * bounds scrolling by these two. The renderer is created lazily because release discards it.
     */
    public static void layoutText(String s) {
        if(textRenderer == null) {
            textRenderer = new TextRenderer();
        }
        textRenderer.setColor(0x38e819);
        textHeight = (short) textRenderer.layout(s, Display2.screenWidth - 40, Display2.screenHeight - 40, 0, 0, "", "");
        textTotalHeight = (short) TextRenderer.getTotalLines();
        scrollOffset = 0;
    }

    /**
     * Only sets the two BeginMidlet flags and returns normally, so callers can still set
     * Display2.openUrlOnExit afterward.
     */
    private static void quitGame() {
        BeginMidlet.quit = true;
        BeginMidlet.suspended = true;
    }

    /**
     * Drops the images and sprites and clears the static textRenderer and instance. The script
     * actor is released only when flag is true.
     */
    public final void release(boolean flag) {
        background = null;
        anyStartImage = null;
        selectButtonBackground = null;
        frameSprite = null;
        logoImage = null;
        if(wordImages != null) {
            for(int i1 = 0; i1 < wordImages.length; i1++) {
                wordImages[i1] = null;
            }

        }
        wordImages = null;
        selectButton = null;
        currentWordImage = null;
        if(flag) {
            ScriptManager.releaseActor(scriptContext);
        }
        textRenderer = null;
        instance = null;
    }
}
