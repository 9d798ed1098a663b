package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.request.RawResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A service that talks to the backend on its own worker thread, one start intent after another.
 * Results go to the {@link ResultReceiver} of the start intent (extra "result_receiver"); an
 * exception that ends {@link #handleIntent(Intent)} is sent as -1 with the exception ("exception")
 * and the response status it stands for ("http_response_status").
 */
public abstract class BaseHttpService extends IntentService {

    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    /**
     * Class names of the services between onCreate and onDestroy.
     */
    private static final Set<String> sRunning = Collections.synchronizedSet(new HashSet<String>());

    protected DatabaseProvider mDatabaseProvider;

    public BaseHttpService(String name) {
        super(name);
    }

    /**
     * @param name the class name of the service, full or simple
     * @return true while a service of this name is running in this process
     */
    public static boolean isRunning(Context context, String name) {
        synchronized (sRunning) {
            for (String running : sRunning) {
                if (running.equals(name) || running.endsWith("." + name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the service of this class runs in the foreground
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning.add(getClass().getName());
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        sRunning.remove(getClass().getName());
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            handleIntent(intent);
        } catch (Exception e) {
            LogCat.stackTrace(getServiceName(), "handleIntent", e);
            sendResult(intent, -1, getErrorBundle(e));
        }
    }

    /**
     * @return a result bundle with the exception and the response status it stands for
     */
    protected Bundle getErrorBundle(Exception e) {
        Bundle bundle = getServiceResultBundle();
        bundle.putSerializable("exception", e);
        bundle.putParcelable("http_response_status", new RawResponse(this, e).getStatus());
        return bundle;
    }

    protected Bundle getServiceResultBundle() {
        return new Bundle();
    }

    protected ResultReceiver getReceiver(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
    }

    protected void sendResult(Intent intent, int resultCode, Bundle resultData) {
        sendResult(getReceiver(intent), resultCode, resultData);
    }

    protected void sendResult(ResultReceiver receiver, int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }

    /**
     * Sends 1, the end of a successful run.
     */
    protected void sendSuccessResult(Intent intent) {
        sendResult(intent, 1, getServiceResultBundle());
    }

    protected abstract String getServiceName();

    /**
     * Does the service's work for one start intent.
     */
    protected abstract void handleIntent(Intent intent) throws Exception;
}
