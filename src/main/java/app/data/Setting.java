/*
 * Toggle model pairing an enabled flag with a label, which start as false and null with the
 * no-argument constructor.
 */
package app.data;

import java.io.File;

public class Setting {
    public boolean enabled = false;
    public String label = null;

    public Setting() {
    }

    /**
     * The icon file is accepted but not stored, so only the flag and the label are kept.
     */
    public Setting(boolean isEnabled, String label, File icon) {
        this.enabled = isEnabled;
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

}
