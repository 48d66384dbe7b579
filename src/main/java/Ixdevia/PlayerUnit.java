/*
 * Player-controlled tank built on Unit. Canvas keys become facing, movement and fire actions, and
 * experience raises the level along a quadratic curve. A panel in the bottom 27 pixels is
 * repainted one section at a time. Each change sets a bit in board.dirtyFlags (8 hit points, 16
 * experience, 32 fire cooldown, 64 stars), and drawPanel redraws only the sections whose bits are
 * set.
 */
package Ixdevia;

import javax.microedition.lcdui.Graphics;

public class PlayerUnit extends Unit {

    private GameCanvas renderer;
    int exp;
    int score;
    /**
     * Spare lives: Unit.interact spends one to respawn the player at zero hit points, and
     * drawPanel shows at most four.
     */
    int stars;
    /**
     * Bit set read by hasFlag; Unit.update sets bit (type - 35) when the player drives over a kind
     * 3 or 4 pickup.
     */
    short flagBits;

    /**
     * Zero sizes make Unit fall back to 5 shorts and 16 state bytes; passing true as canAttack is
     * what Unit code checks to treat this unit as the player.
     */
    public PlayerUnit(BattleScreen owner, int type) {
        super(owner, 0, 0, type, true);
        this.renderer = owner.canvas;
    }

    void addExperience(int amount) {
        this.exp += amount;
        this.score += amount;

        // The next level costs (level + 1) squared points, up to level 100. From level 1 with exp
        // 3, adding 2 gives 5 >= 4, leaving exp 1 at level 2, where the next threshold is 9.
        while (this.exp >= (this.state[5] + 1) * (this.state[5] + 1) && this.state[5] < 100) {
            this.exp -= (this.state[5] + 1) * (this.state[5] + 1);
            ++this.state[5];
            // Action 7 plays the kind 1 level-up row (direction + 12), and Unit.update returns to
            // action 0 when that cycle ends.
            this.setAction(this.state[9], 7);
            if (this.state[5] % 10 == 0) {
                ++this.stars;
                this.board.dirtyFlags |= 64;
            }

            // Not an initial call, so max hit points grow with the new level while the current/max
            // ratio is kept.
            this.updateHitPoints(this.state[13], this.aggressive, false);
        }

        this.board.dirtyFlags |= 16;
    }

    void reset() {
        this.state[13] = 10;
        this.exp = 0;
        this.score = 0;
        this.stars = 3;
        // 130 leaves only bits 1 and 7 set, so hasFlag is true for those two bits after a reset.
        this.flagBits = 130;
        this.state[5] = 1;
        this.lastShot = -1;
        // 120 is 8|16|32|64, which forces every panel section to redraw.
        this.board.dirtyFlags |= 120;
    }

    boolean hasFlag(byte bit) {
        return (this.flagBits >> bit & 1) != 0;
    }

    void handleKey(int key, boolean isActive) {
        // Key 0 means no key is held; isActive is the frameChanged flag from Unit.update, so the
        // unit drops back to action 0 only on a tick where its animation advanced.
        if (key == 0) {
            if (isActive && this.state[10] != 0) {
                this.setAction(this.state[9], 0);
            }
        } else {
            int direction = -1;
            // Codes -1 to -4 and the digit keys '1', '3', '7', '9' map to the directions
            // getDirection uses (0 +y, 1 +x, 2 -y, 3 -x); '5' fires.
            switch (key) {
                case -4:
                    direction = 1;
                    break;
                case -3:
                    direction = 3;
                    break;
                case -2:
                    direction = 0;
                    break;
                case -1:
                    direction = 2;
                    break;
                case 49:
                    direction = 2;
                    break;
                case 51:
                    direction = 1;
                    break;
                case 53:
                    // Unit.setAction ignores this while the fire cooldown runs, but the input is
                    // reset either way.
                    this.setAction(this.state[9], 3);
                    this.renderer.resetInput();
                    break;
                case 55:
                    direction = 3;
                    break;
                case 57:
                    direction = 0;
            }

            if (direction >= 0) {
                // Pressing a new direction only turns the unit in its current action; pressing the
                // direction it already faces starts movement.
                if (this.state[9] != direction) {
                    this.setAction(direction, this.state[10]);
                } else if (this.state[10] != 1) {
                    this.setAction(direction, 1);
                    // Starts the move row at frame 1; Unit.draw and checkBounds clamp the index if
                    // the row is shorter.
                    this.state[6] = 1;
                    this.board.dirtyFlags |= 1;
                }

            }
        }
    }

    void drawPanel(Graphics graphics) {
        // Clip rectangle covering the whole bottom strip, shared by every section.
        short[] panelRect = new short[]{0, (short) (GameCanvas.screenHeight - 27), (short) GameCanvas.screenWidth, (short) GameCanvas.screenHeight};
        short[] barRect;
        if ((this.board.dirtyFlags & 8) != 0) {
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][15]][0], 0, GameCanvas.screenHeight - 27, this.board.counters[0], -1, panelRect);
            // The hit point bar spans 74 pixels at full health: 30 of 60 hit points gives 37
            // pixels, ending at x = 42.
            barRect = new short[]{(short) 5, (short) (GameCanvas.screenHeight - 20), (short) (5 + this.pos[3] * 74 / this.pos[4]), (short) (GameCanvas.screenHeight - 12)};
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][16]][0], 5, GameCanvas.screenHeight - 20, this.board.counters[0], -1, barRect);
        }

        if ((this.board.dirtyFlags & 16) != 0) {
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][17]][0], 0, GameCanvas.screenHeight - 9, this.board.counters[0], -1, panelRect);
            // Experience as a fraction of (level + 1) squared over 76 pixels: at level 2 with exp
            // 3, 228 / 3 / 3 gives 25 pixels.
            barRect = new short[]{(short) 4, (short) (GameCanvas.screenHeight - 7), (short) (4 + this.exp * 76 / (this.state[5] + 1) / (this.state[5] + 1)), (short) (GameCanvas.screenHeight - 5)};
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][18]][0], 4, GameCanvas.screenHeight - 7, this.board.counters[0], -1, barRect);
        }

        if ((this.board.dirtyFlags & 32) != 0) {
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][19]][0], GameCanvas.screenWidth - 42, GameCanvas.screenHeight - 27, this.board.counters[0], -1, panelRect);
            // Ticks since lastShot over the same cooldown Unit.setAction uses for this aggressive
            // unit, scaled to 34 pixels: interval 20 at level 25 gives 16 ticks, so 8 elapsed
            // ticks draws 17 pixels.
            barRect = new short[]{(short) (GameCanvas.screenWidth - 40), (short) (GameCanvas.screenHeight - 24), (short) (GameCanvas.screenWidth - 40 + (this.board.counters[3] - this.lastShot) * 34 / (BattleScreen.fireIntervals[this.state[13] % 7] * 100 / (100 + this.state[5]))), (short) (GameCanvas.screenHeight - 18)};
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][20]][0], GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 24, this.board.counters[0], -1, barRect);
        }

        if ((this.board.dirtyFlags & 64) != 0) {
            this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][21]][0], GameCanvas.screenWidth - 42, GameCanvas.screenHeight - 15, this.board.counters[0], -1, panelRect);

            // Stars are drawn 10 pixels apart; counts above four are not drawn.
            for (int i = 0; i < this.stars && i < 4; ++i) {
                this.renderer.drawSprites(graphics, this.renderer.frames[this.board.indexTables[0][22]][0], GameCanvas.screenWidth - 42 + i * 10, GameCanvas.screenHeight - 14, this.board.counters[0], -1, panelRect);
            }
        }
    }
}
