/*
 * Robolectric tests that drive the account screens against a stub server model. Each test puts
 * users into server.model, starts activities, types into fields and taps buttons. It then waits
 * for toasts, preference values or server state. The tests rely on inherited helpers such as user,
 * login, start, next, pref, toast, waitUntil and idleFor. This class adds small helpers to type,
 * tap, confirm dialogs and check which activity was started next. Covered are splash auto-login,
 * registration, login and logout, password reset and change, push and cache settings, and the
 * static about pages.
 */
package com.jz.shire;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import activity.mine.AboutShireActivity;
import activity.mine.ForgetPassActivity;
import activity.mine.ForgetSetPassActivity;
import activity.mine.IntroducActivity;
import activity.mine.LoginActivity;
import activity.mine.ModifyPasswordActivity;
import activity.mine.PrivacyActivity;
import activity.mine.RegistActivity;
import activity.mine.RuleActivity;
import activity.mine.SetActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Auto-login, account screens, settings and about pages. */
public class AccountTest extends AppTest {
    /**
     * One number reused so the saved mobile, the server user and the typed field all match.
     */
    private static final String PHONE = "13800000001";

    /**
     * Collects every String posted on EventBus, so a test can check that login posted "login".
     */
    public static class Events {
        final List<String> got = new ArrayList<>();

        /**
         * EventBus finds this method by its onEventMainThread name, the same convention
         * MainActivity uses.
         */
        public void onEventMainThread(String s) {
            got.add(s);
        }
    }

