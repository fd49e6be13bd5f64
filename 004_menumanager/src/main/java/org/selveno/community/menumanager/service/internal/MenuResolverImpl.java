package org.selveno.community.menumanager.service.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.community.menumanager.model.MenuItemKind;
import org.selveno.community.menumanager.model.Promotion;
import org.selveno.community.menumanager.model.ResolvedItem;
import org.selveno.community.menumanager.model.ResolvedMenu;
import org.selveno.community.menumanager.service.spi.MenuResolver;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.utils.LanguageCodeConverters;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a menu into the {@link ResolvedMenu} DTO, reading through the current user's session
 * and dropping targets that cannot be read.
 */
@Component(service = MenuResolver.class)
public class MenuResolverImpl implements MenuResolver {

    private static final Logger logger = LoggerFactory.getLogger(MenuResolverImpl.class);

    static final String MENU_TYPE                = "mnu:menu";
    static final String ITEM_MIXIN               = "mnumix:menuItem";
    static final String PAGE_TYPE                = "jnt:page";
    static final String TITLE                    = "jcr:title";
    static final String DEFAULT_STYLE            = "default";
    static final String PAGE_PROMOTION         = "ctplmix:navPromo";
    static final String INVALID_LANGUAGES        = "j:invalidLanguages";
    /** Flags that hide a page from navigation. */
    static final List<String> HIDE_FLAGS =
            List.of("j:hideInNavMenu", "ctplHideFromNav");

    /**
     * Resolves the menu in the requested language. Properties left blank there are read from
     * the menu's fallback locale instead, each field independently. The fallback lookup
     * resolves a node by identifier in a session of the fallback locale, or is {@code null}
     * when there is nothing to fall back to.
     */
    @Override
    public Optional<ResolvedMenu> resolve(String menuIdOrPath,
                                          String workspace,
                                          String language,
                                          String currentPath,
                                          int maxDepth) throws RepositoryException {
        // Only these two workspaces are served; any other name, including null, yields an empty
        // result rather than an error.
        if (!("default".equals(workspace) || "live".equals(workspace))) {
            return Optional.empty();
        }
        if (language == null || language.isBlank()) {
            return Optional.empty();
        }

        Locale evaluationLocale = LanguageCodeConverters.languageCodeToLocale(language);
        JCRNodeWrapper menu = find(JCRSessionFactory.getInstance()
                .getCurrentUserSession(workspace, evaluationLocale), menuIdOrPath);
        // A missing, unreadable or non-menu node all look the same to the caller: empty.
        if (menu == null || !menu.isNodeType(MENU_TYPE)) {
            return Optional.empty();
        }

        Locale fallbackLocale = fallbackLocale(menu, language);
        JCRSessionWrapper fallbackSession = fallbackLocale == null ? null
                : JCRSessionFactory.getInstance()
                        .getCurrentUserSession(workspace, fallbackLocale);
        // Stays null when there is no fallback locale, and every ctx.fallback call then returns
        // null without touching the repository.
        FallbackLookup fallbackLookup = fallbackSession == null ? null
                : n -> fallbackSession.getNodeByIdentifier(n.getIdentifier()); // id is stable across languages

        // Depth is clamped to 1..3, so 0 or a negative value still yields the top level and 7
        // yields three levels.
        Context ctx = new Context(language, currentPath,
                Math.max(1, Math.min(MAX_DEPTH, maxDepth)), fallbackLookup);

        // A structural change anywhere under the menu must flush it.
        ctx.dependencies.add(menu.getPath() + "/*");

        List<ResolvedItem> items = children(menu, 1, ctx);

        ResolvedMenu resolved = new ResolvedMenu(
                menu.getIdentifier(),
                menu.getPath(),
                first(text(menu, TITLE), ctx.fallback(menu, TITLE)),
                language,
                items,
                new ArrayList<>(ctx.dependencies));
        return Optional.of(resolved);
    }

    // --- children ----------------------------------------------------------

