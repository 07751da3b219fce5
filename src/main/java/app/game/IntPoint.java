/*
 * Mutable holder for a pair of public integer coordinates.
 */
package app.game;

final public class IntPoint {

    public int posX;

    public int posY;

    public IntPoint(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public IntPoint() {

    }

}
