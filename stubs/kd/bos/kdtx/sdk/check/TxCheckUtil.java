// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

/** Business ids held by an unfinished distributed transaction: in process a registered task runs at once, so none. */
public class TxCheckUtil {
    public static List<String> getLocked(List<String> businessIds) {
        return new ArrayList<>();
    }
}
