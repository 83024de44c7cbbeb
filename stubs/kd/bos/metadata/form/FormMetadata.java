// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's design metadata: its name. */
public class FormMetadata {
    private final LocaleString name;

    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
