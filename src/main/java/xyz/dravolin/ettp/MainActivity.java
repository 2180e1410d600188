/*
 * Home screen after login. onCreate first calls checkLogin, which starts LoginActivity and
 * finishes this screen when no session is stored; the rest of onCreate still runs after that call.
 * The name and OPD come from the intent extras or, when those are absent, from the session. The
 * two buttons open the arrival screen (FingerActivity) and the departure screen
 * (FingerpulangActivity) through bukaAbsensi, which hands on this screen's extras. ambiliklan
 * POSTs to iklan.php with no form fields and shows each element of the reply's "read" array as an
 * Iklan row through an IklanAdapter.
 */
package xyz.dravolin.ettp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen. It shows the user's name and OPD, lists the announcements from iklan.php and opens
 * the arrival and departure screens with the extras that LoginActivity gave it.
 */
public class MainActivity extends AppCompatActivity {
    TextView mTxtNama, mTxtOpd;
    Button mBtnDatang, mBtnPulang;
    ListView mListIklan;
    SessionManager sessionManager;
    /**
     * Filled only by ambiliklan's reply; a recreated screen starts with a new, empty list and
     * fetches again.
     */
    ArrayList<Iklan> arrayListIklan = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTxtNama = (TextView) findViewById(R.id.txt_nama);
        mTxtOpd = (TextView) findViewById(R.id.txt_opd);
        mBtnDatang = (Button) findViewById(R.id.btn_datang);
        mBtnPulang = (Button) findViewById(R.id.btn_pulang);
        mListIklan = (ListView) findViewById(R.id.list_iklan);

        sessionManager = new SessionManager(this);
        // finish() does not return from onCreate, so even for a logged-out user the views are
        // looked up and the announcement request is still sent.
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetail();

        // A screen opened from a stored session has no extras: the session's name and OPD serve.
        Intent mIntent = getIntent();
        String nama = mIntent.getStringExtra(LoginActivity.USER_NAME);
        String opd = mIntent.getStringExtra(LoginActivity.NAMA_OPD);
        // After a fresh login the extra wins, e.g. "Budi Santoso" from LoginActivity; with an
        // empty intent the stored NAME is shown.
        mTxtNama.setText(nama != null ? nama : user.get(SessionManager.NAME));
        mTxtOpd.setText(opd != null ? opd : user.get(SessionManager.OPD));

        mBtnDatang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrival goes to FingerActivity, departure to FingerpulangActivity; both get the
                // same copied extras.
                bukaAbsensi(FingerActivity.class);
            }
        });
        mBtnPulang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bukaAbsensi(FingerpulangActivity.class);
            }
        });

        // Sent on each onCreate, after the buttons are wired, so the buttons work before any reply
        // arrives.
        ambiliklan();
    }

    /**
     * Without the office extras the attendance screens fetch the office data themselves.
     */
    private void bukaAbsensi(Class<?> screen) {
        Intent intent = new Intent(MainActivity.this, screen);
        // Copies every extra of the intent that started this screen, including the office
        // coordinates, radius and KDOPD that LoginActivity sets. An intent with no extras copies
        // nothing.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    private void ambiliklan() {
        // No getParams override here, so the POST carries no user data and every user gets the
        // same list.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/iklan.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            JSONArray jsonArray = jsonObject.getJSONArray("read");
                            // Any value other than "1" leaves the list without an adapter and
                            // shows no toast.
                            if (success.equals("1")) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // A record missing any of the four keys throws and ends in the
                                    // toast below, with no adapter set.
                                    arrayListIklan.add(new Iklan(object.getString("idiklan"),
                                            object.getString("juduliklan"),
                                            object.getString("isiiklan"),
                                            object.getString("filefoto")));
                                }
                                // Set once, after all records are read.
                                mListIklan.setAdapter(new IklanAdapter(MainActivity.this, arrayListIklan));
                            }
                        } catch (JSONException e) {
                            Toast.makeText(MainActivity.this, "Error  " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error codes arrive here, not in onResponse.
                Toast.makeText(MainActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        // A new queue per call, with its own dispatcher threads.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
