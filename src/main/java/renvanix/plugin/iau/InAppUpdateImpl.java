/*
 * Runs the in-app update of a hybrid app's web content kept on local storage. setConfig loads
 * settings from JavaScript into static fields. JSON requests that conn posts to the update
 * endpoint then decide whether the engine directory, numbered patch archives or single refresh
 * files must be fetched. Downloads go through the shared ConfigManager.client with up to
 * iauRetryCount attempts, and a failure becomes "ENOSPC" when free space reads zero. Archives are
 * streamed through unzip, and entryFile keeps each written entry under its target. Marker files
 * under META-INF record progress between runs, and checkInAppUpdate must run before compareEngine,
 * getPatchList or patchGo read its cached reply.
 */
package renvanix.plugin.iau;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import renvanix.plugin.misc.ConfigManager;
import renvanix.plugin.misc.OverrideWebViewClient;
import renvanix.util.AndroidUtil;
import renvanix.util.ByteBuffer;
import renvanix.util.RuntimeUtil;
import renvanix.util.StreamUtil;

/**
 * Most state lives in static fields filled by setConfig and checkInAppUpdate, so the static
 * methods share one configuration; only getBytes, the saved-archive unzip, findFile, addResource
 * and checkResourceTime need an instance.
 */
public class InAppUpdateImpl {
	
    private static final String TAG = "InAppUpdateImpl";
    /**
     * Folder under the external storage root that localPatchInit deletes, as hybridDir/appid, when
     * content has moved to internal storage.
     */
    final static String hybridDir = "sdcard";       
	/**
	 * Path joined to serverURL for every JSON method call such as ping, checkInAppUpdate and
	 * getAppRecovery.
	 */
	final static String wqURL = "/inAppUpdate.wq";
	/**
	 * Relative to fullpath; getLocalPatchNumber reads its first line as the local patch number and
	 * localPatchInit blanks it to restart numbering.
	 */
	final static String PATCHINFO = "/META-INF/PATCHINFO.MF";
	final static String DELETE = "/META-INF/DELETE.MF";
	/**
	 * Chunk size for buffered streams, digest reads, zip copies and the direct buffers in
	 * streamCompare.
	 */
	final static int bufferSize = 1024;
	
	boolean backupStatus = false;

	// From javascript variable	
    static String serverURL = "";
    /**
     * Sent with each JSON request and also used as a path marker: getLocalList and getLocalString
     * cut file paths just after its first occurrence.
     */
    static String appid = "";
    static String workingDirectory = "";
    /**
     * Root of the extracted app content; every META-INF marker file and most extraction targets
     * are built from it.
     */
    static String fullpath = "";
    String wqStartPage = "";
    /**
     * Appended to sdPath to form the backup root, under which backup and doRestore use appid as
     * the folder name.
     */
    static String backupDirectory = "";
    /**
     * Engine subdirectory appended to fullpath; its VERSION file is compared with
     * META-INF/ENGINESUCCESS.
     */
    static String wqDirectory = "";
    /**
     * When equal to "D", backup returns without copying anything.
     */
    static String DTR = "";
    /**
     * Base for both the backup source (sdPath/appid) and the backup root (sdPath+backupDirectory).
     */
    static String sdPath = "";
    /**
     * Entry count left by the last getPatchList run after entries were dropped for their patch
     * number; patchGo loops on it rather than on the list size.
     */
    static int count = 0;
    
    // Hybrid Config
    static String dTime = "";
    /**
     * Joined to serverURL in checkRefreshUpdate as the base from which changed refresh files are
     * downloaded.
     */
    static String resourceURL = "";
    /**
     * Path on serverURL that returns the refresh list, one "name,value" line per file.
     */
    static String refreshURL = "";
    /**
     * Filled by getLocalString with one "path,sha1" line per file and posted by getSecurityCheck,
     * which empties it before each walk.
     */
    static String localList = "";
    /**
     * Path, with an appID query added, to which getSecurityCheck posts the local file hashes.
     */
    static String securityURL = "";
	/**
	 * Attempts per download in download, commonUnzip and CustomUnzip; setConfig turns 0 into 1 so
	 * each retry loop runs at least once.
	 */
	static int iauRetryCount = 0;
	/**
	 * When not -1 and above the local patch number, checkInAppUpdate reports this value instead;
	 * -1 also lets copyResource delete REFRESH.MF after a full asset copy.
	 */
	static int initialPatchNumber = 0;
	static String customResourceURL = "";
	/**
	 * Set by checkInAppUpdate when the reported number was lowered to PATCHSUCCESS or raised to
	 * initialPatchNumber; getPatchList then keeps only entries above localPatchNumber.
	 */
	static boolean adjustLocalPatchNumber = false;
	static int localPatchNumber = -1;
	/**
	 * Passed to RuntimeUtil.getAvailableSpace after failures; "internal" also makes localPatchInit
	 * remove the old external copy once.
	 */
	static String storageType = "external";
	static boolean assetsListFlag = false;	
    
    /**
     * Last parsed checkInAppUpdate reply: element 0 is the header with engineStatus and engineURL,
     * element 1 the body with count, patchFiles and refreshFiles. It stays null until a non-empty
     * reply arrives, and localPatchEngine uses null to pick the bundled zip on its own.
     */
    static JSONArray checkInAppUdate = null;
    
    /**
     * Prefixes under fullpath whose files getLocalList leaves out of its hash map; the match is a
     * substring test on the absolute path.
     */
    static String[] assetsList = { "/renvanix", 
    							   "/plugins", 
    							   "/cordova.js", 
    							   "/cordova_plugins.js", 
    							   "/hybridConfig",
    							   "/hybridMessage",
    							   "/hybridNotice",
    							   "/iau.js",
    							   "/misc.js",
    							   "/selectServer.html" };
    
