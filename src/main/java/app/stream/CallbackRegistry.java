/*
 * Tracks named subscriptions in insertion order, each with a set of holder tokens and at most one
 * active callback. Acquiring a key creates the entry with a fresh holder and returns a handle
 * whose two lambdas attach a callback for that holder or release it. A key that already has an
 * entry cannot be acquired again until all its holders are released. Every public entry point
 * takes the registry's lock.
 */
package app.stream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class CallbackRegistry {
   public final Map entries = new LinkedHashMap();

   public static Unit releaseHolder(CallbackRegistry registry, String key, Object holder) {
      registry.unregister(key, holder);
      return Unit.INSTANCE;
   }

   public static Unit attachCallback(CallbackRegistry registry, String key, Object holder, Function1 callback) {
      callback.getClass();
      registry.attach(key, holder, callback);
      return Unit.INSTANCE;
   }

   /**
    * Returns null when the key is already registered. Each handle captures its own holder object,
    * so attach and release act only for that handle's holder. Callers should reach this through
    * the synchronized acquire methods, because this method does not take the lock itself.
    */
   public final CallbackHandle createHandle(String key, boolean retained) {
      if (this.entries.containsKey(key)) {
         return null;
      }

      Object holder = new Object();
      this.entries.put(key, new CallbackRegistry.Subscription(retained, SetsKt.mutableSetOf(holder)));
      return new CallbackHandle(false, callback -> attachCallback(this, key, holder, (Function1)callback), () -> releaseHolder(this, key, holder));
   }

   public final synchronized CallbackHandle acquireRetained(String key) {
      key.getClass();
      return this.createHandle(key, true);
   }

   public final synchronized CallbackHandle acquireTransient(String key) {
      key.getClass();
      return this.createHandle(key, false);
   }

   /**
    * A callback is stored only for a non-retained subscription and only if the holder still
    * belongs to it. Otherwise the call does nothing, and so does a call for an unknown key.
    */
   public final synchronized void attach(String key, Object holder, Function1 callback) {
      CallbackRegistry.Subscription subscription = (CallbackRegistry.Subscription)this.entries.get(key);
      if (subscription != null) {
         if (!subscription.isRetained() && subscription.getHolders().contains(holder)) {
            subscription.setCallback(callback);
            subscription.setValue(holder);
         }
      }

   }

   /**
    * The callback and value are cleared only when this holder owns them. The entry is dropped once
    * its last holder is removed. Releasing twice does no harm, because the second remove returns
    * false.
    */
   public final synchronized void unregister(String key, Object holder) {
      CallbackRegistry.Subscription subscription = (CallbackRegistry.Subscription)this.entries.get(key);
      if (subscription != null) {
         if (subscription.getValue() == holder) {
            subscription.setCallback((Function1)null);
            subscription.setValue((Object)null);
         }

         boolean removed = subscription.getHolders().remove(holder);
         if (removed && subscription.getHolders().isEmpty()) {
            this.entries.remove(key);
         }
      }

   }

   public static final class Subscription {
      public Function1 callback;
      public Object value;
      public final boolean retained;
      public final Set holders;

      public Subscription(boolean retained, Set holders) {
         holders.getClass();
         this.retained = retained;
         this.holders = holders;
      }

      public final boolean isRetained() {
         return this.retained;
      }

      public final Object getValue() {
         return this.value;
      }

      public final Set getHolders() {
         return this.holders;
      }

      public final void setCallback(Function1 callback) {
         this.callback = callback;
      }

      public final void setValue(Object value) {
         this.value = value;
      }
   }
}
