/*
 * Cuts a string to at most length characters, passing null and shorter strings through unchanged.
 */
package kd.fi.cas.business.helper;

/**
 * 字符串处理
 */
public class StringHelper {

    /**
     * 截取前 length 个字符（超长字段入库前截断）
     */
    public static String subString(String str, int length) {
        return str == null || str.length() <= length ? str : str.substring(0, length);
    }
}
