// Test shadow over NuoBilling's natives: records what reaches the engine, which accepts every signal.
package com.ralrovan.nuogameentry.Billing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NuoBilling.class)
public class ShadowNuoBilling
{
    public static final List<String> engine = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static boolean pushNativeSignal(int requestCode, int responseCode, String receipt, String productId)
    {
        engine.add("pushNativeSignal(" + requestCode + ", " + responseCode + ", " + receipt + ", " + productId + ")");
        return true;
    }

    @Implementation
    protected static void addProduct(String productId, String name, String desc, String priceStr, float priceDecimal, int amount)
    {
        engine.add("addProduct(" + productId + ", " + name + ", " + priceStr + ", " + priceDecimal + ", " + amount + ")");
    }
}
