/*
 * Builds a property's choice list from the languages enabled on the site that holds the edited
 * node. getChoiceListValues resolves that site through the private site helper, then pairs each
 * language code with its name in the UI locale and sorts the values; getKey and setKey expose the
 * key, which starts as KEY.
 */
package org.selveno.community.contentgovernance.compliance.choicelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.selveno.utils.LanguageCodeConverters;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Lists the languages enabled on the site of the edited node, sorted, each shown with its display name in the UI
 * locale (English when none is given).
 * </p>
 */
@Component(service = ModuleChoiceListInitializer.class)
public class SiteLanguagesInitializer implements ModuleChoiceListInitializer {

    private static final Logger logger = LoggerFactory.getLogger(SiteLanguagesInitializer.class);

    /**
     * Default for key, returned by getKey until setKey replaces it.
     */
    static final String KEY = "complianceSiteLanguages";

    private String key = KEY;

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition propDef, String param,
                                                     List<ChoiceListValue> values, Locale locale,
                                                     Map<String, Object> context) {
        // No context or no resolvable site gives an empty list, not null.
        JCRSiteNode site = site(context);
        if (site == null) {
            return new ArrayList<>();
        }

        Set<String> languages = site.getLanguages();
        List<ChoiceListValue> choices = new ArrayList<>(languages.size());
        for (String language : languages) {
            ChoiceListValue value = new ChoiceListValue();
            value.setStringValue(language);
            // The code is the value and the locale name is the label: a French locale read in
            // English shows "French". A null UI locale falls back to English.
            value.setDisplayName(LanguageCodeConverters.languageCodeToLocale(language)
                    .getDisplayName(locale != null ? locale : Locale.ENGLISH));
            choices.add(value);
        }
        // Orders by ChoiceListValue's natural order instead of the set's iteration order.
        Collections.sort(choices);
        return choices;
    }

    /**
     * Resolves the site from the context node, or else from the context parent; null when neither gives one.
     */
    private static JCRSiteNode site(Map<String, Object> context) {
        if (context == null) {
            return null;
        }
        // The context node is tried before the parent. An absent entry, a non-wrapper or a node
        // without a site falls through to the next entry.
        for (String entry : new String[]{"contextNode", "contextParent"}) {
            try {
                if (context.get(entry) instanceof JCRNodeWrapper node
                        && node.getResolveSite() != null) {
                    return node.getResolveSite();
                }
            } catch (RepositoryException e) {
                // A repository failure on one entry is logged and the loop goes on, so null comes
                // back only when neither entry yields a site.
                logger.warn("Could not resolve the site of a glossary from its {}: {}", entry, e.toString());
            }
        }
        return null;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
