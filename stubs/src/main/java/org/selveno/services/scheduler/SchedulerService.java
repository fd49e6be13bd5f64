/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/** The platform's scheduler service, over one Quartz 1.8 scheduler. */
public class SchedulerService {
    private final Scheduler scheduler;

    public SchedulerService(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public List<JobDetail> getAllJobs(String group) throws SchedulerException {
        List<JobDetail> jobs = new ArrayList<>();
        for (String name : scheduler.getJobNames(group)) {
            jobs.add(scheduler.getJobDetail(name, group));
        }
        return jobs;
    }
}
