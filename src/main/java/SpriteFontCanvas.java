/*
 * Runs a game canvas on its own thread: it loads paged resource banks, builds sprites, strings and
 * bitmap-font metrics from them, plays packed sprite animations and tracks key input. Page ids
 * carry the bank number above bit 10 and the page index in the low 10 bits, and every page read
 * goes through selectBank first. Animation pages added by addPage are kept in per-page arrays
 * aligned by index with pageKeys, and each sprite slot holds 8 shorts in spriteState that refer
 * back into them. The run loop handles pause and resume requests posted by notifyState, then calls
 * updateScene and the sound controller, then repaints. paint draws through the subclass's
 * renderFrame into a back buffer and copies that buffer to the screen. Key events go into
 * pendingKeyStates, and swapKeyStates exchanges that buffer with keyStates, which the key-mask
 * getters read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class SpriteFontCanvas extends GameCanvas
  implements Runnable
{
  /**
   * When true, hideNotify and showNotify return at once, so no pause or resume request is posted
   * and showNotify does not start the loop thread.
   */
  public static boolean pauseDisabled = false;
  /**
   * Shared by all instances and loaded only once by loadFont; drawFontChar draws glyphs out of
   * this image.
   */
  private static Image fontImage = null;
  /**
   * Size of the back buffer and the full screen area; setViewSize centers a smaller view inside
   * it.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  /**
   * Movement since the previous advanceSprite call on the same slot; both are set to zero when
   * that slot has no loops left.
   */
  public int deltaX;
  public int deltaY;
  private Thread thread;
  private long lastFrameTime;

  private MIDlet midlet;

  /**
   * Optional; every use checks for null, and run calls its run method once per frame after
   * updateScene.
   */
  Controller sound;
  private volatile byte[] resourceCache;
  /**
   * Stored in savedPaused and cleared when the loop pauses, then restored two seconds after a
   * resume.
   */
  boolean resumePending;
  /**
   * -1 means no bank data is loaded, 0 means a header was read from a caller's stream, and a
   * positive value is the number of the "/RP" bank resource in bankData.
   */
  private static int currentBank = -1;
  /**
   * Byte length of each page; pages lie back to back in bankData, so pageOffset sums the earlier
   * sizes.
   */
  private int[] pageSizes;
  private byte[] bankData;
  protected byte[] pageTypes;
  /**
   * Holds the inverted low 16 bits of a sprite page's format word: a true entry means that bit was
   * clear.
   */
  private boolean[] flagBits;
  private int chunkDataOffset;
  /**
   * Bytes of all strings from loadStrings, laid back to back; stringOffsets holds each string's
   * start plus a final end offset.
   */
  private byte[] stringBytes;
  private char[] stringOffsets;
  /**
   * Sprite font set by setGlyphs and searched by charCode; when null, text is measured and drawn
   * with the system font.
   */
  private Sprite[] glyphs;
  private char[] charBuffer;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  /**
   * Page id in the low 15 bits of each entry; keepPage sets the sign bit, and compactPages keeps
   * only entries with that bit set.
   */
  private short[] pageKeys;

  /**
   * Per animation: start in the step arrays in bits 16 and up, a 6-bit loop count in bits 10 to
   * 15, and the step count in the low 10 bits.
   */
  private int[][] pageAnims;

  /**
   * Per step: the low 6 bits index pageDurations and the top 2 bits are a priority that
   * advanceSprite compares.
   */
  private byte[][] pageSteps;

  /**
   * Per step: frame id in bits 22 and up, a signed x offset in bits 12 to 21 and a signed y offset
   * in bits 2 to 11; advanceSprite interpolates when the low 2 bits are non-zero.
   */
  private int[][] pageStepFrames;

  /**
   * Per frame: index of the frame's first box in pageBoxCoords and pageBoxHeightTypes.
   */
  private char[][] pageBoxStarts;

  /**
   * Per frame: index of the first part in bits 16 and up, box count in bits 8 to 15 and part count
   * in the low 8 bits.
   */
  private int[][] pageLayouts;

  /**
   * Per part: sprite index in bits 22 and up, signed x offset in bits 12 to 21, signed y offset in
   * bits 2 to 11 and a 2-bit mirror transform in bits 0 and 1.
   */
  private int[][] pageParts;

  /**
   * Per box: signed x in the top 11 bits, signed y in bits 10 to 20 and width in the low 10 bits.
   */
  private int[][] pageBoxCoords;

  /**
   * Per box: height shifted left by 6, with the box type in the low 6 bits.
   */
  private char[][] pageBoxHeightTypes;

  /**
   * Step durations in milliseconds, indexed by the low 6 bits of a pageSteps byte.
   */
  private char[][] pageDurations;

  /**
   * Stream that addPage reads from and that the compact readers use; it is set only while addPage
   * runs.
   */
  private DataInputStream reader;

  // 8 shorts per sprite slot
  private short[] spriteState;

  /**
   * Page index set by resolveFrame, drawPage or the page-based getters; computeBounds,
   * collectBoxes and drawFrameParts read it, so it must be set before they are called.
   */
  private int currentPage;
  /**
   * Maps a key bit number to a platform key code; slots left at 0 match only key code 0.
   */
  private static final int[] keyCodes = new int[64];
  /**
   * Per key bit: 0x40 means down, 0x80 means released after being down, and the low 6 bits count
   * presses up to 63.
   */
  private byte[] keyStates = new byte[64];
  private byte[] pendingKeyStates = new byte[64];
  /**
   * A value of 1 means the mask has not been computed yet; computeKeyMask never sets bit 0, so a
   * real mask can never equal 1.
   */
  private int cachedPressedKeys = 1;
  private int cachedHeldKeys = 1;
  private boolean keysChanged;
  /**
   * Key codes whose press alone does not set keysChanged.
   */
  private static int[] repeatKeys;
  /**
   * Milliseconds given to the current frame; run clamps it to maxFrameTime and raises it to
   * targetFrameTime by sleeping.
   */
  private int frameTime = 10;
  private int targetFrameTime = 10;
  private int maxFrameTime = 100;
  private boolean resetTiming;
  private int viewWidth;
  private int viewHeight;
  private int viewOffsetX;
  private int viewOffsetY;
  /**
   * -1 means no request, 1 means pause, 2 means resume; notifyState writes it from the event
   * thread and run consumes it.
   */
  private volatile int pendingState = -1;
  /**
   * Copy of dirty taken for the frame being painted; paint draws the letterbox bars only when it
   * is set.
   */
  private volatile boolean repaintRequested;
  private volatile boolean dirty;
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Set by run before it asks for a repaint and cleared by paint once the back buffer is on
   * screen; paint does nothing while it is false.
   */
  private volatile boolean frameReady;
  private boolean savedPaused;
  private boolean pauseMarked;
  private long resumeTime;
  private volatile boolean running;
  private volatile boolean destroyed;
  private volatile long stateChangeTime;
  /**
   * Last state passed to onStateChanged by the pause logic; it starts at 2 so the first pending
   * request triggers a pause.
   */
  private int lastState = 2;
  private static int fontSpacing;
  private static int glyphCount;
  /**
   * Character codes of the merged font and kerning lists built by loadFont; glyphIndexes holds the
   * matching index in the same position.
   */
  private static int[] glyphChars;
  private static int[] glyphIndexes;
  private static char[] fontChars;
  private static short[] glyphImageX;
  private static short[] glyphImageY;
  private static byte[] glyphWidths;
  private static byte[] glyphHeights;
  private static byte[] glyphBearingX;
  private static byte[] glyphBearingY;
  private static byte[] glyphAdvances;
  private static byte[] kerningFirst;
  private static byte[] kerningSecond;

  public abstract void renderFrame(Graphics g);

  public abstract void updateScene();

  /**
   * Drops the reference so the cached bytes can be collected.
   */
  final void clearResourceCache()
  {
    this.resourceCache = null;
  }

  /**
   * Any exception, including one for a null string, leaves the default; for example "x7" with
   * default 3 returns 3.
   */
  public static int parseIntOr(String s, int iDefault) {
    try { iDefault = Integer.parseInt(s); } catch (Exception e) {
    }
    return iDefault;
  }

  /**
   * Sorts the first iCount entries ascending with exchange passes whose gap shrinks by 197/256
   * each pass; passes then repeat at gap 1 until none swaps. For iCount 10 the gaps run 7, 5, 3,
   * 2, 1; counts of 0 or 1 end after one empty pass.
   */
  public static void shellSort(int[] aiData, int iCount)
  {
    int iGap = iCount;
    iCount--;
    boolean swapped;
    do {
      if (iGap != 1) {
        iGap = iGap * 197 >> 8;
      }
      swapped = false;
      for (int k = iCount - iGap; k >= 0; k--) {
        if (aiData[k] <= aiData[(k + iGap)]) continue;
        int tmp = aiData[k]; aiData[k] = aiData[(k + iGap)]; aiData[(k + iGap)] = tmp;
        swapped = true;
      }
    } while (swapped || iGap > 1);
  }

  /**
   * Joins every record of the store named by the decimal id into one array, in record id order
   * starting at 1. A missing store or any failure returns null, and the store is closed in either
   * case.
   */
  public static byte[] readRecordStore(int iStoreId)
  {
    RecordStore store = null;
    byte[] data;
    try {
      store = RecordStore.openRecordStore(String.valueOf(iStoreId), false);
      int recordCount = store.getNumRecords();
      int size = 0;
      // The first pass only sums record sizes so the result can be sized exactly before the second
      // pass copies the records.
      for (int record = 1; record <= recordCount; record++)
        size += store.getRecordSize(record);
      data = new byte[size];
      size = 0;
      for (int record = 1; record <= recordCount; record++)
        size += store.getRecord(record, data, size);
    }
    catch (Throwable e) {
      data = null;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Throwable e) {
      }
    }
    return data;
  }

  /**
   * Replaces the whole store: any store of that name is deleted first, and a null array leaves it
   * deleted. Data is split into records of at most 786432 bytes, so 1,000,000 bytes become records
   * of 786432 and 213568 bytes. Returns false if any step throws.
   */
  public static boolean writeRecordStore(int iStoreId, byte[] aData)
  {
    String storeName = String.valueOf(iStoreId);
    RecordStore store = null;
    boolean written = true;
    try {
      String[] storeNames;
      if ((storeNames = RecordStore.listRecordStores()) != null) {
        for (int i = 0; i < storeNames.length; i++) {
          if (!storeName.equals(storeNames[i])) continue;
          RecordStore.deleteRecordStore(storeName);
          break;
        }
      }
      int recordCount;
      if (aData != null)
      {
        store = RecordStore.openRecordStore(storeName, true);
        // Ceiling division, so a remainder still gets its own record, and an empty array gets no
        // records.
        recordCount = (aData.length + 786432 - 1) / 786432;
        int offset = 0;
        for (int record = 1; record <= recordCount; record++)
        {
          int recordSize;
          if ((recordSize = aData.length - offset) > 786432)
            recordSize = 786432;
          store.addRecord(aData, offset, recordSize);
          offset += recordSize;
        }
      }
    } catch (Throwable e) {
      written = false;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Throwable e) {
      }
    }
    return written;
  }

  public final Sprite[] loadSprites(int iPageId) {
    return loadSpritesWithPatch(iPageId, null);
  }

  /**
   * Reads a sprite table page and builds one Sprite per entry, all sharing the image of the page
   * named in its header, with the optional palette or image-data override applied during decoding.
   * Returns null if anything fails.
   */
  public final Sprite[] loadSpritesWithPatch(int iPageId, byte[] aOverride)
  {
    try {
      DataInputStream stream = openPageStream(iPageId);
      char imagePageId = stream.readChar();
      stream.readByte();
      // The stored length is reduced by 4 to size the field data that follows the two header
      // chars.
      byte[] data = new byte[stream.readShort() - 4];
      char formatBits = stream.readChar();
      char spriteCount = stream.readChar();
      stream.readFully(data);
      if (this.flagBits == null)
        this.flagBits = new boolean[17];
      // Only the low 12 bits hold the sprite count.
      spriteCount = (char)(spriteCount & 0xFFF);
      for (int i = 0; i < 16; i++)
        this.flagBits[i] = ((formatBits >> i & 0x1) == 0);
      int wideFlag = 5;
      int fieldCount = 0;
      int[] fieldSizes = new int[10];
      // Ten fields in three groups of 2, 4 and 4; a group is present when its format bit is clear,
      // and each present field then uses one more format flag from index 5 to choose 2 bytes over
      // 1. An absent group gives size 0, and its fields read as 0.
      for (int group = 0; group < 3; group++)
        for (int k2 = 0; k2 < (group != 0 ? 4 : 2); k2++)
          fieldSizes[(fieldCount++)] = (this.flagBits[group] ? (this.flagBits[(wideFlag++)] ? 2 : 1) : 0);

      Image image;
      // Page 1028 gets a blank 24 by 197 image instead of a decoded one, and its sprites end up
      // with no image.
      if (iPageId == 1028)
        image = Image.createImage(24, 197);
      else
        image = loadPageImage(imagePageId, aOverride);
      short[] values = new short[fieldSizes.length];
      Sprite[] sprites = new Sprite[spriteCount];
      for (int index = 0; index < spriteCount; index++) {
        sprites[index] = new Sprite(image);
        int column = 0;
        for (int field = 0; field < values.length; field++) {
          int value = 0;
          int sizeShift;
          if ((sizeShift = fieldSizes[field] - 1) >= 0) {
            // Fields are stored column by column: the whole column for one field comes before the
            // next. Entry is the sprite's cell in the current column, and the update at the end
            // jumps to the start of the next column. With 3 one-byte sprites, sprite 1 reads byte
            // 1 and the next column starts at byte 3.
            int entry = column + (index << sizeShift);
            if (sizeShift == 0) {
              value = data[entry];
              // One-byte fields 0, 1, 6 and 7 keep the byte's sign; the other one-byte fields are
              // read as 0 to 255.
              if ((field > 1) && (field != 6) && (field != 7))
                value &= 255;
            }
            else
            {
              // Two-byte fields are big-endian and keep their sign only through the later cast to
              // short.
              value = (data[entry] & 0xFF) << 8 | data[(entry + 1)] & 0xFF;
            }

            column = entry + (spriteCount - index << sizeShift);
          }
          values[field] = (short)value;
        }
        Sprite sprite = sprites[index];
        sprite.x = values[0];
        sprite.y = values[1];
        sprite.srcX = values[2];
        sprite.srcY = values[3];
        sprite.width = values[4];
        sprite.height = values[5];
        sprite.charCode = values[6];
        sprite.glyphY = values[7];
        sprite.advance = values[8];
        sprite.metric = values[9];
        if (iPageId == 1028) {
          sprites[index].image = null;
        }
      }
      return sprites;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Decodes a bank page as an image. The override bytes are exchanged into the page only for the
   * duration of createImage.
   */
  public final Image loadPageImage(int iPageId, byte[] aOverride)
  {
    selectBank(iPageId);
    int index = iPageId & 0x3FF;
    int offset = pageOffset(index);
    // the override is swapped in for decoding and swapped back out afterwards
    applyPatch(this.bankData, offset, aOverride);
    Image image = Image.createImage(this.bankData, offset, this.pageSizes[index]);
    // The second exchange puts the page bytes back and returns the caller's array to its first
    // contents, because applyPatch exchanges bytes rather than copying them.
    applyPatch(this.bankData, offset, aOverride);
    return image;
  }

  // swaps aOverride with the data of the first PLTE or IDAT chunk of the PNG at iOffset
  private void applyPatch(byte[] aData, int iOffset, byte[] aOverride) {
    if (aOverride == null) {
      return;
    }
    // The stream starts at the page, so chunkDataOffset ends up relative to iOffset: 8 signature
    // bytes, then 8 header bytes per chunk and the data plus 4 checksum bytes of each skipped
    // chunk.
    DataInputStream stream = sliceStream(aData, iOffset, aData.length - iOffset);
    try {
      stream.skip(8L);
      this.chunkDataOffset = 8;

      while (true)
      {
        int chunkLength = stream.readInt();
        int chunkType = stream.readInt();
        this.chunkDataOffset += 8;

        if ((1347179589 == chunkType) || (1229278788 == chunkType)) {
          break;
        }
        stream.skip(chunkLength + 4);
        this.chunkDataOffset += (chunkLength + 4);
      }

      int index = 0;
      int offset = iOffset + this.chunkDataOffset;
      // Exchanging bytes one at a time is what lets the same call run twice to restore both
      // arrays.
      while (index < aOverride.length) {
        byte swapped = aData[offset];
        aData[(offset++)] = aOverride[index];
        aOverride[(index++)] = swapped;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns a new copy of the page bytes, so the caller may change it without touching bankData.
   */
  public final byte[] readPageBytes(int iPageId) { selectBank(iPageId);

    int index = iPageId & 0x3FF;
    byte[] data = new byte[this.pageSizes[index]];
    System.arraycopy(this.bankData, pageOffset(index), data, 0, data.length);
    return data;
  }

  private DataInputStream openPageStream(int iPageId) {
    selectBank(iPageId);

    int index = iPageId & 0x3FF;

    return sliceStream(this.bankData, pageOffset(index), this.pageSizes[index]);
  }

  /**
   * Pages are stored in order, so page 2 starts at size0 + size1.
   */
  private int pageOffset(int iPage) {
    int offset = 0;
    while (--iPage >= 0)
      offset += this.pageSizes[iPage];
    return offset;
  }

  /**
   * Ids below 1024 use whatever bank is already loaded. Otherwise the old bank is dropped and
   * "/RP" plus the bank number is read. currentBank is set to the bank even when the load throws,
   * so a second call does not reload it.
   */
  private void selectBank(int iPageId) {
    int bank;
    if (((bank = iPageId >> 10) != 0) && (bank != currentBank)) {
      loadBankHeader(null);
      if (bank > 0)
        try {
          String path = "/RP" + bank;
          DataInputStream stream = new DataInputStream(getClass()
            .getResourceAsStream(path));
          loadBankHeader(stream);
          stream.close();
        }
        catch (Exception e) {
        }
      currentBank = bank;
    }
  }

  /**
   * Reads a bank: a flag byte whose low bit picks 4-byte over 2-byte page sizes, a page count, the
   * big-endian sizes, one type byte per page, then an int length and the page data. All three
   * arrays are cleared first, so a failed read leaves them null.
   */
  public final boolean loadBankHeader(DataInputStream stream) {
    this.pageSizes = null;

    this.pageTypes = null;

    this.bankData = null;

    if (stream == null) {
      currentBank = -1;

      return false;
    }
    currentBank = 0;

    boolean loaded = false;
    try {
      // Evaluates as (1 + bit) << 1, giving 2 or 4.
      int sizeBytes = 1 + (stream.read() & 0x1) << 1;
      int pageCount = stream.readChar();
      byte[] sizes = new byte[sizeBytes * pageCount];

      stream.readFully(sizes);
      this.pageSizes = new int[pageCount];
      int position = 0;
      for (int page = 0; page < pageCount; page++) {
        for (int byteIndex = sizeBytes - 1; byteIndex >= 0; byteIndex--) {
          this.pageSizes[page] |= (sizes[(position++)] & 0xFF) << (byteIndex << 3);
        }

      }

      this.pageTypes = new byte[pageCount];
      stream.readFully(this.pageTypes);

      this.bankData = new byte[stream.readInt()];
      stream.readFully(this.bankData);
      loaded = true;
    } catch (Exception e) {
    }
    return loaded;
  }

  private static DataInputStream sliceStream(byte[] aData, int iOffset, int iLength) {
    return new DataInputStream(new ByteArrayInputStream(aData, iOffset, iLength));
  }

  /**
   * Returns the string at iIndex, decoded from the range between its offset and the next one. When
   * the first offset is non-zero, the last two bytes of each range are left out. Bytes under 128
   * are copied directly and multi-byte sequences are decoded as UTF-8 forms of 2 and 3 bytes. Any
   * exception returns null.
   */
  public final String readString(int iIndex) {
    char start = this.stringOffsets[iIndex];
    int size = this.stringOffsets[(iIndex + 1)] - start;
    if (this.stringOffsets[0] != 0) {
      size -= 2;
    }
    String text = null;
    try {
      byte[] data = this.stringBytes;
      char[] chars = new char[size];

      int position = 0;
      int count = 0;
      int code;
      // Fast path for the leading ASCII run; the switch below handles everything after the first
      // byte of 128 or more.
      while ((position < size) && ((code = data[(start + position)] & 0xFF) <= 127)) {
        chars[(count++)] = (char)(code & 0x7F);
        position++;
      }
      while (position < size) {
        switch ((code = data[(start + position)] & 0xFF) >> 4)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chars[(count++)] = (char)(code & 0x7F);
          position++;
          break;
        // Two-byte form: e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        case 12:
        case 13:
          position += 2;
          byte trail = data[(start + position - 1)];
          chars[(count++)] = (char)((code & 0x1F) << 6 | trail & 0x3F);

          break;
        case 14:
          position += 3;
          byte second = data[(start + position - 2)];
          byte third = data[(start + position - 1)];
          chars[(count++)] = (char)((code & 0xF) << 12 | (second & 0x3F) << 6 | third & 0x3F);
        }
      }

      text = new String(chars, 0, count);
    } catch (Exception e) {
    }
    return text;
  }

  /**
   * Loads a string page: a short count, then a short length and that many bytes per string.
   * Passing -1 only clears the tables, and on failure the tables are left partly filled.
   */
  public final void loadStrings(int iPageId) {
    this.stringBytes = null;

    this.stringOffsets = null;

    if (iPageId == -1)
      return;
    try {
      DataInputStream stream = openPageStream(iPageId);
      this.stringOffsets = new char[stream.readShort() + 1];
      // The page size minus the count short and one length short per string leaves exactly the
      // string bytes.
      this.stringBytes = new byte[this.pageSizes[iPageId & 0x3FF] - (this.stringOffsets.length << 1)];
      char offset = '\0';
      int i;
      for (i = 0; i < this.stringOffsets.length - 1; i++) {
        this.stringOffsets[i] = offset;

        short length;
        if ((length = stream.readShort()) > 0)
          stream.readFully(this.stringBytes, offset, length);
        offset = (char)(offset + length);
      }
      this.stringOffsets[i] = offset;
    }
    catch (Exception e) {
    }
  }

  /**
   * Installs a sprite font. When glyph 3's metric is 255, charCodes are rebuilt as a running sum
   * of 16-bit deltas taken from x (high byte) and y (low byte), and x and y take the old charCode
   * and glyphY values. Deltas 65 then 1 give codes 65 and 66. Setting the metric to 0 stops a
   * second call from converting again.
   */
  public final void setGlyphs(Sprite[] aGlyphs) {
    this.glyphs = aGlyphs;
    if ((this.glyphs != null) && (aGlyphs[3].metric == 255)) {
      aGlyphs[3].metric = 0;
      short code = 0;
      for (int i = 0; i < aGlyphs.length; i++) {
        Sprite sprite = aGlyphs[i];
        code = (short)(code + ((sprite.x << 8) + (sprite.y & 0xFF)));
        sprite.x = sprite.charCode;
        sprite.y = sprite.glyphY;
        sprite.charCode = code;
      }
    }
  }

  /**
   * One buffer is shared by measuring and drawing, and it only grows.
   */
  private void ensureCharBuffer(int iSize) {
    if ((this.charBuffer == null) || (this.charBuffer.length < iSize))
      this.charBuffer = new char[iSize];
  }

  public final int measureString(String sText) {
    int length = sText.length();
    ensureCharBuffer(length);
    for (int j = 0; j < length; j++)
      this.charBuffer[j] = sText.charAt(j);
    return measureChars(this.charBuffer, 0, length);
  }

  public final int measureChar(char cChar) {
    ensureCharBuffer(1);
    this.charBuffer[0] = cChar;
    return measureChars(this.charBuffer, 0, 1);
  }

  /**
   * With a sprite font, sums each character's advance, and characters not found add
   * glyphs[2].metric; without one, the system font measures the characters.
   */
  private int measureChars(char[] aChars, int iOffset, int iLength) {
    if (this.glyphs != null) {
      int end = iOffset + iLength;
      int width = 0;
      for (int k = iOffset; k < end; k++)
      {
        Sprite sprite = findGlyph(aChars[k]);
        width += (sprite == null ? this.glyphs[2].metric : sprite.advance);
      }
      return width;
    }
    if (iLength == 0) return 0;
    return this.font.charsWidth(aChars, iOffset, iLength);
  }

  /**
   * Binary search by charCode, so the glyphs must be sorted ascending by code; returns null when
   * none matches.
   */
  private Sprite findGlyph(char cChar)
  {
    int low = 0;
    int high = this.glyphs.length - 1;
    while (low <= high) {
      int middle = low + high >> 1;
      char code;
      if ((code = (char)this.glyphs[middle].charCode) < cChar)
        low = middle + 1;
      else if (code <= cChar)
        return this.glyphs[middle];
      else high = middle - 1;
    }

    return null;
  }

  /**
   * glyphs[0].metric holds the line height of a sprite font.
   */
  public final int getLineHeight() {
    if (this.glyphs != null) {
      return this.glyphs[0].metric;
    }
    return this.font.getHeight();
  }

  /**
   * Adjusts iX and iY for the anchor, then draws each character from the static bitmap font,
   * moving one pixel less than its glyph width. A space missing from the font moves 3 pixels, and
   * other missing characters do not move. Without a sprite font, the system font draws the whole
   * string.
   */
  public final void drawString(Graphics g, String sText, int iX, int iY, int iAnchor)
  {
    int length = sText.length();
    ensureCharBuffer(length);
    for (int k = 0; k < length; k++) {
      this.charBuffer[k] = sText.charAt(k);
    }
    char[] chars = this.charBuffer;
    if ((iAnchor & Graphics.BASELINE) != 0) {
      // A baseline anchor lifts the text by the font's baseline offset, glyphs[1].metric for a
      // sprite font.
      iY -= (this.glyphs != null ? this.glyphs[1].metric : this.font.getBaselinePosition());

    }
    else if ((iAnchor & Graphics.BOTTOM) != 0)
      iY -= getLineHeight();
    if ((iAnchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
      // HCENTER is bit 0 and RIGHT is not, so the shift halves the width only for centering: a
      // 40-pixel string centered moves 20 pixels left, and right-aligned it moves 40.
      iX -= (measureChars(chars, 0, length) >> (iAnchor & 0x1));
    }if (this.glyphs != null) {
      for (int j = 0; j < length; j++)
      {
        Sprite sprite;
        if ((sprite = findGlyph(chars[j])) != null) {
          // Requires loadFont to have run, because drawing and advancing use the static font
          // tables even though the lookup just above used the sprite glyphs.
          drawFontChar(g, chars[j], iX - 1, iY - 1);

          for (int glyph = 0; glyph < fontChars.length; glyph++)
          {
            if (chars[j] != fontChars[glyph]) {
              if (chars[j] != ' ')
                continue;
              iX += 3;
              break;
            }

            iX += glyphWidths[glyph] - 1;
            break;
          }
        }
        else {
          drawFontChar(g, chars[j], iX - 1, iY - 1);

          for (int glyph = 0; glyph < fontChars.length; glyph++)
          {
            if (chars[j] != fontChars[glyph]) {
              if (chars[j] != ' ')
                continue;
              iX += 3;
              break;
            }

            iX += glyphWidths[glyph] - 1;
            break;
          }
        }
      }
    } else if (length != 0) {
      if (g.getFont() != this.font)
        g.setFont(this.font);
      g.drawChars(chars, 0, length, iX, iY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Finds the character in fontChars, narrows the clip to the glyph's box intersected with the
   * current clip, and draws the whole font image shifted so the glyph's region falls inside the
   * box. The caller's clip is always put back, and characters not in the font draw nothing.
   */
  private static void drawFontChar(Graphics g, char cChar, int iX, int iY)
  {
    for (int i = 0; i < fontChars.length; i++)
    {
      if (cChar != fontChars[i])
        continue;
      byte width = glyphWidths[i];
      byte height = glyphHeights[i];
      byte bearingX = glyphBearingX[i];
      byte bearingY = glyphBearingY[i];
      int x = iX + bearingX;
      int y = iY + bearingY;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int left = Math.max(x, clipX);
      int top = Math.max(y, clipY);
      // A negative clip size is treated as unbounded on that axis.
      int right = clipWidth < 0 ? x + width : Math.min(x + width, clipX + clipWidth);
      int bottom = clipHeight < 0 ? y + height : Math.min(y + height, clipY + clipHeight);
      int visibleWidth;
      if ((visibleWidth = right - left) > 0)
      {
        int visibleHeight = bottom - top;
        if (visibleHeight > 0)
        {
          g.setClip(left, top, visibleWidth, visibleHeight);
          g.drawImage(fontImage, iX + bearingX - glyphImageX[i], iY + bearingY - glyphImageY[i], Graphics.TOP | Graphics.LEFT);
        }

      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return;
    }
  }

  public static void drawImageRegion(Image image, int iSrcX, int iSrcY, int iSrcWidth, int iSrcHeight, Graphics g, int iDstX, int iDstY)
  {
    g.drawRegion(image, iSrcX, iSrcY, iSrcWidth, iSrcHeight, 0, iDstX, iDstY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Searches positions 0 to iCount inclusive of an ascending array and returns the index of a
   * match or the point where the target would go. For [10, 20, 30] with count 2 and target 25, low
   * becomes 2, high becomes 1, and 2 is returned.
   */
  static int binarySearchFloor(int[] aiValues, int iCount, int iTarget)
  {
    int low = 0;
    int high = iCount;
    while (low <= high) {
      int middle = low + high >> 1;
      int value;
      if ((value = aiValues[middle]) < iTarget)
        low = (low + high >> 1) + 1;
      else if (value <= iTarget)
        return low + high >> 1;
      else high = (low + high >> 1) - 1;
    }

    return high + 1;
  }

  /**
   * Loads an animation page once; a page already listed is ignored. Its key is appended before
   * parsing, and every per-page array gains a row at the same index. If parsing throws, the rows
   * added so far stay.
   */
  public final void addPage(int iPageId) {
    if (this.pageKeys != null)
      for (int i = 0; i < this.pageKeys.length; i++)
      {
        if (iPageId != (this.pageKeys[i] & 0x7FFF))
          continue;
        return;
      }
    this.pageKeys = growShortArray(this.pageKeys, (this.pageKeys == null ? 0 : this.pageKeys.length) + 1);
    this.pageKeys[(this.pageKeys.length - 1)] = (short)iPageId;

    int page = this.pageKeys.length - 1;
    try
    {
      this.reader = openPageStream(iPageId);
      this.reader.read();
      int animCount = this.reader.readChar();
      this.pageAnims = growIntRows(this.pageAnims, animCount);
      int[] row = this.pageAnims[page];
      // Step starts come from the running sum of step counts, and a 6-bit loop count is then ORed
      // into bits 10 to 15.
      int total = readSequence(row);
      for (int j = 0; j < animCount; j++) {
        row[j] |= (readCompactSigned() & 0x3F) << 10;
      }
      this.pageSteps = (this.pageSteps == null ? new byte[0][] : this.pageSteps);
      byte[][] steps = new byte[this.pageSteps.length + 1][];
      System.arraycopy(this.pageSteps, 0, steps, 0, this.pageSteps.length);
      steps[this.pageSteps.length] = new byte[total];
      this.pageSteps = steps;
      byte[] stepBytes = this.pageSteps[page];

      this.pageStepFrames = growIntRows(this.pageStepFrames, total);
      row = this.pageStepFrames[page];
      int value = 0;
      // Each compact value fills one step byte from its low byte and the low bits of the step's
      // frame word from its high byte; readPacked then adds the frame id and offsets.
      for (int step = 0; step < total; ) {
        value = readCompactUnsigned();
        stepBytes[step] = (byte)value;
        row[(step++)] = (value >> 8);
      }
      readPacked(row);

      char count = this.reader.readChar();
      this.pageBoxStarts = growCharRows(this.pageBoxStarts, count);
      this.pageLayouts = growIntRows(this.pageLayouts, count);
      total = readSequence(this.pageLayouts[page]);
      this.pageParts = growIntRows(this.pageParts, total);
      int[] parts = this.pageParts[page];

      // 2-bit transform flags, four per byte
      int bitsLeft = 0;
      // A new compact value is read every four parts, and each 2-bit field is taken from the top
      // down.
      for (int part = 0; part < total; part++) {
        if (bitsLeft == 0) {
          value = readCompactUnsigned();
          bitsLeft = 8;
        }
        parts[part] = (value >> (bitsLeft -= 2) & 0x3);
      }
      readPacked(parts);

      total = 0;

      // Box counts go into bits 8 and up of each layout, and the running sum gives each frame's
      // first box.
      for (int frame = 0; frame < count; frame++) {
        value = readCompactUnsigned();
        this.pageLayouts[page][frame] |= value << 8;
        this.pageBoxStarts[page][frame] = (char)total;
        total += value;
      }

      this.pageBoxCoords = growIntRows(this.pageBoxCoords, total);
      this.pageBoxHeightTypes = growCharRows(this.pageBoxHeightTypes, total);
      int[] boxCoords = this.pageBoxCoords[page];
      char[] boxHeightTypes = this.pageBoxHeightTypes[page];
      int box;
      // Five passes in order: x into the top bits, y into bits 10 to 20, width into the low bits,
      // then height and type.
      for (box = 0; box < total; ) boxCoords[(box++)] = (readCompactSigned() << 21);
      for (box = 0; box < total; ) boxCoords[(box++)] |= readCompactSigned() << 21 >>> 11;
      for (box = 0; box < total; ) boxCoords[(box++)] |= readCompactUnsigned();
      for (box = 0; box < total; ) boxHeightTypes[(box++)] = (char)(readCompactUnsigned() << 6);
      for (box = 0; box < total; ) boxHeightTypes[(box++)] |= (char)readCompactUnsigned();

      count = this.reader.readChar();
      this.pageDurations = growCharRows(this.pageDurations, count);
      for (int duration = 0; duration < count; duration++)
        this.pageDurations[page][duration] = (char)readCompactUnsigned();
    }
    catch (Exception e)
    {
    }

    this.reader = null;
  }

  /**
   * Stores each entry as running start << 16 | count and returns the sum. Counts 3 and 2 give
   * entries 3 and (3 << 16) | 2, with total 5.
   */
  private int readSequence(int[] aiOut) throws IOException {
    int total = 0;
    for (int j = 0; j < aiOut.length; ) {
      int count = readCompactUnsigned();
      aiOut[(j++)] = (total << 16 | count);
      total += count;
    }
    return total;
  }

  /**
   * Three whole passes, one per field: an unsigned value into bits 22 and up, then two signed
   * 10-bit values into bits 12 to 21 and 2 to 11.
   */
  private void readPacked(int[] aiOut) throws IOException {
    int length = aiOut.length;
    int i;
    for (i = 0; i < length; ) aiOut[(i++)] |= readCompactUnsigned() << 22;
    for (i = 0; i < length; ) aiOut[(i++)] |= readCompactSigned() << 22 >>> 10;
    for (i = 0; i < length; ) aiOut[(i++)] |= readCompactSigned() << 22 >>> 20;
  }

  /**
   * A first byte of 255 is an escape, and the real value follows as a 16-bit unsigned char, so 0
   * to 254 fit in one byte.
   */
  private int readCompactUnsigned() throws IOException {
    int value;
    if ((value = this.reader.read()) == 255)
      value = this.reader.readChar();
    return value;
  }

  /**
   * A byte of -128 is an escape for a following 16-bit signed value.
   */
  private int readCompactSigned() throws IOException {
    byte value;
    if ((value = this.reader.readByte()) == -128)
      return this.reader.readShort();
    return value;
  }

  /**
   * Appends one new row of the given size and keeps the existing row references.
   */
  private static int[][] growIntRows(int[][] aRows, int iSize)
  {
    aRows = aRows == null ? new int[0][] : aRows;
    int[][] grown = new int[aRows.length + 1][];
    System.arraycopy(aRows, 0, grown, 0, aRows.length);
    grown[aRows.length] = new int[iSize];
    return grown;
  }

  private static char[][] growCharRows(char[][] aRows, int iSize)
  {
    aRows = aRows == null ? new char[0][] : aRows;
    char[][] grown = new char[aRows.length + 1][];
    System.arraycopy(aRows, 0, grown, 0, aRows.length);
    grown[aRows.length] = new char[iSize];
    return grown;
  }

  /**
   * Only grows; the old contents are copied, and a large enough array is returned unchanged.
   */
  private static short[] growShortArray(short[] aValues, int iSize)
  {
    aValues = aValues == null ? new short[0] : aValues;
    if (iSize > aValues.length) {
      short[] grown = new short[iSize];
      System.arraycopy(aValues, 0, grown, 0, aValues.length);
      aValues = grown;
    }
    return aValues;
  }

  /**
   * Marks a loaded page to survive compactPages. The page must already be loaded, because the
   * search has no bound.
   */
  public final void keepPage(int iPageId, boolean unused)
  {
    int index = 0;
    while (iPageId != (this.pageKeys[index] & 0x7FFF))
      index++;
    this.pageKeys[index] = (short)(this.pageKeys[index] | 0x8000);
  }

  private static void remapCharRows(char[][] aSrc, char[] aMap, char[][] aDst)
  {
    for (int i = 0; i < aMap.length; i++)
      aDst[i] = aSrc[aMap[i]];
  }

  private static void remapIntRows(int[][] aSrc, char[] aMap, int[][] aDst) {
    for (int i = 0; i < aMap.length; i++)
      aDst[i] = aSrc[aMap[i]];
  }

  /**
   * Keeps only the marked pages, moving each per-page row down in the same order so the arrays
   * stay aligned with pageKeys. Kept keys keep their mark. With no marked page, every page array
   * and all sprite slots are released.
   */
  public final void compactPages() {
    int keptCount;
    if (this.pageKeys != null) {
      keptCount = 0;

      for (int i = 0; i < this.pageKeys.length; i++)
        if (this.pageKeys[i] < 0)
          keptCount++;
    }
    else
    {
      keptCount = 0;
    }if (keptCount > 0) {
      char[] keptIndexes = new char[keptCount];
      short[] keys = this.pageKeys;
      this.pageKeys = new short[keptCount];
      int count = 0;
      for (int page = 0; page < keys.length; page++) {
        if (keys[page] >= 0) continue;
        keptIndexes[count] = (char)page;
        this.pageKeys[(count++)] = keys[page];
      }

      int[][] rows = this.pageAnims;
      this.pageAnims = new int[keptCount][];
      remapIntRows(rows, keptIndexes, this.pageAnims);

      byte[][] steps = this.pageSteps;
      this.pageSteps = new byte[keptCount][];
      for (int i = 0; i < keptIndexes.length; i++)
        this.pageSteps[i] = steps[keptIndexes[i]];

      rows = this.pageStepFrames;
      this.pageStepFrames = new int[keptCount][];
      remapIntRows(rows, keptIndexes, this.pageStepFrames);

      char[][] boxStarts = this.pageBoxStarts;
      this.pageBoxStarts = new char[keptCount][];
      remapCharRows(boxStarts, keptIndexes, this.pageBoxStarts);

      rows = this.pageLayouts;
      this.pageLayouts = new int[keptCount][];
      remapIntRows(rows, keptIndexes, this.pageLayouts);

      rows = this.pageParts;
      this.pageParts = new int[keptCount][];
      remapIntRows(rows, keptIndexes, this.pageParts);

      rows = this.pageBoxCoords;
      this.pageBoxCoords = new int[keptCount][];
      remapIntRows(rows, keptIndexes, this.pageBoxCoords);

      char[][] charRows = this.pageBoxHeightTypes;
      this.pageBoxHeightTypes = new char[keptCount][];
      remapCharRows(charRows, keptIndexes, this.pageBoxHeightTypes);

      charRows = this.pageDurations;
      this.pageDurations = new char[keptCount][];
      remapCharRows(charRows, keptIndexes, this.pageDurations);
    } else {
      this.pageKeys = null;

      this.pageAnims = null;

      this.pageSteps = null;

      this.pageStepFrames = null;

      this.pageBoxStarts = null;

      this.pageLayouts = null;

      this.pageParts = null;

      this.pageBoxCoords = null;

      this.pageBoxHeightTypes = null;

      this.pageDurations = null;

      this.spriteState = null;
    }
  }

  /**
   * 1280 shorts give room for 160 slots of 8.
   */
  public final void reserveSpriteSlots(int unused) {
    this.spriteState = growShortArray(this.spriteState, 1280);
  }

  /**
   * Starts an animation in a slot: 0 is the page index, 1 the animation, 2 the current step, 3 the
   * loops left, 4 elapsed milliseconds, 5 and 6 the last position, and 7 the step shown. The page
   * must already be loaded.
   */
  public final void addSprite(int iSlot, int iPageId, int iAnimId) {
    int page = 0;
    while (iPageId != (this.pageKeys[page] & 0x7FFF))
      page++;
    iSlot <<= 3;
    this.spriteState = growShortArray(this.spriteState, iSlot + 8);
    this.spriteState[iSlot] = (short)page;
    this.spriteState[(iSlot + 1)] = (short)iAnimId;
    this.spriteState[(iSlot + 2)] = 0;
    // Sign-extends the 6-bit loop field, so values 32 to 63 become negative and loop without end;
    // 0x3F becomes -1.
    this.spriteState[(iSlot + 3)] = (short)(this.pageAnims[page][iAnimId] << 16 >> 26);
    this.spriteState[(iSlot + 4)] = 0;
    this.spriteState[(iSlot + 5)] = 0;
    this.spriteState[(iSlot + 6)] = 0;
    this.spriteState[(iSlot + 7)] = 0;
  }

  /**
   * Copies all 8 state shorts, growing the slot array if the destination lies past its end.
   */
  public final void copySprite(int iSrcSlot, int iDstSlot) {
    iSrcSlot <<= 3;
    iDstSlot <<= 3;
    this.spriteState = growShortArray(this.spriteState, iDstSlot + 8);
    System.arraycopy(this.spriteState, iSrcSlot, this.spriteState, iDstSlot, 8);
  }

  /**
   * Adds iDeltaTime to the slot's time and steps forward through every step whose duration has
   * passed. It then sets deltaX and deltaY to the move since the last call and returns whether
   * loops remain. A slot with 0 loops left only zeroes the deltas.
   */
  public final boolean advanceSprite(int iStateSlot, int iDeltaTime) {
    int base = iStateSlot << 3;

    int loopsLeft;
    if ((loopsLeft = this.spriteState[(base + 3)]) == 0) {
      this.deltaX = 0;

      this.deltaY = 0;

      return false;
    }
    int page = this.spriteState[base];

    int step = this.spriteState[(base + 2)];
    int elapsed = iDeltaTime + (this.spriteState[(base + 4)] & 0xFFFF);
    int lastX = this.spriteState[(base + 5)];
    int lastY = this.spriteState[(base + 6)];

    int anim = this.pageAnims[page][this.spriteState[(base + 1)]];
    int firstStep = anim >>> 16;
    int stepCount = anim & 0x3FF;

    // step with the highest priority passed so far
    int shownStep = step;
    // A step already shown counts with priority 0, so any step passed in this call replaces it;
    // otherwise the current step keeps its own priority.
    int priority = step != this.spriteState[(base + 7)] ? this.pageSteps[page][(firstStep + shownStep)] >> 6 & 0x3 : 0;
    char duration;
    while (elapsed >= (duration = this.pageDurations[page][(this.pageSteps[page][(firstStep + step)] & 0x3F)])) {
      elapsed -= duration;
      if (++step == stepCount) {
        // A finite count running out holds the last step, with its time full; an endless or
        // remaining count wraps to step 0.
        if ((loopsLeft > 0) && (--loopsLeft == 0)) {
          step--;
          elapsed = duration;
          break;
        }
        step = 0;
        // On a wrap the position restarts near zero, so the last step's offset is taken from the
        // remembered position to keep the delta continuous.
        int lastStepData = this.pageStepFrames[page][(firstStep + (stepCount - 1))];
        lastX -= (lastStepData << 10 >> 22);
        lastY -= (lastStepData << 20 >> 22);
      }
      int stepPriority;
      // Ties go to the later step, so among equal priorities the last one passed is shown.
      if ((stepPriority = this.pageSteps[page][(firstStep + step)] >> 6 & 0x3) >= priority) {
        priority = stepPriority;
        shownStep = step;
      }
    }

    int stepData = this.pageStepFrames[page][(firstStep + step)];
    int x = stepData << 10 >> 22;
    int y = stepData << 20 >> 22;
    // Interpolates toward the next step, unless the slot has stopped or is on its final step of a
    // last loop. On a wrap the target is the last offset plus the first step's offset.
    if (((stepData & 0x3) > 0) && (loopsLeft != 0) && ((step + 1 != stepCount) || (loopsLeft != 1))) {
      int baseX;
      int baseY;
      int nextStep;
      if (step + 1 == stepCount) {
        int lastStepData = this.pageStepFrames[page][(firstStep + step)];
        baseX = lastStepData << 10 >> 22;
        baseY = lastStepData << 20 >> 22;
        nextStep = 0;
      } else {
        baseX = 0;
        baseY = 0;
        nextStep = step + 1;
      }
      int nextStepData = this.pageStepFrames[page][(firstStep + nextStep)];
      int nextX = baseX + (nextStepData << 10 >> 22);
      int nextY = baseY + (nextStepData << 20 >> 22);
      // 12-bit fixed point: 50 of 100 ms gives 2048, so moving from x 0 to 10 gives 5.
      int fraction = (elapsed << 12) / duration;
      x += (nextX - x) * fraction >> 12;
      y += (nextY - y) * fraction >> 12;
    }

    this.deltaX = (x - lastX);

    this.deltaY = (y - lastY);

    this.spriteState[(base + 2)] = (short)step;
    this.spriteState[(base + 3)] = (short)loopsLeft;
    this.spriteState[(base + 4)] = (short)elapsed;
    this.spriteState[(base + 5)] = (short)x;
    this.spriteState[(base + 6)] = (short)y;
    this.spriteState[(base + 7)] = (short)shownStep;
    return loopsLeft != 0;
  }

  public final void getFrameBounds(Sprite[] aSprites, int iStateSlot, int unused1, int unused2, int unused3, int[] aiOut)
  {
    computeBounds(aSprites, resolveFrame(iStateSlot), 0, aiOut);
  }

  public final void getFrameBoundsForPage(Sprite[] aSprites, int unused1, int iFrameId, int unused2, int[] aiOut)
  {
    this.currentPage = findPage(12289);
    computeBounds(aSprites, iFrameId, 0, aiOut);
  }

  /**
   * Unites the rectangles of the frame's parts after applying each part's transform XOR the mask;
   * bit 2 mirrors x and bit 1 mirrors y. A frame with no parts leaves left and top at
   * Integer.MAX_VALUE, and the width and height wrap around to 1.
   */
  private void computeBounds(Sprite[] aSprites, int iFrameId, int iTransformMask, int[] aiOut) {
    int layout = this.pageLayouts[this.currentPage][iFrameId];
    int firstPart = layout >>> 16;

    int[] parts = this.pageParts[this.currentPage];
    int end = firstPart + (layout & 0xFF);
    int index = firstPart;
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int bottom = Integer.MIN_VALUE;
    while (index < end) {
      int part = parts[(index++)];
      int transform = part & 0x3 ^ iTransformMask;
      Sprite sprite = aSprites[(part >>> 22)];
      int x = sprite.x + (part << 10 >> 22);
      int y = sprite.y + (part << 20 >> 22);
      if ((transform & 0x2) != 0)
        x = -(x + sprite.width);
      if ((transform & 0x1) != 0)
        y = -(y + sprite.height);
      left = Math.min(left, x);
      top = Math.min(top, y);
      right = Math.max(right, x + sprite.width);
      bottom = Math.max(bottom, y + sprite.height);
    }
    aiOut[0] = left;
    aiOut[1] = top;
    aiOut[2] = (right - left);

    aiOut[3] = (bottom - top);
  }

  // writes sprite index, x, y and transform per part; returns the part count of the frame
  public final int getFrameParts(short[] aOut, int iStateSlot, int iTransformMask) {
    // Fills 4 shorts per part and stops when fewer than 4 remain free. The return is the frame's
    // full part count even if fewer were written.
    int iFrameId = resolveFrame(iStateSlot);
    int layout = this.pageLayouts[this.currentPage][iFrameId];
    int index = layout >>> 16;
    int[] parts = this.pageParts[this.currentPage];
    int count = layout & 0xFF;
    int end = index + count;
    int out = 0;
    while ((index < end) && (out + 3 < aOut.length)) {
      int part = parts[(index++)];
      aOut[(out++)] = (short)(part >>> 22);
      int transform = part & 0x3 ^ iTransformMask;
      aOut[(out++)] = (short)(((transform & 0x2) != 0 ? -1 : 1) * (part << 10 >> 22));
      aOut[(out++)] = (short)(((transform & 0x1) != 0 ? -1 : 1) * (part << 20 >> 22));
      aOut[(out++)] = (short)transform;
    }
    return count;
  }

  /**
   * Reports boxes of one type for the frame a slot currently shows.
   */
  public final int getFrameBoxes(short[] aOut, int iStateSlot, int iTransformMask, int iBoxType) {
    return collectBoxes(aOut, resolveFrame(iStateSlot), iTransformMask, true, iBoxType);
  }

  /**
   * Ignores its arguments and reports type 1 boxes of frame 7 on page 12289.
   */
  public final int getFrameBoxesForPage(short[] aOut, int unused1, int unused2, int unused3, int unused4)
  {
    this.currentPage = findPage(12289);
    return collectBoxes(aOut, 7, 0, true, 1);
  }

  /**
   * Writes x, y, width, height and type for each box of the requested type, stopping when fewer
   * than 5 shorts remain free. Only the mask mirrors the boxes, and the count covers boxes
   * written.
   */
  private int collectBoxes(short[] aOut, int iFrameId, int iTransformMask, boolean unused, int iBoxType) {
    int box = this.pageBoxStarts[this.currentPage][iFrameId];
    int end = box + ((this.pageLayouts[this.currentPage][iFrameId] >> 8) & 0xFF);
    int count = 0;
    for (int out = 0; (box < end) && (out + 4 < aOut.length); ) {
      int coords = this.pageBoxCoords[this.currentPage][box];
      int x = coords >> 21;
      int y = coords << 11 >> 21;
      int width = coords & 0x3FF;
      int heightType = this.pageBoxHeightTypes[this.currentPage][(box++)];
      int height = heightType >> 6;
      int type;
      if ((type = heightType & 0x3F) == iBoxType) {
        count++;
        if ((iTransformMask & 0x2) != 0)
          x = -(x + width);
        if ((iTransformMask & 0x1) != 0)
          y = -(y + height);
        aOut[(out++)] = (short)x;
        aOut[(out++)] = (short)y;
        aOut[(out++)] = (short)width;
        aOut[(out++)] = (short)height;
        aOut[(out++)] = (short)type;
      }
    }
    return count;
  }

  /**
   * Sets currentPage to the slot's page and returns the frame of the step shown (slot short 7),
   * not the current step.
   */
  private int resolveFrame(int iSlot) {
    iSlot <<= 3;
    this.currentPage = this.spriteState[iSlot];
    int anim = this.spriteState[(iSlot + 1)];
    int step = (this.pageAnims[this.currentPage][anim] >>> 16) + this.spriteState[(iSlot + 7)];
    return this.pageStepFrames[this.currentPage][step] >>> 22;
  }

  public final void drawFrame(Graphics g, Sprite[] aSprites, int iStateSlot, int iX, int iY, int iTransformMask)
  {
    drawFrameParts(g, aSprites, resolveFrame(iStateSlot), iX, iY, iTransformMask);
  }

  public final void drawPage(Graphics g, Sprite[] aSprites, int iPageId, int iFrameId, int iX, int iY, int unused1)
  {
    this.currentPage = findPage(iPageId);
    drawFrameParts(g, aSprites, iFrameId, iX, iY, 0);
  }

  /**
   * Returns -1 when the page is not loaded.
   */
  private int findPage(int iPageId) {
    int index = -1;
    for (int j = 0; j < this.pageKeys.length; j++)
    {
      if (iPageId != (this.pageKeys[j] & 0x7FFF))
        continue;
      index = j;
      break;
    }

    return index;
  }

  /**
   * Adds each part's offset to its shared Sprite, draws it with the part transform XOR the mask,
   * and then takes the offset off again, so the Sprite arrays are unchanged afterwards.
   */
  private void drawFrameParts(Graphics g, Sprite[] aSprites, int iFrameId, int iX, int iY, int iTransformMask)
  {
    int layout = this.pageLayouts[this.currentPage][iFrameId];
    int index = layout >>> 16;

    int[] parts = this.pageParts[this.currentPage];
    int end = index + (layout & 0xFF);
    while (index < end) {
      int part = parts[(index++)];
      int dx = part << 10 >> 22;
      int dy = part << 20 >> 22;
      Sprite sprite = aSprites[(part >>> 22)];
      sprite.x += dx;
      sprite.y += dy;
      sprite.draw(g, iX, iY, part & 0x3 ^ iTransformMask);

      sprite.x -= dx;
      sprite.y -= dy;
    }
  }

  // breaks the text at the last space within each 35-character chunk (a chunk with no space whole), 12 pixels per line
  public final int drawWrappedText(Graphics g, String sText, int iX, int iY, int unused1, int unused2, int unused3) {
    int lines = 0;
    int length = sText.length();
    int start = 0;
    StringBuffer chunk = new StringBuffer();
    // Each line is drawn centered on iX, 12 pixels below the previous one. A chunk whose last
    // space is at 20 draws 20 characters, and the next line starts 21 characters later.
    while (start < length) {
      chunk.delete(0, chunk.length());
      // A remainder of 35 characters or fewer is drawn whole as the final line.
      if (start + 35 >= length) {
        drawString(g, sText.substring(start, length), iX, iY + lines * 12, Graphics.TOP | Graphics.HCENTER);
        lines++;
        break;
      }
      chunk.append(sText.substring(start, start + 35));
      int space = chunk.toString().lastIndexOf(' ');
      drawString(g, chunk.toString().substring(0, space < 0 ? 35 : space), iX, iY + lines * 12, Graphics.TOP | Graphics.HCENTER);
      start += (space < 0 ? 35 : space + 1);
      lines++;
    }

    return lines;
  }

  /**
   * Only when the view is offset from the screen are width and height trimmed to the view and a
   * negative y moved to 0; x is never changed.
   */
  public final void setClipRegion(Graphics g, int iClipX, int iClipY, int iClipWidth, int iClipHeight)
  {
    if (this.viewOffsetX != 0 || this.viewOffsetY != 0) {
      int excess = iClipWidth - this.viewWidth;
      if (excess > 0) {
        iClipWidth -= excess;
      }
      if (iClipY < 0) {
        iClipHeight += iClipY;
        iClipY = 0;
      }
      excess = iClipY + iClipHeight - this.viewHeight;
      if (excess > 0) {
        iClipHeight -= excess;
      }
    }

    g.setClip(iClipX, iClipY, iClipWidth, iClipHeight);
  }

  public final boolean isRepaintRequested() {
    return this.repaintRequested;
  }

  public final void requestRepaint() {
    this.dirty = true;
  }

  /**
   * Called with 0 when the loop starts, 1 on pause, 2 on resume, 5 two seconds after a resume and
   * 3 to exit. State 3 runs only once because of destroyed; it stops the sound and tells the
   * MIDlet it is destroyed. States 0 to 2 force a redraw, reset frame timing and clear keys.
   */
  public void onStateChanged(int iState)
  {
    if (iState == 3) {
      if (this.destroyed)
        return;
      this.destroyed = true;

      if (this.sound != null) {
        this.sound.destroy();
      }
      this.midlet.notifyDestroyed();
    }

    if ((iState == 0) || (iState == 1) || (iState == 2))
    {
      this.dirty = true;

      this.resetTiming = true;

      resetKeyStates();
    }
  }

  public final void hideNotify()
  {
    if (pauseDisabled) return;
    notifyState(1);
  }

  /**
   * Posts a resume request and starts the loop thread on the first call only.
   */
  public final void showNotify() {
    if (pauseDisabled) return;
    notifyState(2);
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Requests are ignored until run has started or after destruction; state 3 acts at once. Pause
   * and resume both pause the sound, and run acts on the request together with its time stamp.
   */
  public final void notifyState(int iState) {
    if (this.destroyed) return;
    if (iState == 3) {
      onStateChanged(iState);
      return;
    }

    if ((this.running) && ((iState == 1) || (iState == 2)))
    {
      if (iState == 1) {
        if (this.sound != null)
          this.sound.pause();
      }
      else if (this.sound != null) {
        this.sound.pause();
      }
      this.pendingState = iState;
      this.stateChangeTime = System.currentTimeMillis();
    }
  }

  public final boolean openUrl(String sUrl) {
    return tryPlatformRequest(sUrl);
  }

  /**
   * Pauses sound, then asks the platform to handle the URL; a true result from platformRequest
   * means the MIDlet must exit first, so the canvas is destroyed. Returns true whenever the call
   * does not throw.
   */
  private boolean tryPlatformRequest(String sUrl)
  {
    boolean requested = false;

    if (this.sound != null)
      this.sound.pause();
    try
    {
      if (this.midlet.platformRequest(sUrl)) {
        notifyState(3);
      }
      requested = true;
    }
    catch (Throwable e)
    {
    }

    return requested;
  }

  public final void setView(int iWidth, int iHeight) {
    setViewSize(iWidth, iHeight);
  }

  public final byte[] readPageCopy(int iPageId) {
    return readPageBytes(iPageId);
  }

  public static int getScreenHeight() {
    return screenHeight;
  }

  public static int getScreenWidth() {
    return screenWidth;
  }

  /**
   * Loop until destroyed: handle pending pause and resume, restore the paused flag after a settled
   * resume, then time the frame, update and repaint while shown. While hidden it sleeps 100 ms per
   * pass and resets timing.
   */
  public final void run() {
    this.running = true;
    onStateChanged(0);
    while (!this.destroyed)
    {
      while (this.pendingState != -1)
      {
        // Only the first request after running triggers pause handling, and resumePending is saved
        // only once until a resume settles.
        if (this.lastState != 1)
        {
          if (!this.pauseMarked) {
            this.pauseMarked = true;

            this.savedPaused = this.resumePending;

            this.resumePending = false;
          }
          onStateChanged(1);

          this.lastState = 1;
        }
        if (this.pendingState == 1)
          this.pendingState = -1;
        while (this.pendingState == 2)
        {
          if (!isShown())
            break;
          this.resumeTime = System.currentTimeMillis();

          int elapsed = (int)(System.currentTimeMillis() - this.stateChangeTime);
          // A resume takes effect only 750 ms after it was requested, polled every 250 ms and only
          // while the canvas is shown.
          if (elapsed < 750)
          {
            try
            {
              Thread.sleep(250L);
              Thread.yield();
            } catch (Exception e) {
              continue;
            }
          }
          else if (this.pendingState == 2) {
            this.pendingState = -1;
            onStateChanged(2);
            this.lastState = 2;
          }
        }
      }

      if ((this.pauseMarked) && (this.lastState == 2))
      {
        // Two seconds of running after a resume restores resumePending and signals state 5.
        if (System.currentTimeMillis() - this.resumeTime > 2000L) {
          this.pauseMarked = false;
          this.resumePending = this.savedPaused;
          onStateChanged(5);
        }
      }

      if (isShown()) {
        long now = System.currentTimeMillis();
        if (this.resetTiming)
        {
          this.resetTiming = false;
          this.frameTime = this.targetFrameTime;
        } else {
          int millis;
          // A negative or overlong measurement is capped at maxFrameTime, which bounds the step
          // passed to updateScene.
          if (((millis = (int)(now - this.lastFrameTime)) > this.maxFrameTime) || (millis < 0))
            millis = this.maxFrameTime;
          this.frameTime = millis;
          // A frame shorter than target sleeps at least 10 ms and counts as exactly target. For
          // target 40 and 15 measured, it sleeps 25, sets frameTime to 40 and moves lastFrameTime
          // forward by 25.
          if (this.frameTime < this.targetFrameTime) {
            if ((millis = this.targetFrameTime - this.frameTime) < 10)
              millis = 10;
            int shortfall = this.targetFrameTime - this.frameTime;
            this.frameTime += shortfall;
            now += shortfall;
            try {
              Thread.sleep(millis);
            }
            catch (Exception e)
            {
            }
          }
        }
        this.lastFrameTime = now;
        updateScene();
        if (this.destroyed) {
          break;
        }
        if (this.sound != null) {
          this.sound.run();
        }

        if (this.destroyed) {
          break;
        }
        if (isShown()) {
          this.repaintRequested = this.dirty;
          this.dirty = false;

          this.frameReady = true;

          long repaintStart = System.currentTimeMillis();
          // Repeats repaint until paint clears frameReady, but gives up after 250 ms or when
          // hidden and marks the screen dirty so the next frame redraws.
          do {
            repaint();
            serviceRepaints();
            if (!this.frameReady)
              break;
            if ((((int)(System.currentTimeMillis() - repaintStart) > 250) || (!isShown())))
            {
              this.dirty = true;
              break;
            }
            Thread.yield();
            if (!this.frameReady)
              break;
            try {
              Thread.sleep(20L);
            }
            catch (Exception e) {
            }
          }
          while (this.frameReady);
          this.frameReady = false;
        }
      } else {
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        this.resetTiming = true;
      }

      Thread.yield();
    }
  }

  /**
   * Creates a full-screen canvas with key events enabled, a back buffer sized to the static screen
   * size, and a view that covers the whole screen.
   */
  public SpriteFontCanvas(MIDlet midlet)
  {
    super(false);
    setFullScreenMode(true);

    this.midlet = midlet;

    this.backBuffer = Image.createImage(screenWidth, screenHeight);

    this.backGraphics = this.backBuffer.getGraphics();

    setViewSize(-1, -1);
  }

  /**
   * Loads the bitmap font image once, then reads its metrics: 6 skipped bytes, spacing, a skipped
   * byte, the char and kerning counts, a UTF string of characters and 8 bytes per character. Then
   * come a kerning character string and one byte pair per kerning entry. IO errors are printed and
   * leave the tables partly filled.
   */
  public final void loadFont()
  {
    DataInputStream stream = null;
    try {
      if (fontImage == null)
      {
        try {
          fontImage = Image.createImage("/font_1.gtf.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      stream = new DataInputStream(this.midlet.getClass().getResourceAsStream("/font_1.gtf.be"));

      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      fontSpacing = stream.readByte();
      stream.readByte();
      int charCount = stream.readUnsignedShort();
      int kerningCount = stream.readUnsignedShort();
      glyphCount = charCount + kerningCount;
      glyphChars = new int[glyphCount];
      glyphIndexes = new int[glyphCount];

      glyphImageX = new short[charCount];

      glyphImageY = new short[charCount];

      glyphWidths = new byte[charCount];

      glyphHeights = new byte[charCount];

      glyphBearingX = new byte[charCount];

      glyphBearingY = new byte[charCount];

      glyphAdvances = new byte[charCount];

      kerningFirst = new byte[kerningCount];

      kerningSecond = new byte[kerningCount];

      fontChars = stream.readUTF().toCharArray();
      for (int glyph = 0; glyph < charCount; glyph++)
      {
        glyphImageX[glyph] = stream.readShort();

        glyphImageY[glyph] = stream.readShort();

        glyphWidths[glyph] = stream.readByte();

        glyphHeights[glyph] = stream.readByte();

        glyphBearingX[glyph] = stream.readByte();

        glyphBearingY[glyph] = stream.readByte();

        glyphAdvances[glyph] = stream.readByte();

        stream.readByte();
      }

      char[] kerningChars = stream.readUTF().toCharArray();
      for (int pair = 0; pair < kerningCount; pair++)
      {
        kerningFirst[pair] = stream.readByte();

        kerningSecond[pair] = stream.readByte();
      }

      // merges both sorted character lists into one lookup table
      int entry = 0;
      int charIndex = 0;
      int kerningIndex = 0;
      while (entry < glyphCount) {
        // Both lists must be sorted; on equal codes the kerning entry comes first. Kerning entries
        // store -(index + 1) and characters store index + 1, so 0 never occurs.
        if ((kerningIndex != kerningCount) && ((charIndex >= charCount) || (fontChars[charIndex] >= kerningChars[kerningIndex])))
        {
          glyphIndexes[entry] = (-kerningIndex - 1);
          glyphChars[(entry++)] = kerningChars[(kerningIndex++)];
          continue;
        }

        glyphIndexes[entry] = (charIndex + 1);
        glyphChars[(entry++)] = fontChars[(charIndex++)];
      }

    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Updates every key bit mapped to the code. A press sets the down bit and raises the count up to
   * 63, and a release of a down key leaves the count under the release bit. Code 0 is ignored, and
   * a press of a code missing from repeatKeys or mapped to a bit sets keysChanged.
   */
  private void updateKey(int iKey, boolean isDown)
  {
    if (iKey != 0) {
      if (isDown) {
        boolean listed = false;
        if (repeatKeys != null) {
          for (int j = repeatKeys.length - 1; j >= 0; j--) {
            if (iKey != repeatKeys[j])
              continue;
            listed = true;
            break;
          }
        }

        if (!listed) {
          this.keysChanged = true;
        }
      }
      for (int i = 1; i < 64; i++) {
        if (keyCodes[i] != iKey)
          continue;
        if (isDown) {
          this.keysChanged = true;
        }
        byte count = (byte)(this.pendingKeyStates[i] & 0x3F);
        if (isDown) {
          if (count < 63) count = (byte)(count + 1);
          this.pendingKeyStates[i] = (byte)(0x40 | count);
        }
        else if ((this.pendingKeyStates[i] & 0x40) != 0) {
          // The cast keeps only 0x80 and clears the down bit.
          this.pendingKeyStates[i] = (byte)(0xFFFFFF80 | count);
        }
      }
    }
  }

  protected void keyPressed(int iKeyCode)
  {
    // Any press releases codes -3 and -4 unless it is that code, so pressing one of them releases
    // the other.
    if (iKeyCode != -3) {
      keyReleased(-3);
    }
    if (iKeyCode != -4) {
      keyReleased(-4);
    }
    // A press matching keyCodes[39] also posts a pause request.
    if (iKeyCode == keyCodes[39]) {
      notifyState(1);
    }
    updateKey(iKeyCode, true);
    super.keyPressed(iKeyCode);
  }

  protected void keyReleased(int iKeyCode)
  {
    updateKey(iKeyCode, false);
    super.keyReleased(iKeyCode);
  }

  protected void keyRepeated(int iKeyCode)
  {
    super.keyRepeated(iKeyCode);
  }

  /**
   * Bit j is set when key j was pressed or down in the current buffer; the value is cached until
   * the buffers are swapped or reset.
   */
  public final int getPressedKeys()
  {
    if (this.cachedPressedKeys == 1) {
      this.cachedPressedKeys = computeKeyMask((byte) 63);
    }
    return this.cachedPressedKeys;
  }

  /**
   * Bit j is set only when key j is marked down in the current buffer.
   */
  public final int getHeldKeys()
  {
    if (this.cachedHeldKeys == 1) {
      this.cachedHeldKeys = computeKeyMask((byte) 64);
    }
    return this.cachedHeldKeys;
  }

  /**
   * Only bits 1 to 31 are checked, because an int mask has 32 bits; keys mapped above 31 never
   * show here.
   */
  private int computeKeyMask(byte bMask) {
    int mask = 0;
    for (int j = 1; j < 32; j++) {
      if ((this.keyStates[j] & bMask) == 0)
        continue;
      mask |= 1 << j;
    }

    return mask;
  }

  /**
   * The argument is ignored; the cap returns to 100 ms.
   */
  public final void resetMaxFrameTime(int unused)
  {
    this.maxFrameTime = 100;
  }

  /**
   * The argument is ignored; the target becomes 40 ms.
   */
  public final void resetTargetFrameTime(int unused)
  {
    this.targetFrameTime = 40;
  }

  public final int getFrameTime() {
    return this.frameTime;
  }

  /**
   * Makes the next loop pass start from target time rather than from a measured gap.
   */
  public final void applyTargetFrameTime() {
    this.frameTime = this.targetFrameTime;

    this.resetTiming = true;
  }

  /**
   * Draws only frames run has prepared; a system repaint while hidden just marks the screen dirty.
   * When the view differs from the screen, it fills the bars on a requested repaint and translates
   * to the view offset. It then clips to the view and calls renderFrame. Any translation
   * renderFrame left is undone, and the back buffer is copied to the screen.
   */
  public final void paint(Graphics graphics)
  {
    if ((!isShown()) || (graphics == null)) {
      this.dirty = true;
      return;
    }
    if (!this.frameReady) {
      return;
    }
    Graphics g = this.backGraphics;
    g.translate(g.getTranslateX(), g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(Font.getDefaultFont());
    g.setColor(0);
    g.setStrokeStyle(Graphics.SOLID);
    int resized = (screenWidth != this.viewWidth) || (screenHeight != this.viewHeight) ? 1 : 0;
    if (resized != 0) {
      if (this.repaintRequested) {
        // For a 220-high screen and a 200-high view the bottom bar is 10 rows, matching the top
        // offset of 10.
        int verticalBar = screenHeight - this.viewHeight + 1 >>> 1;
        g.setColor(-16777216);
        if (verticalBar > 0) {
          if (this.viewOffsetY > 0) g.fillRect(0, 0, screenWidth, this.viewOffsetY);
          g.fillRect(0, screenHeight - verticalBar, screenWidth, verticalBar);
        }
        int horizontalBar = screenWidth - this.viewWidth + 1 >>> 1;
        if (horizontalBar > 0) {
          if (this.viewOffsetX > 0) g.fillRect(0, this.viewOffsetY, this.viewOffsetX, this.viewHeight);
          g.fillRect(screenWidth - horizontalBar, this.viewOffsetY, horizontalBar, this.viewHeight);
        }
      }

      g.translate(this.viewOffsetX, this.viewOffsetY);
    }
    clipToView(g);
    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    renderFrame(g);
    // Undoes any translation renderFrame left, so later frames start from the same origin.
    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    if (resized != 0) {
      g.translate(-this.viewOffsetX, -this.viewOffsetY);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);

    graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    this.frameReady = false;
  }

  /**
   * Non-positive sizes mean the full screen. The offset centers the view: width 170 on 176 gives
   * 3. A view larger than the screen adds 1 before halving, so 181 gives -5, then -4, then -2.
   */
  private void setViewSize(int iWidth, int iHeight)
  {
    this.dirty = true;
    int sw = screenWidth;
    int sh = screenHeight;
    if (iWidth <= 0) iWidth = sw;
    if (iHeight <= 0) iHeight = sh;
    this.viewWidth = (iWidth);
    this.viewHeight = (iHeight);
    this.viewOffsetX = (sw - iWidth);
    this.viewOffsetY = (sh - iHeight);
    if (this.viewOffsetX < 0) this.viewOffsetX += 1;
    if (this.viewOffsetY < 0) this.viewOffsetY += 1;
    this.viewOffsetX >>= 1;
    this.viewOffsetY >>= 1;
  }

  public final void clipToView(Graphics g)
  {
    g.setClip(0, 0, this.viewWidth, this.viewHeight);
  }

  /**
   * Keys down now are posted as released, so the next swap reports the release; every press count
   * is cleared.
   */
  public final void resetKeyStates()
  {
    for (int i = 1; i < 64; i++) {
      if ((this.keyStates[i] & 0x40) != 0) {
        this.pendingKeyStates[i] = -128;
      }
      else {
        this.pendingKeyStates[i] = 0;
      }
      this.keyStates[i] = 0;
    }
    this.keysChanged = false;

    this.cachedPressedKeys = 1;

    this.cachedHeldKeys = 1;
  }

  /**
   * Makes the pending buffer current and starts a new pending buffer that keeps only the down
   * bits, so held keys stay held with a count of 0. A key pressed and released in one frame (0x81)
   * becomes 0xC1, which is seen as pressed and held for this frame, and its new pending value is
   * 0.
   */
  public final void swapKeyStates()
  {
    byte[] states = this.keyStates;
    this.keyStates = this.pendingKeyStates;
    this.pendingKeyStates = states;
    for (int i = 0; i < 64; i++) {
      this.pendingKeyStates[i] = ((byte)(this.keyStates[i] & 0x40));
      if ((this.keyStates[i] & 0x3F) == 0)
        continue;
      this.keyStates[i] = (byte)(this.keyStates[i] | 0x40);
    }

    this.keysChanged = false;

    this.cachedPressedKeys = 1;

    this.cachedHeldKeys = 1;
  }

  /**
   * Grows the list by one each call.
   */
  private static void addRepeatKey(int iKeyCode)
  {
    if (repeatKeys == null) {
      repeatKeys = new int[0];
    }
    int[] keys = new int[repeatKeys.length + 1];
    System.arraycopy(repeatKeys, 0, keys, 0, repeatKeys.length);
    keys[repeatKeys.length] = iKeyCode;
    repeatKeys = keys;
  }

  /**
   * Assigns key codes to key bits; digits 0 to 9 use bits 16 to 25 through KEY_NUM0 + i. Three
   * codes are listed as repeat keys.
   */
  static
  {
    keyCodes[1] = -1;

    keyCodes[2] = -3;

    keyCodes[3] = KEY_POUND;

    keyCodes[4] = -8;

    keyCodes[5] = -4;

    keyCodes[6] = -2;

    keyCodes[8] = -5;

    keyCodes[10] = KEY_STAR;

    addRepeatKey(-36);
    addRepeatKey(-37);

    keyCodes[15] = -11;

    for (int i = 0; i < 10; i++) {
      keyCodes[(i + 16)] = (KEY_NUM0 + i);

    }

    keyCodes[27] = -6;

    keyCodes[29] = -7;

    keyCodes[35] = -25;

    addRepeatKey(-22);
  }
}
