// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.get().genId();
    }
}
