// Stand-in for the Cosmic platform (kd.bos): the start, which does the platform's part of running one operation.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Reads a JSON input (settings; the objects of each entity, references as {"entity", "id"}; the operation:
 * entity, key, ids, option), puts it in the store, runs the operation, and prints the OperationResult and
 * then, as JSON, the stored objects that the run added or changed.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Start <input.json>");
            System.exit(2);
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        OperationResult result = run(input);
        System.out.print(result);
        System.out.println(Json.write(changes));
    }

    private static Map<String, List<Map<String, Object>>> changes = new LinkedHashMap<>();

    /** Loads the input into the store and runs its operation; the changes stay readable through changes(). */
    public static OperationResult run(JSONObject input) {
        Store.get().clear();
        JSONObject settings = input.getJSONObject("settings");
        Settings.set(settings);
        AppCache.load(settings == null ? null : settings.getJSONObject("cache"));
        if (settings != null) {
            RequestContext.get().setUserId(settings.getLongValue("user") == 0L ? 1L : settings.getLongValue("user"));
            RequestContext.get().setOrgId(settings.getLongValue("org") == 0L ? 1L : settings.getLongValue("org"));
        }
        load(input.getJSONObject("data"));
        Map<String, String> before = dump();
        JSONObject op = input.getJSONObject("operation");
        OperateOption option = OperateOption.create();
        JSONObject opts = op.getJSONObject("option");
        if (opts != null) {
            opts.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONArray ids = op.getJSONArray("ids");
        Object[] pks = ids == null ? new Object[0] : ids.stream().map(i -> i instanceof Integer ? ((Integer) i).longValue() : i).toArray();
        OperationResult result = Operations.execute(op.getString("key"), op.getString("entity"), pks, option);
        changes = new LinkedHashMap<>();
        Map<String, String> after = dump();
        for (Map.Entry<String, String> e : after.entrySet()) {
            if (!e.getValue().equals(before.get(e.getKey()))) {
                String entity = e.getKey().substring(0, e.getKey().indexOf('#'));
                changes.computeIfAbsent(entity, k -> new ArrayList<>()).add(JSON.parseObject(e.getValue(), Feature.OrderedField));
            }
        }
        return result;
    }

    public static Map<String, List<Map<String, Object>>> changes() {
        return changes;
    }

    /** Puts the input's objects in the store, as they are given. */
    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                Store.get().save(Json.toObject(Metadata.type(entity), (JSONObject) o));
            }
        }
    }

    private static Map<String, String> dump() {
        Map<String, String> all = new LinkedHashMap<>();
        for (String entity : Store.get().entities()) {
            for (DynamicObject obj : Store.get().query(entity)) {
                all.put(entity + "#" + obj.getPkValue(), JSON.toJSONString(Json.toMap(obj)));
            }
        }
        return all;
    }
}
