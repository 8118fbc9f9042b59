/*
 * The periodic job scheduled by Feed.schedule (id 4711): runs Feed.run as an automatic run with
 * alerts allowed and finishes the job from its callback.
 */
package com.ixtetor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** جلب الأخبار في الخلفية. */
public class FeedJobService extends JobService {

    @Override public boolean onStartJob(final JobParameters p) {
        // true: the work goes on in Feed.run's thread until done calls jobFinished.
        Feed.run(this, false, true, (ok, n, msg) -> jobFinished(p, false));
        return true;
    }

    /** الشغلانة دورية: اللي وقف بيتعاد في دورها الجاي. */
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
