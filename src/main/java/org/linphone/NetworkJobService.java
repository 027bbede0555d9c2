/*
 * Job service whose handlers only write debug log lines; returning false from onStartJob reports
 * the job finished, and from onStopJob declines rescheduling.
 */
package org.linphone;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.linphone.newstyle.util.Logger;

public class NetworkJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.d("NetworkJobService", "updateNetworkReachability");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.d("NetworkJobService", "stop network job");
        return false;
    }
}
