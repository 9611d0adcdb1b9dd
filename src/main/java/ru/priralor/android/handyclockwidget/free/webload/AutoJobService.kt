/*
 * Schedules two periodic JobScheduler jobs, a web-load account refresh and a settings backup, and
 * decides on each run whether the work is really due. init reads the current periods from the
 * account list and the backup preference and passes them to initAutoJob, which schedules,
 * reschedules or cancels each job ID. When the system fires a job, onStartJob hands its ID to
 * processJobs. processJobs asks needExecuteJob whether the job is due, using a last-run timestamp
 * kept in preferences, and then starts the refresh service or writes the backup. Both the last-run
 * time and the last scheduled period are shared through preferences keyed by job name.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.MainPreferenceActivity

class AutoJobService : JobService() {

    /**
     * The work is started synchronously and false is returned, telling the scheduler that nothing
     * is still running for this job.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        processJobs( jobParameters.getJobId() );
        return false
    }

    /**
     * Returning false asks the system not to reschedule a job that was interrupted.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        return false
    }

    companion object {

        /**
         * Prefix for the last-run timestamp; joined with the keys below it forms names such as
         * LAST_JOB_OCCURED_BACKUP.
         */
        private const val LAST_JOB_OCCURED = "LAST_JOB_OCCURED_"
        private const val WEBLOAD_UPDATE_JOB_KEY = "WEBLOAD_UPDATE"
        private const val BACKUP_JOB_KEY = "BACKUP"
        /**
         * Prefix for the period a job was last scheduled with, forming names such as
         * LAST_WEBLOAD_UPDATE.
         */
        private const val LAST = "LAST_"
        const val AUTO_UPDATE_JOB_ID = 1
        const val AUTO_BACKUP_JOB_ID = 2

        fun processJobs( jobId: Int ) {
            val wl = Global.GetWebLoadAccountList()
            // The && short-circuits, so the update job's timestamp is only checked and stamped
            // when the job ID is AUTO_UPDATE_JOB_ID.
            if ( ( jobId == AUTO_UPDATE_JOB_ID ) &&
                 ( needExecuteJob( WEBLOAD_UPDATE_JOB_KEY,
                                   wl.getMinUpdatePeriodInMSecs(),
                                   wl.getRepeatOnErrorNextUpdateTime() ) ) ) {
                val intent = Intent(Global.Context,
                        WebLoadAutoRefreshService::class.java)
                intent.setAction(ACTION_AUTO_REFRESH)
                Global.Context.startService(intent)
            }
            else if ( jobId == AUTO_BACKUP_JOB_ID ) {
                val period = MainPreferenceActivity.getAutoBackupPeriodInMSecs()
                // Backup has no retry time, so only its elapsed period decides.
                if (needExecuteJob( BACKUP_JOB_KEY, period, 0 ) )
                    MainPreferenceActivity.SaveSettingsToSDCard(false)
            }

        }

        private fun getPendingJobByID(_jobscheduler: JobScheduler, jobID: Int): JobInfo? {
            return _jobscheduler.getPendingJob(jobID)
        }

        /**
         * Returns true when the period has elapsed or a retry time is reached, and then stamps "now"
         * as the last run. A call from initAutoJob also stamps it. Example: period 3600000, last
         * run 1800000 ms ago, no retry time, gives false.
         */
        private fun needExecuteJob(key: String,
                                   period: Long,
                                   repeatOnErrorNextUpdateTime: Long): Boolean {
            val job_last_occured = LAST_JOB_OCCURED + key
            // With neither a period nor a retry time the job is never due, and the timestamp is
            // left untouched.
            if ((period == 0.toLong()) && (repeatOnErrorNextUpdateTime == 0.toLong()))
                return false

            var result = false
            val now = System.currentTimeMillis()
            // Example: last run stamped at 1000, now 3601001 and period 3600000 give 3600001 >
            // 3600000, so the job is due.
            if ((now - getLastJobOccurred(key)) > period)
                result = true

            // a retry time that is set and reached also triggers the job
            if (result || ((repeatOnErrorNextUpdateTime != 0.toLong()) && (repeatOnErrorNextUpdateTime <= now)))
                result = true

            if (result)
                Global.SetPrefAsync(job_last_occured, "" + now)

            return result
        }

        private fun getLastJobOccurred(key: String): Long {
            try {
                // If reading fails, the fallback of 0 makes the elapsed time equal the whole clock
                // value, so the job counts as due.
                return Global.GetPrefLong(LAST_JOB_OCCURED + key, 0)
            } catch (e: Exception) {
                e.printStackTrace()
                return 0
            }

        }

        private fun initAutoJob(context: Context,
                                jobID: Int,
                                networkRequired: Boolean,
                                key: String,
                                period: Long,
                                repeatOnErrorNextUpdateTime: Long) {
            val _jobscheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Falls back to the current period, so on the first call the stored and current
            // periods match.
            val last_period = Global.GetPrefLong(LAST + key, period)
            if ((period > 0)||(repeatOnErrorNextUpdateTime != 0.toLong())) {
                // Reschedules when the work is due, when the period has changed since the last
                // call, or when no job with this ID is pending; scheduling an existing ID replaces
                // that job. Example: stored 3600000 and current 7200000 schedule anew.
                if ( needExecuteJob(key, period, repeatOnErrorNextUpdateTime) ||
                     last_period != period || getPendingJobByID(_jobscheduler, jobID) == null) {

                    val mServiceComponent = ComponentName(context, AutoJobService::class.java)
                    var builder: JobInfo.Builder = JobInfo.Builder(jobID, mServiceComponent).setPeriodic(period)
                    // Keeps the job scheduled across device reboots.
                    builder.setPersisted(true)
                    if (networkRequired)
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    _jobscheduler.schedule(builder.build())
                }

            } else {
                // Period 0 and no retry time: any pending job with this ID is removed.
                if (getPendingJobByID(_jobscheduler, jobID) != null)
                    _jobscheduler.cancel(jobID)
            }
            // Stored on every call so the next init can detect a changed period.
            Global.SetPrefAsync(LAST + key, "" + period)
        }

        fun init(context: Context) {
            val wl = Global.GetWebLoadAccountList()
            initAutoJob(context, AUTO_UPDATE_JOB_ID, true, WEBLOAD_UPDATE_JOB_KEY, wl.getMinUpdatePeriodInMSecs(), wl.getRepeatOnErrorNextUpdateTime())

            val period = MainPreferenceActivity.getAutoBackupPeriodInMSecs()
            initAutoJob(context, AUTO_BACKUP_JOB_ID, false, BACKUP_JOB_KEY, period, 0)
        }
    }
}