    List<ResolvedItem> children(JCRNodeWrapper parent, int level, Context ctx)
            throws RepositoryException {
        List<ResolvedItem> out = new ArrayList<>();
        // Level 1 is the menu's direct children; with maxDepth 2 the call for level 3 returns an
        // empty list without reading any nodes.
        if (level > ctx.maxDepth) {
            return out;
        }
        for (JCRNodeWrapper child : parent.getNodes()) {
            // Nodes without the item mixin, such as property or helper children, are ignored, as
            // are items hidden for this language.
            if (!child.isNodeType(ITEM_MIXIN) || invalidIn(child, ctx.language)) {
                continue;
            }
            Optional<ResolvedItem> item = item(child, level, ctx);
            if (item.isPresent()) {
                // Top-level items may carry a promotion, a page item also its page's one.
                ResolvedItem r = item.get();
                // Promotions are resolved only at the top level, after the item itself, so a
                // promotion never appears below depth 1.
                if (level == 1) {
                    JCRNodeWrapper own = r.kind() == MenuItemKind.PAGE
                            ? target(child, "page") : null;
                    Promotion promo = promotion(child, own, ctx);
                    if (promo != null) {
                        // Records are immutable, so the promotion is added by rebuilding the item
                        // with every other field unchanged.
                        r = new ResolvedItem(r.id(), r.kind(), r.label(), r.description(),
                                r.style(), r.targetId(), r.targetPath(), r.externalUrl(),
                                r.newTab(), r.current(), r.inTrail(), r.children(), promo);
                    }
                }
                out.add(r);
            }
        }
        return out;
    }

    private Optional<ResolvedItem> item(JCRNodeWrapper child, int level, Context ctx)
            throws RepositoryException {
        MenuItemKind kind = MenuItemKind.fromNodeType(child.getPrimaryNodeTypeName()).orElse(null);
        if (kind == null) {
            return Optional.empty();
        }

        // Each scalar property may be left blank in the requested language and fall back to the
        // menu's fallback locale independently.
        String label = text(child, "label");
        // The fallback is looked up only when the requested language has no label, which saves a
        // repository read per item.
        String labelFallback = label == null ? ctx.fallback(child, "label") : null;
        String description = first(text(child, "description"),
                ctx.fallback(child, "description"));
        String style = orDefault(text(child, "itemStyle"));

        return switch (kind) {
            case PAGE -> pageItem(child, label, labelFallback, description, style, level, ctx);
            case SECTION -> {
                List<ResolvedItem> kids = children(child, level + 1, ctx);
                String shown = first(label, labelFallback);
                // A section with no visible children is dropped entirely, even when it has a
                // label, so an empty heading never shows.
                if (shown == null || kids.isEmpty()) {
                    yield Optional.empty();
                }
                yield Optional.of(new ResolvedItem(child.getIdentifier(), kind, shown,
                        description, style, null, null, null, false, false, false, kids, null));
            }
            case INTERNAL_LINK -> {
                JCRNodeWrapper target = target(child, "target");
                if (target == null || invalidIn(target, ctx.language)) {
                    yield Optional.empty();
                }
                ctx.dependencies.add(target.getPath());
                // Order of preference: own label, target title, fallback label, fallback title,
                // then the node name, so an internal link always has some text.
                String shown = first(label, text(target, TITLE),
                        labelFallback, ctx.fallback(target, TITLE),
                        target.getDisplayableName());
                yield Optional.of(new ResolvedItem(child.getIdentifier(), kind, shown,
                        description, style,
                        target.getIdentifier(), target.getPath(), null,
                        bool(child, "newTab"),
                        ctx.isCurrent(target), ctx.inTrail(target),
                        children(child, level + 1, ctx), null));
            }
            case EXTERNAL_LINK -> {
                // A URL the policy rejects, or a missing URL, removes the item instead of
                // rendering a dead link.
                String url = UrlPolicy.check(text(child, "url")).orElse(null);
                if (url == null) {
                    yield Optional.empty();
                }
                yield Optional.of(new ResolvedItem(child.getIdentifier(), kind,
                        first(label, labelFallback, url), description, style,
                        null, null, url, bool(child, "newTab"),
                        false, false, children(child, level + 1, ctx), null));
            }
        };
    }

