/*
 * Collects app-wide settings and top-screen image entries from XML by overriding the XMLParser
 * hooks. start_param_set opens a new TopImage for each top_images element, and set_param sends
 * each tag's value either to a field (root element) or to that latest image. Flags come from
 * "0"/"1" strings, choice lists from comma-separated text, and do_image_sort can then order the
 * images by sort_order. init_param empties only the image list; all other fields keep their last
 * value until a new tag overwrites them.
 */
package jp.gartador.petitemaison.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import jp.gartador.petitemaison.xml.XMLParser;

//xml parser想定
public class AppData extends XMLParser {
    public static final int DEFAULT_VALUE = 1;
    public String TAG = "AppData";

    private String APP_NAME = "";
    private boolean APP_COUPON_USE;
    private boolean APP_RESERVE_USE;
    private String APP_RESERVE_URL = "";
    private String APP_RESERVE_TEL = "";
    private String APP_INTRODUCE_URL = "";

    private boolean APP_ATTR_REQUIRE = false;
    private boolean APP_ATTR_USE = false;
    private String APP_PROPERTY_TITLE_1 = "";
    private String APP_PROPERTY_TITLE_2 = "";
    /**
     * Stay null until a values tag containing at least one comma is parsed, so callers of the
     * choice getters must handle null.
     */
    private ArrayList<String> APP_PROPERTY_CHOICE1 = null;
    private ArrayList<String> APP_PROPERTY_CHOICE2 = null;

    private boolean APP_PAYMENT_USE = false;
    private String APP_PAYMENT_URL = "";
    private String APP_PAYMENT_ID = "";
    private String APP_PAYMENT_SECRET = "";

    private boolean APP_FAVORITE_USE = false;
    private boolean APP_INTRODUCTION_USE = false;
    private boolean APP_iBEACON_USE = false;
    private boolean APP_STAMP_USE = false;
    private int APP_IBEACON_STAMPS = 0;

    private String APP_BASE_THEMA = "";
    private String TOP_TOPRIGHT_ID = "";
    private String TOP_BOTTOMCENTER_ID = "";

    /**
     * Fixed choice lists, filled in here and never changed by parsing.
     */
    public final ArrayList<String> gender_attr = new ArrayList<String>(Arrays.asList("男性", "女性"));
    public final ArrayList<String> age_attr = new ArrayList<String>(Arrays.asList("10代", "20代", "30代", "40代", "50代", "60代", "70代"));

    /**
     * Image entries in the order their top_images start tags were seen.
     */
    private ArrayList<TopImage> TOP_IMAGES_DATA = new ArrayList<TopImage>();

    /**
     * The old list is cleared before being replaced, so a caller still holding it from
     * getTop_Images_Data sees it become empty as well.
     */
    public void init_param() {
        if (TOP_IMAGES_DATA != null) {
            TOP_IMAGES_DATA.clear();
            TOP_IMAGES_DATA = null;
        }
        TOP_IMAGES_DATA = new ArrayList<TopImage>();
    }

    /**
     * 開始タグが検出された時の処理
     * @param element 開始タグの文字列
     */
    @Override
    protected void start_param_set(String element) {
        // Each top_images start tag adds a blank entry, and set_param fills only the last one. An
        // image's values must therefore come after its own start tag and before the next image's
        // start tag.
        if (element.equals("top_images")) {
            TOP_IMAGES_DATA.add(new TopImage());
        }
    }

