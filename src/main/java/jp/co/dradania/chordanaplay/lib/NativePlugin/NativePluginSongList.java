/*
 * Connects Unity's song-list screen to the Java managers that load MIDI songs and draw them. A
 * song is chosen either by list index (selectSong, with internal category 0 or external category
 * 1) or by a URI (openExternalMidiSong, also reached from loadSMF through openedUri). A URI
 * becomes a display title and a file path by querying its content provider, falling back to
 * getPathFromUri, which maps storage, downloads and media document URIs to paths. After loading,
 * the piano roll and score cursor are redrawn and Unity is told the outcome through
 * UnitySendMessage. initializeScreen and terminateScreen stop and restart the staff view's draw
 * timer.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.co.dradania.chordanaplay.lib.Manager.KeyboardLinkManager;
import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;
import jp.co.dradania.chordanaplay.lib.Manager.ScoreCursorManager;
import jp.co.dradania.chordanaplay.lib.Manager.SongListManager;
import jp.co.dradania.chordanaplay.lib.Manager.SongPlayerManager;
import jp.co.dradania.chordanaplay.lib.MyApp;

public class NativePluginSongList {
    /**
     * Manager references are fetched once through getInstance in the constructor and shared by
     * every method here.
     */
    SongListManager mSongListManager;
    KeyboardLinkManager mKeyboardLinkManager;
    MusicalStaffManager mMusicalStaffManager;
    PianoRollManager mPianoRollManager;
    ScoreCursorManager mScoreCursorManager;
    SongPlayerManager mSongPlayerManager;

    /**
     * Read by loadSMF, which opens it only when it is non-null; nothing in this class sets or
     * clears it.
     */
    public Uri openedUri = null;

    /**
     * Created eagerly when the class loads; the constructor is public, so further instances can
     * exist alongside this one.
     */
    private static NativePluginSongList instance = new NativePluginSongList();
    public static NativePluginSongList getInstance(){
        return instance;
    }

    public NativePluginSongList()
    {
        mSongListManager = SongListManager.getInstance();
        mKeyboardLinkManager = KeyboardLinkManager.getInstance();
        mMusicalStaffManager = MusicalStaffManager.getInstance();
        mPianoRollManager = PianoRollManager.getInstance();
        mScoreCursorManager = ScoreCursorManager.getInstance();
        mSongPlayerManager = SongPlayerManager.getInstance();
    }

    private native int nGetMeasureNum();
    private native void nSetMeasurePosition(int measure);

    public void initializeScreen()
    {
        MusicalStaffManager msManager = MusicalStaffManager.getInstance();
        // Undone by terminateScreen, which starts the same view's draw timer again.
        msManager.musicalStaffView.stopDrawTimer();
    }

    public void loadSMF()
    {
        Log.d("NativePluginSongList","loadSMF");

        if(null != openedUri){
            Log.d("NativePluginSongList", "openedUri:" + openedUri);
            // A URI opened this way is loaded as not recorded and with keyboard assign type 0.
            openExternalMidiSong(openedUri, false, 0);
        }
    }

    public void openExternalMidiSong(Uri uri, boolean isRecorded, int kbAssignTypeId)
    {
        // The keyboard data type changes even when the title or path below cannot be found and the
        // load is skipped.
        mKeyboardLinkManager.setKBDataType(kbAssignTypeId);

        Context context = MyApp.getAppContext();
        String title = getTitle(context, uri);
        // Only the last extension is cut: "song.mid" gives "song", "a.b.mid" gives "a.b", a name
        // with no dot is kept, and ".mid" becomes an empty string.
        int extensionIndex = (null == title) ? -1 : title.lastIndexOf(".");
        if (-1 != extensionIndex) {
            title = title.substring(0, extensionIndex);
        }

        // Stored before the null check, so a URI without a usable title leaves sharedExFileName
        // null.
        mSongListManager.sharedExFileName = title;

        Log.d("openExternalMidiSong", "title:" + title);
        if (null == title) {
            return;
        }

        String path = getPath(context, uri);

        Log.d("openExternalMidiSong", "path:" + path);
        if (null == path) {
            return;
        }

        // Index -1 is passed where selectSong passes the list index; the drawing and Unity message
        // below follow whatever readExternalMidiSong returns.
        mSongListManager.readExternalMidiSong(path, -1, isRecorded);
        mPianoRollManager.draw();
        mScoreCursorManager.draw();
        mScoreCursorManager.updateHeight(mMusicalStaffManager.scoreHeight);

        // Unity's SongPlayerManager object receives the title without its extension.
        UnityPlayer.UnitySendMessage("SongPlayerManager", "SongSelectInitFromNative", mSongListManager.sharedExFileName);
    }

    private static String getTitle(Context context, Uri uri)
    {
        // Only the first row's display name is read. When there is none, the name falls back to
        // the last segment of the resolved file path, and to null when neither is known.
        String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        String title = null;
        if (cursor != null) {
            int index = cursor.getColumnIndex(proj[0]);
            // getColumnIndex gives -1 when the provider does not return the column, so the index
            // check keeps getString from being called with it.
            if (index >= 0 && cursor.moveToFirst()) title = cursor.getString(index);
            cursor.close();
        }
        if (null == title) {
            String path = getPathFromUri(context, uri);
            if (null != path) title = new File(path).getName();
        }
        return title;
    }

    private static String getPath(Context context, Uri uri)
    {
        // The first row's "_data" column is used. When the provider has no such row or column, or
        // it is null, the path is resolved from the URI instead, and is null when that fails.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            int index = cursor.getColumnIndex(proj[0]);
            if (index >= 0 && cursor.moveToFirst()) path = cursor.getString(index);
            cursor.close();
        }
        if (null == path) {
            path = getPathFromUri(context, uri);
            // Passing the path through File turns it into File's normalized form, for example
            // dropping a trailing separator.
            if (null != path) path = new File(path).getPath();
        }
        return path;
    }

    /**
     * 実ファイルパス取得
     *
     * @param context
     * @param uri
     * @return Uri からファイルの絶対パスを取得する
     */
    public static String getPathFromUri(Context context, Uri uri)
    {
        // API level 19 is the first where DocumentsContract is available.
        boolean isKitKat = (Build.VERSION.SDK_INT >= 19);
        // A document URI with any other authority matches none of the inner branches and skips the
        // scheme checks below, so it returns null.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // ExternalStorageProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // For "primary:Music/song.mid" this gives the external storage directory plus
                // "/Music/song.mid"; any other volume id goes under /storage/<id>/. Only the text
                // between the first and second colon is used as the relative path.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                else {
                    return "/storage/" + type + "/" + split[1];
                }
            }
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // DownloadsProvider
                final String id = DocumentsContract.getDocumentId(uri);
                // Newer versions give "raw:" and the file's path, or "msf:" and its media store
                // ID. Older ones give a number, appended as the row ID under public_downloads.
                if (id.startsWith("raw:")) {
                    // For "raw:/storage/emulated/0/Download/a.mid" the path after the
                    // four-character prefix is returned as is.
                    return id.substring(4);
                }
                if (id.startsWith("msf:")) {
                    return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[] { id.substring(4) });
                }
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                return getDataColumn(context, contentUri, null, null);
            }
            else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // MediaProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "audio:42" gives "42", looked up by _id in the external
                // Files table; the type before the colon is not used.
                final String[] split = docId.split(":");

                Uri contentUri = MediaStore.Files.getContentUri("external");

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content URI is asked for its own _data column.
            return getDataColumn(context, uri, null, null);
                    }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns "_data" from the first row, or null when there is no cursor, no row or no such
     * column. The finally block closes the cursor.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                 String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndex(column);
                if (column_index >= 0) return cursor.getString(column_index);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public void terminateScreen()
    {
        MusicalStaffManager msManager = MusicalStaffManager.getInstance();
        msManager.musicalStaffView.startDrawTimer();
    }

    public void selectInternalSongTab()
    {
    }

    public void selectMidiSongTab()
    {
    }

    public void songListInitialize()
    {
        //　外部ストレージのパーミッション許可がない場合、内蔵曲のみとする(外部ストレージの曲一覧は表示しない)
        boolean result = mSongListManager.checkReadExternalStoragePermission();
        if(result)
        {
            mSongListManager.createExternalMidiDataList();
        }
    }

