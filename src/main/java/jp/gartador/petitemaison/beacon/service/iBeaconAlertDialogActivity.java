/*
 * Shows an alert dialog with a beacon message that can appear over the lock screen, launched by
 * iBeaconReciever. onCreate turns off the keyguard and shows the dialog from the launch intent's
 * "message" and "uuid" extras, and onNewIntent does the same for a later intent whose type is
 * "notification". The positive button opens RootActivityImpl with the uuid, and the negative
 * button finishes the activity. onResume and onPause keep the keyguard off only while the alert is
 * in front, using the lock that onCreate stores in mLock.
 */
package jp.gartador.petitemaison.beacon.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
	String TAG = "iBeaconAlertDialogActivity";

	boolean isOpen = false;

	// The keyguard lock this alert turns off while it is in front.
	KeyguardManager.KeyguardLock mLock;
	
	public iBeaconAlertDialogActivity() {
		isOpen = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		String intentType = intent.getType();

		int version = Build.VERSION.SDK_INT;
		// Below HONEYCOMB_MR2 the keyguard is turned off through a KeyguardLock; from that version
		// on, only FLAG_SHOW_WHEN_LOCKED is set on the window.
		if (version < Build.VERSION_CODES.HONEYCOMB_MR2) {
			KeyguardManager KM = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
			mLock = KM.newKeyguardLock("PalletBiz");
			mLock.disableKeyguard();
		} else {
			Window win = getWindow();
			win.setFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		// Only intents typed "notification", as iBeaconReciever sends them, bring up a new dialog;
		// any other intent only changes the keyguard handling above.
		if (intentType != null && intentType.equals("notification")) {

			String message = intent.getStringExtra("message");
			final String uuid = intent.getStringExtra("uuid");

			// アラートダイアログを表示
			new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(message).setIcon(R.drawable.info_icon)
					.setPositiveButton("開く", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// RootActivityImplへ遷移
							 Intent ViewActivity = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
							 // The extra read as "uuid" is passed on under the upper-case key
							 // "UUID".
							 ViewActivity.putExtra("UUID", uuid); ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 startActivity(ViewActivity);
						}
					}).setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).show().setCancelable(false);
		}
	}

	@Override
	public void onAttachedToWindow() {
		Log.v("alert", "onAttach");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.v("alert", "wake");
		super.onCreate(savedInstanceState);

		// Both branches store a KeyguardLock in mLock, and onResume and onPause use it without a
		// null check, so this must run before the first onResume.
		int version = Build.VERSION.SDK_INT;
		
		// スリープ処理
		if (version < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		    KeyguardManager mKeyguard = (KeyguardManager)getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);
			 mLock = mKeyguard.newKeyguardLock("PalletBiz");
			 mLock.disableKeyguard();
		}
		else
		{
		    // Newer versions also ask the window to dismiss the keyguard and to show over the lock
		    // screen.
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		    KeyguardManager mKeyguard = (KeyguardManager)getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE);
			 mLock = mKeyguard.newKeyguardLock("PalletBiz");
			 mLock.disableKeyguard();
		}

		 // The dialog is made non-cancelable after show(), so Back does not close it and only its
		 // two buttons do.
		 Intent intent = getIntent();
		 String message = intent.getStringExtra("message");
		 final String uuid = intent.getStringExtra("uuid");

		// アラートダイアログを表示
		new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(message).setIcon(R.drawable.info_icon)
				.setPositiveButton("開く", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						isOpen = true;

						// RootActivityImplへ遷移
						 Intent ViewActivity = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
						 ViewActivity.putExtra("UUID", uuid); ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 startActivity(ViewActivity);
					}
				}).setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						isOpen = true;
						finish();
					}
				}).show().setCancelable(false);
	}

	/**
	 * The keyguard comes back when the alert leaves the front (closed, or covered by the app it
	 * opens), and is turned off again when the alert returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mLock.disableKeyguard();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLock.reenableKeyguard();
	}
}
