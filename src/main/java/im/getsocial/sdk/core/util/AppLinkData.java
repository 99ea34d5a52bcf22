/*
 * Fetches deferred Facebook app link data through reflection, looking up the Facebook SDK classes
 * by name at runtime. It builds a dynamic proxy that implements the SDK's completion interface and
 * passes it, with the application context, to the static fetch method. When the proxy is called,
 * it pulls a URL out of its first argument and hands it, or null, to the caller's
 * CompletionHandler. Reflection failures are only logged, and the caller's handler is not called
 * on those paths.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {
    private static final String TAG = "Facebook AppLinkData";

    public static void fetchDeferredAppLinkData(final Context context, final CompletionHandler completionHandler) {
        try {
            Class completionHandlerClass = Class.forName("com.facebook.b.a$a");
            final Object facebookCompletionHandler =
                    Proxy.newProxyInstance(completionHandlerClass.getClassLoader(), new Class[]{completionHandlerClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
                            String url = null;

                            if (objects != null && objects.length > 0 && objects[0] != null) {
                                url = parseBundleToken(objects[0]);
                            }

                            completionHandler.onDeferredAppLinkDataFetched(url);

                            // The proxied callback returns nothing, so null is returned.
                            return null;
                        }
                    });

            Class appLinkClass = Class.forName("com.facebook.b.a");
            Method method = appLinkClass.getMethod("fetchDeferredAppLinkData", Context.class, completionHandlerClass);
            // The target method is static, so the receiver is null.
            method.invoke(null, context.getApplicationContext(), facebookCompletionHandler);

        } catch (InvocationTargetException e) {
            Log.e(TAG, e, "");
        } catch (IllegalAccessException e) {
            Log.e(TAG, e, "");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Failed to find class com.facebook.applinks.AppLinkData, make sure you're using Facebook SDK 4.x");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e, "");
        }
    }

    /**
     * Reads the private "arguments" field declared by the class looked up here, so the object
     * passed in must be an instance of that class. Any failure is logged, and null is returned.
     */
    static String parseBundleToken(Object arguments) {
        String url = null;
        try {
            Field field = Class.forName("com.facebook.b.a").getDeclaredField("arguments");
            field.setAccessible(true);
            JSONObject json = (JSONObject) field.get(arguments);
            String applinkUrl = json.getString("com.facebook.platform.APPLINK_NATIVE_URL");

            // Worked example: for "a=b", indexOf gives 1, so the result is "b". With no '=',
            // indexOf gives -1, the index becomes 0, and the whole string is returned.
            int index = applinkUrl.indexOf("=") + 1; //add 1 to move position after '='
            url = applinkUrl.substring(index, applinkUrl.length());
        } catch (ClassNotFoundException | JSONException | IllegalAccessException | NoSuchFieldException ex) {
            Log.e(TAG, ex);
        }
        return url;
    }

    public interface CompletionHandler {
        public void onDeferredAppLinkDataFetched(String appLinkData);
    }
}
