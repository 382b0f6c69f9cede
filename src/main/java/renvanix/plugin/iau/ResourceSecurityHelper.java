/*
 * Downloads web resources on demand into a local app directory and keeps them current, under two
 * modes read from the hybrid config. In the security mode, paths accepted by the rule table from
 * setSecurityRuleTable are fetched with download, hashed with SHA1, recorded in resourcelist with
 * a timestamp and listed in META-INF/SECURITYRESOURCE, and a Timer sweep deletes those older than
 * resourceLimit seconds. In the direct mode, paths are fetched by a plain POST and tracked with
 * their ETag in the bracketed beforeloadUrl string, which checkResourceTime revalidates with
 * conditional headers and removeResourceAll writes back to META-INF/RESOURCE.MF. Whenever a
 * response sets cookies, those held by the shared ConfigManager.client are copied to the WebView
 * cookie store on the main thread. The instance is a lazily built singleton, and clear drops it so
 * the next getInstance rereads the config.
 */
package renvanix.plugin.iau;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import renvanix.plugin.misc.ConfigManager;
import renvanix.util.StreamUtil;

public class ResourceSecurityHelper {
	private static final String TAG = "ResourceSecurityHelper";

	/**
	 * Lazily created by getInstance; clear sets it back to null.
	 */
	private static ResourceSecurityHelper helper = null;

	public boolean securityPolicy = false;
	private boolean directResourcePolicy = false;

	/**
	 * Lifetime of a secured resource in seconds and also the timer period; defaults to 300.
	 */
	private int resourceLimit;
	/**
	 * Root directory for downloaded files; resource paths are appended to it as they are, without
	 * adding a separator.
	 */
	private String fullPath;
	private static String serverUrl;
	private String securityResourceURL = "";
	private String securityHashURL;
	/**
	 * Maps each secured resource path to "yyyyMMddHHmmss:sha1hex"; the timestamp is refreshed by
	 * addResource and checkResourceTime and read by the timer sweep to expire entries.
	 */
	private Hashtable resourcelist;
	private Timer timer;
	private TimerTask timerTask;

	private String appID;
	/**
	 * Direct-mode manifest held as one string of bracketed entries, such as "[/a.js,e1][/b.css,]"
	 * for one path with ETag e1 and one with none; appended and edited under synchronized(this).
	 */
	private String beforeloadUrl = "";

	/**
	 * Rules parsed by setSecurityRuleTable, each a Hashtable with "type" and "location"; order
	 * matters because isTable stops at the first matching prefix.
	 */
	private Vector securityRuleTable = new Vector();
	/**
	 * Semicolon-terminated list of allowed file extensions, such as "js;css;"; empty means no
	 * extension check.
	 */
	private String securityListFilter = "";

