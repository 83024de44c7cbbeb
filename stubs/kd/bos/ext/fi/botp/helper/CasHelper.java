// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.botp.helper;

public class CasHelper {
    public static boolean isEmpty(Object obj) {
        return kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil.isEmpty(obj);
    }
}
