/*
 * Checks that a request to a unit which accepts the connection but never answers comes back to the
 * handler as REQUEST_FAILED. The failure carries the code the caller passed in, and the provider
 * stays connected.
 */
package com.dorririx;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanbelor.UnitTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitProviderTest extends UnitTestCase {

    @Test
    public void unansweredRequestComesBackAsFailedWithItsCode() throws Exception {
        // Port 0 picks a free port; the backlog lets the connection complete without accept, so no
        // byte is ever answered.
        try (ServerSocket silentUnit = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Message> received = new ArrayList<Message>();
            UnitProvider provider = UnitProvider.getInstance();
            // The looper recycles a message after dispatch, so each one is copied before it is
            // kept.
            provider.setHandler(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
            provider.connect("127.0.0.1", silentUnit.getLocalPort(), 1000);
            provider.getSerial(0x76);
            waitFor(() -> received.stream().anyMatch(msg -> msg.what == UnitProvider.REQUEST_FAILED));
            Message failed = received.stream().filter(msg -> msg.what == UnitProvider.REQUEST_FAILED).findFirst().get();
            // The failure's data holds the code given to getSerial under "callBack".
            assertEquals(0x76, failed.getData().getInt("callBack"));
            assertEquals(UnitProvider.STATE_CONNECTED, provider.getState());
        }
    }
}
