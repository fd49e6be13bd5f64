package org.selveno.community.contentgovernance.compliance.service.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.community.contentgovernance.compliance.model.Glossary;
import org.selveno.community.contentgovernance.compliance.model.GlossaryTerm;
import org.selveno.community.contentgovernance.compliance.model.MatchMode;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * Reads the compliance glossaries authored under a site, for one language.
 */
final class GlossaryReader {

    static final String GLOSSARY_TYPE = "ccs:glossary";
    static final String TERM_TYPE = "ccs:glossaryTerm";

    /** The glossaries and terms found for one site and language. */
    record Glossaries(List<Glossary> glossaries, List<GlossaryTerm> terms) {}

    private GlossaryReader() {}

    /**
     * Lists every {@code ccs:glossary} under the site's {@code contents} tree in
     * {@code language} and the terms each one holds.
     * Terms with a blank {@code term} property are skipped: they could never match anything.
     */
    static Glossaries read(JCRSessionWrapper session, String sitePath, String language)
            throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        // ISDESCENDANTNODE scopes the query to the contents tree and [language] = $language
        // restricts it to the requested language.
        // Single-quotes are doubled so a site path can never break the SQL2 string literal
        String root = (sitePath + "/contents").replace("'", "''");
        Query query = qm.createQuery(
                "SELECT * FROM [" + GLOSSARY_TYPE + "] AS g WHERE ISDESCENDANTNODE(g, '" + root
                        + "') AND g.[language] = $language", Query.JCR_SQL2);
        query.bindValue("language", session.getValueFactory().createValue(language));

        List<Glossary> glossaries = new ArrayList<>();
        List<GlossaryTerm> terms = new ArrayList<>();
        // The cast relies on the wrapped session, whose query results come back as Selveno wrappers.
        JCRNodeIteratorWrapper it = (JCRNodeIteratorWrapper) query.execute().getNodes();
        while (it.hasNext()) {
            JCRNodeWrapper glossary = (JCRNodeWrapper) it.nextNode();
            // Only terms that pass the type and blank checks are counted, so the glossary's count
            // equals its entries in terms.
            int count = 0;
            JCRNodeIteratorWrapper children = glossary.getNodes();
            while (children.hasNext()) {
                JCRNodeWrapper child = (JCRNodeWrapper) children.nextNode();
                // Children of other types, such as lists or folders an editor adds, are ignored
                // rather than read as terms.
                if (!child.isNodeType(TERM_TYPE)) {
                    continue;
                }
                String term = child.getPropertyAsString("term");
                if (term == null || term.isBlank()) {
                    continue;
                }
                // The term is trimmed here, so a stored " foo " matches as "foo"; the reason and
                // alternative are kept as stored.
                terms.add(new GlossaryTerm(
                        term.trim(),
                        MatchMode.fromValue(child.getPropertyAsString("matchMode")),
                        child.getPropertyAsString("reason"),
                        child.getPropertyAsString("alternative"),
                        child.getPath(),
                        glossary.getPath()));
                count++;
            }
            glossaries.add(new Glossary(glossary.getPath(), glossary.getIdentifier(),
                    glossary.getDisplayableName(), count));
        }
        // The query gives no ORDER BY, so both lists are sorted to keep the result stable between
        // calls.
        glossaries.sort(Comparator.comparing(Glossary::path));
        // Sorting by glossary path only is stable, so terms of one glossary keep their child
        // order.
        terms.sort(Comparator.comparing(GlossaryTerm::glossaryPath));
        // Both lists are handed out unmodifiable.
        return new Glossaries(List.copyOf(glossaries), List.copyOf(terms));
    }
}