    @Test
    public void splashLogsInWithSavedCredentialsThenOpensMain() {
        Model.User u = user(PHONE, "secret", "小画廊");
        Activity splash = splash(PHONE, "secret");
        // Auto-login finishes asynchronously, so the test polls the preference instead of checking
        // at once.
        waitUntil("auto-login", () -> pref().getLoginStatus());
        assertFalse(server.model.sessions.isEmpty());
        assertEquals(u.id, pref().getUserid());
        assertEquals("小画廊", pref().getGalleryName());
        // MainActivity is only checked after 3 s of idle time, so the splash is expected to move
        // on within that.
        idleFor(3000);
        assertNextIs(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithWrongSavedPasswordStaysLoggedOut() {
        user(PHONE, "secret", null);
        // Login status is set true beforehand, so the test shows that a refused auto-login clears
        // it.
        pref().setLoginStatus(true);
        Activity splash = splash(PHONE, "wrong");
        // A refusal leaves no session, so the test waits for the cookie store to be null.
        waitUntil("refusal", () -> HttpUrl.sCookieStore == null);
        assertFalse(pref().getLoginStatus());
        assertTrue(server.model.sessions.isEmpty());
        idleFor(3000);
        // Even after a failed auto-login, the splash still moves on to MainActivity.
        assertNextIs(splash, MainActivity.class);
    }

    @Test
    public void registerWithSmsCode() {
        Activity reg = start(RegistActivity.class);
        type(reg, R.id.etPhone, PHONE);
        tap(reg, R.id.btnCode);
        // The code is read back from the stub model, where a real user would get it by SMS.
        waitUntil("register code", () -> server.model.code(PHONE, "register") != null);
        type(reg, R.id.etPassword, "secret");
        type(reg, R.id.etCode, server.model.code(PHONE, "register"));
        // btnMorph1 submits the form on both the register and the login screens.
        tap(reg, R.id.btnMorph1);
        waitToast("注册成功");
        assertEquals("secret", server.model.userByMobile(PHONE).password);
        // A short idle lets the screen's delayed finish run.
        idleFor(500);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerRefusals() {
        // An existing user, so the code request for this number is refused.
        user(PHONE, "secret", null);
        Activity reg = start(RegistActivity.class);
        // An empty phone is rejected on the device at once, so toast() is read without waiting.
        tap(reg, R.id.btnCode);
        assertEquals("手机号不能为空", toast());
        type(reg, R.id.etPhone, PHONE);
        tap(reg, R.id.btnCode);
        waitToast("该手机号已注册");
        assertNull(server.model.code(PHONE, "register"));
        // After the refusal, the code button can be tapped again.
        assertTrue(reg.findViewById(R.id.btnCode).isEnabled());

        // Field checks run in order (phone, password, code), and each tap fills one more field to
        // reach the next message.
        type(reg, R.id.etPhone, "13900000002");
        tap(reg, R.id.btnMorph1);
        assertEquals("密码不能为空", toast());
        type(reg, R.id.etPassword, "secret");
        tap(reg, R.id.btnMorph1);
        assertEquals("验证码不能为空", toast());
        type(reg, R.id.etCode, "000000");
        tap(reg, R.id.btnMorph1);
        // A wrong code is only rejected by the server, so this step waits.
        waitToast("验证码错误");
        assertNull(server.model.userByMobile("13900000002"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void loginFetchesUserAndLogoutEndsSession() {
        Model.User u = user(PHONE, "secret", "小画廊");
        Events events = new Events();
        EventBus.getDefault().register(events);
        Activity login = start(LoginActivity.class);
        type(login, R.id.etPhone, PHONE);
        type(login, R.id.etPassword, "secret");
        tap(login, R.id.btnMorph1);
        // Waits until the preference holds this user's id, then checks the other saved values.
        waitUntil("user saved", () -> u.id.equals(pref().getUserid()));
        assertEquals("登录成功", toast());
        assertTrue(pref().getLoginStatus());
        assertEquals("小画廊", pref().getGalleryName());
        assertEquals("secret", pref().getPassword());
        assertTrue(events.got.contains("login"));
        idleFor(500);
        assertTrue(login.isFinishing());

        Activity set = start(SetActivity.class);
        tap(set, R.id.btnLogout);
        // Logout asks for confirmation first.
        dialogOk();
        waitUntil("logout", () -> !pref().getLoginStatus());
        assertTrue(server.model.sessions.isEmpty());
        assertNull(HttpUrl.sCookieStore);
        assertEquals("", pref().getPassword());
        assertTrue(set.isFinishing());
        // After logout, a fresh login screen still has the phone number filled in, while the saved
        // password was cleared.
        assertEquals(PHONE, ((EditText) start(LoginActivity.class).findViewById(R.id.etPhone)).getText().toString());
    }

    @Test
    public void loginRefusals() {
        user(PHONE, "secret", null);
        Activity login = start(LoginActivity.class);
        tap(login, R.id.btnMorph1);
        assertEquals("手机号不能为空", toast());
        type(login, R.id.etPhone, PHONE);
        tap(login, R.id.btnMorph1);
        assertEquals("密码不能为空", toast());
        type(login, R.id.etPassword, "wrong");
        tap(login, R.id.btnMorph1);
        waitToast("密码错误");
        assertNull(HttpUrl.sCookieStore);
        assertFalse(pref().getLoginStatus());
        assertTrue(server.model.sessions.isEmpty());
    }

    @Test
    public void forgottenPasswordSetsNewOne() {
        Model.User u = user(PHONE, "old", null);
        Activity forget = start(ForgetPassActivity.class);
        type(forget, R.id.etPhone, PHONE);
        tap(forget, R.id.btnCode);
        waitUntil("forget code", () -> server.model.code(PHONE, "forget") != null);
        type(forget, R.id.etCode, server.model.code(PHONE, "forget"));
        tap(forget, R.id.btnNext);
        Activity set = next(forget);
        assertEquals(ForgetSetPassActivity.class, set.getClass());
        type(set, R.id.etPassword, "new1");
        type(set, R.id.etPassword2, "new1");
        tap(set, R.id.btnSubmit);
        waitToast("密码已重置，请重新登录");
        assertEquals("new1", u.password);
        assertTrue(forget.isFinishing());
        assertTrue(set.isFinishing());
    }

    @Test
    public void forgottenPasswordRefusals() {
        Activity forget = start(ForgetPassActivity.class);
        // Next with no input is refused with the empty-code message.
        tap(forget, R.id.btnNext);
        assertEquals("验证码不能为空", toast());
        type(forget, R.id.etPhone, PHONE);
        tap(forget, R.id.btnCode);
        // A made-up code is accepted at this step, and the screen moves on to setting the
        // password.
        type(forget, R.id.etCode, "123456");
        tap(forget, R.id.btnNext);
        Activity set = next(forget);
        type(set, R.id.etPassword, "new1");
        type(set, R.id.etPassword2, "new2");
        tap(set, R.id.btnSubmit);
        assertEquals("两次输入的密码不一致", toast());
        type(set, R.id.etPassword2, "new1");
        tap(set, R.id.btnSubmit);
        // No user exists for this number, so the server refuses only at submit.
        waitToast("用户不存在");
        // The earlier code request left no stored code, as no such user exists.
        assertTrue(server.model.codes.isEmpty());
        assertFalse(set.isFinishing());
    }

    @Test
    public void changePasswordFromSettings() {
        Model.User u = user(PHONE, "old", null);
        login(u);
        Activity set = start(SetActivity.class);
        tap(set, R.id.llModifyPassword);
        Activity modify = next(set);
        assertEquals(ModifyPasswordActivity.class, modify.getClass());
        type(modify, R.id.etOldPassword, "old");
        type(modify, R.id.etPassword, "new1");
        tap(modify, R.id.btnSubmit);
        waitToast("密码修改成功");
        assertEquals("new1", u.password);
        // The saved password follows the change, so the stored credentials match the server.
        assertEquals("new1", pref().getPassword());
        assertTrue(modify.isFinishing());
    }

    @Test
    public void changePasswordRefusals() {
        Model.User u = user(PHONE, "old", null);
        login(u);
        Activity modify = start(ModifyPasswordActivity.class);
        tap(modify, R.id.btnSubmit);
        assertEquals("密码不能为空", toast());
        type(modify, R.id.etOldPassword, "bad");
        type(modify, R.id.etPassword, "new1");
        tap(modify, R.id.btnSubmit);
        waitToast("原密码错误");
        assertEquals("old", u.password);
        assertEquals("old", pref().getPassword());
        assertFalse(modify.isFinishing());
    }

    @Test
    public void settingsPushAndCache() throws Exception {
        Model.User u = user(PHONE, "secret", null);
        login(u);
        // Push starts on, so the first toggle turns it off.
        pref().setPush(true);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        new File(cache, "img").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "img/a.jpg"))) {
            // 2048 zero bytes, which the settings screen shows as 2KB.
            out.write(new byte[2048]);
        }
        Activity set = start(SetActivity.class);
        // Each toggle updates both the server user's push flag, as "0" or "1", and the local
        // preference.
        tap(set, R.id.toggleButton);
        waitUntil("push off", () -> "0".equals(u.push));
        assertFalse(pref().getPush());
        tap(set, R.id.toggleButton);
        waitUntil("push on", () -> "1".equals(u.push));
        assertTrue(pref().getPush());

        TextView size = set.findViewById(R.id.tvCash);
        assertEquals("2KB", size.getText().toString());
        tap(set, R.id.llClear);
        dialogOk();
        // The size label and the toast are checked right after confirming, without waiting.
        assertEquals("0KB", size.getText().toString());
        assertEquals("清除缓存成功", toast());
        assertEquals(0, cache.listFiles().length);
    }

    @Test
    public void aboutPagesAndRegistrationRules() {
        Activity about = start(AboutShireActivity.class);
        tap(about, R.id.llIntroduce);
        page(about, IntroducActivity.class, "产品介绍", R.string.introduce_text);
        tap(about, R.id.llPrivecy);
        page(about, PrivacyActivity.class, "隐私声明", R.string.privacy_text);
        Activity reg = start(RegistActivity.class);
        tap(reg, R.id.tvRule);
        page(reg, RuleActivity.class, "注册规则", R.string.rule_text);
    }

    /**
     * Checks that the activity started from `from` has the expected type, and that its view tree
     * shows both the title and the text of the string resource.
     */
    private void page(Activity from, Class<?> type, String title, int text) {
        Activity page = next(from);
        assertEquals(type, page.getClass());
        String shown = texts(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains(title) && shown.contains(page.getString(text)));
    }

    private Activity splash(String mobile, String password) {
        // Clears the first-launch flag and saves the credentials before starting, so the splash
        // behaves as for a returning user.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
        pref().setMobile(mobile);
        pref().setPassword(password);
        return start(SplashActivity.class);
    }

    private static void assertNextIs(Activity from, Class<?> type) {
        // Robolectric hands out each started Intent once, so a second call sees the one after it.
        assertEquals(type.getName(), Shadows.shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        // Toast history is reset before each tap, so toast() reflects only what that tap caused.
        ShadowToast.reset();
        a.findViewById(id).performClick();
    }

    private void waitToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be a MaterialDialog.
     */
    private static void dialogOk() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }
}
