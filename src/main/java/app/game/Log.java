/*
 * Sends plain messages to standard output and warnings to standard error.
 */
package app.game;

/**
 * 日志输出
 */
public final class Log {

    public static void log(String msg) {
        System.out.println(msg);
    }

    public static void warn(String msg) {
        System.err.println(msg);
    }
}
