/*
 * Checks App's launch bookkeeping in the default shared preferences. Every process start adds one
 * to launchCount, an existing firstLaunch is kept, and ratePrompt stays set until "rated" is
 * stored. The manifest's App has already run once before the test begins; a second App is then
 * attached to the same base context and created by hand to act as the next start.
 */
package com.obvaro.smartmicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Launch bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void eachStartCountsKeepsFirstLaunchAndPromptsUntilRated() {
        App app = (App) RuntimeEnvironment.getApplication(); // started from the manifest
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, prefs.getLong("launchCount", 0));
        assertTrue(prefs.getLong("firstLaunch", 0) > 0);
        assertTrue(app.ratePrompt);

        prefs.edit().putLong("firstLaunch", 42).putBoolean("rated", true).commit();
        App next = new App(); // the next process start
        // attach is not public, so reflection calls it; it gives the new App the first one's
        // context, and with it the same preferences.
        ReflectionHelpers.callInstanceMethod(next, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();

        assertEquals(2, prefs.getLong("launchCount", 0));
        assertEquals(42, prefs.getLong("firstLaunch", 0));
        assertFalse(next.ratePrompt);
    }
}
