/*
 * Loads the song catalogue and individual songs for a Unity front end, using native code for the
 * song data. A single eagerly built instance copies the bundled InternalSongsData.bin asset into
 * app-private storage and then initialises the native side with the external files directory.
 * createExternalMidiDataList queries MediaStore for audio and keeps .mid and .MID entries in two
 * parallel lists of titles and paths. The count and name getters read those lists, so they show
 * the result of the last scan. The read methods pass a path and index to native code and then
 * trigger a log upload. The permission helpers choose the audio-read permission by API level, and
 * getLanguageSetting maps the default locale to a Language.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.dradania.chordanaplay.lib.MyApp;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSetting;

/* SongListManager.java
＊ソング一覧の提供
＊曲の読み込み
＊読み込み許可の確認・要求
＊言語設定の取得
 */
public class SongListManager {

    /**
     * 言語設定
     */
    public enum Language {
        /**
         * getLanguageSetting returns one of these constants, and English is its fallback for any
         * locale not matched.
         */
        English,                            // 英語
        Japanese,                           // 日本語
        Simplified_Chinese,                 // 簡体字中国語
        Traditional_Chinese,                // 繁体字中国語
        Russian,                            // ロシア語
        Korean,                             // 韓国語
        Spanish,                            // スペイン語
        Portuguese,                         // ポルトガル語
        Vietnamese,                         // ベトナム語
    }

    /**
     * This request code is passed with every permission request made here, so an activity result
     * handler can tell this request apart.
     */
    public static final int REQUEST_PERMISSION = 1000;

    /**
     * The constructor runs when the class is first initialised, so MyApp.getAppContext() must
     * already return a context with a usable external files directory.
     */
    private static SongListManager instance = new SongListManager();

    /**
     * Titles and paths are appended together in createExternalMidiDataList, so the same index in
     * both lists refers to the same file.
     */
    public ArrayList<String> externalSongTitleList;
    public ArrayList<String> externalSongPathList;

    /**
     * This field is public and null after construction, and getSharedExternalMidiDataName returns
     * whatever it currently holds.
     */
    public String sharedExFileName;

    /**
     * Opened and closed within a single createExternalMidiDataList call.
     */
    private Cursor cursor;

    /**
     * The default is false; requestReadExternalStoragePermission sets this to true only when it
     * took the Unity alert branch.
     */
    private boolean isAfterSendShowAlertRequestReadExternalStoragePermission;

    /**
     * 唯一のインスタンスを取得
     *
     * @return インスタンス
     */
    public static SongListManager getInstance() {

        return instance;
    }


    //-----------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------

    private SongListManager() {
        this.externalSongTitleList = new ArrayList<String>();
        this.externalSongPathList = new ArrayList<String>();

        this.sharedExFileName = null;

        // init must run here so that the asset copy exists before readInternalMidiSong asks for
        // its path.
        init();
    }


    //-----------------------------------------------------------------
    // Public function
    //-----------------------------------------------------------------

    private void init() {

        // getExternalFilesDir(null) is dereferenced directly, so a null return would stop
        // construction.
        String exFilePathName = MyApp.getAppContext().getExternalFilesDir(null).getPath();

        // 楽曲データファイルを展開
        try {
            // The copy is made on every construction, and MODE_PRIVATE replaces any earlier
            // private file of the same name.
            InputStream fin = MyApp.getAppContext().getAssets().open("InternalSongsData.bin");
            FileOutputStream fos = MyApp.getAppContext().openFileOutput("InternalSongsData.bin", Context.MODE_PRIVATE);

            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 only at the end of the stream. For example, a 2500-byte asset is
            // written as 1024, 1024 and 452 bytes.
            while ((len = fin.read(buf)) >= 0) {
                fos.write(buf, 0, len);
            }

            fos.close();
            fin.close();
        } catch (IOException ex) {
            // After an IOException, the trace is printed and nInit still runs.
            ex.printStackTrace();
        }

        // ネイティブ側初期化
        nInit(exFilePathName);
    }

