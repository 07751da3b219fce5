package app.game;

public final class ItemInfo {
  public String text = "";
  
  public int count = 1;
}
