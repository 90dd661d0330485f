/*
 * Reads the device's external audio catalogue through the ContentResolver and turns its rows into
 * Song, Album and Artist lists or Base64 PNG artwork strings. Every cursor query targets the
 * external audio media table. Each row-reading loop first drops rows that
 * FileManager.checkMimeTypeIsTarget rejects. Song queries all pass through getSongListFromCursor.
 * The album and artist listings walk their own cursor, deduplicate by id and call
 * getSongListByAlbum or getSongListByArtist once per new id to get a song count, which is one
 * extra query per entry. Artwork goes from album id to Bitmap to PNG bytes to Base64 text, and no
 * state is kept between calls.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.dradania.chordanaplay.lib.Manager.SongListManager;

/**
 * 外部データを取得するためのクラス
 */
public class MusicMediaStore {
    /**
     * Six MIME type strings; Ogg appears twice, once under the audio type and once under the
     * application type.
     */
    static final String[] MIMETYPE_LIST = {"audio/mp4", "audio/x-flac", "audio/mpeg" ,"audio/x-wav", "application/ogg", "audio/ogg"};
    /**
     * Five lower-case extensions without a leading dot, roughly one per container format in
     * MIMETYPE_LIST.
     */
    static final String[] EXTENSION_LIST = {"m4a", "flac", "mp3","wav","ogg"};

    /****************************************************************************
     * 以下はMediaの情報をすべて取得したり、条件に合わせて検索する関数
     ****************************************************************************/
    public static String convertBitmapToByteString(Bitmap bitmap) {
        // A null bitmap gives the empty string, so callers cannot tell a missing bitmap from empty
        // artwork; otherwise the image is encoded as PNG and then as Base64.
        String artwork = "";
        if (bitmap != null) {
            //Bitmapを通常ByteArrayに変換する
            java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100; the whole
            // encoded image is buffered in memory before the Base64 step.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Base64.DEFAULT wraps its output with line terminators, so the returned string spans
            // several lines and any decoder must accept those breaks.
            byte[] b = stream.toByteArray();
            //String型に変換する
            artwork = Base64.encodeToString(b, Base64.DEFAULT);
        }
        return artwork;
    }

    /**
     * Returns null instead of throwing when the art cannot be opened or read; both exception types
     * are only logged.
     */
    public static Bitmap getArtworkFromAlbumId(Context context, long albumId) {
        Bitmap bitmap = null;
        //アルバムIDのサムネ画像を取得できるよう、パスを作成
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        // The id becomes the last path segment of the album-art URI, so album id 42 yields a URI
        // ending in /42.
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
        try {
            ContentResolver res = context.getContentResolver();
            // FileNotFoundException is a subclass of IOException, so its catch has to come before
            // the broader one for the code to compile; both paths leave bitmap null.
            bitmap = MediaStore.Images.Media.getBitmap(res, albumArtUri);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    public static String getArtworkFromAlbumId(Context context, String albumId) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric id, and that is
        // not caught here, unlike the I/O failures inside the long overload.
        Bitmap bitmap = MusicMediaStore.getArtworkFromAlbumId(context, Long.parseLong(albumId));

        // Missing art maps to the empty string, the same value convertBitmapToByteString gives for
        // null.
        if (bitmap == null) return "";

        return MusicMediaStore.convertBitmapToByteString(bitmap);
    }

    public static String getArtworkFromSongId(Context context, String songId) {
        // Stays empty when no row has this id, when every matching row fails the MIME check, or
        // when the album has no readable art.
        String artwork = "";

        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        String[] selectionArgs = {songId}; //曲IDを条件とする
        // songId is bound through the ? placeholder, so it is compared as a value and needs no
        // quoting.
        Cursor audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.MediaColumns._ID + " = ?", selectionArgs, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

        if(audioCursor != null && audioCursor.moveToFirst()){
            int albumIdColumn = audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int mimeTypeColumn = audioCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

            do{
                String mimeType =  audioCursor.getString(mimeTypeColumn);
                // In a do-while loop, continue jumps to the moveToNext condition, so a rejected
                // row only advances the cursor instead of ending the loop.
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }

                long album_id = audioCursor.getLong(albumIdColumn);
                Bitmap bitmap = MusicMediaStore.getArtworkFromAlbumId(context, album_id);

                // A matching row without art ends the search at once with an empty result; the
                // cursor is closed first because this return skips the normal close below.
                if (bitmap == null) {
                    audioCursor.close();
                    return "";
                }

                // Each accepted row overwrites artwork, so if several rows matched, the art of the
                // last one would be returned.
                artwork = MusicMediaStore.convertBitmapToByteString(bitmap);
            } while(audioCursor.moveToNext());
            audioCursor.close();
        } else if (audioCursor != null) {
            audioCursor.close();
        }
        return artwork;
    }

