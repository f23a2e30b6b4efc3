/*
 * Builds an introduction screen with a top image and three share buttons, and posts a message the
 * user writes in a dialog to LINE, Twitter or Facebook. onCreate shows the host activity's
 * spinner, and onCreateView starts a thread on this Runnable. run waits 400 ms and posts do_layout
 * to the main thread, which adds the views and hides the spinner. Each button calls open_dialog,
 * which records the chosen service in sns; the dialog then calls share or cancel. share copies the
 * dialog text into SEND_MES and routes it to send_publish, send_tweet or send_line, while isTap is
 * cleared on cancel, on errors and after a LINE send.
 */
package jp.gartador.petitemaison.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.network.sns.PalletFacebookSender;
import jp.gartador.petitemaison.network.sns.PalletTwitterSender;

//ソーシャルメディア投稿
public class IntroduceFragment extends AbstractCommonFragment implements
        PalletFacebookSender.OnFacebookCallbackListener,
        PalletTwitterSender.OnTwitterCallbackListener,
        SNSDialogFragment.OnSNSDialogCallbackListener,
        Runnable {

    /**
     * Host activity, cast in onCreate; it supplies the spinner, both scale factors, navigation,
     * footer and analytics screen sends.
     */
    RootActivityImpl root;
    RelativeLayout root_view;

    /**
     * fb is built once and reused across shares, while tw is rebuilt on every send_tweet call.
     */
    PalletFacebookSender fb = null;
    PalletTwitterSender tw = null;

    /**
     * Kept across taps so later taps reuse the same dialog instance and only update its layout.
     */
    private SNSDialogFragment sns_dialog = null;

    /**
     * SEND_MES is filled by share from the dialog text, ICON_URL comes from string resources in
     * onCreate, and sns holds "LINE", "TW" or "FB" as set by open_dialog and read by share.
     */
    private String SEND_MES = "";
    private String ICON_URL = "";
    private String sns = "";

    /**
     * Only ever cleared to false within this class, on cancel, on errors and after a LINE send.
     */
    public boolean isTap = false;

    Resources resource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "IntroduceFragment";

        root = (RootActivityImpl) getActivity();

        resource = getActivity().getResources();
        ICON_URL = resource.getString(R.string.icon_url);

        // The spinner stays up until the task posted by run finishes the layout.
        root.show_spinner(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root_view = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_introduce, null);
        root_view.setBackgroundResource(R.drawable.base_wood_bg);

        //画像のメイン処理を行うスレッドを開始する
        Thread thread = new Thread(this);
        // The thread exists only to delay by 400 ms; all view work is posted back to the main
        // thread in run.
        thread.start();

        return root_view;
    }
    /**
     * フラグメントの表示時にfooterを表示する
     **/
    @Override
    public void onResume() {
        super.onResume();


        // root is set in onCreate; navigation and footer are checked separately because the
        // activity may not have built them.
        if (root != null) {
            root.move_end();
            root.pre_fragment = 6;

            if (root.fragment_navigation != null) {
                root.fragment_navigation.set_left(0);
                root.fragment_navigation.set_left_action(0);
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }
            if (root.fragment_footer != null) {
                root.fragment_footer.reset_state();
                root.show_footer(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing root_view makes the task posted by run return early if the fragment is
        // destroyed during the 400 ms delay.
        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    @Override
    public void run() {

        // スレッドを一時停止
        try {
            // An interruption lands in the catch below, so the layout is never posted and the
            // spinner is not hidden.
            Thread.sleep(400);
            // メインUIスレッドでレイアウトを行う
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    // The fragment may be detached or destroyed by the time this runs, and
                    // do_layout needs both the activity and the view.
                    if (getActivity() == null || root_view == null) return;

                    do_layout();


                    //スピナーを終了
                    root.show_spinner(false);
                    root.send_ga_screen(getActivity().getString(R.string.ga_introduce));

                }
            });    // 表示終り
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the top image, the LINE, Twitter and Facebook buttons and the explanation text to the
     * frame inside the scroll view, each positioned by top margin at design coordinates.
     */
    private void do_layout() {


        if (root_view != null) {

            ScrollView root_scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);


            //各パーツのサイズを決定
            FrameLayout root_frame = (FrameLayout) root_scroll.findViewById(R.id.introduce_frame);
            // 上の画像
            Bitmap top_img = BitmapFactory.decodeResource(resource, R.drawable.introduce_top_pic);

            //スケール調整
            if (root.getIMAGE_SCALE() != 1) {
                // Bitmaps are resized by the image scale only, while margins below use the product
                // of image and window scale.
                top_img = CommonMethod.img_resize(top_img, top_img.getWidth() * root.getIMAGE_SCALE(), top_img.getHeight() * root.getIMAGE_SCALE());
            }
            //配置用スケール
            float scale = root.getIMAGE_SCALE() * root.getWINDOW_SCALE();


            ImageView top_image = new ImageView(getActivity());
            top_image.setImageBitmap(top_img);

            // The view is sized to the bitmap's pixel size, so it shows the resized image exactly.
            FrameLayout.LayoutParams top_params = new FrameLayout.LayoutParams(top_img.getWidth(), top_img.getHeight());
            top_params.gravity = Gravity.TOP;
            top_image.setLayoutParams(top_params);
            root_frame.addView(top_image);


            //LINEボタン用画像
            Bitmap line_img = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_line);
            if (root.getIMAGE_SCALE() != 1) {
                line_img = CommonMethod.img_resize(line_img, line_img.getWidth() * root.getIMAGE_SCALE(), line_img.getHeight() * root.getIMAGE_SCALE());
            }

            ImageButton line_button = new ImageButton(getActivity());
            line_button.setImageBitmap(line_img);
            // setBackground exists only from JELLY_BEAN on, so older systems take the older
            // setter; a null background leaves just the bitmap visible.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                line_button.setBackgroundDrawable(null);
            } else {
                line_button.setBackground(null);
            }
            line_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    //line インストールチェック
                    if (!check_install_line()) {
                        // title
                        String title = resource.getString(R.string.dialog_confirm_title);
                        // message
                        String mes = resource.getString(R.string.dialog_install_line);
                        // button
                        String button = resource.getString(R.string.dialog_button_close);

                        // The close button does nothing itself; it only dismisses the dialog.
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(mes).setPositiveButton(button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).show();

                        // Set after show, which means back presses do not dismiss it and only the
                        // button does.
                        alert.setCancelable(false);

                    } else {
                        //ダイアログ表示
                        open_dialog(0);
                        //GA用スクリーン送信
                        root.send_ga_screen(getActivity().getString(R.string.ga_line));
                    }

                }
            });

            FrameLayout.LayoutParams line_params = new FrameLayout.LayoutParams(line_img.getWidth(), line_img.getHeight());
            line_params.gravity = Gravity.TOP;
            // Buttons share the left margin 14 and stack at design offsets 380, 535 and 690, each
            // multiplied by scale and truncated to int.
            line_params.topMargin = (int)(380.0 * scale);
            line_params.leftMargin = (int)(14.0 * scale);
            line_button.setLayoutParams(line_params);
            root_frame.addView(line_button);

            //TWボタン用画像
            Bitmap tw_img = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_twitter);
            if (root.getIMAGE_SCALE() != 1) {
                tw_img = CommonMethod.img_resize(tw_img, tw_img.getWidth() * root.getIMAGE_SCALE(), tw_img.getHeight() * root.getIMAGE_SCALE());
            }

            ImageButton tw_button = new ImageButton(getActivity());
            tw_button.setImageBitmap(tw_img);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                tw_button.setBackgroundDrawable(null);
            } else {
                tw_button.setBackground(null);
            }
            tw_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //ダイアログ表示
                    open_dialog(1);
                    //GA用スクリーン送信
                    root.send_ga_screen(getActivity().getString(R.string.ga_twitter));

                }
            });

            FrameLayout.LayoutParams tw_params = new FrameLayout.LayoutParams(tw_img.getWidth(), tw_img.getHeight());
            tw_params.gravity = Gravity.TOP;
            tw_params.topMargin = (int)(535.0 * scale);
            tw_params.leftMargin = (int)(14.0 * scale);
            tw_button.setLayoutParams(tw_params);
            root_frame.addView(tw_button);

            //FBボタン用画像
            Bitmap fb_img = BitmapFactory.decodeResource(resource, R.drawable.introduce_sns_facebook);
            if (root.getIMAGE_SCALE() != 1) {
                fb_img = CommonMethod.img_resize(fb_img, fb_img.getWidth() * root.getIMAGE_SCALE(), fb_img.getHeight() * root.getIMAGE_SCALE());
            }

            ImageButton fb_button = new ImageButton(getActivity());
            fb_button.setImageBitmap(fb_img);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                fb_button.setBackgroundDrawable(null);
            } else {
                fb_button.setBackground(null);
            }
            fb_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //ダイアログ表示
                    open_dialog(2);
                    //GA用スクリーン送信
                    root.send_ga_screen(getActivity().getString(R.string.ga_facebook));
                }
            });

            FrameLayout.LayoutParams fb_params = new FrameLayout.LayoutParams(fb_img.getWidth(), fb_img.getHeight());
            fb_params.gravity = Gravity.TOP;
            fb_params.topMargin = (int)(690.0 * scale);
            fb_params.leftMargin = (int)(14.0 * scale);
            fb_button.setLayoutParams(fb_params);
            root_frame.addView(fb_button);

            //説明文表示
            TextView ex_text = new TextView(getActivity());
            // Text size uses the image scale alone, while the padding uses the full scale.
            ex_text.setTextSize(9.0f * root.getIMAGE_SCALE());
            ex_text.setTextColor(Color.DKGRAY);
            ex_text.setGravity(Gravity.LEFT);
            ex_text.setPadding((int)(30.0 * scale), 0,(int)(30.0 * scale),0);


            String explain = resource.getString(R.string.introduce_expline);
            ex_text.setText(explain);

            int pos = 860;

            // The height is the Facebook bitmap's height, not a measurement of the text.
            FrameLayout.LayoutParams frame_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, fb_img.getHeight());
            frame_params.gravity = Gravity.TOP;
            frame_params.topMargin = (int)(pos * (double) scale);
            ex_text.setLayoutParams(frame_params);
            root_frame.addView(ex_text);

        }

    }

    /**
     * Maps page 0, 1 or 2 to the sns code that share later switches on; any other value leaves sns
     * as it was.
     */
    private void open_dialog(int page){

        switch(page){
            case 0:
                sns = "LINE";
                break;
            case 1:
                sns = "TW";
                break;
            case 2:
                sns = "FB";
                break;
        }

        // First call builds the dialog; later calls refresh the existing one for the new page
        // before showing it again.
        if(sns_dialog == null){
            sns_dialog = new SNSDialogFragment();
        } else {
            sns_dialog.update_layout(page);
        }

        sns_dialog.setCancelable(false);
        sns_dialog.setSNSDialogCallbackListener(this);

        Bundle bundle = new Bundle();
        // The page also travels to the dialog as the "PAGE_DIALOG" argument.
        bundle.putInt("PAGE_DIALOG", page);
        sns_dialog.setArguments(bundle);

        sns_dialog.show(getActivity().getSupportFragmentManager(), "recover");

    }

    //LINEインストールチェック
    private boolean check_install_line(){

        boolean contains = false;
        String line_package = "jp.naver.line.android";

        PackageManager pm = getActivity().getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

        if (null == list) return contains;

        for (ResolveInfo info : list) {
            if (info.loadLabel(pm).toString().equals(line_package)) {
                contains = true;
                break;

            } else if(info.loadLabel(pm).toString().equals("LINE")) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    //facebookテキスト送信スタート
    private void send_publish(){

        // The first call builds the sender with the fragment arguments and message; later calls
        // only replace the message and icon, keeping the registered listener.
        if(fb == null){
            fb = new PalletFacebookSender(getArguments(), SEND_MES);

            fb.set_icon(ICON_URL);

            fb.setOnFacebookCallbackListener(this);

        } else {
            fb.set_send(SEND_MES);

            fb.set_icon(ICON_URL);
        }

        // From here the sender drives login and posting, reporting failure through facebook_error.
        fb.check_login(root);

    }

    //エラー時
    @Override
    public void facebook_error(){
        isTap = false;
    }

    //twitterテキスト送信スタート
    private void send_tweet(){

        tw = new PalletTwitterSender(getActivity(), SEND_MES);
        tw.setOnTwitterCallbackListener(this);

        String pref_key = resource.getString(R.string.pref_key) + "_" + resource.getString(R.string.pallet_app_id);
        SharedPreferences pref = getActivity().getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        String accessToken = pref.getString("OAUTH_TOKEN", null);
        String tokenSecret = pref.getString("OAUTH_TOKEN_SECRET", null);

        // Both the token and the secret must be present, otherwise tweet_login starts the login
        // flow.
        if (accessToken != null && tokenSecret != null) {

            // Messages over 140 characters are not sent; a 150-character message shows the error
            // text followed by "文字数:150".
            if(SEND_MES.length() > 140){
                // タイトル
                String title = resource.getString(R.string.dialog_confirm_title);
                // メッセージ
                String mes = resource.getString(R.string.twitter_share_error);
                mes = mes + "\n文字数:" + String.valueOf(SEND_MES.length());

                // ボタン
                String button = resource.getString(R.string.dialog_button_close);

                AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(mes).setPositiveButton(button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).show();

                alert.setCancelable(false);
            } else {

                tw.send_tweet();
            }

        }else{
            tw.tweet_login();
        }
    }

    /**
     * Uses the tw built by send_tweet, so it must run after a send_tweet call: it sets the PIN,
     * then requests the access token.
     */
    public void get_tw_token(String pin){

        tw.set_PIN_CODE(pin);
        tw.get_access_token();

    }

    @Override
    public void get_request_token(String url) {

        Log.d(TAG, url);

        // Passes the request URL to the listener inherited from the base class.
        this.listener.get_tw_token(url);

    }

    @Override
    public void tweet_error(){
        isTap = false;
    }

    //line送信処理
    private void send_line(){

        // sns and isTap are cleared before the hand-off, because control leaves the app once the
        // activity starts.
        sns = null;
        isTap = false;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_VIEW);
        // The message is URL-encoded into the path of a line scheme URI that ACTION_VIEW opens.
        sendIntent.setData(Uri.parse("line://msg/text/" + Uri.encode(SEND_MES)));
        startActivity(sendIntent);

    }

    @Override
    public void recover_twtime() {

    }

    @Override
    public void recover_fbtime() {

    }

    @Override
    public void share() {

        // The dialog text is read fresh each time, so the routing below always sends what was last
        // typed.
        SEND_MES = sns_dialog.getSend_Text();

        if (sns.equals("FB")) {

            send_publish();

        } else if(sns.equals("TW")){

            send_tweet();

        } else if(sns.equals("LINE")){

            send_line();

        } else {
            // Reached when sns holds none of the three codes.
            isTap = false;
        }

    }

    @Override
    public void cancel() {

        isTap = false;

    }


    /**
     * Inner class, so it reads the enclosing fragment's resource and isTap; the title and message
     * come from the "TITLE" and "ALERT_MES" arguments.
     */
    public class AlertDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle bundle = getArguments();
            String title = bundle.getString("TITLE");
            String mes = bundle.getString("ALERT_MES");
            AlertDialog dialog = null;

            String error_title = resource.getString(R.string.dialog_error_title);
            String button_ok = resource.getString(R.string.dialog_button_ok);
            String button_yes = resource.getString(R.string.dialog_button_yes);
            String button_no = resource.getString(R.string.dialog_button_no);

            // A title equal to the error title gets a single button that only closes the dialog.
            if(title.equals(error_title)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setMessage(mes)
                        .setNegativeButton(button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                dialog = builder.create();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);

                // The negative button labeled with the yes string does nothing, and the positive
                // button labeled with the no string clears isTap.
                builder.setMessage(mes)
                        .setNegativeButton(button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setPositiveButton(button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface _dialog, int id) {

                                isTap = false;

                            }
                        });

                // With cancel turned off, one of the two buttons must be pressed to leave the
                // dialog.
                builder.setCancelable(false);

                dialog = builder.create();
            }

            return dialog;
        }
    }
}
