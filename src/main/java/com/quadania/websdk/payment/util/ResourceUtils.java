/*
 * Looks up resource ids by name at runtime in the context's own package. getIdentifier returns 0
 * when no layout, string or view id has that name.
 */
package com.quadania.websdk.payment.util;

import android.content.Context;

public class ResourceUtils {

    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String id) {
        return context.getResources().getIdentifier(id, "string", context.getPackageName());
    }
    
    public static int getViewId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }
}
