/*
 * Drives MainActivity under Robolectric, checking screen images, the vibration pattern, dialogs,
 * menu items, volume keys and lifecycle steps. Before each test, start builds the activity and
 * accepts the disclaimer, so tests begin with power off and both levels at zero. Helpers click
 * views, read which drawable resource an ImageView was built from, send key presses, and compare
 * the shadow vibrator's pattern against the expected tables. Exit paths run under a temporary
 * SecurityManager that turns System.exit into an exception, and allowExit removes it after every
 * test.
 */
package com.braterio.sensualmassager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.security.Permission;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected on-time in milliseconds for length levels 0 to 9; level 0 is the longest entry,
     * 600000 ms, and is what a fresh power-on uses.
     */
    private static final long[] LENGTH_TIMES = {600000, 125, 250, 500, 750, 1000, 1500, 2000, 3000, 4000};
    /**
     * Expected delay in milliseconds before each pulse for gap levels 0 to 9; level 0 means no
     * pause.
     */
    private static final long[] GAP_TIMES = {0, 125, 250, 375, 500, 750, 1000, 1250, 1500, 2000};
    /**
     * Expected length image for each level, indexed like LENGTH_TIMES.
     */
    private static final int[] HEARTS = {R.drawable.heartblue0, R.drawable.heartblue1, R.drawable.heartblue2,
            R.drawable.heartblue3, R.drawable.heartblue4, R.drawable.heartblue5, R.drawable.heartblue6,
            R.drawable.heartblue7, R.drawable.heartblue8, R.drawable.heartblue9};
    /**
     * Expected gap image for each level, indexed like GAP_TIMES.
     */
    private static final int[] GAPS = {R.drawable.gap145, R.drawable.gap1451, R.drawable.gap1452,
            R.drawable.gap1453, R.drawable.gap1454, R.drawable.gap1455, R.drawable.gap1456,
            R.drawable.gap1457, R.drawable.gap1458, R.drawable.gap1459};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowVibrator vibrator;

    /** Starts the app as the launcher does and answers the disclaimer with Accept. */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The shadow belongs to this first activity's vibrator; after a recreate, the new
        // activity's vibrator has to be read again.
        vibrator = shadowOf(activity.vibrator);
        // Accepting here means every test starts after the disclaimer is gone; tests that inspect
        // the disclaimer build a second activity.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @After
    public void allowExit() {
        // Runs even when a test fails, so no later test or the JVM's own shutdown is blocked by
        // the exit-trapping manager.
        System.setSecurityManager(null);
    }

    private AlertDialog dialog() {
        // Returns the most recently shown dialog, so after a menu item opens one, that dialog is
        // what the assertions see; the cast fails if it is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void answer(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs the messages the click queued, such as the dialog's
        // dismissal, before any assertion reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int image(int id) {
        ImageView view = activity.findViewById(id);
        // Gives the resource id the drawable was loaded from, so images compare directly against
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Presses and releases a key; tells whether the press was consumed. */
    private boolean key(int keyCode) {
        // Only the down event's result is returned; the up event is still sent so the activity
        // sees a complete press.
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return consumed;
    }

    private void assertPattern(long gapTime, long lengthTime) {
        assertTrue(vibrator.isVibrating());
        // The pattern is {delay, on time}, and repeat index 0 loops it from the start; for
        // example, gap level 1 with length level 0 gives {125, 600000}.
        assertArrayEquals(new long[]{gapTime, lengthTime}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
    }

    /** Runs an exit path with System.exit kept from ending the test JVM; checks that it ended the app. */
    private void assertExits(Runnable exitPath) {
        // With checkExit throwing, a System.exit call inside the app surfaces here as a
        // SecurityException carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // The empty override lets every other permission check pass, so only exiting is
            // intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            exitPath.run();
            // Reached only when the exit path returns normally, meaning System.exit was never
            // called.
            fail("the app did not end its process");
        } catch (SecurityException expected) {
            // Requires status 0; any other exit status fails here.
            assertEquals("exit 0", expected.getMessage());
        }
        // The app must also have called finish before exiting.
        assertTrue(activity.isFinishing());
    }

    private void assertIdle() {
        // The power-off screen shows plain heartblue rather than heartblue0, and blue arrows on
        // both sides.
        assertEquals(R.drawable.poweroff, image(R.id.powerbutton));
        assertEquals(R.drawable.arrowleftblue100, image(R.id.lengthdecreasebutton));
        assertEquals(R.drawable.heartblue, image(R.id.lengthbutton));
        assertEquals(R.drawable.arrowrightblue100, image(R.id.lengthincreasebutton));
        assertEquals(R.drawable.arrowleftblue100, image(R.id.gapdecreasebutton));
        assertEquals(R.drawable.gap145, image(R.id.gapbutton));
        assertEquals(R.drawable.arrowrightblue100, image(R.id.gapincreasebutton));
    }

    // One test for each job.

    @Test
    public void startShowsIdleScreenAndDisclaimerThatAcceptDismisses() {
        // A fresh activity whose disclaimer has not been answered, unlike the one prepared by
        // start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog disclaimer = dialog();
        assertTrue(disclaimer.isShowing());
        assertEquals("Disclaimer", shadowOf(disclaimer).getTitle());
        assertEquals(activity.getString(R.string.disclaimer_text), shadowOf(disclaimer).getMessage());
        assertIdle();
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(actionBar.isShown());
        // Five items, matching the about, check, disclaimer, stop and exit ids used below.
        assertEquals(5, actionBar.getMenu().size());

        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(disclaimer.isShowing());
        // Accepting records disclaimerflag as 1.
        assertEquals(1, activity.disclaimerflag);
    }

    @Test
    public void disclaimerExitEndsTheApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button is the disclaimer's exit choice.
        assertExits(() -> answer(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void powerOnLoopsPatternAndPowerOffStopsIt() {
        click(R.id.powerbutton);
        assertEquals(R.drawable.poweron, image(R.id.powerbutton));
        assertEquals(R.drawable.heartblue0, image(R.id.lengthbutton));
        // Power-on with both levels at zero gives no delay and the 600000 ms pulse.
        assertPattern(0, 600000);

        click(R.id.powerbutton);
        assertFalse(vibrator.isVibrating());
        assertIdle();
    }

    @Test
    public void lengthButtonsStepTheLength() {
        click(R.id.powerbutton);
        click(R.id.lengthincreasebutton);
        assertEquals(R.drawable.heartblue1, image(R.id.lengthbutton));
        // Inside the range, both arrows turn green.
        assertEquals(R.drawable.arrowleftgreen100, image(R.id.lengthdecreasebutton));
        assertEquals(R.drawable.arrowrightgreen100, image(R.id.lengthincreasebutton));
        assertPattern(0, 125);

        click(R.id.lengthdecreasebutton);
        assertEquals(R.drawable.heartblue0, image(R.id.lengthbutton));
        assertPattern(0, 600000);
    }

    @Test
    public void gapButtonsStepTheGap() {
        click(R.id.powerbutton);
        click(R.id.gapincreasebutton);
        assertEquals(R.drawable.gap1451, image(R.id.gapbutton));
        assertEquals(R.drawable.arrowleftgreen100, image(R.id.gapdecreasebutton));
        assertEquals(R.drawable.arrowrightgreen100, image(R.id.gapincreasebutton));
        assertPattern(125, 600000);

        click(R.id.gapdecreasebutton);
        assertEquals(R.drawable.gap145, image(R.id.gapbutton));
        assertPattern(0, 600000);
    }

    @Test
    public void volumeKeysStepTheLengthAndAreConsumed() {
        click(R.id.powerbutton);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(R.drawable.heartblue1, image(R.id.lengthbutton));
        assertEquals(R.drawable.arrowleftgreen100, image(R.id.lengthdecreasebutton));
        assertPattern(0, 125);

        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(R.drawable.heartblue0, image(R.id.lengthbutton));
        // Back at level 0, the decrease arrow turns red, since no lower level exists.
        assertEquals(R.drawable.arrowleftred100, image(R.id.lengthdecreasebutton));
        assertPattern(0, 600000);
    }

    @Test
    public void menuAboutThanks() {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals("Thanking you", shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.alert_text), shadowOf(dialog()).getMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void menuCheckReportsTheVibrator() {
        shadowOf(activity).clickMenuItem(R.id.menu_check);
        assertEquals("Device Check", shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.has_vibrator), shadowOf(dialog()).getMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuDisclaimerAcceptsAndExits() {
        shadowOf(activity).clickMenuItem(R.id.menu_disclaimer);
        assertEquals("Disclaimer", shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_disclaimer);
        // Declining on a second viewing still ends the app, even after an earlier accept.
        assertExits(() -> answer(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void menuStopPowersOff() {
        click(R.id.powerbutton);
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertFalse(vibrator.isVibrating());
        assertIdle();
        assertFalse(activity.isFinishing());

        // A rotation recreates the screen; Stop on the new one leaves no pattern running.
        click(R.id.powerbutton);
        // recreate destroys and rebuilds the activity, as a rotation does, so the field now points
        // at the new instance.
        activity = controller.recreate().get();
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        // Power was on before the rotation; the new activity's vibrator must be idle after Stop.
        assertFalse(shadowOf(activity.vibrator).isVibrating());
    }

    @Test
    public void menuExitStopsAndEndsTheApp() {
        click(R.id.powerbutton);
        assertExits(() -> shadowOf(activity).clickMenuItem(R.id.menu_exit));
        // Exit stops the pattern and restores the idle screen before ending the process.
        assertFalse(vibrator.isVibrating());
        assertIdle();
    }

    @Test
    public void aboutButtonShowsItsDialog() {
        ArrayList<View> about = new ArrayList<>();
        // The About view is found by its text; get(0) throws if no such view exists.
        activity.getWindow().getDecorView().findViewsWithText(about, "About", View.FIND_VIEWS_WITH_TEXT);
        about.get(0).performClick();
        assertEquals("Title", shadowOf(dialog()).getTitle());
        assertEquals("Message", shadowOf(dialog()).getMessage());
    }

    @Test
    public void layoutHoldsTheAdBanner() {
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // isShown requires the view and all its ancestors to be visible.
        assertTrue(activity.findViewById(R.id.adView).isShown());
    }

    @Test
    public void resumeRestartsARunningPattern() {
        click(R.id.powerbutton);
        click(R.id.gapincreasebutton);
        controller.pause();
        // Cancelling while paused stands for the system stopping vibration; resume must restart
        // from the kept levels.
        activity.vibrator.cancel();
        controller.resume();
        assertPattern(125, 600000);
    }

    // The rules the jobs rest on.

    /** Powers on and presses an increase button ten times: each level's image and time, then red at 9. */
    private void assertLevelsUpToNine(int increase, int shown, int[] images, long[] times, int timeIndex) {
        click(R.id.powerbutton);
        // The tenth press tries to go past 9, and Math.min keeps the expected level at 9, so image
        // and time must not change; for example, length press 3 expects heartblue3 and 500 ms.
        for (int press = 1; press <= 10; press++) {
            click(increase);
            int level = Math.min(press, 9);
            assertEquals(images[level], image(shown));
            assertTrue(vibrator.isVibrating());
            // timeIndex 1 selects the on time for length, and 0 selects the delay for gap.
            assertEquals(times[level], vibrator.getPattern()[timeIndex]);
        }
        // After the tenth press, the increase arrow is red at the top level.
        assertEquals(R.drawable.arrowrightred100, image(increase));
    }

    @Test
    public void lengthLevelsFollowTheTableAndStopRedAtNine() {
        assertLevelsUpToNine(R.id.lengthincreasebutton, R.id.lengthbutton, HEARTS, LENGTH_TIMES, 1);
    }

    @Test
    public void gapLevelsFollowTheTableAndStopRedAtNine() {
        assertLevelsUpToNine(R.id.gapincreasebutton, R.id.gapbutton, GAPS, GAP_TIMES, 0);
    }

    @Test
    public void decreaseAtZeroStaysAndTurnsRed() {
        click(R.id.powerbutton);
        click(R.id.lengthdecreasebutton);
        click(R.id.gapdecreasebutton);
        assertEquals(R.drawable.heartblue0, image(R.id.lengthbutton));
        assertEquals(R.drawable.arrowleftred100, image(R.id.lengthdecreasebutton));
        assertEquals(R.drawable.gap145, image(R.id.gapbutton));
        assertEquals(R.drawable.arrowleftred100, image(R.id.gapdecreasebutton));
        assertPattern(0, 600000);
    }

    @Test
    public void buttonsAndKeysDoNothingWhileOff() {
        click(R.id.lengthincreasebutton);
        click(R.id.gapincreasebutton);
        // Volume keys are consumed even while off, yet change nothing.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        click(R.id.lengthdecreasebutton);
        click(R.id.gapdecreasebutton);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(vibrator.isVibrating());
        assertIdle();

        click(R.id.powerbutton);
        // Levels did not move while off, so power-on still gives the defaults.
        assertPattern(0, 600000);
    }

    @Test
    public void powerOffKeepsTheLevelsForTheNextPowerOn() {
        click(R.id.powerbutton);
        click(R.id.lengthincreasebutton);
        click(R.id.lengthincreasebutton);
        click(R.id.gapincreasebutton);
        click(R.id.powerbutton);
        click(R.id.powerbutton);
        assertEquals(R.drawable.heartblue2, image(R.id.lengthbutton));
        assertEquals(R.drawable.gap1451, image(R.id.gapbutton));
        // Two length steps give 250 ms, and one gap step gives 125 ms; both survive the off and on
        // cycle.
        assertPattern(125, 250);
    }

    @Test
    public void resumeWhileIdleStartsNothing() {
        // With power off, pausing and resuming must not start a pattern.
        controller.pause().resume();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void otherKeysGoToTheDefaultHandling() {
        click(R.id.powerbutton);
        // An unhandled key is not consumed, while Back is consumed and finishes the activity with
        // the pattern still running.
        assertFalse(key(KeyEvent.KEYCODE_A));
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertPattern(0, 600000);
    }

    @Test
    public void menuCheckWithoutVibratorEndsTheApp() {
        // Without a vibrator, the check dialog reports its absence, and confirming it ends the
        // app.
        vibrator.setHasVibrator(false);
        shadowOf(activity).clickMenuItem(R.id.menu_check);
        assertEquals(activity.getString(R.string.hasnt_vibrator), shadowOf(dialog()).getMessage());
        assertExits(() -> answer(AlertDialog.BUTTON_POSITIVE));
    }
}
