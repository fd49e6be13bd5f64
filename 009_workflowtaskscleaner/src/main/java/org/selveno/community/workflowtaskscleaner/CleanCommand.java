/*
 * Runs a JCR-SQL2 query for jnt:workflowTask nodes in one system session, removes each node it
 * returns, saves once and logs the count.
 */
package org.selveno.community.workflowtaskscleaner;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the platform's workflow task nodes.
 */
public final class CleanCommand {

    private static final Logger logger = LoggerFactory.getLogger(CleanCommand.class);
    static final String TASKS_QUERY = "SELECT * FROM [jnt:workflowTask]";

    private CleanCommand() {
    }

    /**
     * Removes every workflow task with a system session.
     */
    public static void deleteTasks() throws Exception {
        int removed = JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Every result is collected before any removal, so no node is removed while the
            // query's iterator is still being read.
            List<Node> tasks = new ArrayList<>();
            NodeIterator it = session.getWorkspace().getQueryManager().createQuery(TASKS_QUERY, Query.JCR_SQL2).execute().getNodes();
            while (it.hasNext()) {
                tasks.add(it.nextNode());
            }
            for (Node task : tasks) {
                task.remove();
            }
            // One save persists all removals together; nothing is written before it runs.
            session.save();
            return tasks.size();
        });
        logger.info("Removed {} workflow tasks", removed);
    }
}
