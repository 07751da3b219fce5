/*
 * Models a game character on a tile map with combat stats, a set of state handlers and skill and
 * effect playback. Each handler is a Mover in childActions found by its stateId, and actionState
 * selects the active one: tick advances it, playCurrentFrame reads its per-direction pathData, and
 * the state-change methods reset it, queue on it or switch to it. Hits come in through attackedBy
 * and takeSkillHit, which roll avoidance, subtract hp, spawn digit sprites and call die at zero or
 * below. initActions must fill childActions before tick, reset or most state methods run, because
 * they call the found handler without a null check. Scripts read and write stats through
 * getProperty and setProperty string keys, and update releases the shadow and handler list at the
 * end.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply initActions to register their state handlers and may override dropLoot, which
 * die calls.
 */
public abstract class Npc extends Actor {
   public int speed = 0; // 移动速度
   public int level = 0;
   public int gold = 0; // 金钱
   public int hpBase = 0; // hp基本值
   public int hpTotal = 0; // hp总值
   public int hp = 0; // hp实时值
   public int spBase = 0; // sp基本值
   public int spTotal = 0; // sp总值
   public int sp = 0; // sp实时值
   public int dpBase = 0; // dp基本值
   public int dp = 0; // dp(防御值)实时值
   public int apBase = 0; // ap基本值
   public int ap = 0; // ap(攻击值)实时值
   public int dodgeBase = 0; // dodge基本值
   public int dodge = 0; // 回避攻击的概率 dodge实时值
   public int hitBase = 0; // hit基本值
   public int hit = 0; // 命中率 hit实时值
   public int stunned = 0; // 是否被眩晕，是否仍处于眩晕状态
   public int angerTime = 0; // 怒气计时
   public int actionState; // 动作状态
   /**
    * Handlers looked up linearly by stateId. States used here: 0 is the fallback, 3 is requested
    * on hits, 4 is entered by die and makes both hit methods ignore damage, 6 while a kind 0–2
    * skill plays, 8 walk, 9 script freeze, 14 kind-3 skill, 15 scripted action, 17 buff.
    */
   public Vector childActions = new Vector(); // 各动作状态的处理者
   public int regenChance; // 回复几率
   public int hpRegen; // 回复HP
   public int stunChance; // 麻痹几率
   public int blockChance; // 格档几率
   public int attackBonus; // 威力加成
   public int critChance; // 灵击几率
   public int hpSpeed; // 每5秒恢复hp
   public int spSpeed; // 每5秒恢复sp
   public boolean notified; // 脚本动作结束时置位
   public int exp = 0; // 击败此人可得到经验值
   public String headPicName;// 头像路径
   public String shadowId; // 影子
   public Image shadowImage;// 影子图像

   public int direction; // 朝向
   /**
    * Widgets drawn at this actor's position by drawEffects. Entries whose removed flag is set
    * after painting are dropped from the list.
    */
   public Vector effects = new Vector();

   /**
    * Position before the latest moveBy, saved before the move is applied and clamped.
    */
   public int lastX;
   public int lastY;
   public int attackDelayMinMs = 1000;
   public int attackDelayMaxMs = 1500;
   public int attackDelayMs = 800;
   public long lastStrikeTime = 0;
   /**
    * Animation owned by this actor for kind-2 skills; drawSprite paints it and tick steps it until
    * endSkill clears it.
    */
   public TriggerBehavior skillPlayer;
   public Effect currentSkill;
   /**
    * Cleared by endSkill. While skillPlayer exists, tick ends the skill on the first frame this is
    * false.
    */
   public boolean skillActive;

   public int itemId;
   public int itemType;

   /**
    * initActions runs after the base layout and before the init script, so handlers exist before
    * onInit can change state. The shadow image is loaded only when a shadow id was set.
    */
   public void layout() {
      super.layout();
      initActions();

      if (shadowId != null) {
         shadowImage = ImageLoader.loadImage(shadowId, true);
      }
      // onInit gets this actor's widgetId as its only argument.
      Vector args = new Vector();
      args.addElement(new Integer(widgetId));
      if (text != null && !text.equals("")) {
         try {
            ScriptInterpreter script;
            // The script name is text plus "_i", so text "wolf" loads "wolf_i". A missing script
            // skips onInit, and any exception is only printed, so layout still completes.
            if ((script = ScriptInterpreter.loadScriptNoCache(text + "_i")) != null) {
               script.runScript();
               script.invoke("onInit", args);
            }
         } catch (Exception ex) {
            System.out.println("MapObject_小怪执行脚本错误_初始化");
         }
      }
   }

   /**
    * 检查所占区域内是否有值不为1的地块，有则返回1，否则返回0
    */
   public final int getTileCollision() {
      // Converts the pixel bounds to an inclusive tile range. With tile width 16, x 40 and width
      // 20 give columns 2 through 60/16 = 3.
      Rect bounds = getBounds();
      int startCol = bounds.x / GameMap.tileWidth;
      int startRow = bounds.y / GameMap.tileHeight;
      // The end index uses x + width, so a box ending exactly on a tile edge also tests the next
      // column or row.
      int endCol = (bounds.x + bounds.width) / GameMap.tileWidth;
      int endRow = (bounds.y + bounds.height) / GameMap.tileHeight;
      if (startCol < 0) {
         startCol = 0;
      }
      if (startRow < 0) {
         startRow = 0;
      }
      // Clamping keeps the tiles[row][col] lookups inside the map. A box lying fully outside
      // leaves an empty range and returns 0.
      if (endCol >= GameMap.columns) {
         endCol = GameMap.columns - 1;
      }
      if (endRow >= GameMap.rows) {
         endRow = GameMap.rows - 1;
      }
      for (int col = startCol; col <= endCol; col++) {
         for (int row = startRow; row <= endRow; row++) {
            if (GameScreen.instance.gameMap.tiles[row][col][0] != 1) {
               return 1;
            }
         }
      }
      return 0;
   }

