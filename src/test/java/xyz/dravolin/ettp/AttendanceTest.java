/*
 * End-to-end Robolectric tests of the arrival and departure screens against the stub backend.
 * start() gives each case a fresh backend, grants location permissions, enables GPS and places the
 * device near the office, and stop() waits for outstanding Volley replies before it stops the
 * server. A case logs in through Backend.home(), presses a home-screen button and starts the
 * intent the button produced, as a user would. pesan waits for the screen's message to settle,
 * pressAndWaitForToast waits for the toast that reports the result of a press, and historyOpened
 * drains the recorded started intents. The expected messages switch to the weekend text on
 * Saturday and Sunday.
 */
package xyz.dravolin.ettp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.BackendServer;

/**
 * Every case depends on the records the stub backend keeps in memory within one case, e.g. an
 * arrival already stored before a departure.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    // The test user's KDOPD 1.2.1.2 may record on weekends too, with the weekend text.
    static final boolean WEEKEND = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            || Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    static final String WEEKEND_TEXT = "Hari ini Akhir Pekan, Yang Masih Kerja Silahkan Absensi, Yang Libur Jangan Absensi";
    /**
     * Evaluated once when the class loads, from the default time zone at that moment; on a
     * Saturday both texts equal WEEKEND_TEXT.
     */
    static final String ARRIVE_TEXT = WEEKEND ? WEEKEND_TEXT : "Silahkan Melakukan Absensi Datang";
    static final String LEAVE_TEXT = WEEKEND ? WEEKEND_TEXT : "Silahkan Melakukan Absensi Pulang";

    BackendServer server;
    LocationManager locationManager;

    @Before
    public void start() throws Exception {
        // No replacements, so the stub data is used unchanged.
        server = Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Without an enabled GPS provider the simulated fix below would not be reported.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The office from the login reply is at 0.8851, 123.1327 with radius 100; 0.0001 degree of
        // latitude is about 11 m, well inside.
        standAt(0.8852, 123.1327, false);
    }

    @After
    public void stop() throws Exception {
        // Waiting comes before the stop, while the server can still answer.
        Backend.waitForReplies();
        server.stop();
    }

    private void standAt(double latitude, double longitude, boolean mock) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // The mock flag marks the fix as coming from a mock provider, which the spoofing cases
        // rely on.
        here.setMock(mock);
        shadowOf(locationManager).simulateLocation(here);
    }

    /** Opens a screen from the home screen's button, as a user after logging in would. */
    private static <T extends Activity> T openFromHome(MainActivity home, int button, Class<T> screen) {
        // The click runs bukaAbsensi at once; Robolectric records the started intent instead of
        // launching it.
        home.findViewById(button).performClick();
        // setup() inside open takes the screen through create, start and resume.
        return Backend.open(screen, shadowOf(home).getNextStartedActivity());
    }

    private static String pesan(Activity screen) throws InterruptedException {
        TextView pesan = (TextView) screen.findViewById(R.id.txt_pesan);
        // The wait goes on while the text is empty or begins with the interim text shown here;
        // after 1000 rounds of about 10 ms it gives up and whatever text is there is returned.
        Backend.waitFor(() -> pesan.getText().length() > 0 && !pesan.getText().toString().startsWith("Hari ini Akhir Pekan, Yang Masih Dalam"));
        return pesan.getText().toString();
    }

    private static boolean absenShown(Activity screen) {
        // The button and its container must both be visible to count as shown.
        return screen.findViewById(R.id.btn_absen).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.rel_absen).getVisibility() == View.VISIBLE;
    }

    private static void pressAndWaitForToast(Activity screen) throws InterruptedException {
        // Without the reset, a toast from an earlier press would end the wait at once.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_absen).performClick();
        // The progress toast is skipped so the wait ends on the result toast.
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals("Mohon Sabar, Proses Scaning Dijalankan"));
    }

    /** Whether the screen has opened HistoryActivity (beside its permission request). */
    private static boolean historyOpened(Activity screen) {
        // getNextStartedActivity removes each intent it returns, so one call drains the queue; a
        // later call finds only intents started after it.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit ones, are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(HistoryActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void assertHistoryOpened(Activity screen) {
        // The exact text of the success toast.
        assertEquals("Berhasil, Absen dicatat", ShadowToast.getTextOfLatestToast());
        assertTrue(historyOpened(screen));
    }

    @Test
    public void arrivalInsideRadiusIsRecordedOnceAndOpensHistory() throws Exception {
        MainActivity home = Backend.home();
        FingerActivity arrival = openFromHome(home, R.id.btn_datang, FingerActivity.class);
        assertEquals(ARRIVE_TEXT, pesan(arrival));
        assertTrue(absenShown(arrival));

        pressAndWaitForToast(arrival);
        assertHistoryOpened(arrival);

        // The same home screen opens a new arrival screen; the server now holds today's arrival
        // for this user.
        FingerActivity again = openFromHome(home, R.id.btn_datang, FingerActivity.class);
        assertEquals("Anda Sudah Melaksanakan Absensi Datang ", pesan(again));
        assertTrue(!absenShown(again));
    }

    @Test
    public void arrivalSavedAfterTheDateChangedIsStoredUnderTheNewDate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT+12 is UTC−12 and Etc/GMT-14 is UTC+14, 26 hours apart, so the local date
            // always changes. At 11:00 UTC it moves from 23:00 of the previous day to 01:00 of the
            // next day.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            MainActivity home = Backend.home();
            FingerActivity arrival = openFromHome(home, R.id.btn_datang, FingerActivity.class);
            pesan(arrival);
            // the screen stays open into the next day
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // The press happens on the screen opened under the earlier date.
            pressAndWaitForToast(arrival);
            assertHistoryOpened(arrival);
            // Still under UTC+14, a new arrival screen reports the arrival as done, so the record
            // was stored under the date at the moment of saving.
            assertEquals("Anda Sudah Melaksanakan Absensi Datang ", pesan(openFromHome(home, R.id.btn_datang, FingerActivity.class)));
        } finally {
            // Restored in finally so that a failed assertion does not leave later cases in a
            // shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void arrivalOutsideRadiusShowsDistanceAndNoButton() throws Exception {
        // 0.0100 degree of latitude north of the office is about 1.11 km, which appears in the
        // expected text.
        standAt(0.8951, 123.1327, false);
        FingerActivity arrival = openFromHome(Backend.home(), R.id.btn_datang, FingerActivity.class);
        assertEquals("Anda berada diluar Lokasi Absensi. Jarak Anda dengan Titik Absensi adalah : 1.11Km", pesan(arrival));
        assertTrue(!absenShown(arrival));
    }

    @Test
    public void arrivalWithoutRadiusExtraReadsOfficeFromServer() throws Exception {
        // Stores the session only; the home screen below gets an empty intent, so none of the
        // office extras reach the arrival screen.
        Backend.login(Backend.NIP, Backend.PASSWORD);
        MainActivity home = Backend.open(MainActivity.class, new Intent());
        FingerActivity arrival = openFromHome(home, R.id.btn_datang, FingerActivity.class);
        assertEquals(ARRIVE_TEXT, pesan(arrival));
        assertTrue(absenShown(arrival));
    }

    @Test
    public void departureNeedsArrivalFirstThenIsRecorded() throws Exception {
        MainActivity home = Backend.home();
        FingerpulangActivity departure = openFromHome(home, R.id.btn_pulang, FingerpulangActivity.class);
        assertEquals(LEAVE_TEXT, pesan(departure));
        assertTrue(absenShown(departure));
        pressAndWaitForToast(departure);
        // A departure before any arrival that day is refused with this toast.
        assertEquals("Silahkan Melakukan Absensi Datang Terlebih Dahulu", ShadowToast.getTextOfLatestToast());
        // This drains the departure screen's started intents, so the later check sees only new
        // ones.
        assertTrue(!historyOpened(departure));

        FingerActivity arrival = openFromHome(home, R.id.btn_datang, FingerActivity.class);
        pesan(arrival);
        pressAndWaitForToast(arrival);
        assertHistoryOpened(arrival);

        // The same departure screen, still open, is pressed again after the arrival has been
        // saved.
        pressAndWaitForToast(departure);
        assertHistoryOpened(departure);
        FingerpulangActivity again = openFromHome(home, R.id.btn_pulang, FingerpulangActivity.class);
        assertEquals("Anda Sudah Melaksanakan Absensi Pulang", pesan(again));
    }

    @Test
    public void deviceNotBoundOnServerLogsOut() throws Exception {
        MainActivity home = Backend.home();
        // Changes the device ID after login from Backend.DEVICE to another value, so it no longer
        // matches the device the server holds for this user.
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "hp-lain");
        FingerActivity arrival = openFromHome(home, R.id.btn_datang, FingerActivity.class);
        Backend.waitFor(arrival::isFinishing);
        assertTrue(arrival.isFinishing());
        // The screen has logged out: LoginActivity is started next.
        assertEquals(LoginActivity.class.getName(), shadowOf(arrival).getNextStartedActivity().getComponent().getClassName());
        // logout cleared the preferences, so getUserDetail gives null for the ID.
        assertEquals(null, new SessionManager(home).getUserDetail().get(SessionManager.ID));
    }

    @Test
    public void mockLocationShowsSpoofingTextAndHidesButtons() throws Exception {
        MainActivity home = Backend.home();
        // A fix from the "fused" provider with the mock flag set, handed straight to the listener
        // below.
        Location fake = new Location("fused");
        fake.setMock(true);
        for (Activity screen : new Activity[]{openFromHome(home, R.id.btn_datang, FingerActivity.class),
                openFromHome(home, R.id.btn_pulang, FingerpulangActivity.class)}) {
            pesan(screen);
            // as the fused location provider calls its listener
            ((LocationListener) screen).onLocationChanged(fake);
            assertTrue(((TextView) screen.findViewById(R.id.txt_pesan)).getText().toString()
                    .startsWith("Anda Terdeteksi Melakukan Spoofing/Mock/Fake Location"));
            assertTrue(!absenShown(screen));
            // The refresh button is hidden as well as the attendance button.
            assertEquals(View.GONE, screen.findViewById(R.id.btn_refresh).getVisibility());
        }
    }

    @Test
    public void mockLastKnownLocationShowsSpoofingTextInsteadOfButton() throws Exception {
        // Here the mock flag is on the GPS fix that exists before the screens open, so no listener
        // call is needed.
        standAt(0.8852, 123.1327, true);
        MainActivity home = Backend.home();
        for (Activity screen : new Activity[]{openFromHome(home, R.id.btn_datang, FingerActivity.class),
                openFromHome(home, R.id.btn_pulang, FingerpulangActivity.class)}) {
            assertTrue(pesan(screen).startsWith("Anda Terdeteksi Melakukan Spoofing/Mock/Fake Location"));
            assertTrue(!absenShown(screen));
        }
    }

    @Test
    public void stoppedScreensLeaveNoLocationRegistrationBehindAndRegisterAgainOnRestart() throws Exception {
        MainActivity home = Backend.home();
        for (int button : new int[]{R.id.btn_datang, R.id.btn_pulang}) {
            Class<? extends Activity> kind = button == R.id.btn_datang ? FingerActivity.class : FingerpulangActivity.class;
            home.findViewById(button).performClick();
            // A controller instead of Backend.open so that the case can drive pause, stop and
            // restart itself.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind, shadowOf(home).getNextStartedActivity()).setup();
            pesan(screen.get());
            screen.pause().stop();
            // Duration.ZERO means that nothing is scheduled on the paused main looper, so stopping
            // left no repeating location task behind.
            assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
            screen.restart();
            // After restart a task is scheduled again, so the screen registers anew.
            assertNotEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
            // Stopped again so that the next loop pass starts with no task left on the looper.
            screen.stop();
        }
    }
}
