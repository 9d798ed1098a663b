package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the done and cancel URIs handed to web pages, and for each the fragment waiting for it.
 * The URIs are {@code <package>://done/<id>} and {@code <package>://cancel/<id>}, so the app's
 * VIEW intent filter for its package name as scheme brings them back to the activity.
 */
public final class DoneUriManager implements UriPairFactory {

    private static final String HOST_DONE = "done";
    private static final String HOST_CANCEL = "cancel";
    private static final String STATE_IDS = DoneUriManager.class.getName() + ".ids";

    private final String scheme;
    private final FragmentManager fragmentManager;
    private final Map<String, DoneUriEntry> entries = new HashMap<>();

    public DoneUriManager(Context context, FragmentManager fragmentManager) {
        this.scheme = context.getPackageName();
        this.fragmentManager = fragmentManager;
    }

    public static boolean hasSavedState(Bundle state) {
        return state.containsKey(STATE_IDS);
    }

    /**
     * @return RESULT_OK for a done URI, RESULT_CANCELED for a cancel URI
     */
    public static int getRequestCode(Uri uri) {
        return HOST_DONE.equals(uri.getHost()) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public DoneUriPair createPair() {
        return new DoneUriPair(UUID.randomUUID().toString());
    }

    /**
     * The fragment gets the result of the given request code when the URI, or the other URI of
     * its pair, comes back.
     */
    public void register(Uri uri, Fragment fragment, int requestCode, Parcelable extra) {
        entries.put(idOf(uri), new DoneUriEntry(fragment, requestCode, extra));
    }

    /**
     * @return the entry of the URI's pair, or null if the URI is not one of ours
     */
    public DoneUriEntry find(Uri uri) {
        return uri != null && scheme.equals(uri.getScheme()) ? entries.get(idOf(uri)) : null;
    }

    public void remove(Uri uri) {
        if (uri != null) {
            entries.remove(idOf(uri));
        }
    }

    public void remove(Intent intent) {
        if (intent != null) {
            remove(intent.getData());
        }
    }

    public void saveState(Bundle state) {
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, DoneUriEntry> entry : entries.entrySet()) {
            Fragment fragment = entry.getValue().fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                String id = entry.getKey();
                ids.add(id);
                fragmentManager.putFragment(state, STATE_IDS + id, fragment);
                state.putInt(STATE_IDS + id + ".code", entry.getValue().requestCode);
                state.putParcelable(STATE_IDS + id + ".extra", entry.getValue().extra);
            }
        }
        state.putStringArrayList(STATE_IDS, ids);
    }

    public void restoreState(Bundle state) {
        ArrayList<String> ids = state.getStringArrayList(STATE_IDS);
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            Fragment fragment = fragmentManager.getFragment(state, STATE_IDS + id);
            if (fragment != null) {
                entries.put(id, new DoneUriEntry(fragment, state.getInt(STATE_IDS + id + ".code"),
                        state.getParcelable(STATE_IDS + id + ".extra")));
            }
        }
    }

    private static String idOf(Uri uri) {
        return uri.getLastPathSegment();
    }

    public final class DoneUriPair implements UriPair {

        private final String id;

        private DoneUriPair(String id) {
            this.id = id;
        }

        /**
         * @return the done URI
         */
        public Uri getUri() {
            return getDoneUri();
        }

        @Override
        public Uri getDoneUri() {
            return new Uri.Builder().scheme(scheme).authority(HOST_DONE).appendPath(id).build();
        }

        @Override
        public Uri getCancelUri() {
            return new Uri.Builder().scheme(scheme).authority(HOST_CANCEL).appendPath(id).build();
        }
    }

    public static final class DoneUriEntry {

        public final WeakReference<Fragment> fragmentRef;
        public final int requestCode;
        public final Parcelable extra;

        DoneUriEntry(Fragment fragment, int requestCode, Parcelable extra) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.requestCode = requestCode;
            this.extra = extra;
        }
    }
}
