/*
 * Shows a web page in a WebView under a title bar with a back button, taking "title" and "url"
 * from the arguments. initViews clears the WebView's stored state, enables JavaScript and DOM
 * storage with caching off, and loads the URL. MWebViewClient keeps link navigation inside the
 * view and shows the loading dialog while each page loads. Back taps and outMethod both pop the
 * fragment through the activity. onDestroyView clears the view again, hides the keyboard, removes
 * all cookies and destroys the WebView.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;

public class BackWebViewFragment extends BaseFragment implements AliTailorClientConstants ,View.OnClickListener{
	private WebView webview;
	private String url;
	private MainActivity mTabActvity;
	private WebSettings settings;
	private Activity activity;
	private SharePreferenceUtil sp;
	private RelativeLayout back;
	private String title;
	private TextView ttl;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mTabActvity = (MainActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = new SharePreferenceUtil(mTabActvity);
		// Arguments must be set before display; without a Bundle the next line throws
		// NullPointerException.
		Bundle data = getArguments();
		title=data.getString("title");
		UtilsLog.d("====", "title2=="+title+"==");
		url = data.getString("url");

		UtilsLog.i("berton", "webview fragment " + url + "   "+title);

		View v = inflater.inflate(R.layout.fragment_webview, null);
		activity = getActivity();

		initViews(v);
		v.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		return v;
	}

	@Override
	public void onDestroyView() {
		UtilsLog.d("====", "title1=="+title);
		// Clearing and hiding the keyboard both use the WebView, so destroy must come last; the
		// WebView cannot be used after it.
		this.clearCache();
		Utils.hideInputMethod(activity, webview);
		// CookieManager is process-wide, so this clears cookies for every WebView in the app, not
		// just this page's.
		removeCookie(activity);
		webview.destroy();
		super.onDestroyView();
	}

	private void initViews(View v) {
		webview = (WebView) v.findViewById(R.id.webview);
		back = (RelativeLayout) v.findViewById(R.id.back);
		ttl=(TextView) v.findViewById(R.id.title);
		ttl.setText(title);
		clearCache();
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_NO_CACHE sends every load to the network, which fits with clearCache wiping the
		// disk cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.loadUrl(url);
		Log.i("berton", "berton ======  " + url);
		
		webview.setWebViewClient(new MWebViewClient());
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(false);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backPress();
			}
		});
	}

	@Override
	public void outMethod(Object object, MethodType methodType) {
		super.outMethod(object, methodType);
		backPress();
	}

	private void backPress() {
		mTabActvity.backFragment();
	}

	private class MWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			UtilsLog.d("berton", "url before" + url);

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UtilsLog.d("berton", "url1===" + url);
			// Hides any dialog left from an earlier load before showing a new one; onPageFinished
			// hides it again.
			LoadingD.hideDialog();
			LoadingD.showDialog(mTabActvity);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			UtilsLog.d("berton", "url2===" + url);
			LoadingD.hideDialog();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			UtilsLog.d("berton", "realm" + realm);
		}
	}

	private void removeCookie(Context context) {
		// On the CookieSyncManager API, createInstance must run before getInstance; sync then
		// flushes the removal to storage.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Resets the shown content, remembered SSL choices, find matches, back history and form data.
	 * clearCache(true) also deletes the on-disk cache files.
	 */
	private void clearCache() {
		UtilsLog.d("====", "web==");
		webview.clearView();
		webview.clearSslPreferences();
		webview.clearMatches();
		webview.clearHistory();
		webview.clearFormData();
		webview.clearCache(true);
		webview.clearDisappearingChildren();
	}

	@Override
	public void onClick(View v) {
		
	}
}
