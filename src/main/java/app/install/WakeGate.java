/*
 * Decides how to handle an incoming wake link and its token. handle puts the token in the inFlight
 * cache; for a token new there, passGate checks storage for a sighting in the last seven days. A
 * seen token only runs persist. Otherwise passGate records it, parses the link and delivers the
 * map or a denial. markFirst and the accept check then hold a dedupe entry, dropped again when the
 * check rejects or throws. lock guards both caches.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.NoWhenBranchMatchedException;

public final class WakeGate {
   public final String scheme;
   public final Function0 nowMillis;
   public final Function2 runGuarded;
   public final Function1 withLock;
   public final Function2 acceptCheck;
   public final StoreHolder store;
   public final RecentFlagCache inFlight;
   public final TokenDedupeCache dedupe;
   public final Object lock;

   public WakeGate(String scheme, Function0 nowMillis, Function2 runGuarded, Function1 withLock, Function2 acceptCheck, StoreHolder store) {
      this.scheme = scheme;
      this.nowMillis = nowMillis;
      this.runGuarded = runGuarded;
      this.withLock = withLock;
      this.acceptCheck = acceptCheck;
      this.store = store;
      this.inFlight = new RecentFlagCache();
      this.dedupe = new TokenDedupeCache();
      this.lock = new Object();
   }

   public final SubmitResult handle(String link, String token, Function0 persist, Function0 callbacks) {
      boolean isNew;
      synchronized (this.lock) {
         // put returning null means the token wasn't in inFlight, so a repeat skips passGate
         // entirely and ends as DUPLICATE.
         if (this.inFlight.put(token, true) == null) {
            isNew = true;
         } else {
            isNew = false;
         }
      }

      // callbacks is invoked only for a new token; the Function2 it returns is what passGate
      // reports through.
      if (isNew && !this.passGate(link, token, persist, (Function2) callbacks.invoke())) {
         return SubmitResult.CLOSED;
      }

      // Runs the accept check through withLock only when markFirst newly added the token; a false
      // result from withLock also releases it so a later call can count as first again.
      if (this.markFirst(token) && !(Boolean) this.withLock.invoke((Function0) (new Function0() {
         public final Unit invoke() {
            boolean accepted;
            try {
               accepted = (Boolean) WakeGate.this.acceptCheck.invoke(link, token);
            } catch (Throwable e) {
               // Released before rethrowing, so a failing check doesn't leave the token marked.
               WakeGate.this.release(token);
               throw e;
            }

            if (!accepted) {
               WakeGate.this.release(token);
            }

            return Unit.INSTANCE;
         }
      }))) {
         this.release(token);
      }

      // The status depends only on the inFlight check, not on whether the accept check passed.
      if (isNew) {
         return SubmitResult.ACCEPTED;
      } else {
         return SubmitResult.DUPLICATE;
      }
   }

   public final void release(String token) {
      synchronized (this.lock) {
         this.dedupe.remove(token);
      }
   }

   // Skips tokens seen within the last 7 days, records new ones and delivers the parsed link.
   public final boolean passGate(String link, String token, Function0 persist, Function2 callbacks) {
      // Passed to runGuarded as its failure handler; reports an empty map with an unknown error.
      Function0 reportFailure = new Function0() {
         public final Unit invoke() {
            callbacks.invoke(MapsKt.emptyMap(), InstallErrors.unknownError());
            return Unit.INSTANCE;
         }
      };
      return (Boolean) this.runGuarded.invoke(new Function1() {
         public final Unit invoke(Object it) {
            reportFailure.invoke();
            return Unit.INSTANCE;
         }
      }, new Function0() {
         public final Unit invoke() {
            boolean seen = false;
            try {
               StoreHolder holder = WakeGate.this.store;
               long now = ((Number) WakeGate.this.nowMillis.invoke()).longValue();
               SdkIdentityStore identityStore = holder.store;
               try {
                  // The window starts at now minus 604800000 ms (7 × 24 × 3600 × 1000); e.g. now
                  // 1,000,000,000,000 gives 999,395,200,000.
                  seen = identityStore.database.isWakeSeenSince(token, now - 604800000L);
               } catch (StorageException e) {
                  throw e;
               } catch (ConcurrentStartException e) {
                  throw e;
               } catch (IdempotencyConflict e) {
                  throw e;
               } catch (Exception e) {
                  throw StorageErrors.wrap("android storage unavailable while reading wake_seen", e);
               }
            } catch (Exception e) {
            }

            // Exceptions from the read are swallowed above, leaving seen false, so a failed read
            // treats the token as new.
            if (seen) {
               // A repeat within seven days only runs persist and delivers nothing through
               // callbacks.
               persist.invoke();
               return Unit.INSTANCE;
            }

            try {
               StoreHolder holder = WakeGate.this.store;
               long now = ((Number) WakeGate.this.nowMillis.invoke()).longValue();
               SdkIdentityStore identityStore = holder.store;
               try {
                  // Records the click at now with the same cutoff; write failures are swallowed
                  // like the read, so delivery still proceeds.
                  identityStore.database.recordWakeClick(token, now, now - 604800000L);
               } catch (StorageException e) {
                  throw e;
               } catch (ConcurrentStartException e) {
                  throw e;
               } catch (IdempotencyConflict e) {
                  throw e;
               } catch (Exception e) {
                  throw StorageErrors.wrap("android storage unavailable while writing wake_seen", e);
               }
            } catch (Exception e) {
            }

            // Parses with a fresh clock reading, separate from the ones used for storage.
            OpenTokenResult parsed = DeepLinkParser.parseOpenLink(link, WakeGate.this.scheme, ((Number) WakeGate.this.nowMillis.invoke()).longValue());
            if (parsed instanceof OpenTokenDenied) {
               // A denial is delivered as an empty map with a TOKEN_DENIED ErrorDetail.
               callbacks.invoke(MapsKt.emptyMap(), new ErrorDetail(InstallPlusSdk.Error.Category.TOKEN_DENIED, "wake token denied (invalid_open_token)", false));
            } else if (parsed instanceof OpenTokenGranted) {
               callbacks.invoke(((OpenTokenGranted) parsed).getMap(), null);
            } else {
               throw new NoWhenBranchMatchedException();
            }
            return Unit.INSTANCE;
         }
      });
   }

   public final boolean markFirst(String token) {
      boolean first;
      synchronized (this.lock) {
         // put returning null marks the first holder; release removes the entry so the token can
         // count as first again.
         first = this.dedupe.put(token, true) == null;
      }

      return first;
   }
}
