/*
 * Starts MainActivity under Robolectric in landscape and drives the jME game it hosts with real
 * touch and key events. onGame runs each read of game state on the game's own thread and waits for
 * the result. assertBecomes repeats such a read until it matches, because touches only take effect
 * when the game next updates. The tests press and lift the on-screen buttons and check the HUD
 * text and the front wheel's engine force and steering. They also check the chase camera's turn
 * and the exit dialog's No and Yes paths.
 */
package com.talrevel.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.bulletphysics.dynamics.vehicle.WheelInfo;
import com.jme3.app.SimpleApplication;
import com.jme3.bullet.control.VehicleControl;
import com.jme3.font.BitmapText;
import com.jme3.input.ChaseCamera;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity as the device starts it (a 470x320 landscape screen), touched through real MotionEvents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {

    /**
     * HEIGHT flips the bottom-up y of the tests into Android's top-down y. The harness flips it
     * back with the view's height, so the game sees the intended y when those heights match.
     */
    private static final int WIDTH = 470, HEIGHT = 320;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SimpleApplication app;
    private WheelInfo frontWheel;

    @Before
    public void startActivity() throws Exception {
        // setup() runs create, start and resume, so the game is already started when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (SimpleApplication) activity.getJmeApplication();
        // Running the lookup as a queued task waits for the game's update loop, so the scene
        // holding HummerBody exists by then. Wheel 0's WheelInfo is kept and read live in later
        // checks.
        frontWheel = onGame(() -> app.getRootNode().getChild("HummerBody").getControl(VehicleControl.class)
                .getWheel(0).getWheelInfo());
    }

    @After
    public void destroy() {
        // Destroying the activity stops the game, so no game thread carries over into the next
        // test.
        controller.pause().stop().destroy();
    }

    private <T> T onGame(Callable<T> task) throws Exception {
        // The 30-second limit makes a hung game thread fail the test with a TimeoutException
        // instead of blocking it.
        return app.enqueue(task).get(30, TimeUnit.SECONDS);
    }

    /** Touches are handed to the game's thread, so the state is polled until it has changed. */
    private void assertBecomes(Object expected, Callable<Object> actual) throws Exception {
        // After 10 seconds the loop ends, and the last value read is what the assertion reports.
        long end = System.currentTimeMillis() + 10000;
        Object value = onGame(actual);
        while (!expected.equals(value) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            value = onGame(actual);
        }
        assertEquals(expected, value);
    }

    /** Touches at x and y measured up from the bottom of the screen, as Main's buttons are placed. */
    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0. For example, touch(ACTION_DOWN, WIDTH -
        // 40, 30) lands at Android point (430, 290).
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, HEIGHT - y, 0));
    }

    private Object hudText() {
        // Takes the first BitmapText on the GUI node. get() throws if there is none.
        return ((BitmapText) app.getGuiNode().getChildren().stream()
                .filter(child -> child instanceof BitmapText).findFirst().get()).getText();
    }

    private Object steering() {
        // Rounding to three decimals lets assertBecomes compare with equals, so 0.39998f becomes
        // 0.4f. It also turns -0f into 0f, which Float.equals would otherwise tell apart.
        return Math.round(frontWheel.steering * 1000) / 1000f;
    }

    @Test
    public void startsMainInLandscapeAndLoadsTheScene() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(app instanceof mygame.Main);
        assertEquals(WIDTH, app.getContext().getSettings().getWidth());
        assertEquals("Battle car", onGame(this::hudText));
    }

    @Test
    public void pedalsBAndAAccelerateAndReverseUntilLiftedOnTheRightHalf() throws Exception {
        // The lower part of C lies above A, so it doesn't reverse: B then gives its whole step.
        touch(MotionEvent.ACTION_DOWN, WIDTH - 120, 70);
        // This is a second touch while the first is still held.
        touch(MotionEvent.ACTION_DOWN, WIDTH - 40, 30);
        assertBecomes("forward", this::hudText);
        assertEquals(1100f, onGame(() -> frontWheel.engineForce), 0f);
        touch(MotionEvent.ACTION_UP, WIDTH - 40, 30);
        // The HUD clears to ten spaces instead of empty text.
        assertBecomes("          ", this::hudText);
        assertEquals(0f, onGame(() -> frontWheel.engineForce), 0f);

        touch(MotionEvent.ACTION_DOWN, WIDTH - 120, 30);
        assertBecomes("backward", this::hudText);
        assertEquals(-1100f, onGame(() -> frontWheel.engineForce), 0f);
        // A lift on the left half keeps A held, so B then adds its step to A's.
        touch(MotionEvent.ACTION_UP, 100, 200);
        touch(MotionEvent.ACTION_DOWN, WIDTH - 40, 30);
        assertBecomes("forward", this::hudText);
        // A's -1100 and B's +1100 add up to 0, though the HUD still says forward.
        assertEquals(0f, onGame(() -> frontWheel.engineForce), 0f);
        touch(MotionEvent.ACTION_UP, WIDTH - 40, 30);
        assertBecomes("          ", this::hudText);
        assertEquals(0f, onGame(() -> frontWheel.engineForce), 0f);
    }

    @Test
    public void arrowsSteerSlideSwapsAndUpClears() throws Exception {
        // Above the Right arrow is no button, so only Left steers.
        touch(MotionEvent.ACTION_DOWN, 120, 70);
        touch(MotionEvent.ACTION_DOWN, 40, 30);
        assertBecomes(0.4f, this::steering);
        // The lift lands far from both arrows, yet steering must still return to 0.
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertBecomes(0f, this::steering);

        touch(MotionEvent.ACTION_DOWN, 120, 30);
        assertBecomes(-0.4f, this::steering);
        // Sliding from Right onto Left without lifting swaps the steer from -0.4 to +0.4.
        touch(MotionEvent.ACTION_MOVE, 40, 30);
        assertBecomes(0.4f, this::steering);
        touch(MotionEvent.ACTION_UP, 40, 30);
        assertBecomes(0f, this::steering);
    }

    @Test
    public void dragTurnsTheChaseCameraInvertedAsMainActivitySays() throws Exception {
        ChaseCamera chaseCam = app.getRootNode().getChild("HummerBody").getControl(ChaseCamera.class);
        float before = onGame(chaseCam::getVerticalRotation);
        touch(MotionEvent.ACTION_DOWN, 200, 100);
        // In bottom-up coordinates this is a drag of 100 pixels upward, so dy is +100 before
        // inversion.
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        // mouseEventsInvertY turns an upward drag into a downward turn of the camera.
        assertBecomes(true, () -> chaseCam.getVerticalRotation() < before - 0.05f);
    }

    @Test
    public void backAsksToExitAndYesStopsTheGame() throws Exception {
        // A back key press and release on the activity shows the exit dialog read below.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getTitle());
        assertEquals("Press Yes", shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(onGame(() -> app.getContext().isCreated()));

        // Calling onBackPressed directly opens a second dialog, which getLatestAlertDialog then
        // returns.
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Yes stops the game from the UI thread, while its context winds down on the game's
        // thread. The loop waits up to 10 seconds for that.
        long end = System.currentTimeMillis() + 10000;
        while (app.getContext().isCreated() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(app.getContext().isCreated());
    }
}