   /**
    * Resets the skill animation, then calls stepMove on the current state's handler.
    */
   public void reset() {
      if (skillPlayer != null)
         skillPlayer.reset();
      try {
         // If no handler matches actionState this throws, and the catch prints the state and keeps
         // the actor alive.
         findAction(actionState).stepMove();
      } catch (Exception ex) {
         System.out.println("m_ActionState=" + actionState);
         ex.printStackTrace();
      }
   }

   public void drawSprite(Graphics g, int screenX, int screenY) {
      // The skill animation is drawn twice around the body, with its position first synced to the
      // actor. The two draws differ only in the fifth argument, which is true before the body and
      // false after. posY minus screenY is passed as the last argument.
      if (skillPlayer != null) {
         skillPlayer.sprite.posX = getX();
         skillPlayer.sprite.posY = getY();
         skillPlayer.sprite.draw(g, screenX, screenY, true, true, skillPlayer.sprite.posY
               - screenY);
      }

      // Draw order is shadow, body sprite, attached effects, then hp bar, so each later layer
      // paints over the earlier ones.
      drawShadow(g, screenX, screenY);

      sprite.draw(g, screenX, screenY);

      drawEffects(g, screenX, screenY);

      /* 画血条 */
      if (hpTotal > 0 && (typeId == 4 || typeId == 5)) {
         // Only types 4 and 5 get a bar, and only when hpTotal is positive, which keeps the
         // division inside drawHpBar from reaching zero.
         drawHpBar(g, screenX, screenY);
      }

      if (skillPlayer != null) {
         skillPlayer.sprite.draw(g, screenX, screenY, true, false, skillPlayer.sprite.posY
               - screenY);
      }
   }

   /**
    * A skill animation is ended when it sits on its last frame or when skillActive was cleared,
    * and stepped one frame otherwise. Ending it before the handler update lets the handler see the
    * state endSkill leaves.
    */
   public void tick() {
      if (skillPlayer != null) {
         if (skillPlayer.getCurrentFrame() == skillPlayer.getTotal() - 1
               || skillActive == false) {
            endSkill();
         } else {
            skillPlayer.nextFrame();
         }
      }

      // Throws if actionState has no handler, so initActions or changeAction must have made one
      // for it.
      findAction(actionState).update();

   }

   public final void drawHpBar(Graphics g, int screenX, int screenY) {
      // The bar is 30 px wide for type 4 and 20 px otherwise, centred on the actor's x and raised
      // by sprite height plus foot height plus 4.
      int hpBarW = 20;
      if (typeId == 4) {
         hpBarW = 30;
      }
      int hpBarH = 3, hpBarHalfW = hpBarW / 2, hpBarOffsetY = getHeight()
            + getFootHeight() + 4;
      int hpCurrentW = 0;

      int x = getX() - hpBarHalfW - screenX;
      int y = getY() - hpBarOffsetY - screenY;
      g.setColor(0xFFFFFF);
      g.drawRect(x - 1, y - 1, hpBarW + 1, hpBarH + 1);

      g.setColor(0xFF0000);
      // Multiplying before dividing keeps precision: 20 × 50 / 200 gives a 5 px red fill for 50 of
      // 200 hp.
      hpCurrentW = hpBarW * hp / hpTotal;
      g.fillRect(x, y, hpCurrentW, hpBarH);
   }

