/*
 * Runs a full-screen transition in steps. Each update moves the wipe size or the tile sizes one
 * step for the current phase, and render draws them according to mode. When a phase reaches its
 * end, update calls the BeginMidlet given through setMidlet with the scene id from setStage and
 * the finished phase. It then sets wipePhase to 0 so the call happens once. initialize sets
 * nothing, so mode, wipePhase, the wipe sizes, the tile grid and the listener must all be set
 * before a phase runs. buildCache stores one image of the map scene, which tile mode shows through
 * its tiles.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen transition. wipePhase picks the running phase: 1 grows the wipe, 2 shrinks it, 3 grows the
 * tiles and 4 shrinks them; 0 is idle. mode picks how render draws it.
 */
public final class TransitionScreen extends BaseScreen {
    /**
     * Current wipe size in pixels, from 0 up to the screen size. Modes 0 and 1 use only wipeX.
     */
    public int wipeX;
    public int wipeY;
    private int sceneId;
    private BeginMidlet phaseListener;
    public static Image cacheImage;
    /**
     * Current side length of each tile, indexed [column][row]. Phase 3 grows tiles toward
     * cellWidth, and phase 4 shrinks them back to 0.
     */
    public short[][] tiles;
    public short cellWidth;
    public short cellHeight;
    public short columns;
    public short rows;
    /**
     * Far edge of the active tile area. Phase 3 moves it out one column and one row per update,
     * and phase 4 moves it back.
     */
    public short startColumn;
    public short startRow;

    public static BaseScreen overlay;
    public int wipePhase;

    public byte mode;
    /**
     * Pixels per update, in thousandths: 8000 moves the wipe 8 pixels each update.
     */
    public int speed = 8000;

    public final void setStage(int sceneId) {
        this.sceneId = sceneId;
    }

    public final void setMidlet(BeginMidlet midlet) {
        this.phaseListener = midlet;
    }

    public TransitionScreen() {
        this.state = 1;
    }

    public final void initialize() {
    }

    public final void update() {
        switch (this.wipePhase) {
            case 1:
                // The end test runs before the step, so the fully covered frame is drawn once
                // before the callback. Resetting wipePhase to 0 makes the callback fire only once.
                if (this.wipeX == Display2.screenWidth && this.wipeY == Display2.screenHeight) {
                    this.phaseListener.onStateChange(this.sceneId, this.wipePhase, 0, null);
                    this.wipePhase = 0;
                }

                // Example: on a 240-pixel-wide screen at speed 8000, the width reaches 240 after
                // 30 updates. The callback fires on a later update, once both sizes have reached
                // the screen size.
                this.wipeX = Math.min(this.wipeX + this.speed / 1000, Display2.screenWidth);
                this.wipeY = Math.min(this.wipeY + this.speed / 1000, Display2.screenHeight);
                break;
            case 2:
                // Shrinking mirror of phase 1: the callback fires on the update after both sizes
                // reach 0.
                if (this.wipeX == 0 && this.wipeY == 0) {
                    this.phaseListener.onStateChange(this.sceneId, this.wipePhase, 0, null);
                    this.wipePhase = 0;
                }

                this.wipeX = Math.max(0, this.wipeX - this.speed / 1000);
                this.wipeY = Math.max(0, this.wipeY - this.speed / 1000);
                break;
            case 3:
                // Ends when the bottom-right tile, the last one the sweep reaches, is full size.
                // Tiles are compared with cellWidth only and drawn as squares.
                if (this.tiles[this.columns - 1][this.rows - 1] >= this.cellWidth) {
                    this.phaseListener.onStateChange(this.sceneId, this.wipePhase, 0, null);
                    this.wipePhase = 0;
                }

                // The area widens by one column and one row per update until it reaches the grid
                // edge. Tiles farther from the corner therefore start later, and the grid fills
                // diagonally.
                if (this.startColumn < this.columns - 1) {
                    ++this.startColumn;
                }

                if (this.startRow < this.rows - 1) {
                    ++this.startRow;
                }

                // grow every tile of the active area by two pixels
                for (int column = 0; column <= this.startColumn; ++column) {
                    for (int row = 0; row <= this.startRow; ++row) {
                        // Tiles already at cellWidth stop growing, and indexes outside the tile
                        // array are passed over.
                        if (column < this.tiles.length && row < this.tiles[column].length && this.tiles[column][row] < this.cellWidth) {
                            short[] tileColumn = this.tiles[column];
                            tileColumn[row] = (short) (tileColumn[row] + 1);
                            tileColumn = this.tiles[column];
                            tileColumn[row] = (short) (tileColumn[row] + 1);
                        }
                    }
                }
                break;
            case 4:
                // Phase 4 shrinks from the far corner. startColumn and startRow step back toward
                // 0, and the loops cover the grid end down to them, so tile (0, 0) is the last to
                // shrink.
                if (this.startColumn > 0) {
                    --this.startColumn;
                }

                if (this.startRow > 0) {
                    --this.startRow;
                }

                // Ends once tile (0, 0) is empty. Unlike phase 3, this test runs after the area
                // edge has moved.
                if (this.tiles[0][0] <= 0) {
                    this.phaseListener.onStateChange(this.sceneId, this.wipePhase, 0, null);
                    this.wipePhase = 0;
                }

                // shrink every tile of the active area by two pixels
                for (int column = this.columns - 1; column >= this.startColumn; --column) {
                    for (int row = this.rows - 1; row >= this.startRow; --row) {
                        if (column < this.tiles.length && row < this.tiles[column].length && this.tiles[column][row] > 0) {
                            short[] tileColumn = this.tiles[column];
                            tileColumn[row] = (short) (tileColumn[row] - 1);
                            tileColumn = this.tiles[column];
                            tileColumn[row] = (short) (tileColumn[row] - 1);
                        }
                    }
                }
        }
        
    }

