/*
 * Plays Android's part for the app under Robolectric, and no more: it opens each activity the app
 * starts (answering the system's own screens as a person would: device-admin activation accepted,
 * runtime permissions granted), creates and starts each service the app starts and destroys each
 * one that stops itself (ActivityManager lists those running), hands results back to the activity
 * that asked, sends the system's broadcasts, lets the main looper run, and keeps the device's main
 * log buffer that the logcat stand-in (stubs/bin/logcat) reads. It also plays the person in the
 * plainest form (type, press, answer a dialog, pick a tab or a menu item), and reads back what the
 * front screen shows.
 */
package com.veltatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AndroidHost {

    /** An open activity with the one that started it for a result, if any. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity starter;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Activity starter, Intent request) {
            this.controller = controller;
            this.starter = starter;
            this.request = request;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> systemScreens = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    private final Map<Activity, Object> answeredPermissions = new HashMap<>();

    /**
     * The device's main log buffer, as the system keeps it: each line the app logs (as ShadowLog
     * prints it, L/tag: message) stamped with the time in milliseconds. The logcat stand-in reads
     * it from this path, relative to the working directory (the project's root).
     */
    public static final File LOG_BUFFER = new File("target/logcat/main");
    private static OutputStream logBuffer;

    public AndroidHost() {
        keepLogBuffer();
    }

    /**
     * Once a JVM (a boot): starts the buffer with what ShadowLog recorded so far, then has
     * ShadowLog write each new record to it as well as where it printed before (if anywhere).
     */
    private static synchronized void keepLogBuffer() {
        if (logBuffer != null) {
            return;
        }
        try {
            LOG_BUFFER.getParentFile().mkdirs();
            logBuffer = new FileOutputStream(LOG_BUFFER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final PrintStream buffer = new PrintStream(new OutputStream() {
            private boolean lineStart = true;

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
                ByteArrayOutputStream stamped = new ByteArrayOutputStream();
                for (int i = offset; i < offset + length; i++) {
                    if (lineStart) {
                        stamped.writeBytes((System.currentTimeMillis() + " ").getBytes());
                    }
                    stamped.write(bytes[i]);
                    lineStart = bytes[i] == '\n';
                }
                logBuffer.write(stamped.toByteArray());
            }
        }, true);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            buffer.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
            if (item.throwable != null) {
                item.throwable.printStackTrace(buffer);
            }
        }
        final PrintStream shown = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                buffer.write(bytes, offset, length);
                if (shown != null) {
                    shown.write(bytes, offset, length);
                }
            }
        }, true);
    }

    /** Launches the MAIN/LAUNCHER activity of the manifest and runs until the app waits. */
    public Activity launch() {
        startDevice();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        open(main, null);
        pump();
        return front();
    }

    /** Installs another app's activity on the device, answering the action in the category. */
    public static void installActivity(ComponentName activity, String action, String category)
            throws PackageManager.NameNotFoundException {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Brings the device up without opening a screen: its certificate store, shared storage, network and camera. */
    public void startDevice() {
        DeviceCertificates.install();
        // the device's shared storage is mounted, as on a device that has booted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // its first OS update path (/storage/sdcard0) is that shared storage
        FlavorHelper.OS_UPDATE_PATHS[0] = Environment.getExternalStorageDirectory().getPath();
        // the device's network: Robolectric's Wi-Fi has no DHCP lease until one is given
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // the device's battery, which the system announces in a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // the device has a camera
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Sends a broadcast as the system does (to the receivers of the manifest and those registered), then pumps. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        pump();
    }

    public Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** The intents of other apps' services (the device's own, such as its system update) that the app started. */
    public List<Intent> otherServices() {
        return otherServices;
    }

    /** The intents of system screens (not the app's own) that the app opened. */
    public List<Intent> systemScreens() {
        return systemScreens;
    }

    /** The last system screen the app opened with this action, or null. */
    public Intent lastSystemScreen(String action) {
        Intent last = null;
        for (Intent intent : systemScreens) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Does what the system would for everything the app asked of it, until it asks nothing. */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!stopServices() && !startServices() && !startActivities() && !answerPermissions() && !closeFinished()) {
                return;
            }
        }
    }

    /** Lets the app's threads and the main looper run for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            sleep(50);
        } while (System.currentTimeMillis() < end);
        pump();
    }

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            if (!app.getPackageName().equals(component.getPackageName())) {
                otherServices.add(intent);
                continue; // another app's service (bound to a binder a test plays)
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(component.getClassName()), intent).create();
                services.put(component.getClassName(), controller);
                listRunningServices();
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        return any;
    }

    private boolean stopServices() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey());
                listRunningServices();
                entry.getValue().destroy();
                return true;
            }
        }
        return false;
    }

    /** What ActivityManager.getRunningServices reports: the services started and not stopped. */
    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> controller : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, controller.get().getClass());
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean startActivities() {
        Activity front = front();
        // Robolectric's instrumentation keeps each started activity in two lists: take from both.
        // With no screen open, an activity started from a receiver or a service is taken the same way.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        shadowOf(app).getNextStartedActivity();
        Intent intent = started.intent;
        boolean forResult = started.requestCode >= 0;
        // The record does not say who asked: in a tab activity, it is the tab shown.
        Activity requester = front instanceof ActivityGroup && ((ActivityGroup) front).getCurrentActivity() != null
                ? ((ActivityGroup) front).getCurrentActivity() : front;
        if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
            ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            shadowOf(dpm).setActiveAdmin(admin);
            if (forResult) {
                shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null);
            }
            return true;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                intent.setClassName(app, info.activityInfo.name);
                component = intent.getComponent();
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            systemScreens.add(intent);
            return true;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && front != null) {
            // the app's launch intent while its task is open brings that task to the front: no new screen
            return true;
        }
        open(intent, forResult ? requester : null);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity starter) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity previous = front();
            if (previous != null && !previous.isFinishing()) {
                screens.get(screens.size() - 1).controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            screens.add(new Screen(controller, starter, intent));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean answerPermissions() {
        boolean any = false;
        for (Screen screen : new ArrayList<>(screens)) {
            Activity activity = screen.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || answeredPermissions.get(activity) == request) {
                continue;
            }
            answeredPermissions.put(activity, request);
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            any = true;
        }
        return any;
    }

    private boolean closeFinished() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasFront = i == screens.size() - 1;
            screens.remove(i);
            if (wasFront) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            if (screen.starter != null && !screen.starter.isFinishing()) {
                shadowOf(screen.starter).receiveResult(screen.request,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasFront && !screens.isEmpty()) {
                screens.get(screens.size() - 1).controller.restart().resume();
            }
            return true;
        }
        return false;
    }

    // ---- the person ----

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        View view = front().findViewById(id);
        if (view == null && front() instanceof ActivityGroup) {
            // a tab's activity has a window of its own, which the tab activity's lookup skips
            view = ((ActivityGroup) front()).getCurrentActivity().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + front().getClass().getSimpleName());
        }
        return view;
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        pump();
    }

    public void press(String idName) {
        view(idName).performClick();
        pump();
    }

    /** Taps the shown tab whose label is the given text. */
    public void tab(String label) {
        TabWidget tabs = ((TabHost) view("tabhost")).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View indicator = tabs.getChildTabViewAt(i);
            TextView title = indicator.findViewById(android.R.id.title);
            if (indicator.getVisibility() == View.VISIBLE && title != null && label.contentEquals(title.getText())) {
                indicator.performClick();
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("no tab " + label + " shown");
    }

    /** Opens the front screen's options menu, as the menu key does, and picks the item with the given title. */
    public void menu(String title) {
        Activity front = front();
        Menu menu = new RoboMenu(front);
        front.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        front.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                front.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Presses a button of the open dialog: positive, negative or neutral. */
    public void answerDialog(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int which = "negative".equals(button) ? AlertDialog.BUTTON_NEGATIVE
                : "neutral".equals(button) ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
        ((AlertDialog) dialog).getButton(which).performClick();
        pump();
    }

    /** Lets the app run until the front screen shows the text (as texts() gives it), at most maxMillis. */
    public boolean waitFor(String text, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!texts().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(100);
        }
        return true;
    }

    /** Applies one command-line step: type:ID=TEXT, press:ID, dialog:BUTTON, tab:LABEL, menu:TITLE, wait:SECONDS. */
    public void step(String step) {
        String kind = step.substring(0, step.indexOf(':'));
        String arg = step.substring(step.indexOf(':') + 1);
        switch (kind) {
            case "type":
                type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                break;
            case "press":
                press(arg);
                break;
            case "dialog":
                answerDialog(arg);
                break;
            case "tab":
                tab(arg);
                break;
            case "menu":
                menu(arg);
                break;
            case "wait":
                run((long) (Double.parseDouble(arg) * 1000));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        run(300);
    }

    // ---- what the screen shows ----

    /** The texts of the front screen's visible views, then of an open dialog and the last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(front().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String name = view.getId() > 0 ? resourceName(view.getId()) : view.getClass().getSimpleName();
            texts.add(name + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private String resourceName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    /** Draws the front screen into a PNG file. */
    public void screenshot(String path) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
