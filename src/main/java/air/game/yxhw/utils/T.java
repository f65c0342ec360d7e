/*
 * Shows text prompts through one shared Toast that is built on first use and then reused, so a new
 * message replaces the text already on screen instead of queuing another. initT must be called
 * first for the overloads that take no Context; until then they silently do nothing. Duration is
 * fixed only when the Toast is first built: later calls just change the text and call show again.
 * So a showLong after a showShort keeps the short duration. The show overloads pick long when the
 * text has more than 8 characters.
 */
package air.game.yxhw.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类，复用同一个Toast对象显示提示。
 */

public class T {
    /**
     * Fallback context used to build the Toast; while it is null, the overloads that take no
     * Context are no-ops.
     */
    private static Context tContext;
    /**
     * Single shared Toast; once set it is never replaced, so its first context and duration
     * persist for every later call.
     */
    private static Toast toast;

    /**
     * 初始化Toast
     *
     * @param context 调用者的上下文
     */
    public static void initT(Context context) {
        // Only the reference is kept; no Toast is created here, and calling this again does not
        // rebuild an existing Toast.
        tContext = context;
    }

    /**
     * 是否初始化Toast
     *
     * @return false:未初始化 true:已初始化
     */
    public static boolean isInit() {
        return tContext != null;
    }

    /**
     * 显示短时间提示
     *
     * @param text 消息内容
     */
    public static void showShort(CharSequence text) {
        if (toast == null) {
            if (tContext != null) {
                toast = Toast.makeText(tContext, text, Toast.LENGTH_SHORT);
            }
        } else {
            toast.setText(text);
        }
        // Still null when no context has been set, so nothing is shown.
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 显示短时间提示
     *
     * @param resId 消息内容
     */
    public static void showShort(int resId) {
        if (toast == null) {
            if (tContext != null) {
                toast = Toast.makeText(tContext, resId, Toast.LENGTH_SHORT);
            }
        } else {
            toast.setText(resId);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 显示长时间提示
     *
     * @param text 消息内容
     */
    public static void showLong(CharSequence text) {
        if (toast == null) {
            if (tContext != null) {
                toast = Toast.makeText(tContext, text, Toast.LENGTH_LONG);
            }
        } else {
            toast.setText(text);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 显示长时间提示
     *
     * @param resId 消息内容
     */
    public static void showLong(int resId) {
        if (toast == null) {
            if (tContext != null) {
                toast = Toast.makeText(tContext, resId, Toast.LENGTH_LONG);
            }
        } else {
            toast.setText(resId);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 根据文字长度自动显示不同提示时间
     *
     * @param text 消息内容
     */
    public static void show(CharSequence text) {
        if (toast == null) {
            if (tContext != null) {
                // Example: "Hello world" has 11 characters, above 8, so it gets LENGTH_LONG, while
                // "OK" gets LENGTH_SHORT; this choice happens only on first creation.
                if (text.length() > 8) {
                    toast = Toast.makeText(tContext, text, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(tContext, text, Toast.LENGTH_SHORT);
                }
            }
        } else {
            toast.setText(text);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 根据文字长度自动显示不同提示时间
     *
     * @param resId 消息内容对应的资源Id
     */
    public static void show(int resId) {
        if (toast == null) {
            if (tContext != null) {
                // Resolves the resource to its text only to measure its length; an unknown id
                // makes getText throw.
                if (tContext.getText(resId).length() > 8) {
                    toast = Toast.makeText(tContext, resId, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(tContext, resId, Toast.LENGTH_SHORT);
                }
            }
        } else {
            toast.setText(resId);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 根据文字长度自动显示不同提示时间
     *
     * @param context 调用者
     * @param text    显示内容
     */
    public static void show(Context context, CharSequence text) {
        if (toast == null) {
            // Either context is enough; the argument wins over the stored one when both are set.
            if (tContext != null || context != null) {
                if (text.length() > 8) {
                    toast = Toast.makeText(context == null ? tContext : context, text, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context == null ? tContext : context, text, Toast.LENGTH_SHORT);
                }
            }
        } else {
            // An existing Toast keeps the context it was built with, so the context passed in is
            // ignored here.
            toast.setText(text);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 根据文字长度自动显示不同提示时间
     *
     * @param context 调用者
     * @param resId   文本Id
     */
    public static void show(Context context, int resId) {
        if (toast == null) {
            if (tContext != null || context != null) {
                if ((context == null ? tContext : context).getText(resId).length() > 8) {
                    toast = Toast.makeText(context == null ? tContext : context, resId, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context == null ? tContext : context, resId, Toast.LENGTH_SHORT);
                }
            }
        } else {
            toast.setText(resId);
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 取消toast显示
     */
    public static void hide() {
        if (toast != null) {
            // Cancelling keeps the object, so the next show call reuses it with its original
            // duration.
            toast.cancel();
        }
    }
}
