/*
 * Builds a help screen inside the settings flow as an expandable table of text rows: an FAQ list
 * when the SETTING_ID argument is 0 and a how-to list for any other value. onCreate reads the
 * argument and shows the activity spinner. onCreateView inflates the layout once and starts a
 * thread whose only job is to post the layout work to the main looper. On the main thread the
 * header image is drawn first so its height (shift_top) can offset the table, then the chosen list
 * is built and the spinner is hidden. Rows are HelpTableRow frames stacked in a RelativeLayout;
 * heading rows toggle the hidden row tagged one higher, and two how-to rows open a detail page
 * through the listener instead.
 */
package jp.gartador.petitemaison.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Acts as its own Runnable: run() is the body of the worker thread started in onCreateView, and it
 * only hands the layout work over to the UI thread.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Hosting activity, cast in onCreate; it supplies the scales, device width, spinner,
     * navigation and footer, so onCreate must run before any layout method or row builder.
     */
    RootActivityImpl root;
    /**
     * Activity resources, used for header, icon and arrow bitmaps and for every row string; the
     * row builders fall back to literals only when this is null.
     */
    Resources resource;
    /**
     * Inflated view kept across onCreateView calls so the table is built only once per instance;
     * onDestroy clears it.
     */
    RelativeLayout root_view;
    PalletImageData img_get;

    ImageView header_img;
    ImageView map;

    TableLayout table;
    boolean isBranch = false;

    /**
     * 0 selects the FAQ list, any other value the how-to list; HelpTableRow also reads it to
     * choose the icon and the text width.
     */
    int setting_id = 0;
    /**
     * Header bitmap height in pixels, set by do_layout_header and used as the table container's
     * top margin, so the header must be laid out before either list.
     */
    int shift_top = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SettingTableFragment";

        // The fragment must be created with an arguments Bundle; a Bundle without SETTING_ID
        // yields 0, which selects the FAQ list.
        setting_id = getArguments().getInt("SETTING_ID");
        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();
        // The spinner stays visible until the Runnable posted from run() has built the list and
        // hides it.
        root.show_spinner(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // When the view is created again, the already built view is reused; it is detached from
        // its old parent first, because a View can have only one parent and adding it elsewhere
        // would otherwise throw.
        if (root_view != null) {

            ViewGroup parent = (ViewGroup) root_view.getParent();
            if (parent != null) {
                parent.removeView(root_view);
            }
            view = root_view;


        } else {
            // First creation only: inflate without a parent and start the builder thread, so the
            // lists are never built twice for the same root_view.
            root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
            root_view.setBackgroundColor(Color.parseColor("#f3f0ea"));

            Thread thread = new Thread(this);
            thread.start();
            view = root_view;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configures the activity's shared navigation and footer each time the fragment becomes
        // visible; the numeric codes are passed through as given and interpreted by those
        // components.
        if (root != null) {
            root.move_end();

            if (root.fragment_navigation != null) {

                root.fragment_navigation.set_left(1);
                root.fragment_navigation.set_left_action(1);

                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }

            if (root.fragment_footer != null) {
                root.fragment_footer.set_selected(4);
                root.show_footer(false);
            }

        }
    }

    @Override
    public void onDestroy() {
        // Dropping the children and the reference makes a later onCreateView inflate and build a
        // fresh view instead of reusing this one.
        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;

        }

        super.onDestroy();
    }


    @Override
    public void run() {
        try {
            // The worker thread does no layout itself; it only posts to the main looper, because
            // views may be touched only on the UI thread. The catch covers the post call alone;
            // exceptions thrown later inside the posted Runnable are not caught here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: do_layout_header sets shift_top, which both list builders
                    // read for the table's top margin.
                    do_layout_header();

                    // Only 0 builds the FAQ; every other id, not just 1, builds the how-to list.
                    if (setting_id == 0) {
                        do_layout_faq();
                    } else {
                        do_layout_howto();
                    }
                    root.show_spinner(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void do_layout_header() {
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.setting_table_frame);
        // The header is scaled by IMAGE_SCALE only when that scale differs from 1; shift_top is
        // read from the returned bitmap, so it matches whatever size is actually drawn.
        Bitmap bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_header_img);
        if (root.getIMAGE_SCALE() != 1.0f) {
            bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bmp);
        // Added straight to root_view without layout params, so it sits at the RelativeLayout's
        // top-left; the title and the table are positioned by margins rather than by rules
        // relative to it.
        root_view.addView(image);
        shift_top = bmp.getHeight();
    }


    private void do_layout_faq() {
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.setting_table_frame);

        // Combined scale applied to every hard-coded pixel offset; for example, window scale 1.5
        // times image scale 2.0 gives 3.0, so the title's left margin of 22 becomes 66px.
        final float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
        // Top offset for the title, derived from 80 through CommonMethod.px2dip.
        int padding = CommonMethod.px2dip(getActivity(), 80);

        String set_table_title = resource.getString(R.string.setting_table_faq);

        TextView text = new TextView(getActivity());
        text.setTextColor(Color.parseColor("#41413f"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        text.setTypeface(null, Typeface.BOLD);
        text.setText(set_table_title);
        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rll.topMargin = padding;
        rll.leftMargin = ((int) (22 * pos_scale));
        text.setLayoutParams(rll);
        // The title is added to root_view, not to the frame inside the scroll view, so it does not
        // scroll with the table.
        root_view.addView(text);

        final RelativeLayout rl = new RelativeLayout(getActivity());
        // Builds 18 rows in question and answer pairs: even i is a question, odd i its answer. Ids
        // and tags run from 1 to 18, because an anchor id of 0 would switch a RelativeLayout rule
        // off, and this lets each row anchor below the previous row's id i.
        for (int i = 0; i < 18; i++) {

            final HelpTableRow cell = new HelpTableRow(getActivity());

            cell.setId(i + 1);
            cell.setTag(i + 1);
            RelativeLayout.LayoutParams rll1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (i > 0) {
                // Row i sits below the row whose id is i. When that row is GONE, RelativeLayout
                // follows the hidden row's own BELOW rule, so collapsed answers leave no gap in
                // the stack.
                rll1.addRule(RelativeLayout.BELOW, i);
            }
            cell.setLayoutParams(rll1);
            // Each case sets a literal fallback and replaces it with the matching string resource
            // whenever resource is non-null.
            String txt = "";
            switch (i) {
                case 0:
                    txt = "推奨環境を教えて下さい。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_spec_title);
                    }
                    break;
                case 1:
                    txt = "推奨環境は以下になります。\n" +
                            "・iOS6以上\n" +
                            "・Android OS 2.3以上";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_spec_text);
                    }
                    break;
                case 2:
                    txt = "クーポンの種類を教えて下さい。";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_kind_title);
                    }
                    break;
                case 3:
                    txt = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_kind_text);
                    }
                    break;
                case 4:
                    txt = "クーポンの使い方を教えて下さい。";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_used_title);
                    }
                    break;
                case 5:
                    txt = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_used_text);
                    }
                    break;
                case 6:
                    txt = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_reversion_title);
                    }
                    break;
                case 7:
                    txt = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_coupon_reversion_text);
                    }
                    break;
                case 8:
                    txt = "スタンプはどうやってもらえるのですか？";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_stamp_get_title);
                    }
                    break;
                case 9:
                    txt = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\n" +
                            "その他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_stamp_get_text);
                    }
                    break;
                case 10:
                    txt = "スタンプが貯まるとどうなるのですか？";

                    if (resource != null) {
                        txt = resource.getString(R.string.faq_stamp_complete_title);
                    }
                    break;
                case 11:
                    txt = "お得なクーポンをプレゼント致します。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_stamp_complete_text);
                    }
                    break;
                case 12:
                    txt = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_history_title);
                    }
                    break;
                case 13:
                    txt = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_history_text);
                    }
                    break;
                case 14:
                    txt = "次回来店予定を登録するとどうなるのですか？";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_reserve_title);
                    }
                    break;
                case 15:
                    txt = "予約日の前日に、プッシュ通知にてお知らせ致します。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_reserve_text);
                    }
                    break;
                case 16:
                    txt = "お友達にどうやって紹介するのですか？";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_introduce_title);
                    }
                    break;
                case 17:
                    txt = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
                    if (resource != null) {
                        txt = resource.getString(R.string.faq_introduce_text);
                    }
                    break;
            }
            // Passing the raw i lets HelpTableRow style odd rows as answers (icon and white
            // background) and even rows as questions with an arrow.
            rl.addView(cell.create_table_row(i, txt));

            // Answers start hidden, and only questions get a click listener.
            if (i % 2 != 0) {
                cell.setVisibility(View.GONE);
            } else {

                Log.d(TAG, "setClick");
                // index is the question's tag and index + 1 its answer; for example, i = 4 has tag
                // 5 and toggles tag 6, the answer built at i = 5.
                final int index = i + 1;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        HelpTableRow cell = (HelpTableRow) v;
                        HelpTableRow next_cell = (HelpTableRow) rl.findViewWithTag(index + 1);
                        if (next_cell != null) {
                            // Opening shows the answer and switches the arrow to the down image
                            // through change_arrow(false); closing hides it again and restores the
                            // up image that create_table_row set at the start.
                            if (next_cell.getVisibility() == View.GONE) {
                                cell.change_arrow(false);
                                next_cell.setVisibility(View.VISIBLE);
                            } else {
                                cell.change_arrow(true);
                                next_cell.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
        // The container fills the frame inside the scroll view and is pushed below the header by
        // shift_top; its bottom margin is 150 * pos_scale, so 450px at a scale of 3.0.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl.topMargin = shift_top;
        fl.bottomMargin = ((int) (150 * pos_scale));
        rl.setLayoutParams(fl);

        rl.setBackgroundColor(Color.BLACK);
        layout.addView(rl);

    }


    /**
     * Same structure as do_layout_faq, but with 17 rows whose roles come from flags rather than
     * parity, because the history section has two sub rows that open detail pages instead of plain
     * answers.
     */
    private void do_layout_howto() {
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) scroll.findViewById(R.id.setting_table_frame);
        final float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
        // Same title offset as the FAQ; unlike the FAQ title, this one wraps its width instead of
        // matching the parent.
        int padding = CommonMethod.px2dip(getActivity(), 80);

        Log.v(TAG, "padding " + String.valueOf(padding));
        String set_table_title = resource.getString(R.string.setting_table_howto);

        TextView text = new TextView(getActivity());
        text.setTextColor(Color.parseColor("#41413f"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        text.setTypeface(null, Typeface.BOLD);
        text.setText(set_table_title);

        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rll.topMargin = padding;
        rll.leftMargin = ((int) (22 * pos_scale));
        text.setLayoutParams(rll);

        root_view.addView(text);

        final RelativeLayout rl = new RelativeLayout(getActivity());

        // Ids and tags again run from i + 1, so tags 1 to 17 follow the same BELOW stacking as the
        // FAQ rows.
        for (int i = 0; i < 17; i++) {
            final HelpTableRow cell = new HelpTableRow(getActivity());
            cell.setId(i + 1);
            cell.setTag(i + 1);
            RelativeLayout.LayoutParams rll1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                rll1.addRule(RelativeLayout.BELOW, i);
            }
            cell.setLayoutParams(rll1);

            // isClose marks a row that is hidden until its heading opens it; isNext marks a row
            // that navigates instead of expanding. The rows at i = 7 and i = 8 carry both flags.
            boolean isClose = false, isNext = false;
            String txt = "";
            switch (i) {
                case 0:
                    txt = "クーポン";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_coupon_title);
                    }
                    break;
                case 1:
                    isClose = true;
                    txt = "お店で使えるお得なクーポンが配信されます。";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_coupon_text);
                    }
                    break;
                case 2:
                    txt = "ニュース";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_news_title);
                    }
                    break;
                case 3:
                    isClose = true;
                    txt = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_news_text);
                    }
                    break;
                case 4:
                    txt = "メニュー";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_menu_title);
                    }

                    break;
                case 5:
                    isClose = true;
                    txt = "お店の商品やサービスなどを確認出来ます。";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_menu_text);
                    }
                    break;
                case 6:
                    txt = "来店履歴";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_history_title);
                    }
                    break;
                case 7:
                    isClose = true;
                    isNext = true;
                    txt = "次回来店予定とは";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_history_reserve_text);
                    }
                    break;
                case 8:
                    isClose = true;
                    isNext = true;
                    txt = "タイムラインとは";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_history_timeline_text);
                    }
                    break;
                case 9:
                    txt = "お友達に紹介";

                    if (resource != null) {
                        txt = resource.getString(R.string.howto_introduce_title);
                    }
                    break;
                case 10:
                    isClose = true;
                    txt = "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_introduce_text);
                    }
                    break;
                case 11:
                    txt = "スタンプ";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_stamp_title);
                    }
                    break;
                case 12:
                    isClose = true;
                    txt = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_stamp_text);
                    }
                    break;
                case 13:
                    txt = "設定";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_setting_title);
                    }
                    break;
                case 14:
                    isClose = true;
                    txt = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_setting_text);
                    }
                    break;
                case 15:
                    txt = "アクセス";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_access_title);
                    }
                    break;
                case 16:
                    isClose = true;
                    txt = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
                    if (resource != null) {
                        txt = resource.getString(R.string.howto_access_text);
                    }
                    break;
            }
            // The boolean overload maps the flags to index 0 (heading), 1 (answer) or 21
            // (navigation row), so parity-based styling in HelpTableRow sees only those three
            // values here.
            rl.addView(cell.create_table_row(isClose, txt, isNext));

            // Every isClose row starts GONE, including the two navigation rows.
            if (isClose) {
                cell.setVisibility(View.GONE);
            } else {
                // Only plain headings toggle. index is the heading's tag and index + 1 the row
                // directly under it; for example, i = 9 has tag 10 and toggles tag 11, built at i
                // = 10.
                if (!isNext) {
                    Log.d(TAG, String.valueOf(i + 1));
                    final int index = i + 1;
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HelpTableRow cell = (HelpTableRow) v;
                            HelpTableRow next_cell = (HelpTableRow) rl.findViewWithTag(index + 1);
                            if (next_cell != null) {
                                if (next_cell.getVisibility() == View.GONE) {
                                    cell.change_arrow(false);
                                    next_cell.setVisibility(View.VISIBLE);
                                } else {
                                    cell.change_arrow(true);
                                    next_cell.setVisibility(View.GONE);
                                }

                                // Tag 7 is the heading at i = 6, whose section has two rows, tags
                                // 8 and 9; the second one is flipped here on its own. Both start
                                // GONE and are flipped only by this listener, so they stay in
                                // step.
                                if (index == 7) {
                                    Log.d(TAG, "isHistory oen");
                                    HelpTableRow history_cell = (HelpTableRow) rl.findViewWithTag(index + 2);

                                    if (history_cell.getVisibility() == View.GONE) {
                                        Log.d(TAG, "isHistory oen");
                                        history_cell.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.d(TAG, "isHistory close");
                                        history_cell.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // Navigation rows open the detail page: tag 8 (i = 7) passes SETTING_ID 0 and tag 9 (i
            // = 8) passes 1. The request goes to listener.move_page together with this fragment's
            // TAG and the action name.
            if (isNext) {
                final int index = i + 1;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        if (index == 8) {
                            bundle.putInt("SETTING_ID", 0);
                        } else {
                            bundle.putInt("SETTING_ID", 1);
                        }
                        listener.move_page(TAG, "move_setting_detail", bundle);
                    }
                });
            }
        }

        // Positioned exactly like the FAQ container: below the header by shift_top, with a bottom
        // margin of 150 * pos_scale.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl.topMargin = shift_top;
        fl.bottomMargin = ((int) (150 * pos_scale));
        rl.setLayoutParams(fl);
        rl.setBackgroundColor(Color.BLACK);
        layout.addView(rl);
    }

    private TableLayout.LayoutParams createParam(int w, int h) {
        TableLayout.LayoutParams tl = new TableLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return tl;
    }

    /**
     * A row frame that fills itself: create_table_row adds the icon, text and arrow children to
     * this view and returns it, so it should be called once per row. change_arrow relies on the
     * arrow created there.
     */
    private class HelpTableRow extends FrameLayout {
        /**
         * Arrow image view, created in create_table_row and swapped by change_arrow; it is
         * attached only on heading and navigation rows.
         */
        ImageView arrow;

        public HelpTableRow(Context context) {
            super(context);
        }

        /**
         * Maps the how-to flags to the int overload. The navigation flag is checked before the
         * answer flag, so rows that carry both are built as 21.
         */
        private FrameLayout create_table_row(boolean isAnswer, String txt, boolean isHistory) {


            if (isHistory) {

                // 21 marks a row that opens a detail page
                return create_table_row(21, txt);
            } else {
                if (!isAnswer) {
                    return create_table_row(0, txt);
                } else {
                    return create_table_row(1, txt);
                }
            }

        }

        private FrameLayout create_table_row(int index, String txt) {
            // The same combined window and image scale as the list builders, applied here to the
            // icon, text and arrow offsets.
            final float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

            Bitmap bmp;
            // FAQ answers (setting_id 0 and odd index) get an icon at top 20 and left 35, scaled,
            // and their text is later shifted to a left margin of 90 to clear it.
            if (setting_id == 0 && index % 2 != 0) {

                bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_faq_icon);
                if (root.getIMAGE_SCALE() != 1.0f) {
                    bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
                }
                ImageView image = new ImageView(getActivity());
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageBitmap(bmp);


                FrameLayout.LayoutParams tr = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
                tr.topMargin = ((int) (20 * pos_scale));
                tr.leftMargin = ((int) (35 * pos_scale));


                image.setLayoutParams(tr);
                addView(image);
            }



            TextView text = new TextView(getActivity());
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setTypeface(null, Typeface.BOLD);
            text.setLineSpacing(1.2f, 1.2f);
            text.setTextColor(Color.parseColor("#5b5b5a"));
            text.setText(txt);

            FrameLayout.LayoutParams tr;
            // Text width is a fraction of the device width: 0.73 for FAQ answers, 0.85 for odd
            // rows only when setting_id is exactly 1 (answers at 1 and navigation rows at 21), and
            // 0.83 otherwise. On a 1080px device that gives 788, 918 or 896 after truncation.
            if (setting_id == 0 && index % 2 != 0) {
                tr = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.73), FrameLayout.LayoutParams.WRAP_CONTENT);
                tr.leftMargin = ((int) (90 * pos_scale));
            } else if (setting_id == 1 && index % 2 != 0) {
                tr = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT);
                tr.leftMargin = ((int) (50 * pos_scale));
            } else {
                tr = new FrameLayout.LayoutParams((int) (root.getDEVICE_WIDTH() * 0.83), FrameLayout.LayoutParams.WRAP_CONTENT);
                tr.leftMargin = ((int) (30 * pos_scale));
            }
            tr.topMargin = ((int) (20 * pos_scale));
            tr.gravity = Gravity.CENTER_VERTICAL;
            tr.bottomMargin = ((int) (20 * pos_scale));
            addView(text, tr);

            // The arrow starts with the up image, the same one change_arrow(true) sets when a row
            // is closed.
            bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_up_arrow);
            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            arrow = new ImageView(getActivity());
            arrow.setScaleType(ImageView.ScaleType.CENTER);
            arrow.setImageBitmap(bmp);

            // 21 is odd, so with setting_id 1 this row already received the 0.85 width above. It
            // gets its own background and the how-to arrow, aligned right.
            if (index == 21) {

                setBackgroundResource(R.drawable.setting_table_history_cell);

                bmp = BitmapFactory.decodeResource(resource, R.drawable.setting_table_howto_arrow);
                if (root.getIMAGE_SCALE() != 1.0f) {
                    bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
                }
                arrow.setImageBitmap(bmp);
                FrameLayout.LayoutParams tr1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                tr1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                tr1.rightMargin = ((int) (25 * pos_scale));
                addView(arrow, tr1);
            } else {
                // Even index rows (FAQ questions and how-to headings) show the arrow on the right.
                // Odd rows are answers: they never get the arrow and instead use a white
                // background with colored text.
                if (index % 2 == 0) {

                    setBackgroundResource(R.drawable.setting_table_question_cell);
                    FrameLayout.LayoutParams tr1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    tr1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    tr1.rightMargin = ((int) (25 * pos_scale));
                    addView(arrow, tr1);


                } else {
                    setBackgroundColor(Color.WHITE);
                    text.setTextColor(Color.parseColor("#c86b67"));
                }
            }


            return this;
        }

        /**
         * true loads the up image and false the down image, scaled like the other bitmaps; the
         * click handlers pass false when opening and true when closing. Must be called after
         * create_table_row, which creates arrow.
         */
        private void change_arrow(boolean isOpen) {
            int id;
            if (isOpen) {
                id = R.drawable.setting_table_up_arrow;
            } else {
                id = R.drawable.setting_table_down_arrow;
            }
            Bitmap bmp = BitmapFactory.decodeResource(resource, id);
            if (root.getIMAGE_SCALE() != 1.0f) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * root.getIMAGE_SCALE(), bmp.getHeight() * root.getIMAGE_SCALE());
            }
            arrow.setImageBitmap(bmp);
            arrow.invalidate();
        }
    }
}
