/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content.nodetypes.initializers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

/**
 * Fills the choice list of a property whose definition names this initializer's key ({@code choicelist[key]}). The
 * context holds {@code contextNode} (the node edited) or {@code contextParent} (the parent of a node being created).
 */
public interface ModuleChoiceListInitializer {
    List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition definition, String param, List<ChoiceListValue> values,
                                              Locale locale, Map<String, Object> context);

    void setKey(String key);

    String getKey();
}
