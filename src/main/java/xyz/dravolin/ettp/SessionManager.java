package xyz.dravolin.ettp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Keeps the logged-in user in SharedPreferences. The keys of getUserDetail() are the constants
 * below, which callers also read as literal strings.
 */
public class SessionManager {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Context context;

    private static final String PREF_NAME = "LOGIN";
    private static final String LOGIN = "IS_LOGIN";
    public static final String NIP = "NIP";
    public static final String NAME = "NAME";
    public static final String ID = "ID";
    public static final String OPD = "OPD";
    public static final String KDOPD = "KDOPD";

    public SessionManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void createSession(String name, String nip, String id, String opd, String kdopd) {
        editor.putBoolean(LOGIN, true);
        editor.putString(NAME, name);
        editor.putString(NIP, nip);
        editor.putString(ID, id);
        editor.putString(OPD, opd);
        editor.putString(KDOPD, kdopd);
        editor.apply();
    }

    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean(LOGIN, false);
    }

    /**
     * A user who is not logged in is sent to LoginActivity and the calling screen closes.
     */
    public void checkLogin() {
        if (!isLoggedIn()) {
            openAndFinish(LoginActivity.class);
        }
    }

    /**
     * A user who is already logged in goes straight to MainActivity and the login screen closes.
     */
    public void checkLoginlogin() {
        if (isLoggedIn()) {
            openAndFinish(MainActivity.class);
        }
    }

    public HashMap<String, String> getUserDetail() {
        HashMap<String, String> user = new HashMap<>();
        user.put(NAME, sharedPreferences.getString(NAME, null));
        user.put(NIP, sharedPreferences.getString(NIP, null));
        user.put(ID, sharedPreferences.getString(ID, null));
        user.put(OPD, sharedPreferences.getString(OPD, null));
        user.put(KDOPD, sharedPreferences.getString(KDOPD, null));
        return user;
    }

    public void logout() {
        editor.clear();
        editor.commit();
        openAndFinish(LoginActivity.class);
    }

    private void openAndFinish(Class<?> screen) {
        Intent i = new Intent(context, screen);
        context.startActivity(i);
        ((Activity) context).finish();
    }
}
