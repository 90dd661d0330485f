/*
 * Bridges the device's music library and folders to callers as JSON strings. Most synchronous
 * getters follow one path: they fetch a list of Song, Artist, Album or Folder objects from
 * MusicMediaStore or FileManager, convert each with getJSONObject into a JSONArray, wrap that
 * array in an object under a list key, log the text under tag "json" and return it. The BG methods
 * instead start a GetMusicTask or an ArtworkGetTask and return nothing, so their results arrive
 * through those tasks rather than as a return value. Artwork lookups and folder path helpers are
 * plain pass-throughs.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.dradania.chordanaplay.lib.Music.Album;
import jp.co.dradania.chordanaplay.lib.Music.Artist;
import jp.co.dradania.chordanaplay.lib.Music.ArtworkGetTask;
import jp.co.dradania.chordanaplay.lib.Music.FileManager;
import jp.co.dradania.chordanaplay.lib.Music.Folder;
import jp.co.dradania.chordanaplay.lib.Music.GetMusicTask;
import jp.co.dradania.chordanaplay.lib.Music.MusicMediaStore;
import jp.co.dradania.chordanaplay.lib.Music.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePluginMusic {
    /**
     * Eager singleton; the class keeps no fields of its own, so the instance only gives callers a
     * shared entry point.
     */
    private static NativePluginMusic instance = new NativePluginMusic();

    public static NativePluginMusic getInstance() {
        return instance;
    }

    /*
        音楽
     */
    // 曲一覧を取得
    public String getSongList(Context context){
        // An empty library yields an empty array, so the result is {"songList":[]} rather than an
        // empty string.
        ArrayList<Song> songList = MusicMediaStore.getSongList(context);
        JSONArray jsonSongList = new JSONArray();
        for (int i = 0; i < songList.size(); i++) {
            jsonSongList.put(songList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // If this put throws, the exception is only printed and the method still returns the
            // object's text, which is then just {}.
            jsonObject.put("songList", jsonSongList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }

    // 曲一覧を非同期で取得
    public void getSongListBG(Context context){
        // Task code 1 is used for songs; the artist, album and folder BG methods pass 2, 3 and 4.
        new GetMusicTask(context, 1).execute();
    }

    // 曲一覧を取得 (taskType: 1=アーティスト, 2=アルバム, 4=単語)
    public String getSongListWithId(Context context, long id, String word, int taskType){
        // Starts empty so that an unmatched taskType still produces valid JSON.
        ArrayList<Song> songList = new ArrayList<>();
        // id is read only for cases 1 and 2, and word only for case 4.
        switch (taskType) {
            case 1:
                songList = MusicMediaStore.getSongListByArtist(context, id);
                break;
            case 2:
                songList = MusicMediaStore.getSongListByAlbum(context, id);
                break;
            case 4:
                songList = MusicMediaStore.getSongListByWord(context, word);
                break;
            // taskType 3, or any other unlisted value, falls here and returns {"songList":[]}
            // without any query; for example, taskType 3 with id 5 gives that empty list. Here 4
            // selects a word search, which differs from GetMusicTask's code 4 used for folders.
            default:
                break;
        }
        JSONArray jsonSongList = new JSONArray();
        for (int i = 0; i < songList.size(); i++) {
            jsonSongList.put(songList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("songList", jsonSongList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }


    // SongをArtistで取得
    public String getSongByArtist(Context context, long artistId){
        ArrayList<Song> songList = MusicMediaStore.getSongListByArtist(context, artistId);
        JSONArray jsonSongList = new JSONArray();
        for (int i = 0; i < songList.size(); i++) {
            jsonSongList.put(songList.get(i).getJSONObject());
        }
        // Unlike getSongList, the array is returned bare with no wrapping key, such as
        // [{...},{...}]; getSongByAlbum does the same.
        String res = jsonSongList.toString();
        Log.d("json", res);
        return res;
    }

    // SongをAlumbで取得
    public String getSongByAlbum(Context context, long albumId){
        ArrayList<Song> songList = MusicMediaStore.getSongListByAlbum(context, albumId);
        JSONArray jsonSongList = new JSONArray();
        for (int i = 0; i < songList.size(); i++) {
            jsonSongList.put(songList.get(i).getJSONObject());
        }
        String res = jsonSongList.toString();
        Log.d("json", res);
        return res;
    }

    // JacketをSong'sIdから取得
    public String getArtworkFromSongId(Context context, String id){
        // The id arrives as a string and is forwarded unchanged; the returned string comes
        // straight from MusicMediaStore with no JSON wrapping.
        Log.d("getArtworkFromSongId", id);
        return MusicMediaStore.getArtworkFromSongId(context, id);
    }

    // JacketをAlbum'sIdから取得
    public String getArtworkFromAlbumId(Context context, String id){
        Log.d("getArtworkFromAlbumId", id);
        return MusicMediaStore.getArtworkFromAlbumId(context, id);
    }


    /*
        アーティスト
     */
    // アーティスト一覧を取得
    public String getArtistList(Context context){
        ArrayList<Artist> artistList = MusicMediaStore.getArtistList(context);
        JSONArray jsonArtistList = new JSONArray();
        for (int i = 0; i < artistList.size(); i++) {
            jsonArtistList.put(artistList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("artistList", jsonArtistList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }

    // アーティスト一覧を非同期で取得
    public void getArtistListBG(Context context){
        new GetMusicTask(context, 2).execute();
    }

    // アーティストの抽出取得
    public String getArtistListWithWord(Context context, String word){
        // Filtering by word is left to MusicMediaStore; this method only wraps whatever list it
        // returns under artistList.
        ArrayList<Artist> artistList = MusicMediaStore.getArtistListWithWord(context, word);
        JSONArray jsonArtistList = new JSONArray();
        for (int i = 0; i < artistList.size(); i++) {
            jsonArtistList.put(artistList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("artistList", jsonArtistList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }


    /*
        アルバム
     */
    // アルバム一覧を取得
    public String getAlbumList(Context context){
        ArrayList<Album> albumList = MusicMediaStore.getAlbumList(context);
        JSONArray jsonAlbumList = new JSONArray();
        for (int i = 0; i < albumList.size(); i++) {
            jsonAlbumList.put(albumList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("albumList", jsonAlbumList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }

    // アルバム一覧を非同期で取得
    public void getAlbumListBG(Context context){
        // Album loading uses task code 3 and, like the other BG methods, returns before any result
        // exists.
        new GetMusicTask(context, 3).execute();
    }

    // アルバムの抽出取得
    public String getAlbumListWithWord(Context context, String word){
        // Same wrapping as getAlbumList; an unmatched word gives {"albumList":[]}.
        ArrayList<Album> albumList = MusicMediaStore.getAlbumListWithWord(context, word);
        JSONArray jsonAlbumList = new JSONArray();
        for (int i = 0; i < albumList.size(); i++) {
            jsonAlbumList.put(albumList.get(i).getJSONObject());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("albumList", jsonAlbumList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }



    /*
        フォルダー
     */
    // ルートフォルダの一覧を非同期で取得
    public void getFolderListBG(Context context){
        new GetMusicTask(context, 4).execute();
    }

    // ルートフォルダの一覧取得
    public String getRootFolderList(Context context){
        try {
            // This is the only folder getter here that can throw IOException, which is caught at
            // the end of the method.
            ArrayList<Folder> folderList = FileManager.getRootDirectory(context);
            JSONArray jsonFolderList = new JSONArray();
            for (int i = 0; i < folderList.size(); i++) {
                jsonFolderList.put(folderList.get(i).getJSONObject());
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("folderList", jsonFolderList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String res = jsonObject.toString();
            Log.d("json", res);
            return res;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when reading the root directory threw, so callers get "" here instead of a
        // folderList object.
        return "";
    }

    // フォルダ(path)の一覧取得
    public String getFolderListFromPath(Context context, String path){
        // There is no IOException handling here, unlike getRootFolderList; an empty folder list
        // still comes back as {"folderList":[]}.
        ArrayList<Folder> folderList = FileManager.getDirectory(context, path);
        JSONArray jsonFolderList = new JSONArray();
        for (int i = 0; i < folderList.size(); i++) {
            jsonFolderList.put(folderList.get(i).getJSONObject());
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("folderList", jsonFolderList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String res = jsonObject.toString();
        Log.d("json", res);
        return res;
    }

    // ファイルへのパスからフォルダ名を取得
    public String getFolderName(String path){
        // The path helpers delegate straight to FileManager and make no media queries.
        return FileManager.getFolderName(path);
    }

    // ファイルへのパスから一つ前のフォルダのパスを取得
    public String getParentDirectory(String path){
        return FileManager.getParentDirectory(path);
    }


    /*
        その他
     */

    // 画像の非同期取得
    public void startAsyncGetSprite(Context context, String id, String name){
        // The id and name are handed to ArtworkGetTask and nothing is returned, so the image
        // reaches the caller only through that task.
        new ArtworkGetTask(context, id, name).execute();
    }

}
