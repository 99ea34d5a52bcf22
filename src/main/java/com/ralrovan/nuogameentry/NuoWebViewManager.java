/*
 * Keeps a registry of web view controllers keyed by integer id and exposes it through static
 * calls, so callers handle only ids. startup must run first to build the single instance from the
 * activity and the layout that hosts the views. Each static call looks the id up in the shared map
 * and forwards to that controller, passing the host layout when a view is destroyed. Before
 * startup, after shutdown, or for an id not in the map, calls do nothing and getters return -1,
 * null or false.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Set;

public class NuoWebViewManager
{
	/**
	 * Maps the id returned by each controller's getId to that controller; destructor sets it to
	 * null, and every static call checks for that before use.
	 */
	private HashMap<Integer, WebViewController> mWebViews = null;
	private Activity mActivity = null;
	private FrameLayout mMainView = null;
	/**
	 * Public Static
	 */
	private static NuoWebViewManager SINGLETON;
	/**
	 * Builds a fresh instance each time; an earlier instance is replaced without its destructor
	 * being run.
	 */
	public static void startup(Activity _activity, FrameLayout _nuoMainLayout)
	{
		SINGLETON = new NuoWebViewManager(_activity, _nuoMainLayout);
	}
	/**
	 * destructor runs before the reference is dropped because it needs this instance's map and
	 * host layout.
	 */
	public static void shutdown()
	{
		SINGLETON.destructor();
		SINGLETON = null;
	}
	public NuoWebViewManager(Activity _activity, FrameLayout _view) {
		mWebViews = new HashMap<Integer, WebViewController>();
		mActivity = _activity;
		mMainView = _view;
	}
	
	/**
	 * Passes the host layout to each controller's destroyWebView, then drops the map and layout
	 * rather than clearing the map.
	 */
	public void destructor() {
		Set<Integer> keys = mWebViews.keySet();
		for (Integer id : keys) {
			WebViewController controller = mWebViews.get(id);
			if(controller != null) {
				controller.destroyWebView(mMainView);
			}
		}
		mWebViews = null;
		mMainView = null;
	}
	/**
	 * Returns the new controller's id, or -1 without an instance. If a controller reports an id
	 * already in the map, the new entry replaces the old one.
	 */
	public static int createWebView() {
		int retVal = -1;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = new WebViewController(SINGLETON.mActivity, SINGLETON.mMainView);
			SINGLETON.mWebViews.put(controller.getId(), controller);
			retVal = controller.getId();
		}
		return retVal;
	}
	/**
	 * Destroys the view before removing the entry, so the controller is still reachable while it
	 * detaches from the host layout; an unknown id does nothing.
	 */
	public static void destroyWebView(int id) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.destroyWebView(SINGLETON.mMainView);
				SINGLETON.mWebViews.remove(id);
			}
		}
	}
	
	public static void setURL(int id, String url) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.loadUrl(url);
			}
		}
	}
	
	public static String getTitle(int id) {
		String retVal = null;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.getTitle();
			}
		}
		return retVal;
	}
	
	public static String getURL(int id) {
		String retVal = null;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.getUrl();
			}
		}
		return retVal;
	}
	
	/**
	 * Returns whatever array the controller's getViewSize gives, or null for an unknown id or with
	 * no instance.
	 */
	public static int[] getDimensions(int id) {
		int[] retVal = null;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.getViewSize();
			}
		}
		return retVal;
	}
	
	/**
	 * False means either not loading or no such id; the result alone cannot tell the two apart.
	 */
	public static boolean isLoading(int id) {
		boolean retVal = false;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.isLoading();
			}
		}
		return retVal;
	}
	
	public static boolean canBack(int id) {
		boolean retVal = false;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.canGoBack();
			}
		}
		return retVal;
	}
	
	public static boolean canForward(int id) {
		boolean retVal = false;
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				retVal = controller.canGoForward();
			}
		}
		return retVal;
	}
	
	/**
	 * Width, height, position, alpha and visibility are forwarded unchanged, with no range check
	 * at this level.
	 */
	public static void setSize(int id, int width, int height) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.setSize(width, height);
			}
		}
	}
	
	public static void setTranslation(int id, int left, int top) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.setTranslation(left, top);
			}
		}
	}
	
	public static void setAlpha(int id, float alpha) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.setAlpha(alpha);
			}
		}
	}
	
	public static void setVisible(int id, boolean visible) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.setVisible(visible);
			}
		}
	}

	
	public static void goBack(int id) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.goBack();
			}
		}
	}
	
	public static void goForward(int id) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.goForward();
			}
		}
	}
	
	public static void refresh(int id) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.reload();
			}
		}
	}
	
	public static void stop(int id) {
		if(SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewController controller = SINGLETON.mWebViews.get(id);
			if(controller != null) {
				controller.stopLoading();
			}
		}
	}
}
