/*
 * Draws marked-up text with wrapping by character, or only counts the lines it would need.
 * drawText and measureWrapped share render, switched by a draw flag, so for the same font and
 * width the measured count matches what is drawn. TagParser splits the markup into tags: tagValue
 * is the text and tagName, when present, is a hex colour. split and toText are separate string
 * helpers.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字工具：按宽度自动换行绘制带格式的文字（ds:文字| c:0xRRGGBB| br换行），拆分字符串。
 */
public final class TextRenderer {

    // 绘制带格式的文字, 返回所用的行数
    public static int drawText(Graphics g, String markup, int x, int y, int width) {
        return render(g, markup, x, y, width, true);
    }

    // 只计算带格式的文字所需的行数, 不绘制
    public static int measureWrapped(Graphics g, String markup, int width) {
        return render(g, markup, 0, 0, width, false);
    }

    /**
     * The result is 0 when no character was placed, otherwise the index of the last line plus one.
     */
    private static int render(Graphics g, String markup, int x, int y, int width, boolean draw) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        // The colour at entry is the default for tags without a name, and it is restored at the
        // end.
        int color = g.getColor();
        Vector tags = TagParser.parseTags(markup);
        int line = 0;
        int cx = x;
        boolean empty = true;
        for (int i = 0; i < tags.size(); i++) {
            TagParser tag = (TagParser) tags.elementAt(i);
            String text = tag.tagValue;
            if (text == null) {
                continue;
            }
            // br开头另起一行, 还没有文字时忽略
            if (text.startsWith("br")) {
                text = text.substring(2);
                if (!empty) {
                    line++;
                    cx = x;
                }
            }
            if (draw) {
                // A tag without a colour falls back to the entry colour, not the previous tag's
                // colour.
                g.setColor(tag.tagName != null ? parseColor(tag.tagName, color) : color);
            }
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                int w = font.charWidth(ch);
                // 按字换行
                if (cx + w > x + width && cx > x) {
                    line++;
                    cx = x;
                }
                if (draw) {
                    // Lines are stacked at the font height below y.
                    g.drawChar(ch, cx, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                cx += w;
                empty = false;
            }
        }
        if (draw) {
            g.setColor(color);
        }
        return empty ? 0 : line + 1;
    }

    // "0xRRGGBB" 转为颜色值
    private static int parseColor(String s, int def) {
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                s = s.substring(2);
            }
            // After an optional 0x prefix, "FF0000" parses as red, and bad text returns def.
            return Integer.parseInt(s, 16);
        } catch (Exception e) {
            return def;
        }
    }

    // 按分隔符拆分, 保留空字段(包括末尾的)
    public static String[] split(String s, char delim) {
        // Empty or null input gives no fields at all, not one empty field.
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        // For example, "a,,b," yields "a", "", "b" and then "" from the final substring.
        while ((end = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // 字节转为文字(UTF-8)
    public static String toText(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is unsupported, the bytes are decoded with the platform default charset.
            return new String(b);
        }
    }
}
