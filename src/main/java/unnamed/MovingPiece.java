/*
 * Tracks one piece on a 10 by 10 grid of 16-pixel cells and animates it one cell at a time. A move
 * call with a direction starts a step, and further move(-1) calls advance the pixel offset until
 * the piece snaps to its target cell. startX/startY hold the target cell while x/y hold the cell
 * being drawn from, and paint places the piece at x*16 plus offset plus the board origin. Every
 * change to position, range or visibility reports the affected cells to GameScreen.markDirty
 * through markArea. Leaving an edge wraps the piece to the opposite side instead of sliding.
 */
package unnamed;

import com.lanlatix.midlets.atlanticbattle.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MovingPiece {
    /**
     * Pixels added to the offset per move call. With 16-pixel cells and the 15-pixel snap
     * threshold, a step of 5 finishes a cell in three calls.
     */
    public int step = 5;
    public boolean moving;
    private boolean hidden = false;
    /**
     * Shared by all instances; each constructor reloads sprite 0 into it.
     */
    private static SpriteSheet sprite = null;
    /**
     * Target cell of the current step. During animation it is already one cell ahead of x/y.
     */
    public int startX;
    public int startY;
    public int x;
    public int y;
    /**
     * Pixel displacement from cell x/y while moving; reset to 0 on snap or wrap.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Pixel position of cell (0,0), cached from Board. Call updateBase again if the board origin
     * changes.
     */
    private int baseX;
    private int baseY;
    public int direction;
    /**
     * Half-width and half-height, in cells, of the block markArea marks around a cell; 1 gives a 3
     * by 3 block.
     */
    private int rangeX = 1;
    private int rangeY = 1;
    private static int spriteFrame = 2;

    public MovingPiece(int startX, int startY) {
        sprite = ResourceLoader.getSprite(0);
        this.updateBase();
        this.startX = startX;
        this.startY = startY;
        this.offsetX = 0;
        this.offsetY = 0;
        this.direction = -1;
        this.moving = false;
    }

    public final void updateBase() {
        this.baseX = Board.cellX(0);
        this.baseY = Board.cellY(0);
    }

    /**
     * Marks the area under the old range first, so cells the old range covered but the new one
     * does not are still redrawn.
     */
    public final void setRange(int rangeX, int rangeY) {
        this.markArea(this.startX, this.startY);
        this.rangeX = rangeX;
        this.rangeY = rangeY;
    }

    public final void reset() {
        this.markArea(this.startX, this.startY);
        this.rangeX = 1;
        this.rangeY = 1;
    }

    /**
     * Jumps without animation: clears any motion and marks the old area. move(-1) then only marks
     * the new cell's area, because no direction is passed.
     */
    public final void moveTo(int x, int y) {
        this.direction = -1;
        this.moving = false;
        this.markArea(this.startX, this.startY);
        this.startX = x;
        this.startY = y;
        this.x = this.startX;
        this.y = this.startY;
        this.offsetX = 0;
        this.offsetY = 0;
        this.move(-1);
    }

    /**
     * A direction of 0 decreases y, 1 increases x, 2 increases y and 3 decreases x. Passing -1
     * starts nothing and only continues an animation already under way.
     */
    public final void move(int dir) {
        if(dir != -1) {
            this.direction = dir;
            this.moving = true;
        }

        switch(dir) {
        case -1:
        default:
            break;
        case 0:
            // Post-decrement: y keeps the current row while startY becomes the row above, and at
            // row 0 startY wraps to 9. For example, startY 4 gives y 4 and startY 3; the offset
            // then runs -5, -10, -15 over three calls before y snaps to 3.
            if(this.startY > 0) {
                this.y = this.startY--;
            } else {
                this.y = this.startY;
                this.startY = 9;
            }
            break;
        case 1:
            if(this.startX < 9) {
                this.x = this.startX++;
            } else {
                this.x = this.startX;
                this.startX = 0;
            }
            break;
        case 2:
            if(this.startY < 9) {
                this.y = this.startY++;
            } else {
                this.y = this.startY;
                this.startY = 0;
            }
            break;
        case 3:
            if(this.startX > 0) {
                this.x = this.startX--;
            } else {
                this.x = this.startX;
                this.startX = 9;
            }
        }

        // A piece already on the edge row or column wraps at once. Its old edge area is marked, x
        // or y jumps to the far side, and motion stops without an offset step.
        if(this.moving) {
            switch(this.direction) {
            case 0:
                if(this.y > 0) {
                    this.offsetY -= this.step;
                } else {
                    this.markArea(this.x, 0);
                    this.y = 9;
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.moving = false;
                }
                break;
            case 1:
                if(this.x < 9) {
                    this.offsetX += this.step;
                } else {
                    this.markArea(9, this.y);
                    this.x = 0;
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.moving = false;
                }
                break;
            case 2:
                if(this.y < 9) {
                    this.offsetY += this.step;
                } else {
                    this.markArea(this.x, 9);
                    this.y = 0;
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.moving = false;
                }
                break;
            case 3:
                if(this.x > 0) {
                    this.offsetX -= this.step;
                } else {
                    this.markArea(0, this.y);
                    this.x = 9;
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.moving = false;
                }
            }

            // Snaps once the offset reaches 15 of the 16 pixels: x/y take the target cell and
            // motion ends.
            if(Math.abs(this.offsetX) >= 15 || Math.abs(this.offsetY) >= 15) {
                this.offsetX = 0;
                this.offsetY = 0;
                this.y = this.startY;
                this.x = this.startX;
                this.moving = false;
            }
        }

        // Runs on every call, so each animation frame and the final cell get redrawn.
        this.markArea(this.x, this.y);
    }

    public final void markArea(int cellX, int cellY) {
        // Marks every cell within rangeX columns and rangeY rows of the given cell and skips cells
        // off the 0..9 grid. A corner cell with range 1 therefore marks only 4 cells.
        for(int row = cellY + this.rangeY; row >= cellY - this.rangeY; --row) {
            for(int col = cellX + this.rangeX; col >= cellX - this.rangeX; --col) {
                if(col >= 0 && col < 10 && row >= 0 && row < 10) {
                    GameScreen.markDirty(GameMIDlet.session.board, col, row);
                }
            }
        }

    }

    /**
     * Both show and hide mark the area around startX/startY, which equals x/y only when no move is
     * in progress.
     */
    public final void show() {
        this.hidden = false;
        this.markArea(this.startX, this.startY);
    }

    public final void hide() {
        this.hidden = true;
        this.markArea(this.startX, this.startY);
    }

    /**
     * In phase 2 the board draws its own piece at this position, with a color chosen by whether it
     * fits at x/y. In any other phase sprite frame 2 is drawn instead.
     */
    public final void paint(Graphics g) {
        if(!this.hidden) {
            switch(BattleState.phase) {
            case 2:
                if(GameMIDlet.session.board.fits(this.x, this.y)) {
                    GameMIDlet.session.board.color = 16777215;
                } else {
                    GameMIDlet.session.board.color = 16711680;
                }

                GameMIDlet.session.board.paintPiece(g, this.x * 16 + this.offsetX + this.baseX, this.y * 16 + this.offsetY + this.baseY);
                break;
            default:
                sprite.setFrame(spriteFrame);
                sprite.draw(g, this.x * 16 + this.offsetX + this.baseX, this.y * 16 + this.offsetY + this.baseY);
            }

        }
    }
}
