/*
 * Base for screens driven by one static state shared by every screen. In state 0, paintState draws
 * the loading screen and tickState calls initialize; in state 1 they call render and update. Any
 * other value, such as the initial -1, does nothing. The loading screen shows a progress bar
 * filled in tenths by progress, plus one tip chosen at random from the static tips array.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public static byte stateBeforeDialog;
    public static byte state = -1;
    public int progress;
    public boolean active;
    public boolean canUpdate;
    public boolean takesInput;
    public int stage;
    public BeginMidlet midlet;
    private TextRenderer loadingText;
    public static String[] tips;
    private short tipIndex;
    /**
     * Per screen: lets drawLoading pick a new tip once while progress is 0 or 1.
     */
    public boolean tipPending = true;
    public int screenType; // set to 1 by IntroScene, MainMenuScreen, DialogBox and SmsNoteScreen; nothing reads it

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setMidlet(BeginMidlet midlet) {
        this.midlet = midlet;
    }

    public BaseScreen() {
        this.active = true;
        this.canUpdate = true;
        this.takesInput = true;
    }

    public final void paintState(Graphics g) {
        switch (state) {
            case 0:
                this.drawLoading(g);
                return;
            case 1:
                this.render(g);
                break;
            default:
                break;
        }
    }

    public void drawLoading(Graphics g) {
        if ((this.progress == 0 | this.progress == 1) && tipPending) {
            // The index is forced into range, so tips must hold at least one entry or tips[0]
            // throws.
            this.tipIndex = (short) DataReader.nextInt(0, tips.length);
            if (this.tipIndex >= tips.length) {
                this.tipIndex = 0;
            }
            if (this.loadingText == null) {
                this.loadingText = new TextRenderer();
            }
            this.loadingText.layout(tips[this.tipIndex], Display2.screenWidth - 50, Display2.screenHeight - 100, 0, 0, "", "");
            tipPending = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(2001532);
        g.fillRect(15, 98, Display2.screenWidth - 30, 10);
        g.setColor(729365);
        g.fillRect(25, 99, Display2.screenWidth - 50, 8);
        int val = this.progress;
        // Fills progress tenths of the inner width: with screenWidth 240 the inner width is 188,
        // and progress 4 fills 4*188/10 = 75 pixels; 10 and above fill it all.
        if (val < 10) {
            drawProgressBar(g, 26, 100, Display2.screenWidth - 52, 6, (this.progress < 10 ? val : 10) * (Display2.screenWidth - 52) / 10);
        } else {
            drawProgressBar(g, 26, 100, Display2.screenWidth - 52, 6, Display2.screenWidth - 52);
        }
        // Lays out a tip when none was chosen yet, as when the screen first draws with progress
        // above 1.
        if (this.loadingText == null) {
            this.loadingText = new TextRenderer();
            this.tipIndex = (short) DataReader.nextInt(0, tips.length);
            if (this.tipIndex >= tips.length) {
                this.tipIndex = 0;
            }
            this.loadingText.layout(tips[this.tipIndex], Display2.screenWidth - 50, Display2.screenHeight - 100, 0, 0, "", "");
        }
        this.loadingText.draw(g, 25, 125, 0);
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int totalWidth, int height, int filledWidth) {
        // Rounds sections up: a width of 188 gives 15 full sections of 12 plus one for the
        // remaining 8, so 16.
        int sectionCount = totalWidth / 12;
        if (totalWidth % 12 != 0) {
            ++sectionCount;
        }

        // The clip, fixed at (26, 100), cuts the pattern to filledWidth; each section is two
        // staggered stripes of three 7-pixel rows drawn at fixed y 100, and the clip is reset to
        // the full screen afterwards.
        graphics.setClip(26, 100, filledWidth, 6);

        for (int i = 0; i < sectionCount; i++) {
            graphics.setColor(16776192);

            for (int dy = 0; dy < 3; dy++) {
                graphics.fillRect(x + dy, 100 + dy, 7, 1);
            }

            graphics.setColor(15113489);

            for (int dy = 0; dy < 3; dy++) {
                graphics.fillRect(x + 3 + dy, 100 + 3 + dy, 7, 1);
            }

            x += 12;
        }

        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    public abstract void initialize();

    public abstract void render(Graphics g);

    public abstract void update();

    public abstract void dispose();

    public final void tickState() {
        switch (state) {
            case 0:
                this.initialize();
                return;
            case 1:
                this.update();
                break;
            default:
                break;
        }
    }
}
