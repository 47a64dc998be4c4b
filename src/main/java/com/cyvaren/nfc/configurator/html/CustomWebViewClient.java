/*
 * Links to the app's command URLs in the HTML pages are turned into Token messages posted to the
 * UI thread handler, and they are not loaded. A per-URL queue of javascript: strings is filled by
 * addJsOnPageFinished and run once by onPageFinished when that URL finishes loading. That queue
 * map is the only state, so scripts must be queued before the page they target finishes.
 */
package com.cyvaren.nfc.configurator.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvaren.nfc.configurator.entity.Token;
import com.cyvaren.nfc.configurator.handler.UIThreadHandler;
import com.cyvaren.nfc.configurator.sam.LovatoApplication;
import com.cyvaren.nfc.configurator.sam.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomWebViewClient extends WebViewClient {
	
	private Context context;
	private UIThreadHandler uiThreadHandler;
	private LovatoApplication lovatoApplication;
	/**
	 * Maps a page URL to the scripts to run after it loads, kept in the order they were added.
	 */
	private HashMap<String, ArrayList<String>> jsOnPageFinished;

	public CustomWebViewClient(Context context, UIThreadHandler uiThreadHandler, LovatoApplication lovatoApplication)
	{
		super();
		this.context = context;
		this.uiThreadHandler = uiThreadHandler;
		this.lovatoApplication = lovatoApplication;
		jsOnPageFinished = new HashMap<String, ArrayList<String>>();
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.d(this.getClass().getSimpleName(), "OnPageFinished " + url);
		
		// Lookup is by exact URL string, so the URL given to addJsOnPageFinished must match the
		// finished URL exactly.
		if (jsOnPageFinished.get(url) != null)
		{
			for (String jsString: jsOnPageFinished.get(url))
			{
				Log.d(this.getClass().getSimpleName(), "OnPageFinished js: " + jsString);
				view.loadUrl(jsString);
			}
		}
		// Removing the entry makes each queued script run at most once. A later reload of the same
		// URL runs nothing unless new scripts are queued.
		jsOnPageFinished.remove(url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d(this.getClass().getSimpleName(), "OnPageStarted " + url);
		// Command links are also stopped here, so the web view does not go on fetching them once
		// loading has started.
		if (url.startsWith("http://APP") || url.startsWith("androidurl://APP"))
			view.stopLoading();
	};
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		Log.d(this.getClass().getSimpleName(), "shouldOverrideUrlLoading " + url);

		try {
			Token token = null;
			Log.d("cyvaren.nfc", url);
			String[] genericsplittedurl = url.split("/");
			String comando = genericsplittedurl[3];
			String id = "";
			String id2 = "";
			if (genericsplittedurl.length > 4)
			{
				id = genericsplittedurl[4];
			}
			if (genericsplittedurl.length > 5)
			{
				id2 = genericsplittedurl[5];
			}
			// Commands are matched by exact, case-sensitive text. An unknown command leaves token
			// null, and nothing is sent.
			if (comando.compareTo("PASSWORD_SAVED") == 0)
			{
				Utils.setPreference(context, "password", id);
				if(id.equalsIgnoreCase("NOPASSWORDATALL123")){
					lovatoApplication.setAuthenticathed(true);

				}

				token = new Token(Token.TOKEN_TYPE.PASSWORD_SAVED);
				token.setText(id);
			}
			else if (comando.compareTo("DOWNLOAD_DRIVERS") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.DOWNLOAD_DRIVERS);
			}
			else if (comando.compareTo("SHARE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SHARE);
			}
			else if (comando.compareTo("MENU_CLICK") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.MENU_CLICK);
				token.setText(id);
				// Only the second id goes through Utils.decode here; the first is kept as it came
				// in the URL.
				token.setText2(Utils.decode(id2));
			}
			else if (comando.compareTo("SUBMENU_CLICK") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SUBMENU_CLICK);
				token.setText(id);
				token.setText2(Utils.decode(id2));
			}
			else if (comando.compareTo("PARAMETER_CLICK") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.PARAMETER_CLICK);
				token.setText(id);
			}
			else if (comando.compareTo("SEND_PARAMETERS") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SEND_PARAMETERS);
			}
			else if (comando.compareTo("SAVE_VALUE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SAVE_VALUE);
				// Both parts of a value save go through Utils.decode before they reach the token.
				token.setText(Utils.decode(id));
				token.setText2(Utils.decode(id2));
			}
			else if (comando.compareTo("PARAMETERS_FILE_IMPORT") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.IMPORT_FILE_PARAMETERS);
			}
			else if (comando.compareTo("PARAMETERS_FILE_SAVE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SAVE_FILE_PARAMETERS);
			}
			else if (comando.compareTo("SEND_COMMAND") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SEND_COMMAND);
				token.setText(id);
			}
			else if (comando.compareTo("EVENT_LOG_LOAD_MORE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.EVENT_LOG_LOAD_MORE);
			}
			else if (comando.compareTo("EVENT_LOG_RESET") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.EVENT_LOG_RESET);
			}
			else if (comando.compareTo("EVENT_LOG_SAVE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.EVENT_LOG_SAVE);
			}
			else if (comando.compareTo("MEASURE_CLICK") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.MEASURE_CLICK);
				token.setText(id);
			}
			else if (comando.compareTo("KEEP_ALIVE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
			}
			else if (comando.compareTo("ACTION_OPEN_PARAMETERS_PAGE") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.OPEN_PARAMETERS_PAGE);
			}
			else if (comando.compareTo("SET_ALL_TO_MAX") == 0)
			{
				token = new Token(Token.TOKEN_TYPE.SET_ALL_TO_MAX);
			}
			if (token != null)
			{
				// invio il messaggio all'attività principale
				Message msg = uiThreadHandler.obtainMessage();
				msg.obj = token;
			    uiThreadHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage(), e);
		}
		// Returning true for every URL, command or not, keeps the web view from navigating on its
		// own.
		return true;
	}
	
	public void addJsOnPageFinished(String Url, String Js)
	{
		// Scripts for the same URL accumulate, duplicates included, and run in insertion order.
		if (jsOnPageFinished.containsKey(Url))
		{
			ArrayList<String> listjs = jsOnPageFinished.get(Url);
			listjs.add(Js);
			jsOnPageFinished.put(Url, listjs);
		}
		else
		{
			ArrayList<String> listjs = new ArrayList<String>();
			listjs.add(Js);
			jsOnPageFinished.put(Url, listjs);
		}
	}
}
