/*
 * Pairs a one-argument success callback with a one-argument error callback in final fields.
 */
package app.install;

import kotlin.jvm.functions.Function1;

public final class CallbackPair {
  public final Function1 onSuccess;
  public final Function1 onError;

  public CallbackPair(Function1 onSuccess, Function1 onError) {
    this.onSuccess = onSuccess;
    this.onError = onError;
  }
}
