package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite: one image cut into equal cells, and a list of actions, each a list of frames.
 * A frame is one or more pieces; a piece is a cell drawn at an offset from the sprite's point.
 * Copies share the image and the frame data.
 */
public final class AnimSprite {
    private Image image;
    private int cellWidth;
    private int cellHeight;
    /** frames[action][frame] = {cell, dx, dy, cell, dx, dy, ...} */
    private int[][][] frames;
    private int action;
    private int frame;
    private boolean looping = true;
    private boolean finished;
    private int x;
    private int y;

    AnimSprite(Image image, int cellWidth, int cellHeight, int[][][] frames) {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.frames = frames;
    }

    /**
     * A copy starts unfinished because finished is not copied; release on a copy clears only its
     * own image field.
     */
    public AnimSprite(AnimSprite source) {
        this.image = source.image;
        this.cellWidth = source.cellWidth;
        this.cellHeight = source.cellHeight;
        this.frames = source.frames;
        this.action = source.action;
        this.frame = source.frame;
        this.looping = source.looping;
        this.x = source.x;
        this.y = source.y;
    }

    /**
     * Parses a .sprite text: "cells W H", then one "action" line per action whose frames are
     * cell,dx,dy pieces joined by '+'. Lines starting with '#' are comments.
     */
    static int[][][] parse(String text, int[] cellSize) {
        String[] lines = DataReader.split(text, '\n');
        // A first pass counts the action lines to size the array.
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("action")) {
                count++;
            }
        }
        int[][][] actions = new int[count][][];
        count = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] words = DataReader.split(lines[i].replace('\t', ' ').replace('\r', ' '), ' ');
            if (words.length == 0 || words[0].startsWith("#")) {
                continue;
            }
            // cellSize receives the cell width and height, so it needs at least two slots.
            if (words[0].equals("cells")) {
                cellSize[0] = Integer.parseInt(words[1]);
                cellSize[1] = Integer.parseInt(words[2]);
            } else if (words[0].equals("action")) {
                int frameCount = 0;
                // Frames are the words after "action", up to the end or a word starting with '#'.
                while (frameCount + 1 < words.length && !words[frameCount + 1].startsWith("#")) {
                    frameCount++;
                }
                int[][] list = new int[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    // '+' joins pieces, so a frame is a flat list of triples: "1,0,0+2,8,0" gives
                    // {1, 0, 0, 2, 8, 0}.
                    String[] numbers = DataReader.split(words[f + 1].replace('+', ','), ',');
                    list[f] = new int[numbers.length];
                    for (int n = 0; n < numbers.length; n++) {
                        list[f][n] = Integer.parseInt(numbers[n]);
                    }
                }
                actions[count++] = list;
            }
        }
        return actions;
    }

    /**
     * Switches to another action from its first frame; the action already set goes on as it is
     * (callers set it every frame and wait for its last frame).
     */
    public final void setAction(int action) {
        // An unknown action is ignored, as is the current one, which keeps its frame.
        if (action == this.action || action < 0 || action >= frames.length) {
            return;
        }
        this.action = action;
        this.frame = 0;
        this.finished = false;
    }

    public final int getAction() {
        return action;
    }

    public final int getActionCount() {
        return frames.length;
    }

    public final void setFrame(int frame) {
        // An out of range frame is ignored, but finished is still cleared.
        if (frame >= 0 && frame < getFrameCount()) {
            this.frame = frame;
        }
        this.finished = false;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        // 0 when the sprite has no actions, which draw checks before indexing.
        return frames.length == 0 ? 0 : frames[action].length;
    }

    /**
     * One step on. The last frame wraps to 0 when looping, or stays; either way the animation
     * counts as finished.
     */
    public final void nextFrame() {
        if (frame + 1 < getFrameCount()) {
            frame++;
        } else {
            // finished stays true after the wrap until setAction, setFrame or restart.
            finished = true;
            if (looping) {
                frame = 0;
            }
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void restart() {
        frame = 0;
        finished = false;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void draw(Graphics g, int x, int y) {
        if (image == null || getFrameCount() == 0) {
            return;
        }
        int[] pieces = frames[action][frame];
        // Cells are numbered row by row: a 64 wide image with 16 wide cells has 4 columns, so cell
        // 6 comes from column 2, row 1, at (32, 16) for 16 high cells.
        int columns = Math.max(image.getWidth() / cellWidth, 1);
        // A trailing piece with fewer than three numbers is skipped.
        for (int i = 0; i + 2 < pieces.length; i += 3) {
            int cell = pieces[i];
            DataReader.drawRegion(g, image, x + pieces[i + 1], y + pieces[i + 2], cell % columns * cellWidth, cell / columns * cellHeight, cellWidth, cellHeight);
        }
    }

    /** Draws at the sprite's own position. */
    public final void draw(Graphics g) {
        draw(g, x, y);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return cellWidth;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getOffsetX(int frame, int action, int piece) {
        return frames[action][frame][piece * 3 + 1];
    }

    public final int getOffsetY(int frame, int action, int piece) {
        return frames[action][frame][piece * 3 + 2];
    }

    public final void release() {
        image = null;
    }
}
