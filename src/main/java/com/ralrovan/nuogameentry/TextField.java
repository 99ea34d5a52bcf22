/*
 * Shows a single native EditText over the game screen and reports typing and keyboard height back
 * through the two native methods. onCreate must run first: it builds the field, adds it to the
 * activity's content, hides it and installs the back-key, editor-action, character-filter and
 * layout listeners. The static calls forward to the instance, and each change to the field is
 * posted to the UI thread, where mIsOpen is set and read. keyboardTextEvent receives code 0 on
 * open, 2 on an editor action and 3 on back, each with the field's text.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TextField
{
	/**
	 * Public
	 */
	public static void onCreate(Activity _activity)
	{
		mSingleton = new TextField(_activity);
	}
	/**
	 * _style 0 is plain text, 1 email and 2 the ID mode, each with a matching character filter;
	 * _hide_content masks input only for styles 0 and 2.
	 */
	public static void open(String _text, int _x, int _y, int _width, int _height, int _style, boolean _hide_content)
	{
		try
		{
			mSingleton.internalOpen(_text, _x, _y, _width, _height, _style, _hide_content);
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	public static void setPosition(int _x, int _y, int _width, int _height)
	{
		try
		{
			mSingleton.internalSetPosition(_x, _y, _width, _height);
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	public static void setText(String _text)
	{
		try
		{
			mSingleton.internalSetText(_text);
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	public static void close()
	{
		try
		{
			mSingleton.internalClose();
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	public static void onPause()
	{
		try
		{
			mSingleton.internalOnPause();
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	public static void onResume()
	{
		try
		{
			mSingleton.internalOnResume();
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	
	// Signle line text input
	public static native void keyboardTextEvent(int _event, String _text);
	
	// Reports the change in height of the homogeneous keyboard.
	public static native void keyboardHeight(float _height);
	
	/**
	 * Private
	 */
	private static final boolean LOG_ENABLED = false;
	private static TextField mSingleton = null;
	private EditText mTextEditField = null;
	private Activity mActivity = null;
	private InputMethodManager mKeyboard = null;
	private CharacterFilter mInputFilter = null;
	/**
	 * True from the end of an open until the next close; the back-key, editor-action and layout
	 * listeners report nothing while it is false.
	 */
	private boolean mIsOpen = false;
	/**
	 * Last keyboard height sent to native code, as a fraction of the root view height; starts at
	 * 0.
	 */
	private float mHomogeneousKeyboardHeight = 0;
	
	private TextField(Activity _activity)
	{
		mActivity = _activity;
		
		mTextEditField = new EditText(mActivity.getApplicationContext())
		{
		    @Override
		    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		    	boolean eventHandled = false;
		        // While open, back is consumed and reports the current text with code 3 instead of
		        // reaching the default handling; when closed it takes the normal EditText path.
		        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mIsOpen) {
					keyboardTextEvent(3, mTextEditField.getText().toString());
		            eventHandled = true;
		        } else {
		        	eventHandled = super.onKeyPreIme(keyCode, event);
		        }
		        return eventHandled;
		    }			
		};
		 
		//InputMethodManager is required to manually toggle the virtual keyboard
		mKeyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mActivity.addContentView(mTextEditField, params);
		// Start out hidden
		internalClose();
		
		mTextEditField.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		
		TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (mIsOpen) {
					keyboardTextEvent(2, mTextEditField.getText().toString());
		            //return false to allow the keyboard to close
		        }
				
		        return false;
		    }
		};
		
		mTextEditField.setOnEditorActionListener(editorActionListener);
		
		mInputFilter = new CharacterFilter(mTextEditField);
		
		final View decorView = mActivity.getWindow().getDecorView();
		ViewTreeObserver v = decorView.getViewTreeObserver();
		v.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener(){  
 
		    @Override
		    public void onGlobalLayout() {
		    	// Runs on every layout pass of the window but measures and reports only while the
		    	// field is open.
		    	if(mIsOpen) {
			       Rect r = new Rect();
		           //r will be populated with the coordinates of your view that area still visible.
			       decorView.getWindowVisibleDisplayFrame(r);

			       float height = decorView.getRootView().getHeight();
			       float area =  r.bottom - r.top;
			       // Covered fraction of the screen. With a root height of 2000 and a visible
			       // frame 1200 tall, (2000 - 1200) / 2000 gives 0.4.
			       float keyboardHeight = (height - area)/height;
			       // Only a change is sent, so repeated layout passes while the keyboard stays put
			       // send nothing.
			       if(keyboardHeight != mHomogeneousKeyboardHeight) {
			    	   mHomogeneousKeyboardHeight = keyboardHeight;
				       keyboardHeight(mHomogeneousKeyboardHeight);
			       }
		    	}
		    }
		});
	}
	private void internalOpen(final String _text, final int _x, final int _y, final int _width, final int _height, final int _style, final boolean _hide_content)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				int inputType = 0;
			
				switch (_style) {
				case 0:
				{
					inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
					if (_hide_content)
						inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;					
					mInputFilter.setMode(CharacterFilter.UNRESTRICTED);
				}
				break;
				case 1:
				{
					inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					mInputFilter.setMode(CharacterFilter.EMAIL_MODE);
				}
				break;
				case 2: // ID
				{
					inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
					if (_hide_content)
						inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
					else
						inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
					
					mInputFilter.setMode(CharacterFilter.ID_MODE);
				}
				break;
				// An unknown style sets no text class and does not call setMode, so the filter
				// keeps the mode left by the previous open.
				default:
				{
					inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				}
				break;
				}
				mTextEditField.setText(_text);
				mTextEditField.setInputType(inputType);
				// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with its
				// full-screen edit view, for example in landscape.
				mTextEditField.setImeOptions(mTextEditField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				mTextEditField.setText(_text);
				mTextEditField.setEnabled(true);
				mTextEditField.setVisibility(View.VISIBLE);
				// Coordinates are relative to the parent. Width is pinned by setting both minimum
				// and maximum, while height only gets a minimum.
				mTextEditField.setX(_x);
				mTextEditField.setY(_y);
				mTextEditField.setMinimumWidth(_width);
				mTextEditField.setMaxWidth(_width);
				mTextEditField.setMinimumHeight(_height);
				mTextEditField.setTextColor(Color.WHITE);
				mTextEditField.setBackgroundColor(Color.TRANSPARENT);
				try
				{
					// Sets TextView's private cursor drawable field to 0 by reflection; if the
					// field is missing or inaccessible, the exception is swallowed and the default
					// cursor stays.
					Field cField = TextView.class.getDeclaredField("mCursorDrawableRes");
					cField.setAccessible(true);
					cField.set(mTextEditField, 0); 
				}
				catch (Exception ex) {
					// Hope for the best
				
				}
				// The keyboard is shown only for the focused view, so focus comes first.
				mTextEditField.requestFocus();
				mKeyboard.showSoftInput(mTextEditField, 0);
				// Select the text.
				mTextEditField.selectAll();
				// Native code gets code 0 with the starting text just before mIsOpen becomes true.
				keyboardTextEvent(0, _text);
				mIsOpen = true;
			}
		});
	}
	private void internalSetPosition(final int _x, final int _y, final int _width, final int _height)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Unlike open, this leaves the maximum width set by the last open unchanged.
				mTextEditField.setX(_x);
				mTextEditField.setY(_y);
				mTextEditField.setMinimumWidth(_width);
				mTextEditField.setMinimumHeight(_height);
			}
		});
	}
	private void internalSetText(final String _text)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mTextEditField.setText(_text);
				
			}
		});
	}	
	/**
	 * Posted to the UI thread, so a close from another thread takes effect on the next UI loop
	 * rather than at once.
	 */
	private void internalClose()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mTextEditField != null)
				{
					mTextEditField.setVisibility(View.INVISIBLE);
					mTextEditField.setEnabled(false);
					mTextEditField.setText("");
					mIsOpen = false;
				}
			}
		});
	}
	private void internalOnPause()
	{
		// An open field stays open, so that onResume shows its keyboard again.
		if(!mIsOpen)
		{
			internalClose();
		}
	}
	private void internalOnResume()
	{
		// if the text field was open previously, reopen for now
		if(this.mTextEditField.getVisibility() == View.VISIBLE)
		{
			// A daemon timer, so a pending task does not keep the process alive.
			final Timer timer = new Timer( true );
			timer.schedule( new TimerTask() 
			{
				@Override
				public void run() 
				{  
					mActivity.runOnUiThread(new Runnable() 
					{
						 @Override
						 public void run() 
						 {
							// show the soft keyboard on the android UI thread.
							mKeyboard.showSoftInput(mTextEditField, 0);
							
							// stop the timer task
							timer.cancel();
							timer.purge(); 
						 }
					});
				} 
			}, 500, 10000 );
		}
	}

	/**
	 * The constructor installs it as the field's only input filter. setMode chooses the allowed
	 * characters, and an empty set lets everything through.
	 */
	private class CharacterFilter implements InputFilter
	{
		/**
		 * These values match the style numbers 0, 1 and 2 that internalOpen switches on.
		 */
		public static final int UNRESTRICTED = 0;	
		public static final int EMAIL_MODE = 1;
		public static final int ID_MODE = 2;
		private String allowedChars = "";
		private int mode = UNRESTRICTED;
		
		CharacterFilter(EditText _edittext)
		{
			_edittext.setFilters(new InputFilter[]{this});
		}
		
		/**
		 * An unknown mode still updates mode but leaves the allowed characters from before.
		 */
		public void setMode(int _mode)
		{
			switch(_mode)
			{
				case UNRESTRICTED :
					allowedChars = "";
					break;
				case EMAIL_MODE :
					allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.@-+";
					break;
				case ID_MODE :
					allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
					break;
			}
			
			mode = _mode;
		}
		
		/**
		 * In ID mode a digit is refused as the first character, so an ID cannot start with one.
		 * For example, typing "7" into an empty field is dropped, and pasting "a1" keeps both.
		 */
		private boolean isAllowed(char _char, boolean _first)
		{
			// empty string means we allow everything
			if(allowedChars.isEmpty())
			{
				return true;
			}
			else if(mode == ID_MODE &&
					_first && 
					_char >= '0' && _char <= '9')
			{
				return false;
			}
			else
			{
				for(int i = 0; i < allowedChars.length(); i++)
				{
					if(allowedChars.charAt(i) == _char)
					{
						return true;
					}
				}
				return false;
			}
		}
		
		/**
		 * Trace for ID mode, pasting "7a" into an empty field: '7' sits at position 0 with nothing
		 * kept yet, so it is refused. 'a' still counts as first because kept is empty, and it is
		 * kept, giving "a".
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// anything that isn't allowed gets trashed
			StringBuilder kept = new StringBuilder();
			for(int i = start; i < end; i++)
			{
				// Only the allowed characters of an insertion are kept. Returning null keeps the
				// source whole. For example, pasting "a!" in ID mode keeps "a".
				if(isAllowed(source.charAt(i), dstart + kept.length() == 0))
				{
					kept.append(source.charAt(i));
				}
			}
			return kept.length() == end - start ? null : kept;
		}
	}
}
