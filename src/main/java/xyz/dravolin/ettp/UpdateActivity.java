package xyz.dravolin.ettp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by LoginActivity.checkversion when the server asks for a newer version. It only tells
 * the user that the newer version must be installed.
 */
public class UpdateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
    }
}
