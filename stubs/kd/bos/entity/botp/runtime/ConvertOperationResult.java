// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The result of a push: the target objects it made (not yet saved) and a report for each source bill. */
public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    /** Why the push failed: the messages of the source bills that it could not push. */
    public String getMessage() {
        return billReports.stream().filter(r -> !r.isSuccess()).map(SourceBillReport::getFailMessage).collect(Collectors.joining(" "));
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, DynamicObjectType type) {
        refLoader.accept(targets.toArray(), type);
        return targets;
    }
}
