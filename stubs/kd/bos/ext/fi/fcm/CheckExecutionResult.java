// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

/** The result of the close-period platform's check items for an app, org and period. */
public class CheckExecutionResult {
    private final List<CheckResultWrapper> itemCheckResultList = new ArrayList<>();

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    /** One check item: its name, whether it passed, and its message. */
    public static class CheckResultWrapper {
        private String itemName;
        private boolean pass;
        private String message;

        public String getItemName() {
            return itemName;
        }

        public boolean isPass() {
            return pass;
        }

        public String getMessage() {
            return message;
        }
    }
}
