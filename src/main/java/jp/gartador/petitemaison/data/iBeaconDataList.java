/*
 * Parses beacon XML into beacon, setting, schedule and ad objects, keeps them in two lists, and
 * writes a summary of them to beacon.dat. start_param_set appends a new object when a root, list
 * or ad element opens, and set_param writes each tag value into the newest object of the matching
 * kind, so values land on whatever was opened last. init_param empties both lists before a new
 * parse. save_param reads the previous beacon.dat, carries remaining counts and image ids over by
 * UUID, and rewrites the whole file from the current beacon list. The getters return the live
 * lists.
 */
package jp.gartador.petitemaison.data;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.beacon.iBeaconUtil;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.common.method.CommonCrypt;
import jp.gartador.petitemaison.network.accessor.PalletImageData;
import jp.gartador.petitemaison.xml.XMLParser;

/**
 * @brief XML解析で iBEACON用のデータ群を取得するクラス
 */
public class iBeaconDataList extends XMLParser{

    //自クラスを識別するためのタグ
    private String TAG = "iBeaconDataList";

    // beaconデータリスト.
    private ArrayList<AppBeaconData> iBEACON_DATA_LIST = new ArrayList<AppBeaconData>();
    FragmentActivity activity;

    //アプリ広告データリスト
    private ArrayList<AppBeaconAd> DIALOG_AD_DATA_LIST = new ArrayList<AppBeaconAd>();

    private PalletImageData img_get;

    /***************************************************************
        コンストラクタ.
        引数
            void
        戻り値
            void
    ***************************************************************/
    public iBeaconDataList(){
    }

    /**
     * @brief Parameterを初期化する.
     */
    public void init_param(){
        // Beacons.
        if ((iBEACON_DATA_LIST != null) && (iBEACON_DATA_LIST.size() != 0))
            iBEACON_DATA_LIST.clear();
        // The old list is cleared before being replaced, so a caller still holding it from
        // getApp_Beacon_Datas sees it emptied rather than keeping stale beacons.
        iBEACON_DATA_LIST = new ArrayList<AppBeaconData>();

        // Advertisement.
        if ((DIALOG_AD_DATA_LIST != null) && (DIALOG_AD_DATA_LIST.size() != 0))
            DIALOG_AD_DATA_LIST.clear();
        // Same reset for the dialog ad list; after this call both getters return new empty lists
        // until parsing fills them.
        DIALOG_AD_DATA_LIST = new ArrayList<AppBeaconAd>();
    }

    /***************************************************************
        Debugモードの設定
        引数
            void
        戻り値
            void
    ***************************************************************/
    public void set_debug(){

    }

