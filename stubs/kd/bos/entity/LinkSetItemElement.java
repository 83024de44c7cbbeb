// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

/** One link entry of a link set: the entity it hangs under and its own key. */
public class LinkSetItemElement {
    private String parentEntityKey;
    private String linkEntityKey;

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
