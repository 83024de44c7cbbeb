// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.sdk.fi.cas.extpoint.paybill;

/** Extension point of the pay-info change bill. */
public interface IPayChgBillInterface {
    /** Whether the check that payee name and payee account change together is dropped. */
    Boolean isClearValidForRecInfoExt();
}
