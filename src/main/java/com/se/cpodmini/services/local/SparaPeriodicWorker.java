package com.se.cpodmini.services.local;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.SharedPrefernceManager;

/**
 * The background job that SplashActivity enqueues every 15 minutes with the tag "beacon_scanner".
 * It tells the server that the app's background service still runs (ApiManager.sendServiceStatus,
 * POST user/backgroundService, which nothing else calls) while a user is logged in.
 */
public class SparaPeriodicWorker extends Worker {

    public SparaPeriodicWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // No token means no logged-in user, so nothing is sent.
        if (new SharedPrefernceManager(context).getColoocAccessToken() == null) {
            return Result.success();
        }
        // Success is returned whatever the request's outcome, and both listeners ignore the reply.
        ApiManager.getInstance(context).sendServiceStatus(response -> { }, error -> { }, context);
        return Result.success();
    }
}
