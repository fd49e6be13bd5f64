/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes;

import java.util.Locale;
import java.util.Map;

import javax.jcr.nodetype.PropertyDefinition;

/**
 * A property definition with the platform's additions to CND: its edit selector (1 small text, 2 rich text, 3 date
 * and time, 4 date, 5 text area, 10 choice list; 0 none), the selector's options, hidden and i18n. The content layer
 * hands out proxies over the repository's definitions.
 */
public interface ExtendedPropertyDefinition extends PropertyDefinition {
    @Override
    ExtendedNodeType getDeclaringNodeType();

    int getSelector();

    /** The selector's options, e.g. {@code choicelist[key]} gives {@code {key: ""}}. */
    Map<String, String> getSelectorOptions();

    boolean isHidden();

    boolean isInternationalized();

    /** The property's label: its name without the prefix. */
    String getLabel(Locale locale, ExtendedNodeType nodeType);
}
