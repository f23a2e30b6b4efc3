/*
 * A Spinner that shows its choices in a DialogFragment list when tapped, instead of the built-in
 * dropdown, and reports every selection to an extra listener, including re-picking the current
 * item. performClick creates the inner dialog fragment, which reads the spinner's adapter and
 * title; tapping a row calls setSelection on the spinner and closes the dialog. The spinner's
 * context must be a FragmentActivity, and the dialog's onCreate casts its activity to
 * RootActivityImpl.
 */
package jp.gartador.petitemaison.common.custom_layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.fragment.SNSDialogFragment;

/**カスタムスピナー
 * 
 */
public class CustomSpinner extends Spinner {
	SpinnerDialogFragment dialog;
	OnItemSelectedListener listener;
	private Context ctx;
	private String title_txt = "メニュー設定";
	private boolean cancelable = false;


	/**コンストラクタ
	 * @param context
	 */
	public CustomSpinner(Context context) {
		super(context);
		ctx = context;
	}

	/**
	 * Calls the extra listener after every selection, even when the position is unchanged and the
	 * base Spinner reports nothing. It passes null for parent and view and 0 for id, so the
	 * listener can rely only on position.
	 */
	public void setSelection(int position) {
		super.setSelection(position);
		if (listener != null){
			listener.onItemSelected(null, null, position, 0);
		}
	}
	
	public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener){  
		this.listener = listener;   
	}

	@Override
	public boolean performClick(){
		// A new fragment is built on each tap, and the cancelable flag is applied here, so
		// set_cancelable must be called before the tap. With the default false, back presses and
		// outside touches do not close the dialog; only an item tap does.
		dialog = new SpinnerDialogFragment();
		dialog.setCancelable(this.cancelable);
		dialog.show(((FragmentActivity)ctx).getSupportFragmentManager(), "spinner");
		return true;
	}
	
	public void set_title(String param){
		// Read when the dialog is created, so a change takes effect the next time the dialog
		// opens.
		this.title_txt = param;
	}
	
	public void set_cancelable(boolean param){
		this.cancelable = param;
	}
	
	
	
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃選択肢表示用ダイアログ定義
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	public class SpinnerDialogFragment extends DialogFragment{
		private String TAG = "SpinnerDialogFragment";
		private RootActivityImpl root;
		private LinearLayout frame;
		private Dialog root_dlg;
		Resources resource;

		private EditText send_text;
		private TextView title;
		
		
		public void setSNSDialogCallbackListener(SNSDialogFragment.OnSNSDialogCallbackListener listener){
			_listener = listener;
		}

		//コールバック用 リスナー
		private SNSDialogFragment.OnSNSDialogCallbackListener _listener = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			Log.d("dialog", "onCreate");
			super.onCreate(savedInstanceState);
			root = (RootActivityImpl)getActivity();
			resource = this.getActivity().getResources();
			
		}
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// get the layout inflater
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final View content = inflater.inflate(R.layout.fragment_custom_spinner_dialog, null);

			// カスタムビューを設定
			ListView list = (ListView)content.findViewById(R.id.listView1);
			// Reuses the spinner's own adapter, so the dialog lists the same items the spinner
			// holds; the cast requires that adapter to be a ListAdapter.
			list.setAdapter((ListAdapter) CustomSpinner.this.getAdapter());
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "onItemSelected");
					// Goes through the overridden setSelection so the extra listener fires even
					// for the row that is already selected.
					CustomSpinner.this.setSelection(position);
					dismiss();
				}
			});

			builder.setView(content);
			// The title is shown as the dialog's message text above the list.
			builder.setMessage(title_txt);

			return builder.create();
		}

	}
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃選択肢表示用ダイアログ定義 ＜ここまで＞
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	
}
