package org.selveno.community.contentgovernance.geo.botrank;

import java.time.Clock;
import java.util.Locale;

import javax.jcr.PathNotFoundException;

import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.settings.SettingsBean;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the BotRank sync of one site, and schedules a retry while BotRank
 * is still collecting answers.
 */
public class CitationSyncJob extends BackgroundJob {

    private static final Logger logger = LoggerFactory.getLogger(CitationSyncJob.class);

    static final String SITE_PATH = "brSitePath";
    static final String OWNER = "brOwner";
    static final String ATTEMPT = "brAttempt";

    @Override
    public void executeSelvenoJob(JobExecutionContext context) throws Exception {
        // On a cluster only the processing server syncs; the other nodes return at once.
        if (!SettingsBean.getInstance().isProcessingServer()) {
            return;
        }
        JobDataMap data = context.getMergedJobDataMap();
        String sitePath = data.getString(SITE_PATH);
        String owner = data.getString(OWNER);
        // A missing, non-numeric or below-one attempt counts as the first.
        int attempt = parse(data.getString(ATTEMPT));

        BotRankConnections connections = CitationLifecycle.connections();
        // Returns without unscheduling, so the job fires again on its next trigger.
        if (sitePath == null || connections == null) {
            logger.warn("BotRank sync job started without a site or before the module was ready");
            return;
        }
        // Depending on the site settings and the module, the job is
        // removed, this run is skipped, or the sync goes on. A one-off run (not the daily cron
        // trigger) is an on-demand sync, allowed while the daily schedule is off.
        switch (SyncStep.of(
                CitationStore.settings(sitePath).enabled || !(context.getTrigger() instanceof CronTrigger),
                CitationsAccess.moduleEnabled(sitePath))) {
            case UNSCHEDULE:
                CitationScheduler.unschedule(sitePath);
                return;
            case SKIP:
                logger.debug("BotRank sync of {} skipped: AI citations are switched off for the site",
                        sitePath);
                return;
            default:
                break;
        }
        // The sync runs only while whoever saved the settings still
        // administers the site.
        if (!stillPermitted(owner, sitePath)) {
            logger.warn("BotRank sync of {} stopped: {} no longer holds {} on the site",
                    sitePath, owner, CitationsAccess.SETTINGS_PERMISSION);
            // Unlike SKIP, this unschedules the job and disables the sync until the settings are
            // saved again.
            stop(sitePath, "the daily sync stopped: the administrator who saved the settings no longer"
                    + " administers the site; a site administrator saves them again to restart it");
            return;
        }

        CitationSync.Result r = CitationSync.run(sitePath, connections,
                CitationLifecycle.baseUrl(), attempt, Clock.systemUTC());
        if (r.outcome == CitationSync.Outcome.RETRY) {
            // Retried in thirty minutes.
            CitationScheduler.runOnce(sitePath, owner, CitationScheduler.RETRY_DELAY_MS, attempt + 1);
        } else if (r.outcome != CitationSync.Outcome.DONE) {
            logger.info("BotRank sync of {}: {} ({})", sitePath, r.outcome, r.message);
        }
    }

    /** Unschedules the sync and records why it stopped. */
    private static void stop(String sitePath, String message) {
        CitationScheduler.unschedule(sitePath);
        try {
            CitationStore.disable(sitePath, message);
        } catch (Exception e) {
            logger.warn("Could not record why the BotRank sync of {} stopped", sitePath);
        }
    }

    private static int parse(String s) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Whether the user who saved the settings still administers the site,
     * read as them.
     */
    private static boolean stillPermitted(String owner, String sitePath) {
        // Without a known owner nothing is permitted.
        if (owner == null || owner.isEmpty()) {
            return false;
        }
        try {
            JCRUserNode user = SelvenoUserManagerService.getInstance().lookupUserByPath(owner);
            if (user == null) {
                return false;
            }
            // Run as the owner in the default workspace, so the check reflects that user's own
            // rights and not a system session.
            return Boolean.TRUE.equals(JCRTemplate.getInstance().doExecute(
                    user.getSelvenoUser(),
                    "default",
                    Locale.ENGLISH,
                    session -> {
                        try {
                            return session.getNode(sitePath).hasPermission(CitationsAccess.SETTINGS_PERMISSION);
                        } catch (PathNotFoundException e) {
                            // The user cannot see the site.
                            return false;
                        }
                    }));
        } catch (Exception e) {
            logger.warn("Could not confirm the owner of the BotRank sync of {}: {}", sitePath, e.getMessage());
            // Any failure to confirm counts as not permitted, which stops the sync.
            return false;
        }
    }
}
