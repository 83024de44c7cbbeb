/*
 * An empty abstract base for duplicate-check operation plugins; it adds nothing to
 * AbstractOperationServicePlugIn.
 */
package kd.fi.cas.opplugin.duplicatecheck;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractDuplicateCheckOp extends AbstractOperationServicePlugIn {
}