    /***************************************************************
        beaconデータを beacon.dat に保存する.
        既存ファイルの残り回数は、日付が変わっていなければ引き継ぐ.
        引数
            Context context         [in]コンテキスト
        戻り値
            void
    ***************************************************************/
    public void save_param(Context context){
        try {
            // The previous file is read only to recover the stored timestamp, remaining counts and
            // image ids; a null result skips that step and every beacon starts fresh.
            String data = DataFileAccessor.onFileLoad(context, "beacon.dat");
            // Stays empty when no earlier file exists, and that empty value is what
            // check_timestamp receives below.
            String time_stamp = "";
            HashMap<String, Integer> count_hash = new HashMap<String, Integer>();
            HashMap<String, Integer> img_hash = new HashMap<String, Integer>();
            if ( data != null ) {
                // The file is split on the platform line separator, the same separator save_param
                // uses when it writes the file, so records written here split back into one record
                // per entry.
                String[] str_arr = data.split(System.getProperty("line.separator"));
                for (String content: str_arr ) {
                    // A line without a comma counts as the timestamp header. Only the first such
                    // line is kept; later comma-free lines are skipped.
                    if ( !content.contains(",") ) {
                        if ( time_stamp.length() == 0 )
                            time_stamp = content;
                        continue;
                    }

                    // The record layout is uuid, time_limit, remaining, weekday, start, end, type,
                    // image_id, message. Index 2 therefore holds the remaining count. A
                    // non-numeric value there throws and ends the whole save through the catch
                    // below.
                    String[] sp = content.split(",");
                    if ( sp.length >= 3 )
                        count_hash.put(sp[0], Integer.valueOf(sp[2]));
                    // Index 7 holds the image id. If several lines share one UUID, HashMap.put
                    // keeps the value from the last one; each beacon writes the same values on all
                    // of its schedule lines.
                    if ( sp.length >= 8 ) {
                        img_hash.put(sp[0], Integer.valueOf(sp[7]));
                    }
                }
            }

            // The header is today's date formatted as year/month/day with slashes, taken from the
            // device clock and default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date date = calendar.getTime();
            SimpleDateFormat timestamp = new SimpleDateFormat("yyyy/MM/dd");

            String line = timestamp.format(date) + System.getProperty("line.separator");
            // The old header is passed to check_timestamp; a true result forces every beacon's
            // count back to its time limit.
            boolean date_changed = iBeaconUtil.check_timestamp(time_stamp);
            int value = 0;
            int img_id = 0;
            for ( AppBeaconData iBeacon : iBEACON_DATA_LIST ) {
                // The count restarts at SETTING_TIME_LIMIT when the date changed or the UUID is
                // new; otherwise the stored remaining count carries over. For example, with limit
                // "5" and a stored count of 2 on the same day, 2 is written again. An empty
                // time_limit throws NumberFormatException here and no file is written.
                if (date_changed == true || !count_hash.containsKey(iBeacon.iBEACON_UUID))
                    value = Integer.valueOf(iBeacon.iBEACON_SETTING.SETTING_TIME_LIMIT);
                else
                    value = count_hash.get(iBeacon.iBEACON_UUID);
                // Only beacons that already had a stored image id are compared; a new UUID never
                // triggers deletion.
                if ( img_hash.containsKey(iBeacon.iBEACON_UUID) ) {
                    img_id = img_hash.get(iBeacon.iBEACON_UUID);
                    // When the image id stored in the file differs from the parsed one, the cached
                    // image named "beacon." plus the beacon id is deleted. A parsed value of -1
                    // means no image_files_id tag was parsed for that beacon.
                    if ( img_id != iBeacon.iBEACON_SETTING.SETTING_IMAGE_ID )
                        DataFileAccessor.onImageDelete(context, "beacon." + String.valueOf(iBeacon.iBEACON_ID));
                }
                // The string resource is the fallback; the beacon's own ad message replaces it
                // only when its message flag is set.
                String str = context.getResources().getString(R.string.beacon_ad_default);
                if ( iBeacon.iBEACON_AD.getAd_Message_Flg() )
                    str = iBeacon.iBEACON_AD.getAd_Message();
                // The message is encrypted and then Base64-encoded on one line. Base64 output
                // contains no commas, so it cannot split the record on reading.
                final CommonCrypt    cr = new CommonCrypt(context);
                byte[] encrypted = cr.encrypt(str);
                String message = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                // One record is written per schedule, so a beacon with no schedule entries writes
                // no line. Its count is then absent at the next save and restarts at the limit.
                for ( AppBeaconSchedule schedule : iBeacon.iBEACON_SETTING.SETTING_SCHEDULE ) {
                    // The fields are joined with commas and not escaped, so a UUID, time, type or
                    // limit containing a comma would shift the indexes the reader above uses.
                    line += iBeacon.iBEACON_UUID + "," +
                            iBeacon.iBEACON_SETTING.SETTING_TIME_LIMIT + "," +
                            String.valueOf(value) + "," +
                            String.valueOf(iBeacon.iBEACON_SETTING.SETTING_WEEKDAY) + "," +
                            schedule.SCHEDULE_START_TIME + "," +
                            schedule.SCHEDULE_END_TIME + "," +
                            iBeacon.iBEACON_SETTING.SETTING_TYPE + "," +
                            String.valueOf(iBeacon.iBEACON_SETTING.SETTING_IMAGE_ID) + "," +
                            message + System.getProperty("line.separator");
                }
            }

            // The full file content, including the header, goes to the debug log.
            Log.d(TAG, line);

            // The file is rewritten as a whole, so beacons missing from the current list drop out
            // of it.
            DataFileAccessor.onFileSave(context, "beacon.dat", line);

        }
        catch( Exception e ) {
            // Any failure, such as a number parse, load, crypt or save error, is only printed; the
            // method returns normally and the earlier file is left unchanged unless the save
            // itself had started.
            e.printStackTrace();
        }
    }

