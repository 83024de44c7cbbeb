// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    public CreateDateProp(String name) {
        super(name);
    }
}