    // 外部ストレージのMIDIファイル一覧を作成
    public void createExternalMidiDataList() {

        // システム所定のミュージックフォルダのパスを取得
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();

        File fp = new File(path);
        File[] list = fp.listFiles();

        ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();

        // DISPLAY_NAME drives the suffix test, TITLE fills the title list, and DATA fills the path
        // list.
        String[] projection = {
                MediaStore.Audio.Media.DISPLAY_NAME,	//ファイル名(MIDデータファイル：.mid・.MID)
                MediaStore.Audio.Media.TITLE,			//読み込むタイトル情報
                MediaStore.Audio.Media.DATA,			//音声ファイルのパス
                MediaStore.MediaColumns._ID
        };
        //アクセス可能な外部ストレージに保存されているミュージックファイルを全て取得
        this.cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // 初期化
        this.externalSongTitleList.clear();
        // Both lists are cleared together, so a rescan replaces the earlier results and keeps the
        // indices aligned.
        this.externalSongPathList.clear();

        // moveToFirst is false for an empty result, which leaves both lists empty and the count at
        // 0.
        if (this.cursor.moveToFirst()) {
            do {
                //MIDデータかそうでないのかを判定
                String fileName = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                // The match is case-exact on two forms only, so "a.mid" and "a.MID" are kept while
                // "a.Mid" is skipped. Rows with a null name are skipped as well.
                if (fileName != null && (fileName.endsWith(".mid") || fileName.endsWith(".MID"))) {

                    // ファイルのタイトルを取得
                    String songs_title = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    this.externalSongTitleList.add(songs_title);

                    // ファイル名のパスを取得
                    String filePath = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    this.externalSongPathList.add(filePath);

                }
            } while (this.cursor.moveToNext());
        }
        // The cursor is closed after the loop, whether or not any rows matched.
        this.cursor.close();
    }

    // 外部ソング数
    public int getExternalMidiDataCount() {
        // Returns 0 until createExternalMidiDataList has run.
        return this.externalSongTitleList.size();
    }

    // 指定のIndexの外部ソング名取得
    public String getExternalMidiDataName(int index) {
        // index must lie in [0, getExternalMidiDataCount()), or ArrayList throws
        // IndexOutOfBoundsException.
        return this.externalSongTitleList.get(index);
    }

    // Internal songs 取得
    public String getInternalSongName(int index) {
        return nGetInternalSongName(index);
    }

    // 読み込み許可を持ってるか　無ければ許可画面を表示
    public boolean checkReadExternalStoragePermission() {
        boolean isCheck = false;

        String permission;

        // API 33 (TIRAMISU) and later use READ_MEDIA_AUDIO, and earlier releases use
        // READ_EXTERNAL_STORAGE. requestReadExternalStoragePermission makes the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        //すでに許可されているか
        if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            isCheck = true;
        } else {
            // This returns false as soon as the request has started. The grant arrives
            // asynchronously, so the caller has to check again later.
            SongListManager.getInstance().requestReadExternalStoragePermission();
        }

