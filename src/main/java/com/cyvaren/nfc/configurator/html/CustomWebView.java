/*
 * Web view whose keyboard input connection is wrapped, so that any editor action from the soft
 * keyboard hides the keyboard instead of reaching the page. A new wrapper is made each time the
 * system asks for a connection.
 */
package com.cyvaren.nfc.configurator.html;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private class MyConnection extends InputConnectionWrapper {

		public MyConnection(InputConnection target) {
			// false marks the wrapper as not mutable, so its target stays fixed.
			super(target, false);
		}

		@Override
		public boolean performEditorAction(int actionCode) {
			// nasconde la tastiera su qualsiasi azione dell'editor
			View focusedView = getRootView();
			if (focusedView != null) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						focusedView.getWindowToken(), 0);
			}
			// The action is never forwarded to the wrapped connection, and true reports it as
			// handled.
			return true;
		}

	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo att) {
		// When the page offers no input connection, null is passed on and no wrapper is made.
		if (super.onCreateInputConnection(att) != null)
			return new MyConnection(super.onCreateInputConnection(att));
		else
			return null;
	}
}
