package kd.fi.cas;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Start;
import kd.bos.host.Store;

/** Runs one operation from an input, as the start does (JSON with single quotes), and reads what it left. */
final class Runs {
    private Runs() {
    }

    /**
     * Runs with no option, passed on as the empty object "{}".
     */
    static OperationResult run(String data, String entity, String opKey, String ids) {
        return run(data, entity, opKey, ids, "{}");
    }

    static OperationResult run(String data, String entity, String opKey, String ids, String option) {
        // Runs with no system or app parameters, passed on as "{}".
        return runWith("{}", data, entity, opKey, ids, option);
    }

    /** As run, with the system and app parameters the job reads: a JSON object such as "{'cs108':'B,C'}" (other settings may follow it: ",'cache':{...}"). */
    static OperationResult runWith(String parameters, String data, String entity, String opKey, String ids, String option) {
        // The parts are pasted in unescaped. Data must be the members of an object and ids a
        // comma-separated list such as "1,2", both in single-quoted JSON.
        String input = "{'settings':{'user':1,'org':100,'parameters':" + parameters + "},'data':{" + data + "},'operation':{'entity':'"
                + entity + "','key':'" + opKey + "','ids':[" + ids + "],'option':" + option + "}}";
        // OrderedField keeps the members in the order they were written.
        return Start.run(JSON.parseObject(input, Feature.OrderedField));
    }

    static List<Map<String, Object>> changed(String entity) {
        // An entity with no changes gives an empty list rather than null.
        return Start.changes().getOrDefault(entity, Collections.emptyList());
    }

    /** The changed object of the entity with this id, or null. */
    static Map<String, Object> changedOne(String entity, Object id) {
        // Ids are compared as text, so 5 and "5" match. Only the first match is returned.
        return changed(entity).stream().filter(o -> String.valueOf(id).equals(String.valueOf(o.get("id")))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> bill, String entry) {
        // The cast is unchecked, and an entry the bill lacks gives null.
        return (List<Map<String, Object>>) bill.get(entry);
    }

    /** A field of the object as the store now holds it. */
    static Object stored(String entity, Object id, String name) {
        return Store.get().load(entity, id).get(name);
    }

    static int num(Object o) {
        // Null throws NullPointerException, and a non-number throws ClassCastException. A fraction
        // is cut off, so 2.9 gives 2.
        return ((Number) o).intValue();
    }

    static String messages(OperationResult result) {
        // Error and validation messages are joined by "|". The result's own message follows with
        // no separator.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"))
                + (result.getMessage() == null ? "" : result.getMessage());
    }
}
