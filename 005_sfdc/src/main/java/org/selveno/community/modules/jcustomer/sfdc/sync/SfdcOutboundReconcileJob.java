package org.selveno.community.modules.jcustomer.sfdc.sync;

import java.util.Map;

import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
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
 * Scheduled reconcile / catch-up collector for the outbound sync.
 *
 * <p>When enabled, it periodically asks {@link SfdcOutboundSyncService} to push jCustomer
 * profiles modified within the sync-delta window to Salesforce.
 *
 * <p>The schedule ({@code reconcileEnabled}, {@code reconcileCron}) is read from the
 * outbound triggers of the connector configuration. {@link #reschedule()} re-applies it.
 */
@Component(service = SfdcOutboundReconcileJob.class, immediate = true,
        configurationPid = "org.selveno.community.jcustomer.sfdc")
public class SfdcOutboundReconcileJob extends BackgroundJob {

    private static final Logger logger = LoggerFactory.getLogger(SfdcOutboundReconcileJob.class);
    private static final String JOB_NAME = "jCustomer - SFDC Outbound Reconcile";
    private static final String TRIGGER_NAME = "SfdcOutboundReconcileTrigger";
    private static final String KEY_SITE_KEY = "siteKey";
    private static final String KEY_BUFFER = "buffer";
    /** Ceiling on profiles collected per run. */
    public static final int MAX_PROFILES = 500;

    private SchedulerService schedulerService;
    private ConnectorConfigService configService;

    @Reference
    public void setSchedulerService(SchedulerService service) { this.schedulerService = service; }

    @Reference
    public void setConfigService(ConnectorConfigService service) { this.configService = service; }

    /**
     * Default site key, used until activate() copies the configured value; passed to executeSelvenoJob
     * through the job data, as Quartz runs a fresh instance.
     */
    private volatile String siteKey = "mysoprahr";
    /**
     * Minutes subtracted from the last reconcile time to form the cutoff; 5 means a last run at
     * 10:00 makes the next run look back to 09:55.
     */
    private volatile int buffer = 5;
    private JobDetail jobDetail;

    @Activate
    @SuppressWarnings("squid:S00112")   // Selveno Quartz scheduling surface throws Exception
    public void activate(Config config) throws Exception {
        this.siteKey = config.jcustomer_site_key();
        this.buffer = config.sync_delta_buffer_minutes();

        // Only the processing node schedules; elsewhere jobDetail stays null, which makes
        // reschedule() and deactivate() no-ops.
        if (!SettingsBean.getInstance().isProcessingServer()) {
            logger.info("[SFDC-Reconcile] Not a processing server — skipping scheduler");
            return;
        }
        jobDetail = BackgroundJob.createSelvenoJob(JOB_NAME, SfdcOutboundReconcileJob.class);
        jobDetail.getJobDataMap().put(KEY_SITE_KEY, siteKey);
        jobDetail.getJobDataMap().put(KEY_BUFFER, buffer);
        applySchedule();
    }

    /** Re-applies the scheduler from the live configuration. */
    @SuppressWarnings("squid:S00112")   // Selveno Quartz surface throws Exception
    public synchronized void reschedule() throws Exception {
        if (jobDetail == null || !SettingsBean.getInstance().isProcessingServer()) return;
        applySchedule();
    }

    /** (Re)creates the job+trigger from the current {reconcileEnabled, reconcileCron}. */
    @SuppressWarnings("squid:S00112")   // Selveno Quartz surface throws Exception
    private void applySchedule() throws Exception {
        Map<String, String> triggers = configService.loadOutboundTriggers();
        // Anything other than a case-insensitive "true", including a missing key, leaves reconcile
        // unscheduled.
        boolean enabled = "true".equalsIgnoreCase(triggers.getOrDefault("reconcileEnabled", "false"));
        // Quartz cron with seconds first; the default fires at minute 0 of every hour.
        String cron = triggers.getOrDefault("reconcileCron", "0 0 * * * ?");

        // Remove any previous trigger and job first so scheduleJob does not hit an existing name;
        // failures here are ignored because there may be nothing to remove.
        try { schedulerService.getScheduler().unscheduleJob(TRIGGER_NAME, jobDetail.getGroup()); } catch (Exception e) { /* ok */ }
        try { schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup()); } catch (Exception e) { /* ok */ }

        // Disabling is applied by the removal above, so turning the flag off takes effect on the
        // next reschedule().
        if (!enabled) {
            logger.info("[SFDC-Reconcile] Reconcile disabled — not scheduled");
            return;
        }
        CronTrigger trigger = new CronTrigger(TRIGGER_NAME, jobDetail.getGroup(),
                jobDetail.getName(), jobDetail.getGroup(), cron);
        schedulerService.getScheduler().scheduleJob(jobDetail, trigger);
        logger.info("[SFDC-Reconcile] Scheduled with cron: {}", cron);
    }

    @Deactivate
    @SuppressWarnings("squid:S00112")   // Selveno Quartz surface throws Exception
    public void deactivate() throws Exception {
        if (jobDetail == null || !SettingsBean.getInstance().isProcessingServer()) return;
        try { schedulerService.getScheduler().unscheduleJob(TRIGGER_NAME, jobDetail.getGroup()); } catch (Exception e) { /* ok */ }
        try { schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup()); } catch (Exception e) { /* ok */ }
    }

    @Override
    public void executeSelvenoJob(JobExecutionContext ctx) {
        logger.info("[SFDC-Reconcile] ===== Reconcile firing at {} =====", ctx.getFireTime());
        // The service is looked up per run instead of injected, because Quartz creates its own job
        // instance rather than using this component.
        SfdcOutboundSyncService svc = BundleUtils.getOsgiService(SfdcOutboundSyncService.class, null);
        if (svc == null) {
            logger.error("[SFDC-Reconcile] SfdcOutboundSyncService not available — aborting");
            return;
        }
        // siteKey and buffer come from the job data, set by the last activate() on this node.
        svc.runReconcile(ctx.getJobDetail().getJobDataMap().getString(KEY_SITE_KEY),
                ctx.getJobDetail().getJobDataMap().getIntValue(KEY_BUFFER), MAX_PROFILES);
    }

    @interface Config {
        String jcustomer_site_key() default "mysoprahr";
        int sync_delta_buffer_minutes() default 5;
        // No cron here: the schedule is read from the outbound triggers in applySchedule().
    }
}
