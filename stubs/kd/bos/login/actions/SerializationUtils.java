// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.login.actions;

/** The same JSON serialisation as kd.bos.dataentity.serialization.SerializationUtils. */
public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
