/*
 * Runs one ServiceRequest off the main thread through AsyncTask and reports the outcome to a
 * RequestListener on the main thread. doInBackground delegates to the static executeRequest, which
 * execute also wraps for callers already on a worker thread. executeRequest turns a result, a
 * cancellation or a thrown failure into a ResponseWrapper or null, and onPostExecute then picks
 * onRequestFailed or onSuccess. Cancelling through cancel() both stops delivery and lets
 * executeRequest drop a finished result.
 */
package de.rendavia.ticketkauf.service;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.ServiceRequest;

public class RequestTask<T> extends AsyncTask<ServiceRequest<T>, Void, ResponseWrapper<T>> implements Cancelable
{
    public static final String TAG = "a";

    private final Context context;

    private final RequestListener<T> listener;

    @Nullable
    @Override
    protected ResponseWrapper<T> doInBackground(ServiceRequest<T>[] serviceRequests)
    {
        // Only the first request is run; any further varargs entries are ignored.
        return executeRequest(context, serviceRequests[0], this);
    }

    @Override
    protected void onPostExecute(ResponseWrapper<T> responseWrapper)
    {
        // A null wrapper means the task was cancelled after its request ran, so neither listener
        // method fires.
        if (!isCancelled() && responseWrapper != null)
        {
            RawResponse rawResponse = responseWrapper.getResponse();
            // Only a BackendException in the status counts as failure; any status whose exception
            // is of another type still reaches onSuccess.
            if (rawResponse.getStatus().getException() instanceof BackendException)
            {
                listener.onRequestFailed();
                return;
            }

            listener.onSuccess(responseWrapper);
        }
    }

    public RequestTask(Context context, RequestListener<T> listener)
    {
        if (context == null)
        {
            throw new NullPointerException("context == null");
        }

        if (listener == null)
        {
            throw new NullPointerException("listener == null");
        }

        this.context = context;
        this.listener = listener;
    }

    @Nullable
    @WorkerThread
    public static <T> ResponseWrapper<T> executeRequest(Context context, ServiceRequest<T> request, Cancelable cancelable)
    {
        ResponseWrapper<T> responseWrapper;

        try
        {
            T data = request.execute();

            // Checked only after execute returns, so a cancelled request still runs to completion;
            // its result is then aborted and reported as null.
            if (cancelable != null && cancelable.isCancelled())
            {
                request.abort();
                responseWrapper = null;
            }
            else
            {
                responseWrapper = new ResponseWrapper<>(data, request.getResponse());
            }
        }
        catch (Exception e)
        {
            // Exceptions never propagate: each is stored in a RawResponse with null data, so
            // callers inspect the response status instead of catching.
            responseWrapper = new ResponseWrapper<>(null, new RawResponse(context, e));
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError is not an Exception, so it needs its own catch; it is wrapped the
            // same way, while other Errors still propagate.
            responseWrapper = new ResponseWrapper<>(null, new RawResponse(context, e));
            LogCat.stackTrace(TAG, e);
        }

        return responseWrapper;
    }

    /**
     * Runs the request on the calling thread, as {@link #executeRequest} does.
     */
    @Nullable
    @WorkerThread
    public static <T> ResponseWrapper<T> execute(Context context, ServiceRequest<T> request, Cancelable cancelable)
    {
        return executeRequest(context, request, cancelable);
    }

    public interface RequestListener<T>
    {
        @MainThread
        void onSuccess(ResponseWrapper<T> responseWrapper);

        @MainThread
        void onRequestFailed();
    }

    @Override
    public void cancel()
    {
        // Passes true, so a running doInBackground thread is interrupted as well as marked
        // cancelled.
        cancel(true);
    }
}
