// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.botp;

import kd.bos.entity.LinkSetElement;

/** Conversion metadata: the stand-in keeps links in the store (botp_link), not as link entries in bills, so no bill has a link set. */
public class ConvertMetaServiceHelper {
    public static LinkSetElement loadLinkSet(String entityNumber) {
        return null;
    }
}
