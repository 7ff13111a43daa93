/*
 * Drives MainActivity under Robolectric: each test builds and resumes a fresh activity, flushes
 * the main looper, clicks views and checks visibility, WebView loads, started intents, dialogs and
 * the "purchases" preferences. The ad stub logs under the InterstitialAd tag when it shows an ad,
 * so a log entry under that tag is how the tests tell that an ad was shown. Tests write the
 * "remove_ad" boolean to choose the paid path.
 */
package tellalio.me.roguesoul2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Views of the home and game screens; assertShown checks each group as a whole, all visible or
     * all gone.
     */
    private static final int[] HOME = {R.id.playGame, R.id.imageGame, R.id.moreGamesWrapper, R.id.otherApplication};
    private static final int[] GAME = {R.id.backGame, R.id.webView, R.id.progressBar};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences purchases;

    @Before
    public void setUp() {
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Mode 0 is MODE_PRIVATE, and "purchases" is the same file name BillingManager uses.
        purchases = activity.getSharedPreferences("purchases", 0);
        // Runs tasks posted during startup, such as the stub's ad-load callback, before any test
        // looks at the screen or the logs.
        idle();
    }

    private void idle() {
        // idle() runs only tasks already due; delayed ones, like hiding the progress bar, need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // Hidden must be GONE, so a view left INVISIBLE fails both kinds of check.
            assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private boolean adShown() {
        return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
    }

    @Test
    public void startShowsHomeScreenFullscreenInLandscapeAndLoadsAd() {
        assertShown(true, HOME);
        assertShown(true, R.id.moreGameOne, R.id.homeWebsiteButton, R.id.homeDiscordButton,
                R.id.homeYoutubeButton, R.id.homeTiktokButton);
        assertShown(false, GAME);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // get(0) requires the ad-load message to be the first MainActivity log entry, so any
        // earlier entry under that tag breaks this test.
        assertEquals("Ad was loaded.", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }

    @Test
    public void playGameUnpaidShowsAdAndRunsGameInWebView() {
        click(R.id.playGame);

        assertTrue(adShown());
        assertFalse(purchases.contains("remove_ad"));
        assertShown(false, HOME);
        assertShown(true, GAME);
        assertEquals("https://games.example/embed/rogue-soul-2?emulator=ruffle", loadedUrl());

        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The shadow WebView only records URLs and never runs page callbacks, so page-finished is
        // fired by hand.
        client.onPageFinished(webView, loadedUrl());
        // 2999 ms then 1 ms more: the bar must still show just before 3000 ms after page finish
        // and be gone at 3000 ms, pinning the delay to three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertShown(true, R.id.progressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertShown(false, R.id.progressBar);

        // True means the client took the URL itself and loaded it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://games.example/level-2"));
        assertEquals("https://games.example/level-2", loadedUrl());
    }

    @Test
    public void playGamePaidShowsNoAdButRunsGame() {
        purchases.edit().putBoolean("remove_ad", true).commit();

        click(R.id.playGame);

        assertFalse(adShown());
        assertShown(true, GAME);
        assertEquals("https://games.example/embed/rogue-soul-2?emulator=ruffle", loadedUrl());
    }

    @Test
    public void moreGameOneShowsAdAndRunsOtherGame() {
        click(R.id.moreGameOne);

        assertTrue(adShown());
        assertShown(false, HOME);
        assertShown(true, GAME);
        assertEquals("https://games.example/embed/rogue-soul", loadedUrl());
    }

    @Test
    public void backGameLeavesOnlyAfterYes() {
        click(R.id.playGame);

        click(R.id.backGame);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("CONFIRM ACTION", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        // Pressing No must keep the game screen and its page loaded.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertShown(true, R.id.backGame, R.id.webView);
        assertEquals("https://games.example/embed/rogue-soul-2?emulator=ruffle", loadedUrl());

        click(R.id.backGame);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Leaving loads about:blank, so the game page no longer runs behind the home screen.
        assertEquals("about:blank", loadedUrl());
        assertShown(true, HOME);
        assertShown(false, R.id.backGame, R.id.webView);
    }

    @Test
    public void linkButtonsOpenTheirPages() {
        int[] buttons = {R.id.homeWebsiteButton, R.id.homeDiscordButton, R.id.homeYoutubeButton, R.id.homeTiktokButton};
        String[] urls = {"https://studio.example/", "https://discord.gg/EXAMPLE",
                "https://www.youtube.com/@examplestudio", "https://www.tiktok.com/@examplestudio"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }

    @Test
    public void stopForgetsStoredPurchaseStatus() {
        purchases.edit().putBoolean("remove_ad", true).commit();

        // Only pause and stop are driven, so one of those two callbacks must remove the stored
        // key.
        controller.pause().stop();

        assertFalse(purchases.contains("remove_ad"));
    }
}
