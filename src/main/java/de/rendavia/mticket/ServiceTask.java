/*
 * Runs one ServiceRequest on a background RequestTask and turns the outcome into main-thread
 * callbacks for subclasses. execute calls onStarted and then starts the task. The result arrives
 * in onSuccess(ResponseWrapper) or onRequestFailed, and each of these clears the task and calls
 * onTaskFinished before dispatching. A 200 response with data reaches the subclass's onSuccess(T);
 * other outcomes go to onError and the listeners. cancel sets a flag that turns every later
 * callback into a no-op and blocks any further execute.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.MainThread;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;

public abstract class ServiceTask<T> implements Cancelable, RequestTask.RequestListener<T> {
    private static final String TAG = "p";
    private final ResponseCallbacks.AuthenticationListener authListener;
    private final Context context;
    private boolean cancelled = false;
    private final ResponseCallbacks.ErrorListener errorListener;
    private RequestTask<T> task;

    @MainThread
    protected void onResponseReceived(ResponseWrapper<T> responseWrapper) {
    }

    public ServiceTask(Context context, ResponseCallbacks.AuthenticationListener authListener, ResponseCallbacks.ErrorListener errorListener) {
        this.context = context;
        this.errorListener = errorListener;
        this.authListener = authListener;
    }

    public final ServiceTask<T> execute(ServiceRequest<T> request) {
        // Only one request can run at a time: a held task blocks execute, while a finished one has
        // cleared the field, so the instance can run again.
        if (this.task != null) {
            throw new IllegalStateException("A request is already running");
        } else if (!this.cancelled) {
            onStarted();
            RequestTask<T> executeRequest = new RequestTask<>(this.context, this);
            executeRequest.execute(new ServiceRequest[]{request});
            this.task = executeRequest;
            return this;
        } else {
            throw new IllegalStateException("Task is cancelled");
        }
    }

    @Override
    public void cancel() {
        // The flag is set before anything else, so a response that arrives afterwards is ignored.
        this.cancelled = true;
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
            // onTaskFinished runs only if a task was still held, so cancelling after the task
            // ended does not repeat onFinished.
            onTaskFinished();
        }
    }

    public final boolean isRunning() {
        RequestTask<T> requestTask = this.task;
        if (requestTask == null) {
            return false;
        }
        return requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Context getTaskContext() {
        return this.context;
    }

    @Override
    @MainThread
    public final void onSuccess(ResponseWrapper<T> wrapper) {
        if (!this.cancelled) {
            this.task = null;
            onTaskFinished();
            RawResponse raw = wrapper.getResponse();
            boolean success = true;
            // Any status other than 200, such as 201 or 204, counts as an error: onError runs
            // first, then onResponseReceived with the same wrapper.
            if (raw.getStatus().getStatusCode() != 200) {
                success = false;
                onError(wrapper);
            }
            if (success) {
                // A 200 response with data goes only to onSuccess(T), and onResponseReceived is
                // not called on this path.
                if (wrapper.getData() != null) {
                    onSuccess(wrapper.getData());
                    return;
                }
                // A successful response without data is reported as an error
                onResponseReceived(wrapper);
                if (this.errorListener != null) {
                    // Status -1 is reported after onResponseReceived; with no error listener, the
                    // missing data goes unreported.
                    this.errorListener.onErrorOccured(new HttpResponseStatus(-1));
                    return;
                }
                return;
            }
            onResponseReceived(wrapper);
        }
    }

    @MainThread
    protected abstract void onSuccess(T t);

    @MainThread
    protected void onError(ResponseWrapper<T> wrapper) {
        onError(wrapper.getResponse());
    }

    @MainThread
    protected void onError(RawResponse rawResponse) {
        // A 401 goes only to the authentication listener and never to the error listener; without
        // an authentication listener it is dropped.
        if (rawResponse.getStatus().getStatusCode() == 401) {
            ResponseCallbacks.AuthenticationListener authenticationListener = this.authListener;
            if (authenticationListener != null) {
                authenticationListener.onUserAuthentificationWrong();
                return;
            }
            return;
        }
        ResponseCallbacks.ErrorListener listener = this.errorListener;
        if (listener != null) {
            listener.onErrorOccured(rawResponse.getStatus());
        }
    }

    @MainThread
    protected void onTaskFinished() {
        onFinished();
    }

    /**
     * Called when the task has finished, however it ended.
     */
    @MainThread
    protected void onFinished() {
    }

    /**
     * Called when the request is handed to its task.
     */
    @MainThread
    protected void onStarted() {
    }

    @Override
    @MainThread
    public final void onRequestFailed() {
        // A failed request is reported through onCancelled rather than through the error
        // listeners.
        if (!this.cancelled) {
            this.task = null;
            onTaskFinished();
            onCancelled();
        }
    }

    @MainThread
    protected void onCancelled() {
    }
}
