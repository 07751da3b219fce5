/*
 * Steps the bound character forward by stepSize, undoing blocked moves, and counts arrivals at the
 * last index until targetCount requests state 9.
 */
package app.game;

public final class CountdownState extends Mover {
  public int stepSize;
  
  public int targetCount;
  
  public int counter = 0;
  
  public boolean notifyOnFinish;
  
  public CountdownState(Npc explorer) {
    super(explorer);
    this.loops = true;
    this.stateId = 15;
  }
  
  public final void onStep() {
    this.screen.moveForward(this.stepSize);
    // Step back to the last position when the move is blocked
    if (this.screen.getTileCollision() > 0 || this.screen.hasNearbyEnemy()) {
      this.screen.setX(this.screen.lastX);
      this.screen.setY(this.screen.lastY);
    } 
    if (isAtLastIndex())
      this.counter++; 
    // Equality, not >=, so state 9 is requested on the step where the count first reaches
    // targetCount.
    if (this.counter == this.targetCount) {
      this.nextState = 9;
      if (this.notifyOnFinish)
        this.screen.notified = true; 
    } 
  }
}
