// Stand-in for ShareSDK (a sharing and sign-in service, not served): keeps the app key and each platform's settings.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static String appKey;
    private static final Map<String, HashMap<String, Object>> platformDevInfo = new HashMap<>();

    public static void initSDK(Context context, String key) {
        appKey = key;
    }

    public static void setPlatformDevInfo(String platform, HashMap<String, Object> devInfo) {
        platformDevInfo.put(platform, devInfo);
    }
}
