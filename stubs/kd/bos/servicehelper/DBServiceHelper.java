// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }

    public static long genGlobalLongId() {
        return Store.get().genId();
    }
}
