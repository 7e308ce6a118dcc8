package de.branetia.mymuell;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

/**
 * Background job that rebuilds today's pickup reminders from the stored "_dates" list and keeps
 * itself scheduled every 30 minutes.
 */
public class AlertsJobService extends JobService {

    private static final int JOB_ID = 123;
    private static long setup = 0;

    public static void setupAlarms(final Context context, final Runnable done) {
        // The application context is used so the thread holds no reference to the service or
        // caller, other than through done.
        final Context appContext = context.getApplicationContext();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = appContext.getSharedPreferences(appContext.getResources().getString(R.string.preferences_name), MODE_PRIVATE);
                //Alert-Notifications für jeden Abfuhr Clearen
                AlarmHelper.removeScheduledNotifications(appContext);
                try {
                    //Prüfen ob irgendwelche Abfuhren bei den Eingestellten Erinnerungen dabei sind
                    JSONArray dates = new JSONArray(settings.getString("_dates", "[]"));
                    AlarmHelper.createScheduledNotificationsForToday(appContext, dates);
                } catch (Exception err) {
                    Log.e("STARTUPDATES", String.valueOf(err.getMessage()));
                }
                // Runs after the try block, so the job is rescheduled even when "_dates" fails to
                // parse.
                scheduleJob(appContext);
                done.run();
            }});
        t.start();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("JobService","onStartJob");

        setupAlarms(this, () -> jobFinished(jobParameters, false));
        // True tells the scheduler the work continues elsewhere, here on the thread started by
        // setupAlarms, which calls jobFinished when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("JobService","onStopJob");
        // True asks the scheduler to retry the job if it is stopped early.
        return true;
    }

    public static void scheduleJob(Context context) {
        Log.d("JobService","scheduleJob");

        if(setup>System.currentTimeMillis()){
            Log.d("JobService","no already setuped");
            return;
        }
        // Debounce stamp: after a schedule at time t, any call before t + 60,000 ms returns early,
        // so repeated job runs do not re-register the job every time.
        setup = System.currentTimeMillis()+(60*1000);
        ComponentName serviceComponent = new ComponentName(context, AlertsJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // Repeats every 30 minutes.
        builder.setPeriodic(30 * 60 * 1000);
        // Keeps the job registered across device reboots.
        builder.setPersisted(true);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if(jobScheduler!=null){
            jobScheduler.schedule(builder.build());
        }
    }
}
