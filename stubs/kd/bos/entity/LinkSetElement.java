// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** A bill's link set: the link entries that keep its source rows. */
public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
