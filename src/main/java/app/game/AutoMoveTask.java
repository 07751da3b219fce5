/*
 * Drives a computer-controlled mover through scripted routes, one step per call, while a battle is
 * active. onStep first picks a route by weighted roll from one of three route sets, chosen by
 * squared distance to the position of GameScreen.battle. It then runs the current step: a pause, a
 * move, a switch to state 7, or a skill use. Steps after the first must pass a chance test in
 * canProceed, and any failure sets routeIndex to -1 so the next call picks a fresh route. Moves
 * are handed to the screen's action 16 as a target point, and turns are only requested through
 * nextTurn.
 */
package app.game;

public final class AutoMoveTask extends Mover {
   /**
    * Compared against the squared distance, so 200 switches to farRoutes beyond 40000 squared
    * units.
    */
   public int viewRadius = 200;
   /**
    * -1, or any index past the end of route, means no route is active and onStep must choose one
    * first.
    */
   public int routeIndex = -1;
   // Each route step is {command, chance, argument}; the first step's chance also weights the route's selection.
   public byte[][] route;
   /**
    * Route set used when the squared distance exceeds viewRadius squared; it is the only set
    * chosen without first turning to face the battle position.
    */
   public byte[][][] farRoutes;
   /**
    * Used within viewRadius at a squared distance of 2500 or more, that is 50 units or more.
    */
   public byte[][][] nearRoutes;
   /**
    * Used when the squared distance is under 2500; like nearRoutes, it is chosen only once the
    * mover already faces the battle position.
    */
   public byte[][][] midRoutes;
   /**
    * Rows are {dx, dy, fallbackDirection} relative to the battle position; a move step with
    * argument 5 uses this table when the next step is a skill step with argument 0.
    */
   public byte[][] offsetsLeft;
   /**
    * Same row layout, used when the following skill step's argument is 1.
    */
   public byte[][] offsetsRight;
   /**
    * Same row layout, used when the following skill step's argument is 2.
    */
   public byte[][] offsetsBack;

   public AutoMoveTask(Npc npc) {
      super(npc);
      this.stepping = true;
      this.turnActive = true;
      this.blocked = true;
      this.stateId = 0;
   }

   /**
    * Runs nothing unless a battle exists, its actionState is not 4 and isAtLastIndex holds;
    * otherwise it runs at most one route step, or only a route choice or a turn request.
    */
   public final void onStep() {
      BattleScreen battle;
      if ((battle = GameScreen.battle) == null || battle.actionState == 4) {
         return;
      }

      if (!this.isAtLastIndex()) {
         return;
      }

      // A route ends once routeIndex runs past its last step; a failed chance test also leads here
      // through routeIndex -1.
      if (this.routeIndex < 0 || this.routeIndex >= this.route.length) {
         int distance = UiHelper.distanceSquared(this.screen.getX(), this.screen.getY(), battle.getX(), battle.getY());
         byte[][][] routes;
         // Example: 150 units away the squared distance 22500 is within 40000, so the mover must
         // face the battle position before a near or mid route is chosen.
         if (distance > this.viewRadius * this.viewRadius) {
            routes = this.farRoutes;
         } else {
            int direction;
            // Returns after requesting the turn; the route is chosen on a later call once the
            // facing matches.
            if ((direction = this.directionToHero()) != this.screen.direction) {
               this.nextTurn = direction;
               return;
            }

            if (distance < 2500) {
               routes = this.midRoutes;
            } else {
               routes = this.nearRoutes;
            }
         }

         // Weighted pick: with first-step chances 30, 50 and 20, a roll of 45 fails route 0 (45 <=
         // 30 is false), then matches route 1 because 30 < 45 <= 80.
         int roll = UiHelper.randomRange(1, 100);
         int weightSum = 0;

         for (int i = 0; i < routes.length; ++i) {
            if (roll > weightSum && roll <= weightSum + routes[i][0][1]) {
               this.route = routes[i];
               this.routeIndex = 0;
               break;
            }

            weightSum += routes[i][0][1];
         }
      }

      byte command;
      // Command 0 only consumes the step after its chance test, acting as a pause.
      if ((command = this.route[this.routeIndex][0]) == 0) {
         if (!this.canProceed()) {
            this.routeIndex = -1;
            return;
         }

         ++this.routeIndex;
      } else if (command == 1) {
         if (!this.canProceed()) {
            this.routeIndex = -1;
            return;
         }

         int moveDirection = -1;
         int facing = this.screen.direction;
         int targetX = -1;
         int targetY = -1;
         byte fallbackDirection = -1;
         byte[][] offsets;
         if (this.route[this.routeIndex][2] == 0) {
            moveDirection = facing;
         } else if (this.route[this.routeIndex][2] == 1) {
            if (facing == 0) {
               moveDirection = 1;
            } else if (facing == 1) {
               moveDirection = 0;
            } else if (facing == 2) {
               moveDirection = 3;
            } else if (facing == 3) {
               moveDirection = 2;
            }
         } else if (this.route[this.routeIndex][2] == 2) {
            // Rotates counterclockwise: up to left, left to down, down to right, right to up.
            if (facing == 0) {
               moveDirection = 2;
            } else if (facing == 1) {
               moveDirection = 3;
            } else if (facing == 2) {
               moveDirection = 1;
            } else if (facing == 3) {
               moveDirection = 0;
            }
         } else if (this.route[this.routeIndex][2] == 3) {
            // Rotates clockwise: up to right, right to down, down to left, left to up.
            if (facing == 0) {
               moveDirection = 3;
            } else if (facing == 1) {
               moveDirection = 2;
            } else if (facing == 2) {
               moveDirection = 0;
            } else if (facing == 3) {
               moveDirection = 1;
            }
         } else if (this.route[this.routeIndex][2] == 4) {
            targetX = GameScreen.battle.getX();
            targetY = GameScreen.battle.getY();
         } else if (this.route[this.routeIndex][2] == 5 && this.routeIndex < this.route.length - 1 && this.route[this.routeIndex + 1][0] == 3) {
            offsets = null;
            if (this.route[this.routeIndex + 1][2] == 0) {
               offsets = this.offsetsLeft;
            } else if (this.route[this.routeIndex + 1][2] == 1) {
               offsets = this.offsetsRight;
            } else if (this.route[this.routeIndex + 1][2] == 2) {
               offsets = this.offsetsBack;
            }

            // With no table for the next step's argument, the same random fallback applies.
            if (offsets != null) {
               int nearest = 0;
               // Finds the offset spot nearest the mover by Manhattan distance; if no spot is
               // closer than 1000, row 0 is used.
               int nearestDistance = 1000;

               for (int i = 0; i < offsets.length; ++i) {
                  int x = GameScreen.battle.getX() + offsets[i][0];
                  int y = GameScreen.battle.getY() + offsets[i][1];
                  if (Math.abs(x - this.screen.getX()) + Math.abs(y - this.screen.getY()) < nearestDistance) {
                     nearest = i;
                     nearestDistance = Math.abs(x - this.screen.getX()) + Math.abs(y - this.screen.getY());
                  }
               }

               targetX = GameScreen.battle.getX() + offsets[nearest][0];
               targetY = GameScreen.battle.getY() + offsets[nearest][1];
               // The row's third byte is passed with the target into the move state.
               fallbackDirection = offsets[nearest][2];
            }
         }

         // Advancing before the move means the next step run is the one after this move, such as
         // the skill step that argument 5 looked ahead to.
         ++this.routeIndex;
         this.startMoveTo(moveDirection, targetX, targetY, fallbackDirection);
         return;
      } else {
         // Command 2 faces the battle position, passes the chance test, then hands over to state
         // 7.
         if (command == 2) {
            int direction;
            if ((direction = this.directionToHero()) != this.screen.direction) {
               this.nextTurn = direction;
               return;
            }

            if (!this.canProceed()) {
               this.routeIndex = -1;
               return;
            }

            ++this.routeIndex;
            this.nextState = 7;
            return;
         }

         // Command 3 uses the skill whose index is the step's argument, but only once
         // isFacingTarget confirms the mover faces the battle position.
         if (command == 3) {
            if (!this.screen.isFacingTarget(battle.getX(), battle.getY())) {
               this.nextTurn = this.directionToHero();
               return;
            }

            if (!this.canProceed()) {
               this.routeIndex = -1;
               return;
            }

            byte eventIndex = this.route[this.routeIndex][2];
            // The step is consumed even when useSkillAt finds no skill at that index.
            this.useSkillAt(eventIndex);
            ++this.routeIndex;
            return;
         }
      }

   }

