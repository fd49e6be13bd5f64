/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.content;

import java.text.Normalizer;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public final class JCRContentUtils {
    private JCRContentUtils() {
    }

    /** The name itself when the parent has no child of that name, else the name with the first free -1, -2, ... suffix. */
    public static String findAvailableNodeName(Node parent, String name) throws RepositoryException {
        String candidate = name;
        for (int i = 1; parent.hasNode(candidate); i++) {
            candidate = name + "-" + i;
        }
        return candidate;
    }

    /** A node name from a text: accents dropped, lower case, runs of other characters as one '-', at most 32 chars. */
    public static String generateNodeName(String text) {
        String ascii = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String name = ascii.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (name.length() > 32) {
            name = name.substring(0, 32).replaceAll("-+$", "");
        }
        return name.isEmpty() ? "untitled" : name;
    }
}
