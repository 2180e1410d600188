/*
 * Tests the login screen against the stub backend. The cases cover field validation, a successful
 * login that stores the session and passes the office data on, a wrong password, an account bound
 * to another device, the version check, and a stored session that skips the screen. Each case
 * starts its own backend, some with a line of the stub data replaced, and stop() waits for
 * Volley's replies before it stops the server.
 */
package xyz.dravolin.ettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Assigned inside each case, before any screen opens.
     */
    BackendServer server;

    @After
    public void stop() throws Exception {
        Backend.waitForReplies();
        server.stop();
    }

    @Test
    public void emptyFieldPutsErrorsOnBothFields() throws Exception {
        server = Backend.start();
        // Built directly, not through Backend.login, because this case presses the button with the
        // password left empty.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtnip)).setText(Backend.NIP);
        login.findViewById(R.id.btn_login).performClick();
        // Both fields carry an error, although only the password is empty.
        assertEquals("Silahkan mengisi Nip anda sebagai Username", ((EditText) login.findViewById(R.id.txtnip)).getError().toString());
        assertEquals("Silahkan mengisi Password Anda", ((EditText) login.findViewById(R.id.txtpass)).getError().toString());
        // The empty password stops the login, so no screen was opened.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void goodLoginStoresSessionAndOpensHome() throws Exception {
        server = Backend.start();
        LoginActivity login = Backend.login(Backend.NIP, Backend.PASSWORD);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Backend.NIP, home.getStringExtra(LoginActivity.USER_ID));
        assertEquals("Budi Santoso", home.getStringExtra(LoginActivity.USER_NAME));
        assertEquals("Dinas Komunikasi dan Informatika", home.getStringExtra(LoginActivity.NAMA_OPD));
        // These office coordinates and radius 100 are what AttendanceTest's positions are measured
        // against.
        assertEquals("0.8851", home.getStringExtra(LoginActivity.LAT_OPD));
        assertEquals("123.1327", home.getStringExtra(LoginActivity.LANG_OPD));
        assertEquals("100", home.getStringExtra(LoginActivity.RADIUS));
        assertEquals("1.2.1.2", home.getStringExtra(LoginActivity.KDOPD));
        // The session written by createSession; its ID "1" is what the other screens send as
        // "iduser".
        HashMap<String, String> user = new SessionManager(login).getUserDetail();
        assertEquals("1", user.get(SessionManager.ID));
        assertEquals(Backend.NIP, user.get(SessionManager.NIP));
        assertEquals("1.2.1.2", user.get(SessionManager.KDOPD));
    }

    @Test
    public void wrongPasswordShowsToast() throws Exception {
        server = Backend.start();
        LoginActivity login = Backend.login(Backend.NIP, "salah");
        assertEquals("Username atau Password Anda salah", ShadowToast.getTextOfLatestToast());
        // The screen stays open with its login button showing.
        assertTrue(!login.isFinishing() && login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void accountBoundToAnotherDeviceShowsOneUserOneDeviceToast() throws Exception {
        // The replacement fills the empty last field of that user's line with another device's ID,
        // so this account is bound to a device other than Backend.DEVICE.
        server = Backend.start("Pendidikan|1.1.1.1|0.8790|123.1400|150|", "Pendidikan|1.1.1.1|0.8790|123.1400|150|hp-lain");
        Backend.login("198502022010012002", "sandi123");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Silahkan Hubungi ADMIN, Kebijakan Login 1 User 1 Perangkat"));
    }

    @Test
    public void versionOtherThanTwoOpensUpdateScreen() throws Exception {
        // Only the version line changes, from 2 to 3; the screen reacts on creation, before any
        // button is pressed.
        server = Backend.start("version|2", "version|3");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        // The screen finishes with the fade_in enter transition.
        assertEquals(R.anim.fade_in, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        UpdateActivity update = Backend.open(UpdateActivity.class, next);
        // The first child of the content view holds the update message.
        TextView message = (TextView) ((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(message.getText().toString().contains("pasang versi terbaru"));
    }

    @Test
    public void storedSessionOpensHomeAtOnce() throws Exception {
        server = Backend.start();
        Backend.login(Backend.NIP, Backend.PASSWORD);
        // A second login screen, built after the session was stored, finishes during setup.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        // checkLoginlogin sends the user straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
