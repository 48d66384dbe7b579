/*
 * Full-screen canvas that loads the game's packed data from two resource streams, runs the game
 * thread and draws every screen: splash, main menu, stage, text pages, ranking, dialogs and the
 * loading bar. The constructor reads the index tables from dataPath. Later loaders reopen that
 * stream and skip to an offset from those tables to read sprites, frames, sounds or a stage, while
 * images are decoded from imagePath under per-image reference counts. run() drives a state machine
 * whose blocking helpers (showMenu, runDialog, transition) poll keys and repaint on the same
 * thread, and paint() reads the shared fields they set. Scores live in a ten-slot table kept in
 * the "score" record store.
 */
package Ixdevia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  /**
   * Main packed data stream; every loader reopens it and skips forward to an offset taken from
   * offsets.
   */
  private String dataPath = "/res.png";
  /**
   * Second stream holding the encoded images, one record per image, walked in order by
   * adjustImages.
   */
  private String imagePath = "/resimg.png";
  protected Image[] images;
  private boolean showLoading = true;
  /**
   * Reference count per image; when adjustImages purges, an image stays decoded only while its
   * count is above zero.
   */
  private byte[] imageRefs;
  /**
   * Offset tables read by the constructor: index 1 locates frame sets, 2 sounds, 3 image records
   * in imagePath, 4 sprite sets and 5 stages; the header's top byte gives the number of tables.
   */
  private int[][] offsets;
  /**
   * Two packed ints per drawable cell: image index and source x and y (biased by 2048) in the
   * first, transform, width and height in the second.
   */
  private int[] spriteCells;
  /**
   * Multi-part shapes, each an array of packed cell references decoded as in drawSprites.
   */
  protected int[][] shapes;
  protected int[][][] frames;
  protected int[] frameSpeeds;
  protected String[] texts;
  protected int[] menuData;
  static short screenWidth = 128;
  static short screenHeight = 128;
  static byte loadMode = 0;
  /**
   * Pairs of raw and replacement key codes applied in keyPressed; null when the data has no
   * mapping.
   */
  private byte[] keyMap = null;
  private Thread thread;
  /**
   * Key currently held after keyMap translation, zero when none.
   */
  private int pressedKey = 0;
  /**
   * Auto-repeat counter: -1 right after a fresh press, positive while waiting between repeats,
   * zero once the key repeats on every poll.
   */
  private byte repeatDelay = 0;
  /**
   * Polls left after a release during which a new press repeats at once instead of waiting.
   */
  private byte cooldown = 0;
  /**
   * Set to -1 by keyReleased and consumed by the next pollKey.
   */
  private int releaseState = 0;
  /**
   * Splash countdown while state is 0, afterwards a tick counter for animation and blinking.
   */
  private int frame = 10;
  /**
   * Shared cursor: menu selection, dialog or page scroll position, or ranking row, depending on
   * the screen.
   */
  private int selected;
  /**
   * Scroll limit read by the hints in drawTextPanel and state 4: the down hint shows while
   * selected + 1 is below it.
   */
  private int itemCount;
  private int menuX;
  private int menuY;
  /**
   * Loading percentage from 10 to 100 while images decode, -1 afterwards; the bar is drawn only
   * while it is positive.
   */
  private byte progress;
  private byte visibleRows;
  protected Font font = Font.getFont(0, 0, 8);
  /**
   * Row pitch for every text list, two pixels above the font height.
   */
  protected byte lineHeight = (byte) (font.getHeight() + 2);
  /**
   * Screen state: 0 splash countdown, 1 splash after the backdrop swap, 2 ranking, 3 helpText
   * page, 4 texts[2] page, 100 main menu, 101 stage in play.
   */
  private byte state;
  /**
   * Sprite set 2; its parts are drawn as frame corners and edges, cursor markers and corner hints.
   */
  private Vector arrowSprites = new Vector();
  /**
   * Sprite set drawn behind the splash and main menu.
   */
  private Vector backdrop = new Vector();
  /**
   * Holds sprite set 3 only while the texts[2] page is open.
   */
  protected Vector sprites = new Vector();
  private BattleScreen stage;
  private String[] helpText;
  private boolean exit = false;
  private boolean paused = false;
  private boolean canCancel;
  /**
   * Non-null only while showMenu runs; drawStage draws the menu only then.
   */
  private String[] menuItems;
  /**
   * Non-null while runDialog runs; its presence makes paint draw the dialog overlay.
   */
  private String[] dialogLines;
  private String[] choices;
  private short dialogWidth;
  private short dialogHeight;
  private short dialogY;
  /**
   * FLAG_LEFT, FLAG_RIGHT and FLAG_OK choose the buttons; FLAG_REDRAW forces a full redraw when
   * the dialog closes.
   */
  private byte dialogFlags;
  private byte choiceIndex;
  private int[] dialogIcon;
  static final byte FLAG_LEFT = 1;
  static final byte FLAG_RIGHT = 2;
  static final byte FLAG_OK = 4;
  static final byte FLAG_REDRAW = 8;
  /**
   * -1 when no wipe is drawn, else 0 to 3 choosing the side the strips start from.
   */
  private byte wipeDir;
  /**
   * Width in pixels of each wipe strip; strips repeat every 10 pixels across the screen.
   */
  private byte wipeStep;
  private Command okCommand;
  private TextField nameField;
  private String playerName;
  private CatMID midlet;
  /**
   * Number of filled slots at the front of the ranking, recounted by saveScore.
   */
  private int scoreCount;
  private int lastScore;
  /**
   * Ten slots in descending order; a slot is free when its name is empty.
   */
  private int[] scores;
  private String[] scoreNames;

  /**
   * Reads the index part of the data stream in a fixed order, loads the splash backdrop and starts
   * the game thread. Any exception ends construction quietly and leaves the thread unstarted.
   */
  public GameCanvas(CatMID midlet) {
    canCancel = true;
    menuItems = null;
    dialogLines = null;
    choices = null;
    dialogIcon = null;
    wipeDir = -1;
    scoreCount = 0;
    lastScore = 0;
    scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    scoreNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
    try {
      this.midlet = midlet;
      // Scores load first so the ranking is ready before any screen runs.
      loadScores();
      InputStream is = getClass().getResourceAsStream(dataPath);
      DataInputStream dis = new DataInputStream(is);
      int header = dis.readInt();
      // bit 23 of the header marks an extra block with screen size and key mapping
      boolean hasExtra = (header >> 23 & 1) != 0;
      // The header's top byte is the number of offset tables that follow, each a length-prefixed
      // int array.
      offsets = new int[header >> 24][];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = (int[]) readArray(dis, 0, 1);
      }
      // One image slot per entry of offset table 3; every reference count starts at zero, so
      // nothing is decoded yet.
      images = new Image[offsets[3].length];
      imageRefs = new byte[images.length];
      for (int i = 0; i < imageRefs.length; i++) {
        imageRefs[i] = 0;
      }
      // A UTF string is read and discarded to keep the stream aligned with the fields after it.
      dis.readUTF();
      texts = (String[]) readArray(dis, 0, 0);
      menuData = (int[]) readArray(dis, 0, 1);
      // The cell count is doubled because each cell takes two ints; readArray then reads exactly
      // that many with no length prefix.
      spriteCells = new int[dis.readShort() << 1];
      spriteCells = (int[]) readArray(dis, spriteCells.length, 1);
      short shapeCount = dis.readShort();
      shapes = new int[shapeCount][];
      for (int i = 0; i < shapeCount; i++) {
        shapes[i] = (int[]) readArray(dis, 0, 1);
      }
      byte frameCount = dis.readByte();
      frameSpeeds = new int[frameCount];
      frames = new int[frameCount][][];
      // Each frame group is a speed int, a byte part count, then that many length-prefixed int
      // arrays.
      for (int i = 0; i < frameCount; i++) {
        frameSpeeds[i] = dis.readInt();
        short partCount = (short) dis.readByte();
        frames[i] = new int[partCount][];
        for (int j = 0; j < partCount; j++) {
          frames[i][j] = (int[]) readArray(dis, 0, 1);
        }
      }
      if (hasExtra) {
        loadMode = dis.readByte();
        screenWidth = dis.readShort();
        screenHeight = dis.readShort();
        byte keyCount = dis.readByte();
        if (keyCount > 0) {
          // The key table holds keyCount pairs, so twice as many bytes are read.
          keyMap = (byte[]) readArray(dis, keyCount << 1, 3);
        }
      }
      dis.close();
      // The real canvas size replaces any size read from the data block.
      screenWidth = (short) getWidth();
      screenHeight = (short) getHeight();
      // Backdrop set 0 is loaded with its images decoded (opts 3) so the splash can draw before
      // the thread starts.
      loadSprites(0, backdrop, true);
      thread = new Thread(this);
      thread.start();
    } catch (Exception e) {
    }
  }

  /**
   * Drops every unit and table of a stage and releases its images: opts 2 lowers each count and
   * then purges images no longer referenced.
   */
  void resetStage(BattleScreen bs) {
    bs.sortedUnits.removeAllElements();
    bs.units.removeAllElements();
    adjustImages(bs.scratchShorts, 2);
    bs.scratchShorts = null;
    bs.label = null;
    bs.levelParams = null;
    bs.bitMasks = null;
    bs.images = null;
    bs.names = null;
    bs.triggers = null;
    bs.cells = null;
  }

  /**
   * Parses stage stageIndex from offset table 5 into bs and takes references on its images;
   * preload also decodes them. Returns false only for an index outside table 5; a read failure
   * midway still returns true with the fields read so far.
   */
  boolean loadStage(int stageIndex, BattleScreen bs, boolean preload) {
    resetStage(bs);
    if (offsets[5] != null && stageIndex >= 0 && stageIndex < offsets[5].length) {
      InputStream is = getClass().getResourceAsStream(dataPath);
      DataInputStream dis = new DataInputStream(is);

      try {
        try {
          // Stage record layout: label, image index list, name list, value list, 12 parameter
          // bytes, 5 masks, optional image pairs, two index tables, entry lists, then the cell
          // grid.
          dis.skip((long) offsets[5][stageIndex]);
          bs.label = dis.readUTF();
          bs.scratchShorts = (short[]) readArray(dis, 0, 2);
          String[] nameList = (String[]) readArray(dis, 0, 0);
          int[] valueList = (int[]) readArray(dis, 0, 1);
          bs.levelParams = new byte[12];
          dis.read(bs.levelParams);
          // The mask array has a fixed length of five with no prefix.
          bs.bitMasks = (int[]) readArray(dis, 5, 1);
          short imageCount = dis.readShort();
          if (imageCount > 0) {
            // imageCount pairs of shorts, read with no prefix.
            bs.images = (short[]) readArray(dis, imageCount * 2, 2);
          }

          for (int i = 0; i < 2; ++i) {
            short tableSize = dis.readShort();
            bs.indexTables[i] = new byte[tableSize];
            dis.read(bs.indexTables[i]);
          }

          short entryCount = dis.readShort();
          // Slot 0 of names and triggers takes the lists read earlier, so the entryCount lists
          // read below go to slots 1 and up.
          bs.names = new String[entryCount + 1][];
          bs.triggers = new int[entryCount + 1][];
          bs.names[0] = nameList;
          bs.triggers[0] = valueList;

          for (int i = 0; i < entryCount; ++i) {
            bs.names[i + 1] = (String[]) readArray(dis, 0, 0);
            bs.triggers[i + 1] = (int[]) readArray(dis, 0, 1);
          }

          byte cols = dis.readByte();
          byte rows = dis.readByte();
          bs.cells = new int[rows][];

          for (int i = 0; i < rows; ++i) {
            // Each row is cols ints with no prefix.
            bs.cells[i] = (int[]) readArray(dis, (int) cols, 1);
          }

          // Extents combine grid size with level parameters 6 to 9; for example cols 10, rows 8,
          // parameter 6 of 16 and parameter 9 of 0 give view[8] = 160.
          bs.view[8] = (short) (cols * bs.levelParams[6] + rows * bs.levelParams[9]);
          bs.view[9] = (short) (rows * bs.levelParams[8] + cols * bs.levelParams[7]);
          bs.view[10] = (short) cols;
          bs.view[11] = (short) rows;
        } catch (Exception e) {
        }

        dis.close();
        // Runs after the stream closes; decoding opens imagePath on its own.
        adjustImages(bs.scratchShorts, preload ? 3 : 1);
      } catch (Exception e) {
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads an array of the type chosen by mode: 0 String via readUTF, 1 int, 2 short, 3 raw bytes.
   * A positive size is used as is; otherwise a short count is read first. A count of zero or less
   * gives null, which is how writeArray's zero prefix for a null array reads back.
   */
  protected Object readArray(DataInputStream dis, int size, int mode) throws Exception {
    if (size <= 0) {
      size = dis.readShort();
    }

    if (size <= 0) {
      return null;
    } else {
      String[] buf;
      switch (mode) {
        case 0:
          buf = new String[size];

          for (int i = 0; i < size; ++i) {
            buf[i] = dis.readUTF();
          }

          return buf;
        case 1:
          int[] ibuf = new int[size];

          for (int i = 0; i < size; ++i) {
            ibuf[i] = dis.readInt();
          }

          return ibuf;
        case 2:
          short[] sbuf = new short[size];

          for (int i = 0; i < size; ++i) {
            sbuf[i] = dis.readShort();
          }

          return sbuf;
        case 3:
          byte[] bbuf = new byte[size];
          dis.read(bbuf);
          return bbuf;
        default:
          return null;
      }
    }
  }

  /**
   * Writes the counterpart of readArray: a short length, then the elements in the mode's encoding;
   * null becomes a lone zero length. Lengths above 32767 don't fit the short prefix.
   */
  protected void writeArray(DataOutputStream dos, Object _buf, int mode) throws Exception {
    if (_buf == null) {
      dos.writeShort(0);
    } else {
      String[] buf;
      int i;
      switch (mode) {
        case 0:
          buf = (String[]) _buf;
          dos.writeShort(buf.length);

          for (i = 0; i < buf.length; ++i) {
            dos.writeUTF(buf[i]);
          }

          return;
        case 1:
          int[] ibuf = (int[]) _buf;
          dos.writeShort(ibuf.length);

          for (i = 0; i < ibuf.length; ++i) {
            dos.writeInt(ibuf[i]);
          }

          return;
        case 2:
          short[] sbuf = (short[]) _buf;
          dos.writeShort(sbuf.length);

          for (i = 0; i < sbuf.length; ++i) {
            dos.writeShort(sbuf[i]);
          }

          return;
        case 3:
          byte[] bbuf = (byte[]) _buf;
          dos.writeShort(bbuf.length);
          dos.write(bbuf);
          return;
        default:
          return;
      }
    }
  }

  /**
   * Changes image reference counts and can sync decoded images with them. With bit 1 of opts each
   * listed in-range index gains one count, otherwise it loses one; bit 2 then frees images whose
   * count is zero or less and decodes missing ones with a positive count. So 3 takes and loads, 1
   * only takes, 0 only releases and 2 releases and purges.
   */
  void adjustImages(short[] indices, int opts) {
    int i;
    if (indices != null) {
      for (i = 0; i < indices.length; ++i) {
        short ind = indices[i];
        if (ind >= 0 && ind < images.length) {
          if ((opts & 1) != 0) {
            ++imageRefs[ind];
          } else {
            --imageRefs[ind];
          }
        }
      }
    }

    if ((opts & 2) != 0) {
      int loadCount = 0;

      for (i = 0; i < imageRefs.length; ++i) {
        if (imageRefs[i] <= 0) {
          images[i] = null;
        } else if (images[i] == null) {
          ++loadCount;
        }
      }

      if (loadCount > 0) {
        // The loading bar shows only once the splash has reached state 1.
        if (state >= 1) {
          progress = 10;
          repaintNow();
        }

        int loadIndex = 0;

        try {
          InputStream is = getClass().getResourceAsStream(imagePath);
          DataInputStream dis = new DataInputStream(is);
          // Records are walked in index order from the first offset, so the stream only moves
          // forward.
          dis.skipBytes(offsets[3][0]);

          for (i = 0; i < imageRefs.length; ++i) {
            if (imageRefs[i] > 0 && images[i] == null) {
              // Each record is a short length and that many bytes; after reading one, the stream
              // must sit at the next offset, since no skip is made then.
              short len = dis.readShort();
              byte[] buffer = new byte[len];
              dis.read(buffer);
              images[i] = Image.createImage(buffer, 0, len);
              ++loadIndex;
              if (state >= 1) {
                // With three images to decode the bar reads 40, 70 and 100.
                progress = (byte) (10 + 90 * loadIndex / loadCount);
                repaintNow();
              }
            } else if (i + 1 < imageRefs.length) {
              // An image not decoded here is skipped by the distance to the next offset; the last
              // record needs no skip.
              dis.skipBytes(offsets[3][i + 1] - offsets[3][i]);
            }
          }

          // -1 marks loading done and hides the bar on the next paint.
          if (progress >= 0) {
            progress = -1;
            repaintNow();
          }

          dis.close();
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Releases the references a sprite set took without freeing images yet; the next adjustImages
   * call with bit 2 frees any whose count dropped to zero.
   */
  void clearSprites(Vector spriteSet) {
    if (spriteSet.size() > 0) {
      short[] indices = (short[]) spriteSet.elementAt(0);
      adjustImages(indices, 0);
    }

    spriteSet.removeAllElements();
  }

  /**
   * Fills spriteSet with two elements, the image index list and the packed cell list of sprite set
   * spriteId, then takes references on those images. Returns true in all cases, even when reading
   * failed and the vector stays empty.
   */
  boolean loadSprites(int spriteId, Vector spriteSet, boolean preload) {
    clearSprites(spriteSet);
    InputStream is = getClass().getResourceAsStream(dataPath);
    DataInputStream dis = new DataInputStream(is);
    short[] indices = null;

    try {
      try {
        dis.skip((long) offsets[4][spriteId]);
        indices = (short[]) readArray(dis, 0, 2);
        int[] cells = (int[]) readArray(dis, 0, 1);
        spriteSet.addElement(indices);
        spriteSet.addElement(cells);
      } catch (Exception e) {
      }

      dis.close();
      adjustImages(indices, preload ? 3 : 1);
    } catch (Exception e) {
    }

    return true;
  }

  /**
   * Returns the length-prefixed byte block at table 2's entry id, or null when the length can't be
   * read.
   */
  byte[] readSound(int id) {
    InputStream is = getClass().getResourceAsStream(dataPath);
    DataInputStream dis = new DataInputStream(is);
    byte[] buffer = null;

    try {
      try {
        dis.skip((long) offsets[2][id]);
        buffer = new byte[dis.readShort()];
        dis.read(buffer);
      } catch (Exception e) {
      }

      dis.close();
    } catch (Exception e) {
    }

    return buffer;
  }

  /**
   * Fills frameSet with String[] and int[] elements in turns: a header pair of stringCount
   * entries, then per frame stringLen strings and cellCount ints, giving 2 plus twice frameCount
   * elements. A stringCount of zero or less makes readArray read its own length prefix instead.
   * Returns true in all cases.
   */
  boolean loadFrames(int frameId, Vector frameSet) {
    frameSet.removeAllElements();
    InputStream is = getClass().getResourceAsStream(dataPath);
    DataInputStream dis = new DataInputStream(is);

    try {
      try {
        dis.skip((long) offsets[1][frameId]);
        short stringCount = dis.readShort();
        short frameCount = dis.readShort();
        String[] strings = (String[]) readArray(dis, stringCount, 0);
        int[] cells = (int[]) readArray(dis, stringCount, 1);
        frameSet.addElement(strings);
        frameSet.addElement(cells);
        short stringLen = dis.readShort();
        short cellCount = dis.readShort();

        for (int i = 0; i < frameCount; ++i) {
          strings = new String[stringLen];

          for (int j = 0; j < stringLen; ++j) {
            strings[j] = dis.readUTF();
          }

          frameSet.addElement(strings);
          cells = new int[cellCount];

          for (int j = 0; j < cellCount; ++j) {
            cells[j] = dis.readInt();
          }

          frameSet.addElement(cells);
        }
      } catch (Exception e) {
      }

      dis.close();
    } catch (Exception e) {
    }

    return true;
  }

  /**
   * Draws the animation entry picked by frame modulo the array length. A set high bit makes the
   * low 31 bits a shape index whose parts are all drawn. Each part packs a cell index in bits 20
   * to 30 and x and y offsets in bits 10 to 19 and 0 to 9, biased by 512: (5 << 20) | (520 << 10)
   * | 500 draws cell 5 at posX + 8, posY - 12. A partIndex of zero or more draws only that part.
   */
  void drawSprites(Graphics g, int[] spriteIndices, int posX, int posY, int frame, int partIndex, short[] bounds) {
    int index = frame % spriteIndices.length;
    int[] cells = new int[]{spriteIndices[index]};
    // a set high bit refers to a multi-part shape
    if (cells[0] >> 31 != 0) {
      cells = shapes[cells[0] & Integer.MAX_VALUE];
    }

    for (int i = 0; i < cells.length; ++i) {
      if (partIndex < 0 || i == partIndex) {
        int cell = cells[i];
        int x = posX + ((cell >> 10 & 1023) - 512);
        int y = posY + ((cell & 1023) - 512);
        drawCell(g, cell >> 20 & 2047, x, y, bounds, 0);
      }
    }

  }

  void drawVectorSprites(Graphics g, Vector spriteSet, int posX, int posY, int frame, int partIndex) {
    if (spriteSet.size() >= 2) {
      int[] cells = (int[]) spriteSet.elementAt(1);
      drawSprites(g, cells, posX, posY, frame, partIndex, (short[]) null);
    }
  }

  /**
   * Draws cell cellIndex centered on posX, posY by clipping to a w by h box and placing the whole
   * image so the cell's source rectangle lands in it; bounds, when given, narrows the box. dx
   * shifts the source x, and cells whose image isn't decoded are skipped. For w 16, h 10 at (40,
   * 30) the clip is (32, 25, 16, 10) and the image is drawn at (32 - x, 25 - y).
   */
  void drawCell(Graphics g, int cellIndex, int posX, int posY, short[] bounds, int dx) {
    int index = cellIndex << 1;
    Image img = images[spriteCells[index] >> 24 & 255];
    int x = (spriteCells[index] >> 12 & 4095) - 2048 + dx;
    int y = (spriteCells[index] & 4095) - 2048;
    int flip = spriteCells[index + 1] >> 24 & 255;
    int w = spriteCells[index + 1] >> 12 & 4095;
    int h = spriteCells[index + 1] & 4095;
    if (img == null) {
      return;
    }

    int left = posX - (w >> 1);
    int top = posY - (h >> 1);
    int x1 = left;
    int y1 = top;
    int x2 = left + w;
    int y2 = top + h;
    if (bounds != null) {
      if (x1 < bounds[0]) {
        x1 = bounds[0];
      }

      if (y1 < bounds[1]) {
        y1 = bounds[1];
      }

      if (x2 > bounds[2]) {
        x2 = bounds[2];
      }

      if (y2 > bounds[3]) {
        y2 = bounds[3];
      }
    }

    // Nothing is drawn when the clipped box is empty or lies fully off screen.
    if (x2 > x1 && y2 > y1) {
      if (x1 < screenWidth && y1 < screenHeight) {
        if (x2 <= 0 || y2 <= 0) {
          return;
        }

        g.setClip(x1, y1, x2 - x1, y2 - y1);
        // Transform 0 is a plain drawImage; 1 to 3 rotate by 90, 180 and 270 degrees, and 4 and 5
        // use the DirectGraphics horizontal and vertical flip values. Each case moves the source
        // rectangle to where it lies in the turned image, so for 180 its left edge becomes image
        // width minus x minus w.
        DirectGraphics dg = flip == 0 ? null : DirectUtils.getDirectGraphics(g);
        switch (flip) {
          case 0:
            g.drawImage(img, left - x, top - y, 16 | 4);
            break;
          case 1:
            dg.drawImage(img, left - y, top - (img.getWidth() - x - w), 16 | 4, 90);
            break;
          case 2:
            dg.drawImage(img, left - (img.getWidth() - x - w), top - (img.getHeight() - y - h), 16 | 4, 180);
            break;
          case 3:
            dg.drawImage(img, left - (img.getHeight() - y - h), top - x, 16 | 4, 270);
            break;
          case 4:
            dg.drawImage(img, left - (img.getWidth() - x - w), top - y, 16 | 4, 8192);
            break;
          case 5:
            dg.drawImage(img, left - x, top - (img.getHeight() - y - h), 16 | 4, 16384);
        }

        // The full-screen clip is restored so later drawing isn't cut, also after transforms above
        // 5, which draw nothing.
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * Writes into bounds the box of the animation entry chosen by frame, the same entry
   * drawVectorSprites would draw.
   */
  void getCellBounds(int x, int y, Vector spriteSet, int frame, short[] bounds) {
    if (spriteSet.size() >= 2) {
      int[] cells = (int[]) spriteSet.elementAt(1);
      unionBounds(x, y, cells[frame % cells.length], bounds, -1);
    }

  }

  /**
   * Sets bounds to the box of a cell centered on posX, posY; an 8 by 6 cell at (10, 10) gives 6,
   * 7, 14, 13.
   */
  void setBounds(int posX, int posY, int cellIndex, short[] bounds) {
    int index = cellIndex << 1;
    int w = spriteCells[index + 1] >> 12 & 4095;
    int h = spriteCells[index + 1] & 4095;
    bounds[0] = (short) (posX - (w >> 1));
    bounds[1] = (short) (posY - (h >> 1));
    bounds[2] = (short) (bounds[0] + w);
    bounds[3] = (short) (bounds[1] + h);
  }

  /**
   * Sets bounds to the union of the boxes of every part, or only part cellIndex when it is zero or
   * more, decoding entries as drawSprites does. The first matching part overwrites bounds; when no
   * part matches, bounds is left unchanged.
   */
  void unionBounds(int posX, int posY, int shapeIndex, short[] bounds, int cellIndex) {
    short[] part = new short[]{0, 0, 0, 0};
    int[] cells = new int[]{shapeIndex};
    boolean first = false;
    if (shapeIndex >> 31 != 0) {
      cells = shapes[shapeIndex & Integer.MAX_VALUE];
    }

    if (cells.length > 0) {
      for (int i = 0; i < cells.length; ++i) {
        if (cellIndex < 0 || i == cellIndex) {
          int index = cells[i];
          int spriteIndex = index >> 20 & 2047;
          int dx = (index >> 10 & 1023) - 512;
          int dy = (index & 1023) - 512;
          if (!first) {
            setBounds(posX + dx, posY + dy, spriteIndex, bounds);
            first = true;
          } else {
            setBounds(posX + dx, posY + dy, spriteIndex, part);
            if (bounds[0] > part[0]) {
              bounds[0] = part[0];
            }

            if (bounds[1] > part[1]) {
              bounds[1] = part[1];
            }

            if (bounds[2] < part[2]) {
              bounds[2] = part[2];
            }

            if (bounds[3] < part[3]) {
              bounds[3] = part[3];
            }
          }
        }
      }

    }
  }

  /**
   * Clips b to a in place and returns whether anything remains; b changes even when the result is
   * false, and y is only touched once x overlaps. For a = (0, 0, 10, 10) and b = (5, 5, 20, 20), b
   * becomes (5, 5, 10, 10) and the result is true.
   */
  static boolean intersects(short[] a, short[] b) {
    b[0] = (short) Math.max(a[0], b[0]);
    b[2] = (short) Math.min(a[2], b[2]);
    if (b[2] <= b[0]) {
      return false;
    } else {
      b[1] = (short) Math.max(a[1], b[1]);
      b[3] = (short) Math.min(a[3], b[3]);
      if (b[3] <= b[1]) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Replaces %0 to %9 with the matching args entry, dropping it when the index is past args or the
   * entry is null; % before any other character keeps just that character, so %% gives %. The
   * character after % is always read, so text must not end in a lone %. For example Wait %0s with
   * {"9"} gives Wait 9s.
   */
  String formatText(String text, String[] args) {
    String result = "";

    for (int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      if (ch != '%') {
        result = "" + result + ch;
      } else {
        ch = text.charAt(++i);
        if (ch >= '0' && ch <= '9') {
          int index = ch - 48;
          if (index < args.length && args[index] != null) {
            result = "" + result + args[index];
          }
        } else {
          result = "" + result + ch;
        }
      }
    }

    return result;
  }

  /**
   * Paints synchronously, so callers on the game thread see the frame before they go on.
   */
  void repaintNow() {
    repaint();
    serviceRepaints();
  }

  void delay(int ms) {
    try {
      Thread.sleep((long) ms);
    } catch (Exception e) {
    }

  }

  /**
   * Returns text id whole when lineIndex is negative, else that line of it; an id outside texts
   * gives null.
   */
  String getText(int id, int lineIndex) {
    return id >= 0 && id < texts.length ? (lineIndex < 0 ? texts[id] : getLineAt(texts[id], lineIndex)) : null;
  }

  /**
   * Returns line lineIndex counting from zero, or an empty string when text has fewer lines; for
   * lines a, b and c and index 1 it returns b. A negative index gives the first line.
   */
  String getLineAt(String text, int lineIndex) {
    while (text.length() > 0) {
      int index = text.indexOf('\n');
      String line;
      if (index < 0) {
        line = text;
        text = "";
      } else {
        line = text.substring(0, index);
        text = text.substring(index + 1);
      }

      if (lineIndex <= 0) {
        return line;
      }

      --lineIndex;
    }

    return "";
  }

  /**
   * Returns the widest item's pixel width in font and, when itemWidths is given, stores each width
   * at the same index; items must be non-empty and itemWidths at least as long. A null items gives
   * 0.
   */
  int maxWidth(String[] items, int[] itemWidths) {
    if (items == null) {
      return 0;
    } else {
      int maxWidth = font.stringWidth(items[0]);
      if (itemWidths != null) {
        itemWidths[0] = maxWidth;
      }

      for (int i = 1; i < items.length; ++i) {
        int w = font.stringWidth(items[i]);
        if (itemWidths != null) {
          itemWidths[i] = w;
        }

        if (maxWidth < w) {
          maxWidth = w;
        }
      }

      return maxWidth;
    }
  }

  /**
   * Splits text at newlines into an array with at least one entry. Splitting stops at a newline
   * found at position 0, so from an empty line on the rest stays whole in the last entry, its
   * leading newline included.
   */
  String[] splitLines(String text) {
    Vector lines = new Vector();

    int index;
    while ((index = text.indexOf('\n')) > 0) {
      lines.addElement(text.substring(0, index));
      text = text.substring(index + 1);
    }

    lines.addElement(text);
    String[] result = new String[lines.size()];

    for (int i = 0; i < lines.size(); ++i) {
      result[i] = (String) lines.elementAt(i);
    }

    lines.removeAllElements();
    return result;
  }

  /**
   * Wraps text to maxWidth pixels character by character, not at word boundaries, and breaks at
   * every newline. A character that would overflow starts the next line; a final empty line is
   * dropped.
   */
  String[] wrapText(String text, int maxWidth) {
    Vector lines = new Vector();
    String line = "";
    int len = text.length();

    for (int i = 0; i < len; ++i) {
      char ch = text.charAt(i);
      String next;
      if (ch == '\n') {
        next = line;
        lines.addElement(next);
        line = "";
      } else {
        next = "" + line + ch;
        if (font.stringWidth(next) > maxWidth) {
          lines.addElement(line);
          line = "" + ch;
        } else {
          line = next;
        }
      }
    }

    if (line.length() > 0) {
      lines.addElement(line);
    }

    String[] result = new String[lines.size()];

    for (int i = 0; i < lines.size(); ++i) {
      result[i] = (String) lines.elementAt(i);
    }

    lines.removeAllElements();
    return result;
  }

  /**
   * Draws text top-left anchored with a one-pixel shadow down and right, leaving foreColor as the
   * current color.
   */
  static void drawShadowText(String text, int posX, int posY, Graphics g, int foreColor, int shadowColor) {
    g.setColor(shadowColor);
    g.drawString(text, posX + 1, posY + 1, 16 | 4);
    g.setColor(foreColor);
    g.drawString(text, posX, posY, 16 | 4);
  }

  /**
   * Draws a framed panel of lines from scrollStart, with an optional icon at the top left that
   * pushes the text right by its width. Lines starting with # are drawn without it, in the heading
   * color and one pixel lower. The bottom hints come from the shared selected and itemCount, not
   * from the arguments.
   */
  void drawTextPanel(Graphics g, int posX, int posY, int width, int height, String[] lines, int scrollStart, int[] iconCells) {
    int border = 15466420;
    drawFrame(g, posX, posY, width, height, border);
    int offsetX = 0;
    if (iconCells != null) {
      short[] iconBounds = new short[]{0, 0, 0, 0};
      unionBounds(0, 0, iconCells[0], iconBounds, -1);
      drawSprites(g, iconCells, posX - iconBounds[0], posY - iconBounds[1], frame, -1, (short[]) null);
      offsetX += iconBounds[2] - iconBounds[0];
    }

    g.setClip(posX, posY, width, height);
    int offsetY = posY + 1;
    int visibleLines = height / lineHeight;
    // A dialog with buttons gives up one row to them.
    if (dialogLines != null && (dialogFlags & 7) != 0) {
      --visibleLines;
    }

    for (int i = 0; i < visibleLines; ++i) {
      int lineIndex = i + scrollStart;
      if (lineIndex >= lines.length) {
        break;
      }

      // A separator is drawn above every line but the first.
      if (i > 0) {
        g.setColor(13755801);
        g.drawLine(posX + offsetX, offsetY - 1, posX + width - 1, offsetY - 1);
      }

      if (lines[lineIndex].length() > 0 && lines[lineIndex].charAt(0) == '#') {
        drawShadowText(lines[lineIndex].substring(1), posX + offsetX + 1, ++offsetY, g, 127, 13619151);
        ++offsetY;
      } else {
        drawShadowText(lines[lineIndex], posX + offsetX + 1, offsetY, g, 24320, 13619151);
      }

      offsetY += lineHeight;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    if (selected > 0) {
      drawVectorSprites(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
    }

    if (selected + 1 < itemCount) {
      drawVectorSprites(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
    }

  }

  /**
   * Fills the box, draws arrowSprites parts 0 to 3 at its corners, then repeats part 4 along top
   * and bottom every 10 pixels and part 5 down both sides every 8 pixels; the bottom and right
   * copies sit 4 pixels further out.
   */
  protected void drawFrame(Graphics g, int posX, int posY, int width, int height, int border) {
    g.setColor(border);
    g.fillRect(posX, posY, width, height);
    drawVectorSprites(g, arrowSprites, posX, posY, 0, 0);
    drawVectorSprites(g, arrowSprites, posX + width, posY, 0, 1);
    drawVectorSprites(g, arrowSprites, posX + width, posY + height, 0, 2);
    drawVectorSprites(g, arrowSprites, posX, posY + height, 0, 3);

    int offsetX;
    for (offsetX = 10; offsetX < width - 10; offsetX += 10) {
      drawVectorSprites(g, arrowSprites, offsetX + posX, posY, 0, 4);
      drawVectorSprites(g, arrowSprites, offsetX + posX, posY + height + 4, 0, 4);
    }

    for (offsetX = 8; offsetX < height - 8; offsetX += 8) {
      drawVectorSprites(g, arrowSprites, posX, offsetX + posY, 0, 5);
      drawVectorSprites(g, arrowSprites, width + posX + 4, offsetX + posY, 0, 5);
    }

  }

  /**
   * Moves a list cursor and returns the new index. Flag 2 enables keys -1 and -2, flag 1 keys -3
   * and -4; -2 and -4 step forward, -1 and -3 back, and flag 4 wraps at both ends. With index 2,
   * total 3, key -2 and flags 7 the result is 0; without flag 4 it stays 2.
   */
  static int moveCursor(int index, int total, int key, int flags) {
    if ((key == -2 && (flags & 2) != 0 || key == -4 && (flags & 1) != 0) && index + 1 < total) {
      ++index;
    } else if ((key == -2 && (flags & 2) != 0 || key == -4 && (flags & 1) != 0) && (flags & 4) != 0) {
      index = 0;
    }

    if (key == -1 && (flags & 2) != 0 || key == -3 && (flags & 1) != 0) {
      if (index > 0) {
        --index;
      } else if ((flags & 4) != 0) {
        index = total - 1;
      }
    }

    return index;
  }

  /**
   * Shows a modal menu and blocks the game thread until an answer: -5 or -6 returns the selected
   * index, and -7 or -8 return -1 when cancel is true and are ignored otherwise. At most maxRows
   * rows show and the cursor wraps. paint draws it because menuItems is set for the whole call;
   * stage must already exist, since dirtyFlags 127 forces its full redraw before and after.
   */
  int showMenu(String[] items, int maxRows, int posX, int posY, boolean cancel) {
    if (maxRows > items.length) {
      maxRows = items.length;
    }

    canCancel = cancel;
    menuItems = items;
    selected = 0;
    frame = 0;
    visibleRows = (byte) maxRows;
    menuX = posX;
    menuY = posY;
    stage.dirtyFlags = 127;
    resetInput();

    boolean active = true;
    int key;
    while (active) {
      ++frame;
      key = pollKey();
      if (key != 0) {
        selected = moveCursor(selected, menuItems.length, key, 7);
        switch (key) {
          case -8:
          case -7:
            if (canCancel) {
              active = false;
              selected = -1;
            }
            break;
          case -6:
          case -5:
            active = false;
        }
      }

      if (active) {
        repaintNow();
        delay(50);
      }
    }

    resetInput();
    menuItems = null;
    stage.dirtyFlags = 127;
    if (state != 100) {
      repaintNow();
    }

    return selected;
  }

  /**
   * Shows message with no buttons until a soft key closes it, then redraws the stage.
   */
  void showDialog(String message, int[] iconCells) {
    runDialog(message, FLAG_REDRAW, 0, null, iconCells);
  }

  /**
   * True only for result 1, the left-button answer from -5 or -6.
   */
  boolean confirm(String message) {
    return runDialog(message, FLAG_LEFT | FLAG_RIGHT | FLAG_REDRAW, 0, null, null) == 1;
  }

  /**
   * Returns the chosen option's index when confirmed with -5 or -6, else -1; runDialog puts the
   * index above bit 8, so a result of 0x201 gives 2.
   */
  int askChoice(String message, String[] options) {
    int result = runDialog(message, FLAG_LEFT | FLAG_RIGHT | FLAG_REDRAW, 0, options, null);
    return (result & 255) != 1 ? -1 : result >> 8;
  }

  /**
   * Shows a modal dialog that slides up from the bottom and blocks until a key or the timeout ends
   * it. The result is 1 for -5 or -6 with FLAG_LEFT, 2 for -7 or -8 with FLAG_RIGHT, and 4 when
   * FLAG_OK is set or no button flag is; keys whose button is absent are ignored. duration counts
   * 50 ms polls and answers 1 only when FLAG_OK is set or flags is zero.
   */
  int runDialog(String message, int flags, int duration, String[] options, int[] iconCells) {
    dialogWidth = (short) (screenWidth - 8);
    dialogIcon = iconCells;
    int textSpace = dialogWidth - 8;
    int iconHeight = lineHeight * 2;
    if (dialogIcon != null) {
      short[] iconBounds = new short[]{0, 0, 0, 0};
      unionBounds(0, 0, dialogIcon[0], iconBounds, -1);
      textSpace -= iconBounds[2] - iconBounds[0];
      iconHeight = iconBounds[3] - iconBounds[1];
    }

    dialogFlags = (byte) flags;
    dialogLines = wrapText(message, textSpace);
    dialogHeight = (short) Math.max(dialogLines.length * lineHeight, iconHeight);
    if ((dialogFlags & 7) != 0) {
      dialogHeight += lineHeight + 8;
    }

    if (options != null) {
      choices = options;
      dialogHeight += options.length * lineHeight;
    }

    // A dialog taller than the screen less 24 pixels is cut to that height and itemCount becomes
    // the number of hidden rows, plus two with buttons. With screen height 128, line height 14 and
    // 9 text rows, 126 pixels give itemCount 1 and height 104.
    if (dialogHeight > screenHeight - 24) {
      itemCount = (dialogHeight - screenHeight + 24) / lineHeight;
      dialogHeight = (short) (screenHeight - 24);
      if ((dialogFlags & 7) != 0) {
        itemCount += 2;
      }
    } else {
      itemCount = 0;
    }

    int result = 0;
    selected = 0;
    choiceIndex = 0;
    // The step grows by 4 each frame: moving from 128 toward a target of 64 the top goes 124, 116,
    // 104, 88, 68 and is then held at 64.
    int step = 4;
    dialogY = screenHeight;
    int targetY = screenHeight - dialogHeight - 4;

    // slide the dialog up from the bottom edge
    while (dialogY > targetY) {
      dialogY -= step;
      if (dialogY < targetY) {
        dialogY = (short) targetY;
      }

      step += 4;
      repaintNow();
      delay(10);
    }

    int elapsed = 0;
    resetInput();

    while (result == 0) {
      int key = pollKey();
      if (key != 0) {
        if (options != null) {
          choiceIndex = (byte) moveCursor(choiceIndex, options.length, key, 6);
          // Scrolls one row per key while the options from the cursor down outnumber itemCount
          // minus the rows already scrolled; this path never scrolls back.
          if (itemCount > 0 && options.length - choiceIndex > itemCount - selected) {
            selected++;
          }
        } else if (itemCount > 0) {
          selected = moveCursor(selected, itemCount, key, 2);
        }

        switch (key) {
          case -8:
          case -7:
            if ((dialogFlags & 7) == 0) {
              result = 4;
            }

            if ((dialogFlags & FLAG_RIGHT) == FLAG_RIGHT) {
              result = 2;
            } else if ((dialogFlags & FLAG_OK) == FLAG_OK) {
              result = 4;
            }
            break;
          case -6:
          case -5:
            if ((dialogFlags & 7) == 0) {
              result = 4;
            }

            if ((dialogFlags & FLAG_LEFT) == FLAG_LEFT) {
              result = 1;
            }

            // FLAG_OK is checked last, so with both FLAG_LEFT and FLAG_OK these keys give 4.
            if ((dialogFlags & FLAG_OK) == FLAG_OK) {
              result = 4;
            }
        }
      }

      repaintNow();
      delay(50);
      ++elapsed;
      ++frame;
      if (duration > 0 && elapsed > duration && ((dialogFlags & FLAG_OK) == FLAG_OK || dialogFlags == 0)) {
        result = 1;
      }
    }

    resetInput();
    dialogIcon = null;
    if (choices != null) {
      // The choice index sits above the low byte so the key result keeps bits 0 to 7.
      result |= choiceIndex << 8;
    }

    dialogLines = null;
    choices = null;
    if ((flags & FLAG_REDRAW) != 0) {
      stage.dirtyFlags = 127;
      repaintNow();
    }

    return result;
  }

  /**
   * Draws a menu box as wide as the widest item plus 16; a negative posX or posY centers it on
   * that axis. Once the selection passes maxRows it stays on the last row: 5 items, 3 rows and
   * selected 4 show items 2, 3 and 4. The selected item gets a highlight color and a marker on
   * each side that moves out 0 to 2 pixels with frame.
   */
  protected void drawMenu(Graphics g, String[] items, int posX, int posY, int maxRows, int frame) {
    int[] itemWidths = new int[items.length];
    int maxWidth = maxWidth(items, itemWidths) + 16;
    if (maxRows <= 0) {
      maxRows = items.length;
    }

    int menuHeight = lineHeight * maxRows;
    if (posX < 0) {
      posX = screenWidth - maxWidth >> 1;
    }

    if (posY < 0) {
      posY = screenHeight - menuHeight >> 1;
    }

    drawFrame(g, posX, posY, maxWidth, menuHeight, 15466420);
    int scrollOffset = selected - maxRows + 1;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }

    int offsetY = posY + 1;

    for (int i = 0; i < maxRows; ++i) {
      int index = (i + scrollOffset) % items.length;
      drawShadowText(items[index], posX + maxWidth / 2 - itemWidths[index] / 2, offsetY, g, index == selected ? 12845056 : 1064767, 13619151);
      if (i > 0) {
        g.setColor(13755801);
        g.drawLine(posX, offsetY - 1, posX + maxWidth - 1, offsetY - 1);
      }

      if (index == selected) {
        drawVectorSprites(g, arrowSprites, posX + maxWidth / 2 - (1 + frame / 2 % 3 + itemWidths[index] / 2), offsetY + lineHeight / 2, 2, 0);
        drawVectorSprites(g, arrowSprites, posX + maxWidth / 2 + (1 + frame / 2 % 3 + itemWidths[index] / 2), offsetY + lineHeight / 2, 2, 1);
      }

      offsetY += lineHeight;
    }

  }

  /**
   * Game thread body. It plays sound 0 once, counts the splash down from 10 in 500 ms steps,
   * switches to backdrop 1 at state 1, then loads the UI sprites, wraps the help text and creates
   * the stage before entering the main loop. The loop runs one state action per tick and sleeps so
   * ticks start at least 50 ms apart; while paused it only waits.
   */
  public void run() {
    byte soundId = 0;
    byte[] soundData = readSound(soundId);
    if (soundData != null) {
      // Played once as Sound format 1 (FORMAT_TONE) at gain 240.
      Sound sound = new Sound(soundData, 1);
      sound.setGain(240);
      sound.play(1);
    }

    frame = 10;

    while (frame > 0) {
      --frame;
      if (frame <= 0) {
        loadSprites(1, backdrop, true);
        state = 1;
      }

      delay(500);
      repaintNow();
    }

    loadSprites(2, arrowSprites, true);
    helpText = wrapText(texts[3], screenWidth - 8);
    // The wrapped copy replaces the raw text, which is dropped.
    texts[3] = null;
    stage = new BattleScreen(this, offsets[5] == null ? 0 : offsets[5].length);
    state = 100;
    repaintNow();

    try {
      long lastTime = System.currentTimeMillis();

      while (!exit) {
        if (paused) {
          delay(50);
        } else {
          int key;
          switch (state) {
            // The ranking waits for a close key, then returns to the main menu.
            case 2:
              transition(scoreCount, (byte) 100);
              break;
            case 100:
              handleAction(showMenu(splitLines(texts[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false));
              resetInput();
              break;
            case 101:
              key = pollKey();
              // A true result from update ends the stage: it is cleared, the menu backdrop returns
              // and the name form opens.
              if (stage.update(key)) {
                resetStage(stage);
                loadSprites(1, backdrop, true);
                showNameForm();
                break;
              }

              // Keys -9 and -6 open the cancellable in-game menu from texts[1], but only while the
              // stage isn't idle.
              if (key != 0 && !stage.isIdle()) {
                switch (key) {
                  case -9:
                  case -6:
                    handleAction(showMenu(splitLines(texts[1]), 0, -1, -1, true));
                    resetInput();
                }
              }
          }
        }

        long now = System.currentTimeMillis();
        if (now - lastTime < 50L) {
          // Sleeps only the rest of the 50 ms tick; a slow tick isn't made up.
          Thread.sleep(50L - (now - lastTime));
        }

        lastTime = System.currentTimeMillis();
        ++frame;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Blocks on a scrollable page until -5, -7 or -8, then sets state to nextState. total is the
   * number of scroll steps; it becomes itemCount for the hints, and up and down keep selected
   * within it. The page drawn is chosen by state, which the caller sets before the call.
   */
  private void transition(int total, byte nextState) {
    itemCount = (short) total;
    selected = 0;
    boolean active = true;
    frame = 0;
    repaintNow();

    while (active) {
      int key = pollKey();
      if (key != 0) {
        selected = moveCursor(selected, total, key, 2);
        switch (key) {
          case -8:
          case -7:
          case -5:
            active = false;
            state = nextState;
            resetInput();
            stage.dirtyFlags = 127;
        }

        repaintNow();
      }

      ++frame;
      delay(50);
    }

  }

  /**
   * Acts on a menu index whose meaning depends on the menu. From the main menu: 0 tries loadGame
   * and falls back to resetLevel, 1 calls resetLevel, 2 shows the ranking, 3 the helpText page, 4
   * the texts[2] page, 5 exits. In play: 0 saves, 1 ranking, 2 helpText page, 3 returns to the
   * main menu when continueGame gives true. A cancelled menu's -1 does nothing.
   */
  private void handleAction(int action) {
    switch (action) {
      case 0:
        if (state == 101) {
          if (stage.saveGame(0)) {
            showDialog(getLineAt(texts[4], 4), (int[]) null);
            break;
          }
          showDialog(getLineAt(texts[4], 5), (int[]) null);
          break;
        }
        repaintNow();
        // The menu backdrop is released before the stage loads its own images.
        clearSprites(backdrop);
        if (!stage.loadGame(state == 101)) {
          showDialog(getLineAt(texts[4], 2), (int[]) null);
          // When both loadGame and resetLevel fail, the backdrop is reloaded and the main menu
          // stays.
          if (!stage.resetLevel()) {
            loadSprites(1, backdrop, true);
            break;
          }

          state = 101;
        }

        state = 101;
        break;
      case 1:
        if (state == 101) {
          byte savedState = state;
          // With a null name saveScore stores nothing but recounts the table and sets state 2; the
          // transition then returns to play.
          saveScore((String) null, 0);
          transition(scoreCount, savedState);
          break;
        }
        repaintNow();
        clearSprites(backdrop);
        if (stage.resetLevel()) {
          state = 101;
          break;
        }
        showDialog(getLineAt(texts[4], 3), (int[]) null);
        break;
      case 2: {
        byte savedState = state;
        if (state == 101) {
          state = 3;
          // Scroll steps are the text lines plus 5 rows beyond one screen of rows: 20 lines at 9
          // rows per screen give 16.
          int extraCount = helpText.length + 5 - screenHeight / lineHeight;
          if (extraCount < 0) {
            extraCount = 0;
          }

          transition(extraCount, savedState);
          break;
        }
        saveScore((String) null, 0);
        transition(scoreCount, savedState);
        break;
      }
      case 3: {
        if (state == 101) {
          if (stage.continueGame(true)) {
            loadSprites(1, backdrop, true);
            state = 100;
          }
          break;
        }
        byte savedState = state;
        state = 3;
        int extraCount = helpText.length + 5 - screenHeight / lineHeight;
        if (extraCount < 0) {
          extraCount = 0;
        }

        transition(extraCount, savedState);
        break;
      }
      case 4: {
        byte savedState = state;
        state = 4;
        loadSprites(3, sprites, true);
        short[] bounds = new short[]{0, 0, 0, 0};
        getCellBounds(0, 0, sprites, 0, bounds);
        // Steps cover the sprite height plus 4 in rows and the text lines, less one screen of
        // rows, plus one; a positive count gets one more. With line height 14, a 50 pixel sprite,
        // 6 lines and a 128 pixel screen: 3 + 6 - 9 + 1 = 1, then 2.
        int extraCount = (4 + bounds[3] - bounds[1]) / lineHeight + splitLines(texts[2]).length - screenHeight / lineHeight + 1;
        if (extraCount < 0) {
          extraCount = 0;
        } else {
          ++extraCount;
        }

        transition(extraCount, savedState);
        // Sprite set 3 is released only after the page closes.
        clearSprites(sprites);
        break;
      }
      case 5:
        exit = true;
        CatMID.exit();
    }

  }

  /**
   * Draws the corner hints and, while showMenu runs, the menu: without a menu parts 0 and 3 sit in
   * the bottom corners, with one parts 1 and 2, the right one only when cancel is allowed.
   */
  private void drawStage(Graphics g) {
    if (menuItems == null) {
      drawVectorSprites(g, arrowSprites, 1, screenHeight - 1, 1, 0);
      drawVectorSprites(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 3);
    } else {
      drawVectorSprites(g, arrowSprites, 1, screenHeight - 1, 1, 1);
      if (canCancel) {
        drawVectorSprites(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
      }

      drawMenu(g, menuItems, menuX, menuY, visibleRows, frame);
    }

  }

  /**
   * Runs a blocking strip wipe from a random side. A positive speed narrows the strips from 9
   * toward 0 and then turns the wipe off; a negative speed widens them from 1 up to 10 and leaves
   * them drawn until a later positive wipe.
   */
  void wipe(int speed) {
    wipeDir = (byte) stage.randomInt(4);
    if (speed > 0) {
      for (wipeStep = 9; wipeStep >= 0; wipeStep -= speed) {
        stage.dirtyFlags = 127;
        repaintNow();
        delay(10);
      }

      wipeDir = -1;
      stage.dirtyFlags = 127;
    } else {
      for (wipeStep = 1; wipeStep <= 10; wipeStep -= speed) {
        repaintNow();
        delay(10);
      }
    }

  }

  /**
   * Draws the current state's screen, then at most one overlay, where the loading bar takes
   * precedence over a dialog, and last the wipe strips over everything.
   */
  protected void paint(Graphics g) {
    g.setFont(font);
    switch (state) {
      case 0:
      case 1:
      case 100:
        if (backdrop.size() > 0) {
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          drawVectorSprites(g, backdrop, screenWidth / 2, screenHeight / 2, frame, -1);
        }

        if (state == 100) {
          drawStage(g);
        } else {
          String label;
          if (state == 0) {
            // The splash label fills its %0 with the countdown.
            label = formatText(getLineAt(texts[4], 0), new String[]{"" + frame});
          } else {
            label = getLineAt(texts[4], 1);
          }

          drawShadowText(label, 2, screenHeight - lineHeight, g, 3166256, 14737632);
        }
        break;
      case 2:
        drawRanking(g);
        drawVectorSprites(g, arrowSprites, screenWidth - 4, screenHeight - 1, 1, 2);
        break;
      case 3:
        drawTextPanel(g, 4, 4, screenWidth - 8, screenHeight - 8, helpText, selected, (int[]) null);
        drawVectorSprites(g, arrowSprites, screenWidth - 4, screenHeight - 1, 1, 2);
        break;
      case 4: {
        String[] lines = splitLines(texts[2]);
        short[] bounds = new short[]{0, 0, 0, 0};
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        getCellBounds(0, 0, sprites, frame, bounds);
        // When sprite and text together are taller than the screen, the page scrolls by selected
        // rows; otherwise it is centered vertically.
        int posY = 4 + bounds[3] - bounds[1] + lines.length * lineHeight;
        if (posY > screenHeight) {
          posY = -selected * lineHeight + 2;
        } else {
          posY = (screenHeight - posY) / 2;
        }

        drawVectorSprites(g, sprites, screenWidth / 2, posY, frame, -1);
        posY += bounds[3] - bounds[1] + 2;
        g.setColor(16777184);

        for (int i = 0; i < lines.length; ++i) {
          g.drawString(lines[i], screenWidth / 2, posY, 1 | 16);
          posY += lineHeight;
        }

        drawVectorSprites(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
        if (selected > 0) {
          drawVectorSprites(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }

        if (selected + 1 < itemCount) {
          drawVectorSprites(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
        break;
      }
      case 101:
        stage.render(g);
        // Hints and menu are drawn over the stage only while it isn't idle or a menu is open.
        if (!stage.isIdle() || menuItems != null) {
          drawStage(g);
        }
    }

    if (progress > 0 && showLoading) {
      String label = getLineAt(texts[4], 1);
      int barWidth = font.stringWidth(label) + 4;
      int barX = screenWidth - barWidth >> 1;
      int barY = screenHeight - lineHeight - 16;
      drawFrame(g, barX, barY, barWidth, lineHeight, 15466420);
      g.setColor(12308356);
      // The filled part is progress percent of the bar width: 70 on a 60 pixel bar fills 42.
      g.fillRect(barX, barY, barWidth * progress / 100, lineHeight);
      drawShadowText(label, barX + 2, barY + 1, g, 24320, 13619151);
    } else if (dialogLines != null) {
      int panelX = (screenWidth - dialogWidth) / 2;
      short panelY = dialogY;
      int panelBottom = panelY + dialogHeight;
      drawTextPanel(g, panelX, panelY, dialogWidth, dialogHeight, dialogLines, selected, dialogIcon);
      g.setClip(panelX, panelY, dialogWidth, dialogHeight);
      if (choices != null) {
        int cursorY = panelY + (dialogLines.length * lineHeight + 2);
        int centerX = panelX + dialogWidth / 2;

        // Choices are listed under the message and stop at the panel's bottom edge.
        for (int i = 0; i < choices.length && cursorY < panelBottom; cursorY += lineHeight, i++) {
          int textWidth = font.stringWidth(choices[i]) / 2;
          drawShadowText(choices[i], centerX - textWidth, cursorY, g, i == choiceIndex ? 9568433 : 7340168, 13619151);
          if (i == choiceIndex) {
            drawVectorSprites(g, arrowSprites, centerX - textWidth - 2, cursorY + lineHeight / 2, 2, 0);
            drawVectorSprites(g, arrowSprites, centerX + textWidth + 2, cursorY + lineHeight / 2, 2, 1);
          }
        }
      }

      int buttonY = panelBottom - 2;
      g.setClip(0, 0, screenWidth, screenHeight);
      // Button labels are lines of texts[5]: 0 for the left button, 1 for the right and 3 for OK,
      // which shares the right position.
      String[] labels = splitLines(texts[5]);
      // With no buttons a blinking marker shows in two of every three 3-tick phases.
      if ((dialogFlags & 7) == 0 && frame / 3 % 3 != 0) {
        drawVectorSprites(g, arrowSprites, screenWidth - 1, panelBottom + 2, 1, 3);
      }

      if ((dialogFlags & FLAG_OK) == FLAG_OK) {
        drawButton(screenWidth - 8, buttonY, g, labels[3], true, 14546333);
      }

      if ((dialogFlags & FLAG_RIGHT) == FLAG_RIGHT) {
        drawButton(screenWidth - 8, buttonY, g, labels[1], true, 14546333);
      }

      if ((dialogFlags & FLAG_LEFT) == FLAG_LEFT) {
        drawButton(8, buttonY, g, labels[0], false, 14546333);
      }
    }

    if (wipeDir >= 0) {
      boolean unfinished = true;
      int offset = 0;

      // One strip of width wipeStep every 10 pixels; directions 1 and 3 lay horizontal strips from
      // top or bottom, 0 and 2 vertical ones from left or right.
      while (unfinished) {
        int x;
        int y;
        int w;
        int h;
        switch (wipeDir) {
          case 1:
          case 3:
            if (offset + 10 >= screenHeight) {
              unfinished = false;
            }

            y = wipeDir == 1 ? offset : screenHeight - offset - wipeStep;
            x = 0;
            w = screenWidth;
            h = wipeStep;
            break;
          default:
            if (offset + 10 >= screenWidth) {
              unfinished = false;
            }

            x = wipeDir == 0 ? offset : screenWidth - offset - wipeStep;
            y = 0;
            w = wipeStep;
            h = screenHeight;
        }

        g.setColor(0);
        g.fillRect(x, y, w, h);
        offset += 10;
      }
    }

  }

  /**
   * Draws a raised button whose bottom edge is posY; when isLeft is true posX is its right edge,
   * otherwise its left edge.
   */
  void drawButton(int posX, int posY, Graphics g, String label, boolean isLeft, int color) {
    int buttonWidth = font.stringWidth(label) + 8;
    int buttonHeight = lineHeight + 4;
    if (isLeft) {
      posX -= buttonWidth;
    }

    posY -= buttonHeight;
    drawBox(posX, posY, buttonWidth, buttonHeight, g, 3, color);
    drawShadowText(label, posX + 4, posY + 3, g, 4144959, 16777215);
  }

  /**
   * Sets the color to base with shadeValue added to each 8-bit channel, clamped to 0..255; index 0
   * is the lowest byte, passed as blue. 0x808080 with 40 gives 0xA8A8A8.
   */
  void setShade(Graphics g, int base, int shadeValue) {
    int componentIndex = 0;
    int[] components = new int[]{0, 0, 0};

    for (componentIndex = 0; componentIndex < 3; ++componentIndex) {
      components[componentIndex] = base >> componentIndex * 8 & 255;
      components[componentIndex] += shadeValue;
      components[componentIndex] = Math.min(255, Math.max(0, components[componentIndex]));
    }

    g.setColor(components[2], components[1], components[0]);
  }

  /**
   * Style bit 1 draws a raised box in color with lighter top and left edges and darker bottom and
   * right; bit 2 adds a darker outline one pixel outside. Without bit 1 a sunken box is drawn with
   * a fixed fill and the edge shades swapped.
   */
  void drawBox(int posX, int posY, int width, int height, Graphics g, int style, int color) {
    if ((style & 1) != 0) {
      if ((style & 2) != 0) {
        setShade(g, color, -120);
        g.drawRect(posX - 1, posY - 1, width + 1, height + 1);
      }

      g.setColor(color);
      g.fillRect(posX, posY, width, height);
      setShade(g, color, 40);
      g.fillRect(posX, posY + 1, 1, height - 2);
      g.fillRect(posX + 1, posY, width - 2, 1);
      setShade(g, color, -60);
      g.fillRect(posX + 1, posY + height - 1, width - 2, 1);
      g.fillRect(posX + width - 1, posY + 1, 1, height - 2);
    } else {
      g.setColor(12079);
      g.fillRect(posX + 1, posY + 1, width - 2, height - 2);
      setShade(g, color, -60);
      g.fillRect(posX, posY + 1, 1, height - 2);
      g.fillRect(posX + 1, posY, width - 2, 1);
      setShade(g, color, 40);
      g.fillRect(posX + 1, posY + height - 1, width - 2, 1);
      g.fillRect(posX + width - 1, posY + 1, 1, height - 2);
    }

  }

  /**
   * Marks a release whatever key was released; pollKey acts on it.
   */
  protected void keyReleased(int key) {
    if (pressedKey != 0) {
      releaseState = -1;
    }

  }

  /**
   * Forgets any held key so a key from one screen can't act on the next.
   */
  protected void resetInput() {
    releaseState = 0;
    pressedKey = 0;
    repeatDelay = 0;
    cooldown = 0;
  }

  /**
   * Called once per tick. Returns the held key on the first poll after a press, -1000 (which
   * matches no handled key) on the next 4, then the key on every poll while held. A pending
   * release is applied after the key is picked, so a press released before the next poll is still
   * returned once; outside the main menu with the stage idle, 10 polls of cooldown follow.
   */
  protected int pollKey() {
    int key = 0;
    if (cooldown > 0) {
      --cooldown;
    }

    if (repeatDelay > 0) {
      --repeatDelay;
      key = -1000;
    } else if (pressedKey != 0) {
      key = pressedKey;
      if (repeatDelay < 0) {
        repeatDelay = 4;
      }
    }

    if (releaseState != 0) {
      releaseState = 0;
      pressedKey = 0;
      repeatDelay = 0;
      if (state != 100 && stage.isIdle()) {
        cooldown = 10;
      } else {
        cooldown = 0;
      }
    }

    return key;
  }

  /**
   * Translates the key through keyMap, then either cuts the splash countdown to one step or
   * records a new held key. A press while another key is held or cooldown runs gets no repeat
   * delay; otherwise repeatDelay -1 lets the first poll return it and start the delay. Pressing
   * the key already held changes nothing.
   */
  protected void keyPressed(int key) {
    if (keyMap != null) {
      for (int i = 0; i < keyMap.length; i += 2) {
        if (key == keyMap[i]) {
          key = keyMap[i + 1];
          break;
        }
      }
    }

    if (state == 0 && frame > 1) {
      frame = 1;
    } else if (pressedKey != key) {
      if (pressedKey != 0 || cooldown > 0) {
        repeatDelay = 0;
      } else {
        repeatDelay = -1;
      }

      pressedKey = key;
      releaseState = 0;
    }

  }

  /**
   * Stops the run loop's state actions while the canvas is hidden.
   */
  protected void hideNotify() {
    paused = true;
  }

  /**
   * Resumes the loop and forces a full stage redraw once the stage exists.
   */
  protected void showNotify() {
    paused = false;
    if (stage != null) {
      stage.dirtyFlags = 127;
    }

  }

  /**
   * Pauses the loop and shows a form with the stage's score and a name field of at most 8
   * characters, prefilled with the last name; commandAction handles its commands.
   */
  private void showNameForm() {
    paused = true;
    Form form = new Form("积分");
    lastScore = stage.player.score;
    form.append(new StringItem("", "您的得分:" + lastScore + "分"));
    nameField = new TextField("您的昵称:", playerName, 8, 0);
    form.append(nameField);
    form.setCommandListener(this);
    okCommand = new Command("确定", 6, 1);
    form.addCommand(okCommand);
    form.addCommand(new Command("取消", 3, 1));
    this.setScreen(form);
  }

  void setScreen(Displayable d) {
    // Setting the screen that is already current must not hide it: MicroEmulator would send a
    // late hideNotify and leave the loop paused.
    if (Display.getDisplay(midlet).getCurrent() != d) {
      Display.getDisplay(midlet).setCurrent(d);
    }
  }

  /**
   * Only OK stores a score. Any other command returns to the main menu without saving.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == this.okCommand) {
      playerName = nameField.getString();
      okCommand = null;
      nameField = null;
      saveScore(playerName, lastScore);
    } else {
      // Back in state 100, the run loop reopens the main menu once showNotify unpauses it.
      state = 100;
      this.setScreen(this);
    }

    repaint();
  }

  // 保存历史得分
  public void saveScore(String playerName, int score) {
    if (playerName != null) {
      if (playerName.length() == 0)
        playerName = "玩家";
      insertScore(score, playerName);
    }
    saveRecords();
    scoreCount = 0;
    // The count stops at the first empty name: names in slots 0 to 3 give 4.
    while (scoreCount < scoreNames.length && scoreNames[scoreCount].length() > 0) {
      scoreCount++;
    }
    // The state comes first: the host may send showNotify, which resumes the loop, before
    // setScreen returns, and the loop must not end the stage again.
    state = 2;
    setScreen(this);
    repaintNow();
    paused = false;
  }

  /**
   * Serializes scores and names with writeArray and replaces the record store with a single record
   * of them. The writes come before deleteRecordStore in the same try, so a missing store doesn't
   * skip them.
   */
  void saveRecords() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      try {
        writeArray(dos, scores, 1);
        writeArray(dos, scoreNames, 0);
        RecordStore.deleteRecordStore("score");
      } catch (Exception e) {
      }

      dos.close();
      byte[] record = baos.toByteArray();
      // Opening with create makes the store anew after the delete.
      RecordStore rs = RecordStore.openRecordStore("score", true);
      rs.addRecord(record, 0, record.length);
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Reads the table from the first non-empty record of the score store, creating the store when
   * missing. A store with no readable record leaves the ten empty slots from the constructor.
   */
  void loadScores() {
    try {
      RecordStore rs = RecordStore.openRecordStore("score", true);
      int num = rs.getNextRecordID();

      for (int i = 1; i < num; i++)
        if (rs.getRecordSize(i) > 0) {
          byte[] rec = rs.getRecord(i);
          if (rec != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(rec, 0, rec.length);
            DataInputStream dis = new DataInputStream(bais);
            try {
              scores = (int[]) readArray(dis, 0, 1);
              scoreNames = (String[]) readArray(dis, 0, 0);
            } catch (Exception e) {}

            dis.close();
            // only the first non-empty record is read
            break;
          }
        }
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  // 按累计分布降序插入
  private byte insertScore(int nscore, String name) {
    byte i;
    for (i = 0; i < 10; i++)
    {
      if (scoreNames[i].length() == 0)
      {
        // empty slot: store here
      }
      else if (nscore >= scores[i])
      {
        for (byte n = 9; n > i; n--)
        {
          scores[n] = scores[n - 1];
          scoreNames[n] = scoreNames[n - 1];
        }
      }
      else
      {
        continue;
      }

      scores[i] = nscore;
      scoreNames[i] = name;
      break;
    }

    if (i == 10)
      return -1;
    else
      return i;
  }

  /**
   * Draws the ranking: a header with three columns at x 2, two fifths of the width, and the middle
   * of the rest plus 10 (2, 51 and 99 on a 128 pixel screen), then one row per filled slot. The
   * selected row is highlighted and the others alternate two colors.
   */
  protected void drawRanking(Graphics g)
  {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    short x = screenWidth;
    short y = screenHeight;
    int x2 = x * 2 / 5;
    int x3 = x2 + (x - x2) / 2 + 10;
    int startY = 0;
    int rowHeight = font.getHeight() + 1;
    int[] colors = {15724543, 16777199, 16744447};

    // header row
    g.setColor(10938111);
    g.fillRect(0, startY, x, rowHeight + 3);
    drawButton(0, 0, g, "返回", true, 14546333);
    String[] headers = {"昵称", "积分", "排名"};
    drawShadowText(headers[0], 2, startY + 1, g, 127, 13619151);
    drawShadowText(headers[1], x2, startY + 1, g, 127, 13619151);
    drawShadowText(headers[2], x3, startY + 1, g, 127, 13619151);

    int y0 = startY + (rowHeight + 3);
    int linesPerPage = (y - 3) / rowHeight;
    int firstRow = selected;

    // The first row follows selected but is pulled back so the last page is full: with 8 rows per
    // page, 10 entries and selected 5 it starts at 2.
    if (selected + linesPerPage > scoreCount) {
      firstRow = scoreCount - linesPerPage;
    }
    if (firstRow < 0) firstRow = 0;
    for (int i = firstRow; i < scoreCount; i++)
    {
      if (i == selected) {
        g.setColor(colors[2]);
      }
      else
        g.setColor(colors[i % 2]);
      g.fillRect(0, y0, x, rowHeight);
      g.fillRect(x2 - 2, y0, x - x2 + 2, rowHeight);
      g.setColor(0);
      g.drawString(scoreNames[i], 4, y0 + 1, 16 | 4);
      g.drawString("" + scores[i], x2, y0 + 1, 16 | 4);
      g.drawString("" + (i + 1), x3, y0 + 1, 16 | 4);
      y0 += rowHeight;
      if (y0 >= y) {
        break;
      }
    }
    // Space below the last row is cleared to white.
    if (y0 < y) {
      g.setColor(0xffffff);
      g.fillRect(0, y0, x, y);
    }
  }
}
