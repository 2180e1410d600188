/*
 * Runs the screen for recording a "Pulang" attendance entry for the logged-in user, gated by the
 * device's distance from a fixed point. On start it formats today's date for display, reads the
 * user ID and unit code from the session, and posts to a check endpoint. The answer, the weekday
 * and the unit code decide whether the coordinate views and the attendance button are shown. The
 * point and radius come from intent extras or, if the radius extra is absent, from a server
 * lookup; getLocation then compares the last known device fix against them. The button first
 * confirms a "Datang" record exists, then posts the date and time. Fused location updates only
 * feed onLocationChanged, which blocks the screen when a fix is mocked.
 */
package xyz.dravolin.ettp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing LocationListener lets registerRequestUpdate pass this activity to the fused
 * provider, so every update lands in onLocationChanged; getLocation also calls that method
 * directly when the last known fix is mocked.
 */
public class FingerpulangActivity extends AppCompatActivity implements LocationListener{

    Button mBtnrefresh, mBtnAbsen;
    ImageButton mbtn_back;
    /**
     * These date strings are filled in onCreate and again in simpanfingerdata: the local weekday
     * name, the day of the month padded to two digits, the local month name, and the month as two
     * digits.
     */
    String namalengkaphari, hariangkanol, bulannn, bulanangka;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Carries the delayed location-update registration and its retries; onStop and each new
     * registerRequestUpdate call clear it, so at most one registration attempt is pending at a
     * time.
     */
    private final Handler handler = new Handler();
    LinearLayout mRelabsen;

    int hari, harinama, bulan, tahun;
    TextClock mTxtjam;

    Double latit, longit;
    private static final String TAG = FingerActivity.class.getSimpleName();
    private StringBuilder longLatStringBuilder = new StringBuilder();
    private Location mCurrentLocation;
    /**
     * Request code passed with every fine-location permission prompt in this class.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * getIduser is posted as the user ID by every request here; getKdopd picks which units may
     * record attendance on weekends in checkabsensi.
     */
    String getKdopd, getIduser;
    ProgressBar progressBar;
    TextView mTxtPesan, mTxtLat, mTxtLang, mTxtTanggal, userid, mTxtpesankoordinat;
    /**
     * Text forms of the device fix chosen in getLocation, copied into the latitude and longitude
     * views.
     */
    String latitude, longitude;
    Double distance;


    LocationManager locationManager;
    LocationAssistant locationAssistant;

