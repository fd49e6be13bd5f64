/*
 * Creates, renames, duplicates, deletes and saves menus, held as nodes under a site in the JCR
 * repository. Each public method opens the current user's session on the default workspace and
 * saves it before returning. A save takes a tree already checked by MenuTree.parse and compares
 * the stored revision with the one the caller expected. It then walks the tree with apply, which
 * reuses, moves or creates item nodes, writes them through write and writePromo, and orders
 * siblings. Items collected beforehand that the walk did not keep are removed, the revision goes
 * up by one, and any failure discards every pending change before rethrowing.
 */
package org.selveno.community.menumanager.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.community.menumanager.model.MenuException;
import org.selveno.community.menumanager.model.MenuItemKind;
import org.selveno.community.menumanager.model.SaveOutcome;
import org.selveno.community.menumanager.service.spi.MenuStore;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.utils.LanguageCodeConverters;
import org.osgi.service.component.annotations.Component;

/** JCR persistence of menus, as {@code mnu:*} nodes. */
@Component(service = MenuStore.class)
public class MenuStoreImpl implements MenuStore {

    /**
     * Name of the page reference property; apply also moves any reused item node whose own name
     * equals it to a fresh name.
     */
    private static final String PAGE_PROPERTY = "page";

    private static final String PROMO_IMAGE = "promoImage";

    private static final String PROMO_TARGET = "promoTarget";

    /**
     * Node type of the container that create adds under a site the first time a menu is made
     * there.
     */
    static final String MENUS_TYPE = "mnu:menus";

    /**
     * Long property counted up by each save; when it is absent it reads as 0, and duplicate resets
     * it to 0.
     */
    static final String REVISION = "revision";

    private static final String TITLE = "jcr:title";

    @Override
    public String create(String siteKey, String title, String language) throws RepositoryException {
        JCRSessionWrapper session = session(language);
        // The site node must already exist, otherwise getNode throws and nothing is created.
        JCRNodeWrapper site = session.getNode("/sites/" + siteKey);
        JCRNodeWrapper menus = site.hasNode(CONTAINER) ? site.getNode(CONTAINER)
                : site.addNode(CONTAINER, MENUS_TYPE);
        // The name comes from the title, and findAvailableNodeName picks a free variant when it is
        // taken, so two menus with the same title can both be created.
        String name = JCRContentUtils.findAvailableNodeName(menus,
                JCRContentUtils.generateNodeName(title));
        JCRNodeWrapper menu = menus.addNode(name, MenuResolverImpl.MENU_TYPE);
        menu.setProperty(TITLE, title);
        session.save();
        return menu.getPath();
    }

    @Override
    public void update(String menuPath, String language, String title, String fallbackLanguage)
            throws RepositoryException {
        JCRSessionWrapper session = session(language);
        JCRNodeWrapper menu = session.getNode(menuPath);
        // A null or blank title leaves the stored title unchanged; any other title is stored
        // trimmed.
        if (title != null && !title.isBlank()) {
            menu.setProperty(TITLE, title.trim());
        }
        // Three cases: null leaves the property untouched, blank removes it, and anything else is
        // stored as given, without trimming.
        if (fallbackLanguage != null) {
            if (fallbackLanguage.isBlank()) {
                if (menu.hasProperty("fallbackLanguage")) {
                    menu.getProperty("fallbackLanguage").remove();
                }
            } else {
                menu.setProperty("fallbackLanguage", fallbackLanguage);
            }
        }
        session.save();
    }

    @Override
    public String duplicate(String menuPath, String title, String language) throws RepositoryException {
        JCRSessionWrapper session = session(language);
        JCRNodeWrapper menu = session.getNode(menuPath);
        JCRNodeWrapper menus = menu.getParent();
        String name = JCRContentUtils.findAvailableNodeName(menus,
                JCRContentUtils.generateNodeName(title));
        // The copy goes next to the original, under a free name derived from the new title.
        menu.copy(menus, name, false);
        JCRNodeWrapper copy = menus.getNode(name);
        copy.setProperty(TITLE, title);
        // The copy restarts at revision 0, so its first save must send 0 as the expected revision.
        copy.setProperty(REVISION, 0L);
        session.save();
        return copy.getPath();
    }

    @Override
    public void delete(String menuPath) throws RepositoryException {
        // Unlike the other methods, this session is opened without a locale.
        JCRSessionWrapper session = JCRSessionFactory.getInstance()
                .getCurrentUserSession("default");
        session.getNode(menuPath).remove();
        session.save();
    }

