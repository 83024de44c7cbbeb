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

/** Runs one operation from an input, as the start does (JSON with single quotes). */
final class Runs {
    private Runs() {
    }

    static OperationResult run(String data, String entity, String opKey, String ids) {
        return run(data, entity, opKey, ids, "{}");
    }

    static OperationResult run(String data, String entity, String opKey, String ids, String option) {
        String input = "{'settings':{'user':1,'org':100},'data':{" + data + "},'operation':{'entity':'" + entity
                + "','key':'" + opKey + "','ids':[" + ids + "],'option':" + option + "}}";
        return Start.run(JSON.parseObject(input, Feature.OrderedField));
    }

    static List<Map<String, Object>> changed(String entity) {
        return Start.changes().getOrDefault(entity, Collections.emptyList());
    }

    static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"))
                + (result.getMessage() == null ? "" : result.getMessage());
    }
}
