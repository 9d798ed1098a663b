/*
 * Registers a resource under one backend key and writes bytes to the file the repository names for
 * it. It then checks that getResourceStream finds the resource only by that name under that key.
 */
package de.rendavia.mticket.storage.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.resource.ResourceFile;

@RunWith(RobolectricTestRunner.class)
public class ResourceRepositoryTest {

    @Test
    public void storedResourceIsReadOnlyForItsBackend() throws Exception {
        DatabaseProvider provider = TestDatabase.open();
        Context context = RuntimeEnvironment.getApplication();
        ResourceRepository live = new ResourceRepository(context, provider, "gvh-live");
        live.insert(new ResourceFile("logo_paypal", "abc", "image/png", 3, "http://127.0.0.1/res/logo_paypal"));
        File file = live.getResourceFile("logo_paypal");
        // The repository only gives the file path; the test creates the directory and writes three
        // bytes itself.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();

        InputStream in = live.getResourceStream("logo_paypal");
        // The first byte read is 1, the first one written.
        assertEquals(1, in.read());
        in.close();
        // null for a name never inserted, and on the next line null for the same name under
        // another backend key.
        assertNull(live.getResourceStream("logo_visa"));
        assertNull(new ResourceRepository(context, provider, "gvh-qs").getResourceStream("logo_paypal"));
    }
}
