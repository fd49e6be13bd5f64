/*
 * Parses the editor's JSON into immutable records and rejects anything outside the rules with a
 * MenuException carrying a cause key. parse reads the root object, then items and item recurse
 * through children, sharing a one-element counter that numbers items in document order across
 * every level. That total both caps the tree and becomes count. Text passes through text, which
 * trims it and turns blank into null, then through bounded for length; ids and references must
 * match the UUID pattern, and URLs go through UrlPolicy.check.
 */
package org.selveno.community.menumanager.service.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.selveno.community.menumanager.model.MenuException;
import org.selveno.community.menumanager.model.MenuItemKind;
import org.selveno.community.menumanager.service.spi.MenuResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tree posted by the editor, validated before it ever reaches the
 * repository: three levels deep, 500 items, every URL through {@link UrlPolicy},
 * every type and style known, every text within bounds.
 */
public final class MenuTree {

    public static final int MAX_ITEMS = 500;

    public static final int MAX_LABEL = 200;

    public static final int MAX_DESCRIPTION = 1000;

    public static final int MAX_PROMO_TEXT = 1000;

    public static final Set<String> STYLES = Set.of("default", "highlight", "button");

    /**
     * Shape checked for item ids, page and target references, and promotion image and target ids.
     */
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Two or three lowercase letters, then optional underscore parts of 2 to 8 letters or digits:
     * "fr" and "en_US" match, while "EN" and "en-US" do not.
     */
    private static final Pattern LANGUAGE = Pattern.compile("^[a-z]{2,3}(_[A-Za-z0-9]{2,8})*$");

    /**
     * The promotion bloc of one item. Any field may be left blank.
     */
    public record Promo(String title, String text, String linkLabel, String imageAlt,
                        String image, String target, String url) {

        /**
         * Used when an item has no promotion block; writePromo then removes every promotion
         * property.
         */
        public static final Promo NONE = new Promo(null, null, null, null, null, null, null);
    }

    /**
     * One item. {@link #id} is null for a new item. The text fields arrive
     * trimmed, with {@code null} when left blank.
     */
    public record Item(String id, MenuItemKind kind, String label, String description,
                       String style, String reference, boolean includeSubpages, String url,
                       boolean newTab, List<String> invalidLanguages, Promo promo,
                       List<Item> children) {

        public Item {
            // List.copyOf makes both lists unmodifiable and throws on a null list or a null
            // element.
            invalidLanguages = List.copyOf(invalidLanguages);
            children = List.copyOf(children);
        }
    }

    private final List<Item> items;

    private final int count;

    private MenuTree(List<Item> items, int count) {
        this.items = List.copyOf(items);
        this.count = count;
    }

    public List<Item> items() {
        return items;
    }

    public int count() {
        return count;
    }

    /**
     * @throws MenuException when anything breaks the rules, with a key naming
     *                       the cause for the editor to display
     */
    public static MenuTree parse(String json) throws MenuException {
        JSONObject root;
        try {
            // A null body is read as an empty string, which JSONObject rejects, so it is reported
            // as UNREADABLE.
            root = new JSONObject(json == null ? "" : json);
        } catch (JSONException e) {
            throw new MenuException(MenuException.UNREADABLE, "The menu could not be read");
        }
        // One-element array so that every level of the recursion adds to the same counter.
        int[] count = {0};
        // A body without an "items" array gives an empty tree with count 0.
        return new MenuTree(items(root.optJSONArray("items"), 1, count), count[0]);
    }

