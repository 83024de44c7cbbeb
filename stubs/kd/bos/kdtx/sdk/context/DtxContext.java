// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {
    public static ECSession getDtxSession() {
        return ECGlobalSession.current();
    }
}
