/*
 * Fetches the logged-in user's attendance records and lists them. onCreate reads the user's ID
 * from SessionManager and passes it to ambilhistory, which POSTs it as the form field "iduser"
 * through a new Volley queue. Volley runs the reply callback on the main thread. There, each
 * element of the reply's "read" array becomes an Absensi appended to arrayListAbsensi, and the
 * filled list is handed to a MyAdapter on the ListView. A reply that is not JSON or lacks a field
 * ends in a toast and no list.
 */
package xyz.dravolin.ettp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's attendance records from history.php, one row each through MyAdapter.
 */
public class HistoryActivity extends AppCompatActivity {
    ListView mListHistory;
    SessionManager sessionManager;
    /**
     * Only ever appended to, once per record of a successful reply; it starts empty with each new
     * instance of the screen.
     */
    ArrayList<Absensi> arrayListAbsensi = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        mListHistory = (ListView) findViewById(R.id.list_history);

        sessionManager = new SessionManager(this);
        // getUserDetail stores null for any key absent from the preferences, so the ID is whatever
        // createSession stored at login.
        HashMap<String, String> user = sessionManager.getUserDetail();
        ambilhistory(user.get(SessionManager.ID));
    }

    private void ambilhistory(final String iduser) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/history.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // "success" and "read" are both read before the check, so a reply
                            // without a "read" array throws into the catch even when success is
                            // not "1".
                            String success = jsonObject.getString("success");
                            JSONArray jsonArray = jsonObject.getJSONArray("read");
                            // Any value other than "1" leaves the ListView without an adapter: the
                            // screen stays empty and no toast is shown.
                            if (success.equals("1")) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // getString throws JSONException for a missing key, so one
                                    // incomplete record stops the loop before setAdapter and only
                                    // the toast appears. The eight values go to Absensi in this
                                    // order.
                                    arrayListAbsensi.add(new Absensi(object.getString("idabsensi"),
                                            object.getString("iduser"),
                                            object.getString("waktu"),
                                            object.getString("jam"),
                                            object.getString("pengurangan"),
                                            object.getString("lambatcepat"),
                                            object.getString("tepatwaktu"),
                                            object.getString("datangpulang")));
                                }
                                // The adapter is set only after every record has been read.
                                mListHistory.setAdapter(new MyAdapter(HistoryActivity.this, arrayListAbsensi));
                            }
                        } catch (JSONException e) {
                            Toast.makeText(HistoryActivity.this, "Error  " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(HistoryActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("iduser", iduser);
                return params;
            }
        };
        // Each call builds its own RequestQueue, which starts its own cache and network dispatcher
        // threads.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
