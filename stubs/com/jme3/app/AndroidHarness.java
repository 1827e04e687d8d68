/*
 * Stand-in for jME's Android backend (jme3-android is not served), written from MainActivity's and
 * Main's calls only. There is no GL renderer here: the application class named by appClass runs on
 * jME's headless context, NullContext, and the EGL fields are held for the renderer that isn't here.
 * The touches of the harness's view reach the game through that context's TouchInput.
 */
package com.jme3.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.TouchInput;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.NullContext;
import com.jme3.system.android.AndroidConfigChooser;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class AndroidHarness extends Activity {

    protected String appClass;
    /**
     * This stub never reads these EGL fields, while jME's Android harness uses them to pick the GL
     * surface config.
     */
    protected AndroidConfigChooser.ConfigType eglConfigType;
    protected boolean eglConfigVerboseLogging;
    protected String exitDialogTitle;
    protected String exitDialogMessage;
    protected int screenOrientation;
    protected boolean mouseEventsInvertX;
    protected boolean mouseEventsInvertY;
    protected LegacyApplication app;
    private AndroidTouchInput touchInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(screenOrientation);
        View view = new View(this);
        view.setOnTouchListener(this::onTouch);
        setContentView(view);
        try {
            app = (LegacyApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + appClass, e);
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        AppSettings settings = new AppSettings(true);
        settings.setResolution(screen.widthPixels, screen.heightPixels);
        // The app runs on a headless NullContext, so nothing is drawn, unlike jME's Android
        // backend, which renders through OpenGL ES.
        settings.setCustomRenderer(HarnessContext.class);
        app.setSettings(settings);
        app.start(JmeContext.Type.Display);
        touchInput = ((HarnessContext) app.getContext()).touchInput;
        touchInput.invertX = mouseEventsInvertX;
        touchInput.invertY = mouseEventsInvertY;
    }

    public LegacyApplication getJmeApplication() {
        return app;
    }

    private boolean onTouch(View view, MotionEvent motion) {
        TouchEvent.Type type;
        switch (motion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                type = TouchEvent.Type.DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                type = TouchEvent.Type.MOVE;
                break;
            case MotionEvent.ACTION_UP:
                type = TouchEvent.Type.UP;
                break;
            default:
                // Pointer-down and pointer-up actions are dropped here, so a second finger is not
                // reported as jME's Android input reports it.
                return false;
        }
        // jME measures y up from the bottom of the screen.
        touchInput.add(type, motion.getX(), view.getHeight() - motion.getY());
        return true;
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(exitDialogTitle)
                .setMessage(exitDialogMessage)
                .setPositiveButton("Yes", (dialog, which) -> {
                    app.stop();
                    finish();
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        app.stop();
        super.onDestroy();
    }

    /** The headless context that hands the harness's touches to the application. */
    public static class HarnessContext extends NullContext {
        private final AndroidTouchInput touchInput = new AndroidTouchInput();

        @Override
        public TouchInput getTouchInput() {
            return touchInput;
        }
    }

    /** Queues the view's touches and hands them to the input manager on the game's thread. */
    private static class AndroidTouchInput implements TouchInput {
        private final Queue<Consumer<RawInputListener>> events = new ConcurrentLinkedQueue<>();
        private RawInputListener listener;
        private volatile boolean simulateMouse;
        private boolean simulateKeyboard, initialized, invertX, invertY;
        private float lastX, lastY;

        void add(TouchEvent.Type type, float x, float y) {
            if (type == TouchEvent.Type.DOWN) {
                lastX = x;
                lastY = y;
            }
            float dx = x - lastX, dy = y - lastY;
            TouchEvent touch = new TouchEvent(type, x, y, dx, dy);
            events.add(input -> input.onTouchEvent(touch));
            if (simulateMouse) {
                MouseMotionEvent motion = new MouseMotionEvent((int) x, (int) y,
                        (int) (invertX ? -dx : dx), (int) (invertY ? -dy : dy), 0, 0);
                MouseButtonEvent button = new MouseButtonEvent(MouseInput.BUTTON_LEFT,
                        type == TouchEvent.Type.DOWN, (int) x, (int) y);
                events.add(type == TouchEvent.Type.MOVE
                        ? input -> input.onMouseMotionEvent(motion)
                        : input -> input.onMouseButtonEvent(button));
            }
            lastX = x;
            lastY = y;
        }

        @Override
        public void initialize() {
            initialized = true;
        }

        @Override
        public void update() {
            for (Consumer<RawInputListener> event; (event = events.poll()) != null; ) {
                event.accept(listener);
            }
        }

        @Override
        public void destroy() {
            initialized = false;
        }

        @Override
        public boolean isInitialized() {
            return initialized;
        }

        @Override
        public void setInputListener(RawInputListener listener) {
            this.listener = listener;
        }

        @Override
        public long getInputTimeNanos() {
            return System.nanoTime();
        }

        @Override
        public void setSimulateMouse(boolean simulate) {
            simulateMouse = simulate;
        }

        @Override
        public boolean isSimulateMouse() {
            return simulateMouse;
        }

        @Override
        public void setSimulateKeyboard(boolean simulate) {
            simulateKeyboard = simulate;
        }

        @Override
        public boolean isSimulateKeyboard() {
            return simulateKeyboard;
        }

        /**
         * The empty body ignores the option here, and every touch is queued as it comes.
         */
        @Override
        public void setOmitHistoricEvents(boolean omit) {
        }
    }
}
