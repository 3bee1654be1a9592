package jp.synotia.sdk.core;

import android.util.Log;

/**
 * ログ出力を行うクラス
 *
 */
public class Logger {
    /**
     * Settings that decide whether the no-condition helpers write anything.
     */
    public static interface LogSwitch {
        /**
         * ログ出力有無<br>
         * @return ログ出力の可否
         */
        public boolean isEnabled();
        /**
         * 詳細ログの出力有無<br>
         * @return 詳細なログ出力の可否
         */
        public boolean isVerbose();
    }

    /**
     * ログ出力後処理を行うインターフェース
     */
    public static interface LogSink {
        /**
         * ログ出力
         * @param level ログレベル
         * @param tag タグ
         * @param message メッセージ
         */
        public void write(int level, String tag, String message);
        /**
         * ログ出力とエラー出力
         * @param tag タグ
         * @param message メッセージ
         * @param throwable 例外情報
         */
        public void writeError(String tag, String message, Throwable throwable);
    }

    /**
     * With no switch set, logging counts as enabled and verbose as disabled.
     */
    private static LogSwitch levelSwitch = null;
    private static String tag = "";
    private static LogSink sink = null;

    /**
     * ログ出力の可否<br>
     * @return ログ出力の可否
     */
    public static boolean isEnabled() {
        // The default is on when no switch is installed.
        return levelSwitch == null || levelSwitch.isEnabled();
    }

    /**
     * 詳細ログの出力の可否<br>
     * @return 詳細ログの出力の可否
     */
    public static boolean isVerbose() {
        // The default is off, so verbose and debug stay silent until a switch enables them.
        return levelSwitch == null ? false : levelSwitch.isVerbose();
    }

    /**
     * 詳細ログ出力<br>
     * @param condition 条件
     * @param message ログ
     */
    public static void logVerbose(boolean condition, String message) {
        if (condition) {
            // Android's Log gets "null" for a null message, while the sink gets the message as
            // given, possibly null.
            Log.v(tag, safeString(message));
            dispatch(Log.VERBOSE, tag, message);
        }
    }

    /**
     * 詳細ログ出力<br>
     * 設定で詳細ログが有効な場合のみ出力
     * @param message ログ
     */
    public static void verbose(String message) {
        // Gated by the verbose setting, not the enabled one.
        Logger.logVerbose(Logger.isVerbose(), message);
    }


    /**
     * 情報ログ出力<br>
     * @param condition 条件
     * @param message ログ
     */
    public static void logInfo(boolean condition, String message) {
        if (condition) {
            Log.i(tag, safeString(message));
            dispatch(Log.INFO, tag, message);
        }
    }

    /**
     * デバッグログ出力<br>
     * @param condition 条件
     * @param message ログ
     */
    public static void logDebug(boolean condition, String message) {
        if (condition) {
            Log.d(tag, safeString(message));
            dispatch(Log.DEBUG, tag, message);
        }
    }

    /**
     * デバッグログ出力<br>
     * 設定で詳細ログが有効な場合のみ出力
     * @param message ログ
     */
    public static void debug(String message) {
        // Debug output is gated by the verbose setting, like verbose.
        Logger.logDebug(Logger.isVerbose(), message);
    }

    /**
     * 警告ログ出力<br>
     * @param condition 条件
     * @param message ログ
     */
    public static void logWarn(boolean condition, String message) {
        if (condition) {
            Log.w(tag, safeString(message));
            dispatch(Log.WARN, tag, message);
        }
    }

    /**
     * 警告ログ出力<br>
     * 設定でログが有効な場合のみ出力
     * @param message ログ
     */
    public static void warn(String message) {
        // Warn, error and exception are gated only by isEnabled.
        Logger.logWarn(Logger.isEnabled(), message);
    }

    /**
     * 例外ログ出力<br>
     * @param condition 条件
     * @param message ログ
     * @param e 例外
     */
    public static void logException(boolean condition, String message, Throwable e) {
        if (condition) {
            // Logged at error level with the throwable, then passed on to the sink through
            // writeError, not write.
            Log.e(tag, safeString(message), e);
            dispatchError(tag, message, e);
        }
    }

    /**
     * 例外ログ出力<br>
     * 設定でログが有効な場合のみ出力
     * @param message ログ
     * @param e 例外
     */
    public static void exception(String message, Throwable e) {
        Logger.logException(Logger.isEnabled(), message, e);
    }

    /**
     * エラーログ出力<br>
     * @param condition 条件
     * @param message ログ
     */
    public static void logError(boolean condition, String message) {
        if (condition) {
            Log.e(tag, safeString(message));
            dispatch(Log.ERROR, tag, message);
        }
    }

    /**
     * エラーログ出力<br>
     * 設定でログが有効な場合のみ出力
     * @param message ログ
     */
    public static void error(String message) {
        Logger.logError(Logger.isEnabled(), message);
    }

    /**
     * ログ設定のクラスを設定
     * @param value ログ設定のクラス
     */
    public static void setLevelSwitch(LogSwitch value) {
        levelSwitch = value;
    }

    /**
     * ログ出力後処理を設定
     * @param value ログ出力後処理
     */
    public static void setSink(LogSink value) {
        sink = value;
    }

    /**
     * ログに出力するタグを設定
     * @param value タグ
     */
    public static void setTag(String value) {
        tag = value;
    }

    /**
     * Only used for Android's Log calls, never for the sink.
     */
    private static String safeString(String value) {
        return value == null ? "null" : value;
    }

    /**
     * Nothing is forwarded while no sink is set.
     */
    private static void dispatch(int level, String tag, String message) {
        if (sink != null) {
            sink.write(level, tag, message);
        }
    }

    private static void dispatchError(String tag, String message, Throwable throwable) {
        if (sink != null) {
            sink.writeError(tag, message, throwable);
        }
    }
}
