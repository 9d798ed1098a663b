package de.rendavia.mticket.model.tconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A T-Connect server the customer can log in with. The JSON names are the columns of the
 * "tconnect_server" table: the web login starts at the auth URI and ends at the done URI, whose
 * query carries the code or the error under the named parameters.
 */
public class TConnectEntry implements Parcelable {
    @SerializedName("server_id")
    private String serverId;
    private String label;
    @SerializedName("auth_uri")
    private String authUri;
    @SerializedName("done_uri")
    private String doneUri;
    @SerializedName("request_code_param")
    private String requestCodeParam;
    @SerializedName("request_error_param")
    private String requestErrorParam;
    @SerializedName("request_error_desc_param")
    private String requestErrorDescParam;
    @SerializedName("logo_ident")
    private String logoIdent;

    public String getServerId() {
        return serverId;
    }

    public String getLabel() {
        return label;
    }

    public String getAuthUri() {
        return authUri;
    }

    public String getDoneUri() {
        return doneUri;
    }

    public String getRequestCodeParam() {
        return requestCodeParam;
    }

    public String getRequestErrorParam() {
        return requestErrorParam;
    }

    public String getRequestErrorDescParam() {
        return requestErrorDescParam;
    }

    public String getLogoIdent() {
        return logoIdent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<TConnectEntry> CREATOR = new Creator<TConnectEntry>() {
        @Override
        public TConnectEntry createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), TConnectEntry.class);
        }

        @Override
        public TConnectEntry[] newArray(int size) {
            return new TConnectEntry[size];
        }
    };
}
