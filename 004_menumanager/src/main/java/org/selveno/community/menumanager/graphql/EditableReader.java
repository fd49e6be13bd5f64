/*
 * Builds the editor's view of one menu, with each text in the editing language and, when the
 * menu's fallback language differs, in the fallback language as well. read() picks the effective
 * fallback (the menu's own fallbackLanguage or the site default) and opens the reader's sessions.
 * It then walks the menu's children recursively into GqlEditableItem trees, collecting every item
 * in a flat list as it goes. markPublicAccess must run after that walk, because it reads the list
 * to test each item and its target in a single guest session on live.
 */
package org.selveno.community.menumanager.graphql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.community.menumanager.model.MenuItemKind;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.LanguageCodeConverters;

/**
 * Reads a menu as the editor needs it: each text in the editing language and,
 * when the menu's fallback language differs, in the fallback language too, so
 * the editor can show it as a placeholder. Targets are resolved with whether
 * they exist in live and whether a guest can read them.
 */
final class EditableReader {

    private final String language;
    private final String fallback;
    /**
     * Session on the default workspace opened with the editing locale alone. Texts are read
     * through it so that each field reflects that language.
     */
    private final JCRSessionWrapper raw;
    /**
     * Same workspace in the fallback locale. It is only queried when the fallback differs from the
     * editing language.
     */
    private final JCRSessionWrapper fallbackRaw;
    private final JCRSessionWrapper withFallback;
    /**
     * Live-workspace session used only by exists() to report whether a target has been published.
     */
    private final JCRSessionWrapper live;
    /**
     * Locale for the guest session in markPublicAccess. It is the site default, not the editing
     * language.
     */
    private final Locale siteDefault;

    /**
     * Every item from every depth, filled by items() and read by markPublicAccess. A child is
     * appended before its parent, because the recursion runs before the add.
     */
    private final List<GqlEditableItem> all = new ArrayList<>();

    /**
     * All four sessions belong to the current user, so nodes they cannot read fail later lookups.
     */
    private EditableReader(String language, String fallback, String siteDefault) throws RepositoryException {
        this.language = language;
        this.fallback = fallback;
        this.siteDefault = LanguageCodeConverters.languageCodeToLocale(siteDefault);
        JCRSessionFactory sessions = JCRSessionFactory.getInstance();
        Locale locale = LanguageCodeConverters.languageCodeToLocale(language);
        Locale fallbackLocale = LanguageCodeConverters.languageCodeToLocale(fallback);
        this.raw = sessions.getCurrentUserSession("default", locale);
        this.fallbackRaw = sessions.getCurrentUserSession("default", fallbackLocale);
        this.withFallback = sessions.getCurrentUserSession("default", locale, fallbackLocale);
        this.live = sessions.getCurrentUserSession("live", locale);
    }

    /**
     * The effective fallback is the menu's fallbackLanguage when it is set and not blank, since
     * text() turns blanks into null. Otherwise it is the site default, so the menu always has one.
     */
    static GqlEditableMenu read(JCRNodeWrapper menu, String language) throws RepositoryException {
        JCRSiteNode site = menu.getResolveSite();
        String own = text(menu, "fallbackLanguage");
        String effective = own != null ? own : site.getDefaultLanguage();
        EditableReader reader = new EditableReader(language, effective, site.getDefaultLanguage());
        // Reloads the menu through the editing-language session, whatever session the caller's
        // node came from.
        JCRNodeWrapper rawMenu = reader.raw.getNodeByIdentifier(menu.getIdentifier());

        GqlEditableMenu out = new GqlEditableMenu();
        out.uuid = menu.getIdentifier();
        out.path = menu.getPath();
        out.title = text(rawMenu, "jcr:title");
        // Null when the fallback equals the editing language, so the editor shows no placeholder.
        out.fallbackTitle = effective.equals(language) ? null
                : text(reader.fallbackRaw.getNodeByIdentifier(menu.getIdentifier()), "jcr:title");
        out.fallbackLanguage = own;
        out.effectiveFallbackLanguage = effective;
        // A menu without a revision property reports 0.
        out.revision = rawMenu.hasProperty("revision") ? rawMenu.getProperty("revision").getLong() : 0L;
        List<String> languages = new ArrayList<>();
        // Default language first, then the rest alphabetically. For example, default "fr" with
        // {de, en, fr} gives [fr, de, en].
        languages.add(site.getDefaultLanguage());
        site.getLanguages().stream()
                .sorted()
                .filter(l -> !l.equals(site.getDefaultLanguage()))
                .forEach(languages::add);
        out.siteLanguages = languages;
        out.items = reader.items(rawMenu);
        // Must follow items(), which fills the list this step reads.
        reader.markPublicAccess();
        return out;
    }

