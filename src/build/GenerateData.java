/*
 * Writes the game's packed data file res.png and its image file resimg.png into the folder named
 * by the first argument, in the layout that GameCanvas reads. Run by the build before resources
 * are packed. The images are flat-colour placeholders, one colour each.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class GenerateData {

  // Images by index: their size and colour.
  static final int[][] IMAGES = {
      {176, 220, 0x1b2a4a}, // 0 splash
      {176, 220, 0x3d5a2a}, // 1 title backdrop
      {16, 16, 0xc89b3c}, // 2 box frame parts
      {16, 16, 0xd04040}, // 3 soft-key, scroll and menu marks
      {64, 48, 0x7a4a9a}, // 4 about picture
      {24, 24, 0xb8a878}, // 5 floor
      {24, 24, 0x6a4a2a}, // 6 wall
      {24, 24, 0x8a6a4a}, // 7 wall, top half
      {24, 24, 0x9a7a5a}, // 8 wall, left half
      {18, 18, 0x50a050}, // 9 light chassis
      {18, 18, 0x3a7a9a}, // 10 medium chassis
      {18, 18, 0x585858}, // 11 heavy chassis
      {18, 18, 0x40b0b0}, // 12 hover chassis
      {10, 10, 0xf0f0f0}, // 13 mine layer
      {10, 10, 0xe0e040}, // 14 light cannon
      {10, 10, 0xf08020}, // 15 rocket
      {10, 10, 0xa02020}, // 16 heavy cannon
      {10, 10, 0x804000}, // 17 gauss cannon
      {10, 10, 0x40f0f0}, // 18 laser
      {10, 10, 0xf040f0}, // 19 super laser
      {16, 16, 0xff8000}, // 20 explosion
      {12, 12, 0x60e060}, // 21 small repair
      {12, 12, 0x20a020}, // 22 big repair
      {24, 24, 0x607890}, // 23 structure
      {24, 24, 0x303030}, // 24 destroyed structure
      {24, 24, 0x90a060}, // 25 fence
      {134, 27, 0x202830}, // 26 panel, left of the reload and star grounds
      {74, 8, 0xe03030}, // 27 HP bar
      {76, 2, 0x3060e0}, // 28 EXP bar
      {34, 6, 0xe0c030}, // 29 reload bar
      {8, 8, 0xffd700}, // 30 star
      {84, 20, 0x101010}, // 31 bar grounds, empty slot
      {18, 18, 0xe080c0}, // 32 NPC
      {24, 24, 0x8080a0}, // 33 gate
      {10, 6, 0xc0c0c0}, // 34 equipment list marks
  };

  static final String[] TEXTS = {
      "继续游戏\n新游戏\n排行榜\n帮助\n关于\n退出",
      "存档\n排行榜\n帮助\n主菜单\n关于\n退出",
      "坦克大战\n版本 1.0\n驾驶坦克\n摧毁所有敌军车辆",
      "#操作\n方向键：先转向，再按一次前进\n1、3、7、9：上、右、左、下\n5：开火\n左软键：游戏菜单\n右软键：装备面板\n"
          + "#装备面板\n上下键浏览十一件装备\n左软键装备已获得的车座或武器\n右软键离开\n"
          + "#拾取\n车座或武器零件：获得该装备\n修理包：恢复生命\n#升级\n摧毁敌军获得经验\n每升十级获得一颗星\n坦克被毁时用一颗星重生",
      "启动中 %0\n载入中……\n没有存档\n无法开始新游戏\n已存档\n存档失败",
      "是\n否\n取消\n确定",
      "读取存档吗？当前进度将丢失。",
      "返回主菜单前存档吗？",
      "",
      "关卡%0不存在",
  };

  // Map cell fields: tile value (bits 0-4), structure (5-8), unit type + 1 (9-14), trigger (15-19).
  static final int F = 1, W = 2, T = 3, L = 4;

  static int s(int value) {
    return value << 5;
  }

  static int u(int type) {
    return (type + 1) << 9;
  }

  static int t(int trigger) {
    return trigger << 15;
  }

  // Level 0: the player starts at (6, 1) facing +x.
  static final int[][] MAP0 = {
      {W, W, W, W, F | u(48), F | u(35), F, F | u(39), W, W, W, W, W, W},
      {W, L, F, F, F, F, F, F, F | s(2), F, F, F, F, W},
      {W, F, F, F, F, W, W, W, F, F, F, F, F, W},
      {W, F, F, F | u(50) | t(4), F, W, F | u(1), W, F, F | s(3), F, F | s(4), F, W},
      {W, F, F, F, F, W, F, W, F, F, F | s(7), F, F, W},
      {W, F, F, F, T, W, W, W, F, F | s(5), F, F | s(6), F, W},
      {W, F, F, F, F, W, F | u(12), W, F, F, F, F, F, W},
      {W, F, F, F, F | u(50) | t(1), W, W, W, F, F, F, F, F, W},
      {W, F | u(51) | t(2), W, W, W, W, W, W, W, W, F, W, W, W},
      {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
      {W, F | t(3), F, F, F, F, F, F, F, F, F, F, F, W},
      {W, W, W, W, W, W, W, W, W, W, W, W, W, W},
  };

  // Level 1: arrivals at (2, 1); the enemies' yard lies behind walls in the south-east.
  static final int[][] MAP1 = {
      {W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W},
      {W, F | t(1), F, F, F, F, F, F, F, F, F, W, F | u(8) | t(3), W, F, W},
      {W, F, F, F, F, F, F, F, F, F, F, F, W, F, F, W},
      {W, F, F, F, F, F, F, F, F, F, F, F, F, F, F, W},
      {W, F, F, F, F, F, F, F, F, F, F, F, F, F, F, W},
      {W, F, F, F, F, F, F, W, W, W, W, W, W, W, W, W},
      {W, F, F, F, F, F, F, W, F, F, F, F, F, F, F, W},
      {W, F, F, F, F, F, F, W, F, F | u(2), F, F, F, F, F, W},
      {W, F, F, F, F, F, F, W, F, F, F, F, F | u(15), F, F, W},
      {W, F, F, F, F, F, F, W, F, F, F, F, F, F, F, W},
      {W, F, F, F, F, F, F, W, F, F, F | u(9), F, F, F, F, W},
      {W, F, F, F, F, F, F, W, F, F, F, F, F, F, F, W},
      {W, F | t(2), F, F, F, F, F, W, F, F, F, F, F, F, F, W},
      {W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W},
  };

  // A script entry: event in bits 28-31, phase filter in 24-26, command in 20-23, fields below.
  static int on(int event, int phase, int command, int fields) {
    return event << 28 | phase << 24 | command << 20 | fields;
  }

  static int text(int event, int phase, int string) {
    return on(event, phase, 0, string << 10);
  }

  static int door(int event, int level, int x, int y, int direction) {
    return on(event, 0, 1, level << 12 | x << 7 | y << 2 | direction);
  }

  static int slot(int event, int level, int slot, int value) {
    return on(event, 0, 8, level << 10 | value << 5 | slot);
  }

  static final List<int[]> cells = new ArrayList<>();
  static final List<int[]> shapes = new ArrayList<>();

  /** A cell of an image: source x, y, size and drawCell's transform code. */
  static int cell(int image, int x, int y, int w, int h, int transform) {
    cells.add(new int[] {image << 24 | (x + 2048) << 12 | (y + 2048), transform << 24 | w << 12 | h});
    return cells.size() - 1;
  }

  /** A frame or shape part: a cell drawn with its centre at dx, dy. */
  static int part(int cell, int dx, int dy) {
    return cell << 20 | (dx + 512) << 10 | (dy + 512);
  }

  static int shape(int... parts) {
    shapes.add(parts);
    return 0x80000000 | (shapes.size() - 1);
  }

  static int attr(int delay, int kind, int step, int halfW, int halfH) {
    return delay | kind << 4 | step << 10 | halfW << 16 | halfH << 24;
  }

  static final int[] DX = {0, 1, 0, -1}, DY = {1, 0, -1, 0};
  static final int TYPES = 69;
  static final int[] attrs = new int[TYPES];
  static final int[][][] frames = new int[TYPES][][];

  /** A sprite type whose rows all show the same frames. */
  static void type(int id, int attribute, int rows, int... frame) {
    attrs[id] = attribute;
    frames[id] = new int[rows][];
    for (int i = 0; i < rows; i++) {
      frames[id][i] = frame;
    }
  }

  static final int[] tiles = new int[4];

  static void sprites() {
    for (int i = 0; i < 4; i++) {
      tiles[i] = cell(5 + i, 0, 0, 24, 24, 0);
    }
    int[] body = new int[4];
    for (int c = 0; c < 4; c++) {
      body[c] = cell(9 + c, 0, 0, 18, 18, 0);
    }
    for (int w = 0; w < 7; w++) {
      // Barrels for directions 0-3: upright, turned 90, 180 and 270 degrees.
      int[] barrel = {cell(13 + w, 0, 0, 4, 10, 0), cell(13 + w, 0, 0, 10, 4, 1), cell(13 + w, 0, 0, 4, 10, 2),
          cell(13 + w, 0, 0, 10, 4, 3)};
      for (int c = 0; c < 4; c++) {
        int type = c * 7 + w;
        attrs[type] = attr(0, 1, c + 2, 9, 9);
        frames[type] = new int[16][];
        for (int d = 0; d < 4; d++) {
          int tank = shape(part(body[c], 0, 0), part(barrel[d], DX[d] * 10, DY[d] * 10));
          for (int action = 0; action < 4; action++) {
            frames[type][action * 4 + d] = new int[] {tank, tank};
          }
        }
      }
      // Shells, a row per direction; weapon 0 lays a mine that does not move.
      frames[28 + w] = new int[4][];
      attrs[28 + w] = w == 0 ? attr(0, 2, 0, 4, 4) : attr(0, 2, 8, 3, 3);
      for (int d = 0; d < 4; d++) {
        int shell = w == 0 ? cell(13, 0, 0, 8, 8, 0) : cell(13 + w, 0, 0, 6, 6, new int[] {0, 4, 5, 0}[d]);
        frames[28 + w][d] = new int[] {part(shell, 0, 0)};
      }
      type(39 + w, attr(0, 4, 0, 5, 5), 4, part(cell(13 + w, 0, 0, 10, 10, 0), 0, 0));
    }
    for (int c = 0; c < 4; c++) {
      type(35 + c, attr(0, 3, 0, 6, 6), 4, part(cell(9 + c, 0, 0, 12, 12, 0), 0, 0));
    }
    type(47, attr(0, 6, 0, 8, 8), 1, part(cell(20, 0, 0, 8, 8, 0), 0, 0), part(cell(20, 0, 0, 12, 12, 0), 0, 0),
        part(cell(20, 0, 0, 16, 16, 0), 0, 0), part(cell(20, 0, 0, 12, 12, 0), 0, 0));
    type(48, attr(0, 7, 0, 6, 6), 1, part(cell(21, 0, 0, 12, 12, 0), 0, 0));
    // A kind 8 drop keeps the dead tank's row, so it has all 16.
    type(49, attr(0, 8, 0, 6, 6), 16, part(cell(22, 0, 0, 12, 12, 0), 0, 0));
    // Structures 50-55, rows intact and destroyed: kind 0, boxes shifted by 6 along +y, +x, -y,
    // -x (kinds 2-5), and a fence that shells pass (kind 6).
    attrs[50] = attr(0, 0, 0, 11, 11);
    frames[50] = new int[][] {{part(cell(23, 0, 0, 22, 22, 0), 0, 0)}, {part(cell(24, 0, 0, 22, 22, 0), 0, 0)}};
    for (int d = 0; d < 4; d++) {
      int w = d % 2 == 0 ? 20 : 10;
      int h = d % 2 == 0 ? 10 : 20;
      attrs[51 + d] = attr(0, 2 + d, 6, w / 2, h / 2);
      frames[51 + d] = new int[][] {{part(cell(23, 0, 0, w, h, 0), DX[d] * 6, DY[d] * 6)},
          {part(cell(24, 0, 0, w, h, 0), DX[d] * 6, DY[d] * 6)}};
    }
    attrs[55] = attr(0, 6, 0, 10, 10);
    frames[55] = new int[][] {{part(cell(25, 0, 0, 20, 20, 0), 0, 0)}, {part(cell(24, 0, 0, 20, 20, 0), 0, 0)}};
    // Panel parts 56-63, each drawn from its top-left corner, and the equipment list marks 64-66.
    int[][] panel = {{26, 134, 27}, {27, 74, 8}, {31, 84, 6}, {28, 76, 2}, {31, 42, 10}, {29, 34, 6}, {31, 42, 12},
        {30, 8, 8}};
    for (int i = 0; i < panel.length; i++) {
      int[] p = panel[i];
      type(56 + i, 0, 1, part(cell(p[0], 0, 0, p[1], p[2], 0), p[1] / 2, p[2] / 2));
    }
    type(64, 0, 1, part(cell(34, 0, 0, 10, 6, 0), 0, 0));
    type(65, 0, 1, part(cell(34, 0, 0, 10, 6, 2), 0, 0));
    type(66, 0, 1, part(cell(31, 0, 0, 20, 20, 0), 0, 0));
    // The non-combat units: a guard and a gate, both blocking tanks.
    type(67, attr(0, 6, 0, 9, 9), 1, part(cell(32, 0, 0, 18, 18, 0), 0, 0));
    type(68, attr(0, 6, 0, 12, 12), 1, part(cell(33, 0, 0, 24, 24, 0), 0, 0));
    frames[46] = new int[0][];
  }

  static DataOutputStream out;
  static ByteArrayOutputStream buffer;

  static void begin() {
    buffer = new ByteArrayOutputStream();
    out = new DataOutputStream(buffer);
  }

  static void strings(String... a) throws IOException {
    out.writeShort(a.length);
    for (String s : a) {
      out.writeUTF(s);
    }
  }

  static void ints(int... a) throws IOException {
    out.writeShort(a.length);
    for (int i : a) {
      out.writeInt(i);
    }
  }

  static void shorts(int... a) throws IOException {
    out.writeShort(a.length);
    for (int i : a) {
      out.writeShort(i);
    }
  }

  static byte[] spriteSet(int[] images, int... frameValues) throws IOException {
    begin();
    shorts(images);
    ints(frameValues);
    return buffer.toByteArray();
  }

  static byte[] level(String label, String[][] names, int[][] triggers, int[][] map) throws IOException {
    begin();
    out.writeUTF(label);
    int[] images = new int[30];
    for (int i = 0; i < images.length; i++) {
      images[i] = 5 + i;
    }
    shorts(images);
    strings(names[0]);
    ints(triggers[0]);
    out.write(new byte[] {0, 0, 5, 9, 15, 20, 24, 0, 24, 0, 24, 24});
    for (int mask : new int[] {0x1f, 0xf, 0x3f, 0x1f, 0}) {
      out.writeInt(mask);
    }
    // Tile values 1-4: the cell drawn and its mask of blocked quarters.
    out.writeShort(4);
    for (int i = 0; i < 4; i++) {
      out.writeShort(tiles[i]);
      out.writeShort(new int[] {0, 15, 3, 9}[i]);
    }
    // Structure values 1-15, the panel parts, the list marks; then sprite types by unit type.
    byte[] first = {50, 50, 50, 51, 52, 53, 54, 55, 50, 50, 50, 50, 50, 50, 50, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66};
    byte[] second = new byte[52];
    for (int i = 0; i < 50; i++) {
      second[i] = (byte) i;
    }
    second[50] = 67;
    second[51] = 68;
    out.writeShort(first.length);
    out.write(first);
    out.writeShort(second.length);
    out.write(second);
    out.writeShort(triggers.length - 1);
    for (int i = 1; i < triggers.length; i++) {
      strings(names[i]);
      ints(triggers[i]);
    }
    out.writeByte(map[0].length);
    out.writeByte(map.length);
    for (int[] row : map) {
      for (int c : row) {
        out.writeInt(c);
      }
    }
    return buffer.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    File dir = new File(args[0]);
    dir.mkdirs();
    // resimg.png: each image as a short length and its PNG bytes, back to back.
    begin();
    int[] imageOffsets = new int[IMAGES.length];
    for (int i = 0; i < IMAGES.length; i++) {
      BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = image.getGraphics();
      g.setColor(new Color(IMAGES[i][2]));
      g.fillRect(0, 0, IMAGES[i][0], IMAGES[i][1]);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      imageOffsets[i] = out.size();
      out.writeShort(png.size());
      out.write(png.toByteArray());
    }
    write(new File(dir, "resimg.png"), buffer.toByteArray());

    // Sprite sets: 0 splash, 1 title backdrop, 2 interface parts, 3 about picture.
    int frameCell = cell(2, 0, 0, 4, 4, 0);
    int hEdge = cell(2, 0, 0, 10, 2, 0);
    int vEdge = cell(2, 0, 0, 2, 8, 0);
    int mark = cell(3, 0, 0, 6, 6, 0);
    int pointer = cell(3, 0, 0, 4, 6, 0);
    List<byte[]> blocks = new ArrayList<>();
    blocks.add(spriteSet(new int[] {0}, part(cell(0, 0, 0, 176, 220, 0), 0, 0)));
    blocks.add(spriteSet(new int[] {1}, part(cell(1, 0, 0, 176, 220, 0), 0, 0)));
    blocks.add(spriteSet(new int[] {2, 3},
        shape(part(frameCell, -1, -1), part(frameCell, 1, -1), part(frameCell, 1, 1), part(frameCell, -1, 1),
            part(hEdge, 5, -3), part(vEdge, -3, 4)),
        shape(part(mark, 4, -4), part(mark, 4, -4), part(mark, -4, -4), part(mark, -4, -4)),
        shape(part(pointer, -3, 0), part(pointer, 3, 0))));
    blocks.add(spriteSet(new int[] {4}, part(cell(4, 0, 0, 64, 48, 0), 0, 0)));
    sprites();

    // Level 0, the base. Triggers: 1 the guard, 2 the gate (hidden once slot 2 is 2), 3 the door,
    // 4 the trader. Writing slot 1 hides the guard too, so its Yes branch shows it again.
    blocks.add(level("基地",
        new String[][] {{"^离开基地……"},
            {"@你好，指挥官！\n^敌军就在南边的墙后。\n炮弹可以穿过墙壁。", "要我打开大门吗？", "大门已打开。", "那你自己小心。",
                "大门已经开了，快去吧！"},
            {}, {}, {"商人：需要什么？\n离开\n存档\n打听消息", "^已为你存档。", "@敌军躲在墙后。\n^小心他们的炮火。"}},
        new int[][] {{text(3, 0, 0), door(9, 1, 2, 1, 1)},
            {on(1, 0, 5, 0), text(4, 1, 0), on(4, 1, 11, 1 << 14), slot(9, 0, 2, 2), slot(9, 0, 1, 2), on(9, 0, 5, 0),
                text(9, 0, 2), text(10, 0, 3), text(4, 2, 4)},
            {on(1, 1, 5, 0)},
            {door(4, 1, 2, 1, 1)},
            {on(1, 0, 5, 0), on(4, 0, 12, 0), on(11, 1, 9, 0), text(11, 1, 1), text(11, 2, 2)}},
        MAP0));
    // Level 1, the front. Triggers: 1 the door back, 2 a flare with a countdown, 3 an enemy that
    // reports entering and leaving the view.
    blocks.add(level("前线",
        new String[][] {{"^初次来到前线！", "^前线阵地", "^倒计时结束：敌军增援逼近！"}, {}, {"^信号弹升空了！"},
            {"@发现敌军坦克！", "^敌军坦克离开了视野。"}},
        new int[][] {{text(0, 0, 0), on(0, 0, 2, 40), text(1, 0, 1), text(8, 0, 2), door(9, 0, 6, 1, 1)},
            {door(4, 0, 2, 10, 1)},
            {on(0, 0, 2, 100), text(8, 0, 0)},
            {on(1, 0, 5, 3), text(5, 0, 0), text(12, 0, 1)}},
        MAP1));

    // The head after the offset tables, through the sprite types; its size does not depend on the
    // offsets' values.
    begin();
    out.writeUTF("Ixdevia");
    strings(TEXTS);
    // The global script: event 0 (a new game) loads level 0 at (6, 1) facing +x.
    ints(door(0, 0, 6, 1, 1));
    out.writeShort(cells.size());
    for (int[] c : cells) {
      out.writeInt(c[0]);
      out.writeInt(c[1]);
    }
    out.writeShort(shapes.size());
    for (int[] s : shapes) {
      ints(s);
    }
    out.writeByte(TYPES);
    for (int i = 0; i < TYPES; i++) {
      out.writeInt(attrs[i]);
      out.writeByte(frames[i].length);
      for (int[] row : frames[i]) {
        ints(row);
      }
    }
    byte[] head = buffer.toByteArray();

    // Sounds 0-4: the title tune and the four battle sounds.
    byte[][] sounds = {{2, 74, 58, 64, 4, 0, 11, 42}, {2, 74, 58, 64, 4, 0, 7, 12}, {2, 74, 58, 64, 4, 0, 5, 34},
        {2, 74, 58, 64, 4, 0, 9, 20}, {2, 74, 58, 64, 4, 0, 3, 16}};
    int tablesSize = 6 * 2 + 4 * (sounds.length + IMAGES.length + 4 + 2);
    int position = 4 + tablesSize + head.length;
    int[][] tables = new int[6][];
    tables[0] = new int[0];
    tables[1] = new int[0];
    tables[3] = imageOffsets;
    tables[2] = new int[sounds.length];
    for (int i = 0; i < sounds.length; i++) {
      tables[2][i] = position;
      position += 2 + sounds[i].length;
    }
    tables[4] = new int[4];
    tables[5] = new int[2];
    for (int i = 0; i < blocks.size(); i++) {
      tables[i < 4 ? 4 : 5][i % 4] = position;
      position += blocks.get(i).length;
    }

    begin();
    out.writeInt(6 << 24);
    for (int[] table : tables) {
      ints(table);
    }
    out.write(head);
    for (byte[] sound : sounds) {
      out.writeShort(sound.length);
      out.write(sound);
    }
    for (byte[] block : blocks) {
      out.write(block);
    }
    write(new File(dir, "res.png"), buffer.toByteArray());
  }

  static void write(File file, byte[] data) throws IOException {
    try (FileOutputStream f = new FileOutputStream(file)) {
      f.write(data);
    }
  }
}
