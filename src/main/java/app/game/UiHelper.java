/*
 * Static helpers shared by the game's screens: drawing framed panels, tiled backgrounds, title
 * bars, buttons, message boxes and a scrolling marquee; reading indexed binary data tables and
 * filtering their records; building item objects from those tables; and small parsing, math and
 * random utilities. The drawing helpers load their images into static fields on first use and
 * reuse them until clearImageCache drops them. Most of them leave the clip at full screen rather
 * than restoring the caller's clip. The table readers walk a resource in a fixed order (field
 * names, record count, index sections, one length per record, then '@'-separated record bodies),
 * so every part must be read or skipped before the next. loadTable and filterRecords combine AND
 * and OR rules with per-record flags of 0, 1 and 2, and createItemWithData joins getTablePath,
 * createItem and loadRecord by item type.
 */
package app.game;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通用 UI 辅助类：绘制面板、按钮、标题栏、九宫格边框，以及读取数据表等通用方法集合。
 */
public final class UiHelper {

    // 类加载时先创建一个 ImageLoader 实例
    static {
        // Runs once, when the class is first used and before any helper below; the constructed
        // instance is not kept in a field here.
        new ImageLoader();
    }

    /** 跑马灯滚动的当前偏移量 */
    public static int scrollX = UiLayout.screenWidth;
    /** 跑马灯滚动背景图 */
    public static Image marqueeBg;
    /** 全局共享的随机数生成器 */
    public static Random random = new Random();

    /** 计算字符串 Vector 中最长字符串的像素宽度 */
    public static final int maxStringWidth(Graphics g, Vector v) {
        // A null or empty vector returns 0 without touching the Graphics font.
        if (v == null || v.size() == 0) {
            return 0;
        }
        int maxW = 0;
        // Widths come from whatever font is currently set on g, so the result follows the caller's
        // font; every element must be a String or the cast throws.
        Font fnt = g.getFont();
        for (int i = 0; i < v.size(); i++) {
            int w = fnt.stringWidth((String) v.elementAt(i));
            if (w > maxW) {
                maxW = w;
            }
        }
        return maxW;
    }

