/*
 * The player-controlled hero, built on Npc. It turns key and touch input into action-state
 * changes, facing, combo attacks, interactions with map objects and skill shortcuts. It takes
 * damage and can absorb it with invincibility, dodge, block, auto-potions and an emergency heal.
 * It also keeps the bag, four equipment slots and four skill slots, and grows through level rows
 * loaded from a table. recalcStats rebuilds combat stats from base values, flags2 and equipped
 * items, and every path that changes equipment, flags or levels runs it. save and load write and
 * read one flat binary record in exactly the same field order, so any field added to one must be
 * added to the other at the same place.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends Npc {
    /**
     * Holds ScriptSlot entries (count, type, data). addItem keeps one stack per consumable type
     * and id, but separate entries per equipment instanceId.
     */
    public Vector bag = new Vector();
    public int maxRetries = 60;
    /**
     * Used by addItem to give each new equipment entry an instanceId in 0..99999.
     */
    public Random random = new Random();
    /**
     * Direction of the previous non-attack press in the stand/walk states; -1 means none yet.
     * While in state 2, onKeyPressed compares it with currentDirection.
     */
    public int lastDirection = -1;
    /**
     * 0..3, set from keys 1, 6, 2 and 5 in that order.
     */
    public int currentDirection;
    /**
     * The four equipment slots are applied by recalcStats, checked as a matched suit by
     * refreshPortrait, and saved behind a 1/0 presence marker.
     */
    public Equipment slotOne;
    public Equipment slotTwo;
    public Equipment slotThree;
    public Equipment slotFour;
    /**
     * Set by resetInput when a press ends while walking (state 1). attack compares it with the
     * current time for its 500 ms retreat window.
     */
    public long lastActionTime;
    /**
     * Set by activate(1). While now - wudiLastUsed < wudiDuration, attackedBy and takeSkillHit
     * ignore every hit. activateWudi enforces wudiCooldown between uses.
     */
    public boolean wudiEnabled;
    public long wudiLastUsed;
    public int wudiDuration = 30000;
    public int wudiCooldown = 60000;
    /**
     * Skill slots hold Effect items, read back with readItem type 9.
     */
    public Effect skillOne;
    public Effect skillTwo;
    public Effect skillThree;
    public Effect skillFour;
    /**
     * String ids, persisted as a count followed by UTF entries. addUnlocks seeds "1" and "2".
     */
    public Vector unlockedIds = new Vector();
    /**
     * Start time per timed buff, or -1 when inactive. It is static, so every instance shares it.
     * checkBuffExpiry clears entries and load rebases them to the current clock.
     */
    public static long[] buffExpiry = {-1L, -1L, -1L, -1L};
    /**
     * One byte per purchasable flag, 1 meaning on. Index 0 enables the emergency heal in the
     * damage paths. Index 1 enables wudi and +30% attack in recalcStats. Index 2 enables the 30%
     * branch in attackedBy. Index 3 is the permanent stat boost from activate. Only index 0 starts
     * on.
     */
    private byte[] flags2 = new byte[]{1, 0, 0, 0};
    private long lastRegenTime;
    /**
     * Minimum gap of 600000 ms (10 minutes) between two emergency heals.
     */
    private long regenCooldown = 600000L;
    public boolean ended;
    public boolean paused;
    /**
     * Extra experience percentage applied by addExp; reset to 0 when buff slot 3 expires.
     */
    public int bonusPercent;
    /**
     * levelExpGain is the experience span of the current level, prevLevelExp is where that level
     * started and levelExpTotal is the threshold for the next level. setProperty keeps the three
     * consistent.
     */
    public int levelExpGain;
    public int prevLevelExp;
    public int levelExpTotal;
    /**
     * Direction bits from dirToFlag (2, 4, 8, 16). heldMask is only cleared alongside it in the
     * code shown.
     */
    public int pressedMask;
    public int heldMask;
    /**
     * Each row is handed by index to one action as pathData in initActions.
     */
    public static final short[][] buttonLayouts = new short[][]{{1, 2, 3, 4}, {21, 22, 23, 24}, {21, 22, 23, 24}, {31, 32, 33, 34}, {41, 42, 43, 44}, {51, 52, 53, 54}, {1, 2, 3, 4}, {71, 72, 73, 74}, {21, 22, 23, 24}, {141, 141, 141, 141}};
    /**
     * attackCounter and comboIndex drive the combo queued in attack. comboIndex -1 means no
     * follow-up hit is queued.
     */
    public int attackCounter = 0;
    public int comboIndex = 0;
    public boolean comboFinished;
    public Sprite portrait;
    public String portraitName;
    public String animFile;
    /**
     * Index into ResourcePaths.suitHues of the palette currently applied; refreshPortrait only
     * reloads the image when this changes.
     */
    public int portraitIndex = 1;
    /**
     * 0..100. Once it reaches 100, rageFull freezes gains and updateRage counts down from
     * rageFullTime.
     */
    public int rage;
    public boolean rageFull;
    public long rageFullTime;
    /**
     * The direction key last pressed while it was the only direction bit set; -1 after any other
     * press.
     */
    public int lastKey;
    public long lastAttackTime = 0L;
    public int comboCount = 0;
    public Image icon;
    /**
     * When true, checkActionFinished falls back to state 11 instead of standing state 0.
     */
    public boolean canRetry = false;
    /**
     * pendingDirection is the direction currently driving movement. holdDirection is the latest
     * direction key pressed, or 8 while attack is held. releaseDirection uses both to resume
     * walking when keys overlap.
     */
    public int pendingDirection = -1;
    public int holdDirection = -1;
    public long lastRepeatTime;
    public boolean repeating;
    /**
     * Key synthesized by moveTo from a touch, or -1. onTouchReleased releases it so touch input
     * follows the same path as key input.
     */
    public int touchKey = -1;
    public int interval;
    public int intervalBase;
    public String nickname;
    public int skillPoints;
    public int statPoints;
    /**
     * Persisted as is by save and load; no other method here reads it.
     */
    public int savedFlags;

    /**
     * Registers for bus events of type 8192, which onMessage handles as the regeneration tick.
     */
    public BattleScreen() {
        EventBus.register(this);
        addEventType(8192);
    }

    /**
     * Runs time-based upkeep (rage drain, buff expiry with stat recalculation) before the base
     * reset. It then fires any pending held-attack repeat, which may change the action state.
     */
    public final void reset() {
        updateRage();
        checkBuffExpiry();
        super.reset();
        repeatHold();
    }

    /**
     * The active skill's sprite is first moved onto the hero. It is then drawn in two passes,
     * before the shadow and after the effects, differing only in the fifth argument; both passes
     * use the skill's Y minus offsetY as the last argument.
     */
    public final void drawSprite(Graphics graphics, int offsetX, int offsetY) {
        if (skillPlayer != null) {
            skillPlayer.sprite.posX = getX();
            skillPlayer.sprite.posY = getY();
            skillPlayer.sprite.draw(graphics, offsetX, offsetY, true, true, skillPlayer.sprite.posY - offsetY);
        }

        drawShadow(graphics, offsetX, offsetY);
        sprite.draw(graphics, offsetX, offsetY);
        drawEffects(graphics, offsetX, offsetY);
        if (skillPlayer != null) {
            skillPlayer.sprite.draw(graphics, offsetX, offsetY, true, false, skillPlayer.sprite.posY - offsetY);
        }

    }

    /**
     * Releasing key 8 while the current action accepts input and the hero is alive tries an
     * interaction with a faced object. All direction bits are then cleared, and releaseDirection
     * may re-press another held direction.
     */
    public final void onKeyReleased(int key, int code) {
        int state = actionState;
        if (key == 8 && state != 4 && this.findAction(state).stepping) {
            this.tryInteract();
        }

        this.resetInput();
        this.releaseDirection(key);
    }

    /**
     * The values 1, 6, 2, 5 and 8 match the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and
     * FIRE. Input is ignored unless the current action is stepping, and always in death state 4.
     */
    public final void onKeyPressed(int key, int code) {
        int state = actionState;
        if (!this.findAction(state).stepping) {
            return;
        }
        if (state == 4) {
            return;
        }
        this.setHoldDirection(key);
        // Any accepted press deactivates a skill that is in phase 1, unless the hero is in state
        // 6.
        if (currentSkill != null && skillActive && state != 6 && currentSkill.phase == 1) {
            skillActive = false;
        }

        // Each direction key sets its bit and direction index 0..3. From standing (0) it starts
        // walking (1); from the alternate stand (11) it starts the alternate walk (12).
        if (key == 1) {
            pressedMask |= 2;
            if (state == 0) {
                this.changeAction(1);
                this.setDirectionChange(0);
            } else if (state == 11) {
                this.changeAction(12);
                this.setDirectionChange(0);
            }

            currentDirection = 0;
        } else if (key == 6) {
            pressedMask |= 4;
            if (state == 0) {
                this.changeAction(1);
                this.setDirectionChange(1);
            } else if (state == 11) {
                this.changeAction(12);
                this.setDirectionChange(1);
            }

            currentDirection = 1;
        } else if (key == 2) {
            pressedMask |= 8;
            if (state == 0) {
                this.changeAction(1);
                this.setDirectionChange(2);
            } else if (state == 11) {
                this.changeAction(12);
                this.setDirectionChange(2);
            }

            currentDirection = 2;
        } else if (key == 5) {
            pressedMask |= 16;
            if (state == 0) {
                this.changeAction(1);
                this.setDirectionChange(3);
            } else if (state == 11) {
                this.changeAction(12);
                this.setDirectionChange(3);
            }

            currentDirection = 3;
        }

        // The move action follows the stand set the press started from: 12 from state 11,
        // otherwise 1. setActionAndTarget then applies it with the direction index.
        int moveAction = 1;
        if (state == 11) {
            moveAction = 12;
        }

        if (key == 1) {
            pressedMask |= 2;
            this.setActionAndTarget(moveAction, 0);
        } else if (key == 6) {
            pressedMask |= 4;
            this.setActionAndTarget(moveAction, 1);
        } else if (key == 2) {
            pressedMask |= 8;
            this.setActionAndTarget(moveAction, 2);
        } else if (key == 5) {
            pressedMask |= 16;
            this.setActionAndTarget(moveAction, 3);
        }

        // Skill shortcuts and attacks are only handled outside the alternate states 11 and 12.
        if (state != 11 && state != 12) {
            this.onKey(code);
            if (key == 8) {
                this.attack();
            } else {
                this.comboIndex = -1;
                // In state 2, pressing the same direction as last time, or a first direction,
                // returns to standing. Example: lastDirection 3 and a press of key 5 (direction 3)
                // changes to state 0 and leaves lastDirection untouched.
                if (state == 2) {
                    if (this.lastDirection == -1 || this.lastDirection == this.currentDirection) {
                        this.changeAction(0);
                        return;
                    }
                    this.changeAction(2);
                }

                this.lastDirection = this.currentDirection;
            }

            // lastKey is kept only when this key's bit is the sole bit in pressedMask and the hero
            // stands or walks. Any other combination resets it to -1.
            if (this.pressedMask == this.dirToFlag(key) && (state == 0 || state == 1)) {
                if (this.lastKey != -1 && this.lastKey == key) {
                    System.currentTimeMillis();
                    this.lastKey = key;
                    return;
                }
                System.currentTimeMillis();
                this.lastKey = key;
                return;
            }
            System.currentTimeMillis();
            this.lastKey = -1;
        }
    }

    /**
     * Maps a direction key to its pressedMask bit: 1→2, 6→4, 2→8, 5→16. Any other key gives -1,
     * which never equals a mask, so the sole-key test in onKeyPressed fails for it.
     */
    public final int dirToFlag(int key) {
        if (key == 1) {
            return 2;
        } else if (key == 6) {
            return 4;
        } else if (key == 2) {
            return 8;
        } else {
            return key == 5 ? 16 : -1;
        }
    }

    /**
     * Passing -1 clears every bit in both masks.
     */
    public final void clearFlags(int mask) {
        pressedMask &= ~mask;
        heldMask &= ~mask;
    }

    /**
     * Recording the time only when leaving walk state 1 lets an attack press within 500 ms turn
     * into a retreat.
     */
    public final void resetInput() {
        if (actionState == 1) {
            lastActionTime = System.currentTimeMillis();
        }

        repeating = false;
        clearFlags(-1);
    }

    /**
     * The four skill methods are identical apart from the slot. Each does nothing on maps where
     * combat is off or when the slot is empty.
     */
    public final void useSkillOne() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            return;
        }
        if (skillOne != null) {
            this.useSkill(skillOne);
        }
    }

    public final void useSkillTwo() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            return;
        }
        if (skillTwo != null) {
            this.useSkill(skillTwo);
        }
    }

    public final void useSkillThree() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            return;
        }
        if (skillThree != null) {
            this.useSkill(skillThree);
        }
    }

    public final void useSkillFour() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            return;
        }
        if (skillFour != null) {
            this.useSkill(skillFour);
        }
    }

    public final void openMap() {
        GameScreen.instance.openMap();
    }

    /**
     * Same test as hasBuff: true only when the byte is exactly 1.
     */
    public final boolean isFlagSet(int index) {
        return this.flags2[index] == 1;
    }

    /**
     * Screen mode 7 blocks invincibility; otherwise activateWudi either starts it or offers to
     * enable it.
     */
    public final void useWudi() {
        if (GameScreen.instance.mode == 7) {
            return;
        }
        this.activateWudi();
    }

    /**
     * Does nothing where combat is off, or when canAttack finds a faced interactable, in which
     * case key release handles the interaction instead. startHold runs before the retreat check,
     * so holding attack keeps repeating through repeatHold.
     */
    public final void attack() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            return;
        }
        if (!this.canAttack()) {
            return;
        }
        this.startHold();
        // A second press shortly after walking triggers the retreat move instead of an attack.
        if (this.actionState != 4 && System.currentTimeMillis() - this.lastActionTime <= 500L) {
            this.retreat();
            return;
        }
        // The first press enters attack state 7 with fresh combo counters and resets the chase
        // action's frames to its first combo sequence.
        if (this.actionState != 7) {
            this.comboIndex = -1;
            this.attackCounter = 0;
            this.comboFinished = false;
            this.setActionState(7);
            ChaseBehavior chase;
            (chase = (ChaseBehavior) this.findAction(7)).pathData = chase.comboFrames[0];
            return;
        }
        // A later press in state 7 queues the next combo step unless the combo is over.
        // attackCounter 0 queues 1, attackCounter 1 queues 2, and from 2 on it wraps back to 0.
        if (this.comboFinished) {
            return;
        }
        if (this.attackCounter < 2) {
            if (this.comboIndex != (this.attackCounter + 1) % 10) {
                this.comboIndex = (this.attackCounter + 1) % 10;
            }
        } else {
            this.comboIndex = 0;
        }
    }

    /**
     * Scans visible layer-3 sprites in list order and triggers only the first that is interactable
     * and in front of the hero. Types 2 and 10 are clicked as ScriptedMapObject, 3 is opened as
     * MapBoxObject and 9 is used as ChestObject. Returns false on an empty or null list.
     */
    public final boolean tryInteract() {
        Vector objects = GameScreen.instance.gameMap.getVisibleSpritesOfLayer(3);

        for (int i = 0; objects != null && i < objects.size(); ++i) {
            Widget widget;
            if ((widget = (Widget) objects.elementAt(i)).typeId == 2 && ((ScriptedMapObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                ((ScriptedMapObject) widget).triggerClick();
                return true;
            }

            if (widget.typeId == 3 && ((MapBoxObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                ((MapBoxObject) widget).open();
                return true;
            }

            if (widget.typeId == 9 && ((ChestObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                ((ChestObject) widget).use();
                return true;
            }

            if (widget.typeId == 10 && ((ScriptedMapObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                ((ScriptedMapObject) widget).triggerClick();
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same four tests as tryInteract, so an attack is refused exactly when an interaction
     * would succeed.
     */
    public final boolean canAttack() {
        Vector objects = GameScreen.instance.gameMap.getVisibleSpritesOfLayer(3);

        for (int i = 0; objects != null && i < objects.size(); ++i) {
            Widget widget;
            if ((widget = (Widget) objects.elementAt(i)).typeId == 2 && ((ScriptedMapObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                return false;
            }

            if (widget.typeId == 3 && ((MapBoxObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                return false;
            }

            if (widget.typeId == 9 && ((ChestObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                return false;
            }

            if (widget.typeId == 10 && ((ScriptedMapObject) widget).canInteract() && this.isFacingTarget(widget.getX(), widget.getY())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Without combat the hero just returns to standing instead of entering retreat state 5.
     */
    public final void retreat() {
        if (!GameScreen.instance.gameMap.combatAllowed) {
            this.setActionState(0);
            return;
        }
        this.setActionState(5);
    }

    // Picks the usable consumable with the smallest HP bonus that restores HP (0) or SP (1).
    private ItemStats findSmallestPotion(int kind) {
        Vector items = this.bag;
        ItemStats best = null;

        for (int i = 0; i < items.size(); ++i) {
            ScriptSlot slot;
            Item data;
            ItemStats stats;
            if ((data = (slot = (ScriptSlot) items.elementAt(i)).data).type == 5 && (stats = (ItemStats) data).canUse == 2) {
                if (kind == 0 && stats.hpBonus != 0) {
                    if (best == null) {
                        best = (ItemStats) data;
                    } else {
                        ItemStats candidate;
                        if ((candidate = (ItemStats) data).hpBonus < best.hpBonus) {
                            best = candidate;
                        }
                    }
                } else if (kind == 1 && stats.spBonus != 0) {
                    if (best == null) {
                        best = (ItemStats) data;
                    } else {
                        ItemStats candidate;
                        if ((candidate = (ItemStats) data).spBonus < best.spBonus) {
                            best = candidate;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Consumes one of the weakest SP potion and caps sp at spTotal. The gain is shown with display
     * style 2, the style used for every gain in this class. Returns false and changes nothing when
     * there is no potion.
     */
    public final boolean restoreSp() {
        ItemStats item;
        if ((item = this.findSmallestPotion(1)) == null) {
            return false;
        }
        sp += item.spBonus;
        if (sp > spTotal) {
            sp = spTotal;
        }

        this.addItem(item, -1);
        this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, item.spBonus, 2);
        return true;
    }

    /**
     * Same as restoreSp, for HP.
     */
    public final boolean restoreHp() {
        ItemStats item;
        if ((item = this.findSmallestPotion(0)) == null) {
            return false;
        }
        hp += item.hpBonus;
        if (hp > hpTotal) {
            hp = hpTotal;
        }

        this.addItem(item, -1);
        this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, item.hpBonus, 2);
        return true;
    }

    /**
     * The order of checks matters. Invincibility and the 30% branch come before rage, so they
     * grant no rage. Rage is gained before dodge and block, so an avoided hit still adds 5.
     */
    public final void attackedBy(Npc attacker) {
        if (this.wudiEnabled && System.currentTimeMillis() - this.wudiLastUsed < this.wudiDuration) {
            return;
        }
        // With flag 2 set, some attacks are reflected back at the attacker.
        if (this.flags2[2] == 1 && UiHelper.chance(30)) {
            attacker.attackedBy(attacker);
            return;
        }
        this.addRage(5);
        if (UiHelper.chance(dodge)) {
            return;
        }
        if (UiHelper.chance(blockChance)) {
            return;
        }
        // The attacker may heal hpRegen on a successful hit, capped at its own hpTotal.
        if (UiHelper.chance(attacker.regenChance)) {
            attacker.hp += attacker.hpRegen;
            if (attacker.hp > attacker.hpTotal) {
                attacker.hp = attacker.hpTotal;
            }
        }

        // A critical hit ignores defense entirely. Damage is at least 1 and is then scaled by
        // getDamageType, with a small random extra. Example: ap 50, dp 20, multiplier 1 gives 30,
        // so delta is -30 minus UiHelper.randomRange(0, 5).
        int defense = this.dp;
        if (UiHelper.chance(attacker.critChance)) {
            defense = 0;
        }

        int damage;
        if ((damage = attacker.ap - defense) <= 0) {
            damage = 1;
        }
        int multiplier = this.getDamageType(attacker);
        int delta = -damage * multiplier - UiHelper.randomRange(0, 5);
        // Multiplier 1 shows style 1; any other multiplier shows style 3.
        if (multiplier == 1) {
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 3, delta, 1);
        } else {
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 3, delta, 3);
        }

        GameScreen.instance.addEffect(this);
        // If this hit would leave less than 30% of hpTotal and a potion is found, the potion is
        // drunk and the hit's damage is not applied at all.
        if (hp + delta < hpTotal * 30 / 100 && this.restoreHp()) {
            return;
        }
        int newHp = hp + delta;
        // Emergency heal: with flag 0, at most once per regenCooldown, a hit leaving less than 10%
        // is replaced by 80% of hpTotal. Example: hpTotal 1000 and newHp 50 gives 800 and shows
        // +750.
        if (this.flags2[0] == 1 && System.currentTimeMillis() - this.lastRegenTime >= this.regenCooldown && newHp < hpTotal * 10 / 100) {
            this.lastRegenTime = System.currentTimeMillis();
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, hpTotal * 80 / 100 - newHp, 2);
            newHp = hpTotal * 80 / 100;
        }

        hp = newHp;
        if (hp <= 0) {
            this.die();
            return;
        }
        // Outside the alternate states, the hero enters hurt state 3 if such an action exists;
        // otherwise the current action is pushed in the attacker's direction.
        if (this.actionState != 11 && this.actionState != 12) {
            if (this.findAction(3) != null) {
                this.setActionState(3);
                return;
            }
            this.findAction(this.actionState).startMove(attacker.direction);
        }
    }

    /**
     * Skill hits differ from normal hits. They are ignored while dead and give no rage or chance
     * branch. Damage adds skill.power with no random extra, the emergency heal threshold is 20%,
     * and the hurt reaction applies even in states 11 and 12.
     */
    public final void takeSkillHit(Npc attacker, Effect skill) {
        if (this.actionState == 4) {
            return;
        }
        if (this.wudiEnabled && System.currentTimeMillis() - this.wudiLastUsed < this.wudiDuration) {
            return;
        }
        if (UiHelper.chance(dodge)) {
            return;
        }
        if (UiHelper.chance(blockChance)) {
            return;
        }
        int defense = this.dp;
        int damage;
        if ((damage = attacker.ap + skill.power - defense) <= 0) {
            damage = 1;
        }

        int multiplier = this.getDamageType(attacker);
        int delta = -damage * multiplier;
        if (multiplier == 1) {
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 3, delta, 1);
        } else {
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 3, delta, 3);
        }

        if (hp + delta < hpTotal * 30 / 100 && this.restoreHp()) {
            return;
        }
        int newHp = hp + delta;
        if (this.flags2[0] == 1 && System.currentTimeMillis() - this.lastRegenTime >= this.regenCooldown && newHp < hpTotal * 20 / 100) {
            this.lastRegenTime = System.currentTimeMillis();
            this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, hpTotal * 80 / 100 - newHp, 2);
            newHp = hpTotal * 80 / 100;
        }

        hp = newHp;
        if (hp <= 0) {
            this.die();
            return;
        }
        if (this.findAction(3) != null) {
            this.setActionState(3);
            return;
        }
        this.findAction(this.actionState).startMove(attacker.direction);
    }

    public final void die() {
        this.changeAction(4);
    }

    /**
     * Appends a marquee message, hides any dialog and refills HP and SP before standing up.
     */
    public final void revive() {
        GameScreen.instance.marqueeText.append("\u6210\u529f\u590d\u6d3b!");
        Dialog.showing = false;
        this.resetHp();
        this.changeAction(0);
    }

    /**
     * The alternate walk returns to the alternate stand, state 11 stays as it is, and everything
     * else returns to standing; input bits are cleared afterwards.
     */
    public final void finishAction() {
        if (this.actionState == 12) {
            this.changeAction(11);
        } else if (this.actionState != 11) {
            this.changeAction(0);
        }

        this.resetInput();
    }

    /**
     * Only the last level gained plays the level-up effect. A count of 0 or less does nothing.
     */
    public final void addLevels(int count) {
        for (int i = 0; i < count; ++i) {
            if (i == count - 1) {
                this.levelUp(true);
            } else {
                this.levelUp(false);
            }
        }

    }

    /**
     * Stops at level 60. Otherwise it loads the table rows filtered on "lv" equal to the next
     * level, and needs a header row plus at least one value row. Each column is passed to
     * setProperty, so the row can set any property, including the experience thresholds. Stats are
     * then recalculated and HP/SP refilled.
     */
    public final void levelUp(boolean showEffect) {
        if (level >= 60) {
            return;
        }
        int nextLevel = level + 1;
        String[][] filter = new String[][]{{"lv", "", "=", nextLevel + "", "", ""}};
        Vector table;
        // The first row holds the column names, the second the values for the next level.
        if ((table = UiHelper.loadTable(ResourcePaths.heroLvImagePath, filter, 1)) == null || table.size() <= 1) {
            return;
        }
        String[] keys = (String[]) table.elementAt(0);
        String[] values = (String[]) table.elementAt(1);

        for (int i = 0; i < values.length; ++i) {
            this.setProperty(keys[i], values[i]);
        }

        this.recalcStats();
        this.resetHp();
        if (showEffect) {
            // The effect copies the shared effect layer's setup and is attached at the hero's
            // position.
            TimedSprite effect;
            (effect = new TimedSprite()).setX(this.getX());
            effect.setY(this.getY());
            GameScreen.instance.effectLayer.copyTo(effect);
            this.addChild(effect);
        }
    }

    /**
     * Gains are ignored while rageFull. Reaching 100 caps it and stamps the time that updateRage
     * counts from.
     */
    public final void addRage(int amount) {
        if (!this.rageFull) {
            this.rage += amount;
        }

        if (this.rage >= 100) {
            this.rage = 100;
            this.rageFull = true;
            this.rageFullTime = System.currentTimeMillis();
        }

    }

    // Full rage drains back to zero over five seconds.
    public final void updateRage() {
        if (!this.rageFull) {
            return;
        }
        if (System.currentTimeMillis() - this.rageFullTime >= 5000L) {
            this.rage = 0;
            this.rageFull = false;
            return;
        }
        // Linear drain. Example: 2000 ms after filling, (5000 - 2000) * 100 / 5000 = 60.
        this.rage = (int) ((5000L - System.currentTimeMillis() + this.rageFullTime) * 100L / 5000L);
    }

    /**
     * If a mode-6 transition is already running, it is restarted from frame 0 rather than a second
     * one being added.
     */
    public final void showCritFlash() {
        for (int i = 0; i < GameScreen.instance.transitions.size(); ++i) {
            ScreenTransition transition;
            if ((transition = (ScreenTransition) GameScreen.instance.transitions.elementAt(i)).mode == 6) {
                transition.frameCount = 0;
                return;
            }
        }

        GameScreen.instance.showEffect(6);
    }

    /**
     * Setting level 0 makes levelUp load the level-1 row without the effect.
     */
    public final void resetLevel() {
        level = 0;
        this.levelUp(false);
    }

    /**
     * Puts one item of each equipment type 1..4 into the bag; none of them is equipped here.
     */
    public final void initItems() {
        this.addItem((Equipment) UiHelper.createItemWithData(1, "25"), 1);
        this.addItem((Equipment) UiHelper.createItemWithData(2, "49"), 1);
        this.addItem((Equipment) UiHelper.createItemWithData(3, "2"), 1);
        this.addItem((Equipment) UiHelper.createItemWithData(4, "73"), 1);
    }

    /**
     * Only the upper bound is clamped; a negative amount is applied as is and does not call die().
     */
    public final void addHp(int amount) {
        hp += amount;
        if (hp > hpTotal) {
            hp = hpTotal;
        }

    }

    public final void addSp(int amount) {
        sp += amount;
        if (sp > spTotal) {
            sp = spTotal;
        }

    }

    /**
     * Sets starting values, then resetLevel applies the level-1 row through setProperty, which may
     * override any of them. The padding box is 16×16 centred on the hero's position. The hero ends
     * facing direction 1 and standing.
     */
    public final void initDefaults() {
        super.layout();
        this.name = UiLayout.defaultHeroName;
        this.speed = 5;
        this.gold = 500;
        this.exp = 0;
        this.hpBase = 40;
        this.hpTotal = 100;
        this.spTotal = 100;
        this.headPicName = "ui_hero";
        this.widgetId = 1;
        this.intervalBase = 5000;
        this.resetLevel();
        this.addUnlocks();
        this.initItems();
        if (this.padding == null) {
            this.padding = new Rect();
        }

        this.padding.x = -8;
        this.padding.y = -8;
        this.padding.width = 16;
        this.padding.height = 16;
        this.setDirectionChange(1);
        this.changeAction(0);
    }

    /**
     * Exposes the experience span and next-level threshold under the same keys setProperty
     * accepts; all other keys go to the base class.
     */
    public final String getProperty(String key) {
        if (key.equals("nextLvExp+")) {
            return this.levelExpGain + "";
        } else {
            return key.equals("nextLvExpTotal") ? this.levelExpTotal + "" : super.getProperty(key);
        }
    }

    /**
     * "nextLvExp+" adds a span on top of the current threshold and lifts exp to at least the level
     * start. Example: total 100 and value 150 give prev 100 and total 250. "nextLvExp" sets an
     * absolute threshold instead: total 100 and value 250 give prev 100 and gain 150, with exp
     * untouched.
     */
    public final void setProperty(String key, String value) {
        if (key.equals("nextLvExp+")) {
            this.levelExpGain = UiHelper.parseIntOr(value, this.levelExpGain);
            this.prevLevelExp = this.levelExpTotal;
            if (this.exp < this.prevLevelExp) {
                this.exp = this.prevLevelExp;
            }

            this.levelExpTotal += this.levelExpGain;
        } else if (key.equals("nextLvExp")) {
            this.prevLevelExp = this.levelExpTotal;
            this.levelExpTotal = UiHelper.parseIntOr(value, this.levelExpTotal);
            this.levelExpGain = this.levelExpTotal - this.prevLevelExp;
        } else {
            super.setProperty(key, value);
        }
    }

    public final void update() {
        super.update();
    }

    /**
     * Builds the whole record in memory first, so an exception before the store call leaves the
     * stored record unchanged. The stack trace is printed and nothing is rethrown. Null strings
     * become "" because writeUTF cannot write null.
     */
    public final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(this.widgetId);
            if (this.name == null) {
                this.name = "";
            }
            out.writeUTF(this.name);
            out.writeInt(this.getX());
            out.writeInt(this.getY());
            out.writeInt(this.getFootHeight());
            out.writeInt(this.padding.x);
            out.writeInt(this.padding.y);
            out.writeInt(this.padding.width);
            out.writeInt(this.padding.height);
            out.writeUTF(this.getProperty("ResID"));
            out.writeUTF(this.getProperty("afile"));
            out.writeInt(this.actionState);
            out.writeInt(this.direction);
            out.writeInt(this.speed);
            out.writeInt(level);
            out.writeInt(this.gold);
            out.writeInt(this.hpBase);
            out.writeInt(this.hpTotal);
            out.writeInt(hp);
            out.writeInt(this.spBase);
            out.writeInt(this.spTotal);
            out.writeInt(this.sp);
            out.writeInt(this.dpBase);
            out.writeInt(this.dp);
            out.writeInt(this.apBase);
            out.writeInt(this.ap);
            out.writeInt(this.dodgeBase);
            out.writeInt(this.dodge);
            out.writeInt(this.hitBase);
            out.writeInt(this.hit);
            out.writeInt(this.intervalBase);
            out.writeInt(this.interval);
            out.writeInt(this.regenChance);
            out.writeInt(this.hpRegen);
            out.writeInt(this.hpSpeed);
            out.writeInt(this.spSpeed);
            out.writeInt(this.critChance);
            out.writeInt(this.blockChance);
            out.writeUTF(this.nickname == null ? "" : this.nickname);
            out.writeInt(this.skillPoints);
            out.writeInt(this.statPoints);
            out.writeInt(this.exp);
            out.writeInt(this.levelExpGain);
            out.writeInt(this.prevLevelExp);
            out.writeInt(this.levelExpTotal);
            out.writeInt(this.rage);
            out.writeBoolean(this.rageFull);
            out.writeLong(this.rageFullTime);
            out.writeInt(this.savedFlags);
            // Each optional slot is written as 1 followed by its data, or 0 alone. load reads the
            // marker before deciding whether to read an item.
            if (this.slotOne != null) {
                out.writeInt(1);
                this.writeItem(this.slotOne, out);
            } else {
                out.writeInt(0);
            }

            if (this.slotTwo != null) {
                out.writeInt(1);
                this.writeItem(this.slotTwo, out);
            } else {
                out.writeInt(0);
            }

            if (this.slotThree != null) {
                out.writeInt(1);
                this.writeItem(this.slotThree, out);
            } else {
                out.writeInt(0);
            }

            if (this.slotFour != null) {
                out.writeInt(1);
                this.writeItem(this.slotFour, out);
            } else {
                out.writeInt(0);
            }

            // Bag entries are written as count, type and item data. load uses the type to choose
            // the class in readItem.
            out.writeInt(this.bag.size());

            int i;
            for (i = 0; i < this.bag.size(); ++i) {
                ScriptSlot slot = (ScriptSlot) this.bag.elementAt(i);
                out.writeInt(slot.count);
                out.writeInt(slot.type);
                this.writeItem(slot.data, out);
            }

            if (this.skillOne != null) {
                out.writeInt(1);
                this.writeItem(this.skillOne, out);
            } else {
                out.writeInt(0);
            }

            if (this.skillTwo != null) {
                out.writeInt(1);
                this.writeItem(this.skillTwo, out);
            } else {
                out.writeInt(0);
            }

            if (this.skillThree != null) {
                out.writeInt(1);
                this.writeItem(this.skillThree, out);
            } else {
                out.writeInt(0);
            }

            if (this.skillFour != null) {
                out.writeInt(1);
                this.writeItem(this.skillFour, out);
            } else {
                out.writeInt(0);
            }

            out.writeInt(this.unlockedIds.size());

            for (i = 0; i < this.unlockedIds.size(); ++i) {
                out.writeUTF((String) this.unlockedIds.elementAt(i));
            }

            for (i = 0; i < this.flags2.length; ++i) {
                out.writeByte(this.flags2[i]);
            }

            out.writeBoolean(this.ended);
            out.writeBoolean(this.paused);
            out.writeInt(this.bonusPercent);

            // Each buff start is stored with the save time so the elapsed time survives a restart.
            for (i = 0; i < buffExpiry.length; ++i) {
                out.writeLong(buffExpiry[i]);
                out.writeLong(System.currentTimeMillis());
            }

            if (this.portraitName == null) {
                this.portraitName = "";
            }

            out.writeUTF(this.portraitName);
            if (this.animFile == null) {
                this.animFile = "";
            }

            out.writeUTF(this.animFile);
            out.writeInt(this.portraitIndex);
            // Only TimedSprite effects are written, with their count first. Each carries
            // mode-specific fields: mode 1 stores remaining time and full duration, mode 0 stores
            // maxCount and count, and mode 2 stores counter and maxSteps.
            if (this.effects != null) {
                int timedCount = 0;
                for (i = 0; i < this.effects.size(); ++i) {
                    if (this.effects.elementAt(i) instanceof TimedSprite) {
                        ++timedCount;
                    }
                }
                out.writeInt(timedCount);

                for (i = 0; i < this.effects.size(); ++i) {
                    if (!(this.effects.elementAt(i) instanceof TimedSprite)) {
                        continue;
                    }
                    TimedSprite effect = (TimedSprite) this.effects.elementAt(i);
                    out.writeByte(effect.mode);
                    out.writeUTF(effect.fileName);
                    out.writeInt(effect.id);
                    out.writeInt(effect.getFootHeight());
                    if (effect.mode == 1) {
                        out.writeLong(effect.durationMs - (System.currentTimeMillis() - effect.startTime));
                        out.writeLong(effect.durationMs);
                    } else if (effect.mode == 0) {
                        out.writeInt(effect.maxCount);
                        out.writeInt(effect.count);
                    } else if (effect.mode == 2) {
                        out.writeInt(effect.counter);
                        out.writeInt(effect.maxSteps);
                    }
                }
            } else {
                out.writeInt(0);
            }

            out.writeBoolean(this.wudiEnabled);
            out.writeUTF(this.headPicName);
            out.writeBoolean(this.wudiEnabled);
            out.flush();
            // Tries to overwrite an existing record and falls back to creating a new one.
            if (!RecordStoreManager.replace(ResourcePaths.heroDir, bytes.toByteArray())) {
                RecordStoreManager.save(ResourcePaths.heroDir, bytes.toByteArray());
            }

            out.close();
            bytes.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order save writes them. The stored action state is read and
     * discarded, since the hero is always restored standing. widgetId and padding are narrowed to
     * short.
     */
    public final void load() {
        byte[] data = RecordStoreManager.load(ResourcePaths.heroDir);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.widgetId = (short) in.readInt();
            this.name = in.readUTF();
            this.setX(in.readInt());
            this.setY(in.readInt());
            this.setFootHeight(in.readInt());
            this.padding.x = (short) in.readInt();
            this.padding.y = (short) in.readInt();
            this.padding.width = (short) in.readInt();
            this.padding.height = (short) in.readInt();
            this.setProperty("ResID", in.readUTF());
            this.setProperty("afile", in.readUTF());
            // Layout runs as soon as the resource ids are set, before facing and the standing
            // action are applied.
            super.layout();
            this.setDirectionChange(1);
            this.changeAction(0);
            in.readInt();
            this.setDirectionChange(in.readInt());
            this.speed = in.readInt();
            level = in.readInt();
            this.gold = in.readInt();
            this.hpBase = in.readInt();
            this.hpTotal = in.readInt();
            hp = in.readInt();
            this.spBase = in.readInt();
            this.spTotal = in.readInt();
            this.sp = in.readInt();
            this.dpBase = in.readInt();
            this.dp = in.readInt();
            this.apBase = in.readInt();
            this.ap = in.readInt();
            this.dodgeBase = in.readInt();
            this.dodge = in.readInt();
            this.hitBase = in.readInt();
            this.hit = in.readInt();
            this.intervalBase = in.readInt();
            this.interval = in.readInt();
            this.regenChance = in.readInt();
            this.hpRegen = in.readInt();
            this.hpSpeed = in.readInt();
            this.spSpeed = in.readInt();
            this.critChance = in.readInt();
            this.blockChance = in.readInt();
            this.nickname = in.readUTF();
            this.skillPoints = in.readInt();
            this.statPoints = in.readInt();
            this.exp = in.readInt();
            this.levelExpGain = in.readInt();
            this.prevLevelExp = in.readInt();
            this.levelExpTotal = in.readInt();
            this.rage = in.readInt();
            this.rageFull = in.readBoolean();
            this.rageFullTime = in.readLong();
            this.savedFlags = in.readInt();
            if (in.readInt() == 1) {
                this.slotOne = (Equipment) this.readItem(3, in);
            }

            if (in.readInt() == 1) {
                this.slotTwo = (Equipment) this.readItem(3, in);
            }

            if (in.readInt() == 1) {
                this.slotThree = (Equipment) this.readItem(3, in);
            }

            if (in.readInt() == 1) {
                this.slotFour = (Equipment) this.readItem(3, in);
            }

            // Entries are appended to whatever bag and unlockedIds already hold.
            int bagSize = in.readInt();

            for (int i = 0; i < bagSize; ++i) {
                ScriptSlot slot = new ScriptSlot();
                slot.count = in.readInt();
                slot.type = in.readInt();
                slot.data = this.readItem(slot.type, in);
                this.bag.addElement(slot);
            }

            if (in.readInt() == 1) {
                this.skillOne = (Effect) this.readItem(9, in);
            }

            if (in.readInt() == 1) {
                this.skillTwo = (Effect) this.readItem(9, in);
            }

            if (in.readInt() == 1) {
                this.skillThree = (Effect) this.readItem(9, in);
            }

            if (in.readInt() == 1) {
                this.skillFour = (Effect) this.readItem(9, in);
            }

            int unlockedCount = in.readInt();

            for (int i = 0; i < unlockedCount; ++i) {
                this.unlockedIds.addElement(in.readUTF());
            }

            for (int i = 0; i < this.flags2.length; ++i) {
                this.flags2[i] = in.readByte();
            }

            this.ended = in.readBoolean();
            this.paused = in.readBoolean();
            this.bonusPercent = in.readInt();

            // Rebuilds each buff start on the current clock, keeping the elapsed time. Example:
            // started 1000 and saved at 61000 give now - 60000.
            for (int i = 0; i < buffExpiry.length; ++i) {
                long started = in.readLong();
                long savedAt = in.readLong();
                if (started != -1L) {
                    buffExpiry[i] = System.currentTimeMillis() - (savedAt - started);
                }
            }

            this.portraitName = in.readUTF();
            this.animFile = in.readUTF();
            this.portraitIndex = in.readInt();
            int effectCount;
            if ((effectCount = in.readInt()) > 0 && this.effects == null) {
                this.effects = new Vector();
            }

            for (int i = 0; i < effectCount; ++i) {
                byte kind = in.readByte();
                TimedSprite effect = new TimedSprite();
                effect.mode = kind;
                effect.setProperty("afile", in.readUTF());
                effect.setProperty("aid", in.readInt() + "");
                effect.setFootHeight(in.readInt());
                // A timed effect restarts now with its remaining time as its duration. For the
                // invincibility effect, wudiLastUsed is also backdated. Example: duration 30000
                // and remaining 10000 give now - 20000, leaving 10 s of protection.
                if (kind == 1) {
                    long remaining = in.readLong();
                    effect.durationMs = in.readLong();
                    if (effect.fileName.equals("wudi_")) {
                        this.wudiLastUsed = System.currentTimeMillis() - (effect.durationMs - remaining);
                    }

                    effect.startTime = System.currentTimeMillis();
                    effect.durationMs = remaining;
                } else if (kind == 0) {
                    effect.maxCount = in.readInt();
                    effect.count = in.readInt();
                } else if (kind == 2) {
                    effect.counter = in.readInt();
                    effect.maxSteps = in.readInt();
                }

                effect.layout();
                this.effects.addElement(effect);
            }

            // Runs after the slots are loaded, so the suit palette and recalcStats reflect the
            // equipment; recalcStats rebuilds the derived stats read above.
            this.refreshPortrait();
            this.wudiEnabled = in.readBoolean();
            this.headPicName = in.readUTF();
            this.wudiEnabled = in.readBoolean();
            in.close();
            bytes.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes nothing when the item or the stream is null.
     */
    public final void writeItem(Item item, DataOutputStream out) throws IOException {
        if (item != null && out != null) {
            item.writeTo(out);
        }
    }

    /**
     * Types 1-4 become Equipment, 5-7 and 10-12 ItemStats, and 9 Effect. Any other type, including
     * gold type 8, returns null without reading from the stream.
     */
    public final Item readItem(int type, DataInputStream in) throws IOException {
        if (in == null) {
            return null;
        } else {
            Item item;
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
                default:
                    item = null;
                    break;
            }

            if (item == null) {
                return null;
            } else {
                item.readFrom(in);
                return item;
            }
        }
    }

    /**
     * Converts a touch at map coordinates into the same key presses the keypad produces. It is
     * ignored unless the current action accepts input.
     */
    public final void moveTo(int x, int y) {
        if (!this.findAction(this.actionState).stepping) {
            return;
        }
        // Active sprites and layer-2 type-3 objects are merged into one list ordered by Y. The
        // loop runs from the largest Y down, so the front-most hit is checked first.
        Vector sorted = new Vector();
        Vector actors = GameScreen.instance.gameMap.getActiveSprites();

        for (int i = 0; actors != null && i < actors.size(); ++i) {
            this.insertSorted(sorted, (Widget) actors.elementAt(i));
        }

        Vector objects = GameScreen.instance.gameMap.getVisibleSpritesOfLayer(2);
        for (int i = 0; objects != null && i < objects.size(); ++i) {
            if (((Widget) objects.elementAt(i)).typeId == 3) {
                this.insertSorted(sorted, (Widget) objects.elementAt(i));
            }
        }

        for (int i = sorted.size() - 1; i >= 0; --i) {
            Actor actor = (Actor) sorted.elementAt(i);
            if (UiHelper.rectContains(x, y, actor.getX() - actor.getWidth() / 2, actor.getY() - actor.getHeight() - actor.getFootHeight(), actor.getWidth(), actor.getHeight())) {
                // Touching a type 4 or 5 actor within reach faces it and presses attack. Out of
                // reach, the touch target snaps to the actor's position so the hero walks toward
                // it.
                if (actor.typeId == 4 || actor.typeId == 5) {
                    if (this.inReach(this, actor)) {
                        this.setDirectionChange(this.getDirectionToward(actor.getX(), actor.getY()));
                        this.touchKey = 8;
                        this.onKeyPressed(8, 0);
                        return;
                    }

                    x = actor.getX();
                    y = actor.getY();
                    break;
                }

                // Touching a faced interactable object delegates to tryInteract, which triggers
                // the first faced interactable found.
                if (actor.typeId == 2 && ((ScriptedMapObject) actor).canInteract() && this.isFacingTarget(actor.getX(), actor.getY())) {
                    this.tryInteract();
                    return;
                }

                if (actor.typeId == 3 && ((MapBoxObject) actor).canInteract() && this.isFacingTarget(actor.getX(), actor.getY())) {
                    this.tryInteract();
                    return;
                }

                if (actor.typeId == 9 && ((ChestObject) actor).canInteract() && this.isFacingTarget(actor.getX(), actor.getY())) {
                    this.tryInteract();
                    return;
                }

                if (actor.typeId == 10 && ((ScriptedMapObject) actor).canInteract() && this.isFacingTarget(actor.getX(), actor.getY())) {
                    this.tryInteract();
                    return;
                }
            }
        }

        // The dominant axis picks the key: left 2, down 6, right 5, up 1 (screen Y grows
        // downward). Ties go left for dx < 0; dx > 0 with dy > 0 goes down. Example: dx -10, dy 3
        // gives key 2. A touch exactly on the hero (0, 0) returns without pressing anything.
        int dx = x - this.getX();
        int dy = y - this.getY();
        if (dx < 0 && Math.abs(dx) >= Math.abs(dy)) {
            this.touchKey = 2;
        } else if (dy > 0 && Math.abs(dx) <= Math.abs(dy)) {
            this.touchKey = 6;
        } else if (dx > 0 && Math.abs(dx) >= Math.abs(dy)) {
            this.touchKey = 5;
        } else {
            if (dy >= 0 || Math.abs(dx) > Math.abs(dy)) {
                return;
            }

            this.touchKey = 1;
        }

        // In state 2, touching the faced direction becomes an attack instead of a move.
        if (this.actionState == 2 && this.isFacingTarget(x, y)) {
            this.touchKey = 8;
        }

        this.onKeyPressed(this.touchKey, 0);
    }

    public final void onTouchReleased(int x, int y) {
        if (this.touchKey >= 0) {
            this.onKeyReleased(this.touchKey, 0);
            this.touchKey = -1;
        }

    }

    // Binary insertion that keeps the list ordered by Y.
    public final void insertSorted(Vector list, Widget widget) {
        int low = 0;
        int high = list.size() - 1;
        int mid = 0;
        Widget current = null;
        int y = widget.getY();
        int currentY = 0;

        while (low <= high) {
            mid = (low + high) / 2;
            currentY = (current = (Widget) list.elementAt(mid)).getY();
            if (y == currentY) {
                break;
            }

            if (y > currentY) {
                low = mid + 1;
                continue;
            }
            high = mid - 1;
        }

        if (current == null) {
            list.insertElementAt(widget, mid);
        } else if (y <= currentY) {
            list.insertElementAt(widget, mid);
        } else if (mid == list.size() - 1) {
            list.addElement(widget);
        } else {
            list.insertElementAt(widget, mid + 1);
        }
    }

    /**
     * suitIndex is the first slot's quality only when all four slots hold items of the same
     * positive suitId; otherwise it is 1. It must be a valid index into ResourcePaths.suitHues.
     */
    public final void refreshPortrait() {
        int suitIndex = 1;
        // A full set of matching equipment switches the hero's image palette.
        if (this.slotOne != null && this.slotOne.suitId > 0 && this.slotTwo != null && this.slotThree != null && this.slotFour != null && this.slotOne.suitId == this.slotTwo.suitId && this.slotOne.suitId == this.slotThree.suitId && this.slotOne.suitId == this.slotFour.suitId) {
            suitIndex = this.slotOne.quality;
        }

        // The portrait is created lazily. If either resource fails to load, the method returns
        // before the palette update and recalcStats.
        if (this.portrait == null) {
            LevelData animation;
            if ((animation = Sprite.loadSheet(this.animFile, false)) == null) {
                return;
            }

            Image image;
            if ((image = ImageLoader.loadImage(this.portraitName, false)) == null) {
                return;
            }

            this.portrait = new Sprite(animation, image);
        }

        if (suitIndex != this.portraitIndex) {
            this.sprite.reloadImage("/res/" + this.portraitName + ".png", ResourcePaths.suitHues[suitIndex]);
            this.portraitIndex = suitIndex;
        }

        this.recalcStats();
    }

    public final boolean hasBuff(int index) {
        return this.flags2[index] == 1;
    }

    /**
     * Returns 0 without side effects if the flag is already on, otherwise 1. Index 1 also enables
     * and immediately triggers invincibility. Index 3 permanently raises the base stats before
     * recalculating. Other indices only set the flag.
     */
    public final int activate(int index) {
        if (this.flags2[index] == 1) {
            return 0;
        } else {
            this.flags2[index] = 1;
            switch (index) {
                case 1:
                    this.wudiEnabled = true;
                    this.activateWudi();
                    break;
                case 3:
                    this.hpBase += 2000;
                    this.dpBase += 100;
                    this.hitBase += 20;
                    this.recalcStats();
                    break;
                default:
                    break;
            }

            return 1;
        }
    }

    public final void addUnlocks() {
        this.unlockedIds.addElement("1");
        this.unlockedIds.addElement("2");
    }

    /**
     * A created object that is neither Equipment nor ItemStats is cast to Effect.
     */
    public final boolean addItem(int type, String id, int amount) {
        BaseCanvas created = UiHelper.createItemWithData(type, id);
        Item item;
        if (created instanceof Equipment) {
            item = (Equipment) created;
        } else if (created instanceof ItemStats) {
            item = (ItemStats) created;
        } else {
            item = (Effect) created;
        }
        return this.addItem(item, amount);
    }

    /**
     * Gold (type 8) is credited to GameScreen.battle rather than to this instance. A gold pickup
     * always counts as collected, while other items depend on addItem.
     */
    public final boolean collect(ScriptSlot slot) {
        if (slot == null) {
            return false;
        }
        int type = slot.type;
        Item data = slot.data;
        int count = slot.count;
        boolean collected;
        // Type 8 is gold, which goes straight to the purse.
        if (type == 8) {
            GameScreen.battle.gold += count;
            collected = true;
        } else {
            collected = this.addItem(data, count);
        }

        return collected;
    }

    /**
     * Appends a marquee line with the gold amount or the item name, and only when collection
     * succeeded.
     */
    public final void pickUp(ScriptSlot slot) {
        if (this.collect(slot)) {
            if (slot.type == 8) {
                GameScreen.instance.marqueeText.append(" \u62fe\u53d6" + slot.count + "\u91d1\u5e01");
                return;
            }
            GameScreen.instance.marqueeText.append(" \u62fe\u53d6" + slot.data.name);
        }
    }

    /**
     * A match needs the same type and itemId. Consumables (type above 4) stack on it directly,
     * while equipment also needs the same instanceId. A removal larger than the matched count
     * returns false and changes nothing.
     */
    public final boolean addItem(Item item, int amount) {
        if (item == null) {
            return false;
        }
        int index = -1;
        ScriptSlot slot = null;

        for (int i = 0; i < this.bag.size(); ++i) {
            Item data;
            if ((data = (slot = (ScriptSlot) this.bag.elementAt(i)).data).type == item.type && data.itemId.equals(item.itemId)) {
                if (amount < 0 && slot.count < Math.abs(amount)) {
                    return false;
                }

                if (data.type > 4) {
                    index = i;
                    break;
                }

                Equipment equipment;
                if ((equipment = (Equipment) data).instanceId == ((Equipment) item).instanceId) {
                    index = i;
                    break;
                }
            }
        }

        // slot still refers to the matched entry because the loop breaks right after setting
        // index. A stack that drops to exactly 0 is removed from the bag.
        if (index >= 0) {
            slot.count += amount;
            if (amount < 0) {
                if (slot.count == 0) {
                    this.bag.removeElementAt(index);
                } else {
                    this.bag.setElementAt(slot, index);
                }
            } else {
                this.bag.setElementAt(slot, index);
            }

            return true;
        }
        // A new entry is only created for a positive amount. Equipment gets a fresh random
        // instanceId written into the passed item itself. Adding or removing zero or less of an
        // absent item returns false.
        if (index < 0 && amount > 0) {
            ScriptSlot newSlot;
            (newSlot = new ScriptSlot()).count = amount;
            newSlot.type = item.type;
            if (item.type <= 4) {
                Equipment equipment;
                (equipment = (Equipment) item).instanceId = Math.abs(this.random.nextInt() % 100000);
                newSlot.data = equipment;
            } else {
                newSlot.data = item;
            }

            this.bag.addElement(newSlot);
            return true;
        }
        return false;
    }

    /**
     * Derived stats restart from their bases, with secondary stats at 0, before each equipped item
     * applies its bonuses. Example: apBase 100 with flag 1 gives ap 130 before equipment. HP is
     * clamped afterwards, but SP is not.
     */
    public final void recalcStats() {
        this.hpTotal = this.hpBase;
        this.spTotal = this.spBase;
        this.dp = this.dpBase;
        this.ap = this.apBase;
        if (this.flags2[1] == 1) {
            this.ap = this.apBase + this.apBase * 30 / 100;
        }

        this.dodge = this.dodgeBase;
        this.hit = this.hitBase;
        this.interval = this.intervalBase;
        this.regenChance = 0;
        this.hpRegen = 0;
        this.hpSpeed = 0;
        this.spSpeed = 0;
        this.critChance = 0;
        this.blockChance = 0;
        if (this.slotOne != null) {
            this.slotOne.applyTo(this);
        }

        if (this.slotTwo != null) {
            this.slotTwo.applyTo(this);
        }

        if (this.slotThree != null) {
            this.slotThree.applyTo(this);
        }

        if (this.slotFour != null) {
            this.slotFour.applyTo(this);
        }

        if (hp > this.hpTotal) {
            hp = this.hpTotal;
        }

    }

    public final void resetHp() {
        hp = this.hpTotal;
        this.sp = this.spTotal;
    }

    /**
     * The bonus is integer percent. Example: 100 with bonusPercent 50 gives 150. At most one level
     * is gained per call, even if exp passes several thresholds.
     */
    public final void addExp(int amount) {
        if (level >= 60) {
            return;
        }
        int gained = amount + amount * this.bonusPercent / 100;
        this.exp += gained;
        if (this.levelExpTotal <= this.exp) {
            this.levelUp(true);
        }
    }

    /**
     * Registers the actions in a fixed list. Walk (1) and alternate walk (12) fall back to stand
     * (0) and alternate stand (11) respectively. The death action does not loop, and the chase
     * action starts on its first combo sequence.
     */
    public final void initActions() {
        IdleState stand;
        (stand = new IdleState(this)).pathData = buttonLayouts[0];
        this.childActions.addElement(stand);
        PathWalker walk;
        (walk = new PathWalker(this)).stateId = 1;
        walk.idleState = 0;
        walk.pathData = buttonLayouts[1];
        walk.stepSize = 10;
        this.childActions.addElement(walk);
        PathWalker turn;
        (turn = new PathWalker(this)).stateId = 2;
        turn.pathData = buttonLayouts[2];
        turn.stepSize = 10;
        this.childActions.addElement(turn);
        PathWalker altWalk;
        (altWalk = new PathWalker(this)).stateId = 12;
        altWalk.pathData = buttonLayouts[1];
        altWalk.stepSize = 10;
        altWalk.idleState = 11;
        this.childActions.addElement(altWalk);
        Mover altStand;
        (altStand = new IdleState(this)).pathData = buttonLayouts[0];
        altStand.stateId = 11;
        this.childActions.addElement(altStand);
        Mover death;
        (death = new DeadAction(this)).pathData = buttonLayouts[9];
        death.finished = true;
        death.loops = false;
        this.childActions.addElement(death);
        WaitState hurt;
        (hurt = new WaitState(this)).pathData = buttonLayouts[3];
        this.childActions.addElement(hurt);
        IdleBehavior skill;
        (skill = new IdleBehavior(this)).pathData = buttonLayouts[6];
        this.childActions.addElement(skill);
        ChaseBehavior chase;
        (chase = new ChaseBehavior(this)).pathData = chase.comboFrames[0];
        this.childActions.addElement(chase);
        RetreatAction retreatAction = new RetreatAction(this);
        retreatAction.stepSize = 10;
        retreatAction.pathData = buttonLayouts[5];
        this.childActions.addElement(retreatAction);
    }

    /**
     * On each 8192 tick whose "num" is 1 modulo 5 (1, 6, 11, ...), hpSpeed and spSpeed are added,
     * capped at the totals and shown as gains. A missing or unparsable num counts as 0 and does
     * nothing.
     */
    public final void onMessage(ParamStore message) {
        if (message.version == 8192) {
            int tick = UiHelper.parseIntOr(message.getParam("num"), 0);
            if (this.hpSpeed > 0 && tick % 5 == 1 && hp < hpTotal) {
                hp += this.hpSpeed;
                if (hp > hpTotal) {
                    hp = hpTotal;
                }

                this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, this.hpSpeed, 2);
            }

            if (this.spSpeed > 0 && tick % 5 == 1 && this.sp < this.spTotal) {
                this.sp += this.spSpeed;
                if (this.sp > this.spTotal) {
                    this.sp = this.spTotal;
                }

                this.showDamageNumbers(this.getX(), this.getY(), this.getFootHeight() + this.getHeight() + 10, this.spSpeed, 2);
            }
        }

    }

    // Buffs last 30 minutes; the last one lasts twice as long.
    public final void checkBuffExpiry() {
        // Only the first expired slot in the order 0..3 is cleared on a given call; any others are
        // cleared on later calls. Slots 0-2 undo their base bonus, and slot 3 zeroes the
        // experience bonus.
        long now = System.currentTimeMillis();
        long buffTime = 1800000L;
        if (buffExpiry[0] != -1L && now - buffExpiry[0] > buffTime) {
            buffExpiry[0] = -1L;
            this.hitBase -= 20;
        } else if (buffExpiry[1] != -1L && now - buffExpiry[1] > buffTime) {
            buffExpiry[1] = -1L;
            this.dpBase -= 100;
        } else if (buffExpiry[2] != -1L && now - buffExpiry[2] > buffTime) {
            buffExpiry[2] = -1L;
            this.hpBase -= 500;
        } else if (buffExpiry[3] != -1L && now - buffExpiry[3] > 2L * buffTime) {
            buffExpiry[3] = -1L;
            this.bonusPercent = 0;
        }

        this.recalcStats();
    }

    /**
     * Adds to derived stats rather than bases, so a later recalcStats discards these bonuses.
     */
    public final void applyBuffs() {
        if (buffExpiry[0] != -1L) {
            this.hit += 20;
        }
        if (buffExpiry[1] != -1L) {
            this.dp += 100;
        }
        if (buffExpiry[2] != -1L) {
            this.hpTotal += 500;
        }
    }

    /**
     * Each landed hit extends the combo count, adds 5 rage and restarts the combo display from
     * frame 0 when it has a sprite.
     */
    public final void onAttackHit() {
        ++this.comboCount;
        this.lastAttackTime = System.currentTimeMillis();
        this.addRage(5);
        if (GameScreen.comboDisplay != null) {
            if (GameScreen.comboDisplay.sprite == null) {
                return;
            }
            GameScreen.comboDisplay.sprite.setFrame(0);
            GameScreen.comboDisplay.setVisible(true);
        }
    }

    public final void clearCombo() {
        this.comboCount = 0;
        this.lastAttackTime = 0L;
        if (GameScreen.comboDisplay != null) {
            GameScreen.comboDisplay.setVisible(false);
        }

    }

    /**
     * The codes 49, 51, 55, 57, 42 and 48 match the MIDP Canvas constants KEY_NUM1, KEY_NUM3,
     * KEY_NUM7, KEY_NUM9, KEY_STAR and KEY_NUM0.
     */
    public final void onKey(int keyCode) {
        if (this.actionState == 4) {
            return;
        }
        if (keyCode == 49) {
            this.useSkillOne();
        } else if (keyCode == 51) {
            this.useSkillTwo();
        } else if (keyCode == 55) {
            this.useSkillThree();
        } else if (keyCode == 57) {
            this.useSkillFour();
        } else if (keyCode == 42) {
            this.useWudi();
        } else if (keyCode == 48) {
            this.openMap();
        }
    }

    /**
     * When the current action is missing or no longer stepping, the hero drops to state 11 if
     * canRetry is set, otherwise to state 0.
     */
    public final void checkActionFinished() {
        Mover current;
        if ((current = this.findAction(this.actionState)) == null || !current.stepping) {
            if (!this.canRetry) {
                this.changeAction(0);
                return;
            }
            this.changeAction(11);
        }
    }

    /**
     * Returns true whenever invincibility is enabled, even when the cooldown blocks a new use and
     * only a marquee message is shown. When it is not enabled, the game enters state 5 with
     * pendingAction 2 and shows a confirmation dialog, and the method returns false.
     */
    public final boolean activateWudi() {
        if (this.wudiEnabled) {
            if (System.currentTimeMillis() - this.wudiLastUsed < this.wudiCooldown) {
                GameScreen.instance.marqueeText.append(" \u4e24\u6b21\u4f7f\u7528\u95f4\u96941\u5206\u949f ");
            } else {
                this.wudiLastUsed = System.currentTimeMillis();
                this.addAnimation("wudi_", 0, this.getX(), this.getY(), 0, 1, this.wudiDuration, 0, 0);
            }

            return true;
        } else {
            GameScreen.instance.setState(5);
            GameScreen.instance.pendingAction = 2;
            GameScreen.instance.showDialog(0, "\u63d0\u793a\u4fe1\u606f", "\u5f00\u542f\u65e0\u654c\u6cd5\u5b9d\u540e\u624d\u53ef\u4ee5\u4f7f\u7528\u6b64\u529f\u80fd,\u662f\u5426\u7acb\u5373\u5f00\u542f?", 0);
            return false;
        }
    }

    /**
     * Only direction keys count. The first one held becomes pendingDirection; later ones only
     * update holdDirection.
     */
    public final void setHoldDirection(int key) {
        if (key == 2 || key == 5 || key == 1 || key == 6) {
            this.holdDirection = key;
            if (this.pendingDirection == -1) {
                this.pendingDirection = key;
            }
        }

    }

    /**
     * If attack was held last, or a key other than the pending one is released, the pending
     * direction is pressed again so walking resumes. If the pending key itself is released while
     * another is held, that one takes over. Example: hold 2, then 1, then release 2, and pending
     * becomes 1 and is pressed.
     */
    public final void releaseDirection(int key) {
        if (key == 2 || key == 5 || key == 1 || key == 6) {
            if (this.holdDirection == 8 || key != this.pendingDirection) {
                if (this.pendingDirection == -1) {
                    return;
                }

                this.onKeyPressed(this.pendingDirection, -1);
                return;
            }

            if (this.holdDirection == this.pendingDirection) {
                this.pendingDirection = -1;
            } else {
                this.pendingDirection = this.holdDirection;
                this.onKeyPressed(this.holdDirection, -1);
            }
        }

    }

    /**
     * Marks attack as held, which makes releaseDirection re-press the pending direction on the
     * next direction release.
     */
    public final void startHold() {
        if (!this.repeating) {
            this.repeating = true;
        }

        this.holdDirection = 8;
    }

    // While the attack key is held, the attack repeats every 200 ms.
    public final void repeatHold() {
        if (this.repeating && System.currentTimeMillis() - this.lastRepeatTime > 200L) {
            this.onKeyPressed(8, -1);
            this.lastRepeatTime = System.currentTimeMillis();
        }

    }

    public final void stopRepeat() {
        this.repeating = false;
        this.pendingDirection = -1;
    }
}