    private Optional<ResolvedItem> pageItem(JCRNodeWrapper item, String label, String labelFallback,
                                            String description, String style, int level, Context ctx)
            throws RepositoryException {
        JCRNodeWrapper page = target(item, "page");
        // The target must still exist, be a page and be valid in this language; otherwise the item
        // disappears.
        if (page == null || !page.isNodeType(PAGE_TYPE) || invalidIn(page, ctx.language)) {
            return Optional.empty();
        }
        // Label falls back to the page title, field by field.
        String shown = first(label, text(page, TITLE), labelFallback,
                ctx.fallback(page, TITLE));
        // Registered before the title check, so a title added later still flushes the cached menu.
        ctx.dependencies.add(page.getPath());
        // Unlike internal links, a page with no title in either language is hidden rather than
        // shown by its node name.
        if (shown == null) {
            return Optional.empty();
        }

        // Hand-made children come first and generated subpages are appended after them; the list
        // is mutable because of this append.
        List<ResolvedItem> kids = children(item, level + 1, ctx);
        if (bool(item, "includeSubpages")) {
            kids.addAll(subpages(page, level + 1, ctx));
        }

        return Optional.of(new ResolvedItem(item.getIdentifier(), MenuItemKind.PAGE, shown,
                description, style,
                page.getIdentifier(), page.getPath(), null, false,
                ctx.isCurrent(page), ctx.inTrail(page), kids, null));
    }

    // --- subpages ----------------------------------------------------------

    /** Follows child pages, capped at the depth and at 500 subpages per menu. */
    List<ResolvedItem> subpages(JCRNodeWrapper page, int level, Context ctx)
            throws RepositoryException {
        List<ResolvedItem> out = new ArrayList<>();
        if (level > ctx.maxDepth) {
            return out;
        }
        for (JCRNodeWrapper sub : page.getNodes()) {
            // Shared budget across the whole resolve: once 500 subpages have been produced, every
            // later page, even under other items, gets none.
            if (ctx.subpages >= 500) {
                break;
            }
            if (!sub.isNodeType(PAGE_TYPE)) {
                continue;
            }
            // Registered before the hidden and language checks, so a page becoming visible later
            // still flushes the cached menu.
            ctx.dependencies.add(sub.getPath());
            subpage(sub, level, ctx).ifPresent(out::add);
        }
        return out;
    }

    private Optional<ResolvedItem> subpage(JCRNodeWrapper sub, int level, Context ctx)
            throws RepositoryException {
        if (hiddenFromNavigation(sub) || invalidIn(sub, ctx.language)) {
            return Optional.empty();
        }
        // The page title falls back to the fallback locale.
        String title = first(text(sub, TITLE), ctx.fallback(sub, TITLE));
        if (title == null) {
            return Optional.empty();
        }
        // Counted only for pages that are actually emitted; skipped hidden or untitled pages do
        // not use up the budget.
        ctx.subpages++;
        return Optional.of(new ResolvedItem(sub.getIdentifier(), MenuItemKind.PAGE, title,
                null, DEFAULT_STYLE,
                sub.getIdentifier(), sub.getPath(), null, false,
                ctx.isCurrent(sub), ctx.inTrail(sub),
                subpages(sub, level + 1, ctx), null));
    }

    // --- Promotion ---------------------------------------------------------

