/*
 * Holds the integer attributes of one gem entry, filled one key/value pair at a time through
 * setField, with each recognised key parsed by UiHelper.parseIntOr and -1 passed as the default.
 */
package app.game;

public final class GemItem extends BaseCanvas {

    /**
     * Unrecognised keys are ignored and leave every field unchanged. The key must not be null,
     * since equals is called on it.
     */
    public void setField(String key, String value) {
        if (key.equals("id")) {
            UiHelper.parseIntOr(value, -1);
        } else if (key.equals("gemId")) {
            gemId = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("weaponLv")) {
            weaponLv = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("count")) {
            count = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("price")) {
            price = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("addAtr")) {
            addAtr = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("probability")) {
            probability = UiHelper.parseIntOr(value, -1);
        } else if (key.equals("type")) {
            type = UiHelper.parseIntOr(value, -1);
        }
    }

    /**
     * Each field stays 0 until its key arrives through setField.
     */
    public int gemId;
    public int weaponLv;
    public int count;
    public int price;
    public int addAtr;
    public int probability;
    public int type;
}
