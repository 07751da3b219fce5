/*
 * Shared static names used across the game: record-store directory keys, image paths under /res,
 * menu button labels, a six-column item table and a hue list. The String fields are not final, and
 * the final arrays still have mutable contents, so any code can change them at runtime.
 */
package app.game;

public final class ResourcePaths {

  /**
   * TitleScene.hasSaveData loads this key from the record store and treats a null result as no
   * save, so changing the value changes which saved game is found.
   */
  public static String gameDir = "game";

  public static String heroDir = "hero";
  public static String taskDir = "task";
  public static String mapDir = "map";
  public static String boxDir = "box";
  public static String acGameDir = "acGame";

  public static String monsterImagePath = "/res/monster.png";
  public static String heroLvImagePath = "/res/heroLv.png";
  public static String monsterLvImagePath = "/res/monsterLv.png";
  public static String attributeExImagePath = "/res/attributeEx.png";
  public static String equipImagePath = "/res/equip.png";
  public static String suitImagePath = "/res/suit.png";
  public static String drugImagePath = "/res/drug.png";
  public static String skillImagePath = "/res/skill.png";
  public static String fbImagePath = "/res/fb.png";
  public static String hechengImagePath = "/res/hecheng.png";

  public static String qianghuaImagePath = "/res/qianghua.png";
  public static String fingerImagePath = "/res/finger.png";

  /**
   * Eight labels in a fixed order; arrays are indexed by position, so inserting or reordering
   * entries shifts the index of every later label.
   */
  final public static String[] buttonLabels = {
      "确定",
      "返回",
      "设置",
      "购买",
      "精炼",
      "开启",
      "菜单",
      "激活",
  };

  // 道具配置表
  public static final String[][] itemTable = {
      {"100", "zhongdu", "zhongdu", "0", "0", "2"},
      {"101", "apenxue", "apenxue", "0", "0", "2"},
      {"102", "", "", "0", "0", "2"},
      {"103", "jiutianshenlei", "jiutianshenlei", "0", "0", "5"},
      {"104", "", "", "0", "0", "2"},
      {"105", "", "", "0", "0", "2"},
      {"106", "", "", "0", "0", "1"},
      {"107", "", "", "0", "0", "2"},
      {"108", "", "", "0", "0", "2"},
      {"109", "", "", "0", "0", "2"},
      {"110", "adie", "adie", "0", "0", "2"},
      {"111", "axiaoniao", "axiaoniao", "1", "0", "5"},
  };

  /**
   * Five entries, each zero.
   */
  public static final int[] suitHues = {
      0,
      0,
      0,
      0,
      0,
  };
}
