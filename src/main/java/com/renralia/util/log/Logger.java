/*
 * Thin static wrappers over android.util.Log, debug at Log.d and info at Log.i; the private
 * constructor stops instantiation.
 */
package com.renralia.util.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    private Logger(){}

    /**
     * デバッグログ出力. A null message (e.g. from e.getMessage()) is logged as "null".
     */
    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * 情報ログ出力. The values are joined with ",".
     */
    public static void info(String tag, String... values) {
        // No values logs an empty message.
        Log.i(tag, TextUtils.join(",", values));
    }
}
