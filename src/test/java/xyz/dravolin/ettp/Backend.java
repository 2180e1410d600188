package xyz.dravolin.ettp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

/**
 * Test helper: a fresh stubs/ backend for each test, the app's two https hosts pointed at it, and
 * a wait for Volley's replies on the main looper.
 */
final class Backend {
    static final String NIP = "198001012005011001";
    static final String PASSWORD = "rahasia";
    static final String DEVICE = "device-budi";
    private static final String PORT = "ettp.backend.port";

    static BackendServer start(String... replace) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend-data.txt")), StandardCharsets.UTF_8);
        for (int i = 0; i < replace.length; i += 2) data = data.replace(replace[i], replace[i + 1]);
        Path file = Files.createTempFile("backend-data", ".txt");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(0, file);
        Files.delete(file);
        System.setProperty(PORT, String.valueOf(server.port()));
        try {
            // Once per JVM; Robolectric loads this class again in each sandbox, so the port is read
            // from a system property.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().equals("attendance.example") && !u.getHost().equals("server.example")) {
                        throw new IOException("no network for " + u);
                    }
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection(Proxy.NO_PROXY);
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier sandbox
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return server;
    }

    /** Sends a form to the stand-in as the app would, for records that a user made earlier. */
    static void post(String endpoint, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.getInteger(PORT),
                "/ettpandroid/" + endpoint).openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().readAllBytes();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits until no request of the app is out: the cache and network threads of every Volley
     * queue wait on an empty queue, and the replies they posted have run on the main looper. A
     * case calls it before it stops the stand-in, so that no reply lands in the next case.
     */
    static void waitForReplies() throws Exception {
        for (int i = 0; i < 1000; i++) {
            // cache threads first: what they hand on to a network queue is seen there
            boolean out = busy(CacheDispatcher.class, "mCacheQueue") || busy(NetworkDispatcher.class, "mQueue");
            if (!out && shadowOf(getMainLooper()).isIdle()) return;
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("a request of the app is still out");
    }

    private static boolean busy(Class<? extends Thread> dispatcher, String queueField) throws ReflectiveOperationException {
        Field queue = dispatcher.getDeclaredField(queueField);
        queue.setAccessible(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the queue before the thread: a thread woken for a new request still reads as waiting
            if (dispatcher.isInstance(thread) && (!((Collection<?>) queue.get(thread)).isEmpty()
                    || thread.getState() != Thread.State.WAITING
                    || Arrays.stream(thread.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("take")))) {
                return true;
            }
        }
        return false;
    }

    /** Logs in through LoginActivity as a user would; the screen has finished or shown a toast. */
    static LoginActivity login(String nip, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txtnip)).setText(nip);
        ((TextView) login.findViewById(R.id.txtpass)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /** The screen that the login opens, started with the intent that LoginActivity gave it. */
    static MainActivity home() throws InterruptedException {
        return open(MainActivity.class, shadowOf(login(NIP, PASSWORD)).getNextStartedActivity());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
