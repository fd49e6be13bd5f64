/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes.initializers;

/** One choice of a choice list: the stored value and the label shown; ordered by label. */
public class ChoiceListValue implements Comparable<ChoiceListValue> {
    private String stringValue;
    private String displayName;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public int compareTo(ChoiceListValue other) {
        return String.valueOf(displayName).compareToIgnoreCase(String.valueOf(other.displayName));
    }
}
