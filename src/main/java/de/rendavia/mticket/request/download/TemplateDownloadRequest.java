package de.rendavia.mticket.request.download;

import android.content.Context;

import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.StreamParsingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a resource file, such as the ticket template colours, into a local file. The SHA-1
 * of what was written can then be compared with the resource's hash.
 */
public class TemplateDownloadRequest extends StreamParsingRequest<File> {

    private final File file;
    private String downloadedHash;

    private TemplateDownloadRequest(Context context, ResourceFile resource, File file) throws MalformedURLException {
        super(context, UrlUtils.toUrl(resource.getUrl()));
        this.file = file;
    }

    /**
     * @param resource the resource, whose URL may be relative to the server URL
     * @param file     the file to write, replaced if it exists
     */
    public static TemplateDownloadRequest create(Context context, ResourceFile resource, File file) throws MalformedURLException {
        return new TemplateDownloadRequest(context, resource, file);
    }

    /**
     * @return the lower-case hex SHA-1 of the downloaded bytes, null before a download
     */
    public String getDownloadedHash() {
        return downloadedHash;
    }

    @Override
    protected File parseStream(InputStream stream) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                sha1.update(buffer, 0, read);
            }
        } finally {
            out.close();
            stream.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest()) {
            hex.append(String.format("%02x", b));
        }
        downloadedHash = hex.toString();
        return file;
    }
}
