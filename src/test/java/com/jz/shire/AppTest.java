package com.jz.shire;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import application.KShireApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Model;
import stubserver.StubServer;

import Utils.AutoLogin;
import Utils.PreferenceUtil;

import static org.junit.Assert.fail;

/** Runs the app under Robolectric against the stub server, which the JVM's proxy setting points every http:// request at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // the app's static state outlives one test: start each from a fresh install
        HttpUrl.sCookieStore = null;
        KShireApplication.activityList.clear();
        KShireApplication.setPasswordList.clear();
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main thread run (answers arrive from background threads) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The activity the given one started last, created and resumed. */
    protected Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every text shown on the screen, one after another. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    protected PreferenceUtil pref() {
        return PreferenceUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** A registered user on the server, optionally with a gallery (and the profile that comes with it). */
    protected Model.User user(String mobile, String password, String galleryName) {
        Model.User u = new Model.User();
        u.id = server.model.nextId();
        u.mobile = mobile;
        u.password = password;
        u.created_at = u.updated_at = "2024-01-01 08:00:00";
        if (galleryName != null) {
            u.gallery = new Model.Gallery();
            u.gallery.id = server.model.nextId();
            u.gallery.name = galleryName;
            u.gallery.created_at = u.created_at;
            u.children_name = galleryName + "的孩子";
            u.gender = "1";
            u.birthday = "2016-05-01";
            u.city = "上海市";
            u.address_id = "310000";
        }
        server.model.users.add(0, u);
        return u;
    }

    /** A work of the user with one stored picture, shown in the gallery or not, with an optional recording. */
    protected Model.Work work(Model.User u, String name, boolean shown, boolean withRecord) {
        Model.Work w = new Model.Work();
        w.id = server.model.nextId();
        w.user = u;
        w.name = name;
        w.description = name + "的故事";
        w.shown = shown;
        w.created_at = w.updated_at = "2024-03-0" + (1 + server.model.works.size() % 9) + " 10:00:00";
        Model.Picture p = new Model.Picture();
        p.full_path = "upload/seed";
        p.name = w.id + ".png";
        p.width = 400;
        p.height = 300;
        p.preload_color = "ff5b42";
        server.model.files.put(p.full_path + "/" + p.name, new byte[]{1, 2, 3});
        w.images.add(p);
        if (withRecord) {
            w.record = "upload/seed/" + w.id + ".3gp";
            server.model.files.put(w.record, "voice".getBytes());
        }
        server.model.works.add(0, w);
        return w;
    }

    /** Logs the user in as a restart does: saved credentials and the app's own AutoLogin. */
    protected void login(Model.User u) {
        pref().setMobile(u.mobile);
        pref().setPassword(u.password);
        AutoLogin.autoLogin(org.robolectric.RuntimeEnvironment.getApplication());
        waitUntil("login", () -> pref().getLoginStatus());
    }

    /** The file's length each time a player is given a source (Robolectric's player reads no file). */
    protected static List<Long> lengthsPlayed(File file) {
        List<Long> given = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            given.add(file.length());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return given;
    }

    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    protected static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
