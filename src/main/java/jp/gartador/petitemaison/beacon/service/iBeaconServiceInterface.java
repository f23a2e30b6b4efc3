/*
 * Hand-written binder interface that clients use to add and remove their iBeaconServiceCallback in
 * iBeaconService. Proxy writes the interface token and the callback's binder into a one-way
 * transaction. Stub.onTransact checks the token, turns the binder back into a callback through
 * iBeaconServiceCallback.Stub.asInterface, and calls registerCallback or unregisterCallback, which
 * iBeaconService implements.
 */
package jp.gartador.petitemaison.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceInterface extends IInterface {

	public void registerCallback(iBeaconServiceCallback cb) throws RemoteException;

	public void unregisterCallback(iBeaconServiceCallback cb) throws RemoteException;

	public static abstract class Stub extends Binder implements iBeaconServiceInterface {

		private static final String DESCRIPTOR = "jp.gartador.petitemaison.beacon.service.iBeaconServiceInterface";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static iBeaconServiceInterface asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof iBeaconServiceInterface))) {
				return ((iBeaconServiceInterface) iin);
			}
			// A binder from another process gets a Proxy, which sends every call through transact.
			return new Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// Across processes this gives a new callback Proxy for the client's binder; a
					// null binder gives null.
					iBeaconServiceCallback callback = iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(callback);
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					iBeaconServiceCallback callback = iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterCallback(callback);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements iBeaconServiceInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(iBeaconServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					// The call is one-way, so registration returns before the service has stored
					// the callback, and a beacon sent right after may miss this client.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);// 非同期（返信を待たない）
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(iBeaconServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);// 非同期（返信を待たない）
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * The codes are FIRST_CALL_TRANSACTION and the one after it. Stub and Proxy must agree on
		 * them, and a new method needs a new, distinct code.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
