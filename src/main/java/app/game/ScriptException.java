/*
 * Checked exception with an optional message and no fields of its own.
 */
package app.game;

/**
 * 脚本执行错误，也用作脚本return/exit的信号
 */
public class ScriptException extends Exception {

    public ScriptException() {
    }

    public ScriptException(String msg) {
        super(msg);
    }
}
