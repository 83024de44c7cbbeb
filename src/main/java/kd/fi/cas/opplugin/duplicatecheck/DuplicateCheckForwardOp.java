/*
 * Declares no members, so it behaves exactly like its empty base AbstractDuplicateCheckOp.
 */
package kd.fi.cas.opplugin.duplicatecheck;

public class DuplicateCheckForwardOp extends AbstractDuplicateCheckOp {

}
