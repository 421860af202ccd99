/*
 * Starts the app as its host would, with Robolectric standing in for Android: starts the stand-in
 * taxi server, opens the launcher activity (or a named one) through the app's own Application,
 * types and clicks as asked, follows the activities that the app starts and the results that they
 * return, prints the texts shown and writes a screenshot. Not a test: main() runs it.
 *
 * Arguments (key=value): activity=CLASS (default: the launcher), data=URI, extra.NAME=VALUE,
 * type.VIEW_ID=TEXT (@sms: the password the server last sent; the stars of a rating bar) and click=VIEW_ID,VIEW_ID (typed and clicked in their order, on the screen on top
 * or in the dialog shown over it; VIEW_ID:N clicks row N of a list, VIEW_ID@N the N-th view with
 * that id; android's ids as button1 too; VIEW_ID:N on a spinner selects item N; ITEM_ID taps an item
 * of the popup or options menu shown, home the action bar's Up), back (a step: the top screen's Back),
 * tap=VIEW_ID@X,Y (a step: touches the view at X,Y, as a finger would),
 * location=LAT,LON (the phone's location providers have that fix: enabled, their last known location
 * and their updates; a step too), server=off (the central host does not answer; server=on, a step,
 * makes it answer again),
 * open=CLASS (a step too: opens that activity on top, with the extra.NAME=VALUE that follow it; a
 * number is put as an int, true/false as a boolean), push=fcm or push=gcm (a step too: hands a
 * message with the extra.NAME=VALUE fields that follow it to MyFcmService or MyGcmListenerService,
 * as FCM or GCM would, and prints the notifications posted),
 * permissions=deny (the answer to the permission request; granted by default),
 * account=PHONE:PASSWORD (stored before the start), out=FILE.png, seconds=N (how long the app is
 * left to work after each step and at the end; 8 by default).
 */
