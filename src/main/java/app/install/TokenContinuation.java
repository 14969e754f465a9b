package app.install;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

public final class TokenContinuation extends ContinuationImpl {
  public Object result;
  public int label;
  public SdkContext tokenState;
  public final StartupCoordinator owner;

  public TokenContinuation(StartupCoordinator owner, Continuation completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sets the top bit of label, then re-enters awaitStartup with a null argument and this object as
    // the continuation.
    this.label |= Integer.MIN_VALUE;
    return owner.awaitStartup(null, this);
  }
}
