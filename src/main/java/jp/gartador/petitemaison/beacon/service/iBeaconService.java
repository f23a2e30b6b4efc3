/*
 * Runs a background scan loop for iBeacon advertisements and passes each parsed beacon to every
 * client callback registered through the binder that onBind returns. onCreate starts an
 * iBeaconThread that scans for 2 s and then rests for 5 s, over and over. Each scan result goes
 * through iBeaconParser, and onCallback sends it out over the RemoteCallbackList callbacks.
 * Clients bind with iBeaconServiceInterface's class name as the action, then call registerCallback
 * with an iBeaconServiceCallback.
 */
package jp.gartador.petitemaison.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import jp.gartador.petitemaison.beacon.accessor.iBeaconParser;
import jp.gartador.petitemaison.beacon.data.iBeaconData;

public class iBeaconService extends Service {

	private String TAG = "iBeaconService";
	BluetoothManager bluetoothManager;

	// ビーコンの受信待ち受け周期
	final long before_interval = 2000;

	/* 一定間隔の間隔を置く度にスレッド停止 */
	final long after_interval = 5000;

	public iBeaconService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		// The adapter can be null on a device without Bluetooth; in that case the thread fetches
		// it again on each cycle.
		bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		iBeaconThread ibeacon = new iBeaconThread(mBluetoothAdapter);
		Thread thread = new Thread(ibeacon);
		thread.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	/**
	 * It returns START_STICKY, so the system restarts the service after killing it, which runs
	 * onCreate and starts its scan thread again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// The scan thread started in onCreate serves every start and bind of this service.

		return START_STICKY;
	}

	/**
	 * Binding succeeds only when the intent's action is iBeaconServiceInterface's class name; any
	 * other action gets null.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		// 自分のインターフェースを返す
		if (iBeaconServiceInterface.class.getName().equals(intent.getAction())) {
			return ibs;
		}
		return null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * RemoteCallbackList matches callbacks by their binder, so unregistering through a fresh proxy
	 * for the same client removes the registered entry. It also drops clients whose process dies.
	 */
	private final RemoteCallbackList<iBeaconServiceCallback> callbacks = new RemoteCallbackList<iBeaconServiceCallback>();

	private iBeaconServiceInterface.Stub ibs = new iBeaconServiceInterface.Stub() {

		@Override
		public void registerCallback(iBeaconServiceCallback c) throws RemoteException {
			callbacks.register(c);
		}

		@Override
		public void unregisterCallback(iBeaconServiceCallback c) throws RemoteException {
			callbacks.unregister(c);
		}

	};

	// コールバック本体 (beginBroadcast can't nest, so one delivery at a time)
	private synchronized void onCallback(String uuid, String major, String minor, int rssi, int base) {
		// ビーコン情報を登録済みのコールバックで通知する（Activityへ）
		final int n = callbacks.beginBroadcast();
		// A client that throws RemoteException is skipped, and the others still get the beacon.
		// The base argument carries the measured power.
		for (int i = 0; i < n; i++) {
			try {
				callbacks.getBroadcastItem(i).getBeacon(uuid, major, minor, rssi, base);
			} catch (RemoteException e) {
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * BLEを扱うスレッドクラス
	 * 
	 */
	public class iBeaconThread implements Runnable {

		private BluetoothAdapter mBluetoothAdapter = null;
		private boolean isRunnable = true;
		private ArrayList<iBeaconData> bDatas;

		public iBeaconThread() {
			Toast.makeText(iBeaconService.this, "set beacon", Toast.LENGTH_LONG).show();
		}

		private iBeaconThread(BluetoothAdapter adapter) {
			mBluetoothAdapter = adapter;
			bDatas = new ArrayList<iBeaconData>();
		}

		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				iBeaconParser parser = new iBeaconParser();
			
				iBeaconData dat = parser.Parse(scanRecord);
				// 短すぎるスキャンレコードは解析できない
				if (dat == null) {
					return;
				}
								
				onCallback(dat.getUuid(), dat.getMajor(), dat.getMinor(), rssi, dat.getMeasuredPower());
			}
		};

		@Override
		public void run() {
			// Each cycle scans for before_interval (2 s), stops, then rests for after_interval (5
			// s), so beacons are heard for about 2 s out of every 7 s.
			while (true) {
				if (isRunnable) {
					try {
						// スキャン機能が使えるか確認
						if (mBluetoothAdapter == null) {
							// Bluetooth端末の初期化
							mBluetoothAdapter = bluetoothManager.getAdapter();
						}
						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
							// When startLeScan returns false, no scan is running, so stopLeScan is
							// skipped. A toast is posted to the main looper instead, because a
							// Toast needs a Looper thread.
							if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
								
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
									}
								});
								// The scan is tried again a cycle later.
								Thread.sleep(after_interval);
							} else {

								// ビーコンの受信待ち受け周期
								Thread.sleep(before_interval);

								// スキャンを停止する
								mBluetoothAdapter.stopLeScan(mLeScanCallback);

								// An interrupt during the rest is logged, and the loop goes
								// straight on to the next cycle.
								try {
									// 一旦スレッドの実行を休止する（BLEの受信動作を休止させる）
									Thread.sleep(after_interval);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							// Without Bluetooth, or while it is off, it is looked for again a cycle later.
							Thread.sleep(after_interval);
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		} // run
	} // class

}
