// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.form.plugin.impt;

import java.util.Map;

/** The context of an import: its entity and options (importtype: new, override, ...). */
public class ImportContext {
    private final String entity;
    private final Map<String, Object> option;

    public ImportContext(String entity, Map<String, Object> option) {
        this.entity = entity;
        this.option = option;
    }

    public String getBillFormId() {
        return entity;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
