/*
 * Abstract base for widgets, with a factory keyed by type code and a string key/value interface
 * over their common properties. create builds the subclass for a code and stores the code in
 * typeId. setProperty and getProperty map keys such as x, width or pleft onto the abstract
 * accessors or the padding rectangle, using decimal strings both ways. getBounds offsets that
 * padding by the position, and copyTo copies the shared fields into another widget.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * 窗口元件基类，属性可按名称读写。
 */
public abstract class Widget extends BaseCanvas {

    /**
     * type of the widget, set by create.
     */
    public byte typeId;
    /**
     * id of widget
     */
    public short widgetId = -1;
    /**
     * render layer.
     */
    public short layer = 0;
    /**
     * text associated with the widget
     */
    public String text;
    /**
     * name of the widget.
     */
    public String name = "";
    /**
     * area offset and size relative to the widget position
     *
     * @see #getBounds()
     */
    public Rect padding = new Rect();
    /**
     * if the widget can be focused.
     */
    public boolean focusable = true;
    /**
     * 指示元件是否有效
     */
    public boolean active = true;
    /**
     * 指示窗口元件是否可见
     */
    public boolean visible = true;
    public boolean clipped = true;
    /**
     * 是否已标记为移除(下一帧从图层移除)
     */
    public boolean removed = false;

    /**
     * Creates a new widget of the specified type and stores the type in it.
     * For an unknown type null is returned.
     */
    public static final Widget create(int type) {
        Widget ret = null;

        // Codes 4 and 5 both give Level, and codes 2 and 10 both give ScriptedMapObject; typeId
        // still tells them apart. Any code outside 0-10 returns null.
        switch (type) {
            case 0:
                ret = new ImageActor();
                break;
            case 1:
                ret = new Actor();
                break;
            case 2:
                ret = new ScriptedMapObject();
                break;
            case 3:
                ret = new MapBoxObject();
                break;
            case 4:
                ret = new Level();
                break;
            case 5:
                ret = new Level();
                break;
            case 6:
                ret = new EventRect();
                break;
            case 7:
                ret = new TimedSprite();
                break;
            case 8:
                ret = new TriggerBehavior();
                break;
            case 9:
                ret = new ChestObject();
                break;
            case 10:
                ret = new ScriptedMapObject();
                break;
            default:
                break;
        }

        if (ret != null) {
            // The byte cast keeps only the low 8 bits of the type.
            ret.typeId = (byte) type;
        }
        return ret;
    }

    /**
     * 取出x坐标
     */
    public abstract int getX();

    /**
     * 取出y坐标
     */
    public abstract int getY();

    /**
     * 取出元件的宽度
     *
     * @return 像素
     */
    public abstract int getWidth();

    /**
     * 取出元件的高度
     *
     * @return 像素
     */
    public abstract int getHeight();

    public abstract void setX(int x);

    public abstract void setY(int y);

    public abstract void setWidth(int w);

    public abstract void setHeight(int h);

    public abstract int getFootHeight();

    public abstract void setFootHeight(int h);

    public abstract void layout();

    public abstract void reset();

    /**
     * 更新此窗口元件
     */
    public abstract void update();

    /**
     * 渲染此元件
     *
     * @param g 绘图画布
     * @param offsetX X偏移
     * @param offsetY Y偏移
     */
    public abstract void paint(Graphics g, int offsetX, int offsetY);

