/*
 * Builds a snapshot of one site's Content Governance settings for the GraphQL layer. It records
 * whether the module is enabled, which ids the site switched off, the state of every section and
 * tab in Features.SECTIONS, whether the caller may edit, and the shared LLM status. The of factory
 * reads everything once, so the getters only return stored values. Nested types carry the
 * sections, the tabs and the AI status.
 */
package org.selveno.community.contentgovernance.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.community.contentgovernance.ai.LlmConfigService;
import org.selveno.community.contentgovernance.settings.Features;
import org.selveno.community.contentgovernance.settings.SiteFeatures;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * The sections and tabs of Content Governance on a site, with the availability of each tab and the
 * state of the LLM shared by the AI features of the module.
 */
@GraphQLName("ContentGovernanceSiteSettings")
@GraphQLDescription("Sections and tabs of Content Governance on a site")
public class GqlSiteSettings {

    private final String siteKey;
    private final boolean moduleEnabled;
    private final boolean canEdit;
    /**
     * A copy of the switched-off ids; its order follows the iteration of the set returned by
     * SiteFeatures.disabled.
     */
    private final List<String> disabled;
    private final List<GqlSection> sections;
    private final GqlAiStatus ai;

    private GqlSiteSettings(String siteKey, boolean moduleEnabled, boolean canEdit, List<String> disabled,
            List<GqlSection> sections, GqlAiStatus ai) {
        this.siteKey = siteKey;
        this.moduleEnabled = moduleEnabled;
        this.canEdit = canEdit;
        this.disabled = disabled;
        this.sections = sections;
        this.ai = ai;
    }

    /**
     * Callers pass a site already resolved through SiteAccess. A repository error while reading
     * the switched-off ids becomes a DataFetchingException.
     */
    static GqlSiteSettings of(JCRSiteNode site, LlmConfigService llm) {
        boolean enabled = SiteFeatures.moduleEnabled(site);
        Set<String> off;
        try {
            off = SiteFeatures.disabled(site.getPath());
        } catch (RepositoryException e) {
            throw new DataFetchingException("The settings could not be read");
        }

        List<GqlSection> sections = new ArrayList<>();
        for (Map.Entry<String, List<String>> section : Features.SECTIONS.entrySet()) {
            List<GqlTab> tabs = new ArrayList<>();
            // A tab's id in the disabled set is the section id, a dot, and the tab name. For
            // example, with section s holding tabs t1 and t2 and off containing s.t2, t1 is
            // enabled and t2 is not.
            for (String tab : section.getValue()) {
                tabs.add(new GqlTab(tab, !off.contains(section.getKey() + "." + tab)));
            }
            // A section's state also requires the module to be enabled, but a tab's state does
            // not, so a tab still reads enabled inside a disabled section or module.
            sections.add(new GqlSection(section.getKey(), enabled && !off.contains(section.getKey()), tabs));
        }

        // Editing needs both an enabled module and the settings permission, the same pair that
        // saveSiteSettings checks before writing.
        boolean canEdit = enabled && site.hasPermission(SiteFeatures.SETTINGS_PERMISSION);
        // The AI status is taken from four separate calls on the LLM service, made at build time.
        return new GqlSiteSettings(site.getSiteKey(), enabled, canEdit, new ArrayList<>(off),
                sections, new GqlAiStatus(llm.isEnabled(), llm.providerName(), llm.model(), llm.supportsImages()));
    }

    @GraphQLField
    @GraphQLNonNull
    public String getSiteKey() {
        return siteKey;
    }

    @GraphQLField
    @GraphQLDescription("Whether the site enables the module, directly or through a module it enables")
    public boolean isModuleEnabled() {
        return moduleEnabled;
    }

    @GraphQLField
    @GraphQLDescription("Whether the caller may change these settings (site-admin on the site)")
    public boolean isCanEdit() {
        return canEdit;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Section and tab ids the site switched off")
    public List<String> getDisabled() {
        // Returns the stored list itself, not a copy; the section and tab states were derived from
        // the same set.
        return disabled;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Every section of the drawer, in order, with its tabs")
    public List<GqlSection> getSections() {
        return sections;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Whether a model is configured for the AI features")
    public GqlAiStatus getAi() {
        return ai;
    }

    @GraphQLName("ContentGovernanceSection")
    @GraphQLDescription("A section of the Content Governance drawer")
    public static class GqlSection {

        /**
         * The plain section id, the same key that appears undotted in the disabled set.
         */
        private final String id;
        private final boolean enabled;
        private final List<GqlTab> tabs;

        GqlSection(String id, boolean enabled, List<GqlTab> tabs) {
            this.id = id;
            this.enabled = enabled;
            this.tabs = tabs;
        }

        @GraphQLField
        @GraphQLNonNull
        public String getId() {
            return id;
        }

        @GraphQLField
        public boolean isEnabled() {
            return enabled;
        }

        @GraphQLField
        @GraphQLNonNull
        public List<GqlTab> getTabs() {
            return tabs;
        }
    }

    @GraphQLName("ContentGovernanceTab")
    @GraphQLDescription("A tab of a Content Governance section")
    public static class GqlTab {

        /**
         * The tab name without the section prefix; the prefixed form exists only in the disabled
         * set.
         */
        private final String id;
        private final boolean enabled;

        GqlTab(String id, boolean enabled) {
            this.id = id;
            this.enabled = enabled;
        }

        @GraphQLField
        @GraphQLNonNull
        public String getId() {
            return id;
        }

        @GraphQLField
        public boolean isEnabled() {
            return enabled;
        }
    }

    @GraphQLName("ContentGovernanceAiStatus")
    @GraphQLDescription("The model shared by the AI features of Content Governance")
    public static class GqlAiStatus {

        private final boolean configured;
        private final String provider;
        private final String model;
        private final boolean images;

        GqlAiStatus(boolean configured, String provider, String model, boolean images) {
            this.configured = configured;
            this.provider = provider;
            this.model = model;
            this.images = images;
        }

        @GraphQLField
        public boolean isConfigured() {
            return configured;
        }

        @GraphQLField
        public String getProvider() {
            return provider;
        }

        @GraphQLField
        public String getModel() {
            return model;
        }

        @GraphQLField
        public boolean isImages() {
            return images;
        }
    }
}
