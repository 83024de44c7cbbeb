// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.sdk.fi.cas.extpoint.closeperiod;

import java.util.List;

/** Extension point: other bill types whose archiving blocks undoing a check-out. */
public interface ICheckArchiveBillTypeInterface {
    List<String> getOtherBillTypes();
}
