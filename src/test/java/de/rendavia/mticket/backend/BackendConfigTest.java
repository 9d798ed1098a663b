/*
 * Checks the backend registry: which backend is current after init, that a chosen backend waits
 * for applyChanges before it takes effect and is read back after reset and a new init, that
 * unknown or null keys yield no backend, and that a URL and API key set on a backend come back
 * through the instance. Each test starts from init on the Robolectric application.
 */
package de.rendavia.mticket.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendConfigTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BackendConfig.init(context);
    }

    @Test
    public void firstBackendIsCurrentUntilAnotherIsChosen() {
        // With no choice made, the first of the three listed keys is current; the list's string
        // form also pins their order.
        assertEquals("gvh-live", BackendConfig.getInstance().getKey());
        assertEquals("[gvh-live, gvh-qs, gvh-qs-shop]", BackendConfig.getBackendKeys().toString());
    }

    @Test
    public void chosenBackendIsStoredAndBecomesCurrentWhenApplied() {
        Backend qs = BackendConfig.getBackend("gvh-qs");
        BackendConfig.setBackend(context, qs);
        // setBackend stores the choice but leaves the live backend current; the switch happens
        // only when applyChanges runs next.
        assertEquals("gvh-live", BackendConfig.getCurrentBackend().getKey());

        BackendConfig.applyChanges(context);
        assertSame(qs, BackendConfig.getCurrentBackend());

        // the choice survives a reset and a new start
        BackendConfig.reset();
        BackendConfig.init(context);
        // assertSame shows that init after reset hands back the very object the registry holds for
        // the stored key, not a copy.
        assertSame(qs, BackendConfig.getBackend());

        BackendConfig.persistBackend(context, BackendConfig.getBackend("gvh-qs-shop"));
        assertEquals("gvh-qs-shop", BackendConfig.getCurrent().getBackendKey());
    }

    @Test
    public void unknownKeyIsRefused() {
        assertFalse(BackendConfig.isValidBackendKey("gvh-unknown"));
        assertNull(BackendConfig.getBackend("gvh-unknown"));
        assertNull(BackendConfig.getBackend(null));
    }

    @Test
    public void updatedUrlAndApiKeyServeTheRequests() {
        Backend live = BackendConfig.getBackend("gvh-live");
        assertNull(live.getServerUrl());
        assertNull(live.getSigningKey());

        // Setting values on the backend object is enough for the instance to report them, since
        // the instance serves the current backend.
        live.setUrl("http://127.0.0.1:8080/shop");
        live.setApiKey("secret");
        assertEquals("http://127.0.0.1:8080/shop", BackendConfig.getInstance().getServerUrl());
        // The host is the URL's host part, without scheme, port or path.
        assertEquals("127.0.0.1", BackendConfig.getInstance().getHost());
        assertEquals("secret", BackendConfig.getInstance().getSigningKey());
        // Both values go back to null so that later code sees the same empty backend this test
        // found.
        live.setUrl(null);
        live.setApiKey(null);
    }
}
