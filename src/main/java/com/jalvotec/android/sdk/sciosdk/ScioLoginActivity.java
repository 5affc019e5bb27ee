/*
 * Runs a web sign-in flow and hands back an access token through the activity result. onCreate
 * wires the views, reads the intent extras, installs a WebViewClient and loads a token-type login
 * URL built from those extras. Each navigation the WebView attempts goes through
 * shouldOverrideUrlLoading. A URL carrying access_token stores the token and application id in
 * CloudPrefs and finishes with RESULT_OK. A URL carrying error finishes with RESULT_CANCELED plus
 * ERROR_CODE and ERROR_DESCRIPTION extras. Any other URL is fetched once with OkHttp to check its
 * status before the WebView shows it, and a page that does not finish within ten seconds moves the
 * login to the next server in ApiConfig.authUrls.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.ApiConfig;
import com.jalvotec.android.CloudPrefs;
import com.jalvotec.android.R;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.TaggedLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScioLoginActivity provide a login screen, allows user to login into SCiO cloud.
 *
 * <br>
 * In order to login to SCiO cloud, start the activity from the {@link Activity} instance and provide the activity with an application info.
 * <br>
 *
 * <br><strong>Required Intent parameters:</strong>
 * <ol>
 * <li><strong>{@link ScioLoginActivity#INTENT_APPLICATION_ID}</strong> - You application ID.</li>
 * <li><strong>{@link ScioLoginActivity#INTENT_REDIRECT_URI}</strong> - Your application redirect URI.</li>
 * <li><strong>{@link ScioLoginActivity#INTENT_APPLICATION_SCOPE}</strong> - The application scope.</li>
 * </ol>
 *
 */
@ScioApi
public class ScioLoginActivity extends Activity {

	private static final String logTag = ScioLoginActivity.class.getSimpleName();
    private static final TaggedLogger logger = TaggedLogger.create(ScioLoginActivity.class, "sdk");

	/**
	 * Application ID
	 */
	@ScioApi
	public final static String INTENT_APPLICATION_ID = "Application ID";

	/**
	 * The redirect URI
	 */
	@ScioApi
	public final static String INTENT_REDIRECT_URI = "Redirect URI";

	/**
	 * Application Scope ID
	 */
	@ScioApi
	public final static String INTENT_APPLICATION_SCOPE = "Application Scope";

    /**
     * Key for getting error code
     */
    @ScioApi
    public final static String ERROR_CODE = "errorCode";

    /**
     * Key for getting error description
     */
    @ScioApi
    public final static String ERROR_DESCRIPTION = "errorDescription";

	private WebView webView;
	private View loadingView;
	private String applicationId;
	private String redirectUri;
	private String applicationScope;
    /**
     * Created in initViews on the thread running onCreate, so the runnables posted by
     * onPageStarted run on the main thread and may touch the WebView.
     */
    private Handler handler;

	/**
	 * The current auth server index.
	 */
	private int serverIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(logTag, "ScioLoginActivity::onCreate");

		// Must come before initViews, because findViewById only finds views once this layout is
		// inflated.
		setContentView(R.layout.activity_scio_login);

