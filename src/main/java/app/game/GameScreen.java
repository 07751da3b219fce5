/*
 * The main play scene: it owns the map, the hero, the camera and the HUD, and it routes input by
 * mode. startGame creates the hero and either begins at the first map or reads a save (game
 * record, task, opened boxes, then the map and its sprite data). saveGame writes the same game
 * fields in the same order. changeWorld queues a map change, which paint carries out through
 * stepChange with an optional fade. Otherwise paint updates the world only while no widget is open
 * and mode is outside 3–6. Script calls set the box state, and closing a box dispatches a
 * version-1 reply that carries the old mode.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

/**
 * 游戏主场景：地图、主角、HUD、对话框、游戏菜单和存档。
 * mode: 0 载入 1 游戏 2 切换地图 3 CG 4 剧情对话 5 消息框 6 结束 7 帮助
 */
public final class GameScreen extends Scene implements ButtonListener {
    /**
     * Set by the constructor; the static spawn methods reach the map through it.
     */
    public static GameScreen instance;
    // 主角
    public static BattleScreen battle;
    public static Camera camera;
    // 连击数字
    public static Actor comboDisplay;

    // 第一张地图及新游戏主角的出生点
    public static final int FIRST_MAP = 1;
    public static final int START_X = 80;
    public static final int START_Y = 200;
    public static final String[] MENU_LABELS = { "人物", "背包", "装备", "技能", "任务", "商店", "商城", "地图", "烤肉", "存档", "设置", "退出" };
    public static final String HELP_TEXT = "键盘2/4/8/6为方向键，1/3/7/9为技能快捷键,0键可打开世界地图.";
    /**
     * Static, so it keeps counting across games; spawn also skips ids already on the map.
     */
    private static int nextMonsterId = 1000;

    public GameMap gameMap;
    public int mode;
    // 消息框"确定"后的动作: 2 打开人物(法宝)界面
    public int pendingAction;
    public int overlayColor = -1;
    public boolean stageCleared;
    public boolean monstersPaused;
    public boolean drawHp = true;
    // 剧情消息的位置: 0 下方 1 上方
    public int messageType;
    public int mapId;
    public int fmapId = FIRST_MAP;
    public int fmapX;
    public int fmapY;
    public int[] fmapData;
    public ParamStore variables = new ParamStore();
    /**
     * Queued ScreenTransition effects; drawTransitions walks the vector backwards so it can remove
     * finished ones inside the loop.
     */
    public Vector transitions = new Vector();
    // 滚动提示文字
    public StringBuffer marqueeText = new StringBuffer();
    // 伤害数字、死亡文字、升级特效的原型
    public TimedSprite damageLayer;
    public TimedSprite textLayer;
    public TimedSprite effectLayer;
    // 当前任务
    public Item task = new Item();
    // HUD上显示的被击目标
    public Npc target;
    /**
     * The HUD shows target only within 3000 ms of this time.
     */
    public long targetTime;

    // 对话框内容
    private String boxTitle;
    private String boxText = "";
    private Image boxHead;
    private int boxParam;
    /**
     * Characters of boxText shown so far; drawTalk adds revealSpeed each frame and may go past the
     * length.
     */
    private int revealChars;
    private int revealSpeed;
    /**
     * When set, closing the box dispatches a version-1 message with the old mode.
     */
    private boolean boxReply;
    /**
     * True only for the showDialog(icon, …) box, which draws as a message box, honours
     * pendingAction and is not closed by a plain tap.
     */
    private boolean notice;
    // 按下触屏时的模式: 按下打开的对话框不被同一次抬起关掉
    private int pressMode;
    private Image cgImage;
    private String verseText;
    /**
     * Wall-clock time at which verseText is cleared.
     */
    private long verseEnd;
    // 待切换的地图
    private int nextMap, nextX, nextY, nextDir, nextFade, changeStep;
    /**
     * The last pause state, so focus is toggled only when the state changes.
     */
    private boolean paused;
    private OptionMenu menu;
    /**
     * The pending death prompt; paint acts on its confirmed flag once it is no longer in widgets.
     */
    private Dialog reviveDialog;
    private Image heroHead, targetHead, panelImage;
    /**
     * Name of the loaded target portrait, so a new image is loaded only when the name changes.
     */
    private String targetHeadName;
    private Font smallFont;
    private int fontHeight;

    public GameScreen() {
        instance = this;
        camera = new Camera();
        gameMap = new GameMap();
        // Only the death-text layer also gets maxSteps 15 and accum 2.
        damageLayer = createLayer("num_", 2, 0);
        textLayer = createLayer("die_", 2, 0);
        textLayer.maxSteps = 15;
        textLayer.accum = 2;
        effectLayer = createLayer("levelup_", 0, 1);
        comboDisplay = new Actor();
        comboDisplay.setProperty("afile", "combo_");
        comboDisplay.layout();
        // Hidden at first; drawHud draws the combo only while comboDisplay is visible.
        comboDisplay.setVisible(false);
    }