    @Override
    public SaveOutcome save(String menuPath, String language, long expectedRevision, String treeJson)
            throws MenuException, RepositoryException {
        // Parsed first: a malformed tree never reaches the repository
        MenuTree tree = MenuTree.parse(treeJson);

        JCRSessionWrapper session = session(language);
        JCRNodeWrapper menu = session.getNode(menuPath);

        // Optimistic check, for example: stored 4 and expected 3 gives CONFLICT; stored 4 and
        // expected 4 saves and returns revision 5.
        long revision = menu.hasProperty(REVISION) ? menu.getProperty(REVISION).getLong() : 0L;
        if (revision != expectedRevision) {
            throw new MenuException(MenuException.CONFLICT,
                    "Menu " + menuPath + " is at revision " + revision + ", not " + expectedRevision);
        }

        // Every item under the menu, whatever its depth, keyed by identifier.
        Map<String, JCRNodeWrapper> existing = new HashMap<>();
        // Collected before apply changes anything, so the map holds the items present when the
        // save began.
        collect(menu, existing);
        // Receives the identifier of every node the walk wrote, new nodes included.
        Set<String> kept = new HashSet<>();
        try {
            apply(session, menu, tree.items(), existing, kept);

            // Whatever still exists under an old id was removed in the editor.
            // The live test guards descendants: once an ancestor is removed its
            // descendants are gone too and cannot be looked up again.
            for (Map.Entry<String, JCRNodeWrapper> entry : existing.entrySet()) {
                if (!kept.contains(entry.getKey()) && stillThere(session, entry.getKey())) {
                    session.getNodeByIdentifier(entry.getKey()).remove();
                }
            }
            // Written within the same session save as the tree, so the new revision is stored only
            // together with the changes.
            menu.setProperty(REVISION, revision + 1);

            session.save();
        } catch (MenuException | RepositoryException e) {
            // A throw halfway leaves nodes added, moved or removed in the session
            session.refresh(false);
            throw e;
        }
        // count is the number of items at all levels of the posted tree.
        return new SaveOutcome(revision + 1, tree.count());
    }

    /**
     * Depth first: each item is resolved to a node under parent, written, and then its children
     * are applied with that node as their parent. After the loop, parent's children are put in the
     * posted order.
     */
    private void apply(JCRSessionWrapper session, JCRNodeWrapper parent, List<MenuTree.Item> items,
                       Map<String, JCRNodeWrapper> existing, Set<String> kept)
            throws MenuException, RepositoryException {
        // Names are taken after any move, since a move can give the node a new name.
        List<String> order = new ArrayList<>();
        for (MenuTree.Item item : items) {
            // An id unknown under this menu, for example one from another menu, is not reused: the
            // item gets a new node instead. A known id is fetched again, since a wrapper collected
            // before an ancestor moved keeps the ancestor's old path.
            JCRNodeWrapper node = item.id() == null || !existing.containsKey(item.id()) ? null
                    : session.getNodeByIdentifier(item.id());
            // A node of another type, or an id already used earlier in the tree,
            // gets a new node.
            if (node != null && (!node.isNodeType(item.kind().nodeType()) || kept.contains(item.id()))) {
                node = null;
            }
            if (node == null) {
                // A new node is named after its kind, with a variant chosen when that name is
                // already taken under parent.
                node = parent.addNode(JCRContentUtils.findAvailableNodeName(parent,
                        nodeName(item.kind())), item.kind().nodeType());
            } else if (!node.getParent().getIdentifier().equals(parent.getIdentifier())
                    || node.getName().equals(PAGE_PROPERTY)) {
                // Moved under its new parent, or renamed, with a free name.
                String name = JCRContentUtils.findAvailableNodeName(
                        parent, nodeName(item.kind()));
                // The move keeps the identifier, and the node is fetched again because the old
                // wrapper still points at the old path.
                session.move(node.getPath(), parent.getPath() + "/" + name);
                node = session.getNodeByIdentifier(node.getIdentifier());
            }
            // Recorded before the children are applied, so an id repeated further down the tree
            // gets a new node.
            kept.add(node.getIdentifier());
            write(session, node, item);
            apply(session, node, item.children(), existing, kept);
            order.add(node.getName());
        }
        // From the last name backwards, so the siblings end up in the posted order.
        for (int i = order.size() - 1; i >= 0; i--) {
            // For order [a, b, c]: c goes before null, which moves it to the end, then b goes
            // before c, then a before b. Children not in the list end up in front of a.
            parent.orderBefore(order.get(i), i + 1 < order.size() ? order.get(i + 1) : null);
        }
    }

    /** Node name for a kind: its node type without the namespace prefix. */
    static String nodeName(MenuItemKind kind) {
        // For a type written prefix:local the part after the first colon is returned; with no
        // colon, indexOf gives -1 and the whole type is returned.
        String type = kind.nodeType();
        return type.substring(type.indexOf(':') + 1);
    }

