/*
 * Dialog fragment that shows its "message" argument with two buttons. One button starts
 * RootActivityImpl in a new task, and the other finishes the hosting activity. The host also
 * finishes whenever the fragment stops, so the dialog and its activity leave together.
 */
package jp.gartador.petitemaison.network.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;

public class SleepAlertDialog extends DialogFragment { 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Log.v("SleepAlert ", "wake");
		
		Bundle bundle = getArguments();

		final String title="お知らせ";
		// Arguments must have been set on the fragment before it is shown.
		final String mes = bundle.getString("message");

		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		Dialog dialog = builder.setTitle(title)
				   .setMessage(mes)
				   .setIcon(R.drawable.info_icon)
				   .setPositiveButton("開く", new DialogInterface.OnClickListener() {
					   @Override
						public void onClick(DialogInterface dialog, int id) {// ボタンをクリックしたときの動作
							Intent ViewActivity = new Intent(getActivity(), RootActivityImpl.class);
							ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				        startActivity(ViewActivity);
					   }
					})
					
				.setNegativeButton("閉じる", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int id) { 
						getActivity().finish();
					}
				}).create();

		// A tap outside dismisses the dialog without running either button's action.
		dialog.setCanceledOnTouchOutside(true);


		return dialog;

	}

	@Override
	public void onStop () {
		super.onStop();
		// This runs on any stop, including when the activity opened by the "open" button covers
		// it, so the host never stays behind a closed dialog.
		getActivity().finish();
	}
}
