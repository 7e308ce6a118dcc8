package de.branetia.mymuell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.branetia.mymuell.alarm.AlarmReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class MainActivity extends AppCompatActivity {
    /**
     * Created and configured in onCreate and destroyed in onDestroy; native results reach the page
     * through loadUrl calls on it.
     */
    public WebView webView;
    /**
     * Firebase messaging token, or an empty string while none is cached or fetched; the getRegId
     * action reports it to the page.
     */
    public String regid;
    /**
     * Fragment appended to the start URL, taken from the launch intent's "url" extra; onCreate
     * turns a missing value into "", so it is never null afterwards.
     */
    public String hashURL;
    /**
     * Application context, assigned late in onCreate; onStart and the addDates action read it, and
     * both run after onCreate has set it.
     */
    Context context;
    FirebaseMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    // each request thread keeps its own answer, so concurrent requests do not swap them
    private final ThreadLocal<String> response = new ThreadLocal<>();
    /**
     * Random UUID made on first launch and kept under the "instId" preference; it is sent to the
     * server as devId.
     */
    private String installationId; // UUID installationId
    final Activity activity = this;
    public NotificationManager notificationManager;
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending WebView file-chooser callback, set in onShowFileChooser and answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private EasyImage easyImage;
    /**
     * Used as a preference key for the version code saved with the token, not as a version itself.
     */
    private static final String PROPERTY_APP_VERSION = "1.1";
    /**
     * Preference key holding the absolute expiry time of the cached token in epoch milliseconds.
     */
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    // how long a stored registration id stays valid
    public static final long REGISTRATION_EXPIRY_TIME_MS = 2078457856L;
    /**
     * Id of the notification channel registered by createNotificationChannel.
     */
    public static final String CHANNEL_ID = "MyMuellDefault";
    /**
     * String-valued device facts gathered in onCreate, returned as JSON by the device and getRegId
     * actions.
     */
    public JSONObject deviceData;
    /**
     * Keeps EasyImage's saved state Bundle in memory, so it lasts only as long as this activity
     * instance.
     */
    private final EasyImage.EasyImageStateHandler stateHandler = new EasyImage.EasyImageStateHandler() {

        Bundle savedState;

        @Override
        public Bundle restoreEasyImageState() {
            return savedState;
        }

        @Override
        public void saveEasyImageState(Bundle easyImageState) {
            this.savedState = easyImageState;
        }
    };

    /**
     * Makes the pushregister action request the notification permission at most once per activity
     * instance.
     */
    private boolean askedPermsNotify = false;
    public static final String ACTION = "de.branetia.mymuell.alarm.AlarmReceiver";


    @Override
    protected void onStart() {
        super.onStart();

        // alert jobs
        AlertsJobService.scheduleJob(this);

        // Rebuilt on each start with the application context, which onCreate has already assigned
        // because onCreate runs before onStart.
        easyImage = new EasyImage.Builder(context)
                .setChooserTitle("Bild w\u00e4hlen")
                .allowMultiple(false)
                .setStateHandler(stateHandler)
                .build();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume; registering the same channel id again on API 26+ updates the
        // existing channel rather than adding a second one.
        MainActivity.createNotificationChannel(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        Log.d("onActivityResult", requestCode + ":" + resultCode);

        // Request code 100 comes from the launchMapPoint action; the returned "pos" string is
        // placed inside single quotes in a call to the page's setPos. Because 100 differs from
        // FILECHOOSER_RESULTCODE, this result then also goes to the EasyImage branch below.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String pos = intent.getStringExtra("pos");
            webView.loadUrl("javascript:setPos('" + pos + "')");
        }

        // The chooser callback must be answered exactly once: an empty array on cancel or missing
        // data, otherwise the single returned Uri. It is then cleared so a later result cannot
        // reuse it.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;
            }
            this.mUploadMessage.onReceiveValue(intent == null || resultCode != RESULT_OK ? new Uri[]{} : new Uri[]{intent.getData()});
            this.mUploadMessage = null;

        } else {

            // EasyImage recognises results of its own chooser and reports picked files, errors or
            // cancellation through these callbacks.
            easyImage.handleActivityResult(requestCode, resultCode, intent, this, new EasyImage.Callbacks() {
                @Override
                public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
                    for (MediaFile file : imageFiles) {
                        Log.d("fds", file.getFile().getAbsolutePath());

                        Bitmap bitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes to full 32-bit colour before re-encoding.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        try {
                            try (FileInputStream in = new FileInputStream(file.getFile())) {
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // JPEG quality 10 keeps the Base64 text small, since the whole image
                            // travels inline inside a javascript: URL.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
                            byte[] byteArray = stream.toByteArray();
                            String b64data = Base64.encodeToString(byteArray, Base64.DEFAULT);

                            Log.d("receivePicture", b64data);
                            // The page's receivePicture is called once per picked file, always
                            // with the fixed name 'file.jpg'.
                            webView.loadUrl("javascript:receivePicture('file.jpg', '" + b64data + "')");
                        }
                    }
                }

                @Override
                public void onImagePickerError(Throwable error, MediaSource source)
                {
                    Log.e("onActivityResult", error.getMessage(), error);
                }

                @Override
                public void onCanceled(MediaSource source) {
                    Log.i("MainActivity", "onActivityResult - onCanceled");
                }
            });
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("MainActivity", "oncreate");

        // An empty "instId" means first launch: a new UUID is generated and saved, and later
        // launches reuse the stored one.
        SharedPreferences prefs = getSharedPreferences(getString (R.string.preferences_name), Context.MODE_PRIVATE);
        String instId = prefs.getString("instId", "");
        if(instId.length() == 0) {
            UUID uuid = UUID.randomUUID();
            installationId = uuid.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("instId", installationId);
            editor.apply();
        } else {
            installationId = instId;
        }

        // Every value is stored as a string, for example SDK_INT 33 becomes "33".
        deviceData = new JSONObject();
        addDeviceData("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        addDeviceData("manufacturer", Build.MANUFACTURER);
        addDeviceData("model", Build.MODEL);
        // If the package lookup fails, app_version is simply left out.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            addDeviceData("app_version", pInfo.versionName);
        } catch (Exception e) {
        }

        // GooglePlayEnabled is "1" only when Play services report SUCCESS, and "0" for any other
        // result code.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if(resultCode == ConnectionResult.SUCCESS) {
            addDeviceData("GooglePlayEnabled", "1");
        } else {
            addDeviceData("GooglePlayEnabled", "0");
        }
        // Defaults to "0" and becomes "1" once the window's hardware-acceleration flag is set on
        // API 11 and above.
        addDeviceData("HardwareAccelerated", "0");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            addDeviceData("HardwareAccelerated", "1");
        }

        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        hashURL = "";
        Bundle extras;
        boolean noback = false;
        // When the intent has no extras, the getString call throws and the catch leaves hashURL as
        // ""; a missing "url" extra gives null, which is replaced further down.
        try {
            extras = getIntent().getExtras();
            if (extras != null) {
                noback = extras.getBoolean("noback", false);
            }
            hashURL = extras.getString("url");
            Log.i("MainActivty", "URL: " + hashURL);
        } catch (Exception e) {
        }

        // HTTP response cache, if available
        try {
            // Installs a 10 MiB (10 × 1024 × 1024 = 10485760 bytes) HTTP response cache through
            // reflection; if the class or method is missing, the failure is only logged.
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024;
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.i("CACHE", "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
        }
        if(hashURL == null) {
            hashURL = "";
        }
        Log.d("HASHURL", hashURL);

        Window window = activity.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusbar_color));

        webView = findViewById(R.id.webView);

        // Kept invisible while it is configured and loaded, then shown right after the start URL
        // is requested.
        webView.setVisibility(View.INVISIBLE);

        // Page loads bypass the cache, and the existing cache is wiped on every creation.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath(getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.requestFocusFromTouch();
        //JavascriptInterface
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        webView.setWebChromeClient(new WebChromeClient() {

            //File upload
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                String[] accept_types_array = fileChooserParams.getAcceptTypes();

                // don't start the file chooser for image requests
                if (accept_types_array.length == 1 && accept_types_array[0].equals("image/*")) {
                    return false;
                }

                mUploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();

                try {
                    if (accept_types_array.length > 0) {
                        intent.setType(accept_types_array[0]);
                    }
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // An empty alert from a URL ending in settings/finish is a signal rather than text to
            // show: if the app is not exempt from battery optimization, a dialog offers the
            // setting; otherwise it is confirmed at once. Every other alert is shown as an
            // HTML-formatted dialog. Returning true means this code owns the JsResult, and the
            // page script stays blocked until confirm or cancel is called.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if(url.endsWith("settings/finish") && message.isEmpty()) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if( !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.energysaving_title)
                                .setMessage(R.string.energysaving_message)
                                .setPositiveButton(R.string.energysaving_positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirms first so the page continues, then opens the
                                        // battery settings 700 ms later from a background thread,
                                        // so the sleep never blocks the UI thread.
                                        result.confirm();
                                        Thread delayer = new Thread()
                                        {
                                            public void run()
                                            {
                                                try { sleep(700); } catch (InterruptedException e) { }
                                                showEnergySavings();
                                            }
                                        };

                                        delayer.start();
                                    }
                                })
                                .setNegativeButton(R.string.energysaving_negative, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling the JsResult also releases the blocked page
                                        // script.
                                        result.cancel();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                        return true;
                    }
                    result.confirm();
                    return true;

                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Hinweis")
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            };
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if(!url.startsWith("mm://")) {
                    return super.shouldInterceptRequest(view, url);
                }
                // shouldInterceptRequest runs on a WebView background thread, and handleRequest
                // fills response on that same thread, so the ThreadLocal read below sees this
                // request's answer.
                int code = handleRequest(url);

                // Status 200 returns the stored text as the JSON body. Any other code, or an
                // encoding failure, returns an empty text/plain body whose reason phrase is the
                // code itself, for example status 400 with reason "400".
                if(code == 200) {

                    try {
                        Log.d("RESPONSENOW", response.get());
                        InputStream in = new ByteArrayInputStream(response.get().getBytes("UTF-8"));
                        return new WebResourceResponse("application/json", "utf-8", in);
                    } catch (Exception e) {
                        Log.d("WHAT", e.getMessage());
                    }
                }

                return new WebResourceResponse("text/plain",
                        "UTF-8",
                        code,
                        Integer.toString(code),
                        null,
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error is reported only as a short toast; the page is left as it is.
                Toast.makeText(view.getContext(), "Verbindungsfehler", Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl("file:///android_asset/htdocs/index.html" + (noback ? "?noback=true" : "") + "#" + hashURL);
        Log.i("MainActivity","Start URL: " + webView.getUrl());

        webView.setVerticalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and above.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        context = getApplicationContext();
        // A cached token is used when present and valid; otherwise a token is fetched
        // asynchronously and registerToken stores it.
        regid = getRegistrationId(context);

        if (regid.length() == 0) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    registerToken(task);
                }
            });
        }
        gcm = FirebaseMessaging.getInstance();
        // Resolves the host of the server's ping URL on a separate thread, because network lookups
        // may not run on the main thread; the result is discarded and failures are only logged.
        Thread pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress.getByName(Uri.parse(getString(R.string.base_domain) + "/mmapp/api.php?r=ping").getHost());
                } catch (Exception e) {
                    try {

                        e.printStackTrace();
                    }catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        pingThread.start();
    }

    @Override
    protected void onDestroy() {
        Log.i("MainActivity", "onDestroy");
        if (webView != null) {
            // Releases the WebView's resources before the activity goes away.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Stores the value under the key and ignores any JSONException from put.
     */
    public void addDeviceData(String _key, String _val) {
        try {
            deviceData.put(_key, _val);
        } catch (Exception e) {
        }
    }


    /**
     * Saves the token together with the current version code and an expiry time of now plus
     * REGISTRATION_EXPIRY_TIME_MS, which getRegistrationId checks later.
     */
    private void setRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.v("REGIS", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("firebase_id", registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Log.v("REGIS", "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.apply();
    }

    /**
     * Returns "" when no token is stored, when it was saved under a different version code, or
     * when it has expired; the caller treats "" as "fetch a new one".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);
        String registrationId = prefs.getString("firebase_id", "");
        if (registrationId.length() == 0) {
            Log.v("REGIS", "Registration not found.");
            return "";
        }
        // a stored id is dropped after an app update or once it has expired
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v("REGIS", "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    /**
     * On failure, only a warning is logged and regid keeps its previous value; on success the
     * token is adopted and persisted.
     */
    private void registerToken( Task<String> t) {
        if (!t.isSuccessful()) {
            Log.w("MESSAGE", "Fetching FCM registration token failed", t.getException());
            return;
        }

        // Get the token
        String token = t.getResult();

        regid = token;
        setRegistrationId(context, regid);
        Log.d("MESSAGE","Device registered, registration id=" + regid);
    }

    /**
     * Reads the integer versionCode; any lookup failure is rethrown as a RuntimeException to the
     * caller.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preferences_name), MODE_PRIVATE);
        // checks if the information is not stale
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state; with HIDE_IMPLICIT_ONLY it hides only a
        // keyboard that was shown implicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public int handleRequest(String _url) {
        final String base_url = getString(R.string.base_domain);
        int status = 200;
        Log.d("MainActivity", "URL: " + _url);
        if (_url.startsWith("mm://")) {
            response.set("{}");
            // Splitting on "/" requires the JSON to be URL-encoded so that its slashes appear as
            // %2F. When the second part is missing, the decode throws and params stays an empty
            // object.
            String[] parts = _url.substring(5).split("/");
            String func = parts[0];
            JSONObject params;
            params = new JSONObject();
            try {
                params = new JSONObject(URLDecoder.decode(parts[1]));
            } catch (Exception e) {
            }
            Log.d("FUNC", func);
            Log.d("PARAMS", params.toString());
            boolean showWaiting = true;

            // No native work; the page receives the default "{}".
            if ("getLocation".equals(func)) {
                showWaiting = false;

            } else

            if ("energy".equals(func)) {
                showWaiting = false;
                showEnergySavings();
            } else
            if ("sharing".equals(func)) {
                showWaiting = false;
                // The message defaults to the sharing_msg resource. If "value" is missing, both
                // message and title keep their defaults; if only "title" is missing, the chooser
                // gets a null title.
                Log.d("sharing", parts[1]);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                String msg = getString(R.string.sharing_msg);
                String title = null;
                try {
                    msg = params.getString("value");
                    title = params.getString("title");
                } catch (JSONException e) {
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, title));
            } else

            if ("launchMap".equals(func)) {
                showWaiting = false;
                // The decoded marker JSON is saved under the "map" preference before MapActivity
                // starts.
                Log.d("markers", parts[1]);
                Intent i = new Intent(this,
                        MapActivity.class);

                final SharedPreferences prefs = getSharedPreferences(
                        getString(R.string.preferences_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("map", URLDecoder.decode(parts[1]));
                editor.apply();

                startActivity(i);
            } else
            if ("launchMapPoint".equals(func)) {
                showWaiting = false;
                // the result arrives in onActivityResult with request code 100
                Intent i = new Intent(this, MapPointActivity.class);
                startActivityForResult(i, 100);
            } else

            if ("hideKeyboard".equals(func)) {
                showWaiting = false;
            } else

            if ("showKeyboard".equals(func)) {
                showWaiting = false;
            } else

            if ("getRegId".equals(func)) {
                // The token is also written into deviceData itself, so later device calls include
                // devicetoken too.
                addDeviceData("devicetoken", regid);
                response.set(deviceData.toString());
                Log.d("getRegId", response.get());
            } else

            if ("launchBrowser".equals(func)) {
                // Two pseudo-URLs open settings screens; any other url opens an ACTION_VIEW
                // intent. A missing url or a missing handler is only logged, and the status stays
                // 200.
                showWaiting = false;

                try {
                    String fullurl = params.getString("url");

                    if(fullurl.equals("mm://energy-settings")) {
                        showEnergySavings();
                    } else if(fullurl.equals("mm://alert-settings")) {
                        showAlertSettings();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(fullurl));
                        startActivity(intent);

                    }


                } catch (Exception e) {
                    Log.e("launchBrowser", e.getMessage());
                }
            } else

            if ("addDates".equals(func)) {
                showWaiting = false;
                try {
                    // The raw array is stored under "_dates" and SetAlarmsService is started.
                    // clearFirst is false only for an empty array, for example "[]" gives false
                    // and [{...}] gives true. A parse failure skips both steps.
                    JSONArray arr = new JSONArray(URLDecoder.decode(parts[1]));

                    final SharedPreferences prefs = getSharedPreferences(
                            getString(R.string.preferences_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("_dates", arr.toString());
                    editor.apply();
                    Intent mServiceIntent = new Intent(context, SetAlarmsService.class);
                    boolean clearFirst = !arr.toString().equals("[]");
                    mServiceIntent.putExtra("clearFirst", clearFirst);
                    context.startService(mServiceIntent);

                } catch (Exception e) {
                }
            } else

            if ("clearDates".equals(func)) {
                showWaiting = false;
                final SharedPreferences prefs = getSharedPreferences(
                        getString(R.string.preferences_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Resets the stored dates to an empty array and cancels already scheduled
                // notifications.
                editor.putString("_dates", "[]");
                editor.apply();
                AlarmHelper.removeScheduledNotifications(getApplicationContext());
                response.set("{}");
            } else

            if ("close".equals(func)) {
                showWaiting = false;
                // Ends the activity; the intercepted request still returns "{}" with status 200.
                finish();
                Log.d("CLOSE", "FINISH");
            } else

            if ("saveData".equals(func)) {
                showWaiting = false;
                // The value must be a JSON object and is stored as its string under the given key.
                // An array, a plain string or a missing key throws and is only logged, and the
                // status stays 200.
                try {
                    final SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);

                    final String key = params.getString("key");
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, params.getJSONObject("value").toString());
                    editor.apply();

                    Log.d("saveData", key + " : " + params.getJSONObject("value").toString());
                } catch (Exception e) {
                    Log.d("saveData", e.getMessage());
                }
            } else

            if ("simAlarm".equals(func)) {

                try {
                    // Calls AlarmReceiver.onReceive directly with a plain intent carrying message
                    // and date; no broadcast is sent.
                    final Intent intent = new Intent();
                    intent.putExtra("message", params.getString("message"));
                    intent.putExtra("date", params.getString("date"));
                    final AlarmReceiver receiver = new AlarmReceiver();
                    receiver.onReceive(this, intent);
                } catch (Exception e) {
                    Log.d("simAlarm", e.getMessage());
                }
            } else

            if ("simPN".equals(func)) {

                try {
                    // Calls createPN directly with an intent carrying message, url and title; all
                    // three params are required, otherwise the error is only logged.
                    final Intent intent = new Intent();
                    intent.putExtra("message", params.getString("message"));
                    intent.putExtra("url", params.getString("url"));
                    intent.putExtra("title", params.getString("title"));
                    final GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();
                    receiver.createPN(getApplicationContext(), intent);
                } catch (Exception e) {
                    Log.d("simPN", e.getMessage());
                }
            } else

            if ("loadData".equals(func)) {
                // Answers {"key":k,"value":v}, where v is the stored object, or JSON null when
                // nothing is stored or the stored text is not an object. For example, an unsaved
                // key "city" gives {"key":"city","value":null}. Only a missing "key" param yields
                // status 400.
                try {
                    final SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);

                    final String key = params.getString("key");
                    Object o;
                    try {
                        o = new JSONObject(prefs.getString(key, null));
                    } catch (Exception e) {
                        o = null;
                    }
                    if (o == null) {
                        o = JSONObject.NULL;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("key", key);
                    obj.put("value", o);
                    response.set(obj.toString());
                    Log.d("loadData", key + ": " + response.get());
                } catch (Exception e) {
                    Log.d("loadData", e.getMessage());
                    status = 400;
                }
            } else

            if ("delData".equals(func)) {
                // Removes the key from preferences; a missing "key" param is only logged.
                showWaiting = false;
                try {
                    final SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);

                    final String key = params.getString("key");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(key);
                    editor.apply();

                    Log.d("delData", key);
                } catch (Exception e) {
                    Log.d("delData", e.getMessage());
                }
            } else

                if ("device".equals(func)) {
                    // Returns the device facts collected in onCreate, plus devicetoken once
                    // getRegId has run.
                    response.set(deviceData.toString());
                } else

            if ("getPicture".equals(func)) {
                // getImg always returns true here, so the status stays 200; the picture itself
                // arrives later through onActivityResult and receivePicture.
                if(!getImg()) {
                    status = 400;
                }
            } else

            if ("pushregister".equals(func)) {
                // Posts proto, token, city_id and area_id as a form, with devId in the query. All
                // four params are required, and a missing one or a network error gives 400.
                // Otherwise the server's body and status code are returned. On API 33 and above
                // the notification permission is requested once.
                String url = base_url +"/mmapp/api.php?devId=" + installationId + "&r=pushregister";
                try {

                    OkHttpClient client = new OkHttpClient();

                    List<String> formKeys = new ArrayList<String>();
                    List<String> formValues = new ArrayList<String>();

                    formKeys.add("proto");
                    formKeys.add("token");
                    formKeys.add("city_id");
                    formKeys.add("area_id");

                    formValues.add(params.getString("proto"));
                    formValues.add(params.getString("token"));
                    formValues.add(params.getString("city_id"));
                    formValues.add(params.getString("area_id"));

                    RequestBody formBody = new FormBody(formKeys, formValues);
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();


                    Response res = client.newCall(request).execute();
                    response.set(res.body().string());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if( !askedPermsNotify ) {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_ASK_PERMISSIONS);
                            askedPermsNotify = true;
                        }
                    }

                    Log.d("RESPONSE_HTTP", response.get());
                    status = res.code();
                } catch (Exception e) {
                    Log.d("HTTP", e.getMessage());
                    status = 400;
                }

            } else {
                //HTTP CLIENT
                try {
                    // Builds a GET to base/mmapp/api.php?r=func/id with city_id and area_id, plus
                    // form_id and form_id_calc only when present. For example, func "calendar"
                    // with {"id":"5","city_id":"3","area_id":"7"} gives
                    // ...?r=calendar/5&city_id=3&area_id=7&devId=<installationId>&street_name=&housenr=.
                    // Only id, street_name and housenr are URL-encoded, and the call runs
                    // synchronously on the calling background thread.
                    OkHttpClient client = new OkHttpClient();


                    String city_id = "";
                    try{city_id = params.getString("city_id");}catch (Exception e1){}

                    String id = "";
                    try{id = URLEncoder.encode(params.getString("id"));}catch (Exception e1){}

                    String area_id = "";
                    try{area_id = params.getString("area_id");}catch (Exception e1){}

                    String form_id = null;
                    try{form_id = params.getString("form_id");}catch (Exception e1){}

                    String form_id_calc = null;
                    try{form_id_calc = params.getString("form_id_calc");}catch (Exception e1){}

                    String street_name = "";
                    try{street_name = params.getString("street_name");}catch (Exception e1){}

                    String housenr = "";
                    try{housenr = params.getString("housenr");}catch (Exception e1){}


                    String url = base_url +"/mmapp/api.php?r=";

                    url += func;
                    url += "/" + id;
                    url += "&city_id=" + city_id;
                    url += "&area_id=" + area_id;

                    if(form_id!=null) {
                        url += "&form_id=" + form_id;
                    }
                    if(form_id_calc!=null) {
                        url += "&form_id_calc=" + form_id_calc;
                    }

                    if(func.equals("abc") || func.equals("calendar") || func.equals("news") || func.equals("places") || func.equals("pushregister")) {
                        url += "&devId=" + installationId;
                    }

                    // street_name and housenr default to "", so both parameters are always
                    // appended, possibly empty.
                    if(street_name!=null) {
                        url += "&street_name=" + URLEncoder.encode(street_name);
                    }
                    if(housenr!=null) {
                        url += "&housenr=" + URLEncoder.encode(housenr);
                    }

                    Log.d("FETCH URL", url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();


                    Response res = client.newCall(request).execute();
                    response.set(res.body().string());
                    status = res.code();

                    Log.d("RESPONSE_HTTP", response.get());
                } catch (Exception e) {
                    // Any failure, including a missing response body, is turned into status 400
                    // with whatever text response already holds.
                    Log.d("HTTP", e.getMessage());
                    status = 400;
                }

                showWaiting = false;
            }

        } else {
            // Non-mm URLs answer "{}" with status 200.
            response.set("{}");
        }

        return status;
    }

    /**
     * Opens EasyImage's chooser; the picked image is handled in onActivityResult.
     */
    private boolean getImg()
    {
        easyImage.openChooser(this);
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("onRequestPermissions", String.valueOf(requestCode));
        // Request code 100 is used both here and for the notification permission in pushregister.
        // That request happens only on API 33 and above, where this branch, limited to below API
        // 30, does not run, so only older devices reopen the image chooser.
        if(requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getImg();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Has the same value as the launchMapPoint activity request code, but permission results and
     * activity results arrive through separate callbacks.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    final class JavaScriptInterface {
        @JavascriptInterface
        public void getData(final String _url) {
            // The work runs on a fresh thread, and both handleRequest and the response read happen
            // on it, so the ThreadLocal returns this call's own answer. With status 200 or an
            // exception, nothing is sent back to the page; any other status calls receive(url,
            // body) in the page.
            new Thread(
                    new Runnable() {
                        public void run() {
                            try {
                                int status = handleRequest(_url);

                                if(status == 200) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                EncodingUtil util = new EncodingUtil();
                                String encodedResp = util.encodeURIComponent(response.get());
                                // URLEncoder form-encodes the body, so spaces arrive as '+'; for
                                // example {"a":1} becomes %7B%22a%22%3A1%7D.
                                encodedResp = URLEncoder.encode(response.get(), "UTF-8");
                                final String javascriptCode = "javascript:receive('" + _url + "', \"" + encodedResp + "\")";
                                Log.d("JS", javascriptCode);

                                // loadUrl must be called on the UI thread, hence the hop from this
                                // worker thread.
                                runOnUiThread(() -> webView.loadUrl(javascriptCode));
                            } catch (Exception e) {
                            }
                        }
                    }
            ).start();
        }

        @android.webkit.JavascriptInterface
        public String getHash() {
            return hashURL;
        }

        @android.webkit.JavascriptInterface
        public String registerDevice() { return hashURL; }
    }

    /**
     * Mirrors JavaScript's URI component functions. Encoding starts from URLEncoder output, turns
     * '+' into %20 and restores ! ' ( ) ~, so "a b!" becomes "a+b%21" and then "a%20b!". Decoding
     * returns null for null input.
     */
    public class EncodingUtil
    {
        public String decodeURIComponent(String s)
        {
            if (s == null) {
                return null;
            }

            String result = null;

            try
            {
                result = URLDecoder.decode(s, "UTF-8");
            }

            // This exception should never occur.
            catch (UnsupportedEncodingException e)
            {
                result = s;
            }

            return result;
        }

        public String encodeURIComponent(String s)
        {
            String result = null;

            try
            {
                result = URLEncoder.encode(s, "UTF-8")
                        .replaceAll("\\+", "%20")
                        .replaceAll("\\%21", "!")
                        .replaceAll("\\%27", "'")
                        .replaceAll("\\%28", "(")
                        .replaceAll("\\%29", ")")
                        .replaceAll("\\%7E", "~");
            }

            // This exception should never occur.
            catch (UnsupportedEncodingException e)
            {
                result = s;
            }

            return result;
        }
    }

    @Override
    public void onBackPressed() {
        // Inside the app, the page is asked to close its current view by clicking its
        // .header-close element. This happens while history exists and the URL does not end in
        // #home, or without history when the URL ends neither in #home nor in "html". For example,
        // index.html#news with no history clicks close, while index.html#home finishes the
        // activity.
        if (webView.canGoBack() && !webView.getUrl().endsWith("#home")) {
            webView.loadUrl("javascript:$('.header-close').click();");  // let the page close its current view
        } else if(!webView.canGoBack() && !webView.getUrl().endsWith("#home") && !webView.getUrl().endsWith("html"))  {
            webView.loadUrl("javascript:$('.header-close').click();");  // let the page close its current view
        } else {
            finish();  // quit the app
            super.onBackPressed();
        }
    }


    /**
     * Static so it can be called with any Context; below API 26 it does nothing.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * When the app is not yet exempt, opens the system prompt to exempt this package; otherwise
     * opens the general battery-optimization list.
     */
    private void showEnergySavings() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
        if (!isIgnoringBatteryOptimizations) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } else {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    private void showAlertSettings() {

        // Opens the exact-alarm permission screen; this Settings action exists from API 31.
        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));


    }
    /**
     * Posts to the UI thread, so it can be called from any thread; the OK button only dismisses
     * the dialog.
     */
    void showDialog(String msg)
    {
        runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                .setTitle("Hinweis")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create()
                .show()
        );
    }
}
