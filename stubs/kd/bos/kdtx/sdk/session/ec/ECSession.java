// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.kdtx.sdk.session.ec;

/** A distributed-transaction session; the stand-in runs each registered service at once. */
public class ECSession {
    public ECSession(String businessName) {
    }
}
