/*
 * Hand-written binder interface through which the service pushes each beacon to a client. Stub is
 * the receiving side. Its asInterface returns the local object when the binder is in the same
 * process and otherwise wraps it in Proxy, and its onTransact unpacks a getBeacon call and runs
 * the client's implementation. Proxy packs the five arguments into a one-way transaction.
 */
package jp.gartador.petitemaison.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceCallback extends IInterface {

	public void getBeacon(String uuid, String major, String minor, int rssi, int base) throws RemoteException;

	public static abstract class Stub extends Binder implements iBeaconServiceCallback {
		/**
		 * Both sides must use the same string, because enforceInterface rejects a transaction
		 * whose token differs.
		 */
		private static final String DESCRIPTOR = "jp.gartador.petitemaison.beacon.service.iBeaconServiceCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
			// object without a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an iBeaconServiceCallback interface, generating a proxy if needed.
		 */
		public static iBeaconServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof iBeaconServiceCallback))) {
				return ((iBeaconServiceCallback) iin);
			}
			return new iBeaconServiceCallback.Stub.Proxy(obj);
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
				case TRANSACTION_getBeacon: {
					// Fields are read in the order Proxy writes them (uuid, major, minor, rssi,
					// base), so both sides must change together.
					data.enforceInterface(DESCRIPTOR);
					String uuid = data.readString();
					String major = data.readString();
					String minor = data.readString();
					int rssi = data.readInt();
					int base = data.readInt();

					this.getBeacon(uuid, major, minor, rssi, base);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements iBeaconServiceCallback {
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
			public void getBeacon(final String uuid, final String major, final String minor, final int rssi, final int base) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(uuid);
					_data.writeString(major);
					_data.writeString(minor);
					_data.writeInt(rssi);
					_data.writeInt(base);

					// FLAG_ONEWAY with no reply parcel means the caller does not wait, and
					// exceptions thrown in the client's getBeacon do not come back to it.
					mRemote.transact(Stub.TRANSACTION_getBeacon, _data, null, IBinder.FLAG_ONEWAY);// 非同期（返信を待たない）
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Stub and Proxy must use the same code for getBeacon.
		 */
		static final int TRANSACTION_getBeacon = (IBinder.FIRST_CALL_TRANSACTION);
	}
}