    /**
     * 要素の値が検出されたときの処理
     * @param element 要素の文字列
     * @param TAG タグの文字列
     * @param value 値の文字列
     */
    @Override
    protected void set_param(String element, String TAG, String value) {
        // Any exception, such as NumberFormatException from a non-numeric value, is caught below
        // and printed. The method returns normally and the field for that tag keeps its previous
        // value.
        try {
            if (element.equals("root")) {
                if (TAG.equals("app_name")) {
                    APP_NAME = value;
                } else if (TAG.equals("coupon")) {
                    // This is a numeric test: any integer other than 0 is true, so "2" means on,
                    // and a non-numeric value is skipped by the catch.
                    APP_COUPON_USE = Integer.valueOf(value) == 0 ? false : true;
                } else if (TAG.equals("reserve")) {
                    APP_RESERVE_USE = Integer.valueOf(value) == 0 ? false : true;
                } else if (TAG.equals("reserve_url")) {
                    Log.d(TAG, "reserve_url " + value);
                    APP_RESERVE_URL = value;
                } else if (TAG.equals("reserve_tel")) {
                    APP_RESERVE_TEL = value;
                } else if (TAG.equals("introduction_url")) {
                    APP_INTRODUCE_URL = value;
                } else if (TAG.equals("users_property_on")) {
                    // ユーザー属性の利用有無の設定
                    if (value.equals("0")) {
                        // Here only "0" means off; any other string, including "" or "2", turns
                        // attributes on. This is the reverse of the "1"-only checks used by the
                        // later flags.
                        APP_ATTR_USE = false;
                    } else {
                        Log.d(TAG, "true");
                        APP_ATTR_USE = true;
                    }
                } else if (TAG.equals("users_property_require")) {
                    if (value.equals("1")) {
                        APP_ATTR_REQUIRE = true;
                    } else {
                        APP_ATTR_REQUIRE = false;
                    }
                } else if (TAG.equals("users_property_param1_name")) {
                    APP_PROPERTY_TITLE_1 = value;
                } else if (TAG.equals("users_property_param2_name")) {
                    APP_PROPERTY_TITLE_2 = value;
                } else if (TAG.equals("users_property_param1_values")) {
                    Log.d(TAG, value);
                    // Values without a comma are ignored, so a single choice such as "A" leaves
                    // the list as it was (null on a first parse). "A,B,C" becomes [A, B, C], and
                    // because split drops trailing empty strings, "A,B," becomes [A, B].
                    if (value.contains(",")) {
                        String params[] = value.split(",");
                        APP_PROPERTY_CHOICE1 = new ArrayList<String>(
                                Arrays.asList(params));
                    }
                } else if (TAG.equals("users_property_param2_values")) {
                    Log.d(TAG, value);
                    if (value.contains(",")) {
                        // Same comma rule as the first choice list.
                        String params[] = value.split(",");
                        APP_PROPERTY_CHOICE2 = new ArrayList<String>(
                                Arrays.asList(params));
                    }
                } else if (TAG.equals("payment_on")) {
                    // 決済の利用有無の設定
                    if (value.equals("1")) {
                        Log.d(TAG, "param on " + value);
                        APP_PAYMENT_USE = true;
                    } else {
                        Log.d(TAG, "param off " + value);
                        APP_PAYMENT_USE = false;
                    }
                } else if (TAG.equals("payment_url")) {
                    APP_PAYMENT_URL = value;
                } else if (TAG.equals("payment_client_id")) {
                    APP_PAYMENT_ID = value;
                } else if (TAG.equals("payment_client_secret")) {
                    APP_PAYMENT_SECRET = value;
                } else if (TAG.equals("favorite_shop_flag")) {
                    // お気に入り店舗の利用有無の設定
                    if (value.equals("1")) {
                        APP_FAVORITE_USE = true;
                    } else {
                        APP_FAVORITE_USE = false;
                    }
                } else if (TAG.equals("introduction")) {
                    if (value.equals("1")) {
                        APP_INTRODUCTION_USE = true;
                    } else {
                        APP_INTRODUCTION_USE = false;
                    }
                } else if (TAG.equals("ibeacon_flag")) {
                    //iBeacon利用有無の設定
                    if (value.equals("1")) {
                        APP_iBEACON_USE = true;
                    } else {
                        APP_iBEACON_USE = false;
                    }
                } else if (TAG.equals("theme_id")) {
                    // アプリのベースの背景の設定
                    APP_BASE_THEMA = value;
                } else if (TAG.equals("button_id1")) {
                    // Topの右上ボタンの設定
                    TOP_TOPRIGHT_ID = value;
                } else if (TAG.equals("button_id2")) {
                    // Topの下部中央ボタンの設定
                    TOP_BOTTOMCENTER_ID = value;
                } else if (TAG.equals("ibeacon_stamps")) {
                    //iBeaconのイベントを実行した際にもらえるスタンプ数
                    APP_IBEACON_STAMPS = Integer.valueOf(value);
                } else if (TAG.equals("rankup_stamp_on")) {
                    //ランクアップ達成時に追加されるスタンプあり・なし　（boolean）
                    if (value.equals("1")) {
                        // Only "1" sets this flag. Any other value leaves the current setting
                        // unchanged, so once true it stays true on this object.
                        APP_STAMP_USE = true;
                    }
                }
            } else if (element.equals("top_images")) {
                // Image values that arrive before any top_images start tag have no entry to fill
                // and are dropped.
                if (TOP_IMAGES_DATA.size() > 0) {
                    TopImage top = TOP_IMAGES_DATA.get(TOP_IMAGES_DATA.size() - 1);
                    if (TAG.equals("image_id")) {
                        // image_id is stored as an int. sort_order is kept as text and converted
                        // only when sorting.
                        top.setTop_Image_ID(Integer.valueOf(value));
                    } else if (TAG.equals("content")) {
                        top.setTop_Content(value);
                    } else if (TAG.equals("target")) {
                        top.setImage_Target(value);
                    } else if (TAG.equals("target_url")) {
                        top.setImage_Target_Url(value);
                    } else if (TAG.equals("sort_order")) {
                        top.setSort_ID(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getApp_Name() {
        return APP_NAME;
    }

    public boolean getApp_Coupon_Use() {
        return APP_COUPON_USE;
    }

    public boolean getApp_Reserve_Use() {
        return APP_RESERVE_USE;
    }

    public String getApp_Resrve_Url() {
        return APP_RESERVE_URL;
    }

    public String getApp_Resrve_Tel() {
        return APP_RESERVE_TEL;
    }

    public String getApp_Introduce_Url() {
        return APP_INTRODUCE_URL;
    }

    public boolean getApp_Attr_Use() {
        return APP_ATTR_USE;
    }

    public boolean getApp_Attr_Require() {
        return APP_ATTR_REQUIRE;
    }

    public String getApp_Property_Title1() {
        return APP_PROPERTY_TITLE_1;
    }

    public String getApp_Property_Title2() {
        return APP_PROPERTY_TITLE_2;
    }

    public ArrayList<String> getApp_Property_Choice1() {
        return APP_PROPERTY_CHOICE1;
    }

    public ArrayList<String> getApp_Property_Choice2() {
        return APP_PROPERTY_CHOICE2;
    }

    public boolean getApp_Payment_Use() {
        return APP_PAYMENT_USE;
    }

    public String getApp_Payment_Url() {
        return APP_PAYMENT_URL;
    }

    public String getApp_Payment_ID() {
        return APP_PAYMENT_ID;
    }

    public String getApp_Payment_Secret() {
        return APP_PAYMENT_SECRET;
    }

    public boolean getApp_Favorite_Use() {
        // Favorites count as enabled only when user attributes are enabled too. For example,
        // favorite_shop_flag "1" with users_property_on "0" returns false.
        return APP_ATTR_USE ? APP_FAVORITE_USE : false;
    }

    public boolean getApp_Introduction_Use() {
        return APP_INTRODUCTION_USE;
    }

    public boolean getApp_iBeacon_Use() {
        return APP_iBEACON_USE;
    }

    public int getApp_iBeacon_Stamps() {
        return APP_IBEACON_STAMPS;
    }

    public String getApp_Base_Thema() {
        return APP_BASE_THEMA;
    }

    public String getTop_Topright_ID() {
        return TOP_TOPRIGHT_ID;
    }

    public String getTop_BottomCenter_ID() {
        return TOP_BOTTOMCENTER_ID;
    }

    /**
     * Returns the live list, so do_image_sort or init_param changes what callers already hold.
     */
    public ArrayList<TopImage> getTop_Images_Data() {
        return TOP_IMAGES_DATA;
    }


    public boolean getApp_Stamp_Use() {
        return APP_STAMP_USE;
    }

    /**
     * Orders images by ascending numeric sort_order.
     */
    class TopImageComparator implements Comparator<TopImage> {
        ArrayList<TopImage> base;

        public TopImageComparator(ArrayList<TopImage> images) {
            base = images;
        }

        @Override
        public int compare(TopImage s, TopImage t) {
            // The expression reduces to s minus t: comparing "1" with "3" gives -2, so "1" comes
            // first. A null or non-numeric sort_order makes Integer.valueOf throw
            // NumberFormatException out of the sort.
            return -(Integer.valueOf(t.SORT_ID) - Integer.valueOf(s.SORT_ID));
        }
    }


    /**
     * TOP画面の下部のイメージをsort_order順に並べ替える
     *
     */
    public void do_image_sort() {
        // Zero or one image is already in order, so the sort is skipped. Collections.sort is
        // stable, so images with equal sort_order keep their parse order.
        if (TOP_IMAGES_DATA.size() > 1) {
            TopImageComparator comparator = new TopImageComparator(TOP_IMAGES_DATA);
            Collections.sort(TOP_IMAGES_DATA, comparator);
        }
    }

    /**
     * One top-screen image entry. Its setters are private, so only AppData's parsing code fills
     * it, while callers read it through the getters.
     */
    public class TopImage {

        private String IMAGE_TARGET;
        private String IMAGE_TARGET_URL;
        private String SORT_ID;
        private int TOP_IMAGE_ID;
        private String TOP_CONTENT;

        private void setImage_Target(String value) {
            IMAGE_TARGET = value;
        }

        public String getImage_Target() {
            return IMAGE_TARGET;
        }

        private void setSort_ID(String value) {
            SORT_ID = value;
        }

        public String getSort_ID() {
            return SORT_ID;
        }

        private void setTop_Image_ID(int value) {
            TOP_IMAGE_ID = value;
        }

        public int getTop_Image_ID() {
            return TOP_IMAGE_ID;
        }

        private void setTop_Content(String value) {
            TOP_CONTENT = value;
        }

        public String getTop_Content() {
            return TOP_CONTENT;
        }

        private void setImage_Target_Url(String value) {
            IMAGE_TARGET_URL = value;
        }

        public String getImage_Target_Url() {
            return IMAGE_TARGET_URL;
        }
    }

    //まとめてログ出力する。
    public void printAll() {
        // Logs the coupon, reservation, introduction, theme and top-button settings, then each
        // image's fields. The other settings are not printed.
        Log.d(TAG, "APP_COUPON_USE " + String.valueOf(APP_COUPON_USE));
        Log.d(TAG, "APP_RESERVE_USE " + String.valueOf(APP_RESERVE_USE));
        Log.d(TAG, "APP_RESERVE_URL " + APP_RESERVE_URL);
        Log.d(TAG, "APP_RESERVE_TEL " + APP_RESERVE_TEL);
        Log.d(TAG, "APP_INTRODUCE_URL " + APP_INTRODUCE_URL);
        Log.d(TAG, "APP_BASE_THEMA " + APP_BASE_THEMA);
        Log.d(TAG, "TOP_TOPRIGHT_ID " + TOP_TOPRIGHT_ID);
        Log.d(TAG, "TOP_BOTTOMCENTER_ID " + TOP_BOTTOMCENTER_ID);
        for (TopImage image : TOP_IMAGES_DATA) {
            Log.d(TAG, "IMAGE_TARGET " + image.IMAGE_TARGET);
            Log.d(TAG, "IMAGE_TARGET_URL " + image.IMAGE_TARGET_URL);
            Log.d(TAG, "SORT_ID " + image.SORT_ID);
            Log.d(TAG, "TOP_IMAGE_ID " + String.valueOf(image.TOP_IMAGE_ID));
            Log.d(TAG, "TOP_CONTENT " + image.TOP_CONTENT + "\n");
        }
    }
}