    /***************************************************************
        解析開始時の固有処理.
        引数
            String element          [in]現在のエレメント
        戻り値
            void
    ***************************************************************/
    @Override
    protected void start_param_set(String element) {
        // A list element adds a schedule to the newest beacon, so list elements must follow their
        // root element. A list that arrives before any root is dropped.
        if (element.equals("list")) {
            // Without this guard, get(size - 1) would throw IndexOutOfBoundsException on an empty
            // list.
            if(iBEACON_DATA_LIST.size() > 0){
                AppBeaconData iBeacon = iBEACON_DATA_LIST.get(iBEACON_DATA_LIST.size() - 1);
                iBeacon.iBEACON_SETTING.SETTING_SCHEDULE.add( new AppBeaconSchedule());
            }
        }
        else if(element.equals("ad")){
            // Each record of an "ad" group adds an entry here; set_param writes its values into it.
            DIALOG_AD_DATA_LIST.add(new AppBeaconAd());
        }
        else if (element.equals("root")) {
            // Each root element starts a new beacon, and its root, setting and list values that
            // follow go into it.
            iBEACON_DATA_LIST.add(new AppBeaconData());
        }
    }

    /***************************************************************
        解析終了時の固有処理.
        引数
            String element          [in]現在のエレメント
        戻り値
            void
    ***************************************************************/
    @Override
    protected void end_param_set(String element) { }

