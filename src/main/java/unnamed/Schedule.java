package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Contains declaration for a repeat element.
 * 
 */
public final class Schedule {
    /**
     * Start execution time of first job, in milliseconds.
     */
    long startTime = -1;
    /**
     * This variable holds the time inteval to re-run this job.
     */
    int interval = -1;
    /**
     * This indicates that the this job is run repeatly.
     */
    boolean repeatEnabled = false;
    /**
     * Type of interval: -1 minute, 0 hour, 1 day, 2 week, 3 month, 4 year.
     * The interval value is added to a Calendar in the matching unit.
     */
    int intervalType = 1;

    /**
     * This function clone the "template" job and attach schedule information to it
     * @param template is the job to clone.
     * @param currentTime the time the next run has to be at or after
     * @return new job will be run in future, or null if schedule data is wrong
     */
    public static TransferJob scheduleNextRun(TransferJob template, long currentTime) {
        // The template's own startTime is never moved; each call steps forward from it again, and
        // the next run is stored only in the new job's Schedule.
        Schedule s = template.getSchedule();
        if (!s.repeatEnabled) {
            template.errorMessage = "Schedule repeat is not enabled";
            return null;
        }
        // Must be checked before the stepping loop below: with an interval of 0 or less the loop
        // could never reach currentTime.
        if (template.getSchedule().interval <= 0) {
            template.errorMessage = "Schedule interval should be larger than 0";
            return null;
        }
        TransferJob job = TransferJob.createJob(TransferJob.STATUS_QUEUING, template.source, template.target, 0L, template.getOptionsString());
        job.sourceConfig = template.sourceConfig;
        job.targetConfig = template.targetConfig;
        // create schedule for the job
        Schedule scheduler = new Schedule();
        job.setSchedule(scheduler);
        // Calendar arithmetic is used, not fixed milliseconds, so month and year steps follow real
        // month and year lengths.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(template.getSchedule().startTime));
        int calType;
        switch (template.getSchedule().intervalType) {
            case -1:
                calType = Calendar.MINUTE;
                break;
            case 0:
                calType = Calendar.HOUR;
                break;
            case 1:
                calType = Calendar.DATE;
                break;
            case 2:
                calType = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                calType = Calendar.MONTH;
                break;
            case 4:
                calType = Calendar.YEAR;
                break;
            default:
                template.errorMessage = "Schedule interval type is wrong";
                return null;
        }
        // Advance from startTime in whole intervals until the time is at or after currentTime.
        // Example: a start of day D at 09:00, interval 2, type 1 (day), and currentTime D+5 at
        // 12:00 give D+6 at 09:00. A startTime already in the future is kept as is.
        while (cal.getTimeInMillis() < currentTime) {
            cal.add(calType, template.getSchedule().interval);
        }
        scheduler.startTime = cal.getTimeInMillis();
        // Always true here, because disabled repeats returned null above.
        scheduler.repeatEnabled = template.getSchedule().repeatEnabled;
        scheduler.interval = template.getSchedule().interval;
        scheduler.intervalType = template.getSchedule().intervalType;

        return job;
    }
}
