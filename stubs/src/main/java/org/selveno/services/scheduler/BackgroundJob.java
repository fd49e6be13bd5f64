/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.scheduler;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class BackgroundJob implements Job {
    public static final String JOB_GROUP = "BackgroundJob";

    /** A non-durable job of that class, named after its description. */
    public static JobDetail createSelvenoJob(String description, Class<? extends BackgroundJob> jobClass) {
        JobDetail detail = new JobDetail(jobClass.getSimpleName() + "-" + System.nanoTime(), JOB_GROUP, jobClass);
        detail.setDescription(description);
        return detail;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            executeSelvenoJob(context);
        } catch (JobExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    public abstract void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception;
}
