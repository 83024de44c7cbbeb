// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.botp.helper;

/** The same isEmpty as kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil. */
public class CasHelper extends kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil {
}
