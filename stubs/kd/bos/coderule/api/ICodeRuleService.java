// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Code rules: the next number of a bill of an entity. */
public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