    private static TimedSprite createLayer(String file, int mode, int count) {
        TimedSprite s = new TimedSprite();
        s.setProperty("afile", file);
        s.layout();
        s.mode = mode;
        s.maxCount = count;
        return s;
    }

    // ---------------- 开始、存档、切换地图 ----------------

    public void startGame(boolean forceNew) {
        RecordStoreManager.open();
        EventBus.clear();
        // 上一局吃的增益丹(静态计时)不带进这一局；继续游戏时 load() 读回存档里的
        for (int i = 0; i < BattleScreen.buffExpiry.length; i++) {
            BattleScreen.buffExpiry[i] = -1L;
        }
        // A forced new game skips the saved record; a null load means there is no save, and both
        // take the new-game path.
        byte[] game = forceNew ? null : RecordStoreManager.load(ResourcePaths.gameDir);
        battle = new BattleScreen();
        if (game == null) {
            battle.setProperty("afile", "hero_");
            battle.initDefaults();
            task = new Item();
            fmapId = FIRST_MAP;
            // changeWorld loads the map at once only while mode is 0; in any other mode it queues
            // a change for paint instead.
            changeWorld(FIRST_MAP, START_X, START_Y, 1, 0);
            return;
        }
        // The hero fills itself from its own record, apart from the game record parsed below.
        battle.load();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(game));
            // Fields are read in exactly the order saveGame writes them; a change to either side
            // needs the same change to the other.
            mapId = in.readInt();
            fmapId = in.readInt();
            fmapX = in.readInt();
            fmapY = in.readInt();
            stageCleared = in.readBoolean();
            drawHp = in.readBoolean();
            messageType = in.readInt();
            // A count, then that many UTF key/value pairs.
            for (int n = in.readInt(); n > 0; n--) {
                variables.setParam(in.readUTF(), in.readUTF());
            }
            byte[] data = RecordStoreManager.load(ResourcePaths.taskDir);
            if (data != null) {
                task.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
            }
            // 已开启的宝箱要在载入地图之前读出
            if (RecordStoreManager.load(ResourcePaths.boxDir) != null) {
                gameMap.loadOpenedBoxes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadMap(mapId);
        try {
            if (RecordStoreManager.load(ResourcePaths.mapDir) != null) {
                // Sprite data goes in after loadMap, because loadMap resets the map.
                gameMap.loadSpriteData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.setMap(gameMap);
        camera.followEntity(battle);
        // A loaded game goes straight to play mode without changeWorld or a fade.
        mode = 1;
    }

    public void saveGame() {
        RecordStoreManager.open();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mapId);
            out.writeInt(fmapId);
            out.writeInt(fmapX);
            out.writeInt(fmapY);
            out.writeBoolean(stageCleared);
            out.writeBoolean(drawHp);
            out.writeInt(messageType);
            Hashtable vars = variables.params;
            // Written as a count followed by key/value pairs, which matches the read loop in
            // startGame; each value must be a String for the cast.
            out.writeInt(vars.size());
            for (Enumeration e = vars.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) vars.get(key));
            }
            out.flush();
            // The game record is stored first, then the hero, sprites, boxes and task, each in its
            // own store; an exception at any step skips the rest and shows the failure notice.
            RecordStoreManager.save(ResourcePaths.gameDir, bytes.toByteArray());
            battle.save();
            gameMap.saveSpriteData();
            gameMap.saveOpenedBoxes();
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            task.writeTo(out);
            out.flush();
            RecordStoreManager.save(ResourcePaths.taskDir, bytes.toByteArray());
            // With pendingAction 0, confirming the notice opens nothing.
            pendingAction = 0;
            showDialog(0, "提示信息", "存档成功!", 0);
        } catch (Exception e) {
            e.printStackTrace();
            pendingAction = 0;
            showDialog(0, "提示信息", "存档失败!", 0);
        }
    }

    public void setState(int state) {
        // Modes 3–6 freeze play, so the hero is stopped before the mode changes; with no hero yet,
        // only the mode is set.
        if (state >= 3 && state <= 6 && battle != null) {
            stopHero();
        }
        mode = state;
    }

    // 主角停下：界面或切换地图期间松开的键不会送到主角, 按住的方向和待走的方向都要清掉
    private void stopHero() {
        battle.resetInput();
        battle.stopRepeat();
    }

    public void changeWorld(int map, int x, int y, int dir, int fade) {
        // A change already in progress is kept, and a second request in mode 2 is dropped.
        if (mode == 2) {
            return;
        }
        if (mode == 0) {
            // 游戏开始前直接载入
            loadMap(map);
            placeHero(x, y, dir);
            mode = 1;
            return;
        }
        nextMap = map;
        nextX = x;
        nextY = y;
        nextDir = dir;
        nextFade = fade;
        changeStep = 0;
        // Clears the shared fade flag so stepChange runs a full fade-out before loading.
        ScreenTransition.atEnd = false;
        stopHero();
        mode = 2;
    }

    // 载入地图 /res/map<id>.png
    private void loadMap(int map) {
        // The map is reset first, so a missing resource leaves it empty while mapId still takes
        // the new id.
        gameMap.reset();
        byte[] data = ResourceLoader.getInstance().loadBytes(0, "map" + map);
        if (data != null) {
            gameMap.loadMapData(data);
        } else {
            Log.warn("map not found:" + map);
        }
        mapId = map;
    }

    private void placeHero(int x, int y, int dir) {
        battle.setX(x);
        battle.setY(y);
        battle.setDirectionChange(dir);
        camera.setMap(gameMap);
        camera.followEntity(battle);
    }

    // 切换地图：变暗，载入，再变亮
    private void stepChange(Graphics g, int w, int h) {
        // Step 0 keeps drawing the old map a step darker each frame until the fade reaches its
        // end, or loads at once when nextFade is 0.
        if (changeStep == 0) {
            if (nextFade != 0 && !ScreenTransition.atEnd) {
                gameMap.paint(g, w, h);
                ScreenTransition.drawStep(g, 1);
                return;
            }
            loadMap(nextMap);
            placeHero(nextX, nextY, nextDir);
            changeStep = 1;
            // With no view rectangle, paint cannot draw the map, so play resumes without a
            // fade-in.
            if (GameMap.viewRect == null) {
                mode = 1;
                return;
            }
        }
        camera.update();
        gameMap.update(camera.offsetX, camera.offsetY, w, h);
        gameMap.paint(g, w, h);
        // Step 1 brightens again and ends when drawStep reports done with stepIndex back at 0, or
        // at once when there is no fade.
        if (nextFade == 0 || (ScreenTransition.drawStep(g, 0) && ScreenTransition.stepIndex == 0)) {
            mode = 1;
        }
    }

    // ---------------- 每帧 ----------------

    public void paint(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        // Fetched on the first frame because a Graphics is needed; fontHeight is the height of the
        // current Graphics font, not of smallFont.
        if (smallFont == null) {
            smallFont = Font.getFont(0, 0, 8);
            fontHeight = g.getFont().getHeight();
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Only black is drawn until a hero exists and the map has a view rectangle.
        if (battle == null || GameMap.viewRect == null) {
            return;
        }
        if (mode == 2) {
            stepChange(g, w, h);
            return;
        }
        // The prompt is resolved on the first frame after it closes: a confirm revives the hero,
        // anything else returns to the title scene.
        if (reviveDialog != null && widgets.indexOf(reviveDialog) < 0) {
            if (reviveDialog.confirmed) {
                battle.revive();
            } else {
                Main.canvas.setScene(new TitleScene());
            }
            reviveDialog = null;
        }
        // The world freezes while any widget is open or modes 3–6 show.
        boolean pause = widgets.size() > 0 || (mode >= 3 && mode <= 6);
        if (pause != paused) {
            paused = pause;
            if (pause) {
                gameMap.disableFocus();
            } else {
                gameMap.enableFocus();
            }
            battle.focusable = !pause;
        }
        if (!pause) {
            battle.reset();
            camera.update();
            gameMap.update(camera.offsetX, camera.offsetY, w, h);
            long now = System.currentTimeMillis();
            // 连击超时
            if (battle.comboCount > 0 && now - battle.lastAttackTime > 1500L) {
                battle.clearCombo();
            }
            // 主角死亡：询问是否复活
            if (battle.actionState == 4 && reviveDialog == null && battle.getCurrentFrame() >= battle.getTotal() - 1) {
                battle.resetInput();
                reviveDialog = new Dialog(null, 4, "提示信息", "ds:你已阵亡,是否立即复活?|", 10, h / 2 - 60, w - 20, 120);
                reviveDialog.setSoftKeys(0, 1);
                reviveDialog.show();
                // Set now so the flag holds before the dialog's first draw.
                Dialog.showing = true;
            }
        }
        gameMap.paint(g, w, h);
        drawTransitions(g);
        // 地图名称显示时不画HUD
        if (!gameMap.showingTitle) {
            if (drawHp && mode != 3 && mode != 6) {
                drawHud(g, w, h);
            }
            // The text is cleared once drawMarquee reports that it has scrolled through.
            if (marqueeText.length() > 0 && UiHelper.drawMarquee(g, marqueeText, h - 57)) {
                marqueeText.setLength(0);
            }
        }
        drawOverlay(g, w, h);
    }

    private void drawTransitions(Graphics g) {
        // Iterates backwards because finished entries are removed inside the loop.
        for (int i = transitions.size() - 1; i >= 0; i--) {
            ScreenTransition t = (ScreenTransition) transitions.elementAt(i);
            if (t.mode == 5) {
                t.finished = ScreenTransition.flashScreen(g);
            } else if (t.mode == 6) {
                t.drawCorners(g);
            } else if (t.mode == 8) {
                t.finished = ScreenTransition.shakeScreen();
            } else if (t.frame == 0) {
                // 其余效果：变暗再变亮
                ScreenTransition.atEnd = false;
                t.frame = 1;
                ScreenTransition.drawStep(g, 1);
            } else if (t.frame == 1) {
                ScreenTransition.drawStep(g, 1);
                if (ScreenTransition.atEnd) {
                    t.frame = 2;
                }
            } else {
                ScreenTransition.drawStep(g, 0);
                t.finished = ScreenTransition.stepIndex == 0;
            }
            if (t.finished) {
                transitions.removeElement(t);
                // Each finished effect dispatches a version-4 message with idx set to its mode.
                ParamStore reply = new ParamStore();
                reply.version = 4;
                reply.setParam("idx", "" + t.mode);
                EventBus.dispatch(reply);
            }
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int total, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        // value is clamped to 0..total, and total 0 draws only the empty bar; for example, width
        // 70 with 150 of 200 fills 52 px.
        if (total > 0) {
            g.setColor(color);
            g.fillRect(x, y, w * Math.max(0, Math.min(value, total)) / total, h);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private void drawHud(Graphics g, int w, int h) {
        // The caller's font is restored at the end of the HUD.
        Font font = g.getFont();
        g.setFont(smallFont);
        int sh = smallFont.getHeight();
        // 头像、HP、SP、怒气、等级
        if (heroHead == null) {
            // Loaded once; ui_hero is used when the hero has no head picture.
            heroHead = ImageLoader.loadImage(battle.headPicName != null ? battle.headPicName : "ui_hero", true);
        }
        int x = 2;
        if (heroHead != null) {
            g.drawImage(heroHead, 2, 2, 20);
            x += heroHead.getWidth() + 4;
        }
        drawBar(g, x, 3, 70, 5, battle.hp, battle.hpTotal, 0xE02020);
        drawBar(g, x, 12, 70, 5, battle.sp, battle.spTotal, 0x2060E0);
        // Rage is drawn against a fixed total of 100 and turns white when rageFull.
        drawBar(g, x, 21, 70, 3, battle.rage, 100, battle.rageFull ? 0xFFFFFF : 0xF0C020);
        g.setColor(0xFFFFFF);
        g.drawString(Math.max(0, battle.hp) + "/" + battle.hpTotal, x + 74, 6 - sh / 2, 20);
        g.drawString(battle.sp + "/" + battle.spTotal, x + 74, 15 - sh / 2, 20);
        g.drawString("Lv" + battle.level, x, 26, 20);
        // 技能快捷键 1/3/7/9
        Effect[] skills = { battle.skillOne, battle.skillTwo, battle.skillThree, battle.skillFour };
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            // Four 22 px slots, 26 px apart, starting 50 px left of the centre.
            int sx = w / 2 - 50 + i * 26;
            int sy = h - 25;
            g.setColor(0x202020);
            g.fillRect(sx, sy, 22, 22);
            Effect e = skills[i];
            if (e != null) {
                // Example: a 2000 ms cooldown with 500 ms gone leaves 1500, so grey covers
                // 22*1500/2000 = 16 px from the top.
                long left = e.cooldownMs - (now - e.startTime);
                if (left > 0 && e.cooldownMs > 0) {
                    g.setColor(0x606060);
                    g.fillRect(sx, sy, 22, (int) (22 * left / e.cooldownMs));
                }
                if (e.name != null && e.name.length() > 0) {
                    g.setColor(0xF0C020);
                    g.drawString(e.name.substring(0, 1), sx + 11 - smallFont.stringWidth(e.name.substring(0, 1)) / 2, sy + 11 - sh / 2, 20);
                }
            }
            g.setColor(0xFFFFFF);
            g.drawRect(sx, sy, 22, 22);
            g.drawString("1379".substring(i, i + 1), sx + 2, sy, 20);
        }
        // 连击数
        if (comboDisplay.visible && battle.comboCount > 0 && comboDisplay.sprite != null) {
            String count = "" + battle.comboCount;
            Sprite s = comboDisplay.sprite;
            int cw = s.getWidth();
            // The digits sit 40 px from the right edge, each frame chosen by digit value; for
            // example, combo 12 with a 10 px frame starts at w-60.
            int cx = w - 40 - count.length() * cw;
            for (int i = 0; i < count.length(); i++) {
                s.setFrame(count.charAt(i) - '0');
                s.posX = cx + i * cw + cw / 2;
                s.posY = 90;
                s.draw(g, 0, 0);
            }
            g.setColor(0xF0C020);
            g.drawString("连击", w - 36, 90 - sh, 20);
        }
        // 被击中的目标
        if (target != null && target.hp > 0 && now - targetTime < 3000L) {
            if (target.headPicName != null && !target.headPicName.equals(targetHeadName)) {
                targetHeadName = target.headPicName;
                targetHead = ImageLoader.loadImage(targetHeadName, true);
            }
            int tx = w - 72;
            if (targetHead != null && target.headPicName != null) {
                // The anchor is top-right, so the portrait hugs the right edge and the name moves
                // left by its width.
                g.drawImage(targetHead, w - 2, 2, 24);
                tx -= targetHead.getWidth() + 4;
            }
            g.setColor(0xFFFFFF);
            g.drawString(target.name, tx, 2, 20);
            drawBar(g, tx, 4 + sh, 66, 4, target.hp, target.hpTotal, 0xE02020);
        }
        g.setFont(font);
    }

    private void drawOverlay(Graphics g, int w, int h) {
        if (verseText != null) {
            // Once the time passes, the verse is cleared and event 32 fires once.
            if (System.currentTimeMillis() > verseEnd) {
                verseText = null;
                EventBus.fire(32);
            } else {
                drawTextBox(g, w, h / 2 - 30, null, verseText, 0, true);
            }
        }
        // The bottom buttons show only during free play with no monster pause, widget or map
        // title.
        if ((mode == 1 || mode == 7) && !monstersPaused && widgets.size() == 0 && !gameMap.showingTitle) {
            UiHelper.drawButtons(g, 3, h - 30, w - 6, 6, 1);
        }
        switch (mode) {
        case 3:
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            int y = h / 3;
            if (cgImage != null) {
                g.drawImage(cgImage, w / 2, 4, 17);
                y = cgImage.getHeight() + 10;
            }
            g.setColor(0xFFFFFF);
            TextRenderer.drawText(g, "ds:" + boxText + "|", 10, y, w - 20);
            UiHelper.drawButtons(g, 3, h - 30, w - 6, 0, -1);
            break;
        case 4:
            drawTalk(g, w, h, false);
            break;
        case 5:
            if (notice) {
                UiHelper.drawMessageBox(g, boxText);
                // The right button appears only when confirming has an action.
                UiHelper.drawButtons(g, 3, h - 30, w - 6, 0, pendingAction != 0 ? 1 : -1);
            } else {
                drawTalk(g, w, h, messageType == 1);
            }
            break;
        case 6:
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.drawString("游戏结束", w / 2, h / 2, 17);
            UiHelper.drawButtons(g, 3, h - 30, w - 6, 0, -1);
            break;
        case 7:
            drawTextBox(g, w, 40, "游戏帮助", HELP_TEXT, 0, false);
            break;
        }
    }

    // 剧情对话/消息：说话者头像和名字，逐字显示的文字
    private void drawTalk(Graphics g, int w, int h, boolean top) {
        // Example: 30 characters at speed 2 show 2, 4, … 30 over 15 frames; with an overshoot the
        // comparison below shows the whole text.
        if (revealChars < boxText.length()) {
            revealChars += revealSpeed;
        }
        String text = revealChars < boxText.length() ? boxText.substring(0, revealChars) : boxText;
        int headW = boxHead != null ? boxHead.getWidth() + 6 : 0;
        int boxH = drawTextBox(g, w, top ? 4 : -1, boxTitle, text, headW, false);
        if (boxHead != null) {
            // The portrait is on the right when boxParam is 1, otherwise on the left, and its y
            // matches the box top used by drawTextBox.
            g.drawImage(boxHead, boxParam == 1 ? w - 8 - boxHead.getWidth() : 8, (top ? 4 : h - 34 - boxH) + 7, 20);
        }
        UiHelper.drawButtons(g, 3, h - 30, w - 6, 0, -1);
    }

    // 半透明文字框，y为-1时放在软键之上，headW为头像留出的宽度；返回框高
    private int drawTextBox(Graphics g, int w, int y, String title, String text, int headW, boolean center) {
        if (panelImage == null) {
            panelImage = ImageLoader.loadImage("ui1010", true);
        }
        int tw = w - 16 - headW;
        String markup = "ds:" + text + "|";
        // The box is lines plus an optional title line times fontHeight, plus 14 px; for example,
        // 2 lines and a title at 16 px give 62.
        int lines = Math.max(1, TextRenderer.measureWrapped(g, markup, tw));
        boolean hasTitle = title != null && title.length() > 0;
        int boxH = (lines + (hasTitle ? 1 : 0)) * fontHeight + 14;
        // headW is above 0 only from drawTalk when boxHead exists, and the box is then at least as
        // tall as the portrait plus padding.
        if (headW > 0 && boxH < boxHead.getHeight() + 14) {
            boxH = boxHead.getHeight() + 14;
        }
        if (y < 0) {
            y = Scene.screenHeight - 34 - boxH;
        }
        UiHelper.drawPanel(g, panelImage, 2, y, w - 4, boxH, true);
        // The text moves past the portrait only when the portrait is on the left.
        int tx = 8 + (boxParam == 1 ? 0 : headW);
        int ty = y + 7;
        if (hasTitle) {
            g.setColor(0xF0C020);
            g.drawString(title, tx, ty, 20);
            ty += fontHeight;
        }
        // Centring measures the raw text without the markup and applies only when it fits.
        int sw = g.getFont().stringWidth(text);
        if (center && sw < tw) {
            tx = w / 2 - sw / 2;
        }
        g.setColor(0xFFFFFF);
        TextRenderer.drawText(g, markup, tx, ty, tw);
        return boxH;
    }

    // ---------------- 输入 ----------------

    // 按下键
    public void onKeyPressedFallback(int keyCode, int action) {
        // Soft-key actions act on release, so their presses are ignored here.
        if (battle == null || (mode != 1 && mode != 7) || monstersPaused || action == 99 || action == 98) {
            return;
        }
        battle.onKeyPressed(action, keyCode);
    }

    // 松开键
    public void onKeyReleasedFallback(int keyCode, int action) {
        if (battle == null) {
            return;
        }
        switch (mode) {
        case 1:
        case 7:
            if (monstersPaused) {
                return;
            }
            if (action == 99) {
                openMenu();
            } else if (action == 98) {
                // In help mode the right key returns to play and fires event 256; in play it stops
                // the hero and asks to quit.
                if (mode == 7) {
                    setState(1);
                    EventBus.fire(256);
                } else {
                    stopHero();
                    new ConfirmDialog(null, 6).show();
                }
            } else {
                battle.onKeyReleased(action, keyCode);
            }
            break;
        case 3:
        case 4:
        case 5:
            // Boxes respond only to actions 8, 99 and 98.
            if (action != 8 && action != 99 && action != 98) {
                return;
            }
            // While script text is still revealing, the first press only completes it, and a
            // second press closes the box.
            if (!notice && revealChars < boxText.length()) {
                revealChars = boxText.length();
                return;
            }
            // old is kept before setState(1) overwrites mode, because the reply and the shop check
            // need it.
            int old = mode;
            boolean confirm = action != 98;
            setState(1);
            if (boxReply) {
                boxReply = false;
                ParamStore reply = new ParamStore();
                reply.version = 1;
                reply.setParam("old", "" + old);
                EventBus.dispatch(reply);
            }
            // Only a notice confirmed with pendingAction 2 opens the ShopScreen.
            if (old == 5 && notice && confirm && pendingAction == 2) {
                new ShopScreen(null).show();
            }
            pendingAction = 0;
            break;
        case 6:
            Main.canvas.setScene(new TitleScene());
            break;
        }
    }

    // 触屏按下
    public void onPointerPressedFallback(int x, int y) {
        // The mode at press time is kept, so a release closes a box only if that box was already
        // open at the press.
        pressMode = mode;
        if (battle == null || (mode != 1 && mode != 7) || monstersPaused || softKeyAt(x, y) != 0) {
            return;
        }
        // Screen coordinates become world coordinates through the camera offset.
        battle.moveTo(x + camera.offsetX, y + camera.offsetY);
    }

    // 触屏抬起
    public void onPointerReleasedFallback(int x, int y) {
        if (battle == null) {
            return;
        }
        int action = softKeyAt(x, y);
        if (action != 0) {
            onKeyReleasedFallback(-1, action);
        } else if (mode == 1 || mode == 7) {
            if (!monstersPaused) {
                battle.onTouchReleased(x, y);
            }
        } else if (pressMode == mode && (mode != 5 || !notice)) {
            onKeyReleasedFallback(-1, 8);
        }
    }

    // 屏幕底部两角的软键区
    private int softKeyAt(int x, int y) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        // The two 45x27 bottom corners; keyInverted swaps which corner gives 99 and which gives
        // 98.
        if (UiHelper.rectContains(x, y, 0, h - 27, 45, 27)) {
            return FullScreenCanvas.keyInverted ? 98 : 99;
        }
        if (UiHelper.rectContains(x, y, w - 45, h - 27, 45, 27)) {
            return FullScreenCanvas.keyInverted ? 99 : 98;
        }
        return 0;
    }

    // ---------------- 游戏菜单 ----------------

    private void openMenu() {
        stopHero();
        menu = new OptionMenu(null, MENU_LABELS, 3);
        menu.listener = this;
        menu.fastKeyEnabled = 1;
        menu.hint = ResourcePaths.buttonLabels[6];
        menu.show();
    }

    public void onItemAction(Label label, int keyCode, int action) {
        // 方向键只移动选择，确定键、触屏与数字快捷键才打开
        if (menu == null || !(action == 8 || action == 99 || (keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)) {
            return;
        }
        // Cases follow the MENU_LABELS order, and menu is passed as the parent screen where a
        // constructor takes one.
        switch (menu.selectedIndex) {
        case 0:
            new ShopScreen(menu).show();
            break;
        case 1:
            new CraftPanel(menu, 1).show();
            break;
        case 2:
            new CraftPanel(menu, 3).show();
            break;
        case 3:
            new SkillMenu(menu).show();
            break;
        case 4:
            new CraftPanel(menu, 2).show();
            break;
        case 5:
            new ItemShop(menu, 0).show();
            break;
        case 6:
            new ItemShop(menu, 1).show();
            break;
        case 7:
            MapScreen map = new MapScreen();
            map.previousScreen = menu;
            map.show();
            break;
        case 8:
            new CraftPanel(menu, 6).show();
            break;
        case 9:
            // The menu is closed first, then saveGame shows its result as a mode-5 notice.
            UiHelper.closeScreen(menu);
            saveGame();
            break;
        case 10:
            new VolumeSettings(menu).show();
            break;
        case 11:
            new ConfirmDialog(menu, 6).show();
            break;
        }
    }

    public void openMap() {
        stopHero();
        new MapScreen().show();
    }

    // ---------------- 对话框与效果 ----------------

    // 提示框(是/否)，"确定"时执行 pendingAction
    public void showDialog(int icon, String title, String text, int option) {
        // What confirming does depends on pendingAction, which the caller sets before this call.
        boxTitle = title;
        boxText = text;
        notice = true;
        boxReply = false;
        setState(5);
    }

    // 脚本对话 showDlg，关闭时回复 old=4
    public void showDialog(int id, int param, String text) {
        // Title and portrait come from the sprite with this id; both are null when none is found.
        Widget speaker = gameMap.findSpriteById(id);
        boxTitle = speaker != null ? speaker.name : null;
        boxHead = speaker instanceof Npc && ((Npc) speaker).headPicName != null ? ImageLoader.loadImage(((Npc) speaker).headPicName, true) : null;
        boxParam = param;
        boxText = text;
        // Dialog text is shown in full at once, with no reveal.
        revealChars = text.length();
        notice = false;
        boxReply = true;
        setState(4);
    }

    // 脚本消息 showMessage，speed为每帧显示的字数(0全部)，关闭时回复 old=5
    public void showMessage(int id, String extra, String text, int speed) {
        boxTitle = extra;
        boxHead = null;
        boxParam = 0;
        boxText = text;
        revealSpeed = speed;
        // Speed 0 shows the whole text at once.
        revealChars = speed > 0 ? 0 : text.length();
        notice = false;
        boxReply = true;
        setState(5);
    }

    // CG画面 /res/cg<id>.png(可无)加文字，关闭时回复 old=3
    public void playCg(int id, String data) {
        cgImage = ImageLoader.loadImage("cg" + id);
        boxText = data;
        revealChars = data.length();
        notice = false;
        boxReply = true;
        setState(3);
    }

    // 诗句，游戏继续，显示结束时发出32
    public void showVerse(int lang, String verse) {
        // Example: a 20-character verse lasts 3000 + 100*20 = 5000 ms.
        verseEnd = System.currentTimeMillis() + 3000L + 100L * verse.length();
        verseText = verse;
    }

    // 屏幕效果，结束时回复 4/idx
    public void showEffect(int n) {
        transitions.addElement(new ScreenTransition(n));
    }

    // 主角被怪物击中
    public void addEffect(Npc who) {
        // Always queues transition 8, whatever who is.
        showEffect(8);
    }

    public void onActorHit(Npc npc) {
        target = npc;
        targetTime = System.currentTimeMillis();
    }

    // ---------------- 掉落与怪物 ----------------

    public void dropItem(int type, int count, Item item, int x, int y) {
        // Widget.create(9) must return a ChestObject for this cast; the chest goes on layer 3 next
        // to the monsters.
        ChestObject chest = (ChestObject) Widget.create(9);
        chest.slot = new ScriptSlot();
        chest.slot.count = count;
        chest.slot.type = type;
        chest.slot.data = item;
        chest.setX(x);
        chest.setY(y);
        chest.layout();
        gameMap.addSprite(3, chest);
    }

    // 脚本 dropObject：按几率掉落，toHero 为真时直接交给主角
    public String dropObject(int refId, int type, int amount, int y, int chance, int x, boolean toHero) {
        // Returns "0" when the roll fails or no Item can be built; type 8 carries no item, and "1"
        // means it was dropped or given.
        if (!UiHelper.chance(chance)) {
            return "0";
        }
        Item item = null;
        if (type != 8) {
            BaseCanvas created = UiHelper.createItemWithData(type, "" + refId);
            if (!(created instanceof Item)) {
                return "0";
            }
            item = (Item) created;
        }
        if (toHero) {
            ScriptSlot slot = new ScriptSlot();
            slot.count = amount;
            slot.type = type;
            slot.data = item;
            battle.pickUp(slot);
        } else {
            dropItem(type, amount, item, x, y);
        }
        return "1";
    }

    public void hideEnemies() {
        setEnemiesVisible(false);
    }

    public void showEnemies() {
        setEnemiesVisible(true);
    }

    private void setEnemiesVisible(boolean visible) {
        Vector actors = gameMap.getSpritesOfLayer(3);
        for (int i = 0; actors != null && i < actors.size(); i++) {
            Widget a = (Widget) actors.elementAt(i);
            // Only types 4 and 5, the two kinds spawn creates, are switched, and removed ones are
            // skipped.
            if ((a.typeId == 4 || a.typeId == 5) && !a.removed) {
                a.setVisible(visible);
            }
        }
    }

    public boolean isFlagSet(int flag) {
        return battle.isFlagSet(flag);
    }

    // 世界地图上 fmap 的点 {id,x,y}
    public int[] findMapPoint(int map, int fmap) {
        // Returns the first row whose first entry equals fmap, or null.
        for (int i = 0; i < UiLayout.mapPoints.length; i++) {
            if (UiLayout.mapPoints[i][0] == fmap) {
                return UiLayout.mapPoints[i];
            }
        }
        return null;
    }

    // monsterDistribute(resId, count, left, top, width, height[, "k=v|k=v"])：普通怪
    public static void spawnMonsters(Vector args) {
        spawn(args, 5);
    }

    // monsterDistributeEx(同上)：首领
    public static void spawnMonstersAlt(Vector args) {
        spawn(args, 4);
    }

    // 在矩形内的可走地块上随机放怪物
    private static void spawn(Vector args, int type) {
        GameMap map = instance.gameMap;
        String resId = UiHelper.vectorItemString(args, 0);
        // No spawning while monsters are paused, without a resource id, or before tiles are
        // loaded.
        if (instance.monstersPaused || resId == null || map.tiles == null) {
            return;
        }
        int count = UiHelper.parseIntOr(UiHelper.vectorItemString(args, 1), 1);
        // Pixel arguments become tiles; a missing width or height covers the whole map, at least
        // one tile. Example: left 100 and width 64 with 32 px tiles give columns 3..4.
        int left = UiHelper.parseIntOr(UiHelper.vectorItemString(args, 2), 0) / GameMap.tileWidth;
        int top = UiHelper.parseIntOr(UiHelper.vectorItemString(args, 3), 0) / GameMap.tileHeight;
        int cols = Math.max(1, UiHelper.parseIntOr(UiHelper.vectorItemString(args, 4), GameMap.columns * GameMap.tileWidth) / GameMap.tileWidth);
        int rows = Math.max(1, UiHelper.parseIntOr(UiHelper.vectorItemString(args, 5), GameMap.rows * GameMap.tileHeight) / GameMap.tileHeight);
        String props = UiHelper.vectorItemString(args, 6);
        for (int n = 0; n < count; n++) {
            // Each monster gets up to 20 random tries; a tile outside the map or whose first value
            // is not 1 is retried, and after 20 misses that monster is not placed.
            for (int tries = 0; tries < 20; tries++) {
                int c = left + UiHelper.randomRange(0, cols - 1);
                int r = top + UiHelper.randomRange(0, rows - 1);
                if (c < 0 || r < 0 || c >= GameMap.columns || r >= GameMap.rows || map.tiles[r][c][0] != 1) {
                    continue;
                }
                Npc m = (Npc) Widget.create(type);
                while (map.findSpriteById(nextMonsterId) != null) {
                    nextMonsterId++; // 存档里重建的怪物已占用此id
                }
                m.widgetId = (short) nextMonsterId++;
                m.setProperty("afile", resId);
                // Placed at the centre of the chosen tile with a 16x16 hit box.
                m.setX(c * GameMap.tileWidth + GameMap.tileWidth / 2);
                m.setY(r * GameMap.tileHeight + GameMap.tileHeight / 2);
                m.padding.x = -8;
                m.padding.y = -8;
                m.padding.width = 16;
                m.padding.height = 16;
                // Extra properties are "key=value" pairs separated by '|'; pairs without exactly
                // one '=' are ignored.
                String[] pairs = TextRenderer.split(props, '|');
                for (int i = 0; i < pairs.length; i++) {
                    String[] kv = TextRenderer.split(pairs[i], '=');
                    if (kv.length == 2) {
                        m.setProperty(kv[0], kv[1]);
                    }
                }
                m.layout();
                map.addSprite(3, m);
                break;
            }
        }
    }
}
