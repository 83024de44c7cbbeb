// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The bills and their entry rows, found by entity key (bill or entry name). */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> rows = new HashMap<>();

    public void Parse(DynamicObject[] bills, MainEntityType type) {
        for (int i = 0; i < bills.length; i++) {
            add(type.getName(), bills[i], i, 0);
            for (Map.Entry<String, Object> e : bills[i].rawValues().entrySet()) {
                if (e.getValue() instanceof Iterable) {
                    int r = 0;
                    for (Object row : (Iterable<?>) e.getValue()) {
                        add(e.getKey(), (DynamicObject) row, i, r++);
                    }
                }
            }
        }
    }

    private void add(String key, DynamicObject obj, int index, int row) {
        rows.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(obj, index, row));
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return rows.getOrDefault(key, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
