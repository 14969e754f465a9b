/*
 * Maps playback states to actions and to transition decisions; both methods depend only on their
 * arguments.
 */
package app.stream;

import kotlin.collections.SetsKt;

public abstract class StateTransitions {
   public static final PlaybackAction resolveAction(PlaybackState currentState, boolean mainThread, boolean pipSuspend) {
      // Any main-thread or pipSuspend call is ignored. Otherwise Paused resumes, Connecting and
      // Reconnecting resume the pending attempt, Failed and Idle record the intent, and every
      // other state is ignored.
      if (!mainThread && !pipSuspend) {
         if (currentState == PlaybackState.Paused) {
            return PlaybackAction.RESUME_PAUSED;
         } else {
            return currentState != PlaybackState.Connecting && currentState != PlaybackState.Reconnecting
               ? (currentState == PlaybackState.Failed || currentState == PlaybackState.Idle
                  ? PlaybackAction.RECORD_INTENT
                  : PlaybackAction.IGNORE)
               : PlaybackAction.RESUME_PENDING;
         }
      } else {
         return PlaybackAction.IGNORE;
      }
   }

   public static final VodLiveStateDecision resolveTransition(PlaybackState previousState, PlaybackState newState, boolean isLiveStream) {
      // Because && binds tighter than ||, a new Reconnecting state always maps to Reconnecting,
      // while Connecting does so only when coming from Playing, Paused or Reconnecting. For
      // example, Playing to Connecting yields (Reconnecting, TRUE).
      if (newState == PlaybackState.Reconnecting
         || newState == PlaybackState.Connecting
         && SetsKt.setOf(new PlaybackState[]{PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Reconnecting}).contains(previousState)) {
         return new VodLiveStateDecision(PlaybackState.Reconnecting, Boolean.TRUE);
      } else {
         Boolean isIntentionallyStopped;
         // For live streams entering these four states the flag is FALSE; in every other case it
         // is null.
         if (isLiveStream && SetsKt.setOf(new PlaybackState[]{PlaybackState.Playing, PlaybackState.Paused, PlaybackState.StoppedOrEnded, PlaybackState.Failed}).contains(newState)) {
            isIntentionallyStopped = Boolean.FALSE;
         } else {
            isIntentionallyStopped = null;
         }

         return new VodLiveStateDecision(newState, isIntentionallyStopped);
      }
   }
}
