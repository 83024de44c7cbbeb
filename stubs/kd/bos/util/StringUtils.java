// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.util;

/** The same helpers as kd.bos.dataentity.utils.StringUtils. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
