// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

/** An app; its id is its number here. */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
