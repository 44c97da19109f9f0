package com.elronix.softphonelib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The periodic background work: while the app is paired, it keeps the phone service running.
 */
public class myWorker extends Worker {

    public myWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        if (app != null && app.getIpAddr1().length() > 0 && !app.startPhoneService())
            return Result.retry();
        return Result.success();
    }
}
