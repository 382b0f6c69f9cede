package renvanix.plugin.misc;

import android.webkit.WebViewClient;

/**
 * The app's WebViewClient. It keeps the list of bundled assets that copyResource copied, as
 * "www/a.html,www/b.js,".
 */
public class OverrideWebViewClient extends WebViewClient {
	private static OverrideWebViewClient client = null;

	String assetList = "";

	public static synchronized OverrideWebViewClient getInstance() {
		if (client == null) {
			client = new OverrideWebViewClient();
		}
		return client;
	}

	public void setAssetList(String assetList) {
		this.assetList = assetList;
	}
}
