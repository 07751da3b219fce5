/*
 * Drives one action state of an Npc. While the npc's actionState equals stateId, update() advances
 * animation frames, and at the end of the sequence or on request it hands over to another state or
 * turns the npc. Switching state resets the object findAction returns for the new state and stores
 * this stateId in its targetState. stepMove performs a movement started by startMove, one step per
 * call, and calls the subclass's onStep when nothing is moving.
 */
package app.game;

import java.util.Vector;

public abstract class Mover {
   public int stateId;
   private int stepCount = 0;

   public boolean canMove;
   public boolean stepping;
   public boolean blocked;
   public boolean turnActive;

   private boolean moving;
   private int maxSteps = 0;

   public int targetState;
   public int nextState;
   public int nextTurn;
   public short[] pathData;
   public boolean loops;

   public boolean finished;
   private int moveDir;
   private int moveStep = 0;
   public int queuedState;
   public Npc screen;

   public Mover(Npc npc) {
      this.screen = npc;
      this.reset();
   }

   /**
    * Order of preference at the end of a sequence: a queued state, then looping through nextFrame,
    * then returning to state 0 unless finished is set. A finished, non-looping mover with nothing
    * queued stays on its last frame.
    */
   private final void runNext() {
      if (this.queuedState >= 0) {
         this.enterState(this.queuedState);
      } else if (this.loops) {
         this.screen.nextFrame();
      } else if (!this.finished) {
         this.enterState(0);
      }

   }

   public void update() {
      if (this.screen.actionState != this.stateId) {
         return;
      }

      if (this.moving) {
         return;
      }

      // -1 in both nextState and nextTurn means no pending request, the value reset() sets.
      if (this.nextState < 0 && this.nextTurn < 0) {
         if (this.isAtLastIndex()) {
            this.runNext();
            return;
         }

         this.screen.nextFrame();
      } else {
         // A pending state switch and a pending turn can both apply in one call, with the state
         // switched first.
         if (this.nextState >= 0) {
            this.enterState(this.nextState);
         }

         if (this.nextTurn >= 0) {
            this.startTurn(this.nextTurn);
            return;
         }
      }

   }

   private void enterState(int state) {
      if (this.screen.widgetId == 2) {
         this.screen.actionState = state;
         this.screen.findAction(this.screen.actionState).reset();
         // The new state's action records this stateId as targetState, so it knows which state
         // handed over.
         this.screen.findAction(this.screen.actionState).targetState = this.stateId;
         this.screen.playCurrentFrame();
      } else {
         this.screen.actionState = state;
         this.screen.findAction(this.screen.actionState).reset();
         this.screen.findAction(this.screen.actionState).targetState = this.stateId;
         this.screen.playCurrentFrame();
      }

   }

   private final void startTurn(int direction) {
      this.screen.direction = direction;
      // Clears nextTurn on the action currently selected on the npc, so the turn request is
      // consumed.
      this.screen.findAction(this.screen.actionState).nextTurn = -1;
      this.screen.playCurrentFrame();
   }


   public final boolean isAtLastIndex() {
      // True on the final frame, whose index is getTotal() - 1.
      return this.screen.getCurrentFrame() == this.screen.getTotal() - 1;
   }

   public final void reset() {
      this.moving = false;
      this.queuedState = this.nextState = this.nextTurn = this.targetState = -1;
   }

   public final void startMove(int direction) {
      // Ignored unless canMove is set; the step counter restarts on each new move.
      if (!this.canMove) {
         return;
      }
      this.moving = true;
      this.stepCount =  0;
      this.moveDir = direction;
   }

   public final boolean hitsObstacle() {
      Rect bounds = this.screen.getBounds();
      Vector actors;
      if ((actors = GameScreen.instance.gameMap.getActiveSprites()) != null && actors.size() != 0) {
         for(int i = 0; i < actors.size(); ++i) {
            Widget actor = (Actor)actors.elementAt(i);
            // An actor counts as an obstacle only when the npc's box does not contain it but the
            // two boxes overlap.
            if (!bounds.contains(actor.getBounds()) && UiHelper.boxesOverlap(bounds, actor.getBounds())) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public final void stepMove() {
      if (!this.moving) {
         this.onStep();
      } else {
         ++this.stepCount;
         if (this.stepCount <= this.maxSteps) {
            // Directions are 0 up, 1 down, 2 left and 3 right, each moving moveStep pixels.
            // Stepping ends once stepCount passes maxSteps.
            if (this.moveDir == 2) {
               this.screen.moveBy(-this.moveStep, 0);
            } else if (this.moveDir == 3) {
               this.screen.moveBy(this.moveStep, 0);
            } else if (this.moveDir == 1) {
               this.screen.moveBy(0, this.moveStep);
            } else if (this.moveDir == 0) {
               this.screen.moveBy(0, -this.moveStep);
            }

            // On a tile collision the npc goes back to lastX/lastY and the move ends.
            if (this.screen.getTileCollision() > 0) {
               this.screen.setX(this.screen.lastX);
               this.screen.setY(this.screen.lastY);
               this.moving = false;
            }
         } else {
            this.moving = false;
         }

      }
   }

   public abstract void onStep();
}
