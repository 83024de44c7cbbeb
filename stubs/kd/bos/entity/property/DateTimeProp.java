// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp(String name) {
        super(name);
    }
}
