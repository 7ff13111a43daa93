/*
 * Runs the game launcher screen: the play buttons swap the home views for a full-screen WebView
 * that loads an embedded game, and the back button returns to the home views after a confirmation
 * dialog. Each play tap asks BillingManager for the purchase status and shows the interstitial ad
 * only when the product is not purchased and an ad has loaded. The ad is loaded once in onCreate
 * and shared with the click handlers through mInterstitialAd. The four social buttons hand their
 * links to other apps through openWebLink.
 */
package tellalio.me.roguesoul2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MainActivity extends AppCompatActivity {

    //  PRIVATE OBJECTS
    private InterstitialAd mInterstitialAd;
    private static final String TAG = "MainActivity";
    /**
     * Static and public, so it is reachable without an activity reference; onCreate reassigns it
     * each time the activity is created.
     */
    public static WebView webView;
    /**
     * Product id handed to BillingManager; its purchase status decides whether the play handlers
     * show an ad.
     */
    private String productId = "remove_ad";
    private BillingManager billingManager;

    //  CREATE FUNCTION
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BILLER MANAGEMENT
        billingManager = new BillingManager(this, productId);

        //  ASSIGN UI ELEMENTS
        final Button playGame = findViewById(R.id.playGame);
        final ImageView imageGame = findViewById(R.id.imageGame);
        final Button backGame = findViewById(R.id.backGame);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        final View moreGamesWrapper = findViewById(R.id.moreGamesWrapper);
        final View moreGameOne = findViewById(R.id.moreGameOne);
        final View otherApplication = findViewById(R.id.otherApplication);
        final View homeWebsiteButton = findViewById(R.id.homeWebsiteButton);
        final View homeDiscordButton = findViewById(R.id.homeDiscordButton);
        final View homeYoutubeButton = findViewById(R.id.homeYoutubeButton);
        final View homeTiktokButton = findViewById(R.id.homeTiktokButton);

        // SETUP THE WEB VIEW
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The bar is hidden 3000 ms after onPageFinished rather than at once, on the main
                // thread. Each onPageFinished call posts its own delayed hide.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.i("tag", "This'll run 3 seconds later");
                    progressBar.setVisibility(View.GONE);
                }, 3000);

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep every navigation inside the web view
                view.loadUrl(url);
                return true;
            }
        });

        // FORCE LANDSCAPE
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // HIDE THE STATUS BAR
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without an immersive flag, the navigation bar comes back on the next touch.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // LOAD THE INTERSTITIAL AD
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading runs asynchronously; until one of the callbacks below fires, mInterstitialAd
        // stays null.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.d(TAG, "Ad was loaded.");
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d(TAG, loadAdError.toString());
                mInterstitialAd = null;
            }
        });

        //  PLAY THE GAME
        playGame.setOnClickListener(view -> {

            // MANAGE PURCHASE
            // Check the product status
            billingManager.checkPurchaseStatusOnlineIfNecessary(new BillingManager.PurchaseStatusCallback() {
                @Override
                public void onPurchaseStatusChecked(boolean purchased) {
                    // A purchased product skips the ad entirely; otherwise the ad shows only if
                    // loading already succeeded.
                    if (!purchased) {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(MainActivity.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }
                }
            });

            // Hides the same four home views that the back dialog's YES handler shows again, and
            // shows the back button and WebView it hides, so the two states mirror each other.
            progressBar.setVisibility(View.VISIBLE);

            playGame.setVisibility(View.GONE);
            imageGame.setVisibility(View.GONE);
            moreGamesWrapper.setVisibility(View.GONE);
            otherApplication.setVisibility(View.GONE);
            backGame.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);

            // LOAD THE GAME
            webView.loadUrl("https://games.example/embed/rogue-soul-2?emulator=ruffle");
        });

        // Same flow as playGame (purchase check, ad, UI swap), differing only in the game URL that
        // is loaded.
        moreGameOne.setOnClickListener(view -> {
            // MANAGE PURCHASE
            // Check the product status
            billingManager.checkPurchaseStatusOnlineIfNecessary(new BillingManager.PurchaseStatusCallback() {
                @Override
                public void onPurchaseStatusChecked(boolean purchased) {
                    if (!purchased) {

                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(MainActivity.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }

                        Log.d(TAG, "Product has been purchased.");
                    }
                }
            });

            progressBar.setVisibility(View.VISIBLE);

            playGame.setVisibility(View.GONE);
            imageGame.setVisibility(View.GONE);
            moreGamesWrapper.setVisibility(View.GONE);
            otherApplication.setVisibility(View.GONE);
            backGame.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);

            // LOAD THE GAME
            webView.loadUrl("https://games.example/embed/rogue-soul");

        });

        // BACK
        backGame.setOnClickListener(view -> {

            // SHOW THE EXIT CONFIRMATION
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Cancelable, so tapping outside or pressing back dismisses the dialog without leaving
            // the game.
            alertDialog.setCancelable(true);
            alertDialog.setTitle("CONFIRM ACTION");
            alertDialog.setMessage("Are you sure you want to exit this game?");
            alertDialog.setPositiveButton(
                    "YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Replacing the page with about:blank unloads the game, so it stops
                            // running while the WebView is hidden.
                            webView.loadUrl("about:blank");

                            playGame.setVisibility(View.VISIBLE);
                            imageGame.setVisibility(View.VISIBLE);
                            moreGamesWrapper.setVisibility(View.VISIBLE);
                            otherApplication.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);
                            backGame.setVisibility(View.GONE);
                        }
                    });

            // The empty listener still gives a NO button; tapping it only dismisses the dialog.
            alertDialog.setNegativeButton("NO", (dialog, which) -> {
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        });

        // Buttons
        homeWebsiteButton.setOnClickListener(view -> openWebLink("https://studio.example/"));
        homeDiscordButton.setOnClickListener(view -> openWebLink("https://discord.gg/EXAMPLE"));
        homeYoutubeButton.setOnClickListener(view -> openWebLink("https://www.youtube.com/@examplestudio"));
        homeTiktokButton.setOnClickListener(view -> openWebLink("https://www.tiktok.com/@examplestudio"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop also makes this call, so finishing the activity calls it twice: once from onStop,
        // then once here.
        billingManager.removePurchaseToPreferences();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Runs each time the activity leaves the screen, not only when it finishes.
        billingManager.removePurchaseToPreferences();
    }

    /**
     * Builds an ACTION_VIEW intent so the system picks an app for the URL. startActivity throws
     * ActivityNotFoundException if no installed app can handle it.
     */
    private void openWebLink(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }
}
