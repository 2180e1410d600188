/*
 * Runs the login screen. onCreate wires the views, sends a version-check POST, shows the device's
 * ANDROID_ID in a TextView and, on a button press, posts the typed NIP, the password and that
 * displayed ID to the login endpoint. A version reply whose success field is not "2" replaces this
 * screen with UpdateActivity. A login reply with success "1" has each login entry stored through
 * SessionManager.createSession and passed to MainActivity as Intent extras keyed by the public
 * constants, and then this activity finishes. Both requests go through Volley, so their replies
 * arrive later as callbacks while the screen stays interactive.
 */
package xyz.dravolin.ettp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.security.ProviderInstaller;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Both request methods declare a local URL that shadows this field.
     */
    private static String URL = "";
    /**
     * Keys for the extras that login puts on the MainActivity Intent; USER_ID carries the server's
     * username field, not its iduser field.
     */
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String NAMA_OPD = "NAMA_OPD";
    public static final String LAT_OPD = "LAT_OPD";
    public static final String LANG_OPD = "LANG_OPD";
    public static final String RADIUS = "RADIUS";
    public static final String KDOPD = "KDOPD";

    EditText txtnip, txtpass;
    Button btnlogin;
    TextView middevice;
    SessionManager sessionManager;
    ProgressBar loading;
    TelephonyManager ta;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loading = (ProgressBar) findViewById(R.id.loading);
        btnlogin = (Button) findViewById(R.id.btn_login);
        txtnip = (EditText) findViewById(R.id.txtnip);
        txtpass = (EditText) findViewById(R.id.txtpass);
        // The check is asynchronous, so the rest of onCreate, including checksession, runs before
        // its reply, and the redirect to UpdateActivity can arrive after the user has begun
        // typing.
        checkversion();
        sessionManager = new SessionManager(this);

        // The ID is written into middevice and later read back from that TextView, so whatever the
        // view shows is what login sends as deviceid.
        String id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        middevice = (TextView) findViewById(R.id.iddevice);
        middevice.setText(id);
        // installIfNeeded updates the security provider through Google Play services; any
        // exception, for example when Play services is absent, is caught and ignored, and startup
        // continues.
        updateAndroidSecurityProvider();
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mtxtdeviceid = middevice.getText().toString().trim();
                String mtxtnip = txtnip.getText().toString().trim();
                String mtxtpass = txtpass.getText().toString().trim();
                // If either trimmed field is empty, both fields get an error marker, even the one
                // that was filled; a whitespace-only entry counts as empty.
                if (mtxtnip.isEmpty() || mtxtpass.isEmpty()) {
                    txtnip.setError("Silahkan mengisi Nip anda sebagai Username");
                    txtpass.setError("Silahkan mengisi Password Anda");
                } else {
                    login(mtxtnip, mtxtpass,mtxtdeviceid);
                }
            }
        });
        // Runs after the click listener is set; checksession replaces sessionManager with a new
        // instance before calling checkLoginlogin.
        checksession();
    }
    private void checkversion() {
        final String URL = "https://attendance.example/ettpandroid/checkversion.php";
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("success");
                            // Any value other than "2", such as "1" or "0", opens UpdateActivity
                            // and finishes this screen. A reply without a success key throws
                            // JSONException instead, which only shows a toast and keeps the login
                            // screen.
                            if (!status.equals("2")) {
                                Intent intent = new Intent(LoginActivity.this, UpdateActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            }
                        } catch (JSONException e) {
                            // The toast includes the raw response text next to the exception
                            // message.
                            Toast.makeText(LoginActivity.this, "Error " + " " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure of the version check only shows a toast; the login
                        // form stays usable.
                        Toast.makeText(LoginActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // No form fields are sent, so the server answers the check without any input from
                // the app.
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }


    /**
     * Calls checkLoginlogin before reading the stored details through getUserDetail under the keys
     * NIP, NAME, ID and OPD.
     */
    private void checksession() {
        sessionManager = new SessionManager(this);

        //cek session
        sessionManager.checkLoginlogin();

        //ambil data user
        HashMap<String, String> user = sessionManager.getUserDetail();

        //get data user
        String iduser = user.get("NIP");
        String username = user.get("NAME");
        String iduser2 = user.get("ID");
        String nopd = user.get("OPD");


    }

    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            e.getMessage();
        }
    }


    public void login(final String mtxtnip, final String mtxtpass, final String mtxtdeviceid) {

        // Hiding the button stops a second tap while the request is pending; every failure path
        // below restores it and hides the progress bar, while success finishes the activity
        // instead.
        loading.setVisibility(View.VISIBLE);
        btnlogin.setVisibility(View.GONE);
        final String URL = "https://attendance.example/ettpandroid/login.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            // The login array is read before success is checked, so a reply with
                            // no login key lands in the JSONException handler even when success is
                            // not "1".
                            JSONArray jsonArray = jsonObject.getJSONArray("login");
                            if (success.equals("1")) {
                                // The loop creates a session and starts MainActivity for each
                                // element of the array; a one-element array gives one session and
                                // one launch.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // getString throws JSONException when any of these eight keys
                                    // is missing, which also lands in the catch below.
                                    String strUserID = object.getString("iduser").trim();
                                    String strUsername = object.getString("username").trim();
                                    String strNamaUser = object.getString("namauser").trim();
                                    String strNamaOpd = object.getString("namaopd").trim();
                                    String strLatopd = object.getString("latopd").trim();
                                    String strLangopd = object.getString("langopd").trim();
                                    String strRadius = object.getString("radius").trim();
                                    String strKdopd = object.getString("kdopd").trim();

                                    //simpan session baru
                                    sessionManager.createSession(strNamaUser, strUsername,strUserID,strNamaOpd,strKdopd);



                                    // The Intent is built from the application context, and every
                                    // value sent as an extra has been trimmed.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.putExtra(USER_ID, strUsername);
                                    intent.putExtra(USER_NAME, strNamaUser);
                                    intent.putExtra(NAMA_OPD, strNamaOpd);
                                    intent.putExtra(LAT_OPD, strLatopd);
                                    intent.putExtra(LANG_OPD, strLangopd);
                                    intent.putExtra(RADIUS, strRadius);
                                    intent.putExtra(KDOPD, strKdopd);


                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // Any success value other than "1" is reported as a wrong username
                                // or password.
                                loading.setVisibility(View.GONE);
                                btnlogin.setVisibility(View.VISIBLE);
                                Toast.makeText(LoginActivity.this, "Username atau Password Anda salah", Toast.LENGTH_LONG).show();
                            }


                        } catch (JSONException e) {

                            e.printStackTrace();
                            loading.setVisibility(View.GONE);
                            btnlogin.setVisibility(View.VISIBLE);
                            // The message cites the one-user-one-device policy and appends the raw
                            // response and exception text.
                            Toast.makeText(LoginActivity.this, "Silahkan Hubungi ADMIN, Kebijakan Login 1 User 1 Perangkat" + response + e.toString(), Toast.LENGTH_LONG).show();

                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
                btnlogin.setVisibility(View.VISIBLE);
                Toast.makeText(LoginActivity.this, "Error 2 " + error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields; the username field carries the text typed into the NIP box.
                params.put("username", mtxtnip);
                params.put("password", mtxtpass);
                params.put("deviceid", mtxtdeviceid);
                return params;
            }
        };

        // The queue starts at once and sends the request in the background; the listeners above
        // run later, on the main thread.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }



    /**
     * Shows a toast only for a TimeoutError that arrives with no network response; an error that
     * carries a server response produces no message.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError.networkResponse != null) {

            } else if (volleyError.getClass().equals(TimeoutError.class)) {
                Toast.makeText(getApplicationContext(), "Oops. Timeout error!",
                        Toast.LENGTH_LONG).show();


            }
        }
    };

}
