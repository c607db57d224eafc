package at.ac.valvorix.diabcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.os.IBinder;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import app.bradatec.sync.task.ServiceListTask;
import app.device.profile.BradatecService;
import at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.application.version.VersionChecker;
import at.ac.valvorix.commons.gui.policy.ConfirmPolicyActivity;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;
import standin.backend.Backend;
import standin.cloud.CloudServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric, its host, the way a user does: the application from the manifest
 * (GenericApp), then the launcher activity or the one named by -Dstart.activity. Prints what the
 * screen shows and writes a PNG of it under target/.
 *
 * <pre>mvn test -Dtest=StartApp [-Dstart.activity=at.ac.valvorix.diabcare.gui.WeightActivity]
 *     [-Dstart.action=android.intent.action.VIEW] [-Dstart.data=content://...] [-Dstart.extra.NAME=VALUE]</pre>
 * An extra whose value is a number is put as an int, else as a string.
 * The back-end stand-in runs beside it on 127.0.0.1, the app's service-list setting points at it,
 * and it knows one patient device (-Dstart.device, -Dstart.pin; 4711 and 1234 by default) to
 * activate. The cloud stand-in (Withings, Fitbit, Polar, OneTouch Reveal, the store page) runs
 * beside it, the back end handing out its client data; the store page shows the installed version
 * or -Dstart.store.version.
 * An activity that finishes in onCreate goes no further, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Takes what the main screen starts first, the policy screen and the version check, off the host's lists. */
    public static void takeStartChecks() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent policy = app.peekNextStartedActivity();
        if (policy != null && ConfirmPolicyActivity.class.getName().equals(policy.getComponent().getClassName())) {
            app.getNextStartedActivity();
        }
        Intent check = app.peekNextStartedService();
        if (check != null && VersionChecker.ACTION_CHECK_UPDATE.equals(check.getAction())) {
            app.getNextStartedService();
        }
    }

    /**
     * The host's part: a device's clock shows the real time (Robolectric's starts in 1970), the
     * media player of a device plays the app's sounds, the sync manager knows the app's sync adapters.
     */
    public static void prepareHost() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // the sync manager knows the sync adapters the manifest declares
        android.content.Context app = RuntimeEnvironment.getApplication();
        List<SyncAdapterType> types = new ArrayList<>();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
            for (ServiceInfo service : info.services) {
                if (service.metaData != null && service.metaData.containsKey("android.content.SyncAdapter")) {
                    XmlResourceParser xml = app.getResources().getXml(service.metaData.getInt("android.content.SyncAdapter"));
                    while (xml.next() != XmlResourceParser.START_TAG) {
                        // skip to <sync-adapter>
                    }
                    String ns = "http://schemas.android.com/apk/res/android";
                    types.add(new SyncAdapterType(xml.getAttributeValue(ns, "contentAuthority"),
                            xml.getAttributeValue(ns, "accountType"), xml.getAttributeBooleanValue(ns, "userVisible", true),
                            xml.getAttributeBooleanValue(ns, "supportsUploading", true)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
    }

    /**
     * Starts the back-end stand-in with one care service and points the app's service-list
     * setting (the mbrace URI) at it.
     */
    public static Backend startBackend() throws Exception {
        Backend backend = new Backend();
        backend.addService("standin", "standin", "Stand-in care service");
        android.content.Context app = RuntimeEnvironment.getApplication();
        ApplicationConfigPreferences.getAppPreferences(app).edit()
                .putString(app.getString(R.string.mbrace_uri_key), backend.url()).commit();
        return backend;
    }

    /** Loads the service list from the back end and selects the service, as the service selector does. */
    public static void selectService(String name) throws Exception {
        new ServiceListTask(null).execute().get();
        ContentValues selected = new ContentValues();
        selected.put("selected", true);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath(name).build(),
                selected, null, null);
    }

    /** The back end with the device registered, selected in the app and activated there. */
    public static Backend startActivated(String deviceId, String pin) throws Exception {
        Backend backend = startBackend();
        backend.addPatient(deviceId, pin);
        selectService("standin");
        activate(deviceId, pin);
        return backend;
    }

    /**
     * Activates the device on the back end through the app's remote authenticator service
     * (ACTIVATE, then GET_CREDENTIALS), as the login screen and the pending-activation dialog do.
     */
    public static void activate(String deviceId, String pin) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String service = "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.";
        Intent activate = new Intent(app, BradatecRemoteAuthenticatorService.class).setAction(service + "ACTIVATE")
                .putExtra(service + "AUTH.NAME", deviceId).putExtra(service + "AUTH.PIN", pin)
                .putExtra(service + "AUTH.URI", BradatecService.loadSelected().getServiceUri().toString());
        Robolectric.buildIntentService(BradatecRemoteAuthenticatorService.class, activate).create().startCommand(0, 1);
        await(() -> AccountUtils.getAccountStatus(app) == AccountUtils.AccountStatus.ACTIVATION_PENDING);
        Intent credentials = new Intent(app, BradatecRemoteAuthenticatorService.class).setAction(service + "GET_CREDENTIALS");
        Robolectric.buildIntentService(BradatecRemoteAuthenticatorService.class, credentials).create().startCommand(0, 1);
        await(() -> AccountUtils.getAccountStatus(app) == AccountUtils.AccountStatus.ACTIVATED);
    }

    /**
     * The host's part: the sync manager binds the app's sync service and runs one sync of the
     * authority for the app's account; returns the sync result the adapter reports.
     */
    public static SyncResult runSync(Class<? extends android.app.Service> syncService, String authority) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // each test is a new process: an adapter kept in the service's static field by an earlier one is gone
        AbstractThreadedSyncAdapter kept = ReflectionHelpers.getStaticField(syncService, "syncAdapter");
        if (kept != null && kept.getContext().getApplicationContext() != app) {
            ReflectionHelpers.setStaticField(syncService, "syncAdapter", null);
        }
        IBinder binder = Robolectric.buildService(syncService).create().get().onBind(new Intent("android.content.SyncAdapter"));
        CompletableFuture<SyncResult> done = new CompletableFuture<>();
        // the sync manager calls as the system
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.complete(result);
            }
        }, authority, AccountUtils.getAccount(app), new Bundle());
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        await(done::isDone);
        return done.get();
    }

    /** The host's part: runs the main looper while the app's background work goes on, until done (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        Backend backend = startBackend();
        backend.addPatient(System.getProperty("start.device", "4711"), System.getProperty("start.pin", "1234"));
        System.out.println("=== back end at " + backend.url());
        CloudServices cloud = new CloudServices();
        for (String service : new String[] {"withings", "fitbit", "polar", "otr"}) {
            backend.addOAuth(null, service, cloud.client(service));
        }
        String app = RuntimeEnvironment.getApplication().getPackageName();
        cloud.setStoreVersion(app, System.getProperty("start.store.version",
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(app, 0).versionName));
        System.out.println("=== cloud services and store page behind the proxy at " + System.getProperty("https.proxyPort"));
        String name = System.getProperty("start.activity", "at.ac.valvorix.diabcare.gui.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.extra.")) {
                String value = System.getProperty(key);
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key.substring(12), Integer.parseInt(value));
                } else {
                    intent.putExtra(key.substring(12), value);
                }
            }
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        if (activity.isFinishing()) {
            System.out.println("=== " + name + " finished");
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name);
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("=== it starts " + next.getComponent().getClassName() + " on top");
        }
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        write(root, png);
        System.out.println("=== screen written to " + png);
        backend.stop();
        cloud.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void write(View root, File png) throws IOException {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

