/*
 * Continuation for StartupCoordinator.initialize. invokeSuspend stores the resumed result and sets
 * the top bit of label. It then calls initialize again with two null arguments and this object.
 */
package app.install;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

public final class WakeContinuation extends ContinuationImpl {
  public Object result;
  public int label;
  public final StartupCoordinator owner;

  public WakeContinuation(StartupCoordinator owner, Continuation completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return owner.initialize(null, null, this);
  }
}
