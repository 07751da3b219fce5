/*
 * Holds the game's screen geometry, device capability flags and fixed content tables as shared
 * static state. layoutScreen derives every frame, title-bar, text and panel value from
 * screenWidth, screenHeight and the default font height, so those two sizes must be assigned
 * before it runs. The color, story, map-point and name tables are constants read by index, and
 * mapNames lines up with mapPoints entry by entry.
 */
package app.game;

import javax.microedition.lcdui.Font;

// 界面布局与配置
public final class UiLayout {

    // 屏幕尺寸
    public static int screenWidth;
    public static int screenHeight;

    // 标准面板(整个屏幕)
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;

    // 标题栏高度
    public static int titleBarHeight;

    // 说明文字的换行宽度
    public static int textX;

    // 说明文字滚动的起始y
    public static int textY;

    // 消息框
    public static int panelX;
    public static int panelWidth;
    public static int textWidth;

    // 支持触屏
    public static boolean pointerSupported;

    // 支持按键重复
    public static boolean keyRepeatSupported;

    // 支持短信
    public static boolean effectsOn;

    // 装备品质颜色: 普通, 铃星, 地劫, 天刑, 神器
    public static int[] colors = { 0xffffff, 0x33ff33, 0x3399ff, 0xcc66ff, 0xff9900 };

    // 剧情文字, 每张图一段
    public static String[] storyTexts = {
            "上古之时, 妖魔作乱, 人间生灵涂炭.",
            "山村少年自幼习武, 一日妖兽袭村, 亲人下落不明.|ds:br他拾起父亲留下的宝剑.",
            "为寻亲人, 少年踏上了斩妖除魔的旅途." };

    // 世界地图上的地点 {地图id, x, y}
    public static int[][] mapPoints = { { 1, 60, 200 }, { 2, 160, 100 } };

    // 地点名称, 与mapPoints对应
    public static String[] mapNames = { "青石村", "落霞山" };

    // 主角默认名字
    public static String defaultHeroName = "少侠";

    // 关于我们
    public static String aboutText = "ds:游戏名称:斩妖录|ds:br版本:1.0.0|ds:br适用机型:240x320|ds:br客服电话:|ds:br400-000-0000|";

    // 根据屏幕尺寸计算布局
    public static void layoutScreen() {
        // Worked example on a 240x320 screen with a 16-pixel default font: the frame is
        // 0,0,240,320, titleBarHeight 23, textX 200, textY 289, panelWidth 200, panelX 20 and
        // textWidth 188.
        int fontHeight = Font.getDefaultFont().getHeight();
        frameWidth = screenWidth;
        frameHeight = screenHeight;
        frameX = (screenWidth - frameWidth) / 2;
        frameY = (screenHeight - frameHeight) / 2;
        titleBarHeight = fontHeight + 7;
        textX = frameWidth - 40;
        textY = frameY + frameHeight - 15 - fontHeight;
        panelWidth = screenWidth - 40;
        panelX = (screenWidth - panelWidth) / 2;
        textWidth = panelWidth - 12;
    }
}
