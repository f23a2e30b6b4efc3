/*
 * Shows the detail of one shop menu entry. onCreate uses CATEGORY_ID to get that category's list
 * from the shared RootActivityImpl.menu_list and keeps the first entry whose id equals MENU_ID.
 * onCreateView inflates the layout, creates a PalletImageData with this fragment as its callback,
 * and calls do_layout. do_layout builds a bordered card containing a title, a rule line, an image
 * area, a dotted line, the body text and optional target text, and asks for the image when the
 * entry has an image id. img_callback later scales the returned bitmap into the image area or
 * forwards a maintenance event. onUrlClick turns link taps in either text into a "move_web" page
 * request.
 */
package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.EnhancedLinkMovementMethod;
import jp.gartador.petitemaison.data.ShopMenuDataList;
import jp.gartador.petitemaison.network.accessor.PalletImageData;

/**
 * Receives two kinds of callbacks: bitmaps from PalletImageData and URL taps from
 * EnhancedLinkMovementMethod.
 */
@SuppressWarnings("deprecation")
public class MenuDetailFragment extends AbstractCommonFragment
        implements PalletImageData.OnPalletImageDataCallbackListener,
        EnhancedLinkMovementMethod.OnUrlClickListener {

    //Layout
    RelativeLayout root_view;

    /**
     * Filled asynchronously by img_callback; onDestroy nulls it so a late callback skips setting
     * the bitmap.
     */
    ImageView menu_img;

    EditText title_txt;

    TextView date_text;

    /**
     * Both ids come from the arguments, and -1 skips the corresponding lookup in onCreate.
     */
    int category_id;
    int menu_id;

    //日付
    Date update_start = null;
    Date update_end = null;

    //マスタデータ
    ShopMenuDataList.ShopMenuData menu = null;
    /**
     * The image area's fixed height in pixels (200 dp), set in do_layout. img_callback also uses
     * it as the height limit when scaling.
     */
    int img_height;

    //画像取得
    PalletImageData img_get;

    RootActivityImpl root;
    Resources resource;

    /**
     * onCreate
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "MenuDetailFragment";

        root = (RootActivityImpl) getActivity();
        resource = getActivity().getResources();

        root.fragment_navigation.set_left(1);

        Bundle bundle = getArguments();

        menu_id = bundle.getInt("MENU_ID");
        category_id = bundle.getInt("CATEGORY_ID");

        ArrayList<ShopMenuDataList.ShopMenuData> data_array = null;

        // category_id is used as an index, so it must be below the category count; with 3
        // categories only 0, 1 and 2 pass.
        if(category_id != -1 && RootActivityImpl.menu_list.getShopMenuCategoryList().size() > category_id) {
            Log.d(TAG, "GetCategory");

            data_array = RootActivityImpl.menu_list.getShopMenuDataList(category_id);
        }

        // Linear search that stops at the first matching id, so later entries with a duplicate id
        // are ignored. If nothing matches, menu stays null.
        if(menu_id != -1 && data_array != null) {
            for(ShopMenuDataList.ShopMenuData temp_menu : data_array) {
                if(temp_menu.getMenu_ID() == menu_id) {
                    Log.d(TAG, "GetMENU");

                    menu = temp_menu;
                    break;
                }
            }
        }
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

            if(root.fragment_navigation != null) {
                root.fragment_navigation.set_left(1);
                root.fragment_navigation.set_left_action(1);
                root.fragment_navigation.set_right(2);
                root.fragment_navigation.set_right_action(2);
            }

            if(root.fragment_footer != null) {
                root.fragment_footer.set_selected(3);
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

        // Clears the image view's background and drops the reference before the views are
        // released.
        if (menu_img != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                menu_img.setBackgroundDrawable(null);
            }else {
                menu_img.setBackground(null);
            }
            menu_img = null;
        }

        if (root_view != null) {
            root_view.removeAllViews();
            root_view = null;
        }

        super.onDestroy();
    }

    /**
     * onCreateView
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);
        root_view.setBackgroundResource(R.drawable.base_wood_bg);

        // pallet management対応
        img_get  = new PalletImageData(getActivity());
        img_get.setOnPalletImageDataCallbackListener(this);

        // do_layout reads menu directly, so the ids passed in must have resolved to an entry in
        // onCreate.
        do_layout();

        return root_view;
    }

    /**
     * レイアウト設定
     *
     */
    private void do_layout() {

        //layout position
        ScrollView scroll = (ScrollView) root_view.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout)scroll.findViewById(R.id.news_detail_frame);

        float pos_scale = root.getWINDOW_SCALE() * root.getIMAGE_SCALE();

        LinearLayout content = new LinearLayout(getActivity());
        content.setBackgroundColor(Color.WHITE);
        content.setBackgroundResource(R.drawable.frame_border);
        content.setOrientation(LinearLayout.VERTICAL);

        // frame_margin holds 5 dp in pixels; at density 2.0 that is 10 px.
        int frame_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());

        // 200 dp and 15 dp converted to pixels; at density 2.0 these are 400 px and 30 px.
        img_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
        int dip_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

        int text_syze = (int) (12 * root.getIMAGE_SCALE());

        TextView title_text = new TextView(getActivity());
        title_text.setTextSize((int) (17 * root.getIMAGE_SCALE()));
        title_text.setTypeface(null, Typeface.BOLD);
        title_text.setTextColor( Color.rgb(68, 68, 68));

        //title
        title_text.setText(menu.getMenu_Detail_Title());

        LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        title_params.setMargins(dip_margin, dip_margin, dip_margin, 0);
        title_text.setLayoutParams(title_params);

        content.addView(title_text);

        //线
        Bitmap line_img = BitmapFactory.decodeResource(resource, R.drawable.common_line);

        if (root.getIMAGE_SCALE() != 1.0f) {
            // The rule line is stretched to the full device width while its height follows the
            // image scale.
            line_img = CommonMethod.img_resize(line_img, root.getDEVICE_WIDTH(), line_img.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView line_image = new ImageView(getActivity());

        line_image.setImageBitmap(line_img);
        line_image.setScaleType(ImageView.ScaleType.FIT_XY);

        // The rule is drawn 1 px tall whatever the bitmap height; FIT_XY squeezes the bitmap into
        // that box.
        LinearLayout.LayoutParams line_params
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                1);

        line_params.topMargin = (int) (10 * pos_scale);
        line_params.bottomMargin = (int) (10 * pos_scale);

        line_image.setLayoutParams(line_params);
        content.addView(line_image);



        //image
        menu_img = new ImageView(getActivity());
        menu_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menu_img.setBackgroundColor(Color.rgb(220, 217, 212));

        int img_offset = (int)(15 * root.getIMAGE_SCALE());

        // A request is made only for a positive image id. The id string is sent as the "id=<n>"
        // query and also as the second argument. Otherwise the grey placeholder stays empty.
        if(menu.getMenu_Detail_Img_Id() > 0) {
            String id_str = String.valueOf(menu.getMenu_Detail_Img_Id());
            img_get.request_data(getActivity(), "id=" + id_str, id_str);
        }

        //rect image
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                img_height);

        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(dip_margin, dip_margin, dip_margin, dip_margin);
        menu_img.setLayoutParams(params);

        content.addView(menu_img);

        // 点线
        Bitmap dot_img = BitmapFactory.decodeResource(resource, R.drawable.common_dot_line);

        if (root.getIMAGE_SCALE() != 1.0f) {
            dot_img = CommonMethod.img_resize(dot_img, root.getDEVICE_WIDTH(), dot_img.getHeight() * root.getIMAGE_SCALE());
        }
        ImageView dot_image = new ImageView(getActivity());

        dot_image.setImageBitmap(dot_img);
        dot_image.setScaleType(ImageView.ScaleType.FIT_XY);

        // Unlike the rule line, the dotted line's height comes from the possibly resized bitmap.
        LinearLayout.LayoutParams dot_params
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dot_img.getHeight());

        dot_params.topMargin = (int) (10 * pos_scale);
        dot_params.bottomMargin = (int) (10 * pos_scale);

        dot_image.setLayoutParams(dot_params);
        content.addView(dot_image);

        TextView sub_text = new TextView(getActivity());
        sub_text.setTextSize(text_syze);
        sub_text.setMaxLines(Integer.MAX_VALUE);
        sub_text.setEllipsize(null);
        sub_text.setLineSpacing(1.3f, 1.3f);
        sub_text.setTextColor(Color.rgb(91,91,91));
        sub_text.setAutoLinkMask(Linkify.WEB_URLS);

        // The sub text and the main text are separated by a blank line. WEB_URLS auto-linking
        // turns URLs in either part into links.
        sub_text.setText(menu.getMenu_Detail_SubText() + "\n\n" + menu.getMenu_Detail_Text());

        LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        text_params.setMargins(dip_margin, dip_margin/2, dip_margin, 0);
        sub_text.setLayoutParams(text_params);

        content.addView(sub_text);


        //viewでリンククリックイベントを拾えるようにする
        EnhancedLinkMovementMethod method_sub = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod.getInstance();
        // Link taps are routed to onUrlClick instead of the default handling.
        method_sub.setOnUrlClickListener(this);
        sub_text.setMovementMethod(method_sub);


        TextView target_text = new TextView(getActivity());
        target_text.setTextSize(text_syze);
        target_text.setMaxLines(Integer.MAX_VALUE);
        target_text.setEllipsize(null);
        target_text.setLineSpacing(1.3f, 1.3f);
        target_text.setTextColor(Color.rgb(91,91,91));
        target_text.setAutoLinkMask(Linkify.WEB_URLS);

        // The target text is the target alone, the URL alone, or both joined by a newline; target
        // "A" with URL "B" gives "A\nB". When both are empty, the view is not added at all.
        String target_txt = "";

        if(!menu.getMenu_Target().equals("")) {
            target_txt = menu.getMenu_Target();
        }

        if(!menu.getMenu_Target_Url().equals("") && !menu.getMenu_Target().equals("")) {
            target_txt += "\n" + menu.getMenu_Target_Url();
        }else if(!menu.getMenu_Target_Url().equals("") && menu.getMenu_Target().equals("")) {
            target_txt += menu.getMenu_Target_Url();
        }

        if(!target_txt.equals("")) {

            target_text.setText(target_txt);

            LinearLayout.LayoutParams target_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // The target block gets double vertical margins, 30 px above and below at density 2.0.
            target_params.setMargins(dip_margin, dip_margin * 2, dip_margin, dip_margin * 2);

            target_text.setLayoutParams(target_params);

            content.addView(target_text);
        }

        //viewでリンククリックイベントを拾えるようにする
        EnhancedLinkMovementMethod method = (EnhancedLinkMovementMethod) EnhancedLinkMovementMethod.getInstance();
        method.setOnUrlClickListener(this);
        target_text.setMovementMethod(method);

        int down_margin  = CommonMethod.px2dip(getActivity(), 60);
        content.setPadding(0, 0, 0, down_margin);

        // The card is 95% of the device width, e.g. 1026 px on a 1080 px screen, and is centred
        // horizontally.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                (int) (root.getDEVICE_WIDTH()*0.95),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params1.gravity = Gravity.CENTER_HORIZONTAL;

        params1.topMargin = (int) (23 * pos_scale);
        params1.leftMargin = frame_margin;
        params1.rightMargin = frame_margin;
        params1.bottomMargin = (int) (23 * pos_scale);

        content.setLayoutParams(params1);

        layout.addView(content);
    }



    /**
     * img_callback
     *
     * @param bmp 取得画像
     * @param info 取得情報
     */
    @Override
    public void img_callback(Bitmap bmp, String info) {

        // A "maintenance" info string forwards an event and ignores the bitmap.
        if (info.equals("maintenance")) {
            listener.send_event(TAG, "maintenance", null);

        } else if (bmp != null) {
            // Fits the bitmap into 86% of the width by img_height, keeping its aspect ratio.
            // Example: width 1080 gives 928; an 800×600 bitmap with img_height 400 gives scale_x
            // 1.16 and scale_y 0.667, so it becomes 533×400. Small bitmaps are scaled up the same
            // way.
            int resize_width = (int)(root.getDEVICE_WIDTH() * 0.86);
            float scale_x = (float)resize_width / (float)bmp.getWidth();
            float scale_y = (float)img_height / (float)bmp.getHeight();

            float scale = Math.min(scale_x, scale_y);
            // The scale is zero only when resize_width or img_height is zero; resizing is then
            // skipped.
            if (scale != 0) {
                bmp = CommonMethod.img_resize(bmp, bmp.getWidth() * scale , bmp.getHeight() * scale);
            }

            if (menu_img != null) {
                menu_img.setImageBitmap(bmp);
            }
        }
    }

    /**
     * url クリックイベント
     *
     */
    @Override
    public void onUrlClick(TextView widget, Uri uri) {
        //webView画面へ移動
        Bundle param = new Bundle();
        // The web screen receives the tapped URL as MOVE_URL, together with ACCESS "1".
        param.putString("MOVE_URL", uri.toString());
        param.putString("ACCESS", "1");

        listener.move_page(TAG, "move_web", param);
    }

    /**
     * linkClick イベント
     *
     */
    private class LinkSpan extends URLSpan {
        /**
         * A URL span whose click only logs the address and does not open it.
         */
        private LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View view) {
            //クリックしたアドレスを取得
            String uriString = getURL();
            Log.v(TAG, "url " + uriString);
        }
    }
}
