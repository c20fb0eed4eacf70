/*
 * Tracks soft-keyboard visibility for an FS16Activity and shows or hides the keyboard on request.
 * Visibility comes from two sources: InputMethodManager results delivered to
 * m_keyboardToggleEventReceiver, and global layout passes that compare the visible window height
 * with the display height captured at construction. A show result sets a flag that makes the next
 * layout pass be skipped. Hiding the keyboard, by either path, re-enables immersive mode. Key
 * codes are also turned into characters through the virtual-keyboard character map.
 */
package com.quavorio.lib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.quavorio.fs16.FS16Activity;

public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {
	private final static String TAG = "SoftKeyboard";

	private FS16Activity m_activity = null;
	private KeyCharacterMap m_keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
	/**
	 * volatile because the receiver, created with a null handler, may update this field from a
	 * thread other than the one reading it.
	 */
	private volatile boolean m_visible = false;
	/**
	 * The last state isKeyboardVisible logged, so only changes are logged.
	 */
	private boolean m_visibleBefore = false;
	/**
	 * A later window height equal to this value means the keyboard takes no space.
	 */
	private int m_initialViewHeight = -1;
	private ResultReceiver m_keyboardToggleEventReceiver = null;
	/**
	 * Set on a show result so that the layout pass that follows, possibly before the window
	 * shrinks, does not mark the keyboard hidden.
	 */
	private volatile boolean m_ignoreNextLayoutChange = false;
	
	public SoftKeyboard(FS16Activity activity) {
		m_activity = activity;
		m_initialViewHeight = m_activity.getDisplayHeight();
		m_keyboardToggleEventReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				if(resultCode == InputMethodManager.RESULT_SHOWN) {
					m_visible = true;
					m_ignoreNextLayoutChange = true;
				}
				else if(resultCode == InputMethodManager.RESULT_HIDDEN) {
					m_visible = false;
				}

				// The UNCHANGED results leave m_visible as it is and only log a disagreement with
				// the tracked state.
				if(resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN
				&& !m_visible)
					Log.w(TAG, "got unchanged-shown event, but keyboard is considered invisible!");
				else if(resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN
				&& m_visible)
					Log.w(TAG, "got unchanged-hidden event, but keyboard is considered visible!");
			}
		};
	}

	private int getWindowHeight() {
        Rect windowVisibleDisplayFrame = new Rect();
        m_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        return windowVisibleDisplayFrame.height();
	}

	/**
	 * Returns 0 when the key and meta state map to no character.
	 */
	public int getAsciiCode(int keyCode, int metaState) {
		return m_keyCharacterMap.get(keyCode, metaState);
	}

	public boolean isKeyboardVisible() {
		if(m_visibleBefore != m_visible) {
			if(m_visible)
				Log.v(TAG, "Keyboard shown");
			else
				Log.v(TAG, "Keyboard hid");
			m_visibleBefore = m_visible;
		}
		return m_visible;
	}

	@Override
	public void onGlobalLayout() {
		if(m_ignoreNextLayoutChange) {
			m_ignoreNextLayoutChange = false;
			return;
		}
		boolean oldState = m_visible;
		int windowHeight = getWindowHeight();
		// Layout passes can only detect hiding; showing is learned only from the receiver.
		if(m_visible && windowHeight == m_initialViewHeight) {
			// When we get this event, the keyboard got hidden by other means
			// than the showSoftKeyboard() method.
			m_visible = false;
		}
		
		if(oldState && !m_visible) {
			// For some reason, getting rid of the virtual keyboard also
			// exposes the navigation bars, so we adjust for that by enabling
			// immersive mode.
			m_activity.enableImmersiveMode();
		}
	}

	/**
	 * Returns true without calling the input method manager when the tracked state already matches
	 * the request; otherwise returns the result of the show or hide call.
	 */
	public boolean showSoftKeyboard(boolean showSoftKeyboard) {
		if(showSoftKeyboard == isKeyboardVisible()) {
			if(showSoftKeyboard)
				Log.v(TAG, "Soft keyboard was already visible.");
			else
				Log.v(TAG, "Soft keyboard was already hidden.");
			return true;
		}

		InputMethodManager inputMethodManager = (InputMethodManager) m_activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = m_activity.getWindow().getDecorView();
		boolean success = false;
		if(showSoftKeyboard) {
			Log.v(TAG, "Showing soft keyboard...");
			success = inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED, m_keyboardToggleEventReceiver);
		}
		else {
			Log.v(TAG, "Hiding soft keyboard...");
			success = inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0, m_keyboardToggleEventReceiver);
			if(success) {
				// For some reason, getting rid of the virtual keyboard also
				// exposes the navigation bars, so we adjust for that by enabling
				// immersive mode.
				m_activity.enableImmersiveMode();
			}
			else
				Log.d(TAG, "Hiding soft keyboard failed!");
		}
		return success;
	}
}
