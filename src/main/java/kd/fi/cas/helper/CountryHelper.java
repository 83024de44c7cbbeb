/*
 * Decides whether a country record means mainland China by its two-letter code, ignoring case and
 * treating a missing country as China.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区帮助类
 */
public class CountryHelper {
    private static final String CHINA = "CN";

    /** 是否中国大陆（未填写国家时视为中国大陆） */
    public static boolean isChina(DynamicObject country) {
        return country == null || CHINA.equalsIgnoreCase(country.getString("twocountrycode"));
    }
}