   public final void drawShadow(Graphics g, int screenX, int screenY) {
      if (shadowImage != null) {
         g.drawImage(shadowImage, getX() - screenX, getY() - screenY,
               Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   /**
    * Every effect is moved to the actor's current position before it paints, so attached effects
    * follow the actor.
    */
   public final void drawEffects(Graphics g, int screenX, int screenY) {
      Widget child = null;
      for (int i = 0; i < effects.size(); i++) {
         child = (Widget) effects.elementAt(i);
         child.setY(getY());
         child.setX(getX());
         child.paint(g, screenX, screenY);
         // After the removal, update is called on the effect and i is decremented so the element
         // that shifted into slot i is not skipped.
         if (child.removed) {
            effects.removeElementAt(i);
            child.update();
            i--;
         }
      }
   }

   /**
    * Returns the damage multiplier. It is 2 when the attacker is the battle player with full rage
    * or a UiHelper.chance roll on the attacker's hit succeeds, and 1 otherwise.
    */
   public final int getDamageType(Npc attacker) {
      // The rage test comes first, so the hit roll is skipped when it already holds. Only the
      // battle player triggers the crit flash.
      if ((attacker == GameScreen.battle && GameScreen.battle.rageFull) || UiHelper.chance(attacker.hit)) {
         if (attacker == GameScreen.battle)
            (GameScreen.battle).showCritFlash();
         return 2;
      }
      return 1;
   }

   /**
    * Melee hit. Checks run in order: already in state 4, attacker of type 2, dodge roll, block
    * roll. Any of them ends the hit with no damage and no number shown.
    */
   public void attackedBy(Npc attacker) {
      // 没有血时
      if (actionState == 4) {
         return;
      }

      // Attackers of type 2 never deal damage.
      if (attacker.typeId == 2) {
         return;
      }

      // 被回避
      if (UiHelper.chance(dodge)) {
         return;
      }

      // 被格档
      if (UiHelper.chance(blockChance)) {
         return;
      }

      // 对方被恢复hp
      if (UiHelper.chance(attacker.regenChance)) {
         // A successful regen roll heals the attacker by hpRegen, capped at its hpTotal, before
         // damage is computed.
         attacker.hp += attacker.hpRegen;
         if (attacker.hp > attacker.hpTotal) {
            attacker.hp = attacker.hpTotal;
         }
      }

      int defense = dp;
      // 被灵击
      if (UiHelper.chance(attacker.critChance)) {
         defense = 0;
      }

      int damage = attacker.ap - defense;
      // Damage never drops below 1, so armour at or above attack still costs 1 per hit.
      if (damage <= 0) {
         damage = 1;
      }

      int damageType = getDamageType(attacker);

      // Example: ap 30, dp 10 gives 20; doubled it is 40; the extra UiHelper.randomRange(0, 50)
      // amount is then subtracted, so deductHp is 40 or more below zero. The value is negative and
      // is added to hp.
      int deductHp = -damage * damageType - UiHelper.randomRange(0, 50);
      hp += deductHp;

      if (damageType == 1) {
         showDamageNumbers(getX(), getY(),
               getFootHeight() + getHeight() + 3, deductHp, 0);
      } else {
         showDamageNumbers(getX(), getY(),
               getFootHeight() + getHeight() + 3, deductHp, 3);
      }

      if (hp <= 0) {
         die();
         return;
      }

      // If a state-3 handler exists, the actor turns toward the battle player and requests state
      // 3. It turns toward the player, not the attacker. setActionState only queues the change
      // when the current handler's turnActive is set.
      if (findAction(3) != null) {
         if (!isFacingTarget(GameScreen.battle.getX(), GameScreen.battle.getY()))
            setDirectionChange(getDirectionToward(GameScreen.battle.getX(),
                  GameScreen.battle.getY()));
         setActionState(3);
      }

      // Reached only when the target survived.
      GameScreen.instance.onActorHit(this);
   }

   /**
    * Skill hit. It has the same early exits as attackedBy, but no attacker regen, no crit that
    * ignores defence, no random extra damage and no onActorHit call.
    */
   public void takeSkillHit(Npc attacker, Effect skill) {
      // 没有血时
      if (actionState == 4) {
         return;
      }

      if (attacker.typeId == 2) {
         return;
      }

      // 被回避
      if (UiHelper.chance(dodge)) {
         return;
      }

      // 被格档
      if (UiHelper.chance(blockChance)) {
         return;
      }

      int defense = dp;

      // Example: ap 30 plus skill power 25 minus dp 10 gives 45, doubled to 90 when getDamageType
      // returns 2.
      int damage = attacker.ap + skill.power;
      damage = damage - defense;
      if (damage <= 0)
         damage = 1;

      int damageType = getDamageType(attacker);

      // The damage and death handling repeats attackedBy, and the same on-screen digit kinds are
      // used.
      int deductHp = -damage * damageType;
      hp += deductHp;

      if (damageType == 1) {
         showDamageNumbers(getX(), getY(),
               getFootHeight() + getHeight() + 3, deductHp, 0);
      } else {
         showDamageNumbers(getX(), getY(),
               getFootHeight() + getHeight() + 3, deductHp, 3);
      }
      if (hp <= 0) {
         die();
         return;
      }

      Mover behavior;
      // With a state-3 handler the actor switches to it. Otherwise the current handler gets
      // startMove with the attacker's facing direction.
      if ((behavior = findAction(3)) != null) {
         setActionState(3);
         return;
      } else {
         behavior = findAction(actionState);
         behavior.startMove(attacker.direction);
      }
   }

   /**
    * The death script name is text plus "_d". A null script makes the chained runScript throw
    * inside the try, and that is only printed, so exp, loot and the die event still happen.
    */
   public void die() {
      if (text != null) {
         String file = text + "_d";
         try {
            // onDie is queued on the script with id, x and y rather than invoked directly.
            ScriptInterpreter script;
            (script = ScriptInterpreter.loadScriptNoCache(file)).runScript();
            Vector args = new Vector();
            args.addElement(new Integer(widgetId));
            args.addElement(new Integer(getX()));
            args.addElement(new Integer(getY()));
            script.queueCommand("onDie", args);
         } catch (Exception ex) {
            System.out.println("MapObject_NPC执行脚本错误:onDie" + file);
         }
      }
      // Exp goes to the battle player whoever dealt the final hit. dropLoot is an overridable hook
      // that does nothing here.
      GameScreen.battle.addExp(exp);
      dropLoot();
      changeAction(4);
      showText(getX(), getY(), getFootHeight() + 3);
      removed = true;
      setVisible(false);
      ParamStore evbsMsg = new ParamStore();
      // The event carries version 4096, the die marker, plus this widget's id and position as
      // strings.
      evbsMsg.version = 4096;// die事件
      evbsMsg.setParam("src", widgetId + "");// 对象是自己
      evbsMsg.setParam("x", getX() + "");
      evbsMsg.setParam("y", getY() + "");
      EventBus.dispatch(evbsMsg);
   }

   // //////////
   // 技能相关
   // /////////////////

   public final void endSkill() {
      // Leaves state 6 back to 0 only when the actor is still in it, so a state entered meanwhile
      // is kept. A kind-2 animation is marked removed, updated and dropped, and the current skill
      // is cleared.
      if (actionState == 6)
         changeAction(0);
      skillActive = false;
      if (skillPlayer != null) {
         skillPlayer.removed = true;
         skillPlayer.update();
         skillPlayer = null;
      }
      currentSkill = null;
   }

   /**
    * startTime is stamped before the kind branches, so the cooldown checked by useSkill starts
    * even when no animation could be made.
    */
   public final void startSkill(Effect me) {
      me.startTime = System.currentTimeMillis();
      skillActive = true;
      currentSkill = me;
      // Kind 1 plays a map effect by effectId, kind 2 an animation owned by this actor, kind 0 an
      // animation handed to map layer 5, and kind 3 the state-14 attack handler.
      if (me.kind == 1) {
         GameScreen.instance.gameMap.addEffect(this, me.effectId);
         changeAction(6);
      } else if (me.kind == 2) {
         // If the animation or its sprite is missing, skillPlayer is dropped and the state stays
         // unchanged.
         skillPlayer = createSkillPlayer(me);
         if (skillPlayer != null && skillPlayer.sprite != null) {
            skillPlayer.sprite.setAction(direction);
            changeAction(6);
         } else {
            skillPlayer = null;
         }
      } else if (me.kind == 0) {
         // This animation is not stored in skillPlayer, so tick neither steps it nor calls
         // endSkill for it.
         Actor skillAnim = createSkillPlayer(me);
         if (skillAnim != null && skillAnim.sprite != null) {
            skillAnim.sprite.setAction(direction);
            GameScreen.instance.gameMap.addSprite(5, skillAnim);
            changeAction(6);
         }
      } else if (me.kind == 3) {
         AttackBehavior a;
         // The attack handler is created once and reused. Its pathData gets four consecutive
         // frames, one per direction: frameStart 20 gives {20, 21, 22, 23}.
         if ((a = (AttackBehavior) findAction(14)) == null) {
            childActions.addElement(a = new AttackBehavior(this));
         }
         a.pathData = new short[] { (short) me.frameStart, (short) (me.frameStart + 1),
               (short) (me.frameStart + 2), (short) (me.frameStart + 3) };
         a.range = me.range;
         a.skill = me;
         changeAction(14);
      }
   }

   public final void startBuffSkill(Effect me) {
      BuffBehavior a;
      if ((a = (BuffBehavior) findAction(17)) == null) {
         a = new BuffBehavior(this);
         childActions.addElement(a);
      }
      // As with kind-3 skills, buffId 40 yields {40, 41, 42, 43}, one action per facing direction,
      // and the handler is reused across buffs.
      a.pathData = new short[] { (short) me.buffId, (short) (me.buffId + 1),
            (short) (me.buffId + 2), (short) (me.buffId + 3) };

      a.effect = me;
      changeAction(17);
   }

   /**
    * A null skill is ignored. Skills with a positive buffId go to startBuffSkill and all others to
    * startSkill.
    */
   public final void useSkill(Effect me) {
      if (me == null)
         return;
      // Cooldown and sp cost apply only to the player side. Other actors cast regardless.
      if (isPlayerSide()) {
         if ((System.currentTimeMillis() - me.startTime) < me.cooldownMs)
            return;
         // While the battle is paused, sp is neither checked nor spent, but the skill still
         // starts.
         if (GameScreen.battle.paused == false) {
            // When sp is short, a dialog is shown and the game state and pendingAction are set;
            // the skill does not start and sp is unchanged.
            if (sp < me.spCost) {
               (GameScreen.instance).setState(5);
               (GameScreen.instance).pendingAction = 1;
               (GameScreen.instance).showDialog(0, "提示信息", "魔法值不足,请及时补充!", 0);
               return;
            }
            sp -= me.spCost;
	       // After paying, falling below 30% of spTotal triggers restoreSp. With spTotal 200 the
	       // threshold is 60.
	       if(sp<spTotal*30/100){
		    (GameScreen.battle).restoreSp();
	       }
	 }   
	}
      if(me.buffId>0){
        startBuffSkill(me);
      }else{
        startSkill(me);
      }
   }

   /**
    * Builds a trigger animation from the skill's resource and animation file, placed at the actor
    * and bound to this actor and skill.
    */
   private final TriggerBehavior createSkillPlayer(Effect me) {
      TriggerBehavior skillPlayer = new TriggerBehavior();

      skillPlayer.setProperty("ResID", me.resId);
      skillPlayer.setProperty("afile", me.animFile);
      skillPlayer.setX(getX());
      skillPlayer.setY(getY());
      skillPlayer.setTarget(this, me);
      return skillPlayer;
   }

   /**
    * Ignored in state 4. The state-9 handler is made on first use.
    */
   public final void freezeForScript() {

      if (actionState == 4) {
         return;
      }

      MagicBehavior a;
      // pathData comes from a table picked by typeId: 2, 4 or 5, or player side. Any other actor
      // keeps the handler's default pathData.
      if ((a = (MagicBehavior) findAction(9)) == null) {
         childActions.addElement(a = new MagicBehavior(this));
         if (typeId == 2) {
            a.pathData = ScriptedMapObject.actionIds[0];
         } else if (typeId == 5 || typeId == 4) {
            a.pathData = Level.actionIds[0];
         } else if (isPlayerSide()) {
            a.pathData = BattleScreen.buttonLayouts[0];
         }
      }
      changeAction(9);
   }

   /**
    * 当前动作不在进行中时回到动作0
    */
   public void idleCheck() {
      Mover m;
      // Stays put only while a handler exists for the current state and is stepping. Otherwise it
      // falls back to state 0.
      if (!((m = findAction(actionState)) == null || !m.stepping)) {
         return;
      }

      changeAction(0);
      return;
   }

   /**
    * Does not switch immediately. The current handler's nextState is set to 8, so it hands over
    * when it next transitions.
    */
   public final void walkTo(int targetX, int targetY) {
      WalkAction a;
      if ((a = (WalkAction) findAction(8)) == null) {
         a = new WalkAction(this);
         if (typeId == 2) {
            a.pathData = ScriptedMapObject.actionIds[1];
         } else if (typeId == 5 || typeId == 4) {
            a.pathData = Level.actionIds[1];
         } else if (isPlayerSide()) {
            a.pathData = BattleScreen.buttonLayouts[1];
         }
         childActions.addElement(a);
      }
      a.targetX = targetX;
      a.targetY = targetY;
      // targetState records the state to go back to after the walk; pathData uses index 1 of the
      // tables freezeForScript uses at index 0.
      a.targetState = actionState;

      findAction(actionState).nextState = 8;
   }

   /**
    * The same actionId is used for all four directions, so facing does not change the played
    * animation. The counter restarts on each call.
    */
   public final void playScriptedAction(int actionId, int waitCounts, boolean notifyOnFinish,
         int stepSize) {
      CountdownState a;
      if ((a = (CountdownState) findAction(15)) == null) {
         childActions.addElement(a = new CountdownState(this));
      }

      a.targetCount = waitCounts;
      a.counter = 0;
      a.notifyOnFinish = notifyOnFinish;
      a.stepSize = stepSize;
      a.pathData = new short[] { (short) actionId, (short) actionId, (short) actionId,
            (short) actionId };
      a.targetState = actionState;

      // As in walkTo, the switch to 15 is queued on the current handler and not applied here.
      findAction(actionState).nextState = 15;
   }

   /**
    * 设置动作状态
    */
   public final void setActionState(int state) {
      Mover a;
      // With no handler for the current state, the new state is applied at once. Otherwise a
      // change from a non-stepping handler to a stepping one is refused.
      if ((a = findAction(actionState)) == null) {
         actionState = state;
         playCurrentFrame();
         return;
      }
      if (!a.stepping && findAction(state).stepping) {
         return;
      }

      // The request is only queued as nextState when the current handler's turnActive is set;
      // otherwise it is dropped.
      if (a.turnActive) {
         a.nextState = state;
      }
   }

   /**
    * When no handler exists for the target state, the state is still set and the frame refreshed.
    */
   public final void changeAction(int state) {
      Mover a;
      if ((a = findAction(state)) == null) {
         actionState = state;
         playCurrentFrame();
         return;
      }
      if (!a.stepping && findAction(state).stepping) {
         return;
      }

      // The target handler is reset and remembers the state being left in targetState, which gives
      // it a state to return to.
      findAction(state).reset();
      findAction(state).targetState = actionState;
      actionState = state;
      playCurrentFrame();
   }

   /**
    * Queues the turn on the current handler via nextTurn rather than turning now.
    */
   public final void setDirection(int direction) {
      findAction(actionState).nextTurn = direction;
   }

   /**
    * Turns at once only when the current handler is blocked, clearing any queued turn. In every
    * other case the call does nothing.
    */
   public final void setDirectionChange(int direction) {
      Mover behavior;
      if ((behavior = findAction(actionState)) != null && behavior.blocked) {
         this.direction = direction;
         findAction(actionState).nextTurn = -1;
         playCurrentFrame();
         return;
      }
   }

   public final void setActionAndTarget(int act, int direction) {
      Mover behavior;
      if ((behavior = findAction(actionState)) == null) {
         actionState = act;
         playCurrentFrame();
         return;
      }

      if (!behavior.stepping && findAction(act).stepping) {
         return;
      }

      // State and direction change only when the current handler is both blocked and turnActive.
      if (behavior.blocked && behavior.turnActive) {

         findAction(act).reset();
         findAction(act).targetState = actionState;
         setActionAndDirection(act, direction);
      }
   }

   /**
    * Negative direction or act leaves that part unchanged. The sprite then shows
    * pathData[direction] of whichever state is current.
    */
   public final void setActionAndDirection(int act, int direction)// pose
   {
      if (sprite == null) {
         return;
      }

      // A direct turn cancels any turn queued on the handler being left.
      if (direction >= 0) {
         this.direction = direction;
         findAction(actionState).nextTurn = -1;
      }

      if (act >= 0) {
         findAction(act).reset();
         findAction(act).targetState = actionState;
         actionState = act;
      }
      // pathData holds one action per direction 0–3, so direction must be in that range.
      short subAction = (findAction(actionState)).pathData[this.direction];
      sprite.setAction(subAction);
   }

   public final void playCurrentFrame() {
      if (sprite == null) {
         return;
      }
      // A missing handler or a short pathData throws here and is swallowed, leaving the sprite's
      // action as it was.
      try {
         short subAction = (findAction(actionState)).pathData[direction];
         sprite.setAction(subAction);
      } catch (Exception ex) {
      }
   }

   public final void dieByScript() {
      Mover a = findAction(actionState);

      // Type 2 is sent to state 4 through its handler's queue. Types 4 and 5 vanish at once, with
      // no exp, loot, script or die event. Other types are untouched.
      if (typeId == 2) {
         a.nextState = 4;
      } else if (typeId == 5 || typeId == 4) {
         showText(getX(), getY(), getFootHeight() + 3);
         removed = true;
         setVisible(false);
      }
   }

   public void update() {
      if (shadowImage != null) {
         // The shadow is handed back to the resource cache by its id.
         ResourceCache.getInstance().take(shadowId);
         shadowImage = null;
      }
      if (childActions != null) {
         // After this childActions is null, so any later findAction call, for example from tick or
         // reset, throws.
         childActions.removeAllElements();
         childActions = null;
      }
      skillPlayer = null;

      super.update();
   }

   /**
    * Creates one sprite per character of the signed number from the damageLayer template, with aid
    * selecting the digit style.
    */
   public final void showDamageNumbers(int damageX, int damageY, int damageFootHeight,
         int damage, int aid) {
      int i = 0, len = 0;
      TimedSprite s;
      String str = damage + "";
      len = str.length();

      for (i = 0; i < len; i++) {
         s = new TimedSprite();

         GameScreen.instance.damageLayer.copyTo(s);
         s.setProperty("aid", aid + "");

         if (i == 0)// 第一个字
         {
            // The first glyph is shifted so the row is centred on damageX. With width 8 and "-40":
            // shift 12 - 4 = 8, so glyphs land at x-8, x and x+8.
            damageX -= ((s.getWidth() * len / 2) - s.getWidth() / 2);
            s.setX(damageX);
         } else {
            damageX += (s.getWidth());
            s.setX(damageX);
         }

         s.setY(damageY);
         s.setFootHeight(damageFootHeight);
         s.maxSteps = 3;
         s.accum = 2;
         s.step = 1;
         // The minus sign uses frame 10. Digits use frames 0 to 9 by their value.
         if (str.charAt(i) == '-') {
            s.sprite.setFrame(10);
         } else
            s.sprite.setFrame(UiHelper.parseIntOr(str.charAt(i) + "", 0));

         GameScreen.instance.gameMap.addSprite(2, s);
      }
   }

   /**
    * A single sprite copied from the textLayer template, raised by footHeight and added to map
    * layer 2.
    */
   public final void showText(int x, int y, int footHeight) {
      TimedSprite s = new TimedSprite();
      GameScreen.instance.textLayer.copyTo(s);
      s.setProperty("aid", "0");

      s.setX(x);
      s.setY(y);
      s.setFootHeight(footHeight);
      GameScreen.instance.gameMap.addSprite(2, s);
   }

   /**
    * Maps script keys to stat values as strings. Unknown keys go to the base class.
    */
   public String getProperty(String type) {
      if (type.equals("lv")) {
         return level + "";
      } else if (type.equals("speed")) {
         return speed + "";
      } else if (type.equals("direction")) {
         return direction + "";
      } else if (type.equals("exp")) {
         return exp + "";
      } else if (type.equals("hp")) {
         return hp + "";
      } else if (type.equals("hpBase")) {
         return hpBase + "";
      } else if (type.equals("hpTotal")) {
         return hpTotal + "";
      } else if (type.equals("sp")) {
         return sp + "";
      } else if (type.equals("spBase")) {
         return spBase + "";
      } else if (type.equals("spTotal")) {
         return spTotal + "";
      } else if (type.equals("ap")) {
         return ap + "";
      } else if (type.equals("apBase")) {
         return apBase + "";
      } else if (type.equals("dpBase")) {
         return dpBase + "";
      } else if (type.equals("dp")) {
         return dp + "";
      } else if (type.equals("dodge")) {
         return dodge + "";
      } else if (type.equals("hit")) {
         return hit + "";
      } else if (type.equals("angerTime")) {
         return angerTime + "";
      } else if (type.equals("shadowID")) {
         return shadowId;
      } else if (type.equals("headPicName")) {
         return headPicName;
      } else
         return super.getProperty(type);
   }

   /**
    * Keys ending in "+" add to the stat. An unparseable number keeps the old value, and for "+"
    * keys it adds 0.
    */
   public void setProperty(String key, String value) {
      if (key.equals("lv")) {
         level = UiHelper.parseIntOr(value, level);
      } else if (key.equals("speed")) {
         speed = UiHelper.parseIntOr(value, speed);
      } else if (key.equals("direction")) {
         // If the current handler is missing or stepping, the turn goes through
         // setDirectionChange, which only applies it when a handler is blocked. Otherwise it is
         // queued with setDirection.
         Mover a;
         if ((a = findAction(actionState)) == null || a.stepping) {
            setDirectionChange(UiHelper.parseIntOr(value, direction));
            return;
         }
         setDirection(UiHelper.parseIntOr(value, direction));
      } else if (key.equals("exp")) {
         exp = UiHelper.parseIntOr(value, exp);
      } else if (key.equals("hp")) {
         hp = UiHelper.parseIntOr(value, hp);

         // Setting hp while hpTotal is 0 makes that hp the maximum too.
         if (hpTotal == 0)
            hpTotal = hp;
      } else if (key.equals("hp+")) {
         hp = hp + UiHelper.parseIntOr(value, 0);

         if (hpTotal == 0)
            hpTotal = hp;
      } else if (key.equals("hpTotal")) {
         hpTotal = UiHelper.parseIntOr(value, hpTotal);

         if (hp > hpTotal)
            hp = hpTotal;
      } else if (key.equals("hpTotal+")) {
         hpTotal = hpTotal + UiHelper.parseIntOr(value, 0);

         if (hp > hpTotal)
            hp = hpTotal;
      } else if (key.equals("hpBase")) {
         hpBase = UiHelper.parseIntOr(value, hpBase);
      } else if (key.equals("hpBase+")) {
         hpBase = hpBase + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("sp")) {
         sp = UiHelper.parseIntOr(value, sp);
      } else if (key.equals("sp+")) {
         sp = sp + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("spTotal")) {
         spTotal = UiHelper.parseIntOr(value, spTotal);

         if (sp > spTotal)
            sp = spTotal;
      } else if (key.equals("spTotal+")) {
         spTotal += UiHelper.parseIntOr(value, 0);

         if (sp > spTotal)
            sp = spTotal;
      } else if (key.equals("spBase")) {
         // Adding the difference leaves spBase equal to the parsed value; apBase and dpBase below
         // use the same form.
         int newValue = UiHelper.parseIntOr(value, spBase);
         spBase += (newValue - spBase);
      } else if (key.equals("spBase+")) {
         spBase += UiHelper.parseIntOr(value, 0);
      } else if (key.equals("ap")) {
         ap = UiHelper.parseIntOr(value, ap);
      } else if (key.equals("ap+")) {
         ap = ap + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("apBase")) {
         int newValue = UiHelper.parseIntOr(value, apBase);
         apBase += (newValue - apBase);
      } else if (key.equals("apBase+")) {
         apBase += UiHelper.parseIntOr(value, 0);
      } else if (key.equals("dp")) {
         dp = UiHelper.parseIntOr(value, dp);
      } else if (key.equals("dp+")) {
         dp = dp + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("dpBase")) {
         int newValue = UiHelper.parseIntOr(value, dpBase);
         dpBase += (newValue - dpBase);
      } else if (key.equals("dpBase+")) {
         dpBase += UiHelper.parseIntOr(value, 0);
      } else if (key.equals("dodgeBase")) {
         // For dodgeBase and hitBase, an unparseable value falls back to the live dodge or hit
         // rather than the base.
         dodgeBase = UiHelper.parseIntOr(value, dodge);
      } else if (key.equals("dodgeBase+")) {
         dodgeBase += UiHelper.parseIntOr(value, 0);
      } else if (key.equals("dodge")) {
         dodge = UiHelper.parseIntOr(value, dodge);
      } else if (key.equals("dodge+")) {
         dodge = dodge + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("hitBase")) {
         hitBase = UiHelper.parseIntOr(value, hit);
      } else if (key.equals("hitBase+")) {
         hitBase = hitBase + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("hit")) {
         hit = UiHelper.parseIntOr(value, hit);
      } else if (key.equals("hit+")) {
         hit = hit + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("angerTime+")) {
         angerTime = angerTime + UiHelper.parseIntOr(value, 0);
      } else if (key.equals("angerTime"))
         angerTime = UiHelper.parseIntOr(value, angerTime);
      else if (key.equals("shadowID"))
         shadowId = value;
      else if (key.equals("headPicName"))
         headPicName = value;
      else if (key.equals("itemId"))
         itemId = UiHelper.parseIntOr(value, 0);
      else if (key.equals("itemType"))
         itemType = UiHelper.parseIntOr(value, 0);
      else
         super.setProperty(key, value);
   }

   /**
    * Player side may attack only types 4 and 5. A type 4 or 5 actor on the other side gets true
    * for any target, and every other actor gets false.
    */
   public final boolean canAttackTarget(Widget other) {
      if (isPlayerSide()) {
         if (other.typeId == 4 || other.typeId == 5)
            return true;
         else
            return false;
      } else {
         if (typeId == 4 || typeId == 5)
            return !isPlayerSide();
         else
            return false;
      }
   }

   /**
    * Must fill childActions with this actor's handlers. layout calls it before the init script.
    */
   public abstract void initActions();

   /**
    * Hook run by die after exp is granted. It is empty here.
    */
   public void dropLoot() {
   }

   /**
    * Returns the first handler with the given stateId, or null when none has it.
    */
   public final Mover findAction(int state) {
      Mover a;
      for (int i = 0; i < childActions.size(); i++) {
         if ((a = (Mover) childActions.elementAt(i)).stateId == state) {
            return a;
         }
      }
      return null;
   }

   /**
    * With inc true, a new Actor is built from the file and action id, raised above the head and
    * appended. With inc false, every effect whose fileName and id match is removed.
    */
   public final void addEffect(String fileName, int actionId, boolean inc) {
      if (inc) {
         Actor a = new Actor();

         a.setProperty("afile", fileName);
         a.setProperty("aid", actionId + "");
         a.layout();

         a.setFootHeight(getFootHeight()+getHeight()+3);

         a.sprite.setFrame(0);
         effects.addElement(a);
      } else {
         Actor a = null;
         for (int i = 0; i < effects.size(); i++) {
            // i is decremented after each removal so adjacent matching entries are not skipped.
            if ((a = (Actor) effects.elementAt(i)).fileName.equals(fileName)
                  && a.id == actionId) {
               effects.removeElementAt(i);
               i--;
            }
         }
      }
   }

   /**
    * counterType picks how the sprite ends: 1 after millis since now, 0 after loopCount loops, 2
    * after stepCount steps.
    */
   public final void addAnimation(String fileName, int actionId, int posX, int posY,int footHeight, int counterType, int millis,
         int loopCount, int stepCount) {
      TimedSprite sp = new TimedSprite();
      sp.setProperty("afile", fileName);
      sp.setProperty("aid", actionId + "");
      sp.setX(posX);
      sp.setY(posY);
      sp.mode = counterType;
      if (counterType == 1) {
         sp.startTime = System.currentTimeMillis();
         sp.durationMs = millis;
      } else if (counterType == 0) {
         sp.count = 0;
         sp.maxCount =loopCount;
      } else if (counterType == 2) {
         sp.counter = 0;
         sp.maxSteps = stepCount;
      }
      sp.layout();

      sp.setFootHeight(footHeight);

      sp.sprite.setFrame(0);

      GameScreen.instance.gameMap.addSprite(2, sp);
      // The sprite goes both to map layer 2 and to effects, so drawEffects also moves it to this
      // actor and paints it each frame.
      effects.addElement(sp);
   }

   public final void addChild(Widget child) {
      effects.addElement(child);
   }

   /**
    * Uses the direction code 0 up, 1 down, 2 left, 3 right. The target must be strictly ahead on
    * that axis; equal coordinates or any other direction value give false.
    */
   public final boolean isFacingTarget(int x, int y) {
      int meX = getX();
      int meY = getY();

      int dir = direction;
      if (dir == 2) {
         if (x < meX)
            return true;
         else
            return false;
      } else if (dir == 3) {
         if (x > meX)
            return true;
         else
            return false;
      } else if (dir == 0) {
         if (y < meY)
            return true;
         else
            return false;
      } else if (dir == 1) {
         if (y > meY)
            return true;
         else
            return false;
      }
      return false;
   }

   /**
    * Straight lines give the exact axis. Diagonal targets always resolve to left or right. A
    * target on the actor's own spot returns the current direction.
    */
   public final int getFacingTo(int targetX, int targetY) {
      int meX = getX();
      int meY = getY();
      if (meX == targetX) {
         if (targetY > meY) {
            return 1;
         } else if (targetY < meY) {
            return 0;
         }
      } else if (meY == targetY) {
         if (targetX > meX) {
            return 3;
         } else if (targetX < meX) {
            return 2;
         }
      } else {
         if (meX < targetX) {
            return 3;
         } else if (meX > targetX) {
            return 2;
         }
      }
      return direction;
   }

   /**
    * The position is clamped to 0 through columns × tileWidth and 0 through rows × tileHeight,
    * both ends included.
    */
   public final void moveBy(int dx, int dy) {
      lastX = getX();
      lastY = getY();
      setX(lastX + dx);
      setY(lastY + dy);

      if (getX() < 0) {
         setX(0);
      }
      if (getX() > (GameMap.columns * GameMap.tileWidth)) {
         setX(GameMap.columns * GameMap.tileWidth);
      }

      if (getY() < 0) {
         setY(0);
      }
      if (getY() > (GameMap.rows * GameMap.tileHeight)) {
         setY(GameMap.rows * GameMap.tileHeight);
      }
   }

   /**
    * Direction values outside 0–3 do not move the actor.
    */
   public final void moveForward(int distance) {
      int dir = direction;
      if (dir == 2) {
         moveBy(-distance, 0);
      } else if (dir == 3) {
         moveBy(distance, 0);
      } else if (dir == 1) {
         moveBy(0, distance);
      } else if (dir == 0) {
         moveBy(0, -distance);
      }
   }

   /**
    * Shortens a step so it stops on the goal along the facing axis. Moving left from x 100 to goal
    * 95 with distance 8 returns 5. A goal already passed gives a negative value.
    */
   public final int clampMove(int distance, int direction, int currentX,
         int currentY, int goalX, int goalY) {
      if (direction == 2) {
         if (currentX - goalX < distance) {
            distance = currentX - goalX;
         }
      } else if (direction == 3) {
         if (goalX - currentX < distance) {
            distance = goalX - currentX;
         }
      } else if (direction == 0) {
         if (currentY - goalY < distance) {
            distance = currentY - goalY;
         }
      } else if (direction == 1) {
         if (goalY - currentY < distance) {
            distance = goalY - currentY;
         }
      }
      return distance;
   }

   /**
    * 获取方向 0 top 1 bottom 2 left 3 right
    */
   public final int getDirectionTo(int targetx, int targety) {
      int meX = getX();
      int meY = getY();
      // The random roll happens on every call. It is used only when the target is off both axes,
      // picking one of the two axes that lead toward it.
      boolean random = UiHelper.chance(50);
      if (meX == targetx) {
         if (targety > meY) {
            return 1;
         } else {
            return 0;
         }
      } else if (meY == targety) {
         if (targetx > meX) {
            return 3;
         } else {
            return 2;
         }
      } else if ((meX < targetx) && (meY > targety)) {
         if (random) {
            return 0;
         } else {
            return 3;
         }
      } else if ((meX > targetx) && (meY > targety)) {
         if (random) {
            return 2;
         } else {
            return 0;
         }
      } else if ((meX > targetx) && (meY < targety)) {
         if (random) {
            return 1;
         } else {
            return 2;
         }
      } else if ((meX < targetx) && (meY < targety)) {
         if (random) {
            return 3;
         } else {
            return 1;
         }
      }
      return 2;
   }

   /**
    * 获取方向
    */
   public final int getDirectionToward(int targetx, int targety) {
      int meX = getX();
      int meY = getY();
      if (meX == targetx) {
         if (targety > meY) {
            return 1;
         } else {
            return 0;
         }
      } else if (meY == targety) {
         if (targetx > meX) {
            return 3;
         } else {
            return 2;
         }
      } else if ((meX < targetx) && (meY > targety)) {
         // Diagonal targets face along the larger gap, and a tie chooses the horizontal axis. A
         // target 10 px right and 30 px up gives 0 (up).
         if ((Math.abs(targetx - meX)) < (Math.abs(targety - meY))) {
            return 0;
         } else {
            return 3;
         }
      } else if ((meX > targetx) && (meY > targety)) {
         if ((Math.abs(targetx - meX)) < (Math.abs(targety - meY))) {
            return 0;
         } else {
            return 2;
         }
      } else if ((meX > targetx) && (meY < targety)) {
         if ((Math.abs(targetx - meX)) < (Math.abs(targety - meY))) {
            return 1;
         } else {
            return 2;
         }
      } else if ((meX < targetx) && (meY < targety)) {
         if ((Math.abs(targetx - meX)) < (Math.abs(targety - meY))) {
            return 1;
         } else {
            return 3;
         }
      }
      return 2;
   }

   /**
    * Only widgetId 1 counts as the player side.
    */
   public final boolean isPlayerSide() {
      if (super.widgetId == 1) {
         return true;
      }
      return false;
   }

   /**
    * Every active map sprite is cast to Npc and tested for hostility and overlap, skipping this
    * actor and null entries.
    */
   public final boolean hasNearbyEnemy() {
      Npc target = null;
      Vector sources = GameScreen.instance.gameMap.getActiveSprites();
      for (int i = 0; i < sources.size(); i++) {
         if ((target = ((Npc) sources.elementAt(i))) != this && target != null) {
            if (canAttackTarget(target) && collidesWith(target)) {
               return true;
            }
         }
      }

      // Non-player actors also test the battle player, so overlapping it counts whether or not it
      // is in the list.
      if ((isPlayerSide() == false)) {
         return canAttackTarget(GameScreen.battle) && collidesWith(GameScreen.battle);
      }
      return false;
   }
}
