/*
 * Image name plus first tile id; the id defaults to 1.
 */
package app.game;

public final class ItemInfo {
  public String imageName = "";
  
  public int firstTileId = 1;
}
