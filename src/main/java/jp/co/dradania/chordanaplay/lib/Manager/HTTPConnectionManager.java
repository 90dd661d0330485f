/*
 * Sends usage and instrument logs as POST requests, and keeps a native operation-count record in a
 * file under the app's files directory. Each static request builder gathers device, locale and app
 * version details into one form-style body. The instrument log builder also adds the QC label,
 * board label and ROM version returned by native getters. The body goes to an AsyncTask, which
 * posts it off the calling thread, and the builder returns at once. The startThread methods only
 * launch native calls on new threads and do not wait for them. The file methods pass one fixed
 * path to the native load and save calls.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import jp.co.dradania.chordanaplay.lib.MyApp;

public class HTTPConnectionManager {
	private static final String TAG = "HTTPConnectionManager";
	
	private static HTTPConnectionManager instance = new HTTPConnectionManager();
	
	native private static void nInitCntOperation();
	native private static void nLoadCntOperation(String path);
	native private static void nSaveCntOperation(String path);
	
    native private static void nThreadQClabelFromEMI();
    native private static  byte[] nGetQClabel();
    native private static void nThreadKibanlabelFromEMI();
	native private static byte[] nGetKibanlabel();
    native private static String nGetModelName();
    native private static String nGetEMIUniqID();
    
    native private static void nThreadROMVerFromEMI();
    native private static  byte[] nGetROMVer();
    
	private HTTPConnectionManager(){
		
	}
	
	public static HTTPConnectionManager getInstance(){
		return instance;
	}
	
    /**
     * Widens each byte to a char without masking, so bytes from 0x80 up become chars U+FF80 to
     * U+FFFF rather than U+0080 to U+00FF. For example, {0x41, 0x42} gives "AB". A null array
     * throws NullPointerException.
     */
    public static String getByte2Str(byte[] b){
        int i;
        char c;
        StringBuilder sb = new StringBuilder();
        for (i = 0;  i < b.length; i++) {
        	c = (char)b[i];
        	sb.append(String.valueOf(c));
        }
        return sb.toString();
    }
	
	/**
	 * Starts a new thread for each call and returns without waiting for the native call to finish.
	 */
	public static void startThreadQClabelFromEMI(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				nThreadQClabelFromEMI();

			}
		});
		thread.start();
	}
	
	public static void startThreadKibanlabelFromEMI(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				nThreadKibanlabelFromEMI();

			}
		});
		thread.start();
	}
    

	public static void startThreadROMVerFromEMI(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				nThreadROMVerFromEMI();
			}
		});
		thread.start();
	}
    
	/**
	 * Inner (non-static) class, so each instance needs an enclosing HTTPConnectionManager.
	 * postData must be set before execute, or the length header and the write throw
	 * NullPointerException.
	 */
	public final class HttpPostUserActionTask extends AsyncTask<URL , Void , Void>{
		
		public String postData;
		
		@Override
		protected Void doInBackground(URL... params) {	
			
			// Only the first URL passed to execute is used.
			URL url = params[0];
			HttpURLConnection http = null;
			OutputStream out = null;
			
			try {
				Log.d(TAG, "HTTP Connection Start");
				http = (HttpURLConnection) url.openConnection();
				
				// HTTPのメソッド・リクエストヘッダ等を指定する
				http.setRequestMethod("POST");
				http.setRequestProperty("User-Agent", "Android");
				
				// The length header is the number of chars in postData.
				http.setRequestProperty("Content-Length",String.valueOf(postData.length()));

				http.setDoOutput(true);
				// Argument 0 selects the default chunk size.
				http.setChunkedStreamingMode(0);
				http.setReadTimeout(5000);
				http.setConnectTimeout(5000);
				
				http.connect();
				Log.d(TAG, "HTTP Connected");
				
				// 接続後に、outputStreamでデータをPOST送信する
				try {
					// データをリクエストボディに書き込む
					out = http.getOutputStream();
					// If writing the body fails, the exception is only printed, and the code still
					// goes on to read the response code.
					out.write(this.postData.getBytes("UTF-8"));
					out.flush();	

				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(out != null){
						// ストリームを閉じる
						out.close();
					}
				}
				Log.d(TAG, "Post data complted");
				// getResponseCode waits for the server reply within the 5000 ms read timeout. The
				// code is only logged, and nothing is returned to the caller.
				Log.d(TAG, "HTTP getResponseCode:" + http.getResponseCode());
				
			}catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the connection is released even when opening
				// or connecting threw.
				if(http != null) {
					// 切断
					http.disconnect();
					Log.d(TAG, "HTTP disconnect");
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sends its body exactly like HttpPostUserActionTask and is used by the instrument log
	 * builder.
	 */
	public final class HttpPostEMILogTask extends AsyncTask<URL , Void , Void>{
		
		public String postData;
		
		@Override
		protected Void doInBackground(URL... params) {	
			
			URL url = params[0];
			HttpURLConnection http = null;
			OutputStream out = null;
			
			try {
				Log.d(TAG, "HTTP Connection Start");
				http = (HttpURLConnection) url.openConnection();
				
				// HTTPのメソッド・リクエストヘッダ等を指定する
				http.setRequestMethod("POST");
				http.setRequestProperty("User-Agent", "Android");
				
				http.setRequestProperty("Content-Length",String.valueOf(postData.length()));

				http.setDoOutput(true);
				http.setChunkedStreamingMode(0);
				http.setReadTimeout(5000);
				http.setConnectTimeout(5000);
				
				http.connect();
				Log.d(TAG, "HTTP Connected");
				
				// 接続後に、outputStreamでデータをPOST送信する
				try {
					// データをリクエストボディに書き込む
					out = http.getOutputStream();
					out.write(this.postData.getBytes("UTF-8"));
					out.flush();	

				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(out != null){
						// ストリームを閉じる
						out.close();
					}
				}
				Log.d(TAG, "Post data complted");
				Log.d(TAG, "HTTP getResponseCode:" + http.getResponseCode());
				
			}catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(http != null) {
					// 切断
					http.disconnect();
					Log.d(TAG, "HTTP disconnect");
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Returns 0 when the package lookup fails, so callers always get a number to format.
	 */
	private static int getVersionCode(Context context) {
	    PackageManager pm = context.getPackageManager();
	    PackageInfo packageInfo = null;
	    try {
	        packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    if (packageInfo == null) return 0;

	    return packageInfo.versionCode;
	}

	/**
	 * Returns an empty string when the package lookup fails. The appname field then becomes
	 * "ChordanaPlay-v build-" followed by the code.
	 */
	private static String getVersionName(Context context) {
	    PackageManager pm = context.getPackageManager();
	    PackageInfo packageInfo = null;
	    try {
	        packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    if (packageInfo == null) return "";

	    return packageInfo.versionName;
	}
	
	/**
	 * Builds and queues the app log upload; the request is sent later on the AsyncTask thread.
	 * With version name "1.2" and code 5, appname becomes "ChordanaPlay-v1.2 build-5". Field
	 * values are inserted unencoded, and uuid is appended last as the json field.
	 */
	public static void HTTPrequesAppLogUp(String uuid) {


		String locale, modelname, sysname, sysver, uniqid, appName, appVer, strBuild;
		String langID, cntryID;
		String devModel;
		String loguplocation;
		
		// Locale.toString joins language and country with an underscore, so the Japanese locale
		// gives localeid "ja_JP", langid "ja" and countryid "JP".
		locale = Locale.getDefault().toString();
		langID = Locale.getDefault().getLanguage();
		cntryID = Locale.getDefault().getCountry();
		devModel = android.os.Build.MODEL;
		modelname = nGetModelName();
		sysname = "Android";
		sysver = android.os.Build.VERSION.RELEASE;
		uniqid = KeyboardUsbLink.getInstance().getDeviceID();
        appName = "ChordanaPlay-v";
        
        Context context = MyApp.getAppContext();
        appVer = HTTPConnectionManager.getVersionName(context);
        strBuild = String.valueOf(HTTPConnectionManager.getVersionCode(context));

		loguplocation = "https://logs.example/dlfprcheck/cdnplaylogup.php";

		try {
			
			Log.d(TAG, "HTTP Request Start");

			// The inner task class needs an outer instance, so the singleton supplies it.
			HttpPostUserActionTask postlog = getInstance().new HttpPostUserActionTask();
			postlog.postData = String.format(
					"modelname=%s&appname=%s%s%s%s&localeid=%s&langid=%s&countryid=%s&uniqid=%s&devmodel=%s&sysname=%s&sysver=%s&json="
							+ "%s",
						  modelname, appName, appVer, " build-",strBuild, locale, langID, cntryID, uniqid, devModel, sysname, sysver,
						  uuid);

			// Connectionに対する設定はHttpPostTaskの内部で行う
			URL url = new URL(loguplocation);
			// execute must be called on the main thread on older Android releases. Each task
			// instance can run only once.
			postlog.execute(url);
            
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds and queues the instrument log upload. Each native byte array is turned into text or a
	 * fixed status message. usebpm selects the endpoint, bpm is sent as the index field, and
	 * datetime is sent as the comment field.
	 */
	public static void HTTPrequestEMILogUp(String uuid, int usebpm, int bpm, String datetime) {

		String locale, modelname, sysname, sysver, uniqid, appuid, appName, appVer, strBuild;
		String devModel;
		String loguplocation;
		String emilabel, ROMVer,kiban;
		byte[] emilabelBytes, romVerBytes,kibanBytes;
		
		modelname = nGetModelName();
		uniqid = nGetEMIUniqID();
		
		emilabelBytes = nGetQClabel();
		int i;
		// A null array gives the "get miss" message. A non-null array must hold at least 18 bytes,
		// or the fixed-length loops throw ArrayIndexOutOfBoundsException.
		if(emilabelBytes != null){
			// 先頭から0が続く範囲を調べる(全バイト0なら未書き込み)
			for(i = 0; i < 18; i++){
				if(emilabelBytes[i] != 0) break;
			}
			// A label that is all zeros or starts with 0xFF counts as not written.
			if(emilabelBytes[0] != (byte)0xff && i != 18){
				StringBuilder sb = new StringBuilder();
				for(i = 0; i < 18; i++){
					// All 18 bytes are appended, including any zero bytes after the text. Bytes from
					// 0x80 up are taken as the characters U+0080 to U+00FF.
					sb.append(String.format("%c", emilabelBytes[i] & 0xff));
				}
				emilabel = sb.toString();
				Log.d("QC", emilabel);
			}else{
				emilabel = "QC is not written";
			}
		}else{
			emilabel = "QC get miss";
        }
		
		// The board label follows the same rules as the QC label, over 16 bytes, so a non-null
		// array must hold at least 16.
		kibanBytes = nGetKibanlabel();
		if(kibanBytes != null){
			for(i = 0; i < 16; i++){
				if(kibanBytes[i] != 0) break;
			}
			if(kibanBytes[0] != (byte)0xff && i != 16){
				StringBuilder sb = new StringBuilder();
				for(i = 0; i < 16; i++){
					sb.append(String.format("%c", kibanBytes[i] & 0xff));
				}
				kiban = sb.toString();
				Log.d("KIBAN", kiban);
			}else{
				kiban = "kiban serial is not written";
			}
		}else{
			kiban = "Kiban serial get miss";
        }
		
		// A non-null ROM version array must hold at least 4 bytes.
		romVerBytes = nGetROMVer();
		if(romVerBytes != null){
			for(i = 0; i < 4; i++){
				if(romVerBytes[i] != 0) break;
			}
			// As with the labels, all zeros or a first byte of 0xFF (erased) counts as not written.
			// The 4 bytes are reversed, so {'d','c','b','a'} gives "abcd".
			if(romVerBytes[0] != (byte)0xff && i != 4){
				// バージョンは逆順に格納されている
				StringBuilder sb = new StringBuilder();
				for(i = 3; i >= 0; i--){
					sb.append(String.format("%c", romVerBytes[i] & 0xff));
				}
				ROMVer = sb.toString();
			}else{
				ROMVer = "ROM is not written";
			}
		}else{
			ROMVer = "ROM version get miss";
        }

		// appuid is the device ID known to KeyboardUsbLink, while uniqid came from the native EMI
		// call.
		appuid = KeyboardUsbLink.getInstance().getDeviceID();
		locale = Locale.getDefault().toString();
		devModel = android.os.Build.MODEL;
		sysname = "Android";
		sysver = android.os.Build.VERSION.RELEASE;
        appName = "ChordanaPlay-v";
        
        Context context = MyApp.getAppContext();
        appVer = HTTPConnectionManager.getVersionName(context);
        strBuild = String.valueOf(HTTPConnectionManager.getVersionCode(context));

		// Only usebpm equal to 1 selects the first endpoint; any other value, including 0, selects
		// the second.
		if(usebpm == 1){
			loguplocation = "https://logs.example/dlfprcheck/emilog2db.php";
		}else{
			loguplocation = "https://logs.example/dlfprcheck/emilog2gendb01.php";
		}
		

		try {
			
			Log.d(TAG, "HTTP Request Start");

			HttpPostEMILogTask postlog = getInstance().new HttpPostEMILogTask();
			postlog.postData = String.format(
					"modelname=%s&appname=%s%s%s%s&localeid=%s&uniqid=%s&devmodel=%s&sysname=%s&sysver=%s&index=%d&comment=%s&qclabel=%s&romversion=%s&kibanlabel=%s&appuid=%s&json=%s",
							modelname, appName, appVer, " build-",strBuild, locale, uniqid, devModel, sysname, sysver, bpm, datetime, emilabel, ROMVer, kiban, appuid,
							uuid);
            
			URL url = new URL(loguplocation);
			postlog.execute(url);
            
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as HTTPrequesAppLogUp, but without the langid and countryid fields, and sent to the
	 * user action endpoint.
	 */
	public static void HTTPrequestUserActionUp(String uuid) {


		String locale, modelname, sysname, sysver, uniqid, appName, appVer, strBuild;
		String devModel;
		String loguplocation;
		
		locale = Locale.getDefault().toString();
		devModel = android.os.Build.MODEL;
		modelname = nGetModelName();
		sysname = "Android";
		sysver = android.os.Build.VERSION.RELEASE;
		uniqid = KeyboardUsbLink.getInstance().getDeviceID();
        appName = "ChordanaPlay-v";
        
        Context context = MyApp.getAppContext();
        appVer = HTTPConnectionManager.getVersionName(context);
        strBuild = String.valueOf(HTTPConnectionManager.getVersionCode(context));
	

		loguplocation = "https://logs.example/dlfprcheck/useraction2db.php";
		

		try {
			
			Log.d(TAG, "HTTP Request Start");

			HttpPostUserActionTask postlog = getInstance().new HttpPostUserActionTask();
			postlog.postData = String.format(
					"modelname=%s&appname=%s%s%s%s&localeid=%s&uniqid=%s&devmodel=%s&sysname=%s&sysver=%s&json=%s",
					modelname, appName, appVer, " build-",strBuild, locale, uniqid, devModel, sysname, sysver, uuid);
			URL url = new URL(loguplocation);

			postlog.execute(url);
            
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
    
    public void initCntOperationFile() {
        nInitCntOperation();
    }
    
    /**
     * Returns 1 only when both the directory and cntoperation.txt exist, in which case the native
     * load has been called. Otherwise it returns 0 and loads nothing. The result does not reflect
     * whether the native load succeeded.
     */
    public int loadCntOperationFile() {
        int ret = 0;
        File dir= new File(MyApp.getAppContext().getFilesDir(), "CntOperation");
        if (dir.exists()) {
            String fileName = MyApp.getAppContext().getFilesDir().getPath() + "/CntOperation/cntoperation.txt";
       	 	File file = new File(fileName);
       	 	if( file.exists() ){
       	 		ret = 1;
               nLoadCntOperation(fileName);
       	 	}
        }
        return ret;
    }
    
    //オペレーション履歴ファイルの読み込みを行う(ファイルがなかった場合は作成して保存をおこなう)
    public void loadchkCntOperationFile() {
    	int ret = loadCntOperationFile();
    	// With no file, the native state is reset and written out, so the next call finds a file
    	// and loads it.
    	if( ret == 0 ){
            nInitCntOperation();
    		saveCntOperationFile();
    	}
    }
    
    /**
     * mkdir creates only the CntOperation level; the files directory above it is its parent. The
     * native save receives the same path that loadCntOperationFile checks.
     */
    public void saveCntOperationFile() {
        File dir= new File(MyApp.getAppContext().getFilesDir(), "CntOperation");
        if (!dir.exists()) {
       	 dir.mkdir();
        }
        nSaveCntOperation(MyApp.getAppContext().getFilesDir().getPath() + "/CntOperation/cntoperation.txt");
    }

	
}
