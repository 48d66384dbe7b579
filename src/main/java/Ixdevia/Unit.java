/*
 * Base class for every object on a BattleScreen map, such as tanks, shells and pickups. Position
 * and hit points are kept in a short array, per-unit values in a byte array, and sprite properties
 * in packed flags. A call to update with a negative event runs one game tick: animation, leaving
 * the screen, movement and collision, firing, dying and respawning. A non-negative event runs the
 * unit's script instead. setType and setAction choose the animation row, interact resolves a hit
 * on a unit or a map cell, and save and load must keep the same field order.
 */
package Ixdevia;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit {

    /**
     * Script passed to board.runScript by update when the unit's trigger index state[8] is not
     * positive.
     */
    static int defaultScript[] = new int[]{273678753, 689963808, -1991245422};
    /**
     * [0] and [1] are pixel x and y; [2] is a countdown that makes update raise event 8 on the
     * tick it reaches zero.
     */
    protected short pos[];
    /**
     * Indices used here: 0,1 current tile; 2,3 tile set by setup; 5 level; 6 animation frame; 7
     * animation row (-1 none); 8 trigger index; 9 direction; 10 action; 11 dodge delay; 12
     * hit-immunity and blink counter; 13 type; 14,15 map cell column and row for interact (-1
     * means hit a unit).
     */
    protected byte state[];
    protected BattleScreen board;
    protected boolean visible;
    protected int frames[][];
    /**
     * Packed from the sprite: bits 0-3 frame delay, 4-9 kind, 10-15 step in pixels, 16-23 half
     * width, 24-31 half height.
     */
    protected int flags;
    protected boolean aggressive = false;
    protected int lastShot = -1; // 上次发射时的计数器

    /**
     * Non-positive sizes fall back to 5 shorts and 16 bytes; state[7] starts at -1, so nothing
     * draws until an animation is chosen.
     */
    public Unit(BattleScreen owner, int position, int value, int teamIndex, boolean canAttack) {
        this.board = owner;

        if (position <= 0) {
            position = 5;
        }
        if (value <= 0) {
            value = 16;
        }

        this.pos = new short[position];
        this.state = new byte[value];

        this.state[7] = -1;
        this.state[13] = (byte) teamIndex;
        this.aggressive = canAttack;
    }

    // pos[3] holds the current hit points, pos[4] the maximum
    void updateHitPoints(int type, boolean doubled, boolean isInit) {
        // Only kinds 1 and 8 carry hit points; every other kind leaves pos untouched.
        if (this.getKind() != 1 && this.getKind() != 8) {
            return;
        } else {
            if (isInit && !doubled) {
                // The level is rolled from clearCount and the player's level. With clearCount 2, player
                // level 8 and both random terms 0, it is 3 + 2 = 5.
                this.state[5] = (byte) (this.board.clearCount + 1 + this.board.randomInt(this.board.clearCount + 2) + this.board.player.state[5] / 4 + this.board.randomInt(this.board.player.state[5] / 2));
                // Scaled by stage + 1 and capped at 100: level 5 on stage 1 becomes 10.
                int scaled = this.state[5] * (this.board.stage + 1);
                if (scaled < 100) {
                    this.state[5] = (byte) scaled;
                } else {
                    this.state[5] = 100;
                }
            }
            short oldMax = this.pos[4];
            // Base from the chassis row (type / weaponSlots.length) plus the weapon column (type %
            // length), growing 5% per level: a base of 40 at level 10 gives 40 * 30 / 20 = 60.
            this.pos[4] = (short) ((BattleScreen.chassisSlots[type / BattleScreen.weaponSlots.length] + BattleScreen.weaponSlots[type % BattleScreen.weaponSlots.length]) * (20 + this.state[5]) / 20);
            if (doubled) {
                this.pos[4] = (short) (this.pos[4] * 2);
            }

            if (isInit) {
                this.pos[3] = this.pos[4];
            } else {
                // Keeps the current fraction: 30 of 60 becomes 33 when the maximum rises to 66.
                this.pos[3] = (short) (this.pos[3] * this.pos[4] / oldMax);
            }

            // Marks all four panel sections of PlayerUnit for redraw.
            this.board.dirtyFlags |= 120;
        }
    }

    /**
     * True with no animation row, while dying (action 5), or, when flag is set, when the raw kind
     * field is above 7. The raw field is used here, not getKind.
     */
    boolean shouldStop(boolean flag) {
        if (this.state[7] < 0) {
            return true;
        } else if (this.state[10] == 5) {
            return true;
        } else if (flag && (this.flags >> 4 & 63) > 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a box of half sizes around the unit's tile and tests it against range; the half sizes
     * swap when the unit faces direction 1 or 3.
     */
    boolean inRange(short[] range, int tileX, int tileY) {
        int halfWidth = this.flags >> 16 & 255;
        int halfHeight = this.flags >> 24 & 255;
        if (this.state[9] % 2 == 1) {
            int swap = halfWidth;
            halfWidth = halfHeight;
            halfHeight = swap;
        }

        if (this.frames == null) {
            // Units without sprites use half the level's tile dimensions plus 2 and skip the
            // shouldStop check.
            halfWidth = (this.board.levelParams[10] >> 1) + 2;
            halfHeight = (this.board.levelParams[11] >> 1) + 2;
        } else if (this.shouldStop(false)) {
            return false;
        }

        short[] center = this.board.pixelToTile(this.pos[0], this.pos[1], (short[]) null, false);
        short[] box = new short[]{(short) (center[0] - halfWidth), (short) (center[1] - halfHeight), (short) (center[0] + halfWidth), (short) (center[1] + halfHeight)};
        return GameCanvas.intersects(range, box);
    }

    void setAction(int direction, int state) {
        if (state == 3
                && this.lastShot > this.board.counters[3] - BattleScreen.fireIntervals[this.state[13] % 7] * 100 / (100 + this.state[5]) * (this.aggressive ? 1 : 2)) {
            return;
        }

        // Any direction above 3 picks a random one.
        if (direction > 3) {
            direction = this.board.randomInt(4);
        }

        this.state[9] = (byte) direction;
        this.state[10] = (byte) state;
        if (this.frames == null) {
            this.state[7] = -1;
        } else {
            // A new action always restarts its animation at frame 0.
            this.state[6] = 0;
            // Kind 1 has four rows per action: action 0 uses rows 0-3, 1 uses 4-7, 3 uses 8-11, 7
            // uses 12-15, and other actions keep the previous row. Kinds 2-5 use the direction as
            // row, 6 and 7 use row 0, and other kinds keep state[7].
            switch (this.getKind()) {
                case 1:
                    switch (state) {
                        case 0:
                            this.state[7] = (byte) direction;
                            break;
                        case 1:
                            this.state[7] = (byte) (direction + 4);
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        default:
                            break;
                        case 3:
                            this.state[7] = (byte) (direction + 8);
                            break;
                        case 7:
                            this.state[7] = (byte) (direction + 12);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    this.state[7] = (byte) direction;
                    break;
                case 6:
                case 7:
                    this.state[7] = 0;
            }
        }
    }

    /**
     * A positive max is used as is. Otherwise speed is the base, randomInt(5) - 1 is added when
     * min is non-zero, and min is added when it is at least 1. With speed 4, min 2 and a random
     * result of 2 this gives 7.
     */
    void setLevel(int max, int min, int speed) {
        this.state[5] = (byte) max;
        if (this.state[5] <= 0) {
            this.state[5] = (byte) speed;
            if (min != 0) {
                this.state[5] = (byte) (this.state[5] + this.board.randomInt(5) - 1);
            }

            if (min >= 1) {
                this.state[5] = (byte) (this.state[5] + min);
            }
        }
    }

    /**
     * With sprites, the flags and frames are adopted and the dodge delay is set to 2; spriteOnly
     * stops there.
     */
    void setup(int x, int y, int[][] sprites, int spriteFlags, int trigger, byte[] levelStates, boolean atTile, boolean spriteOnly) {
        if (sprites != null) {
            this.flags = spriteFlags;
            this.frames = sprites;
            this.state[11] = 2;
        }

        if (spriteOnly) {
            return;
        }

        // x and y are tile coordinates here, and the pixel position is derived; otherwise they are
        // pixels and the tile is derived.
        if (atTile) {
            this.state[0] = (byte) x;
            this.state[2] = (byte) x;
            this.state[1] = (byte) y;
            this.state[3] = (byte) y;
            this.board.tileToPixel(this.state[2], this.state[3], this.pos);
        } else {
            this.pos[0] = (short) x;
            this.pos[1] = (short) y;
            short[] tile = new short[2];
            this.board.pixelToTile(x, y, tile, true);
            this.state[0] = (byte) tile[0];
            this.state[2] = (byte) tile[0];
            this.state[1] = (byte) tile[1];
            this.state[3] = (byte) tile[1];
        }

        this.visible = false;
        this.state[8] = (byte) trigger;
        this.state[7] = -1;
        this.pos[2] = 0;
        // An initial call, so hit points start full, and a non-aggressive unit of kind 1 or 8
        // rolls its level again, replacing any earlier state[5].
        this.updateHitPoints(this.state[13], this.aggressive, true);
    }

    /**
     * Draw order key. Modes below 2 use pixel y. Otherwise row * tile height * 100 + 100 - column
     * * tile width: tile (3,2) with 16-pixel tiles gives 3200 + 100 - 48 = 3252. Type 28 uses its
     * pixel-derived tile shifted by 12 instead.
     */
    int getPriority(int mode) {
        short[] tile = this.board.pixelToTile(this.pos[0], this.pos[1], (short[]) null, false);
        return this.state[13] == 28 ? (mode < 2 ? (short) this.pos[1] : ((short) tile[1] - 12) * 100 + 100 - (tile[0] + 12)) : (mode < 2 ? (short) this.pos[1] : this.state[1] * this.board.tileSize[1] * 100 + 100 - this.state[0] * this.board.tileSize[0]);
    }

    boolean checkBounds(short[] viewRect) {
        // A framed unit with no animation row counts as off screen.
        boolean onScreen = this.state[7] >= 0 || this.frames == null;
        if (onScreen) {
            if (this.frames == null) {
                // Unframed units are tested by tile against view[2..5], with a one-tile margin on
                // every side.
                onScreen = this.state[0] >= this.board.view[2] - 1 && this.state[0] < this.board.view[4] + 1
                        && this.state[1] >= this.board.view[3] - 1 && this.state[1] < this.board.view[5] + 1;
            } else {
                short[] bounds = new short[]{(short) 0, (short) 0, (short) 0, (short) 0};
                int screenX = this.pos[0] + this.board.view[6];
                int screenY = this.pos[1] + this.board.view[7];
                int[] frameData = this.frames[this.state[7]];
                // The frame index can run past a shorter row, for example after PlayerUnit sets
                // frame 1, so it is clamped to the last frame.
                int frameIndex = Math.min(this.state[6], frameData.length - 1);
                // Sprite bounds are taken at the scrolled screen position (view[6], view[7] added)
                // and tested against viewRect.
                this.board.canvas.unionBounds(screenX, screenY, frameData[frameIndex], bounds, -1);
                onScreen = GameCanvas.intersects(viewRect, bounds);
            }
        }

        if (this.visible != onScreen) {
            // On a change, a unit whose row is above 0 runs event 5 on entering and event 12 on
            // leaving; bit 4 is set either way.
            if (this.state[7] > 0) {
                if (onScreen) {
                    this.update(5, 0);
                } else {
                    this.update(12, 0);
                }
            }

            this.board.dirtyFlags |= 4;
            this.visible = onScreen;
        }

        return onScreen;
    }

    void draw(Graphics graphics, short[] clipRect) {
        // While state[12] counts down, every fourth value (remainder 3) skips drawing, which makes
        // the unit blink.
        if (this.state[12] % 4 <= 2) {
            if (this.state[7] < 0) {
                return;
            }

            int drawX = this.pos[0] + this.board.view[6];
            int drawY = this.pos[1] + this.board.view[7];
            this.board.canvas.drawSprites(graphics, this.frames[this.state[7]], drawX, drawY, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clipRect);
            if (this.getKind() == 1 && this.pos[4] > 0) {
                // Red bar 20 pixels wide at full health, drawn only for non-aggressive kind 1
                // units.
                graphics.setColor(16711680);
                if (!this.aggressive) {
                    graphics.fillRect(drawX - 12, drawY - 12, this.pos[3] * 20 / this.pos[4], 2);
                }
            }
        }
    }

    /**
     * Per-tick input hook called from update with its mode argument; PlayerUnit overrides it.
     */
    void handleKey(int key, boolean isActive) {
    }

    void removeSelf() {
        this.board.units.removeElement(this);
        // Sets bits 1 and 2 of dirtyFlags.
        this.board.dirtyFlags |= 3;
    }

    /**
     * Reads in exactly the order save writes: pos, the raw state bytes into the existing array,
     * aggressive, lastShot.
     */
    void load(DataInputStream dataIn) throws Exception {
        this.pos = (short[]) this.board.canvas.readArray(dataIn, 0, 2);
        dataIn.read(this.state);
        this.aggressive = dataIn.readBoolean();
        this.lastShot = dataIn.readInt();
    }

    void save(DataOutputStream dataOut) throws Exception {
        this.board.canvas.writeArray(dataOut, this.pos, 2);
        dataOut.write(this.state);
        dataOut.writeBoolean(this.aggressive);
        dataOut.writeInt(this.lastShot);
    }

    // Fills dirs with the four directions ordered by preference towards the target
    // and returns the tile offset along the dominant axis.
    int getDirection(byte[] dirs, int targetX, int targetY) {
        // The target is pushed ten times as far along the line from this unit before tile
        // conversion: a target 3 pixels right becomes a point 30 pixels right. An equal x and y
        // offset favours the x axis.
        int x = (targetX - this.pos[0]) * 10 + this.pos[0];
        int y = (targetY - this.pos[1]) * 10 + this.pos[1];
        short[] tile = this.board.pixelToTile(x, y, (short[]) null, true);
        int dx = tile[0] - this.state[0];
        int dy = tile[1] - this.state[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[3] = 0;
            }

            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
                return dy;
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
                return dy;
            }
        } else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[3] = 1;
            }

            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            } else {
                dirs[1] = 2;
                dirs[2] = 0;
            }

            return dx;
        }
    }

    /**
     * Stat 0 is attack from the weapon column, +1/15 per level: 30 at level 15 gives 60. Stat 1 is
     * armour from the chassis row, +1/20 per level.
     */
    int getStat(int statId) {
        switch (statId) {
            case 0:
                return BattleScreen.attackValues[this.state[13] % BattleScreen.weaponSlots.length] * (15 + this.state[5]) / 15;
            case 1:
                return BattleScreen.armorValues[this.state[13] / BattleScreen.weaponSlots.length] * (this.state[5] + 20) / 20;
            default:
                return 0;
        }
    }

    void interact(Unit shell, Unit target, int x, int y) {
        int damage = shell.getStat(0);
        // A state[14] of -1 means the hit lands on target; otherwise it damages the map cell at
        // column state[14], row state[15].
        if (this.state[14] == -1) {
            switch (target.getKind()) {
                case 1:
                case 8:
                    // A positive state[12] makes the target immune, as during the grace period
                    // after a respawn.
                    if (target.state[12] <= 0) {
                        // Only tanks have an armour row: a repair drop (type 49) has none.
                        int loss = damage - (target.getKind() == 1 ? target.getStat(1) : 0);
                        // Damage is at least 1: attack 12 against armour 15 still removes 1 hit
                        // point.
                        if (loss <= 0) {
                            loss = 1;
                        }
                        target.changeHp(-loss, 0);
                        if (target.pos[3] <= 0) {
                            if (target.getKind() == 8) {
                                target.die();
                            } else if (target.aggressive) {
                                // The player dies with state[12] at 127 while a star remains;
                                // update keeps that value through the dying action and respawns it
                                // instead of removing it.
                                if (this.board.player.stars > 0) {
                                    target.state[12] = 127;
                                    target.die();

                                    --this.board.player.stars;
                                    this.board.dirtyFlags |= 64;
                                } else {
                                    this.board.playSound(1);
                                    this.board.canvas.runDialog("游戏失败", GameCanvas.FLAG_REDRAW, 0, null, null);
                                    this.board.waiting = true;
                                }
                            } else {
                                // Results 0 to 3 turn the wreck into a drop (35 + chassis row, 39
                                // + weapon column, 48 or 49) instead of dying.
                                switch (this.board.randomInt(10)) {
                                    case 0:
                                        target.setType(target.state[13] / 7 + 35);
                                        break;
                                    case 1:
                                        target.setType(target.state[13] % 7 + 39);
                                        break;
                                    case 2:
                                        target.setType(48);
                                        break;
                                    case 3:
                                        target.setType(49);
                                        break;
                                    default:
                                        target.die();
                                }

                                // Experience is twice the enemy's level plus randomInt(level).
                                this.board.player.addExperience(target.state[5] * 2 + this.board.randomInt(target.state[5]));
                                --this.board.unitCount;
                                // Clearing every enemy advances clearCount. After 12 clears it wraps
                                // to 0 and the stage rises.
                                if (this.board.unitCount <= 0) {
                                    ++this.board.clearCount;
                                    if (this.board.clearCount >= 12) {
                                        this.board.clearCount = 0;
                                        ++this.board.stage;
                                    }

                                    this.board.playSound(2);
                                    this.board.canvas.runDialog("恭喜过关，消灭敌车辆共" + this.board.unitTotal + "辆", GameCanvas.FLAG_REDRAW, 0, null, null);
                                    this.board.triggerWave(9, true);
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    target.die();
            }
        } else {
            // The top byte of a map cell accumulates damage until the terrain's limit is exceeded
            int hits = (this.board.cells[this.state[15]][this.state[14]] >> 24 & 127) + damage;
            // Limits come from this table indexed by the cell's terrain bits. Hits of 25 against a
            // limit of 30 are stored; 10 more makes 35, which sets the top bit instead. An entry
            // of 0 is exceeded by any positive damage.
            if (hits > new int[]{30, 30, 10, 10, 10, 10, 20, 20, 20, 20, 15, 0, 60, 40, 40}[this.board.cells[this.state[15]][this.state[14]] >> this.board.levelParams[2] & this.board.bitMasks[1] - 1]) {
                this.board.cells[this.state[15]][this.state[14]] |= Integer.MIN_VALUE;
            } else {
                // Clears bits 24-30 before storing the new count, keeping the top bit and the low
                // 24 bits.
                this.board.cells[this.state[15]][this.state[14]] &= 0x80ffffff;
                this.board.cells[this.state[15]][this.state[14]] |= hits << 24;
            }
        }

        // The shell is moved to the contact point before dying, so its death animation plays
        // there.
        shell.pos[0] = (short) x;
        shell.pos[1] = (short) y;
        shell.die();
    }

    /**
     * setType(47) resets the action to 0 first, so action 5 must follow; update also forces action
     * 5 for type 47 on every tick.
     */
    void die() {
        this.setType(47);
        this.setAction(this.state[9], 5);
    }

    private void tryDodge(int unitState) {
        // Runs only for framed, non-aggressive units whose raw kind field is 1. A hidden unit
        // stops and rearms a two-call delay instead.
        if (this.frames != null && !this.aggressive && unitState == 1) {
            if (this.visible) {
                if (this.state[11] > 0) {
                    --this.state[11];
                } else {
                    byte[] dirs = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
                    int distance = Math.abs(this.getDirection(dirs, this.board.player.pos[0], this.board.player.pos[1]));
                    int step = this.flags >> 10 & 63;
                    int evade = this.board.randomInt(3) >= 1 ? 1 : 0;
                    // The preference order is reversed (away from the player) when evade is set
                    // and either type % 7 is 0 or the tile offset is below screenWidth / 10 + 10.
                    if (this.state[13] % 7 == 0 || distance < GameCanvas.screenWidth / 10 + 10) {
                        if (evade != 0) {
                            dirs = new byte[]{dirs[3], dirs[2], dirs[1], dirs[0]};
                        }
                    }

                    int index = 0;

                    while (index < dirs.length) {
                        short[] next = this.board.offsetPoint(this.pos[0], this.pos[1], step, dirs[index]);
                        short nextX = next[0];
                        short nextY = next[1];
                        Unit blocker = this.board.findBlocker(nextX, nextY, this.flags >> 16 & 255, this.flags >> 24 & 255, this, true, true);
                        // The first direction whose next step is free, holds only the player, or
                        // holds a blocker without an animation ends the search. With a 1 in 20
                        // roll the unit then moves (when evading) or fires, otherwise it does
                        // nothing.
                        if (blocker == null || blocker == this.board.player || blocker.state[7] < 0) {
                            if (this.board.randomInt(20) == 0) {
                                this.setAction(dirs[index], evade != 0 ? 1 : 3);
                            }

                            return;
                        }

                        ++index;
                    }

                }
            } else {
                this.setAction(this.state[9], 0);
                this.state[11] = 2;
            }
        }
    }

    int getKind() {
        // Any kind above 8 reads as 0 here.
        int kind = this.flags >> 4 & 63;
        // Kinds outside 1..8 read as 0.
        return kind > 0 && kind <= 8 ? kind : 0;
    }

    boolean update(int event, int mode) {
        // Type 47 is the wreck set by die; it is pinned to action 5 until its animation ends.
        if (this.state[13] == 47) {
            this.state[10] = 5;
        }

        int unitState = this.flags >> 4 & 63;
        // A non-negative event runs a script. Units without a trigger (state[8] of 0) use the
        // default script. Framed units of kind 0 ignore events.
        if (event >= 0) {
            if (unitState <= 0 && this.frames != null) {
                return false;
            } else {
                return this.state[8] > 0 ? this.board.runScript(this.board.triggers[this.state[8]], event, this.board.levelState(-1, this.state[8], 0, false), this.board.levelState(-1, 0, 0, false), this.board.names[this.state[8]], this) : this.board.runScript(defaultScript, event, 1, this.board.levelState(-1, 0, 0, false), this.board.names[0], this);
            }
        } else {
            boolean cycleDone = false;
            boolean frameChanged = false;
            if (this.state[7] >= 0 && this.frames != null) {
                int frameDelay = this.flags & 15;
                // A delay below 2 advances every tick; otherwise only on ticks where counters[0]
                // is a multiple: delay 3 advances at 0, 3, 6.
                if (frameDelay < 2 || this.board.counters[0] % frameDelay == 0) {
                    int frameCount = this.frames[this.state[7]].length;
                    if (this.state[6] + 1 < frameCount) {
                        ++this.state[6];
                    } else {
                        this.state[6] = 0;
                        cycleDone = true;
                    }

                    this.board.dirtyFlags |= 1;
                    frameChanged = true;
                }
            }

            // Kind 2 units are removed once off the clip rectangle, except type 28.
            if (unitState == 2 && !this.checkBounds(this.board.clipRect) && this.state[13] != 28) {
                this.removeSelf();
                return false;
            }

            // The immunity counter does not count down while dying, so the player's 127 survives
            // until respawn.
            if (this.state[12] > 0 && this.state[10] != 5) {
                --this.state[12];
            }

            switch (this.state[10]) {
                case 0:
                    if (cycleDone && unitState > 0) {
                        this.tryDodge(unitState);
                    }
                    break;
                case 1:
                    if (this.frames != null) {
                        int step = this.flags >> 10 & 63;
                        short[] xy = this.board.offsetPoint(this.pos[0], this.pos[1], step, this.state[9]);
                        short x2 = xy[0];
                        short y2 = xy[1];
                        Unit blocker = this.board.findBlocker(x2, y2, this.flags >> 16 & 255, this.flags >> 24 & 255, this, true, true);
                        // The player (aggressive kind 1) treats kinds 3, 4, 7 and 8 as passable,
                        // so it moves onto them and collects them below.
                        if (blocker != null && (!this.aggressive || this.getKind() != 1 || blocker.getKind() != 3 && blocker.getKind() != 4 && blocker.getKind() != 7 && blocker.getKind() != 8)) {
                            // A moving shell hits whatever it runs into.
                            if (this.getKind() == 2) {
                                this.interact(this, blocker, x2, y2);
                            } else if (this.getKind() == 1 && blocker.getKind() == 2) {
                                // A tank that runs into a shell takes the hit as if the shell had
                                // moved.
                                this.interact(blocker, this, blocker.pos[0], blocker.pos[1]);
                            } else if (blocker != this) {
                                if (this.aggressive && this.getKind() == 1) {
                                    // The player returns true when blocked by an unframed unit, or
                                    // when a framed blocker's event 4 script returns true.
                                    if (blocker.frames == null) {
                                        return true;
                                    }

                                    if (blocker.update(4, 0)) {
                                        return true;
                                    }
                                } else {
                                    // Other blocked units turn towards the player and try to fire;
                                    // inside the cooldown setAction ignores this entirely.
                                    byte[] dirs = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
                                    this.getDirection(dirs, this.board.player.pos[0], this.board.player.pos[1]);
                                    this.setAction(dirs[0], 3);
                                }

                            }
                        } else {
                            this.pos[0] = x2;
                            this.pos[1] = y2;
                            short[] tile = this.board.pixelToTile(this.pos[0], this.pos[1], (short[]) null, true);
                            this.state[0] = (byte) tile[0];
                            this.state[1] = (byte) tile[1];
                            if (this.aggressive && this.getKind() == 1) {
                                this.board.scrollView(this.pos[0], this.pos[1], false, false);
                                if (blocker != null) {
                                    switch (blocker.getKind()) {
                                        case 3:
                                        case 4:
                                            // Pickup type 35 sets bit 0 of the player's flagBits,
                                            // type 36 bit 1, and so on.
                                            this.board.player.flagBits |= 1 << blocker.state[13] - 35;
                                            blocker.removeSelf();
                                            break;
                                        case 7:
                                            // Kind 7 heals 10% of maximum hit points; kind 8 adds
                                            // 50 hit points.
                                            this.changeHp(10, 1);
                                            blocker.removeSelf();
                                            break;
                                        case 8:
                                            this.changeHp(50, 0);
                                            blocker.removeSelf();
                                    }
                                }
                            }

                            this.board.dirtyFlags |= 2;
                        }
                    }

                    // Non-player units reconsider their direction after each full movement cycle.
                    if (cycleDone && (!this.aggressive || this.getKind() != 1)) {
                        this.tryDodge(unitState);
                    }
                    break;
                case 2:
                case 4:
                case 6:
                default:
                    break;
                case 3:
                    // placeUnit runs only once the fire animation completes, and the unit then
                    // returns to action 0.
                    if (cycleDone) {
                        this.board.placeUnit(this);
                        this.setAction(this.state[9], 0);
                    }
                    break;
                case 5:
                    if (cycleDone) {
                        // The player respawns at a lower level instead of being removed
                        if (this.aggressive && this.state[12] > 0) {
                            // Score drops by level squared (level 6 with score 50 leaves 14,
                            // floored at 0). Experience clears, the level falls by one down to 1,
                            // hit points refill doubled, and 30 ticks of immunity follow.
                            this.setType(10);
                            this.board.player.score -= this.board.player.state[5] * this.board.player.state[5];
                            if (this.board.player.score < 0) {
                                this.board.player.score = 0;
                            }
                            this.board.player.exp = 0;
                            if (this.state[5] > 1) {
                                --this.state[5];
                            }
                            this.updateHitPoints(this.board.player.state[13], true, true);
                            this.state[12] = 30;
                            this.setAction(this.state[9], 0);
                            break;
                        }
                        this.removeSelf();
                    }
                    break;
                case 7:
                    if (cycleDone) {
                        this.setAction(this.state[9], 0);
                    }
            }

            // Fire, dying and level-up actions (3 and above) ignore input until they finish.
            if (this.state[10] < 3) {
                this.handleKey(mode, frameChanged);
            }

            // The countdown raises event 8 on the tick it reaches zero, and that script's result
            // is returned.
            if (this.pos[2] > 0) {
                --this.pos[2];
                if (this.pos[2] <= 0) {
                    return this.update(8, 0);
                }
            }

            return false;
        }
    }

    void setType(int type) {
        this.state[13] = (byte) type;
        // The sprite comes from indexTables[1][type]; when the canvas has no frames for it, the
        // previous flags and frames are kept. The action always resets to 0.
        byte spriteIndex = this.board.indexTables[1][this.state[13]];
        if (this.board.canvas.frames[spriteIndex] != null) {
            this.flags = this.board.canvas.frameSpeeds[spriteIndex];
            this.frames = this.board.canvas.frames[spriteIndex];
        }

        this.setAction(this.state[9], 0);
    }

    /**
     * Mode 0 adds an absolute amount, and mode 1 a percentage of the maximum: 10 with a maximum of
     * 80 adds 8. Other modes only clamp the value to 0..max.
     */
    void changeHp(int amount, int mode) {
        if (mode == 0) {
            this.pos[3] = (short) (this.pos[3] + amount);
        } else if (mode == 1) {
            this.pos[3] = (short) (this.pos[3] + this.pos[4] * amount / 100);
        }

        if (this.pos[3] > this.pos[4]) {
            this.pos[3] = this.pos[4];
        } else if (this.pos[3] < 0) {
            this.pos[3] = 0;
        }

        // Bit 8 redraws the player's hit point bar.
        this.board.dirtyFlags |= 8;
    }
}
