/*
 * Checks the start screen. Connecting shows the state, stores a valid original profile and shows
 * bank B0, and calling connection again disconnects. An unreachable port, an empty address, or
 * opening a screen unconnected each give a message. The address typed in the settings screen is
 * the one used to connect.
 */
package com.lanbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.widget.TextView;

import com.dorririx.UnitProvider;
import com.lib.ChangeInProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends UnitTestCase {

    @Test
    public void connectsAndShowsState() {
        MainActivity main = connect();
        String state = ((TextView) main.findViewById(R.id.status_text)).getText().toString();
        System.out.println("MainActivity state: " + state + ", bank "
                + ((TextView) main.findViewById(R.id.title_banks)).getText());
        assertEquals(main.getString(R.string.connected), state);
        assertTrue(ChangeInProfile.getInstance().getOriginalProfile().isValid());
        assertEquals("B0", ((TextView) main.findViewById(R.id.title_banks)).getText().toString());

        // While connected, the same call disconnects.
        main.connection(null);
        waitFor(() -> main.getString(R.string.disconnected).equals(
                ((TextView) main.findViewById(R.id.status_text)).getText().toString()));
    }

    @Test
    public void unreachableUnitOrEmptyAddressGivesMessage() throws Exception {
        int closedPort;
        // Binding and closing a socket leaves a port where nothing listens, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs().edit().putString("wifi_port", String.valueOf(closedPort)).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.connection(null);
        waitFor(() -> main.getString(R.string.connection_error).equals(dialogMessage()));
        // A failed connect leaves the provider back in STATE_NONE.
        assertEquals(UnitProvider.STATE_NONE, UnitProvider.getInstance().getState());
        // Screens needing the unit refuse to open without a connection.
        main.openChannels(null);
        assertEquals(main.getString(R.string.must_first_connect_to_device), dialogMessage());

        // The empty address is rejected before any connect, so the message is checked without
        // waiting.
        prefs().edit().putString("wifi_ip", "").commit();
        main.connection(null);
        assertEquals(main.getString(R.string.invalid_ip_format), dialogMessage());
    }

    @Test
    public void settingsHoldTheUnitAddressAndWorkingFolder() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Keeps the unit's port, set by startUnit, before the settings are wiped.
        String port = prefs().getString("wifi_port", "");
        // Wiped so the connection can only use what is entered through the settings screen.
        prefs().edit().clear().commit();
        main.openSettings(null);
        // Built from the intent the start screen sent, as the system would.
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(settings.findPreference("main_dir"));
        assertNotNull(settings.findPreference("basic_mode"));
        ((EditTextPreference) settings.findPreference("wifi_ip")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("wifi_port")).setText(port);

        // Reaching the original profile proves the typed address and port were used.
        main.connection(null);
        waitFor(() -> ChangeInProfile.getInstance().getOriginalProfile() != null);
    }
}
