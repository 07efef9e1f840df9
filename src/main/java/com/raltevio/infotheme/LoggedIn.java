/*
 * Shows the screen reached after a scan has logged the user in. It can show a notice that a stored
 * token was refreshed, and it offers two ways out: back to the scanner or on to the login history.
 * Both buttons finish this activity, so it is not left on the back stack.
 */
package com.raltevio.infotheme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.raltevio.infotheme.lib.TypefaceUtil;
import com.google.android.material.snackbar.Snackbar;

public class LoggedIn extends AppCompatActivity {
    LinearLayout logged_inactivity;
    LinearLayout back_button;
    Button check_history;

    ImageView mImgCheck;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceUtil.setDefaultFont(this, "SERIF", "fonts/NunitoSans.ttf");
        setContentView(R.layout.activity_logged_in);
        logged_inactivity = findViewById(R.id.logged_inactivity);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Only "1" shows the notice. The scanner activity passes "1" when the QR code already
        // carried a token that it stored. After a successful token POST it passes "2", which shows
        // nothing. A missing key reads as "0".
        if(bundle.getString("already_logged", "0").equals("1")){
            Snackbar.make(logged_inactivity, "Your Access Token Updated! You Can Login next time directly via scanning QR Code.", Snackbar.LENGTH_LONG).show();
        }

        back_button = findViewById(R.id.back_button);
        check_history = findViewById(R.id.check_history);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoggedIn.this, MainActivity.class));
                finish();
            }
        });
        check_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoggedIn.this, LoginHistory.class));
                finish();
            }
        });
    }

}
