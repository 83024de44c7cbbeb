// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp(String name) {
        super(name);
    }
}
