// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity;

/** Creates an object of a class by its name. */
public class TypesContainer {
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
