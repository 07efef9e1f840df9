/*
 * Scans a QR code with the back camera and reads a JSON payload describing a site's login request,
 * pairing it with an access token kept per site in DbHelper. If the payload says the user is not
 * logged in, a stored token for that site is posted straight to the site. With no stored token, a
 * dialog asks for one. If the payload says the user is logged in, its token is stored and LoggedIn
 * opens. POST replies either store the token or delete it and reopen the dialog. The camera
 * permission is checked in onCreate, onResume and onPause, and the scanner is built only once the
 * permission is held.
 */
package com.raltevio.infotheme;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.raltevio.infotheme.lib.AccessToken;
import com.raltevio.infotheme.lib.DbHelper;
import com.raltevio.infotheme.lib.TypefaceUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until the camera permission is held and ScannerInitialize runs. onResume builds it if
     * it is still missing.
     */
    public CodeScanner mCodeScanner;
    /**
     * One token dialog, built in onCreate and reused for every scan. Its decline button listener
     * is replaced on each "no" scan, so it always posts to the latest site and generation_id.
     */
    public Dialog dialog;
    public EditText access_token_edit;
    public TextView errorTextDialog;
    public FragmentManager fragmentManager;
    public CodeScannerView scannerView;
    private DbHelper db;
    /**
     * Created on the first POST and stopped in onDestroy.
     */
    private RequestQueue postRequest;
    LinearLayout history_btn;
    ConstraintLayout mainactivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceUtil.setDefaultFont(this, "SERIF", "fonts/NunitoSans.ttf");
        setContentView(R.layout.activity_main);
        mainactivity = findViewById(R.id.mainactivity);
        db = new DbHelper(this);
        // Read once here, so the history button shows only if at least one token row exists when
        // the activity is created.
        int count = db.getCount();

        history_btn = findViewById(R.id.history_btn);
        history_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginHistory.class));
            }
        });
        if(count >= 1){
            history_btn.setVisibility(View.VISIBLE);
        } else {
            history_btn.setVisibility(View.GONE);
        }
        scannerView = findViewById(R.id.scanner_view);
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.access_token_dialog_form);
        dialog.setTitle(R.string.access_token_title);
        access_token_edit = dialog.findViewById(R.id.access_token);
        errorTextDialog = dialog.findViewById(R.id.errorTextDialog);
        // Request camera permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 50. If access is granted, the scanner is set up in onResume, which runs
            // again when the permission prompt closes.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 50);
        } else {
            ScannerInitialize(scannerView, dialog, errorTextDialog, access_token_edit);
        }

    }

    /**
     * Posts the token to the site with the form fields built in getParams and shows a progress
     * dialog until a reply or an error arrives. The reply must be JSON with a "status" field.
     * "done" stores or refreshes the token for URL and opens LoggedIn with "2". "logout" and any
     * other status delete the stored token for URL and reopen the dialog with a message.
     */
    public void raltevioPost(final String URL, final String at, final Dialog dialog, final String generation_id){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        if(postRequest == null){
            postRequest = Volley.newRequestQueue(MainActivity.this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if(jo.get("status").equals("done")){
                        // ifsiteExist yields the row id for a matching site, and a value above 0
                        // means a row exists. It is called again on the next line to get that id.
                        if(db.ifsiteExist(URL) > 0){
                            int token_found_id = db.ifsiteExist(URL);
                            AccessToken temp = db.get(token_found_id);
                            temp.setSite(URL);
                            temp.setToken(at);
                            // The id is set back on the loaded object so update writes to the same
                            // row.
                            temp.setId(token_found_id);
                            // Timestamp format: weekday and month abbreviations, 12-hour clock
                            // with seconds and an AM/PM marker, in the default locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss a");
                            Calendar now = Calendar.getInstance();
                            String timestamp = sdf.format(now.getTime());
                            temp.setTimestamp(timestamp);
                            db.update(temp);
                        } else {
                            // First successful login for this site adds a new row.
                            db.insert(URL, at);
                        }
                        pDialog.dismiss();
                        Snackbar.make(mainactivity, "You Are LoggedIn Successfully!", Snackbar.LENGTH_LONG).show();
                        Intent intent = new Intent(MainActivity.this, LoggedIn.class);
                        intent.putExtra("already_logged", "2");
                        startActivity(intent);
                    } else if(jo.get("status").equals("logout")) {
                        // Removing the stored token means the next scan of this site asks for a
                        // new one instead of posting the old one again.
                        int token_found_id = db.ifsiteExist(URL);
                        if(token_found_id > 0){
                            AccessToken tempdel = db.get(token_found_id);
                            tempdel.setId(token_found_id);

                            db.delete(tempdel);
                        }
                        TextView errortext = dialog.findViewById(R.id.errorTextDialog);
                        EditText access_tokenEt = dialog.findViewById(R.id.access_token);
                        errortext.setText("You Have Been Logged out From Raltevio App");
                        errortext.setVisibility(View.VISIBLE);
                        // Each logout reply adds another watcher to the same EditText. Any edit
                        // hides the message.
                        access_tokenEt.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                errortext.setText("Please Enter Access Token to Proceed.");
                                errortext.setVisibility(View.GONE);
                            }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }
                            @Override
                            public void afterTextChanged(Editable s) {
                                errortext.setVisibility(View.GONE);
                            }
                        });
                        dialog.show();
                        Snackbar.make(mainactivity, "You Have Been Logged out, From Raltevio App Due to your site security changed", Snackbar.LENGTH_LONG).show();
                    } else {
                        // Any status other than "done" or "logout", including an unexpected value,
                        // is treated as a rejected token.
                        int token_found_id = db.ifsiteExist(URL);
                        if(token_found_id > 0){
                            AccessToken tempdel = db.get(token_found_id);
                            tempdel.setId(token_found_id);

                            db.delete(tempdel);
                        }
                        TextView errortext = dialog.findViewById(R.id.errorTextDialog);
                        errortext.setText("Invalid Access Token, Please Retry!");
                        errortext.setVisibility(View.VISIBLE);
                        EditText access_tokenEt = dialog.findViewById(R.id.access_token);
                        access_tokenEt.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                errortext.setVisibility(View.GONE);
                            }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }
                            @Override
                            public void afterTextChanged(Editable s) {
                                errortext.setVisibility(View.GONE);
                            }
                        });
                        dialog.show();
                        Snackbar.make(mainactivity, "Invalid Access Token, Please Retry!", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Throwable t) {
                    Snackbar.make(mainactivity, "Unable to Communicate With Host / Web Server, Please Contact Website Admin or visit www.qrlogin.example!", Snackbar.LENGTH_LONG).show();
                    Log.d("Response-Server", "=" + response + "error =" +t.getMessage());
                }
                // Runs after every branch and the catch, so the progress dialog never outlives a
                // response.
                pDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, timeouts and non-2xx HTTP statuses. The
                // stored token is left untouched.
                Snackbar.make(mainactivity, "Invalid QR Code / Unreachable Server / Localhost domain provided which is not supported!", Snackbar.LENGTH_LONG).show();

                pDialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                // Volley sends this map as the form-encoded POST body. The token and the scanned
                // generation_id travel with a fixed action name.
                Map<String, String> params = new HashMap<>();
                params.put("action","it_fb_login");
                params.put("access_token",at);
                params.put("barcode_id",generation_id);
                return params;
            }
        };
        postRequest.add(stringRequest);
    }

    /**
     * Sets up single-scan decoding from the back camera. The decode callback switches to the UI
     * thread with runOnUiThread before touching dialogs, views or the database. In SINGLE mode
     * scanning stops after one code, so the click listener at the end restarts the preview.
     */
    public void ScannerInitialize(CodeScannerView scannerViewtemp,final Dialog dialog, final TextView errorTextDialog, final EditText access_token_edit){
        mCodeScanner = new CodeScanner(this, scannerViewtemp);
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setFlashEnabled(false);

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The QR text must be a JSON object with site_url, user_loggedin,
                            // user_act and generation_id. Non-JSON text or any missing key throws
                            // JSONException and shows the invalid-code snackbar.
                            JSONObject jObject = new JSONObject(result.getText());
                            final String main_Site = jObject.getString("site_url");
                            String userLoggedIn = jObject.getString("user_loggedin");
                            String userAct = jObject.getString("user_act");
                            final String generation_id = jObject.getString("generation_id");
                            // "no" means the site needs a token from the app. Any other value
                            // means the code already carries a token in user_act.
                            if(userLoggedIn.equals("no")){
                                final EditText access_tokenEt = dialog.findViewById(R.id.access_token);
                                Button declineButton = dialog.findViewById(R.id.declineButton);
                                // This button submits the dialog. An empty field shows an error
                                // and keeps the dialog open. Otherwise the dialog closes and the
                                // typed token is posted with this scan's site and generation_id.
                                declineButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String s = access_tokenEt.getText().toString();
                                        if(s.equals("")){
                                            errorTextDialog.setText("Please Enter Access Token to Proceed.");
                                            errorTextDialog.setVisibility(View.VISIBLE);
                                            access_token_edit.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    errorTextDialog.setVisibility(View.GONE);
                                                }
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }
                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                    errorTextDialog.setVisibility(View.GONE);
                                                }
                                            });
                                        } else {
                                            dialog.dismiss();
                                            raltevioPost(main_Site, s, dialog, generation_id);
                                        }
                                    }
                                });
                                if(db.ifsiteExist(main_Site) > 0){ // if access token found for that perticular site, then with the same site, we will post directly request to the server, if access tokne is incorrect, or security changed, then would prompt the access token dialog
                                    int token_found_id = db.ifsiteExist(main_Site);
                                    AccessToken temp = db.get(token_found_id);
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss a");
                                    Calendar now = Calendar.getInstance();
                                    String timestamp = sdf.format(now.getTime());
                                    // Only the timestamp is refreshed before posting. The token
                                    // itself is replaced later only if the reply's status is
                                    // "done".
                                    temp.setTimestamp(timestamp);
                                    db.update(temp);
                                    raltevioPost(main_Site, temp.getToken(), dialog, generation_id);
                                } else { // access token does not found, so we will prompt dialog to get new access token
                                    dialog.show();
                                    access_tokenEt.requestFocus();
                                }
                            } else {
                                // Logs the row id found for the site, or a value of 0 or below
                                // when there is none.
                                Log.d("Loggedin Site", "site="+db.ifsiteExist(main_Site));
                                if(db.ifsiteExist(main_Site) > 0){
                                    int token_found_id = db.ifsiteExist(main_Site);
                                    AccessToken temp = db.get(token_found_id);
                                    temp.setSite(main_Site);
                                    // The token from the QR code overwrites the stored one.
                                    // LoggedIn gets "1", so it shows the token-updated notice.
                                    // This activity then finishes, so LoggedIn's back button
                                    // starts a fresh scanner.
                                    temp.setToken(userAct);
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss a");
                                    Calendar now = Calendar.getInstance();
                                    String timestamp = sdf.format(now.getTime());
                                    temp.setTimestamp(timestamp);
                                    db.update(temp);
                                } else {
                                    db.insert(main_Site, userAct);
                                }
                                Intent intent = new Intent(MainActivity.this, LoggedIn.class);
                                intent.putExtra("already_logged", "1");
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Snackbar.make(mainactivity, "This is an Invalid QR Code, Please Install RalteVio in your website, visit now www.qrlogin.example", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // Tapping the view restarts the preview after a single-mode decode has stopped it.
        scannerViewtemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Request camera permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 50);
        } else {
            // Covers a permission granted after onCreate, when the scanner was never built there.
            if(mCodeScanner == null){
                ScannerInitialize(scannerView, dialog, errorTextDialog, access_token_edit);
            }
            mCodeScanner.startPreview();
        }

    }

    @Override
    protected void onPause() {
        // Releases the camera while paused whenever the permission is held. Without the permission
        // it asks again instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 50);
        } else {
            mCodeScanner.releaseResources();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads, so requests still waiting are not processed after
        // the activity is gone.
        if(postRequest != null){
            postRequest.stop();
        }
        super.onDestroy();
    }
}
