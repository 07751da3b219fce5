/*
 * A type-9 drop with a 20x20 hit box centred on its position. It can be picked up while not
 * removed and its bounds overlap the hero's; use marks it removed and passes slot to the hero.
 */
package app.game;

/**
 * 地图对象-掉落物(类型9)：GameScreen.dropItem 放在第3层，主角碰到后拾取。
 */
public final class ChestObject extends Npc {

    // 掉落的物品 {x=数量, y=类型, data=物品}
    public ScriptSlot slot;

    public ChestObject() {
        typeId = 9;
        fileName = "diaoluo_";
        padding.x = -10;
        padding.y = -10;
        padding.width = 20;
        padding.height = 20;
    }

    // 主角碰到且尚未拾取
    public boolean canInteract() {
        return !removed && UiHelper.boxesOverlap(GameScreen.battle.getBounds(), getBounds());
    }

    // 交给主角并从地图移除
    public void use() {
        // Set before pickUp, so a second check in the same frame already sees it as taken.
        removed = true;
        GameScreen.battle.pickUp(slot);
    }

    public void initActions() {
    }

    public void reset() {
    }

    public void tick() {
        nextFrame();
    }
}
