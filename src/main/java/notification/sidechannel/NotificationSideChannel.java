/*
 * Binder interface for one call that hands a notification, with its package, id and tag, across
 * processes. Stub decodes incoming transactions into notifyChannel, and Proxy encodes calls into
 * them. asInterface picks between a local object and a proxy.
 */
package notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
   /**
    * '$' becomes '.' at runtime; both sides must agree on this token, since onTransact checks it.
    */
   String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

   void notifyChannel(String packageName, int id, String tag, Notification notification) throws RemoteException;

   abstract class Stub extends Binder implements NotificationSideChannel {
      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      /** Transaction 1 carries notifyChannel, written as Proxy writes it. */
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Other codes go to Binder's default handling.
         if (code != 1) {
            return super.onTransact(code, data, reply, flags);
         }
         // Throws SecurityException if the caller's interface token differs.
         data.enforceInterface(DESCRIPTOR);
         this.notifyChannel(data.readString(), data.readInt(), data.readString(), data.readTypedObject(Notification.CREATOR));
         return true;
      }

      public static NotificationSideChannel asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process queryLocalInterface returns the object itself, which skips the
            // Parcel work.
            return (NotificationSideChannel)(localInterface != null && localInterface instanceof NotificationSideChannel?(NotificationSideChannel)localInterface:new Proxy(binder));
         }
      }

      public static class Proxy implements NotificationSideChannel {
         public IBinder remote;

         public Proxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         @Override
         public void notifyChannel(String packageName, int id, String tag, Notification notification) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
               data.writeString(packageName);
               data.writeInt(id);
               data.writeString(tag);
               // writeTypedObject also records null, which readTypedObject restores as null.
               data.writeTypedObject(notification, 0);
               // Flag 1 is FLAG_ONEWAY: there is no reply parcel, and the call returns without
               // waiting for the receiver.
               this.remote.transact(1, data, (Parcel)null, 1);
            } finally {
               // The parcel is recycled even if transact throws.
               data.recycle();
            }

         }
      }
   }
}
