/*
 * Shows a push message as an alert dialog over the lock screen. onCreate and onNewIntent each turn
 * off or bypass the keyguard, using a KeyguardLock below SDK 13 and window flags from 13 up. Each
 * then builds a non-cancelable dialog from the intent's "message" extra. Its buttons either open
 * RootActivityImpl in a new task or finish this activity. onResume and onPause disable and restore
 * the KeyguardLock, so the keyguard stays off only while the alert is in front.
 */
package jp.gartador.petitemaison.network.service;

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

public class SleepAlertDialogActivity extends FragmentActivity
{

	 String TAG = "SleepAlertDialogActivity";
	/**
	 * Set true when either dialog button is pressed.
	 */
	boolean isOpen = false;
	// The keyguard lock turned off below SDK 13 while this alert is in front.
	KeyguardManager.KeyguardLock klock;
	
	/**
	 * Runs when an intent reaches the existing instance. Unlike onCreate, it shows a dialog only
	 * when the intent type is "notification". From SDK 13 it calls setFlags with
	 * FLAG_SHOW_WHEN_LOCKED as the mask, which changes only that bit and leaves the flags added in
	 * onCreate.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		
		String intentType = intent.getType();


		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			KeyguardManager km = (KeyguardManager) this.getSystemService(this.KEYGUARD_SERVICE);
			klock = km.newKeyguardLock("PalletBiz");
			klock.disableKeyguard();
		}else{
			Window win = getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		}

		if((intentType != null) && intentType.equals("notification")){
	        // 通知の場合
	        // messageを読み込み
	        String message = intent.getStringExtra("message");
			new AlertDialog.Builder(this)
					.setTitle("お知らせ")
					.setMessage(message)
					.setIcon(R.drawable.info_icon)
					.setPositiveButton("開く", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {// ボタンをクリックしたときの動作
							Intent ViewActivity = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
							ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(ViewActivity);
						}
					})

					.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {// ボタンをクリックしたときの動作
							finish();

							return;
						}
					})
					.show()
					.setCancelable(false);

		}
	}

	@Override
	public void onAttachedToWindow() {
		Log.v("alert","onAttach");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("alert","wake");

		super.onCreate(savedInstanceState);


		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(this.KEYGUARD_SERVICE);
			klock = km.newKeyguardLock("PalletBiz");
			klock.disableKeyguard();
		}else{
			// FLAG_DISMISS_KEYGUARD removes a non-secure keyguard, and FLAG_SHOW_WHEN_LOCKED lets
			// this window appear over a secure one.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}		Intent intent = getIntent();
		final String mes = intent.getStringExtra("message");
		intent.getStringExtra("push_messages_id");
		// setCancelable(false) applies to the shown dialog, so the back key does not dismiss it
		// and only a button press closes it.
		new AlertDialog.Builder(this)
				.setTitle("お知らせ")
				.setMessage(mes)
				.setIcon(R.drawable.info_icon)
				.setPositiveButton("開く", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {// ボタンをクリックしたときの動作
						isOpen = true;
						Intent ViewActivity = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
						ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(ViewActivity);
					}
				})

				.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {// ボタンをクリックしたときの動作
						isOpen = true;
						// Finishing ends the alert, and onPause then restores the keyguard below
						// SDK 13.
						finish();

						return;
					}
				})
				.show()
				.setCancelable(false);
	}

	/**
	 * Below SDK 13 the keyguard comes back when the alert leaves the front (closed, or covered by
	 * the app it opens), and is turned off again when the alert returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(klock != null){
			klock.disableKeyguard();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(klock != null){
			klock.reenableKeyguard();
		}
	}
}