	/**
	 * Runs the expiry sweep on the main thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reads the hybrid config array by position. Indexes 1 and 14 are required, and a
	 * JSONException from them is rethrown; the optional ones are left null when missing, and the
	 * resource URL empty.
	 */
	private ResourceSecurityHelper() throws Exception {
		ConfigManager manager = ConfigManager.getInstance();
		JSONArray config = manager.getHybridConfigArray();
		resourcelist = new Hashtable();
		try {
			appID = config.getString(1);
			String tempStr = config.getString(14);
			if (tempStr != null && tempStr.equals("YES")) {
				securityPolicy = true;
			} else {
				securityPolicy = false;
			}

			// Any value other than "none" turns the direct mode on; "each" also loads the manifest
			// below.
			if (manager.directResourcePolicy.equals("none")) {
				directResourcePolicy = false;
			} else {
				directResourcePolicy = true;
			}

			try {
				fullPath = config.getString(3);
			} catch (Exception e) {

			}
			try {
				serverUrl = config.getString(0);
			} catch (Exception e) {
			}
			try {
				securityResourceURL = config
						.getString(22);
			} catch (Exception e) {

			}
			try {
				securityHashURL = config.getString(27);
			} catch (Exception e) {

			}

			String temp = "";
			try {
				temp = config.getString(23);
			} catch (Exception e) {
				temp = "";
			}

			// A missing or empty index 23 falls back to 300 seconds; a non-numeric value throws
			// NumberFormatException, which the JSONException handler does not catch, so it also
			// leaves the constructor.
			if (temp == null || temp.equals("")) {
				temp = "300";
			}
			resourceLimit = Integer.parseInt(temp);
			Log.d(TAG, "ResourceSecurityHelper resourceLimit" + resourceLimit);

			if (manager.directResourcePolicy.equals("each")) {
				BufferedReader br = null;
				try {
					Log.d(TAG, "ResourceSecurityHelper " + fullPath
							+ "/META-INF/RESOURCE.MF");
					br = new BufferedReader(new FileReader(fullPath
							+ "/META-INF/RESOURCE.MF"));
					String line;
					StringBuffer sb = new StringBuffer();
					while ((line = br.readLine()) != null) {
						// Each manifest line is wrapped in brackets so later lookups can search
						// for "[path," as checkResourceTime does.
						sb.append("[" + line.trim() + "]");
					}
					br.close();
					beforeloadUrl = sb.toString();
				} catch (FileNotFoundException e) {
					Log.d(TAG, "ResourceSecurityHelper " + e.getMessage());
				} catch (IOException e) {
					Log.d(TAG, "ResourceSecurityHelper " + e.getMessage());
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e) {
					}
					;
				}
			}

			Log.d(TAG, "securityPolicy = [" + securityPolicy + "]");
			Log.d(TAG, "securityResourceURL = [" + serverUrl
					+ securityResourceURL + "]");
			Log.d(TAG, "securityResourceTimer = [" + resourceLimit + "]");

		} catch (JSONException e) {
			// securityPolicy can only be true here if index 14 was already read, so the error is
			// logged only when the failure came after that read.
			if (securityPolicy) {
				Log.e(TAG, "ResourceSecurityHelper Not Initialize!!");
			}
			throw e;
		}
	}

	/**
	 * Double-checked creation; a constructor exception propagates and leaves helper null, so the
	 * next call tries again.
	 */
	public static ResourceSecurityHelper getInstance() throws Exception {
		if (helper == null) {
			synchronized (ResourceSecurityHelper.class) {
				if (helper == null) {
					helper = new ResourceSecurityHelper();

				}
			}
		}

		return helper;
	}

	/**
	 * Only drops the reference; a running timer and downloaded files stay as they are.
	 */
	public static void clear() {
		helper = null;
	}

	/**
	 * Fetches one resource path into fullPath. Nothing happens when both modes are off, and with
	 * the direct mode off only paths that isTable accepts go on. The path check in resourceFile
	 * comes before any network access, and its IOException ends the call after a log line.
	 */
	public void addResource(String urlStr) {

		if (securityPolicy == false && directResourcePolicy == false) {
			Log.d(TAG, "Resource Download Cancel because securityPolicy is ["
					+ securityPolicy + "] and directResourcePolicy is ["
					+ directResourcePolicy + "]");
			return;
		}
		boolean check = isTable(urlStr);

		if (directResourcePolicy == false && check == false) {
			Log.d(TAG, "Resource Download Cancel because securityPolicy is ["
					+ securityPolicy + "] and Not Security Resource ["
					+ urlStr + "]");

			return;
		}

		Log.d(TAG, "Resource Download [" + urlStr + "] isTable = [" + check
				+ "]");
		File file;
		try {
			file = resourceFile(urlStr);
		} catch (IOException e) {
			Log.d(TAG, "Resource Download Error!! [" + urlStr + "]");
			return;
		}
		String tempPath = file.getAbsolutePath();
		// The parent directory is taken up to the last '/', then created if absent.
		tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
		File fDir = new File(tempPath);
		if (!fDir.exists()) {
			fDir.mkdirs();
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("appID", appID));
		params.add(new BasicNameValuePair("resource", urlStr));
		try {

			// Posts appID and resource as form fields to the configured endpoint, or to serverUrl
			// plus the path itself when no endpoint is configured.
			String reqUrl = serverUrl + securityResourceURL;
			if (securityResourceURL.equals("")) {
				reqUrl = serverUrl + urlStr;
			}

			// The else branch runs only with the direct mode on: the early returns above rule out
			// every other case where this test fails.
			if (securityPolicy && check) {
			
				byte[] read = download(reqUrl, file, params);

				String hash = getHashCode(read, "SHA1");

				Log.d(TAG, "Resource Download [" + urlStr + "] OK");
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String currTime = dateFormat.format(cal.getTime());

				// Both branches store the same value; only a path new to resourcelist is appended
				// to SECURITYRESOURCE, so that file lists each path once between calls to
				// removeResourceAll.
				if (resourcelist.containsKey(urlStr)) {
					resourcelist.put(urlStr, currTime + ":" + hash);
				} else {
					resourcelist.put(urlStr, currTime + ":" + hash);
					addResourceFile(urlStr);
				}

				// The first secured download starts the timer, which runs until removeResourceAll;
				// a resourceLimit of zero or less never starts it.
				if (timer == null && resourceLimit > 0) {
					Log.d(TAG, "Timer Start!!!!");
					startTimer();
				}
			}else{
				ConfigManager manager = ConfigManager.getInstance();
				
				HttpResponse response = null;
				HttpPost postRequest = new HttpPost(reqUrl);
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				postRequest.setEntity(ent);
				postRequest.setHeader("Connection", "Keep-Alive");
				// An empty If-None-Match asks for the full body; the ETag from the reply is kept
				// for later revalidation.
				postRequest.setHeader("If-None-Match", "");
				String serverTag = "";
	
				try {
					response = ConfigManager.client.execute(postRequest);
					Header[] cookieHeaders = response.getHeaders("Set-Cookie");
					if (cookieHeaders.length > 0) {
						setCookieSync(ConfigManager.client);
						try {
							// Waits 100 ms after handing the cookies to the main thread before
							// going on with the response.
							Thread.sleep(100);
						} catch (Exception ee) {
						}
					}
					int resCode = response.getStatusLine().getStatusCode();
					if (resCode == HttpStatus.SC_OK) {
						Header serverETag = response.getFirstHeader("ETag");
						if (serverETag != null) {
							serverTag = serverETag.getValue();
						}
						StreamUtil.copyFileUsingFileChannels(response.getEntity().getContent(), file);
						synchronized (this) {
							// Records the path with its ETag, possibly empty, as a new bracketed
							// entry; concurrent callers append under the instance lock.
							beforeloadUrl += "[" + urlStr + "," + serverTag + "]";
						}
						Log.d(TAG, "Resource Download [" + urlStr + "] OK");
					} else {
						Log.d(TAG, "Resource Download Cancel request Responce Code ["
								+ resCode + "]");
	
					}
				} finally {
					// Consuming the entity releases the shared client's connection even when the
					// status was not 200.
					if (response != null)
						response.getEntity().consumeContent();
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Resource Download Error!! [" + urlStr + "]");
		}
	}

	/**
	 * Revalidates one path. In the security mode the local file's SHA1 is compared with the stored
	 * hash and the file is fetched again only when they differ or it can't be read; in the "each"
	 * direct mode, for a path already in beforeloadUrl, a conditional POST is sent and the file
	 * replaced only on a changed 200 reply. Other paths are left alone.
	 */
	public void checkResourceTime(String urlStr) {
		// Position of this path's entry in beforeloadUrl, or -1; only entries with a comma right
		// after the path are found.
		int p = beforeloadUrl.indexOf("[" + urlStr + ",");
		boolean check = isTable(urlStr);
		List params = new ArrayList();
		params.add(new BasicNameValuePair("appID", appID));
		params.add(new BasicNameValuePair("resource", urlStr));
		ConfigManager manager = ConfigManager.getInstance();
		try {
			String reqUrl = serverUrl + securityResourceURL;
			if (securityResourceURL.equals("")) {
				reqUrl = serverUrl + urlStr;
			}
			if (securityPolicy && check) {

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String currTime = dateFormat.format(cal.getTime());
				byte[] read = null;
				if (resourcelist.containsKey(urlStr)) {
					boolean modifyCheck = true;
					InputStream is = null;
					String hash = "";
					try {
						File localFile = resourceFile(urlStr);
						is = new BufferedInputStream(new FileInputStream(localFile), InAppUpdateImpl.bufferSize);
						hash = InAppUpdateImpl.getHashCode(is, "SHA1");

						// The stored value splits into timestamp and hash; a mismatch, or any
						// exception while reading, leaves modifyCheck true and forces a new
						// download.
						String tempStr = (String) resourcelist.get(urlStr);
						String[] spTemp = tempStr.split(":");
						if (spTemp.length == 2) {
							if (spTemp[1].trim().equals(hash)) {
								modifyCheck = false;
							}
						}

					} catch (Exception e) {

					} finally {
						if (is != null) {
							is.close();
						}
					}
					if (modifyCheck) {
						Log.d(TAG,"Resource checkResourceTime[modify] [" + urlStr + "] isTable = [" + check + "]");
						File file = resourceFile(urlStr);
						read = download(reqUrl, file, params);
						hash = getHashCode(read, "SHA1");

					} else {
						Log.d(TAG, "Resource checkResourceTime[valid] [" + urlStr + "] isTable = [" + check + "]");
					}
					// The timestamp is refreshed whether or not the file changed, so every check
					// restarts the age the timer measures.
					resourcelist.put(urlStr, currTime + ":" + hash);
				} else {
					// A secured path not yet tracked is downloaded and registered the same way
					// addResource does.
					File file = resourceFile(urlStr);
					read = download(reqUrl, file, params);
					String hash = getHashCode(read, "SHA1");
					resourcelist.put(urlStr, currTime + ":" + hash);
					addResourceFile(urlStr);
				}

				if (timer == null && resourceLimit > 0) {
					Log.d(TAG, "Timer Start!!!!");
					startTimer();
				}

			} else {
				if (manager.directResourcePolicy.equals("each")) {
					if (p >= 0) {
						// Extracts "path,etag" from the entry. For "[/b.css,]" info is "/b.css,"
						// and split drops the trailing empty part, so temp has one element and
						// localEtag stays empty.
						String info = beforeloadUrl.substring(p + 1);
						info = info.substring(0, info.indexOf("]"));
						String[] temp = info.split(",");
						String localEtag = "";
						if (temp.length > 1) {
							localEtag = temp[1];
						}
						// HTTP date format, in GMT. Locale.US keeps day and month names in English
						// whatever the device locale is.
						SimpleDateFormat format = new SimpleDateFormat(
								"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
						File localFile = resourceFile(urlStr);
						// The local file's modification time becomes If-Modified-Since, sent with
						// the stored ETag as If-None-Match.
						String localDate = format.format(localFile.lastModified());
						HttpPost postRequest = new HttpPost(reqUrl);
						UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
						postRequest.setEntity(ent);
						postRequest.setHeader("Connection", "Keep-Alive");
						postRequest.setHeader("If-None-Match", localEtag);
						postRequest.setHeader("If-Modified-Since", localDate);

						HttpResponse response = null;
						String serverTag = "";
						String serverDate = "";
						try {
							response = ConfigManager.client.execute(postRequest);
							Header[] cookieHeaders = response.getHeaders("Set-Cookie");
							if (cookieHeaders.length > 0) {
								setCookieSync(ConfigManager.client);
								try {
									Thread.sleep(100);
								} catch (Exception ee) {
								}
							}

							int resCode = response.getStatusLine().getStatusCode();
							Header serverETag = response.getFirstHeader("ETag");
							Header serverLastModified =	response.getFirstHeader("Last-Modified");
							if (serverETag != null) {
								serverTag = serverETag.getValue();
							}

							if (serverLastModified != null) {
								serverDate = serverLastModified.getValue();
							}
							// Treated as unchanged on 304, or when the server sends a non-empty
							// ETag equal to the stored one even with a 200; other statuses leave
							// the file and entry untouched.
							if (resCode == HttpStatus.SC_NOT_MODIFIED || (!serverTag.equals("") && serverTag.equals(localEtag))) {
								Log.d(TAG,"Resource checkResourceTime[valid] [" + urlStr + "] client ["+ localEtag + " " + localDate + "]" + " server [" + serverTag + " " + serverDate + "]");
								
							} else if (resCode == HttpStatus.SC_OK) {
								Log.d(TAG,"Resource checkResourceTime[modify] [" + urlStr + "] client ["+ localEtag + " " + localDate + "]" + " server [" + serverTag + " " + serverDate + "]");

								StreamUtil.copyFileUsingFileChannels(	response.getEntity().getContent(), localFile);
								localFile = new File(fullPath + urlStr);
								synchronized (this) {
									// Rewrites the entry text "path,oldtag" as "path,newtag", so
									// the next check sends the new ETag.
									beforeloadUrl = beforeloadUrl.replace(info,temp[0] + "," +  serverTag);
								}
								
							}

						} finally {
							if ( response != null && response.getEntity() != null ) response.getEntity().consumeContent();
						}
					}
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Resource Download Error!! [" + urlStr + "]");
		}
	}

	/**
	 * Turns every cookie held by the client into a "name=value; domain=..." string and hands them
	 * to cookieTask on the main thread, where the WebView cookie store is updated. An empty store
	 * posts nothing.
	 */
	public void setCookieSync(DefaultHttpClient client) {
		List<Cookie> cookieList = client.getCookieStore().getCookies();
		if (!cookieList.isEmpty()) {

			String[] cookieStr = new String[cookieList.size()];
			for (int i = 0; i < cookieList.size(); i++) {
				Cookie sessionInfo = cookieList.get(i);
				String cookieString = sessionInfo.getName() + "="
						+ sessionInfo.getValue() + "; domain="
						+ sessionInfo.getDomain();
				cookieStr[i] = cookieString;

			}
			cookieTask.setCookieStr(serverUrl, cookieStr);
			cookieHandler.post(cookieTask);
		}
	}

	private Handler cookieHandler = new Handler(Looper.getMainLooper());

	/**
	 * One task object is reused for every post; setCookieStr replaces its strings each time.
	 */
	private setCookieTask cookieTask = new setCookieTask();

	/**
	 * Posted through a Handler as a plain Runnable, not scheduled on a Timer.
	 */
	class setCookieTask extends TimerTask {
		String serverURL;
		String[] cookieStr;

		public setCookieTask() {
		}

		public void setCookieStr(String serverURL, String[] cookieStr) {
			this.serverURL = serverURL;
			this.cookieStr = cookieStr;
		}

		@Override
		public void run() {
			CookieManager cookieManager = CookieManager.getInstance();

			// Each string is set against the outer class's serverUrl, then the sync manager is
			// told to flush.
			for (String str : cookieStr) {
				cookieManager.setCookie(serverUrl, str);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Deletes every file listed in SECURITYRESOURCE and then the list itself, writes the
	 * direct-mode entries from beforeloadUrl to RESOURCE.MF, empties resourcelist and stops the
	 * timer. A missing list file just skips the deletions.
	 */
	public void removeResourceAll() {
		BufferedReader br = null;
		FileOutputStream fos = null;
		try {
			String temp = "";
			br = new BufferedReader(new FileReader(fullPath
					+ "/META-INF/SECURITYRESOURCE"));
			while ((temp = br.readLine()) != null) {

				File file = new File(fullPath + temp.trim());
				if (file.exists()) {
					file.delete();
				}
			}
			br.close();

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}

		ConfigManager manager = ConfigManager.getInstance();
		try {
			File file = new File(fullPath + "/META-INF/SECURITYRESOURCE");
			file.delete();

			File manifest = new File(fullPath + "/META-INF/RESOURCE.MF");
			// With "once" the entries are appended to the existing manifest; otherwise the
			// manifest is rewritten from beforeloadUrl alone.
			if (manager.directResourcePolicy.equals("once")) {
				fos = new FileOutputStream(manifest, true);
			} else {
				fos = new FileOutputStream(manifest, false);
			}

			// Splitting "[/a.js,e1][/b.css,]" on "][" gives "[/a.js,e1" and "/b.css,]"; stripping
			// brackets leaves the lines "/a.js,e1" and "/b.css,", the same form the constructor
			// reads back.
			String[] entries = beforeloadUrl.split("\\]\\[");
			for (int i = 0; i < entries.length; i++) {

				if (!entries[i].equals("")) {
					String line = entries[i].replace("[", "").replace("]", "")
							+ "\n";
					fos.write(line.getBytes());
				}

			}

			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}

		File delFile = new File(fullPath + "/META-INF/SECURITYRESOURCE");
		if (delFile.exists()) {
			delFile.delete();
		}

		// A new table replaces the old one rather than clearing it in place.
		resourcelist = new Hashtable();
		stopTimerTask();
	}

	/**
	 * Appends one path per line to SECURITYRESOURCE, creating it on first use; write errors are
	 * only logged.
	 */
	private void addResourceFile(String resource) {
		File file = new File(fullPath + "/META-INF/SECURITYRESOURCE");
		FileOutputStream fos;
		try {
			if (!file.exists()) {
				fos = new FileOutputStream(file, false);
			} else {
				fos = new FileOutputStream(file, true);
			}
			resource += "\n";
			fos.write(resource.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.d(TAG, "SECURITYRESOURCE ADD [" + resource + "]");
		}
	}

	/**
	 * Each tick posts the sweep to the main thread. The sweep reads each entry's timestamp,
	 * deletes the file of any entry older than resourceLimit seconds, and removes those keys only
	 * after iterating, since removing from the Hashtable during key-set iteration would make the
	 * iterator fail.
	 */
	private void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {

				handler.post(new Runnable() {
					public void run() {

						synchronized (resourcelist) {
							Set set = resourcelist.keySet();
							Iterator it = set.iterator();

							Calendar currDate = Calendar.getInstance();
							String key = "";
							String time = "";
							long count;
							Calendar useDate;
							ArrayList delKey = new ArrayList();

							while (it.hasNext()) {
								key = (String) it.next();
								time = (String) resourcelist.get(key);
								String[] spName = time.split(":");
								time = spName[0];
								useDate = getCalendar(time);
								// Age in whole seconds; with resourceLimit 300, an entry stamped
								// 301 seconds ago is removed and one stamped 300.9 seconds ago
								// counts as 300 and is kept until a later tick.
								count = (currDate.getTimeInMillis() - useDate.getTimeInMillis()) / 1000;

								if (count > resourceLimit) {
									File delResource = new File(fullPath + key);
									delResource.delete();
									delKey.add(key);
								}
							}
							it = null;

							for (int i = 0; i < delKey.size(); i++) {
								key = (String) delKey.get(i);
								resourcelist.remove(key);
							}

						}
					}
				});
			}
		};
	}

	/**
	 * Resolves a path under fullPath and refuses any that escapes it once canonicalised. With base
	 * "/data/app", "/../x" resolves to "/data/x" and throws, and the separator added to the prefix
	 * also rejects a sibling such as "/data/app2/x". An empty base is checked against the root
	 * directory.
	 */
	private File resourceFile(String urlStr) throws IOException {
		String base = "" + fullPath;
		File file = new File(base + urlStr);
		String basePath = new File(base.length() == 0 ? File.separator : base).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Invalid resource path [" + urlStr + "]");
		}
		return file;
	}

	/**
	 * POSTs the form with gzip accepted and returns the body bytes after writing them to toFile. A
	 * status other than 200 throws, and on any IOException the request is aborted before the
	 * exception is rethrown to the caller.
	 */
	public byte[] download(String url, File toFile, List params)
			throws IOException {
		Log.d(TAG, "Resource Download Start url [" + url + "][" + params + "]");
		HttpPost postRequest = new HttpPost(url);

		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			postRequest.setEntity(ent);
			postRequest.setHeader("accept-encoding", "gzip");
			postRequest.setHeader("Connection", "Keep-Alive");
			ConfigManager manager = ConfigManager.getInstance();

			HttpResponse response = ConfigManager.client.execute(postRequest);
			Header[] cookieHeaders = response.getHeaders("Set-Cookie");
			if (cookieHeaders.length > 0) {
				setCookieSync(ConfigManager.client);
				try {
					Thread.sleep(100);
				} catch (Exception ee) {
				}
			}

			checkStatusAndThrowExceptionWhenStatusIsNotOK(response);
			return writeResponseToFileAndGet(response, toFile);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			postRequest.abort();
			throw e;

		} finally {
		}

	}

	private static void checkStatusAndThrowExceptionWhenStatusIsNotOK(
			HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();

		Log.d(TAG, "response code:" + statusCode);

		if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("invalid response code:" + statusCode);
		}
	}

	/**
	 * Reads the whole body into memory, gunzipping it when Content-Encoding is gzip, then writes
	 * it to toFile and returns the same bytes so the caller can hash them. Any failure is wrapped
	 * in IOException; the stream is closed and the entity consumed either way.
	 */
	private static byte[] writeResponseToFileAndGet(HttpResponse response,
			File toFile) throws IOException {

		InputStream in = null;

		try {

			in = response.getEntity().getContent();
			Header contentEncoding = response
					.getFirstHeader(HTTP.CONTENT_ENCODING);
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
				Log.d(TAG, toFile.getAbsolutePath()
						+ " HttpResponse gZip Download END!!!");
			} else {
				Log.d(TAG, toFile.getAbsolutePath()
						+ " HttpResponse Download END!!!");
			}


			byte[] buf = StreamUtil.getBytes(in);

			StreamUtil.copyFileUsingFileChannels(buf, toFile);

			Log.d(TAG, toFile.getAbsolutePath() + " Download FILE CREATE!!!");

			return buf;
		} catch (Exception e) {
			Log.d(TAG, "Download " + e.getMessage());
			throw new IOException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			response.getEntity().consumeContent();
		}
	}

	/**
	 * Expects a JSON object with "filter", a list of extensions, and "table", an XML string of
	 * item elements with type and location attributes. Errors are logged, not rethrown; one raised
	 * before the table is replaced keeps the previous rules, one during parsing keeps the items
	 * read so far.
	 */
	public void setSecurityRuleTable(String retStr) {
		try {
			JSONObject header = (JSONObject) JSONValue.parse(retStr);

			securityListFilter = (String) header.get("filter");
			if (securityListFilter == null) securityListFilter = "";

			// Ensures a trailing semicolon, so "js;css" becomes "js;css;" and isTable can search
			// for "ext;".
			if (!securityListFilter.equals("")
					&& !securityListFilter.substring(
							securityListFilter.length() - 1).equals(";"))
				securityListFilter = securityListFilter + ";";
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser myxml = factory.newPullParser();
			StringReader sr = new StringReader((String) header.get("table"));
			myxml.setInput(sr);

			String type, location;
			int eventType = myxml.getEventType();
			securityRuleTable = new Vector();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (myxml.getName().equals("item")) {
						type = myxml.getAttributeValue(null, "type");
						location = myxml.getAttributeValue(null, "location");
						if (location == null) {
							// Falls back to the "localtion" attribute when "location" is absent.
							location = myxml.getAttributeValue(null, "localtion");
						}
						Hashtable ht = new Hashtable();

						ht.put("type", type);
						ht.put("location", location);

						securityRuleTable.add(ht);
					}
				}
				eventType = myxml.next();
			}
		} catch (XmlPullParserException e1) {
			Log.w(TAG, "[setSecurityRuleTable] XmlPullParserException.", e1);
		} catch (Exception e) {
			Log.w(TAG, "[setSecurityRuleTable] XmlPullParserException.", e);
		} finally {
		}
	}

	/**
	 * The first rule whose location is a prefix of key decides: "accept" gives true, any other
	 * type gives false, and no match or an empty table gives false. An accepted key must then also
	 * have its extension in the filter when one is set.
	 */
	public boolean isTable(String key) {
		boolean isTable = false;
		if (securityRuleTable == null || securityRuleTable.size() <= 0) {
			isTable = false;
		} else {
			Enumeration e = securityRuleTable.elements();
			while (e.hasMoreElements()) {
				Hashtable item = (Hashtable) e.nextElement();

				String location = (String) item.get("location");
				if ("accept".equals(item.get("type"))) {
					if (key.indexOf(location) == 0) {
						isTable = true;
						break;
					}
				} else {
					if (key.indexOf(location) == 0) {
						isTable = false;
						break;
					}
				}
			}
		}

		if (isTable) {
			if (!securityListFilter.equals("")) {

				String fileName = "";
				// The extension is the text after the last dot; a key with no dot or ending in one
				// gets none and is rejected. With filter "js;css;", "/www/app.js" passes and
				// "/www/app.json" does not.
				if (key.lastIndexOf('.') != -1 && key.lastIndexOf('.') < key.length() - 1)
					fileName = key.substring(key.lastIndexOf('.') + 1);

				if (fileName.equals("") || securityListFilter.indexOf(fileName + ";") < 0) {
					isTable = false;
				}

			}
		}

		return isTable;
	}
	
	
	/**
	 * Digests the bytes and renders them as lowercase hex, two digits per byte; an unknown
	 * algorithm returns null.
	 */
	public String getHashCode(byte[] read, String mode) {

		try {

			MessageDigest md = MessageDigest.getInstance(mode);
			md.update(read);

			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
				// 0x0a gives "10a" then "0a", and byte -1 masks to 255, giving "1ff" then "ff".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Parses the yyyyMMddHHmmss stamps from resourcelist by fixed positions, subtracting one from
	 * the month because Calendar months start at zero. Milliseconds keep the current value taken
	 * by getInstance.
	 */
	public Calendar getCalendar(String str) {
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(str.substring(0, 4)),
				Integer.parseInt(str.substring(4, 6)) - 1,
				Integer.parseInt(str.substring(6, 8)),
				Integer.parseInt(str.substring(8, 10)),
				Integer.parseInt(str.substring(10, 12)),
				Integer.parseInt(str.substring(12, 14)));
		return cal;
	}

	/**
	 * The first run and each later one come resourceLimit seconds apart; with 300 the sweep fires
	 * after 300000 ms and then every 300000 ms.
	 */
	private void startTimer() {
		Log.d(TAG, "startTimer!!!!!");
		timer = new Timer();
		initializeTimerTask();

		timer.schedule(timerTask, resourceLimit * 1000, resourceLimit * 1000);
	}

	/**
	 * Cancels the timer and clears the field so the next secured download can start a new one.
	 */
	private void stopTimerTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