    /**
     * References are stored as weak references.
     */
    private static void write(JCRSessionWrapper session, JCRNodeWrapper node, MenuTree.Item item)
            throws MenuException, RepositoryException {
        // A null label or description removes the stored one.
        setOrRemove(node, "label", item.label());
        setOrRemove(node, "description", item.description());
        // Always set; parse fills in the default style when none was posted.
        node.setProperty("itemStyle", item.style());

        // An empty list removes the property but leaves any mixin added earlier.
        if (item.invalidLanguages().isEmpty()) {
            if (node.hasProperty(MenuResolverImpl.INVALID_LANGUAGES)) {
                node.getProperty(MenuResolverImpl.INVALID_LANGUAGES).remove();
            }
        } else {
            // The mixin is added once, before the language list is set.
            if (!node.isNodeType("jmix:i18n")) {
                node.addMixin("jmix:i18n");
            }
            node.setProperty(MenuResolverImpl.INVALID_LANGUAGES, item.invalidLanguages().toArray(new String[0]));
        }

        writePromo(session, node, item.promo());

        switch (item.kind()) {
            case PAGE -> {
                // Set only when it changes.
                if (!keeps(node, PAGE_PROPERTY, item.reference())) {
                    JCRNodeWrapper page = reference(session, item.reference());
                    // The BAD_TARGET thrown here reaches save, which discards the whole save.
                    if (!page.isNodeType(MenuResolverImpl.PAGE_TYPE)) {
                        throw new MenuException(MenuException.BAD_TARGET, "Not a page: " + item.reference());
                    }
                    // The true flag makes createValue build a weak reference.
                    node.setProperty(PAGE_PROPERTY, session.getValueFactory().createValue(page, true));
                }
                // Always written; parse makes it false for every kind but PAGE.
                node.setProperty("includeSubpages", item.includeSubpages());
            }
            case INTERNAL_LINK -> {
                // Unlike a page item, an internal link may point at a node of any type.
                if (!keeps(node, "target", item.reference())) {
                    node.setProperty("target", session.getValueFactory()
                            .createValue(reference(session, item.reference()), true));
                }
                node.setProperty("newTab", item.newTab());
            }
            case EXTERNAL_LINK -> {
                // The url has already passed UrlPolicy in parse.
                node.setProperty("url", item.url());
                node.setProperty("newTab", item.newTab());
            }
            // Other kinds, sections among them, keep only the fields written above.
            default -> {
            }
        }
    }

    /** Writes the promotion fields, removing those left empty. */
    private static void writePromo(JCRSessionWrapper session, JCRNodeWrapper node, MenuTree.Promo promo)
            throws MenuException, RepositoryException {
        setOrRemove(node, "promoTitle", promo.title());
        setOrRemove(node, "promoText", promo.text());
        setOrRemove(node, "promoLinkLabel", promo.linkLabel());
        setOrRemove(node, "promoImageAlt", promo.imageAlt());
        setOrRemove(node, "promoUrl", promo.url());
        // A null image removes the property; a new image must be of type jmix:image.
        if (promo.image() == null) {
            setOrRemove(node, PROMO_IMAGE, null);
        } else if (!keeps(node, PROMO_IMAGE, promo.image())) {
            JCRNodeWrapper image = reference(session, promo.image());
            if (!image.isNodeType("jmix:image")) {
                throw new MenuException(MenuException.BAD_TARGET, "Not an image: " + promo.image());
            }
            node.setProperty(PROMO_IMAGE, session.getValueFactory().createValue(image, true));
        }
        if (promo.target() == null) {
            setOrRemove(node, PROMO_TARGET, null);
        } else if (!keeps(node, PROMO_TARGET, promo.target())) {
            node.setProperty(PROMO_TARGET, session.getValueFactory()
                    .createValue(reference(session, promo.target()), true));
        }
    }

    /** True when the property already references that node. */
    private static boolean keeps(JCRNodeWrapper node, String property, String id)
            throws RepositoryException {
        // False when the property is absent, so a first write always looks the target up.
        return node.hasProperty(property) && node.getProperty(property).getString().equals(id);
    }

    private static JCRNodeWrapper reference(JCRSessionWrapper session, String id) throws MenuException {
        try {
            // Any repository failure during the lookup, not only a missing node, becomes
            // BAD_TARGET.
            return session.getNodeByIdentifier(id);
        } catch (RepositoryException e) {
            throw new MenuException(MenuException.BAD_TARGET, "Target not found: " + id);
        }
    }

    private static void setOrRemove(JCRNodeWrapper node, String property, String value)
            throws RepositoryException {
        // Null removes the property if present; any non-null value, empty included, is stored.
        if (value != null) {
            node.setProperty(property, value);
        } else if (node.hasProperty(property)) {
            node.getProperty(property).remove();
        }
    }

    /** Every item under a menu, whatever its depth, keyed by node identifier. */
    private static void collect(JCRNodeWrapper parent,
                                Map<String, JCRNodeWrapper> into) throws RepositoryException {
        for (JCRNodeWrapper child : parent.getNodes()) {
            // Only children whose primary type maps to a MenuItemKind are collected and descended
            // into; other children and their subtrees are left out.
            if (MenuItemKind.fromNodeType(child.getPrimaryNodeTypeName()).isPresent()) {
                into.put(child.getIdentifier(), child);
                collect(child, into);
            }
        }
    }

    private static boolean stillThere(JCRSessionWrapper session, String id) {
        try {
            // Any repository failure counts as the node being gone.
            session.getNodeByIdentifier(id);
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    private static JCRSessionWrapper session(String language) throws RepositoryException {
        // The current user's session on the default workspace, with its locale taken from the
        // language code.
        return JCRSessionFactory.getInstance()
                .getCurrentUserSession("default", LanguageCodeConverters.languageCodeToLocale(language));
    }
}
