/*
 * Builds the member card screen, whose card number is read from and written back to the shared
 * RootActivityImpl.user_data. onCreate shows the activity's loading spinner and reads MEMBER_ID
 * from the arguments. onCreateView inflates the layout and starts a thread on this fragment's run.
 * That thread waits 400 ms, then posts set_layout to the main thread and hides the spinner once
 * the views are built. set_layout appends three things to the scroll content: a header image, a
 * card image with a number field on top of it, and a button that requests the "move_member" page.
 * onResume sets the navigation bar according to member_id and hides the footer.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.custom_layout.CustomSpinner;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;

/**
 * The class-level TextWatcher callbacks at the bottom have empty bodies; card_number gets its own
 * anonymous watcher in set_layout. Runnable is what the thread started in onCreateView executes.
 */
public class MemberCardFragment extends AbstractCommonFragment implements TextWatcher, Runnable {

    //Layout
    RelativeLayout root_view;

    CustomSpinner gender_spinner;
    CustomSpinner age_spinner;
    CustomSpinner attr1_spinner;
    CustomSpinner attr2_spinner;

    TextView age;
    TextView gender;
    TextView attr1;
    TextView attr2;

    /**
     * Created only inside set_layout, so it stays null until the delayed build posted from run has
     * executed.
     */
    EditText card_number;

    //入力テキスト
    EditText invite_text;
    EditText move_text;

    private boolean isInvite;

    boolean isUse = false;
    boolean isRequire = false;

    boolean isGenderClick = false;
    boolean isAgeClick = false;
    boolean isAttr1Click = false;
    boolean isAttr2Click = false;

    ArrayList<Integer> favorite_regist = new ArrayList<Integer>();
    ArrayList<Integer> favorite_delete = new ArrayList<Integer>();

    boolean isFavorite = false;
    private boolean isRegist = false;

    /**
     * Copied from the MEMBER_ID argument. onResume compares it with 1 to pick between two
     * navigation setups.
     */
    int member_id = 0;

    RootActivityImpl root;
    Resources resource;

