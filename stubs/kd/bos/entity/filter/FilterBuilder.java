// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a FilterCondition into a QFilter: its rows joined with and; none gives null. */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreError) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            Object value = row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