    public final void render(Graphics g) {
        // The clip is reset first because mode 3 leaves it set to the last tile drawn.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0);
        if (this.mode == 0) {
            // Mode 0: one black bar growing from the left edge.
            g.fillRect(0, 0, this.wipeX, Display2.screenHeight);
        } else if (this.mode == 1) {
            // Mode 1: two bars of wipeX / 2 close in from both sides. The right bar is drawn
            // screenWidth / 2 wide, and the part past the screen edge is clipped.
            g.fillRect(0, 0, this.wipeX / 2, Display2.screenHeight);
            g.fillRect(Display2.screenWidth - this.wipeX / 2, 0, Display2.screenWidth / 2, Display2.screenHeight);
        } else if (this.mode == 2) {
            // Mode 2: four rectangles of half the wipe size grow from the corners and meet in the
            // middle when the wipe covers the screen.
            g.fillRect(0, 0, this.wipeX / 2, this.wipeY / 2);
            g.fillRect(Display2.screenWidth - this.wipeX / 2, 0, this.wipeX / 2, this.wipeY / 2);
            g.fillRect(0, Display2.screenHeight - this.wipeY / 2, this.wipeX / 2, this.wipeY / 2);
            g.fillRect(Display2.screenWidth - this.wipeX / 2, Display2.screenHeight - this.wipeY / 2, this.wipeX / 2, this.wipeY / 2);
        } else if (this.mode == 3) {
            // Mode 3: the overlay screen is drawn underneath, and the tiles are then drawn over
            // it.
            if (overlay != null) {
                overlay.render(g);
            }

            // each tile is mirrored into all four corners of the screen
            for (int column = this.columns - 1; column >= 0; --column) {
                for (int row = this.rows - 1; row >= 0; --row) {
                    // Each copy sits against the cell edge facing its own side of the screen. In
                    // right-hand copies, x is shifted by cellWidth - size, so for column 0 the
                    // tile starts at screenWidth - size and grows inward from the right edge.
                    short size = this.tiles[column][row];
                    if (cacheImage != null) {
                        // The clip limits the full-screen cached map to this tile, so each tile
                        // shows that part of the map.
                        g.setClip(column * this.cellWidth, row * this.cellHeight, size, size);
                        g.drawImage(cacheImage, 0, 0, 0);
                        g.setClip(Display2.screenWidth - (column + 1) * this.cellWidth + (this.cellWidth - size), row * this.cellHeight, size, size);
                        g.drawImage(cacheImage, 0, 0, 0);
                        g.setClip(column * this.cellWidth, Display2.screenHeight - (row + 1) * this.cellHeight + (this.cellHeight - size), size, size);
                        g.drawImage(cacheImage, 0, 0, 0);
                        g.setClip(Display2.screenWidth - (column + 1) * this.cellWidth + (this.cellWidth - size), Display2.screenHeight - (row + 1) * this.cellHeight + (this.cellHeight - size), size, size);
                        g.drawImage(cacheImage, 0, 0, 0);
                    } else {
                        // Without a cache, the tiles are filled black instead.
                        g.setColor(0);
                        g.fillRect(column * this.cellWidth, row * this.cellHeight, size, size);
                        g.fillRect(Display2.screenWidth - (column + 1) * this.cellWidth + (this.cellWidth - size), row * this.cellHeight, size, size);
                        g.fillRect(column * this.cellWidth, Display2.screenHeight - (row + 1) * this.cellHeight + (this.cellHeight - size), size, size);
                        g.fillRect(Display2.screenWidth - (column + 1) * this.cellWidth + (this.cellWidth - size), Display2.screenHeight - (row + 1) * this.cellHeight + (this.cellHeight - size), size, size);
                    }
                }
            }
        }

    }

    public final void dispose() {
    }

    /**
     * Builds the cache only once. Later calls keep the first image until cacheImage is set to
     * null.
     */
    public static void buildCache() {
        if (cacheImage == null) {
            // render the map once and keep an immutable copy of it
            Graphics graphics = (cacheImage = Image.createImage(Display2.screenWidth, Display2.screenHeight)).getGraphics();
            MapScene.instance.render(graphics);
            cacheImage = Image.createImage(cacheImage);
        }

    }
}
