/*
 * Translates between page urls, class names and page tags through three static lookup maps. Each
 * lookup returns the stored value when its key is present and otherwise falls back to its own
 * input: the url itself, or the class's fully qualified name.
 */
package com;

import java.util.HashMap;
import java.util.Map;

public class RouterUtil {
    private static Map<String, String> routerMap = new HashMap<>(); //配置路由
    private static Map<String, String> routerPageUrlMap = new HashMap<>();//配置类名与pageUrl映射
    private static Map<String, String> routerPageTagMap = new HashMap<>();//配置类名与pageTag映射

    /**
     * 根据pageUrl获取路由
     */
    public static String getRouterUrl(String pageUrl) {
        // containsKey is checked rather than a null result from get, so a key stored with a null
        // value returns null instead of falling back.
        if (routerMap.containsKey(pageUrl)) {
            return routerMap.get(pageUrl);
        }
        return pageUrl;
    }


    /**
     * 根据路由获取pageUrl
     */
    public static String getPageUrl(Class aClass) {
        // The lookup key is the fully qualified class name from getName, so classes with the same
        // simple name in different packages stay apart.
        if (routerPageUrlMap.containsKey(aClass.getName())) {
            return routerPageUrlMap.get(aClass.getName());
        }
        return aClass.getName();
    }

    /**
     * 根据路由获取pageTag
     */
    public static String getPageTag(Class aClass) {
        if (routerPageTagMap.containsKey(aClass.getName())) {
            return routerPageTagMap.get(aClass.getName());
        }
        return aClass.getName();

    }

}
