/*
 * Keeps one shared settings object that load fills from the JSON asset through json-simple, and
 * that the plug-in then reads. Most fields are copied straight from keys. The hybridConfig array
 * is converted to an org.json JSONArray so entries can be read and overwritten by index, and two
 * of its entries are replaced with device paths. Fields keep their defaults until load runs. A
 * load that fails part-way keeps every value it set before the failure.
 */
package renvanix.plugin.misc;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The app's hybrid settings, read from the bundled asset www/hybridConfig.json. Named fields come
 * from the same-named keys; a missing key leaves a string "" and a number 0. The "hybridConfig"
 * array is read by index; its fullpath (3) and sdPath (10) entries are set from the device.
 */
public class ConfigManager {
	private static final String TAG = "ConfigManager";
	final static String configAsset = "www/hybridConfig.json";
	final static String hybridDir = "sdcard";

	/** Shared by the plug-in's threads, so its connection manager is a pooled one. */
	public static DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());

	/**
	 * Created lazily by getInstance, which is synchronized, so threads that ask at the same time
	 * get the same object.
	 */
	private static ConfigManager manager = null;

	public String STATUS_INIT = "";
	public String STATUS_ENGINE_RESTORE = "";
	public String STATUS_ENGINE_UPDATE = "";
	public String STATUS_APP_RESTORE = "";
	public String STATUS_APP_UPDATE = "";
	public String STATUS_REFRESH = "";
	public String PROGRESS_FILE_DOWN = "";
	public String PROGRESS_FILE_INSTALL = "";
	public String STATUS_LAUNCH = "";
	public String STATUS_BACKUP = "";
	public String STATUS_ENOSPC = "";

	public String refreshUpdateType = "";
	public int localUpdateRule = 0;
	public int applicationUpdateRule = 0;
	public int refreshUpdateRule = 0;
	public String directResourcePolicy = "";
	public String securityResourceURL = "";
	public boolean renvanixSPAPolicy = false;
	public JSONObject cordovaConfigObj = new JSONObject();

	private JSONArray hybridConfig = new JSONArray();

	public static synchronized ConfigManager getInstance() {
		if (manager == null) {
			manager = new ConfigManager();
		}
		return manager;
	}

	/**
	 * (Re)reads the settings from the app's assets. A failure is logged and leaves the defaults.
	 */
	public void load(Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open(configAsset);
			// A malformed file makes parseWithException throw, and a top-level value that is not
			// an object fails the cast; load catches both.
			cordovaConfigObj = (JSONObject) JSONValue.parseWithException(new InputStreamReader(is, "UTF-8"));
			STATUS_INIT = getString("STATUS_INIT");
			STATUS_ENGINE_RESTORE = getString("STATUS_ENGINE_RESTORE");
			STATUS_ENGINE_UPDATE = getString("STATUS_ENGINE_UPDATE");
			STATUS_APP_RESTORE = getString("STATUS_APP_RESTORE");
			STATUS_APP_UPDATE = getString("STATUS_APP_UPDATE");
			STATUS_REFRESH = getString("STATUS_REFRESH");
			PROGRESS_FILE_DOWN = getString("PROGRESS_FILE_DOWN");
			PROGRESS_FILE_INSTALL = getString("PROGRESS_FILE_INSTALL");
			STATUS_LAUNCH = getString("STATUS_LAUNCH");
			STATUS_BACKUP = getString("STATUS_BACKUP");
			STATUS_ENOSPC = getString("STATUS_ENOSPC");
			refreshUpdateType = getString("refreshUpdateType");
			localUpdateRule = getInt("localUpdateRule");
			applicationUpdateRule = getInt("applicationUpdateRule");
			refreshUpdateRule = getInt("refreshUpdateRule");
			directResourcePolicy = getString("directResourcePolicy");
			// parseBoolean is true only for "true" in any letter case, so a missing key (read as
			// "") gives false.
			renvanixSPAPolicy = Boolean.parseBoolean(getString("renvanixSPAPolicy"));

			// Round-trips through JSON text to turn the json-simple array into an org.json one. A
			// missing "hybridConfig" key makes toJSONString throw on null, which is caught,
			// leaving the earlier array and securityResourceURL as they were.
			hybridConfig = new JSONArray(((org.json.simple.JSONArray) cordovaConfigObj.get("hybridConfig")).toJSONString());
			String appid = hybridConfig.getString(1);
			// Index 20 equal to "internal" puts the data under the app's files dir; any other
			// value uses external storage. For a files dir F, sdPath is F/sdcard and index 3
			// becomes F/sdcard/<appid>.
			String sdPath = ("internal".equals(hybridConfig.optString(20)) ? context.getFilesDir()
					: Environment.getExternalStorageDirectory()).getAbsolutePath() + "/" + hybridDir;
			// put overwrites the entry at that index, padding with nulls if the array is shorter.
			hybridConfig.put(3, sdPath + "/" + appid);
			hybridConfig.put(10, sdPath);
			// optString gives "" when index 22 is absent.
			securityResourceURL = hybridConfig.optString(22);
			Log.d(TAG, "[load] hybridConfig[" + hybridConfig + "]");
		} catch (Exception e) {
			Log.w(TAG, "[load] Exception.", e);
		} finally {
			try {
				// A failure while closing is ignored, because the settings are already read.
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
	}

	private String getString(String key) {
		Object value = cordovaConfigObj.get(key);
		// Any non-null value is turned into text, so a JSON number 2 gives "2".
		return value == null ? "" : value.toString();
	}

	private int getInt(String key) {
		Object value = cordovaConfigObj.get(key);
		// The value must be whole-number text. "2.5" or "x" throws NumberFormatException, which
		// load catches, so the keys after it are not read.
		return value == null ? 0 : Integer.parseInt(value.toString());
	}

	/**
	 * Returns the live array, not a copy, so a put by any caller changes what every later reader
	 * sees.
	 */
	public JSONArray getHybridConfigArray() {
		return hybridConfig;
	}
}
