/*
 * Hosts the chat web site in a full-screen WebView and links it to a background chat service.
 * onCreate waits until storage and camera permissions are granted, then createWebView builds the
 * view, picks a start page from the launching intent and registers a connectivity receiver;
 * onNewIntent routes later intents the same way. After each page load the view client copies the
 * page's localStorage into chatsp, the logged-in user id into idUser and the chat id from the URL
 * into openedChatId, and it starts or stops the chat service to match. The service reads chatsp
 * and openedChatId back through ServiceCallbacks. When a user was logged in, onDestroy passes
 * chatsp to the restarter broadcast.
 */
package com.evrezo.halwarsingnetchat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity implements ServiceCallbacks {

    /**
     * Stays null until createWebView runs, and that happens only after all three permissions are
     * granted.
     */
    public WebView webView = null;
    /**
     * Set when the bound service connects; onDestroy unbinds only when this is non-null.
     */
    public EvrezoNetChatService hncs;
    /**
     * Set by startHalChatService and cleared on logout. The login check in onPageFinished starts
     * the service only while this is null, so it is not started twice.
     */
    public Intent hncsIntent = null;
    /**
     * The file-chooser callback the page is waiting on. At most one is held: a new chooser first
     * answers the old one with null.
     */
    public ValueCallback<Uri[]> mUploadMessage = null;
    /**
     * The page's window.localStorage read as JSON, refreshed after each load of a chat-host page.
     * It is passed to the restarter on exit and read by the service.
     */
    public JSONObject chatsp = null;
    /**
     * The chat id parsed from the current URL, or null when the page is not a chat. The service
     * reads it through getOpenedChatId.
     */
    public String openedChatId = null;
    /**
     * Set once a WebView exists; onDestroy tears down the receiver, service and view only when it
     * is true.
     */
    private boolean isRun = false;
    /**
     * -1 means no user is logged in; createForegroundHalNetChat asks for a restart only for other
     * values.
     */
    protected int idUser = -1;
    /**
     * A "file:" URI of the temp file the camera writes to. It is used as the result when the
     * camera returns no data.
     */
    public String mCameraPhotoPath;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * On connect, registers this activity as the service's callbacks, then calls the service's
     * onStartCommand directly with hncsIntent. The callbacks are therefore in place before that
     * call.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            EvrezoNetChatService.LocalBinder myLocalBinder = (EvrezoNetChatService.LocalBinder) iBinder;
            hncs = myLocalBinder.getService();
            hncs.setCallbacks(MainActivity.this);
            hncs.onStartCommand(hncsIntent, 0, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView exists only once createWebView has run after permissions were granted; before
        // that there is no page state to keep.
        if (webView != null)
            webView.saveState(outState);
    }

    /**
     * Restores page history only into a view that already exists. If permissions are still
     * pending, the saved state is dropped.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null)
            webView.restoreState(savedInstanceState);
    }

    /**
     * Builds the view at once if all three permissions are held. Otherwise the answer arrives in
     * onRequestPermissionsResult (API 23 and up, request code 0) or, on older systems, in the two
     * launchers, where the CAMERA callback builds the view. Any denial ends the process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this, READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, CAMERA) == PERMISSION_GRANTED) {
            createWebView(getIntent());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA}, 0);
            } else {
                requestPermissionLauncher.launch(READ_EXTERNAL_STORAGE);
                requestPermissionLauncher.launch(WRITE_EXTERNAL_STORAGE);
                requestPermissionLauncherEnd.launch(CAMERA);
            }
        }
    }

    /**
     * Routes a new intent into the existing WebView the same way createWebView does. With no "req"
     * extra and no text share, the current page stays loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // While permissions are pending there is no WebView yet; createWebView reads the intent
        // once they are granted.
        if (webView == null) {
            setIntent(intent);
            return;
        }

        isRun = true;

        // Sends the same "stop" broadcast as createWebView; onDestroy later sends the matching
        // "restartservice" broadcast.
        Intent serviceIntent = new Intent(MainActivity.this, RestarterService.class);
        serviceIntent.setAction("stop");
        sendBroadcast(serviceIntent);

        String action = intent.getAction();
        String type = intent.getType();

        // A "req" extra takes priority over a share. "openChat" opens the chat named by the "id"
        // extra (req=openChat, id=42 loads the chat page with id=42); any other value opens the
        // chat list.
        if (intent.getExtras() != null && intent.getExtras().containsKey("req")) {
            Bundle bundle = intent.getExtras();
            String req = bundle.getString("req");
            if (req.equals("openChat")) {
                webView.loadUrl("https://chat.netportal.example/chat?id=" + Uri.encode(bundle.getString("id")));
            } else {
                webView.loadUrl("https://chat.netportal.example/selectChat");
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                webView.loadUrl("https://chat.netportal.example/selectChat?req=sendMessage&text=" + Uri.encode(sharedText));
            }
        }
    }

    /**
     * Called only once permissions are granted. It creates the notification channel, configures
     * the WebView, loads a start page chosen from the intent, then installs the two clients and
     * the network receiver.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void createWebView(Intent intent) {
        // Notification channels exist only from API 26, so older systems skip this. The channel
        // has lights and vibration on and its sound set to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("HalChat", "EvrezoNetChat", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.rgb(255, 240, 191));
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);
            notificationChannel.setDescription("HalChat - чат экосистемы EvrezoNet");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent serviceIntent = new Intent(MainActivity.this, RestarterService.class);
        serviceIntent.setAction("stop");
        sendBroadcast(serviceIntent);

        isRun = true;

        // The view is built in code rather than from a layout, and setContentView below makes it
        // the whole screen.
        webView = new WebView(this);
        webView.setPadding(0, 0, 0, 0);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Pages are always fetched from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted for this view, in addition to first-party ones.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        String action = intent.getAction();
        String type = intent.getType();

        // Unlike onNewIntent, a plain launch falls through to the chat list, while a share whose
        // type is not text loads no page here.
        if (intent.getExtras() != null && intent.getExtras().containsKey("req")) {
            Bundle bundle = intent.getExtras();
            String req = bundle.getString("req");
            if (req.equals("openChat")) {
                webView.loadUrl("https://chat.netportal.example/chat?id=" + Uri.encode(bundle.getString("id")));
            } else {
                webView.loadUrl("https://chat.netportal.example/selectChat");
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                webView.loadUrl("https://chat.netportal.example/selectChat?req=sendMessage&text=" + Uri.encode(sharedText));
            }
        } else {
            webView.loadUrl("https://chat.netportal.example/selectChat");
        }

        webView.setWebChromeClient(new EvrezoNetChatChromeClient(this));
        webView.setWebViewClient(new EvrezoNetChatViewClient(this));
        setContentView(webView);

        // Listens for connectivity changes, so onEnableNetwork can reload the page when a network
        // comes back.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver(this);
        // Unregistered in onDestroy, together with the WebView it reloads.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    /**
     * Starts the service and also binds it. Because it was started, it keeps running after
     * unbinding; the binder arrives in serviceConnection.
     */
    protected void startHalChatService() {
        hncsIntent = new Intent(MainActivity.this, EvrezoNetChatService.class);
        startService(hncsIntent);
        bindService(hncsIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On exit the WebView is destroyed and the chat service unbound and stopped; if a user is
        // logged in, the restarter is asked to bring it back.
        if (isRun) {
            unregisterReceiver(networkChangeReceiver);
            if (hncs != null)
                unbindService(serviceConnection);
            webView.destroy();
            if (hncsIntent != null)
                stopService(hncsIntent);
            // Uses idUser and chatsp as onPageFinished last set them.
            createForegroundHalNetChat();
        }
    }

    /**
     * Back first steps through the WebView's history and leaves the activity only at its first
     * page.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Static nested class, so it reaches the activity only through its mainActivity field.
     */
    private static class EvrezoNetChatViewClient extends WebViewClient {

        MainActivity mainActivity;

        public EvrezoNetChatViewClient(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }


        /**
         * Runs three independent steps after every load. On the chat host it snapshots
         * localStorage; on the portal's domain it copies the body colour to the status bar and
         * syncs the login state; for every URL it recomputes openedChatId. The JavaScript results
         * arrive later on callbacks, after this method has returned.
         */
        @Override
        public void onPageFinished(WebView view, String url){
            if (url.startsWith("https://chat.netportal.example")) {
                view.evaluateJavascript("javascript:JSON.stringify(window.localStorage)", value -> {
                    try {
                        // The result arrives as a JSON-encoded string, so it is decoded as one
                        // before the object in it is parsed.
                        if(value.indexOf('{') != -1) {
                            mainActivity.chatsp = new JSONObject(new JSONTokener(value).nextValue().toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            try {
                URI currentUri = new URI(url);
                // Only hosts ending in netportal.example get the page colour and login check; any
                // other host, or none as on about:blank, sets a black status bar.
                if(currentUri.getHost() != null && currentUri.getHost().endsWith("netportal.example")) {
                    view.evaluateJavascript("javascript:window.getComputedStyle(document.body,null).getPropertyValue('background-color')",
                            value -> {
                                // The computed colour arrives JSON-quoted, for example "\"rgb(12,
                                // 34, 56)\"". Splitting on ", " gives "\"rgb(12", "34" and
                                // "56)\"". The first part loses its 5-character prefix and the
                                // last its 2-character suffix, leaving 12, 34, 56. An "rgba("
                                // value does not match the prefix and leaves the bar unchanged.
                                if(value.startsWith("\"rgb(")){
                                    String[] rgb = value.split(", ");
                                    rgb[0] = rgb[0].substring(5);
                                    rgb[2] = rgb[2].substring(0, rgb[2].length() - 2);

                                    mainActivity.getWindow().setStatusBarColor(Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
                                }
                            });

                    // Only the literal result "null" counts as logged out. Any other result is
                    // parsed as an integer; for example "57" starts the service if it is not
                    // running and sets idUser to 57.
                    view.evaluateJavascript("javascript:typeof(window.idUser)==='undefined'?-1:window.idUser", value -> {
                        if(value.equals("null")) {
                            // On logout, the service is stopped and hncsIntent cleared, so the
                            // next login starts it again.
                            if (mainActivity.hncsIntent != null) {
                                mainActivity.stopService(mainActivity.hncsIntent);
                                mainActivity.hncsIntent = null;
                            }
                            mainActivity.idUser = -1;
                        } else {
                            if (mainActivity.hncsIntent == null){
                                mainActivity.startHalChatService();
                            }

                            mainActivity.idUser = Integer.parseInt(value);
                        }
                    });
                } else {
                    mainActivity.getWindow().setStatusBarColor(Color.BLACK);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Path form: for ".../chat/abc/x" the id is "abc"; ".../chat/" alone gives an empty id
            // and clears openedChatId.
            if (url.startsWith("https://chat.netportal.example/chat/")) {
                String[] cells = url.split("https://chat.netportal.example/chat/");
                String newId = cells.length > 1 ? cells[1].split("/")[0] : "";
                if (newId.length() > 0) {
                    mainActivity.openedChatId = newId;
                } else {
                    mainActivity.openedChatId = null;
                }
            } else if (url.startsWith("https://chat.netportal.example/chat")) {
                // 36 is the 35-character chat URL prefix plus the "?" after it, so
                // "...chat?id=7&x=1" gives "id=7&x=1". Math.min keeps the substring in range when
                // the URL is exactly the prefix.
                String getQuery = url.substring(Math.min(url.length(), 36));
                String[] cells = getQuery.split("&");
                boolean none = true;
                for (String cell : cells) {
                    String[] pair = cell.split("=");
                    String getVar = pair[0];
                    // Each parameter is split on "="; the last "id" parameter wins, and no "id" at
                    // all clears the opened chat. A parameter with no value reads as "".
                    String value = pair.length > 1 ? pair[1] : "";

                    if (getVar.equals("id")) {
                        none = false;
                        mainActivity.openedChatId = value;
                    }
                }

                if (none) {
                    mainActivity.openedChatId = null;
                }
            } else {
                mainActivity.openedChatId = null;
            }

            super.onPageFinished(view, url);

            // Writes cookies to persistent storage after each load, so they are kept if the
            // process ends soon after.
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Non-static, so onShowFileChooser can use the activity's mUploadMessage, camera path and
     * result launcher directly.
     */
    private class EvrezoNetChatChromeClient extends WebChromeClient {

        MainActivity mainActivity;

        public EvrezoNetChatChromeClient(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            return super.onJsAlert(view, url, message, result);
        }


        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // Forwards page console output to standard output with its line number and source.
            System.out.println(msg.message() + " -- From line " + msg.lineNumber() + " of " + msg.sourceId());
            return super.onConsoleMessage(msg);
        }

        /**
         * Builds a chooser whose main entry picks any openable file, filtered by the page's accept
         * types, with the camera and the image picker as extra entries. Returning true tells the
         * WebView that activityResultLauncher will deliver the answer later.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Выполняется когда input type="file" вызывается
            // В извлечении сначала убедитесь, что это нулевое значение, иначе установка mUploadMessage null
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera option is offered only when some app can handle the capture and the temp
            // file was created.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    // Puts mCameraPhotoPath as it was before this call, since mCameraPhotoPath is only
                    // reassigned after this line.
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    System.out.println("ERROR: Image file creation failed - " + ex.getMessage());
                }

                if (photoFile != null) {
                    // Stored with a "file:" prefix so that Uri.parse in the result callback turns
                    // it back into a file URI.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
            contentSelectionIntent.setType("image/*");
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
            Intent intentGetAllFiles = new Intent(Intent.ACTION_GET_CONTENT);
            intentGetAllFiles.addCategory(Intent.CATEGORY_OPENABLE);
            intentGetAllFiles.setType("*/*");
            intentGetAllFiles.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
            Intent[] extraIntents;

            if (takePictureIntent != null) {
                extraIntents = new Intent[]{takePictureIntent, contentSelectionIntent};
            } else {
                extraIntents = new Intent[]{contentSelectionIntent};
            }
            // Выбрать содержимое перед открытием средства выбора файлов камеры / изображения
            Intent allFiles = new Intent(Intent.ACTION_CHOOSER);
            allFiles.putExtra(Intent.EXTRA_INTENT, intentGetAllFiles);
            allFiles.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            allFiles.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            activityResultLauncher.launch(allFiles);
            return true;
        }
    }

    /**
     * Creates an empty .jpg in the shared Pictures folder, named "img_", then the current local
     * time, then a random part added by createTempFile. Locale.US keeps the digits ASCII. It
     * throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    /**
     * Used below API 23 for the two storage permissions. A grant does nothing here, since the
     * CAMERA launcher builds the view; a denial exits the process.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (!isGranted) {
            finish();
            System.exit(0);
        }
    });

    /**
     * Last of the three launches below API 23: a grant builds the view from the current intent.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncherEnd = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            createWebView(getIntent());
        } else {
            finish();
            System.exit(0);
        }
    });

    /**
     * Hands the chooser's outcome to the waiting page: a content URI from the picker, otherwise
     * the camera file path, otherwise null. Whenever a callback is waiting, it is answered once
     * and then cleared.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Uri[] results = null;

            // Returns without clearing mCameraPhotoPath when no callback is waiting, as when a
            // cancel arrives after the activity was recreated.
            if (mUploadMessage == null)
                return;

            // Проверьте, нормально ли прошел ответ или нет
            if (result.getResultCode() == Activity.RESULT_OK) {

                Intent data = result.getData();

                if (data == null) {
                    // Если нет данных, значит, фото, снятое камерой, должно быть введено в это время, поэтому для возврата URI нужно использовать ранее сохраненный путь.
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                    else {
                        // Если нет данных, значит, фото, снятое камерой, должно быть введено в это время, поэтому для возврата URI нужно использовать ранее сохраненный путь.
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    }
                }
            }
            else {
                // A cancel or any other non-OK result answers null, meaning no file was chosen.
                results = null;
            }

            // Cleared before answering, so the next chooser does not reuse an old photo path.
            mCameraPhotoPath = null;
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    });

    /**
     * Handles the API 23+ request from onCreate (code 0). Results of any other length, such as the
     * empty array of an interrupted request, are ignored and leave the activity without a view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            if (grantResults.length == 3) {
                if (grantResults[0] == PERMISSION_GRANTED && grantResults[1] == PERMISSION_GRANTED && grantResults[2] == PERMISSION_GRANTED) {
                    createWebView(getIntent());
                } else {
                    finish();
                    System.exit(0);
                }
            }
        }
    }

    @Override
    public JSONObject getChatsp() {
        return chatsp;
    }

    @Override
    public String getOpenedChatId() {
        return openedChatId;
    }

    /**
     * Acts only for a logged-in user. It broadcasts "restartservice" to RestarterService with
     * chatsp as a JSON string, or the text "null" when no snapshot was read.
     */
    public void createForegroundHalNetChat() {
        if (idUser != -1) {
            Intent serviceIntent = new Intent(MainActivity.this, RestarterService.class);

            if (chatsp == null) {
                serviceIntent.putExtra("chatsp", "null");
            } else {
                serviceIntent.putExtra("chatsp", chatsp.toString());
            }

            serviceIntent.setAction("restartservice");
            sendBroadcast(serviceIntent);
        }
    }

    /**
     * Registered for connectivity broadcasts in createWebView. It reacts only when a network is
     * connected or connecting and ignores any loss of connectivity.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {
        MainActivity mainActivity;

        public NetworkChangeReceiver(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

            if(isConnected) {
                mainActivity.onEnableNetwork();
            }
        }
    }

    /**
     * Reloads the current URL, so a page that failed while offline is fetched again. The receiver
     * that calls this is registered only after the WebView exists.
     */
    public void onEnableNetwork() {
        webView.loadUrl(webView.getUrl());
    }
}
