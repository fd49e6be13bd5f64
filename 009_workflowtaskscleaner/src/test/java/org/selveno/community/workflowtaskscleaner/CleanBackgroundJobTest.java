/*
 * Integration test that the module schedules exactly one background job, daily at 03:00 by its
 * Quartz cron, and that running it empties /workflowTasks but keeps that node. A host is started
 * once for the class, and tasks() counts the children of /workflowTasks through a system session.
 */
package org.selveno.community.workflowtaskscleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.selveno.host.Host;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;

class CleanBackgroundJobTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static long tasks() throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.getNode("/workflowTasks").getNodes().getSize());
    }

    @Test
    void scheduledJobRemovesTheWorkflowTasks() throws Exception {
        Scheduler scheduler = host.scheduler();
        String[] jobs = scheduler.getJobNames(BackgroundJob.JOB_GROUP);
        assertEquals(1, jobs.length);
        Trigger[] triggers = scheduler.getTriggersOfJob(jobs[0], BackgroundJob.JOB_GROUP);
        assertEquals("0 0 3 * * ?", ((CronTrigger) triggers[0]).getCronExpression());
        // Three tasks exist before the run, so the final count of zero shows the job removed them.
        assertEquals(3, tasks());

        scheduler.triggerJob(jobs[0], BackgroundJob.JOB_GROUP);
        // The job runs on a scheduler thread, so the test polls up to 100 times at 100 ms, about
        // ten seconds, before asserting.
        for (int i = 0; i < 100 && tasks() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, tasks());
        assertEquals(Boolean.TRUE, JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.nodeExists("/workflowTasks")));
    }
}
