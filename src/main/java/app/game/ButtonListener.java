/*
 * Callback contract taking a Label plus integer key and action codes.
 */
package app.game;

public interface ButtonListener {
   void onItemAction(Label label, int keyCode, int action);
}
