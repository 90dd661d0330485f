/*
 * Looks up one audio item in the device's media store by id on a background thread, loads its
 * album's artwork and hands it to Unity as Base64-encoded PNG text. The constructor stores the
 * context, the id used for the query and the name used as the Unity receiver. doInBackground
 * builds the string, and onPostExecute delivers it on the UI thread through UnitySendMessage. An
 * empty string is delivered when no row matches, the MIME type is not accepted, or no artwork
 * bitmap could be loaded.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ArtworkGetTask extends AsyncTask<String, Void, String> {
    private Context context;
    /**
     * songName is more than a log label: onPostExecute uses it as the name of the Unity object
     * that receives the artwork.
     */
    private String songId, songName;

    public ArtworkGetTask(Context c, String id, String name){
        Log.d("ArtworkGetTask", "songName:" + name);
        context = c;
        songId = id;
        songName = name;
    }

    /**
     * The varargs are not read; the row to look up is always the songId given to the constructor.
     */
    @Override
    protected String doInBackground(String... sId){
        String result = "";
        String[] targets = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA
        };
        // songId is bound to the ? placeholder, so the query matches rows whose _ID equals it.
        String select = MediaStore.Audio.Media._ID + " = ?";
        String[] selectArgs = new String[]{
                songId
        };
        String orderBy = MediaStore.Audio.Media.TITLE + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                targets,
                select,
                selectArgs,
                orderBy
        );
        // A null cursor, or one with no rows, skips the loop and returns the empty string, closing
        // the cursor when there is one.
        if (c != null && c.moveToFirst()){
            int idxAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int idxMime = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            do{
                String mime = c.getString(idxMime);
                // Rows whose MIME type FileManager does not accept are skipped and leave result
                // unchanged.
                if (FileManager.checkMimeTypeIsTarget(mime)){
                    long albumId = c.getLong(idxAlbum);

                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    Bitmap bitmap = null;
                    try{
                        Log.d("ArtworkGetTask", "try");
                        bitmap = MediaStore.Images.Media.getBitmap(
                                context.getContentResolver(),
                                albumArtUri
                        );
                    } catch (FileNotFoundException e){
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A missing bitmap ends the whole task at once with an empty string, closing
                    // the cursor first, even if later rows remain.
                    if (bitmap == null){
                        Log.d("ArtworkGetTask", "bitmap empty");
                        c.close();
                        return "";
                    } else{
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // The image is encoded to PNG in memory and then to Base64, so it can
                        // travel as plain text through UnitySendMessage. If several rows match,
                        // the last row's image is the one returned.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        // return base64 binary data
                        result = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
                    }
                }
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
        Log.d("ArtworkGetTask", "getArtwork");
        return result;
    }

    @Override
    protected  void onPostExecute(String result){
        Log.d("ArtworkGetTask", "poPostExecute" + songName);
        // Runs on the UI thread and calls GetSpriteData on the Unity object named after the song;
        // an empty string means no artwork.
        UnityPlayer.UnitySendMessage(songName, "GetSpriteData", result);
    }
}
