/*
 * Plays frame animations from one LevelData table and one image. loadSheet decodes the table from
 * bytes. The constructor precomputes the union of all attack boxes. setAction, nextFrame and
 * setFrame step through one action's frame list. draw builds each frame from image modules placed
 * relative to the foot point. overlaps and touches test attack boxes against another sprite's body
 * box, and the frame flag bits report damage, shake and flash.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧动画播放器：一张图片 + 一份动画表(LevelData)，以脚底点定位。
 */
public final class Sprite {

    public LevelData sheet;
    public Image image;
    // 脚底点(地图坐标)
    public int posX;
    public int posY;
    // 离地高度，绘制时 y = posY - footHeight
    public int footHeight;
    public boolean visible = true;
    // 当前动作序列内的帧下标
    public int currentFrame;
    // 当前动作已播完的循环次数
    public int loopCount;
    // 当前动作的下标
    private int action;
    // 所有攻击框的并集(攻击范围)
    private int reachX;
    /**
     * reachW stays 0 while no attack box has been merged.
     */
    private int reachY;
    private int reachW;
    private int reachH;

    /**
     * 读取动画表 /res/<name>.png，cache为true时存入(或取自)资源缓存。
     */
    public static LevelData loadSheet(String name, boolean cache) {
        if (cache) {
            // The cache is keyed by name and stores only sheets that parsed, so a failed load is
            // tried again on the next call.
            LevelData cached = (LevelData) ResourceCache.getInstance().get(name);
            if (cached != null) {
                return cached;
            }
        }
        byte[] data = ResourceLoader.getInstance().loadBytes(0, name);
        if (data == null) {
            return null;
        }
        LevelData sheet = new LevelData();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Big-endian layout: version, width, height, then a module count with four shorts per
            // module, read by draw as source x, y, width and height.
            sheet.version = (short) in.readUnsignedShort();
            sheet.width = in.readShort();
            sheet.height = in.readShort();
            int modules = in.readUnsignedShort();
            sheet.modules = new short[modules][4];
            for (int m = 0; m < modules; m++) {
                for (int k = 0; k < 4; k++) {
                    sheet.modules[m][k] = in.readShort();
                }
            }
            int frames = in.readUnsignedShort();
            sheet.frameFlags = new byte[frames];
            sheet.frameBoxes = new short[frames][8];
            sheet.framePieces = new short[frames][];
            for (int f = 0; f < frames; f++) {
                // Per frame: a flag byte, eight box shorts (0-3 body box, 4-7 attack box), then a
                // byte piece count with four shorts per piece.
                sheet.frameFlags[f] = (byte) in.readUnsignedByte();
                for (int k = 0; k < 8; k++) {
                    sheet.frameBoxes[f][k] = in.readShort();
                }
                int pieces = in.readUnsignedByte();
                sheet.framePieces[f] = new short[pieces * 4];
                for (int k = 0; k < pieces * 4; k++) {
                    sheet.framePieces[f][k] = in.readShort();
                }
            }
            int actions = in.readUnsignedShort();
            sheet.actionIds = new short[actions];
            sheet.actionFrames = new short[actions][];
            for (int a = 0; a < actions; a++) {
                // Per action: its id, a byte frame count, then unsigned indices into the frame
                // tables.
                sheet.actionIds[a] = in.readShort();
                int n = in.readUnsignedByte();
                sheet.actionFrames[a] = new short[n];
                for (int k = 0; k < n; k++) {
                    sheet.actionFrames[a][k] = (short) in.readUnsignedShort();
                }
            }
            in.close();
        } catch (Exception e) {
            Log.warn("sprite sheet error:" + name);
            return null;
        }
        if (cache) {
            ResourceCache.getInstance().put(name, sheet);
        }
        return sheet;
    }

    public Sprite(LevelData sheet, Image image) {
        this.sheet = sheet;
        this.image = image;
        // 攻击范围 = 所有帧攻击框的并集
        for (int f = 0; sheet != null && f < sheet.frameBoxes.length; f++) {
            short[] box = sheet.frameBoxes[f];
            // Frames whose attack width or height is zero or negative add nothing to the union.
            if (box[6] <= 0 || box[7] <= 0) {
                continue;
            }
            // Worked case: boxes (0,0,10,10) and (5,-5,10,10) give right 15 and bottom 10 with x 0
            // and y -5, so the union is (0,-5,15,15).
            if (reachW == 0) {
                reachX = box[4];
                reachY = box[5];
                reachW = box[6];
                reachH = box[7];
            } else {
                int right = Math.max(reachX + reachW, box[4] + box[6]);
                int bottom = Math.max(reachY + reachH, box[5] + box[7]);
                reachX = Math.min(reachX, box[4]);
                reachY = Math.min(reachY, box[5]);
                reachW = right - reachX;
                reachH = bottom - reachY;
            }
        }
    }

    /**
     * 选择动作id对应的动作，从第0帧播放；未知id保持当前动作。
     */
    public void setAction(int id) {
        // Linear search by id; an unknown id returns without touching frame or loop count.
        for (int a = 0; sheet != null && a < sheet.actionIds.length; a++) {
            if (sheet.actionIds[a] == id) {
                action = a;
                currentFrame = 0;
                loopCount = 0;
                return;
            }
        }
    }

    public int getAction() {
        if (sheet == null || sheet.actionIds.length == 0) {
            return -1;
        }
        return sheet.actionIds[action];
    }

    public void setFrame(int i) {
        int total = getTotal();
        // Clamps into range; for an empty action total-1 is -1, which the next check raises to 0.
        if (i >= total) {
            i = total - 1;
        }
        if (i < 0) {
            i = 0;
        }
        currentFrame = i;
    }

    public void nextFrame() {
        currentFrame++;
        // Wraps to frame 0 and counts a loop; with zero frames, every call wraps and adds to
        // loopCount.
        if (currentFrame >= getTotal()) {
            currentFrame = 0;
            loopCount++;
        }
    }

    // 当前动作的帧数
    public int getTotal() {
        if (sheet == null || sheet.actionFrames.length == 0) {
            return 0;
        }
        return sheet.actionFrames[action].length;
    }

    // 动画表的帧数
    public int getFrameCount() {
        if (sheet == null) {
            return 0;
        }
        return sheet.frameFlags.length;
    }

    public int getWidth() {
        return sheet == null ? 0 : sheet.width;
    }

    public int getHeight() {
        return sheet == null ? 0 : sheet.height;
    }

    // 当前帧在动画表中的下标，没有则-1
    private int frameIndex() {
        if (sheet == null || sheet.actionFrames.length == 0) {
            return -1;
        }
        // 脚本线程可能同时切换动作，先取出序列
        short[] seq = sheet.actionFrames[action];
        int i = currentFrame;
        // An out-of-range frame, such as one left over from a longer action, yields -1 so callers
        // draw and hit nothing.
        if (i < 0 || i >= seq.length) {
            return -1;
        }
        return seq[i];
    }

    public void draw(Graphics g, int camX, int camY) {
        int f = frameIndex();
        if (f < 0 || image == null) {
            return;
        }
        short[] pieces = sheet.framePieces[f];
        int baseX = posX - camX;
        // footHeight raises the image above the foot point, and the camera offsets turn map
        // coordinates into screen ones.
        int baseY = posY - footHeight - camY;
        // Each piece is a module index, an x and y offset from the foot point, and the drawRegion
        // transform; a partial piece at the end is ignored.
        for (int p = 0; p + 3 < pieces.length; p += 4) {
            short[] m = sheet.modules[pieces[p]];
            g.drawRegion(image, m[0], m[1], m[2], m[3], pieces[p + 3], baseX + pieces[p + 1],
                    baseY + pieces[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 以屏幕y=splitY分两次绘制：back为true画其上方部分(身体之前)，否则画下方部分(身体之后)。
     */
    public void draw(Graphics g, int camX, int camY, boolean split, boolean back, int splitY) {
        if (!split) {
            draw(g, camX, camY);
            return;
        }
        // clipRect narrows the current clip, which is put back afterwards so later drawing is
        // unaffected.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (back) {
            // Keeps the rows from the clip top down to splitY; when splitY is at or above the clip
            // top the height is not positive and nothing is drawn.
            g.clipRect(cx, cy, cw, splitY - cy);
        } else {
            // Keeps the rows from splitY down to the clip bottom.
            g.clipRect(cx, splitY, cw, cy + ch - splitY);
        }
        draw(g, camX, camY);
        g.setClip(cx, cy, cw, ch);
    }

    // a当前帧的攻击框与b当前帧的身体框是否相交
    public static boolean overlaps(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        int fa = a.frameIndex();
        int fb = b.frameIndex();
        if (fa < 0 || fb < 0) {
            return false;
        }
        // a's attack box and b's body box, each offset by its own sprite's foot point.
        short[] atk = a.sheet.frameBoxes[fa];
        short[] body = b.sheet.frameBoxes[fb];
        return boxesHit(a.posX + atk[4], a.posY + atk[5], atk[6], atk[7],
                b.posX + body[0], b.posY + body[1], body[2], body[3]);
    }

    // a的攻击范围与b当前帧的身体框是否相交
    public static boolean touches(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        int fb = b.frameIndex();
        if (fb < 0) {
            return false;
        }
        short[] body = b.sheet.frameBoxes[fb];
        // Uses the precomputed union whatever frame a shows; b still needs a valid current frame.
        return boxesHit(a.posX + a.reachX, a.posY + a.reachY, a.reachW, a.reachH,
                b.posX + body[0], b.posY + body[1], body[2], body[3]);
    }

    private static boolean boxesHit(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        // Comparisons are strict, so boxes that only share an edge, such as x1=0 with w1=10
        // against x2=10, do not hit.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    private boolean hasFlag(int bit) {
        int f = frameIndex();
        // Returns false when there is no current frame.
        return f >= 0 && (sheet.frameFlags[f] & bit) != 0;
    }

    // 当前帧触发屏幕效果8
    public boolean shakesScreen() {
        return hasFlag(2);
    }

    // 当前帧触发屏幕效果5
    public boolean flashesScreen() {
        return hasFlag(4);
    }

    // 当前帧造成伤害
    public boolean dealsDamage() {
        return hasFlag(1);
    }

    // 换色后重新载入图片
    public void reloadImage(String url, int palette) {
        Image hued = HueImageLoader.loadHued(url, palette);
        // If the hued load returns null, the current image is kept.
        if (hued != null) {
            image = hued;
        }
    }
}
