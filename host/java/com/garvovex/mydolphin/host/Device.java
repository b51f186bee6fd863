/*
 * The host's part of the program: what Android's system does for the app under Robolectric. It
 * starts the launcher, creates the services the app binds, keeps the activity stack (starting the
 * activities the app asks for and handing results back), lets time pass, and shows the screen.
 */
package com.garvovex.mydolphin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.model.BluetoothLeService;
import com.garvovex.mydolphin.model.StatusUpdaterService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.robot.Radio;

public class Device {

    private static class Frame {
        final ActivityController<? extends Activity> controller;
        final Frame caller;
        final int requestCode;

        Frame(ActivityController<? extends Activity> controller, Frame caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Frame> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** Intents for other apps (mail, browser, settings): shown once, then dropped. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    private android.widget.Toast lastToast;

    /** Creates the app's services, as the system does on bind, and launches MainActivity. */
    public Device start() {
        return start(true);
    }

    /** Starts with the phone's Bluetooth on or off. */
    public Device start(boolean bluetoothOn) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (Class<? extends Service> cls : new Class[]{BluetoothLeService.class, StatusUpdaterService.class}) {
            Intent intent = new Intent(app, cls);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            services.add(controller);
            Service service = controller.get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
        launch(new Intent(app, MainActivity.class), null, -1);
        route();
        return this;
    }

    /** Closes the app: its activities, then its services. */
    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).controller.get().isDestroyed()) {
                stack.get(i).controller.pause().stop().destroy();
            }
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private static final long ADVERTISING_INTERVAL = 500;
    /** How often the accelerometer reports to its listeners (SENSOR_DELAY_NORMAL). */
    private static final long SENSOR_INTERVAL = 200;
    private long clock = System.currentTimeMillis();
    /** What the accelerometer reads while the phone is held as it is: lying flat at first. */
    private float[] acceleration = {0, 0, SensorManager.GRAVITY_EARTH};

