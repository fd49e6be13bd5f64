package org.selveno.community.modules.jcustomer.sfdc.sync;

import org.selveno.osgi.BundleUtils;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.settings.SettingsBean;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi scheduled component — schedules the SFDC→jCustomer batch sync via Selveno's scheduler.
 *
 * ── JOB FLOW ──────────────────────────────────────────────────────────────────
 *  1. Fires on the configured cron schedule (default: daily at 5:00 AM)
 *  2. Delegates to {@link SfdcSyncService#runBatchSync(java.lang.String, int)}
 *
 * ── CRON CONFIGURATION ────────────────────────────────────────────────────────
 *  Controlled by: org.selveno.community.jcustomer.sfdc
 *    scheduler.cron=0 0 5 * * ?        (default — 5:00 AM daily)
 *
 *  Cron format: Seconds Minutes Hours DayOfMonth Month DayOfWeek
 *
 * ── SCHEDULER GUARD ───────────────────────────────────────────────────────────
 * {@link org.selveno.settings.SettingsBean#isProcessingServer()} is checked so the
 * job only schedules on the processing cluster node.
 */
@Component(service = SfdcSyncJob.class, immediate = true,
        configurationPid = "org.selveno.community.jcustomer.sfdc")
public class SfdcSyncJob extends BackgroundJob {

    private static final Logger logger = LoggerFactory.getLogger(SfdcSyncJob.class);
    private static final String JOB_NAME = "jCustomer - SFDC Connector Sync";
    private static final String TRIGGER_NAME = "SfdcSyncTrigger";
    private static final String KEY_SITE_KEY = "siteKey";
    private static final String KEY_DELTA_BUFFER = "deltaBuffer";

    private SchedulerService schedulerService;

    @Reference
    public void setSchedulerService(SchedulerService service) {
        this.schedulerService = service;
    }

    private JobDetail jobDetail;

    @interface Config {
        /**
         * Quartz cron with seconds first; the default fires daily at 05:00.
         */
        String scheduler_cron() default "0 0 5 * * ?";

        String jcustomer_site_key() default "mysoprahr";

        int sync_delta_buffer_minutes() default 5;
    }

    /**
     * Activates the sync job and registers it with Selveno's scheduler.
     *
     * @param config OSGi configuration containing CRON and site key settings
     */
    @Activate
    public void activate(Config config) throws Exception {
        String siteKey = config.jcustomer_site_key();
        int buffer = config.sync_delta_buffer_minutes();
        String cron = config.scheduler_cron();

        logger.info("[SFDC-Job] Activating — site={}, cron={}, buffer={}min", siteKey, cron, buffer);

        // Non-processing nodes leave jobDetail null, turning deactivate, rescheduleCron and
        // unschedule into no-ops.
        if (!SettingsBean.getInstance().isProcessingServer()) {
            logger.info("[SFDC-Job] Not a processing server — skipping scheduler");
            return;
        }

        jobDetail = BackgroundJob.createSelvenoJob(JOB_NAME, SfdcSyncJob.class);
        // Site key and buffer travel in the job data map because Quartz builds a fresh job
        // instance that cannot see this component's state.
        jobDetail.getJobDataMap().put(KEY_SITE_KEY, siteKey);
        jobDetail.getJobDataMap().put(KEY_DELTA_BUFFER, buffer);

        try {
            // Clears a trigger and job left under the same names, so scheduleJob does not fail on
            // a duplicate; absence is ignored.
            schedulerService.getScheduler().unscheduleJob(TRIGGER_NAME, jobDetail.getGroup());
        } catch (Exception e) { /* ignore */ }

        try {
            schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup());
        } catch (Exception e) { /* ignore */ }

        CronTrigger trigger = new CronTrigger(TRIGGER_NAME, jobDetail.getGroup(),
                jobDetail.getName(), jobDetail.getGroup(), cron);
        schedulerService.getScheduler().scheduleJob(jobDetail, trigger);
        logger.info("[SFDC-Job] Scheduled with cron: {}", cron);
    }

    /**
     * Deactivates and removes the job from the scheduler when the component is stopped.
     */
    @Deactivate
    public void deactivate() throws Exception {
        // Deletion is skipped when the group holds no jobs, so an already-unscheduled job is not
        // deleted again.
        if (jobDetail != null
                && !schedulerService.getAllJobs(jobDetail.getGroup()).isEmpty()
                && SettingsBean.getInstance().isProcessingServer()) {
            schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup());
            logger.info("[SFDC-Job] Unscheduled");
        }
    }

    /**
     * Reschedules the sync job with a new CRON expression, without a bundle restart.
     * No-op on non-processing nodes.
     */
    public void rescheduleCron(String newCron) throws Exception {
        if (jobDetail == null || !SettingsBean.getInstance().isProcessingServer()) {
            return;
        }
        // Built first, so a cron that fails to parse leaves the old trigger in place.
        CronTrigger trigger = new CronTrigger(TRIGGER_NAME, jobDetail.getGroup(),
                jobDetail.getName(), jobDetail.getGroup(), newCron);
        try {
            // Only the trigger is removed; the job stays registered while scheduleJob below is
            // given the same jobDetail.
            schedulerService.getScheduler().unscheduleJob(TRIGGER_NAME, jobDetail.getGroup());
        } catch (Exception e) { /* ignore */ }
        // If unschedule() has already deleted the job, this re-adds it together with the new
        // trigger.
        schedulerService.getScheduler().scheduleJob(jobDetail, trigger);
        logger.info("[SFDC-Job] Rescheduled with new cron: {}", newCron);
    }

    /**
     * Removes the Selveno scheduler trigger + job entirely. The job can be rescheduled
     * later via {@link #rescheduleCron(String)}.
     */
    public void unschedule() throws Exception {
        if (jobDetail == null || !SettingsBean.getInstance().isProcessingServer()) {
            return;
        }
        try {
            schedulerService.getScheduler().unscheduleJob(TRIGGER_NAME, jobDetail.getGroup());
        } catch (Exception e) { /* ignore */ }
        try {
            schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup());
        } catch (Exception e) { /* ignore */ }
        logger.info("[SFDC-Job] Job unscheduled by trigger config");
    }

    /**
     * Quartz entry point — called by the scheduler on each CRON trigger.
     * Delegates to {@link SfdcSyncService#runBatchSync(java.lang.String, int)}.
     *
     * @param ctx Quartz execution context containing the job data map with site key and buffer
     */
    @Override
    public void executeSelvenoJob(JobExecutionContext ctx) {
        logger.info("[SFDC-Job] ===== Batch sync firing at {} =====", ctx.getFireTime());

        String siteKey = ctx.getJobDetail().getJobDataMap().getString(KEY_SITE_KEY);
        // The buffer is read back as the int stored at activation; site key and buffer are fixed
        // until the component is reactivated.
        int buffer = ctx.getJobDetail().getJobDataMap().getIntValue(KEY_DELTA_BUFFER);

        SfdcSyncService syncService = BundleUtils.getOsgiService(SfdcSyncService.class, null);

        if (syncService == null) {
            logger.error("[SFDC-Job] SfdcSyncService not available — aborting");
            return;
        }

        // Failures are logged and swallowed so the job ends normally and the schedule keeps
        // firing.
        try {
            syncService.runBatchSync(siteKey, buffer);
            logger.info("[SFDC-Job] ===== Batch sync complete =====");
        } catch (Exception e) {
            logger.error("[SFDC-Job] Batch sync failed", e);
        }
    }
}