    /**
     * 设置实例属性
     *
     * @param var 属性KEY
     * @param val 属性值
     */
    public void setProperty(String var, String val) {
        // Unknown keys are ignored. Id, position and size pass their current value to parseIntOr
        // as the fallback, while padding and foot height pass 0.
        if (var.equals("id")) {
            // The short cast wraps values outside -32768..32767; for example, 40000 becomes
            // -25536.
            widgetId = (short) UiHelper.parseIntOr(val, widgetId);
        } else if (var.equals("x")) {
            setX(UiHelper.parseIntOr(val, getX()));
        } else if (var.equals("y")) {
            setY(UiHelper.parseIntOr(val, getY()));
        } else if (var.equals("width")) {
            setWidth(UiHelper.parseIntOr(val, getWidth()));
        } else if (var.equals("height")) {
            setHeight(UiHelper.parseIntOr(val, getHeight()));
        } else if (var.equals("name")) {
            this.name = val;
        } else if (var.equals("pleft")) {
            // padding is recreated on demand in case it was set to null.
            if (padding == null) {
                padding = new Rect();
            }
            padding.x = (short) UiHelper.parseIntOr(val, 0);
        } else if (var.equals("ptop")) {
            if (padding == null) {
                padding = new Rect();
            }
            padding.y = (short) UiHelper.parseIntOr(val, 0);
        } else if (var.equals("pwidth")) {
            if (padding == null) {
                padding = new Rect();
            }
            padding.width = (short) UiHelper.parseIntOr(val, 0);
        } else if (var.equals("pheight")) {
            if (padding == null) {
                padding = new Rect();
            }
            padding.height = (short) UiHelper.parseIntOr(val, 0);
        } else if (var.equals("footheight")) {
            setFootHeight(UiHelper.parseIntOr(val, 0));
        } else if (var.equals("visible")) {
            // Only the exact string "1" makes the widget visible; any other value hides it.
            this.visible = val.equals("1") ? true : false;
        }
    }

    /**
     * 取出实例属性
     *
     * @param var 属性KEY
     * @return 属性值
     */
    public String getProperty(String var) {
        // Returns values as decimal strings in the format setProperty reads, and "" for unknown
        // keys.
        if (var.equals("id")) {
            return widgetId + "";
        } else if (var.equals("x")) {
            return getX() + "";
        } else if (var.equals("y")) {
            return getY() + "";
        } else if (var.equals("width")) {
            return getWidth() + "";
        } else if (var.equals("height")) {
            return getHeight() + "";
        } else if (var.equals("name")) {
            // The concatenation turns a null name into the string "null".
            return "" + name;
        } else if (var.equals("pleft")) {
            return "" + padding.x;
        } else if (var.equals("ptop")) {
            return "" + padding.y;
        } else if (var.equals("pwidth")) {
            return "" + padding.width;
        } else if (var.equals("pheight")) {
            return "" + padding.height;
        } else if (var.equals("footheight")) {
            return "" + getFootHeight();
        } else if (var.equals("visible")) {
            return this.visible ? "1" : "0";
        }
        return "";
    }

    /**
     * padding area moved by the widget position.
     */
    public Rect getBounds() {
        // Returns a new Rect on each call, with the padding offset by the position. For example,
        // padding (2, 4, 10, 10) at (100, 50) gives (102, 54, 10, 10).
        Rect r = new Rect();
        r.x = (short) (padding.x + getX());
        r.y = (short) (padding.y + getY());
        r.width = padding.width;
        r.height = padding.height;
        return r;
    }

    /**
     * Copies all component instance properties to the target. The widgetId and
     * name also.
     */
    public final void copyTo(Widget target) {
        if (target == null) {
            return;
        }

        target.widgetId = this.widgetId;
        target.layer = this.layer;
        target.name = this.name;
        target.typeId = this.typeId;
        target.text = this.text;
        target.name = this.name;
        target.active = this.active;
        target.visible = this.visible;
        target.clipped = this.clipped;
        target.removed = this.removed;
        target.focusable = this.focusable;
        // Padding is copied field by field into target.padding rather than shared. Position, size
        // and subclass fields are not copied.
        target.padding.x = this.padding.x;
        target.padding.y = this.padding.y;
        target.padding.width = this.padding.width;
        target.padding.height = this.padding.height;
    }

    /**
     * 置是否有效
     *
     * @param enabled true表示有效；false表示无效
     */
    public final void setActive(boolean enabled) {
        if (enabled == this.active) {
            return;
        }
        this.active = enabled;
    }

    /**
     * 置是否可见
     *
     * @param visible true表示可见；false表示不可见
     */
    public final void setVisible(boolean visible) {
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
    }
}
