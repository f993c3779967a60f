/*
 * Tests ClientDispatcher, which registers a client from a hello Bundle holding OBJECT_ID and
 * APPLICATION_NAME together with its Messenger. add returns the id, or -1 when the hello is
 * refused. The other tests look clients up by id, delete them by application name or by id, and
 * clear them all.
 */
package ru.valvaza.serviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClientDispatcherTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * dispatcher.
     */
    private final ClientDispatcher dispatcher = new ClientDispatcher();

    private static Bundle hello(long id, String appName) {
        Bundle data = new Bundle();
        data.putLong(CAPS_SERVICE_CONSTANTS.OBJECT_ID, id);
        data.putString(CAPS_SERVICE_CONSTANTS.APPLICATION_NAME, appName);
        return data;
    }

    private static Messenger messenger() {
        // The Messenger only needs an identity for the lookups here, and no message is sent
        // through it.
        return new Messenger(new Handler(Looper.getMainLooper()));
    }

    @Test
    public void addsAClientFromItsHelloAndFindsItsMessenger() {
        Messenger kassa = messenger();
        assertEquals(7L, dispatcher.add(hello(7L, "Kassa"), kassa));
        assertSame(kassa, dispatcher.getMessenger(7L));
        assertNull(dispatcher.getMessenger(8L));
    }

    @Test
    public void refusesAHelloWithoutIdNameOrMessenger() {
        // These three hellos are refused in turn: the first for an id of -1, the second for an
        // empty name and the third for a null messenger. The empty id list afterwards shows that
        // none of them was stored.
        assertEquals(-1L, dispatcher.add(hello(-1L, "Kassa"), messenger()));
        assertEquals(-1L, dispatcher.add(hello(7L, ""), messenger()));
        assertEquals(-1L, dispatcher.add(hello(7L, "Kassa"), null));
        assertTrue(dispatcher.getAllId().isEmpty());
    }

    @Test
    public void deletesByNameIgnoringCaseAndById() {
        dispatcher.add(hello(1L, "Kassa"), messenger());
        dispatcher.add(hello(2L, "Shop"), messenger());
        dispatcher.add(hello(3L, "Bar"), messenger());
        // The ids are expected in the order the clients were added.
        assertEquals(Arrays.asList(1L, 2L, 3L), dispatcher.getAllId());

        // The upper-case name removes the client registered as "Kassa", so the name match ignores
        // case.
        dispatcher.delete("KASSA");
        dispatcher.delete(3L);
        assertEquals(Arrays.asList(2L), dispatcher.getAllId());

        dispatcher.Clear();
        assertTrue(dispatcher.getAllId().isEmpty());
    }
}
