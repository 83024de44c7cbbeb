// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A saved filter (as JSON): rows of field, compare type (a QFilter operator) and values, all to hold. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public static class SimpleFilterRow {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();

        public String getFieldName() { return fieldName; }
        public void setFieldName(String fieldName) { this.fieldName = fieldName; }
        public String getCompareType() { return compareType; }
        public void setCompareType(String compareType) { this.compareType = compareType; }
        public List<Object> getValue() { return value; }
        public void setValue(List<Object> value) { this.value = value; }
    }
}