    /**
     * onCreate
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "MemberCardFragment";
        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();

        //ANIMATIONING
        root.show_spinner(true);

        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when the key is absent. A value of 0 then takes the non-1 branch
        // in onResume (left 3, right 4).
        member_id = bundle.getInt("MEMBER_ID");
    }

    /**
     * onCreateView
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the build thread started each time the view is created.
        root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
        root_view.setBackgroundColor(Color.rgb(243,240,235));

        // Building the views is deferred: the thread runs run, which sleeps and then hands
        // set_layout to the main looper.
        Thread thread = new Thread(this);
        thread.start();

        return root_view;
    }

    /**
     * onResume
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        if(root != null) {
            root.move_end();

            root.pre_fragment = 1;

            if(root.fragment_navigation != null) {
                // A member_id of 1 gets left 0 and right 2, and every other id gets left 3 and
                // right 4. Each button's action code is set to the same number as its image.
                if(member_id == 1) {
                    root.fragment_navigation.set_left(0);
                    root.fragment_navigation.set_left_action(0);
                    root.fragment_navigation.set_right(2);
                    root.fragment_navigation.set_right_action(2);
                }else {
                    root.fragment_navigation.set_left(3);
                    root.fragment_navigation.set_left_action(3);
                    root.fragment_navigation.set_right(4);
                    root.fragment_navigation.set_right_action(4);
                }
            }

            if(root.fragment_footer != null) {
                root.fragment_footer.reset_state();
                root.show_footer(false);
            }
        }
    }

    /**
     * onDestroy
     *
     */
    @Override
    public void onDestroy() {

        // Nulling root_view here also makes a build task posted later by run return early instead
        // of touching released views.
        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    /**
     * run
     *
     */
    @Override
    public void run() {
        try {
            // The 400 ms pause happens off the main thread. View creation must happen on the main
            // thread, hence the Handler bound to Looper.getMainLooper().
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Guards against the fragment being detached or destroyed during the sleep. In
                    // that case the spinner is left as it is.
                    if(getActivity() == null || root_view == null) return;
                    set_layout();
                    root.show_spinner(false);
                }
            });

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * レイアウト設定
     *
     */
    public void set_layout(){

        // Combined scale for margins. For example, window scale 1.5 × image scale 2.0 gives 3.0,
        // so a 50 margin becomes 150 px.
        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        //layout position
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        LinearLayout layout = (LinearLayout)scroll.findViewById(R.id.member_card_frame);
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.member_card_mv);
        // Resizing happens only when the image scale is not 1.0. A 300×100 bitmap at scale 1.5
        // becomes 450×150.
        if(root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
        }

        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);

        LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        image.setLayoutParams(image_params);

        layout.addView(image);

        // The FrameLayout stacks card_number on top of the card image, so the field appears
        // printed on the card.
        FrameLayout frame = new FrameLayout(getActivity());
        bmp = BitmapFactory.decodeResource(resource, R.drawable.member_card_number);
        if(root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
        }

        ImageView card_image = new ImageView(getActivity());
        card_image.setImageBitmap(bmp);

        LinearLayout.LayoutParams frame_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        frame_params.topMargin = (int)(50 * pos_scale);
        frame_params.bottomMargin = (int)(50 * pos_scale);

        frame.setLayoutParams(frame_params);

        frame.addView(card_image);

        String placeholder = resource.getString(R.string.member_cardnumber_hint);

        card_number = new EditText(getActivity());

        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable. Clearing the background removes the field's default underline so
        // the card image shows through.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            card_number.setBackgroundDrawable(null);
        }else {
            card_number.setBackground(null);
        }

        card_number.bringToFront();
        card_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A small size of 13 is used while only the hint shows, and 32 once digits are present;
        // afterTextChanged switches between them. The int cast truncates, e.g. 13 × 1.5 = 19.5
        // becomes 19.
        card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
        card_number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        card_number.setHint(placeholder);
        card_number.setEllipsize(TextUtils.TruncateAt.END);
        card_number.setSingleLine();
        card_number.setHintTextColor(Color.rgb(61, 49, 28));
        card_number.setEnabled(true);
        card_number.setMaxLines(1);

        //カード番号の最大文字数10を指定
        InputFilter[] inputfiter = new InputFilter[1];
        // Input is capped at 10 characters; extra typed or pasted characters are dropped by the
        // filter.
        inputfiter[0] = new InputFilter.LengthFilter(10);
        card_number.setFilters(inputfiter);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        card_number.setTypeface(tf);

        // Prefills only a non-null, non-empty stored number, and then applies the large size right
        // away.
        if (RootActivityImpl.user_data.getUser_Card_Number() != null
                && RootActivityImpl.user_data.getUser_Card_Number().length() > 0) {
            card_number.setText(RootActivityImpl.user_data.getUser_Card_Number());
            card_number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            card_number.setTextSize((int) (32 * root.getIMAGE_SCALE()));
        }

        card_number.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                SpannableStringBuilder sp = (SpannableStringBuilder) card_number.getText();
                String card_number_text = sp.toString();

                // An empty field falls back to the small hint size; any text switches to the large
                // size. Gravity is the same in both branches.
                if(card_number_text == null || card_number_text.equals("")){
                    card_number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    card_number.setTextSize((int) (13 * root.getIMAGE_SCALE()));
                }else {
                    card_number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    card_number.setTextSize((int) (32 * root.getIMAGE_SCALE()));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "changed");
            }
        });

        card_number.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts only on the key-down of Enter. It hides the keyboard, saves non-empty text
                // to user_data and sends "update_card_number". Enter is consumed even when the
                // field is empty and nothing is saved.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        SpannableStringBuilder sp = (SpannableStringBuilder) card_number.getText();
                        String card_number_text = sp.toString();
                        if(card_number_text != null && !card_number_text.equals("")) {
                            RootActivityImpl.user_data.setUser_Card_Number(card_number_text);
                            send_event(TAG, "update_card_number", null);
                        }
                        return true;
                    }
                }

                return false;
            }
        });

        // Sized from the device width. At 1080 px the height is 167 px (1080 × 0.1555 = 167.9),
        // the top margin is 167 px (167.4) and the right padding is 49 px (49.68).
        FrameLayout.LayoutParams card_params = new FrameLayout.LayoutParams(
                (int)root.getDEVICE_WIDTH(),
                (int)(root.getDEVICE_WIDTH() * 0.1555)
                );

        card_params.gravity = Gravity.RIGHT;
        card_params.topMargin = (int)(root.getDEVICE_WIDTH() * 0.155);
        card_number.setLayoutParams(card_params);
        card_number.setPadding(0, 0, (int)(root.getDEVICE_WIDTH() * 0.046), 0);

        frame.addView(card_number);

        layout.addView(frame);

        ImageButton btn= new ImageButton(getActivity());
        btn.setScaleType(ImageView.ScaleType.CENTER_CROP);

        bmp = BitmapFactory.decodeResource(resource, R.drawable.btn_card_number);

        if(root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth()*root.getIMAGE_SCALE(), bmp.getHeight()*root.getIMAGE_SCALE());
        }

        btn.setImageBitmap(bmp);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackgroundDrawable(null);
        }else {
            btn.setBackground(null);
        }

        LinearLayout.LayoutParams btn_params
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        btn_params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btn_params.leftMargin = 0;
        // The bottom margin uses pos_scale, so at a combined scale of 3.0 it is 144 px.
        btn_params.bottomMargin = (int) (48 * pos_scale);

        btn.setLayoutParams(btn_params);

        layout.addView(btn);


        // The button only requests the "move_member" page; the typed card number is not saved on
        // this path.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move_page("move_member");
            }
        });

    }

    /**
     * These interface methods do nothing; the field's real text handling is in the anonymous
     * watcher above.
     */
    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
