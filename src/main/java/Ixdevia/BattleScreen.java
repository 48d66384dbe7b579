/*
 * Runs one battle session on a tile map. It loads a level's packed cell grid and its units, steps
 * them each frame, draws the map, the units and an equipment sidebar, and saves or restores
 * progress in a record store. update drives a phase held in byte 0 of counters[1], and it fires
 * level scripts through triggerWave and runScript before passing input to the player and then to
 * each unit until one takes it. Cells pack bit fields whose shifts come from levelParams[1..5] and
 * whose masks come from bitMasks. view is shared by the coordinate helpers, drawing and collision,
 * and dirtyFlags tells render what to redraw and is cleared after each render.
 */
package Ixdevia;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class BattleScreen {
	protected GameCanvas canvas;
	/**
	 * Written first in every save and read back by loadGame.
	 */
	private boolean initialized = true;
	/**
	 * Name of the record store that saveGame rewrites and loadGame reads.
	 */
	private String recordName = "ixdevia";
	/**
	 * Units in drawing order by getPriority, rebuilt when dirtyFlags bit 1 is set; units failing
	 * checkBounds against clipRect are left out and so are not drawn.
	 */
	protected Vector sortedUnits;
	protected short[] scratchShorts;
	protected String label;
	/**
	 * Index 0 is the projection type (below 2 is a plain grid with a computed visible range, 5
	 * shifts alternate rows by half a tile), 1 to 5 are cell field shifts, 6 and 7 are the pixel x
	 * and y steps per column, 8 and 9 the y and x steps per row, and 10 and 11 the tile width and
	 * height.
	 */
	protected byte[] levelParams;
	/**
	 * Collision tile size in world units, recomputed by loadLevel from the projection type;
	 * pixelToTile scales its results by these values.
	 */
	protected byte[] tileSize = new byte[] { 24, 24 };
	/**
	 * Masks for cell fields 0 to 4, paired with shifts levelParams[1..5]: 0 is the floor value, 1
	 * the structure index, 2 the unit index plus one, 3 the initial action.
	 */
	protected int[] bitMasks;
	/**
	 * Two shorts per floor value v: drawTiles draws images[2v-2], and findBlocker reads
	 * images[2v-1] as a four-bit mask of blocked quarter tiles.
	 */
	protected short[] images;
	/**
	 * Row 0 maps structure indexes and sidebar marker slots to frame ids, row 1 maps unit type
	 * indexes to frame ids.
	 */
	protected byte[][] indexTables;
	protected String[][] names;
	/**
	 * Row 0 is the level script run by triggerWave; a level's state array gets one byte per row
	 * plus one.
	 */
	protected int[][] triggers;
	/**
	 * Packed tile values indexed [row][column].
	 */
	protected int[][] cells;
	/**
	 * Slots 0 and 1 are the output of tileToPixel, pixelToTile and offsetPoint, 2 and 3 the first
	 * visible column and row, 4 and 5 the exclusive end column and row, 6 and 7 the scroll offset,
	 * 8 and 9 the map pixel extent used as scroll limits, and 10 and 11 the map size in tiles.
	 */
	protected short[] view;
	/**
	 * Bit 0 marks a scroll, bit 1 a re-sort of units, 0x80 sidebar mode; 127 asks for everything
	 * except the sidebar.
	 */
	protected byte dirtyFlags = 127;
	/**
	 * Left, top, right and bottom of the map area; the bottom 27 screen pixels stay outside it.
	 */
	protected short[] clipRect;
	/**
	 * Command codes stored in bits 20 to 23 of a script word.
	 */
	static final byte CMD_TEXT = 0;
	static final byte CMD_DOOR = 1;
	static final byte CMD_COUNTDOWN = 2;
	static final byte CMD_ACTION = 5;
	static final byte CMD_LEVEL_STATE = 8;
	static final byte CMD_SAVE = 9;
	static final byte CMD_CONFIRM = 11;
	static final byte CMD_CHOICE = 12;
	/**
	 * Event passed with the raw key input during play.
	 */
	static final byte EVENT_NONE = -1;
	/**
	 * While true, update returns at once and the battle does not advance.
	 */
	protected boolean waiting = true;
	protected boolean paused = false;
	/**
	 * One byte array per level, null until the level is first entered; levelState reports 7 for a
	 * null array.
	 */
	private byte[][] levelStates;
	/**
	 * Slot 0 counts frames for animation, slot 1 packs four byte counters, slot 2 packs the two
	 * 16-bit timers 4 and 5, and slot 3 counts play ticks for weapon cooldowns.
	 */
	protected int[] counters = new int[4];
	protected PlayerUnit player;
	protected Vector units;
	private Random random = new Random();
	private boolean busy = false;
	/**
	 * Unit steps for directions 0 to 3 as x, y pairs in tile space.
	 */
	static byte[][] DIRECTIONS = new byte[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	/**
	 * A unit type index is chassis times 7 plus weapon; sidebar entries 0 to 3 are chassis and 4
	 * to 10 are weapons.
	 */
	static String[] chassisNames = new String[] { "\u8f7b\u578b\u8f66\u5ea7", "\u4e2d\u578b\u8f66\u5ea7", "\u91cd\u578b\u8f66\u5ea7",
			"\u6c14\u57ab\u8f66\u5ea7" };
	/**
	 * The array length, 4, is the chassis count used in the type index arithmetic.
	 */
	static byte[] chassisSlots = new byte[] { 6, 10, 14, 10 };
	static byte[] armorValues = new byte[] { 1, 2, 3, 2 };
	static String[] weaponNames = new String[] { "\u5e03\u96f7\u8f66", "\u8f7b\u578b\u706b\u70ae", "\u706b\u7bad\u70ae",
			"\u91cd\u578b\u706b\u70ae", "\u52a0\u519c\u70ae", "\u6fc0\u5149", "\u8d85\u7ea7\u6fc0\u5149" };
	static byte[] weaponSlots = new byte[] { 2, 3, 2, 4, 5, 2, 3 };
	static byte[] attackValues = new byte[] { 10, 4, 6, 5, 7, 6, 8 };
	/**
	 * Ticks between shots; the sidebar shows 100 divided by this value, and render shortens it
	 * with the player's level.
	 */
	static byte[] fireIntervals = new byte[] { 50, 10, 30, 20, 30, 15, 20 };
	byte clearCount = 0;
	byte stage = 0;
	/**
	 * Count of kind 1 units created by loadLevel; unitTotal keeps that starting figure.
	 */
	byte unitCount = 0;
	byte unitTotal = 0;
	/**
	 * Selected sidebar entry, kept in 0 to 10 by handleKey.
	 */
	byte cursor = 0;
	/**
	 * Sidebar preview frame, picked again every 30 frames.
	 */
	byte frameIndex = 0;
	Sound[] sounds = new Sound[4];

	void initSounds() {
		// Sound resources 1 to 4 become sounds[0] to sounds[3], so playSound takes 0 to 3.
		for (int i = 0; i < 4; i++) {
			byte[] s = canvas.readSound(i + 1);
			this.sounds[i] = new Sound(s, 1);
			this.sounds[i].setGain(120);
		}
	}

	void playSound(int soundType) {
		this.sounds[soundType].play(1);
	}

	/**
	 * Sets the map clip area, allocates one state slot per level, creates the player and sounds,
	 * and seeds the random generator from the clock.
	 */
	public BattleScreen(GameCanvas c, int levelCount) {
		this.canvas = c;
		this.view = new short[12];
		this.indexTables = new byte[2][];
		this.clipRect = new short[4];
		this.clipRect[0] = (short) 0;
		this.clipRect[1] = (short) 0;
		this.clipRect[2] = (short) GameCanvas.screenWidth;
		this.clipRect[3] = (short) (GameCanvas.screenHeight - 27);
		this.levelStates = new byte[levelCount][];
		this.units = new Vector();
		this.sortedUnits = new Vector();
		this.player = new PlayerUnit(this, 10);
		initSounds();
		this.random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Each script word packs the event type in bits 28 to 31, a phase in bits 24 to 26 (0 matches
	 * anything), a bit 27 that compares that phase with phaseCounter instead of currentPhase, the
	 * command in bits 20 to 23 and arguments below. Every matching word runs in order. The result
	 * is true when event 4 matched or a door loaded a level.
	 */
	boolean runScript(int[] script, int eventType, int currentPhase, int phaseCounter, String[] strings,
			Unit target) {
		// Phase 7 is what levelState returns for an unvisited level or an out-of-range slot, so
		// such calls run nothing.
		if ((script == null) || (currentPhase == 7)) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < script.length; i++) {
			// Example: word 0x12000400 has event 1, phase 2 and command 0 with string id 1, so it
			// shows string 1 on event 1 only while currentPhase is 2.
			if (((script[i] >> 28 & 0xF) == eventType)
					&& (((script[i] >> 24 & 0x7) == 0) || ((script[i] >> 27 & 0x1) == 0 ? (script[i] >> 24 & 0x7) == currentPhase
							: (script[i] >> 24 & 0x7) == phaseCounter))) {
				if (eventType == 4) {
					// Event 4 resets the player's action and refreshes the canvas.
					this.player.setAction(this.player.state[9], 0);
					this.canvas.resetInput();
					result = true;
				}
				switch (script[i] >> 20 & 0xF) {
					case CMD_TEXT:
						// The string id is in bits 10 to 17; each line is shown in its own dialog,
						// and a leading '^' is always stripped while '@' is stripped only when
						// there is a target unit.
						int strId = script[i] >> 10 & 0xFF;
						String[] lines = this.canvas.splitLines(strings[strId]);
						for (int j = 0; j < lines.length; j++) {
							char prefix = lines[j].charAt(0);
							if ((prefix == '@') && (target != null)) {
								lines[j] = lines[j].substring(1);
							} else if (prefix == '^') {
								lines[j] = lines[j].substring(1);
							}
							this.canvas.showDialog(lines[j], null);
						}
						break;
					case CMD_DOOR:
						// The target level is in bits 12 to 19, the start tile in bits 7 to 11 and
						// 2 to 6, and the start action in bits 0 and 1. Event 3 runs on the old
						// level's script and units first, and busy makes the next update wipe the
						// screen. The early return skips the rest of this script, whose data
						// belongs to the old level.
						int targetLevel = script[i] >> 12 & 0xFF;
						int tx = script[i] >> 7 & 0x1F;
						int ty = script[i] >> 2 & 0x1F;
						int initAction = script[i] & 0x3;
						triggerWave(3, true);
						notifyUnits(3, 0);
						this.busy = true;
						loadLevel(targetLevel, tx, ty, initAction);
						scrollView(tx, ty, true, true);
						this.sortedUnits.removeAllElements();
						insertSorted(this.player);
						this.dirtyFlags = 127;
						return true;
					case CMD_COUNTDOWN:
						// Start a countdown on the target unit or on a level timer.
						int toWait = script[i] & 0xFFFFF;
						// Without a target, the level script triggers[0] arms timer 5 and any
						// other script arms timer 4; update counts these down and fires event 8
						// when one reaches zero.
						if (target != null) {
							target.pos[2] = (short) toWait;
						} else if (script == this.triggers[0]) {
							counter(5, toWait, true);
						} else {
							counter(4, toWait, true);
						}
						break;
					case CMD_ACTION:
						// The low three bits give the action passed to the target unit; without a
						// target nothing happens.
						int direction = script[i] & 0x7;
						if (target != null) {
							target.setAction(direction, 0);
						}
						break;
					case CMD_LEVEL_STATE:
						// Bits 10 to 17 give the level, 5 to 9 the new value and 0 to 4 the slot.
						// A value of 0 leaves the slot as it is, but on the current level the
						// units tied to that slot through state[8] still get state[7] set to -1.
						// Unvisited levels are skipped.
						int currentLevel = counter(2, 0, false);
						int levelId = script[i] >> 10 & 0xFF;
						int slot = script[i] & 0x1F;
						int value = script[i] >> 5 & 0x1F;
						if (this.levelStates[levelId] != null) {
							if (value > 0) {
								this.levelStates[levelId][slot] = (byte) value;
							}
							if (levelId == currentLevel) {
								for (int k = 0; k < this.units.size(); k++) {
									Unit u = (Unit) this.units.elementAt(k);
									if (u.state[8] == slot) {
										u.state[7] = -1;
									}
								}
							}
						}
						break;
					case CMD_SAVE:
						int saveState = script[i] & 0xFF;
						saveGame(saveState);
						break;
					case CMD_CONFIRM:
						// Bits 14 to 19 give the question string. A nonzero low byte skips the
						// prompt and takes the no branch: no runs this script's event 10 words and
						// yes its event 9 words, with the same phases.
						int questionId = script[i] >> 14 & 0x3F;
						int skipQuestion = script[i] & 0xFF;
						if ((skipQuestion > 0) || (!this.canvas.confirm(strings[questionId]))) {
							runScript(script, 10, currentPhase, phaseCounter, strings, target);
						} else {
							runScript(script, 9, currentPhase, phaseCounter, strings, target);
						}
						break;
					case CMD_CHOICE:
						// The first line of the string is the title and the rest are options;
						// fewer than two lines shows nothing. The chosen index becomes both phases
						// for event 11 words, so a word with phase k fires for option k. Option 0
						// fires only wildcard words, and a negative choice runs nothing.
						int choiceId = script[i] >> 14 & 0x3F;
						int skipChoice = script[i] & 0xFF;
						if (skipChoice <= 0) {
							String[] parts = this.canvas.splitLines(strings[choiceId]);
							if (parts.length > 1) {
								String title = parts[0];
								String[] options = new String[parts.length - 1];
								for (int p = 0; p < options.length; p++) {
									options[p] = parts[(p + 1)];
								}
								int choice = this.canvas.askChoice(title, options);
								if (choice >= 0) {
									runScript(script, 11, choice, choice, strings, target);
								}
							}
						}
				}
			}
		}
		return result;
	}

	/**
	 * Returns false and sets waiting after showing text 9 with the level id if the canvas cannot
	 * load the stage. Otherwise it sets the collision tile size, stores the level in counter 2,
	 * clears both timers, places or rebinds the player, rebuilds the units from the cells and sets
	 * the phase.
	 */
	private boolean loadLevel(int levelId, int startX, int startY, int startIndex) {
		if (!this.canvas.loadStage(levelId, this, true)) {
			String[] param = { "" + levelId };
			this.canvas.showDialog(this.canvas.formatText(this.canvas.texts[9], param), null);
			this.waiting = true;
			return false;
		}
		// Example: type 2 with a 44-pixel tile gives 44 * 24 / 44 = 24 units. Types 3 and 4 divide
		// by 42 and 33, type 5 uses the tile width directly, and the rest take both pixel sizes.
		switch (this.levelParams[0]) {
			case 2:
				this.tileSize[1] = (this.tileSize[0] = (byte) (this.levelParams[10] * 24 / 44));
				break;
			case 3:
				this.tileSize[1] = (this.tileSize[0] = (byte) (this.levelParams[10] * 24 / 42));
				break;
			case 4:
				this.tileSize[1] = (this.tileSize[0] = (byte) (this.levelParams[10] * 24 / 33));
				break;
			case 5:
				this.tileSize[1] = (this.tileSize[0] = this.levelParams[10]);
				break;
			default:
				this.tileSize[0] = this.levelParams[10];
				this.tileSize[1] = this.levelParams[11];
		}
		counter(2, levelId, true);
		// Clears timers 4 and 5 together, since both live in counters[2].
		this.counters[2] = 0;
		if (this.indexTables[1].length > 0) {
			int playerIndex = this.indexTables[1][this.player.state[13]];
			// A negative startX, as used by loadGame, keeps the player's restored position and
			// only rebinds frames for its current type.
			if (startX >= 0) {
				this.player.setup(startX, startY, this.canvas.frames[playerIndex],
						this.canvas.frameSpeeds[playerIndex], 0, null, true, false);
				this.player.setAction(startIndex, 0);
			} else {
				this.player.frames = this.canvas.frames[playerIndex];
				this.player.flags = this.canvas.frameSpeeds[playerIndex];
			}
		}
		this.units.removeAllElements();
		if (this.levelStates[levelId] == null) {
			// One byte per trigger row plus one, all starting at 1. Phase 2 makes update run the
			// entry event 0, and phase 1 skips it.
			this.levelStates[levelId] = new byte[this.triggers.length + 1];
			for (int i = 0; i < this.levelStates[levelId].length; i++) {
				this.levelStates[levelId][i] = 1;
			}
			// First visit to this level.
			counter(0, 2, true);
		} else {
			// Level visited before.
			counter(0, 1, true);
		}
		// A cell becomes a unit when its unit field (stored as index plus one) or its action field
		// is nonzero; action-only cells get no frames. Every unit sees this level's state array.
		this.unitCount = 0;
		for (int ty = 0; ty < this.cells.length; ty++) {
			for (int tx = 0; tx < this.cells[ty].length; tx++) {
				int unitIndex = (this.cells[ty][tx] >> this.levelParams[3] & this.bitMasks[2]) - 1;
				int action = this.cells[ty][tx] >> this.levelParams[4] & this.bitMasks[3];
				if ((unitIndex >= 0) || (action > 0)) {
					Unit newUnit = new Unit(this, 0, 0, unitIndex, false);
					int aiPattern = 0;
					int[][] aiFrames = null;
					if (unitIndex >= 0) {
						int unitId = this.indexTables[1][unitIndex];
						aiPattern = this.canvas.frameSpeeds[unitId];
						aiFrames = this.canvas.frames[unitId];
					}
					newUnit.setup(tx, ty, aiFrames, aiPattern, action, this.levelStates[levelId],
							true, false);
					this.units.addElement(newUnit);
					if (newUnit.getKind() == 1) {
						// Only kind 1 units are counted.
						this.unitCount = (byte) (this.unitCount + 1);
					}
				}
			}
		}
		this.unitTotal = this.unitCount;
		return true;
	}

	/**
	 * In findBlocker with checkBusy, a true result lets the pair overlap. Only units of kinds 1 and
	 * 2 as the first argument can ever return true.
	 */
	boolean conflicts(Unit a, Unit b) {
		switch (a.getKind()) {
			case 1:
				switch (b.getKind()) {
					case 2:
						if (a.aggressive == b.aggressive) {
							return true;
						}
						break;
					case 3:
					case 4:
					case 7:
					case 8:
						if (!a.aggressive) {
							return true;
						}
						break;
					case 5:
						return true;
				}
				break;
			case 2:
				switch (b.getKind()) {
					case 1:
					case 2:
						if (a.aggressive == b.aggressive) {
							return true;
						}
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						return true;
				}
		}
		return false;
	}

	/**
	 * Converts the pixel point with pixelToTile and checks a box of the given half sizes against
	 * the map edge, the player, each unit and then the 2 by 2 block of tiles nearest the point.
	 * Returns the unit hit, the caller itself for the map edge, a wall or a structure, or null
	 * when clear. With checkBusy, pairs that conflicts accepts are ignored. Structure hits store
	 * their tile in caller.state[14] and [15], which start at -1.
	 */
	Unit findBlocker(int screenX, int screenY, int halfW, int halfH, Unit caller, boolean checkWalls,
			boolean checkBusy) {
		short[] pos = pixelToTile(screenX, screenY, null, false);
		short px = pos[0];
		short py = pos[1];
		// pos is view itself; px and py keep the values in case later calls rewrite view.
		int cx = pos[0] / this.tileSize[0];
		int cy = pos[1] / this.tileSize[1];
		caller.state[14] = -1;
		caller.state[15] = -1;
		// Odd directions swap the half sizes: half 10 by 4 facing direction 1 becomes 4 by 10.
		if (caller.state[9] % 2 == 1) {
			int t = halfW;
			halfW = halfH;
			halfH = t;
		}
		short[] bounds = { (short) (pos[0] - halfW), (short) (pos[1] - halfH), (short) (pos[0] + halfW),
				(short) (pos[1] + halfH) };
		if ((bounds[0] < 0) || (bounds[1] < 0) || (bounds[2] >= this.view[10] * this.tileSize[0])
				|| (bounds[3] >= this.view[11] * this.tileSize[1])) {
			return caller;
		}
		if ((caller != this.player)
				&& ((!checkBusy) || (!conflicts(caller, this.player)))
				&& (this.player.inRange(bounds, cx, cy))) {
			return this.player;
		}
		for (int i = 0; i < this.units.size(); i++) {
			Unit hit = (Unit) this.units.elementAt(i);
			if ((hit == caller) || (checkBusy && (conflicts(caller, hit)))
					|| (!hit.inRange(bounds, cx, cy))) {
				continue;
			}
			// With checkWalls, a frameless unit such as an action tile blocks only if its update
			// with event 4 returns true.
			if ((!checkWalls) || (hit.frames != null)) {
				return hit;
			}
			if (hit.update(4, 0)) {
				return hit;
			}
		}
		byte halfTileW = (byte) (this.tileSize[0] >> 1);
		byte halfTileH = (byte) (this.tileSize[1] >> 1);
		// The offset from the tile centre picks which neighbours are tested. With 24-unit tiles
		// and px 30, cx is 1, relX is -6, and columns 0 and 1 are checked from wallX 0. With px
		// 40, relX is 4, and columns 1 and 2 are checked from wallX 24.
		int relX = px - (cx * this.tileSize[0] + halfTileW);
		int relY = py - (cy * this.tileSize[1] + halfTileH);
		int baseX = -1;
		int baseY = -1;
		int wallX = (cx - 1) * this.tileSize[0];
		int wallY = (cy - 1) * this.tileSize[1];
		if (relX > 0) {
			baseX++;
			wallX += this.tileSize[0];
		}
		if (relY > 0) {
			baseY++;
			wallY += this.tileSize[1];
		}
		// Quarter-tile origins for wall face bits 0 to 3: top left, top right, bottom right,
		// bottom left.
		byte[][] offsets = { { 0, 0 }, { halfTileW, 0 }, { halfTileW, halfTileH }, { 0, halfTileH } };
		for (int sy = 0; sy < 2; sy++) {
			for (int sx = 0; sx < 2; sx++) {
				int tx = cx + baseX + sx;
				if ((tx < 0) || (tx >= this.view[10])) {
					continue;
				}
				int ty = cy + baseY + sy;
				if ((ty < 0) || (ty >= this.view[11])) {
					continue;
				}
				int structIdx = this.cells[ty][tx] >> this.levelParams[2] & this.bitMasks[1];
				if (structIdx > 0) {
					byte structType = this.indexTables[0][(structIdx - 1)];
					int structData = this.canvas.frameSpeeds[structType];
					int structKind = structData >> 4 & 0x3F;
					// Units of kind 2 pass through structures whose cell has bit 31 set or whose
					// kind is 6.
					if ((caller.getKind() != 2)
							|| (((this.cells[ty][tx] & 0x80000000) == 0)
									&& (structKind != 6))) {
						// Kind 0 structures block their whole tile. Others use half sizes from
						// bits 16 to 23 and 24 to 31, centred on the tile, and kinds 2 to 5 shift
						// that box along DIRECTIONS by bits 10 to 14.
						if (structKind == 0) {
							short[] corner = { (short) (wallX + sx * this.tileSize[0]),
									(short) wallY, 0, 0 };
							corner[2] = (short) (corner[0] + this.tileSize[0]);
							corner[3] = (short) (corner[1] + this.tileSize[1]);
							if (GameCanvas.intersects(bounds, corner)) {
								caller.state[14] = ((byte) tx);
								caller.state[15] = ((byte) ty);
								return caller;
							}
						} else {
							int spriteHalfW = structData >> 16 & 0xFF;
							int spriteHalfH = structData >> 24 & 0xFF;
							int spriteX = this.tileSize[0] * tx + (this.tileSize[0] >> 1);
							int spriteY = this.tileSize[1] * ty + (this.tileSize[1] >> 1);
							if ((structKind >= 2) && (structKind <= 5)) {
								spriteX += DIRECTIONS[(structKind - 2)][0] * (structData >> 10 & 0x1F);
								spriteY += DIRECTIONS[(structKind - 2)][1] * (structData >> 10 & 0x1F);
							}
							if (GameCanvas.intersects(bounds, new short[] { (short) (spriteX - spriteHalfW),
									(short) (spriteY - spriteHalfH),
									(short) (spriteX + spriteHalfW),
									(short) (spriteY + spriteHalfH) })) {
								caller.state[14] = ((byte) tx);
								caller.state[15] = ((byte) ty);
								return caller;
							}
						}
					}
				}
				short[] wallRect = { (short) (wallX + sx * this.tileSize[0]), (short) wallY, 0, 0 };
				wallRect[2] = (short) (wallRect[0] + this.tileSize[0]);
				wallRect[3] = (short) (wallRect[1] + this.tileSize[1]);
				if (GameCanvas.intersects(bounds, wallRect)) {
					int wallIdx = (this.cells[ty][tx] >> this.levelParams[1] & this.bitMasks[0]) * 2;
					// A wall value of 0 has no image pair and blocks nothing. A type index divided by
					// the weapon count gives the chassis. The last chassis and units of kind 2
					// ignore walls.
					if ((wallIdx == 0)
							|| (caller.state[13] / weaponSlots.length == chassisSlots.length - 1)
							|| (caller.getKind() == 2)) {
						continue;
					}
					// A mask of 15 blocks any overlap with the tile at once.
					if (this.images[(wallIdx - 1)] == 15) {
						return caller;
					}
					if (this.images[(wallIdx - 1)] != 0) {
						// Each set bit blocks one quarter inset by 2 units per side; with 24-unit
						// tiles each quarter box is 8 by 8.
						for (int face = 0; face < 4; face++) {
							if ((this.images[(wallIdx - 1)] >> face & 0x1) == 0) {
								continue;
							}
							short[] corner = { (short) (wallX + sx * this.tileSize[0] + offsets[face][0] + 2),
									(short) (wallY + offsets[face][1] + 2), 0, 0 };
							corner[2] = (short) (corner[0] + halfTileW - 4);
							corner[3] = (short) (corner[1] + halfTileH - 4);
							if (GameCanvas.intersects(bounds, corner)) {
								return caller;
							}
						}
					}
				}
			}
			// Moves the wall rectangle down to the second row of the block; columns come from sx.
			wallY += this.tileSize[1];
		}
		return null;
	}

	/**
	 * Rewrites field fieldIndex (0 to 4) of one cell and leaves its other bits as they were,
	 * masking the value to the field width. For example, with mask 0xF and shift 8, value 0x13
	 * stores 3 in bits 8 to 11. Returns false for a bad field index, a field with mask 0 or a cell
	 * outside the grid.
	 */
	boolean setCellField(int col, int row, int fieldIndex, int value) {
		if ((fieldIndex < 0) || (fieldIndex > 4)) {
			return false;
		}
		int fieldMask = this.bitMasks[fieldIndex];
		if (fieldMask == 0) {
			return false;
		}
		byte fieldShift = this.levelParams[(fieldIndex + 1)];
		if ((col < 0) || (row < 0) || (row >= this.cells.length)
				|| (col >= this.cells[row].length)) {
			return false;
		}
		int clampedValue = value & fieldMask;
		this.cells[row][col] &= (fieldMask << fieldShift ^ 0xFFFFFFFF);
		this.cells[row][col] |= (clampedValue << fieldShift);
		return true;
	}

	/**
	 * Clears the map area, then walks rows from view[3] and columns from view[4] - 1 down to
	 * view[2], starting at the top-right visible tile's pixel plus the scroll offset and stepping
	 * by levelParams[6..9]. Projection types 2 and up skip tiles outside the clip. A floor value
	 * of 0 draws nothing.
	 */
	private void drawTiles(Graphics g) {
		g.setColor(0);
		g.fillRect(this.clipRect[0], this.clipRect[1], this.clipRect[2] - this.clipRect[0],
				this.clipRect[3] - this.clipRect[1]);
		if (this.cells == null) {
			return;
		}
		tileToPixel(this.view[4] - 1, this.view[3], this.view);
		int originX = this.view[0] + this.view[6];
		int originY = this.view[1] + this.view[7];
		int halfTileW = this.levelParams[10] >> 1;
		int halfTileH = this.levelParams[11] >> 1;
		for (int ty = this.view[3]; ty < this.view[5]; ty++) {
			int px = originX;
			int py = originY;
			if ((this.levelParams[0] == 5) && (ty % 2 == 0)) {
				px += (this.levelParams[10] >> 1);
			}
			for (int tx = this.view[4] - 1; tx >= this.view[2]; tx--) {
				if ((this.levelParams[0] < 2)
						|| ((px + halfTileW > this.clipRect[0]) && (py + halfTileH > this.clipRect[1])
								&& (px - halfTileW < this.clipRect[2])
								&& (py - halfTileH < this.clipRect[3]))) {
					int imgIdx = (this.cells[ty][tx] >> this.levelParams[1] & this.bitMasks[0]) * 2;
					if ((imgIdx > 0) && (imgIdx <= this.images.length)) {
						this.canvas.drawCell(g, this.images[(imgIdx - 2)], px, py, this.clipRect, 0);
					}
				}
				px -= this.levelParams[6];
				py += this.levelParams[7];
			}
			originX += this.levelParams[9];
			originY += this.levelParams[8];
		}
	}

	/**
	 * Draws the equipment screen: player stats, a scrolling column of the 11 item slots, and the
	 * name and stats of the entry under the cursor.
	 */
	private void drawSidebar(Graphics g) {
		g.setColor(4210752);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(12237498);
		g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
		g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
		g.drawRect(2, 2, 41, 5 + this.canvas.lineHeight * 3);
		g.drawRect(2, 2, GameCanvas.screenWidth - 36, 5 + this.canvas.lineHeight * 3);
		int slotCount = (GameCanvas.screenHeight - 45) / 25;
		g.drawRect(GameCanvas.screenWidth - 34, 2, 31, 11);
		for (int i = 0; i < slotCount; i++) {
			g.drawRect(GameCanvas.screenWidth - 34, 13 + i * 25, 31, 25);
		}
		g.drawRect(GameCanvas.screenWidth - 34, 13 + slotCount * 25, 31, 11);
		int scrollStart = 0;
		int scrollOffset = 0;
		// Example with 6 boxes: cursor 1 gives highlight box 1 and entries 0 to 5; cursor 5 gives
		// box 3 and entries 2 to 7; cursor 9 gives box 4 and entries 5 to 10, so the list stops at
		// the last entry.
		if (this.cursor < slotCount / 2) {
			scrollStart = this.cursor;
		} else if (10 - this.cursor < slotCount / 2) {
			scrollStart = slotCount + this.cursor - 11;
			scrollOffset = this.cursor - scrollStart;
		} else {
			scrollStart = slotCount / 2;
			scrollOffset = this.cursor - scrollStart;
		}
		g.setColor(16768512);
		g.drawRect(GameCanvas.screenWidth - 34, 13 + scrollStart * 25, 31, 25);
		short[] clip = { 0, 0, (short) GameCanvas.screenWidth, (short) GameCanvas.screenHeight };
		// Markers above and below the item list.
		this.canvas.drawSprites(g,
				this.canvas.frames[this.indexTables[0][23]][0],
				GameCanvas.screenWidth - 21, 4, this.counters[0], -1, clip);
		this.canvas.drawSprites(g,
				this.canvas.frames[this.indexTables[0][24]][0],
				GameCanvas.screenWidth - 21, 15 + slotCount * 25, this.counters[0], -1, clip);
		// Items the player holds draw their own frame from indexTables[1] at 35 plus the entry;
		// missing items draw marker 25.
		for (int i = scrollOffset; i < scrollOffset + slotCount; i++) {
			if (this.player.hasFlag((byte) i)) {
				this.canvas.drawSprites(g,
						this.canvas.frames[this.indexTables[1][35 + i]][0],
						GameCanvas.screenWidth - 18, 26 + (i - scrollOffset) * 25, this.counters[0], -1, clip);
				continue;
			}
			this.canvas.drawSprites(g,
					this.canvas.frames[this.indexTables[0][25]][0],
					GameCanvas.screenWidth - 18, 26 + (i - scrollOffset) * 25, this.counters[0], -1, clip);
		}
		if (this.counters[0] % 30 == 0) {
			this.frameIndex = ((byte) randomInt(16));
		}
		this.canvas.drawSprites(g,
				this.canvas.frames[this.indexTables[1][this.player.state[13]]][this.frameIndex], 24,
				5 + this.canvas.lineHeight * 3 / 2, this.counters[0] / 2, -1, clip);
		GameCanvas.drawShadowText(
				"\u7ea7\u522b:" + this.player.state[5],
				45, 5, g, 13619151, 127);
		GameCanvas.drawShadowText(
				"\u653b\u51fb:" + this.player.getStat(0),
				45, 5 + this.canvas.lineHeight, g, 13619151, 127);
		GameCanvas.drawShadowText(
				"\u88c5\u7532:" + this.player.getStat(1),
				45, 5 + this.canvas.lineHeight * 2, g, 13619151, 127);
		// Chassis entries show armour and speed cursor * 2 + 2; weapons show attack and 100 /
		// interval, so interval 20 reads 5.
		if (this.player.hasFlag(this.cursor)) {
			if (this.cursor < 4) {
				GameCanvas.drawShadowText(chassisNames[this.cursor],
						10, 12 + this.canvas.lineHeight * 3, g, 16711680, 127);
				GameCanvas.drawShadowText(
						"\u88c5\u7532:" + armorValues[this.cursor],
						10, 15 + this.canvas.lineHeight * 4, g, 13619151, 127);
				GameCanvas.drawShadowText(
						new StringBuffer()
								.append("\u901f\u5ea6:").append(this.cursor * 2 + 2).toString(),
						10, 15 + this.canvas.lineHeight * 5, g, 13619151, 127);
			} else {
				GameCanvas.drawShadowText(weaponNames[(this.cursor - 4)],
						10, 12 + this.canvas.lineHeight * 3, g, 16711680, 127);
				GameCanvas.drawShadowText(
						"\u653b\u51fb:" + attackValues[(this.cursor - 4)],
						10, 15 + this.canvas.lineHeight * 4, g, 13619151, 127);
				GameCanvas.drawShadowText("\u5c04\u901f:" + (100 / fireIntervals[(this.cursor - 4)]),
						10, 15 + this.canvas.lineHeight * 5, g, 13619151, 127);
			}
		} else {
			GameCanvas.drawShadowText("\u672a\u83b7\u5f97\u6b64\u88c5\u5907",
					5, 8 + this.canvas.lineHeight * 4, g, 16711680, 127);
		}
		this.canvas.drawButton(GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4, g, "\u79bb\u5f00", true, 4144959);
		this.canvas.drawButton(4, GameCanvas.screenHeight - 4, g, "\u88c5\u5907", false, 4144959);
	}

	/**
	 * Walks tiles in the same order as drawTiles, drawing each structure (frame 1 when bit 31 of
	 * the cell is set) and then the sorted units that belong at that point.
	 */
	private void drawUnits(Graphics g) {
		if (this.cells == null) {
			return;
		}
		tileToPixel(this.view[4] - 1, this.view[3], this.view);
		int originX = this.view[0] + this.view[6];
		int originY = this.view[1] + this.view[7];
		int unitIdx = 0;
		int halfTileW = this.levelParams[10] >> 1;
		int halfTileH = this.levelParams[11] >> 1;
		for (int ty = this.view[3]; ty < this.view[5]; ty++) {
			int px = originX;
			int py = originY;
			if ((this.levelParams[0] == 5) && (ty % 2 == 0)) {
				px += (this.levelParams[10] >> 1);
			}
			for (int tx = this.view[4] - 1; tx >= this.view[2]; tx--) {
				boolean inRange = false;
				if ((this.levelParams[0] < 2)
						|| ((px + halfTileW > this.clipRect[0]) && (py + halfTileH > this.clipRect[1])
								&& (px - halfTileW < this.clipRect[2])
								&& (py - halfTileH < this.clipRect[3]))) {
					inRange = true;
					int structIdx = this.cells[ty][tx] >> this.levelParams[2] & this.bitMasks[1];
					if (structIdx > 0) {
						this.canvas.drawSprites(g,
								this.canvas.frames[this.indexTables[0][(structIdx - 1)]][((this.cells[ty][tx] & 0x80000000) == 0
										? 0
										: 1)],
								px, py, this.counters[0], -1, this.clipRect);
					}
				}
				// Units are taken in sorted order while their column is at least tx and their row
				// at most ty, so sortedUnits must follow this walk. A unit on a tile outside the
				// clip is still passed over, just not drawn.
				for (; unitIdx < this.sortedUnits.size(); unitIdx++) {
					Unit u = (Unit) this.sortedUnits.elementAt(unitIdx);
					if ((u.state[0] < tx) || (u.state[1] > ty)) {
						break;
					}
					if (inRange) {
						u.draw(g, this.clipRect);
					}
				}
				px -= this.levelParams[6];
				py += this.levelParams[7];
			}
			originX += this.levelParams[9];
			originY += this.levelParams[8];
		}
	}

	/**
	 * Moves a pixel point distance units along a tile direction, using the column and row steps
	 * scaled by the tile height. For example, direction 1, distance 12, step 24, a y step of 0 and
	 * tile height 24 gives deltaX 12. The result is written to view[0..1].
	 */
	short[] offsetPoint(int srcX, int srcY, int distance, int direction) {
		int offX = distance * DIRECTIONS[direction][0];
		int offY = distance * DIRECTIONS[direction][1];
		int deltaX = offX * this.levelParams[6] / this.levelParams[11]
				+ offY * this.levelParams[9] / this.levelParams[11];
		int deltaY = offY * this.levelParams[8] / this.levelParams[11]
				+ -offX * this.levelParams[7] / this.levelParams[11];
		this.view[0] = ((short) (srcX + deltaX));
		this.view[1] = ((short) (srcY + deltaY));
		return this.view;
	}

	/**
	 * Gives a tile's centre pixel, with the column term of y counted from the right edge. With
	 * steps 24, 0, 24, 0 and 24-pixel tiles, tile (2, 3) maps to (60, 84). Type 5 adds another
	 * half tile to x.
	 */
	short[] tileToPixel(int tx, int ty, short[] out) {
		if (out == null) {
			out = this.view;
		}
		out[0] = (short) (this.levelParams[6] * tx + this.levelParams[9] * ty);
		out[1] = (short) (this.levelParams[8] * ty
				+ this.levelParams[7] * (this.view[10] - tx - 1));
		if (this.levelParams[0] == 5) {
			out[0] += (this.levelParams[10] >> 1);
		}
		out[0] += (this.levelParams[10] >> 1);
		out[1] += (this.levelParams[11] >> 1);
		return out;
	}

	/**
	 * Solves the inverse of the tileToPixel steps. rawMode returns tile indexes; otherwise results
	 * are scaled by tileSize into world units. With the steps above, pixel y 84 gives 24 * 84 /
	 * 576 = 3 in raw mode, or 84 scaled by 24 otherwise, which divides back to tile 3.
	 */
	short[] pixelToTile(int screenX, int screenY, short[] out, boolean rawMode) {
		if (out == null) {
			out = this.view;
		}
		int decodeY = this.levelParams[7] * screenX + this.levelParams[6] * screenY
				- this.view[10] * this.levelParams[7] * this.levelParams[6];
		if (!rawMode) {
			decodeY *= this.tileSize[1];
		}
		out[1] = ((short) (decodeY / (this.levelParams[7] * this.levelParams[9]
				+ this.levelParams[6] * this.levelParams[8])));
		if (this.levelParams[0] == 5) {
			screenX -= (this.levelParams[10] >> 1);
		}
		int decodeX = this.levelParams[8] * screenX - this.levelParams[9] * screenY
				+ this.levelParams[9] * this.levelParams[7] * this.view[10];
		if (!rawMode) {
			decodeX *= this.tileSize[0];
		}
		out[0] = ((short) (decodeX / (this.levelParams[6] * this.levelParams[8]
				+ this.levelParams[9] * this.levelParams[7])));
		return out;
	}

	/**
	 * Centres the clip area on the focus pixel, or on a tile's centre when isTilePos is set, and
	 * clamps so the view stays inside the map extent in view[8] and view[9]. Returns false when
	 * the offset did not change and forceUpdate is off; otherwise it refreshes the visible tile
	 * range and marks a scroll.
	 */
	boolean scrollView(int focusX, int focusY, boolean isTilePos, boolean forceUpdate) {
		if (isTilePos) {
			tileToPixel(focusX, focusY, this.view);
			focusX = this.view[0];
			focusY = this.view[1];
		}
		short oldScrollX = this.view[6];
		short oldScrollY = this.view[7];
		// Example: a clip width of 240 and a focus at x 60 gives 120 - 60 = 60, which is clamped
		// to the left edge 0.
		this.view[6] = ((short) ((this.clipRect[2] + this.clipRect[0] >> 1) - focusX));
		if (this.view[6] > this.clipRect[0]) {
			this.view[6] = this.clipRect[0];
		}
		if (this.clipRect[2] - this.view[6] > this.view[8]) {
			this.view[6] = ((short) (this.clipRect[2] - this.view[8]));
		}
		this.view[7] = ((short) ((this.clipRect[3] + this.clipRect[1] >> 1) - focusY));
		if (this.view[7] > this.clipRect[1]) {
			this.view[7] = this.clipRect[1];
		}
		if (this.clipRect[3] - this.view[7] > this.view[9]) {
			this.view[7] = ((short) (this.clipRect[3] - this.view[9]));
		}
		if ((!forceUpdate) && (oldScrollX == this.view[6]) && (oldScrollY == this.view[7])) {
			return false;
		}
		if (this.levelParams[0] < 2) {
			// Example: scroll -100 with 24-pixel tiles gives columns 100 / 24 = 4 up to (240 + 100
			// + 23) / 24 = 15, rounding the end up so a partly shown tile is drawn.
			this.view[2] = ((short) ((this.clipRect[0] - this.view[6]) / this.levelParams[10]));
			this.view[4] = ((short) ((this.clipRect[2] - this.view[6] + this.levelParams[10] - 1)
					/ this.levelParams[10]));
			this.view[3] = ((short) ((this.clipRect[1] - this.view[7]) / this.levelParams[11]));
			this.view[5] = ((short) ((this.clipRect[3] - this.view[7] + this.levelParams[11] - 1)
					/ this.levelParams[11]));
			if (this.view[2] < 0) {
				this.view[2] = 0;
			}
			if (this.view[3] < 0) {
				this.view[3] = 0;
			}
			if (this.view[5] > this.view[11]) {
				this.view[5] = this.view[11];
			}
			if (this.view[4] > this.view[10]) {
				this.view[4] = this.view[10];
			}
		} else {
			// Other projections mark the whole map visible and rely on the per-tile clip tests
			// while drawing.
			this.view[3] = 0;
			this.view[2] = 0;
			this.view[4] = this.view[10];
			this.view[5] = this.view[11];
		}
		this.dirtyFlags = ((byte) (this.dirtyFlags | 0x1));
		return true;
	}

	/**
	 * Binary insertion by priority. A key not above the first entry goes in front, a key not below
	 * the last goes at the end, and an equal middle key goes after it. Example: keys [1, 3, 5] and
	 * key 4 end with lo = 1 and are inserted at 2, giving [1, 3, 4, 5].
	 */
	private boolean insertSorted(Unit unit) {
		if (!unit.checkBounds(this.clipRect)) {
			return false;
		}
		if (this.sortedUnits.size() == 0) {
			this.sortedUnits.addElement(unit);
		} else {
			int key = unit.getPriority(this.levelParams[0]);
			int lo = 0;
			int hi = this.sortedUnits.size() - 1;
			int mid = (lo + hi) / 2;
			if (key <= ((Unit) this.sortedUnits.elementAt(lo)).getPriority(this.levelParams[0])) {
				this.sortedUnits.insertElementAt(unit, lo);
			} else if (key < ((Unit) this.sortedUnits.elementAt(hi))
					.getPriority(this.levelParams[0])) {
				while (hi - lo > 1) {
					int midKey = ((Unit) this.sortedUnits.elementAt(mid))
							.getPriority(this.levelParams[0]);
					if (key == midKey) {
						lo = mid;
						break;
					}
					if (key > midKey) {
						lo = mid;
					} else {
						hi = mid;
					}
					mid = (lo + hi) / 2;
				}
				this.sortedUnits.insertElementAt(unit, 1 + lo);
				return true;
			} else {
				this.sortedUnits.insertElementAt(unit, hi + 1);
			}
		}
		return true;
	}

	private void notifyUnits(int eventType, int param) {
		// Stops at the first unit whose update returns true, so later units do not see the event.
		for (int i = 0; i < this.units.size(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			if (u.update(eventType, param)) {
				return;
			}
		}
	}

	/**
	 * The primary path runs the level script with slot 0 of the current level's state as the
	 * phase; the other runs canvas.menuData with canvas.texts. Both use the wave counter, byte 1
	 * of counters[1].
	 */
	protected void triggerWave(int eventType, boolean primary) {
		int waveIndex = counter(1, 0, false);
		if (primary) {
			if (this.triggers != null) {
				runScript(this.triggers[0], eventType,
						levelState(-1, 0, 0, false), waveIndex, this.names[0], null);
			}
		} else {
			runScript(this.canvas.menuData, eventType, waveIndex, waveIndex, this.canvas.texts, null);
		}
	}

	/**
	 * Returns true only while waiting. Phase 2 runs entry event 0 and falls through to phase 1,
	 * which runs event 1 and forces a re-sort, then to phase 3, which enters play phase 4. Key -7
	 * switches between play and sidebar phase 5. When the player takes the input, the frame
	 * returns early and skips the timers and the repaint.
	 */
	boolean update(int input) {
		if (this.waiting) {
			return true;
		}
		int phase = counter(0, 0, false);
		this.counters[0] += 1;
		// After a door or a load, the screen is wiped out and back in once and pending input is
		// dropped.
		if (this.busy) {
			this.canvas.wipe(-1);
			this.busy = false;
			this.canvas.wipe(1);
			this.canvas.resetInput();
		}
		switch (phase) {
			case 2:
				triggerWave(0, true);
				notifyUnits(0, 0);
			case 1:
				triggerWave(1, true);
				notifyUnits(1, 0);
				this.dirtyFlags = ((byte) (this.dirtyFlags | 0x2 | 0x1));
			case 3:
				counter(0, 4, true);
				break;
			case 4:
				this.counters[3] += 1;
				if (input == -7) {
					this.canvas.resetInput();
					counter(0, 5, true);
					return false;
				}
				if (!this.player.update(EVENT_NONE, input)) {
					notifyUnits(EVENT_NONE, input);
				} else {
					return false;
				}
				break;
			case 5:
				if (input == -7) {
					this.canvas.resetInput();
					counter(0, 4, true);
					this.dirtyFlags = 127;
				} else {
					handleKey(input);
					this.dirtyFlags = ((byte) (this.dirtyFlags | 0x80));
				}
		}
		// Each nonzero timer counts down once per update and fires event 8 at zero: timer 5 on the
		// level script, timer 4 on the menu script.
		for (int k = 4; k <= 5; k++) {
			int timer = counter(k, 0, false);
			if (timer > 0) {
				timer--;
				counter(k, timer, true);
				if (timer <= 0) {
					triggerWave(8, k == 5);
				}
			}
		}
		// Any dirty bit repaints; bit 1 also rebuilds the drawing order from the player and every
		// unit.
		if (this.dirtyFlags != 0) {
			if ((this.dirtyFlags & 0x2) != 0) {
				this.sortedUnits.removeAllElements();
				insertSorted(this.player);
				for (int i = 0; i < this.units.size(); i++) {
					insertSorted((Unit) this.units.elementAt(i));
				}
			}
			this.canvas.repaintNow();
		}
		return false;
	}

	protected boolean isIdle() {
		// Every phase other than play counts as idle.
		if (counter(0, 0, false) != 4) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a fresh game: forgets every level's state, zeroes all counters, resets the player,
	 * enters play phase 4 and runs event 0 of the menu script.
	 */
	boolean resetLevel() {
		for (int i = 0; i < this.levelStates.length; i++) {
			this.levelStates[i] = null;
		}
		for (int i = 0; i < this.counters.length; i++) {
			this.counters[i] = 0;
		}
		this.player.reset();
		this.waiting = false;
		counter(0, 4, true);
		triggerWave(0, false);
		return true;
	}

	boolean continueGame(boolean savePrompt) {
		// Declining the prompt skips saving but still resets the stage. Before saving, event 3
		// runs on both scripts and on the units, as when leaving through a door.
		if ((savePrompt) && (this.canvas.confirm(this.canvas.getText(7, -1)))) {
			triggerWave(3, false);
			triggerWave(3, true);
			notifyUnits(3, 0);
			if (!saveGame(0)) {
				this.canvas.showDialog(this.canvas.getText(4, 5), null);
				return false;
			}
		}
		this.canvas.resetStage(this);
		return true;
	}

	/**
	 * The record holds the flag, counters, each level's state as a length byte and its bytes (0
	 * for unvisited), the player and its exp, score, stars and flag bits, the units as a count
	 * byte and their data, three byte counters, and the top byte of every cell. The store is
	 * deleted and written again as a single record. Returns false when no level is loaded.
	 */
	boolean saveGame(int slot) {
		if (this.cells == null) {
			return false;
		}
		boolean success = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			try {
				out.writeBoolean(this.initialized);
				this.canvas.writeArray(out, this.counters, 1);
				for (int i = 0; i < this.levelStates.length; i++) {
					if (this.levelStates[i] == null) {
						out.writeByte(0);
						continue;
					}
					out.writeByte(this.levelStates[i].length);
					out.write(this.levelStates[i]);
				}
				this.player.save(out);
				out.writeInt(this.player.exp);
				out.writeInt(this.player.score);
				out.writeInt(this.player.stars);
				out.writeShort(this.player.flagBits);
				out.writeByte(this.units.size());
				for (int i = 0; i < this.units.size(); i++) {
					((Unit) this.units.elementAt(i)).save(out);
				}
				out.writeByte(this.clearCount);
				out.writeByte(this.stage);
				out.writeByte(this.unitCount);
				out.writeByte(this.cells.length);
				for (int ty = 0; ty < this.cells.length; ty++) {
					out.writeByte(this.cells[ty].length);
					for (int tx = 0; tx < this.cells[ty].length; tx++) {
						// Only bits 24 to 31 of each cell are saved; loadLevel rebuilds the lower
						// fields from level data.
						out.writeByte(this.cells[ty][tx] >> 24);
					}
				}
				RecordStore.deleteRecordStore(this.recordName);
			} catch (Exception ex) {
			}
			out.close();
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(
					this.recordName, true);
			try {
				rs.addRecord(data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
			success = true;
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Declining the prompt returns true without loading. Otherwise it reads the first non-empty
	 * record in saveGame's layout. It reloads the saved level with a negative start so the player
	 * keeps its restored place, replaces the units with the saved ones and the cells' top bytes,
	 * then enters phase 3 so no entry events run. Success needs a loaded level and a complete
	 * read.
	 */
	boolean loadGame(boolean promptFirst) {
		if ((promptFirst) && (!this.canvas.confirm(this.canvas.getText(6, -1)))) {
			return true;
		}
		this.canvas.resetStage(this);
		boolean success = false;
		try {
			this.busy = true;
			RecordStore rs = RecordStore.openRecordStore(
					this.recordName, true);
			// Record ids start at 1; the break after the first record read means only one record
			// is used.
			for (int recordId = 1; recordId < rs.getNextRecordID(); recordId++) {
				if (rs.getRecordSize(recordId) > 0) {
					byte[] data = rs.getRecord(recordId);
					if (data != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(data,
								0, data.length);
						DataInputStream in = new DataInputStream(bais);
						try {
							this.initialized = in.readBoolean();
							this.counters = ((int[]) this.canvas.readArray(in, 0, 1));
							for (int i = 0; i < this.levelStates.length; i++) {
								byte stateLen = in.readByte();
								if (stateLen == 0) {
									this.levelStates[i] = null;
								} else {
									this.levelStates[i] = new byte[stateLen];
									in.read(this.levelStates[i]);
								}
							}
							this.player.load(in);
							this.player.exp = in.readInt();
							this.player.score = in.readInt();
							this.player.stars = in.readInt();
							this.player.flagBits = in.readShort();
							if (loadLevel(counter(2, 0, false), -1, -1, 0)) {
								this.units.removeAllElements();
								int unitCount = in.readByte();
								for (int i = 0; i < unitCount; i++) {
									Unit u = new Unit(this, 0, 0, 0, true);
									u.load(in);
									// Trigger tiles have no type and no frames.
									if (u.state[13] >= 0) {
										u.setup(u.pos[0], u.pos[1], this.canvas.frames[this.indexTables[1][u.state[13]]],
												this.canvas.frameSpeeds[this.indexTables[1][u.state[13]]],
												0, null, false, true);
									}
									this.units.addElement(u);
								}
								this.dirtyFlags = ((byte) (this.dirtyFlags | 0x7f));
								this.clearCount = in.readByte();
								this.stage = in.readByte();
								this.unitCount = in.readByte();
								int rowCount = in.readByte();
								for (int ty = 0; ty < rowCount; ty++) {
									int colCount = in.readByte();
									for (int tx = 0; tx < colCount; tx++) {
										// The low 24 bits from level data stay; readByte
										// sign-extends, but the shift by 24 pushes those extra
										// bits out, so -1 becomes 0xFF000000.
										this.cells[ty][tx] &= 16777215;
										int high = in.readByte();
										this.cells[ty][tx] |= (high << 24);
									}
								}
								scrollView(this.player.pos[0], this.player.pos[1], false, true);
								counter(0, 3, true);
								success = true;
								this.waiting = false;
							}
						} catch (Exception e) {
						} finally {
							in.close();
						}
						break;
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Returns 0 to bound - 1, or 0 when bound is zero or negative.
	 */
	protected int randomInt(int bound) {
		int rand = Math.abs(this.random.nextInt());
		if (bound > 0) {
			rand %= bound;
		} else {
			rand = 0;
		}
		return rand;
	}

	/**
	 * Sidebar mode draws only the sidebar, and a pending wipe draws nothing. Dirty bits 0 or 1
	 * redraw the map and the units, then the player panel is drawn and all flags are cleared.
	 */
	void render(Graphics g) {
		if ((this.dirtyFlags & 0x80) != 0) {
			drawSidebar(g);
			return;
		}
		if (this.busy) {
			return;
		}
		if ((this.dirtyFlags & 0x3) != 0) {
			drawTiles(g);
			drawUnits(g);
		}
		// The cooldown is the weapon interval scaled by 100 / (100 + level): interval 20 at level
		// 25 gives 16 ticks, and bit 0x20 is set while the last shot is inside that window.
		if (this.player.lastShot > this.counters[3]
				- fireIntervals[(this.player.state[13] % 7)] * 100 / (100 + this.player.state[5])) {
			this.dirtyFlags = ((byte) (this.dirtyFlags | 0x20));
		}
		this.player.drawPanel(g);
		this.dirtyFlags = 0;
	}

	/**
	 * A level below 0 means the current level. Returns 7 for an unvisited level or a slot outside
	 * the state array. With write set, value is stored.
	 */
	byte levelState(int level, int slot, int value, boolean write) {
		if (level < 0) {
			level = counter(2, 0, false);
		}
		byte[] states = this.levelStates[level];
		if (states == null) {
			return 7;
		}
		if ((slot < 0) || (slot >= states.length)) {
			return 7;
		}
		if (states == null) {
			return 0;
		}
		if (write) {
			states[slot] = ((byte) value);
			return 0;
		}
		return states[slot];
	}

	/**
	 * Indexes 0 to 3 are bytes of counters[1]: 0 is the phase, 1 the wave, 2 the current level. A
	 * written value must fit 8 bits or it spills into the next byte. Example: writing 5 to index 2
	 * puts 5 in bits 16 to 23.
	 */
	int counter(int index, int top, boolean write) {
		int result = 0;
		if (write) {
			if (index < 4) {
				int shift = index * 8;
				this.counters[1] &= (255 << shift ^ 0xFFFFFFFF);
				this.counters[1] |= (top << shift);
			} else {
				// Java masks int shifts to 5 bits, so index 4 shifts by 64 and uses bits 0 to 15,
				// and index 5 shifts by 80 and uses bits 16 to 31.
				int shift = index * 16;
				this.counters[2] &= (65535 << shift ^ 0xFFFFFFFF);
				this.counters[2] |= (top << shift);
			}
		} else if (index < 4) {
			result = this.counters[1] >> index * 8 & 0xFF;
		} else {
			result = this.counters[2] >> index * 16 & 0xFFFF;
		}
		return result;
	}

	/**
	 * Spawns the shot of a unit's weapon as a new unit of type weapon + 28, past the 28 chassis
	 * and weapon combinations. Weapon 0 appears on the unit's own spot unless tooManyAt refuses;
	 * others appear 12 units ahead and 4 pixels higher. The shooter's lastShot records the tick,
	 * and collision then decides whether the shot is added and whether it interacts at once.
	 */
	void placeUnit(Unit unit) {
		int typeIndex = unit.state[13] % weaponSlots.length + weaponSlots.length * chassisSlots.length;
		Unit placed = new Unit(this, 0, 0, typeIndex, unit.aggressive);
		if (unit.aggressive) {
			playSound(3);
		}
		int typeId = this.indexTables[1][typeIndex];
		int attribute = this.canvas.frameSpeeds[typeId];
		int[][] frames = this.canvas.frames[typeId];
		short newX = unit.pos[0];
		int newY = unit.pos[1];
		if (unit.state[13] % 7 == 0) {
			if (tooManyAt(unit.state[0], unit.state[1])) {
				return;
			}
		} else {
			offsetPoint(newX, newY, 12, unit.state[9]);
			newX = this.view[0];
			newY = this.view[1] - 4;
		}
		unit.lastShot = this.counters[3];
		placed.setup(newX, newY, frames, attribute, 0, null, false, false);
		placed.setAction(unit.state[9], 1);
		placed.setLevel(unit.state[5], 0, 0);
		Unit conflict = findBlocker(newX, newY, attribute >> 16 & 0xFF,
				attribute >> 24 & 0xFF, placed, true, false);
		// A clear spot adds the shot. Kinds 3 to 7 just add it, kinds 1 and 8 add it and interact
		// (kind 1 only across sides), and kind 2 adds it only across sides or when the blocker is
		// the shot itself. Any other result drops it.
		if (conflict == null) {
			this.units.addElement(placed);
		} else {
			switch (conflict.getKind()) {
				case 1:
					this.units.addElement(placed);
					if (conflict.aggressive != placed.aggressive) {
						placed.interact(placed, conflict, newX, newY);
					}
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					this.units.addElement(placed);
					break;
				case 2:
					if ((conflict.aggressive != placed.aggressive) || (conflict == placed)) {
						this.units.addElement(placed);
						placed.interact(placed, conflict, newX, newY);
					}
					break;
				case 8:
					this.units.addElement(placed);
					placed.interact(placed, conflict, newX, newY);
			}
		}
	}

	/**
	 * Counts units of type 28, the weapon 0 placement. Returns true if one already sits at x, y or
	 * a fourth such unit is found, which caps them at four.
	 */
	boolean tooManyAt(int x, int y) {
		int count = 0;
		for (int i = 0; i < this.units.size(); i++) {
			Unit u = (Unit) this.units.elementAt(i);
			if (u.state[13] == 28) {
				count++;
				if (((u.state[0] == x) && (u.state[1] == y)) || (count > 3)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Key -1 moves the cursor up and -2 moves it down, held within 0 to 10. Key -6 equips the
	 * entry if held: a chassis keeps the weapon (type % 7 + cursor * 7) and a weapon keeps the
	 * chassis (type / 7 * 7 + cursor - 4). Example: type 9 with cursor 6 stays 9, and with cursor
	 * 3 becomes 23.
	 */
	void handleKey(int key) {
		switch (key) {
			case -1:
				this.cursor = ((byte) (this.cursor - 1));
				if (this.cursor < 0) {
					this.cursor = 0;
				}
				break;
			case -2:
				this.cursor = ((byte) (this.cursor + 1));
				if (this.cursor >= 11) {
					this.cursor = 10;
				}
				break;
			case -6:
				if (this.player.hasFlag(this.cursor)) {
					if (this.cursor < 4) {
						this.player.setType(this.player.state[13] % 7 + this.cursor * 7);
					} else {
						this.player.setType(this.player.state[13] / 7 * 7 + this.cursor - 4);
					}
					this.player.updateHitPoints(this.player.state[13],
							this.player.aggressive, false);
				}
				break;
		}
		this.canvas.resetInput();
	}
}
