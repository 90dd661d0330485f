/*
 * Browses directories on external storage and picks out music files for a folder view. GetFileList
 * lists a directory, or a file's parent, drops hidden entries and sorts directories before files.
 * getDirectory turns that list into Folder entries, keeping a music file only when its extension
 * passes checkFileIsMusicFile and MusicMediaStore can resolve it to a Song. The other helpers map
 * between MIME types and extensions through Android's MimeTypeMap, take a name's suffix, and move
 * upward, reporting the external storage root as "root".
 */
package jp.co.dradania.chordanaplay.lib.Music;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileManager {

	/**
	 * Returns null when the path, or a file's parent, cannot be listed or is empty. Otherwise it
	 * returns an array sorted with directories first and then by absolute path ignoring case; the
	 * array can be empty when every entry is hidden.
	 */
	public static File[] GetFileList(String path)
	{
		File directory = new File(path);
		
		// フォルダでない場合は親フォルダをとってくる
		if(directory.isFile())
		{
			directory = directory.getParentFile();
			
			if(directory == null)
				return null;
		}
		
		File[] files = directory.listFiles();
		
		// 空の場合は何もせず帰る
		if(files == null || files.length == 0)
			return null;
		
		final class FileData
		{
			private File file;
			public FileData(File f)
			{
				file = f;
			}
			
			/**
			 * Directories rank before files, and entries of the same kind compare by path ignoring
			 * case. For example, /m/Pop (a directory), /m/a.mp3 and /m/B.mp3 sort in that order.
			 * Returns 0 when the check on the wrapped files fails.
			 */
			public int Compare(FileData file2)
			{
				final String path1 = file.getAbsolutePath();
				final String path2 = file2.file.getAbsolutePath();
				
				if (file2 != null  && file2.file != null && this.file != null)
				{
				    if (file.isDirectory() == file2.file.isDirectory())
				    	return path1.compareToIgnoreCase(path2);
				    else if (file.isDirectory())
				    	return -1;
				    else
				    	return 1;
				}
				else
					return 0;
			}
			
			public File getFile()
			{
				return file;
			}
		}
		
        // The comparator takes Object because the list holds Objects; every element added is a
        // FileData, so the casts hold.
        final class FileDataComparator implements Comparator<Object>{
        	public int compare(Object file1, Object file2){
                return ((FileData)file1).Compare((FileData)file2);
			}
		}
        
        ArrayList<Object> flist = new ArrayList<Object>();
        
        for(int i  = 0; i < files.length; i++)
        {
        	// Hidden entries, which on Unix-like systems are names starting with a dot, are never
        	// returned.
        	if(!files[i].isHidden())
        		flist.add(new FileData(files[i]));
        }
        
        Object[] objects = flist.toArray();
        
        Arrays.sort(objects, new FileDataComparator());
        
        File[] filesRet = new File[objects.length];
        for(int i = 0; i < objects.length; i++)
        {
        	filesRet[i] = ((FileData)objects[i]).getFile();
        }
        
		return filesRet;
	}
	
	/**
	 * Only the text after the last dot is compared, ignoring case, against
	 * MusicMediaStore.EXTENSION_LIST. So "track.MP3" matches a listed "mp3", and a name without a
	 * dot never matches.
	 */
	public static  boolean checkFileIsMusicFile(String fileName){
		for (String str: MusicMediaStore.EXTENSION_LIST){
			String type = getSuffix(fileName);
			if (type == null)
				continue;
			if (type.equalsIgnoreCase(str)){
                Log.d("fileName", fileName);
                Log.d("str", str);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * そのMimeTypeがターゲットの音楽かを判定する
	 * @param mimeType 判定するMimeType
	 * @return MimeTypeが音楽か
	 * */
	public static boolean checkMimeTypeIsTarget(String mimeType){
		// A type is accepted in two ways: its registered extension is in EXTENSION_LIST, or the
		// MIME string itself is in MIMETYPE_LIST. A null or unknown type gives a null extension,
		// which equalsIgnoreCase never matches, so it falls through to false.
		for (String str: MusicMediaStore.EXTENSION_LIST){
			String extension = getExtensionFromMimeType(mimeType);
			if (str.equalsIgnoreCase(extension)){
				return true;
			}
		}
		for (String str: MusicMediaStore.MIMETYPE_LIST){
			if (str.equalsIgnoreCase(mimeType)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 音楽ファイルのディレクトリを取得する
	 * @param context
	 * @param path 取得するディレクトリパス
	 * @return Folder配列 曲、フォルダをが入っている
	 * @see {@link Folder}
	 * */
	public static ArrayList<Folder> getDirectory(Context context, String path){
		// Entries keep GetFileList's order, and an unlistable or empty path yields an empty list
		// rather than null.
		ArrayList<Folder> list = new ArrayList<>();
		File[] files = GetFileList(path);
		if (files != null)
		for (int i=0;i<files.length;i++){
			if (files[i].isDirectory()){
				// A directory is built from its name and path, with null in the second and third
				// arguments, true in the fourth and empty strings in the last two.
				Folder folder = new Folder(
						files[i].getName(),
						null,
						null,
						true,
						files[i].getPath(),
						"",
						""
				);
				list.add(folder);
			}
			else
			{
				if (checkFileIsMusicFile(files[i].getName())){
					Log.d("checkFileIsMusicFile", files[i].getName());
					//音声ファイル
					int extensionIndex = files[i].getName().lastIndexOf(".");
					// checkFileIsMusicFile already requires a dot, so this branch cannot be taken
					// here; it only guards the substring below.
					if (extensionIndex == -1)
						continue;
					String songName = files[i].getName().substring(0, extensionIndex);
					String fileName = files[i].getName();
					Log.d("songName", songName);
					Song song;
					// The lookup uses the full file name, extension included. Files the media
					// store cannot resolve are left out entirely, and listed songs take their
					// title and metadata from the Song rather than the file name.
					if ((song = MusicMediaStore.getSongByFileName(fileName, context)) != null){
						Folder folder = new Folder(
								song.getSongName(),
								song.getArtist(),
								song.getAlbumTitle(),
								false,
								files[i].getPath(),
								song.getSongId(),
								song.getAssetURL()
						);
						list.add(folder);
					}
				}
			}
		}
		return list;
	}
	/**
	 * 上位のfolderのPathまたは"root"を取得する
	 * @param path 該当するpath 
	 * @return 取得したpath
	 * */
	public static String getParentDirectory(String path){
		File file = new File(path);
		String parentPath = file.getParent();
		try{
			// The parent is compared as an exact string with the canonical storage path, so only a
			// path in canonical form becomes "root". If canonicalizing throws, the plain parent
			// path is returned.
			if (parentPath.equals(Environment.getExternalStorageDirectory().getCanonicalPath())){
				parentPath = "root";
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		return parentPath;
	}
	/**
	 * フォルダの一番上のパスを取得する
	 * @param context
	 * @return ArrayList RootFolderList
	 * @see {@link Folder}
	 * */
	public static ArrayList<Folder> getRootDirectory(Context context) throws IOException {
		File root = Environment.getExternalStorageDirectory();
		// Using the canonical path keeps child paths in the form that getParentDirectory compares
		// against.
		return getDirectory(context, root.getCanonicalPath());
	}
	/**
	 * ファイルのパスから、フォルダ名を取得する
	 * @param path フォルダのパス
	 * @return フォルダ名
	 * */
	public static String getFolderName(String path){
		File file = new File(path);
		return file.getName();
	}

	/**
	 * 拡張子からMIMETYPEを取得する
	 * @param extension 拡張子
	 * @return MimeType(ない場合にはnull)
	 * */
	public static String getMimeTypeFromExtension(String extension){
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// Null input returns null without a lookup, and MimeTypeMap also returns null for an
		// unknown extension.
		return (extension != null) ? map.getMimeTypeFromExtension(extension) : null;
	}
	/**
	 * MIMETYPEから拡張子を取得する
	 * @param mime MIMETYPE
	 * @return 拡張形式(ない場合にはnullで返す)
	 * */
	public static String getExtensionFromMimeType(String mime){
		MimeTypeMap map = MimeTypeMap.getSingleton();
		return (mime != null) ? map.getExtensionFromMimeType(mime) : null;
	}
	/**
	 * ドットのあとの形式を取り出す(ない場合にはnull)
	 *
	 * */
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;
		// The last dot wins: "a.b.flac" gives "flac".
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return null;
	}
}
