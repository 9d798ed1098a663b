package de.rendavia.mticket.request;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.errordialog.ErrorDialogResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The outcome of a request: the HTTP status, or one of the codes below 100 for a request that got
 * no HTTP answer (0 network unreachable, 1 no HTTP response, 2 connect timeout, 3 socket timeout,
 * 4 no internet, 5 invalid signature, -1 anything else). It carries the error dialog the server
 * sent with an error and the exception that ended the request.
 */
public class HttpResponseStatus implements Parcelable {

    private int statusCode;
    private String statusCodeMessage;
    private ErrorDialogResponse errorDialog;
    private Throwable exception;

    public HttpResponseStatus() {
    }

    public HttpResponseStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Reads the status of the connection's response.
     */
    public HttpResponseStatus(HttpURLConnection connection) throws IOException {
        this.statusCode = connection.getResponseCode();
        this.statusCodeMessage = connection.getResponseMessage();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCodeMessage() {
        return statusCodeMessage;
    }

    public void setStatusCodeMessage(String statusCodeMessage) {
        this.statusCodeMessage = statusCodeMessage;
    }

    public ErrorDialogResponse getErrorDialog() {
        return errorDialog;
    }

    public void setErrorDialog(ErrorDialogResponse errorDialog) {
        this.errorDialog = errorDialog;
    }

    public boolean hasServerMessage() {
        return getServerMessage() != null && !getServerMessage().isEmpty();
    }

    /**
     * @return the message of the server's error dialog, or null
     */
    public String getServerMessage() {
        return errorDialog == null ? null : errorDialog.getMessage();
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return statusCode + (statusCodeMessage == null ? "" : " " + statusCodeMessage)
                + (exception == null ? "" : " (" + exception + ")");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusCodeMessage);
        dest.writeSerializable(errorDialog);
        dest.writeSerializable(exception);
    }

    public static final Creator<HttpResponseStatus> CREATOR = new Creator<HttpResponseStatus>() {
        @Override
        public HttpResponseStatus createFromParcel(Parcel in) {
            HttpResponseStatus status = new HttpResponseStatus(in.readInt());
            status.statusCodeMessage = in.readString();
            status.errorDialog = (ErrorDialogResponse) in.readSerializable();
            status.exception = (Throwable) in.readSerializable();
            return status;
        }

        @Override
        public HttpResponseStatus[] newArray(int size) {
            return new HttpResponseStatus[size];
        }
    };
}
