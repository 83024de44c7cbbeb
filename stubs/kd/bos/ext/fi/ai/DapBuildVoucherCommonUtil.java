// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.ai;

import java.util.List;

/** The voucher platform's write-back records: kept as a call of the ai host. */
public class DapBuildVoucherCommonUtil {
    public enum executeType { INSERTWRITE }

    public static void executeWriteBillDBOperation(String billType, String opKey, List<Long> billIds, executeType type) {
        kd.bos.host.Services.invoke("fi", "ai", "DapBuildVoucherCommonUtil", "executeWriteBillDBOperation", billType, opKey, billIds, type);
    }
}
