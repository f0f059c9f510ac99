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
  public static boolean pauseDisabled = false;
  private static Image fontImage = null;
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  public int deltaX;
  public int deltaY;
  private Thread thread;
  private long lastFrameTime;

  private MIDlet midlet;

  Controller callback;
  private volatile byte[] resourceCache;
  boolean resumePending;
  private static int currentBank = -1;
  private int[] pageSizes;
  private byte[] bankData;
  protected byte[] pageTypes;
  private boolean[] flagBits;
  private int headerOffset;
  private byte[] stringBytes;
  private char[] stringOffsets;
  private Sprite[] glyphs;
  private char[] charBuffer;
  private Font font = Font.getFont(0, 0, 0);
  private short[] pageKeys;

  private int[][] pageOffsets;

  private byte[][] pageSteps;

  private int[][] pageAnimData;

  private char[][] frameStarts;

  private int[][] pageLayouts;

  private int[][] pageParts;

  private int[][] pageCoords;

  private char[][] pageBlends;

  private char[][] pageExtras;

  private DataInputStream reader;

  // 8 shorts per sprite slot
  private short[] spriteState;

  private int currentPage;
  private static final int[] keyCodes = new int[64];
  private byte[] keyStates = new byte[64];
  private byte[] prevKeyStates = new byte[64];
  private int cachedMaskA = 1;
  private int cachedMaskB = 1;
  private boolean keysChanged;
  private static int[] repeatKeys;
  private int frameTime = 10;
  private int targetFrameTime = 10;
  private int maxFrameTime = 100;
  private boolean resetTiming;
  private int viewWidth;
  private int viewHeight;
  private int viewOffsetX;
  private int viewOffsetY;
  private volatile int pendingState = -1;
  private volatile boolean repaintRequested;
  private volatile boolean dirty;
  private Image backBuffer;
  private Graphics backGraphics;
  private volatile boolean frameReady;
  private boolean savedPaused;
  private boolean pauseMarked;
  private long pauseStartTime;
  private volatile boolean running;
  private volatile boolean destroyed;
  private volatile long stateChangeTime;
  private int lastState = 2;
  private static int fontSpacing;
  private static int glyphCount;
  private static int[] glyphChars;
  private static int[] glyphIndexes;
  private static char[] baseChars;
  private static short[] glyphOffsetX;
  private static short[] glyphOffsetY;
  private static byte[] glyphWidths;
  private static byte[] glyphHeights;
  private static byte[] glyphBearingX;
  private static byte[] glyphBearingY;
  private static byte[] glyphAdvances;
  private static byte[] kerningFirst;
  private static byte[] kerningSecond;

  public abstract void renderFrame(Graphics g);

  public abstract void updateScene();

  final void clearResourceCache()
  {
    this.resourceCache = null;
  }

  public static int parseIntOr(String s, int iDefault) {
    try { iDefault = Integer.parseInt(s); } catch (Exception e) {
    }
    return iDefault;
  }

  public static void shellSort(int[] aiData, int iCount)
  {
    int iGap = iCount;
    iCount--;
    boolean flag;
    do {
      if (iGap != 1) {
        iGap = iGap * 197 >> 8;
      }
      flag = false;
      for (int k = iCount - iGap; k >= 0; k--) {
        if (aiData[k] <= aiData[(k + iGap)]) continue;
        int tmp = aiData[k]; aiData[k] = aiData[(k + iGap)]; aiData[(k + iGap)] = tmp;
        flag = true;
      }
    } while (flag || iGap > 1);
  }

  public static byte[] readRecordStore(int iNum)
  {
    RecordStore recordstore = null;
    byte[] data;
    try {
      recordstore = RecordStore.openRecordStore(String.valueOf(iNum), false);
      int i = recordstore.getNumRecords();
      int j = 0;
      for (int k = 1; k <= i; k++)
        j += recordstore.getRecordSize(k);
      data = new byte[j];
      j = 0;
      for (int l = 1; l <= i; l++)
        j += recordstore.getRecord(l, data, j);
    }
    catch (Throwable e) {
      data = null;
    }
    if (recordstore != null) {
      try {
        recordstore.closeRecordStore();
      } catch (Throwable e) {
      }
    }
    return data;
  }

  public static boolean writeRecordStore(int iRecId, byte[] aData)
  {
    String s = String.valueOf(iRecId);
    RecordStore recordstore = null;
    boolean flag = true;
    try {
      String[] as;
      if ((as = RecordStore.listRecordStores()) != null) {
        for (int i = 0; i < as.length; i++) {
          if (!s.equals(as[i])) continue;
          RecordStore.deleteRecordStore(s);
          break;
        }
      }
      int j;
      if (aData != null)
      {
        recordstore = RecordStore.openRecordStore(s, true);
        j = (aData.length + 786432 - 1) / 786432;
        int k = 0;
        for (int l = 1; l <= j; l++)
        {
          int i1;
          if ((i1 = aData.length - k) > 786432)
            i1 = 786432;
          recordstore.addRecord(aData, k, i1);
          k += i1;
        }
      }
    } catch (Throwable e) {
      flag = false;
    }
    if (recordstore != null) {
      try {
        recordstore.closeRecordStore();
      } catch (Throwable e) {
      }
    }
    return flag;
  }

  public final Sprite[] loadGlyphs(int iPageId) {
    return loadGlyphsFromBank(iPageId, null);
  }

  public final Sprite[] loadGlyphsFromBank(int iPageId, byte[] aOverride)
  {
    try {
      DataInputStream datainputstream = openPageStream(iPageId);
      char c = datainputstream.readChar();
      datainputstream.readByte();
      byte[] data = new byte[datainputstream.readShort() - 4];
      char c1 = datainputstream.readChar();
      char c2 = datainputstream.readChar();
      datainputstream.readFully(data);
      if (this.flagBits == null)
        this.flagBits = new boolean[17];
      c2 = (char)(c2 & 0xFFF);
      for (int i = 0; i < 16; i++)
        this.flagBits[i] = ((c1 >> i & 0x1) == 0);
      int j = 5;
      int k = 0;
      int[] ai = new int[10];
      for (int i2 = 0; i2 < 3; i2++)
        for (int k2 = 0; k2 < (i2 != 0 ? 4 : 2); k2++)
          ai[(k++)] = (this.flagBits[i2] ? (this.flagBits[(j++)] ? 2 : 1) : 0);

      Image image;
      if (iPageId == 1028)
        image = Image.createImage(24, 197);
      else
        image = loadPageImage(c, aOverride);
      short[] values = new short[ai.length];
      Sprite[] asprite = new Sprite[c2];
      for (int l1 = 0; l1 < c2; l1++) {
        asprite[l1] = new Sprite(image);
        int i1 = 0;
        for (int l = 0; l < values.length; l++) {
          int i2 = 0;
          int j2;
          if ((j2 = ai[l] - 1) >= 0) {
            int j1 = i1 + (l1 << j2);
            if (j2 == 0) {
              i2 = data[j1];
              if ((l > 1) && (l != 6) && (l != 7))
                i2 &= 255;
            }
            else
            {
              i2 = (data[j1] & 0xFF) << 8 | data[(j1 + 1)] & 0xFF;
            }

            i1 = j1 + (c2 - l1 << j2);
          }
          values[l] = (short)i2;
        }
        Sprite sprite = asprite[l1];
        sprite.x = values[0];
        sprite.y = values[1];
        sprite.pivotX = values[2];
        sprite.pivotY = values[3];
        sprite.width = values[4];
        sprite.height = values[5];
        sprite.charCode = values[6];
        sprite.srcY = values[7];
        sprite.advance = values[8];
        sprite.lineHeight = values[9];
        if (iPageId == 1028) {
          asprite[l1].image = null;
        }
      }
      return asprite;
    } catch (Exception e) {
    }
    return null;
  }

  public final Image loadPageImage(int iPageId, byte[] aOverride)
  {
    selectBank(iPageId);
    int i = iPageId & 0x3FF;
    int j = pageOffset(i);
    // the override is swapped in for decoding and swapped back out afterwards
    applyPatch(this.bankData, j, aOverride);
    Image image = Image.createImage(this.bankData, j, this.pageSizes[i]);
    applyPatch(this.bankData, j, aOverride);
    return image;
  }

  // swaps aOverride with the data of the first PLTE or IDAT chunk of the PNG at iOffset
  private void applyPatch(byte[] aData, int iOffset, byte[] aOverride) {
    if (aOverride == null) {
      return;
    }
    DataInputStream datainputstream = sliceStream(aData, iOffset, aData.length - iOffset);
    try {
      datainputstream.skip(8L);
      this.headerOffset = 8;

      while (true)
      {
        int i = datainputstream.readInt();
        int j = datainputstream.readInt();
        this.headerOffset += 8;

        if ((1347179589 == j) || (1229278788 == j)) {
          break;
        }
        datainputstream.skip(i + 4);
        this.headerOffset += (i + 4);
      }

      int k = 0;
      int l = iOffset + this.headerOffset;
      while (k < aOverride.length) {
        byte b = aData[l];
        aData[(l++)] = aOverride[k];
        aOverride[(k++)] = b;
      }
    } catch (Exception e) {
    }
  }

  public final byte[] readPageBytes(int iPageId) { selectBank(iPageId);

    int i = iPageId & 0x3FF;
    byte[] data = new byte[this.pageSizes[i]];
    System.arraycopy(this.bankData, pageOffset(i), data, 0, data.length);
    return data;
  }

  private DataInputStream openPageStream(int iPageId) {
    selectBank(iPageId);

    int i = iPageId & 0x3FF;

    return sliceStream(this.bankData, pageOffset(i), this.pageSizes[i]);
  }

  private int pageOffset(int iPage) {
    int i = 0;
    while (--iPage >= 0)
      i += this.pageSizes[iPage];
    return i;
  }

  private void selectBank(int iPageId) {
    int i;
    if (((i = iPageId >> 10) != 0) && (i != currentBank)) {
      loadBankHeader((DataInputStream)null);
      if (i > 0)
        try {
          String s = "/RP" + i;
          DataInputStream datainputstream = new DataInputStream(getClass()
            .getResourceAsStream(s));
          loadBankHeader(datainputstream);
          datainputstream.close();
        }
        catch (Exception e) {
        }
      currentBank = i;
    }
  }

  public final boolean loadBankHeader(DataInputStream datainputstream) {
    this.pageSizes = null;

    this.pageTypes = null;

    this.bankData = null;

    if (datainputstream == null) {
      currentBank = -1;

      return false;
    }
    currentBank = 0;

    boolean flag = false;
    try {
      int i = 1 + (datainputstream.read() & 0x1) << 1;
      int j = datainputstream.readChar();
      byte[] sizes = new byte[i * j];

      datainputstream.readFully(sizes);
      this.pageSizes = new int[j];
      int k = 0;
      for (int i1 = 0; i1 < j; i1++) {
        for (int l = i - 1; l >= 0; l--) {
          this.pageSizes[i1] |= (sizes[(k++)] & 0xFF) << (l << 3);
        }

      }

      this.pageTypes = new byte[j];
      datainputstream.readFully(this.pageTypes);

      this.bankData = new byte[datainputstream.readInt()];
      datainputstream.readFully(this.bankData);
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  private static DataInputStream sliceStream(byte[] aData, int iOffset, int iLength) {
    return new DataInputStream(new ByteArrayInputStream(aData, iOffset, iLength));
  }

  public final String readString(int iIndex) {
    char c = this.stringOffsets[iIndex];
    int i = this.stringOffsets[(iIndex + 1)] - c;
    if (this.stringOffsets[0] != 0) {
      i -= 2;
    }
    String s = null;
    try {
      byte[] data = this.stringBytes;
      int j = i;
      int k = c;
      char[] ac = new char[j];

      int i1 = 0;
      int j1 = 0;
      int k1;
      while ((i1 < j) && ((k1 = data[(k + i1)] & 0xFF) <= 127)) {
        ac[(j1++)] = (char)(k1 & 0x7F);
        i1++;
      }
      while (i1 < j) {
        switch ((k1 = data[(k + i1)] & 0xFF) >> 4)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          ac[(j1++)] = (char)(k1 & 0x7F);
          i1++;
          break;
        case 12:
        case 13:
          i1 += 2;
          byte b1 = data[(k + i1 - 1)];
          ac[(j1++)] = (char)((k1 & 0x1F) << 6 | b1 & 0x3F);

          break;
        case 14:
          i1 += 3;
          byte b2 = data[(k + i1 - 2)];
          byte b3 = data[(k + i1 - 1)];
          ac[(j1++)] = (char)((k1 & 0xF) << 12 | (b2 & 0x3F) << 6 | b3 & 0x3F);
        }
      }

      s = new String(ac, 0, j1);
    } catch (Exception e) {
    }
    return s;
  }

  public final void loadStrings(int iPageId) {
    this.stringBytes = null;

    this.stringOffsets = null;

    if (iPageId == -1)
      return;
    try {
      DataInputStream datainputstream = openPageStream(iPageId);
      this.stringOffsets = new char[datainputstream.readShort() + 1];
      this.stringBytes = new byte[this.pageSizes[iPageId & 0x3FF] - (this.stringOffsets.length << 1)];
      char c = '\0';
      int i;
      for (i = 0; i < this.stringOffsets.length - 1; i++) {
        this.stringOffsets[i] = c;

        short length;
        if ((length = datainputstream.readShort()) > 0)
          datainputstream.readFully(this.stringBytes, c, length);
        c = (char)(c + length);
      }
      this.stringOffsets[i] = c;
    }
    catch (Exception e) {
    }
  }

  public final void setGlyphs(Sprite[] asprite) {
    this.glyphs = asprite;
    if ((this.glyphs != null) && (asprite[3].lineHeight == 255)) {
      asprite[3].lineHeight = 0;
      short code = 0;
      for (int i = 0; i < asprite.length; i++) {
        Sprite sprite = asprite[i];
        code = (short)(code + ((sprite.x << 8) + (sprite.y & 0xFF)));
        sprite.x = sprite.charCode;
        sprite.y = sprite.srcY;
        sprite.charCode = code;
      }
    }
  }

  private void ensureCharBuffer(int iSize) {
    if ((this.charBuffer == null) || (this.charBuffer.length < iSize))
      this.charBuffer = new char[iSize];
  }

  public final int measureString(String sText) {
    int i = sText.length();
    ensureCharBuffer(i);
    for (int j = 0; j < i; j++)
      this.charBuffer[j] = sText.charAt(j + 0);
    return measureChars(this.charBuffer, 0, i);
  }

  public final int measureChar(char cChar) {
    ensureCharBuffer(1);
    this.charBuffer[0] = cChar;
    return measureChars(this.charBuffer, 0, 1);
  }

  private int measureChars(char[] aChars, int iOffset, int iLength) {
    if (this.glyphs != null) {
      int i = iOffset + iLength;
      int j = 0;
      for (int k = iOffset; k < i; k++)
      {
        Sprite sprite = findGlyph(aChars[k]);
        j += (sprite == null ? this.glyphs[2].lineHeight : sprite.advance);
      }
      return j;
    }
    if (iLength == 0) return 0;
    return this.font.charsWidth(aChars, iOffset, iLength);
  }

  private Sprite findGlyph(char cChar)
  {
    int i = 0;
    int j = this.glyphs.length - 1;
    while (i <= j) {
      int k = i + j >> 1;
      char c;
      if ((c = (char)this.glyphs[k].charCode) < cChar)
        i = k + 1;
      else if (c <= cChar)
        return this.glyphs[k];
      else j = k - 1;
    }

    return null;
  }

  public final int getLineHeight() {
    if (this.glyphs != null) {
      return this.glyphs[0].lineHeight;
    }
    return this.font.getHeight();
  }

  public final void drawString(Graphics g, String sText, int iX, int iY, int iAnchor)
  {
    int i = sText.length();
    ensureCharBuffer(i);
    for (int k = 0; k < i; k++) {
      this.charBuffer[k] = sText.charAt(k + 0);
    }
    char[] ac = this.charBuffer;
    if ((iAnchor & 0x40) != 0) {
      iY -= (this.glyphs != null ? this.glyphs[1].lineHeight : this.font.getBaselinePosition());

    }
    else if ((iAnchor & 0x20) != 0)
      iY -= getLineHeight();
    if ((iAnchor & 0x9) != 0) {
      iX -= (measureChars(ac, 0, i) >> (iAnchor & 0x1));
    }if (this.glyphs != null) {
      for (int j = 0; j < i; j++)
      {
        Sprite sprite;
        if ((sprite = findGlyph(ac[j])) != null) {
          drawSpecialChar(g, ac[j], iX - 1, iY - 1);

          for (int l = 0; l < baseChars.length; l++)
          {
            if (ac[j] != baseChars[l]) {
              if (ac[j] != ' ')
                continue;
              iX += 3;
              break;
            }

            iX += glyphWidths[l] - 1;
            break;
          }
        }
        else {
          drawSpecialChar(g, ac[j], iX - 1, iY - 1);

          for (int i1 = 0; i1 < baseChars.length; i1++)
          {
            if (ac[j] != baseChars[i1]) {
              if (ac[j] != ' ')
                continue;
              iX += 3;
              break;
            }

            iX += glyphWidths[i1] - 1;
            break;
          }
        }
      }
    } else if (i != 0) {
      if (g.getFont() != this.font)
        g.setFont(this.font);
      g.drawChars(ac, 0, i, iX, iY, 20);
    }
  }

  private static void drawSpecialChar(Graphics g, char cChar, int iX, int iY)
  {
    for (int i = 0; i < baseChars.length; i++)
    {
      if (cChar != baseChars[i])
        continue;
      byte width = glyphWidths[i];
      byte height = glyphHeights[i];
      byte bearingX = glyphBearingX[i];
      byte bearingY = glyphBearingY[i];
      int j = iX + bearingX;
      int k = iY + bearingY;
      int l = g.getClipX();
      int i1 = g.getClipY();
      int j1 = g.getClipWidth();
      int k1 = g.getClipHeight();
      int l1 = Math.max(j, l);
      int i2 = Math.max(k, i1);
      int j2 = j1 < 0 ? j + width : Math.min(j + width, l + j1);
      int k2 = k1 < 0 ? k + height : Math.min(k + height, i1 + k1);
      int l2;
      if ((l2 = j2 - l1) > 0)
      {
        int i3 = k2 - i2;
        if (i3 > 0)
        {
          g.setClip(l1, i2, l2, i3);
          g.drawImage(fontImage, iX + bearingX - glyphOffsetX[i], iY + bearingY - glyphOffsetY[i], 20);
        }

      }

      g.setClip(l, i1, j1, k1);
      return;
    }
  }

  public static void drawImageRegion(Image image, int iSrcX, int iSrcY, int iSrcWidth, int iSrcHeight, Graphics g, int iDstX, int iDstY)
  {
    g.drawRegion(image, iSrcX, iSrcY, iSrcWidth, iSrcHeight, 0, iDstX, iDstY, 20);
  }

  static int binarySearchFloor(int[] aiValues, int iCount, int iTarget)
  {
    int i = 0;
    int j = iCount;
    while (i <= j) {
      int k = i + j >> 1;
      int l;
      if ((l = aiValues[k]) < iTarget)
        i = (i + j >> 1) + 1;
      else if (l <= iTarget)
        return i + j >> 1;
      else j = (i + j >> 1) - 1;
    }

    return j + 1;
  }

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

    int k = this.pageKeys.length - 1;
    try
    {
      this.reader = openPageStream(iPageId);
      this.reader.read();
      int l = this.reader.readChar();
      this.pageOffsets = growIntRows(this.pageOffsets, l);
      int[] ai = this.pageOffsets[k];
      int i1 = readSequence(ai);
      for (int j = 0; j < l; j++) {
        ai[j] |= (readCompactSigned() & 0x3F) << 10;
      }
      this.pageSteps = (this.pageSteps == null ? new byte[0][] : this.pageSteps);
      byte[][] steps = new byte[this.pageSteps.length + 1][];
      System.arraycopy(this.pageSteps, 0, steps, 0, this.pageSteps.length);
      steps[this.pageSteps.length] = new byte[i1];
      this.pageSteps = steps;
      byte[] data = this.pageSteps[k];

      this.pageAnimData = growIntRows(this.pageAnimData, i1);
      ai = this.pageAnimData[k];
      int j1 = 0;
      for (int l1 = 0; l1 < i1; ) {
        j1 = readCompactUnsigned();
        data[l1] = (byte)j1;
        ai[(l1++)] = (j1 >> 8);
      }
      readPacked(ai);

      char c = this.reader.readChar();
      this.frameStarts = growCharRows(this.frameStarts, c);
      this.pageLayouts = growIntRows(this.pageLayouts, c);
      i1 = readSequence(this.pageLayouts[k]);
      this.pageParts = growIntRows(this.pageParts, i1);
      int[] parts = this.pageParts[k];

      // 2-bit transform flags, four per byte
      int k1 = 0;
      for (int j2 = 0; j2 < i1; j2++) {
        if (k1 == 0) {
          j1 = readCompactUnsigned();
          k1 = 8;
        }
        parts[j2] = (j1 >> (k1 -= 2) & 0x3);
      }
      readPacked(parts);

      i1 = 0;

      for (int k2 = 0; k2 < c; k2++) {
        j1 = readCompactUnsigned();
        this.pageLayouts[k][k2] |= j1 << 8;
        this.frameStarts[k][k2] = (char)i1;
        i1 += j1;
      }

      this.pageCoords = growIntRows(this.pageCoords, i1);
      this.pageBlends = growCharRows(this.pageBlends, i1);
      int[] ai1 = this.pageCoords[k];
      char[] ac = this.pageBlends[k];
      int i7;
      for (i7 = 0; i7 < i1; ) ai1[(i7++)] = (readCompactSigned() << 21);
      for (i7 = 0; i7 < i1; ) ai1[(i7++)] |= readCompactSigned() << 21 >>> 11;
      for (i7 = 0; i7 < i1; ) ai1[(i7++)] |= readCompactUnsigned();
      for (i7 = 0; i7 < i1; ) ac[(i7++)] = (char)(readCompactUnsigned() << 6);
      for (i7 = 0; i7 < i1; ) ac[(i7++)] |= (char)readCompactUnsigned();

      c = this.reader.readChar();
      this.pageExtras = growCharRows(this.pageExtras, c);
      for (int l2 = 0; l2 < c; l2++)
        this.pageExtras[k][l2] = (char)readCompactUnsigned();
    }
    catch (Exception e)
    {
    }

    this.reader = null;
  }

  private int readSequence(int[] aiOut) throws IOException {
    int i = 0;
    for (int j = 0; j < aiOut.length; ) {
      int k = readCompactUnsigned();
      aiOut[(j++)] = (i << 16 | k);
      i += k;
    }
    return i;
  }

  private void readPacked(int[] aiOut) throws IOException {
    int j = aiOut.length;
    int i;
    for (i = 0; i < j; ) aiOut[(i++)] |= readCompactUnsigned() << 22;
    for (i = 0; i < j; ) aiOut[(i++)] |= readCompactSigned() << 22 >>> 10;
    for (i = 0; i < j; ) aiOut[(i++)] |= readCompactSigned() << 22 >>> 20;
  }

  private int readCompactUnsigned() throws IOException {
    int i;
    if ((i = this.reader.read()) == 255)
      i = this.reader.readChar();
    return i;
  }

  private int readCompactSigned() throws IOException {
    byte b;
    if ((b = this.reader.readByte()) == -128)
      return this.reader.readShort();
    return b;
  }

  private static int[][] growIntRows(int[][] aDst, int iSize)
  {
    aDst = aDst == null ? new int[0][] : aDst;
    int[][] ai = new int[aDst.length + 1][];
    System.arraycopy(aDst, 0, ai, 0, aDst.length);
    ai[aDst.length] = new int[iSize];
    return ai;
  }

  private static char[][] growCharRows(char[][] aDst, int iSize)
  {
    aDst = aDst == null ? new char[0][] : aDst;
    char[][] ac = new char[aDst.length + 1][];
    System.arraycopy(aDst, 0, ac, 0, aDst.length);
    ac[aDst.length] = new char[iSize];
    return ac;
  }

  private static short[] growShortArray(short[] aDst, int iSize)
  {
    aDst = aDst == null ? new short[0] : aDst;
    if (iSize > aDst.length) {
      short[] values = new short[iSize];
      System.arraycopy(aDst, 0, values, 0, aDst.length);
      aDst = values;
    }
    return aDst;
  }

  public final void markPage(int iPageId, boolean unused)
  {
    int i = 0;
    while (iPageId != (this.pageKeys[i] & 0x7FFF))
      i++;
    this.pageKeys[i] = (short)(this.pageKeys[i] | 0x8000);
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

  public final void compactPages() {
    int j;
    if (this.pageKeys != null) {
      j = 0;

      for (int i = 0; i < this.pageKeys.length; i++)
        if (this.pageKeys[i] < 0)
          j++;
    }
    else
    {
      j = 0;
    }if (j > 0) {
      char[] ac = new char[j];
      short[] keys = this.pageKeys;
      this.pageKeys = new short[j];
      int k = 0;
      for (int l = 0; l < keys.length; l++) {
        if (keys[l] >= 0) continue;
        ac[k] = (char)l;
        this.pageKeys[(k++)] = keys[l];
      }

      int[][] ai = this.pageOffsets;
      this.pageOffsets = new int[j][];
      remapIntRows(ai, ac, this.pageOffsets);

      byte[][] steps = this.pageSteps;
      this.pageSteps = new byte[j][];
      for (int i = 0; i < ac.length; i++)
        this.pageSteps[i] = steps[ac[i]];

      ai = this.pageAnimData;
      this.pageAnimData = new int[j][];
      remapIntRows(ai, ac, this.pageAnimData);

      char[][] ac1 = this.frameStarts;
      this.frameStarts = new char[j][];
      remapCharRows(ac1, ac, this.frameStarts);

      ai = this.pageLayouts;
      this.pageLayouts = new int[j][];
      remapIntRows(ai, ac, this.pageLayouts);

      ai = this.pageParts;
      this.pageParts = new int[j][];
      remapIntRows(ai, ac, this.pageParts);

      ai = this.pageCoords;
      this.pageCoords = new int[j][];
      remapIntRows(ai, ac, this.pageCoords);

      char[][] ac2 = this.pageBlends;
      this.pageBlends = new char[j][];
      remapCharRows(ac2, ac, this.pageBlends);

      ac2 = this.pageExtras;
      this.pageExtras = new char[j][];
      remapCharRows(ac2, ac, this.pageExtras);
    } else {
      this.pageKeys = null;

      this.pageOffsets = null;

      this.pageSteps = null;

      this.pageAnimData = null;

      this.frameStarts = null;

      this.pageLayouts = null;

      this.pageParts = null;

      this.pageCoords = null;

      this.pageBlends = null;

      this.pageExtras = null;

      this.spriteState = null;
    }
  }

  public final void reserveSpriteSlots(int unused) {
    this.spriteState = growShortArray(this.spriteState, 1280);
  }

  public final void addSprite(int iDstSlot, int iPageId, int iFrameId) {
    int i = 0;
    while (iPageId != (this.pageKeys[i] & 0x7FFF))
      i++;
    iDstSlot <<= 3;
    this.spriteState = growShortArray(this.spriteState, iDstSlot + 8);
    this.spriteState[iDstSlot] = (short)i;
    this.spriteState[(iDstSlot + 1)] = (short)iFrameId;
    this.spriteState[(iDstSlot + 2)] = 0;
    this.spriteState[(iDstSlot + 3)] = (short)(this.pageOffsets[i][iFrameId] << 16 >> 26);
    this.spriteState[(iDstSlot + 4)] = 0;
    this.spriteState[(iDstSlot + 5)] = 0;
    this.spriteState[(iDstSlot + 6)] = 0;
    this.spriteState[(iDstSlot + 7)] = 0;
  }

  public final void copySprite(int iSrcSlot, int iDstSlot) {
    iSrcSlot <<= 3;
    iDstSlot <<= 3;
    this.spriteState = growShortArray(this.spriteState, iDstSlot + 8);
    System.arraycopy(this.spriteState, iSrcSlot, this.spriteState, iDstSlot, 8);
  }

  public final boolean advanceSprite(int iStateSlot, int iDeltaTime) {
    int i = iStateSlot << 3;

    int j;
    if ((j = this.spriteState[(i + 3)]) == 0) {
      this.deltaX = 0;

      this.deltaY = 0;

      return false;
    }
    int k = this.spriteState[i];

    int l = this.spriteState[(i + 2)];
    int i1 = iDeltaTime + (this.spriteState[(i + 4)] & 0xFFFF);
    int j1 = this.spriteState[(i + 5)];
    int k1 = this.spriteState[(i + 6)];

    int i2 = this.pageOffsets[k][this.spriteState[(i + 1)]];
    int j2 = i2 >>> 16;
    int k2 = i2 & 0x3FF;

    // step with the highest priority passed so far
    int l2 = l;
    int l1 = l != this.spriteState[(i + 7)] ? this.pageSteps[k][(j2 + l2)] >> 6 & 0x3 : 0;
    char c;
    while (i1 >= (c = this.pageExtras[k][(this.pageSteps[k][(j2 + l)] & 0x3F)])) {
      i1 -= c;
      if (++l == k2) {
        if ((j > 0) && (--j == 0)) {
          l--;
          i1 = c;
          break;
        }
        l = 0;
        int i5 = this.pageAnimData[k][(j2 + (k2 - 1))];
        j1 -= (i5 << 10 >> 22);
        k1 -= (i5 << 20 >> 22);
      }
      int i4;
      if ((i4 = this.pageSteps[k][(j2 + l)] >> 6 & 0x3) >= l1) {
        l1 = i4;
        l2 = l;
      }
    }

    int i3 = this.pageAnimData[k][(j2 + l)];
    int j3 = i3 << 10 >> 22;
    int k3 = i3 << 20 >> 22;
    if (((i3 & 0x3) > 0) && (j != 0) && ((l + 1 != k2) || (j != 1))) {
      int i4;
      int j4;
      int k4;
      if (l + 1 == k2) {
        int i5 = this.pageAnimData[k][(j2 + l)];
        i4 = i5 << 10 >> 22;
        j4 = i5 << 20 >> 22;
        k4 = 0;
      } else {
        i4 = 0;
        j4 = 0;
        k4 = l + 1;
      }
      int i5 = this.pageAnimData[k][(j2 + k4)];
      int l3 = i4 + (i5 << 10 >> 22);
      int l4 = j4 + (i5 << 20 >> 22);
      int i6 = (i1 << 12) / c;
      j3 += (l3 - j3) * i6 >> 12;
      k3 += (l4 - k3) * i6 >> 12;
    }

    this.deltaX = (j3 - j1);

    this.deltaY = (k3 - k1);

    this.spriteState[(i + 2)] = (short)l;
    this.spriteState[(i + 3)] = (short)j;
    this.spriteState[(i + 4)] = (short)i1;
    this.spriteState[(i + 5)] = (short)j3;
    this.spriteState[(i + 6)] = (short)k3;
    this.spriteState[(i + 7)] = (short)l2;
    return j != 0;
  }

  public final void getFrameBounds(Sprite[] asprite, int iStateSlot, int unused1, int unused2, int unused3, int[] aiOut)
  {
    computeBounds(asprite, resolveFrame(iStateSlot), 0, aiOut);
    aiOut[0] += 0; aiOut[1] += 0;
  }

  public final void getFrameBoundsForPage(Sprite[] asprite, int unused1, int iFrameId, int unused2, int[] aiOut)
  {
    this.currentPage = findPage(12289);
    computeBounds(asprite, iFrameId, 0, aiOut);
  }

  private void computeBounds(Sprite[] asprite, int iFrameId, int iTransformMask, int[] aiOut) {
    int i = this.pageLayouts[this.currentPage][iFrameId];
    int j = i >>> 16;

    int[] ai = this.pageParts[this.currentPage];
    int k = j + (i & 0xFF);
    int l = j;
    int i1 = 2147483647;
    int j1 = 2147483647;
    int k1 = -2147483648;
    int l1 = -2147483648;
    while (l < k) {
      int i2 = ai[(l++)];
      int j2 = i2 & 0x3 ^ iTransformMask;
      Sprite sprite = asprite[(i2 >>> 22)];
      int k2 = sprite.x + (i2 << 10 >> 22);
      int l2 = sprite.y + (i2 << 20 >> 22);
      if ((j2 & 0x2) != 0)
        k2 = -(k2 + sprite.width);
      if ((j2 & 0x1) != 0)
        l2 = -(l2 + sprite.height);
      i1 = Math.min(i1, k2);
      j1 = Math.min(j1, l2);
      k1 = Math.max(k1, k2 + sprite.width);
      l1 = Math.max(l1, l2 + sprite.height);
    }
    aiOut[0] = i1;
    aiOut[1] = j1;
    aiOut[2] = (k1 - i1);

    aiOut[3] = (l1 - j1);
  }

  // writes sprite index, x, y and transform per part; returns the part count of the frame
  public final int getFrameParts(short[] aOut, int iStateSlot, int iTransformMask) {
    int iFrameId = resolveFrame(iStateSlot);
    int i = this.pageLayouts[this.currentPage][iFrameId];
    int j = i >>> 16;
    int[] ai = this.pageParts[this.currentPage];
    int k = i & 0xFF;
    int l = j + k;
    int i1 = 0;
    while ((j < l) && (i1 + 3 < aOut.length)) {
      int j1 = ai[(j++)];
      aOut[(i1++)] = (short)(j1 >>> 22);
      int k1 = j1 & 0x3 ^ iTransformMask;
      aOut[(i1++)] = (short)(((k1 & 0x2) != 0 ? -1 : 1) * (j1 << 10 >> 22));
      aOut[(i1++)] = (short)(((k1 & 0x1) != 0 ? -1 : 1) * (j1 << 20 >> 22));
      aOut[(i1++)] = (short)k1;
    }
    return k;
  }

  public final int getFrameSprites(short[] aOut, int iStateSlot, int iTransformMask, int iPage) {
    return collectSprites(aOut, resolveFrame(iStateSlot), iTransformMask, true, iPage);
  }

  public final int getFrameSpritesByType(short[] aOut, int unused1, int unused2, int unused3, int unused4)
  {
    this.currentPage = findPage(12289);
    return collectSprites(aOut, 7, 0, true, 1);
  }

  private int collectSprites(short[] aOut, int iFrameId, int iTransformMask, boolean unused, int iPage) {
    int i = this.frameStarts[this.currentPage][iFrameId];
    int j = i + ((this.pageLayouts[this.currentPage][iFrameId] >> 8) & 0xFF);
    int k = 0;
    for (int l = 0; (i < j) && (l + 4 < aOut.length); ) {
      int i1 = this.pageCoords[this.currentPage][i];
      int j1 = i1 >> 21;
      int k1 = i1 << 11 >> 21;
      int l1 = i1 & 0x3FF;
      int i2 = this.pageBlends[this.currentPage][(i++)];
      int j2 = i2 >> 6;
      int k2;
      if ((k2 = i2 & 0x3F) == iPage) {
        k++;
        if ((iTransformMask & 0x2) != 0)
          j1 = -(j1 + l1);
        if ((iTransformMask & 0x1) != 0)
          k1 = -(k1 + j2);
        aOut[(l++)] = (short)j1;
        aOut[(l++)] = (short)k1;
        aOut[(l++)] = (short)l1;
        aOut[(l++)] = (short)j2;
        aOut[(l++)] = (short)k2;
      }
    }
    return k;
  }

  private int resolveFrame(int iSlot) {
    iSlot <<= 3;
    this.currentPage = this.spriteState[iSlot];
    int i = this.spriteState[(iSlot + 1)];
    int j = (this.pageOffsets[this.currentPage][i] >>> 16) + this.spriteState[(iSlot + 7)];
    return this.pageAnimData[this.currentPage][j] >>> 22;
  }

  public final void drawFrame(Graphics g, Sprite[] asprite, int iStateSlot, int iX, int iY, int iTransformMask)
  {
    drawFrameParts(g, asprite, resolveFrame(iStateSlot), iX, iY, iTransformMask);
  }

  public final void drawPage(Graphics g, Sprite[] asprite, int iPageId, int iFrameId, int iX, int iY, int unused1)
  {
    this.currentPage = findPage(iPageId);
    drawFrameParts(g, asprite, iFrameId, iX, iY, 0);
  }

  private int findPage(int iPageId) {
    int i = -1;
    for (int j = 0; j < this.pageKeys.length; j++)
    {
      if (iPageId != (this.pageKeys[j] & 0x7FFF))
        continue;
      i = j;
      break;
    }

    return i;
  }

  private void drawFrameParts(Graphics g, Sprite[] asprite, int iFrameId, int iX, int iY, int iTransformMask)
  {
    int i = this.pageLayouts[this.currentPage][iFrameId];
    int j = i >>> 16;

    int[] ai = this.pageParts[this.currentPage];
    int k = j + (i & 0xFF);
    while (j < k) {
      int l = ai[(j++)];
      int i1 = l << 10 >> 22;
      int j1 = l << 20 >> 22;
      Sprite sprite = asprite[(l >>> 22)];
      sprite.x += i1;
      sprite.y += j1;
      sprite.draw(g, iX, iY, l & 0x3 ^ iTransformMask);

      sprite.x -= i1;
      sprite.y -= j1;
    }
  }

  // breaks the text at the last space within each 35-character chunk (a chunk with no space whole), 12 pixels per line
  public final int drawWrappedText(Graphics g, String sText, int iX, int iY, int unused1, int unused2, int unused3) {
    int i = 0;
    int j = sText.length();
    int l = 0;
    StringBuffer stringbuffer = new StringBuffer();
    while (l < j) {
      stringbuffer.delete(0, stringbuffer.length());
      int i1 = l;
      if (l + 35 >= j) {
        drawString(g, sText.substring(i1, j), iX, iY + i * 12, 0x11);
        i++;
        break;
      }
      stringbuffer.append(sText.substring(i1, i1 + 35));
      int k = stringbuffer.toString().lastIndexOf(' ');
      drawString(g, stringbuffer.toString().substring(0, k < 0 ? 35 : k), iX, iY + i * 12, 0x11);
      l = i1 + (k < 0 ? 35 : k + 1);
      i++;
    }

    return i;
  }

  public final void setClipRegion(Graphics g, int iClipX, int iClipY, int iClipWidth, int iClipHeight)
  {
    if (this.viewOffsetX != 0 || this.viewOffsetY != 0) {
      int j = iClipWidth - this.viewWidth;
      if (j > 0) {
        iClipWidth -= j;
      }
      if (iClipY < 0) {
        iClipHeight += iClipY;
        iClipY = 0;
      }
      j = iClipY + iClipHeight - this.viewHeight;
      if (j > 0) {
        iClipHeight -= j;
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

  public void onStateChanged(int iState)
  {
    if (iState == 3) {
      if (this.destroyed)
        return;
      this.destroyed = true;

      if (this.callback != null) {
        this.callback.destroy();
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

  public final void showNotify() {
    if (pauseDisabled) return;
    notifyState(2);
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public final void notifyState(int iState) {
    if (this.destroyed) return;
    if (iState == 3) {
      onStateChanged(iState);
      return;
    }

    if ((this.running) && ((iState == 1) || (iState == 2)))
    {
      if (iState == 1) {
        if (this.callback != null)
          this.callback.pause();
      }
      else if (this.callback != null) {
        this.callback.pause();
      }
      this.pendingState = iState;
      this.stateChangeTime = System.currentTimeMillis();
    }
  }

  public final boolean openUrl(String sUrl) {
    return tryPlatformRequest(sUrl);
  }

  private boolean tryPlatformRequest(String sUrl)
  {
    boolean flag = false;

    if (this.callback != null)
      this.callback.pause();
    try
    {
      if (this.midlet.platformRequest(sUrl)) {
        notifyState(3);
      }
      flag = true;
    }
    catch (Throwable e)
    {
    }

    return flag;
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

  public final void run() {
    this.running = true;
    onStateChanged(0);
    while (!this.destroyed)
    {
      while (this.pendingState != -1)
      {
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
          this.pauseStartTime = System.currentTimeMillis();

          int i = (int)(System.currentTimeMillis() - this.stateChangeTime);
          if (i < 750)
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
        if (System.currentTimeMillis() - this.pauseStartTime > 2000L) {
          this.pauseMarked = false;
          this.resumePending = this.savedPaused;
          onStateChanged(5);
        }
      }

      if (isShown()) {
        long l = System.currentTimeMillis();
        if (this.resetTiming)
        {
          this.resetTiming = false;
          this.frameTime = this.targetFrameTime;
        } else {
          int j;
          if (((j = (int)(l - this.lastFrameTime)) > this.maxFrameTime) || (j < 0))
            j = this.maxFrameTime;
          this.frameTime = j;
          if (this.frameTime < this.targetFrameTime) {
            if ((j = this.targetFrameTime - this.frameTime) < 10)
              j = 10;
            int k = this.targetFrameTime - this.frameTime;
            this.frameTime += k;
            l += k;
            try {
              Thread.sleep(j);
            }
            catch (Exception e)
            {
            }
          }
        }
        this.lastFrameTime = l;
        updateScene();
        if (this.destroyed) {
          break;
        }
        if (this.callback != null) {
          this.callback.run();
        }

        if (this.destroyed) {
          break;
        }
        if (isShown()) {
          this.repaintRequested = this.dirty;
          this.dirty = false;

          this.frameReady = true;

          long l1 = System.currentTimeMillis();
          do {
            repaint();
            serviceRepaints();
            if (!this.frameReady)
              break;
            if ((((int)(System.currentTimeMillis() - l1) > 250) || (!isShown())))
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

  public SpriteFontCanvas(MIDlet midlet)
  {
    super(false);
    setFullScreenMode(true);

    this.midlet = midlet;

    this.backBuffer = Image.createImage(screenWidth, screenHeight);

    this.backGraphics = this.backBuffer.getGraphics();

    setViewSize(-1, -1);
  }

  public final void loadFont()
  {
    DataInputStream datainputstream = null;
    try {
      if (fontImage == null)
      {
        try {
          fontImage = Image.createImage("/font_1.gtf.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      datainputstream = new DataInputStream(this.midlet.getClass().getResourceAsStream("/font_1.gtf.be"));

      datainputstream.readUnsignedByte();
      datainputstream.readUnsignedByte();
      datainputstream.readUnsignedByte();
      datainputstream.readUnsignedByte();
      datainputstream.readUnsignedByte();
      datainputstream.readUnsignedByte();
      fontSpacing = datainputstream.readByte();
      datainputstream.readByte();
      int i = datainputstream.readUnsignedShort();
      int j = datainputstream.readUnsignedShort();
      glyphCount = i + j;
      glyphChars = new int[glyphCount];
      glyphIndexes = new int[glyphCount];

      glyphOffsetX = new short[i];

      glyphOffsetY = new short[i];

      glyphWidths = new byte[i];

      glyphHeights = new byte[i];

      glyphBearingX = new byte[i];

      glyphBearingY = new byte[i];

      glyphAdvances = new byte[i];

      kerningFirst = new byte[j];

      kerningSecond = new byte[j];

      baseChars = datainputstream.readUTF().toCharArray();
      for (int j1 = 0; j1 < i; j1++)
      {
        glyphOffsetX[j1] = datainputstream.readShort();

        glyphOffsetY[j1] = datainputstream.readShort();

        glyphWidths[j1] = datainputstream.readByte();

        glyphHeights[j1] = datainputstream.readByte();

        glyphBearingX[j1] = datainputstream.readByte();

        glyphBearingY[j1] = datainputstream.readByte();

        glyphAdvances[j1] = datainputstream.readByte();

        datainputstream.readByte();
      }

      char[] ac1 = datainputstream.readUTF().toCharArray();
      for (int j1 = 0; j1 < j; j1++)
      {
        kerningFirst[j1] = datainputstream.readByte();

        kerningSecond[j1] = datainputstream.readByte();
      }

      // merges both sorted character lists into one lookup table
      int k = 0;
      int j1 = 0;
      int k1 = 0;
      while (k < glyphCount) {
        if ((k1 != j) && ((j1 >= i) || (baseChars[j1] >= ac1[k1])))
        {
          glyphIndexes[k] = (-k1 - 1);
          glyphChars[(k++)] = ac1[(k1++)];
          continue;
        }

        glyphIndexes[k] = (j1 + 1);
        glyphChars[(k++)] = baseChars[(j1++)];
      }

    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try {
        if (datainputstream != null)
          datainputstream.close();
      } catch (IOException e) {
      }
    }
  }

  private void updateKey(int iKey, boolean isDown)
  {
    if (iKey != 0) {
      if (isDown) {
        boolean flag = false;
        if (repeatKeys != null) {
          for (int j = repeatKeys.length - 1; j >= 0; j--) {
            if (iKey != repeatKeys[j])
              continue;
            flag = true;
            break;
          }
        }

        if (!flag) {
          this.keysChanged = true;
        }
      }
      for (int i = 1; i < 64; i++) {
        if (keyCodes[i] != iKey)
          continue;
        if (isDown) {
          this.keysChanged = true;
        }
        byte count = (byte)(this.prevKeyStates[i] & 0x3F);
        if (isDown) {
          if (count < 63) count = (byte)(count + 1);
          this.prevKeyStates[i] = (byte)(0x40 | count);
        }
        else if ((this.prevKeyStates[i] & 0x40) != 0) {
          this.prevKeyStates[i] = (byte)(0xFFFFFF80 | count);
        }
      }
    }
  }

  protected void keyPressed(int iKeyCode)
  {
    if (iKeyCode != -3) {
      keyReleased(-3);
    }
    if (iKeyCode != -4) {
      keyReleased(-4);
    }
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

  public final int getKeyMaskA()
  {
    if (this.cachedMaskA == 1) {
      this.cachedMaskA = computeKeyMask((byte) 63);
    }
    return this.cachedMaskA;
  }

  public final int getKeyMaskB()
  {
    if (this.cachedMaskB == 1) {
      this.cachedMaskB = computeKeyMask((byte) 64);
    }
    return this.cachedMaskB;
  }

  private int computeKeyMask(byte byteB) {
    int i = 0;
    for (int j = 1; j < 32; j++) {
      if ((this.keyStates[j] & byteB) == 0)
        continue;
      i |= 1 << j;
    }

    return i;
  }

  public final void resetMaxFrameTime(int unused)
  {
    this.maxFrameTime = 100;
  }

  public final void resetTargetFrameTime(int unused)
  {
    this.targetFrameTime = 40;
  }

  public final int getFrameTime() {
    return this.frameTime;
  }

  public final void applyTargetFrameTime() {
    this.frameTime = this.targetFrameTime;

    this.resetTiming = true;
  }

  public final void paint(Graphics graphics)
  {
    if ((!isShown()) || (graphics == null)) {
      this.dirty = true;
      return;
    }
    if (!this.frameReady) {
      return;
    }
    int screenWidth = SpriteFontCanvas.screenWidth;
    int screenHeight = SpriteFontCanvas.screenHeight;
    Graphics g1 = graphics;

    Graphics g = this.backGraphics;
    g.translate(g.getTranslateX(), g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(Font.getDefaultFont());
    g.setColor(0);
    g.setStrokeStyle(0);
    int resized = (screenWidth != this.viewWidth) || (screenHeight != this.viewHeight) ? 1 : 0;
    if (resized != 0) {
      if (this.repaintRequested) {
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
    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    if (resized != 0) {
      g.translate(-this.viewOffsetX, -this.viewOffsetY);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    g1.setClip(0, 0, screenWidth, screenHeight);

    g1.drawImage(this.backBuffer, 0, 0, 0x4 | 0x10);
    this.frameReady = false;
  }

  private void setViewSize(int width, int height)
  {
    this.dirty = true;
    int sw = screenWidth;
    int sh = screenHeight;
    if (width <= 0) width = sw;
    if (height <= 0) height = sh;
    this.viewWidth = (width);
    this.viewHeight = (height);
    this.viewOffsetX = (sw - width);
    this.viewOffsetY = (sh - height);
    if (this.viewOffsetX < 0) this.viewOffsetX += 1;
    if (this.viewOffsetY < 0) this.viewOffsetY += 1;
    this.viewOffsetX >>= 1;
    this.viewOffsetY >>= 1;
  }

  public final void clipToView(Graphics g)
  {
    g.setClip(0, 0, this.viewWidth, this.viewHeight);
  }

  public final void resetKeyStates()
  {
    for (int i = 1; i < 64; i++) {
      if ((this.keyStates[i] & 0x40) != 0) {
        this.prevKeyStates[i] = -128;
      }
      else {
        this.prevKeyStates[i] = 0;
      }
      this.keyStates[i] = 0;
    }
    this.keysChanged = false;

    this.cachedMaskA = 1;

    this.cachedMaskB = 1;
  }

  public final void swapKeyStates()
  {
    byte[] states = this.keyStates;
    this.keyStates = this.prevKeyStates;
    this.prevKeyStates = states;
    for (int i = 0; i < 64; i++) {
      this.prevKeyStates[i] = ((byte)(this.keyStates[i] & 0x40));
      if ((this.keyStates[i] & 0x3F) == 0)
        continue;
      this.keyStates[i] = (byte)(this.keyStates[i] | 0x40);
    }

    this.keysChanged = false;

    this.cachedMaskA = 1;

    this.cachedMaskB = 1;
  }

  private static void addRepeatKey(int iKeyCode)
  {
    if (repeatKeys == null) {
      repeatKeys = new int[0];
    }
    int[] ai = new int[repeatKeys.length + 1];
    System.arraycopy(repeatKeys, 0, ai, 0, repeatKeys.length);
    ai[repeatKeys.length] = iKeyCode;
    repeatKeys = ai;
  }

  static
  {
    keyCodes[1] = -1;

    keyCodes[2] = -3;

    keyCodes[3] = 35;

    keyCodes[4] = -8;

    keyCodes[5] = -4;

    keyCodes[6] = -2;

    keyCodes[8] = -5;

    keyCodes[10] = 42;

    addRepeatKey(-36);
    addRepeatKey(-37);

    keyCodes[15] = -11;

    for (int i = 0; i < 10; i++) {
      keyCodes[(i + 16)] = (48 + i);

    }

    keyCodes[27] = -6;

    keyCodes[29] = -7;

    keyCodes[35] = -25;

    addRepeatKey(-22);
  }
}