    /**
     * The item's own promotion, otherwise the promotion of its page, or {@code null}.
     */
    Promotion promotion(JCRNodeWrapper item, JCRNodeWrapper page, Context ctx)
            throws RepositoryException {
        // The item's own promotion wins.
        String title = first(text(item, "promoTitle"),
                ctx.fallback(item, "promoTitle"));
        if (title != null) {
            // Index order matters: text, image, image alt, link label, link target, URL, matching
            // what promotionOf reads positionally.
            return promotionOf(item, title, new String[]{
                    "promoText", "promoImage", "promoImageAlt",
                    "promoLinkLabel", "promoTarget", "promoUrl"
            }, ctx);
        }
        // Otherwise the page's promotion, if the page carries one.
        if (page != null && isNodeType(page, PAGE_PROMOTION)) {
            String pageTitle = first(text(page, "promoTitle"),
                    ctx.fallback(page, "promoTitle"));
            if (pageTitle != null) {
                // The page promotion uses its own property names, in the same positional order as
                // the item's.
                return promotionOf(page, pageTitle, new String[]{
                        "promoText", "image", "imageAlt", "ctaLabel",
                        "promoLink", "promoUrl"
                }, ctx);
            }
        }
        return null;
    }

    private Promotion promotionOf(JCRNodeWrapper src, String title, String[] props,
                                  Context ctx) throws RepositoryException {
        JCRNodeWrapper image = target(src, props[1]);
        if (image != null) {
            ctx.dependencies.add(image.getPath());
        }
        // A link target invalid in this language is dropped.
        JCRNodeWrapper linkNode = target(src, props[4]);
        if (linkNode != null && invalidIn(linkNode, ctx.language)) {
            linkNode = null;
        }
        if (linkNode != null) {
            ctx.dependencies.add(linkNode.getPath());
        }
        // An internal link target takes precedence; the URL is read only when there is no usable
        // target, so at most one of them is set.
        String url = linkNode != null ? null
                : UrlPolicy.check(first(text(src, props[5]),
                        ctx.fallback(src, props[5]))).orElse(null);
        return new Promotion(
                title,
                first(text(src, props[0]), ctx.fallback(src, props[0])),
                image == null ? null : image.getIdentifier(),
                first(text(src, props[2]), ctx.fallback(src, props[2])),
                first(text(src, props[3]), ctx.fallback(src, props[3])),
                linkNode == null ? null : linkNode.getIdentifier(),
                linkNode == null ? null : linkNode.getPath(),
                url);
    }

    /**
     * Swallows repository errors and reports false, used where a failed type check should only
     * skip an optional feature.
     */
    static boolean isNodeType(JCRNodeWrapper node, String type) {
        try {
            return node.isNodeType(type);
        } catch (RepositoryException e) {
            return false;
        }
    }

    // --- low-level reads ---------------------------------------------------

    /**
     * The node a reference property points at, or {@code null}. An internal link whose target was
     * deleted must degrade, not break the whole menu.
     */
    static JCRNodeWrapper target(JCRNodeWrapper node, String property) {
        try {
            if (!node.hasProperty(property)) {
                return null;
            }
            // A dangling or inaccessible reference throws here and is turned into null below, so
            // one broken link drops only its own item.
            Node target = node.getProperty(property).getNode();
            // Anything that is not a wrapped node is treated as no target.
            return target instanceof JCRNodeWrapper wrapper ? wrapper : null;
        } catch (RepositoryException e) {
            logger.debug("target of {} not readable: {}", node.getPath(), e.toString());
            return null;
        }
    }

    /** Whether the node is marked invalid for this language. */
    static boolean invalidIn(JCRNodeWrapper node, String language) throws RepositoryException {
        if (!node.hasProperty(INVALID_LANGUAGES)) {
            return false;
        }
        // Exact match only: "en" does not match a stored value "en_US".
        for (Value value : node.getProperty(INVALID_LANGUAGES).getValues()) {
            if (language.equals(value.getString())) {
                return true;
            }
        }
        return false;
    }