   /**
    * Step 0 always proceeds, since its chance byte serves as the route's selection weight; later
    * steps proceed only when UiHelper.chance accepts their chance byte.
    */
   public final boolean canProceed() {
      if (this.routeIndex != 0 && !UiHelper.chance(this.route[this.routeIndex][1])) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Treats the screen as a Level; returns false when it has no skill list or fewer than index + 1
    * skills, for example index 2 with two skills.
    */
   private boolean useSkillAt(int index) {
      Level level;
      if ((level = (Level)this.screen).skills == null || level.skills.size() < index + 1) {
         return false;
      } else {
         this.screen.useSkill((Effect)level.skills.elementAt(index));
         return true;
      }
   }

   /**
    * Picks the axis with the larger gap, with ties going to the vertical axis: a target 30 right
    * and 10 above gives 3, while 10 right and 30 above gives 0.
    */
   private int directionToHero() {
      int selfX = this.screen.getX();
      int selfY = this.screen.getY();
      int targetX = GameScreen.battle.getX();
      int targetY = GameScreen.battle.getY();
      if (Math.abs(selfX - targetX) > Math.abs(selfY - targetY)) {
         return targetX > selfX ? 3 : 2;
      } else {
         return targetY < selfY ? 0 : 1;
      }
   }

   /**
    * A negative targetX or targetY means no fixed target. The mover then aims 40 to 70 units from
    * where it stands, along the given direction or a random one when that is negative, and turns
    * to face it.
    */
   private void startMoveTo(int direction, int targetX, int targetY, int fallbackDirection) {
      if (targetX < 0 || targetY < 0) {
         targetX = this.screen.getX();
         targetY = this.screen.getY();
         int step = UiHelper.randomRange(40, 70);
         if (direction < 0) {
            direction = UiHelper.randomRange(0, 3);
         }

         if (direction == 0) {
            targetY -= step;
            this.nextTurn = 0;
         } else if (direction == 1) {
            targetY += step;
            this.nextTurn = 1;
         } else if (direction == 2) {
            targetX -= step;
            this.nextTurn = 2;
         } else if (direction == 3) {
            this.nextTurn = 3;
            targetX += step;
         }
      }

      // Writes the target and fallback direction into the screen's action 16, then switches to
      // state 16 to run it.
      MoveToTargetState moveState;
      (moveState = (MoveToTargetState)this.screen.findAction(16)).targetX = targetX;
      moveState.targetY = targetY;
      moveState.fallbackDirection = fallbackDirection;
      this.nextState = 16;
   }
}
