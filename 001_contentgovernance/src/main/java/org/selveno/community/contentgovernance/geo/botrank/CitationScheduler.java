/*
 * Creates, fires once and removes the Quartz jobs that run the BotRank citation sync of a site.
 * Each site has one durable job in a shared group. scheduleDaily replaces the site's job and all
 * its triggers with a fresh job and a daily cron trigger. runOnce adds a delayed one-shot trigger,
 * creating the job only when it is absent. Every method finds the same job through the name built
 * from the site path. The scheduler is fetched from a Spring bean on each call.
 */
package org.selveno.community.contentgovernance.geo.botrank;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.selveno.services.SpringContextSingleton;
import org.selveno.services.scheduler.SchedulerService;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CitationScheduler {

    private static final Logger logger = LoggerFactory.getLogger(CitationScheduler.class);

    static final String GROUP = "content-governance-citations";
    /** Delay before a sync is retried. */
    static final long RETRY_DELAY_MS = 30 * 60 * 1000L;

    private CitationScheduler() {
    }

    /**
     * Slashes become underscores, so "/sites/demo" gives "geoCitations:_sites_demo".
     */
    static String jobName(String sitePath) {
        return "geoCitations:" + sitePath.replace('/', '_');
    }

    /** Schedules the daily sync of a site at the given time (Europe/Paris, HH:mm). */
    public static void scheduleDaily(String sitePath, String time, String owner) throws SchedulerException {
        final Scheduler scheduler = scheduler();
        final String name = jobName(sitePath);
        // Dropping the old job first also removes its triggers, including pending one-shot runs.
        // Without this, the new cron trigger, which reuses the job name, would clash with the
        // existing one.
        unschedule(sitePath);
        scheduler.addJob(job(sitePath, owner), true);
        // Only a ParseException is turned into a SchedulerException. A time without a colon, or
        // with non-numeric parts, fails on the array index or on parseInt.
        final String[] hm = time.split(":");
        final CronTrigger trigger;
        try {
            // For "06:30" the fields are second 0, minute 30 and hour 6, giving "0 30 6 * * ?",
            // which fires every day.
            trigger = new CronTrigger(name, GROUP, "0 " + Integer.parseInt(hm[1]) + " " + Integer.parseInt(hm[0]) + " * * ?");
        } catch (ParseException e) {
            throw new SchedulerException("Invalid sync time " + time, e);
        }
        // The hour and minute are read in the zone named by CitationSync.PARIS, not the server's
        // default zone.
        trigger.setTimeZone(TimeZone.getTimeZone(CitationSync.PARIS));
        trigger.setJobName(name);
        trigger.setJobGroup(GROUP);
        // A fire missed while the scheduler was down is skipped, and the next run waits for the
        // following day's time.
        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        trigger.setJobDataMap(attempt(1));
        scheduler.scheduleJob(trigger);
        logger.info("BotRank sync of {} scheduled daily at {} Europe/Paris", sitePath, time);
    }

    /** Runs the sync once, after a delay. */
    public static void runOnce(String sitePath, String owner, long delayMs, int attempt) throws SchedulerException {
        final Scheduler scheduler = scheduler();
        final String name = jobName(sitePath);
        // An existing job is kept as is, so the site's daily cron trigger survives a one-shot run.
        if (scheduler.getJobDetail(name, GROUP) == null) {
            scheduler.addJob(job(sitePath, owner), true);
        }
        // The timestamp keeps this name apart from the cron trigger, which uses the bare job name.
        final String triggerName = name + ":once:" + System.currentTimeMillis();
        final SimpleTrigger trigger = new SimpleTrigger(triggerName, GROUP,
                new Date(System.currentTimeMillis() + delayMs));
        trigger.setJobName(name);
        trigger.setJobGroup(GROUP);
        final JobDataMap data = attempt(attempt);
        // The owner on the trigger is passed for this run alongside the owner stored on a job that
        // may already exist.
        data.put(CitationSyncJob.OWNER, owner);
        trigger.setJobDataMap(data);
        scheduler.scheduleJob(trigger);
    }

    /** Removes the sync of a site. */
    public static void unschedule(String sitePath) {
        final String name = jobName(sitePath);
        try {
            final Scheduler scheduler = scheduler();
            for (Trigger t : scheduler.getTriggersOfJob(name, GROUP)) {
                scheduler.unscheduleJob(t.getName(), GROUP);
            }
            if (scheduler.getJobDetail(name, GROUP) != null) {
                scheduler.deleteJob(name, GROUP);
            }
        } catch (Exception e) {
            // Failures, including a missing scheduler bean, are only logged, so scheduleDaily goes
            // on to add the new job.
            logger.debug("Could not unschedule the BotRank sync of {}", sitePath, e);
        }
    }

    /** The next fire date of the sync of a site, or {@code null}. */
    public static Date nextRun(String sitePath) {
        try {
            // Only the cron trigger carries the job's own name, so one-shot runs never show up
            // here.
            final Trigger t = scheduler().getTrigger(jobName(sitePath), GROUP);
            return t == null ? null : t.getNextFireTime();
        } catch (Exception e) {
            return null;
        }
    }

    /** Removes every sync trigger and job of the module. */
    static void unscheduleAll() {
        try {
            final Scheduler scheduler = scheduler();
            for (String name : scheduler.getTriggerNames(GROUP)) {
                scheduler.unscheduleJob(name, GROUP);
            }
            for (String name : scheduler.getJobNames(GROUP)) {
                scheduler.deleteJob(name, GROUP);
            }
        } catch (Exception e) {
            logger.warn("Could not remove the BotRank sync triggers: {}", e.getMessage());
        }
    }

    private static JobDetail job(String sitePath, String owner) {
        JobDetail detail = new JobDetail(jobName(sitePath), GROUP, CitationSyncJob.class);
        // A durable job stays stored after its last one-shot trigger has fired, and addJob accepts
        // it without a trigger.
        detail.setDurability(true);
        final JobDataMap data = new JobDataMap();
        data.put(CitationSyncJob.SITE_PATH, sitePath);
        data.put(CitationSyncJob.OWNER, owner);
        detail.setJobDataMap(data);
        return detail;
    }

    private static JobDataMap attempt(int attempt) {
        final JobDataMap data = new JobDataMap();
        // The attempt is stored as a string, so attempt 2 becomes "2".
        data.put(CitationSyncJob.ATTEMPT, Integer.toString(attempt));
        return data;
    }

    private static Scheduler scheduler() {
        final Object bean = SpringContextSingleton.getBean("SchedulerService");
        if (!(bean instanceof SchedulerService)) {
            throw new IllegalStateException("SchedulerService is unavailable");
        }
        return ((SchedulerService) bean).getScheduler();
    }
}
