package xyz.dravolin.ettp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    BackendServer server;

    @After
    public void stop() throws Exception {
        Backend.waitForReplies();
        server.stop();
    }

    @Test
    public void homeShowsUserAndAnnouncementsAndOpensArrivalWithExtras() throws Exception {
        server = Backend.start();
        MainActivity home = Backend.home();
        ListView list = (ListView) home.findViewById(R.id.list_iklan);
        Backend.waitFor(() -> list.getAdapter() != null);

        assertEquals("Budi Santoso", ((TextView) home.findViewById(R.id.txt_nama)).getText().toString());
        assertEquals("Dinas Komunikasi dan Informatika", ((TextView) home.findViewById(R.id.txt_opd)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Senam Bersama", ((TextView) row.findViewById(R.id.info_judul)).getText().toString());
        assertEquals("Senam bersama setiap hari Jumat pukul 07.00.", ((TextView) row.findViewById(R.id.isi_iklan)).getText().toString());

        home.findViewById(R.id.btn_datang).performClick();
        Intent arrival = shadowOf(home).getNextStartedActivity();
        assertEquals(FingerActivity.class.getName(), arrival.getComponent().getClassName());
        assertEquals(Backend.NIP, arrival.getStringExtra(LoginActivity.USER_ID));
        assertEquals("0.8851", arrival.getStringExtra(LoginActivity.LAT_OPD));
        assertEquals("123.1327", arrival.getStringExtra(LoginActivity.LANG_OPD));
        assertEquals("100", arrival.getStringExtra(LoginActivity.RADIUS));
        assertEquals("1.2.1.2", arrival.getStringExtra(LoginActivity.KDOPD));
    }

    @Test
    public void homeFromStoredSessionShowsSessionNameAndOpensDepartureWithoutOfficeExtras() throws Exception {
        server = Backend.start();
        Backend.login(Backend.NIP, Backend.PASSWORD);
        MainActivity home = Backend.open(MainActivity.class, new Intent());
        assertEquals("Budi Santoso", ((TextView) home.findViewById(R.id.txt_nama)).getText().toString());
        home.findViewById(R.id.btn_pulang).performClick();
        Intent departure = shadowOf(home).getNextStartedActivity();
        assertEquals(FingerpulangActivity.class.getName(), departure.getComponent().getClassName());
        assertEquals(null, departure.getStringExtra(LoginActivity.RADIUS));
    }
}