    private static List<Item> items(JSONArray array, int depth, int[] count) throws MenuException {
        List<Item> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        // Depth starts at 1, and only a non-empty array below MAX_DEPTH fails, so an empty
        // children array at the bottom level is accepted.
        if (depth > MenuResolver.MAX_DEPTH && array.length() > 0) {
            throw new MenuException(MenuException.TOO_DEEP, "More than 3 levels");
        }
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not an object, such as a string, number or null, makes the whole
            // tree unreadable.
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                throw new MenuException(MenuException.UNREADABLE, "The menu could not be read");
            }
            // Counted before the item's children, so the check fails on the first item past
            // MAX_ITEMS wherever it sits in the tree.
            if (++count[0] > MAX_ITEMS) {
                throw new MenuException(MenuException.TOO_MANY, "More than " + MAX_ITEMS + " items");
            }
            out.add(item(o, depth, count));
        }
        return out;
    }

    private static Item item(JSONObject o, int depth, int[] count) throws MenuException {
        String id = text(o, "id");
        // An absent id marks a new item; a present id that is not a UUID rejects the tree.
        if (id != null && !UUID.matcher(id).matches()) {
            throw new MenuException(MenuException.UNREADABLE, "The menu could not be read");
        }

        MenuItemKind kind = MenuItemKind.fromId(text(o, "kind"))
                .orElseThrow(() -> new MenuException(MenuException.UNKNOWN_VALUE, "Unknown kind"));

        String label = bounded(text(o, "label"), MAX_LABEL, "Label longer than " + MAX_LABEL);
        String description = bounded(text(o, "description"), MAX_DESCRIPTION,
                "Description longer than " + MAX_DESCRIPTION);

        // When no style is posted, DEFAULT_STYLE is used, and it must itself be one of STYLES.
        String style = text(o, "style") == null ? MenuResolverImpl.DEFAULT_STYLE : text(o, "style");
        if (!STYLES.contains(style)) {
            throw new MenuException(MenuException.UNKNOWN_VALUE, "Unknown style");
        }

        String reference = null;
        String url = null;
        // Only the field belonging to the kind is read; a page on a link item, for example, is
        // ignored.
        switch (kind) {
            case PAGE -> reference = uuid(o, "page", "Page item without a page");
            case INTERNAL_LINK -> reference = uuid(o, "target", "Internal link without a target");
            case EXTERNAL_LINK -> url = UrlPolicy.check(text(o, "url"))
                    .orElseThrow(() -> new MenuException(MenuException.BAD_URL, "External address not allowed"));
            case SECTION -> {
                // A new section needs a label; an existing one (with an id) may have none.
                if (label == null && id == null) {
                    throw new MenuException(MenuException.SECTION_LABEL, "Section without a label");
                }
            }
            default -> {
            }
        }

        List<String> invalid = new ArrayList<>();
        JSONArray langs = o.optJSONArray("invalidLanguages");
        if (langs != null) {
            for (int i = 0; i < langs.length(); i++) {
                // Any entry that fails the pattern, blank included, rejects the whole tree.
                String lang = langs.optString(i, "");
                // Only plain language codes are accepted.
                if (!LANGUAGE.matcher(lang).matches()) {
                    throw new MenuException(MenuException.UNKNOWN_VALUE, "Unknown language code");
                }
                invalid.add(lang);
            }
        }

        // Flags are forced false for kinds they do not apply to: newTab posted true on a page item
        // becomes false.
        boolean link = kind == MenuItemKind.INTERNAL_LINK || kind == MenuItemKind.EXTERNAL_LINK;
        return new Item(id, kind, label, description, style, reference,
                kind == MenuItemKind.PAGE && o.optBoolean("includeSubpages", false),
                url,
                link && o.optBoolean("newTab", false),
                invalid,
                promo(o.optJSONObject("promotion")),
                items(o.optJSONArray("children"), depth + 1, count));
    }

    /** {@link Promo#NONE} when the block is absent. */
    private static Promo promo(JSONObject p) throws MenuException {
        if (p == null) {
            return Promo.NONE;
        }
        String tooLong = "Promotion field too long";
        String image = text(p, "image");
        String target = text(p, "target");
        String rawUrl = text(p, "url");
        // A malformed promotion reference is UNREADABLE, while a missing item reference is
        // NO_TARGET.
        if (image != null && !UUID.matcher(image).matches()
                || target != null && !UUID.matcher(target).matches()) {
            throw new MenuException(MenuException.UNREADABLE, "Promotion reference malformed");
        }
        // Same rule as item links.
        String url = rawUrl == null ? null : UrlPolicy.check(rawUrl)
                .orElseThrow(() -> new MenuException(MenuException.BAD_URL, "Promotion address not allowed"));
        // Title, link label and alt text are limited to MAX_LABEL, and the text to MAX_PROMO_TEXT.
        return new Promo(
                bounded(text(p, "title"), MAX_LABEL, tooLong),
                bounded(text(p, "text"), MAX_PROMO_TEXT, tooLong),
                bounded(text(p, "linkLabel"), MAX_LABEL, tooLong),
                bounded(text(p, "imageAlt"), MAX_LABEL, tooLong),
                image,
                target,
                url);
    }

    private static String uuid(JSONObject o, String key, String missing) throws MenuException {
        String value = text(o, key);
        // Both a missing and a malformed value give NO_TARGET, with the message supplied by the
        // caller.
        if (value == null || !UUID.matcher(value).matches()) {
            throw new MenuException(MenuException.NO_TARGET, missing);
        }
        return value;
    }

    /** Blank comes back as null: optional fields are either absent or carry text. */
    private static String text(JSONObject o, String key) {
        // An absent key and a JSON null are both treated as not set.
        if (!o.has(key) || o.isNull(key)) {
            return null;
        }
        // String.valueOf also accepts numbers and booleans as text: a label of 42 becomes "42".
        String value = String.valueOf(o.get(key)).trim();
        return value.isEmpty() ? null : value;
    }

    /** Rejects a value longer than {@code max}. */
    private static String bounded(String value, int max, String tooLong) throws MenuException {
        // The length is measured after trimming and counts UTF-16 chars.
        if (value != null && value.length() > max) {
            throw new MenuException(MenuException.TOO_LONG, tooLong);
        }
        return value;
    }
}