package com.torvaren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torvaren.app.client.fcm.MyFcmService;
import com.torvaren.app.client.service.MyGcmListenerService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The arguments, handed from main() through the system property "launch" into the sandbox. */
    private final Map<String, String> args = new LinkedHashMap<>();
    /** The type.*, click=, open= and push= arguments (with their extras), in their order. */
    private final List<String[]> steps = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    /** The fix of location=, and the location listeners that have had it. */
    private double[] location;
    private final java.util.Set<String> fed = new java.util.HashSet<>();

    @Test
    public void launch() throws Exception {
        for (String pair : System.getProperty("launch", "").trim().split("\\s+(?=[\\w.@]+=|back(\\s|$))")) {
            String[] kv = pair.split("=", 2);
            if (pair.equals("back"))
                steps.add(kv);
            else if (kv.length == 2 && (kv[0].startsWith("type.") || kv[0].matches("click|open|push|tap|location|server")
                    || kv[0].startsWith("extra.") && steps.stream().anyMatch(step -> step[0].equals("open") || step[0].equals("push"))))
                steps.add(kv);
            else if (kv.length == 2)
                args.put(kv[0], kv[1]);
        }
        TaxiServer server = new TaxiServer(0);
        System.setProperty("rto.central.host", server.getHost());
        // The leading location= and server= steps hold before the start.
        int first = 0;
        for (; first < steps.size() && steps.get(first)[0].matches("location|server"); first++)
            setting(steps.get(first), server);
        RutaxiOnlineApplication app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
        String account = args.get("account");
        if (account != null)
            app.saveAuthInfo(null, account.split(":")[0], account.split(":")[1]);

        Intent intent = args.containsKey("activity")
                ? new Intent().setClassName(app, args.get("activity"))
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (args.containsKey("data"))
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(args.get("data")));
        for (Map.Entry<String, String> arg : args.entrySet())
            if (arg.getKey().startsWith("extra."))
                intent.putExtra(arg.getKey().substring(6), arg.getValue());
        start(intent, -1);
        settle(false);

        for (int i = first; i < steps.size(); i++) {
            String[] step = steps.get(i);
            if (step[0].matches("location|server")) {
                setting(step, server);
                settle(false);
            } else if (step[0].equals("back")) {
                System.out.println("back");
                top().onBackPressed();
                settle(false);
            } else if (step[0].equals("tap")) {
                // VIEW_ID@X,Y: a finger's touch at X,Y of the view, held as briefly as a tap is.
                String[] at = step[1].substring(step[1].lastIndexOf('@') + 1).split(",");
                View view = findWaiting(step[1].substring(0, step[1].lastIndexOf('@')));
                System.out.println("tap " + step[1] + " (the view is " + view.getWidth() + "x" + view.getHeight() + ")");
                long down = android.os.SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
                settle(false);
            } else if (step[0].equals("open")) {
                settle(true); // the app first finishes what it is doing (the start flow)
                Intent open = new Intent().setClassName(app, step[1].contains(".") ? step[1] : "com.torvaren.app.client.activity." + step[1]);
                for (int j = i + 1; j < steps.size() && steps.get(j)[0].startsWith("extra."); j++) {
                    String name = steps.get(j)[0].substring(6), value = steps.get(j)[1];
                    if (value.matches("-?\\d{1,9}"))
                        open.putExtra(name, Integer.parseInt(value));
                    else if (value.equals("true") || value.equals("false"))
                        open.putExtra(name, Boolean.parseBoolean(value));
                    else
                        open.putExtra(name, value);
                }
                start(open, -1);
                settle(false);
            } else if (step[0].equals("push")) {
                settle(false);
                RemoteMessage.Builder fcm = new RemoteMessage.Builder("launch@fcm.googleapis.com");
                Bundle gcm = new Bundle();
                for (int j = i + 1; j < steps.size() && steps.get(j)[0].startsWith("extra."); j++) {
                    fcm.addData(steps.get(j)[0].substring(6), steps.get(j)[1]);
                    gcm.putString(steps.get(j)[0].substring(6), steps.get(j)[1]);
                }
                if (step[1].equals("gcm"))
                    Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("launch", gcm);
                else
                    Robolectric.buildService(MyFcmService.class).create().get().onMessageReceived(fcm.build());
                for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
                    System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                            + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                            + opens.getComponent().getShortClassName() + " " + opens.getExtras());
                }
            } else if (step[0].startsWith("type.")) {
                // "@sms": the password that the stand-in server last sent by SMS or call.
                String text = step[1].equals("@sms") ? new ArrayList<>(server.sentPasswords.values()).get(server.sentPasswords.size() - 1) : step[1];
                View field = findWaiting(step[0].substring(5));
                if (field instanceof android.widget.RatingBar)
                    ((android.widget.RatingBar) field).setRating(Float.parseFloat(text));
                else
                    ((EditText) field).setText(text);
            } else if (step[0].equals("click"))
                for (String id : step[1].split(",")) {
                    System.out.println("click " + id);
                    if (clickMenuItem(id)) {
                        settle(false);
                        continue;
                    }
                    View view = findWaiting(id.split(":")[0]);
                    if (!view.isEnabled())
                        System.out.println("  " + id + " is disabled: the tap does nothing");
                    else if (id.contains(":")) {
                        int row = Integer.parseInt(id.split(":")[1]);
                        // The rows may still be on their way from the server.
                        for (int wait = 0; ((android.widget.AdapterView<?>) view).getCount() <= row && wait < 5; wait++)
                            settle(false);
                        if (view instanceof android.widget.Spinner)
                            ((android.widget.Spinner) view).setSelection(row); // as a user's pick from its list
                        else
                            shadowOf((android.widget.AdapterView<?>) view).performItemClick(row);
                    }
                    else
                        view.performClick();
                    settle(false);
                }
        }

        settle(true);
        Activity top = top();
        System.out.println("== " + top.getClass().getSimpleName() + (top.getTitle() != null ? " \"" + top.getTitle() + "\"" : "")
                + (top.isFinishing() ? " (finished, result " + shadowOf(top).getResultCode() + ")" : ""));
        printTexts(top.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        screenshot(top, dialog != null && dialog.isShowing() ? dialog : null, args.getOrDefault("out", "target/screenshot.png"));
        server.stop();
    }

    /** Taps ITEM_ID in the popup menu shown, or in the top screen's options menu (home: its Up). */
    private boolean clickMenuItem(String idName) {
        Activity top = top();
        int id = idName.equals("home") ? android.R.id.home : top.getResources().getIdentifier(idName, "id", top.getPackageName());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (id != 0 && popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
            popup.getMenu().performIdentifierAction(id, 0);
            popup.dismiss();
            return true;
        }
        Menu options = shadowOf(top).getOptionsMenu();
        if (id != android.R.id.home && (id == 0 || top.findViewById(id) != null || options == null || options.findItem(id) == null))
            return false;
        shadowOf(top).clickMenuItem(id);
        return true;
    }

    /** location=LAT,LON: the fix that the location providers give; server=off or on: the central host. */
    private void setting(String[] step, TaxiServer server) throws IOException {
        System.out.println(step[0] + " " + step[1]);
        if (step[0].equals("server")) {
            String host = server.getHost();
            if (step[1].equals("off"))
                try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    host = "127.0.0.1:" + closed.getLocalPort(); // a port that nothing answers once closed
                }
            System.setProperty("rto.central.host", host);
            return;
        }
        location = new double[] {Double.parseDouble(step[1].split(",")[0]), Double.parseDouble(step[1].split(",")[1])};
        fed.clear();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, fix(provider));
        }
        feedLocation();
    }

    private Location fix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(location[0]);
        fix.setLongitude(location[1]);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Hands the fix to each location listener that has asked for updates since it was last fed. */
    private void feedLocation() {
        if (location == null)
            return;
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (fed.addAll(shadowOf(manager).getLocationUpdateListeners(provider).stream()
                    .map(listener -> provider + System.identityHashCode(listener)).collect(java.util.stream.Collectors.toList()))) {
                System.out.println("location fix to the " + provider + " provider's listeners");
                shadowOf(manager).simulateLocation(fix(provider));
            }
    }

    private int finishing() {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing())
                return i;
        return -1;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The view, once the app has come to show it (it may still be starting a screen). */
    private View findWaiting(String idName) throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args.getOrDefault("seconds", "8"));
        while (true)
            try {
                return find(idName);
            } catch (IllegalArgumentException notYet) {
                if (System.currentTimeMillis() > end)
                    throw notYet;
                settle(false);
            }
    }

    private View find(String idName) {
        Activity top = top();
        if (idName.contains("@")) {
            // VIEW_ID@N: the N-th view with that id on the screen, counted from 0.
            List<View> found = new ArrayList<>();
            collect(top.getWindow().getDecorView(), top.getResources().getIdentifier(idName.split("@")[0], "id", top.getPackageName()), found);
            int n = Integer.parseInt(idName.split("@")[1]);
            if (n < found.size())
                return found.get(n);
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0)
            id = top.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = id == 0 ? null : dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog.findViewById(id) : top.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        return view;
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start " + cls.getSimpleName());
        // The screen below is paused while another one is on top, as on a device.
        if (!stack.isEmpty() && !top().isFinishing())
            stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
    }

    /**
     * Lets the app work for a while as the host would: runs its queued service work, the main
     * looper and its timers, starts the activities that it asks for and hands finished ones'
     * results back to the activity that started them.
     */
    private void settle(boolean toTheEnd) throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args.getOrDefault("seconds", "8"));
        int quiet = 0;
        while (System.currentTimeMillis() < end && (toTheEnd || quiet < 15)) {
            boolean busy = JobHost.runAll() > 0;
            feedLocation();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Activity top = top();
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                // The user's answer: all granted, unless the arguments say permissions=deny.
                answered = asked;
                boolean grant = !"deny".equals(args.get("permissions"));
                int[] results = new int[asked.requestedPermissions.length];
                if (grant)
                    shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
                else
                    java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                busy = true;
            }
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                    // The new screen answers in the place of the one that started it.
                    start(next.intent, requestCodes.get(stack.size() - 1));
                    requestCodes.set(stack.size() - 2, -1);
                } else
                    start(next.intent, next.requestCode);
                busy = true;
            } else if (next != null && !next.intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
                System.out.println("intent to another app: " + next.intent.getAction() + " " + next.intent.getData());
            } else if (finishing() >= 0 && stack.size() > 1) {
                // The finished screen nearest the top (a screen below the top may finish too).
                int at = finishing();
                Activity done = stack.get(at).get();
                int code = requestCodes.remove(at);
                int resultCode = shadowOf(done).getResultCode();
                Intent data = shadowOf(done).getResultIntent();
                if (at == stack.size() - 1)
                    stack.remove(at).pause().stop().destroy();
                else
                    stack.remove(at).stop().destroy();
                System.out.println("finish " + done.getClass().getSimpleName() + " result " + resultCode);
                // Handed to the screen that asked, by its request code: equal intents don't mix.
                if (code >= 0 && at > 0)
                    ReflectionHelpers.callInstanceMethod(Activity.class, stack.get(at - 1).get(), "onActivityResult", ClassParameter.from(int.class, code),
                            ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
                if (at == stack.size() && !top().isFinishing())
                    stack.get(stack.size() - 1).resume();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? idName(view) : "";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + ": " + shown
                        + (text.getText().length() == 0 ? " (hint)" : "") + (text.getError() != null ? " (error: " + text.getError() + ")" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Draws the window and, where one is shown, the dialog at its gravity over it. */
    private static void screenshot(Activity activity, Dialog dialog, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            View panel = dialog.getWindow().getDecorView();
            panel.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
            int gravity = dialog.getWindow().getAttributes().gravity;
            float top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0
                    : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - panel.getMeasuredHeight()
                    : (height - panel.getMeasuredHeight()) / 2f;
            canvas.save();
            canvas.translate((width - panel.getMeasuredWidth()) / 2f, top);
            panel.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }

    public static void main(String[] argv) {
        System.setProperty("launch", String.join(" ", argv));
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
