package de.rendavia.mticket.model.resource;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file the backend serves: logos, icons, option files and the template colors file. The hash
 * is the SHA-1 of the file's bytes in hex.
 */
public class ResourceFile implements Parcelable {

    public static final Parcelable.Creator<ResourceFile> CREATOR = new Parcelable.Creator<ResourceFile>() {

        @Override
        public ResourceFile createFromParcel(Parcel source) {
            return new ResourceFile(source.readString(), source.readString(), source.readString(),
                    source.readLong(), source.readString());
        }

        @Override
        public ResourceFile[] newArray(int size) {
            return new ResourceFile[size];
        }
    };

    private String identifier;
    private String hash;
    private String mimetype;
    private long size;
    private String url;

    public ResourceFile() {
    }

    public ResourceFile(String identifier, String hash, String mimetype, long size, String url) {
        this.identifier = identifier;
        this.hash = hash;
        this.mimetype = mimetype;
        this.size = size;
        this.url = url;
    }

    public final String getIdentifier() {
        return identifier;
    }

    /** The identifier, which also names the file. */
    public final String getName() {
        return identifier;
    }

    public final String getHash() {
        return hash;
    }

    public final String getMimetype() {
        return mimetype;
    }

    public final long getSize() {
        return size;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as CREATOR reads.
        dest.writeString(identifier);
        dest.writeString(hash);
        dest.writeString(mimetype);
        dest.writeLong(size);
        dest.writeString(url);
    }
}
