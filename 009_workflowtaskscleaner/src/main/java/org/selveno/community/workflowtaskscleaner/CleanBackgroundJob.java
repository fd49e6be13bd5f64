/*
 * Ties a scheduled Quartz job to the OSGi component lifecycle: activation creates the job and
 * registers it with a cron trigger, and deactivation removes it by name and group. The jobDetail
 * field carries that identity between the two calls, so deactivate relies on activate having run
 * first.
 */
package org.selveno.community.workflowtaskscleaner;

import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

/**
 * Quartz job wrapper; the deletion logic lives in CleanCommand.
 * The component schedules it daily at 03:00 on Selveno's scheduler.
 */
@Component(immediate = true)
public class CleanBackgroundJob extends BackgroundJob {

    private static final String TRIGGER_NAME = "WorkflowTasksCleanerTrigger";

    @Reference
    private SchedulerService schedulerService;

    /**
     * Set in activate and read in deactivate; null until activation.
     */
    private JobDetail jobDetail;

    @Activate
    public void activate() throws Exception {
        jobDetail = BackgroundJob.createSelvenoJob("Workflow tasks cleaner", CleanBackgroundJob.class);
        // In Quartz cron order (seconds, minutes, hours, day-of-month, month, day-of-week), "0 0 3
        // * * ?" leaves the weekday unspecified.
        schedulerService.getScheduler().scheduleJob(jobDetail, new CronTrigger(TRIGGER_NAME, jobDetail.getGroup(),
                jobDetail.getName(), jobDetail.getGroup(), "0 0 3 * * ?"));
    }

    @Deactivate
    public void deactivate() throws Exception {
        // Quartz deleteJob also drops the job's triggers, so the cron trigger goes too.
        schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup());
    }

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        CleanCommand.deleteTasks();
    }
}