    /** Runs what the app posted for the time that passed since the last tick. */
    public void tick() {
        long now = System.currentTimeMillis();
        if (now / ADVERTISING_INTERVAL != clock / ADVERTISING_INTERVAL) {
            Radio.advertise();
        }
        if (now / SENSOR_INTERVAL != clock / SENSOR_INTERVAL) {
            sendAcceleration();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        route();
    }

    /** Moves the phone's clock on at once, running what the app posted for that time. */
    public void fastForward(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        route();
    }

    /** Lets the given time pass, running what the app posted and whatever its threads hand back. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(Math.max(0, Math.min(100, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tick();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass until the condition holds, or the time is up; returns the condition. */
    public boolean waitUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            waitFor(100);
        }
        return condition.getAsBoolean();
    }

    private void launch(Intent intent, Frame caller, int requestCode) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Frame frame = new Frame(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(frame);
        frame.controller.setup();
    }

    /** Starts the activities the app asked for and closes the ones that finished. */
    public void route() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            while (shadowOf(app).getNextStartedActivity() != null) {
                // already taken from the list above
            }
            Frame caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            for (ShadowActivity.IntentForResult s : started) {
                ComponentName component = s.intent.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    launch(s.intent, caller, s.requestCode);
                } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(s.intent.getAction())) {
                    // The user lets the app turn Bluetooth on.
                    outsideIntents.add(s.intent);
                    bluetooth(true);
                    shadowOf(caller.controller.get()).callOnActivityResult(s.requestCode, Activity.RESULT_OK, null);
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) {
                    // The user allows what the app asks for.
                    shadowOf(app).grantPermissions(s.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                } else {
                    outsideIntents.add(s.intent);
                }
                changed = true;
            }
            for (Object[] request : Tasks.FINISH_REQUESTS) {
                Tasks.FINISH_REQUESTS.remove(request);
                for (Frame frame : stack) {
                    if (frame.caller != null && frame.caller.controller.get() == request[0]
                            && frame.requestCode == (Integer) request[1]) {
                        frame.controller.get().finish();
                    }
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Frame frame = stack.get(i);
                Activity activity = frame.controller.get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (!activity.isDestroyed()) {
                        frame.controller.pause().stop().destroy();
                    }
                    // The windows it left open (its dialogs) go with it.
                    for (View window : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
                        if (window != activity.getWindow().getDecorView() && ownedBy(window.getContext(), activity)) {
                            WindowManagerGlobal.getInstance().removeView(window, true);
                        }
                    }
                    if (frame.caller != null && frame.requestCode >= 0 && stack.contains(frame.caller)) {
                        shadowOf(frame.caller.controller.get()).callOnActivityResult(frame.requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).controller.restart().resume();
                    }
                    changed = true;
                }
            }
        }
    }

    /** The topmost dialog showing over the current activity, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        List<View> windows = windows();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && windows.contains(dialog.getWindow().getDecorView())) {
                return dialog;
            }
        }
        return null;
    }

    /** The windows on screen, top first: the dialogs and popups over the current activity, then its own. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (top() == null) {
            return windows;
        }
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        View screen = top().getWindow().getDecorView();
        for (int i = all.size() - 1; i >= 0; i--) {
            View window = all.get(i);
            if (window != screen && window.isShown() && (i > all.indexOf(screen) || ownedBy(window.getContext(), top()))) {
                windows.add(window);
            }
        }
        windows.add(screen);
        return windows;
    }

    /** Whether a window's context is the activity's (a dialog it opened, for instance). */
    private static boolean ownedBy(Context context, Activity activity) {
        while (context instanceof ContextWrapper) {
            if (context == activity) {
                return true;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    /** The view with this id name (or this text), in the topmost window that has one. */
    public View find(String idName) {
        for (View window : windows()) {
            View view = find(window, idName);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private View find(View view, String idName) {
        if (view.isShown() && (idName.equals(idName(view))
                || view instanceof TextView && idName.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getId() <= 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Clicks the view with this id name or text, or the row at position of a list. */
    public boolean click(String idName, int position) {
        View view = find(idName);
        if (view == null) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        } else {
            // A touch reaches the nearest view that takes clicks, or the list row it lies in.
            while (!view.isClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int row = list.getPositionForView(view);
                    list.performItemClick(view, row, list.getItemIdAtPosition(row));
                    route();
                    return true;
                }
                view = (View) view.getParent();
            }
            view.performClick();
        }
        route();
        return true;
    }

    /** Puts text in a field, or a number in a number picker. */
    public boolean type(String idName, String text) {
        View view = find(idName);
        if (view instanceof NumberPicker) {
            ((NumberPicker) view).setValue(Integer.parseInt(text.trim()));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            return false;
        }
        return true;
    }

    /** Puts a finger on the middle of the view and moves it by fractions of half its size. */
    public boolean drag(String idName, float x, float y) {
        View view = find(idName);
        if (view == null) {
            return false;
        }
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx + x * cx, cy + y * cy, 0));
        return true;
    }

    /** Lifts the finger from the view. */
    public boolean release(String idName) {
        View view = find(idName);
        if (view == null) {
            return false;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        return true;
    }

    /** Holds the phone tilted: the accelerometer reads x and y (m/s²) from now on. */
    public void tilt(float x, float y) {
        acceleration = new float[]{x, y, SensorManager.GRAVITY_EARTH};
        sendAcceleration();
    }

    /** The accelerometer reports the held reading, as it keeps doing while it has listeners. */
    private void sendAcceleration() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (!shadowOf(sensors).getListeners().isEmpty()) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(acceleration.clone()).setTimestamp(System.nanoTime()).build());
        }
    }

    /**
     * Turns the phone's Bluetooth on or off as the system does: the adapter passes through its
     * turning state to the new one, with a broadcast for each, and going off drops every connection.
     */
    public void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == on) {
            return;
        }
        if (!on) {
            Radio.dropConnections();
        }
        int previous = adapter.getState();
        for (int state : on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            shadowOf(adapter).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            previous = state;
        }
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        route();
    }

    /** The current activity, its visible views with id names and texts, any dialog and toast. */
    public String show() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("== ").append(activity == null ? "(no activity)" : activity.getClass().getSimpleName()).append('\n');
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (i < windows.size() - 1) {
                out.append("-- over it\n");
            }
            describe(windows.get(i), out, "  ");
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Intent intent : outsideIntents) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            out.append("-- started: ").append(intent.getAction()).append(' ')
                    .append(intent.getData() == null ? "" : Uri.decode(intent.getData().toString()).replace('\n', ' ')).append('\n');
        }
        outsideIntents.clear();
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (id != null || !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (!text.isEmpty()) {
                out.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                out.append(image > 0 ? " [" + view.getResources().getResourceEntryName(image) + "]" : "");
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