    static boolean hiddenFromNavigation(JCRNodeWrapper page) throws RepositoryException {
        for (String flag : HIDE_FLAGS) {
            // Either flag set to true hides the page; a flag stored as false or absent leaves it
            // visible.
            if (page.hasProperty(flag) && page.getProperty(flag).getBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A property's trimmed value, or {@code null} when it is absent or blank.
     */
    static String text(JCRNodeWrapper node, String property) throws RepositoryException {
        if (!node.hasProperty(property)) {
            return null;
        }
        String value = node.getProperty(property).getString();
        // Blank values count as absent, so whitespace-only content triggers the fallback chain
        // like a missing property.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static boolean bool(JCRNodeWrapper node, String property) {
        try {
            // Missing or unreadable flags read as false.
            return node.hasProperty(property) && node.getProperty(property).getBoolean();
        } catch (RepositoryException e) {
            return false;
        }
    }

    private static String orDefault(String value) {
        return value == null ? DEFAULT_STYLE : value;
    }

    /** First non-blank value, or {@code null}. */
    static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * The locale to read content from instead of {@code language}: the menu's declared fallback
     * language, or the site default. {@code null} when there is nothing to fall back to —
     * including when that fallback is the very locale being requested.
     */
    private static Locale fallbackLocale(JCRNodeWrapper menu, String language)
            throws RepositoryException {
        String fallback = text(menu, "fallbackLanguage");
        if (fallback == null && menu.getResolveSite() != null) {
            fallback = menu.getResolveSite().getDefaultLanguage();
        }
        // A fallback equal to the requested language is treated as none, avoiding a second session
        // that would only read the same values.
        return fallback == null || fallback.equals(language) ? null
                : LanguageCodeConverters.languageCodeToLocale(fallback);
    }

    private static JCRNodeWrapper find(JCRSessionWrapper session, String idOrPath) {
        if (idOrPath == null || idOrPath.isBlank()) {
            return null;
        }
        try {
            // A leading slash selects lookup by path; anything else is taken as a node identifier,
            // and any lookup failure returns null.
            return idOrPath.startsWith("/")
                    ? session.getNode(idOrPath)
                    : session.getNodeByIdentifier(idOrPath);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** Resolves a node by identifier in a session of the fallback locale. */
    @FunctionalInterface
    interface FallbackLookup {
        JCRNodeWrapper find(JCRNodeWrapper node) throws RepositoryException;
    }

    /** Per-resolve state: budgets, the dependency set, and language fallback. */
    static final class Context {
        final String language;
        final String currentPath;
        final int maxDepth;
        /** Reads content from the menu's fallback locale, or null when there is none. */
        final FallbackLookup fallbackLookup;
        /**
         * Insertion-ordered and free of duplicates, so a page referenced by several items appears
         * once in the dependency list, in discovery order.
         */
        final Set<String> dependencies = new LinkedHashSet<>();
        /**
         * Running count of emitted subpages for this resolve, checked against the 500 limit.
         */
        int subpages;

        Context(String language, String currentPath, int maxDepth, FallbackLookup fallbackLookup) {
            this.language = language;
            this.currentPath = currentPath;
            this.maxDepth = maxDepth;
            this.fallbackLookup = fallbackLookup;
        }

        /**
         * The same property, read from the fallback locale, or {@code null} when there is no
         * fallback or the node cannot be read there.
         */
        String fallback(JCRNodeWrapper node, String property) {
            if (fallbackLookup == null) {
                return null;
            }
            try {
                // Looked up by identifier, so the same node is read in the other locale; a node
                // missing there yields null.
                return MenuResolverImpl.text(fallbackLookup.find(node), property);
            } catch (RepositoryException e) {
                return null;
            }
        }

        boolean isCurrent(JCRNodeWrapper target) {
            // Exact path equality only; a path below the target counts as trail, not current.
            return currentPath != null && currentPath.equals(target.getPath());
        }

        boolean inTrail(JCRNodeWrapper target) {
            // The added slash stops "/a/b" from matching "/a/bc", and the target page itself is
            // not in its own trail.
            return currentPath != null && currentPath.startsWith(target.getPath() + "/");
        }
    }
}
