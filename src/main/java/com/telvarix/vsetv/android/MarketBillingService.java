/*
 * Binder interface with one remote call, `request(Bundle)` returning a `Bundle`, under the
 * descriptor `com.android.vending.billing.IMarketBillingService`. `Stub.asInterface` turns an
 * `IBinder` into an implementation: a local object of this type is used directly, and anything
 * else is wrapped in `Proxy`. `Proxy` writes the interface token, an int flag of 1 or 0 for a
 * present or null bundle, then the bundle, and sends it as the first call transaction.
 * `Stub.onTransact` reads the same layout on the serving side and writes the reply as
 * no-exception, flag, then bundle. The two halves must keep this layout in step.
 */
package com.telvarix.vsetv.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface MarketBillingService extends IInterface
{
	Bundle request(Bundle request)
			throws RemoteException;

	abstract class Stub extends Binder
			implements MarketBillingService {
		public static MarketBillingService asInterface(IBinder binder) {
			// A null binder yields null rather than a `Proxy`.
			if (binder == null) {
				return (null);
			}
			// `queryLocalInterface` returns the object only when the binder lives in this process,
			// so the call can skip parceling.
			IInterface iad = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
			if (iad != null && iad instanceof MarketBillingService) {
				return ((MarketBillingService) iad);
			} else {
				return new Proxy(binder);
			}
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// `INTERFACE_TRANSACTION` answers descriptor queries with the same descriptor
				// string.
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.android.vending.billing.IMarketBillingService");
					return true;
				}
				case FIRST_CALL_TRANSACTION: {
					// `enforceInterface` rejects a parcel whose token does not match the
					// descriptor.
					data.enforceInterface("com.android.vending.billing.IMarketBillingService");
					Bundle _arg0 = null;
					// A leading 0 means the caller passed null, so `_arg0` stays null.
					if (data.readInt() != 0) {
						_arg0 = (Bundle) Bundle.CREATOR.createFromParcel(data);
					}
					Bundle _result = request(_arg0);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			// Codes other than these two are left to `Binder`'s default handling.
			return super.onTransact(code, data, reply, flags);
		}

		static final class Proxy implements MarketBillingService {
			private IBinder mRemote;

			Proxy(IBinder remoteBinder) {
				this.mRemote = remoteBinder;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public Bundle request(Bundle request)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
					if (request != null) {
						data.writeInt(1);
						request.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 make this a blocking call that waits for the reply.
					this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					// `readException` rethrows any exception the serving side wrote into the reply
					// before the result is read.
					reply.readException();
					Bundle result;
					if (reply.readInt() != 0)       {
						result = (Bundle) Bundle.CREATOR.createFromParcel(reply);
					} else {
						result = null;
					}

					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