    public static Song getSongByFileName(String displayName, Context context) {
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        // String.valueOf turns a null displayName into the text "null", so a null name searches
        // for a file literally called that. DISPLAY_NAME includes the extension, e.g. "song.mp3".
        String[] selectionArgs = {String.valueOf(displayName)}; //ファイル名(拡張子付き)を条件とする
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                MediaStore.Audio.Media.DISPLAY_NAME + "=?",
                selectionArgs,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

        ArrayList<Song> songList = getSongListFromCursor(context, cursor);

        Song song = null;
        // When several files share the display name, the first in case-insensitive title order
        // wins; null means no row passed the MIME filter.
        if (songList != null && songList.size() != 0) {
            song = songList.get(0);
        }
        // getSongListFromCursor closes the cursor only when it had a first row, so this close is
        // what releases an empty cursor.
        if(cursor != null){
            cursor.close();
        }
        return song;
    }

    public static ArrayList<Song> getSongList(Context context) {
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        // With no selection, every external audio row is read, and the narrowing to supported
        // formats happens only in the helper's MIME check, so the cost grows with the whole
        // library.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                MediaStore.Audio.AudioColumns.TITLE + " COLLATE NOCASE ASC");

        ArrayList<Song> songList = getSongListFromCursor(context, cursor);

        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    public static ArrayList<Album> getAlbumList(Context context) {
        // Albums come out in case-insensitive album-name order, because the cursor is sorted that
        // way and the first qualifying row of each album id creates its entry.
        ArrayList<Album> albumList = new ArrayList<Album>();
        // Ids already emitted. contains() compares the boxed Long values with equals, so the same
        // long id matches across rows; each lookup is linear in the number of albums found so far.
        ArrayList<Long> idContainer = new ArrayList<Long>();
        String[] column = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE};
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor albumCursor = context.getContentResolver().query(
                uri,
                column,
                null,
                null,
                MediaStore.Audio.AudioColumns.ALBUM + " COLLATE NOCASE ASC");

        if (albumCursor != null && albumCursor.moveToFirst()) {
            int albumIdColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int mimeTypeColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

            do {
                String mimeType = albumCursor.getString(mimeTypeColumn);
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }

                long album_id = albumCursor.getLong(albumIdColumn);
                // idContainer にある album_id はスキップする
                if (idContainer.contains(album_id)) {
                    continue;
                }
                String album = albumCursor.getString(albumColumn);
                // The artist comes from the first qualifying row of the album in cursor order,
                // even if later tracks of that album name a different artist.
                String artist = albumCursor.getString(artistColumn);
                // A second query counts this album's tracks that pass the same MIME filter; e.g.
                // three accepted tracks with album id 7 give one Album whose count is the string
                // "3".
                int songCount = MusicMediaStore.getSongListByAlbum(context, album_id).size();
                idContainer.add(album_id);
                // Thumbnails are left empty here; album art can be loaded separately by id through
                // getArtworkFromAlbumId.
                String thumbnail = "";
                Album newAlbum = new Album(album, String.valueOf(songCount), artist, thumbnail, album_id);
                albumList.add(newAlbum);
            } while (albumCursor.moveToNext());
            albumCursor.close();
        } else if (albumCursor != null) {
            albumCursor.close();
        }
        return albumList;
    }

    public static ArrayList<Artist> getArtistList(Context context) {
        // Same walk as getAlbumList, but keyed by ARTIST_ID and sorted case-insensitively by
        // artist name.
        ArrayList<Artist> artistList = new ArrayList<Artist>();
        ArrayList<Long> idContainer = new ArrayList<Long>();
        String[] column = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE};
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor artistCursor = context.getContentResolver().query(
                uri,
                column,
                null,
                null,
                MediaStore.Audio.AudioColumns.ARTIST + " COLLATE NOCASE ASC");

        if (artistCursor != null && artistCursor.moveToFirst()) {
            int artistIdCol = artistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int artistCol = artistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int mimeTypeColumn = artistCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

            do {
                String mimeType =  artistCursor.getString(mimeTypeColumn);
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }


                long artist_id = artistCursor.getLong(artistIdCol);
                // idContainer にある artist_id はスキップする
                if (idContainer.contains(artist_id)) {
                    continue;
                }

                String artistName = artistCursor.getString(artistCol);
                // Rows with a null artist name are skipped without recording their id, so a later
                // row with the same id and a non-null name can still create the entry.
                if (artistName != null) {
                    // The literal "<unknown>" name is shown as "Unknown"; the entry keeps the real
                    // artist id, so its song count is unaffected.
                    if (artistName.equals("<unknown>")) {
                        SongListManager.getInstance();
                        artistName = "Unknown";
                    }
                    idContainer.add(artist_id);
                    // Counts songs with a separate ARTIST_ID query that applies the same MIME
                    // filter as this list.
                    int songCount = MusicMediaStore.getSongListByArtist(context, artist_id).size();
                    Artist newArtist = new Artist(artistName, String.valueOf(songCount), artist_id);
                    artistList.add(newArtist);
                }
            } while (artistCursor.moveToNext());
            artistCursor.close();
        } else if (artistCursor != null) {
            artistCursor.close();
        }
        return artistList;
    }

    public static ArrayList<Song> getSongListByAlbum(Context context, long albumId) {
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        // The id is bound as a string argument against ALBUM_ID; an id with no tracks gives an
        // empty list, never null.
        String[] selectionArgs = {String.valueOf(albumId)};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                MediaStore.Audio.Media.ALBUM_ID + "=?",
                selectionArgs,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

        ArrayList<Song> songList = getSongListFromCursor(context, cursor);

        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    public static ArrayList<Album> getAlbumListWithWord(Context context, String key) {
        String quotation = "'";
        ArrayList<Album> albumList = new ArrayList<Album>();
        ArrayList<Long> idContainer = new ArrayList<Long>();
        String[] column = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE};
        ContentResolver resultsContent = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = "";
        // Splits on both the full-width ideographic space and the ASCII space. Limit 0 drops
        // trailing empty terms but keeps leading or doubled ones, e.g. "a  b" gives ["a", "",
        // "b"], and an empty key gives [""].
        String[] arrKey = key.split("[　 ]", 0);
        for (int i = 0; i < arrKey.length; i++) {
            // Terms are joined with AND, so every term must occur somewhere in the album name, in
            // any order.
            if (i != 0 && arrKey.length > 0) selection += " AND ";
            // A lone "%" term would otherwise produce '%%%' and match every non-null album; it
            // is escaped with "$" and matches a literal percent sign.
            String escape = arrKey[i].equals("%") ? " ESCAPE '$'" : "";
            if (arrKey[i].equals("%")) arrKey[i] = "$%";
            selection += "(";
            selection += MediaStore.Audio.AudioColumns.ALBUM + " LIKE ";
            // Single quotes are doubled for the SQL literal. For "rock love" the selection becomes
            // (album LIKE '%rock%') AND (album LIKE '%love%'); an empty term yields LIKE '%%',
            // which matches every non-null album.
            selection += quotation + "%" + arrKey[i].replace("'", "''") + "%" + quotation + escape;
            selection += ")";
        }
        // The selection goes in as literal SQL with null selection arguments, because every value
        // is already embedded and quoted above.
        Cursor albumCursor = resultsContent.query(
                uri,
                column,
                selection,
                null,
                MediaStore.Audio.AudioColumns.ALBUM + " COLLATE NOCASE ASC");

        // From here the loop mirrors getAlbumList: MIME filter, dedupe by album id, then one count
        // query per new album.
        if (albumCursor != null && albumCursor.moveToFirst()) {
            int albumIdColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int mimeTypeColumn = albumCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            do {
                String mimeType = albumCursor.getString(mimeTypeColumn);
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }
                long album_id = albumCursor.getLong(albumIdColumn);
                // idContainer にある album_id はスキップする
                if (idContainer.contains(album_id)) {
                    continue;
                }

                String album = albumCursor.getString(albumColumn);
                String artist = albumCursor.getString(artistColumn);
                int songCount = MusicMediaStore.getSongListByAlbum(context, album_id).size();
                idContainer.add(album_id);
                String thumbnail = "";
                Album newAlbum = new Album(album, String.valueOf(songCount), artist, thumbnail, album_id);
                albumList.add(newAlbum);
            } while (albumCursor.moveToNext());
            albumCursor.close();
        } else if (albumCursor != null) {
            albumCursor.close();
        }
        return albumList;
    }

    public static ArrayList<Song> getSongListByArtist(Context context, long artistId) {
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};
        // The artist id is bound the same way as in getSongListByAlbum, and the songs come back in
        // title order.
        String[] selectionArgs = {String.valueOf(artistId)};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                MediaStore.Audio.Media.ARTIST_ID + "=?",
                selectionArgs,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

        ArrayList<Song> songList = getSongListFromCursor(context, cursor);

        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    public static ArrayList<Song> getSongListByWord(Context context, String key) {
        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA};

        String quotation = "'";
        ContentResolver resultsContent = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = "";
        // Term splitting and LIKE building work as in getAlbumListWithWord but on TITLE; e.g. the
        // key "it's" becomes title LIKE '%it''s%'.
        String[] arrKey = key.split("[　 ]", 0);
        for (int i = 0; i < arrKey.length; i++) {
            if (i != 0 && arrKey.length > 0) selection += " AND ";
            // A lone "%" term would otherwise produce '%%%' and match every non-null title; it
            // is escaped with "$" and matches a literal percent sign.
            String escape = arrKey[i].equals("%") ? " ESCAPE '$'" : "";
            if (arrKey[i].equals("%")) arrKey[i] = "$%";
            selection += "(";
            selection += MediaStore.Audio.AudioColumns.TITLE + " LIKE ";
            selection += quotation + "%" + arrKey[i].replace("'", "''") + "%" + quotation + escape;
            selection += ")";
        }
        Cursor cursor = resultsContent.query(
                uri,
                columns,
                selection,
                null,
                MediaStore.Audio.AudioColumns.TITLE + " COLLATE NOCASE ASC");

        // All title matches then pass through the shared helper's MIME filter before they are
        // returned.
        ArrayList<Song> songList = getSongListFromCursor(context, cursor);

        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    public static ArrayList<Artist> getArtistListWithWord(Context context, String key) {
        String quotation = "'";
        ArrayList<Artist> artistList = new ArrayList<Artist>();
        ArrayList<Long> idContainer = new ArrayList<Long>();

        String[] columns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE};

        ContentResolver resultsContent = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = "";
        // Same splitting and AND-joined LIKE terms as the album search, applied to the ARTIST
        // column.
        String[] arrKey = key.split("[　 ]", 0);
        for (int i = 0; i < arrKey.length; i++) {
            if (i != 0 && arrKey.length > 0) selection += " AND ";
            // A lone "%" term would otherwise produce '%%%' and match every non-null artist; it
            // is escaped with "$" and matches a literal percent sign.
            String escape = arrKey[i].equals("%") ? " ESCAPE '$'" : "";
            if (arrKey[i].equals("%")) arrKey[i] = "$%";
            selection += "(";
            selection += MediaStore.Audio.AudioColumns.ARTIST + " LIKE ";
            selection += quotation + "%" + arrKey[i].replace("'", "''") + "%" + quotation + escape;
            selection += ")";
        }
        Cursor artistCursor = resultsContent.query(
                uri,
                columns,
                selection,
                null,
                MediaStore.Audio.AudioColumns.ARTIST + " COLLATE NOCASE ASC");

        if (artistCursor != null && artistCursor.moveToFirst()) {
            int artistIdCol = artistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int artistCol = artistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int mimeTypeColumn = artistCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

            do {
                String mimeType = artistCursor.getString(mimeTypeColumn);
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }

                long artist_id = artistCursor.getLong(artistIdCol);
                // idContainer にある artist_id はスキップする
                if (idContainer.contains(artist_id)) {
                    continue;
                }

                // Unlike getArtistList, the name is neither null-checked nor mapped from
                // "<unknown>", so it is stored exactly as read, possibly null.
                String artistName = artistCursor.getString(artistCol);
                idContainer.add(artist_id);
                // Each new artist id costs one extra query for its MIME-filtered song count.
                int songCount = MusicMediaStore.getSongListByArtist(context, artist_id).size();
                Artist newArtist = new Artist(artistName, String.valueOf(songCount), artist_id);
                artistList.add(newArtist);
            } while (artistCursor.moveToNext());
            artistCursor.close();
        } else if (artistCursor != null) {
            artistCursor.close();
        }
        return artistList;
    }

    /**
     * Cursorより情報を抜く
     *
     * @param context コンテキスト
     * @param cursor  カーソル
     * @return Songの情報
     */
    private static ArrayList<Song> getSongListFromCursor(Context context, Cursor cursor) {
        // Always returns a list, which is empty for a null cursor, for no rows or when no row has
        // a supported type, so callers can take size() without a null check.
        ArrayList<Song> songList = new ArrayList<Song>();

        if (cursor == null) return songList;

        // The cursor is closed here only when it had a first row; for an empty cursor the caller
        // must close it, and every caller here does.
        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a column missing from the projection, so callers must
            // request all seven columns read below; each caller here does.
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            do {
                String mimeType = cursor.getString(mimeTypeColumn);
                if(!FileManager.checkMimeTypeIsTarget(mimeType)){
                    continue;
                }
                long song_id = cursor.getLong(idColumn);
                String song_title = cursor.getString(titleColumn);
                String song_artist = cursor.getString(artistColumn);
                long album_id = cursor.getLong(albumIdColumn);
                String song_album = cursor.getString(albumColumn);
                // DATA holds the file path column value, which Song receives as its last
                // constructor argument.
                String song_data = cursor.getString(dataColumn);
                String thumbnail = "";
                // The id is stored as a string and the thumbnail is left empty;
                // getArtworkFromSongId takes that string id to load the art when needed.
                Song newSong = new Song(String.valueOf(song_id), song_title, song_artist, song_album, thumbnail, song_data);
                songList.add(newSong);

            } while (cursor.moveToNext());
            cursor.close();
        }
        return songList;
    }
}