        return isCheck;
    }

    // 許可要求のアラートを送信した後かを返す
    public boolean isAfterSendShowAlertRequestReadExternalStoragePermission()
    {
        // Shows which branch the most recent permission request took.
        return this.isAfterSendShowAlertRequestReadExternalStoragePermission;
    }

    // Androidの端末OSが30（Android 11）以上かを返す
    public boolean isDeviceApiLevel30OrHigher()
    {
        boolean bResult = false;

        // R is API level 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            bResult = true;
        }

        return bResult;
    }

    // システムの言語設定が日本語かを返す
    public boolean isLanguageSettingJp() {
        boolean ret = false;

        Locale locale = Locale.getDefault();
        // Only ja_JP or a bare ja locale match here. ja with another country gives false, whereas
        // getLanguageSetting checks the language code alone.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            ret = true;
        }

        return ret;
    }

    // コピー先が無く、コピー元が読める場合のみファイルをコピー
    public void migrateFile(String source, String distanation) {
        File raw = new File(source);
        File storage = new File(distanation);
        // An existing destination is never overwritten. A missing or unreadable source does
        // nothing, and no result is returned either way.
        if (!storage.exists()) {
            if (raw.exists() && raw.canRead()) {
                NativePluginSetting.getInstance().copyFile(raw, storage);
            }
        }
    }

    /**
     * 外部MIDI曲を読み込む。
     *
     * @param fileName			読み込むファイルのパス
     *
     * @return 成功した場合はtrue、失敗した場合はfalse。
     */
    public boolean readExternalMidiSong(String fileName, int index, boolean isLegacy) {

        boolean ret = false;

        // A native result of 1 means success, and any other value maps to false.
        int ret_param = nReadExternalMidiSong(fileName, index, isLegacy);	// ネイティブ側を呼び出す
        ret = ret_param == 1 ? true : false;

        // ログアップロード処理
        nProcUploadAppLog();

        return ret;
    }
    /**
     * 内部曲を読み込む。
     *
     * @return 成功した場合はtrue、失敗した場合はfalse。
     */
    public boolean readInternalMidiSong(int index, boolean isLegacy) {

        boolean ret = false;

        // This is the private copy written by init.
        String fileName = MyApp.getAppContext().getFileStreamPath("InternalSongsData.bin").getPath();

        int ret_param = nReadInternalMidiSong(fileName,index, isLegacy);	// ネイティブ側を呼び出す
        // As for external songs, only a native result of 1 counts as success.
        ret = ret_param == 1 ? true : false;

        // ログアップロード処理
        nProcUploadAppLog();

        return ret;
    }

    // SongsID設定
    public void setSongSetId(int songs_id) {
        nSetSongSetId(songs_id);
    }

    // 読み込み許可ダイアログ表示
    private void requestReadExternalStoragePermission() {
        //ストレージへのアクセス許可取得
        String permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        //ストレージへのアクセス許可取得
        if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,permission)){
            // When shouldShowRequestPermissionRationale is true, only the system dialog is
            // requested and the flag is cleared.
            isAfterSendShowAlertRequestReadExternalStoragePermission = false;

            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[] { permission },
                    REQUEST_PERMISSION
            );

        }else{
            // Otherwise the Unity AlertManager is told to show its alert, the flag is set, and the
            // system request follows.
            UnityPlayer.UnitySendMessage("AlertManager", "showAlertRequestReadExternalStoragePermission", "");
            isAfterSendShowAlertRequestReadExternalStoragePermission = true;

            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[] { permission },
                    REQUEST_PERMISSION
            );
        }
    }

    // 共有するExportファイル名取得
    public String getSharedExternalMidiDataName() {
        return this.sharedExFileName;
    }

    public Language getLanguageSetting() {

        Language language = Language.English;

        // 言語設定を取得
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // The language code is tested first, and the country only matters for zh. For example,
        // zh_HK gives Traditional_Chinese, zh_SG gives Simplified_Chinese, a bare zh gives
        // English, and fr_FR gives English.
        if (lang.equals("ja")) {
            language = Language.Japanese;
        } else if (lang.equals("zh") && (country.equals("CN") || country.equals("SG"))) {
            language = Language.Simplified_Chinese;
        } else if (lang.equals("zh") && (country.equals("TW") || country.equals("HK") || country.equals("MO"))) {
            language = Language.Traditional_Chinese;
        } else if (lang.equals("ru")) {
            language = Language.Russian;
        } else if (lang.equals("ko")) {
            language = Language.Korean;
        } else if (lang.equals("es")) {
            language = Language.Spanish;
        } else if (lang.equals("pt")) {
            language = Language.Portuguese;
        } else if (lang.equals("vi")) {
            language = Language.Vietnamese;
        } else {
            language = Language.English;
        }

        return language;
    }


    //-----------------------------------------------------------------
    // Native function
    //-----------------------------------------------------------------

    private native void nInit(String strExFilePath);

    private native String nGetInternalSongName(int index);

    private native int nReadExternalMidiSong(String path, int index, boolean isLegacy);

    private native int nReadInternalMidiSong(String path, int index, boolean isLegacy);

    private native void nProcUploadAppLog();

    private native void nCreateExternalMidiDataList();

    private native String nGetExternalMidiDataName(int index);

    private native int nGetExternalMidiDataCount();

    private native void nSetSongSetId(int songs_id);

}
