// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill of an import, as the import file gives it (references by number, or {"importprop":"id","id":...}). */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