//    0:内蔵データ 1:端末データ
    public boolean selectSong(final int idx, final int category, final boolean isRecorded, final int kbAssignTypeId)
    {
        // A one-element array lets the Runnable store its result, since a captured local variable
        // must be effectively final.
        final boolean result[] = new boolean[1];

        // 読み込み結果はSongListScreenManagerへ通知する
        new Thread(new Runnable()
        {
            public void run()
            {
                ScoreCursorManager cursorManager = ScoreCursorManager.getInstance();
                mKeyboardLinkManager.setKBDataType(kbAssignTypeId);

                switch (category) {
                    // Category 0 reports success without checking readInternalMidiSong, then draws
                    // and resets the play position to 0.
                    case 0:
                        mSongListManager.readInternalMidiSong(idx, isRecorded);
                        result[0] = true;
                        mPianoRollManager.draw();
                        mSongPlayerManager.setPlayPosition(0);
                        cursorManager.updateHeight(mMusicalStaffManager.scoreHeight);
                        break;

                    case 1:
                        // The path comes from externalSongPathList at idx; an index out of range
                        // throws on this thread, so no finishedLoadingSong message is sent.
                        // Drawing and the position reset happen only when reading succeeded.
                        result[0] = mSongListManager.readExternalMidiSong(mSongListManager.externalSongPathList.get(idx), idx, isRecorded);
                        if(result[0] == true) {
                            mPianoRollManager.draw();
                            mSongPlayerManager.setPlayPosition(0);
                            cursorManager.updateHeight(mMusicalStaffManager.scoreHeight);
                        }
                        break;

                    default:
                        // Any category other than 0 or 1 is reported as "NG".
                        result[0] = false;
                        break;
                }

                UnityPlayer.UnitySendMessage("SongListScreenManager", "finishedLoadingSong", (result[0] == true) ? "OK":"NG");
            }
        }).start();
        // Returns before the song is read, so true only means the load started; the outcome
        // arrives later as "OK" or "NG".
        return true;
    }

    public String getExternalMidiSong(int index)
   {
        // Index-based read of the manager's external song list, which songListInitialize asks the
        // manager to create only when read permission is granted.
        return mSongListManager.getExternalMidiDataName(index);
   }

    public int getExternalMidiSongCount()
    {
        return mSongListManager.getExternalMidiDataCount();
    }
}
