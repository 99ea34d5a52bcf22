/*
 * Resolves a promoter id in order from the SDK's user info, then the preferences cache, then a
 * file on external storage, and keeps it in a static field. A value from user info is written to
 * both of the other sources, and a value found only in the file is copied into preferences.
 * refresh returns the instance field, which stays null until getInstance has been called.
 */
package com.quadania.sdk.core;

import android.text.TextUtils;

public class PromoterManager {
    private static PromoterManager instance = null;
    private static String promoterId = "";

    /**
     * 初始化方法
     * @return PromoterManager
     */
    public static PromoterManager refresh() {
        // A non-empty value here takes priority over anything stored earlier.
        promoterId = BaseSdk.getInstance().getUserInfo().get("config.promoterid");
        if (TextUtils.isEmpty(promoterId)) {
            promoterId = PrefsCache.getString(BaseSdk.getInstance().getContext(), "promoterid");
            if (TextUtils.isEmpty(promoterId)) {
                // readFromSdCard gives null when storage is not mounted or the file is missing,
                // and that value is still written to preferences.
                promoterId = StorageUtil.readFromSdCard("/giant/config/promoterid.txt");
                PrefsCache.putString(BaseSdk.getInstance().getContext(), "promoterid", promoterId);
            }
        } else {
            PrefsCache.putString(BaseSdk.getInstance().getContext(), "promoterid", promoterId);
            StorageUtil.writeToSdCard("/giant/config/", "promoterid.txt", promoterId);
        }
        // After refresh, getPromoterId returns "" instead of null when no source had an id.
        if (TextUtils.isEmpty(promoterId)) {
            promoterId = "";
        }
        return instance;
    }
    /**
     * 获取单例
     * @return PromoterManager 单例
     */
    public static PromoterManager getInstance() {
        // Creation is not synchronized, so concurrent first calls can each create an instance.
        if (instance == null) {
            instance = new PromoterManager();
        }
        return instance;
    }

    /**
     * 返回推广人id
     * @return 返回推广人id 如果id不为空则返回该人id 不存在则返回空
     */
    public static String getPromoterId() {
        return promoterId;
    }
}