    SessionManager sessionManager;
    /**
     * Day of the week, stored when checkabsensi's response arrives and read later by getLocation
     * to choose the weekend message in its GPS branch. Every call path into getLocation starts
     * inside that response handler, so the value is set before it is read.
     */
    int hariini;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerpulang);

        // Asked at once, but the answer is not waited for; getLocation checks the permission again
        // before it reads any fix, and registerRequestUpdate retries while the permission is still
        // missing.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);

        mTxtLat = (TextView) findViewById(R.id.txt_lat);
        mTxtLang = (TextView) findViewById(R.id.txt_lang);
        mTxtPesan = (TextView) findViewById(R.id.txt_pesan);
        progressBar = findViewById(R.id.progressBarload);
        mTxtTanggal =(TextView) findViewById(R.id.txt_tanggal);
        mTxtpesankoordinat=(TextView)findViewById(R.id.txt_pesankoordinat);
        mBtnrefresh = (Button) findViewById(R.id.btn_refresh);
        // Coordinates, button and panel start hidden; only checkabsensi and getLocation make them
        // visible once the server answer and the distance allow it.
        mTxtpesankoordinat.setVisibility(View.GONE);
        mTxtLat.setVisibility(View.GONE);
        mTxtLang.setVisibility(View.GONE);
        mBtnAbsen = findViewById(R.id.btn_absen);
        mBtnAbsen.setVisibility(View.GONE);
        mRelabsen = (LinearLayout)findViewById(R.id.rel_absen);
        mRelabsen.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        hari = calendar.get(Calendar.DATE);
        harinama = calendar.get(Calendar.DAY_OF_WEEK);
        tahun = calendar.get(Calendar.YEAR);

        Calendar calFordate = Calendar.getInstance();
        // Pattern "M" gives the month without a leading zero, e.g. "3" for March, which is the
        // form the month chain below matches against.
        SimpleDateFormat bulanbl = new SimpleDateFormat("M");
        String bsaatini = bulanbl.format(calFordate.getTime());
        // Pads single-digit days to two characters: day 7 gives "07", day 15 falls to the last
        // branch and stays "15".
        if (hari==1){
            hariangkanol="01";
        }else if (hari==2){
            hariangkanol="02";
        }else if (hari==3){
            hariangkanol="03";
        }else if (hari==4){
            hariangkanol="04";
        }else if (hari==5){
            hariangkanol="05";
        }else if (hari==6){
            hariangkanol="06";
        }else if (hari==7){
            hariangkanol="07";
        }else if (hari==8){
            hariangkanol="08";
        }
        else if (hari==9){
            hariangkanol="09";
        }
        else {
            hariangkanol=String.valueOf(hari);
        }
        // Maps Calendar's weekday constant to the local day name used in the heading.
        if (harinama==Calendar.SUNDAY){
            namalengkaphari ="Minggu";
        }else if (harinama==Calendar.MONDAY){
            namalengkaphari ="Senin";
        }else if (harinama==Calendar.TUESDAY){
            namalengkaphari ="Selasa";
        }else if (harinama==Calendar.WEDNESDAY){
            namalengkaphari ="Rabu";
        }else if (harinama==Calendar.THURSDAY){
            namalengkaphari ="Kamis";
        }else if (harinama==Calendar.FRIDAY){
            namalengkaphari ="Jumat";
        }else if (harinama==Calendar.SATURDAY){
            namalengkaphari ="Sabtu";
        }

        // Each month number sets both the local month name for display and a two-digit month
        // string; "3" sets "Maret" and "03".
        if (bsaatini.equals("1")){
            bulannn = "Januari";
            bulanangka ="01";
        }else if (bsaatini.equals("2")){
            bulannn = "Februari";
            bulanangka ="02";
        }else if (bsaatini.equals("3")){
            bulannn = "Maret";
            bulanangka ="03";
        }else if (bsaatini.equals("4")){
            bulannn = "April";
            bulanangka ="04";
        }
        else if (bsaatini.equals("5")){
            bulannn = "Mei";
            bulanangka ="05";
        }else if (bsaatini.equals("6")){
            bulannn = "Juni";
            bulanangka ="06";
        }else if (bsaatini.equals("7")){
            bulannn = "Juli";
            bulanangka ="07";
        }else if (bsaatini.equals("8")){
            bulannn = "Agustus";
            bulanangka ="08";
        }else if (bsaatini.equals("9")){
            bulannn = "September";
            bulanangka ="09";
        }else if (bsaatini.equals("10")){
            bulannn = "Oktober";
            bulanangka ="10";
        }else if (bsaatini.equals("11")){
            bulannn = "November";
            bulanangka ="11";
        }else if (bsaatini.equals("12")){
            bulannn = "Desember";
            bulanangka ="12";
        }

        // When Play services are usable, the client is connected and update registration is
        // scheduled one second later. Otherwise checkPlayServices has already shown a toast (and
        // may have finished the activity), and the rest of onCreate still runs without location
        // updates.
        if (checkPlayServices()) {
            startFusedLocation();
            registerRequestUpdate(this);
        }
        // Builds the heading from the pieces above, e.g. a Wednesday the 7th of March gives "Rabu,
        // 07 Maret " followed by the year.
        String finaltanggal = namalengkaphari +", " + hariangkanol +" "+bulannn+" "+tahun;
        String tanggalSql = tahun+"-"+bulanangka+"-"+hariangkanol;

        mTxtTanggal.setText(finaltanggal);

        // The session map supplies the user ID and unit code; both are kept in fields because the
        // request callbacks and getParams bodies read them later.
        sessionManager = new SessionManager(this);
        sessionManager.checkLogin();
        HashMap<String, String> user =sessionManager.getUserDetail();
        String nip = user.get(sessionManager.NIP);
        String nama = user.get(sessionManager.NAME);
        String id = user.get(sessionManager.ID);
        String opd = user.get(sessionManager.OPD);

        getIduser = user.get(sessionManager.ID);
        getKdopd=user.get(sessionManager.KDOPD);

        mbtn_back = (ImageButton)findViewById(R.id.btn_back);

        // The office point and radius extras are read again by checkabsensi at the moment it needs
        // them, so their values here do not affect the flow.
        Intent intent = getIntent();
        intent.getStringExtra("USER_ID");
        String latopd = intent.getStringExtra("LAT_OPD");
        String langopd = intent.getStringExtra("LANG_OPD");
        String radius = intent.getStringExtra("RADIUS");
        String kdopd = intent.getStringExtra("KDOPD");


        mbtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Calling onStart directly re-hides the controls, reconnects the location client,
        // reschedules update registration and sends the check request again.
        mBtnrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStart();
            }


        });

        mBtnAbsen = (Button) findViewById(R.id.btn_absen);

        // Pressing the button does not save directly: checkabsensipagi first confirms that a
        // "Datang" record exists for today and only then saves.
        mBtnAbsen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkabsensipagi();
            }

        });

       // The framework calls onStart right after onCreate, and onStart also calls checkabsensi, so
       // on first launch the check request is sent twice.
       checkabsensi();
    }

    /**
     * Asks the server whether today's "Datang" record exists for this user. A "success" value of
     * "1" leads to simpanfingerdata; any other value shows a toast asking for the "Datang" entry
     * first. Unparseable replies and network errors are only shown as toasts.
     */
    private void checkabsensipagi(){
        Calendar calendar = Calendar.getInstance();
        hari = calendar.get(Calendar.DATE);
        tahun = calendar.get(Calendar.YEAR);

        Calendar calFordate = Calendar.getInstance();

        SimpleDateFormat bulanbl = new SimpleDateFormat("M");
        String bsaatini = bulanbl.format(calFordate.getTime());

        //Date in yyyy-MM-dd
        SimpleDateFormat wktsaatini = new SimpleDateFormat("yyyy-MM-dd");
        // The date is sent as yyyy-MM-dd, e.g. "2" month and day 5 become "...-02-05", built from
        // the same Calendar instant as the other date parts.
        String timersaatini = wktsaatini.format(calFordate.getTime());

        // Copied into final locals because the anonymous getParams override below can only capture
        // effectively final variables.
        final String iduser = this.getIduser;
        final  String waktu = timersaatini;

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/checkabsensipagi.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when the key is absent, which sends a
                            // reply without "success" to the catch below.
                            String success = jsonObject.getString("success");
                            if (success.equals("1")){
                                simpanfingerdata(getIduser);

                                Toast.makeText(FingerpulangActivity.this,"Mohon Sabar, Proses Scaning Dijalankan", Toast.LENGTH_LONG).show();

                            }else {
                                Toast.makeText(FingerpulangActivity.this, "Silahkan Melakukan Absensi Datang Terlebih Dahulu", Toast.LENGTH_LONG).show();

                            }
                        } catch (JSONException e) {
                            // The raw reply is shown next to the parse error so a non-JSON server
                            // answer is visible on screen.
                            Toast.makeText(FingerpulangActivity.this, "Error  " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FingerpulangActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley sends this map as the form-encoded POST body; "keterangan" selects the
                // "Datang" record type for the check.
                Map<String,String> params = new HashMap<>();
                params.put("waktu", waktu);
                params.put("keterangan", "Datang");
                params.put("iduser", iduser);
                return params;
            }
        };



        // A new request queue is created per call; the request runs asynchronously and its
        // listeners run on the main thread.
        RequestQueue requestQueue = Volley.newRequestQueue(FingerpulangActivity.this);
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a high-accuracy request with a one-second interval and schedules the actual
     * registration one second later, giving the client time to connect. If registration throws, it
     * reschedules itself: on SecurityException (permission not yet granted) directly, on any other
     * exception after reconnecting a disconnected client. Retries continue every second until one
     * succeeds or onStop clears the handler.
     */
    public void registerRequestUpdate(final LocationListener listener) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        // Drops any pending attempt first, because onCreate, onStart, OnGPS and the retries all
        // call this method and would otherwise stack parallel registrations.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, listener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    registerRequestUpdate(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!isGoogleApiClientConnected()) {
                        mGoogleApiClient.connect();
                    }
                    registerRequestUpdate(listener);
                }
            }
        }, 1000);
    }

    /**
     * Builds the client only on the first call and reuses it later; both paths call connect, which
     * returns at once and connects in the background. The connection callbacks are empty, so
     * nothing here waits for onConnected; registerRequestUpdate's delay and retries cover that
     * gap.
     */
    public void startFusedLocation() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    }).build();
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable code gets a toast;
     * any other code gets a toast and finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        boolean isSuccess = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(getApplicationContext(),
                        "This device is supported. Please download google play services",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Null check first, because the client is only created by startFusedLocation.
     */
    public boolean isGoogleApiClientConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Asks the server whether today's "Pulang" record exists and rebuilds the screen from the
     * answer. A progress dialog covers the call and is dismissed on every outcome: reply, parse
     * error or network error. A "success" of "1" hides the controls and reports the entry as done.
     * Otherwise it looks up the office point and radius and hands them to getLocation. On
     * weekends, units outside the listed codes get the day-off message instead.
     */
    private void checkabsensi(){
        Calendar calendar = Calendar.getInstance();
        hari = calendar.get(Calendar.DATE);
        tahun = calendar.get(Calendar.YEAR);

        Calendar calFordate = Calendar.getInstance();

        SimpleDateFormat bulanbl = new SimpleDateFormat("M");
        String bsaatini = bulanbl.format(calFordate.getTime());

        //Date in yyyy-MM-dd
        SimpleDateFormat wktsaatini = new SimpleDateFormat("yyyy-MM-dd");
        String timersaatini = wktsaatini.format(calFordate.getTime());

        final String iduser = this.getIduser;
        final  String waktu = timersaatini;

        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Checking.....");
        progressDialog.show();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/checkabsensi.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            // The weekday is taken when the reply arrives, not when the request
                            // was sent, and is kept in hariini for getLocation.
                            Calendar calendar = Calendar.getInstance();
                            hariini = calendar.get(Calendar.DAY_OF_WEEK);

                            if (hariini == Calendar.SATURDAY || hariini == Calendar.SUNDAY){
                                // on weekends only these units still take attendance
                                if (getKdopd.equals("1.2.1.2") ||
                                        getKdopd.equals("1.2.1.3") ||
                                        getKdopd.equals("1.2.1.4") ||
                                        getKdopd.equals("1.2.1.5") ||
                                        getKdopd.equals("1.2.1.6") ||
                                        getKdopd.equals("1.2.1.7") ||
                                        getKdopd.equals("1.2.1.8") ||
                                        getKdopd.equals("1.2.1.9") ||
                                        getKdopd.equals("1.2.1.10") ||
                                        getKdopd.equals("1.2.1.11") ||
                                        getKdopd.equals("1.2.1.12") ||
                                        getKdopd.equals("1.2.1.13") ||
                                        getKdopd.equals("1.2.1.16")
                                ){

                                    // "1" means today's "Pulang" record already exists, so every
                                    // attendance control stays hidden.
                                    if (success.equals("1")){

                                        mTxtpesankoordinat.setVisibility(View.GONE);
                                        mTxtLat.setVisibility(View.GONE);
                                        mTxtLang.setVisibility(View.GONE);
                                        mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                                        mBtnAbsen.setVisibility(View.GONE);
                                        mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                                        mRelabsen.setVisibility(View.GONE);
                                        mTxtPesan.setText("Anda Sudah Melaksanakan Absensi Pulang");

                                    }else {
                                        mTxtPesan.setText("Hari ini Akhir Pekan, Yang Masih Kerja Silahkan Absensi, Yang Libur Jangan Absensi");
                                        mTxtpesankoordinat.setVisibility(View.VISIBLE);
                                        mTxtLat.setVisibility(View.VISIBLE);
                                        mTxtLang.setVisibility(View.VISIBLE);

                                        mTxtpesankoordinat.setVisibility(View.VISIBLE);
                                        mTxtLat.setVisibility(View.VISIBLE);
                                        mTxtLang.setVisibility(View.VISIBLE);

                                        Intent intent = getIntent();
                                        intent.getStringExtra("USER_ID");
                                        String stringlatopd = intent.getStringExtra("LAT_OPD");
                                        String stringlangopd = intent.getStringExtra("LANG_OPD");

                                        String radius = intent.getStringExtra("RADIUS");
                                        Double dradius;

                                        hariini = calendar.get(Calendar.DAY_OF_WEEK);
                                        // Without a radius extra, the point and radius are fetched
                                        // by ambilparameter, which then calls getLocation itself.
                                        // Otherwise the extras are used directly; a non-numeric
                                        // radius makes Double.valueOf throw NumberFormatException,
                                        // which is not caught here.
                                        if (radius ==null){
                                            ambilparameter(getIduser);

                                        }else {
                                            dradius = Double.valueOf(radius);
                                        //GET lOCATION

                                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                            // With GPS switched off, only the settings prompt is
                                            // shown and getLocation is not called, so the button
                                            // stays hidden until onStart runs again, e.g. on
                                            // return from the settings screen.
                                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                                OnGPS();
                                            } else {
                                                getLocation(stringlatopd,stringlangopd, dradius);
                                            }
                                        }
                                    }
                                }else {
                                    // Weekend day for a unit not on the list: the controls are
                                    // hidden and no location is read.
                                    mTxtPesan.setText("Hari Ini Hari Libur, Silahkan bersama-sama dengan Keluarga");
                                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                                    mBtnAbsen.setVisibility(View.GONE);
                                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                                    mRelabsen.setVisibility(View.GONE);

                                    mTxtpesankoordinat.setVisibility(View.GONE);
                                    mTxtLat.setVisibility(View.GONE);
                                    mTxtLang.setVisibility(View.GONE);
                                }
                            }else {
                                // Weekdays follow the same rule for every unit: an existing record
                                // hides the controls, otherwise the location check decides.
                                if (success.equals("1")){

                                    mTxtpesankoordinat.setVisibility(View.GONE);
                                    mTxtLat.setVisibility(View.GONE);
                                    mTxtLang.setVisibility(View.GONE);
                                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                                    mBtnAbsen.setVisibility(View.GONE);
                                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                                    mRelabsen.setVisibility(View.GONE);
                                    mTxtPesan.setText("Anda Sudah Melaksanakan Absensi Pulang");

                                }else {
                                    // Coordinates are shown, but the button becomes visible only
                                    // if getLocation finds the device inside the radius.
                                    mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");
                                    mTxtpesankoordinat.setVisibility(View.VISIBLE);
                                    mTxtLat.setVisibility(View.VISIBLE);
                                    mTxtLang.setVisibility(View.VISIBLE);

                                    mTxtpesankoordinat.setVisibility(View.VISIBLE);
                                    mTxtLat.setVisibility(View.VISIBLE);
                                    mTxtLang.setVisibility(View.VISIBLE);

                                    Intent intent = getIntent();
                                    intent.getStringExtra("USER_ID");
                                    String stringlatopd = intent.getStringExtra("LAT_OPD");
                                    String stringlangopd = intent.getStringExtra("LANG_OPD");

                                    String radius = intent.getStringExtra("RADIUS");
                                    Double dradius;

                                    hariini = calendar.get(Calendar.DAY_OF_WEEK);
                                    if (radius ==null){
                                        ambilparameter(getIduser);

                                    }else {
                                        dradius = Double.valueOf(radius);
                                        //GET lOCATION

                                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            OnGPS();
                                        } else {
                                            getLocation(stringlatopd,stringlangopd, dradius);
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(FingerpulangActivity.this, "Error  " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(FingerpulangActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> params = new HashMap<>();
                params.put("waktu", waktu);
                params.put("keterangan", "Pulang");
                params.put("iduser", iduser);
                return params;
            }
        };



        RequestQueue requestQueue = Volley.newRequestQueue(FingerpulangActivity.this);
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the office coordinates and radius for the user and runs the distance check with
     * them. The reply must carry "success" and a "read" array, both read before the success test,
     * so a reply without "read" lands in the catch even when "success" is not "1". Each array
     * entry triggers its own GPS check or getLocation call, and each call rewrites the message and
     * visibility, so with several entries the last one decides what is shown.
     */
    private void ambilparameter(final String id) {
        progressBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/fingerdatangactivity.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG,response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            JSONArray jsonArray = jsonObject.getJSONArray("read");

                            if (success.equals("1")){
                                progressBar.setVisibility(View.GONE);

                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    String radius = object.getString("radius").trim();
                                    String stringlatopd = object.getString("latopd").trim();
                                    String stringlangopd = object.getString("langopd").trim();
                                    // The server values are trimmed before parsing; a non-numeric
                                    // radius throws NumberFormatException, which the JSONException
                                    // catch does not handle.
                                    Double dradius = Double.valueOf(radius);
                                    //GET lOCATION

                                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        OnGPS();
                                    } else {
                                        getLocation(stringlatopd,stringlangopd, dradius);
                                    }

                                }
                            }else {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(FingerpulangActivity.this,"No Session", Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(FingerpulangActivity.this, "Error 1 " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FingerpulangActivity.this, "Error 2 " + error.toString(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        })

        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> params = new HashMap<>();

                // The posted id is read from the getIduser field, not from the method's id
                // argument.
                params.put("id", getIduser);

                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Compares the newest cached fix with the office point and shows the button only when the
     * distance is within dradius. The office coordinate strings must parse as doubles: a null or
     * malformed value throws from parseDouble. Without fine or coarse permission it only asks for
     * fine permission and changes nothing on screen.
     */
    private void getLocation(String stringlatopd,String stringlangopd, Double dradius) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            // Only cached last-known fixes are read here; no fresh fix is requested, and each of
            // the three can be null.
            Location LocationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location LocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location LocationPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // Picks the first non-null fix in the order GPS, network, passive, and checks only
            // that chosen fix for mocking. If the GPS fix is null and the network fix is mocked,
            // the screen is blocked even when the passive fix is genuine.
            Location LocationTerakhir = LocationGps != null ? LocationGps : LocationNetwork != null ? LocationNetwork : LocationPassive;

            // A mocked fix goes to onLocationChanged, which hides every control. The branches
            // below use each provider's own fix in the same order as the choice above.
            if (LocationTerakhir != null && LocationTerakhir.isFromMockProvider()) {
                onLocationChanged(LocationTerakhir);
            } else if (LocationGps != null) {
                double lat = LocationGps.getLatitude();
                double longi = LocationGps.getLongitude();
                latitude = String.valueOf(lat);
                longitude = String.valueOf(longi);

                mTxtLat.setText(latitude);
                mTxtLang.setText(longitude);

                double latitudeopd = Double.parseDouble(stringlatopd);
                double longitudeopd = Double.parseDouble(stringlangopd);

                Location LokasiKantor = new Location("Kantor");
                LokasiKantor.setLatitude(latitudeopd);
                LokasiKantor.setLongitude(longitudeopd);

                Location LokasiSaya = new Location("Lokasi Saya");
                LokasiSaya.setLatitude(lat);
                LokasiSaya.setLongitude(longi);

               // distanceTo gives meters as a float; casting to int drops the fraction first, e.g.
               // 150.8 becomes 150.0.
               double distance = (int) LokasiKantor.distanceTo(LokasiSaya);

                // Strictly greater means outside, so a distance equal to the radius still counts
                // as inside. The radius is compared as meters, because the distance is in meters.
                if ((distance) > dradius){
                    // Distances from 1000 m up are shown in kilometers with two decimals: 1534
                    // becomes 1.534, then round(153.4) = 153, giving "1.53Km". Shorter distances
                    // stay in meters, e.g. "640.0m", since the value is already whole.
                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Lokasi Absensi. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "Km");

                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Lokasi Absensi. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "m");
                    }
                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.GONE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.GONE);
                }
                else{

                    // Inside the radius, the shown message depends only on hariini and does not
                    // include the distance; the button and its panel are then made visible.
                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        if (hariini == Calendar.SATURDAY || hariini == Calendar.SUNDAY){
                            mTxtPesan.setText("Hari ini Akhir Pekan, Yang Masih Kerja Silahkan Absensi, Yang Libur Jangan Absensi");
                        }
                        else{
                            mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");
                        }
                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        if (hariini == Calendar.SATURDAY || hariini == Calendar.SUNDAY){
                            mTxtPesan.setText("Hari ini Akhir Pekan, Yang Masih Kerja Silahkan Absensi, Yang Libur Jangan Absensi");
                        }else {
                            mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");
                        }
                        }
                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.VISIBLE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.VISIBLE);
                }

            } else if (LocationNetwork != null) {
                double lat = LocationNetwork.getLatitude();
                double longi = LocationNetwork.getLongitude();

                latitude = String.valueOf(lat);
                longitude = String.valueOf(longi);

                mTxtLat.setText(latitude);
                mTxtLang.setText(longitude);

                double latitudeopd = Double.parseDouble(stringlatopd);
                double longitudeopd = Double.parseDouble(stringlangopd);

                Location LokasiKantor = new Location("Kantor");
                LokasiKantor.setLatitude(latitudeopd);
                LokasiKantor.setLongitude(longitudeopd);

                Location LokasiSaya = new Location("Lokasi Saya");
                LokasiSaya.setLatitude(lat);
                LokasiSaya.setLongitude(longi);

                double distance = (int) LokasiKantor.distanceTo(LokasiSaya);

                if ((distance) > dradius){
                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Bolaang Mongondow Utara. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "Km");
                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Bolaang Mongondow Utara. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "m");
                    }

                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.GONE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.GONE);

                }
                else
                {

                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");
                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");
                    }
                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.VISIBLE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.VISIBLE);
                }

            }
            else if (LocationPassive != null) {
                double lat = LocationPassive.getLatitude();
                double longi = LocationPassive.getLongitude();
                latitude = String.valueOf(lat);
                longitude = String.valueOf(longi);

                mTxtLat.setText(latitude);
                mTxtLang.setText(longitude);

                double latitudeopd = Double.parseDouble(stringlatopd);
                double longitudeopd = Double.parseDouble(stringlangopd);

                Location LokasiKantor = new Location("Kantor");
                LokasiKantor.setLatitude(latitudeopd);
                LokasiKantor.setLongitude(longitudeopd);

                Location LokasiSaya = new Location("Lokasi Saya");
                LokasiSaya.setLatitude(lat);
                LokasiSaya.setLongitude(longi);

                double distance = (int) LokasiKantor.distanceTo(LokasiSaya);
                if ((distance) > dradius){
                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Bolaang Mongondow Utara. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "Km");                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        mTxtPesan.setText("Anda berada diluar Bolaang Mongondow Utara. Jarak Anda dengan Titik Absensi adalah : " + distancemeter + "m");                                        }

                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.GONE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.GONE);
                }
                else
                {

                    if (distance>999){
                        double distancepatokan = distance/1000;
                        double distancemeter = (double)Math.round(distancepatokan*100.0)/100.0;
                        mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");

                    }
                    else{
                        double distancemeter = (double)Math.round(distance*100.0)/100.0;
                        mTxtPesan.setText("Silahkan Melakukan Absensi Pulang");                                        }
                    mBtnAbsen = (Button) findViewById(R.id.btn_absen);
                    mBtnAbsen.setVisibility(View.VISIBLE);
                    mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
                    mRelabsen.setVisibility(View.VISIBLE);

                }
            }
            else{
                // With no cached fix from any provider, only a toast appears and visibility is
                // left as it was.
                Toast.makeText(this,"Lokasi Tidak Ditemukan",Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Restarts the location client and update registration, then shows a dialog that cannot be
     * dismissed by touching outside it. "YES" opens the system location settings; "NO" only closes
     * the dialog. Returning from settings restarts the activity through onStart, which runs the
     * whole check again.
     */
    private void OnGPS() {
        startFusedLocation();
        registerRequestUpdate(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Enable GPS").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs on every start and on each manual call from the refresh button or simpanfingerdata. It
     * hides all attendance controls, reconnects the location client, schedules update registration
     * and reruns checkabsensi, so the screen is always rebuilt from a fresh server answer.
     */
    @Override
    protected void onStart() {
        mTxtpesankoordinat.setVisibility(View.GONE);
        mTxtLat.setVisibility(View.GONE);
        mTxtLang.setVisibility(View.GONE);
        mBtnAbsen = (Button) findViewById(R.id.btn_absen);
        mBtnAbsen.setVisibility(View.GONE);
        mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
        mRelabsen.setVisibility(View.GONE);
        startFusedLocation();
        registerRequestUpdate(this);

        checkabsensi();


        super.onStart();
    }

    /**
     * Cancels any pending registration or retry, detaches this listener if the client is
     * connected, and disconnects. mGoogleApiClient is non-null here because onStart's
     * startFusedLocation call always comes before onStop.
     */
    @Override
    protected void onStop() {
        handler.removeCallbacksAndMessages(null);
        if (isGoogleApiClientConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Saves the "Pulang" entry with today's date and the current HH:mm:ss time. It calls onStart
     * first, so the screen resets and a new check request is sent alongside this save. The date
     * fields are recomputed into the shared fields, but only the yyyy-MM-dd date and the time are
     * posted. A "success" of "1" is shown as an earlier entry; any other value opens
     * HistoryActivity and reports the save.
     */
    private void simpanfingerdata(final String id){
        onStart();
        Calendar calendar = Calendar.getInstance();
        hari = calendar.get(Calendar.DATE);
        harinama = calendar.get(Calendar.DAY_OF_WEEK);
        tahun = calendar.get(Calendar.YEAR);

        Calendar calFordate = Calendar.getInstance();

        //Current month in M format
        SimpleDateFormat bulanbl = new SimpleDateFormat("M");
        String bsaatini = bulanbl.format(calFordate.getTime());

        //Date in yyyy-MM-dd
        SimpleDateFormat wktsaatini = new SimpleDateFormat("yyyy-MM-dd");
        String timersaatini = wktsaatini.format(calFordate.getTime());


        if (hari==1){
            hariangkanol="01";
        }else if (hari==2){
            hariangkanol="02";
        }else if (hari==3){
            hariangkanol="03";
        }else if (hari==4){
            hariangkanol="04";
        }else if (hari==5){
            hariangkanol="05";
        }else if (hari==6){
            hariangkanol="06";
        }else if (hari==7){
            hariangkanol="07";
        }else if (hari==8){
            hariangkanol="08";
        }
        else if (hari==9){
            hariangkanol="09";
        }
        else {
            hariangkanol=String.valueOf(hari);
        }
        if (harinama==Calendar.SUNDAY){
            namalengkaphari ="Minggu";
        }else if (harinama==Calendar.MONDAY){
            namalengkaphari ="Senin";
        }else if (harinama==Calendar.TUESDAY){
            namalengkaphari ="Selasa";
        }else if (harinama==Calendar.WEDNESDAY){
            namalengkaphari ="Rabu";
        }else if (harinama==Calendar.THURSDAY){
            namalengkaphari ="Kamis";
        }else if (harinama==Calendar.FRIDAY){
            namalengkaphari ="Jumat";
        }else if (harinama==Calendar.SATURDAY){
            namalengkaphari ="Sabtu";
        }
        if (bsaatini.equals("1")){
            bulannn = "Januari";
            bulanangka ="01";
        }else if (bsaatini.equals("2")){
            bulannn = "Februari";
            bulanangka ="02";
        }else if (bsaatini.equals("3")){
            bulannn = "Maret";
            bulanangka ="03";
        }else if (bsaatini.equals("4")){
            bulannn = "April";
            bulanangka ="04";
        }
        else if (bsaatini.equals("5")){
            bulannn = "Mei";
            bulanangka ="05";
        }else if (bsaatini.equals("6")){
            bulannn = "Juni";
            bulanangka ="06";
        }else if (bsaatini.equals("7")){
            bulannn = "Juli";
            bulanangka ="07";
        }else if (bsaatini.equals("8")){
            bulannn = "Agustus";
            bulanangka ="08";
        }else if (bsaatini.equals("9")){
            bulannn = "September";
            bulanangka ="09";
        }else if (bsaatini.equals("10")){
            bulannn = "Oktober";
            bulanangka ="10";
        }else if (bsaatini.equals("11")){
            bulannn = "November";
            bulanangka ="11";
        }else if (bsaatini.equals("12")){
            bulannn = "Desember";
            bulanangka ="12";
        }

        SimpleDateFormat jamskrg = new SimpleDateFormat("HH:mm:ss");
        // Time and date both come from the same Calendar instant, so they cannot disagree across
        // midnight.
        String Jamkini = jamskrg.format(calFordate.getTime());




        final String waktu = timersaatini;
        final String iduser = this.getIduser;
        final String jam = Jamkini;

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Scanning Finger.....");
        progressDialog.show();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://attendance.example/ettpandroid/simpanfingersore.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            // In this endpoint's reply "1" is treated as "already recorded", the
                            // opposite of how the check endpoints above use it.
                            if (success.equals("1")){
                                Toast.makeText(FingerpulangActivity.this,"Anda sudah Pernah Melakukan Absensi", Toast.LENGTH_SHORT).show();
                            }else {
                                Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
                                startActivity(intent);
                                Toast.makeText(FingerpulangActivity.this,"Berhasil, Absen dicatat", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(FingerpulangActivity.this, "Error  " + response + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(FingerpulangActivity.this, "Error 1 " + error.toString(), Toast.LENGTH_SHORT).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> params = new HashMap<>();
                params.put("waktu", waktu);
                params.put("keterangan", "Pulang");
                params.put("iduser", iduser);
                params.put("jam", jam);

                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Called for each fused update and by getLocation for a mocked cached fix. Only mocked fixes
     * change the screen: they show a warning and hide the attendance controls and the refresh
     * button. Nothing in this class makes the refresh button visible again. Genuine updates are
     * ignored; the distance check uses only getLocation's cached fixes.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.isFromMockProvider()) {
            mTxtPesan.setText("Anda Terdeteksi Melakukan Spoofing/Mock/Fake Location, BERTOBATLATH!! Silahkan Matikan layanan tersebut, Restart Hp Anda!");
            mBtnAbsen = (Button) findViewById(R.id.btn_absen);
            mBtnAbsen.setVisibility(View.GONE);
            mRelabsen=(LinearLayout)findViewById(R.id.rel_absen);
            mRelabsen.setVisibility(View.GONE);
            mTxtpesankoordinat.setVisibility(View.GONE);
            mTxtLat.setVisibility(View.GONE);
            mTxtLang.setVisibility(View.GONE);
            mBtnrefresh.setVisibility(View.GONE);
        }
    }
}