    	/**
    	 * Copies the JavaScript argument array into static fields by fixed index: 0 server URL, 1
    	 * app id, 2 working directory, 3 full path, 7 to 10 backup folder, engine folder, DTR and
    	 * sdPath. The optional slots 11, 12, 13, 15, 17, 18 and 20 each fall back to a default
    	 * when missing or not a string. A JSONException from a required slot is logged and
    	 * swallowed, keeping the fields already set; other exceptions are rethrown.
    	 */
    	public static void setConfig(org.json.JSONArray obj) throws Exception {
	 		Log.d(TAG, "init start");		
			try {
				SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA);
				dTime = sdfNow.format(new Date());
				Log.d(TAG, "[init] dTime[" + dTime + "]");
				
				serverURL = (String)obj.get(0);
				appid = (String)obj.get(1);
				workingDirectory = (String)obj.get(2);
				fullpath = (String)obj.get(3);
				backupDirectory = (String)obj.get(7);
				wqDirectory = (String)obj.get(8);
				DTR 			= (String)obj.get(9);		
				sdPath 			= (String)obj.get(10);	
				try {
					resourceURL = (String)obj.get(11);
				} catch (Exception e) {
					resourceURL = "";
				}	
				try {
					refreshURL = (String)obj.get(12);
				} catch (Exception e) {
					refreshURL = "";
				}	
				try {
					securityURL = (String)obj.get(13);
				} catch (Exception e) {
					securityURL = "";
				}	
				try {
					customResourceURL = (String)obj.get(15);
				} catch (Exception e) {
					customResourceURL = "";
				}	
				// A missing or unparsable slot 17 keeps the previous value, and a resulting 0 is
				// raised to 1 on the next line.
				try {
					iauRetryCount = Integer.parseInt((String)obj.get(17));
				} catch (Exception e) {
					
				}
				if ( iauRetryCount == 0 ) iauRetryCount = 1;	
				try {
					// An unparsable slot 18 means 0, so only an explicit "-1" turns off the
					// initial-number rule in checkInAppUpdate.
					initialPatchNumber = Integer.parseInt((String)obj.get(18));
				} catch (Exception e) {
					initialPatchNumber = 0;
				}	
				try {
					storageType = (String)obj.get(20);
				} catch (Exception e) {
					storageType = "external";
				}	

			} catch (JSONException e) {
				Log.w(TAG, "JSON Exception.",e);
			} catch (Exception e) {
				Log.w(TAG, "Unexpected Exception.",e);
				throw e;
			}
			Log.d(TAG, "init end");
    	}
    	    	
		/**
		 * Posts appid, method "ping" and the timestamp, and returns true only when the reply
		 * object's status is "OK". A null or empty body gives false without parsing, while
		 * transport, status and parse errors are rethrown.
		 */
		public static boolean ping() throws Exception { 

			String resStr = null;
			byte[] resByte = null; 
			Log.d(TAG, "ping start");		
			String status = "N/A";
			try {
					JSONObject obj = new JSONObject();
					obj.put("appid", 	appid);
					obj.put("method", 	"ping");
					obj.put("timestamp", 	dTime);
					
					String jsonStr = obj.toJSONString();
					Log.d(TAG, "[ping] reqJSON[" + jsonStr+"]");
					
					resByte =  conn(jsonStr.getBytes(),wqURL);
					if (resByte == null) {
						Log.i(TAG, "[ping] return null.");
						return false;  
					} else if (resByte.length == 0) {
						Log.i(TAG, "[ping] return empty.");
						return false;
					}
					resStr = new String(resByte);
					Log.d(TAG, "[ping] resStr[" + resStr +"]");		
					
					JSONObject header = (JSONObject)JSONValue.parse(resStr);
					status = (String)header.get("status");
					Log.d(TAG, "[ping] status[" + status +"]");
			} catch(Exception e) {
				Log.w(TAG, "[ping] Exception.",e);
				throw e;
			}
			if("OK".equals(status)) { 
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Unlike the other calls, it first reloads serverURL and the app id from slots 0 and 1 of
		 * ConfigManager's hybrid config array. It then posts checkNativeUpdatePolicy and returns
		 * the raw reply text, or null when the reply is empty.
		 */
		public static String getNativeUpdate() throws Exception { 
			String resStr = null;
			byte[] resByte = null; 
			Log.d(TAG, "getNativeUpdate");
			
			try {
				JSONObject obj = new JSONObject();
				ConfigManager manager = ConfigManager.getInstance();
				org.json.JSONArray cobj = manager.getHybridConfigArray();
				String id = (String)cobj.get(1);
				// This overwrites the shared serverURL, so every later conn call targets this
				// value too.
				serverURL = (String)cobj.get(0);
				obj.put("appid", 	id);
				obj.put("method", 	"checkNativeUpdatePolicy");
				
				String jsonStr = obj.toJSONString();
				Log.d(TAG, "[getNativeUpdate] reqJSON[" + jsonStr+"]");
				
				resByte =  conn(jsonStr.getBytes(),wqURL);
				if (resByte == null) {
					Log.i(TAG, "[getNativeUpdate] return null.");
					return null;  
				} else if (resByte.length == 0) {
					Log.i(TAG, "[getNativeUpdate] return null.");
					return null;
				}
				resStr = new String(resByte);
				Log.d(TAG, "[getNativeUpdate] resStr[" + resStr +"]");		
			} catch(Exception e) {
				Log.w(TAG, "[getNativeUpdate] Exception.",e);
				throw e;
			}
			return resStr;
		}
				
		/**
		 * Sends the local META-INF/VERSION as appVersion and returns element 1 of the JSON array
		 * reply. Any failure is swallowed, including an empty reply, a non-array body or a null
		 * element. In each such case a default object with patchInit "none" and an empty timestamp
		 * is returned, so the result is never null.
		 */
		public static JSONObject checkInAppUpdateClean(CordovaInterface cordova) throws Exception { 
			JSONObject ret = null;
			try {
				String appVersion =  RuntimeUtil.readFile(fullpath + "/META-INF/VERSION");

				JSONObject obj = new JSONObject();
				obj.put("appid", 	appid);
				obj.put("method", 	"checkInAppUpdateClean");
				obj.put("appVersion", appVersion);
				String jsonStr = obj.toJSONString();

				byte[] resByte =  conn(jsonStr.getBytes(),wqURL);
				if (resByte != null && resByte.length > 0) {
					String resStr = new String(resByte);
					JSONArray jArr = (JSONArray)JSONValue.parse(resStr);
					ret = (JSONObject)jArr.get(1);
				}
			} catch (Exception e) {
				Log.w(TAG, "[checkInAppUpdateClean] response exception", e);
				ret = null;
			}
			if ( ret == null) {
				ret = (JSONObject) JSONValue.parse("{\"patchInit\":\"none\",\"timestamp\":\"\"}");
			}
			return ret;
		}

		/**
		 * Builds the main update query and caches the parsed reply for compareEngine, getPatchList
		 * and localPatchEngine. The patch number sent is the PATCHINFO value, capped at
		 * PATCHSUCCESS and then raised to initialPatchNumber. Example: PATCHINFO 7, PATCHSUCCESS 5
		 * and initial 6 give 5 and then 6, with adjustLocalPatchNumber true.
		 */
		public static JSONArray checkInAppUpdate(CordovaInterface cordova) throws Exception { 
			JSONArray ret = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("appid", appid);
				obj.put("method", "checkInAppUpdate");
				
				// Get Engine Version
				String engineSuccessStr = RuntimeUtil.readFile(fullpath + "/META-INF/ENGINESUCCESS");
				String localEngineVersion = RuntimeUtil.readFile(fullpath + wqDirectory + "/VERSION");	
				// ENGINESUCCESS is written only as the last step of an engine install, so a
				// missing marker or one that differs from the engine VERSION sends an empty
				// engineVersion.
				if (engineSuccessStr == null || engineSuccessStr.length() <= 0 || !engineSuccessStr.equals(localEngineVersion)) {
					localEngineVersion = "";
				}
				obj.put("engineVersion", localEngineVersion);
				int patchSuccessNumber = 0;
				// A missing or unparsable PATCHSUCCESS counts as 0, which caps any positive local
				// patch number at 0.
				try { 
					patchSuccessNumber = Integer.parseInt(RuntimeUtil.readFile(fullpath + "/META-INF/PATCHSUCCESS")); 
				} catch(Exception e) {
					
				}
				adjustLocalPatchNumber = false;
				// getLocalPatchNumber yields "-1" when PATCHINFO is missing or empty; a
				// non-numeric first line makes parseInt throw, and that exception is rethrown
				// below.
				localPatchNumber = Integer.parseInt( getLocalPatchNumber() );
				if ( localPatchNumber > patchSuccessNumber ) {
					localPatchNumber = patchSuccessNumber;
					adjustLocalPatchNumber = true;
					Log.d(TAG, "Previous Patch does not complet!!!");
				}
				
				// A value of -1 turns this off, and a value at or below the current number changes
				// nothing.
				if ( initialPatchNumber != -1 && initialPatchNumber > localPatchNumber ) {
					localPatchNumber = initialPatchNumber;
					adjustLocalPatchNumber = true;
					Log.d(TAG, "Set initialPatchNumber : " + localPatchNumber);
				}

				obj.put("patchNumber", String.valueOf( localPatchNumber ) );
				obj.put("timestamp", dTime);
				obj.put("hybridVersion", "5");
				// renvanix hybrid version
				String renvanixRuntimeVersionStr = "";
				String renvanixIAUVersionStr = "";
				String renvanixMISCVersionStr = "";
				// The version resources are optional: a failed lookup keeps the strings already
				// read and leaves the rest empty.
				try {
					renvanixRuntimeVersionStr = AndroidUtil.getResourceString(cordova.getActivity(), "string", "renvanix_runtime_version");
					renvanixIAUVersionStr = AndroidUtil.getResourceString(cordova.getActivity(), "string", "renvanix_iau_version");
					renvanixMISCVersionStr = AndroidUtil.getResourceString(cordova.getActivity(), "string", "renvanix_misc_version");
				} catch ( Exception e ) {
				}
				Log.d(TAG, "[checkInAppUpdate] renvanix hybrid version summury runtime : " + renvanixRuntimeVersionStr
						+ ", iau : " + renvanixIAUVersionStr + ", misc : " + renvanixMISCVersionStr );

				String jsonStr = obj.toJSONString();
				Log.d(TAG, "[checkInAppUpdate] reqJSON[" + jsonStr+"]");
				// The three component versions travel in the query string of the wq path, not in
				// the JSON body.
				String runtimeVersionStr = "?runtime=" + renvanixRuntimeVersionStr + "&iau=" + renvanixIAUVersionStr + "&misc=" + renvanixMISCVersionStr;

				byte[] resByte =  conn(jsonStr.getBytes(),wqURL+runtimeVersionStr);
				// An empty reply returns null and leaves the earlier cached reply in place.
				if (resByte != null && resByte.length > 0) {
					String resStr = new String(resByte);
					Log.d(TAG, "[checkInAppUpdate] resStr[" + resStr +"]");
					JSONArray jArr = (JSONArray)JSONValue.parse(resStr);
					ret = jArr;
					checkInAppUdate = ret;
				}
			} catch(Exception e) {
				Log.w(TAG, "[checkInAppUpdate] Exception.",e);
				throw e;
			}
			return ret;
		}
    	
		/**
		 * Splits the cached header into a hashtable. The header is always included, and compare is
		 * "true" unless engineStatus is exactly "same", so a missing status also counts as
		 * different. "NO" throws after compare is set, so callers see the exception rather than
		 * the flag. A reply cached by checkInAppUpdate is required.
		 */
		public static Hashtable<String, Serializable> compareEngine(String mode) throws Exception { 
			Hashtable<String, Serializable> retHash = new Hashtable<String, Serializable>();
			Log.d(TAG, "[compareEngine] Start");
			try {
				JSONObject header = (JSONObject)checkInAppUdate.get(0);
				Log.d(TAG, "[getEngineUpdate] resStr[" + header.toJSONString() +"]");		
				
				retHash.put("header", header);
				String status = (String)header.get("engineStatus");
				if("same".equals(status)) {
					Log.d(TAG, "[getEngineUpdate] Status is '" + status + "'. Return");					
				} else {
					retHash.put("compare", "true");
				}
				if("NO".equals(status)) {
					throw new Exception("Engine is not available");
				}
			} catch(Exception e) {
				throw e;
			}
			return retHash;
		}
		
		/**
		 * When compareEngine reports a difference, it installs a new engine into
		 * fullpath+wqDirectory. The zip named by engineURL is streamed and extracted, four script
		 * bundles are fetched with gzip allowed from the same host, and the bundled renvanix.html
		 * and config.xml are re-synced. A failed mkdir returns quietly without touching
		 * ENGINESUCCESS.
		 */
		public static void getEngineUpdate(CordovaInterface cordova, String mode, String progressFunction, String PROGRESS_FILE_DOWN) throws Exception { 
			Log.d(TAG, "[getEngineUpdate] Start");
			String dirName = fullpath + wqDirectory;
			try {
				
				Hashtable<String, Serializable> compareHash = compareEngine(mode);
				if("true".equals(compareHash.get("compare"))) { //엔진을 받아야 하는 경우
					
					File dir = new File(dirName);
					if(!dir.exists()) {
						Log.d(TAG, "[getEngineUpdate] directory[" + dirName + "] not exist. create new one.");
						try {
							// mkdir creates only the last level, so fullpath must already exist.
							if(!dir.mkdir()) {
								Log.d(TAG, "[getEngineUpdate] directory[" + dirName + "] create failed. Return.");
								return;
							}
						}catch(Exception ee) {
							Log.w(TAG, "[getEngineUpdate] directory[" + dirName + "] create Exception. Return.", ee);
							throw ee;
						}
					}
					
					String engineURL = (String)((JSONObject)compareHash.get("header")).get("engineURL");
					String engineHostURL = engineURL.substring(0, engineURL.lastIndexOf("/"));
					String engineFileName = engineURL.substring(engineURL.lastIndexOf("/")+1);
					//엔진 폴더가 준비된 후 CUSTOM 파일을 비운다.
					RuntimeUtil.writeFile(fullpath+"/META-INF/CUSTOM", "");
					Log.d(TAG, "[getEngineUpdate] Start download and unzip");
					commonUnzip(engineHostURL, engineFileName, dirName, "engine");
					Log.d(TAG, "[getEngineUpdate] End download and unzip");
					// Each bundle URL asks for compression=always and download is told to send
					// Accept-Encoding, so a gzip reply is inflated before it is written.
					if(!download(cordova, RuntimeUtil.appendingPathComponent(dirName, "HybridPluginAll_1.js"), engineHostURL + "/javascriptHybrid.wq?q=1&v=1&compression=always", "", progressFunction, PROGRESS_FILE_DOWN, true)) return;
					if(!download(cordova, RuntimeUtil.appendingPathComponent(dirName, "HybridPluginAll_2.js"), engineHostURL + "/javascriptHybrid.wq?q=2&v=1&compression=always", "", progressFunction, PROGRESS_FILE_DOWN, true)) return;
					if(!download(cordova, RuntimeUtil.appendingPathComponent(dirName, "HybridPluginAll_3.js"), engineHostURL + "/javascriptHybrid.wq?q=3&v=1&compression=always", "", progressFunction, PROGRESS_FILE_DOWN, true)) return;
					if(!download(cordova, RuntimeUtil.appendingPathComponent(dirName, "HybridPluginOthers.js"), engineHostURL + "/javascriptHybridOthers.wq?v=1&compression=always", "", progressFunction, PROGRESS_FILE_DOWN, true)) return;
					
					copyUserConfigFile(cordova, "/renvanix/renvanix.html");
					copyUserConfigFile(cordova, "/renvanix/config.xml");
					// Written last, so an exception in any earlier step leaves ENGINESUCCESS stale
					// and the next checkInAppUpdate sends an empty engine version.
					RuntimeUtil.writeFile(fullpath+"/META-INF/ENGINESUCCESS", RuntimeUtil.readFile(fullpath+wqDirectory+"/VERSION"));
				}
			} catch(Exception e) {
				Log.w(TAG, "[getEngineUpdate] Exception.", e);
				throw e;
			}
		}

	/**
	 * Download without requesting gzip; patch uses it outside checkUpdate mode and
	 * checkRefreshUpdate uses it for changed files.
	 */
	public static boolean download(CordovaInterface cordova,  String localPath, String remoteURL, String fileName, String progressFunction, String PROGRESS_FILE_DOWN) throws Exception {
		return download( cordova,  localPath,  remoteURL,  fileName,  progressFunction,  PROGRESS_FILE_DOWN, false);		
	}
		
	/**
	 * Fetches remoteURL joined with fileName into localPath joined with fileName, retrying up to
	 * iauRetryCount times. A gzip Content-Encoding wraps the body in GZIPInputStream before it is
	 * copied to disk. On failure with zero free space it throws "ENOSPC" at once; otherwise the
	 * last attempt's exception propagates. Returns true on success.
	 */
	public static boolean download(CordovaInterface cordova,  String localPath, String remoteURL, String fileName, String progressFunction, 
									String PROGRESS_FILE_DOWN, boolean gzip) throws Exception {		
		HttpResponse response = null;
		boolean compressedResponse = false;
		
		ConfigManager.getInstance();
		
		try {
			String filePath = RuntimeUtil.appendingPathComponent(localPath, fileName); 
			// Each segment of fileName is encoded on its own so slashes stay separators: "img/a
			// b.png" becomes "/img/a+b.png".
			String[] tFileName = fileName.split("/");
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<tFileName.length; i++) {
			    sb.append("/").append(URLEncoder.encode(tFileName[i]));
			}
			String fileURL = RuntimeUtil.appendingPathComponent(remoteURL, sb.toString());

			Log.d(TAG, "[download] filePath[" + filePath +"]");
			InputStream is = null;
			// A successful attempt reaches the break after its finally; a failed attempt that is
			// not the last one continues to the next.
			for(int i=0; i<iauRetryCount; i++) {
				try { 
					Log.d(TAG, "[download] Start Download[" + fileURL+"]");		
					HttpGet getRequest = new HttpGet(fileURL);
					if ( gzip ) {
						getRequest.addHeader("Accept-Encoding", "gzip, deflate"); 
					}
					getRequest.addHeader("Connection", "Keep-Alive");
					response =  ConfigManager.client.execute(getRequest);
					is = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if ( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip") ) {
						is = new GZIPInputStream(is);
						compressedResponse=true;
					}
					StreamUtil.copyFileUsingFileChannels(is, new File(filePath));
					Log.d(TAG, "[download] Downloading... contentEncoding [" + contentEncoding +"] File Create End");
				} catch(Exception e) {
					// Free space is checked only after a failure; zero turns any error into
					// "ENOSPC" without further retries, which callers such as patch match by
					// message.
					long space = RuntimeUtil.getAvailableSpace(storageType);
					if ( space == 0 ) {
						throw new Exception("ENOSPC");
					}
					if ( iauRetryCount == i+1 ) {
						throw e;
					} else {
						Log.i(TAG, "[download] Exception. " + e.getMessage());
						Log.d(TAG, "[download] Retry : " + (i+1));
						continue;
					}
				} finally { 
					try {
						if ( is != null ) is.close(); 
					} catch( Exception e ) {						
					}
					// Consuming the entity releases the shared client's kept-alive connection
					// before the next attempt or call.
					if (response != null) response.getEntity().consumeContent();
				}
				break;
			}
			return true;			
		} catch(Exception e) {
			Log.w(TAG, "[download] Exception. " + e.getMessage());
			throw e;
		} 
	}
     	
		// Patch 관련
		public static ArrayList<PatchFileInfo> getPatchList(String mode) throws Exception {
			// Builds PatchFileInfo entries from the cached reply body, using patchFiles for
			// "checkUpdate" and refreshFiles for "checkRefreshUpdate". The loop runs body.count
			// times rather than the list length, and any other mode leaves list null, so the first
			// get throws. Afterwards count holds the number of entries kept.
			Log.d(TAG, "[getPatchList] Start");
			ArrayList<PatchFileInfo> fileList = new ArrayList<PatchFileInfo>();
			PatchFileInfo info = null;
			try {
									
				JSONArray jarray = checkInAppUdate;
				JSONObject body = (JSONObject)jarray.get(1); 
				JSONArray list = null;
				if (mode.equals("checkUpdate")) {
					list = (JSONArray)body.get("patchFiles");
				} else if (mode.equals("checkRefreshUpdate")) {
					list = (JSONArray)body.get("refreshFiles");
				}
				count = Integer.parseInt(body.get("count").toString());
				Log.d(TAG, "[getPatchList] count[" + count +"]");
				int tmpCount = count;
				JSONObject listBody = null;
				for(int i=0; i<count; i++) {
					listBody = (JSONObject)list.get(i);
					info = new PatchFileInfo();
					
					info.path = listBody.get("path").toString();
					info.size = listBody.get("size").toString();
					info.fileName = info.path.substring(info.path.lastIndexOf("/")+1);
					info.timestamp = listBody.get("timestamp").toString();
					// basephase is optional; a missing value makes toString throw and becomes "",
					// and patchGo treats only "true" as the start of a phase.
					try {
						info.basephase = listBody.get("basephase").toString();
					} catch (Exception e) {
						info.basephase = "";
					}
					Log.d(TAG, "[getPatchList] info.path[" + info.path +"]");
					Log.d(TAG, "[getPatchList] info.fileName[" + info.fileName +"]");
					
					
					//refresh에만 해당되는 부분
					if (mode.equals("checkRefreshUpdate")) {
						info.savepath = listBody.get("savepath").toString();
						Log.d(TAG, "[getPatchList] info.savepath[" + info.savepath +"]");						
					//patch에만 해당되는 부분
					} else {
					    // Patch entries without a version default to "1.0".
					    if(listBody.get("version") == null) {
						info.version = "1.0";
					    }else {
						info.version = listBody.get("version").toString();
					    }
					}
					
					// When the reported number was adjusted, entries at or below localPatchNumber
					// are dropped. Example: with localPatchNumber 5, patchnumbers 4, 5, 6 and 7
					// keep only 6 and 7, and count ends at 2. A patchnumber field is then required
					// on every entry.
					if ( adjustLocalPatchNumber ) {
						int patchnumber = Integer.parseInt( listBody.get("patchnumber").toString() );
						if ( patchnumber > localPatchNumber ) {
							fileList.add(info);
						} else {
							tmpCount--;
							continue;
						}
					} else {
						fileList.add(info);
					}
					
					info = null;
				}
				count = tmpCount;
			} catch(Exception e) {
				Log.w(TAG, "[getPatchList] Exception.",e);
				throw e;
			}
			return fileList;
		}		
		
		//downloadInfo하나에 대한 다운로드를 담당함
		@SuppressWarnings({ "resource", "unused" })
		public static boolean patch(CordovaInterface cordova, PatchFileInfo info, String mode, int num, String progressFunction, String PROGRESS_FILE_DOWN) throws Exception{
			// Applies one PatchFileInfo and returns true only when the cumulative archive was
			// applied, which lets patchGo skip ahead. In "checkUpdate" mode it first tries the
			// cumulative archive, whose name has its last four characters replaced by "L.zip"
			// (12.zip becomes 12L.zip). If that fails for any reason but "ENOSPC", it falls back
			// to the single archive. It then removes files listed in META-INF/DELETE.MF and
			// records PATCHSUCCESS; other modes download the file into fullpath+savepath.
			boolean cumulative = false;
			
			String fileUrl;
			String dirName;
			String fileName;
			BufferedReader in = null;
			try {
				Log.d(TAG, "[patch] Start");
				// fileUrl is info.path up to its last slash, the directory the archive names are
				// joined to.
				fileUrl = info.path.substring(0, info.path.lastIndexOf("/"));//URL;
				dirName = fullpath;
				if (mode.equals("checkRefreshUpdate")) {
					dirName = fullpath + info.savepath;
				}
				
				fileName = info.fileName;
				
		        File dir = new File(dirName);
		        if(!dir.exists()) {
		        	Log.d(TAG, "[patch] dirName[" + dirName +"]");//dirName
		        	dir.mkdirs();
		        }
				Log.d(TAG, "[patch] PATH[" + dirName + "/" + fileName +"]"); //URL/File name
				if (mode.equals("checkUpdate")) {
					Log.d(TAG, "[patch] Start download and unzip");
					try {
						String cumulativeFileName =  fileName.substring( 0,  fileName.length() - 4 ) + "L.zip";
						commonUnzip(fileUrl, cumulativeFileName, dirName, "application");	
						cumulative=true;
					} catch( Exception e ) {
						// ENOSPC 인경우는 그대로 유지한다.
						if("ENOSPC".equals(e.getMessage())){
							throw e;
						} else {
							try {
								cumulative=false;
								commonUnzip(fileUrl, fileName, dirName, "application");							
							} catch( Exception ee ) {
								throw ee;
							}
						}
					}
					Log.d(TAG, "[patch] End download and unzip");
					// DELETE.MF lines are "path,..." with only the first field used; empty names
					// are skipped and each path is removed relative to dirName.
					File file = new File(dirName + "/META-INF/" +"DELETE.MF");
					if(file.exists()) {
						//Delete file
						in = new BufferedReader(new FileReader(dirName + "/META-INF/" +"DELETE.MF"));
						String f = "";
						while ((f=in.readLine()) != null) {
							f = RuntimeUtil.toPlatform(f.split("\\,")[0]);
							
							if(!f.equals("")) {
								Log.d(TAG, "[patch] Delete ["+dirName+f+"]");
								RuntimeUtil.delete(RuntimeUtil.appendingPathComponent(dirName, f), null);
							}
				           }
					}
					// PATCHSUCCESS takes the PATCHINFO value as it stands after extraction, so the
					// next checkInAppUpdate can cap PATCHINFO at it.
					RuntimeUtil.writeFile(dirName + "/META-INF/" +"PATCHSUCCESS", getLocalPatchNumber());
				} else {
					// download returns true or throws, so this mode returns cumulative as false
					// only through the normal end.
					if ( !download(cordova, dirName, fileUrl, fileName, progressFunction, PROGRESS_FILE_DOWN) ) return cumulative;
				}
									
				Log.d(TAG, "[patch] End");
			  } catch(Exception e) {
				   Log.w(TAG, "[patch] Exception.",e);
				   throw e;
			  } finally{
				 try {
					 if (in != null) in.close(); 
				 }catch (Exception e) {
					 
				 }
			  }
			return cumulative;
		}

		/**
		 * Fetches the refresh list from serverURL+refreshURL and downloads each listed file whose
		 * server value differs from the local one. In "timestamp" mode the local value comes from
		 * REFRESH.MF, a flat "name:time," string, and a file is fetched only when the server time
		 * is larger. In any other mode the local value is the file's SHA1 and any mismatch
		 * triggers a fetch. Files that the security table excludes under refreshUpdateRule are
		 * skipped entirely.
		 */
		public static void checkRefreshUpdate(CordovaInterface cordova, String progressFunction, String PROGRESS_FILE_DOWN) throws Exception {
			Log.d(TAG, "[checkRefreshUpdate] Start");
			
			ConfigManager manager = ConfigManager.getInstance();
			ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
			BufferedReader br = null;
			try {
				String refreshUpdateType = manager.refreshUpdateType;
				
				// The appID query is always added, and timestamp mode adds type=timestamp so the
				// list carries times instead of hashes.
				String uri = RuntimeUtil.appendingPathComponent(serverURL, refreshURL)+"?appID="+appid;
				
				StringBuffer newRefresh = new StringBuffer();
				String refreshStr = "";
				
				if(refreshUpdateType.equals("timestamp")) {
					uri += "&type=timestamp";
					
					File mfFile = new File(fullpath + "/META-INF/REFRESH.MF");
					if(mfFile.exists()) {
						BufferedReader in = null;
						
						try {
							in = new BufferedReader(new FileReader(mfFile));
							refreshStr = StreamUtil.getString(in);
							
						} catch(Exception e) {
							refreshStr = "";
						} finally {
							if(in != null) in.close();
						}
						
					}
				}
				
				URL url = new URL(uri);
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				ucon.setRequestMethod("GET");
				ucon.setDoOutput(false);
				Log.d(TAG, "[checkRefreshUpdate] Connecting...");
				//connection making
				ucon.connect();
				br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
				String temp = "";
				String[] result = null;

				String path = "";
				
				String tmpURL = RuntimeUtil.appendingPathComponent(serverURL, resourceURL);
				if(resourceURL.length() > 0) {
					tmpURL += "?appID="+appid+"&resource=";
				}
				String fileName = "";
				while((temp = br.readLine()) != null) {
					if(!temp.equals("")) {
						result = temp.split("\\,");
						// Each list line needs at least two comma fields, because result[1] is
						// read unconditionally below.
						fileName = RuntimeUtil.toPlatform(result[0]);
						// With security on and a nonzero rule, files in the table are skipped:
						// under rule 1 always, under rule 2 only from Honeycomb on.
						if ( helper.securityPolicy && manager.refreshUpdateRule != 0 ) {
							boolean isTable = helper.isTable( fileName );
							if ( ( isTable && manager.refreshUpdateRule == 1 )
									|| ( isTable && manager.refreshUpdateRule == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
								continue;
							}
						}
						
						String localValue = "";
						String fileInfo = "";
						int startP = -1;						
						BufferedInputStream is = null;
						try {
							if(manager.refreshUpdateType.equals("timestamp")) {
								
								// Example: REFRESH.MF "/a.js:100,/b.js:200," and fileName "/b.js"
								// give fileInfo "/b.js:200" and localValue "200"; a name not found
								// gives "0", so any positive server time fetches it.
								startP = refreshStr.indexOf((fileName +":"));
								if(startP > -1) {
									int endP = refreshStr.indexOf(",", startP);
									fileInfo = refreshStr.substring(startP, endP);
									String[] tempInfo = refreshStr.substring(startP, endP).split(":");
									if(tempInfo.length > 1) {
										localValue = tempInfo[1];
									}
								} else {
									localValue = "0";
								}
							} else {
								// An unreadable or missing local file makes the catch below leave
								// localValue empty, which never equals a server hash, so the file
								// is fetched.
								File sourcelocation = new File(RuntimeUtil.appendingPathComponent(fullpath, fileName));
								is = new BufferedInputStream(new FileInputStream(sourcelocation), bufferSize);
								localValue = getHashCode(is, "SHA1");
							}
						} catch(Exception e) {
						} finally {
							if(is != null) is.close();
						}
						
						Log.d(TAG, "[checkRefreshUpdate] filePath result[0][" + fileName + "] Server Value [" + result[1] +"] Local Value [" + localValue +"]");
						
						boolean check = true;
						if(refreshUpdateType.equals("timestamp")) {
							// Example: server 300 and local 200 fetches the file; a local value of
							// 300 or more skips it.
							long servertime = Long.parseLong(result[1]);
							long localtime = Long.parseLong(localValue);
							
							if(localtime >= servertime) {
								check = false;
							}
						} else {
							if(result[1].equals(localValue)) {
								check = false;
							}
						}
						
						if ( check ) {
							// path becomes the parent directory of fullpath+fileName, created so
							// download can write into it.
							path = fullpath + fileName;
							path = path.substring(0, path.lastIndexOf(File.separator));
							
							File dir = new File(path);
							if(!dir.exists()) {
								Log.d(TAG, "[checkRefreshUpdate] Make directory");
								dir.mkdirs();
							}
							// The file name is appended to tmpURL, which already ends with
							// "resource=" when resourceURL is set, and the file is written under
							// fullpath.
							if ( !download(cordova, fullpath, tmpURL, fileName, progressFunction, PROGRESS_FILE_DOWN) ) return;
						}
						// The stored entry takes the server value whether or not a download was
						// needed: known names are replaced in place, new ones collected in
						// newRefresh.
						if(manager.refreshUpdateType.equals("timestamp")) {
							if(startP > -1) {
								refreshStr = refreshStr.replace(fileInfo, fileName+":"+result[1]);
							} else {
								newRefresh.append(fileName + ":" + result[1] + ",");
							}
						}

					}
				}

				// New entries come first, followed by the updated old string, and the whole of
				// REFRESH.MF is rewritten.
				if(manager.refreshUpdateType.equals("timestamp")) {
					//기존의 내용을 뒤에 붙여주자
					newRefresh.append(refreshStr);
					
					//그 후에 REFRESH.MF에 기록한다
					StreamUtil.copyFileUsingFileChannels(newRefresh.toString().getBytes(), new File(fullpath + "/META-INF/REFRESH.MF"));
				}
			} catch (Exception e) {
				Log.w(TAG, "[checkRefreshUpdate] Exception.", e);
				throw e;
			} finally {
				try {
					if (br != null) br.close();
				} catch( Exception e ) {
					
				}
			}

		}
		
		/**
		 * When directResourcePolicy is "once", it revalidates each file listed in
		 * META-INF/RESOURCE.MF, one "path,etag" per line. Each file is posted with If-None-Match
		 * set to the stored ETag and If-Modified-Since set to its modification time as a GMT HTTP
		 * date. A 200 whose ETag differs overwrites the local file, while a 304 or a matching ETag
		 * keeps it. RESOURCE.MF is then rewritten with the ETag each reply carried, or empty.
		 */
		@SuppressWarnings("resource")
		public static void checkDirectResource(CordovaInterface cordova) throws Exception {
			Log.d(TAG, "[checkDirectResource] Start");
			ConfigManager manager = ConfigManager.getInstance();
			BufferedReader br = null;
			try {
				if ( !manager.directResourcePolicy.equals( "once" ) ) { 
					Log.d(TAG, "[checkDirectResource] Pass checkDirectResource [directResourcePolicy] = " + manager.directResourcePolicy );
					return;
				}
				String srcURL = serverURL;
				
				File localFile = null;
	
				File local = new File(fullpath+"/META-INF/RESOURCE.MF");
				if (!local.exists() ) {
					Log.d(TAG, "[checkDirectResource] /META-INF/RESOURCE.MF File Not Exists" );
					return;
				}
	
				br = new BufferedReader(new FileReader(local));
				String temp = "";
				String[] result = null;
	
				SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US ); 
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
       
	            String fileName = "";
	            String localEtag = "";
	            String localDate = "";
	            StringBuffer updateResult = new StringBuffer();
	            while ((temp = br.readLine()) != null) {
	               if(!temp.equals("")) {
	                  result = temp.split("\\,");
	                  fileName = RuntimeUtil.toPlatform( result[0] );
	                  if ( result.length > 1 ) {
	                	  localEtag = result[1]; 
	                  } else {
	                	  localEtag = "";
	                  }
	                  localFile = new File( fullpath+ fileName );
	                  // lastModified of a missing file is 0, which formats as the epoch, so the
	                  // server sees the file as older than any copy it holds.
	                  localDate = format.format ( localFile.lastModified() );
	                  
	    				String requestUrl = "";
	    				// Without securityResourceURL the file path is appended to serverURL; with
	    				// it every request goes to that one URL and the path travels as the form
	    				// field resource.
	    				if ( manager.securityResourceURL.equals("")) {
	    					requestUrl = srcURL+fileName;
	    				} else {
	    					requestUrl = srcURL + manager.securityResourceURL ;
	    				}
	    				Log.d(TAG, "[checkDirectResource] requestUrl = " + requestUrl );
	    				

					HttpPost postRequest = new HttpPost(requestUrl);
					
					if ( !manager.securityResourceURL.equals("")) {
						 List<NameValuePair> params = new ArrayList<NameValuePair>();
                         params.add( new BasicNameValuePair( "appID", appid )   );
                         params.add( new BasicNameValuePair( "resource", fileName )   ); 
                         UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");   
						postRequest.setEntity(ent);
					} 
					postRequest.addHeader("Connection", "Keep-Alive");
	    			postRequest.addHeader("If-None-Match", localEtag);
	    			postRequest.addHeader("If-Modified-Since", localDate );
         				
	    				int resCode = 0;
	    				HttpResponse response = null;
	    				String serverTag = "";
	    				String serverDate = "";
	    				try {
	    					response =  ConfigManager.client.execute(postRequest);
	    					resCode = response.getStatusLine().getStatusCode();
	    					Header etagHeader = response.getFirstHeader("ETag");
	    					Header dateHeader = response.getFirstHeader("Last-Modified");
	    					if ( etagHeader != null ) serverTag = etagHeader.getValue();
	    					if ( dateHeader != null ) serverDate = dateHeader.getValue();
	    					if (resCode == HttpStatus.SC_NOT_MODIFIED || ( !serverTag.equals("") && serverTag.equals( localEtag) ) ) {
	    						Log.d(TAG, "[checkDirectResource] checkResourceTime[valid] ["+fileName+"] client ["+localEtag + " " + localDate + "] server ["+serverTag + " " + serverDate+"]");
	                    } else if (resCode == HttpStatus.SC_OK) {
	                       Log.d(TAG, "[checkDirectResource] checkResourceTime[modify] ["+fileName+"] client ["+localEtag + " " + localDate + "] server ["+serverTag + " " + serverDate+"]");
	       				 StreamUtil.copyFileUsingFileChannels(response.getEntity().getContent(), localFile);
	                    }
	    					// Recorded for every reply status, so a reply without an ETag stores
	    					// an empty tag for that file.
	    					updateResult.append( fileName + "," + serverTag + "\n" ) ;
	    				}finally {
	    					if (response != null)
	    						if ( response.getEntity() != null ) response.getEntity().consumeContent();
	    				}
	             
				  }
			   }
			   RuntimeUtil.writeFile( fullpath+"/META-INF/RESOURCE.MF", updateResult.toString() );
			
			} catch (Exception e) {
				Log.w(TAG, "[checkDirectResource] Exception.",e);
				throw e;
			} finally {
				try {
					if (br != null) br.close();
				} catch( Exception e ) {
					
				}
			}
		}
		
		/**
		 * Asks the server for a recovery archive matching the current patch number and extracts it
		 * over fullpath under the application rule. An empty reply or a header without recoveryURL
		 * ends in an exception that is logged and rethrown.
		 */
		public static void getAppRecovery() throws Exception { 
			Log.d(TAG, "[getAppRecovery] Start");
			JSONObject obj = new JSONObject();
			obj.put("appid", 	 appid);
			obj.put("method", 	 "getApplicationRecoveryFile");
			obj.put("timestamp",	 dTime);
			obj.put("patchNumber", getLocalPatchNumber());
			String resStr = null;
			byte[] resByte = null; 
			
			try {
				resByte =  conn(obj.toJSONString().getBytes(),wqURL);
				resStr = new String(resByte);
				
				JSONObject header = (JSONObject)JSONValue.parse(resStr);
				
				String recoveryURL = (String)header.get("recoveryURL");
				String recoveryHostURL = recoveryURL.substring(0, recoveryURL.lastIndexOf("/"));
				String fileName = recoveryURL.substring(recoveryURL.lastIndexOf("/")+1);
				Log.d(TAG, "[getAppRecovery] Start download and unzip");
				commonUnzip(recoveryHostURL, fileName, fullpath, "application");
				Log.d(TAG, "[getAppRecovery] End download and unzip");
			} catch(Exception e) {
				Log.w(TAG, "[getAppRecovery] Exception.", e);
				throw e;
			}
		}
		
		/**
		 * Applies the checkUpdate list in order. When patch reports a cumulative archive, the
		 * entries after it are skipped up to the next one whose basephase is "true". Example: five
		 * entries with basephase "", "", "true", "", "" and a cumulative hit at index 0 set j to 2
		 * and i to 1, so the loop resumes at index 2.
		 */
		public static void patchGo(CordovaInterface cordova, String progressFunction, String PROGRESS_FILE_DOWN) throws Exception { 
			Log.d(TAG, "[patchGo] Start");
			
			try {
				ArrayList<PatchFileInfo> fileList =	getPatchList("checkUpdate");
				for (int i=0; i<count; i++) { 
					if ( patch(cordova, fileList.get(i), "checkUpdate", i, progressFunction, PROGRESS_FILE_DOWN) ){
						int j = i+1;
						for ( ;j<count; j++ ) {
							PatchFileInfo info = fileList.get(j);
							if ( info.basephase.equals( "true" ) ) break;
						}
						i = j - 1;
					}
				}
			} catch(Exception e) {
				Log.w(TAG, "[patchGo] Exception.",e);
				throw e;
			}
		}
								
 
	/**
	 * Posts the bytes as a UTF-8 string with Content-Type text/xml to serverURL joined with wq,
	 * and returns the whole body. A null request goes out as an empty body.
	 */
	public static byte[] conn(byte[] reqByte, String wq) throws Exception { 
		Log.d(TAG, "[conn] Start");
		byte[] ret = null;
		InputStream is = null;
		
		int resCode = 0;
		HttpResponse response = null;
		
		ConfigManager.getInstance();
		
		try {
			Log.d(TAG, "[conn] servletURL[" + serverURL +"]");
			HttpPost postRequest = new HttpPost(RuntimeUtil.appendingPathComponent(serverURL, wq));
			String reqString = "";
			if ( reqByte != null ) {
				reqString = new String(reqByte);
			}
			StringEntity entity = new StringEntity(reqString, "UTF-8");  
			postRequest.setEntity(entity);
			
			postRequest.addHeader("Content-Type", "text/xml");
			postRequest.addHeader("Connection", "Keep-Alive");
			
			response =  ConfigManager.client.execute(postRequest);
			resCode = response.getStatusLine().getStatusCode();
     		
			// Any status other than 200 throws an exception without a message, so callers only
			// ever receive bodies of successful replies.
			if (resCode!=HttpStatus.SC_OK) {
				throw new Exception();
			}
			is = response.getEntity().getContent(); 
			ret = StreamUtil.getBytes(is);
		} catch(Exception e) {
			Log.w(TAG, "[conn] Exception.", e);
			throw e;
		} finally { 
			 try {if (is != null) is.close();} catch (Exception e){}
			 if (response != null) response.getEntity().consumeContent();
		}
		return ret; 
	}
	
		/**
		 * Reads the stream to its end through ByteBuffer and returns null on any I/O error.
		 * Because read may return fewer bytes than asked, the same buffer is filled at offset
		 * totalRead and flushed only when full. Example: a 2500-byte stream appends 1024, 1024 and
		 * then 452 bytes at end of stream.
		 */
		public byte[] getBytes(InputStream in) {
			try {
				if ( ! (in instanceof BufferedInputStream )) in = new BufferedInputStream(in,bufferSize);			
				ByteBuffer bb = new ByteBuffer();
				int size = bufferSize;
				byte[] buf = new byte[size];
				int readSize = 0;
				int totalRead =0;
				while (true) {
					// 읽은 데이타를 buf에 담되.. totalRead위치에서부터 size-totalRead까지만큼 담는다.
					// Blocking I/O 특성상 요청한 bytes를 모두 읽지 않고 리턴할수 있다. 이를 보완하기 위해 아래로직이 필요
					readSize = in.read(buf,totalRead,size-totalRead);
					if (readSize==-1) {
						if ( totalRead > 0 ) bb.append(buf,totalRead);
						break;
					}
					totalRead += readSize;
					// size minus totalRead stays above zero, since totalRead is reset as soon as
					// it reaches size.
					if ( totalRead==size ) {
						// 버퍼가 꽉 찼으면 bytebuffer에 넣고.. totalRead를 초기화한다.
						bb.append(buf,totalRead);
						totalRead = 0;
					}
				}
				return bb.getBytes();
			}catch(Exception e) {
				Log.w(TAG, "[getBytes] Exception.",e);
				return null;
			}
		}

	/**
	 * Streams the zip at remoteURL/zip straight into unzip without saving it, using the same retry
	 * and "ENOSPC" rules as download; jobType selects the update rule unzip applies. A retry
	 * restarts from the first entry and overwrites what the failed attempt wrote.
	 */
	public static void commonUnzip(String remoteURL, String zip, String extractTo,  String jobType) throws Exception {
		HttpResponse response = null;
		
		ConfigManager.getInstance();
		
		try {
			String fileURL = RuntimeUtil.appendingPathComponent(remoteURL, zip);
			
			BufferedInputStream is = null;
			for(int i=0; i<iauRetryCount; i++) {
				try { 
					Log.d(TAG, "[unzip] Start Download[" + fileURL+"]");		
					HttpGet getRequest = new HttpGet(fileURL);
					getRequest.addHeader("Connection", "Keep-Alive");
					
					response =  ConfigManager.client.execute(getRequest);
					is =  new BufferedInputStream( response.getEntity().getContent(), bufferSize );
					unzip(is, extractTo, jobType);	
				} catch(Exception e) {
					// ENOUSPC in exception
					long space = RuntimeUtil.getAvailableSpace(storageType);
					if ( space == 0) {
						throw new Exception("ENOSPC");
					}
					if ( iauRetryCount == i+1 ) {
						throw e;
					} else {
						Log.i(TAG, "[unzip] Exception. " + e.getMessage());
						Log.d(TAG, "[unzip] Retry : " + (i+1));
						continue;
					}
				} finally { 
					try {
						if ( is != null ) is.close(); 
					} catch( Exception e ) {						
					}
					if (response != null) response.getEntity().consumeContent();
				}
				break;
			}

		} catch(Exception e) {
			Log.w(TAG, "[unzip] Exception. ",e);
			throw e;
		} 
	}
	
	/**
	 * Conditional variant that sends If-None-Match and returns the ETag to remember. A 304 returns
	 * etag unchanged, and a 200 without an ETag extracts and returns "". A 200 with a different
	 * ETag extracts and returns the new tag, while one equal to etag ignoring case skips
	 * extraction. Other statuses extract nothing, and extraction uses the "custom" rule.
	 */
	public static String CustomUnzip(String remoteURL, String zip, String extractTo,  String etag) throws Exception {
		HttpResponse response = null;
		String retStr = "";
		ConfigManager.getInstance();
		
		BufferedInputStream is = null;
		try {
			String fileURL = RuntimeUtil.appendingPathComponent(remoteURL, zip);
			for(int i=0; i<iauRetryCount; i++) {
				try { 
					Log.d(TAG, "[unzip] Start Download[" + fileURL+"]");		
					HttpGet getRequest = new HttpGet(fileURL);
					getRequest.addHeader("Connection", "Keep-Alive");
					getRequest.addHeader("If-None-Match", etag);
					
					response =  ConfigManager.client.execute(getRequest);
					int resCode = response.getStatusLine().getStatusCode();
					if (resCode == HttpStatus.SC_NOT_MODIFIED ) {
						retStr = etag;
					} else if (resCode == HttpStatus.SC_OK) { 
						Header resHeader = response.getFirstHeader("ETAG");
    					if ( resHeader == null ) {
   							Log.d(TAG, "[unzip] Downloading... ");
   							is = new BufferedInputStream(response.getEntity().getContent(), bufferSize);
   							unzip(is, extractTo, "custom"); 
   						} else {
   							retStr = resHeader.getValue();
   							if (!retStr.equalsIgnoreCase(etag)) {
   								Log.d(TAG, "[unzip] Downloading... ");
   								is = new BufferedInputStream(response.getEntity().getContent(), bufferSize);
   								unzip(is, extractTo, "custom");
   							} else {
   								retStr = etag;
   							}
   						}
   					} 
				} catch(Exception e) {
					// ENOUSPC in exception
					long space = RuntimeUtil.getAvailableSpace(storageType);
					if ( space == 0) {
						throw new Exception("ENOSPC");
					}
					if ( iauRetryCount == i+1 ) {
						throw e;
					} else {
						Log.i(TAG, "[unzip] Exception. " + e.getMessage());
						Log.d(TAG, "[unzip] Retry : " + (i+1));
						// This loop has no per-attempt finally, so the stream and entity are
						// released here before a retry; the outer finally releases the last
						// attempt's.
						try {
							if ( is != null ) is.close();
							if ( response != null && response.getEntity() != null ) response.getEntity().consumeContent();
						} catch( Exception ee ) {
						}
						continue;
					}
				}
				break;
			}

		} catch(Exception e) {
			Log.w(TAG, "[unzip] Exception. ",e);
			throw e;
		}  finally {
			try {
				if ( is != null ) is.close(); 
			} catch( Exception e ) {						
			}
			if ( response != null && response.getEntity() != null ) response.getEntity().consumeContent();
		}
		return retStr;
	}
	
	/**
	 * Extracts a zip stream entry by entry under extractTo. With securityPolicy on, jobType picks
	 * the rule: "local" uses localUpdateRule, "application" applicationUpdateRule and "custom"
	 * refreshUpdateRule. Any other type, such as "engine", gets 0 and extracts everything. An
	 * archive that yields no entries at all throws.
	 */
	public static void unzip(BufferedInputStream raw, String extractTo, String jobType) throws Exception {
		ZipInputStream is = null;
		ZipEntry entry = null;
		BufferedOutputStream out = null;
		int cnt = 0;
		boolean start = true;
		try {
			is = new ZipInputStream(raw);
			
			ConfigManager manager = ConfigManager.getInstance();
			ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
			
			while (  (entry = is.getNextEntry()) != null) {
				if (start) {
					start = false;
				}
				try {
					String entryPath =  RuntimeUtil.toPlatform( entry.getName() );
					int zipMode = 0;
					if ( helper.securityPolicy ) {
						if ( jobType.equals("local") ) {
							zipMode = manager.localUpdateRule;
						} else if ( jobType.equals("application") ) {
							zipMode = manager.applicationUpdateRule;
						} else if ( jobType.equals("custom") ) {
							zipMode = manager.refreshUpdateRule;
						}
					}
					if ( helper.securityPolicy && zipMode != 0 ) {
						String checkPath = entryPath;
						// Table lookups use a leading separator: "a/b.js" is checked as "/a/b.js".
						if ( ! entryPath.startsWith( File.separator ) ) {
							checkPath = File.separator + entryPath;							
						}
												
						boolean isTable = helper.isTable( checkPath );
						if ( ( isTable && zipMode == 1 ) 
								|| ( isTable && zipMode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
							continue;
						}
					}
					// entryFile throws for names that resolve outside extractTo, such as "../x",
					// which aborts the whole extraction.
					File file = entryFile(extractTo, entry.getName());
					if(entry.isDirectory()){
						if(!file.exists()){
							file.mkdirs();
						}
					} else {
						if( !file.getParentFile().exists() ){ 
							file.getParentFile().mkdirs();
						}
						out = new BufferedOutputStream(new FileOutputStream(file), bufferSize);
						byte[] buf = new byte[bufferSize];
						int read = 0;
						while(-1 != (read = is.read(buf))) out.write(buf, 0, read);
					}
					cnt++;
					// Progress is logged once every 100 processed entries.
					if ( cnt % 100 == 0 ) {
						Log.d(TAG, "[unzip] unzip [" + cnt + "] " + file.toString() );
					}
				} catch(Exception e) {
					throw e;
				} finally {
					 if (out != null) {
						 try {out.flush();} catch (Exception e){}
						 try {out.close();} catch (Exception e){}
					 }
				 }
			}
			// start is cleared by the first entry even when it is skipped, so only an entry-less
			// stream reaches this throw.
			if ( start )
				throw new Exception("ZIP File Download BUT ZipEntry Empty!!");
		} catch( Exception e ) {
			Log.w( TAG, "[unzip] Exception. ",e );
			throw e;
		}
	}
	
	/**
	 * Resolves the entry under extractTo and compares canonical paths: the result must equal the
	 * base or start with the base plus a separator. The separator suffix keeps a sibling such as
	 * /data/app2 from passing for base /data/app.
	 */
	private static File entryFile(String extractTo, String entryName) throws IOException {
		File base = new File(extractTo, "");
		File file = new File(extractTo, RuntimeUtil.toPlatform(entryName));
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("ZIP entry is outside of the target directory: " + entryName);
		}
		return file;
	}
	
	/**
	 * Extracts an already saved zip at extractTo/zip into extractTo, reporting progress through
	 * progressCallback, then deletes the archive and writes .nomedia. Errors are logged and not
	 * rethrown, and on failure the archive is not deleted.
	 */
	public void unzip(CordovaInterface cordova, String zip, String extractTo, String progressFunction, String PROGRESS_FILE_INSTALL) 
	{
		Log.d(TAG, "[unzip] Start");
		// This local shadows the static fullpath and names the archive file, not the content root.
		String fullpath = "";
		ZipFile archive = null;
		ZipEntry  entry = null;
		Enumeration<? extends ZipEntry> e;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			fullpath = RuntimeUtil.appendingPathComponent(extractTo, zip);

			Log.d(TAG, "[unzip] extractTo[" + extractTo +"]");
			Log.d(TAG, "[unzip] fullpath[" + fullpath +"]");
			
			archive = new ZipFile(fullpath);
			e = archive.entries();
			
			int zipSize = archive.size();
			double cnt = 0;
			double per = 0;
			double beforeCnt = 0; 
			long beforeTime = System.currentTimeMillis();
			
			while(e.hasMoreElements())
			{
				try {
					entry= e.nextElement();
					
					File file = entryFile(extractTo, entry.getName());
					if(entry.isDirectory()){
						if(!file.exists()){
							file.mkdirs();
						}
					} else {
						if( !file.getParentFile().exists() ){ 
							file.getParentFile().mkdirs();
						}
						
						in = new BufferedInputStream(archive.getInputStream(entry), bufferSize);
						out = new BufferedOutputStream(new FileOutputStream(file));
	
						byte[] buf = new byte[bufferSize];
						int read = 0;
						while(-1 != (read = in.read(buf))) out.write(buf, 0, read);
					}
					cnt++;
					
					// Progress fires when more than four seconds have passed and more than
					// perSize*23 entries were extracted since the last report. Example: 1000
					// entries give perSize 10, so 231 new entries are needed; below 100 entries
					// perSize is 0 and only the time counts. per is a 0-to-1 fraction.
					int perSize = zipSize / 100;
					long currentTime = System.currentTimeMillis();

					if (	 (currentTime - beforeTime) > 4000 &&
							 (cnt - beforeCnt > perSize * 23 )
						)  {
						per = (cnt / zipSize);
						Log.d(TAG, "[unzip] unzip " + cnt + "/" + zipSize +"("+per+"%)");
						progressCallback(cordova, progressFunction, per, zip, PROGRESS_FILE_INSTALL);
						beforeCnt = cnt;
						beforeTime = currentTime;
					}
					
				} catch(Exception ee) {
					throw ee;
				} finally {
					 if (out != null) {
						 try {out.flush();} catch (Exception ee){}
						 try {out.close();} catch (Exception ee){}
					 }
					 try {if (in != null) in.close();} catch (Exception ee){}
				}
			}

			//Delete at the Last
			RuntimeUtil.delete(fullpath, null);
			// Written with non-empty content because copyResource treats a missing or empty
			// .nomedia as absent.
			RuntimeUtil.writeFile(extractTo + "/.nomedia", "w2h");
			Log.d(TAG, "nomedia : [" + RuntimeUtil.readFile(extractTo + "/.nomedia") + "]");
			Log.d(TAG, "[unzip] End");
		} catch(Exception ee) {
			Log.w(TAG, "[unzip] Exception.",ee);
		} finally {
			try {if (archive != null) archive.close();} catch (Exception ee){}
		}
	}
	
	
	// backup 관련

	public static void backup(CordovaInterface cordova, String statusFunction, String STATUS_BACKUP) 
	{
		// Unless DTR is "D", it announces STATUS_BACKUP to JavaScript and copies sdPath/appid into
		// sdPath+backupDirectory/appid. It then creates an empty BACKUPSUCCESS under
		// fullpath/META-INF. Errors are only logged, and BACKUPSUCCESS is then not written.
		if(DTR.equals("D")) {
			return;
		}
		
		Log.d(TAG, "[backup] Start");
		try {
			statusCallback(cordova, statusFunction, STATUS_BACKUP);
			String dirName = sdPath + "/" + appid;
			String backup =  sdPath + backupDirectory + "/";
			
			File backupDir = new File(backup + appid + "/");
			if( !backupDir.exists() ){
				backupDir.mkdirs();
			}
			File app = new File(dirName + "/");
			copyDirectory(app, backupDir);
			complete(fullpath+"/META-INF/", "BACKUPSUCCESS");
		} catch(Exception e) {
			Log.w(TAG, "[backup] Exception.",e);
		}
	}


	/**
	 * Mirrors a tree recursively. A file is copied only when the target is missing or its bytes
	 * differ, and nothing is removed from the target, so extra target files remain. Directories
	 * are made with mkdir one level at a time as the recursion descends.
	 */
	public static void copyDirectory(File sourcelocation, File targetdirectory) throws Exception {
		
		if(sourcelocation.isDirectory()){
			if(!targetdirectory.exists()){targetdirectory.mkdir();}
			String[] children = sourcelocation.list();
			for(int i=0; i<children.length; i++){
				copyDirectory(new File(sourcelocation, children[i]), new File(targetdirectory, children[i]));
			}
		} else {
			InputStream in = new BufferedInputStream(new FileInputStream(sourcelocation), bufferSize);
			InputStream in2 = null;
			OutputStream out = null;
			
			try {
				if(targetdirectory.exists()){
					in2 = new BufferedInputStream(new FileInputStream(targetdirectory), bufferSize);
					Log.d(TAG, "[copyDirectory] sourcelocation[" + sourcelocation +"] ");
					if(!streamCompare(in, in2)){
						// streamCompare has already closed both streams, so the source is reopened
						// to copy from its start.
						in.close();
						in = new BufferedInputStream(new FileInputStream(sourcelocation), bufferSize);			
						out = new BufferedOutputStream(new FileOutputStream(targetdirectory));
						byte[] buf = new byte[bufferSize];
						int len;
						while((len = in.read(buf)) > 0){out.write(buf, 0, len);}
					}
				} else {
					out = new BufferedOutputStream(new FileOutputStream(targetdirectory));
					byte[] buf = new byte[bufferSize];
					int len;
					while((len = in.read(buf)) > 0){out.write(buf, 0, len);}
				}
			} catch(Exception e) {
				throw e;
			} finally {
				 if (out != null) {
					 try {out.flush();} catch (Exception e){}
					 try {out.close();} catch (Exception e){}
				 }
				 try {if (in != null) in.close();} catch (Exception e){}
				 try {if (in2 != null) in2.close();} catch (Exception e){}
			}
		}
	}
	
	/**
	 * Walks a tree and records a relative path mapped to a SHA1 hex string for each file outside
	 * the assetsList prefixes. The relative path is what follows the first occurrence of appid:
	 * with appid "app", "/data/app/js/a.js" gives "/js/a.js".
	 */
	public static void getLocalList(File sourcelocation, HashMap<String, String> hm) throws Exception {
		if(sourcelocation.isDirectory()){
			String[] children = sourcelocation.list();
			for(int i=0; i<children.length; i++){
				getLocalList(new File(sourcelocation, children[i]), hm);
			}
		} else {
			String relativePath = "";
			String hash = "";
			String realPath = sourcelocation.getAbsolutePath();
			boolean check = true;
			for(int i=0; i<assetsList.length; i++ ) {
				String path = RuntimeUtil.appendingPathComponent(fullpath, assetsList[i]);
				if ( realPath.indexOf(path) >= 0 ) {
					check = false;
				}	
			}
			if ( check ) {
				InputStream is = null;
				try { 
					is = new BufferedInputStream(new FileInputStream(sourcelocation), bufferSize);
					relativePath = sourcelocation.getPath();
					relativePath = relativePath.substring(relativePath.indexOf(appid) + appid.length());
					hash = getHashCode(is, "SHA1");
					hm.put(relativePath, hash);
				} catch(Exception ee) {
					throw ee;
				} finally {
					try {
						if (is != null) is.close();
					}catch (Exception e) {
						
					}
				}
				
				
			}
		}
	}
	
	public static void delete_(String path, String exemption) {
		RuntimeUtil.delete(path, exemption);
	}
	
	/**
	 * Searches depth-first below path for a file with exactly this name; directory names never
	 * match, and a missing start path returns false.
	 */
	public boolean findFile(String path, String filename) {
		boolean result = false;
		File file = new File(path);
		if(!file.exists()) return false;
		File[] childFileList = file.listFiles();
		for(File childFile : childFileList) {
			if(childFile.isDirectory()) {
				result = findFile(childFile.getAbsolutePath(), filename);
				if(result) {
					return true;
				}
			} else {
				if(childFile.getName().equals(filename)) {
					Log.d(TAG, "[findFile] Success : filename[" + filename+"] ");
					return true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates or truncates path/filename as an empty marker, making its directory first. Failures
	 * are only logged.
	 */
	public static void complete(String path, String filename){
		Log.d(TAG, "[complete] Start");
		
		String filePath = RuntimeUtil.appendingPathComponent(path, filename);
		Log.d(TAG, "[complete] filePath[" + filePath
				+"]");
		
		// The directory is cut at the last "/", so the joined path must use forward slashes.
		String dir = filePath.substring(0, filePath.lastIndexOf("/"));
		Log.d(TAG, "[complete] dir[" + dir +"]");
		File file = new File(dir);
		
		if( !file.exists()){
			file.mkdirs();
		}
		
		file = new File(filePath);
		
		FileOutputStream fos=null;
 		try{
				fos = new FileOutputStream(file);
			// copyResource uses this for ENGINESUCCESS, so after a bundled engine copy the marker
			// is empty and checkInAppUpdate sends an empty engineVersion.
			fos.write("".getBytes());
		} catch (Exception e) {
			Log.w(TAG, "[complete] Exception.",e);
		} finally { 
			 if (fos != null) {
				 try {fos.flush();} catch (Exception e){}
				 try {fos.close();} catch (Exception e){}
			 }
		}
	}
	
	/**
	 * Copies the backup tree at sdPath+backupDirectory/appid over fullpath with copyDirectory,
	 * then leaves PATCHSUCCESS as an empty file. Errors are only logged.
	 */
	public static void doRestore() {
		Log.d(TAG, "[rollback] Start");
		try {
			
			String backup = sdPath + backupDirectory + "/";
			
			File app = new File(fullpath);
			if( !app.exists() ){
				app.mkdirs();
			}
			File backupDir = new File(backup + appid);
			copyDirectory(backupDir, app);
			// An empty PATCHSUCCESS parses as 0 in checkInAppUpdate and makes
			// localPatchApplication treat the bundled application patch as not yet applied.
			complete(fullpath+"/META-INF/", "PATCHSUCCESS");
		} catch(Exception e) {
			Log.w(TAG, "[rollback] Exception.",e);
		}
	}
	
	
	/**
	 * When the internal cache directory check fails, it deletes all of fullpath, recreates the
	 * directory and writes "0" to the engine VERSION if one can still be read. It also blanks
	 * PATCHINFO so the patch number reads -1. With internal storage, the old external copy is
	 * deleted once, guarded by the DELETESTORAGE marker.
	 */
	public static void localPatchInit(CordovaInterface cordova, String bundleVersion) throws Exception {
		if ( !AndroidUtil.checkInternalRenvaNixCacheDir(cordova.getActivity().getApplicationContext()) ) {
			Log.d(TAG, "ExternalCacheDir does not exist!!!");
			//force initiation
			RuntimeUtil.delete(fullpath, null);
			Log.d(TAG, "Asset gone!!!");
			AndroidUtil.makeInternalRenvaNixCacheDir(cordova.getActivity().getApplicationContext());
			//Engine도 다시 체크하려면 아래와 같이 버전을 다시 기록해 준다.
			String versionStr = RuntimeUtil.readFile(fullpath+wqDirectory+"/VERSION");
			if ( versionStr != null && versionStr.length() > 0) {
				RuntimeUtil.writeFile(fullpath+wqDirectory+"/VERSION", "0");
			}
			//패치번호를 초기화한다.
			RuntimeUtil.writeFile(fullpath+PATCHINFO, "");
		}
		
		if ( "internal".equals(storageType) ) {
			// transfer external -> internal
			String tmpStr = RuntimeUtil.readFile(fullpath+"/META-INF/DELETESTORAGE");
			if ( tmpStr == null || "".equals(tmpStr) ) {
				File tmpFile = new File(Environment.getExternalStorageDirectory(), hybridDir+"/" + appid );
				if ( tmpFile != null ) {
					RuntimeUtil.delete(tmpFile.getAbsolutePath(), null);
					Log.d(TAG, "delete external storage");
				}
				RuntimeUtil.writeFile(fullpath+"/META-INF/DELETESTORAGE", "external" );
			}
		}

		String localVersion =  RuntimeUtil.readFile(fullpath + "/META-INF/VERSION");
		// Example: VERSION "2.1.0-rc" is compared as "2.1.0"; a mismatch with bundleVersion blanks
		// LOCALSUCCESS, so localPatchEngine runs again.
		if ( localVersion.indexOf("-") >= 0 ) {
			localVersion = localVersion.substring(0, localVersion.indexOf("-"));
		}
		if ( !localVersion.equals(bundleVersion) ) {
			RuntimeUtil.writeFile(fullpath+"/META-INF/LOCALSUCCESS", "");
			Log.d(TAG, "LOCALSUCCESS flag reset!!!");
		}
	}
	
	/**
	 * Runs only while PATCHSUCCESS is missing or empty. If assets/iau/application holds exactly
	 * one entry ending in "zip", that entry is extracted into fullpath under the application rule
	 * and PATCHSUCCESS takes the current PATCHINFO value. Any failure becomes "ENOSPC" when free
	 * space is zero and is otherwise rethrown.
	 */
	public static void localPatchApplication(CordovaInterface cordova) throws Exception {
		BufferedInputStream is = null;
		
		try {
			String checkPatch = RuntimeUtil.readFile(fullpath+"/META-INF/PATCHSUCCESS");
			if ( checkPatch == null || checkPatch.length() <= 0 ) {
				String[] children = cordova.getActivity().getAssets().list("iau/application");
				if ( children != null && children.length == 1 && "zip".equals(children[0].substring(children[0].length()-3)) ) {
					is = new BufferedInputStream(cordova.getActivity().getAssets().open("iau/application/"+ children[0]), bufferSize);
					unzip(is, fullpath, "application");
					RuntimeUtil.writeFile(fullpath+"/META-INF/PATCHSUCCESS", getLocalPatchNumber());
					Log.d(TAG, "LocalPatch(Application) complet!!!");		
				}
			}
		}	catch( Exception ee ) {
			// ENOUSPC in exception
			long space = RuntimeUtil.getAvailableSpace(storageType);
			if ( space == 0) {
				throw new Exception("ENOSPC");
			}
			throw ee;
		}	finally {
			try {
				if ( is != null ) is.close();
			} catch( Exception e ) {						
			}
		}		
	}
	
	/**
	 * Installs the engine from assets/iau/engine once, until LOCALSUCCESS is set. Without a cached
	 * reply the folder's single zip is chosen, and two zips throw; with one, the asset named by
	 * engineURL is used. A match is extracted into fullpath/renvanix, the loose
	 * assets/iau/engine/renvanix tree is copied to the engine directory and ENGINESUCCESS copies
	 * the new VERSION.
	 */
	public static void localPatchEngine(CordovaInterface cordova) throws Exception {
		String children[] ;
		BufferedInputStream is = null;
		try {
			String checkLocalPatch = RuntimeUtil.readFile(fullpath+"/META-INF/LOCALSUCCESS");
			if ( checkLocalPatch == null || checkLocalPatch.length() <= 0 ) {
				String engineFileName = null;
				if ( checkInAppUdate == null ) {
					children = cordova.getActivity().getAssets().list("iau/engine");
					if ( children != null ) {
						for ( int i=0; i<children.length; i++ ) {
							if( children[i].indexOf(".")>0 ) {
								String ext = children[i].substring( children[i].lastIndexOf(".") + 1 );
								if ( ext.toLowerCase().equals("zip") ) {
									if ( engineFileName != null ) {
										engineFileName = null;
										throw new Exception("Duplicate RenvaNix Engin File[ZIP]");
									}
									engineFileName = children[i];
								}
							}
						}
					}
				} else {
					// An engineStatus of "NO" makes compareEngine throw, which ends this method
					// before LOCALSUCCESS is written.
					Hashtable<String, Serializable> compareHash = compareEngine(null);
					String engineURL = (String)((JSONObject)compareHash.get("header")).get("engineURL");
					// Example: engineURL ".../eng_3.zip" selects the asset named "eng_3.zip"; no
					// asset with that name leaves the engine untouched.
					if ( engineURL != null ) engineFileName = engineURL.substring(engineURL.lastIndexOf("/")+1);
				}
				if ( engineFileName != null && engineFileName.length() > 0 ) {
					children = cordova.getActivity().getAssets().list("iau/engine");
					if ( children != null ) {
						for (int i=0; i<children.length; i++) {
							if ( children[i].equals( engineFileName ) ) {
								RuntimeUtil.writeFile(fullpath+"/META-INF/CUSTOM", "");														
								is = new BufferedInputStream(cordova.getActivity().getAssets().open("iau/engine/"+ children[i]), bufferSize);			
								unzip(is, fullpath+"/renvanix", "engine");
								copyEngine(cordova, fullpath+wqDirectory, "iau/engine/renvanix"); 
								RuntimeUtil.writeFile(fullpath+"/META-INF/ENGINESUCCESS", RuntimeUtil.readFile(fullpath+wqDirectory+"/VERSION"));
								if ( checkInAppUdate != null ) {
									JSONObject header = (JSONObject)checkInAppUdate.get(0);
									header.remove("engineURL");
									// Marking the cached header "same" makes compareEngine report
									// no difference, so a later getEngineUpdate skips the
									// download.
									header.put("engineStatus", "same");
								}
								Log.d(TAG, "LocalPatch(Engine) complet!!!");
								break;
							}				
						}
					}
				}
				// Written even when no asset matched, so the bundled engine is not looked for
				// again until localPatchInit blanks this marker.
				RuntimeUtil.writeFile(fullpath+"/META-INF/LOCALSUCCESS", "true");
			}
		} catch( Exception ee ) {
			// ENOUSPC in exception
			long space = RuntimeUtil.getAvailableSpace(storageType);
			if ( space == 0) {
				throw new Exception("ENOSPC");
			}
			throw ee;
		} finally {
			try {
				if ( is != null ) is.close();
			} catch( Exception e ) {						
			}
		}
	}
		
	/**
	 * Syncs bundled content into fullpath at start-up in three stages. The engine directory is
	 * replaced from assets www/renvanix when it has no VERSION or a lower build number than the
	 * bundle, and renvanix.html and config.xml are refreshed when they differ. The www tree is
	 * copied on first install or when the app's last update time passes BUILDDATE. Engine errors
	 * are logged and ignored; asset errors are ignored unless the message is "ENOSPC".
	 */
	public static  void  copyResource(CordovaInterface cordova) throws Exception{
		Log.d(TAG, "[copyResource] Start");
		InputStream is = null;

		String enginePath = fullpath+wqDirectory;
		ApplicationInfo appInfo = null;

		PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager(); 

		try {
			appInfo = pm.getApplicationInfo(cordova.getActivity().getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);  
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try { 
			String nomediaStr = RuntimeUtil.readFile(fullpath+"/.nomedia");
			if ( nomediaStr == null || nomediaStr.length() <= 0 ) {
				RuntimeUtil.writeFile(fullpath+"/.nomedia", "w2h" );
				Log.d(TAG, "nomedia : [w2h]");
			}
			
			File engine = new File(enginePath + "/VERSION");
			if( engine.exists() ) {
				BufferedReader in = null;
				String version = "";
				try {
					in = new BufferedReader(new FileReader(enginePath + "/VERSION"));
					version = in.readLine();
				} catch( Exception e ) {
					
				}finally {
					try {
						 if (in != null) in.close();
					 }catch (Exception e) {
						 
					 }				
				}
				// Versions are dot-separated with at least three parts; the third part without its
				// last character is the compared number, so "1.2.345a" gives 345.
				String[] versionArray = version.split("\\.");
				version = versionArray[2];
				int engineLocalVer = Integer.parseInt( version.substring(0,version.length()-1));
				Log.d(TAG, "[copyResource] engineLocalVer[" + engineLocalVer + "]");
				try {
					is = cordova.getActivity().getAssets().open("www/renvanix/VERSION");
					byte[] buffer = new byte[bufferSize];
					int readLen = is.read(buffer);
					// The bundled VERSION is read with one read of at most bufferSize bytes and
					// trimmed; a negative count yields an empty string.
					version = new String(buffer, 0, Math.max(readLen, 0)).trim();
					
					versionArray = version.split("\\.");
					version = versionArray[2];
					int engineBundleVer = Integer.parseInt( version.substring(0,version.length()-1));
					Log.d(TAG, "[copyResource] engineBundleVer[" + engineBundleVer + "]");
					
					if(engineLocalVer < engineBundleVer) {
						RuntimeUtil.delete(enginePath, null);
						Log.d(TAG, "[copyResource] Start copyEngine");
						copyEngine(cordova, enginePath, "www/renvanix"); 
						Log.d(TAG, "[copyResource] End copyEngine");
						complete(fullpath+"/META-INF/", "ENGINESUCCESS");
					}
				} catch (Exception e) {
					// Any failure reading or parsing the bundled VERSION keeps the existing engine
					// directory.
					Log.i(TAG, "[copyResource] Bundle /renvanix/VERSION checked");
				} 
			} else {
				RuntimeUtil.delete(enginePath, null);
				Log.d(TAG, "[copyResource] Start copyEngine");
				copyEngine(cordova, enginePath, "www/renvanix"); 
				Log.d(TAG, "[copyResource] End copyEngine");
				complete(fullpath+"/META-INF/", "ENGINESUCCESS");
			}
		} catch (Exception e) {
			Log.w(TAG, "[copyResource] Engine Exception. " + e.getMessage());
		} finally  {
			try {
				if (is != null) is.close();
			}catch (Exception e) {
				 
			}
		}
		copyUserConfigFile(cordova, "/renvanix/renvanix.html");
		copyUserConfigFile(cordova, "/renvanix/config.xml");
		
		StringBuffer assetList = new StringBuffer();
		try {
			Log.d(TAG, "[copyResource] DTR["+DTR+"]");
			assetsListFlag = false;
			File file = new File(fullpath+"/META-INF/BUILDDATE");
			File refresh = new File(RuntimeUtil.appendingPathComponent(fullpath, "/META-INF/REFRESH.MF"));
			BufferedReader br = null;
			long bundleDate = AndroidUtil.getAppLastUpdateTime( cordova.getActivity().getApplicationContext());
			if(file.exists()){
				br = new BufferedReader(new FileReader(file));
				long buildDate = new Long(br.readLine().trim());
				br.close();
				if(buildDate < bundleDate){
					Log.d(TAG, "[copyResource] App Update - Start copyAssets");
					assetList = copyAssets(cordova, fullpath, "www", null);
					RuntimeUtil.writeFile(fullpath+"/META-INF/BUILDDATE", bundleDate+"");
					RuntimeUtil.writeFile(fullpath+"/META-INF/ASSETLIST", assetList.toString());
					// 최초패치 번호가 -1 인 경우에만 REFRESH를 삭제한다.
					if ( initialPatchNumber == -1 && refresh.exists() ) refresh.delete();
				} else {
					Log.d(TAG, "[copyResource] App Run - Pass copyAssets");
					// On a normal run the stored ASSETLIST is reused, so the web view client gets
					// the same list without walking the assets.
					assetList.append( RuntimeUtil.readFile(fullpath+"/META-INF/ASSETLIST") );
				}
			} else {
				Log.d(TAG, "[copyResource] App Install - Start copyAssets");
				assetList = copyAssets(cordova, fullpath, "www", null);
				RuntimeUtil.writeFile( fullpath+"/META-INF/BUILDDATE", bundleDate+""); 
				RuntimeUtil.writeFile(fullpath+"/META-INF/ASSETLIST", assetList.toString());
				Log.d(TAG, "[copyResource] App Install - End copyAssets");
				// 최초패치 번호가 -1 인 경우에만 REFRESH를 삭제한다.
				if ( initialPatchNumber == -1 && refresh.exists() ) refresh.delete();
			}
			
			ConfigManager manager = ConfigManager.getInstance();
			// REFRESH.MF is only read in timestamp mode and is deleted in any other mode.
			if ( !manager.refreshUpdateType.toLowerCase().equals( "timestamp" ) ) {
				if (refresh.exists()) refresh.delete();
			}

			OverrideWebViewClient client = OverrideWebViewClient.getInstance();
			client.setAssetList( assetList.toString() );
		} catch(Exception e) {
			Log.w(TAG, "[copyResource] Assets Exception.", e);			
			// ENOUSPC in exception
			if("ENOSPC".equals(e.getMessage())){
				throw e;
			}
		}
	}
	
	/**
	 * Copies an asset path recursively into localPath and returns the comma-joined list of copied
	 * asset paths. A FileNotFoundException from open is taken to mean a directory, and the code
	 * recurses into its children. Other failures are logged and swallowed unless free space is
	 * zero, which throws "ENOSPC".
	 */
	public static StringBuffer copyAssets(CordovaInterface cordova, String localPath, String bundlePath, StringBuffer assetsList) throws Exception {
		// The www/renvanix subtree is never copied here, since copyResource maintains the engine
		// separately.
		if(bundlePath.equals("www/renvanix")){
			return assetsList;
		}
		InputStream in = null;
		File file = null;
		if ( assetsList == null ) {
			assetsList = new StringBuffer();
		}
		
		try{
			file = new File(localPath);
			in = cordova.getActivity().getAssets().open(bundlePath);

			Log.d(TAG, "[copyAssets] localPath[" + localPath +"]");
			StreamUtil.copyFileUsingFileChannels(in, file);
			if (	!bundlePath.startsWith("www/renvanix/") && 
					!bundlePath.startsWith("www/plugins") &&
					!bundlePath.startsWith("www/cordova.js") &&
					!bundlePath.startsWith("www/cordova_plugins.js") &&
					!bundlePath.startsWith("www/iau.js") &&
					!bundlePath.startsWith("www/misc.js")
				) {
				// Engine, plugin and Cordova script paths are copied but kept out of the list; for
				// example "www/index.html" is added as "www/index.html,".
				assetsList.append(bundlePath + ",");
			}
		} catch (FileNotFoundException e) {
			if(localPath.endsWith("/")){localPath = localPath.substring(0, localPath.length()-1);}
			File dir = new File(localPath);
			if(!dir.exists()){dir.mkdir();}
			String[] children = cordova.getActivity().getAssets().list(bundlePath);
			for(int i=0; i<children.length; i++){
				copyAssets(cordova, localPath+"/"+children[i], bundlePath+"/"+children[i], assetsList);
			}
		} catch (Exception e){
			Log.w(TAG, "[copyAssets] Exception.",e);

			long space = RuntimeUtil.getAvailableSpace(storageType);
			if(space == 0){
				throw new Exception("ENOSPC"); 
			}
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e){
			}
		}
		return assetsList;
	}
	
	/**
	 * Uses the same FileNotFoundException-driven recursion as copyAssets, but overwrites
	 * unconditionally, keeps no list and lets other IOExceptions propagate.
	 */
	public static void copyEngine(CordovaInterface cordova, String localPath, String bundlePath) throws IOException{
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = new BufferedInputStream(cordova.getActivity().getAssets().open(bundlePath), bufferSize);
			out = new BufferedOutputStream(new FileOutputStream(localPath));
			
			byte[] buf = new byte[bufferSize];
			int len;
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}catch(FileNotFoundException e) {
			if(localPath.endsWith("/")){localPath = localPath.substring(0, localPath.length()-1);}
			File dir = new File(localPath);
			if(!dir.exists()){dir.mkdir();}
			String[] children = cordova.getActivity().getAssets().list(bundlePath);
			for(int i=0; i<children.length; i++){
				copyEngine(cordova, localPath+"/"+children[i], bundlePath+"/"+children[i]);
			}
		} finally {
			 if (out != null) {
				 try {out.flush();} catch (Exception e){}
				 try {out.close();} catch (Exception e){}
			 }
			 try {
				 if (in != null) in.close();
			 }catch (Exception e) {
			 }
		}
	}
	
	/**
	 * Compares two streams byte for byte through NIO channels and closes both. Reads may return
	 * chunks of different lengths, so only min(n1, n2) bytes are checked, and compact keeps the
	 * rest for the next round. The result is true when both reads report end of stream together.
	 */
	private static boolean streamCompare(InputStream i1, InputStream i2)throws Exception{
		ReadableByteChannel ch1 = Channels.newChannel(i1);
		ReadableByteChannel ch2 = Channels.newChannel(i2);
		java.nio.ByteBuffer buf1 = java.nio.ByteBuffer.allocateDirect(bufferSize);
		java.nio.ByteBuffer buf2 = java.nio.ByteBuffer.allocateDirect(bufferSize);
		try{
			while(true){
				int n1 = ch1.read(buf1);
				int n2 = ch2.read(buf2);
				
				if(n1 == -1 || n2 == -1) return n1 == n2;
				
				buf1.flip();
				buf2.flip();
				
				for(int i=0; i<Math.min(n1, n2); i++){
					if(buf1.get() != buf2.get()) return false;
				}
				buf1.compact();
				buf2.compact();
			}
		} catch (Exception e){
			throw e;
		} finally {
			try{
				if(i1 != null){i1.close();}
			}catch(Exception e){    	
			}
			try{
				if(i2 != null){i2.close();}
			}catch(Exception e){    	
			}
		}
	}	
	
	/**
	 * Digests the whole stream with the named algorithm and returns lowercase hex, two digits per
	 * byte; it returns null on any failure, including an unknown algorithm. The stream is left
	 * open for the caller to close.
	 */
	public static String getHashCode(InputStream is, String mode){
	 try{
		 MessageDigest md = MessageDigest.getInstance(mode);
		 byte[] buf = new byte[bufferSize];
		 int read = 0;
		 
		 
		 while((read = is.read(buf)) != -1){
			 md.update(buf, 0, read);
		 }
		 
		 byte[] mdbytes = md.digest();
		 
		 StringBuffer sb = new StringBuffer("");
		 
		 for(int i=0; i<mdbytes.length; i++){
			 // Adding 0x100 pads each byte to two digits: 0x0a gives 0x10a, "10a", then "0a" after
			 // dropping the first character.
			 sb.append(Integer.toString((mdbytes[i]&0xff) + 0x100, 16).substring(1));
		 }
		 return sb.toString();
	 }catch(Exception e){
	  return null; 
	 }
	}
	
	/**
	 * Returns the trimmed first line of fullpath+PATCHINFO, or "-1" when the file is missing,
	 * empty or unreadable. The value is not checked to be numeric.
	 */
	public static String getLocalPatchNumber() {
		Log.d(TAG, "[getLocalPatchNumber] Start");
		String patchNumber = "-1";
		BufferedReader br = null;
		try {
			File file = new File(fullpath + PATCHINFO);
			if ( file.exists() ) {
				br = new BufferedReader(new FileReader(fullpath + PATCHINFO));
				patchNumber = br.readLine().trim();
			}
			Log.d(TAG, "[getLocalPatchNumber] patchNumber[" + patchNumber + "]");
		} catch (Exception e) {
			Log.d(TAG, "[getLocalPatchNumber] Exception. " + e.getMessage());
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
			}
		}
		return patchNumber;
	}
	
	/**
	 * Replaces fullpath+path with the bundled www+path only when the local copy exists and
	 * differs, so a missing local file stays missing. Errors, such as the asset not being bundled,
	 * are logged at info level and ignored.
	 */
	public static void copyUserConfigFile(CordovaInterface cordova, String path) {
		Log.d(TAG, "[copyUserConfigFile] Start");
		try {
			InputStream is = new BufferedInputStream(cordova.getActivity().getAssets().open("www" + path), bufferSize);
			File file = new File(fullpath + path);
			if ( file.exists() ) {
				InputStream is2 = new BufferedInputStream(new FileInputStream(file), bufferSize);
				Log.d(TAG, "[copyResource] Compare " + path);
				if ( !streamCompare(is, is2) ) {
					Log.d(TAG, "[copyUserConfigFile] Start " + path + " copy");
					copyEngine(cordova, fullpath + path, "www" + path);
				}
			} else {
				is.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "[copyUserConfigFile] Bundle " + path + " checked");
		}
	}
	
	/**
	 * Evaluates statusFunction('status') in the web view; an empty function name turns the
	 * callback off.
	 */
	public static void statusCallback(CordovaInterface cordova, String statusFunction, String status) {
		Log.d("IAUP", "[statusCallback] Start");
		if(!statusFunction.equals("")){
			Log.d("IAUP", "[statusCallback] status[" + status +"]");
			((CordovaActivity) cordova.getActivity()).sendJavascript(statusFunction +"('"+status+"');");
		}
	}
	
	/**
	 * Builds an object with progress, name and message, then evaluates "var temp = ...; fn(temp);"
	 * in the web view; an empty function name turns it off.
	 */
	public static void progressCallback(CordovaInterface cordova, String progressFunction, double per, String name, String msg )
	{
		Log.d( "IAUP", "[progressCallback] Start");	
		if(!progressFunction.equals("")){
			org.json.JSONObject obj = new org.json.JSONObject();
			try {
				obj.put("progress", per);
				obj.put("name", name);
				obj.put("message", msg);
			} catch (JSONException e) {
				Log.w("IAUP", "[progressCallback] JSONException.",e);		
			}
			Log.d("IAUP", "[progressCallback] JSON[" + obj.toString() +"]");
			Log.d("IAUP", "[progressCallback] progressFunction[" + progressFunction +"]");
			((CordovaActivity) cordova.getActivity()).sendJavascript("var temp = "+ obj + ";" + progressFunction +"(temp);");		
		}
	}
	
	// 보안 관련
	public static boolean getSecurityCheck() throws Exception { 
    	// Sends one "relative path,SHA1" line for each local file outside META-INF and the engine
    	// directory to securityURL with the app id as a query. It returns true only when the JSON
    	// reply's status is "OK".
    	Log.d(TAG, "getSecurityCheck start");	
		String status = "N/A";
		try {
			File local = new File(fullpath);	
			// getLocalString appends to localList, so it is emptied before each walk.
			localList = "";
			getLocalString(local);
			byte[] resByte =  conn(localList.getBytes(), securityURL+"?appID="+appid);
			if (resByte == null) {
				Log.i(TAG, "[getSecurityCheck] return null.");
				return false;  
			} 
			String resStr = new String(resByte);
			Log.d(TAG, "[getSecurityCheck] resStr[" + resStr +"]");		
			
			JSONObject header = (JSONObject)JSONValue.parse(resStr);
			status = (String)header.get("status");
			Log.d(TAG, "[getSecurityCheck] status[" + status +"]");
		} catch(Exception e) {
			Log.w(TAG, "[getSecurityCheck] Exception.",e);
			throw e;
		}
		if("OK".equals(status)) { 
			return true;
		} else {
			return false;
		}
	}
    
	public static void getLocalString(File sourcelocation) throws IOException {
		// Both exclusions compare getPath strings exactly, so they match only when the walk spells
		// those directories the same way as fullpath joined with the name.
		if ( sourcelocation.getPath().equals( RuntimeUtil.appendingPathComponent(fullpath,"/META-INF") ) )  return;
		if ( sourcelocation.getPath().equals( RuntimeUtil.appendingPathComponent(fullpath,wqDirectory) ) )  return;
		if(sourcelocation.isDirectory()){
			String[] children = sourcelocation.list();
			for(int i=0; i<children.length; i++){
				getLocalString(new File(sourcelocation, children[i]));
			}
		} else {
			String relativePath = "";
			String hash = "";
			InputStream is = new BufferedInputStream(new FileInputStream(sourcelocation), bufferSize);
			relativePath = sourcelocation.getPath();
			// As in getLocalList, the relative path is whatever follows the first occurrence of
			// appid.
			relativePath = relativePath.substring(relativePath.indexOf(appid) + appid.length());
			hash = getHashCode(is, "SHA1");
			is.close();
			localList += relativePath + "," + hash+ "\n";				
		}
	}

	// Patch 관련
	public static boolean compareEngineVersion(CordovaInterface cordova) throws Exception {
		// Refreshes the cached reply and reports whether compareEngine marks the engine as
		// different. Errors from checkInAppUpdate propagate, while compareEngine errors, including
		// status "NO", give false.
		boolean need = false;
		checkInAppUpdate(cordova);
		try {
           Hashtable<String, Serializable> compareHash = compareEngine("getEngineUpdate");
           if("true".equals(compareHash.get("compare"))) { //엔진을 받아야 하는 경우
				need = true;
           }
		} catch(Exception e) {
			Log.d(TAG, "[compareEngineVersion] Exception. " + e.getMessage() );
		}
		return need;
	}
									
	public static boolean compareAppVersion(CordovaInterface cordova) throws Exception {
		// Refreshes the cached reply and reports whether any checkUpdate patch survives
		// patch-number filtering; errors while building the list give false.
		boolean need = false;
		checkInAppUpdate(cordova);
		try {
			ArrayList<PatchFileInfo> fileList = getPatchList("checkUpdate"); //일단 적용할 패치 리스트를 가져온다.
			if ( fileList.size()  > 0 ) {
				need = true;
			}
		} catch(Exception e) {
			Log.d( TAG, "[compareAppVersion] Exception. " + e.getMessage() );
		}
		return need;
	}	
									
	/**
	 * Fetches the security rule table and hands the raw reply text to
	 * ResourceSecurityHelper.setSecurityRuleTable. Every failure is printed or logged and
	 * swallowed, and the helper is not called when the reply is missing or empty.
	 */
	public static void getSecurityRuleMetrix() { 
		JSONObject obj = new JSONObject();
		obj.put("appid", 	 appid);
		obj.put("method", 	 "getSecurityRuleMetrix");
		String jsonStr = obj.toJSONString();
		Log.d(TAG, "[getSecurityRuleMetrix] reqJSON[" + jsonStr+"]");
		byte[] resByte = null; 
		try {
			resByte =  conn(jsonStr.getBytes(),wqURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resByte == null) {
			Log.i(TAG, "[getSecurityRuleMetrix] return null.");
		} else if (resByte.length == 0) {
			Log.i(TAG, "[getSecurityRuleMetrix] return empty.");
		} else {			
			String retStr = new String( resByte ); 
			Log.i(TAG, "[getSecurityRuleMetrix] " + retStr);
			try {
				ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
				helper.setSecurityRuleTable( retStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    } 
	
	public void addResource(String url) throws Exception {
		ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
		helper.addResource(url);
	}

	public void checkResourceTime(String url) throws Exception {
		ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
		helper.checkResourceTime(url);
	}
	
	/**
	 * Returns true once the helper call completes; helper exceptions propagate instead.
	 */
	public static boolean removeResourceAll() throws Exception {
		ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
		helper.removeResourceAll();
		return true;
	} 	
}