    /***************************************************************
        値の取得から、アプリ内部管理の変数に反映
        引数
            String element          [in]現在のエレメント
            String TAG              [in]現在のタグ
            String param            [in]パラメータ値
        戻り値
            void
    ***************************************************************/
    @Override
    protected void set_param(String element, String TAG, String param) {
        // Inside this method the parameter TAG hides the logging field TAG, so every TAG
        // comparison below tests the XML tag name.
        if(element.equals("root")){
            if(iBEACON_DATA_LIST.size() > 0){
                AppBeaconData iBeacon = iBEACON_DATA_LIST.get(iBEACON_DATA_LIST.size() - 1);
                // Tags not listed here are ignored without any error.
                if(TAG.equals("id")){
                    // id and, below, image_files_id are parsed as ints; a non-numeric value throws
                    // NumberFormatException out of this method.
                    iBeacon.iBEACON_ID = Integer.valueOf(param);
                }
                else if(TAG.equals("device_id")){
                    iBeacon.iBEACON_NAME = param;
                }
                else if(TAG.equals("uuid")){
                    iBeacon.iBEACON_UUID = param;
                }
                else if(TAG.equals("major")){
                    iBeacon.iBEACON_MAJOR = param;
                }
                else if(TAG.equals("minor")){
                    iBeacon.iBEACON_MINOR = param;
                }
                else if(TAG.equals("ibeacons_settings_id")){
                    iBeacon.iBEACON_SETTING_ID = param;
                }
                else if(TAG.equals("ibeacons_ads_id")){
                    iBeacon.iBEACON_AD_ID = param;
                }
            }
        }
        else if(element.equals("setting")){
            // The setting values go to the newest beacon's own setting object, which was created
            // together with it.
            if(iBEACON_DATA_LIST.size() > 0){
                AppBeaconData iBeacon = iBEACON_DATA_LIST.get(iBEACON_DATA_LIST.size() - 1);
                if(TAG.equals("id")){
                    iBeacon.iBEACON_SETTING.SETTING_ID = Integer.valueOf(param);
                }
                else if(TAG.equals("title")){
                    iBeacon.iBEACON_SETTING.SETTING_TITLE = param;
                }
                else if(TAG.equals("function")){
                    iBeacon.iBEACON_SETTING.SETTING_TYPE = param;
                }
                else if(TAG.equals("image_files_id")){
                    iBeacon.iBEACON_SETTING.SETTING_IMAGE_ID = Integer.valueOf(param);
                }
                else if(TAG.equals("time_limit")){
                    iBeacon.iBEACON_SETTING.SETTING_TIME_LIMIT = param;
                }
                else if(TAG.equals("weekday_sun")){
                    // Each weekday flag is ORed into its own bit, from Sunday at bit 0 to Saturday
                    // at bit 6. For example, sun=1 and wed=1 give 1 | 8 = 9. The bits are never
                    // cleared, and a value such as 2 would also set the next bit.
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param);
                }
                else if(TAG.equals("weekday_mon")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 1;
                }
                else if(TAG.equals("weekday_tue")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 2;
                }
                else if(TAG.equals("weekday_wed")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 3;
                }
                else if(TAG.equals("weekday_thu")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 4;
                }
                else if(TAG.equals("weekday_fri")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 5;
                }
                else if(TAG.equals("weekday_sat")){
                    iBeacon.iBEACON_SETTING.SETTING_WEEKDAY |= Integer.valueOf(param) << 6;
                }
            }
        }
        else if(element.equals("list")){
            // Schedule values go to the newest schedule of the newest beacon, and are ignored when
            // start_param_set has not yet added one.
            if(iBEACON_DATA_LIST.size() > 0){
                AppBeaconData iBeacon = iBEACON_DATA_LIST.get(iBEACON_DATA_LIST.size() - 1);
                AppBeaconSchedule schedule;
                // Checked separately from the beacon count, because a beacon can exist before any
                // list element has opened.
                if ( iBeacon.iBEACON_SETTING.SETTING_SCHEDULE.size() > 0 ) {
                    schedule = iBeacon.iBEACON_SETTING.SETTING_SCHEDULE.get(iBeacon.iBEACON_SETTING.SETTING_SCHEDULE.size() - 1);
                    if (TAG.equals("id")) {
                        schedule.SCHEDULE_ID = Integer.valueOf(param);
                    } else if (TAG.equals("ibeacons_settings_id")) {
                        schedule.SCHEDULE_SETTING_ID = param;
                    } else if (TAG.equals("start_time")) {
                        schedule.SCHEDULE_START_TIME = param;
                    } else if (TAG.equals("end_time")) {
                        schedule.SCHEDULE_END_TIME = param;
                    }
                }
            }
        }
        else if(element.equals("ad")){
            // The target is the newest dialog ad whenever the dialog ad list has any entry. Only
            // while that list is empty does the newest beacon's own ad receive the values.
            if((DIALOG_AD_DATA_LIST.size() > 0) || (iBEACON_DATA_LIST.size() > 0)){
                // An ad record fills the ad list; a beacon's own "ad" fills that beacon's ad.
                AppBeaconAd ad = (DIALOG_AD_DATA_LIST.size() > 0) ? DIALOG_AD_DATA_LIST.get(DIALOG_AD_DATA_LIST.size() - 1)
                        : iBEACON_DATA_LIST.get(iBEACON_DATA_LIST.size() - 1).iBEACON_AD;
                // All ad values, including the flags, are passed as raw strings; any conversion
                // happens inside AppBeaconAd.
                if(TAG.equals("id")){
                    ad.setAd_ID(param);
                }
                else if(TAG.equals("ad_name")){
                    ad.setAd_Name(param);
                }
                else if(TAG.equals("title")){
                    ad.setAd_Title(param);
                }
                else if (TAG.equals("content")){
                    ad.setAd_Content(param);
                }
                else if (TAG.equals("link_title")){
                    ad.setAd_Link_Title(param);
                }
                else if (TAG.equals("link_url")){
                    ad.setAd_Link_Url(param);
                }
                else if (TAG.equals("image_files_id")){
                    ad.setAd_Image_ID(param);
                }
                else if (TAG.equals("always_display_flag")){
                    ad.setAd_Display_Flg(param);
                }
                else if (TAG.equals("message_flag")){
                    ad.setAd_Message_Flg(param);
                }
                else if (TAG.equals("message")){
                    ad.setAd_Message(param);
                }
            }
        }
    }

    /***************************************************************
        beaconデータリスト取得
        引数
            void
        戻り値
            ArrayList<AppBeaconData>    beaconデータリスト
    ***************************************************************/
    public ArrayList<AppBeaconData> getApp_Beacon_Datas(){
        // This returns the internal list itself, so changes made by the caller affect what
        // save_param writes, and init_param clears it.
        return iBEACON_DATA_LIST;
    }

    /***************************************************************
        アプリ広告データリスト取得
        引数
            void
        戻り値
            ArrayList<AppBeaconAd>    アプリ広告データリスト
    ***************************************************************/
    public ArrayList<AppBeaconAd> getApp_Dialog_Datas(){
        // This also returns the internal list, filled by ad records and emptied by init_param.
        return DIALOG_AD_DATA_LIST;
    }

    /***************************************************************
        テスト出力用のデバッグファンクション.
        引数
            void
        戻り値
            void
    ***************************************************************/
    public void printAll(){
        // Dumps every parsed beacon to the debug log; it has no other effect.
        for(iBeaconDataList.AppBeaconData appiBeacon_wk: iBEACON_DATA_LIST){
            Log.d(TAG,"iBEACON_ID " + String.valueOf(appiBeacon_wk.iBEACON_ID));
            Log.d(TAG,"iBEACON_NAME " + appiBeacon_wk.iBEACON_NAME);
            Log.d(TAG,"iBEACON_UUID " + appiBeacon_wk.iBEACON_UUID);
            Log.d(TAG,"iBEACON_MAJOR " + appiBeacon_wk.iBEACON_MAJOR);
            Log.d(TAG,"iBEACON_MINOR " + appiBeacon_wk.iBEACON_MINOR);
            Log.d(TAG,"iBEACON_SETTING_ID " + appiBeacon_wk.iBEACON_SETTING_ID);
            Log.d(TAG,"iBEACON_AD_ID " + appiBeacon_wk.iBEACON_AD_ID);
            Log.d(TAG,"SETTING_ID " + String.valueOf(appiBeacon_wk.iBEACON_SETTING.SETTING_ID));
            Log.d(TAG,"SETTING_TITLE " + appiBeacon_wk.iBEACON_SETTING.SETTING_TITLE);
            Log.d(TAG,"SETTING_TYPE " + appiBeacon_wk.iBEACON_SETTING.SETTING_TYPE);
            Log.d(TAG,"SETTING_TIME_LIMIT " + appiBeacon_wk.iBEACON_SETTING.SETTING_TIME_LIMIT);
            Log.d(TAG,"SETTING_IMAGE_ID " + String.valueOf(appiBeacon_wk.iBEACON_SETTING.SETTING_IMAGE_ID));
            Log.d(TAG,"SETTING_WEEKDAY " + String.valueOf(appiBeacon_wk.iBEACON_SETTING.SETTING_WEEKDAY));
            // Schedules are logged in the order the list elements were parsed.
            for (iBeaconDataList.AppBeaconSchedule appiBeaconSchedule_wk: appiBeacon_wk.iBEACON_SETTING.SETTING_SCHEDULE) {
                Log.d(TAG,"SCHEDULE_ID " + String.valueOf(appiBeaconSchedule_wk.SCHEDULE_ID));
                Log.d(TAG,"SCHEDULE_SETTING_ID " + appiBeaconSchedule_wk.SCHEDULE_SETTING_ID);
                Log.d(TAG,"SCHEDULE_START_TIME " + appiBeaconSchedule_wk.SCHEDULE_START_TIME);
                Log.d(TAG,"SCHEDULE_END_TIME " + appiBeaconSchedule_wk.SCHEDULE_END_TIME);
            }

            Log.d(TAG,"AD_ID " + String.valueOf(appiBeacon_wk.iBEACON_AD.getAd_ID()));
            Log.d(TAG,"AD_NAME " + appiBeacon_wk.iBEACON_AD.getAd_Name());
            Log.d(TAG,"AD_TITLE " + appiBeacon_wk.iBEACON_AD.getAd_Title());
            Log.d(TAG,"AD_CONTENT " + appiBeacon_wk.iBEACON_AD.getAd_Content());
            Log.d(TAG,"AD_LINK_TITLE " + appiBeacon_wk.iBEACON_AD.getAd_Link_Title());
            Log.d(TAG,"AD_LINK_URL " + appiBeacon_wk.iBEACON_AD.getAd_Link_Url());
            Log.d(TAG,"AD_IMAGE_ID " + String.valueOf(appiBeacon_wk.iBEACON_AD.getAd_Image_ID()));
        }
    }

    /**
     * iBEACON データクラス
     */
    public class AppBeaconData{
        // パラメータ定義.
        private int iBEACON_ID;                // データID.
        /**
         * The string fields start as empty strings, so a tag missing from the XML leaves "" rather
         * than null.
         */
        private String iBEACON_NAME = "";                // データ名.
        /**
         * This is the key used to match beacon.dat records in save_param, so two beacons with the
         * same UUID share one stored count.
         */
        private String iBEACON_UUID = "";                // iBEACON UUID.
        private String iBEACON_MAJOR = "";               // major No.
        private String iBEACON_MINOR = "";               // minor No.
        /**
         * The string fields are never read as numbers, so any text is accepted here.
         */
        private String iBEACON_SETTING_ID = "";          // 設定管理ID.
        private String iBEACON_AD_ID = "";               // 広告管理ID.

        // 設定.
        private AppBeaconSetting iBEACON_SETTING = new AppBeaconSetting();
        // 広告.
        private AppBeaconAd iBEACON_AD = new AppBeaconAd();

        // 設定キーのゲッター.
        public int getiBeacon_ID() {
            return iBEACON_ID;
        }
        public String getiBeacon_Name() {
            return iBEACON_NAME;
        }
        public String getiBeacon_Uuid() {
            return iBEACON_UUID;
        }
        public String getiBeacon_Major() {
            return iBEACON_MAJOR;
        }
        public String getiBeacon_Minor() {
            return iBEACON_MINOR;
        }
        public String getiBeacon_Setting_ID() {
            return iBEACON_SETTING_ID;
        }
        public String getiBeacon_Ad_ID() {
            return iBEACON_AD_ID;
        }
        public AppBeaconSetting getiBeacon_Setting() {
            return iBEACON_SETTING;
        }
        public AppBeaconAd getiBeacon_Ad() {
            return iBEACON_AD;
        }
    }

    /**
     * iBEACON 設定クラス
     */
    public class AppBeaconSetting{
        // パラメータ定義.
        private int SETTING_ID;                // 設定ID.
        /**
         * Only iBEACON_DATA_LIST's owner assigns these fields, through set_param.
         */
        private String SETTING_TITLE = "";             // 設定タイトル.
        private String SETTING_TYPE = "";              // 設定タイプ.
        /**
         * This stays text as parsed, and save_param converts it to an int whenever a count
         * restarts.
         */
        private String SETTING_TIME_LIMIT = "";        // 設定時間制限.
        /**
         * -1 marks an image id that was never parsed; save_param writes it as-is and compares it
         * against the stored id.
         */
        private int SETTING_IMAGE_ID = -1;         // 設定イメージID.
        /**
         * This is a bit mask built by set_param, with Sunday at bit 0 through Saturday at bit 6.
         */
        private long SETTING_WEEKDAY; // 設定曜日.

        // スケジュールの配列.
        private ArrayList<AppBeaconSchedule> SETTING_SCHEDULE = new ArrayList<AppBeaconSchedule>();

        // 設定キーのゲッター.
        public int getSetting_ID() {
            return SETTING_ID;
        }
        public String getSetting_Title() {
            return SETTING_TITLE;
        }
        public String getSetting_Type() {
            return SETTING_TYPE;
        }
        public String getSetting_Time_Limit() {
            return SETTING_TIME_LIMIT;
        }
        public int getSetting_Image_ID() {
            return SETTING_IMAGE_ID;
        }
        public long getSetting_Weekday() {
            return SETTING_WEEKDAY;
        }
        public ArrayList<AppBeaconSchedule> getSetting_Schedule() {
            // This returns the live schedule list that start_param_set appends to.
            return SETTING_SCHEDULE;
        }
    }

    /**
     * iBEACON スケジュールクラス
     */
    public class AppBeaconSchedule{
        // パラメータ定義.
        private int SCHEDULE_ID;                // スケジュールID.
        /**
         * These fields stay as the raw text from the XML; save_param copies the start and end
         * times unchanged into beacon.dat.
         */
        private String SCHEDULE_SETTING_ID = "";       // 紐づく設定ID.
        private String SCHEDULE_START_TIME = "";       // 開始時刻.
        private String SCHEDULE_END_TIME = "";        // 終了時刻.

        // 設定キーのゲッター.
        public int getSchedule_ID() {
            // Stays 0 when no id tag was parsed for this schedule.
            return SCHEDULE_ID;
        }
        public String getSchedule_Setting_ID() {
            return SCHEDULE_SETTING_ID;
        }
        public String getSchedule_Start_Time() {
            return SCHEDULE_START_TIME;
        }
        public String getSchedule_End_Time() {
            return SCHEDULE_END_TIME;
        }
    }

}
