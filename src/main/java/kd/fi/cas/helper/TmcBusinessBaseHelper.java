/*
 * Joins a list of ids into comma-separated text; for example [1, 2, 3] gives 1,2,3, and an empty
 * list gives an empty string.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {

    /**
     * id 集合转为 SQL in 条件用的逗号分隔串
     */
    public static String idListToString(List<Long> idList) {
        return idList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