        // The order matters: initViews creates webView and handler, which every later step uses.
        // readIntentParams throws before any page loads if extras are missing. The client must be
        // installed before the first loadUrl so the first navigation is already intercepted.
        initViews();
        readIntentParams();
        setupWebView();
        loadLoginPage();
	}

    @Override
    public void onBackPressed() {
        // Leaving without signing in saves no token, so the result is RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void initViews() {
        handler = new Handler();
        loadingView = findView(R.id.lytLoading);
        webView = findView(R.id.scio_sdk_web);
    }

	private void readIntentParams() {
		// read required params from intent
		Bundle extras = getIntent().getExtras();
		// Application scope is optional here; a null scope falls back to a default in
		// loadLoginPage.
		if (extras != null) {
			applicationId = extras.getString(INTENT_APPLICATION_ID);
			redirectUri = extras.getString(INTENT_REDIRECT_URI);
            applicationScope = extras.getString(INTENT_APPLICATION_SCOPE);
		}

		// application ID and redirect uri must be provided
		if (extras == null || applicationId == null || redirectUri == null) {

            Log.e(logTag, "Required intent parameters are missing.");
			// Throwing from onCreate ends the activity with an exception instead of an error
			// result, so callers must always supply both extras.
			throw new RuntimeException("Required intent parameters are missing.");
		}
	}

    /**
     * load the login page using from one of the servers
     */
    private void loadLoginPage() {
        try {
            // nextServerUrl advances the server index, so every call, including the one from
            // onConnectionTimeout, targets the next auth server in turn.
            String url = nextServerUrl() + "/login";
            String urlParams = "?response_type=token&client_id=" + applicationId + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") + "&scope=" + (applicationScope != null ? URLEncoder.encode(applicationScope, "UTF-8") : "user_profile+sdk+user_device");
            webView.loadUrl(url + urlParams);
        } catch (UnsupportedEncodingException e) { }
    }

    /**
     * setup web view for activity. configure web view client
     * configure javascript
     */
    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any WebView load error ends the login, passing the WebView's own error code and
                // description back to the caller.
                Intent intent = new Intent();
                intent.putExtra(ERROR_CODE, errorCode);
                intent.putExtra(ERROR_DESCRIPTION, description);
                setResult(RESULT_CANCELED, intent);

                ScioLoginActivity.this.finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // read the URL fragment as a query string, or as more of the query when the URL
                // already has one
                final Uri parsedUrl = Uri.parse(url.replace('#', url.indexOf('?') < 0 ? '?' : '&'));

                // An opaque URL, such as a mailto: link, has no query to read.
                final String accessToken = parsedUrl.isHierarchical() ? parsedUrl.getQueryParameter("access_token") : null;
                String errorType = parsedUrl.isHierarchical() ? parsedUrl.getQueryParameter("error") : null;

                if (accessToken != null) {
                    // save oAuth token
                    CloudPrefs preference = new CloudPrefs(ScioLoginActivity.this);
                    // The token and application id are stored before setResult and finish, so by
                    // the time the caller gets RESULT_OK they are already saved.
                    preference.setAccessToken(accessToken);
                    preference.setAppId(applicationId);

                    setResult(RESULT_OK);
                    ScioLoginActivity.this.finish();
                } else if (errorType != null) {
                    Intent errorIntent = new Intent();
                    // -1 marks an error named in the redirect URL rather than an HTTP status.
                    errorIntent.putExtra(ERROR_CODE, -1);
                    errorIntent.putExtra(ERROR_DESCRIPTION, errorType);
                    setResult(RESULT_CANCELED, errorIntent);

                    ScioLoginActivity.this.finish();
                } else {
                    // The fetch runs on a worker thread because OkHttp's execute blocks, and
                    // Android does not allow network calls on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ScioLoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // View changes must run on the UI thread, so this is posted
                                    // rather than called directly.
                                    setLoadingVisible(true);
                                }
                            });

                            int code = 0;
                            try {
                                OkHttpClient client = new OkHttpClient();
                                Request request = new Request.Builder().url(url).get().build();
                                Response response;

                                response = client.newCall(request).execute();
                                code = response.code();

                                // The body can be read only once, so it is kept in content for the
                                // error parsing below.
                                String content = response.body().string();
                                if (code != 200) {
                                    boolean isErrorMessage = content.contains("error_type");
                                    if (isErrorMessage) {
                                        try {
                                            // Keeps the text from the first '{' through the first
                                            // '}'. For example,
                                            // x{"error_type":"e","http_status":401,"message":"m"}y
                                            // keeps only the braces and what lies between them.
                                            // Without such a pair the code-500 branch is taken.
                                            content = content.substring(content.indexOf('{'), content.indexOf('}') + 1);
                                            JSONObject jObj = new JSONObject(content);

                                            if (jObj.has("error_type")) {
                                                Intent errorIntent = new Intent();
                                                // The code comes from the body's http_status field,
                                                // not from the response code. If http_status or
                                                // message is missing, getInt or getString throws
                                                // JSONException, and the 500 branch is taken.
                                                errorIntent.putExtra(ERROR_CODE, jObj.getInt("http_status"));
                                                errorIntent.putExtra(ERROR_DESCRIPTION, jObj.getString("message"));
                                                // setResult runs on the worker thread here; only
                                                // finish is posted to the UI thread.
                                                setResult(RESULT_CANCELED, errorIntent);

                                                finishOnUiThread();
                                            } else {
                                                // An error object without error_type returns the
                                                // HTTP status code.
                                                Intent errorIntent = new Intent();
                                                errorIntent.putExtra(ERROR_CODE, code);
                                                setResult(RESULT_CANCELED, errorIntent);

                                                finishOnUiThread();
                                            }
                                        } catch (JSONException | IndexOutOfBoundsException ignored) {
                                            ScioLoginActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent errorIntent = new Intent();
                                                    // For example, a body of }error_type{ gives a start
                                                    // index of 11 and an end of 1, so substring throws.
                                                    // A body with no '{' gives a start index of -1,
                                                    // which also throws.
                                                    errorIntent.putExtra(ERROR_CODE, 500);
                                                    setResult(RESULT_CANCELED, errorIntent);

                                                    finishOnUiThread();
                                                }
                                            });
                                        }

                                    } else {
                                        // A non-200 response whose body never mentions error_type
                                        // returns its HTTP status, for example 404.
                                        Intent errorIntent = new Intent();
                                        errorIntent.putExtra(ERROR_CODE, code);
                                        setResult(RESULT_CANCELED, errorIntent);

                                        finishOnUiThread();
                                    }
                                } else {
                                    ScioLoginActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLoadingVisible(false);
                                            // On a 200 the same URL is loaded by the WebView
                                            // itself, so a successful page is requested twice.
                                            // This load passes through shouldOverrideUrlLoading
                                            // again, but only when the WebView calls it for that
                                            // navigation.
                                            webView.loadUrl(url);
                                        }
                                    });
                                }

                            } catch (IOException | IllegalArgumentException ignored) {
                                // A network failure, or a URL that is not http or https, is
                                // reported as code 500.
                                Intent errorIntent = new Intent();
                                errorIntent.putExtra(ERROR_CODE, 500);
                                setResult(RESULT_CANCELED, errorIntent);

                                finishOnUiThread();
                            }
                        }
                    }).start();
                }

                // Returning true stops the WebView from loading the URL itself; only the branches
                // above decide what is shown.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoadingVisible(true);
                super.onPageStarted(view, url, favicon);

                // Each page start arms a ten-second timeout. onPageFinished cancels it, and if the
                // page does not finish in time, the login restarts on the next server.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionTimeout();
                    }
                }, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Passing null removes every pending runnable on this handler, including timeouts
                // armed by earlier page starts that have not fired yet.
                handler.removeCallbacksAndMessages(null);

                super.onPageFinished(view, url);
                setLoadingVisible(false);
            }
        });
        // The login page needs JavaScript enabled to work.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void onConnectionTimeout() {
        logger.debug("scio login: connection timeout!");

        // The stalled load is stopped first, so its later callbacks do not compete with the retry
        // on the next server.
        webView.stopLoading();
        loadLoginPage();
    }

    /// Running on UI thread invoke Activity.finish()
    private void finishOnUiThread() {
		// Needed because the callers run on the OkHttp worker thread, and finish is posted to the
		// main thread.
		ScioLoginActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	private void setLoadingVisible(boolean visible) {
		// GONE also removes the view from layout, so nothing is left in its place while it is
		// hidden.
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private <T extends View> T findView(int id) {
		// The return type is inferred from the assignment target, so callers need no cast.
		return findViewById(id);
	}

	private String nextServerUrl() {
		// The index is read before it is incremented, so the first call returns entry 0. authUrls
		// must be non-empty, or this read throws.
		String url = ApiConfig.authUrls[serverIndex];
		logger.debug("SCiO Login: current server: " + url);

        CloudPrefs preferences = new CloudPrefs(this);
        // The index stored is the server now being used, not the next one.
        preferences.setServerIndex(serverIndex);

		serverIndex++;
		// The index wraps around, so the servers are tried in a cycle. For example, with three
		// URLs the index moves 0, 1, 2 and then back to 0.
		serverIndex %= ApiConfig.authUrls.length;

		return url;
	}

}