    /** 安全地将字符串解析为 int，失败时返回默认值 */
    public static final int parseIntOr(String s, int defaultVal) {
        // Any exception, including NumberFormatException for null, empty or text like "12x",
        // yields the default.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /** 安全地将字符串解析为 long，失败时返回默认值 */
    public static final long parseLongOr(String s, long defaultVal) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /** 按指定分隔符拆分字符串，返回 Vector */
    public static final Vector splitString(String str, char delim) {
        Vector result = new Vector();
        // Null, empty, or a string made only of the delimiter returns an empty vector.
        if (str == null || str.equals("") || str.equals("" + delim)) {
            return result;
        }
        int firstDelim = str.indexOf(delim);
        if (firstDelim == -1) {
            result.addElement(str);
        } else {
            int endPos;
            int startPos = 0;
            int len = str.length();
            // Each pass takes the text from startPos up to the next delimiter, or to the end when
            // none is left, then resumes one past it. Example with ',': "a,,b" gives "a", "", "b";
            // ",a" gives "", "a"; "a," gives only "a", because the loop stops once startPos
            // reaches the length.
            for (endPos = firstDelim; startPos < len; endPos = str.indexOf(delim, startPos)) {
                if (endPos == -1) {
                    endPos = len;
                }
                result.addElement(str.substring(startPos, endPos));
                startPos = endPos + 1;
            }
        }
        return result;
    }

    /** 线程休眠 */
    public static final void sleep(long ms) {
        // An interrupt is swallowed, so the caller cannot tell whether the full time elapsed.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /** 从 InputStream 读取 4 字节小端序整数 */
    public static final int readIntLE(InputStream in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            // The first byte read is the lowest: bytes 01 02 00 00 give 0x0201 = 513. A read() of
            // -1 at end of stream is masked to 0xFF like any other byte; only an exception makes
            // the result 0.
            return b0 & 0xFF | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 返回 long 值的最高有效位位置（从 0 开始），值过大时返回 -1 */
    private static final int bitLength(long value) {
        // Returns one less than the first power of two above value, which is the index of its
        // highest set bit: value 10 stops at 1<<4 = 16 and returns 3, and value 0 returns -1. The
        // shift is on int, and 1<<31 is negative, so values of 2^30 or more fall through to -1.
        for (int i = 0; i < 32; i++) {
            if (1 << i > value) {
                return i - 1;
            }
        }
        return -1;
    }

    /** 模乘运算，逐位加倍累加以避免溢出 */
    public static final long mulMod(long a, long b, long mod) {
        long result = 0L;
        // len is the number of significant bits in a; when a is 0, len is 0 and the result is 0.
        int len = 1 + bitLength(a);
        for (int i = 0; i < len; i++) {
            // Double-and-add from the top bit of a: each step doubles result, and adds b when the
            // bit is set, subtracting mod after each so result stays below mod as long as b is
            // below mod. Example a=5 (101), b=3, mod=7: 0+3=3, then 6, then 12-7=5 and 5+3=8-7=1,
            // and 15 mod 7 is 1.
            result += result;
            if (result >= mod) {
                result -= mod;
            }
            // Subtraction binds tighter than the shift, so this is 1 << (len-1-i), walking from
            // the highest bit down.
            int bitPos = 1 << len - 1 - i;
            if ((a & bitPos) == bitPos) {
                result += b;
                if (result >= mod) {
                    result -= mod;
                }
            }
        }
        return result;
    }

    /** 快速幂取模运算：计算 base^exp mod mod */
    public static final long powMod(long base, long exp, long mod) {
        // Square-and-multiply: the inner loop strips trailing zero bits of the exponent by
        // squaring factor, then one set bit is consumed by multiplying factor into result. Example
        // 2^5 mod 7: remaining 5 gives result 2; 4 and 2 square factor to 4 and then 2; the last
        // bit gives 2*2 = 4, and 32 mod 7 is 4. An exponent of 0 returns 1.
        long factor = base;
        long remaining = exp;
        long result = 1L;
        while (remaining != 0L) {
            while ((remaining & 1L) == 0L) {
                remaining >>= 1;
                factor = mulMod(factor, factor, mod);
            }
            remaining -= 1L;
            result = mulMod(factor, result, mod);
        }
        return result;
    }

    /** 从游戏数据流中读取并用模幂运算解码文本字符串 */
    private static final String readEncodedText() {
        try {
            // Stream layout, all read as little-endian ints: the modulus, the exponent, a count,
            // then that many values.
            InputStream dataIn = ResourceLoader.getInstance().openStream(0, "destData");
            int mod = readIntLE(dataIn);
            int pub = readIntLE(dataIn);
            int arrLen = readIntLE(dataIn);
            char arr[] = new char[arrLen];
            for (int i = 0; i < arrLen; i++) {
                long calc;
                int value = readIntLE(dataIn);
                int raw;
                // The sign is set aside, the magnitude is raised to the exponent modulo the
                // modulus, and the sign is put back before the value is cast to a char.
                if (value >= 0) {
                    raw = value;
                } else {
                    raw = -value;
                }
                calc = powMod(raw, pub, mod);
                if (value < 0) {
                    calc = -calc;
                }
                arr[i] = (char) (int) calc;
            }

            return new String(arr);
        } catch (Exception e) {
            // Any failure is printed and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 验证金额是否可由解码数据中最多四种面额的任意组合构成。
     * 逐层穷举四种面额的所有组合。
     */
    public static final boolean canReachAmount(int target) {
        // The text is split into rows on ';' and each row into fields on '|'; field index 2 of a
        // row is taken as a denomination.
        String text = readEncodedText();
        String lines[] = TextRenderer.split(text, ';');
        String denomsByType[][] = new String[lines.length][];
        for (int i = 0; i < denomsByType.length; i++) {
            denomsByType[i] = TextRenderer.split(lines[i], '|');
        }

        int priceList[][] = new int[4][3];
        int priceCount = 0;
        // Collects at most four denominations in row order, skipping any that are zero, negative,
        // non-numeric or above target; scanning stops at the first row with fewer than three
        // fields.
        for (int i = 0; i < denomsByType.length && priceCount < 4 && denomsByType[i].length >= 3; i++) {
            int denom = parseIntOr(denomsByType[i][2], 0);
            if (denom <= 0 || denom > target) {
                continue;
            }
            priceList[priceCount][0] = i;
            priceList[priceCount][1] = denom;
            priceCount++;
        }

        // Unused slots keep denomination 0, and a 0 is what stops the nested search at that depth;
        // with no denominations at all, the result is false.
        int p0 = priceList[0][1];
        if (p0 != 0) {
            // Each level tries counts from the largest that fits down to zero and hands the
            // remainder to the next level, returning true as soon as any remainder is zero.
            // Example with 5 and 3 and target 11: two 5s leave 1, which 3 cannot clear, and one 5
            // leaves 6, which two 3s clear, so the result is true.
            for (int c0 = target / p0; c0 >= 0; c0--) {
                int rem1 = target - c0 * p0;
                if (rem1 == 0) {
                    return true;
                }

                int p1 = priceList[1][1];
                if (p1 != 0) {
                    for (int c1 = rem1 / p1; c1 >= 0; c1--) {
                        int rem2 = rem1 - c1 * p1;
                        if (rem2 == 0) {
                            return true;
                        }

                        int p2 = priceList[2][1];
                        if (p2 != 0) {
                            for (int c2 = rem2 / p2; c2 >= 0; c2--) {
                                int rem3 = rem2 - c2 * p2;
                                if (rem3 == 0) {
                                    return true;
                                }

                                int p3 = priceList[3][1];
                                if (p3 != 0) {
                                    for (int c3 = rem3 / p3; c3 >= 0; c3--) {
                                        int rem4 = rem3 - c3 * p3;
                                        if (rem4 == 0) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** 同时设置的背景图块宽度和高度 */
    public static int bgTileW;
    /**
     * tileImage overwrites both on every call, so they hold the size of the last image tiled,
     * which may not be bgImage.
     */
    public static int bgTileH;
    /** 九宫格边框图集 */
    public static Image uiAtlas;
    /** 面板背景纹理 */
    public static Image bgImage;
    /** 九宫格边框单块宽度和高度 */
    public static int cornerW;
    /**
     * Only drawFrame sets these, from uiAtlas: one eighth of the atlas width by its full height.
     * drawMessageBox reads cornerH, which stays 0 until drawFrame has run.
     */
    public static int cornerH;
    /** 底部按钮图片引用 */
    public static Image buttonImage;
    /** 按钮图片的宽度和高度 */
    public static int buttonW;
    /**
     * Filled together with buttonImage on the first drawButtons call after the cache is empty.
     */
    public static int buttonH;
    /** 标题栏图片 */
    public static Image titleBar;
    /** 当前字体及字体高度（缓存供多处调用） */
    public static Font font;
    /**
     * Taken from the Graphics font the first time drawMessageBox or drawTitle runs, or when
     * drawButtons reloads its image; later font changes on g are not seen until then.
     */
    public static int fontHeight;

    /** 用图片平铺填充指定矩形区域作为背景 */
    public static final void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
        if (img == null) {
            return;
        }
        // The tile size comes from the image passed in, not from bgImage.
        bgTileW = img.getWidth();
        bgTileH = img.getHeight();
        g.setClip(x, y, w, h);
        // One extra column and row cover the leftover strip, and the clip trims the overflow:
        // w=100 with 32-pixel tiles draws 4 columns spanning 128 pixels.
        int colCount = w / bgTileW + 1;
        int rowCount = h / bgTileH + 1;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
                // corner.
                g.drawImage(img, x + c * bgTileW, y + r * bgTileH, 20);
            }

        }

        // The clip is reset to the full screen, not restored to what the caller had set.
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
    }

    /**
     * 用九宫格方式绘制游戏面板边框：
     * 四角不变形，左右边竖向平铺，上下边横向平铺。
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, int fill) {
        // The atlas and the background are loaded together the first time, and later calls reuse
        // both.
        if (uiAtlas == null) {
            uiAtlas = ImageLoader.loadImage("ui1010");
            bgImage = ImageLoader.loadImage("ui_bg");
            bgTileW = bgImage.getWidth();
            bgTileH = bgImage.getHeight();
        }
        g.setClip(x, y, w, h);
        // The atlas is one row of 8 frames. By where they are drawn, frames 0, 2, 3 and 4 are the
        // top-right, top-left, bottom-right and bottom-left corners; 6 and 1 are the top and
        // bottom edges; 5 and 7 are the left and right edges.
        cornerW = uiAtlas.getWidth() / 8;
        cornerH = uiAtlas.getHeight();
        // tileImage leaves the clip at full screen, so each edge pass below sets its own clip.
        tileImage(g, bgImage, x, y, w, h);

        g.setColor(0xFFFFFF);

        if (w > 2 * cornerW) {
            // Edge pieces start one corner width in: with w=100 and cornerW=16, (100-32)/16+1 = 5
            // pieces run from x+16 to x+96, and the clip stops them before the right corner.
            int horizCount = (w - 2 * cornerW) / cornerW + 1;
            g.setClip(x, y, w - cornerW, h);
            for (int i = horizCount - 1; i >= 0; i--) {
                ImageLoader.drawClippedFrame(g, uiAtlas, x + (i + 1) * cornerW, y, 8, 1, 6, 0);
                ImageLoader.drawClippedFrame(g, uiAtlas, x + (i + 1) * cornerW, y + h - cornerH, 8, 1, 1, 0);
            }

        }

        int vertCount = (h - 2 * cornerH) / cornerH + 1;
        g.setClip(x, y, w, h - cornerH);
        for (int i = vertCount - 1; i >= 0; i--) {
            ImageLoader.drawClippedFrame(g, uiAtlas, x, y + (i + 1) * cornerH, 8, 1, 5, 0);
            ImageLoader.drawClippedFrame(g, uiAtlas, x + w - cornerW, y + (i + 1) * cornerH, 8, 1, 7, 0);
        }

        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        // Corners are drawn last with the full-screen clip, so they cover the ends of the edge
        // runs.
        ImageLoader.drawClippedFrame(g, uiAtlas, x, y, 8, 1, 2, 0);
        ImageLoader.drawClippedFrame(g, uiAtlas, x + w - cornerW, y, 8, 1, 0, 0);
        ImageLoader.drawClippedFrame(g, uiAtlas, x, y + h - cornerH, 8, 1, 4, 0);
        ImageLoader.drawClippedFrame(g, uiAtlas, x + w - cornerW, y + h - cornerH, 8, 1, 3, 0);
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
    }

    /** 检查点(x,y)是否在矩形(rx,ry,rw,rh)内 */
    public static final boolean rectContains(int x, int y, int rx, int ry, int rw, int rh) {
        // Half-open: the right and bottom edges are outside, so with rx=0 and rw=10, x=9 is inside
        // and x=10 is not.
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    /** 判断两个矩形是否重叠 */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Inclusive: rectangles that only touch count as overlapping, so (0,0,10,10) and
        // (10,0,5,5) return true, unlike the half-open rule in rectContains.
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    /** 判断 rx,ry (rw x rh) 与 rect 是否重叠 */
    public static final boolean rectOverlapsBox(int rx, int ry, int rw, int rh, Rect r) {
        return rectsOverlap(rx, ry, rw, rh, r.x, r.y, r.width, r.height);
    }

    /** 判断 rect 与 (rx,ry,rw,rh) 是否重叠 */
    public static final boolean boxOverlapsRect(Rect r, int rx, int ry, int rw, int rh) {
        return rectsOverlap(r.x, r.y, r.width, r.height, rx, ry, rw, rh);
    }

    /** 判断两个 Rect 是否重叠 */
    public static final boolean boxesOverlap(Rect a, Rect b) {
        return rectsOverlap(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
    }

    /** 在指定矩形区域内绘制半透明暗色背景 + 白色边框线 */
    public static final void drawDimRect(Graphics g, int x, int y, int w, int h) {
        // A new translucent image is built on every call; 0x99000000 is ARGB black with alpha
        // 0x99. In MIDP, drawRect outlines w+1 by h+1 pixels, so the border reaches one pixel past
        // the fill.
        g.drawImage(ImageLoader.createSolidImage(w, h, 0x99000000), x, y, 20);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    /**
     * 绘制暗色面板背景。
     * solid=true：半透明纯色填充 + 九宫边框；solid=false：平铺纹理 + 九宫边框。
     */
    public static final void drawPanel(Graphics g, Image img, int x, int y, int w, int h, boolean solid) {
        try {
            // The solid fill ignores bgImage entirely.
            if (solid) {
                g.drawImage(ImageLoader.createSolidImage(w, h, 0x99000000), x, y, 20);
            } else {
                // Only the background is loaded here; the frame atlas is the img argument.
                if (bgImage == null) {
                    bgImage = ImageLoader.loadImage("ui_bg");
                    bgTileW = bgImage.getWidth();
                    bgTileH = bgImage.getHeight();
                }
                tileImage(g, bgImage, x, y, w, h);
            }
            g.setColor(0, 0, 0);
            g.setClip(x, y, w, h);
            // Any exception, such as a null img, is printed and swallowed, and in that case the
            // clip reset below does not run.
            drawNinePatch(g, img, x, y, w, h);
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用九宫格方式绘制边框（供对话框使用）。
     * 四角图片不变形，左右/上下边缘平铺填充。
     */
    public static final void drawNinePatch(Graphics g, Image img, int x, int y, int w, int h) {
        int fill = 0;
        // The frame size comes from img rather than from the cornerW fields, so any strip of 8
        // frames can be drawn.
        int cW = img.getWidth() / 8;
        int cH = img.getHeight();
        if (w > 2 * cW) {
            int maxX = w - 2 * cW;
            int horizCount = maxX / cW + 1;
            // Unlike drawFrame, the clip leaves out both corners along the horizontal edges.
            g.setClip(x + cW, y, maxX, h);
            for (int i = horizCount - 1; i >= 0; i--) {
                ImageLoader.drawClippedFrame(g, img, x + (i + 1) * cW, y, 8, 1, 6, 0);
                ImageLoader.drawClippedFrame(g, img, x + (i + 1) * cW, y + h - cH, 8, 1, 1, 0);
            }

        }
        // maxY is the height between the two corners; the clip and the tile count are based on it.
        int maxY = h - 2 * cH;
        g.setClip(x, y + cH, w, maxY);
        int vertCount = maxY / cH + 1;
        for (int i = vertCount - 1; i >= 0; i--) {
            ImageLoader.drawClippedFrame(g, img, x, y + (i + 1) * cH, 8, 1, 5, 0);
            ImageLoader.drawClippedFrame(g, img, x + w - cW, y + (i + 1) * cH, 8, 1, 7, 0);
        }

        // Corners are clipped to the panel bounds before the final full-screen reset.
        g.setClip(x, y, w, h);
        ImageLoader.drawClippedFrame(g, img, x, y, 8, 1, 2, 0);
        ImageLoader.drawClippedFrame(g, img, x + w - cW, y, 8, 1, 0, 0);
        ImageLoader.drawClippedFrame(g, img, x, y + h - cH, 8, 1, 4, 0);
        ImageLoader.drawClippedFrame(g, img, x + w - cW, y + h - cH, 8, 1, 3, 0);
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
    }

    /** 从数据表文件中按编号读取单条记录，找到时返回 {字段名数组, 字段值数组} */
    public static final Vector loadRecord(String path, String recordId) {
        Vector result = new Vector();
        try {
            // Layout: an unsigned byte field count; each name as a length byte plus UTF-8 bytes; a
            // short record count; a byte section count; per section a byte column and a short byte
            // length; the section bodies; one short length per record; then the record bodies.
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
            int fieldCount = dis.readUnsignedByte();
            String fieldNames[] = new String[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                int fnLen = dis.readUnsignedByte();
                byte fnBytes[] = new byte[fnLen];
                dis.readFully(fnBytes);
                fieldNames[i] = new String(fnBytes, "utf-8");
            }

            int recordCount = dis.readShort();
            int sectionCount;
            // A missing index is only reported; reading carries on.
            if ((sectionCount = dis.readByte()) <= 0) {
                System.out.println("该数据表缺少索引");
            }
            int sections[][] = new int[sectionCount][2];
            for (int i = 0; i < sectionCount; i++) {
                sections[i][0] = dis.readByte();
                sections[i][1] = dis.readShort();
            }

            boolean found = false;
            int flags[] = null;
            for (int i = 0; i < sectionCount; i++) {
                if (!found) {
                    if (flags == null) {
                        flags = new int[recordCount];
                    }
                    // Only the section for column 0 is searched; its entries are a 4-byte key and
                    // a 2-byte record number, 6 bytes each.
                    if (sections[i][0] == 0) {
                        for (int j = 0; j < recordCount; j++) {
                            if (!found) {
                                int key = dis.readInt();
                                int recNum = dis.readShort();
                                // recordId is parsed for each entry, and a non-numeric id throws
                                // NumberFormatException, which the IOException handler does not
                                // catch.
                                if (key == Integer.parseInt(recordId)) {
                                    // Only the first matching key is marked; later entries are
                                    // skipped 6 bytes at a time so the stream stays aligned.
                                    flags[recNum] = 1;
                                    found = true;
                                }
                            } else {
                                // 跳过一条索引项（4 字节键 + 2 字节序号）
                                dis.skip(6L);
                            }
                        }
                    } else {
                        dis.skip(sections[i][1]);
                    }
                } else {
                    dis.skip(sections[i][1]);
                }
            }

            int lengths[] = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                lengths[i] = dis.readShort();
            }

            // All lengths must be read before any body; bodies are then read or skipped in record
            // order.
            for (int i = 0; i < recordCount; i++) {
                if (flags[i] == 1) {
                    // On a hit the vector holds the field names at index 0 and the '@'-split
                    // values at index 1. When nothing matches, or on an IOException, it is empty.
                    result.addElement(fieldNames);
                    byte data[] = new byte[lengths[i]];
                    dis.readFully(data);
                    result.addElement(TextRenderer.split(new String(data, "utf-8"), '@'));
                    dis.close();
                    return result;
                }
                dis.skip(lengths[i]);
            }
            dis.close();
            return result;
        } catch (IOException e) {
            System.out.println("获取单个数据异常:getRecord_new:" + e.getMessage());
            e.printStackTrace();
            return result;
        }
    }

    /** 将 Vector 中指定位置的 String 或 Integer 元素转为字符串，出错时返回 null */
    public static final String vectorItemString(Vector v, int index) {
        try {
            // "java.lang.String" contains "String" after position 0, so the test is true for
            // String. Any other type is cast to Integer, and a ClassCastException, a bad index or
            // a null element returns null.
            if (v.elementAt(index).getClass().getName().indexOf("String") > 0) {
                return (String) v.elementAt(index);
            }
            return ((Integer) v.elementAt(index)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** 在屏幕中央绘制带边框的提示框及其文字 */
    public static final void drawMessageBox(Graphics g, String msg) {
        if (msg == null || "".equals(msg)) {
            return;
        }
        if (uiAtlas == null) {
            uiAtlas = ImageLoader.loadImage("ui1010");
        }
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
        }
        // Text starts 6 pixels inside the panel, and is centered instead when it is narrower than
        // textWidth.
        int textX = UiLayout.panelX + 6;
        int strW;
        if ((strW = font.stringWidth(msg)) < UiLayout.textWidth) {
            textX = UiLayout.panelX + (UiLayout.panelWidth / 2 - strW / 2);
        }
        // The message is wrapped in the markup that TextRenderer reads: this prefix, then a
        // closing '|'.
        StringBuffer buf = new StringBuffer("c:0xed290f|ds:");
        buf.append(msg);
        buf.append('|');
        int lineCount = TextRenderer.measureWrapped(g, buf.toString(), UiLayout.textWidth);
        int boxH;
        // The height is 14 pixels of padding plus one font height per wrapped line, with a floor
        // of cornerH+7. Example: 2 lines at fontHeight 16 give 46.
        if ((boxH = 14 + lineCount * fontHeight) < cornerH + 7) {
            boxH = cornerH + 7;
        }
        // The box is centered vertically on the screen, and the text block below is centered
        // inside it.
        int boxY = UiLayout.screenHeight / 2 - boxH / 2;
        drawPanel(g, uiAtlas, UiLayout.panelX, boxY, UiLayout.panelWidth, boxH, false);
        TextRenderer.drawText(g, buf.toString(), textX, boxY + boxH / 2 - lineCount * fontHeight / 2, UiLayout.textWidth);
        g.setColor(0, 0, 0);
    }

    /** 在指定 y 处绘制向左滚动的跑马灯文字，文字完全滚出时复位并返回 true */
    public static final boolean drawMarquee(Graphics g, StringBuffer text, int y) {
        if (text == null) {
            return true;
        }
        int bgColor = 0x99000000;
        String s;
        if ((s = text.toString()).equals("")) {
            return true;
        }
        Font fnt = g.getFont();
        int textH = fnt.getHeight();
        int textW = fnt.stringWidth(s);
        // The caller's clip is saved and restored after the text is drawn.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int screenW = UiLayout.screenWidth;
        // The bar is 25 pixels tall with a white outline; the background image fills the 23 pixels
        // inside it.
        int bottom = y + 25;
        g.setColor(0xFFFFFF);
        g.drawLine(0, y, screenW, y);
        g.drawLine(0, y, 0, bottom);
        g.drawLine(screenW, y, screenW, bottom);
        g.drawLine(0, bottom, screenW, bottom);
        if (marqueeBg == null) {
            // Built once at the current screen width and reused until clearImageCache drops it.
            marqueeBg = ImageLoader.createSolidImage(screenW - 2, 23, bgColor);
        }
        g.drawImage(marqueeBg, 1, y + 1, 20);
        g.setClip(5, y, UiLayout.screenWidth - 10, 25);
        g.setColor(255, 255, 255);
        // The text's top is placed so it is centered around y+12.
        g.drawString(s, scrollX, y + (12 - textH / 2), 20);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // The text moves 5 pixels per call, so its speed depends on how often this is called.
        // scrollX is one static field shared by every marquee.
        scrollX -= 5;
        // Resets once the right end of the text passes the left edge: with a 240-pixel screen and
        // 100-pixel text, the 68th call returns true.
        if (scrollX <= -textW) {
            scrollX = UiLayout.screenWidth;
            return true;
        }
        return false;
    }

    /** 在底部两侧绘制按钮图片及其文字 */
    public static final void drawButtons(Graphics g, int x, int y, int w, int leftBtnIdx, int rightBtnIdx) {
        // The button image and the font cache are both refreshed whenever buttonImage is empty,
        // for example after clearImageCache.
        if (buttonImage == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
            buttonImage = ImageLoader.loadImage("ui_button");
            buttonW = buttonImage.getWidth();
            buttonH = buttonImage.getHeight();
        }
        // The right button sits 3 pixels in from the right edge; an index of -1 hides that button.
        int rightX = x + w - buttonW - 3;
        if (leftBtnIdx != -1) {
            g.drawImage(buttonImage, x, y, 20);
            int strW = font.stringWidth(ResourcePaths.buttonLabels[leftBtnIdx]);
            // The label is centered inside the button image.
            g.drawString(ResourcePaths.buttonLabels[leftBtnIdx], x + buttonW / 2 - strW / 2, y + buttonH / 2 - fontHeight / 2, 20);
        }
        if (rightBtnIdx != -1) {
            g.drawImage(buttonImage, rightX, y, 20);
            int strW = font.stringWidth(ResourcePaths.buttonLabels[rightBtnIdx]);
            g.drawString(ResourcePaths.buttonLabels[rightBtnIdx], rightX + buttonW / 2 - strW / 2, y + buttonH / 2 - fontHeight / 2, 20);
        }
    }

    /** 关闭指定屏幕，重新激活上一个屏幕并清理图片缓存 */
    public static final void closeScreen(BaseScreen screen) {
        if (screen == null) {
            return;
        }
        // The previous screen is reactivated and shown before this screen is removed from its
        // scene.
        if (screen.previousScreen != null) {
            screen.previousScreen.active = true;
            screen.previousScreen.show();
        }
        if (screen instanceof OptionMenu) {
            screen.setOwner(null);
        }
        screen.currentSceneOrNew().removeWidget(screen);
        // Cached images are dropped here, so the next draw of any panel reloads them.
        clearImageCache();
    }

    /** 根据物品类型枚举值返回对应的配置表路径 */
    public static final String getTablePath(int type) {
        // Types 8 and any unknown value have no table and return null. The groupings match
        // createItem's, which createItemWithData relies on.
        String path = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                path = ResourcePaths.equipImagePath;
                break;
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
                path = ResourcePaths.drugImagePath;
                break;
            case 9:
                path = ResourcePaths.skillImagePath;
                break;
            case 13:
                path = ResourcePaths.hechengImagePath;
                break;
            case 14:
                path = ResourcePaths.qianghuaImagePath;
                break;
            case 8:
            default:
                break;
        }
        return path;
    }

    /** 只创建对象实例，不从配置表加载字段数据 */
    public static final BaseCanvas createItem(int type) {
        // Uses the same type groups as getTablePath; the new object's fields keep their defaults.
        BaseCanvas item = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                item = new Equipment();
                break;
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
                item = new ItemStats();
                break;
            case 9:
                item = new Effect();
                break;
            case 13:
                item = new ShopItem();
                break;
            case 14:
                item = new GemItem();
                break;
            case 8:
            default:
                break;
        }
        return item;
    }

    /** 根据类型和记录ID创建物品，加载配置表数据并设置字段值 */
    public static final BaseCanvas createItemWithData(int type, String refId) {
        BaseCanvas item = createItem(type);
        String tablePath;
        // Types without a table return null even if createItem could build an object.
        if ((tablePath = getTablePath(type)) == null) {
            return null;
        }
        if (item == null) {
            return null;
        }
        // When the record is not found, loadRecord returns an empty vector and the item comes back
        // with default fields.
        Vector data = loadRecord(tablePath, refId);
        if (data.size() > 0) {
            String fieldNames[] = (String[]) data.elementAt(0);
            String fieldValues[] = (String[]) data.elementAt(1);
            // Each field name is paired with the value at the same index and handed to setField.
            for (int i = 0; i < fieldNames.length; i++) {
                item.setField(fieldNames[i], fieldValues[i]);
            }
        }
        return item;
    }

    /** 计算两点之间距离的平方 */
    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        // Returns the squared distance with no square root, for comparing against a squared
        // radius.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /** 按指定百分比概率判定 */
    public static final boolean chance(int percent) {
        // The remainder is in -99..99 and abs maps it to 0..99, so percent 0 never passes and 100
        // always does.
        int r = Math.abs(random.nextInt() % 100);
        return r < percent;
    }

    /** 生成 min 到 max 之间的随机数（包含边界） */
    public static final int randomRange(int min, int max) {
        // Example: min 3 and max 5 give a remainder in 0..2 and so 3..5.
        return min + Math.abs(random.nextInt() % (max + 1 - min));
    }

    /** 根据过滤规则对记录列表进行筛选，返回匹配的记录集合 */
    public static final Vector filterRecords(String fieldNames[], String filterRules[][], Vector records) {
        // Rule layout: [0] field name, [2] operator, [3] value, [4] the column index written here,
        // [5] "1" for an OR rule; [1] is never read. The rules are changed in place.
        for (int i = 0; filterRules != null && i < filterRules.length; i++) {
            for (int j = 0; j < fieldNames.length; j++) {
                if (filterRules[i][0].equals(fieldNames[j])) {
                    filterRules[i][4] = j + "";
                    break;
                }
            }

        }

        // Per-record flags: 0 unmatched, 1 matched so far, 2 matched so far and by the current AND
        // rule.
        int matchFlags[] = new int[records.size()];
        for (int i = 0; i < filterRules.length; i++) {
            int filterValue = parseIntOr(filterRules[i][3], 0);
            boolean isOrCondition = filterRules[i][5].equals("1");
            int filterFieldIdx = parseIntOr(filterRules[i][4], -1);
            String operator = filterRules[i][2];
            for (int j = 0; j < records.size(); j++) {
                String record[] = (String[]) records.elementAt(j);
                int fieldVal;
                // Unparseable fields get this sentinel, and such records are left out of this rule
                // with their flags unchanged.
                if ((fieldVal = parseIntOr(record[filterFieldIdx], -15728639)) == -15728639) {
                    continue;
                }
                boolean matches = false;
                if (operator.equals("&")) {
                    // '&' needs every bit of the filter value set: 6 & 2 == 2 matches, 4 & 2 does
                    // not.
                    matches = (fieldVal & filterValue) == filterValue;
                } else if (operator.equals(">")) {
                    matches = fieldVal > filterValue;
                } else if (operator.equals("<")) {
                    matches = fieldVal < filterValue;
                } else if (operator.equals(">=")) {
                    matches = fieldVal >= filterValue;
                } else if (operator.equals("<=")) {
                    matches = fieldVal <= filterValue;
                } else {
                    // 未知运算符视为匹配
                    matches = !operator.equals("=") || fieldVal == filterValue;
                }
                if (matches) {
                    // The first rule seeds the flags, OR rules add records, and AND rules promote
                    // records already at 1 to 2.
                    if (i == 0) {
                        matchFlags[j] = 1;
                    } else if (isOrCondition) {
                        matchFlags[j] = 1;
                    } else if (matchFlags[j] == 1) {
                        matchFlags[j] = 2;
                    }
                }
            }

            // After an AND rule, records still at 1 failed it and drop to 0, while those at 2 go
            // back to 1. Example: A matches both rules and B only the first, so after the second
            // rule A is 2 and B is 1, then A becomes 1 and B 0.
            if (!isOrCondition && i > 0) {
                for (int j = 0; j < matchFlags.length; j++) {
                    if (matchFlags[j] == 1) {
                        matchFlags[j] = 0;
                    } else if (matchFlags[j] == 2) {
                        matchFlags[j] = 1;
                    }
                }

            }
        }

        Vector result = new Vector();
        for (int i = 0; i < matchFlags.length; i++) {
            if (matchFlags[i] == 1) {
                result.addElement(records.elementAt(i));
            }
        }

        return result;
    }

    /** 从游戏资源文件加载并筛选数据表记录 */
    public static final Vector loadTable(String path, String filterRules[][], int recordId) {
        if (path == null || path.equals("")) {
            return null;
        }
        try {
            int i;
            int j;
            // Same header as loadRecord, but counts and lengths are unsigned big-endian shorts and
            // field names are decoded with the platform default charset.
            DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream(path));
            int fieldCount = dataIn.read();
            String dbFieldNames[] = new String[fieldCount];
            for (i = 0; i < fieldCount; i++) {
                int len = dataIn.read();
                byte buf[] = new byte[len];
                dataIn.readFully(buf);
                dbFieldNames[i] = new String(buf);
            }

            for (i = 0; filterRules != null && i < filterRules.length; i++) {
                for (j = 0; j < dbFieldNames.length; j++) {
                    if (filterRules[i][0].equals(dbFieldNames[j])) {
                        filterRules[i][4] = j + "";
                        break;
                    }
                }

            }

            int indexCount;
            if ((indexCount = readUnsignedShort(dataIn)) <= 0) {
                System.out.println("该数据表缺少索引");
            }
            int sections[][] = new int[dataIn.read()][2];
            for (i = 0; i < sections.length; i++) {
                sections[i][0] = dataIn.read();
                sections[i][1] = readUnsignedShort(dataIn);
            }

            // [0] is the same 0/1/2 flag that filterRecords uses; [1] later holds the record's
            // body length.
            int dataOffset[][] = new int[indexCount][2];
            boolean firstFilter = true;
            byte sectionData[];
            for (i = 0; i < sections.length; i++) {
                // Each section is one column's index: sorted 6-byte entries of a 4-byte value and
                // a 2-byte record number. It is read whole even when no rule uses it.
                sectionData = new byte[sections[i][1]];
                dataIn.readFully(sectionData);
                for (j = 0; j < filterRules.length; j++) {
                    // A rule applies to the section whose column equals the index stored in its
                    // [4].
                    if (!filterRules[j][4].equals(sections[i][0] + "")) {
                        continue;
                    }
                    // Bitmask rules cannot use the sort order, so every entry is scanned.
                    if (filterRules[j][2].equals("&")) {
                        int filterVal = parseIntOr(filterRules[j][3], 0);
                        for (int k = 0; k < indexCount; k++) {
                            int val = bytesToInt(sectionData[k * 6], sectionData[k * 6 + 1], sectionData[k * 6 + 2], sectionData[k * 6 + 3]);
                            if ((val & filterVal) == filterVal) {
                                int offset = bytesToShort(sectionData[k * 6 + 4], sectionData[k * 6 + 5]);
                                if (firstFilter) {
                                    dataOffset[offset][0] = 1;
                                } else if (filterRules[j][5].equals("1")) {
                                    dataOffset[offset][0] = 1;
                                } else if (dataOffset[offset][0] == 1) {
                                    dataOffset[offset][0] = 2;
                                }
                            }
                        }

                        if (!firstFilter && !filterRules[j][5].equals("1")) {
                            for (int k = 0; k < dataOffset.length; k++) {
                                if (dataOffset[k][0] == 1) {
                                    dataOffset[k][0] = 0;
                                } else if (dataOffset[k][0] == 2) {
                                    dataOffset[k][0] = 1;
                                }
                            }

                        }
                        firstFilter = false;
                        continue;
                    }
                    int searchResult[];
                    // Other operators use a binary search over the sorted entries. A rule with no
                    // matching entries is skipped entirely, so it neither adds nor removes
                    // records.
                    if ((searchResult = binarySearchRange(sectionData, parseIntOr(filterRules[j][3], -1), filterRules[j][2])) == null) {
                        continue;
                    }
                    // The first rule that takes effect seeds the flags directly.
                    if (firstFilter) {
                        for (int k = searchResult[0]; k <= searchResult[1]; k++) {
                            int offset = bytesToShort(sectionData[k * 6 + 4], sectionData[k * 6 + 5]);
                            dataOffset[offset][0] = 1;
                        }

                        firstFilter = false;
                        continue;
                    }
                    // OR rules set matches to 1; AND rules promote survivors to 2, and the pass
                    // below collapses them.
                    for (int k = searchResult[0]; k <= searchResult[1]; k++) {
                        int offset = bytesToShort(sectionData[k * 6 + 4], sectionData[k * 6 + 5]);
                        if (filterRules[j][5].equals("1")) {
                            dataOffset[offset][0] = 1;
                        } else if (dataOffset[offset][0] == 1) {
                            dataOffset[offset][0] = 2;
                        }
                    }

                    if (!filterRules[j][5].equals("1")) {
                        for (int k = 0; k < dataOffset.length; k++) {
                            if (dataOffset[k][0] == 1) {
                                dataOffset[k][0] = 0;
                            } else if (dataOffset[k][0] == 2) {
                                dataOffset[k][0] = 1;
                            }
                        }

                    }
                }

            }

            // Lengths are read only after every section has been consumed.
            for (i = 0; i < dataOffset.length; i++) {
                dataOffset[i][1] = readUnsignedShort(dataIn);
            }

            Vector result = new Vector();
            // Element 0 is the field names; each later element is one matching row, in record
            // order.
            result.addElement(dbFieldNames);
            for (i = 0; i < dataOffset.length; i++) {
                if (dataOffset[i][0] == 1) {
                    byte recordData[] = new byte[dataOffset[i][1]];
                    dataIn.readFully(recordData);
                    String rowData[] = TextRenderer.split(new String(recordData, "utf-8"), '@');
                    result.addElement(rowData);
                } else {
                    dataIn.skip(dataOffset[i][1]);
                }
            }

            dataIn.close();
            return result;
        } catch (Exception e) {
            // Any exception is printed and the method returns null.
            System.out.println("..........." + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /** 从输入流读取无符号短整型（大端序，两个字节） */
    public static final int readUnsignedShort(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();

        // If either read returns -1 the OR is negative and EOFException is thrown. Example: bytes
        // 0x01 0x02 give 258.
        if ((b0 | b1) < 0) {
            throw new EOFException();
        }
        return (b0 & 0xFF) << 8 | (b1 & 0xFF) << 0;
    }

    /** 将两个字节（高在前、低在后）转为无符号短整型 */
    public static final int bytesToShort(byte b0, byte b1) {
        // The result is never negative: 0xFF, 0x00 gives 65280.
        return (b0 & 0xFF) << 8 | (b1 & 0xFF) << 0;
    }

    /** 将四个字节（高在前、低在后）转为 32 位整型 */
    public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // The result is signed, so a first byte of 0x80 or more gives a negative value.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 0;
    }

    /** 在有序记录字节数组中用二分查找定位满足条件的区间，返回 {startIdx, endIdx} 或 null */
    private static final int[] binarySearchRange(byte data[], int searchValue, String ops) {
        // The data holds 6-byte entries sorted ascending by their 4-byte value; last is the index
        // of the final entry.
        int last = (data.length / 6) - 1;
        int low = 0;
        int high = last;
        int mid = 0;
        int midValue = 0;
        // i always equals low. The loop ends on a hit or when low passes high; on a miss, low is
        // the first entry above the value and high the last entry below it.
        for (int i = low; i <= high; i = low) {
            mid = (i + high) / 2;
            midValue = bytesToInt(data[mid * 6], data[mid * 6 + 1],
                    data[mid * 6 + 2], data[mid * 6 + 3]);
            if (searchValue == midValue) {
                break;
            }
            if (searchValue > midValue) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        int bounds[] = {0, last};
        if (searchValue != midValue) {
            // On a miss, any operator containing '>' takes low to the end, one containing '<'
            // takes the start to high, and "=" returns null. Example: searching 4 in [1,3,3,5]
            // with ">=" gives {3,3}.
            if (ops.indexOf(">") >= 0) {
                if (low > last) {
                    return null;
                }
                bounds[0] = low;
            } else if (ops.indexOf("<") >= 0) {
                if (high < 0) {
                    return null;
                }
                bounds[1] = high;
            } else {
                return null;
            }
        } else {
            int oldBound;
            bounds[0] = mid;
            bounds[1] = mid;
            // On a hit the range grows both ways to cover the whole run of equal values.
            for (int i = mid - 1; i >= 0
                    && (oldBound = bytesToInt(data[i * 6], data[i * 6 + 1], data[i * 6 + 2], data[i * 6 + 3])) == searchValue; i--) {
                bounds[0] = i;
            }

            for (int i = mid + 1; i <= last
                    && (oldBound = bytesToInt(data[i * 6], data[i * 6 + 1], data[i * 6 + 2], data[i * 6 + 3])) == searchValue; i++) {
                bounds[1] = i;
            }

            // Example with [1,3,3,5] and 3: the run is {1,2}; "=" returns it, ">" gives {3,3}, "<"
            // gives {0,0}, ">=" gives {1,3}, "<=" gives {0,2}.
            if (ops.equals("=")) {
                return bounds;
            }
            if (ops.equals(">=")) {
                bounds[1] = last;
            } else if (ops.equals(">")) {
                if (bounds[1] == last) {
                    return null;
                }
                bounds[0] = bounds[1] + 1;
                bounds[1] = last;
            } else if (ops.equals("<=")) {
                bounds[0] = 0;
            } else if (ops.equals("<")) {
                if (bounds[0] == 0) {
                    return null;
                }
                bounds[1] = bounds[0] - 1;
                bounds[0] = 0;
            }
        }
        return bounds;
    }

    /** 构建充值提示文本，包含信息费和客服电话 */
    public static final String buildPromoText(int feePerItem) {
        // The fee is inserted into fixed "ds:" markup segments, each ending in '|', the same
        // format that drawMessageBox hands to TextRenderer.
        return "ds:您将选择使用有示例服务商提供的全能助理业务,信息费" + feePerItem
                + "元/条,继续点播开始享受服务,返回则不扣费.|ds:br客服电话:|ds:br400-555-0100|";
    }

    /** 从套装数据表中查找与装备编号匹配的记录，并将其字段填入 Equipment 对象 */
    public static final Equipment loadSuitInto(Equipment eq) {
        String fieldNames[];
        if (eq == null) {
            return null;
        }
        try {
            // Reads the suit table with the same layout as loadRecord, matching column 0's index
            // keys against eq.suitId.
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.suitImagePath));
            int fieldCount = dis.readUnsignedByte();
            fieldNames = new String[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                int fnLen = dis.readUnsignedByte();
                byte fnBytes[] = new byte[fnLen];
                dis.readFully(fnBytes);
                fieldNames[i] = new String(fnBytes, "utf-8");
            }

            int recordCount = dis.readShort();
            int sections[][] = new int[dis.readByte()][2];
            for (int i = 0; i < sections.length; i++) {
                sections[i][0] = dis.readByte();
                sections[i][1] = dis.readShort();
            }

            int flags[] = new int[recordCount];
            for (int i = 0; i < sections.length; i++) {
                if (sections[i][0] == 0) {
                    // Unlike loadRecord, every index entry is read and every match is marked, but
                    // only the first marked body is applied below.
                    for (int j = 0; j < recordCount; j++) {
                        int suitId = dis.readInt();
                        int recNum = dis.readShort();
                        if (eq.suitId == suitId) {
                            flags[recNum] = 1;
                        }
                    }

                } else {
                    dis.skip(sections[i][1]);
                }
            }

            String fieldValues[];
            int offsets[] = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                offsets[i] = dis.readShort();
            }

            for (int i = 0; i < recordCount; i++) {
                if (flags[i] == 1) {
                    byte data[] = new byte[offsets[i]];
                    dis.readFully(data);
                    fieldValues = TextRenderer.split(new String(data, "utf-8"), '@');
                    // Values are assigned to fields by position after splitting the body on '@'.
                    for (int j = 0; j < fieldCount; j++) {
                        eq.setField(fieldNames[j], fieldValues[j]);
                    }

                    dis.close();
                    return eq;
                }
                dis.skip(offsets[i]);
            }

            // When no record matches, eq is returned unchanged.
            dis.close();
            return eq;
        } catch (IOException e) {
            System.out.println("获取套装数据异常:getSuitItem:" + e.getMessage());
            e.printStackTrace();
        }
        return eq;
    }

    /** 反转 Vector 中元素的顺序 */
    public static final Vector reverseVector(Vector v) {
        // Returns a new vector and leaves the input as it was; the elements themselves are shared.
        Vector result = new Vector();
        if (v == null || v.size() == 0) {
            return result;
        }
        int size = v.size();
        for (int i = size - 1; i >= 0; i--) {
            result.addElement(v.elementAt(i));
        }

        return result;
    }

    /** 在游戏面板上绘制水平平铺的标题栏和居中标题文本 */
    public static final void drawTitle(Graphics g, int titleY, int panelWidth, String title) {
        if (title == null || title.equals("")) {
            return;
        }
        if (titleBar == null) {
            // The title bar image is loaded on first use and dropped by clearImageCache.
            titleBar = ImageLoader.loadImage("ui1022");
        }
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
        }
        // The bar is centered on the screen from panelWidth alone and drawn one pixel above
        // titleY.
        int startX = UiLayout.screenWidth / 2 - panelWidth / 2;
        drawHorizontalTiled(g, startX, titleY - 1, panelWidth, titleBar);
        int textW = font.stringWidth(title);
        // The title is centered horizontally on the screen and vertically within the bar.
        g.drawString(title, UiLayout.screenWidth / 2 - textW / 2, titleY + (titleBar.getHeight() / 2 - fontHeight / 2), 20);
    }

    /** 将 src 的元素逐个复制到 dst */
    public static final void copyArray(int[] src, int[] dst) {
        // dst must be at least as long as src, or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
    }

    /** 释放缓存的界面图片 */
    public static final void clearImageCache() {
        // Only the images are cleared; the font and size fields keep their values, and the images
        // reload on the next draw.
        marqueeBg = null;
        uiAtlas = null;
        titleBar = null;
        uiAtlas = null;
        buttonImage = null;
        bgImage = null;
    }

    /** 水平平铺图片到指定区域（使用左右边缘裁剪 + 中间平铺） */
    public static final void drawHorizontalTiled(Graphics g, int startX, int y, int totalWidth, Image img) {
        if (img == null) {
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The image is two frames side by side: frame 0 is the left cap and frame 1 the fill.
        int halfW = img.getWidth() / 2;
        int imgH = img.getHeight();

        int totalW = totalWidth;
        // With totalWidth 200 and halfW 20, 11 fill frames start at startX+20, and the clip stops
        // them before the right cap.
        int fillCount = totalWidth / halfW + 1;
        ImageLoader.drawClippedFrame(g, img, startX, y, 2, 1, 0, 0);
        g.setClip(startX, y, totalW - halfW, imgH);
        for (int i = 0; i < fillCount; i++) {
            ImageLoader.drawClippedFrame(g, img, startX + (i + 1) * halfW, y, 2, 1, 1, 0);
        }

        // The caller's clip is restored before the right cap is drawn. Transform 2 is
        // Sprite.TRANS_MIRROR, so the whole image is flipped to form the right end.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.drawRegion(img, 0, 0, 2 * halfW, imgH, 2, startX + totalW - 2 * halfW, y, 20);
    }

    /** 复位图形裁剪区域到屏幕全屏 */
    public static final void resetClip(Graphics g) {
        // This is the same full-screen clip that most helpers here leave behind.
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
    }
}
