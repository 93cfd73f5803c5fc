/*
 * Fills the about screen with the app name and the version name read from this package's own
 * PackageInfo.
 */
package com.sybelor.rapid;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Actividad Acerca de: nombre y version de la aplicacion
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        TextView tvName = findViewById(R.id.about_name);
        tvName.setText(getString(R.string.app_name));

        // Stays empty when the package lookup throws, so the version line is still formatted, just
        // with nothing in place of the version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tvVersion = findViewById(R.id.about_version);
        tvVersion.setText(getString(R.string.version, versionName));
    }
}
