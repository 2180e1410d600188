/*
 * Checks that records posted straight to the stub backend show up in HistoryActivity. The records
 * go in through Backend.post, and the user then logs in so that the screen can read the user ID
 * from the session. The screen is opened with an empty intent. The case then checks both rows:
 * today's row with its heading and times, and the earlier day's row with its date, early-leave
 * minutes and deduction.
 */
package xyz.dravolin.ettp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Set inside the case, since each case starts its own backend; stop() relies on it being set.
     */
    BackendServer server;

    @After
    public void stop() throws Exception {
        Backend.waitForReplies();
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTodayWithHeadingAndEarlierDayWithDateLatenessAndDeduction() throws Exception {
        server = Backend.start();
        // Same pattern as the "waktu" field, so this record falls on the device's today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A departure at 15:00 on a fixed past date, for which the expected lines below are 60
        // minutes early and a 1 % deduction.
        Backend.post("simpanfingersore.php", "waktu=2026-01-05&keterangan=Pulang&iduser=1&jam=15:00:00");
        Backend.post("simpanfinger.php", "waktu=" + today + "&keterangan=Datang&iduser=1&jam=07:55:00");
        // Stores the session whose ID (1 for this user) HistoryActivity sends as "iduser".
        Backend.login(Backend.NIP, Backend.PASSWORD);

        HistoryActivity history = Backend.open(HistoryActivity.class, new Intent());
        ListView list = (ListView) history.findViewById(R.id.list_history);
        // The adapter appears only after a reply with success "1", so its presence marks that the
        // records have been read.
        Backend.waitFor(() -> list.getAdapter() != null);
        // Today's record is listed first even though it was posted second.
        assertEquals(2, list.getAdapter().getCount());

        // A null convertView makes the adapter build a new row.
        View first = list.getAdapter().getView(0, null, list);
        String heading = new SimpleDateFormat("dd").format(new Date());
        assertEquals(true, text(first, R.id.txt_tanggal_hystori).startsWith("HARI INI - "));
        assertEquals(true, text(first, R.id.txt_tanggal_hystori).contains(", " + heading + " "));
        assertEquals("Anda Datang Pukul 07:55:00", text(first, R.id.txt_keterangan));
        // An arrival at 07:55:00 counts as on time, with 0 minutes.
        assertEquals("Anda Tepat Waktu 0 Menit", text(first, R.id.txt_datang));

        View earlier = list.getAdapter().getView(1, null, list);
        assertEquals("05 Jan 2026", text(earlier, R.id.txt_tanggal_hystori));
        assertEquals("Anda Pulang Pukul 15:00:00", text(earlier, R.id.txt_keterangan));
        assertEquals("Anda Pulang Cepat 60 Menit", text(earlier, R.id.txt_datang));
        assertEquals("Potongan Presentasi Sebesar 1 %", text(earlier, R.id.txt_pulang));
    }
}
