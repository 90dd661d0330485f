/*
 * Loads music library data on a background thread and sends it to Unity's "Controller" object as a
 * JSON string. The infoType fixed at construction chooses both what doInBackground gathers and
 * which Unity method onPostExecute calls. Type 1 builds a songList object from MusicMediaStore,
 * and type 2 builds an artistList sorted by name. Types 3 and 4 hand off to the NativePluginMusic
 * singleton for albums and root folders.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginMusic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音楽情報取得用タスク
 * @param infoType 取得したい情報のタイプ(１がAllSongs, 2がArtists, 3がAlbums, 4がRoot)
 * @param context Activityからとってくる
 * @return json文字列
 */
public class GetMusicTask extends AsyncTask<String,Void,String>{

    private Context context;
    private int infoType;

    public GetMusicTask(Context c, int type){
        context = c;
        infoType = type;
    }

    /**
     * Orders artists by name ignoring case, so "abba" and "ABBA" compare equal and "Beck" sorts
     * after both.
     */
    public class ArtistComparator implements Comparator<Artist> {
        @Override
        public int compare(Artist lhs, Artist rhs) {
            return lhs.artist.compareToIgnoreCase(rhs.artist);
        }
    }

    /**
     * The varargs are not read; the result depends only on infoType.
     */
    @Override
    protected String doInBackground(String... p){
        String json;
        NativePluginMusic nativePluginMusic = NativePluginMusic.getInstance();
        if (infoType == 1){
            //AllSongs
            ArrayList<Song> songList = MusicMediaStore.getSongList(context);
            JSONArray songArray = new JSONArray();
            for (int i = 0;i < songList.size(); i++){
                JSONObject songObj = songList.get(i).getJSONObject();
                songArray.put(songObj);
            }
            JSONObject jsonObj = new JSONObject();
            // If put throws, jsonObj stays empty and "{}" is sent instead.
            try{
                jsonObj.put("songList", songArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            json = jsonObj.toString();
            Log.d("json", json);
            return json;
        }else if(infoType == 2){
            //Artists
            ArrayList<Artist> artistList = MusicMediaStore.getArtistList(context);
            Collections.sort(artistList, new ArtistComparator());
            JSONArray artistArray = new JSONArray();
            for(int i = 0; i < artistList.size(); i++){
                JSONObject artistObj = artistList.get(i).getJSONObject();
                artistArray.put(artistObj);
            }
            JSONObject jsonObj = new JSONObject();
            try{
                jsonObj.put("artistList", artistArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            json = jsonObj.toString();
            Log.d("json", json);
            return json;
        }else if(infoType == 3){
            //Albums
            json = nativePluginMusic.getAlbumList(context);
            return json;
        }else if(infoType == 4){
            try{
                // Any exception while reading folders yields null instead of JSON.
                json = nativePluginMusic.getRootFolderList(context);
                return json;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }

    }

    @Override
    protected void onPostExecute(String json){
        super.onPostExecute(json);
        String method;
        // Every type other than 2, 3 and 4 goes to GetSongData, so an unknown type delivers null
        // to that method.
        if(infoType == 2){
            method = "GetArtistData";
        }else if(infoType == 3){
            method = "GetAlbumData";
        }else if(infoType == 4){
            method = "GetFolderData";
        }else{
            method = "GetSongData";
        }
        UnityPlayer.UnitySendMessage("Controller", method, json);
    }
}
