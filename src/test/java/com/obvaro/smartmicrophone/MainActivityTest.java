/*
 * Exercises MainActivity's non-audio behaviour. Control settings are restored from the default
 * shared preferences on create and written back on teardown, and the options menu shows the rate
 * item according to App.ratePrompt. A two-step rating dialog leads to the store, its web page or a
 * feedback mail chooser, and consent and banner loading run through the ad stubs. Each test builds
 * a fresh activity, and dialog, menu and intent results are read from Robolectric's shadows.
 */
package com.obvaro.smartmicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main screen, settings kept, options menu, rate dialog, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    SharedPreferences prefs;

    @Before
    public void setUp() {
        App.consentGiven = false; // statics outlive each test's App
        // nonPersonalizedAds starts true so that the first banner request carries the
        // non-personalised extra checked in the consent test.
        App.nonPersonalizedAds = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<MainActivity> launch() {
        // setup runs create, start and resume and makes the activity visible, so the first resume,
        // with its consent and ad loading, has already happened.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensMainScreenWithSavedSettings() {
        // Only some keys are saved; eq1 and eq5 are left out and must come up at their default of
        // 50.
        prefs.edit().putInt("input", 2).putInt("output", 0).putInt("volume", 70).putInt("eq3", 80).commit();
        // Proves that the manifest names MainActivity as the launcher entry before the screen
        // itself is checked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        MainActivity activity = launch().get();

        assertFalse(activity.playToggle.isChecked());
        assertNotNull(activity.levelBar);
        assertNotNull(activity.adView);
        assertEquals(3, activity.inputSpinner.getCount());
        assertEquals(3, activity.outputSpinner.getCount());
        assertEquals(2, activity.inputSpinner.getSelectedItemPosition());
        assertEquals(0, activity.outputSpinner.getSelectedItemPosition());
        assertEquals(70, activity.volumeBar.getProgress());
        assertEquals(50, activity.eq1Bar.getProgress());
        assertEquals(80, activity.eq3Bar.getProgress());
        assertEquals(50, activity.eq5Bar.getProgress());
    }

    @Test
    public void destroyStoresControlsAndNextScreenShowsThem() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.inputSpinner.setSelection(1);
        activity.outputSpinner.setSelection(2);
        activity.volumeBar.setProgress(30);
        activity.eq2Bar.setProgress(10);
        activity.eq4Bar.setProgress(90);
        // The teardown writes the controls to the preferences, which are checked directly here and
        // then through a new activity that reads them back.
        controller.pause().stop().destroy();

        assertEquals(1, prefs.getInt("input", -1));
        assertEquals(90, prefs.getInt("eq4", -1));
        MainActivity next = launch().get();
        assertEquals(1, next.inputSpinner.getSelectedItemPosition());
        assertEquals(2, next.outputSpinner.getSelectedItemPosition());
        assertEquals(30, next.volumeBar.getProgress());
        assertEquals(10, next.eq2Bar.getProgress());
        assertEquals(90, next.eq4Bar.getProgress());
    }

    @Test
    public void menuOffersRatingUntilRatedAndPrivacyOpensTheBrowser() {
        MainActivity activity = launch().get();
        RoboMenu menu = new RoboMenu(activity);
        // A fresh RoboMenu is used each time, because whether the rate item appears is decided
        // when the menu is created.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.rateApp));
        assertNotNull(menu.findItem(R.id.viewPrivacy));

        activity.app.ratePrompt = false; // as App sets it once "rated" is stored
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.rateApp));

        // getNextStartedActivity reads the ACTION_VIEW intent the shadow recorded instead of
        // starting a browser.
        shadowOf(activity).clickMenuItem(R.id.viewPrivacy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.app-maker.example/privacy", started.getDataString());
    }

    static void click(int button) {
        // Clicks a button of the newest dialog, then runs the main looper so the click's result,
        // such as a second dialog or a started activity, exists before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    MainActivity openRateDialog() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.rateApp);
        return activity;
    }

    @Test
    public void rateYesThenYesStoresRatedAndOpensTheStore() {
        MainActivity activity = openRateDialog();
        // The first yes leads to a second dialog; yes there stores rated and opens the store's
        // market URI for this package.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(prefs.getBoolean("rated", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.obvaro.smartmicrophone", started.getDataString());
    }

    @Test
    public void rateOpensTheStoreWebPageWhenNoAppTakesTheMarketUri() {
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.obvaro.smartmicrophone");
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Only the web URI gets a resolver, a fake browser, so the
        // market URI fails and the store's web page is opened instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Browser"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        MainActivity activity = openRateDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateLaterAndNoThenNoDoNothingNoThenYesOffersFeedbackMail() {
        MainActivity activity = openRateDialog();
        // Later closes without storing anything, and no then no also ends quietly.
        click(AlertDialog.BUTTON_NEUTRAL);
        openRateDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(prefs.contains("rated"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = openRateDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        // No then yes leads to a chooser that wraps a SENDTO mail intent for feedback, and it
        // still stores no rated flag.
        click(AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app-maker.example", mail.getDataString());
        assertFalse(prefs.contains("rated"));
    }

    @Test
    public void firstResumeAsksConsentThenLaterResumesLoadTheBannerAndDestroyEndsIt() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // The first resume, run by setup, gave consent through the consent stub and loaded a
        // banner whose request carries the npa extra under AdMobAdapter.
        assertTrue(App.consentGiven);
        assertNotNull(activity.adView.request.networkExtras.get(AdMobAdapter.class).getString("npa"));

        App.nonPersonalizedAds = false;
        // A later resume loads a new request; with nonPersonalizedAds false it has no network
        // extras at all.
        controller.pause().resume();
        assertTrue(activity.adView.request.networkExtras.isEmpty());

        controller.pause().stop().destroy();
        // Destroying the activity reaches the banner's destroy, which the stub records in its
        // destroyed flag.
        assertTrue(activity.adView.destroyed);
    }
}
