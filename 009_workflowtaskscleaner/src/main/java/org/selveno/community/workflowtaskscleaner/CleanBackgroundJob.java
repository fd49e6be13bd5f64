package org.selveno.community.workflowtaskscleaner;

import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;

/**
 * Quartz job wrapper; the deletion logic lives in CleanCommand.
 */
public class CleanBackgroundJob extends BackgroundJob {

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        // Exceptions propagate to the scheduler uncaught.
        CleanCommand.deleteTasks();
    }
}