    /**
     * Returns one level of the tree and recurses into each kept child. Children whose primary node
     * type maps to no MenuItemKind are skipped together with their whole subtree.
     */
    private List<GqlEditableItem> items(JCRNodeWrapper parent) throws RepositoryException {
        List<GqlEditableItem> out = new ArrayList<>();
        for (JCRNodeWrapper node : parent.getNodes()) {
            Optional<MenuItemKind> maybeKind = MenuItemKind.fromNodeType(node.getPrimaryNodeTypeName());
            if (maybeKind.isEmpty()) {
                continue;
            }
            MenuItemKind kind = maybeKind.get();
            GqlEditableItem item = new GqlEditableItem();
            item.id = node.getIdentifier();
            item.kind = kind.id();
            item.label = text(node, "label");
            item.description = text(node, "description");
            // The fallback fields stay null when both languages match, which also avoids a second
            // lookup.
            if (!fallback.equals(language)) {
                JCRNodeWrapper inFallback = fallbackRaw.getNodeByIdentifier(node.getIdentifier());
                item.fallbackLabel = text(inFallback, "label");
                item.fallbackDescription = text(inFallback, "description");
            }
            String style = text(node, "itemStyle");
            // Missing or blank style becomes "default", so the non-null style field is always
            // filled.
            item.style = style == null ? "default" : style;
            item.includeSubpages = bool(node, "includeSubpages");
            item.newTab = bool(node, "newTab");
            item.url = text(node, "url");
            item.invalidLanguages = values(node, "j:invalidLanguages");
            // Only PAGE reads the "page" reference and only INTERNAL_LINK reads "target". Every
            // other kind gets a null target and is then judged public on its own id alone.
            String reference = kind == MenuItemKind.PAGE ? "page"
                    : kind == MenuItemKind.INTERNAL_LINK ? "target" : null;
            item.target = reference == null ? null : target(node, reference);
            item.promoTitle = text(node, "promoTitle");
            item.promoText = text(node, "promoText");
            item.promoLinkLabel = text(node, "promoLinkLabel");
            item.promoImageAlt = text(node, "promoImageAlt");
            item.promoUrl = text(node, "promoUrl");
            item.fallbackPromoTitle = fallback.equals(language) ? null
                    : text(fallbackRaw.getNodeByIdentifier(node.getIdentifier()), "promoTitle");
            item.promoImage = target(node, "promoImage");
            item.promoTarget = target(node, "promoTarget");
            // Recursion happens before the item is added to the flat list.
            item.children = items(node);
            all.add(item);
            out.add(item);
        }
        return out;
    }

    /**
     * Resolves a referenced node with its titles in both languages and whether
     * it exists in live; a reference that cannot be read comes back as missing.
     */
    private GqlTarget target(JCRNodeWrapper node, String property) throws RepositoryException {
        // An absent reference property yields null, not a missing target.
        if (!node.hasProperty(property)) {
            return null;
        }
        String uuid = node.getProperty(property).getString();
        try {
            JCRNodeWrapper target = raw.getNodeByIdentifier(uuid);
            String title = text(target, "jcr:title");
            String inFallback = fallback.equals(language) ? null
                    : text(fallbackRaw.getNodeByIdentifier(uuid), "jcr:title");
            // The node's displayable name stands in only when neither language has a title.
            return new GqlTarget(uuid, target.getPath(),
                    title == null && inFallback == null ? target.getDisplayableName() : title, inFallback,
                    target.getPrimaryNodeTypeName(), true, exists(live, uuid));
        } catch (RepositoryException e) {
            // Any repository failure lands here, including one from the fallback lookup. The
            // result keeps only the uuid, with both flags false.
            return new GqlTarget(uuid, null, null, null, null, false, false);
        }
    }

    /**
     * One guest read of the whole tree: an item is public when it AND its
     * target are readable by a visitor in live.
     */
    private void markPublicAccess() throws RepositoryException {
        // A LinkedHashSet keeps each id once when several items share a target or a target is
        // itself an item.
        Set<String> ids = new LinkedHashSet<>();
        for (GqlEditableItem item : all) {
            ids.add(item.id);
            if (item.target != null) {
                ids.add(item.target.uuid());
            }
        }
        // Runs as the guest user on live in the site default locale. One session checks all
        // collected ids.
        Set<String> readable = JCRTemplate.getInstance().doExecute(
                SelvenoUserManagerService.getInstance().lookupUser("guest").getSelvenoUser(), "live",
                siteDefault, guest -> {
                    Set<String> found = new HashSet<>();
                    for (String id : ids) {
                        if (exists(guest, id)) {
                            found.add(id);
                        }
                    }
                    return found;
                });
        for (GqlEditableItem item : all) {
            // Public only when the item's own node and, if it has one, its main target were found.
            // Promo targets are not considered.
            item.publicAccess = readable.contains(item.id)
                    && (item.target == null || readable.contains(item.target.uuid()));
        }
    }

    /**
     * Any RepositoryException counts as absent, whether the node is missing or unreadable.
     */
    private static boolean exists(JCRSessionWrapper session, String uuid) {
        try {
            session.getNodeByIdentifier(uuid);
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Blank or whitespace-only values become null. For example, "  " reads as null, just like an
     * absent property.
     */
    static String text(JCRNodeWrapper node, String property) throws RepositoryException {
        if (!node.hasProperty(property)) {
            return null;
        }
        String value = node.getProperty(property).getString();
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * False when the property is absent.
     */
    private static boolean bool(JCRNodeWrapper node, String property) throws RepositoryException {
        return node.hasProperty(property) && node.getProperty(property).getBoolean();
    }

    /**
     * Returns an empty list rather than null when the property is absent, keeping the non-null
     * invalidLanguages field filled.
     */
    private static List<String> values(JCRNodeWrapper node, String property) throws RepositoryException {
        List<String> out = new ArrayList<>();
        if (node.hasProperty(property)) {
            for (Value value : node.getProperty(property).getValues()) {
                out.add(value.getString());
            }
        }
        return out;
    }
}
