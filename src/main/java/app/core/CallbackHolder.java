/*
 * Singleton exposing one shared two-argument function through a volatile static field.
 */
package app.core;

import kotlin.jvm.functions.Function2;

public final class CallbackHolder {
    public static final CallbackHolder instance = new CallbackHolder();

    public static volatile Function2 callback;
}
